/*
 * Shows a product detail web page in preview mode inside a WebView. onCreate builds a login-init
 * URL from the current user's namespace, user id and app id, passing the product detail path as
 * the rqurl parameter, and initWebView then configures the WebView, clears cookies, loads that URL
 * and installs a client that keeps navigation on the starting host. Pages call back into the app
 * through SysClientJsImpl, registered as "SysClientJs", to read contact data, start native screens
 * by intent action, drive the progress bar, show messages, set the title or close the page. The
 * progress bar is driven both by page start/finish events and by the bridge's wait-view calls.
 */
package com.obbedor.wise.seller.order.marketing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cmb.pb.util.CMBKeyboardFunc;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.order.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPreviewActivity extends BaseListActivity {
	private WebView webView = null;
	private TitleBarView titleBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back_list);
		webView = (WebView) findViewById(R.id.webView);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("预览模式");
		
		// If the extra is missing, productId is null and string concatenation writes "null" into
		// the URL.
		String productId = getIntent().getStringExtra("ProductId");

		// The "?" of the nested detail path is written as %3F, so ProductId stays inside rqurl and
		// is not read as a parameter of the outer login URL.
		String url = UserLoginInfo.getInstances().getNameSpace()
				+ "//UCenter-webapp/orderPlus/shop/login/init.htm?View=1&UserId="+UserLoginInfo.getInstances().getUserId()+"&AppId="+ BusiUtil.getAppId()+"&rqurl=/orderPlus/shop/product/detail.htm%3FProductId="+productId;

		LogUtil.d("12312333",url);
		initWebView(url);
	}
	
	@SuppressLint("JavascriptInterface")
	private void initWebView(String url){
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// JavaScript must be on for the page to reach the SysClientJs bridge registered below.
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setSaveFormData(false);

		webView.getSettings().setSupportZoom(false);

		webView.getSettings().setDomStorageEnabled(true); 

		//webView定义接口，供js调用
		webView.addJavascriptInterface(new SysClientJsImpl(), "SysClientJs");
		
			
		// Mixed content mode exists only from Lollipop, hence the guard; it blocks http resources
		// inside https pages.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		
		// Cookies are removed before the first load so the login-init page starts with no cookies
		// from earlier sessions; any failure here is swallowed so the page still loads.
		try{
			// 删除Cookies  
		    CookieSyncManager.createInstance(baseAct.getApplicationContext())  ;
		    CookieManager.getInstance().removeAllCookie();  
		    CookieSyncManager.getInstance().sync();
		}catch (Exception e) {
			
		}
		
		
		VdsAgent.setWebChromeClient(webView, new WebChromeClient());
		webView.loadUrl(url);
		// Host of the start URL, compared case-insensitively with every later navigation; if it is
		// null, every navigation not taken by the keyboard helper leaves the WebView.
		final String allowedHost = Uri.parse(url).getHost();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Pages with certificate errors are never shown; the load is cancelled instead of
				// proceeding.
				handler.cancel(); // 证书无效时取消加载
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// CMBKeyboardFunc gets the first look at each URL; when it handles one, true is
				// returned so the WebView does not load it.
				if (!(new CMBKeyboardFunc(baseAct)).HandleUrlCall(webView, url)) {
					if (allowedHost == null || !allowedHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
						try {
							// A URL on another host, e.g. a link from the start host to a
							// different domain, is handed to ACTION_VIEW; if nothing can open it,
							// the exception is only logged and true is still returned, so the
							// WebView never loads it.
							baseAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
							LogUtil.d("ProductPreviewActivity", e.toString());
						}
						return true;
					}
					// Same-host URLs fall through to the default, which returns false and lets the
					// WebView load them.
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					return true;
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				baseAct.sendMessageToActivity("正在请求服务器，请稍候...",MessageType.SHOW_PROGRESS_BAR);
				super.onPageStarted(view, url, favicon);
			}
			
			public void onPageFinished(WebView view, String url) {
				baseAct.sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
		});
	}
	
	public class SysClientJsImpl {
		@JavascriptInterface
		public String getContactInfo() {
			// Returns a JSON string with ContactId, UserNum (the allowed employee count),
			// ProductType, ChannelName and ClientSystem "android"; on a JSONException the fields
			// put so far are still returned.
			JSONObject contactInfo = new JSONObject();
			try {
				contactInfo.put("ContactId", UserLoginInfo.getInstances()
						.getContactId());
				contactInfo.put("UserNum",
						UserLoginInfo.getInstances().getAllowEmpCount());
				contactInfo.put("ProductType", BusiUtil.getProductType());
				contactInfo.put("ChannelName", AndroidUtil.getChannelName(baseAct));
				contactInfo.put("ClientSystem", "android");
			} catch (JSONException e) {
			}

			return contactInfo.toString();
		}
		
		@JavascriptInterface
		public void goNativePageByAction(String jsonParms) {
			try {
				JSONObject obj = new JSONObject(jsonParms);
				JSONArray arr = null;
				if(obj.has("IntentDataList")){
					arr = obj.getJSONArray("IntentDataList");
				}
				String actionName = obj.getString("ActionName");

				Intent intent = new Intent();
				if(arr != null){
					int len = arr.length();
					for(int i=0;i<len;i++){
						JSONObject o = arr.getJSONObject(i);
						String dataType = "1";
						if(o.has("DataType")){
							dataType = o.getString("DataType");
						}
						String key = o.getString("DataKey");
						
						if("2".equals(dataType)){//boolean
							boolean val = o.getBoolean("DataValue");
							intent.putExtra(key, val);
						}else if("3".equals(dataType)){//int
							int val = o.getInt("DataValue");
							intent.putExtra(key, val);
						}else if("4".equals(dataType)){//double
							double val = o.getDouble("DataValue");
							intent.putExtra(key, val);
						}else{//string
							String val = o.getString("DataValue");
							intent.putExtra(key, val);
						}
					}
				}
				intent.setAction(actionName);
				intent.setPackage(baseAct.getPackageName());
				baseAct.startActivity(intent);
			}catch(Exception e){
				LogUtil.d("ProductPreviewActivity", "goNativePageByAction failed: " + e.toString());
			}
		}
		
		@JavascriptInterface
		public void showWaitView(){
			baseAct.sendMessageToActivity("正在请求服务器，请稍候...",MessageType.SHOW_PROGRESS_BAR);
		}
		
		@JavascriptInterface
		public void closeWaitView(){
			baseAct.sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
		}
		
		@JavascriptInterface
		public void showAlert(String msg){
			alert(msg);
		}
		
		@JavascriptInterface
		public void showToast(String msg){
			AndroidUtil.showToastMessage(baseContext, msg, Toast.LENGTH_LONG);
		}
		
		@JavascriptInterface
		public void closePage(){
			// Lets the page close this activity.
			finish();
		}
		/**
		 * Bridge methods are not called on the UI thread, so the title bar is changed inside
		 * runOnUiThread; the coupon-detail title hides the first and third right buttons, and any
		 * other title shows them.
		 */
		@JavascriptInterface
		public void setTitle(final String title){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(title.equals("优惠券详情")){
						titleBar.setBtnRightFirst(false);
						titleBar.setBtnRightThird(false);
					}else{
						titleBar.setBtnRightFirst(true);
						titleBar.setBtnRightThird(true);
					}
					titleBar.setTitle(title);
				}
			});
			
		}
	}
}
