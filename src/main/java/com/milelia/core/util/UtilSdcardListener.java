package com.milelia.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * SD卡插拔监听：挂载1，移除2，卸载3，弹出4，通知注册的Handler
 */
public class UtilSdcardListener extends BroadcastReceiver {

    public static final int MSG_TYPE_SDCARD_CHANGE = 5565;
    private static final int SDCARD_MOUNTED = 1;
    public static final int SDCARD_REMOVED = 2;
    public static final int SDCARD_UNMOUNTED = 3;
    public static final int SDCARD_EJECT = 4;

    /**
     * The list is static and shared. Duplicate registrations receive duplicate messages, and each
     * remove drops only one entry.
     */
    private final static List<Handler> outboxHandlers = new ArrayList<Handler>();

    public static void registerMessageHandler(Handler handler) {
        outboxHandlers.add(handler);
    }

    public static void unRegisterMessageHandler(Handler handler) {
        outboxHandlers.remove(handler);
    }

    private static void dispatchMessage(int what, int arg1, int arg2) {
        for (Handler handler : outboxHandlers) {
            // Each handler gets a separate Message. Sending only enqueues, so unregistering during
            // handling leaves this loop intact.
            Message msg = Message.obtain(handler, what, arg1, arg2, null);
            msg.sendToTarget();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions other than the four below are still dispatched, with state 0.
        int state = 0;
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            state = SDCARD_MOUNTED;
        } else if (Intent.ACTION_MEDIA_REMOVED.equals(action)) {
            state = SDCARD_REMOVED;
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            state = SDCARD_UNMOUNTED;
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            state = SDCARD_EJECT;
        }
        dispatchMessage(MSG_TYPE_SDCARD_CHANGE, state, 0);
    }
}
