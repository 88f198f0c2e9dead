/*
 * Opens the operator select in employee mode after a log-in, and waits for its list. It then taps
 * the first row that has a UserId and is not a header row (ShowHead). It checks the activity's
 * result code 3 and that the returned "Id" extra is the stored user's UserId. The expected user is
 * the store's first user record.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.activity.goods.sale.SelectOperaterListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sales list filters: the operator select lists the shop's users and returns the one picked. */
@RunWith(RobolectricTestRunner.class)
public class OperatorSelectTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        SalesTesting.logIn(backend.server());
    }

    @Test
    public void pickOperator() {
        // The store's first user is expected to be the first selectable row.
        JsonObject user = backend.server().store().findFirst("User", r -> true);
        SelectOperaterListActivity select = SalesTesting.open(SelectOperaterListActivity.class,
                new Intent(WiseActions.SelectOperaterList_Action).putExtra("IsEmployee", true));
        waitUntil("operators", () -> select.listData_one.size() > 0);
        int row = 0;
        // Header rows and rows without a UserId are stepped over. If no row qualified, get would
        // run past the list's end and throw.
        while (!select.listData_one.get(row).containsKey("UserId") || select.listData_one.get(row).containsKey("ShowHead")) {
            row++;
        }
        select.onItemClick(null, null, row, 0);
        // The select finishes with result code 3 and the picked id in the "Id" extra.
        assertEquals(3, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(user.get("UserId").getAsString(), result.getStringExtra("Id"));
    }
}
