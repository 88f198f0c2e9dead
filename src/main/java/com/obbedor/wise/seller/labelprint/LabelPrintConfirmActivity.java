/*
 * Confirms and prints a batch of labels. onCreate takes the models from the intent's bundle and
 * lists each one with its copy count. It shows the total and enables the print button only when
 * that total is above zero. print() prints on the saved label printer through BluetoothActivity;
 * without one, it opens the printer screen with this screen's extras. printText1DBarcode is static
 * and uses none of this state: it builds TSPL commands for one label and sends them to IDzPrinter.
 */
package com.obbedor.wise.seller.labelprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.print.BluetoothActivity;
import com.syrovia.printer.IDzPrinter;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * 标签打印确认：lists the labels of "BUNDLE_LABEL_PRINT" ("printModelArrayList") with their copies
 * and prints them on the chosen label printer; without one the printer list opens first.
 */
public class LabelPrintConfirmActivity extends BaseActivity {

    /** Whether the label printer connection (PrinterInstance.mPrinter) is open. */
    public static boolean isConnected = false;

    /**
     * Starts as an empty list, so the summary loop works when the bundle or the list is missing.
     */
    private ArrayList<LabelPrintModel> models = new ArrayList<LabelPrintModel>();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.label_print_confirm);
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle(getString(R.string.label_print_confirm_title));
        Bundle bundle = getIntent().getBundleExtra("BUNDLE_LABEL_PRINT");
        if (bundle != null && bundle.getSerializable("printModelArrayList") != null) {
            models = (ArrayList<LabelPrintModel>) bundle.getSerializable("printModelArrayList");
        }
        StringBuilder sb = new StringBuilder();
        // Sums the copies of all models. Two labels with 2 and 3 copies give 5. A model set to 0
        // copies adds nothing, and if every model is at 0 the button stays disabled.
        int copies = 0;
        for (LabelPrintModel model : models) {
            sb.append(model.getProductName()).append("  ").append(model.getBarCodeStr())
                    .append("  x").append(model.getPrintCount()).append('\n');
            copies += model.getPrintCount();
        }
        ((TextView) findViewById(R.id.tv_label_list)).setText(sb.toString());
        ((TextView) findViewById(R.id.tv_label_total)).setText(getString(R.string.label_print_total, copies));
        View print = findViewById(R.id.btn_label_print);
        print.setEnabled(copies > 0);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });
    }

    private void print() {
        BluetoothActivity.loadDefaults();
        if (BluetoothActivity.LasePrinterForLabel == null) {
            Intent intent = new Intent(WiseActions.Bluetooth_Action);
            // All extras of this intent, including the label bundle, are copied to the printer
            // screen, so it gets the same models. This screen does not print after that selection.
            intent.putExtras(getIntent());
            intent.putExtra("printType", 1);
            startActivity(intent);
            return;
        }
        BluetoothActivity.printLabels(this, BluetoothActivity.LasePrinterForLabel, models);
    }

    /**
     * Prints one text label with a Code 128 barcode on the connected label printer (IDzPrinter):
     * the header lines, the text lines, the barcode and the footer lines. Copies come from
     * "PRINT_COPIES" of the parameters (1 when absent). False when the printer is not connected or
     * the data could not be sent.
     */
    public static boolean printText1DBarcode(String text, String header, String footer, String barCode,
                                             Bundle param, int labelPrintSize) {
        IDzPrinter printer = IDzPrinter.Factory.getInstance();
        IDzPrinter.PrinterState state = printer.getPrinterState();
        // Null, Disconnected and Connecting count as not connected. Every other state goes on to
        // print.
        if (state == null || state == IDzPrinter.PrinterState.Disconnected || state == IDzPrinter.PrinterState.Connecting) {
            return false;
        }
        // Copies are at least 1. A PRINT_COPIES of 0 or -2 prints one label, as does a missing key
        // or a null Bundle.
        int copies = param == null ? 1 : Math.max(1, param.getInt("PRINT_COPIES", 1));
        StringBuilder sb = new StringBuilder();
        sb.append("SIZE 60 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n");
        // The text starts at 16 dots from the top and left, which is 2 mm at 8 dots per
        // millimetre.
        int y = 16;
        for (String block : new String[]{header, text}) {
            y = appendLines(sb, block, y);
        }
        if (barCode != null && barCode.trim().length() > 0) {
            sb.append("BARCODE 16,").append(y).append(",\"128\",64,1,0,2,2,\"").append(barCode.trim().replace("\"", "")).append("\"\r\n");
            // 100 dots is the 64-dot barcode height plus one 36-dot line of space before the
            // footer.
            y += 100;
        }
        // The returned y is not needed, since nothing is placed after the footer.
        appendLines(sb, footer, y);
        sb.append("PRINT 1,").append(copies).append("\r\n");
        return printer.print(sb.toString().getBytes(Charset.forName("GBK")), text);
    }

    private static int appendLines(StringBuilder sb, String block, int y) {
        if (block == null) return y;
        // Each non-blank line moves y down 36 dots. Blank lines are skipped without moving y. A
        // header of "A\n\nB" from y 16 puts A at 16 and B at 52, and returns 88.
        for (String line : block.split("\n")) {
            if (line.trim().length() == 0) continue;
            sb.append("TEXT 16,").append(y).append(",\"TSS24.BF2\",0,1,1,\"").append(line.replace("\"", "'")).append("\"\r\n");
            y += 36;
        }
        return y;
    }
}
