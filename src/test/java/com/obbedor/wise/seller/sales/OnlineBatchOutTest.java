/*
 * Drives the batch shipping screen, reached through the online orders list's title-bar menu, and
 * checks which web-store orders it ships and how much stock it takes. takenOrder puts orders
 * straight into the store in state 3. batchOut opens the list, clicks the menu's second item,
 * checks the extras of the started intent and keeps the screen's controller in a field. The screen
 * keeps its selection in static fields of BatchOnlineOutActivity, so close() cancels the screen's
 * timer, destroys it and resets those statics after each test. Without that reset, a later test
 * would start with an earlier test's choices.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleListActivity;
import com.obbedor.wise.seller.salemodule.online.BatchOnlineOutActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Answer;
import stubs.backend.SalesActions;

/** Online sales: the batch screen, opened from the online orders list, ships the chosen web-store orders out of stock; shipping none is refused. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBatchOutTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;
    private String productId;
    /**
     * Set by batchOut so that close() can tear down the last screen opened; it stays null if a
     * test fails before opening one.
     */
    private ActivityController<BatchOnlineOutActivity> screen;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server(), "IsOpenIO");
        productId = SalesTesting.product(backend.server(), shop, "可乐", "4", "20");
    }

    @After
    public void close() {
        // The timer is null when no shipping was started, as nothingChosenIsRefused asserts;
        // otherwise it is cancelled so it cannot fire after the test.
        if (screen != null) {
            if (screen.get().timer != null) {
                screen.get().timer.cancel();
            }
            screen.pause().stop().destroy();
        }
        // These statics outlive the activity, so they are reset here to give the next test a
        // screen with nothing chosen.
        BatchOnlineOutActivity.selectCount = 0;
        BatchOnlineOutActivity.isAllSelect = false;
        BatchOnlineOutActivity.selectedDataList = null;
    }

    /** A web-store order taken and waiting to be sent (ShopOrderState 3) for count pieces of the product. */
    private String takenOrder(String no, int count) {
        // One product line at price 4, so SaleAmt and FAReceAmt come to 4 x count; a count of 2,
        // for example, gives 8.
        JsonObject web = JsonParser.parseString("{ClientName:'网店客户',ShopOrderState:'3',SaleDate:'2026-12-17 10:00:00',"
                + "ProductList:[{ProductName:'可乐',SalePrice:'4',UnitRatio:'1'}]}").getAsJsonObject();
        web.addProperty("SaleNo", no);
        web.addProperty("ContactId", shop);
        web.addProperty("SaleAmt", String.valueOf(4 * count));
        web.addProperty("FAReceAmt", String.valueOf(4 * count));
        JsonObject line = web.getAsJsonArray("ProductList").get(0).getAsJsonObject();
        line.addProperty("ProductId", productId);
        line.addProperty("SaleCount", String.valueOf(count));
        // The order is inserted straight into the store, so only the batch screen changes its
        // state.
        return backend.server().store().insert("OnlineOrder", "SaleId", web).get("SaleId").getAsString();
    }

    /** The batch screen as the online orders list's "更多" menu opens it ("批量发货出库", with stock in/out on). */
    private BatchOnlineOutActivity batchOut() {
        OrderOnlineSaleListActivity list = SalesTesting.open(OrderOnlineSaleListActivity.class,
                new Intent(WiseActions.OrderOnlineSaleList_Action));
        // Settling lets the list's own requests be answered before its started activities are
        // forgotten and the menu is opened.
        BackendRule.settle();
        SalesTesting.forgetStarted(list);
        SalesTesting.clickLabel(list, "更多");
        // The batch item is the popup's second child; the text check that follows fails if the
        // menu order differs.
        TextView item = (TextView) ((ViewGroup) ((TitleBarView) list.findViewById(R.id.titleBar)).popupWindow.getContentView()).getChildAt(1);
        assertEquals("批量发货出库", item.getText().toString());
        item.performClick();
        Intent it = shadowOf(list).getNextStartedActivity();
        // The list passes BatchType 2 and ShopOrderState 3, the same state that takenOrder gives
        // its orders.
        assertEquals(2, it.getIntExtra("BatchType", 0));
        assertEquals("3", it.getStringExtra("ShopOrderState"));
        screen = SalesTesting.controller(BatchOnlineOutActivity.class, it);
        return screen.get();
    }

    @Test
    public void chosenOrdersAreShippedOutOfStock() {
        String chosen = takenOrder("WD1", 2);
        String other = takenOrder("WD2", 5);
        BatchOnlineOutActivity batch = batchOut();
        // listData also holds head rows marked ShowHead, so only the other rows are counted: the
        // two orders.
        waitUntil("the orders", () -> batch.listData.stream().filter(r -> !r.containsKey("ShowHead")).count() == 2);

        int pos = SalesTesting.row(batch.listData, "SaleId", chosen);
        View row = batch.adapter.getView(pos, null, batch.listView);
        assertEquals("可乐", ((TextView) row.findViewById(R.id.tv_product_name_list)).getText().toString());
        // Clicking list_info chooses the order and raises the static selectCount to 1.
        row.findViewById(R.id.list_info).performClick();
        assertEquals(1, BatchOnlineOutActivity.selectCount);
        batch.findViewById(R.id.ioInBtn).performClick();
        waitUntil("shipped", batch::isFinishing);
        assertEquals("批量发货出库成功", ShadowToast.getTextOfLatestToast());

        // The shipped order moves from state 3 to 4 while the other stays at 3; the product's
        // stock of 20 loses the order's 2 pieces, leaving 18.
        assertEquals("4", backend.server().store().find("OnlineOrder", chosen).get("ShopOrderState").getAsString());
        assertEquals("3", backend.server().store().find("OnlineOrder", other).get("ShopOrderState").getAsString());
        assertEquals("18", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
    }

    @Test
    public void nothingChosenIsRefused() {
        String id = takenOrder("WD1", 2);
        BatchOnlineOutActivity batch = batchOut();
        waitUntil("the order", () -> batch.listData.stream().anyMatch(r -> id.equals(r.get("SaleId"))));
        batch.findViewById(R.id.ioInBtn).performClick();
        assertEquals("请先选中单据", ShadowToast.getTextOfLatestToast());
        // The refused press creates no timer.
        assertNull(batch.timer);
        assertFalse(batch.isFinishing());
        assertEquals("3", backend.server().store().find("OnlineOrder", id).get("ShopOrderState").getAsString());
    }

    @Test
    public void aBatchStateCountingNoOrdersEndsTheBatch() {
        // the server reports the batch's state as 0 of 0 orders
        backend.server().on(SalesActions.ACT_ONLINE_BATCH_STATE, p -> Answer.ok(JsonParser.parseString("{Index:'0',All:'0'}")));
        String id = takenOrder("WD1", 2);
        BatchOnlineOutActivity batch = batchOut();
        waitUntil("the order", () -> batch.listData.stream().anyMatch(r -> id.equals(r.get("SaleId"))));
        batch.adapter.getView(SalesTesting.row(batch.listData, "SaleId", id), null, batch.listView).findViewById(R.id.list_info).performClick();
        batch.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the batch ended", batch::isFinishing);
        assertEquals("批量发货出库成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedScreenStartsWithNothingChosen() {
        String id = takenOrder("WD1", 2);
        BatchOnlineOutActivity first = batchOut();
        waitUntil("the order", () -> first.listData.stream().anyMatch(r -> id.equals(r.get("SaleId"))));
        first.findViewById(R.id.selectAllBtn).performClick();
        // The first screen's select-all choice was made before it was destroyed, and close() has
        // not run yet, so the reopened screen shows whether it starts from nothing chosen by
        // itself.
        screen.pause().stop().destroy();

        BatchOnlineOutActivity batch = batchOut();
        waitUntil("the order", () -> batch.listData.stream().anyMatch(r -> id.equals(r.get("SaleId"))));
        batch.findViewById(R.id.ioInBtn).performClick();
        assertEquals("请先选中单据", ShadowToast.getTextOfLatestToast());
        // Select-all over the single listed order gives a count of 1, not a count carried over
        // from the first screen.
        batch.findViewById(R.id.selectAllBtn).performClick();
        assertEquals(1, BatchOnlineOutActivity.selectCount);
    }
}
