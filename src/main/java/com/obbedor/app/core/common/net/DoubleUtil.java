package com.obbedor.app.core.common.net;

import com.obbedor.app.core.bean.UserLoginInfo;

import java.text.DecimalFormat;

public class DoubleUtil {
    private final static DecimalFormat integerFormat = new DecimalFormat("#");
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
}
