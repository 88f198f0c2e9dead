package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.testing.ShopTesting;

import stubs.backend.BackendServer;
import stubs.backend.Params;

/** Shared steps of the money tests: a shop logged in through the login screen, screens by action. */
final class MoneyTesting extends ShopTesting {

    static final String PHONE = "13900000008";
    static final String PASSWORD = "secret8";

    private MoneyTesting() {
    }

    /** Registers a shop on the stand-in, logs in through the login screen; returns the shop id. */
    static String logIn(BackendServer server) throws Exception {
        return logInShop(server, PHONE, PASSWORD);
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

    /** The message of the newest dialog (not a request's progress dialog), after waiting for it; the dialog is closed. */
    public static String dialogMessage() {
        return dialogMessage(true);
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
