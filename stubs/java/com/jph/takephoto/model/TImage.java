// Stand-in for the take-photo library class com.jph.takephoto.model.TImage (the library is not
// served by any registry).
package com.jph.takephoto.model;

/**
 * One taken or picked image.
 */
public class TImage {

    private String compressPath;

    /** Path of the compressed copy of the image. */
    public String getCompressPath() {
        return compressPath;
    }
}
