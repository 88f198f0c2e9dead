package com.obbedor.wise.seller.stock;

import static com.obbedor.wise.seller.stock.StockTesting.insert;
import static com.obbedor.wise.seller.stock.StockTesting.logIn;
import static com.obbedor.wise.seller.stock.StockTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the stock of a product among the account sets, from a running-account row. */
@RunWith(RobolectricTestRunner.class)
public class StockQueryJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private StockAmongSobsActivity openAmongSobs(String productId) {
        Intent intent = new Intent(WiseActions.StockAmongSob_Action).putExtra("ProductId", productId)
                .putExtra("WarehouseId", "w1").putExtra("WarehouseName", "总仓").putExtra("UnitName", "个")
                .putExtra("TotalIOBalCount", 5.0).putExtra("IsDecimal", "0");
        return open(StockAmongSobsActivity.class, intent);
    }

    @Test
    public void stockAmongSobsShowsTheProductsStock() throws Exception {
        String shop = logIn(backend.server());
        String product = insert(backend.server(), shop, "Product", "ProductId", "ProductName", "螺丝", "CurStoreCount", "12");
        StockAmongSobsActivity screen = openAmongSobs(product);
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.sob_list);
        waitUntil("the account sets", () -> rows.getChildCount() == 1);
        assertEquals("入:12个", ((TextView) rows.getChildAt(0).findViewById(R.id.in_count)).getText().toString());
        assertEquals("5个", ((TextView) screen.findViewById(R.id.total_count)).getText().toString());
    }

    @Test
    public void unknownProductShowsNoData() throws Exception {
        logIn(backend.server());
        StockAmongSobsActivity screen = openAmongSobs("none");
        waitUntil("no data", () -> screen.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
    }
}
