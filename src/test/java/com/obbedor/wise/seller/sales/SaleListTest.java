/*
 * Robolectric tests of the sales list against the stubbed back end. Sales are posted through
 * SalesTesting or inserted straight into the store, and then the list is opened and driven by
 * clicks and by direct calls to its item handlers. An activity the list starts is caught from the
 * starter's shadow and opened by hand, and a picked result goes back with receiveResult.
 * forgetStarted is called before any click whose started intent is read next. waitUntil polls
 * until the back end's answers reach a screen, and settle lets pending answers finish before a
 * step that depends on them.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.contacts.ContactsSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.Answer;
import stubs.backend.MoneyActions;
import stubs.backend.SalesActions;

/** Sales list: the stored sales and their total, narrowed by the customer picked in the filter; a sale's detail and its product line; a sale voided from the list; no form in a sealed account set. */
@RunWith(RobolectricTestRunner.class)
public class SaleListTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    /**
     * Posts a one-line sale of product "p" at price 3 for the given customer. ShouldPayAmt is
     * computed as 3 × count, so count "2" gives "6", and a count that is not an integer makes
     * parseInt throw. Returns the new sale's id from the answer's Data.
     */
    private String sale(String client, String count) throws Exception {
        JsonObject sale = JsonParser.parseString("{ShouldPayAmt:'" + 3 * Integer.parseInt(count) + "',"
                + "ListData:[{ProductId:'p',ProductName:'可乐',SaleCount:'" + count + "',SalePrice:'3'}]}").getAsJsonObject();
        sale.addProperty("Client", client);
        sale.addProperty("ContactId", shop);
        return SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
    }

    /** The sale rows of the list (a day's first sale comes twice: once as the day's heading). */
    private static long rows(SaleListActivity list) {
        // Rows without a SaleId are never counted. With the heading copies dropped, two sales on
        // one day count 2 rather than 3.
        return list.listData.stream().filter(r -> r.containsKey("SaleId") && !r.containsKey("ShowHead")).count();
    }

    @Test
    public void filterAndOpenTheDetail() throws Exception {
        String id = sale("张三", "2");
        sale("李四", "1");
        // Saving by client name gives the sale a ClientId. The filter's selected value is compared
        // with that id further down.
        String clientId = backend.server().store().find("Sale", id).get("ClientId").getAsString();

        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(WiseActions.SaleList_Action));
        // The total below is 张三's 2 × 3 plus 李四's 1 × 3, which is 9.00.
        waitUntil("both sales", () -> rows(list) == 2);
        // the total of all listed sales
        assertEquals("合计：9.00", ((TextView) list.findViewById(R.id.totalAmt)).getText().toString());

        // the customer filter opens the customer picker, which hands the picked customer back
        BackendRule.settle();
        // The list's own answers are settled and its earlier started intents set aside, so the
        // intent read next is the one the filter's click starts.
        SalesTesting.forgetStarted(list);
        list.menuroot.findViewById(R.id.contacts_search).findViewById(R.id.ll_main).performClick();
        Intent pick = shadowOf(list).getNextStartedActivity();
        // The picker is launched with a copy of the caught intent. The original is kept as the
        // request key for receiveResult.
        ContactsSelectListActivity customers = SalesTesting.open(ContactsSelectListActivity.class, new Intent(pick));
        // There are two customers, one for each stored sale.
        waitUntil("the customers", () -> customers.listData.size() == 2);
        // The handler is called directly with the row index of 张三. Its parent and view arguments
        // are null.
        customers.onItemClick(null, null, SalesTesting.row(customers.listData, "ClientName", "张三"), 0);
        // The picker's result code and intent go back to the list against the same request intent.
        // The filter's drop-down is expected to then hold 张三's ClientId.
        shadowOf(list).receiveResult(pick, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        assertEquals(clientId, ((SearchDropDownView) list.menuroot.findViewById(R.id.contacts_search)).getSelectValue());
        // The filter's finish button runs the query again, narrowed to the picked customer.
        list.menuroot.findViewById(R.id.finish_btn).performClick();
        waitUntil("张三's sale only", () -> rows(list) == 1);
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", id), 0);
        SaleDetailActivity detail = SalesTesting.open(SaleDetailActivity.class, shadowOf(list).getNextStartedActivity());
        // One child view is expected for each line of the sale.
        LinearLayout lines = detail.findViewById(R.id.listView);
        waitUntil("the detail", () -> "张三".equals(((FormEditText) detail.findViewById(R.id.client)).getText()));
        assertEquals(1, lines.getChildCount());
        // the line shows the name it was sold under
        assertEquals("可乐", ((TextView) lines.getChildAt(0).findViewById(R.id.productName)).getText().toString());

        // Clicking the line starts the product-line screen. The screen is not opened here; only
        // its intent is checked.
        lines.getChildAt(0).findViewById(R.id.item_main).performClick();
        Intent line = shadowOf(detail).getNextStartedActivity();
        assertEquals(WiseActions.SaleDetailProduct_Action, line.getAction());
        assertEquals(backend.server().store().find("Sale", id).getAsJsonArray("SaleDetails").get(0).getAsJsonObject()
                .get("Id").getAsString(), line.getStringExtra("BusiDetailId"));
    }

    /** A keyword search refused for the filter's dates searches again once the dates are put right. */
    @Test
    public void aSearchRefusedForItsDatesWorksOnceTheyAreRight() throws Exception {
        sale("张三", "2");
        sale("李四", "1");
        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(WiseActions.SaleList_Action));
        waitUntil("both sales", () -> rows(list) == 2);
        SearchDropDownView start = list.menuroot.findViewById(R.id.createStartDate);
        SearchDropDownView end = list.menuroot.findViewById(R.id.createEndDate);
        // The start date is set later than the end date, so the keyword search below is refused
        // with a dialog.
        start.setText("2030-01-02");
        end.setText("2030-01-01");
        EditText key = list.findViewById(R.id.search_key);
        key.setText("张三");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("制单开始日期不能大于制单结束日期", SalesTesting.dialogMessage(true));
        // With both dates cleared, the same keyword is searched again, and only 张三's sale matches.
        start.setText("");
        end.setText("");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("张三's sale only", () -> rows(list) == 1);
    }

    @Test
    public void voidTheSaleFromTheList() throws Exception {
        // The product starts with 20 in stock. Selling 2 leaves 18, and voiding brings it back to
        // 20.
        String productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        JsonObject sale = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'6',DiscMony:'6',"
                + "ListData:[{ProductName:'可乐',SaleCount:'2',SalePrice:'3',SaleAmt:'6',UnitRatio:'1'}]}").getAsJsonObject();
        sale.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", productId);
        sale.addProperty("ContactId", shop);
        // Because the sale names an account as AcId, its 6.00 is added to that account's TotalAmt.
        // The void takes it out again.
        String account = SalesTesting.account(backend.server(), shop);
        sale.addProperty("AcId", account);
        String id = SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
        assertEquals("18", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
        assertEquals("6.00", backend.server().store().find("Account", account).get("TotalAmt").getAsString());

        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(WiseActions.SaleList_Action));
        waitUntil("the sale", () -> rows(list) == 1);
        // A long click on the sale's row asks to void it, and the positive button confirms.
        list.onItemLongClick(null, null, SalesTesting.row(list.listData, "SaleId", id), 0);
        assertEquals("确定要作废这条单据么？", SalesTesting.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The store marks the voided sale with WriteBack "1". The stock and account checks come
        // after this wait so that they see the voided state.
        waitUntil("voided", () -> "1".equals(backend.server().store().find("Sale", id).get("WriteBack").getAsString()));
        assertEquals("20", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
        // what it received leaves the account again
        assertEquals("0.00", backend.server().store().find("Account", account).get("TotalAmt").getAsString());
    }

    @Test
    public void aCopyDropsAHandlerWhoMayNotUseItsWarehouse() throws Exception {
        // 李四, an employee of another branch, handled a sale from the head branch's warehouse
        JsonObject branch = SalesTesting.obj("BranchName", "二店");
        branch.addProperty("ContactId", shop);
        JsonObject clerk = SalesTesting.obj("UserName", "李四");
        clerk.addProperty("ContactId", shop);
        clerk.addProperty("UserType", "0");
        // The store's insert returns the row with its generated id under the given key. Here that
        // key gives the new branch's id to the clerk.
        clerk.addProperty("BranchId", backend.server().store().insert("Branch", "BranchId", branch).get("BranchId").getAsString());
        String clerkId = backend.server().store().insert("User", "UserId", clerk).get("UserId").getAsString();
        JsonObject sale = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'3',"
                + "ListData:[{ProductName:'可乐',SaleCount:'1',SalePrice:'3',SaleAmt:'3',UnitRatio:'1',IsDecimal:'1'}]}").getAsJsonObject();
        sale.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId",
                SalesTesting.product(backend.server(), shop, "可乐", "3", "20"));
        sale.addProperty("ContactId", shop);
        sale.addProperty("SaleUser", clerkId);
        // The sale takes the shop's own warehouse, found as the first Warehouse row with the
        // shop's ContactId, while its handler belongs to the other branch.
        sale.addProperty("WarehouseId", backend.server().store().findFirst("Warehouse",
                r -> shop.equals(r.get("ContactId").getAsString())).get("WarehouseId").getAsString());
        String id = SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();

        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(WiseActions.SaleList_Action));
        waitUntil("the sale", () -> rows(list) == 1);
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", id), 0);
        SaleDetailActivity detail = SalesTesting.open(SaleDetailActivity.class, shadowOf(list).getNextStartedActivity());
        // The copy is the sale form that the detail's 复制新增 action starts.
        SaleAddActivity copy = SalesTesting.open(SaleAddActivity.class, SalesTesting.added(detail, "复制新增"));
        waitUntil("the copied lines", () -> SaleAddActivity.listData.size() == 1);
        // The form's other answers are let in before the handler field is checked.
        BackendRule.settle();
        assertEquals("", ((DropDownView) copy.findViewById(R.id.saleUser)).getSelectValue());
        copy.finish();
        // SaleAddActivity.listData is static, so it is cleared here and the next test starts with
        // no lines.
        SaleAddActivity.listData.clear();
    }

    /** With a second sale's detail opened over a first's, 打印 on the first prints the first sale. */
    @Test
    public void eachDetailPrintsItsOwnSale() throws Exception {
        String first = sale("张三", "2");
        String second = sale("李四", "1");
        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(WiseActions.SaleList_Action));
        waitUntil("both sales", () -> rows(list) == 2);
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", first), 0);
        // The first sale's detail is opened and loaded before the second's. This leaves two detail
        // screens alive at once.
        SaleDetailActivity under = SalesTesting.open(SaleDetailActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntil("the first detail", () -> "张三".equals(((FormEditText) under.findViewById(R.id.client)).getText()));
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", second), 0);
        SaleDetailActivity over = SalesTesting.open(SaleDetailActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntil("the second detail", () -> "李四".equals(((FormEditText) over.findViewById(R.id.client)).getText()));

        // Only intents started from the first detail after this point are read.
        SalesTesting.forgetStarted(under);
        SalesTesting.clickLabel(under, "打印");
        Intent print = shadowOf(under).getNextStartedActivity();
        // PrintData is a JSON string, and its SaleId must be the first sale's id.
        assertEquals(first, JsonParser.parseString(print.getStringExtra("PrintData")).getAsJsonObject().get("SaleId").getAsString());
    }

    @Test
    public void aSealedAccountSetOpensNoForm() {
        // the account set's state as the back end reports it once the books are sealed (state 2)
        backend.server().on(MoneyActions.ACT_SOB_STATE, p -> Answer.ok(new JsonPrimitive(2)));
        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(WiseActions.SaleList_Action));
        // The state answer is settled before the click, so the add action already sees the sealed
        // state.
        BackendRule.settle();
        SalesTesting.forgetStarted(list);
        SalesTesting.clickLabel(list, "新增销售");
        assertEquals("当前账套为封账状态，不能使用该功能", SalesTesting.dialogMessage());
        // Nothing is started after the click, so no sale form opens.
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
