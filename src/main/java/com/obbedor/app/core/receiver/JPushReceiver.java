/*
 * Turns push data held in fields into a system notification. showWebPage builds a notification
 * that opens PushWebActivity on redirectUrl, with a version timestamp and the contact id appended.
 * showInnerActivity builds one whose click either sends a broadcast to JPushOnClickReceiver, for a
 * fixed set of push types, or launches the splash screen of a product package. Both methods read
 * context, content and productVersion from fields, so these must be set before either runs. Both
 * cancel and post under the same notification id, so each new notification replaces the previous
 * one.
 */
package com.obbedor.app.core.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.push.PushWebActivity;

/**
 * 消息推送自定义接收类
 *
 */
public class JPushReceiver extends BroadcastReceiver {
	private Context context;
	/**
	 * Product variant code that picks both the small icon and the launch package; its default is
	 * "1".
	 */
	private String productVersion = "1";
	private String yesterday;
	/**
	 * Must hold digits, because showInnerActivity parses it with Integer.parseInt, which throws
	 * NumberFormatException on anything else.
	 */
	private String pushType = "";
	private String redirectUrl;
	/**
	 * Used as both the title and the text of the notification.
	 */
	private String content = "";
	private String msgId = "";
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	/**
	 * 跳转制定网页
	 */
	@TargetApi(16)
	public void showWebPage(){
		LogUtil.e("JPush", "开始处理通知");

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any earlier notification under the fixed id before a new one is posted under the
		// same id.
		notificationManager.cancel(165191050);
		Intent intent = new Intent();
		intent.setClass(context, PushWebActivity.class);
		String redirecturl = redirectUrl;
		// Adds the timestamp with & when the URL has a ? after its first character, and with ?
		// otherwise. For example, page?id=3 becomes page?id=3&version=<millis>&ContactId=<id>, so
		// each opening uses a different URL.
		if(redirecturl.indexOf("?")>0)
			redirecturl += "&version="+System.currentTimeMillis();
		else
			redirecturl += "?version="+System.currentTimeMillis();
		redirecturl += "&ContactId="+UserLoginInfo.getInstances().getContactId();
		intent.putExtra("RedirectUrl", redirecturl);
		// Request code 1 with FLAG_UPDATE_CURRENT updates the extras of a matching pending intent,
		// so the newest RedirectUrl is the one opened.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		long when = System.currentTimeMillis();

		Notification mNotify  = new Notification.Builder(context)
				.setAutoCancel(true)
				.setContentTitle(content)
				.setContentText(content)
				.setContentIntent(pendingIntent)
				.setSmallIcon(getSmallIconRes())
				.setWhen(when)
				.build();
		notificationManager.notify(165191050, mNotify);
	}
	
	/**
	 * "2" gives the many-stores icon, "1" the standard icon, and any other value the free icon.
	 */
	private int getSmallIconRes(){
        return ("2".equals(productVersion)) ? R.drawable.ic_launcher_manystores : ("1".equals(productVersion)) ? R.drawable.ic_launcher : R.drawable.ic_launcher_free;
	}
	
	/**
	 * 显示应用内跳转的通知
	 */
	public void showInnerActivity(){
		LogUtil.e("JPush", "开始处理通知");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(165191050);
		Intent intent = new Intent();
		LogUtil.e("JpushReceiver", "当前登录状态＝"+BaseActivity.isLogin);
		// Parsed before the branch, so a non-numeric pushType stops here and no notification is
		// posted.
		int type = Integer.parseInt(pushType);
		PendingIntent pendingIntent = null;
		if (37 == type || 51 == type || 52 == type || 56 == type || 58 == type || 75 == type
						|| 76 == type || 77 == type || 78 == type || 79 == type
						|| 95 == type || 99 == type){//如果是指定这几种类型交给点击广播处理,其他直接打开启动页

			// The broadcast carries the four push fields as extras and uses the notification id as
			// its request code.
			intent = new Intent(context, JPushOnClickReceiver.class);
			intent.putExtra("productversion", productVersion);
			intent.putExtra("pushtype", pushType);
			intent.putExtra("yesterday", yesterday);
			intent.putExtra("msgid", msgId);
			pendingIntent = PendingIntent.getBroadcast(context, 165191050, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}else {
			ComponentName componentName = null;
			// "2" and "3" launch the splash activity of the many-stores and free packages; any
			// other value launches the standard package.
			if ("2".equals(productVersion)) {
				componentName = new ComponentName(
								"com.obbedor.wise.seller.manystores",
								"com.obbedor.wise.seller.activity.Splash");
			} else if ("3".equals(productVersion)) {
				componentName = new ComponentName(
								"com.obbedor.wise.seller.free",
								"com.obbedor.wise.seller.activity.Splash");
			} else {
				componentName = new ComponentName(
								"com.obbedor.wise.seller",
								"com.obbedor.wise.seller.activity.Splash");
			}


			// ACTION_MAIN with the launcher category opens the app the same way its launcher icon
			// does.
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(componentName);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		long when = System.currentTimeMillis();
		Notification mNotify  = new Notification.Builder(context)
										.setAutoCancel(true)
										.setContentTitle(content)
										.setContentText(content)
										.setContentIntent(pendingIntent)
										.setSmallIcon(getSmallIconRes())
										.setWhen(when)
										.build();
		notificationManager.notify(165191050, mNotify);
	}

}
