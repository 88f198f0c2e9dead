package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;
import stubs.backend.Params;
import stubs.backend.StartActions;

/** Shared steps of the money tests: a shop logged in through the login screen, screens by action. */
final class MoneyTesting {

    static final String PHONE = "13900000008";
    static final String PASSWORD = "secret8";

    private MoneyTesting() {
    }

    /** Registers a shop on the stand-in, logs in through the login screen; returns the shop id. */
    static String logIn(BackendServer server) throws Exception {
        call(server, StartActions.ACT_REGISTER_CODE, obj("Phone", PHONE));
        JsonObject code = server.store().findFirst("VeriCode", r -> PHONE.equals(r.get("Phone").getAsString()));
        JsonObject reg = obj("Phone", PHONE);
        reg.addProperty("BusinessType", "1");
        reg.addProperty("Password", PASSWORD);
        reg.addProperty("RePassword", PASSWORD);
        reg.addProperty("VeriCode", code.get("Code").getAsString());
        call(server, StartActions.ACT_REGISTER, reg);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login", login::isFinishing);
        return server.store().findFirst("User", r -> PHONE.equals(str(r, "UserLoginName"))).get("ContactId").getAsString();
    }

    /** Runs an action of the stand-in for the shop, as a screen of it would. */
    static JsonObject call(BackendServer server, String action, JsonObject params) throws Exception {
        return server.action(action).handle(new Params(params)).toJson();
    }

    /** A record of the shop stored directly (what another part's screen would have saved). */
    static String insert(BackendServer server, String shop, String entity, String idField, String... fields) {
        JsonObject o = obj("ContactId", shop);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            o.addProperty(fields[i], fields[i + 1]);
        }
        return server.store().insert(entity, idField, o).get(idField).getAsString();
    }

    /** The screen the manifest declares for the action, opened with that intent. */
    static <T extends Activity> T open(Class<T> expected, Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity declared for " + intent.getAction(), info);
        if (!expected.getName().equals(info.activityInfo.name)) {
            throw new AssertionError(intent.getAction() + " opens " + info.activityInfo.name);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The message of the newest dialog (not a request's progress dialog), after waiting for it. */
    static String dialogMessage() {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = String.valueOf(shadowOf(d).getMessage());
        d.dismiss();
        return msg;
    }

    static void click(Activity act, String description) {
        View v = byDescription(act.getWindow().getDecorView(), description);
        assertNotNull("no button " + description, v);
        v.performClick();
    }

    private static View byDescription(View root, String description) {
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byDescription(((ViewGroup) root).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the list shows a row holding the text. */
    static void waitForRow(View list, String text) {
        waitUntil("a row with " + text, () -> {
            ListView lv = (ListView) list;
            for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                View row = lv.getAdapter().getView(i, null, lv);
                if (row != null && holds(row, text)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static boolean holds(View v, String text) {
        if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (holds(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void assertContains(String text, String part) {
        assertTrue("'" + text + "' does not hold '" + part + "'", text != null && text.contains(part));
    }

    static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static String str(JsonObject o, String f) {
        return o == null || !o.has(f) || o.get(f).isJsonNull() ? "" : o.get(f).getAsString();
    }
}
