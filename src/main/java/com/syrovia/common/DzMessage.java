/*
 * Copies an Android Message so the copy shares the original's data Bundle instead of a cloned one,
 * by detaching the Bundle during Message.obtain and reattaching it to both.
 */
package com.syrovia.common;

import android.os.Bundle;
import android.os.Message;

public class DzMessage {
    public static Message obtain(Message message) {
        if (message != null) {
            Bundle bundle = message.peekData();
            message.setData(null);
            Message msg = Message.obtain(message);
            message.setData(bundle);
            if (msg != null) {
                msg.setData(bundle);
                return msg;
            }
        }
        return null;
    }
}
