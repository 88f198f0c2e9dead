package com.obbedor.wise.seller.online;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.testing.ShopTesting;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;
import stubs.backend.Params;

/** Shared steps of the online-order tests: a shop logged in through the login screen. */
final class OnlineTesting extends ShopTesting {

    static final String PHONE = "13900000009";
    static final String PASSWORD = "secret9";

    private OnlineTesting() {
    }

    /** Registers a shop on the stand-in, logs in through the login screen; returns the shop id. */
    static String logIn(BackendServer server) throws Exception {
        return logInShop(server, PHONE, PASSWORD);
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

    /** In the product editor, picks photo from the gallery through the photo pad, as a user does. */
    static void pickFromGallery(com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity page, java.io.File photo)
            throws Exception {
        page.findViewById(com.obbedor.wise.seller.order.R.id.rl_select_photo).performClick();
        android.support.v4.app.Fragment edit = page.getSupportFragmentManager().getFragments().get(0);
        java.lang.reflect.Field pad = edit.getClass().getDeclaredField("popupView");
        pad.setAccessible(true);
        byText((android.view.View) pad.get(edit), "从手机相册获取").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult toGallery =
                org.robolectric.Shadows.shadowOf(page).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(Intent.ACTION_GET_CONTENT, toGallery.intent.getAction());
        org.robolectric.Shadows.shadowOf(page).receiveResult(toGallery.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(photo)));
    }

    /** The screen opened by class with the intent, as the screen before it does. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return ShopTesting.open(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen));
    }
}
