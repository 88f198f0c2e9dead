/*
 * Drives the serial-number screen for product p1 in a fresh warehouse under Robolectric. Two
 * serials are booked in the stubbed backend, only the first listed one is clicked, and an extra
 * serial is typed in. The SNList JSON returned in the result intent is then checked for the
 * SerialType each serial ends up with.
 */
package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.dialogMessage;
import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.inventory.InventorySNManageActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: counting the serial numbers of a product: found, lost and overage serials. */
@RunWith(RobolectricTestRunner.class)
public class CountSerialsJobTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void serialsAreMarkedFoundLostAndOverage() throws Exception {
        String shop = logIn(backend.server());
        String w = insert(backend.server(), shop, "Warehouse", "WarehouseId", "WarehouseName", "总仓");
        insert(backend.server(), shop, "ProductSN", "SerialId", "SerialNo", "SN001", "ProductId", "p1", "WarehouseId", w);
        insert(backend.server(), shop, "ProductSN", "SerialId", "SerialNo", "SN002", "ProductId", "p1", "WarehouseId", w);
        InventorySNManageActivity screen = open(InventorySNManageActivity.class,
                new Intent(WiseActions.InventorySNManage_Action).putExtra("ProductId", "p1").putExtra("WarehouseId", w));
        ListView list = (ListView) screen.findViewById(R.id.sn_list);
        // Rows load from the backend after the screen opens, so the clicks below wait until both
        // booked serials are listed.
        waitUntil("the serials on the books", () -> list.getAdapter().getCount() == 2);

        // Only row 0 is clicked, so the two booked serials come back with different SerialType
        // values.
        list.performItemClick(null, 0, 0);
        // Pressed before anything is typed, which brings up the enter-a-serial prompt instead of
        // adding a row.
        screen.findViewById(R.id.btn_add_sn).performClick();
        assertEquals("请输入序列号", dialogMessage());
        ((EditText) screen.findViewById(R.id.new_sn)).setText("SN009");
        screen.findViewById(R.id.btn_add_sn).performClick();
        screen.findViewById(R.id.btn_confirm).performClick();

        // The result holds the booked serials in list order followed by the added one, three in
        // all.
        JSONArray sns = new JSONArray(shadowOf(screen).getResultIntent().getStringExtra("SNList"));
        assertEquals(3, sns.length());
        assertEquals("2", sns.getJSONObject(0).getString("SerialType"));
        assertEquals("1", sns.getJSONObject(1).getString("SerialType"));
        assertEquals("SN009", sns.getJSONObject(2).getString("SerialNo"));
        assertEquals("3", sns.getJSONObject(2).getString("SerialType"));
    }
}
