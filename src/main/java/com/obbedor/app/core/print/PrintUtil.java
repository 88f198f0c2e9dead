package com.obbedor.app.core.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;

import org.json.JSONObject;

/**
 * Prints a bill handed over by the H5 page (its print data and bill type) the way the bill detail
 * screens do: with quick print on, the quick-print screen prints it at once on the chosen Bluetooth
 * printer (or lets the user choose one first); otherwise the print preview shows it with its print
 * button.
 */
public class PrintUtil {
    /** Bill types as the H5 page numbers them (as for sending, SeedBillUtil): 1 sale, 2 sale return. */
    private static final int TYPE_SALE = 1;
    private static final int TYPE_SALE_RETURN = 2;

    private final Context context;
    private JSONObject printData;
    private int type = TYPE_SALE;

    public PrintUtil(Context context) {
        this.context = context;
    }

    /** The bill to print, in the fields of its detail query. */
    public void setPrintData(JSONObject printData) {
        this.printData = printData;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Opens the print screen for the bill; without print data it does nothing. */
    public void printData() {
        if (printData == null)
            return;
        Intent intent;
        if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
            intent = new Intent(WiseActions.PrintImmediatelyActivity_Action);
        } else {
            intent = new Intent(context, PrintPreviewActivity.class);
        }
        intent.putExtra("PrintData", printData.toString());
        // The bill kind gives the receipt its title, as the detail screens pass it.
        if (type == TYPE_SALE) {
            intent.putExtra("classType", "SaleDetailActivity");
        } else if (type == TYPE_SALE_RETURN) {
            intent.putExtra("classType", "SaleReturnDetailActivity");
        }
        intent.putExtra("Type", String.valueOf(type));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
