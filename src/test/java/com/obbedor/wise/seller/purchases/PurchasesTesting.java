package com.obbedor.wise.seller.purchases;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.testing.ShopTesting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;
import stubs.backend.Store;

/** Shared steps of the purchase tests: a shop logged in, a supplier and a product, screens by action. */
final class PurchasesTesting {

    static final String PHONE = "13900000006";
    static final String PASSWORD = "secret6";

    private PurchasesTesting() {
    }

    /** Registers a shop on the stand-in and logs in through the login screen. */
    static void logIn(BackendServer server) throws Exception {
        ShopTesting.logInShop(server, PHONE, PASSWORD);
        // the home screen the login opens is not followed here
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** A record of the logged-in shop, as the other parts' screens store it. */
    static JsonObject insert(Store store, String entity, String idField, String... fields) {
        JsonObject r = new JsonObject();
        r.addProperty("ContactId", store.findFirst("Contact", c -> true).get("ContactId").getAsString());
        for (int i = 0; i < fields.length; i += 2) {
            r.addProperty(fields[i], fields[i + 1]);
        }
        return store.insert(entity, idField, r);
    }

    /** A product row as the product picker hands it to a bill: count x price. */
    static Map<String, Object> productRow(JsonObject product, String count, String price) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (String f : new String[] {"ProductId", "ProductName", "ProductCode", "ProductUnit", "ProductUnitName"}) {
            m.put(f, product.get(f).getAsString());
        }
        String amt = String.format("%.2f", Double.parseDouble(count) * Double.parseDouble(price));
        m.put("BuyCount", count);
        m.put("BuyPrice", price);
        m.put("BuyAmt", amt);
        m.put("TaxRate", "0");
        m.put("TaxAmt", "0");
        m.put("AfterTaxAmt", amt);
        m.put("IsDecimal", "0");
        m.put("SNManage", "0");
        m.put("UnitRatio", "1");
        m.put("PriceType", "1");
        m.put("ProductForm", "");
        m.put("PropertyList", "");
        m.put("BuyRemark", "");
        return m;
    }

    /** The screen the manifest declares for the action, opened with that intent. */
    static <T extends Activity> ActivityController<T> open(Class<T> expected, Intent intent) {
        return ShopTesting.controller(expected, intent);
    }

    /** The screen the activity started next, opened by its intent (the manifest must declare its action). */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return open(expected, intent).get();
    }

    /**
     * Picks the first listed product in the product screen the bill opens (its add-product button):
     * ticks the row, raises its count by the plus button, confirms.
     */
    static <T extends Activity> T pickProduct(Activity bill, Class<T> picker, int plus) {
        bill.findViewById(R.id.add_product).performClick();
        T select = next(bill, picker);
        ListView list = select.findViewById(R.id.listView);
        waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.list_main).performClick();
        settle();
        // the row as shown again once the answers (the supplier's last price) are in
        View row = list.getAdapter().getView(0, null, list);
        for (int i = 0; i < plus; i++) {
            row.findViewById(R.id.plus_btn).performClick();
        }
        select.findViewById(R.id.btnSave).performClick();
        waitUntil("the product screen closed", select::isFinishing);
        return select;
    }

    /** The i-th product row a bill or detail screen shows in its R.id.listView container, clicked. */
    static void clickRow(Activity act, int i) {
        LinearLayout rows = act.findViewById(R.id.listView);
        waitUntil("the product rows", () -> rows.getChildCount() > i);
        rows.getChildAt(i).findViewById(R.id.item_main).performClick();
    }

    /**
     * Waits until the app's calls to the stand-in have all been answered and their answers handled
     * (the answers that are not watched by a view, like a picked product's last price).
     */
    static void settle() {
        com.obbedor.wise.seller.testing.BackendRule.settle();
    }

    /** Waits for a save to be stored; on a time-out says what the screen showed instead. */
    static void waitSaved(String what, java.util.function.BooleanSupplier stored) {
        try {
            waitUntil(what, stored);
        } catch (AssertionError e) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            throw new AssertionError(e.getMessage() + "; dialog: " + (d == null ? null : shadowOf(d).getMessage())
                    + "; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    /** The last row of a list screen once loaded (a date group's head row stands before its first bill). */
    static int lastRow(com.obbedor.app.core.activity.BaseListActivity list) {
        waitUntil("the list loaded", () -> list.listData.size() > 0 && !list.getIsRefreshing());
        return list.listData.size() - 1;
    }

    /** The message of the dialog the screen shows, after waiting for it. */
    static String dialogMessage() {
        return ShopTesting.dialogMessage();
    }

    /** Clicks the shown view whose content description or text is the label (title bar buttons). */
    static void click(Activity act, String label) {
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

    static JsonObject only(List<JsonObject> rows) {
        if (rows.size() != 1) {
            throw new AssertionError("expected one record, got " + rows);
        }
        return rows.get(0);
    }

    static String str(JsonObject o, String f) {
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
    }
}
