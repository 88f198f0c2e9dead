package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.wise.seller.activity.goods.sale.ReturnedSaleListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.SalesActions;

/** Sale returns: a stored return appears in the returns list opened from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class ReturnedSaleListTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    @Test
    public void storedReturnIsListed() throws Exception {
        JsonObject ret = JsonParser.parseString("{ClientName:'张三',ShouldRetrunAmt:'6',RealReceAmt:'6',"
                + "ListData:[{ProductId:'p',ProductName:'可乐',ReturnCount:'2',ReturnPrice:'3',ReturnAmt:'6'}]}").getAsJsonObject();
        ret.addProperty("ContactId", shop);
        SalesTesting.post(SalesActions.ACT_RETURN_SAVE, ret);
        String returnNo = backend.server().store().findFirst("SaleReturn", r -> true).get("ReturnNo").getAsString();

        ReturnedSaleListActivity list = SalesTesting.open(ReturnedSaleListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedSaleListActivity"));
        waitUntil("the return", () -> list.listData.stream().anyMatch(r -> returnNo.equals(r.get("ReturnNo"))));
        assertEquals(1, list.listData.stream().filter(r -> r.containsKey("ReturnId") && !r.containsKey("ShowHead")).count());
    }
}
