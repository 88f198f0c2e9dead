/*
 * Shows a web page in a WebView, at an address built from the launching intent's extras, and gives
 * that page native actions through a JavaScript bridge named jsObj. Links on the page's own host
 * stay in the WebView, other links go to external apps, and the back key either closes the screen
 * or hands control to the page's androidback() function, depending on isError. The page can ask to
 * share a link to QQ or WeChat, or to download a file and pass it to the system share chooser.
 * Downloads go to a per-user cache folder while a progress dialog, driven through
 * fileDownloadHandler, shows nowProgress and lets the user cancel.
 */
package com.obbedor.wise.seller.activity.pyg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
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

public class PYGActivity extends BaseActivity{

	private WebView webView = null;
	private Handler handler = null;
	private String token = "";
	private String url = "";
	private String appid = "";
	/**
	 * Starts true, so back closes the screen until a same-host link has been followed inside the
	 * WebView; set true again on load errors and scheme jumps.
	 */
	private boolean isError = true;
	private int nowProgress = 0;  //当前下载进度
	/**
	 * Set by the dialog's cancel button and checked by the download loop after each read; reset to
	 * false at the start of each download.
	 */
	private boolean isCancle = false;
	private Dialog fileDownDialog = null;
	/**
	 * Static because the static initFileDownloadDialog assigns it; fileDownloadHandler later
	 * pushes nowProgress into it.
	 */
	private static ProgressBar fileDownloadProgressBar = null;
	/**
	 * Static so the static dialog builder can show it; this and localFilePath are overwritten by
	 * each call to downloadFile.
	 */
	private static String localFileName = "";
	private static String localFilePath = "";

	/**
	 * Posted through handler once a download ends without cancel, so the progress dialog is
	 * dismissed on the main thread.
	 */
	private Runnable runnableUi = new Runnable ()
	{
		@Override
		public void run() { fileDownDialog.dismiss(); }
	};

	@Override public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		mustLogin = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pyg);

		token = getIntent().getStringExtra("Token");
		url = getIntent().getStringExtra("PYGURL");
		appid = getIntent().getStringExtra("APPId");


		init();
		// Created after init(); downloadFile posts dialog dismissals through it.
		handler = new Handler();
	}
	
	public void init()
	{
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("慧吆喝");
		titleBar.setBtnLeftOnClickListener(view -> {
			goBack();
		});
		
		webView = (WebView) findViewById(R.id.webView);
		
		// Appends the query to the PYGURL extra as given, so that extra must already end where
		// "index" belongs; with token T and appid A the result is the base followed by
		// index?token=T&appid=A. The host of this built address is what shouldOverrideUrlLoading
		// compares links against.
		url = url + "index?token=" + token + "&appid=" + appid;
		LogUtil.e("PYGActivity", "配音阁页面URL=" + url);
		
		initWebView(url);
	}

	/**
	 * When isError is false the page is asked to go back through its androidback() function; if
	 * that call throws, the screen closes instead.
	 */
	private void goBack(){
		if(isError){
			finish();
		}else{
			try{
				webView.loadUrl("javascript:androidback();");
			}catch (Exception e){
				e.printStackTrace();
				finish();
			}
		}
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here, so the default finish never runs and goBack
		// decides instead.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			goBack();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressWarnings("deprecation")
	private void initWebView(String url){
       
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); 

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
       
        // Methods of SysClientJsImpl marked @JavascriptInterface become callable from the page as
        // jsObj.name().
        webView.addJavascriptInterface(new SysClientJsImpl(),"jsObj");

		try {
			// Clears all stored cookies before the first load so the page starts without earlier
			// session cookies; failures are only logged.
			CookieSyncManager.createInstance(baseAct.getApplicationContext());
			CookieManager.getInstance().removeAllCookie();
			CookieSyncManager.getInstance().sync();
		}catch (Exception e){
			e.printStackTrace();
		}
 
        WebViewClient webViewClient = new WebViewClient(){
        	
        	@Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		        // 证书无效时不继续加载
		        handler.cancel();
		    }
        	
		     @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			      
			     // Three routes, all returning true so the WebView never loads a link by itself:
			     // URLs containing platformapi/startApp are parsed as intent: URIs and started
			     // with the BROWSABLE category and no explicit component; links whose host equals
			     // the built page's host load here and clear isError; anything else, including
			     // URLs with no host, goes to an ACTION_VIEW intent. Failures to start an activity
			     // are only logged.
			     if (parseScheme(url)) {
			    	 isError = true;
			         try {
			             Uri uri = Uri.parse(url);
			             Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			             intent.addCategory("android.intent.category.BROWSABLE");
			             intent.setComponent(null);
			             startActivity(intent);  
			         } catch (Exception e) {
			             e.printStackTrace();
			         }
			     } else if (Uri.parse(url).getHost() != null
			             && Uri.parse(url).getHost().equals(Uri.parse(PYGActivity.this.url).getHost())) {
			    	 isError = false;
			         view.loadUrl(url);
			     } else {
			         try {
			             startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			         } catch (Exception e) {
			             e.printStackTrace();
			         }
			     }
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
	          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	  // Marks the page as failed so the next back press finishes the activity.
	        	  isError = true;
	              super.onReceivedError(view, errorCode, description, failingUrl);
	          }
	  

	      };
	        
	     webView.setWebChromeClient(new WebChromeClient());  
	     webView.loadUrl(url);
	     webView.setWebViewClient(webViewClient);  
    }

    /**
     * Called by the page through jsObj; these calls arrive on a WebView background thread rather
     * than the main thread.
     */
    public class SysClientJsImpl {

        @JavascriptInterface
        public void showWaitView() {
            BaseActivity.baseAct.sendMessageToActivity("正在请求服务器，请稍候...",
                    MessageType.SHOW_PROGRESS_BAR);
        }

        @JavascriptInterface
        public void closeWaitView() {
            BaseActivity.baseAct.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
        }

        @JavascriptInterface
        public void showAlert(String message) {
            alert(message);
        }

        @JavascriptInterface
        public void showToast(String message) {
            AndroidUtil.showToastMessage(baseContext, message, Toast.LENGTH_LONG);
        }

        @JavascriptInterface
        public void shareqqpath(String filePath){
            shareToQQFriend(filePath);
        }

        @JavascriptInterface
        public void shareweixinpath(String filePath){
            shareToWeChartFriend(filePath);
        }

        @JavascriptInterface
        public void sharefile(String fileName, String fileUrl){
            downloadFile(fileUrl, fileName);
        }

        @JavascriptInterface
        public void closePage(){
            LogUtil.e(TAG, "调用了关闭界面");
            PYGActivity.this.finish();
        }

        @JavascriptInterface
        public void openWebBrowser(String url) {
          Intent intent = new Intent();
          intent.setAction("android.intent.action.VIEW");
          intent.setData(Uri.parse(url));
          startActivity(intent);
        }
    }
   
    
    @Override
	public void onDestroy() {
		super.onDestroy();

		webView.destroy();
	}   
    
    /**
     * Matches by substring anywhere in the URL, so query strings containing the text match as
     * well.
     */
    public boolean parseScheme(String url) {
       String alipay = "platformapi/startApp";
       if(url.contains(alipay)){
    	   return true;
       }
       return false;
    }

	private void shareToQQFriend(String filePath){
		LogUtil.e("PYGActivity", "QQ:filePath="+filePath);
		ShareSDK.initSDK(baseContext);
		final Platform platform = ShareSDK.getPlatform(baseAct, QQ.NAME);

		// If the client app is not installed or usable, a toast explains and nothing is shared.
		if (!platform.isClientValid()){
			AndroidUtil.showToastMessage(baseContext, baseContext.getString(R.string.qq_client_inavailable), Toast.LENGTH_LONG);
			return;
		}

		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle("智慧商贸配音阁分享");
		// The shared item is a link: the page-supplied path becomes the title's hyperlink, with
		// empty body text.
		sp.setTitleUrl(filePath); // 标题的超链接
		sp.setText("");
		sp.setImageUrl("http://app.example/images/logo.png");
		platform.share(sp);
		// The listener clears the platform's stored account after success or failure; cancel does
		// nothing.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				platform.removeAccount();
			}

			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				platform.removeAccount();
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
			}
		});

	}

	private void  shareToWeChartFriend(String filePath){
		LogUtil.e("PYGActivity", "微信:filePath="+filePath);
		ShareSDK.initSDK(baseContext);
		Platform.ShareParams sp = new Platform.ShareParams();
		// WeChat receives the path as plain text (SHARE_TEXT), unlike the QQ share, which sends it
		// as a title link.
		sp.setText(filePath);
		sp.setShareType(Platform.SHARE_TEXT);
		sp.setTitle("智慧商贸配音阁分享");
		sp.setImageUrl("http://app.example/images/logo.png");
		final Platform platform = ShareSDK.getPlatform(baseAct, Wechat.NAME);
		if(!platform.isClientValid()) {
			AndroidUtil.showToastMessage(baseContext, baseContext.getString(R.string.wechat_client_inavailable), Toast.LENGTH_LONG);
			return;
		}
		platform.share(sp);
		// Same account clearing as the QQ share after completion or error.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("msg","分享失败");
				msg.setData(data);
				platform.removeAccount();
			}

			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				platform.removeAccount();
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {

			}
		});
	}

    @Override
	public void handle(Object data,MessageType msgCode) {
		try
		{
			if(data instanceof BusinessData){
				BusinessData businessData = (BusinessData)data;

				businessData.getData();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Message what 1 creates and shows the progress dialog; any other what copies nowProgress into
	 * the bar. Created during activity construction, so it handles messages on the main thread.
	 */
	private Handler fileDownloadHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if(1 == msg.what)
				{
					// Cancel sets isCancle so the download loop stops, resets progress, deletes
					// the partly written file and drops the dialog reference.
					fileDownDialog = initFileDownloadDialog(BaseActivity.baseAct, "下载进度", "取消", view -> {
                        isCancle = true;
                        nowProgress = 0;
                        File delFile = new File(localFilePath);
                        delFile.delete();
                        fileDownDialog.dismiss();
                        fileDownDialog = null;
					});
					
					fileDownDialog.show();
				}
				else
				{
					fileDownloadProgressBar.setProgress(nowProgress);
				}

			}catch (Exception e){
				e.printStackTrace();
			}
		}

	};

	/**
	 * Runs synchronously on the caller's thread, which for the bridge is a WebView background
	 * thread, and touches the UI only through fileDownloadHandler and handler.
	 */
	private void downloadFile(String url, String fileName){
		URL url2;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		int numRead;
		int totalSize = 0;
		int readSize = 0;

		// Keeps the extension of the URL's last segment and attaches it to the page's name: for a
		// URL ending in clip.mp3 and the name song, localFileName is song.mp3; if the last segment
		// has no dot, the name is used bare.
		String lastSegment = url.substring(url.lastIndexOf("/") + 1);
		localFileName = fileName + (lastSegment.contains(".") ? lastSegment.substring(lastSegment.lastIndexOf(".")) : "");

		// Files live under the cache path plus the lower-cased contact id of the logged-in user.
		String localPath = getCachePath() + UserLoginInfo.getInstances().getContactId().toLowerCase();
		localFilePath = localPath + "/" + localFileName;
		File dir = new File(localPath);

		if (!dir.exists())//如果不存在，就用mkdirs()方法创建目录
		{
			dir.mkdirs();
		}
		isCancle = false;
		try {
			File dist = new File(localFilePath);
			// Rejects names that resolve outside the folder, such as one starting with ../; the
			// IOException lands in the catch below with no output stream open yet, so nothing is
			// deleted.
			if (!dist.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				throw new IOException("文件路径无效: " + localFileName);
			}


			url2 = new URL(url);
			URLConnection uConnection = url2.openConnection();
			// 300000 ms is five minutes.
			uConnection.setConnectTimeout(300000);
			File file = new File(localFilePath);
			// A local file whose length equals the server's reported content length counts as
			// already downloaded and is shared without fetching.
			if(file.exists() && file.length() == uConnection.getContentLength()){
				LogUtil.e("PYGActivity", "文件本地已存在");

				shareFile();

			}else{
                AndroidUtil.showToastMessage(baseContext, "开始下载文件", Toast.LENGTH_LONG);
                // Message 1 builds and shows the progress dialog on the main thread before bytes
                // start arriving.
                fileDownloadHandler.sendEmptyMessage(1);
                dist.createNewFile();
                inputStream  = uConnection.getInputStream();
                totalSize = uConnection.getContentLength();
				outputStream = new FileOutputStream(dist);
				byte[] buf = new byte[10240];

				while ((numRead = inputStream.read(buf)) != -1) {

					// Checked before writing, so the chunk read after cancel is dropped.
					if(isCancle) break;

					readSize += numRead;
					outputStream.write(buf, 0, numRead);

					double readSizeD = readSize;
					double totalSizeD = totalSize;
					// Percentage of the reported size: 5120 of 20480 bytes gives 25.0, stored as
					// 25.
					double number = (readSizeD * 1.0)/totalSizeD * 100.0;
					nowProgress = Double.valueOf(number).intValue();
					fileDownloadHandler.sendEmptyMessage(0);

				}

				outputStream.flush();

				if(!isCancle)
				{
					// 在主线程关闭下载进度对话框
					Thread thread = new Thread()
					{
						@Override
						public void run() { handler.post(runnableUi); }
					};

					thread.start();

					shareFile();
				}

				LogUtil.e("PYGActivity", "文件下载完成");
			}


		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			AndroidUtil.showToastMessage(baseContext, "下载文件链接错误", Toast.LENGTH_LONG);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			// A non-null outputStream means the local file was opened for writing, so the partial
			// file is removed.
			if (outputStream != null) {
				new File(localFilePath).delete();
			}
			// Dismissed through handler because this code may run off the main thread;
			// fileDownDialog may already be null after a cancel.
			handler.post(() -> { if (fileDownDialog != null) fileDownDialog.dismiss(); });
			AndroidUtil.showToastMessage(baseContext, "下载文件出现错误", Toast.LENGTH_LONG);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(outputStream != null){
					outputStream.close();
				}
				if(inputStream!=null){
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LogUtil.i("PYGActivity", "DownloadFile end");
	}

	private void shareFile(){
		// Sends the downloaded file by file Uri as audio/x-mpeg through a system chooser titled
		// for export.
		File file = new File(localFilePath);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.setType("audio/x-mpeg");
		baseContext.startActivity(Intent.createChooser(intent, "选择导出途径"));
	}

	/**
	 * Builds a title-less dialog from file_download_dialog, stores its progress bar in the static
	 * field with range 0 to 100, shows the current localFileName, and puts the caller's listener
	 * on the single button; null title or button text keeps the layout's own text.
	 */
	public static Dialog initFileDownloadDialog(Activity activity, String dialogtitle, String btnText, View.OnClickListener listener) {
		View view = activity.getLayoutInflater().inflate(
				R.layout.file_download_dialog, null);
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		titleDown = (TextView) view.findViewById(R.id.alert_title);

		if(dialogtitle != null){
			titleDown.setText(dialogtitle);
		}

		fileDownloadProgressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
		fileDownloadProgressBar.setMax(100);
		fileDownloadProgressBar.setProgress(0);

		Button btnNo = (Button) view.findViewById(R.id.alert_btn_no);
		TextView textView = (TextView) view.findViewById(R.id.tv_fileName);

		textView.setText(localFileName);

		if (btnText != null) {
			btnNo.setText(btnText);
		}
		btnNo.setOnClickListener(listener);
		// Back cannot dismiss it, so it closes only through the button or the download's own
		// dismissal.
		dialog.setCancelable(false); // 无法用返回键取消
		return dialog;
	}
}
