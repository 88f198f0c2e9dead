/*
 * A dialog that asks for one shared choice for a batch of documents: either a unified settlement
 * account or a common outbound warehouse. createDialog builds the dialog, stores it in a static
 * field and returns it; it is not cancelable and is sized to 90% of the screen width. initAllViews
 * then rewrites the tip, label, button and title texts for one of the two modes. createDialog must
 * run before initAllViews or the close button, because both act on the static instance.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.wise.seller.R;

public class BatchTurnSaleSelectAccountDialog extends Dialog {

    private Context context;

    /**
     * Each createDialog call replaces this field, so initAllViews and the close button act on the
     * most recently created dialog.
     */
    private static BatchTurnSaleSelectAccountDialog instance;

    private String accountType = "";

    private Activity activity;

    public BatchTurnSaleSelectAccountDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        // Both constructors cast the context to Activity, so passing a non-Activity context throws
        // ClassCastException.
        activity = (Activity) context;
    }

    public BatchTurnSaleSelectAccountDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        activity = (Activity) context;
    }

    private static void dismissDialog(View v){
        instance.dismiss();
    }

    public static BatchTurnSaleSelectAccountDialog createDialog(Context context) {
        // The layout is inflated from BaseActivity.baseAct, not from the context argument, so that
        // static activity must be set before this is called.
        View layout = BaseActivity.baseAct.getLayoutInflater().inflate(R.layout.batch_turn_sale_select_account_dialog, null);
        instance = new BatchTurnSaleSelectAccountDialog(context, R.style.CustomProgressDialog);
        instance.setCancelable(false);
        instance.setContentView(layout);
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;

        // The integer division happens first: a 1080-pixel-wide screen gives 1080/10 = 108, times
        // 9 = 972.
        instance.getWindow().getAttributes().width = AndroidUtil.getScreenWidth(BaseActivity.baseAct) / 10 * 9;
        return instance;
    }

    public String getAccountType(){
        return accountType;
    }

    /**
     * type 1 sets up the settlement-account mode; any other value sets up the warehouse mode, and
     * count appears only in that mode's tip text.
     */
    public void initAllViews(int type,int count){
        if(type == 1) {
            ((TextView) instance.findViewById(R.id.tip)).setText("所选单据仅可进行统一结算，请选择统一的结算方式：");
            instance.findViewById(R.id.ll_account_type).setVisibility(View.VISIBLE);
            ((DropDownView) instance.findViewById(R.id.account)).setLabel("结算账户");
            ((Button)instance.findViewById(R.id.btn_cancel)).setText("取消");
            ((TextView) instance.findViewById(R.id.title)).setText("统一结算");
            // The close button is hidden here and the dialog is not cancelable, so in this mode it
            // can only be left through the layout's buttons.
            findViewById(R.id.close_btn).setVisibility(View.GONE);
        }else{
            findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
            ((TextView) instance.findViewById(R.id.tip)).setText("所选单据中有"+ count +"条单据未选择出库仓库，请为这些单据选择一个统一的出库仓库：");
            instance.findViewById(R.id.ll_account_type).setVisibility(View.GONE);
            ((DropDownView) instance.findViewById(R.id.account)).setLabel("出库仓库");
            ((Button)instance.findViewById(R.id.btn_cancel)).setText("跳过这些单据");
            ((TextView) instance.findViewById(R.id.title)).setText("出库仓库");
            // In warehouse mode the close button dismisses the static instance.
            findViewById(R.id.close_btn).setOnClickListener(v -> dismissDialog(v));
        }
    }

}
