/*
 * Robolectric tests cover the pages reached from the product detail and edit page: level prices,
 * image preview, description, product picker, related products singly and in batch, the smart
 * relation page and the share-to-moments screens. As in the form tests, each test seeds the
 * BackendRule server's store, opens screens, relays started-for-result intents and their results
 * by hand with receiveResult, and waits for background answers with waitUntil or
 * BackendRule.settle before asserting. Helpers at the end build the shared setups: editPage turns
 * a detail page into its edit view, and openShare and sharedImages log in and seed a pictured
 * product themselves, so the tests that use them do not call logIn.
 */
package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.order.R;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.order.marketing.IntelligenceReletedProduct;
import com.obbedor.wise.seller.order.marketing.ProductRelevanceActivity;
import com.obbedor.wise.seller.order.product.OrderCommodityDescActivity;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.order.product.OrderCommodityImagePreviewActivity;
import com.obbedor.wise.seller.order.product.OrderProductPriceActivity;
import com.obbedor.wise.seller.order.product.OrderProductRelativeActivity;
import com.obbedor.wise.seller.order.product.OrderShareProduct9ImagesToWeCommentActivity;
import com.obbedor.wise.seller.order.product.OrderShareProductImagesToWeCommentActivity;
import com.obbedor.wise.seller.order.product.OrderShareProductWithWatermarkToWeCommentActivity;
import com.obbedor.wise.seller.order.product.fragment.OrderCommodityDetailFragment;
import com.obbedor.wise.seller.order.product.OrderProductSelectProductActivity;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;
import com.obbedor.wise.seller.order.product.entity.RelativeProductEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.testing.ShopTesting;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.backend.BaseDataActions;
import stubs.backend.OnlineActions;

/** Product pages opened from the product detail/edit page: prices by level, image preview, description, related products. */
@RunWith(RobolectricTestRunner.class)
public class OnlineProductPagesTest {

    /**
     * The rule owns the backend server whose store the tests seed and then inspect after saves.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void levelPricesAreCheckedAndReturned() throws Exception {
        logIn(backend.server());
        // The price page receives a single, non-multi unit as a serialized MainUnit extra and
        // returns it edited under the same key.
        UnitEntity unit = new UnitEntity();
        unit.setUnitName("件");
        unit.setLSPrice("99");
        OrderProductPriceActivity prices = open(OrderProductPriceActivity.class, new Intent()
                .putExtra("LaunchType", 0).putExtra("IsMultiUnit", false).putExtra("MainUnit", unit));

        ((EditView) prices.findViewById(R.id.ev_main_unit_pf1)).setText("8.8.8");
        // Clearing earlier dialogs makes getLatestAlertDialog return the alert that this save
        // opens.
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
        // Setting the main image shows a toast and records result code 1 for the caller.
        assertEquals(1, shadowOf(preview).getResultCode());
    }

    @Test
    public void firstImageSetAsMainInThePreviewBecomesMain() throws Exception {
        String shop = logIn(backend.server());
        JsonObject product = OnlineTesting.obj("ProductName", "围巾", "ProductState", "1", "ContactId", shop);
        JsonArray images = new JsonArray();
        images.add(OnlineTesting.obj("ImageUrl", "http://127.0.0.1/a.jpg"));
        images.add(OnlineTesting.obj("ImageUrl", "http://127.0.0.1/b.jpg"));
        // The second image starts as main, so making the first one main has to move the flag and
        // not just add it.
        images.get(0).getAsJsonObject().addProperty("IsMain", false);
        images.get(1).getAsJsonObject().addProperty("IsMain", true);
        product.add("ImageList", images);
        // The store gives the row a generated ProductId, which the page is then opened with.
        String id = backend.server().store().insert("Product", "ProductId", product).get("ProductId").getAsString();
        // Mode 2 with a ProductId opens the detail page of that stored product.
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 2).putExtra("ProductId", id));
        waitUntil("the product", () -> ((TextView) page.findViewById(R.id.tv_commodity_name)).getText().toString().contains("围巾"));
        // Remaining answers are let in before switching, so a late answer cannot overwrite the
        // edit view.
        BackendRule.settle();
        // On the detail page tb_btn1 switches to editing; idling the main looper runs the fragment
        // change before its views are looked up.
        page.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Fragment 1 is the edit view that holds the image grid; fragment 0 is the detail view
        // that the share tests use.
        View grid = page.getSupportFragmentManager().getFragments().get(1).getView();
        waitUntil("the images in the grid", () -> grid.findViewById(R.id.iv_product_image) != null);
        // findViewById returns the first image view in the grid, so the preview opens on image a.
        grid.findViewById(R.id.iv_product_image).performClick();
        ShadowActivity.IntentForResult toPreview = shadowOf(page).getNextStartedActivityForResult();
        OrderCommodityImagePreviewActivity preview = open(OrderCommodityImagePreviewActivity.class, toPreview.intent);
        preview.findViewById(R.id.tv_set_main).performClick();
        shadowOf(page).receiveResult(toPreview.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // After the set-main result, a is first and main and b is no longer main.
        assertEquals("http://127.0.0.1/a.jpg", page.getCommodityInfoEntity().getImages().get(0).getImageUrl());
        assertTrue(page.getCommodityInfoEntity().getImages().get(0).isMain());
        assertTrue(!page.getCommodityInfoEntity().getImages().get(1).isMain());
    }

    @Test
    public void justPickedPhotoIsPreviewedAsTheGridShowsIt() throws Exception {
        logIn(backend.server());
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 0));
        java.io.File photo = new java.io.File(page.getCacheDir(), "shirt.png");
        // A real 4x4 PNG is written so that image decoding yields a bitmap whose width can be
        // checked.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        OnlineTesting.pickFromGallery(page, photo);
        // The grid decodes in the background; the wait ends once its first image view shows a
        // bitmap 4 pixels wide.
        waitUntil("the photo in the grid", () -> page.findViewById(R.id.iv_product_image) != null
                && ((android.widget.ImageView) page.findViewById(R.id.iv_product_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) page.findViewById(R.id.iv_product_image)).getDrawable()).getBitmap().getWidth() == 4);
        android.widget.ImageView inGrid = (android.widget.ImageView) page.findViewById(R.id.iv_product_image);
        inGrid.performClick();
        OrderCommodityImagePreviewActivity preview = open(OrderCommodityImagePreviewActivity.class,
                shadowOf(page).getNextStartedActivityForResult().intent);
        android.widget.ImageView shown = (android.widget.ImageView) preview.findViewById(R.id.iv_picture);
        // Reference equality (==) means the preview shows the very Bitmap object from the grid,
        // not a second decode of the file.
        assertTrue("the preview shows the picked photo", ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap()
                == ((android.graphics.drawable.BitmapDrawable) inGrid.getDrawable()).getBitmap());
    }

    @Test
    public void productPickerSearchesAgainAfterAFailedSearch() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "腰带", "ProductState", "1", "IsShelf", "1");
        insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductState", "1", "IsShelf", "1");
        OrderProductSelectProductActivity picker = open(OrderProductSelectProductActivity.class,
                new Intent().putExtra("ProductList", new ArrayList<RelativeProductEntity>()));
        waitUntil("the products listed", () -> picker.listData.size() == 2);
        // The original list handler is kept so it can be put back after the failure.
        stubs.backend.BackendServer.Action list = backend.server().action(BaseDataActions.ACT_PRODUCT_LIST);
        // Every product list request now answers with a failure carrying that message.
        backend.server().on(BaseDataActions.ACT_PRODUCT_LIST, p -> stubs.backend.Answer.fail("网络异常"));
        picker.et_key.setText("腰带");
        // The search key is submitted through the keyboard's search action, which sends a new list
        // request.
        picker.et_key.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // waited for by its message: a share page's late call from an earlier case may alert beside it
        waitUntil("the failure shown", () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d instanceof android.app.AlertDialog && "网络异常".equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))));

        // With the original handler back, the same search is sent again, and only the belt
        // matches, so the list shrinks from 2 to 1.
        backend.server().on(BaseDataActions.ACT_PRODUCT_LIST, list);
        picker.et_key.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the belt found", () -> picker.listData.size() == 1);
    }

    @Test
    public void descriptionOfTheProductIsShown() throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductDesc", "<p>羊绒</p>");
        OrderCommodityDescActivity desc = open(OrderCommodityDescActivity.class, new Intent().putExtra("ProductId", id));
        WebView web = (WebView) desc.findViewById(R.id.webView);
        // The description is loaded with loadDataWithBaseURL once its answer arrives, so the test
        // waits for that call before checking that the HTML was passed through.
        waitUntil("the description shown", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>羊绒</p>"));
    }

    @Test
    public void relatedProductPickedOnTheEditPageIsKeptAndShownOnTheDetail() throws Exception {
        String shop = logIn(backend.server());
        String belt = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "腰带", "ProductState", "1",
                "IsShelf", "1", "PFPrice", "15", "ProductUnitName", "条");
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 0));
        page.findViewById(R.id.sv_relative).performClick();
        ShadowActivity.IntentForResult toRelated = shadowOf(page).getNextStartedActivityForResult();
        OrderProductRelativeActivity pick = open(OrderProductRelativeActivity.class, toRelated.intent);
        pick.findViewById(R.id.ll_select_product).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(OrderProductSelectProductActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        // The product picker is not run; its answer, a list of one RelativeProductEntity under
        // ProductList with code 1, is handed back directly.
        RelativeProductEntity picked = new RelativeProductEntity();
        picked.setData(new JSONObject().put("ProductId", belt).put("ProductName", "腰带"));
        ArrayList<RelativeProductEntity> chosen = new ArrayList<>();
        chosen.add(picked);
        shadowOf(pick).receiveResult(toPicker.intent, 1, new Intent().putExtra("ProductList", chosen));
        pick.finish();
        // The related page's result, read after it is finished, is relayed to the edit page so the
        // save carries the relation.
        shadowOf(page).receiveResult(toRelated.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        page.getCommodityInfoEntity().setCommodityName("连衣裙");
        page.getCommodityInfoEntity().setCommodityNo("SP05");
        page.getCommodityInfoEntity().getMainUnit().setUnitName("件");
        page.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the product saved", () -> backend.server().store().findFirst("Product",
                r -> "连衣裙".equals(OnlineActions.str(r, "ProductName"))) != null);
        String dress = OnlineActions.str(backend.server().store().findFirst("Product",
                r -> "连衣裙".equals(OnlineActions.str(r, "ProductName"))), "ProductId");

        OrderCommodityInfoActivity detail = open(OrderCommodityInfoActivity.class,
                new Intent().putExtra("Mode", 2).putExtra("ProductId", dress));
        // The detail page shows the relation count in sv_relative; one related product reads
        // "1个商品".
        waitUntil("the related count", () -> "1个商品".equals(((SelectView) detail.findViewById(R.id.sv_relative)).getText()));
        // LaunchType 1 with a ProductId opens the related page on the relations stored for that
        // product.
        OrderProductRelativeActivity related = open(OrderProductRelativeActivity.class,
                new Intent().putExtra("LaunchType", 1).putExtra("ProductId", dress));
        LinearLayout rows = (LinearLayout) related.findViewById(R.id.ll_relative_list);
        waitUntil("the related product shown", () -> rows.getChildCount() == 1);
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tv_product_name)).getText().toString().contains("腰带"));
        related.finish();
    }

    @Test
    public void productSharedToMomentsCarriesItsWebStoreLinkToWeChat() throws Exception {
        String shop = logIn(backend.server());
        // ProductImg points at the backend's own port, so the share screens fetch the picture from
        // it.
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductState", "1",
                "IsShelf", "1", "ProductImg", "http://127.0.0.1:" + BackendRule.PORT + "/image/scarf.png");
        OrderCommodityInfoActivity detail = open(OrderCommodityInfoActivity.class,
                new Intent().putExtra("Mode", 2).putExtra("ProductId", id));
        waitUntil("the product", () -> ((TextView) detail.findViewById(R.id.tv_commodity_name)).getText().toString().contains("围巾"));
        // Fragment 0 is the detail fragment, which owns the context pad holding the share buttons.
        OrderCommodityDetailFragment fragment = (OrderCommodityDetailFragment) detail.getSupportFragmentManager().getFragments().get(0);
        Class<?>[] screens = {OrderShareProductWithWatermarkToWeCommentActivity.class, OrderShareProduct9ImagesToWeCommentActivity.class,
                OrderShareProductImagesToWeCommentActivity.class};
        String[] buttons = {"推广主图至朋友圈", "推广主图（九宫格切图）至朋友圈", "推广多图至朋友圈"};
        // contentPadView is private, so it is read by reflection to find the buttons inside it.
        java.lang.reflect.Field pad = OrderCommodityDetailFragment.class.getDeclaredField("contentPadView");
        pad.setAccessible(true);
        android.app.Activity share = null;
        // Each pass reopens the pad, lets pending answers in, taps the next share button, checks
        // that the ProductUrl extra points at the web store path on the backend, and waits until
        // the screen's text ends with that URL.
        for (int i = 0; i < screens.length; i++) {
            fragment.showContextPad();
            BackendRule.settle();
            OnlineTesting.byText((android.view.View) pad.get(fragment), buttons[i]).performClick();
            Intent toShare = shadowOf(detail).getNextStartedActivity();
            assertTrue(toShare.getStringExtra("ProductUrl").startsWith("http://127.0.0.1:" + BackendRule.PORT + "/UCenter-webapp/"));
            share = open((Class<android.app.Activity>) screens[i], toShare);
            android.widget.EditText text = (android.widget.EditText) share.findViewById(R.id.et_product_info);
            waitUntil("the product's link in the text", () -> text.getText().toString().endsWith(toShare.getStringExtra("ProductUrl")));
        }
        // the last one hands the pictures and the text over to WeChat once it is installed
        OnlineTesting.byText(share.getWindow().getDecorView(), "推广").performClick();
        // Without the package installed, the press only shows the toast saying WeChat is missing
        // or too old.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("微信版本过低或者没有安装"));
        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a PackageInfo for com.tencent.mm with the shadow package manager makes the
        // installed check pass.
        shadowOf(share.getPackageManager()).installPackage(weChat);
        OnlineTesting.byText(share.getWindow().getDecorView(), "推广").performClick();
        android.app.Activity sharing = share;
        waitUntil("the hand-over to WeChat", () -> shadowOf(sharing).peekNextStartedActivity() != null);
        Intent toWeChat = shadowOf(sharing).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The hand-over is an intent to that package carrying the pictures as EXTRA_STREAM; the
        // last screen in the loop sends 2.
        assertEquals(2, toWeChat.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** Taps the row of the related-products list that shows the product. */
    private static void tap(ProductRelevanceActivity list, String productName) {
        // The row is found by ProductName in listData, and its view is built from the adapter so
        // the click reaches the list's item listener with position i and id i.
        ListView rows = (ListView) list.findViewById(R.id.listView);
        for (int i = 0; i < list.listData.size(); i++) {
            if (productName.equals(list.listData.get(i).get("ProductName"))) {
                rows.performItemClick(list.adapter.getView(i, null, rows), i, i);
                return;
            }
        }
        // Reached only when no listed row has that name.
        throw new AssertionError(productName + " not listed");
    }

    @Test
    public void batchModeOfRelatedProductsActsOnTheTickedRowsAndEndsOnTheListsTitleBar() throws Exception {
        String shop = logIn(backend.server());
        String shirt = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "衬衫", "ProductState", "1",
                "IsShelf", "1", "PFPrice", "99");
        String skirt = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "裙子", "ProductState", "1",
                "IsShelf", "1", "PFPrice", "89");
        String belt = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "腰带", "ProductState", "1",
                "IsShelf", "1", "PFPrice", "15");
        // The shirt and the skirt are each related to the belt; the belt has no relations of its
        // own.
        insert(backend.server(), shop, "ProductRelation", "RelateId", "ProductId", shirt, "RelateProductId", belt);
        insert(backend.server(), shop, "ProductRelation", "RelateId", "ProductId", skirt, "RelateProductId", belt);
        ProductRelevanceActivity list = open(ProductRelevanceActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ProductRelevanceActivity"));
        // ShopTesting.dialog() returns the dialog the list shows on opening, and the list loads
        // only after its positive button is pressed.
        ShopTesting.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.settle();
        waitUntil("the products listed", () -> list.listData.size() == 3);
        // btnSave, confirmed through its dialog, puts the list into batch mode with rows that can
        // be ticked.
        list.findViewById(R.id.btnSave).performClick();
        ShopTesting.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.settle();

        // the shirt ticked, then all, then the shirt unticked: the others' relations alone are cleared
        tap(list, "衬衫");
        list.findViewById(R.id.btnAllSelect).performClick();
        tap(list, "衬衫");
        list.findViewById(R.id.btnCancel).performClick();
        ShopTesting.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.settle();
        waitUntil("the relations cleared", () -> "清空关联商品成功".equals(ShadowToast.getTextOfLatestToast()));
        // Two relations existed; with the shirt unticked only the skirt's is cleared, leaving the
        // single shirt-to-belt row.
        java.util.List<com.google.gson.JsonObject> left = backend.server().store().filter("ProductRelation", r -> true);
        assertEquals(1, left.size());
        assertEquals(shirt, OnlineActions.str(left.get(0), "ProductId"));

        // a volume key leaves batch mode as it is; a batch edit ends it with the list's own title bar back
        waitUntil("the list reloaded", () -> list.listData.size() == 3);
        list.findViewById(R.id.btnSave).performClick();
        // A volume key goes to onKeyDown but must not end batch mode, so the tap below still ticks
        // the skirt.
        list.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        tap(list, "裙子");
        // Earlier starts are forgotten so the next captured start is the picker opened by btnEdit.
        ShopTesting.forgetStarted(list);
        list.findViewById(R.id.btnEdit).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(OrderProductSelectProductActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        RelativeProductEntity picked = new RelativeProductEntity();
        picked.setData(new JSONObject().put("ProductId", belt).put("ProductName", "腰带"));
        ArrayList<RelativeProductEntity> chosen = new ArrayList<>();
        chosen.add(picked);
        // The picked belt is handed back; the batch edit relates the ticked rows to it, shows its
        // toast and restores the list's title bar with title, back and tb_btn1.
        shadowOf(list).receiveResult(toPicker.intent, 1, new Intent().putExtra("ProductList", chosen));
        waitUntil("the relations saved", () -> "批量修改关联商品成功".equals(ShadowToast.getTextOfLatestToast()));
        TitleBarView titleBar = (TitleBarView) list.findViewById(R.id.titleBar);
        assertEquals("关联商品", titleBar.getTxtTitle().getText().toString());
        assertEquals(View.VISIBLE, titleBar.findViewById(com.obbedor.wise.seller.R.id.tb_back).getVisibility());
        assertEquals(View.VISIBLE, titleBar.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).getVisibility());
        list.finish();
    }

    @Test
    public void smartRelationPageClosesOnBackAloneWithItsResult() throws Exception {
        logIn(backend.server());
        IntelligenceReletedProduct page = open(IntelligenceReletedProduct.class,
                new Intent(com.obbedor.app.core.common.WiseActions.IntelligenceRelatedProduct));
        // A volume key leaves the page open; only back finishes it, with result code 123.
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(!page.isFinishing());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        assertEquals(123, shadowOf(page).getResultCode());
    }

    /** The relations the stand-in holds for the product. */
    private int relations(String product) {
        // Only rows whose ProductId is the product count; rows that name it as RelateProductId do
        // not.
        return backend.server().store().filter("ProductRelation", r -> product.equals(OnlineActions.str(r, "ProductId"))).size();
    }

    /** The product's detail page switched to 编辑商品, once its answers are in. */
    private static OrderCommodityInfoActivity editPage(String product) {
        // Mode 2 opens the stored product's detail view before it is switched to editing.
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 2).putExtra("ProductId", product));
        // The wait requires exactly one relation, so editPage suits only products related to a
        // single product.
        waitUntil("the related count", () -> "1个商品".equals(((SelectView) page.findViewById(R.id.sv_relative)).getText()));
        // Answers still pending are let in before switching, so none lands on the edit view after
        // it opens.
        BackendRule.settle();
        page.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        // Idling the main looper runs the fragment change to the edit view before the caller uses
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void relatedProductsStayWhenTheProductIsEditedAndGoWhenTakenOff() throws Exception {
        String shop = logIn(backend.server());
        String belt = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "腰带", "ProductState", "1",
                "IsShelf", "1", "PFPrice", "15", "ProductUnitName", "条");
        JsonObject saved = OnlineTesting.obj("ProductName", "连衣裙", "ProductCode", "SP05", "ProductUnitName", "件", "ContactId", shop);
        JsonArray related = new JsonArray();
        related.add(belt);
        saved.add("RelateProductIds", related);
        // The product is created through the save action with RelateProductIds holding the belt,
        // and its new id is read from Data.
        String dress = BackendRule.post(BaseDataActions.ACT_PRODUCT_SAVE, saved).getAsJsonObject("Data").get("ProductId").getAsString();
        assertEquals(1, relations(dress));

        // edited and saved without opening its related products
        OrderCommodityInfoActivity edit = editPage(dress);
        // A second tb_btn1 press on the edit view saves, and the page finishes once the save is
        // answered.
        edit.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the product saved", edit::isFinishing);
        assertEquals(1, relations(dress));

        // the related product taken off on the edit page
        OrderCommodityInfoActivity again = editPage(dress);
        // sv_relative is looked up in fragment 1, the edit view, since the detail view has one
        // with the same id.
        again.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.sv_relative).performClick();
        ShadowActivity.IntentForResult toRelated = shadowOf(again).getNextStartedActivityForResult();
        OrderProductRelativeActivity pick = open(OrderProductRelativeActivity.class, toRelated.intent);
        LinearLayout rows = (LinearLayout) pick.findViewById(R.id.ll_relative_list);
        waitUntil("the related product shown", () -> rows.getChildCount() == 1);
        // A long press on the row asks for confirmation, and its positive button takes the
        // relation off.
        rows.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the related product taken off", () -> rows.getChildCount() == 0);
        pick.finish();
        // The emptied relation list is relayed back, so the following save stores no relations.
        shadowOf(again).receiveResult(toRelated.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        again.findViewById(com.obbedor.wise.seller.R.id.tb_btn1).performClick();
        waitUntil("the product saved", again::isFinishing);
        assertEquals(0, relations(dress));
    }

    @Test
    public void mainPictureShareWaitsForThePicture() throws Exception {
        // Unlike sharedImages, no OssObject is stored for image/scarf.png here.
        android.app.Activity share = openShare("推广主图至朋友圈", OrderShareProductWithWatermarkToWeCommentActivity.class);
        BackendRule.settle();
        OnlineTesting.byText(share.getWindow().getDecorView(), "推广").performClick();
        // The press is refused with the loading toast, and no activity is started.
        assertEquals("图片正在加载，请稍候", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void mainPictureShareWritesItsImageWhereTheAppMayWrite() throws Exception {
        // The first handed-over Uri names a file that exists and is not empty in a location the
        // app can write.
        assertTrue(new java.io.File(sharedImages("推广主图至朋友圈", OrderShareProductWithWatermarkToWeCommentActivity.class).get(0).getPath()).length() > 0);
    }

    @Test
    public void nineGridShareWritesItsImagesWhereTheAppMayWrite() throws Exception {
        ArrayList<android.net.Uri> images = sharedImages("推广主图（九宫格切图）至朋友圈", OrderShareProduct9ImagesToWeCommentActivity.class);
        // The nine-grid screen hands over 9 images, and the last of them is written out too.
        assertEquals(9, images.size());
        assertTrue(new java.io.File(images.get(8).getPath()).length() > 0);
    }

    /** Stores the product's picture, opens its share screen by the detail's button and taps 推广; returns the images handed to WeChat. */
    private ArrayList<android.net.Uri> sharedImages(String button, Class<? extends android.app.Activity> screen) throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // An 8x8 PNG, Base64 encoded, is stored as the OssObject at image/scarf.png, the key that
        // the product's ProductImg URL points at.
        backend.server().store().insert("OssObject", "ObjectId", OnlineTesting.obj("ObjectKey", "image/scarf.png",
                "FileName", "scarf.png", "Content", java.util.Base64.getEncoder().encodeToString(png.toByteArray())));
        android.app.Activity share = openShare(button, screen);
        // ll_stickers becomes visible once the picture has loaded, and only then is 推广 pressed.
        waitUntil("the picture", () -> share.findViewById(R.id.ll_stickers).getVisibility() == View.VISIBLE);
        OnlineTesting.byText(share.getWindow().getDecorView(), "推广").performClick();
        Intent toWeChat = shadowOf(share).getNextStartedActivity();
        // If nothing was started, the failure message carries the latest toast to show why.
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), toWeChat != null);
        return toWeChat.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** Opens the share screen of a product pictured at /image/scarf.png by the detail's button, with WeChat installed. */
    private android.app.Activity openShare(String button, Class<? extends android.app.Activity> screen) throws Exception {
        String shop = logIn(backend.server());
        String id = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "围巾", "ProductState", "1",
                "IsShelf", "1", "ProductImg", "http://127.0.0.1:" + BackendRule.PORT + "/image/scarf.png");
        OrderCommodityInfoActivity detail = open(OrderCommodityInfoActivity.class,
                new Intent().putExtra("Mode", 2).putExtra("ProductId", id));
        waitUntil("the product", () -> ((TextView) detail.findViewById(R.id.tv_commodity_name)).getText().toString().contains("围巾"));
        // rl_popularizing opens the detail fragment's context pad, where the share buttons are.
        detail.findViewById(R.id.rl_popularizing).performClick();
        OrderCommodityDetailFragment fragment = (OrderCommodityDetailFragment) detail.getSupportFragmentManager().getFragments().get(0);
        java.lang.reflect.Field pad = OrderCommodityDetailFragment.class.getDeclaredField("contentPadView");
        pad.setAccessible(true);
        // Pending answers are let in before the pad's buttons are searched.
        BackendRule.settle();
        OnlineTesting.byText((android.view.View) pad.get(fragment), button).performClick();
        android.app.Activity share = open(screen, shadowOf(detail).getNextStartedActivity());
        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // WeChat is installed only after the share screen opens, so its press can hand over
        // instead of showing the missing-app toast.
        shadowOf(share.getPackageManager()).installPackage(weChat);
        return share;
    }
}
