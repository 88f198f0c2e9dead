package com.obbedor.wise.seller.testing;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.backend.BackendServer;
import stubs.backend.StartActions;

/** Steps every part's tests share: a shop registered and logged in, screens opened, dialogs read. */
public class ShopTesting {

    /** The home screen the last login opened. */
    public static Intent home;

    protected ShopTesting() {
    }

    /**
     * Registers a shop on the stand-in by the two actions the register screen posts, switches the
     * named shop settings (e.g. "IsOpenMultiWarehouse") on, and logs its owner in through the login
     * screen; returns the shop's ContactId.
     */
    public static String logInShop(BackendServer server, String phone, String password, String... settingsOn)
            throws Exception {
        register(server, phone, password);
        String shop = server.store().findFirst("User", r -> phone.equals(r.get("UserLoginName").getAsString()))
                .get("ContactId").getAsString();
        if (settingsOn.length > 0) {
            JsonObject on = new JsonObject();
            for (String setting : settingsOn) {
                on.addProperty(setting, true);
            }
            for (JsonObject c : server.store().filter("SysConfig", r -> shop.equals(r.get("ContactId").getAsString()))) {
                server.store().update("SysConfig", c.get("SysConfigId").getAsString(), on);
            }
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        logInOn(Robolectric.buildActivity(LoginActivity.class, launch).setup().get(), phone, password);
        return shop;
    }

    /** Registers an account by the same two actions the register screen posts. */
    public static void register(BackendServer server, String phone, String password) throws Exception {
        JsonObject ask = new JsonObject();
        ask.addProperty("Phone", phone);
        post(StartActions.ACT_REGISTER_CODE, ask);
        JsonObject reg = new JsonObject();
        reg.addProperty("Phone", phone);
        reg.addProperty("BusinessType", "1");
        reg.addProperty("Password", password);
        reg.addProperty("RePassword", password);
        reg.addProperty("VeriCode", server.store()
                .findFirst("VeriCode", r -> phone.equals(r.get("Phone").getAsString())).get("Code").getAsString());
        post(StartActions.ACT_REGISTER, reg);
    }

    private static void post(String action, JsonObject params) throws Exception {
        JsonObject answer = BackendRule.post(action, params);
        assertTrue(action + ": " + answer.get("Message"), answer.get("IsSuccess").getAsBoolean());
    }

    /** Logs in on the login screen with the account; the intent of the home the login opened (also in {@link #home}). */
    public static Intent logInOn(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("the login", login::isFinishing);
        home = shadowOf(login).getNextStartedActivity();
        return home;
    }

    /** The screen the manifest declares for the intent (by action, or by class when it names none), opened with it. */
    public static <T extends Activity> T open(Class<T> expected, Intent intent) {
        return controller(expected, intent).get();
    }

    /** As {@link #open}, with the controller that can destroy the screen again. */
    public static <T extends Activity> ActivityController<T> controller(Class<T> expected, Intent intent) {
        if (intent.getAction() == null && intent.getComponent() == null) {
            intent.setClassName(RuntimeEnvironment.getApplication(), expected.getName());
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity declared for " + intent, info);
        if (!expected.getName().equals(info.activityInfo.name)) {
            throw new AssertionError(intent + " opens " + info.activityInfo.name);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Drops the screens started so far (those the login or the screen's opening started), so the next is a tap's. */
    public static void forgetStarted(Activity act) {
        while (shadowOf(act).getNextStartedActivity() != null) {
            // started before
        }
    }

    /** The message of the dialog the screen shows, after waiting for it. */
    public static String dialogMessage() {
        return dialogMessage(false);
    }

    /** As {@link #dialogMessage()}; closing the dialog, when asked, lets the next call wait for the next one. */
    public static String dialogMessage(boolean dismiss) {
        AlertDialog d = dialog();
        String message = String.valueOf(shadowOf(d).getMessage());
        if (dismiss) {
            d.dismiss();
        }
        return message;
    }

    /** The newest message dialog showing, after waiting for it to show. */
    public static AlertDialog dialog() {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("a dialog", () -> (found[0] = showingAlert()) != null);
        return found[0];
    }

    /**
     * The last alert shown that is still open. The progress dialog of a request in flight is not
     * the answer, and one shown after the alert (a screen's own loading) does not hide it.
     */
    private static AlertDialog showingAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
