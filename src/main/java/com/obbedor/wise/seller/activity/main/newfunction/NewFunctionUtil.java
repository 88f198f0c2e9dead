/*
 * Shows modal dialogs for a feature guide, an update prompt, a registration tip and a promotional
 * image. Some methods take an activity, but sizes, click handlers and the promotion go through the
 * static BaseActivity.baseAct and baseContext, so those must refer to a live activity when a
 * dialog is built or tapped. BusiUtil.getProductType picks layouts, colours and extra handlers in
 * several places. The guide and the promotion are skipped while BaseActivity.login_flag is true.
 * The promotion also keeps a per-user show count and timestamp in shared preferences.
 */
package com.obbedor.wise.seller.activity.main.newfunction;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.common.UpdateActivity;
import com.obbedor.wise.seller.activity.help.HelpCenterActivity;
import com.obbedor.wise.seller.activity.login.LoginUtil;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.h5.PageUtils;

import java.util.Date;

/**
 * Static helpers that build modal dialogs, mostly on BaseActivity.baseAct. Each uses
 * requestWindowFeature(Window.FEATURE_NO_TITLE), which drops the title bar. None can be closed
 * by back or an outside touch, only by its own buttons.
 */
public class NewFunctionUtil {
    /**
     * As showNewFunction(activity, impl); loginTime is the login count that led here (the home
     * screens show the guide on the second login) and does not change the guide.
     */
    public static void showNewFunction(final BaseActivity activity, final INewFunction impl, int loginTime) {
        showNewFunction(activity, impl);
    }

    /**
     * Product types 1, 2 and 51 each have their own layout, and any other value uses new_function.
     * The close icon and the confirm button run the same callbacks on impl before dismissing, so
     * the caller's follow-up steps run however the guide is left.
     */
    public static void showNewFunction(final BaseActivity activity, final INewFunction impl) {
        if (!BaseActivity.login_flag) {
            LayoutInflater inflater = activity.getLayoutInflater();
            int newfunctionLayout = R.layout.new_function;
            if (BusiUtil.getProductType() == 1) {
                newfunctionLayout = R.layout.new_function_chain;
            } else if (BusiUtil.getProductType() == 2) {
                newfunctionLayout = R.layout.new_function_free;
            } else if (BusiUtil.getProductType() == 51) {
                newfunctionLayout = R.layout.new_function_order;
            }
            View newfunctionView = inflater.inflate(newfunctionLayout, null);
            final Dialog newfunctionDialog = new Dialog(activity, R.style.dialog);
            newfunctionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            newfunctionDialog.setContentView(newfunctionView);
            newfunctionDialog.setCanceledOnTouchOutside(false);
            newfunctionDialog.setCancelable(false);
            // Gravity.TOP pins the dialog to the top of the screen; the Gravity.CENTER used in
            // the other dialogs centers them.
            newfunctionDialog.getWindow().getAttributes().gravity = Gravity.TOP;
            // The division by 100 is integer division and comes first. For example, a 1080 x 2340
            // px screen gives 10*95 = 950 px wide and 23*90 = 2070 px tall. Sizes come from
            // BaseActivity.baseAct, not from the activity passed in.
            newfunctionDialog.getWindow().getAttributes().width = (AndroidUtil.getScreenWidth(BaseActivity.baseAct) / 100) * 95;
            newfunctionDialog.getWindow().getAttributes().height = (AndroidUtil.getScreenHeight(BaseActivity.baseAct) / 100) * 90;
            ImageView closeBtn = (ImageView) newfunctionView.findViewById(R.id.close_btn);
            closeBtn.setOnClickListener(v -> onNewFunctionClose(impl, newfunctionDialog, v));
            TextView newFunctionOK = (TextView) newfunctionView.findViewById(R.id.confirm_btn);
            newFunctionOK.setOnClickListener(v -> onNewFunctionConfirm(impl, newfunctionDialog, v));
            // Only product type 2 recolours the confirm text green.
            if (BusiUtil.getProductType() == 2) {
                newFunctionOK.setTextColor(Color.rgb(95, 160, 95));
            }
            newfunctionDialog.show();
        }
    }

    /**
     * impl.showMobilePay runs before impl.setOnlineStoreDialog, then the guide closes;
     * onNewFunctionConfirm does exactly the same.
     */
    private static void onNewFunctionClose(INewFunction impl, Dialog newfunctionDialog, View v) {
        impl.showMobilePay();
        impl.setOnlineStoreDialog();
        newfunctionDialog.dismiss();
    }

    private static void onNewFunctionConfirm(INewFunction impl, Dialog newfunctionDialog, View v) {
        impl.showMobilePay();
        impl.setOnlineStoreDialog();
        newfunctionDialog.dismiss();
    }

    /**
     * Product type 51 gets its own layout plus a tv_free_tip link to the help center. The close
     * icon skips updating and continues through LoginUtil.startNext. The no and yes buttons differ
     * only in the UpdateType they pass, 1 or 2. isFromSplash is forwarded unchanged to
     * UpdateActivity.
     */
    public static void showUpdateDialog(final BaseActivity activity, final boolean isFromSplash) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(51 == BusiUtil.getProductType() ? R.layout.update_tip_dialog_order
                : R.layout.update_tip_dialog, null);
        final Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(v -> onUpdateDialogClose(dialog, v));
        TextView alertBtnNo = (TextView) dialogView.findViewById(R.id.alert_btn_no);
        alertBtnNo.setOnClickListener(v -> onUpdateNoClick(isFromSplash, dialog, v));
        TextView alertBtnYes = (TextView) dialogView.findViewById(R.id.alert_btn_yes);
        alertBtnYes.setOnClickListener(v -> onUpdateYesClick(isFromSplash, dialog, v));
        if (51 == BusiUtil.getProductType()) {
            dialogView.findViewById(R.id.tv_free_tip).setOnClickListener(v -> onFreeTipClick(v));
        }
        dialog.show();
    }

    private static void onUpdateDialogClose(Dialog dialog, View v) {
        // For product type 51 the pending-order count is set to 0 on close, so the update buttons'
        // order check reads 0 until something sets it again.
        if (51 == BusiUtil.getProductType()) {
            UserLoginInfo.getInstances().setNeedHandleOrderCount(0);
        }
        LoginUtil.startNext();
        dialog.dismiss();
    }

    /**
     * While any orders are pending, no update starts. An alert shows the count in red HTML, and
     * its button continues through LoginUtil.startNext. Otherwise UpdateActivity opens with
     * UpdateType 1. The prompt is dismissed in both cases.
     */
    private static void onUpdateNoClick(boolean isFromSplash, Dialog dialog, View v) {
        if (UserLoginInfo.getInstances().getNeedHandleOrderCount() > 0) {
            BaseActivity.baseAct.alert("尚有 <font color='red'>" + UserLoginInfo.getInstances().getNeedHandleOrderCount() + "个待处理网店订单</font>" + "待处理，请处理完成后再重新登录进行升级。", "存在待处理的网店订单", "前往处理", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog2, int which) {
                    LoginUtil.startNext();
                }
            }, true, true);
        } else {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.baseContext, UpdateActivity.class);
            intent.putExtra("UpdateType", 1);
            intent.putExtra("IsFromSplash", isFromSplash);
            BaseActivity.baseAct.startActivity(intent);
        }
        dialog.dismiss();
    }

    /**
     * Same as onUpdateNoClick, except that UpdateActivity receives UpdateType 2.
     */
    private static void onUpdateYesClick(boolean isFromSplash, Dialog dialog, View v) {
        if (UserLoginInfo.getInstances().getNeedHandleOrderCount() > 0) {
            BaseActivity.baseAct.alert("尚有 <font color='red'>" + UserLoginInfo.getInstances().getNeedHandleOrderCount() + "个待处理网店订单</font>" + "待处理，请处理完成后再重新登录进行升级。", "存在待处理的网店订单", "前往处理", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog2, int which) {
                    LoginUtil.startNext();
                }
            }, true, true);
        } else {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.baseContext, UpdateActivity.class);
            intent.putExtra("UpdateType", 2);
            intent.putExtra("IsFromSplash", isFromSplash);
            BaseActivity.baseAct.startActivity(intent);
        }
        dialog.dismiss();
    }

    private static void onFreeTipClick(View v) {
        Intent intent = new Intent(BaseActivity.baseContext, HelpCenterActivity.class);
        intent.putExtra("HelpUrl", "https://www.yuque.com/example-user/help/upgrade");
        BaseActivity.baseAct.startActivity(intent);
    }

    public static void showNoRegisterTipDialog(final BaseActivity activity) {
        View noRegisterTipDialogView = activity.getLayoutInflater().inflate(R.layout.no_register_tip_dialog, null);
        final Dialog noRegisterTipDialog = new Dialog(activity, R.style.dialog);
        noRegisterTipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noRegisterTipDialog.setContentView(noRegisterTipDialogView);
        noRegisterTipDialog.setCanceledOnTouchOutside(false);
        noRegisterTipDialog.setCancelable(false);
        noRegisterTipDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        TextView tvConfirm = (TextView) noRegisterTipDialogView.findViewById(R.id.tv_btn);
        tvConfirm.setOnClickListener(v -> onNoRegisterTipConfirm(noRegisterTipDialog, v));
        noRegisterTipDialog.show();
    }

    private static void onNoRegisterTipConfirm(Dialog noRegisterTipDialog, View v) {
        PageUtils.toDownloadQSM();
        noRegisterTipDialog.dismiss();
    }

    /**
     * On API 23 or later without the storage permission, the method only requests it with request
     * code 200 and shows nothing; the promotion is considered again only on a later call.
     * Otherwise imgUrl is loaded into the dialog with Picasso. The image is clickable only when
     * skipUrl is non-empty.
     */
    public static void showMainActivity(String actType, String imgUrl, final String skipUrl) {
        if (Build.VERSION.SDK_INT >= 23 && BaseActivity.baseAct.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            BaseActivity baseActivity = BaseActivity.baseAct;
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            baseActivity.requestPermissions(permissions, 200);
        } else if (!BaseActivity.login_flag) {
            // Shown at most 3 times per user and activity type, and at most once a day
            String actSPKey = actType.toLowerCase() + "_" + UserLoginInfo.getInstances().getUserId().toLowerCase() + "_ActivityShowTimes";
            String actSPLastShowTimeKey = actType.toLowerCase() + "_" + UserLoginInfo.getInstances().getUserId().toLowerCase() + "_ActivityLastShowTime";
            // Keys are lower-cased from actType and user id. For example, type Sale and user U7
            // give sale_u7_ActivityShowTimes and sale_u7_ActivityLastShowTime.
            int actShowTimes = BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, actSPKey, 0);
            if (actShowTimes < 3) {
                String lastShowTimeStr = BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, actSPLastShowTimeKey);
                // An empty stored time counts as never shown. Otherwise more than 86400000 ms (24
                // hours) must have passed: a promotion last shown at 09:00 can return after 09:00
                // the next day but not at 20:00 the same day.
                if (!StringUtil.isStringNotEmpty(lastShowTimeStr) || System.currentTimeMillis() - DateUtil.parseTimeStrToDate(lastShowTimeStr).getTime() > 86400000) {
                    // The count and timestamp are written before the dialog is built, so a showing
                    // counts even if the image later fails to load.
                    BusiUtil.setSharedPreferencesValue(BaseActivity.baseContext, actSPKey, actShowTimes + 1);
                    BusiUtil.setSharedPreferencesValue(BaseActivity.baseContext, actSPLastShowTimeKey, DateUtil.formatDateTime(new Date()));
                    new AsyncImageLoader(BaseActivity.baseAct, false);
                    View actView = BaseActivity.baseAct.getLayoutInflater().inflate(R.layout.layout_main_activity_view, null);
                    final Dialog actDialog = new Dialog(BaseActivity.baseAct, R.style.dialog);
                    actDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    actDialog.setContentView(actView);
                    actDialog.setCanceledOnTouchOutside(false);
                    actDialog.setCancelable(false);
                    actDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                    final ImageView activityIv = (ImageView) actView.findViewById(R.id.iv_activity);
                    AsyncImageLoader.loadImageByPicasso(activityIv, imgUrl, BaseActivity.baseContext);
                    ImageView closeBtn = (ImageView) actView.findViewById(R.id.close_btn);
                    closeBtn.setOnClickListener(v -> onActivityDialogClose(actDialog, v));
                    if (StringUtil.isStringNotEmpty(skipUrl)) {
                        activityIv.setOnClickListener(v -> onActivityImageClick(skipUrl, actDialog, v));
                    }
                    actDialog.show();
                }
            }
        }
    }

    private static void onActivityDialogClose(Dialog actDialog, View v) {
        actDialog.dismiss();
    }

    /**
     * Only URLs containing Activity/WebDetail get ContactId, UserId and GetSource=3 appended. They
     * are joined with & when the URL already has a ? and with ? otherwise. For example,
     * …/Activity/WebDetail?id=5 becomes
     * …/Activity/WebDetail?id=5&ContactId=…&UserId=…&GetSource=3. The resulting URL goes to
     * ProductPayActivity as the Url extra, then the dialog closes.
     */
    private static void onActivityImageClick(String skipUrl, Dialog actDialog, View v) {
        Intent intent = new Intent(BaseActivity.baseContext, ProductPayActivity.class);
        if (skipUrl.indexOf("Activity/WebDetail") > -1) {
            if (skipUrl.indexOf("?") > -1) {
                skipUrl = skipUrl + "&";
            } else {
                skipUrl = skipUrl + "?";
            }
            skipUrl = skipUrl + "ContactId=" + UserLoginInfo.getInstances().getContactId() + "&UserId=" + UserLoginInfo.getInstances().getUserId() + "&GetSource=3";
        }
        intent.putExtra("Url", skipUrl);
        BaseActivity.baseAct.startActivity(intent);
        actDialog.dismiss();
    }
}
