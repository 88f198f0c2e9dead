package com.obbedor.app.core.common.net;

import android.content.Context;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON request to APPConstants.WEB_ROOT + url (an APPUrl name) through OkHttpEngine, which
 * adds the login fields, and hands the answer to callbacks on the main thread.
 */
public class AsyncRequestUtil {

	private final Context context;

	private AsyncRequestUtil(Context context) {
		this.context = context;
	}

	/** 使用当前界面 */
	public static AsyncRequestUtil getInstance() {
		return new AsyncRequestUtil(BaseActivity.baseAct);
	}

	public static AsyncRequestUtil getInstance(Context context) {
		return new AsyncRequestUtil(context == null ? BaseActivity.baseAct : context);
	}

	/** IsSuccess 为 true 时调用 onSuccess，否则调用 onError */
	public void request(ResultCallBack callBack, JSONObject params, String url) {
		OkHttpEngine.getInstance(context).post(url, params == null ? new JSONObject() : params, callBack);
	}

	/** 成功时调用 success；失败时弹出应答的 Message */
	public void request(SuccessCallBack success, JSONObject params, String url) {
		request(success, null, params, url);
	}

	/** 成功时调用 success，失败时调用 error（error 为 null 时弹出应答的 Message） */
	public void request(final SuccessCallBack success, final SuccessCallBack error, JSONObject params, String url) {
		request(new ResultCallBack() {
			@Override
			public void onSuccess(JSONObject result) throws JSONException {
				if (success != null)
					success.onSuccess(result);
			}

			@Override
			public void onError(JSONObject result) throws JSONException {
				if (error != null)
					error.onSuccess(result);
				else if (BaseActivity.baseAct != null)
					BaseActivity.baseAct.alert(result.optString(BusinessData.RP_Message, "请求失败"));
			}
		}, params, url);
	}

	/** 同 request(callBack, params, url) */
	public void request(String url, JSONObject params, ResultCallBack callBack) {
		request(callBack, params, url);
	}

	/** 同 request(success, params, url) */
	public void request(String url, JSONObject params, SuccessCallBack success) {
		request(success, null, params, url);
	}
}
