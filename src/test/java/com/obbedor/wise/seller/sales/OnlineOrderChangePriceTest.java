/*
 * Tests the change-price screen reached from an online order's detail. changePrice places a
 * shopper's order of 2 pieces at price 5 through the place-order action, opens the order's detail,
 * clicks 改价 and opens the screen that click started. Each test then edits the first line in
 * ll_product_list and presses 完成, and checks either the stored order or the dialog message.
 * sentOrderIsRefused moves the order to state 4 in the store after the screen has loaded, so the
 * refusal comes on save.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.order.sale.OrderOnlineChangePriceActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleDetailActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.OnlineActions;

/**
 * Online sales: the price of a shopper's order not yet paid is changed (with an other fee); an order sent meanwhile is
 * refused; with discounts on the lines, the order's total shows and a cleared discounted price is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrderChangePriceTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    /** A shopper's order of 2 x 5.00 placed in the web store, paid by WeChat (waits for payment); the change-price screen its detail's 改价 opens. */
    private OrderOnlineChangePriceActivity changePrice() throws Exception {
        // The order is addressed by the shop's login phone, so it belongs to the shop that is
        // logged in.
        JsonObject order = SalesTesting.obj("ShopAccount", SalesTesting.PHONE);
        order.addProperty("PayWay", "1");
        // The product is created at price 5, which sets the line's starting price.
        JsonObject line = SalesTesting.obj("ProductId", SalesTesting.product(backend.server(), shop, "可乐", "5", "10"));
        line.addProperty("SaleCount", "2");
        order.add("ProductList", new JsonArray());
        order.getAsJsonArray("ProductList").add(line);
        // The place-order answer's Data is an object that carries the new order's SaleId.
        String id = SalesTesting.post(OnlineActions.ACT_PLACE_ORDER, order).getAsJsonObject("Data").get("SaleId").getAsString();
        OrderOnlineSaleDetailActivity detail = SalesTesting.open(OrderOnlineSaleDetailActivity.class,
                new Intent().putExtra("SaleId", id));
        // Settling lets the detail load the order before its shown 改价 label is searched for and
        // clicked.
        BackendRule.settle();
        SalesTesting.clickLabel(detail, "改价");
        return SalesTesting.open(OrderOnlineChangePriceActivity.class, shadowOf(detail).getNextStartedActivity());
    }

    /**
     * Only the first line's price field is edited; the order has just that one line.
     */
    private static void typePrice(OrderOnlineChangePriceActivity act, String price) {
        LinearLayout lines = (LinearLayout) act.findViewById(R.id.ll_product_list);
        ((EditText) lines.getChildAt(0).findViewById(R.id.price)).setText(price);
    }

    @Test
    public void changeThePrice() throws Exception {
        OrderOnlineChangePriceActivity act = changePrice();
        typePrice(act, "4");
        ((EditView) act.findViewById(R.id.ev_other_fee)).setText("5");
        SalesTesting.clickLabel(act, "完成");
        waitUntil("changed", act::isFinishing);
        // The filter accepts every record, so this finds the only order the test placed.
        JsonObject order = backend.server().store().findFirst("OnlineOrder", r -> true);
        JsonObject line = order.getAsJsonArray("ProductList").get(0).getAsJsonObject();
        // A price of 4 for 2 pieces gives SaleAmt 8.00, and the other fee of 5 is added to give 8
        // + 5 = 13.00 to receive.
        assertEquals(4.0, line.get("SalePrice").getAsDouble(), 0.001);
        assertEquals("8.00", order.get("SaleAmt").getAsString());
        assertEquals("13.00", order.get("FAReceAmt").getAsString());
    }

    @Test
    public void sentOrderIsRefused() throws Exception {
        OrderOnlineChangePriceActivity act = changePrice();
        // The state changes in the store after the screen has loaded, so the screen still offers
        // the change and the refusal comes on save.
        backend.server().store().update("OnlineOrder", backend.server().store().findFirst("OnlineOrder", r -> true)
                .get("SaleId").getAsString(), SalesTesting.obj("ShopOrderState", "4"));
        typePrice(act, "4");
        SalesTesting.clickLabel(act, "完成");
        assertEquals("当前订单状态不能改价", SalesTesting.dialogMessage());
    }

    @Test
    public void discountedLinesShowTheTotalAndAClearedDiscountedPriceIsRefused() throws Exception {
        // the shop's setting "discount on bill lines" switched on, then logged in again
        JsonObject on = new JsonObject();
        // The flag is written straight into the shop's SysConfig record, so the app sees it only
        // through the on-screen login that follows.
        on.addProperty("IsOpenSaleDetailDiscount", true);
        backend.server().store().update("SysConfig", backend.server().store().findFirst("SysConfig",
                r -> shop.equals(r.get("ContactId").getAsString())).get("SysConfigId").getAsString(), on);
        SalesTesting.logInOnScreen();
        OrderOnlineChangePriceActivity act = changePrice();
        // Before any edit, the total is 2 x 5 = 10.00.
        assertEquals("10.00", ((TextView) act.findViewById(R.id.tv_product_total_value)).getText().toString());

        LinearLayout lines = (LinearLayout) act.findViewById(R.id.ll_product_list);
        EditText discounted = (EditText) lines.getChildAt(0).findViewById(R.id.et_discount_price);
        discounted.requestFocus();
        discounted.setText("");
        SalesTesting.clickLabel(act, "完成");
        assertEquals("请输入折后单价。", SalesTesting.dialogMessage());
        // SaleAmt is still the unformatted 10 from placing the order, which shows the refused save
        // stored nothing.
        assertEquals("10", backend.server().store().findFirst("OnlineOrder", r -> true).get("SaleAmt").getAsString());
    }
}
