package com.obbedor.wise.seller.activity.goods.select.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Converts JSON arrays between the bean (Gson) form and the line-map (org.json) form.
 */
public class GsonUtil {

    /** JSON array text to an org.json array (empty on blank or bad text). */
    public static JSONArray JsonToJSON(String json) {
        if (StringUtil.isStringEmpty(json))
            return new JSONArray();
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /** An org.json array to a Gson array, so Gson writes it as an array inside a map. */
    public static JsonArray JSONToJson(JSONArray array) {
        if (array == null)
            return new JsonArray();
        return JsonParser.parseString(array.toString()).getAsJsonArray();
    }
}
