/*
 * Walks the stock-count screens against the stubbed backend. A new count is built by picking a
 * warehouse and products, saved, then found in the counts list and opened in detail. Other tests
 * check the not-yet-counted list against a locked warehouse, open a copy of a count and a draft
 * count around the lock question, and refuse a save with no products. Activity results are
 * delivered by hand through Robolectric shadows. The new-count screen's static listData is cleared
 * before each use because it outlives a single test.
 */
package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.dialog;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.inventory.InventoryCountsDetailActivity;
import com.obbedor.wise.seller.inventory.InventoryCountsListActivity;
import com.obbedor.wise.seller.inventory.InventoryCountsNewActivity;
import com.obbedor.wise.seller.inventory.InventoryProductEditActivity;
import com.obbedor.wise.seller.inventory.MerchandiseInventorySelectListActivity;
import com.obbedor.wise.seller.inventory.NotCheckStockProductListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Answer;
import stubs.backend.BaseDataActions;
import stubs.backend.StockActions;

/** Job 1: a new count (warehouse, counted products, save), the list of counts, a count's detail and the not-yet-counted list. */
@RunWith(RobolectricTestRunner.class)
public class CountsJobTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void countIsSavedListedAndShown() throws Exception {
        String shop = logIn(backend.server());
        // The logged-in user's branch, so the warehouse and the picker's result belong to it.
        String branch = UserLoginInfo.getInstances().getBranchId();
        String wh = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓", "BranchId", branch);
        // CurStoreCount 13 equals the two stock rows set below, 10 + 3; it is the total that the
        // saved count later moves to 15.
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "13",
                "SNManage", "0", "IsDecimal", "0", "ProductUnitName", "个");
        // 10 in the counted warehouse, 3 in the shop's first one
        StockTesting.stock(backend.server(), product, wh, "10");
        StockTesting.stock(backend.server(), product, StockTesting.mainWarehouse(backend.server(), shop), "3");
        // listData is static, so rows left by an earlier test would otherwise join this count.
        InventoryCountsNewActivity.listData.clear();
        InventoryCountsNewActivity count = open(InventoryCountsNewActivity.class, new Intent(WiseActions.InventoryCountsNew_Action));

        count.findViewById(R.id.warehouse).performClick();
        Intent pick = shadowOf(count).getNextStartedActivity();
        // The warehouse picker is never opened; the started intent is answered at once with the
        // Id, Name and branch extras the count screen reads from a pick.
        shadowOf(count).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Id", wh).putExtra("Name", "总仓")
                .putExtra("BranchId", branch).putExtra("BranchName", "总店"));

        count.findViewById(R.id.add_product_inventory).performClick();
        Intent toSelect = shadowOf(count).getNextStartedActivity();
        // The select screen is opened from a copy of the intent the count screen started, so it
        // sees the same extras.
        MerchandiseInventorySelectListActivity select = open(MerchandiseInventorySelectListActivity.class, new Intent(toSelect));
        // Waits for the product list to load with the single row the steps below use.
        waitUntil("the products to count", () -> select.listData.size() == 1);
        // The row view is built straight from the adapter rather than from a laid-out list, and
        // clicks on it act on row 0.
        View row = select.listView.getAdapter().getView(0, null, select.listView);
        row.findViewById(R.id.list_main).performClick();
        // a real count typed as 0 stays 0 under the minus button
        ((EditText) row.findViewById(R.id.amount)).setText("0");
        row.findViewById(R.id.short_btn).performClick();
        select.findViewById(R.id.btnSave).performClick();
        // Save ends the select screen with result code 1, and that same code is handed back to the
        // count screen, which then holds one row.
        assertEquals(1, shadowOf(select).getResultCode());
        shadowOf(count).receiveResult(toSelect, 1, null);
        assertEquals(1, InventoryCountsNewActivity.listData.size());
        assertEquals("0", InventoryCountsNewActivity.listData.get(0).get("TakRealCount"));
        assertEquals("10", InventoryCountsNewActivity.listData.get(0).get("TakSaveCount")); // the book of the counted warehouse

        // the counted number of the product, edited on its row
        LinearLayout rows = (LinearLayout) count.findViewById(R.id.listView);
        rows.getChildAt(0).findViewById(R.id.item_main).performClick();
        // Clicking the row starts the product edit screen, opened here from that started intent.
        InventoryProductEditActivity edit = open(InventoryProductEditActivity.class, shadowOf(count).getNextStartedActivity());
        EditText counted = (EditText) edit.findViewById(R.id.count);
        counted.setText("12");
        edit.findViewById(R.id.tb_btn1).performClick();
        assertTrue(edit.isFinishing());
        // Saving the edit writes straight into the count screen's static row, with no result
        // delivered back.
        assertEquals("12", InventoryCountsNewActivity.listData.get(0).get("TakRealCount"));

        count.findViewById(R.id.tb_btn1).performClick();
        // Saving asks for confirmation; the positive button sends the count.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the count saved", count::isFinishing);
        JsonObject saved = backend.server().store().findFirst("StockTaking", r -> wh.equals(StockActions.str(r, "WarehouseId")));
        assertEquals("2", StockActions.str(saved, "TakingStatus")); // with overage
        // Counted 12 against a book of 10 gives an overage of 2, and the product's total moves
        // from 13 to 15 by the same 2.
        assertEquals("2", StockActions.str(saved, "OverageCount"));
        assertEquals("15", StockActions.str(backend.server().store().find("Product", product), "CurStoreCount"));

        InventoryCountsListActivity list = open(InventoryCountsListActivity.class, new Intent(WiseActions.InventoryCountsList_Action));
        // Rows carrying PARAM_ShowHead are headers, so the wait is for a real count row.
        waitUntil("the count listed", () -> list.listData.stream().anyMatch(r -> !r.containsKey(BusinessData.PARAM_ShowHead)));
        // A header at position 0 pushes the count to position 1.
        int at = list.listData.get(0).containsKey(BusinessData.PARAM_ShowHead) ? 1 : 0;
        list.onItemClick(list.listView, null, at, 0);
        InventoryCountsDetailActivity detail = open(InventoryCountsDetailActivity.class, shadowOf(list).getNextStartedActivity());
        TextView no = (TextView) detail.findViewById(R.id.takNo);
        // The detail loads from the backend, so the wait ends when its bill number matches the
        // saved one.
        waitUntil("the count shown", () -> no.getText().toString().equals(StockActions.str(saved, "TakBillNo")));
    }

    @Test
    public void notYetCountedListShowsTheLockedWarehouseProductsWithoutACount() throws Exception {
        String shop = logIn(backend.server());
        String wh = StockTesting.mainWarehouse(backend.server(), shop);
        // This product gets no stock row and is named in today's count below, so it must not
        // appear as not yet counted.
        String counted = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "10");
        StockTesting.stock(backend.server(), insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺母",
                "CurStoreCount", "5"), wh, "5");
        // a count of the warehouse taken today holds the first product
        JsonObject take = StockTesting.obj("ContactId", shop, "WarehouseId", wh, "WriteBack", "0", "TakingStatus", "3",
                "TakingDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        JsonArray rows = new JsonArray();
        rows.add(StockTesting.obj("ProductId", counted, "TakCount", "10"));
        take.add("Products", rows);
        // Written to the store directly, with TakingStatus 3 and today's date, so no count screen
        // is needed.
        backend.server().store().insert("StockTaking", "TakBillId", take);

        InventoryCountsListActivity list = open(InventoryCountsListActivity.class, new Intent(WiseActions.InventoryCountsList_Action));
        TextView lock = (TextView) list.findViewById(R.id.inventory_lock_text);
        // The lock label appears once the warehouses have loaded; clicking it locks the warehouse
        // and the label switches to the unlock text.
        waitUntil("the warehouses", () -> "盘点前锁定".contentEquals(lock.getText()));
        lock.performClick();
        waitUntil("the warehouse locked", () -> "盘点后解锁".contentEquals(lock.getText()));

        list.findViewById(R.id.rl_not_inventory).performClick();
        NotCheckStockProductListActivity notCounted = open(NotCheckStockProductListActivity.class,
                shadowOf(list).getNextStartedActivity());
        // Only the uncounted product with stock is expected.
        waitUntil("the products not counted", () -> notCounted.listData.size() == 1);
        assertEquals("螺母", notCounted.listData.get(0).get("ProductName"));
        // the warehouse is locked, so checking goes straight to picking its products
        notCounted.findViewById(R.id.btn_check).performClick();
        Intent check = shadowOf(notCounted).getNextStartedActivity();
        assertEquals(WiseActions.MerchandiseInventorySelectList_Action, check.getAction());
        assertEquals(wh, check.getStringExtra("WarehouseId"));
    }

    @Test
    public void copyOfACountAfterItsWarehouseIsLockedOpensWithoutAskingAgain() throws Exception {
        String shop = logIn(backend.server());
        String wh = StockTesting.mainWarehouse(backend.server(), shop);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The count is stored with IsLocked 0, so its warehouse starts unlocked.
        insert(backend.server(), shop, "StockTaking", "TakBillId", "TakBillNo", "PD0003", "TakingStatus", "3", "WriteBack", "0",
                "WarehouseId", wh, "WarehouseName", "总仓", "BranchName", "总店", "IsLocked", "0", "WarehouseIsStop", "0",
                "OperatorName", "店主", "CreateUserName", "店主", "CreateDate", now, "BillRemark", "", "TakingDate", now);
        InventoryCountsListActivity list = open(InventoryCountsListActivity.class, new Intent(WiseActions.InventoryCountsList_Action));
        waitUntil("the count listed", () -> list.listData.stream().anyMatch(r -> !r.containsKey(BusinessData.PARAM_ShowHead)));
        // Same header skip as above: position 1 when the list starts with a header row.
        list.onItemClick(list.listView, null, list.listData.get(0).containsKey(BusinessData.PARAM_ShowHead) ? 1 : 0, 0);
        InventoryCountsDetailActivity detail = open(InventoryCountsDetailActivity.class, shadowOf(list).getNextStartedActivity());
        TextView no = (TextView) detail.findViewById(R.id.takNo);
        waitUntil("the count shown", () -> "PD0003".contentEquals(no.getText()));
        ArrayList<View> copy = new ArrayList<>();
        // The copy control is found by its content description, since
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches that rather than shown text.
        detail.getWindow().getDecorView().findViewsWithText(copy, "复制新增盘点", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        // the warehouse is locked from the copy's question, and the copy opens
        copy.get(0).performClick();
        // The first copy asks for the warehouse to be locked before counting.
        assertEquals("该仓库暂未锁定，锁定后才可以进行盘点", StockTesting.dialogMessage(false));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek waits without taking the intent off the queue, so the get below still finds it.
        waitUntil("the copy opened", () -> shadowOf(detail).peekNextStartedActivity() != null);
        assertTrue(shadowOf(detail).getNextStartedActivity().getBooleanExtra("IsCopy", false));
        // back on the count, a second copy opens at once
        copy.get(0).performClick();
        // Read straight after the click, with no wait and no dialog answered, which is how the
        // test shows the lock question was skipped.
        Intent again = shadowOf(detail).getNextStartedActivity();
        assertTrue(again != null && again.getBooleanExtra("IsCopy", false));
    }

    @Test
    public void draftCountOpensWhenTheWarehousesFailToLoad() throws Exception {
        String shop = logIn(backend.server());
        String wh = StockTesting.mainWarehouse(backend.server(), shop);
        // A draft, TakingStatus 1, whose IsLocked 0 is what the row click later acts on.
        insert(backend.server(), shop, "StockTaking", "TakBillId", "TakBillNo", "PD0001", "TakingStatus", "1", "WriteBack", "0",
                "WareHouseId", wh, "WarehouseName", "总仓", "IsLocked", "0", "WarehouseIsStop", "0",
                "TakingDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        // Every warehouse drop-down request now answers with a failure carrying the message
        // checked below.
        backend.server().on(BaseDataActions.ACT_WAREHOUSE_DROP_DOWN, p -> Answer.fail("网络异常"));

        InventoryCountsListActivity list = open(InventoryCountsListActivity.class, new Intent(WiseActions.InventoryCountsList_Action));
        waitUntil("the draft listed", () -> list.listData.stream().anyMatch(r -> !r.containsKey(BusinessData.PARAM_ShowHead)));
        // The failure is reported in a dialog, yet the counts list still loads.
        assertEquals("网络异常", StockTesting.dialogMessage());
        // the row's own lock flag decides: its warehouse is to be locked first
        list.onItemClick(list.listView, null, list.listData.get(0).containsKey(BusinessData.PARAM_ShowHead) ? 1 : 0, 0);
        assertEquals("该仓库未锁定，锁定后才可以盘点！", StockTesting.dialogMessage());
    }

    @Test
    public void countWithoutProductsIsRefused() throws Exception {
        logIn(backend.server());
        InventoryCountsNewActivity.listData.clear();
        InventoryCountsNewActivity count = open(InventoryCountsNewActivity.class, new Intent(WiseActions.InventoryCountsNew_Action));
        // Called directly on an empty listData; the refusal is shown as the no-product-selected
        // message.
        count.saveService();
        assertEquals(count.getString(R.string.no_product_selected), StockTesting.dialogMessage());
    }
}
