/*
 * Shows the customer lists on a two-page screen. Page 0 holds customers waiting for audit and page
 * 1 the customer records; each page has its own list data, page index and loaded flag from the
 * base tab-list activity. The waitTab flag decides which request query sends, which adapter and
 * key list are used and which title-bar buttons appear; it is set by the intent's operateParam,
 * the tab buttons or page swipes. Search text, class, sort and the sliding filter menu feed query,
 * and results come back through handle. For customer rows, handle then sends one receivable lookup
 * per row and patches each row's amount as replies arrive. Long-pressing a customer row opens a
 * bottom pad of actions such as calling, adding a sale, receiving payment or enabling and
 * disabling the customer.
 */
package com.obbedor.wise.seller.order.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchFormEditText;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.CustomListDataAdapter;
import com.obbedor.wise.seller.adapter.CustomNoExamineListDataOrderAdapter;
import com.obbedor.wise.seller.adapter.CustomOrderListDataAdapter;
import com.obbedor.wise.seller.adapter.SupplierListDataAdapter;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.IntegralBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.views.ContentPad;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSupplierOrderListActivity extends BaseTabListActivity implements OnClickListener{

	private TitleBarView titleBar;
	/**
	 * Sends the customer list, audit list and stop requests; their replies come back through
	 * handle.
	 */
	CustomBusiness customBusiness = null;
	SupplierBusiness supplierBusiness = null;
	private SearchFormEditText codeSearch;
	private SearchFormEditText nameSearch;
	private SearchFormEditText linkSearch;
	private SearchFormEditText telSearch;
	private SearchDropDownView stopSearch;
	private SearchDropDownView customLevelView;
	private SearchDropDownView businessUserView;
	private SearchDropDownView internetShopView;
	/**
	 * Sort bar whose state array gives the date, code and name directions read by rankBy.
	 */
	private SelectRank selectRank;
	private String rankState[];
	/**
	 * Date sort direction. Because query checks it first, any non-empty value makes CreateDate the
	 * sort field and the code and name directions are ignored. The default "desc" therefore sorts
	 * by date until SelectRank reports an empty date state.
	 */
	private String sortOrder = "desc";//日期排序（按日期的降序）
	/**
	 * Code sort direction, used only when sortOrder is empty.
	 */
	private String sortCode;//按编码排序方式
	/**
	 * Name sort direction, used only when both sortOrder and sortCode are empty.
	 */
	private String sortName;//按名称排序方式
	/**
	 * Marker icons for the selected page, kept in step by initViews, onPageSelected and onClick.
	 */
	private ImageView waitCustomSelectIcon;
	private ImageView customSelectIcon;

	/**
	 * Receives messages from the shake listener created in onCreate. Only message code 10 acts,
	 * and it is ignored while the help page is open.
	 */
	Handler shakeHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch(msg.what)
    		{
    		case 10:
    			if(!BaseActivity.IsOpenHelpPage)
    				shakeAction();
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    /**
     * Tag for the sign-day log line written in checkIsSign.
     */
    private String logTag = "CustomListActivity";
    
    /**
     * Permission menu id checked for the view, add/edit, audit, delete and stop rights on
     * customers across this screen.
     */
    private String menuId = "120101";
    private String contactMenuId = "120102";
    /**
     * Sends the per-customer receivable lookups started by queryReceivePayList.
     */
    private FinanacialManagementBusiness financeBusiness = null;
    /**
     * True while the wait-for-audit page (index 0) is current. query, getListDataAdapter,
     * initListItemKey, setNoData and both item click handlers branch on it, so it must be updated
     * before any of them run for a new page.
     */
    private boolean waitTab = true;
    /**
     * Customer class chosen in the class picker. It is sent with every query and cleared by
     * resetSearchFields.
     */
    private String classId = "";
    /**
     * Query mode sent with list requests: "1" after a keyword search or page change, "2" after a
     * class pick or after applying the filter menu.
     */
    private String queryMode = "1";
    private String stateFilter="0";
    private View menuView = null;
    private ViewPager viewPager;
    /**
     * Keyword from the title-bar search box, sent with both list queries.
     */
    private String searchValue = "";
    /**
     * Share-state id returned by the picker opened with request code 6.
     */
    private String shareStateId = ""; //共享状态的ID
    /**
     * Records which list the last query asked for: "1" for the audit page, "2" for customers.
     */
    private String tabType = "";
    private boolean isBusy = false;

    /**
     * Clears isBusy whenever it receives any message.
     */
    Handler busyResetHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		isBusy = false;
    	}
    };

	/**
	 * The shake listener is built before initViews so it exists when onResume registers it. The
	 * first query runs directly here, and isRunReloadOnce is cleared so onRestart does not reload
	 * until something sets it again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		
		initViews();
		isRunReloadOnce = false;
		this.query();
	}
	
	// 处理在线模式图标切换
	@Override
	protected void handlePatternIcon() {
		// Runs on the UI thread because it changes views. The red dot shows when the chosen mode
		// and server reachability disagree: online mode with the server unreachable, or offline
		// mode with it reachable. It is hidden when they agree.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(slidingMenu!=null)
				{
					if((BusiUtil.isOnlinePattern() && !JoyinWiseApplication.isServer_can_connection())
							||(!BusiUtil.isOnlinePattern() && JoyinWiseApplication.isServer_can_connection()))
					{
						slidingMenu.findViewById(R.id.iv_online_state_icon_red_dot).setVisibility(View.VISIBLE);
					}else
					{
						slidingMenu.findViewById(R.id.iv_online_state_icon_red_dot).setVisibility(View.GONE);;
					}
				}
			}
		});			  
	}
	
	private void initViews() {
		waitCustomSelectIcon = (ImageView)findViewById(R.id.wait_custom_select);
		customSelectIcon = (ImageView)findViewById(R.id.custom_select);
		// operateParam "Wait_Custom" selects page 0 and "Custom" selects page 1. Any other value
		// leaves waitTab at its default true and does not touch the tab index.
		String operateParam = getIntent().getStringExtra("operateParam");
		if("Wait_Custom".equals(operateParam)){
			waitTab = true;
			waitCustomSelectIcon.setVisibility(View.VISIBLE);
			customSelectIcon.setVisibility(View.GONE);
			setCurrentTabIndex(0);
		}else if("Custom".equals(operateParam)){
			waitTab = false;
			waitCustomSelectIcon.setVisibility(View.GONE);
			customSelectIcon.setVisibility(View.VISIBLE);
			setCurrentTabIndex(1);
			resetTabData();
		}
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// menuView holds every filter control, so it must be set before the findViewById calls on
		// it below and before query first runs.
		slidingMenu = initSlidingMenu(R.layout.custom_supplier_order_list_menu);
		menuView = slidingMenu.getMenu();
		// Without view permission a toast appears and finish is requested, but the rest of this
		// setup still runs in this call.
		if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW))
    	{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
    	}
		supplierBusiness = new SupplierBusiness(CustomSupplierOrderListActivity.this);
		customBusiness = new CustomBusiness(CustomSupplierOrderListActivity.this);
		financeBusiness = new FinanacialManagementBusiness(this);
		
		titleBar.setTitle("客户管理");
		// Product type 1 shows the branch and share-state filters. Other product types hide the
		// branch filter and its top divider line.
		if(1 == BusiUtil.getProductType()){
			menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			menuView.findViewById(R.id.share_state).setVisibility(View.VISIBLE);
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.top_line).setVisibility(View.GONE);
		}
		
		codeSearch = (SearchFormEditText)menuView.findViewById(R.id.code);
		nameSearch = (SearchFormEditText)menuView.findViewById(R.id.name);
		linkSearch = (SearchFormEditText)menuView.findViewById(R.id.link);
		telSearch = (SearchFormEditText)menuView.findViewById(R.id.tel);
		stopSearch = (SearchDropDownView)menuView.findViewById(R.id.stop_search);
		customLevelView = (SearchDropDownView)menuView.findViewById(R.id.custom_level);
		businessUserView = (SearchDropDownView)menuView.findViewById(R.id.business_user);
		internetShopView = (SearchDropDownView)menuView.findViewById(R.id.internet_shop);
		// Each dropdown starts with an empty id and the "全部" label, so no level, shop or
		// salesperson filter is set at first.
		customLevelView.setText("","全部");
		internetShopView.setText("","全部");
		businessUserView.setText("", "全部");
		businessUserView.setIsSelectBusiUser(true);
		if(UserLoginInfo.getInstances().getIsOpenCustomLevel())
			customLevelView.setVisibility(View.VISIBLE);
		else
			customLevelView.setVisibility(View.GONE);
		//兼容模式下隐藏业务员筛选
		if(!BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + 
				APPConstants.IsOnlinePatternKey, true))//离线模式
		{
			// The online-mode flag is read from shared preferences under the lowercased user id
			// plus IsOnlinePatternKey, defaulting to true. When it is false the salesperson filter
			// is hidden.
			businessUserView.setVisibility(View.GONE);
		}
		
		// The title-bar buttons depend on waitTab, so they are built only after it has been
		// decided above.
		initRightButtons();
	}

	/**
	 * Rebuilds the title-bar buttons, sort bar and menu listeners for the current page.
	 * onPageSelected calls it again after every page change so the buttons match waitTab.
	 */
	private void initRightButtons() {
		titleBar.setBtnRightFirst(R.drawable.title_search_btn,new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				// The first right button toggles. With the search bar open it runs the keyword
				// search in query mode "1"; otherwise it opens the search bar with a hint naming
				// the searchable fields.
				if(titleBar.getSearchIsShow())
				{
					searchValue = titleBar.getSearchValue();
					titleBar.setTitle("客户管理");
					queryMode = "1";
					reLoad();
				}
				else
				{
					titleBar.showSearchCondition(true,"名称、联系人、联系电话");
					titleBar.changeFirstLeftButtonFromFirstLevelMenuToNormal();
				}
			}
		}, "搜索往来单位");
		titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				// Search, go and unspecified IME actions all run the keyword search. Returning
				// true consumes every editor action, including other kinds.
				if(arg1 == EditorInfo.IME_ACTION_SEARCH 
						|| arg1 == EditorInfo.IME_ACTION_UNSPECIFIED
						|| arg1 == EditorInfo.IME_ACTION_GO)
				{
					searchValue = titleBar.getSearchValue();
					
					queryMode = "1";
					reLoad();
				}
				return true;
			}
		});
	    
	    // The add-customer button exists only on the customer page. At click time it still checks
	    // add/edit permission and whether the account set may be edited.
	    if(!waitTab){
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View arg0) {
					VdsAgent.onClick(this, arg0);
					if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
						AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
						return;
					}else if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
						return;
					}
					Intent intent = new Intent();
					intent.setClass(CustomSupplierOrderListActivity.this, CustomSupplierOrderDetailActivity.class);
					intent.putExtra("is_custom", true);
					startActivity(intent);
				}
			}, "新增客户");
		}
		
		selectRank = (SelectRank)this.findViewById(R.id.select_rank);
		selectRank.setSpecial();
		
		// Offline mode hides sort item 2 of the SelectRank bar.
		if(!BusiUtil.isOnlinePattern()){
			selectRank.setViewGone(2);
		}
		
		selectRank.setrank(new SelectRank.Rank() {
			
			@Override
			public void rankBy() {
	            // getstate returns the date, code and name directions in that order. query uses
	            // the first non-empty one, so the date entry must be empty for code or name
	            // sorting to take effect.
	            rankState = selectRank.getstate();
	            sortOrder = rankState[0];
	            sortCode = rankState[1];
	            sortName = rankState[2];
	            reLoad();
			}
		});
		
		// Listeners and labels are matched by position: the first opens the class picker with
		// request code 111, the second opens the filter menu.
		List<OnClickListener> clickListeners = new LinkedList<OnClickListener>();
		clickListeners.add(new OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				titleBar.popupWindow.dismiss();
				Intent intent = new Intent();
				intent.setAction(WiseActions.ContactsClassSelectActivity_Action);
				intent.putExtra("ClassId", classId);
				intent.putExtra("ActionType", 111);
				// The picked class returns through onActivityResult, which stores ClassId and
				// reloads in query mode "2".
				startActivityForResult(intent,111);
			}
		});
		clickListeners.add(new OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				titleBar.popupWindow.dismiss();
				slidingMenu.showSecondaryMenu();
			}
		});
		List<String> recStrings = new LinkedList<String>();
		recStrings.add("按分类查看");
		recStrings.add("筛选");
		titleBar.setBtnRightThird(R.drawable.title_more_btn, clickListeners, recStrings, "更多");
		// The audit page hides the sort bar and the second and third buttons. The customer page
		// shows the sort bar and the add button.
		if(!waitTab){
			selectRank.setVisibility(View.VISIBLE);
	    	titleBar.setBtnRightSecond(true);
		}else{
			selectRank.setVisibility(View.GONE);
			titleBar.setBtnRightThird(false);
	    	titleBar.setBtnRightSecond(false);
		}
		
		// Missing view permission removes all three buttons and shows the empty view, whichever
		// page is current.
		if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW)){
			titleBar.setBtnRightFirst(false);
			titleBar.setBtnRightSecond(false);
			titleBar.setBtnRightThird(false);
			setNoData(true);
		}
		// In offline mode the list area starts on its empty view.
		if(!BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + 
				APPConstants.IsOnlinePatternKey, true)){//离线模式
			setNoData(true);
		}
		
		((Button)findViewById(R.id.wait_examine_custom_btn)).setOnClickListener(this);;
		((Button)findViewById(R.id.custom_btn)).setOnClickListener(this);
		// The finish row and its button share menuToggleListener, which closes the filter menu and
		// runs the filtered query. setAddStatesFromChildren lets the row show the button's pressed
		// state.
		LinearLayout llFinishBtn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		llFinishBtn.setOnClickListener(menuToggleListener);
		llFinishBtn.setAddStatesFromChildren(true);
		((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(menuToggleListener);
		
		noOp();
		
		// The clear button only resets the filter controls; it does not reload the list.
		menuView.findViewById(R.id.clear_btn).setOnClickListener(this);
		((SearchDropDownView)menuView.findViewById(R.id.share_state)).setText("", "全部");
		setImmersion();
	}
	
	/**
	 * Routes picker results by request code. Code 6 sets the share state, 2 the branch, 111 or 222
	 * the class (then reloads in mode "2"), 4 with result code 2 the salesperson, 35 the customer
	 * level and 36 the online shop. A null data intent changes nothing here, and super is called
	 * in every case. For example, request 111 with ClassId "A" sets classId to "A" and queryMode
	 * to "2", then reloads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!= null){
			if(6 == requestCode){
				shareStateId = data.getStringExtra("Id");
				String shareStateName = data.getStringExtra("Name");
				((SearchDropDownView)menuView.findViewById(R.id.share_state)).setText(shareStateId, shareStateName);
			}else if(2 == requestCode){
				// The branch, salesperson, level and shop dropdowns change only when an Id extra
				// is present. The share-state dropdown is set even without one.
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(111==requestCode || 222==requestCode){
				classId = data.getStringExtra("ClassId");
				queryMode = "2";
	            reLoad();
			}else if(4 == requestCode &&  2 == resultCode)//选择业务员
			{
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.business_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(35 == requestCode){
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.custom_level)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(36 == requestCode){
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.internet_shop)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds two pages from the same inner-list layout and opens the pager on the tab chosen by
	 * operateParam. The page listener then keeps waitTab and the buttons in step with swipes.
	 */
	@Override
	public void InitViewPager() {
		String operateParam = getIntent().getStringExtra("operateParam");
		if("Wait_Custom".equals(operateParam)){
			setCurrentTabIndex(0);
		}else if("Custom".equals(operateParam)){
			setCurrentTabIndex(1);
		}
		
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
		tabList.add(inflater.inflate(R.layout.custom_supplier_order_inner_list,null));
		tabList.add(inflater.inflate(R.layout.custom_supplier_order_inner_list,null));
		PagerAdapter pagerAdapter = new TabPagerAdapter(tabList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/**
	 * Stores the page index the base class reads; it does not move the pager itself.
	 */
	public void setCurrentTabIndex(int curentTabIndex){
		this.curentTabIndex = curentTabIndex;
	}
	
	/**
	 * Only onPageSelected acts. Each selection resets the query mode to "1", switches waitTab and
	 * the marker icons, loads the page the first time it is shown and rebuilds the title-bar
	 * buttons.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			queryMode = "1";
			titleBar.setTitle("客户管理");
			switch (arg0) {
			case 0:
				waitTab = true;
				setCurrentTabIndex(0);
				waitCustomSelectIcon.setVisibility(View.VISIBLE);
				customSelectIcon.setVisibility(View.GONE);
				
				// query sets already_load_tab_one when it sends the audit request, so returning to
				// a loaded page keeps its list instead of querying again.
				if(!already_load_tab_one){
					resetAndReload();
				}
				noOp();
				initRightButtons();
				break;
			case 1:
				waitTab = false;
				setCurrentTabIndex(1);
				waitCustomSelectIcon.setVisibility(View.GONE);
				customSelectIcon.setVisibility(View.VISIBLE);
				
				//第一次点击本Tab的时候，加载数据
				if(!already_load_tab_two){
					resetAndReload();
				}
				noOp();
				initRightButtons();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Resets every filter control in the menu, including the code, name, contact, phone and remark
	 * text. Unlike resetSearchFields, it leaves classId and the keyword search untouched.
	 */
	private void clearSearchFields() {
		codeSearch.setText("");
		nameSearch.setText("");
		linkSearch.setText("");
		telSearch.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.stop_search)).setText("0");
		((SearchDropDownView) menuView.findViewById(R.id.share_state)).setText("", "全部");
		((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("", "");
		((SearchRemarkEditText) menuView.findViewById(R.id.remark)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.custom_level)).setText("", "全部");
		((SearchDropDownView)menuView.findViewById(R.id.internet_shop)).setText("", "全部");
		((SearchDropDownView)menuView.findViewById(R.id.business_user)).setText("", "全部");
	}
	
	/**
	 * Reloads only when isRunReloadOnce was set, clearing the flag first so that reload happens
	 * once. queryIOState runs on every restart.
	 */
	@Override
	public void onRestart(){
		if(isRunReloadOnce){
			isRunReloadOnce = false;
			reLoad();
		}
		queryIOState();
		super.onRestart();
	}
	
	
	private void noOp()
	{
	}
	
	/**
	 * Clears the current page's data and search state, then reloads. It stops with a toast instead
	 * when view permission is missing or when the audit page is opened in offline mode.
	 */
	private void resetAndReload(){
		resetTabData();
		resetSearchFields();
		if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			return;
		}
		if(waitTab && !BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + 
				APPConstants.IsOnlinePatternKey, true)){//离线模式
			AndroidUtil.showToastMessage(this, "兼容模式下不能进行该操作", Toast.LENGTH_LONG);
			return;
		}
		reLoad();
	}
	
	/**
	 * Builds one list request for the current page from the menu filters, keyword, class and sort;
	 * results arrive later in handle. Single quotes are removed from typed text before trimming,
	 * so " a'b " becomes "ab".
	 */
	@Override
	public void query() {
		try
		{
			String code = codeSearch.getText().toString().replace("'", "").trim();
			String name = nameSearch.getText().toString().replace("'", "").trim();
			String link = linkSearch.getText().toString().replace("'", "").trim();
			String tel = telSearch.getText().toString().replace("'", "").trim();
			String userId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			String remark = ((SearchRemarkEditText) menuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
			String shareState = ((SearchDropDownView) menuView.findViewById(R.id.share_state)).getSelectValue();
			String stopState = stopSearch.getText();
			String sortField="";
			String sort="";
			
			// Only one sort field is sent, chosen in the order date, code, name. With the default
			// sortOrder "desc" this sends CreateDate desc. If SelectRank gives ["", "asc", ""], it
			// sends ClientCode asc.
			if (StringUtil.isStringNotEmpty(sortOrder))
			{
				sortField = "CreateDate";
				sort= sortOrder;
			}
			else if (StringUtil.isStringNotEmpty(sortCode))
			{
				sortField = "ClientCode";
				sort = sortCode;
			}
			else if (StringUtil.isStringNotEmpty(sortName))
			{
				sort = sortName;
				sortField = "ClientName";
			}
			
			String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
			String customLevel = ((SearchDropDownView)menuView.findViewById(R.id.custom_level)).getSelectValue();
			String internetShop = ((SearchDropDownView)menuView.findViewById(R.id.internet_shop)).getSelectValue();
			String businessUser = ((SearchDropDownView)menuView.findViewById(R.id.business_user)).getSelectValue();
			String queryBranchId =  "";
			// Admins and system-branch users send an empty queryBranchId; every other user sends
			// their own branch id.
			if(!UserLoginInfo.getInstances().getIsAdmin() && !UserLoginInfo.getInstances().getIsSysBranch()){
				queryBranchId = UserLoginInfo.getInstances().getBranchId();
			}
			// The audit list is requested only in online mode. The loaded flag and tab type are
			// set before sending, so later page switches treat the tab as loaded.
			if(waitTab)
			{
				if(BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + 
						APPConstants.IsOnlinePatternKey, true))//在线模式
				{
					tabType = "1";
					already_load_tab_one = true;
					customBusiness.queryOrderPlusCustom(branchId, queryBranchId, "", "", shareState, queryMode, searchValue, classId, remark,code, 
							name, link, tel, "", "", userId,sobId, curPageIndex_one, APPConstants.PageMiddleSize,"" ,"", stopState,sortField,sort);
				}else if(waitTab)
				{
					AndroidUtil.showToastMessage(this, "兼容模式不支持该功能", Toast.LENGTH_SHORT);
				}
			}
			else
			{
				// The customer page sends its request in either mode. It also passes the level,
				// shop and salesperson filters, which the audit request does not take.
				already_load_tab_two = true;
				tabType = "2";
				customBusiness.queryCustom("", branchId, queryBranchId, "", "", shareState, queryMode, searchValue, 
						classId,remark,code, name, link, tel, "", "",userId, sobId, curPageIndex_two, APPConstants.PageMiddleSize,"" ,"", stopState,sortField,sort,customLevel,internetShop,businessUser);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// super.query is reached whether or not the request was built.
		super.query();
	}
	
	@Override
	public int getLayout() {
		return R.layout.custom_supplier_order_list;
	}
	
	/**
	 * Opens the detail screen for a tapped row unless a refresh is running. A position past the
	 * end of the current list is ignored.
	 */
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		VdsAgent.onItemClick(this,parent, v, position, id);
		try
		{
			if(!getIsRefreshing())
			{
				Intent intent = new Intent();
				// Audit rows need audit permission and pass the order-plus user, salesperson and
				// contact fields. ClientLink is sent only when it is non-empty.
				if(waitTab)
				{
					if(position>=listData_one.size())
						return;
					if(waitTab&&!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_AUDIT))
					{
						AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
						return;
					}
					intent.putExtra("IsAdd", false);
					intent.putExtra("userLoginName", listData_one.get(position).get("UserLoginName").toString());
					intent.putExtra("BusiUserName", listData_one.get(position).get("BusiUserName").toString());
					intent.putExtra("BusiUserId", listData_one.get(position).get("BusiUserId").toString());
					intent.putExtra("OrderPlusUserId", listData_one.get(position).get("UserId").toString());
					intent.putExtra("ClientName", listData_one.get(position).get("ClientName").toString());
					intent.putExtra("BusiUserIsDel", listData_one.get(position).get("BusiUserIsDel").toString());
					if(StringUtil.isStringNotEmpty(listData_one.get(position).get("ClientLink").toString()))
						intent.putExtra("ClientLink", listData_one.get(position).get("ClientLink").toString());
				}
				else
				{
					if(position>=listData_two.size())
						return;
					String branchId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_BranchId).toString();
					String receivables = listData_two.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
					// A row from another branch opens read-only (CanOperate false) unless the user
					// belongs to the system branch.
					if(!branchId.equals(UserLoginInfo.getInstances().getBranchId())
							&&!UserLoginInfo.getInstances().getIsSysBranch())
					{
						intent.putExtra("CanOperate", false);
					}
					intent.putExtra("Id", listData_two.get(position).get(CustomListDataAdapter.PARAM_CustomId).toString());
					intent.putExtra("TotalAmt", receivables);
					intent.putExtra("TemporaryClient", listData_two.get(position).get("TemporaryClient").toString());
					intent.putExtra("is_custom", !waitTab);
					// OrderPlusUserId is passed only when the row has the key with a non-empty
					// value.
					if(listData_two.get(position).containsKey("OrderPlusUserId") && 
							StringUtil.isStringNotEmpty(listData_two.get(position).get("OrderPlusUserId").toString())){
						intent.putExtra("OrderPlusUserId",listData_two.get(position).get("OrderPlusUserId").toString());
					}
				}
				intent.setClass(this, CustomSupplierOrderDetailActivity.class);
				startActivity(intent);
			}
		}catch( Exception e){}
	}
	
	/**
	 * Opens the action pad only for customer rows (page index 1) when no refresh is running. It
	 * consumes the long press in every case except an out-of-range position, which returns false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int position,long id) {
		try{
			if(!getIsRefreshing() && curentTabIndex == 1)
			{
				if(position>=listData_two.size())
					return false;
				final String customId = listData_two.get(position).get(CustomListDataAdapter.PARAM_CustomId).toString();
				final String tel = listData_two.get(position).get(CustomListDataAdapter.PARAM_ClientTel).toString();
				final String link = listData_two.get(position).get(CustomListDataAdapter.PARAM_ClientLink).toString();
				final String customName = listData_two.get(position).get(CustomListDataAdapter.PARAM_CustomName).toString();
				final String receivables = listData_two.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
				final String isShare = listData_two.get(position).get(CustomListDataAdapter.PARAM_IsShared).toString();
				final String branchId = listData_two.get(position).get(CustomListDataAdapter.PARAM_BranchId).toString();
				String state = listData_two.get(position).get(CustomListDataAdapter.PARAM_CustomState).toString();
				String customRank = listData_two.get(position).get(CustomOrderListDataAdapter.PARAM_CustomRank).toString();
				final String temporaryClient = listData_two.get(position).get("TemporaryClient").toString();
				// An empty state is treated as "0", the enabled state, so the pad offers the sale,
				// receive and disable actions for it.
				if(StringUtil.isStringEmpty(state)){
					state = "0";//状态为空时按启用处理
				}
				showContextPad(link, customId, tel, customName, receivables, branchId, isShare, state,"",customRank,temporaryClient);
			}
			return true;
		}
		catch( Exception e){
			return true;
		}
	}
	
	/**
	 * Pad view that showContextPad adds to the window manager.
	 */
	private View contextPadView;
	private ContentPad contentPad = null;
	/**
	 * Tracks whether the pad is on screen; each pad button that hides the pad clears it.
	 */
	private boolean contextPadShown = false;
	/**
	 * Counts the optional action buttons added; the pad is shown only when this is above zero.
	 */
	private int buttonCount = 0;
	/**
	 * Builds a new bottom pad on each call, adding buttons according to the row and the user's
	 * rights, and shows it only if at least one counted action was added. The sale and receive
	 * buttons need the customer to be enabled ("0"). The enable/disable button needs delete
	 * rights, with the extra limits below for shared customers.
	 */
	public void showContextPad(final String link,final String customId,final String tel,final String contactName,
			final String receivables,final String branchId,final String isShare,final String customState,final String shareBranchId,
			final String customRank,final String temporaryClient)
	{
		contentPad = new ContentPad(this);
		buttonCount = 0;
        // The call button appears whenever the row has a phone number; adding it does not raise
        // buttonCount.
        if(StringUtil.isStringNotEmpty(tel))
        {
        	contentPad.addButton("拨打电话",R.drawable.btn_select_photo,
                    new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							contentPad.hidden();
							contextPadShown = false;
							// Starts the call action directly with a tel: URI built from the row's
							// number.
							Intent intent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + tel));
							startActivity(intent);
							buttonCount ++;
						}
			        },R.color.white);
		}
        
		// Sale is offered when the user may add sales, the product type is not 2 and the customer
		// is enabled. The click re-checks the edit lock, the state and the permission before
		// starting.
		if(BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_ADD) && BusiUtil.getProductType() != 2 
				&& customState.equals("0")){
			contentPad.addButton("新增销售", R.drawable.btn_select_photo_order,
			        new OnClickListener() {
			            @Override
			            @Instrumented
			            public void onClick(View v) {
			            	VdsAgent.onClick(this, v);
			            	if(!LoginActivity.IsCanEditData){
			            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
			            		return;
			            	}
			            	if(customState.equals("1")){
			            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "当前客户已经停用，请启用客户后再进行该操作", Toast.LENGTH_SHORT);
			            		return;
			            	}
			            	if(!BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_ADD))
			        		{
			        			AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			        			return;
			        		}
			            	Intent intent = new Intent();
			            	// Multi-warehouse accounts open the multi-warehouse sale screen.
			            	// System-branch users pass the customer's branch; other users pass
			            	// their own branch.
			            	if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
			            		intent.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
			            	else 
			            		intent.setAction(WiseActions.SaleAdd_Action);
			            	intent.putExtra("CustomId", customId);
			                intent.putExtra("CustomName", contactName);
			                intent.putExtra("ClientLink", link);
			                intent.putExtra("ClientTel", tel);
			                intent.putExtra("ClientRank", customRank);
			                intent.putExtra("BranchId", UserLoginInfo.getInstances().getIsSysBranch() ? branchId : UserLoginInfo.getInstances().getBranchId());
			                intent.putExtra("IsShare", isShare);
			                startActivity(intent);
			                contentPad.hidden();
			                contextPadShown = false;
			            }
			        },  R.color.white);
			
			buttonCount ++;
		}
		
		// Receiving is offered when the user has receive rights and the customer is enabled. The
		// click also needs add rights, an editable account set and online mode.
		if(BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_REC) && customState.equals("0")){
			contentPad.addButton("收款", R.drawable.btn_select_photo_order,
				        new OnClickListener() {
				            @Override
				            @Instrumented
				            public void onClick(View v) {
				            	VdsAgent.onClick(this, v);
				            	if(!BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_ADD))
				    			{
				            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
				        			return;
				    			}
				            	if(!LoginActivity.IsCanEditData){
				            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				            		return;
				            	}
				            	if(!BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + 
				        				APPConstants.IsOnlinePatternKey, true)){//离线模式
				            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
				            		return;
				        		}
				            	if(customState.equals("1")){
				            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "当前客户已经停用，请启用客户后再进行收款", Toast.LENGTH_SHORT);
				            		return;
				            	}
				            	Intent intent = new Intent();
				                intent.setAction(WiseActions.ReceivePayAdd_Action);
				                intent.putExtra("is_pay", false);
				                intent.putExtra("ContactName", contactName);
				                intent.putExtra("CSId", customId);
				                intent.putExtra("TotalAmt", receivables);
				                intent.putExtra("BranchId", branchId);
				                intent.putExtra("IsFromContact", true);
				                // IsNotShare is true only when isShare is exactly "0".
				                intent.putExtra("IsNotShare", isShare.equals("0"));
				                baseAct.startActivity(intent);
				                contentPad.hidden();
				                contextPadShown = false;
				            }
				        },  R.color.white);
			
			buttonCount ++;
		}
		
		// Enable/disable needs delete rights. For product type 1, a shared customer ("1") can be
		// changed only by a system-branch user or a user of the customer's own branch. Unshared
		// customers and other product types need nothing more. Example: product type 1, shared
		// customer in branch B2, user in branch B1 and not system branch, so no button is added.
		boolean hasPerm = false;
		if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_DELETE))
		{
			if(1 == BusiUtil.getProductType()){
				if("1".equals(isShare)){//共享
					//是否为总店
					if(UserLoginInfo.getInstances().getIsSysBranch()){
						hasPerm = true;
					}else{
						if(branchId.equals(UserLoginInfo.getInstances().getBranchId())){
							hasPerm = true;
						}
					}
				}else{
					hasPerm = true;
				}
			}else{
				hasPerm =true;
			}
		}
		if(hasPerm){
			buttonCount ++;
			// State "1" shows the enable label. The icon is the delete icon for "0" or empty and
			// the enable icon for any other state.
			contentPad.addButton(customState.equals("1")?"启用":"停用",
					(customState.equals("0")||StringUtil.isStringEmpty(customState))?R.drawable.btn_select_delete:R.drawable.btn_select_nable,
			        new OnClickListener() {
			            @Override
			            @Instrumented
			            public void onClick(View v) {
			            	VdsAgent.onClick(this, v);
			            	// Checks run in order: online mode; a retail customer (TemporaryClient
			            	// "2") cannot be disabled; the account set must be editable; an
			            	// offline check that applies only when shareBranchId is non-empty.
			            	if(!BusiUtil.isOnlinePattern()){
			            		showToastMessage("当前为兼容模式，不能执行该操作");
			            		return ;
			            	}else if(temporaryClient.equals("2") && customState.equals("0")){
			            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "零售客户不允许停用", Toast.LENGTH_SHORT);
			            		return;
			            	}else if(!LoginActivity.IsCanEditData){
			            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
			            		return;
			            	}else if(!BusiUtil.getSharedPreferencesValue(CustomSupplierOrderListActivity.this, UserLoginInfo.getInstances().getUserId().toLowerCase() + 
			        				APPConstants.IsOnlinePatternKey, true) && StringUtil.isStringNotEmpty(shareBranchId)){//离线模式
			            		AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
			            		return;
			            	}
			            	// Stop rights decide whether anything is sent. The new state is the
			            	// opposite of the current one: "1" becomes "0" and anything else
			            	// becomes "1". The StopCustom reply in handle shows its message and
			            	// reloads.
			            	if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_STOP))
			    			{
			                contentPad.hidden();
			                contextPadShown = false;
							try {
								customBusiness.stopCustom(customState.equals("1")?"0":"1", customId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
			    			}else
			    				AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, "您没有启用停用的权限！", Toast.LENGTH_LONG);
			            }
			        },  R.color.white);
		}
		
		contentPad.addButton("取消", R.drawable.btn_cancel,
		        new OnClickListener() {
		            @Override
		            @Instrumented
		            public void onClick(View v) {
		            	VdsAgent.onClick(this, v);
		                contentPad.hidden();
		                contextPadShown = false;
		            }
		        }
		 , R.color.text_color_two);
		
		// The cancel button alone never shows the pad; at least one counted button is needed.
		if(buttonCount > 0)
		{

			contextPadView  = contentPad.setup();
			// The view is added through the window manager on the UI thread, matching the parent's
			// width and anchored to the bottom. The panel background alpha is set to 140 of 255.
			this.runOnUiThread(new Runnable(){
			    @Override
				public void run(){
			    WindowManager.LayoutParams lp = null;
				final WindowManager window = (WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE);
				 lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT,1000,8,1);
				 lp.gravity = Gravity.BOTTOM;
				 lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				 contextPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
				 window.addView(contextPadView,lp);
			    }
			});
			
			contextPadShown = true;
			contentPad.setOutsideTouchEnable(true);
		}
	}
	
	/**
	 * Sends one receivable lookup per row of a list reply, using the customer id and name keys for
	 * type "1" and the supplier keys otherwise. For example, a page of 20 customers sends 20
	 * requests, each answered separately in handle.
	 */
	private void queryReceivePayList(JSONArray jsonArray,String type) throws JSONException{
		String csId = "";
		String csName = "";
		int size = jsonArray.length();
		for(int i=0;i<size;i++){
			JSONObject object = jsonArray.getJSONObject(i);
			if("1".equals(type)){
				csId = object.getString(CustomListDataAdapter.PARAM_CustomId);
				csName = object.getString(CustomListDataAdapter.PARAM_CustomName);
			}else{
				csId = object.getString(SupplierListDataAdapter.PARAM_SupplierId);
				csName = object.getString(SupplierListDataAdapter.PARAM_SupplierName);
			}
			financeBusiness.queryReceivePayByCSId(csId, type,csName);
		}
	}
	/**
	 * Dispatches replies by action name. On success, a customer list is appended, the filter menu
	 * is closed if open and receivable lookups start; an audit list is appended; stop replies show
	 * their message and reload; a receivable reply patches its row; a sign-days reply is saved and
	 * checked. On failure, a timeout on a customer or supplier list offers a dialog, and other
	 * failures except receivable lookups show their message. super.handle runs after all of this.
	 */
	@Override
	public void handle(Object data, MessageType type) {
		try{
			if(data instanceof BusinessData)
			{
				BusinessData businessData = (BusinessData) data;
				if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess)){			
					if(CustomBusiness.ACT_QueryCustom.equals(businessData.getActionName())){
						addData(businessData, "");
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
						// The receivable lookups start only after addData, so the rows exist by
						// the time replies arrive to patch them.
						JSONArray jsonArray = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);
						queryReceivePayList(jsonArray, "1");
					}else if(CustomBusiness.ACT_QueryOrderPlusCustom.equals(businessData.getActionName())){
						addData(businessData, "CreateDate");
					}else if(CustomBusiness.ACT_StopCustom.equals(businessData.getActionName())){
						AndroidUtil.showToastMessage(this, businessData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						reLoad();
					}else if(SupplierBusiness.ACT_StopSupplier.equals(businessData.getActionName())){
						AndroidUtil.showToastMessage(this, businessData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						reLoad();
					}else if(FinanacialManagementBusiness.ACT_ReceivePay_QueryReceivePayByCSId.equals(businessData.getActionName())){
						JSONObject  object = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						String id = object.getString("CSId");
						String csType = object.getString("Type");
						// Only customer replies (Type "1") are applied. The first customer row
						// whose id matches CSId, ignoring case, gets the new receivable text and
						// the adapter is refreshed. A reply with no matching row changes nothing.
						if("1".equals(csType)){
							int size = listData_two.size();
							for(int i=0;i<size;i++){
								if(listData_two.get(i).containsKey(CustomNoExamineListDataOrderAdapter.PARAM_CustomId)){
									if(id.toLowerCase().equals(listData_two.get(i).get(CustomNoExamineListDataOrderAdapter.PARAM_CustomId).toString().toLowerCase())){
										listData_two.get(i).put(CustomNoExamineListDataOrderAdapter.PARAM_ReceivablesStr, object.getString(CustomNoExamineListDataOrderAdapter.PARAM_ReceivablesStr));
										adapter_two.notifyDataSetChanged();
										break;
									}
								}
							}
						}
					}else if(IntegralBusiness.ACT_PointCurrentMonthSignDaysList.equals(businessData.getActionName())){
						JSONObject object = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
						// The sign days are cached under CurrentMonthKey before checkIsSign
						// updates the sign button.
						BusiUtil.setSharedPreferencesValue(this, CurrentMonthKey, object.getString("MonthSignDays"));
						checkIsSign(object.getString("MonthSignDays"));
					}
				}else{
					if((CustomBusiness.ACT_QueryCustom.equals(businessData.getActionName())
							|| SupplierBusiness.ACT_QuerySupplier.equals(businessData.getActionName())) 
							&& BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))){
						// Confirming the timeout dialog shows the current page's list again and
						// hides its empty view. Cancelling does nothing.
						confirm(getResources().getString(R.string.time_out_tip), "确定",
								"取消", new DialogInterface.OnClickListener() {
									
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										if(waitTab){
											mPullDownView_one.setVisibility(View.VISIBLE);
											llNoDataRoot_one.setVisibility(View.GONE);
										}else{
											mPullDownView_two.setVisibility(View.VISIBLE);
											llNoDataRoot_two.setVisibility(View.GONE);
										}
									}
								}, new DialogInterface.OnClickListener() {
									
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
									}
								});
					}else{
						// Receivable lookup failures show no dialog; any other failure shows the
						// reply's message.
						if(!businessData.getActionName().equals(FinanacialManagementBusiness.ACT_ReceivePay_QueryReceivePayByCSId))
							sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
				
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.handle(data, type);
	}
	
	/**
	 * Creates a new adapter on each call, bound to the list of the page that waitTab selects.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		if(waitTab)
			return new CustomNoExamineListDataOrderAdapter(this, listData_one);
		else
		{
			return new CustomOrderListDataAdapter(this, listData_two);
		}
	}	
	
	/**
	 * Rebuilds only the key list of the page that waitTab selects. onItemClick and onItemLongClick
	 * read several of these keys, such as UserLoginName, TemporaryClient and OrderPlusUserId.
	 */
	@Override
	public void initListItemKey() {
		if(waitTab)
		{
			listItemKey_one.clear();
			listItemKey_one.add(CustomNoExamineListDataOrderAdapter.PARAM_CustomName);
			listItemKey_one.add(CustomNoExamineListDataOrderAdapter.PARAM_CustomId);
			listItemKey_one.add("TemporaryClient");
			listItemKey_one.add("CreateDate");
			listItemKey_one.add("UserLoginName");
			listItemKey_one.add("BusiUserName");
			listItemKey_one.add("ClientLink");
			listItemKey_one.add("UserId");
			listItemKey_one.add("BusiUserId");
			listItemKey_one.add("BusiUserIsDel");
			listItemKey_one.add(CustomOrderListDataAdapter.PARAM_CustomRank);
		}
		else
		{
			listItemKey_two.clear();
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_CustomName);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_CustomId);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_SupplierId);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_CustomCode);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_ClientLink);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_ClassName);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_InitReceAmt);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_ClientTel);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_ClientEmail);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_AreaName);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_ReceivablesStr);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_DefaultOption);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_IsShared);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_BranchId);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_BranchName);
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_CustomState);
			listItemKey_two.add("TemporaryClient");
			listItemKey_two.add("OrderPlusUserId");
			listItemKey_two.add(CustomOrderListDataAdapter.PARAM_CustomRank);
		}
	}

	/**
	 * Switches the current page between its pull-down list and its empty view. Only the audit
	 * page's empty view gets the no-data image.
	 */
	@Override
	public void setNoData(boolean isNoData) {
		if(isNoData)
		{
			if(this.waitTab){
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setBackground(getResources().getDrawable(R.drawable.no_data_img));
			}else{
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(this.waitTab){
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			}else{
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
				
			}
		}
	}

	/**
	 * The tab buttons set waitTab and the index before resetAndReload, because the reload reads
	 * them to choose the request. Moving the pager afterwards fires onPageSelected, which skips
	 * loading again once query has marked the tab as loaded.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch(v.getId())
		{
		case R.id.custom_btn:
			curentTabIndex = 1;
			waitTab = false;
			waitCustomSelectIcon.setVisibility(View.GONE);
			customSelectIcon.setVisibility(View.VISIBLE);
			resetAndReload();
			queryMode = "1";
			titleBar.setTitle("客户管理");
			setCurrentTabIndex(1);
			noOp();
			viewPager.setCurrentItem(curentTabIndex);
			break;
		// Clear only empties the filter controls; the list reloads when the menu's finish button
		// is used.
		case R.id.clear_btn:
			clearSearchFields();
			break;
		case R.id.wait_examine_custom_btn:
			curentTabIndex = 0;
			waitTab = true;
			waitCustomSelectIcon.setVisibility(View.VISIBLE);
			customSelectIcon.setVisibility(View.GONE);
			resetAndReload();
			setCurrentTabIndex(0);
			queryMode = "1";
			titleBar.setTitle("客户管理");
			noOp();
			viewPager.setCurrentItem(curentTabIndex);
			break;
		}
	}
	
	/**
	 * Clears the class, keyword search, share state, stop state and remark, and hides the search
	 * bar. The code, name, contact and phone fields lose focus but keep their text.
	 */
	private void resetSearchFields(){
		codeSearch.clearFocus();
		nameSearch.clearFocus();
		linkSearch.clearFocus();
		telSearch.clearFocus();
		classId = "";
		titleBar.hideSearch();
		searchValue = "";
		((SearchDropDownView) menuView.findViewById(R.id.share_state)).setText("", "全部");
		((SearchDropDownView) menuView.findViewById(R.id.stop_search)).setText("0");
		((SearchRemarkEditText) menuView.findViewById(R.id.remark)).setText("");
	}
	
	/**
	 * Asks for confirmation, then sends the state change. Type "0" (enabled) asks to disable and
	 * sends "1"; any other type asks to enable and sends "0". The reply is handled by the
	 * StopCustom branch of handle.
	 */
	public void setAlert(final String type,final String id)
	{
		if(type.equals("0"))
	    {
	    	confirm("确定停用该客户", "确定", "取消", new DialogInterface.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					try {
						customBusiness.stopCustom("1", id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					dialog.dismiss();
				}
			});
	    }
	    else
	    {
	    	confirm("确定启用该客户", "确定", "取消", new DialogInterface.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					try {
						customBusiness.stopCustom("0", id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					dialog.dismiss();
				}
			});
	    }
	}
	
	/**
	 * Closes the filter menu and reruns the list in query mode "2" so the menu's filters apply.
	 * Without view permission it only shows a toast.
	 */
	private OnClickListener menuToggleListener = new OnClickListener()
	{
		@Override
		@Instrumented
		public void onClick(View arg0)
		{
			VdsAgent.onClick(this, arg0);
			slidingMenu.toggle();
			titleBar.setTitle("客户管理");
			queryMode = "2";
			if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW))
			{
				AndroidUtil.showToastMessage(CustomSupplierOrderListActivity.this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			}
			else
			{
				reLoad();
			}
		}
	};
	
    /**
     * Registers the accelerometer listener while the screen is in the foreground; onStop
     * unregisters it, so shakes reach shakeHandler only between the two. Nothing is registered
     * when sensorManager is null.
     */
    @Override
	protected void onResume() {
		super.onResume();
		if(sensorManager != null) {//注册监听器
		    sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
		    //第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null) {//取消监听器
		    sensorManager.unregisterListener(sensorEventListener);
		}
	}
    
	/**
	 * Opens the help page for the no-audit client list, only for product type 51; other product
	 * types ignore the shake.
	 */
	public void shakeAction()
    {
		Intent intent = new Intent();
		if(BusiUtil.getProductType() == 51)
		{
			intent.setClass(baseContext, HelpPageActivity.class);
			intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_NoAudit_Client_List);
			startActivity(intent);
		}
    }
	
	/**
	 * For admins the closing transition is turned off by passing zero for both animations.
	 */
	@Override
	public void finish() {
		super.finish();
		if(UserLoginInfo.getInstances().getIsAdmin())
		{
			overridePendingTransition(0,0);
		}
	}

	/**
	 * Builds a left-right sliding menu attached to the window. It uses the main menu layout as
	 * primary and the filter layout as secondary, fades at 0.35 and hides the soft keyboard each
	 * time it closes.
	 */
	public SlidingMenu initSlidingMenu(){
		slidingMenu = new SlidingMenu(this);

		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(R.dimen.main_slidingmenu_offset);

		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		slidingMenu.setMenu(R.layout.main_sliding_menu);
		slidingMenu.setSecondaryMenu(R.layout.custom_supplier_list_menu);
		slidingMenu.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener()
		{

			@Override
			public void onClosed()
			{
				AndroidUtil.hideSoftInputFromWindow(CustomSupplierOrderListActivity.this);
			}
		});
		return slidingMenu;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * 切换到离线状态时的处理
	 */
	@Override
	protected void onChangeToOfflineMode()
	{
		// The title bar's top view is refreshed before the base class handles the switch to
		// offline mode.
		titleBar.setTopView();
		super.onChangeToOfflineMode();
	}
	
	/**
	 * 切换到在线状态时的处理
	 */
	@Override
	protected void onChangeToOnlineMode()
	{
		// The same title refresh as for offline mode, followed by the base handling of the switch
		// to online mode.
		titleBar.setTopView();
		super.onChangeToOnlineMode();
	}
	
	// 判断是否签到过
	@Override
	protected boolean checkIsSign(String curMonthSignDays)
	{
		// Reads the value as a comma-separated list of day numbers. If any entry equals today's
		// day of the month, the sign button gets the signed icon, stops taking clicks, and true is
		// returned. Example: "3,15,28" on day 15 returns true. Empty entries, as in "3,,15", are
		// skipped, and an empty list returns false.
		boolean isSign = false;
		if (StringUtil.isStringNotEmpty(curMonthSignDays))
		{
			String[] days = curMonthSignDays.split(",");
			for (int i = 0, size = days.length; i < size; i++)
			{
				if (StringUtil.isStringNotEmpty(days[i]))
				{
					LogUtil.w(logTag, "DateUtil.getNowDay():" + DateUtil.getNowDay() + "StringUtil.StringToInt(dates[i]):" + StringUtil.StringToInt(days[i]));
					if (DateUtil.getNowDay() == StringUtil.StringToInt(days[i]))
					{
						if (btn_sign != null)
						{
							btn_sign.setBackgroundResource(R.drawable.signed_icon);
							btn_sign.setClickable(false);
						}
						return true;
					}
				}
			}
		}
		return isSign;
	}
}
