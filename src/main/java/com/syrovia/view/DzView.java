package com.syrovia.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * View tree helpers of the printer library.
 */
public abstract class DzView {
    /**
     * The view itself when it is of the given class, else its first descendant of that class
     * (depth first), else null.
     */
    public static <T extends View> T findChildOrMe(View view, Class<T> cls) {
        if (view == null) return null;
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findChildOrMe(group.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
