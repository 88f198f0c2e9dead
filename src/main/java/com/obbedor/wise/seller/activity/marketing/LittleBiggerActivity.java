/*
 * Shows a token-bearing web page in a WebView, routes the page's navigations, and exposes a
 * JavaScript bridge to it. onCreate reads the URL, token and app id extras, and init appends the
 * token to the URL before initWebView clears cookies and loads the page. A WebViewClient keeps
 * same-host links inside the WebView. It sends "platformapi/startApp" links and other hosts to
 * outside activities, and it keeps the isError flag that goBack uses to decide between browser
 * history and closing. Page file pickers pass their callback through startActivityForResult with
 * request code 1 to onActivityResult. A separate download path writes a file into the cache
 * directory, reports progress through fileDownloadHandler to a dialog, and then offers the file to
 * other apps with shareFile.
 */
package com.obbedor.wise.seller.activity.marketing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.FileUtils;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class LittleBiggerActivity extends BaseActivity {
    private WebView webView = null;
    /**
     * Created at the end of onCreate on the main thread; downloadFile posts runnableUi through it
     * so the dialog is dismissed on that thread.
     */
    private Handler handler = null;
    /**
     * Appended to url in init, so the page address carries the token.
     */
    private String token = "";
    private String url = "";
    /**
     * Holds the APPId extra as given; later code in this class does not read it.
     */
    private String appid = "";
    /**
     * Starts true, so pressing back before any same-host navigation closes the activity. Same-host
     * link handling sets it false. A load error or a link handed to an external app sets it true
     * again.
     */
    private boolean isError = true;
    private TitleBarView titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already false while the base class's onCreate
        // runs.
        mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pyg);
        // A missing extra yields null, which string concatenation in init turns into the text
        // "null".
        token = getIntent().getStringExtra("Token");
        url = getIntent().getStringExtra("URL");
        appid = getIntent().getStringExtra("APPId");

        init();

        handler = new Handler();
    }

    public void init() {
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("慧视秀");
        titleBar.setBtnLeftOnClickListener(v -> goBack());
        webView = (WebView) findViewById(R.id.webView);
        String baseUrl = url;
        // From here on the field holds the token-bearing address, and shouldOverrideUrlLoading
        // compares link hosts against it. For example, a URL extra ending in "?t=" with token "X"
        // becomes an address ending in "?t=X".
        url = url + token;
        // 日志中不输出token
        LogUtil.e("WBGActivity", "慧视秀页面URL=" + baseUrl);
        initWebView(url);
    }

    /**
     * The title bar's left button and the hardware back key both arrive here. After an error or an
     * external hand-off the activity closes at once; otherwise the WebView steps back through its
     * history until none is left, and then the activity closes.
     */
    private void goBack() {
        if (isError) {
            finish();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true so the system does not also run its default back handling on top of goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initWebView(String url) {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //设置支持javascript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        //缩放功能
        webView.getSettings().setSupportZoom(false);

        webView.getSettings().setDomStorageEnabled(true);
        // Page script reaches the SysClientJsImpl methods under the global name SysClientJs, so
        // renaming either side breaks those calls.
        webView.addJavascriptInterface(new SysClientJsImpl(), "SysClientJs");

        /**
         * 清除cookie
         */
        try {
            // CookieSyncManager.getInstance throws unless createInstance has run first. Failures
            // are printed and ignored, so the page still loads with whatever cookies remain.
            CookieSyncManager.createInstance(baseAct.getApplicationContext());
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams)
            {
                // Kept so that onActivityResult can hand the chosen file back to the page.
                // Returning true below tells the WebView that this callback will be answered
                // later.
                LittleBiggerActivity.this.mUploadMessages = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Request code 1 is the value onActivityResult checks before it answers the stored
                // callbacks.
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);


                return true;
            }
        });

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A match anywhere in the link, including its query, counts as an app-launch link.
                if (parseScheme(url)) {
                    /**
                     * 交给外部应用打开
                     */
                    isError = true;
                    try {
                        Uri uri = Uri.parse(url);
                        // URI_INTENT_SCHEME parses the intent-style link into a full Intent.
                        // Adding the browsable category and clearing any explicit component makes
                        // the system resolve it only against activities that accept browsable
                        // intents. A parse failure or a missing handler is printed and ignored.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (Uri.parse(url).getHost() != null
                        && Uri.parse(url).getHost().equals(Uri.parse(LittleBiggerActivity.this.url).getHost())) {
                    isError = false;
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true in every branch stops the WebView from loading the link itself;
                // same-host pages load only through view.loadUrl above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Marks the page as failed, so the next back press closes the activity instead of
                // stepping through history.
                isError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    public boolean parseScheme(String url) {
        if (url.contains("platformapi/startApp")) {
            return true;
        }

        return false;
    }

    /**
     * 分享到QQ好友
     */
    private void shareToQQFriend(String filePath) {
        // Checks that the QQ client is installed before it shares, and shows a long toast instead
        // when it is missing. The listener calls removeAccount after both error and completion,
        // and does nothing on cancel.
        LogUtil.e("PYGActivity", "QQ:filePath=" + filePath);
        ShareSDK.initSDK(baseContext);
        Platform qq = ShareSDK.getPlatform(baseAct, QQ.NAME);

        if (!qq.isClientValid()){
            AndroidUtil.showToastMessage(baseContext,baseContext.getString(R.string.qq_client_inavailable),Toast.LENGTH_LONG);
            return ;
        }
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle("智慧商贸配音阁分享");
        sp.setTitleUrl(filePath);
        sp.setText("");
        sp.setImageUrl("http://shop.example/images/logo.png");
        qq.share(sp);
        qq.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                qq.removeAccount();
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                qq.removeAccount();

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
    }

    /**
     * 分享到微信朋友
     */
    private void shareToWeChartFriend(String filePath) {
        // Builds share parameters with the file path as text and checks that the WeChat client is
        // installed. It shows a toast and returns when the client is missing. The listener calls
        // removeAccount on error and on completion.
        LogUtil.e("PYGActivity", "微信:filePath=" + filePath);
        ShareSDK.initSDK(baseContext);
        Platform.ShareParams wechat = new Platform.ShareParams();
        wechat.setText(filePath);
        wechat.setShareType(1);
        wechat.setTitle("智慧商贸配音阁分享");
        wechat.setImageUrl("http://shop.example/images/logo.png");
        Platform wechatFriends = ShareSDK.getPlatform(baseAct, Wechat.NAME);

        if (!wechatFriends.isClientValid()){
            AndroidUtil.showToastMessage(baseContext,baseContext.getString(R.string.wechat_client_inavailable),Toast.LENGTH_LONG);
            return ;
        }
        wechatFriends.share(wechat);
        wechatFriends.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("msg", "分享失败");
                msg.setData(data);
                wechatFriends.removeAccount();

            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                wechatFriends.removeAccount();
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
    }

    /**
     * Static because the static initFileDownloadDialog assigns this bar, which handleMessage then
     * updates. The latest dialog built by any instance owns it.
     */
    private static ProgressBar fileDownloadProgressBar;
    /**
     * downloadFile sets this before it sends message 1, so the dialog built for that message shows
     * the new name.
     */
    private static String localFileName = "";
    private static String localFilePath = "";
    /**
     * Written by the download loop and read by fileDownloadHandler on every message other than 1.
     */
    private int now_progress = 0; // 下载进度百分比
    /**
     * Set by the dialog's cancel button; the download loop checks it after each read and stops at
     * the next chunk.
     */
    private boolean isCancle = false;
    private Dialog fileDownDialog = null;
    private Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            fileDownDialog.dismiss();
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Message
     * what 1 builds and shows the progress dialog; any other what copies now_progress into the
     * bar. Exceptions are printed, so an update that arrives before the bar exists is dropped.
     */
    private Handler fileDownloadHandler = new Handler() { // 接收消息，改变UI
        @Override
        public void handleMessage(Message msg) {
            try {
                if (1 == msg.what) {
                    fileDownDialog = initFileDownloadDialog(baseAct,
                            "下载进度", "取消", fileDLConfirmClick);
                    fileDownDialog.show();
                } else {
                    fileDownloadProgressBar.setProgress(now_progress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancelling resets progress to 0, so the 100 check after the loop fails and no share
        // starts. It also deletes the partly written file at localFilePath and clears the dialog
        // reference.
        private View.OnClickListener fileDLConfirmClick = v -> {
            isCancle = true;
            now_progress = 0;

            // 关闭进度条按钮的事件
            File file = new File(localFilePath);
            file.delete(); // 下载取消时同时删除文件

            fileDownDialog.dismiss();
            fileDownDialog = null;
        };
    };

    /**
     * Builds a title-less dialog whose bar runs from 0 to 100 and shows localFileName. It cannot
     * be dismissed with back, so the supplied button listener is the only way to close it.
     */
    public static Dialog initFileDownloadDialog(Activity activity,
                                                String titleStr, String confirmStr, View.OnClickListener confirmClick) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.file_download_dialog, null);
        Dialog loadingDialog = new Dialog(activity);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(layout);
        titleDown = (TextView) layout.findViewById(R.id.alert_title);
        if (titleStr != null) {
            titleDown.setText(titleStr);
        }
        fileDownloadProgressBar = (ProgressBar) layout.findViewById(R.id.downloadProgressBar);
        fileDownloadProgressBar.setMax(100);
        fileDownloadProgressBar.setProgress(0);
        Button confirmBtn = (Button) layout.findViewById(R.id.alert_btn_no);
        TextView tv_fileName = (TextView) layout.findViewById(R.id.tv_fileName);
        tv_fileName.setText(localFileName);
        if (confirmStr != null) {
            confirmBtn.setText(confirmStr);
        }
        confirmBtn.setOnClickListener(confirmClick);
        loadingDialog.setCancelable(false); // 不能通过回退键取消
        return loadingDialog;
    }

    /**
     * Reads the "msg" string from the message bundle and closes the progress bar. It then waits
     * two seconds before it shows that text in an alert with a single confirm button.
     */
    class ShareResultHandler extends Handler {
        public ShareResultHandler(){}

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            String result = msg.getData().getString("msg");
            sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
            try {
                Thread.sleep(2000);//停止2秒钟
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            alert(result,"确定",(DialogInterface dialog, int which) -> {
            });
        }

    }

    @Override
    public void handle(Object msg, com.obbedor.app.core.common.MessageType msgType) {
        try {
            if(msg instanceof BusinessData){
                BusinessData businessData = (BusinessData)msg;
                Object data = businessData.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The suffix is everything from the last dot in the whole URL, so a link ending "/a/b.mp3"
     * with fileName "x" saves as "x.mp3". A URL with no dot makes substring(-1) throw before the
     * try block, and that exception reaches the caller.
     */
    private void downloadFile(String urlStr, String fileName) {
        InputStream inputStream = null;
        OutputStream fos = null;
        String url = urlStr;
        String suffix = url.substring(url.lastIndexOf(".")); // 文件类型
        localFileName = fileName + suffix; // 本地存放的文件名称
        // Files are grouped per logged-in contact under the cache path, using the lowercased
        // contact id as the folder name.
        String localFileDir = this.getCachePath() + UserLoginInfo.getInstances().getContactId().toLowerCase();// 本地文件夹
        localFilePath = localFileDir + "/" + localFileName; // 本地路径
        File filePathFile = new File(localFileDir);
        if (!filePathFile.exists()) {
            filePathFile.mkdirs();
        }
        isCancle = false;
        try {
            URL localURL = new URL(url);
            URLConnection conn = localURL.openConnection();
            // 300000 ms is a five-minute connect timeout.
            conn.setConnectTimeout(300000);
            File localFile = new File(localFilePath);
            // getContentLength returns -1 when the server sends no length, and a file length is
            // never -1, so in that case the file is downloaded again.
            if (localFile.exists()
                    && localFile.length() == conn.getContentLength()) {
                LogUtil.e("PYGActivity", "文件本地已存在");
                shareFile();
                LogUtil.i("PYGActivity", "DownloadFile end");
                return;
            }
            AndroidUtil.showToastMessage(baseContext, "开始下载文件", Toast.LENGTH_LONG);
            // Sent before the loop, so the dialog is queued to appear before the first progress
            // update.
            fileDownloadHandler.sendEmptyMessage(1);
            localFile.createNewFile();
            inputStream = conn.getInputStream();
            int fileSize = conn.getContentLength(); // 根据响应获取文件大小

            fos = new FileOutputStream(localFile);
            byte[] buffer = new byte[1024 * 10];
            int length = -1;
            int now_add = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                if (isCancle) {
                    break;
                }
                now_add += length;
                fos.write(buffer, 0, length);

                int process = 0;
                double total_result = now_add;
                total_result = total_result * 1.0;
                double compare = fileSize;
                // Worked case: after 10240 of 20480 bytes, 10240 / 20480 * 100 gives 50. Only a
                // completed download whose byte count equals the reported length reaches exactly
                // 100.
                process = (int) (total_result / compare * 100);
                now_progress = process;
                fileDownloadHandler.sendEmptyMessage(0);
            }
            fos.flush();
            // The dismiss runs through the main-thread handler, and the share starts only when
            // progress reached 100. A cancelled or short download skips both.
            if (100 == now_progress) {
                new Thread() {
                    @Override
                    public void run() {
                        handler.post(runnableUi);
                    }
                }.start();

                shareFile();
            }
            LogUtil.e("PYGActivity", "文件下载完成");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            AndroidUtil.showToastMessage(baseContext, "下载文件链接错误",
                    Toast.LENGTH_LONG);
        } catch (IOException e) {
            e.printStackTrace();
            AndroidUtil.showToastMessage(baseContext,
                    "下载文件出现错误", Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes both streams on every path, including after an exception or a cancel; a close
            // failure is only printed.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        LogUtil.i("PYGActivity", "DownloadFile end");
    }

    /**
     * Offers the file at localFilePath to other apps through a chooser. It sends the file as a
     * file Uri stream with an audio MIME type and starts the chooser from baseContext.
     */
    private void shareFile() {
        File file = new File(localFilePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("audio/x-mpeg");
        baseContext.startActivity(Intent.createChooser(intent, "选择导出途径"));
    }

    /**
     * Single-Uri callback; onActivityResult answers and clears it, but onShowFileChooser only
     * fills mUploadMessages.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessages;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A null intent or a result other than RESULT_OK gives the page a null value, which tells
        // the WebView that the choice was cancelled. Otherwise the path from FileUtils.getPath is
        // wrapped as a file Uri. Both callbacks are cleared afterwards so the next chooser request
        // starts fresh.
        if (requestCode == 1)
        {
            if (null != mUploadMessage)
            {
                Uri result = intent == null || resultCode != RESULT_OK ? null
                        : intent.getData();
                if (result != null)
                {
                    Uri uri=Uri.fromFile(new File(FileUtils.getPath(this,result)));
                    LogUtil.d("Url",FileUtils.getPath(this,result));
                    mUploadMessage.onReceiveValue(uri);
                } else
                {
                    mUploadMessage.onReceiveValue(null);
                }
            }
            if (null != mUploadMessages)
            {
                Uri result = intent == null || resultCode != RESULT_OK ? null
                        : intent.getData();
                if (result != null)
                {
                    Uri uri=Uri.fromFile(new File(FileUtils.getPath(this,result)));
                    LogUtil.d("Url",FileUtils.getPath(this,result));
                    mUploadMessages.onReceiveValue(new Uri[]{uri});
                } else
                {
                    mUploadMessages.onReceiveValue(null);
                }
            }
            mUploadMessage = null;
            mUploadMessages=null;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Each public method annotated with JavascriptInterface is callable from page script as
     * SysClientJs.methodName(...).
     */
    public class SysClientJsImpl {
        @JavascriptInterface
        public void showWaitView() {

            baseAct.sendMessageToActivity("正在请求服务器，请稍候...", MessageType.SHOW_PROGRESS_BAR);
        }

        @JavascriptInterface
        public void closeWaitView() {
            baseAct.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
        }

        @JavascriptInterface
        public void showAlert(String message) {
            alert(message);
        }

        @JavascriptInterface
        public void showToast(String msg) {
            AndroidUtil.showToastMessage(baseContext, msg, Toast.LENGTH_LONG);
        }

        @JavascriptInterface
        public void closePage() {
            LogUtil.e(TAG, "调用了关闭界面");
            // Closes the activity directly, without going through goBack or the isError check.
            finish();
        }

        @JavascriptInterface
        public void openWebBrowser(String url) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public void shareToQQ(String title, String desc, String share_icon, String share_url) {
            ShareResultHandler handler = new ShareResultHandler();
            // A new ShareResultHandler is installed before each share so the title bar can report
            // the result to it. share_url and share_icon go to the title bar in the reverse of
            // this method's parameter order.
            titleBar.setShareHandler(handler);
            titleBar.shareMarketingToQQ(title,desc,share_url,share_icon);
        }

        @JavascriptInterface
        public void shareToWeChat(String title, String desc, String share_icon, String share_url) {//微信
            ShareResultHandler handler = new ShareResultHandler();
            titleBar.setShareHandler(handler);
            titleBar.shareMarketingToWeChat(title,desc,share_url,share_icon);
        }

        @JavascriptInterface
        public void shareToQZone(String title, String desc, String share_icon, String share_url) {
            ShareResultHandler handler = new ShareResultHandler();
            titleBar.setShareHandler(handler);
            titleBar.shareMarketingToQZone(title,desc,share_url,share_icon);
        }

        @JavascriptInterface
        public void shareToWeChatMoments(String title, String desc, String share_icon, String share_url) {//微信
            ShareResultHandler handler = new ShareResultHandler();
            titleBar.setShareHandler(handler);
            titleBar.shareMarketingToWeXinMoments(title,desc,share_url,share_icon);
        }
    }
}
