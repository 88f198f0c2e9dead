// Stand-in for the take-photo library class com.jph.takephoto.model.TImage (the library is not
// served by any registry).
package com.jph.takephoto.model;

/**
 * One taken or picked image.
 */
public class TImage {

    private final String compressPath;

    public TImage(String compressPath) {
        this.compressPath = compressPath;
    }

    /** Path of the compressed copy of the image. */
    public String getCompressPath() {
        return compressPath;
    }
}
