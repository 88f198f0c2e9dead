package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.stock.OrderStockInOutStatisticsActivity;
import com.obbedor.wise.seller.order.stock.OrderStockQueryActivity;
import com.obbedor.wise.seller.stock.OrderStockRunningActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stock query of the online-order module, the in/out statistics of one product and its running account. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStockTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void stockQueryListsStockAndOpensInOutStatistics() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductCode", "SP09",
                "ProductUnitName", "条", "CurStoreCount", "7", "ProductCostPrice", "10", "ProductSalePrice", "25",
                "ProductState", "1");
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "手套", "CurStoreCount", "0",
                "ProductState", "1");
        JsonObject sale = OnlineTesting.obj("SaleNo", "XS9", "SaleDate", "2026-01-05");
        JsonArray lines = new JsonArray();
        lines.add(OnlineTesting.obj("ProductId", id, "SaleCount", "3"));
        sale.add("SaleDetails", lines);
        sale.addProperty("ContactId", shop);
        backend.server().store().insert("Sale", "SaleId", sale);

        OrderStockQueryActivity query = open(OrderStockQueryActivity.class, new Intent());
        waitUntil("the stock listed", () -> query.listData.size() == 1);
        assertEquals("围巾", query.listData.get(0).get("productname"));
        assertEquals("7", String.valueOf(query.listData.get(0).get("currentstockcount")));
        assertEquals("3", String.valueOf(query.listData.get(0).get("outstockcount")));
        assertEquals("70", ((TextView) query.findViewById(R.id.totalAmt)).getText().toString().replace(",", "")
                .replaceAll("\\.0+$", ""));

        query.onItemClick(null, null, 0, 0);
        Intent next = shadowOf(query).getNextStartedActivity();
        assertEquals(OrderStockInOutStatisticsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("ProductId"));
        assertEquals("3", next.getStringExtra("OutputStockCount"));
        OrderStockInOutStatisticsActivity stats = open(OrderStockInOutStatisticsActivity.class, next);
        assertEquals(id, stats.getIntent().getStringExtra("ProductId"));

        stats.findViewById(R.id.stock_running).performClick();
        Intent toRunning = shadowOf(stats).getNextStartedActivity();
        assertEquals(OrderStockRunningActivity.class.getName(), toRunning.getComponent().getClassName());
        OrderStockRunningActivity running = open(OrderStockRunningActivity.class, toRunning);
        waitUntil("the sale in the running account", () -> running.listData.size() >= 1);
        assertTrue(running.listData.toString().contains("XS9"));
        running.finish();
        stats.finish();
        query.finish();
    }
}
