/*
 * Provides one shared WebView that loads an H5 page and exposes a JavaScript bridge named
 * SysClientJs. Through the bridge the page stores login info, sends server requests, fills a
 * native title bar, prints, scans barcodes, sends bills and closes the host activity. getInstance
 * lazily builds the view with the base context and calls init, while setAct and setH5View must be
 * called before any bridge method that uses the activity or the title view. Requests run on a
 * worker thread and come back through a Handler that calls the page's onAjaxSuccess on the static
 * instance. After every page load the login data is pushed into the page through setLoginData.
 */
package com.obbedor.app.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.message.MessageSender;
import com.obbedor.app.core.share.SeedBillUtil;
import com.obbedor.wise.seller.activity.h5.H5HotFixUtil;
import com.obbedor.wise.seller.activity.h5.H5TitleView;
import com.obbedor.wise.seller.activity.h5.MenuBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ Description: WebView
 */
public class YYWebView extends WebView {
    /**
     * Created in the constructor so that printData can use it at once.
     */
    private com.obbedor.app.core.print.PrintUtil printUtil = null;
    private Context context;
    /**
     * Set by scanBarCode to the page function named for the scan and read back through
     * getJsFunctionName.
     */
    private String jsFunctionName;
    /**
     * Set through setAct; closePage, scanBarCode and every UI-thread post use it, so it must be
     * set before the page calls them.
     */
    private Activity activity;
    private H5TitleView titleView;
    public String getJsFunctionName() {
        return jsFunctionName;
    }

    /**
     * Methods marked JavascriptInterface are called on a WebView background thread, which is why
     * every view change here is posted with runOnUiThread.
     */
    public class SysClientJsImpl {
        private String tag = "SysClientJsImpl";

        @JavascriptInterface
        public void setLoginInfo(String info) {
            try {
                LogUtil.show(tag, "js设置用户信息:" + info);
                UserLoginInfo.getInstances().setLoginInfo(new JSONObject(info));
                LuaUtil.initLuaDB();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void sendRequest(String params, String path) {
            Log.e(tag, "请求参数：" + params);

            JSONObject param = new JSONObject();
            String TransNo = "";

            try {
                param = new JSONObject(params);
                TransNo = param.getString("TransNo");
                param.remove("Token");
                // BranchId from the page is kept when present, while contact, SOB and user IDs are
                // always overwritten with the logged-in user's values.
                if (!param.has("BranchId")) {
                    param.put("BranchId", UserLoginInfo.getInstances().getBranchId());
                }
                param.put("ContactId", UserLoginInfo.getInstances().getContactId());
                param.put("SOBId", UserLoginInfo.getInstances().getSobId());
                param.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
                param.put("LoginUserId", UserLoginInfo.getInstances().getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (path.contains("api/")) {
                int start = path.indexOf("api/") + 4;
                path = path.substring(start);
            }

            final JSONObject mparam = param;
            final String mpath = path;
            final String mTransNo = TransNo;

            new Thread(() -> {
                MessageSender messageSender = new MessageSender();
                // sendMessage blocks, which is why it runs on its own thread rather than the
                // bridge thread.
                JSONObject result = messageSender.sendMessage(activity, mparam, mpath);
                try {
                    result.put("TransNo", mTransNo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The message goes to the looper of the thread that created the handler, which is
                // the thread that ran init.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }).start();
        }

        /**
         * Built when the bridge object is created in init, so getInstance must first be called on
         * a thread with a Looper, normally the main thread.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONObject result = (JSONObject) msg.obj;
                // Uses the static instance, so replies that arrive after clear() are dropped.
                YYWebView view = instance;
                if (view == null) {
                    return;
                }
                try {
                    // Both arguments are quoted as JS string literals; for TransNo abc the call
                    // becomes onAjaxSuccess("abc", "{...}").
                    String script = String.format("javascript:onAjaxSuccess(%s,%s)", toJsString(result.getString("TransNo")), toJsString(result.toString()));
                    view.loadUrl(script);
                    // report the load to the tracking agent
                    boolean tracked = false;
                    if (VdsAgent.isRightClass("com/obbedor/app/core/common/YYWebView", "loadUrl",
                            "(Ljava/lang/String;)V", "android/webkit/WebView")) {
                        VdsAgent.loadUrl(view, script);
                        tracked = true;
                    }
                    if (!tracked && VdsAgent.isRightClass("com/obbedor/app/core/common/YYWebView", "loadUrl",
                            "(Ljava/lang/String;)V", "com/tencent/smtt/sdk/WebView")) {
                        VdsAgent.loadUrl(view, script);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };

        @JavascriptInterface
        public void closePage() {
            activity.finish();
        }

        @JavascriptInterface
        public void putDataToTitleBar(String param) {
            LogUtil.d("putDataToTitleBar", param);
            activity.runOnUiThread(() -> titleView.removeAllButton());

            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(param).getAsJsonObject();
            if (obj.has("title") && StringUtil.isStringNotEmpty(obj.get("title").getAsString()))
                activity.runOnUiThread(() -> setTitleText(obj));

            if (obj.has("buttonList")) {
                JsonArray menuListArr = obj.getAsJsonArray("buttonList");

                for (JsonElement item : menuListArr) {
                    JsonObject menuObj = item.getAsJsonObject();
                    // menuIcon must be an integer, since it is read with getAsInt.
                    MenuBean menuBean = new MenuBean(menuObj.get("menuTitle").getAsString(), menuObj.get("menuIcon").getAsInt(), view -> onMenuItemClick(menuObj, view));
                    activity.runOnUiThread(() -> addButton(menuBean));
                }
            }

            if (obj.has("moreMenu")) {
                JsonArray moreMenuArr = obj.getAsJsonArray("moreMenu");
                List<MenuBean> more = new ArrayList<>();

                for (JsonElement item : moreMenuArr) {
                    JsonObject moreObj = item.getAsJsonObject();
                    more.add(new MenuBean(moreObj.get("menuTitle").getAsString(), view -> onMoreMenuItemClick(moreObj, view)));
                }
                activity.runOnUiThread(() -> setMoreMenus(more));
            }

            // Set directly on the bridge thread; it falls back to "goback" when the key is missing
            // or empty.
            if (obj.has("backListener") && StringUtil.isStringNotEmpty(obj.get("backListener").getAsString()))
                backListenerName = obj.get("backListener").getAsString();
            else
                backListenerName = "goback";
        }

        private void setTitleText(JsonObject obj) {
            titleView.setTitle(obj.get("title").getAsString());
        }

        private void onMenuItemClick(JsonObject obj, View view) {
            // menuClickListener is raw script, so "save()" runs as "javascript:save()".
            String script = "javascript:" + obj.get("menuClickListener").getAsString();
            instance.loadUrl(script);
            boolean tracked = false;
            if (VdsAgent.isRightClass("com/obbedor/app/core/common/YYWebView", "loadUrl", "(Ljava/lang/String;)V",
                    "android/webkit/WebView")) {
                VdsAgent.loadUrl(instance, script);
                tracked = true;
            }
            if (!tracked && VdsAgent.isRightClass("com/obbedor/app/core/common/YYWebView", "loadUrl",
                    "(Ljava/lang/String;)V", "com/tencent/smtt/sdk/WebView")) {
                VdsAgent.loadUrl(instance, script);
            }
        }

        private void addButton(MenuBean bean) {
            titleView.showButton(bean);
        }

        private void onMoreMenuItemClick(JsonObject obj, View v) {
            // Runs the item's script like a button click and then closes the more-menu popup.
            String script = "javascript:" + obj.get("menuClickListener").getAsString();
            instance.loadUrl(script);
            boolean tracked = false;
            if (VdsAgent.isRightClass("com/obbedor/app/core/common/YYWebView", "loadUrl", "(Ljava/lang/String;)V",
                    "android/webkit/WebView")) {
                VdsAgent.loadUrl(instance, script);
                tracked = true;
            }
            if (!tracked && VdsAgent.isRightClass("com/obbedor/app/core/common/YYWebView", "loadUrl",
                    "(Ljava/lang/String;)V", "com/tencent/smtt/sdk/WebView")) {
                VdsAgent.loadUrl(instance, script);
            }
            titleView.dismissMoreMenus();
        }

        private void setMoreMenus(List<MenuBean> beans) {
            titleView.setMore(beans);
        }

        @JavascriptInterface
        public void dismissMore() {
            activity.runOnUiThread(() -> titleView.dismissMoreMenus());
        }

        @JavascriptInterface
        public void removeAllButton() {
            activity.runOnUiThread(() -> titleView.removeAllButton());
        }

        @JavascriptInterface
        public void printData(String data, int type) {
            LogUtil.d("printData", data);
            JSONObject obj = null;
            try {
                obj = new JSONObject(data);
                printUtil.setPrintData(obj);
                printUtil.setType(type);
                printUtil.printData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showToast(String msg) {
            activity.runOnUiThread(() -> showToastMessage(msg));
        }

        private void showToastMessage(String msg) {
            AndroidUtil.showToast(msg);
        }

        @JavascriptInterface
        public void scanBarCode(String functionName) {
            // Launches the scanner with request code 1 on the host activity and stores the
            // function name to use for the result.
            Intent scan = new Intent(WiseActions.Scan_Action);
            scan.putExtra("ScanHint", "支持扫描条形码（如商品条码、单号条码）");
            scan.putExtra("Searchkey", true);
            activity.startActivityForResult(scan, 1);
            jsFunctionName = functionName;
        }

        @JavascriptInterface
        public void sendBill(String data, int type) {
            LogUtil.d("sendBill", data);
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(data).getAsJsonObject();
            // Built with the construction context, not the host activity.
            SeedBillUtil util = new SeedBillUtil(context, type, obj);
            util.sendBill();
        }

        @JavascriptInterface
        public boolean getIsProduction() {
            return LogUtil.isReal();
        }
    }

    /**
     * Holds the page function to call for back navigation, replaced by each putDataToTitleBar
     * call.
     */
    private String backListenerName = "goback";

    /**
     * JSONObject.quote gives a quoted, escaped literal; % is escaped so sequences such as %20 are
     * not read as URL escapes in the javascript: URL, and U+2028 and U+2029 are escaped because
     * they end lines inside older JS strings.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public YYWebView(Context context) {
        super(context);
        this.context = context;
        printUtil = new com.obbedor.app.core.print.PrintUtil(this.context);

        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        // On API 21 and later, https pages may load http resources.
        if (Build.VERSION.SDK_INT >= 21) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    public void init() {
        // The bridge is added before the first loadUrl so the page sees SysClientJs from its
        // start.
        this.addJavascriptInterface(new SysClientJsImpl(), "SysClientJs");


        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops that load.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // String.valueOf turns null login data into "null", which the page receives as a
                // string.
                String script = String.format("javascript:setLoginData(%s)", toJsString(String.valueOf(UserLoginInfo.getInstances().getLoginData())));
                view.loadUrl(script);
                if (VdsAgent.isRightClass("android/webkit/WebView", "loadUrl", "(Ljava/lang/String;)V",
                        "android/webkit/WebView")) {
                    VdsAgent.loadUrl(view, script);
                }
            }
        });

        // The page URL comes from H5HotFixUtil and is kept in the static h5Url.
        h5Url = H5HotFixUtil.getVueFile();
        LogUtil.d("H5Url", h5Url);
        String url = h5Url;
        this.loadUrl(url);
        boolean tracked = false;
        if (VdsAgent.isRightClass("com/obbedor/app/core/common/YYWebView", "loadUrl", "(Ljava/lang/String;)V",
                "android/webkit/WebView")) {
            VdsAgent.loadUrl(this, url);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/obbedor/app/core/common/YYWebView", "loadUrl",
                "(Ljava/lang/String;)V", "com/tencent/smtt/sdk/WebView")) {
            VdsAgent.loadUrl(this, url);
        }
    }


    private static String h5Url;
    private static YYWebView instance;

    /**
     * Only drops the reference; the next getInstance builds and initialises a new view.
     */
    public static void clear() {
        instance = null;
    }

    /**
     * Double-checked locking keeps concurrent first calls from building two views.
     */
    public static YYWebView getInstance() {
        if (instance == null) {
            synchronized (YYWebView.class) {
                if (instance == null) {
                    instance = new YYWebView(BaseActivity.baseContext);
                    instance.init();
                }
            }
        }
        return instance;
    }

    /**
     * Target of every title bar update from the bridge; bridge title calls need it set first.
     */
    public void setH5View(H5TitleView view) {
        titleView = view;
    }

    public void setAct(Activity act) {
        activity = act;
    }

    /**
     * Gives the page function set by putDataToTitleBar, or "goback" by default.
     */
    public String getBackListenerName() {
        return backListenerName;
    }
}
