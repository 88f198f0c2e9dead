/*
 * Robolectric tests drive the product form screens against the local backend that BackendRule
 * serves, and check both what the screens show and the rows its store holds after a save. Each
 * test logs in, seeds rows, opens a screen and clicks its views. Robolectric does not launch a
 * screen started for a result, so the test builds that screen from the captured intent and hands
 * its result code and intent back to the caller with receiveResult. Checks that depend on a
 * background backend answer first go through waitUntil or BackendRule.settle.
 */
package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.insert;
import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.online.OnlineTesting.obj;
import static com.obbedor.wise.seller.online.OnlineTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;
import com.obbedor.wise.seller.activity.basedata.UnitSaveActivity;
import com.obbedor.wise.seller.activity.basedata.UnitSelectActivity;
import com.obbedor.wise.seller.activity.common.CommonSelectActivity;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.order.product.OrderProductSpecificationActivity;
import com.obbedor.wise.seller.order.product.OrderProductUnitActivity;
import com.obbedor.wise.seller.order.product.OrderSelectUnitActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BaseDataActions;
import stubs.backend.OnlineActions;

/** Specifications and units of a product, from the product pages that open them. */
@RunWith(RobolectricTestRunner.class)
public class OnlineProductFormTest {

    /**
     * The rule owns the backend server that each test logs in to, seeds through server().store()
     * and inspects after saves.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The save button is the title bar's tb_btn1 from the seller module's R, not the order
     * module's R imported above, so its id is kept here under one name.
     */
    private static final int CORE_SAVE = com.obbedor.wise.seller.R.id.tb_btn1;

    /** The screen the page started for a result, built from that intent. */
    private static <T extends Activity> T next(ShadowActivity.IntentForResult started, Class<T> screen) {
        // Checking the component first makes a wrong target fail here, naming both classes,
        // instead of failing later on a missing view.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    @Test
    public void specificationChosenOnTheEditPageIsSavedWithTheProduct() throws Exception {
        String shop = logIn(backend.server());
        // One ProductProperty column, Property1, is seeded; the specification screen shows
        // item_specification1 only after it has loaded the shop's columns.
        insert(backend.server(), shop, "ProductProperty", "PropertyId", "ColumnName", "Property1", "ColumnShowName", "颜色");
        // Mode 0 without a ProductId opens an empty page, and the saves in these tests create new
        // Product rows from it.
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 0));
        page.findViewById(R.id.sv_specification).performClick();
        ShadowActivity.IntentForResult toSpec = shadowOf(page).getNextStartedActivityForResult();
        OrderProductSpecificationActivity spec = next(toSpec, OrderProductSpecificationActivity.class);

        SelectView color = (SelectView) spec.findViewById(R.id.item_specification1);
        // The columns load in the background, so the click on color waits until the view has been
        // made visible.
        waitUntil("the shop's property column offered", () -> color.getVisibility() == View.VISIBLE);
        // The switch's inner image takes the click that turns on several specifications; the next
        // line checks that ll_multi_specification appeared.
        spec.findViewById(R.id.swv_specification_switch).findViewById(com.obbedor.wise.seller.R.id.swv_image).performClick();
        assertEquals(View.VISIBLE, spec.findViewById(R.id.ll_multi_specification).getVisibility());
        color.performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(spec).getNextStartedActivityForResult();
        // The picker itself is not run: its action and ColumnName extra are checked, and its
        // answer (result code 1 with Name and SelectedId) is handed back directly.
        assertEquals(WiseActions.CommonSelect_Action, toPicker.intent.getAction());
        assertEquals("Property1", toPicker.intent.getStringExtra("ColumnName"));
        shadowOf(spec).receiveResult(toPicker.intent, 1, new Intent().putExtra("Name", "红色").putExtra("SelectedId", "红色"));
        ((EditView) spec.findViewById(R.id.ev_specification)).setText("大号");
        spec.findViewById(CORE_SAVE).performClick();
        assertTrue(spec.isFinishing());
        // Saving has finished the specification screen, so its recorded result code and intent are
        // final and can be relayed to the page.
        shadowOf(page).receiveResult(toSpec.intent, shadowOf(spec).getResultCode(), shadowOf(spec).getResultIntent());
        // The page joins the entered form and the picked value with a space: 大号 and 红色 give "大号
        // 红色".
        assertEquals("大号 红色", ((SelectView) page.findViewById(R.id.sv_specification)).getText());

        // Name, number and main unit are set on the page's entity directly rather than typed into
        // its views.
        page.getCommodityInfoEntity().setCommodityName("T恤");
        page.getCommodityInfoEntity().setCommodityNo("SP09");
        page.getCommodityInfoEntity().getMainUnit().setUnitName("件");
        page.findViewById(CORE_SAVE).performClick();
        // The save goes out in the background; the store is polled until a Product with this name
        // exists.
        waitUntil("the product saved", () -> !backend.server().store().filter("Product",
                r -> "T恤".equals(OnlineActions.str(r, "ProductName"))).isEmpty());
        JsonObject saved = backend.server().store().findFirst("Product", r -> "T恤".equals(OnlineActions.str(r, "ProductName")));
        // The form text is stored as ProductForm and the picked property value as PropertyList.
        assertEquals("大号", OnlineActions.str(saved, "ProductForm"));
        assertEquals("红色", OnlineActions.str(saved, "PropertyList"));
    }

    @Test
    public void pictureAddedOnTheEditPageIsUploadedAndSavedWithTheProduct() throws Exception {
        logIn(backend.server());
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 0));
        // Three arbitrary bytes serve as the photo; the upload is later checked by getting exactly
        // these three bytes back.
        java.io.File photo = new java.io.File(page.getCacheDir(), "shirt.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3});
        OnlineTesting.pickFromGallery(page, photo);

        String url = page.getCommodityInfoEntity().getImages().get(0).getImageUrl();
        // The object key is the URL from "image/" on, so a URL ending in /image/abc.jpg gives the
        // key image/abc.jpg.
        String key = url.substring(url.indexOf("image/"));
        waitUntil("the picture uploaded", () -> backend.server().store().findFirst("OssObject",
                r -> key.equals(OnlineActions.str(r, "ObjectKey"))) != null);
        // Reading the key back over HTTP from the backend's port shows that the content was
        // stored, not just an OssObject record.
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + BackendRule.PORT + "/" + key).openStream()) {
            assertEquals(3, in.readAllBytes().length);
        }
        page.getCommodityInfoEntity().setCommodityName("衬衫");
        page.getCommodityInfoEntity().setCommodityNo("SP03");
        page.getCommodityInfoEntity().getMainUnit().setUnitName("件");
        page.findViewById(CORE_SAVE).performClick();
        waitUntil("the product saved", () -> !backend.server().store().filter("Product",
                r -> "衬衫".equals(OnlineActions.str(r, "ProductName"))).isEmpty());
        // The saved product's ImageList must carry the uploaded key, which ties the upload to the
        // product.
        assertTrue(OnlineActions.str(backend.server().store().findFirst("Product",
                r -> "衬衫".equals(OnlineActions.str(r, "ProductName"))), "ImageList").contains(key));
    }

    @Test
    public void unitsEnteredOnTheEditPageComeBackToIt() throws Exception {
        logIn(backend.server());
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 0));
        page.findViewById(R.id.item_unit).performClick();
        ShadowActivity.IntentForResult toUnits = shadowOf(page).getNextStartedActivityForResult();
        OrderProductUnitActivity units = next(toUnits, OrderProductUnitActivity.class);

        // Finishing with no main unit shows the prompt toast and leaves the screen open.
        units.findViewById(R.id.btn_unit_finish).performClick();
        assertEquals("请输入主单位", ShadowToast.getTextOfLatestToast());
        assertFalse(units.isFinishing());

        ((EditText) units.findViewById(R.id.et_main_unit_name)).setText("盒");
        // Ticking cb_multi_unit enables the vice unit fields; a vice unit name without its ratio
        // is refused with the ratio toast.
        units.findViewById(R.id.cb_multi_unit).performClick();
        ((EditText) units.findViewById(R.id.et_vice_unit_name1)).setText("箱");
        units.findViewById(R.id.btn_unit_finish).performClick();
        assertEquals("请输入副单位1的换算数量", ShadowToast.getTextOfLatestToast());
        ((EditText) units.findViewById(R.id.et_vice_unit_ratio1)).setText("12");
        units.findViewById(R.id.btn_unit_finish).performClick();
        assertTrue(units.isFinishing());
        shadowOf(page).receiveResult(toUnits.intent, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
        // The unit field lists the main unit and then the vice unit, joined by a comma, and the
        // entity records the multi-unit flag and the ratio 12 as a double.
        assertEquals("盒,箱", ((SelectView) page.findViewById(R.id.item_unit)).getText());
        assertTrue(page.getCommodityInfoEntity().isMultiUnit());
        assertEquals(12d, page.getCommodityInfoEntity().getViceUnit1().getUnitRatio(), 0);
    }

    @Test
    public void unitPickedFromTheShopsUnitsBecomesTheMainUnit() throws Exception {
        String shop = logIn(backend.server());
        // Two units are posted through the unit save action: 瓶, active with IsStop "0", and 旧单位,
        // stopped with IsStop "1".
        for (String[] u : new String[][] {{"瓶", "0"}, {"旧单位", "1"}}) {
            JsonObject unit = obj("UnitName", u[0], "IsStop", u[1], "IsDecimal", "0", "ContactId", shop);
            BackendRule.post(BaseDataActions.ACT_UNIT_SAVE, unit);
        }
        MerchandiseSaveActivity product = open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("classType", "AddMerchandise"));
        product.findViewById(com.obbedor.wise.seller.R.id.unit).performClick();
        // The product screen starts the unit screen by action rather than by class, so the action
        // is checked and the screen is opened from a copy of that intent.
        Intent toUnitScreen = shadowOf(product).getNextStartedActivityForResult().intent;
        assertEquals(WiseActions.UnitSelectActivity_Action, toUnitScreen.getAction());
        UnitSelectActivity unitScreen = open(UnitSelectActivity.class, new Intent(toUnitScreen));
        unitScreen.findViewById(com.obbedor.wise.seller.R.id.multi_state_img).performClick();
        unitScreen.findViewById(com.obbedor.wise.seller.R.id.main_unit).performClick();
        ShadowActivity.IntentForResult toPick = shadowOf(unitScreen).getNextStartedActivityForResult();
        OrderSelectUnitActivity pick = next(toPick, OrderSelectUnitActivity.class);

        ListView list = (ListView) pick.findViewById(R.id.unit_listview);
        // Both units, the stopped one included, must be listed before row positions are worked
        // out.
        waitUntil("the shop's units listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The list order is not assumed: if item 0 has IsStop "1" the stopped row is 0, otherwise
        // it is 1. With 瓶 listed first, stopped is 1 and the active row is 1 - 1 = 0.
        int stopped = "1".equals(((JSONObject) list.getAdapter().getItem(0)).optString("IsStop")) ? 0 : 1;
        // The listener is called directly with a null view; the stopped row is refused with a
        // toast and the picker stays open.
        list.getOnItemClickListener().onItemClick(list, null, stopped, 0);
        assertEquals("停用单位无法选择", ShadowToast.getTextOfLatestToast());
        assertFalse(pick.isFinishing());

        // The other row is the active unit, so the pick finishes with result code 1, and relaying
        // it sets the main unit to 瓶.
        list.getOnItemClickListener().onItemClick(list, null, 1 - stopped, 0);
        assertTrue(pick.isFinishing());
        assertEquals(1, shadowOf(pick).getResultCode());
        shadowOf(unitScreen).receiveResult(toPick.intent, 1, shadowOf(pick).getResultIntent());
        assertEquals("瓶", ((DropDownView) unitScreen.findViewById(com.obbedor.wise.seller.R.id.main_unit)).getText());
    }

    @Test
    public void propertyPickerLeftWithoutAChoiceKeepsTheSpecificationOpen() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "ProductProperty", "PropertyId", "ColumnName", "Property1", "ColumnShowName", "颜色");
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 0));
        page.findViewById(R.id.sv_specification).performClick();
        OrderProductSpecificationActivity spec = next(shadowOf(page).getNextStartedActivityForResult(), OrderProductSpecificationActivity.class);
        SelectView color = (SelectView) spec.findViewById(R.id.item_specification1);
        waitUntil("the shop's property column offered", () -> color.getVisibility() == View.VISIBLE);
        spec.findViewById(R.id.swv_specification_switch).findViewById(com.obbedor.wise.seller.R.id.swv_image).performClick();
        color.performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(spec).getNextStartedActivityForResult();
        // Here the picker really is opened, from a copy of the captured intent, so that its own
        // back button produces the result.
        CommonSelectActivity picker = open(CommonSelectActivity.class, new Intent(toPicker.intent));
        picker.findViewById(R.id.cs_back).performClick();
        // Whatever result code and intent the back button left are relayed; the specification
        // screen must neither finish nor fill in a value.
        shadowOf(spec).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertFalse(spec.isFinishing());
        assertEquals("", color.getText());
    }

    @Test
    public void scannedBarcodeIsSavedWithoutItsLineBreak() throws Exception {
        logIn(backend.server());
        OrderCommodityInfoActivity page = open(OrderCommodityInfoActivity.class, new Intent().putExtra("Mode", 0));
        ((EditText) page.findViewById(R.id.tv_single_unit_barcode_value)).setText("6901234567892\n");
        page.getCommodityInfoEntity().setCommodityName("毛巾");
        page.getCommodityInfoEntity().setCommodityNo("SP07");
        page.getCommodityInfoEntity().getMainUnit().setUnitName("条");
        page.findViewById(CORE_SAVE).performClick();
        waitUntil("the product saved", () -> backend.server().store().findFirst("Product",
                r -> "毛巾".equals(OnlineActions.str(r, "ProductName"))) != null);
        // The stored BarCode holds the digits alone, without the newline.
        assertEquals("6901234567892", OnlineActions.str(backend.server().store().findFirst("Product",
                r -> "毛巾".equals(OnlineActions.str(r, "ProductName"))), "BarCode"));
    }

    /** The unit screen the product screen's unit field opens, its main unit tapped: it starts the unit picker. */
    private static UnitSelectActivity unitScreenPickingTheMainUnit() {
        MerchandiseSaveActivity product = open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("classType", "AddMerchandise"));
        product.findViewById(com.obbedor.wise.seller.R.id.unit).performClick();
        // Taking the product screen's started intent here leaves the unit picker as the next start
        // that callers read from the returned unit screen.
        UnitSelectActivity unitScreen = open(UnitSelectActivity.class, new Intent(shadowOf(product).getNextStartedActivityForResult().intent));
        // the unit screen's own unit list must be in first: a late answer clears the shared selected unit
        BackendRule.settle();
        unitScreen.findViewById(com.obbedor.wise.seller.R.id.multi_state_img).performClick();
        unitScreen.findViewById(com.obbedor.wise.seller.R.id.main_unit).performClick();
        return unitScreen;
    }

    @Test
    public void unitAddedFromAnEmptyUnitPickerIsListedBackOnIt() throws Exception {
        logIn(backend.server());
        // A controller is used instead of next() so the picker's lifecycle can be paused and
        // brought back later.
        ActivityController<OrderSelectUnitActivity> pickScreen = Robolectric.buildActivity(OrderSelectUnitActivity.class,
                shadowOf(unitScreenPickingTheMainUnit()).getNextStartedActivityForResult().intent).setup();
        OrderSelectUnitActivity pick = pickScreen.get();
        // The empty picker counts as loaded once multi_unit_unable_LL is hidden; only then is the
        // add button tapped.
        waitUntil("the shop's empty unit list", () -> pick.findViewById(R.id.multi_unit_unable_LL).getVisibility() == View.GONE);
        OnlineTesting.byText(pick.getWindow().getDecorView(), "新增单位").performClick();
        // Pausing and stopping the picker while the add screen runs matches it going to the
        // background, so the later restart is a real return to it.
        pickScreen.pause().stop();
        // The add screen is started plainly, not for a result, so it is read with
        // getNextStartedActivity.
        UnitSaveActivity add = open(UnitSaveActivity.class, shadowOf(pick).getNextStartedActivity());
        ((FormEditText) add.findViewById(com.obbedor.wise.seller.R.id.unit_name)).setText("瓶");
        OnlineTesting.byText(add.getWindow().getDecorView(), "保存").performClick();
        waitUntil("the unit saved", add::isFinishing);
        pickScreen.restart().start().resume();

        ListView list = (ListView) pick.findViewById(R.id.unit_listview);
        // One listed row and a hidden no_data view show that the picker reloaded its units on
        // return without any other call.
        waitUntil("the new unit listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, pick.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void refusedTapOnAStoppedUnitKeepsTheChosenUnit() throws Exception {
        String shop = logIn(backend.server());
        for (String[] u : new String[][] {{"瓶", "0"}, {"旧单位", "1"}}) {
            BackendRule.post(BaseDataActions.ACT_UNIT_SAVE, obj("UnitName", u[0], "IsStop", u[1], "IsDecimal", "0", "ContactId", shop));
        }
        // The stored UnitId of 瓶 is kept so the test can check which unit the screens report as
        // chosen.
        String bottle = OnlineActions.str(backend.server().store().findFirst("Unit", r -> "瓶".equals(OnlineActions.str(r, "UnitName"))), "UnitId");
        UnitSelectActivity unitScreen = unitScreenPickingTheMainUnit();
        ShadowActivity.IntentForResult toPick = shadowOf(unitScreen).getNextStartedActivityForResult();
        OrderSelectUnitActivity pick = next(toPick, OrderSelectUnitActivity.class);
        ListView list = (ListView) pick.findViewById(R.id.unit_listview);
        waitUntil("the shop's units listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        int stopped = "1".equals(((JSONObject) list.getAdapter().getItem(0)).optString("IsStop")) ? 0 : 1;
        list.getOnItemClickListener().onItemClick(list, null, 1 - stopped, 0);
        shadowOf(unitScreen).receiveResult(toPick.intent, 1, shadowOf(pick).getResultIntent());

        // picking again: the stopped unit is tapped and refused, the screen left and come back to
        unitScreen.findViewById(com.obbedor.wise.seller.R.id.main_unit).performClick();
        ShadowActivity.IntentForResult again = shadowOf(unitScreen).getNextStartedActivityForResult();
        // Reopening the picker passes the current choice as SelectedId, which must be the id of 瓶.
        assertEquals(bottle, again.intent.getStringExtra("SelectedId"));
        ActivityController<OrderSelectUnitActivity> repickScreen = Robolectric.buildActivity(OrderSelectUnitActivity.class, again.intent).setup();
        OrderSelectUnitActivity repick = repickScreen.get();
        ListView relist = (ListView) repick.findViewById(R.id.unit_listview);
        waitUntil("the shop's units listed", () -> relist.getAdapter() != null && relist.getAdapter().getCount() == 2);
        relist.getOnItemClickListener().onItemClick(relist, null, stopped, 0);
        assertEquals("停用单位无法选择", ShadowToast.getTextOfLatestToast());
        // The current adapter is kept so the reload after the lifecycle round trip shows up as a
        // new adapter instance.
        ListAdapter shown = relist.getAdapter();
        repickScreen.pause().stop().restart().start().resume();
        waitUntil("the units listed again", () -> relist.getAdapter() != shown);
        // Back ends the picker with result code 2 and SelectedId still the id of 瓶, so neither the
        // refused tap nor the reload cleared the choice.
        repick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(repick).getResultCode());
        assertEquals(bottle, shadowOf(repick).getResultIntent().getStringExtra("SelectedId"));
    }
}
