/*
 * Tests receivables: a receipt added from a customer's receivable detail, write-off of picked
 * bills, the clearance list, the overdue list with its paging, and the list's search, all against
 * the backend rule's server. The tests share the custom field and chain helpers. receiptScreen
 * sets up a shop and a customer; detail opens the list and that customer's detail; receipt opens
 * the add screen from the detail; withWriteOff rebuilds that screen with write-off switched on in
 * the login data; pickAll runs the bill picker and hands its result back. Started activities are
 * opened by hand from the shadow's queue, and checks wait on the store or on views.
 */
package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.clearance.ClearanceListActivity;
import com.obbedor.wise.seller.activity.clearance.SelectReceivePayListActivity;
import com.obbedor.wise.seller.activity.contacts.ContactsSelectListActivity;
import com.obbedor.wise.seller.activity.financialmanagement.OverdueListActivity;
import com.obbedor.wise.seller.activity.financialmanagement.ReceiveAddActivity;
import com.obbedor.wise.seller.activity.financialmanagement.ReceiveDetailActivity;
import com.obbedor.wise.seller.activity.financialmanagement.ReceivePayListActivity;
import com.obbedor.wise.seller.adapter.OverdueAdapter;
import com.obbedor.wise.seller.money.recivepay.OffsetAmtDetailActivity;
import com.obbedor.wise.seller.money.recivepay.ReceivePayAddedListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.MoneyActions;

/**
 * Jobs 1 and 4: a receipt added from the customer's receivable (home-menu row 应收欠款), and its
 * clearance; the debt counts the customer's credit sales and what its related supplier's debt offsets.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivePayTest {

    /**
     * The action the receivables list is opened with; is_pay false is added wherever the
     * receivable side is wanted.
     */
    static final String LIST_ACTION = "com.obbedor.wise.seller.order.action.ReceivePayListActivity";

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The customer under test. detail compares the started intent's ContactId with it, so it must
     * be set before detail is called.
     */
    private String custom;

    /** The list of receivables -> the customer's detail -> its add button: the receipt screen with defaults filled. */
    private ReceiveAddActivity receiptScreen() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "InitAmt", "0", "TotalAmt", "0",
                "DefaultOption", "1");
        // the customer is related to a supplier (the two debts offset each other: 80 less 20)
        String supplier = insert(backend.server(), shop, "Supplier", "SupplierId", "SupplierName", "张三商行", "InitPayAmt", "20");
        // RelateId links the customer to the supplier above. The list then shows 80 owed less the
        // supplier's 20 opening debt, which is the 60.00 that detail waits for.
        custom = insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "张三", "InitReceAmt", "80",
                "receivables", "80", "RelateId", supplier);
        return receipt(detail("60.00"));
    }

    /** The list of receivables, once it shows the amount -> the customer's detail. */
    private ReceiveDetailActivity detail(String amount) {
        // is_pay false opens the list on the receivable side.
        ReceivePayListActivity list = open(ReceivePayListActivity.class, new Intent(LIST_ACTION).putExtra("is_pay", false));
        // waitForRow matches any text view in a row that contains the text, so passing an amount
        // also waits until the row's figures have loaded.
        waitForRow(list.listView_one, amount);
        // Row 0 is taken to be the customer; each test calling detail has inserted a single
        // customer.
        list.listView_one.performItemClick(null, 0, 0);
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        assertEquals(custom, toDetail.getStringExtra("ContactId"));
        return open(ReceiveDetailActivity.class, toDetail);
    }

    /** The detail's add button: the receipt screen with defaults filled. */
    private static ReceiveAddActivity receipt(ReceiveDetailActivity detail) {
        click(detail, "新增收款");
        // The add screen is built from the detail's started intent and taken through its lifecycle
        // with setup().
        ReceiveAddActivity add = org.robolectric.Robolectric.buildActivity(ReceiveAddActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // Both the receiving user and the account drop-downs are filled by answers after start,
        // and the tests type an amount only once both have a value.
        waitUntil("the default account", () -> !((DropDownView) add.findViewById(R.id.receive_User)).getSelectValue().isEmpty()
                && !((DropDownView) add.findViewById(R.id.account)).getSelectValue().isEmpty());
        return add;
    }

    @Test
    public void receiptLowersTheReceivableAndIsShownInTheDetail() throws Exception {
        ReceiveAddActivity add = receiptScreen();
        ((FormEditText) add.findViewById(R.id.receive_money)).setText("30");
        click(add, "保存");
        waitUntil("the receipt stored", () -> backend.server().store().findFirst("ReceivePay", r -> true) != null);
        // Receiving 30 against the stored 80 leaves receivables at 50.00; the supplier's offset is
        // not subtracted from the stored figure.
        assertEquals("50.00", str(backend.server().store().find("Custom", custom), "receivables"));

        // the customer's detail: the receipts entered and the offsets against its related supplier
        ReceiveDetailActivity detail = detail("30.00");
        // The relate icon shows because the customer has a RelateId.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.relate_icon).getVisibility());
        // The offset row's tips text is the supplier's opening debt of 20, formatted to two
        // decimals.
        assertEquals("20.00", tips(detail, R.id.offset_amt));
        // returned_amt opens the customer's entered receipts, which list the 30.00 just saved.
        detail.findViewById(R.id.returned_amt).performClick();
        ReceivePayAddedListActivity added = open(ReceivePayAddedListActivity.class, shadowOf(detail).getNextStartedActivity());
        waitForRow(added.listView, "30.00");
        // the offsets open only while the server is known to be reachable (the login answer shows it)
        detail.findViewById(R.id.offset_amt).performClick();
        // The offsets screen pairs the customer with its related supplier, shows the supplier's 20
        // and fills the offset field with 20.00.
        OffsetAmtDetailActivity offsets = open(OffsetAmtDetailActivity.class, shadowOf(detail).getNextStartedActivity());
        waitUntil("the offsets", () -> "张三".contentEquals(((TextView) offsets.findViewById(R.id.contact_name1)).getText()));
        assertEquals("张三商行", ((TextView) offsets.findViewById(R.id.contact_name2)).getText().toString());
        assertContains(((TextView) offsets.findViewById(R.id.amt2)).getText().toString(), "20");
        assertEquals("20.00", ((FormEditText) offsets.findViewById(R.id.offset_amt)).getText());
    }

    /**
     * Reads the figure beside a menu row's label: the mv_tips text view inside the given row view.
     */
    private static String tips(android.app.Activity act, int menuView) {
        return ((TextView) act.findViewById(menuView).findViewById(R.id.mv_tips)).getText().toString();
    }

    /** The receipt screen again with write-off on (the shop's setting, as the login answer carries it), receiving 80. */
    private static ReceiveAddActivity withWriteOff(ReceiveAddActivity add) throws Exception {
        ((JSONObject) UserLoginInfo.getInstances().getLoginData()).put("IsOpenWriteOff", true);
        // IsOpenWriteOff is set in the login data first, then the old screen is finished and a new
        // one is built from the same intent, so the new screen starts with write-off on.
        add.finish();
        ReceiveAddActivity screen = org.robolectric.Robolectric.buildActivity(ReceiveAddActivity.class, add.getIntent()).setup().get();
        waitUntil("the default account", () -> !((DropDownView) screen.findViewById(R.id.account)).getSelectValue().isEmpty());
        ((FormEditText) screen.findViewById(R.id.receive_money)).setText("80");
        return screen;
    }

    /** The receipt's bill picker, once it shows each text: every bill picked. */
    private static void pickAll(ReceiveAddActivity screen, String... rows) {
        screen.findViewById(R.id.add_bill_two).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The picker is opened from a copy of the started intent; each row text is awaited before
        // all bills are selected.
        SelectReceivePayListActivity bills = open(SelectReceivePayListActivity.class, new Intent(pick));
        for (String row : rows) {
            waitForRow(bills.listView, row);
        }
        bills.findViewById(R.id.btn_select_all).performClick();
        // 确认选择 has to finish the picker with result code 1. Its result intent is then given to the
        // receipt screen as the answer to the pick request.
        click(bills, "确认选择");
        assertEquals(1, shadowOf(bills).getResultCode());
        shadowOf(screen).receiveResult(pick, 1, shadowOf(bills).getResultIntent());
    }

    @Test
    public void receiptClearsThePickedDebtAndIsListedAsClearance() throws Exception {
        ReceiveAddActivity screen = withWriteOff(receiptScreen());
        // The picker lists the 80.00 opening debt, and the receipt of 80 is set against it.
        pickAll(screen, "80.00");

        click(screen, "保存");
        waitUntil("the receipt stored", () -> backend.server().store().findFirst("ReceivePay", r -> true) != null);
        // Receiving 80 against the picked 80.00 opening debt clears the stored receivables to
        // 0.00.
        assertEquals("0.00", str(backend.server().store().find("Custom", custom), "receivables"));
        ClearanceListActivity clearance = open(ClearanceListActivity.class, new Intent(WiseActions.ClearanceList_Action));
        // The cleared receipt appears in the clearance list under the customer's name.
        waitForRow(clearance.listView, "张三");
        // its add button opens the receipt screen by the clearance-add action: a name no customer
        // has is refused with the stand-in's message, the customer picked from the list is saved
        click(clearance, "新增核销");
        ReceiveAddActivity add = open(ReceiveAddActivity.class, shadowOf(clearance).getNextStartedActivity());
        AutoCompleteTextView name = ((FormCanEditSpinner) add.findViewById(R.id.contactId)).getValueView();
        // A single customer exists, so the name field's suggestions hold one entry once they have
        // loaded.
        waitUntil("the customers", () -> name.getAdapter() != null && name.getAdapter().getCount() == 1);
        // the screen's default account comes with its other answers
        BackendRule.settle();
        // 李四 names no customer, so the save is refused with MoneyActions.MSG_NO_CONTACT.
        name.setText("李四");
        ((FormEditText) add.findViewById(R.id.receive_money)).setText("10");
        click(add, "保存");
        assertEquals(MoneyActions.MSG_NO_CONTACT, dialogMessage());
        waitUntil("no customer named so", () -> name.getAdapter().getCount() == 0);
        // Typing 张 narrows the suggestions to the one customer.
        name.setText("张");
        waitUntil("the customer named so", () -> name.getAdapter().getCount() == 1);
        name.showDropDown();
        // Idling the main looper lets the shown drop-down lay out its rows before row 0 is clicked
        // through the popup, read from the mPopup field by reflection.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ListPopupWindow) ReflectionHelpers.getField(name, "mPopup")).performItemClick(0));
        click(add, "保存");
        // The stored receipt has Payment 10.00 and CSId equal to 张三's id, so the customer picked
        // from the drop-down was saved rather than the typed 张.
        waitUntil("the receipt stored", () -> backend.server().store().findFirst("ReceivePay", r -> "10.00".equals(str(r, "Payment"))
                && custom.equals(str(r, "CSId"))) != null);
    }

    @Test
    public void anotherCustomerTypedAfterAPickIsTheOneSaved() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "DefaultOption", "1");
        // Two active customers (IsStop "0") are inserted, so the name field's suggestions hold two
        // entries.
        custom = insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "张三", "IsStop", "0");
        String other = insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "李四", "IsStop", "0");
        ReceiveAddActivity add = open(ReceiveAddActivity.class, new Intent(WiseActions.ReceivePayAdd_Action).putExtra("is_pay", false));
        FormCanEditSpinner contact = add.findViewById(R.id.contactId);
        waitUntil("the customers", () -> contact.getValueView().getAdapter() != null && contact.getValueView().getAdapter().getCount() == 2);
        BackendRule.settle();
        // 张三 picked in the customer picker, then 李四 typed over his name
        forgetStarted(add);
        contact.findViewById(R.id.btn).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        ContactsSelectListActivity customers = open(ContactsSelectListActivity.class, new Intent(pick));
        waitUntil("the customers listed", () -> customers.listData.size() == 2);
        // The picker is not assumed to list 张三 first; his row index is chosen by ClientName.
        customers.onItemClick(null, null, "张三".equals(customers.listData.get(0).get("ClientName")) ? 0 : 1, 0);
        shadowOf(add).receiveResult(pick, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        // After the pick, the field's selected id is 张三's.
        assertEquals(custom, contact.getSelectedId());
        contact.getValueView().setText("李四");
        ((FormEditText) add.findViewById(R.id.receive_money)).setText("10");
        click(add, "保存");
        waitUntil("the receipt stored", () -> backend.server().store().findFirst("ReceivePay", r -> true) != null);
        // The name typed after the pick decides the customer: the receipt's CSId is 李四's id.
        assertEquals(other, str(backend.server().store().findFirst("ReceivePay", r -> true), "CSId"));
    }

    @Test
    public void openingDebtChangedSincePickedIsDroppedFromTheReceipt() throws Exception {
        ReceiveAddActivity screen = withWriteOff(receiptScreen());
        pickAll(screen, "80.00");
        // the customer screen saves another opening debt meanwhile
        JsonObject changed = obj("InitReceAmt", "100");
        changed.addProperty("receivables", "100");
        backend.server().store().update("Custom", custom, changed);

        click(screen, "保存");
        // The save is refused with MoneyActions.MSG_INIT_CHANGED, because the picked opening debt
        // no longer matches the stored one.
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && MoneyActions.MSG_INIT_CHANGED.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the refusal removes the stale bill from the receipt's bill list, and no
        // receipt is stored.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the bill dropped", () -> ((ViewGroup) screen.findViewById(R.id.listViewTwo)).getChildCount() == 0);
        assertNull(backend.server().store().findFirst("ReceivePay", r -> true));
    }

    @Test
    public void creditSaleAddsToTheDebtAsABillOfItsOwn() throws Exception {
        String shop = logIn(backend.server());
        // Both account periods and write-off are switched on in the login data before the
        // customer's screens open.
        JSONObject login = (JSONObject) UserLoginInfo.getInstances().getLoginData();
        login.put("IsOpenAccountPeriod", true);
        login.put("IsOpenWriteOff", true);
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "DefaultOption", "1");
        // an opening debt older than the due date of a one-month account period that began two
        // months ago, and a credit sale of today (not yet due)
        custom = insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "张三", "InitReceAmt", "80",
                "receivables", "80", "IsAPOption", "1", "ApType", "1", "AccountPeriod", "1", "AccountStartTime", monthsAgo(2),
                "AccountSettleTime", monthsAgo(2), "CreateDate", monthsAgo(3));
        // A credit sale of 120 dated today with nothing received (ReceAmt "0"), so it is owed but
        // not yet due.
        insert(backend.server(), shop, "Sale", "SaleId", "SaleNo", "XS001", "ClientId", custom, "ClientName", "张三",
                "SaleDate", monthsAgo(0) + " 10:00:00", "FAReceAmt", "120", "ReceAmt", "0", "WriteBack", "0");

        // The list row shows 200.00, the 80 opening debt plus the 120 sale.
        ReceiveDetailActivity detail = detail("200.00");
        // Only the 80.00 opening debt counts as overdue; today's sale is not yet due.
        waitUntil("the overdue debt", () -> "80.00".contentEquals(((TextView) detail.findViewById(R.id.tv_overdue)).getText()));
        // The added-amount row shows the sale's 120.00.
        assertEquals("120.00", tips(detail, R.id.added_amt));
        detail.findViewById(R.id.added_amt).performClick();
        ReceivePayAddedListActivity added = open(ReceivePayAddedListActivity.class, shadowOf(detail).getNextStartedActivity());
        waitForRow(added.listView, "XS001");
        ReceiveAddActivity screen = receipt(detail);
        // The picker lists both the sale XS001 and the 80.00 opening debt; picking all of them
        // puts two bills on the receipt.
        pickAll(screen, "XS001", "80.00");
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.listViewTwo)).getChildCount());
    }

    /**
     * Returns the date the given number of months before today as yyyy-MM-dd. Locale.US keeps the
     * digits ASCII whatever the default locale is, and Calendar.add pulls a day past the end of a
     * shorter month back to that month's last day.
     */
    private static String monthsAgo(int months) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.MONTH, -months);
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(cal.getTime());
    }

    @Test
    public void overdueListShowsTheDebtAndReceivesAgainstIt() throws Exception {
        String shop = logIn(backend.server());
        ((JSONObject) UserLoginInfo.getInstances().getLoginData()).put("IsOpenAccountPeriod", true);
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "DefaultOption", "1");
        // a one-month account period (as the customer screen saves it) that began two months ago,
        // on a debt older than that: the debt is overdue
        custom = insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "张三", "InitReceAmt", "80",
                "IsAPOption", "1", "ApType", "1", "AccountPeriod", "1", "AccountStartTime", monthsAgo(2),
                "AccountSettleTime", monthsAgo(2), "CreateDate", monthsAgo(3));

        // the receivables list marks the row overdue; the customer's detail shows the overdue debt
        // and its overdue row opens the overdue list
        ReceivePayListActivity list = open(ReceivePayListActivity.class, new Intent(LIST_ACTION).putExtra("is_pay", false));
        // With a one-month period that began two months ago and a debt created three months ago,
        // the list row shows the 80.00 as overdue.
        waitForRow(list.listView_one, "80.00");
        list.listView_one.performItemClick(null, 0, 0);
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        // The list passes HasOverdue to the detail for an overdue row.
        assertTrue(toDetail.hasExtra("HasOverdue"));
        ReceiveDetailActivity detail = open(ReceiveDetailActivity.class, toDetail);
        waitUntil("the overdue debt", () -> ((TextView) detail.findViewById(R.id.tv_overdue)).getText().toString().contains("80"));
        // The overdue row of the detail opens the overdue list, which shows the 80.00 debt.
        detail.findViewById(R.id.rl_overdue).performClick();
        OverdueListActivity overdue = open(OverdueListActivity.class, shadowOf(detail).getNextStartedActivity());
        waitForRow(overdue.listView, "80.00");

        click(overdue, "新增收款");
        ReceiveAddActivity add = org.robolectric.Robolectric.buildActivity(ReceiveAddActivity.class,
                shadowOf(overdue).getNextStartedActivity()).setup().get();
        // the open debt is put on the receipt as the bill it clears
        waitUntil("the bill to clear", () -> ((android.view.ViewGroup) add.findViewById(R.id.listViewTwo)).getChildCount() == 1);
    }

    /** A search changed before the list has answered the last one lists what the new search asks for. */
    @Test
    public void searchChangedBeforeTheAnswerListsTheNewSearch() throws Exception {
        String shop = logIn(backend.server());
        insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "张三", "InitReceAmt", "80", "receivables", "80");
        insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "李四", "InitReceAmt", "50", "receivables", "50");
        ReceivePayListActivity list = open(ReceivePayListActivity.class, new Intent(LIST_ACTION).putExtra("is_pay", false));
        waitForRow(list.listView_one, "80.00");
        // The list's first answers are settled before the search, so the searches are the requests
        // left waiting.
        BackendRule.settle();
        TitleBarView title = list.findViewById(R.id.titleBar);
        click(list, "查询");
        // The search value changes twice between 查询 clicks and is settled only after the last one.
        title.setSercherValue("张三");
        click(list, "查询");
        title.setSercherValue("李四");
        click(list, "查询");
        BackendRule.settle();
        // Only 李四's 50.00 row is listed, and listData_one holds one entry, whatever the earlier
        // searches answered.
        waitForRow(list.listView_one, "50.00");
        assertEquals(1, list.listData_one.size());
    }

    /** The overdue list of a customer related to a supplier shows the offset row once, also past its first page. */
    @Test
    public void overdueListShowsTheOffsetOnceOverItsPages() throws Exception {
        String shop = logIn(backend.server());
        ((JSONObject) UserLoginInfo.getInstances().getLoginData()).put("IsOpenAccountPeriod", true);
        String supplier = insert(backend.server(), shop, "Supplier", "SupplierId", "SupplierName", "张三商行", "InitPayAmt", "20");
        custom = insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "张三", "InitReceAmt", "80",
                "IsAPOption", "1", "ApType", "1", "AccountPeriod", "1", "AccountStartTime", monthsAgo(2),
                "AccountSettleTime", monthsAgo(2), "CreateDate", monthsAgo(3), "RelateId", supplier);
        // overdue credit sales: with the opening debt, more than the list's page of 30
        for (int i = 1; i <= 40; i++) {
            insert(backend.server(), shop, "Sale", "SaleId", "SaleNo", "XS" + i, "ClientId", custom, "ClientName", "张三",
                    "SaleDate", monthsAgo(3) + " 10:00:00", "FAReceAmt", "10", "ReceAmt", "0", "WriteBack", "0");
        }
        ReceiveDetailActivity detail = detail("张三");
        // 80 opening debt plus 40 × 10 sales is 480; less the related supplier's 20 that gives
        // 460.00.
        waitUntil("the overdue debt", () -> "460.00".contentEquals(((TextView) detail.findViewById(R.id.tv_overdue)).getText()));
        detail.findViewById(R.id.rl_overdue).performClick();
        OverdueListActivity overdue = open(OverdueListActivity.class, shadowOf(detail).getNextStartedActivity());
        // The first page holds 30 bills; date heads and the offset row are not counted by bills.
        waitUntil("the first page", () -> bills(overdue) == 30);
        // scrolled to its end, the list loads its next page
        overdue.listView.setSelection(overdue.listView.getCount() - 1);
        BackendRule.settle();
        shadowOf(overdue.listView).getOnScrollListener().onScrollStateChanged(overdue.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 41 bills are listed: the 40 sales plus the opening debt.
        waitUntil("the second page", () -> bills(overdue) == 41);
        // Exactly one non-head row has business type "9999", so the offset row is not repeated
        // when the second page is appended.
        assertEquals(1, overdue.listData.stream().filter(r -> !r.containsKey(BusinessData.PARAM_ShowHead)
                && "9999".equals(r.get(OverdueAdapter.PARAM_BusinessType))).count());
    }

    /** The overdue list's rows that are bills (no date heads, no offset row). */
    private static long bills(OverdueListActivity overdue) {
        // Counts rows that carry no ShowHead key and whose business type is not "9999".
        return overdue.listData.stream().filter(r -> !r.containsKey(BusinessData.PARAM_ShowHead)
                && !"9999".equals(r.get(OverdueAdapter.PARAM_BusinessType))).count();
    }

    @Test
    public void emptyAmountIsRefusedOnTheScreen() throws Exception {
        ReceiveAddActivity add = receiptScreen();
        click(add, "保存");
        // Saving with the amount left empty is refused with a dialog naming 本次实收金额, and no receipt
        // is stored.
        assertContains(dialogMessage(), "本次实收金额");
        assertNull(backend.server().store().findFirst("ReceivePay", r -> true));
    }
}
