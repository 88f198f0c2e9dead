package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.goods.PtSaleListActivity;
import com.obbedor.wise.seller.order.promotion.AddPTActivity;
import com.obbedor.wise.seller.order.promotion.AddPromotionMessage;
import com.obbedor.wise.seller.order.promotion.BarginPriceAddOrderActivity;
import com.obbedor.wise.seller.order.promotion.PromotionActivityList;
import com.obbedor.wise.seller.order.promotion.PromotionDetail;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Promotions: special price and set meals with their message, saved, listed, shown; a product twice in one period refused. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePromotionTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private static Map<String, Object> row(String productId) {
        Map<String, Object> row = new HashMap<>();
        for (String[] kv : new String[][] {{"ProductId", productId}, {"ProductUnit", "u1"}, {"ProductUnitName", "件"},
                {"UnitName", "件"}, {"ProductName", "衬衫"}, {"ProductForm", ""}, {"PropertyList", ""}, {"IsDecimal", "0"},
                {"ProductImg", ""}, {"SalePrice", "99"}, {"OldPrice", "99"}, {"SpecialPrice", "59"}}) {
            row.put(kv[0], kv[1]);
        }
        return row;
    }

    @Test
    public void setMealWithItsPackageIsSavedAndItsSalesListed() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "衬衫", "ProductState", "1");
        BarginPriceAddOrderActivity add = open(BarginPriceAddOrderActivity.class,
                new Intent().putExtra("activityType", "2"));
        ((FormEditText) add.findViewById(R.id.name)).setText("夏日套餐");

        add.findViewById(R.id.add_product).performClick();
        AddPTActivity pack = open(AddPTActivity.class, shadowOf(add).getNextStartedActivity());
        waitUntil("the package number", () -> !((FormEditText) pack.findViewById(R.id.number)).getText().isEmpty());
        pack.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("套餐名称"));
        ((FormEditText) pack.findViewById(R.id.name)).setText("衬衫两件");
        ((FormEditText) pack.findViewById(R.id.price)).setText("150");
        pack.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        Map<String, Object> part = row(id);
        part.put("SaleCount", "2");
        AddPTActivity.listData.add(part);
        pack.onActivityResult(4, 1, null);
        pack.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertTrue(pack.isFinishing());
        add.onActivityResult(4, shadowOf(pack).getResultCode(), null);

        add.findViewById(R.id.add_message).performClick();
        AddPromotionMessage message = open(AddPromotionMessage.class, shadowOf(add).getNextStartedActivity());
        ((FormRemarkEditText) message.findViewById(R.id.describe)).setText("两件立减");
        message.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        add.onActivityResult(12, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
        add.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the set meal saved", add::isFinishing);

        JsonObject saved = backend.server().store().findFirst("Promotion", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals("2", saved.get("ActivityType").getAsString());
        JsonObject meal = saved.getAsJsonArray("BillDetails").get(0).getAsJsonObject();
        assertEquals("衬衫两件", meal.get("PTName").getAsString());
        String ptId = meal.get("PTId").getAsString();
        assertTrue(!ptId.isEmpty());

        JsonObject sale = OnlineTesting.obj("SaleNo", "XS7", "SaleAmt", "150", "ClientName", "张三");
        com.google.gson.JsonArray lines = new com.google.gson.JsonArray();
        lines.add(OnlineTesting.obj("PTId", ptId, "SaleCount", "1"));
        sale.add("SaleDetails", lines);
        sale.addProperty("ContactId", shop);
        backend.server().store().insert("Sale", "SaleId", sale);
        PtSaleListActivity sales = open(PtSaleListActivity.class, new Intent().putExtra("PTId", ptId));
        waitUntil("the sale of the set meal listed", () -> sales.listData.size() == 1);
        assertEquals("XS7", sales.listData.get(0).get("BusinessNo"));
        sales.finish();
    }

    /** The add screen as the promotion list opens it, with one product picked and the message written. */
    private BarginPriceAddOrderActivity fill(String productId, String name) {
        BarginPriceAddOrderActivity add = open(BarginPriceAddOrderActivity.class,
                new Intent().putExtra("activityType", "1"));
        ((FormEditText) add.findViewById(R.id.name)).setText(name);
        BarginPriceAddOrderActivity.addProductInforToListData(row(productId));
        add.onActivityResult(4, 1, null);

        add.findViewById(R.id.add_message).performClick();
        Intent toMessage = shadowOf(add).getNextStartedActivity();
        AddPromotionMessage message = open(AddPromotionMessage.class, toMessage);
        message.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertEquals("请填写活动描述", ShadowToast.getTextOfLatestToast());
        ((FormRemarkEditText) message.findViewById(R.id.describe)).setText("全场特价");
        message.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertTrue(message.isFinishing());
        add.onActivityResult(12, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
        return add;
    }

    @Test
    public void specialPriceIsSavedListedAndRefusedTwiceInOnePeriod() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "衬衫", "ProductState", "1");

        BarginPriceAddOrderActivity add = fill(id, "双十二特价");
        add.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the activity saved", add::isFinishing);
        List<JsonObject> saved = backend.server().store().filter("Promotion", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals(1, saved.size());
        assertEquals("全场特价", saved.get(0).get("ActivityRemark").getAsString());
        assertEquals("59", saved.get(0).getAsJsonArray("BillDetails").get(0).getAsJsonObject().get("SpecialPrice").getAsString());

        PromotionActivityList list = open(PromotionActivityList.class, new Intent().putExtra("activityType", "1"));
        waitUntil("the running activity listed", () -> list.listData_one.size() == 1);
        assertEquals("双十二特价", list.listData_one.get(0).get("ActivityName"));
        list.onItemClick(null, null, 0, 0);
        PromotionDetail detail = open(PromotionDetail.class, shadowOf(list).getNextStartedActivity());
        TextView description = (TextView) detail.findViewById(R.id.promotion_decrible);
        waitUntil("the activity's detail", () -> "全场特价".equals(description.getText().toString()));
        detail.finish();

        BarginPriceAddOrderActivity again = fill(id, "重复特价");
        again.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the product in the other activity refused",
                () -> "列表中标红商品参与了同一时段内的其他活动，请移除后再保存".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!again.isFinishing());
        assertEquals(1, backend.server().store().filter("Promotion", r -> shop.equals(r.get("ContactId").getAsString())).size());
        again.finish();
        list.finish();
    }
}
