/*
 * Base for the app tests. Each test gets a new Phone whose SD card is a fresh temporary folder,
 * with the server property pointed at an unreachable local port. After each test the phone shuts
 * down, closing its activities and releasing the app's singletons. Helpers read views by id name,
 * collect dialog text and create recording files.
 */
package com.milelia.roadrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** 各测试共用：一部新手机，SD卡在临时文件夹，测试后关机 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.CameraRecorder.class)
public abstract class AppTestBase {

    /**
     * One megabyte in bytes, for subclasses that size their recordings.
     */
    protected static final long SIZE_MB = 1024L * 1024L;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test method, so each test also gets a new Phone
     * with an empty activity stack.
     */
    protected final Phone mPhone = new Phone();

    protected final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUpPhone() throws IOException {
        // Replaces Phone's default target/sdcard. Phone.launch registers this folder as external
        // storage, so tests must call launch after this setup has run.
        mPhone.mSdcard = mFolder.newFolder("sdcard");
        // 没有服务器：测试不受本机上运行着的服务器替身影响，ServerTest 自己启动服务器
        System.setProperty("roadrecorder.server", "http://127.0.0.1:1");
    }

    @After
    public void tearDownPhone() {
        mPhone.quit();
    }

    protected int imageOf(String id) {
        // The resource id the ImageView's drawable was loaded from, read through Robolectric, so
        // tests can compare against R.drawable constants.
        return shadowOf(((ImageView) mPhone.find(id)).getDrawable()).getCreatedFromResId();
    }

    protected String textOf(String id) {
        return ((TextView) mPhone.find(id)).getText().toString();
    }

    /** 顶层对话框中的文字，连在一起 */
    protected String dialogText() {
        StringBuilder text = new StringBuilder();
        // Needs a dialog on top of the current activity; topDialog() returns null otherwise.
        collectTexts(mPhone.topDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // Appends each TextView's text, including subclasses such as buttons, followed by '|',
            // in depth-first order. Leaf views that are not text add nothing.
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** VRecord中的录像，稀疏文件：不占磁盘，长度照算 */
    protected File recording(String date, long bytes) throws IOException {
        File folder = new File(mPhone.mSdcard, "VRecord");
        folder.mkdirs();
        // Date "2026-01-02-10-00-59" becomes "2026-01-02-10-00-59-v.mp4" in VRecord under the
        // test's SD card.
        File file = new File(folder, date + "-v.mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        return file;
    }
}
