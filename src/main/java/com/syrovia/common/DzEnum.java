package com.syrovia.common;

import android.text.TextUtils;

public class DzEnum {
    /**
     * Enums implementing this are matched by value() instead of ordinal when valueOf(T[], ...) is
     * given a numeric string.
     */
    public static interface ValueEnum {
        public abstract int value();
    }

    /**
     * 字符串转换
     * <p></p>
     * 字符串转换成 T 类型枚举对象
     *
     * @param classT 枚举的类
     * @param obj    源对象（如果是字符串，则按枚举名称进行匹配）
     * @return 返回转换后的枚举对象，如果转换失败，则返回null
     */
    public static <T extends Enum<T>> T valueOf(Class<T> classT, Object obj) {
        return valueOf(classT, obj, null);
    }

    /**
     * 字符串转换
     * <p></p>
     * 字符串转换成 T 类型枚举对象
     *
     * @param obj          源对象（如果是字符串，则按枚举名称进行匹配）
     * @param defaultValue 转换失败时的默认值，同时用来确定枚举的类
     * @return 返回转换后的枚举对象，如果转换失败，则返回 defaultValue
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> T valueOf(Object obj, T defaultValue) {
        return valueOf(defaultValue == null ? null : defaultValue.getDeclaringClass(),
                obj, defaultValue);
    }

    /**
     * 字符串转换
     * <p></p>
     * 字符串转换成 T 类型枚举对象
     *
     * @param classT       枚举的类
     * @param obj          源对象（如果是字符串，则按枚举名称进行匹配）
     * @param defaultValue 转换失败时的默认值
     * @return 返回转换后的枚举对象，如果转换失败，则返回 defaultValue
     */
    @SuppressWarnings({"unchecked", "EnumSwitchStatementWhichMissesCases"})
    public static <T extends Enum<T>> T valueOf(Class<T> classT, Object obj, T defaultValue) {
        // Returns defaultValue for null input. A non-string object is returned as-is if it is
        // already of classT. Strings are otherwise matched by exact, case-sensitive constant name.
        T t = defaultValue;
        if (obj == null)
            return t;

        if (!(obj instanceof String)) {
            try {
                // 源对象已是该枚举类型时直接返回
                if (classT == null || classT.isInstance(obj)) {
                    t = (T) obj;
                    return t;
                }
            } catch (Throwable e) {
            }
        }

        String name = obj.toString().trim();
        // Empty or all-digit text is not looked up by name, so "2" yields defaultValue here.
        // Numeric text is only resolved by the array overload.
        if (TextUtils.isEmpty(name) || TextUtils.isDigitsOnly(name))
            return t;

        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name; the catch keeps
            // defaultValue.
            if (classT != null)
                t = Enum.valueOf(classT, name);
        } catch (Exception e) {
        }
        return t;
    }

    /**
     * 字符串转换
     * <p></p>
     * 字符串转换成 T 类型枚举对象
     *
     * @param values 枚举的值列表
     * @param obj    源对象（如果是字符串，则忽略大小写进行比较，如果是数字，则按照 ValueEnum 或者序号取值）
     * @return 返回转换后的枚举对象，如果转换失败，则返回null
     */
    public static <T extends Enum<T>> T valueOf(T[] values, Object obj) {
        return valueOf(values, obj, null);
    }

    /**
     * 字符串转换
     * <p></p>
     * 字符串转换成 T 类型枚举对象
     *
     * @param values       枚举的值列表
     * @param obj          源对象（如果是字符串，则忽略大小写进行比较，如果是数字，则按照 ValueEnum 或者序号取值）
     * @param defaultValue 转换失败时的默认值
     * @return 返回转换后的枚举对象，如果转换失败，则返回 defaultValue
     */
    @SuppressWarnings({"unchecked", "EnumSwitchStatementWhichMissesCases"})
    public static <T extends Enum<T>> T valueOf(T[] values, Object obj, T defaultValue) {
        T t = defaultValue;
        // An empty or null array gives defaultValue, since values[0] below supplies the enum
        // class.
        if (obj == null || values == null || values.length <= 0)
            return t;

        Enum en = valueOf(values[0].getDeclaringClass(), obj, null);
        if (en != null)
            return (T) en;

        String name = obj.toString().trim();
        if (TextUtils.isEmpty(name))
            return t;

        // A one-pass loop, so each matching branch can leave with break.
        do {
            // isDigitsOnly rejects a sign, so "-1" is matched as a name here rather than as a
            // number.
            if (!TextUtils.isDigitsOnly(name)) {
                for (Enum e : values) {
                    if (e.name().compareToIgnoreCase(name) == 0) {
                        t = (T) e;
                        break;
                    }
                }
                break;
            }

            try {
                // Digit strings beyond int range make parseInt throw; the catch keeps
                // defaultValue.
                int index = Integer.parseInt(name);

                // Only values[0] is checked for ValueEnum. Such enums are matched on value()
                // alone, never by ordinal.
                if (values[0] instanceof ValueEnum) {
                    for (Enum e : values) {
                        if (index == ((ValueEnum) e).value()) {
                            t = (T) e;
                            break;
                        }
                    }
                    break;
                }

                // Otherwise the number is an ordinal; for example "2" gives values[2], and
                // out-of-range numbers keep the default.
                if (index >= 0 && index < values.length)
                    t = values[index];
            } catch (Exception e) {
            }
        } while (false);

        return t;
    }

    /**
     * 获取下一个枚举值
     *
     * @param curValue 当前枚举值
     * @param values   所有的枚举值
     * @return 返回下一个枚举值
     */
    public static <T extends Enum<T>> T nextValue(T curValue, T[] values) {
        // Wraps from the last constant to the first. The ordinal is used as the index, so values
        // must be the full values() array in declaration order.
        int index = curValue.ordinal() + 1;
        return values[index >= values.length ? 0 : index];
    }

    /**
     * 获取上一个枚举值
     *
     * @param curValue 当前枚举值
     * @param values   所有的枚举值
     * @return 返回上一个枚举值
     */
    public static <T extends Enum<T>> T prevValue(T curValue, T[] values) {
        int index = curValue.ordinal() - 1;
        // Wraps from the first constant back to the last.
        return values[index < 0 ? values.length - 1 : index];
    }
}
