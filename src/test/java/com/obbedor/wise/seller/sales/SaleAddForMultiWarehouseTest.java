/*
 * Tests the sale form used when the shop keeps several warehouses. Each sale is started from the
 * sales list's add button (or from a customer's detail) through ActivityControllers collected in
 * screens, and the teardown destroys them. The product screen is reached by the form's add button
 * and its result is fed back by hand with the saved pick intent. Line edits go through
 * SaleProductEditActivity while the form is paused and stopped, and the form is resumed
 * afterwards. The form's chosen warehouse is read from its private field by reflection.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.MerchandiseSaleSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleProductEditActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.ContactsActions;
import stubs.backend.SalesActions;

/** Sale through the many-warehouse form (opened by the sales list when the shop keeps several warehouses). */
@RunWith(RobolectricTestRunner.class)
public class SaleAddForMultiWarehouseTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Every controller a test opens, so the teardown can destroy them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The intent the form started its product screen with. */
    private Intent pick;

    @After
    public void close() {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        // listData is static on the form, so without clearing it one test's lines would show up in
        // the next test's form.
        SaleAddForMultiWarehouseActivity.listData.clear();
    }

    /** The form the sales list's add button opens when the shop keeps several warehouses, with its defaults. */
    private SaleAddForMultiWarehouseActivity form() {
        ActivityController<SaleListActivity> list = SalesTesting.controller(SaleListActivity.class,
                new Intent(WiseActions.SaleList_Action));
        // The list is kept in screens as well, so it is destroyed with the form.
        screens.add(list);
        ActivityController<SaleAddForMultiWarehouseActivity> c = SalesTesting.controller(
                SaleAddForMultiWarehouseActivity.class, SalesTesting.added(list.get(), "新增销售"));
        screens.add(c);
        SaleAddForMultiWarehouseActivity sale = c.get();
        // The form is used only once bill number, account and warehouse are all filled, since they
        // come from separate loads.
        waitUntil("the form's defaults", () -> !((FormEditText) sale.findViewById(R.id.BillNo)).getText().isEmpty()
                && !((DropDownView) sale.findViewById(R.id.account)).getSelectValue().isEmpty()
                && !warehouseOf(sale).isEmpty());
        SalesTesting.forgetStarted(sale);
        ((FormCanEditSaleSpinner) sale.findViewById(R.id.clientId)).setText("张三");
        return sale;
    }

    /** The product screen the form's add button opens, its first page loaded. */
    private MerchandiseSaleSelectListActivity picker(SaleAddForMultiWarehouseActivity sale) {
        sale.findViewById(R.id.add_product).performClick();
        pick = shadowOf(sale).getNextStartedActivity();
        ActivityController<MerchandiseSaleSelectListActivity> pc = SalesTesting.controller(
                MerchandiseSaleSelectListActivity.class, new Intent(pick));
        screens.add(pc);
        MerchandiseSaleSelectListActivity picker = pc.get();
        ListView products = picker.findViewById(R.id.listView);
        waitUntil("the products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        // After the first page shows, the remaining answers are let in before a row is tapped.
        BackendRule.settle();
        return picker;
    }

    @Test
    public void saleIsSavedFromTheDefaultWarehouse() throws Exception {
        // The multi-warehouse flag is passed to the log-in, so this form is the one the list
        // opens.
        String shop = SalesTesting.logIn(backend.server(), "IsOpenMultiWarehouse");
        String productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        String accountId = SalesTesting.account(backend.server(), shop);
        JsonObject warehouse = backend.server().store().findFirst("Warehouse",
                r -> shop.equals(r.get("ContactId").getAsString()));

        SaleAddForMultiWarehouseActivity sale = form();
        // the warehouse the products are taken from is the shop's default one
        assertEquals(warehouse.get("WarehouseId").getAsString(), warehouseOf(sale));
        pickTwo(sale);

        SalesTesting.clickLabel(sale, "保存");
        waitUntil("saved", sale::isFinishing);

        JsonObject stored = backend.server().store().findFirst("Sale", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals("张三", stored.get("ClientName").getAsString());
        assertEquals(accountId, stored.get("AccountId").getAsString());
        JsonObject detail = stored.getAsJsonArray("SaleDetails").get(0).getAsJsonObject();
        assertEquals("2", detail.get("SaleCount").getAsString());
        assertEquals(warehouse.get("WarehouseId").getAsString(), detail.get("WarehouseId").getAsString());
        // Selling 2 of the 20 in stock leaves 18.
        assertEquals("18", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
        // saving keeps the sale type, not the discount mode: the next sale's discount is a rate again
        assertEquals("100", ((FormEditText) form().findViewById(R.id.discountRate)).getText());
    }

    @Test
    public void aBillDiscountTypedAfterTheLinesChangesThePayable() throws Exception {
        String shop = SalesTesting.logIn(backend.server(), "IsOpenMultiWarehouse");
        SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        SalesTesting.account(backend.server(), shop);
        SaleAddForMultiWarehouseActivity sale = form();
        pickTwo(sale);
        // Two pieces at 3 give 6.00.
        assertEquals("6.00", ((FormEditText) sale.findViewById(R.id.txt_shouldPayAmt)).getText());
        FormEditText discount = sale.findViewById(R.id.discountRate);
        discount.setText("90");
        // A 90 rate gives 6.00 × 0.90 = 5.40.
        assertEquals("5.40", ((FormEditText) sale.findViewById(R.id.txt_shouldPayAmt)).getText());
        // or as an amount off
        sale.findViewById(R.id.discount_type_img).performClick();
        // After the toggle, the typed 1 is an amount off: 6.00 - 1 = 5.00.
        discount.setText("1");
        assertEquals("5.00", ((FormEditText) sale.findViewById(R.id.txt_shouldPayAmt)).getText());
    }

    @Test
    public void thePickerListsEachProductOnceWithTheWarehousesStock() throws Exception {
        String shop = SalesTesting.logIn(backend.server(), "IsOpenMultiWarehouse");
        String productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        // The stored default warehouse is copied, renamed and stripped of IsDefault, and inserted
        // as a second warehouse of the same shop.
        JsonObject second = backend.server().store().findFirst("Warehouse", r -> shop.equals(r.get("ContactId").getAsString()));
        second.addProperty("WarehouseName", "二号仓");
        second.remove("IsDefault");
        String secondId = backend.server().store().insert("Warehouse", "WarehouseId", second).get("WarehouseId").getAsString();
        SalesTesting.stock(backend.server(), productId, secondId, "7");
        SalesTesting.account(backend.server(), shop);

        MerchandiseSaleSelectListActivity picker = picker(form());
        // Two warehouses still give one row for the product.
        assertEquals(1, picker.listData.size());
        // The first list shows the default warehouse's stock of 20.
        assertEquals("20", String.valueOf(picker.listData.get(0).get("CurStoreCount")));
        // the title bar's warehouse chooser lists the product again with that warehouse's stock
        picker.findViewById(R.id.tb_warehouse).performClick();
        // After the popup item is chosen and the load settles, the one row shows 7, the second
        // warehouse's stock.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        BackendRule.settle();
        assertEquals(1, picker.listData.size());
        assertEquals("7", String.valueOf(picker.listData.get(0).get("CurStoreCount")));
    }

    /** A save refused for its bill number is saved again, its line discount sent once. */
    @Test
    public void aRefusedSaveIsSavedAgain() throws Exception {
        String shop = SalesTesting.logIn(backend.server(), "IsOpenMultiWarehouse", "IsOpenSaleDetailDiscount");
        SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        SalesTesting.account(backend.server(), shop);
        JsonObject earlier = JsonParser.parseString("{Client:'李四',BillNo:'XS-1',ShouldPayAmt:'3',"
                + "ListData:[{ProductId:'x',ProductName:'x',SaleCount:'1',SalePrice:'3',SaleAmt:'3'}]}").getAsJsonObject();
        earlier.addProperty("ContactId", shop);
        // An earlier sale with bill number XS-1 makes the form's first save be refused.
        SalesTesting.post(SalesActions.ACT_SALE_SAVE, earlier);
        SaleAddForMultiWarehouseActivity sale = form();
        // The form's controller is the last one form() added.
        ActivityController<?> form = screens.get(screens.size() - 1);
        ((FormEditText) sale.findViewById(R.id.BillNo)).setText("XS-1");
        pickTwo(sale);
        // half off in the line's edit screen: 1.50 a piece
        ((LinearLayout) sale.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        // The form is paused and stopped as it would be under the edit screen, then brought back
        // below once the edit is saved.
        form.pause().stop();
        SaleProductEditActivity edit = SalesTesting.open(SaleProductEditActivity.class, shadowOf(sale).getNextStartedActivity());
        waitUntil("the product", () -> "可乐".contentEquals(((TextView) edit.findViewById(R.id.product_name)).getText()));
        ((EditText) edit.findViewById(R.id.et_discount)).setText("50");
        SalesTesting.clickLabel(edit, "保存");
        assertTrue(edit.isFinishing());
        form.restart().start().resume();

        SalesTesting.clickLabel(sale, "保存");
        // The first save is refused for the bill number that is already used; the form stays open.
        assertEquals(SalesActions.MSG_BILL_NO_USED, SalesTesting.dialogMessage(true));
        ((FormEditText) sale.findViewById(R.id.BillNo)).setText("XS-2");
        SalesTesting.clickLabel(sale, "保存");
        waitUntil("saved", sale::isFinishing);
        JsonObject line = backend.server().store().findFirst("Sale", r -> "XS-2".equals(r.get("SaleNo").getAsString()))
                .getAsJsonArray("SaleDetails").get(0).getAsJsonObject();
        assertEquals("3.00", line.get("SalePrice").getAsString());
        // Half off 3.00 is 1.50. Had the discount been sent twice on the second save, the price
        // would be 0.75.
        assertEquals("1.50", line.get("DiscountPrice").getAsString());
    }

    /** What was typed in a line's screen (count, remark) stays when its warehouse is changed there; its tax follows the count. */
    @Test
    public void aLineKeepsWhatWasTypedWhenItsWarehouseChanges() throws Exception {
        String shop = SalesTesting.logIn(backend.server(), "IsOpenMultiWarehouse", "IsOpenSaleTaxRate");
        JsonObject config = backend.server().store().findFirst("SysConfig", r -> shop.equals(r.get("ContactId").getAsString()));
        // A sale tax rate of 10 is stored for the shop.
        backend.server().store().update("SysConfig", config.get("SysConfigId").getAsString(), SalesTesting.obj("SaleTaxRate", "10"));
        String productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        JsonObject second = backend.server().store().findFirst("Warehouse", r -> shop.equals(r.get("ContactId").getAsString()));
        second.addProperty("WarehouseName", "二号仓");
        second.remove("IsDefault");
        String secondId = backend.server().store().insert("Warehouse", "WarehouseId", second).get("WarehouseId").getAsString();
        SalesTesting.stock(backend.server(), productId, secondId, "7");
        SalesTesting.account(backend.server(), shop);
        SaleAddForMultiWarehouseActivity sale = form();
        ActivityController<?> form = screens.get(screens.size() - 1);
        pickTwo(sale);

        ((LinearLayout) sale.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        form.pause().stop();
        SaleProductEditActivity edit = SalesTesting.open(SaleProductEditActivity.class, shadowOf(sale).getNextStartedActivity());
        waitUntil("the product", () -> "可乐".contentEquals(((TextView) edit.findViewById(R.id.product_name)).getText()));
        ((EditText) edit.findViewById(R.id.count)).setText("3");
        ((FormRemarkEditText) edit.findViewById(R.id.remark)).setText("送货上门");
        edit.findViewById(R.id.ddv_warehouse).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 1,
                new Intent().putExtra("Id", secondId).putExtra("Name", "二号仓"));
        BackendRule.settle();
        SalesTesting.clickLabel(edit, "保存");
        assertTrue(edit.isFinishing());
        form.restart().start().resume();
        SalesTesting.clickLabel(sale, "保存");
        waitUntil("saved", sale::isFinishing);

        JsonObject line = backend.server().store().findFirst("Sale", r -> shop.equals(r.get("ContactId").getAsString()))
                .getAsJsonArray("SaleDetails").get(0).getAsJsonObject();
        assertEquals(secondId, line.get("WarehouseId").getAsString());
        assertEquals("3", line.get("SaleCount").getAsString());
        assertEquals("送货上门", line.get("SaleRemark").getAsString());
        // The tax follows the new count: 3 × 3.00 = 9.00, and 10% of that is 0.90 (the picked 2
        // would give 0.60).
        assertEquals("0.90", line.get("TaxAmt").getAsString());
    }

    /** A sale begun from a customer's detail (its "更多" menu) is for that customer. */
    @Test
    public void aSaleFromACustomersDetailIsForTheCustomer() throws Exception {
        String shop = SalesTesting.logIn(backend.server(), "IsOpenMultiWarehouse");
        SalesTesting.account(backend.server(), shop);
        // a customer as the customer screen saves it
        JsonObject customer = SalesTesting.obj("Name", "王五");
        customer.addProperty("ContactId", shop);
        SalesTesting.post(ContactsActions.ACT_CUSTOM_SAVE, customer);
        String id = backend.server().store().findFirst("Custom", r -> "王五".equals(r.get("ClientName").getAsString()))
                .get("ClientId").getAsString();
        CustomSupplierDetailActivity detail = SalesTesting.open(CustomSupplierDetailActivity.class,
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("Id", id));
        waitUntil("the detail", () -> "王五".equals(((FormEditText) detail.findViewById(R.id.name)).getText()));
        SalesTesting.forgetStarted(detail);
        SalesTesting.clickLabel(detail, "更多");
        // The 更多 menu is the title bar's popup; its first child is expected to be the 新增销售 item.
        TextView item = (TextView) ((ViewGroup) ((TitleBarView) detail.findViewById(R.id.titleBar)).popupWindow
                .getContentView()).getChildAt(0);
        assertEquals("新增销售", item.getText().toString());
        item.performClick();
        ActivityController<SaleAddForMultiWarehouseActivity> c = SalesTesting.controller(
                SaleAddForMultiWarehouseActivity.class, shadowOf(detail).getNextStartedActivity());
        screens.add(c);
        // Only the warehouse default is awaited here, and then the remaining loads are settled
        // before the client is read.
        waitUntil("the form's defaults", () -> !warehouseOf(c.get()).isEmpty());
        BackendRule.settle();
        // The client field must carry the customer the sale was started from.
        assertEquals("王五", ((FormCanEditSaleSpinner) c.get().findViewById(R.id.clientId)).getText());
    }

    /** Two of the first product, picked on the form's product screen. */
    private void pickTwo(SaleAddForMultiWarehouseActivity sale) {
        MerchandiseSaleSelectListActivity picker = picker(sale);
        ListView products = picker.findViewById(R.id.listView);
        View row = products.getAdapter().getView(0, null, products);
        // Tapping the row selects the product, which adds it to the static selectedDataList and
        // loads its units.
        row.findViewById(R.id.list_main).performClick();
        waitUntil("the units", () -> MerchandiseSaleSelectListActivity.selectedDataList.get(0).containsKey("UnitList"));
        ((EditText) row.findViewById(R.id.amount)).setText("2");
        picker.findViewById(R.id.btnSave).performClick();
        waitUntil("picked", picker::isFinishing);
        // The form receives result code 1 with no data; it takes the picked lines from elsewhere
        // than the result intent.
        shadowOf(sale).receiveResult(pick, 1, null);
    }

    /**
     * warehouseId is private on the form, so it is read by reflection. Null becomes "" so the
     * callers' isEmpty checks work before the default arrives, and a reflection failure fails the
     * test as an AssertionError.
     */
    private static String warehouseOf(SaleAddForMultiWarehouseActivity sale) {
        try {
            java.lang.reflect.Field f = SaleAddForMultiWarehouseActivity.class.getDeclaredField("warehouseId");
            f.setAccessible(true);
            Object v = f.get(sale);
            return v == null ? "" : v.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
