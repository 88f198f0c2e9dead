/*
 * Converts between byte arrays and a 32-symbol text form whose alphabet is the digits 0-9 followed
 * by the letters A-V. encode packs each 5 bytes into 8 characters and writes a shorter tail with
 * no padding, and decode reverses that, also accepting lower-case letters. Both directions go
 * through the single-character mappings, and decode turns any character outside the alphabet into
 * a null result by catching the exception that toBase32Byte throws.
 */
package com.syrovia.common;

import java.security.InvalidParameterException;

/**
 * Base32 Utility Class
 */
public abstract class DzBase32 {
    /**
     * Maps 0..31 onto the alphabet: 0..9 give digits and 10..31 give 'A'..'V', so 31 becomes 'V';
     * any value outside that range gives 'Z', which decode does not accept.
     */
    public static char toBase32Char(int n) {
        if (n >= 0) {
            if (n < 10) return (char) ('0' + n);
            if (n < 32) return (char) ('A' + n - 10);
        }
        return 'Z';
    }

    /**
     * Same mapping for a byte argument, with values of 32 and above giving 'Z'; the encoder passes
     * masked int expressions, so its calls resolve to the int overload instead.
     */
    public static char toBase32Char(byte n) {
        if (n < 10) return (char) ('0' + n);
        if (n < 32) return (char) ('A' + n - 10);
        return 'Z';
    }

    /**
     * Inverse of toBase32Char, case-insensitive for letters; the exception thrown for any other
     * character is what decode catches to return null.
     */
    public static byte toBase32Byte(char ch) {
        if (ch >= '0' && ch <= '9') return (byte) (ch - '0');
        if (ch >= 'A' && ch <= 'V') return (byte) (ch - 'A' + 10);
        if (ch >= 'a' && ch <= 'v') return (byte) (ch - 'a' + 10);

        throw new InvalidParameterException();
    }

    public static String encode(byte[] data) {
        if (data != null) {
            // Capacity is 8 characters per started 5-byte group, an upper bound since the tail is
            // written without padding.
            StringBuilder ret = new StringBuilder((data.length + 4) / 5 * 8);
            int i = 0;
            int datalen = data.length;
            // Each full group of 40 bits is cut into eight 5-bit values, most significant first;
            // the & 0xff masks keep a negative byte's sign extension out of the shifted bits.
            for (; i + 5 <= datalen; i += 5) {
                ret.append(toBase32Char((data[i] & 0xff) >>> 3));
                ret.append(toBase32Char(((data[i] & 0x07) << 2) | (data[i + 1] & 0xff) >>> 6));
                ret.append(toBase32Char((data[i + 1] >>> 1) & 0x1f));
                ret.append(toBase32Char(((data[i + 1] & 0x01) << 4) | (data[i + 2] & 0xff) >>> 4));
                ret.append(toBase32Char(((data[i + 2] & 0x0f) << 1) | (data[i + 3] & 0xff) >>> 7));
                ret.append(toBase32Char((data[i + 3] >>> 2) & 0x1f));
                ret.append(toBase32Char(((data[i + 3] & 0x03) << 3) | (data[i + 4] & 0xff) >>> 5));
                ret.append(toBase32Char(data[i + 4] & 0x1f));
            }
            // A tail of 1, 2, 3 or 4 bytes yields 2, 4, 5 or 7 characters, the last one filled
            // with zero low bits; e.g. the single byte 0xFF gives 31 then 28, that is "VS".
            switch (datalen - i) {
                case 1:
                    ret.append(toBase32Char((data[i] & 0xff) >>> 3));
                    ret.append(toBase32Char((data[i] & 0x07) << 2));
                    break;
                case 2:
                    ret.append(toBase32Char((data[i] & 0xff) >>> 3));
                    ret.append(toBase32Char(((data[i] & 0x07) << 2) | (data[i + 1] & 0xff) >>> 6));
                    ret.append(toBase32Char((data[i + 1] >>> 1) & 0x1f));
                    ret.append(toBase32Char((data[i + 1] & 0x01) << 4));
                    break;
                case 3:
                    ret.append(toBase32Char((data[i] & 0xff) >>> 3));
                    ret.append(toBase32Char(((data[i] & 0x07) << 2) | (data[i + 1] & 0xff) >>> 6));
                    ret.append(toBase32Char((data[i + 1] >>> 1) & 0x1f));
                    ret.append(toBase32Char(((data[i + 1] & 0x01) << 4) | (data[i + 2] & 0xff) >>> 4));
                    ret.append(toBase32Char((data[i + 2] & 0x0f) << 1));
                    break;
                case 4:
                    ret.append(toBase32Char((data[i] & 0xff) >>> 3));
                    ret.append(toBase32Char(((data[i] & 0x07) << 2) | (data[i + 1] & 0xff) >>> 6));
                    ret.append(toBase32Char((data[i + 1] >>> 1) & 0x1f));
                    ret.append(toBase32Char(((data[i + 1] & 0x01) << 4) | (data[i + 2] & 0xff) >>> 4));
                    ret.append(toBase32Char(((data[i + 2] & 0x0f) << 1) | (data[i + 3] & 0xff) >>> 7));
                    ret.append(toBase32Char((data[i + 3] >>> 2) & 0x1f));
                    ret.append(toBase32Char((data[i + 3] & 0x03) << 3));
                    break;
            }

            return ret.toString();
        }

        return null;
    }

    public static byte[] decode(String s) {
        if (s != null) {
            // Only lengths whose remainder mod 8 is 0, 2, 4, 5 or 7 can come from encode, and they
            // add 0 to 4 bytes beyond five per full group; e.g. 10 characters give 5 + 1 = 6
            // bytes, and any other remainder returns null.
            int dstlen = s.length() / 8 * 5;
            switch (s.length() % 8) {
                case 0:
                    break;
                case 2:
                    dstlen += 1;
                    break;
                case 4:
                    dstlen += 2;
                    break;
                case 5:
                    dstlen += 3;
                    break;
                case 7:
                    dstlen += 4;
                    break;
                default:
                    return null;
            }

            try {

                byte[] ret = new byte[dstlen];

                byte[] pack = new byte[8];
                int k = 0;
                // Each 8-character group is reassembled into 5 bytes by the inverse of the
                // encoder's shifts.
                for (int j = 0; j + 8 <= s.length(); j += 8) {
                    for (int n = 0; n < 8; n++) {
                        pack[n] = toBase32Byte(s.charAt(j + n));
                    }
                    ret[k++] = (byte) ((pack[0] << 3) | (pack[1] >> 2 & 0x07));
                    ret[k++] = (byte) (((pack[1] & 0x03) << 6) | (pack[2] << 1) | ((pack[3] >> 4) & 0x01));
                    ret[k++] = (byte) (((pack[3] & 0x0f) << 4) | (pack[4] >> 1 & 0x0f));
                    ret[k++] = (byte) (((pack[4] & 0x01) << 7) | (pack[5] << 2) | ((pack[6] >> 3) & 0x03));
                    ret[k++] = (byte) (((pack[6] & 0x07) << 5) | (pack[7]));
                }

                int n = 0;
                // Leftover characters are loaded from pack[0] onward; each tail case below reads
                // only the slots this loop has just filled.
                for (int j = s.length() / 8 * 8; j < s.length(); j++, n++) {
                    pack[n] = toBase32Byte(s.charAt(j));
                }

                // The surplus low bits of the last character are dropped, so "VS" decodes to 31<<3
                // | 28>>2 = 0xFF, and "VT" gives the same byte.
                switch (s.length() % 8) {
                    case 2:
                        ret[k++] = (byte) ((pack[0] << 3) | (pack[1] >> 2 & 0x07));
                        break;
                    case 4:
                        ret[k++] = (byte) ((pack[0] << 3) | (pack[1] >> 2 & 0x07));
                        ret[k++] = (byte) (((pack[1] & 0x03) << 6) | (pack[2] << 1) | ((pack[3] >> 4) & 0x01));
                        break;
                    case 5:
                        ret[k++] = (byte) ((pack[0] << 3) | (pack[1] >> 2 & 0x07));
                        ret[k++] = (byte) (((pack[1] & 0x03) << 6) | (pack[2] << 1) | ((pack[3] >> 4) & 0x01));
                        ret[k++] = (byte) (((pack[3] & 0x0f) << 4) | (pack[4] >> 1 & 0x0f));
                        break;
                    case 7:
                        ret[k++] = (byte) ((pack[0] << 3) | (pack[1] >> 2 & 0x07));
                        ret[k++] = (byte) (((pack[1] & 0x03) << 6) | (pack[2] << 1) | ((pack[3] >> 4) & 0x01));
                        ret[k++] = (byte) (((pack[3] & 0x0f) << 4) | (pack[4] >> 1 & 0x0f));
                        ret[k++] = (byte) (((pack[4] & 0x01) << 7) | (pack[5] << 2) | ((pack[6] >> 3) & 0x03));
                        break;
                }

                return ret;
            } catch (InvalidParameterException e) {
                // 含非法字符时返回null
            }
        }

        return null;
    }
}
