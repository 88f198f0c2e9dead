/*
 * Lets the user choose how much bill history to sync offline, using a seek bar of up to 6 steps
 * where each step is half a month. Moving the bar refreshes the month label or, at zero, swaps in
 * a no-bill message. Confirming dismisses the dialog and then calls the listener given to
 * setOnClickStartSyncListener, which can read the chosen span in days from getSelectMonth.
 * Cancelling turns offline sync off, shows a toast and, if the context implements INewFunction,
 * asks it to show its notification.
 */
package com.obbedor.wise.seller.activity.sync.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.newfunction.INewFunction;
import com.obbedor.wise.seller.activity.sync.SynchronyUtil;

/**
 * Description:该弹窗用于用户根据自己的需求选择需要同步的账务信息月数
 */
public class SyncSelectCountDialog extends SyncBaseDialog implements View.OnClickListener {
    /**
     * Seek bar step from 0 up to 6; each step is 15 days, so the default of 2 is one month.
     */
    private int selectCount;//当前选取的条数
    private View.OnClickListener startSyncListener;//开始同步的回调

    @Override
    protected void initView() {
        setContentView(getLayoutInflater().inflate(R.layout.dialog_sync_select_count, null));
    }

    private NumTipSeekBar monthSelector;
    private LinearLayout cancelLayout;
    private LinearLayout beginSyncLayout;
    private LinearLayout hasBillLayout;
    private TextView monthText;
    private TextView noBillText;

    public SyncSelectCountDialog(Context context) {
        super(context);
        // bindViews needs the views of dialog_sync_select_count, so the content view must be in
        // place before this call.
        bindViews();
    }

    private void bindViews() {
        monthSelector = findViewById(R.id.ntsb_month_selector);
        monthSelector.setMaxProgress(6);
        // Starts at step 2, one month, and the label is filled from it further down.
        selectCount = 2;
        monthSelector.setSelectProgress(selectCount);

        // The lambda parameter shadows the field; updateSelectCount is what copies the new step
        // into the field.
        monthSelector.setOnProgressChangeListener((selectCount) -> {
            updateSelectCount(selectCount);
        });

        beginSyncLayout = findViewById(R.id.ll_begin_sync);
        beginSyncLayout.setOnClickListener(this);
        cancelLayout = findViewById(R.id.ll_cancel);
        cancelLayout.setOnClickListener(this);

        hasBillLayout = findViewById(R.id.ll_has_bill);
        monthText = findViewById(R.id.tv_month);
        monthText.setText(getMonthLabel());
        noBillText = findViewById(R.id.tv_no_bill);
    }

    /**
     * 用于更新条数
     */
    private void updateSelectCount(int selectCount) {
        this.selectCount = selectCount;
        if (this.selectCount == 0) {  //0的时候需要进行展示不同的视图
            hasBillLayout.setVisibility(View.GONE);
            noBillText.setVisibility(View.VISIBLE);
        } else {
            hasBillLayout.setVisibility(View.VISIBLE);
            noBillText.setVisibility(View.GONE);
            monthText.setText(getMonthLabel());
        }
    }

    /**
     * Even steps map to whole months (2 gives "1", 6 gives "3"); odd steps fall to the default,
     * e.g. 3 gives 0.5 * 3, which is "1.5".
     */
    private String getMonthLabel() {
        String month;
        switch (selectCount) {
            case 0:
                month = "0";
                break;
            case 2:
                month = "1";
                break;
            case 4:
                month = "2";
                break;
            case 6:
                month = "3";
                break;
            default:
                month = Double.toString(0.5 * selectCount);
                break;
        }
        return month;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int i = view.getId();
        if (i == R.id.ll_begin_sync) {
            dismiss();
            // The dialog closes before the listener runs; with no listener set, confirm only
            // closes it.
            if (startSyncListener != null)
                startSyncListener.onClick(view);
        } else if (i == R.id.ll_cancel) {
            Toast toast = Toast.makeText(getMContext(), "离线同步已关闭", Toast.LENGTH_LONG);
            toast.show();
            if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
                VdsAgent.showToast(toast);
            }
            SynchronyUtil.setOpenSync(getMContext(), false);
            if (getMContext() instanceof INewFunction) {
                ((INewFunction) getMContext()).showNotification();
            }
            dismiss();
        }
    }

    /**
     * 设置进行同步操作的回调
     */
    public void setOnClickStartSyncListener(View.OnClickListener listener) {
        startSyncListener = listener;
    }

    /**
     * 获取同步数量的结果
     */
    public String getSelectMonth() {
        // Returns days, not months: 15 per step, so step 2 gives "30" and step 6 gives "90".
        return Integer.toString(selectCount * 15);
    }
}
