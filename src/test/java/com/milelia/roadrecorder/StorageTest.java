/*
 * Covers the space checks around recording: at start, a card with few free blocks, or a folder
 * holding a large old recording, brings a dialog first; while recording, the oldest file is
 * removed and a low card stops recording. Free space is set with ShadowStatFs, and recordings are
 * created with the base class's helper.
 */
package com.milelia.roadrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milelia.core.util.UtilPreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;

/** 录像开始时和录像中的存储规则 */
public class StorageTest extends AppTestBase {

    /**
     * Registers the card with 1 << 24 blocks in total and the given count as both free and
     * available.
     */
    private void cardFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(mPhone.mSdcard, 1 << 24, blocks, blocks);
    }

    @Test
    public void recordStartWithALowCardOrAFullFolderAsksFirst() throws IOException {
        mPhone.launch();
        mPhone.command("wait 1");
        // 100 free blocks is treated as low, and recording does not start; 1 << 24 later gives the
        // card all its blocks back.
        cardFreeBlocks(100);
        mPhone.command("tap record_imageview");
        assertTrue(dialogText().contains(mApp.getString(R.string.record_sdcard_storage_deficient)));
        assertEquals(R.drawable.ic_record, imageOf("record_imageview"));
        mPhone.command("tap first_btn");

        cardFreeBlocks(1 << 24);
        // A 500 MB recording brings the recycle dialog; accepting it deletes the oldest recording,
        // keeps the newer empty one, and recording starts.
        File oldest = recording("2020-01-01-00-00-00", 500 * SIZE_MB);
        File newer = recording("2021-01-01-00-00-00", 0);
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        assertTrue(dialogText().contains(mApp.getString(R.string.record_record_check_is_recycle_set)));
        mPhone.command("tap first_btn");
        mPhone.command("wait 1");
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
        assertEquals(R.drawable.ic_suspend, imageOf("record_imageview"));
    }

    @Test
    public void recordStartWithAFullFolderAndNoRecyclingRefuses() throws IOException {
        // With recycling turned off before launch, the full folder brings a refusal instead,
        // nothing is deleted and recording stays off.
        UtilPreferenceHelper.getInstance(mApp).putBoolean("record_RECYCLE_RECORD", false);
        File oldest = recording("2020-01-01-00-00-00", 500 * SIZE_MB);
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        assertTrue(dialogText().contains(mApp.getString(R.string.record_record_check_is_recycle_unset)));
        mPhone.command("tap first_btn");
        assertTrue(oldest.exists());
        assertEquals(R.drawable.ic_record, imageOf("record_imageview"));
    }

    @Test
    public void whileRecordingAFullFolderLosesItsOldestAndALowCardStops() throws IOException {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap record_imageview");
        // Created after recording has started, this file is removed during the following waits
        // while recording continues.
        File oldest = recording("2020-01-01-00-00-00", 500 * SIZE_MB);
        mPhone.command("wait 3");
        assertFalse(oldest.exists());
        assertEquals(R.drawable.ic_suspend, imageOf("record_imageview"));

        // Running low on free blocks while recording stops it and shows the card-full dialog.
        cardFreeBlocks(100);
        mPhone.command("wait 3");
        assertEquals(R.drawable.ic_record, imageOf("record_imageview"));
        assertTrue(dialogText().contains(mApp.getString(R.string.record_sdcard_full)));
    }
}
