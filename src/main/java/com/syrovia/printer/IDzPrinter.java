package com.syrovia.printer;

import android.content.Context;

import java.util.ArrayList;

/**
 * A label printer reached over Bluetooth: its address, state, print progress and the calls the
 * app makes on it. Factory gives the one printer of the process (DzPrinter).
 */
public interface IDzPrinter {
    enum AddressType {
        SPP, BLE, DUAL, WiFi
    }

    enum PrinterState {
        Disconnected, Connecting, Connected, Connected2, Printing, Working
    }

    enum PrintProgress {
        Connected, StartCopy, DataEnded, Success, Failed
    }

    enum ProgressInfo {
        DeviceConnecting, DeviceConnected, DataSending, DataSent
    }

    /**
     * A printer the phone knows: the name shown for it, its MAC address and how it is reached.
     */
    class PrinterAddress {
        public final String shownName;
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String shownName, String macAddress, AddressType addressType) {
            this.shownName = shownName;
            this.macAddress = macAddress;
            this.addressType = addressType;
        }

        @Override
        public String toString() {
            return shownName + " (" + macAddress + ")";
        }
    }

    /**
     * What is known of a connected printer.
     */
    class PrinterInfo {
        public final String deviceName;
        public final String deviceAddress;
        public final int deviceDPI;
        public final int deviceWidth;

        public PrinterInfo(String deviceName, String deviceAddress, int deviceDPI, int deviceWidth) {
            this.deviceName = deviceName;
            this.deviceAddress = deviceAddress;
            this.deviceDPI = deviceDPI;
            this.deviceWidth = deviceWidth;
        }
    }

    /**
     * Receives the printer's connection state and print progress (called off the main thread).
     */
    interface IActionCallback {
        void onStateChange(PrinterAddress address, PrinterState state);

        void onProgressInfo(ProgressInfo info, Object addiInfo);

        void onPrinterDiscovery(PrinterAddress address, PrinterInfo info);

        void onPrintProgress(PrinterAddress address, Object printData, PrintProgress progress, Object addiInfo);
    }

    final class Factory {
        private Factory() {
        }

        public static IDzPrinter getInstance() {
            return DzPrinter.getInstance();
        }

        /**
         * The paired (bonded) Bluetooth devices as printer addresses; null when Bluetooth is off
         * or missing.
         */
        public static ArrayList<PrinterAddress> getAllPrinters() {
            return DzPrinter.getInstance().getAllPrinters();
        }
    }

    boolean init(Context context, IActionCallback callback);

    /**
     * Connects to the printer given by MAC address or name (see BluetoothUtils.getPrinterByName).
     */
    boolean connect(String printerName);

    boolean connect(PrinterAddress address);

    void disconnect();

    PrinterState getPrinterState();

    PrinterInfo getPrinterInfo();

    PrinterAddress getPrinterAddress();

    /**
     * Sends raw bytes to the connected printer and reports Success/Failed to the callback.
     */
    boolean print(byte[] data, Object printData);
}
