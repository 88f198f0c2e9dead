package com.obbedor.wise.seller.start;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.wise.seller.testing.BackendRule;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Posts an action to the back-end stand-in the way the app does, for setting up a test. */
final class BackendClient {

    private BackendClient() {
    }

    static JsonObject post(String action, JsonObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendRule.PORT + "/" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JsonObject answer = JsonParser.parseString(s.next()).getAsJsonObject();
            if (!answer.get("IsSuccess").getAsBoolean()) {
                throw new AssertionError(action + ": " + answer.get("Message").getAsString());
            }
            return answer;
        }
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
