/*
 * Decimal arithmetic and price formatting helpers. Each double or number text first goes through a
 * toDecimal overload to a BigDecimal, is computed there, then returns as a double or a string.
 * NaN, infinities, null, blank or unparsable text all count as zero, so no method here throws on
 * bad numeric input. Only getPriceStr(double) reads shared state, the user's price digit setting
 * from the UserLoginInfo singleton.
 */
package com.obbedor.app.core.common;

import com.obbedor.app.core.bean.UserLoginInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class DoubleUtil {
    private final static DecimalFormat integerFormat = new DecimalFormat("#");
    /**
     * DecimalFormat rounds half-even by default, unlike the half-up BigDecimal overloads: 0.125
     * formats here as "0.12" but getPriceStr(0.125, 2) gives "0.13".
     */
    private final static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private final static DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    private final static DecimalFormat fourDecimalFormat = new DecimalFormat("0.0000");

    /**
     * Formats a price to the user's configured number of decimal places.
     */
    public static String getPriceStr(double price){
        String str;
        // 2 and 3 digits are honoured; any other setting falls back to four, so 1.5 becomes
        // "1.5000".
        switch(UserLoginInfo.getInstances().getPriceDecimalDigits()){
            case 2:
                str = twoDecimalFormat.format(price);
                break;
            case 3:
                str = threeDecimalFormat.format(price);
                break;
            default:
                str = fourDecimalFormat.format(price);
                break;
        }
        return str;
    }

    /**
     * Formats a value with a fixed number of decimal places (half up), e.g. (1.5, 2) gives "1.50".
     */
    public static String getPriceStr(double price, int digits){
        // A negative digits is clamped to 0, so (1.5, -1) gives "2". toPlainString avoids exponent
        // form, so 0.0000001 with 7 digits prints "0.0000001", not "1E-7".
        return toDecimal(price).setScale(Math.max(0, digits), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Same as getPriceStr(double, int) for a number text; an empty or bad text counts as 0.
     */
    public static String getPriceStr(String price, int digits){
        // The text is parsed, turned into a double and parsed again, so "1,234.5" with 2 digits
        // gives "1234.50", but digits beyond a double's precision are lost.
        return getPriceStr(toDecimal(price).doubleValue(), digits);
    }

    private static BigDecimal toDecimal(double d){
        // The BigDecimal constructor throws NumberFormatException on "NaN" or "Infinity" text, so
        // these are mapped to zero first.
        if (Double.isNaN(d) || Double.isInfinite(d))
            return BigDecimal.ZERO;
        // Parsing Double.toString keeps the short decimal form, so 0.1 becomes exactly 0.1 rather
        // than the binary expansion new BigDecimal(0.1) would give.
        return new BigDecimal(Double.toString(d));
    }

    private static BigDecimal toDecimal(String s){
        if (s == null)
            return BigDecimal.ZERO;
        // Commas are removed as grouping separators, so "1,234.50" parses as 1234.50.
        String t = s.replace(",", "").trim();
        if (t.length() == 0)
            return BigDecimal.ZERO;
        try {
            // Exponent text such as "1e3" is accepted. Other text like "abc" throws and falls to
            // zero below.
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** Exact addition. */
    public static double add(double v1, double v2){
        // Working on decimal forms gives 0.1 + 0.2 = 0.3 instead of 0.30000000000000004.
        return toDecimal(v1).add(toDecimal(v2)).doubleValue();
    }

    public static double add(String v1, String v2){
        return toDecimal(v1).add(toDecimal(v2)).doubleValue();
    }

    public static double add(String v1, double v2){
        return toDecimal(v1).add(toDecimal(v2)).doubleValue();
    }

    public static double add(double v1, String v2){
        return toDecimal(v1).add(toDecimal(v2)).doubleValue();
    }

    /** Exact subtraction. */
    public static double sub(double v1, double v2){
        return toDecimal(v1).subtract(toDecimal(v2)).doubleValue();
    }

    public static double sub(String v1, String v2){
        return toDecimal(v1).subtract(toDecimal(v2)).doubleValue();
    }

    public static double sub(String v1, double v2){
        return toDecimal(v1).subtract(toDecimal(v2)).doubleValue();
    }

    public static double sub(double v1, String v2){
        return toDecimal(v1).subtract(toDecimal(v2)).doubleValue();
    }

    /** Exact multiplication. */
    public static double mul(double v1, double v2){
        return toDecimal(v1).multiply(toDecimal(v2)).doubleValue();
    }

    public static double mul(String v1, String v2){
        return toDecimal(v1).multiply(toDecimal(v2)).doubleValue();
    }

    public static double mul(String v1, double v2){
        return toDecimal(v1).multiply(toDecimal(v2)).doubleValue();
    }

    public static double mul(double v1, String v2){
        return toDecimal(v1).multiply(toDecimal(v2)).doubleValue();
    }

    /** Division kept to 10 decimal places (half up); a zero divisor gives 0. */
    public static double div(double v1, double v2){
        return div(toDecimal(v1), toDecimal(v2));
    }

    public static double div(String v1, String v2){
        return div(toDecimal(v1), toDecimal(v2));
    }

    public static double div(String v1, double v2){
        return div(toDecimal(v1), toDecimal(v2));
    }

    public static double div(double v1, String v2){
        return div(toDecimal(v1), toDecimal(v2));
    }

    private static double div(BigDecimal v1, BigDecimal v2){
        // BigDecimal.divide throws ArithmeticException on a zero divisor, so zero is checked
        // first. Otherwise 1 / 3 gives 0.3333333333.
        if (v2.signum() == 0)
            return 0;
        return v1.divide(v2, 10, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounds half up to scale decimal places: round(12.56, 1) is 12.6, round(12.56, 0) is 13.
     */
    public static double round(double v, int scale){
        // Rounding works on the decimal text, so (2.675, 2) gives 2.68. Negatives round away from
        // zero: (-12.56, 0) is -13.
        return toDecimal(v).setScale(Math.max(0, scale), RoundingMode.HALF_UP).doubleValue();
    }

    public static double round(String v, int scale){
        return toDecimal(v).setScale(Math.max(0, scale), RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Drops the odd amount beyond scale decimal places (抹零, toward zero): eraseOdd(12.56, 1) is
     * 12.5, eraseOdd(12.56, 0) is 12.
     */
    public static double eraseOdd(double v, int scale){
        // DOWN truncates toward zero, so (-12.56, 0) gives -12, not -13. A negative scale is
        // treated as 0.
        return toDecimal(v).setScale(Math.max(0, scale), RoundingMode.DOWN).doubleValue();
    }

    public static double eraseOdd(String v, int scale){
        return toDecimal(v).setScale(Math.max(0, scale), RoundingMode.DOWN).doubleValue();
    }
}
