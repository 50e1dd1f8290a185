package com.milelia.roadrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** 启动画面、录像、GPS、电话和SD卡的中断、返回键（JOBS 1, 2, 4, 5, 6, 7） */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.CameraRecorder.class)
public class RecorderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Phone mPhone = new Phone();

    @Before
    public void setUp() throws IOException {
        mPhone.mSdcard = mFolder.newFolder("sdcard");
    }

    @After
    public void tearDown() {
        mPhone.quit();
    }

    static int imageOf(Phone phone, String id) {
        return shadowOf(((ImageView) phone.find(id)).getDrawable()).getCreatedFromResId();
    }

    static String textOf(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** 对话框中的文字，全部连在一起 */
    static String dialogText(Phone phone) {
        StringBuilder text = new StringBuilder();
        collectTexts(phone.topDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectTexts(android.view.View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); ++i) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private File[] recordings() {
        File[] files = new File(mPhone.mSdcard, "VRecord").listFiles();
        java.util.Arrays.sort(files);
        return files;
    }

    @Test
    public void guideShowsSplashThenOpensRecorderAfterOneSecond() {
        mPhone.launch();
        assertTrue(mPhone.top() instanceof GuideActivity);
        assertEquals(R.drawable.guide_m, imageOf(mPhone, "iv_guide"));
        mPhone.command("wait 1");
        assertTrue(mPhone.top() instanceof RoadRecorderActivity);
    }

    @Test
    public void recordingOfThreeSecondsLeavesSubtitlesWithTheGpsSpeed() throws Exception {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        assertEquals(R.drawable.ic_suspend, imageOf(mPhone, "record_imageview"));
        assertEquals(1, recordings().length);
        assertTrue(recordings()[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-v\\.mp4"));
        mPhone.command("gps 36");
        mPhone.command("wait 3");
        assertEquals("36km/h", textOf(mPhone, "speed_textview"));
        assertTrue(textOf(mPhone, "time_legth_textview").matches("00:0[2-4]"));
        assertTrue(textOf(mPhone, "time_textview").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertFalse(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.record_play_gps_not_set)));

        mPhone.command("tap record_imageview");
        assertEquals(R.drawable.ic_record, imageOf(mPhone, "record_imageview"));
        Thread.sleep(500);
        File[] files = recordings();
        assertEquals(2, files.length);
        assertTrue(files[0].getName().endsWith("-t.dat"));
        List<String> lines = Files.readAllLines(files[0].toPath());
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
        assertEquals(0, recordings().length);
    }

    @Test
    public void callsAndSdcardRemovalStopTheRecording() {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mPhone.mSdcard)));
        mPhone.command("wait 1");
        assertEquals(R.drawable.ic_suspend, imageOf(mPhone, "record_imageview"));

        mPhone.command("eject");
        assertEquals(R.drawable.ic_record, imageOf(mPhone, "record_imageview"));
        assertTrue(dialogText(mPhone).contains(app.getString(R.string.record_sdcard_error)));
        mPhone.command("tap first_btn");

        mPhone.command("tap record_imageview");
        mPhone.command("call");
        assertEquals(R.drawable.ic_record, imageOf(mPhone, "record_imageview"));

        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        mPhone.command("wait 1");
        assertEquals(R.drawable.ic_record, imageOf(mPhone, "record_imageview"));
    }

    @Test
    public void phoneWithoutCameraGetsTheNoCameraToast() {
        Robolectric.buildActivity(RoadRecorderActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_no_camera),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksThenConfirmClosesTheApp() {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("back");
        assertTrue(dialogText(mPhone).contains("是否确定退出?"));
        mPhone.command("tap button1");
        assertNull(mPhone.top());
    }

    @Test
    public void gpsOffAtStartOffersTheLocationSettings() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        mPhone.launch();
        mPhone.command("wait 1");
        assertTrue(dialogText(mPhone).contains("是否开启GPS"));
        mPhone.command("tap button1");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, mPhone.mOutsideIntents.get(0).getAction());
    }
}
