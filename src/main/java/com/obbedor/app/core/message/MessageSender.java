/*
 * Sends one request synchronously. The JSON body, or {} when param is null, is POSTed as UTF-8 to
 * the server root plus the action, and the reply text is parsed as JSON. Every failure path
 * returns a JSON object with IsSuccess false and a readable Message instead of throwing, so
 * callers always get an object back. The calling thread blocks for the whole round trip.
 */
package com.obbedor.app.core.message;

import android.content.Context;

import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步发送一个业务请求：把 JSON 以 POST 发到 APPConstants.WEB_ROOT + action，返回服务器的 JSON 应答。
 * 在后台线程调用。连接失败、超时或应答不是 JSON 时返回 {"IsSuccess":false,"Message":…}。
 */
public class MessageSender {

	/**
	 * Used for both connect and read, so one call can wait up to about 40 seconds.
	 */
	private static final int TIMEOUT_MS = 20000;

	public JSONObject sendMessage(Context context, JSONObject param, String action) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(APPConstants.WEB_ROOT + action);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			byte[] body = (param == null ? "{}" : param.toString()).getBytes("UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
				out.flush();
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			// Error statuses deliver their body on the error stream, which can be null, hence the
			// null check before closing.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text;
			try {
				text = StringUtil.inputStream2String(in);
			} finally {
				if (in != null)
					in.close();
			}
			// An HTTP error status wins over whatever body came back, even if that body is valid
			// JSON.
			if (code >= 400)
				return failure("服务器错误（" + code + "）");
			return new JSONObject(text);
		} catch (IOException e) {
			LogUtil.e("MessageSender", action + ": " + e);
			return failure("连接服务器失败，请检查网络");
		} catch (JSONException e) {
			LogUtil.e("MessageSender", action + ": " + e);
			return failure("服务器应答格式错误");
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static JSONObject failure(String message) {
		JSONObject result = new JSONObject();
		try {
			result.put("IsSuccess", false);
			result.put("Message", message);
		} catch (JSONException e) {
			// 键为常量，不会出错
		}
		return result;
	}
}
