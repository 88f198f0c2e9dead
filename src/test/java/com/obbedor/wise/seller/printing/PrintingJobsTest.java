/*
 * Robolectric tests of printing, with the Bluetooth shadows acting as a paired printer. @Before
 * grants the connect permission and resets BluetoothActivity's static printer choice. It also
 * bonds one device to an enabled adapter, so every test starts with no printer chosen. Print tests
 * take the device socket's output sink before printing starts (printerSink). readPrinted then
 * collects the bytes while idling the main looper until a marker text arrives. Label tests drive
 * MultiLabelPrintActivity's product and purchase tabs, and read the LabelPrintModel list handed to
 * the confirm screen through printedLabels. Other tests cover barcode and QR encoding, print
 * preview with a saved bill, missing Bluetooth or a missing bill, the label settings range check,
 * and LabelPrintService before and after a connection.
 */
package com.obbedor.wise.seller.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.service.LabelPrintService;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.print.BluetoothActivity;
import com.obbedor.wise.seller.activity.print.LabelPrintSettingActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintActivity;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintForBuyActivity;
import com.obbedor.wise.seller.labelprint.LabelPrintConfirmActivity;
import com.obbedor.wise.seller.labelprint.LabelPrintModel;
import com.obbedor.wise.seller.testing.BackendRule;
import com.printer.sdk.PrinterInstance;
import com.syrovia.barcode.encode.BarcodeEncoder;
import com.syrovia.barcode.encode.BaseEncoder;
import com.syrovia.barcode.encode.EncodeResult;
import com.syrovia.barcode.encode.QRCodeEncoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.backend.Params;
import stubs.backend.PurchasesActions;
import stubs.backend.SalesActions;

/**
 * Printing jobs: barcode images from text; a bill printed from the print preview on a paired
 * Bluetooth printer (the bytes on the printer's socket); labels set up and printed from the label
 * screens, the label service refusing without a connected printer and printing once connected, and
 * the stand-in's label prices. Robolectric's Bluetooth shadows play the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingJobsTest {

    /**
     * The one device's address, which doubles as the value BluetoothActivity must remember after a
     * pick.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * Printed bytes are decoded as GBK so the Chinese text in them can be matched.
     */
    private static final Charset GBK = Charset.forName("GBK");

    @Rule
    public BackendRule backend = new BackendRule();

    private BluetoothDevice printer;

    @Before
    public void pairPrinter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // These are static fields and keep their values between tests in the same JVM, so each
        // test is reset to "no printer chosen".
        BluetoothActivity.isSelectDevice = false;
        BluetoothActivity.defaultDeviceIp = "";
        BluetoothActivity.LasePrinterForLabel = null;
        // Created through the shadow, with the name the device list shows.
        printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("Printer58");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Exactly one bonded device, so the printer list has a single row at position 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    @Test
    public void encodesBarcodeAndQrCode() {
        // Encodes the 13-digit text into a 300 by 80 matrix.
        EncodeResult bar = new BarcodeEncoder().encode("6901234567892", 300, 80);
        assertNotNull(bar.matrix);
        // The bitmap is built at height 80 and the next line checks that the height held.
        Bitmap image = BaseEncoder.createL1Bitmap(bar.matrix, 80);
        assertEquals(80, image.getHeight());
        EncodeResult qr = new QRCodeEncoder().encode("https://example.invalid/bill/1", 200, 200);
        assertNotNull(qr.matrix);
        // The QR matrix must be non-empty and no wider than the 200 asked for.
        assertTrue(qr.matrix.getWidth() <= 200 && qr.matrix.getWidth() > 0);
    }

    @Test
    public void printsASaleFromItsDetail() throws Exception {
        String shop = PrintingTesting.logIn(backend.server());
        // Gson's parseString is lenient, so the unquoted keys and single quotes parse. One line of
        // 3 at 2.50 gives 7.50.
        JsonObject sale = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'7.5',DiscMony:'7.5',"
                + "ListData:[{ProductId:'p',ProductName:'可乐',ProductUnitName:'瓶',SaleCount:'3',SalePrice:'2.50',SaleAmt:'7.50'}]}")
                .getAsJsonObject();
        sale.addProperty("ContactId", shop);
        // The save action's Data is the new sale's id; the backend assigns the sale number, which
        // is read from the store.
        String id = BackendRule.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
        String saleNo = backend.server().store().find("Sale", id).get("SaleNo").getAsString();

        // the detail as the sale list opens it; its print button opens the preview
        SaleDetailActivity detail = PrintingTesting.open(SaleDetailActivity.class, new Intent(WiseActions.SaleDetail_Action)
                .putExtra("SaleId", id).putExtra("CanPay", true).putExtra("OnlineOrderId", "")
                .putExtra("WriteBack", "0").putExtra("SaleNo", saleNo));
        // The detail loads asynchronously; a count of 3 on screen shows the sale has arrived.
        BackendRule.waitUntil("the sale shown", () -> ((TextView) detail.findViewById(R.id.productSaleCount)).getText().toString().contains("3"));
        PrintingTesting.click(detail, "打印");
        PrintPreviewActivity preview = PrintingTesting.next(detail, PrintPreviewActivity.class);
        String shown = ((TextView) preview.findViewById(R.id.tv_print_content)).getText().toString();
        // The preview text names the bill type, then carries the number and the product line.
        assertTrue(shown, shown.startsWith("销售单") && shown.contains(saleNo) && shown.contains("可乐"));

        // no printer chosen yet: the printer list opens with the bill and prints on the one picked
        preview.findViewById(R.id.btn_print).performClick();
        // With no printer chosen, printing opens the Bluetooth device list instead of printing.
        Intent choose = shadowOf(preview).getNextStartedActivity();
        assertEquals(WiseActions.Bluetooth_Action, choose.getAction());
        // The sink is taken before the pick, because picking the device starts the print.
        InputStream sink = printerSink();
        BluetoothActivity list = PrintingTesting.open(BluetoothActivity.class, choose);
        ListView devices = (ListView) list.findViewById(R.id.lv_bond_devices);
        assertEquals(1, devices.getAdapter().getCount());
        // Picking the only bonded device both prints and remembers that device.
        shadowOf(devices).performItemClick(0);

        // Reads until the marker text the test expects at the end of a receipt, then decodes the
        // bytes as GBK.
        String sent = new String(readPrinted(sink, "\u001DV"), GBK);
        // The line follows count, unit, " x ", price, " = ", amount: 3瓶 x 2.50 = 7.50.
        assertTrue(sent, sent.startsWith("\u001B@") && sent.contains(saleNo) && sent.contains("可乐")
                && sent.contains("3瓶 x 2.50 = 7.50"));
        // The picked device becomes the default, so the next print goes straight to it.
        assertEquals(PRINTER, BluetoothActivity.defaultDeviceIp);
        assertTrue(list.isFinishing());
        // The success toast follows the print thread, so the test waits for it.
        BackendRule.waitUntil("the first print", () -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));

        // again, with the printer known: a new connection prints the same bill (Robolectric hands
        // every connection the one socket the first print closed; a device opens a new one)
        ShadowBluetoothDevice.reset();
        InputStream again = printerSink();
        // With the default known, the button prints directly without opening the list; the bytes
        // must match the first print exactly.
        preview.findViewById(R.id.btn_print).performClick();
        assertEquals(sent, new String(readPrinted(again, "\u001DV"), GBK));
        BackendRule.waitUntil("the second print", () -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void purchaseDetailOpensItsPreview() throws Exception {
        String shop = PrintingTesting.logIn(backend.server());
        // The shop's only user supplies the login user and default warehouse that the purchase
        // save needs.
        JsonObject user = backend.server().store().findFirst("User", r -> true);
        JsonObject p = JsonParser.parseString("{SupplierId:'甲供应商',BuyDate:'2026-01-05',"
                + "ListData:[{ProductId:'p',ProductName:'茶杯',ProductUnitName:'个',BuyCount:'4',BuyPrice:'10.00'}]}")
                .getAsJsonObject();
        p.addProperty("ContactId", shop);
        p.addProperty("LoginUserId", user.get("UserId").getAsString());
        p.addProperty("WarehouseId", user.get("DefaultWarehouseId").getAsString());
        // The save action is called directly with Params; the saved Buy record then supplies the
        // id and number.
        backend.server().action(PurchasesActions.ACT_BUY_SAVE).handle(new Params(p));
        JsonObject buy = backend.server().store().findFirst("Buy", r -> true);
        String buyNo = buy.get("BuyNo").getAsString();

        // the detail as the purchase list opens it
        PurchasedDetailActivity detail = PrintingTesting.open(PurchasedDetailActivity.class, new Intent(WiseActions.BuyDetail_Action)
                .putExtra("BuyId", buy.get("BuyId").getAsString()).putExtra("WriteBack", "0").putExtra("IOState", "0"));
        // The detail shows the purchase number only after its load answers.
        BackendRule.waitUntil("the purchase shown", () -> buyNo.equals(((FormEditText) detail.findViewById(R.id.buyNo)).getText()));
        PrintingTesting.click(detail, "打印");
        PrintPreviewActivity preview = PrintingTesting.next(detail, PrintPreviewActivity.class);
        String shown = ((TextView) preview.findViewById(R.id.tv_print_content)).getText().toString();
        // The line reads 4个 x 10.00 = 40.00, four at 10.00 each.
        assertTrue(shown, shown.startsWith("进货单") && shown.contains(buyNo) && shown.contains("甲供应商")
                && shown.contains("4个 x 10.00 = 40.00"));
    }

    @Test
    public void aSavedBillIsReadByItsId() {
        // The sale is stored straight into the store with its rows under SaleDetails, and the
        // preview is given only its id.
        JsonObject sale = JsonParser.parseString("{SaleNo:'XS-0009',ContactId:'" + UserLoginInfo.getInstances().getContactId()
                + "',SaleDetails:[{ProductName:'雪碧',SaleCount:'1',SalePrice:'3',SaleAmt:'3'}]}").getAsJsonObject();
        String id = backend.server().store().insert("Sale", "SaleId", sale).get("SaleId").getAsString();
        // BusiId together with the detail class name tells the preview which kind of bill to load.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)
                .putExtra("BusiId", id).putExtra("classType", "com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity");
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, open).setup().get();
        TextView content = (TextView) preview.findViewById(R.id.tv_print_content);
        BackendRule.waitUntil("the saved sale", () -> content.getText().toString().contains("雪碧"));
        // Once the saved bill is loaded, the print button is enabled.
        assertTrue(preview.findViewById(R.id.btn_print).isEnabled());
    }

    @Test
    public void bluetoothOffOrNoBillIsRefused() {
        // A printer counts as chosen, but Bluetooth is off, so printing is refused with a toast
        // before any connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothActivity.isSelectDevice = true;
        BluetoothActivity.defaultDeviceIp = PRINTER;
        // PrintData hands the bill to the preview directly, with no backend load.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)
                .putExtra("PrintData", "{SaleNo:'XS-0002'}");
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, open).setup().get();
        preview.findViewById(R.id.btn_print).performClick();
        assertEquals(preview.getString(R.string.print_bluetooth_off), ShadowToast.getTextOfLatestToast());

        PrintPreviewActivity empty = Robolectric.buildActivity(PrintPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)).setup().get();
        // With neither PrintData nor a bill id, there is nothing to print and the button stays
        // disabled.
        assertFalse(empty.findViewById(R.id.btn_print).isEnabled());
    }

    /** A product of the shop, as the base-data screens store it. */
    private JsonObject product(String shop) {
        return product(shop, "可乐", "P1");
    }

    /** As {@link #product(String)}, under another name and code. */
    private JsonObject product(String shop, String name, String code) {
        // Every product shares the barcode, a 2.50 sale price, unit 瓶 and a stock of 2; only the
        // name and code vary.
        JsonObject p = JsonParser.parseString("{BarCode:'6901234567892',"
                + "ProductSalePrice:'2.50',ProductUnit:'u1',ProductUnitName:'瓶',ProductState:'1',CurStoreCount:'2'}")
                .getAsJsonObject();
        p.addProperty("ProductName", name);
        p.addProperty("ProductCode", code);
        p.addProperty("ContactId", shop);
        // Returns the stored record, whose ProductId the purchase lines reuse.
        return backend.server().store().insert("Product", "ProductId", p);
    }

    /** The labels the screen hands the confirm screen when its print button is tapped. */
    @SuppressWarnings("unchecked")
    private static ArrayList<LabelPrintModel> printedLabels(Activity screen) {
        // Tapping print starts the confirm screen, and the labels travel in a bundle under
        // BUNDLE_LABEL_PRINT.
        screen.findViewById(R.id.tvSelect).performClick();
        Intent toConfirm = shadowOf(screen).getNextStartedActivity();
        // Fails when no screen was started, for example when nothing was picked.
        assertNotNull("nothing to print", toConfirm);
        return (ArrayList<LabelPrintModel>) toConfirm.getBundleExtra("BUNDLE_LABEL_PRINT").getSerializable("printModelArrayList");
    }

    @Test
    public void printsLabelsOfPickedProducts() throws Exception {
        // Logs in first, then stores one product of that shop.
        product(PrintingTesting.logIn(backend.server()));
        // the label screen as the product list's "打印标签" opens it (by class)
        MultiLabelPrintActivity pick = PrintingTesting.open(MultiLabelPrintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiLabelPrintActivity.class));
        BackendRule.waitUntil("the product listed", () -> pick.listData_one.size() == 1);
        // Picks the single listed product by position.
        pick.onItemClick(null, null, 0, 0);
        pick.findViewById(R.id.tvSelect).performClick();
        Activity confirm = PrintingTesting.next(pick, LabelPrintConfirmActivity.class);
        // No label printer is chosen yet, so printing opens the device list.
        confirm.findViewById(R.id.btn_label_print).performClick();
        Intent choose = shadowOf(confirm).getNextStartedActivity();
        assertEquals(WiseActions.Bluetooth_Action, choose.getAction());

        // Taken before the device is picked, for the same reason as in the sale test.
        InputStream sink = printerSink();
        BluetoothActivity list = PrintingTesting.open(BluetoothActivity.class, choose);
        shadowOf((ListView) list.findViewById(R.id.lv_bond_devices)).performItemClick(0);
        // Collects the label job until the marker text the test expects in it.
        String sent = new String(readPrinted(sink, "PRINT 1,"), GBK);
        // The barcode appears quoted, and the price line reads price/unit, 2.50/瓶.
        assertTrue(sent, sent.contains("\"6901234567892\"") && sent.contains("可乐") && sent.contains("2.50/瓶"));
        // The picked device is remembered as the label printer.
        assertEquals(PRINTER, BluetoothActivity.LasePrinterForLabel);
    }

    @Test
    public void pickedLabelsOutliveASearchAndTheFilter() throws Exception {
        String shop = PrintingTesting.logIn(backend.server());
        product(shop, "可乐", "P1");
        product(shop, "雪碧", "P2");
        product(shop, "茶杯", "P3");
        MultiLabelPrintActivity pick = PrintingTesting.open(MultiLabelPrintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiLabelPrintActivity.class));
        // Rows are found by name, since the test does not rely on list order.
        BackendRule.waitUntil("the products listed", () -> pick.listData_one.size() == 3);
        // two picked, then a search lists only the third, and select-all picks it as well
        for (String name : new String[] {"可乐", "雪碧"}) {
            pick.onItemClick(null, null, rowOf(pick.listData_one, name), 0);
        }
        PrintingTesting.click(pick, "搜索");
        ((TitleBarView) pick.findViewById(R.id.titleBar)).getEt_search().setText("茶杯");
        PrintingTesting.click(pick, "搜索");
        BackendRule.waitUntil("the search", () -> pick.listData_one.size() == 1);
        // Select-all picks the one row the search left, alongside the two picked before the
        // search.
        pick.findViewById(R.id.tvSelectAll).performClick();

        // the filter's product class picker, left with back, chooses nothing
        PrintingTesting.forgetStarted(pick);
        PrintingTesting.click(pick, "筛选");
        pick.getWindow().getDecorView().findViewById(R.id.product_class).findViewById(R.id.ll_main).performClick();
        Intent classes = shadowOf(pick).getNextStartedActivity();
        // A cancelled result with no data stands for leaving with back; it must keep the picked
        // labels.
        shadowOf(pick).receiveResult(classes, Activity.RESULT_CANCELED, null);

        ArrayList<String> names = new ArrayList<String>();
        for (LabelPrintModel label : printedLabels(pick)) {
            names.add(label.getProductName());
        }
        // Sorted by String's natural order, that is by UTF-16 code unit: 可 (U+53EF), then 茶
        // (U+8336), then 雪 (U+96EA).
        Collections.sort(names);
        assertEquals(Arrays.asList("可乐", "茶杯", "雪碧"), names);
    }

    /**
     * Matches on the text of ProductName, so a missing name compares as "null"; a name not found
     * fails the test.
     */
    private static int rowOf(java.util.List<java.util.Map<String, Object>> rows, String name) {
        for (int i = 0; i < rows.size(); i++) {
            if (name.equals(String.valueOf(rows.get(i).get("ProductName")))) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void labelsOfALongPurchaseTakeEveryLine() throws Exception {
        String shop = PrintingTesting.logIn(backend.server());
        JsonObject user = backend.server().store().findFirst("User", r -> true);
        JsonObject p = JsonParser.parseString("{SupplierId:'甲供应商',ListData:[]}").getAsJsonObject();
        // Twelve purchase lines, each with its own product, so every label maps to a different
        // product.
        for (int i = 1; i <= 12; i++) {
            JsonObject line = JsonParser.parseString("{ProductUnit:'u1',ProductUnitName:'瓶',BuyCount:'1',BuyPrice:'1.50'}")
                    .getAsJsonObject();
            line.addProperty("ProductName", "商品" + i);
            line.add("ProductId", product(shop, "商品" + i, "P" + i).get("ProductId"));
            p.getAsJsonArray("ListData").add(line);
        }
        p.addProperty("ContactId", shop);
        p.addProperty("LoginUserId", user.get("UserId").getAsString());
        p.addProperty("WarehouseId", user.get("DefaultWarehouseId").getAsString());
        backend.server().action(PurchasesActions.ACT_BUY_SAVE).handle(new Params(p));

        // the purchase's products, all picked at once, printed without scrolling through them
        MultiLabelPrintActivity pick = PrintingTesting.open(MultiLabelPrintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiLabelPrintActivity.class));
        // Switches to the purchase tab, whose rows land in listData_two.
        pick.findViewById(R.id.btnByStock).performClick();
        BackendRule.waitUntil("the purchase listed", () -> !pick.listData_two.isEmpty());
        pick.onItemClick(null, null, 0, 0);
        Activity lines = PrintingTesting.next(pick, MultiLabelPrintForBuyActivity.class);
        TextView print = (TextView) lines.findViewById(R.id.tvSelect);
        // The print button's text shows the number picked, so it waits until it shows 12.
        BackendRule.waitUntil("the lines picked", () -> print.getText().toString().contains("12"));
        // All twelve lines are handed over, not only the rows the list has drawn.
        assertEquals(12, printedLabels(lines).size());
    }

    @Test
    public void aClerkWithoutInStockRightListsPurchases() throws Exception {
        // a clerk of the shop who sees purchase bills but not in-stock bills
        PrintingTesting.register(backend.server(), PrintingTesting.PHONE, PrintingTesting.PASSWORD);
        JsonObject user = backend.server().store().findFirst("User", r -> true);
        JsonArray menus = new JsonArray();
        for (JsonElement menu : user.getAsJsonArray("LoginUserPerm")) {
            // Every menu except the in-stock one is kept, so the user can still see purchase
            // bills.
            if (!BaseActivity.inMenuId.equals(menu.getAsJsonObject().get("MenuId").getAsString())) menus.add(menu);
        }
        JsonObject clerk = new JsonObject();
        clerk.addProperty("IsAdmin", false);
        clerk.add("LoginUserPerm", menus);
        backend.server().store().update("User", user.get("UserId").getAsString(), clerk);
        // Logs in through the login screen so the session carries the trimmed permissions.
        PrintingTesting.logInOn(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                PrintingTesting.PHONE, PrintingTesting.PASSWORD);
        JsonObject p = JsonParser.parseString("{SupplierId:'甲供应商',ListData:[{ProductId:'p',ProductName:'茶杯',"
                + "ProductUnitName:'个',BuyCount:'4',BuyPrice:'10.00'}]}").getAsJsonObject();
        p.addProperty("ContactId", user.get("ContactId").getAsString());
        p.addProperty("LoginUserId", user.get("UserId").getAsString());
        p.addProperty("WarehouseId", user.get("DefaultWarehouseId").getAsString());
        backend.server().action(PurchasesActions.ACT_BUY_SAVE).handle(new Params(p));
        String buyNo = backend.server().store().findFirst("Buy", r -> true).get("BuyNo").getAsString();

        MultiLabelPrintActivity pick = PrintingTesting.open(MultiLabelPrintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiLabelPrintActivity.class));
        pick.findViewById(R.id.btnByStock).performClick();
        // The purchase must appear in the purchase tab even without the in-stock permission.
        BackendRule.waitUntil("the purchase listed", () -> pick.listData_two.stream().anyMatch(r -> buyNo.equals(r.get("BuyNo"))));

        // the filter reset and applied again lists the purchases still
        PrintingTesting.click(pick, "筛选");
        pick.getWindow().getDecorView().findViewById(R.id.clear_btn).performClick();
        // Clearing the filter and applying it reloads the tab; the purchase must still be listed.
        pick.getWindow().getDecorView().findViewById(R.id.finish_btn).performClick();
        BackendRule.waitUntil("the purchase listed again", () -> pick.listData_two.stream().anyMatch(r -> buyNo.equals(r.get("BuyNo"))));
    }

    @Test
    public void labelsOfAPurchaseCarryTheSalePrice() throws Exception {
        String shop = PrintingTesting.logIn(backend.server());
        // The product's sale price is 2.50, while the purchase below buys it at 1.50.
        JsonObject prod = product(shop);
        JsonObject user = backend.server().store().findFirst("User", r -> true);
        JsonObject p = JsonParser.parseString("{SupplierId:'甲供应商',ListData:[{ProductName:'可乐',ProductUnit:'u1',"
                + "ProductUnitName:'瓶',BuyCount:'3',BuyPrice:'1.50'}]}").getAsJsonObject();
        p.getAsJsonArray("ListData").get(0).getAsJsonObject().add("ProductId", prod.get("ProductId"));
        p.addProperty("ContactId", shop);
        p.addProperty("LoginUserId", user.get("UserId").getAsString());
        p.addProperty("WarehouseId", user.get("DefaultWarehouseId").getAsString());
        backend.server().action(PurchasesActions.ACT_BUY_SAVE).handle(new Params(p));

        // the purchase tab of the label screen, then the purchase's products (all picked at once)
        MultiLabelPrintActivity pick = PrintingTesting.open(MultiLabelPrintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiLabelPrintActivity.class));
        pick.findViewById(R.id.btnByStock).performClick();
        BackendRule.waitUntil("the purchase listed", () -> !pick.listData_two.isEmpty());
        // Opens the last listed purchase, the only one this test saved.
        pick.onItemClick(null, null, pick.listData_two.size() - 1, 0);
        Activity lines = PrintingTesting.next(pick, MultiLabelPrintForBuyActivity.class);
        TextView print = (TextView) lines.findViewById(R.id.tvSelect);
        // Sale prices arrive in a private map that is filled asynchronously; the wait needs it
        // non-empty as well as the print button clickable.
        java.lang.reflect.Field prices = MultiLabelPrintForBuyActivity.class.getDeclaredField("salePrices");
        prices.setAccessible(true);
        BackendRule.waitUntil("the lines picked and their sale prices", () -> {
            try {
                return print.isClickable() && !((java.util.Map<?, ?>) prices.get(lines)).isEmpty();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // the rows are drawn (their count fields report the copies)
        ListView rows = ((MultiLabelPrintForBuyActivity) lines).listView;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            rows.getAdapter().getView(i, null, rows);
        }
        print.performClick();
        Intent toConfirm = shadowOf(lines).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        ArrayList<LabelPrintModel> labels = (ArrayList<LabelPrintModel>) toConfirm.getBundleExtra("BUNDLE_LABEL_PRINT")
                .getSerializable("printModelArrayList");
        assertEquals(1, labels.size());
        assertEquals("可乐", labels.get(0).getProductName());
        // The label's print count is the purchase line's BuyCount of 3.
        assertEquals(3, labels.get(0).getPrintCount());
        // The label carries the 2.50 sale price, not the 1.50 purchase price.
        assertTrue(labels.get(0).getSalePrice(), labels.get(0).getSalePrice().contains("2.50"));
    }

    @Test
    public void labelSettingKeepsTheFields() {
        Activity setting = Robolectric.buildActivity(LabelPrintSettingActivity.class).setup().get();
        ((CheckBox) setting.findViewById(R.id.cb_label_form)).setChecked(false);
        ((EditText) setting.findViewById(R.id.et_label_color)).setText("7");
        // A color of 7 is refused with the range message and the screen stays open.
        setting.findViewById(R.id.btn_label_setting_save).performClick();
        assertEquals(setting.getString(R.string.label_print_property_range), ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());

        ((EditText) setting.findViewById(R.id.et_label_color)).setText("3");
        setting.findViewById(R.id.btn_label_setting_save).performClick();
        // A color of 3 is accepted and the screen returns RESULT_OK with the chosen fields.
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Bundle fields = shadowOf(setting).getResultIntent().getBundleExtra("BUNDLE_LABEL_SETTING");
        // One field box was unchecked, so a single false appears among the four saved fields.
        assertEquals(Arrays.asList(true, false, true, true), fields.getSerializable("labelPrintField"));
        // The color is stored under a key that starts with the user suffix.
        assertEquals(3, PreferenceUtils.getInt(BaseActivity.suffix + "colorId", 0));
    }

    @Test
    public void labelServicePrintsOnceConnected() throws Exception {
        // A single label with only a name is enough for the service to build a job.
        LabelPrintModel model = new LabelPrintModel();
        model.setProductName("可乐");
        Bundle bundle = new Bundle();
        bundle.putSerializable("printModelArrayList", new ArrayList<LabelPrintModel>(Collections.singletonList(model)));
        Intent labels = new Intent().putExtra("BUNDLE_LABEL_PRINT", bundle);
        // The shared printer instance points at the bonded device, but no connection has been
        // opened yet.
        PrinterInstance.mPrinter = PrinterInstance.getPrinterInstance(printer, null);
        Robolectric.buildService(LabelPrintService.class, labels).create().startCommand(0, 1);
        // Without an open connection, the service reports failure with a toast.
        BackendRule.waitUntil("the print result", () -> "打印失败".equals(ShadowToast.getTextOfLatestToast()));

        // after a first print (which closed its connection) the label printer is connected anew, as
        // the finished page's connect thread does (a device opens a new socket; see printsASaleFromItsDetail)
        assertTrue(BluetoothActivity.sendBytes(PRINTER, new byte[] {0x1B, 0x40}));
        ShadowBluetoothDevice.reset();
        InputStream sink = printerSink();
        // Opens a connection on the new socket that Robolectric hands out after the reset.
        assertTrue(PrinterInstance.mPrinter.openConnection());
        // A new start id runs the same labels again, now over the open connection.
        Robolectric.buildService(LabelPrintService.class, labels).create().startCommand(0, 2);
        assertTrue(new String(readPrinted(sink, "PRINT 1,"), GBK).contains("可乐"));
        BackendRule.waitUntil("the print result", () -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the printer receives: the sink of the device's serial socket. */
    private InputStream printerSink() throws Exception {
        // Asks for the socket the print code also creates, and returns the shadow's sink of what
        // is written to it.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(BluetoothActivity.SPP_UUID);
        return shadowOf(socket).getOutputStreamSink();
    }

    /** Reads what the print thread writes until the text arrives (15 s at most). */
    private static byte[] readPrinted(InputStream sink, String until) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The deadline is 15000 ms from now.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idles the main looper on each pass so that work the print thread posts to it can
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            int n = sink.available();
            if (n > 0) {
                byte[] buf = new byte[n];
                got.write(buf, 0, sink.read(buf));
                // The whole buffer is decoded each time, so a GBK character split across two reads
                // still matches.
                if (new String(got.toByteArray(), GBK).contains(until)) return got.toByteArray();
            } else {
                // Nothing has arrived yet, so the loop sleeps briefly instead of spinning.
                Thread.sleep(20);
            }
        }
        // On timeout, the failure message shows everything the printer received.
        throw new AssertionError("printer got: " + new String(got.toByteArray(), GBK));
    }
}
