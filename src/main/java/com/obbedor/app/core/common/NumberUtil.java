package com.obbedor.app.core.common;

import java.math.BigDecimal;

/**
 * 数字类型工具类
 */
public class NumberUtil {

    /**
     * 判断该double值是否为整数
     */
    public static boolean isInteger(double d){
        // Compares the exact value with its floor, so 2.5 against 2 is false.
        return new BigDecimal(d).equals(new BigDecimal(Math.floor(d)));
    }

}
