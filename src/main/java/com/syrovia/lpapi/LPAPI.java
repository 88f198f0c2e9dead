package com.syrovia.lpapi;

import com.syrovia.printer.IDzPrinter;

/**
 * Label printing interface of the printer library.
 */
public class LPAPI {
    /**
     * The callback a screen gives IDzPrinter.Factory.getInstance().init(..): connection state and
     * print progress of the label printer.
     */
    public interface Callback extends IDzPrinter.IActionCallback {
    }
}
