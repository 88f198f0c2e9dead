package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.money.income.IncomeAndPayProjectSaveActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.MoneyActions;

/** Job 2: income and expense items. */
@RunWith(RobolectricTestRunner.class)
public class IncomeAndExpenseTest {

    @Rule
    public BackendRule backend = new BackendRule();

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
        JsonObject item = backend.server().store().findFirst("IncomeProject", r -> "房租".equals(str(r, "ProjectName")));
        assertEquals("2", str(item, "ProjectType"));
        waitUntil("the screen closed", screen::isFinishing);
    }

    @Test
    public void emptyNameIsRefusedOnTheScreen() throws Exception {
        logIn(backend.server());
        newProject("  ");
        assertContains(dialogMessage(), "账目类型");
        assertEquals(null, backend.server().store().findFirst("IncomeProject", r -> true));
    }

    @Test
    public void sameNameIsRefusedByTheServer() throws Exception {
        logIn(backend.server());
        newProject("水电");
        waitUntil("the item stored", () -> backend.server().store().findFirst("IncomeProject", r -> true) != null);
        newProject("水电");
        assertEquals(MoneyActions.MSG_PROJECT_NAME_USED, dialogMessage());
    }
}
