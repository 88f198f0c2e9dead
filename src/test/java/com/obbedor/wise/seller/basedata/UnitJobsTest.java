package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.dialogMessage;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.UnitListActivity;
import com.obbedor.wise.seller.activity.basedata.UnitSaveActivity;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Units: add from the unit list's add screen, list, delete; an empty name and a repeated name are refused. */
@RunWith(RobolectricTestRunner.class)
public class UnitJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        BaseDataTesting.logIn(backend.server());
    }

    private List<JsonObject> units() {
        return backend.server().store().filter("Unit", r -> true);
    }

    private UnitSaveActivity addScreen() {
        return open(UnitSaveActivity.class, new Intent(WiseActions.AddUnit_Action)
                .putExtra("ClassType", WiseActions.UnitList_Action));
    }

    @Test
    public void addListAndDeleteUnit() {
        UnitSaveActivity add = addScreen();
        ((FormEditText) add.findViewById(R.id.unit_name)).setText("箱");
        click(add, "保存");
        waitUntil("the unit saved", add::isFinishing);
        assertEquals(1, units().size());
        assertEquals("箱", units().get(0).get("UnitName").getAsString());

        UnitListActivity list = open(UnitListActivity.class, new Intent(WiseActions.UnitList_Action));
        waitUntil("the unit listed", () -> list.listData_one.size() == 1);
        assertEquals("箱", list.listData_one.get(0).get(UnitListAdapter.PARAM_UnitName));

        ListView lv = list.listView_one;
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the unit removed", () -> units().isEmpty());
    }

    @Test
    public void emptyNameIsRefused() {
        UnitSaveActivity add = addScreen();
        click(add, "保存");
        assertTrue(dialogMessage().contains("单位名称"));
        assertTrue(units().isEmpty());
    }

    @Test
    public void repeatedNameIsRefusedByTheServer() {
        UnitSaveActivity first = addScreen();
        ((FormEditText) first.findViewById(R.id.unit_name)).setText("件");
        click(first, "保存");
        waitUntil("the first unit saved", first::isFinishing);

        UnitSaveActivity second = addScreen();
        ((FormEditText) second.findViewById(R.id.unit_name)).setText("件");
        click(second, "保存");
        assertEquals(stubs.backend.BaseDataActions.MSG_UNIT_NAME_USED, dialogMessage());
        assertEquals(1, units().size());
    }
}
