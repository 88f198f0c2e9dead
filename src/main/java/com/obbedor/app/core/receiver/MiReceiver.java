/*
 * Handles callbacks from the Xiaomi push SDK. A pass-through message becomes either a system
 * notification, whose tap intent depends on the extras "pushtype", "weburl" and "productversion",
 * or sticky red-dot events on EventBus; the events are used only when the app is in the foreground
 * and the type is not 26 to 29. The notification-arrived, notification-clicked, command-result and
 * register-result callbacks each wrap a string in an android.os.Message and send it to the
 * application's push handler. Command results store the returned registration id, alias, account,
 * topic or accept-time window in instance fields. pushTypeText and pushTypeCode are fields too, so
 * on the same instance a type parsed earlier stays in pushTypeCode when a later message has no
 * "pushtype".
 */
package com.obbedor.app.core.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.goods.sale.SaleUndersellingListActivity;
import com.obbedor.wise.seller.activity.main.AdActivity;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.activity.push.PushWebActivity;
import com.obbedor.wise.seller.activity.report.busistate.BusiStatePagerReportActivity;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.activity.setting.MyDiscount;
import com.obbedor.wise.seller.event.ShowRedDotEvent;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class MiReceiver extends PushMessageReceiver {
	private String logTag = "MiReceiver";
	/**
	 * Starts as "1" and is replaced by the "productversion" extra only when a notification is
	 * built. Any value other than "2", "3" or "51" selects the default launcher component below.
	 */
	private String productVersion = "1";
	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		LogUtil.d(logTag, message.getTitle()+":"+message.getContent()+message.getDescription()
				+":"+message.getExtra().get("productversion"));
		// The parse runs outside the try, so a non-numeric "pushtype" throws NumberFormatException
		// out of this callback. An empty or missing type leaves pushTypeCode unchanged.
		pushTypeText = BusiUtil.getValueFromMap(message.getExtra(), "pushtype");
		if(StringUtil.isStringNotEmpty(pushTypeText)){
			pushTypeCode = Integer.parseInt(pushTypeText);
		}
		// Any exception below is only printed, so a failure while building the intent or
		// notification drops that message.
		try {
			// 应用在后台或推送类型为 26~29 时弹出通知，否则只显示红点
			if(AndroidUtil.isAppRunBackground(BaseActivity.baseContext)
					|| pushTypeCode == 28
					|| pushTypeCode == 29
					|| pushTypeCode == 26
					|| pushTypeCode == 27){
				Random random = new Random();
				// A value from 0 to 99999 serves as both the PendingIntent request code and the
				// notification id. Separate pushes therefore usually get separate notifications.
				// Two pushes that draw the same number share one notification and one
				// PendingIntent.
				int RequestId = random.nextInt(100000);
				final String WebUrl = BusiUtil.getValueFromMap(message.getExtra(), "weburl");
				productVersion = BusiUtil.getValueFromMap(message.getExtra(), "productversion");
				String yesterday = BusiUtil.getValueFromMap(message.getExtra(),
						"yesterday");// 昨日
				String nowDay = BusiUtil.getValueFromMap(message.getExtra(), "nowday");  // 今日
				long when = System.currentTimeMillis();
				Intent intent = null;
				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(context);
				if(StringUtil.isStringNotEmpty(WebUrl)){
					intent = new Intent();
					String redirectUrl;
					// A "?" after the first character means a query already exists. For example,
					// "p?a=1" becomes "p?a=1&version=<millis>", while "p" becomes
					// "p?version=<millis>". Because a query is always present afterwards, the
					// "&ContactId=" appended below is valid in both cases.
					if (WebUrl.indexOf("?") > 0) {
						redirectUrl = WebUrl + "&version=" + System.currentTimeMillis();
					} else {
						redirectUrl = WebUrl + "?version=" + System.currentTimeMillis();
					}
					// "flag=home_ad" anywhere in the URL opens AdActivity with the "AdUrl" extra.
					// Every other URL opens PushWebActivity with "RedirectUrl" plus the message id
					// and title extras.
					if(WebUrl.indexOf("flag=home_ad") > -1){
						intent.setClass(BaseActivity.baseContext, AdActivity.class);
						intent.putExtra("AdUrl", redirectUrl + "&ContactId=" + UserLoginInfo.getInstances().getContactId());
					}else{
						intent.setClass(BaseActivity.baseContext,
								PushWebActivity.class);
						intent.putExtra("RedirectUrl", redirectUrl + "&ContactId=" + UserLoginInfo.getInstances().getContactId());
						intent.putExtra("MessageId", message.getExtra().get("messageid"));
						intent.putExtra("Title", message.getExtra().get("title"));
					}
				}else{
					ComponentName cn;
					// The product version chooses which installed package's Splash activity the
					// notification launches.
					if("2".equals(productVersion)){
						cn = new ComponentName("com.obbedor.wise.seller.manystores", "com.obbedor.wise.seller.activity.Splash");
					}else if("3".equals(productVersion)){
						cn = new ComponentName("com.obbedor.wise.seller.free", "com.obbedor.wise.seller.activity.Splash");
					}else if("51".equals(productVersion)){
						cn = new ComponentName("com.obbedor.wise.seller.order", "com.obbedor.wise.seller.activity.Splash");
					}else {
						cn = new ComponentName("com.obbedor.wise.seller", "com.obbedor.wise.seller.activity.Splash");
					}
					// This launcher intent is the default target. The cases below either replace
					// its action through setAction, or replace its component through setClass with
					// a class in baseContext's package.
					intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(cn);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					if(StringUtil.isStringNotEmpty(pushTypeText)){
						// Types without a case, such as 7 or 26, keep the plain launcher intent.
						if(BaseActivity.isLogin){
							switch(Integer.parseInt(pushTypeText)){
								case 1:
									intent.setAction(WiseActions.IOOutList_Action);
									break;
								case 2:
									intent.setAction(WiseActions.IOInList_Action);
									break;
								case 3:
									intent.putExtra("StartDate", nowDay);
									// When IsOpenIO is 0, type 3 opens the sale list; any other
									// value opens the outbound list.
									if(BaseActivity.IsOpenIO==0){
										intent.setAction(WiseActions.SaleList_Action);
									}else{
										intent.setAction(WiseActions.IOOutList_Action);
									}
									break;
								case 4:
									intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderList");
									break;
								case 5:
									intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderList");
									break;
								case 6:
									intent.putExtra("SaleType", 2);
									intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderList");
									break;
								case 9:
									intent.setClass(BaseActivity.baseContext,
											SaleUndersellingListActivity.class);
									break;
								case 10:
									intent.setClass(BaseActivity.baseContext,
											MyDiscount.class);
									break;
								case 14:
									intent.setClass(BaseActivity.baseContext,
											MyDiscount.class);
									break;
								case 21:
									intent.setClass(BaseActivity.baseContext,
											ProductPayActivity.class);
									break;
								case 24:
									intent.setClass(BaseActivity.baseContext,MyDiscount.class);
									break;
								// Type 15 opens the business-state report for yesterday only: both
								// StartDate and EndDate are yesterday. A system-branch user gets
								// all branches and an empty BranchId.
								case 15:// 昨日业务情况
									intent
											.setClass(BaseActivity.baseContext, BusiStatePagerReportActivity.class);
									intent.putExtra("StartDate", yesterday);
									intent.putExtra("SOBId", UserLoginInfo.getInstances().getSobId());
									if (UserLoginInfo.getInstances().getIsSysBranch()) {
										intent.putExtra("BranchName", "全部");
										intent.putExtra("BranchId", "");
									} else {
										intent.putExtra("BranchName", UserLoginInfo
												.getInstances().getBranchName());
										intent.putExtra("BranchId", UserLoginInfo
												.getInstances().getBranchId());
									}
									intent.putExtra("EndDate", yesterday);
									intent.putExtra("ReportType", 0);
									intent.putExtra("ContactLogo", UserLoginInfo
											.getInstances().getContactLogo());
									break;
								case 18:
									intent
											.putExtra("StartDate", nowDay);
									intent.setClass(BaseActivity.baseContext, SaleReportActivity.class);
									break;
								case 31:
									intent.setAction(WiseActions.SaleList_Action);
									break;
								case 32://商城订单列表
									intent.setAction(WiseActions.OrderOnlineSaleList_Action);
									break;
								case 33:
									intent.setClass(BaseActivity.baseContext, MyDiscount.class);
									break;
							}
						}else{
							// When not logged in, the launcher intent keeps its component and only
							// carries report extras. StartDate is yesterday for type 15 and today
							// for every other type.
							intent.putExtra("SaleType", 2);
							intent
									.putExtra("SOBId", UserLoginInfo.getInstances().getSobId());
							if (UserLoginInfo.getInstances().getIsSysBranch()) {
								intent.putExtra("BranchName", "全部");
								intent.putExtra("BranchId", "");
							} else {
								intent.putExtra("BranchName", UserLoginInfo
										.getInstances().getBranchName());
								intent.putExtra("BranchId", UserLoginInfo
										.getInstances().getBranchId());
							}
							intent.putExtra("EndDate", yesterday);
							intent.putExtra("ReportType", 0);
							intent.putExtra("ContactLogo", UserLoginInfo
									.getInstances().getContactLogo());
							if(Integer.parseInt(pushTypeText)==15){
								intent.putExtra("StartDate", yesterday);
							}else{
								intent.putExtra("StartDate", nowDay);
							}
						}
						// The "PushType" extra is added only for these codes. For example, type 33
						// or 26 carries only "Productversion".
						if(pushTypeCode == 1 || pushTypeCode == 2 || pushTypeCode == 3
								|| pushTypeCode == 4 || pushTypeCode == 5 || pushTypeCode == 6
								|| pushTypeCode == 9 || pushTypeCode == 10
								|| pushTypeCode == 15
								|| pushTypeCode == 18
								|| pushTypeCode == 14
								|| pushTypeCode == 21
								|| pushTypeCode == 24
								|| pushTypeCode == 31
								|| pushTypeCode == 32){
							intent.putExtra("PushType", pushTypeText);
						}
						intent.putExtra("Productversion", productVersion);
					}
				}
				// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has
				// the same request code.
				PendingIntent sender = PendingIntent.getActivity(context, RequestId,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The title and text come from the "title" and "content" extras, not from the
				// message's own title. Auto-cancel removes the notification when it is tapped.
				manager.notify(RequestId, builder.setAutoCancel(true)
						.setContentTitle(message.getExtra().get("title"))
						.setContentText(message.getExtra().get("content"))
						.setContentIntent(sender)
						.setSmallIcon(BusiUtil.getIcon(productVersion))
						.setDefaults(Notification.DEFAULT_ALL).setWhen(when).build());
			}else{
				// In the foreground, only types 1, 2, 3, 6 and 9 post events: a PrecautionActivity
				// dot plus one type-specific dot. Sticky posting lets subscribers that register
				// later still receive the latest event. Other types are ignored.
				if(StringUtil.isStringNotEmpty(pushTypeText)){

					if (pushTypeCode == 1 || pushTypeCode == 2 || pushTypeCode == 3
							|| pushTypeCode == 6 || pushTypeCode == 9) {
						EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "PrecautionActivity"));
					}
					switch (pushTypeCode) {
						case 1:
							EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "IOOutListActivity"));
							break;
						case 2:
							EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "IOInListActivity"));
							break;
						case 3:
							EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "SaleListActivity"));
							break;
						case 6:
							EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "SaleOrderList"));
							break;
						case 9:
							EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "SaleUndersellingListActivity"));
							break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNotificationMessageClicked(Context context,
			MiPushMessage message) {
		String content = message.getContent();
		// The topic takes priority; the alias is stored only when the topic is empty.
		if (!TextUtils.isEmpty(message.getTopic())) {
			topic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			alias = message.getAlias();
		}
		Message m = Message.obtain();
		// When the message was not shown as a notification, the handler receives a Message whose
		// obj is null.
		if (message.isNotified()) {
			m.obj = content;
		}
		JoyinWiseApplication.getPushHandler().sendMessage(m);
	}

	@Override
	public void onNotificationMessageArrived(Context context,
			MiPushMessage message) {
		String content = message.getContent();
		if (!TextUtils.isEmpty(message.getTopic())) {
			topic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			alias = message.getAlias();
		}
		Message m = Message.obtain();
		// Unlike the click callback, this always forwards the content.
		m.obj = content;
		JoyinWiseApplication.getPushHandler().sendMessage(m);
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// Each argument is null when the list is missing or too short for that position.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);
		String log = "";
		if ("register".equals(command)) {
			// The code treats result code 0 as success and stores the first argument as the
			// registration id.
			if (message.getResultCode() == 0L) {
				regId = cmdArg1;
				log = "注册成功";
			} else {
				log = "注册失败";
			}
		} else if ("set-alias".equals(command)) {
			if (message.getResultCode() == 0L) {
				alias = cmdArg1;
				log = alias;
			} else {
				log = message.getReason();
			}
		} else if ("unset-alias".equals(command)) {
			if (message.getResultCode() == 0L) {
				// A successful unset-alias still records the returned argument in alias, as does
				// unset-account below.
				alias = cmdArg1;
				log = alias;
			} else {
				log = message.getReason();
			}
		} else if ("set-account".equals(command)) {
			if (message.getResultCode() == 0L) {
				account = cmdArg1;
				log = account;
			} else {
				log = message.getReason();
			}
		} else if ("unset-account".equals(command)) {
			if (message.getResultCode() == 0L) {
				account = cmdArg1;
				log = account;
			} else {
				log = message.getReason();
			}
		} else if ("subscribe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				topic = cmdArg1;
				log = topic;
			} else {
				log = message.getReason();
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				topic = cmdArg1;
				log = topic;
			} else {
				log = message.getReason();
			}
		} else if ("accept-time".equals(command)) {
			if (message.getResultCode() == 0L) {
				// Success stores the start and end arguments and logs them joined by "~". For
				// example, arguments "a" and "b" log "a~b".
				acceptTimeStart = cmdArg1;
				acceptTimeEnd = cmdArg2;
				log = acceptTimeStart + "~" + acceptTimeEnd;
			} else {
				log = message.getReason();
			}
		} else {
			// Any unrecognised command logs only the SDK's reason string.
			log = message.getReason();
		}
		// The handler receives the success text, the stored value, or the failure reason built
		// above.
		Message m = Message.obtain();
		m.obj = log;
		JoyinWiseApplication.getPushHandler().sendMessage(m);
	}

	@Override
	public void onReceiveRegisterResult(Context context,
			MiPushCommandMessage message) {
		String command = message.getCommand();
		String log = "";
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		// This repeats the register branch of onCommandResult, so either callback can set regId.
		if ("register".equals(command)) {
			if (message.getResultCode() == 0L) {
				regId = cmdArg1;
				log = "注册成功";
			} else {
				log = "注册失败";
			}
		} else {
			log = message.getReason();
		}
		Message m = Message.obtain();
		m.obj = log;
		JoyinWiseApplication.getPushHandler().sendMessage(m);
	}
	/**
	 * These fields are written only by the command, click and arrival callbacks above.
	 */
	private String regId;
	private String topic;
	private String alias;
	private String account;
	private String acceptTimeStart;
	private String acceptTimeEnd;

	/**
	 * Set from each pass-through message. pushTypeCode keeps its previous value when a message
	 * carries no type.
	 */
	private String pushTypeText;
	private int pushTypeCode; //推送消息类型
}
