package com.obbedor.wise.seller.purchases;

import static com.obbedor.wise.seller.purchases.PurchasesTesting.click;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.dialogMessage;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.insert;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.only;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.open;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.str;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedListActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnProductEditActivity;
import com.obbedor.wise.seller.buymodule.buyreturn.PurchasedReturnDetailActivity;
import com.obbedor.wise.seller.buymodule.buyreturn.ReturnedPurchaseListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.backend.Params;
import stubs.backend.PurchasesActions;

/** Purchase returns: return part of a purchase, editing the returned product; list and detail; a count over what is left. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseReturnJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private JsonObject buy;

    @Before
    public void logInAndBuy() throws Exception {
        PurchasesTesting.logIn(backend.server());
        JsonObject user = backend.server().store().findFirst("User", r -> true);
        JsonObject product = insert(backend.server().store(), "Product", "ProductId", "ProductName", "茶杯",
                "ProductUnit", "", "ProductUnitName", "个", "ProductCostPrice", "8.00", "ProductState", "1");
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
        backend.server().action(PurchasesActions.ACT_BUY_SAVE).handle(new Params(p));
        buy = only(backend.server().store().filter("Buy", r -> true));
    }

    private List<JsonObject> returns() {
        return backend.server().store().filter("BuyReturn", r -> true);
    }

    /** The return screen with the purchase picked as the purchase list hands it back. */
    private PurchasedReturnAddActivity returnScreen() {
        ActivityController<PurchasedReturnAddActivity> c = open(PurchasedReturnAddActivity.class, new Intent(WiseActions.BuyReturnAdd_Action));
        PurchasedReturnAddActivity add = c.get();
        waitUntil("the bill number", () -> !((FormEditText) add.findViewById(R.id.BillNo)).getText().isEmpty());
        // pick the purchase from the purchase list the screen opens
        add.findViewById(R.id.relation_sale).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(WiseActions.BuyList_Action, pick.getAction());
        PurchasedListActivity list = open(PurchasedListActivity.class, pick).get();
        waitUntil("the purchase listed", () -> list.listData.size() > 0 && !list.getIsRefreshing());
        list.onItemClick(null, null, list.listData.size() - 1, 0);
        assertTrue(list.isFinishing());
        assertEquals(str(buy, "BuyId"), PurchasedReturnAddActivity.buyId);
        c.pause().stop().restart().start().resume();
        waitUntil("the purchase's rows", () -> ((LinearLayout) add.findViewById(R.id.listView)).getChildCount() > 0
                && !((DropDownView) add.findViewById(R.id.account)).getSelectValue().isEmpty());
        return add;
    }

    @Test
    public void returnPartOfAPurchaseThenListAndDetail() {
        PurchasedReturnAddActivity add = returnScreen();
        // edit the returned product: 1 of the 4
        ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        PurchasedReturnProductEditActivity edit = open(PurchasedReturnProductEditActivity.class,
                shadowOf(add).getNextStartedActivity()).get();
        ((EditText) edit.findViewById(R.id.count)).setText("1");
        click(edit, "保存");
        assertEquals("1", String.valueOf(PurchasedReturnAddActivity.listData.get(0).get("ReturnCount")));
        ((FormEditText) add.findViewById(R.id.realReceAmt)).setText("10.00");
        click(add, "保存");
        waitUntil("the return saved", () -> returns().size() == 1);
        JsonObject r = only(returns());
        assertEquals("10.00", str(r, "FAReceAmt"));
        assertEquals("3", str(only(backend.server().store().filter("Buy", b -> true)).getAsJsonArray("BuyDetails")
                .get(0).getAsJsonObject(), "NoReturnCount"));
        assertEquals("3", str(backend.server().store().filter("Product", x -> true).get(0), "CurStoreCount"));

        ReturnedPurchaseListActivity list = open(ReturnedPurchaseListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedPurchaseListActivity")).get();
        waitUntil("the return listed", () -> list.listData.size() >= 1);
        PurchasedReturnDetailActivity detail = open(PurchasedReturnDetailActivity.class,
                new Intent(WiseActions.BuyReturnDetail_Action).putExtra("ReturnId", str(r, "ReturnId"))).get();
        waitUntil("the detail shown", () -> str(r, "BuyNo").equals(((FormEditText) detail.findViewById(R.id.buyNo)).getText()));
    }

    @Test
    public void returningMoreThanIsLeftIsRefused() {
        PurchasedReturnAddActivity add = returnScreen();
        ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        PurchasedReturnProductEditActivity edit = open(PurchasedReturnProductEditActivity.class,
                shadowOf(add).getNextStartedActivity()).get();
        ((EditText) edit.findViewById(R.id.count)).setText("9");
        click(edit, "保存");
        assertEquals("退货数量不能大于未退货数量。", dialogMessage());
        assertTrue(returns().isEmpty());
    }
}
