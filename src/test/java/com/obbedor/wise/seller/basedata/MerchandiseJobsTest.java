/*
 * Robolectric tests of the product screens of two forms, along with the sub-screens they start for
 * a result: unit choice, opening stock, stock warning, bar codes, warehouses and serials. One form
 * is MerchandiseSaveActivity; the other is this edition's OrderCommodityInfoActivity, built by
 * orderForm. A sub-screen is opened from the intent its parent started, then filled in, and the
 * test hands its result back to the parent with receiveResult. Fixtures are posted to the backend
 * in the shape the screens' saves post. Outcomes are read from the store's Product, Warehouse and
 * WarehouseStock rows.
 */
package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.dialogMessage;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.fromMenu;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BarCodeFormEditText;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.BarCodeSaveActivity;
import com.obbedor.wise.seller.activity.basedata.MerchandiseListActivity;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;
import com.obbedor.wise.seller.activity.basedata.ProductClassActivity;
import com.obbedor.wise.seller.activity.basedata.SNAddActivity;
import com.obbedor.wise.seller.activity.basedata.UnitSelectActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.product.InputInitialValueActivity;
import com.obbedor.wise.seller.product.StockWarnValueActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.views.ProductClassView;
import com.obbedor.wise.seller.warehouse.WarehouseSelectListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.BaseDataActions;

/**
 * Products: the list from the base data menu with search and class filter; add one with a unit
 * chosen on the unit screen; view and edit its price; an empty name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchandiseJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        // Each test starts from a registered shop that is logged in on its own server.
        BaseDataTesting.logIn(backend.server());
    }

    private List<JsonObject> products() {
        // Every stored product, in store order; the tests that read get(0) have one product stored
        // at that point.
        return backend.server().store().filter("Product", r -> true);
    }

    private MerchandiseSaveActivity addScreen() {
        // Opens the classic screen by its action with classType AddMerchandise, the mode in which
        // a new product is entered. Other tests open the same activity with ViewMerchandiseDetail
        // and a ProductId.
        return open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("classType", "AddMerchandise"));
    }

    /** The unit field opens the unit choice; the chosen unit comes back to the product screen. */
    private void chooseUnit(MerchandiseSaveActivity add) throws Exception {
        // Posts the unit 瓶 first, so the unit screen lists exactly one row, and row 0 is 瓶.
        JsonObject unit = BaseDataTesting.obj("UnitName", "瓶");
        unit.addProperty("IsStop", "0");
        unit.addProperty("IsDecimal", "0");
        unit.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_UNIT_SAVE, unit);
        // The unit field starts UnitSelectActivity for a result. The intent read below is used
        // both to open that screen and as the request that its result answers.
        add.findViewById(R.id.unit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        // new Intent copies the started intent, and the screen opens from the copy.
        UnitSelectActivity select = open(UnitSelectActivity.class, new Intent(pick.intent));
        ListView lv = (ListView) select.findViewById(R.id.unit_listview);
        // The adapter appears only when the units load. Waiting for a count of 1 keeps the click
        // from landing on an empty list.
        waitUntil("the units listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // Clicking row 0 through the list's own listener picks 瓶 as a tap would.
        lv.getOnItemClickListener().onItemClick(lv, null, 0, 0);
        // Hands the unit screen's result code and intent back to the product screen, as if the
        // unit screen had closed.
        shadowOf(add).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /**
     * Fills in the name 可乐 and the number SP001, saves, then waits until the store holds any
     * product.
     */
    private void saveNamed(MerchandiseSaveActivity add) {
        ((FormEditText) add.findViewById(R.id.product_name)).setText("可乐");
        ((TextView) add.findViewById(R.id.product_no)).setText("SP001");
        click(add, "保存");
        waitUntil("the product saved", () -> !products().isEmpty());
    }

    @Test
    public void addProductWithAUnit() throws Exception {
        // Opens the add screen in AddMerchandise mode.
        MerchandiseSaveActivity add = addScreen();
        // a new product gets the shop's default class
        waitUntil("the default class", () -> BaseDataActions.DEFAULT_CLASS_NAME.equals(
                ((DropDownView) add.findViewById(R.id.product_class)).getText()));
        // Picks 瓶 on the unit screen before saving.
        chooseUnit(add);
        saveNamed(add);
        // Only one product is stored, so get(0) is the one just saved.
        JsonObject saved = products().get(0);
        assertEquals("可乐", saved.get("ProductName").getAsString());
        assertEquals("SP001", saved.get("ProductCode").getAsString());
        // The unit chosen on the unit screen is stored as ProductUnitName.
        assertEquals("瓶", saved.get("ProductUnitName").getAsString());
        assertEquals(BaseDataActions.DEFAULT_CLASS_NAME, saved.get("ClassName").getAsString());
    }

    @Test
    public void addProductWithInitialStock() throws Exception {
        MerchandiseSaveActivity add = addScreen();
        chooseUnit(add);
        // The opening stock field starts InputInitialValueActivity for a result.
        add.findViewById(R.id.init_value).performClick();
        ShadowActivity.IntentForResult init = shadowOf(add).getNextStartedActivityForResult();
        InputInitialValueActivity values = open(InputInitialValueActivity.class, new Intent(init.intent));
        LinearLayout warehouses = (LinearLayout) values.findViewById(R.id.warehouseList);
        // The values screen shows one row per warehouse, loaded from the server, and the shop has
        // one.
        waitUntil("the shop's warehouse shown", () -> warehouses.getChildCount() == 1);
        ((EditText) warehouses.getChildAt(0).findViewById(R.id.wf_count)).setText("10");
        ((EditText) warehouses.getChildAt(0).findViewById(R.id.wf_price)).setText("2");
        // Saves a count of 10 at a price of 2 each.
        click(values, "保存");
        waitUntil("the initial stock taken", values::isFinishing);
        // Hands the values screen's result back to the product screen, which then includes the
        // opening stock in its save.
        shadowOf(add).receiveResult(init.intent, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());

        saveNamed(add);
        // The first warehouse entry of the saved opening stock.
        JsonObject stock = products().get(0).getAsJsonArray("WarehouseInitStockArray").get(0).getAsJsonObject();
        assertEquals(10.0, stock.get("InitStock").getAsDouble(), 0.001);
        // InitAmt is the count times the price: 10 × 2 = 20.
        assertEquals(20.0, stock.get("InitAmt").getAsDouble(), 0.001);
        // the warehouse's stock moved with it
        assertEquals("10", backend.server().store().findFirst("WarehouseStock", r -> true).get("Count").getAsString());
    }

    /** The shop's first warehouse. */
    private String warehouseId() {
        // The first Warehouse row in the store, which is the shop's own warehouse in these tests;
        // a second warehouse is only added after this is read.
        return backend.server().store().findFirst("Warehouse", r -> true).get("WarehouseId").getAsString();
    }

    /** A product of one unit, with the opening stock as the product screen's save posts it. */
    private String productWithStock(String name, String initStock) throws Exception {
        // Uses the keys the classic screen's save posts, Name and UnitJSONArray, with one unit 台.
        JsonObject p = BaseDataTesting.obj("Name", name);
        p.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        JsonObject unit = BaseDataTesting.obj("UnitName", "台");
        unit.addProperty("IsDecimal", "0");
        JsonArray units = new JsonArray();
        units.add(unit);
        p.add("UnitJSONArray", units);
        // Opening stock of initStock units at a price of 2, in the shop's first warehouse.
        JsonObject init = BaseDataTesting.obj("WarehouseId", warehouseId());
        init.addProperty("InitStock", initStock);
        init.addProperty("InitPrice", "2");
        JsonArray inits = new JsonArray();
        inits.add(init);
        p.add("WarehouseInitStockArray", inits);
        // Returns the ProductId from the reply's Data object.
        return BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SAVE, p).getAsJsonObject("Data").get("ProductId").getAsString();
    }

    /** Lowering the opening stock below what has left the warehouse since is refused. */
    @Test
    public void openingStockIsCheckedAgainstTheWarehouseStock() throws Exception {
        // Opening stock of 10 in the only warehouse.
        String id = productWithStock("可乐", "10");
        // 7 have left the warehouse since (as the stock screens record it)
        JsonObject stock = backend.server().store().findFirst("WarehouseStock", r -> true);
        // The count drops from 10 to 3, so 7 have left. Lowering the opening stock to 5 would
        // leave 3 − (10 − 5) = −2, which is the negative stock the refusal below names.
        stock.addProperty("Count", "3");
        // update writes the changed row back under its WarehouseStockId.
        backend.server().store().update("WarehouseStock", stock.get("WarehouseStockId").getAsString(), stock);
        // as the product screens open it for a product whose opening stock is on the server
        InputInitialValueActivity values = open(InputInitialValueActivity.class, new Intent(WiseActions.InputInitialValue_Action)
                .putExtra("ProductId", id).putExtra("ClassType", "EditMerchandise").putExtra("unitName", "台"));
        LinearLayout warehouses = (LinearLayout) values.findViewById(R.id.warehouseList);
        // The warehouse's opening stock is loaded from the server, so the wait is for its row.
        waitUntil("the warehouse's opening stock shown", () -> warehouses.getChildCount() == 1);
        // with the shop's stock setting (no negative stock) in
        BackendRule.settle();
        ((EditText) warehouses.getChildAt(0).findViewById(R.id.wf_count)).setText("5");
        // Saves the lowered count of 5.
        click(values, "保存");
        // The refusal arrives as a toast after the check, so it is awaited.
        waitUntil("the refusal", () -> "修改将导致商品库存为负，无法保存".equals(ShadowToast.getTextOfLatestToast()));
        // The values screen stays open after the refusal.
        assertFalse(values.isFinishing());
    }

    /**
     * Serials typed on the new product page (序列号 on, the warehouse's row, the serial screen) are
     * stored with it, move its stock, and are listed per warehouse with the stock there and handed
     * to the serial screen.
     */
    @Test
    public void serialsListedPerWarehouseWithItsStock() throws Exception {
        // The order edition's form with mode 0 and no ProductId, which the tests here use to add a
        // product.
        OrderCommodityInfoActivity add = orderForm(0, null);
        add.getCommodityInfoEntity().getMainUnit().setUnitName("台");
        // Turns 序列号 on through its switch image, then opens the serial entry. The serial entry
        // starts the warehouse list for a result.
        add.findViewById(R.id.swv_sn).findViewById(R.id.swv_image).performClick();
        add.findViewById(R.id.sv_sn).performClick();
        ShadowActivity.IntentForResult toWarehouses = shadowOf(add).getNextStartedActivityForResult();
        WarehouseSelectListActivity warehouses = open(WarehouseSelectListActivity.class, new Intent(toWarehouses.intent));
        ListView rows = (ListView) warehouses.findViewById(R.id.listView);
        // The shop's one warehouse is listed once the adapter loads.
        waitUntil("the warehouse listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // Picking that warehouse starts SNAddActivity for a result.
        warehouses.onItemClick(rows, null, 0, 0);
        ShadowActivity.IntentForResult toEntry = shadowOf(warehouses).getNextStartedActivityForResult();
        SNAddActivity entry = open(SNAddActivity.class, new Intent(toEntry.intent));
        // Types and adds two serials, one at a time.
        for (String no : new String[] {"SN-0001", "SN-0002"}) {
            ((EditText) entry.findViewById(R.id.sn_input)).setText(no);
            entry.findViewById(R.id.sn_add_btn).performClick();
        }
        // 完成 ends entry; its result goes back below.
        click(entry, "完成");
        // The serial screen's result goes to the warehouse list, not to the product form.
        shadowOf(warehouses).receiveResult(toEntry.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        // Renders row 0 again from the adapter. Both the count and the serial count must read 2,
        // one unit of stock per serial.
        View taken = rows.getAdapter().getView(0, null, rows);
        assertEquals("2", ((TextView) taken.findViewById(R.id.product_count)).getText().toString());
        assertEquals("2", ((TextView) taken.findViewById(R.id.sn_count)).getText().toString());
        // Back on the warehouse list ends it, and its result code and intent are then handed to
        // the product form.
        warehouses.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(add).receiveResult(toWarehouses.intent, shadowOf(warehouses).getResultCode(), shadowOf(warehouses).getResultIntent());
        // Saves the form under the name 手机.
        saveOrderForm(add, "手机");
        waitUntil("the product saved", () -> products().size() == 1);
        String id = products().get(0).get("ProductId").getAsString();
        // The two serials moved the warehouse's stock to 2.
        assertEquals("2", backend.server().store().findFirst("WarehouseStock", r -> true).get("Count").getAsString());
        // as the product screen's serial entry opens it
        WarehouseSelectListActivity select = open(WarehouseSelectListActivity.class, new Intent(WiseActions.WarehouseSelectList_Action)
                .putExtra("ProductId", id).putExtra("ClassType", "EditMerchandise").putExtra("UnitName", "台"));
        // Opened again as the product screen's serial entry opens it, for the stored product.
        ListView lv = (ListView) select.findViewById(R.id.listView);
        waitUntil("the warehouse listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // The row, rendered from the adapter, shows what the server holds for this warehouse: 2 in
        // stock and 2 serials.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("2", ((TextView) row.findViewById(R.id.product_count)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.sn_count)).getText().toString());
        // Clicking the row starts the serial screen, which gets the stored serials in its SnList
        // extra.
        select.onItemClick(lv, row, 0, 0);
        Intent toSerials = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(WiseActions.AddSn_Action, toSerials.getAction());
        String listed = toSerials.getStringExtra("SnList");
        // Both serials appear in the extra; the message shows the whole extra if one is missing.
        assertTrue(listed, listed.contains("SN-0001") && listed.contains("SN-0002"));
    }

    /** A warehouse added after the product's opening stock was entered is listed for serials too, beside the first. */
    @Test
    public void warehouseWithoutOpeningStockIsListedForSerials() throws Exception {
        // Opening stock of 3, in the first warehouse only.
        String id = productWithStock("手机", "3");
        JsonObject second = BaseDataTesting.obj("WarehouseName", "二号仓");
        second.addProperty("BranchId", UserLoginInfo.getInstances().getBranchId());
        second.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        // A second warehouse is posted after the product, so the product has no opening stock
        // there.
        BaseDataTesting.post(BaseDataActions.ACT_WAREHOUSE_SAVE, second);
        // as the product screen's serial entry opens it, with the product's opening stock (the first warehouse's only)
        WarehouseSelectListActivity select = open(WarehouseSelectListActivity.class, new Intent(WiseActions.WarehouseSelectList_Action)
                .putExtra("ProductId", id).putExtra("ClassType", "EditMerchandise").putExtra("UnitName", "台")
                .putExtra("WarehouseInitStockArray", products().get(0).getAsJsonArray("WarehouseInitStockArray").toString()));
        ListView lv = (ListView) select.findViewById(R.id.listView);
        // Two rows, although WarehouseInitStockArray names only the first warehouse.
        waitUntil("both warehouses listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
    }

    /** The serial screen's rows, scrolled down a list longer than the screen and back up, show their own serials. */
    @Test
    public void serialsScrolledDownAndBackShowTheirOwnRows() {
        // The serial screen for the first warehouse, opened without any product.
        SNAddActivity entry = open(SNAddActivity.class, new Intent(WiseActions.AddSn_Action).putExtra("WarehouseId", warehouseId()));
        // 30 serials, SN-0010 through SN-0039. Starting at 10 keeps every suffix at two digits, so
        // each serial is distinct and in order.
        for (int i = 10; i < 40; i++) {
            ((EditText) entry.findViewById(R.id.sn_input)).setText("SN-00" + i);
            entry.findViewById(R.id.sn_add_btn).performClick();
        }
        ListView lv = (ListView) entry.findViewById(R.id.sn_list);
        // Runs the pending main-thread work, so the list lays out its rows before it is scrolled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 30 scrolls of 100 pixels down, then 30 up, 3000 pixels each way over a list longer than
        // the screen, so row views are reused on the way.
        for (int step : new int[] {100, -100}) {
            for (int i = 0; i < 30; i++) {
                lv.scrollListBy(step);
            }
        }
        assertEquals(0, lv.getFirstVisiblePosition());
        // The first visible row must show SN-0010 again, not a serial left on a reused view.
        assertEquals("SN-0010", ((TextView) lv.getChildAt(0).findViewById(R.id.sn)).getText().toString());
    }

    /** A product saved from the list shows on it once the list is back, each product once, also after a pull. */
    @Test
    public void productSavedFromTheListShowsOnceBackOnIt() throws Exception {
        // Posts 雪碧 with no class, the bar code 690001 and a sale price of 3.
        product("雪碧", "", "690001", "3");
        MerchandiseListActivity list = fromMenu(R.id.product_menu, MerchandiseListActivity.class);
        waitUntil("the product listed", () -> listed(list, "雪碧"));
        // this edition's product form
        click(list, "新增商品");
        // 新增商品 starts the order edition's form, which next checks by class name.
        OrderCommodityInfoActivity add = BaseDataTesting.next(list, OrderCommodityInfoActivity.class);
        saveOrderForm(add, "可乐");
        // The form finishes once its save has gone through.
        waitUntil("the product saved", add::isFinishing);

        // backTo brings the list to the front again, as closing the form would.
        BaseDataTesting.backTo(list);
        waitUntil("both products listed", () -> listed(list, "雪碧", "可乐"));
        // A pull to refresh must not add rows: listed requires the row count to equal the number
        // of names.
        list.onRefresh();
        // settle lets the refresh finish, so the check below runs directly instead of waiting.
        BackendRule.settle();
        assertTrue(listed(list, "雪碧", "可乐"));
    }

    /** This edition's product form (OrderCommodityInfoActivity) in the mode given, by class as the product screens open it. */
    private static OrderCommodityInfoActivity orderForm(int mode, String productId) {
        // Built by class with the Mode and ProductId extras; a null ProductId is put as a null
        // String extra.
        return Robolectric.buildActivity(OrderCommodityInfoActivity.class,
                new Intent().putExtra("Mode", mode).putExtra("ProductId", productId)).setup().get();
    }

    /** Fills the order edition's product form (name, a number, main unit 瓶) and saves it. */
    private static void saveOrderForm(OrderCommodityInfoActivity form, String name) {
        // Writes to the form's entity rather than its views. The number is SP followed by the
        // name's hashCode.
        form.getCommodityInfoEntity().setCommodityName(name);
        form.getCommodityInfoEntity().setCommodityNo("SP" + name.hashCode());
        // The main unit is set to 瓶 every time this runs.
        form.getCommodityInfoEntity().getMainUnit().setUnitName("瓶");
        // tb_btn1 is the button that saves the form.
        form.findViewById(R.id.tb_btn1).performClick();
    }

    /**
     * The opening stock of a product that the order edition's form saved without one (nor a bar
     * code), set on its detail's 编辑商品: the warehouses come from the server.
     */
    @Test
    public void openingStockOfAProductSavedWithoutOne() {
        // Saves 可乐 from a new form, with no opening stock and no bar code.
        saveOrderForm(orderForm(0, null), "可乐");
        waitUntil("the product saved", () -> products().size() == 1);
        // Mode 2 with the saved ProductId opens the product's detail.
        OrderCommodityInfoActivity edit = orderForm(2, products().get(0).get("ProductId").getAsString());
        TextView name = (TextView) edit.findViewById(R.id.tv_commodity_name);
        waitUntil("the product shown", () -> name.getText().toString().contains("可乐"));
        // let the description's answer come in before the edit form opens
        com.obbedor.wise.seller.testing.BackendRule.settle();
        // 编辑商品 adds the edit form as a fragment. Idling the main looper lets that change run, so
        // getFragments sees the form.
        click(edit, "编辑商品");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The second fragment is the edit form; its opening stock field is clicked next.
        View form = edit.getSupportFragmentManager().getFragments().get(1).getView();
        form.findViewById(R.id.sv_init).performClick();
        ShadowActivity.IntentForResult toValues = shadowOf(edit).getNextStartedActivityForResult();
        // The product was saved without opening stock, so an empty array is passed. The values
        // screen therefore has to take its warehouses from the server.
        assertEquals("[]", toValues.intent.getStringExtra("WarehouseInitStockArray"));
        InputInitialValueActivity values = open(InputInitialValueActivity.class, new Intent(toValues.intent));
        LinearLayout warehouses = (LinearLayout) values.findViewById(R.id.warehouseList);
        // One row, for the shop's warehouse, loaded from the server.
        waitUntil("the shop's warehouse shown", () -> warehouses.getChildCount() == 1);
        ((EditText) warehouses.getChildAt(0).findViewById(R.id.wf_count)).setText("10");
        // Saves a count of 10 for that warehouse.
        click(values, "保存");
        waitUntil("the opening stock taken", values::isFinishing);
        // Hands the values back to the detail's form before it saves.
        shadowOf(edit).receiveResult(toValues.intent, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
        // Saving the edit posts the opening stock, which creates the warehouse's stock row awaited
        // below.
        edit.findViewById(R.id.tb_btn1).performClick();
        waitUntil("the warehouse's stock moved", () -> backend.server().store().findFirst("WarehouseStock", r -> true) != null);
        assertEquals("10", backend.server().store().findFirst("WarehouseStock", r -> true).get("Count").getAsString());
        // BarCode stays empty, since nothing set one.
        assertEquals("", products().get(0).get("BarCode").getAsString());
    }

    /** A product of two units, saved by either product form, comes back with both on its detail. */
    @Test
    public void twoUnitProductComesBackWithBothUnits() throws Exception {
        // the order edition's form (its units as UnitList, IsMainUnit "1"/"0")
        OrderCommodityInfoActivity form = orderForm(0, null);
        // Turns on two units: 箱 as the first extra unit, equal to 12 of the main unit.
        form.getCommodityInfoEntity().setMultiUnit(true);
        form.getCommodityInfoEntity().getViceUnit1().setUnitName("箱");
        form.getCommodityInfoEntity().getViceUnit1().setUnitRatio(12d);
        // saveOrderForm names the main unit 瓶, which gives the pair 瓶 and 箱.
        saveOrderForm(form, "啤酒");
        waitUntil("the product saved", () -> products().size() == 1);
        // the classic form (UnitJSONArray, IsMainUnit true/false)
        JsonObject p = BaseDataTesting.obj("Name", "果汁");
        p.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        JsonArray units = new JsonArray();
        // Each triple is the name, the ratio to the main unit, and whether it is the main unit: 瓶
        // at 1 as the main unit, 箱 at 12.
        for (String[] u : new String[][] {{"瓶", "1", "true"}, {"箱", "12", "false"}}) {
            JsonObject unit = BaseDataTesting.obj("UnitName", u[0]);
            unit.addProperty("UnitId", "");
            unit.addProperty("UnitRatio", u[1]);
            unit.addProperty("IsDecimal", "0");
            unit.addProperty("IsMainUnit", Boolean.parseBoolean(u[2]));
            units.add(unit);
        }
        p.add("UnitJSONArray", units);
        // Posts the classic-form product straight to the backend.
        BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SAVE, p);

        // Both stored products, each opened on the classic detail screen, must show their units
        // joined as 瓶,箱.
        for (JsonObject product : products()) {
            MerchandiseSaveActivity view = open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                    .putExtra("ProductId", product.get("ProductId").getAsString()).putExtra("classType", "ViewMerchandiseDetail"));
            waitUntil("both units shown", () -> "瓶,箱".equals(((DropDownView) view.findViewById(R.id.unit)).getText()));
        }
    }

    @Test
    public void addProductWithStockWarning() throws Exception {
        MerchandiseSaveActivity add = addScreen();
        chooseUnit(add);
        // The stock warning field starts StockWarnValueActivity for a result.
        add.findViewById(R.id.stock_warn).performClick();
        ShadowActivity.IntentForResult warn = shadowOf(add).getNextStartedActivityForResult();
        StockWarnValueActivity values = open(StockWarnValueActivity.class, new Intent(warn.intent));
        // a new product's warehouses come from the server; the check runs over them
        LinearLayout warehouses = (LinearLayout) values.findViewById(R.id.warehouseList);
        waitUntil("the shop's warehouse shown", () -> warehouses.getChildCount() == 1);
        // One low and one high field on the screen hold the warning limits.
        FormEditText low = (FormEditText) values.findViewById(R.id.low_stockWarn);
        FormEditText high = (FormEditText) values.findViewById(R.id.high_stockWarn);
        // A low of 60 above a high of 50 is refused with a toast that is checked right after the
        // click, and the screen stays open.
        low.setText("60");
        high.setText("50");
        click(values, "保存");
        assertEquals("最低库存量不得高于最高库存量", ShadowToast.getTextOfLatestToast());
        assertFalse(values.isFinishing());

        // A low of 2 under a high of 50 is accepted, and the screen finishes.
        low.setText("2");
        click(values, "保存");
        waitUntil("the warning values taken", values::isFinishing);
        shadowOf(add).receiveResult(warn.intent, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
        saveNamed(add);
        // The limits are stored per warehouse: HighStock 50 and LowerStock 2.
        JsonObject limits = products().get(0).getAsJsonArray("WarehouseStockWarnArray").get(0).getAsJsonObject();
        assertEquals("50", limits.get("HighStock").getAsString());
        assertEquals("2", limits.get("LowerStock").getAsString());
    }

    @Test
    public void barCodeOfAnotherProductIsRefused() throws Exception {
        // Another product already holds the bar code 690001.
        product("雪碧", "", "690001", "3");
        MerchandiseSaveActivity add = addScreen();
        chooseUnit(add);
        add.findViewById(R.id.manage_bar_code).performClick();
        ShadowActivity.IntentForResult codes = shadowOf(add).getNextStartedActivityForResult();
        BarCodeSaveActivity screen = open(BarCodeSaveActivity.class, new Intent(codes.intent));
        // The first row of the bar code list, where the code is typed.
        BarCodeFormEditText code = (BarCodeFormEditText) ((LinearLayout) screen.findViewById(R.id.bar_code_list)).getChildAt(0);
        code.setBarCode("690001");
        click(screen, "保存");
        // The code in use is refused with a dialog, checked right after the click, and the screen
        // stays open.
        assertEquals("条形码已存在", dialogMessage());
        assertFalse(screen.isFinishing());

        // A code no product holds is accepted, and the screen finishes.
        code.setBarCode("690009");
        click(screen, "保存");
        waitUntil("the bar code taken", screen::isFinishing);
        // The screen returns result code 1, and the new code comes back inside its UnitJSONArray
        // extra.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra("UnitJSONArray").contains("690009"));
    }

    @Test
    public void emptyNameIsRefused() {
        MerchandiseSaveActivity add = addScreen();
        // Saving with nothing filled in is refused with a dialog that names 商品名称.
        click(add, "保存");
        BaseDataTesting.assertDialogShows("商品名称");
        // Nothing reached the store.
        assertTrue(products().isEmpty());
    }

    /** Stores a product the way the product screen's save posts it (main unit with price and bar code). */
    private String product(String name, String classId, String barCode, String salePrice) throws Exception {
        // Uses the keys the classic screen's save posts. Code is SP plus the bar code, so 690001
        // gives SP690001. The stock arrays are empty.
        JsonObject p = BaseDataTesting.obj("Name", name);
        p.addProperty("Code", "SP" + barCode);
        p.addProperty("ClassId", classId);
        p.addProperty("ProductState", 1);
        p.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        // The main unit 瓶 carries the bar code and the sale price, and leaves the other prices
        // empty.
        JsonObject unit = BaseDataTesting.obj("UnitName", "瓶");
        unit.addProperty("UnitId", "");
        unit.addProperty("BarCode", barCode);
        unit.addProperty("SalePrice", salePrice);
        unit.addProperty("PFPrice", "");
        unit.addProperty("LowerPrice", "");
        unit.addProperty("BuyPrice", "");
        JsonArray units = new JsonArray();
        units.add(unit);
        p.add("UnitJSONArray", units);
        p.add("WarehouseInitStockArray", new JsonArray());
        p.add("WarehouseStockWarnArray", new JsonArray());
        // Returns the ProductId from the reply's Data object.
        return BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SAVE, p).getAsJsonObject("Data").get("ProductId").getAsString();
    }

    private static boolean listed(MerchandiseListActivity list, String... names) {
        // True when the row count equals the number of names and every row's name is one of them;
        // order is not checked. For example, three rows for two names fail.
        return list.listData.size() == names.length && list.listData.stream()
                .allMatch(r -> java.util.Arrays.asList(names).contains(r.get(MerchandiseListAdapter.PARAM_ProductName)));
    }

    @Test
    public void listSearchAndClassFilter() throws Exception {
        JsonObject cls = BaseDataTesting.obj("ClassName", "饮料");
        cls.addProperty("ParentClassId", "");
        cls.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        // The new class's ClassId is read from the reply, so a product can be placed in it.
        String classId = BaseDataTesting.post(BaseDataActions.ACT_CLASS_SAVE, cls).getAsJsonObject("Data").get("ClassId").getAsString();
        // 可乐 is in 饮料, and 薯片 has no class.
        product("可乐", classId, "690001", "3");
        product("薯片", "", "690002", "5");

        MerchandiseListActivity list = fromMenu(R.id.product_menu, MerchandiseListActivity.class);
        waitUntil("both products listed", () -> listed(list, "可乐", "薯片"));

        EditText key = (EditText) list.findViewById(R.id.search_key);
        key.setText("690002");
        // Searches for the bar code 690002. onEditorAction with IME_ACTION_SEARCH fires the search
        // as the keyboard's search key would, and only 薯片 should remain.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the product with that bar code", () -> listed(list, "薯片"));
        key.setText("");

        // 商品分类搜索 starts the class screen. That plain started intent also serves as the request
        // when the screen's result is handed back.
        click(list, "商品分类搜索");
        Intent pick = shadowOf(list).getNextStartedActivity();
        ProductClassActivity classes = open(ProductClassActivity.class, new Intent(pick));
        LinearLayout root = (LinearLayout) classes.findViewById(R.id.llRoot);
        // Row 0 is 全部 and row 1 is 饮料; the select area of row 1 picks 饮料.
        waitUntil("the classes shown", () -> root.getChildCount() == 2);
        ((ProductClassView) root.getChildAt(1)).getSelectLL().performClick();
        shadowOf(list).receiveResult(pick,
                shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());
        // Only the product in 饮料 remains listed.
        waitUntil("the products of the class", () -> listed(list, "可乐"));
    }

    @Test
    public void takeProductOffTheShelfFromTheList() throws Exception {
        String id = product("可乐", "", "690001", "3");
        JsonObject shelf = BaseDataTesting.obj("ProductId", id);
        shelf.addProperty("IsShelf", "1");
        shelf.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        // The product is put on the shelf first, and taking it off from the list is checked after.
        BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SHELF, shelf);

        MerchandiseListActivity list = fromMenu(R.id.product_menu, MerchandiseListActivity.class);
        waitUntil("the product listed", () -> listed(list, "可乐"));
        // A long press on row 0 shows the row's actions. The pad is held in a private field, read
        // here by reflection.
        list.onItemLongClick(list.listView, null, 0, 0);
        // the long press shows the row's actions in a pad over the list
        java.lang.reflect.Field f = MerchandiseListActivity.class.getDeclaredField("contextPadView");
        f.setAccessible(true);
        View pad = (View) f.get(list);
        // The pad is attached to the window manager, so finally removes it even when an assertion
        // fails.
        try {
            View off = byText(pad, "下架");
            assertNotNull(off);
            off.performClick();
            // IsShelf goes from "1" to "0" once 下架 has reached the backend.
            waitUntil("the product off the shelf", () -> "0".equals(products().get(0).get("IsShelf").getAsString()));
        } finally {
            list.getWindowManager().removeView(pad);
        }
    }

    /** Back over the share pad of 推广 closes the pad; the next back leaves the list. */
    @Test
    public void backClosesTheSharePadFirst() throws Exception {
        String id = product("可乐", "", "690001", "3");
        JsonObject shelf = BaseDataTesting.obj("ProductId", id);
        shelf.addProperty("IsShelf", "1");
        shelf.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SHELF, shelf);

        MerchandiseListActivity list = fromMenu(R.id.product_menu, MerchandiseListActivity.class);
        waitUntil("the product listed", () -> listed(list, "可乐"));
        list.onItemLongClick(list.listView, null, 0, 0);
        // The pad of row 0, opened by the long press above.
        View pad = (View) field(list, "contextPadView");
        // 推广 opens the share pad, also held in a private field.
        byText(pad, "推广").performClick();
        View share = (View) field(list, "sharePadView");
        try {
            assertTrue(share.isShown());
            // The first back only hides the share pad, and the list stays open.
            back(list);
            assertFalse(share.isShown());
            assertFalse(list.isFinishing());
            // The second back finishes the list.
            back(list);
            assertTrue(list.isFinishing());
        } finally {
            // Both pads are attached to the window manager and removed here.
            list.getWindowManager().removeView(pad);
            list.getWindowManager().removeView(share);
        }
    }

    /**
     * Reads a private field declared on the object's own class. getDeclaredField does not find
     * inherited fields and throws NoSuchFieldException for them.
     */
    private static Object field(Object of, String name) throws Exception {
        java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /**
     * Sends a full back press, key down and then key up.
     */
    private static void back(android.app.Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Depth first, returns the first TextView whose text equals the given string, or null. Buttons
     * extend TextView, so they are found too.
     */
    private static View byText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Editing a product takes the unit chosen on the unit screen and keeps its fourth property. */
    @Test
    public void editTakesTheChosenUnitAndKeepsTheFourthProperty() throws Exception {
        // Stored with the unit 台 and an opening stock of 10.
        String id = productWithStock("可乐", "10");
        // Writes Property4 P4 and a ProductCode to the stored product; the screen's save has to
        // carry P4 back as FourthSelectedId.
        JsonObject stored = BaseDataTesting.obj("Property4", "P4");
        stored.addProperty("ProductCode", "SP001");
        backend.server().store().update("Product", id, stored);
        MerchandiseSaveActivity edit = open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("ProductId", id).putExtra("classType", "ViewMerchandiseDetail"));
        // The product is loaded after the screen opens, so its name is awaited before 编辑商品 is
        // pressed.
        waitUntil("the product shown", () -> "可乐".equals(((FormEditText) edit.findViewById(R.id.product_name)).getText()));
        click(edit, "编辑商品");
        // Picks 瓶 on the unit screen in place of the stored 台.
        chooseUnit(edit);
        click(edit, "保存");
        // The fixture never set FourthSelectedId, so its presence shows that the screen's save has
        // arrived.
        waitUntil("the product saved", () -> products().get(0).has("FourthSelectedId"));
        assertEquals("瓶", products().get(0).get("ProductUnitName").getAsString());
        assertEquals("P4", products().get(0).get("FourthSelectedId").getAsString());
    }

    @Test
    public void viewAndEditPrice() throws Exception {
        // Stored with a sale price of 3 and the bar code 690001.
        String id = product("可乐", "", "690001", "3");
        MerchandiseSaveActivity view = open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("ProductId", id).putExtra("classType", "ViewMerchandiseDetail"));
        FormEditText price = (FormEditText) view.findViewById(R.id.sale_price);
        waitUntil("the product shown", () -> "可乐".equals(((FormEditText) view.findViewById(R.id.product_name)).getText()));
        // The price reads as 3 within 0.001, however many decimals it is shown with.
        assertEquals(3.0, Double.parseDouble(price.getText()), 0.001);
        assertEquals("690001", ((TextView) view.findViewById(R.id.bar_code_text)).getText().toString());

        click(view, "编辑商品");
        // In edit mode the price becomes 4.5.
        price.setText("4.5");
        click(view, "保存");
        waitUntil("the price saved", () -> "4.5".equals(products().get(0).get("ProductSalePrice").getAsString()));
        // Editing the price keeps the bar code on the stored product.
        assertEquals("690001", products().get(0).get("BarCode").getAsString());
    }
}
