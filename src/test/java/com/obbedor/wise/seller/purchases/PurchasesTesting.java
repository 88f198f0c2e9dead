package com.obbedor.wise.seller.purchases;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import org.robolectric.Robolectric;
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
        Store store = server.store();
        server.action(stubs.backend.StartActions.ACT_REGISTER_CODE).handle(params("Phone", PHONE));
        JsonObject code = store.findFirst("VeriCode", r -> PHONE.equals(r.get("Phone").getAsString()));
        JsonObject reg = params("Phone", PHONE).json();
        reg.addProperty("BusinessType", "1");
        reg.addProperty("Password", PASSWORD);
        reg.addProperty("RePassword", PASSWORD);
        reg.addProperty("VeriCode", code.get("Code").getAsString());
        server.action(stubs.backend.StartActions.ACT_REGISTER).handle(new stubs.backend.Params(reg));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login", login::isFinishing);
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
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull("no activity declared for " + intent.getAction(), info);
        if (!expected.getName().equals(info.activityInfo.name)) {
            throw new AssertionError(intent.getAction() + " opens " + info.activityInfo.name);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The message of the dialog the screen shows, after waiting for it. */
    static String dialogMessage() {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(d).getMessage());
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

    private static stubs.backend.Params params(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return new stubs.backend.Params(o);
    }
}
