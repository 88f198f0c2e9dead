/*
 * Tests the daily income and expense records reached from their list screen, against the backend
 * rule's server. addFromList opens the list, clicks 新增收入, checks the started action and opens the
 * save screen by hand. pickProject feeds a project back as the common select screen's result
 * without running that screen. The tests then save and check either the account total in the store
 * or the figures on the list's tabs. One test reloads the income tab and swipes to the expense tab
 * before the reload answers, checking that the answer stays on the income tab.
 */
package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.financialmanagement.IncomeAndPayListActivity;
import com.obbedor.wise.seller.activity.financialmanagement.IncomeAndPaySaveActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: income and expense records, added from their list (home-menu row 日常收支) and listed. */
@RunWith(RobolectricTestRunner.class)
public class IncomeAndPayListTest {

    /**
     * The action string the list screen is opened with, shared by addFromList and by the tests
     * that reopen the list.
     */
    static final String LIST_ACTION = "com.obbedor.wise.seller.order.action.IncomeAndPayListActivity";

    @Rule
    public BackendRule backend = new BackendRule();

    /** The add screen as the list's add button opens it, with the default account and operator filled. */
    private IncomeAndPaySaveActivity addFromList() {
        IncomeAndPayListActivity list = open(IncomeAndPayListActivity.class, new Intent(LIST_ACTION));
        click(list, "新增收入");
        Intent add = shadowOf(list).getNextStartedActivity();
        // The add button has to start the save screen by IncomeAndPaySave_Action; any other action
        // fails here, before the screen is built.
        assertEquals(WiseActions.IncomeAndPaySave_Action, add.getAction());
        IncomeAndPaySaveActivity screen = open(IncomeAndPaySaveActivity.class, add);
        // The operator drop-down is filled by an answer after the screen starts, so callers type
        // and save only once a default is selected.
        waitUntil("the default account", () -> !((DropDownView) screen.findViewById(R.id.operate_user)).getSelectValue().isEmpty());
        return screen;
    }

    /**
     * Clicking projectName starts the select screen. Its result is handed straight back with
     * result code 1 and the SelectedId and Name extras, instead of running that screen.
     */
    private static void pickProject(IncomeAndPaySaveActivity screen, String id, String name) {
        screen.findViewById(R.id.projectName).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(WiseActions.CommonSelect_Action, pick.getAction());
        shadowOf(screen).receiveResult(pick, 1, new Intent().putExtra("SelectedId", id).putExtra("Name", name));
    }

    @Test
    public void incomeIsAddedAndListed() throws Exception {
        String shop = logIn(backend.server());
        // The cash account is the shop's default (DefaultOption "1") and starts at TotalAmt "0",
        // so saving 12.5 should leave "12.50" in the store.
        String cash = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "InitAmt", "0",
                "TotalAmt", "0", "DefaultOption", "1");
        String project = insert(backend.server(), shop, "IncomeProject", "ProjectId", "ProjectName", "利息", "ProjectType", "1");

        IncomeAndPaySaveActivity screen = addFromList();
        pickProject(screen, project, "利息");
        ((FormEditText) screen.findViewById(R.id.amt)).setText("12.5");
        click(screen, "保存");
        waitUntil("the screen closed", screen::isFinishing);
        // The store keeps the total with two decimals: 0 + 12.5 is checked as "12.50".
        assertEquals("12.50", str(backend.server().store().find("Account", cash), "TotalAmt"));

        IncomeAndPayListActivity list = open(IncomeAndPayListActivity.class, new Intent(LIST_ACTION));
        waitForRow(list.listView_one, "利息");
        // The income tab's total text is checked as "12.5", without the trailing zero that the
        // store keeps.
        waitUntil("the total", () -> "12.5".equals(String.valueOf(((android.widget.TextView) list.tabList.get(0)
                .findViewById(R.id.totalAmt)).getText())));
    }

    @Test
    public void incomePageStillLoadingWhenSwipedToExpenseStaysInTheIncomeTab() throws Exception {
        String shop = logIn(backend.server());
        // An income record of 12.5 under 利息 is inserted directly, so the income tab has a row and
        // a total to show.
        insert(backend.server(), shop, "Capital", "CapitalId", "ProjectName", "利息", "ProjectType", "1",
                "CapitalAmt", "12.5", "WriteBack", "0", "BusiDate", "2024-03-01");
        IncomeAndPayListActivity list = open(IncomeAndPayListActivity.class, new Intent(LIST_ACTION));
        waitForRow(list.listView_one, "利息");
        // Switching to the expense tab and settling its answers first means the next in_btn click
        // starts a fresh income load.
        list.findViewById(R.id.out_btn).performClick();
        BackendRule.settle();
        // back to 收入 (a reload), and a swipe to 支出 before its first page has come
        list.findViewById(R.id.in_btn).performClick();
        ((android.support.v4.view.ViewPager) list.findViewById(R.id.vPager)).setCurrentItem(1);
        // The pager moves to the expense page before the income reload is answered; settling then
        // lets that income answer arrive while page 1 is current.
        BackendRule.settle();
        // The expense tab must stay empty with total "0": the late income page has not been put
        // into listData_two.
        assertEquals(0, list.listData_two.size());
        assertEquals("0", String.valueOf(((android.widget.TextView) list.tabList.get(1).findViewById(R.id.totalAmt)).getText()));
        ((android.support.v4.view.ViewPager) list.findViewById(R.id.vPager)).setCurrentItem(0);
        // Back on page 0, the income row and its 12.5 total are shown.
        waitForRow(list.listView_one, "利息");
        waitUntil("the income total", () -> "12.5".equals(String.valueOf(((android.widget.TextView) list.tabList.get(0)
                .findViewById(R.id.totalAmt)).getText())));
    }

    @Test
    public void missingProjectOrAmountIsRefusedOnTheScreen() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "DefaultOption", "1");
        String project = insert(backend.server(), shop, "IncomeProject", "ProjectId", "ProjectName", "利息", "ProjectType", "1");

        IncomeAndPaySaveActivity screen = addFromList();
        ((FormEditText) screen.findViewById(R.id.amt)).setText("5");
        click(screen, "保存");
        // With an amount but no project, the refusal names 账目类型, so the project is checked before
        // the amount.
        assertContains(dialogMessage(), "账目类型");
        pickProject(screen, project, "利息");
        ((FormEditText) screen.findViewById(R.id.amt)).setText("");
        click(screen, "保存");
        // With the project picked and the amount cleared, the refusal names 金额.
        assertContains(dialogMessage(), "金额");
        // Neither refused save reaches the server, because no Capital record exists at all.
        assertNull(backend.server().store().findFirst("Capital", r -> true));
    }
}
