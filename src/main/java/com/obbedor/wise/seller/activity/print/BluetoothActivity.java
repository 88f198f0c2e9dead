package com.obbedor.wise.seller.activity.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BluetoothListAdapter;
import com.obbedor.wise.seller.labelprint.LabelPrint60;
import com.obbedor.wise.seller.labelprint.LabelPrintModel;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙打印机：列出已配对的蓝牙设备，选中的设备成为默认打印机。
 * Opened with a bill ("PrintData", or the sticky PrintEvent when that extra is empty) it prints the
 * bill on the chosen printer; opened for labels ("printType" 1 with "BUNDLE_LABEL_PRINT") it prints
 * the labels. Other openings (the settings' print entry, PrintSelectListView_Action) only choose
 * the printer and return RESULT_OK. Opened for quick print
 * (PrintImmediatelyActivity_Action) with a printer known, it prints at once without the list.
 */
public class BluetoothActivity extends BaseActivity {

    /** Serial port profile of receipt and label printers. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String PREF_DEVICE = "PRINT_BLUETOOTH_DEVICE";
    private static final String PREF_LABEL_DEVICE = "PRINT_BLUETOOTH_LABEL_DEVICE";

    /** Address of the chosen receipt printer ("" when none). */
    public static String defaultDeviceIp = "";
    /** Whether a printer has been chosen. */
    public static boolean isSelectDevice = false;
    /** Address of the chosen label printer, or null. */
    public static String LasePrinterForLabel = null;

    private final ArrayList<Map<String, Object>> devices = new ArrayList<Map<String, Object>>();
    private BluetoothListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDefaults();
        if (WiseActions.PrintImmediatelyActivity_Action.equals(getIntent().getAction()) && printImmediately()) {
            return;
        }
        setContentView(R.layout.print_bluetooth);
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle(getString(R.string.print_bluetooth_title));
        ListView list = (ListView) findViewById(R.id.lv_bond_devices);
        adapter = new BluetoothListAdapter(this, devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDeviceSelected(devices.get(position));
            }
        });
        loadBondedDevices();
    }

    private static void savePref(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(key, value).apply();
    }

    /** Reads the printers chosen before (kept per user). */
    public static void loadDefaults() {
        if (!isSelectDevice) {
            defaultDeviceIp = PreferenceUtils.getString(suffix + PREF_DEVICE, "");
            isSelectDevice = defaultDeviceIp.length() > 0;
        }
        if (LasePrinterForLabel == null) {
            String label = PreferenceUtils.getString(suffix + PREF_LABEL_DEVICE, "");
            LasePrinterForLabel = label.length() > 0 ? label : null;
        }
    }

    private void loadBondedDevices() {
        devices.clear();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        TextView empty = (TextView) findViewById(R.id.tv_bluetooth_tip);
        if (bt == null || !bt.isEnabled()) {
            empty.setText(R.string.print_bluetooth_off);
            empty.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            return;
        }
        Set<BluetoothDevice> bonded = bt.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("deviceName", device.getName() == null ? device.getAddress() : device.getName());
                item.put("deviceIp", device.getAddress());
                devices.add(item);
            }
        }
        empty.setText(R.string.print_bluetooth_none);
        empty.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void onDeviceSelected(Map<String, Object> item) {
        String address = String.valueOf(item.get("deviceIp"));
        Intent in = getIntent();
        boolean forLabel = in.getIntExtra("printType", 0) == 1;
        if (forLabel) {
            LasePrinterForLabel = address;
            savePref(this, suffix + PREF_LABEL_DEVICE, address);
        } else {
            defaultDeviceIp = address;
            isSelectDevice = true;
            savePref(this, suffix + PREF_DEVICE, address);
        }
        adapter.notifyDataSetChanged();

        if (forLabel) {
            Bundle bundle = in.getBundleExtra("BUNDLE_LABEL_PRINT");
            @SuppressWarnings("unchecked")
            ArrayList<LabelPrintModel> models = bundle == null ? null
                    : (ArrayList<LabelPrintModel>) bundle.getSerializable("printModelArrayList");
            if (models != null && !models.isEmpty()) {
                printLabels(this, address, models);
            }
        } else {
            JSONObject bill = getBill(in);
            if (bill != null) {
                printBytes(this, address, PrintPreviewActivity.buildReceipt(bill, in));
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Quick print ("PrintImmediatelyActivity"): prints the bill straight away on "PrintIP" (a
     * Bluetooth address) or the chosen printer; false when there is no printer to print on.
     */
    private boolean printImmediately() {
        String address = getIntent().getStringExtra("PrintIP");
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            address = isSelectDevice ? defaultDeviceIp : null;
        }
        JSONObject bill = getBill(getIntent());
        if (address == null || address.length() == 0 || bill == null) return false;
        printBytes(this, address, PrintPreviewActivity.buildReceipt(bill, getIntent()));
        setResult(RESULT_OK);
        finish();
        return true;
    }

    /** The bill of the intent: its "PrintData" JSON, else the sticky quick-print event's. */
    static JSONObject getBill(Intent in) {
        String printData = in.getStringExtra("PrintData");
        try {
            if (printData != null && printData.length() > 0) return new JSONObject(printData);
        } catch (Exception e) {
            return null;
        }
        if (printData != null) {
            PrintEvent event = EventBus.getDefault().removeStickyEvent(PrintEvent.class);
            if (event != null) return event.getPrintData();
        }
        return null;
    }

    /**
     * Sends the bytes to the printer at the address over a serial Bluetooth socket, off the main
     * thread; a toast tells how it went.
     */
    public static void printBytes(final Activity act, final String address, final byte[] data) {
        final Handler ui = new Handler(Looper.getMainLooper());
        AndroidUtil.showToastMessage(act, act.getString(R.string.print_printing), Toast.LENGTH_SHORT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = sendBytes(address, data);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtil.showToastMessage(act, act.getString(ok ? R.string.print_success : R.string.print_failed),
                                Toast.LENGTH_SHORT);
                    }
                });
            }
        }, "BluetoothPrint").start();
    }

    /** Connects to the printer, writes the bytes and closes the connection. */
    public static boolean sendBytes(String address, byte[] data) {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null || !bt.isEnabled() || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothSocket socket = null;
        try {
            BluetoothDevice device = bt.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            OutputStream os = socket.getOutputStream();
            os.write(data);
            os.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Prints the labels (LabelPrint60 commands) on the label printer at the address. */
    public static void printLabels(Activity act, String address, ArrayList<LabelPrintModel> models) {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (LabelPrintModel model : models) {
            byte[] one = new LabelPrint60(model).getPrintData();
            all.write(one, 0, one.length);
        }
        printBytes(act, address, all.toByteArray());
    }

    /**
     * Connects the label printer (B11/B50 models, printed through the printer library) and prints
     * the labels on it; the callback hears the connection state and the print result.
     */
    public static void conectPrintDevice(Activity act, BluetoothDevice device, int printSize, int colorId, int sizeId,
                                         ArrayList<LabelPrintModel> models, LPAPI.Callback callback) {
        LasePrinterForLabel = device.getAddress();
        savePref(act, suffix + PREF_LABEL_DEVICE, LasePrinterForLabel);
        final IDzPrinter printer = IDzPrinter.Factory.getInstance();
        printer.init(act, callback);
        final String address = device.getAddress();
        final ArrayList<LabelPrintModel> jobs = new ArrayList<LabelPrintModel>(models);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (printer.connect(address)) {
                    for (LabelPrintModel model : jobs) {
                        printer.print(new LabelPrint60(model).getPrintData(), model);
                    }
                }
            }
        }, "LabelPrint").start();
    }
}
