/*
 * Checks product labels on the online-order screens: picking products on the add-label screen
 * stores the label on them, an empty pick is refused, a failed search can be retried, and the
 * label main screen adds and removes labels. Each test stores on-shelf products, opens a screen
 * with its label extra, then waits for the asynchronous lists or the stored ProductLabel. One test
 * swaps the product-list action on the server for a failing one and puts the saved action back.
 */
package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.marketing.ProductAddLabelActivity;
import com.obbedor.wise.seller.order.marketing.ProductLabelMainActivity;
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

    /**
     * A new rule per test, so the swapped product-list action does not carry over.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void pickedProductGetsTheLabel() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "毛衣", "ProductState", "1",
                "IsShelf", "1");
        // The Label extra names the label to give; the screen lists the shop's on-shelf products.
        ProductAddLabelActivity add = open(ProductAddLabelActivity.class, new Intent().putExtra("Label", "热销"));
        waitUntil("the products listed", () -> add.listData.size() == 1);

        add.findViewById(R.id.btnSave).performClick();
        // Save with nothing picked is refused with a toast.
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());

        // Builds the first row from the adapter with a throwaway parent, so its click can be
        // fired.
        View item = add.getListDataAdapter().getView(0, null, new FrameLayout(add));
        item.findViewById(R.id.rl_product).performClick();
        // Clicking the row adds that product to selectedDataList.
        assertEquals(1, add.selectedDataList.size());
        add.findViewById(R.id.btnSave).performClick();
        waitUntil("the label saved", add::isFinishing);
        // The stored product now carries 热销 as its ProductLabel.
        assertEquals("热销", OnlineActions.str(backend.server().store().find("Product", id), "ProductLabel"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("添加标签成功"));
    }

    @Test
    public void searchWorksAgainAfterAFailedSearch() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "毛衣", "ProductState", "1", "IsShelf", "1");
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductState", "1", "IsShelf", "1");
        ProductAddLabelActivity add = open(ProductAddLabelActivity.class, new Intent().putExtra("Label", "热销"));
        waitUntil("the products listed", () -> add.listData.size() == 2);
        // Keeps the normal product-list action so it can be put back after the failure.
        stubs.backend.BackendServer.Action list = backend.server().action(stubs.backend.BaseDataActions.ACT_PRODUCT_LIST);
        // Every product-list request now fails with 网络异常.
        backend.server().on(stubs.backend.BaseDataActions.ACT_PRODUCT_LIST, p -> stubs.backend.Answer.fail("网络异常"));
        add.et_key.setText("毛衣");
        add.et_key.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Settles so the failed search has been handled before the action is restored.
        BackendRule.settle();

        // With the normal action back, the same search must succeed and narrow the list to the one
        // matching product.
        backend.server().on(stubs.backend.BaseDataActions.ACT_PRODUCT_LIST, list);
        add.et_key.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the sweater found", () -> add.listData.size() == 1);
    }

    @Test
    public void labelTabsAddAndRemoveWork() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "毛衣", "ProductState", "1",
                "IsShelf", "1", "ProductLabel", "新品");
        ProductLabelMainActivity labels = open(ProductLabelMainActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ProductLabelMainActivity"));
        // The btn_hot tab lists the product stored with label 新品 in listData_two, and the add
        // button then reads 添加新品.
        labels.findViewById(R.id.btn_hot).performClick();
        waitUntil("the new products listed", () -> labels.listData_two.size() == 1);
        Button add = (Button) labels.findViewById(R.id.btn_add);
        assertEquals("添加新品", add.getText().toString());
        add.performClick();
        // The add button opens the add-label screen with the tab's label 新品 as its extra.
        Intent toAdd = shadowOf(labels).getNextStartedActivity();
        assertEquals(ProductAddLabelActivity.class.getName(), toAdd.getComponent().getClassName());
        assertEquals("新品", toAdd.getStringExtra("Label"));

        // 移除 switches the screen into remove state, where a row click picks that row for removal.
        OnlineTesting.byText(labels.findViewById(R.id.rl_bottom), "移除").performClick();
        assertTrue(labels.isRemoveState());
        labels.adapter_two.getView(0, null, new FrameLayout(labels)).findViewById(R.id.rl_main).performClick();
        OnlineTesting.byText(labels.findViewById(R.id.rl_bottom), "确认移除").performClick();
        // Confirming clears the label, so the stored ProductLabel becomes an empty string.
        waitUntil("the label removed", () -> OnlineActions.str(backend.server().store().find("Product", id), "ProductLabel").isEmpty());
        labels.finish();
    }
}
