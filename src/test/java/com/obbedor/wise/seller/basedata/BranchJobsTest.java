/*
 * Robolectric tests of the branch screens, opened by the branch list's action rather than through
 * the menu. Adding a branch takes two screens. BranchSaveActivity takes the name, and 下一步 starts
 * the branch warehouse screen for a result. warehouseScreen finds that intent among the started
 * ones, and saving the warehouse stores the branch and its warehouse together. Edits are checked
 * in the backend store, and a refusal arrives as a dialog or a toast.
 */
package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.next;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.BranchListActivity;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.warehouse.branch.BranchSaveActivity;
import com.obbedor.wise.seller.warehouse.branch.BranchWarehouseSaveActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Branches (the many-stores edition's entry of the base data menu): add a branch with its first
 * warehouse, list and edit it; an empty and a repeated name are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchJobsTest {

    /** The action of the base data menu's branch entry. */
    private static final String BRANCH_LIST = "com.obbedor.wise.seller.order.action.BranchListActivity";

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        // Each test starts from a shop that is registered and logged in on its own server.
        BaseDataTesting.logIn(backend.server());
    }

    /**
     * First stored row of the entity whose field equals the value; the has check skips rows
     * without that field.
     */
    private JsonObject stored(String entity, String field, String value) {
        return backend.server().store().findFirst(entity, r -> r.has(field) && value.equals(r.get(field).getAsString()));
    }

    private BranchListActivity list() {
        // The list opens by the menu entry's action. The logged-in shop already has its own
        // branch, so a non-empty list marks the end of the first load.
        BranchListActivity list = open(BranchListActivity.class, new Intent(BRANCH_LIST));
        waitUntil("the shop's branch listed", () -> !list.listData.isEmpty());
        return list;
    }

    private static FormEditText name(BranchSaveActivity screen) {
        // The branch name field of the add and edit screen.
        return (FormEditText) screen.findViewById(R.id.branch_name);
    }

    /**
     * Presses 新增门店, types the name and presses 下一步. It returns the add screen without waiting,
     * because what follows is either the warehouse screen or a refusal.
     */
    private BranchSaveActivity nextWithName(BranchListActivity list, String name) {
        click(list, "新增门店");
        BranchSaveActivity add = next(list, BranchSaveActivity.class);
        name(add).setText(name);
        click(add, "下一步");
        return add;
    }

    @Test
    public void addBranchWithWarehouseListAndEdit() {
        BranchListActivity list = list();
        BranchSaveActivity add = nextWithName(list, "二店");
        // A one-slot array lets the lambda hand out the intent it found. Each poll drains the
        // started queue, so the intent has to be kept the moment it shows up.
        Intent[] next = new Intent[1];
        waitUntil("the branch warehouse screen", () -> (next[0] = warehouseScreen(add)) != null);
        // The warehouse screen is opened from the exact intent the branch screen started, so
        // whatever it carries about the new branch reaches it.
        BranchWarehouseSaveActivity warehouse = open(BranchWarehouseSaveActivity.class, next[0]);
        ((FormEditText) warehouse.findViewById(R.id.warehouseName)).setText("二店仓");
        click(warehouse, "保存");
        // The warehouse screen finishes once its save has gone through.
        waitUntil("the branch saved", warehouse::isFinishing);
        JsonObject branch = stored("Branch", "BranchName", "二店");
        // The new warehouse is stored under the new branch's BranchId.
        assertEquals(branch.get("BranchId").getAsString(),
                stored("Warehouse", "WarehouseName", "二店仓").get("BranchId").getAsString());

        // back on the list, the saved branch shows (once)
        BaseDataTesting.backTo(list);
        // Exactly two rows, the shop's first branch and 二店; the new one must show with 二店仓 in its
        // warehouse column.
        waitUntil("the branch listed with its warehouse", () -> list.listData.size() == 2 && list.listData.stream()
                .anyMatch(r -> "二店".equals(r.get(BranchListAdapter.PARAM_BranchName))
                        && "二店仓".equals(r.get(BranchListAdapter.PARAM_WarehouseList))));
        // Walks to the row of 二店; the wait above guarantees that it exists.
        int row = 0;
        while (!"二店".equals(list.listData.get(row).get(BranchListAdapter.PARAM_BranchName))) {
            row++;
        }
        // Clicking that row opens the branch's own screen, which next checks by class.
        list.onItemClick(list.listView, null, row, 0);
        BranchSaveActivity edit = next(list, BranchSaveActivity.class);
        // The screen fills in the branch after it opens, so the name is awaited before 编辑 is
        // pressed.
        waitUntil("the branch shown", () -> "二店".equals(name(edit).getText()));
        click(edit, "编辑");
        ((FormEditText) edit.findViewById(R.id.branch_tel)).setText("12345678");
        // Saved in edit mode. The stored BranchTel turning into 12345678 shows that the edit
        // reached the backend.
        click(edit, "保存");
        waitUntil("the branch edited", () -> "12345678".equals(stored("Branch", "BranchName", "二店")
                .get("BranchTel").getAsString()));
    }

    @Test
    public void emptyAndRepeatedNamesAreRefused() {
        BranchListActivity list = list();
        // An empty name is refused with a dialog that names 门店名称, checked right after 下一步.
        nextWithName(list, "");
        BaseDataTesting.assertDialogShows("门店名称");

        // 总店 already exists for the shop, so 下一步 is refused by the backend with a toast, which has
        // to be awaited.
        BranchSaveActivity again = nextWithName(list, "总店");
        waitUntil("the refusal", () -> "门店名称已存在".equals(ShadowToast.getTextOfLatestToast()));
        // The refused name must not have started the warehouse screen.
        assertNull(warehouseScreen(again));
    }

    /** The branch warehouse screen the branch screen started, if it did. */
    private static Intent warehouseScreen(BranchSaveActivity add) {
        // Drains the screen's queue of activities started for a result, skipping other intents
        // until it finds AddBranchWarehouse_Action. Each read removes the entry it returns, so a
        // later call no longer sees an intent an earlier call consumed.
        for (ShadowActivity.IntentForResult i = shadowOf(add).getNextStartedActivityForResult(); i != null;
                i = shadowOf(add).getNextStartedActivityForResult()) {
            if (WiseActions.AddBranchWarehouse_Action.equals(i.intent.getAction())) {
                return i.intent;
            }
        }
        // Nothing started for a result carried the branch warehouse action.
        return null;
    }
}
