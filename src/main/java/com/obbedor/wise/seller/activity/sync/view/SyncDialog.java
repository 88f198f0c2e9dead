/*
 * Shows a sync progress dialog with a rotating tip image and a status line. Once initView has run,
 * the state methods update the text through login, packing, downloading and extraction.
 * changeStateWhenFinish stops the rotation, shows the done image and dismisses the dialog after
 * 1.5 seconds.
 */
package com.obbedor.wise.seller.activity.sync.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.util.Locale;

/**
 * Sync窗口
 */
public class SyncDialog extends SyncBaseDialog {
    private TextView tipText;
    private ImageView tipImage;

    public SyncDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        setContentView(getLayoutInflater().inflate(R.layout.dialog_sync, null));
        tipText = (TextView) findViewById(R.id.tv_sync_tip);
        tipImage = (ImageView) findViewById(R.id.iv_sync_tip);

        Animation rotate = AnimationUtils.loadAnimation(this.getContext(), R.anim.tip);
        // The linear interpolator keeps the rotation speed constant instead of easing at each
        // turn.
        rotate.setInterpolator(new LinearInterpolator());
        tipImage.startAnimation(rotate);
    }

    /**
     * This and the other state methods without a null check assume initView has already set
     * tipText and tipImage.
     */
    public void changeStateWhenRequestBillCount() {
        tipText.setText("正在登录，请稍后...");
    }

    public void changeUnPackageProgress(int complete) {
        if (tipText != null) {
            // %d%% prints the percent sign after the number, so 40 becomes "已完成40%".
            tipText.setText(String.format(Locale.getDefault(), "正在打包数据，已完成%d%%", complete));
        }
    }

    public void changeDownloadProgress(int complete) {
        if (tipText != null) {
            tipText.setText(String.format(Locale.getDefault(), "正在同步数据，已完成%d%%", complete));
        }
    }

    public void changeStateWhenExtractData() {
        tipText.setText("正在解压数据，请稍候...");
    }

    public void changeStateWhenFinish() {
        // The animation is cleared before the image swap so the finished icon is not left
        // spinning.
        tipImage.clearAnimation();
        tipImage.setImageResource(R.drawable.synced_tip);
        tipText.setText("同步成功！");
        // Posting on tipText runs closeDialog on the UI thread 1500 ms later, so the success text
        // stays visible briefly before dismissal.
        tipText.postDelayed(this::closeDialog, 1500L);
    }

    private void closeDialog() {
        this.dismiss();
    }
}
