/*
 * Lets the user edit a share text and post it to Sina Weibo or QZone through ShareSDK, with the
 * target chosen by the "WEIBOTYPE" intent extra. onShareClick checks that the text is not empty,
 * shows a progress bar and calls the matching share method. That method sets the platform
 * parameters and a listener. Success and error callbacks build a Message carrying a "msg" text and
 * post it to ResultHandler, which closes the progress bar and shows an alert whose confirm button
 * finishes the activity. A successful share also completes a points task when points are enabled.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.IntegralBusiness;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;

public class ShareActivity extends BaseActivity{
    /**
     * Pre-filled in initView with one of two tip strings, chosen by product type; its text at
     * click time is the share content.
     */
    private EditText shareContentEdit;

    /**
     * Created in initView on the main thread, so it runs handleMessage there, whichever thread the
     * SDK listener callbacks use.
     */
    private ResultHandler resultHandler;

    private IntegralBusiness integralBusiness = null;

    /**
     * Set by prepareShareImage to the local JPEG used by the Sina share; it becomes null if
     * writing that file fails.
     */
    private String imagePath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);
    	initView();
    }

    private void initView() {
        integralBusiness = new IntegralBusiness(this);
        final TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        shareContentEdit = (EditText) findViewById(R.id.share_content);

        if(1 == BusiUtil.getProductType()){
            shareContentEdit.setText(this.getResources().getString(R.string.manystore_weibo_tip));
        }else {
            shareContentEdit.setText(this.getResources().getString(R.string.weibo_tip));
        }

        resultHandler = new ResultHandler();
        // The same value decides both the title here and the share target in onShareClick, because
        // the click lambda captures it.
        String weiboType = getIntent().getStringExtra("WEIBOTYPE"); //sina：新浪微博 qzone：QQ空间
        if ("sina".equals(weiboType)) {
            titleBarView.setTitle("新浪微博分享");
        } else if ("qzone".equals(weiboType)) {
            titleBarView.setTitle("QQ空间分享");
        }
        titleBarView.setBtnRightFirst(R.drawable.search_finish, v -> onShareClick(weiboType,v), "分享");
    }

    private void onShareClick(String weiboType,View view){
        String shareContent = shareContentEdit.getText().toString();
        // An empty text stops here with an alert, before the progress bar is shown.
        if (shareContent == null || "".equals(shareContent)) {
            this.alert("分享内容不能为空");
            return;
        }
        //开始分享
        sendMessageToActivity("正在分享,请稍后...", MessageType.SHOW_PROGRESS_BAR);
        if ("sina".equals(weiboType)) {
            shareToSina(shareContent);
        } else if ("qzone".equals(weiboType)) {
            shareToQZone(shareContent);
        }
    }

    /**
     * 准备分享图片
     *
     */
    private void prepareShareImage() {
        // Uses external storage when it is mounted and its directory exists, and otherwise the
        // app's private files directory; either way the file name is fixed.
        try {
            // 输出图片
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().exists()) {
                imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/weibo_image_new.jpg";
            }else{
                imagePath = getApplication().getFilesDir().getAbsolutePath() + "/weibo_image_new.jpg";
            }

            File imageFile = new File(imagePath);
            // The image is written only when the file is missing, so later shares reuse the JPEG
            // written the first time.
            if (!imageFile.exists()) {
                imageFile.createNewFile();
                //获取bitmap位图的资源
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.weibo_image);
                FileOutputStream fos = new FileOutputStream(imageFile);
                // JPEG at quality 100, the highest setting of Bitmap.compress.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // 关闭流
                fos.flush();
                fos.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure, including a failed decode or write, deletes the possibly partial file,
            // so the next call writes it again instead of reusing a broken one.
            if (imagePath != null && imagePath.length() > 0) {
                new File(imagePath).delete();
            }
            // With a null path, the Sina share goes out without a local image.
            imagePath = null;
        }
    }

    @Override
    public void onDestroy() {
        try{
            // Wrapped in try/catch so an SDK failure while stopping cannot keep super.onDestroy
            // from running.
            ShareSDK.stopSDK(this);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    class ResultHandler extends Handler {
        public ResultHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message posted here carries its alert text under the "msg" key in its data
            // bundle.
            String alertMsg = msg.getData().getString("msg");
            sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
            // The alert's confirm button finishes the activity, so each completed or failed share
            // ends the screen.
            alert(alertMsg,"确定",(dialog, which) -> onConfirm(dialog,which));
        }
        private void onConfirm(DialogInterface dialog, int which){
            finish();
        }
    }

    private void shareToSina(String Content) {
        // The SDK is initialised before the image is prepared and before the platform object is
        // fetched.
        ShareSDK.initSDK(this);
        prepareShareImage();
        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        // The fixed site address is appended directly to the user's text, with no separator.
        sp.text = Content + "http://m.shop-app.example";
        sp.imagePath = imagePath;

        Platform sinaPlatform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        sinaPlatform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                String alertMsg = "分享失败";
                // An error message containing "repeat" gets a specific text for content that was
                // already shared; all other errors get the generic failure text.
                if (arg2.getMessage() != null && arg2.getMessage().indexOf("repeat") > -1) {
                    alertMsg = "分享失败:该内容您已分享";
                }
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("msg", alertMsg);
                msg.setData(data);
                // The platform account is removed in both onError and onComplete before the result
                // is reported.
                sinaPlatform.removeAccount();
                resultHandler.sendMessage(msg);
            }
            @Override
            public void onComplete(Platform arg0, int arg1,
                                   HashMap<String, Object> arg2) {
                //分享工作也要调接口获取积分
                if(1 == BusiUtil.canOperatePoints()){
                    try {
                        integralBusiness.overTask("49");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("msg", "分享成功");
                msg.setData(data);
                sinaPlatform.removeAccount();
                resultHandler.sendMessage(msg);
            }
            // A cancel posts no message, so no alert appears and the activity stays open;
            // onRestart closes the progress bar when the screen comes back into view.
            @Override
            public void onCancel(Platform arg0, int arg1) {
            }
        });
        sinaPlatform.share(sp);
    }

    private void shareToQZone(String Content) {
        ShareSDK.initSDK(this);
        // Unlike the Sina share, QZone takes a remote image URL, so prepareShareImage is not
        // called on this path.
        QZone.ShareParams qzone = new QZone.ShareParams();
        // The title depends on product type, the same check that chose the tip text in initView.
        if(1 == BusiUtil.getProductType())
            qzone.title = "智慧商贸进销存连锁版";
        else
            qzone.title = "智慧商贸进销存";
        qzone.titleUrl = "http://m.shop-app.example";
        qzone.text = Content;
        qzone.imageUrl = "http://shop-app.example/TempImages/seller_weibo_image.jpg";
        qzone.comment = "";
        qzone.site = "智慧商贸进销存";
        qzone.siteUrl = "http://m.shop-app.example";

        Platform qzonePlatform = ShareSDK.getPlatform(this, QZone.NAME);
        qzonePlatform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                String errorMsg = arg2.getMessage();
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("msg", "分享失败");
                msg.setData(data);
                qzonePlatform.removeAccount();
                resultHandler.sendMessage(msg);
            }
            @Override
            public void onComplete(Platform arg0, int arg1,
                                   HashMap<String, Object> arg2) {
                //分享工作也要调接口获取积分
                if(1 == BusiUtil.canOperatePoints()){
                    try {
                        integralBusiness.overTask("49");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("msg", "分享成功");
                msg.setData(data);
                qzonePlatform.removeAccount();
                resultHandler.sendMessage(msg);
            }
            @Override
            public void onCancel(Platform arg0, int arg1) {
            }
        });
        qzonePlatform.share(qzone);
    }

    /**
     * Closes any progress bar left open when the user returns to this screen, for example after a
     * cancelled share.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
    }

}
