/*
 * Shows two paged lists, customers on page 0 and suppliers on page 1. The lists are filtered by a
 * keyword box, a rank selector and a right-hand filter drawer. Most user actions end in reLoad.
 * That leads to query(), which reads the filter views and calls CustomBusiness or
 * SupplierBusiness. The results arrive in handle(), which fills the rows and then asks
 * FinanacialManagementBusiness once per row for the receivable or payable amount. Shared state
 * includes isCustomTab, searchType, searchKey, classId, the sort fields and the two
 * already_load_tab flags. isCustomTab decides the list, permissions, labels and buttons of nearly
 * every step, so it must be set before reloadTab or query runs. For admin users, a left menu, a
 * one-second sync timer and a double-back exit are added on top.
 */
package com.obbedor.wise.seller.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnClosedListener;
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
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.sync.SynchronyUtil;
import com.obbedor.wise.seller.adapter.CustomListDataAdapter;
import com.obbedor.wise.seller.adapter.SupplierListDataAdapter;
import com.obbedor.wise.seller.basedata.R;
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
 * 客户/供应商 列表
 */
public class CustomSupplierListActivity extends BaseTabListActivity implements
		OnClickListener {

	private TitleBarView titleBar = null;
	CustomBusiness customBusiness = null;
	SupplierBusiness supplierBusiness = null;
	private ViewPager tabPager = null;
	private ImageView customSelectIcon = null;
	private ImageView supplierSelectIcon = null;
	/**
	 * Receives messages from the accelerometer listener made in onCreate. Only what == 10 counts
	 * as a shake, and it opens the help page only while IsOpenHelpPage is false, so one help
	 * screen cannot stack on another.
	 */
	Handler shakeHandler  = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	
            if(msg.what == 10 && !IsOpenHelpPage)//震动
            {
           	 shakeAction();
            }
       }
	};
	
	/**
	 * Tag passed to LogUtil by checkIsSign.
	 */
	private String logTag = "CustomListActivity";
	/**
	 * Permission menu ids given to BusiUtil.getPermByMenuId. customMenuId gates every customer
	 * view, add, stop and relate action, and supplierMenuId gates the supplier ones.
	 */
	private String customMenuId = "120101";
	private String supplierMenuId = "120102";
	/**
	 * Used only by queryReceivePayForItems, which sends one amount lookup per listed row.
	 */
	private FinanacialManagementBusiness financeBusiness = null;
	//当前是否是客户页
	private boolean isCustomTab = true;
	
	/**
	 * Class filter sent to query. It stays empty until the class picker returns with request code
	 * 111 or 222, and resetFilters and clearFilters empty it again.
	 */
	private String classId = "";
	private ImageView rankIcon;
	private SelectRank rankSelector;
	private String[] rankState;
	/**
	 * Set to "1" by the keyword search, clear and tab paths, and to "2" by the filter drawer's
	 * finish button and the class picker result. query passes it unchanged to the business layer.
	 */
	private String searchType = "1";
	private String defaultState = "0";
	
	/**
	 * Starts as "desc", so the first query sorts by CreateDate descending. Once rankBy copies the
	 * selector's state, an empty first entry lets the code or name order take over in query.
	 */
	private String sortOrder = "desc";
	private String rankCodeValue;
	private String rankNameValue;
	
	private SearchDropDownView stopSearchDropDown;
	private SearchDropDownView customLevelDropDown;
	private View secondaryMenuView = null; 
	private View menuView = null;

	/**
	 * Keyword box shown when the rank selector is hidden. Its text becomes searchKey only on an
	 * editor action or when it is cleared.
	 */
	public EditText et_key;
	private String searchKey = "";
	private String shareStateId = "";
	/**
	 * Set in query to "1" for a customer request or "2" for a supplier request. handle uses it to
	 * drop list responses for the tab that is no longer current.
	 */
	private String currentTabType = "";
	
	@Override  
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// The listener must exist before onResume registers it with the sensor manager. It reports
		// to shakeHandler.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		initViews();
		
		// A fresh activity must not reload again in onResume or onRestart, because query() is
		// called directly just below.
		this.isRunReloadOnce = false;
		
		// The first load runs here, after initViews. query reads the drawer views through
		// secondaryMenuView, so that view must already exist.
		query();
	}
	@Override
	protected void handlePatternIcon()
	{
		// May be called from the sync timer path, so the view change is posted to the UI thread.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				if(slidingMenu != null)
				{
					// The red dot marks a mismatch: online pattern chosen while the server cannot
					// be reached, or offline pattern while it can. When the two agree, the dot is
					// hidden.
					if((BusiUtil.isOnlinePattern() && !JoyinWiseApplication.isServer_can_connection()) 
							||(!BusiUtil.isOnlinePattern() && JoyinWiseApplication.isServer_can_connection()))
					{
						slidingMenu.findViewById(R.id.iv_online_state_icon_red_dot).setVisibility(View.VISIBLE);
					}
					else {
						slidingMenu.findViewById(R.id.iv_online_state_icon_red_dot).setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	/**
	 * Scheduled only in the admin branch of initViews, with delay 0 and period 1000 ms, and
	 * cancelled in onDestroy. Each tick posts updateSyncInfo to the UI thread, because that method
	 * touches views.
	 */
	private Timer syncTimer = new Timer();
	private TimerTask syncTask = new TimerTask() {
		private void refreshSyncInfo() {
			updateSyncInfo();
		}
		@Override
		public void run() {
			runOnUiThread(() -> refreshSyncInfo());
		}
	};
	
	/**
	 * 更新同步信息及离线数据记录数
	 */
	private void updateSyncInfo() {
		// Reads and writes menuView, which is set only when the left main menu was built. The
		// timer that calls this method is started in that same branch.
		if(!SynchronyUtil.isOpenSync(CustomSupplierListActivity.this))
		{
			menuView.findViewById(R.id.tv_no_sync_tip).setVisibility(View.VISIBLE);
			menuView.findViewById(R.id.ll_sync_info).setVisibility(View.GONE);
			return;
		}
		else {
            menuView.findViewById(R.id.tv_no_sync_tip).setVisibility(View.GONE);
            menuView.findViewById(R.id.ll_sync_info).setVisibility(View.VISIBLE);

        }
		
		handlePatternIcon();
		
		//填充离线数据记录数
		updateOfflineCount();
		
		// While offline data is uploading, the title bar shows its sync state and the sync icon
		// spins. The inherited flag records that a spin was running.
		if(APPConstants.isUpLoadingOffLineData)
		{
			titleBar.setSysDataView(true);
			Animation operatingAnim = AnimationUtils.loadAnimation(CustomSupplierListActivity.this, R.anim.sync_round);
    		LinearInterpolator lin = new LinearInterpolator();
    		operatingAnim.setInterpolator(lin);
			menuView.findViewById(R.id.iv_sync).startAnimation(operatingAnim);
			flag = true;
		}else{
			titleBar.setSysDataView(false);
			menuView.findViewById(R.id.iv_sync).clearAnimation();
			
			if(flag)
			{
				flag = false;
				
			}
			// payEndState 2 warns ahead of expiry, at most once per account set per day. The day
			// is part of the preferences key: "PayEndDate" plus the sob id plus today's formatted
			// date. isShowPayEndTip also limits it to once per activity instance.
			if(2==payEndState)//即将到期
			{
				if(!isShowPayEndTip && !BusiUtil.getSharedPreferencesValue(CustomSupplierListActivity.this,"PayEndDate"+UserLoginInfo.getInstances().getSobId()+DateUtil.format(new Date()),false))
				{
					BusiUtil.setSharedPreferencesValue(CustomSupplierListActivity.this,"PayEndDate"+UserLoginInfo.getInstances().getSobId()+DateUtil.format(new Date()),true);
					
					isShowPayEndTip = true;

					alert("移动支付到期时间为："+payEndDate+" 。请在到期之前到网页端缴费，以免影响移动支付功能的使用。");
				}
			}else if(3==payEndState && !BusiUtil.getSharedPreferencesValue(CustomSupplierListActivity.this,"PayEndDate"+UserLoginInfo.getInstances().getSobId(),false))//已到期
			{
				if(!isShowPayEndTip)
				{
					BusiUtil.setSharedPreferencesValue(CustomSupplierListActivity.this,"PayEndDate"+UserLoginInfo.getInstances().getSobId(),true);
					
					isShowPayEndTip = true;
					
					alert(getString(R.string.moblie_payment_datedead));
				}
			}
		}
	}
	
	/**
	 * Builds every view and listener in one pass. Its steps depend on each other: isCustomTab is
	 * fixed from operateParam before the menus are built, permissions are checked, the drawer is
	 * labelled and the title buttons are made. It also sets secondaryMenuView, which query and
	 * most filter code read.
	 */
	private void initViews()
	{
		((MainBottomBarView)findViewById(R.id.bottom_bar)).setNoReadIconForReceivePay(true);
		
		
		customSelectIcon = (ImageView)findViewById(R.id.custom_select);
		supplierSelectIcon = (ImageView)findViewById(R.id.supplier_select);
		
		
		et_key = (EditText) findViewById(R.id.search_key);
		et_key.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Emptying the box by hand or with the clear button resets the keyword search and
				// reloads at once. Typing new text only shows the clear button, and the search
				// waits for an editor action.
				if(StringUtil.isStringEmpty(et_key.getText().toString())) {
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
					searchKey="";
					searchType="1";
					reLoad();
				} else
					findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
			}
			
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		et_key.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH||actionId == EditorInfo.IME_NULL||actionId == EditorInfo.IME_ACTION_GO) {
				// isSearching blocks a second reload while a keyword query is running. handle
				// clears it when a CustomBusiness.QueryCustom response succeeds.
				if(!isSearching){
					searchKey = et_key.getText().toString();
					searchType="1";
					isSearching = true;
					reLoad();
				}
			}
			return false;
		});
		this.findViewById(R.id.btn_clear).setOnClickListener(v -> {
			et_key.setText("");
		});
		
		String operateParam = getIntent().getStringExtra("operateParam");
		
		// Product type 51 always shows the supplier list, whatever operateParam says. It also
		// hides the tab header and bottom bar and shows the rank selector.
		if(BusiUtil.getProductType() == 51)
		{
			findViewById(R.id.header).setVisibility(View.GONE);
			findViewById(R.id.select_rank).setVisibility(View.VISIBLE);
			operateParam = "Supplier";
			this.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}
		
		// An operateParam other than "Custom" or "Supplier" leaves isCustomTab at its default true
		// and leaves the tab index as it was.
		if("Custom".equals(operateParam))
		{
			isCustomTab = true;
			customSelectIcon.setVisibility(View.VISIBLE);
			supplierSelectIcon.setVisibility(View.GONE);
			
			setCurrentTabIndex(0);
		}else if("Supplier".equals(operateParam))
		{
			isCustomTab = false;
			customSelectIcon.setVisibility(View.GONE);
			supplierSelectIcon.setVisibility(View.VISIBLE);
			
			setCurrentTabIndex(1);
			resetTabState();
		}
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		// Admins outside product 51 who did not come from a menu get a two-sided sliding menu: the
		// main menu on the left and the filter drawer on the right. Everyone else gets the filter
		// layout as the only menu. menuView then stays null and no sync timer is started.
		if(UserLoginInfo.getInstances().getIsAdmin() 
				&& 51 != BusiUtil.getProductType()
				&& !getIntent().hasExtra("isFromMenu")
				)
		{
			slidingMenu = initSlidingMenu();
			menuView = slidingMenu.getMenu();
			secondaryMenuView = slidingMenu.getSecondaryMenu();
			initSlidingMenuData();
			
			syncTimer.schedule(syncTask, 0, 1000);
			
			titleBar.changeToFirstLevelMenu((v) -> { slidingMenu.showMenu();});
		}
		else
		{
			slidingMenu = initSlidingMenu(R.layout.sliding_custom_supplier_list_menu);
			secondaryMenuView = slidingMenu.getMenu();
			
		}
		
		// finish() only asks for the activity to close, so the setup below still runs for a user
		// without view permission for the opening tab.
		if(isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		if(!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		
		
		
		supplierBusiness = new SupplierBusiness(CustomSupplierListActivity.this);
		customBusiness = new CustomBusiness(CustomSupplierListActivity.this);
		financeBusiness = new FinanacialManagementBusiness(this);
		
		titleBar.setTitle("慧管客");
		if(BusiUtil.getProductType() == 51)
		{
			titleBar.setTitle("供应商列表");
			this.secondaryMenuView.findViewById(R.id.business_user).setVisibility(View.GONE);
		}
		// Only product type 1 shows the branch and share filters. Other products hide the branch
		// row and its top divider line.
		if(1 == BusiUtil.getProductType())
		{
			secondaryMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			secondaryMenuView.findViewById(R.id.share_state).setVisibility(View.VISIBLE);
			
		}else{
			secondaryMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
			secondaryMenuView.findViewById(R.id.top_line).setVisibility(View.GONE);
			
		}
		
		stopSearchDropDown = (SearchDropDownView)secondaryMenuView.findViewById(R.id.stop_search);
		
		customLevelDropDown = (SearchDropDownView)secondaryMenuView.findViewById(R.id.custom_level);
		if(BusiUtil.getProductType() == 51)
		{
			stopSearchDropDown.setLabel("显示停用供应商");
		}
		
		customLevelDropDown.setText("", "全部");
		// The customer-level filter needs three things: the company has customer levels turned on,
		// the customer tab is open, and the product type is 0 or 51. In every other case it is
		// hidden.
		if(UserLoginInfo.getInstances().getIsOpenCustomLevel() && isCustomTab
				&& (0 == BusiUtil.getProductType() || 51 == BusiUtil.getProductType()))//自己的企业开启了客户等级
		{
			customLevelDropDown.setVisibility(View.VISIBLE);
		}else{
			customLevelDropDown.setVisibility(View.GONE);
		}
		
		// Search from the title bar search box. It uses the same keyword path as et_key but reads
		// its text from titleBar.
		titleBar.setOnEditorFinishEvent(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO || 
						actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKey = titleBar.getSearchValue();
					searchType="1";
					reLoad();
				}
				
				return true;
			}
		});
		
		// Only one of these two add buttons is installed, matching the opening tab. onPageSelected
		// installs the right one again when the page changes.
		if(isCustomTab && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT))
		{
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener() {
				public void onClick(View v) {

					// LoginActivity.IsCanEditData blocks adding records while the current account
					// set cannot be edited. The same check comes before every write action in this
					// class.
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
						return;
					}
					
					Intent intent = new Intent();
					intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
					intent.putExtra("is_custom", isCustomTab);
					startActivity(intent);
				}
			},"新增客户");
		}
		
		if(!isCustomTab && BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT))
		{
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener() {
				public void onClick(View v) {

					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
						return;
					}
					
					Intent intent = new Intent();
					intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
					intent.putExtra("is_custom", isCustomTab);
					startActivity(intent);
				}
			},"新增供应商");
		}
		
		// Opens the class picker with 111 for customers or 222 for suppliers, as both the action
		// type and the request code. onActivityResult treats both codes the same way.
		secondaryMenuView.findViewById(R.id.ll_class)
		.setOnClickListener(v -> {
			Intent intent = new Intent();
			intent.setAction(WiseActions.ContactsClassSelectActivity_Action);
			intent.putExtra("ClassId", classId);
			intent.putExtra("ActionType", isCustomTab?111:222);
			startActivityForResult(intent, isCustomTab?111:222);
		});
		
		final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		searchLayout.setAddStatesFromChildren(true);
		
		rankSelector = (SelectRank)findViewById(R.id.select_rank);
		
		// setViewGone(2) hides one of the rank selector's options when not in online pattern.
		rankSelector.setSpecialForCommon();
		
		if(!BusiUtil.isOnlinePattern())
		{
			rankSelector.setViewGone(2);
		}
		
		// getstate returns the order, code and name sort values in that order. query takes the
		// first one that is not empty.
		rankSelector.setrank(new SelectRank.Rank() {
			
			@Override
			public void rankBy() {
				rankState = rankSelector.getstate();
				sortOrder = rankState[0];
				rankCodeValue = rankState[1];
				rankNameValue = rankState[2];
				
				reLoad();
			}
		});
		
		// Touching the search area swaps the rank selector for the keyword box and opens the soft
		// keyboard. The rank icon below does the reverse.
		findViewById(R.id.ll_search_rank).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rankSelector.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
				et_key.setFocusableInTouchMode(true);
				et_key.requestFocus();
				AndroidUtil.showSoftInputFromWindow(baseAct);
			}
		});
		
		rankIcon = (ImageView) findViewById(R.id.iv_rank);
		rankIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rankSelector.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);
				AndroidUtil.hideSoftInputFromWindow(baseAct);
			}
		});
		
		initRightButtons();
		((Button)findViewById(R.id.custom_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.supplier_btn)).setOnClickListener(this);
		
		// The finish row and its button share one listener, so a tap on either applies the drawer
		// filters.
		LinearLayout finishLayout = (LinearLayout)secondaryMenuView.findViewById(R.id.ll_finish_btn);
		finishLayout.setOnClickListener(filterFinishListener);
		finishLayout.setAddStatesFromChildren(true);
		Button finish_btn = (Button)secondaryMenuView.findViewById(R.id.finish_btn);
		finish_btn.setOnClickListener(filterFinishListener);
		
		updateTabButtonColors();
		
		secondaryMenuView.findViewById(R.id.clear_btn).setOnClickListener(this);
		
		((SearchDropDownView)secondaryMenuView.findViewById(R.id.share_state)).setText("", "全部");
		
		// The bottom bar is shown only for the main admin entry point, which is the same condition
		// that builds the left menu.
		if(UserLoginInfo.getInstances().getIsAdmin()  
				&& 51 != BusiUtil.getProductType() )
		{
			if(!getIntent().hasExtra("isFromMenu")){
				findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			}else
				findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}
		else
		{
			this.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
			
		}
		// Product type 2 has no business-user filter. For other products the filter starts at 全部
		// and is set to pick business users.
		if(2 != BusiUtil.getProductType())
		{
			((SearchDropDownView)secondaryMenuView.findViewById(R.id.business_user)).setText("", "全部");
			
			((SearchDropDownView)secondaryMenuView.findViewById(R.id.business_user)).setIsSelectBusiUser(true);
		}
		else
		{
			secondaryMenuView.findViewById(R.id.business_user).setVisibility(View.GONE);
		}
		setImmersion();
	}
	
	/**
	 * Closes the drawer and switches to the filter search type ("2"). It reloads only if the user
	 * may view the current tab, and otherwise shows the no-permission toast.
	 */
	private View.OnClickListener filterFinishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			slidingMenu.toggle();
			titleBar.setTitle("慧管客");
			searchType = "2";
			
			if(isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW))
			{
				AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			}
			else if(!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW))
			{
				AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			}
			else
				reLoad();
			
		}
	};
	
	/**
	 * On the customer tab, outside product type 2, the third title button opens a popup with two
	 * entries: the filter and changing the related salesperson. In every other case the button
	 * opens the filter drawer directly.
	 */
	private void initRightButtons()
	{
		if(isCustomTab && 2 != BusiUtil.getProductType())
		{
			//筛选、更改关联业务员
			List<OnClickListener> onTitleMenuClickLister = new LinkedList<>();
			onTitleMenuClickLister.add((v) -> onFilterMenuClick(v));
			List<String> rightImageTextLister = new LinkedList<>();
			rightImageTextLister.add("筛选");

			onTitleMenuClickLister.add((v) -> onRelateSaleClick(v));
			rightImageTextLister.add("更改关联业务员");
			
			titleBar.setBtnRightThird(R.drawable.title_more_btn, onTitleMenuClickLister, rightImageTextLister, "更多");
		}
		else
		{
		
			titleBar.setBtnRightThird(R.drawable.title_filter_btn, new OnClickListener() {
				public void onClick(View v) {
					slidingMenu.showSecondaryMenu();
				}
			},"筛选");
		}
	}
	
	private void onFilterMenuClick(View v)
	{
		// The popup must be dismissed first, or it stays over the drawer that is opened next.
		titleBar.popupWindow.dismiss();//取消右上角菜单
		
		slidingMenu.showSecondaryMenu();
	}
	
	private void onRelateSaleClick(View v) {
		// Needs customer add or edit permission and an editable account set. The current filter
		// conditions are then passed on, so the relate screen works on the same customers the list
		// shows.
		if(!BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)) {
			AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			return;
		}
		
		if(!LoginActivity.IsCanEditData){
			AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
			return;
		}
		
		titleBar.popupWindow.dismiss();//取消右上角菜单
		
		// In product type 1 a one-time tip is shown first. Its preference key is built from
		// suffix, and it is marked as shown only when the dialog's button is pressed, before the
		// relate screen opens.
		if(BusiUtil.getProductType() == 1 && !BusiUtil.getSharedPreferencesValue(this, suffix
				+"_CHAIN_SHOW_RELATE_SALE_MEN_TIP", false))
			alert(getString(R.string.batch_relate_busiuser), (dialog, which) -> {
				BusiUtil.setSharedPreferencesValue(this, suffix
						+"_CHAIN_SHOW_RELATE_SALE_MEN_TIP", true);
				
				Intent intent = new Intent(WiseActions.OrderRelateClient_Action);
				intent.putExtra("operateParam", "Custom");
				intent.putExtra("queryCondition", buildQueryCondition().toString());
				startActivity(intent);
			});
		else {
			Intent intent = new Intent(WiseActions.OrderRelateClient_Action);
			intent.putExtra("operateParam", "Custom");
			intent.putExtra("queryCondition", buildQueryCondition().toString());
			startActivity(intent);
		}
	}
	
	/**
	 * Fills the left main menu with the user's name, rank, account type icon and account-set
	 * period, and routes its entries to menuClickListener. It is called only when menuView exists.
	 */
	private void initSlidingMenuData()
	{
		//侧滑账套用户信息
		String userName = UserLoginInfo.getInstances().getUserName();
		if(1 == BusiUtil.getProductType())
		{
			// Product type 1 appends the branch name in parentheses to the user name.
			userName += "(" + UserLoginInfo.getInstances().getBranchName() + ")";
		}
		((TextView)menuView.findViewById(R.id.sliding_username)).setText(userName);
		((TextView)menuView.findViewById(R.id.tv_contactName)).setText(UserLoginInfo.getInstances().getContactName());
		((TextView)menuView.findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());
		
		setCompareIcon();
		
		ImageView accountTypeIcon = (ImageView)menuView.findViewById(R.id.account_type);
        // A demo login shows the playuser icon. A paid account or product type 2 hides the icon,
        // and any other user sees tryuser.
        if(UserLoginInfo.getInstances().getLoginFlag())
        {
            accountTypeIcon.setImageResource(R.drawable.playuser);
        }
        else if(UserLoginInfo.getInstances().getIsPay() || 2 == BusiUtil.getProductType())
            accountTypeIcon.setVisibility(View.GONE);
        else
            accountTypeIcon.setImageResource(R.drawable.tryuser);
        
		menuView.findViewById(R.id.main_sliding_menu_home).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_waring).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_base_data).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_account).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_invite).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_integral).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_sys).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_service).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.ll_change_online_state).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.iv_ad_area).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_pyg).setOnClickListener(menuClickListener);
		
		btn_sign = (ImageButton) menuView.findViewById(R.id.iv_main_sign);
		btn_sign.setOnClickListener(menuClickListener);
		initSignStatus();
		
		showActivitySlideMenu();
		
		boolean isOnline = BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true);

		// The later product-2 check overrides this one. cur_sob ends up hidden only for product
		// type 2 with login_flag, or when no period text can be built below.
		if(isOnline)
		{
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}
		if(BusiUtil.getProductType() == 2 && LoginActivity.login_flag)
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
		}
		
		
		final TextView curSobValueView = (TextView)menuView.findViewById(R.id.cur_sob_value);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		
		String onceBalanceTime = LoginActivity.OnceBalanceTime;
		// With no stored curSob, the period is built from the last closing month, read as yyyy-MM.
		// Month M then shows as month M+1 followed by 至今. Calendar.add carries December into
		// January of the next year. A parse failure leaves the text unchanged.
		if(StringUtil.isStringEmpty(MainWithFragmentsActivity.curSob))
		{
			if(StringUtil.isStringEmpty(onceBalanceTime))
			{
				findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
				findViewById(R.id.cur_sob).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
				findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
				try {
					Date curDate = format.parse(onceBalanceTime);
					Calendar c = Calendar.getInstance();
					c.setTime(curDate);
					c.add(Calendar.MONTH, 1);
					String curSobValue = format.format(c.getTime())+"至今";
					
					curSobValueView.setText(curSobValue);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		else
			curSobValueView.setText(MainWithFragmentsActivity.curSob);
		
		
		menuView.findViewById(R.id.cur_sob).setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(WiseActions.SobSettingActivity_Action);
				intent.putExtra("curtimeStr", curSobValueView.getText().toString());
				((MainBottomBarView)findViewById(R.id.bottom_bar)).setHasStartedSobChangeActivity(true);
				// Request code 20 opens the account-set switch screen. onActivityResult accepts
				// its answer only with result code 25.
				startActivityForResult(intent, 20);//进入切换账套界面
				
			}
			
		});
		
		updateOnlineStateMenu();
	}
	
	//更新在线/离线切换登录界面
	private void updateOnlineStateMenu()
	{
        // Client pattern 1 hides the sync entry, and login_flag hides the online/offline switch
        // row.
        if(1 == BusiUtil.getClientPattern())
        	menuView.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
        
		if(login_flag)
        	menuView.findViewById(R.id.ll_change).setVisibility(View.INVISIBLE);
		
        // The label reads 兼容模式 only when the per-user online preference (true by default) is false
        // and login_flag is not set. Every other case shows 在线模式.
        if(!BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true) && !login_flag)
        {
        	((TextView)findViewById(R.id.tv_online_state_txt)).setText("兼容模式");
        	((ImageView)findViewById(R.id.iv_online_state_icon)).setImageResource(R.drawable.order_main_sliding_offline);
        }
        else 
        {
        	((TextView)findViewById(R.id.tv_online_state_txt)).setText("在线模式");
        	((ImageView)findViewById(R.id.iv_online_state_icon)).setImageResource(R.drawable.order_main_sliding_online);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result without data is ignored apart from the super call. Each picker writes its id
		// and name into its drop-down, and query reads them back on the next reload.
		if(data != null)
		{
			if(6 == requestCode)
			{
				shareStateId = data.getStringExtra("Id");
				String shareState = data.getStringExtra("Name");
				((SearchDropDownView)secondaryMenuView.findViewById(R.id.share_state)).setText(shareStateId, shareState);
			}else if(2 == requestCode){
				if(data.hasExtra("Id"))
				((SearchDropDownView)secondaryMenuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if(35 == requestCode){
				if(data.hasExtra("Id"))
				((SearchDropDownView)secondaryMenuView.findViewById(R.id.custom_level)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
			// This second chain runs apart from the first. The class result changes the search
			// type to the filter type, so it applies on the drawer's next finish.
			if(111 == requestCode || 222 == requestCode)
			{
				classId = data.getStringExtra("ClassId");
				searchType = "2";
				((TextView)secondaryMenuView.findViewById(R.id.client_class)).setText(data.getStringExtra("ClassName"));
			}else if(4 == requestCode && resultCode == 2){
				if(data.hasExtra("Id")) {
					((SearchDropDownView) secondaryMenuView.findViewById(R.id.business_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(resultCode == 25 && requestCode == 20){
				((TextView)menuView.findViewById(R.id.cur_sob_value)).setText(data
						.getStringExtra("BalName"));
				// The new account-set name is stored in the shared static curSob, where
				// initSlidingMenuData reads it on later screens.
				MainWithFragmentsActivity.curSob = data
						.getStringExtra("BalName");
				
				AndroidUtil.showToast("已切换账套至: "+data
						.getStringExtra("BalName"));
				
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * Both pages inflate the same inner-list layout. Page 0 is the customer list and page 1 the
	 * supplier list, and the start page comes from operateParam. For product type 51 the pager is
	 * cast to NoScrollViewPager to stop swiping, so the layout's vPager must be that class.
	 */
	@Override
	public void InitViewPager() {
		final String operateParam = getIntent().getStringExtra("operateParam");
		
		if("Custom".equals(operateParam))
		{
			setCurrentTabIndex(0);
		}else if("Supplier".equals(operateParam))
		{
			setCurrentTabIndex(1);
		}
		
		tabPager =  (ViewPager)findViewById(R.id.vPager); 	
		LayoutInflater mInflater = getLayoutInflater();

		tabList.add(mInflater.inflate(R.layout.page_custom_supplier_inner_list, null));
		tabList.add(mInflater.inflate(R.layout.page_custom_supplier_inner_list, null));
		
		tabPager.setAdapter(new TabPagerAdapter(tabList));
		if(BusiUtil.getProductType() == 51)
			((NoScrollViewPager)tabPager).setNoScroll(true);
		tabPager.setCurrentItem(curentTabIndex);
		tabPager.setOnPageChangeListener(new MyOnPageChangeListener()); 
		
	}
	
	public void setCurrentTabIndex(int curentTabIndex)
	{
		this.curentTabIndex = curentTabIndex;
	}

	public void performClickMainBottomButton() {
		((MainBottomBarView)findViewById(R.id.bottom_bar)).performMainBottomButtonClick();
	}
	
	
	/**
	 * Keeps the tab state in step with swipes and setCurrentItem. Each case sets isCustomTab
	 * before reloadTab, because reloadTab, query and initRightButtons all branch on it.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageSelected(int position) 
		{
			searchType = "1";
			titleBar.setTitle("慧管客");
			switch (position) {
			case 0:
				isCustomTab = true;
				setCurrentTabIndex(0);
				customSelectIcon.setVisibility(View.VISIBLE);
				supplierSelectIcon.setVisibility(View.GONE);
				stopSearchDropDown.setLabel("显示停用客户");
				if(BusiUtil.getProductType() != 2)
					secondaryMenuView.findViewById(R.id.business_user).setVisibility(View.VISIBLE);
				((TextView)secondaryMenuView.findViewById(R.id.title)).setText("筛选客户");
				((TextView)secondaryMenuView.findViewById(R.id.tv_class_label)).setText("客户分类");
				if(UserLoginInfo.getInstances().getIsOpenCustomLevel()
						&& (0 == BusiUtil.getProductType() || 51 == BusiUtil.getProductType()))
					customLevelDropDown.setVisibility(View.VISIBLE);
				// Loads a page only the first time it is shown. query sets already_load_tab_one or
				// already_load_tab_two, so later swipes keep the loaded rows.
				if(!already_load_tab_one)
					reloadTab();
				
				updateTabButtonColors();
				
				// Without view permission the add and more buttons are hidden and the empty view
				// is shown. break skips the button set-up below.
				if(!BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)){
					titleBar.setBtnRightSecond(false);
					titleBar.setBtnRightThird(false);
					setNoData(true);
					break;
				}
				
				if(BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT))
				{
					titleBar.setBtnRightSecond(true);
					titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener() {
						public void onClick(View v) {

							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
								return;
							}
							
							Intent intent = new Intent();
							intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
							intent.putExtra("is_custom", isCustomTab);
							startActivity(intent);
						}
					},"新增客户");
				}
				else
					titleBar.setBtnRightSecond(false);
				
				titleBar.setBtnRightThird(true);
				break;
			case 1:
				isCustomTab = false;
				setCurrentTabIndex(1);
				customSelectIcon.setVisibility(View.GONE);
				supplierSelectIcon.setVisibility(View.VISIBLE);
				stopSearchDropDown.setLabel("显示停用供应商");
				((TextView)secondaryMenuView.findViewById(R.id.tv_class_label)).setText("供应商分类");
				((TextView)secondaryMenuView.findViewById(R.id.title)).setText("筛选供应商");
				secondaryMenuView.findViewById(R.id.business_user).setVisibility(View.GONE);
				// The customer-level filter is never offered for suppliers. The business-user row
				// is also hidden on this page.
				customLevelDropDown.setVisibility(View.GONE);
				if(!already_load_tab_two)
					reloadTab();
				updateTabButtonColors();
				
				if(!BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)){
					titleBar.setBtnRightSecond(false);
					titleBar.setBtnRightThird(false);
					setNoData(true);
					break;
				}
				
				if(BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT))
				{
					titleBar.setBtnRightSecond(true);
					titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener() {
						public void onClick(View v) {

							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
								return;
							}
							
							Intent intent = new Intent();
							intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
							intent.putExtra("is_custom", isCustomTab);
							startActivity(intent);
						}
					},"新增供应商");
					
				}
				else
					titleBar.setBtnRightSecond(false);
				
				titleBar.setBtnRightThird(true);
				
				break;
			}			
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	}
	
	/**
	 * Used by the drawer's clear button. It resets every drawer filter, including branch, level
	 * and business user, but leaves searchKey and searchType as they are.
	 */
	private void clearFilters()
	{
		((SearchDropDownView)secondaryMenuView.findViewById(R.id.stop_search)).setText("0");
		((SearchDropDownView)secondaryMenuView.findViewById(R.id.share_state)).setText("", "全部");
		
		((SearchDropDownView)secondaryMenuView.findViewById(R.id.branch)).setText("", "");
		((SearchDropDownView)secondaryMenuView.findViewById(R.id.custom_level)).setText("", "全部");
		((SearchDropDownView)secondaryMenuView.findViewById(R.id.business_user)).setText("", "全部");
		
		classId = "";
		((TextView)secondaryMenuView.findViewById(R.id.client_class)).setText("全部");
	}
	
	@Override
	public void onRestart()
	{
		// Runs before onResume, and clearing the flag here means a restart reloads only once.
		// queryIOState is called on every restart.
		if(isRunReloadOnce)
		{
			isRunReloadOnce = false;
			reLoad();
		}
		queryIOState();
		
		super.onRestart();
	}
	
	private void updateTabButtonColors()
	{

			if(isCustomTab)
			{
				((Button)findViewById(R.id.custom_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
				((Button)findViewById(R.id.supplier_btn)).setTextColor(getResources().getColor(R.color.black));
			
			}else{
				((Button)findViewById(R.id.custom_btn)).setTextColor(getResources().getColor(R.color.black));
				((Button)findViewById(R.id.supplier_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			
				
			}
	}
	
	
	/**
	 * Tab change: resets the base tab state and the keyword and drawer filters, reloads if
	 * permitted, then rebuilds the third title button, whose form depends on the tab.
	 */
	private void reloadTab() {
		resetTabState();
		
		resetFilters();
		
		if(isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		}
		else if(!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		}
		else
			reLoad();
		
		
		initRightButtons();
	}

	@Override
	public void query() {
		// Collects every filter from the drawer views and the sort fields, then asks the business
		// layer for one page (PageMiddleSize rows) of the current tab. The answer arrives later in
		// handle. A JSONException only prints its trace, and super.query still runs.
		try {
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			
			String shareState =((SearchDropDownView)secondaryMenuView.findViewById(R.id.share_state)).getSelectValue();
			String isShowStop = stopSearchDropDown.getText();
			
			String sortName = "";
			String sortOrder="";
			String salesMenId =((SearchDropDownView)secondaryMenuView.findViewById(R.id.business_user)).getSelectValue();
			// Sort priority is creation date, then code, then name, picking the first value that
			// is not empty. For example, state ["", "asc", ""] sorts by ClientCode or SupplierCode
			// ascending. If all three are empty, sortName and sortOrder stay empty.
			if(StringUtil.isStringNotEmpty(this.sortOrder))
			{
				sortName = "CreateDate";
				sortOrder = this.sortOrder;
			}else if(StringUtil.isStringNotEmpty(rankCodeValue))
			{
				sortName = isCustomTab?"ClientCode":"SupplierCode";
				sortOrder = rankCodeValue;
			}else if(StringUtil.isStringNotEmpty(rankNameValue))
			{
				sortOrder = rankNameValue;
				sortName = isCustomTab?"ClientName":"SupplierName";
			}
			
			String branchId=((SearchDropDownView)secondaryMenuView.findViewById(R.id.branch)).getSelectValue();
			String customLevel=((SearchDropDownView)secondaryMenuView.findViewById(R.id.custom_level)).getSelectValue();
			
			String search_branchId = "";
			
			// Users who are neither admin nor at the head branch are limited to their own branch
			// through search_branchId. For those users that happens even when the branch filter is
			// blank.
			if(!UserLoginInfo.getInstances().getIsAdmin() && !UserLoginInfo.getInstances().getIsSysBranch())//如果不是管理员且不是总部，则只查询同分店的文件
				search_branchId = UserLoginInfo.getInstances().getBranchId();
			
			if(isCustomTab){
				currentTabType = "1";
				already_load_tab_one = true;
				customBusiness.queryCustom("0", branchId, search_branchId, "", "", shareState, searchType, searchKey, classId, "", "", "", "", "", "", "", contactId, sobId, curPageIndex_one, APPConstants.PageMiddleSize, "", "", isShowStop, sortName, sortOrder, customLevel, "", salesMenId, "", true);
			}else{
				already_load_tab_two = true;
				currentTabType = "2";
				supplierBusiness.querySupplier(branchId, search_branchId, "", "", shareState, searchType, searchKey, classId, "", "", "", "", "", contactId, sobId, curPageIndex_two, APPConstants.PageMiddleSize, "", "", isShowStop, sortName, sortOrder);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.query();
	}
	@Override
	public int getLayout() {
		return R.layout.activity_custom_supplier_list;
	}
	
	
	/**
	 * Sends one amount request per returned row, taking the id and name with the customer keys for
	 * Type "1" or the supplier keys for Type "2". Each answer comes back separately to handle as
	 * ACT_ReceivePay_QueryReceivePayByCSId.
	 */
	private void queryReceivePayForItems(JSONArray outjsons,String Type) throws JSONException
	{
		int size =  outjsons.length();
		for(int i=0;i<size;i++)
		{
			JSONObject item = outjsons.getJSONObject(i);
			String csId = "";
			String cusName = "";
			if("1".equals(Type)){
				csId = item.getString(CustomListDataAdapter.PARAM_CustomId);
				cusName = item.getString(CustomListDataAdapter.PARAM_CustomName);
			}
			else{
				csId = item.getString(SupplierListDataAdapter.PARAM_SupplierId);
				cusName = item.getString(SupplierListDataAdapter.PARAM_SupplierName);
			}
			financeBusiness.queryReceivePayByCSId(csId,Type,cusName);
		}
	}
	
	@Override
	public void handle(Object data,MessageType messageType) {
		try{
			if(data instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData) data;
				
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("CustomBusiness.QueryCustom".equals(busiData.getActionName()))
					{
						isSearching = false;
						// A customer list answer is used only while currentTabType is "1". An
						// answer that arrives after the user moved to the supplier tab is dropped,
						// so it cannot fill the wrong list.
						if("1".equals(currentTabType))
						{
							addData(busiData, "");
							
							if(slidingMenu.isMenuShowing()){
								slidingMenu.toggle();
							}
							
							queryReceivePayForItems(busiData.getData().getJSONArray(BusinessData.PARAM_DATA),"1");
						}
					}
					else if(SupplierBusiness.ACT_QuerySupplier.equals(busiData.getActionName()))
					{
						if("2".equals(currentTabType))
						{
							addData(busiData, "");
							if(slidingMenu.isMenuShowing()){
								slidingMenu.toggle();
							}
							queryReceivePayForItems(busiData.getData().getJSONArray(BusinessData.PARAM_DATA),"2");
						}
					}
					else if("CustomBusiness.stopCustom".equals(busiData.getActionName()))
					{
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}else if(SupplierBusiness.ACT_StopSupplier.equals(busiData.getActionName()))
					{
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}else if("ACT_ReceivePay_QueryReceivePayByCSId".equals(busiData.getActionName())){
						JSONObject item = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						String csId = item.getString("CSId");
						if("1".equals(item.getString("Type"))){
							// Finds the row whose customer id matches CSId, ignoring case, and
							// copies in the receivable string. Only the first match is updated,
							// and a CSId with no matching row changes nothing.
							int length = listData_one.size();
							for(int i=0;i<length;i++){
								if(listData_one.get(i).containsKey(CustomListDataAdapter.PARAM_CustomId)){
									if(csId.toLowerCase().equals(listData_one.get(i).get(CustomListDataAdapter.PARAM_CustomId).toString().toLowerCase())){
										listData_one.get(i).put(CustomListDataAdapter.PARAM_ReceivablesStr,item.getString(CustomListDataAdapter.PARAM_ReceivablesStr));
										adapter_one.notifyDataSetChanged();
										break;
									}
								}
							}
						}else{
							int length = listData_two.size();
							for(int i=0;i<length;i++){
								if(listData_two.get(i).containsKey(CustomListDataAdapter.PARAM_SupplierId)){
									if(csId.toLowerCase().equals(listData_two.get(i).get(CustomListDataAdapter.PARAM_SupplierId).toString().toLowerCase())){
										listData_two.get(i).put(SupplierListDataAdapter.PARAM_PayablesStr, item.getString(SupplierListDataAdapter.PARAM_PayablesStr));
										adapter_two.notifyDataSetChanged();
										break;
									}
								}
							}
						}
					}else if(IntegralBusiness.ACT_PointSign.equals(busiData.getActionName())){
						// A successful sign-in hides the sign button, stores the answer under
						// SignKey and asks for this month's sign days. That answer then goes
						// through checkIsSign.
						JSONObject item = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						AndroidUtil.showToast("签到成功！积分+"+item.getString("LastDatePoints"));
						btn_sign.setVisibility(View.GONE);
						btn_sign.setClickable(false);
						integralBusiness.queryPointCurrentMonthSignDaysList();
						BusiUtil.setSharedPreferencesValue(CustomSupplierListActivity.this, SignKey, item.toString());
					}else if(IntegralBusiness.ACT_PointCurrentMonthSignDaysList.equals(busiData.getActionName())){
						JSONObject item = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						BusiUtil.setSharedPreferencesValue(CustomSupplierListActivity.this, CurrentMonthKey, item.getString("MonthSignDays"));
						checkIsSign(item.getString("MonthSignDays"));
					}
				}
				else {
					// A list query that failed with TimeOutCode gets a confirm dialog. Its OK
					// button only shows the current tab's list again in place of the empty view,
					// and Cancel does nothing.
					if((
							"CustomBusiness.QueryCustom".equals(busiData.getActionName())
							|| SupplierBusiness.ACT_QuerySupplier.equals(busiData.getActionName())
							) && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState)))//超时后的查询
					{
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", 
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										if(isCustomTab)
										{
											mPullDownView_one.setVisibility(View.VISIBLE);
											llNoDataRoot_one.setVisibility(View.GONE);
										}
										else
										{
											mPullDownView_two.setVisibility(View.VISIBLE);
											llNoDataRoot_two.setVisibility(View.GONE);
										}
									}
								}, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										
									}
								});
					}
					else if(!busiData.getActionName().equals("ACT_ReceivePay_QueryReceivePayByCSId")) {
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		super.handle(data,messageType);
	}

	/**
	 * Builds a new adapter over the current tab's row list each time it is called, so isCustomTab
	 * must already name the wanted tab.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		if(isCustomTab)
			return new CustomListDataAdapter(this, listData_one);
		else
			return	new SupplierListDataAdapter(this, listData_two);
	}
	@Override
	public void initListItemKey() {
		if(isCustomTab)
		{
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
			listItemKey_one.add(CustomListDataAdapter.PARAM_TemporaryClient);
		}else{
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
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		try {
			// Taps are ignored while the list is refreshing, and a position past the loaded rows
			// returns at once. Any exception while reading a row is swallowed.
			if(!getIsRefreshing())
			{
			
				Intent intent = new Intent();
				Object csId = "";
				String TotalAmt = "";
				String branchId = "";
				if(isCustomTab)
				{
					if(position>=listData_one.size())
						return;
					
					csId = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomId);
					branchId = listData_one.get(position).get(CustomListDataAdapter.PARAM_BranchId).toString();
					TotalAmt = listData_one.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
					
					// A row from another branch opens read-only (CanOperate false), unless the
					// user is at the head branch.
					if(!branchId.equals(UserLoginInfo.getInstances().getBranchId())
							&& !UserLoginInfo.getInstances().getIsSysBranch())
						intent.putExtra("CanOperate", false);
					
					// A TemporaryClient key is passed on as it stands, or as "0" if it is empty. A
					// row without the key sends no extra.
					if(listData_one.get(position).containsKey("TemporaryClient")) {
						if(StringUtil.isStringNotEmpty(listData_one.get(position).get("TemporaryClient").toString()))
							intent.putExtra("TemporaryClient", listData_one.get(position).get("TemporaryClient").toString());
						else
							intent.putExtra("TemporaryClient", "0");
					}
					
				}else{
					if(position>=listData_two.size())
						return;
					
					branchId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_BranchId).toString();
					TotalAmt = listData_two.get(position).get(SupplierListDataAdapter.PARAM_PayablesStr).toString();
					
					if(!branchId.equals(UserLoginInfo.getInstances().getBranchId())
							&& !UserLoginInfo.getInstances().getIsSysBranch())
						intent.putExtra("CanOperate", false);
					
					csId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierId);
				}
				
				intent.setAction(WiseActions.CustomSupplierDetail_Action);
				
				intent.putExtra("CSId", csId.toString());
				intent.putExtra("TotalAmt", TotalAmt);
				intent.putExtra("is_custom", isCustomTab);
				startActivity(intent);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Used on tab change. Unlike clearFilters, it also empties searchKey but keeps the branch,
	 * level and business-user choices.
	 */
	private void resetFilters()
	{
		classId = "";
		searchKey = "";
		((SearchDropDownView)secondaryMenuView.findViewById(R.id.share_state)).setText("", "全部");
		((SearchDropDownView)secondaryMenuView.findViewById(R.id.stop_search)).setText("0");
		
		((TextView)secondaryMenuView.findViewById(R.id.client_class)).setText("全部");
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) { 
		// The long press is consumed (returns true) even when no pad appears. false is returned
		// only for an out-of-range position or an exception.
		boolean flag = true;
		try {
			
			if(!getIsRefreshing())
			{
				String csId = "";
				String clientTel = "";
				String ClientLink = "";
				String customName = "";
				String totalAmt = "";
				String branchId = "";
				String isShared = "";
				String customState = "";
				String temporaryClient = "";
				
				if(isCustomTab)
				{
					if(position>=listData_one.size())
						return false;
					csId = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomId).toString();
					clientTel = listData_one.get(position).get(CustomListDataAdapter.PARAM_ClientTel).toString();
					ClientLink = listData_one.get(position).get(CustomListDataAdapter.PARAM_ClientLink).toString();
					customName = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomName).toString();
					totalAmt = listData_one.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
					isShared = listData_one.get(position).get(CustomListDataAdapter.PARAM_IsShared).toString();
					branchId = listData_one.get(position).get(CustomListDataAdapter.PARAM_BranchId).toString();
					customState = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomState).toString();
					temporaryClient = listData_one.get(position).get("TemporaryClient").toString();
					// The pad is skipped when the row has no phone number and the user has neither
					// edit permission nor permission to add a receipt (a payment on the supplier
					// tab).
					if(StringUtil.isStringEmpty(clientTel)
							&& !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)
							&& !BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_ADD)
							)
						flag=false;
				}else{
					if(position>=listData_two.size())
						return false;
					
					csId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierId).toString();
					clientTel = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierTel).toString();
					customName = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierName).toString();
					totalAmt = listData_two.get(position).get(SupplierListDataAdapter.PARAM_PayablesStr).toString();
					isShared = listData_two.get(position).get(SupplierListDataAdapter.PARAM_IsShared).toString();
					branchId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_BranchId).toString();
					customState = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierState).toString();
					if(StringUtil.isStringEmpty(clientTel)
							&& !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)
							&& !BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_ADD)
							)
						flag=false;
				}
				if(flag){
					showContextPad(ClientLink, csId, clientTel, customName, totalAmt, branchId, isShared, customState,temporaryClient);
				}
			}
			
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Counts the optional pad buttons. Cancel is not counted, so a pad that would hold only Cancel
	 * is never shown.
	 */
	private int contentPadButtonCount = 0;
	/**
	 * Builds the long-press action pad from the row's values, adding a button only for each action
	 * the user may take. It then adds the pad as a bottom window. Every button's handler hides the
	 * pad and clears contentPadShowing itself, so onKeyDown stays correct.
	 */
	public void showContextPad(final String ClientLink,final String customId,final String clientTel,final String customName,final String totalAmt,
			final String branchId,final String isShared,final String customState,final String temporaryClient){
		
		contentPad = new ContentPad(this);
		contentPadButtonCount = 0;
		
		if(StringUtil.isStringNotEmpty(clientTel)){
			contentPadButtonCount++;
			contentPad.addButton("拨打电话",R.drawable.btn_select_photo,new OnClickListener(){
				@Override
				public void onClick(View v) {
					contentPad.hidden();
					contentPadShowing = false;
					// ACTION_CALL dials at once instead of opening the dialer with the number.
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + clientTel));
					startActivity(intent);
				}
			},R.color.white);
		}
		
		if(BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)
				&& 2 != BusiUtil.getProductType()){
			contentPadButtonCount++;
			contentPad.addButton(isCustomTab?"新增销售":"新增进货",R.drawable.btn_select_photo,new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
						return;
					}
					
					// State "1" marks a stopped record, and sales, purchases, receipts and
					// payments are refused for it.
					if(customState.equals("1")){
						if(isCustomTab)
							AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.client_stop_tip1),Toast.LENGTH_SHORT);
						else
							AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.supplier_stop_tip3),Toast.LENGTH_SHORT);
						return;
					}
					else{
						Intent intent = new Intent();
						if(isCustomTab)
						{
							intent.setAction(WiseActions.SaleAdd_Action);
							intent.putExtra("CustomId", customId);
							intent.putExtra("CustomName", customName);
							intent.putExtra("ClientLink", ClientLink);
							intent.putExtra("ClientTel", clientTel);
						}else{
							intent.setAction(WiseActions.BuyAdd_Action);
							intent.putExtra("SupplierId", customId);
							intent.putExtra("SupplierName", customName);
						}
						// Users at the head branch book the sale or purchase under the row's
						// branch. Everyone else books it under their own branch.
						intent.putExtra("BranchId", UserLoginInfo.getInstances().getIsSysBranch()?branchId:UserLoginInfo.getInstances().getBranchId());
						intent.putExtra("IsShare", isShared);
						startActivity(intent);
					}
					contentPad.hidden();
					contentPadShowing = false;
				}
			},R.color.white);
		}
		
		if(isCustomTab && BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC)){
			contentPadButtonCount++;
			contentPad.addButton("收款",R.drawable.btn_select_photo,new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
						return;
					}
					
					// Receipts and payments need the per-user online preference, which is true by
					// default.
					if(!BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true))
					{
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.notOnline_pattern),Toast.LENGTH_SHORT);
						return;
					}
					
					if(customState.equals("1")) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.client_stop_tip2),Toast.LENGTH_SHORT);
						return;
					}
					else{
						Intent intent = new Intent();
						intent.setAction(WiseActions.ReceivePayAdd_Action);
						intent.putExtra("is_pay", false);
						intent.putExtra("ContactName", customName);
						intent.putExtra("CSId", customId);
						intent.putExtra("TotalAmt", totalAmt);
						intent.putExtra("BranchId", branchId);
						intent.putExtra("IsFromContact", true);
						intent.putExtra("IsNotShare", isShared.equals("0"));//是否未共享
						baseAct.startActivity(intent);
					}
					contentPad.hidden();
					contentPadShowing = false;
				}
			},R.color.white);
		}
		
		if(!isCustomTab && BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY)){
			contentPadButtonCount++;
			contentPad.addButton("付款",R.drawable.btn_select_photo,new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
						return;
					}
					if(!BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true)){
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.notOnline_pattern),Toast.LENGTH_SHORT);
						return;
					}
					if(customState.equals("1")) {
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.supplier_stop_tip4),Toast.LENGTH_SHORT);
						return;
					}
					else{
						Intent intent = new Intent();
						intent.setAction(WiseActions.ReceivePayAdd_Action);
						intent.putExtra("is_pay", true);
						intent.putExtra("ContactName", customName);
						intent.putExtra("CSId", customId);
						intent.putExtra("TotalAmt", totalAmt);
						intent.putExtra("BranchId", branchId);
						intent.putExtra("IsFromContact", true);
						intent.putExtra("IsNotShare", isShared.equals("0"));//是否未共享
						baseAct.startActivity(intent);
					}
					contentPad.hidden();
					contentPadShowing = false;
				}
			},R.color.white);
		}
		// The stop button needs delete permission for the tab. In product type 1 it is also
		// withheld when the record is shared ("1"), the user is not at the head branch and the row
		// belongs to another branch. For example, a shared row from branch B seen by a branch-A
		// user gets no button.
		final boolean deleteCustomFlag = isCustomTab && BusiUtil.getPermByMenuId(customMenuId,BusiUtil.PERM_DELETE) && !(1 == BusiUtil.getProductType() && ("1".equals(isShared) && !UserLoginInfo.getInstances().getIsSysBranch() && !branchId.equals(UserLoginInfo.getInstances().getBranchId())));
		final boolean deleteSupplierFlag = !isCustomTab && BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_DELETE) && !(1 == BusiUtil.getProductType() && ("1".equals(isShared) && !UserLoginInfo.getInstances().getIsSysBranch() && !branchId.equals(UserLoginInfo.getInstances().getBranchId())));
		if(deleteCustomFlag){
			contentPadButtonCount++;
			// For state "1" the label is 启用 and the tap sends "0". For "0" or empty the label is
			// 停用 and the tap sends "1". The delete icon is used unless the record is already
			// stopped.
			contentPad.addButton(customState.equals("1")?"启用":"停用",(customState.equals("0") || StringUtil.isStringEmpty(customState))?R.drawable.btn_select_delete:R.drawable.btn_select_nable,new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					if(!BusiUtil.isOnlinePattern())
					{
						showToastMessage(getString(R.string.notOnline_pattern));
						return;
					}
					
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
						return;
					}
					
					// Temporary clients marked "1" or "2" cannot be stopped while they are still
					// active ("0"). Each case has its own message.
					if(temporaryClient.equals("1") && customState.equals("0"))
					{
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.temp_client_stop),Toast.LENGTH_SHORT);
						return;
					}
					
					if(temporaryClient.equals("2") && customState.equals("0"))
					{
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.sale_client_stop),Toast.LENGTH_SHORT);
						return;
					}
					
					// Stopping also needs PERM_STOP. The reply in handle shows the server message
					// and reloads the list.
					if(BusiUtil.getPermByMenuId(customMenuId,BusiUtil.PERM_STOP))
					{
						contentPad.hidden();
						contentPadShowing = false;
						
						try {
							if(isCustomTab)
								customBusiness.stopCustom(customState.equals("1")?"0":"1", customId);
							else
								supplierBusiness.stopSupplier(customState.equals("1")?"0":"1", customId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.no_perm_stop), Toast.LENGTH_LONG);
					
				}
			},R.color.white);
		}
		
		if(deleteSupplierFlag){
			contentPadButtonCount++;
			contentPad.addButton(customState.equals("1")?"启用":"停用",(customState.equals("0") || StringUtil.isStringEmpty(customState))?R.drawable.btn_select_delete:R.drawable.btn_select_nable,new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					if(!BusiUtil.isOnlinePattern())
					{
						showToastMessage(getString(R.string.notOnline_pattern));
						return;
					}
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
						return;
					}
					if(BusiUtil.getPermByMenuId(supplierMenuId,BusiUtil.PERM_STOP))
					{
						contentPad.hidden();
						contentPadShowing = false;
						
						try {
							if(isCustomTab)
								customBusiness.stopCustom(customState.equals("1")?"0":"1", customId);
							else
								supplierBusiness.stopSupplier(customState.equals("1")?"0":"1", customId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else
						AndroidUtil.showToastMessage(CustomSupplierListActivity.this, getString(R.string.no_perm_stop), Toast.LENGTH_LONG);
				}
			},R.color.white);
		}
		
		contentPad.addButton("取消",R.drawable.btn_cancel,new OnClickListener(){
			@Override
			public void onClick(View v) {
				contentPad.hidden();
				contentPadShowing = false;
			}
		},R.color.text_color_two);
		
		// The pad is added to the WindowManager as an application panel that cannot take focus,
		// filling the width at the bottom of the screen. Its backdrop alpha is 140 of 255, so the
		// list shows through.
		if(contentPadButtonCount>0){
			contextPadView = contentPad.setup();
			runOnUiThread(new Runnable() {
		        public void run() {
		            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
		                    WindowManager.LayoutParams.MATCH_PARENT,
		                    WindowManager.LayoutParams.MATCH_PARENT,
		                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
		                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		                    PixelFormat.RGBA_8888
		                    );
		            layoutParams.gravity = Gravity.BOTTOM;
		            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		            
		            contextPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
					wm.addView(contextPadView, layoutParams);
		        }
		    });
			contentPadShowing = true;
			contentPad.setOutsideTouchEnable(true);
		}
	}
	
	private View contextPadView;//弹出面板
	private ContentPad contentPad = null;
	private boolean contentPadShowing = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//点击了返回键
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
				return true;
			}
			else if(contentPadShowing) {
				contentPad.hidden();
				contentPadShowing = false;
				return true;
			}
			else if(titleBar.getSearchIsShow()) {
				titleBar.hideSearch();
				return true;
			}
			else {
				if(UserLoginInfo.getInstances().getIsAdmin()  
						&& 51 != BusiUtil.getProductType()
						&& !getIntent().hasExtra("isFromMenu")
						)
					exitApp();
				else {
					finish();
				}
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * True for 2000 ms after the first back press. exitHandler's delayed message sets it back to
	 * false, and a second press before then exits.
	 */
	private boolean exitPending = false;
	Handler exitHandler  = new Handler() {
        public void handleMessage(Message msg) {
			super.handleMessage(msg);
			exitPending = false;
       }
	};
	private void exitApp() {
		if(!exitPending){
			exitPending = true;
			Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
			toast.show();
			exitHandler.sendEmptyMessageDelayed(0, 2000);
		}else{
			// Exit clears the login flag and the local database, goes to the home screen, finishes
			// every activity in activityList and ends the process.
			isLogin = false;
			saveContent("false", "hasLogin");
			DBHelper.clearDB();
            //退出之前，返回到桌面
            Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);    
            startActivity(intent);
            
            for(int i=0;i<activityList.size();i++)
            {
            	activityList.get(i).finish();
            }
            System.exit(0);
		}
	}
	
	/**
	 * Shows either the list or the empty view of the current tab. isCustomTab picks which tab's
	 * pair is toggled.
	 */
	@Override
	public void setNoData(boolean isNoDataView)
	{
		if(isNoDataView)
		{
			if(isCustomTab)
			{
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
			}else{
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);
				
			}
		}
		else
		{
			if(isCustomTab)
			{
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			}
			else
			{
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.custom_btn)
		{
			curentTabIndex = 0;
			isCustomTab = true;
			
			customSelectIcon.setVisibility(View.VISIBLE);
			supplierSelectIcon.setVisibility(View.GONE);
			reloadTab();
			setCurrentTabIndex(0);
			this.searchType = "1";
			titleBar.setTitle("慧管客");
			updateTabButtonColors();
			tabPager.setCurrentItem(curentTabIndex);
		}
		else if(viewId == R.id.supplier_btn)
		{
			curentTabIndex = 1;
			isCustomTab = false;
			customSelectIcon.setVisibility(View.GONE);
			supplierSelectIcon.setVisibility(View.VISIBLE);
			reloadTab();
			this.searchType = "1";
			titleBar.setTitle("慧管客");
			setCurrentTabIndex(1);
			updateTabButtonColors();
			tabPager.setCurrentItem(curentTabIndex);
		}
		else if(viewId == R.id.clear_btn)
		{
			clearFilters();
		}
	}
	
    @Override
	protected void onResume() {
        // The shake listener is registered for the accelerometer only while the activity is
        // visible, and onStop removes it.
        super.onResume();
        if(sensorManager!=null)
        {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        
        // Covers a resume without a restart. After onRestart the flag is already false, so the
        // list is not loaded twice.
        if(isRunReloadOnce)
        {
        	reLoad();
        }
    }
    
    @Override
	protected void onStop() {
        super.onStop();
        if(sensorManager!=null)
            sensorManager.unregisterListener(sensorEventListener);
    }
    
    //震动后触发的动作
    public void shakeAction() {
   	 Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Supplier_List);
        startActivity(intent);
	}
    
    @Override
    public void finish()
    {
    	super.finish();
	    // Admins switch screens without a transition animation.
	    if(UserLoginInfo.getInstances().getIsAdmin())
	      this.overridePendingTransition(0, 0);
    }
    
	/**
	 * Builds the two-sided menu used for admins: the main menu on the left, the filter drawer on
	 * the right, opened by edge touch, with a 0.35 fade. Closing either side hides the soft
	 * keyboard.
	 */
	public SlidingMenu initSlidingMenu()
	{
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(R.dimen.main_slidingmenu_offset);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.main_sliding_menu);
		
		slidingMenu.setSecondaryMenu(R.layout.sliding_custom_supplier_list_menu);

		slidingMenu.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
		slidingMenu.setOnClosedListener(new OnClosedListener() {
			
			@Override
			public void onClosed() {
				AndroidUtil.hideSoftInputFromWindow(CustomSupplierListActivity.this);
			}
		});

		return slidingMenu;
	}
    
	@Override
	public void onDestroy()
	{
		syncTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * 填充离线数据记录数
	 */
	private void updateOfflineCount()
	{
		// The badge shows the offline record count (logs excluded). For example, 0 hides it, 5
		// uses the one-digit background, 42 the wider one, and 150 or more is shown as 99+.
		int count = DBHelper.getOffLineDataCountExLogs();

		TextView dataNumView = (TextView) menuView.findViewById(R.id.data_num);
		dataNumView.setText(String.format(Locale.getDefault(),"%d",count));
		if(count <= 0)
			dataNumView.setVisibility(View.GONE);
		else if(count > 0 && count < 10){
			dataNumView.setVisibility(View.VISIBLE);
			dataNumView.setBackgroundResource(R.drawable.one_num_bg);
		}
		else if(count >= 10 && count <100){
			dataNumView.setVisibility(View.VISIBLE);
			dataNumView.setBackgroundResource(R.drawable.more_num_bg);
		}
		else{
			dataNumView.setVisibility(View.VISIBLE);
			dataNumView.setBackgroundResource(R.drawable.more_num_bg);
			dataNumView.setText("99+");
		}
		
		((TextView)menuView.findViewById(R.id.success_time)).setText(AndroidUtil.getUpdateDBTime());
	}
	
    public void showActivitySlideMenu() {
    	try {
			// The invite entry is shown only when the stored flag is set, with its title read from
			// the stored JSON. A JSONException just prints its trace and skips the advert check
			// below.
			if(BusiUtil.getSharedPreferencesValue(this,"IsShowActivitySlideMenu",false)) {
				menuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
				JSONObject jo = new JSONObject(BusiUtil.getSharedPreferencesValue(this,"ActivitySlideMenuData"));
				((TextView)menuView.findViewById(R.id.main_sliding_menu_invite_texttitle)).setText(BusiUtil.getValue(jo, "ActivityTitle"));
				if (BusiUtil.getSharedPreferencesValue(this,"IsShowedRedDotSlideMenuInvite"+ suffix,false)) {
					menuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
				} else {
					menuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
				}
			} else {
				menuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
			}

			if(StringUtil.isStringNotEmpty(adImageUrl)) {
				menuView.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
   
    @Override
    protected void setCompareIcon() {
    	((ImageView)menuView.findViewById(R.id.logo)).setImageBitmap((AndroidUtil.getIcon(this,this)));
    }
    
    @Override
    protected void onChangeToOfflineMode()
    {
    	// The title bar is refreshed before the base class changes mode, in both directions.
    	titleBar.setTopView();
    	super.onChangeToOfflineMode();
    }
    
    @Override
    protected void onChangeToOnlineMode()
    {
    	titleBar.setTopView();
    	super.onChangeToOnlineMode();
    }
    @Override
    protected boolean checkIsSign(String monthSignDays){
    	boolean boo = false;
		 if(StringUtil.isStringNotEmpty(monthSignDays)){
			 String[] dates = monthSignDays.split(",");
			 for(int i=0;i<dates.length;i++){
				 if(StringUtil.isStringNotEmpty(dates[i])){
					 LogUtil.w(logTag, "DateUtil.getNowDay():"+DateUtil.getNowDay()+"StringUtil.StringToInt(dates[i]):"+StringUtil.StringToInt(dates[i]));
					 if(DateUtil.getNowDay() == StringUtil.StringToInt(dates[i])){
						 if(btn_sign!=null)
						 {
						 btn_sign.setVisibility(View.GONE);
						 btn_sign.setClickable(false);
						 }
						 boo = true;
						 break;
					 } 
				 }
			 }
		 }
		 return boo;
    }
    /**
     * Packs the current filter and sort state into the JSON that onRelateSaleClick sends to the
     * relate screen. The name and code fields are always ClientName and ClientCode, because that
     * action is offered only on the customer tab. It also carries the display text of the level
     * and business-user choices next to their ids.
     */
    private JSONObject buildQueryCondition() {
    	JSONObject jsonObject = new JSONObject();
    	String shareState =((SearchDropDownView)secondaryMenuView.findViewById(R.id.share_state)).getSelectValue();
		String isShowStop = stopSearchDropDown.getText();
		
		String sortName = "";
		String sortOrder="";
		if(StringUtil.isStringNotEmpty(this.sortOrder))
		{
			sortName = "CreateDate";
			sortOrder = this.sortOrder;
		}else if(StringUtil.isStringNotEmpty(rankCodeValue))
		{
			sortName = "ClientCode";
			sortOrder = rankCodeValue;
		}else if(StringUtil.isStringNotEmpty(rankNameValue))
		{
			sortName = "ClientName";
			sortOrder = rankNameValue;
		}
		
		String branchId=((SearchDropDownView)secondaryMenuView.findViewById(R.id.branch)).getSelectValue();
		String customLevel=((SearchDropDownView)secondaryMenuView.findViewById(R.id.custom_level)).getSelectValue();
		String customLevelStr = ((SearchDropDownView)secondaryMenuView.findViewById(R.id.custom_level)).getText();
		String businessMen = ((SearchDropDownView)secondaryMenuView.findViewById(R.id.business_user)).getSelectValue();
		String businessMenStr = ((SearchDropDownView)secondaryMenuView.findViewById(R.id.business_user)).getText();
		
				
		try {
			jsonObject.put("code", "");
			jsonObject.put("name", "");
			jsonObject.put("link", "");
			jsonObject.put("tel", "");
			jsonObject.put("remark", "");
			jsonObject.put("share", shareState);
			jsonObject.put("isShowStop", isShowStop);
			jsonObject.put("SortName", sortName);
			jsonObject.put("SortOrder", sortOrder);
			jsonObject.put("branchId", branchId);
			jsonObject.put("customLevel", customLevel);
			jsonObject.put("customLevelStr", customLevelStr);
			jsonObject.put("businessUser", businessMen);
			jsonObject.put("businessUserStr", businessMenStr);
			jsonObject.put("searchType", searchType);
			jsonObject.put("search_key", searchKey);
			jsonObject.put("internetShop", "");
			jsonObject.put("internetShopStr", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return jsonObject;
    }
}
