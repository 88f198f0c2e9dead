package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.testing.ShopTesting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;
import stubs.backend.ContactsActions;
import stubs.backend.MoneyActions;
import stubs.backend.PurchasesActions;
import stubs.backend.SalesActions;

/** Shared steps of the sales tests: a shop logged in through the login screen, screens as the program opens them. */
final class SalesTesting extends ShopTesting {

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
        return logInShop(server, PHONE, PASSWORD, settingsOn);
    }

    /** Logs the registered shop's owner in through the login screen. */
    static void logInOnScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        logInOn(Robolectric.buildActivity(LoginActivity.class, launch).setup().get(), PHONE, PASSWORD);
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

    static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static JsonObject post(String action, JsonObject params) throws Exception {
        return BackendRule.post(action, params);
    }
}
