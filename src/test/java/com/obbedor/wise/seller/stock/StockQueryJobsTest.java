/*
 * Checks the stock query screens against the stub backend. The screens covered are the stock query
 * list with its warehouse filter and detail, the product's running account, the stock split among
 * account sets, the stock warning tabs with paging, and the stock state report's custom period.
 * Tests seed products, warehouses, transfers and sale orders into the backend store or through
 * server calls, open the screen under Robolectric and wait for its background load before
 * asserting on list data or shown text. transferred gives tests a product with 12 in one warehouse
 * and 3 moved to another, and openAmongSobs builds the intent the among-sets screen is opened
 * with.
 */
package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.call;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.inventory.InventoryQueryListActivity;
import com.obbedor.wise.seller.activity.goods.inventory.StockWarningActivity;
import com.obbedor.wise.seller.activity.report.stockstate.StockStateActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.OnlineActions;
import stubs.backend.PurchasesActions;
import stubs.backend.StockActions;

/** Job 2: the stock query with its detail and the product's running account, the stock warning, the stock among the account sets. */
@RunWith(RobolectricTestRunner.class)
public class StockQueryJobsTest {

    /**
     * A new BackendRule is built for each test method, since JUnit makes a new test object per
     * method.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /** The shop's product with 12 in stock in warehouse a, 3 of them transferred to warehouse b. */
    private String transferred(String shop, String a, String b) throws Exception {
        // CurStoreCount 12 is the product's total over all warehouses, and all 12 are put in
        // warehouse a.
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "12");
        StockTesting.stock(backend.server(), product, a, "12");
        JsonObject tran = obj("ContactId", shop, "WarehosueOutId", a, "WarehosueInId", b);
        JsonArray rows = new JsonArray();
        rows.add(obj("ProductId", product, "ProductName", "螺丝", "TranCount", "3"));
        tran.add("ListData", rows);
        // Saves the transfer of 3 from a to b through the server's transfer action. The list later
        // shows 3 in b, while the product's total stays 12.
        call(backend.server(), StockActions.ACT_TRAN_SAVE, tran);
        return product;
    }

    @Test
    public void stockQueryOfAWarehouseShowsItsStockAndItsRunningAccount() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        String product = transferred(shop, a, b);
        // an audited sale order not yet turned into a sale locks 2 of them in warehouse a
        JsonObject order = obj("ContactId", shop, "AuditState", "1", "WarehouseId", a);
        JsonArray lines = new JsonArray();
        lines.add(obj("ProductId", product, "NoReturnCount", "2"));
        order.add("SaleDetails", lines);
        backend.server().store().insert("SaleOrder", "SaleId", order);

        // the stock query, then for warehouse b as picked in its filter menu (完成 reloads)
        InventoryQueryListActivity list = open(InventoryQueryListActivity.class, new Intent(WiseActions.InventoryQueryList_Action));
        waitUntil("the product listed", () -> list.listData.size() == 1);
        // Before any filter, the list shows the product's total of 12.
        assertEquals("12", list.listData.get(0).get("CurStoreCount"));
        // Feeds in the warehouse pick under request code 3. reLoad then queries again for
        // warehouse b only.
        list.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("Id", b).putExtra("Name", "门店仓"));
        list.reLoad();
        // Warehouse b holds the 3 transferred.
        waitUntil("the stock of warehouse b", () -> list.listData.size() == 1 && "3".equals(list.listData.get(0).get("CurStoreCount")));
        // Clears earlier started intents, so the intent read next is the one the row click starts.
        shadowOf(list).clearNextStartedActivities();
        list.onItemClick(list.listView, null, 0, 0);
        InventoryQueryDetailActivity detail = open(InventoryQueryDetailActivity.class, shadowOf(list).getNextStartedActivity());
        // in/out off: the stock row shows the warehouse's stock, 更新库存 the product's stock and lock in every warehouse
        MenuView current = (MenuView) detail.findViewById(R.id.stock_count_close_io);
        // With in/out off, this row first shows warehouse b's 3.
        waitUntil("the warehouse's stock", () -> ((TextView) current.findViewById(R.id.mv_tips)).getText().toString().startsWith("3"));
        detail.findViewById(R.id.update_stock_close_io).performClick();
        // After 更新库存 the same row shows the product's total of 12.
        waitUntil("the stock updated", () -> current.getText().startsWith("12"));
        // The locked count comes from the audited sale order's 2.
        assertTrue(((MenuView) detail.findViewById(R.id.order_stock_count)).getText().startsWith("2"));
        shadowOf(detail).clearNextStartedActivities();
        // the row answers once the product's stock is shown
        waitUntil("the running account opened", () -> {
            // The click is repeated inside the wait, because the row starts nothing until the
            // product's stock has loaded. The loop ends once a started intent appears.
            detail.findViewById(R.id.stock_running).performClick();
            return shadowOf(detail).peekNextStartedActivity() != null;
        });
        StockRunningListActivity running = open(StockRunningListActivity.class, shadowOf(detail).getNextStartedActivity());
        // Rows marked with PARAM_ShowHead are headers; leaving those out, exactly one movement row
        // is expected.
        waitUntil("the transfer in", () -> running.listData.stream().filter(r -> !r.containsKey(BusinessData.PARAM_ShowHead))
                .count() == 1);
        // That one row is the transfer in of 3, named 调拨入库.
        assertTrue(running.listData.stream().anyMatch(r -> "调拨入库".equals(r.get("BuinessName")) && "3".equals(r.get("BuinessInCount"))));
    }

    @Test
    public void detailOfAProductWithFiveBarCodesOpens() throws Exception {
        String shop = logIn(backend.server());
        // u1 (个) is the product's base unit, with the first bar code.
        JsonObject prod = obj("ContactId", shop, "ProductName", "螺丝", "CurStoreCount", "5", "ProductUnit", "u1",
                "ProductUnitName", "个", "BarCode", "6900001");
        JsonArray units = new JsonArray();
        String[] names = {"个", "盒", "包", "箱", "件"};
        // Unit i gets bar code 690000 followed by i and ratio i. Unit 4 is therefore 箱 with
        // 6900004, which is what the fourth bar code row must show.
        for (int i = 1; i <= 5; i++) {
            units.add(obj("UnitId", "u" + i, "UnitName", names[i - 1], "BarCode", "690000" + i, "UnitRatio", String.valueOf(i)));
        }
        prod.add("UnitJSONArray", units);
        String product = backend.server().store().insert("Product", "ProductId", prod).get("ProductId").getAsString();
        StockTesting.stock(backend.server(), product, StockTesting.mainWarehouse(backend.server(), shop), "5");

        InventoryQueryListActivity list = open(InventoryQueryListActivity.class, new Intent(WiseActions.InventoryQueryList_Action));
        waitUntil("the product listed", () -> list.listData.size() == 1);
        list.onItemClick(list.listView, null, 0, 0);
        InventoryQueryDetailActivity detail = open(InventoryQueryDetailActivity.class, shadowOf(list).getNextStartedActivity());
        TextView unitNames = (TextView) detail.findViewById(R.id.product_unit);
        // Unit names are shown joined with commas, in the order the units were added.
        waitUntil("the units shown", () -> "个,盒,包,箱,件".contentEquals(unitNames.getText()));
        assertTrue(((TextView) detail.findViewById(R.id.bar_code_4)).getText().toString().startsWith("6900004(箱)"));
    }

    private StockAmongSobsActivity openAmongSobs(String productId, String warehouseId) {
        // Passes the product, warehouse, unit name 个, a total of 5.0 and IsDecimal "0". The tests
        // expect the total to appear as "5个".
        Intent intent = new Intent(WiseActions.StockAmongSob_Action).putExtra("ProductId", productId)
                .putExtra("WarehouseId", warehouseId).putExtra("WarehouseName", "总仓").putExtra("UnitName", "个")
                .putExtra("TotalIOBalCount", 5.0).putExtra("IsDecimal", "0");
        return open(StockAmongSobsActivity.class, intent);
    }

    @Test
    public void stockAmongSobsShowsTheProductsInAndOut() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        // Moves 3 from a to the main warehouse and opens the screen for a, so a shows 0 in and 3
        // out.
        StockAmongSobsActivity screen = openAmongSobs(transferred(shop, a, StockTesting.mainWarehouse(backend.server(), shop)), a);
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.sob_list);
        // The rows are built into sob_list; exactly one account set row is expected.
        waitUntil("the account sets", () -> rows.getChildCount() == 1);
        assertEquals("入:0个", ((TextView) rows.getChildAt(0).findViewById(R.id.in_count)).getText().toString());
        assertEquals("出:3个", ((TextView) rows.getChildAt(0).findViewById(R.id.out_count)).getText().toString());
        assertEquals("5个", ((TextView) screen.findViewById(R.id.total_count)).getText().toString());
    }

    @Test
    public void unknownProductShowsNoData() throws Exception {
        logIn(backend.server());
        // A product id that matches nothing, with an empty warehouse id.
        StockAmongSobsActivity screen = openAmongSobs("none", "");
        waitUntil("no data", () -> screen.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
    }

    @Test
    public void stockWarningListsProductsOutsideTheirLimits() throws Exception {
        String shop = logIn(backend.server());
        // 螺丝 has 2, below its lowest of 5, so it is listed.
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "2",
                "LowestInventory", "5", "HighestInventory", "100");
        // 螺母 has 50, inside 5 to 100, so it is left out.
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺母", "CurStoreCount", "50",
                "LowestInventory", "5", "HighestInventory", "100");
        StockWarningActivity warning = open(StockWarningActivity.class, new Intent(WiseActions.StockWarning_Action));
        waitUntil("the product below its limit", () -> warning.listData_one.size() == 1);
        assertEquals("螺丝", warning.listData_one.get(0).get("ProductName"));
        assertEquals("低于下限", warning.listData_one.get(0).get("StockWarning"));
    }

    @Test
    public void stockWarningLoadsTheNextPageOfTheLowTab() throws Exception {
        String shop = logIn(backend.server());
        // Makes 21 products, each with 2 against a lowest of 5, so all are below their limit.
        for (int i = 1; i <= 21; i++) {
            insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝" + i, "CurStoreCount", "2", "LowestInventory", "5");
        }
        StockWarningActivity warning = open(StockWarningActivity.class, new Intent(WiseActions.StockWarning_Action));
        // The first tab's first page holds 20 of the 21 products.
        waitUntil("the first page", () -> warning.listData_one.size() == 20);
        // Switches to the low tab, which loads its own first page of 20 into listData_three.
        warning.findViewById(R.id.low_btn).performClick();
        waitUntil("the low tab's first page", () -> warning.listData_three.size() == 20);
        // scrolled to its end, the tab loads its next page
        ListView list = warning.listView_three;
        // Selects row 19, the last of the 20 loaded.
        list.setSelection(19);
        BackendRule.settle();
        // Fires the idle scroll event on the tab's list directly, which makes the tab fetch its
        // next page and bring the count to 21.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("the second page", () -> warning.listData_three.size() == 21);
    }

    @Test
    public void stockStateReportListsTheProducts() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "12");
        // setup runs the report activity through create, start and resume before any assertion.
        StockStateActivity report = Robolectric.buildActivity(StockStateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StockStateActivity.class)).setup().get();
        waitUntil("the product's stock state", () -> report.listData.stream().anyMatch(r -> "螺丝".equals(r.get("productname"))));
        // 自定义 with its dates left blank is not taken
        View menu = report.slidingMenu.getMenu();
        // Picks 自定义 and confirms with its dates left blank, which must raise a dialog asking for
        // both dates.
        menu.findViewById(R.id.ct_self).performClick();
        menu.findViewById(R.id.finish_btn).performClick();
        assertEquals("请选择开始日期和结束日期", StockTesting.dialogMessage());
    }
}
