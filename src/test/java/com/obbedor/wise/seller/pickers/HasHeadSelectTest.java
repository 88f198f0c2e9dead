/*
 * Robolectric tests of the shared select screen that groups rows under branch heads, opened by
 * CommonHasHeadSelect_Action. @Before logs a shop in and seeds a second branch, a warehouse of
 * that branch, and four accounts that differ in branch, stopped state and account type. The tests
 * then open the picker in two ways: from a purchase bill's rows, or directly with an intent built
 * by headSelect. picker builds the screen and waits for its rows, and rows renders them with heads
 * in brackets. result clicks a row and returns the picker's result. pick hands that result back to
 * the bill and, through settle, waits for the backend calls it starts.
 */
package com.obbedor.wise.seller.pickers;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.common.CommonSelectActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.adapter.CommonHasHeadSelectListAdapter;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.testing.ShopTesting;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.backend.Store;

/** The select screen with branch heads (commonHasHeadSelect): warehouses, accounts, handlers picked into a bill. */
@RunWith(RobolectricTestRunner.class)
public class HasHeadSelectTest {

    /**
     * Login credentials for this class's shop, passed to logInShop and later expected as the
     * handler's displayed name.
     */
    private static final String PHONE = "13900000031";
    private static final String PASSWORD = "secret31";

    @Rule
    public BackendRule backend = new BackendRule();

    private String headBranchId;
    private String branch2Id;

    @Before
    public void logIn() throws Exception {
        Store store = backend.server().store();
        ShopTesting.logInShop(backend.server(), PHONE, PASSWORD);
        // Clears the intents the login flow started, so the getNextStartedActivity calls in the
        // tests return only intents the bill starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // Read before the second branch is inserted, so this lookup cannot return the new branch.
        headBranchId = store.findFirst("Branch", r -> true).get("BranchId").getAsString();
        branch2Id = insert("Branch", "BranchId", "BranchName", "二店", "IsSysBranch", "false").get("BranchId").getAsString();
        insert("Warehouse", "WarehouseId", "BranchId", branch2Id, "WarehouseName", "二店仓", "IsStop", "0");
        // An empty BranchId makes this account shared; the pickers list it under the [通用] head.
        insert("Account", "AccountId", "AccountName", "现金", "BranchId", "", "IsStop", "0", "DefaultOption", "1",
                "AccountType", "0");
        // The three accounts below differ on purpose. One belongs to branch 2, one has AccountType
        // "1" and belongs to the head branch, and one is stopped; the stopped one appears in none
        // of the asserted row lists.
        insert("Account", "AccountId", "AccountName", "二店银行", "BranchId", branch2Id, "IsStop", "0", "AccountType", "0");
        insert("Account", "AccountId", "AccountName", "微信", "BranchId", headBranchId, "IsStop", "0", "AccountType", "1");
        insert("Account", "AccountId", "AccountName", "旧账户", "BranchId", headBranchId, "IsStop", "1", "AccountType", "0");
    }

    @Test
    public void purchaseBillPicksWarehouseAndAccountUnderBranchHeads() {
        PurchasedAddActivity bill = Robolectric.buildActivity(PurchasedAddActivity.class,
                new Intent(WiseActions.BuyAdd_Action)).setup().get();
        // The bill number and the default warehouse both arrive from backend answers; picking
        // before then would race with those defaults.
        waitUntil("the bill defaults", () -> !((FormEditText) bill.findViewById(R.id.BillNo)).getText().isEmpty()
                && !((DropDownView) bill.findViewById(R.id.warehouse)).getText().isEmpty());

        // warehouse row: both branches' warehouses, each under its branch head, the default one tagged
        bill.findViewById(R.id.warehouse).performClick();
        Intent opened = shadowOf(bill).getNextStartedActivity();
        CommonSelectActivity picker = picker(opened);
        // Each branch head comes before its own rows, so indexes 1 and 3 are data rows and 0 and 2
        // are heads.
        assertEquals(List.of("[总店]", "默认仓库", "[二店]", "二店仓"), rows(picker));
        // Only the default warehouse row shows its tag.
        assertEquals(android.view.View.VISIBLE, rowView(picker, 1).findViewById(R.id.csd_item_tag).getVisibility());
        // Row 3 is the second branch's warehouse; choosing it switches the bill to that branch.
        pick(bill, opened, picker, 3);
        assertTrue(((DropDownView) bill.findViewById(R.id.warehouse)).getText().contains("二店仓"));

        // account row (ShowPayAccount false): no stopped and no WeChat/Alipay account
        bill.findViewById(R.id.account).performClick();
        opened = shadowOf(bill).getNextStartedActivity();
        picker = picker(opened);
        // The purchase's account list leaves out the AccountType "1" account and the stopped one,
        // leaving the shared and branch-2 accounts.
        assertEquals(List.of("[通用]", "现金", "[二店]", "二店银行"), rows(picker));
        pick(bill, opened, picker, 3);
        DropDownView account = bill.findViewById(R.id.account);
        assertEquals("二店银行", account.getText());
        // The drop-down's select value is the AccountId the backend stored for that name, not the
        // name itself.
        assertEquals(backend.server().store().findFirst("Account",
                r -> "二店银行".equals(r.get("AccountName").getAsString())).get("AccountId").getAsString(),
                account.getSelectValue());
    }

    @Test
    public void accountAndHandlerRules() {
        // a sale's account row shows the WeChat account and returns its AccountType
        Intent sale = headSelect("ActionType", "2", "SelectType", "1", "ClassType", WiseActions.SaleAdd_Action);
        CommonSelectActivity picker = picker(sale);
        // A sale's list also shows the AccountType "1" account, under the head-branch head that
        // comes last, so it sits at row 5.
        assertEquals(List.of("[通用]", "现金", "[二店]", "二店银行", "[总店]", "微信"), rows(picker));
        Intent r = result(picker, 5);
        assertEquals("1", r.getStringExtra("AccountType"));
        assertEquals(headBranchId, r.getStringExtra("BranchId"));

        // receipts: only the store's own accounts and the shared ones; a head row picks nothing
        Intent receive = headSelect("ActionType", "2", "BranchId", branch2Id, "ClassType", WiseActions.SaleAdd_Action);
        receive.putExtra("ShowPayAccount", false);
        receive.putExtra("IsOnlyShowStoreAccount", true);
        picker = picker(receive);
        assertEquals(List.of("[通用]", "现金", "[二店]", "二店银行"), rows(picker));
        ListView list = picker.findViewById(R.id.cs_list);
        // Row 0 is a head; clicking it leaves the picker open and returns nothing.
        list.performItemClick(rowView(picker, 0), 0, 0);
        assertFalse(picker.isFinishing());

        // handler: the users, with Id / Name and IsEmployee
        picker = picker(headSelect("ActionType", "3", "SelectType", "1", "ClassType", WiseActions.BuyAdd_Action));
        // One head row plus the single user of the new shop, so the user sits at row 1.
        assertEquals(2, rows(picker).size());
        r = result(picker, 1);
        // The shop's only user is the registering one, whose name is the login phone.
        assertEquals(PHONE, r.getStringExtra("Name"));
        assertNotNull(r.getStringExtra("Id"));
        assertTrue(r.getBooleanExtra("IsEmployee", false));
    }

    /**
     * Extras come as key/value pairs and must be even in number, since an odd count reads past the
     * end of the array.
     */
    private static Intent headSelect(String... extras) {
        Intent in = new Intent(WiseActions.CommonHasHeadSelect_Action);
        for (int i = 0; i < extras.length; i += 2) {
            in.putExtra(extras[i], extras[i + 1]);
        }
        return in;
    }

    /** The select screen opened by the intent, once its rows are in. */
    private static CommonSelectActivity picker(Intent opened) {
        assertNotNull(opened);
        assertEquals(WiseActions.CommonHasHeadSelect_Action, opened.getAction());
        // The picker is built from a copy of the intent, so the bill's own started intent stays
        // untouched for receiveResult.
        CommonSelectActivity picker = Robolectric.buildActivity(CommonSelectActivity.class, new Intent(opened)).setup().get();
        ListView list = picker.findViewById(R.id.cs_list);
        // Rows come from a backend call, so the picker is handed out only once the adapter holds
        // at least one row.
        waitUntil("the rows", () -> list.getAdapter().getCount() > 0);
        return picker;
    }

    /** Rows as shown: heads in brackets. */
    private static List<String> rows(CommonSelectActivity picker) {
        ListView list = picker.findViewById(R.id.cs_list);
        CommonHasHeadSelectListAdapter a = (CommonHasHeadSelectListAdapter) list.getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            // Each row is rendered fresh with no view to recycle. A head renders as a bare
            // TextView, while a data row holds its name in csd_item_name.
            android.view.View v = a.getView(i, null, list);
            shown.add(a.isHead(i) ? "[" + ((TextView) v).getText() + "]"
                    : ((TextView) v.findViewById(R.id.csd_item_name)).getText().toString());
        }
        return shown;
    }

    private static android.view.View rowView(CommonSelectActivity picker, int i) {
        ListView list = picker.findViewById(R.id.cs_list);
        // A new view built by the adapter; performItemClick needs a view for the row, and it does
        // not have to be attached.
        return list.getAdapter().getView(i, null, list);
    }

    private static Intent result(CommonSelectActivity picker, int i) {
        ListView list = picker.findViewById(R.id.cs_list);
        // Position and id are both set to i. A data row finishes the picker with result code 1
        // (not RESULT_OK), which the next lines check.
        list.performItemClick(rowView(picker, i), i, i);
        assertTrue(picker.isFinishing());
        assertEquals(1, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /** Picks row i and hands the result back to the bill that opened the screen. */
    private static void pick(Activity bill, Intent opened, CommonSelectActivity picker, int i) {
        Intent r = result(picker, i);
        // Robolectric finds the request code by matching the intent the bill started, then
        // delivers the picker's intent with code 1.
        shadowOf(bill).receiveResult(opened, 1, r);
        settle();
    }

    /** Waits until the calls the pick started (the bill's defaults for the new branch) are answered and handled. */
    private static void settle() {
        // Waits until the OkHttp client's dispatcher has no running or queued calls. A null client
        // means no call was ever made, so there is nothing to wait for.
        waitUntil("the answers", () -> {
            try {
                // The client is a private static field, read by reflection because the wait needs
                // the dispatcher's counts.
                java.lang.reflect.Field f = com.obbedor.app.core.business.BaseBusiness.class.getDeclaredField("client");
                f.setAccessible(true);
                com.squareup.okhttp.OkHttpClient c = (com.squareup.okhttp.OkHttpClient) f.get(null);
                return c == null || c.getDispatcher().getRunningCallCount() + c.getDispatcher().getQueuedCallCount() == 0;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Answers reach the bill through the main looper, so it is idled after the network goes
        // quiet to run those handlers.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private JsonObject insert(String entity, String idField, String... fields) {
        Store store = backend.server().store();
        JsonObject r = new JsonObject();
        // Every seeded record belongs to the first stored contact, the shop created by the login
        // in @Before.
        r.addProperty("ContactId", store.findFirst("Contact", c -> true).get("ContactId").getAsString());
        for (int i = 0; i < fields.length; i += 2) {
            r.addProperty(fields[i], fields[i + 1]);
        }
        // Returns the stored record, so callers can read the id the store assigned.
        return store.insert(entity, idField, r);
    }
}
