package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.call;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.transfer.TransferAddActivity;
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StockActions;

/** Job 5: a product scanned on a PDA goes into the bill (a transfer) that opened the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class PdaScanJobTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** Opens the scan screen as a transfer does, with the product its first scan found. */
    private PdaScanActivity scan(String stock) throws Exception {
        String shop = logIn(backend.server());
        String wh = StockTesting.mainWarehouse(backend.server(), shop);
        StockTesting.stock(backend.server(), insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝",
                "BarCode", "690001", "CurStoreCount", stock, "ProductUnit", "u1", "ProductUnitName", "个", "SNManage", "0"), wh, stock);
        JsonObject product = call(backend.server(), StockActions.ACT_BY_BAR_CODE, obj("ContactId", shop, "LastBarCode", "690001",
                "WarehouseId", wh)).getAsJsonObject("Data");
        BaseActivity.isAllowNegativeInventory = false;
        PdaScanActivity.listData.clear();
        TransferAddActivity.listData = new ArrayList<>();
        return open(PdaScanActivity.class, new Intent(WiseActions.PdaScan_Action)
                .putExtra("class", TransferAddActivity.class.getName()).putExtra("WarehouseId", wh)
                .putExtra("ProInfo", product.toString()));
    }

    @Test
    public void scannedProductGoesIntoTheTransfer() throws Exception {
        PdaScanActivity pda = scan("10");
        // the code scanned a second time adds one more of the product
        ((EditText) pda.findViewById(R.id.edit_for_pda)).setText("690001");
        waitUntil("the second scan", () -> "2".equals(PdaScanActivity.listData.get(0).get("TranCount")));
        pda.findViewById(R.id.selectAllBtn).performClick();
        assertEquals(221, shadowOf(pda).getResultCode());
        assertEquals(1, TransferAddActivity.listData.size());
        assertEquals("螺丝", TransferAddActivity.listData.get(0).get("ProductName"));
        assertEquals("2", TransferAddActivity.listData.get(0).get("TranCount"));
        TransferAddActivity.listData.clear();
    }

    @Test
    public void productWithoutStockIsRefused() throws Exception {
        PdaScanActivity pda = scan("1");
        assertEquals("库存不足，无法调拨", ShadowToast.getTextOfLatestToast());
        assertTrue(pda.isFinishing());
    }
}
