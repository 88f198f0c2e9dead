package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.OrderCommodityDescActivity;
import com.obbedor.wise.seller.order.product.OrderCommodityImagePreviewActivity;
import com.obbedor.wise.seller.order.product.OrderProductPriceActivity;
import com.obbedor.wise.seller.order.product.OrderProductRelativeActivity;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Product pages opened from the product detail/edit page: prices by level, image preview, description, related products. */
@RunWith(RobolectricTestRunner.class)
public class OnlineProductPagesTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void levelPricesAreCheckedAndReturned() throws Exception {
        logIn(backend.server());
        UnitEntity unit = new UnitEntity();
        unit.setUnitName("件");
        unit.setLSPrice("99");
        OrderProductPriceActivity prices = open(OrderProductPriceActivity.class, new Intent()
                .putExtra("LaunchType", 0).putExtra("IsMultiUnit", false).putExtra("MainUnit", unit));

        ((EditView) prices.findViewById(R.id.ev_main_unit_pf1)).setText("8.8.8");
        ShadowAlertDialog.reset();
        prices.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("等级价一"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(!prices.isFinishing());

        ((EditView) prices.findViewById(R.id.ev_main_unit_pf1)).setText("88");
        prices.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertTrue(prices.isFinishing());
        UnitEntity back = (UnitEntity) shadowOf(prices).getResultIntent().getSerializableExtra("MainUnit");
        assertEquals("88", back.getPFPrice1());
        assertEquals("件", back.getUnitName());
    }

    @Test
    public void previewSetsTheShownImageAsMain() throws Exception {
        logIn(backend.server());
        ArrayList<OrderProductImageEntity> photos = new ArrayList<>();
        photos.add(new OrderProductImageEntity("http://127.0.0.1/a.jpg", ""));
        photos.add(new OrderProductImageEntity("http://127.0.0.1/b.jpg", ""));
        OrderCommodityImagePreviewActivity preview = open(OrderCommodityImagePreviewActivity.class,
                new Intent().putExtra("Location", 1).putExtra("Photos", photos));
        preview.findViewById(R.id.tv_set_main).performClick();
        assertEquals("设置主图成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(preview).getResultCode());
    }

    @Test
    public void descriptionOfTheProductIsShown() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductDesc", "<p>羊绒</p>");
        OrderCommodityDescActivity desc = open(OrderCommodityDescActivity.class, new Intent().putExtra("ProductId", id));
        WebView web = (WebView) desc.findViewById(R.id.webView);
        waitUntil("the description shown", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>羊绒</p>"));
    }

    @Test
    public void relatedProductsOfTheProductAreShown() throws Exception {
        String shop = logIn(backend.server());
        String dress = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "连衣裙", "ProductState", "1");
        String belt = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "腰带", "ProductState", "1",
                "PFPrice", "15", "ProductUnitName", "条");
        insert(backend.server(), shop, "ProductRelation", "RelateId", "ProductId", dress, "RelateProductId", belt);

        OrderProductRelativeActivity related = open(OrderProductRelativeActivity.class,
                new Intent().putExtra("LaunchType", 1).putExtra("ProductId", dress));
        LinearLayout rows = (LinearLayout) related.findViewById(R.id.ll_relative_list);
        waitUntil("the related product shown", () -> rows.getChildCount() == 1);
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tv_product_name)).getText().toString().contains("腰带"));
        related.finish();
    }
}
