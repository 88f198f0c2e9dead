/*
 * Uploads a local file on its own thread. The file is read whole, Base64-encoded into a JSON body
 * and POSTed in 16 KB chunks, with progress sent to the Handler after each chunk. The final
 * outcome comes from the server's IsSuccess flag: 100 is reported only after a successful reply. A
 * missing file, an HTTP error, or any I/O or JSON failure is reported as -1 with a message.
 */
package com.obbedor.app.core.oss;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件上传服务：把本地文件以业务请求的方式 POST 到服务器（APPConstants.WEB_ROOT + "OSS.PutObject"），
 * 请求体为 JSON {"Bucket","ObjectKey","FileName","Content"(Base64)}，应答为 {"IsSuccess","Message"}。
 * 上传在后台线程进行，进度以 Message 发给 handler，Bundle 中 "LocalFilePath" 为本地路径，
 * "progress" 为 0-100；失败时 "progress" 为 -1，"error" 为原因。
 */
public class OssService {

	private static final String ACTION_PUT_OBJECT = "OSS.PutObject";
	private static final int TIMEOUT_MS = 30000;

	private final String bucket;

	public OssService(String bucket) {
		this.bucket = bucket;
	}

	/**
	 * 异步上传 localFile，保存为 objectKey。
	 */
	public void asyncPutImage(final String objectKey, final String localFile, final Handler handler) {
		// Each call starts a new thread and calls are not queued, so several uploads may run at
		// once.
		new Thread(() -> putObject(objectKey, localFile, handler), "oss-put").start();
	}

	private void putObject(String objectKey, String localFile, Handler handler) {
		File file = new File(localFile);
		// Directories are rejected too; the handler gets -1 without any network call.
		if (!file.isFile()) {
			report(handler, localFile, -1, "文件不存在");
			return;
		}
		HttpURLConnection conn = null;
		try {
			JSONObject body = new JSONObject();
			body.put("Bucket", bucket == null ? "" : bucket);
			body.put("ObjectKey", objectKey);
			body.put("FileName", file.getName());
			body.put("Content", Base64.encodeToString(readAll(file), Base64.NO_WRAP));
			byte[] bytes = body.toString().getBytes("UTF-8");

			URL url = new URL(APPConstants.WEB_ROOT + ACTION_PUT_OBJECT);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The body length is known in advance, so fixed-length streaming sends each chunk as
			// it is written instead of buffering the whole body first.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			try {
				int chunk = 16 * 1024;
				int lastProgress = -1;
				for (int off = 0; off < bytes.length; off += chunk) {
					out.write(bytes, off, Math.min(chunk, bytes.length - off));
					// Progress counts the bytes written so far, and 100L keeps the multiplication
					// in long. For a 40000-byte body, 16384 bytes gives 40, 32768 gives 81, and
					// the last chunk's 100 is held back.
					int progress = (int) ((off + Math.min(chunk, bytes.length - off)) * 100L / bytes.length);
					// 100 在服务器确认后再报
					if (progress != lastProgress && progress < 100) {
						lastProgress = progress;
						report(handler, localFile, progress, null);
					}
				}
				out.flush();
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream resp = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = StringUtil.inputStream2String(resp);
			if (resp != null)
				resp.close();
			// An empty reply becomes an empty object, and its missing IsSuccess then counts as
			// failure.
			JSONObject answer = StringUtil.isStringEmpty(text) ? new JSONObject() : new JSONObject(text);
			if (code >= 400 || !answer.optBoolean("IsSuccess", false)) {
				// The server's Message is preferred; without one, the text shows the HTTP status
				// code.
				report(handler, localFile, -1, answer.optString("Message", "上传失败（" + code + "）"));
			} else {
				report(handler, localFile, 100, null);
			}
		} catch (IOException | JSONException e) {
			LogUtil.e("OssService", "put " + objectKey + " failed: " + e);
			report(handler, localFile, -1, "上传失败：" + e.getMessage());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The file length only presizes the buffer, capped at int range; the loop still reads
			// until end of stream.
			ByteArrayOutputStream buf = new ByteArrayOutputStream((int) Math.min(Integer.MAX_VALUE, file.length()));
			byte[] b = new byte[16 * 1024];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			return buf.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void report(Handler handler, String localFile, int progress, String error) {
		// Without a handler the upload still runs but reports nothing.
		if (handler == null)
			return;
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("LocalFilePath", localFile);
		data.putInt("progress", progress);
		if (error != null)
			data.putString("error", error);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
