package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.financialmanagement.CapitalDetailActivity;
import com.obbedor.wise.seller.money.accountflow.RunningListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.MoneyActions;

/** Job 3: the running account (home-menu row 资金流水) by type and account, and one entry's detail. */
@RunWith(RobolectricTestRunner.class)
public class RunningAccountTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    private String record(String project, String account, String amt) throws Exception {
        JsonObject c = obj("ContactId", shop);
        c.addProperty("ProjectId", project);
        c.addProperty("AccountId", account);
        c.addProperty("Amt", amt);
        return call(backend.server(), MoneyActions.ACT_CAPITAL_SAVE, c).getAsJsonObject("Data").get("Id").getAsString();
    }

    private static void waitForTotal(RunningListActivity list, int tab, String part) {
        waitUntil("total " + part, () -> String.valueOf(((TextView) list.tabList.get(tab).findViewById(R.id.totalAmt))
                .getText()).contains(part));
    }

    @Test
    public void entriesAreListedByTypeAndAccount() throws Exception {
        shop = logIn(backend.server());
        String cash = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "InitAmt", "0", "TotalAmt", "0");
        String bank = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "银行", "InitAmt", "0", "TotalAmt", "0");
        String interest = insert(backend.server(), shop, "IncomeProject", "ProjectId", "ProjectName", "利息", "ProjectType", "1");
        String rent = insert(backend.server(), shop, "IncomeProject", "ProjectId", "ProjectName", "房租", "ProjectType", "2");
        record(interest, cash, "100");
        record(rent, cash, "40");
        record(rent, bank, "15");

        RunningListActivity list = open(RunningListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.RunningListActivity"));
        waitForRow(list.listView_one, "利息");
        waitForTotal(list, 0, "45");

        list.findViewById(R.id.in_btn).performClick();
        waitForRow(list.listView_two, "利息");
        waitForTotal(list, 1, "100");

        // the account filter of the side menu (its picker answers with request code 32)
        list.onActivityResult(32, 0, new Intent().putExtra("Id", bank).putExtra("Name", "银行"));
        list.findViewById(R.id.out_btn).performClick();
        waitForRow(list.listView_three, "房租");
        waitForTotal(list, 2, "15");
    }

    @Test
    public void entryDetailShowsTheRecord() throws Exception {
        shop = logIn(backend.server());
        String cash = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "InitAmt", "0", "TotalAmt", "0");
        String interest = insert(backend.server(), shop, "IncomeProject", "ProjectId", "ProjectName", "利息", "ProjectType", "1");
        String id = record(interest, cash, "100");

        CapitalDetailActivity detail = open(CapitalDetailActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.CapitalDetailActivity").putExtra("BusiId", id));
        waitUntil("the detail", () -> "利息".contentEquals(((TextView) detail.findViewById(R.id.busiName)).getText()));
        assertEquals("现金", ((FormEditText) detail.findViewById(R.id.account)).getText());
        assertContains(((FormEditText) detail.findViewById(R.id.in_out_amt)).getText(), "100");
    }
}
