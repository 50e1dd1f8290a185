/*
 * Picks a camera preview size for a given view size from the sizes the camera offers.
 */
package com.milelia.core.util;

import android.hardware.Camera;

import java.util.List;

/**
 * 图形相关工具
 */
public class UtilGraphics {

    /**
     * 选出最适合屏幕的预览尺寸：宽高比最接近，其次高度最接近
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        // Casting before dividing keeps the fraction, e.g. 1920/1080 gives about 1.777 rather than
        // 1.
        double targetRatio = (double) width / height;
        Camera.Size optimalSize = null;
        double minRatioDiff = Double.MAX_VALUE;
        int minHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int heightDiff = Math.abs(size.height - height);
            // Strict comparisons keep the earlier size on a full tie. For example, with a target
            // of 1280x720, both 1920x1080 and 1280x720 differ by 0 in ratio, so the height
            // difference of 0 wins. An empty list returns null.
            if (ratioDiff < minRatioDiff || (ratioDiff == minRatioDiff && heightDiff < minHeightDiff)) {
                optimalSize = size;
                minRatioDiff = ratioDiff;
                minHeightDiff = heightDiff;
            }
        }
        return optimalSize;
    }
}
