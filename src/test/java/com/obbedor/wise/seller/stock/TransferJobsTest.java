/*
 * Drives the transfer screens against the in-process server. One test adds a transfer through the
 * list, add, product-select and line-edit screens and checks the stored record and the stock per
 * warehouse. The others show a transfer in detail and void it, list a saved transfer, and refuse a
 * new transfer under a count lock. Child screens are never launched for real: a click records an
 * intent on the Robolectric shadow, the test opens that intent itself and hands the result back
 * with receiveResult. waitUntil idles the main looper until an asynchronous answer has changed a
 * screen or the store.
 */
package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.call;
import static com.obbedor.wise.seller.stock.StockTesting.dialog;
import static com.obbedor.wise.seller.stock.StockTesting.dialogMessage;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.stock.StockTesting.stock;
import static com.obbedor.wise.seller.stock.StockTesting.stockOf;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.inventory.InventoryCountsListActivity;
import com.obbedor.wise.seller.warehouse.InventoryWarehouseListActivity;
import com.obbedor.wise.seller.activity.goods.transfer.MerchandiseTransferSelectListActivity;
import com.obbedor.wise.seller.activity.goods.transfer.TransferAddActivity;
import com.obbedor.wise.seller.activity.goods.transfer.TransferDetailActivity;
import com.obbedor.wise.seller.activity.goods.transfer.TransferProductEditActivity;
import com.obbedor.wise.seller.activity.goods.transfer.TransferListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.PurchasesActions;
import stubs.backend.StockActions;

/** Job 4: a transfer between two warehouses added from the list, the list, its detail and voiding it. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

    /**
     * Gives each test a fresh server and resets the static state of the classes it names;
     * TransferAddActivity is not among them, hence the reset of its listData below.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Saves through the save action as a screen would: a null count gives a transfer with no
     * lines, any other count one line for product id p1. The answer's Data field holds the new
     * transfer id.
     */
    private JsonObject saveTransfer(String shop, String out, String in, String count) throws Exception {
        JsonObject p = obj("ContactId", shop, "WarehosueOutId", out, "WarehosueInId", in, "TranDate", "2026-12-17 10:00:00");
        JsonArray rows = new JsonArray();
        if (count != null) {
            rows.add(obj("ProductId", "p1", "ProductName", "螺丝", "TranCount", count, "UnitName", "个"));
        }
        p.add("ListData", rows);
        return call(backend.server(), StockActions.ACT_TRAN_SAVE, p);
    }

    /**
     * Clears the recorded starts first so the intent taken is the picker this click opened, then
     * hands the add screen an OK result with the warehouse id and name and empty branch fields.
     */
    private static void pickWarehouse(TransferAddActivity add, int viewId, String id, String name) {
        shadowOf(add).clearNextStartedActivities();
        add.findViewById(viewId).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("Id", id).putExtra("Name", name).putExtra("BranchId", "").putExtra("BranchName", ""));
    }

    @Test
    public void transferIsAddedThroughTheScreen() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "12",
                "SNManage", "0", "IsDecimal", "0", "ProductUnit", "u1", "ProductUnitName", "个");
        // 10 in a plus 2 in b is the product's CurStoreCount of 12, which the transfer must leave
        // unchanged.
        stock(backend.server(), product, a, "10");
        stock(backend.server(), product, b, "2");
        JsonObject units = new JsonObject(); // its unit as the product screen stores it (the line screen shows stock in it)
        units.add("UnitJSONArray", new JsonArray());
        units.getAsJsonArray("UnitJSONArray").add(obj("UnitId", "u1", "UnitName", "个", "UnitRatio", "1", "IsMainUnit", "1"));
        backend.server().store().update("Product", product, units);
        // The add screen keeps its lines in a static list; emptying it keeps lines from an earlier
        // test out of this one.
        TransferAddActivity.listData = new ArrayList<>();
        // the list's add button opens the add screen once the account set allows changes
        TransferListActivity list = open(TransferListActivity.class, new Intent(WiseActions.TransferList_Action));
        shadowOf(list).clearNextStartedActivities();
        list.findViewById(R.id.tb_btn1).performClick();
        // The add button starts the screen only after an answer comes back; peek waits without
        // taking the intent that the next line takes.
        waitUntil("the add screen opened", () -> shadowOf(list).peekNextStartedActivity() != null);
        TransferAddActivity add = open(TransferAddActivity.class, shadowOf(list).getNextStartedActivity());
        // the form binds its fields once the account-set state has come back
        BackendRule.settle();
        pickWarehouse(add, R.id.warehouse_out, a, "总仓");
        // Out and in are both a, so adding a product must bring the same-warehouse message instead
        // of the selection screen.
        pickWarehouse(add, R.id.warehouse_in, a, "总仓");
        add.findViewById(R.id.add_product).performClick();
        assertEquals(StockActions.MSG_SAME_WAREHOUSE, dialogMessage());
        pickWarehouse(add, R.id.warehouse_in, b, "门店仓");

        add.findViewById(R.id.add_product).performClick();
        Intent toSelect = shadowOf(add).getNextStartedActivity();
        // The recorded intent is copied and the screen opened by hand; the shop has one product,
        // so one row is expected.
        MerchandiseTransferSelectListActivity select = open(MerchandiseTransferSelectListActivity.class, new Intent(toSelect));
        waitUntil("the products to transfer", () -> select.listData.size() == 1);
        assertEquals("10", select.listData.get(0).get("CurStoreCount")); // the stock of the out warehouse
        // The row view comes straight from the adapter; it is clicked, then its amount is set to 3
        // on that same view before saving.
        View row = select.listView.getAdapter().getView(0, null, select.listView);
        row.findViewById(R.id.list_main).performClick();
        ((EditText) row.findViewById(R.id.amount)).setText("3");
        select.findViewById(R.id.save_btn).performClick();
        // The data handed back is null, so the picked line reaches the add screen by some route
        // other than the result intent.
        assertEquals(1, shadowOf(select).getResultCode());
        shadowOf(add).receiveResult(toSelect, 1, null);

        // the product's line edited: a zero count is refused, so is more than the out warehouse's 10, then 4 taken
        shadowOf(add).clearNextStartedActivities();
        ((LinearLayout) add.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        // Clicking the line's item_main starts the line-edit screen, whose intent is opened by
        // hand.
        Intent toEdit = shadowOf(add).getNextStartedActivity();
        TransferProductEditActivity edit = open(TransferProductEditActivity.class, new Intent(toEdit));
        EditText count = (EditText) edit.findViewById(R.id.count);
        count.setText("0");
        edit.findViewById(R.id.tb_btn1).performClick();
        assertEquals("数量不允许为0", dialogMessage());
        TextView name = (TextView) edit.findViewById(R.id.product_name);
        // The stock check below needs the product and its stock loaded, hence this wait after the
        // zero-count case.
        waitUntil("the product with its stock", () -> name.getText().toString().contains("螺丝"));
        // The out warehouse a holds 10, shown with the unit name from the UnitJSONArray stored
        // above.
        assertEquals("10个", ((TextView) edit.findViewById(R.id.product_stockCount)).getText().toString());
        // 11 is more than the 10 in a, so it is refused; 4 fits, and the screen closes with result
        // 1, handed back as before.
        count.setText("11");
        edit.findViewById(R.id.tb_btn1).performClick();
        assertEquals("库存不足，无法继续调拨", dialogMessage());
        count.setText("4");
        edit.findViewById(R.id.tb_btn1).performClick();
        assertEquals(1, shadowOf(edit).getResultCode());
        shadowOf(add).receiveResult(toEdit, 1, null);

        add.findViewById(R.id.tb_btn1).performClick();
        // The save answers asynchronously, so the store is polled until the transfer appears.
        waitUntil("the transfer saved", () -> backend.server().store().findFirst("Transfer", r -> true) != null);
        JsonObject saved = backend.server().store().findFirst("Transfer", r -> true);
        assertEquals(b, StockActions.str(saved, "InWarehouseId"));
        JsonObject line = saved.getAsJsonArray("TranDetails").get(0).getAsJsonObject();
        assertEquals(product, StockActions.str(line, "ProductId"));
        // 4, not the 3 typed on the selection screen: the edit replaced the line's count.
        assertEquals("4", StockActions.str(line, "TranCount"));
        // the 4 moved out of the out warehouse into the in warehouse, the product's total stays
        assertEquals("6", stockOf(backend.server(), product, a));
        // b gets 2 + 4 = 6, the same as the 10 − 4 left in a.
        assertEquals("6", stockOf(backend.server(), product, b));
        assertEquals("12", StockActions.str(backend.server().store().find("Product", product), "CurStoreCount"));
    }

    @Test
    public void transferShowsInDetailAndIsVoided() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        // Saved through the action, not the screen; the answer's Data is the id the detail screen
        // is opened with.
        String tranId = saveTransfer(shop, a, b, "3").get("Data").getAsString();

        TransferDetailActivity detail = open(TransferDetailActivity.class,
                new Intent(WiseActions.TransferDetail_Action).putExtra("TranId", tranId));
        TextView no = (TextView) detail.findViewById(R.id.tran_no);
        // tran_no stays empty until the detail answer has arrived, so a non-empty number marks the
        // screen as loaded.
        waitUntil("the transfer shown", () -> no.getText().length() > 0);
        assertEquals("总仓", ((TextView) detail.findViewById(R.id.tran_out)).getText().toString());
        LinearLayout products = (LinearLayout) detail.findViewById(R.id.product_list);
        // One child view per transfer line; the saved transfer has the single line of count 3.
        assertEquals(1, products.getChildCount());
        assertEquals("螺丝", ((TextView) products.getChildAt(0).findViewById(R.id.product_name)).getText().toString());

        // Write-back first asks for confirmation; the positive button confirms, and WriteBack
        // turning "1" in the store shows the transfer was voided.
        detail.findViewById(R.id.btn_write_back).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the transfer voided", () -> "1".equals(StockActions.str(
                backend.server().store().find("Transfer", tranId), "WriteBack")));
    }

    @Test
    public void savedTransferIsListed() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        saveTransfer(shop, a, b, "2");
        TransferListActivity list = open(TransferListActivity.class, new Intent(WiseActions.TransferList_Action));
        // One saved transfer gives two entries in listData, the transfer's own at index 1 with its
        // product name under StrProductName.
        waitUntil("the transfer listed", () -> list.listData.size() == 2);
        assertEquals("螺丝", list.listData.get(1).get("StrProductName"));
    }

    @Test
    public void countLockOfOneOfTwoWarehousesRefusesANewTransfer() throws Exception {
        String shop = logIn(backend.server());
        // Together with the warehouse the shop was registered with, this makes two, which sends
        // the lock click to the warehouse picker.
        insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "二号仓", "IsLocked", "0");
        // with two warehouses the counts list's lock opens the warehouse picker; one is locked there
        InventoryCountsListActivity counts = open(InventoryCountsListActivity.class,
                new Intent(WiseActions.InventoryCountsList_Action));
        TextView lock = (TextView) counts.findViewById(R.id.inventory_lock_text);
        waitUntil("the warehouses", () -> lock.getText().toString().startsWith("盘点前锁定"));
        lock.performClick();
        InventoryWarehouseListActivity pick = open(InventoryWarehouseListActivity.class, shadowOf(counts).getNextStartedActivity());
        ListView warehouses = (ListView) pick.findViewById(R.id.lv_data);
        waitUntil("the warehouses to lock", () -> warehouses.getAdapter() != null);
        int at = 0;
        // Skips items until the first of view type 1, the kind whose view has iv_lock; the loop
        // relies on such an item being present.
        while (warehouses.getAdapter().getItemViewType(at) != 1) {
            at++;
        }
        warehouses.getAdapter().getView(at, null, warehouses).findViewById(R.id.iv_lock).performClick();
        pick.findViewById(R.id.tb_btn1).performClick();
        waitUntil("the lock saved", pick::isFinishing);

        TransferListActivity list = open(TransferListActivity.class, new Intent(WiseActions.TransferList_Action));
        // Cleared so that assertNull below sees only what the add click started.
        shadowOf(list).clearNextStartedActivities();
        list.findViewById(R.id.tb_btn1).performClick();
        // With a warehouse locked for counting, the add button shows this message and starts no
        // screen.
        assertEquals("当前账套正在盘点，库存已锁定，不能使用该功能", dialogMessage());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
