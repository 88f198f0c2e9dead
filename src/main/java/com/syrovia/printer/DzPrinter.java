/*
 * Keeps one Bluetooth RFCOMM link to a label printer for the whole process. Connecting by name or
 * MAC resolves to a PrinterAddress, closes any other link, opens the socket and reports each state
 * change through setState to the callback stored by init. init must come first or no events reach
 * the app. Printing writes the whole buffer under the same lock that guards socket and address,
 * and an I/O error there drops the link. state is volatile so getPrinterState can read it without
 * locking.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.DzLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * The process's label printer: a Bluetooth serial (SPP) connection to a paired device, the bytes
 * of a print written to its socket.
 */
public class DzPrinter implements IDzPrinter {
    public static final DzLog Log = DzLog.getLog("DzPrinter");

    /** Serial port profile, the service label printers offer. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static boolean supportOldPackage = true;
    private static DzPrinter instance;

    private IActionCallback callback;
    private volatile PrinterState state = PrinterState.Disconnected;
    private PrinterAddress address;
    private BluetoothSocket socket;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized DzPrinter getInstance() {
        if (instance == null) instance = new DzPrinter();
        return instance;
    }

    /**
     * Whether printers with the old (legacy) Bluetooth names are still recognised.
     */
    public static boolean getSupportOldPackage() {
        return supportOldPackage;
    }

    @Override
    public boolean init(Context context, IActionCallback callback) {
        // Replaces any earlier callback. Returns false only when the device has no Bluetooth
        // adapter at all.
        this.callback = callback;
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Lists only bonded devices. LE-only devices are marked BLE and every other type is marked
     * SPP. Returns null when Bluetooth is off, but an empty list when nothing is paired.
     */
    ArrayList<PrinterAddress> getAllPrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        ArrayList<PrinterAddress> printers = new ArrayList<PrinterAddress>();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                printers.add(new PrinterAddress(device.getName(), device.getAddress(),
                        device.getType() == BluetoothDevice.DEVICE_TYPE_LE ? AddressType.BLE : AddressType.SPP));
            }
        }
        return printers;
    }

    @Override
    public boolean connect(String printerName) {
        PrinterAddress found = BluetoothUtils.getPrinterByName(printerName);
        // When no paired name matches, a string that is a valid address (uppercase hex, such as
        // "00:11:22:AA:BB:CC") is used directly, with the MAC also serving as the shown name.
        if (found == null && printerName != null && BluetoothAdapter.checkBluetoothAddress(printerName)) {
            found = new PrinterAddress(printerName, printerName, AddressType.SPP);
        }
        return found != null && connect(found);
    }

    @Override
    public synchronized boolean connect(PrinterAddress printerAddress) {
        if (printerAddress == null) return false;
        // A second connect to the same MAC (compared ignoring case) keeps the live socket instead
        // of reconnecting.
        if (socket != null && address != null && address.macAddress.equalsIgnoreCase(printerAddress.macAddress)
                && state != PrinterState.Disconnected) {
            return true;
        }
        // Only one socket exists at a time. The old printer gets its Disconnected event before the
        // new one reports Connecting.
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        setState(printerAddress, PrinterState.Connecting);
        BluetoothSocket s = null;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(printerAddress.macAddress);
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect() blocks until the RFCOMM link is up or fails.
            s.connect();
            // socket and address are set only on success, so after a failure both stay null.
            socket = s;
            address = printerAddress;
            setState(printerAddress, PrinterState.Connected);
            return true;
        } catch (Exception e) {
            Log.e("", "DzPrinter.connect(%s) failed for %s", printerAddress.macAddress, e.toString());
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            // The state was Connecting here, so this always fires a Disconnected event.
            setState(printerAddress, PrinterState.Disconnected);
            return false;
        }
    }

    @Override
    public synchronized void disconnect() {
        // Without a socket this does nothing and reports nothing.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            // The old address is kept so the event names the printer that was dropped.
            PrinterAddress old = address;
            address = null;
            setState(old, PrinterState.Disconnected);
        }
    }

    @Override
    public PrinterState getPrinterState() {
        return state;
    }

    @Override
    public PrinterInfo getPrinterInfo() {
        // Local copy, because this method is unsynchronized and address can change meanwhile.
        PrinterAddress a = address;
        if (a == null) return null;
        BluetoothUtils.PrinterCapability cap = new BluetoothUtils.PrinterCapability();
        BluetoothUtils.getPrinterType(a.shownName, cap);
        // The DPI comes from a lookup by name. A result of 0 or less becomes 203, while the width
        // is the constant 384.
        return new PrinterInfo(a.shownName, a.macAddress, cap.DPI > 0 ? cap.DPI : 203, 384);
    }

    @Override
    public PrinterAddress getPrinterAddress() {
        return address;
    }

    @Override
    public synchronized boolean print(byte[] data, Object printData) {
        // Captured before writing, so the progress callback still names the printer even if
        // disconnect clears address.
        PrinterAddress a = address;
        // With no link, Failed is reported and the state is left unchanged.
        if (socket == null || data == null) {
            if (callback != null) callback.onPrintProgress(a, printData, PrintProgress.Failed, null);
            return false;
        }
        setState(a, PrinterState.Printing);
        boolean ok;
        try {
            OutputStream os = socket.getOutputStream();
            os.write(data);
            os.flush();
            ok = true;
        } catch (IOException e) {
            Log.e("", "DzPrinter.print() failed for %s", e.toString());
            ok = false;
            // This clears socket and reports Disconnected, so the check below skips restoring
            // Connected.
            disconnect();
        }
        // A successful print produces Connected, then Printing, then Connected, and only then the
        // Success progress.
        if (socket != null) setState(a, PrinterState.Connected);
        if (callback != null) callback.onPrintProgress(a, printData, ok ? PrintProgress.Success : PrintProgress.Failed, null);
        return ok;
    }

    private void setState(PrinterAddress a, PrinterState newState) {
        // Repeated states are dropped, so the callback sees only real changes.
        if (state == newState) return;
        state = newState;
        if (callback != null) callback.onStateChange(a, newState);
    }
}
