package com.obbedor.app.core.common.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Called with the whole response of a request.
 */
public interface SuccessCallBack {

	void onSuccess(JSONObject result) throws JSONException;
}
