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

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.inventory.InventoryCountsListActivity;
import com.obbedor.wise.seller.activity.goods.inventory.InventoryCountsNewActivity;
import com.obbedor.wise.seller.inventory.InventoryCountsDetailActivity;
import com.obbedor.wise.seller.inventory.InventoryProductEditActivity;
import com.obbedor.wise.seller.inventory.MerchandiseInventorySelectListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StockActions;

/** Job 1: a new count (warehouse, counted products, save), the list of counts and a count's detail. */
@RunWith(RobolectricTestRunner.class)
public class CountsJobTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void countIsSavedListedAndShown() throws Exception {
        String shop = logIn(backend.server());
        String branch = UserLoginInfo.getInstances().getBranchId();
        String wh = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓", "BranchId", branch);
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "10",
                "SNManage", "0", "IsDecimal", "0", "ProductUnitName", "个");
        InventoryCountsNewActivity.listData.clear();
        InventoryCountsNewActivity count = open(InventoryCountsNewActivity.class, new Intent(WiseActions.InventoryCountsNew_Action));

        count.findViewById(R.id.warehouse).performClick();
        Intent pick = shadowOf(count).getNextStartedActivity();
        shadowOf(count).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Id", wh).putExtra("Name", "总仓")
                .putExtra("BranchId", branch).putExtra("BranchName", "总店"));

        count.findViewById(R.id.add_product_inventory).performClick();
        Intent toSelect = shadowOf(count).getNextStartedActivity();
        MerchandiseInventorySelectListActivity select = open(MerchandiseInventorySelectListActivity.class, new Intent(toSelect));
        waitUntil("the products to count", () -> select.listData.size() == 1);
        View row = select.listView.getAdapter().getView(0, null, select.listView);
        row.findViewById(R.id.list_main).performClick();
        select.findViewById(R.id.btnSave).performClick();
        assertEquals(1, shadowOf(select).getResultCode());
        shadowOf(count).receiveResult(toSelect, 1, null);
        assertEquals(1, InventoryCountsNewActivity.listData.size());

        // the counted number of the product, edited on its row
        LinearLayout rows = (LinearLayout) count.findViewById(R.id.listView);
        rows.getChildAt(0).findViewById(R.id.item_main).performClick();
        InventoryProductEditActivity edit = open(InventoryProductEditActivity.class, shadowOf(count).getNextStartedActivity());
        EditText counted = (EditText) edit.findViewById(R.id.count);
        counted.setText("12");
        edit.findViewById(R.id.tb_btn1).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("12", InventoryCountsNewActivity.listData.get(0).get("TakRealCount"));

        count.findViewById(R.id.tb_btn1).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the count saved", count::isFinishing);
        JsonObject saved = backend.server().store().findFirst("StockTaking", r -> wh.equals(StockActions.str(r, "WarehouseId")));
        assertEquals("2", StockActions.str(saved, "TakingStatus")); // with overage
        assertEquals("12", StockActions.str(backend.server().store().find("Product", product), "CurStoreCount"));

        InventoryCountsListActivity list = open(InventoryCountsListActivity.class, new Intent(WiseActions.InventoryCountsList_Action));
        waitUntil("the count listed", () -> list.listData.stream().anyMatch(r -> !r.containsKey(BusinessData.PARAM_ShowHead)));
        int at = list.listData.get(0).containsKey(BusinessData.PARAM_ShowHead) ? 1 : 0;
        list.onItemClick(list.listView, null, at, 0);
        InventoryCountsDetailActivity detail = open(InventoryCountsDetailActivity.class, shadowOf(list).getNextStartedActivity());
        TextView no = (TextView) detail.findViewById(R.id.takNo);
        waitUntil("the count shown", () -> no.getText().toString().equals(StockActions.str(saved, "TakBillNo")));
    }

    @Test
    public void countWithoutProductsIsRefused() throws Exception {
        logIn(backend.server());
        InventoryCountsNewActivity.listData.clear();
        InventoryCountsNewActivity count = open(InventoryCountsNewActivity.class, new Intent(WiseActions.InventoryCountsNew_Action));
        count.saveService();
        assertEquals("当前盘点单没有选择任何的商品", StockTesting.dialogMessage());
    }
}
