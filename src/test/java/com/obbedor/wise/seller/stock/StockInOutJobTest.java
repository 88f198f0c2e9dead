package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutAddActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity;
import com.obbedor.wise.seller.io.in.IOInAddActivity;
import com.obbedor.wise.seller.io.in.IONotInDetailActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.PurchasesActions;
import stubs.backend.StockActions;

/** Job 3: a purchase waiting for stock in is stocked in, a purchase return stocked out; nothing chosen is refused. */
@RunWith(RobolectricTestRunner.class)
public class StockInOutJobTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void waitingPurchaseIsStockedIn() throws Exception {
        String shop = logIn(backend.server());
        new PurchasesActions().register(backend.server());
        String wh = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓",
                "BranchId", UserLoginInfo.getInstances().getBranchId());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "10");
        JsonObject bill = obj("ContactId", shop, "BuyNo", "JH0001", "BuyDate", "2026-12-17 09:00:00",
                "SupplierName", "供应商甲", "WarehouseId", wh, "WarehouseName", "总仓", "IOState", "1", "WriteBack", "0");
        JsonArray rows = new JsonArray();
        rows.add(obj("Id", "d1", "ProductId", product, "ProductName", "螺丝", "BuyCount", "4", "AlreadyIOCount", "0"));
        bill.add("BuyDetails", rows);
        String buyId = backend.server().store().insert("Buy", "BuyId", bill).get("BuyId").getAsString();

        IONotInDetailActivity.ProductViewList = null;
        IONotInDetailActivity screen = open(IONotInDetailActivity.class, new Intent(WiseActions.IONotInDetail_Action)
                .putExtra("IOId", buyId).putExtra("BusiType", "1"));
        waitUntil("the waiting product", () -> IONotInDetailActivity.ProductViewList != null
                && IONotInDetailActivity.ProductViewList.size() == 1);
        View tab = screen.tabList.get(2);
        tab.findViewById(R.id.ioInBtn).performClick();
        assertEquals("请选择入库商品。", ShadowToast.getTextOfLatestToast());

        tab.findViewById(R.id.selectAllBtn).performClick();
        tab.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the add screen opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        IOInAddActivity add = open(IOInAddActivity.class, shadowOf(screen).getNextStartedActivity());
        add.findViewById(R.id.tb_btn1).performClick();
        waitUntil("the purchase stocked in", () -> "14".equals(StockActions.str(
                backend.server().store().find("Product", product), "CurStoreCount")));
    }

    @Test
    public void waitingReturnIsStockedOut() throws Exception {
        String shop = logIn(backend.server());
        new PurchasesActions().register(backend.server());
        String wh = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓",
                "BranchId", UserLoginInfo.getInstances().getBranchId());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "10");
        JsonObject bill = obj("ContactId", shop, "ReturnNo", "JT0001", "ReturnDate", "2026-12-17 09:00:00",
                "SupplierName", "供应商甲", "WarehouseId", wh, "WarehouseName", "总仓", "IOState", "1", "WriteBack", "0");
        JsonArray rows = new JsonArray();
        rows.add(obj("Id", "d1", "ProductId", product, "ProductName", "螺丝", "ReturnCount", "3", "AlreadyIOCount", "0"));
        bill.add("BuyDetails", rows);
        String returnId = backend.server().store().insert("BuyReturn", "ReturnId", bill).get("ReturnId").getAsString();

        IONotOutDetailActivity.ProductViewList = null;
        IONotOutDetailActivity screen = open(IONotOutDetailActivity.class, new Intent(WiseActions.IONotOutDetail_Action)
                .putExtra("IOId", returnId).putExtra("BusiType", "3"));
        waitUntil("the waiting product", () -> IONotOutDetailActivity.ProductViewList != null
                && IONotOutDetailActivity.ProductViewList.size() == 1);
        View tab = screen.tabList.get(2);
        tab.findViewById(R.id.ioInBtn).performClick();
        assertEquals("请选择出库商品。", ShadowToast.getTextOfLatestToast());

        tab.findViewById(R.id.selectAllBtn).performClick();
        tab.findViewById(R.id.ioInBtn).performClick();
        waitUntil("the add screen opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        IOOutAddActivity add = open(IOOutAddActivity.class, shadowOf(screen).getNextStartedActivity());
        add.findViewById(R.id.tb_btn1).performClick();
        waitUntil("the return stocked out", () -> "7".equals(StockActions.str(
                backend.server().store().find("Product", product), "CurStoreCount")));
    }
}
