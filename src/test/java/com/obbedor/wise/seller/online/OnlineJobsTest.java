/*
 * Runs the online-order screens against the backend that BackendRule serves: the order home
 * reached from the login, product detail and product add, notices, the online store setting and an
 * order placed by a shopper. Tests log in through OnlineTesting, store rows directly or post
 * actions, open screens, then poll with waitUntil or drain pending requests with
 * BackendRule.settle before asserting. Private screen state is read by reflection where no
 * accessor exists. The static LoginActivity.IsCanEditData flag is shared across tests and is
 * restored in a finally block after it is changed.
 */
package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.main.OrderMainActivity;
import com.obbedor.wise.seller.order.main.fragments.OrderMainFragment;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.order.promotion.NoticeAddActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleDetailActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleListActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleProductActivity;
import com.obbedor.wise.seller.order.promotion.NoticeOrderListActivity;
import com.obbedor.wise.seller.order.setting.onlinestore.OnlineStoreSettingActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.backend.OnlineActions;

/** The online-order jobs: order home (from the login), product pages, promotions (notices), online store settings. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

    /**
     * A new rule per test; its server store backs every insert and every screen's requests.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void loginOpensTheOrderHomeWithTrendQuickMenusAndSettings() throws Exception {
        String shop = logIn(backend.server());
        // Today's date in the yyyy-MM-dd form of SaleDate, so the inserted sale falls on today in
        // the home trend.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        insert(backend.server(), shop, "Sale", "SaleId", "SaleNo", "XS1", "SaleDate", today, "SaleAmt", "120", "TotalAmt", "120");
        // logIn keeps the intent the login started in OnlineTesting.home; the test checks it
        // targets the order home, then builds that screen from it.
        assertEquals(OrderMainActivity.class.getName(), OnlineTesting.home.getComponent().getClassName());
        OrderMainActivity home = Robolectric.buildActivity(OrderMainActivity.class, OnlineTesting.home).setup().get();
        OrderMainFragment fragment = (OrderMainFragment) home.getSupportFragmentManager().getFragments().get(0);
        // offlineSaleAmounts is private, so it is read by reflection; index 6 is expected to hold
        // today's amount, 120 from the sale just stored.
        java.lang.reflect.Field amounts = OrderMainFragment.class.getDeclaredField("offlineSaleAmounts");
        amounts.setAccessible(true);
        waitUntil("today's sales in the trend", () -> {
            try {
                return ((int[]) amounts.get(fragment))[6] == 120;
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so it is wrapped in an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        // a first visit lists the default quick menus; the sale menu shows the latest sale
        TextView sale = (TextView) tile(home, "销售").findViewById(R.id.quick_menu_content);
        waitUntil("the latest sale on the sale menu", () -> sale.getText().toString().startsWith("最近新增销售"));
        // On a first visit the default quick menus start with 商品.
        assertEquals("商品", title(((LinearLayout) home.findViewById(R.id.quick_menu_list)).getChildAt(0)));

        // only what the left menu opens below
        forgetStarted(home);
        home.menuroot.findViewById(R.id.main_sliding_menu_setting).performClick();
        assertEquals(WiseActions.settingActivity_Action, shadowOf(home).getNextStartedActivity().getAction());
        // Finishes the screen built here by hand, since open was not used for it.
        home.finish();
    }

    /**
     * Reads the quick_menu_title text of one quick menu row.
     */
    private static String title(View menu) {
        return ((TextView) menu.findViewById(R.id.quick_menu_title)).getText().toString();
    }

    /**
     * Scans the children of quick_menu_list in order and returns the first row whose title equals
     * name; a missing name fails the test at once.
     */
    private static View tile(OrderMainActivity home, String name) {
        LinearLayout menus = (LinearLayout) home.findViewById(R.id.quick_menu_list);
        for (int i = 0; i < menus.getChildCount(); i++) {
            if (name.equals(title(menus.getChildAt(i)))) {
                return menus.getChildAt(i);
            }
        }
        throw new AssertionError("no quick menu " + name);
    }

    @Test
    public void orderHomeQuickMenuOpensTheOnlineStockQueryAndRefusesAddsOnASealedSet() throws Exception {
        logIn(backend.server());
        // Asserts the server counts as reachable before the tiles are used.
        assertTrue(CheckNetTask.canConnectServer());
        OrderMainActivity home = Robolectric.buildActivity(OrderMainActivity.class, OnlineTesting.home).setup().get();
        tile(home, "库存查询").findViewById(R.id.quick_menu_main).performClick();
        assertEquals("com.obbedor.wise.seller.order.action.OrderStockQueryActivity",
                shadowOf(home).getNextStartedActivity().getAction());
        // Clearing the static flag stands for a sealed account set; the finally block sets it back
        // to true so later tests can still edit.
        LoginActivity.IsCanEditData = false;
        try {
            tile(home, "销售").findViewById(R.id.quick_menu_add_btn).performClick();
            assertEquals("当前为已结存账套，不可做任何改动", ShadowToast.getTextOfLatestToast());
            // The refused add starts no screen.
            assertEquals(null, shadowOf(home).getNextStartedActivity());
        } finally {
            LoginActivity.IsCanEditData = true;
        }
        home.finish();
    }

    @Test
    public void productDetailShowsTheStoredProduct() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "连衣裙", "ProductCode", "SP01",
                "ProductUnitName", "件", "ProductDesc", "纯棉");
        OrderCommodityInfoActivity detail = open(OrderCommodityInfoActivity.class,
                new Intent().putExtra("Mode", 2).putExtra("ProductId", id));
        TextView name = (TextView) detail.findViewById(R.id.tv_commodity_name);
        waitUntil("the product's name", () -> name.getText().toString().contains("连衣裙"));
        // The loaded entity carries the stored product's id and its main unit 件.
        assertEquals(id, detail.getCommodityInfoEntity().getCommodityId());
        assertEquals("件", detail.getCommodityInfoEntity().getMainUnit().getUnitName());
    }

    @Test
    public void newProductIsSavedAfterTheRequiredFields() throws Exception {
        String shop = logIn(backend.server());
        OrderCommodityInfoActivity add = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 0));
        // the form's own queries answered first: their progress dialog is not shown over the refusal
        BackendRule.settle();
        // Drops earlier dialogs so the check below can only match one shown after the click.
        ShadowAlertDialog.reset();
        add.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        // The refusal may come as a toast or as an alert dialog; either must mention 商品名称.
        waitUntil("the missing name refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("商品名称")
                || ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(org.robolectric.Shadows
                .shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("商品名称"));
        // Nothing was saved for this shop after the refused click.
        assertTrue(backend.server().store().filter("Product", r -> shop.equals(r.get("ContactId").getAsString())).isEmpty());
        // The required fields are set on the form's entity directly rather than typed into views.
        add.getCommodityInfoEntity().setCommodityName("衬衫");
        add.getCommodityInfoEntity().setCommodityNo("SP02");
        add.getCommodityInfoEntity().getMainUnit().setUnitName("件");
        add.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the product saved", () -> !backend.server().store().filter("Product",
                r -> "衬衫".equals(r.get("ProductName").getAsString())).isEmpty());
        assertEquals("件", stubs.backend.OnlineActions.str(backend.server().store().findFirst("Product",
                r -> "衬衫".equals(r.get("ProductName").getAsString())), "ProductUnitName"));
    }

    @Test
    public void noticeIsSavedAndListed() throws Exception {
        String shop = logIn(backend.server());
        NoticeAddActivity add = open(NoticeAddActivity.class, new Intent());
        // An empty form is refused on the title first; with a title, it is refused on the content.
        add.findViewById(R.id.btn_notice_save).performClick();
        assertEquals("请输入公告标题", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_notice_title)).setText("国庆放假");
        add.findViewById(R.id.btn_notice_save).performClick();
        assertEquals("请输入公告内容", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_notice_content)).setText("10月1日至3日休息");
        add.findViewById(R.id.btn_notice_save).performClick();
        // The screen finishing after save is taken as the save having completed.
        waitUntil("the notice saved", add::isFinishing);
        assertEquals(1, backend.server().store().filter("Notice", r -> shop.equals(r.get("ContactId").getAsString())).size());

        NoticeOrderListActivity list = open(NoticeOrderListActivity.class, new Intent());
        // The list loads asynchronously; it must end up with exactly the one notice.
        waitUntil("the notice listed", () -> list.listData.size() == 1);
        assertEquals("国庆放假", list.listData.get(0).get("NoticeTitle"));
    }

    /** The stand-in's refusal of a notice it does not hold is showing. */
    private static boolean notFoundShown() {
        // String.valueOf turns a null message into text, so the equals check never throws.
        return ShadowAlertDialog.getLatestAlertDialog() != null && "记录不存在或已被删除".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void editingARemovedNoticeIsRefused() throws Exception {
        String shop = logIn(backend.server());
        // Id "none" matches no stored notice, so loading it is refused.
        NoticeAddActivity edit = open(NoticeAddActivity.class, new Intent().putExtra("Id", "none"));
        // the refusal itself, not the progress dialog shown while the request is on its way
        waitUntil("the load refused", OnlineJobsTest::notFoundShown);
        // Dismissing and resetting makes the next wait match only a dialog raised by the save, not
        // the one from the load.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        ((EditText) edit.findViewById(R.id.et_notice_title)).setText("标题");
        ((EditText) edit.findViewById(R.id.et_notice_content)).setText("内容");
        edit.findViewById(R.id.btn_notice_save).performClick();
        waitUntil("the save refused", OnlineJobsTest::notFoundShown);
        // The refused save leaves the screen open and stores no notice.
        assertTrue(!edit.isFinishing());
        assertTrue(backend.server().store().filter("Notice", r -> shop.equals(r.get("ContactId").getAsString())).isEmpty());
    }

    @Test
    public void onlineStoreOpenIsSaved() throws Exception {
        String shop = logIn(backend.server());
        OnlineStoreSettingActivity setting = open(OnlineStoreSettingActivity.class, new Intent());
        CheckBox open = (CheckBox) setting.findViewById(R.id.cb_online_store_open);
        // loading is private; the test waits until it is false so the box shows the stored value
        // before it is changed.
        java.lang.reflect.Field loading = OnlineStoreSettingActivity.class.getDeclaredField("loading");
        loading.setAccessible(true);
        waitUntil("the setting loaded", () -> {
            try {
                return !loading.getBoolean(setting);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // No SysConfig row exists yet, so the box starts unchecked.
        assertTrue(!open.isChecked());
        // Checking the box alone stores the setting; no save button is pressed, and the test polls
        // the shop's SysConfig row for "1".
        open.setChecked(true);
        waitUntil("the setting stored", () -> "1".equals(stubs.backend.OnlineActions.str(backend.server().store()
                .findFirst("SysConfig", r -> shop.equals(r.get("ContactId").getAsString())), OnlineStoreSettingActivity.CONFIG_STORE_OPEN)));
    }

    @Test
    public void shopperOrderIsListedWithItsProducts() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductCode", "SP08",
                "ProductUnitName", "条", "ProductSalePrice", "25", "ProductState", "1");
        JsonObject order = OnlineTesting.obj("ShopAccount", OnlineTesting.PHONE, "ClientName", "李四", "DeliveryPhone", "13800000001");
        JsonArray lines = new JsonArray();
        lines.add(OnlineTesting.obj("ProductCode", "SP08", "SaleCount", "2"));
        order.add("ProductList", lines);
        // Places the order as a shopper by product code, two units, and keeps the SaleId from the
        // answer's Data object.
        String id = BackendRule.post(OnlineActions.ACT_PLACE_ORDER, order).getAsJsonObject("Data").get("SaleId").getAsString();

        OrderOnlineSaleListActivity list = open(OrderOnlineSaleListActivity.class, new Intent(WiseActions.OrderOnlineSaleList_Action));
        // The list may hold other rows, so the wait and the click below match on SaleId.
        waitUntil("the shopper's order listed", () -> list.listData_one.stream().anyMatch(r -> id.equals(r.get("SaleId"))));
        for (int i = 0; i < list.listData_one.size(); i++) {
            if (id.equals(list.listData_one.get(i).get("SaleId"))) {
                list.onItemClick(null, null, i, 0);
            }
        }
        // Opens the detail from the intent the list click started, then settles so its loads
        // finish before the product row is clicked.
        OrderOnlineSaleDetailActivity detail = open(OrderOnlineSaleDetailActivity.class, shadowOf(list).getNextStartedActivity());
        BackendRule.settle();
        detail.findViewById(R.id.rl_product).performClick();
        OrderOnlineSaleProductActivity products = open(OrderOnlineSaleProductActivity.class, shadowOf(detail).getNextStartedActivity());
        android.widget.ListView rows = (android.widget.ListView) products.findViewById(R.id.lv_product_list);
        // The first row is built from the adapter directly and must show the product's name and
        // its price 25.
        View row = rows.getAdapter().getView(0, null, rows);
        assertTrue(((TextView) row.findViewById(R.id.tv_product_name)).getText().toString().contains("围巾"));
        assertTrue(((TextView) row.findViewById(R.id.tv_price)).getText().toString().contains("25"));
    }
}
