/*
 * Builds one of two dialog forms on the same class: a single remark field with cancel and save, or
 * a delivery form with a date, contact, phone, remark and a sync choice. The constructor flag
 * picks the layout and binds only that form's views. The getters for the other form return null.
 * The dialog attaches no handlers to the buttons, so the opening screen wires the cancel and save
 * buttons and reads the fields. Only the send date has its own behaviour here: a calendar picker.
 */
package com.obbedor.wise.seller.activity.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.obbedor.app.core.views.DateTimePickerDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.R;

import java.util.Calendar;

/**
 * The bill screens' edit dialog, in one of two forms: the whole-bill remark (isRemark true) or
 * the delivery info (send date, contact, phone, address and the sync-to-client choice). The
 * screens set the buttons' listeners and read the fields back.
 */
public class EditSendDialog extends Dialog {

    /**
     * Bound only in the remark form, and null in the delivery form.
     */
    private FormRemarkEditText saleRemark;
    private View btn_cancel_remark;
    private View btn_save_remark;

    /**
     * Bound only in the delivery form, and null in the remark form.
     */
    private DropDownView sendDate;
    private FormEditText sendLink;
    private FormEditText sendTel;
    private FormRemarkEditText sendRemark;
    private DropDownView sync_to_client_info;
    private View btn_cancel;
    private View btn_save;

    /**
     * isRemark is fixed for the dialog's life, so one instance serves only one form.
     */
    public EditSendDialog(Context context, boolean isRemark) {
        super(context, R.style.dialog);
        if (isRemark) {
            setContentView(R.layout.shell_dialog_edit_remark);
            saleRemark = (FormRemarkEditText) findViewById(R.id.shell_sale_remark);
            btn_cancel_remark = findViewById(R.id.shell_btn_cancel_remark);
            btn_save_remark = findViewById(R.id.shell_btn_save_remark);
        } else {
            setContentView(R.layout.shell_dialog_edit_send);
            sendDate = (DropDownView) findViewById(R.id.shell_send_date);
            sendLink = (FormEditText) findViewById(R.id.shell_send_link);
            sendTel = (FormEditText) findViewById(R.id.shell_send_tel);
            sendRemark = (FormRemarkEditText) findViewById(R.id.shell_send_remark);
            sync_to_client_info = (DropDownView) findViewById(R.id.shell_sync_to_client_info);
            btn_cancel = findViewById(R.id.shell_btn_cancel_send);
            btn_save = findViewById(R.id.shell_btn_save_send);
            // The send date opens a picker instead of taking typed input.
            sendDate.setOnClickListener(v -> pickSendDate());
        }
    }

    /** The send date is picked from a calendar (yyyy-MM-dd). */
    private void pickSendDate() {
        Calendar c = Calendar.getInstance();
        // The picker starts at today's date. Calendar.MONTH is zero-based and is passed as it is.
        DateTimePickerDialog picker = new DateTimePickerDialog(getContext(), c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The date string from the picker replaces the field's text.
        picker.setOnDateTimeSetListener(dateStr -> sendDate.setText(dateStr));
        picker.show();
    }

    /**
     * Returns null when the dialog was built for delivery info.
     */
    public FormRemarkEditText getSaleRemark() {
        return saleRemark;
    }

    public View getBtn_cancel_remark() {
        return btn_cancel_remark;
    }

    public View getBtn_save_remark() {
        return btn_save_remark;
    }

    /**
     * Returns null when the dialog was built for the remark.
     */
    public DropDownView getSendDate() {
        return sendDate;
    }

    public FormEditText getSendLink() {
        return sendLink;
    }

    public FormEditText getSendTel() {
        return sendTel;
    }

    public FormRemarkEditText getSendRemark() {
        return sendRemark;
    }

    public DropDownView getSync_to_client_info() {
        return sync_to_client_info;
    }

    public View getBtn_cancel() {
        return btn_cancel;
    }

    public View getBtn_save() {
        return btn_save;
    }
}
