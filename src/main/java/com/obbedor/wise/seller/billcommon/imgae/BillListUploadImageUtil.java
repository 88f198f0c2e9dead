/*
 * Drives the per-row action panel of a bill list: write-back, uploading a paper bill image, and
 * the image-source picker that follows. showContextPad with type 0 offers gallery, camera and
 * cancel. Any other type offers a write-back button, an upload button and cancel. The upload
 * button runs online, permission and edit checks in checkAndShowPad, then reopens the panel as
 * type 0. An image result from onActivityResult becomes an insert request built from busiInfo and
 * billType. On response the list activity reloads. setBusiInfo must precede any image result, and
 * setOnWriteBackCallBack must precede any write-back press.
 */
package com.obbedor.wise.seller.billcommon.imgae;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.UploadImageUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.views.ContentPad;

import java.util.Map;

import org.json.JSONObject;

/**
 * 单据列表中上传图片处理相关类
 */
public class BillListUploadImageUtil {
    private BaseListActivity activity;
    private ContentPad contentPad;
    private View contentView;
    private UploadImageUtil uploadUtil;
    private BusiInfo busiInfo;
    private String billType;
    /**
     * Invoked directly by writeBack with the row map, so it must be set first.
     */
    private OnWriteBackCallBack writeBackCallBack;

    public interface OnWriteBackCallBack{
        void onWriteBack(Map<String, Object> map);
    }

    public BillListUploadImageUtil(BaseListActivity activity, int requestCode, String billType) {
        this.activity = activity;
        this.billType = billType;

        uploadUtil = new UploadImageUtil(activity, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // this::uploadImage receives the two result strings from UploadImageUtil as longUrl and
        // shortUrl.
        uploadUtil.onActivityResult(requestCode, resultCode, data, this::uploadImage);
    }

    private void uploadImage(String longUrl, String shortUrl) {
        AsyncRequestUtil.getInstance().request(this::onUploadSuccess,
                SaleAndStorageBusiness.insertImgJson(busiInfo.getBusiId(), busiInfo.getBusiNo(), billType,
                        busiInfo.getBranchId(), busiInfo.getCreateUserId(), longUrl, shortUrl), APPUrl.URL_INSERT_UPLOADIMAGE);
    }

    /**
     * The response body is not inspected. A toast is shown and reLoad refreshes the list so the
     * new image appears.
     */
    private void onUploadSuccess(JSONObject object) {
        AndroidUtil.showToastMessage(activity, "图片上传成功", Toast.LENGTH_LONG);
        activity.reLoad();
    }


    /**
     * map is handed to the write-back callback. pos is only passed along when checkAndShowPad
     * reopens the panel.
     */
    public void showContextPad(final Map<String, Object> map, final int type, final int pos) {
        contentPad = new ContentPad(activity);
        if (type == 0) {
            //弹出选择上传图片或者拍照
            contentPad.addButton("从图库选择", R.drawable.btn_select_photo, this::pickFromGallery, R.color.white);
            contentPad.addButton("拍照", R.drawable.btn_select_photo, this::takePhoto, R.color.white);
            contentPad.addButton("取消", R.drawable.btn_cancel, this::cancelPad, R.color.text_color_two);
        } else {
            String writeBackStr = "作废";
            // The label becomes 关闭订单 only when billType is "101" or "31" and product type is 51 or
            // 0. For example, billType "31" with product type 2 keeps 作废. billType must be
            // non-null on this branch.
            if ((billType.equals("101") || billType.equals("31"))
                    && (BusiUtil.getProductType() == 51 || BusiUtil.getProductType() == 0)) {
                writeBackStr = "关闭订单";
            }
            contentPad.addButton(writeBackStr, R.drawable.btn_select_photo, view -> writeBack(map, view), R.color.red);
            // The upload button does not go straight to the picker; it first runs the checks in
            // checkAndShowPad.
            contentPad.addButton("上传纸质单据", R.drawable.btn_select_photo, view -> checkAndShowPad(map, pos, view), R.color.text_color_six);
            contentPad.addButton("取消", R.drawable.btn_cancel, this::dismissPad, R.color.text_color_two);
        }

        contentView = contentPad.setup();
        activity.runOnUiThread(this::showPadWindow);
        contentPad.setOutsideTouchEnable(true);
    }

    //从图库选择
    private void pickFromGallery(View v) {
        contentPad.hidden();
        uploadUtil.startPhotoActivity();
    }

    private void takePhoto(View v){
        contentPad.hidden();
        uploadUtil.startCameraActivity();
    }

    //取消上传图片
    private void cancelPad(View v) {
        contentPad.hidden();
    }

    private void writeBack(Map map, View view) {
        contentPad.hidden();
        writeBackCallBack.onWriteBack(map);
    }

    private void checkAndShowPad(Map map, int pos, View view) {
        // Hiding first means the panel closes even when a check below fails and only a toast is
        // shown.
        contentPad.hidden();
        // Checks run in order: online mode, add permission on buyReturnMenuId, then
        // LoginActivity.IsCanEditData. The first failure shows its message and stops.
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToast(activity.getString(R.string.notOnline_pattern));
            return;
        }
        if (!BusiUtil.getPermByMenuId(BaseActivity.buyReturnMenuId, BusiUtil.PERM_ADD)) {
            AndroidUtil.showToast(activity.getString(R.string.no_perm));
            return;
        }
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToast(activity.getString(R.string.balance_sob_no_edit));
            return;
        }
        // Reopens as the gallery, camera and cancel panel for the same row.
        showContextPad(map, 0, pos);
    }

    //隐藏Pad
    private void dismissPad(View v) {
        contentPad.hidden();
    }

    //显示上传图片、拍照窗口
    private void showPadWindow() {
        // Builds full-width, bottom-aligned, non-focusable panel parameters and adds the latest
        // contentView with its background at alpha 140 of 255.
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        wmParams.gravity = Gravity.BOTTOM;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        int alpha = 140;// 背景透明度
        contentView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(alpha); // 设置背景的透明度
        windowManager.addView(contentView, wmParams);
    }

    public void setOnWriteBackCallBack(OnWriteBackCallBack callBack) {
        writeBackCallBack = callBack;
    }

    public void setBusiInfo(BusiInfo busiInfo) {
        this.busiInfo = busiInfo;
    }
}
