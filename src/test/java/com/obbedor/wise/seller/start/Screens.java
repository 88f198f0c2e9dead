package com.obbedor.wise.seller.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.Splash;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.obbedor.wise.seller.testing.ShopTesting;

import stubs.backend.BackendServer;

/** Small helpers the start tests share: the launcher intent, typing, reading, finding buttons. */
final class Screens {

    private Screens() {
    }

    /** The intent the launcher starts the program with. */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Opens the launcher (Splash) with no login remembered: it opens the login screen, returned here. */
    static LoginActivity openLogin() {
        Splash splash = Robolectric.buildActivity(Splash.class, launcherIntent()).setup().get();
        Intent toLogin = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
    }

    /**
     * Registers an account, logs in with it on the login screen the launcher opens (remembering the
     * password when asked to) and gives the intent of the home page the login opens.
     */
    static Intent logIn(BackendServer server, String phone, String password, boolean remember) throws Exception {
        registerThroughServer(server, phone, password);
        return logInRegistered(phone, password, remember);
    }

    /** Logs in with a registered account on the login screen the launcher opens; the intent of the home. */
    static Intent logInRegistered(String phone, String password, boolean remember) {
        LoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.cb_remember_password)).setChecked(remember);
        return ShopTesting.logInOn(login, phone, password);
    }

    static void type(Activity act, int id, String value) {
        ((EditText) act.findViewById(id)).setText(value);
    }

    static String shown(Activity act, int id) {
        TextView v = (TextView) act.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /** The view whose content description is the given text (e.g. a title-bar button), or null. */
    static View byDescription(View root, String description) {
        CharSequence d = root.getContentDescription();
        if (d != null && description.contentEquals(d)) {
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

    /** The verification code the stand-in stored for the phone, or null. */
    static String storedCode(BackendServer server, String phone) {
        JsonObject c = server.store().findFirst("VeriCode", r -> phone.equals(r.get("Phone").getAsString()));
        return c == null ? null : c.get("Code").getAsString();
    }

    /** Registers an account by the same two actions the register screen posts. */
    static void registerThroughServer(BackendServer server, String phone, String password) throws Exception {
        ShopTesting.register(server, phone, password);
    }
}
