package com.obbedor.wise.seller.purchases;

import static com.obbedor.wise.seller.purchases.PurchasesTesting.insert;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.open;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.str;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Params;
import stubs.backend.PurchasesActions;

/** The purchase list shows what was saved. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseListTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private JsonObject user;
    private JsonObject product;

    @Before
    public void logIn() throws Exception {
        PurchasesTesting.logIn(backend.server());
        user = backend.server().store().findFirst("User", r -> true);
        product = insert(backend.server().store(), "Product", "ProductId", "ProductName", "茶杯",
                "ProductUnit", "", "ProductUnitName", "个", "ProductState", "1");
    }

    /** Saves a bill by the action the add screen posts; the bill's id. */
    private String save(String action, String supplierField) throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("ContactId", str(user, "ContactId"));
        p.addProperty("LoginUserId", str(user, "UserId"));
        p.addProperty(supplierField, "甲供应商");
        p.addProperty("WarehouseId", str(user, "DefaultWarehouseId"));
        JsonObject row = new JsonObject();
        row.add("ProductId", product.get("ProductId"));
        row.add("ProductName", product.get("ProductName"));
        row.addProperty("BuyCount", "1");
        row.addProperty("BuyPrice", "5.00");
        JsonArray rows = new JsonArray();
        rows.add(row);
        p.add("ListData", rows);
        return backend.server().action(action).handle(new Params(p)).getData().getAsString();
    }

    @Test
    public void purchasesAreListed() throws Exception {
        String id = save(PurchasesActions.ACT_BUY_SAVE, "SupplierId");
        PurchasedListActivity list = open(PurchasedListActivity.class, new Intent(WiseActions.BuyList_Action)).get();
        waitUntil("the purchase listed", () -> list.listData.stream().anyMatch(r -> id.equals(r.get("BuyId"))));
    }
}
