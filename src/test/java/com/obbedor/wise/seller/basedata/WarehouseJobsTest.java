package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.dialogMessage;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.WarehouseListActivity;
import com.obbedor.wise.seller.activity.basedata.WarehouseSaveActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.BaseDataActions;

/** Warehouses: add, list, edit to stopped; an empty name and a repeated name are refused. */
@RunWith(RobolectricTestRunner.class)
public class WarehouseJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        BaseDataTesting.logIn(backend.server());
    }

    private List<JsonObject> warehouses(String name) {
        return backend.server().store().filter("Warehouse", r -> r.has("WarehouseName")
                && name.equals(r.get("WarehouseName").getAsString()));
    }

    private WarehouseSaveActivity addNamed(String name) {
        WarehouseSaveActivity add = open(WarehouseSaveActivity.class, new Intent(WiseActions.AddWarehouse_Action));
        ((FormEditText) add.findViewById(R.id.warehouseShortName)).setText(name);
        click(add, "保存");
        return add;
    }

    @Test
    public void addListAndStopWarehouse() {
        WarehouseSaveActivity add = addNamed("二号仓");
        waitUntil("the warehouse saved", add::isFinishing);
        assertEquals(1, warehouses("二号仓").size());
        String id = warehouses("二号仓").get(0).get("WarehouseId").getAsString();

        WarehouseListActivity list = Robolectric.buildActivity(WarehouseListActivity.class).setup().get();
        waitUntil("both warehouses listed", () -> list.listData.size() >= 2);

        WarehouseSaveActivity edit = open(WarehouseSaveActivity.class,
                new Intent(WiseActions.AddWarehouse_Action).putExtra("warehouseId", id));
        waitUntil("the warehouse shown", () -> "二号仓".equals(
                ((FormEditText) edit.findViewById(R.id.warehouseShortName)).getText()));
        click(edit, "编辑");
        waitUntil("the warehouse editable", () -> "二号仓".equals(
                ((FormEditText) edit.findViewById(R.id.warehouseShortName)).getText()));
        edit.findViewById(R.id.state_image).performClick();
        click(edit, "保存");
        waitUntil("the warehouse stopped", () -> "1".equals(warehouses("二号仓").get(0).get("IsStop").getAsString()));
    }

    @Test
    public void emptyNameIsRefused() {
        WarehouseSaveActivity add = addNamed("");
        assertTrue(dialogMessage().contains("仓库名称"));
        assertTrue(!add.isFinishing());
    }

    @Test
    public void repeatedNameIsRefusedByTheServer() {
        waitUntil("the first saved", addNamed("三号仓")::isFinishing);
        WarehouseSaveActivity again = addNamed("三号仓");
        assertEquals(BaseDataActions.MSG_WAREHOUSE_NAME_USED, dialogMessage());
        assertEquals(1, warehouses("三号仓").size());
        assertTrue(!again.isFinishing());
    }
}
