// Stand-in for the take-photo library class com.jph.takephoto.model.TContextWrap (the library is not
// served by any registry).
package com.jph.takephoto.model;

import android.support.v4.app.Fragment;

/**
 * The fragment a take or pick runs for.
 */
public class TContextWrap {

    private final Fragment fragment;

    private TContextWrap(Fragment fragment) {
        this.fragment = fragment;
    }

    public static TContextWrap of(Fragment fragment) {
        return new TContextWrap(fragment);
    }
}
