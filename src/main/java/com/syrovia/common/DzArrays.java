/*
 * Static helpers for object, byte and int arrays: joining elements into text, hex formatting of
 * bytes, copying between or within arrays, comparing a range, concatenating arrays of any
 * component type through reflection, and trimming or slicing byte arrays. In every range method,
 * the length or end argument is an exclusive end index, not a count from the offset.
 */
package com.syrovia.common;

import java.lang.reflect.Array;

/**
 * 数组的工具方法
 */
public final class DzArrays {
    public static <T> String toString(T[] a) {
        return (a == null) ? null : toString(a, 0, a.length);
    }

    /**
     * Elements are joined with ", ", and null elements are written as empty text. A negative
     * length means the array end, and an offset at or past the end gives "". Example: {"a", null,
     * "c"} with offset 1 and length 3 gives ", c".
     */
    public static <T> String toString(T[] a, int offset, int length) {
        if (a == null) return null;

        if (length < 0) length = a.length;

        if (offset >= length)
            return "";
        int i = offset;

        String result = a[i] == null ? "" : a[i].toString();
        for (i++; i < length; i++) {
            result += ", " + (a[i] == null ? "" : a[i].toString());
        }

        return result;
    }

    /**
     * None joins the hex digits directly, Space separates bytes with one blank, and WithOx puts 0x
     * before every byte and separates bytes with ", ".
     */
    public enum HexSeperator {
        None, Space, WithOx,
    }

    public static String toString(byte[] a) {
        return (a == null) ? null : toString(a, 0, a.length, HexSeperator.WithOx);
    }

    public static String toString(byte[] a, HexSeperator seperator) {
        return (a == null) ? null : toString(a, 0, a.length, seperator);
    }

    public static String toString(byte[] a, int offset, int length) {
        return (a == null) ? null : toString(a, offset, length, HexSeperator.WithOx);
    }

    /**
     * Same range rules as the object version. The text for each byte comes from
     * DzInteger.toHexString, and the default branch of the switch is the WithOx case.
     */
    public static String toString(byte[] a, int offset, int length, HexSeperator seperator) {
        if (a == null) return null;

        if (length < 0) length = a.length;

        if (offset >= length)
            return "";
        int i = offset;

        String result = (seperator == HexSeperator.WithOx ? "0x" : "" // 每个项前缀
        ) + DzInteger.toHexString(a[i]);
        for (i++; i < length; i++) {
            switch (seperator) {
                case None:
                    break;
                case Space:
                    result += " ";
                    break;
                default:
                    result += ", 0x";
                    break;
            }
            result += DzInteger.toHexString(a[i]);
        }

        return result;
    }

    public static <T> void copyTo(T[] dest, int destOffset, T[] src) {
        if (src != null && src.length > 0)
            copyTo(dest, destOffset, src, 0, src.length);
    }

    /**
     * Copies src[offset..end-1] into dest starting at destOffset. When both are the same array and
     * the target starts later, the copy runs from the top down so overlapping elements are read
     * before they are overwritten. Example: {1,2,3,4} with offset 0, end 3 and destOffset 1
     * becomes {1,1,2,3}.
     */
    public static <T> void copyTo(T[] dest, int destOffset, T[] src, int offset, int end) {
        if (dest == src) {
            if (destOffset == offset) return;
            if (destOffset > offset) {
                // The last target index is destOffset plus the element count (end - offset), minus
                // one.
                for (int i = destOffset + end - offset - 1, j = end - 1; j >= offset; i--, j--)
                    dest[i] = src[j];
                return;
            }
        }
        for (int i = offset, j = destOffset; i < end; i++, j++)
            dest[j] = src[i];
    }

    public static void copyTo(byte[] dest, int destOffset, byte[] src) {
        if (src != null && src.length > 0)
            copyTo(dest, destOffset, src, 0, src.length);
    }

    /**
     * Same algorithm as the object version, for byte arrays.
     */
    public static void copyTo(byte[] dest, int destOffset, byte[] src, int offset, int end) {
        if (dest == src) {
            if (destOffset == offset) return;
            if (destOffset > offset) {
                for (int i = destOffset + end - offset - 1, j = end - 1; j >= offset; i--, j--)
                    dest[i] = src[j];
                return;
            }
        }
        for (int i = offset, j = destOffset; i < end; i++, j++)
            dest[j] = src[i];
    }

    public static void copyTo(int[] dest, int destOffset, int[] src) {
        if (src != null && src.length > 0)
            copyTo(dest, destOffset, src, 0, src.length);
    }

    /**
     * Same algorithm as the object version, for int arrays.
     */
    public static void copyTo(int[] dest, int destOffset, int[] src, int offset, int end) {
        if (dest == src) {
            if (destOffset == offset) return;
            if (destOffset > offset) {
                for (int i = destOffset + end - offset - 1, j = end - 1; j >= offset; i--, j--)
                    dest[i] = src[j];
                return;
            }
        }
        for (int i = offset, j = destOffset; i < end; i++, j++)
            dest[j] = src[i];
    }

    /**
     * Compares indexes offset to length-1 by calling equals on a1's elements. Returns false when
     * offset is negative, when the range is empty, or when length exceeds either array.
     */
    public static <T> boolean equals(T[] a1, T[] a2, int offset, int length) {
        if (offset < 0 || offset >= length || length > a1.length || length > a2.length)
            return false;

        for (int i = offset; i < length; i++) {
            if (!a1[i].equals(a2[i]))
                return false;
        }
        return true;
    }

    /**
     * Same checks as the object version, comparing bytes with ==.
     */
    public static boolean equals(byte[] a1, byte[] a2, int offset, int length) {
        if (offset < 0 || offset >= length || length > a1.length || length > a2.length)
            return false;

        for (int i = offset; i < length; i++) {
            if (a1[i] != a2[i])
                return false;
        }
        return true;
    }

    /**
     * Same checks as the object version, comparing ints with ==.
     */
    public static boolean equals(int[] a1, int[] a2, int offset, int length) {
        if (offset < 0 || offset >= length || length > a1.length || length > a2.length)
            return false;

        for (int i = offset; i < length; i++) {
            if (a1[i] != a2[i])
                return false;
        }
        return true;
    }

    /**
     * A null or empty argument returns the other argument unchanged. Otherwise the result is a new
     * array typed by array1's component type when it is primitive, else by the first non-null
     * element of array1, then array2. It is null when all elements are null, when an argument is
     * not an array, or when the copy fails on an incompatible element.
     */
    public static Object combine(Object array1, Object array2) {
        if (array1 != null) {
            if (array2 == null)
                array2 = array1;
            else {
                try {
                    int length1 = Array.getLength(array1);
                    int length2 = Array.getLength(array2);

                    // If array1 is empty, array2 is left as the result.
                    if (length1 > 0) {
                        if (length2 > 0) {
                            Class<?> componentType = array1.getClass().getComponentType();
                            Class<?> type = componentType.isPrimitive() ? componentType : null;
                            for (int i = 0; type == null && i < length1; i++) {
                                Object o = Array.get(array1, i);
                                if (o != null) {
                                    type = o.getClass();
                                    break;
                                }
                            }
                            if (type == null) {
                                for (int i = 0; i < length2; i++) {
                                    Object o = Array.get(array2, i);
                                    if (o != null) {
                                        type = o.getClass();
                                        break;
                                    }
                                }
                            }
                            // Example: Object[]{"a"} and Object[]{"b"} give a String[] of length
                            // 2. Object[]{"a"} and Integer[]{1} fail on the second arraycopy and
                            // give null.
                            if (type != null) {
                                Object a = Array.newInstance(type, length1 + length2);
                                System.arraycopy(array1, 0, a, 0, length1);
                                System.arraycopy(array2, 0, a, length1, length2);
                                array2 = a;
                            } else
                                array2 = null;
                        } else
                            array2 = array1;
                    }
                } catch (IllegalArgumentException e) {
                    array2 = null;
                } catch (Throwable e) {
                    array2 = null;
                }
            }
        }
        return array2;
    }

    /**
     * Uses zero as the byte to trim.
     */
    public static byte[] trimEnd(byte[] szData) {
        return trimEnd(szData, (byte) 0);
    }

    /**
     * Returns a new array without the trailing bytes that equal trim. Null input gives null, and
     * input made only of trim bytes gives an empty array. Example: {5, 0, 0} gives {5}.
     */
    public static byte[] trimEnd(byte[] szData, byte trim) {
        if (szData == null) return null;

        int index = szData.length - 1;
        while (index >= 0 && szData[index] == trim)
            index--;
        if (index < 0) return new byte[0];

        byte[] result = new byte[index + 1];
        DzArrays.copyTo(result, 0, szData, 0, index + 1);
        return result;
    }

    /**
     * Returns a copy of data[startIndex..endIndex-1], with endIndex clamped to the array length.
     * Null data, a negative index, an empty or reversed range, or a start past the data gives
     * null. Example: 4-byte data with 2 and 10 gives the last two bytes.
     */
    public static byte[] subArray(byte[] data, int startIndex, int endIndex) {
        if (data == null || startIndex < 0 || endIndex < 0 || startIndex >= endIndex)
            return null;
        if (startIndex >= data.length) return null;
        if (endIndex > data.length)
            endIndex = data.length;

        byte[] result = new byte[endIndex - startIndex];
        DzArrays.copyTo(result, 0, data, startIndex, endIndex);
        return result;
    }

}
