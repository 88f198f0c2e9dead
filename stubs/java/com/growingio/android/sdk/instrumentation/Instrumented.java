// Stand-in for the GrowingIO SDK annotation com.growingio.android.sdk.instrumentation.Instrumented
// (the SDK is not served by any registry). It only marks methods the agent instruments.
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method that the GrowingIO agent has instrumented.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Instrumented {
}
