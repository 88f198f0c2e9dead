/*
 * Shows an image-source panel on a bill's detail page, then records the chosen image on the server
 * against that bill. showContextPad always offers gallery, camera and cancel, with no online-mode
 * check. When an image result comes back through onActivityResult, uploadImage sends an insert
 * request built from busiInfo, billType and both result strings. On response, onUploadSuccess
 * shows a toast and passes the strings to the caller's callback. setBusiInfo must be called before
 * any image result arrives, since uploadImage reads busiInfo directly.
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
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.UploadImageUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.views.ContentPad;

import org.json.JSONObject;

/**
 * 详情页上传新图片相关操作
 */
public class BillDetailUploadImageUtil {
    private BaseActivity activity;
    private ContentPad contentPad;
    private View contentView;
    private UploadImageUtil uploadUtil;
    /**
     * Set only through setBusiInfo; supplies the bill ids sent with each image insert.
     */
    private BusiInfo busiInfo;
    private String billType;

    public interface OnSaveImageToBill{
        void onSuccess(String photoUrl, String photoName);
    }

    public BillDetailUploadImageUtil(BaseActivity activity, int requestCode, String billType) {
        this.activity = activity;
        this.billType = billType;

        uploadUtil = new UploadImageUtil(activity, requestCode);
    }

    /**
     * The request body comes from insertImgJson with the bill's id, number, branch and creator
     * plus billType and both URLs. The lambda captures the callback and URLs so the response
     * handler can forward them.
     */
    private void uploadImage(OnSaveImageToBill saveImageToBill, String longUrl, String shortUrl) {
        AsyncRequestUtil.getInstance().request(jsonObject -> onUploadSuccess(saveImageToBill, longUrl, shortUrl, jsonObject),
                SaleAndStorageBusiness.insertImgJson(busiInfo.getBusiId(), busiInfo.getBusiNo(), billType,
                        busiInfo.getBranchId(), busiInfo.getCreateUserId(), longUrl, shortUrl), APPUrl.URL_INSERT_UPLOADIMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, OnSaveImageToBill saveImageToBill) {
        // The lambda adapts UploadImageUtil's two-string result to uploadImage, keeping the
        // caller's callback for use after the network response.
        uploadUtil.onActivityResult(requestCode, resultCode, data,
                (longUrl, shortUrl) -> uploadImage(saveImageToBill, longUrl, shortUrl));
    }

    /**
     * The callback receives longUrl and shortUrl in that order, matching its (photoUrl, photoName)
     * parameters by position.
     */
    private void onUploadSuccess(OnSaveImageToBill saveImageToBill, String longUrl, String shortUrl, JSONObject object) {
        // The response object is not read. Whenever request invokes this handler, the toast shows
        // and the callback fires.
        AndroidUtil.showToastMessage(activity, "图片上传成功", Toast.LENGTH_LONG);
        saveImageToBill.onSuccess(longUrl, shortUrl);
    }

    /**
     * Each call makes a new ContentPad and replaces the stored pad and view, so the handlers below
     * act on the most recent one.
     */
    public void showContextPad() {
        contentPad = new ContentPad(activity);

        //弹出选择上传图片或者拍照
        contentPad.addButton("从图库选择", R.drawable.btn_select_photo, this::pickFromGallery, R.color.white);
        contentPad.addButton("拍照", R.drawable.btn_select_photo, this::takePhoto, R.color.white);
        contentPad.addButton("取消", R.drawable.btn_cancel, this::dismissPad, R.color.text_color_two);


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
    //隐藏Pad
    private void dismissPad(View v) {
        contentPad.hidden();
    }

    //显示上传图片、拍照窗口
    private void showPadWindow() {
        // Same window setup as the panels in the other two classes: full width, bottom gravity, no
        // focus, background alpha 140 of 255.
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

    public void setBusiInfo(BusiInfo busiInfo) {
        this.busiInfo = busiInfo;
    }
}
