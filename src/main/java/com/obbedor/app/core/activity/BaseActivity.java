/*
 * Holds the shared base for every screen: static state used across the app, dialog helpers, server
 * queries and the shared side-menu handler. onCreate, onResume and onDestroy keep baseAct,
 * baseContext and thisObj pointing at the newest live screen, and keep activityList in step so
 * logout can finish every open screen. Any thread can call sendMessageToActivity, which posts the
 * MessageType ordinal to baseHandler on the main looper. The handler turns it back into an alert,
 * a progress-bar change, a forced logout, or a call to handle() for business answers. The query
 * methods send action names through ConfigRequest, and the answers come back through handle()
 * overrides keyed on those names.
 */
package com.obbedor.app.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.business.BaseBusiness;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.service.UpDateDataIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.wise.seller.activity.main.newfunction.INewFunction;
import com.obbedor.wise.seller.activity.main.newfunction.NewFunctionUtil;
import com.obbedor.wise.seller.business.IntegralBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierListActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.AdActivity;
import com.obbedor.wise.seller.activity.main.CustomMainActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.main.ManageBaseDataMenuActivity;
import com.obbedor.wise.seller.activity.main.PrecautionActivity;
import com.obbedor.wise.seller.activity.main.beta.BetaAccountInfoActivity;
import com.obbedor.wise.seller.activity.main.beta.BetaStoreConfigActivity;
import com.obbedor.wise.seller.activity.marketing.MarketingMainActivity;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.views.MainTopBarView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: keeps the current activity in {@link #baseAct}, turns
 * {@link #sendMessageToActivity(Object, MessageType)} into dialogs and the progress bar on the main
 * thread, receives business answers in {@link #handle(Object, MessageType)}, offers confirm/alert
 * dialogs and holds the state the screens share (menu ids, SOB state, serial-number selections).
 */
public class BaseActivity extends FragmentActivity {

	/** 日志标签 */
	public static final String TAG = "JoyinWise";

	/** 当前（最近创建或恢复的）界面 */
	public static BaseActivity baseAct;
	/** 当前界面的上下文，与 baseAct 同时更新 */
	public static Context baseContext;
	/** 当前界面对象（Lua 脚本调用时传入） */
	public static Object thisObj;
	/** 所有未关闭的界面，退出登录时逐个关闭 */
	public static List<Activity> activityList = new ArrayList<Activity>();

	/** 帮助页已打开，摇一摇不再重复打开 */
	public static boolean IsOpenHelpPage = false;
	/** 提示框正在显示 */
	public static boolean IsDialogShow = false;

	/** 金额小数位 */
	public static int MoneyDecimalDigits = 2;
	/** 是否启用出入库（1 启用） */
	public static int IsOpenIO = 0;
	/**
	 * Unread counts for outbound and inbound documents, kept next to the last-read times.
	 * queryIOState sends those two times to the server as LastReadOutListTime and
	 * LastReadInListTime.
	 */
	public static int out_not_read = 0;
	public static int in_not_read = 0;
	public static String last_read_out_list_time = "";
	public static String last_read_in_list_time = "";
	public static boolean hasNoReadIO = false;
	public static boolean hasNoReadReceivePay = false;

	/** 序列号是否启用 */
	public static boolean isOpenSn = false;
	/** 是否允许负库存 */
	public static boolean isAllowNegativeInventory = false;
	/** 列表是否隐藏商品图片 */
	public static boolean isHidePicture = false;
	/** 仅在 WIFI 下加载图片 */
	public static boolean isJustWifi = false;
	/** 摇一摇打开帮助 */
	public static boolean isOpenedShakeHelp = true;
	/** 演示账户登录 */
	public static boolean login_flag = false;
	/**
	 * logout sets isLogin to false. Nothing in this class sets it to true.
	 */
	public static boolean isLogin = false;
	public static boolean mustLogin = false;
	public static boolean isFirstShow = true;
	public static boolean isShowPayEndTip = true;
	/** 销项税 / 进项税是否启用（1 启用）及默认税率 */
	public static int isOpenSaleTaxRate = 0;
	public static int isOpenPurchaseTaxRate = 0;
	public static String defaultSaleTaxRate = "0";
	public static String defaultPurchaseTaxRate = "0";
	/** 账套付费状态及到期日 */
	public static int payEndState = 0;
	/**
	 * showTimeoutDialog puts payEndDate in its message. When payEndDate is null or empty, it uses
	 * the deadline from UserLoginInfo instead.
	 */
	public static String payEndDate = "";
	/** SharedPreferences 键后缀（当前用户） */
	public static String suffix = "";
	public static String suffixForPush = "";
	/** 商品界面类型（AddMerchandise / ViewMerchandiseDetail ...） */
	public static String subclassType = "";
	/** 进入界面的时间（埋点） */
	public static String inPageTime = "";
	/** 广告 */
	public static String adId = "";
	public static String adImageUrl = "";
	public static String adTitle = "";
	public static String adUrl = "";

	/** 序列号选择 */
	public static Map<String, List<JSONObject>> allSnMap = new HashMap<String, List<JSONObject>>();
	public static List<Map<String, Object>> perSelectedSerialIds = null;
	public static List<Map<String, Object>> selectedSerialIdList = null;
	public static JSONArray snJSONArray = null;
	public static JSONArray snJSONArrayPerMerchandise = null;

	/** 菜单编号（权限） */
	public static String saleMenuId = "100101";
	public static String saleReturnMenuId = "100102";
	public static String saleOrderMenuId = "100100";
	public static String buyMenuId = "100201";
	public static String buyReturnMenuId = "100202";
	public static String buyOrderMenuId = "100200";
	public static String outMenuId = "100301";
	public static String inMenuId = "100302";
	public static String invMenuId = "100306";
	public static String transferMenuId = "100307";
	public static String clearanceMenuId = "110205";
	public static String orderSaleMunuId = "100400";
	public static String incomeAndPayMenuId = "110101";
	public static String receiveMenuId = "110201";
	public static String payMenuId = "110202";
	public static String clientMenuId = "120101";
	public static String saleReportMenuId = "130101";
	public static String buyReportMenuId = "130102";
	public static String stockReportMenuId = "130103";
	public static String profitReportMenuId = "130201";
	public static String emReportMenuId = "130202";
	public static String busiReportMenuId = "130203";
	public static String internetReport = "130301";
	public static String PrintSetMenuId = "150101";

	/** 同步进度：生成数据、上传、下载、保存完成 */
	public static final int deltaMakeData = 10;
	public static final int deltaUpload = 40;
	public static final int deltaDownload = 70;
	public static final int deltaSyn = 100;
	/**
	 * The side-menu sync item sets synProgress to 0 before calling checkSycData. The delta
	 * constants above are the stage values named in their comment, ending at deltaSyn = 100.
	 */
	public static int synProgress = 0;
	public static String synError = "";
	/** 本次同步由用户手动发起 */
	public static boolean hasSyncedManually = false;
	/** 登录时为在线模式（false 为兼容模式） */
	public static boolean LoginIsOnLinePattern = true;

	/** 账套状态（ACT_StoreReserve_GetSOBState 的 Data）：0 正常，2 封账，3 盘点锁定 */
	public static int state = -1;
	public boolean isSearching = false;
	/** 上一次检查时后台同步正在进行 */
	public boolean flag = false;
	/** 本月签到日期的本地缓存键（当前用户、当前月） */
	public String CurrentMonthKey = "";
	/** 今天签到应答的本地缓存键（当前用户、当天） */
	public String SignKey = "";

	/** 意见反馈（工单）数 */
	public static int FeedCount = 0;

	/**
	 * onCreate fetches the sensor manager. The listener stays null unless a subclass sets it.
	 * onResume registers the listener only when both are present and shake help is on, and onPause
	 * unregisters it.
	 */
	protected SensorManager sensorManager;
	protected SensorEventListener sensorEventListener;
	/** 各界面共用的业务对象（子类直接使用） */
	protected CommonBusiness commonBusiness;
	/**
	 * All three business objects are built in onCreate with this screen as their owner, so their
	 * answers come back to this activity.
	 */
	protected SaleAndStorageBusiness saleAndstorageBusiness;
	protected IntegralBusiness integralBusiness;
	/**
	 * initMainSlidingMenu sets slidingMenu. Both init methods set menuroot, so it always refers to
	 * the menu created last.
	 */
	public SlidingMenu slidingMenu;
	public View menuroot;
	/** 主界面侧边菜单的点击（各主界面共用） */
	public View.OnClickListener menuClickListener = new MainMenuClickListener();
	/** 签到按钮 */
	public View btn_sign;
	/** 自定义提示框的标题 */
	public static TextView titleDown;

	/**
	 * showProgressBar creates this lazily and reuses it. closeProgressBar dismisses it, and
	 * onDestroy calls closeProgressBar.
	 */
	private ProgressDialog progressDialog;

	/** 把 sendMessageToActivity 的消息交给主线程 */
	public final Handler baseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the ordinal that sendMessageToActivity put in, so values()[what]
			// recovers the same constant. For example, ordinal 0 maps back to the first declared
			// MessageType. Both sides use the same enum, so adding constants keeps them in step.
			MessageType type = MessageType.values()[msg.what];
			// A null payload becomes "" so that alert and the length check in ReLoginAlert never
			// see null. BUSINESS_DATA still passes the raw msg.obj to handle, not this text.
			String text = msg.obj == null ? "" : String.valueOf(msg.obj);
			switch (type) {
			case SHOW_DIALOG:
				alert(text);
				break;
			case SHOW_PROGRESS_BAR:
				showProgressBar(text);
				break;
			// The dialog is closed before onRequestFinished, so a subclass ending its loading
			// state sees the progress bar already gone.
			case CLOSE_PROGRESS_BAR:
				closeProgressBar();
				onRequestFinished();
				break;
			case ReLoginAlert:
				// A non-empty payload is wrapped in quotes inside the sentence. For example, "abc"
				// becomes …账号“abc”同步数据。, and an empty payload leaves the quotes out. Confirming
				// logs out back to the login screen.
				alert("无法连接服务器，需要重新登录账号" + (text.length() > 0 ? "“" + text + "”" : "") + "同步数据。",
						(dialog, which) -> logout(false));
				break;
			case NO_PERMISSION:
				alert("您没有该操作的权限！");
				break;
			case LOGIN_TIMEOUT:
				alert("登录已超时，请重新登录！", (dialog, which) -> logout(false));
				break;
			case SOB_CHANGE:
				alert("当前账套已变更，请重新登录！", (dialog, which) -> logout(false));
				break;
			case OTHER_LOGIN:
				alert("您的账号已在其他设备登录，请重新登录！", (dialog, which) -> logout(false));
				break;
			// Business answers go to handle(). Subclasses override it by action name and pass
			// unhandled answers up to this class.
			case BUSINESS_DATA:
				handle(msg.obj, type);
				break;
			}
		}
	};

	/** 新功能引导对话框；首页实现了 INewFunction 时，关闭后接着它的提示 */
	public void showNewFunction() {
		// When this screen implements INewFunction, its follow-up prompts run after the guide
		// closes. Otherwise NO_FOLLOW_UP is passed, whose methods do nothing.
		NewFunctionUtil.showNewFunction(this, this instanceof INewFunction ? (INewFunction) this : NO_FOLLOW_UP);
	}

	/**
	 * An INewFunction with all four methods empty, used so NewFunctionUtil always gets a non-null
	 * callback.
	 */
	private static final INewFunction NO_FOLLOW_UP = new INewFunction() {
		public void firstLogin() {}
		public void setOnlineStoreDialog() {}
		public void showMobilePay() {}
		public void showNotification() {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen becomes current before anything else so that baseAct points at the newest
		// screen while it is built. onResume repeats this when the user returns to it.
		setCurrent();
		// Registration here pairs with removal in onDestroy. logout walks this list to finish
		// every open screen.
		activityList.add(this);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		commonBusiness = new CommonBusiness(this);
		saleAndstorageBusiness = new SaleAndStorageBusiness(this);
		integralBusiness = new IntegralBusiness(this);
		// suffix changes only when a user id is known; otherwise it keeps the previous static
		// value. For example, user id "AB12" gives suffix "ab12".
		if (UserLoginInfo.getInstances().getUserId() != null)
			suffix = UserLoginInfo.getInstances().getUserId().toLowerCase();
		java.util.Date now = new java.util.Date();
		// Locale.US keeps the digits ASCII whatever the device locale. Both keys are the suffix
		// plus a fixed tag plus a six-digit year-month or eight-digit year-month-day, for example
		// "ab12_MonthSignDays_" followed by yyyyMM.
		CurrentMonthKey = suffix + "_MonthSignDays_" + new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.US).format(now);
		SignKey = suffix + "_PointSign_" + new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(now);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to a screen makes it current again, so dialogs and business answers go to the
		// visible screen.
		setCurrent();
		// The accelerometer listener is registered only if a subclass supplied one and shake help
		// is on. If the device has no accelerometer, nothing is registered.
		if (sensorManager != null && sensorEventListener != null && isOpenedShakeHelp) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null)
				sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null && sensorEventListener != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	@Override
	protected void onDestroy() {
		// A progress dialog still showing is dismissed so it does not outlive this screen's
		// window.
		closeProgressBar();
		activityList.remove(this);
		// If the closing screen was current, the last screen still in the list becomes current,
		// but only when it is a BaseActivity. Otherwise baseAct keeps pointing at this screen.
		if (baseAct == this && !activityList.isEmpty()) {
			Activity last = activityList.get(activityList.size() - 1);
			if (last instanceof BaseActivity) {
				baseAct = (BaseActivity) last;
				baseContext = last;
				thisObj = last;
			}
		}
		super.onDestroy();
	}

	private void setCurrent() {
		baseAct = this;
		baseContext = this;
		thisObj = this;
	}

	/**
	 * 业务应答（BusinessData）到达时调用；子类按 getActionName() 处理，处理完交给这里：
	 * 数据同步检查（checkSycData）通过后启动同步服务，未通过时提示其原因。
	 */
	public void handle(Object data, MessageType type) {
		// Only the ACT_CheckSycData answer is handled here; every other answer is ignored at this
		// level.
		if (data instanceof BusinessData && SaleAndStorageBusiness.ACT_CheckSycData.equals(((BusinessData) data).getActionName())) {
			JSONObject answer = ((BusinessData) data).getData();
			// On success, UpDateDataIntentService is started to run the sync. On failure, the
			// server's RP_Message is shown in an alert.
			if (answer.optBoolean(BusinessData.RP_IsSuccess))
				startService(new Intent(this, UpDateDataIntentService.class));
			else
				alert(answer.optString(BusinessData.RP_Message));
		}
	}

	/**
	 * 从任意线程向界面发消息：SHOW_DIALOG 弹出提示，SHOW/CLOSE_PROGRESS_BAR 开关进度条，
	 * 其余类型提示权限、登录超时、账套变更或重新登录。
	 */
	public void sendMessageToActivity(Object msg, MessageType type) {
		// A null type is dropped, because its ordinal could not be taken.
		if (type == null)
			return;
		// The handler runs on the main looper, so callers on background threads can show dialogs
		// through it.
		Message m = baseHandler.obtainMessage(type.ordinal(), msg);
		baseHandler.sendMessage(m);
	}

	/** 摇一摇时调用，子类打开各自的帮助页 */
	public void shakeAction() {
	}

	// ------------------------------------------------------------------ 提示框

	private AlertDialog.Builder builder(String title, String msg) {
		// A null title falls back to the generic prompt title shared by all alert and confirm
		// variants.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title == null ? "提示" : title);
		b.setMessage(msg);
		return b;
	}

	private void show(AlertDialog.Builder b) {
		// No dialog is shown for a screen that is finishing.
		if (isFinishing())
			return;
		AlertDialog d = b.create();
		// IsDialogShow is one flag for all dialogs. It is set when any dialog is shown and cleared
		// when any dialog is dismissed.
		IsDialogShow = true;
		d.setOnDismissListener(di -> IsDialogShow = false);
		d.show();
	}

	/**
	 * Single-button alert with the default OK text and no listener, so the button only closes the
	 * dialog.
	 */
	public void alert(String msg) {
		alert(msg, "确定", null);
	}

	public void alert(String msg, DialogInterface.OnClickListener listener) {
		alert(msg, "确定", listener);
	}

	/**
	 * A null listener leaves the default AlertDialog behaviour, where the button simply dismisses.
	 */
	public void alert(String msg, String btnText, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = builder(null, msg);
		b.setPositiveButton(btnText, listener);
		show(b);
	}

	public void alert(String msg, String title, String btnText, DialogInterface.OnClickListener listener,
			boolean cancelable) {
		AlertDialog.Builder b = builder(title, msg);
		b.setPositiveButton(btnText, listener);
		// With cancelable false, the back key and taps outside do not close the dialog; only its
		// button does.
		b.setCancelable(cancelable);
		show(b);
	}

	/**
	 * isHtml 时 msg 按 HTML 显示。
	 */
	public void alert(String msg, String title, String btnText, DialogInterface.OnClickListener listener,
			boolean cancelable, boolean isHtml) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title == null ? "提示" : title);
		// When isHtml is true, the message is parsed as HTML markup into styled text. Otherwise it
		// is shown literally.
		if (isHtml)
			b.setMessage(android.text.Html.fromHtml(msg));
		else
			b.setMessage(msg);
		b.setPositiveButton(btnText, listener);
		b.setCancelable(cancelable);
		show(b);
	}

	/**
	 * 带说明的提示框：msg 为正文，subMsg 为补充说明（可空），style 保留给不同样式。
	 */
	public void alert(String msg, String subMsg, String title, String btnText,
			DialogInterface.OnClickListener listener, int style) {
		// A null or empty subMsg leaves msg alone; otherwise subMsg goes on a new line. A null
		// btnText falls back to the OK text.
		String text = subMsg == null || subMsg.length() == 0 ? msg : msg + "\n" + subMsg;
		AlertDialog.Builder b = builder(title, text);
		b.setPositiveButton(btnText == null ? "确定" : btnText, listener);
		show(b);
	}

	public void confirm(String msg, DialogInterface.OnClickListener okListener) {
		confirm(null, msg, "确定", "取消", okListener, null);
	}

	public void confirm(String msg, String okText, String cancelText, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		confirm(null, msg, okText, cancelText, okListener, cancelListener);
	}

	public void confirm(String title, String msg, String okText, String cancelText,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder b = builder(title, msg);
		b.setPositiveButton(okText, okListener);
		b.setNegativeButton(cancelText, cancelListener);
		show(b);
	}

	public void confirm(String title, String msg, String okText, String cancelText,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, int style) {
		AlertDialog.Builder b = builder(title, msg);
		b.setPositiveButton(okText, okListener);
		b.setNegativeButton(cancelText, cancelListener);
		// This overload always makes the dialog non-cancelable, so the user must pick one of the
		// two buttons.
		b.setCancelable(false);
		show(b);
	}

	/**
	 * msg 为正文，subMsg 为补充说明，title 为标题。
	 */
	public void confirm(String msg, String subMsg, String title, String okText, String cancelText,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// Uses the same joining as the alert variant: msg, then a newline and subMsg when subMsg
		// is non-empty.
		String text = subMsg == null || subMsg.length() == 0 ? msg : msg + "\n" + subMsg;
		confirm(title, text, okText, cancelText, okListener, cancelListener);
	}

	/**
	 * 带“不再提醒”勾选的对话框（未显示，调用方 show）。checkListener 在勾选变化时调用。
	 */
	public Dialog initDialogLocation(String title, String msg, String checkText, String cancelText, String okText,
			boolean checked, View.OnClickListener cancelListener, View.OnClickListener okListener,
			View.OnClickListener checkListener) {
		// The dialog is built in code and returned unshown. Each listener decides whether to
		// dismiss it.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp is converted to pixels, for example density 2.0 gives 32 px of padding around the
		// content.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		TextView titleView = new TextView(this);
		titleView.setText(title);
		titleView.setTextSize(18);
		titleView.setGravity(Gravity.CENTER);
		root.addView(titleView);
		TextView msgView = new TextView(this);
		msgView.setText(msg);
		msgView.setPadding(0, pad, 0, pad);
		root.addView(msgView);
		CheckBox check = new CheckBox(this);
		check.setText(checkText);
		check.setChecked(checked);
		// A click listener on the checkbox runs after the box has toggled, so the listener can
		// read the new state from the view it receives.
		check.setOnClickListener(checkListener);
		root.addView(check);
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(this);
		cancel.setText(cancelText);
		cancel.setOnClickListener(cancelListener);
		Button ok = new Button(this);
		ok.setText(okText);
		ok.setOnClickListener(okListener);
		// Zero width with weight 1 on both buttons splits the row into equal halves, with cancel
		// on the left and ok on the right.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(cancel, lp);
		buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		dialog.setContentView(root);
		return dialog;
	}

	public void showToastMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** 数量小数位超出设置时的提示 */
	public void alertForCountDecimalDigits(String msg) {
		alert(msg);
	}

	/**
	 * The progress dialog is not created or shown for a finishing screen.
	 */
	private void showProgressBar(String text) {
		if (isFinishing())
			return;
		// Made non-cancelable so the back key cannot hide it while a request runs; only
		// CLOSE_PROGRESS_BAR or onDestroy removes it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		// An empty or null text falls back to the generic "requesting server" message.
		progressDialog.setMessage(text == null || text.length() == 0 ? "正在请求服务器，请稍候..." : text);
		// If the dialog is already showing, only the message is updated, so repeated SHOW messages
		// reuse one dialog.
		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	/** 一次请求结束（进度条关闭）时调用，列表界面据此结束“加载中”状态 */
	protected void onRequestFinished() {
	}

	/**
	 * Does nothing when the dialog was never created or is already hidden, so onDestroy can call
	 * it unconditionally.
	 */
	private void closeProgressBar() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/** 账套已到期时的提示 */
	public void showTimeoutDialog() {
		String msg = "您的账套已于" + (payEndDate == null ? "" : payEndDate) + "到期，请续费后继续使用。";
		// The date from UserLoginInfo is used only when payEndDate is null or empty and a deadline
		// is known.
		if (UserLoginInfo.getInstances().getDeadLineDate() != null && (payEndDate == null || payEndDate.length() == 0))
			msg = "您的账套已于" + UserLoginInfo.getInstances().getDeadLineDate() + "到期，请续费后继续使用。";
		// past the deadline the screen stops: the dialog cannot be dismissed and its button closes it
		alert(msg, null, "确定", (dialog, which) -> finish(), false);
	}

	// ------------------------------------------------------------------ 账套 / 系统参数查询

	private void requestConfig(String actionName, JSONObject params) {
		// Each query builds its own ConfigRequest bound to this screen, so the answer comes back
		// to the screen that asked.
		new ConfigRequest(this).send(actionName, params);
	}

	/** 发送无额外参数的查询，应答以 actionName 交给 handle */
	private static class ConfigRequest extends BaseBusiness {
		ConfigRequest(BaseActivity act) {
			super(act);
		}

		void send(String actionName, JSONObject params) {
			// A null params value is sent as an empty JSON object, so the request always carries
			// an object.
			request(actionName, params == null ? new JSONObject() : params);
		}
	}

	/*
	 * 以下查询的动作名与业务类中的常量相同（SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState 等），
	 * 界面按这些常量识别应答；此处直接写出，使 BaseActivity 不依赖各业务类。
	 */

	/** 查询账套状态，应答 SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState 的 Data 为状态值 */
	public void querySOBState() {
		requestConfig("SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState", null);
	}

	/** 查询序列号是否启用，应答 ACT_Config_Sn（Data.ConfigValue） */
	public void queryIsOpenSn() {
		requestConfig("ACT_Config_Sn", null);
	}

	/** 查询销项税是否启用及税率，应答 ACT_Config_TaxRate_Sale（Data.ConfigValue / TaxRate） */
	public void querySaleTaxRateIsOpenAndValue() {
		requestConfig("ACT_Config_TaxRate_Sale", null);
	}

	/** 查询进项税是否启用及税率，应答 ACT_Config_TaxRate_Buy */
	public void queryBuyTaxRateIsOpenAndValue() {
		requestConfig("ACT_Config_TaxRate_Buy", null);
	}

	/** 查询小数位设置，应答 ACT_SysConfig_PriceDecimalDigits */
	public void queryDecimalNum() {
		requestConfig("ACT_SysConfig_PriceDecimalDigits", null);
	}

	/** 查询出入库状态及未读数，应答 CommonBusiness.ACT_Query_IO_State（Data.IsOpenIO / IOOut / IOIn） */
	public void queryIOState() {
		// The two last-read times are sent so the answer can report unread counts since then. A
		// JSONException is only printed, and the request still goes out.
		JSONObject p = new JSONObject();
		try {
			p.put("LastReadOutListTime", last_read_out_list_time);
			p.put("LastReadInListTime", last_read_in_list_time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestConfig("CommonBusiness.ACT_Query_IO_State", p);
	}

	/** 查询是否有逾期应收，应答 CommonBusiness.ACT_AccountPeriod_QueryClientOverdue（Data.IsOverDue） */
	public void queryReceivePayState() {
		requestConfig("CommonBusiness.ACT_AccountPeriod_QueryClientOverdue", null);
	}

	/**
	 * 账套可以改动库存时返回 true；封账（state 2）或盘点锁定（state 3）时提示并返回 false。
	 */
	public boolean canChangeStore() {
		// Any other state, including -1 before the first query and 0 for normal, lets the change
		// go ahead.
		if (state == 2) {
			alert("当前账套为封账状态，不能使用该功能");
			return false;
		}
		if (state == 3) {
			alert("当前账套正在盘点，库存已锁定，不能使用该功能");
			return false;
		}
		return true;
	}

	/** 账套处于盘点锁定状态（state 3） */
	public boolean isLock() {
		return state == 3;
	}

	/**
	 * 保存前检查账套状态：可以保存时返回 true；不可以时提示（isSubmit 时不关闭界面）并返回 false。
	 */
	public boolean canChangeStore(BaseActivity act, boolean isSubmit) {
		// Same state checks as canChangeStore(), but the alert is shown on the given screen with
		// the save-specific wording.
		if (state == 2) {
			act.alert("当前账套为封账状态，不能保存单据");
			return false;
		}
		if (state == 3) {
			act.alert("当前账套正在盘点，库存已锁定，不能保存单据");
			return false;
		}
		return true;
	}

	/** 单据可以继续业务（账套正常且未到期） */
	public boolean isCanDoBusi() {
		// The deadline is checked before the state. Unlike canChangeStore, state 3 is not refused
		// here.
		if (UserLoginInfo.getInstances().getIsDeadLine()) {
			showTimeoutDialog();
			return false;
		}
		if (state == 2) {
			alert("当前账套为封账状态，不能使用该功能");
			return false;
		}
		return true;
	}

	/** 网络是否可用 */
	public boolean checkNetworkState() {
		// Returns false when there is no connectivity service or no active network, or when the
		// active network is not connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ------------------------------------------------------------------ 序列号

	/**
	 * 该商品已选的其他序列号：allSnMap 中该商品的序列号去掉 existingSNList 中已有的（按 SerialId）。
	 */
	public static JSONArray filterSn(String productId, JSONArray existingSNList) {
		// A new array is always returned. It is empty when the map is null or has no entry for
		// productId.
		JSONArray ret = new JSONArray();
		if (allSnMap == null || !allSnMap.containsKey(productId))
			return ret;
		// Each candidate is compared by SerialId with every entry of existingSNList. For example,
		// map ids A, B, C with existing B returns A and C. optString gives "" for a missing id, so
		// an empty id matches an existing entry that also lacks one.
		for (JSONObject item : allSnMap.get(productId)) {
			String id = item.optString("SerialId");
			boolean exist = false;
			if (existingSNList != null) {
				for (int j = 0; j < existingSNList.length(); j++) {
					JSONObject target = existingSNList.optJSONObject(j);
					if (target != null && id.equals(target.optString("SerialId"))) {
						exist = true;
						break;
					}
				}
			}
			if (!exist)
				ret.put(item);
		}
		return ret;
	}

	/** 单据所有行的序列号（各行 SNList） */
	public JSONArray getSnArray(List<Map<String, Object>> rows) {
		// A null row list gives an empty array.
		JSONArray ret = new JSONArray();
		if (rows == null)
			return ret;
		for (Map<String, Object> row : rows) {
			Object sn = row.get("SNList");
			JSONArray arr = null;
			// SNList may be a JSONArray or text starting with "["; malformed text is printed and
			// skipped. Rows whose SNList has any other type add nothing. Entries are appended in
			// row order, so rows [a,b] and "[c]" give [a,b,c].
			if (sn instanceof JSONArray) {
				arr = (JSONArray) sn;
			} else if (sn != null && sn.toString().trim().startsWith("[")) {
				try {
					arr = new JSONArray(sn.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (arr != null)
				for (int i = 0; i < arr.length(); i++)
					ret.put(arr.opt(i));
		}
		return ret;
	}

	// ------------------------------------------------------------------ 界面辅助

	/** 沉浸式状态栏 */
	public void setImmersion() {
		// Translucent status is set only on API 19 or later.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/** 弹出窗口时调暗背景（1 为不透明） */
	public void setBackgroundAlpha(float alpha) {
		// alpha runs from 0 to 1, where 1 is opaque. Callers are expected to restore 1 when their
		// popup closes.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	/** 大图查看商品图片 */
	public void showProductImage(String url) {
		// A null or empty path does nothing.
		if (url == null || url.length() == 0)
			return;
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView img = new ImageView(this);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Only a local file path is loaded. If the file does not exist, the dialog still opens
		// with an empty image, and tapping the image closes it.
		File f = new File(url);
		if (f.exists())
			img.setImageURI(android.net.Uri.fromFile(f));
		img.setOnClickListener(v -> dialog.dismiss());
		dialog.setContentView(img);
		dialog.show();
	}

	/** 右侧筛选菜单 */
	public SlidingMenu initSlidingMenu(int menuLayout) {
		// Right-hand filter menu, opened by dragging from the edge margin, with 0.35 fade.
		SlidingMenu menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(menuLayout);
		menuroot = menu.getMenu();
		return menu;
	}

	/** 主界面左侧菜单；touchMode 为滑动触发方式 */
	public SlidingMenu initMainSlidingMenu(int menuLayout, int touchMode) {
		SlidingMenu menu = new SlidingMenu(this);
		// A touchMode of SlidingMenu.TOUCHMODE_MARGIN would limit swipes to the edge, as the
		// filter menu does.
		menu.setMode(0); // 左侧菜单（SlidingMenu.LEFT）
		menu.setTouchModeAbove(touchMode);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(menuLayout);
		menuroot = menu.getMenu();
		// 主界面在此绑定侧边菜单各项的点击（之后单独设置的监听会替换它）
		slidingMenu = menu;
		initMenuClickListener();
		return menu;
	}

	/** 恢复界面时刷新在线/兼容模式的显示 */
	public void initOfflineView() {
		// Only refreshes the mode icon through handlePatternIcon.
		handlePatternIcon();
	}

	/** 单据未作废（WriteBack 不为 1）时可以作废 */
	public boolean canWriteBack(String writeBack) {
		// Returns false when writeBack is "1" or "true" in any letter case, and true otherwise,
		// including null.
		return !"1".equals(writeBack) && !"true".equalsIgnoreCase(writeBack);
	}

	/** 标题栏（主界面覆盖） */
	public void setTopView() {
	}

	/** 侧边菜单各项的点击（主界面覆盖） */
	protected void initMenuClickListener() {
	}

	/**
	 * 登录后为 H5 页面（YYWebView）准备 WebView：接受 Cookie，使各 H5 页面共用会话。设备没有 WebView 时跳过。
	 */
	public void initForH5WebView() {
		try {
			android.webkit.CookieManager.getInstance().setAcceptCookie(true);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/** 签到按钮状态（有签到的界面覆盖） */
	public void initSignStatus() {
	}

	/**
	 * 本月已签到的日期（逗号分隔的日）中是否有今天。
	 */
	protected boolean checkIsSign(String monthSignDays) {
		// A null list means not signed in.
		if (monthSignDays == null)
			return false;
		// Only the day of month is compared, so entries must belong to the current month.
		int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
		for (String d : monthSignDays.split(",")) {
			String t = d.trim();
			// Only the last two characters of each entry are kept, for example "x12" becomes "12"
			// and " 3 " becomes "3".
			if (t.length() > 2)
				t = t.substring(t.length() - 2);
			// Entries that are not numbers after trimming are skipped, not treated as an error.
			try {
				if (t.length() > 0 && Integer.parseInt(t) == today)
					return true;
			} catch (NumberFormatException e) {
				// 不是日期，跳过
			}
		}
		return false;
	}

	/** 在线/兼容模式切换后刷新模式图标，子类覆盖 */
	protected void handlePatternIcon() {
	}

	protected void setCompareIcon() {
	}

	/**
	 * Both mode callbacks refresh the icon by default. Subclasses override them to reload data for
	 * the new mode.
	 */
	protected void onChangeToOnlineMode() {
		handlePatternIcon();
	}

	protected void onChangeToOfflineMode() {
		handlePatternIcon();
	}

	// ------------------------------------------------------------------ 文件 / 偏好

	/** 应用缓存目录（以 / 结尾） */
	public String getCachePath() {
		// The external cache directory can be null, for example when storage is not mounted. The
		// internal cache is then used.
		File dir = getExternalCacheDir();
		if (dir == null)
			dir = getCacheDir();
		return dir.getAbsolutePath() + "/";
	}

	/** 商品照片缓存目录（以 / 结尾） */
	public String getProductPhotoCachePath() {
		// The folder is created on first use. The returned path ends with "/" so a file name can
		// be appended.
		String path = getCachePath() + "productPhoto/";
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
		return path;
	}

	/** 保存一个字符串设置 */
	public void saveContent(String value, String key) {
		// apply() writes in the background, so a read right after this call from another process
		// may not see it yet.
		getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** 删除记住的登录账号（多个以逗号分隔） */
	public void clearLoginUsersInfo(String loginNames) {
		if (loginNames == null)
			return;
		SharedPreferences sp = getSharedPreferences(APPConstants.SP_USERLOGIN_URL, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Names are split on commas and trimmed, and blank entries are skipped. For example, "a,
		// ,b" removes keys a and b.
		for (String name : loginNames.split(",")) {
			if (name.trim().length() > 0)
				editor.remove(name.trim());
		}
		editor.apply();
	}

	/** 删除该账号记住的密码 */
	public void clearLoginSharedPreferences_URLInfo(String loginName) {
		if (loginName == null)
			return;
		// The password is kept under the login name followed by "PhonePassword".
		getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit().remove(loginName + "PhonePassword").apply();
	}

	/** 服务器返回的新版本信息：提示更新；isMust 时不可取消 */
	public void updateAppVersion(JSONObject versionData, boolean isMust) {
		if (versionData == null)
			return;
		// The server may use either key name: VersionName falls back to Version, and Note to
		// VersionNote. An empty note adds no newline.
		String ver = versionData.optString("VersionName", versionData.optString("Version"));
		String note = versionData.optString("Note", versionData.optString("VersionNote"));
		String msg = "发现新版本" + ver + (note.length() > 0 ? "\n" + note : "");
		// A required update is non-cancelable with a "got it" button and no listener, so the
		// dialog only closes.
		if (isMust)
			alert(msg, "版本更新", "知道了", null, false);
		else
			alert(msg);
	}

	/**
	 * 退出登录：关闭所有界面；isExit 为 false 时回到登录界面。
	 */
	public void logout(boolean isExit) {
		logout(isExit, false);
	}

	/**
	 * 退出登录；clearAutoLogin 时同时清除自动登录标记。
	 */
	public void logout(boolean isExit, boolean clearAutoLogin) {
		// With clearAutoLogin set, "false" is stored under hasLogin.
		if (clearAutoLogin)
			saveContent("false", "hasLogin");
		isLogin = false;
		// The login screen is started in a cleared new task before the old screens are finished.
		// If starting it fails, the error is printed and the screens are still finished.
		if (!isExit) {
			Intent intent = new Intent(WiseActions.Login_Action);
			intent.setPackage(getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// finish() only schedules destruction, so the list does not shrink during this loop.
		// Walking backwards finishes the newest screen first.
		for (int i = activityList.size() - 1; i >= 0; i--)
			activityList.get(i).finish();
	}

	/**
	 * 标签页适配器：每页为 tabList 中的一个视图。
	 */
	public static class TabPagerAdapter extends PagerAdapter {
		private final List<View> views;

		public TabPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own view, so identity is the test.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A view can have only one parent, so a view still attached elsewhere is detached
			// before being added to the pager.
			View v = views.get(position);
			if (v.getParent() instanceof ViewGroup)
				((ViewGroup) v.getParent()).removeView(v);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 主界面侧边菜单各项的点击：首页、温馨提示、基础数据、营销、设置、账户信息、邀请有奖、积分、签到、
	 * 数据同步、服务支持、首页广告、切换在线/兼容模式。各主界面（主界面、定制主界面、订货首页等）共用，
	 * 由各自的 initMenuClickListener 绑定到自己的菜单项。
	 */
	private class MainMenuClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
				// Switching needs editable data. The stored per-user mode decides which confirm
				// dialog appears.
				case R.id.ll_change_online_state:
					// Modes cannot be switched while LoginActivity.IsCanEditData is false.
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(baseContext, "当前为已结存账套，不允许切换模式", Toast.LENGTH_SHORT);
					} else {
						// The mode is stored per user under the lower-cased user id. A missing key
						// counts as online.
						if (BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
							//当前为在线模式，点击按钮后弹出切换为兼容模式提示
							confirm("当前为在线模式","在线模式下,您可以进行全部操作,数据保存在云端,准确不丢失.","切换至兼容模式","关闭",new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									AndroidUtil.showToastMessage(baseContext,"已切换至兼容模式",Toast.LENGTH_LONG);
									// The stored per-user mode is written first, then the static
									// flag, then the side-menu label and icon. The four refresh
									// hooks run last, so handlePatternIcon runs twice by default,
									// once directly and once through onChangeToOfflineMode.
									BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, false);
									LoginIsOnLinePattern = false;
									((TextView)findViewById(R.id.tv_online_state_txt)).setText("兼容模式");
									((ImageView)findViewById(R.id.iv_online_state_icon)).setImageResource(R.drawable.offline_tip);
									setTopView();
									setImmersion();
									handlePatternIcon();
									onChangeToOfflineMode();

								}
							},null);
						} else {
							confirm("当前为兼容模式","兼容模式下,有无网络均可操作,但可能导致数据同步不及时.","切换至在线模式","关闭",new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									//当前为兼容模式，点击按钮后弹出切换为在线模式提示（需判断服务器是否通畅）
									new CheckNetTask().execute("");
									// Online mode is entered only if the server is reachable;
									// otherwise the stored mode is left unchanged.
									if (JoyinWiseApplication.isServer_can_connection()) {
										// Mirrors the offline switch, with true stored, the online
										// label and icon, and onChangeToOnlineMode.
										AndroidUtil.showToastMessage(baseContext, "已切换至在线模式", Toast.LENGTH_LONG);
										LoginIsOnLinePattern = true;
										BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
										((TextView)findViewById(R.id.tv_online_state_txt)).setText("在线模式");
										((ImageView)findViewById(R.id.iv_online_state_icon)).setImageResource(R.drawable.online_tip);
										setTopView();
										setImmersion();
										handlePatternIcon();
										onChangeToOnlineMode();

									} else {
										// The stored mode and LoginIsOnLinePattern are left
										// unchanged; only a toast is shown.
										AndroidUtil.showToastMessage(baseContext, "当前网络不可用,请检查网络后重试.", Toast.LENGTH_LONG);
									}
								}
							},null);
						}
					}
					break;
				case R.id.tv_sign://签到
					// Clickability doubles as the "not yet signed today" flag. checkIsSign and the
					// sign response clear it.
					if(v.isClickable()) {
						try {
							// sign() may throw JSONException while building its request. The error
							// is printed and logged, and the button state is left as it was.
							integralBusiness.sign();
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtil.e(TAG,e.toString());
						}
					}
					break;
				case R.id.main_sliding_menu_home://返回首页
					Intent intent = new Intent();
					// Non-admins always go to the custom main screen. For admins, the result
					// depends on which screen baseAct is.
					if(UserLoginInfo.getInstances().getIsAdmin()) {
						// For admins already on the main fragments screen or the supplier list,
						// the menu is closed and the home tab is chosen in place. Any other screen
						// starts MainWithFragmentsActivity.
						if (baseAct instanceof MainWithFragmentsActivity) {
							slidingMenu.toggle();
							((MainWithFragmentsActivity) baseAct).getBottomBarView().performClickBottomButton(1);
						} else if(baseAct instanceof CustomSupplierListActivity) {
							slidingMenu.toggle();
							((CustomSupplierListActivity)baseAct).performClickMainBottomButton();
						}
						else {
							intent.setClass(baseContext, MainWithFragmentsActivity.class);
							baseContext.startActivity(intent);
						}
					}else{
						intent.setClass(baseContext, CustomMainActivity.class);
						baseContext.startActivity(intent);
					}

					break;
				case R.id.main_sliding_menu_waring://温馨提示
					// The red dot is cleared only when this screen's top view is a MainTopBarView,
					// and it is cleared before any of the checks below.
					if (findViewById(R.id.top) instanceof MainTopBarView)
						((MainTopBarView) findViewById(R.id.top)).setRedDotRightVisibility(false);
					// Warnings require online mode, a reachable server and editable data, checked
					// in that order.
					if (BusiUtil.getSharedPreferencesValue(BaseActivity.this, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
						if(!JoyinWiseApplication.isServer_can_connection()){
							AndroidUtil.showToastMessage(baseContext,"当前处于离线状态，该功能暂不可用！", Toast.LENGTH_LONG);
							return;
						}
						if (!LoginActivity.IsCanEditData) {
							// The style argument 1 goes to the subMsg alert variant, which shows
							// both resource strings joined by a newline.
							alert(getResources().getString(R.string.can_not_show_warning1), getResources().getString(R.string.can_not_show_warning2), null, "知道了", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, 1);
							return;
						}
						Intent precautionIntent = new Intent(BaseActivity.this, PrecautionActivity.class);
						BaseActivity.this.startActivity(precautionIntent);
					} else {
						AndroidUtil.showToastMessage(BaseActivity.this, "兼容模式下，该功能暂不可用", Toast.LENGTH_LONG);
					}
					break;
				case R.id.main_sliding_menu_base_data://基础数据
					Intent baseDataIntent = new Intent();
					// Gray-released clients get the new store config screen instead of the base
					// data menu.
					if(BusiUtil.isGrayReleased()) {
						baseDataIntent.setClass(baseContext, BetaStoreConfigActivity.class);
					} else {
						baseDataIntent.setClass(baseContext, ManageBaseDataMenuActivity.class);
					}
					baseContext.startActivity(baseDataIntent);
					break;
				case R.id.main_sliding_menu_pyg://营销
					// Marketing opens with no checks.
					startActivity(new Intent(baseContext, MarketingMainActivity.class));
					break;
				case R.id.main_sliding_menu_setting:
					Intent settingIntent = new Intent();
					// Settings and the later service item are opened by implicit action, not by
					// class.
					settingIntent.setAction(WiseActions.settingActivity_Action);
					baseContext.startActivity(settingIntent);
					break;
				case R.id.main_sliding_menu_account://账户信息
					Intent accountInfoIntent = new Intent();
					accountInfoIntent.setClass(BaseActivity.this,BetaAccountInfoActivity.class);
					baseContext.startActivity(accountInfoIntent);
					break;
				case R.id.main_sliding_menu_invite://邀请有奖活动
					// The invite red dot is hidden and remembered per user, because the key ends
					// with the user suffix.
					findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
					BusiUtil.setSharedPreferencesValue(baseAct, "IsShowedRedDotSlideMenuInvite" + BaseActivity.suffix, false);

					Intent inviteIntent = new Intent();
					inviteIntent.setAction(WiseActions.Invite_Action);
					baseContext.startActivity(inviteIntent);
					break;
				case R.id.ll_sliding_user://积分
					// When offline, the net check is run again so that a later tap may pass.
					if(!JoyinWiseApplication.isServer_can_connection()){
						AndroidUtil.showToastMessage(baseContext,"当前处于离线状态，该功能暂不可用！", Toast.LENGTH_LONG);
						new CheckNetTask().execute("");
					}else{
						Intent integralIntent = new Intent();
						integralIntent.setAction(WiseActions.Integral_Action);
						baseContext.startActivity(integralIntent);
					}
					break;
				case R.id.main_sliding_menu_sys:
					// A connectivity check is started on every tap of sync, before the demo and
					// editable checks below.
					new CheckNetTask().execute("");
					// Demo accounts and settled sets of books are refused before the server is
					// checked.
					if(UserLoginInfo.getInstances().getLoginFlag()){
						Toast toast = Toast.makeText(baseContext, "当前账户为演示账户，不能进行数据同步...",
								Toast.LENGTH_LONG);
						if (!(toast instanceof Toast)) {
							toast.show();
						} else {
							VdsAgent.showToast(toast);
						}
						return;
					}
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(baseContext, "当前为已结存账套，无数据同步", Toast.LENGTH_LONG);
						return;
					}

					// A manual sync is started only when no upload is already running.
					if(JoyinWiseApplication.isServer_can_connection()){
						// 判断后台是否仍然在同步数据
						if (APPConstants.isUpLoadingOffLineData) {
							Toast toast = Toast.makeText(baseContext, "后台正在同步，如有问题，请稍侯再试...",
									Toast.LENGTH_LONG);
							if (!(toast instanceof Toast)) {
								toast.show();
							} else {
								VdsAgent.showToast(toast);
							}

							return;
						}
						// These three values are set before checkSycData so that it treats this
						// run as a manual sync starting from zero.
						DBHelper.hasOffLineData = true;
						synProgress = 0;
						hasSyncedManually = true;
						// Its answer reaches handle(), which starts the sync service on success or
						// shows the server message.
						saleAndstorageBusiness.checkSycData();
					}else
						AndroidUtil.showToastMessage(baseContext, "当前无法连接到服务器，请检查您的网络是否正常！",Toast.LENGTH_LONG);
					break;
				case R.id.main_sliding_menu_service://服务支持
					Intent serviceIntent = new Intent();
					serviceIntent.setAction(WiseActions.about_Action);
					baseContext.startActivity(serviceIntent);
					break;
				case R.id.iv_ad_area://首页小广告点击操作
					// With no ad URL, the area opens the pay screen, except for demo logins.
					if (StringUtil.isStringNotEmpty(adUrl)){
						Intent adIntent = new Intent();
						adIntent.setClass(baseContext, AdActivity.class);
						adIntent.putExtra("AdUrl", adUrl);
						baseContext.startActivity(adIntent);
					} else {
						// This uses the static login_flag, while the sync item above reads the
						// login flag from UserLoginInfo.
						if (!login_flag) {
							Intent payIntent = new Intent();
							payIntent.setClass(baseAct, ProductPayActivity.class);
							startActivity(payIntent);
						} else {
							Toast toast = Toast.makeText(baseAct,"当前为演示帐号，不能缴费",Toast.LENGTH_SHORT);
							if (!(toast instanceof Toast)) {
								toast.show();
							} else {
								VdsAgent.showToast(toast);
							}
						}
					}
					break;
			}
		}
	}
}
