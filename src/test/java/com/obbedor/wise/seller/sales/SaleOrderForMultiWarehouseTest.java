/*
 * Tests of sale orders entered through the many-warehouse order form, with the log-in switching on
 * IsOpenMultiWarehouse. Every screen is opened through open(), which keeps its ActivityController.
 * That way @After can pause, stop and destroy each one and then reset the static line lists that
 * the form and the product picker share across tests. orderForm() reaches the form through the
 * orders list's add action and types a customer. pick() ticks one product in a chosen warehouse,
 * sets its count and hands the picker's result back to the form. Each test then saves, or is
 * refused, and checks the stored SaleOrder.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.order.MerchandiseSaleOrderSelectList;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderList;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Sale orders through the many-warehouse form (opened by the orders list when the shop keeps several warehouses). */
@RunWith(RobolectricTestRunner.class)
public class SaleOrderForMultiWarehouseTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;
    private String productId;
    private JsonObject main;
    /**
     * The number of rows the picker should list once it has switched warehouse, which is one per
     * product. It is 1 by default, and the two-warehouse test raises it to 2 after adding a second
     * product.
     */
    private int products = 1;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server(), "IsOpenMultiWarehouse");
        productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        SalesTesting.account(backend.server(), shop);
        // The first Warehouse row with the shop's ContactId. Its id, name and BranchId are used
        // throughout.
        main = backend.server().store().findFirst("Warehouse", r -> shop.equals(r.get("ContactId").getAsString()));
    }

    @After
    public void close() {
        // Screens are torn down in the order they were opened.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        // Both lists are static. Leaving them filled would hand this test's lines and selections
        // to the next test.
        SaleOrderAddForMultiWarehouseActivity.listData.clear();
        MerchandiseSaleOrderSelectList.selectedDataList = null;
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = SalesTesting.controller(type, intent);
        screens.add(c);
        return c.get();
    }

    /** The order form the orders list's add button opens, with a customer typed in. */
    private SaleOrderAddForMultiWarehouseActivity orderForm() {
        SaleOrderList list = open(SaleOrderList.class, new Intent("com.obbedor.wise.seller.order.action.SaleOrderList"));
        SaleOrderAddForMultiWarehouseActivity form = open(SaleOrderAddForMultiWarehouseActivity.class,
                SalesTesting.added(list, "网店订单"));
        // The form waits for its bill number and handler defaults to arrive before anything is
        // typed in.
        waitUntil("the form's defaults", () -> !((FormEditText) form.findViewById(R.id.BillNo)).getText().isEmpty()
                && !((DropDownView) form.findViewById(R.id.saleUser)).getSelectValue().isEmpty());
        // the defaults' answer (no default customer) empties the customer field: typed in after it
        BackendRule.settle();
        // Intents the form started while loading are set aside, so pick() reads the one its
        // add-product click starts.
        SalesTesting.forgetStarted(form);
        ((FormCanEditSaleSpinner) form.findViewById(R.id.clientId)).setText("张三");
        return form;
    }

    /** count pieces of the named product, ticked in the product screen the form opens, from the named warehouse. */
    private void pick(SaleOrderAddForMultiWarehouseActivity form, String warehouseName, String product, int count) {
        form.findViewById(R.id.add_product).performClick();
        // The caught intent is kept as the request key, and a copy of it launches the picker.
        Intent pick = shadowOf(form).getNextStartedActivity();
        MerchandiseSaleOrderSelectList picker = open(MerchandiseSaleOrderSelectList.class, new Intent(pick));
        ListView list = picker.findViewById(R.id.listView);
        waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The warehouse is switched only when the first row does not already belong to the wanted
        // warehouse. This compares the warehouse name, not the product.
        if (!warehouseName.equals(rowWarehouse(list))) {
            // the warehouse chooser in the title bar
            picker.findViewById(R.id.tb_warehouse).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The menu item whose title matches is found, and its listener is fired directly
            // instead of clicking the popup.
            for (int i = 0; i < menu.getMenu().size(); i++) {
                if (warehouseName.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                }
            }
            waitUntil("the products of " + warehouseName, () -> list.getAdapter().getCount() > 0
                    && warehouseName.equals(rowWarehouse(list)));
            // one row a product, the other warehouse's rows gone
            assertEquals(products, list.getAdapter().getCount());
        }
        // A row view is built for the product's index in picker.listData, and its click ticks the
        // product.
        View row = list.getAdapter().getView(SalesTesting.row(picker.listData, "ProductName", product), null, list);
        row.findViewById(R.id.list_main).performClick();
        // The count is typed only once the first selected entry has its UnitList.
        waitUntil("the units", () -> MerchandiseSaleOrderSelectList.selectedDataList.get(0).containsKey("UnitList"));
        ((EditText) row.findViewById(R.id.amount)).setText(String.valueOf(count));
        picker.findViewById(R.id.btnSave).performClick();
        waitUntil("the product screen closed", picker::isFinishing);
        // The picker's answer reaches the form as result code 1 with no data, against the original
        // request intent.
        shadowOf(form).receiveResult(pick, 1, null);
    }

    private static String rowWarehouse(ListView list) {
        // The first row's WarehouseName, or "" when the row has none, so the comparisons never see
        // null.
        Object name = ((Map<?, ?>) list.getAdapter().getItem(0)).get("WarehouseName");
        return name == null ? "" : name.toString();
    }

    @Test
    public void orderWithLinesFromTwoWarehouses() {
        JsonObject second = SalesTesting.obj("WarehouseName", "二号仓");
        second.addProperty("ContactId", shop);
        // The second warehouse is put in main's branch, so both are offered for this shop's
        // orders.
        second.addProperty("BranchId", main.get("BranchId").getAsString());
        String secondId = backend.server().store().insert("Warehouse", "WarehouseId", second).get("WarehouseId").getAsString();
        // 雪碧 is created with 0 as its last argument and then given 5 pieces in 二号仓, so it is
        // picked from there.
        String spriteId = SalesTesting.product(backend.server(), shop, "雪碧", "3", "0");
        products = 2;
        SalesTesting.stock(backend.server(), spriteId, secondId, "5");

        SaleOrderAddForMultiWarehouseActivity form = orderForm();
        pick(form, main.get("WarehouseName").getAsString(), "可乐", 2);
        pick(form, "二号仓", "雪碧", 3);
        assertEquals(2, SaleOrderAddForMultiWarehouseActivity.listData.size());
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);

        JsonObject order = backend.server().store().findFirst("SaleOrder", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals("张三", order.get("ClientName").getAsString());
        // The sale amount is 2 × 3 for 可乐 plus 3 × 3 for 雪碧, which is 15.00.
        assertEquals("15.00", order.get("SaleAmt").getAsString());
        JsonArray lines = order.getAsJsonArray("SaleDetails");
        assertEquals(2, lines.size());
        // The stored lines come in no fixed order, so each line is matched by its warehouse before
        // its count and product are checked.
        for (int i = 0; i < 2; i++) {
            JsonObject line = lines.get(i).getAsJsonObject();
            boolean fromMain = main.get("WarehouseId").getAsString().equals(line.get("WarehouseId").getAsString());
            assertEquals(fromMain ? main.get("WarehouseId").getAsString() : secondId, line.get("WarehouseId").getAsString());
            assertEquals(fromMain ? "2" : "3", line.get("SaleCount").getAsString());
            assertEquals(fromMain ? productId : spriteId, line.get("ProductId").getAsString());
        }
        // This makes sure the two lines came from different warehouses rather than both from one.
        assertFalse(lines.get(0).getAsJsonObject().get("WarehouseId").getAsString()
                .equals(lines.get(1).getAsJsonObject().get("WarehouseId").getAsString()));
    }

    @Test
    public void saveNeedsACustomer() {
        SaleOrderAddForMultiWarehouseActivity form = orderForm();
        pick(form, main.get("WarehouseName").getAsString(), "可乐", 1);
        ((FormCanEditSaleSpinner) form.findViewById(R.id.clientId)).setText("");
        // the warehouse check the picked lines started is answered first
        BackendRule.settle();
        // The customer was cleared after the lines were picked, and the answer to their warehouse
        // check has settled. Saving must now stop at the customer check with a dialog.
        SalesTesting.clickLabel(form, "保存");
        assertEquals("请输入客户。", SalesTesting.dialogMessage());
        assertFalse(form.isFinishing());
        // No SaleOrder row exists for the shop, so nothing was posted.
        assertNull(backend.server().store().findFirst("SaleOrder", r -> shop.equals(r.get("ContactId").getAsString())));
    }
}
