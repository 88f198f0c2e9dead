// Stand-in for the Xiaomi push SDK class com.xiaomi.mipush.sdk.PushMessageReceiver (the SDK is not
// served by any registry). Push is not rebuilt: no push service sends anything to this receiver.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives what the Xiaomi push service delivers and hands it to the callbacks below.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    /** No push service delivers here, so there is nothing to hand on. */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
