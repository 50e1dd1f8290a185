/*
 * Drives the app through the shared phone helper with text commands (launch, waits, taps, a GPS
 * speed, card eject, calls, back), then checks the record button's drawable, the subtitle text
 * views, the files in the card's VRecord folder, dialogs and toasts. Most tests launch and issue
 * "wait 1" to get past the guide screen before touching the recorder. Two nested shadows make
 * MediaRecorder.stop and LocationManager.requestLocationUpdates throw, and only the tests that
 * name them in @Config get that behaviour.
 */
package com.milelia.roadrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;

import com.milelia.core.control.ControlRecordManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** 启动画面、录像、GPS、电话和SD卡的中断、返回键 */
public class RecorderTest extends AppTestBase {

    /**
     * Sorted by File's natural order, which compares path names, so timestamped recordings come
     * out oldest first and a "-t.dat" subtitle sorts before the "-v.mp4" video of the same
     * timestamp, since 't' precedes 'v'. listFiles gives null for a missing folder, so the folder
     * must already exist when this is called.
     */
    private File[] recordings() {
        File[] files = new File(mPhone.mSdcard, "VRecord").listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void guideShowsSplashThenOpensRecorderAfterOneSecond() {
        mPhone.launch();
        assertTrue(mPhone.top() instanceof GuideActivity);
        assertEquals(R.drawable.guide_m, imageOf("iv_guide"));
        mPhone.command("wait 1");
        assertTrue(mPhone.top() instanceof RoadRecorderActivity);
    }

    @Test
    public void recordingOfThreeSecondsLeavesSubtitlesWithTheGpsSpeed() throws Exception {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        assertEquals(R.drawable.ic_suspend, imageOf("record_imageview"));
        assertEquals(1, recordings().length);
        // A video is named by a four-digit year and five two-digit fields joined by dashes, then
        // "-v.mp4", and it exists as soon as recording starts.
        assertTrue(recordings()[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-v\\.mp4"));
        mPhone.command("gps 36");
        mPhone.command("wait 3");
        assertEquals("36km/h", textOf("speed_textview"));
        // After the three-second wait the elapsed-time text may read 2, 3 or 4 seconds, and the
        // pattern accepts any of them.
        assertTrue(textOf("time_legth_textview").matches("00:0[2-4]"));
        assertTrue(textOf("time_textview").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        // Because a speed was given before the wait, the GPS-not-set toast must not have appeared.
        assertFalse(ShadowToast.showedToast(mApp.getString(R.string.record_play_gps_not_set)));

        mPhone.command("tap record_imageview");
        assertEquals(R.drawable.ic_record, imageOf("record_imageview"));
        Thread.sleep(500);
        File[] files = recordings();
        // After stopping, the folder holds the video and its subtitle; by the name order above,
        // index 0 is the subtitle.
        assertEquals(2, files.length);
        assertTrue(files[0].getName().endsWith("-t.dat"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        // The subtitle's first line must parse as an integer of at least 3, and its last line is
        // the speed 36 from the GPS command.
        assertTrue(Integer.parseInt(lines.get(0)) >= 3);
        assertEquals("36", lines.get(lines.size() - 1));
    }

    @Test
    public void recordingShorterThanThreeSecondsIsDeleted() {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        assertEquals(1, recordings().length);
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        // A stop after only one wait removes the video, and no subtitle is left either.
        assertEquals(0, recordings().length);
    }

    @Test
    public void aRecordingEndsAtTheSetLengthAndTheNextBegins() {
        mPhone.launch();
        mPhone.command("wait 1");
        // The segment length is set through the static field after launch but before recording
        // starts. Five waits with a length of 3 give one finished segment's subtitle and video
        // plus the next segment's video, three files in all, while the button still shows
        // recording.
        ReflectionHelpers.setStaticField(ControlRecordManager.class, "mDefaultRecordVideoLength", 3);
        mPhone.command("tap record_imageview");
        mPhone.command("wait 5");
        assertEquals(3, recordings().length);
        assertTrue(recordings()[0].getName().endsWith("-t.dat"));
        assertEquals(R.drawable.ic_suspend, imageOf("record_imageview"));
    }

    @Test
    public void callsAndSdcardRemovalStopTheRecording() {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        // A MEDIA_MOUNTED broadcast for the card's own path must not stop the recording.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mPhone.mSdcard)));
        mPhone.command("wait 1");
        assertEquals(R.drawable.ic_suspend, imageOf("record_imageview"));

        // Ejecting the card stops recording and shows the card error dialog, which first_btn
        // dismisses before the next case.
        mPhone.command("eject");
        assertEquals(R.drawable.ic_record, imageOf("record_imageview"));
        assertTrue(dialogText().contains(mApp.getString(R.string.record_sdcard_error)));
        mPhone.command("tap first_btn");

        mPhone.command("tap record_imageview");
        mPhone.command("call");
        assertEquals(R.drawable.ic_record, imageOf("record_imageview"));

        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        // An outgoing-call broadcast stops the recording just as the incoming "call" command does.
        mApp.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        mPhone.command("wait 1");
        assertEquals(R.drawable.ic_record, imageOf("record_imageview"));
    }

    /** 刚开始就停止的录像：stop失败，真机上没有录到数据时就是这样 */
    @Implements(MediaRecorder.class)
    public static class StopFailsRecorder extends Phone.CameraRecorder {
        /**
         * Static, so the test can reach the shadow whose stop threw; it is set before the
         * exception leaves stop.
         */
        static StopFailsRecorder mStopped;

        @Implementation
        @Override
        protected void stop() {
            mStopped = this;
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = StopFailsRecorder.class)
    public void aRecorderWhoseStopFailsIsStillReleased() {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        // Even though stop threw, the app must still have moved this recorder to the released
        // state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, StopFailsRecorder.mStopped.getState());
    }

    @Test
    public void aRelaunchedAppAnswersACardEventOnceAndQuittingUnregistersTheReceivers() {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("back");
        mPhone.command("tap button1");
        mPhone.launch();
        mPhone.command("wait 1");
        // Dialogs from the first run remain in ShadowDialog's list, so the count is taken just
        // before the eject, and exactly one more proves a single receiver answered after the
        // relaunch.
        int dialogs = ShadowDialog.getShownDialogs().size();
        mPhone.command("eject");
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        mPhone.quit();
        // After quitting, no broadcast receiver may remain registered with the application.
        assertTrue(shadowOf((Application) mApp).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void phoneWithoutCameraGetsTheNoCameraToast() {
        // Built directly rather than through mPhone.launch, and its latest toast must be the
        // no-camera text.
        Robolectric.buildActivity(RoadRecorderActivity.class).setup();
        assertEquals(mApp.getString(R.string.record_no_camera),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksThenConfirmClosesTheApp() {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("back");
        assertTrue(dialogText().contains("是否确定退出?"));
        // Confirming the exit dialog finishes the activity, leaving nothing on top.
        mPhone.command("tap button1");
        assertNull(mPhone.top());
    }

    @Test
    public void gpsOffAtStartOffersTheLocationSettings() {
        // GPS is switched off before launch; confirming the dialog must send the location settings
        // action, which the helper records in mOutsideIntents.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        mPhone.launch();
        mPhone.command("wait 1");
        assertTrue(dialogText().contains("是否开启GPS"));
        mPhone.command("tap button1");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, mPhone.mOutsideIntents.get(0).getAction());
    }

    /** 没有定位权限的手机 */
    @Implements(LocationManager.class)
    public static class NoLocationPermission extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance,
                LocationListener listener) {
            // This four-argument overload throws, so the test checks that a failed GPS start leads
            // to the same enable-GPS dialog as a disabled provider.
            throw new SecurityException("no location permission");
        }
    }

    @Test
    @Config(shadows = NoLocationPermission.class)
    public void gpsThatCantBeStartedIsReportedAsOff() {
        mPhone.launch();
        mPhone.command("wait 1");
        assertTrue(dialogText().contains("是否开启GPS"));
    }
}
