/*
 * Tests drive the sale-add form through its real screens, with Robolectric, against the in-process
 * backend that BackendRule holds. Before each test a shop is logged in with two settings on, and
 * one product and one account are seeded for it. The helpers open the form from the sales list,
 * open its product screen, and tick and confirm products. Results between screens are handed back
 * explicitly with receiveResult or onActivityResult, using the intent kept in pick. Each test then
 * checks the form's totals, its dialogs and toasts, or the records the backend store holds after
 * saving.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.activity.goods.sale.MerchandisePackageSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.MerchandiseSaleSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleProductEditActivity;
import com.obbedor.wise.seller.activity.goods.sn.SNSelectListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.OnlineActions;
import stubs.backend.SalesActions;
import stubs.screens.ScanActivity;

/** Sale: customer, the default warehouse and account, a product picked in the product screen, its count, save; the refusals. */
@RunWith(RobolectricTestRunner.class)
public class SaleAddTest {

    /**
     * Gives each test backend.server(), whose store() the tests seed and read; waitUntil and
     * settle come from the same rule.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The id logIn returns, matched against each record's ContactId whenever a test looks up the
     * shop's own records.
     */
    private String shop;
    private String productId;
    private String accountId;
    /**
     * Every controller a test builds, in the order built; close() tears each one down after the
     * test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The intent the form started its product screen with. */
    private Intent pick;

    @Before
    public void logIn() throws Exception {
        // The two named settings are what billAndLineDiscounts (line discounts) and
        // aCustomersDebtIsRemindedOfBeforeSaving (account periods) rely on.
        shop = SalesTesting.logIn(backend.server(), "IsOpenSaleDetailDiscount", "IsOpenAccountPeriod");
        // Per the tests' numbers the product sells at 3.00 a piece from a stock of 20: two sold
        // give 6.00 and leave 18, and 25 is refused.
        productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        // The account a saved sale's payment goes to; saleIsSaved expects its TotalAmt to read
        // 6.00 afterwards.
        accountId = SalesTesting.account(backend.server(), shop);
    }

    @After
    public void close() {
        // the pickers keep their selection and the form its timer until they are destroyed
        for (ActivityController<?> c : screens) {
            // Same order as a real lifecycle; a controller left running would carry its state into
            // the next test.
            c.pause().stop().destroy();
        }
    }

    /** The form the sales list's add button opens. */
    private SaleAddActivity saleForm() {
        // The list is built first so the form is started from the intent the list itself produces.
        ActivityController<SaleListActivity> list = SalesTesting.controller(SaleListActivity.class,
                new Intent(WiseActions.SaleList_Action));
        screens.add(list);
        // SalesTesting.added returns the intent for the list's "新增销售" entry, and the form is built
        // from that intent.
        ActivityController<SaleAddActivity> c = SalesTesting.controller(SaleAddActivity.class,
                SalesTesting.added(list.get(), "新增销售"));
        screens.add(c);
        SaleAddActivity sale = c.get();
        // The bill number and the three drop-downs fill in after the form opens, so the form is
        // only returned once all four are non-empty.
        waitUntil("the form's defaults", () -> !((FormEditText) sale.findViewById(R.id.BillNo)).getText().isEmpty()
                && !((DropDownView) sale.findViewById(R.id.warehouse)).getSelectValue().isEmpty()
                && !((DropDownView) sale.findViewById(R.id.account)).getSelectValue().isEmpty()
                && !((DropDownView) sale.findViewById(R.id.saleUser)).getSelectValue().isEmpty());
        // Called after the defaults have loaded and before any click the test makes.
        SalesTesting.forgetStarted(sale);
        return sale;
    }

    /** The product screen the form opens, its products listed. */
    private MerchandiseSaleSelectListActivity picker(SaleAddActivity sale) {
        // The form's add button, which starts the product screen once a customer is filled in
        // (productsNeedACustomer shows the refusal otherwise).
        sale.findViewById(R.id.add_product).performClick();
        // Kept in the field so the result can later be handed back to the form against this exact
        // request intent.
        pick = shadowOf(sale).getNextStartedActivity();
        // The controller gets a copy, so the stored intent stays as the form sent it.
        ActivityController<MerchandiseSaleSelectListActivity> c =
                SalesTesting.controller(MerchandiseSaleSelectListActivity.class, new Intent(pick));
        screens.add(c);
        MerchandiseSaleSelectListActivity picker = c.get();
        ListView list = picker.findViewById(R.id.listView);
        // The product list loads after the screen opens; getView(0, ...) in the callers would fail
        // on an empty or missing adapter.
        waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return picker;
    }

    /** The product screen the form opens, with count pieces of its first product ticked, confirmed. */
    private MerchandiseSaleSelectListActivity pick(SaleAddActivity sale, int count) {
        MerchandiseSaleSelectListActivity picker = picker(sale);
        ListView list = picker.findViewById(R.id.listView);
        // Inflates a fresh row view for position 0; the clicks and typed amount below act on this
        // view.
        View row = list.getAdapter().getView(0, null, list);
        // Ticks the row; selectedDataList is static on the picker class, and index 0 is this first
        // product.
        row.findViewById(R.id.list_main).performClick();
        // the client's latest price and the units arrive for the ticked row
        waitUntil("the units", () -> MerchandiseSaleSelectListActivity.selectedDataList.get(0).containsKey("UnitList"));
        ((EditText) row.findViewById(R.id.amount)).setText(String.valueOf(count));
        // Confirms the selection; the picker checks the counts against stock at this point.
        picker.findViewById(R.id.btnSave).performClick();
        // The picker finishes only when it accepts the selection; with 25 pieces against a stock
        // of 20 it stays open with a dialog, and nothing reaches the form.
        if (picker.isFinishing()) {
            // Result code 1 with no data: the ticked lines travel through selectedDataList, not
            // through the result intent.
            shadowOf(sale).receiveResult(pick, 1, null);
        }
        return picker;
    }

    @Test
    public void saleIsSaved() throws Exception {
        // A purchase price of 2 makes the expected cost 2 pieces × 2 = 4.00.
        backend.server().store().update("Product", productId, SalesTesting.obj("ProductCostPrice", "2"));
        SaleAddActivity sale = saleForm();
        client(sale).setText("张三");
        pick(sale, 2);
        // 2 pieces × 3.00 = 6.00, with no discount applied.
        assertEquals("6.00", ((FormEditText) sale.findViewById(R.id.txt_shouldPayAmt)).getText());
        SalesTesting.clickLabel(sale, "保存");
        // The form finishes once the backend has accepted the sale.
        waitUntil("saved", sale::isFinishing);

        // The shop's single stored sale, found by its ContactId.
        JsonObject stored = backend.server().store().findFirst("Sale", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals("张三", stored.get("ClientName").getAsString());
        // Both received amounts equal the payable, since the whole 6.00 is paid by default.
        assertEquals("6.00", stored.get("FAReceAmt").getAsString());
        assertEquals("6.00", stored.get("ReceAmt").getAsString());
        // its cost at the product's purchase price, from which the homes show the profit
        assertEquals("4.00", stored.get("CostAmt").getAsString());
        assertEquals(accountId, stored.get("AccountId").getAsString());
        // received into the account
        assertEquals("6.00", backend.server().store().find("Account", accountId).get("TotalAmt").getAsString());
        assertEquals("2", stored.getAsJsonArray("SaleDetails").get(0).getAsJsonObject().get("SaleCount").getAsString());
        // The stock of 20 less the 2 pieces sold.
        assertEquals("18", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
        // the finished page follows the saved sale
        Intent finished = shadowOf(sale).getNextStartedActivity();
        assertEquals(stored.get("SaleId").getAsString(), finished.getStringExtra("SaleId"));
        // Opening the finished page with that intent must succeed for the test to pass.
        SalesTesting.open(CommonFinishedActivity.class, finished);
        // the new customer is kept for the next sale
        assertEquals("张三", backend.server().store().findFirst("Custom", r -> shop.equals(r.get("ContactId").getAsString()))
                .get("ClientName").getAsString());
    }

    @Test
    public void theBarCodeButtonAddsTheTypedCodesProduct() {
        // The code typed into the scanner later must match this one for the lookup to find the
        // product.
        backend.server().store().update("Product", productId, SalesTesting.obj("BarCode", "690001"));
        SaleAddActivity sale = saleForm();
        client(sale).setText("张三");
        // stock in/out off (the shop's setting): the form's 条码 opens the scanner's continuous scan
        sale.findViewById(R.id.code_btn).performClick();
        // The scanner is started for a result, so the request intent is kept to answer it later.
        ShadowActivity.IntentForResult scan = shadowOf(sale).getNextStartedActivityForResult();
        assertEquals(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION, scan.intent.getAction());
        ScanActivity scanner = SalesTesting.open(ScanActivity.class, new Intent(scan.intent));
        // The scanner's content root: its child 1 is the code field and child 2 the button that
        // submits it.
        ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText("690001");
        root.getChildAt(2).performClick();
        // The scanner finishes once it has looked up the typed code's product.
        waitUntil("the code's product", scanner::isFinishing);
        // Passes the scanner's own result code and intent back to the form against the original
        // request.
        shadowOf(sale).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // the scanned product's dialog: 完成 adds its line (one piece at its sale price)
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        // One piece at 3.00.
        assertEquals("3.00", ((FormEditText) sale.findViewById(R.id.txt_shouldPayAmt)).getText());
        SalesTesting.clickLabel(sale, "保存");
        waitUntil("saved", sale::isFinishing);
        // The sale's first detail line, which must be the barcode's product.
        JsonObject line = backend.server().store().findFirst("Sale", r -> shop.equals(r.get("ContactId").getAsString()))
                .getAsJsonArray("SaleDetails").get(0).getAsJsonObject();
        assertEquals(productId, line.get("ProductId").getAsString());
        assertEquals("1", line.get("SaleCount").getAsString());
    }

    @Test
    public void billAndLineDiscounts() {
        SaleAddActivity sale = saleForm();
        client(sale).setText("张三");
        pick(sale, 2);
        // a 90 % discount typed after the lines changes the payable at once
        ((FormEditText) sale.findViewById(R.id.discountRate)).setText("90");
        // The 6.00 payable at 90 %: 6.00 × 90 / 100 = 5.40.
        assertEquals("5.40", ((FormEditText) sale.findViewById(R.id.txt_shouldPayAmt)).getText());
        // with line discounts on (the shop's setting) the line's edit screen gets the line's discount
        ((LinearLayout) sale.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        // The line keeps its own rate of 100 even though the bill's discount is 90.
        assertEquals("100", shadowOf(sale).getNextStartedActivity().getStringExtra("DiscountRate"));
    }

    @Test
    public void serialNumberedProductsAskForTheirNumbers() {
        // the shop keeps serial numbers (its setting, asked by the form) and the product is serial-numbered
        JsonObject config = backend.server().store().findFirst("SysConfig", r -> shop.equals(r.get("ContactId").getAsString()));
        // The config record is updated by its own id, read from the shop's record above.
        backend.server().store().update("SysConfig", config.get("SysConfigId").getAsString(), SalesTesting.obj("IsOpenSN", "1"));
        // SNManage on the product is what makes the picker demand serial numbers for it.
        backend.server().store().update("Product", productId, SalesTesting.obj("SNManage", "1"));
        // SN-001 is in stock in the shop's warehouse, as a purchase stores it
        JsonObject serial = SalesTesting.obj("SerialNo", "SN-001");
        serial.addProperty("ContactId", shop);
        serial.addProperty("ProductId", productId);
        // The serial is placed in the shop's first warehouse, the one the form picks by default.
        serial.addProperty("WarehouseId", backend.server().store().findFirst("Warehouse", r -> shop.equals(r.get("ContactId")
                .getAsString())).get("WarehouseId").getAsString());
        // Stored under the key field SerialId.
        backend.server().store().insert("ProductSN", "SerialId", serial);
        SaleAddActivity sale = saleForm();
        // Lets pending backend work finish before the client is typed and the picker opened.
        BackendRule.settle();
        client(sale).setText("张三");
        MerchandiseSaleSelectListActivity picker = picker(sale);
        ListView list = picker.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        // The serial button shows for a serial-managed product even before the row is ticked.
        assertEquals(View.VISIBLE, row.findViewById(R.id.must_add_sn_btn).getVisibility());
        row.findViewById(R.id.list_main).performClick();
        waitUntil("the units", () -> MerchandiseSaleSelectListActivity.selectedDataList.get(0).containsKey("UnitList"));
        // 选择序列号 opens the serial screen, where SN-001 is ticked and confirmed
        row.findViewById(R.id.must_add_sn_btn).performClick();
        Intent select = shadowOf(picker).getNextStartedActivity();
        // The serial screen gets a copy of the intent the picker started it with.
        SNSelectListActivity serials = SalesTesting.open(SNSelectListActivity.class, new Intent(select));
        ListView sns = serials.findViewById(R.id.sn_list);
        // Exactly one serial is in stock: SN-001, inserted above.
        waitUntil("the serial in stock", () -> sns.getAdapter().getCount() == 1);
        sns.getAdapter().getView(0, null, sns).findViewById(R.id.check_img).performClick();
        serials.findViewById(R.id.btn_confirm).performClick();
        // The serial screen's result goes back to the picker, not to the form.
        shadowOf(picker).receiveResult(select, shadowOf(serials).getResultCode(), shadowOf(serials).getResultIntent());
        picker.findViewById(R.id.btnSave).performClick();
        // The picker's confirmation is then passed on to the form, as in pick().
        shadowOf(sale).receiveResult(pick, 1, null);
        SalesTesting.clickLabel(sale, "保存");
        waitUntil("saved", sale::isFinishing);
        // sold, it is out of stock: the serial screen no longer offers it
        assertNull(backend.server().store().findFirst("ProductSN", r -> "SN-001".equals(r.get("SerialNo").getAsString())));
    }

    @Test
    public void aCustomersDebtIsRemindedOfBeforeSaving() throws Exception {
        // 张三 pays within a month from three months ago, on credit up to 5.00, and still owes 3.00
        // of a sale from before the last due date
        java.util.Calendar when = java.util.Calendar.getInstance();
        // A start three months back with a one-month period puts the last due date behind today.
        when.add(java.util.Calendar.MONTH, -3);
        // Dates go to the backend as yyyy-MM-dd; Locale.US keeps the digits ASCII.
        String start = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(when.getTime());
        JsonObject customer = JsonParser.parseString("{ClientName:'张三',IsAPOption:'1',ApType:'2',AccountPeriod:'1',"
                + "ApCreditLimit:'5'}").getAsJsonObject();
        customer.addProperty("ContactId", shop);
        customer.addProperty("AccountStartTime", start);
        // Stored under the key field ClientId; ApCreditLimit sets the limit to 5.00.
        backend.server().store().insert("Custom", "ClientId", customer);
        JsonObject earlier = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'3',DiscMony:'0',"
                + "ListData:[{ProductId:'x',ProductName:'x',SaleCount:'1',SalePrice:'3',SaleAmt:'3'}]}").getAsJsonObject();
        earlier.addProperty("ContactId", shop);
        earlier.addProperty("SaleDate", start);
        // Saved through the sale endpoint with no payment given, so its 3.00 is the customer's old
        // debt, dated on the period's start.
        SalesTesting.post(SalesActions.ACT_SALE_SAVE, earlier);

        SaleAddActivity sale = saleForm();
        client(sale).setText("张三");
        View input = client(sale).getValueView();
        // The focus-loss listener is called directly, as if the user had left the client field.
        input.getOnFocusChangeListener().onFocusChange(input, false);
        pick(sale, 2);
        // Lets the form finish what it started on leaving the field before the amounts are set.
        BackendRule.settle();
        // 6.00 more on credit is beyond the 2.00 left of the limit
        ((FormEditText) sale.findViewById(R.id.realPayAmt)).setText("0");
        SalesTesting.clickLabel(sale, "保存");
        assertEquals("客户\"张三\"欠款已超出其信用额度，是否继续开单？", reminder());
        // Dismissed so that reminder() waits for the next dialog rather than rereading this one.
        ShadowDialog.getLatestDialog().dismiss();
        // 1.00 on credit is within it, but the old sale is overdue
        ((FormEditText) sale.findViewById(R.id.realPayAmt)).setText("5");
        SalesTesting.clickLabel(sale, "保存");
        assertEquals("客户\"张三\"往期欠款逾期未还，是否继续开单？？", reminder());
        // Neither reminder was answered, so no save happened.
        assertFalse(sale.isFinishing());
    }

    /** The message of the reminder dialog the form shows (the program's own dialog, not an alert). */
    private static String reminder() {
        // Waits for a showing dialog that is not an AlertDialog, which excludes the stock and
        // bill-number messages SalesTesting reads.
        waitUntil("a reminder", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the dialog's content root holds the message text.
        return ((android.widget.TextView) root.getChildAt(1)).getText().toString();
    }

    @Test
    public void aSetMealIsSoldAsAPackage() throws Exception {
        // a running set-meal activity of the shop, as its screen saves it: two 可乐 for 5.00
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        // One package, TC1: two of the product at 2.50 each, for 5.00 in all.
        JsonObject activity = JsonParser.parseString("{ActivityType:'2',Title:'套餐',ActivityState:'1',ListData:[{PTName:'可乐套餐',"
                + "PTCode:'TC1',PTPrice:'5',PTDetailList:[{ProductName:'可乐',PTCount:'2',PTPrice:'2.5'}]}]}").getAsJsonObject();
        // The product id is known only at run time, so it is added after parsing.
        activity.getAsJsonArray("ListData").get(0).getAsJsonObject().getAsJsonArray("PTDetailList").get(0).getAsJsonObject()
                .addProperty("ProductId", productId);
        activity.addProperty("ContactId", shop);
        // Starting and ending today keeps the activity running while the test runs.
        activity.addProperty("StartDate", today);
        activity.addProperty("FinalEnd", today);
        SalesTesting.post(OnlineActions.ACT_PROMOTION_SAVE, activity);
        String warehouseId = backend.server().store().findFirst("Warehouse", r -> shop.equals(r.get("ContactId").getAsString()))
                .get("WarehouseId").getAsString();

        SaleAddActivity sale = saleForm();
        client(sale).setText("张三");
        MerchandiseSaleSelectListActivity picker = picker(sale);
        // the package picker as the product screen opens it lists the set meal with its product's stock
        MerchandisePackageSelectListActivity packages = SalesTesting.open(MerchandisePackageSelectListActivity.class,
                new Intent(WiseActions.MerchandisePackageSelectList_Action).putExtra("Type", "1").putExtra("WarehouseId", warehouseId));
        // The package list loads after the screen opens; exactly one package, this activity's, is
        // expected.
        waitUntil("the set meal", () -> packages.listData.size() == 1);
        // The package's product detail carries the warehouse stock of 20.
        assertEquals("20", ((org.json.JSONArray) packages.listData.get(0).get("PackageDetail")).getJSONObject(0).getString("CurStoreCount"));
        ListView list = packages.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        ((EditText) row.findViewById(R.id.amount)).setText("1");
        row.findViewById(R.id.list_main).performClick();
        SalesTesting.clickLabel(packages, "确定");
        // Hands the package screen's outcome to the picker directly, with request code 1000 and
        // result code 1.
        picker.onActivityResult(1000, 1, null);
        picker.findViewById(R.id.btnSave).performClick();
        // The picker's confirmation reaches the form as in pick().
        shadowOf(sale).receiveResult(pick, 1, null);
        // its line in the sale opens the package edit screen
        ((LinearLayout) sale.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        // A package line opens the package edit action instead of the single-product edit screen.
        assertEquals(WiseActions.saleProductPackageEdit_Action, shadowOf(sale).getNextStartedActivity().getAction());
    }

    @Test
    public void productsNeedACustomer() {
        SaleAddActivity sale = saleForm();
        sale.findViewById(R.id.add_product).performClick();
        // With no customer typed, the form only shows a toast and starts nothing.
        assertEquals("请先输入/选择客户信息", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sale).getNextStartedActivity());
    }

    @Test
    public void moreThanTheStockIsRefused() {
        SaleAddActivity sale = saleForm();
        client(sale).setText("张三");
        // 25 pieces against a stock of 20.
        MerchandiseSaleSelectListActivity picker = pick(sale, 25);
        assertEquals("可乐库存不足，无法继续销售", SalesTesting.dialogMessage());
        // The picker stays open, so the form receives no lines.
        assertFalse(picker.isFinishing());
    }

    @Test
    public void aUsedBillNumberIsRefused() throws Exception {
        // An earlier sale already holds bill number XS-1.
        JsonObject earlier = JsonParser.parseString("{Client:'李四',BillNo:'XS-1',ShouldPayAmt:'3',"
                + "ListData:[{ProductId:'x',ProductName:'x',SaleCount:'1',SalePrice:'3',SaleAmt:'3'}]}").getAsJsonObject();
        earlier.addProperty("ContactId", shop);
        SalesTesting.post(SalesActions.ACT_SALE_SAVE, earlier);
        SaleAddActivity sale = saleForm();
        client(sale).setText("张三");
        ((FormEditText) sale.findViewById(R.id.BillNo)).setText("XS-1");
        pick(sale, 1);
        SalesTesting.clickLabel(sale, "保存");
        // The backend refuses the duplicate, and the form shows the refusal in a dialog.
        assertEquals(SalesActions.MSG_BILL_NO_USED, SalesTesting.dialogMessage());
        assertFalse(sale.isFinishing());
        // Stock is still 20: the refused save took none of it.
        assertEquals("20", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
    }

    /** A line's discount is sent once: a save refused for its bill number and saved again keeps the prices. */
    @Test
    public void aRefusedSaveKeepsTheLineDiscount() throws Exception {
        JsonObject earlier = JsonParser.parseString("{Client:'李四',BillNo:'XS-1',ShouldPayAmt:'3',"
                + "ListData:[{ProductId:'x',ProductName:'x',SaleCount:'1',SalePrice:'3',SaleAmt:'3'}]}").getAsJsonObject();
        earlier.addProperty("ContactId", shop);
        SalesTesting.post(SalesActions.ACT_SALE_SAVE, earlier);
        SaleAddActivity sale = saleForm();
        // The form's controller, which saleForm adds to screens last.
        ActivityController<?> form = screens.get(screens.size() - 1);
        client(sale).setText("张三");
        ((FormEditText) sale.findViewById(R.id.BillNo)).setText("XS-1");
        pick(sale, 2);
        // half off in the line's edit screen: 1.50 a piece
        ((LinearLayout) sale.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        // The form is paused and stopped while the edit screen is in front, and resumed
        // afterwards, as a real return from it would do.
        form.pause().stop();
        SaleProductEditActivity edit = SalesTesting.open(SaleProductEditActivity.class, shadowOf(sale).getNextStartedActivity());
        waitUntil("the product", () -> "可乐".contentEquals(((TextView) edit.findViewById(R.id.product_name)).getText()));
        ((EditText) edit.findViewById(R.id.et_discount)).setText("50");
        SalesTesting.clickLabel(edit, "保存");
        assertTrue(edit.isFinishing());
        // Back on the form the edited line is in place for both saves below.
        form.restart().start().resume();

        SalesTesting.clickLabel(sale, "保存");
        // The first save is refused for XS-1 while the form keeps its lines.
        assertEquals(SalesActions.MSG_BILL_NO_USED, SalesTesting.dialogMessage(true));
        ((FormEditText) sale.findViewById(R.id.BillNo)).setText("XS-2");
        SalesTesting.clickLabel(sale, "保存");
        waitUntil("saved", sale::isFinishing);
        // The bill number typed into the BillNo field is stored as SaleNo.
        JsonObject line = backend.server().store().findFirst("Sale", r -> "XS-2".equals(r.get("SaleNo").getAsString()))
                .getAsJsonArray("SaleDetails").get(0).getAsJsonObject();
        // the price before the discount, and the discounted one
        assertEquals("3.00", line.get("SalePrice").getAsString());
        // The discounted price is 1.50 once, not halved a second time, after the retry.
        assertEquals("1.50", line.get("DiscountPrice").getAsString());
    }

    /**
     * The client field, which the tests type into with setText and whose value view takes the
     * focus change.
     */
    private static FormCanEditSaleSpinner client(SaleAddActivity sale) {
        return sale.findViewById(R.id.clientId);
    }
}
