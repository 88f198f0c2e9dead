/*
 * Sends messages to logcat. w and e are also passed to writeFile, which appends a line to a file
 * for the current day when the logged-in user has file logging turned on; d and i reach logcat
 * only.
 */
package com.obbedor.app.core.common;

import android.util.Log;

import com.obbedor.app.core.bean.UserLoginInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具：输出到 logcat；用户开启写日志时，w/e 级别同时追加到 Log4jConfigure.Default_Log_Dir 下的日志文件。
 */
public class LogUtil {

	private static final String DEFAULT_TAG = "JoyinWise";

	public static void d(String tag, Object msg) {
		// String.valueOf turns a null message into the text "null" instead of failing.
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(Object msg) {
		i(DEFAULT_TAG, msg);
	}

	public static void i(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, Object msg) {
		Log.w(tag, String.valueOf(msg));
		writeFile("W", tag, msg);
	}

	public static void e(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
		writeFile("E", tag, msg);
	}

	/**
	 * 输出可能很长的内容（如请求报文），按 logcat 单行上限分段输出，仅测试环境输出。
	 */
	public static void show(String tag, Object msg) {
		if (isReal() || msg == null)
			return;
		String text = msg.toString();
		// Prints the text in 3000-character slices, so a 7000-character text comes out as 3000,
		// 3000 and 1000.
		final int max = 3000;
		for (int i = 0; i < text.length(); i += max) {
			Log.d(tag, text.substring(i, Math.min(text.length(), i + max)));
		}
	}

	/**
	 * 是否正式环境：服务器地址不是本机或内网地址时为正式环境。
	 */
	public static boolean isReal() {
		String root = APPConstants.WEB_ROOT;
		if (root == null || root.length() == 0)
			return false;
		String host = root.replaceFirst("^[a-zA-Z]+://", "");
		return !(host.startsWith("127.") || host.startsWith("localhost") || host.startsWith("10.")
				|| host.startsWith("192.168.") || host.startsWith("172.16."));
	}

	private static void writeFile(String level, String tag, Object msg) {
		try {
			// If the login info cannot be read, the line is not written and no error is reported.
			if (!UserLoginInfo.getInstances().getIsWriteLog())
				return;
		} catch (Exception e) {
			return;
		}
		Date now = new Date();
		File dir = new File(Log4jConfigure.Default_Log_Dir);
		if (!dir.exists() && !dir.mkdirs())
			return;
		// One file per calendar day, opened in append mode, so each call adds one line in the form
		// time level/tag: message.
		File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			// Calls Log.w directly, because LogUtil.w would call writeFile again.
			Log.w(DEFAULT_TAG, "log file write failed: " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
