package com.syrovia.barcode.encode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

/**
 * What an encoder made: the format used, the size asked for, the code's own size in modules and
 * the scaled matrix (null when the asked width was too small for the code).
 */
public class EncodeResult {
    public final BarcodeFormat format;
    public final int width;
    public final int height;
    public final int codeWidth;
    public final int codeHeight;
    public final BitMatrix matrix;

    public EncodeResult(BarcodeFormat format, int width, int height, int codeWidth, int codeHeight, BitMatrix matrix) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.codeWidth = codeWidth;
        this.codeHeight = codeHeight;
        this.matrix = matrix;
    }
}
