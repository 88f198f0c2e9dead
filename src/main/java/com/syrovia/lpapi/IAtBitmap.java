/*
 * Declares the drawing surface for label pages as int-returning calls grouped into job control,
 * page control, item placement settings, measuring, and drawing of text, barcodes, shapes and
 * images. Every draw call takes the position first and then its size, in whatever unit the job was
 * started with. Many calls come as overload families where each shorter form drops trailing
 * arguments of the longest one. The finished pages come back as Bitmap objects.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.InputStream;
import java.util.List;

/**
 * Drawing of label pages into bitmaps (implemented by AtBitmap): a job of pages, item alignment,
 * text, barcodes, shapes and images. Coordinates and sizes are in the job's unit.
 */
public interface IAtBitmap {
    void setBackground(int backgroundColor);

    /**
     * The full form takes page size, gap between pages, rotation, unit type and a job name. The
     * three shorter forms drop these from the end, keeping width and height.
     */
    int startJob(int pageWidth, int pageHeight, int pageGap, int jobRotation, int unitType, String jobName);

    int startJob(int pageWidth, int pageHeight);

    int startJob(int pageWidth, int pageHeight, int jobRotation);

    int startJob(int pageWidth, int pageHeight, int jobRotation, int unitType);

    int abortJob();

    int endJob();

    /**
     * One form fills a list the caller supplies and returns an int, while the other hands back a
     * list itself.
     */
    int getJobPages(List<Bitmap> pages);

    List<Bitmap> getJobPages();

    int startPage();

    int endPage();

    /**
     * Orientation and the three alignments are each a setter/getter pair, so they are settings
     * held between draw calls rather than arguments of each call.
     */
    int setItemOrientation(int orientation);

    int getItemOrientation();

    int setItemHorizontalAlignment(int horizontalAlignment);

    int getItemHorizontalAlignment();

    int setItemVerticalAlignment(int verticalAlignment);

    int getItemVerticalAlignment();

    int setItemPenAlignment(int penAlignment);

    int getItemPenAlignment();

    /**
     * Measuring returns a Point rather than an int code and takes the same height and font style
     * arguments as drawText.
     */
    Point getStrPrintSize(String str, int height, int fontStyle);

    int drawText(String text, int x, int y, int width, int height, int pointPixel, int fontStyle);

    int drawText(String text, int x, int y, int pointPixel, int fontStyle);

    int drawText(String text, int x, int y, int pointPixel);

    int drawRichText(String text, int x, int y, int width, int height, int pointPixel, int fontStyle);

    /**
     * The long form adds a barcode type and a text-label argument, and the short form takes only
     * the content and its box.
     */
    int draw1DBarcode(String barcode, int barcodeType, int x, int y, int width, int height, int barcodeTextLabel);

    int draw1DBarcode(String barcode, int x, int y, int width, int height);

    int draw2DQRCode(String barcode, int x, int y, int width, int height);

    int draw2DQRCode(String barcode, int x, int y, int dotPixel);

    int draw2DPdf417(String barcode, int x, int y, int width, int height);

    int drawRectangle(int x, int y, int width, int height, int dotPixel);

    int drawFillRectangle(int x, int y, int width, int height);

    int drawRoundRectangle(int x, int y, int width, int height, int xRound, int yRound, int dotPixel);

    int drawRoundRectangle(int x, int y, int width, int height, int round, int dotPixel);

    int drawFillRoundRectangle(int x, int y, int width, int height, int xRound, int yRound);

    int drawFillRoundRectangle(int x, int y, int width, int height, int round);

    int drawEllipse(int x, int y, int width, int height, int dotPixel);

    int drawEllipse(int x, int y, int size, int dotPixel);

    int drawFillEllipse(int x, int y, int width, int height);

    int drawFillEllipse(int x, int y, int size);

    int drawLine(int x1, int y1, int x2, int y2, int dotPixel);

    /**
     * The dash shape is given either as an array with its used length, or as two or four separate
     * dash values.
     */
    int drawDashLine(int x1, int y1, int x2, int y2, int dotPixel, int[] dashPattern, int patternLength);

    int drawDashLine(int x1, int y1, int x2, int y2, int dotPixel, int dashA, int dashB);

    int drawDashLine(int x1, int y1, int x2, int y2, int dotPixel, int dashA, int dashB, int dashC, int dashD);

    /**
     * Images come from a file name, a Bitmap or an InputStream. Each source has three forms: with
     * a threshold, without it, and with position only.
     */
    int drawImage(String file, int x, int y, int width, int height, int threshHold);

    int drawImage(String file, int x, int y, int width, int height);

    int drawImage(String file, int x, int y);

    int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int threshHold);

    int drawBitmap(Bitmap bitmap, int x, int y, int width, int height);

    int drawBitmap(Bitmap bitmap, int x, int y);

    int drawBitmap(InputStream input, int x, int y, int width, int height, int threshHold);

    int drawBitmap(InputStream input, int x, int y, int width, int height);

    int drawBitmap(InputStream input, int x, int y);
}
