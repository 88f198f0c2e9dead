/*
 * Shows a promotional web page in a WebView, opened with a signed URL that carries the user's
 * contact id, name, a timestamp and an MD5 token. Navigation stays inside the WebView, except tel:
 * and alipays: links, which go to other apps. onPageStarted records the current URL in curUrl.
 * goBack and the back key use curUrl to choose between closing the activity, reloading a freshly
 * signed main page, or stepping back in history. Page script can call setShareData through the
 * SysClientJs bridge to put a share button in the title bar; checkTitle removes it on the next
 * navigation away. File inputs open an ACTION_GET_CONTENT chooser, and onActivityResult passes the
 * picked file back to the page.
 */
package com.obbedor.wise.seller.activity.marketing;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.FileUtils;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Date;

public class InfluenceActivity extends BaseActivity {

    private TitleBarView titleBar;
    private WebView webView;
    /**
     * Callback pair for page file uploads. onActivityResult answers whichever one is set with the
     * picked file, then clears both.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessages;

    /**
     * Signed entry URL. It is regenerated when backing out of an alipay page, so the token carries
     * a new timestamp. goBack compares curUrl with it to detect the main page.
     */
    private String mainPageUrl;

    private String curUrl = "";  //当前url
    /**
     * Set by setShareData to the page that asked for sharing; checkTitle compares navigations
     * against it.
     */
    private String contextUrl = "";  //用于分享的连接相关信息

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.influence_activity);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("慧推文");
        titleBar.setBtnLeftOnClickListener((v) -> {
            goBack();
        });

        webView = (WebView) findViewById(R.id.webView);
        // Built before initWebView, because goBack later compares URLs with this exact string.
        mainPageUrl = generateMainPageUrl();
        LogUtil.d("推文助手url", mainPageUrl);
        initWebView(mainPageUrl);
    }

    private String generateMainPageUrl() {
        // Milliseconds since the epoch. The same value goes into both the hash input and the time
        // parameter, so the two always match.
        long time = new Date().getTime();
        String token = "";
        // If hashing throws, the token stays an empty string and the URL is still built and
        // returned.
        try {
            token = MD5.md5("TOKEN_SALT_PLACEHOLDER" + time
                    + UserLoginInfo.getInstances().getContactId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: with contact id 42 and time T, the query reads uid=42&name=<contact
        // name>&time=T&token=MD5(prefix + T + 42).
        return "http://promo-app.example/index.html?uid="
                + UserLoginInfo.getInstances().getContactId()
                + "&name=" + UserLoginInfo.getInstances().getContactName()
                + "&time=" + time + "&token=" + token;
    }

    private void goBack() {
        // The activity closes on the main page, matched either by the fixed landing-URL pattern or
        // by the exact signed URL. Any other page goes back inside the WebView.
        if (curUrl.contains("http://promo-app.example/?v=2")
                || curUrl.equals(mainPageUrl)) {
            finish();
        } else {
            if (webView.canGoBack()) {
                if (curUrl.contains("alipay")) {
                    //当进入支付宝后，点击返回，直接返回到主页
                    mainPageUrl = generateMainPageUrl();
                    webView.loadUrl(mainPageUrl);
                } else {
                    //非支付宝，获取上一历史记录
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            } else {
                // With no history left, the activity closes instead of ignoring the back press.
                finish();
            }
        }
    }

    /**
     * 新窗口或跳转后，要取消设置右上角的分享按钮
     */
    private void checkTitle() {
        // Called before each in-WebView navigation, so the share button set for contextUrl
        // disappears once the user leaves that page. The button returns only if a later page calls
        // setShareData again.
        if (curUrl.equals(contextUrl))
            titleBar.setBtnRightFirst(0, null, null);
    }

    private void initWebView(String url) {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);// 滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
        // JavaScript must be on for the SysClientJs bridge to work. Caching is disabled so every
        // load fetches fresh content.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Exposed to page script as SysClientJs. Only methods annotated with @JavascriptInterface,
        // here setShareData, can be called from the page.
        webView.addJavascriptInterface(new SysClientJsImpl(), "SysClientJs");

        try {
            // Removes all stored cookies before the first load, so the signed page starts without
            // earlier cookies. Any failure is only logged.
            CookieSyncManager.createInstance(baseAct
                    .getApplicationContext());
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept until onActivityResult answers it. Request code 1 ties that
                // result back to this chooser. Returning true commits the app to calling the
                // callback.
                mUploadMessages = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
                return true;
            }
        });

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            //如果不设置WebViewClient，请求会跳转系统浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,
                                                    String url) {
                // Returning true tells the WebView the app has handled the URL. Phone links are
                // handed to the dialer through ACTION_VIEW.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("alipays:")) {
                    try {
                        // alipays: URLs are parsed as intent URIs. Clearing the component and
                        // adding the BROWSABLE category limit the launch to activities that accept
                        // browsable intents. If parsing fails or no app can handle the link, the
                        // error is logged and the page stays where it is.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        startActivity(intent);
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Every other URL loads inside this WebView instead of an external browser.
                checkTitle();
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // curUrl is updated at each page start, including history steps. goBack and
                // checkTitle read it.
                curUrl = url;
                Log.d(TAG, "onPageStarted: " + url);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // A cancelled pick or missing data passes null to the callback, so the page's file input
        // is still answered. A picked content Uri is turned into a file path by FileUtils.getPath
        // and handed back as a file Uri.
        if (requestCode == 1) {
            if (null != mUploadMessage){
                Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
                if (null != result) {
                    File file = new File(FileUtils.getPath(this, result));
                    Uri imgUri = Uri.fromFile(file);
                    LogUtil.d("Url",
                            FileUtils.getPath(this, result));
                    mUploadMessage.onReceiveValue(imgUri);
                }else{
                    mUploadMessage.onReceiveValue(null);
                }
            }
            if (null != mUploadMessages)
            {
                Uri uri = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
                if (null != uri)
                {
                    File file = new File(FileUtils.getPath(this, uri));
                    Uri imgUri = Uri.fromFile(file);
                    LogUtil.d("Url",
                            FileUtils.getPath(this, uri));
                    mUploadMessages.onReceiveValue(new Uri[]{imgUri});
                }else
                {
                    mUploadMessages.onReceiveValue(null);
                }
            }
            // Both callbacks are cleared so a stale one is not answered again on a later result.
            mUploadMessage = null;
            mUploadMessages = null;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same rules as the title bar's back button instead of
        // closing the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Created on the UI thread for each share click and handed to the title bar. Each message it
     * receives carries its text under the key msg.
     */
    class MessageAlertHandler extends Handler {

        public MessageAlertHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String content = msg.getData().getString("msg"); //提示消息

            sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR); //关闭进度条

            // After a two-second delay, shows the text in a dialog whose confirm button closes
            // this activity.
            postDelayed(() -> alert(content, "确定",
                    (dialog, which) -> onConfirmFinish(dialog, which)), 2000);
        }

        private void onConfirmFinish(DialogInterface di, int which) {
            finish(); //关闭Activity
        }
    }

    public class SysClientJsImpl {

        /**
         * 设置分享信息
         */
        @JavascriptInterface
        public void setShareData(
                String shareTitle,
                String shareDesc,
                String shareTargetUrl, // 分享链接
                String shareImgUrl) {
            // Bridge methods run off the UI thread, so the title-bar button is installed through
            // runOnUiThread. contextUrl records which page asked for sharing, so checkTitle can
            // remove the button after leaving it.
            contextUrl = curUrl; //记录当前连接，后续判断使用
            runOnUiThread(() -> titleBar.setBtnRightFirst(R.drawable.title_share_btn, v -> {
                        MessageAlertHandler messageAlertHandler = new MessageAlertHandler(); //设置消息响应方法

                        // The handler is attached before the share popup opens.
                        titleBar.setShareHandler(messageAlertHandler);//设置handler
                        titleBar.showSharePopUpWindowForInfluence(shareTitle, shareDesc, shareTargetUrl, shareImgUrl);
                    },
                    "微信分享"));
        }
    }
}
