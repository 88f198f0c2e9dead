package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.activity.clearance.ClearanceListActivity;
import com.obbedor.wise.seller.activity.financialmanagement.ReceivePayListActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.app.core.common.WiseActions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.MoneyActions;

/** Jobs 1 and 4: a customer's receivable after a receipt, and the clearance list of it. */
@RunWith(RobolectricTestRunner.class)
public class ReceivePayTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void receiptLowersTheReceivableAndIsListedAsClearance() throws Exception {
        String shop = logIn(backend.server());
        String account = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "InitAmt", "0", "TotalAmt", "0");
        String custom = insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "张三", "InitReceAmt", "80",
                "receivables", "80");
        JsonObject receipt = obj("ContactId", shop);
        receipt.addProperty("Param3", "1");
        receipt.addProperty("SelectedId", custom);
        receipt.addProperty("ReceiveMoney", "30");
        receipt.addProperty("AccountId", account);
        receipt.addProperty("ClearedAmount", "30");
        assertEquals(true, call(backend.server(), MoneyActions.ACT_RP_SAVE, receipt).get("IsSuccess").getAsBoolean());
        assertEquals("50.00", str(backend.server().store().find("Custom", custom), "receivables"));

        ReceivePayListActivity list = open(ReceivePayListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReceivePayListActivity").putExtra("is_pay", false));
        waitForRow(list.listView_one, "50.00");

        ClearanceListActivity clearance = open(ClearanceListActivity.class, new Intent(WiseActions.ClearanceList_Action));
        waitForRow(clearance.listView, "张三");
    }

    @Test
    public void receiptForAnUnknownCustomerIsRefused() throws Exception {
        String shop = logIn(backend.server());
        JsonObject receipt = obj("ContactId", shop);
        receipt.addProperty("Param3", "1");
        receipt.addProperty("SelectedId", "nobody");
        receipt.addProperty("ReceiveMoney", "30");
        assertEquals(MoneyActions.MSG_NO_CONTACT, call(backend.server(), MoneyActions.ACT_RP_SAVE, receipt).get("Message").getAsString());
    }
}
