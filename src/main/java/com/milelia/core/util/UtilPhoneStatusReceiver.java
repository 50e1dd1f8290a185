/*
 * Turns phone-state broadcasts into one message code and forwards it to every Handler in a static
 * list. onReceive maps an outgoing-call action to 3. For other broadcasts it reads the telephony
 * state extra: ringing gives 1, off-hook gives 2 and anything else gives 0. It then posts
 * MSG_TYPE_PHONE_CHANGE with that state in arg1 to each registered handler.
 */
package com.milelia.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 电话状态监听：空闲0，响铃1，通话2，去电3，通知注册的Handler
 */
public class UtilPhoneStatusReceiver extends BroadcastReceiver {

    public static final int MSG_TYPE_PHONE_CHANGE = 5556;
    private static final int PHONE_STATE_IDLE = 0;
    public static final int PHONE_STATE_RINGING = 1;
    private static final int PHONE_STATE_OFFHOOK = 2;
    public static final int PHONE_STATE_OUTGOING = 3;

    /**
     * Static, so a handler registered once gets events from whichever receiver instance handles
     * the broadcast. Adding the same handler twice makes it receive every event twice.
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
            // A Message can be queued only once, so each handler gets its own. arg2 is always 0
            // and obj is null.
            Message msg = Message.obtain(handler, what, arg1, arg2, null);
            msg.sendToTarget();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts as idle, so a broadcast with a missing or unrecognized state extra reports 0.
        int state = PHONE_STATE_IDLE;
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            state = PHONE_STATE_OUTGOING;
        } else {
            String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
                state = PHONE_STATE_RINGING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
                state = PHONE_STATE_OFFHOOK;
            }
        }
        dispatchMessage(MSG_TYPE_PHONE_CHANGE, state, 0);
    }
}
