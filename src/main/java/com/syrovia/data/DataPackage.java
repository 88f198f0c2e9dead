/*
 * Builds and parses the framed packets exchanged with the printer: a start byte, a command byte, a
 * length in one byte or two (EBV), the data, and a one-byte checksum. Constructors and obtain fill
 * the data bytes in big-endian order, toBytes frames them, and valueOf parses a received buffer,
 * returning null while the buffer is still incomplete. The pop methods read values from the data,
 * optionally moving a DzInteger cursor, and the static push methods write values into a caller's
 * buffer and return the next write index. The start bytes are mutable statics shared by every
 * package, so setOldPackageStart or setNewPackageStart changes both the output of toBytes and what
 * valueOf accepts from then on.
 */
package com.syrovia.data;

import com.syrovia.common.DzArrays;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;

import java.io.InvalidObjectException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 数据通讯格式 DataPackage
 * 		<p><ol>
 * 		<li>数据包: 1个字节起始符 + 1个字节数据命令 + 1或2个字节数据长度(EBV, 最大 14bit) + 数据内容 + 1个字节 CRC
 * 		<li>最大长度：数据长度 + 5
 * 		<li>大端字节顺序 (Big-endian)：最高字节的地址放在低地址。
 * 		</ol><p>
 *
 */
public class DataPackage {

	/**
	 * valueOf skips the checksum check when the checksum byte equals this value.
	 */
	public static final byte FIXED_PACKAGE_CRC_RESULT = (byte)0x88; // CRC 字节为该固定值时不做校验

	public static final byte FIXED_NDEF_INTENT_START = (byte)0xAA; // 默认固定开始字符
	public static final byte FIXED_NDEF_INTENT_END = (byte)0xBB;   // 默认终止字符

	// 固定数据包开始
	public static byte HOST_TO_DEVICE_DATA_START = (byte) 0x1f; // 发送到打印机数据包起始
	/**
	 * Both start bytes are mutable statics, changed only by the two setters below.
	 */
	public static byte DEVICE_TO_HOST_DATA_START = (byte) 0x1f; // 打印机返回数据包起始

	// 新格式起始符
	public static void setNewPackageStart() {
		HOST_TO_DEVICE_DATA_START = (byte)0x1f;
		DEVICE_TO_HOST_DATA_START = (byte)0x1f;
	}

	// 旧格式起始符
	public static void setOldPackageStart() {
		// The old format uses a different start byte for each direction, so valueOf then accepts
		// only 0xBB while toBytes writes 0xAA.
		HOST_TO_DEVICE_DATA_START = (byte)0xAA;
		DEVICE_TO_HOST_DATA_START = (byte)0xBB;
	}

	/**
	 * Checks only the host-to-device byte.
	 */
	public static boolean isNewPackageStart() {
		return HOST_TO_DEVICE_DATA_START == (byte)0x1f;
	}

	/**
	 * Limit of the two-byte length form: 6 bits carried in the marker byte plus 8 in the next,
	 * 16383 at most; toBytes does not check it.
	 */
	public static final int MAX_EBV_VALUE = 0x3FFF; // 14bit

	/**
	 * A command of 0 (Command.CMD_NULL) makes the package raw: toBytes returns mData unframed.
	 */
	public final byte mCMD;
	public final byte[] mData;

	/**
	 * Shared empty array used for every package without data.
	 */
	public static final byte[] sDataNull = new byte[0];

	/**
	 * The obtain methods create command-0 raw packages; here the given array is stored by
	 * reference, not copied.
	 */
	public static DataPackage obtain(byte... data) {
		return new DataPackage((byte)0, data);
	}

	public static DataPackage obtain(byte[] data, int length) {
		return obtain(data, 0, length);
	}

	public static DataPackage obtain(byte[] data, int offset, int end) {
		// The whole-array case reuses the array as is; any other range is copied from [offset,
		// end).
		if (offset == 0 && end == data.length) return obtain(data);

		byte[] _data = new byte[end - offset];
		DzArrays.copyTo(_data, 0, data, offset, end);
		return obtain(_data);
	}

	/**
	 * 将 cmd 与 data 合并为不封装的原始数据
	 * @param cmd 功能编码
	 * @param data 数据内容
	 * @return DataPackage
	 */
	public static DataPackage obtain(byte cmd, byte[] data) {
		// cmd becomes the first data byte of a raw package, with no framing; for example cmd 0x70
		// with data {1, 2} gives {0x70, 1, 2}.
		int len = data == null ? 0 : data.length;
		byte[] array = new byte[len+1];
		array[0] = cmd;
		if (len > 0) {
			DzArrays.copyTo(array, 1, data);
		}

		return new DataPackage((byte)0, array);
	}

	/**
	 * Same as above with two prefix bytes; null or empty data gives just {cmd1, cmd2}.
	 */
	public static DataPackage obtain(byte cmd1, byte cmd2, byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] array = new byte[len+2];
		array[0] = cmd1;
		array[1] = cmd2;
		if (len > 0) {
			DzArrays.copyTo(array, 2, data);
		}

		return new DataPackage((byte)0, array);
	}

	public DataPackage(byte cmd) {
		mCMD = cmd;
		mData = sDataNull;
	}

	/**
	 * The array is stored by reference; null becomes the shared empty array.
	 */
	public DataPackage(byte cmd, byte[] data) {
		mCMD = cmd;
		mData = data == null ? sDataNull : data;
	}

	public DataPackage(byte cmd, byte[] data, int offset, int end) {
		mCMD = cmd;
		mData = new byte[end - offset];
		DzArrays.copyTo(mData, 0, data, offset, end);
	}

	/**
	 * Concatenates two ranges; the second starts at index end1 - offset1, right after the first.
	 */
	public DataPackage(byte cmd, byte[] data1, int offset1, int end1, byte[] data2, int offset2, int end2) {
		mCMD = cmd;
		mData = new byte[(end1 - offset1) + (end2 - offset2)];
		DzArrays.copyTo(mData, 0, data1, offset1, end1);
		DzArrays.copyTo(mData, end1 - offset1, data2, offset2, end2);
	}

	public DataPackage(byte cmd, byte data) {
		mCMD = cmd;
		mData = new byte[1];
		mData[0] = data;
	}

	public DataPackage(byte cmd, byte data1, byte data2) {
		mCMD = cmd;
		mData = new byte[2];
		mData[0] = data1;
		mData[1] = data2;
	}

	public DataPackage(byte cmd, short data) {
		this(cmd, data, false);
	}

	/**
	 * EBV uses one byte below 0xC0 and two bytes otherwise, the first carrying 0xC0 as marker: 100
	 * gives {0x64} and 300 (0x012C) gives {0xC1, 0x2C}; only 0 to MAX_EBV_VALUE round-trips
	 * through popEBV.
	 */
	public DataPackage(byte cmd, short data, boolean ebv) {
		mCMD = cmd;
		if (ebv) {                                              // EBV 编码：不小于 0xC0 时占两个字节
			if (data >= 0xC0) {
				mData = new byte[2];
				mData[0] = (byte)((data >>> 8) | 0xC0);
				mData[1] = (byte)(data & 0x00FF);
			} else {
				mData = new byte[1];
				mData[0] = (byte)(data & 0x00FF);
			}
		} else {
			// Plain form is always two bytes big-endian, so 300 gives {0x01, 0x2C}.
			mData = new byte[2];
			mData[0] = (byte)(data >>> 8);
			mData[1] = (byte)(data & 0x00FF);
		}
	}

	/**
	 * Four bytes big-endian, most significant first; 300 gives {0, 0, 0x01, 0x2C}.
	 */
	public DataPackage(byte cmd, int data) {
		mCMD = cmd;
		mData = new byte[4];
		mData[0] = (byte)(data >>> 24);
		mData[1] = (byte)((data >>> 16) & 0x00FF);
		mData[2] = (byte)((data >>> 8) & 0x00FF);
		mData[3] = (byte)(data & 0x00FF);
	}

	public byte popByte() {
		return popByte((DzInteger)null, (byte)0);
	}

	public byte popByte(byte defValue) {
		return popByte((DzInteger)null, defValue);
	}

	/**
	 * With a null offset the byte at index 0 is read and no cursor moves; at or past the end
	 * defValue is returned and the cursor is left unchanged.
	 */
	public byte popByte(DzInteger offset, byte defValue) {
		int offset0 = offset == null ? 0 : offset.value;
		if (offset0 < getDataLen()) {
			defValue = mData[offset0];
			if (offset != null) {
				offset.value++;
			}
		}
		return defValue;
	}

	public short popShort() {
		return popShort((DzInteger)null, (short)0);
	}

	public short popShort(short defValue) {
		return popShort((DzInteger)null, defValue);
	}

	/**
	 * Reads two bytes big-endian; if only one byte remains it is returned alone and the cursor
	 * moves by one instead of two.
	 */
	public short popShort(DzInteger offset, short defValue) {
		int offset0 = offset == null ? 0 : offset.value;
		if (offset0 + 2 <= getDataLen()) {
			defValue = (short)((DzInteger.toInteger(mData[offset0]) << 8) | DzInteger.toInteger(mData[offset0+1]));
			if (offset != null) {
				offset.value += 2;
			}
		} else if (offset0 < getDataLen()) {
			defValue = (short)DzInteger.toInteger(mData[offset0]);
			if (offset != null) {
				offset.value += 1;
			}
		}
		return defValue;
	}

	public short popEBV() {
		return popEBV((DzInteger)null, (short)0);
	}

	public short popEBV(short defValue) {
		return popEBV((DzInteger)null, defValue);
	}

	/**
	 * Reverses the EBV encoding of the constructor and pushEBV, so {0xC1, 0x2C} reads back as 300.
	 */
	public short popEBV(DzInteger offset, short defValue) {
		int offset0 = offset == null ? 0 : offset.value;
		if (offset0 < getDataLen()) {
			defValue = (short)DzInteger.toInteger(mData[offset0]);
			// A first byte with both top bits set is read as the two-byte form, its low 6 bits
			// becoming the high bits. If the second byte is missing, the single byte is returned
			// and the offset moves by one.
			if ((defValue & 0xC0) == 0xC0 && offset0 + 2 <= getDataLen()) {
				defValue = (short)(((defValue & 0x3F) << 8) | DzInteger.toInteger(mData[offset0+1]));
				if (offset != null) {
					offset.value += 2;
				}
			} else if (offset != null) {
				offset.value += 1;
			}
		}
		return defValue;
	}

	public int popInteger() {
		return popInteger((DzInteger)null, 0);
	}

	public int popInteger(int defValue) {
		return popInteger((DzInteger)null, defValue);
	}

	/**
	 * The temporary cursor is discarded, so this overload reads at the given index without
	 * reporting how far it moved.
	 */
	public int popInteger(int offset, int defValue) {
		return popInteger(new DzInteger(offset), defValue);
	}

	/**
	 * All four bytes must be present; with fewer remaining, nothing is read and defValue is
	 * returned.
	 */
	public int popInteger(DzInteger offset, int defValue) {
		int offset0 = offset == null ? 0 : offset.value;
		if (offset0 + 4 <= getDataLen()) {
			defValue = (DzInteger.toInteger(mData[offset0]) << 24) | (DzInteger.toInteger(mData[offset0+1]) << 16) | (DzInteger.toInteger(mData[offset0+2]) << 8) | DzInteger.toInteger(mData[offset0+3]);
			if (offset != null) {
				offset.value += 4;
			}
		}
		return defValue;
	}

	public String popString() {
		return popString(null);
	}

	/**
	 * Decodes the whole data from index 0 with DzString.createStringWithTailZero and ignores any
	 * cursor; empty data or a null result returns defValue.
	 */
	public String popString(String defValue) {
		String str = null;

		if (getDataLen() > 0) {
			str = DzString.createStringWithTailZero(mData);
			if (str != null) {
				defValue = str;
			}
		}

		return defValue;
	}

	/**
	 * Converts every data byte with DzInteger.toInteger; empty data returns null, not an empty
	 * array.
	 */
	public int[] popIntArray() {
		int len = getDataLen();
		if (len <= 0) return null;

		int array[] = new int[len];

		for (int i = 0; i < len; ++i) {
			array[i] = DzInteger.toInteger(mData[i]);
		}

		return array;
	}

	/**
	 * 计算校验码 CRC
	 */
	public static byte calcCRC(byte[] array) {
		return calcCRC(array, 0, array.length);
	}

	/**
	 * Sums the bytes of [begin, end), complements the sum and keeps the low byte. Since sum plus
	 * its complement is 0xFF modulo 256, running this over a range that includes the stored
	 * checksum byte gives 0 when the bytes are intact, which is what valueOf checks.
	 */
	public static byte calcCRC(byte[] array, int begin, int end) {
		int crc = 0;
		for (int i = begin; i < end; ++i) {
			crc += DzInteger.toInteger(array[i]);
		}

		return (byte)(~crc);
	}

	public int getDataLen() {
		return mData.length;
	}

	public int getPackageLen() {
		int dataLen = getDataLen();
		// Raw packages are just their data; framed ones add start, command, one length byte and
		// checksum (+4), or +5 when the two-byte length form is needed from 0xC0 data bytes.
		return mCMD == Command.CMD_NULL ? dataLen : dataLen < 0xC0 ? dataLen + 4 : dataLen + 5;
	}

	/**
	 * 通讯数据打包
	 * @return byte[] 打包后的字节数组；无命令时直接返回数据内容
	 */
	public byte[] toBytes() {
		byte[] array;
		if (mCMD == Command.CMD_NULL) {
			array = mData;
		} else { // To Data Package
			// Layout: start byte, command, length, data, then the checksum over command through
			// the last data byte; the start byte is not summed.
			array = new byte[getPackageLen()];
			array[0] = HOST_TO_DEVICE_DATA_START;
			array[1] = mCMD;
			int dataLen = getDataLen();
			if (dataLen < 0xc0) {
				array[2] = (byte)dataLen;
				DzArrays.copyTo(array, 3, mData, 0, dataLen);
				array[dataLen+3] = calcCRC(array, 1, dataLen+3);
			} else {
				// The high 6 bits of the length go into the marker byte; for 300 data bytes
				// array[2] is 0xC1, array[3] is 0x2C, and the package is 305 bytes long.
				array[2] = (byte)(0xc0 | (dataLen >>> 8));
				array[3] = (byte)(dataLen & 0xFF);
				DzArrays.copyTo(array, 4, mData, 0, dataLen);
				array[dataLen+4] = calcCRC(array, 1, dataLen+4);
			}
		}

		return array;
	}

	@Override
	public String toString() {
		return DzArrays.toString(toBytes(), DzArrays.HexSeperator.WithOx);
	}

	/**
	 * 通讯数据解析
	 * @param data 数据内容
	 * @param begin 开始位置
	 * @param end 结束位置
	 * @return DataPackage 数据不完整时返回 null
	 * @throws InvalidObjectException 起始符或校验码错误
	 */
	public static DataPackage valueOf(byte[] data, int begin, int end) throws InvalidObjectException {
		// The start byte is checked before the length, so a wrong start byte throws even when too
		// few bytes have arrived to form a package.
		if (data[begin] != DEVICE_TO_HOST_DATA_START)
			throw new InvalidObjectException("Package should start with 0x" + DzInteger.toHexString(DEVICE_TO_HOST_DATA_START));

		int dataLength, crc;

		// Fewer than 4 bytes cannot hold even an empty package, so null tells the caller to wait
		// for more input.
		if ((end - begin) < 4)
			return null;

		// A length byte below 0xC0 is the whole length; otherwise the two-byte form applies.
		if ((DzInteger.toInteger(data[begin + 2])) < 0xc0) {
			dataLength = DzInteger.toInteger(data[begin + 2]);

			if ((end - begin) < (4 + dataLength))
				return null;

			// The checksum byte sits after start, command, length and data, at begin + dataLength
			// + 3.
			crc = data[begin + dataLength + 3];
			if (crc != FIXED_PACKAGE_CRC_RESULT) {
				// The range includes the checksum byte, so the result is 0 for intact bytes.
				crc = calcCRC(data, begin + 1, begin + dataLength + 4);
				if (crc != 0) {
					throw new InvalidObjectException("Package CRC error!");
				}
			}

			if (dataLength <= 0) {
				return new DataPackage(data[begin + 1]);
			} else {
				byte[] cmdData = Arrays.copyOfRange(data, begin + 3, dataLength + begin + 3);
				return new DataPackage(data[begin + 1], cmdData);
			}
		} else {
			// The two-byte length form needs at least 5 bytes before the length can even be read.
			if ((end - begin) < 5)
				return null;

			// 0xFF - 0xC0 is 0x3F, the 6 length bits kept in the marker byte; {0xC1, 0x2C} gives
			// 300.
			dataLength = ((DzInteger.toInteger(data[begin + 2]) & (0xFF - 0xc0)) << 8) + DzInteger.toInteger(data[begin + 3]);

			if ((end - begin) < (5 + dataLength))
				return null;

			crc = data[begin + dataLength + 4];
			if (crc != FIXED_PACKAGE_CRC_RESULT) {
				crc = calcCRC(data, begin + 1, begin + dataLength + 5);
				if (crc != 0) {
					throw new InvalidObjectException("Package CRC error!");
				}
			}

			if (dataLength <= 0) {
				return new DataPackage(data[begin + 1]);
			} else {
				byte[] cmdData = Arrays.copyOfRange(data, begin + 4, dataLength + begin + 4);
				return new DataPackage(data[begin + 1], cmdData);
			}
		}
	}

	// 将数据写入 array 的 begin 位置，返回写入后的位置
	public static int push(byte[] array, int begin, byte data) {
		// Each push writes at begin and returns the next free index, so calls chain: i = push(buf,
		// i, (short)300) writes 0x01, 0x2C and returns i + 2.
		array[begin++] = data;
		return begin;
	}

	public static int push(byte[] array, int begin, short data) {
		array[begin++] = (byte)(data >>> 8);
		array[begin++] = (byte)(data & 0x00FF);
		return begin;
	}

	public static int push(byte[] array, int begin, int data) {
		array[begin++] = (byte)(data >>> 24);
		array[begin++] = (byte)((data >>> 16) & 0x00FF);
		array[begin++] = (byte)((data >>> 8) & 0x00FF);
		array[begin++] = (byte)(data & 0x00FF);
		return begin;
	}

	public static int push(byte[] array, int begin, byte[] data) {
		return push(array, begin, data, 0, data.length);
	}

	public static int push(byte[] array, int begin, byte[] data, int length) {
		return push(array, begin, data, 0, length);
	}

	/**
	 * Copies data[dataBegin, dataEnd) to array at begin and returns the index right after it.
	 */
	public static int push(byte[] array, int begin, byte[] data, int dataBegin, int dataEnd) {
		DzArrays.copyTo(array, begin, data, dataBegin, dataEnd);
		return begin + dataEnd - dataBegin;
	}

	/**
	 * Same EBV rule as the constructor: one byte below 0xC0, otherwise marker plus high bits, then
	 * low byte.
	 */
	public static int pushEBV(byte[] array, int begin, short data) {
		if (data >= 0xC0) {
			array[begin++] = (byte)((data >>> 8) | 0xC0);
			array[begin++] = (byte)(data & 0x00FF);
		} else {
			array[begin++] = (byte)data;
		}

		return begin;
	}

	/**
	 * The int is narrowed to short first, so only its low 16 bits are encoded.
	 */
	public static int pushEBV(byte[] array, int begin, int data) {
		return pushEBV(array, begin, (short)data);
	}

	// 写入 UTF-8 字符串并以 0 结尾
	public static int push(byte[] array, int begin, String data) {
		// UTF-8 is a charset every Java platform must support, so the catch branch is not reached
		// in practice; the buffer must leave room for the encoded bytes plus the trailing 0.
		try {
			begin = push(array, begin, data.getBytes("utf-8"));
			begin = push(array, begin, (byte)0);
		} catch (UnsupportedEncodingException ex) {
		}
		return begin;
	}
}
