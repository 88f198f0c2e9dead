package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.call;
import static com.obbedor.wise.seller.stock.StockTesting.dialog;
import static com.obbedor.wise.seller.stock.StockTesting.dialogMessage;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.transfer.TransferDetailActivity;
import com.obbedor.wise.seller.activity.goods.transfer.TransferListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.PurchasesActions;
import stubs.backend.StockActions;

/** Job 4: a transfer between two warehouses, the list, its detail and voiding it. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private JsonObject saveTransfer(String shop, String out, String in, String count) throws Exception {
        JsonObject p = obj("ContactId", shop, "WarehosueOutId", out, "WarehosueInId", in, "TranDate", "2026-12-17 10:00:00");
        JsonArray rows = new JsonArray();
        if (count != null) {
            rows.add(obj("ProductId", "p1", "ProductName", "螺丝", "TranCount", count, "UnitName", "个"));
        }
        p.add("ListData", rows);
        return call(backend.server(), StockActions.ACT_TRAN_SAVE, p);
    }

    @Test
    public void transferShowsInDetailAndIsVoided() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        String tranId = saveTransfer(shop, a, b, "3").get("Data").getAsString();

        TransferDetailActivity detail = open(TransferDetailActivity.class,
                new Intent(WiseActions.TransferDetail_Action).putExtra("TranId", tranId));
        TextView no = (TextView) detail.findViewById(R.id.tran_no);
        waitUntil("the transfer shown", () -> no.getText().length() > 0);
        assertEquals("总仓", ((TextView) detail.findViewById(R.id.tran_out)).getText().toString());
        LinearLayout products = (LinearLayout) detail.findViewById(R.id.product_list);
        assertEquals(1, products.getChildCount());
        assertEquals("螺丝", ((TextView) products.getChildAt(0).findViewById(R.id.product_name)).getText().toString());

        detail.findViewById(R.id.btn_write_back).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the transfer voided", () -> "1".equals(StockActions.str(
                backend.server().store().find("Transfer", tranId), "WriteBack")));
    }

    @Test
    public void savedTransferIsListed() throws Exception {
        String shop = logIn(backend.server());
        new PurchasesActions().register(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        saveTransfer(shop, a, b, "2");
        TransferListActivity list = open(TransferListActivity.class, new Intent(WiseActions.TransferList_Action));
        waitUntil("the transfer listed", () -> list.listData.size() == 2);
        assertEquals("螺丝", list.listData.get(1).get("StrProductName"));
    }

    @Test
    public void unknownTransferIsRefused() throws Exception {
        logIn(backend.server());
        open(TransferDetailActivity.class, new Intent(WiseActions.TransferDetail_Action).putExtra("TranId", "none"));
        assertEquals(StockActions.MSG_NOT_FOUND, dialogMessage());
    }

    @Test
    public void sameWarehouseOrNoProductIsRefused() throws Exception {
        String shop = logIn(backend.server());
        String a = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        String b = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "门店仓");
        JsonObject same = saveTransfer(shop, a, a, "3");
        assertFalse(same.get("IsSuccess").getAsBoolean());
        assertEquals(StockActions.MSG_SAME_WAREHOUSE, same.get("Message").getAsString());
        assertEquals(StockActions.MSG_NO_PRODUCT, saveTransfer(shop, a, b, null).get("Message").getAsString());
        assertEquals(StockActions.MSG_COUNT, saveTransfer(shop, a, b, "0").get("Message").getAsString());
    }
}
