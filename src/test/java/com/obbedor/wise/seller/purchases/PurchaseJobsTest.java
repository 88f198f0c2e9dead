package com.obbedor.wise.seller.purchases;

import static com.obbedor.wise.seller.purchases.PurchasesTesting.click;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.dialogMessage;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.insert;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.only;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.open;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.productRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.str;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedProductEditActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.backend.PurchasesActions;

/** Purchases: buy a product from a supplier into the default warehouse, edit its count, pay; its detail; refusals. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private JsonObject product;
    private JsonObject account;

    @Before
    public void logIn() throws Exception {
        PurchasesTesting.logIn(backend.server());
        insert(backend.server().store(), "Supplier", "SupplierId", "SupplierName", "甲供应商", "IsStop", "0");
        insert(backend.server().store(), "Supplier", "SupplierId", "SupplierName", "停用供应商", "IsStop", "1");
        product = insert(backend.server().store(), "Product", "ProductId", "ProductName", "茶杯", "ProductCode", "P1",
                "ProductUnit", "", "ProductUnitName", "个", "ProductCostPrice", "8.00", "ProductState", "1");
        account = insert(backend.server().store(), "Account", "AccountId", "AccountName", "现金", "TotalAmt", "100.00",
                "IsStop", "0", "DefaultOption", "1", "BranchId", "");
    }

    private List<JsonObject> buys() {
        return backend.server().store().filter("Buy", r -> true);
    }

    /** The add screen once its defaults have arrived, with the supplier typed and one product row. */
    private PurchasedAddActivity addScreen(String supplier, boolean withProduct) {
        ActivityController<PurchasedAddActivity> c = open(PurchasedAddActivity.class, new Intent(WiseActions.BuyAdd_Action));
        PurchasedAddActivity add = c.get();
        waitUntil("the bill number and defaults", () -> !((FormEditText) add.findViewById(R.id.BillNo)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.warehouse)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.account)).getSelectValue().isEmpty());
        ((FormCanEditSpinner) add.findViewById(R.id.supplierId)).setText(supplier);
        if (withProduct) {
            PurchasedAddActivity.addProductInforToListData(productRow(product, "3", "12.50"));
            c.pause().stop().restart().start().resume();
        }
        ((FormEditText) add.findViewById(R.id.realPayAmt)).setText("25.00");
        return add;
    }

    @Test
    public void buyPayAndSeeTheDetail() {
        PurchasedAddActivity add = addScreen("甲供应商", true);
        // the row's count through the product edit screen: 3 -> 2
        ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        PurchasedProductEditActivity edit = open(PurchasedProductEditActivity.class, shadowOf(add).getNextStartedActivity()).get();
        waitUntil("the product shown", () -> !((FormEditText) edit.findViewById(R.id.price)).getText().isEmpty());
        ((EditText) edit.findViewById(R.id.count)).setText("2");
        click(edit, "保存");
        assertEquals("2", String.valueOf(PurchasedAddActivity.listData.get(0).get("BuyCount")));
        click(add, "保存");
        waitUntil("the purchase saved", () -> buys().size() == 1);
        JsonObject b = only(buys());
        assertEquals("甲供应商", str(b, "SupplierName"));
        assertEquals("25.00", str(b, "TotalAmt"));
        assertEquals("25.00", str(b, "RealPayAmt"));
        assertEquals("2", str(b.getAsJsonArray("BuyDetails").get(0).getAsJsonObject(), "BuyCount"));
        assertEquals("75.00", str(backend.server().store().find("Account", str(account, "AccountId")), "TotalAmt"));
        assertEquals("2", str(backend.server().store().find("Product", str(product, "ProductId")), "CurStoreCount"));

        PurchasedDetailActivity detail = open(PurchasedDetailActivity.class,
                new Intent(WiseActions.BuyDetail_Action).putExtra("BuyId", str(b, "BuyId"))).get();
        waitUntil("the detail shown", () -> str(b, "BuyNo").equals(((FormEditText) detail.findViewById(R.id.buyNo)).getText()));
        assertEquals("甲供应商", ((FormEditText) detail.findViewById(R.id.supplier)).getText());
    }

    @Test
    public void emptySupplierIsRefused() {
        PurchasedAddActivity add = addScreen("", true);
        click(add, "保存");
        assertTrue(dialogMessage().contains("供应商"));
        assertTrue(buys().isEmpty());
    }

    @Test
    public void stoppedSupplierIsRefusedByTheServer() {
        PurchasedAddActivity add = addScreen("停用供应商", true);
        click(add, "保存");
        assertEquals(PurchasesActions.MSG_SUPPLIER_STOPPED, dialogMessage());
        assertTrue(buys().isEmpty());
    }
}
