/*
 * Checks the package-line edit screens of stock in and stock out, reached the way a user would. A
 * purchase or purchase return waiting for I/O is seeded, found in the I/O list and opened in its
 * waiting detail. It is then selected on the third tab and sent to the add screen, whose single
 * line opens the package edit screen. There a count is entered and saved: a count above the 4
 * still waiting, or a count of 0, is refused with a dialog. Accepted counts are written back into
 * the add screen's static listData, which each test clears when done.
 */
package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.dialogMessage;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutAddActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutListActivity;
import com.obbedor.wise.seller.activity.goods.io.out.OutProductPackageEditActivity;
import com.obbedor.wise.seller.io.in.IOInAddActivity;
import com.obbedor.wise.seller.io.in.IOInListActivity;
import com.obbedor.wise.seller.io.in.IONotInDetailActivity;
import com.obbedor.wise.seller.io.in.InProductPackageEditActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.PurchasesActions;

/** Job 3: the package line of a stock in / stock out, edited from the add screen's row; too many is refused. */
@RunWith(RobolectricTestRunner.class)
public class PackageEditJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** A purchase (or purchase return) waiting for stock in/out with one package line of 4. */
    private String waitingBill(String entity, String idField, String countField) throws Exception {
        // Logs in and seeds a warehouse of the user's branch and the product the line refers to.
        String shop = logIn(backend.server());
        String wh = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓",
                "BranchId", UserLoginInfo.getInstances().getBranchId());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "工具套装", "CurStoreCount", "10");
        // One object holds both the purchase and the return fields, so the same bill can be stored
        // as either Buy or BuyReturn.
        JsonObject bill = obj("ContactId", shop, "BuyNo", "JH0002", "ReturnNo", "JT0002", "BuyDate", "2026-12-17 09:00:00",
                "ReturnDate", "2026-12-17 09:00:00", "SupplierName", "供应商甲", "WarehouseId", wh, "WarehouseName", "总仓",
                "IOState", "1", "WriteBack", "0");
        JsonArray rows = new JsonArray();
        // countField is BuyCount or ReturnCount; with 4 on the line and AlreadyIOCount 0, all 4
        // are still waiting, which is the limit the edit screens check.
        rows.add(obj("Id", "d1", "ProductId", product, "ProductName", "工具套装", countField, "4", "AlreadyIOCount", "0",
                "PTId", "pt1", "PackageDetail", "[{\"ProductName\":\"螺丝\",\"Count\":\"2\"}]"));
        bill.add("BuyDetails", rows);
        // The store returns the saved object, whose idField holds the id the lists report as IOId.
        return backend.server().store().insert(entity, idField, bill).get(idField).getAsString();
    }

    /**
     * Types a count into the edit screen and presses tb_btn1 to save it; the caller then checks
     * whether a refusal dialog appeared or the screen finished.
     */
    private static void enter(Activity screen, String count) {
        ((EditText) screen.findViewById(R.id.count)).setText(count);
        screen.findViewById(R.id.tb_btn1).performClick();
    }

    @Test
    public void stockInPackageCountIsEdited() throws Exception {
        String buyId = waitingBill("Buy", "BuyId", "BuyCount");
        IOInListActivity list = open(IOInListActivity.class, new Intent(WiseActions.IOInList_Action));
        // The purchase list loads from the backend; the loop then finds the bill's row index,
        // which the wait guarantees exists.
        waitUntil("the purchase waiting", () -> list.listData_one.stream().anyMatch(r -> buyId.equals(r.get("IOId"))));
        int at = 0;
        while (!buyId.equals(list.listData_one.get(at).get("IOId"))) {
            at++;
        }
        list.onItemClick(null, null, at, 0);
        // ProductViewList is static, so it is nulled before opening; the wait below then sees only
        // the list this screen loads.
        IONotInDetailActivity.ProductViewList = null;
        IONotInDetailActivity waiting = open(IONotInDetailActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntil("the waiting package", () -> IONotInDetailActivity.ProductViewList != null
                && IONotInDetailActivity.ProductViewList.size() == 1);
        // The third tab page holds the select-all and I/O buttons used for the package line.
        View tab = waiting.tabList.get(2);
        tab.findViewById(R.id.selectAllBtn).performClick();
        tab.findViewById(R.id.ioInBtn).performClick();
        // The add screen is started after the selection is processed, so the wait peeks without
        // taking the intent.
        waitUntil("the add screen opened", () -> shadowOf(waiting).peekNextStartedActivity() != null);
        IOInAddActivity add = open(IOInAddActivity.class, shadowOf(waiting).getNextStartedActivity());
        LinearLayout lines = (LinearLayout) add.findViewById(R.id.listView);
        waitUntil("the package line", () -> lines.getChildCount() == 1);
        lines.getChildAt(0).findViewById(R.id.item_main).performClick();
        Intent opened = shadowOf(add).getNextStartedActivity();
        // The line's PTId from the seeded bill is passed through to the package edit screen.
        assertEquals("pt1", opened.getStringExtra("PTId"));
        InProductPackageEditActivity edit = open(InProductPackageEditActivity.class, opened);

        // 5 is above the 4 still waiting, so it is refused with a dialog; 3 fits and the screen
        // finishes.
        enter(edit, "5");
        assertEquals("数量不能大于未入库数量。", dialogMessage());
        enter(edit, "3");
        assertTrue(edit.isFinishing());
        assertEquals("3", IOInAddActivity.listData.get(0).get("IOCount"));
        // The static rows are cleared so the next test's add screen starts empty.
        IOInAddActivity.listData.clear();
    }

    /** The stock-in package line of a waiting purchase, opened from the add screen's row. */
    private InProductPackageEditActivity openStockInPackage() throws Exception {
        // Follows the same path as stockInPackageCountIsEdited up to the point where the edit
        // screen opens, without checking the PTId.
        String buyId = waitingBill("Buy", "BuyId", "BuyCount");
        IOInListActivity list = open(IOInListActivity.class, new Intent(WiseActions.IOInList_Action));
        waitUntil("the purchase waiting", () -> list.listData_one.stream().anyMatch(r -> buyId.equals(r.get("IOId"))));
        int at = 0;
        while (!buyId.equals(list.listData_one.get(at).get("IOId"))) {
            at++;
        }
        list.onItemClick(null, null, at, 0);
        IONotInDetailActivity.ProductViewList = null;
        IONotInDetailActivity waiting = open(IONotInDetailActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntil("the waiting package", () -> IONotInDetailActivity.ProductViewList != null
                && IONotInDetailActivity.ProductViewList.size() == 1);
        View tab = waiting.tabList.get(2);
        tab.findViewById(R.id.selectAllBtn).performClick();
        tab.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the add screen opened", () -> shadowOf(waiting).peekNextStartedActivity() != null);
        IOInAddActivity add = open(IOInAddActivity.class, shadowOf(waiting).getNextStartedActivity());
        LinearLayout lines = (LinearLayout) add.findViewById(R.id.listView);
        waitUntil("the package line", () -> lines.getChildCount() == 1);
        lines.getChildAt(0).findViewById(R.id.item_main).performClick();
        return open(InProductPackageEditActivity.class, shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void stockInPackageDecimalCountStepsDownToOne() throws Exception {
        InProductPackageEditActivity edit = openStockInPackage();
        EditText count = (EditText) edit.findViewById(R.id.count);
        // From 1.5 the minus button gives 1, not 0.5, and saving writes that 1 into the add
        // screen's row.
        count.setText("1.5");
        edit.findViewById(R.id.short_btn).performClick();
        assertEquals("1", count.getText().toString());
        edit.findViewById(R.id.tb_btn1).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("1", IOInAddActivity.listData.get(0).get("IOCount"));
        // Cleared for the same reason as in the stock-in test.
        IOInAddActivity.listData.clear();
    }

    @Test
    public void stockOutPackageCountIsEdited() throws Exception {
        // The same bill stored as a purchase return, with ReturnCount 4, feeds the stock-out
        // lists.
        String returnId = waitingBill("BuyReturn", "ReturnId", "ReturnCount");
        IOOutListActivity list = open(IOOutListActivity.class, new Intent(WiseActions.IOOutList_Action));
        waitUntil("the return waiting", () -> list.listData_one.stream().anyMatch(r -> returnId.equals(r.get("IOId"))));
        int at = 0;
        while (!returnId.equals(list.listData_one.get(at).get("IOId"))) {
            at++;
        }
        list.onItemClick(null, null, at, 0);
        // Static like its stock-in twin, so it is reset before the detail screen opens.
        IONotOutDetailActivity.ProductViewList = null;
        IONotOutDetailActivity waiting = open(IONotOutDetailActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntil("the waiting package", () -> IONotOutDetailActivity.ProductViewList != null
                && IONotOutDetailActivity.ProductViewList.size() == 1);
        View tab = waiting.tabList.get(2);
        tab.findViewById(R.id.selectAllBtn).performClick();
        // The stock-out detail uses the same ioInBtn id for its I/O button.
        tab.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the add screen opened", () -> shadowOf(waiting).peekNextStartedActivity() != null);
        IOOutAddActivity add = open(IOOutAddActivity.class, shadowOf(waiting).getNextStartedActivity());
        LinearLayout lines = (LinearLayout) add.findViewById(R.id.listView);
        waitUntil("the package line", () -> lines.getChildCount() == 1);
        lines.getChildAt(0).findViewById(R.id.item_main).performClick();
        OutProductPackageEditActivity edit = open(OutProductPackageEditActivity.class, shadowOf(add).getNextStartedActivity());

        // 0 is refused as not above zero; 2 is within the 4 waiting and is saved.
        enter(edit, "0");
        assertEquals("数量必须大于0。", dialogMessage());
        enter(edit, "2");
        assertTrue(edit.isFinishing());
        assertEquals("2", IOOutAddActivity.listData.get(0).get("IOCount"));
        IOOutAddActivity.listData.clear();
    }
}
