/*
 * Saves a transfer of one product between two warehouses through the back-end save action, then
 * opens the product's running-account screen for the receiving warehouse. It checks that the
 * screen lists that transfer once, as 3 coming in, and that clicking its row starts the transfer
 * detail screen with the transfer's id. Records go straight into the server's store, and waitUntil
 * idles the main looper until the screen's asynchronous answer has filled listData.
 */
package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.call;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.stock.StockRunningActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.backend.StockActions;

/** Job 2: the stock running account of a product lists the bills that moved it; a row opens its bill. */
@RunWith(RobolectricTestRunner.class)
public class StockRunningJobTest {

    /**
     * Each test gets a new server on a free port and a reset of the shared static screen state, so
     * listData holds only this test's rows.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void runningAccountListsTheTransferAndOpensIt() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "12");
        // Out of a and into b; the screen below is opened for b, so the transfer must show there
        // as stock coming in.
        JsonObject tran = obj("ContactId", shop, "WarehosueOutId", a, "WarehosueInId", b);
        JsonArray rows = new JsonArray();
        rows.add(obj("ProductId", product, "ProductName", "螺丝", "TranCount", "3"));
        tran.add("ListData", rows);
        call(backend.server(), StockActions.ACT_TRAN_SAVE, tran);
        // The store holds only this transfer, so the first match is it; its id is what the row
        // click must pass on.
        String tranId = backend.server().store().findFirst("Transfer", r -> true).get("TranId").getAsString();

        StockRunningActivity running = open(StockRunningActivity.class, new Intent(WiseActions.StockRunning_Action)
                .putExtra("ProductId", product).putExtra("ProductName", "螺丝").putExtra("WarehouseId", b)
                .putExtra("WarehouseName", "门店仓").putExtra("IsDecimal", "0"));
        assertEquals("螺丝", ((TextView) running.findViewById(R.id.product_name)).getText().toString());
        // Rows carrying PARAM_ShowHead are headings; the wait is for a movement row with the
        // transfer-in business name.
        waitUntil("the transfer in", () -> running.listData.stream()
                .anyMatch(r -> !r.containsKey(BusinessData.PARAM_ShowHead) && "调拨入库".equals(r.get("buinessname"))));
        // Headings come first, so this counts them to reach the first movement row: with one
        // heading at index 0 it stops at 1.
        int at = 0;
        for (Map<String, Object> r : running.listData) {
            if (!r.containsKey(BusinessData.PARAM_ShowHead)) {
                break;
            }
            at++;
        }
        // The 3 coming into b is the TranCount of the saved line.
        assertEquals("3", running.listData.get(at).get("realincount"));
        assertEquals(1, running.listData.stream().filter(r -> !r.containsKey(BusinessData.PARAM_ShowHead)).count());

        // The position passed is the listData index found above; the view and parent are passed as
        // null.
        running.onItemClick(null, null, at, 0);
        Intent opened = shadowOf(running).getNextStartedActivity();
        assertEquals(WiseActions.TransferDetail_Action, opened.getAction());
        assertEquals(tranId, opened.getStringExtra("TranId"));
    }
}
