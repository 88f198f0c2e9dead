package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.marketing.ProductAddLabelActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.OnlineActions;

/** Product labels: products picked on the add-label screen get the label; nothing picked is refused. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLabelTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void pickedProductGetsTheLabel() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "毛衣", "ProductState", "1",
                "IsShelf", "1");
        ProductAddLabelActivity add = open(ProductAddLabelActivity.class, new Intent().putExtra("Label", "热销"));
        waitUntil("the products listed", () -> add.listData.size() == 1);

        add.findViewById(R.id.btnSave).performClick();
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());

        View item = add.getListDataAdapter().getView(0, null, new FrameLayout(add));
        item.findViewById(R.id.rl_product).performClick();
        assertEquals(1, add.selectedDataList.size());
        add.findViewById(R.id.btnSave).performClick();
        waitUntil("the label saved", add::isFinishing);
        assertEquals("热销", OnlineActions.str(backend.server().store().find("Product", id), "ProductLabel"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("添加标签成功"));
    }
}
