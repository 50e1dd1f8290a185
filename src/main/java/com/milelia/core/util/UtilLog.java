/*
 * Thin wrapper that forwards error messages to Android's Log.e.
 */
package com.milelia.core.util;

import android.util.Log;

/**
 * 日志工具
 */
public class UtilLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
