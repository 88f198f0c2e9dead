/*
 * Static helpers built on the default Android BluetoothAdapter: they read adapter state, look up
 * devices, drive pairing through reflection, close sockets, and classify printers by their
 * advertised names. Classification reads the digit mark after the last '-' in a name, checks its
 * check digit, and maps it to a Bluetooth mode. It can also fill in a PrinterCapability with WiFi
 * and DPI. isPrinterDevice and getBondedPrinters build on that result. A separate 6-character
 * base-36 mark is decoded by getMarkCapability and cross-checked against a name by isNameMatched.
 * Most adapter calls swallow errors and return false, null, empty or default values.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.R;
import com.syrovia.view.DzResource;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils {
    public static final DzLog Log = DzLog.getLog("Bluetooth.Utils");

    // Names of legacy printers.
    public static String LegacyPrinterNames = DzResource.getString(R.string.DzPrinter_legacy_printer_names);

    /**
     * The standard Serial Port Profile service UUID.
     */
    public static final UUID BLUETOOTH_SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * LSPP comes only from the legacy name list; SPP, Dual and BLE come from a digit mark or a
     * base-36 mark.
     */
    public enum PrinterType {
        None,    // Not a printer device.
        LSPP,    // Legacy printer protocol.

        SPP,     // Based on Serial Port Profile (SPP).
        BLE,     // Based on Bluetooth Low Energy (BLE).
        Dual     // Based on Dual mode (SPP + BLE).
    }

    /**
     * The defaults (no Bluetooth type, no WiFi, 203 DPI) are also what getPrinterType writes for
     * marks shorter than 9 digits.
     */
    public static class PrinterCapability {
        public PrinterType Bluetooth = PrinterType.None;
        public boolean WiFi = false;
        public int DPI = 203;

        public boolean equals(PrinterCapability o) {
            // Compares all three fields; a null argument gives false.
            return o != null && Bluetooth == o.Bluetooth && WiFi == o.WiFi && DPI == o.DPI;
        }
    }

    /**
     * 蓝牙是否已经打开
     */
    public static boolean isAdapterEnabled() {
        // Stays false when there is no adapter or the query throws.
        boolean isEnabled = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.isEnabled();
            }
        } catch (Throwable t) {
            Log.e("", "BluetoothUtils.isAdapterEnabled() failed for %s", t.toString());
        }
        return isEnabled;
    }

    /**
     * 获取已经配对好的蓝牙设备
     */
    public static Set<BluetoothDevice> getBondedDevices() {
        // Returns null, not an empty set, when there is no adapter or the call fails, so callers
        // must check for null, as getBondedPrinters does.
        Set<BluetoothDevice> bondedDevices = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.getBondedDevices();
            }
        } catch (Throwable t) {
            Log.e("", "BluetoothUtils.getBondedDevices() failed for %s", t.toString());
        }

        return bondedDevices;
    }

    /**
     * 获取已经配对好的打印机设备
     */
    public static Set<BluetoothDevice> getBondedPrinters() {
        Set<BluetoothDevice> bondedDevices = getBondedDevices();
        // Always a new set, which is empty when no adapter or no printer is found.
        Set<BluetoothDevice> bondedPrinters = new HashSet<BluetoothDevice>();
        if (bondedDevices != null) {
            for (Iterator<BluetoothDevice> i = bondedDevices.iterator(); i.hasNext(); ) {
                BluetoothDevice device = i.next();
                // Filters on the device name alone, through getPrinterType with the legacy list
                // enabled.
                if (isPrinterDevice(device)) {
                    bondedPrinters.add(device);
                }
            }
        }
        return bondedPrinters;
    }

    /**
     * 通过地址获取远程设备
     */
    public static BluetoothDevice getRemoteDevice(String deviceAddress) {
        BluetoothDevice device = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // A null adapter skips this call and yields null.
                return getRemoteDevice(adapter, deviceAddress);
            }
        } catch (Throwable t) {
            Log.e("", "BluetoothUtils.getRemoteDevice(%s) failed for %s", deviceAddress, t.toString());
        }
        return device;
    }

    /**
     * 通过蓝牙适配器配接器中获取远程设备
     */
    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String deviceAddress) {
        BluetoothDevice device = null;
        if (adapter != null) {
            try {
                // The platform rejects a malformed address with an exception; it is logged here
                // and the method returns null.
                device = adapter.getRemoteDevice(deviceAddress);
            } catch (Exception e) {
                Log.e("", "BluetoothUtils.getRemoteDevice(.., %s) failed for %s", deviceAddress, e.toString());
            }
        }
        return device;
    }

    /**
     * 通过地址获取设备的名称
     */
    public static String getDeviceName(String deviceAddress) {
        // The default adapter may be null; the overload then gets no device and returns "".
        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), deviceAddress);
    }

    public static String getDeviceName(BluetoothAdapter adapter, String deviceAddress) {
        try {
            BluetoothDevice device = getRemoteDevice(adapter, deviceAddress);
            // A missing device or any exception gives "".
            return device == null ? "" : device.getName();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 通过指定的蓝牙设备的地址获取设备的绑定状态
     */
    public static int getDeviceBondState(String deviceAddress) {
        return getDeviceBondState(BluetoothAdapter.getDefaultAdapter(), deviceAddress);
    }

    /**
     * 指定蓝牙适配器的指定设备地址获取设备的配接状态
     */
    public static int getDeviceBondState(BluetoothAdapter adapter, String deviceAddress) {
        // BOND_NONE is returned when the adapter or device is missing or the query throws.
        int bondState = BluetoothDevice.BOND_NONE;
        try {
            BluetoothDevice device = getRemoteDevice(adapter, deviceAddress);
            if (device != null) {
                bondState = device.getBondState();
            }
        } catch (Throwable e) {
        }
        return bondState;
    }

    /**
     * 创建蓝牙设备的连接
     */
    public static boolean createBond(BluetoothDevice device) {
        boolean result = false;
        try {
            // The method is looked up by name at run time. A null device, a missing method or a
            // null result all end in the catch, so the method returns false.
            Method m = device.getClass().getMethod("createBond");
            result = (Boolean) m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 移除指定设备的连接
     */
    public static boolean removeBond(BluetoothDevice device) {
        boolean result = false;
        try {
            Method m = device.getClass().getMethod("removeBond");
            result = (Boolean) m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置指定的设备的连接钥匙
     */
    public static boolean setPin(BluetoothDevice device, String pin) {
        try {
            // A null pin throws inside the try, so the method returns false.
            byte[] b = pin.getBytes("UTF-8");
            return setPin(device, b);
        } catch (Exception e) {
        }
        return false;
    }


    public static boolean setPin(BluetoothDevice device, byte[] pin) {
        boolean result = false;
        try {
            Method m = device.getClass().getMethod("setPin", byte[].class);
            // The byte array is wrapped so that invoke passes it as the one byte[] argument.
            result = (Boolean) m.invoke(device, new Object[]{pin});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public static boolean cancelPairingUserInput(BluetoothDevice device) {
        boolean result = false;
        try {
            // Same reflective pattern as createBond: any failure gives false.
            Method m = device.getClass().getMethod("cancelPairingUserInput");
            result = (Boolean) m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public static boolean cancelBondProcess(BluetoothDevice device) {
        boolean result = false;
        try {
            // Same reflective pattern as createBond: any failure gives false.
            Method m = device.getClass().getMethod("cancelBondProcess");
            result = (Boolean) m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 关闭蓝牙的socket
     */
    public static void closeSocket(BluetoothSocket s) {
        // The input stream, the output stream and then the socket are each closed in their own
        // try, so one failure does not skip the rest; a null socket is ignored.
        if (s != null) {
            try {
                s.getInputStream().close();
            } catch (Throwable e) {
            }
            try {
                s.getOutputStream().close();
            } catch (Throwable e) {
            }
            try {
                s.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 取消扫描的蓝牙的设备
     */
    public static void cancelDiscovery() {
        try {
            // 获取蓝牙适配器
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // Cancels only when a scan is running; any error is swallowed.
                if (adapter.isDiscovering()) {// 扫描蓝牙设备
                    adapter.cancelDiscovery();// 停止扫描
                }
            }
        } catch (Throwable t) {
        }
    }

    public static final int BOND_PAIRING_REQUEST = 10000;
    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    public static String getPrinterModel(String deviceName) {
        if (!android.text.TextUtils.isEmpty(deviceName)) {
            // Strips the suffix from the last '-' onward: "P1-12345678" gives "P1". A name with no
            // '-', or with '-' only at index 0, comes back unchanged, as do null and empty.
            int pos = deviceName.lastIndexOf('-');
            if (pos > 0) return deviceName.substring(0, pos);
        }
        return deviceName;
    }

    public static PrinterType getPrinterType(BluetoothDevice device) {
        // A null device gives None; otherwise its name is classified with the legacy check on.
        return device == null ? PrinterType.None : getPrinterType(device.getName());
    }

    public static PrinterType getPrinterType(BluetoothDevice device, PrinterCapability output) {
        return device == null ? PrinterType.None : getPrinterType(device.getName(), true, output);
    }

    public static PrinterType getPrinterType(String deviceName) {
        return getPrinterType(deviceName, true);
    }

    public static PrinterType getPrinterType(String deviceName, boolean checkLegacy) {
        return getPrinterType(deviceName, checkLegacy, null);
    }

    public static PrinterType getPrinterType(String deviceName, PrinterCapability output) {
        return getPrinterType(deviceName, true, output);
    }

    public static PrinterType getPrinterType(String deviceName, boolean checkLegacy, PrinterCapability output) {
        // Null or empty names are None before any other check.
        if (android.text.TextUtils.isEmpty(deviceName)) return PrinterType.None;
        if (checkLegacy && DzPrinter.getSupportOldPackage()) {
            // 检查老旧的蓝牙名称
            String[] legacyPrinterNames = DzString.split(LegacyPrinterNames);
            if (null != legacyPrinterNames && legacyPrinterNames.length > 0) {
                for (String legacyPrinterName : legacyPrinterNames) {
                    // The whole name must equal a list entry, ignoring case. The LSPP result
                    // leaves output untouched.
                    if (deviceName.equalsIgnoreCase(legacyPrinterName.trim())) {
                        return PrinterType.LSPP;
                    }
                }
            }
        }

        // 检查名称中最后一个'-'之后的蓝牙标记
        int pos = deviceName.lastIndexOf('-');
        // At least 8 characters must follow the last '-', and the '-' cannot be first: in
        // "X-12345678", pos is 1 and 1 + 8 < 10, so the mark "12345678" is kept.
        if (pos <= 0 || pos + 8 >= deviceName.length()) return PrinterType.None;

        String BTMark = deviceName.substring(pos + 1);
        if (!android.text.TextUtils.isDigitsOnly(BTMark)) return PrinterType.None;

        // The check is skipped only for an 8-digit mark whose fourth digit is '0', e.g.
        // "12305678".
        if (BTMark.length() < 9 && BTMark.charAt(3) == '0') {
            // 长度小于9位且第3位为0时，不检查校验位
        } else {
            // 检查校验位
            int checkBit = 0;
            // Digits 0 to 2 have weights 2, 3 and 5, and digit 3 is the check digit. From index 4
            // on, even positions weigh 7 and odd ones 9. For "12345678": 2+6+15 = 23, then
            // 35+54+49+72, giving 233.
            checkBit = (BTMark.charAt(0) - '0') * 2 + (BTMark.charAt(1) - '0') * 3 + (BTMark.charAt(2) - '0') * 5;
            for (int i = 4; i < BTMark.length(); i++) {
                checkBit += ((i & 1) == 0 ? 7 : 9) * (BTMark.charAt(i) - '0');
            }
            final String checkBitTable = "5682904137";
            // The table character at checkBit % 10 (position 3 for 233) must equal the mark's
            // fourth character.
            if (checkBitTable.charAt(checkBit % 10) != BTMark.charAt(3)) {
                return PrinterType.None;
            }
        }

        PrinterType result;
        // Digits 1 and 2 read as a number: 00–19 is SPP, 20–39 is Dual, 40–59 is BLE, and 60 or
        // more is not a printer.
        switch (Integer.parseInt(BTMark.substring(1, 3)) / 20) {
            case 0:
                result = PrinterType.SPP;
                break;

            case 1:
                result = PrinterType.Dual;
                break;

            case 2:
                result = PrinterType.BLE;
                break;

            default:
                return PrinterType.None;
        }
        // output is written only here, so None and LSPP results never modify it.
        if(output != null) {
            output.Bluetooth = result;
            if (BTMark.length() >= 9) {
                // For marks of 9 or more digits, the fifth digit c gives WiFi when c >= 5 and DPI
                // from c % 5. For example, 7 gives WiFi and 7 % 5 = 2, which is 203 DPI.
                int capabilityCode = BTMark.charAt(4) - '0';
                output.WiFi = capabilityCode >= 5;
                switch (capabilityCode % 5) {
                    case 0:
                        output.DPI = 305;
                        break;

                    case 1:
                        output.DPI = 180;
                        break;

                    case 2:
                        output.DPI = 203;
                        break;

                    case 3:
                        output.DPI = 300;
                        break;

                    case 4:
                        output.DPI = 600;
                        break;

                    default:
                        break;
                }
            } else {
                // Shorter marks reset output to no WiFi and 203 DPI, so stale values from an
                // earlier call do not survive.
                output.WiFi = false;
                output.DPI = 203;
            }
        }
        return result;
    }

    /**
     * 是否为打印机设备
     */
    public static boolean isPrinterDevice(BluetoothDevice device) {
        // True for LSPP as well as for the mark-based types.
        return getPrinterType(device) != PrinterType.None;
    }

    public static boolean isPrinterDevice(String deviceName) {
        return getPrinterType(deviceName) != PrinterType.None;
    }

    public static boolean isPrinterDevice(String deviceName, boolean checkLegacy) {
        return getPrinterType(deviceName, checkLegacy) != PrinterType.None;
    }

    /**
     * 获取打印机的功能
     */
    public static PrinterCapability getMarkCapability(String BTMark) {
        if (android.text.TextUtils.isEmpty(BTMark)) return null;
        // Only exact 6-character marks are accepted. They are uppercased and must pass
        // DzString.isHex36, otherwise the result is null.
        if (BTMark.length() != 6) return null;

        BTMark = DzString.toUpperCase(BTMark);
        if (!DzString.isHex36(BTMark)) return null;

        PrinterCapability output = new PrinterCapability();

        // 36进制字符转换为数值
        int bluetoothCode = BTMark.charAt(1) - '0';
        // Converts a base-36 character to its value ('0'–'9' give 0–9, 'A'–'Z' give 10–35) and
        // keeps the low 4 bits. For 'D': 20 - 7 = 13 = 0b1101, so the low 3 bits are 5 (SPP) and
        // bit 3 sets WiFi.
        int bluetoothBits = (bluetoothCode >= 10 ? bluetoothCode - 7 : bluetoothCode) & 0xF;
        switch (bluetoothBits & 0x7) {
            case 5:
                output.Bluetooth = PrinterType.SPP;
                break;

            case 6:
                output.Bluetooth = PrinterType.BLE;
                break;

            case 7:
                output.Bluetooth = PrinterType.Dual;
                break;

            default:
                return null;
        }

        output.WiFi = (bluetoothBits & 0x8) != 0;
        int dpiCode = BTMark.charAt(2) - '0';
        // The DPI mapping is the same as in getPrinterType. For 'C', 12 % 5 = 2, giving 203;
        // isNameMatched uses the same value divided by 5.
        switch ((dpiCode >= 10 ? dpiCode - 7 : dpiCode) % 5) {
            case 0:
                output.DPI = 305;
                break;

            case 1:
                output.DPI = 180;
                break;

            case 2:
                output.DPI = 203;
                break;

            case 3:
                output.DPI = 300;
                break;

            case 4:
                output.DPI = 600;
                break;

            default:
                return null;
        }

        return output;
    }

    /**
     * 检测名称是否匹配蓝牙标记
     *
     * @param deviceName 设备名称
     * @param BTMark 6位的蓝牙标记
     */
    public static boolean isNameMatched(String deviceName, String BTMark) {
        if (android.text.TextUtils.isEmpty(deviceName)) return false;
        // Names shorter than 10 characters and marks that are not 6 characters are rejected.
        if (deviceName.length() < 10) return false;
        if (android.text.TextUtils.isEmpty(BTMark)) return false;
        if (BTMark.length() != 6) return false;

        BTMark = DzString.toUpperCase(BTMark);
        String scannedBTMark = deviceName.substring(deviceName.length() - 2);
        // The name's last two characters, compared as they stand, must equal the uppercased mark's
        // last two.
        if (!scannedBTMark.equals(BTMark.substring(4))) return false;

        PrinterCapability output = new PrinterCapability();
        // A legacy (LSPP) name leaves output at None, so the equals check below fails against any
        // decoded mark.
        if (getPrinterType(deviceName, output) == PrinterType.None) return false;

        PrinterCapability mark = getMarkCapability(BTMark);
        if (mark == null || mark.Bluetooth == PrinterType.None) return false;

        // Bluetooth type, WiFi and DPI from the name must all equal those from the mark.
        if (!output.equals(mark)) return false;

        int checkBit = 0;
        for (int i = 0; i < deviceName.length(); i++) {
            // Sum of each character code times its 1-based position: "AB" gives 65*1 + 66*2 = 197.
            checkBit += deviceName.charAt(i) * (i + 1);
        }

        // The first character DzString.toHex36 gives for checkBit % 36 must equal the mark's
        // fourth character.
        if (DzString.toHex36(checkBit % 36).charAt(0) != BTMark.charAt(3)) return false;
        int dpiCode = BTMark.charAt(2) - '0';
        // The third mark character's base-36 value divided by 5 must equal checkBit % 7. For
        // example, 'C' gives 12 / 5 = 2, so checkBit % 7 must be 2.
        if ((dpiCode >= 10 ? dpiCode - 7 : dpiCode) / 5 != checkBit % 7) return false;

        return true;
    }

    // URL的格式为："http://域名/P/X"或"http://域名/命令/参数X"
    public static String[] decodeScannedURL(String scannedString) {
        // Uses the built-in default domain.
        return decodeScannedURL(scannedString, null);
    }

    public static String[] decodeScannedURL(String scannedString, String acceptableDomain) {
        if (!android.text.TextUtils.isEmpty(scannedString)) {
            // The whole string is trimmed and uppercased, so the returned segments are uppercase.
            scannedString = DzString.toUpperCase(scannedString.trim());
            try {
                URL scannedUrl = new URL(scannedString);
                String domain = android.text.TextUtils.isEmpty(acceptableDomain) ? "PRINTER-LINK.EXAMPLE" :
                        acceptableDomain;
                // The host must match the accepted domain, ignoring case.
                if (DzString.equalsIgnoreCase(domain, scannedUrl.getHost())) {
                    String[] cmds = DzString.split(scannedUrl.getFile(), '/');
                    if (cmds != null && cmds.length > 0) {
                        // A lone path segment is treated as a printer key and returned as {"P",
                        // segment}.
                        if (cmds.length == 1) {
                            if (!android.text.TextUtils.isEmpty(cmds[0])) {
                                return new String[]{"P", cmds[0]};
                            }
                        } else if (!android.text.TextUtils.isEmpty(cmds[0]) && cmds[0].length
                                () <= 2 && !android.text.TextUtils.isEmpty(cmds[1])) {
                            // A non-empty command of at most two characters plus a non-empty
                            // argument returns the whole split array, extra segments included.
                            return cmds;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Null for empty input, a malformed URL, a wrong host or an unmatched path.
        return null;
    }

    public static IDzPrinter.PrinterAddress getPrinterByName(String name) {
        ArrayList<IDzPrinter.PrinterAddress> printers = IDzPrinter.Factory.getAllPrinters();
        if (printers != null && !TextUtils.isEmpty(name)) {
            IDzPrinter.PrinterAddress printer = null;
            // A ':' after the first character is taken as a MAC address and matched exactly,
            // ignoring case; no match falls through to null.
            if (name.indexOf(':') > 0) {
                for (Iterator<IDzPrinter.PrinterAddress> iter = printers.iterator(); iter.hasNext(); ) {
                    printer = iter.next();
                    if (name.equalsIgnoreCase(printer.macAddress)) {
                        return printer;
                    }
                }
            } else {
                // 依次匹配每个名称，返回最后一个匹配到的打印机
                String[] names = DzString.split(name);
                for (String item : names) {
                    if (!TextUtils.isEmpty(item)) {
                        for (Iterator<IDzPrinter.PrinterAddress> iter = printers.iterator(); iter.hasNext(); ) {
                            IDzPrinter.PrinterAddress candidate = iter.next();
                            // An item matches a shown name or its model prefix, so "P1" matches
                            // "P1-12345678". The first match per item is taken, and later items
                            // overwrite earlier ones.
                            if (item.equalsIgnoreCase(candidate.shownName) || item.equalsIgnoreCase(BluetoothUtils.getPrinterModel(candidate.shownName))) {
                                printer = candidate;
                                break;
                            }
                        }
                    }
                }
                // Null when no item matched.
                return printer;
            }
        }
        return null;
    }
}
