/*
 * Helpers for external storage and display: the root path, free space, recursive folder size, size
 * and duration strings, and copying files and streams. copyStream is the shared copy loop, also
 * used by HttpUtils. It closes both streams itself, so callers close only on paths where it was
 * never reached.
 */
package com.milelia.core.util;

import android.os.Environment;
import android.os.StatFs;

import com.milelia.core.model.ModelConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * SD卡路径、空间与文件工具
 */
public class UtilRoadRecorder {

    /**
     * Threshold at which FormatFileSize switches from the M unit to the G unit, and the divisor
     * for G.
     */
    private static final long SIZE_GB = 1024L * ModelConst.SIZE_MB;

    /**
     * SD卡根目录，末尾不带"/"
     */
    public static String GetSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * SD卡可用空间（字节）
     */
    public static long getSDFreeSizeInBytes() {
        StatFs statFs = new StatFs(GetSDCardPath());
        // Multiplies available blocks by block size, so the result counts only space the app can
        // actually use.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    /**
     * 文件夹中文件所占空间（字节），文件夹不存在时为0
     */
    public static long getFileFolderUsedSizeInBytes(String folder) {
        long size = 0;
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                // Recurses into subfolders. listFiles returns null for a missing or non-directory
                // path, which counts as 0. A 3000-byte file plus a 500-byte file in a subfolder
                // gives 3500.
                size += file.isDirectory() ? getFileFolderUsedSizeInBytes(file.getPath()) : file.length();
            }
        }
        return size;
    }

    /**
     * 格式化文件大小：1G以下用M，1G及以上用G
     */
    public static String FormatFileSize(long bytes) {
        // "#.##" keeps at most two decimals and drops trailing zeros. For example, 1536 MB gives
        // "1.5G", 1023 MB gives "1023M" and exactly 1024 MB gives "1G".
        DecimalFormat format = new DecimalFormat("#.##");
        if (bytes < SIZE_GB) {
            return format.format((double) bytes / ModelConst.SIZE_MB) + "M";
        }
        return format.format((double) bytes / SIZE_GB) + "G";
    }

    /**
     * 秒数格式化为 mm:ss，一小时及以上为 HH:mm:ss
     */
    public static String getFormatTimeWitchSeconds(long seconds) {
        // From 3600 seconds on, hours are shown: 3601 gives "01:00:01". Below that, minutes run up
        // to 59: 3599 gives "59:59".
        if (seconds >= 3600) {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 复制文件，成功返回0，失败返回-1
     */
    public static int copySdcardFile(String fromFile, String toFile) {
        try {
            InputStream in = new FileInputStream(fromFile);
            try {
                // If the output file cannot be opened, the finally below still closes the input.
                // Any exception, such as a missing source, gives -1.
                copyStream(in, new FileOutputStream(toFile));
            } finally {
                in.close();
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 复制流，完成或失败后关闭两者
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // A read into a non-empty buffer returns at least one byte or -1, so the loop stops
            // only at end of stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
