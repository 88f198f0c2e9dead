/*
 * Helpers for sharing images to WeChat Moments through ShareSDK. getUrisForSharingToPYQ turns
 * image URLs into file URIs, downloading each into the product photo cache unless a copy named by
 * the URL's MD5 already exists. Two static checks scan installed packages for a messaging client
 * by package name. shareToPYQ, the only instance method, sends a bitmap through the shared
 * singleton, whose handler receives the failure message.
 */
package com.obbedor.app.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.wise.seller.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okio.Okio;
import okio.Sink;

public class ShareUtil {
    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, so that thread
     * must have one, usually the main thread.
     */
    private Handler handler = new Handler();
    private static ShareUtil instance = null;

    private ShareUtil() {
    }

    /**
     * Double-checked lazy creation, locking on AsyncRequestUtil's class object.
     */
    public static ShareUtil getInstance() {
        if (instance == null) {
            synchronized (AsyncRequestUtil.class) {
                if (instance == null) {
                    instance = new ShareUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 取得可分享到朋友圈的Uri列表
     */
    public static ArrayList<Uri> getUrisForSharingToPYQ(ArrayList<String> urls) {
        ArrayList<Uri> uris = new ArrayList<Uri>();

        // Yields one URI per input URL in the same order, whether or not its download succeeded.
        for (String url:urls) {
            String localFileName = "";
            try {
                // Naming the cache file by the URL's MD5 maps the same URL to the same file, so it
                // is fetched only once.
                localFileName = MD5.md5(url)+".jpg";
            } catch (Exception e) {
                e.printStackTrace();
            }

            File localFile = new File(FileUtil.getProductPhotoCachePath(), localFileName);

            if (!localFile.exists()) {//不存在则从指定路径下载文件
                try {
                    AsyncImageLoader.newDir(FileUtil.getProductPhotoCachePath());
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    OkHttpClient client = new OkHttpClient();
                    File saveFile = new File(FileUtil.getProductPhotoCachePath(), localFileName);
                    // Blocking request on the calling thread, so callers must be off the UI
                    // thread, where Android rejects network access.
                    Response response = client.newCall(request).execute();
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response.code());
                        }
                        Sink sink = Okio.sink(saveFile);
                        try {
                            // Streams the body straight into the file; the finally blocks close
                            // the sink and then the body even when writing fails.
                            response.body().source().readAll(sink);
                        } finally {
                            sink.close();
                        }
                    } finally {
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes any partly written file so a later call downloads again instead of
                    // reusing a broken cache entry.
                    localFile.delete();
                }
            }

            Uri uri = Uri.fromFile(localFile);
            uris.add(uri);
        }

        return uris;
    }

    /**
     * 判断微信客户端是否可用
     *
     * @param context 上下文参数
     */
    public static boolean isWXAvailable(Context context) {
        // Compares each package name with an exact string; a null list counts as not installed.
        List<PackageInfo> pinfo = context.getPackageManager()
                .getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断QQ客户端是否可用
     */
    public static boolean isQQClientAvailable(Context context) {
        // Same scan as isWXAvailable, with a different package name.
        List<PackageInfo> pinfo = context.getPackageManager()
                .getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }


    public void shareToPYQ(final Activity activity, Bitmap bitmap){
        // ShareSDK is initialised with this activity before any platform lookup.
        ShareSDK.initSDK(activity);
        WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
        // share type 2: image
        sp.setShareType(2);
        sp.setImageData(bitmap);
        final Platform wechatPlatform = ShareSDK.getPlatform(activity,
                WechatMoments.NAME);

        // Without a usable client a long toast is shown and nothing is shared.
        if ( !wechatPlatform.isClientValid()){
            AndroidUtil.showToastMessage(activity, activity.getString(R.string.wechat_client_inavailable), Toast.LENGTH_LONG);
            return;
        }
        wechatPlatform.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                // Failure is reported by sending a message with key "msg" to the singleton's
                // handler, which delivers it on that handler's thread.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("msg", "分享失败");
                msg.setData(data);
                // The stored authorization is cleared after an error and after completion alike.
                wechatPlatform.removeAccount();
                handler.sendMessage(msg);
                LogUtil.d("123321", "分享失败");
            }

            @Override
            public void onComplete(Platform arg0, int arg1,
                                   HashMap<String, Object> arg2) {
                wechatPlatform.removeAccount();
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {

            }
        });
        // Returns at once; the outcome arrives later through the listener above.
        wechatPlatform.share(sp);

    }




}
