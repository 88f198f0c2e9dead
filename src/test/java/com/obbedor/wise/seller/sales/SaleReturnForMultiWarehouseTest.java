/*
 * Drives the many-warehouse sale return form end to end under Robolectric, against the backend
 * that BackendRule holds. sale stores a sale through the backend's sale-save action, and
 * returnOfTheSale opens the form from the returns list and picks that sale in the sales list,
 * feeding the list's result back to the form with receiveResult. Tests without a sale start from
 * returnOfNoSale and add lines by bar-code scan or from the product list. Each child screen is
 * opened with SalesTesting.open while the form's controller is paused and stopped, then the form
 * is restarted and resumed. Checks read the backend store: the stored return's sale, branch,
 * warehouse, prices and counts, and the product's stock.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.MerchandisePurchasedSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.ReturnedSaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.SalesActions;
import stubs.screens.ScanActivity;

/** Sale return through the many-warehouse form (opened by the returns list when the shop keeps several warehouses). */
@RunWith(RobolectricTestRunner.class)
public class SaleReturnForMultiWarehouseTest {

    /**
     * Gives each test its own backend server, whose store the tests both seed and read back for
     * assertions.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Set only once a form has been opened through the returns list, so close must tolerate null
     * when a test fails earlier.
     */
    private ActivityController<ReturnedSaleListActivity> returns;
    private String shop;
    private String productId;

    @After
    public void close() {
        // the returns list listens for the forms' reload events until it is destroyed
        if (returns != null) {
            // The controller is taken through pause and stop before destroy, the order Android
            // runs these callbacks in.
            returns.pause().stop().destroy();
        }
    }

    /**
     * Filled by sale and looked for by returnOfTheSale in the sales list's rows.
     */
    private String saleId;
    /**
     * The shop's first warehouse, put on the sale's line and expected back on the return's line.
     */
    private String warehouseId;
    /**
     * The shop owner's branch, posted with the sale and expected on the stored return.
     */
    private String branchId;

    /** A stored sale of two 可乐 at 3.00 in a shop with the settings named on (it keeps several warehouses). */
    private void sale(String... settingsOn) throws Exception {
        // The returned id is the shop's ContactId, which every later lookup in the store filters
        // on.
        shop = SalesTesting.logIn(backend.server(), settingsOn);
        // Starts the product at a stock of 20: the sale of two takes it to 18 and returning both
        // brings it back to 20, as returnTheSaleIntoItsWarehouse checks.
        productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        // The first Warehouse record whose ContactId is this shop.
        warehouseId = backend.server().store().findFirst("Warehouse",
                r -> shop.equals(r.get("ContactId").getAsString())).get("WarehouseId").getAsString();
        // Two units at 3 give SaleAmt 6, matching ShouldPayAmt and DiscMony.
        JsonObject sale = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'6',DiscMony:'6',"
                + "ListData:[{ProductName:'可乐',SaleCount:'2',SalePrice:'3',SaleAmt:'6',UnitRatio:'1'}]}").getAsJsonObject();
        // Product and warehouse ids exist only at run time, so they are added to the parsed line
        // afterwards.
        sale.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", productId);
        sale.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("WarehouseId", warehouseId);
        sale.addProperty("ContactId", shop);
        sale.addProperty("AcId", SalesTesting.account(backend.server(), shop));
        sale.addProperty("SaleUser", SalesTesting.owner(backend.server(), shop).get("UserId").getAsString());
        branchId = SalesTesting.owner(backend.server(), shop).get("BranchId").getAsString();
        sale.addProperty("BranchId", branchId);
        // The backend answers with the new sale's id in Data.
        saleId = SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
    }

    /** The form the returns list's add button opens, with the sale picked in the sales list it opens. */
    private SaleReturnAddForMultiWarehouseActivity returnOfTheSale() {
        // The returns list is started from its action intent and kept in the field so close can
        // destroy it.
        returns = SalesTesting.controller(ReturnedSaleListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedSaleListActivity"));
        // The intent the returns list starts for its add entry opens the form.
        SaleReturnAddForMultiWarehouseActivity form = SalesTesting.open(SaleReturnAddForMultiWarehouseActivity.class,
                SalesTesting.added(returns.get(), "新增销售退货"));
        // A filled bill number is the sign that the form's defaults have loaded.
        waitUntil("the form's defaults", () -> !((FormEditText) form.findViewById(R.id.BillNo)).getText().isEmpty());
        // Drops activities started so far, so the next getNextStartedActivity is the sales list
        // opened by the click below.
        SalesTesting.forgetStarted(form);
        form.findViewById(R.id.relation_sale).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        // The sales list gets a copy of the intent; the original is still needed to address the
        // result.
        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(pick));
        // The list loads its rows asynchronously; this waits until the stored sale is among them.
        waitUntil("the sale", () -> list.listData.stream().anyMatch(r -> saleId.equals(r.get("SaleId"))));
        // The row index is found by SaleId; the views are not used by the click handler here.
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", saleId), 0);
        // Delivers the list's result code and intent to the form under the request that started
        // it, as Android would.
        shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        LinearLayout lines = form.findViewById(R.id.listView);
        // The sale's lines are fetched after the pick, so they appear some time later.
        waitUntil("the sale's lines", () -> lines.getChildCount() > 0);
        return form;
    }

    @Test
    public void returnTheSaleIntoItsWarehouse() throws Exception {
        sale("IsOpenMultiWarehouse");
        SaleReturnAddForMultiWarehouseActivity form = returnOfTheSale();
        // Saving is triggered by the button's label text.
        SalesTesting.clickLabel(form, "保存");
        // The form finishes only after the backend accepted the return.
        waitUntil("saved", form::isFinishing);

        JsonObject ret = backend.server().store().findFirst("SaleReturn", r -> shop.equals(r.get("ContactId").getAsString()));
        // The return is tied to the picked sale.
        assertEquals(saleId, ret.get("SaleId").getAsString());
        // in the sale's branch, as the form posts it
        assertEquals(branchId, ret.get("BranchId").getAsString());
        // The line goes back into the warehouse the sale's line came from.
        assertEquals(warehouseId, ret.getAsJsonArray("ReturnDetails").get(0).getAsJsonObject().get("WarehouseId").getAsString());
        // 20 - 2 sold + 2 returned leaves the stock at 20.
        assertEquals("20", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
    }

    /** With line discounts on, a return refused for its number is saved again at the line's prices, its discount sent once. */
    @Test
    public void aRefusedReturnKeepsTheLineDiscount() throws Exception {
        // Both settings are on, so the form both keeps several warehouses and carries line
        // discounts.
        sale("IsOpenMultiWarehouse", "IsOpenSaleDetailDiscount");
        // the sale's line was sold at 3.00 of its 4.00 list price
        JsonObject stored = backend.server().store().find("Sale", saleId);
        // The stored sale is edited directly so its line carries a list price above the 3.00 it
        // was sold at.
        stored.getAsJsonArray("SaleDetails").get(0).getAsJsonObject().addProperty("RefPrice", "4");
        backend.server().store().update("Sale", saleId, stored);
        // An earlier return takes bill number XT-1 so that the form's first save is refused.
        JsonObject earlier = JsonParser.parseString("{Client:'李四',BillNo:'XT-1',"
                + "ListData:[{ProductId:'x',ProductName:'x',ReturnCount:'1',ReturnPrice:'3',ReturnAmt:'3'}]}").getAsJsonObject();
        earlier.addProperty("ContactId", shop);
        SalesTesting.post(SalesActions.ACT_RETURN_SAVE, earlier);

        SaleReturnAddForMultiWarehouseActivity form = returnOfTheSale();
        ((FormEditText) form.findViewById(R.id.BillNo)).setText("XT-1");
        SalesTesting.clickLabel(form, "保存");
        // The first save fails with the backend's message for a used bill number.
        assertEquals(SalesActions.MSG_BILL_NO_USED, SalesTesting.dialogMessage(true));
        ((FormEditText) form.findViewById(R.id.BillNo)).setText("XT-2");
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);
        JsonObject line = backend.server().store().findFirst("SaleReturn", r -> "XT-2".equals(r.get("ReturnNo").getAsString()))
                .getAsJsonArray("ReturnDetails").get(0).getAsJsonObject();
        // The saved line keeps the 4.00 list price as ReturnPrice and the sold 3.00 as
        // DiscountPrice.
        assertEquals("4.00", line.get("ReturnPrice").getAsString());
        assertEquals("3.00", line.get("DiscountPrice").getAsString());
    }

    /** The form the returns list's add button opens, for 张三 and no sale, in a shop that keeps several warehouses. */
    private ActivityController<SaleReturnAddForMultiWarehouseActivity> returnOfNoSale() throws Exception {
        shop = SalesTesting.logIn(backend.server(), "IsOpenMultiWarehouse");
        productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        // Sets up the shop's account before the form loads; the returned id is not used here.
        SalesTesting.account(backend.server(), shop);
        returns = SalesTesting.controller(ReturnedSaleListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedSaleListActivity"));
        ActivityController<SaleReturnAddForMultiWarehouseActivity> screen = SalesTesting.controller(
                SaleReturnAddForMultiWarehouseActivity.class, SalesTesting.added(returns.get(), "新增销售退货"));
        SaleReturnAddForMultiWarehouseActivity form = screen.get();
        waitUntil("the form's defaults", () -> !((FormEditText) form.findViewById(R.id.BillNo)).getText().isEmpty());
        // Lets pending backend work finish before the client name is typed.
        BackendRule.settle();
        SalesTesting.forgetStarted(form);
        ((FormCanEditSaleSpinner) form.findViewById(R.id.clientId)).setText("张三");
        // The controller is returned rather than the activity, so callers can move the form
        // through its lifecycle.
        return screen;
    }

    /** A product scanned by its bar code into a return of no sale: its line shows, its count is changed and it is saved. */
    @Test
    public void scanAProductIntoAReturnOfNoSale() throws Exception {
        SaleReturnAddForMultiWarehouseActivity form = returnOfNoSale().get();
        // The bar code is stored after the form opened; the scan looks it up by this code.
        backend.server().store().update("Product", productId, SalesTesting.obj("BarCode", "690001"));
        form.findViewById(R.id.add_product_code_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        ScanActivity scanner = SalesTesting.open(ScanActivity.class, new Intent(scan.intent));
        // The scanner's layout is reached by position: child 1 is the code field and child 2 the
        // confirm button.
        ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText("690001");
        root.getChildAt(2).performClick();
        // The scanner's result goes to the form under the request the scan button started.
        shadowOf(form).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        LinearLayout lines = form.findViewById(R.id.listView);
        // The scanned product becomes exactly one line.
        waitUntil("the scanned line", () -> lines.getChildCount() == 1);
        ((EditText) lines.getChildAt(0).findViewById(R.id.amount)).setText("2");
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);
        JsonObject line = backend.server().store().findFirst("SaleReturn", r -> shop.equals(r.get("ContactId").getAsString()))
                .getAsJsonArray("ReturnDetails").get(0).getAsJsonObject();
        assertEquals(productId, line.get("ProductId").getAsString());
        // The saved line holds the typed count of 2.
        assertEquals("2", line.get("ReturnCount").getAsString());
    }

    /** The product list's first product picked into the form through its add button; the list is handed back. */
    private MerchandisePurchasedSelectListActivity pickTheFirstProduct(ActivityController<SaleReturnAddForMultiWarehouseActivity> screen) {
        SaleReturnAddForMultiWarehouseActivity form = screen.get();
        form.findViewById(R.id.add_product).performClick();
        // The form is stopped while the picker covers it; the caller must restart it to see the
        // picked line.
        screen.pause().stop();
        MerchandisePurchasedSelectListActivity picker = SalesTesting.open(MerchandisePurchasedSelectListActivity.class,
                shadowOf(form).getNextStartedActivity());
        ListView products = picker.findViewById(R.id.listView);
        // The adapter is set and filled asynchronously, so both are waited for.
        waitUntil("the products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        // The first row's main view is clicked to select its product.
        products.getAdapter().getView(0, null, products).findViewById(R.id.list_main).performClick();
        BackendRule.settle();
        // No activity result is handed to the form; it shows the picked line only once restarted.
        picker.findViewById(R.id.btnSave).performClick();
        return picker;
    }

    /** So is one picked in the product list, and its count is raised. */
    @Test
    public void pickAProductIntoAReturnOfNoSale() throws Exception {
        ActivityController<SaleReturnAddForMultiWarehouseActivity> screen = returnOfNoSale();
        SaleReturnAddForMultiWarehouseActivity form = screen.get();
        assertTrue(pickTheFirstProduct(screen).isFinishing());
        // Restarting and resuming the form makes it show the line picked in the list.
        screen.restart().start().resume();
        LinearLayout lines = form.findViewById(R.id.listView);
        assertEquals(1, lines.getChildCount());
        // Plus raises the line's count from 1 to 2.
        lines.getChildAt(0).findViewById(R.id.plus_btn).performClick();
        assertEquals("2", ((EditText) lines.getChildAt(0).findViewById(R.id.amount)).getText().toString());
    }

    /**
     * A line's count changed on its edit screen shows on return, also after an account was picked before it (the
     * picker's result coming between onStart and onResume, as Android delivers it to this target SDK).
     */
    @Test
    public void aLineEditedAfterAnAccountPickShowsOnReturn() throws Exception {
        ActivityController<SaleReturnAddForMultiWarehouseActivity> screen = returnOfNoSale();
        SaleReturnAddForMultiWarehouseActivity form = screen.get();
        // A line must exist before its edit screen can be opened.
        pickTheFirstProduct(screen);
        screen.restart().start().resume();
        // The account field starts its picker for a result.
        form.findViewById(R.id.account).performClick();
        Intent account = shadowOf(form).getNextStartedActivityForResult().intent;
        // The form is left started but not resumed, where the account result arrives.
        screen.pause().stop().restart().start();
        // Result code 1 with the Id and Name extras the form reads for the picked account.
        shadowOf(form).receiveResult(account, 1, new Intent().putExtra("Id", "a1").putExtra("Name", "现金"));
        screen.resume();
        LinearLayout lines = form.findViewById(R.id.listView);
        // Clicking a line's main view opens its edit screen.
        lines.getChildAt(0).findViewById(R.id.item_main).performClick();
        screen.pause().stop();
        com.obbedor.wise.seller.activity.goods.sale.SaleReturnProductEditActivity edit = SalesTesting.open(
                com.obbedor.wise.seller.activity.goods.sale.SaleReturnProductEditActivity.class, shadowOf(form).getNextStartedActivity());
        // The product's data arrives asynchronously; the count is set only after it filled the
        // screen.
        waitUntil("the product", () -> "可乐".contentEquals(((android.widget.TextView) edit.findViewById(R.id.product_name)).getText()));
        ((EditText) edit.findViewById(R.id.count)).setText("3");
        SalesTesting.clickLabel(edit, "保存");
        assertTrue(edit.isFinishing());
        screen.restart().start().resume();
        // After resume the line shows the count set on its edit screen.
        assertEquals("3", ((EditText) lines.getChildAt(0).findViewById(R.id.amount)).getText().toString());
    }
}
