/*
 * Robolectric tests that drive the seller app's promotion screens end to end against the fake
 * backend held by BackendRule. Each test logs in, inserts a product into the server store, opens
 * activities through OnlineTesting.open, clicks their toolbar save button and waits with waitUntil
 * until the asynchronous work lands. Screens are chained by hand: the test takes the next started
 * activity from the caller's shadow and opens it. It then passes the finished screen's result code
 * and intent back through the caller's onActivityResult. Assertions read the saved Promotion and
 * Sale records in the store, the latest toast, or the lists and views the screens fill.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.goods.sale.order.MerchandiseSaleOrderSelectList;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.activity.basedata.MerchandiseListActivity;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.obbedor.wise.seller.order.goods.PtSaleListActivity;
import com.obbedor.wise.seller.order.marketing.WXQQPromotionActivity;
import com.obbedor.wise.seller.order.promotion.AddPTActivity;
import com.obbedor.wise.seller.order.promotion.AddPromotionMessage;
import com.obbedor.wise.seller.order.promotion.BarginPriceAddOrderActivity;
import com.obbedor.wise.seller.order.promotion.PromotionActivityList;
import com.obbedor.wise.seller.order.promotion.PromotionDetail;
import com.obbedor.wise.seller.order.promotion.TCardActivity;
import com.obbedor.wise.seller.order.promotion.TCardListActivity;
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

    /**
     * JUnit makes a new test instance per test method, so each test gets its own rule, and its
     * logIn, inserts and store lookups go through that rule's server.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Builds one picked-product row for the given id with a sale price of 99 and a special price
     * of 59, the 59 the special-price test later expects in the saved BillDetails; form, property
     * list and image are left empty.
     */
    private static Map<String, Object> row(String productId) {
        Map<String, Object> row = new HashMap<>();
        // Each inner pair is key then value. A new HashMap per call lets a caller add keys, as the
        // set meal loop adds SaleCount, without touching any other row.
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
        // The activityType extra of 2 takes the set meal path, which the stored ActivityType of 2
        // checked below confirms.
        BarginPriceAddOrderActivity add = open(BarginPriceAddOrderActivity.class,
                new Intent().putExtra("activityType", "2"));
        ((FormEditText) add.findViewById(R.id.name)).setText("夏日套餐");

        add.findViewById(R.id.add_product).performClick();
        AddPTActivity pack = open(AddPTActivity.class, shadowOf(add).getNextStartedActivity());
        // The package number is filled in after the screen opens, so the test waits until the
        // field is no longer empty before trying to save.
        waitUntil("the package number", () -> !((FormEditText) pack.findViewById(R.id.number)).getText().isEmpty());
        // Saving with no name yet must be refused with a toast naming the package name field. The
        // next save, with name and price but no product, must be refused with the choose-product
        // prompt.
        pack.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("套餐名称"));
        ((FormEditText) pack.findViewById(R.id.name)).setText("衬衫两件");
        ((FormEditText) pack.findViewById(R.id.price)).setText("150");
        pack.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        pack.findViewById(R.id.add_product).performClick();
        // The product picker is started for a result, so its intent comes from
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        Intent toPicker = shadowOf(pack).getNextStartedActivityForResult().intent;
        MerchandiseSaleOrderSelectList picker = open(MerchandiseSaleOrderSelectList.class, toPicker);
        // Only one product was inserted, so exactly one row in the picker means its product load
        // has finished.
        waitUntil("the products to pick", () -> picker.listData.size() == 1);
        // The adapter builds row 0 under a throwaway parent, and clicking its list_main view marks
        // that product as picked. settle then lets any work the click posted run before saving.
        picker.getListDataAdapter().getView(0, null, new FrameLayout(picker)).findViewById(R.id.list_main).performClick();
        BackendRule.settle();
        picker.findViewById(R.id.btnSave).performClick();
        waitUntil("the part picked", picker::isFinishing);
        // The data intent is null, so the picked product must reach the package screen some other
        // way than through the result intent.
        pack.onActivityResult(4, shadowOf(picker).getResultCode(), null);
        pack.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        // With name, price and a product present, this save is accepted and the package screen
        // finishes.
        assertTrue(pack.isFinishing());
        add.onActivityResult(4, shadowOf(pack).getResultCode(), null);

        add.findViewById(R.id.add_message).performClick();
        AddPromotionMessage message = open(AddPromotionMessage.class, shadowOf(add).getNextStartedActivity());
        ((FormRemarkEditText) message.findViewById(R.id.describe)).setText("两件立减");
        message.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        // The message screen's result intent carries the written description back, which is how
        // the remark reaches the saved activity.
        add.onActivityResult(12, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
        add.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the set meal saved", add::isFinishing);

        // The saved activity is found by the logged-in shop's id in ContactId.
        JsonObject saved = backend.server().store().findFirst("Promotion", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals("2", saved.get("ActivityType").getAsString());
        JsonObject meal = saved.getAsJsonArray("BillDetails").get(0).getAsJsonObject();
        assertEquals("衬衫两件", meal.get("PTName").getAsString());
        // The package id is assigned on save, and the sale inserted below refers to it, so it must
        // not be empty.
        String ptId = meal.get("PTId").getAsString();
        assertTrue(!ptId.isEmpty());

        // the set meal's detail lists its part
        PromotionDetail detail = open(PromotionDetail.class, new Intent().putExtra("ActivityId",
                saved.get("ActivityId").getAsString()).putExtra("activityType", "2"));
        LinearLayout meals = (LinearLayout) detail.findViewById(R.id.listView);
        // One child is expected for the single package. Clicking it reopens the package screen in
        // view form.
        waitUntil("the set meal shown", () -> meals.getChildCount() == 1);
        meals.getChildAt(0).performClick();
        AddPTActivity parts = open(AddPTActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("共选择了1种商品", ((TextView) parts.findViewById(R.id.txt_product_tip)).getText().toString());
        parts.finish();
        detail.finish();

        // A sale is written straight into the store with one line pointing at the package id, so
        // the package's sales list has a record to find. ContactId ties it to the same shop.
        JsonObject sale = OnlineTesting.obj("SaleNo", "XS7", "SaleAmt", "150", "ClientName", "张三");
        com.google.gson.JsonArray lines = new com.google.gson.JsonArray();
        lines.add(OnlineTesting.obj("PTId", ptId, "SaleCount", "1"));
        sale.add("SaleDetails", lines);
        sale.addProperty("ContactId", shop);
        backend.server().store().insert("Sale", "SaleId", sale);
        PtSaleListActivity sales = open(PtSaleListActivity.class, new Intent().putExtra("PTId", ptId));
        waitUntil("the sale of the set meal listed", () -> sales.listData.size() == 1);
        // The sales list exposes the sale's SaleNo under the key BusinessNo.
        assertEquals("XS7", sales.listData.get(0).get("BusinessNo"));
        sales.finish();
    }

    /** The add screen as the promotion list opens it, with one product picked and the message written. */
    private BarginPriceAddOrderActivity fill(String productId, String name) {
        // An activityType of 1 selects the special price form, the same value the list and detail
        // screens receive in the tests below.
        BarginPriceAddOrderActivity add = open(BarginPriceAddOrderActivity.class,
                new Intent().putExtra("activityType", "1"));
        ((FormEditText) add.findViewById(R.id.name)).setText(name);
        // The product row is injected through the static addProductInforToListData instead of
        // through the picker. The onActivityResult call that follows, with request 4 and result
        // code 1, has the add screen take it up.
        BarginPriceAddOrderActivity.addProductInforToListData(row(productId));
        add.onActivityResult(4, 1, null);

        add.findViewById(R.id.add_message).performClick();
        Intent toMessage = shadowOf(add).getNextStartedActivity();
        AddPromotionMessage message = open(AddPromotionMessage.class, toMessage);
        // An empty message is refused first, so every test that calls fill also checks the
        // describe-required toast.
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
        // Exactly one activity for this shop is expected, carrying the message written in fill and
        // the 59 special price from row.
        List<JsonObject> saved = backend.server().store().filter("Promotion", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals(1, saved.size());
        assertEquals("全场特价", saved.get(0).get("ActivityRemark").getAsString());
        assertEquals("59", saved.get(0).getAsJsonArray("BillDetails").get(0).getAsJsonObject().get("SpecialPrice").getAsString());

        PromotionActivityList list = open(PromotionActivityList.class, new Intent().putExtra("activityType", "1"));
        // The new activity must appear as the single entry of listData_one.
        waitUntil("the running activity listed", () -> list.listData_one.size() == 1);
        assertEquals("双十二特价", list.listData_one.get(0).get("ActivityName"));
        // Calling onItemClick directly with position 0 opens the detail of the first entry without
        // needing a row view.
        list.onItemClick(null, null, 0, 0);
        PromotionDetail detail = open(PromotionDetail.class, shadowOf(list).getNextStartedActivity());
        TextView description = (TextView) detail.findViewById(R.id.promotion_decrible);
        waitUntil("the activity's detail", () -> "全场特价".equals(description.getText().toString()));
        detail.finish();

        // A second special price over the same product, built the same way, must be refused. The
        // save shows the conflict toast, the screen stays open, and the store still holds one
        // Promotion for the shop.
        BarginPriceAddOrderActivity again = fill(id, "重复特价");
        again.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the product in the other activity refused",
                () -> "列表中标红商品参与了同一时段内的其他活动，请移除后再保存".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!again.isFinishing());
        assertEquals(1, backend.server().store().filter("Promotion", r -> shop.equals(r.get("ContactId").getAsString())).size());
        again.finish();
        list.finish();
    }

    @Test
    public void specialPriceDetailListsItsProducts() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "衬衫", "ProductState", "1");
        BarginPriceAddOrderActivity add = fill(id, "周末特价");
        add.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the activity saved", add::isFinishing);
        JsonObject saved = backend.server().store().findFirst("Promotion", r -> shop.equals(r.get("ContactId").getAsString()));

        // Opening the detail by ActivityId with activityType 1 lists the special price's products;
        // one child matches the one product added in fill.
        PromotionDetail detail = open(PromotionDetail.class, new Intent().putExtra("ActivityId",
                saved.get("ActivityId").getAsString()).putExtra("activityType", "1"));
        LinearLayout products = (LinearLayout) detail.findViewById(R.id.listView);
        waitUntil("the product shown", () -> products.getChildCount() == 1);
        detail.finish();
    }

    @Test
    public void secondSetMealTakesTheNextNumber() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "衬衫", "ProductState", "1");
        BarginPriceAddOrderActivity add = open(BarginPriceAddOrderActivity.class,
                new Intent().putExtra("activityType", "2"));
        String[] numbers = new String[2];
        // Two packages are added in turn on the same add screen, each keeping the number its
        // package screen generated. Characters 10 to 12 are parsed as an integer, so if the first
        // number holds 041 there, the second must hold 042.
        for (int i = 0; i < 2; i++) {
            add.findViewById(R.id.add_product).performClick();
            AddPTActivity pack = open(AddPTActivity.class, shadowOf(add).getNextStartedActivity());
            FormEditText number = (FormEditText) pack.findViewById(R.id.number);
            waitUntil("the package number", () -> !number.getText().isEmpty());
            numbers[i] = number.getText();
            ((FormEditText) pack.findViewById(R.id.name)).setText("套餐" + i);
            // Each package gets the product with a SaleCount of 1 and is fed the same way fill
            // feeds the add screen: static addProductInforToListData, then request 4 with result
            // code 1.
            Map<String, Object> part = row(id);
            part.put("SaleCount", "1");
            AddPTActivity.addProductInforToListData(part);
            pack.onActivityResult(4, 1, null);
            pack.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
            assertTrue(pack.isFinishing());
            add.onActivityResult(4, shadowOf(pack).getResultCode(), null);
        }
        // the sequence sits at 10..12 of the number
        assertEquals(Integer.parseInt(numbers[0].substring(10, 13)) + 1, Integer.parseInt(numbers[1].substring(10, 13)));
        add.finish();
    }

    @Test
    public void tableCardShowsTheShopsQrCode() throws Exception {
        logIn(backend.server());
        // The card list is opened through its action string rather than its class. Clicking the
        // first template starts the card screen.
        TCardListActivity cards = open(TCardListActivity.class, new Intent("com.obbedor.wise.seller.order.action.TCardListActivity"));
        cards.findViewById(R.id.modle1).performClick();
        TCardActivity card = open(TCardActivity.class, shadowOf(cards).getNextStartedActivity());
        android.widget.ImageView image = (android.widget.ImageView) card.findViewById(R.id.image);
        // The card counts as done once its image has a drawable. The store must then hold an
        // uploaded object whose key starts with image/tcard/.
        waitUntil("the card image", () -> image.getDrawable() != null);
        assertTrue(backend.server().store().findFirst("OssObject",
                r -> r.get("ObjectKey").getAsString().startsWith("image/tcard/")) != null);
        card.finish();
    }

    @Test
    public void wxQqPromotionPagesOpenWhatTheyPromote() throws Exception {
        logIn(backend.server());
        WXQQPromotionActivity promotion = open(WXQQPromotionActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.WXQQPromotionActivity"));
        // Each pair is the text of a promotion button and the class of the activity that clicking
        // it must start.
        String[][] pages = {{"推广店铺", InviteCustomOpenInternetShopDialog.class.getName()},
                {"推广商品", MerchandiseListActivity.class.getName()}, {"推广套餐", PromotionActivityList.class.getName()},
                {"推广特价活动", PromotionActivityList.class.getName()}};
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) promotion.findViewById(R.id.view_pager);
        for (int i = 0; i < pages.length; i++) {
            // Pager items here run from 0 to 2, so i = 3 stays on item 2 and the fourth button is
            // looked up on the same page as the third.
            pager.setCurrentItem(Math.min(i, 2));
            OnlineTesting.byText(pager, pages[i][0]).performClick();
            // getNextStartedActivity also takes that intent off the queue, so each pass of the
            // loop reads the intent its own click started.
            assertEquals(pages[i][1], shadowOf(promotion).getNextStartedActivity().getComponent().getClassName());
        }
        promotion.finish();
    }
}
