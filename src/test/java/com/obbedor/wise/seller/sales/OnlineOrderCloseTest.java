/*
 * Drives the close screen for a web-shop order against the stub backend. One test stores an order
 * straight into the backend store, types a reason, taps close, and checks that the stored order's
 * state became "7" and its reason was saved. The other opens the screen for an id that no stored
 * order has, and expects the backend's not-found message in a dialog with the screen left open.
 * The shop id returned by the log-in before each test is put on the order so it belongs to the
 * logged-in shop.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleCloseActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.SalesActions;

/** Online sales: an order of the web shop is closed with a reason; closing an unknown order is refused. */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrderCloseTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    private OrderOnlineSaleCloseActivity closeScreen(String saleId) {
        return SalesTesting.open(OrderOnlineSaleCloseActivity.class, new Intent().putExtra("SaleId", saleId));
    }

    @Test
    public void closeWithReason() {
        JsonObject web = JsonParser.parseString("{SaleNo:'WD1',ClientName:'网店客户',ShopOrderState:'2',SaleAmt:'8'}")
                .getAsJsonObject();
        web.addProperty("ContactId", shop);
        // The store returns the inserted record with its generated SaleId, and that id is the one
        // the close screen is opened with.
        String id = backend.server().store().insert("OnlineOrder", "SaleId", web).get("SaleId").getAsString();

        OrderOnlineSaleCloseActivity close = closeScreen(id);
        ((EditText) close.findViewById(R.id.et_close_reason)).setText("缺货");
        close.findViewById(R.id.btn_close).performClick();
        // The close is answered asynchronously, so the stored record is read only after the screen
        // has finished.
        waitUntil("closed", close::isFinishing);

        JsonObject stored = backend.server().store().find("OnlineOrder", id);
        assertEquals("7", stored.get("ShopOrderState").getAsString());
        assertEquals("缺货", stored.get("CloseReason").getAsString());
    }

    @Test
    public void unknownOrderIsRefused() {
        OrderOnlineSaleCloseActivity close = closeScreen("no-such-order");
        close.findViewById(R.id.btn_close).performClick();
        assertEquals(SalesActions.MSG_NOT_FOUND, SalesTesting.dialogMessage());
        // A refused close must keep the screen open so the reason can be changed.
        assertFalse(close.isFinishing());
    }
}
