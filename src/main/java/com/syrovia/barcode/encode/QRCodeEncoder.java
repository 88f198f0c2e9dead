/*
 * Encodes text as a QR code at a chosen error-correction level, surrounds it with a quiet zone of
 * blank modules, and scales it by the largest whole module size that fits the requested width and
 * height. When the bordered code cannot fit even at one pixel per module, the result carries the
 * module counts but no matrix. Any encoding error returns null.
 */
package com.syrovia.barcode.encode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

public class QRCodeEncoder extends BaseEncoder {
    
    /**
     * The no-argument constructor sets level L and no quiet zone.
     */
    public final ErrorCorrectionLevel ecLevel;
    /**
     * Border width in modules on each side.
     */
    public final int quietZone;
    
    /**
     * 初始化QR Code编码器。使用默认的容错等级和扫码编码空间。
     */
    public QRCodeEncoder() {
        this(ErrorCorrectionLevel.L, 0);
    }
    
    /**
     * 初始化QR Code编码器。
     * 
     * @param ecLevel 容错等级
     * @param quietZone 扫码编码空间
     */
    public QRCodeEncoder(ErrorCorrectionLevel ecLevel, int quietZone) {
        this.ecLevel = ecLevel;
        this.quietZone = quietZone;
    }
    
    @Override
    public EncodeResult encode(String contents, int width, int height) {
        
        String data = ensureNonEmpty(contents);
        
        BarcodeFormat format = BarcodeFormat.QR_CODE;
        
        EncodeResult er = null;
        
        try {
            QRCode code = Encoder.encode(data, ecLevel, createEncodeHints());
            if (null != code) {
                ByteMatrix src = code.getMatrix();
                
                final int codeW = src.getWidth();
                final int codeH = src.getHeight();
                
                int w = 0;
                int h = 0;
                
                int moduleSize = 1;

                // The shift doubles the border, one per side: 21 modules with a quietZone of 4
                // gives 29.
                w = codeW + (quietZone << 1);
                h = codeH + (quietZone << 1);
                
                // Only a positive dimension is checked; 0 or less means unconstrained.
                if (((width > 0) && (w > width)) || ((height > 0) && (h > height))) {
                    er = new EncodeResult(format, width, height, w, h, null);
                } else {
                    // A single positive bound decides the size alone. If both are 0 or less,
                    // height / h is not positive and Math.max gives 1. With both bounds, 300x200
                    // and 29 modules give min(10, 6) = 6, a 174x174 matrix.
                    if (width <= 0) {
                        moduleSize = Math.max(1, height / h);
                    } else if (height <= 0) {
                        moduleSize = Math.max(1, width / w);
                    } else {
                        moduleSize = Math.min(width / w, height / h);
                    }
                    
                    BitMatrix dst = new BitMatrix(w * moduleSize, h * moduleSize);
                    
                    // Drawing starts after the scaled border, which stays clear because a new
                    // BitMatrix starts with every cell unset.
                    final int startDstX = quietZone * moduleSize;
                    int dstStartY = quietZone * moduleSize;
        
                    for (int srcY = 0; srcY < codeH; srcY++, dstStartY += moduleSize) {
                        for (int srcX = 0, dstStartX = startDstX; srcX < codeW; srcX++, dstStartX += moduleSize) {
                            // ByteMatrix cells hold 1 for dark modules, and each dark module
                            // becomes a moduleSize square.
                            if (src.get(srcX, srcY) == 1) {
                                dst.setRegion(dstStartX, dstStartY, moduleSize, moduleSize);
                            }
                        }
                    }
                    
                    // The module counts passed here include the quiet zone.
                    er = new EncodeResult(format, width, height, w, h, dst);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            er = null;
        }
        
        return er;
    }
}
