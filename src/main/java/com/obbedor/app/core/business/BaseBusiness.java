/*
 * Sends a business action and brings its answer back to a screen. request picks the path: before
 * login or in online mode it calls requestServer, which adds the common login fields, shows a
 * progress bar and posts JSON with OkHttp. After login in compatibility mode, the Lua script
 * answers on the calling thread. Both paths end in deliver, which closes the progress bar. On the
 * main thread it then either turns RequstState 1 to 4 into a screen message or calls onAnswer,
 * whose default hands the data to act.handle.
 */
package com.obbedor.app.core.business;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.MessageType;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the business classes. {@link #request(String, JSONObject)} posts the parameters plus the
 * login fields as JSON to APPConstants.WEB_ROOT + actionName in the background and hands the answer
 * to the screen's handle() on the main thread as a BusinessData named actionName; in the
 * compatibility mode the local (Lua) script answers instead. A failed
 * connection or a timeout answers {"IsSuccess":false,"Message":...,"RequstState":TimeOutCode}.
 */
public class BaseBusiness {

	private static final String TAG = "BASE_BUSINESS";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/** 连接失败时的提示（界面据此提示切换至兼容模式） */
	public static final String NET_ERROR_MESSAGE = "网络连接失败，请检查网络设置!";

	/**
	 * One client is shared by all requests. client() creates it on first use and is synchronized,
	 * so concurrent first calls still create only one.
	 */
	private static OkHttpClient client;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** 发起请求并接收应答的界面 */
	protected BaseActivity act;

	public BaseBusiness(BaseActivity act) {
		this.act = act;
	}

	public BaseActivity getActivity() {
		return act;
	}

	private static synchronized OkHttpClient client() {
		if (client == null) {
			client = new OkHttpClient();
			// A connection or transfer that exceeds one of these timeouts ends in onFailure and
			// gets the TimeOutCode answer.
			client.setConnectTimeout(15, TimeUnit.SECONDS);
			client.setWriteTimeout(20, TimeUnit.SECONDS);
			client.setReadTimeout(30, TimeUnit.SECONDS);
		}
		return client;
	}

	/**
	 * 提交请求：登录后切换至兼容模式（BusiUtil.isOnlinePattern() 为 false，即切换写下的当前用户
	 * 模式）时由本地（Lua）脚本处理，应答同样交给 act.handle；否则提交服务器（requestServer）。
	 */
	protected void request(final String actionName, JSONObject params) {
		// Before login this always goes to the server, whatever the mode setting is.
		if (!BaseActivity.isLogin || BusiUtil.isOnlinePattern()) {
			requestServer(actionName, params);
			return;
		}
		// The caller's params object is filled in place with the login fields, overwriting keys of
		// the same names, so the caller's object holds them afterwards too.
		JSONObject body = params == null ? new JSONObject() : params;
		try {
			addCommonParams(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "local " + actionName + " " + body);
		// The script's result goes through deliver like a server answer, so the RequstState
		// handling applies to it as well.
		deliver(actionName, LuaUtil.excuteLuaMethod(body, actionName, actionName + "_result", ""));
	}

	/**
	 * 后台提交服务器；应答（或超时应答）以 BusinessData(actionName, 应答) 交给 act.handle。
	 * 应答 RequstState 为 1/2/3/4 时改为提示无权限 / 登录超时 / 账套变更 / 其他设备登录。
	 */
	protected void requestServer(final String actionName, JSONObject params) {
		final JSONObject body = params == null ? new JSONObject() : params;
		try {
			addCommonParams(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "request " + actionName + " " + body);
		// The progress bar opened here is closed in deliver when an answer is delivered.
		if (act != null)
			act.sendMessageToActivity("正在请求服务器，请稍候...", MessageType.SHOW_PROGRESS_BAR);
		Request req;
		try {
			req = new Request.Builder().url(APPConstants.WEB_ROOT + actionName)
					.post(RequestBody.create(JSON, body.toString())).build();
		} catch (IllegalArgumentException e) {
			deliver(actionName, failure("服务器地址错误：" + APPConstants.WEB_ROOT, BusinessData.TimeOutCode));
			return;
		}
		client().newCall(req).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// Any network error or timeout arrives here on an OkHttp background thread and
				// becomes the same NET_ERROR_MESSAGE answer.
				deliver(actionName, failure(NET_ERROR_MESSAGE, BusinessData.TimeOutCode));
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// The body is read before the status check. A non-200 status, or text that is not
				// a JSON object, becomes a failure answer without RequstState, so it reaches
				// onAnswer as a plain IsSuccess false.
				String text = response.body().string();
				JSONObject json;
				if (response.code() != 200) {
					json = failure("HTTP 错误，代码为：" + response.code(), null);
				} else {
					try {
						json = new JSONObject(text);
					} catch (JSONException e) {
						json = failure("服务器应答格式错误", null);
					}
				}
				deliver(actionName, json);
			}
		});
	}

	/**
	 * Posts actionName with parameters given as key/value pairs: post(ACT_X, "Key1", value1, "Key2", value2, ...).
	 * As with JSONObject.put, a null value leaves its key out.
	 */
	protected void post(String actionName, Object... keysAndValues) throws JSONException {
		request(actionName, putPairs(new JSONObject(), keysAndValues));
	}

	/** Like post, but a value JSON refuses (NaN, infinite) is only logged: the pairs before it are still posted. */
	protected void postLenient(String actionName, Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			putPairs(json, keysAndValues);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(actionName, json);
	}

	/**
	 * Keys sit at even positions and must be Strings, each followed by its value; an odd-length
	 * array throws ArrayIndexOutOfBoundsException at its last key. Example: ("A", 1, "B", "x")
	 * puts A=1 and B="x".
	 */
	private static JSONObject putPairs(JSONObject json, Object[] keysAndValues) throws JSONException {
		for (int i = 0; i < keysAndValues.length; i += 2)
			json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return json;
	}

	private static JSONObject failure(String message, String requestState) {
		JSONObject json = new JSONObject();
		try {
			json.put(BusinessData.RP_IsSuccess, false);
			json.put(BusinessData.RP_Message, message);
			if (requestState != null)
				json.put(BusinessData.RequstState, requestState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void deliver(final String actionName, final JSONObject json) {
		Log.d(TAG, "answer " + actionName + " " + json);
		// With no screen, the answer is dropped and the progress bar is left as it is.
		final BaseActivity target = act;
		if (target == null)
			return;
		target.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
		// The answer is handled on the main looper whatever thread delivered it: the caller's
		// thread on the Lua path, or OkHttp's callback thread on the server path.
		mainHandler.post(() -> {
			// Only a failed answer that carries RequstState is checked. Codes 1 to 4 send the
			// matching message instead of calling onAnswer. TimeOutCode and any other code fall
			// through to onAnswer.
			if (!json.optBoolean(BusinessData.RP_IsSuccess, false) && json.has(BusinessData.RequstState)) {
				switch (json.optString(BusinessData.RequstState)) {
				case "1":
					target.sendMessageToActivity("", MessageType.NO_PERMISSION);
					return;
				case "2":
					target.sendMessageToActivity("", MessageType.LOGIN_TIMEOUT);
					return;
				case "3":
					target.sendMessageToActivity("", MessageType.SOB_CHANGE);
					return;
				case "4":
					target.sendMessageToActivity("", MessageType.OTHER_LOGIN);
					return;
				default:
					break;
				}
			}
			onAnswer(new BusinessData(actionName, json));
		});
	}

	/** 应答到达（主线程）：默认交给界面的 handle */
	protected void onAnswer(BusinessData data) {
		if (act != null)
			act.handle(data, MessageType.BUSINESS_DATA);
	}

	/** 公共登录参数（与 OkHttpEngine 相同的字段） */
	private void addCommonParams(JSONObject json) throws JSONException {
		// Values come from the current UserLoginInfo. Before login this sends empty strings and
		// false for LoginIsSysBranch; the null user id makes put drop LoginUserId.
		UserLoginInfo user = UserLoginInfo.getInstances();
		json.put("ContactId", user.getContactId());
		json.put("SOBId", user.getSobId());
		json.put("LoginUserBranchId", user.getBranchId());
		json.put("LoginClientType", 3);
		json.put("LoginUserId", user.getUserId());
		json.put("LoginUserName", user.getUserName());
		json.put("LoginIsSysBranch", user.getIsSysBranch());
		json.put("LoginClientIP", APPConstants.ip);
		json.put("LoginClientIPAddress", APPConstants.ipAddress);
		json.put("LoginClientName", Build.MODEL);
		json.put("Token", user.getToken());
		// AppVersion is added only when there is a screen; a failed package lookup sends ""
		// instead.
		if (act != null) {
			try {
				PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
				json.put("AppVersion", info.versionName);
			} catch (Exception e) {
				json.put("AppVersion", "");
			}
		}
	}

	/**
	 * 上传旧版本（升级前）兼容模式数据库中未上传的数据。该数据只能由加密的离线脚本读取，
	 * 此处不解密：存在旧数据库时记录上传失败（synError），不删除文件，留待下次。
	 */
	public static void UploadOldFile_All_DB() {
		Log.i(TAG, "UploadOldFile_All_DB start");
		int ver;
		try {
			// If DATA_BASE_VER is not an integer, the check stops before any file is looked at.
			ver = Integer.parseInt(APPConstants.DATA_BASE_VER.trim());
		} catch (NumberFormatException e) {
			Log.i(TAG, "UploadOldFile_All_DB: no database version");
			return;
		}
		BaseActivity act = BaseActivity.baseAct;
		if (act == null)
			return;
		String dir = act.getFilesDir().getAbsolutePath() + "/";
		// Walks every version below the current one. Example: with DATA_BASE_VER "3", it checks
		// the names from getAllDbName(2) and getAllDbName(1) in the files directory. With version
		// 1 or lower the loop does not run.
		for (int v = ver - 1; v >= 1; v--) {
			String name = UserLoginInfo.getInstances().getAllDbName(v);
			if (name == null || name.length() == 0)
				continue;
			File old = new File(dir + name);
			// One existing old file is enough to set synError; the message is the same however
			// many files are found.
			if (old.exists()) {
				BaseActivity.synError = "历史数据上传失败！";
				Log.e(TAG, "UploadOldFile_All_DB: offline data of version " + v + " not uploaded: " + old);
			}
		}
		Log.i(TAG, "UploadOldFile_All_DB end");
	}
}
