/*
 * A dialog that asks for a label print count, using a NumberAddMinusInputView counter. The
 * constructor inflates dialog_label_print and wires the confirm and cancel texts to a
 * ConfirmLabelPrintCallBack. Neither click dismisses the dialog, so the callback decides whether
 * to close it; with no callback set, clicks do nothing. The count getter, count setter, maximum
 * setter and range listener all pass through to the counter view.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

public class ConfirmLabelPrintDialog extends Dialog {

    private TextView printCountText;
    private TextView confirmButton;
    private TextView cancelButton;
    private ConfirmLabelPrintCallBack callBack;

    private NumberAddMinusInputView countInput;

    public ConfirmLabelPrintDialog(@NonNull Context context) {
        super(context, R.style.Theme_AppCompat_Dialog);
        // The context must be an Activity, because it is cast in order to use its layout inflater.
        View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_label_print, null);
        setContentView(layout);
        // initViews must run after setContentView so that findViewById can find the dialog's
        // views.
        initViews();
    }

    public void setConfirmLabelPrintListener(ConfirmLabelPrintCallBack callBack){
        this.callBack = callBack;
    }

    private void initViews(){
        confirmButton = (TextView) findViewById(R.id.tvConfirmPrint);
        cancelButton = (TextView) findViewById(R.id.tvCancel);
        countInput =  (NumberAddMinusInputView) findViewById(R.id.numberAddMinusInputView);
        printCountText = (TextView) findViewById(R.id.tvPrintCountText);

        confirmButton.setOnClickListener(v -> onConfirmClicked(v));
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
    }

    private void onConfirmClicked(View v){
        if(callBack != null)
            callBack.doConfirm(this,countInput);
    }

    private void onCancelClicked(View v){
        if(callBack != null)
            callBack.doCancel(this);
    }

    public void setIsShowMiddleContent(boolean isShowMiddleContent) {
        if(isShowMiddleContent){
            printCountText.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the text's space, so the layout does not shift when it is hidden.
            printCountText.setVisibility(View.INVISIBLE);
        }
    }

    public String getPrintCount() {
        // Returned as the String the counter view gives, not parsed here.
        return countInput.getCount();
    }

    public void setPrintCount(int printCount){
        countInput.setCount(printCount);
    }

    public void setMaxPrintSize(int maxSize){
        countInput.setMaxNumber(maxSize);
    }

    public void setOutRangeListener(NumberAddMinusInputView.OnDataOutRangeListener onDataOutRangeListener) {
        countInput.setOnDataOutRangeListener(onDataOutRangeListener);
    }

    public interface ConfirmLabelPrintCallBack {
        /**
         * The counter is passed along so the callback can read or check the count before it closes
         * the dialog.
         */
        void doConfirm(ConfirmLabelPrintDialog confirmLabelPrintDialog, NumberAddMinusInputView countInput);
        void doCancel(ConfirmLabelPrintDialog confirmLabelPrintDialog);
    }
}
