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
import com.obbedor.wise.seller.activity.basedata.BankAccountListActivity;
import com.obbedor.wise.seller.activity.basedata.BankAccountSaveActivity;
import com.obbedor.wise.seller.adapter.BankAccountListAdapter;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.BaseDataActions;

/** Bank accounts: add with an initial balance and list; an empty name and a repeated name are refused. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        BaseDataTesting.logIn(backend.server());
    }

    private List<JsonObject> accounts() {
        return backend.server().store().filter("Account", r -> true);
    }

    private BankAccountSaveActivity addNamed(String name, String initAmt) {
        BankAccountSaveActivity add = open(BankAccountSaveActivity.class, new Intent(WiseActions.AddBankAccount_Action));
        ((FormEditText) add.findViewById(R.id.accountShortName)).setText(name);
        ((FormEditText) add.findViewById(R.id.initAmt)).setText(initAmt);
        click(add, "保存");
        return add;
    }

    @Test
    public void addAndListAccount() {
        BankAccountSaveActivity add = addNamed("现金", "100");
        waitUntil("the account saved", add::isFinishing);
        assertEquals(1, accounts().size());
        assertEquals("100", accounts().get(0).get("InitAmt").getAsString());

        BankAccountListActivity list = Robolectric.buildActivity(BankAccountListActivity.class).setup().get();
        waitUntil("the account listed", () -> list.listData.stream()
                .anyMatch(r -> "现金".equals(r.get(BankAccountListAdapter.PARAM_AccountSimpleName))));
    }

    @Test
    public void emptyNameIsRefused() {
        addNamed("", "");
        assertTrue(dialogMessage().contains("账户名称"));
        assertTrue(accounts().isEmpty());
    }

    @Test
    public void repeatedNameIsRefusedByTheServer() {
        waitUntil("the first saved", addNamed("银行卡", "0")::isFinishing);
        addNamed("银行卡", "0");
        assertEquals(BaseDataActions.MSG_ACCOUNT_NAME_USED, dialogMessage());
        assertEquals(1, accounts().size());
    }
}
