package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.io.out.BatchIOOutActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StockActions;

/** Job 3: purchase returns and sales waiting for stock out are stocked out together. */
@RunWith(RobolectricTestRunner.class)
public class BatchOutJobTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void waitingBillsAreStockedOutTogether() throws Exception {
        String shop = logIn(backend.server());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "10");
        String wh = StockTesting.mainWarehouse(backend.server(), shop);
        StockTesting.stock(backend.server(), product, wh, "10");
        JsonObject bill = StockTesting.obj("ContactId", shop, "ReturnNo", "JT0001", "ReturnDate", "2026-12-17 09:00:00",
                "SupplierName", "供应商甲", "WarehouseId", wh, "WarehouseName", "总仓", "IOState", "1", "WriteBack", "0");
        JsonArray rows = new JsonArray();
        rows.add(StockTesting.obj("ProductId", product, "ReturnCount", "2"));
        bill.add("BuyDetails", rows);
        String returnId = backend.server().store().insert("BuyReturn", "ReturnId", bill).get("ReturnId").getAsString();
        // a sale saved with stock in/out on waits too
        JsonObject sale = StockTesting.obj("ContactId", shop, "SaleNo", "XS0001", "SaleDate", "2026-12-17 10:00:00",
                "ClientName", "张三", "WarehouseId", wh, "IOState", "1", "WriteBack", "0");
        JsonArray lines = new JsonArray();
        lines.add(StockTesting.obj("ProductId", product, "SaleCount", "3"));
        sale.add("SaleDetails", lines);
        String saleId = backend.server().store().insert("Sale", "SaleId", sale).get("SaleId").getAsString();

        // the server check the program runs before any online-only work
        assertTrue(CheckNetTask.canConnectServer());
        // all ticked on a screen that is then left: the next one starts with nothing chosen
        ActivityController<BatchIOOutActivity> left = StockTesting.controller(BatchIOOutActivity.class,
                new Intent(WiseActions.BatchIOOut_Action));
        waitUntil("the waiting bills", () -> left.get().listData.size() == 3);
        left.get().findViewById(R.id.selectAllBtn).performClick();
        left.pause().stop().destroy();
        BatchIOOutActivity screen = open(BatchIOOutActivity.class, new Intent(WiseActions.BatchIOOut_Action));
        waitUntil("the waiting bills", () -> screen.listData.size() == 3);
        screen.findViewById(R.id.ioInBtn).performClick();
        assertEquals("请先选中单据", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.selectAllBtn).performClick();
        screen.findViewById(R.id.ioInBtn).performClick();
        // the screen's answer step stops its progress polling and closes the screen; a test that
        // ended before it would leave the polling timer showing progress dialogs in later tests
        waitUntil("the batch answered", screen::isFinishing);
        assertEquals("0", StockActions.str(backend.server().store().find("BuyReturn", returnId), "IOState"));
        assertEquals("0", StockActions.str(backend.server().store().find("Sale", saleId), "IOState"));
        assertEquals("5", StockTesting.stockOf(backend.server(), product, wh));
    }
}
