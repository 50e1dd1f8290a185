/*
 * Rejects a click that comes too soon after the last accepted one, using one static timestamp
 * shared by every caller.
 */
package com.milelia.core.util;

/**
 * 防二次点击工具
 */
public class UtilForbidDaulClick {

    private static long mLastClickTime;

    // 两次点击间隔时间，响应时间
    private static long DAUL_CLICK_INTERVAL = 300;

    /**
     * 判断点击间隔是否过小
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - mLastClickTime;
        boolean ret;
        // Example: last accepted at 1000 ms, call at 1200 gives timeD 200, under 300, so true and
        // mLastClickTime stays 1000.
        if (0 < timeD && timeD < DAUL_CLICK_INTERVAL) {
            ret = true;
        } else {
            mLastClickTime = time;
            ret = false;
        }
        return ret;
    }

}
