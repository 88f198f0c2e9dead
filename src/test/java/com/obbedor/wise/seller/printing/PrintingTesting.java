package com.obbedor.wise.seller.printing;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import stubs.backend.BackendServer;
import stubs.backend.StartActions;

/** Shared steps of the printing tests: a shop logged in through the login screen, screens as the program opens them. */
final class PrintingTesting {

    static final String PHONE = "13900000010";
    static final String PASSWORD = "secret10";

    private PrintingTesting() {
    }

    /** Registers a shop on the stand-in, logs in through the login screen and returns the shop's ContactId. */
    static String logIn(BackendServer server) throws Exception {
        JsonObject ask = new JsonObject();
        ask.addProperty("Phone", PHONE);
        BackendRule.post(StartActions.ACT_REGISTER_CODE, ask);
        JsonObject code = server.store().findFirst("VeriCode", r -> PHONE.equals(r.get("Phone").getAsString()));
        JsonObject reg = new JsonObject();
        reg.addProperty("Phone", PHONE);
        reg.addProperty("BusinessType", "1");
        reg.addProperty("Password", PASSWORD);
        reg.addProperty("RePassword", PASSWORD);
        reg.addProperty("VeriCode", code.get("Code").getAsString());
        BackendRule.post(StartActions.ACT_REGISTER, reg);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login", login::isFinishing);
        return server.store().findFirst("User", r -> PHONE.equals(r.get("UserLoginName").getAsString()))
                .get("ContactId").getAsString();
    }

    /** The screen the manifest declares for the intent (by action or by class), opened with it. */
    static <T extends Activity> T open(Class<T> expected, Intent intent) {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull("no activity declared for " + intent, info);
        if (!expected.getName().equals(info.activityInfo.name)) {
            throw new AssertionError(intent + " opens " + info.activityInfo.name);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The screen the activity started last, opened as the manifest declares it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return open(expected, intent);
    }

    /** Clicks the shown view whose content description or text is the label (title bar buttons). */
    static void click(Activity act, String label) {
        View v = byLabel(act.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, v);
        v.performClick();
    }

    private static View byLabel(View root, String label) {
        CharSequence d = root.getContentDescription();
        boolean text = root instanceof TextView && label.contentEquals(((TextView) root).getText());
        if (root.isShown() && (text || (d != null && label.contentEquals(d)))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byLabel(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
