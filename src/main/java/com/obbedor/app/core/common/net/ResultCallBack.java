package com.obbedor.app.core.common.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a request: onSuccess when IsSuccess is true, onError otherwise (with the whole response).
 */
public interface ResultCallBack {

	void onSuccess(JSONObject result) throws JSONException;

	void onError(JSONObject result) throws JSONException;
}
