/*
 * Robolectric test that saves a one-line sale through the stubbed back end, reads the stored
 * line's id back, opens the product-line screen on that sale and line, and checks the name and
 * unit it shows. Each test gets a fresh BackendRule, and the @Before log-in runs first to supply
 * the shop id that every posted sale carries as ContactId.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailProductActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.SalesActions;

/** Sale detail: a product line of a stored sale is shown. */
@RunWith(RobolectricTestRunner.class)
public class SaleDetailProductTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    /**
     * The intent carries "Type" "1", the sale id as BillId and the line id as BusiDetailId. Its
     * fixed ProductId "p" is the product id used in the posted sale's line.
     */
    private SaleDetailProductActivity lineScreen(String saleId, String lineId) {
        return SalesTesting.open(SaleDetailProductActivity.class, new Intent(WiseActions.SaleDetailProduct_Action)
                .putExtra("Type", "1").putExtra("BillId", saleId).putExtra("BusiDetailId", lineId).putExtra("ProductId", "p"));
    }

    @Test
    public void showsTheLine() throws Exception {
        // Gson's parser accepts this lenient JSON, with single quotes and unquoted keys. The
        // line's amount is 3 × 2.5 = 7.5, which is the sale's ShouldPayAmt and DiscMony.
        JsonObject sale = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'7.5',DiscMony:'7.5',"
                + "ListData:[{ProductId:'p',ProductName:'可乐',ProductUnitName:'瓶',SaleCount:'3',SalePrice:'2.5',SaleAmt:'7.5'}]}")
                .getAsJsonObject();
        sale.addProperty("ContactId", shop);
        String id = SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
        // The save answer's Data holds only the sale id, so the line id is read from the store.
        // There the saved lines sit under SaleDetails, not under the posted ListData.
        String lineId = backend.server().store().find("Sale", id).getAsJsonArray("SaleDetails").get(0)
                .getAsJsonObject().get("Id").getAsString();

        SaleDetailProductActivity line = lineScreen(id, lineId);
        // The name is polled until the back end's answer fills the screen. The unit is checked
        // only after that, on the assumption that it arrives with the same answer.
        waitUntil("the line", () -> "可乐".contentEquals(((TextView) line.findViewById(R.id.product_name)).getText()));
        assertEquals("瓶", ((FormEditText) line.findViewById(R.id.unitName)).getText());
    }
}
