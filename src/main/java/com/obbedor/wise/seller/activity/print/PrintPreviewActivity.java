/*
 * Builds a bill's receipt once and uses it twice: as text in the preview and as ESC/POS bytes for
 * the printer. onCreate shows the bill the intent carries. When there is none but a "BusiId" is
 * given, loadBill starts a query whose answer handle passes to showBill. showBill stores the bill
 * in the shared field and enables the print button only when a bill is present. print resolves a
 * printer address and sends buildReceipt's bytes, which wrap the same receiptLines the preview
 * shows.
 */
package com.obbedor.wise.seller.activity.print;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.BuyOrderBusiness;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 打印预览：shows the bill of "PrintData" (or, for a bill just saved, the one "BusiId" names, read
 * as its detail screen reads it) as the receipt will print, and prints it as ESC/POS
 * bytes on the Bluetooth printer ("PrintIP" when given, else the chosen default; without one the
 * printer list opens and prints after the choice).
 */
public class PrintPreviewActivity extends BaseActivity {

    /** Characters per line of a 58 mm receipt. */
    public static final int LINE_CHARS = 32;

    /**
     * Pairs of bill key and printed label. Keys that share a label sit next to each other, so
     * addFields prints only the first of them present. For example, a bill with SaleNo and IONo
     * prints just "单号：" plus the SaleNo value.
     */
    private static final String[][] HEAD_FIELDS = {
            {"BillNo", "单号"}, {"SaleNo", "单号"}, {"SaleOrderNo", "单号"}, {"PurchasedNo", "单号"},
            {"BuyNo", "单号"}, {"IONo", "单号"}, {"ReceiveNo", "单号"}, {"PayNo", "单号"},
            {"BillDate", "日期"}, {"SaleDate", "日期"}, {"CreateDate", "日期"},
            {"ClientName", "客户"}, {"SupplierName", "供应商"}, {"ContactName", "往来单位"},
            {"WarehouseName", "仓库"}, {"BusiUserName", "经手人"}, {"CreateUserName", "制单人"}};
    /**
     * Same rule as the head fields: TotalAmt, BillAmt and SaleAmt share one "合计" line, and ReceAmt
     * and RealAmt share one "实收" line. AfterTaxAmt and PayAmt have their own labels.
     */
    private static final String[][] TOTAL_FIELDS = {
            {"TotalAmt", "合计"}, {"BillAmt", "合计"}, {"SaleAmt", "合计"}, {"AfterTaxAmt", "税后合计"},
            {"DisAmt", "优惠"}, {"ReceAmt", "实收"}, {"RealAmt", "实收"}, {"PayAmt", "实付"},
            {"Remark", "备注"}};
    /**
     * Lookup orders for each product line; first() takes the first key with a usable value.
     */
    private static final String[] NAME_KEYS = {"ProductName", "Name"};
    private static final String[] COUNT_KEYS = {"ProductCount", "Count", "Qty", "Quantity", "SaleCount", "BuyCount"};
    private static final String[] PRICE_KEYS = {"Price", "SalePrice", "BuyPrice", "UnitPrice"};
    private static final String[] AMT_KEYS = {"Amt", "ProductAmt", "SaleAmt", "BuyAmt", "TotalAmt"};
    private static final String[] UNIT_KEYS = {"UnitName", "ProductUnitName"};

    /**
     * Null until showBill sets it. It is protected so subclasses see the same bill.
     */
    protected JSONObject bill;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_preview);
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle(getString(R.string.print_preview_title));
        findViewById(R.id.btn_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });
        // The bill is shown first. The id query runs only when no bill came with the intent, so an
        // intent that carries both never triggers a query.
        showBill(BluetoothActivity.getBill(getIntent()));
        String busiId = getIntent().getStringExtra("BusiId");
        if (bill == null && busiId != null && busiId.length() > 0) {
            loadBill(String.valueOf(getIntent().getStringExtra("classType")), busiId);
        }
    }

    private void showBill(JSONObject loaded) {
        bill = loaded;
        TextView content = (TextView) findViewById(R.id.tv_print_content);
        findViewById(R.id.btn_print).setEnabled(bill != null);
        if (bill == null) {
            content.setText(R.string.print_no_data);
        } else {
            content.setText(String.join("\n", receiptLines(bill, getIntent())));
        }
    }

    /**
     * A bill just saved is passed by id ("BusiId"): it is read with the query of the detail screen
     * that "classType" names.
     */
    private void loadBill(String classType, String id) {
        try {
            // Order matters because contains() also matches longer names. "SaleReturn" and
            // "SaleOrder" must be tested before "Sale", and "PurchasedOrder" before "Purchased". A
            // classType that matches nothing, including "null" from a missing extra, sends no
            // query, and the preview stays at no data.
            if (classType.contains("SaleReturn")) {
                new SaleAndStorageBusiness(this).querySaleReturnById(id);
            } else if (classType.contains("SaleOrder")) {
                new SaleOrderBusiness(this).querySaleOrderById(id, "", "");
            } else if (classType.contains("Sale")) {
                new SaleAndStorageBusiness(this).querySaleById(id, "", "");
            } else if (classType.contains("PurchasedOrder")) {
                new BuyOrderBusiness(this).queryBuyOrderById(id, "");
            } else if (classType.contains("Purchased")) {
                new SaleAndStorageBusiness(this).queryBuyById(id, "");
            } else if (classType.contains("IOIn")) {
                new IOBusiness(this).queryIOInDetail("1", id);
            } else if (classType.contains("IOOut")) {
                new IOBusiness(this).queryIOOutDetail("1", id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType type) {
        // Any successful BusinessData answer that has a Data object becomes the shown bill.
        // Otherwise the server's message is toasted, falling back to the no-data text when the
        // answer has no message.
        if (!(data instanceof BusinessData)) return;
        JSONObject answer = ((BusinessData) data).getData();
        if (answer == null) return;
        if (answer.optBoolean(BusinessData.RP_IsSuccess) && answer.optJSONObject(BusinessData.PARAM_DATA) != null) {
            showBill(answer.optJSONObject(BusinessData.PARAM_DATA));
        } else {
            AndroidUtil.showToastMessage(this, answer.optString(BusinessData.RP_Message, getString(R.string.print_no_data)), Toast.LENGTH_SHORT);
        }
    }

    protected void print() {
        String address = getIntent().getStringExtra("PrintIP");
        // The "PrintIP" extra is used only when it passes the platform's Bluetooth address format
        // check. Otherwise the saved default is loaded and used only if a device was selected.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            BluetoothActivity.loadDefaults();
            address = BluetoothActivity.isSelectDevice ? BluetoothActivity.defaultDeviceIp : null;
        }
        if (address == null || address.length() == 0) {
            // No printer chosen yet: the printer list prints the bill once one is picked.
            Intent choose = new Intent(WiseActions.Bluetooth_Action);
            // All of this screen's extras go along, so the printer list can build the same
            // receipt, with the header, footer and classType, once a device is picked.
            choose.putExtras(getIntent());
            choose.putExtra("PrintData", bill.toString());
            startActivity(choose);
            return;
        }
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth, or with it switched off, only shows the toast and sends
        // nothing.
        if (bt == null || !bt.isEnabled()) {
            AndroidUtil.showToastMessage(this, getString(R.string.print_bluetooth_off), Toast.LENGTH_SHORT);
            return;
        }
        BluetoothActivity.printBytes(this, address, buildReceipt(bill, getIntent()));
    }

    /** The receipt's title: the "header" extra, else the bill kind named by "classType". */
    static String title(Intent in) {
        String header = in.getStringExtra("header");
        if (header != null && header.trim().length() > 0) return header.trim();
        // String.valueOf turns a missing extra into "null", which matches no test below and gives
        // "单据".
        String type = String.valueOf(in.getStringExtra("classType"));
        // Tests run from most to least specific because the shorter names are contained in the
        // longer ones. For example, "SaleOrder" would otherwise match "Sale", and
        // "PurchasedReturn" would match "Purchase".
        if (type.contains("SaleOrder")) return "销售订单";
        if (type.contains("SaleReturn")) return "销售退货单";
        if (type.contains("Sale")) return "销售单";
        if (type.contains("PurchasedReturn") || type.contains("BuyReturn")) return "进货退货单";
        if (type.contains("Purchase") || type.contains("Buy")) return "进货单";
        if (type.contains("IOOut")) return "出库单";
        if (type.contains("IOIn")) return "入库单";
        return "单据";
    }

    /** The receipt as text lines: title, head fields, one block per product, totals, footer. */
    public static List<String> receiptLines(JSONObject bill, Intent in) {
        List<String> lines = new ArrayList<String>();
        lines.add(title(in));
        addFields(lines, bill, HEAD_FIELDS);
        String warehouse = in.getStringExtra("WarehouseName");
        // The warehouse extra is printed only when the bill has no WarehouseName of its own, so
        // that line never appears twice.
        if (warehouse != null && warehouse.length() > 0 && bill.optString("WarehouseName").length() == 0) {
            lines.add("仓库：" + warehouse);
        }
        lines.add(repeat('-', LINE_CHARS));
        // Every top-level value that is a JSON array is treated as a product list, whatever its
        // key. Items without a name are skipped.
        Iterator<String> keys = bill.keys();
        while (keys.hasNext()) {
            JSONArray items = bill.optJSONArray(keys.next());
            if (items == null) continue;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String name = first(item, NAME_KEYS);
                if (name.length() == 0) continue;
                lines.add(name);
                String unit = first(item, UNIT_KEYS);
                // For example,
                // {"ProductName":"Tea","Qty":"2","UnitName":"box","Price":"5","Amt":"10"} gives
                // "Tea" and then "  2box x 5 = 10". Any missing part is left blank.
                lines.add("  " + first(item, COUNT_KEYS) + unit + " x " + first(item, PRICE_KEYS)
                        + " = " + first(item, AMT_KEYS));
            }
        }
        lines.add(repeat('-', LINE_CHARS));
        addFields(lines, bill, TOTAL_FIELDS);
        String footer = in.getStringExtra("footer");
        if (footer != null && footer.trim().length() > 0) lines.add(footer.trim());
        return lines;
    }

    /**
     * The receipt as ESC/POS bytes (GBK text): initialise, centred double-size title, the other
     * lines left aligned, feed and cut.
     */
    public static byte[] buildReceipt(JSONObject bill, Intent in) {
        Charset gbk = Charset.forName("GBK");
        // The title is always element 0 because receiptLines adds it first. The loop below
        // therefore starts at 1.
        List<String> lines = receiptLines(bill, in);
        // GBK has no yen sign (U+00A5); the printer's font prints the full-width one.
        for (int i = 0; i < lines.size(); i++) lines.set(i, lines.get(i).replace('\u00A5', '\uFFE5'));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[]{0x1B, 0x40});                 // ESC @ initialise
        write(out, new byte[]{0x1B, 0x61, 0x01});           // ESC a 1 centre
        write(out, new byte[]{0x1D, 0x21, 0x11});           // GS ! double width and height
        write(out, (lines.get(0) + "\n").getBytes(gbk));
        write(out, new byte[]{0x1D, 0x21, 0x00});           // GS ! normal size
        write(out, new byte[]{0x1B, 0x61, 0x00});           // ESC a 0 left
        for (int i = 1; i < lines.size(); i++) {
            write(out, (lines.get(i) + "\n").getBytes(gbk));
        }
        write(out, new byte[]{0x1B, 0x64, 0x03});           // ESC d 3 feed three lines
        write(out, new byte[]{0x1D, 0x56, 0x42, 0x00});     // GS V B 0 cut
        return out.toByteArray();
    }

    private static void addFields(List<String> lines, JSONObject bill, String[][] fields) {
        String lastLabel = null;
        for (String[] field : fields) {
            String value = bill.optString(field[0], "");
            // Values that are empty or read as the text "null" are skipped. A label equal to the
            // last one added is also skipped, which collapses the alternative keys for one label.
            if (value.length() == 0 || "null".equals(value) || field[1].equals(lastLabel)) continue;
            lines.add(field[1] + "：" + value);
            lastLabel = field[1];
        }
    }

    private static String first(JSONObject item, String[] keys) {
        for (String key : keys) {
            String value = item.optString(key, "");
            // Returns "" when no key has a usable value, so callers can concatenate without null
            // checks.
            if (value.length() > 0 && !"null".equals(value)) return value;
        }
        return "";
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        // This three-argument write of ByteArrayOutputStream declares no IOException, so the
        // callers need no try block.
        out.write(bytes, 0, bytes.length);
    }
}
