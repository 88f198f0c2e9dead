package com.obbedor.wise.seller.contacts;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.backend.BackendServer;
import stubs.backend.StartActions;

/** Shared steps of the contacts tests: a shop logged in through the login screen, screens by action. */
final class ContactsTesting {

    static final String PHONE = "13900000004";
    static final String PASSWORD = "secret4";

    private ContactsTesting() {
    }

    /**
     * Registers a shop on the stand-in and logs in through the login screen; the named shop
     * settings (e.g. "IsOpenCustomLevel") are switched on before the login.
     */
    static void logIn(BackendServer server, String... settingsOn) throws Exception {
        post(StartActions.ACT_REGISTER_CODE, obj("Phone", PHONE));
        JsonObject code = server.store().findFirst("VeriCode", r -> PHONE.equals(r.get("Phone").getAsString()));
        JsonObject reg = obj("Phone", PHONE);
        reg.addProperty("BusinessType", "1");
        reg.addProperty("Password", PASSWORD);
        reg.addProperty("RePassword", PASSWORD);
        reg.addProperty("VeriCode", code.get("Code").getAsString());
        post(StartActions.ACT_REGISTER, reg);
        for (String setting : settingsOn) {
            JsonObject on = new JsonObject();
            on.addProperty(setting, true);
            for (JsonObject c : server.store().filter("SysConfig", r -> true)) {
                server.store().update("SysConfig", c.get("SysConfigId").getAsString(), on);
            }
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login", login::isFinishing);
    }

    /** The screen the manifest declares for the action, opened with that intent. */
    static <T extends Activity> T open(Class<T> expected, Intent intent) {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull("no activity declared for " + intent.getAction(), info);
        if (!expected.getName().equals(info.activityInfo.name)) {
            throw new AssertionError(intent.getAction() + " opens " + info.activityInfo.name);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The message of the dialog the screen shows (not the "waiting for the server" one), after waiting for it. */
    static String dialogMessage() {
        waitUntil("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !String.valueOf(shadowOf(d).getMessage()).startsWith("正在请求服务器");
        });
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The view whose content description or text is the label (title bar buttons, pad buttons). */
    static View byLabel(View root, String label) {
        CharSequence d = root.getContentDescription();
        if (d != null && label.contentEquals(d) && root.isShown()) {
            return root;
        }
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byLabel(g.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity act, String label) {
        View v = byLabel(act.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, v);
        v.performClick();
    }

    static JsonObject only(List<JsonObject> rows) {
        if (rows.size() != 1) {
            throw new AssertionError("expected one record, got " + rows);
        }
        return rows.get(0);
    }

    static String str(JsonObject o, String f) {
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
    }

    static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static JsonObject post(String action, JsonObject params) throws Exception {
        return BackendRule.post(action, params);
    }
}
