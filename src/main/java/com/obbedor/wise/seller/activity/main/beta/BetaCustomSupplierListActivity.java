/*
 * Shows customers and suppliers as two swipeable list pages, each with a title-bar keyword search,
 * a sliding filter menu, a sort bar and a long-press action pad. query() reads the shared filter
 * state and sends a customer or supplier request, depending on isCustomTab. The reply comes back
 * through handle(), which appends the rows and then sends one receivable or payable request per
 * row. Each of those replies patches the matching row's amount in place. isCustomTab, queryType,
 * classId, searchValue and the three sort fields are shared by every listener, so a tab switch or
 * a filter change only takes effect on the next query.
 */
package com.obbedor.wise.seller.activity.main.beta;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obbedor.wise.seller.views.NoScrollViewPager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the two list pages; page 0 is customers and page 1 is suppliers, and most methods
 * branch on isCustomTab to pick the matching list, adapter, keys and permission menu id.
 */
public class BetaCustomSupplierListActivity extends BaseTabListActivity implements View.OnClickListener {
	private String logTag = "CustomListActivity";
	private TitleBarView titleBar;
	private View contentPadView;
	private SearchFormEditText codeSearch;
	private SearchFormEditText nameSearch;
	private SearchFormEditText linkSearch;
	private SearchFormEditText telSearch;
	private SearchDropDownView stopSearch;
	private SelectRank selectRank;
	private ImageView rankIcon;
	/**
	 * Permission menu ids passed to BusiUtil.getPermByMenuId; the customer id guards page 0 and
	 * the supplier id guards page 1.
	 */
	private String customMenuId = "120101";
	private String supplierMenuId = "120102";
	/**
	 * Filled by selectRank.getstate(); index 0 is the date order, index 1 the code order and index
	 * 2 the name order, as read in rankBy().
	 */
	private String rankState[];
	private String nameOrder;
	private String codeOrder;
	CustomBusiness customBusiness = null;
	SupplierBusiness supplierBusiness = null;
	private FinanacialManagementBusiness financeBusiness = null;
	/**
	 * True while the customer page is active. It is flipped by the tab buttons, by the pager
	 * listener and by the operateParam extra, and it decides which list, business object and
	 * permission id every later call uses.
	 */
	private boolean isCustomTab = true;
	private String classId = "";
	/**
	 * Passed through to the query calls as the query mode. The title-bar search and page switches
	 * set "1"; the filter menu's finish button and a class selection set "2".
	 */
	private String queryType = "1";
	private String stopFilter = "0";
	/**
	 * Starts at "desc", so the first load sorts by creation date, and date sorting wins until the
	 * sort bar clears it.
	 */
	private String dateOrder = "desc";
	private ViewPager viewPager;
	private View secondaryMenuView = null;
	private View mainMenuView = null;
	private String searchValue = "";
	private String shareStateId = "";

	private ImageView customSelectIcon;
	private ImageView supplierSelectIcon;

	/**
	 * Set by query() to "1" or "2" for the page just requested; handle() drops list replies whose
	 * action does not match it, so a late reply for the other page is not added to the current
	 * one.
	 */
	private String currentTabType = "";

	/**
	 * Computed once when the activity object is built; this is the title that search, filter and
	 * page changes restore.
	 */
	private String defaultTitle = BusiUtil.isGrayReleased() ? "往来单位" : "慧管客";

	// 筛选菜单的完成按钮：收起菜单并按条件重新查询
	private View.OnClickListener menuToggleListener = new View.OnClickListener() {
		// Shared by the filter menu's finish row and its finish button. It closes the menu,
		// restores the title and reloads in mode "2" only when the active page's view permission
		// is granted; otherwise it only shows the no-permission toast.
		@Override
		public void onClick(View v) {
			slidingMenu.toggle();
			titleBar.setTitle(defaultTitle);
			queryType = "2";
			if (isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)) {
				AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this,
						getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			} else if (!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)) {
				AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this,
						getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			} else {
				reLoad();
			}
		}
	};

	/**
	 * Builds the views before the first query because query() reads the search fields and filter
	 * views that initViews() looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 当Activity启动的时候调用，
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		// shakeHandler is a field initializer, so it already exists when the sensor listener is
		// created above it.
		initViews();
		// Cleared here so the first onRestart does not trigger a second reload.
		isRunReloadOnce = false;
		query();// 默认加载数据
	}

	/**
	 * Shows a red dot on the online-state icon when the chosen mode and server reachability
	 * disagree. That means online mode while the server cannot be reached, or compatibility mode
	 * while it can. It runs on the UI thread because it may be called from elsewhere.
	 */
	@Override
	protected void handlePatternIcon() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(slidingMenu != null){
					if((BusiUtil.isOnlinePattern() && !JoyinWiseApplication.isServer_can_connection()) ||
							(!BusiUtil.isOnlinePattern() && JoyinWiseApplication.isServer_can_connection()))
						slidingMenu.findViewById(R.id.iv_online_state_icon_red_dot).setVisibility(View.VISIBLE);
					else
						slidingMenu.findViewById(R.id.iv_online_state_icon_red_dot).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Wires every view, listener and permission-dependent button. It picks the starting page from
	 * the "operateParam" extra, builds either the full two-sided sliding menu or a filter-only
	 * menu, and applies product-type rules. It must run before query().
	 */
	private void initViews(){
		customSelectIcon = (ImageView) this.findViewById(R.id.custom_select);
		supplierSelectIcon = (ImageView) this.findViewById(R.id.supplier_select);

		// Any value other than "Custom" or "Supplier", including null, leaves isCustomTab at its
		// default true and the tab index untouched.
		String operateParam = getIntent().getStringExtra("operateParam");
		// For product type 51 the tab header is hidden, the sort bar is shown and the supplier
		// page is forced, whatever extra was passed.
		if(BusiUtil.getProductType() == 51)
		{
			this.findViewById(R.id.header).setVisibility(View.GONE);
			this.findViewById(R.id.select_rank).setVisibility(View.VISIBLE);
			operateParam = "Supplier";
		}
		if("Custom".equals(operateParam))
		{
			isCustomTab = true;
			customSelectIcon.setVisibility(View.VISIBLE);
			supplierSelectIcon.setVisibility(View.GONE);
			setCurrentTabIndex(0);
		}
		else if("Supplier".equals(operateParam))
		{
			isCustomTab = false;
			customSelectIcon.setVisibility(View.GONE);
			supplierSelectIcon.setVisibility(View.VISIBLE);
			setCurrentTabIndex(1);
			resetCurrentTab();
		}


		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// The full menu, with user info on the left and filters on the right, is only built for
		// admins outside product type 51 and outside gray release. Everyone else gets a single
		// menu built from the filter layout.
		if (UserLoginInfo.getInstances().getIsAdmin() && (BusiUtil.getProductType() != 51) && !BusiUtil.isGrayReleased()) {
			slidingMenu = initSlidingMenu();
			mainMenuView = slidingMenu.getMenu();
			secondaryMenuView = slidingMenu.getSecondaryMenu();
			initSlidingMenuItems();

			titleBar.changeToFirstLevelMenu(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidingMenu.showMenu();
				}
			});
		}else{
			// In this branch the filter layout is the only menu, so it is read back through
			// getMenu(). Either way secondaryMenuView ends up holding the filter views that all
			// later lookups use.
			slidingMenu = initSlidingMenu(R.layout.custom_supplier_list_menu);
			secondaryMenuView = slidingMenu.getMenu();
		}

		// The permission checks run after the page is chosen, so they test the page actually being
		// opened.
		if (isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this,
					getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}

		if (!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this,
					getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}

		supplierBusiness = new SupplierBusiness(this);
		customBusiness = new CustomBusiness(this);
		financeBusiness = new FinanacialManagementBusiness(this);
		titleBar.setTitle(defaultTitle);
		if(BusiUtil.getProductType() == 51){
			titleBar.setTitle("供应商列表");
		}
		// Branch and share-state filters are shown only for product type 1; other types hide the
		// branch filter and its top divider line.
		if(1 == BusiUtil.getProductType()){
			secondaryMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			secondaryMenuView.findViewById(R.id.share_state).setVisibility(View.VISIBLE);
		}else{
			secondaryMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
			secondaryMenuView.findViewById(R.id.top_line).setVisibility(View.GONE);
		}
		codeSearch = (SearchFormEditText) secondaryMenuView
				.findViewById(R.id.code);
		nameSearch = (SearchFormEditText) secondaryMenuView
				.findViewById(R.id.name);
		linkSearch = (SearchFormEditText) secondaryMenuView
				.findViewById(R.id.link);
		telSearch = (SearchFormEditText) secondaryMenuView
				.findViewById(R.id.tel);
		// 显示停用操作
		stopSearch = (SearchDropDownView) secondaryMenuView.findViewById(R.id.stop_search);
		if(BusiUtil.getProductType() == 51)
			stopSearch.setLabel("显示停用供应商");
		// The search button has two steps. The first tap opens the search box; a tap while the box
		// is shown stores the text in searchValue and reloads in mode "1".
		titleBar.setBtnRightFirst(R.drawable.title_search_btn,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (titleBar.getSearchIsShow()) {
							searchValue = titleBar.getSearchValue();
							titleBar.setTitle(defaultTitle);
							queryType = "1";
							reLoad();
						} else {
							titleBar.showSearchCondition(true,
									"名称、联系人、联系电话");
							titleBar.changeFirstLeftButtonFromFirstLevelMenuToNormal();
						}
					}
				}, "搜索往来单位");
		titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
											  KeyEvent event) {
				// Search, null (hardware enter) and go actions all start the same mode "1" search.
				// Returning true consumes every editor action, including ones that start no
				// search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_GO) {
					searchValue = titleBar.getSearchValue();
					queryType = "1";
					reLoad();
				}
				return true;
			}
		});
		// Only one add button is set here, for the page that is active at startup; the pager
		// listener replaces it when the page changes.
		if (isCustomTab && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)) {
			titleBar.setBtnRightSecond(R.drawable.title_add_btn,
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// LoginActivity.IsCanEditData being false blocks adding records and
							// shows a toast saying the current account set is closed. The same
							// guard appears in every editing action in this class.
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							}else {
								Intent intent = new Intent();
								intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
								intent.putExtra("is_custom", isCustomTab);
								startActivity(intent);
							}
						}
					}, "新增客户");
		}
		if (!isCustomTab && BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)) {
			titleBar.setBtnRightSecond(R.drawable.title_add_btn,
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							}else {
								Intent intent = new Intent();
								intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
								intent.putExtra("is_custom", isCustomTab);
								startActivity(intent);
							}
						}
					}, "新增供应商");
		}
		// 排序
		selectRank = (SelectRank) this.findViewById(R.id.select_rank);
		selectRank.setSpecial();
		if(!BusiUtil.isOnlinePattern())
			selectRank.setViewGone(2);
		// Each sort change copies the three order values into fields and reloads. query() then
		// uses the first non-empty one in the order date, code, name.
		selectRank.setrank(new SelectRank.Rank() {
			@Override
			public void rankBy() {
				rankState = selectRank.getstate();
				dateOrder = rankState[0];
				codeOrder = rankState[1];
				nameOrder = rankState[2];
				reLoad();
			}
		});
		// Toggles the sort bar and swaps the icon between the plain and blue versions, so the icon
		// shows whether the bar is open.
		rankIcon = (ImageView) this.findViewById(R.id.iv_rank);
		rankIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectRank.getVisibility() == View.VISIBLE) {
					selectRank.setVisibility(View.GONE);
					rankIcon.setImageDrawable(getResources().getDrawable(R.drawable.select_rank));
				} else {
					selectRank.setVisibility(View.VISIBLE);
					rankIcon.setImageDrawable(getResources().getDrawable(R.drawable.select_rank_blue));
				}
			}
		});
		// The listener list and nameList below are matched by index in the overflow menu. Item 0
		// opens class selection and item 1 opens the filter menu, so both lists must keep the same
		// order.
		List<View.OnClickListener> listenerList  = new LinkedList<View.OnClickListener>();
		listenerList.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleBar.popupWindow.dismiss();
				Intent intent = new Intent();
				intent.setAction(WiseActions.ContactsClassSelectActivity_Action);
				intent.putExtra("ClassId", classId);
				// 111 and 222 serve both as the ActionType extra and as the request code.
				// onActivityResult handles either one by storing the chosen class and reloading.
				intent.putExtra("ActionType", isCustomTab?111:222);
				startActivityForResult(intent, isCustomTab?111:222);
			}
		});
		listenerList.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleBar.popupWindow.dismiss();
				slidingMenu.showSecondaryMenu();
			}
		});
		List<String> nameList = new LinkedList<String>();
		nameList.add("按分类查看");
		nameList.add("筛选");
		titleBar.setBtnRightThird(R.drawable.title_more_btn, listenerList, nameList, "更多");
		Button customBtn = (Button) this
				.findViewById(R.id.custom_btn);
		customBtn.setOnClickListener(this);
		Button supplierBtn = (Button) this
				.findViewById(R.id.supplier_btn);
		supplierBtn.setOnClickListener(this);
		
		// Both the finish row and its button take the same listener. setAddStatesFromChildren lets
		// the row show the button's pressed state.
		LinearLayout finishLL = (LinearLayout) secondaryMenuView
				.findViewById(R.id.ll_finish_btn);
		finishLL.setOnClickListener(menuToggleListener);
		finishLL.setAddStatesFromChildren(true);
		Button finisBtn = (Button) secondaryMenuView
				.findViewById(R.id.finish_btn);
		finisBtn.setOnClickListener(menuToggleListener);
		
		updateTabColors();

        // The clear button only empties the filter inputs; it does not reload or touch classId or
        // searchValue.
        secondaryMenuView.findViewById(R.id.clear_btn)
				.setOnClickListener(this);
		
		((SearchDropDownView) secondaryMenuView.findViewById(R.id.share_state)).setText(
				"", "全部");
		
		setImmersion();
	}

	/**
	 * Fills the left-hand main menu. It is called only when the full two-sided menu exists,
	 * because each step reads mainMenuView.
	 */
	private void initSlidingMenuItems(){
		setUserInfo();
		initMenuClickListeners();
		refreshOnlineState();
	}

	/**
	 * Shows user name, contact name and rank. Product type 1 appends the branch name in
	 * parentheses.
	 */
	private void setUserInfo()
	{
		String userName = UserLoginInfo.getInstances().getUserName();
		if(1 == BusiUtil.getProductType())
			userName += "(" + UserLoginInfo.getInstances().getBranchName() + ")";
		((TextView) mainMenuView.findViewById(R.id.sliding_username)).setText(userName);
		((TextView) mainMenuView.findViewById(R.id.tv_contactName)).setText(UserLoginInfo.getInstances().getContactName());
		((TextView) mainMenuView.findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());

		setCompareIcon();

		TextView tView = (TextView) mainMenuView.findViewById(R.id.account_type);
		// The login flag takes priority: it shows the demo-account label. Otherwise an unpaid
		// account outside product type 2 shows the trial label, and any other case hides the
		// label.
		if (UserLoginInfo.getInstances().getLoginFlag())
			tView.setText("演示账户");
		else if ((UserLoginInfo.getInstances().getIsPay() == false) && (2 != BusiUtil.getProductType())) {
			tView.setText("试用");
		} else {
			tView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends every main-menu entry to the shared menuClickListener, sets up the sign button, and
	 * shows the current account-set row according to the online setting and the balance time.
	 */
	private void initMenuClickListeners(){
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

		// The online-mode preference key is the lower-cased user id plus
		// APPConstants.IsOnlinePatternKey, and it defaults to true. The same lookup is used in
		// refreshOnlineState and the receive and pay buttons.
		if (!BusiUtil.getSharedPreferencesValue(baseContext,
				UserLoginInfo.getInstances().getUserId().toLowerCase()
						+ APPConstants.IsOnlinePatternKey, true))
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
		}

		// This block hides both views for product type 2 with login_flag and shows them only in
		// online mode, so the compatibility-mode hiding above stands.
		if(((BusiUtil.getProductType() == 2)
				&& LoginActivity.login_flag))
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}
		else if (BusiUtil.getSharedPreferencesValue(baseContext,
				UserLoginInfo.getInstances().getUserId().toLowerCase()
						+ APPConstants.IsOnlinePatternKey, true))
		{
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
		}

		final TextView curSobView = (TextView)mainMenuView.findViewById(R.id.cur_sob_value);
		SimpleDateFormat formatterMonth = new SimpleDateFormat("yyyy-MM");
		String balanceTime = LoginActivity.OnceBalanceTime;
		// When no account set has been chosen, the row shows the month after
		// LoginActivity.OnceBalanceTime followed by a "so far" suffix. For example, a balance
		// month of December shows January of the next year, because Calendar.add rolls the year
		// over.
		if(StringUtil.isStringEmpty(MainWithFragmentsActivity.curSob))
		{
			// With neither a chosen account set nor a balance time, the row is hidden, which
			// overrides the visibility set just above.
			if(StringUtil.isStringEmpty(balanceTime))
			{
				findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
				findViewById(R.id.cur_sob).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
				findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
				try {
					Date date = formatterMonth.parse(balanceTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.add(Calendar.MONTH, 1);
					curSobView.setText(formatterMonth.format(calendar.getTime())+"至今");
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		else
			curSobView.setText(MainWithFragmentsActivity.curSob);

		// Passes the displayed text to the account-set screen using request code 20.
		// onActivityResult only accepts that screen's reply when resultCode is 25.
		mainMenuView.findViewById(R.id.cur_sob).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setAction(WiseActions.SobSettingActivity_Action);
				intent.putExtra("curtimeStr", curSobView.getText().toString());
				startActivityForResult(intent, 20);
			}
		});
	}

	/**
	 * Hides the system entry when the client pattern is 1. With login_flag set it makes the switch
	 * row invisible, keeping its space, and it always labels the mode as online in that case.
	 */
	private void refreshOnlineState(){
		if (1 == BusiUtil.getClientPattern())
			mainMenuView.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
		if (login_flag) {
			mainMenuView.findViewById(R.id.ll_change).setVisibility(View.INVISIBLE);
		}

		// Compatibility mode is shown only when the online preference is false and login_flag is
		// not set; every other combination shows online mode.
		if (!BusiUtil.getSharedPreferencesValue(baseContext,
				UserLoginInfo.getInstances().getUserId().toLowerCase()
						+ APPConstants.IsOnlinePatternKey, true) && !login_flag) {
			((TextView) findViewById(R.id.tv_online_state_txt))
					.setText("兼容模式");
			((ImageView) findViewById(R.id.iv_online_state_icon))
					.setImageResource(R.drawable.offline_tip);
		} else {
			((TextView) findViewById(R.id.tv_online_state_txt)).setText("在线模式");
			((ImageView) findViewById(R.id.iv_online_state_icon))
					.setImageResource(R.drawable.online_tip);
		}
	}

	/**
	 * Handles replies by request code: 6 sets the share-state filter, 2 the branch filter, 111 or
	 * 222 the class (then reloads in mode "2"), and 20 with result 25 switches the account set. A
	 * null data intent skips all of these.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			if(6 == requestCode){
				shareStateId = data.getStringExtra("Id");
				String name = data.getStringExtra("Name");
				((SearchDropDownView) secondaryMenuView.findViewById(R.id.share_state)).setText(
						shareStateId, name);
			}
			else if(2 == requestCode)
			{
				// A branch reply without an "Id" extra leaves the branch filter as it was.
				if(data.hasExtra("Id"))
					((SearchDropDownView) secondaryMenuView.findViewById(R.id.branch)).setText(
							data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
			else if(111 == requestCode || 222 == requestCode)
			{
				classId = data.getStringExtra("ClassId");
				String name = data.getStringExtra("ClassName");
				// An empty class name, for example when no class was picked, puts back the default
				// title instead of a blank one.
				if(StringUtil.isStringNotEmpty(name))
					titleBar.setTitle(name);
				else
					titleBar.setTitle(defaultTitle);
				queryType = "2";
				reLoad();
			}
			// This check sits outside the request-code chain, so it runs after the chain for any
			// request; only code 20 with result 25 matches.
			if(resultCode == 25 && requestCode == 20){
				((TextView)mainMenuView.findViewById(R.id.cur_sob_value)).setText(data.getStringExtra("BalName"));
				// Also written into MainWithFragmentsActivity.curSob, so later screens that read
				// that static field see the new account set.
				MainWithFragmentsActivity.curSob = data.getStringExtra("BalName");
				AndroidUtil.showToast("已切换账套至: " + data.getStringExtra("BalName"));
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds two pages from the same inner list layout, one per tab, and opens the pager on
	 * curentTabIndex. That value is set from the same "operateParam" rules as initViews.
	 */
	@Override
	public void InitViewPager(){
		String operateParam = getIntent().getStringExtra("operateParam");
		if("Custom".equals(operateParam))
			setCurrentTabIndex(0);
		else if("Supplier".equals(operateParam))
			setCurrentTabIndex(1);

		viewPager = (ViewPager)findViewById(R.id.vPager);

		LayoutInflater mLi = getLayoutInflater();
		View view1 = mLi.inflate(R.layout.custom_supplier_inner_list, null);
		View view2 = mLi.inflate(R.layout.custom_supplier_inner_list, null);

		tabList.add(view1);
		tabList.add(view2);

		TabPagerAdapter adapter = new TabPagerAdapter(tabList);

		viewPager.setAdapter(adapter);
		// The cast assumes the pager in this layout is a NoScrollViewPager. Product type 51 turns
		// off swiping so the forced supplier page cannot be left by swiping.
		if(BusiUtil.getProductType() == 51)
			((NoScrollViewPager)viewPager).setNoScroll(true);
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	/**
	 * Keeps the activity state in step with the visible page. It resets the search mode and title,
	 * sets isCustomTab, loads the page the first time it is shown, and rebuilds the right-hand
	 * title buttons from that page's permissions.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg) {
			queryType = "1";
			titleBar.setTitle(defaultTitle);
			switch (arg)
			{
				case 0:
					isCustomTab = true;
					setCurrentTabIndex(0);
					customSelectIcon.setVisibility(View.VISIBLE);
					supplierSelectIcon.setVisibility(View.GONE);
					stopSearch.setLabel("显示停用客户");
					// already_load_tab_one is set by query(), so swiping back to a page that was
					// already loaded keeps its list and filters instead of querying again.
					if(!already_load_tab_one)
						reloadCurrentTab();
					updateTabColors();
					// Without view permission all three title buttons are hidden and the empty
					// view is shown; with it, the add button depends on the add-edit permission.
					if (!BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)) {
						titleBar.setBtnRightFirst(false);
						titleBar.setBtnRightSecond(false);
						titleBar.setBtnRightThird(false);
						setNoData(true);
					}else
					{
						if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)) {
							titleBar.setBtnRightSecond(true);
							titleBar.setBtnRightSecond(R.drawable.title_add_btn,
									new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											if(!LoginActivity.IsCanEditData){
												AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
											}else {
												Intent intent = new Intent();
												intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
												intent.putExtra("is_custom", isCustomTab);
												startActivity(intent);
											}
										}
									}, "新增客户");
						}
						else
							titleBar.setBtnRightSecond(false);
						titleBar.setBtnRightFirst(true);
						titleBar.setBtnRightThird(true);
					}
					break;
				case 1:
					isCustomTab = false;
					setCurrentTabIndex(1);
					customSelectIcon.setVisibility(View.GONE);
					supplierSelectIcon.setVisibility(View.VISIBLE);
					stopSearch.setLabel("显示停用供应商");
					// Same lazy first load as the customer page, keyed on already_load_tab_two.
					if(!already_load_tab_two){
						reloadCurrentTab();
					}
					updateTabColors();
					if (!BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)) {
						titleBar.setBtnRightFirst(false);
						titleBar.setBtnRightSecond(false);
						titleBar.setBtnRightThird(false);
						setNoData(true);
					}else{
						if (BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)) {
							titleBar.setBtnRightSecond(true);
							titleBar.setBtnRightSecond(R.drawable.title_add_btn,
									new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											if(!LoginActivity.IsCanEditData){
												AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
											}else {
												Intent intent = new Intent();
												intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
												intent.putExtra("is_custom", isCustomTab);
												startActivity(intent);
											}
										}
									}, "新增供应商");
						}
						else
							titleBar.setBtnRightSecond(false);
						titleBar.setBtnRightFirst(true);
						titleBar.setBtnRightThird(true);
					}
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
	 * Only stores the index; moving the pager is left to the callers.
	 */
	public void setCurrentTabIndex(int index)
	{
		curentTabIndex = index;
	}

	/**
	 * Resets every filter input in the menu, with the stop filter back to "0" and share state to
	 * the "all" choice. It does not reload and does not clear classId or the title-bar
	 * searchValue.
	 */
	private void clearSearchForm() {
		codeSearch.setText("");
		nameSearch.setText("");
		linkSearch.setText("");
		telSearch.setText("");
		((SearchDropDownView) secondaryMenuView.findViewById(R.id.stop_search)).setText("0");
		((SearchDropDownView) secondaryMenuView.findViewById(R.id.share_state)).setText(
				"", "全部");
		((SearchDropDownView) secondaryMenuView.findViewById(R.id.branch)).setText(
				"", "");
        ((SearchRemarkEditText) secondaryMenuView.findViewById(R.id.remark)).setText("");
	}

	/**
	 * A pending reload flag set elsewhere triggers one reload on return to this screen and is then
	 * cleared, so later restarts do not reload again. The I/O state is queried on every restart.
	 */
	@Override
	public void onRestart() {
		if (isRunReloadOnce) {
			isRunReloadOnce = false;
			reLoad();
		}
		queryIOState();
		super.onRestart();
	}

	/**
	 * Highlights the active tab button with the tab color and paints the other one black, based on
	 * isCustomTab.
	 */
	private void updateTabColors() {
		if (isCustomTab) {
			((Button) findViewById(R.id.custom_btn))
					.setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.supplier_btn))
					.setTextColor(getResources().getColor(R.color.black));
		} else {
			((Button) findViewById(R.id.custom_btn))
					.setTextColor(getResources().getColor(R.color.black));
			((Button) findViewById(R.id.supplier_btn))
					.setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}

	/**
	 * Resets the page and its search state before the permission check, so even a page the user
	 * cannot view loses its old class, search text and filters.
	 */
	private void reloadCurrentTab() {
		resetCurrentTab();
		resetSearchState();
        if (isCustomTab && !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this,
                    getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
        } else if (!isCustomTab && !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this,
                    getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
        } else{
			reLoad();
        }
	}
	
	/**
	 * Gathers every filter, picks one sort column and sends a paged request for the active page.
	 * Replies arrive in handle().
	 */
	@Override
	public void query() {
		try {
			// Single quotes are stripped and whitespace trimmed from each text filter. For
			// example, " O'Neil " becomes "ONeil".
			String code = codeSearch.getText().toString().replace("'", "").trim();
			String name =nameSearch.getText().toString().replace("'", "").trim();
			String link = linkSearch.getText().toString().replace("'", "").trim();
			String tel =telSearch.getText().toString().replace("'", "").trim();
			String ContactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
            String remark = ((SearchRemarkEditText) secondaryMenuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
			String shareState = ((SearchDropDownView) secondaryMenuView.findViewById(R.id.share_state)).getSelectValue();
			String stop = stopSearch.getText();
			
			String orderName = "";
			String orderType = "";
			// Only one sort is sent. If dateOrder is "desc" the request sorts CreateDate desc
			// whatever the other two hold. If the sort bar returns {"", "asc", ""}, the request
			// sorts ClientCode or SupplierCode ascending.
			if(StringUtil.isStringNotEmpty(dateOrder)){
				orderName = "CreateDate";
				orderType = dateOrder;
			} else if(StringUtil.isStringNotEmpty(codeOrder))
			{
				if(isCustomTab)
					orderName = "ClientCode";
				else
					orderName = "SupplierCode";
				orderType = codeOrder;
			}
			else if(StringUtil.isStringNotEmpty(nameOrder))
			{
				orderType = nameOrder;
				if(isCustomTab)
					orderName = "ClientName";
				else
					orderName = "SupplierName";
			}
			
			String branchId = ((SearchDropDownView) secondaryMenuView.findViewById(R.id.branch)).getSelectValue();
			String filterBranchId = "";
			// Users who are neither admin nor in the system branch are limited to their own branch
			// through filterBranchId, separate from the branch picked in the filter menu.
			if(!UserLoginInfo.getInstances().getIsAdmin() && !UserLoginInfo.getInstances().getIsSysBranch())
				filterBranchId = UserLoginInfo.getInstances().getBranchId();
			if (isCustomTab) {
				currentTabType ="1";
				// Marks the page as loaded before the reply arrives, so the pager listener will
				// not start a second first load while this one is running.
				already_load_tab_one = true;
				customBusiness.queryCustom("0", branchId, filterBranchId, "", "", shareState, queryType, searchValue,
						 classId, remark, code, name, link, tel, "", "", ContactId,
						sobId, curPageIndex_one, APPConstants.PageMiddleSize, "", "", stop,
						orderName, orderType, "", "", "");
			} else {
				already_load_tab_two = true;
				currentTabType = "2";
				supplierBusiness.querySupplier(branchId, filterBranchId, "", "",
						shareState, queryType, searchValue, classId, remark, 
						code, name, link, tel, ContactId, 
						sobId, curPageIndex_two, APPConstants.PageMiddleSize, "", "",
						stop, orderName, orderType);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when building the request threw a JSONException.
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.beta_custom_supplier_list;
	}
	
	/**
	 * Sends one receivable or payable request per returned row. Type "1" reads customer id and
	 * name keys, and any other type reads supplier keys. An empty array sends nothing, and a row
	 * missing a key throws, which stops the remaining rows.
	 */
	private void queryReceivePayForEach(JSONArray data, String type)
			throws JSONException
	{
        int len = data.length();
        for(int i = 0; i < len; i++) {
            JSONObject item = data.getJSONObject(i);
			String csId = "";
			String csName = "";
        	if("1".equals(type))
        	{
				csId = item.getString(CustomListDataAdapter.PARAM_CustomId);
				csName = item.getString(CustomListDataAdapter.PARAM_CustomName);
        	}
        	else
        	{
				csId = item.getString(SupplierListDataAdapter.PARAM_SupplierId);
				csName = item.getString(SupplierListDataAdapter.PARAM_SupplierName);
        	}
			financeBusiness.queryReceivePayByCSId(csId, type, csName);
		}
	}

	/**
	 * Dispatches business replies by action name. Successful list replies are added only if they
	 * match currentTabType. Stop or enable replies show the message and reload. Amount replies
	 * patch one row. Sign replies update the sign button and stored preferences. super.handle runs
	 * after every branch.
	 */
	@Override
	public void handle(Object obj, MessageType msgType) {
		try {
			if (obj instanceof BusinessData) {
				BusinessData data = (BusinessData) obj;
				if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (CustomBusiness.ACT_QueryCustom.equals(data
							.getActionName())) {
						if("1".equals(currentTabType)){
							addData(data, "");
							// Closes an open menu once results arrive, so results from a filter
							// search are visible right away.
							if (slidingMenu.isMenuShowing()) {
								slidingMenu.toggle();
							}
		        			// Rows are added first, so the amount replies started here can find
		        			// their rows in listData_one.
		        			queryReceivePayForEach(data.getData().getJSONArray(BusinessData.PARAM_DATA), "1");
						}
					} else if (SupplierBusiness.ACT_QuerySupplier.equals(data
							.getActionName())) {
						if("2".equals(currentTabType)){
							addData(data, "");
							if (slidingMenu.isMenuShowing()) {
								slidingMenu.toggle();
							}
							queryReceivePayForEach(data.getData().getJSONArray(BusinessData.PARAM_DATA), "2");
						}
					} else if (CustomBusiness.ACT_StopCustom.equals(data
							.getActionName())) {
						AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, data
								.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						reLoad();
					} else if (SupplierBusiness.ACT_StopSupplier.equals(data
							.getActionName())) {
						AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, data
								.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						reLoad();
					} else if (FinanacialManagementBusiness.ACT_ReceivePay_QueryReceivePayByCSId.equals(data
							.getActionName())) {
						// The reply carries the record id and type. Type "1" patches the customer
						// list and anything else the supplier list.
						JSONObject json = data.getData().getJSONObject(BusinessData.PARAM_DATA);
						String csId = json.getString("CSId");
						String typeStr = json.getString("Type");
						if("1".equals(typeStr))
						{
							// Ids are compared in lower case, so "ABC" in the reply matches "abc"
							// in the row. Only the first matching row is updated before the loop
							// stops.
							for (int i = 0, len = listData_one.size(); i < len; i++) {
								if (listData_one.get(i).containsKey(CustomListDataAdapter.PARAM_CustomId) && 
										(csId.toLowerCase()).equals(listData_one.get(i)
												.get(CustomListDataAdapter.PARAM_CustomId).toString().toLowerCase())) {
									listData_one.get(i).put(CustomListDataAdapter.PARAM_ReceivablesStr,
											json.getString(CustomListDataAdapter.PARAM_ReceivablesStr));
									adapter_one.notifyDataSetChanged();
									break;
								}
							}
						}
						else
						{
							for (int i = 0, len = listData_two.size(); i < len; i++) {
								if (listData_two.get(i).containsKey(CustomListDataAdapter.PARAM_SupplierId) && 
										(csId.toLowerCase()).equals(listData_two.get(i)
												.get(CustomListDataAdapter.PARAM_SupplierId).toString().toLowerCase())) {
									listData_two.get(i).put(SupplierListDataAdapter.PARAM_PayablesStr,
											json.getString(SupplierListDataAdapter.PARAM_PayablesStr));
									adapter_two.notifyDataSetChanged();
									break;
								}
							}
						}
					} else if (IntegralBusiness.ACT_PointSign.equals(data
							.getActionName())) {
						// A successful sign shows the points earned, disables the sign button,
						// asks for this month's sign days and stores the sign reply under SignKey.
						JSONObject json = data.getData().getJSONObject(BusinessData.PARAM_DATA);
						String message = "签到成功！积分+"+json.getString("LastDatePoints");
						AndroidUtil.showToast(message);
						btn_sign.setBackgroundResource(R.drawable.signed_icon);
						btn_sign.setClickable(false);
						integralBusiness.queryPointCurrentMonthSignDaysList();
						BusiUtil.setSharedPreferencesValue(BetaCustomSupplierListActivity.this,SignKey,json.toString());
					}else if (IntegralBusiness.ACT_PointCurrentMonthSignDaysList.equals(data
							.getActionName())) {
						// The month's sign days are stored as a string and then checked against
						// today through checkIsSign.
						JSONObject json = data.getData().getJSONObject(BusinessData.PARAM_DATA);
						BusiUtil.setSharedPreferencesValue(BetaCustomSupplierListActivity.this,CurrentMonthKey,json.getString("MonthSignDays"));
						checkIsSign(json.getString("MonthSignDays"));
					}
				} else {
					// A timeout on a list query asks the user to confirm. The confirm choice
					// brings back the active page's list in place of its empty view; the cancel
					// choice does nothing.
					if ((CustomBusiness.ACT_QueryCustom.equals(data
							.getActionName()) || SupplierBusiness.ACT_QuerySupplier.equals(data
								.getActionName()))
							&& BusinessData.TimeOutCode.equals(data.getData()
									.getString(BusinessData.RequstState))) {
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
															int arg1) {
										if (isCustomTab) {
											mPullDownView_one.setVisibility(View.VISIBLE);
											llNoDataRoot_one.setVisibility(View.GONE);
										} else {
											mPullDownView_two.setVisibility(View.VISIBLE);
											llNoDataRoot_two.setVisibility(View.GONE);
										}
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
															int arg1) {
									}
								});
					} else if(data.getActionName().equals(FinanacialManagementBusiness.ACT_ReceivePay_QueryReceivePayByCSId))
					{
						// do nothing;
					}
					else {
						// Failed amount lookups are ignored above. Any other failure shows the
						// server message through a dialog message.
						sendMessageToActivity(data.getData().getString(
								BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.handle(obj, msgType);
	}

	/**
	 * Returns a new adapter over the active page's list. It is called per page, so isCustomTab
	 * must already point at the page being built.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		if(isCustomTab)
			return new CustomListDataAdapter(this, listData_one);
		else
			return new SupplierListDataAdapter(this, listData_two);
	}

	/**
	 * Clears the active page's key list before refilling it, so repeated calls do not duplicate
	 * keys. The keys decide which fields of each reply row are kept.
	 */
	@Override
	public void initListItemKey() {
		if (isCustomTab) {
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
            listItemKey_one.add("TemporaryClient");
		} else {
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

	/**
	 * Opens the detail screen for the tapped row with its id, outstanding amount and page type.
	 * Taps during a refresh or beyond the list's end are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
		try {
			if(!getIsRefreshing()){
				Intent intent = new Intent();
				Object ID;
				// Stays "0" only if a branch below returns early; otherwise it is replaced by the
				// row's receivable or payable text.
				String totalAmount="0";
				if (isCustomTab) {
					if (position >= listData_one.size()) {
						return;
					}
					ID = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomId);

					String branchId = listData_one.get(position).get(CustomListDataAdapter.PARAM_BranchId).toString();
					totalAmount = listData_one.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
					// A row from another branch is read-only, marked with CanOperate false, unless
					// the user is in the system branch.
					if(!branchId.equals(UserLoginInfo.getInstances().getBranchId())
							&& !UserLoginInfo.getInstances().getIsSysBranch())
						intent.putExtra("CanOperate", false);

                    // Only customer rows that carry the TemporaryClient key pass it on, and an
                    // empty value is sent as "0".
                    if(listData_one.get(position).containsKey("TemporaryClient")){
                        if(StringUtil.isStringNotEmpty(listData_one.get(position).get("TemporaryClient").toString()))
                            intent.putExtra("TemporaryClient", listData_one.get(position).get("TemporaryClient").toString());
                        else
                            intent.putExtra("TemporaryClient", "0");
                    }
				} else {
					if (position >= listData_two.size()) {
						return;
					}
					String branchId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_BranchId).toString();
					totalAmount = listData_two.get(position).get(SupplierListDataAdapter.PARAM_PayablesStr).toString();
					if(!branchId.equals(UserLoginInfo.getInstances().getBranchId())
							&& !UserLoginInfo.getInstances().getIsSysBranch())
						intent.putExtra("CanOperate", false);
					ID = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierId);
				}
				intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
				intent.putExtra("Id", ID.toString());
				intent.putExtra("TotalAmt", totalAmount);
				intent.putExtra("is_custom", isCustomTab);
				// Any exception, such as a row missing one of the keys read above, is swallowed,
				// and the tap then does nothing.
				startActivity(intent);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Drops focus from the text filters and clears classId, the search text and the share, stop
	 * and remark filters. Code, name, contact and phone texts keep their values.
	 */
	private void resetSearchState(){
		codeSearch.clearFocus();
		nameSearch.clearFocus();
		linkSearch.clearFocus();
		telSearch.clearFocus();
		classId = "";
		titleBar.hideSearch();
		searchValue = "";
        ((SearchDropDownView) secondaryMenuView.findViewById(R.id.share_state)).setText(
                "", "全部");
        ((SearchDropDownView) secondaryMenuView.findViewById(R.id.stop_search)).setText("0");
        ((SearchRemarkEditText) secondaryMenuView.findViewById(R.id.remark)).setText("");
	}

	/**
	 * Collects the row's fields and shows the action pad if the user can do anything with it. It
	 * returns true when the gesture was handled; any exception, including a missing key, leaves
	 * the result false.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view,
			int position, long id) {
		boolean handled = false;
		try {
			if(!getIsRefreshing()){
				if (isCustomTab) {
					if (position >= listData_one.size()) {
						return false ;
					}
				} else {
					if (position >= listData_two.size()) {
						return false ;
					}
				}
				final String customId;
				final String clientTel;
				String clientLink = "";
				final String customName;
				final String totalAmt;
				final String isShare;
				final String branchId;
				final String stopState;
				final String temporaryClient;
				boolean canShowPad = true;
				// Only customer rows read the contact name and the TemporaryClient key; supplier
				// rows send an empty contact name and temporaryClient as "".
				if(isCustomTab){
					customId = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomId).toString();
					clientTel = listData_one.get(position).get(CustomListDataAdapter.PARAM_ClientTel).toString();
					clientLink = listData_one.get(position).get(CustomListDataAdapter.PARAM_ClientLink).toString();
					customName = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomName).toString();
					totalAmt = listData_one.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
					isShare = listData_one.get(position).get(CustomListDataAdapter.PARAM_IsShared).toString();
					branchId = listData_one.get(position).get(CustomListDataAdapter.PARAM_BranchId).toString();
					stopState = listData_one.get(position).get(CustomListDataAdapter.PARAM_CustomState).toString();
                    temporaryClient =listData_one.get(position).get("TemporaryClient").toString();
					// The pad is skipped only when there is no phone number and the user has
					// neither add-edit permission nor the receipt (or payment) add permission.
					if(StringUtil.isStringEmpty(clientTel)
							&& !BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)
							&& !BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_ADD))
						canShowPad = false;
				}else{
					customId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierId).toString();
					clientTel = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierTel).toString();
					customName = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierName).toString();
					totalAmt = listData_two.get(position).get(SupplierListDataAdapter.PARAM_PayablesStr).toString();
					isShare = listData_two.get(position).get(SupplierListDataAdapter.PARAM_IsShared).toString();
					branchId = listData_two.get(position).get(SupplierListDataAdapter.PARAM_BranchId).toString();
					stopState = listData_two.get(position).get(SupplierListDataAdapter.PARAM_SupplierState).toString();
					temporaryClient = "";
					if(StringUtil.isStringEmpty(clientTel) 
							&& !BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)
							&& !BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_ADD))
						canShowPad = false;
				}
				// canShowPad is a first filter; showContextPad still hides the pad if it ends up
				// with no counted buttons.
				if(canShowPad)
					showContextPad(clientLink, customId, clientTel, customName, totalAmt, branchId, isShare, stopState, temporaryClient);
			}
			// Set even when the pad was not shown, so a long press during refresh or on an allowed
			// row is still consumed.
			handled = true;
		} catch (Exception e) {
		}
		return handled;
	}

	/**
	 * Counts the action buttons added by the last showContextPad call; the cancel button is left
	 * out so it alone cannot show the pad.
	 */
	private int contextButtonCount = 0;

	/**
	 * Builds a fresh pad each time, adds buttons based on phone number, permissions, product type
	 * and branch sharing, then attaches it as a bottom panel window if any action button was
	 * added.
	 */
	public void showContextPad(final String clientLink, final String customId, final String clientTel, final String customName,
							   final String totalAmt, final String branchId, final String isShare, final String stopState, final String temporaryClient) {
		contextPad = new ContentPad(this);

		contextButtonCount = 0;
		if(StringUtil.isStringNotEmpty(clientTel)){
			contextButtonCount++;
			contextPad.addButton("拨打电话", R.drawable.btn_select_photo,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							contextPad.hidden();
							contextPadShowing = false;
							// ACTION_CALL dials at once instead of opening the dialer.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clientTel));
							startActivity(intent);
						}
					}, R.color.white);
		}
		// The sale or purchase button checks only saleMenuId, for both pages, and is not offered
		// for product type 2.
		if(BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD) && 
				BusiUtil.getProductType() != 2){
			// 销售
			contextButtonCount++;
			contextPad.addButton(isCustomTab? "新增销售" : "新增进货",
					R.drawable.btn_select_photo,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							}else {
								// stopState "1" marks a stopped record; such records cannot get a
								// new sale or purchase until enabled again.
								if(stopState.equals("1")){
									AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, isCustomTab?"当前客户已经停用，请启用客户后再进行该操作":"当前供应商已经停用，请启用供应商后再进行该操作", Toast.LENGTH_SHORT);
									return;
								}
								Intent intent = new Intent();
								if(isCustomTab)
								{
									if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
										intent.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
									else
										intent.setAction(WiseActions.SaleAdd_Action);
									intent.putExtra("CustomId", customId);
									intent.putExtra("CustomName", customName);
									intent.putExtra("ClientLink", clientLink);
									intent.putExtra("ClientTel", clientTel);
								}
								else
								{
									intent.setAction(WiseActions.BuyAdd_Action);
									intent.putExtra("SupplierId", customId);
									intent.putExtra("SupplierName", customName);
								}
								// Users outside the system branch always start the document in
								// their own branch; system-branch users start it in the row's
								// branch.
								if(!UserLoginInfo.getInstances().getIsSysBranch())
									intent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
								else
									intent.putExtra("BranchId", branchId);
								intent.putExtra("IsShare", isShare);
								startActivity(intent);
								contextPad.hidden();
								contextPadShowing = false;
							}
						}
					}, R.color.white);

		}
		if(isCustomTab && BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC))
		{
			// 收款
			contextButtonCount++;
			contextPad.addButton( "收款" ,
					R.drawable.btn_select_photo,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							}else {
								// Receiving money needs online mode, whatever permissions the user
								// has.
								if(!BusiUtil.getSharedPreferencesValue(baseContext,
										UserLoginInfo.getInstances().getUserId().toLowerCase()
												+ APPConstants.IsOnlinePatternKey, true)) {
									AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
									return;
								}
								if(stopState.equals("1")){
									AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前客户已经停用，请启用客户后再进行收款", Toast.LENGTH_SHORT);
									return;
								}
								Intent intent = new Intent();
								intent.setAction(WiseActions.ReceivePayAdd_Action);
								intent.putExtra("is_pay", false);
								intent.putExtra("ContactName", customName);
								intent.putExtra("CSId", customId);
								intent.putExtra("TotalAmt", totalAmt);
								intent.putExtra("BranchId", branchId);
								intent.putExtra("IsFromContact", true);
								// IsNotShare is true only when the row's share flag is exactly
								// "0".
								intent.putExtra("IsNotShare", isShare.equals("0"));
								// Started through the static BaseActivity.baseAct rather than this
								// activity.
								BaseActivity.baseAct.startActivity(intent);
								contextPad.hidden();
								contextPadShowing = false;
							}
						}
					}, R.color.white);
		}

		if(!isCustomTab && BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY))
		{
			// 付款
			contextButtonCount++;
			contextPad.addButton( "付款" ,
					R.drawable.btn_select_photo,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							}else {
								if(!BusiUtil.getSharedPreferencesValue(baseContext,
										UserLoginInfo.getInstances().getUserId().toLowerCase()
												+ APPConstants.IsOnlinePatternKey, true)) {
									AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
									return;
								}
								if(stopState.equals("1")){
									AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前供应商已经停用，请启用供应商后再进行付款", Toast.LENGTH_SHORT);
									return;
								}
								Intent intent = new Intent();
								intent.setAction(WiseActions.ReceivePayAdd_Action);
								intent.putExtra("is_pay", true);
								intent.putExtra("ContactName", customName);
								intent.putExtra("CSId", customId);
								intent.putExtra("TotalAmt", totalAmt);
								intent.putExtra("BranchId", branchId);
								intent.putExtra("IsFromContact", true);
								intent.putExtra("IsNotShare", isShare.equals("0"));
								BaseActivity.baseAct.startActivity(intent);
								contextPad.hidden();
								contextPadShowing = false;
							}
						}
					}, R.color.white);
		}

		// For product type 1, shared customers ("1") can be stopped only by system-branch users or
		// by their own branch. Unshared ones, and every customer under other product types, only
		// need delete permission.
		boolean shouldShowStopCustomBtn = false;
		if (isCustomTab && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_DELETE)) {
			if(1 == BusiUtil.getProductType())
			{
				if("1".equals(isShare))
				{
					if(UserLoginInfo.getInstances().getIsSysBranch())
						shouldShowStopCustomBtn = true;
					else if(branchId.equals(UserLoginInfo.getInstances().getBranchId()))
						shouldShowStopCustomBtn = true;
				}
				else
					shouldShowStopCustomBtn = true;
			}
			else
				shouldShowStopCustomBtn = true;
		}
		// Supplier rule with the same outcome as the customer rule, written with the conditions in
		// the reverse order.
		boolean shouldShowStopSupplierBtn = false;
		if(!isCustomTab && BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_DELETE)) {
			if(1 != BusiUtil.getProductType())
				shouldShowStopSupplierBtn = true;
			else {
				if(!"1".equals(isShare))
					shouldShowStopSupplierBtn = true;
				else
				{
					if(UserLoginInfo.getInstances().getIsSysBranch())
						shouldShowStopSupplierBtn = true;
					else if(branchId.equals(UserLoginInfo.getInstances().getBranchId()))
						shouldShowStopSupplierBtn = true;
				}
			}
		}

		if (shouldShowStopCustomBtn) {
			contextButtonCount++;
			// The label reads enable for a stopped record and stop otherwise. An empty or "0"
			// state gets the delete icon and any other state the enable icon.
			contextPad
					.addButton(stopState.equals("1") ? "启用" : "停用",
							(stopState.equals("0")||StringUtil.isStringEmpty(stopState))? R.drawable.btn_select_delete
									: R.drawable.btn_select_nable,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(!LoginActivity.IsCanEditData){
										AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
									}else {
										// Temporary online customers that are active cannot be
										// stopped; a stopped temporary customer can still be
										// enabled.
										if(temporaryClient.equals("1") && stopState.equals("0")){
											AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "线上临时客户不允许停用", Toast.LENGTH_SHORT);
											return;
										}
										// Showing the button needs delete permission; carrying out
										// the change also needs stop permission, checked here at
										// tap time.
										if (BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_STOP)) {
											contextPad.hidden();
											contextPadShowing = false;
											try {
												if(isCustomTab)
													customBusiness.stopCustom(stopState
														.equals("1") ? "0" : "1", customId);
												else
													supplierBusiness.stopSupplier(stopState
															.equals("1") ? "0" : "1", customId);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this,
													"您没有启用停用的权限！", Toast.LENGTH_LONG);
										}
									}
								}
							}, R.color.white);
		}
		if (shouldShowStopSupplierBtn) {
			contextButtonCount++;
			contextPad
					.addButton(stopState.equals("1") ? "启用" : "停用",
							(stopState.equals("0")||StringUtil.isStringEmpty(stopState)) ? R.drawable.btn_select_delete
									: R.drawable.btn_select_nable,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(!LoginActivity.IsCanEditData){
										AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
									}else {
										if (BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_STOP)) {
											contextPad.hidden();
											contextPadShowing = false;
											try {
												if(isCustomTab)
													customBusiness.stopCustom(stopState
														.equals("1") ? "0" : "1", customId);
												else
													supplierBusiness.stopSupplier(stopState
															.equals("1") ? "0" : "1", customId);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											AndroidUtil.showToastMessage(BetaCustomSupplierListActivity.this,
													"您没有启用停用的权限！", Toast.LENGTH_LONG);
										}
									}
								}
							}, R.color.white);
		}

		contextPad.addButton("取消", R.drawable.btn_cancel,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						contextPad.hidden();
						contextPadShowing = false;
					}
				}, R.color.text_color_two);

		// The cancel button is always added but never counted, so the pad appears only when at
		// least one action button exists. The call button is counted when it is built, so a row
		// with just a phone number and no other permitted action still shows the pad.
		if(contextButtonCount>0){
			// setup() builds the pad's view here; the window is added on the UI thread.
			contentPadView = contextPad.setup();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager wm = (WindowManager) BetaCustomSupplierListActivity.this
							.getSystemService(Context.WINDOW_SERVICE);
					// A full-size panel window that does not take focus, anchored to the bottom.
					// FLAG_NOT_FOCUSABLE leaves key events to the activity, so back can still
					// close the pad through onKeyDown.
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.RGBA_8888);
					params.gravity = Gravity.BOTTOM;
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					View panel = contentPadView
							.findViewById(R.id.contentpdpanel);
					// 140 of 255 makes the panel background partly see-through.
					panel.getBackground().setAlpha(140);
					wm.addView(contentPadView, params);
				}
			});
			// Set before the queued runnable has added the view, so a back press right away still
			// goes to the pad-hiding branch.
			contextPadShowing = true;
			contextPad.setOutsideTouchEnable(true);
		}
	}

	private ContentPad contextPad = null; // 悬浮按钮

	private boolean contextPadShowing = false; // 悬浮按钮是否显示

	/**
	 * The back key closes the first open layer, in this order: sliding menu, action pad, search
	 * box. Only when none is open does it exit or finish. Consumed presses return true; the exit
	 * path returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
			} else if (contextPadShowing) {
				contextPad.hidden();
				contextPadShowing = false;
			} else if (titleBar.getSearchIsShow()) {
				titleBar.hideSearch();
			} else {
				// Users with the full menu need a double back press to quit the app; everyone else
				// just finishes this screen.
				if(UserLoginInfo.getInstances().getIsAdmin() && BusiUtil.getProductType() != 51 && !BusiUtil.isGrayReleased())
					handleDoubleBackExit();
				else
					finish();
				flag = false;
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private boolean exitPressed = false;
	/**
	 * The first press shows a hint and arms exitPressed; exitHandler clears it after 2000 ms. A
	 * second press within that window clears the database, goes to the home screen, finishes every
	 * listed activity and ends the process.
	 */
	private void handleDoubleBackExit()
	{
		if(!exitPressed)
		{
			exitPressed = true;
			Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
			toast.show();
			exitHandler.sendEmptyMessageDelayed(0, 2000);
		}
		else
		{
			isLogin = false;
			saveContent("false", "hasLogin");
			// Login state is cleared and the database emptied before the process ends, so the next
			// launch starts logged out.
			DBHelper.clearDB();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);

			// 销毁堆栈内的Activity
			for(int i=0;i<activityList.size();i++)
				activityList.get(i).finish();
			// 退出程序
			System.exit(0);
		}
	}

	/**
	 * Switches the active page between its list and its empty view; the other page is left as it
	 * is.
	 */
	@Override
	public void setNoData(boolean isNoData) {
		if(isNoData)
		{
			if(isCustomTab)
			{
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
			}
			else
			{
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

	/**
	 * Only used to clear exitPressed after the double-back delay, whatever message arrives.
	 */
	Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			exitPressed = false;
		}
	};

	/**
	 * The tab buttons set the tab state by hand and then move the pager, so the state is already
	 * in place when the page-change listener runs. The clear button only empties the filter form.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.custom_btn:
				// The index and isCustomTab are set before reloadCurrentTab, so the reload queries
				// the tab just chosen.
				curentTabIndex = 0;
				isCustomTab = true;
				customSelectIcon.setVisibility(View.VISIBLE);
				supplierSelectIcon.setVisibility(View.GONE);
				reloadCurrentTab();
				setCurrentTabIndex(0);
				queryType = "1";
				titleBar.setTitle(defaultTitle);
				updateTabColors();
				viewPager.setCurrentItem(curentTabIndex);
				break;
			case R.id.supplier_btn:
				curentTabIndex = 1;
				isCustomTab = false;
				customSelectIcon.setVisibility(View.GONE);
				supplierSelectIcon.setVisibility(View.VISIBLE);
				reloadCurrentTab();
				queryType = "1";
				titleBar.setTitle(defaultTitle);
				setCurrentTabIndex(1);
				updateTabColors();
				viewPager.setCurrentItem(curentTabIndex);
				break;
			case R.id.clear_btn:
				clearSearchForm();
				break;
			default:
				break;
		}
	}

	/**
	 * 每次进入此Activity时，打开传感器进行监听
	 */
	@Override
	protected void onResume()
	{
		// The accelerometer listener is registered whenever the screen is shown and removed in
		// onStop, so shakes only count while this screen is visible.
		super.onResume();
		if(sensorManager != null)
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	/*
     * 在Activity停止时关闭传感器监听
     */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Opens the help page for the customer and supplier list module.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId",
				HelpCenterModuleIdConstant.Client_Supplier_List);
		startActivity(intent);
	}

	/**
	 * Message 10 from the sensor listener opens help unless a help page is already open; other
	 * message codes are ignored.
	 */
	Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if (!BaseActivity.IsOpenHelpPage)
						shakeAction();
					break;
			}
		}
	};

	/**
	 * Admins outside gray release leave with no closing animation, to match entry through the main
	 * menu.
	 */
	@Override
	public void finish() {
		super.finish();
		if(UserLoginInfo.getInstances().getIsAdmin() && !BusiUtil.isGrayReleased())
			overridePendingTransition(0, 0);
	}

	/**
	 * Builds the two-sided menu: main menu on the left, filter menu on the right, opened by
	 * touching the screen edge. initViews reads both back through getMenu() and
	 * getSecondaryMenu().
	 */
	public SlidingMenu initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(R.dimen.main_slidingmenu_offset);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.main_sliding_menu);
		slidingMenu.setSecondaryMenu(R.layout.custom_supplier_list_menu);
		slidingMenu.setBackgroundColor(getResources().getColor(
				android.R.color.background_dark));
		// The keyboard is hidden whenever a menu closes, so the keyboard from a filter field does
		// not stay open over the list.
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				AndroidUtil.hideSoftInputFromWindow(BetaCustomSupplierListActivity.this);
			}
		});

		return slidingMenu;
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Shows the activity entry and its title from stored JSON only when the show flag is set, with
	 * a red dot when its preference is set. The ad area is shown when an ad image URL exists. Bad
	 * JSON skips the rest, including the ad area.
	 */
	public void showActivitySlideMenu()
	{
		try {
			if(BusiUtil.getSharedPreferencesValue(this, "IsShowActivitySlideMenu", false)){
				mainMenuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
				String ActivityData = BusiUtil.getSharedPreferencesValue(this,"ActivitySlideMenuData");
				JSONObject JsonObj = new JSONObject(ActivityData);
				
				((TextView) mainMenuView.findViewById(R.id.main_sliding_menu_invite_texttitle)).setText(BusiUtil.getValue(JsonObj, "ActivityTitle"));
				
				if(BusiUtil.getSharedPreferencesValue(this,"IsShowedRedDotSlideMenuInvite"+suffix, false)){
					mainMenuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
				}else{
					mainMenuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
				}
			}else{
				mainMenuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(adImageUrl)){
				mainMenuView.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void setCompareIcon()
	{
		((ImageView) mainMenuView.findViewById(R.id.logo)).setImageBitmap(AndroidUtil.getIcon(this, this));
	}
	
	/**
	 * The title bar's top view is refreshed before the base class handles the mode change.
	 */
	@Override
	protected void onChangeToOfflineMode()
	{
		titleBar.setTopView();
		super.onChangeToOfflineMode();
	}
	
	@Override
	protected void onChangeToOnlineMode()
	{
		titleBar.setTopView();
		super.onChangeToOnlineMode();
	}
	
	/**
	 * SignData is a comma-separated list of day numbers for this month. Empty pieces are skipped,
	 * and each piece is compared as an integer with DateUtil.getNowDay(). For example, "3,,15"
	 * with a current day of 15 matches on 15, marks the button as signed and returns true.
	 */
	@Override
	protected boolean checkIsSign(String SignData){
		boolean isSign = false;
		if(StringUtil.isStringNotEmpty(SignData)){
			String[] SignDataStr = SignData.split(",");
			String key="";
			for(int i=0,len = SignDataStr.length;i<len;i++){
				key = SignDataStr[i];
				if(StringUtil.isStringNotEmpty(key)){
					LogUtil.w(logTag, "DateUtil.getNowDay():"+DateUtil.getNowDay()+"StringUtil.StringToInt(dates[i]):"+StringUtil.StringToInt(key));
					// On the first match the button is disabled and the method returns; no match,
					// or empty data, returns false and leaves the button unchanged.
					if(DateUtil.getNowDay() == StringUtil.StringToInt(key)){
						isSign = true;
						if(btn_sign != null){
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
