package com.obbedor.wise.seller.activity.print;

import org.json.JSONObject;

/**
 * Sticky EventBus event carrying the bill for quick print: the print screen takes the bill from
 * it when its "PrintData" extra is empty.
 */
public class PrintEvent {
    private final JSONObject printData;

    public PrintEvent(JSONObject printData) {
        this.printData = printData;
    }

    public JSONObject getPrintData() {
        return printData;
    }
}
