package com.syrovia.view;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Window helpers of the printer library.
 */
public abstract class DzWindow {
    /**
     * The activity of this process that is resumed now (read from ActivityThread's activity
     * records), or null when none is or the records cannot be read.
     */
    public static Activity getActiveActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(thread);
            if (activities == null) return null;
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }
}
