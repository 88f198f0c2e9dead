/*
 * Bottom-anchored dialog at full screen width that shows a name and three buttons. Cancel only
 * dismisses it, while OK and not-OK pass control to the first and second caller-supplied
 * listeners.
 */
package com.obbedor.wise.seller.contacts.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.wise.seller.basedata.R;

public class OrderAuditCustomDialog extends Dialog {

    /**
     * onClicks needs at least two entries, with index 0 for OK and index 1 for not-OK, and context
     * must be an Activity because of the cast below.
     */
    OrderAuditCustomDialog(@NonNull final Context context, String name, final OnClickListener[] onClicks) {
        super(context, R.style.BottomPopupWindowDialogStyle);

        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_audit_custom_dialog, null);
        setContentView(inflate);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM); //设置对话框的位置
        //将属性设置给窗体
        WindowManager.LayoutParams wl = dialogWindow.getAttributes();
        // Setting the width to the screen width makes the bottom sheet span the display.
        wl.width = AndroidUtil.getScreenWidth((Activity) context);
        dialogWindow.setAttributes(wl); //设置生效

        inflate.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dismissDialog(v);
        });

        ((Button) inflate.findViewById(R.id.btn_name)).setText(name);
        inflate.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            onOkClick(onClicks, v);
        });
        inflate.findViewById(R.id.btn_not_ok).setOnClickListener(v -> {
            onNotOkClick(onClicks, v);
        });
    }

    private void dismissDialog(View v) {
        dismiss();
    }


    private void onOkClick(OnClickListener[] onClicks, View inflate) {
        OnClickListener listener = onClicks[0];
        // Passes the clicked view's id as the which argument instead of a DialogInterface button
        // constant, and does not dismiss the dialog, so the listener must do that.
        listener.onClick(this, inflate.getId());
    }

    private void onNotOkClick(OnClickListener[] onClicks, View inflate) {
        // Same contract as onOkClick, using the second listener.
        OnClickListener listener = onClicks[1];
        listener.onClick(this, inflate.getId());
    }
}
