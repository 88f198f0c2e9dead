/*
 * Holds process-wide state for the app. On creation it reads server, storage and page-address
 * strings from resources, passes the server settings to APPConstants.init, copies the page
 * addresses into public static fields, and then starts CrashHandler. Other classes reach it
 * through getInstance and through static getters and setters for the online, server-reachable and
 * local-user-data flags. Nothing here sets those flags, so they start false. The WeChat API object
 * and the push Handler are each built on first request and kept for later calls.
 */
package com.obbedor.wise.seller;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obbedor.app.core.common.APPConstants;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.crash.CrashHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 记录应用全局数据
 */
public class JoyinWiseApplication extends Application{

	/**
	 * Plain static flags with no synchronization; their values come only from whichever caller
	 * last used the matching setter.
	 */
	private static boolean online;
	private static boolean serverCanConnection;
	private static boolean hasLocalUserData;

	/**
	 * Page addresses read from string resources in onCreate; they stay null until onCreate has
	 * run.
	 */
	public static String order_url;
	public static String sale_pay_url;
	public static String submit_feed_back_url;
	public static String isHas_gift_url;

	/** Set while a WeChat login started by this app waits for its answer in WXEntryActivity. */
	public static boolean isWXLogin = false;

	private static JoyinWiseApplication instance;
	private static Handler pushHandler;
	private IWXAPI iwxApi;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns this object to any code run later in this method or
		// afterwards.
		instance = this;

		String bucket = getApplicationContext().getResources().getString(R.string.bucket);  //命名空间
		String endpoint = getApplicationContext().getResources().getString(R.string.endpoint);
		String server_protocol = getApplicationContext().getResources().getString(R.string.server_protocol);  //请求协议

		String http_server_ip = getApplicationContext().getResources().getString(R.string.http_server_ip);  //请求ip
		String http_server_port = getApplicationContext().getResources().getString(R.string.http_server_port);  //请求port

		String Date_Base_Ver = getApplicationContext().getResources().getString(R.string.Date_Base_Ver);  //数据库版本

		// Server and database settings are loaded before the page addresses and the crash handler,
		// following the numbered steps.
		APPConstants.init(getApplicationContext(), bucket,endpoint, server_protocol, http_server_ip,http_server_port, Date_Base_Ver);  //1.加载常量的配置
		order_url =  getString(R.string.order_url);
		submit_feed_back_url =  getString(R.string.submit_feed_back_url); //反馈页面地址
		sale_pay_url = getString(R.string.sale_pay_url);
		isHas_gift_url = getString(R.string.has_gift_url);

		CrashHandler.getInstance().init(getApplicationContext()); //2.开启异常日志监听
	}

	public static boolean isServer_can_connection() {
		return serverCanConnection;
	}

	public static void setServer_can_connection(boolean serverCanConnection) {
		JoyinWiseApplication.serverCanConnection = serverCanConnection;
	}
	public static boolean isOnline() {
		return online;
	}

	public static void setOnline(boolean isOnline) {
		online = isOnline;
	}

	public static boolean isHasLoalUserData() {
		return hasLocalUserData;
	}

	public static void setHasLoalUserData(boolean hasData) {
		hasLocalUserData = hasData;
	}

	public static JoyinWiseApplication getInstance() {
		return instance;
	}

	/** The WeChat API for this app's WeChat app id, made on first use. */
	public IWXAPI getIWXApi() {
		// Created once per application object, so WXEntryActivity and any later caller share the
		// one IWXAPI built for the app id.
		if (iwxApi == null) {
			iwxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
		}
		return iwxApi;
	}

	/** Receives the push receivers' status texts on the main thread and writes them to the log. */
	public static synchronized Handler getPushHandler() {
		// Synchronized so two threads asking at once cannot create two handlers; binding to the
		// main looper makes handleMessage run on the UI thread whichever thread sends.
		if (pushHandler == null) {
			pushHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Messages with no obj are dropped; any other obj is logged through
					// String.valueOf.
					if (msg.obj != null) {
						Log.i("JoyinWisePush", String.valueOf(msg.obj));
					}
				}
			};
		}
		return pushHandler;
	}

}
