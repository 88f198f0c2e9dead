/*
 * Receives the click broadcast that JPushReceiver attaches to some push notifications, together
 * with that broadcast's extras.
 */
package com.obbedor.app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 点击JPush通知的时候接收
 *
 */
public class JPushOnClickReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
