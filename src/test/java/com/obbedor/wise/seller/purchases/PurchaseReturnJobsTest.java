/*
 * Drives the purchase-return screens under Robolectric against BackendRule's in-memory backend.
 * Setup stores a purchase of 4 cups at 10.00 by calling the backend's purchase-save action
 * directly, and several tests likewise save returns through the return-save action. returnScreen
 * opens the return screen and picks that purchase through the purchase list. The tests then edit a
 * line, save, and check the stored return, the purchase's remaining count and the product's stock.
 * Screens share state through static fields on PurchasedReturnAddActivity (buyId, listData), which
 * the tests read between steps. Other tests cover a return with no purchase, counts above what is
 * left, date checks in the search filter, a clerk's rights and a fully returned purchase.
 */
package com.obbedor.wise.seller.purchases;

import static com.obbedor.wise.seller.purchases.PurchasesTesting.click;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.clickRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.dialogMessage;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.insert;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.lastRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.next;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.only;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.open;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.str;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.waitSaved;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailProductActivity;
import com.obbedor.wise.seller.activity.goods.io.out.BatchIOOutActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedListActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnProductEditActivity;
import com.obbedor.wise.seller.activity.goods.sale.MerchandiseSaleSelectListActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.buymodule.buyreturn.PurchasedReturnDetailActivity;
import com.obbedor.wise.seller.buymodule.buyreturn.ReturnedPurchaseListActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.testing.ShopTesting;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.Params;
import stubs.backend.PurchasesActions;

/** Purchase returns: part of a purchase (its product edited) or picked products; list, detail, product; refusals. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseReturnJobsTest {

    /**
     * JUnit 4 makes a new test-class instance for each test, so each test has its own BackendRule
     * and store.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The stored purchase, read by the tests for its BuyId, BuyNo and BuyDetails.
     */
    private JsonObject buy;

    @Before
    public void logInAndBuy() throws Exception {
        PurchasesTesting.logIn(backend.server());
        // The logged-in user's ContactId, UserId and DefaultWarehouseId fill in the purchase
        // below.
        JsonObject user = backend.server().store().findFirst("User", r -> true);
        JsonObject product = insert(backend.server().store(), "Product", "ProductId", "ProductName", "茶杯",
                "ProductUnit", "", "ProductUnitName", "个", "ProductCostPrice", "8.00", "ProductState", "1");
        // The default account, with no balance, is where the purchase is paid from; the return
        // screen waits for it to be selected.
        JsonObject account = insert(backend.server().store(), "Account", "AccountId", "AccountName", "现金", "TotalAmt", "0.00",
                "IsStop", "0", "DefaultOption", "1", "BranchId", "");
        // a purchase of 4 cups at 10.00, saved as the purchase screen saves it
        JsonObject p = new JsonObject();
        p.addProperty("ContactId", str(user, "ContactId"));
        p.addProperty("LoginUserId", str(user, "UserId"));
        p.addProperty("SupplierId", "甲供应商");
        p.addProperty("WarehouseId", str(user, "DefaultWarehouseId"));
        p.addProperty("AccountId", str(account, "AccountId"));
        p.addProperty("BuyDate", "2026-01-05");
        JsonObject row = new JsonObject();
        for (String f : new String[] {"ProductId", "ProductName", "ProductUnit", "ProductUnitName"}) {
            row.add(f, product.get(f));
        }
        row.addProperty("BuyCount", "4");
        row.addProperty("BuyPrice", "10.00");
        JsonArray rows = new JsonArray();
        rows.add(row);
        p.add("ListData", rows);
        // Saved through the backend's own action, not through screens, so the Buy row takes the
        // shape the server gives it.
        backend.server().action(PurchasesActions.ACT_BUY_SAVE).handle(new Params(p));
        // only() fails unless exactly one purchase was stored, so setup stops here if the save did
        // not go through.
        buy = only(backend.server().store().filter("Buy", r -> true));
    }

    private List<JsonObject> returns() {
        // The filter accepts every row, so this lists all stored returns; an empty list means
        // nothing was saved.
        return backend.server().store().filter("BuyReturn", r -> true);
    }

    /** The purchase list the return screen opens to pick the purchase from, loaded. */
    private PurchasedListActivity purchaseList(PurchasedReturnAddActivity add) {
        // The bill number arrives after creation; waiting for it keeps the purchase pick from
        // racing that answer.
        waitUntil("the bill number", () -> !((FormEditText) add.findViewById(R.id.BillNo)).getText().isEmpty());
        // The link-purchase button must start the purchase list by its action, which the next
        // assertion checks.
        add.findViewById(R.id.relation_sale).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(WiseActions.BuyList_Action, pick.getAction());
        PurchasedListActivity list = open(PurchasedListActivity.class, pick).get();
        return list;
    }

    /** The return screen with the purchase picked as the purchase list hands it back. */
    private PurchasedReturnAddActivity returnScreen() {
        ActivityController<PurchasedReturnAddActivity> c = open(PurchasedReturnAddActivity.class, new Intent(WiseActions.BuyReturnAdd_Action));
        PurchasedReturnAddActivity add = c.get();
        PurchasedListActivity list = purchaseList(add);
        // Picking the row hands the purchase back and closes the list, then the chosen BuyId sits
        // in the return screen's static buyId.
        list.onItemClick(null, null, lastRow(list), 0);
        assertTrue(list.isFinishing());
        assertEquals(str(buy, "BuyId"), PurchasedReturnAddActivity.buyId);
        // Cycling the lifecycle makes the return screen load the picked purchase's rows, as it
        // would on coming back from the list.
        c.pause().stop().restart().start().resume();
        // The screen is ready once at least one row is inflated and an account is selected.
        waitUntil("the purchase's rows", () -> ((LinearLayout) add.findViewById(R.id.listView)).getChildCount() > 0
                && !((DropDownView) add.findViewById(R.id.account)).getSelectValue().isEmpty());
        return add;
    }

    @Test
    public void returnPartOfAPurchaseWaitsForStockOutThenListAndDetail() {
        // stock in/out on: the return waits until it is stocked out
        JsonObject io = new JsonObject();
        // Turning IsOpenIO on makes a saved return wait for a stock-out before stock moves; the
        // SysConfig row is updated by its own id.
        io.addProperty("IsOpenIO", true);
        backend.server().store().update("SysConfig", str(backend.server().store().findFirst("SysConfig", x -> true), "SysConfigId"), io);
        PurchasedReturnAddActivity add = returnScreen();
        // edit the returned product: 1 of the 4
        ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        PurchasedReturnProductEditActivity edit = open(PurchasedReturnProductEditActivity.class,
                shadowOf(add).getNextStartedActivity()).get();
        // the product's answer fills price and count; the edit comes after it
        waitUntil("the product shown", () -> !((FormEditText) edit.findViewById(R.id.price)).getText().toString().isEmpty());
        ((EditText) edit.findViewById(R.id.count)).setText("1");
        click(edit, "保存");
        // The edit is written back into the return screen's static listData as ReturnCount.
        assertEquals("1", String.valueOf(PurchasedReturnAddActivity.listData.get(0).get("ReturnCount")));
        ((FormEditText) add.findViewById(R.id.realReceAmt)).setText("10.00");
        click(add, "保存");
        waitSaved("the return saved", () -> returns().size() == 1);
        JsonObject r = only(returns());
        assertEquals("10.00", str(r, "FAReceAmt"));
        // The purchase line keeps 4 − 1 = 3 not yet returned.
        assertEquals("3", str(only(backend.server().store().filter("Buy", b -> true)).getAsJsonArray("BuyDetails")
                .get(0).getAsJsonObject(), "NoReturnCount"));
        // Stock is still 4 because the return has not been stocked out yet.
        assertEquals("4", str(backend.server().store().filter("Product", x -> true).get(0), "CurStoreCount"));
        BatchIOOutActivity out = open(BatchIOOutActivity.class, new Intent(WiseActions.BatchIOOut_Action)).get();
        // The stock-out screen is ready once it lists two waiting entries.
        waitUntil("the return waiting", () -> out.listData.size() == 2);
        out.findViewById(R.id.selectAllBtn).performClick();
        // All waiting entries are selected and sent; the screen closes when it is done.
        out.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the return stocked out", out::isFinishing);
        // After the stock-out, stock falls by the returned cup, from 4 to 3.
        assertEquals("3", str(backend.server().store().filter("Product", x -> true).get(0), "CurStoreCount"));

        ReturnedPurchaseListActivity list = open(ReturnedPurchaseListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedPurchaseListActivity")).get();
        // Opens the last row of the return list, then follows the detail into its first product.
        list.onItemClick(null, null, lastRow(list), 0);
        PurchasedReturnDetailActivity detail = next(list, PurchasedReturnDetailActivity.class);
        waitUntil("the detail shown", () -> str(r, "BuyNo").equals(((FormEditText) detail.findViewById(R.id.buyNo)).getText()));
        clickRow(detail, 0);
        PurchasedDetailProductActivity product = next(detail, PurchasedDetailProductActivity.class);
        // The product screen of the return shows the returned count of 1, not the purchase's 4.
        waitUntil("the returned count", () -> "1".equals(((TextView) product.findViewById(R.id.count)).getText().toString()));
    }

    @Test
    public void returnPickedProductsWithoutAPurchase() {
        // No purchase is picked here, so products have to be added by hand.
        ActivityController<PurchasedReturnAddActivity> c = open(PurchasedReturnAddActivity.class, new Intent(WiseActions.BuyReturnAdd_Action));
        PurchasedReturnAddActivity add = c.get();
        waitUntil("the bill number and account", () -> !((FormEditText) add.findViewById(R.id.BillNo)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.account)).getSelectValue().isEmpty());
        ((FormCanEditSpinner) add.findViewById(R.id.supplierId)).setText("甲供应商");
        // the products come from the sale product screen, opened for the return
        add.findViewById(R.id.add_product).performClick();
        MerchandiseSaleSelectListActivity picker = next(add, MerchandiseSaleSelectListActivity.class);
        ListView products = picker.findViewById(R.id.listView);
        waitUntil("the products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        // The adapter's first row view is built and used directly: tap the row, type an amount of
        // 1, then save the picker.
        View row = products.getAdapter().getView(0, null, products);
        row.findViewById(R.id.list_main).performClick();
        ((EditText) row.findViewById(R.id.amount)).setText("1");
        picker.findViewById(R.id.btnSave).performClick();
        waitSaved("the product screen closed", picker::isFinishing);
        // The lifecycle cycle brings the picker's row into listData on the return screen.
        c.pause().stop().restart().start().resume();
        assertEquals(1, PurchasedReturnAddActivity.listData.size());
        ((FormEditText) add.findViewById(R.id.realReceAmt)).setText("8.00");
        click(add, "保存");
        waitSaved("the return saved", () -> returns().size() == 1);
        JsonObject r = only(returns());
        // A return without a purchase is stored with an empty BuyId.
        assertEquals("", str(r, "BuyId"));
        assertEquals("1", str(r.getAsJsonArray("BuyDetails").get(0).getAsJsonObject(), "ReturnCount"));
        // With stock in/out off, the return moves stock at once: 4 − 1 = 3.
        assertEquals("3", str(backend.server().store().filter("Product", x -> true).get(0), "CurStoreCount"));
    }

    @Test
    public void returningMoreThanIsLeftIsRefused() {
        PurchasedReturnAddActivity add = returnScreen();
        ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        PurchasedReturnProductEditActivity edit = open(PurchasedReturnProductEditActivity.class,
                shadowOf(add).getNextStartedActivity()).get();
        // the product's answer fills price and count; the edit comes after it
        waitUntil("the product shown", () -> !((FormEditText) edit.findViewById(R.id.price)).getText().toString().isEmpty());
        ((EditText) edit.findViewById(R.id.count)).setText("9");
        click(edit, "保存");
        assertEquals("退货数量不能大于未退货数量。", dialogMessage());
        // The refusal happens on the edit screen, so no return reaches the store.
        assertTrue(returns().isEmpty());
    }

    /** A return of one of the purchase's cups, saved as the return screen saves it. */
    private void returnOneCup() throws Exception {
        JsonObject p = new JsonObject();
        // The return header takes contact, supplier, warehouse and BuyId from the stored purchase.
        for (String f : new String[] {"ContactId", "SupplierId", "WarehouseId", "BuyId"}) {
            p.add(f, buy.get(f));
        }
        // deepCopy keeps the additions below out of the shared buy field.
        JsonObject row = buy.getAsJsonArray("BuyDetails").get(0).getAsJsonObject().deepCopy();
        row.addProperty("ReturnCount", "1");
        row.addProperty("ReturnPrice", "10.00");
        JsonArray rows = new JsonArray();
        rows.add(row);
        p.add("ListData", rows);
        // The action's answer must report IsSuccess true, or the test fails here, before any
        // screen opens.
        assertTrue(backend.server().action(PurchasesActions.ACT_RETURN_SAVE).handle(new Params(p)).toJson()
                .get("IsSuccess").getAsBoolean());
    }

    /** A keyword search refused for the filter's dates searches again once the dates are put right. */
    @Test
    public void aSearchRefusedForItsDatesWorksOnceTheyAreRight() throws Exception {
        returnOneCup();
        ReturnedPurchaseListActivity list = open(ReturnedPurchaseListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedPurchaseListActivity")).get();
        lastRow(list);
        SearchDropDownView start = list.slidingMenu.getMenu().findViewById(R.id.createStartDate);
        SearchDropDownView end = list.slidingMenu.getMenu().findViewById(R.id.createEndDate);
        // A start date after the end date is what the filter refuses.
        start.setText("2030-01-02");
        end.setText("2030-01-01");
        EditText key = list.findViewById(R.id.search_key);
        // A keyword that matches no return, so a working search gives an empty list.
        key.setText("无此单");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Searching with the bad range brings up the date refusal dialog.
        assertEquals("制单开始日期不能大于制单结束日期", ShopTesting.dialogMessage(true));
        // Clearing both dates removes the range, so the same search is sent again.
        start.setText("");
        end.setText("");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Done once refreshing has stopped and the list is empty: the search ran and found no
        // match.
        waitUntil("no return found for the keyword", () -> list.listData.isEmpty() && !list.getIsRefreshing());
    }

    /** A clerk with the purchase-return rights but none of the sales ones may upload a return's paper bill. */
    @Test
    public void aClerkOfPurchaseReturnsMayUploadTheirPaperBill() throws Exception {
        returnOneCup();
        JsonArray menus = new JsonArray();
        JsonObject returns = new JsonObject();
        returns.addProperty("MenuId", "100202");
        // The clerk gets one menu entry, with view and add rights only.
        JsonArray perms = new JsonArray();
        perms.add("PERM_VIEW");
        perms.add("PERM_ADD");
        returns.add("Perms", perms);
        menus.add(returns);
        JsonObject clerk = new JsonObject();
        // Not an admin, so only the rights listed in LoginUserPerm apply.
        clerk.addProperty("IsAdmin", false);
        clerk.add("LoginUserPerm", menus);
        // Writing the rights onto the stored user before logging in again means the new session
        // loads them.
        backend.server().store().update("User", str(backend.server().store().findFirst("User", r -> true), "UserId"), clerk);
        // Logs in again through the launcher screen, with the same phone and password, as the
        // changed user.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ShopTesting.logInOn(Robolectric.buildActivity(LoginActivity.class, launch).setup().get(),
                PurchasesTesting.PHONE, PurchasesTesting.PASSWORD);

        ReturnedPurchaseListActivity list = open(ReturnedPurchaseListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedPurchaseListActivity")).get();
        list.onItemClick(null, null, lastRow(list), 0);
        PurchasedReturnDetailActivity detail = next(list, PurchasedReturnDetailActivity.class);
        TextView upload = detail.findViewById(R.id.tv_pic);
        // The detail offers the paper-bill upload once its label shows the upload text.
        waitUntil("the paper bill offered", () -> "上传纸质单据".contentEquals(upload.getText()));
        detail.findViewById(R.id.rl_image_remark).performClick();
        // A tap that passes the rights check shows no no-rights toast.
        assertNotEquals("没有权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullyReturnedPurchaseIsNotOfferedAgain() throws Exception {
        JsonObject p = new JsonObject();
        for (String f : new String[] {"ContactId", "SupplierId", "WarehouseId", "BuyId"}) {
            p.add(f, buy.get(f));
        }
        JsonObject row = buy.getAsJsonArray("BuyDetails").get(0).getAsJsonObject().deepCopy();
        // Returning all 4 cups leaves nothing open on the purchase line.
        row.addProperty("ReturnCount", "4");
        row.addProperty("ReturnPrice", "10.00");
        JsonArray rows = new JsonArray();
        rows.add(row);
        p.add("ListData", rows);
        assertTrue(backend.server().action(PurchasesActions.ACT_RETURN_SAVE).handle(new Params(p)).toJson()
                .get("IsSuccess").getAsBoolean());
        PurchasedReturnAddActivity add = open(PurchasedReturnAddActivity.class, new Intent(WiseActions.BuyReturnAdd_Action)).get();
        PurchasedListActivity list = purchaseList(add);
        list.onItemClick(null, null, lastRow(list), 0);
        // Picking the fully returned purchase shows a toast instead of handing the purchase back.
        assertEquals("该单据已全部退货，不能再进行退货！", ShadowToast.getTextOfLatestToast());
        // The list stays open, so the return screen never receives the purchase.
        assertFalse(list.isFinishing());
    }
}
