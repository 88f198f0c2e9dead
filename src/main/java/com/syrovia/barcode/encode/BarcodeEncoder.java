/*
 * Encodes text as a one-dimensional barcode scaled to a requested width and returns an
 * EncodeResult whose matrix is one row high. The configured format picks the writer. A null
 * format, or a writer that throws, falls back to CODE_128. Formats other than the four handled
 * directly try ITF first, then CODE_128. The format that actually produced the pattern, which may
 * differ from the field, is the one stored in the result. BaseEncoder.createL1Bitmap can then
 * repeat that single row to any height.
 */
package com.syrovia.barcode.encode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.ITFWriter;

public class BarcodeEncoder extends BaseEncoder {
    
    /**
     * Requested format, which may be null; the no-argument constructor passes null.
     */
    public final BarcodeFormat format;
    
    /**
     * 初始化。
     */
    public BarcodeEncoder() {
        this(null);
    }
    
    /**
     * 初始化。
     * 
     * @param format 编码格式
     */
    public BarcodeEncoder(BarcodeFormat format) {
        this.format = format;
    }
    
    @Override
    public EncodeResult encode(String contents, int width, int height) {
        String data = ensureNonEmpty(contents);
        
        boolean[] pixels = null;
        
        // A local copy lets the fallbacks record the format that really produced the pattern
        // without touching the final field.
        BarcodeFormat format = this.format;
        try {
            // Switching on a null enum throws NullPointerException, which lands in the outer catch
            // and so yields CODE_128.
            switch (format) {
            case ITF:
                pixels = new ITFWriter().encode(data);
                break;
            case CODE_128:
                pixels = new Code128Writer().encode(data);
                break;
            case CODE_39:
                pixels = new Code39Writer().encode(data);
                break;
            case CODABAR:
                pixels = new CodaBarWriter().encode(data);
                break;
            default: {
                // 其他格式：先尝试 ITF，失败后再尝试 CODE_128
                try {
                    pixels = new ITFWriter().encode(data);
                    if (null != pixels) {
                        format = BarcodeFormat.ITF;
                    }
                } catch (Throwable e) {
                    pixels = null;
                }
                // Reached when ITF threw or returned null; if CODE_128 also fails, pixels stays
                // null and the method returns null.
                if (null == pixels) {
                    try {
                        pixels = new Code128Writer().encode(data);
                        if (null != pixels) {
                            format = BarcodeFormat.CODE_128;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break; }
            }
        } catch (Throwable e) {
            // 格式为空或编码出错时，改用 CODE_128
            try {
                // This path is also taken when an explicitly chosen writer throws on the data, so
                // a CODE_39 request can come back as CODE_128.
                pixels = new Code128Writer().encode(data);
                if (null != pixels) {
                    format = BarcodeFormat.CODE_128;
                }
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }
        
        EncodeResult er = null;

        if (null != pixels) {
            try {
                int codeW = pixels.length;
                int codeH = 1;
                
                int w = 0;
                int h = 0;

                int moduleSize = 1;
                
                if (width > 0) {
                    // Integer division gives whole pixels per module: 67 modules into a width of
                    // 300 gives 4, so the matrix is 268 wide. A width of 0 or less keeps 1 pixel
                    // per module.
                    moduleSize = width / codeW;
                }
                w = codeW * moduleSize;
                h = codeH;
                
                // A width narrower than the pattern makes moduleSize 0, and the result then
                // carries the module counts but no matrix.
                if (0 >= moduleSize) {
                    er = new EncodeResult(format, width, height, codeW, codeH, null);
                } else {
                    // Only one row is drawn; the height argument is passed on to the result but
                    // does not size the matrix.
                    BitMatrix dst = new BitMatrix(w, h);
                    
                    int dstStartY = 0 * moduleSize;
                    // Each true entry is a bar module, filled as a moduleSize-wide run in row 0.
                    for (int srcX = 0, dstStartX = 0; srcX < codeW; srcX++, dstStartX += moduleSize) {
                        if (pixels[srcX]) {
                            dst.setRegion(dstStartX, dstStartY, moduleSize, codeH);
                        }
                    }

                    er = new EncodeResult(format, width, height, codeW, codeH, dst);
                }
            } catch (Exception e) {
                e.printStackTrace();
                er = null;
            }
        }

        return er;
    }
}
