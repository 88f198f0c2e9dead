package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.LoginUtil;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;
import stubs.backend.Params;
import stubs.backend.StartActions;
import stubs.backend.StockActions;

/** Shared steps of the stock tests: a shop logged in through the login screen, screens by action. */
final class StockTesting {

    static final String PHONE = "13900000007";
    static final String PASSWORD = "secret7";

    private StockTesting() {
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
        // The stand-in's login answer is handed to the login screen's own success step.
        String md5 = md5(PASSWORD);
        JsonObject answer = call(server, StartActions.ACT_LOGIN, obj("Code", PHONE, "LoginPassword", md5,
                "LoginAccount", PHONE, "Password", md5));
        LoginUtil.executeLogin(login, new JSONObject(answer.toString()), PHONE, md5);
        waitUntil("login", login::isFinishing);
        return server.store().findFirst("User", r -> PHONE.equals(StockActions.str(r, "UserLoginName")))
                .get("ContactId").getAsString();
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Runs an action of the stand-in for the shop, as a screen of it would. */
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

    /** The product's stock in the warehouse as the stand-in keeps it (its CurStoreCount is the sum over warehouses). */
    static void stock(BackendServer server, String product, String warehouse, String count) {
        server.store().insert("WarehouseStock", "WarehouseStockId", obj("ProductId", product, "WarehouseId", warehouse, "Count", count));
    }

    static String stockOf(BackendServer server, String product, String warehouse) {
        return StockActions.str(server.store().findFirst("WarehouseStock", r -> product.equals(StockActions.str(r, "ProductId"))
                && warehouse.equals(StockActions.str(r, "WarehouseId"))), "Count");
    }

    /** The warehouse the shop was registered with. */
    static String mainWarehouse(BackendServer server, String shop) {
        return StockActions.str(server.store().findFirst("Warehouse", r -> shop.equals(StockActions.str(r, "ContactId"))), "WarehouseId");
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

    /** The newest message dialog showing (not a progress dialog), after waiting for it to show. */
    static AlertDialog dialog() {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("a dialog", () -> (found[0] = showingAlert()) != null);
        return found[0];
    }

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

    static String dialogMessage() {
        AlertDialog d = dialog();
        String msg = String.valueOf(shadowOf(d).getMessage());
        d.dismiss();
        return msg;
    }
}
