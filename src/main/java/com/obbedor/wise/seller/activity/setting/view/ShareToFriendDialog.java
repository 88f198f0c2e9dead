/*
 * Shows a screen-wide dialog pinned to the bottom of the screen with two share targets. Tapping
 * either one opens ShareActivity with a "WEIBOTYPE" extra of "qzone" or "sina", then closes the
 * dialog.
 */
package com.obbedor.wise.seller.activity.setting.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.setting.ShareActivity;

public class ShareToFriendDialog extends Dialog implements View.OnClickListener {

    public ShareToFriendDialog(@NonNull Context context) {
        super(context, R.style.BottomPopupWindowDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share_to_friend, null);
        setContentView(view);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The context is cast to Activity, so the dialog must be built from an Activity; any other
        // Context type throws ClassCastException here.
        lp.width = AndroidUtil.getScreenWidth((Activity) context);
        window.setAttributes(lp);

        // Both targets share this dialog's onClick, which tells them apart by view id.
        view.findViewById(R.id.tv_q_zone).setOnClickListener(this);
        view.findViewById(R.id.tv_wei_bo).setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        Intent shareIntent = new Intent(getContext(), ShareActivity.class);

        switch (view.getId()) {
            case R.id.tv_q_zone:
                shareIntent.putExtra("WEIBOTYPE", "qzone");
                break;
            case R.id.tv_wei_bo:
                shareIntent.putExtra("WEIBOTYPE", "sina");
                break;
        }
        // The activity is started before dismiss, and it is started even if the id matched neither
        // case, in which case the intent carries no WEIBOTYPE extra.
        getContext().startActivity(shareIntent);
        dismiss();
    }
}
