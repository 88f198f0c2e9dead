package com.syrovia.common;

import java.lang.reflect.Method;

/**
 * Reflection helpers of the printer library.
 */
public abstract class DzClass {
    /**
     * The public or declared method of the class (or a superclass) with the given parameter
     * types, made accessible; null when there is none.
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    public static boolean isSubclassOf(Class<?> cls, Class<?> baseType) {
        return cls != null && baseType != null && baseType.isAssignableFrom(cls);
    }
}
