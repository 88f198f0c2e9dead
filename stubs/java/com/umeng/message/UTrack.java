// Stand-in for the Umeng push SDK class com.umeng.message.UTrack (the SDK is not served by any
// registry). Nothing is tracked or sent.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Reports message events to Umeng.
 */
public class UTrack {

    private static UTrack instance;

    private UTrack() {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    /** Would report that the message was clicked; nothing is sent. */
    public void trackMsgClick(UMessage message) {
    }
}
