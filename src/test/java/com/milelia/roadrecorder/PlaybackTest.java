/*
 * Tests the recording list, playback screen, deletion and copying to the camera folder on the
 * Robolectric phone. setUp writes two 1000-byte recordings under VRecord, and only the newer gets
 * a six-line subtitle file. Each test opens the list through openList, drives the app with
 * commands, then checks views, files and the managers' state.
 */
package com.milelia.roadrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.milelia.core.control.ControlPlayManager;
import com.milelia.core.control.ControlPlayer;
import com.milelia.core.control.ControlRecordManager;
import com.milelia.core.ui.ViewPlay;
import com.milelia.roadrecorder.control.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

/** 录像列表、播放、复制到相册 */
public class PlaybackTest extends AppTestBase {

    /**
     * Speeds expected at each played second, matching lines two to six of the subtitle file. The
     * first line, 5, shows up as the newer recording's 00:05 length.
     */
    private static final int[] SPEEDS = {10, 20, 30, 40, 50};

    private File mOlder;

    private File mNewer;

    private File mNewerSubtitles;

    @Before
    public void setUp() throws IOException {
        // Written before the older one, so the oldest-first order the tests expect cannot come
        // from creation order.
        mNewer = recording("2026-01-02-10-00-59", 1000);
        mNewerSubtitles = new File(mNewer.getParent(), "2026-01-02-10-00-59-t.dat");
        Files.write(mNewerSubtitles.toPath(), "5\n10\n20\n30\n40\n50\n".getBytes("UTF-8"));
        mOlder = recording("2026-01-01-09-00-00", 1000);
    }

    private void openList() {
        mPhone.launch();
        // One second of time after launch and after opening the list lets timed work run before
        // the test reads the screen.
        mPhone.command("wait 1");
        mPhone.command("tap list_more_imageview");
        mPhone.command("wait 1");
    }

    private String itemText(int position, int id) {
        HorizontalListView list = (HorizontalListView) mPhone.find("horiontal_list_view");
        // position is a child index, which equals the adapter position only while the list shows
        // its first item.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void recordingsAreListedOldestFirstWithTheirLength() {
        openList();
        assertTrue(mPhone.top() instanceof RecordListActivity);
        assertEquals("2026/01/01 09:00", itemText(0, R.id.time_textview));
        // The older recording has no subtitle file, so its length shows the unknown-length text.
        assertEquals("长度未知", itemText(0, R.id.length_textview));
        assertEquals("2026/01/02 10:00", itemText(1, R.id.time_textview));
        assertEquals("00:05", itemText(1, R.id.length_textview));
    }

    @Test
    public void withoutRecordingsTheNoDataTextShows() {
        mOlder.delete();
        mNewer.delete();
        openList();
        assertEquals(View.VISIBLE, mPhone.find("no_data").getVisibility());
        assertEquals(View.GONE, mPhone.find("content").getVisibility());
    }

    @Test
    public void aConfirmedLongPressDeletesTheVideoAndItsSubtitles() {
        openList();
        // Item 1 is the newer recording; first_btn confirms the removal.
        mPhone.command("hold horiontal_list_view 1");
        assertTrue(dialogText().contains(mApp.getString(R.string.record_play_remove_video)));
        mPhone.command("tap first_btn");
        mPhone.command("wait 1");
        assertFalse(mNewer.exists());
        assertFalse(mNewerSubtitles.exists());
        assertTrue(mOlder.exists());
        assertEquals(1, ((HorizontalListView) mPhone.find("horiontal_list_view")).getChildCount());

        mPhone.command("hold horiontal_list_view 0");
        mPhone.command("tap first_btn");
        mPhone.command("wait 1");
        assertFalse(mOlder.exists());
        assertEquals(View.VISIBLE, mPhone.find("no_data").getVisibility());
        // Deleting also empties the record manager's video list.
        assertTrue(ControlRecordManager.getInstance().getVideoList().isEmpty());
    }

    @Test
    public void playingShowsTheSubtitlesEachSecondAndDisablesTheEnds() {
        openList();
        mPhone.command("item horiontal_list_view 1");
        assertTrue(mPhone.top() instanceof PlayActivity);
        // Index 1 is the last of two recordings, so previous is enabled and next is disabled.
        assertEquals(1, mPhone.top().getIntent().getIntExtra("KEY_BUNDLE_VIDEO_INDEX", -1));
        assertTrue(mPhone.find("prev_imageview").isEnabled());
        assertFalse(mPhone.find("next_imageview").isEnabled());

        mPhone.command("tap play_imageview");
        assertEquals(R.drawable.ic_pause, imageOf("play_imageview"));
        mPhone.command("wait 2");
        // Reads the seconds from "mm:ss", e.g. "00:02" gives 2. Real time drives playback, so the
        // other checks are derived from this value.
        int played = Integer.parseInt(textOf("time_legth_textview").substring(3));
        assertTrue(played >= 1);
        // With played 2, the speed is SPEEDS[2] = 30 and the remaining time is "-00:03".
        assertEquals(SPEEDS[played] + "km/h", textOf("speed_textview"));
        assertEquals("-00:0" + (5 - played), textOf("remain_time_textview"));
        // 10:00:59 plus at least one played second crosses into 10:01.
        assertEquals("2026/01/02 10:01", textOf("time_textview"));
        mPhone.command("tap play_imageview");
        assertEquals(R.drawable.ic_start, imageOf("play_imageview"));

        mPhone.command("wait 1");
        SurfaceView surface = (SurfaceView) mPhone.find("surfaceview");
        // Destroying and recreating the surface while paused checks that switching recordings
        // still works after the surface came back.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        mPhone.command("tap prev_imageview");
        assertFalse(mPhone.find("prev_imageview").isEnabled());
        assertTrue(mPhone.find("next_imageview").isEnabled());
        assertEquals("2026/01/01 09:00", textOf("time_textview"));
        // Without subtitles the remaining time falls back to the player's 60-second duration.
        assertEquals("-01:00", textOf("remain_time_textview"));

        // Six seconds without touches hides the panel, and a touch on its parent shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, mPhone.find("play_panel").getVisibility());
        long now = SystemClock.uptimeMillis();
        ((View) mPhone.find("play_panel").getParent()).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, mPhone.find("play_panel").getVisibility());

        mPhone.command("tap back_imageview");
        assertTrue(mPhone.top() instanceof RecordListActivity);
    }

    @Test
    public void aPlayerHoldingAVideoIsResetForTheNextOne() {
        openList();
        mPhone.command("item horiontal_list_view 1");
        ControlPlayer player = ReflectionHelpers.getField(ControlPlayManager.getInstance(), "mVideoPlayer");
        // EMULATE makes invalid-state calls behave as on a real player, so prepareBeforePlay
        // succeeds only if it resets the player that already holds a video.
        shadowOf(player.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertTrue(ControlPlayManager.getInstance().prepareBeforePlay(0));
    }

    @Test
    public void everyTimerEndsWithItsPlayerOrManager() throws InterruptedException {
        // Threads that existed before the test are ignored. New threads whose names start with
        // "Control" must end within 2 seconds of quit.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        openList();
        mPhone.command("item horiontal_list_view 1");
        mPhone.command("tap back_imageview");
        mPhone.command("item horiontal_list_view 0");
        mPhone.quit();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Control") && !earlier.contains(thread)) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void copyPutsThePlayedRecordingIntoTheCameraFolder() throws Exception {
        File camera = new File(mPhone.mSdcard, "DCIM/camera");
        camera.mkdirs();
        openList();
        mPhone.command("item horiontal_list_view 1");
        // A separate ViewPlay on the play activity gives access to its CopyFileThread.
        ViewPlay viewPlay = new ViewPlay(mPhone.top(), null);
        Thread.sleep(300);
        copy(viewPlay);
        assertEquals(mApp.getString(R.string.record_copy_file_success), ShadowToast.getTextOfLatestToast());
        // The copy in DCIM/camera keeps the recording's name and its 1000-byte length.
        assertEquals(1000, new File(camera, mNewer.getName()).length());

        mNewer.delete();
        // With the source gone, the copy fails and the failure toast shows.
        copy(viewPlay);
        assertEquals(mApp.getString(R.string.record_copy_file_failed), ShadowToast.getTextOfLatestToast());
    }

    private static void copy(ViewPlay viewPlay) throws InterruptedException {
        // The thread is run to completion, then the main looper is idled. This lets work the
        // thread posted to the main thread, such as the result toast, run before the assertion.
        Thread thread = viewPlay.new CopyFileThread(null);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
