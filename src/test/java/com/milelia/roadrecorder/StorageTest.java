package com.milelia.roadrecorder;

import static com.milelia.roadrecorder.RecorderTest.dialogText;
import static com.milelia.roadrecorder.RecorderTest.imageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milelia.core.util.UtilPreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** 录像开始时和录像中的存储规则（JOBS 3） */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.CameraRecorder.class)
public class StorageTest {

    private static final long SIZE_MB = 1024L * 1024L;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Phone mPhone = new Phone();

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        mPhone.mSdcard = mFolder.newFolder("sdcard");
    }

    @After
    public void tearDown() {
        mPhone.quit();
    }

    /** VRecord中的录像，稀疏文件：不占磁盘，长度照算 */
    static File recording(Phone phone, String date, long bytes) throws IOException {
        File folder = new File(phone.mSdcard, "VRecord");
        folder.mkdirs();
        File file = new File(folder, date + "-v.mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        return file;
    }

    private void cardFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(mPhone.mSdcard, 1 << 24, blocks, blocks);
    }

    @Test
    public void recordStartWithALowCardOrAFullFolderAsksFirst() throws IOException {
        mPhone.launch();
        mPhone.command("wait 1");
        cardFreeBlocks(100);
        mPhone.command("tap record_imageview");
        assertTrue(dialogText(mPhone).contains(mApp.getString(R.string.record_sdcard_storage_deficient)));
        assertEquals(R.drawable.ic_record, imageOf(mPhone, "record_imageview"));
        mPhone.command("tap first_btn");

        cardFreeBlocks(1 << 24);
        File oldest = recording(mPhone, "2020-01-01-00-00-00", 500 * SIZE_MB);
        File newer = recording(mPhone, "2021-01-01-00-00-00", 0);
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        assertTrue(dialogText(mPhone).contains(mApp.getString(R.string.record_record_check_is_recycle_set)));
        mPhone.command("tap first_btn");
        mPhone.command("wait 1");
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
        assertEquals(R.drawable.ic_suspend, imageOf(mPhone, "record_imageview"));
    }

    @Test
    public void recordStartWithAFullFolderAndNoRecyclingRefuses() throws IOException {
        UtilPreferenceHelper.getInstance(mApp).putBoolean("record_RECYCLE_RECORD", false);
        File oldest = recording(mPhone, "2020-01-01-00-00-00", 500 * SIZE_MB);
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        assertTrue(dialogText(mPhone).contains(mApp.getString(R.string.record_record_check_is_recycle_unset)));
        mPhone.command("tap first_btn");
        assertTrue(oldest.exists());
        assertEquals(R.drawable.ic_record, imageOf(mPhone, "record_imageview"));
    }

    @Test
    public void whileRecordingAFullFolderLosesItsOldestAndALowCardStops() throws IOException {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        File oldest = recording(mPhone, "2020-01-01-00-00-00", 500 * SIZE_MB);
        mPhone.command("wait 3");
        assertFalse(oldest.exists());
        assertEquals(R.drawable.ic_suspend, imageOf(mPhone, "record_imageview"));

        cardFreeBlocks(100);
        mPhone.command("wait 3");
        assertEquals(R.drawable.ic_record, imageOf(mPhone, "record_imageview"));
        assertTrue(dialogText(mPhone).contains(mApp.getString(R.string.record_sdcard_full)));
    }
}
