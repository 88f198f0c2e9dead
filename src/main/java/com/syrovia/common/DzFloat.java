/*
 * Wraps a mutable float and compares it within a tolerance tied to a number of kept decimals,
 * which also sets how many decimals toString prints. Static helpers do the tolerance test, the
 * three-way compare and the formatting, and convert boxed numbers, DzInteger, DzString and text
 * into a float or a new DzFloat. The instance equals, compareTo and toString methods all pass
 * getDecimalLength to those helpers. The nested subclasses only override that method, so the same
 * code compares and prints at 0 to 6 decimals.
 */
package com.syrovia.common;

import android.text.TextUtils;

/**
 * 浮点类
 * <p></p>
 * 由于Java中不支持对浮点类的覆盖，这里仅实现浮点数的简单包装。
 */
public class DzFloat {
    /**
     * The wrapped number; it is public and mutable, and every comparison and formatting method
     * reads it directly.
     */
    public float value;

    /**
     * 保存的小数位数，在比较和转换为字符串时，根据小数位数进行操作。
     */
    public static final int DecimalLength = 2;

    /**
     * Tolerances indexed by decimal length: index n holds 10 to the power -(n+1), so keeping 2
     * decimals compares within 0.001. Any decimalLength outside 0 to 9 makes the lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    protected static final float[] decimalEpsilons = {
            0.1f, 0.01f, 0.001f, 0.0001f, 0.00001f, 0.000001f, 0.0000001f, 0.00000001f, 0.000000001f, 0.0000000001f,
    };

    /**
     * Equal when the difference is strictly below the tolerance: with decimalLength 2, 1.2345 and
     * 1.2349 differ by 0.0004, under 0.001, so the result is true, while 1.230 and 1.232 differ by
     * 0.002 and are not equal.
     */
    public static boolean equals(double v1, double v2, int decimalLength) {
        return Math.abs(v1 - v2) < decimalEpsilons[decimalLength];
    }

    public static boolean equals(float v1, float v2, int decimalLength) {
        return Math.abs(v1 - v2) < decimalEpsilons[decimalLength];
    }

    /**
     * Returns 0 inside the tolerance, otherwise 1 or -1 by the sign of v1 minus v2; with
     * decimalLength 1, compare(2.0, 2.005, 1) gives 0, while compare(2.0, 2.05, 1) sees a gap of
     * 0.05, not under 0.01, and gives -1.
     */
    public static int compare(double v1, double v2, int decimalLength) {
        double d = v1 - v2;
        if (Math.abs(d) < decimalEpsilons[decimalLength])
            return 0;
        else
            return d > 0 ? 1 : -1;
    }

    public static int compare(float v1, float v2, int decimalLength) {
        // Widens v1 to double before subtracting, so the difference is taken in double precision.
        double d = (double) v1 - v2;
        if (Math.abs(d) < decimalEpsilons[decimalLength])
            return 0;
        else
            return d > 0 ? 1 : -1;
    }

    /**
     * Narrows to float first, so the double's extra precision is dropped before formatting.
     */
    public static String toString(double v, int decimalLength) {
        return toString((float) v, decimalLength);
    }

    public static String toString(float v, int decimalLength) {
        // Builds a pattern such as %.2f and formats with the default locale, so 3.14159 prints as
        // 3.14, the formatter does the rounding, and the decimal separator follows the device
        // locale.
        return String.format("%." + decimalLength + "f", v);
    }

    public static float parse(String strFloat, float defaultValue) {
        float value = defaultValue;
        // Null or empty text and text that Float.parseFloat rejects both leave defaultValue;
        // Float.parseFloat itself accepts surrounding whitespace.
        if (!TextUtils.isEmpty(strFloat)) {
            try {
                value = Float.parseFloat(strFloat);
            } catch (Exception e) {
            }
        }
        return value;
    }

    public static float parse(DzString dzstrFloat, float defaultValue) {
        return dzstrFloat == null || dzstrFloat.isEmpty() ? defaultValue : parse(dzstrFloat.value, defaultValue);
    }

    /**
     * Reads DzFloat and DzInteger fields directly, unboxes Float, Double and Integer, and parses
     * DzString and String; any other type, such as Long, gives defaultValue.
     */
    public static float parse(Object objFloat, float defaultValue) {
        if (objFloat != null) {
            if (objFloat instanceof DzFloat) {
                return ((DzFloat) objFloat).value;
            } else if (objFloat instanceof Float) {
                return (Float) objFloat;
            } else if (objFloat instanceof Double) {
                return ((Double) objFloat).floatValue();
            } else if (objFloat instanceof DzInteger) {
                return ((DzInteger) objFloat).value;
            } else if (objFloat instanceof Integer) {
                return ((Integer) objFloat).floatValue();
            } else if (objFloat instanceof DzString) {
                return parse(((DzString) objFloat).value, defaultValue);
            } else if (objFloat instanceof String) {
                return parse((String) objFloat, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Returns a new DzFloat for each supported input, including a copy when given a DzFloat, and
     * null for null, unsupported types or unparsable text; text goes straight to Float.parseFloat
     * with no empty check, and the exception it throws is caught.
     */
    public static DzFloat parse(Object objFloat) {
        if (objFloat == null) {
            return null;
        } else if (objFloat instanceof DzFloat) {
            return new DzFloat(((DzFloat) objFloat).value);
        } else if (objFloat instanceof Float) {
            return new DzFloat((Float) objFloat);
        } else if (objFloat instanceof Double) {
            return new DzFloat(((Double) objFloat).floatValue());
        } else if (objFloat instanceof DzInteger) {
            return new DzFloat(((DzInteger) objFloat).value);
        } else if (objFloat instanceof Integer) {
            return new DzFloat((Integer) objFloat);
        } else if (objFloat instanceof DzString) {
            try {
                return new DzFloat(Float.parseFloat(((DzString) objFloat).value));
            } catch (Exception e) {
            }
        }
        // Not chained with else, so a DzString that failed to parse also reaches this test, fails
        // it and ends at null.
        if (objFloat instanceof String) {
            try {
                return new DzFloat(Float.parseFloat(((String) objFloat)));
            } catch (Exception e) {
            }
        }
        return null;
    }

    public DzFloat() {
    }

    public DzFloat(float value) {
        this.value = value;
    }

    public DzFloat(double value) {
        this.value = (float) value;
    }

    public DzFloat(int value) {
        this.value = value;
    }

    /**
     * Empty or unparsable text leaves the value at 0.
     */
    public DzFloat(String value) {
        this.value = parse(value, 0);
    }

    /**
     * A null argument leaves the value at 0, as in the boxed overloads below.
     */
    public DzFloat(DzFloat value) {
        if (value != null) {
            this.value = value.value;
        }
    }

    public DzFloat(Float value) {
        if (value != null) {
            this.value = value;
        }
    }

    public DzFloat(Double value) {
        if (value != null) {
            this.value = value.floatValue();
        }
    }

    /**
     * 获取当前对象保存的小数位数，在比较和转换为字符串时，根据小数位数进行操作
     *
     * @return 返回当前对象保存的小数位数
     */
    public int getDecimalLength() {
        // Subclasses override this; every instance equals, compareTo and toString reads it, so it
        // sets both the tolerance and the printed decimals.
        return DecimalLength;
    }

    public boolean equals(float value) {
        return equals(this.value, value, getDecimalLength());
    }

    public boolean equals(double value) {
        // The double is narrowed to float before the tolerance test.
        return equals(this.value, (float) value, getDecimalLength());
    }

    public boolean equals(int value) {
        // The int is widened to float, so at the default 2 decimals a value of 3.0004 equals 3.
        return equals(this.value, value, getDecimalLength());
    }

    public boolean equals(DzFloat value) {
        return value == null ? false : equals(this.value, value.value, getDecimalLength());
    }

    public boolean equals(Float value) {
        return value == null ? false : equals(this.value, value, getDecimalLength());
    }

    public boolean equals(Double value) {
        return value == null ? false : equals(this.value, value.floatValue(), getDecimalLength());
    }

    public boolean equals(DzInteger value) {
        return value == null ? false : equals(this.value, value.value, getDecimalLength());
    }

    public boolean equals(Integer value) {
        return value == null ? false : equals(this.value, value, getDecimalLength());
    }

    public boolean equals(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // Compares the parsed number within tolerance, not the text, so "1.50" equals a
                // value of 1.5; empty or unparsable text gives false.
                return equals(this.value, Float.parseFloat(value), getDecimalLength());
            } catch (Exception e) {
            }
        }
        return false;
    }

    public boolean equals(DzString value) {
        return value == null || value.isEmpty() ? false : equals(value.value);
    }

    /**
     * Dispatches on the runtime type to the matching overload; a DzString is unwrapped to its
     * text, and any other type falls back to Object identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof DzFloat) {
            return equals((DzFloat) obj);
        } else if (obj instanceof Float) {
            return equals((Float) obj);
        } else if (obj instanceof Double) {
            return equals((Double) obj);
        } else if (obj instanceof DzInteger) {
            return equals((DzInteger) obj);
        } else if (obj instanceof Integer) {
            return equals((Integer) obj);
        } else if (obj instanceof DzString) {
            return equals(((DzString) obj).value);
        } else if (obj instanceof String) {
            return equals((String) obj);
        } else {
            return super.equals(obj);
        }
    }

    public int compareTo(float value) {
        return compare(this.value, value, getDecimalLength());
    }

    public int compareTo(double value) {
        return compare(this.value, (float) value, getDecimalLength());
    }

    public int compareTo(DzFloat value) {
        // A null argument ranks below every value, so the result is 1; the boxed overloads below
        // do the same.
        return value == null ? 1 : compare(this.value, value.value, getDecimalLength());
    }

    public int compareTo(Float value) {
        return value == null ? 1 : compare(this.value, value, getDecimalLength());
    }

    public int compareTo(Double value) {
        return value == null ? 1 : compare(this.value, value.floatValue(), getDecimalLength());
    }

    @Override
    public String toString() {
        return toString(value, getDecimalLength());
    }

    public String toString(int decimalLength) {
        // Uses the given number of decimals and ignores getDecimalLength.
        return toString(value, decimalLength);
    }

    @Override
    public int hashCode() {
        // Equality uses a tolerance, so equal values may differ in bits; a constant keeps this
        // consistent with equals.
        return 0;
    }

    /**
     * 浮点类，保存0位小数
     */
    public static class DzFloat0 extends DzFloat {
        public DzFloat0() {
        }

        public DzFloat0(float value) {
            super(value);
        }

        public DzFloat0(double value) {
            super(value);
        }

        public DzFloat0(DzFloat value) {
            // A null source gives 0; the other subclasses below do the same.
            super(value == null ? 0 : value.value);
        }

        @Override
        public int getDecimalLength() {
            // Zero decimals means a tolerance of 0.1 and output rounded to a whole number, so 2.04
            // equals 2 and prints as "2".
            return 0;
        }
    }

    /**
     * 浮点类，保存1位小数
     */
    public static class DzFloat1 extends DzFloat {
        public DzFloat1() {
        }

        public DzFloat1(float value) {
            super(value);
        }

        public DzFloat1(double value) {
            super(value);
        }

        public DzFloat1(DzFloat value) {
            super(value == null ? 0 : value.value);
        }

        @Override
        public int getDecimalLength() {
            return 1;
        }
    }

    /**
     * 浮点类，保存2位小数
     */
    public static class DzFloat2 extends DzFloat {
        public DzFloat2() {
        }

        public DzFloat2(float value) {
            super(value);
        }

        public DzFloat2(double value) {
            super(value);
        }

        public DzFloat2(DzFloat value) {
            super(value == null ? 0 : value.value);
        }

        @Override
        public int getDecimalLength() {
            return 2;
        }
    }

    /**
     * 浮点类，保存3位小数
     */
    public static class DzFloat3 extends DzFloat {
        public DzFloat3() {
        }

        public DzFloat3(float value) {
            super(value);
        }

        public DzFloat3(double value) {
            super(value);
        }

        public DzFloat3(DzFloat value) {
            super(value == null ? 0 : value.value);
        }

        @Override
        public int getDecimalLength() {
            return 3;
        }
    }

    /**
     * 浮点类，保存4位小数
     */
    public static class DzFloat4 extends DzFloat {
        public DzFloat4() {
        }

        public DzFloat4(float value) {
            super(value);
        }

        public DzFloat4(double value) {
            super(value);
        }

        public DzFloat4(DzFloat value) {
            super(value == null ? 0 : value.value);
        }

        @Override
        public int getDecimalLength() {
            return 4;
        }
    }

    /**
     * 浮点类，保存5位小数
     */
    public static class DzFloat5 extends DzFloat {
        public DzFloat5() {
        }

        public DzFloat5(float value) {
            super(value);
        }

        public DzFloat5(double value) {
            super(value);
        }

        public DzFloat5(DzFloat value) {
            super(value == null ? 0 : value.value);
        }

        @Override
        public int getDecimalLength() {
            return 5;
        }
    }

    /**
     * 浮点类，保存6位小数
     */
    public static class DzFloat6 extends DzFloat {
        public DzFloat6() {
        }

        public DzFloat6(float value) {
            super(value);
        }

        public DzFloat6(double value) {
            super(value);
        }

        public DzFloat6(DzFloat value) {
            super(value == null ? 0 : value.value);
        }

        @Override
        public int getDecimalLength() {
            // Six decimals compares within 0.0000001.
            return 6;
        }
    }
}
