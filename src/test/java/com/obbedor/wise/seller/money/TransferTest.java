/*
 * Checks account transfers end to end: transfer fills the save form and presses 保存, and each test
 * then checks the stored AccountTran rows, the account totals or the refusal dialog. Each test
 * stores one account with DefaultOption 1, so the form has a default to load before transfer sets
 * its fields.
 */
package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.bank.AccountTransferListActivity;
import com.obbedor.wise.seller.activity.bank.AccountTransferSaveActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: a transfer between accounts (home-menu row 账户转账), and its list. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * A new rule per test, so no AccountTran rows carry over between tests.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Opens the save screen and waits until the operator drop-down has a value, so the
     * asynchronously loaded defaults are in place before the picked accounts are set. It then sets
     * the out and in accounts and the amount and saves. The screen is returned without waiting for
     * the save to finish.
     */
    static AccountTransferSaveActivity transfer(String out, String in, String amt) {
        AccountTransferSaveActivity screen = open(AccountTransferSaveActivity.class,
                new Intent(WiseActions.AccountTransferSave_Action));
        // the default account and operator arrive from the stand-in first
        waitUntil("defaults", () -> !((DropDownView) screen.findViewById(R.id.tranUser)).getSelectValue().isEmpty());
        ((DropDownView) screen.findViewById(R.id.out_account)).setText(out, "out");
        ((DropDownView) screen.findViewById(R.id.in_account)).setText(in, "in");
        ((FormEditText) screen.findViewById(R.id.tranAmt)).setText(amt);
        click(screen, "保存");
        return screen;
    }

    @Test
    public void transferMovesMoneyBetweenAccounts() throws Exception {
        String shop = logIn(backend.server());
        String cash = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "InitAmt", "100",
                "TotalAmt", "100", "DefaultOption", "1");
        String bank = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "银行", "InitAmt", "0", "TotalAmt", "0");
        transfer(cash, bank, "30");
        // The save is asynchronous, so the test waits for any AccountTran row before reading the
        // totals.
        waitUntil("the transfer stored", () -> backend.server().store().findFirst("AccountTran", r -> true) != null);
        // 100 − 30 leaves 70.00 in cash and 0 + 30 gives the bank 30.00; both totals come back
        // with two decimals.
        assertEquals("70.00", str(backend.server().store().find("Account", cash), "TotalAmt"));
        assertEquals("30.00", str(backend.server().store().find("Account", bank), "TotalAmt"));

        AccountTransferListActivity list = open(AccountTransferListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.AccountTransferListActivity"));
        // The new transfer shows in the list with its amount 30.00.
        waitForRow(list.listView, "30.00");
    }

    @Test
    public void sameAccountIsRefused() throws Exception {
        String shop = logIn(backend.server());
        String cash = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "InitAmt", "100",
                "TotalAmt", "100", "DefaultOption", "1");
        transfer(cash, cash, "30");
        // The message is read right after the click, with no waiting, and no AccountTran row is
        // stored.
        assertEquals("转出账户和转入账户不能为同一账户！", dialogMessage());
        assertNull(backend.server().store().findFirst("AccountTran", r -> true));
    }

    @Test
    public void emptyAmountIsRefused() throws Exception {
        String shop = logIn(backend.server());
        String cash = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "DefaultOption", "1");
        String bank = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "银行");
        // An empty amount string is refused with a message that contains 金额.
        transfer(cash, bank, "");
        assertContains(dialogMessage(), "金额");
    }
}
