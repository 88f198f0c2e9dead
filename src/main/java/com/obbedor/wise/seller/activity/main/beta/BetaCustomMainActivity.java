/*
 * Runs the seller app's home screen: today's sales total with a hide toggle, a sliding side menu
 * with account and sync details, and a quick-menu list built from the user's menu permissions.
 * onCreate sends the first server queries, builds the side menu, routes any push-notification
 * intent and starts a 500 ms UI timer. Replies arrive in handle(), which dispatches on the action
 * name. The IO-state reply is what calls loadQuickMenus, which then sends the follow-up queries
 * whose replies fill in its rows. State is shared through BaseActivity statics, UserLoginInfo and
 * SharedPreferences keys built from user, contact or account-set ids.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderList;
import com.obbedor.wise.seller.io.in.IOInListActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IOOutListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleUndersellingListActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderList;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.SelectRoleActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.main.ManageBaseDataMenuActivity;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.activity.report.busistate.BusiStatePagerReportActivity;
import com.obbedor.wise.seller.activity.report.employeesale.EmployeeSaleReportActivity;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.activity.setting.MyDiscount;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleListActivity;
import com.obbedor.wise.seller.views.MainTopBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncImageLoader.ImageCallback so the loader created in onCreate can hand finished
 * drawables back through imageLoaded.
 */
public class BetaCustomMainActivity extends BaseActivity implements AsyncImageLoader.ImageCallback{
	/**
	 * Badge in the sliding menu that counts offline records waiting to upload; it is looked up in
	 * menuroot, so it stays null until initSlidingMenu has run.
	 */
	TextView offlineCountText = null;
	/**
	 * Preference key prefixes that are always joined with the inherited suffix; the Main key
	 * drives the top-bar red dot and the SlideMenu_Setting key drives the dot on the menu's
	 * setting entry.
	 */
	public static final String PARAM_Is_Need_Show_Red_Dot_Main = "IsShowedRedDotMain";
	public static final String PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting = "IsShowedRedDotSlideMenu";
	private AsyncImageLoader imageLoader = null;
	/**
	 * Created in onCreate and reused by onRestart and queryLastMoneyRecord; its replies come back
	 * through handle().
	 */
	SaleAndStorageBusiness saleStorageBusiness = null;
	private MainTopBarView topBarView = null;

	/**
	 * The sale amount is split across two views, the integer part and the "." plus decimals,
	 * filled from the ACT_Main_QuerySaleForMain reply.
	 */
	private TextView saleMoneyIntegerText = null,saleMoneyDecimalText = null;
	private TextView saleHiddenText = null,saleThirdText = null;
	private TextView saleCountText = null,saleCountHiddenText = null;
	private TextView curSobValueText = null;//当前账套

	/**
	 * isSaleHidden starts from the "SaleNeedHidden"+userId preference; isMenuLoaded becomes true
	 * at the end of loadQuickMenus, and until then each timer tick calls queryInitData.
	 */
	private boolean isSaleHidden = false,isMenuLoaded = false;
	private SalePayBusiness salePayBusiness = null;
	/**
	 * Set by the first queryInitData call and never cleared, so later calls from the timer or
	 * onRestart send nothing.
	 */
	private boolean isInitDataQueried = false;
	private LinearLayout saleHiddenLayout;

	private ImageView saleToggleImage;
	/**
	 * Scratch value for the loop in loadQuickMenus; each row copies it into a final local because
	 * the click listeners need the value of their own iteration.
	 */
	private String currentMenuId;
	/**
	 * Row for the inserted "1001001" entry; created hidden and shown only by handleShowOnlineOrder
	 * or onChangeToOnlineMode.
	 */
	private View onlineOrderView;
	/**
	 * Content lines of the sale, "110203" and buy quick-menu rows, kept so the later
	 * ACT_Main_QueryLastMoneyRecord reply can fill them; each stays null when the user has no such
	 * row, which the reply handler checks.
	 */
	private TextView saleQuickContentText = null;
	private TextView fundsFlowQuickContentText = null;
	private TextView buyQuickContentText = null;
	/**
	 * Runs refreshTask on the timer's own thread, starting at once and then every 500 ms, until
	 * onDestroy cancels the timer.
	 */
	Timer refreshTimer = new Timer();
	TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			// Hops to the UI thread because every step below touches views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateOfflineCount();
					// While the shared upload flag is set, only the sync indicators are shown; the
					// rest of the tick runs only when no upload is in progress.
					if(APPConstants.isUpLoadingOffLineData){
						topBarView.setSysDataView(true);
						flag = true;
						menuroot.findViewById(R.id.sliding_menu_sys_state).setVisibility(View.VISIBLE);
					}
					else {
						topBarView.setSysDataView(false);
						menuroot.findViewById(R.id.sliding_menu_sys_state).setVisibility(View.GONE);
						if (flag) {
							flag = false;
						}
						// Retries the startup config queries until the quick menu has been built;
						// queryInitData's own flag keeps them from being sent twice.
						if (!isMenuLoaded)
							queryInitData();
						// State 2 shows the expiry-date reminder, keyed by "PayEndDate" + sobId +
						// today's formatted date, so a new day makes a new key and the reminder
						// can show once per day per account set; isShowPayEndTip also limits it to
						// once in this activity.
						if (2 == (payEndState)) {
							if (!isShowPayEndTip && !BusiUtil.getSharedPreferencesValue(BetaCustomMainActivity.this,"PayEndDate" + UserLoginInfo.getInstances().getSobId()+DateUtil.format(new Date()),false)) {
								BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,"PayEndDate" + UserLoginInfo.getInstances().getSobId()+DateUtil.format(new Date()),true);
								isShowPayEndTip = true;
								alert("移动支付到期时间为：" + payEndDate + " 。请在到期之前到网页端缴费，以免影响移动支付功能的使用。");
							}
						} else if (3 == (payEndState)) {
							if (!BusiUtil.getSharedPreferencesValue(BetaCustomMainActivity.this,"PayEndDate" + UserLoginInfo.getInstances().getSobId(),false) && !isShowPayEndTip) {
								BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,"PayEndDate" + UserLoginInfo.getInstances().getSobId(),true);
								isShowPayEndTip = true;
								alert("您的移动支付功能已经到期，不能继续使用。在网页端续费后才能重新使用该功能。");
							}
						}
						// The new-function introduction is shown once per contact id; the
						// preference is written before the dialog opens, so it is not shown again
						// even if the dialog is dismissed early.
						boolean isShowed = BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getContactId() + APPConstants.New_Function_Key, false);
						if(!isShowed){
							BusiUtil.setSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getContactId() + APPConstants.New_Function_Key, true);
							showNewFunction();
						}
					}
				}
			});
		}
	};
	
	@Override
	public void setTopView() {
		if(BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true) || BaseActivity.login_flag)//true为在线模式，false为兼容模式
		{
			findViewById(R.id.ll_sale).setBackgroundResource(R.drawable.main_second_bg);
		}
		else {
			findViewById(R.id.ll_sale).setBackgroundResource(R.drawable.main_second_disonline_bg);
		}
		// Visibility needs both view permission on saleMenuId and online mode; unlike the
		// background above, login_flag does not count here.
		if(BusiUtil.getPermByMenuId(BaseActivity.saleMenuId , BusiUtil.PERM_VIEW) && BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true))//true为在线模式，false为兼容模式
		{
			findViewById(R.id.ll_sale).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.ll_sale).setVisibility(View.GONE);
		}
		topBarView.setTopView();
	}

	private Button unusedButton = null;
	private int defaultTabIndex = 1;
	private int defaultListIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mustLogin = true;
		super.onCreate(savedInstanceState);
		isSaleHidden = BusiUtil.getSharedPreferencesValue(this,"SaleNeedHidden"+ UserLoginInfo.getInstances().getUserId(), false);
		handlePushIntent();
		sensorEventListener =  new JoyinWiseSensorEventListener(shakeHandler);
		imageLoader = new AsyncImageLoader(this,isHidePicture);
		salePayBusiness = new SalePayBusiness(this);
		// For product type 2 the last cached PayEndStatus for this account set, default 1, is used
		// until the ACT_GetPayEndDate reply updates and re-caches it.
		if(2 == BusiUtil.getProductType()) {
			payEndState = BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getSobId() + "PayEndStatus",1);
			try {
				salePayBusiness.getPayEndDate(JoyinWiseApplication.sale_pay_url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setContentView(R.layout.custom_main_activity) ;
		// Tells the user once which mode is active; login_flag counts as online here, the same
		// test setTopView uses.
		if(isFirstShow) {
			if(BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true) || login_flag)//true为在线模式，false为兼容模式
			{
				AndroidUtil.showToastMessage(this, "当前为在线模式",Toast.LENGTH_LONG);
			}
			else {
				AndroidUtil.showToastMessage(this, "当前为兼容模式",Toast.LENGTH_LONG);
			}
		}
		saleMoneyIntegerText = (TextView)findViewById(R.id.tv_xiaoshou_first);
		saleMoneyDecimalText = (TextView)findViewById(R.id.tv_xiaoshou_second);
		saleHiddenText = (TextView)findViewById(R.id.tv_xiaoshou_hidden);
		saleThirdText = (TextView)findViewById(R.id.tv_xiaoshou_third);
		saleCountText = (TextView)findViewById(R.id.tv_sale_count);
		saleCountHiddenText = (TextView)findViewById(R.id.tv_sale_hidden);
		saleHiddenLayout = (LinearLayout)findViewById(R.id.ll_hidden_sale);
		saleToggleImage = (ImageView)findViewById(R.id.iv_sale);

		SettingBusiness settingBusiness = new SettingBusiness(this);
		String appVersion = AndroidUtil.getAppVersionName(this);
		// A JSONException while building one of these requests skips the requests after it in this
		// block.
		try{
			settingBusiness.getActivityListData(appVersion);//设置小红点
			settingBusiness.getHomeAd(appVersion);//设置首页广告
			settingBusiness.getRecommendAppListData(appVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(BusiUtil.getPermByMenuId(BaseActivity.saleMenuId, BusiUtil.PERM_VIEW)
				&&
				BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true)){//本地存储,是否在线模式//true为在线模式，false为兼容模式
			findViewById(R.id.ll_sale).setVisibility(View.VISIBLE);
		}

		topBarView = (MainTopBarView)findViewById(R.id.top);
		topBarView.setTitle("首页");
		setTopView();
		// Global search is shown when any bill search permission string is non-empty, or otherwise
		// when the user may view "120101" or "120102"; the barcode button is hidden only in that
		// fallback branch.
		if(BusiUtil.getOverallSearchBillPermission().length() > 0) {
			topBarView.setOverallSearch(true);
		}else{
			if(BusiUtil.getPermByMenuId("120101" , BusiUtil.PERM_VIEW) || BusiUtil.getPermByMenuId("120102" , BusiUtil.PERM_VIEW)){
				topBarView.setOverallSearch(true);
			}
			else{
				topBarView.setOverallSearch(false);
			}
			topBarView.setBarcodeVisiable(false);
		}

		saleStorageBusiness = new SaleAndStorageBusiness(this);
		try {
			// The reply fills the sale area on success and shows placeholder text on failure (see
			// handle).
			saleStorageBusiness.querySaleForMain();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initSlidingMenu();
		offlineCountText = (TextView)menuroot.findViewById(R.id.data_num);

		// A TimerTask can be scheduled only once, so refreshTask must not be passed to schedule
		// again; the 0 delay makes the first tick run right away.
		refreshTimer.schedule(refreshTask, 0, 500);
		queryInitData();
		try {
			// Records buried-point module 1003 with its operate description only when
			// UserLoginInfo marks this as the first login.
			if(UserLoginInfo.getInstances().getIsFirstLogin()){
				commonBusiness.saveBuriedPointRecord(1003,"","",BusiUtil.getOperateDescByModuleId(1003));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// For the demo account (per the comment) a dialog offers sign-up, whose positive button
		// calls logout(false) while the other only reports the click; the sign button in the menu
		// does the same logout and the ad area is hidden.
		if(login_flag)//演示账户
		{
			confirm("您当前使用的是演示账户，如您对我们的应用感兴趣，请尽快注册账号进行试用！",
					"立即注册", "马上体验",new DialogInterface.OnClickListener() {

						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							logout(false);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
						}
					});

			menuroot.findViewById(R.id.quick_sign_btn).setVisibility(View.VISIBLE);
			menuroot.findViewById(R.id.rl_ad_area).setVisibility(View.GONE);
			findViewById(R.id.quick_sign_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					logout(false);
				}
			});
		}

		// Seeds the employee-sale report's static branch id with the logged-in branch.
		EmployeeSaleReportActivity.latestBranchId = UserLoginInfo.getInstances().getBranchId();

		showDueTip();
	}

	/**
	 * Shown only for product types 0 and 1 when the account is unpaid and not a demo login.
	 * daysBetween(now, deadline) below zero shows the expired text with the formatted deadline;
	 * zero or more shows a countdown, for example 3 gives "3" beside "天后到期". Tapping the bar
	 * forwards a click to the side menu's ad image, and the close button only hides the bar for
	 * this screen.
	 */
	private void showDueTip() {
		if ((BusiUtil.getProductType() == 0
				|| BusiUtil.getProductType() == 1)
				&& !UserLoginInfo.getInstances().getIsPay() && !UserLoginInfo.getInstances().getLoginFlag()) {
			final RelativeLayout dueTipLayout = (RelativeLayout) findViewById(R.id.rl_due_tip);

			//点击提示条, 同点击侧边栏广告
			dueTipLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					findViewById(R.id.iv_ad_area).performClick();
				}
			});

			//点击关闭
			findViewById(R.id.ib_due_tip_close).setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					dueTipLayout.setVisibility(View.GONE);
				}
			});

			int days = DateUtil.daysBetween(new Date(), LocalUserInfo.getInstances(baseAct).getDeadLine());
			if (days < 0) {//已经过期
				((TextView) findViewById(R.id.tv_due_tip)).setText(String.format(Locale.CHINA, "您的账户已于%s到期", DateUtil.format(LocalUserInfo.getInstances(baseAct).getDeadLine())));
				((TextView) findViewById(R.id.tv_purchasing_tip)).setText("请尽快购买！");
			} else {
				((TextView) findViewById(R.id.tv_countdown)).setText(String.format(Locale.CHINA, "%d", days));
				((TextView) findViewById(R.id.tv_due_tip)).setText("天后到期");
				((TextView) findViewById(R.id.tv_purchasing_tip)).setText("试用期账户，请尽快购买！");
			}
			dueTipLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds an intent that carries PushType and picks a target class by the type's integer value,
	 * checking view permission first for most types. A denied check only shows a toast and leaves
	 * the component null, and unknown types fall to default, so in both cases nothing is started.
	 * Types 12, 14 and 24 open MyDiscount, and 21 opens ProductPayActivity, all without a
	 * permission check.
	 */
	private void handlePushIntent(){
		if(getIntent().hasExtra("PushType")){//来自推送消息
			Intent mIntent = new Intent();
			mIntent.putExtra("PushType",getIntent().getStringExtra("PushType"));
			switch (Integer.parseInt(getIntent().getStringExtra("PushType"))){
			case 1: //转-销售出库
				if(BusiUtil.getPermByMenuId(BaseActivity.outMenuId , BusiUtil.PERM_VIEW))
					mIntent.setClass(baseContext, IOOutListActivity.class);
				else
					AndroidUtil.showToastMessage(baseContext,"对不起，您没有该操作权限！" ,Toast.LENGTH_LONG);
				break;
			case 2://转-采购入库
				if(BusiUtil.getPermByMenuId(BaseActivity.inMenuId , BusiUtil.PERM_VIEW))
					mIntent.setClass(baseContext, IOInListActivity.class);
				else
					AndroidUtil.showToastMessage(baseContext,"对不起，您没有该操作权限！" ,Toast.LENGTH_LONG);
				break;
			// With IsOpenIO 0 the sale list is used and needs sale view permission; with 1 the out
			// list needs out view permission; any other IsOpenIO value passes the check and opens
			// the out list.
			case 3://转-销售单列表或出库列表
				if((BaseActivity.IsOpenIO == 0 && !BusiUtil.getPermByMenuId(BaseActivity.saleMenuId , BusiUtil.PERM_VIEW) )
						||
						(BaseActivity.IsOpenIO == 1 && !BusiUtil.getPermByMenuId(BaseActivity.outMenuId , BusiUtil.PERM_VIEW))) {
					AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
				}else {
					mIntent.putExtra("StartDate", getIntent().getStringExtra("StartDate"));
					if(BaseActivity.IsOpenIO == 0)
						mIntent.setClass(baseContext, SaleListActivity.class);
					else
						mIntent.setClass(baseContext, IOOutListActivity.class);
				}
				break;
			case 4://转-销售订单列表
				if(BusiUtil.getPermByMenuId(BaseActivity.saleOrderMenuId, BusiUtil.PERM_VIEW))
					mIntent.setClass(baseContext, SaleOrderList.class);
				else
					AndroidUtil.showToastMessage(baseContext,"对不起，您没有该操作权限！" ,Toast.LENGTH_LONG);
				break;
			case 5://转-采购订单列表
				if(BusiUtil.getPermByMenuId(BaseActivity.buyOrderMenuId, BusiUtil.PERM_VIEW))
					mIntent.setClass(baseContext, PurchasedOrderList.class);
				else
					AndroidUtil.showToastMessage(baseContext,"对不起，您没有该操作权限！" ,Toast.LENGTH_LONG);
				break;
			case 6://转-线上订单列表
				// Online orders reuse SaleOrderList with SaleType 2; in compatible mode the list
				// still opens, with a toast saying online orders can't be viewed.
				if(BusiUtil.getPermByMenuId(BaseActivity.saleOrderMenuId, BusiUtil.PERM_VIEW)) {
					mIntent.putExtra("SaleType",2);
					mIntent.setClass(baseContext, SaleOrderList.class);

					if(!BusiUtil.isOnlinePattern())
						AndroidUtil.showToast("当前为兼容模式，无法查看线上订单");
				}else
					AndroidUtil.showToastMessage(baseContext,"对不起，您没有该操作权限！" ,Toast.LENGTH_LONG);
				break;
			case 9://缺货统计
			{
				if (BusiUtil.getPermByMenuId(BaseActivity.saleMenuId, BusiUtil.PERM_VIEW))
					mIntent.setClass(baseContext, SaleUndersellingListActivity.class);
				else
					AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
			}
			break;
			case 12:
			{
				mIntent.setClass(baseContext, MyDiscount.class);
			}
			break;
			case 14:
			{
				mIntent.setClass(baseContext, MyDiscount.class);
			}
			break;
			case 15://转-经营简报
				if (BusiUtil.getPermByMenuId(BaseActivity.busiReportMenuId, BusiUtil.PERM_VIEW)) {
					mIntent.setClass(baseContext, BusiStatePagerReportActivity.class);
					mIntent.putExtra("StartDate", getIntent().getStringExtra("StartDate"));

					mIntent.putExtra("SOBId", UserLoginInfo.getInstances().getSobId());

					// System-branch users get the report for all branches, with the label "全部" and
					// an empty BranchId; others get their own branch.
					if (UserLoginInfo.getInstances().getIsSysBranch()) {
						mIntent.putExtra("BranchName", "全部");
						mIntent.putExtra("BranchId", "");
					} else {
						mIntent.putExtra("BranchName", UserLoginInfo.getInstances().getBranchName());
						mIntent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
					}

					mIntent.putExtra("EndDate", getIntent().getStringExtra("EndDate"));
					mIntent.putExtra("ReportType", 0);
					mIntent.putExtra("ContactLogo", UserLoginInfo.getInstances().getContactLogo());
				} else
					AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
				break;
			case 18://转-销售报表
				if (BusiUtil.getPermByMenuId(BaseActivity.busiReportMenuId, BusiUtil.PERM_VIEW)) {
					mIntent.putExtra("StartDate", getIntent().getStringExtra("StartDate"));
					mIntent.setClass(baseContext, SaleReportActivity.class);
				} else
					AndroidUtil.showToastMessage(baseContext, "对不起，您没有该操作权限！", Toast.LENGTH_LONG);
				break;
			case 21:
				// IsFreeUpdate is added only when the Productversion extra is exactly "3".
				if (getIntent().getStringExtra("Productversion").equals("3"))
					mIntent.putExtra("IsFreeUpdate", true);
				mIntent.setClass(baseContext, ProductPayActivity.class);
				break;
			case 24:
				mIntent.setClass(baseContext, MyDiscount.class);
				break;
			case 31://转-销售单列表
				if(BusiUtil.getPermByMenuId(BaseActivity.saleMenuId , BusiUtil.PERM_VIEW))
					mIntent.setClass(baseContext, SaleListActivity.class);
				else
					AndroidUtil.showToastMessage(baseContext,"对不起，您没有该操作权限！" ,Toast.LENGTH_LONG);
				break;
			case 32:
				if(BusiUtil.getPermByMenuId(BaseActivity.orderSaleMunuId , BusiUtil.PERM_VIEW))
					mIntent.setClass(baseContext, OrderOnlineSaleListActivity.class);
				else
					AndroidUtil.showToastMessage(baseContext,"对不起，您没有该操作权限！" ,Toast.LENGTH_LONG);
				break;
			default:
				break;
			}
			// setClass is what sets the component, so this starts an activity only when some case
			// chose a target.
			if(mIntent.getComponent() != null)
				startActivity(mIntent);
		}
	}
	
	/**
	 * Sends the serial-number, decimal-digit and IO-state config queries at most once; the
	 * IO-state reply is what builds the quick menu.
	 */
	private void queryInitData(){

		if(!isInitDataQueried) {
			queryIsOpenSn();
			queryDecimalNum();
			queryIOState();
			isInitDataQueried = true;
		}
	}
	/**
	 * Called only from onCreate. The EventBus registration is undone in onDestroy, and registering
	 * the same subscriber twice would throw in EventBus.
	 */
	private void initSlidingMenu()
	{

		EventBus.getDefault().register(this);
		slidingMenu = initMainSlidingMenu(R.layout.beta_custom_main_sliding_menu,0);
		menuroot = slidingMenu.getMenu();
		// Client pattern 1 hides the system entry of the side menu.
		if(1 == BusiUtil.getClientPattern()){
			menuroot.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
		}
		// For login_flag the update row is hidden and a change-role entry opens SelectRoleActivity
		// with the trade and role from the launch intent, each defaulting to 1.
		if(login_flag){
			menuroot.findViewById(R.id.ll_update).setVisibility(View.GONE);
			menuroot.findViewById(R.id.tv_change_role).setVisibility(View.VISIBLE);
			menuroot.findViewById(R.id.tv_change_role).setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					SelectRoleActivity.launchActivityForChangeRole(BetaCustomMainActivity.this,getIntent().getIntExtra("SelectedTrade",1),getIntent().getIntExtra("SelectedRole",1),1);
				}
			});
		}
		findViewById(R.id.ll_first).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(slidingMenu.isMenuShowing())
				{
					slidingMenu.toggle();
				}
				else {
					slidingMenu.showMenu();
					topBarView.setRedDotVisibility(false);
					if(StringUtil.isStringNotEmpty(adId))
					{
						String userIdActivityId = UserLoginInfo.getInstances().getUserId() + "_" + adId;
						boolean isShowed = BusiUtil.getSharedPreferencesValue(baseContext,userIdActivityId,false);
						if(!isShowed)
						{
							BusiUtil.setSharedPreferencesValue(baseContext,userIdActivityId,true);//记录该广告已查看
						}
					}
				}
			}
		});

		// Toggles whether the sale figures are masked and saves the choice per user id, so the
		// sale reply in handle() applies the same state after a refresh. The integer part is
		// INVISIBLE rather than GONE, so it keeps its space in the layout.
		saleHiddenLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(!isSaleHidden)
				{
					isSaleHidden = true;
					saleToggleImage.setImageResource(R.drawable.order_custom_main_show);
					BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,
							"SaleNeedHidden"+ UserLoginInfo.getInstances().getUserId(), true);
					saleCountText.setVisibility(View.GONE);
					saleMoneyIntegerText.setVisibility(View.INVISIBLE);
					saleMoneyDecimalText.setVisibility(View.GONE);
					saleCountHiddenText.setVisibility(View.VISIBLE);
					saleHiddenText.setVisibility(View.VISIBLE);
				}
				else {
					isSaleHidden = false;
					saleToggleImage.setImageResource(R.drawable.order_custom_main_hide);
					BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,
							"SaleNeedHidden"+ UserLoginInfo.getInstances().getUserId(), false);
					saleCountText.setVisibility(View.VISIBLE);
					saleMoneyIntegerText.setVisibility(View.VISIBLE);
					saleMoneyDecimalText.setVisibility(View.VISIBLE);
					saleCountHiddenText.setVisibility(View.GONE);
					saleHiddenText.setVisibility(View.GONE);
				}
			}
		});
		// Opening settings clears both red-dot preferences and both dots before it starts the
		// settings action.
		menuroot.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
				BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,(PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting + suffix), false);
				topBarView.setRedDotVisibility(false);
				BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,(PARAM_Is_Need_Show_Red_Dot_Main + suffix), false);
				
				Intent mIntent = new Intent();
				mIntent.setAction(WiseActions.settingActivity_Action);
				baseContext.startActivity(mIntent);
			}
		});
		// Opening the menu also clears the main red-dot preference and marks the current ad as
		// seen under userId + "_" + adId, the same key the ACT_Home_Ad branch checks before it
		// shows the dot.
		findViewById(R.id.ll_first).setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(slidingMenu.isMenuShowing())
				{
					slidingMenu.toggle();
				}
				else {
					slidingMenu.showMenu();
					topBarView.setRedDotVisibility(false);
					BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,
							(PARAM_Is_Need_Show_Red_Dot_Main + suffix), false);
					if(StringUtil.isStringNotEmpty(adId))
						BusiUtil.setSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId() + "_" + adId,true);//记录该广告已查看
				}
			}
		});

		String sliding_username = UserLoginInfo.getInstances().getUserName();
		// Product type 1 shows the branch after the user name, for example name "(branch)".
		if(1 == BusiUtil.getProductType())
			sliding_username = UserLoginInfo.getInstances().getUserName()+"("+UserLoginInfo.getInstances().getBranchName()+")";
		((TextView)menuroot.findViewById(R.id.sliding_username)).setText(sliding_username);
		((TextView)menuroot.findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());
		((TextView)menuroot.findViewById(R.id.tv_contactName)).setText(UserLoginInfo.getInstances().getContactName());
		// Restores both red dots from their suffixed preferences, which handle() sets after an
		// activity list reply.
		boolean isNeedShowRedDot = BusiUtil.getSharedPreferencesValue(BetaCustomMainActivity.this, (PARAM_Is_Need_Show_Red_Dot_Main + suffix),false);
		topBarView.setRedDotVisibility(isNeedShowRedDot);
		if(BusiUtil.getSharedPreferencesValue(BetaCustomMainActivity.this, (PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting + suffix),false))
		{
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
		}
		else {
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
		}

		// Account-set rows are hidden in compatible mode and, for product type 2, on a login_flag
		// login; the curSob checks below can override this.
		if(!BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,true))//兼容模式隐藏当前账套
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
		}
		if(BusiUtil.getProductType() == 2 && LoginActivity.login_flag)//隐藏当前账套
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}else if(BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,true)){
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
		}
		curSobValueText = (TextView) findViewById(R.id.cur_sob_value);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");


		String OnceBalanceTime = LoginActivity.OnceBalanceTime;
		// With no curSob and no balance time the rows are hidden whatever the mode; with a balance
		// time they are shown whatever the mode; a set curSob keeps the visibility chosen above.
		if(StringUtil.isStringEmpty(MainWithFragmentsActivity.curSob))
		{
			if(StringUtil.isStringEmpty(OnceBalanceTime))//尚未结账
			{
				findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
				findViewById(R.id.cur_sob).setVisibility(View.GONE);
			}
			else{
				findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
				findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
				Date date;
				try {
					// Balance time is read as yyyy-MM and moved forward one month, so month 12
					// rolls to month 01 of the next year, then shown with "至今"; a ParseException
					// leaves the label unchanged.
					date = sdf.parse(OnceBalanceTime);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.add(Calendar.MONTH, 1);
					Date afterMoth = cal.getTime();
					String CurSob = sdf.format(afterMoth);
					curSobValueText.setText(CurSob + "至今");
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			curSobValueText.setText(MainWithFragmentsActivity.curSob);
		}

		// Opens account-set settings with request code 20 and the current label; onActivityResult
		// accepts the reply only with result code 25.
		menuroot.findViewById(R.id.cur_sob).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				Intent intent = new Intent();
				intent.setAction(WiseActions.SobSettingActivity_Action);
				intent.putExtra("curtimeStr", curSobValueText.getText().toString());
				startActivityForResult(intent, 20);
			}
		});
		menuroot.findViewById(R.id.ll_sliding_user).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The user row opens the points page only when the server is reachable; otherwise
				// it shows an offline toast and starts a CheckNetTask.
				if (!JoyinWiseApplication.isServer_can_connection()) {
					AndroidUtil.showToastMessage(BaseActivity.baseContext, "当前处于离线状态，该功能暂不可用！", Toast.LENGTH_LONG);
					new CheckNetTask().execute("");
				} else {
					Intent mIntent = new Intent();
					mIntent.setAction(WiseActions.Integral_Action);
					baseContext.startActivity(mIntent);
				}
			}
		});
	}

	/**
	 * Called on every timer tick. Count ≤0 hides the badge, 1–9 uses the single-digit background,
	 * 10–99 the wider one, and 100 or more shows "99+" (for example 150 gives "99+"); the last
	 * sync time is refreshed each tick as well.
	 */
	private void updateOfflineCount(){
		int dataCount = DBHelper.getOffLineDataCountExLogs();
		offlineCountText.setText(String.format(Locale.getDefault(), "%d", dataCount));
		if (dataCount <= 0) {
			offlineCountText.setVisibility(View.GONE);
		} else if (dataCount > 0 && dataCount < 10) {
			offlineCountText.setVisibility(View.VISIBLE);
			offlineCountText.setBackgroundResource(R.drawable.one_num_bg);
		} else if (dataCount >= 10 && dataCount < 100) {
			offlineCountText.setVisibility(View.VISIBLE);
			offlineCountText.setBackgroundResource(R.drawable.more_num_bg);
		} else {
			offlineCountText.setVisibility(View.VISIBLE);
			offlineCountText.setBackgroundResource(R.drawable.more_num_bg);
			offlineCountText.setText("99+");
		}

		((TextView)menuroot.findViewById(R.id.success_time)).
				setText(AndroidUtil.getUpdateDBTime());
	}
	/**
	 * Parent name of the previous row, used to decide when a group header is needed; onRestart
	 * clears it so the next build starts with a header.
	 */
	private String lastParentMenuName = "";
	/**
	 * Run from the IO-state reply. It takes the permission array, inserts the online-order entry,
	 * clears the list and adds a row for each permitted id in the allowed set, reading each row's
	 * fields from local_menu. After the loop it sends the last-amount, receive/pay and
	 * online-order queries, whose replies fill in the rows built here. Any exception stops the
	 * loop, keeps the rows already added and goes straight to those queries.
	 */
	private void loadQuickMenus()
	{
	
		JSONArray menuArray = UserLoginInfo.getInstances().getLoginUserPerm();

		insertOnlineOrderMenu(menuArray);

		LinearLayout menuList = (LinearLayout)findViewById(R.id.quick_menu_list);
		menuList.removeAllViews();
		try{
			for(int i=0;i<menuArray.length();i++){
				currentMenuId = menuArray.getJSONObject(i).getString("MenuId");
				// Allowed ids; "100200" and "130101" count only for system-branch users.
				if("100100".equals(currentMenuId)
					||("100200".equals(currentMenuId) && UserLoginInfo.getInstances().getIsSysBranch())
					||"100101".equals(currentMenuId)
					||"100102".equals(currentMenuId)
					||"100201".equals(currentMenuId)
					||"100202".equals(currentMenuId)
					||"100305".equals(currentMenuId)
					||"100306".equals(currentMenuId)
					||"100307".equals(currentMenuId)
					||"100308".equals(currentMenuId)
					||"110101".equals(currentMenuId)
					||"110102".equals(currentMenuId)
					||"110201".equals(currentMenuId)
					||"110202".equals(currentMenuId)
					||"110203".equals(currentMenuId)
					||"110204".equals(currentMenuId)
					||"120101".equals(currentMenuId)
					||"120102".equals(currentMenuId)
					||"140101".equals(currentMenuId)
					||"140104".equals(currentMenuId)
					||"140201".equals(currentMenuId)
					||"130102".equals(currentMenuId)
					||"130103".equals(currentMenuId)
					||("130101".equals(currentMenuId) && UserLoginInfo.getInstances().getIsSysBranch())
					||"130201".equals(currentMenuId)
					||"130202".equals(currentMenuId)
					||"130203".equals(currentMenuId)
					||"100301".equals(currentMenuId)
					||"100302".equals(currentMenuId)
					||"110205".equals(currentMenuId)
					||"140106".equals(currentMenuId)
					||"1001001".equals(currentMenuId)
						)
				{
					// "140106" is swapped for "140401" before the lookup, so that row uses the
					// 140401 menu record and its permissions.
					if("140106".equals(currentMenuId))
						currentMenuId = "140401";
					final String menuId = currentMenuId;
					// Product type 2 skips these ids and the clearance menu; the clearance menu is
					// also skipped when write-off is not open.
					if(("100306".equals(menuId)||"100100".equals(menuId) || "100200".equals(menuId) || clearanceMenuId.equals(menuId))
						&&
						(2==BusiUtil.getProductType()))
						continue;
					if(!UserLoginInfo.getInstances().getIsOpenWriteOff() && clearanceMenuId.equals(menuId))
						continue;
					JSONObject menuJson = LoginUserDBHelper.queryJSONObject("select a.MenuId,a.MenuName,a.MenuIcon,a.MenuType," +
					"a.MenuDetail,a.ListAct,a.NewAct,a.CanAdd,b.MenuName ParentMenuName from local_menu a left join local_menu b on a.ParentId=b.MenuId where a.MenuId = '" + menuId + "'", null);
					String parentMenuName = menuJson.getString("ParentMenuName");

					// Adds a header when the parent name changes, so parents A, A, B give a header
					// before the first A and one before B.
					if(StringUtil.isStringEmpty(lastParentMenuName) || !lastParentMenuName.equals(parentMenuName)){
						View menuHeader = getLayoutInflater().inflate(R.layout.main_menu_header, null);
						((TextView)menuHeader.findViewById(R.id.Head_Name)).setText(parentMenuName);
						menuList.addView(menuHeader);
					}
					lastParentMenuName = parentMenuName;
					final int menuType = menuJson.getInt("MenuType");
					String menuName = menuJson.getString("MenuName");
					final String listAct = menuJson.getString("ListAct");
					final String newAct = menuJson.getString("NewAct");

					View menuView = getLayoutInflater().inflate(R.layout.main_quick_menu, null);

					// The receive/pay row (menu type 3) is kept so setOverdueIsRead can show its
					// red dot.
					if(3 == menuType){
						receivePayView = menuView;
					}
					TextView dataNum = (TextView)menuView.findViewById(R.id.data_num);
					// Unread badges on the out and in rows: a count of 7 shows "7" on the small
					// background, and a count over 99 shows "99+" on the wider one.
					if(outMenuId.equals(menuId) && out_not_read > 0){
						dataNum.setVisibility(View.VISIBLE);
						if(out_not_read > 99){
							dataNum.setText("99+");
							dataNum.setBackgroundResource(R.drawable.more_num_bg);
						}
						else{
							dataNum.setBackgroundResource(R.drawable.one_num_bg);
							dataNum.setText(""+out_not_read);
						}
					}
					else if(inMenuId.equals(menuId) && in_not_read > 0){
						dataNum.setVisibility(View.VISIBLE);
						if(in_not_read > 99){
							dataNum.setText("99+");
							dataNum.setBackgroundResource(R.drawable.more_num_bg);
						}
						else{
							dataNum.setBackgroundResource(R.drawable.one_num_bg);
							dataNum.setText(""+in_not_read);
						}
					}
					else{
						dataNum.setVisibility(View.GONE);
					}
					((ImageView)menuView.findViewById(R.id.quick_menu_icon)).setImageResource(AndroidUtil.getMenuItemIcon(menuJson.getInt("MenuIcon")));
					((TextView)menuView.findViewById(R.id.quick_menu_title)).setText(menuName);

					if(saleMenuId.equals(menuId)){
						saleQuickContentText = (TextView)menuView.findViewById(R.id.quick_menu_content);
					}else if("110203".equals(menuId)){
						fundsFlowQuickContentText = (TextView)menuView.findViewById(R.id.quick_menu_content);
					}else if(buyMenuId.equals(menuId)){
						buyQuickContentText = (TextView)menuView.findViewById(R.id.quick_menu_content);
					}

					// A row with no MenuDetail hides its content line; for the three captured rows
					// the last-amount reply can make it visible again.
					if(StringUtil.isStringNotEmpty(menuJson.getString("MenuDetail")))
						((TextView)menuView.findViewById(R.id.quick_menu_content)).setText(menuJson.getString("MenuDetail"));
					else
						menuView.findViewById(R.id.quick_menu_content).setVisibility(View.GONE);

					// The add button appears only when CanAdd is non-zero and the user holds at
					// least one of the add, add-edit, receive or pay permissions for the menu.
					if(menuJson.getInt("CanAdd") == 0 || !(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD) ||
						BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) || BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_REC) ||
						BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_PAY)))
						menuView.findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
					else
					{
						menuView.findViewById(R.id.quick_menu_add).setVisibility(View.VISIBLE);
						menuView.findViewById(R.id.quick_menu_add_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(View arg0) {
								VdsAgent.onClick(this, arg0);
								// Checks run in this order: compatible mode with the first data
								// sync not finished shows a wait toast; an empty new action does
								// nothing; clearance, receive and pay are refused in compatible
								// mode, and refused offline with a net check; other cases go ahead
								// in compatible mode (non-demo) or when the server is reachable,
								// unless the account set is closed.
								if (!AndroidUtil.getIsOverrideDB() &&
										!BusiUtil.getSharedPreferencesValue(baseContext,
												UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true) && !BaseActivity.login_flag)//兼容模式下首次登录数据尚未同步完成
								{
									AndroidUtil.showToastMessage(BetaCustomMainActivity.this,"首次登录正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
								}
								else {
									if (!StringUtil.isStringNotEmpty(newAct))
										return;
									if (!(menuId.equals(clearanceMenuId) || menuId.equals(receiveMenuId) || menuId.equals(payMenuId)) ||
											(BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)))//非核销，或者在线
									{
										if ((menuId.equals(clearanceMenuId) || menuId.equals(receiveMenuId) || menuId.equals(payMenuId)) &&//核销、收付款在离线时不可用
												!JoyinWiseApplication.isServer_can_connection()) {
											AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，该功能暂不可用！", Toast.LENGTH_LONG);
											new CheckNetTask().execute("");
										} else if ((!BusiUtil.getSharedPreferencesValue(baseContext,
												UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true) && !BaseActivity.login_flag) || JoyinWiseApplication.isServer_can_connection())//兼容模式，或者能够连接服务器
										{
											if(!LoginActivity.IsCanEditData){
												AndroidUtil.showToastMessage(baseContext,"当前为已结存账套，不可做任何改动", Toast.LENGTH_LONG);
												return;
											}
											Intent mIntent = new Intent();
											// With multiple warehouses three new-bill actions are
											// replaced by their multi-warehouse variants; other
											// actions pass through unchanged.
											if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
												if(newAct.equals("com.obbedor.wise.seller.order.action.saleOrderAdd"))
													mIntent.setAction("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse");
												else if(newAct.equals(WiseActions.SaleAdd_Action))
													mIntent.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
												else if(newAct.equals(WiseActions.SaleReturnAdd_Action))
													mIntent.setAction(WiseActions.SaleReturnAddForWarehouse_Action);
												else
													mIntent.setAction(newAct);
											}else
												mIntent.setAction(newAct);
											// Menu types 1 and 2 select customer or supplier mode,
											// and 3 and 4 select receive (is_pay false) or pay
											// (is_pay true).
											if(1 == menuType){
												mIntent.putExtra("operateParam","Custom");
											}else if(2 == menuType){
												mIntent.putExtra("operateParam","Supplier");
											}else if(3 == menuType){
												mIntent.putExtra("is_pay",false);
											}else if(4 == menuType){
												mIntent.putExtra("is_pay",true);
											}
											baseContext.startActivity(mIntent);
										} else {
											AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，不能进行该操作！", Toast.LENGTH_LONG);
											new CheckNetTask().execute("");
										}
									} else {
										AndroidUtil.showToastMessage(baseContext, "当前为兼容模式，该功能暂不可用！", Toast.LENGTH_LONG);
									}
								}
							}
						});
					}

					menuView.findViewById(R.id.quick_menu_main).setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View arg0) {
							VdsAgent.onClick(this, arg0);
							// Same gating as the add button, except that the report menus join
							// clearance, receive and pay in the online-only set, and the intent
							// comes from ManageBaseDataMenuActivity.menuIntent(listAct).
							if (!AndroidUtil.getIsOverrideDB() &&
									!BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true) && !BaseActivity.login_flag)//兼容模式下首次登录数据尚未同步完成
							{
								AndroidUtil.showToastMessage(BetaCustomMainActivity.this,"首次登录正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
							}
							else {
								if (!StringUtil.isStringNotEmpty(listAct))
									return;
								if (!(menuId.equals(clearanceMenuId)||menuId.equals(receiveMenuId) || menuId.equals(payMenuId) ||
										menuId.equals(saleReportMenuId) || menuId.equals(buyReportMenuId) || menuId.equals(stockReportMenuId) ||
										menuId.equals(busiReportMenuId) || menuId.equals(profitReportMenuId) || menuId.equals(emReportMenuId)) ||
										(BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)))//非核销或者在线模式
								{
									if ((menuId.equals(clearanceMenuId)|| menuId.equals(receiveMenuId) || menuId.equals(payMenuId) ||
											menuId.equals(saleReportMenuId) || menuId.equals(buyReportMenuId) || menuId.equals(stockReportMenuId) ||
											menuId.equals(busiReportMenuId) || menuId.equals(profitReportMenuId) || menuId.equals(emReportMenuId)) &&//报表或者核销在离线时不可用
											!JoyinWiseApplication.isServer_can_connection()) {
										AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，该功能暂不可用！", Toast.LENGTH_LONG);
										new CheckNetTask().execute("");
									} else if ((!BusiUtil.getSharedPreferencesValue(baseContext,
												UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true) && !BaseActivity.login_flag) || JoyinWiseApplication.isServer_can_connection())//兼容模式，或者能够连接服务器
									{
										Intent mIntent = ManageBaseDataMenuActivity.menuIntent(listAct);
										LogUtil.e(TAG, "menuType=" + menuType);
										if (1 == menuType) {
											mIntent.putExtra("operateParam", "Custom");
										} else if (2 == menuType) {
											mIntent.putExtra("operateParam", "Supplier");
										} else if (3 == menuType) {
											mIntent.putExtra("is_pay", false);
											// Opening receive/pay records that the menu was read,
											// which makes setOverdueIsRead hide that row's red dot
											// on the next onResume.
											BusiUtil.setSharedPreferencesValue(baseContext,APPConstants.IsReadReceivePayMenu,true);//记录已点击收付款菜单
										} else if (4 == menuType) {
											mIntent.putExtra("is_pay", true);
										} else if (401 == menuType || 402 == menuType || 403 == menuType || 405 == menuType || 406 == menuType || 407 == menuType) {
											mIntent.putExtra("Type", menuType);
										}
										if (menuId.equals("1001001")) {
											mIntent.putExtra("SaleType", 2);
										}
										baseContext.startActivity(mIntent);
									} else {
										AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，不能进行该操作！", Toast.LENGTH_LONG);
										new CheckNetTask().execute("");
									}
								} else {
									AndroidUtil.showToastMessage(baseContext, "当前为兼容模式，该功能暂不可用！", Toast.LENGTH_LONG);
								}
							}
						}
					});
					// The online-order row is added hidden; handleShowOnlineOrder shows it once
					// the server allows it.
					if(menuId.equals("1001001")){
						onlineOrderView = menuView;
						menuView.setVisibility(View.GONE);
					}
					menuList.addView(menuView);
				}
			}
		}catch (Exception e){

		}
		queryLastMoneyRecord();
		isMenuLoaded = true;
		queryReceivePayState();
		queryShowOnlineOrder();
	}

	//线上订单菜单, 插入到"100100"之后
	private void insertOnlineOrderMenu(JSONArray menuArray){
		if(BusiUtil.getProductType() != 2) {
			try {
				for(int i=0;i<menuArray.length();i++){
					String menuID = menuArray.getJSONObject(i).getString("MenuId");
					if(menuID.equals("100100")){
						JSONObject object = new JSONObject();
						object.put("MenuId","1001001");
						for(int j=menuArray.length(); j>i+1 ; j--){
							menuArray.put(j,menuArray.getJSONObject(j-1));
						}
						menuArray.put(i+1,object);
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Asks for the latest amounts for this user; the ACT_Main_QueryLastMoneyRecord branch of
	 * handle puts them into the captured quick-menu rows.
	 */
	private void queryLastMoneyRecord(){
		try {
			saleStorageBusiness.getLastMoneyRecord(UserLoginInfo.getInstances().getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 25 && requestCode == 20) {//切换账套
			curSobValueText.setText(data.getStringExtra("BalName"));
			MainWithFragmentsActivity.curSob = data.getStringExtra("BalName");
			AndroidUtil.showToast("已切换账套至: " + data.getStringExtra("BalName"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		try {
			saleStorageBusiness.querySaleForMain();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		lastParentMenuName = "";
		queryInitData();
		super.onRestart();
	}
	/**
	 * Stores the account-set state integer from PARAM_DATA into the inherited state field.
	 */
	public void getSOBState(BusinessData bd) throws JSONException {
		JSONObject data = bd.getData();
		state = data.getInt(BusinessData.PARAM_DATA);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		ImageView logo = (ImageView)findViewById(R.id.logo);
		logo.setImageBitmap(AndroidUtil.getIcon(this,this));
		TextView account_type = (TextView) menuroot.findViewById(R.id.account_type);
		if(UserLoginInfo.getInstances().getLoginFlag())
		{
			account_type.setText("演示账户");
		}
		else if(!UserLoginInfo.getInstances().getIsPay()  && 2 != BusiUtil.getProductType())//产品类型2不显示试用
		{
			account_type.setText("试用");
		}
		else {//正式版
			account_type.setVisibility(View.GONE);
		}
		if(StringUtil.isStringNotEmpty(UserLoginInfo.getInstances().getNote())){//显示备注
			findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.note)).setText(UserLoginInfo.getInstances().getNote());
		}
		querySOBState();//查询账套状态
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ){
        	if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
				return true;
			}
        	exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
  	}

	private boolean isExit = false;
	
	/**
	 * The first press sets isExit, shows a hint and posts a message that clears the flag after
	 * 2000 ms. A second press inside that window clears the login state, saves "false" under
	 * "hasLogin", clears the database, goes to the home screen, finishes each activity in
	 * activityList and ends the process.
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast toast = Toast.makeText(getApplicationContext(),"再按一次退出程序", Toast.LENGTH_SHORT);
			if (!(toast instanceof Toast))
				toast.show();
			else
				VdsAgent.showToast(toast);
			exitHandler.sendEmptyMessageDelayed(0, 2000);
   		} else {
   			isLogin = false;
   			saveContent("false", "hasLogin");
   			DBHelper.clearDB();
            Intent intent= new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

			for(int i = 0;i<activityList.size();i++)
			{
				activityList.get(i).finish();
			}
   			System.exit(0);

   		}
  	}
	/**
	 * Only clears isExit, which closes the two-second window for a second back press.
	 */
	Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	//摇一摇
	Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shake opens help only while the help page is not already open. shakeAction also
			// requires the side menu to be closed.
			switch (msg.what) {
			case 10:
				if (!BaseActivity.IsOpenHelpPage) {
					shakeAction();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof BusinessData)
			{
				BusinessData bd = (BusinessData)data;
				if(bd.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if(CommonBusiness.ACT_StoreReserve_GetSOBState.equals(bd.getActionName()))
					{
						getSOBState(bd);
					}else if("ACT_Config_Sn".equals(bd.getActionName())){
						JSONObject data1 = bd.getData();
						// A missing ConfigValue counts as 0 (serial numbers off); values other
						// than 0 and 1 leave isOpenSn unchanged.
						int ConfigValue = 0;
						try{
							ConfigValue = data1.getJSONObject("Data").getInt("ConfigValue");
						}catch(Exception ee){}

						if(ConfigValue == 0){
							isOpenSn = false;
						}else if(ConfigValue == 1){
							isOpenSn =true;
						}
					}
					else if("ACT_Main_QuerySaleForMain".equals(bd.getActionName()))//今日销售
					{
						JSONObject data1 = bd.getData();
						JSONObject businessData = data1.getJSONObject(BusinessData.PARAM_DATA);

						saleMoneyDecimalText.setVisibility(View.VISIBLE);
						saleThirdText.setVisibility(View.VISIBLE);

						// The formatted amount is split at its first "."; a result of 1234.50
						// shows 1234 in the integer view and .50 in the decimal view.
						String saleMoney = StringUtil.parseMoneySplitEdit(businessData.getString("SalesMoney"),
								BaseActivity.MoneyDecimalDigits);
						String saleItems = businessData.getString("SalesItems");
						saleMoneyIntegerText.setText(saleMoney.substring(0,saleMoney.indexOf(".")));
						saleMoneyDecimalText.setText(saleMoney.substring(saleMoney.indexOf(".")));
						saleCountText.setText(saleItems + "笔");
						// Applies the saved hide state again, because the lines above made the
						// decimal view visible.
						if(isSaleHidden) {
							saleToggleImage.setImageResource(R.drawable.order_custom_main_show);
							saleCountText.setVisibility(View.GONE);
							saleMoneyIntegerText.setVisibility(View.INVISIBLE);
							saleMoneyDecimalText.setVisibility(View.GONE);
							saleCountHiddenText.setVisibility(View.VISIBLE);
							saleHiddenText.setVisibility(View.VISIBLE);
						}else{
							saleToggleImage.setImageResource(R.drawable.order_custom_main_hide);
							saleCountText.setVisibility(View.VISIBLE);
							saleMoneyIntegerText.setVisibility(View.VISIBLE);
							saleMoneyDecimalText.setVisibility(View.VISIBLE);
							saleCountHiddenText.setVisibility(View.GONE);
							saleHiddenText.setVisibility(View.GONE);
						}
					}
					else if("ACT_SysConfig_PriceDecimalDigits".equals(bd.getActionName()))//金额小数位数
					{
						JSONObject data1 = bd.getData();
						int decimalDigits = data1.getJSONObject("Data").getInt("ConfigValue");
						// Decimal digits below 2 are raised to 2, so 1 becomes 2 and 4 stays 4;
						// amounts formatted later use this static value.
						if(decimalDigits >= 2)
							BaseActivity.MoneyDecimalDigits = decimalDigits;
						else
							BaseActivity.MoneyDecimalDigits = 2;
					}
					else if(CommonBusiness.ACT_Query_IO_State.equals(bd.getActionName()))//出入库状态
					{
						// Stores whether IO is open, the unread out and in counts with their last
						// dates, and whether anything is unread; a parse error keeps whatever was
						// stored before it. loadQuickMenus runs after this block either way, and
						// this reply is its only caller.
						try {
							JSONObject data1 = bd.getData();
							JSONObject busiData = data1.getJSONObject(BusinessData.PARAM_DATA);
							IsOpenIO = busiData.getInt("IsOpenIO");
							
							JSONObject out_not_read_obj = busiData.getJSONObject("IOOut");
							out_not_read = out_not_read_obj.getInt("Count");
							last_read_out_list_time = out_not_read_obj.getString("LastDate");
							
							JSONObject in_not_read_obj = busiData.getJSONObject("IOIn");
							in_not_read = in_not_read_obj.getInt("Count");
							last_read_in_list_time = in_not_read_obj.getString("LastDate");
							
							if(out_not_read==0 && in_not_read==0)
								hasNoReadIO = false;
							else
								hasNoReadIO = true;
						}catch (Exception e){
						}
						loadQuickMenus();
					}
					else if("ACT_Main_QueryLastMoneyRecord".equals(bd.getActionName()))//快捷菜单最近金额
					{
						JSONObject data1 = bd.getData();
						JSONObject businessData = data1.getJSONObject(BusinessData.PARAM_DATA);
						// Fills each captured content line only when the row exists and the reply
						// has its field.
						if(saleQuickContentText != null && businessData.has("SaleAmt")) {
							saleQuickContentText.setText("最近新增销售"+StringUtil.parseMoneySplitView(
									businessData.getString("SaleAmt"),BaseActivity.MoneyDecimalDigits));
							saleQuickContentText.setVisibility(View.VISIBLE);
						}
						if(buyQuickContentText != null && businessData.has("BuyAmt")) {
							buyQuickContentText.setText("最近新增进货"+StringUtil.parseMoneySplitView(
									businessData.getString("BuyAmt"),BaseActivity.MoneyDecimalDigits));
							buyQuickContentText.setVisibility(View.VISIBLE);
						}
						if(fundsFlowQuickContentText != null && businessData.has("FundsFlow")) {
							JSONObject fundsFlowJson = businessData.getJSONObject("FundsFlow");
							fundsFlowQuickContentText.setText("最近一笔:"+fundsFlowJson.getString("BusiName")+
								StringUtil.parseMoneySplitView(
										fundsFlowJson.getString("LastAmt"),BaseActivity.MoneyDecimalDigits));
							fundsFlowQuickContentText.setVisibility(View.VISIBLE);
						}
					}
					else if("SystemConfig.GetActivityList".equals(bd.getActionName()))//促销活动信息
					{
						JSONObject data1 = bd.getData();
						JSONObject businessData = data1.getJSONObject(BusinessData.PARAM_DATA);
						JSONArray actList = businessData.getJSONArray("Data");
						// Compares the first activity's id plus suffix with the stored
						// "ActivityId". A new id sets the setting, main and app-recommend red-dot
						// preferences, while the same id clears only the main one; the latest id
						// is then stored. The top-bar dot is only switched on here, never off.
						if(actList != null && actList.length() > 0){
							String latestActivityId = BusiUtil.getValue(actList.getJSONObject(0),"ActivityId") + suffix;
							
							if(!latestActivityId.equals(BusiUtil.getSharedPreferencesValue(this,"ActivityId")))
							{
								//有新的活动ID, 显示红点
								BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,(PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting + suffix), true);
								BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,(PARAM_Is_Need_Show_Red_Dot_Main + suffix), true);
								BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,("IsShowedRedDotAppRecommend" + suffix), true);
							}
							else
							{
								//与ID匹配,保持红点不显示
								BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,(PARAM_Is_Need_Show_Red_Dot_Main + suffix), false);
							}
							BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,"ActivityId",latestActivityId);
							boolean isNeedShowRedDot = BusiUtil.getSharedPreferencesValue(BetaCustomMainActivity.this, (PARAM_Is_Need_Show_Red_Dot_Main + suffix),false);
							if(isNeedShowRedDot)
								topBarView.setRedDotVisibility(isNeedShowRedDot);
							if(BusiUtil.getSharedPreferencesValue(BetaCustomMainActivity.this, (PARAM_Is_Need_Show_Red_Dot_SlideMenu_Setting+ suffix),false))
							{
								menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
							}
							else {
								menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
							}
						}
					}
					else if(SalePayBusiness.ACT_GetPayEndDate.equals(bd.getActionName())){//移动支付到期时间
						// Caches the pay-end state per account set; the timer reads payEndState
						// and payEndDate to choose which notice to show.
						JSONObject payEndInfo = bd.getData().getJSONObject("Data");
						payEndDate = payEndInfo.getString("PayEndDate");
						payEndState = payEndInfo.getInt("PayEndState");

						BusiUtil.setSharedPreferencesValue(BetaCustomMainActivity.this,UserLoginInfo.getInstances().getSobId()+"PayEndStatus",payEndState);
					} else if (CommonBusiness.ACT_AccountPeriod_QueryClientOverdue.equals(bd.getActionName())) {
						JSONObject busiData = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
						// Stores the overdue flag and applies it to the receive/pay row right
						// away.
						hasNoReadReceivePay = busiData.getBoolean("IsOverDue");
						setOverdueIsRead();
					} else if ("ACT_Home_Ad".equals(bd.getActionName()))
					{
						// Stores the ad image and target URL in inherited fields and sets the ad
						// title. The red dot is shown when this user has not yet seen this
						// activity id, and the ad area is shown only for a non-empty image URL;
						// neither is hidden here.
						if(bd.getData().has(BusinessData.PARAM_DATA)) {
							JSONObject businessData = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
							if(businessData != null){
								adImageUrl = businessData.getString("ActivityMobileHomeImage");
								adUrl = businessData.getString("ActivityMobileHomeUrl");
								String currentId = businessData.getString("ActivityId");
								String userIdActivityId = UserLoginInfo.getInstances().getUserId() + "_" + currentId;
								String adTitle = businessData.getString("ActivityTitle");
								((TextView)menuroot.findViewById(R.id.tv_buy)).setText(adTitle);
								boolean isShowed = BusiUtil.getSharedPreferencesValue(baseContext,userIdActivityId,false);
								if(!isShowed)//未显示过
								{
									topBarView.setRedDotVisibility(true);
								}
								if(StringUtil.isStringNotEmpty(adImageUrl))
									menuroot.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);

							}
						}
					} else if ("ACT_CheckShowOnlineOrder".equals(bd.getActionName())) {
						handleShowOnlineOrder(bd);
					}
				}
				else{
					// A failed sale query hides the decimal and third views and shows "暂无数据" in
					// place of the amount and the count.
					if("ACT_Main_QuerySaleForMain".equals(bd.getActionName()))//今日销售
					{
						saleMoneyDecimalText.setVisibility(View.GONE);
						saleThirdText.setVisibility(View.GONE);
						saleMoneyIntegerText.setText("暂无数据");
						saleCountText.setText("暂无数据");
					}
				}
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.handle(data, type);
	}

	/**
	 * ShowOnlineOrder 1 means show. The value is stored in UserLoginInfo for onChangeToOnlineMode,
	 * and the row is shown only in online mode and once it exists; this method never hides it.
	 */
	private void handleShowOnlineOrder(BusinessData bd) throws JSONException {
		JSONObject businessData = bd.getData().getJSONObject("Data");
		boolean showOnlineOrder = businessData.getInt("ShowOnlineOrder") == 1;
		UserLoginInfo.getInstances().setShowOnlineOrder(showOnlineOrder);
		if (UserLoginInfo.getInstances().getShowOnlineOrder()
			&& onlineOrderView != null && BusiUtil.isOnlinePattern()) {
			onlineOrderView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
		if(imageDrawable != null)
			imageView.setImageDrawable(imageDrawable);
	}
	private View receivePayView = null;

	/**
	 * The red dot on the receive/pay row needs three things: an overdue account, a receive/pay
	 * menu not yet opened, and account periods turned on. It does nothing before the quick menu
	 * has been built.
	 */
	public void setOverdueIsRead() {//收付款未读
		if(receivePayView != null) {
			boolean isShowRedPoint = hasNoReadReceivePay && !BusiUtil.getSharedPreferencesValue(baseContext, APPConstants.IsReadReceivePayMenu,false)
					&& UserLoginInfo.getInstances().getIsOpenAccountPeriod();
			if (isShowRedPoint) {
				receivePayView.findViewById(R.id.im_no_read_red_dot).setVisibility(View.VISIBLE);
			} else {
				receivePayView.findViewById(R.id.im_no_read_red_dot).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setOverdueIsRead();
		if(sensorManager != null)
			sensorManager.registerListener( sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Opens the home page's help module unless the side menu is open.
	 */
	public void shakeAction() {//摇一摇
		if(!slidingMenu.isMenuShowing()) {
			Intent intent = new Intent();
			intent.setClass(baseContext, HelpPageActivity.class);
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Main_HomePage);
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		refreshTimer.cancel();

		try {
			if(containerLayout != null)
				containerLayout.removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private LinearLayout containerLayout;

	/**
	 * Sticky, so an event posted before initSlidingMenu registered is still delivered then. Only
	 * show-red-dot events whose tag contains "PrecautionActivity" turn on the top bar's right dot.
	 */
	@Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
	public void onEvent(ShowRedDotEvent event) {
		if(event.getEventType().equals(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT)
					&& event.getEventTag().contains("PrecautionActivity")) {
			MainTopBarView topBarView = (MainTopBarView) findViewById(R.id.top);
			topBarView.setRedDotRightVisibility(true);
		}

	}

	/**
	 * The reply arrives as ACT_CheckShowOnlineOrder, and handle passes it to
	 * handleShowOnlineOrder.
	 */
	private void queryShowOnlineOrder() {
		SettingBusiness settingBusiness = new SettingBusiness(this);
		settingBusiness.checkShowOnlineOrder();
	}

	@Override
	protected void onChangeToOfflineMode() {
		super.onChangeToOfflineMode();
		if (onlineOrderView != null) {
			onlineOrderView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onChangeToOnlineMode() {
		// Back online, the row is shown again only if the last server answer allowed it.
		super.onChangeToOnlineMode();
		if (UserLoginInfo.getInstances().getShowOnlineOrder() && onlineOrderView != null) {
			onlineOrderView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initMenuClickListener(){
		View currentView = slidingMenu.getMenu();
		currentView.findViewById(R.id.main_sliding_menu_home).setOnClickListener(menuClickListener);
		currentView.findViewById(R.id.main_sliding_menu_waring).setOnClickListener(menuClickListener);
		currentView.findViewById(R.id.main_sliding_menu_base_data).setOnClickListener(menuClickListener);
		currentView.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(menuClickListener);
		currentView.findViewById(R.id.main_sliding_menu_sys).setOnClickListener(menuClickListener);
		currentView.findViewById(R.id.main_sliding_menu_account).setOnClickListener(menuClickListener);
		currentView.findViewById(R.id.ll_change_online_state).setOnClickListener(menuClickListener);
		currentView.findViewById(R.id.iv_ad_area).setOnClickListener(menuClickListener);
		currentView.findViewById(R.id.main_sliding_menu_pyg).setOnClickListener(menuClickListener);
		btn_sign = (TextView) currentView.findViewById(R.id.tv_sign);
		btn_sign.setOnClickListener(menuClickListener);
	}
	public TextView btn_sign;

}
