package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.ReturnedSaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnDetailActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.SalesActions;

/** Sale returns: a stored return appears in the returns list opened from the home menu, and its detail opens from there. */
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

        // its detail, as a tap on the row opens it
        list.onItemClick(null, null, SalesTesting.row(list.listData, "ReturnNo", returnNo), 0);
        SaleReturnDetailActivity detail = SalesTesting.open(SaleReturnDetailActivity.class,
                shadowOf(list).getNextStartedActivity());
        waitUntil("the detail", () -> "张三".equals(((FormEditText) detail.findViewById(R.id.client)).getText()));
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.listView)).getChildCount());
    }
}
