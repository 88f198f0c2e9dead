// Stand-in for the label printer SDK class com.printer.sdk.PrinterInstance (the printer SDK is not
// served by any registry). It talks to the printer over a Bluetooth serial (SPP) connection.
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.util.UUID;

/**
 * Connection to one Bluetooth label printer.
 */
public class PrinterInstance {

    /** Status: the connection failed. */
    private static final int STATUS_CONNECT_FAILED = -2;
    /** Serial port profile of label printers. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The printer instance last handed out. */
    public static PrinterInstance mPrinter;

    private final BluetoothDevice device;
    private final Handler handler;
    private BluetoothSocket socket;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        mPrinter = new PrinterInstance(device, handler);
        return mPrinter;
    }

    /** Opens the connection: a new serial socket to the printer each time. */
    public boolean openConnection() {
        closeConnection();
        try {
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            socket = s;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The printer's status: 0 when connected and ready. */
    public int getCurrentStatus() {
        return socket != null ? 0 : STATUS_CONNECT_FAILED;
    }

    public void closeConnection() {
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        socket = null;
    }

    /**
     * Sends raw printer commands; returns the number of bytes sent, or -1 when the connection is
     * not open or the write fails.
     */
    public int sendBytesData(byte[] data) {
        if (socket == null) return -1;
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return data.length;
        } catch (Exception e) {
            return -1;
        }
    }
}
