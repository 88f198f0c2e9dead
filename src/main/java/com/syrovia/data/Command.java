/*
 * Holds the printer protocol vocabulary: command byte codes, capability bit flags, parameter
 * ranges and defaults, printer status codes, address and device type codes, and one default
 * parameter set. getDefaultParam starts from a clone of the shared defaultParam and overlays the
 * address, address type and shown name of a given printer. It then sets the DPI from the
 * capability that BluetoothUtils.getPrinterType reports for that name. The supported gap type,
 * motor mode and language arrays are shared through defaultParam.
 */
package com.syrovia.data;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

/**
 * 打印机命令及参数定义
 *
 */
public final class Command {

	/**
	 * Command 0 is the raw marker: DataPackage.toBytes sends a package with this command as its
	 * bare data, with no start byte, length or checksum, and getPackageLen then counts only the
	 * data.
	 */
	public static final byte CMD_NULL        = (byte)0x00;
	/**
	 * Page-level command codes; each is the command byte that DataPackage.toBytes places right
	 * after the start byte.
	 */
	public static final byte CMD_PAGE_PRINT  = (byte)0x21;
	public static final byte CMD_PAGE_LINE   = (byte)0x22;
	public static final byte CMD_PAGE_START  = (byte)0x20;
	public static final byte CMD_PAGE_PARAM  = (byte)0x25;
	public static final byte CMD_PAGE_CONTROL = (byte)0x23;
	public static final byte CMD_PAGE_HEIGHT = (byte)0x26;
	public static final byte CMD_PAGE_END    = (byte)0x28;
	public static final byte CMD_PAGE_WIDTH  = (byte)0x27;

	/**
	 * Bitmap transfer command codes, including run-length variants that pair with the
	 * PCPDSF_RLEX_BITMAP and PCPDSF_RLED_BITMAP flags below.
	 */
	public static final byte CMD_BITMAP_PRINT = (byte)0x2b;
	public static final byte CMD_BITMAP_P_RLEX = (byte)0x2c;
	public static final byte CMD_BITMAP_P_RLED = (byte)0x2d;
	public static final byte CMD_BITMAP_REPEAT = (byte)0x2e;

	/**
	 * Query command codes for device identity, version and printable state.
	 */
	public static final byte CMD_DEVICE_TYPE = (byte)0x78;
	public static final byte CMD_DEVICE_NAME = (byte)0x79;
	public static final byte CMD_DEVICE_VERSION = (byte)0x7a;
	public static final byte CMD_SOFTWARE_VERSION = (byte)0x7c;
	public static final byte CMD_DEVICE_DMINFO  = (byte)0x7d;
	public static final byte CMD_IS_PRINTABLE = (byte)0x70;

	public static final byte CMD_PRINTER_DPI = (byte)0x71;
	public static final byte CMD_PRINTER_WIDTH = (byte)0x72;
	public static final byte CMD_BUFFER_STATE = (byte)0x76;
	public static final byte CMD_BUFFER_SIZE  = (byte)0x77;

	/**
	 * Parameter-setting command codes; CMD_COMMIT_PARAM is a separate code from the individual
	 * setters.
	 */
	public static final byte CMD_GAPTYPE = (byte)0x42;
	public static final byte CMD_GAPLEN  = (byte)0x45;
	public static final byte CMD_DARKNESS = (byte)0x43;
	public static final byte CMD_SPEED   = (byte)0x44;
	public static final byte CMD_AUTOPOWEROFF   = (byte)0x48;
	public static final byte CMD_COMMIT_PARAM = (byte)0x4f;

	/**
	 * CMD_CAP_ codes query what the device supports, while the plain codes below set the value.
	 */
	public static final byte CMD_CAP_MOTORMODE = (byte)0x57;
	public static final byte CMD_CAP_GAPTYPE   = (byte)0x52;
	public static final byte CMD_CAP_LANGUAGE   = (byte)0x59;

	public static final byte CMD_MOTORMODE = (byte)0x47;
	public static final byte CMD_LANGUAGE   = (byte)0x49;

	public static final byte CMD_ENABLE_SETTING = (byte)0x80;
	public static final byte CMD_HARDWAREFLAGS   = (byte)0x84;
	public static final byte CMD_PERIPHERALFLAGS = (byte)0x83;

	/**
	 * PCPDHF_ values are single bits of a hardware flag word, combined with OR and tested with
	 * AND; for example a word of 0x30 has both SUPER_BITMAP and GRAY_BITMAP set.
	 */
	public static final int PCPDHF_RFID_WRITOR          = 0x00000008;
	public static final int PCPDHF_SUPER_BITMAP         = 0x00000010;
	public static final int PCPDHF_GRAY_BITMAP          = 0x00000020;
	public static final int PCPDHF_BLUETOOTH_2          = 0x00020000;

	/**
	 * PCPDSF_ values are bits of a separate flag word; PCPDSF_GRAY_BITMAP and PCPDHF_GRAY_BITMAP
	 * share the value 0x20, so the meaning of a bit depends on which word is tested.
	 */
	public static final int PCPDSF_RLED_BITMAP          = 0x00000040;
	public static final int PCPDSF_RLEX_BITMAP          = 0x00000010;
	public static final int PCPDSF_GRAY_BITMAP          = 0x00000020;
	public static final int PCPDSF_MOTOR_ANTIDIR        = 0x00000001;

	/**
	 * Directions come in two forms, indices 0 to 3 and angles 90, 180 and 270; the bounds below
	 * take 0 from the index form and 270 from the angle form.
	 */
	public static final int DIR_HORIZONTAL = 0;
	public static final int DIR_ROTATERIGHT90 = 1;
	public static final int DIR_ROTATE180 = 2;
	public static final int DIR_ROTATELEFT90 = 3;
	public static final int DIR_ROTATERIGHT90_ANGLE = 90;		// 标签横向旋转90度打印
	public static final int DIR_ROTATE180_ANGLE     = 180;		// 标签横向旋转180度打印
	public static final int DIR_ROTATELEFT90_ANGLE  = 270;	// 标签横向逆时针旋转90度打印
	public static final int MIN_PRINT_DIRECTION = DIR_HORIZONTAL; // 旋转角度的最小值
	public static final int MAX_PRINT_DIRECTION = DIR_ROTATELEFT90_ANGLE; // 旋转角度最大值
	public static final int DEFAULT_PRINT_DIRECTION = DIR_HORIZONTAL; // 旋转角度默认值

	/**
	 * GAP_UNSET (4) lies above MAX_GAP_TYPE (3), so it falls outside the MIN..MAX range of
	 * settable gap types.
	 */
	public static final int GAP_NONE      = 0;
	public static final int GAP_HOLE      = 1;
	public static final int GAP_GAP       = 2;
	public static final int GAP_BLACK     = 3;
	public static final int GAP_UNSET     = 4;

	public static final int MIN_GAP_TYPE = GAP_NONE;
	public static final int MAX_GAP_TYPE = GAP_BLACK;
	public static final int DEFAULT_GAP_TYPE = GAP_GAP;

	/**
	 * Gap length has a minimum and a default but no maximum constant.
	 */
	public static final int MIN_GAP_LEN = 0;
	public static final int DEFAULT_GAP_LEN = 300;

	/**
	 * Speed is an ordinal 0 to 4 with 2 as default; darkness below is 0 to 14 with 5 as default.
	 */
	public static final int MIN_PRINT_SPEED = 0;
	public static final int MAX_PRINT_SPEED = 4;
	public static final int DEFAULT_PRINT_SPEED = 2;

	public static final int MIN_PRINT_DARKNESS = 0;
	public static final int MAX_PRINT_DARKNESS = 14;
	public static final int DEFAULT_PRINT_DARKNESS = 5;

	/**
	 * Motor modes are discrete codes rather than a contiguous range; only MIN_MOTOR_MODE bounds
	 * them from below.
	 */
	public static final int MIN_MOTOR_MODE = 0;
	public static final int MOTOR_MODE_AUTO = 0;
	public static final int MOTOR_MODE_ECONOMICAL = 12;
	public static final int MOTOR_MODE_MAX_POWER  = 22;
	public static final int MOTOR_MODE_MIN_SOUND  = 116;


	public static final int DEFAULT_MOTOR_MODE = MOTOR_MODE_AUTO;

	/**
	 * Language codes are discrete values; the default is LANGUAGE_CHINESE (17).
	 */
	public static final int LANGUAGE_CHINESE = 17;
	public static final int LANGUAGE_ENGLISH = 1;
	public static final int MIN_LANGUAGE = 0;
	public static final int DEFAULT_LANGUAGE = LANGUAGE_CHINESE;
	public static final int MIN_AUTO_POWEROFF = 0;
	public static final int DEFAULT_AUTO_POWEROFF = 15;

	/**
	 * Argument bytes for CMD_PAGE_CONTROL.
	 */
	public static final byte PAGE_CONTROL_GO_TO_NEXT_GAP = 1;
	public static final byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = 2;

	/**
	 * Printable-state codes: 0 is ready, 1 and 2 are busy states, 0x1e to 0x29 are hardware
	 * conditions, 10 to 12 concern the job and 20 the environment.
	 */
	public static final byte DZIP_PRINTABLE = 0x00;
	public static final byte DZIP_ISPRINTING = 0x01;
	public static final byte DZIP_ISROTATING = 0x02;

	public static final byte DZIP_TPHNOTFOUND = 0x20;
	public static final byte DZIP_TPHTOOHOT = 0x21;
	public static final byte DZIP_VOLTOOLOW = 0x1e;
	public static final byte DZIP_VOLTOOHIGH = 0x1f;
	public static final byte DZIP_NO_PAPER = 0x23;
	public static final byte DZIP_COVEROPENED = 0x22;
	public static final byte DZIP_TPHOPENED = 0x24;
	public static final byte DZIP_NO_RIBBON = 0x25;
	public static final byte DZIP_UNMATCHED_RIBBON = 0x26;
	public static final byte DZIP_TPHTOOCOLD = 0x27;
	public static final byte DZIP_USEDUP_RIBBON = 0x28;
	public static final byte DZIP_USEDUP_RIBBON2 = 0x29;

	public static final byte DZIP_NOJOB = 10;
	public static final byte DZIP_PAGENOTREADY = 11;
	public static final byte DZIP_JOBCANCELED = 12;

	public static final byte DZIP_ENVNOTREADY = 20;

	/**
	 * Parameter value 0xFF, one above the byte range of ordinary settings.
	 */
	public static final int ParamSameAsPrinter = 0xFF;

	/* 设备地址类型 */
	public static final int DEVICE_ADDRTYPE_BT_SPP = 0x10;
	/**
	 * Address type codes for Bluetooth SPP, Bluetooth LE, Wi-Fi, and unknown (0).
	 */
	public static final int DEVICE_ADDRTYPE_BT_BLE = 0x14;
	public static final int DEVICE_ADDRTYPE_WIFI   = 0xF0;
	public static final int DEVICE_ADDRTYPE_UNKNOWN   = 0x0;

	/*device type*/
	public static final int DEVICE_TYPE_INVALID_VALUE = 0;
	/**
	 * Printer device types occupy 1 up to DEVICE_TYPE_PRINTER_MAX (63); 240 and 255 lie outside
	 * that band for non-printer devices.
	 */
	public static final int DEVICE_TYPE_HEAT_TRANSFER = 1;
	public static final int DEVICE_TYPE_HEAT_SENSITIVE = 2;
	public static final int DEVICE_TYPE_PRINTER_MAX = 63;
	public static final int DEVICE_TYPE_CONSUMABLE_WRITER = 240;

	public static final int DEVICE_TYPE_OTHER_DEVICE = 255;

	/*================================================*/

	public static IDzPrinter2.PrinterParam getDefaultParam(IDzPrinter.PrinterAddress address) {
		// The address fields below are written on the clone, not on the shared defaultParam.
		IDzPrinter2.PrinterParam param = defaultParam.clone();
		// With a null address the clone is returned with defaults only, so printerDPI stays at
		// 203.
		if (address != null) {
			param.deviceAddress = address.macAddress;
			param.deviceAddrType = IDzPrinter2.DeviceAddrTypeConverter.type(address.addressType);
			param.deviceName = address.shownName;

			// getPrinterType fills cap from the shown name; only its DPI is copied into the
			// result.
			BluetoothUtils.PrinterCapability cap = new BluetoothUtils.PrinterCapability();
			BluetoothUtils.getPrinterType(param.deviceName, cap);

			param.printerDPI = cap.DPI;
		}

		return param;
	}

	/*================================================*/

	protected static final int[] supportedGapTypes = new int[] {
		GAP_GAP, GAP_BLACK, GAP_NONE,
	};

	/**
	 * Motor modes listed as supported are MAX_POWER and ECONOMICAL only; AUTO and MIN_SOUND are
	 * not in this list.
	 */
	protected static final int[] supportedMotorModes = new int[] {
		MOTOR_MODE_MAX_POWER, MOTOR_MODE_ECONOMICAL,
	};

	protected static final int[] supportedLanguages = new int[] {
		LANGUAGE_CHINESE, LANGUAGE_ENGLISH,
	};

	/**
	 * Arguments are positional; the unlabelled ones follow the PrinterParam constructor order, and
	 * DPI 203 and width 384 serve until getDefaultParam overwrites the DPI.
	 */
	protected static final IDzPrinter2.PrinterParam defaultParam = new IDzPrinter2.PrinterParam(
			2, 						// current device type
			"DPXX-XXXXXXXX",		// device serial no.
			"2.0",					//
			"2.0.20160118",			// firmware version
			"",
			0,
			203,					// printer DPI
			384,					// printer width
			DEFAULT_PRINT_DARKNESS, // print darkness
			DEFAULT_PRINT_SPEED, 	// print speed
			DEFAULT_GAP_TYPE,		// gap type
			DEFAULT_GAP_LEN,		// gap length
			0,
			DEFAULT_AUTO_POWEROFF,	// auto power off
			DEFAULT_LANGUAGE,	    // printer language
			supportedGapTypes,		// supported gap types
			supportedMotorModes,	// supported motor modes
			supportedLanguages,     // language: chinese/english
			"",
			"", 0, 0, 0
			);
}
