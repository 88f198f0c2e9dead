/*
 * Shows a dialog after a sync fails, with a text slot for the reason and two actions: log out or
 * retry. Logout dismisses the dialog first and then asks the hosting BaseActivity to log out.
 * Retry starts a first sync through the SynchronyUtil singleton and then dismisses.
 */
package com.obbedor.wise.seller.activity.sync.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.sync.SynchronyUtil;

/**
 * @Description:用于显示同步失败的提示弹窗
 */
public class SyncFailureDialog extends SyncBaseDialog implements View.OnClickListener {

    public SyncFailureDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        setContentView(getLayoutInflater().inflate(R.layout.dialog_sync_failed, null));

        findViewById(R.id.ll_logout).setOnClickListener(this);
        findViewById(R.id.ll_retry).setOnClickListener(this);
    }

    /**
     * 用于设置需要提示的内容
     *
     * @param tip 提示内容
     */
    public void setTipText(String tip) {
        // The view is looked up on each call, so the dialog's layout must already be set when this
        // is called.
        TextView tvTip = findViewById(R.id.tv_tip);
        tvTip.setText(tip);
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int i = view.getId();
        // The logout branch casts getMContext() to BaseActivity, so this dialog must be built with
        // such an activity as its context or the cast throws.
        if (i == R.id.ll_logout) {
            dismiss();
            ((BaseActivity) getMContext()).logout(true);
        } else if (i == R.id.ll_retry) {
            SynchronyUtil.getInstance().firstSync(getMContext());
            dismiss();
        }
    }
}
