/*
 * Tests the sale-returns list against the stub backend. One test posts a return, opens the list by
 * its action and checks that it shows exactly one return row. It then opens the return's detail
 * from that row. The other saves a return of 2 pieces, which raises the product's stock from 20 to
 * 22. It voids the return by a long click and confirmed dialog, then checks that WriteBack became
 * "1" and the stock went back to 20. The list's controller is kept in a field so teardown can
 * destroy it.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.ReturnedSaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnDetailActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.SalesActions;

/** Sale returns: a stored return appears in the returns list opened from the home menu, and its detail opens from there; a return voided from the list. */
@RunWith(RobolectricTestRunner.class)
public class ReturnedSaleListTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;
    /**
     * Set only when a test opens the list, and used by the teardown.
     */
    private ActivityController<ReturnedSaleListActivity> screen;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    @After
    public void close() {
        // the returns list listens for the forms' reload events until it is destroyed
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private ReturnedSaleListActivity returnsList() {
        // Opened by its action string and through a controller, so the teardown can later take it
        // through pause, stop and destroy.
        screen = SalesTesting.controller(ReturnedSaleListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedSaleListActivity"));
        return screen.get();
    }

    @Test
    public void storedReturnIsListed() throws Exception {
        JsonObject ret = JsonParser.parseString("{ClientName:'张三',ShouldRetrunAmt:'6',RealReceAmt:'6',"
                + "ListData:[{ProductId:'p',ProductName:'可乐',ReturnCount:'2',ReturnPrice:'3',ReturnAmt:'6'}]}").getAsJsonObject();
        ret.addProperty("ContactId", shop);
        SalesTesting.post(SalesActions.ACT_RETURN_SAVE, ret);
        // The store holds only this return, so its first SaleReturn record is the one just posted.
        String returnNo = backend.server().store().findFirst("SaleReturn", r -> true).get("ReturnNo").getAsString();

        ReturnedSaleListActivity list = returnsList();
        waitUntil("the return", () -> list.listData.stream().anyMatch(r -> returnNo.equals(r.get("ReturnNo"))));
        // Header rows (ShowHead) are not counted; exactly one return row is expected.
        assertEquals(1, list.listData.stream().filter(r -> r.containsKey("ReturnId") && !r.containsKey("ShowHead")).count());

        // its detail, as a tap on the row opens it
        list.onItemClick(null, null, SalesTesting.row(list.listData, "ReturnNo", returnNo), 0);
        SaleReturnDetailActivity detail = SalesTesting.open(SaleReturnDetailActivity.class,
                shadowOf(list).getNextStartedActivity());
        // The client field is filled only when the detail's load answers.
        waitUntil("the detail", () -> "张三".equals(((FormEditText) detail.findViewById(R.id.client)).getText()));
        // The return's one line is shown as one child of the detail's list layout.
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.listView)).getChildCount());
    }

    @Test
    public void voidTheReturnFromTheList() throws Exception {
        // The product starts with 20 in stock.
        String productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        JsonObject ret = JsonParser.parseString("{ClientName:'张三',ShouldRetrunAmt:'6',RealReceAmt:'6',"
                + "ListData:[{ProductName:'可乐',ReturnCount:'2',ReturnPrice:'3',ReturnAmt:'6',UnitRatio:'1'}]}").getAsJsonObject();
        ret.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", productId);
        ret.addProperty("ContactId", shop);
        // The save's answer carries the new return's id in Data.
        String id = SalesTesting.post(SalesActions.ACT_RETURN_SAVE, ret).get("Data").getAsString();
        // Saving the return of 2 raises the stock from 20 to 22.
        assertEquals("22", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());

        ReturnedSaleListActivity list = returnsList();
        waitUntil("the return", () -> list.listData.stream().anyMatch(r -> id.equals(r.get("ReturnId"))));
        // The list's remaining load is let in before the long click, so the click acts on settled
        // rows.
        BackendRule.settle();
        list.onItemLongClick(null, null, SalesTesting.row(list.listData, "ReturnId", id), 0);
        assertEquals("确定要作废这条单据么？", SalesTesting.dialogMessage());
        // Confirming the dialog sends the void.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("voided", () -> "1".equals(backend.server().store().find("SaleReturn", id).get("WriteBack").getAsString()));
        // Voiding takes the 2 back out again: 22 becomes 20.
        assertEquals("20", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
    }
}
