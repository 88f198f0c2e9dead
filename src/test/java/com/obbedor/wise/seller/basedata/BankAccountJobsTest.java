/*
 * Robolectric tests that drive the bank account screens against the server BackendRule runs, then
 * check the outcome in that server's store under the "Account" entity. Screens are reached as a
 * user reaches them, from the base data menu and the list's buttons. Each step waits with
 * waitUntil for the state it needs before going on. Each test logs in first through
 * BaseDataTesting.logIn, and the tests share the helpers accounts and addNamed.
 */
package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.dialogMessage;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.fromMenu;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.next;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.BankAccountListActivity;
import com.obbedor.wise.seller.activity.basedata.BankAccountSaveActivity;
import com.obbedor.wise.seller.adapter.BankAccountListAdapter;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.BaseDataActions;

/** Bank accounts from the base data menu: add with an initial balance, list, open and stop; refused names. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        BaseDataTesting.logIn(backend.server());
    }

    /**
     * Stored accounts whose AccountSimpleName equals the given name. The has check skips rows
     * without that field, so getAsString is never called on a missing member. An empty list means
     * no such account was saved.
     */
    private List<JsonObject> accounts(String name) {
        return backend.server().store().filter("Account", r -> r.has("AccountSimpleName")
                && name.equals(r.get("AccountSimpleName").getAsString()));
    }

    /**
     * Presses 新增账户 on the list, fills the name and the initial amount, then presses 保存. It returns
     * the add screen without waiting, so each caller waits for what it expects: isFinishing when
     * the save goes through, or a dialog when it is refused.
     */
    private BankAccountSaveActivity addNamed(BankAccountListActivity list, String name, String initAmt) {
        click(list, "新增账户");
        BankAccountSaveActivity add = next(list, BankAccountSaveActivity.class);
        ((FormEditText) add.findViewById(R.id.accountShortName)).setText(name);
        ((FormEditText) add.findViewById(R.id.initAmt)).setText(initAmt);
        click(add, "保存");
        return add;
    }

    @Test
    public void addListAndStopAccount() {
        BankAccountListActivity list = fromMenu(R.id.account_menu, BankAccountListActivity.class);
        // The method reference calls addNamed exactly once, here; waitUntil then polls isFinishing
        // on the screen that call returned.
        waitUntil("the account saved", addNamed(list, "现金", "100")::isFinishing);
        // The amount typed as "100" is stored as the text "100".
        assertEquals("100", accounts("现金").get(0).get("InitAmt").getAsString());

        // Reloads the list so that it picks up the account saved from the add screen.
        list.reLoad();
        waitUntil("the account listed", () -> list.listData.stream()
                .anyMatch(r -> "现金".equals(r.get(BankAccountListAdapter.PARAM_AccountSimpleName))));
        // Walks to the row of 现金; the wait above ensures the row exists, so the loop stops inside
        // listData.
        int row = 0;
        while (!"现金".equals(list.listData.get(row).get(BankAccountListAdapter.PARAM_AccountSimpleName))) {
            row++;
        }
        // Clicking that row opens the account's own screen, which next checks by class.
        list.onItemClick(list.listView, null, row, 0);
        BankAccountSaveActivity edit = next(list, BankAccountSaveActivity.class);
        FormEditText name = (FormEditText) edit.findViewById(R.id.accountShortName);
        // The screen fills in the account after it opens, so the name is awaited before editing
        // starts.
        waitUntil("the account shown", () -> "现金".equals(name.getText()));
        click(edit, "编辑");
        // In edit mode the state image switches the account to stopped, which the store records as
        // IsStop "1".
        edit.findViewById(R.id.state_image).performClick();
        click(edit, "保存");
        waitUntil("the account stopped", () -> "1".equals(accounts("现金").get(0).get("IsStop").getAsString()));
    }

    /** A system account (type 1, as saved with its type) keeps it: its screen offers no opening balance and saves it. */
    @Test
    public void systemAccountKeepsItsType() throws Exception {
        // The account is posted straight to the backend rather than entered on the add screen, so
        // it can carry AccountType 1 and an InitAmt of 50.
        JsonObject a = BaseDataTesting.obj("AccountSimpleName", "微信支付");
        a.addProperty("AccountType", "1");
        a.addProperty("InitAmt", "50");
        a.addProperty("BranchId", UserLoginInfo.getInstances().getBranchId());
        a.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_ACCOUNT_SAVE, a);
        BankAccountListActivity list = fromMenu(R.id.account_menu, BankAccountListActivity.class);
        // This is the only account, so the list has one row and row 0 is this account.
        waitUntil("the account listed", () -> list.listData.size() == 1);
        list.onItemClick(list.listView, null, 0, 0);
        BankAccountSaveActivity edit = next(list, BankAccountSaveActivity.class);
        waitUntil("the account shown", () -> "微信支付".equals(((FormEditText) edit.findViewById(R.id.accountShortName)).getText()));
        assertEquals(View.GONE, edit.findViewById(R.id.initAmt).getVisibility());
        click(edit, "编辑");
        click(edit, "保存");
        waitUntil("the account saved", edit::isFinishing);
        // Saving through the screen leaves the stored type at the "1" that was posted.
        assertEquals("1", accounts("微信支付").get(0).get("AccountType").getAsString());
    }

    @Test
    public void emptyAndRepeatedNamesAreRefused() {
        BankAccountListActivity list = fromMenu(R.id.account_menu, BankAccountListActivity.class);
        // Both fields are empty. The refusal is a dialog that names 账户, and it is checked at once
        // without waiting.
        addNamed(list, "", "");
        BaseDataTesting.assertDialogShows("账户");

        // The first 银行卡 is saved with an amount of 0, so a later add of the same name has an
        // existing account to collide with.
        waitUntil("the first saved", addNamed(list, "银行卡", "0")::isFinishing);
        // The second add is left open: the refusal comes back from the backend as a dialog
        // carrying MSG_ACCOUNT_NAME_USED.
        addNamed(list, "银行卡", "0");
        waitUntil("the refusal", () -> BaseDataActions.MSG_ACCOUNT_NAME_USED.equals(dialogMessage()));
        // Only the first save reached the store.
        assertEquals(1, accounts("银行卡").size());
    }
}
