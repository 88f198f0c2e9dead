package com.obbedor.wise.seller.labelprint;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A 60 x 40 mm product label as label printer commands (TSPL): the texts the model asks for,
 * one per line, and a Code 128 barcode, before or after the texts, printed getPrintCount() times.
 */
public class LabelPrint60 {
    /** Label size in millimetres. */
    public static final int WIDTH_MM = 60;
    public static final int HEIGHT_MM = 40;
    /** Dots per millimetre at 203 dpi. */
    private static final int DOTS_PER_MM = 8;
    private static final int LINE_DOTS = 36;
    private static final int BARCODE_DOTS = 64;

    private final LabelPrintModel model;

    public LabelPrint60(LabelPrintModel model) {
        this.model = model;
    }

    /**
     * The barcode the label carries: the product's barcode, else its code.
     */
    public String getBarCodeStr(LabelPrintModel model) {
        if (model == null) return "";
        String code = model.getBarCodeStr();
        if (code == null || code.trim().length() == 0) code = model.getProductCode();
        return code == null ? "" : code.trim();
    }

    /**
     * The text lines of the label, in print order.
     */
    public List<String> getTextLines() {
        List<String> lines = new ArrayList<String>();
        if (model.getIsPrintName() && notEmpty(model.getProductName())) lines.add(model.getProductName());
        if (model.getIsPrintForm() && notEmpty(model.getProductForm())) lines.add(model.getProductForm());
        if (model.getIsPrintAttr() && notEmpty(model.getProductAttr())) lines.add(model.getProductAttr());
        if (model.getIsPrintSalePrice() && notEmpty(model.getSalePrice())) {
            String unit = model.getProductUnitName();
            lines.add(model.getSalePrice() + (notEmpty(unit) ? "/" + unit : ""));
        }
        return lines;
    }

    /**
     * The commands of the whole job (no bytes when the label has no copies).
     */
    public byte[] getPrintData() {
        if (model.getPrintCount() <= 0) return new byte[0];
        StringBuilder sb = new StringBuilder();
        sb.append("SIZE ").append(WIDTH_MM).append(" mm,").append(HEIGHT_MM).append(" mm\r\n");
        sb.append("GAP 2 mm,0 mm\r\n");
        sb.append("CLS\r\n");
        int x = 2 * DOTS_PER_MM;
        int y = 2 * DOTS_PER_MM;
        String barcode = getBarCodeStr(model);
        boolean hasBarcode = barcode.length() > 0;
        if (hasBarcode && model.isPrintBarCodeFirst()) {
            y = appendBarcode(sb, x, y, barcode);
        }
        for (String line : getTextLines()) {
            sb.append("TEXT ").append(x).append(',').append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                    .append(line.replace("\"", "'")).append("\"\r\n");
            y += LINE_DOTS;
        }
        if (hasBarcode && !model.isPrintBarCodeFirst()) {
            appendBarcode(sb, x, y, barcode);
        }
        sb.append("PRINT 1,").append(model.getPrintCount()).append("\r\n");
        // GBK has no yen sign (U+00A5); the printer's font prints the full-width one.
        return sb.toString().replace('\u00A5', '\uFFE5').getBytes(Charset.forName("GBK"));
    }

    private static int appendBarcode(StringBuilder sb, int x, int y, String barcode) {
        sb.append("BARCODE ").append(x).append(',').append(y).append(",\"128\",").append(BARCODE_DOTS)
                .append(",1,0,2,2,\"").append(barcode.replace("\"", "")).append("\"\r\n");
        return y + BARCODE_DOTS + LINE_DOTS;
    }

    private static boolean notEmpty(String s) {
        return s != null && s.trim().length() > 0;
    }
}
