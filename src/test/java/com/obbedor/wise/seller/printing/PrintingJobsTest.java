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
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.backend.PrintingActions;
import stubs.backend.SalesActions;

/**
 * Printing jobs: barcode images from text; a bill printed from the print preview on a paired
 * Bluetooth printer (the bytes on the printer's socket); labels set up and printed from the label
 * screens, the label service refusing without a connected printer, and the stand-in's label prices.
 * Robolectric's Bluetooth shadows play the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingJobsTest {

    private static final String PRINTER = "00:11:22:33:44:55";
    private static final Charset GBK = Charset.forName("GBK");

    @Rule
    public BackendRule backend = new BackendRule();

    private BluetoothDevice printer;

    @Before
    public void pairPrinter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothActivity.isSelectDevice = false;
        BluetoothActivity.defaultDeviceIp = "";
        BluetoothActivity.LasePrinterForLabel = null;
        printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("Printer58");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    @Test
    public void encodesBarcodeAndQrCode() {
        EncodeResult bar = new BarcodeEncoder().encode("6901234567892", 300, 80);
        assertNotNull(bar.matrix);
        Bitmap image = BaseEncoder.createL1Bitmap(bar.matrix, 80);
        assertEquals(80, image.getHeight());
        EncodeResult qr = new QRCodeEncoder().encode("https://example.invalid/bill/1", 200, 200);
        assertNotNull(qr.matrix);
        assertTrue(qr.matrix.getWidth() <= 200 && qr.matrix.getWidth() > 0);
    }

    @Test
    public void printsABillFromThePreview() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)
                .putExtra("PrintData", "{SaleNo:'XS-0001',ClientName:'张三',TotalAmt:'7.50',"
                        + "SaleDetails:[{ProductName:'可乐',SaleCount:'3',UnitName:'瓶',SalePrice:'2.50',SaleAmt:'7.50'}]}")
                .putExtra("classType", "SaleDetailActivity").putExtra("Type", "1");
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, open).setup().get();
        String shown = ((TextView) preview.findViewById(R.id.tv_print_content)).getText().toString();
        assertTrue(shown, shown.contains("销售单") && shown.contains("XS-0001") && shown.contains("可乐"));

        // no printer chosen yet: the printer list opens with the bill
        preview.findViewById(R.id.btn_print).performClick();
        Intent choose = shadowOf(preview).getNextStartedActivity();
        assertEquals(WiseActions.Bluetooth_Action, choose.getAction());

        InputStream sink = printerSink();
        BluetoothActivity list = Robolectric.buildActivity(BluetoothActivity.class, choose).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.lv_bond_devices);
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);

        String sent = new String(readPrinted(sink, "7.50"), GBK);
        assertTrue(sent, sent.startsWith("\u001B@") && sent.contains("XS-0001") && sent.contains("可乐")
                && sent.contains("3瓶 x 2.50 = 7.50"));
        assertEquals(PRINTER, BluetoothActivity.defaultDeviceIp);
        assertTrue(list.isFinishing());
    }

    @Test
    public void aSavedBillIsReadByItsId() {
        new SalesActions().register(backend.server());
        JsonObject sale = JsonParser.parseString("{SaleNo:'XS-0009',ContactId:'" + UserLoginInfo.getInstances().getContactId()
                + "',SaleDetails:[{ProductName:'雪碧',SaleCount:'1',SalePrice:'3',SaleAmt:'3'}]}").getAsJsonObject();
        String id = backend.server().store().insert("Sale", "SaleId", sale).get("SaleId").getAsString();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)
                .putExtra("BusiId", id).putExtra("classType", "com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity");
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, open).setup().get();
        TextView content = (TextView) preview.findViewById(R.id.tv_print_content);
        BackendRule.waitUntil("the saved sale", () -> content.getText().toString().contains("雪碧"));
        assertTrue(preview.findViewById(R.id.btn_print).isEnabled());
    }

    @Test
    public void bluetoothOffOrNoBillIsRefused() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothActivity.isSelectDevice = true;
        BluetoothActivity.defaultDeviceIp = PRINTER;
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)
                .putExtra("PrintData", "{SaleNo:'XS-0002'}");
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, open).setup().get();
        preview.findViewById(R.id.btn_print).performClick();
        assertEquals(preview.getString(R.string.print_bluetooth_off), ShadowToast.getTextOfLatestToast());

        PrintPreviewActivity empty = Robolectric.buildActivity(PrintPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)).setup().get();
        assertFalse(empty.findViewById(R.id.btn_print).isEnabled());
    }

    @Test
    public void printsLabels() throws Exception {
        LabelPrintModel model = new LabelPrintModel();
        model.setProductName("可乐");
        model.setBarCodeStr("6901234567892");
        model.setSalePrice("¥2.50");
        model.setProductUnitName("瓶");
        model.setPrintCount(2);
        ArrayList<LabelPrintModel> models = new ArrayList<LabelPrintModel>(Collections.singletonList(model));
        Bundle bundle = new Bundle();
        bundle.putSerializable("printModelArrayList", models);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LabelPrintConfirmActivity.class)
                .putExtra("printType", 1).putExtra("BUNDLE_LABEL_PRINT", bundle);
        Activity confirm = Robolectric.buildActivity(LabelPrintConfirmActivity.class, open).setup().get();
        confirm.findViewById(R.id.btn_label_print).performClick();
        Intent choose = shadowOf(confirm).getNextStartedActivity();
        assertEquals(WiseActions.Bluetooth_Action, choose.getAction());

        InputStream sink = printerSink();
        BluetoothActivity list = Robolectric.buildActivity(BluetoothActivity.class, choose).setup().get();
        shadowOf((ListView) list.findViewById(R.id.lv_bond_devices)).performItemClick(0);
        String sent = new String(readPrinted(sink, "PRINT 1,2"), GBK);
        assertTrue(sent, sent.contains("\"6901234567892\"") && sent.contains("可乐") && sent.contains("\uFFE52.50/瓶"));
        assertEquals(PRINTER, BluetoothActivity.LasePrinterForLabel);
    }

    @Test
    public void labelSettingKeepsTheFields() {
        Activity setting = Robolectric.buildActivity(LabelPrintSettingActivity.class).setup().get();
        ((CheckBox) setting.findViewById(R.id.cb_label_form)).setChecked(false);
        ((EditText) setting.findViewById(R.id.et_label_color)).setText("7");
        setting.findViewById(R.id.btn_label_setting_save).performClick();
        assertEquals(setting.getString(R.string.label_print_property_range), ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());

        ((EditText) setting.findViewById(R.id.et_label_color)).setText("3");
        setting.findViewById(R.id.btn_label_setting_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Bundle fields = shadowOf(setting).getResultIntent().getBundleExtra("BUNDLE_LABEL_SETTING");
        assertEquals(Arrays.asList(true, false, true, true), fields.getSerializable("labelPrintField"));
        assertEquals(3, PreferenceUtils.getInt(BaseActivity.suffix + "colorId", 0));
    }

    @Test
    public void labelServiceWithoutPrinterFails() {
        LabelPrintModel model = new LabelPrintModel();
        model.setProductName("可乐");
        Bundle bundle = new Bundle();
        bundle.putSerializable("printModelArrayList", new ArrayList<LabelPrintModel>(Collections.singletonList(model)));
        PrinterInstance.mPrinter = PrinterInstance.getPrinterInstance(printer, null);
        Robolectric.buildService(LabelPrintService.class,
                new Intent().putExtra("BUNDLE_LABEL_PRINT", bundle)).create().startCommand(0, 1);
        BackendRule.waitUntil("the print result", () -> "打印失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void salePricesForLabelsComeFromStoredProducts() throws Exception {
        new PrintingActions().register(backend.server());
        JsonObject product = new JsonObject();
        product.addProperty("ProductSalePrice", "2.50");
        product.addProperty("ContactId", "shop");
        String id = backend.server().store().insert("Product", "ProductId", product).get("ProductId").getAsString();
        JsonObject ask = JsonParser.parseString("{ContactId:'shop',ProdouctIds:[{ProductId:'" + id + "',UnitId:'u1'},"
                + "{ProductId:'nope',UnitId:'u1'}]}").getAsJsonObject();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendRule.PORT + "/"
                + PrintingActions.ACT_SALE_PRICE_BY_PRODUCT_IDS).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(ask.toString().getBytes(StandardCharsets.UTF_8));
        JsonArray rows = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("Data");
        assertEquals(1, rows.size());
        assertEquals("2.50", rows.get(0).getAsJsonObject().get("SalePrice").getAsString());
        assertEquals("u1", rows.get(0).getAsJsonObject().get("UnitId").getAsString());
    }

    /** What the printer receives: the sink of the device's serial socket. */
    private InputStream printerSink() throws Exception {
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(BluetoothActivity.SPP_UUID);
        return shadowOf(socket).getOutputStreamSink();
    }

    /** Reads what the print thread writes until the text arrives (15 s at most). */
    private static byte[] readPrinted(InputStream sink, String until) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = sink.available();
            if (n > 0) {
                byte[] buf = new byte[n];
                got.write(buf, 0, sink.read(buf));
                if (new String(got.toByteArray(), GBK).contains(until)) return got.toByteArray();
            } else {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("printer got: " + new String(got.toByteArray(), GBK));
    }
}
