/*
 * Drives the stock in and stock out screens end to end under Robolectric against the stub backend
 * from BackendRule. Each test seeds the backend store directly: a warehouse, a product with 10 in
 * stock, and a waiting bill or an account. It then taps through the list, waiting-detail and add
 * screens as a user would, and checks stock counts, bill states, serials and balances in the
 * store. Screens load and save in the background, so every step that needs loaded data is guarded
 * by waitUntil. Two tests create the waiting bill by saving a sale or a sale return through its
 * own form with stock in/out turned on. waitingAndAvailable reads the stock query detail to check
 * the waiting and available counts before and after.
 */
package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.call;
import static com.obbedor.wise.seller.stock.StockTesting.dialog;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.mainWarehouse;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.stock.StockTesting.stock;
import static com.obbedor.wise.seller.stock.StockTesting.stockOf;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutAddActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutDetailActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutListActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity;
import com.obbedor.wise.seller.activity.goods.buy.MerchandisePurchasedSelectListActivity;
import com.obbedor.wise.seller.activity.goods.inventory.InventoryQueryListActivity;
import com.obbedor.wise.seller.activity.goods.sale.MerchandiseSaleSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.io.IODetailProductActivity;
import com.obbedor.wise.seller.io.in.IOInAddActivity;
import com.obbedor.wise.seller.io.in.IOInDetailActivity;
import com.obbedor.wise.seller.io.in.IOInListActivity;
import com.obbedor.wise.seller.io.out.LogisticsActivity;
import com.obbedor.wise.seller.io.in.IONotInDetailActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.backend.PurchasesActions;
import stubs.backend.StockActions;

/** Job 3: a purchase waiting for stock in is stocked in (and voided), a purchase return stocked out; nothing chosen is refused. */
@RunWith(RobolectricTestRunner.class)
public class StockInOutJobTest {

    /**
     * As an instance field, a new BackendRule is built for each test method, because JUnit makes a
     * new test object per method.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void waitingPurchaseIsStockedIn() throws Exception {
        // logIn returns the shop's id, which is used below as ContactId on every seeded row.
        String shop = logIn(backend.server());
        String wh = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓",
                "BranchId", UserLoginInfo.getInstances().getBranchId());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "10");
        // Puts 10 of the product in this warehouse; the stock in below must raise this to 14.
        stock(backend.server(), product, wh, "10");
        // IOState "1" marks the purchase as still waiting for stock in; the stock in must turn it
        // to "0", as asserted further down.
        JsonObject bill = obj("ContactId", shop, "BuyNo", "JH0001", "BuyDate", "2026-12-17 09:00:00",
                "SupplierName", "供应商甲", "WarehouseId", wh, "WarehouseName", "总仓", "IOState", "1", "WriteBack", "0");
        JsonArray rows = new JsonArray();
        // Line d1 has 4 bought and none stocked in yet, so 4 are due. Its SNList is a JSON string
        // with one serial that the stock in must place in this warehouse.
        rows.add(obj("Id", "d1", "ProductId", product, "ProductName", "螺丝", "BuyCount", "4", "AlreadyIOCount", "0",
                "SNList", "[{\"SerialNo\":\"SN-001\"}]"));
        // a line already stocked in is not offered again
        rows.add(obj("Id", "d2", "ProductId", product, "ProductName", "水壶", "BuyCount", "2", "AlreadyIOCount", "2"));
        bill.add("BuyDetails", rows);
        // The store assigns the BuyId on insert; the waiting list reports the same value as the
        // row's IOId.
        String buyId = backend.server().store().insert("Buy", "BuyId", bill).get("BuyId").getAsString();

        IOInListActivity list = open(IOInListActivity.class, new Intent(WiseActions.IOInList_Action));
        // The list loads in the background, so the test waits until the bill's row appears in the
        // first tab's data.
        waitUntil("the purchase waiting", () -> list.listData_one.stream().anyMatch(r -> buyId.equals(r.get("IOId"))));
        // Finds the bill's index in the first tab's data instead of assuming row 0. The wait above
        // guarantees a match, so the loop stops inside the list.
        int at = 0;
        while (!buyId.equals(list.listData_one.get(at).get("IOId"))) {
            at++;
        }
        // The found position is passed with no views, which is enough for the list to start the
        // waiting-detail screen.
        list.onItemClick(null, null, at, 0);
        // ProductViewList is static, so it is cleared before the screen opens; otherwise a list
        // left by an earlier screen could satisfy the wait below at once.
        IONotInDetailActivity.ProductViewList = null;
        IONotInDetailActivity screen = open(IONotInDetailActivity.class, shadowOf(list).getNextStartedActivity());
        // Exactly one row is expected: d1 with 4 due, while d2 has all 2 bought already stocked
        // in.
        waitUntil("the waiting product", () -> IONotInDetailActivity.ProductViewList != null
                && IONotInDetailActivity.ProductViewList.size() == 1);
        assertEquals(View.GONE, IONotInDetailActivity.ProductViewList.get(0).findViewById(R.id.detail_id).getVisibility());
        // Index 2 of tabList is the tab whose select-all and stock-in buttons are used throughout.
        View tab = screen.tabList.get(2);
        // With nothing ticked, stock in only shows this toast.
        tab.findViewById(R.id.ioInBtn).performClick();
        assertEquals("请选择入库商品。", ShadowToast.getTextOfLatestToast());
        // ticked, then its tab tapped again: the rows come back unticked, so nothing is chosen
        tab.findViewById(R.id.selectAllBtn).performClick();
        // Keeps a reference to the ticked list, so the wait below can tell when the screen has
        // built a new list of rows.
        List<View> ticked = IONotInDetailActivity.ProductViewList;
        screen.findViewById(R.id.not_in_btn).performClick();
        // Compares by reference: the rows count as rebuilt once ProductViewList is a different
        // list object.
        waitUntil("the rows again", () -> IONotInDetailActivity.ProductViewList != ticked);
        // Clears the toast history, so the next assertion reads the toast from the second tap and
        // not the identical earlier one.
        ShadowToast.reset();
        tab.findViewById(R.id.ioInBtn).performClick();
        assertEquals("请选择入库商品。", ShadowToast.getTextOfLatestToast());

        // This time the rows are ticked and left alone, so stock in starts the add screen instead
        // of showing a toast.
        tab.findViewById(R.id.selectAllBtn).performClick();
        tab.findViewById(R.id.ioInBtn).performClick();
        // The add screen is started after a background step, so the test peeks until the intent
        // exists before taking it.
        waitUntil("the add screen opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        IOInAddActivity add = open(IOInAddActivity.class, shadowOf(screen).getNextStartedActivity());
        // tb_btn1 saves the stock in: 10 on hand plus the 4 due gives the 14 waited for next.
        add.findViewById(R.id.tb_btn1).performClick();
        waitUntil("the purchase stocked in", () -> "14".equals(stockOf(backend.server(), product, wh)));
        assertEquals("0", StockActions.str(backend.server().store().find("Buy", buyId), "IOState"));
        // findFirst matches the ProductSN row by its serial number, and its WarehouseId must now
        // be this warehouse.
        assertEquals(wh, StockActions.str(backend.server().store().findFirst("ProductSN", r -> "SN-001".equals(
                StockActions.str(r, "SerialNo"))), "WarehouseId")); // the line's serial is in stock there

        // the stocked-in bill, as the list's second tab opens it
        JsonObject in = backend.server().store().findFirst("IOIn", r -> buyId.equals(StockActions.str(r, "BusiId")));
        // Opens the stock-in record the server created with BusiId pointing at the purchase,
        // passing its IOId and BusiType "1".
        IOInDetailActivity detail = open(IOInDetailActivity.class, new Intent(WiseActions.IOInDetail_Action)
                .putExtra("IOId", StockActions.str(in, "IOId")).putExtra("BusiType", "1"));
        FormEditText no = (FormEditText) detail.findViewById(R.id.ioNo);
        // The detail loads in the background; its number field shows the record's IONo once the
        // load is done.
        waitUntil("the stock in shown", () -> no.getText().equals(StockActions.str(in, "IONo")));
        // busiNo shows the number of the purchase the stock in came from.
        assertEquals("JH0001", ((FormEditText) detail.findViewById(R.id.busiNo)).getText());
        // a line of it, its product id hidden, opened from its row
        View row = ((LinearLayout) detail.findViewById(R.id.listView)).getChildAt(0);
        // Rows are built into the LinearLayout itself, so child 0 is the one stocked-in line.
        assertEquals(View.GONE, row.findViewById(R.id.product_id).getVisibility());
        // Tapping the row's main area starts the line's own screen, which is taken from the
        // detail's started intents.
        row.findViewById(R.id.item_main).performClick();
        IODetailProductActivity line = open(IODetailProductActivity.class, shadowOf(detail).getNextStartedActivity());
        TextView name = (TextView) line.findViewById(R.id.product_name);
        waitUntil("the line shown", () -> "螺丝".equals(name.getText().toString()));
        // The count shown is the 4 that were due on d1 and stocked in.
        assertEquals("4", ((TextView) line.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void waitingReturnIsStockedOut() throws Exception {
        // Same setup as the purchase test, but for a purchase return that must be stocked out.
        String shop = logIn(backend.server());
        String wh = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓",
                "BranchId", UserLoginInfo.getInstances().getBranchId());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "10");
        stock(backend.server(), product, wh, "10");
        // A cash account with 100.00; a freight of 12.50 paid from it must leave 87.50.
        String account = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "TotalAmt", "100.00");
        // IOState "1" marks the return as waiting for stock out.
        JsonObject bill = obj("ContactId", shop, "ReturnNo", "JT0001", "ReturnDate", "2026-12-17 09:00:00",
                "SupplierName", "供应商甲", "WarehouseId", wh, "WarehouseName", "总仓", "IOState", "1", "WriteBack", "0");
        JsonArray rows = new JsonArray();
        // one of the three returned carries its serial, which is in stock there
        rows.add(obj("Id", "d1", "ProductId", product, "ProductName", "螺丝", "ReturnCount", "3", "AlreadyIOCount", "0",
                "SNList", "[{\"SerialNo\":\"SN-001\"}]"));
        // Registers serial SN-001 in the warehouse, so stocking out the line's serial has a row to
        // remove.
        insert(backend.server(), shop, "ProductSN", "SerialId", "SerialNo", "SN-001", "ProductId", product, "WarehouseId", wh);
        // The return's lines are stored under the BuyDetails key, the same key a purchase uses.
        bill.add("BuyDetails", rows);
        String returnId = backend.server().store().insert("BuyReturn", "ReturnId", bill).get("ReturnId").getAsString();

        IOOutListActivity list = open(IOOutListActivity.class, new Intent(WiseActions.IOOutList_Action));
        // Waits for the return to appear in the first tab of the stock-out list, keyed by its
        // ReturnId.
        waitUntil("the return waiting", () -> list.listData_one.stream().anyMatch(r -> returnId.equals(r.get("IOId"))));
        // Searches for the return's index; the wait above guarantees a match, so the loop ends
        // inside the list.
        int at = 0;
        while (!returnId.equals(list.listData_one.get(at).get("IOId"))) {
            at++;
        }
        list.onItemClick(null, null, at, 0);
        IONotOutDetailActivity.ProductViewList = null;
        // ProductViewList was cleared just before, so the wait below sees only this screen's rows.
        IONotOutDetailActivity screen = open(IONotOutDetailActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntil("the waiting product", () -> IONotOutDetailActivity.ProductViewList != null
                && IONotOutDetailActivity.ProductViewList.size() == 1);
        assertEquals(View.GONE, IONotOutDetailActivity.ProductViewList.get(0).findViewById(R.id.detail_id).getVisibility());
        View tab = screen.tabList.get(2);
        tab.findViewById(R.id.ioInBtn).performClick();
        // The stock-out screen uses its own wording for the nothing-chosen toast.
        assertEquals("请选择出库商品。", ShadowToast.getTextOfLatestToast());
        // ticked, then its tab tapped again: the rows come back unticked, so nothing is chosen
        tab.findViewById(R.id.selectAllBtn).performClick();
        List<View> ticked = IONotOutDetailActivity.ProductViewList;
        screen.findViewById(R.id.not_in_btn).performClick();
        // As in the stock-in test, a new list object means the rows were rebuilt unticked.
        waitUntil("the rows again", () -> IONotOutDetailActivity.ProductViewList != ticked);
        ShadowToast.reset();
        tab.findViewById(R.id.ioInBtn).performClick();
        assertEquals("请选择出库商品。", ShadowToast.getTextOfLatestToast());

        tab.findViewById(R.id.selectAllBtn).performClick();
        tab.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the add screen opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // The add screen is taken only after the peek loop has seen it started.
        IOOutAddActivity add = open(IOOutAddActivity.class, shadowOf(screen).getNextStartedActivity());
        // a freight of 12.50 paid from the cash account
        ((FormEditText) add.findViewById(R.id.wl_fee)).setText("12.50");
        // Tapping the account field starts a picker. The test delivers that picker's result
        // straight through receiveResult, with the cash account's Id and Name extras.
        add.findViewById(R.id.wl_account).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("Id", account).putExtra("Name", "现金"));
        add.findViewById(R.id.tb_btn1).performClick();
        // 10 on hand minus the 3 returned gives 7.
        waitUntil("the return stocked out", () -> "7".equals(stockOf(backend.server(), product, wh)));
        // The only serial of this product was stocked out, so no ProductSN row for it is left.
        assertNull(backend.server().store().findFirst("ProductSN", r -> product.equals(StockActions.str(r, "ProductId"))));
        // 100.00 minus the 12.50 freight gives 87.50.
        assertEquals("87.50", StockActions.str(backend.server().store().find("Account", account), "TotalAmt"));

        // the stocked-out bill, as the list's second tab opens it
        JsonObject out = backend.server().store().findFirst("IOOut", r -> returnId.equals(StockActions.str(r, "BusiId")));
        // 作废 tapped before the bill has come does nothing
        CountDownLatch tapped = new CountDownLatch(1);
        // Saves the server's current handler for the stock-out detail call, so the replacement can
        // hand the request on to it.
        BackendServer.Action shown = backend.server().action(StockActions.ACT_IO_OUT_DETAIL);
        // The new handler holds each reply until the latch is released or 10 seconds pass. This
        // keeps the detail screen waiting for its data while 作废 is tapped.
        backend.server().on(StockActions.ACT_IO_OUT_DETAIL, p -> {
            tapped.await(10, TimeUnit.SECONDS);
            return shown.handle(p);
        });
        IOOutDetailActivity detail = open(IOOutDetailActivity.class, new Intent(WiseActions.IOOutDetail_Action)
                .putExtra("IOId", StockActions.str(out, "IOId")).putExtra("BusiType", "2"));
        // The tap lands while the reply is held. The test then only checks that the bill still
        // loads and shows.
        detail.findViewById(R.id.delete_io).performClick();
        // Releases the held reply, so the detail can now fill in.
        tapped.countDown();
        FormEditText no = (FormEditText) detail.findViewById(R.id.ioNo);
        waitUntil("the stock out shown", () -> no.getText().equals(StockActions.str(out, "IONo")));
        assertEquals("JT0001", ((FormEditText) detail.findViewById(R.id.busiNo)).getText());
        // The first line's product id view stays hidden on the stock-out detail too.
        assertEquals(View.GONE, ((LinearLayout) detail.findViewById(R.id.listView)).getChildAt(0)
                .findViewById(R.id.product_id).getVisibility());
    }

    @Test
    public void saleWaitsForStockOut() throws Exception {
        // Logs in with IsOpenIO on. In the assertions below, a saved sale or return then leaves
        // stock unchanged until it is stocked out or in separately.
        String shop = StockTesting.logInShop(backend.server(), StockTesting.PHONE, StockTesting.PASSWORD, "IsOpenIO");
        // 茶杯 at price 3 with 10 counted; the sale below takes 2.
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "茶杯", "ProductSalePrice", "3",
                "CurStoreCount", "10");
        // mainWarehouse returns the shop's main warehouse id, which the sale form is expected to
        // default to.
        String wh = mainWarehouse(backend.server(), shop);
        stock(backend.server(), product, wh, "10");
        // An account is seeded so the form has one to fill in.
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金");
        // a sale of 2 made in the form 新增销售 opens, with stock in/out on
        SaleAddActivity sale = open(SaleAddActivity.class, new Intent(WiseActions.SaleAdd_Action));
        // The form fills its warehouse and account pickers from the server; the test waits for
        // both before entering anything.
        waitUntil("the form's defaults", () -> !((DropDownView) sale.findViewById(R.id.warehouse)).getSelectValue().isEmpty()
                && !((DropDownView) sale.findViewById(R.id.account)).getSelectValue().isEmpty());
        ((FormCanEditSaleSpinner) sale.findViewById(R.id.clientId)).setText("张三");
        // Called just before the add-product tap, so the intent read next belongs to that tap.
        forgetStarted(sale);
        sale.findViewById(R.id.add_product).performClick();
        Intent pick = shadowOf(sale).getNextStartedActivity();
        MerchandiseSaleSelectListActivity picker = open(MerchandiseSaleSelectListActivity.class, new Intent(pick));
        ListView products = picker.findViewById(R.id.listView);
        // The picker fills its adapter in the background; row 0 is only built once there is at
        // least one product.
        waitUntil("the products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        // Builds row 0's view from the adapter; the click and the amount below act on this view.
        View product0 = products.getAdapter().getView(0, null, products);
        product0.findViewById(R.id.list_main).performClick();
        // Clicking the row loads its units in the background. The amount is entered only once the
        // first selected entry holds UnitList.
        waitUntil("the units", () -> MerchandiseSaleSelectListActivity.selectedDataList.get(0).containsKey("UnitList"));
        ((EditText) product0.findViewById(R.id.amount)).setText("2");
        picker.findViewById(R.id.btnSave).performClick();
        // The form receives result code 1 with no Intent data.
        shadowOf(sale).receiveResult(pick, 1, null);
        sale.findViewById(R.id.tb_btn1).performClick();
        // The form finishes once its save has gone through.
        waitUntil("the sale saved", sale::isFinishing);
        // This test saves one sale, so the store's first Sale row is that sale.
        String saleId = StockActions.str(backend.server().store().findFirst("Sale", r -> true), "SaleId");
        // Stock stays at 10, because with stock in/out on the sale alone does not move it.
        assertEquals("10", stockOf(backend.server(), product, wh));
        // 库存查询 → 茶杯: none wait for stock in, 2 for stock out, 8 available
        assertEquals("0 2 8", waitingAndAvailable());

        // it waits in 出库 → 待出库 as 销售出库; stocked out from there
        IOOutListActivity list = open(IOOutListActivity.class, new Intent(WiseActions.IOOutList_Action));
        waitUntil("the sale waiting", () -> list.listData_one.stream().anyMatch(r -> saleId.equals(r.get("IOId"))));
        // Row 0 is opened directly, so this relies on the sale being the first waiting row.
        list.onItemClick(null, null, 0, 0);
        IONotOutDetailActivity.ProductViewList = null;
        IONotOutDetailActivity screen = open(IONotOutDetailActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntil("the waiting product", () -> IONotOutDetailActivity.ProductViewList != null
                && IONotOutDetailActivity.ProductViewList.size() == 1);
        // The title shows the bill is a sale's stock out.
        assertEquals("销售出库单", ((TextView) screen.findViewById(R.id.tb_title)).getText().toString());
        View tab = screen.tabList.get(2);
        tab.findViewById(R.id.selectAllBtn).performClick();
        tab.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the add screen opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        IOOutAddActivity add = open(IOOutAddActivity.class, shadowOf(screen).getNextStartedActivity());
        add.findViewById(R.id.tb_btn1).performClick();
        // 10 minus the 2 sold gives 8.
        waitUntil("the sale stocked out", () -> "8".equals(stockOf(backend.server(), product, wh)));
        assertEquals("0", StockActions.str(backend.server().store().find("Sale", saleId), "IOState"));
        // After the stock out, nothing waits and available stays 8, now equal to the stock on
        // hand.
        assertEquals("0 0 8", waitingAndAvailable());
    }

    /** 库存查询 → its one product: the detail's 待入库, 待出库 and 可用库存. */
    private static String waitingAndAvailable() {
        // Opens a new stock query list on each call. The shop holds one product, so the list must
        // have exactly one row before row 0 is opened.
        InventoryQueryListActivity list = open(InventoryQueryListActivity.class, new Intent(WiseActions.InventoryQueryList_Action));
        waitUntil("the product listed", () -> list.listData.size() == 1);
        // Clears earlier started intents, so the next one read is the detail started by the click
        // below.
        shadowOf(list).clearNextStartedActivities();
        list.onItemClick(list.listView, null, 0, 0);
        InventoryQueryDetailActivity detail = open(InventoryQueryDetailActivity.class, shadowOf(list).getNextStartedActivity());
        TextView available = detail.findViewById(R.id.available_stock).findViewById(R.id.mv_tips);
        // Waits until the available field has text, taken as the sign that the detail's data has
        // arrived, then reads all three fields.
        waitUntil("the product's stock", () -> available.getText().length() > 0);
        // Joins waiting-in, waiting-out and available with single spaces, for example "0 2 8"
        // after a sale of 2 from 10.
        return ((TextView) detail.findViewById(R.id.awaiting_in_stock).findViewById(R.id.mv_tips)).getText() + " "
                + ((TextView) detail.findViewById(R.id.awaiting_out_stock).findViewById(R.id.mv_tips)).getText() + " " + available.getText();
    }

    @Test
    public void saleReturnWaitsForStockIn() throws Exception {
        // Logs in with IsOpenIO on, so the saved return waits for a stock in.
        String shop = StockTesting.logInShop(backend.server(), StockTesting.PHONE, StockTesting.PASSWORD, "IsOpenIO");
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "水壶", "CurStoreCount", "10");
        String wh = mainWarehouse(backend.server(), shop);
        stock(backend.server(), product, wh, "10");
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金");
        // a return of no sale, one piece picked, made in the form 新增销售退货 opens, with stock in/out on
        ActivityController<SaleReturnAddActivity> form = StockTesting.controller(SaleReturnAddActivity.class,
                new Intent(WiseActions.SaleReturnAdd_Action));
        // The form loads its warehouse default from the server before the client is entered.
        waitUntil("the form's warehouse", () -> !((DropDownView) form.get().findViewById(R.id.warehouse_spinner)).getSelectValue().isEmpty());
        ((FormCanEditSaleSpinner) form.get().findViewById(R.id.clientId)).setText("张三");
        forgetStarted(form.get());
        form.get().findViewById(R.id.add_product).performClick();
        // The form is paused and stopped while the picker is in front, and restarted after the
        // picker's save. This runs the form's own restart and resume handling.
        form.pause().stop();
        MerchandisePurchasedSelectListActivity picker = open(MerchandisePurchasedSelectListActivity.class,
                shadowOf(form.get()).getNextStartedActivity());
        ListView products = picker.findViewById(R.id.listView);
        waitUntil("the products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        // Clicking the first row picks one piece of 水壶.
        products.getAdapter().getView(0, null, products).findViewById(R.id.list_main).performClick();
        // Lets the background work started by the click finish before the picker saves.
        BackendRule.settle();
        picker.findViewById(R.id.btnSave).performClick();
        form.restart().start().resume();
        form.get().findViewById(R.id.tb_btn1).performClick();
        // isFinishing turns true once the return has been saved.
        waitUntil("the return saved", form.get()::isFinishing);
        String returnId = StockActions.str(backend.server().store().findFirst("SaleReturn", r -> true), "ReturnId");
        // Stock stays at 10 until the return is stocked in.
        assertEquals("10", stockOf(backend.server(), product, wh));
        // One piece waits for stock in, none waits for stock out, and available counts the waiting
        // piece: 10 plus 1 gives 11.
        assertEquals("1 0 11", waitingAndAvailable());

        // it waits in 入库 → 待入库 as 销售退货入库; stocked in from there
        IOInListActivity list = open(IOInListActivity.class, new Intent(WiseActions.IOInList_Action));
        waitUntil("the return waiting", () -> list.listData_one.stream().anyMatch(r -> returnId.equals(r.get("IOId"))));
        // Row 0 is opened directly, so this relies on the return being the first waiting row.
        list.onItemClick(null, null, 0, 0);
        IONotInDetailActivity.ProductViewList = null;
        IONotInDetailActivity screen = open(IONotInDetailActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntil("the waiting product", () -> IONotInDetailActivity.ProductViewList != null
                && IONotInDetailActivity.ProductViewList.size() == 1);
        // The title shows the bill is a sale return's stock in.
        assertEquals("销售退货入库单", ((TextView) screen.findViewById(R.id.tb_title)).getText().toString());
        View tab = screen.tabList.get(2);
        tab.findViewById(R.id.selectAllBtn).performClick();
        tab.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the add screen opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        IOInAddActivity add = open(IOInAddActivity.class, shadowOf(screen).getNextStartedActivity());
        add.findViewById(R.id.tb_btn1).performClick();
        // 10 plus the 1 returned gives 11.
        waitUntil("the return stocked in", () -> "11".equals(stockOf(backend.server(), product, wh)));
        // IOState "0" marks the sale return as no longer waiting.
        assertEquals("0", StockActions.str(backend.server().store().find("SaleReturn", returnId), "IOState"));
    }

    @Test
    public void stockInIsVoidedFromItsDetailOnceUnlocked() throws Exception {
        String shop = logIn(backend.server());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "10");
        String wh = mainWarehouse(backend.server(), shop);
        stock(backend.server(), product, wh, "10");
        // A waiting purchase, IOState "1", with one line of 4 due.
        JsonObject bill = obj("ContactId", shop, "BuyNo", "JH0002", "SupplierName", "供应商甲", "WarehouseId", wh,
                "IOState", "1", "WriteBack", "0");
        JsonArray lines = new JsonArray();
        lines.add(obj("Id", "d1", "ProductId", product, "ProductName", "螺丝", "BuyCount", "4", "AlreadyIOCount", "0"));
        bill.add("BuyDetails", lines);
        String buyId = backend.server().store().insert("Buy", "BuyId", bill).get("BuyId").getAsString();
        // the stock in as the add screen saves it
        JsonObject save = obj("ContactId", shop, "OldIOId", buyId);
        JsonArray rows = new JsonArray();
        rows.add(obj("BusiDetailId", "d1", "ProductId", product, "IOCount", "4"));
        save.add("ListData", rows);
        // The reply's Data field holds the new stock-in record's id.
        String ioId = call(backend.server(), StockActions.ACT_IO_IN_SAVE, save).get("Data").getAsString();
        // 10 plus the 4 stocked in gives 14.
        assertEquals("14", StockActions.str(backend.server().store().find("Product", product), "CurStoreCount"));

        IOInDetailActivity detail = open(IOInDetailActivity.class, new Intent(WiseActions.IOInDetail_Action)
                .putExtra("IOId", ioId).putExtra("BusiType", "1"));
        FormEditText no = (FormEditText) detail.findViewById(R.id.ioNo);
        waitUntil("the stock in shown", () -> no.getText().length() > 0);
        // Waits until the shared BaseActivity.state records the account set as open before the
        // lock is set. The lock below then changes only what the server answers.
        waitUntil("the account-set state", () -> BaseActivity.state == StockActions.SOB_OPEN);
        // a count locks the account set meanwhile: the server refuses the void
        String sob = UserLoginInfo.getInstances().getSobId();
        // Locks the current account set on the server by its SOBId.
        call(backend.server(), StockActions.ACT_SOB_LOCK, obj("SOBId", sob, "IsLock", "true"));
        detail.findViewById(R.id.delete_io).performClick();
        // 作废 asks for confirmation first; its positive button sends the void.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // While the set is locked, the server refuses and the screen shows MSG_SOB_LOCKED as a
        // toast.
        waitUntil("the void refused", () -> StockActions.MSG_SOB_LOCKED.equals(ShadowToast.getTextOfLatestToast()));

        // Unlocks the set, then repeats the same void.
        call(backend.server(), StockActions.ACT_SOB_LOCK, obj("SOBId", sob, "IsLock", "false"));
        detail.findViewById(R.id.delete_io).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // WriteBack "1" on the stock-in record marks it voided.
        waitUntil("the stock in voided", () -> "1".equals(StockActions.str(
                backend.server().store().find("IOIn", ioId), "WriteBack")));
        // Voiding takes the 4 back out: 14 minus 4 gives 10.
        assertEquals("10", StockActions.str(backend.server().store().find("Product", product), "CurStoreCount"));
        // The purchase returns to waiting, IOState "1", so it can be stocked in again.
        assertEquals("1", StockActions.str(backend.server().store().find("Buy", buyId), "IOState"));
    }

    @Test
    public void logisticsWithFreightNeedAnAccount() throws Exception {
        logIn(backend.server());
        LogisticsActivity screen = open(LogisticsActivity.class, new Intent(WiseActions.Logistics_Action));
        ((FormEditText) screen.findViewById(R.id.wl_company)).setText("顺丰");
        ((FormEditText) screen.findViewById(R.id.wl_no)).setText("SF001");
        ((FormEditText) screen.findViewById(R.id.wl_fee)).setText("12.5");
        // A non-zero freight of 12.5 with no settlement account picked is refused with a toast.
        screen.findViewById(R.id.tb_btn1).performClick();
        assertEquals("请选择结算账户", ShadowToast.getTextOfLatestToast());

        ((FormEditText) screen.findViewById(R.id.wl_fee)).setText("0");
        // With freight 0 no account is needed, and the screen sets result code 20 with the waybill
        // number and company as extras.
        screen.findViewById(R.id.tb_btn1).performClick();
        assertEquals(20, shadowOf(screen).getResultCode());
        assertEquals("SF001", shadowOf(screen).getResultIntent().getStringExtra("WL_No"));
        assertEquals("顺丰", shadowOf(screen).getResultIntent().getStringExtra("WL_Company"));
    }
}
