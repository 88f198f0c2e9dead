package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.SalesActions;

/** Sale return: a stored sale picked from the sales list is returned, its goods go back into stock; it cannot be returned twice. */
@RunWith(RobolectricTestRunner.class)
public class SaleReturnTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;
    private String productId;
    private String saleId;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
        JsonObject product = SalesTesting.obj("ProductName", "可乐");
        product.addProperty("ContactId", shop);
        product.addProperty("ProductSalePrice", "3");
        product.addProperty("CurStoreCount", "20");
        productId = backend.server().store().insert("Product", "ProductId", product).get("ProductId").getAsString();
        JsonObject account = SalesTesting.obj("AccountName", "现金");
        account.addProperty("ContactId", shop);
        String accountId = backend.server().store().insert("Account", "AccountId", account).get("AccountId").getAsString();
        JsonObject sale = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'6',DiscMony:'6',"
                + "ListData:[{ProductName:'可乐',SaleCount:'2',SalePrice:'3',SaleAmt:'6',UnitRatio:'1'}]}").getAsJsonObject();
        sale.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", productId);
        sale.addProperty("ContactId", shop);
        sale.addProperty("AcId", accountId);
        sale.addProperty("SaleUser", backend.server().store().findFirst("User",
                r -> shop.equals(r.get("ContactId").getAsString())).get("UserId").getAsString());
        sale.addProperty("WarehouseId", backend.server().store().findFirst("Warehouse",
                r -> shop.equals(r.get("ContactId").getAsString())).get("WarehouseId").getAsString());
        saleId = SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
    }

    /** The return form with the sale picked in the sales list it opens (null when the list refuses the sale). */
    private SaleReturnAddActivity returnOfTheSale() {
        SaleReturnAddActivity form = SalesTesting.open(SaleReturnAddActivity.class, new Intent(WiseActions.SaleReturnAdd_Action));
        waitUntil("the form's defaults", () -> !((com.obbedor.app.core.views.FormEditText) form.findViewById(R.id.BillNo)).getText().isEmpty());
        while (shadowOf(form).getNextStartedActivity() != null) {
            // screens the login opened
        }
        form.findViewById(R.id.relation_sale).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(pick));
        waitUntil("the sale", () -> list.listData.stream().anyMatch(r -> saleId.equals(r.get("SaleId"))));
        int at = 0;
        while (list.listData.get(at).containsKey("ShowHead")) {
            at++;
        }
        list.onItemClick(null, null, at, 0);
        if (!list.isFinishing()) {
            return null;
        }
        shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        LinearLayout lines = form.findViewById(R.id.listView);
        waitUntil("the sale's lines", () -> lines.getChildCount() > 0);
        return form;
    }

    @Test
    public void returnTheSaleOnce() throws Exception {
        SaleReturnAddActivity form = returnOfTheSale();
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);

        JsonObject ret = backend.server().store().findFirst("SaleReturn", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals(saleId, ret.get("SaleId").getAsString());
        assertEquals("张三", ret.get("ClientName").getAsString());
        assertEquals("20", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());

        // nothing is left of the sale to return
        assertNull(returnOfTheSale());
        assertEquals("该单据已全部退货，不能再进行退货！", ShadowToast.getTextOfLatestToast());
    }
}
