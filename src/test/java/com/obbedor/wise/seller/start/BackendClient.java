package com.obbedor.wise.seller.start;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.testing.BackendRule;


/** Posts an action to the back-end stand-in the way the app does, for setting up a test. */
final class BackendClient {

    private BackendClient() {
    }

    static JsonObject post(String action, JsonObject params) throws Exception {
        JsonObject answer = BackendRule.post(action, params);
        if (!answer.get("IsSuccess").getAsBoolean()) {
            throw new AssertionError(action + ": " + answer.get("Message").getAsString());
        }
        return answer;
    }

    static JsonObject registerCodeParams(String phone) {
        JsonObject p = new JsonObject();
        p.addProperty("Phone", phone);
        return p;
    }

    static JsonObject registerParams(String phone, String password, String code) {
        JsonObject p = new JsonObject();
        p.addProperty("Phone", phone);
        p.addProperty("BusinessType", "1");
        p.addProperty("Password", password);
        p.addProperty("RePassword", password);
        p.addProperty("VeriCode", code);
        return p;
    }
}
