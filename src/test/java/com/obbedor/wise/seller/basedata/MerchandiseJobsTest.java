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
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.BarCodeSaveActivity;
import com.obbedor.wise.seller.activity.basedata.MerchandiseListActivity;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;
import com.obbedor.wise.seller.activity.basedata.ProductClassActivity;
import com.obbedor.wise.seller.activity.basedata.UnitSelectActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.product.InputInitialValueActivity;
import com.obbedor.wise.seller.product.StockWarnValueActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.views.ProductClassView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        BaseDataTesting.logIn(backend.server());
    }

    private List<JsonObject> products() {
        return backend.server().store().filter("Product", r -> true);
    }

    private MerchandiseSaveActivity addScreen() {
        return open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("classType", "AddMerchandise"));
    }

    /** The unit field opens the unit choice; the chosen unit comes back to the product screen. */
    private void chooseUnit(MerchandiseSaveActivity add) throws Exception {
        JsonObject unit = BaseDataTesting.obj("UnitName", "瓶");
        unit.addProperty("IsStop", "0");
        unit.addProperty("IsDecimal", "0");
        unit.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_UNIT_SAVE, unit);
        add.findViewById(R.id.unit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        UnitSelectActivity select = open(UnitSelectActivity.class, new Intent(pick.intent));
        ListView lv = (ListView) select.findViewById(R.id.unit_listview);
        waitUntil("the units listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        lv.getOnItemClickListener().onItemClick(lv, null, 0, 0);
        shadowOf(add).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    private void saveNamed(MerchandiseSaveActivity add) {
        ((FormEditText) add.findViewById(R.id.product_name)).setText("可乐");
        ((TextView) add.findViewById(R.id.product_no)).setText("SP001");
        click(add, "保存");
        waitUntil("the product saved", () -> !products().isEmpty());
    }

    @Test
    public void addProductWithAUnit() throws Exception {
        MerchandiseSaveActivity add = addScreen();
        chooseUnit(add);
        saveNamed(add);
        JsonObject saved = products().get(0);
        assertEquals("可乐", saved.get("ProductName").getAsString());
        assertEquals("SP001", saved.get("ProductCode").getAsString());
        assertEquals("瓶", saved.get("ProductUnitName").getAsString());
    }

    @Test
    public void addProductWithInitialStock() throws Exception {
        MerchandiseSaveActivity add = addScreen();
        chooseUnit(add);
        add.findViewById(R.id.init_value).performClick();
        ShadowActivity.IntentForResult init = shadowOf(add).getNextStartedActivityForResult();
        InputInitialValueActivity values = open(InputInitialValueActivity.class, new Intent(init.intent));
        LinearLayout warehouses = (LinearLayout) values.findViewById(R.id.warehouseList);
        waitUntil("the shop's warehouse shown", () -> warehouses.getChildCount() == 1);
        ((EditText) warehouses.getChildAt(0).findViewById(R.id.wf_count)).setText("10");
        ((EditText) warehouses.getChildAt(0).findViewById(R.id.wf_price)).setText("2");
        click(values, "保存");
        waitUntil("the initial stock taken", values::isFinishing);
        shadowOf(add).receiveResult(init.intent, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());

        saveNamed(add);
        JsonObject stock = products().get(0).getAsJsonArray("WarehouseInitStockArray").get(0).getAsJsonObject();
        assertEquals(10.0, stock.get("InitStock").getAsDouble(), 0.001);
        assertEquals(20.0, stock.get("InitAmt").getAsDouble(), 0.001);
    }

    @Test
    public void addProductWithStockWarning() throws Exception {
        MerchandiseSaveActivity add = addScreen();
        chooseUnit(add);
        add.findViewById(R.id.stock_warn).performClick();
        ShadowActivity.IntentForResult warn = shadowOf(add).getNextStartedActivityForResult();
        StockWarnValueActivity values = open(StockWarnValueActivity.class, new Intent(warn.intent));
        // a new product's warehouses come from the server; the check runs over them
        LinearLayout warehouses = (LinearLayout) values.findViewById(R.id.warehouseList);
        waitUntil("the shop's warehouse shown", () -> warehouses.getChildCount() == 1);
        FormEditText low = (FormEditText) values.findViewById(R.id.low_stockWarn);
        FormEditText high = (FormEditText) values.findViewById(R.id.high_stockWarn);
        low.setText("60");
        high.setText("50");
        click(values, "保存");
        assertEquals("最低库存量不得高于最高库存量", ShadowToast.getTextOfLatestToast());
        assertFalse(values.isFinishing());

        low.setText("2");
        click(values, "保存");
        waitUntil("the warning values taken", values::isFinishing);
        shadowOf(add).receiveResult(warn.intent, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
        saveNamed(add);
        JsonObject limits = products().get(0).getAsJsonArray("WarehouseStockWarnArray").get(0).getAsJsonObject();
        assertEquals("50", limits.get("HighStock").getAsString());
        assertEquals("2", limits.get("LowerStock").getAsString());
    }

    @Test
    public void barCodeOfAnotherProductIsRefused() throws Exception {
        product("雪碧", "", "690001", "3");
        MerchandiseSaveActivity add = addScreen();
        chooseUnit(add);
        add.findViewById(R.id.manage_bar_code).performClick();
        ShadowActivity.IntentForResult codes = shadowOf(add).getNextStartedActivityForResult();
        BarCodeSaveActivity screen = open(BarCodeSaveActivity.class, new Intent(codes.intent));
        BarCodeFormEditText code = (BarCodeFormEditText) ((LinearLayout) screen.findViewById(R.id.bar_code_list)).getChildAt(0);
        code.setBarCode("690001");
        click(screen, "保存");
        assertEquals("条形码已存在", dialogMessage());
        assertFalse(screen.isFinishing());

        code.setBarCode("690009");
        click(screen, "保存");
        waitUntil("the bar code taken", screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra("UnitJSONArray").contains("690009"));
    }

    @Test
    public void emptyNameIsRefused() {
        MerchandiseSaveActivity add = addScreen();
        click(add, "保存");
        BaseDataTesting.assertDialogShows("商品名称");
        assertTrue(products().isEmpty());
    }

    /** Stores a product the way the product screen's save posts it (main unit with price and bar code). */
    private String product(String name, String classId, String barCode, String salePrice) throws Exception {
        JsonObject p = BaseDataTesting.obj("Name", name);
        p.addProperty("Code", "SP" + barCode);
        p.addProperty("ClassId", classId);
        p.addProperty("ProductState", 1);
        p.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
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
        return BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SAVE, p).getAsJsonObject("Data").get("ProductId").getAsString();
    }

    private static boolean listed(MerchandiseListActivity list, String... names) {
        return list.listData.size() == names.length && list.listData.stream()
                .allMatch(r -> java.util.Arrays.asList(names).contains(r.get(MerchandiseListAdapter.PARAM_ProductName)));
    }

    @Test
    public void listSearchAndClassFilter() throws Exception {
        JsonObject cls = BaseDataTesting.obj("ClassName", "饮料");
        cls.addProperty("ParentClassId", "");
        cls.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        String classId = BaseDataTesting.post(BaseDataActions.ACT_CLASS_SAVE, cls).getAsJsonObject("Data").get("ClassId").getAsString();
        product("可乐", classId, "690001", "3");
        product("薯片", "", "690002", "5");

        MerchandiseListActivity list = fromMenu(R.id.product_menu, MerchandiseListActivity.class);
        waitUntil("both products listed", () -> listed(list, "可乐", "薯片"));

        EditText key = (EditText) list.findViewById(R.id.search_key);
        key.setText("690002");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the product with that bar code", () -> listed(list, "薯片"));
        key.setText("");

        click(list, "商品分类搜索");
        Intent pick = shadowOf(list).getNextStartedActivity();
        ProductClassActivity classes = open(ProductClassActivity.class, new Intent(pick));
        LinearLayout root = (LinearLayout) classes.findViewById(R.id.llRoot);
        waitUntil("the classes shown", () -> root.getChildCount() == 2);
        ((ProductClassView) root.getChildAt(1)).getSelectLL().performClick();
        shadowOf(list).receiveResult(pick,
                shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());
        waitUntil("the products of the class", () -> listed(list, "可乐"));
    }

    @Test
    public void takeProductOffTheShelfFromTheList() throws Exception {
        String id = product("可乐", "", "690001", "3");
        JsonObject shelf = BaseDataTesting.obj("ProductId", id);
        shelf.addProperty("IsShelf", "1");
        shelf.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SHELF, shelf);

        MerchandiseListActivity list = fromMenu(R.id.product_menu, MerchandiseListActivity.class);
        waitUntil("the product listed", () -> listed(list, "可乐"));
        list.onItemLongClick(list.listView, null, 0, 0);
        // the long press shows the row's actions in a pad over the list
        java.lang.reflect.Field f = MerchandiseListActivity.class.getDeclaredField("contextPadView");
        f.setAccessible(true);
        View pad = (View) f.get(list);
        try {
            View off = byText(pad, "下架");
            assertNotNull(off);
            off.performClick();
            waitUntil("the product off the shelf", () -> "0".equals(products().get(0).get("IsShelf").getAsString()));
        } finally {
            list.getWindowManager().removeView(pad);
        }
    }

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

    @Test
    public void viewAndEditPrice() throws Exception {
        String id = product("可乐", "", "690001", "3");
        MerchandiseSaveActivity view = open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("ProductId", id).putExtra("classType", "ViewMerchandiseDetail"));
        FormEditText price = (FormEditText) view.findViewById(R.id.sale_price);
        waitUntil("the product shown", () -> "可乐".equals(((FormEditText) view.findViewById(R.id.product_name)).getText()));
        assertEquals(3.0, Double.parseDouble(price.getText()), 0.001);
        assertEquals("690001", ((TextView) view.findViewById(R.id.bar_code_text)).getText().toString());

        click(view, "编辑商品");
        price.setText("4.5");
        click(view, "保存");
        waitUntil("the price saved", () -> "4.5".equals(products().get(0).get("ProductSalePrice").getAsString()));
        assertEquals("690001", products().get(0).get("BarCode").getAsString());
    }
}
