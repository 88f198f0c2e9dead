package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.order.sale.OrderOnlineChangePriceActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online sales: the price of an order not yet paid is changed; an order already sent is refused. */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrderChangePriceTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    /** A web order of 2 x 5.00 in the given state, and the change-price screen as the order detail opens it. */
    private OrderOnlineChangePriceActivity changePrice(String state) {
        JsonObject web = JsonParser.parseString("{SaleNo:'WD7',ClientName:'网店客户',SaleAmt:'10',FAReceAmt:'10',"
                + "OtherFee:'0',ProductList:[{Id:'l1',ProductId:'p',ProductName:'可乐',ProductUnit:'u',"
                + "ProductUnitName:'瓶',SaleCount:'2',SalePrice:'5',SaleAmt:'10',ProductLabel:'',ProductImg:''}]}").getAsJsonObject();
        web.addProperty("ContactId", shop);
        web.addProperty("ShopOrderState", state);
        JsonObject stored = backend.server().store().insert("OnlineOrder", "SaleId", web);
        return SalesTesting.open(OrderOnlineChangePriceActivity.class, new Intent()
                .putExtra("ProductList", stored.getAsJsonArray("ProductList").toString())
                .putExtra("SaleId", stored.get("SaleId").getAsString()).putExtra("OtherFee", "0")
                .putExtra("OrderNo", "WD7").putExtra("ContactName", "网店客户"));
    }

    private static void typePrice(OrderOnlineChangePriceActivity act, String price) {
        LinearLayout lines = (LinearLayout) act.findViewById(R.id.ll_product_list);
        ((EditText) lines.getChildAt(0).findViewById(R.id.price)).setText(price);
    }

    @Test
    public void changeThePrice() {
        OrderOnlineChangePriceActivity act = changePrice("1");
        typePrice(act, "4");
        SalesTesting.clickLabel(act, "完成");
        waitUntil("changed", act::isFinishing);
        JsonObject order = backend.server().store().findFirst("OnlineOrder", r -> true);
        JsonObject line = order.getAsJsonArray("ProductList").get(0).getAsJsonObject();
        assertEquals(4.0, line.get("SalePrice").getAsDouble(), 0.001);
        assertEquals("8.00", order.get("SaleAmt").getAsString());
    }

    @Test
    public void sentOrderIsRefused() {
        OrderOnlineChangePriceActivity act = changePrice("4");
        typePrice(act, "4");
        SalesTesting.clickLabel(act, "完成");
        assertEquals("当前订单状态不能改价", SalesTesting.dialogMessage());
    }
}
