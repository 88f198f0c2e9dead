package com.obbedor.wise.seller.activity.print;

/**
 * 打印预览（A/F 版式，print width type "4"）：the same preview and print as PrintPreviewActivity,
 * the receipt opened by the "header" and closed by the "footer" extras the caller passes.
 */
public class PrintPreviewAFActivity extends PrintPreviewActivity {
}
