/*
 * Probes the server root with a GET and records whether any HTTP reply came back. The result goes
 * into a shared application flag, whether the check runs inside the AsyncTask or is called
 * directly.
 */
package com.obbedor.app.core.task;

import android.os.AsyncTask;

import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.wise.seller.JoyinWiseApplication;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查服务器能否连接。结果写入 JoyinWiseApplication.setServer_can_connection，
 * 并作为任务结果返回（get() 得到 Boolean）。
 */
public class CheckNetTask extends AsyncTask<String, Integer, Boolean> {

	private static final String TAG = "CheckNetTask";

	private static final int TIMEOUT_MS = 5000;

	/** 参数只是调用方的说明文字，不影响检查 */
	@Override
	public Boolean doInBackground(String... params) {
		return canConnectServer();
	}

	/**
	 * 在当前线程连一次服务器根地址：能建立连接并得到任何 HTTP 应答即为可连接。
	 */
	public static boolean canConnectServer() {
		boolean canConnect = false;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(APPConstants.WEB_ROOT);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			// Any status counts as reachable, even 404 or 500; getResponseCode gives -1 only when
			// the reply is not valid HTTP.
			int code = conn.getResponseCode();
			canConnect = code > 0;
		} catch (Exception e) {
			// Every exception counts as unreachable, including a connect or read that takes longer
			// than 5 seconds.
			LogUtil.d(TAG, "server not reachable: " + e.getMessage());
			canConnect = false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// The flag is written on whatever thread ran the check.
		JoyinWiseApplication.setServer_can_connection(canConnect);
		return canConnect;
	}
}
