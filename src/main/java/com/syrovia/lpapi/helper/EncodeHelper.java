/*
 * Builds barcode images from a text string with ZXing's MultiFormatWriter and turns the result
 * into an Android Bitmap. A caller constructs it with content and may call setBarcodeFormat with a
 * numeric type code, which can rewrite the content through padding, prefixes or check digits. It
 * then sets the encoding, margin and per-format options, and calls encode or encodeAsBitmap. Both
 * go through getDataMatrix, which builds a hint map from the current fields, encodes, and drops
 * blank rows above and below the symbol. getBitmapByBitMatrix then maps bits to colors and crops
 * to the set pixels; the colors are static, so setBackgroundColor affects every instance.
 */
package com.syrovia.lpapi.helper;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Locale;

public class EncodeHelper {
    /**
     * TYPE_AUTO makes createHints add a Data Matrix MIN_SIZE hint derived from the requested size;
     * TYPE_MIN adds no size hint.
     */
    public enum EMinSizeType {
        TYPE_MIN,
        TYPE_AUTO
    }

    /**
     * Allowed-character strings for checkCharset, which tests each character of the input for
     * membership.
     */
    public final static String NUM_CHARSET = "0123456789";
    public final static String CODE_39_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
    public final static String CODE_93_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%abcd";
    public final static String CODEBAR_CHARSET = "0123456789-$:/.+ABCD";

    /**
     * AUTO is not a charset name: setEncoding replaces it with UTF-8 or ISO-8859-1 guessed from
     * the current content.
     */
    public interface EncodeConstans {
        String ENCODING_GBK = "GBK";

        String ENCODING_UTF8 = "UTF-8";

        String ENCODING_ISO8859 = "ISO-8859-1";

        String ENCODING_AUTO = "AUTO";
    }

    /**
     * Sent to the writer only when the format is QR_CODE.
     */
    private ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;

    private Compaction compaction;

    /**
     * Sent as the ERROR_CORRECTION hint only for PDF_417; it defaults to 0.
     */
    private int pdf417ErrorLevel;

    /**
     * Created lazily by the first getDataMatrix call and reused afterwards.
     */
    private MultiFormatWriter writer;

    /**
     * Sent as the MARGIN hint for every format; the default of 0 asks the writer for no quiet
     * zone.
     */
    private int margin = 0;

    private String content;

    private String encoding = "UTF-8";

    private BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;

    private SymbolShapeHint symbolShapeHint = SymbolShapeHint.FORCE_NONE;

    private EMinSizeType minSizeType = EMinSizeType.TYPE_MIN;

    public EncodeHelper(String content) {
        this.content = content;
    }

    /**
     * 设置需要编码的内容
     */
    public void setContent(String content) {
        // A null argument is ignored, so the previous content stays in place.
        if (content != null) {
            if (this.content == null) {
                this.content = content;
            } else if (!this.content.equals(content)) {
                this.content = content;
            }
        }
    }

    /**
     * 获取要编码的内容
     */
    public String getContent() {
        return this.content;
    }

    /**
     * 设置字符的编码方式
     */
    public void setEncoding(String encoding) {
        sanitizeEncoding(encoding);
        // For AUTO the guess uses the content at call time; a later content change does not redo
        // the guess. A null argument throws NullPointerException in sanitizeEncoding.
        if (!this.encoding.equals(encoding)) {
            if (encoding.equals(EncodeConstans.ENCODING_AUTO))
                this.encoding = guessEncodingByText(this.content);
            else
                this.encoding = encoding;
            Log.i("EncodeHelper", "Func : setEncoding() ------ mEncoding = " + this.encoding);
        }
    }

    /**
     * Returns the argument when it is GBK, ISO-8859-1 or UTF-8, and UTF-8 for any other name.
     */
    private String sanitizeEncoding(String encoding) {
        if (encoding.equals(EncodeConstans.ENCODING_GBK)
                || encoding.equals(EncodeConstans.ENCODING_GBK)
                || encoding.equals(EncodeConstans.ENCODING_ISO8859)
                || encoding.equals(EncodeConstans.ENCODING_UTF8))
            return encoding;
        return EncodeConstans.ENCODING_UTF8;
    }

    /**
     * ARGB values shared by all instances, since they are static.
     */
    private static int foregroundColor = 0xFF000000;
    private static int backgroundColor = 0xFFFFFFFF;

    /**
     * 设置条码背景是透明色,还是白色
     */
    public void setBackgroundColor(boolean isTransparent) {
        // Transparent keeps white RGB but sets alpha to 0.
        if (isTransparent)
            backgroundColor = 0x00FFFFFF;
        else
            backgroundColor = 0xFFFFFFFF;
    }


    public ErrorCorrectionLevel getmQRcodeErrorLevel() {
        return errorCorrectionLevel;
    }


    public void setmQRcodeErrorLevel(ErrorCorrectionLevel mQRcodeErrorLevel) {
        this.errorCorrectionLevel = mQRcodeErrorLevel;
    }


    public Compaction getmPDF471Compaction() {
        return compaction;
    }


    public void setmPDF471Compaction(Compaction mPDF471Compaction) {
        this.compaction = mPDF471Compaction;
    }


    public int getmPDF417ErrorLevel() {
        return pdf417ErrorLevel;
    }


    public void setmPDF417ErrorLevel(int mPDF417ErrorLevel) {
        this.pdf417ErrorLevel = mPDF417ErrorLevel;
    }


    public int getMargin() {
        return margin;
    }


    public void setMargin(int margin) {
        this.margin = margin;
    }


    public void setSymbolShapeHint(SymbolShapeHint symbolShapeHint) {
        this.symbolShapeHint = symbolShapeHint;
    }


    public void setMinSizeType(EMinSizeType minSizeType) {
        this.minSizeType = minSizeType;
    }


    /**
     * Width and height of 0 let the writer choose its own minimal output size.
     */
    public BitMatrix getMinDataMatrix() {
        return getDataMatrix(0, 0);
    }


    public BitMatrix getDataMatrix(int width, int height) {
        // Negative sizes or an unset format yield null without encoding.
        if (width < 0 || height < 0)
            return null;
        if (barcodeFormat == null)
            return null;

        BitMatrix result = null;

        HashMap<EncodeHintType, Object> hints = createHints(width, height);
        if (writer == null)
            writer = new MultiFormatWriter();

        try {
            Log.i("123", "mContent:" + content);
            // A writer failure, such as content the format cannot hold, is caught below and leaves
            // result null.
            result = writer.encode(content, barcodeFormat, width, height, hints);

            int br[] = result.getBottomRightOnBit();
            int tl[] = result.getTopLeftOnBit();
            Log.i("EncodeHelper", String.format("result br[0]: %s ,br[1]: %s,tl[0]: %s,tl[1]: %s", br[0], br[1], tl[0], tl[1]));

            // Trimming is vertical only: the width is kept and rows run from the first to the last
            // row holding a set bit. For example, tl[1]=4 and br[1]=45 give 42 rows, with source
            // row 4 becoming row 0.
            int trimmedHeight = br[1] - tl[1] + 1;
            BitMatrix trimmedMatrix = new BitMatrix(result.getWidth(), trimmedHeight);
            trimmedMatrix.clear();

            for (int i = 0; i < trimmedMatrix.getHeight(); i++) {
                for (int j = 0; j < trimmedMatrix.getWidth(); j++) {
                    if (result.get(j, tl[1] + i)) {
                        trimmedMatrix.set(j, i);
                    }
                }
            }
            result = trimmedMatrix;


        } catch (Exception e) {
            // if trimming fails, the untrimmed encoded matrix (or null) is returned
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Rebuilt on every encode call, so setter changes take effect on the next call.
     */
    private HashMap<EncodeHintType, Object> createHints(int width, int height) {
        HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, encoding);

        // 两侧边距
        hints.put(EncodeHintType.MARGIN, Integer.valueOf(margin));

        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        } else if (barcodeFormat == BarcodeFormat.PDF_417) {
            hints.put(EncodeHintType.ERROR_CORRECTION, pdf417ErrorLevel);
            hints.put(EncodeHintType.PDF417_COMPACTION, compaction);

        } else if (barcodeFormat == BarcodeFormat.DATA_MATRIX) {
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, symbolShapeHint);
            if (minSizeType == EMinSizeType.TYPE_AUTO) {
                // The smaller requested side is capped at 144. For example, 300x200 gives 144x144,
                // and 100x120 gives 100x100.
                int s = width < height ? width : height;
                int minSize = s > 144 ? 144 : s;
                hints.put(EncodeHintType.MIN_SIZE, new Dimension(minSize, minSize));
            }
        }

        return hints;
    }

    /**
     * Maps each matrix bit to one pixel without further scaling, so the bitmap size follows what
     * the writer produced, minus the crop.
     */
    public Bitmap encode(int bitmapWidth, int bitmapHeight) {
        Bitmap result = null;

        BitMatrix bitMatrix = getDataMatrix(bitmapWidth, bitmapHeight);

        if (bitMatrix != null)
            result = getBitmapByBitMatrix(bitMatrix);

        return result;
    }


    public Bitmap encodeAsBitmap(int bitmapWidth, int bitmapHeight) {
        Bitmap result = null;

        BitMatrix bitMatrix = getDataMatrix(bitmapWidth, bitmapHeight);

        if (bitMatrix != null) {
            // Data Matrix gets an integer upscale when the writer's output is smaller than
            // requested. For example, 200x200 requested with a 40x38 matrix gives factors 5 and 5,
            // so the matrix is enlarged 5 times; a factor of 1 on either side skips this.
            if (barcodeFormat == BarcodeFormat.DATA_MATRIX) {
                int width = bitmapWidth / bitMatrix.getWidth();
                int height = bitmapHeight / bitMatrix.getHeight();

                if (width > 1 && height > 1) {
                    int size = width < height ? width : height;
                    bitMatrix = EncodeHelper.enLargeBitmatrix(bitMatrix, size, size, barcodeFormat);
                }
            }
            result = getBitmapByBitMatrix(bitMatrix);
        }

        return result;
    }

    /**
     * Fills a row-major pixel array. top and left come from the first foreground bit met in scan
     * order, while right and bottom are the largest column and row seen with a foreground bit.
     */
    public static Bitmap getBitmapByBitMatrix(BitMatrix matrix) {


        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] rawData = new int[width * height];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        boolean hasSetBit = false;
        for (int i = 0; i < height; i++) {
            int offset = i * width;
            for (int j = 0; j < width; j++) {
                rawData[offset + j] = matrix.get(j, i) ? foregroundColor : backgroundColor;
                if (rawData[offset + j] == foregroundColor) {
                    if (!hasSetBit) {
                        top = i;
                        left = j;
                        hasSetBit = true;
                    }
                    if (j > right)
                        right = j;
                    if (i > bottom)
                        bottom = i;
                }
            }
        }

        // A matrix with no set bit yields null.
        if (!hasSetBit) {
            return null;
        }

        Bitmap bitmap = null;

        try {
            Bitmap uncropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            uncropped.setPixels(rawData, 0, width, 0, 0, width, height);
            // Any exception while creating or cropping the bitmap is swallowed and null is
            // returned.
            bitmap = Bitmap.createBitmap(uncropped, left, top, right - left + 1, bottom - top + 1);
        } catch (Exception e) {

        }

        return bitmap;
    }

    /**
     * Only negative factors are reset to 1, and factors of 1 and 1 return the same instance. Each
     * set bit becomes an xFactor-by-yFactor block, so a 21x21 matrix with factor 4 becomes 84x84.
     */
    public static BitMatrix enLargeBitmatrix(BitMatrix bitMatrix, int xFactor, int yFactor, BarcodeFormat bf) {
        xFactor = xFactor < 0 ? 1 : xFactor;
        yFactor = yFactor < 0 ? 1 : yFactor;
        if (xFactor == 1 && yFactor == 1)
            return bitMatrix;

        if (bf == BarcodeFormat.QR_CODE) {
            // QR码  长宽按相同的值放大
            int k = xFactor > yFactor ? yFactor : xFactor;
            xFactor = yFactor = k;
        }

        int iWidth = xFactor * bitMatrix.getWidth();
        int iHeight = yFactor * bitMatrix.getHeight();
        BitMatrix result = new BitMatrix(iWidth, iHeight);
        result.clear();
        for (int bitMatrixY = 0; bitMatrixY < bitMatrix.getHeight(); bitMatrixY++) {
            for (int bitMatrixX = 0; bitMatrixX < bitMatrix.getWidth(); bitMatrixX++) {
                if (bitMatrix.get(bitMatrixX, bitMatrixY)) {
                    result.setRegion(bitMatrixX * xFactor, bitMatrixY * yFactor, xFactor, yFactor);
                }
            }
        }

        return result;
    }

    public static BitMatrix shrinkBitMatrix(BitMatrix bitMatrix, int xFactor, int yFactor) {
        // Only negative factors are reset to 1; factors of 1 and 1 return the same instance
        // unchanged.
        xFactor = xFactor < 0 ? 1 : xFactor;
        yFactor = yFactor < 0 ? 1 : yFactor;
        if (xFactor == 1 && yFactor == 1)
            return bitMatrix;

        // Each output bit samples the top-left bit of its xFactor-by-yFactor block, and leftover columns or
        // rows are dropped. For example, a width of 25 with xFactor=2 gives 12 columns.
        int iWidth = bitMatrix.getWidth() / xFactor;
        int iHeight = bitMatrix.getHeight() / yFactor;
        BitMatrix result = new BitMatrix(iWidth, iHeight);
        result.clear();
        for (int bitMatrixY = 0; bitMatrixY < result.getHeight(); bitMatrixY++) {
            for (int bitMatrixX = 0; bitMatrixX < result.getWidth(); bitMatrixX++) {
                if (bitMatrix.get(bitMatrixX * xFactor, bitMatrixY * yFactor)) {
                    result.set(bitMatrixX, bitMatrixY);
                }
            }
        }
        return result;
    }

    /**
     * Maps a numeric type code to a ZXing format and normalizes the content for it. It stores the
     * result back in content and returns it. An unknown code leaves the format as it was, and null
     * content throws at length().
     */
    public String setBarcodeFormat(int type) {
        String mBarcodeString = content;
        int mBarcodeLength = mBarcodeString.length();

        switch (type) {
            // 条码类型: QR码/二维码
            case 41:
                barcodeFormat = BarcodeFormat.QR_CODE;
                break;

            // 条码类型: Data Matrix 码/二维码
            case 42:
                barcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;

            // 条码类型: PDF417 码/二维码
            case 43:
                barcodeFormat = BarcodeFormat.PDF_417;
                break;

            // 条码类型: UPC-A 码
            case 20:
                barcodeFormat = BarcodeFormat.UPC_A;

                // Longer input is cut to 12 characters; shorter input is left-padded with zeros to
                // 11. For example, "12345" becomes "00000012345".
                if (mBarcodeString.length() >= 12) {
                    mBarcodeString = mBarcodeString.substring(0, 12);
                } else if (mBarcodeString.length() < 12) {
                    mBarcodeString = ("000000000000".substring(0, 11 - mBarcodeString.length())) + mBarcodeString;
                }
                break;

            // 条码类型: UPC-E 码
            case 21:
                barcodeFormat = BarcodeFormat.UPC_E;

                // Input of 8 or more characters is cut to 8, and 7 characters with a first digit
                // other than 0 or 1 get it replaced, so "5123456" becomes "0123456". Six
                // characters get a leading 0, and fewer are padded to 7, so "123" becomes
                // "0000123".
                if (mBarcodeString.length() >= 8) {
                    mBarcodeString = mBarcodeString.substring(0, 8);
                } else if (mBarcodeString.length() == 7) {
                    char first = mBarcodeString.charAt(0);
                    if (first != '0' && first != '1') {
                        // UPCE最开始只能是 0或者1
                        mBarcodeString = "0" + mBarcodeString.substring(1);
                    }
                } else if (mBarcodeString.length() == 6) {
                    mBarcodeString = "0" + mBarcodeString;
                } else if (mBarcodeString.length() < 6) {
                    mBarcodeString = ("0000000".substring(0, 7 - mBarcodeString.length())) + mBarcodeString;
                }
                break;

            // 条码类型: CODE128 码
            case 28:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;

            // 条码类型: DPLEITCODE 码
            case 60:
                // Even-length all-digit content uses ITF, since ITF encodes digits in pairs;
                // anything else falls back to CODE_128.
                if (checkCharset(mBarcodeString, NUM_CHARSET) && (mBarcodeLength % 2 == 0)) {
                    barcodeFormat = BarcodeFormat.ITF;
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;

            // 条码类型: EAN-13 码／EAN-8 码
            case 22:
            case 23:
                // Non-numeric content leaves both format and content unchanged. Digits of length
                // 13 or more are kept as EAN-13. Lengths 9 to 12, or 5 and below, are zero-padded
                // to 12 and given a check digit, so "123456789" becomes "0001234567895".
                if (isNumeric(mBarcodeString)) {
                    if (mBarcodeLength >= 13)
                        barcodeFormat = BarcodeFormat.EAN_13;
                    else if ((mBarcodeLength <= 12) && (mBarcodeLength > 8)) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                        mBarcodeString = ("000000000000".substring(0, 12 - mBarcodeLength)) + mBarcodeString;
                        mBarcodeString = appendEan13CheckDigit(mBarcodeString);
                    } else if ((mBarcodeLength <= 5)) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                        mBarcodeString = ("000000000000".substring(0, 12 - mBarcodeLength)) + mBarcodeString;
                        mBarcodeString = appendEan13CheckDigit(mBarcodeString);
                    } else if (type == 22) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                        mBarcodeString = ("000000000000".substring(0, 12 - mBarcodeLength)) + mBarcodeString;
                        mBarcodeString = appendEan13CheckDigit(mBarcodeString);
                    } else {
                        barcodeFormat = BarcodeFormat.EAN_8;

                        // Lengths 6 to 8 reach this branch only for type 23. For example,
                        // "1234567" gets check digit 0 and becomes "12345670".
                        if (mBarcodeLength == 8) {
                            // NONE
                        } else if (mBarcodeLength == 7) {
                            mBarcodeString = appendEan8CheckDigit(mBarcodeString);
                        } else if (mBarcodeLength == 6) {
                            mBarcodeString = "0" + mBarcodeString;
                            mBarcodeString = appendEan8CheckDigit(mBarcodeString);
                        }

                    }
                }
                break;

            // 条码类型: ISBN码
            case 29:
                // Thirteen digits starting 978 or 979 become EAN-13, and other 13-digit input
                // leaves the format unchanged. Up to 10 digits are padded to 10, the last digit
                // dropped, 978 prefixed and a new check digit appended, so "0306406152" becomes
                // "9780306406157". Eleven or 12 digits leave format and content unchanged.
                if (mBarcodeString.matches("[0-9]+")) {
                    if (mBarcodeLength == 13) {
                        String mCheckBarcode = mBarcodeString.substring(0, 3);
                        if (mCheckBarcode.equals("978") || mCheckBarcode.equals("979")) {
                            barcodeFormat = BarcodeFormat.EAN_13;
                        }
                    } else if (mBarcodeLength <= 10) {
                        // 如果不够十位, 前面补0
                        mBarcodeString = ("0000000000".substring(0, 10 - mBarcodeLength)) + mBarcodeString;
                        // 自动在前面添加 978
                        mBarcodeString = appendEan13CheckDigit("978" + mBarcodeString.substring(0, 9));
                        barcodeFormat = BarcodeFormat.EAN_13;
                    } else
                        break;
                } else {    // 只能处理数字
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;

            // 条码类型: Code 39
            case 27:
                barcodeFormat = BarcodeFormat.CODE_39;
                break;

            //条码类型: CODE93
            case 24:
            case 30:
                // The upper-cased text is stored even when CODE_128 is chosen, and
                // Locale.getDefault() decides the case mapping.
                mBarcodeString = mBarcodeString.toUpperCase(Locale.getDefault());
                if (mBarcodeString.matches("[0-9A-Z-.$/+%]+")) {
                    barcodeFormat = BarcodeFormat.CODE_39;
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }

                break;

            // 条码类型: ITF-14
            case 25:
                if (mBarcodeString.matches("[0-9]+")) {
                    barcodeFormat = BarcodeFormat.ITF;
                    // An odd digit count gets a leading zero so the digits pair up, for example
                    // "12345" becomes "012345".
                    if (((mBarcodeLength & 1) == 1)) {
                        mBarcodeString = "0" + mBarcodeString;
                    }
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;

            // 条码类型: CODEBAR
            case 26:
                if (mBarcodeString.matches("[0-9-$:/.+ABCD]+")) {
                    barcodeFormat = BarcodeFormat.CODABAR;
                    char start = mBarcodeString.charAt(0);
                    char end = mBarcodeString.charAt(mBarcodeString.length() - 1);
                    // Start A is added when the first character is not A to D, and stop T when the
                    // last is not T, N, * or E. For example, "12345" becomes "A12345T".
                    if (start != 'A' && start != 'B' && start != 'C' && start != 'D')
                        mBarcodeString = "A" + mBarcodeString;
                    if (end != 'T' && end != 'N' && end != '*' && end != 'E') {
                        mBarcodeString = mBarcodeString + "T";
                    }
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;

            default:
                break;
        }

        // Later encode calls use this normalized string, so calling this again re-normalizes the
        // already changed content.
        content = mBarcodeString;
        return mBarcodeString;
    }


    public BarcodeFormat getmBarcodeFormat() {
        return barcodeFormat;
    }


    /**
     * Any character above 0xFF selects UTF-8; otherwise, including for empty text, ISO-8859-1.
     */
    public static String guessEncodingByText(CharSequence text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c > 0xFF) {
                return EncodeConstans.ENCODING_UTF8;
            }
        }
        return EncodeConstans.ENCODING_ISO8859;
    }

    /**
     * True only when every character is an ASCII digit; null or empty input is false.
     */
    private static boolean isNumeric(String str) {
        if (str == null || str.equals("")) {
            return false;
        } else {
            boolean result = false;
            int count = 0;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) >= 48 && str.charAt(i) <= 57)
                    count += 1;
                else
                    break;
            }
            if (count == str.length())
                result = true;
            return result;
        }
    }

    /**
     * Inputs of 13 or more characters are returned unchanged. Shorter ones need at least 12
     * characters, or charAt throws. Digits at even indices weigh 1 and at odd indices 3, and the
     * result is the first 12 characters plus (10 - sum mod 10) mod 10.
     */
    private static String appendEan13CheckDigit(String s) {
        int i;
        if (s.length() < 13) {
            // Calculate sum
            int sum = 0;

            for (i = 0; i < 12; i = i + 2) {
                char c = s.charAt(i);
                sum += (c - '0');
            }
            int sum2 = 0;
            for (i = 1; i < 12; i = i + 2) {
                char c = s.charAt(i);
                sum2 = sum2 + (c - '0');
            }

            // Calculate check digit
            sum = sum + (sum2 * 3);
            int checkDigit = (10 - (sum % 10)) % 10;
            return s.substring(0, 12) + String.valueOf(checkDigit);
        }
        return s;
    }

    /**
     * Only 7-character input gets a digit appended. Even indices, the 1st, 3rd, 5th and 7th
     * digits, weigh 3 and odd indices weigh 1.
     */
    private static String appendEan8CheckDigit(String s) {
        int i;
        if (s.length() == 7) {
            // Calculate sum
            int sum = 0;
            for (i = 0; i < 7; i = i + 2) {
                char c = s.charAt(i);
                sum += (c - '0');
            }
            int sum2 = 0;
            for (i = 1; i < 7; i = i + 2) {
                char c = s.charAt(i);
                sum2 = sum2 + (c - '0');
            }

            // Calculate check digit
            sum = (sum * 3) + sum2;
            int checkDigit = (10 - (sum % 10)) % 10;
            return s + String.valueOf(checkDigit);
        }
        return s;
    }

    /**
     * Null input returns false; an empty string returns true because no character fails.
     */
    public static boolean checkCharset(String str, String charset) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                if (charset.indexOf(str.charAt(i)) == -1)
                    return false;
            }
            return true;
        }
        return false;
    }
}
