// Stand-in for the take-photo library class com.jph.takephoto.app.TakePhotoImpl (the library is not
// served by any registry).
package com.jph.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The {@link TakePhoto} of a fragment. Here no camera or gallery can be opened: a take or pick is
 * reported to the listener as cancelled, so there is no state to keep across recreation and no
 * activity result of its own to handle.
 */
public class TakePhotoImpl implements TakePhoto {

    private final Fragment fragment;
    private final TakeResultListener listener;

    public TakePhotoImpl(Fragment fragment, TakeResultListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPickMultiple(int limit) {
        listener.takeCancel();
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        listener.takeCancel();
    }
}
