/*
 * Checks the opening-balance screens reached from the setup guide. One test walks the guide's
 * pages and asserts which action each button starts; the other seeds opening amounts into the fake
 * backend and waits for each list to show them. MoneyTesting supplies logIn, the insert helper
 * that takes field–value pairs, open, click and waitForRow.
 */
package com.obbedor.wise.seller.money;

import static com.obbedor.wise.seller.money.MoneyTesting.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.init.BeginningDataQueryActivity;
import com.obbedor.wise.seller.activity.init.InitAccountListActivity;
import com.obbedor.wise.seller.activity.init.InitMenuActivity;
import com.obbedor.wise.seller.activity.init.InitPayListActivity;
import com.obbedor.wise.seller.activity.init.InitProductListActivity;
import com.obbedor.wise.seller.activity.init.InitReceiveListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the opening amounts of accounts, customers, suppliers and products, reached from the setup guide. */
@RunWith(RobolectricTestRunner.class)
public class BeginningBalancesTest {

    /**
     * A new backend for each test, so seeded opening amounts stay within their test.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void guideOpensTheOpeningBalancesAndTheirQuery() throws Exception {
        logIn(backend.server());
        InitMenuActivity guide = open(InitMenuActivity.class, new Intent(WiseActions.InitMenu_Action));
        // The first next step reaches the page with the account and product buttons; the second
        // reaches the query button.
        click(guide, "下一步");
        guide.findViewById(R.id.init_account).performClick();
        assertEquals(WiseActions.InitAccountList_Action, shadowOf(guide).getNextStartedActivity().getAction());
        guide.findViewById(R.id.init_product).performClick();
        assertEquals(WiseActions.InitProduct_Action, shadowOf(guide).getNextStartedActivity().getAction());
        click(guide, "下一步");
        guide.findViewById(R.id.init_query).performClick();
        // The query intent is kept so its menu can be opened after the guide closes.
        Intent query = shadowOf(guide).getNextStartedActivity();
        click(guide, "完成");
        // The finish button closes the guide.
        assertEquals(true, guide.isFinishing());

        BeginningDataQueryActivity menu = open(BeginningDataQueryActivity.class, query);
        menu.findViewById(R.id.init_client).performClick();
        // The query menu's customer and supplier entries open the receivable and payable lists.
        assertEquals(WiseActions.InitReceiveList_Action, shadowOf(menu).getNextStartedActivity().getAction());
        menu.findViewById(R.id.init_supplier).performClick();
        assertEquals(WiseActions.InitPayList_Action, shadowOf(menu).getNextStartedActivity().getAction());
    }

    @Test
    public void openingAmountsAreListed() throws Exception {
        // logIn returns the contact id that every seeded record is tied to.
        String shop = logIn(backend.server());
        // insert takes the table, its key field and then name–value pairs; this account has an
        // opening amount of 250.
        insert(backend.server(), shop, "Account", "AccountId", "AccountName", "备用金", "InitAmt", "250", "TotalAmt", "250",
                "IsStop", "0", "DefaultOption", "0");
        insert(backend.server(), shop, "Custom", "ClientId", "ClientName", "李四", "InitReceAmt", "40");
        insert(backend.server(), shop, "Supplier", "SupplierId", "SupplierName", "王五", "InitPayAmt", "60");
        // a product as the product screen saves it: opening stock per warehouse
        JsonObject product = obj("ContactId", shop);
        product.addProperty("ProductName", "雨伞");
        JsonArray stock = new JsonArray();
        JsonObject w = new JsonObject();
        w.addProperty("InitStock", "6");
        w.addProperty("InitAmt", "72");
        stock.add(w);
        // One warehouse entry with opening stock 6 and amount 72; the product list must show
        // 72.00.
        product.add("WarehouseInitStockArray", stock);
        backend.server().store().insert("Product", "ProductId", product);

        InitAccountListActivity accounts = open(InitAccountListActivity.class, new Intent(WiseActions.InitAccountList_Action));
        waitForRow(accounts.listView, "备用金");
        InitReceiveListActivity customs = open(InitReceiveListActivity.class, new Intent(WiseActions.InitReceiveList_Action));
        // The opening receivable 40 appears formatted as 40.00, so each list is matched on its
        // amount text.
        waitForRow(customs.listView, "40.00");
        InitPayListActivity suppliers = open(InitPayListActivity.class, new Intent(WiseActions.InitPayList_Action));
        waitForRow(suppliers.listView, "60.00");
        InitProductListActivity products = open(InitProductListActivity.class, new Intent(WiseActions.InitProduct_Action));
        waitForRow(products.listView, "72.00");
    }
}
