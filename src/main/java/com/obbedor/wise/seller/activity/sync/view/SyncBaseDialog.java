package com.obbedor.wise.seller.activity.sync.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.obbedor.wise.seller.R;

/**
 * Base of the sync dialogs: a modal dialog that keeps the context it was opened from
 * (getMContext) and sets up its views while it is constructed (initView / initViews, one of which
 * a subclass overrides).
 */
public class SyncBaseDialog extends Dialog {

    private final Context mContext;

    public SyncBaseDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        this.mContext = context;
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
        initViews();
    }

    /** Sets the content view and binds its views. */
    protected void initView() {
    }

    /** Sets the content view and binds its views. */
    protected void initViews() {
    }

    /** The context (screen) the dialog was opened from. */
    public Context getMContext() {
        return mContext;
    }
}
