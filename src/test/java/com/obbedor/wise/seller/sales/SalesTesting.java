package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;
import stubs.backend.ContactsActions;
import stubs.backend.MoneyActions;
import stubs.backend.PurchasesActions;
import stubs.backend.SalesActions;
import stubs.backend.StartActions;

/** Shared steps of the sales tests: a shop logged in through the login screen, screens as the program opens them. */
final class SalesTesting {

    static final String PHONE = "13900000005";
    static final String PASSWORD = "secret5";

    private SalesTesting() {
    }

    /** Registers a shop on the stand-in and logs in through the login screen; returns the shop's ContactId. */
    static String logIn(BackendServer server) throws Exception {
        return logIn(server, new String[0]);
    }

    /** As {@link #logIn(BackendServer)}, with the named shop settings (IsOpenMultiWarehouse ...) switched on. */
    static String logIn(BackendServer server, String... settingsOn) throws Exception {
        post(StartActions.ACT_REGISTER_CODE, obj("Phone", PHONE));
        JsonObject code = server.store().findFirst("VeriCode", r -> PHONE.equals(r.get("Phone").getAsString()));
        JsonObject reg = obj("Phone", PHONE);
        reg.addProperty("BusinessType", "1");
        reg.addProperty("Password", PASSWORD);
        reg.addProperty("RePassword", PASSWORD);
        reg.addProperty("VeriCode", code.get("Code").getAsString());
        post(StartActions.ACT_REGISTER, reg);
        if (settingsOn.length > 0) {
            JsonObject config = server.store().findFirst("SysConfig", r -> true);
            JsonObject on = new JsonObject();
            for (String flag : settingsOn) {
                on.addProperty(flag, true);
            }
            server.store().update("SysConfig", config.get("SysConfigId").getAsString(), on);
        }
        logInOnScreen();
        return server.store().findFirst("User", r -> PHONE.equals(r.get("UserLoginName").getAsString()))
                .get("ContactId").getAsString();
    }

    /** Logs the registered shop's owner in through the login screen. */
    static void logInOnScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login", login::isFinishing);
    }

    /** The screen the manifest declares for the intent (by action or by class), opened with it. */
    static <T extends Activity> T open(Class<T> expected, Intent intent) {
        return controller(expected, intent).get();
    }

    /** As {@link #open}, with the controller that can destroy the screen again. */
    static <T extends Activity> ActivityController<T> controller(Class<T> expected, Intent intent) {
        if (intent.getAction() == null) {
            intent.setClassName(RuntimeEnvironment.getApplication(), expected.getName());
        }
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull("no activity declared for " + intent, info);
        if (!expected.getName().equals(info.activityInfo.name)) {
            throw new AssertionError(intent + " opens " + info.activityInfo.name);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The intent a list's add button starts once the account set's state answer allows changes. */
    static Intent added(Activity list, String label) {
        BackendRule.settle();
        forgetStarted(list);
        clickLabel(list, label);
        Intent[] started = new Intent[1];
        waitUntil(label, () -> (started[0] = shadowOf(list).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The message of the dialog the screen shows, after waiting for it. */
    static String dialogMessage() {
        // not the "please wait" dialog each request shows
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Clicks the shown view whose content description or text is the label (title bar buttons). */
    static void clickLabel(Activity act, String label) {
        View v = byLabel(act.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, v);
        v.performClick();
    }

    private static View byLabel(View root, String label) {
        CharSequence d = root.getContentDescription();
        if ((d != null && label.contentEquals(d) || root instanceof TextView && label.contentEquals(((TextView) root).getText()))
                && root.isShown()) {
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

    /** A product of the shop as the product screens store it (stock counted in its main unit, in the default warehouse); its ProductId. */
    static String product(BackendServer server, String shop, String name, String price, String stock) {
        JsonObject product = obj("ProductName", name);
        product.addProperty("ContactId", shop);
        product.addProperty("ProductUnitName", "瓶");
        product.addProperty("ProductSalePrice", price);
        product.addProperty("PFPrice", price);
        product.addProperty("CurStoreCount", stock);
        String id = server.store().insert("Product", "ProductId", product).get("ProductId").getAsString();
        stock(server, id, server.store().findFirst("Warehouse", r -> shop.equals(r.get("ContactId").getAsString()))
                .get("WarehouseId").getAsString(), stock);
        return id;
    }

    /** The product's stock in one warehouse, as the stand-in keeps it per warehouse (WarehouseStock). */
    static void stock(BackendServer server, String productId, String warehouseId, String count) {
        JsonObject s = obj("ProductId", productId);
        s.addProperty("WarehouseId", warehouseId);
        s.addProperty("Count", count);
        server.store().insert("WarehouseStock", "WarehouseStockId", s);
    }

    /** The shop's cash account; its AccountId. */
    static String account(BackendServer server, String shop) {
        JsonObject account = obj("AccountName", "现金");
        account.addProperty("ContactId", shop);
        return server.store().insert("Account", "AccountId", account).get("AccountId").getAsString();
    }

    /** The shop owner's user record (the logged-in user). */
    static JsonObject owner(BackendServer server, String shop) {
        return server.store().findFirst("User", r -> shop.equals(r.get("ContactId").getAsString()));
    }

    /** The position of the list row whose key holds value (not a day's heading row). */
    static int row(List<Map<String, Object>> data, String key, String value) {
        for (int i = 0; i < data.size(); i++) {
            if (value.equals(data.get(i).get(key)) && !data.get(i).containsKey("ShowHead")) {
                return i;
            }
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    /** Drops the screens started so far (those the login opened), so the next one is the screen's own. */
    static void forgetStarted(Activity act) {
        while (shadowOf(act).getNextStartedActivity() != null) {
            // started before
        }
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
