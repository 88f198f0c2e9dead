// Stand-in for the label printer SDK class com.printer.sdk.PrinterInstance (the printer SDK is not
// served by any registry). There is no printer driver here: a connection never opens.
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

/**
 * Connection to one Bluetooth label printer.
 */
public class PrinterInstance {

    /** Status: the connection failed. */
    private static final int STATUS_CONNECT_FAILED = -2;

    /** The printer instance last handed out. */
    public static PrinterInstance mPrinter;

    private final BluetoothDevice device;
    private final Handler handler;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        mPrinter = new PrinterInstance(device, handler);
        return mPrinter;
    }

    /** Opens the connection; without a printer driver it never opens. */
    public boolean openConnection() {
        return false;
    }

    /** The printer's status: 0 when connected and ready; the connection never is here. */
    public int getCurrentStatus() {
        return STATUS_CONNECT_FAILED;
    }

    public void closeConnection() {
    }

    /**
     * Sends raw printer commands; returns the number of bytes sent, or -1 when the connection is
     * not open (it never is here).
     */
    public int sendBytesData(byte[] data) {
        return -1;
    }
}
