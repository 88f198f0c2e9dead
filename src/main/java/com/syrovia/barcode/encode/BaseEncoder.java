/*
 * Shared base for the encoders. Subclasses turn text into an EncodeResult, and static helpers
 * paint a BitMatrix into an ARGB_8888 Bitmap, either cell by cell or by repeating a one-row
 * barcode down to a given height. Both helpers map set cells to the foreground colour and clear
 * cells to the background, defaulting to opaque black on opaque white.
 */
package com.syrovia.barcode.encode;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseEncoder {
    
    /**
     * 编码
     * 
     * @param contents 编码内容
     * @param width 条码图片的宽度
     * @param height 条码图片的高度
     * @return 返回编码结果。如果编码失败，将返回null。
     */
    public abstract EncodeResult encode(String contents, int width, int height);
    
    /**
     * Null or empty input becomes a single space, so the writers always receive at least one
     * character.
     */
    protected String ensureNonEmpty(String origin) {
        return TextUtils.isEmpty(origin) ? " " : origin;
    }
    
    /**
     * Builds a fresh map on each call, holding only a zero margin; QRCodeEncoder passes it to the
     * QR encoder and draws its own quiet zone.
     */
    protected Map<EncodeHintType, Object> createEncodeHints() {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.MARGIN, 0);
        return hints;
    }

    /**
     * 将一维/二维码生成为Bitmap图片。
     * 
     * @return 返回生成的Bitmap。
     */
    public static Bitmap createBitmap(BitMatrix encodeResult) {
        return createBitmap(encodeResult, 0xFF000000, 0xFFFFFFFF);
    }

    /**
     * 将一维/二维码生成为Bitmap图片。
     * 指定Bitmap图片的前景色、背景色生成对应的Bitmap图。
     * 
     * @return 返回生成的Bitmap。
     */
    public static Bitmap createBitmap(BitMatrix encodeResult, int foregroundColor, int backgroundColor) {
        int w = encodeResult.getWidth();
        int h = encodeResult.getHeight();

        // The buffer is row-major: cell (x, y) sits at y * w + x, which matches the stride w given
        // to setPixels.
        int[] pixels = new int[w * h];

        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = encodeResult.get(x, y) ? foregroundColor : backgroundColor;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
    
    /**
     * 将一维码转成指定高度的二维的Bitmap图。
     * 
     * @param encodeResult 一维码在编码的内码集合。
     * @param h 高度
     * @return 返回生成的二维码的Bitmap。 -- 实际上也是一维码，只是高度为指定的 h。
     */
    public static Bitmap createL1Bitmap(BitMatrix encodeResult, int h) {
        return createL1Bitmap(encodeResult, h, 0xFF000000, 0xFFFFFFFF);
    }
    
    /**
     * 将一维码转成指定高度的二维的Bitmap图。
     * 指定Bitmap图片的前景色、背景色生成对应的Bitmap图。
     * 
     * @param encodeResult 一维码在编码的内码集合。
     * @param h 高度
     * @param foregroundColor 前景色
     * @param backgroundColor 背景色
     * @return 返回生成的二维码的Bitmap。 -- 实际上也是一维码，只是高度为指定的 h。
     */
    public static Bitmap createL1Bitmap(BitMatrix encodeResult, int h, int foregroundColor, int backgroundColor) {
        int w = encodeResult.getWidth();
        
        int[] pixels = new int[w * h];

        // Only row 0 of the matrix is read, so a taller matrix is flattened to its first row.
        for (int x = 0; x < w; x++) {
            pixels[x] = encodeResult.get(x, 0) ? foregroundColor : backgroundColor;
        }

        // Every further row copies the first, so a 268x1 matrix with h of 80 becomes a 268x80
        // bitmap of full-height bars.
        for (int y = 1; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = pixels[x];
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
