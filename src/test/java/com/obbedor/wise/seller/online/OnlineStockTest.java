/*
 * Robolectric tests of the online-order stock screens: the stock query, the in/out statistics for
 * one product, and that product's running account. Products, warehouses, warehouse stock and bills
 * are written straight into the backend store. The screens then load them through the backend, and
 * the tests read the screens' listData rows and the extras each screen passes to the next. The
 * first test follows one product through all three screens and checks stock figures derived from
 * the seeded bills. The second checks which date range a product row hands on after a filter is
 * applied, refused and cleared.
 */
package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.stock.OrderStockInOutStatisticsActivity;
import com.obbedor.wise.seller.order.stock.OrderStockQueryActivity;
import com.obbedor.wise.seller.stock.OrderStockRunningActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Stock query of the online-order module, the in/out statistics of one product and its running account; a product
 * opens with the range the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineStockTest {

    /**
     * A new rule per test method, so each test seeds its own shop.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void stockQueryListsStockAndOpensInOutStatistics() throws Exception {
        String shop = logIn(backend.server());
        // The product id is kept to match the ProductId extra handed to the statistics screen.
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductCode", "SP09",
                "ProductUnitName", "条", "CurStoreCount", "26", "ProductCostPrice", "10", "ProductSalePrice", "25",
                "ProductState", "1");
        // A second product with zero stock; the waits below expect a single listed row, so it must
        // not appear in the list.
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "手套", "CurStoreCount", "0",
                "ProductState", "1");
        // warehouse A held 30: a sale of 3, a web order of 1 sent and 2 moved to B leave 24; a web
        // order of 5 not yet taken locks 5 of them
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "一号仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "二号仓");
        // Warehouse stock is 24 in A and 2 in B, which adds up to the product's CurStoreCount of
        // 26.
        backend.server().store().insert("WarehouseStock", "WarehouseStockId", OnlineTesting.obj("ProductId", id, "WarehouseId", a, "Count", "24"));
        backend.server().store().insert("WarehouseStock", "WarehouseStockId", OnlineTesting.obj("ProductId", id, "WarehouseId", b, "Count", "2"));
        // Each bill is a single-row bill built by the bill helper below, all in warehouse A.
        bill(shop, "Sale", "SaleDetails", id, "SaleCount", "3", "SaleNo", "XS9", "SaleDate", "2026-01-05", "WarehouseId", a);
        bill(shop, "OnlineOrder", "ProductList", id, "SaleCount", "1", "SaleNo", "WD1", "SaleDate", "2026-01-06", "ShopOrderState", "4", "WarehouseId", a);
        // Of the two web orders, only this one (ShopOrderState "2") is later counted as locked
        // stock: orderstock is 5, not 6.
        bill(shop, "OnlineOrder", "ProductList", id, "SaleCount", "5", "SaleNo", "WD2", "SaleDate", "2026-01-07", "ShopOrderState", "2", "WarehouseId", a);
        bill(shop, "Transfer", "TranDetails", id, "TranCount", "2", "TranNo", "DB1", "TranDate", "2026-01-08", "OutWarehouseId", a, "InWarehouseId", b);

        // An empty intent is enough because open sets the target class itself.
        OrderStockQueryActivity query = open(OrderStockQueryActivity.class, new Intent());
        waitUntil("the stock listed", () -> query.listData.size() == 1);
        assertEquals("围巾", query.listData.get(0).get("productname"));
        assertEquals("26", String.valueOf(query.listData.get(0).get("currentstockcount")));
        // The total is 26 in stock times a cost price of 10, so 260. Grouping commas are removed
        // and trailing zeros after the point are cut, so for example "260.00" becomes "260".
        assertEquals("260", ((TextView) query.findViewById(R.id.totalAmt)).getText().toString().replace(",", "")
                .replaceAll("\\.0+$", ""));
        ((SearchDropDownView) query.slidingMenu.getMenu().findViewById(R.id.warehouse)).setText(a, "一号仓");
        // reLoad runs the query again with warehouse A now set in the sliding menu's drop-down.
        query.reLoad();
        waitUntil("the stock of warehouse A", () -> query.listData.size() == 1
                && "24".equals(String.valueOf(query.listData.get(0).get("currentstockcount"))));
        // The opening stock of A is rebuilt from the bills: 24 left + 3 sold + 1 sent + 2 moved
        // out = 30.
        assertEquals("30", String.valueOf(query.listData.get(0).get("initstockcount")));
        assertEquals("5", String.valueOf(query.listData.get(0).get("orderstock")));

        // Null parent and view are passed, so the handler can only use the position to find the
        // row in listData.
        query.onItemClick(null, null, 0, 0);
        Intent next = shadowOf(query).getNextStartedActivity();
        assertEquals(OrderStockInOutStatisticsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("ProductId"));
        // Output is 3 sold + 1 sent + 2 transferred = 6.
        assertEquals("6", next.getStringExtra("OutputStockCount"));
        // Available stock is the 24 in A minus the 5 locked by the untaken web order = 19.
        assertEquals("19", next.getStringExtra("AvailableStockStr"));
        OrderStockInOutStatisticsActivity stats = open(OrderStockInOutStatisticsActivity.class, next);
        // The statistics screen keeps the intent it was opened with, so the product id travels
        // unchanged.
        assertEquals(id, stats.getIntent().getStringExtra("ProductId"));

        stats.findViewById(R.id.stock_running).performClick();
        Intent toRunning = shadowOf(stats).getNextStartedActivity();
        assertEquals(OrderStockRunningActivity.class.getName(), toRunning.getComponent().getClassName());
        OrderStockRunningActivity running = open(OrderStockRunningActivity.class, toRunning);
        // The running account loads asynchronously, so the test waits for at least one row before
        // looking.
        waitUntil("the sale in the running account", () -> running.listData.size() >= 1);
        assertTrue(running.listData.toString().contains("XS9"));
        // Rows that carry a ShowHead key are group headers and are skipped. Exactly one data row
        // must show the untaken order WD2 with its 5 locked.
        assertEquals(1, running.listData.stream().filter(r -> !r.containsKey("ShowHead")
                && "WD2".equals(r.get("buinesscode")) && "5".equals(r.get("orderstock"))).count());
        running.finish();
        stats.finish();
        query.finish();
    }

    @Test
    public void productOpensWithTheRangeTheListShows() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "CurStoreCount", "26",
                "ProductState", "1");
        OrderStockQueryActivity query = open(OrderStockQueryActivity.class, new Intent());
        waitUntil("the stock listed", () -> query.listData.size() == 1);
        View menu = query.slidingMenu.getMenu();
        // Builds the first day of the current month from today's date: "yyyy-MM-" is kept and "01"
        // is added, so for example a date in March 2026 gives "2026-03-01".
        String monthStart = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime())
                .substring(0, 8) + "01";

        // this month applied; then a range ending before it starts is refused
        menu.findViewById(R.id.ct_this_month).performClick();
        // Applying "this month" reloads the list; settle waits for that answer before the filter
        // is changed again.
        menu.findViewById(R.id.finish_btn).performClick();
        BackendRule.settle();
        menu.findViewById(R.id.ct_self).performClick();
        ((TextView) menu.findViewById(R.id.ct_start_date)).setText("2026-02-01");
        ((TextView) menu.findViewById(R.id.ct_end_date)).setText("2026-01-01");
        // The custom range ends before it starts, so applying it only brings up the refusal
        // dialog.
        menu.findViewById(R.id.finish_btn).performClick();
        assertEquals("开始日期不能大于结束日期", OnlineTesting.dialogMessage(true));
        waitUntil("the stock listed", () -> query.listData.size() == 1);
        query.onItemClick(null, null, 0, 0);
        Intent next = shadowOf(query).getNextStartedActivity();
        // The row still opens with this month's start, so the refused range did not replace the
        // range last applied.
        assertEquals(monthStart, next.getStringExtra("StartTime"));

        // the filter cleared but not applied: the list still shows this month
        menu.findViewById(R.id.clear_btn).performClick();
        // Clearing the filter without applying it leaves the list's range in place; the row again
        // hands on this month.
        query.onItemClick(null, null, 0, 0);
        next = shadowOf(query).getNextStartedActivity();
        assertEquals(monthStart, next.getStringExtra("StartTime"));
        // The default passed is true, so the assertion passes only if the extra is present and
        // false.
        assertFalse(next.getBooleanExtra("IsAllTime", true));
        query.finish();
    }

    /** A bill of the shop with one row of the product (what the bill's own screen would have saved). */
    private void bill(String shop, String entity, String rowsField, String productId, String countField, String count,
                      String... fields) {
        // The trailing fields are key/value pairs; obj ignores a final key that has no value.
        JsonObject bill = OnlineTesting.obj(fields);
        JsonArray rows = new JsonArray();
        // A single row holding the product and its count, under whatever count field name the bill
        // type uses.
        rows.add(OnlineTesting.obj("ProductId", productId, countField, count));
        bill.add(rowsField, rows);
        bill.addProperty("ContactId", shop);
        // Every bill type is stored with the same id field, BillId, and belongs to the shop
        // through ContactId.
        backend.server().store().insert(entity, "BillId", bill);
    }
}
