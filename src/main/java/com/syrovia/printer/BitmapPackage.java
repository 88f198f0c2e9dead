/*
 * Turns an Android bitmap into a list of printer command packages. configure resets all job state
 * and writes the header commands from a Bundle, drawBitmap thresholds each pixel row into 1-bit
 * line bytes, and endPackage closes the job. Rows pass through a small state machine in lineAction
 * and linePos that trims blank bytes, merges identical consecutive rows into one print plus
 * repeats, and turns blank rows into paper feeds. flushLine and feedLines turn that state into
 * packages. recordDots tracks dot counts so endPackage can patch the placeholder 0x25 header.
 * Calls must go configure, then row pushes, then endPackage, which print does in that order.
 */
package com.syrovia.printer;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.common.DzArrays;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzByte;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzLog;
import com.syrovia.data.DataPackage;
import com.syrovia.data.PackageBuffer;

public class BitmapPackage {

    public static final DzLog Log = DzLog.getLog("Bluetooth.BitmapPackage");

    /**
     * 指定当前平台是否支持超级像素。
     */
    public static boolean SupportSuperBitmap = DzConfig.getBool(R.string.DzPrinter_support_super_bitmap, true);

    /** 行数据的处理状态 */
    protected static enum LineAction {
        None, // 没有操作
        Line, // 走纸
        Print // 打印
    }

    /**
     * 游程长度表，供 encodeRun 使用。
     */
    protected static final byte[] RUN_LENGTHS = {};

    // 默认的打印二值化阈值
    public static final int DEFAULT_THRESHOLD = 0xC0;

    /**
     * Read once from DataPackage at construction; it gates the super-bitmap path, the short ESC J
     * feed form in feedLines and the extra statistics logged by endPackage.
     */
    public final boolean isNewPackageStart;

    /**
     * True only when the caller, the platform setting and isNewPackageStart all allow it; when
     * false, flushLine sends every row as a raw 0x21 package.
     */
    public boolean supportSuperBitmap;

    protected final int printerDpi;
    protected final int printerWidth;

    /**
     * Bit 0x10 enables run-length coding of a row and bit 0x40 enables coding of its difference
     * from the previous row in flushLine.
     */
    protected final int softwareFlags;
    protected PackageBuffer.PackageBufferList bufferList;
    /**
     * The constructor sets this to the printer width rounded up to whole bytes. drawBitmap may
     * lower it to the image width, and configure does not restore it, so the lower value stays for
     * later jobs on this object. It bounds how much of each row pushLineData keeps and how many
     * codes encodeRun accepts.
     */
    protected int lineBytes = 48;
    protected DzBitmap.Direction direction = DzBitmap.Direction.Normal;
    protected int threshold = DEFAULT_THRESHOLD;

    /**
     * Filled by recordDots: peak dots in one line, peak of the sliding-window average, smallest
     * nonzero line and the total dots over all lines.
     */
    protected int maxDots = 0;
    protected int maxLeDots = 0;
    protected int minDots = 0;
    protected int totalDots = 0;
    protected int leftMargin = 0;
    protected int rightMargin = 0;
    /**
     * The top margin becomes the first feed and the bottom margin the last one; both also count in
     * the page height drawBitmap sends.
     */
    protected int topMargin = 0;
    protected int bottomMargin = 0;

    /**
     * Byte offset in the first buffer where configure wrote the placeholder 0x25 package;
     * endPackage overwrites those bytes in place, so the replacement must encode to the same size.
     */
    protected int headerOffset;
    /**
     * Ring buffer of dots per line over about 3 mm of paper, e.g. 24 slots at 203 dpi; windowSum
     * is the sum of its slots and windowIndex the next slot to overwrite.
     */
    protected int[] dotHistory;
    protected int windowSum;
    protected int windowIndex;
    /**
     * Lines sent as feeds, raw prints, run-coded prints, difference-coded prints and repeats;
     * endPackage adds the first four as the image line count.
     */
    protected int sumLines = 0;
    protected int sumPrints = 0;
    protected int sumSfRuns = 0;
    protected int sumLeRuns = 0;
    protected int sumRepeats = 0;
    /**
     * Bytes saved by each coding compared with the estimated raw package size.
     */
    protected int sfSavedBytes = 0;
    protected int leSavedBytes = 0;

    /**
     * In Line state linePos counts pending blank rows. In Print state lineData and lineLength hold
     * the pending row and linePos is how many times it prints.
     */
    protected LineAction lineAction;
    protected int linePos;
    protected byte[] lineData;
    protected int lineLength;
    /**
     * Last row flushed, used as the reference for difference coding; feedLines clears it because a
     * feed breaks the adjacency.
     */
    protected byte[] prevLineData;
    protected int prevLineLength;

    /**
     * Hardware flag 0x10 asks for super-bitmap output.
     */
    public BitmapPackage(IDzPrinter2.PrinterParam printerParam) {
        this(printerParam.printerDPI, printerParam.printerWidth, (printerParam.hardwareFlags & 0x10) != 0, printerParam.softwareFlags);
    }

    /**
     * Without super bitmap and software flags, flushLine always sends raw rows.
     */
    public BitmapPackage(int printerDpi, int printerWidth) {
        this(printerDpi, printerWidth, false, 0);
    }

    public BitmapPackage(int printerDpi, int printerWidth, boolean supportSuperBitmap, int softwareFlags) {
        isNewPackageStart = DataPackage.isNewPackageStart();

        this.softwareFlags = softwareFlags;
        this.printerDpi = printerDpi;
        this.printerWidth = printerWidth;
        // For example, width 384 gives 48 bytes and 385 gives 49.
        this.lineBytes = (this.printerWidth + 7) / 8;
        this.supportSuperBitmap = supportSuperBitmap && SupportSuperBitmap && isNewPackageStart;

        // None makes pushLineData and endPackage fail until configure runs.
        this.lineAction = LineAction.None;
    }

    /**
     * On false, endPackage is not called and the buffer list holds only the header commands.
     */
    public boolean print(Bitmap bitmap, Bundle bundle) {
        // 设置打印参数
        configure(bundle);

        // 打印位图
        if (!drawBitmap(bitmap)) {
            return false;
        }

        // 结束打印
        return endPackage();
    }

    /**
     * A null bundle acts as empty, so every option takes its default. A fresh buffer list and a
     * full reset of per-job state let one object serve several jobs.
     */
    protected void configure(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        Log.i("Start BitmapPackage");
        if (Log.dEnabled()) {
            Log.d(bundle.toString());
            Log.d("PrinterDPI   : " + printerDpi);
            Log.d("PrinterWidth : " + printerWidth);
        }

        bufferList = new PackageBuffer.PackageBufferList();

        // Each margin prefers the 0.01 mm key, converted as value/100 mm times dpi/25.4; e.g. 500
        // at 203 dpi gives 5 mm times 7.99, rounded to 40 dots. Otherwise the pixel key is used,
        // and missing or negative values become 0.
        rightMargin = Math.max(0, bundle.getInt("RIGHT_MARGIN_01MM", -1) < 0 ? bundle.getInt("RIGHT_MARGIN_PX", -1) : Math.round(bundle.getInt("RIGHT_MARGIN_01MM", -1) / 100f * (printerDpi / 25.4f)));
        topMargin = Math.max(0, bundle.getInt("TOP_MARGIN_01MM", -1) < 0 ? bundle.getInt("TOP_MARGIN_PX", -1) : Math.round(bundle.getInt("TOP_MARGIN_01MM", -1) / 100f * (printerDpi / 25.4f)));
        bottomMargin = Math.max(0, bundle.getInt("BOTTOM_MARGIN_01MM", -1) < 0 ? bundle.getInt("BOTTOM_MARGIN_PX", -1) : Math.round(bundle.getInt("BOTTOM_MARGIN_01MM", -1) / 100f * (printerDpi / 25.4f)));

        lineAction = LineAction.Line;
        // The top margin waits as a pending feed, sent by the first printed row or by endPackage.
        linePos = 0 + topMargin;
        prevLineData = null;
        lineData = null;
        lineLength = prevLineLength = 0;
        dotHistory = new int[(int) (printerDpi * 3 / 25.4 + 0.5)];
        windowSum = windowIndex = 0;
        maxDots = maxLeDots = minDots = totalDots = 0;
        sumLines = sumPrints = sumSfRuns = sumLeRuns = sumRepeats = 0;
        sfSavedBytes = leSavedBytes = 0;

        // 0x20 opens the job. The 0x25 package after it holds zero dot counts and is replaced in
        // endPackage once the real peaks are known.
        pushCommand((byte) 0x20);
        headerOffset = bufferList.head().getBufLen();
        byte[] dots = new byte[4];
        DataPackage.pushEBV(dots, 0, (short) 0x4000);
        DataPackage.pushEBV(dots, 2, (short) 0x4000);
        pushPackage(new DataPackage((byte) 0x25, dots));

        // Density, speed, gap type and motor mode are each sent only when present and within one
        // byte; out-of-range values are dropped without notice.
        int printDensity = bundle.getInt("PRINT_DENSITY", -1);
        if (printDensity >= 0 && printDensity <= 0xff) {
            pushCommandWithByte((byte) 0x43, (byte) printDensity);
        }
        int printSpeed = bundle.getInt("PRINT_SPEED", -1);
        if (printSpeed >= 0 && printSpeed <= 0xff) {
            pushCommandWithByte((byte) 0x44, (byte) printSpeed);
        }
        int gapType = bundle.getInt("GAP_TYPE", -1);
        if (gapType >= 0 && gapType <= 0xff) {
            pushCommandWithByte((byte) 0x42, (byte) gapType);
        }
        // A pixel gap is converted to 0.01 mm as px*2540/dpi with truncation; e.g. 24 px at 203
        // dpi gives 300.
        int gapLength = bundle.getInt("GAP_LENGTH_01MM", -1);
        if (gapLength < 0) {
            gapLength = bundle.getInt("GAP_LENGTH_PX", -1);
            if (gapLength >= 0) {
                gapLength = gapLength * 2540 / printerDpi;
            }
        }
        if (gapLength >= 0) {
            if (gapLength > 0x3FFF) {
                int extend = Math.min(gapLength, 0x3FFFFF);
                byte[] data = new byte[]{ };
                pushPackage(new DataPackage((byte) 0x45, data));
            } else {
                // Lengths up to 0x3FFF go as a single short value.
                pushCommandWithShort((byte) 0x45, (short) gapLength, true);
            }
        }
        int motorMode = bundle.getInt("MOTOR_MODE", -1);
        if (motorMode >= 0 && motorMode <= 0xff) {
            pushCommandWithByte((byte) 0x47, (byte) motorMode);
        }

        int printDirection = bundle.getInt("PRINT_DIRECTION", -1);
        if (printDirection >= 0) {
            direction = DzBitmap.Direction.valueOf(printDirection);
        } else {
            direction = DzBitmap.Direction.Normal;
        }
        Log.d("Direction    : " + direction.toString());

        // Only values strictly between 0 and 255 replace the default. Gray values at or below the
        // threshold become dots, so a higher value darkens the print.
        int imageThreshold = bundle.getInt("IMAGE_THRESHOLD", -1);
        if (imageThreshold > 0x00 && imageThreshold < 0xFF) {
            threshold = imageThreshold;
        } else {
            threshold = DEFAULT_THRESHOLD;
        }
        Log.d("Threshold    : " + threshold);
    }

    /**
     * Returns false only when the input or converted image is null; otherwise it sends width and
     * height commands and pushes every row, even blank ones.
     */
    protected boolean drawBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }

        Bitmap img = DzBitmap.adjustBitmap(bitmap, direction, Bitmap.Config.ARGB_8888);
        if (img == null) {
            return false;
        }

        // The reported width includes the margins but is capped at the printer width; e.g. a 400
        // px image on a 384 px printer reports 48 bytes.
        int byteWidth = (img.getWidth() + leftMargin + rightMargin + 7) / 8;
        if (byteWidth > (printerWidth + 7) / 8) {
            byteWidth = (printerWidth + 7) / 8;
        }
        int dotLength = (img.getWidth() + 7) / 8;

        int height = img.getHeight();

        int width, wlen;
        // Images wider than the printer are cropped to whole bytes of the printer width. Narrower
        // ones set lineBytes to the image width in bytes.
        if (dotLength > lineBytes) {
            wlen = lineBytes;
            width = wlen * 8;
        } else {
            wlen = lineBytes = dotLength;
            width = img.getWidth();
        }

        // 0x27 carries the line width in bytes and 0x26 the line count including the top and
        // bottom margins.
        pushCommandWithShort((byte) 0x27, (short) byteWidth, true);
        pushCommandWithShort((byte) 0x26, (short) (height + topMargin + bottomMargin), true);

        // Read with stride width, so a cropped image gives only its leftmost width columns.
        int[] pixels = new int[width * height];
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only the converted copy is recycled, never the caller's bitmap.
        if (img != bitmap) {
            img.recycle();
        }

        byte[] buf;
        // pi keeps running across rows because the pixel stride equals width.
        for (int i = 0, pi = 0; i < height; ++i) {
            buf = new byte[wlen];
            for (int j = 0; j < width; ++j, ++pi) {
                if (DzBitmap.toGray(pixels[pi]) <= threshold) {
                    // Dots are packed most significant bit first; e.g. pixel 10 sets 0x20 in byte
                    // 1.
                    buf[j/8] |= (0x80 >>> j%8);
                }
            }
            pushLine(buf);
        }

        return true;
    }

    /**
     * In Line state blank rows extend the pending feed. In Print state the pending row is flushed
     * first and the feed restarts at advance. None fails.
     */
    protected boolean advanceLine(int advance) {
        switch (lineAction) {
            case Line:
                linePos += advance;
                break;

            case Print:
                flushLine();
                lineData = null;
                lineLength = 0;
                linePos = advance;
                lineAction = LineAction.Line;
                break;

            default:
                return false;
        }

        return true;
    }

    protected boolean pushLine(byte[] data) {
        return pushLineData(data, 1);
    }

    protected boolean pushLineData(byte[] data, int advance) {
        if (lineAction == LineAction.None) {
            return false;
        }

        // 去掉行尾的空白字节，空行只走纸
        int dataLength = (data.length < lineBytes ? data.length : lineBytes);
        while (dataLength > 0 && data[dataLength - 1] == 0x00) {
            --dataLength;
        }
        if (dataLength <= 0) {
            return advanceLine(advance);
        }

        switch (lineAction) {
            case Line:
                // Blank rows counted so far are fed before the first printed row after them.
                feedLines(linePos);
                break;

            case Print:
                // A row equal to the pending one in trimmed length and bytes only raises its
                // count, so runs of equal rows become one print plus repeats.
                if (lineLength == dataLength && DzArrays.equals(lineData, data, 0, dataLength)) {
                    linePos += advance;
                    return true;
                }

                flushLine();
                break;

            default:
                return false;
        }

        // Keeps the caller's array rather than copying it, so the caller must not change it
        // afterwards; drawBitmap allocates a new one per row.
        lineData = data;
        lineLength = dataLength;
        linePos = advance;
        lineAction = LineAction.Print;
        return true;
    }

    /**
     * Sends whatever is pending plus the bottom margin, patches the header with the peak dot
     * counts and appends the closing 0x28. A second call returns false because the state is then
     * None.
     */
    protected boolean endPackage() {
        switch (lineAction) {
            case Line:
                feedLines(linePos + bottomMargin);
                break;

            case Print:
                flushLine();
                feedLines(bottomMargin);
                break;

            default:
                return false;
        }
        lineAction = LineAction.None;

        byte[] dots = new byte[4];
        DataPackage.pushEBV(dots, 0, (short) (0x4000 + maxDots));
        DataPackage.pushEBV(dots, 2, (short) (0x4000 + maxLeDots));
        byte[] dplen = new DataPackage((byte) 0x25, dots).toBytes();

        DzArrays.copyTo(bufferList.head().getBuffer(), headerOffset, dplen);
        pushCommand((byte) 0x28);

        int totalLines = sumLines + sumPrints + sumSfRuns + sumLeRuns;
        if (Log.dEnabled()) {
            Log.d("Line  Bytes  : " + lineBytes);
            Log.d("Image Lines  : " + totalLines);
            Log.d("Buffer Count : " + bufferList.packageCount());
            Log.d(" MaxSfDots   : " + maxDots);
            Log.d(" MaxLEDots   : " + maxLeDots);
            Log.d(" MinSfDots   : " + minDots);
            Log.d(" TotalDots   : " + totalDots);
            Log.d(" =============");
            Log.d(" SumLines    : " + sumLines);
            Log.d(" SumPrints   : " + sumPrints);
            if (isNewPackageStart) {
                Log.d("" + sumSfRuns);
                Log.d("" + sumLeRuns);
                Log.d(" SumRepeats  : " + sumRepeats);
                Log.d(" =============");
                Log.d("" + sfSavedBytes);
                Log.d("" + leSavedBytes);
            }
        }

        Log.i(" Total Bytes : " + bufferList.totalLength());
        // Uncompressed size of all image lines, used only for the logged ratio.
        int rawLength = totalLines * lineBytes;
        Log.i(" Image Bytes : " + rawLength);
        Log.i(String.format("    Percent  : %.2f%%", bufferList.totalLength() * 100.0 / rawLength));

        Log.i("End   BitmapPackage");
        return true;
    }

    public PackageBuffer.PackageBufferList getBufferList() {
        // Null when configure never ran or nothing was pushed.
        return bufferList == null || bufferList.isEmpty() ? null : bufferList;
    }

    @Override
    public String toString() {
        if (bufferList == null || bufferList.isEmpty()) {
            return "Empty Bitmap Package";
        }
        return "Bitmap Buffer Count : " + bufferList.packageCount() + ", Total Bytes : " + bufferList.totalLength();
    }

    /**
     * Blank rows are recorded as zero-dot lines. Each 0x22 carries count minus one, so a 0x3FFF
     * chunk covers 0x4000 lines; e.g. 20000 lines give one full chunk plus 0x22 with 3615. When
     * isNewPackageStart holds, remainders up to 255 use ESC J instead.
     */
    protected void feedLines(int lines) {
        if (lines <= 0) {
            return;
        }

        recordDots(0, lines);
        sumLines += lines;
        while (lines > 0x3FFF) {
            pushCommandWithShort((byte) 0x22, (short) 0x3FFF, true);
            lines -= 0x4000;
        }
        if (lines > 0) {
            if (!isNewPackageStart || lines > 0xFF) {
                pushCommandWithShort((byte) 0x22, (short) (lines - 1), true);
            } else {
                pushPackage(DataPackage.obtain(new byte[]{ 0x1B, 0x4A, (byte) lines }));
            }
        }

        prevLineData = null;
        prevLineLength = 0;
    }

    /**
     * Sends the pending row linePos times. Leading zero bytes are skipped and their count pos is
     * sent as an offset, so only bytes pos to lineLength-1 are carried.
     */
    protected void flushLine() {
        if (linePos <= 0) {
            return;
        }

        byte[] data = lineData;
        int length = linePos;
        int pos = 0, len = lineLength;
        while (pos < len && data[pos] == 0x00) {
            ++pos;
        }
        byte[] buf;
        len -= pos;
        // Estimated size of a raw 0x2B package, with one extra byte once len or pos reaches 0xC0;
        // e.g. pos 2 and len 40 give 1+3+40 = 44.
        int rawSize = ((len >= 0xC0) ? 2 : 1) + ((pos >= 0xC0) ? 4 : 3) + len;

        // Copies after the first, sent by pushRepeat on the super-bitmap path.
        int repeat = length - 1;

        int dots = 0;
        for (int i = pos; i < lineLength; ++i) {
            dots += DzByte.bitCount(data[i]);
        }
        recordDots(dots, length);

        // Without super bitmap, and for the first printed row of a job, rows go as 0x21 packages
        // whose header holds count minus one and the offset, split into 0x4000-line chunks.
        if (!supportSuperBitmap || sumPrints <= 0) {
            sumPrints += length;

            byte[] dplen = new byte[4];
            int dplenSize = DataPackage.pushEBV(dplen, DataPackage.pushEBV(dplen, 0, (short) 0x3FFF), (short) pos);
            while (length > 0x3FFF) {
                pushPackage(new DataPackage((byte) 0x21, dplen, 0, dplenSize, data, pos, lineLength));
                length -= 0x4000;
            }
            if (length > 0) {
                dplenSize = DataPackage.pushEBV(dplen, DataPackage.pushEBV(dplen, 0, (short) (length - 1)), (short) pos);
                pushPackage(new DataPackage((byte) 0x21, dplen, 0, dplenSize, data, pos, lineLength));
            }

        } else {
            // encodeRun stops once codes would exceed lineBytes*8 bits, so these buffers cannot
            // overflow.
            byte[] bufSfRuns = new byte[lineBytes + 4];
            int len_sf = (softwareFlags & 0x10) != 0 ? encodeLineRuns(data, lineLength, bufSfRuns) : 0;

            byte[] bufLeRuns = new byte[lineBytes + 4];
            int len_le = (softwareFlags & 0x40) != 0 ? encodeLineDiff(prevLineData, prevLineLength, data, lineLength, bufLeRuns) : 0;

            // Packed size is count*5 bits rounded up plus 3 or 4 header bytes, e.g. 20 codes give
            // 3+13 = 16. A disabled or failed coding gets a size above any rawSize, so it is never
            // picked.
            int sf_rlen = len_sf <= 0 ? lineBytes + 100 : ((len_sf >= 0xC0) ? 4 : 3) + (len_sf * 5 + 7) / 8;
            int le_rlen = len_le <= 0 ? lineBytes + 100 : ((len_le >= 0xC0) ? 4 : 3) + (len_le * 5 + 7) / 8;

            // Run coding wins ties with difference coding; raw 0x2B is used when neither is
            // smaller than rawSize.
            if (sf_rlen < rawSize && sf_rlen <= le_rlen) {
                sumSfRuns += length;
                sfSavedBytes += rawSize - sf_rlen;
                pushCompressed((byte) 0x2C, bufSfRuns, len_sf);
            } else if (le_rlen < rawSize) {
                sumLeRuns += length;
                leSavedBytes += rawSize - le_rlen;
                pushCompressed((byte) 0x2D, bufLeRuns, len_le);
            } else {
                sumPrints += length;

                // Start byte, 0x2B, EBV offset, EBV length, then the data bytes from pos.
                buf = new byte[6 + len];
                buf[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
                buf[1] = 0x2B;
                int offset = DataPackage.pushEBV(buf, DataPackage.pushEBV(buf, 2, pos), len);
                DzArrays.copyTo(buf, offset, data, pos, lineLength);
                pushPackage(DataPackage.obtain(buf, offset + len));
            }

            // Repeats follow whichever of the three forms was sent.
            pushRepeat(repeat);
        }

        prevLineData = lineData;
        prevLineLength = lineLength;
    }

    /**
     * Package layout is start byte, command, EBV code count, then ceil(count*5/8) packed code
     * bytes.
     */
    protected void pushCompressed(byte command, byte[] runs, int count) {
        if (count <= 0) {
            return;
        }

        int len = (count * 5 + 7) / 8;
        byte[] buf = new byte[4 + 4 + len];
        buf[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
        buf[1] = command;
        int pos = DataPackage.pushEBV(buf, 2, count);
        DzArrays.copyTo(buf, pos, runs, 0, len);

        pushPackage(DataPackage.obtain(buf, pos + len));
    }

    // 按游程长度表把一段连续的点编码成若干个 5 位码，超出一行的长度时返回 false
    protected boolean encodeRun(byte[] buf, DzInteger pos, boolean marked, int length) {
        if (length <= 0) {
            return true;
        }

        // pos.value counts codes already written; code k fills bits 5k to 5k+4 of buf, most
        // significant first, so i is the byte where the next code starts.
        int i = pos.value * 5 / 8;
        int c, len = 0;
        // Greedy from the last table entry down, so entries must grow with the index and include
        // 1. Each code is the table index, with 0x10 set for a dot run, so at most 16 entries fit.
        int j = RUN_LENGTHS.length - 1;
        while (length > 0) {
            if (length >= (len = RUN_LENGTHS[j])) {
                c = j | (marked ? 0x10 : 0x00);
                length -= len;

                // pos is advanced before the check; e.g. lineBytes 48 allows at most 76 codes.
                if (++pos.value * 5 > lineBytes * 8) {
                    return false;
                }
                // Eight codes fill exactly five bytes, so pos modulo 8 says how this code
                // straddles a byte boundary.
                switch (pos.value % 8) {
                    case 0:
                        buf[i++] |= c;
                        break;
                    case 2:
                        buf[i++] |= c >>> 2;
                        buf[i] |= (c & 0x3) << 6;
                        break;
                    case 3:
                        buf[i] |= c << 1;
                        break;
                    case 4:
                        buf[i++] |= c >>> 4;
                        buf[i] |= (c & 0xF) << 4;
                        break;
                    case 5:
                        buf[i++] |= c >>> 1;
                        buf[i] |= (c & 0x1) << 7;
                        break;
                    case 6:
                        buf[i] |= c << 2;
                        break;
                    case 7:
                        buf[i++] |= c >>> 3;
                        buf[i] |= (c & 0x7) << 5;
                        break;
                    case 1:
                        buf[i] |= c << 3;
                        break;
                }
            } else {
                --j;
            }
        }

        return true;
    }

    /**
     * Walks the bits most significant first and codes alternating blank and dot runs. The first
     * run is blank and may be empty, which encodeRun skips; a trailing blank run is not coded.
     * Returns the code count, or 0 if the codes do not fit.
     */
    protected int encodeLineRuns(byte[] data, int length, byte[] buf) {
        if (length <= 0) {
            return 0;
        }

        DzInteger hlen = new DzInteger();
        int runLength = 0, pb = 0x80;
        boolean preMarked = false;
        for (int i = 0; ; ) {
            boolean marked = (data[i] & pb) != 0;
            if (marked) {
                if (preMarked) {
                    ++runLength;
                } else {
                    if (!encodeRun(buf, hlen, false, runLength)) {
                        return 0;
                    }
                    preMarked = true;
                    runLength = 1;
                }
            } else {
                if (preMarked) {
                    if (!encodeRun(buf, hlen, true, runLength)) {
                        return 0;
                    }
                    preMarked = false;
                    runLength = 1;
                } else {
                    ++runLength;
                }
            }

            if (pb == 0x01) {
                ++i;
                if (i >= length) {
                    break;
                }
                pb = 0x80;
            } else {
                pb = pb >>> 1;
            }
        }

        if (preMarked) {
            if (!encodeRun(buf, hlen, true, runLength)) {
                return 0;
            }
        }

        return hlen.value;
    }

    // 对与上一行不同的点做游程编码
    protected int encodeLineDiff(byte[] prevData, int prevLength, byte[] data, int length, byte[] buf) {
        // Same run scheme as encodeLineRuns, except a bit is marked where it differs from the
        // previous row. prevData may be null after feedLines; prevLength is then 0 and the first
        // loop is skipped.
        int runLength = 0, pb = 0x80;
        boolean preMarked = false;
        DzInteger hlen = new DzInteger();

        int max, i = 0;
        if ((max = Math.min(prevLength, length)) > 0) {
            for (; ; ) {
                boolean marked = (data[i] & pb) != (prevData[i] & pb);
                if (marked) {
                    if (preMarked) {
                        ++runLength;
                    } else {
                        if (!encodeRun(buf, hlen, false, runLength)) {
                            return 0;
                        }
                        preMarked = true;
                        runLength = 1;
                    }
                } else {
                    if (preMarked) {
                        if (!encodeRun(buf, hlen, true, runLength)) {
                            return 0;
                        }
                        preMarked = false;
                        runLength = 1;
                    } else {
                        ++runLength;
                    }
                }

                if (pb == 0x01) {
                    ++i;
                    if (i >= max) {
                        break;
                    }
                    pb = 0x80;
                } else {
                    pb = pb >>> 1;
                }
            }
        }

        // i, runLength and preMarked carry over, so coding continues at byte min(prevLength,
        // length) and a run can cross that point. pb is reset because the first loop ends only
        // after a byte's last bit.
        if (prevLength != length) {
            // 较长一行的剩余部分直接按点编码
            byte[] longerLine = data;
            pb = 0x80;
            if (prevLength < length) {
                max = length;
            } else {
                max = prevLength;
                longerLine = prevData;
            }
            for (; ; ) {
                boolean marked = (longerLine[i] & pb) != 0;
                if (marked) {
                    if (preMarked) {
                        ++runLength;
                    } else {
                        if (!encodeRun(buf, hlen, false, runLength)) {
                            return 0;
                        }
                        preMarked = true;
                        runLength = 1;
                    }
                } else {
                    if (preMarked) {
                        if (!encodeRun(buf, hlen, true, runLength)) {
                            return 0;
                        }
                        preMarked = false;
                        runLength = 1;
                    } else {
                        ++runLength;
                    }
                }

                if (pb == 0x01) {
                    ++i;
                    if (i >= max) {
                        break;
                    }
                    pb = 0x80;
                } else {
                    pb = pb >>> 1;
                }
            }
        }

        if (preMarked) {
            if (!encodeRun(buf, hlen, true, runLength)) {
                return 0;
            }
        }

        return hlen.value;
    }

    /**
     * Each 0x2E carries count minus one, split into 0x4000-line chunks as in feedLines.
     */
    protected void pushRepeat(int length) {
        if (length <= 0) {
            return;
        }

        sumRepeats += length;

        byte[] buf = new byte[4];
        buf[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
        buf[1] = 0x2E;
        while (length > 0x3FFF) {
            DataPackage.pushEBV(buf, 2, (short) 0x3FFF);
            pushPackage(DataPackage.obtain(buf));
            length -= 0x4000;
        }
        if (length > 0) {
            pushPackage(DataPackage.obtain(buf, DataPackage.pushEBV(buf, 2, (short) (length - 1))));
        }
    }

    // 统计点数，并按滑动窗口求平均点数的最大值
    protected void recordDots(int dots, int length) {
        // minDots ignores zero-dot lines such as feeds.
        if (maxDots < dots) {
            maxDots = dots;
        } else if (dots > 0 && (minDots == 0 || minDots > dots)) {
            minDots = dots;
        }
        totalDots += dots * length;

        // A run at least as long as the window fills it, so the average equals dots; e.g. 24 slots
        // and a 30-line run of 100 dots give 100.
        if (length >= dotHistory.length) {
            for (int i = 0; i < dotHistory.length; ++i) {
                dotHistory[i] = dots;
            }
            windowSum = dots * dotHistory.length;
            if (maxLeDots < dots) {
                maxLeDots = dots;
            }
            return;
        }

        // Each of the length lines replaces the oldest slot, keeping windowSum equal to the slots'
        // sum; maxLeDots keeps the highest integer average seen.
        windowSum += dots * length;
        for (int i = 0; i < length; ++i) {
            windowSum -= dotHistory[windowIndex];
            dotHistory[windowIndex] = dots;
            ++windowIndex;
            if (windowIndex >= dotHistory.length) {
                windowIndex = 0;
            }
        }
        if (maxLeDots < (length = windowSum / dotHistory.length)) {
            maxLeDots = length;
        }
    }

    /**
     * Every package goes here, so configure must have created bufferList first.
     */
    protected void pushPackage(DataPackage data) {
        bufferList.push(data);
    }

    protected void pushCommand(byte command) {
        pushPackage(new DataPackage(command));
    }

    protected void pushCommandWithByte(byte command, byte data) {
        pushPackage(new DataPackage(command, data));
    }

    protected void pushCommandWithShort(byte command, short data, boolean ebv) {
        pushPackage(new DataPackage(command, data, ebv));
    }

}
