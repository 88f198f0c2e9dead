package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.ContinuePayActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.SalesActions;

/** Sale: an open sale (nothing received yet) is paid later from its detail; without an account it is refused. */
@RunWith(RobolectricTestRunner.class)
public class ContinuePayTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    /** A sale of 30.00 with nothing received, stored through the sale action; its detail as the sale detail passes it on. */
    private JsonObject openSale(String accountId) throws Exception {
        JsonObject sale = JsonParser.parseString("{Client:'张三',SaleAmt:'30',ShouldPayAmt:'30',DiscMony:'0',"
                + "ListData:[{ProductId:'p',ProductName:'可乐',SaleCount:'10',SalePrice:'3',SaleAmt:'30'}]}").getAsJsonObject();
        sale.addProperty("ContactId", shop);
        sale.addProperty("AcId", accountId);
        String id = SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
        JsonObject q = SalesTesting.obj("SaleId", id);
        q.addProperty("ContactId", shop);
        return SalesTesting.post(SalesActions.ACT_SALE_BY_ID, q).getAsJsonObject("Data");
    }

    private ContinuePayActivity payScreen(JsonObject detail) {
        return SalesTesting.open(ContinuePayActivity.class,
                new Intent(WiseActions.ContinuePayActivity_Action).putExtra("SaleDetail", detail.toString()));
    }

    @Test
    public void payTheRest() throws Exception {
        String accountId = SalesTesting.account(backend.server(), shop);
        JsonObject detail = openSale(accountId);

        ContinuePayActivity pay = payScreen(detail);
        assertEquals("30.00", ((FormEditText) pay.findViewById(R.id.fareceAmt)).getText());
        ((FormEditText) pay.findViewById(R.id.realAmt)).setText("30");
        SalesTesting.clickLabel(pay, "完成");
        waitUntil("saved", pay::isFinishing);

        JsonObject stored = backend.server().store().find("Sale", detail.get("SaleId").getAsString());
        assertEquals("30.00", stored.get("ReceAmt").getAsString());
    }

    @Test
    public void noAccountIsRefused() throws Exception {
        JsonObject detail = openSale("");
        ContinuePayActivity pay = payScreen(detail);
        SalesTesting.clickLabel(pay, "完成");
        assertEquals("请选择结算账户。", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals("0.00", backend.server().store().find("Sale", detail.get("SaleId").getAsString()).get("ReceAmt").getAsString());
    }
}
