package com.obbedor.wise.seller.order.product;

import android.net.Uri;
import android.os.Environment;

import com.jph.takephoto.app.TakePhoto;

import java.io.File;

/**
 * Starts a camera take or gallery pick for the product images, keeping the total at most
 * {@link #MAX_IMAGE_NUM} (the grid holds eight images).
 */
public class ImageHelper {

    public static final int MAX_IMAGE_NUM = 8;

    private int selectedImageNum = 0;

    private ImageHelper() {
    }

    public static ImageHelper of() {
        return new ImageHelper();
    }

    /** Number of images the product already has. */
    public void setSelectedImageNum(int selectedImageNum) {
        this.selectedImageNum = selectedImageNum;
    }

    /**
     * fromGallery picks as many images as may still be added; otherwise the camera writes one photo
     * to a new file under the pictures folder. Nothing starts once the limit is reached.
     */
    public void getImage(boolean fromGallery, TakePhoto takePhoto) {
        int left = MAX_IMAGE_NUM - selectedImageNum;
        if (left <= 0) {
            return;
        }
        if (fromGallery) {
            takePhoto.onPickMultiple(left);
        } else {
            File file = new File(Environment.getExternalStorageDirectory(),
                    "/temp/" + System.currentTimeMillis() + ".jpg");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            takePhoto.onPickFromCapture(Uri.fromFile(file));
        }
    }
}
