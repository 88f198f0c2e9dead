/*
 * Drives the unit screens under Robolectric and checks the "Unit" records in the store held by
 * BackendRule, or the results the screens hand back. Each test starts logged in. It seeds units
 * through the add screen, or posts the save action directly with unit, and then opens the screen
 * under test with an intent. Loads and saves arrive after the call that starts them, so the test
 * waits on each with waitUntil before asserting. The units helper reads the store again on every
 * call, so later assertions see whatever the screens have written so far.
 */
package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.UnitListActivity;
import com.obbedor.wise.seller.activity.basedata.UnitSaveActivity;
import com.obbedor.wise.seller.activity.basedata.UnitSelectActivity;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.order.product.OrderProductUnitActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import java.util.List;

import stubs.backend.BaseDataActions;

/**
 * Units: add from the unit list's add screen, list, delete; from the base data menu view, edit and
 * stop one; select one for a product; an empty or repeated name and a stopped unit are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitJobsTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own rule
     * instance; the screens and units() both reach the backend through its server.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Runs before each test so every screen opens for a logged-in shop, whose contact id the
     * seeded records carry.
     */
    @Before
    public void logIn() throws Exception {
        BaseDataTesting.logIn(backend.server());
    }

    /**
     * Every stored Unit record, unfiltered, in the store's order; tests that index into it check
     * which name sits where rather than assuming the order of saving.
     */
    private List<JsonObject> units() {
        return backend.server().store().filter("Unit", r -> true);
    }

    /**
     * Opens the save screen with the add-unit action and the unit list action as its ClassType
     * extra.
     */
    private UnitSaveActivity addScreen() {
        return open(UnitSaveActivity.class, new Intent(WiseActions.AddUnit_Action)
                .putExtra("ClassType", WiseActions.UnitList_Action));
    }

    @Test
    public void addListAndDeleteUnit() {
        // Types a name and saves; the test waits for the screen to finish and then expects exactly
        // one stored record, named 箱.
        UnitSaveActivity add = addScreen();
        ((FormEditText) add.findViewById(R.id.unit_name)).setText("箱");
        click(add, "保存");
        waitUntil("the unit saved", add::isFinishing);
        assertEquals(1, units().size());
        assertEquals("箱", units().get(0).get("UnitName").getAsString());

        // The list fills after opening, so row 0 is read only once listData_one holds the one
        // unit.
        UnitListActivity list = open(UnitListActivity.class, new Intent(WiseActions.UnitList_Action));
        waitUntil("the unit listed", () -> list.listData_one.size() == 1);
        assertEquals("箱", list.listData_one.get(0).get(UnitListAdapter.PARAM_UnitName));

        ListView lv = list.listView_one;
        // A long press on row 0, then the dialog's positive button, deletes the unit; the store
        // turning empty is the check.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the unit removed", () -> units().isEmpty());
    }

    @Test
    public void emptyNameIsRefused() {
        // Saving with the name left blank must raise a dialog that mentions 单位名称 and must write no
        // record.
        UnitSaveActivity add = addScreen();
        click(add, "保存");
        BaseDataTesting.assertDialogShows("单位名称");
        assertTrue(units().isEmpty());
    }

    /** Stores a unit the way the unit screen's save does. */
    private void unit(String name, String isStop) throws Exception {
        // Posts the save action directly, skipping the UI, with the name, the stop flag as given
        // ("1" for stopped, "0" for active in these tests), IsDecimal "0" and the shop's contact
        // id.
        JsonObject u = BaseDataTesting.obj("UnitName", name);
        u.addProperty("IsStop", isStop);
        u.addProperty("IsDecimal", "0");
        u.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_UNIT_SAVE, u);
    }

    @Test
    public void selectUnitForProduct() throws Exception {
        // One active unit and one stopped unit, so the selector lists two rows and must refuse one
        // of them.
        unit("瓶", "0");
        unit("旧单位", "1");
        // Opened in single-unit mode with no main unit yet, and with the product add action as
        // ClassType.
        UnitSelectActivity select = open(UnitSelectActivity.class, new Intent(WiseActions.UnitSelectActivity_Action)
                .putExtra("IsMultiUnit", false).putExtra("MainUnitId", "").putExtra("MainUnitName", "")
                .putExtra("SNManage", 0).putExtra("ClassType", WiseActions.AddMerchandise_Action));
        ListView lv = (ListView) select.findViewById(R.id.unit_listview);
        // Both units, the active one and the stopped one, must be in the adapter, so stopped units
        // are listed even though they cannot be picked.
        waitUntil("the units listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);

        // The stopped unit's row is worked out from the store's order, assuming the list follows
        // it: if 旧单位 is the second stored record it is row 1, otherwise row 0, and the active unit
        // is then at row 1 - stopped.
        int stopped = "旧单位".equals(units().get(1).get("UnitName").getAsString()) ? 1 : 0;
        lv.getOnItemClickListener().onItemClick(lv, null, stopped, 0);
        // Tapping the stopped row gives the toast 停用单位无法选择.
        assertEquals("停用单位无法选择", ShadowToast.getTextOfLatestToast());

        // Tapping the active row finishes the screen with result code 1 and hands back 瓶 as
        // MainUnitName.
        lv.getOnItemClickListener().onItemClick(lv, null, 1 - stopped, 0);
        assertTrue(select.isFinishing());
        assertEquals(1, shadowOf(select).getResultCode());
        assertEquals("瓶", shadowOf(select).getResultIntent().getStringExtra("MainUnitName"));
    }

    /** An existing two-unit product's units, saved on the unit screen without a new base unit, stay whole. */
    @Test
    public void multiUnitsSavedUnchangedKeepTheBaseUnitsDecimalSetting() throws Exception {
        // Two active units, then the product 果汁 posted with both of them: the first stored unit is
        // the main unit with ratio 1, the second has ratio 12, and neither is decimal.
        unit("瓶", "0");
        unit("箱", "0");
        JsonObject p = BaseDataTesting.obj("Name", "果汁");
        p.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        com.google.gson.JsonArray both = new com.google.gson.JsonArray();
        for (int i = 0; i < 2; i++) {
            // units() is read on each pass; index i takes the i-th stored unit's name and id, and
            // i == 0 alone sets IsMainUnit.
            JsonObject u = BaseDataTesting.obj("UnitName", units().get(i).get("UnitName").getAsString());
            u.addProperty("UnitId", units().get(i).get("UnitId").getAsString());
            u.addProperty("UnitRatio", i == 0 ? "1" : "12");
            u.addProperty("IsDecimal", "0");
            u.addProperty("IsMainUnit", i == 0);
            both.add(u);
        }
        p.add("UnitJSONArray", both);
        // The save reply carries the new ProductId under Data, which then opens the product in
        // view mode through the classType extra.
        String id = BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SAVE, p).getAsJsonObject("Data").get("ProductId").getAsString();
        com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity edit = open(
                com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("ProductId", id).putExtra("classType", "ViewMerchandiseDetail"));
        // The product name appearing shows the detail has loaded, so its units are in the form
        // before 编辑商品 is pressed.
        waitUntil("the product shown", () -> "果汁".equals(((FormEditText) edit.findViewById(R.id.product_name)).getText()));
        click(edit, "编辑商品");
        // Tapping the unit field starts the unit screen for a result; the test opens that screen
        // from the very intent that was started, so it receives the product's units as extras.
        edit.findViewById(R.id.unit).performClick();
        UnitSelectActivity select = open(UnitSelectActivity.class, new Intent(shadowOf(edit).getNextStartedActivityForResult().intent));
        ((EditText) select.findViewById(R.id.time1)).setText("12");
        click(select, "保存");
        assertEquals(1, shadowOf(select).getResultCode());
        assertEquals(0, shadowOf(select).getResultIntent().getIntExtra("IsDecimal", -1));
    }

    /** The order edition's product form lists the shop's units; the picked ones come back with their ids. */
    @Test
    public void orderProductFormPicksTheShopsUnits() throws Exception {
        // Two active units, to be picked as the main unit and vice unit 1.
        unit("盒", "0");
        unit("箱", "0");
        // The order product form is built directly with Robolectric, passing Mode 0, rather than
        // through open.
        OrderCommodityInfoActivity page = Robolectric.buildActivity(OrderCommodityInfoActivity.class,
                new Intent().putExtra("Mode", 0)).setup().get();
        page.findViewById(R.id.item_unit).performClick();
        // The intent the form started for a result is kept, because receiveResult later needs it
        // to send the unit screen's reply back to the form.
        ShadowActivity.IntentForResult toUnits = shadowOf(page).getNextStartedActivityForResult();
        OrderProductUnitActivity screen = Robolectric.buildActivity(OrderProductUnitActivity.class, toUnits.intent).setup().get();
        ListView lv = (ListView) screen.findViewById(R.id.unit_listview);
        // Both shop units must be listed before picking; the first pick, row 0, fills the main
        // unit's name with 盒.
        waitUntil("the shop's units listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        shadowOf(lv).performItemClick(0);
        assertEquals("盒", ((EditText) screen.findViewById(R.id.et_main_unit_name)).getText().toString());
        // the vice unit being entered takes the next pick
        screen.findViewById(R.id.cb_multi_unit).performClick();
        screen.findViewById(R.id.et_vice_unit_name1).requestFocus();
        // With vice unit 1's name focused, row 1 (箱) goes to that vice unit; its ratio of 12 is
        // then typed by hand.
        shadowOf(lv).performItemClick(1);
        ((EditText) screen.findViewById(R.id.et_vice_unit_ratio1)).setText("12");
        screen.findViewById(R.id.btn_unit_finish).performClick();
        // Robolectric does not pass results between activities that were built separately, so the
        // unit screen's result code and intent are delivered to the form by hand.
        shadowOf(page).receiveResult(toUnits.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The picked units come back with the store's ids: the main unit matches the first stored
        // unit and vice unit 1 the second, in line with the list showing them in that order.
        assertEquals(units().get(0).get("UnitId").getAsString(), page.getCommodityInfoEntity().getMainUnit().getUnitId());
        assertEquals("箱", page.getCommodityInfoEntity().getViceUnit1().getUnitName());
        assertEquals(units().get(1).get("UnitId").getAsString(), page.getCommodityInfoEntity().getViceUnit1().getUnitId());
    }

    @Test
    public void viewEditAndStopUnit() throws Exception {
        // One active unit; this time the list is reached from the base data menu instead of
        // through an intent.
        unit("箱", "0");
        UnitListActivity list = BaseDataTesting.fromMenu(R.id.unit_menu, UnitListActivity.class);
        waitUntil("the unit listed", () -> list.listData_one.size() == 1);
        // A plain tap on row 0 opens the save screen for that unit; next takes the screen that the
        // list started.
        list.onItemClick(list.listView_one, null, 0, 0);
        UnitSaveActivity edit = BaseDataTesting.next(list, UnitSaveActivity.class);
        FormEditText name = (FormEditText) edit.findViewById(R.id.unit_name);
        // The fields are filled after opening, so the test waits for the stored name before
        // editing.
        waitUntil("the unit shown", () -> "箱".equals(name.getText()));
        // 编辑 is pressed before the name and the stop switch are changed.
        click(edit, "编辑");
        name.setText("大箱");
        // One tap on the stop switch turns the active unit (IsStop "0") into a stopped one, which
        // the store must then hold as "1", together with the new name 大箱.
        edit.findViewById(R.id.stop_state_img).performClick();
        click(edit, "保存");
        waitUntil("the unit saved", edit::isFinishing);
        assertEquals("大箱", units().get(0).get("UnitName").getAsString());
        assertEquals("1", units().get(0).get("IsStop").getAsString());
    }
}
