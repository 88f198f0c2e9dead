/*
 * Receives Umeng push messages, records each one as clicked, and then either forwards the push
 * type to the app as a broadcast or posts a system notification. The custom JSON in the message
 * picks the target. A web URL opens a web or ad screen. Otherwise a launcher intent is built for
 * one of several seller app packages. That intent may then be sent to a specific screen, depending
 * on the push type and on a login flag that getContent reads from the folder given by
 * getCachePath. Any exception during handling is printed and the message is dropped without a
 * notification.
 */
package com.obbedor.app.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.activity.goods.sale.SaleUndersellingListActivity;
import com.obbedor.wise.seller.activity.main.AdActivity;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.activity.push.PushWebActivity;
import com.obbedor.wise.seller.activity.report.busistate.BusiStatePagerReportActivity;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.activity.setting.MyDiscount;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.json.JSONObject;

public class UmengPushIntentService extends UmengMessageService {

	/**
	 * Per-message state that onMessage overwrites on every push; productVersion picks both the
	 * target package and the notification icon.
	 */
	private String productVersion = "1", pushType;
	private int pushTypeCode = 0;

	@Override
	public void onMessage(Context context, Intent intent) {

		try {

			// The payload arrives as JSON text in the body extra; a missing or malformed body
			// throws here, and the outer catch drops the message.
			String message = intent.getStringExtra("body");
			UMessage msg = new UMessage(new JSONObject(message));
			Random random = new Random();
			// Random value from 0 to 99999, used both as the PendingIntent request code and as the
			// notification id. Separate pushes therefore normally get separate notifications, and
			// FLAG_UPDATE_CURRENT does not overwrite another notification's extras; an equal draw
			// replaces the earlier notification.
			int code = random.nextInt(100000);

			// Reports the message to Umeng as clicked as soon as it arrives, before any
			// notification is shown.
			UTrack.getInstance(getApplicationContext())
					.trackMsgClick(msg);

			org.json.JSONObject json = new org.json.JSONObject(msg.custom);

			pushType = BusiUtil.getValue(json, "pushtype");
			// Reset because the field keeps the previous message's value; with no pushtype the
			// code stays 0.
			pushTypeCode = 0;
			if(StringUtil.isStringNotEmpty(pushType)){
				// A non-numeric pushtype throws NumberFormatException, which ends handling in the
				// outer catch.
				pushTypeCode = Integer.parseInt(pushType);
			}

			// When isAppRunBackground reports false, pushes other than types 26 to 29 produce no
			// notification. A push with a type has it broadcast with action "Umeng", and a push
			// without a type is ignored. For example, type 3 gives only a broadcast, while type 27
			// falls through to a notification.
			if (!AndroidUtil.isAppRunBackground(this)
					&& pushTypeCode != 28&&pushTypeCode!=29&&pushTypeCode!=26&&pushTypeCode!=27) {

				if(StringUtil.isStringNotEmpty(pushType)){
					Intent broadcastIntent = new Intent("Umeng");
					broadcastIntent.putExtra("type", pushType);
					sendBroadcast(broadcastIntent);
				}

				return;
			}

			productVersion = BusiUtil.getValue(json, "productversion");

			String webUrl = BusiUtil.getValue(json, "weburl");

			String yesterday = BusiUtil.getValue(json, "yesterday");
			String nowDay = BusiUtil.getValue(json, "nowday");

			Intent notifyIntent = null;
			if (StringUtil.isStringNotEmpty(webUrl)) {

				notifyIntent = new Intent();

				// Appends the current time in milliseconds as a version parameter, using & when
				// the URL already has a query. A ? at index 0 does not count, so such a URL gets a
				// second ?.
				if (webUrl.indexOf("?") > 0)
					webUrl += "&version=" + System.currentTimeMillis();
				else
					webUrl += "?version=" + System.currentTimeMillis();

				// Home ad URLs go to AdActivity; ContactId can be joined with & because the
				// version parameter above guarantees a query string.
				if (webUrl.indexOf("flag=home_ad") > -1) {
					notifyIntent.putExtra("AdUrl", webUrl + "&ContactId=" + UserLoginInfo.getInstances().getContactId());
					notifyIntent.setClass(BaseActivity.baseContext, AdActivity.class);
				} else {
					notifyIntent.setClass(this, PushWebActivity.class);
					notifyIntent.putExtra("RedirectUrl", webUrl);
					notifyIntent.putExtra("MessageId", BusiUtil.getValue(json, "messageid"));
					notifyIntent.putExtra("Title", BusiUtil.getValue(json, "title"));
				}
			} else {
				ComponentName cn = null;
				// Product version 2, 3 or 51 selects the matching seller app package; any other
				// value, including a missing one, falls back to the base package. Every branch
				// targets the same Splash class name.
				if ("2".equals(productVersion))
					cn = new ComponentName(
							"com.obbedor.wise.seller.manystores",
							"com.obbedor.wise.seller.activity.Splash");
				else if ("3".equals(productVersion)) {
					cn = new ComponentName("com.obbedor.wise.seller.free",
							"com.obbedor.wise.seller.activity.Splash");
				} else if ("51".equals(productVersion)){
					cn = new ComponentName("com.obbedor.wise.seller.order",
							"com.obbedor.wise.seller.activity.Splash");
				} else
					cn = new ComponentName("com.obbedor.wise.seller",
							"com.obbedor.wise.seller.activity.Splash");

				// Starts as a launcher intent for the splash screen; the switch below may replace
				// its action or its component.
				notifyIntent = new Intent(Intent.ACTION_MAIN);
				notifyIntent.setComponent(cn);

				if(StringUtil.isStringNotEmpty(pushType)) {
					// Only these types pass PushType on; type 33 is routed by the switch but
					// carries no PushType extra.
					if (pushTypeCode == 1 || pushTypeCode == 2 || pushTypeCode == 3
							|| pushTypeCode == 4 || pushTypeCode == 5 || pushTypeCode == 6
							|| pushTypeCode == 9 || pushTypeCode == 10 || pushTypeCode == 15
							|| pushTypeCode == 18||pushTypeCode==14||pushTypeCode==21 || pushTypeCode==24||pushTypeCode==31||pushTypeCode==32) {
						notifyIntent.putExtra("PushType", pushType);
					}

					notifyIntent.putExtra("Productversion",productVersion);

					//登陆了，跳转指定页面
					if("true".equals(getContent("hasLogin"))){
						// Cases that call setAction keep the splash component and change only the
						// action. Cases that call setClass replace the component with a screen in
						// this app. Types with no case, such as 26 to 29, open the splash screen
						// unchanged.
						switch (Integer.parseInt(pushType)){

							case 1:
								notifyIntent.setAction(WiseActions.IOOutList_Action);
								break;
							case 2:
								notifyIntent.setAction(WiseActions.IOInList_Action);
								break;
							case 3:
								notifyIntent.putExtra("StartDate",nowDay);
								notifyIntent.setAction(WiseActions.SaleList_Action);
								break;
							case 4:
								notifyIntent.setAction("com.obbedor.wise.seller.order.action.SaleOrderList");
								break;
							case 5:
								notifyIntent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderList");
								break;
							case 6:
								notifyIntent.putExtra("SaleType",2);
								notifyIntent.setAction("com.obbedor.wise.seller.order.action.SaleOrderList");
								break;
							case 9:
								notifyIntent.setClass(this,SaleUndersellingListActivity.class);
								break;
							case 10:
								notifyIntent.setClass(this,MyDiscount.class);
								break;
							case 14:
								notifyIntent.setClass(this,MyDiscount.class);
								break;
							case 15:
								// Opens the business state report for the single day from
								// yesterday to yesterday; a system-branch user gets the
								// all-branches label with an empty branch id.
								notifyIntent.setClass(this,BusiStatePagerReportActivity.class);
								notifyIntent.putExtra("StartDate",yesterday);
								notifyIntent.putExtra("SOBId",UserLoginInfo.getInstances().getSobId());
								if (UserLoginInfo.getInstances().getIsSysBranch()) {
									notifyIntent.putExtra("BranchName", "全部");
									notifyIntent.putExtra("BranchId", "");

								} else {
									notifyIntent.putExtra("BranchName", UserLoginInfo.getInstances().getBranchName());
									notifyIntent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
								}

								notifyIntent.putExtra("EndDate",yesterday);
								notifyIntent.putExtra("ReportType",0);
								notifyIntent.putExtra("ContactLogo",UserLoginInfo.getInstances().getContactLogo());
								break;
							case 18:
								notifyIntent.putExtra("StartDate",nowDay);
								notifyIntent.setClass(this,SaleReportActivity.class);
								break;
							case 21:
								notifyIntent.setClass(this,ProductPayActivity.class);
								break;
							case 24:
								notifyIntent.setClass(this,MyDiscount.class);
								break;
							case 31:
								notifyIntent.setAction(WiseActions.SaleList_Action);
								break;
							case 32:
								notifyIntent.setAction(WiseActions.OrderOnlineSaleList_Action);
								break;
							case 33:
								notifyIntent.setClass(this,MyDiscount.class);
								break;

						}

					}else{
						//没登陆

						notifyIntent.putExtra("SaleType",2);

						// When logged out, every type opens the splash screen with the report
						// extras. StartDate is yesterday only for type 15 and nowDay otherwise.
						notifyIntent.putExtra("SOBId",UserLoginInfo.getInstances().getSobId());
						if (UserLoginInfo.getInstances().getIsSysBranch()) {
							notifyIntent.putExtra("BranchName", "全部");
							notifyIntent.putExtra("BranchId", "");

						} else {
							notifyIntent.putExtra("BranchName", UserLoginInfo.getInstances().getBranchName());
							notifyIntent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
						}

						notifyIntent.putExtra("EndDate",yesterday);
						notifyIntent.putExtra("ReportType",0);
						notifyIntent.putExtra("ContactLogo",UserLoginInfo.getInstances().getContactLogo());

						if (Integer.parseInt(pushType) == 15) {
							notifyIntent.putExtra("StartDate",yesterday);
						}else{
							notifyIntent.putExtra("StartDate",nowDay);
						}

					}
				}

				// Added to both the logged-in and logged-out launcher intents, but not to intents
				// built from a web URL.
				notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			long when = System.currentTimeMillis();
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
			// request code and intent, which the random code makes unlikely.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					code, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			// getString throws when title or content is absent, so such a message posts nothing.
			// The icon follows productVersion, and auto-cancel removes the notification once it is
			// tapped.
			Notification.Builder mBuilder = new Notification.Builder(context)
					.setAutoCancel(true)
					.setContentTitle(json.getString("title")).setSmallIcon(BusiUtil.getIcon(productVersion))
					.setContentText(json.getString("content"))
					.setContentIntent(pendingIntent)
					.setDefaults(Notification.DEFAULT_ALL).setWhen(when);

			manager.notify(code, mBuilder.build());

			LogUtil.d("123321231122121", json.getString("content"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取文件内容
	 */
	public String getContent(String strFilePath) {
		// Reads only the first line of the named file under getCachePath, decoded as GBK. Returns
		// null when the file does not exist, is empty or cannot be read. The finally block closes
		// the stream on every path, including the early return.
		String path = getCachePath() + strFilePath;

		File file = new File(path);
		if (file.exists()) {
			InputStream instream = null;
			try {
				instream = new FileInputStream(file);
				InputStreamReader inputreader = new InputStreamReader(instream,
						"GBK");
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = buffreader.readLine();
				if (line != null) {
					return line;
				} else {
					instream.close();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (instream != null) {
					try {
						instream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取下载路径
	 */
	public String getCachePath() {
		// Uses the external storage root when it is mounted and the app's cache directory
		// otherwise. It then appends the cache folder with a trailing slash, so callers such as
		// getContent can add a file name directly.
		File rootFile = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) // 判断有没有SD卡
			rootFile = Environment.getExternalStorageDirectory();
		else
			rootFile = this.getCacheDir();

		return rootFile.toString() + "/JOYINWISE_FILE_CACHE/";

	}
}
