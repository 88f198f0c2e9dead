// Stand-in for the GrowingIO analytics SDK class com.growingio.android.sdk.collection.GrowingIO
// (not served by any registry). No analytics are collected or sent.
package com.growingio.android.sdk.collection;

/**
 * Analytics entry point. The custom user variables are accepted and dropped: nothing is sent.
 */
public class GrowingIO {

    private static final GrowingIO INSTANCE = new GrowingIO();

    private GrowingIO() {
    }

    public static GrowingIO getInstance() {
        return INSTANCE;
    }

    public GrowingIO setCS1(String key, String value) {
        return this;
    }

    public GrowingIO setCS2(String key, String value) {
        return this;
    }

    public GrowingIO setCS3(String key, String value) {
        return this;
    }

    public GrowingIO setCS4(String key, String value) {
        return this;
    }

    public GrowingIO setCS5(String key, String value) {
        return this;
    }
}
