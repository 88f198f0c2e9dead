// Stand-in for the take-photo library class com.jph.takephoto.model.TResult (the library is not
// served by any registry).
package com.jph.takephoto.model;

import java.util.ArrayList;

/**
 * The images of one take or pick.
 */
public class TResult {

    private final ArrayList<TImage> images = new ArrayList<>();

    public ArrayList<TImage> getImages() {
        return images;
    }
}
