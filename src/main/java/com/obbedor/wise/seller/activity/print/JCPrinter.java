package com.obbedor.wise.seller.activity.print;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Template label printing on the connected label printer (IDzPrinter): the texts of the template's
 * keys, one per line, on a 60 x 40 mm label.
 */
public class JCPrinter {
    /** The keys each template prints, in order (templates 3 to 6). */
    private static final String[] KEYS = {"NAME", "NO", "DATE", "SIZE", "COLOR", "PRICE"};

    /**
     * Prints printCount copies of the template's label from the key map; the print result reaches
     * the callback (which is also registered with the printer). False when nothing could be sent.
     */
    public static boolean printResources(int labelPrintSize, Map<String, String> resources, int printCount, LPAPI.Callback callback) {
        IDzPrinter printer = IDzPrinter.Factory.getInstance();
        if (callback != null) printer.init(null, callback);
        StringBuilder sb = new StringBuilder();
        sb.append("SIZE 60 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n");
        int y = 16;
        for (String key : KEYS) {
            String text = resources == null ? null : resources.get(key);
            if (text == null || text.length() == 0) continue;
            sb.append("TEXT 16,").append(y).append(",\"TSS24.BF2\",0,1,1,\"").append(text.replace("\"", "'")).append("\"\r\n");
            y += 36;
        }
        sb.append("PRINT 1,").append(printCount).append("\r\n");
        return printer.print(sb.toString().getBytes(Charset.forName("GBK")), resources);
    }
}
