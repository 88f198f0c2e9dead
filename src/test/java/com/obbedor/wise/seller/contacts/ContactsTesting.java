package com.obbedor.wise.seller.contacts;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.testing.ShopTesting;

import java.util.List;

import stubs.backend.BackendServer;

/** Shared steps of the contacts tests: a shop logged in through the login screen, screens by action. */
final class ContactsTesting extends ShopTesting {

    static final String PHONE = "13900000004";
    static final String PASSWORD = "secret4";

    private ContactsTesting() {
    }

    /**
     * Registers a shop on the stand-in and logs in through the login screen; the named shop
     * settings (e.g. "IsOpenCustomLevel") are switched on before the login.
     */
    static void logIn(BackendServer server, String... settingsOn) throws Exception {
        logInShop(server, PHONE, PASSWORD, settingsOn);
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
