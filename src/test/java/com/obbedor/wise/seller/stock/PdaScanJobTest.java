/*
 * Tests the PDA scan screen as a bill opens it. Each test logs in, stocks one barcoded product in
 * the main warehouse and looks it up by barcode through the backend as a first scan would. It then
 * opens the screen with that product and the class name of the bill it serves. Scans are made by
 * typing a barcode into the PDA field. A transfer receives the scanned rows, a return accepts more
 * than the stock, a serial product refused for stock can be cancelled, and a transfer with too
 * little stock is refused.
 */
package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.call;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.obj;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.activity.goods.transfer.TransferAddActivity;
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StockActions;

/** Job 5: a product scanned on a PDA goes into the bill (a transfer) that opened the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class PdaScanJobTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Set by scan and read again by tests that add a second product to the same shop and
     * warehouse.
     */
    private String shop;
    private String wh;

    /** Opens the scan screen as a transfer does, with the product its first scan found. */
    private PdaScanActivity scan(String stock) throws Exception {
        return scan(stock, TransferAddActivity.class);
    }

    /** Opens the scan screen as the bill does, with the product its first scan found. */
    private PdaScanActivity scan(String stock, Class<?> bill) throws Exception {
        shop = logIn(backend.server());
        wh = StockTesting.mainWarehouse(backend.server(), shop);
        StockTesting.stock(backend.server(), insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝",
                "BarCode", "690001", "CurStoreCount", stock, "ProductUnit", "u1", "ProductUnitName", "个", "SNManage", "0"), wh, stock);
        // The barcode lookup gives the product's data as a first scan would, passed to the screen
        // as ProInfo.
        JsonObject product = call(backend.server(), StockActions.ACT_BY_BAR_CODE, obj("ContactId", shop, "LastBarCode", "690001",
                "WarehouseId", wh)).getAsJsonObject("Data");
        // These flags and lists are static, so each is set or emptied before the screen opens.
        BaseActivity.isAllowNegativeInventory = false;
        PdaScanActivity.listData.clear();
        TransferAddActivity.listData = new ArrayList<>();
        // The class extra names the bill that opened the scan screen, which decides where the
        // scanned rows go.
        return open(PdaScanActivity.class, new Intent(WiseActions.PdaScan_Action)
                .putExtra("class", bill.getName()).putExtra("WarehouseId", wh)
                .putExtra("ProInfo", product.toString()));
    }

    @Test
    public void scannedProductGoesIntoTheTransfer() throws Exception {
        PdaScanActivity pda = scan("10");
        // the code scanned a second time adds one more of the product
        ((EditText) pda.findViewById(R.id.edit_for_pda)).setText("690001");
        waitUntil("the second scan", () -> "2".equals(PdaScanActivity.listData.get(0).get("TranCount")));
        // The select-all button hands the scanned rows to the transfer and ends the screen with
        // result code 221.
        pda.findViewById(R.id.selectAllBtn).performClick();
        assertEquals(221, shadowOf(pda).getResultCode());
        assertEquals(1, TransferAddActivity.listData.size());
        assertEquals("螺丝", TransferAddActivity.listData.get(0).get("ProductName"));
        assertEquals("2", TransferAddActivity.listData.get(0).get("TranCount"));
        TransferAddActivity.listData.clear();
    }

    @Test
    public void aReturnMayBeMoreThanTheStock() throws Exception {
        PdaScanActivity pda = scan("1", SaleReturnAddForMultiWarehouseActivity.class);
        ListView list = pda.findViewById(R.id.listview);
        // Clicking the row opens its price and count dialog.
        list.performItemClick(null, 0, 0);
        Dialog row = ShadowDialog.getLatestDialog();
        ((EditText) row.findViewById(R.id.price)).setText("3");
        ((EditText) row.findViewById(R.id.count)).setText("3");
        row.findViewById(R.id.btn_done).performClick();
        // 3 against a stock of 1 is accepted for a return, and the dialog closes.
        assertEquals("3", PdaScanActivity.listData.get(0).get("ReturnCount"));
        assertFalse(row.isShowing());
    }

    @Test
    public void aSerialProductCancelledForWantOfStockStaysOut() throws Exception {
        PdaScanActivity pda = scan("10", SaleAddForMultiWarehouseActivity.class);
        StockTesting.stock(backend.server(), insert(backend.server(), shop, "Product", "ProductId", "ProductName", "手机",
                "BarCode", "690002", "CurStoreCount", "2", "ProductUnit", "u1", "ProductUnitName", "台", "SNManage", "1"), wh, "2");
        BaseActivity.IsOpenIO = 0;
        ((EditText) pda.findViewById(R.id.edit_for_pda)).setText("690002");
        // The wait requires a showing dialog with a price field, so it skips other dialogs and
        // waits for the scanned product's own.
        waitUntil("the scanned product's dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.price) != null);
        Dialog scanned = ShadowDialog.getLatestDialog();
        ((EditText) scanned.findViewById(R.id.price)).setText("3");
        ((EditText) scanned.findViewById(R.id.count)).setText("3");
        scanned.findViewById(R.id.btn_done).performClick();
        // 当前库存不足，请调整销售数量: 取消添加
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the cancel's queued work finish on the main thread before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The serial product never joined the list; only the first scanned product remains.
        assertEquals(1, PdaScanActivity.listData.size());
        assertEquals("螺丝", PdaScanActivity.listData.get(0).get("ProductName"));
    }

    @Test
    public void productWithoutStockIsRefused() throws Exception {
        PdaScanActivity pda = scan("1");
        // With only 1 in stock the transfer scan is refused at once: a toast appears and the
        // screen finishes.
        assertEquals("库存不足，无法调拨", ShadowToast.getTextOfLatestToast());
        assertTrue(pda.isFinishing());
    }
}
