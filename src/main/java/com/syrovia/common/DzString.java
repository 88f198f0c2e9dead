/*
 * Provides null-tolerant static helpers for comparing, trimming, splitting, joining, formatting
 * and converting strings, plus a small mutable holder whose public value field toKeyValue can
 * fill. Most helpers return null or empty input unchanged instead of throwing. toKey builds the
 * case-insensitive keys that splitUnique uses to drop duplicates, and compareToVersion relies on
 * the multi-separator split. Holder instances compare equal when both values are empty, with null
 * and "" counted as the same, and hashCode follows that rule.
 */
package com.syrovia.common;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 封装字符串 */
@SuppressWarnings("UnusedDeclaration")
public class DzString {
    /**
     * Shared logger; format reports its failures through it.
     */
    public static final DzLog Log = DzLog.getLog("DzCommon");
    //---------------------------------------------------------------------------------------
    //【工具】
    /**
     * 判断字符串是否为空<br>
     * 为null或者长度为0时，为空的
     */
    public static boolean isEmpty(String s) {
        return (s == null || s.isEmpty());
    }

    /**
     * 判断两个字符串是否相等<br>
     * 提供DzString.equals(s1, s2)方法，避免使用s1.equals(s2)时s1为null的情况
     */
    public static boolean equals(String s1, String s2) {
        // A null first argument only matches a null second one; for a non-null s1, String.equals
        // already answers false for a null s2.
        if (s1 == null)
            return s2 == null;

        return s1.equals(s2);
    }

    /**
     * 判断两个对象是否相等<br>
     * 两者均为null时相等，仅一个为null时不相等
     */
    public static boolean equals(Object o1, Object o2) {
        if (o1 == null)
            return o2 == null;

        // The o2 null check keeps o1.equals from ever receiving null, so equality with null is
        // decided here rather than by o1's class.
        return o2 != null && o1.equals(o2);
    }

    /**
     * 判断两个字符串忽略大小写后是否相等<br>
     * 提供DzString.equalsIgnoreCase(s1, s2)方法，避免使用s1.equalsIgnoreCase(s2)时s1为null的情况
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        if (s1 == null)
            return s2 == null;

        return s1.equalsIgnoreCase(s2);
    }

    /**
     * 比较字符串，返回比较结果<br>
     * 提供DzString.compareTo(s1, s2，)方法，避免使用s1.compareTo(s2)时s1为null的情况<br>
     * 当s1==null且s2为null时，返回0；<br>
     * 当s1==null且s2不为null时，返回-1；<br>
     * 当s1不为null且s2为null时，返回1；<br>
     * 当s1和s2都不为null时，返回s1.compareTo(s2)的值<br>
     */
    public static int compareTo(String s1, String s2) {
        // Null sorts before every non-null string. Non-null pairs keep String.compareTo's
        // magnitude, not just -1, 0 or 1.
        return (s1 == null) ? ((s2 == null) ? 0 : -1) : ((s2 == null) ? 1 : s1.compareTo(s2));
    }

    /**
     * 比较字符串忽略大小写后的结果，返回比较结果<br>
     * 提供DzString.compareToIgnoreCase(s1, s2，)方法，避免使用s1.compareToIgnoreCase(s2)时s1为null的情况<br>
     * 当s1==null且s2为null时，返回0；<br>
     * 当s1==null且s2不为null时，返回-1；<br>
     * 当s1不为null且s2为null时，返回1；<br>
     * 当s1和s2都不为null时，返回s1.compareToIgnoreCase(s2)的值<br>
     */
    public static int compareToIgnoreCase(String s1, String s2) {
        return (s1 == null) ? ((s2 == null) ? 0 : -1) : ((s2 == null) ? 1 : s1.compareToIgnoreCase(s2));
    }

    /**
     * 判断字符串是否以某个后缀结尾（忽略大小写）
     */
    public static boolean endsWithIgnoreCase(String sourceString, String suffix) {
        // An empty suffix gives false here, unlike String.endsWith, which returns true for it.
        if (TextUtils.isEmpty(sourceString) || TextUtils.isEmpty(suffix))
            return false;

        int sourceLength = sourceString.length();
        int suffixLength = suffix.length();

        if (sourceLength < suffixLength)
            return false;

        // Only the tail is compared: for "photo.JPG" and ".jpg" the region starts at 9 - 4 = 5 and
        // matches ignoring case.
        return sourceString.regionMatches(true, sourceLength - suffixLength, suffix, 0, suffixLength);
    }

    /**
     * 当字符串为null时，返回""；<br>
     * 否则返回输入的字符串
     */
    public static String noNull(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * 清除字符串中的空格（包括半角空格、全角空格、制表符及换行符）<br>
     */
    public static String noSpace(String s) {
        // Null or empty input is returned unchanged, so null stays null. Only these five
        // characters are removed; other whitespace, such as a non-breaking space, is kept.
        if (!TextUtils.isEmpty(s)) {
            // 清除控制字符及半角空格
            s = s.replace(" ", "");
            s = s.replace("\t", "");
            s = s.replace("\r", "");
            s = s.replace("\n", "");
            // 清除全角空格
            s = s.replace("　", "");
        }

        return s;
    }

    /**
     * 根据资源ID返回字符串<br>
     * 例如资源中有string <string MyString>=TestId=%d, TestValue=%s</string><br>
     * 调用format(R.string.MyString, 222, "bbb")后返回<br>
     * TestId=222, TestValue=bbb
     */
    public static String format(int resId, Object... args) {

        return format(DzApplication.getContext(), resId, args);
    }

    /**
     * 根据资源ID返回字符串<br>
     * 例如资源中有string <string MyString>=TestId=%d, TestValue=%s</string><br>
     * 调用format(R.string.MyString, 222, "bbb")后返回<br>
     * TestId=222, TestValue=bbb
     */
    public static String format(Context context, int resId, Object... args) {
        try {
            // The resource text serves as the java.util.Formatter pattern. Any failure, such as an
            // unknown resId or arguments that don't fit the pattern, is logged and turned into ""
            // rather than thrown.
            return String.format(context.getResources().getString(resId), args);
        } catch (Throwable e) {
            Log.e("", "DzString.format(.., %d, ..) failed for %s", resId, e.toString());
        }

        return "";
    }

    /**
     * 字符串转换为大写
     */
    public static String toUpperCase(String s) {
        // Uses the device's default locale, so the result for letters like 'i' can vary by locale.
        // Null and empty are returned unchanged.
        return !TextUtils.isEmpty(s) ? s.toUpperCase(Locale.getDefault()) : s;
    }

    /**
     * 字符串转换为小写
     */
    public static String toLowerCase(String s) {
        return !TextUtils.isEmpty(s) ? s.toLowerCase(Locale.getDefault()) : s;
    }

    /**
     * 获取字符串的Key值，忽略大小写
     */
    public static String toKey(String s) {
        // Keys are upper-cased, so "abc" and "ABC" share a key; this is what makes splitUnique
        // case-insensitive.
        return DzString.toUpperCase(s);
    }

    public static boolean isEmail(String s) {
        if (TextUtils.isEmpty(s)) return false;
        String c = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(c);
        Matcher m = p.matcher(s);

        return m.matches();
    }

    /**
     * 将b的字节内容转换为字符串，截止于0x00字节
     */
    public static String createStringWithTailZero(byte[] b) {
        return (b == null) ? null : createStringWithTailZero(b, 0, b.length);
    }

    /**
     * 将b中从offset开始的length个字节内容转换为字符串，截止于0x00字节
     * 采用GBK编码，转换失败时返回null
     */
    public static String createStringWithTailZero(byte[] b, int offset, int length) {
        return createStringWithTailZero(b, offset, length, "GBK");
    }

    /**
     * 将b中从offset开始的length个字节内容转换为字符串，截止于0x00字节
     * 按照charsetName的编码进行转换，参数无效或转换失败时返回null
     */
    public static String createStringWithTailZero(byte[] b, int offset, int length, String charsetName) {
        // Rejects a null array, negative bounds and a range running past the end, so the loop
        // below only indexes inside b.
        if (b == null || offset < 0 || length < 0 || offset + length > b.length) return null;

        try {
            // length shrinks to the index of the first zero byte. With bytes {0x41,0x42,0x00,0x43}
            // and length 4, only the first 2 bytes are decoded; with no zero byte the whole range
            // is used.
            for (int i = 0; i < length; i++) {
                if (b[offset + i] == 0x00) {
                    length = i;
                    break;
                }
            }
            // An unsupported charsetName throws here, and the method then returns null.
            return new String(b, offset, length, charsetName);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True for ASCII digits and for letters of either case, the 36 symbols of base 36; lowercase
     * is accepted even though toHex36 only emits uppercase.
     */
    public static boolean isHex36(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    public static boolean isHex36(String s) {
        // A null or empty string gives false; otherwise every character must pass.
        if (!TextUtils.isEmpty(s)) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);

                if (!DzString.isHex36(c)) return false;
            }

            return true;
        }

        return false;
    }

    public static String toHex36(int value) {
        String s = "";
        // Masking into a long treats value as unsigned 32-bit, so negative input still yields
        // digits: -1 becomes 4294967295, written "1Z141Z3".
        long v = value & 0xFFFFFFFFL;

        // Digits are produced least significant first and prepended. do-while makes 0 give "0".
        // For 71: 71 % 36 = 35 gives 'Z', then 71 / 36 = 1 gives '1', so the result is "1Z".
        do {
            int m = (int) (v % 36);

            if (m < 0x0A) {
                s = (char) (m + '0') + s;
            } else {
                s = (char) (m + 'A' - 0x0A) + s;
            }

            v /= 36;
        } while (v > 0);

        return s;
    }

    /** 得到字符串，当对象为null时，返回"(null)" */
    public static String toString(Object o) {
        return o == null ? "(null)" : o.toString();
    }

    /** 根据分隔符，将字符串序列分开 */
    public static String[] split(String source) {
        // Default separators are '|' and ';', so "a|b;c" splits into a, b and c.
        final String seperators = "|;";

        return (source == null) ? null : split(source, seperators);
    }

    /** 根据分隔符，将字符串序列分开并返回不重复的值的数组 */
    public static ArrayList<String> splitUnique(String source) {
        // Always returns a list, empty for null input, never null.
        ArrayList<String> valueList = new ArrayList<>();

        if (source != null) {
            String[] values = DzString.split(source);

            if (values != null && values.length > 0) {
                // 剔除重复项
                HashMap<String, String> map = new HashMap<>();

                for (String value : values) {
                    // Trimmed, non-empty values are kept in first-seen order and deduplicated by
                    // upper-cased key. "a; B|A ;b" yields [a, B], keeping each first spelling.
                    value = value.trim();

                    if (!TextUtils.isEmpty(value)) {
                        String key = DzString.toKey(value);

                        if (!map.containsKey(key)) {
                            map.put(key, value);
                            valueList.add(value);
                        }
                    }
                }
            }
        }

        return valueList;
    }

    public static String[] split(String source, char seperator) {
        // The separator is wrapped in a regex character class, so e.g. '.' or '|' match literally.
        return source == null ? null : source.split("[" + seperator + "]");
    }

    public static String[] split(String source, CharSequence seperators) {
        if (source == null)
            return null;

        if (!TextUtils.isEmpty(seperators)) {
            String str = "";

            for (int i = 0; i < seperators.length(); i++) {
                // Builds an alternation of quoted single characters, each prefixed with '|', and
                // substring(1) then drops the leading '|'. For "|;" the regex is \Q|\E|\Q;\E.
                str += "|" + Pattern.quote(String.valueOf(seperators.charAt(i)));
            }

            // String.split drops trailing empty strings, so "a;b;" gives two parts, while empty
            // parts in the middle are kept.
            return source.split(str.substring(1));
        } else {
            // With no separators nothing is split: the whole source comes back as a single
            // element.
            return new String[]{source.toString()};
        }
    }

    public static final String PreferJoinSeperator = ";";

    public static String join(Iterable<?> array) {
        return join(PreferJoinSeperator, array);
    }

    public static String join(String seperator, Iterable<?> array) {
        if (array != null) {
            String str = "";

            for (Object obj : array) {
                // Each element is prefixed by the separator, and null elements add nothing. [a,
                // null, b] with ";" builds ";a;;b".
                str += seperator + (obj == null ? "" : obj.toString());
            }

            // Stripping the first separator turns ";a;;b" into "a;;b". An empty iterable returns
            // "", while a null one returns null.
            return TextUtils.isEmpty(str) ? "" : str.substring(seperator.length());
        }

        return null;
    }

    public static String join(int[] array) {
        return join(PreferJoinSeperator, array);
    }

    /**
     * Same layout as the Iterable join: [1, 2, 3] with "," gives "1,2,3", an empty array gives ""
     * and null gives null.
     */
    public static String join(String seperator, int[] array) {
        if (array != null) {
            String str = "";

            for (Integer obj : array) {
                str += seperator + (obj == null ? "" : obj.toString());
            }

            return TextUtils.isEmpty(str) ? "" : str.substring(seperator.length());
        }

        return null;
    }

    /** 生成固定长度的字符串 */
    public static String getString(char ch, int length) {
        // A zero or negative length gives "".
        if (length > 0) {
            StringBuilder sb = new StringBuilder(length);

            for (int i = 0; i < length; i++) {
                sb.append(ch);
            }

            return sb.toString();
        }

        return "";
    }

    /**
     * 将整数转换为字符串，不足bit位时在前面补零
     * <p>
     * 例如 getString(123, 4) 返回 0123
     */
    public static String getString(int i, int bit) {
        String s = Integer.toString(i);

        // A string already at least bit characters long is left as is, so getString(12345, 3)
        // returns "12345".
        if (s.length() < bit) {
            // 补零
            s = getString('0', bit - s.length()) + s;
        }

        return s;
    }

    /**
     * 对字符串进行URL编码，java.net.URLEncoder.encode() 会把空格编码成“+”
     *
     * @param data 原始数据
     * @return 结果: 编码后数据
     */
    public static String urlEncode(String data) {
        // Calls the single-argument URLEncoder.encode, which uses the platform default charset.
        // Null and empty input are returned unchanged.
        return !TextUtils.isEmpty(data) ? URLEncoder.encode(data) : data;
    }

    /**
     * 比较两个版本的大小
     */
    public static int compareToVersion(String versionNo1, String versionNo2) {
        if (DzString.isEmpty(versionNo1)) {
            // versionNo1为空时，其比versionNo2要小
            return (DzString.isEmpty(versionNo2)) ? 0 : -1;
        }

        // versionNo1不为空，versionNo2为空时，versionNo1比其要大
        if (DzString.isEmpty(versionNo2)) return 1;

        // 在两个均不为空时
        if (0 == versionNo1.compareToIgnoreCase(versionNo2)) return 0;

        // 按分隔符逐段进行比较
        try {
            int result;
            final String splits = ".,-#*";

            // '.', ',', '-', '#' and '*' all split segments, so "1-2" and "1.2" compare as equal.
            String[] values1 = DzString.split(versionNo1, splits);
            String[] values2 = DzString.split(versionNo2, splits);
            // Only the first minCount segments are compared pair by pair. "1.10" against "1.9"
            // gives 10 - 9 = 1, because numeric segments are compared as numbers, not as text.
            int minCount = Math.min(values1.length, values2.length);

            for (int i = 0; i < minCount; i++) {
                values1[i] = values1[i].trim();
                values2[i] = values2[i].trim();

                if (TextUtils.isDigitsOnly(values1[i]) && TextUtils.isDigitsOnly(values2[i])) {
                    // Integer.parseInt()不能解析太大的数字
                    result = Integer.parseInt(values1[i]) - Integer.parseInt(values2[i]);
                } else {
                    // A segment pair where either side has a non-digit, e.g. "0a" against "0b", is
                    // compared as text ignoring case.
                    result = values1[i].compareToIgnoreCase(values2[i]);
                }

                // Only the sign carries the answer; the magnitude is the numeric or text
                // difference.
                if (0 != result) return result;
            }

            // 前minCount位均相同时，则谁的位数多，版本就越大
            return values1.length - values2.length;
        } catch (Exception e) {
            // Any exception, such as a segment too large for int, falls back to a case-insensitive
            // comparison of the whole strings.
            return versionNo1.compareToIgnoreCase(versionNo2);
        }
    }

    /** 对字符串进行简单的字符替换（数字、字母、'_'及'$'按对照表替换，其他字符不变） */
    public static String simpleHash(String s) {
        // Each digit, letter, '_' and '$' becomes the character at its index in a fixed
        // 64-character table: digits use 0-9, 'A'-'Z' use 10-35, 'a'-'z' use 36-61, '_' uses 62
        // and '$' uses 63. Other characters pass through, so the length never changes; null and
        // empty are returned unchanged.
        if (!TextUtils.isEmpty(s)) {
            int c;
            StringBuilder result = new StringBuilder(s.length());

            for (int i = 0; i < s.length(); i++) {
                c = s.charAt(i);

                if (c >= '0' && c <= '9') {
                    c = "BgZvPNjyXiH0fJGoEAuDkxR5U4bMrhOsa8_2WQznmC1T96KqedFwlSV$I3pL7cYt".charAt(c - '0');
                } else if (c >= 'A' && c <= 'Z') {
                    c = "BgZvPNjyXiH0fJGoEAuDkxR5U4bMrhOsa8_2WQznmC1T96KqedFwlSV$I3pL7cYt".charAt(c + 10 - 'A');
                } else if (c >= 'a' && c <= 'z') {
                    c = "BgZvPNjyXiH0fJGoEAuDkxR5U4bMrhOsa8_2WQznmC1T96KqedFwlSV$I3pL7cYt".charAt(c + 36 - 'a');
                } else if (c == '_') {
                    c = "BgZvPNjyXiH0fJGoEAuDkxR5U4bMrhOsa8_2WQznmC1T96KqedFwlSV$I3pL7cYt".charAt(62);
                } else if (c == '$') {
                    c = "BgZvPNjyXiH0fJGoEAuDkxR5U4bMrhOsa8_2WQznmC1T96KqedFwlSV$I3pL7cYt".charAt(63);
                }

                result.append((char) c);
            }

            s = result.toString();
        }

        return s;
    }

    public static boolean toKeyValue(String s, DzString s1, DzString s2) {
        // A null s returns false and leaves both holders untouched. s1 and s2 must be non-null
        // whenever s is.
        if (s == null) return false;

        // Only the first '=' splits, so "a = b=c" gives key "a" and value "b=c". Without '=' the
        // whole trimmed text becomes the key and the value is null.
        int index = s.indexOf('=');

        if (index < 0) {
            s1.value = s.trim();
            s2.value = null;
        } else {
            s1.value = s.substring(0, index).trim();
            s2.value = s.substring(index + 1).trim();
        }

        return true;
    }

    public boolean toKeyValue(DzString s1, DzString s2) {
        // Splits this holder's own value.
        return toKeyValue(value, s1, s2);
    }

    //---------------------------------------------------------------------------------------
    //【成员】
    /**
     * 字符串内容的值
     */
    public String value = null;

    // 比较器
    public static Comparator<String> sComparator = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            // Puts nulls before all strings, so lists that hold nulls can be sorted with it.
            return DzString.compareTo(s1, s2);
        }
    };

    public static Comparator<String> sComparatorIgnoreCase = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            return DzString.compareToIgnoreCase(s1, s2);
        }
    };

    public DzString() {
        value = null;
    }

    public DzString(String str) {
        value = str;
    }

    //---------------------------------------------------------------------------------------
    //【重写】

    @Override
    public String toString() {
        // A null value prints as "", matching how equals treats null and empty alike.
        return DzString.noNull(value);
    }

    @Override
    public int hashCode() {
        // null and "" hash the same, which keeps hashCode consistent with equals.
        return (value == null) ? "".hashCode() : value.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // A null argument equals an empty holder. DzString and String arguments are compared by
        // content, and any other type falls back to Object identity.
        return (o == null) ? isEmpty() : ((o instanceof DzString) ? equals((DzString) o) : ((o instanceof String) ? equals((String) o) : super.equals(o)));
    }

    public boolean equals(DzString v) {
        // Two empty values are equal whether they are null or "". Otherwise both must be non-empty
        // and match exactly, case-sensitively.
        return (v == null) ? isEmpty() : (isEmpty() ? (v.isEmpty() ? true : false) : (v.isEmpty() ? false : value.equals(v.value)));
    }

    public boolean equals(String v) {
        // A null or empty string matches only an empty holder.
        return TextUtils.isEmpty(v) ? isEmpty() : (isEmpty() ? false : value.equals(v));
    }

    //---------------------------------------------------------------------------------------
    //【引用】

    /**
     * 判断字符串是否为空<br>
     * 为null或者长度为0时，为空的
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(value);
    }
}
