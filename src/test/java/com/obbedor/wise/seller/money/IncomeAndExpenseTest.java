/*
 * Drives the income and expense item screens under Robolectric against the server held by a
 * BackendRule, checking results in that server's store. Each test logs a shop in and then works
 * the save or list screen through views found by id or by content description. newProject opens
 * the save screen as an expense, types a name and clicks 保存. Results are read through waitUntil
 * rather than asserted at once, because the screen's requests are answered after the click
 * returns.
 */
package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.financialmanagement.IncomeAndPayProjectListActivity;
import com.obbedor.wise.seller.money.income.IncomeAndPayProjectSaveActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Job 2: income and expense items (home-menu row 收支项目): add, list, edit. */
@RunWith(RobolectricTestRunner.class)
public class IncomeAndExpenseTest {

    /**
     * JUnit creates a new rule for each test method, because the field is set per test instance;
     * every test reaches the server through backend.server().
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * is_in false marks the item as an expense. The helper returns right after the click without
     * waiting, so each caller chooses what to wait for: the store, the screen finishing or a
     * refusal dialog.
     */
    private IncomeAndPayProjectSaveActivity newProject(String name) {
        Intent intent = new Intent(WiseActions.IncomeAndPayProjectSave_Action).putExtra("is_in", false);
        IncomeAndPayProjectSaveActivity screen = open(IncomeAndPayProjectSaveActivity.class, intent);
        ((FormEditText) screen.findViewById(R.id.projectName)).setText(name);
        click(screen, "保存");
        return screen;
    }

    @Test
    public void expenseItemIsSaved() throws Exception {
        logIn(backend.server());
        IncomeAndPayProjectSaveActivity screen = newProject("房租");
        waitUntil("the item stored", () -> backend.server().store().findFirst("IncomeProject",
                r -> "房租".equals(str(r, "ProjectName"))) != null);
        // The item is looked up again by ProjectName once it exists; str turns a missing field
        // into an empty string, so the assertion fails with a readable value instead of throwing.
        JsonObject item = backend.server().store().findFirst("IncomeProject", r -> "房租".equals(str(r, "ProjectName")));
        // An item saved with is_in false is stored with ProjectType "2", while the item inserted
        // in the next test uses "1".
        assertEquals("2", str(item, "ProjectType"));
        waitUntil("the screen closed", screen::isFinishing);
    }

    @Test
    public void itemIsListedAndRenamed() throws Exception {
        String shop = logIn(backend.server());
        // insert also puts the shop id in ContactId and returns the generated ProjectId, which is
        // the id used to check the rename at the end.
        String id = insert(backend.server(), shop, "IncomeProject", "ProjectId", "ProjectName", "利息", "ProjectType", "1",
                "IsSys", "0");
        IncomeAndPayProjectListActivity list = open(IncomeAndPayProjectListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.IncomeAndPayProjectListActivity"));
        waitForRow(list.listView_one, "利息");
        // Tapping row 0 only records the started edit intent; Robolectric does not launch it, so
        // it is taken from the shadow's queue and opened by hand.
        list.listView_one.performItemClick(null, 0, 0);
        IncomeAndPayProjectSaveActivity edit = open(IncomeAndPayProjectSaveActivity.class,
                shadowOf(list).getNextStartedActivity());
        FormEditText name = (FormEditText) edit.findViewById(R.id.projectName);
        // The name field is filled from the loaded record after the screen opens, so the test
        // waits for 利息 before clicking anything.
        waitUntil("the item loaded", () -> "利息".equals(name.getText()));
        click(edit, "保存"); // the title button first turns the detail into the edit form
        name.setText("存款利息");
        click(edit, "保存");
        // The record is found by the inserted id, so this checks that the existing item took the
        // new name.
        waitUntil("the item renamed", () -> "存款利息".equals(str(backend.server().store().find("IncomeProject", id), "ProjectName")));
    }

    @Test
    public void emptyNameIsRefusedOnTheScreen() throws Exception {
        logIn(backend.server());
        // A name of two spaces is refused on the screen with a dialog that mentions 账目类型.
        newProject("  ");
        assertContains(dialogMessage(), "账目类型");
        // The predicate matches any record, so this asserts that no IncomeProject was stored at
        // all.
        assertEquals(null, backend.server().store().findFirst("IncomeProject", r -> true));
    }
}
