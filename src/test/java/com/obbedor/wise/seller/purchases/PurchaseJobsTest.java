/*
 * Robolectric tests that drive the seller app's purchase screens against the backend server that
 * BackendRule starts for each test, whose store is seeded before every test with an active and a
 * stopped supplier, one product and a default account. Each test opens the add screen through the
 * new-purchase action, fills supplier, product rows and payment, saves, and then checks both the
 * records the store ends up with and what later screens show. Product rows live in the static
 * PurchasedAddActivity.listData, which the picker and edit screens write and the tests read
 * directly. The add screen's controller is cycled through stop and restart so that it redraws from
 * those rows.
 */
package com.obbedor.wise.seller.purchases;

import static com.obbedor.wise.seller.purchases.PurchasesTesting.click;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.clickRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.dialogMessage;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.insert;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.lastRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.next;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.only;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.open;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.pickProduct;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.productRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.str;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.waitSaved;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.PurchasedAddScanSerialNumberActivity;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.MerchandisePurchasedSelectListActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailProductActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedListActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedProductEditActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.PurchasesActions;

/** Purchases: pick a product for a supplier into the default warehouse, edit it, pay; list, detail, product; refusals. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    /**
     * Supplies the server and store for each test; waitUntil, used throughout, also comes from
     * this rule.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The seeded product; its ProductId is what the tests use to look up the stored product, its
     * stock and its serials after a save.
     */
    private JsonObject product;
    /**
     * The seeded account starts at 100.00 and is marked default, so the add screen picks it on its
     * own; a purchase paid 25.00 takes it down to 75.00.
     */
    private JsonObject account;
    /**
     * The last add screen opened, kept so that a test can run it through pause and resume after
     * another screen has changed its rows.
     */
    private ActivityController<PurchasedAddActivity> c;

    @Before
    public void logIn() throws Exception {
        // Logging in comes first; the rows inserted below go into the same store the logged-in
        // shop reads.
        PurchasesTesting.logIn(backend.server());
        // IsStop 0 makes this the supplier the server accepts; the next row, with IsStop 1, is the
        // one it refuses.
        insert(backend.server().store(), "Supplier", "SupplierId", "SupplierName", "甲供应商", "IsStop", "0");
        insert(backend.server().store(), "Supplier", "SupplierId", "SupplierName", "停用供应商", "IsStop", "1");
        // The cost price 8.00 is the price a freshly picked row carries.
        product = insert(backend.server().store(), "Product", "ProductId", "ProductName", "茶杯", "ProductCode", "P1",
                "ProductUnit", "", "ProductUnitName", "个", "ProductCostPrice", "8.00", "ProductState", "1");
        account = insert(backend.server().store(), "Account", "AccountId", "AccountName", "现金", "TotalAmt", "100.00",
                "IsStop", "0", "DefaultOption", "1", "BranchId", "");
    }

    /**
     * Every Buy record in the store; an empty result means nothing was saved.
     */
    private List<JsonObject> buys() {
        return backend.server().store().filter("Buy", r -> true);
    }

    /**
     * The add screen as the home menu's new-purchase entry opens it, once its defaults have arrived,
     * with the supplier typed, the product picked in a count of 1 + plus (plus 0: the product screen
     * refused for want of a supplier, one product row of 1 x 8.00 added as it hands rows back) and
     * paid 8.00.
     */
    private PurchasedAddActivity addScreen(String supplier, int plus) {
        // Opened through the home menu's action, as the app starts it.
        c = open(PurchasedAddActivity.class, new Intent(WiseActions.BuyAdd_Action));
        PurchasedAddActivity add = c.get();
        // The bill number, warehouse and account fill in after the backend answers, so the steps
        // below wait until all three are present before typing into the screen.
        waitUntil("the bill number and defaults", () -> !((FormEditText) add.findViewById(R.id.BillNo)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.warehouse)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.account)).getSelectValue().isEmpty());
        ((FormCanEditSpinner) add.findViewById(R.id.supplierId)).setText(supplier);
        // With plus 2 the picker adds one row with a count of 3.
        if (plus > 0) {
            pickProduct(add, MerchandisePurchasedSelectListActivity.class, plus);
        } else {
            // no product screen without a supplier
            add.findViewById(R.id.add_product).performClick();
            // Without a supplier the add-product button starts no screen and only shows the toast
            // checked next; the row is then added directly, the way the product screens hand rows
            // back.
            assertNull(shadowOf(add).getNextStartedActivity());
            assertEquals("请先输入/选择供应商信息", ShadowToast.getTextOfLatestToast());
            PurchasedAddActivity.addProductInforToListData(productRow(product, "1", "8.00"));
        }
        // Going through stop and restart makes the add screen redraw its list from listData.
        c.pause().stop().restart().start().resume();
        ((FormEditText) add.findViewById(R.id.realPayAmt)).setText("8.00");
        return add;
    }

    @Test
    public void pickBuyPayThenListDetailAndProducts() {
        // plus 2 gives one row of count 3, checked below.
        PurchasedAddActivity add = addScreen("甲供应商", 2);
        assertEquals(1, PurchasedAddActivity.listData.size());
        assertEquals("3", String.valueOf(PurchasedAddActivity.listData.get(0).get("BuyCount")));
        // the row's count and price through the product edit screen: 3 -> 2 at 12.50
        clickRow(add, 0);
        // Tapping the row opens the edit screen for that row.
        PurchasedProductEditActivity edit = next(add, PurchasedProductEditActivity.class);
        waitUntil("the product shown", () -> !((FormEditText) edit.findViewById(R.id.price)).getText().isEmpty());
        ((EditText) edit.findViewById(R.id.count)).setText("2");
        ((FormEditText) edit.findViewById(R.id.price)).setText("12.50");
        // The title-bar save writes the new count back into listData.
        click(edit, "保存");
        assertEquals("2", String.valueOf(PurchasedAddActivity.listData.get(0).get("BuyCount")));
        // The restart redraws the totals: 2 x 12.50 = 25.00 should be paid.
        c.pause().stop().restart().start().resume();
        assertEquals("25.00", ((FormEditText) add.findViewById(R.id.txt_shouldPayAmt)).getText());
        ((FormEditText) add.findViewById(R.id.realPayAmt)).setText("25.00");
        click(add, "保存");
        // The save reaches the store asynchronously, so the test waits until exactly one Buy
        // exists before reading it.
        waitSaved("the purchase saved", () -> buys().size() == 1);
        JsonObject b = only(buys());
        assertEquals("甲供应商", str(b, "SupplierName"));
        assertEquals("25.00", str(b, "TotalAmt"));
        assertEquals("25.00", str(b, "RealPayAmt"));
        JsonObject row = b.getAsJsonArray("BuyDetails").get(0).getAsJsonObject();
        assertEquals("2", str(row, "BuyCount"));
        assertEquals("12.50", str(row, "BuyPrice"));
        // The account paid from falls by the real payment: 100.00 - 25.00 = 75.00.
        assertEquals("75.00", str(backend.server().store().find("Account", str(account, "AccountId")), "TotalAmt"));
        // The product's stock count becomes the 2 bought.
        assertEquals("2", str(backend.server().store().find("Product", str(product, "ProductId")), "CurStoreCount"));

        // the list the home menu opens, its detail and the detail's product
        PurchasedListActivity list = open(PurchasedListActivity.class, new Intent(WiseActions.BuyList_Action)).get();
        // The click goes straight to the list's handler, at the position lastRow reports.
        list.onItemClick(null, null, lastRow(list), 0);
        PurchasedDetailActivity detail = next(list, PurchasedDetailActivity.class);
        // The detail screen counts as loaded once its bill number matches the saved purchase's
        // BuyNo.
        waitUntil("the detail shown", () -> str(b, "BuyNo").equals(((FormEditText) detail.findViewById(R.id.buyNo)).getText()));
        assertEquals("甲供应商", ((FormEditText) detail.findViewById(R.id.supplier)).getText());
        clickRow(detail, 0);
        // The detail's product rows keep their product id view hidden.
        assertEquals(View.GONE, ((LinearLayout) detail.findViewById(R.id.listView)).getChildAt(0)
                .findViewById(R.id.product_id).getVisibility());
        // This local hides the seeded product field for the rest of the method; it is the product
        // screen opened from the detail.
        PurchasedDetailProductActivity product = next(detail, PurchasedDetailProductActivity.class);
        waitUntil("the product's count", () -> "2".equals(((TextView) product.findViewById(R.id.count)).getText().toString()));
        assertEquals("茶杯", ((TextView) product.findViewById(R.id.product_name)).getText().toString());
        // the product's stock now in the purchase's warehouse
        assertEquals("2", ((TextView) product.findViewById(R.id.product_stockCount)).getText().toString());

        // the next purchase from this supplier is offered its last price
        addScreen("甲供应商", 1);
        // The supplier's previous price, 12.50, replaces the 8.00 cost price; with plus 1 the
        // count is 2, so the amount is 2 x 12.50 = 25.0.
        assertEquals("12.50", String.valueOf(PurchasedAddActivity.listData.get(0).get("BuyPrice")));
        assertEquals(25.0, Double.parseDouble(String.valueOf(PurchasedAddActivity.listData.get(0).get("BuyAmt"))), 0.001);
    }

    @Test
    public void aCountCutToTheSetDecimalsIsTheCountPriced() {
        JsonObject decimal = new JsonObject();
        decimal.addProperty("IsDecimal", "1");
        // IsDecimal "1" lets the product be counted in fractions.
        backend.server().store().update("Product", str(product, "ProductId"), decimal);
        PurchasedAddActivity add = addScreen("甲供应商", 2);
        clickRow(add, 0);
        PurchasedProductEditActivity edit = next(add, PurchasedProductEditActivity.class);
        waitUntil("the product shown", () -> !((FormEditText) edit.findViewById(R.id.price)).getText().isEmpty());
        // the shop counts to 2 decimals: 2.345 is cut to 2.34, priced at 8.00
        ((EditText) edit.findViewById(R.id.count)).setText("2.345");
        // The count is cut rather than rounded: 2.345 becomes 2.34, not 2.35.
        assertEquals("2.34", ((EditText) edit.findViewById(R.id.count)).getText().toString());
        click(edit, "保存");
        // The amount is figured from the cut count: 2.34 x 8.00 = 18.72.
        assertEquals("18.72", String.valueOf(PurchasedAddActivity.listData.get(0).get("BuyAmt")));
    }

    @Test
    public void serialsScannedInTheProductScreenGoIntoTheRow() {
        JsonObject on = new JsonObject();
        on.addProperty("IsOpenSN", true);
        // Turns on serial numbers in the store's first SysConfig record.
        backend.server().store().update("SysConfig", str(backend.server().store().findFirst("SysConfig", r -> true), "SysConfigId"), on);
        JsonObject sn = new JsonObject();
        sn.addProperty("SNManage", "1");
        // SNManage "1" marks the product as serial-managed, so its row in the picker offers a scan
        // button.
        backend.server().store().update("Product", str(product, "ProductId"), sn);
        c = open(PurchasedAddActivity.class, new Intent(WiseActions.BuyAdd_Action));
        PurchasedAddActivity add = c.get();
        // Only the warehouse is waited for here; settle then gives the remaining setup time to
        // finish.
        waitUntil("the defaults", () -> !((DropDownView) add.findViewById(R.id.warehouse)).getText().isEmpty());
        PurchasesTesting.settle();
        ((FormCanEditSpinner) add.findViewById(R.id.supplierId)).setText("甲供应商");
        add.findViewById(R.id.add_product).performClick();
        // The picker is opened from the intent the add screen started, and its controller is kept
        // so it can be restarted after the scan.
        ActivityController<MerchandisePurchasedSelectListActivity> picker = open(MerchandisePurchasedSelectListActivity.class,
                shadowOf(add).getNextStartedActivity());
        ListView list = picker.get().findViewById(R.id.listView);
        waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Clicking the row's main area selects the product before the scan button is used.
        list.getAdapter().getView(0, null, list).findViewById(R.id.list_main).performClick();
        PurchasesTesting.settle();
        // the row's scan button: two serials scanned
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_code_btn).performClick();
        // The scan screen is the one the picker started from the row's button.
        PurchasedAddScanSerialNumberActivity scan = next(picker.get(), PurchasedAddScanSerialNumberActivity.class);
        for (String no : new String[] {"SN001", "SN002"}) {
            ((EditText) scan.findViewById(R.id.sn_input)).setText(no);
            scan.findViewById(R.id.btn_add_sn).performClick();
        }
        // Confirming hands both serials back to the picker.
        scan.findViewById(R.id.btn_confirm).performClick();
        // The restart makes the picker take up the scanned serials before its save runs.
        picker.pause().stop().restart().start().resume();
        picker.get().findViewById(R.id.btnSave).performClick();
        assertEquals(1, PurchasedAddActivity.listData.size());
        // The row's count follows the serials scanned: two serials give a count of 2.
        assertEquals(2.0, Double.parseDouble(String.valueOf(PurchasedAddActivity.listData.get(0).get("BuyCount"))), 0.001);
        // The serials are held in the row as an org.json array, not as Gson.
        assertEquals(2, ((org.json.JSONArray) PurchasedAddActivity.listData.get(0).get("SNList")).length());
        // saved, the serials bought are in stock in the purchase's warehouse
        c.pause().stop().restart().start().resume();
        ((FormEditText) add.findViewById(R.id.realPayAmt)).setText("0");
        click(add, "保存");
        waitSaved("the purchase saved", () -> buys().size() == 1);
        // The saved purchase's warehouse, compared against each serial record below.
        String wh = str(only(buys()), "WarehouseId");
        // Both serials have to be recorded for this product in that warehouse with SerialState
        // "0".
        assertEquals(2, backend.server().store().filter("ProductSN", r -> str(product, "ProductId").equals(str(r, "ProductId"))
                && wh.equals(str(r, "WarehouseId")) && "0".equals(str(r, "SerialState"))).size());
    }

    @Test
    public void emptySupplierIsRefused() {
        // plus 0 takes the path where the picker is refused and the row is added directly.
        PurchasedAddActivity add = addScreen("", 0);
        click(add, "保存");
        // The add screen refuses the save itself; no Buy reaches the store.
        assertTrue(dialogMessage().contains("供应商"));
        assertTrue(buys().isEmpty());
    }

    @Test
    public void stoppedSupplierIsRefusedByTheServer() {
        // The stopped supplier gets through the add screen, so the refusal checked below comes
        // from the server.
        PurchasedAddActivity add = addScreen("停用供应商", 1);
        click(add, "保存");
        assertEquals(PurchasesActions.MSG_SUPPLIER_STOPPED, dialogMessage());
        assertTrue(buys().isEmpty());
    }
}
