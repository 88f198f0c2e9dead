/*
 * Drives the warehouse list, save and stock-count lock screens under Robolectric and checks the
 * results in the store held by BackendRule. Tests start logged in and mostly reach the list from
 * the base data menu through list(), which waits until the shop's one existing warehouse is shown.
 * Warehouses are added by tapping 新增仓库 through addNamed, or posted directly. Saves and loads
 * arrive later, so each step waits on isFinishing, on list sizes or on stored fields before
 * asserting. warehouses(name) reads the store again on every call.
 */
package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.dialogMessage;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.fromMenu;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.next;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.WarehouseListActivity;
import com.obbedor.wise.seller.activity.basedata.WarehouseSaveActivity;
import com.obbedor.wise.seller.adapter.WareHouseListAdapter;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.warehouse.InventoryWarehouseListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.BaseDataActions;

/**
 * Warehouses from the base data menu: add, list, open one and stop it; an empty and a repeated name
 * are refused; select one to lock for a stock count.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseJobsTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own rule; the
     * screens and warehouses() both go through its server.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        // Runs before each test so that every screen opens for a logged-in shop.
        BaseDataTesting.logIn(backend.server());
    }

    private List<JsonObject> warehouses(String name) {
        // Stored warehouses whose WarehouseName equals the given name exactly; the has check skips
        // records without the field, where get would return null.
        return backend.server().store().filter("Warehouse", r -> r.has("WarehouseName")
                && name.equals(r.get("WarehouseName").getAsString()));
    }

    private static FormEditText name(WarehouseSaveActivity screen) {
        // The name field of a save screen, used both when adding and when editing.
        return (FormEditText) screen.findViewById(R.id.warehouseShortName);
    }

    /** The list from the menu (with the shop's first warehouse), its add screen with the name saved. */
    private WarehouseSaveActivity addNamed(WarehouseListActivity list, String name) {
        // Returns right after tapping 保存 without waiting, so callers can either wait for the
        // screen to finish or check for a refusal dialog.
        click(list, "新增仓库");
        WarehouseSaveActivity add = next(list, WarehouseSaveActivity.class);
        name(add).setText(name);
        click(add, "保存");
        return add;
    }

    private WarehouseListActivity list() {
        // Exactly one row is expected at the start, the shop's first warehouse; the later tests
        // count their added warehouses on top of this one.
        WarehouseListActivity list = fromMenu(R.id.warehouse_menu, WarehouseListActivity.class);
        waitUntil("the shop's warehouse listed", () -> list.listData.size() == 1);
        return list;
    }

    @Test
    public void addListAndStopWarehouse() {
        WarehouseListActivity list = list();
        // The method reference is bound to the screen addNamed returns, so the wait is on that
        // screen finishing; afterwards the name must be stored once.
        waitUntil("the warehouse saved", addNamed(list, "二号仓")::isFinishing);
        assertEquals(1, warehouses("二号仓").size());

        // reLoad fetches the list's rows again, after which both warehouses must be shown.
        list.reLoad();
        waitUntil("both warehouses listed", () -> list.listData.size() == 2);
        // The order of the two rows is not assumed: row 0 if it holds 二号仓, otherwise row 1.
        int row = "二号仓".equals(list.listData.get(0).get(WareHouseListAdapter.PARAM_WarehouseName)) ? 0 : 1;
        list.onItemClick(list.listView, null, row, 0);
        WarehouseSaveActivity edit = next(list, WarehouseSaveActivity.class);
        waitUntil("the warehouse shown", () -> "二号仓".equals(name(edit).getText()));
        click(edit, "编辑");
        // The name is checked again after 编辑, so the stop switch is tapped only once the field
        // holds the stored name.
        waitUntil("the warehouse editable", () -> "二号仓".equals(name(edit).getText()));
        edit.findViewById(R.id.state_image).performClick();
        click(edit, "保存");
        // The test waits on the stored record, not on the screen, until its IsStop becomes "1".
        waitUntil("the warehouse stopped", () -> "1".equals(warehouses("二号仓").get(0).get("IsStop").getAsString()));
    }

    @Test
    public void emptyAndRepeatedNamesAreRefused() {
        WarehouseListActivity list = list();
        // A blank name must bring up a dialog naming 仓库名称, and the screen must stay open.
        WarehouseSaveActivity empty = addNamed(list, "");
        BaseDataTesting.assertDialogShows("仓库名称");
        assertFalse(empty.isFinishing());

        // The first 三号仓 saves and finishes. The second, with the same name, must show the
        // backend's MSG_WAREHOUSE_NAME_USED in a dialog, leave one record only and stay open.
        waitUntil("the first saved", addNamed(list, "三号仓")::isFinishing);
        WarehouseSaveActivity again = addNamed(list, "三号仓");
        waitUntil("the refusal", () -> BaseDataActions.MSG_WAREHOUSE_NAME_USED.equals(dialogMessage()));
        assertEquals(1, warehouses("三号仓").size());
        assertFalse(again.isFinishing());
    }

    /** A warehouse the online shop's order settings name is flagged before it is deleted. */
    @Test
    public void warehouseOfTheOnlineShopIsFlaggedBeforeDelete() throws Exception {
        // The warehouse is posted directly, and the id returned under Data is then saved as the
        // shop's WarehouseId system setting, the reference the delete must notice.
        JsonObject w = BaseDataTesting.obj("WarehouseName", "网店仓");
        w.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        String id = BaseDataTesting.post(BaseDataActions.ACT_WAREHOUSE_SAVE, w).getAsJsonObject("Data").get("WarehouseId").getAsString();
        JsonObject setting = BaseDataTesting.obj("ConfigKey", "WarehouseId");
        setting.addProperty("Value", id);
        setting.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post("SystemConfig.SetSysConfig", setting);

        WarehouseListActivity list = fromMenu(R.id.warehouse_menu, WarehouseListActivity.class);
        // Two rows: the shop's first warehouse and 网店仓, in either order, hence the row check
        // below.
        waitUntil("both warehouses listed", () -> list.listData.size() == 2);
        int row = "网店仓".equals(list.listData.get(0).get(WareHouseListAdapter.PARAM_WarehouseName)) ? 0 : 1;
        // A long press starts the delete, which must first show the dialog saying the online shop
        // settings refer to this warehouse.
        list.onItemLongClick(list.listView, null, row, 0);
        BaseDataTesting.assertDialogShows("该仓库已被网店设置中引用");
    }

    @Test
    public void selectWarehouseToLock() {
        // as WarehouseListActivity.launchActivityForLocking opens it from the stock counts
        InventoryWarehouseListActivity select = open(InventoryWarehouseListActivity.class,
                new Intent(WiseActions.InventoryWarehouseList_Action).putExtra("ForLocking", true));
        // Opened with ForLocking true; any one of the shop's warehouses is enough for the test.
        ListView lv = (ListView) select.findViewById(R.id.lv_data);
        waitUntil("the shop's warehouse shown", () -> lv.getAdapter() != null && lv.getAdapter().getCount() >= 1);
        // A row view is built from the adapter itself, so the test does not depend on the ListView
        // having laid out its rows; tapping its lock icon selects warehouse 0.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_lock).performClick();
        click(select, "完成");
        // 完成 saves the choice; the screen must finish with result 1, and exactly one stored
        // warehouse must have IsLocked "1".
        waitUntil("the selection saved", select::isFinishing);
        assertEquals(1, shadowOf(select).getResultCode());
        assertEquals(1, backend.server().store().filter("Warehouse", r -> r.has("IsLocked")
                && "1".equals(r.get("IsLocked").getAsString())).size());
    }
}
