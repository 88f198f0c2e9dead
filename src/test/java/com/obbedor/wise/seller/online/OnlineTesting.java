package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.LoginUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;
import stubs.backend.OnlineActions;
import stubs.backend.Params;
import stubs.backend.StartActions;

/** Shared steps of the online-order tests: a shop logged in through the login screen. */
final class OnlineTesting {

    static final String PHONE = "13900000009";
    static final String PASSWORD = "secret9";

    /** The home page the last login opened. */
    static Intent home;

    private OnlineTesting() {
    }

    /** Registers a shop on the stand-in, logs in through the login screen; returns the shop id. */
    static String logIn(BackendServer server) throws Exception {
        call(server, StartActions.ACT_REGISTER_CODE, obj("Phone", PHONE));
        JsonObject code = server.store().findFirst("VeriCode", r -> PHONE.equals(r.get("Phone").getAsString()));
        JsonObject reg = obj("Phone", PHONE, "BusinessType", "1", "Password", PASSWORD, "RePassword", PASSWORD,
                "VeriCode", code.get("Code").getAsString());
        call(server, StartActions.ACT_REGISTER, reg);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        String md5 = md5(PASSWORD);
        JsonObject answer = call(server, StartActions.ACT_LOGIN, obj("Code", PHONE, "LoginPassword", md5,
                "LoginAccount", PHONE, "Password", md5));
        LoginUtil.executeLogin(login, new JSONObject(answer.toString()), PHONE, md5);
        waitUntil("login", login::isFinishing);
        home = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        return server.store().findFirst("User", r -> PHONE.equals(OnlineActions.str(r, "UserLoginName")))
                .get("ContactId").getAsString();
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static JsonObject call(BackendServer server, String action, JsonObject params) throws Exception {
        return server.action(action).handle(new Params(params)).toJson();
    }

    static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A record of the shop stored directly (what another part's screen would have saved). */
    static String insert(BackendServer server, String shop, String entity, String idField, String... fields) {
        JsonObject o = obj(fields);
        o.addProperty("ContactId", shop);
        return server.store().insert(entity, idField, o).get(idField).getAsString();
    }

    /** The view under root that shows or is described by text (a button of a pad or title bar), or null. */
    static android.view.View byText(android.view.View root, String text) {
        if (text.contentEquals(String.valueOf(root.getContentDescription()))
                || root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            android.view.View found = byText(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen opened by class with the intent, as the screen before it does. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
