/*
 * Builds and shows a bottom button panel over the activity window so the user can pick an image
 * source while creating a bill, and hands the image result straight back to the caller.
 * showContextPad picks the button set from type, builds a fresh ContentPad, stores it and its view
 * in fields, and adds that view to the window on the UI thread. Each button handler hides the
 * stored pad before acting. Gallery and camera selections come back through onActivityResult,
 * which passes the two result strings from UploadImageUtil to the caller's callback without any
 * server request.
 */
package com.obbedor.wise.seller.billcommon.imgae;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.UploadImageUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.views.ContentPad;

/**
 * 创建单据时图片上传相关处理类
 */
public class BillAddUploadImageUtil {
    private BaseActivity activity;
    private ContentPad contentPad;
    private View contentView;
    private UploadImageUtil uploadUtil;
    /**
     * Read by deleteImage, so setOnCloseImageCallBack must be called before the delete button can
     * be pressed.
     */
    private OnCloseImageCallBack closeCallBack;
    private String tag;

    public interface OnCloseImageCallBack {
        void onClose();
    }

    public interface OnSaveImageToBill{
        void onSuccess(String photoUrl, String photoName);
    }

    /**
     * requestCode goes only to the UploadImageUtil built here; stag is kept in tag.
     */
    public BillAddUploadImageUtil(BaseActivity activity, int requestCode, String stag) {
        this.activity = activity;
        tag = stag;

        uploadUtil = new UploadImageUtil(activity, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, OnSaveImageToBill saveImageToBill) {
        // The two strings UploadImageUtil produces are passed unchanged, in order, to
        // saveImageToBill.onSuccess as photoUrl and photoName.
        uploadUtil.onActivityResult(requestCode, resultCode, data, saveImageToBill::onSuccess);
    }
    public void showContextPad(final int type) {
        // When not in online mode, a toast is shown and nothing is built, so contentPad and
        // contentView keep whatever the previous call left.
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToast("当前为兼容模式，不支持该操作");
            return;
        }
        contentPad = new ContentPad(activity);
        // Only type 0 gives gallery, camera and cancel; any other value, for example 1, gives
        // reupload, delete and cancel.
        if (type == 0) {
            //弹出选择上传图片或者拍照
            contentPad.addButton("从图库选择", R.drawable.btn_select_photo, this::pickFromGallery, R.color.white);
            contentPad.addButton("拍照", R.drawable.btn_select_photo, this::takePhoto, R.color.white);
            contentPad.addButton("取消", R.drawable.btn_cancel, this::cancelPad, R.color.text_color_two);
        } else {
            //重新上传
            contentPad.addButton("重新上传", R.drawable.btn_select_photo, this::reupload, R.color.text_color_six);
            //删除图片
            contentPad.addButton("删除", R.drawable.btn_select_photo, this::deleteImage, R.color.red);
            contentPad.addButton("取消", R.drawable.btn_cancel, this::dismissPad, R.color.text_color_two);
        }

        // setup must come before the window is added, because showPadWindow reads contentView.
        contentView = contentPad.setup();
        // The window is added through runOnUiThread; when already on the UI thread this runs at
        // once, before setOutsideTouchEnable below.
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

    //重新上传
    private void reupload(View v) {
        contentPad.hidden();
        // Builds and shows a new pad with type 0, so the online-mode check runs again.
        showContextPad(0);
    }
    private void deleteImage(View v){
        contentPad.hidden();
        closeCallBack.onClose();
    }

    //隐藏Pad
    private void dismissPad(View v) {
        contentPad.hidden();
    }

    //显示上传图片、拍照窗口
    private void showPadWindow() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The panel fills the window, is a panel window attached to the activity, and takes no key
        // focus.
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        wmParams.gravity = Gravity.BOTTOM;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Drawable alpha runs from 0 to 255, so 140 leaves the panel background about 55% opaque.
        int alpha = 140;// 背景透明度
        contentView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(alpha); // 设置背景的透明度
        windowManager.addView(contentView, wmParams);
    }

    public void setOnCloseImageCallBack(OnCloseImageCallBack callBack) {
        closeCallBack = callBack;
    }
}
