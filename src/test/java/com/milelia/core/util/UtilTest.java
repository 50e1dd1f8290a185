/*
 * Robolectric tests that pin down rules the recorder relies on. Size strings switch from M to G at
 * exactly 1024 MB. Durations gain an hours field from 3600 seconds. Folder size sums nested files
 * and is 0 for a missing folder. The preview size prefers the aspect ratio closest to the target,
 * then the closest height.
 */
package com.milelia.core.util;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** 录像所依赖的规则：大小和时长的格式、文件夹占用、预览尺寸 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * A local megabyte, so the expected strings do not depend on the app's own constants.
     */
    private static final long SIZE_MB = 1024L * 1024L;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void sizesReadInMegabytesBelowAGigabyteAndInGigabytesFromOne() {
        assertEquals("500M", UtilRoadRecorder.FormatFileSize(500 * SIZE_MB));
        assertEquals("1023M", UtilRoadRecorder.FormatFileSize(1023 * SIZE_MB));
        assertEquals("1G", UtilRoadRecorder.FormatFileSize(1024 * SIZE_MB));
        assertEquals("1.5G", UtilRoadRecorder.FormatFileSize(1536 * SIZE_MB));
    }

    @Test
    public void lengthsReadAsMinutesAndSecondsOrWithHoursFromAnHour() {
        assertEquals("00:05", UtilRoadRecorder.getFormatTimeWitchSeconds(5));
        assertEquals("59:59", UtilRoadRecorder.getFormatTimeWitchSeconds(3599));
        assertEquals("01:00:01", UtilRoadRecorder.getFormatTimeWitchSeconds(3601));
    }

    @Test
    public void folderSizeCountsNestedFilesAndAMissingFolderIsEmpty() throws IOException {
        File folder = mFolder.newFolder("VRecord");
        // setLength gives the file its length without writing data. try-with-resources closes it
        // before it is measured.
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, "a-v.mp4"), "rw")) {
            file.setLength(3000);
        }
        new File(folder, "sub").mkdir();
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, "sub/b-t.dat"), "rw")) {
            file.setLength(500);
        }
        // 3000 + 500 from the nested file gives 3500. The trailing slash shows that a folder path
        // may end in a separator.
        assertEquals(3500, UtilRoadRecorder.getFileFolderUsedSizeInBytes(folder.getPath() + "/"));
        assertEquals(0, UtilRoadRecorder.getFileFolderUsedSizeInBytes(folder.getPath() + "/missing/"));
    }

    @Test
    public void previewSizeHasTheClosestRatioThenTheClosestHeight() {
        // Camera.Size is an inner class, so an opened camera is needed to build sizes; the camera
        // is released at the end.
        Camera camera = Camera.open(0);
        Camera.Size small = camera.new Size(640, 360);
        Camera.Size wide = camera.new Size(1280, 720);
        Camera.Size square = camera.new Size(960, 720);
        // The 1280x720 target is 16:9, which both small and wide match, so wide wins on height
        // 720. The 800x600 target is 4:3, which only square (960x720) matches. The lists are
        // reordered so position in the list cannot decide.
        assertEquals(wide, UtilGraphics.getOptimalPreviewSize(Arrays.asList(small, square, wide), 1280, 720));
        assertEquals(square, UtilGraphics.getOptimalPreviewSize(Arrays.asList(small, wide, square), 800, 600));
        camera.release();
    }
}
