package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.syrovia.common.DzAssets;
import com.syrovia.common.DzLog;
import com.syrovia.lpapi.helper.EncodeHelper;
import com.syrovia.printer.IDzPrinter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 图片处理类
 *
 */
public class AtBitmap implements IAtBitmap {
    public static final DzLog Log = DzLog.getLog("LPAPI");

    /**
     * 二维码条码类型
     */
    public interface BarcodeType2D {
        /**
         * Format codes that drawCodeBitmap passes to EncodeHelper.setBarcodeFormat; the QR and
         * PDF417 draw methods pick them.
         */
        int QR_CODE		= 41;		// 二维码
        int DATA_MATRIX	= 42;		// Data Matrix
        int PDF_417		= 43;	    // PDF417
    }

    /**
     * Supplies deviceDPI in beginJob; when it is null, beginJob falls back to 203 dpi.
     */
    private final IDzPrinter printer;

    public AtBitmap(IDzPrinter printer) {
        this.printer = printer;
    }

    /**
     * Pages of the current job in creation order; startPage appends to it, and it is null before
     * the first job and after releaseJobPages.
     */
    private LinkedList<Bitmap> jobPages = null;
    /**
     * Set once getJobPages has handed the bitmaps out, so releaseJobPages stops recycling them;
     * the caller then owns those bitmaps.
     */
    private boolean jobPagesTaken = false;
    /**
     * True only for a job opened through startJob; endPage reads it to decide whether ending a
     * page also ends an implicit one-page job.
     */
    private boolean jobStarted = false;
    /**
     * True while a page bitmap is bound to the canvas and drawing lands on it; ensurePageReady
     * opens a new page when it is false.
     */
    private boolean pageStarted = false;
    /**
     * Set by beginJob and cleared by endJob and releaseJobPages; getJobPages returns 8 while it is
     * set, and startPage reopens a job whenever it is clear.
     */
    private boolean jobActive = false;

    /**
     * One canvas for the whole job; startPage rebinds it to each new page bitmap, and
     * releaseJobPages nulls it, so draw calls must first pass through ensurePageReady.
     */
    private Canvas canvas = null;
    /**
     * Shared drawing paint; fill-style draws switch it back to STROKE afterwards, because later
     * outline draws only set the stroke width and expect that style.
     */
    private Paint paint = null;
    /**
     * Held in degrees (0, 90, 180 or 270) after beginJob maps codes 0 to 3; applyRotation turns
     * every finished page by this angle.
     */
    private int jobRotation = 0;
    private int unitType = 1;
    /**
     * Stored in dots; startPage converts it back with toUnits when it reopens an implicit job with
     * the previous settings.
     */
    private float pageGap = 0f;
    private String jobName = null;

    /**
     * At 203 dpi, dotsPerMm is 203 / 25.4, about 7.992 dots per mm; beginJob recomputes both from
     * the printer.
     */
    private int deviceDpi = 203;
    private float dotsPerMm = deviceDpi / 25.4f;
    /**
     * Page size in dots; these defaults are used if startPage opens an implicit job before any
     * startJob call.
     */
    private float pageHeight = 800;		// 100mm
    private float pageWidth = 800;		// 100mm
    /**
     * ARGB colour painted over each new page by startPage; the default is opaque white, and a
     * change affects only pages started afterwards.
     */
    private int backgroundColor = 0xffffffff;

    /**
     * Item rotation in degrees, applied to each drawn item by drawBitmapLayout and used to swap
     * the layout box width and height.
     */
    private int itemOrientation = 0;
    /**
     * Horizontal alignment: 0 left, 1 centre, 2 right, as read by drawTextBlock, drawRichText and
     * alignOffsetX.
     */
    private int itemHorizontalAlignment = 0;
    /**
     * Vertical alignment: 0 top, 1 centre, 2 bottom, as read by alignOffsetY; for rotated items
     * the direction depends on the orientation.
     */
    private int itemVerticalAlignment = 0;
    /**
     * 0 or 1; it decides through penOffset and negativePenOffset whether an outline is shifted by
     * half or by all of its width.
     */
    private int itemPenAlignment = 1;
    /**
     * Set by setItemHorizontalAlignment(3), and no shown code clears it; while it is set,
     * draw1DBarcode keeps the caller's alignment for the barcode label instead of centring it.
     */
    private boolean itemJustified = false;

    @Override
    public void setBackground(int backgroundColor) {
        // Only pages started after this call use the new colour; pages already created keep
        // theirs.
        this.backgroundColor = backgroundColor;
    }

    @Override
    public int startJob(int pageWidth, int pageHeight, int pageGap, int jobRotation, int unitType, String jobName) {
        // Marks the job as explicit only after beginJob accepts the arguments, so endPage then
        // closes pages without ending the job.
        int ret = beginJob(pageWidth, pageHeight, pageGap, jobRotation, unitType, jobName);
        if (0 == ret) {
            jobStarted = true;
        }
        return ret;
    }

    @Override
    public int startJob(int pageWidth, int pageHeight) {
        // Defaults: no gap, no rotation, 0.01 mm units, no job name.
        return startJob(pageWidth, pageHeight, 0, 0, 1, null);
    }

    @Override
    public int startJob(int pageWidth, int pageHeight, int jobRotation) {
        return startJob(pageWidth, pageHeight, 0, jobRotation, 1, null);
    }

    @Override
    public int startJob(int pageWidth, int pageHeight, int jobRotation, int unitType) {
        return startJob(pageWidth, pageHeight, 0, jobRotation, unitType, null);
    }

    @Override
    public int abortJob() {
        // Recycles the pages unless getJobPages already handed them out, clears all state flags,
        // and always returns 0.
        resetJobState();
        return 0;
    }

    @Override
    public int endJob() {
        // With pages, they are rotated by the job rotation and kept in jobPages so getJobPages can
        // fetch them, while the flags are cleared. Any later startPage or startJob reopens a job,
        // and beginJob then recycles these pages unless they were taken. Fetch the pages before
        // drawing anything else.
        int result = 0;
        if (jobPages != null && jobPages.size() > 0) {
            applyRotation();
            pageStarted = false;
            jobActive = false;
            jobStarted = false;
        } else {
            // No pages!
            resetJobState();
            result = 5;
        }
        return result;
    }

    @Override
    public int getJobPages(List<Bitmap> pages) {
        // Returns 1 for a null list, 8 while a job is open, and 5 when there are no pages.
        int ret = 1;
        if (pages != null) {
            if (jobActive) {
                ret = 8;
            } else {
                if (jobPages != null && jobPages.size() > 0) {
                    ret = 0;
                    jobPagesTaken = true;
                    // Adds the same Bitmap objects that jobPages holds, not copies; jobPagesTaken
                    // keeps a later release from recycling what the caller now holds.
                    for (Bitmap page : jobPages) {
                        pages.add(page);
                    }
                } else {
                    ret = 5;
                }
            }
        }
        return ret;
    }

    @Override
    public List<Bitmap> getJobPages() {
        List<Bitmap> pages = new ArrayList<Bitmap>();
        // Returns null for any non-zero code, so callers cannot tell "no pages" apart from "job
        // still active".
        return getJobPages(pages) == 0 ? pages : null;
    }

    @Override
    public int startPage() {
        // The condition is true before any job, after endJob and after abortJob. In those cases an
        // implicit job is opened from the last size, gap, rotation, units and name, converted back
        // to units for beginJob. Opening it releases the previous job's pages.
        if (canvas == null || paint == null || jobPages == null || jobActive != true) {
            int ret = beginJob(toUnits(pageWidth), toUnits(pageHeight), toUnits(pageGap), jobRotation, unitType, jobName);
            // An implicit job counts as not started, so the matching endPage calls endJob and
            // finishes a one-page job.
            jobStarted = false; // Simulate Job
            if (ret != 0) return ret;
        }
        // Calling startPage again while a page is open returns 0 and adds no second page.
        if (jobPages.size() > 0 && pageStarted) {
            return 0; // Already started!
        }
        Bitmap page =
                Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Bitmap.Config.ARGB_8888);
        jobPages.add(page);
        canvas.setBitmap(page);
        canvas.drawColor(backgroundColor);
        pageStarted = true;
        return 0;
    }

    @Override
    public int endPage() {
        int ret = 0;
        // For an explicit job the page just closes and the next draw call or startPage adds a new
        // page; for an implicit job endJob finalises it, and the return value is endJob's.
        if (jobStarted) {
            pageStarted = false;
        } else {
            ret = endJob(); // Simulate Job
        }
        return ret;
    }

    @Override
    public int setItemOrientation(int orientation) {
        // Accepts quarter-turn codes 0 to 3 (2 becomes 180) or degrees 90, 180 and 270; any other
        // value returns 1 and leaves the orientation unchanged.
        switch (orientation) {
            case 0:
            case 1:
            case 2:
            case 3:
                itemOrientation = orientation * 90;
                break;
            case 90:
            case 180:
            case 270:
                itemOrientation = orientation;
                break;
            default:
                return 1;
        }
        return 0;
    }

    @Override
    public int getItemOrientation() {
        return itemOrientation;
    }

    @Override
    public int setItemHorizontalAlignment(int horizontalAlignment) {
        // Value 3 only sets itemJustified and keeps the current alignment; values other than 0 to
        // 3 return 1.
        switch (horizontalAlignment) {
            case 0:
            case 1:
            case 2:
                itemHorizontalAlignment = horizontalAlignment;
                break;
            case 3:
                itemJustified = true;
                break;
            default:
                return 1;
        }
        return 0;
    }

    @Override
    public int getItemHorizontalAlignment() {
        return itemHorizontalAlignment;
    }

    @Override
    public int setItemVerticalAlignment(int verticalAlignment) {
        // Values outside 0 to 2 return 1 and leave the setting unchanged.
        switch (verticalAlignment) {
            case 0:
            case 1:
            case 2:
                itemVerticalAlignment = verticalAlignment;
                break;
            default:
                return 1;
        }
        return 0;
    }

    @Override
    public int getItemVerticalAlignment() {
        return itemVerticalAlignment;
    }

    @Override
    public int setItemPenAlignment(int penAlignment) {
        // Values other than 0 and 1 return 1 and leave the setting unchanged.
        switch (penAlignment) {
            case 0:
            case 1:
                itemPenAlignment = penAlignment;
                break;
            default:
                return 1;
        }
        return 0;
    }

    @Override
    public int getItemPenAlignment() {
        return itemPenAlignment;
    }

    private Paint createTextPaint() {
        // Tries three font files in order through loadTypeface and falls back to Typeface.DEFAULT
        // when none loads; the result is an anti-aliased black STROKE paint.
        Paint paint = new Paint();
        Typeface typeface = loadTypeface("黑体.ttf");
        if (typeface == null) typeface = loadTypeface("SIMHEI.ttf");
        if (typeface == null) typeface = loadTypeface("FONT.ttf");
        paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    @Override
    public Point getStrPrintSize(String str, int height, int fontStyle) {
        // Measures one unwrapped string in caller units with a fresh paint, so the shared paint is
        // untouched. The height is the font size, the width is measureText's sum, and the returned
        // height is the font's descent minus ascent; both go through toUnits, which rounds up. It
        // returns null for a null string, a non-positive height or a style other than 0, 1, 2, 3,
        // 4 or 8.
        Point ret = null;
        if (str == null || height <= 0) {
            return ret;
        }
        // Example: 300 units (3 mm) at 203 dpi gives a text size of about 23.98 dots.
        float textSize = toDots(height);
        if (textSize <= 0) {
            return ret;
        }
        int width = 0;
        Paint paint = createTextPaint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // 0-常规 / 1-粗体 / 2-斜体 / 3-粗斜体 / 4-下划线 / 8-删除线
        switch (fontStyle) {
            case 0:
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(textSize);

                width = toUnits(measureText(str, paint));
                break;
            case 1:
                paint.setFakeBoldText(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(textSize);

                width = toUnits(measureText(str, paint));
                paint.setFakeBoldText(false);
                break;
            case 2:
                // A skew of -0.6 is the italic slant used everywhere in this class, so measured
                // widths match the drawn ones.
                paint.setTextSkewX(-0.6f);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(textSize);

                width = toUnits(measureText(str, paint));
                paint.setTextSkewX(0);
                break;
            case 3:
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.6f);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(textSize);
                width = toUnits(measureText(str, paint));
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                break;
            case 4:
                paint.setUnderlineText(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(textSize);
                width = toUnits(measureText(str, paint));
                paint.setUnderlineText(false);
                break;
            case 8:
                paint.setStrikeThruText(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(textSize);
                width = toUnits(measureText(str, paint));
                paint.setStrikeThruText(false);
                break;
            default:
                return ret;
        }
        // Font metrics depend only on typeface and size, so the line height is the same for every
        // string at this size.
        Paint.FontMetrics fm = paint.getFontMetrics();
        ret = new Point(width, toUnits(fm.descent - fm.ascent));
        return ret;
    }

    @Override
    public int drawText(String text, int x, int y, int width, int height, int pointPixel, int fontStyle) {
        // 根据宽度与高度自动调整字号
        pointPixel = (int) fitTextSize(
                text, width, height, pointPixel, toUnits(1.76f * dotsPerMm), fontStyle);
        // fitTextSize has already shrunk pointPixel so the wrapped text fits the box. Its lower
        // limit is 1.76 mm converted to caller units: about 176 at unitType 1, or ceil(1.76 x
        // 7.992) = 15 dots at unitType 0, and the result can end up to 5% below that limit.
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        // A fontStyle outside 0, 1, 2, 3, 4 and 8 matches no case and returns 1, but only after
        // ensurePageReady may already have opened a page.
        ret = 1;
        switch (fontStyle) {
            case 0:
                ret = drawTextBlock(text, x, y, width, height, pointPixel);
                break;
            case 1:
                // Each style is set on the shared paint only around the drawTextBlock call and
                // then reset, so later draws start from regular text.
                paint.setFakeBoldText(true);
                ret = drawTextBlock(text, x, y, width, height, pointPixel);
                paint.setFakeBoldText(false);
                break;
            case 2:
                paint.setTextSkewX(-0.6f);
                ret = drawTextBlock(text, x, y, width, height, pointPixel);
                paint.setTextSkewX(0);
                break;
            case 3:
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.6f);
                ret = drawTextBlock(text, x, y, width, height, pointPixel);
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                break;
            case 4:
                paint.setUnderlineText(true);
                ret = drawTextBlock(text, x, y, width, height, pointPixel);
                paint.setUnderlineText(false);
                break;
            case 8:
                paint.setStrikeThruText(true);
                ret = drawTextBlock(text, x, y, width, height, pointPixel);
                paint.setStrikeThruText(false);
                break;
        }

        return ret;
    }

    @Override
    public int drawText(String text, int x, int y, int pointPixel, int fontStyle) {
        // A width and height of 0 disable both fitting and wrapping: fitTextSize returns the size
        // unchanged, and drawTextBlock wraps only at explicit newlines.
        return drawText(text, x, y, 0, 0, pointPixel, fontStyle);
    }

    @Override
    public int drawText(String text, int x, int y, int pointPixel) {
        return drawText(text, x, y, pointPixel, 0);
    }

    private double fitTextSize(String text, double width, double height,
                               double size, double minSize, int fontStyle) {
        // Without a positive box or with empty text, the size is returned unchanged.
        if (width <= 0 || height <= 0 || TextUtils.isEmpty(text)) {
            return size;
        }
        do {
            // Each loop pass measures every trimmed, newline-separated line at the current size.
            // It counts how many wrapped lines each needs against 95% of the box width, and stops
            // once the line count times the line height fits the box height.
            String lines[] = text.trim().split("\n");
            Point pnt = null;
            int lineCount = 0, cnt;
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) {
                    // Empty lines cannot be measured (getStrPrintSize returns null for them), so
                    // each counts as one line.
                    cnt = 1;
                } else {
                    pnt = getStrPrintSize(line, (int) size, fontStyle);
                    if (pnt == null) {
                        // A size or style that getStrPrintSize rejects returns the current size
                        // unchanged.
                        return size;
                    }
                    // Example: a line measuring 3000 units in a 2000-unit box needs ceil(3000 /
                    // 2000 / 0.95) = ceil(1.58) = 2 lines.
                    cnt = (int) Math.ceil(pnt.x / width / 0.95);
                }
                lineCount += cnt;
            }
            // When every line is empty, pnt stays null and the size is kept.
            if (pnt == null || pnt.y * lineCount <= height) {
                return size;
            }
            // Each pass shrinks the size by 5%; because the loop tests the size only after
            // shrinking, the result can end just below minSize.
            size = size * 0.95;
        } while (size > minSize);
        return size;
    }

    // 富文本: "\B" 粗体, "\I" 斜体, "\U" 下划线, "\S" 删除线, "\R" 恢复常规
    @Override
    public int drawRichText(String text, int x, int y,
                            int width, int height, int pointPixel, int fontStyle) {
        // Draws text with inline codes: a backslash followed by B, I, U, S or R (either case)
        // switches bold, italic, underline or strikethrough on, or resets to regular. Styles carry
        // over into later lines, and the codes take no width. The text is laid out unrotated in a
        // transparent bitmap sized to the widest line and the line count, clipped to the box, and
        // then placed like any other item.
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        // A copy of the shared paint, so the base style and the inline codes do not leak into
        // later draw calls.
        Paint paint = new Paint(this.paint);
        applyFontStyle(fontStyle, paint);
        if (text == null ||
                width < 0 || height < 0 || pointPixel < 0) {
            return 1;
        }
        // Text that is only whitespace draws nothing and still returns 0.
        if (text.trim() == null || text.trim().equalsIgnoreCase("")) {
            return 0;
        }
        // A font size of 0 means "use the box height as the font size".
        if (pointPixel <= 0) {
            if (height <= 0) return 1;
            pointPixel = height; // By height
        }
        float pageW = toDots(width);
        float pageH = toDots(height);
        float fontSize = toDots(pointPixel);

        if (pageW < 0 || pageH < 0 || fontSize < 0) {
            return 1;
        }
        if (fontSize <= 0) {
            if (pageH <= 0) return 1;
            fontSize = pageH;
        }
        // For 90 and 270 the box sides swap, because the text is laid out upright and the finished
        // bitmap is rotated by drawBitmapLayout.
        float layoutW = pickWidthForRotation(pageW, pageH, itemOrientation);
        float layoutH = pickHeightForRotation(pageW, pageH, itemOrientation);
        if (layoutW < 0 || layoutH < 0) {
            return 1;
        }

        paint.setStyle(Style.FILL);
        paint.setTextSize(fontSize);
        // A zero layout width becomes Float.MAX_VALUE, so lines break only at explicit newlines.
        List<String> texts = wrapRichText(text, fontSize,
                layoutW > 0 ? layoutW : Float.MAX_VALUE,
                new Paint(paint));
        if (texts == null || texts.size() <= 0) {
            return 2;
        }
        float layoutX = 0, lineWidth;

        // textPaint is reused across lines and measureRichText applies the codes to it. Styles
        // therefore carry from one line into the next, as they do in the drawing loop below.
        Paint textPaint = new Paint(paint);
        for (String textLine : texts) {
            lineWidth = measureRichText(textLine, textPaint);
            if (lineWidth > layoutX) layoutX = lineWidth;
        }
        if (layoutW > 0) { // Fixed Layout W
            if (layoutX > layoutW) {
                layoutX = layoutW;
            }
        }

        FontMetrics fm = paint.getFontMetrics();
        float lineHeight = (fm.descent - fm.ascent);
        // The extra 0.1 makes ceil add a pixel when the height is a whole number: two 30-dot lines
        // give a 61-pixel bitmap.
        float layoutY = texts.size() * lineHeight + 0.1f;
        if (layoutH > 0) {
            if (layoutY > layoutH) {
                layoutY = layoutH;
            }
        }
        // Colour 0 is fully transparent, so only the glyphs cover the page.
        Bitmap bitmap = createFilledBitmap(Math.round((float) Math.ceil(layoutX)), Math.round((float) Math.ceil(layoutY)),
                Bitmap.Config.ARGB_8888, 0);
        Canvas canvas = new Canvas(bitmap);
        // The count is the number of whole lines that fit, plus one more if the leftover height
        // exceeds the font size. Example: height 100, line height 30, font 25 gives 3 lines, since
        // the leftover 10 is not over 25. The count is then clamped to between 1 and the number of
        // wrapped lines.
        int lineCount = (int) (layoutY / lineHeight + (layoutY % lineHeight > fontSize ? 1 : 0));
        if (lineCount < 1) lineCount = 1;
        else if (lineCount > texts.size()) lineCount = texts.size();

        float[] widths = new float[1];
        for (int i = 0; i < lineCount; i++) {
            float x0;
            lineWidth = measureRichText(texts.get(i), new Paint(paint));
            // Each line is aligned inside the widest line's width; any other alignment value is
            // treated as left.
            switch (itemHorizontalAlignment) {
                case 1:
                    x0 = (layoutX - lineWidth) / 2;
                    break;
                case 2:
                    x0 = layoutX - lineWidth;
                    break;
                default:
                    x0 = 0;
                    break;
            }
            if (x0 < 0) x0 = 0;
            String lineText = texts.get(i);
            int escapeState = 0; // 0-正常 / 1-转义
            float x2 = 0;
            char lastC = ' ';
            float lastCharWidth = 0;
            float fSkewX = 0;
            textPaint = new Paint(paint);
            for (int j = 0; j < lineText.length(); j++) {
                char c = lineText.charAt(j);
                // The backslash is consumed; the next character decides whether it was a style
                // code or a literal character to draw.
                if (c == '\\' && escapeState == 0) {
                    escapeState = 1;
                    continue;
                }
                if (escapeState != 0) {
                    escapeState = 0;
                    if (isStyleCode(c)) {
                        // 斜体结束时按最后一个字符的实际宽度修正位置
                        if (fSkewX < 0 && lastC != ' ' && (c == 'r' || c == 'R')) {
                            Rect rec = new Rect();
                            textPaint.getTextBounds(new StringBuilder(String.valueOf(lastC)).toString(), 0, 1, rec);
                            // Example: the italic last character advanced 12 dots but its glyph
                            // bounds are 15 wide, so x2 moves 3 dots further before the upright
                            // text that follows.
                            x2 = rec.width() + (x2 - lastCharWidth);
                            lastC = ' ';
                        }
                        // Codes change the local paint copy, which also draws every later line, so
                        // a style stays on until an R code.
                        applyStyleCode(c, paint);
                        continue;
                    }
                    // Fallthrough
                }
                // Each character is drawn on its own at the running x, with the line's baseline at
                // minus the ascent plus i line heights.
                canvas.drawText(new StringBuilder(String.valueOf(c)).toString(), 0 + x0 + x2, 0 - fm.ascent + i * lineHeight, paint);
                widths[0] = 0;
                paint.getTextWidths(new StringBuilder(String.valueOf(c)).toString(), widths);
                lastCharWidth = widths[0];
                x2 += lastCharWidth;
                // Remembers whether the last drawn character was slanted, so a later R code knows
                // to apply the width correction.
                fSkewX = paint.getTextSkewX();
                textPaint = new Paint(paint);
                lastC = c;
            }
        }
        // The text bitmap is placed inside the caller's box using the item orientation and
        // alignment.
        drawBitmapAt(bitmap, toDots(x), toDots(y), pageW, pageH, paint);
        return 0;
    }

    @Override
    public int draw1DBarcode(String barcode, int barcodeType, int x, int y, int width, int height, int barcodeTextLabel) {
        // Draws a 1D barcode whose bars fill the box minus a strip of barcodeTextLabel height for
        // the human-readable text. The box must be taller than that strip, otherwise 1 is
        // returned. A label height of 0 draws bars only.
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (barcode == null || width <= 0 || height <= 0 || barcodeTextLabel < 0) {
            return 1;
        }
        barcode = barcode.trim();
        if (barcode == null) {
            return 1;
        }
        // An empty code becomes a single space so the encoder still gets input; the bars then
        // encode that space.
        if (barcode.length() <= 0 || barcode.equalsIgnoreCase("")) {
            barcode = " ";
        }
        float fmPageW = toDots(width);
        float fmPageH = toDots(height);
        float tagH = toDots(barcodeTextLabel);
        // The sides are swapped for 90 and 270, so the bars are encoded upright and rotated
        // afterwards.
        float pageW = pickWidthForRotation(fmPageW, fmPageH, itemOrientation);
        float pageH = pickHeightForRotation(fmPageW, fmPageH, itemOrientation);
        if (pageH <= tagH) {
            return 1;
        }

        EncodeHelper encodeHelper = new EncodeHelper(barcode);
        encodeHelper.setBarcodeFormat(barcodeType);
        encodeHelper.setBackgroundColor(true);
        // The encoder renders at the rounded-up box size minus the label height; a null result is
        // reported as 2.
        Bitmap bitmap = encodeHelper.encodeAsBitmap(Math.round((float) Math.ceil(pageW)), Math.round((float) Math.ceil(pageH - tagH)));
        if (bitmap == null) {
            return 2;
        }

        // drawBitmapLayout returns the label's rectangle in dots as [x, y, width, height], beside
        // the bars on the side that matches the orientation.
        float fmLayout[] = drawBitmapLayout(bitmap, toDots(x), toDots(y), tagH, fmPageW, fmPageH, paint);
        if (fmLayout == null || fmLayout.length < 4) {
            return 2;
        }
        ret = 0;

        // String & BitmapAlignment Text
        if (barcodeTextLabel > 0) {
            // BitmapAlignement
            int alignH = itemHorizontalAlignment;
            int alignV = itemVerticalAlignment;
            // Unless justified alignment was requested, the label is centred both ways inside its
            // strip for this one call.
            if (!itemJustified) {
                setItemHorizontalAlignment(1);
                setItemVerticalAlignment(1);
            }
            // The strip is converted back to caller units, where toUnits rounds up; the label's
            // font size equals the strip height.
            ret = drawTextBlock(barcode, toUnits(fmLayout[0]), toUnits(fmLayout[1]), toUnits(fmLayout[2]), toUnits(fmLayout[3]), barcodeTextLabel);
            // Text 呈现过后,恢复位置
            setItemHorizontalAlignment(alignH);
            setItemVerticalAlignment(alignV);
        }

        return ret;
    }

    @Override
    public int draw1DBarcode(String barcode, int x, int y, int width, int height) {
        // Uses format code 60 and a 3 mm label strip: 300 units at unitType 1, or ceil(23.98) = 24
        // dots at unitType 0.
        return draw1DBarcode(barcode, 60, x, y, width, height, toUnits(3 * dotsPerMm));
    }

    @Override
    public int draw2DQRCode(String barcode, int x, int y, int width, int height) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        return drawCodeBitmap(barcode, x, y, width, height, BarcodeType2D.QR_CODE);
    }

    @Override
    public int draw2DQRCode(String barcode, int x, int y, int dotPixel) {
        // A single size gives a square box.
        return draw2DQRCode(barcode, x, y, dotPixel, dotPixel);
    }

    @Override
    public int draw2DPdf417(String barcode, int x, int y, int width, int height) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        return drawCodeBitmap(barcode, x, y, width, height, BarcodeType2D.PDF_417);
    }

    @Override
    public int drawRectangle(int x, int y, int width, int height, int dotPixel) {
        // Pen alignment 1 insets the outline by half the pen width, so the whole stroke stays
        // inside the box. Example: x = 0, width 1000, pen 20 gives an edge path from 10 to 990,
        // and the 20-wide stroke spans 0 to 1000. Pen alignment 0 gives a path from 0 to 980, so
        // the stroke spans -10 to 990.
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (dotPixel < 0 ||
                width < 0 || height < 0) {
            return 1;
        }
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(toDots(dotPixel));
        // Integer halves: an odd pen width such as 5 offsets both sides by 2.
        int offset = penOffset(dotPixel);
        int offNegaive = negativePenOffset(dotPixel);
        canvas.drawRect(toDots(x + offset), toDots(y + offset),
                toDots(x + width + offNegaive), toDots(y + height + offNegaive), paint);
        return 0;
    }

    @Override
    public int drawFillRectangle(int x, int y, int width, int height) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (width < 0 || height < 0) {
            return 1;
        }
        // Filled shapes ignore pen alignment and fill exactly the box.
        paint.setStyle(Style.FILL);
        canvas.drawRect(toDots(x), toDots(y), toDots(x + width), toDots(y + height), paint);
        paint.setStyle(Style.STROKE); // Fill绘图后,恢复STROKE
        return 0;
    }

    @Override
    public int drawRoundRectangle(int x, int y, int width, int height, int xRound, int yRound, int dotPixel) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (dotPixel < 0 ||
                width < 0 || height < 0 || xRound < 0 || yRound < 0) {
            return 1;
        }
        // Same pen offsets as drawRectangle; the corner radii are converted to dots unchanged and
        // are not reduced by the pen width.
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(toDots(dotPixel));
        int offset = penOffset(dotPixel);
        int offNegaive = negativePenOffset(dotPixel);
        RectF rect = new RectF(toDots(x + offset), toDots(y + offset),
                toDots(width + x + offNegaive), toDots(height + y + offNegaive));
        canvas.drawRoundRect(rect, toDots(xRound), toDots(yRound), paint);
        return 0;
    }

    @Override
    public int drawRoundRectangle(int x, int y, int width, int height, int round, int dotPixel) {
        return drawRoundRectangle(x, y, width, height, round, round, dotPixel);
    }

    @Override
    public int drawFillRoundRectangle(int x, int y, int width, int height, int xRound, int yRound) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (width < 0 || height < 0 || xRound < 0 || yRound < 0) {
            return 1;
        }
        paint.setStyle(Style.FILL);
        RectF rect = new RectF(toDots(x), toDots(y),
                toDots(width + x), toDots(height + y));
        canvas.drawRoundRect(rect, toDots(xRound), toDots(yRound), paint);
        paint.setStyle(Style.STROKE); // Fill绘图后,恢复STROKE
        return 0;
    }

    @Override
    public int drawFillRoundRectangle(int x, int y, int width, int height, int round) {
        return drawFillRoundRectangle(x, y, width, height, round, round);
    }

    @Override
    public int drawEllipse(int x, int y, int width, int height, int dotPixel) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (dotPixel < 0 ||
                width < 0 || height < 0) {
            return 1;
        }
        // The ellipse is inscribed in the same pen-adjusted rectangle that drawRectangle would
        // stroke.
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(toDots(dotPixel));
        int offset = penOffset(dotPixel);
        int offNegaive = negativePenOffset(dotPixel);
        RectF rectF = new RectF(toDots(x + offset), toDots(y + offset),
                toDots(x + width + offNegaive), toDots(y + height + offNegaive));
        canvas.drawOval(rectF, paint);
        return 0;
    }

    @Override
    public int drawEllipse(int x, int y, int size, int dotPixel) {
        return drawEllipse(x, y, size, size, dotPixel);
    }

    @Override
    public int drawFillEllipse(int x, int y, int width, int height) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (width < 0 || height < 0) {
            return 1;
        }
        paint.setStyle(Style.FILL);
        RectF rectF = new RectF(toDots(x), toDots(y),
                toDots(x + width), toDots(y + height));
        canvas.drawOval(rectF, paint);
        paint.setStyle(Style.STROKE); // Fill绘图后,恢复STROKE
        return 0;
    }

    @Override
    public int drawFillEllipse(int x, int y, int size) {
        return drawFillEllipse(x, y, size, size);
    }

    @Override
    public int drawLine(int x1, int y1, int x2, int y2, int dotPixel) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (dotPixel < 0) {
            return 1;
        }
        // Endpoints and width are converted to dots; drawLineSegment then applies the pen
        // alignment shift.
        return drawLineSegment(toDots(x1), toDots(y1), toDots(x2), toDots(y2),
                toDots(dotPixel));
    }

    @Override
    public int drawDashLine(int x1, int y1, int x2, int y2, int dotPixel, int[] dashPattern, int patternLength) {
        // Draws dashes along the segment from the end with the smaller x. Pattern entries
        // alternate dash and gap, repeat cyclically, and the last one is trimmed so the total
        // equals the segment length. The pattern must contain at least one positive and no
        // negative entry.
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (dashPattern == null || dashPattern.length <= 0 || patternLength <= 0 || dotPixel < 0) {
            return 1;
        }
        float lineW = toDots(dotPixel);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(lineW);

        // 以 x 较小的一端作为起点
        float segment[] = new float[4];
        // With equal x the second branch starts at (x2, y2). The slope then divides by zero, and
        // the sign of the resulting infinity tells computeDashEnd which way to walk along y.
        if (x1 < x2) {
            segment[0] = toDots(x1); segment[1] = toDots(y1);
            segment[2] = toDots(x2); segment[3] = toDots(y2);
        } else {
            segment[0] = toDots(x2); segment[1] = toDots(y2);
            segment[2] = toDots(x1); segment[3] = toDots(y1);
        }
        // The segment length is passed in dots; for example, (0,0) to (30,40) in dots is 50 long.
        List<Float> dashLengths = dashPattern(dashPattern, patternLength,
                Math.sqrt(Math.pow(segment[0] - segment[2], 2) + Math.pow(segment[1] - segment[3], 2)));
        if (dashLengths == null || dashLengths.size() <= 0) {
            return 1;
        }

        // 偶索引实线/奇索引虚线
        boolean solid = true; double k = lineSlope(segment[0], segment[1], segment[2], segment[3]);
        for (Float fDash : dashLengths) {
            // Fills segment[2] and segment[3] with the point fDash dots further along the line
            // from segment[0] and segment[1].
            computeDashEnd(segment, fDash.floatValue(), k, lineW);
            if (solid) {
                ret = drawLineSegment(segment[0], segment[1], segment[2], segment[3], lineW);
                if (ret != 0) {
                    return ret;
                }
            }
            // Even entries are drawn and odd entries are skipped; either way, the next piece
            // starts where this one ended.
            solid = !solid;
            segment[0] = segment[2]; segment[1] = segment[3];

        }
        return 0;
    }

    @Override
    public int drawDashLine(int x1, int y1, int x2, int y2, int dotPixel, int dashA, int dashB) {
        // One dash and one gap, repeated along the line.
        return drawDashLine(x1, y1, x2, y2, dotPixel, new int[] { dashA, dashB }, 2);
    }

    @Override
    public int drawDashLine(int x1, int y1, int x2, int y2, int dotPixel, int dashA, int dashB, int dashC, int dashD) {
        return drawDashLine(x1, y1, x2, y2, dotPixel, new int[] { dashA, dashB, dashC, dashD }, 4);
    }

    @Override
    public int drawImage(String file, int x, int y, int width, int height, int threshHold) {
        // Strings containing "://" after the first character are fetched over the network, and
        // anything else is opened as a local file path.
        if (TextUtils.isEmpty(file)) {
            return 1;
        }
        // http opened.
        if (file.indexOf("://") > 0) {
            Bitmap bitmap = null;
            try {
                bitmap = loadBitmapFromUrl(file);
                if (bitmap == null) {
                    return 7;
                }
                // The download is recycled in the finally block after drawing, since its pixels
                // have already been drawn onto the page.
                return drawBitmap(bitmap, x, y, width, height, threshHold);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            // Decoding failures come back from drawBitmap(InputStream) as 7, and a missing file
            // also gives 7.
            return drawBitmap(input, x, y, width, height, threshHold);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 7;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try { input.close(); } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception other than FileNotFoundException.
        return 2;
    }

    protected Bitmap loadBitmapFromUrl(final String url) {
        // Runs the GET on a worker thread and blocks the caller until it finishes. Android throws
        // NetworkOnMainThreadException for network use on the main thread, so the request cannot
        // run on the calling thread. The bitmap array doubles as the lock, and finished guards the
        // wait. Returns null on a non-200 response, any exception, or an interrupted wait.
        final Bitmap[] bitmap = new Bitmap[1];
        final boolean[] finished = new boolean[1];
        new Thread() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    URL address = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) address.openConnection();
                    connection.setRequestMethod("GET");
                    // Only the connect timeout is set; reading the response is limited by no
                    // timeout in this code.
                    connection.setConnectTimeout(30000);
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        inputStream = connection.getInputStream();
                        bitmap[0] = BitmapFactory.decodeStream(inputStream);
                    } else {
                        connection.disconnect();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Signalling happens in finally, so the waiting caller wakes on success and
                    // failure alike.
                    synchronized (bitmap) {
                        finished[0] = true;
                        bitmap.notifyAll();
                    }
                }
            }
        }.start();
        try {
            synchronized (bitmap) {
                // The loop re-checks the flag, so a spurious wakeup cannot return before the
                // worker has finished.
                while (!finished[0]) {
                    bitmap.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap[0];
    }

    @Override
    public int drawImage(String file, int x, int y, int width, int height) {
        // Defaults to binarising at grey level 192.
        return drawImage(file, x, y, width, height, 192);
    }

    @Override
    public int drawImage(String file, int x, int y) {
        return drawImage(file, x, y, 0, 0);
    }

    // threshHold: 257-原样绘制 / 256-灰度 / 0~255-二值化阈值
    @Override
    public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int threshHold) {
        // Scales the bitmap to the box, with width or height 0 meaning that side of the bitmap.
        // The box sides are swapped for 90 and 270 because the image is rotated afterwards. It is
        // then drawn as is, desaturated, or turned into pure black and white depending on
        // threshHold. Arguments are checked only after ensurePageReady, so even a rejected call
        // may open a page.
        int ret;
        ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (bitmap == null ||
                width < 0 || height < 0 || threshHold > 257 || threshHold < 0) {
            return 1;
        }
        float fmPageW = toDots(width);
        float fmPageH = toDots(height);
        if (fmPageW < 0 || fmPageH < 0) {
            return 1;
        }
        float layoutW = pickWidthForRotation(fmPageW, fmPageH, itemOrientation);
        float layoutH = pickHeightForRotation(fmPageW, fmPageH, itemOrientation);
        if (layoutW < 0 || layoutH < 0) {
            return 1;
        }
        // 如果宽度或高度小于等于0，则使用bitmap的宽度或高度
        if (layoutW <= 0) {
            // A zero side keeps the bitmap's own size along that side, without keeping its aspect
            // ratio when only one side is given.
            layoutW = bitmap.getWidth();
        }
        if (layoutH <= 0) {
            layoutH = bitmap.getHeight();
        }
        // createScaledBitmap returns the source itself when the size already matches, so
        // binarizing below then changes the caller's bitmap when it is mutable.
        bitmap = Bitmap.createScaledBitmap(bitmap,
                Math.round((float) Math.ceil(layoutW)),
                Math.round((float) Math.ceil(layoutH)), false);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return 2;
        }
        if (threshHold == 257) {
            drawBitmapAt(bitmap, toDots(x), toDots(y), fmPageW, fmPageH, paint);
        } else if (threshHold == 256) {
            // Saturation 0 maps every pixel to grey through the colour matrix; the grey copy is
            // drawn into an RGB_565 bitmap, which has no alpha channel.
            Paint grayPaint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                    colorMatrix);
            grayPaint.setColorFilter(filter);
            Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(grayBitmap);
            canvas.drawBitmap(bitmap, 0, 0, grayPaint);
            drawBitmapAt(grayBitmap, toDots(x), toDots(y), fmPageW, fmPageH, paint);
        } else {
            // Example with threshold 192: a pixel of (200, 200, 200) has grey 200 and becomes
            // white, while (150, 150, 150) becomes black.
            bitmap = binarizeBitmap(bitmap, threshHold);
            if (bitmap == null) {
                return 2;
            }
            drawBitmapAt(bitmap, toDots(x), toDots(y), fmPageW, fmPageH, paint);
        }
        return 0;
    }

    @Override
    public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        return drawBitmap(bitmap, x, y, width, height, 192);
    }

    @Override
    public int drawBitmap(Bitmap bitmap, int x, int y) {
        return drawBitmap(bitmap, x, y, 0, 0);
    }

    @Override
    public int drawBitmap(InputStream input, int x, int y, int width, int height, int threshHold) {
        // Decodes the stream and draws the image; the decoded bitmap is recycled afterwards and
        // the stream is left open for the caller. Returns 7 when decoding yields nothing or
        // throws.
        if (input == null) {
            return 1;
        } else {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(input);
                if (null != bitmap) {
                    return drawBitmap(bitmap, x, y, width, height, threshHold);
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                if (null != bitmap) {
                    bitmap.recycle();
                }
            }
        }
        return 7; // Invalid bitmap.
    }

    @Override
    public int drawBitmap(InputStream input, int x, int y, int width, int height) {
        return drawBitmap(input, x, y, width, height, 192);
    }

    @Override
    public int drawBitmap(InputStream input, int x, int y) {
        return drawBitmap(input, x, y, 0, 0);
    }

    // 自定义字体
    private static Typeface loadTypeface(String name) {
        // Asks DzAssets for a file path for the named font; any failure to build a Typeface from
        // it returns null, so createTextPaint tries the next name.
        name = DzAssets.getClonedFile(name, 0x15e1);
        if (name != null) {
            try {
                return Typeface.createFromFile(name);
            } catch (Throwable ex) {
            }
        }
        return null;
    }

    // 按灰度阈值二值化(可变位图直接修改,否则修改其副本)
    private static Bitmap binarizeBitmap(Bitmap bitmap, int threshHold)
    {
        // Turns every pixel black or white by comparing its luminance (0.3 R + 0.59 G + 0.11 B)
        // with the threshold: at or above is white, below is black. Returns null for a null or
        // empty bitmap, or when no mutable copy can be made.
        Bitmap binarized = null;
        if(null != bitmap && bitmap.getHeight() > 0 && bitmap.getWidth() > 0)
        {
            binarized = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (binarized == null) {
                return null;
            }
            int width = binarized.getWidth();
            int height = binarized.getHeight();
            int pixel;
            double grey;
            for(int i = 0; i < height; i++)
            {
                for(int j = 0; j < width; j++)
                {
                    pixel = binarized.getPixel(j, i);
                    grey = Color.red(pixel) * 0.3 + Color.green(pixel) * 0.59 + Color.blue(pixel) * 0.11;
                    binarized.setPixel(j, i, grey >= threshHold ? Color.WHITE : Color.BLACK);
                }
            }
        }
        return binarized;
    }

    /**
     * Validates first and releases the previous job only once the arguments pass, so a rejected
     * call returns 1 and leaves the current job untouched. Rotation codes 0 to 3 become degrees
     * and fall through to the same checks as 90, 180 and 270; 0 ends up as 0 degrees.
     */
    private int beginJob(int pageWidth, int pageHeight, int pageGap, int jobRotation, int unitType, String jobName) {
        int ret = 1;
        switch (jobRotation) {
            case 0:
            case 1:
            case 2:
            case 3:
                jobRotation *= 90; // 将枚举值映射到角度
                // Fallthrough
            case 90:
            case 180:
            case 270:
                if (pageWidth > 0 && pageHeight > 0 && pageGap >= 0 &&
                        (unitType == 1 || unitType == 0)) {    // 1: 逻辑单位(0.01mm) / 0: 设备点
                    // 重置参数
                    releaseJobPages();

                    this.unitType = unitType;

                    if (printer != null) {
                        deviceDpi = printer.getPrinterInfo().deviceDPI;
                    } else {
                        deviceDpi = 203;
                    }
                    // Example: 600 dpi gives about 23.62 dots per mm, and 203 dpi about 7.992.
                    dotsPerMm = deviceDpi / 25.4f;
                    // 逻辑单位(0.01mm)转设备单位
                    this.pageHeight = toDots(pageHeight);
                    this.pageWidth = toDots(pageWidth);
                    this.jobRotation = jobRotation;
                    this.jobName = jobName;

                    // Fresh canvas, paint and page list for each job; startPage binds the canvas
                    // to its first page.
                    canvas = new Canvas();
                    paint = createTextPaint();
                    jobPages = new LinkedList<Bitmap>();
                    // 逻辑单位(0.01mm)转设备单位
                    this.pageGap = toDots(pageGap);

                    jobActive = true;

                    ret = 0;
                }
                break;
            default:
                break;
        }
        return ret;
    }

    // 释放
    private void releaseJobPages() {
        // Pages already handed out by getJobPages belong to the caller and are dropped without
        // being recycled. jobStarted is left alone here; resetJobState clears it.
        if (jobPages != null) {
            if (!jobPagesTaken) {
                for (Bitmap bm : jobPages) {
                    bm.recycle();
                }
            }
            jobPages = null;
        }
        jobPagesTaken = false;
        canvas = null;
        paint = null;
        pageStarted = false;
        jobActive = false;
    }

    // 复位
    private void resetJobState() {
        // A full reset: pages released and the explicit-job flag cleared as well.
        releaseJobPages();
        jobStarted = false;
    }

    // 创建带颜色的bitmap
    private static Bitmap createFilledBitmap(int width, int height, Bitmap.Config config, int color) {
        // Colour 0 gives a fully transparent bitmap, which is how the text and rich-text bitmaps
        // start.
        Bitmap result = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(color);
        return result;
    }

    // 宽度
    private static float pickWidthForRotation(float width, float height, int rotation) {
        // For 90 and 270 the item's own width lies along the page's height, so the box sides swap.
        switch (rotation) {
            case 90:
            case 270:
                return height;
            default:
                return width;
        }
    }

    // 高度
    private static float pickHeightForRotation(float width, float height, int rotation) {
        // Mirror of pickWidthForRotation: returns the other side for 90 and 270.
        switch (rotation) {
            case 90:
            case 270:
                return width;
            default:
                return height;
        }
    }

    // 绘制Bitmap
    private void drawBitmapAt(Bitmap bitmap, float x, float y, float width, float height, Paint paint) {
        // Places a bitmap with no label strip; the returned label rectangle is not needed.
        drawBitmapLayout(bitmap, x, y, 0, width, height, paint);
    }

    /**
     * 绘制Bitmap
     * @param labelHeight 预留给文字标签的高度,可为0
     * @param width     用于布局,可为0
     * @param height    用于布局,可为0
     * @return 一个4个元素的数组 [x, y, width, height],表示预留给文字标签的区域
     */
    private float[] drawBitmapLayout(Bitmap bitmap, float x, float y, float labelHeight, float width, float height, Paint paint) {
        // Rotates the bitmap by the item orientation (270 uses -90) and aligns it inside the box.
        // For rotated items the page x axis takes the vertical alignment. It draws onto the page
        // canvas and reports where the label strip lies.
        float[] ret = new float[4];
        // A null bitmap draws nothing and the label rectangle is simply the box.
        if (bitmap == null) {
            ret[0] = x;
            ret[1] = y;
            ret[2] = width;
            ret[3] = height;
            return ret;
        }
        float offsetX1, offsetY1;
        // The negated tests also turn NaN into 0. With a zero box and centre alignment the offset
        // is minus half the bitmap, which centres the item on the given point.
        if (!(width > 0)) width = 0;
        if (!(height > 0)) height = 0;
        if (!(labelHeight > 0)) labelHeight = 0;
        switch (itemOrientation) {
            case 90: {
                bitmap = rotateBitmap(bitmap, 90);
                offsetX1 = bitmap.getWidth() + labelHeight;
                offsetX1 = alignOffsetY(offsetX1, width) + x;
                offsetY1 = bitmap.getHeight() + 0;
                offsetY1 = alignOffsetX(offsetY1, height) + y;
                // The bitmap is drawn one label height to the right of the returned x, leaving the
                // label strip to its left.
                canvas.drawBitmap(bitmap, offsetX1 + labelHeight, offsetY1, paint);

                ret[0] = offsetX1;
                ret[1] = Math.min(offsetY1, y);
                ret[2] = labelHeight;
                ret[3] = Math.max(bitmap.getHeight(), height);
                return ret;
            }

            case 180: {
                bitmap = rotateBitmap(bitmap, 180);
                offsetX1 = bitmap.getWidth() + 0;
                offsetX1 = alignOffsetX(offsetX1, width) + x;
                offsetY1 = bitmap.getHeight() + labelHeight;
                offsetY1 = alignOffsetY(offsetY1, height) + y;
                // Upside down: the label strip sits above the bitmap, which is drawn one label
                // height further down.
                canvas.drawBitmap(bitmap, offsetX1, offsetY1 + labelHeight, paint);

                ret[0] = Math.min(offsetX1, x);
                ret[1] = offsetY1;
                ret[2] = Math.max(bitmap.getWidth(), width);
                ret[3] = labelHeight;
                return ret;
            }

            case 270: {
                // A quarter turn back; the bitmap is drawn at the aligned x, and the label strip
                // follows to its right.
                bitmap = rotateBitmap(bitmap, -90);
                offsetX1 = bitmap.getWidth() + labelHeight;
                offsetX1 = alignOffsetY(offsetX1, width) + x;
                offsetY1 = bitmap.getHeight() + 0;
                offsetY1 = alignOffsetX(offsetY1, height) + y;
                canvas.drawBitmap(bitmap, offsetX1, offsetY1, paint);

                ret[0] = offsetX1 + bitmap.getWidth();
                ret[1] = Math.min(offsetY1, y);
                ret[2] = labelHeight;
                ret[3] = Math.max(bitmap.getHeight(), height);
                return ret;
            }

            default: {
                // Even with 0 degrees, rotateBitmap copies the source into a fresh ARGB_8888
                // bitmap.
                bitmap = rotateBitmap(bitmap, 0);
                // Example: a 100x60 bitmap, a 24-dot label, a 200x120 box at (10, 10), centred
                // horizontally and top-aligned. x is (200 - 100) / 2 + 10 = 60 and y is 10, so the
                // label strip is x 10, y 70, width 200, height 24.
                offsetX1 = bitmap.getWidth() + 0;
                offsetX1 = alignOffsetX(offsetX1, width) + x;
                offsetY1 = bitmap.getHeight() + labelHeight;
                offsetY1 = alignOffsetY(offsetY1, height) + y;
                canvas.drawBitmap(bitmap, offsetX1, offsetY1, paint);

                ret[0] = Math.min(offsetX1, x);
                ret[1] = offsetY1 + bitmap.getHeight();
                ret[2] = Math.max(bitmap.getWidth(), width);
                ret[3] = labelHeight;
                return ret;
            }
        }
    }

    // 旋转
    private void applyRotation() {
        // Rotates each finished page about its centre with filtering, accepting both degree values
        // and codes 1 to 3; 270 becomes -90. Zero or any other value leaves the pages unchanged.
        if (jobPages == null) {
            return;
        }
        int rotate = 0;
        switch (jobRotation) {
            case 90:
            case 1:
                rotate = 90;
                break;
            case 180:
            case 2:
                rotate = 180;
                break;
            case 270:
            case 3:
                rotate = -90;
                break;
            default:
                return;
        }
        for (int i = 0; i < jobPages.size(); ++i) {
            if (jobPages.get(i) != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate,
                        jobPages.get(i).getWidth() / 2.0f,
                        jobPages.get(i).getHeight() / 2.0f);
                try {
                    Bitmap rotated = Bitmap.createBitmap(jobPages.get(i), 0, 0,
                            jobPages.get(i).getWidth(), jobPages.get(i).getHeight(),
                            matrix, true);
                    // A quarter turn swaps the page's width and height; if memory runs out, that
                    // page stays unrotated.
                    jobPages.set(i, rotated);
                } catch (OutOfMemoryError e) {
                }
            }
        }
    }

    // 准备
    private int ensurePageReady() {
        // Returns 0 when a page is already open; otherwise startPage adds one, opening an implicit
        // job when none is active.
        return (jobPages != null && jobPages.size() > 0 && pageStarted)
                ? 0 : startPage();
    }

    /**
     * Draws plain text with the shared paint. It takes the same size rules as drawRichText (a zero
     * size means the box height) and wraps per character to the rotated box width. Lines go into a
     * transparent bitmap clipped to the box and aligned left, centre or right. The bitmap is
     * placed by drawBitmapAt, and the paint is reset to STROKE at the end.
     */
    private int drawTextBlock(String text, int x, int y, int width, int height, int pointPixel) {
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }

        if (text == null || width < 0 || height < 0 || pointPixel < 0) {
            return 1;
        }
        if (text.trim() == null || text.trim().equalsIgnoreCase("")) {
            return 0;
        }
        if (pointPixel <= 0) {
            if (height <= 0) { return 1; }
            pointPixel = height; // By height
        }

        float fmWidth = toDots(width);
        float fmHeight = toDots(height);
        float size = toDots(pointPixel);
        if (fmWidth < 0 || fmHeight < 0 || size < 0) {
            return 1;
        }
        if (size <= 0) {
            if (fmHeight <= 0) { return 1; }
            size = fmHeight; // By height
        }

        float layoutW = pickWidthForRotation(fmWidth, fmHeight, itemOrientation);
        float layoutH = pickHeightForRotation(fmWidth, fmHeight, itemOrientation);
        if (layoutW < 0 || layoutH < 0) {
            return 1;
        }
        paint.setStyle(Style.FILL);
        paint.setTextSize(size);
        // The second argument is not read by wrapText, which resets it to 0 before use.
        List<String> texts = wrapText(text, size, layoutW > 0 ? layoutW : Float.MAX_VALUE, paint);
        if (texts == null || texts.size() <= 0) {
            return 2;
        }
        float layoutWidth = 0, layResult;
        float layoutHeight;
        for (String textLine : texts) {
            layResult = measureText(textLine, paint);
            if (layResult > layoutWidth) { layoutWidth = layResult; } }
        if (layoutW > 0) { // Fixed Layout W
            if (layoutWidth > layoutW) {
                layoutWidth = layoutW;
            }
        }
        FontMetrics fm = paint.getFontMetrics();
        layResult = (fm.descent - fm.ascent);
        // Example: 3 lines of 30 dots give 90.1, hence a 91-pixel bitmap unless the box height
        // clips it.
        layoutHeight = layResult * texts.size(); layoutHeight += 0.1f;
        if (layoutH > 0) {
            if (layoutHeight > layoutH) {
                layoutHeight = layoutH;
            }
        }
        Bitmap bitmap = createFilledBitmap(
                Math.round((float) Math.ceil(layoutWidth)),
                Math.round((float) Math.ceil(layoutHeight)),
                Bitmap.Config.ARGB_8888,
                Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        float lineHeight = (fm.descent - fm.ascent);
        // Same rule as drawRichText: whole lines that fit, plus one if the leftover height exceeds
        // the font size. Example: height 75, line height 30 and size 25 gives 2 + 0 = 2.
        int lineCount = (int) (layoutHeight / lineHeight + (layoutHeight % lineHeight > size ? 1 : 0));
        if (lineCount < 1) lineCount = 1;
        else if (lineCount > texts.size()) lineCount = texts.size();

        for (int i = 0; i < lineCount; i++) {
            float x1 = 0;
            layResult = measureText(texts.get(i), paint);
            // 居中 || 右
            switch (itemHorizontalAlignment) {
                case 1:
                    x1 = (layoutWidth - layResult) / 2;
                    break;
                case 2:
                    x1 = layoutWidth - layResult;
                    break;
            }
            if (x1 < 0) { x1 = 0; }
            // Baselines sit at minus the ascent plus i line heights, so the first line's ascent
            // starts at the top of the bitmap.
            canvas.drawText(texts.get(i), x1, 0.0f - fm.ascent + i * lineHeight, paint);
        }
        drawBitmapAt(bitmap, toDots(x), toDots(y), fmWidth, fmHeight, paint);
        paint.setStyle(Style.STROKE); // Fill绘图后,恢复STROKE
        return 0;
    }

    /**
     * Sums per-character advances. For slanted text the final non-space character counts its
     * glyph-bounds width plus one instead of its advance, so the slanted tail is included.
     * Example: a last advance of 12 against bounds 15 wide adds 16. Null text measures 0.
     */
    private static float measureText(String text, Paint paint) {
        float result = 0.0f;
        if (text != null) {
            float textWidths[];
            char c;
            for(int i = 0; i < text.length(); i++)
            {
                c = text.charAt(i);
                if(i >= text.length() - 1 && paint.getTextSkewX() < 0 && c != ' ')
                {
                    Rect rec = new Rect();
                    paint.getTextBounds(new StringBuilder(String.valueOf(c)).toString(), 0, 1, rec);
                    result += rec.width() + 1;
                }
                else
                {
                    textWidths = new float[] {0};
                    paint.getTextWidths(String.valueOf(c), textWidths);
                    result += textWidths[0];
                }
            }
        }
        return result;
    }

    // 测量富文本宽度(会把样式代码应用到 paint 上)
    private static float measureRichText(String text, Paint paint) {
        // Measures a line as drawRichText draws it, skipping backslashes and codes and switching
        // the passed paint's style as codes appear. It applies the same slant correction when an R
        // code ends italics, and again after a trailing italic character. textPaint keeps the
        // style that was active for the previous character, for measuring its bounds.
        float result = 0.0f;
        if (text != null) {
            Paint textPaint = new Paint(paint);
            float textWidths[];
            float fSkewX = 0;
            float lastCharWidth = 0;
            char lastC = ' ';
            boolean escaped = false; // false=正常 / true=转义
            for(int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (c == '\\' && !escaped) {
                    escaped = true; continue;
                } else {
                    if (escaped) {
                        escaped = false;
                        if (isStyleCode(c)) {
                            // Only an R code that ends italics swaps the last character's advance
                            // for its glyph width, matching the shift that drawRichText applies.
                            if (fSkewX < 0 && lastC != ' ') {
                                if (c == 'r' || c == 'R') {
                                    Rect rec = new Rect();
                                    textPaint.getTextBounds(new StringBuilder(String.valueOf(lastC)).toString(), 0, 1, rec);
                                    result = result - lastCharWidth + rec.width();
                                    lastC = ' ';
                                }
                            }
                            applyStyleCode(c, paint);
                            continue;
                        }
                        // Fallthrough
                    }
                }
                // A backslash before a character that is not a code is dropped, and that character
                // is measured as ordinary text.
                textWidths = new float[] {0};
                paint.getTextWidths(String.valueOf(c), textWidths);
                lastCharWidth = textWidths[0];
                result += lastCharWidth;
                fSkewX = paint.getTextSkewX();
                textPaint = new Paint(paint);
                lastC = c;
            }
            // A trailing italic character counts its bounds width plus one, as in measureText.
            if (fSkewX < 0 && lastC != ' ') {
                Rect rec = new Rect();
                paint.getTextBounds(new StringBuilder(String.valueOf(lastC)).toString(), 0, 1, rec);
                result = result - lastCharWidth + (rec.width() + 1);
            }
        }
        return result;
    }

    /**
     * Sets exactly one style and clears the others; the codes match getStrPrintSize. Any other
     * value yields regular text.
     */
    private static void applyFontStyle(int fontStyle, Paint paint) {
        switch (fontStyle) {
            case 1:
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                paint.setFakeBoldText(true);
                break;
            case 2:
                paint.setFakeBoldText(false);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                paint.setTextSkewX(-0.6f);
                break;
            case 3:
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.6f);
                break;
            case 4:
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(true);
                break;
            case 8:
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setUnderlineText(false);
                paint.setStrikeThruText(true);
                break;
            default:
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                break;
        }
    }

    /**
     * Codes add to the current style, and only R clears all of them; letters that are not codes
     * leave the paint unchanged.
     */
    private static void applyStyleCode(char code, Paint paint)
    {
        switch(code)
        {
            case 'B':
            case 'b':
                paint.setFakeBoldText(true);
                break;
            case 'I':
            case 'i':
                paint.setTextSkewX(-0.6f);
                break;
            case 'R':
            case 'r':
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                break;
            case 'S':
            case 's':
                paint.setStrikeThruText(true);
                break;
            case 'U':
            case 'u':
                paint.setUnderlineText(true);
                break;
        }
    }

    /**
     * Greedy per-character wrap: characters are added until the next one would exceed lineWidth,
     * and that character then starts a new line. Example: lineWidth 30 and 12-dot characters turn
     * "abcd" into "ab" and "cd". A character wider than lineWidth gets a line to itself. Each
     * newline ends a line, empty lines included; a trailing newline adds no extra empty line.
     */
    private static List<String> wrapText(String text, float totalWidth,
                                         float lineWidth, Paint paint) {
        if (text == null) { return null; }
        List<String> result = new ArrayList<String>();
        totalWidth = 0;
        float[] val = { 0 };
        boolean blank = true;
        char c; String currentLine = "";
        for (int i = 0; i < text.length(); i++) {
            if ((c = text.charAt(i)) == '\n') {
                if ((currentLine != null && !currentLine.equalsIgnoreCase("")) || blank) {
                    result.add(currentLine);
                }
                totalWidth = 0;
                currentLine = ""; blank = true;
                continue;
            }
            val[0] = 0;
            paint.getTextWidths(String.valueOf(c), val);
            if (totalWidth + val[0] > lineWidth) {
                if (currentLine != null && !currentLine.equalsIgnoreCase("")) {
                    result.add(currentLine);
                }
                currentLine = "";
                totalWidth = 0;
            }
            currentLine += c;
            totalWidth += val[0];
            blank = false;
        }
        if (currentLine != null && !currentLine.equalsIgnoreCase("")) {
            result.add(currentLine);
        }
        return result;
    }

    /**
     * True for the five code letters B, I, U, S and R in either case.
     */
    private static boolean isStyleCode(char c) {
        switch(c) {
            case 'R':
            case 'r':
            case 'B':
            case 'b':
            case 'I':
            case 'i':
            case 'S':
            case 's':
            case 'U':
            case 'u':
                return true;
            default:
                return false;
        }
    }

    // 富文本换行(样式代码保留在行内)
    private static List<String> wrapRichText(String text, float totalWidth,
                                         float lineWidth, Paint paint) {
        // Wraps like wrapText but keeps backslashes and code letters inside the lines with zero
        // width. It tracks the active style on its own paint copy, so bold or italic widths are
        // measured correctly. Ending italics adds textSize x 0.6 as a slant allowance: at size 24
        // that is 14.4 dots.
        if (text == null) { return null; }
        Paint textPaint = new Paint(paint);
        List<String> result = new ArrayList<String>();
        totalWidth = 0;
        float textWidths[];
        boolean escaped = false; // false=正常 / true=转义
        boolean blank = true;
        char c; String currentLine = "";
        for (int i = 0; i < text.length(); i++) {
            if ((c = text.charAt(i)) == '\n') {
                if ((currentLine != null && !currentLine.equalsIgnoreCase("")) || blank) {
                    result.add(currentLine);
                }
                currentLine = ""; totalWidth = 0; blank = true;
                continue;
            } else if (c == '\\' && !escaped) {
                // The backslash stays in the line so drawRichText can parse the code again; only
                // an ordinary character is checked against the width.
                currentLine += c; blank = false; escaped = true;
                continue;
            } else if (escaped) {
                escaped = false;
                if (isStyleCode(c)) {
                    currentLine += c; blank = false;
                    if (textPaint.getTextSkewX() < 0 && (c == 'r' || c == 'R')) {
                        totalWidth += textPaint.getTextSize() * Math.abs(textPaint.getTextSkewX());
                    }
                    applyStyleCode(c, textPaint);
                    continue;
                }
                // Fallthrough
            }
            textWidths = new float[] {0};
            textPaint.getTextWidths(String.valueOf(c), textWidths);
            if (totalWidth + textWidths[0] > lineWidth) {
                if (currentLine != null && !currentLine.equalsIgnoreCase("")) {
                    result.add(currentLine);
                }
                currentLine = "";
                totalWidth = 0;
            }
            currentLine += c;
            totalWidth += textWidths[0];
            blank = false;
        }
        if (currentLine != null && !currentLine.equalsIgnoreCase("")) {
            result.add(currentLine);
        }
        return result;
    }

    // 打印二维码bitmap
    private int drawCodeBitmap(String barcode, int x, int y, int width, int height, int barcodeFormat) {
        // Encodes a 2D code into a box of at most the given size and places it like other items.
        // When one side is 0 or negative the box becomes a square of the other side; both 0
        // returns 1. For example, width 0 and height 2000 draw a 2000 by 2000 box.
        int ret = ensurePageReady();
        if (ret != 0) {
            return ret;
        }
        if (barcode == null || width < 0 || height < 0 || (width == 0 && height == 0)) {
            return 1;
        }
        // 如果 width 和 height 有一个没有填写,则用另一个填写
        if (width <= 0 || height <= 0) {
            width  = Math.max(width, height);
            height = width;
        }
        if (barcode.length() <= 0 || barcode.equalsIgnoreCase("")) {
            barcode = " ";
        }
        float fmPageW = toDots(width);
        float fmPageH = toDots(height);
        if (fmPageW < 0 || fmPageH < 0 || (fmPageW == 0 && fmPageH == 0)) {
            return 1;
        }

        float layoutW = pickWidthForRotation(fmPageW, fmPageH, itemOrientation);
        float layoutH = pickHeightForRotation(fmPageW, fmPageH, itemOrientation);
        if (layoutW <= 0 && layoutH <= 0) {
            return 1;
        }
        if (layoutW <= 0 || layoutH <= 0) {
            layoutW = Math.max(layoutW, layoutH);
            layoutH = layoutW;
        }

        EncodeHelper encodeHelper = new EncodeHelper(barcode);
        encodeHelper.setBarcodeFormat(barcodeFormat);
        encodeHelper.setBackgroundColor(true);
        Bitmap bitmap = encodeHelper.encodeAsBitmap(Math
                .round((float) Math.ceil(layoutW)), Math.round((float) Math
                .ceil(layoutH)));
        if (bitmap == null) {
            return 2;
        }
        drawBitmapAt(bitmap, toDots(x), toDots(y), fmPageW, fmPageH, paint);
        return 0;
    }

    // 按垂直对齐方式计算偏移
    private float alignOffsetY(float offset, float size) {
        // Returns how far from the box start the item goes along the axis that carries vertical
        // alignment. Example: an item 84 long in a 120 box, centred, gets 18. For 90 and 180 the
        // item's top lies at the far side, so alignment 0 there puts the item at the far end and
        // alignment 2 at the start.
        float offsetY = 0;
        switch (itemVerticalAlignment) {
            case 1:
                offsetY = (size - offset) / 2;
                break;
            case 2:
                switch (itemOrientation) {
                    case 0:
                    case 270:
                        offsetY = size - offset;
                        break;
                    default:
                        break;
                }
                break;
            default:
                switch (itemOrientation) {
                    case 90:
                    case 180:
                        offsetY = size - offset;
                        break;
                    default:
                        break;
                }
                break;
        }
        return offsetY;
    }

    // 按水平对齐方式计算偏移
    private float alignOffsetX(float offset, float size) {
        // Same scheme for horizontal alignment. Alignment 2 puts the item at the far end for 0 and
        // 90, and alignment 0 does so for 180 and 270; centring ignores the orientation.
        float offsetX = 0;
        switch (itemHorizontalAlignment) {
            case 1:
                offsetX = (size - offset) / 2;
                break;
            case 2:
                switch (itemOrientation) {
                    case 0:
                    case 90:
                        offsetX = size - offset;
                        break;
                    default:
                        break;
                }
                break;
            default:
                switch (itemOrientation) {
                    case 180:
                    case 270:
                        offsetX = size - offset;
                        break;
                    default:
                        break;
                }
                break;
        }
        return offsetX;
    }

    // 笔对齐
    private int penOffset(int pixel) {
        // Half the pen width with integer division for pen alignment 1, and none for 0.
        int offset = 0;
        switch (itemPenAlignment) {
            case 0:
                offset = 0;
                break;
            default:
                offset = pixel / 2;
                break;
        }
        return offset;
    }

    /**
     * Paired with penOffset: the far edge moves in by the whole pen width for alignment 0 and by
     * half of it for alignment 1.
     */
    private int negativePenOffset(int pixel) {
        int offNegaive = 0;
        switch (itemPenAlignment) {
            case 0:
                offNegaive = -pixel;
                break;
            default:
                offNegaive = -(pixel / 2);
                break;
        }
        return offNegaive;
    }

    /**
     * Pen alignment 0 strokes along the given line. Otherwise the line shifts sideways by half its
     * width through offsetLineEndpoints, so the stroke lies to one side of the given line;
     * vertical lines are never shifted. Widths are in dots, and a negative width returns 1.
     */
    private int drawLineSegment(float x1, float y1, float x2, float y2, float lineWidth) {
        if (lineWidth < 0) {
            return 1;
        }

        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        if (itemPenAlignment == 0) {
            canvas.drawLine(x1, y1, x2, y2, paint);
        } else {
            if (x1 == x2) {
                canvas.drawLine(x1, y1, x2, y2, paint);
            } else {
                double k = lineSlope(x1, y1, x2, y2);
                float endpoints[] = new float[4];
                endpoints[0] = x1; endpoints[1] = y1; endpoints[2] = x2; endpoints[3] = y2;
                offsetLineEndpoints(k, endpoints, lineWidth);
                canvas.drawLine(endpoints[0], endpoints[1], endpoints[2], endpoints[3], paint);
            }
        }

        return 0;
    }

    /**
     * Shifts both ends by half of lineWidth along (-f, 1) / sqrt(f² + 1), which is perpendicular
     * to slope f and points toward +y. Horizontal lines move straight down. With f 1 and width 4,
     * each end moves about 1.41 dots left and 1.41 down.
     */
    private void offsetLineEndpoints(double f, float array[], float lineWidth)
    {
        double sqrt;
        float offsetdots = lineWidth / 2;
        if(f > 0.0D)
        {
            sqrt = 1.0D / Math.sqrt(Math.pow(f, 2D) + 1.0D) * (double)offsetdots;
            double startOffsetX = f * sqrt;
            double startOffsetY = sqrt;
            double endOffsetX = f * sqrt;
            double endOffsetY = sqrt;
            array[0] = (float)((double)array[0] - startOffsetX);
            array[1] = (float)(startOffsetY + (double)array[1]);
            array[2] = (float)((double)array[2] - endOffsetX);
            array[3] = (float)(endOffsetY + (double)array[3]);
        } else
        if(f < 0.0D)
        {
            // Example: slope -1 and width 4 move each end about 1.41 dots right and 1.41 dots
            // down.
            sqrt = 1.0D / Math.sqrt(Math.pow(f, 2D) + 1.0D) * (double)offsetdots;
            double startOffsetX = Math.abs(f) * sqrt;
            double startOffsetY = sqrt;
            double endOffsetX = Math.abs(f) * sqrt;
            double endOffsetY = sqrt;
            array[0] = (float)((double)array[0] + startOffsetX);
            array[1] = (float)(startOffsetY + (double)array[1]);
            array[2] = (float)(endOffsetX + (double)array[2]);
            array[3] = (float)(endOffsetY + (double)array[3]);
        } else
        {
            array[1] += offsetdots;
            array[3] += offsetdots;
        }
    }

    /**
     * Expands the pattern cyclically, in dots, until it covers the line, then trims the last entry
     * so the sum equals the length. Example in dots: pattern {10, 5} over 37 gives 10, 5, 10, 5,
     * 10; the total of 40 is 3 over, so the last entry becomes 7. Returns null for a missing
     * pattern, a non-positive length, or any negative entry.
     */
    private List<Float> dashPattern(int[] lineStyle, int patternLength, double lineDotWidth)
    {
        if(lineStyle == null || lineStyle.length <= 0 || patternLength <= 0 || lineDotWidth <= 0)
            return null;
        boolean isExists = false;
        for(int style : lineStyle)
        {
            if(style < 0) return null; else
            if(style > 0) isExists = true;
        }

        // Without a positive entry the total would never grow and the loop below would not end.
        if(!isExists) return null;
        List<Float> dashpattern = new ArrayList<Float>();

        double dash = 0.0;
        // patternLength is clamped to the array's length, so only the first patternLength entries
        // repeat.
        if(lineStyle.length < patternLength) patternLength = lineStyle.length;
        int index = 0;
        do
        {
            if(dash >= lineDotWidth || index >= patternLength)
                break;
            float dashDots = toDots(lineStyle[index++]);
            if(dashDots < 0.0f) return null;
            dash += dashDots;
            dashpattern.add(Float.valueOf(dashDots));
            if(index >= patternLength) index = 0;
        } while(true);
        if(dash > lineDotWidth && dashpattern.size() > 0)
        {
            int last = dashpattern.size() - 1;
            float lastpattern = (float)(dashpattern.get(last).floatValue() - (dash - lineDotWidth));
            if(lastpattern < 0.0f) lastpattern = 0.0f;
            dashpattern.set(last, Float.valueOf(lastpattern));
        }
        return dashpattern;
    }

    // 由起点 (result[0], result[1]) 沿直线方向前进 pxWidth,结果写入 result[2], result[3]
    private void computeDashEnd(float result[], double pxWidth, double lineSlope, float lineWidth)
    {
        // Moves pxWidth along the line using the unit direction 1 / sqrt(1 + k^2) and |k| / sqrt(1
        // + k^2). Example: k = 0.75 and a step of 10 give dx 8 and dy 6. A positive slope moves y
        // up as x grows, a negative slope moves it down, and the infinities give a purely vertical
        // step.
        double endX = result[0];
        double startY = result[1];
        double endY = 0.0D;
        if(lineSlope == Double.NEGATIVE_INFINITY)
        {
            endY = startY + pxWidth;
        } else
        if(lineSlope == Double.POSITIVE_INFINITY)
        {
            endY = startY - pxWidth;
        } else
        if(lineSlope >= 0.0D)
        {
            endX += Math.sqrt(1.0D / (1.0D + Math.pow(lineSlope, 2D))) * pxWidth;
            endY = Math.sqrt(Math.pow(lineSlope, 2D) / (1.0D + Math.pow(lineSlope, 2D))) * pxWidth + startY;
        } else
        if(lineSlope < 0.0D)
        {
            endX += Math.sqrt(1.0D / (1.0D + Math.pow(lineSlope, 2D))) * pxWidth;
            endY = startY - Math.sqrt(Math.pow(lineSlope, 2D) / (1.0D + Math.pow(lineSlope, 2D))) * pxWidth;
        } else
        {
            endX = 0.0D;
        }
        result[2] = (float)endX;
        result[3] = (float)endY;
    }

    /**
     * Ordinary rise over run in screen coordinates. With equal x the double division gives
     * positive or negative infinity, with the sign following y1 - y2, and identical points give
     * NaN.
     */
    private double lineSlope(double x1, float y1, double x2, double y2)
    {
        return (y1 - y2) / (x1 - x2);
    }

    // unitType 为 1 时输入单位为 0.01mm,否则为设备点
    private float toDots(int inputValue)
    {
        // Example: 500 units at 203 dpi is 5 mm x 7.992, about 39.96 dots; at unitType 0 the value
        // is already in dots.
        return unitType == 1 ? (float)inputValue / 100f * dotsPerMm : inputValue;
    }

    private int toUnits(float inputValue)
    {
        // Rounds up, so a measured size converted back is never reported smaller than it is.
        // Example: 39.96 dots at 203 dpi comes back as about 500 units.
        return unitType == 1 ? Math.round((float) Math.ceil(inputValue / dotsPerMm * 100.0F)) : Math.round((float) Math.ceil(inputValue));
    }

    /**
     * Rotates about the centre with filtering and then copies the result onto a fresh ARGB_8888
     * bitmap, which is also done for angle 0, so callers always get a new bitmap. Returns null for
     * a null bitmap or when the rotation runs out of memory.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        Bitmap result = null;
        if (bitmap == null) {
            return result;
        } else if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle, bitmap.getWidth() / 2.0f,
                    bitmap.getHeight() / 2.0f);
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                return result;
            }
        }

        result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint background = new Paint();
        background.setColor(Color.BLACK);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, background);
        return result;
    }

}
