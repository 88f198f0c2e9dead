/*
 * Home screen shown after login. onCreate fires the startup server queries. handle() receives
 * their results and fills the sales summary, the sign-in state, the pay-expiry and red-dot flags.
 * The IO-state result triggers buildQuickMenu, which lists the permitted menu rows and then starts
 * its own follow-up queries. A 500 ms timer keeps the sliding menu's sync panel up to date.
 * Push-notification extras are routed to their target screens. A shake gesture opens the help page
 * and a double back press exits. Fields inherited from BaseActivity (flag, menuroot, slidingMenu,
 * out_not_read and others) carry state between these callbacks.
 */
package com.obbedor.wise.seller.activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.LocalUserInfo;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.LoginUserDBHelper;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleUndersellingListActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.SelectRoleActivity;
import com.obbedor.wise.seller.activity.main.newfunction.INewFunction;
import com.obbedor.wise.seller.activity.main.newfunction.NewFunctionUtil;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.activity.report.busistate.BusiStatePagerReportActivity;
import com.obbedor.wise.seller.activity.report.employeesale.EmployeeSaleReportActivity;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.activity.setting.MyDiscount;
import com.obbedor.wise.seller.activity.sync.SynchronyUtil;
import com.obbedor.wise.seller.business.IntegralBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;
import com.obbedor.wise.seller.event.SignEvent;
import com.obbedor.wise.seller.views.MainTopBarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements INewFunction so NewFunctionUtil can be given this activity as its callback in
 * showNotification.
 */
public class CustomMainActivity extends BaseActivity implements INewFunction {
	/**
	 * Preference-key prefix; every read and write of it in this class appends suffix, so the
	 * stored flag is per that suffix rather than global.
	 */
	public static final String PARAM_Is_Need_Show_Red_Dot_Main = "IsShowedRedDotMain";
	/**
	 * Same pattern as the main key, but for the red dot on the settings entry in the sliding menu.
	 */
	public static final String PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting = "IsShowedRedDotSlideMenu";
	/**
	 * Badge in the sliding menu holding the number of offline records not yet uploaded; looked up
	 * only after initSlidingMenu has set menuroot.
	 */
	TextView offlineCountView = null ;

	SaleAndStorageBusiness saleAndStorageBusiness = null;
	/**
	 * Runs syncStatusTask every 500 ms from onCreate until onDestroy cancels it.
	 */
	Timer syncTimer = new Timer();
	/**
	 * Receives messages from the shake sensor listener built in onCreate; what == 10 marks a
	 * shake, and it is ignored while the help page is open so the page is not stacked again.
	 */
	Handler shakeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//如果 摇一摇 功能已经打开 且 帮助中心页面没有打开，执行 摇一摇 功能
			if(msg.what == 10 && !IsOpenHelpPage)
			{
				shakeAction();
			}
		}
	} ;
	private MainTopBarView topBar = null;
	private TextView saleAmountView = null;//今日销售金额
	private TextView saleHiddenView = null;//今日销售隐藏
	private TextView saleCountView = null;//今日销售数量
	private TextView saleHiddenCountView = null;//今日销售隐藏
	private TextView curSobView = null;
	/**
	 * Loaded from the per-user "SaleNeedHidden" preference in onCreate and flipped by
	 * onSaleHiddenToggle; decides which of the real or hidden sales views are visible.
	 */
	private boolean saleHidden = false;
	private LinearLayout hiddenSaleLayout;
	/**
	 * Set true at the end of buildQuickMenu; until then the sync task keeps calling
	 * queryStartupConfigs once uploads are idle.
	 */
	private boolean quickMenuLoaded = false;
	private SalePayBusiness salePayBusiness = null;
	/**
	 * Guards queryStartupConfigs. Nothing in this class resets it, so the three queries run at
	 * most once per activity instance.
	 */
	private boolean startupQueried = false;

	/**
	 * Runs on the Timer thread, so all view work is handed to the UI thread through runOnUiThread.
	 */
	TimerTask syncStatusTask = new TimerTask(){

		@Override
		public void run() {
			// Skips the update once the activity is finishing, so no view work is posted for a
			// closing screen.
			if(isFinishing())
				return;
			runOnUiThread(this::updateSyncViews);
		}

		// Shows the "sync off" tip or the sync panel. While an offline upload is running it spins
		// the sync icon and sets flag. On the first tick after the upload ends it clears flag and
		// recounts offline data once.
		private void updateSyncViews() {
			if(!SynchronyUtil.isOpenSync(CustomMainActivity.this)){
				menuroot.findViewById(R.id.tv_no_sync_tip).setVisibility(View.VISIBLE);
				menuroot.findViewById(R.id.ll_sync_info).setVisibility(View.GONE);
			}else{
				menuroot.findViewById(R.id.tv_no_sync_tip).setVisibility(View.GONE);
				menuroot.findViewById(R.id.ll_sync_info).setVisibility(View.VISIBLE);
				// On every tick during an upload the rotation animation is loaded and restarted,
				// because the task itself keeps no record of whether it already started one.
				if(APPConstants.isUpLoadingOffLineData){
					topBar.setSysDataView(true);
					flag = true ;
					Animation at = AnimationUtils.loadAnimation(CustomMainActivity.this, R.anim.sync_round);
					LinearInterpolator lin = new LinearInterpolator();
					at.setInterpolator(lin);
					menuroot.findViewById(R.id.iv_sync).startAnimation(at);
				}else
				{
					topBar.setSysDataView(false);
					menuroot.findViewById(R.id.iv_sync).clearAnimation();
					// flag is true only if an upload was seen on an earlier tick, so the offline
					// count is refreshed once per finished upload rather than every 500 ms.
					if(flag)
					{
						flag = false ;

						refreshOfflineCount();
					}
					// Retries the startup queries while the quick menu has not been built;
					// startupQueried makes every repeat after the first do nothing.
					if(!quickMenuLoaded)
						queryStartupConfigs();
				}
			}
		}

	} ;

	/**
	 * Parent name of the last row added by buildQuickMenu. A group header is inserted whenever it
	 * changes, and onRestart clears it so a rebuild starts with a header.
	 */
	private String previousParentMenuName = "";

	/**
	 * True for two seconds after the first back press; a second press inside that window really
	 * exits.
	 */
	private boolean exitPending ;

	/**
	 * Sale panel background: the offline-style drawable is used only when the per-user
	 * online-pattern preference is false and this is not a demo login (login_flag). The panel is
	 * visible only with sale view permission and online pattern on.
	 */
	@Override
	public void setTopView() {
		// The preference key is the lower-cased user id plus IsOnlinePatternKey and defaults to
		// true. The same key recurs throughout this class whenever online versus compatible mode
		// matters.
		if(!BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true) && !login_flag)
		{
			findViewById(R.id.ll_sale).setBackgroundResource(R.drawable.main_second_disonline_bg);
		}else{
			findViewById(R.id.ll_sale).setBackgroundResource(R.drawable.main_second_bg);
		}

		if(BusiUtil.getPermByMenuId(BaseActivity.saleMenuId,BusiUtil.PERM_VIEW) &&
				BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true))
		{
			findViewById(R.id.ll_sale).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_sale).setVisibility(View.GONE);
		}

		topBar.setTopView();
	}

	/**
	 * Startup order matters here: views must exist before they are looked up, menuroot must exist
	 * before the sync timer starts, and the timer must be running before queryStartupConfigs,
	 * whose IO-state reply builds the quick menu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate, so the value is already in place for anything the base
		// onCreate does.
		super.mustLogin = true ;

		super.onCreate(savedInstanceState);

		saleHidden = BusiUtil.getSharedPreferencesValue(this, "SaleNeedHidden"+UserLoginInfo.getInstances().getUserId(), false);

		// Runs before setContentView; it only builds and starts an Intent for the push target, so
		// it needs no views of this screen.
		handlePushType();

		// The listener posts shake messages to shakeHandler. It is registered in onResume and
		// unregistered in onStop through sensorManager.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);

		//查询移动支付到期时间
		salePayBusiness = new SalePayBusiness(this);

		// Product type 2 only: seeds payEndState from the cached per-set-of-books value, so
		// showMobilePay has a state before the GetPayEndDate reply arrives and overwrites it in
		// handle().
		if(2 == BusiUtil.getProductType())
		{
			payEndState = BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getSobId()+"PayEndStatus", 1);
			try {
				salePayBusiness.getPayEndDate(JoyinWiseApplication.sale_pay_url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Everything below that calls findViewById depends on this layout being set first.
		setContentView(R.layout.custom_main_activity);

		// Tells the user on the first display whether the app runs in compatible or online mode,
		// using the same test as setTopView.
		if(isFirstShow)
		{
			if(!BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true)
					&& !login_flag)
			{
				AndroidUtil.showToastMessage(this,"当前为兼容模式",Toast.LENGTH_LONG) ;
			}else
			{
				AndroidUtil.showToastMessage(this,"当前为在线模式",Toast.LENGTH_LONG) ;
			}

		}

		saleAmountView = (TextView) findViewById(R.id.tv_xiaoshou_first);
		saleHiddenView = (TextView) findViewById(R.id.tv_xiaoshou_hidden);
		saleCountView = (TextView) findViewById(R.id.tv_sale_count);
		saleHiddenCountView = (TextView) findViewById(R.id.tv_sale_hidden);
		hiddenSaleLayout = (LinearLayout) findViewById(R.id.ll_hidden_sale);
		saleImageView = (ImageView) findViewById(R.id.iv_sale);


		// Activity list, home ad and recommended apps are requested with the app version name.
		// Their results come back through handle() as "SystemConfig.GetActivityList" and
		// "ACT_Home_Ad".
		SettingBusiness settingBusiness = new SettingBusiness(this);
		String versionCode  = AndroidUtil.getAppVersionName(CustomMainActivity.this);

		try {
			settingBusiness.getActivityListData(versionCode);
			settingBusiness.getHomeAd(versionCode);
			settingBusiness.getRecommendAppListData(versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Same visibility rule that setTopView applies below.
		if(BusiUtil.getPermByMenuId(BaseActivity.saleMenuId,BusiUtil.PERM_VIEW) &&
				BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true))
			findViewById(R.id.ll_sale).setVisibility(View.VISIBLE);

		// Must be assigned before setTopView and initSlidingMenu, which both call into topBar.
		topBar = (MainTopBarView) findViewById(R.id.top);

		topBar.setTitle("首页");

		setTopView();

		// Global search is shown if any overall-search bill permission exists, or else view
		// permission on 120101 or 120102. In the else branch the barcode button is also hidden.
		if(BusiUtil.getOverallSearchBillPermission().length()>0)
		{
			topBar.setOverallSearch(true);
		}else
		{
			if(BusiUtil.getPermByMenuId("120101",BusiUtil.PERM_VIEW) || BusiUtil.getPermByMenuId("120102",BusiUtil.PERM_VIEW))
			{
				topBar.setOverallSearch(true);
			}else
			{
				topBar.setOverallSearch(false);
			}

			//不显示左上角扫一扫
			topBar.setBarcodeVisiable(false);

		}

		// The reply to querySaleForMain arrives in handle() as "ACT_Main_QuerySaleForMain". Any
		// failed reply to it shows "暂无数据" in both sales fields.
		saleAndStorageBusiness = new SaleAndStorageBusiness(this) ;

		try {
			//查询销售数量
			saleAndStorageBusiness.querySaleForMain();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also registers this activity with EventBus; onDestroy unregisters it, so initSlidingMenu
		// must run exactly once per instance.
		initSlidingMenu();
		// menuroot is only set inside initSlidingMenu, so this lookup cannot move above it.
		offlineCountView = (TextView) menuroot.findViewById(R.id.data_num);
		// Delay 0 and period 500 ms; the task reads menuroot and topBar, which are both set by
		// this point.
		syncTimer.schedule(syncStatusTask, 0, 500);
		// Starts the SN, decimal-digits and IO-state queries. The IO-state reply then builds the
		// quick menu in handle().
		queryStartupConfigs();

		bindTopBarListener();

		// Demo account: offers registration (positive button logs out through logoutConfirm),
		// hides the ad area and shows the quick sign-up button, which logs out without a prompt.
		if (login_flag) {
			confirm("您当前使用的是演示账户，如您对我们的应用感兴趣，请尽快注册账号进行试用！","立即注册","马上体验",this::logoutConfirm,null);

			menuroot.findViewById(R.id.quick_sign_btn).setVisibility(View.VISIBLE);
			menuroot.findViewById(R.id.rl_ad_area).setVisibility(View.GONE);
			findViewById(R.id.quick_sign_btn).setOnClickListener(this::logoutWithoutPrompt);
		}

		// Records the user's branch as the default branch for the employee sales report screen.
		EmployeeSaleReportActivity.latestBranchId = UserLoginInfo.getInstances().getBranchId();



		// Both depend on views from the layout, and initSignStatus also on btn_sign and
		// integralBusiness from the base class.
		showDueTip();
		initSignStatus();

		// Warehouse permissions are refreshed on every creation of this screen.
		UserLoginInfo.getInstances().queryUserWarehousePerm();
		//初始化H5
		initForH5WebView();

	}

	@Override
	public void firstLogin() {

	}

	/**
	 * Dialog callback for the demo prompt's register button; passes (false, true) to the base
	 * logout.
	 */
	private void logoutConfirm(DialogInterface dialog, int which) {
		logout(false,true);
	}

	/**
	 * Click handler of the quick sign-up button; logs out with only the single false argument.
	 */
	private void logoutWithoutPrompt(View view) {
		logout(false);
	}

	@Override
	public void setOnlineStoreDialog() {

	}

	//根据状态显示相应的提示
	@Override
	public void showMobilePay()
	{
		// Demo accounts never get pay-expiry prompts.
		if(login_flag)
			return;
		// State 2 prompts at most once per day per set of books: the preference key ends with
		// today's formatted date, so a new day gives a new, unset key. isShowPayEndTip also stops
		// a repeat within the session.
		if(2 == payEndState)//移动支付即将到期时，每天提示一次
		{

			if(!isShowPayEndTip && !BusiUtil.getSharedPreferencesValue(this, "PayEndDate"+UserLoginInfo.getInstances().getSobId()+DateUtil.format(new Date()), false))
			{
				BusiUtil.setSharedPreferencesValue(this, "PayEndDate"+UserLoginInfo.getInstances().getSobId()+DateUtil.format(new Date()), true);
				isShowPayEndTip = true;
				alert("移动支付到期时间为：" + payEndDate + " 。" +
								"请在到期之前到网页端缴费，以免影响移动支付功能的使用。"
						, null);
			}

		}else if(3 == payEndState)
		{
			// State 3 uses a key without the date, so once set this prompt never shows again for
			// that set of books.
			if(!BusiUtil.getSharedPreferencesValue(this, "PayEndDate"+UserLoginInfo.getInstances().getSobId(), false) && !isShowPayEndTip)
			{
				BusiUtil.setSharedPreferencesValue(this, "PayEndDate"+UserLoginInfo.getInstances().getSobId(), true);
				isShowPayEndTip = true;
				alert("您的移动支付功能已经到期，不能继续使用。在网页端续费后才能重新使用该功能。"
						, null);
			}
		}
	}

	/**
	 * Trial banner: shown only for product types 0 or 1, unpaid and not a demo login. A negative
	 * day count shows the expiry date; otherwise the remaining days are shown, for example 5 gives
	 * "5" followed by "天后到期".
	 */
	private void showDueTip() {
		if ((BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 1) && !UserLoginInfo.getInstances().getIsPay() && !UserLoginInfo.getInstances().getLoginFlag()) {
			RelativeLayout dueTipLayout = findViewById(R.id.rl_due_tip);
			dueTipLayout.setOnClickListener(this::onDueTipClick);
			findViewById(R.id.ib_due_tip_close).setOnClickListener(view -> hideDueTip(dueTipLayout, view));
			// Days from now until the locally stored deadline; below 0 the branch below treats the
			// account as already expired.
			int countDown = DateUtil.daysBetween(new Date(), LocalUserInfo.getInstances(baseAct).getDeadLine());
			if (countDown < 0) {
				((TextView) findViewById(R.id.tv_due_tip)).setText(String.format(Locale.CHINA, "您的账户已于%s到期", DateUtil.format(LocalUserInfo.getInstances(baseAct).getDeadLine())));
				((TextView) findViewById(R.id.tv_purchasing_tip)).setText("请尽快购买！");
			} else {
				((TextView) findViewById(R.id.tv_countdown)).setText(String.format(Locale.CHINA, "%d", countDown));
				((TextView) findViewById(R.id.tv_due_tip)).setText("天后到期");
				((TextView) findViewById(R.id.tv_purchasing_tip)).setText("试用期账户，请尽快购买！");
			}
			dueTipLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tapping the banner simulates a tap on the ad image, so it follows whatever that view's click
	 * handler does.
	 */
	private void onDueTipClick(View view) {
		findViewById(R.id.iv_ad_area).performClick();
	}

	/**
	 * Hides only the banner; nothing is saved, so it shows again the next time showDueTip runs.
	 */
	private static void hideDueTip(RelativeLayout dueTipLayout, View view) {
		dueTipLayout.setVisibility(View.GONE);
	}

	/**
	 * 处理推送(PushType)带参数时的页面跳转
	 */
	private void handlePushType() {
		// Runs only when the launching Intent carries a "PushType" extra. That extra is a numeric
		// string parsed with Integer.parseInt, and it is copied onto the outgoing Intent.
		if (this.getIntent().hasExtra("PushType")) {
			Intent intent = new Intent();
			intent.putExtra("PushType",getIntent().getStringExtra("PushType"));
			// Each case sets an action or a target class only when the user holds the needed
			// permission; otherwise it shows the no-permission toast. Codes 12, 14, 24 and 33 open
			// MyDiscount with no permission check, and unknown codes fall to default and start
			// nothing.
			switch (Integer.parseInt(getIntent().getStringExtra("PushType"))) {
				case 1:
					if(BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_VIEW))
						intent.setAction(WiseActions.IOOutList_Action);
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
					break;
				case 2:
					if(BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_VIEW))
						intent.setAction(WiseActions.IOInList_Action);
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);

					break;
				case 3:
					// Type 3 chooses its check by IsOpenIO: 0 needs sale view permission and opens
					// the sale list; 1 needs outbound view permission and opens the outbound list.
					// Both receive the pushed StartDate.
					if((BaseActivity.IsOpenIO == 0 && !BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_VIEW))
							|| (BaseActivity.IsOpenIO == 1 && !BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_VIEW)))
					{
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
						break;
					}
					intent.putExtra("StartDate", getIntent().getStringExtra("StartDate"));
					if(BaseActivity.IsOpenIO == 0)
						intent.setAction(WiseActions.SaleList_Action);
					else
						intent.setAction(WiseActions.IOOutList_Action);
					break;
				case 4:
					if(BusiUtil.getPermByMenuId(saleOrderMenuId,BusiUtil.PERM_VIEW))
						intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderList");
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);

					break;
				case 5:
					if(BusiUtil.getPermByMenuId(buyOrderMenuId,BusiUtil.PERM_VIEW))
						intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderList");
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
					break;
				case 6:
					if(BusiUtil.getPermByMenuId(saleOrderMenuId,BusiUtil.PERM_VIEW))
					{
						intent.putExtra("SaleType",2);
						intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderList");
						// The order list is still opened in compatible mode; only a toast warns
						// that online orders cannot be viewed.
						if (!BusiUtil.isOnlinePattern()) {
							AndroidUtil.showToast("当前为兼容模式，无法查看线上订单");
						}
					}
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
					break;
				case 9:
					if(BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_VIEW))
						intent.setClass(baseContext, SaleUndersellingListActivity.class);
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
					break;
				case 12:
					intent.setClass(baseContext, MyDiscount.class);
					break;
				case 14:
					intent.setClass(baseContext, MyDiscount.class);
					break;
				case 15:
					if(BusiUtil.getPermByMenuId(busiReportMenuId,BusiUtil.PERM_VIEW))
					{
						intent.setClass(baseContext, BusiStatePagerReportActivity.class);
						intent.putExtra("StartDate",
								getIntent().getStringExtra("StartDate"));
						intent.putExtra("SOBId", UserLoginInfo.getInstances().getSobId());
						// A system-branch user gets every branch ("全部" with an empty BranchId);
						// other users get their own branch name and id.
						if(UserLoginInfo.getInstances().getIsSysBranch())
						{
							intent.putExtra("BranchName", "全部") ;
							intent.putExtra("BranchId", "") ;
						}else{
							intent.putExtra("BranchName",
									UserLoginInfo.getInstances().getBranchName());
							intent.putExtra("BranchId",
									UserLoginInfo.getInstances().getBranchId());
						}

						intent.putExtra("EndDate",
								getIntent().getStringExtra("EndDate"));
						intent.putExtra("ReportType", 0);
						intent.putExtra("ContactLogo", UserLoginInfo.getInstances().getContactLogo());
					}
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);

					break;
				case 18:
					if(BusiUtil.getPermByMenuId(busiReportMenuId,BusiUtil.PERM_VIEW))
					{
						intent.putExtra("StartDate", getIntent().getStringExtra("StartDate"));
						intent.setClass(baseContext, SaleReportActivity.class);
					} else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
					break;
				case 21:
					// 续费支付
					if (getIntent().getStringExtra("Productversion").equals("3")) {
						intent.putExtra("IsFreeUpdate",true);
					}
					intent.setClass(baseContext, ProductPayActivity.class);
					break;
				case 24:
					intent.setClass(baseContext, MyDiscount.class);
					break;
				case 31:
					if(BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_VIEW))
						intent.setAction(WiseActions.SaleList_Action);
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
					break;
				case 32:
					if(BusiUtil.getPermByMenuId(orderSaleMunuId,BusiUtil.PERM_VIEW))
						intent.setAction(WiseActions.OrderOnlineSaleList_Action);
					else
						AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
					break;
				case 33:
					intent.setClass(baseContext, MyDiscount.class);
					break;
				default:
					break;
			}
			// An Intent with neither action nor component is exactly the no-permission or
			// unknown-type case, so nothing is started then.
			if (intent.getAction() != null || intent.getComponent() != null)
				startActivity(intent);
		}
	}

	/**
	 * Only the right-hand icon is wired here; the left menu area is wired in initSlidingMenu.
	 */
	private void bindTopBarListener() {
		if(topBar != null){
			topBar.setRightIconListener(this::onPrecautionClick);
		}
	}

	// 进入注意事项的页面
	private void onPrecautionClick(View v) {
		// Clears the dot set by the sticky ShowRedDotEvent before deciding whether the precautions
		// page can open.
		topBar.setRedDotRightVisibility(false);
		// In online mode the page opens only when LoginActivity.IsCanEditData is true; otherwise
		// an explanation dialog appears. Compatible mode just shows a toast.
		if(BusiUtil.getSharedPreferencesValue(this, APPConstants.IsOnlinePatternKey, true))
		{
			if(!LoginActivity.IsCanEditData)
			{
				alert(getResources().getString(R.string.can_not_show_warning1), getResources().getString(R.string.can_not_show_warning2), null, "知道了", (dialog, which) -> dismissDialog(dialog, which), 1);
			}else
			{
				Intent intent = new Intent(WiseActions.Precaution_Action);
				startActivity(intent);
			}
		}else
		{
			AndroidUtil.showToastMessage(this,"兼容模式下，该功能暂不可用",Toast.LENGTH_LONG);
		}
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Entry point used by onCreate, the sync task and onRestart; the startupQueried guard turns
	 * every call after the first into a no-op.
	 */
	private void queryStartupConfigs()
	{
		// The flag is set after the three calls are issued, not when their replies arrive.
		if(!startupQueried) {
			queryIsOpenSn();
			queryDecimalNum();
			queryIOState();
			startupQueried = true;
		}
	}

	/**
	 * 初始化左侧显示Menu
	 */
	private void initSlidingMenu() {
		// Paired with the unregister in onDestroy; registering the same subscriber twice with
		// EventBus throws, so this method is not meant to be called again.
		EventBus.getDefault().register(this);
		// menuroot, used by the sync task and several handlers, is the menu view of this sliding
		// menu.
		slidingMenu = initMainSlidingMenu(R.layout.custom_main_sliding_menu, 0);

		menuroot = slidingMenu.getMenu();

		// Client pattern 1 hides the system entry of the sliding menu.
		if(1 == BusiUtil.getClientPattern())
		{
			menuroot.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
		}

		// Demo login swaps the update entry for a change-role entry, which reopens role selection
		// with the trade and role from the launching Intent (default 1).
		if(login_flag)
		{
			menuroot.findViewById(R.id.ll_update).setVisibility(View.GONE);
			menuroot.findViewById(R.id.tv_change_role).setVisibility(View.VISIBLE);
			menuroot.findViewById(R.id.tv_change_role).setOnClickListener(this::onChangeRoleClick);
		}

		//左侧菜单
		findViewById(R.id.ll_first).setOnClickListener(this::onMenuButtonClick);
		//首页设置销售隐藏/显示
		hiddenSaleLayout.setOnClickListener(this::onSaleHiddenToggle);

		menuroot.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(this::onSettingClick);//系统设置

		// Replaces the listener set on ll_first a few lines above, because a view holds only one
		// click listener.
		findViewById(R.id.ll_first).setOnClickListener(this::onFirstMenuClick);//菜单列表

		String username = UserLoginInfo.getInstances().getUserName();

		if(1 == BusiUtil.getProductType()){
			username += "(" + UserLoginInfo.getInstances().getBranchName() + ")";
		}

		((TextView)menuroot.findViewById(R.id.sliding_username)).setText(username);

		((TextView)menuroot.findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());

		((TextView)menuroot.findViewById(R.id.tv_contactName)).setText(UserLoginInfo.getInstances().getContactName());


		// Red dots are restored from the preference flags that the activity-list reply and
		// onSettingClick maintain.
		boolean showMainRedDot = BusiUtil.getSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_Main+suffix,false);
		topBar.setRedDotVisibility(showMainRedDot);

		// The settings dot in the sliding menu follows its own flag, independent of the main dot.
		boolean showSlideRedDot = BusiUtil.getSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting+suffix,false);
		if(showSlideRedDot)
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
		else
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);

		// This block and the one below both set the set-of-books row; the second block's result is
		// what remains, and the balance-time check below may still hide it.
		if(!BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true))
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}else
		{
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
		}

		// Product type 2 with a demo login hides the row; every other case shows it at this point.
		if (BusiUtil.getProductType() == 2 && LoginActivity.login_flag) {
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
		}

		//当前帐套
		curSobView = (TextView) findViewById(R.id.cur_sob_value);
		// Month precision; balanceTime is expected in the same "yyyy-MM" form. A parse failure is
		// only printed and leaves the label empty.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM");
		String balanceTime = LoginActivity.OnceBalanceTime;//期初
		// With no chosen set of books, the label shows the month after the opening balance month
		// followed by "至今". With no balance time either, the row is hidden.
		if(StringUtil.isStringEmpty(MainWithFragmentsActivity.curSob))
		{
			if(StringUtil.isStringEmpty(balanceTime))
			{
				findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
				findViewById(R.id.cur_sob).setVisibility(View.GONE);
			}else
			{
				findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
				findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
				try {
					Date dt = fmt.parse(balanceTime);
					Calendar rightNow = Calendar.getInstance();
					rightNow.setTime(dt);
					// Calendar.add carries into the year, so a December balance month displays as
					// January of the next year.
					rightNow.add(Calendar.MONTH, 1);//显示为<期初下个月>至今
					dt = rightNow.getTime();
					String reStr = fmt.format(dt);
					curSobView.setText(reStr+"至今");
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		}
		else
			curSobView.setText(MainWithFragmentsActivity.curSob);
		//帐套设置
		menuroot.findViewById(R.id.cur_sob).setOnClickListener(this::onSobSettingClick);

	}

	/**
	 * Visible only for demo logins (see initSlidingMenu); the last argument 1 is passed through
	 * unchanged to SelectRoleActivity.
	 */
	private void onChangeRoleClick(View view) {
		SelectRoleActivity.launchActivityForChangeRole(this,getIntent().getIntExtra("SelectedTrade", 1),getIntent().getIntExtra("SelectedRole", 1),1);
	}

	/**
	 * Toggles the sliding menu. When opening it, it also marks the current home ad as seen for
	 * this user under the key userId_adId, the same key the "ACT_Home_Ad" reply checks before
	 * showing the red dot.
	 */
	private void onMenuButtonClick(View view) {
		if(slidingMenu.isMenuShowing())
			slidingMenu.toggle();
		else
		{
			slidingMenu.showMenu();
			topBar.setRedDotVisibility(false);
			if(StringUtil.isStringNotEmpty(adId)) {
				String userIdActivityId = UserLoginInfo.getInstances().getUserId() + "_" + adId;
				boolean isShowed = BusiUtil.getSharedPreferencesValue(baseContext, userIdActivityId, false);
				if(!isShowed){
					BusiUtil.setSharedPreferencesValue(baseContext,userIdActivityId,true);
				}
			}
		}
	}

	/**
	 * Assigned in onCreate before initSlidingMenu; shows the eye icon matching saleHidden.
	 */
	private ImageView saleImageView;
	// 销售统计隐藏
	private void onSaleHiddenToggle(View view) {
		if(!saleHidden)
		{
			saleHidden = true;
			saleImageView.setImageResource(R.drawable.od_sale_hidden);
			BusiUtil.setSharedPreferencesValue(CustomMainActivity.this, "SaleNeedHidden"+ UserLoginInfo.getInstances().getUserId(), true);
			saleCountView.setVisibility(View.GONE);
			saleAmountView.setVisibility(View.GONE);
			saleHiddenCountView.setVisibility(View.VISIBLE);
			saleHiddenView.setVisibility(View.VISIBLE);
		}else
		{
			saleHidden = false;
			saleImageView.setImageResource(R.drawable.od_sale_show);
			BusiUtil.setSharedPreferencesValue(CustomMainActivity.this, "SaleNeedHidden"+ UserLoginInfo.getInstances().getUserId(), false);
			saleCountView.setVisibility(View.VISIBLE);
			saleAmountView.setVisibility(View.VISIBLE);
			saleHiddenCountView.setVisibility(View.GONE);
			saleHiddenView.setVisibility(View.GONE);
		}
	}

	// 系统设置 onclick
	private void onSettingClick(View view) {
		// Opening settings clears both red-dot flags and their views, so neither dot returns after
		// a restart until the activity-list reply sets the flags again.
		menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
		BusiUtil.setSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting+suffix,false);
		topBar.setRedDotVisibility(false);
		BusiUtil.setSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_Main+suffix,false);
		Intent intent = new Intent();
		intent.setAction(WiseActions.settingActivity_Action);
		baseContext.startActivity(intent);
	}
	// 左上角标题菜单按钮
	private void onFirstMenuClick(View view) {
		// Same toggle as onMenuButtonClick, but it clears the stored main red-dot flag instead of
		// marking the ad as seen.
		if(slidingMenu.isMenuShowing()) 				// 如果侧滑框已经显示，那么点击区域时隐藏侧滑框
			slidingMenu.toggle();
		else
		{												// 如果侧滑关闭，显示侧滑框
			slidingMenu.showMenu();
			topBar.setRedDotVisibility(false);
			BusiUtil.setSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_Main+suffix,false);
		}
	}
	// 切换账套按钮
	private void onSobSettingClick(View view) {
		// Passes the label currently shown; request code 20 is what onActivityResult checks for
		// the reply.
		Intent intent  = new Intent() ;
		intent.setAction(WiseActions.SobSettingActivity_Action);
		intent.putExtra("curtimeStr",curSobView.getText().toString());
		// The result comes back through onActivityResult, which accepts only result code 25 for
		// this request.
		startActivityForResult(intent, 20);
	}


	/**
	 * 刷新离线数据、成功时间
	 */
	private void refreshOfflineCount() {

		// The badge text is set first and then adjusted by bucket: 0 or less hides it, 1 to 9 uses
		// the single-digit background, 10 to 99 the wider one, and 100 or more shows "99+" (for
		// example 150 shows "99+").
		int dataNum = DBHelper.getOffLineDataCountExLogs();

		offlineCountView.setText(dataNum+"");
		if(dataNum <=0)
		{
			offlineCountView.setVisibility(View.GONE);
		}else if(dataNum > 0 && dataNum <10)
		{
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.one_num_bg);
		}else if(dataNum >= 10 && dataNum < 100)
		{
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.more_num_bg);
		}else
		{
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.more_num_bg);
			// Overrides the numeric text set above, so counts of 100 and up never show three or
			// more digits.
			offlineCountView.setText("99+");
		}
		((TextView)menuroot.findViewById(R.id.success_time)).setText(AndroidUtil.getUpdateDBTime());

	}
	/**
	 * 动态生成菜单按钮
	 */
	private String currentMenuId;  //当前处理的菜单Id
	/**
	 * Row for the inserted online-order entry 1001001. It starts hidden and is shown by
	 * handleShowOnlineOrder or onChangeToOnlineMode.
	 */
	private View onlineOrderView;
	/**
	 * Rebuilds the quick menu list from the user's permission array. Each row's name, icon, parent
	 * group and actions are read from local_menu, a group header is added whenever the parent
	 * changes, and the follow-up queries are issued at the end. It is called from the IO-state
	 * reply in handle().
	 */
	private void buildQuickMenu()
	{
		JSONArray menus = UserLoginInfo.getInstances().getLoginUserPerm();
		// For product types other than 2 this places entry 1001001 right after 100100 before the
		// rows are built.
		insertOnlineOrderMenu(menus);
		LinearLayout quick_menu_list = (LinearLayout) findViewById(R.id.quick_menu_list);

		// Clearing first keeps a second IO-state reply from appending duplicate rows.
		quick_menu_list.removeAllViews();

		try {
			for(int i=0;i<menus.length();i++)
			{
				JSONObject menuData = menus.getJSONObject(i);
				// currentMenuId is a field, so its last value stays readable after the loop.
				currentMenuId = menuData.getString("MenuId");
				// This is a list of allowed menus. Any id not named here is left out, and so is
				// 130103. 100200 and 130101 count as listed only for a system branch.
				// Every other listed id gets a menu row.
				if ((!"100100".equals(currentMenuId)
						&& (!"100200".equals(currentMenuId) || !UserLoginInfo.getInstances().getIsSysBranch())
						&& !"100101".equals(currentMenuId)
						&& !"100102".equals(currentMenuId)
						&& !"100201".equals(currentMenuId)
						&& !"100202".equals(currentMenuId)
						&& !"100305".equals(currentMenuId)
						&& !"100306".equals(currentMenuId)
						&& !"100307".equals(currentMenuId)
						&& !"100308".equals(currentMenuId)
						&& !"110101".equals(currentMenuId)
						&& !"110102".equals(currentMenuId)
						&& !"110201".equals(currentMenuId)
						&& !"110202".equals(currentMenuId)
						&& !"110203".equals(currentMenuId)
						&& !"110204".equals(currentMenuId)
						&& !"120101".equals(currentMenuId)
						&& !"120102".equals(currentMenuId)
						&& !"140101".equals(currentMenuId)
						&& !"140201".equals(currentMenuId)
						&& !"130102".equals(currentMenuId)
						&& !"130103".equals(currentMenuId)
						&& !("130101".equals(currentMenuId) && UserLoginInfo.getInstances().getIsSysBranch())
					&& !"130201".equals(currentMenuId)
					&& !"130202".equals(currentMenuId)
					&& !"130203".equals(currentMenuId)
					&& !"100301".equals(currentMenuId)
					&& !"100302".equals(currentMenuId)
					&& !"110205".equals(currentMenuId)
					&& !"140106".equals(currentMenuId)
					&& !"1001001".equals(currentMenuId))
					|| "130103".equals(currentMenuId))
					continue;


				// Entry 140106 passes the filter but is shown and handled under 140401, including
				// its local_menu lookup and permission checks.
				if ("140106".equals(currentMenuId)) {
					currentMenuId = "140401";
				}
				String menuId = currentMenuId;
				// && binds tighter than ||, so 110102 is dropped for every product type, while
				// 100306, 100100, 100200 and the clearance menu are dropped only when the product
				// type is 2.
				if ("110102".equals(menuId) || ("100306".equals(menuId) || "100100".equals(menuId) || "100200".equals(menuId) || clearanceMenuId.equals(menuId)) && BusiUtil.getProductType() == 2) {
					continue;
				}

				// The clearance entry also needs write-off to be enabled for the user.
				if (!UserLoginInfo.getInstances().getIsOpenWriteOff() && clearanceMenuId.equals(menuId)) {
					continue;
				}


				// The menu id comes from the permission data or the fixed ids above and is
				// concatenated into the SQL. The left join supplies the parent menu's name for the
				// group header.
				JSONObject db_menu = LoginUserDBHelper.queryJSONObject("select a.MenuId,a.MenuName,a.MenuIcon,a.MenuType,a.MenuDetail,a.ListAct,a.NewAct,a.CanAdd,b.MenuName ParentMenuName from local_menu a left join local_menu b on a.ParentId=b.MenuId where a.MenuId = '"+menuId+"'",null);

				String parentName = db_menu.getString("ParentMenuName");

				// Rows with the same parent as the previous row share one header; an empty
				// previous name always starts a new header.
				if(StringUtil.isStringEmpty(previousParentMenuName) || !previousParentMenuName.equals(parentName))
				{
					View header = getLayoutInflater().inflate(R.layout.main_menu_header, null);
					TextView head_name = (TextView) header.findViewById(R.id.Head_Name);
					head_name.setText(parentName);
					quick_menu_list.addView(header);
				}

				// Updated for every row that is shown, so the next row compares against the parent
				// of the one just added.
				previousParentMenuName= parentName;

				int menuType = db_menu.getInt("MenuType") ;

				String menuName = db_menu.getString("MenuName");
				String listAct = db_menu.getString("ListAct");
				String newAct = db_menu.getString("NewAct");

				View quick_menu =  getLayoutInflater().inflate(R.layout.main_quick_menu, null);
				
				// The row with MenuType 3 is kept for setOverdueIsRead, which toggles its overdue
				// red dot.
				if(3 == menuType)
				{
					overdueMenuView = quick_menu;
				}

				TextView dataNum = (TextView) quick_menu.findViewById(R.id.data_num);

				// Unread outbound or inbound counts from the IO-state reply become a badge. Above
				// 99 it shows "99+" on the wide background; otherwise the number on the
				// single-digit background, for example 7 gives "7".
				if(outMenuId.equals(menuId) && out_not_read > 0)
				{
					dataNum.setVisibility(View.VISIBLE);
					if(out_not_read > 99){
						dataNum.setText("99+");
						dataNum.setBackgroundResource(R.drawable.more_num_bg);
					}else {
						dataNum.setBackgroundResource(R.drawable.one_num_bg);
						dataNum.setText(out_not_read+"");
					}
				}else if(inMenuId.equals(menuId) && in_not_read > 0)
				{
					dataNum.setVisibility(View.VISIBLE);
					if(in_not_read > 99){
						dataNum.setText("99+");
						dataNum.setBackgroundResource(R.drawable.more_num_bg);
					}else {
						dataNum.setBackgroundResource(R.drawable.one_num_bg);
						dataNum.setText(in_not_read+"");
					}
				}
				else
					dataNum.setVisibility(View.GONE);

				ImageView quick_menu_icon = (ImageView) quick_menu.findViewById(R.id.quick_menu_icon);

				quick_menu_icon.setImageResource(AndroidUtil.getMenuItemIcon(db_menu.getInt("MenuIcon")));

				((TextView)quick_menu.findViewById(R.id.quick_menu_title)).setText(menuName);

				// Keeps the content views of the sale, 110203 and purchase rows so the
				// last-money-record reply can write the latest amount into them.
				if(saleMenuId.equals(menuId))
				{
					lastSaleView = (TextView)quick_menu.findViewById(R.id.quick_menu_content);
				}else
				if("110203".equals(menuId))
				{
					lastFundsFlowView= (TextView)quick_menu.findViewById(R.id.quick_menu_content);
				}else
				if(buyMenuId.equals(menuId))
				{
					lastBuyView = (TextView)quick_menu.findViewById(R.id.quick_menu_content);
				}
				// An empty MenuDetail hides the content line; the last-money-record reply can make
				// it visible again for the rows kept above.
				if(StringUtil.isStringNotEmpty(db_menu.getString("MenuDetail"))){
					((TextView)quick_menu.findViewById(R.id.quick_menu_content)).setText(db_menu.getString("MenuDetail"));
				}else
					quick_menu.findViewById(R.id.quick_menu_content).setVisibility(View.GONE);

				//处理新增按钮
				if(db_menu.getInt("CanAdd") != 0 && (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD) || BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)
						|| BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_REC) || BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_PAY)))
				{
					// The add button shows only when the menu allows adding and the user has any
					// one of add, add-edit, receive or pay permission on it.
					quick_menu.findViewById(R.id.quick_menu_add).setVisibility(View.VISIBLE);
					quick_menu.findViewById(R.id.quick_menu_add_btn).setOnClickListener(v -> onQuickAddClick(newAct, menuId, menuType, v));
				}else
				{
					quick_menu.findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
				}

				// Each lambda captures its own copies of listAct, newAct, menuId and menuType, so
				// rows do not share the loop variables.
				quick_menu.findViewById(R.id.quick_menu_main).setOnClickListener(v -> onQuickMenuClick(listAct, menuId, menuType, v));

				// Hidden until the online-order check confirms that it should be shown.
				if(menuId.equals("1001001")) {
					onlineOrderView = quick_menu;
					quick_menu.setVisibility(View.GONE);
				}
				quick_menu_list.addView(quick_menu);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//查询最近一条单据记录
		queryLastMoneyRecord();
		// Set after the loop whether or not an exception cut it short, which stops the sync task
		// from retrying the startup queries.
		quickMenuLoaded = true;
		// Its reply feeds setOverdueIsRead through hasNoReadReceivePay; queryShowOnlineOrder's
		// reply reaches handleShowOnlineOrder.
		queryReceivePayState();
		queryShowOnlineOrder();
	}

	/**
	 * Checks are applied in order and the first failure shows a toast and returns. After them,
	 * sale and sale-return menus may open the H5 add page; all others start newAct with extras
	 * chosen by menuType.
	 */
	private void onQuickAddClick(String newAct, String menuId, int menuType, View v) {
		// Compatible mode before the current version's local database exists means the first sync
		// is still running, so nothing opens yet. Demo logins skip this check.
		if(!AndroidUtil.getNowVersionDBIsExist() && !BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true)
				&& !login_flag){
			AndroidUtil.showToastMessage(this, "首次登录正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
			return;
		}

		if(StringUtil.isStringNotEmpty(newAct))
		{
			// Clearance, receive and pay need online pattern and a reachable server; when the
			// server is unreachable a CheckNetTask is started to test the connection again.
			if((menuId.equals(clearanceMenuId) ||
					menuId.equals(receiveMenuId)||menuId.equals(payMenuId)) && !BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true))
			{
				AndroidUtil.showToastMessage(baseContext, getString(R.string.notOnline_pattern),  Toast.LENGTH_LONG);
				return;
			}else if((menuId.equals(clearanceMenuId) ||
					menuId.equals(receiveMenuId)||menuId.equals(payMenuId)) && !JoyinWiseApplication.isServer_can_connection())
			{
				AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，该功能暂不可用！", Toast.LENGTH_LONG);
				new CheckNetTask().execute("");
				return;
			}else if((BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true) || login_flag)&&!JoyinWiseApplication.isServer_can_connection())
			{
				AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，不能进行该操作！", Toast.LENGTH_LONG);
				new CheckNetTask().execute("");
				return;
			}
			// A closed set of books (IsCanEditData false) blocks every add action, but not list
			// viewing in onQuickMenuClick.
			if(!LoginActivity.IsCanEditData)
			{
				AndroidUtil.showToastMessage(baseContext, getString(R.string.balance_sob_no_edit), Toast.LENGTH_LONG);
				return;
			}

			// Element 0 is a Boolean telling whether to use the H5 page; element 1 is its path and
			// is only filled when element 0 is true.
			Object[] h5path = getH5IndexPath(menuId, true);

			if((Boolean)h5path[0]) {
				Intent intent = new Intent(WiseActions.H5WebActivity_Action);
				intent.putExtra("IndexPath", (String)h5path[1]);
				startActivity(intent);
				return;
			}

			Intent intent = new Intent();
			intent.setAction(newAct);
			// 1 and 2 open the shared screen as customer or supplier; 3 and 4 pass is_pay false or
			// true. Other types add no extra.
			if(1 == menuType)
			{
				intent.putExtra("operateParam", "Custom");

			}else if(2 == menuType)
				intent.putExtra("operateParam", "Supplier");
			else if(3 == menuType)
				intent.putExtra("is_pay", false);
			else if(4 == menuType)
				intent.putExtra("is_pay", true);
			baseContext.startActivity(intent);
		}
	}

	/**
	 * Same checks as onQuickAddClick but with the report menus in the online-only group and no
	 * closed-set-of-books check. The list screen's Intent comes from
	 * ManageBaseDataMenuActivity.menuIntent.
	 */
	private void onQuickMenuClick(String listAct, String menuId, int menuType, View v) {
		if(!AndroidUtil.getNowVersionDBIsExist() && !BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true)
		&& !login_flag){
			AndroidUtil.showToastMessage(this, "首次登录正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
			return;
		}
		// An empty ListAct makes the row tap do nothing.
		if(StringUtil.isStringNotEmpty(listAct))
		{
			// Sale, purchase, stock, business, profit and employee reports share the online-only
			// rule with clearance, receive and pay.
			if((menuId.equals(clearanceMenuId)||menuId.equals(receiveMenuId)||menuId.equals(payMenuId)
					||menuId.equals(saleReportMenuId)||menuId.equals(buyReportMenuId)||menuId.equals(stockReportMenuId)
					||menuId.equals(busiReportMenuId)||menuId.equals(profitReportMenuId)||menuId.equals(emReportMenuId))
					&& !BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true)){
				AndroidUtil.showToastMessage(baseContext, getString(R.string.notOnline_pattern), Toast.LENGTH_LONG);
				return;
			}else if((menuId.equals(clearanceMenuId) || menuId.equals(receiveMenuId)||menuId.equals(payMenuId)
					||menuId.equals(saleReportMenuId)||menuId.equals(buyReportMenuId)||menuId.equals(stockReportMenuId)
					||menuId.equals(busiReportMenuId)||menuId.equals(profitReportMenuId)||menuId.equals(emReportMenuId)) && !JoyinWiseApplication.isServer_can_connection())
			{
				AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，该功能暂不可用！", Toast.LENGTH_LONG);
				new CheckNetTask().execute("");
				return;
			}else if((BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true) || login_flag)&&!JoyinWiseApplication.isServer_can_connection())
			{
				AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，不能进行该操作！", Toast.LENGTH_LONG);
				new CheckNetTask().execute("");
				return;
			}

			// Passing false selects the list path, for example "/bill/sale/list".
			Object[] h5path = getH5IndexPath(menuId, false);

			if((Boolean)h5path[0]) {
				Intent intent = new Intent(WiseActions.H5WebActivity_Action);
				intent.putExtra("IndexPath", (String)h5path[1]);
				startActivity(intent);
				return;
			}

			Intent intent = ManageBaseDataMenuActivity.menuIntent(listAct);
			LogUtil.e(TAG, "menuType=" + menuType);
			if(1 == menuType)
			{
				intent.putExtra("operateParam", "Custom");
			}else if(2 == menuType)
				intent.putExtra("operateParam", "Supplier");
			else if(3 == menuType) {
				intent.putExtra("is_pay", false);
				// Opening the receipts list marks overdue receipts as read, which turns off the
				// red dot in setOverdueIsRead.
				BusiUtil.setSharedPreferencesValue(baseContext,APPConstants.IsReadReceivePayMenu, true);
			} else if(4 == menuType)
				intent.putExtra("is_pay", true);
			else if(401 == menuType || 402 == menuType || 403 == menuType || 405 == menuType || 406 == menuType || 407 == menuType)
				intent.putExtra("Type", menuType);

			// The online-order row opens the same list as its ListAct, flagged with SaleType 2.
			if(menuId.equals("1001001"))
				intent.putExtra("SaleType",2);

			baseContext.startActivity(intent);
		}
	}

	/**
	 * Inserts {"MenuId":"1001001"} right after the first 100100 entry by moving each later element
	 * one slot toward the end. For example, [A, 100100, B] becomes [A, 100100, 1001001, B]. The
	 * array is changed in place.
	 */
	private void insertOnlineOrderMenu(JSONArray menus)
	{
		// Product type 2 gets no online-order entry; buildQuickMenu also drops 100100 for that
		// type.
		if(BusiUtil.getProductType() != 2) {
			try {
				for (int i = 0; i < menus.length(); i++) {
					JSONObject menuData = menus.getJSONObject(i);
					String currentMenuId = menuData.getString("MenuId");
					// Only the first match is used because of the break below.
					if ("100100".equals(currentMenuId)) {
						JSONObject onlineOrderMenu = new JSONObject();
						onlineOrderMenu.put("MenuId", "1001001");
						// Walks from the new last index down to i + 2, copying each element from
						// the slot before it, so nothing is overwritten before it has been moved.
						for (int j = menus.length(); j > i + 1; j--) {
							menus.put(j, menus.getJSONObject(j - 1));
						}
						// Slot i + 1 now holds a copy of the element that is also at i + 2, so
						// writing here loses nothing.
						menus.put((i + 1), onlineOrderMenu);
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//获取最后添加的一笔订单金额
	private TextView lastSaleView = null;
	/**
	 * Set in buildQuickMenu only when the matching row exists; null means the reply below skips
	 * that field.
	 */
	private TextView lastFundsFlowView = null;
	private TextView lastBuyView = null;
	/**
	 * Row for MenuType 3; stays null when the user has no such row, and setOverdueIsRead then does
	 * nothing.
	 */
	private View overdueMenuView = null;
	/**
	 * The reply arrives as "ACT_Main_QueryLastMoneyRecord" and is written into the three views
	 * above.
	 */
	private void queryLastMoneyRecord() {
		try {
			saleAndStorageBusiness.getLastMoneyRecord(UserLoginInfo.getInstances().getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	// SOb切换
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only result code 25 for request 20 counts as a switch; the new name is shown and also
		// stored in MainWithFragmentsActivity.curSob, which initSlidingMenu reads.
		if(resultCode == 25 && requestCode == 20)
		{
			curSobView.setText(data.getStringExtra("BalName"));
			MainWithFragmentsActivity.curSob = data.getStringExtra("BalName");
			AndroidUtil.showToast("已切换账套至: "+data.getStringExtra("BalName"));
		}
		// Called after the local handling in every case, so other request codes still reach the
		// base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returning to this screen refreshes today's sales and sign-in state. previousParentMenuName
	 * is reset so a rebuilt quick menu starts with a header.
	 */
	@Override
	protected void onRestart() {
		try {
			saleAndStorageBusiness.querySaleForMain();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initSignStatus();
		previousParentMenuName= "";
		// Has no effect once startupQueried is set, which happens on the first call in onCreate.
		queryStartupConfigs();
		super.onRestart();
		
	}

	/**
	 * Stores the integer under PARAM_DATA in the inherited state field; a missing or non-integer
	 * value throws JSONException to handle().
	 */
	public void getSOBState(BusinessData businessData) throws JSONException {
		JSONObject obj = businessData.getData();
		state = obj.getInt(BusinessData.PARAM_DATA);
	}

	/**
	 * Runs on every start: reloads the logo and the account-type badge, requests the set-of-books
	 * state and recounts offline data.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AsyncImageLoader.loadImageByPicassoForLogo(this, (ImageView) findViewById(R.id.logo), AndroidUtil.getIconUrl(this), AndroidUtil.getDefaultIcon());
		ImageView accountTypeImageView = menuroot.findViewById(R.id.account_type);
		// Demo users get the play badge; unpaid users outside product type 2 get the trial badge;
		// all others get none.
		if (UserLoginInfo.getInstances().getLoginFlag()) {
			accountTypeImageView.setImageResource(R.drawable.playuser);
		} else if (!UserLoginInfo.getInstances().getIsPay() && 2 != BusiUtil.getProductType()) {
			accountTypeImageView.setImageResource(R.drawable.tryuser);
		} else {
			accountTypeImageView.setVisibility(View.GONE);
		}
		if (StringUtil.isStringNotEmpty(UserLoginInfo.getInstances().getNote())) {
			findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.note)).setText(UserLoginInfo.getInstances().getNote());
		}
		querySOBState();
		refreshOfflineCount();
	}
	
	/**
	 * Back first closes an open sliding menu and consumes the key; otherwise exit() handles the
	 * double-press logic.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:			//再按一次退出键
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
				return true;
			} else {
				exit();
				return false;
			}
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The first call arms exitPending and shows a toast; a second call before exitHandler clears
	 * it 2000 ms later really exits.
	 */
	public void exit() {

		if (!exitPending) {
			exitPending = true;
			Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序"
					, Toast.LENGTH_SHORT);
			toast.show();
			exitHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			// Marks the user logged out and clears the database before going to the launcher and
			// finishing every tracked activity.
			isLogin = false;
			saveContent("false", "hasLogin");
			DBHelper.clearDB();
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);


			for(int i=0;i<activityList.size();i++) {
				activityList.get(i).finish();
			}
			// Ends the process right after the finish() calls, so no later lifecycle code of these
			// activities can be relied on.
			System.exit(0);
		}

	}
	/**
	 * Its only job is to clear exitPending when the delayed message from exit() arrives.
	 */
	Handler exitHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			exitPending = false;
		}
	};

	/**
	 * Replies are dispatched by action name only when RP_IsSuccess is true; a failed reply is
	 * handled only for the sales query. A JSONException in any branch stops that branch, and
	 * super.handle is still called.
	 */
	@Override
	public void handle(Object actionData, MessageType type) {
		try {
			if (actionData instanceof BusinessData) {
				BusinessData businessData = (BusinessData) actionData;

				// A reply lacking RP_IsSuccess throws here and skips every branch below.
				if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if(CommonBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName()))
					{
						getSOBState(businessData);
					}else
					if(IntegralBusiness.ACT_PointCurrentMonthSignDaysList.equals(businessData.getActionName()))
					{
						JSONObject obj = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						BusiUtil.setSharedPreferencesValue(CustomMainActivity.this, CurrentMonthKey, obj.getString("MonthSignDays"));
						checkIsSign(obj.getString("MonthSignDays"));
					}else
					if("ACT_Config_Sn".equals(businessData.getActionName()))
					{
						JSONObject obj = businessData.getData();
						int value = 0;
						try
						{
							// A missing or non-integer ConfigValue keeps value at 0, which leaves
							// SN off.
							value = obj.getJSONObject("Data").getInt("ConfigValue");
						}catch(Exception ex)
						{
							ex.printStackTrace();
						}
						// Values other than 0 and 1 leave isOpenSn unchanged.
						if(value == 0)
						{
							isOpenSn = false;
						}else if(value == 1)
						{
							isOpenSn = true;
						}
					}else
					if("ACT_Main_QuerySaleForMain".equals(businessData.getActionName()))	// 获取销售额
					{
						JSONObject salesData = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						// The amount is formatted with MoneyDecimalDigits, which the
						// decimal-digits reply may have changed earlier.
						String saleMoney = StringUtil.parseMoneySplitEdit(salesData.getString("SalesMoney"), MoneyDecimalDigits);
						String saleCount = salesData.getString("SalesItems");
						saleAmountView.setText(saleMoney);
						saleCountView.setText(saleCount);
						// Reapplies saleHidden after each refresh so new numbers never show while
						// the user has hidden them.
						if(saleHidden)
						{
							saleImageView.setImageResource(R.drawable.od_sale_hidden);
							saleCountView.setVisibility(View.GONE);
							saleAmountView.setVisibility(View.GONE);
							saleHiddenCountView.setVisibility(View.VISIBLE);
							saleHiddenView.setVisibility(View.VISIBLE);
						}else
						{
							saleImageView.setImageResource(R.drawable.od_sale_show);
							saleCountView.setVisibility(View.VISIBLE);
							saleAmountView.setVisibility(View.VISIBLE);
							saleHiddenCountView.setVisibility(View.GONE);
							saleHiddenView.setVisibility(View.GONE);
						}
					}else
					if("ACT_SysConfig_PriceDecimalDigits".equals(businessData.getActionName()))	//  金额
					{
						JSONObject obj = businessData.getData().getJSONObject("Data");
						int value = 0;

						value = obj.getInt("ConfigValue");

						// Amount precision is at least two: a configured 1 or 0 becomes 2, while 4
						// stays 4.
						if (value >= 2) {
							MoneyDecimalDigits = value;
						} else {
							MoneyDecimalDigits = 2;
						}
					}else if(IntegralBusiness.ACT_PointSign.equals(businessData.getActionName()))
					{// 签到
						JSONObject dataObj = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						AndroidUtil.showToast("签到成功！积分+"+dataObj.getString("LastDatePoints"));
						btn_sign.setVisibility(View.GONE); // 如果签到成功，那么就隐藏按钮
						btn_sign.setClickable(false);// 如果点击成功，那么就不可再点击

						// 签到成功后重新查询本月签到记录
						integralBusiness.queryPointCurrentMonthSignDaysList();

						// Stores the sign reply under SignKey after requesting the refreshed month
						// list, whose reply updates CurrentMonthKey.
						BusiUtil.setSharedPreferencesValue(CustomMainActivity.this, SignKey, dataObj.toString());
					}else if(CommonBusiness.ACT_Query_IO_State.equals(businessData.getActionName()))// 出入库单查询
					{
						try {
							JSONObject data = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
							// A parse error here is only printed; any counts already set stay, and
							// the quick menu is still built below.
							IsOpenIO = data.getInt("IsOpenIO");
							JSONObject IOOutData = data.getJSONObject("IOOut");
							out_not_read = IOOutData.getInt("Count");
							last_read_out_list_time = IOOutData.getString("LastDate");

							JSONObject IOInData = data.getJSONObject("IOIn");
							in_not_read = IOInData.getInt("Count");
							last_read_in_list_time = IOInData.getString("LastDate");
							// hasNoReadIO is true when either direction has unread records, for
							// example out 0 and in 3.
							if(out_not_read == 0 && in_not_read == 0)
								hasNoReadIO = false;
							else
								hasNoReadIO = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Building the quick menu waits for this reply because its badges need
						// out_not_read and in_not_read.
						buildQuickMenu();

					}else if("ACT_Main_QueryLastMoneyRecord".equals(businessData.getActionName()))	// 获取销售、进货、资金流水
					{
						JSONObject RecordData = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						// Each text is written only when its row exists and the reply has that
						// field, so missing fields leave the row unchanged.
						if(lastSaleView != null && RecordData.has("SaleAmt"))
						{
							lastSaleView.setText("最近新增销售"+StringUtil.parseMoneySplitView(RecordData.getString("SaleAmt"),MoneyDecimalDigits));
							lastSaleView.setVisibility(View.VISIBLE);
						}
						if(lastBuyView != null && RecordData.has("BuyAmt"))
						{
							lastBuyView.setText("最近新增进货"+StringUtil.parseMoneySplitView(RecordData.getString("BuyAmt"),MoneyDecimalDigits));
							lastBuyView.setVisibility(View.VISIBLE);
						}
						if(lastFundsFlowView != null && RecordData.has("FundsFlow"))
						{
							JSONObject fundsData = RecordData.getJSONObject("FundsFlow");
							lastFundsFlowView.setText("最近一笔:"+fundsData.getString("BusiName")+StringUtil.parseMoneySplitView(fundsData.getString("LastAmt"),MoneyDecimalDigits));
							lastFundsFlowView.setVisibility(View.VISIBLE);
						}
					} else if ("SystemConfig.GetActivityList".equals(businessData.getActionName())) {
						JSONObject resp = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						JSONArray actList = resp.getJSONArray("Data");
						// Only the first activity counts. Its id plus suffix is compared with the
						// stored "ActivityId": a new id sets the main, slide-menu and
						// app-recommend red-dot flags, while the same id clears only the main
						// flag.
						if (actList != null && actList.length() > 0) {
							//活动ID拼接后缀生成ActivityId
							String ActivityId = BusiUtil.getValue(actList.getJSONObject(0), "ActivityId")+suffix;
							String curActivityId = BusiUtil.getSharedPreferencesValue(CustomMainActivity.this, "ActivityId");//上次本地保存的ActivityId
							// The new id is saved right after, so the same activity raises the
							// dots only once.
							if (!ActivityId.equals(curActivityId)) {
								BusiUtil.setSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting+suffix,true);
								BusiUtil.setSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_Main+suffix,true);
								BusiUtil.setSharedPreferencesValue(CustomMainActivity.this,"IsShowedRedDotAppRecommend"+suffix,true);
							}else
							{
								BusiUtil.setSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_Main + suffix, false);
							}
							BusiUtil.setSharedPreferencesValue(CustomMainActivity.this, "ActivityId", ActivityId);
							boolean showMainRedDot = BusiUtil.getSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_Main+suffix,false);
							// The main dot is only ever turned on here; clearing it is left to the
							// menu and settings clicks.
							if(showMainRedDot)
								topBar.setRedDotVisibility(showMainRedDot);

							boolean showSlideRedDot = BusiUtil.getSharedPreferencesValue(CustomMainActivity.this,CustomMainActivity.PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting+suffix,false);
							if(showSlideRedDot)
								menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
							else
								menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
						}
					} else if(SalePayBusiness.ACT_GetPayEndDate.equals(businessData.getActionName())) {
						JSONObject obj = businessData.getData().getJSONObject("Data");
						// The state also goes to the per-set-of-books cache that onCreate seeds
						// from on the next start.
						payEndDate = obj.getString("PayEndDate");
						payEndState = obj.getInt("PayEndState");
						BusiUtil.setSharedPreferencesValue(CustomMainActivity.this, UserLoginInfo.getInstances().getSobId()+"PayEndStatus", payEndState);
					} else if(CommonBusiness.ACT_AccountPeriod_QueryClientOverdue.equals(businessData.getActionName())){
						//【收类单据】是否逾期
						hasNoReadReceivePay = businessData.getData().getJSONObject(BusinessData.PARAM_DATA).getBoolean("IsOverDue");
						setOverdueIsRead();
					} else if("ACT_Home_Ad".equals(businessData.getActionName())){
						if (businessData.getData().has(BusinessData.PARAM_DATA)) {
							JSONObject resp = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
							if(resp != null) {
								adImageUrl = resp.getString("ActivityMobileHomeImage");
								adUrl = resp.getString("ActivityMobileHomeUrl");
								String tempActivityId = resp.getString("ActivityId");
								String userIdActivityId = UserLoginInfo.getInstances().getUserId()+"_" + tempActivityId;
								String adTitle = resp.getString("ActivityTitle");
								((TextView) menuroot.findViewById(R.id.tv_buy)).setText(adTitle);
								// The dot shows until onMenuButtonClick stores userId_activityId
								// as seen.
								boolean isShowed = BusiUtil.getSharedPreferencesValue(baseContext,userIdActivityId,false);
								if(!isShowed){
									topBar.setRedDotVisibility(true);
								}
								// An empty image URL leaves the ad area as it was.
								if (StringUtil.isStringNotEmpty(adImageUrl)) {
									menuroot.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);
								}
							}
						}
					} else if (("ACT_CheckShowOnlineOrder").equals(businessData.getActionName())) {
						handleShowOnlineOrder(businessData);
					}
				} else if("ACT_Main_QuerySaleForMain".equals(businessData.getActionName())){
					saleAmountView.setText("暂无数据");
					saleCountView.setText("暂无数据");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs for every reply, after the local handling.
		super.handle(actionData, type);
	}

	/**
	 * ShowOnlineOrder equal to 1 is stored on the user info; the row is shown only if it was built
	 * and the app is in online pattern. This method never hides it; onChangeToOfflineMode does.
	 */
	private void handleShowOnlineOrder(BusinessData businessData) throws JSONException {
		int showOnlineOrder = businessData.getData().getJSONObject("Data").getInt("ShowOnlineOrder");
		UserLoginInfo.getInstances().setShowOnlineOrder(showOnlineOrder == 1);

		if (UserLoginInfo.getInstances().getShowOnlineOrder() && onlineOrderView != null && BusiUtil.isOnlinePattern()) {
			onlineOrderView.setVisibility(View.VISIBLE);
		}
	}

	// 首次查询登陆用户是否签到
	@Override
	public void initSignStatus() {
		// Uses the cached month list when the key exists and asks the server only when it does
		// not; any exception is logged and the sign button state is left alone.
		try {
			//判断是否签到
			if (BusiUtil.sharedPreferencesContainsKey(this, CurrentMonthKey)) {
				// The cache is written by the month-list reply in handle().
				checkIsSign(BusiUtil.getSharedPreferencesValue(CustomMainActivity.this, CurrentMonthKey));//从本地缓存获取签到记录
			} else {
				// 签到通过网络获取
				integralBusiness.queryPointCurrentMonthSignDaysList();
			}
		} catch (Exception ex) {
			LogUtil.e(TAG, ex.toString());
		}
	}
	/**
	 * MonthSignDays is a comma list of day-of-month numbers. For "1,3,15" on day 15 the button is
	 * hidden and true is returned; on day 16 it returns false. Empty items such as the one in
	 * "1,,3" are skipped.
	 */
	@Override
	protected boolean checkIsSign(String MonthSignDays) {
		String[] dates;
		if (StringUtil.isStringNotEmpty(MonthSignDays)) {
			dates = MonthSignDays.split(",");
			for (int i = 0; i < dates.length; i++) {
				// split(",") can yield empty strings, which would otherwise be compared as days.
				if (StringUtil.isStringNotEmpty(dates[i])) { // 跳过空的日期项
					LogUtil.w(TAG, "DateUtil.getNowDay():" + DateUtil.getNowDay() + "StringUtil.StringToInt(dates[i]):" + StringUtil.StringToInt(dates[i]));
					// Only the day of the month is compared, so the list must belong to the
					// current month.
					if (DateUtil.getNowDay() == StringUtil.StringToInt(dates[i])) {//今天是否签过
						if (btn_sign != null) {
							btn_sign.setVisibility(View.GONE); // 如果签到成功，那么就隐藏按钮
							btn_sign.setClickable(false);// 如果点击成功，那么就不可再点击

						}

						// Stops at the first match; the button is hidden only if it has already
						// been created.
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Posted on the main thread. A "sign" tag rechecks the sign data; a separate check hides the
	 * button when the data is "sign_success", whatever the tag.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void signCallBack(SignEvent event)
	{
		// event.getTag() must be non-null here.
		if(event.getTag().equals("sign"))
		{
			try{
				//判断是否签到
				checkIsSign(event.getSignData());
			}catch(Exception ex)
			{
				LogUtil.e(TAG, ex.toString());
			}
		}

		// Hides the button but, unlike checkIsSign, leaves it clickable.
		if("sign_success".equals(event.getSignData()))
		{
			if(btn_sign != null)
			{
				btn_sign.setVisibility(View.GONE); // 如果签到成功，那么就隐藏按钮

			}

		}

	}

	/**
	 * The overdue dot on the MenuType 3 row needs all three conditions: an overdue result from the
	 * server, the receipts list not yet opened (the flag set in onQuickMenuClick), and account
	 * periods enabled for the user.
	 */
	public void setOverdueIsRead() {
		if(overdueMenuView != null)
		{
			// Called from onResume and the overdue reply, so the dot follows whichever of them ran
			// last.
			boolean needShow;
			//是否显示逾期提醒红点
			needShow = hasNoReadReceivePay
					&& !BusiUtil.getSharedPreferencesValue(baseContext,APPConstants.IsReadReceivePayMenu,false)
					&& UserLoginInfo.getInstances().getIsOpenAccountPeriod();
			if(needShow){
				overdueMenuView.findViewById(R.id.im_no_read_red_dot).setVisibility(View.VISIBLE);
			}else {
				overdueMenuView.findViewById(R.id.im_no_read_red_dot).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * onResume also refreshes the overdue dot, because returning from the receipts list may have
	 * set the read flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setOverdueIsRead();
		//摇一摇功能触发的监听
		if(sensorManager != null) {// 注册监听器
			// Normal-rate accelerometer updates go to the shake listener while the screen is in
			// the foreground.
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Unregisters in onStop rather than onPause, so shakes are still seen between those two calls.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null) {// 注销监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	//摇一摇功能
	public void shakeAction()
	{
		// Shaking is ignored while the sliding menu is open; otherwise the help page opens on the
		// home-page module.
		if(!slidingMenu.isMenuShowing())
		{
			Intent intent = new Intent();
			intent.setClass(baseContext, HelpPageActivity.class) ;
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Main_HomePage) ;
			startActivity(intent);
		}
	}

	/**
	 * Cancelling the timer stops syncStatusTask; EventBus is unregistered to match the register in
	 * initSlidingMenu.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		syncTimer.cancel();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Sticky, so an event posted before this activity registered is still delivered on
	 * registration. Only show events whose tag contains "PrecautionActivity" light the right
	 * icon's dot.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(ShowRedDotEvent event) {
		if(event.getEventType().equals(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT)){
			if(event.getEventTag().contains("PrecautionActivity")){
				((MainTopBarView) findViewById(R.id.top)).setRedDotRightVisibility(true);
			}
		}
	}

	/**
	 * The reply comes back to handle() as "ACT_CheckShowOnlineOrder".
	 */
	private void queryShowOnlineOrder() {
		SettingBusiness settingBusiness = new SettingBusiness(this);
		settingBusiness.checkShowOnlineOrder();
	}

	/**
	 * Leaving online mode hides the online-order row; the base handling runs first.
	 */
	@Override
	protected void onChangeToOfflineMode() {
		super.onChangeToOfflineMode();
		if (onlineOrderView != null) {
			onlineOrderView.setVisibility(View.GONE);
		}
	}

	/**
	 * Entering online mode shows the row again only if the last check allowed online orders.
	 */
	@Override
	protected void onChangeToOnlineMode() {
		super.onChangeToOnlineMode();
		if (UserLoginInfo.getInstances().getShowOnlineOrder() && onlineOrderView != null) {
			onlineOrderView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the new-function guide once per user, with the seen flag saved before it is displayed.
	 */
	@Override
	public void showNotification() {
		if (!BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId() + APPConstants.New_Function_Key, false)) {
			BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId() + APPConstants.New_Function_Key, true);
			NewFunctionUtil.showNewFunction(this,this,2);
		}
	}


	/**
	 * Returns {Boolean, String}. Only product type 2 with the Vue pages enabled can return true,
	 * and then only for the sale and sale-return menus, for example sale with isAdd true gives
	 * "/bill/sale/add". All other cases return false with a null path.
	 */
	private Object[] getH5IndexPath(String menuId,boolean isAdd){
		Object[] path = new Object[2];
		path[0] = false;
		// Element 0 is set to true optimistically and reset below for menus that have no H5 page.
		if(BusiUtil.getProductType() == 2 && UserLoginInfo.getInstances().isShowVue()) {
			path[0] = true;
			if(menuId.equals(BaseActivity.saleMenuId)) {
				if(isAdd)
					path[1] = "/bill/sale/add";
				else
					path[1] = "/bill/sale/list";
			}else if(menuId.equals(BaseActivity.saleReturnMenuId)) {
				if(isAdd)
					path[1] = "/bill/salereturn/add";
				else
					path[1] = "/bill/salereturn/list";
			}else {
				// Any other menu falls back to its native screen even under product type 2.
				path[0] = false;
			}
		}
		return path;
	}

}
