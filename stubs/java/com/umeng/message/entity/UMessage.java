// Stand-in for the Umeng push SDK class com.umeng.message.entity.UMessage (the SDK is not served by
// any registry).
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pushed message, read from its JSON ({"body": {"custom": ...}, ...}).
 */
public class UMessage {

    /** The app's own content of the message. */
    public String custom;

    public UMessage(JSONObject json) throws JSONException {
        custom = json.getJSONObject("body").optString("custom");
    }
}
