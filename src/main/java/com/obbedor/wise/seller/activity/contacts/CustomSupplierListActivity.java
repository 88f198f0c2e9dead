/*
 * Shows customers and suppliers as two pages of a tab pager, with isCustomTab choosing which page
 * every query, adapter, key list, permission check and long-press pad works on. query() builds the
 * filter from the title-bar keyword (queryType "1") or the sliding-menu form and class selection
 * (queryType "2"), adds the rank selector's sort, and sends a customer or supplier query. Results
 * arrive in handle(), are added to the matching page, and then start one receivable or payable
 * query per row, whose replies patch single rows. Tab buttons and page swipes both flip
 * isCustomTab before reloading. For admin users outside product type 51, a left main menu shows
 * account, sync and sign-in state, refreshed every second by a timer that onDestroy cancels.
 */
package com.obbedor.wise.seller.activity.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchFormEditText;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.adapter.CustomListDataAdapter;
import com.obbedor.wise.seller.adapter.SupplierListDataAdapter;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.IntegralBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.views.ContentPad;
import com.obbedor.wise.seller.views.MainBottomBarView;
import com.obbedor.wise.seller.views.NoScrollViewPager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two row lists, adapters, page indexes, pull-down views and reLoad are inherited from the tab
 * list base. This class supplies the query, the adapter and the key list for each tab, and it is
 * also the click listener for the tab buttons and the filter clear button.
 */
public class CustomSupplierListActivity extends BaseTabListActivity implements OnClickListener {
	private TitleBarView titleBar;
	
	private ViewPager tabPager;
	
	private View contentPadView;
	CustomBusiness customBusiness = null;
	SupplierBusiness supplierBusiness = null;
	
	private SearchFormEditText codeSearchEdit,nameSearchEdit,linkSearchEdit,telSearchEdit;
	private SearchDropDownView stopSearchView,customLevelView;
	
	private SelectRank selectRank;
	private ImageView rankIcon,customSelectIcon,supplierSelectIcon;
	/**
	 * Last state array read from the rank selector: index 0 is the date order, 1 the code order
	 * and 2 the name order. rankBy copies them into the three sort fields.
	 */
	private String[] rankState;
	
	/**
	 * Name and code order start unset, and dateSortOrder starts as "desc". Since query() checks
	 * the date order first, the first load sorts by creation date, newest first.
	 */
	private String nameSortOrder;
	private String codeSortOrder;
	
	/**
	 * Bound to the shake listener built in onCreate. Message 10 opens this screen's help page, but
	 * only while no help page is flagged as open, so repeated shakes do not stack help screens.
	 */
	Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if(!BaseActivity.IsOpenHelpPage)
					{
						shakeAction();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Used only as the tag for the sign-day log line in checkIsSign.
	 */
	private String logTag = "CustomListActivity";

	/**
	 * Menu ids for the permission lookups: customerMenuId guards the customer tab, supplierMenuId
	 * the supplier tab, for view, add/edit, delete and stop rights.
	 */
	private String customMenuId = "120101";
	private String supplierMenuId = "120102";
	
	private FinanacialManagementBusiness financeBusiness = null;
	
	
	/**
	 * True while the customer page is active. initView sets it from operateParam; the tab buttons
	 * and page swipes flip it. It must be set before any reload, because query(),
	 * getListDataAdapter and initListItemKey all read it.
	 */
	private boolean isCustomTab = true;
	/**
	 * Class filter set from the class selection result (request 111 or 222). resetSearchFilters
	 * clears it when the tab changes.
	 */
	private String classId = "";
	/**
	 * Set to "1" by the title-bar search and by tab changes, and to "2" by a class selection
	 * result and by the filter form's finish button. Both business queries receive it unchanged.
	 */
	private String queryType = "1";//1-关键字查询 2-分类或筛选查询
	private String stopSearchValue = "0";
	private String dateSortOrder = "desc";
	
	private View searchMenuView = null;
	private View mainMenuView = null;
	
	/**
	 * Keyword from the title-bar search box. It stays in every later query until
	 * resetSearchFilters clears it on a tab change.
	 */
	private String  searchKeyword="";
	private String shareStateId = "";

	/**
	 * Records which tab the last query was for: "1" customers, "2" suppliers. handle() adds a list
	 * result only when its action matches this, so a customer reply that arrives after switching
	 * to suppliers is dropped.
	 */
	private String currentTabType="";

	/**
	 * Scheduled only in the admin branch of initView, with a 0 ms delay and a 1000 ms period. The
	 * task runs on the timer thread, so it posts refreshSyncState to the UI thread, which touches
	 * views.
	 */
	private Timer timer = new Timer();
	private TimerTask statusTask = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshSyncState();
				}
			});
		}
	};

	/**
	 * A new pad is built on each long press. isContextPadShowing lets the back key close it.
	 * padButtonCount counts the action buttons without Cancel, and the pad is shown only when that
	 * count is above zero.
	 */
	private ContentPad contextPad = null;
	private boolean isContextPadShowing = false;
	private int padButtonCount = 0;
	/**
	 * Set by the first back press in exitOnDoubleBack and cleared by exitHandler 2000 ms later. A
	 * second press inside that window exits the app.
	 */
	private boolean isExitPending = false;

	/**
	 * Any message, whatever its code, ends the double-back exit window.
	 */
	Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExitPending = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener is created here; onResume registers it with the accelerometer and onStop
		// removes it.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		initView();
		// Clearing the inherited flag means onRestart does not reload again unless something sets
		// it later. The query below already loads the first page.
		isRunReloadOnce = false;
		// Runs after initView because it reads the search fields, searchMenuView and the business
		// objects created there.
		query();
	}

	@Override
	protected void handlePatternIcon() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(slidingMenu != null)
				{
					// The red dot appears when the chosen pattern and server reachability
					// disagree: online pattern with the server unreachable, or offline pattern
					// with the server reachable. When they agree it is hidden.
					if((BusiUtil.isOnlinePattern() && !JoyinWiseApplication.isServer_can_connection())
							|| (!BusiUtil.isOnlinePattern() && JoyinWiseApplication.isServer_can_connection()))
						slidingMenu.findViewById(R.id.iv_online_state_icon_red_dot).setVisibility(View.VISIBLE);
					else
						slidingMenu.findViewById(R.id.iv_online_state_icon_red_dot).setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Timer tick body. It updates the pattern dot and the offline-data badge, shows the upload
	 * indicator, and once the upload has finished raises a payment-expiry alert when one is due.
	 * It reads mainMenuView, which exists only in initView's admin branch, the only branch that
	 * starts the timer.
	 */
	private void refreshSyncState() {
		handlePatternIcon();
		updateOfflineCount();
		// While offline data is uploading, both the title bar and the main menu show the sync
		// indicator. The inherited flag records this and is cleared on the first tick after the
		// upload ends.
		if(APPConstants.isUpLoadingOffLineData) {
			titleBar.setSysDataView(true);
			mainMenuView.findViewById(R.id.sliding_menu_sys_state).setVisibility(View.VISIBLE);
			flag = true;
		}else {
			titleBar.setSysDataView(false);
			mainMenuView.findViewById(R.id.sliding_menu_sys_state).setVisibility(View.GONE);
			if(flag) {
				flag = false;
			}
			// Pay end state 2 warns at most once per day per sob: the preference key joins
			// "PayEndDate", the sob id and today's formatted date, and the alert is skipped when
			// that key is already set. isShowPayEndTip also limits it to once per activity.
			if(2==payEndState) {
				if(!isShowPayEndTip&&!BusiUtil.getSharedPreferencesValue(this
						,"PayEndDate"+UserLoginInfo.getInstances().getSobId()+DateUtil.format(new Date())
						,false)) {//当天没有提示过
					//设置当天已经提示
					BusiUtil.setSharedPreferencesValue(this
							,"PayEndDate"+UserLoginInfo.getInstances().getSobId()+DateUtil.format(new Date())
							,true);
					isShowPayEndTip = true;
					alert("移动支付到期时间为："+payEndDate+" 。请在到期之前到网页端缴费，以免影响移动支付功能的使用。");
				}
			}else if(3 == payEndState) {
				if(!BusiUtil.getSharedPreferencesValue(this
						,"PayEndDate"+UserLoginInfo.getInstances().getSobId()
						,false)&&!isShowPayEndTip) { //是否已经提示到期
					BusiUtil.setSharedPreferencesValue(this
							,"PayEndDate"+UserLoginInfo.getInstances().getSobId()
							,true);
					isShowPayEndTip = true;
					alert("您的移动支付功能已经到期，不能继续使用。在网页端续费后才能重新使用该功能。");
				}
			}
		}
	}
	
	private void initView() {
		((MainBottomBarView)findViewById(R.id.bottom_bar)).setNoReadIconForReceivePay(true); 
		customSelectIcon = (ImageView) findViewById(R.id.custom_select);
		supplierSelectIcon = (ImageView) findViewById(R.id.supplier_select);

		// "Custom" selects tab 0 and "Supplier" tab 1. Any other value, or none, keeps the
		// customer default and leaves the inherited tab index unchanged.
		String operateParam = getIntent().getStringExtra("operateParam");
		// Product type 51 forces the supplier tab, hides the header and the bottom bar, and shows
		// the rank selector from the start.
		if(BusiUtil.getProductType() == 51){
			findViewById(R.id.header).setVisibility(View.GONE);
			findViewById(R.id.select_rank).setVisibility(View.VISIBLE);
			operateParam = "Supplier";
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}
		if("Custom".equals(operateParam)) {
			isCustomTab = true;
			customSelectIcon.setVisibility(View.VISIBLE);
			supplierSelectIcon.setVisibility(View.GONE);
			setCurrentTabIndex(0);
		}else if("Supplier".equals(operateParam)){
			isCustomTab = false;
			customSelectIcon.setVisibility(View.GONE);
			supplierSelectIcon.setVisibility(View.VISIBLE);
			setCurrentTabIndex(1);
			resetTabState();
		}
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);

		// Admins outside type 51 get a two-sided menu, with the main menu on the left and the
		// filter form as the secondary menu. Everyone else gets a single menu holding only the
		// filter form. Both branches set searchMenuView, which every filter lookup later depends
		// on.
		if(UserLoginInfo.getInstances().getIsAdmin() && BusiUtil.getProductType() != 51){
			slidingMenu = initSlidingMenu();

			mainMenuView = slidingMenu.getMenu();
			searchMenuView = slidingMenu.getSecondaryMenu();

			initMenuViews();

			// The status timer starts only in this branch, because refreshSyncState needs
			// mainMenuView, which is set only here.
			timer.schedule(statusTask, 0L, 1000L);
			//设置标题菜单
			titleBar.changeToFirstLevelMenu(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					slidingMenu.showMenu();
				}
			});

		}else{
			slidingMenu = initSlidingMenu(R.layout.custom_supplier_list_menu);
			searchMenuView = slidingMenu.getMenu();
		}
		
		// Without view permission for the starting tab, a toast is shown and finish() is
		// requested. finish() only schedules the close, so the rest of initView and the first
		// query in onCreate still run.
		if(isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		if(!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}

		supplierBusiness = new SupplierBusiness(this);
		customBusiness = new CustomBusiness(this);
		financeBusiness = new FinanacialManagementBusiness(this);
		titleBar.setTitle("慧管客");
		if(BusiUtil.getProductType() == 51){
			titleBar.setTitle("供应商列表");
		}

		// Product type 1 shows the branch and share-state filters. Other types hide the branch
		// filter and its top line.
		if(1 == BusiUtil.getProductType())
		{
			searchMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			searchMenuView.findViewById(R.id.share_state).setVisibility(View.VISIBLE);
		}else
		{
			searchMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
			searchMenuView.findViewById(R.id.top_line).setVisibility(View.GONE);
		}
		
		codeSearchEdit = (SearchFormEditText)searchMenuView.findViewById(R.id.code);
		nameSearchEdit = (SearchFormEditText)searchMenuView.findViewById(R.id.name);
		linkSearchEdit = (SearchFormEditText)searchMenuView.findViewById(R.id.link);
		telSearchEdit = (SearchFormEditText)searchMenuView.findViewById(R.id.tel);
		stopSearchView = (SearchDropDownView)searchMenuView.findViewById(R.id.stop_search);
		customLevelView = (SearchDropDownView)searchMenuView.findViewById(R.id.custom_level);

		if(BusiUtil.getProductType() == 51){
			stopSearchView.setLabel("显示停用供应商");
		}
		
		customLevelView.setText("","全部");
		// The customer level filter is shown only when custom levels are enabled, the customer tab
		// is active, and the product type is 0 or 51.
		if(!UserLoginInfo.getInstances().getIsOpenCustomLevel() || !isCustomTab || !(BusiUtil.getProductType()==0||BusiUtil.getProductType() == 51)){
			customLevelView.setVisibility(View.GONE);
		}else{
			customLevelView.setVisibility(View.VISIBLE);
		}
		// The first press opens the search box with a hint. Once the box is showing, a press takes
		// its text as the keyword, resets the title, and reloads with queryType "1".
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new OnClickListener(){
			@Override
			@Instrumented
			public void onClick(View v) {   
				VdsAgent.onClick(this, v);
				if(titleBar.getSearchIsShow()){
					searchKeyword = titleBar.getSearchValue();
					titleBar.setTitle("慧管客");
					queryType = "1";
					reLoad();	
				}else{
					titleBar.showSearchCondition(true, "名称、联系人、联系电话");
					titleBar.changeFirstLeftButtonFromFirstLevelMenuToNormal();
				}
			}
		}, "搜索往来单位");
		
		// Search, go and unspecified keyboard actions run the same keyword reload as the search
		// button. Returning true marks every action as consumed.
		titleBar.setOnEditorFinishEvent(new OnEditorActionListener() {
	       @Override
	       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	           switch (actionId) {
	           case EditorInfo.IME_ACTION_SEARCH:
	           case EditorInfo.IME_ACTION_UNSPECIFIED:
	           case EditorInfo.IME_ACTION_GO:
	           {
	        	  searchKeyword = titleBar.getSearchValue();
				  queryType = "1";
				  reLoad();		   
	           }
	           break;
	           default:
	           }
	           return true;
	       }
		});		
		
		// The add button is registered only for the tab active when the screen opens.
		// onPageSelected registers it again for whichever tab a swipe selects.
		if(isCustomTab && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)) {			
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener(){
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// LoginActivity.IsCanEditData false means the current account set is closed. A
					// toast is shown and no detail screen opens.
					if(!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT); 
						return;
					}
					Intent intent = new Intent();
					intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
					intent.putExtra("is_custom", isCustomTab);
					startActivity(intent);
				}
			}, "新增客户");
		}
		
		if(!isCustomTab && BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)) {	
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener(){
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT); 
						return;
					}
					Intent intent = new Intent();
					intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
					intent.putExtra("is_custom", isCustomTab);
					startActivity(intent);
				}
			}, "新增供应商");
		}

		selectRank = (SelectRank)findViewById(R.id.select_rank);
		selectRank.setSpecial();
		// Outside the online pattern, item 2 of the rank selector is hidden.
		if(!BusiUtil.isOnlinePattern()){
			selectRank.setViewGone(2);
		}
		// rankBy copies the selector's three orders and reloads. query() then sorts by the first
		// non-empty one, checking date, then code, then name.
		selectRank.setrank(new SelectRank.Rank(){

			@Override
			public void rankBy() {
				rankState = selectRank.getstate();
				dateSortOrder = rankState[0];
				codeSortOrder = rankState[1];
				nameSortOrder = rankState[2];
				reLoad();
			}
		});

		rankIcon = (ImageView) findViewById(R.id.iv_rank);
		// Toggles the rank selector and swaps the icon, so the blue icon marks the open state.
		rankIcon.setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if(selectRank.getVisibility() == View.VISIBLE){
					selectRank.setVisibility(View.GONE);
					rankIcon.setImageDrawable(getResources().getDrawable(R.drawable.select_rank));
				}else{
					selectRank.setVisibility(View.VISIBLE);
					rankIcon.setImageDrawable(getResources().getDrawable(R.drawable.select_rank_blue));
				}

			}
		});
		
		// The "more" popup pairs listeners with titles by position, so the two lists must keep the
		// same order and length. The first entry opens class selection with request code 111 for
		// customers or 222 for suppliers, and onActivityResult handles both codes.
		List<View.OnClickListener> listenerList = new LinkedList<View.OnClickListener>();
		listenerList.add(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				titleBar.popupWindow.dismiss();
				Intent intent = new Intent();
				intent.setAction(WiseActions.ContactsClassSelectActivity_Action);
				intent.putExtra("ClassId", classId);
				intent.putExtra("ActionType",isCustomTab?111:222);
				startActivityForResult(intent,isCustomTab?111:222);
			}
		});
		listenerList.add(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				titleBar.popupWindow.dismiss();
				slidingMenu.showSecondaryMenu();
			}
		});
		List<String> titleList = new LinkedList<String>();
		titleList.add("按分类查看");
		titleList.add("筛选");
		titleBar.setBtnRightThird(R.drawable.title_more_btn, listenerList, titleList,"更多");
		
		((Button)findViewById(R.id.custom_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.supplier_btn)).setOnClickListener(this);
		// The finish row and its button share one listener. setAddStatesFromChildren lets the row
		// show the button's pressed state.
		LinearLayout ll_finish_btn = (LinearLayout)searchMenuView.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(finish_click_listener);
		ll_finish_btn.setAddStatesFromChildren(true);
		((Button)searchMenuView.findViewById(R.id.finish_btn)).setOnClickListener(finish_click_listener);
		
		updateTabColor();
		// clear_btn is routed to onClick(View), which calls clearSearchFields.
		searchMenuView.findViewById(R.id.clear_btn).setOnClickListener(this);
		((SearchDropDownView)searchMenuView.findViewById(R.id.share_state)).setText("","全部");
		
		// The bottom bar may have been hidden for type 51, so admins outside 51 show it again
		// here.
		if(UserLoginInfo.getInstances().getIsAdmin() && BusiUtil.getProductType() != 51) {
			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
		}

		setImmersion();
	}

	private void initMenuViews() {
		//设置主菜单项
		initMenuUserInfo();

		initMenuListeners();

		initOnlineStateView();

	}

	/**
	 * Fills the main menu header. For product type 1 the branch name is added in parentheses after
	 * the user name.
	 */
	private void initMenuUserInfo(){
		//登录信息
		String userName = UserLoginInfo.getInstances().getUserName();
		String userNameStr = userName;
		if(1 == BusiUtil.getProductType())
		{
			userNameStr = userName+"("+UserLoginInfo.getInstances().getBranchName() + ")";
		}

		((TextView)mainMenuView.findViewById(R.id.sliding_username)).setText(userNameStr);
		((TextView)mainMenuView.findViewById(R.id.tv_contactName)).setText(UserLoginInfo.getInstances().getContactName());

		((TextView)mainMenuView.findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());

		setCompareIcon();
		// 当前账户状态：演示、试用
		TextView acctype = (TextView)mainMenuView.findViewById(R.id.account_type);
		// The account label reads demo when the login flag is set. Otherwise it reads trial for
		// unpaid accounts outside product type 2, and in every other case it is hidden.
		if(UserLoginInfo.getInstances().getLoginFlag())
		{
			acctype.setText("演示账户");
		}else if(!UserLoginInfo.getInstances().getIsPay()&& 2 != BusiUtil.getProductType())
		{
			acctype.setText("试用");
		}else
		{
			acctype.setVisibility(View.GONE);
		}
	}

	private void initMenuListeners(){
		mainMenuView.findViewById(R.id.main_sliding_menu_home).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_waring).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_base_data).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_account).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_invite).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_integral).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_sys).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_service).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.ll_change_online_state).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.iv_ad_area).setOnClickListener(menuClickListener);
		mainMenuView.findViewById(R.id.main_sliding_menu_pyg).setOnClickListener(menuClickListener);

		btn_sign = (Button)mainMenuView.findViewById(R.id.iv_main_sign);
		btn_sign.setOnClickListener(menuClickListener);
		initSignStatus();


		showActivitySlideMenu();

		// The current-sob rows follow the stored online-pattern preference, which defaults to
		// true. The product-type-2 check below can hide them again, and the curSob check further
		// down can hide them a third time.
		if(!BusiUtil.getSharedPreferencesValue(baseContext
						,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey
						,true)){ //当前为兼容模式
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}else{
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
		}
		
		if(2 == BusiUtil.getProductType() && LoginActivity.login_flag) {
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}else if(BusiUtil.getSharedPreferencesValue(baseContext
						,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey
						,true)) {
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
		}
		
		final TextView curSobValueView = (TextView)mainMenuView.findViewById(R.id.cur_sob_value);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		String OnceBalanceTime = LoginActivity.OnceBalanceTime;
		// With no curSob, the rows show the month after OnceBalanceTime followed by "to now".
		// Calendar rolls year ends, so a balance month of December displays January of the next
		// year. If both values are empty, the rows are hidden.
		if(StringUtil.isStringEmpty(MainWithFragmentsActivity.curSob)) {
			if(StringUtil.isStringEmpty(OnceBalanceTime)) {
				findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
				findViewById(R.id.cur_sob).setVisibility(View.GONE);
			}else {
				findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
				findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
				try {
					Date date = format.parse(OnceBalanceTime);
	                Calendar cal = Calendar.getInstance();
	                cal.setTime(date);
	                cal.add(Calendar.MONTH, 1);
	                curSobValueView.setText(format.format(cal.getTime())+"至今");
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}else {
			curSobValueView.setText(MainWithFragmentsActivity.curSob);
		}
		
		
		// Opens sob selection with request code 20. onActivityResult applies the new sob name only
		// when the result code is 25.
		mainMenuView.findViewById(R.id.cur_sob).setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				intent.setAction(WiseActions.SobSettingActivity_Action);
				intent.putExtra("curtimeStr",curSobValueView.getText().toString());
				((MainBottomBarView)findViewById(R.id.bottom_bar)).setHasStartedSobChangeActivity(true);
				startActivityForResult(intent, 20);
			}
		});
		
	}


	/**
	 * Client pattern 1 hides the sync menu entry. login_flag hides the mode-change row and forces
	 * the label to show online mode.
	 */
	private void initOnlineStateView(){
		if(1 == BusiUtil.getClientPattern())
		{
			mainMenuView.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
		}
		
		if(login_flag) {
			mainMenuView.findViewById(R.id.ll_change).setVisibility(View.INVISIBLE);
		}
		//显示当前在线、兼容状态
		if(!BusiUtil.getSharedPreferencesValue(baseContext
						,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey
						,true)
				&& !login_flag){ //当前为兼容模式
			((TextView)findViewById(R.id.tv_online_state_txt)).setText("兼容模式");
			((ImageView)findViewById(R.id.iv_online_state_icon)).setImageResource(R.drawable.offline_tip);
		}else{
			((TextView)findViewById(R.id.tv_online_state_txt)).setText("在线模式");
			((ImageView)findViewById(R.id.iv_online_state_icon)).setImageResource(R.drawable.online_tip);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Every branch needs a result intent. A child that returns none only reaches the super
		// call.
		if(data!=null){
			if(6==requestCode)
			{
				shareStateId = data.getStringExtra("Id");
				String name = data.getStringExtra("Name");
				((SearchDropDownView)searchMenuView.findViewById(R.id.share_state)).setText(shareStateId,name);
			}else if(2 == requestCode)
			{
				if(data.hasExtra("Id"))
					((SearchDropDownView)searchMenuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}else if(35 == requestCode)
			{
				if(data.hasExtra("Id"))
					((SearchDropDownView)searchMenuView.findViewById(R.id.custom_level)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}else if(111 == requestCode || 222 == requestCode)
			{
				classId = data.getStringExtra("ClassId");
				String className = data.getStringExtra("ClassName");
				if(StringUtil.isStringNotEmpty(className))
				{
					titleBar.setTitle(className);	
				}else
				{
					titleBar.setTitle("慧管客");	
				}	
				queryType = "2";
				reLoad();
			}
			
			// Checked separately from the request chain above. Request 20 with result 25 updates
			// the menu label and the shared static curSob, so other screens see the switched sob.
			if(resultCode==25&&requestCode==20) {
				((TextView)mainMenuView.findViewById(R.id.cur_sob_value)).setText(data.getStringExtra("BalName"));
				MainWithFragmentsActivity.curSob = data.getStringExtra("BalName");
				AndroidUtil.showToast("已切换账套至: "+data.getStringExtra("BalName"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads operateParam itself instead of isCustomTab, so the starting page does not depend on
	 * whether initView has already run.
	 */
	@Override
	public void InitViewPager() {
		String operateParam = getIntent().getStringExtra("operateParam");
		if("Custom".equals(operateParam)) {
			setCurrentTabIndex(0);
		}else if("Supplier".equals(operateParam)){
			setCurrentTabIndex(1);
		}
		
		tabPager = (ViewPager)findViewById(R.id.vPager);
		LayoutInflater mInflater = getLayoutInflater();
		// Both pages inflate the same layout: index 0 holds customers and index 1 suppliers,
		// matching curentTabIndex and onPageSelected.
		tabList.add(mInflater.inflate(R.layout.custom_supplier_inner_list, null));
		tabList.add(mInflater.inflate(R.layout.custom_supplier_inner_list, null));
		tabPager.setAdapter(new TabPagerAdapter(tabList));
		// For product type 51 swiping is turned off, so the supplier page cannot be left. The cast
		// requires vPager to be a NoScrollViewPager.
		if(BusiUtil.getProductType() == 51){
			((NoScrollViewPager)tabPager).setNoScroll(true);
		}
		tabPager.setCurrentItem(curentTabIndex);
		tabPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}	
	
	public void setCurrentTabIndex(int index) {
		curentTabIndex = index;
	}
	
	public void performClickMainBottomButton() {
		((MainBottomBarView)findViewById(R.id.bottom_bar)).performMainBottomButtonClick();
	}
	
	/**
	 * Resets every filter widget, including branch and level, but not classId or the keyword, and
	 * it does not query. The new values take effect on the next finish press.
	 */
	private void clearSearchFields() {
		codeSearchEdit.setText("");
		nameSearchEdit.setText("");
		linkSearchEdit.setText("");
		telSearchEdit.setText("");
		((SearchDropDownView)searchMenuView.findViewById(R.id.stop_search)).setText("0");
		((SearchDropDownView)searchMenuView.findViewById(R.id.share_state)).setText("","全部");
		((SearchDropDownView)searchMenuView.findViewById(R.id.branch)).setText("","");
		
		((SearchRemarkEditText)searchMenuView.findViewById(R.id.remark)).setText("");
		((SearchDropDownView)searchMenuView.findViewById(R.id.custom_level)).setText("","全部");
	}
	
	@Override
	public void onRestart() {
		// A pending reload runs at most once, because the flag is cleared first. queryIOState runs
		// on every restart.
		if(isRunReloadOnce)	{
			isRunReloadOnce = false;	
			reLoad();
		}
		queryIOState();
		super.onRestart();
	}
	
	private void updateTabColor() {
		if(isCustomTab) {
			((Button)findViewById(R.id.custom_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.supplier_btn)).setTextColor(getResources().getColor(R.color.black));
		}else {
			((Button)findViewById(R.id.custom_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.supplier_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}
	
	/**
	 * Tab state and filters are reset before the permission check, so a tab change never carries
	 * old keyword, class, share, stop or remark filters. Without view permission only a toast is
	 * shown and no query is sent.
	 */
	private void reloadWithPermCheck() {
		resetTabState();
		resetSearchFilters();
		if(isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		}else if(!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		}else {
			reLoad();
		}
	}
	
	@Override
	public void query() {
		try {
			// Single quotes are removed and the text is trimmed from each free-text field, so
			// "O'Neil " is sent as "ONeil".
			String code = codeSearchEdit.getText().toString().replace("'", "").trim();
			String name = nameSearchEdit.getText().toString().replace("'", "").trim();
			String link = linkSearchEdit.getText().toString().replace("'", "").trim();
			String tel = telSearchEdit.getText().toString().replace("'", "").trim();
			String operatorId = UserLoginInfo.getInstances().getContactId();	
			String sobId = UserLoginInfo.getInstances().getSobId();
			String remark = ((SearchRemarkEditText)searchMenuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
			String shareState = ((SearchDropDownView)searchMenuView.findViewById(R.id.share_state)).getSelectValue();

			String stopSearch = stopSearchView.getText();
			
			// Only one sort applies: the first non-empty order among date, code and name. The code
			// and name columns differ by tab, for example ClientCode for customers and
			// SupplierCode for suppliers.
			String orderFlag = "";
			String orderType = "";
			if(StringUtil.isStringNotEmpty(dateSortOrder))
			{
				orderFlag = "CreateDate";
				orderType = dateSortOrder;
				
			}else if(StringUtil.isStringNotEmpty(codeSortOrder))
			{
				if(isCustomTab)
					orderFlag = "ClientCode";
				else
					orderFlag = "SupplierCode";
				orderType = codeSortOrder;
			}else if(StringUtil.isStringNotEmpty(nameSortOrder))
			{
				orderType = nameSortOrder;
				if(isCustomTab)
					orderFlag = "ClientName";
				else
					orderFlag = "SupplierName";
			}
			String branch = ((SearchDropDownView)searchMenuView.findViewById(R.id.branch)).getSelectValue();

			String customLevel = ((SearchDropDownView)searchMenuView.findViewById(R.id.custom_level)).getSelectValue();

			// Users who are neither admin nor system branch are limited to their own branch id.
			// For the others it stays empty.
			String BranchId = "";
			if(!(UserLoginInfo.getInstances().getIsAdmin()||UserLoginInfo.getInstances().getIsSysBranch()))
			{ 
				BranchId = UserLoginInfo.getInstances().getBranchId();
			}
			
			
			// currentTabType and the already-loaded flag are set before sending, so handle()
			// accepts this reply and onPageSelected skips a second load. Each tab sends its own
			// page index, with PageMiddleSize as the page size.
			if(isCustomTab) {
				currentTabType="1";
				already_load_tab_one = true;
				customBusiness.queryCustom("0",branch,BranchId,"","",shareState
						,queryType,searchKeyword,classId,remark
						,code, name, link, tel, "","",operatorId,sobId,curPageIndex_one,APPConstants.PageMiddleSize ,"","",stopSearch
						,orderFlag,orderType,customLevel,"","");
			}else {
				already_load_tab_two = true;
				currentTabType="2";
				supplierBusiness.querySupplier(branch, BranchId, "", "", shareState,queryType
						,searchKeyword,classId,remark,code, name, link, tel
						,operatorId,sobId,curPageIndex_two, APPConstants.PageMiddleSize, "", "",stopSearch,orderFlag
						,orderType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.custom_supplier_list;
	}
	
	/**
	 * Sends one finance request per returned row, passing tab type "1" or "2" with the row's id
	 * and name. handle() patches each reply into its row, so a page of 20 rows leads to 20
	 * requests and 20 replies.
	 */
	private void queryReceivePayForItems(JSONArray list, String tab_type) throws JSONException {
		int size = list.length();
		for (int i = 0; i < size; i++) {
			JSONObject bean = list.getJSONObject(i);
			String idStr = "",nameStr = "";
			if("1".equals(tab_type))
			{
				idStr = bean.getString(CustomListDataAdapter.PARAM_CustomId);
				nameStr = bean.getString(CustomListDataAdapter.PARAM_CustomName);
			}else
			{
				idStr = bean.getString(SupplierListDataAdapter.PARAM_SupplierId);
				nameStr = bean.getString(SupplierListDataAdapter.PARAM_SupplierName);
			}
			financeBusiness.queryReceivePayByCSId(idStr,tab_type,nameStr);
		}
	}
	
	@Override
	public void handle(Object data, MessageType state) {
		try {
			if (data instanceof BusinessData) {				
				BusinessData busData = (BusinessData) data;

				if (busData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if(CustomBusiness.ACT_QueryCustom.equals(busData.getActionName())) {
						// Results for the other tab are ignored. A successful load closes any open
						// menu, for example the filter form, and then starts the per-row balance
						// queries.
						if("1".equals(currentTabType)){

							JSONObject jsonData = busData.getData();
							addData(busData, "");
							
							if(slidingMenu.isMenuShowing()) slidingMenu.toggle();
							queryReceivePayForItems(jsonData.getJSONArray(BusinessData.PARAM_DATA), "1");
						}
					}else if(SupplierBusiness.ACT_QuerySupplier.equals(busData.getActionName())){
						if("2".equals(currentTabType)){
							JSONObject jsonData = busData.getData();
							
							addData(busData, "");
							
							if(slidingMenu.isMenuShowing()) slidingMenu.toggle();
							queryReceivePayForItems(jsonData.getJSONArray(BusinessData.PARAM_DATA), "2");
						}
					}else if(CustomBusiness.ACT_StopCustom.equals(busData.getActionName())) {
						AndroidUtil.showToastMessage(this, busData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}else if(SupplierBusiness.ACT_StopSupplier.equals(busData.getActionName())) {
						AndroidUtil.showToastMessage(this, busData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}else if(FinanacialManagementBusiness.ACT_ReceivePay_QueryReceivePayByCSId.equals(busData.getActionName())) {
						JSONObject bean = busData.getData().getJSONObject(BusinessData.PARAM_DATA);
						String csId = bean.getString("CSId");
						if("1".equals(bean.getString("Type"))) {
							int size = listData_one.size();
							for (int i = 0; i < size; i++) {
								if(listData_one.get(i).containsKey(CustomListDataAdapter.PARAM_CustomId) 
										&& csId.toLowerCase().equals(listData_one.get(i).get(CustomListDataAdapter.PARAM_CustomId).toString().toLowerCase()))
								{
									listData_one.get(i).put(CustomListDataAdapter.PARAM_ReceivablesStr
											,	bean.getString(CustomListDataAdapter.PARAM_ReceivablesStr));
									adapter_one.notifyDataSetChanged();
									break;
								}
							}
						}else {
							int size = listData_two.size();
							for (int i = 0; i < size; i++) {
								if(listData_two.get(i).containsKey(CustomListDataAdapter.PARAM_SupplierId) 
										&& csId.toLowerCase().equals(listData_two.get(i).get(CustomListDataAdapter.PARAM_SupplierId).toString().toLowerCase()))
								{
									listData_two.get(i).put(SupplierListDataAdapter.PARAM_PayablesStr
											,bean.getString(SupplierListDataAdapter.PARAM_PayablesStr));
									adapter_two.notifyDataSetChanged();
									break;
								}
							}
						}
						
					}else if(IntegralBusiness.ACT_PointSign.equals(busData.getActionName())) {//客户、供应商列表直接签到成功
						JSONObject nowData = busData.getData().getJSONObject(BusinessData.PARAM_DATA);
						AndroidUtil.showToast("签到成功！积分+"+nowData.getString("LastDatePoints"));
						btn_sign.setBackgroundResource(R.drawable.signed_icon);
						btn_sign.setClickable(false);

						integralBusiness.queryPointCurrentMonthSignDaysList();
						BusiUtil.setSharedPreferencesValue(this, SignKey,nowData.toString());
					}else if(IntegralBusiness.ACT_PointCurrentMonthSignDaysList.equals(busData.getActionName()))
					{
						JSONObject nowData = busData.getData().getJSONObject(BusinessData.PARAM_DATA);
						BusiUtil.setSharedPreferencesValue(this, CurrentMonthKey,nowData.getString("MonthSignDays"));
						checkIsSign(nowData.getString("MonthSignDays"));
					}
					
				}else {
					// A timeout on a list query offers a confirm dialog. OK shows the current
					// tab's list again and hides its empty view without querying again; Cancel
					// does nothing.
					if((CustomBusiness.ACT_QueryCustom.equals(busData.getActionName()) || SupplierBusiness.ACT_QuerySupplier.equals(busData.getActionName())) && BusinessData.TimeOutCode.equals(busData.getData().getString(BusinessData.RequstState)))
					{
						confirm(getResources().getString(R.string.time_out_tip),"确定","取消", new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int whichButton) {
								VdsAgent.onClick(this, dialog, whichButton);
								if(isCustomTab) {
									mPullDownView_one.setVisibility(View.VISIBLE);
									llNoDataRoot_one.setVisibility(View.GONE);
								}else {
									mPullDownView_two.setVisibility(View.VISIBLE);
									llNoDataRoot_two.setVisibility(View.GONE);
								}
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int whichButton) {
								VdsAgent.onClick(this, dialog, whichButton);
							}
						});
					}else if(!busData.getActionName().equals(FinanacialManagementBusiness.ACT_ReceivePay_QueryReceivePayByCSId)) {
						sendMessageToActivity(busData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.handle(data, state);
	}

	/**
	 * The adapter is chosen by isCustomTab at call time and wraps that tab's inherited data list.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {		
		if(isCustomTab)
		{
			return new CustomListDataAdapter(this, listData_one);	
		}else
		{
			return new SupplierListDataAdapter(this, listData_two);
		}
	}

	/**
	 * Rebuilds the key list for the active tab only. Clearing it first keeps repeated calls from
	 * adding the same keys twice. Item click and long press read CustomId, BranchId,
	 * ReceivablesStr and TemporaryClient from customer rows, and the matching supplier keys from
	 * supplier rows.
	 */
	@Override
	public void initListItemKey() {		
		if(isCustomTab) {
			listItemKey_one.clear();
			listItemKey_one.add(CustomListDataAdapter.PARAM_CustomName);
			listItemKey_one.add(CustomListDataAdapter.PARAM_CustomId);
			listItemKey_one.add(CustomListDataAdapter.PARAM_SupplierId);
			listItemKey_one.add(CustomListDataAdapter.PARAM_CustomCode);
			listItemKey_one.add(CustomListDataAdapter.PARAM_ClientLink);
			listItemKey_one.add(CustomListDataAdapter.PARAM_ClassName);	
			listItemKey_one.add(CustomListDataAdapter.PARAM_InitReceAmt);
			listItemKey_one.add(CustomListDataAdapter.PARAM_ClientTel);
			listItemKey_one.add(CustomListDataAdapter.PARAM_ClientEmail);
			listItemKey_one.add(CustomListDataAdapter.PARAM_AreaName);
			listItemKey_one.add(CustomListDataAdapter.PARAM_ReceivablesStr);
			listItemKey_one.add(CustomListDataAdapter.PARAM_DefaultOption);
			listItemKey_one.add(CustomListDataAdapter.PARAM_IsShared);
			listItemKey_one.add(CustomListDataAdapter.PARAM_BranchId);
			listItemKey_one.add(CustomListDataAdapter.PARAM_BranchName);
			listItemKey_one.add(CustomListDataAdapter.PARAM_CustomState);
			listItemKey_one.add(CustomListDataAdapter.PARAM_CustomRank);
			listItemKey_one.add("TemporaryClient");
		}else {
			listItemKey_two.clear();
			listItemKey_two.add(SupplierListDataAdapter.PARAM_SupplierName);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_SupplierId);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_CustomId);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_InitPayAmt);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_SupplierCode);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_ClassName);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_SupplierLink);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_SupplierTel);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_SupplierFax);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_SupplierEmail);	
			listItemKey_two.add(SupplierListDataAdapter.PARAM_PayablesStr);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_DefaultOption);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_IsShared);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_BranchId);
			listItemKey_two.add(SupplierListDataAdapter.PARAM_BranchName);
			listItemKey_two.add(CustomListDataAdapter.PARAM_CustomState);
		}
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		try {
			// Taps are ignored while a refresh is running, and positions beyond the data list
			// return. Any exception is swallowed, so a row missing a key just opens nothing.
			if(getIsRefreshing())	return;
			Intent intent = new Intent();
			
			String clientId = "";
			String totalAmt = "";
			String branchId = "";
			if(isCustomTab) {
				if(position >= listData_one.size())return ;
				clientId = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomId).toString();
				branchId = listData_one.get(position).get(CustomListDataAdapter.PARAM_BranchId).toString();
				totalAmt = listData_one.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
				// For a row owned by another branch, users outside the system branch open the
				// detail screen with CanOperate false.
				if(!branchId.equals(UserLoginInfo.getInstances().getBranchId()) && !UserLoginInfo.getInstances().getIsSysBranch())
				{
					intent.putExtra("CanOperate", false);
				}
				// A row that carries TemporaryClient passes it on, with an empty value sent as
				// "0".
				if(listData_one.get(position).containsKey("TemporaryClient")){
					if(StringUtil.isStringNotEmpty(listData_one.get(position).get("TemporaryClient").toString()))
					{
						intent.putExtra("TemporaryClient",listData_one.get(position).get("TemporaryClient").toString());
					}else{
						intent.putExtra("TemporaryClient","0");
					}

				}
			}else {
				if(position >= listData_two.size())return ;
				branchId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_BranchId).toString();
				totalAmt = listData_two.get(position).get(SupplierListDataAdapter.PARAM_PayablesStr).toString();
				if(!branchId.equals(UserLoginInfo.getInstances().getBranchId()) && !UserLoginInfo.getInstances().getIsSysBranch())
				{
					intent.putExtra("CanOperate", false);
				}
				clientId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierId).toString();
			}
	  
			intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
			intent.putExtra("Id", clientId);
		    intent.putExtra("TotalAmt", totalAmt);
		    intent.putExtra("is_custom", isCustomTab);

	    	startActivity(intent);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Closes the menu, resets the title, and applies the filter form as queryType "2", but only
	 * after the active tab's view permission is confirmed.
	 */
	private android.view.View.OnClickListener finish_click_listener = new OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			slidingMenu.toggle();
			titleBar.setTitle("慧管客");
			queryType = "2";
			
			if(isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW))
			{
				AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			}else if(!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW))   
			{
				AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			}else
			{
				reLoad();	
			}						
		}
	};
	
	/**
	 * Clears focus from the four text fields without clearing their text, and resets the class,
	 * keyword, share state, stop flag and remark. Branch and level are left as they are.
	 */
	private void resetSearchFilters() {
		codeSearchEdit.clearFocus();
		nameSearchEdit.clearFocus();
		linkSearchEdit.clearFocus();
		telSearchEdit.clearFocus();
		classId = "";

		titleBar.hideSearch();
		searchKeyword = "";
		((SearchDropDownView)searchMenuView.findViewById(R.id.share_state)).setText("","全部");
		((SearchDropDownView)searchMenuView.findViewById(R.id.stop_search)).setText("0");
		((SearchRemarkEditText)searchMenuView.findViewById(R.id.remark)).setText("");
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns true whenever no exception occurs, even while refreshing or when no pad is
		// shown, so the press counts as handled. Out-of-range positions return false.
		boolean handled = false;
		try {
			if(!getIsRefreshing()) {
				if(isCustomTab) {
					if(position >= listData_one.size()) return false;
				}else if(position >= listData_two.size()) {
					return false;
				}
				String link = "";
				String temporaryClient = "";
				String clientId;
				String tel;
				String name;
				String totalAmt;
				String isShared;
				String branchId;
				String state;
				boolean canShowPad;
				if(isCustomTab) {
					clientId = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomId).toString();
					tel = listData_one.get(position).get(CustomListDataAdapter.PARAM_ClientTel).toString();
					link = listData_one.get(position).get(CustomListDataAdapter.PARAM_ClientLink).toString();
					name = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomName).toString();
					totalAmt = listData_one.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
					isShared = listData_one.get(position).get(CustomListDataAdapter.PARAM_IsShared).toString();
					branchId = listData_one.get(position).get(CustomListDataAdapter.PARAM_BranchId).toString();
					state = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomState).toString();
					temporaryClient = listData_one.get(position).get("TemporaryClient").toString();
					// The pad is skipped only when the row has no phone and the user has neither
					// edit rights nor receive/pay add rights. Supplier rows leave link and
					// temporaryClient empty.
					if(StringUtil.isStringEmpty(tel) && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)
							&& !BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_ADD)) {
						canShowPad = false;
					}else {
						canShowPad = true;
					}
				}else {
					clientId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierId).toString();
					tel = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierTel).toString();
					name = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierName).toString();
					totalAmt = listData_two.get(position).get(SupplierListDataAdapter.PARAM_PayablesStr).toString();
					isShared = listData_two.get(position).get(SupplierListDataAdapter.PARAM_IsShared).toString();
					branchId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_BranchId).toString();
					state = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierState).toString();
					if(StringUtil.isStringEmpty(tel) && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)
							&& !BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_ADD)) {
						canShowPad = false;
					}else {
						canShowPad = true;
					}
				}
				if(canShowPad) {
					showContextPad(link, clientId, tel, name, totalAmt, branchId, isShared, state, temporaryClient);
				}
			}
			handled = true;
		}catch(Exception e){
			
		}
		return handled;
	}

	/**
	 * Action buttons are added only when their condition holds. Cancel is always added but is not
	 * counted in padButtonCount. The pad is attached to the window only if at least one action
	 * button exists.
	 */
	public void showContextPad(final String link, final String id, final String tel, final String name, final String totalAmt,
			final String branchId, final String isShared, final String state, final String temporaryClient) {
		contextPad = new ContentPad(this);
		padButtonCount = 0;
		if(StringUtil.isStringNotEmpty(tel)) {
			padButtonCount++;
			contextPad.addButton("拨打电话", R.drawable.btn_select_photo, new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					contextPad.hidden();
					isContextPadShowing = false;
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
					startActivity(intent);
				}
			}, R.color.white);
		}
		// The new-sale or new-purchase button needs sale add permission on both tabs and is never
		// offered in product type 2.
		if(BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD) && BusiUtil.getProductType() != 2) {
			padButtonCount++;
			contextPad.addButton(isCustomTab ? "新增销售" : "新增进货", R.drawable.btn_select_photo, new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
					}else if(state.equals("1")) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,
								isCustomTab ? "当前客户已经停用，请启用客户后再进行该操作" : "当前供应商已经停用，请启用供应商后再进行该操作", Toast.LENGTH_SHORT);
					}else {
						Intent intent = new Intent();
						if(isCustomTab) {
							if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
								intent.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
							}else {
								intent.setAction(WiseActions.SaleAdd_Action);
							}
							intent.putExtra("CustomId", id);
							intent.putExtra("CustomName", name);
							intent.putExtra("ClientLink", link);
							intent.putExtra("ClientTel", tel);
						}else {
							intent.setAction(WiseActions.BuyAdd_Action);
							intent.putExtra("SupplierId", id);
							intent.putExtra("SupplierName", name);
						}
						// System-branch users create the bill in the row's branch; others use
						// their own branch.
						intent.putExtra("BranchId", UserLoginInfo.getInstances().getIsSysBranch() ? branchId
								: UserLoginInfo.getInstances().getBranchId());
						intent.putExtra("IsShare", isShared);
						startActivity(intent);
						contextPad.hidden();
						isContextPadShowing = false;
					}
				}
			}, R.color.white);
		}
		if(isCustomTab && BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC)) {
			padButtonCount++;
			contextPad.addButton("收款", R.drawable.btn_select_photo, new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
					}else if(!BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext
							,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey
							,true)) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为兼容模式，该功能暂不可用",Toast.LENGTH_SHORT);
					}else if(state.equals("1")) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前客户已经停用，请启用客户后再进行收款",Toast.LENGTH_SHORT);
					}else {
						Intent intent = new Intent();
						intent.setAction(WiseActions.ReceivePayAdd_Action);
						intent.putExtra("is_pay", false);
						intent.putExtra("ContactName", name);
						intent.putExtra("CSId", id);
						intent.putExtra("TotalAmt", totalAmt);
						intent.putExtra("BranchId", branchId);
						intent.putExtra("IsFromContact", true);
						// IsNotShare is true only when the row's share flag is exactly "0".
						intent.putExtra("IsNotShare", isShared.equals("0"));
						BaseActivity.baseAct.startActivity(intent);
						contextPad.hidden();
						isContextPadShowing = false;
					}
				}
			}, R.color.white);
		}
		if(!isCustomTab && BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY)) {
			padButtonCount++;
			contextPad.addButton("付款", R.drawable.btn_select_photo, new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
					}else if(!BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext
							,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey
							,true)) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为兼容模式，该功能暂不可用",Toast.LENGTH_SHORT);
					}else if(state.equals("1")) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前供应商已经停用，请启用供应商后再进行付款",Toast.LENGTH_SHORT);
					}else {
						Intent intent = new Intent();
						intent.setAction(WiseActions.ReceivePayAdd_Action);
						intent.putExtra("is_pay", true);
						intent.putExtra("ContactName", name);
						intent.putExtra("CSId", id);
						intent.putExtra("TotalAmt", totalAmt);
						intent.putExtra("BranchId", branchId);
						intent.putExtra("IsFromContact", true);
						intent.putExtra("IsNotShare", isShared.equals("0"));
						BaseActivity.baseAct.startActivity(intent);
						contextPad.hidden();
						isContextPadShowing = false;
					}
				}
			}, R.color.white);
		}
		// 共享单位只有总部或所属分店可启用/停用
		boolean canStopCustom = false;
		// With delete permission, product type 1 lets a shared customer be stopped only by the
		// system branch or the owning branch. Unshared customers, and every customer in other
		// product types, can be stopped.
		if(isCustomTab && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_DELETE)) {
			if(1 == BusiUtil.getProductType()) {
				if("1".equals(isShared)) {
					if(UserLoginInfo.getInstances().getIsSysBranch()) {
						canStopCustom = true;
					}else if(branchId.equals(UserLoginInfo.getInstances().getBranchId())) {
						canStopCustom = true;
					}
				}else {
					canStopCustom = true;
				}
			}else {
				canStopCustom = true;
			}
		}
		// Applies the same shared-unit rule to suppliers as to customers above, and it is false
		// without supplier delete permission.
		boolean canStopSupplier;
		if(!isCustomTab && BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_DELETE)) {
			if(1 != BusiUtil.getProductType()) {
				canStopSupplier = true;
			}else if(!"1".equals(isShared)) {
				canStopSupplier = true;
			}else if(UserLoginInfo.getInstances().getIsSysBranch()) {
				canStopSupplier = true;
			}else if(branchId.equals(UserLoginInfo.getInstances().getBranchId())) {
				canStopSupplier = true;
			}else {
				canStopSupplier = false;
			}
		}else {
			canStopSupplier = false;
		}
		if(canStopCustom) {
			padButtonCount++;
			// The label reads enable for state "1" and stop otherwise. The enable icon is used
			// when the state is neither "0" nor empty, so an empty state gets the stop icon.
			contextPad.addButton(state.equals("1") ? "启用" : "停用",
					!state.equals("0") && !StringUtil.isStringEmpty(state) ? R.drawable.btn_select_nable
					: R.drawable.btn_select_delete, new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(!BusiUtil.isOnlinePattern()) {
						showToastMessage("当前为兼容模式，不能执行该操作");
					}else if(!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
					}else if(temporaryClient.equals("1") && state.equals("0")) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"线上临时客户不允许停用",Toast.LENGTH_SHORT);
					}else if(temporaryClient.equals("2") && state.equals("0")) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"零售客户不允许停用",Toast.LENGTH_SHORT);
					}else if(BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_STOP)) {
						contextPad.hidden();
						isContextPadShowing = false;
						try {
							if(isCustomTab) {
								// The new state flips the current one: "1" becomes "0", and
								// anything else becomes "1". For example, state "0" sends
								// stopCustom("1", id). handle() shows the reply message and
								// reloads.
								customBusiness.stopCustom(state.equals("1") ? "0" : "1", id);
							}else {
								supplierBusiness.stopSupplier(state.equals("1") ? "0" : "1", id);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"您没有启用停用的权限！",Toast.LENGTH_LONG);
					}
				}
			}, R.color.white);
		}
		if(canStopSupplier) {
			padButtonCount++;
			contextPad.addButton(state.equals("1") ? "启用" : "停用",
					!state.equals("0") && !StringUtil.isStringEmpty(state) ? R.drawable.btn_select_nable
					: R.drawable.btn_select_delete, new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(!BusiUtil.isOnlinePattern()) {
						showToastMessage("当前为兼容模式，不能执行该操作");
					}else if(!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
					}else if(BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_STOP)) {
						contextPad.hidden();
						isContextPadShowing = false;
						try {
							if(isCustomTab) {
								customBusiness.stopCustom(state.equals("1") ? "0" : "1", id);
							}else {
								supplierBusiness.stopSupplier(state.equals("1") ? "0" : "1", id);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"您没有启用停用的权限！",Toast.LENGTH_LONG);
					}
				}
			}, R.color.white);
		}
		contextPad.addButton("取消", R.drawable.btn_cancel, new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				contextPad.hidden();
				isContextPadShowing = false;
			}
		}, R.color.text_color_two);
		// The pad becomes a full-width panel at the bottom of the window. It is not focusable, its
		// background alpha is 140 of 255, and touching outside it is enabled.
		if(padButtonCount > 0) {
			contentPadView = contextPad.setup();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
					params.gravity = Gravity.BOTTOM;
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					contentPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
					windowManager.addView(contentPadView, params);
				}
			});
			isContextPadShowing = true;
			contextPad.setOutsideTouchEnable(true);
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch(v.getId()) {			
			case R.id.custom_btn:
				// isCustomTab changes before reloadWithPermCheck so the query goes to the new tab.
				// setCurrentItem also fires onPageSelected when the page changes, which repeats
				// the tab setup there.
				curentTabIndex = 0;
				isCustomTab = true;

				customSelectIcon.setVisibility(View.VISIBLE);
				supplierSelectIcon.setVisibility(View.GONE);
				reloadWithPermCheck();
				setCurrentTabIndex(0);
				queryType = "1";
				titleBar.setTitle("慧管客");
				updateTabColor();
				tabPager.setCurrentItem(curentTabIndex);
				break;

			case R.id.supplier_btn:
				curentTabIndex = 1;
				isCustomTab = false;

				customSelectIcon.setVisibility(View.GONE);
				supplierSelectIcon.setVisibility(View.VISIBLE);
				reloadWithPermCheck();
				queryType = "1";
				titleBar.setTitle("慧管客");
				setCurrentTabIndex(1);
				updateTabColor();
				tabPager.setCurrentItem(curentTabIndex);
				break;
			case R.id.clear_btn:
				clearSearchFields();
				break;	
			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer listener is registered only when the inherited sensor manager exists.
		// onStop removes it, so shakes are not handled while the screen is stopped.
		if(sensorManager !=null)
			sensorManager.registerListener(sensorEventListener, // listener
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), // type
					SensorManager.SENSOR_DELAY_NORMAL); // 设置传感器的捕获频率
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager !=null)
			sensorManager.unregisterListener(sensorEventListener);
	}
	
	/**
	 * Opens the help page for this list's module.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Supplier_List);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
	    	// Back closes layers in order: sliding menu, then context pad, then search box. Only
	    	// when none is open does it exit, by double back for admins outside type 51 or by
	    	// finishing for everyone else.
	    	if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
			}
	    	else if(isContextPadShowing)
	    	{
	    		contextPad.hidden();
	    		isContextPadShowing = false;
	    	}
	    	else if(titleBar.getSearchIsShow()){
	    		titleBar.hideSearch();  
	    	}else
	    	{
	    		//客户、供应商列表不需要退到首页
				if (UserLoginInfo.getInstances().getIsAdmin() && BusiUtil.getProductType() != 51) {
					exitOnDoubleBack();
				}else {
					finish();
				}
	    		return false;
	    	}
	    	return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first press shows a hint and opens a 2000 ms window. A second press inside it clears the
	 * login state and its saved flag, clears the database, goes to the home screen, finishes each
	 * listed activity and ends the process.
	 */
	private void exitOnDoubleBack() {
		if(!isExitPending) {
			isExitPending = true;
			Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
			if(!(toast instanceof Toast)) {
				toast.show();
			}else {
				VdsAgent.showToast(toast);
			}
			exitHandler.sendEmptyMessageDelayed(0, 2000L);
		}else {
			isLogin = false;
			saveContent("false", "hasLogin");
			DBHelper.clearDB();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			for (int i = 0; i < activityList.size(); i++) {
				activityList.get(i).finish();
			}
			System.exit(0);
		}
	}
	
	/**
	 * Switches the active tab between its pull-down list and its empty view.
	 */
	@Override
	public void setNoData(boolean is_nodata){
		if(is_nodata) {			
			if(isCustomTab) {
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
			}else {
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);
			}
		}				
		else {
			if(isCustomTab) {
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			}else {
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Admins get no transition animation on close.
		if(UserLoginInfo.getInstances().getIsAdmin()) {
			overridePendingTransition(0, 0);
		}
	}
	
	
	/**
	 * Both menus attach to the window and open only from the screen margin, with a fade of 0.35.
	 * Closing a menu hides the soft keyboard so text typed in the filter form does not leave it
	 * open.
	 */
	public SlidingMenu initSlidingMenu(){
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);

		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(R.dimen.main_slidingmenu_offset);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(.35f);

		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.main_sliding_menu);
		slidingMenu.setSecondaryMenu(R.layout.custom_supplier_list_menu);

		slidingMenu.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
		//菜单关闭时隐藏软键盘
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				AndroidUtil.hideSoftInputFromWindow(CustomSupplierListActivity.this);
			}
		});
		return slidingMenu;
	}
	
	@Override
	public void onDestroy() {
		// Stops the one-second status refresh before the activity's views are torn down.
		timer.cancel();
		super.onDestroy();
	}
	
	private void updateOfflineCount(){
		// Counts pending offline data without logs for the menu badge. Zero or less hides the
		// badge, 1 to 9 use the single-digit background, and 10 to 99 the wider one; 150, for
		// example, shows "99+". The last update time is refreshed as well.
		int count = DBHelper.getOffLineDataCountExLogs();
		TextView tvUpLoadNum = (TextView)mainMenuView.findViewById(R.id.data_num);
		tvUpLoadNum.setText(String.format(Locale.getDefault(),"%d", count));
		if(count<=0){
			tvUpLoadNum.setVisibility(View.GONE);
		}else if(count>0&&count<10){
			tvUpLoadNum.setVisibility(View.VISIBLE);
			tvUpLoadNum.setBackgroundResource(R.drawable.one_num_bg);
		}else if(count>=10&&count<100){
			tvUpLoadNum.setVisibility(View.VISIBLE);
			tvUpLoadNum.setBackgroundResource(R.drawable.more_num_bg);				
		}else{
			tvUpLoadNum.setVisibility(View.VISIBLE);
			tvUpLoadNum.setBackgroundResource(R.drawable.more_num_bg);	
			tvUpLoadNum.setText("99+");
		}
		((TextView)mainMenuView.findViewById(R.id.success_time)).setText(AndroidUtil.getUpdateDBTime());
	}
	
	public void showActivitySlideMenu()
	{
		try{
			// The invite entry is shown only when its preference is set, and its title comes from
			// the stored JSON. If that JSON cannot be parsed, the error is printed and the entry
			// stays visible without a title.
			if(BusiUtil.getSharedPreferencesValue(this
					,"IsShowActivitySlideMenu",false))
			{
				mainMenuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
				
				String data = BusiUtil.getSharedPreferencesValue(this
						,"ActivitySlideMenuData");
				JSONObject json = new JSONObject(data);
				TextView view = (TextView)mainMenuView.findViewById(R.id.main_sliding_menu_invite_texttitle);
				view.setText(BusiUtil.getValue(json,"ActivityTitle"));
				
				if(BusiUtil.getSharedPreferencesValue(this
						,"IsShowedRedDotSlideMenuInvite"+suffix,false))
				{
					mainMenuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
				}else
				{
					mainMenuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
				}
			}else
			{
				mainMenuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
			}
			
			// The ad area is shown when an ad image URL is present; this method never hides it.
			if(StringUtil.isStringNotEmpty(adImageUrl)){
				mainMenuView.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void setCompareIcon(){
		ImageView icon = (ImageView)mainMenuView.findViewById(R.id.logo);
		Bitmap newIcon = AndroidUtil.getIcon(this,this);
		icon.setImageBitmap(newIcon);
	}



	@Override
	protected void onChangeToOfflineMode() {
		// Both mode changes refresh the title bar's top view before the base handling.
		titleBar.setTopView();		
		super.onChangeToOfflineMode();
	}

	@Override
	protected void onChangeToOnlineMode() {
		titleBar.setTopView();
		super.onChangeToOnlineMode();
	}


	@Override
	protected boolean checkIsSign(String msg){
		if(StringUtil.isStringNotEmpty(msg)){
			String dates[] = msg.split(",");
			int size = dates.length;
			for (int i = 0; i < size; i++) {
				if(StringUtil.isStringNotEmpty(dates[i]))
				{
					LogUtil.w(logTag,"DateUtil.getNowDay():"+DateUtil.getNowDay() + "StringUtil.StringToInt(dates[i]):" +StringUtil.StringToInt(dates[i]));
					if(DateUtil.getNowDay() == StringUtil.StringToInt(dates[i])){
						if(btn_sign !=null){
							btn_sign.setBackgroundResource(R.drawable.signed_icon);
							btn_sign.setClickable(false);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int position) {

		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			// Every swipe resets queryType to "1" and restores the default title before setting up
			// the selected tab.
			queryType = "1";
			titleBar.setTitle("慧管客");
			switch (position) {
			case 0:
				isCustomTab = true;
				setCurrentTabIndex(0);

				customSelectIcon.setVisibility(View.VISIBLE);
				supplierSelectIcon.setVisibility(View.GONE);
				stopSearchView.setLabel("显示停用客户");
				// On the customer page the level filter is only ever shown here; the supplier
				// branch below hides it.
				if(UserLoginInfo.getInstances().getIsOpenCustomLevel()&&(BusiUtil.getProductType()==0||BusiUtil.getProductType() == 51)){
					customLevelView.setVisibility(View.VISIBLE);
				}
				// A tab is loaded only the first time it is reached; later swipes keep the rows
				// already loaded.
				if(!already_load_tab_one)
					reloadWithPermCheck();
				updateTabColor();
				
				// Without view permission, all three title buttons are hidden and the empty view
				// is shown. Otherwise the add button follows the add/edit permission and is
				// registered again for this tab.
				if(!BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)) {
					titleBar.setBtnRightFirst(false);
					titleBar.setBtnRightSecond(false);
					titleBar.setBtnRightThird(false);
					setNoData(true);
				}else {
					if(BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)) {
						titleBar.setBtnRightSecond(true);
						titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener(){
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								if(!LoginActivity.IsCanEditData) {
									AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT); 
									return;
								}
								Intent intent = new Intent();
								intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
								intent.putExtra("is_custom", isCustomTab);
								startActivity(intent);
							}
						}, "新增客户");
					}else {
						titleBar.setBtnRightSecond(false);	
					}
					titleBar.setBtnRightFirst(true);
					titleBar.setBtnRightThird(true);
					
				}
				break;
			case 1:

				isCustomTab = false;
				setCurrentTabIndex(1);

				customSelectIcon.setVisibility(View.GONE);
				supplierSelectIcon.setVisibility(View.VISIBLE);
				stopSearchView.setLabel("显示停用供应商");
				customLevelView.setVisibility(View.GONE);
				if(!already_load_tab_two)
					reloadWithPermCheck();
				updateTabColor();
				
				// Same permission handling as the customer page, using the supplier menu id and
				// the supplier add label.
				if(!BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)) {
					titleBar.setBtnRightFirst(false);
					titleBar.setBtnRightSecond(false);
					titleBar.setBtnRightThird(false);
					setNoData(true);
				}else {
					if(BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)) {	
						titleBar.setBtnRightSecond(true);
						titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener(){
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								if(!LoginActivity.IsCanEditData) {
									AndroidUtil.showToastMessage(CustomSupplierListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT); 
									return;
								}
								Intent intent = new Intent();
								intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
								intent.putExtra("is_custom", isCustomTab);
								startActivity(intent);
							}
						}, "新增供应商");
					}else {
						titleBar.setBtnRightSecond(false);	
					}
					titleBar.setBtnRightFirst(true);
					titleBar.setBtnRightThird(true);
				}
				break;		
			default:
				break;
			}
		}
	}

}
