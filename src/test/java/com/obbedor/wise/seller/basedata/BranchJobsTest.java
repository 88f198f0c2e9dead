package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.dialogMessage;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Branches: add a branch with its first warehouse, list them; an empty and a repeated name are refused. */
@RunWith(RobolectricTestRunner.class)
public class BranchJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        BaseDataTesting.logIn(backend.server());
    }

    private JsonObject stored(String entity, String field, String value) {
        return backend.server().store().findFirst(entity, r -> r.has(field) && value.equals(r.get(field).getAsString()));
    }

    private BranchSaveActivity nextWithName(String name) {
        BranchSaveActivity add = open(BranchSaveActivity.class, new Intent(WiseActions.AddBranch_Action));
        ((FormEditText) add.findViewById(R.id.branch_name)).setText(name);
        click(add, "下一步");
        return add;
    }

    @Test
    public void addBranchWithWarehouseAndList() {
        BranchSaveActivity add = nextWithName("二店");
        waitUntil("the branch warehouse screen", () -> shadowOf(add).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(add).getNextStartedActivityForResult().intent;
        BranchWarehouseSaveActivity warehouse = open(BranchWarehouseSaveActivity.class, next);
        ((FormEditText) warehouse.findViewById(R.id.warehouseName)).setText("二店仓");
        click(warehouse, "保存");
        waitUntil("the branch saved", warehouse::isFinishing);
        JsonObject branch = stored("Branch", "BranchName", "二店");
        assertEquals(branch.get("BranchId").getAsString(),
                stored("Warehouse", "WarehouseName", "二店仓").get("BranchId").getAsString());

        BranchListActivity list = Robolectric.buildActivity(BranchListActivity.class).setup().get();
        waitUntil("the branch listed", () -> list.listData.stream()
                .anyMatch(r -> "二店".equals(r.get(BranchListAdapter.PARAM_BranchName))
                        && "二店仓".equals(r.get(BranchListAdapter.PARAM_WarehouseList))));
    }

    @Test
    public void emptyNameIsRefused() {
        nextWithName("");
        assertTrue(dialogMessage().contains("门店名称"));
    }

    @Test
    public void repeatedNameIsRefused() {
        BranchSaveActivity add = nextWithName("总店");
        waitUntil("the refusal", () -> "门店名称已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(add).getNextStartedActivityForResult());
    }
}
