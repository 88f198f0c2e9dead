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

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.WiseActions;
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

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void stockQueryShowsTheProductAndItsRunningAccount() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "12");
        JsonObject tran = obj("ContactId", shop, "WarehosueOutId", a, "WarehosueInId", b);
        JsonArray rows = new JsonArray();
        rows.add(obj("ProductId", product, "ProductName", "螺丝", "TranCount", "3"));
        tran.add("ListData", rows);
        call(backend.server(), StockActions.ACT_TRAN_SAVE, tran);

        // the stock query's detail of the product opens its running account
        new PurchasesActions().register(backend.server());
        InventoryQueryListActivity list = open(InventoryQueryListActivity.class, new Intent(WiseActions.InventoryQueryList_Action));
        waitUntil("the product listed", () -> list.listData.size() == 1);
        assertEquals("12", list.listData.get(0).get("CurStoreCount"));
        shadowOf(list).clearNextStartedActivities();
        list.onItemClick(list.listView, null, 0, 0);
        InventoryQueryDetailActivity detail = open(InventoryQueryDetailActivity.class, shadowOf(list).getNextStartedActivity());
        shadowOf(detail).clearNextStartedActivities();
        // the row answers once the product's stock is shown
        waitUntil("the running account opened", () -> {
            detail.findViewById(R.id.stock_running).performClick();
            return shadowOf(detail).peekNextStartedActivity() != null;
        });
        StockRunningListActivity running = open(StockRunningListActivity.class, shadowOf(detail).getNextStartedActivity());
        waitUntil("the transfer rows", () -> running.listData.stream().filter(r -> !r.containsKey(BusinessData.PARAM_ShowHead))
                .count() == 2);
        assertTrue(running.listData.stream().anyMatch(r -> "调拨入库".equals(r.get("BuinessName")) && "3".equals(r.get("BuinessInCount"))));
    }

    private StockAmongSobsActivity openAmongSobs(String productId) {
        Intent intent = new Intent(WiseActions.StockAmongSob_Action).putExtra("ProductId", productId)
                .putExtra("WarehouseId", "w1").putExtra("WarehouseName", "总仓").putExtra("UnitName", "个")
                .putExtra("TotalIOBalCount", 5.0).putExtra("IsDecimal", "0");
        return open(StockAmongSobsActivity.class, intent);
    }

    @Test
    public void stockAmongSobsShowsTheProductsStock() throws Exception {
        String shop = logIn(backend.server());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "12");
        StockAmongSobsActivity screen = openAmongSobs(product);
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.sob_list);
        waitUntil("the account sets", () -> rows.getChildCount() == 1);
        assertEquals("入:12个", ((TextView) rows.getChildAt(0).findViewById(R.id.in_count)).getText().toString());
        assertEquals("5个", ((TextView) screen.findViewById(R.id.total_count)).getText().toString());
    }

    @Test
    public void unknownProductShowsNoData() throws Exception {
        logIn(backend.server());
        StockAmongSobsActivity screen = openAmongSobs("none");
        waitUntil("no data", () -> screen.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
    }

    @Test
    public void stockWarningListsProductsOutsideTheirLimits() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "2",
                "LowestInventory", "5", "HighestInventory", "100");
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺母", "CurStoreCount", "50",
                "LowestInventory", "5", "HighestInventory", "100");
        StockWarningActivity warning = open(StockWarningActivity.class, new Intent(WiseActions.StockWarning_Action));
        waitUntil("the product below its limit", () -> warning.listData_one.size() == 1);
        assertEquals("螺丝", warning.listData_one.get(0).get("ProductName"));
        assertEquals("低于下限", warning.listData_one.get(0).get("StockWarning"));
    }

    @Test
    public void stockStateReportListsTheProducts() throws Exception {
        String shop = logIn(backend.server());
        new OnlineActions().register(backend.server());
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "12");
        StockStateActivity report = Robolectric.buildActivity(StockStateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StockStateActivity.class)).setup().get();
        waitUntil("the product's stock state", () -> report.listData.stream().anyMatch(r -> "螺丝".equals(r.get("productname"))));
    }
}
