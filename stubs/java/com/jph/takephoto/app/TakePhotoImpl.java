// Stand-in for the take-photo library class com.jph.takephoto.app.TakePhotoImpl (the library is not
// served by any registry).
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

/**
 * The {@link TakePhoto} of a fragment. A pick or take is handed to the system's picker or camera
 * (the library's own album screen and compression are not rebuilt): the file picked or taken is
 * reported as it is (a picked document copied to a file first), its path as the compressed path;
 * anything else is reported as cancelled.
 */
public class TakePhotoImpl implements TakePhoto {

    private static final int PICK = 0x2001;
    private static final int CAPTURE = 0x2002;

    private final Fragment fragment;
    private final TakeResultListener listener;
    private Uri outPutUri;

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
        if (requestCode != PICK && requestCode != CAPTURE) {
            return;
        }
        Uri uri = requestCode == CAPTURE ? outPutUri : data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null || uri.getPath() == null) {
            listener.takeCancel();
            return;
        }
        TResult result = new TResult();
        result.getImages().add(new TImage("content".equals(uri.getScheme()) ? copy(uri) : uri.getPath()));
        listener.takeSuccess(result);
    }

    /** A picked document (content://) copied to a file of the app, as the library's compression writes one. */
    private String copy(Uri uri) {
        java.io.File file = new java.io.File(fragment.getActivity().getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (java.io.InputStream in = fragment.getActivity().getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
        return file.getPath();
    }

    @Override
    public void onPickMultiple(int limit) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        this.outPutUri = outPutUri;
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outPutUri), CAPTURE);
    }
}
