/*
 * Drives the running-account list, one entry's detail and the turned-sale permission check against
 * the backend that BackendRule serves, under Robolectric. Each test logs in first to get the
 * shop's contact id, then stores accounts, items and entries through the MoneyTesting helpers and
 * server calls. It then opens a screen and polls with waitUntil until the asynchronous loads show
 * the expected rows or totals. The shop field is set by each test before record reads it, so
 * record may only be called after logIn.
 */
package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.financialmanagement.CapitalDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderDetail;
import com.obbedor.wise.seller.money.accountflow.RunningListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.MoneyActions;
import stubs.backend.SalesActions;

/**
 * Job 3: the running account (home-menu row 资金流水) by type, account and item, one entry's detail,
 * and who may open a sale from the money part's warehouse check.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningAccountTest {

    /**
     * A new rule per test; its server holds the store that inserts, the save actions and the
     * screens all read and write.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Contact id of the logged-in shop, assigned at the top of each test; record copies it into
     * every entry it saves.
     */
    private String shop;

    /**
     * Saves one entry through the capital-save action and returns the Id inside the answer's Data
     * object, so a test can later open that entry. The amount goes in as a string, e.g. "100".
     */
    private String record(String project, String account, String amt) throws Exception {
        JsonObject c = obj("ContactId", shop);
        c.addProperty("ProjectId", project);
        c.addProperty("AccountId", account);
        c.addProperty("Amt", amt);
        return call(backend.server(), MoneyActions.ACT_CAPITAL_SAVE, c).getAsJsonObject("Data").get("Id").getAsString();
    }

    /**
     * Polls until the totalAmt text of the tab page at index tab contains part; it is a substring
     * check, so "38" also matches a formatted "38.00".
     */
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
        String power = insert(backend.server(), shop, "IncomeProject", "ProjectId", "ProjectName", "电费", "ProjectType", "2");
        // Four entries: 100 into cash under the type-1 item, and 40, 15 and 7 under the two type-2
        // items, split between cash and bank.
        record(interest, cash, "100");
        record(rent, cash, "40");
        record(rent, bank, "15");
        record(power, bank, "7");

        RunningListActivity list = open(RunningListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.RunningListActivity"));
        // an income row shows its amount
        waitForRow(list.listView_one, "100.00");
        // The first tab nets all entries: 100 − (40 + 15 + 7) = 38.
        waitForTotal(list, 0, "38");

        list.findViewById(R.id.in_btn).performClick();
        waitForRow(list.listView_two, "利息");
        // The in tab counts only the type-1 entry, so its total is 100.
        waitForTotal(list, 1, "100");

        // the account filter of the side menu (its picker answers with request code 32)
        list.onActivityResult(32, 0, new Intent().putExtra("Id", bank).putExtra("Name", "银行"));
        // With the bank filter applied, the out tab keeps the two bank entries, 15 + 7 = 22.
        list.findViewById(R.id.out_btn).performClick();
        waitForRow(list.listView_three, "房租");
        waitForTotal(list, 2, "22");
        // and its item filter (request code 100), applied by the menu's finish button
        list.onActivityResult(100, 30, new Intent().putExtra("Id", rent).putExtra("Name", "房租"));
        list.findViewById(R.id.finish_btn).performClick();
        // The item filter for 房租 on top of the bank filter leaves only the 15 entry.
        waitForTotal(list, 2, "15");
    }

    @Test
    public void saleOpensOnlyForUsersOfItsWarehouse() throws Exception {
        shop = logIn(backend.server());
        // The owner's user row; it is flipped to non-admin further down to reach the refusal.
        JsonObject owner = backend.server().store().findFirst("User", r -> shop.equals(str(r, "ContactId")));
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "可乐", "ProductUnitName", "瓶");
        JsonObject order = JsonParser.parseString("{ClientName:'张三',SaveMode:'1',SaleAmt:'6',"
                + "ListData:[{ProductName:'可乐',SaleCount:'2',SalePrice:'3',SaleAmt:'6',UnitRatio:'1'}]}").getAsJsonObject();
        order.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", product);
        order.addProperty("ContactId", shop);
        // Unlike record, the order save answers with the id as the plain Data string.
        String orderId = call(backend.server(), SalesActions.ACT_ORDER_SAVE, order).get("Data").getAsString();
        // the sale turned from the order, out of a warehouse of another branch
        String branch = insert(backend.server(), shop, "Branch", "BranchId", "BranchName", "分店");
        String warehouse = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "分店仓库", "BranchId", branch);
        String cash = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金");
        // The sale is tied to the order and to the other branch's warehouse, with ReceAmt 6 into
        // cash, so it shows up as a received-money row.
        String sale = insert(backend.server(), shop, "Sale", "SaleId", "SaleNo", "XS001", "SaleOrderId", orderId, "WarehouseId", warehouse,
                "SaleDate", "2024-05-01", "WriteBack", "0", "ReceAmt", "6", "AccountId", cash);

        // the running account lists the money it received, and opens it for the owner
        RunningListActivity running = open(RunningListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.RunningListActivity"));
        waitForRow(running.listView_one, "XS001");
        // Clears intents started so far, so the peek below only sees the one the row click starts.
        forgetStarted(running);
        running.listView_one.performItemClick(null, 0, 0);
        waitUntil("the sale", () -> shadowOf(running).peekNextStartedActivity() != null);
        // The row click passes the stored sale's id under SaleId.
        assertEquals(sale, shadowOf(running).getNextStartedActivity().getStringExtra("SaleId"));

        SaleOrderDetail detail = open(SaleOrderDetail.class,
                new Intent("com.obbedor.wise.seller.order.action.SaleOrderDetail").putExtra("SaleId", orderId));
        ViewGroup sales = detail.findViewById(R.id.turn_sale_list_view);
        waitUntil("the turned sale", () -> sales.getChildCount() == 1);
        assertEquals(View.GONE, sales.getChildAt(0).findViewById(R.id.product_id).getVisibility());
        forgetStarted(detail);
        // the owner (an administrator) opens it
        sales.getChildAt(0).findViewById(R.id.item_main).performClick();
        waitUntil("the sale", () -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(WiseActions.SaleDetail_Action, shadowOf(detail).getNextStartedActivity().getAction());
        // stored as a user of the head branch only, it is refused
        backend.server().store().update("User", str(owner, "UserId"), obj("IsAdmin", "false"));
        sales.getChildAt(0).findViewById(R.id.item_main).performClick();
        waitUntil("the refusal", () -> "对不起，您当前无权限查看该单据".equals(ShadowToast.getTextOfLatestToast()));
        // The refused click starts no screen.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void entryDetailShowsTheRecord() throws Exception {
        shop = logIn(backend.server());
        String cash = insert(backend.server(), shop, "Account", "AccountId", "AccountName", "现金", "InitAmt", "0", "TotalAmt", "0");
        String interest = insert(backend.server(), shop, "IncomeProject", "ProjectId", "ProjectName", "利息", "ProjectType", "1");
        String id = record(interest, cash, "100");

        CapitalDetailActivity detail = open(CapitalDetailActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.CapitalDetailActivity").putExtra("BusiId", id));
        // Waits on the item name because the detail loads asynchronously; the account and amount
        // are then read without polling.
        waitUntil("the detail", () -> "利息".contentEquals(((TextView) detail.findViewById(R.id.busiName)).getText()));
        assertEquals("现金", ((FormEditText) detail.findViewById(R.id.account)).getText());
        assertContains(((FormEditText) detail.findViewById(R.id.in_out_amt)).getText(), "100");
    }
}
