/*
 * Gives the print packages their view of a printer. It holds a converter from
 * IDzPrinter.AddressType to an int code and PrinterParam, a mutable record of device identity,
 * print settings and capability lists. PrinterParam can be cloned so a caller can adjust settings
 * on a copy.
 */
package com.syrovia.printer;

/**
 * Printer parameters as the print packages need them (see Command.getDefaultParam).
 */
public interface IDzPrinter2 {
    final class DeviceAddrTypeConverter {
        private DeviceAddrTypeConverter() {
        }

        /**
         * The code is the enum position: SPP 0, BLE 1, DUAL 2, WiFi 3. Null also gives 0, so it
         * cannot be told apart from SPP, and reordering the enum changes every code.
         */
        public static int type(IDzPrinter.AddressType addressType) {
            return addressType == null ? 0 : addressType.ordinal();
        }
    }

    /**
     * Every field is public and writable, and nothing checks ranges or consistency between fields.
     */
    class PrinterParam implements Cloneable {
        public int deviceType;
        public String deviceSerial;
        public String hardwareVersion;
        public String firmwareVersion;
        public String deviceAddress;
        public int deviceAddrType;
        public int printerDPI;
        public int printerWidth;
        public int printDarkness;
        public int printSpeed;
        public int gapType;
        public int gapLength;
        public int motorMode;
        public int autoPowerOff;
        public int printerLanguage;
        public int[] supportedGapTypes;
        public int[] supportedMotorModes;
        public int[] supportedLanguages;
        public String deviceName;
        public String manufacturer;
        public int hardwareFlags;
        public int softwareFlags;
        public int peripheralFlags;

        /**
         * Arguments are stored as given. The three arrays are kept by reference, so later changes
         * by the caller show through.
         */
        public PrinterParam(int deviceType, String deviceSerial, String hardwareVersion, String firmwareVersion,
                            String deviceAddress, int deviceAddrType, int printerDPI, int printerWidth,
                            int printDarkness, int printSpeed, int gapType, int gapLength, int motorMode,
                            int autoPowerOff, int printerLanguage, int[] supportedGapTypes,
                            int[] supportedMotorModes, int[] supportedLanguages, String deviceName,
                            String manufacturer, int hardwareFlags, int softwareFlags, int peripheralFlags) {
            this.deviceType = deviceType;
            this.deviceSerial = deviceSerial;
            this.hardwareVersion = hardwareVersion;
            this.firmwareVersion = firmwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.printerDPI = printerDPI;
            this.printerWidth = printerWidth;
            this.printDarkness = printDarkness;
            this.printSpeed = printSpeed;
            this.gapType = gapType;
            this.gapLength = gapLength;
            this.motorMode = motorMode;
            this.autoPowerOff = autoPowerOff;
            this.printerLanguage = printerLanguage;
            this.supportedGapTypes = supportedGapTypes;
            this.supportedMotorModes = supportedMotorModes;
            this.supportedLanguages = supportedLanguages;
            this.deviceName = deviceName;
            this.manufacturer = manufacturer;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
            this.peripheralFlags = peripheralFlags;
        }

        @Override
        public PrinterParam clone() {
            try {
                // Object.clone copies fields shallowly, so the clone shares the supported-type
                // arrays with the original. To change one copy safely, assign a new array rather
                // than editing elements.
                return (PrinterParam) super.clone();
            } catch (CloneNotSupportedException e) {
                // The class implements Cloneable, so this only wraps the checked exception that
                // the signature of super.clone requires.
                throw new AssertionError(e);
            }
        }
    }
}
