/*
 * Wraps a mutable signed 32-bit int and adds static helpers for its text and byte forms. The
 * helpers pad decimal text with leading zeros, print hex at a width chosen by magnitude with an
 * optional prefix, and treat bytes and shorts as unsigned when assembling a little-endian int.
 * Text parsing accepts decimal, 0x hex and 0b binary, and the defaulting overloads all route
 * through the one object parser. Equality with numbers compares the field, and equality with text
 * compares decimal strings.
 */
package com.syrovia.common;

import android.text.TextUtils;

/**
 * 整数记录类。
 * <p></p>
 * 记录一个有符号32位整数，可以使用 value 来直接访问。
 */
public class DzInteger {
    /**
     * The wrapped number; hashCode returns it unchanged.
     */
    public int value;

    /**
     * 将整型数转为十进制字符串，不足指定长度时在前面用0填充
     */
    public static String toString(int value, int length) {
        String strValue = Integer.toString(value);
        if (strValue.length() < length) {
            // Pads on the left to the requested width, so toString(42, 5) gives "00042"; text
            // already as wide or wider is returned unchanged.
            strValue = DzString.getString('0', length - strValue.length()) + strValue;
        }
        return strValue;
    }

    public static String toString(long value, int length) {
        String strValue = Long.toString(value);
        if (strValue.length() < length) {
            strValue = DzString.getString('0', length - strValue.length()) + strValue;
        }
        return strValue;
    }

    public static String toHexString(byte v) {
        return toHexString(v, false);
    }

    public static String toHexString(byte v, boolean upperCase) {
        return toHexString(v, upperCase, DzArrays.HexSeperator.None);
    }

    public static String toHexString(byte v, boolean upperCase,
                                     DzArrays.HexSeperator seperator) {
        // Widens the byte as unsigned first, so (byte) 0xFF prints as "ff" and not as a negative
        // number.
        return toHexString(toInteger(v), upperCase, seperator);
    }

    public static String toHexString(int v) {
        return toHexString(v, false);
    }

    public static String toHexString(int v, boolean upperCase) {
        return toHexString(v, upperCase, DzArrays.HexSeperator.None);
    }

    public static String toHexString(int v, boolean upperCase,
                                     DzArrays.HexSeperator seperator) {
        String seperators = "";

        // The separator is only a prefix before the number: Space adds one blank, WithOx adds
        // "0x", any other choice adds nothing.
        switch (seperator) {
            case Space:
                seperators += " ";
                break;

            case WithOx:
                seperators += "0x";
                break;

            default:
                break;
        }

        // Picks the width by magnitude: 0 to 0xFF prints 2 digits, 0x100 to 0xFFFF prints 4, and
        // anything larger or negative prints 8, so 0x1A3 gives "01a3" and -1 gives "ffffffff".
        if (v < 0x10000 && v >= 0) {
            if (v >= 0x100)
                return String.format(seperators + "%04" + (upperCase ? "X" : "x"), v);
            else
                return String.format(seperators + "%02" + (upperCase ? "X" : "x"), v);
        }

        return String.format(seperators + "%08" + (upperCase ? "X" : "x"), v);
    }

    public static int toInteger(byte v) {
        // Masks to read the byte as unsigned, so -1 becomes 255.
        return v & 0xFF;
    }

    public static int toInteger(short v) {
        return v & 0xFFFF;
    }

    public static int toInteger(byte low, byte high) {
        // Assembles little-endian: low 0x34 and high 0x12 give 0x1234.
        return (toInteger(high) << 8) | (toInteger(low) << 0);
    }

    public static int toInteger(short low, short high) {
        // The high word fills bits 16 to 31, and both words are read as unsigned.
        return (toInteger(high) << 16) | (toInteger(low) << 0);
    }

    public static int toInteger(byte v1, byte v2, byte v3, byte v4) {
        // v1 is the least significant byte, so 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        return (toInteger(v4) << 24) | (toInteger(v3) << 16)
                | (toInteger(v2) << 8) | (toInteger(v1) << 0);
    }

    public byte lowByte() {
        return (byte) (value & 0xFF);
    }

    public byte highByte() {
        // Returns bits 8 to 15, not the top byte of the int.
        return (byte) ((value >>> 8) & 0xFF);
    }

    public short lowWord() {
        return (short) (value & 0xFFFF);
    }

    public short highWord() {
        return (short) ((value >>> 16) & 0xFFFF);
    }

    /**
     * Delegates to the object parser, so hex, binary and decimal text are all accepted; null,
     * empty or unparsable text gives defaultValue.
     */
    public static int parse(String strValue, int defaultValue) {
        DzInteger value = parse(strValue);
        if (value != null)
            return value.value;
        else
            return defaultValue;
    }

    public static int parse(DzString dzString, int defaultValue) {
        return dzString == null || dzString.isEmpty() ? defaultValue : parse(dzString.value, defaultValue);
    }

    /**
     * Only Integer, DzInteger, DzString and String are read; other numbers such as Long or Float
     * give defaultValue.
     */
    public static int parse(Object obj, int defaultValue) {
        if (obj == null)
            return defaultValue;

        if (obj instanceof Integer) {
            return (Integer) obj;
        } else if (obj instanceof DzInteger) {
            return ((DzInteger) obj).value;
        } else if (obj instanceof DzString) {
            return parse(((DzString) obj).value, defaultValue);
        } else if (obj instanceof String) {
            return parse((String) obj, defaultValue);
        }

        return defaultValue;
    }

    public static DzInteger parse(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Integer) {
            return new DzInteger((Integer) obj);
        } else if (obj instanceof DzInteger) {
            return new DzInteger(((DzInteger) obj).value);
        }

        if (obj instanceof DzString) {
            obj = ((DzString) obj).value;
        }
        if (obj instanceof String) {
            // The text is trimmed, then a 0x or 0b prefix in either case selects base 16 or 2, and
            // anything else is parsed as decimal; any failure returns null.
            String strValue = ((String) obj).trim();
            if (!TextUtils.isEmpty(strValue)) {
                try {
                    // The prefix is only tested when digits can follow it, so "0x" alone falls
                    // through to Integer.parseInt, fails and yields null.
                    if (strValue.length() > 2) {
                        String strPrefix = strValue.substring(0, 2);
                        if (strPrefix.compareToIgnoreCase("0x") == 0) {
                            // Parsing through long and the long constructor keeps only the low 32
                            // bits, so "0xFFFFFFFF" gives -1.
                            return new DzInteger(Long.parseLong(strValue.substring(2), 16));
                        }
                        if (strPrefix.compareToIgnoreCase("0b") == 0) {
                            return new DzInteger(Long.parseLong(strValue.substring(2), 2));
                        }
                    }
                    return new DzInteger(Integer.parseInt(strValue));
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    /**
     * 创建一个十进制保存并计算的类。
     */
    public DzInteger() {
    }

    /**
     * 创建一个十进制保存并计算的类。
     *
     * @param value 新的数值
     */
    public DzInteger(int value) {
        this.value = value;
    }

    public DzInteger(long value) {
        // Keeps the low 32 bits as a signed int, so 0x100000005L becomes 5.
        this.value = (int) (value & 0xffffffffl);
    }

    public DzInteger(String strValue) {
        this.value = parse(strValue, 0);
    }

    public DzInteger(DzString dzString) {
        this.value = parse(dzString, 0);
    }

    public DzInteger(DzInteger integer) {
        // The source must not be null, since reading its field would throw NullPointerException.
        this.value = integer.value;
    }

    /**
     * 判断两个十进制的值是否相等。
     *
     * @param value 要比较的值。
     * @return 返回值如果相等就是 true，否则 false。
     */
    public boolean equals(int value) {
        return this.value == value;
    }

    public boolean equals(Integer value) {
        return value != null && this.value == value;
    }

    /**
     * 判断两个十进制的值是否相等。
     *
     * @param value 要比较的值。
     * @return 返回值如果相等就是 true，否则 false。
     */
    public boolean equals(String value) {
        // Compares decimal text, not numbers, so a value of 7 does not equal "07".
        return !TextUtils.isEmpty(value) && this.toString().equals(value);
    }

    public boolean equals(DzString value) {
        return value == null || value.isEmpty() ? false : this.equals(value.value);
    }

    public boolean equals(DzInteger value) {
        return value != null && this.value == value.value;
    }

    /**
     * Dispatches by runtime type; a DzString is unwrapped to its text, and other types fall back
     * to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof Integer) {
            return equals((Integer) obj);
        } else if (obj instanceof DzInteger) {
            return equals((DzInteger) obj);
        } else if (obj instanceof DzString) {
            return equals(((DzString) obj).value);
        } else if (obj instanceof String) {
            return equals((String) obj);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        return Integer.toString(this.value);
    }

    @Override
    public int hashCode() {
        // Matches equals between DzInteger objects, which compares this same field.
        return value;
    }

}
