package com.obbedor.wise.seller.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.wise.seller.activity.main.ManageBaseDataMenuActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.testing.ShopTesting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;

/** Shared steps of the base data tests: a registered shop logged in, screens opened by their actions. */
final class BaseDataTesting extends ShopTesting {

    static final String PHONE = "13900000003";
    static final String PASSWORD = "secret3";

    private BaseDataTesting() {
    }

    /** Registers a shop on the stand-in and logs it in. */
    static void logIn(BackendServer server) throws Exception {
        // flags an earlier test's saves leave for the list screens
        BaseListActivity.reloadAtCurPage = false;
        BaseListActivity.isRunReloadOnce = false;
        logInShop(server, PHONE, PASSWORD);
        // the home screen the login opened is not part of most of these tests
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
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
