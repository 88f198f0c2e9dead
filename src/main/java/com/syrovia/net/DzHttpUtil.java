/*
 * Sends HTTP GET and POST requests with form-encoded parameters and returns the response body as a
 * stream, bytes or text. Any status other than 200 becomes a DzException holding the server's code
 * and reason phrase. For asynchronous use, asyncRequest runs the request on a new thread and posts
 * the outcome to a Handler on the calling thread as a message: what 1 is success with the text,
 * and what 2 is failure with a message. That handler stores the request's listener in a shared
 * static field and then dispatches to it.
 */
package com.syrovia.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syrovia.common.DzLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 用于HTTP请求的工具类，使用Get方式和Post方式发送请求。
 */
public class DzHttpUtil
{
	public static final DzLog Log = DzLog.getLog("DzHttpUtil");

	/** 默认的请求超时时间 */
	public static final int CONNECT_TIMEOUT = 30000;

	/** 请求类型: GET */
	public static final String HTTPMETHOD_GET = "GET";

	/** 请求类型: POST */
	public static final String HTTPMETHOD_POST = "POST";

	/**
	 * HTTP异步请求的结果回调接口
	 */
	public interface RequestListener
	{
		/**
		 * HTTP请求成功回调
		 */
		public void onSuccess(String result);

		/**
		 * HTTP请求失败回调
		 */
		public void onFailed(int statusCode, String msg);
	}

	/**
	 * Shared by every asynchronous call and read by both notify methods, so it must be set to the
	 * right listener immediately before dispatchMessage runs.
	 */
	private static RequestListener listener;

	/**
	 * A what of 1 carries the response text in obj. A what of 2 carries the error text in obj and
	 * a status code in arg1. Any other what is left unhandled and returns false.
	 */
	protected static boolean dispatchMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
			notifySuccess((String) msg.obj);
			return true;
		case 2:
			notifyFailed(msg.arg1, (String) msg.obj);
			return true;
		}

		return false;
	}

	protected static void notifySuccess(String result)
	{
		if (listener != null)
			listener.onSuccess(result);
	}

	protected static void notifyFailed(int statusCode, String msg)
	{
		if (listener != null)
			listener.onFailed(statusCode, msg);
	}

	/**
	 * 使用HTTP的GET方式发送请求并异步获取结果
	 *
	 * @param url      HTTP请求的URL地址
	 * @param listener HTTP请求的结果回调接口
	 */
	public static void asyncRequest(final String url, RequestListener listener)
	{
		asyncRequest(url, HTTPMETHOD_GET, null, listener);
	}

	/**
	 * 异步发送HTTP请求
	 *
	 * @param url        HTTP请求的URL地址
	 * @param httpMethod HTTP请求的方法
	 * @param params     按key、value方式提交的参数
	 * @param listener   HTTP请求的结果回调
	 */
	public static void asyncRequest(final String url, final String httpMethod, final Map<String, String> params, final RequestListener listener)
	{
		DzHttpUtil.listener = listener;
		// Handler() binds to the calling thread's Looper, so callbacks run on that thread, which
		// must have a Looper. Each call uses its own handler, which delivers to its own listener.
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Reassigning here means that even after later calls overwrite the shared field,
				// this message still reaches the listener given for this request.
				DzHttpUtil.listener = listener;
				dispatchMessage(msg);
			}
		};

		new Thread()
		{
			@Override
			public void run()
			{
				InputStream inputStream = null;

				try {
					// Case-insensitive, so "get" and "post" are accepted as well.
					if (httpMethod.equalsIgnoreCase(HTTPMETHOD_GET)) {
						inputStream = sendGetRequest(url, params);
					} else if (httpMethod.equalsIgnoreCase(HTTPMETHOD_POST)) {
						inputStream = sendPostRequest(url, params);
					}

					if (inputStream != null) {
						byte[] data = readByteArray(inputStream);

						// readByteArray returns null when reading the body throws, so this reports
						// that as a failure message.
						if (data == null) {
							handler.sendMessage(handler.obtainMessage(2, "Failed to read response"));
						} else {
							// The bytes are decoded with the platform default charset.
							handler.sendMessage(handler.obtainMessage(1, new String(data)));
						}
					}
				} catch (DzException e) {
					Log.i("DzHttpUtil.asyncRequest() failed for " + e.getMessage());
					e.printStackTrace();
					// arg1 carries the HTTP status code, or -1 when the exception was built
					// without one.
					handler.sendMessage(handler.obtainMessage(2, e.getStatusCode(), 0, e.getMessage()));
				} catch (IOException e) {
					Log.e("DzHttpUtil.asyncRequest() failed for " + e.getMessage());
					e.printStackTrace();
					// This message sets no arg1, so listeners receive status code 0 for I/O
					// errors.
					handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
				}
			}
		}.start();
	}

	/**
	 * 发送HTTP GET请求
	 *
	 * @param url    HTTP请求的URL地址
	 * @param params 按key、value方式提交的参数
	 *
	 * @return HTTP请求返回的输入流
	 *
	 * @throws DzException
	 */
	public static InputStream sendGetRequest(String url, Map<String, String> params) throws DzException, IOException
	{
		String param = encodeParameters(params);

		if (!TextUtils.isEmpty(param))
		{
			// The parameters start the query with '?', or are joined with '&' to a query url already has.
			url += (url.indexOf('?') < 0 ? "?" : "&") + param;
		}

		URL requestUrl = new URL(url.toString());
		HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setRequestMethod(HTTPMETHOD_GET);

		// Only 200 counts as success, so 201 or 204 also throw. The code and message are read
		// before disconnect.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			String message = connection.getResponseMessage();
			int code = connection.getResponseCode();
			connection.disconnect();
			throw new DzException(message, code);
		}

		// The caller owns this stream. readByteArray and readString close it.
		return connection.getInputStream();
	}

	/**
	 * 发送HTTP POST请求
	 *
	 * @param url    HTTP请求的URL地址
	 * @param params 按key、value方式提交的参数
	 *
	 * @return HTTP请求返回的输入流
	 *
	 * @throws DzException
	 */
	public static InputStream sendPostRequest(String url, Map<String, String> params) throws DzException, IOException
	{
		// Null or empty params give an empty body and Content-Length 0.
		byte[] entity = encodeParameters(params).getBytes();
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setRequestMethod(HTTPMETHOD_POST);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Content-Length", String.valueOf(entity.length));
		connection.getOutputStream().write(entity);

		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			String message = connection.getResponseMessage();
			int code = connection.getResponseCode();
			connection.disconnect();
			throw new DzException(message, code);
		}

		return connection.getInputStream();
	}

	/**
	 * 按一定的编码规则将参数信息转换string
	 *
	 * @param params 按key、value方式提交的参数
	 *
	 * @return 返回值编码后的字符串
	 */
	public static String encodeParameters(Map<String, String> params)
	{
		// A null or empty map yields "", which sendGetRequest treats as no query.
		if (params != null && params.size() > 0)
		{
			StringBuilder paramStr = new StringBuilder();

			for (Map.Entry<String, String> entry : params.entrySet())
			{
				// The single-argument URLEncoder.encode uses the platform default encoding and
				// turns spaces into '+', so {q="a b"} gives "q=a+b". Pairs follow the map's
				// iteration order.
				paramStr.append(URLEncoder.encode(entry.getKey()));
				paramStr.append("=");
				paramStr.append(URLEncoder.encode(entry.getValue()));
				paramStr.append("&");
			}

			// Removes the trailing '&' left by the loop, so {a=1, b=2} becomes "a=1&b=2".
			paramStr.deleteCharAt(paramStr.length() - 1);

			return paramStr.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * 从流中读取一字节数组，并关闭流的连接
	 *
	 * @param inputStream HTTP请求返回的输入流
	 *
	 * @return 返回读取的数据
	 */
	public static byte[] readByteArray(InputStream inputStream)
	{
		if (inputStream != null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 4];
			int len = -1;

			try
			{
				while ((len = inputStream.read(buffer)) != -1)
				{
					out.write(buffer, 0, len);
				}

				// The stream is closed on success too, not only on error.
				inputStream.close();

				byte[] data = out.toByteArray();
				out.close();

				return data;
			}
			catch (IOException e)
			{
				Log.e("DzHttpUtil.readByteArray() failed for " + e.getMessage());
				e.printStackTrace();

				// On a read error, bytes already read are discarded, the stream is closed, and
				// null is returned.
				try
				{
					inputStream.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}

		return null;
	}

	/**
	 * 从流中读取一字符串，并关闭流的连接
	 *
	 * @param inputStream HTTP请求返回的输入流
	 *
	 * @return 返回读取的数据
	 */
	public static String readString(InputStream inputStream)
	{
		byte[] data = readByteArray(inputStream);

		// A failed read and an empty body both produce "", so callers cannot tell them apart.
		return data == null ? "" : new String(data);
	}
}
