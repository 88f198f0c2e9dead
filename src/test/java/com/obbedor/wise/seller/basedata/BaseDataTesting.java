package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.security.MD5;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.LoginUtil;
import com.obbedor.wise.seller.activity.main.ManageBaseDataMenuActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.util.List;


import stubs.backend.Answer;
import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;
import stubs.backend.Params;
import stubs.backend.StartActions;

/** Shared steps of the base data tests: a registered shop logged in, screens opened by their actions. */
final class BaseDataTesting {

    static final String PHONE = "13900000003";
    static final String PASSWORD = "secret3";

    /** The home screen the last login opened. */
    static Intent home;

    private BaseDataTesting() {
    }

    /** Registers a shop on the stand-in and logs it in. */
    static void logIn(BackendServer server) throws Exception {
        // flags an earlier test's saves leave for the list screens
        BaseListActivity.reloadAtCurPage = false;
        BaseListActivity.isRunReloadOnce = false;
        post(StartActions.ACT_REGISTER_CODE, obj("Phone", PHONE));
        JsonObject code = server.store().findFirst("VeriCode", r -> PHONE.equals(r.get("Phone").getAsString()));
        JsonObject reg = obj("Phone", PHONE);
        reg.addProperty("BusinessType", "1");
        reg.addProperty("Password", PASSWORD);
        reg.addProperty("RePassword", PASSWORD);
        reg.addProperty("VeriCode", code.get("Code").getAsString());
        post(StartActions.ACT_REGISTER, reg);

        // The login answer of the stand-in, handled by the program's own login step (LoginUtil), as
        // the login screen does with it.
        String digest = MD5.md5(PASSWORD);
        JsonObject params = new JsonObject();
        params.addProperty("Code", PHONE);
        params.addProperty("LoginAccount", PHONE);
        params.addProperty("LoginPassword", digest);
        params.addProperty("Password", digest);
        params.addProperty("Param3", 0);
        params.addProperty("LoginType", 0);
        Answer answer = server.action(StartActions.ACT_LOGIN).handle(new Params(params));
        assertTrue(answer.getMessage(), answer.isSuccess());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        LoginUtil.executeLogin(login, new JSONObject(answer.toJson().toString()), PHONE, digest);
        assertTrue(login.isFinishing());
        home = shadowOf(login).getNextStartedActivity();
        // the home screen the login opened is not part of most of these tests
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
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

    /** The screen an entry of the base data menu opens (the menu opened as the home screen's side menu does). */
    static <T extends Activity> T fromMenu(int entry, Class<T> expected) {
        ManageBaseDataMenuActivity menu = Robolectric.buildActivity(ManageBaseDataMenuActivity.class).setup().get();
        menu.findViewById(entry).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertNotNull("the entry opened nothing", next);
        menu.finish();
        return open(expected, next);
    }

    /** The screen the given one started last, opened with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        if (next.getComponent() != null) {
            assertEquals(expected.getName(), next.getComponent().getClassName());
            return Robolectric.buildActivity(expected, next).setup().get();
        }
        return open(expected, next);
    }

    /** The screen comes back to the front, as when the screen it opened is closed. */
    static void backTo(Activity screen) {
        new android.app.Instrumentation().callActivityOnRestart(screen);
    }

    /** The message of the dialog the screen shows, after waiting for it. */
    static String dialogMessage() {
        waitUntil("a dialog", () -> latestAlert() != null);
        return String.valueOf(shadowOf(latestAlert()).getMessage());
    }

    /**
     * The last alert shown that is still open. The progress dialog of a request in flight is not
     * the answer, and one shown after the alert (a screen's own loading) does not hide it.
     */
    private static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Fails with the message shown unless the dialog's message holds the given text. */
    static void assertDialogShows(String part) {
        String message = dialogMessage();
        assertTrue(message, message.contains(part));
    }

    static View byDescription(View root, String description) {
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byDescription(g.getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity act, String description) {
        View v = byDescription(act.getWindow().getDecorView(), description);
        assertNotNull("no button " + description, v);
        v.performClick();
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
