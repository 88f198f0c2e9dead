package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;

import android.content.Intent;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.activity.init.InitAccountListActivity;
import com.obbedor.wise.seller.activity.init.InitPayListActivity;
import com.obbedor.wise.seller.activity.init.InitReceiveListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the opening amounts of accounts, customers and suppliers. */
@RunWith(RobolectricTestRunner.class)
public class BeginningBalancesTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void openingAmountsAreListed() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "备用金", "InitAmt", "250", "TotalAmt", "250",
                "IsStop", "0", "DefaultOption", "0");
        insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "李四", "InitReceAmt", "40");
        insert(backend.server(), shop, "Supplier", "SupplierId", "SupplierName", "王五", "InitPayAmt", "60");

        InitAccountListActivity accounts = open(InitAccountListActivity.class, new Intent(WiseActions.InitAccountList_Action));
        waitForRow(accounts.listView, "备用金");
        InitReceiveListActivity customs = open(InitReceiveListActivity.class, new Intent(WiseActions.InitReceiveList_Action));
        waitForRow(customs.listView, "40.00");
        InitPayListActivity suppliers = open(InitPayListActivity.class, new Intent(WiseActions.InitPayList_Action));
        waitForRow(suppliers.listView, "60.00");
    }
}
