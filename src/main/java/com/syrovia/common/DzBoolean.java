/*
 * A mutable boolean holder with lenient parsing. valueOf reads only the first non-blank character
 * of a string, and the string constructor, the parse overloads and the text-based equals overloads
 * all go through it. parse(Object) also accepts Boolean, DzInteger, Integer, DzString and String,
 * treating nonzero numbers as true. toString writes "yes" or "no", which valueOf reads back to the
 * same value.
 */
package com.syrovia.common;

import android.text.TextUtils;

/**
 * 布尔值，提供更多有用的功能
 */
public class DzBoolean {
    /**
     * Public and mutable; equals and hashCode read it, so changing it changes equality.
     */
    public boolean value;

    /**
     * 简单的构造函数
     */
    public DzBoolean() {
    }

    /**
     * 根据指定的boolean值，构造一个DzBoolean对象
     *
     * @param v
     */
    public DzBoolean(boolean v) {
        value = v;
    }

    /**
     * 根据值为boolean的字符串，构造一个DzBoolean对象
     *
     * @param s
     */
    public DzBoolean(String s) {
        value = DzBoolean.valueOf(s);
    }

    /**
     * 根据指定的DzBoolean值，构造一个DzBoolean对象
     *
     * @param b
     */
    public DzBoolean(DzBoolean b) {
        value = b.value;
    }

    public static boolean valueOf(String s) {
        return valueOf(s, false);
    }

    public static boolean valueOf(String s, boolean defaultValue) {
        if (!TextUtils.isEmpty(s)) {
            s = s.trim();
            if (!TextUtils.isEmpty(s)) {
                // Only the first character after trimming decides: digits 1-9, '+', T or Y mean
                // true, and '0', '-', N or F mean false. So "10" is true, "0.5" and "-3" are
                // false, and "maybe" keeps the default; null, empty or blank input also returns
                // the default.
                switch (s.charAt(0)) {
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '+':
                    case 'T':
                    case 't':
                    case 'Y':
                    case 'y':
                        defaultValue = true;
                        break;
                    case '-':
                    case '0':
                    case 'N':
                    case 'n':
                    case 'F':
                    case 'f':
                        defaultValue = false;
                        break;
                    case 'O':
                    case 'o':
                        // "on" 为真，"off" 等为假
                        if (s.length() == 1) {
                            defaultValue = false;
                        } else if (s.charAt(1) == 'n' || s.charAt(1) == 'N') {
                            defaultValue = true;
                        } else {
                            defaultValue = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return defaultValue;
    }

    public static boolean parse(String s) {
        return parse(s, false);
    }

    public static boolean parse(String s, boolean defaultValue) {
        return valueOf(s, defaultValue);
    }

    public static DzBoolean parse(Object obj) {
        if (obj != null) {
            if (obj instanceof DzBoolean) {
                return new DzBoolean((DzBoolean) obj);
            } else if (obj instanceof Boolean) {
                return new DzBoolean((Boolean) obj);
            } else if (obj instanceof DzInteger) {
                // Any nonzero number is true, so -1 counts as true here even though the string
                // "-1" parses as false.
                return new DzBoolean((((DzInteger) obj).value == 0 ? false : true));
            } else if (obj instanceof Integer) {
                return new DzBoolean(((Integer) obj == 0 ? false : true));
            } else if (obj instanceof DzString) {
                // A DzString's text is tested for emptiness before any trim; valueOf trims, so
                // blank text still yields a false object, whereas a blank String yields null.
                if (!TextUtils.isEmpty(((DzString) obj).value)) {
                    return new DzBoolean(valueOf(((DzString) obj).value));
                }
            } else if (obj instanceof String) {
                String s = ((String) obj).trim();
                if (!TextUtils.isEmpty(s)) {
                    return new DzBoolean(valueOf(s));
                }
            }
        }
        // Null, unhandled types and empty text return null rather than false.
        return null;
    }

    public boolean equals(DzBoolean db) {
        return db != null && this.value == db.value;
    }

    public boolean equals(Boolean b) {
        return b != null && this.value == b.booleanValue();
    }

    public boolean equals(DzString s) {
        return s != null && this.value == parse(s.value);
    }

    public boolean equals(String s) {
        // Empty text never matches; unrecognized text parses as false, so "maybe" equals a false
        // value.
        return !TextUtils.isEmpty(s) && this.value == parse(s);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;

        if (o instanceof DzBoolean) {
            return equals((DzBoolean) o);
        } else if (o instanceof Boolean) {
            return equals((Boolean) o);
        } else if (o instanceof DzString) {
            // A DzString is compared through its text, so a null or empty text never matches on
            // this path.
            return equals(((DzString) o).value);
        } else if (o instanceof String) {
            return equals((String) o);
        }

        // Any other type falls back to identity comparison.
        return super.equals(o);
    }

    @Override
    public String toString() {
        return this.value ? "yes" : "no";
    }

    @Override
    public int hashCode() {
        // The same two constants that java.lang.Boolean uses.
        return this.value ? 1231 : 1237;
    }
}
