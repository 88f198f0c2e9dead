/*
 * Shows a paged list of money-flow records in three swipeable tabs (all, income, expense),
 * filtered by fields in a sliding side menu and by a search box in the title bar. The field
 * tabType chooses which of the base class's three parallel sets of page index, row list, adapter,
 * pull-down view and empty view each load, total, empty-state toggle and row tap works on. A load
 * goes through reLoad, which checks the date range and resets the current tab, and then query,
 * which reads the menu filters and asks the finance business object for one page. Responses come
 * back through handle, which writes the tab's total once per reload and appends the rows. Tapping
 * a row opens a detail screen chosen by the row's business type, in some cases only after a second
 * server call whose answer also arrives in handle.
 */
package com.obbedor.wise.seller.money.accountflow;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.RunningListAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunningListActivity extends BaseTabListActivity implements View.OnClickListener {
	
	/**
	 * Created in initViews with this activity as its context; query sends page requests through it
	 * and onItemClick sends warehouse-permission requests through it.
	 */
	FinanacialManagementBusiness financeBusiness = null;
	SaleAndStorageBusiness saleStorageBusiness = null;
	/**
	 * The sensor listener built in onCreate is given this handler; message 10 opens the help page
	 * through shakeAction unless BaseActivity.IsOpenHelpPage is already true, and every other
	 * message only reaches the superclass.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	
        	if(msg.what==10){//摇一摇动作的handler
            	if(!BaseActivity.IsOpenHelpPage){
            		shakeAction();
            	}
            }
        };
    };
    
    /**
     * Passed to BusiUtil.getPermByMenuId in initViews to check that the user may view this screen.
     */
    private String menuId = "110203";
    
	/**
	 * onPageSelected and onClick both set this, and both set curentTabIndex to the same value, so
	 * the page, the index and this field stay in step.
	 */
	private int tabType=0;//0全部  1收入  2支出
	
	private ViewPager viewPager;
	
	private TitleBarView titleBar = null;
	private View menuView = null;
	
	private ImageView allSelectIcon = null;
	private ImageView inSelectIcon = null;
	private ImageView outSelectIcon = null;
	
	/**
	 * Holds the search box text from the last search; query trims it before sending, and
	 * filter-menu reloads keep sending it until another search replaces it.
	 */
	private String searchKey = "";
	/**
	 * Sent as the second argument of queryRunningAccount: "1" after a title-bar search or
	 * clearFilters, "2" after either finish control in the filter menu.
	 */
	private String searchType = "1";
	/**
	 * reLoad sets this to false and handle sets it to true after writing the total, so only the
	 * first page of a reload writes the total label and later pages leave it alone.
	 */
	private boolean totalShown = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener has to exist before onResume registers it with the sensor manager;
		// sensorEventListener and sensorManager are fields from the base class.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initViews();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Builds the screen once from onCreate: it checks the view permission, creates the two
	 * business objects, wires the title bar, tab buttons and menu buttons, sets up the filter
	 * fields for the product type and branch role, and then starts the first list load and the
	 * real-time IO setting request.
	 */
	private void initViews() {
		slidingMenu =  initSlidingMenu(R.layout.running_list_menu);
		
		menuView = slidingMenu.getMenu();
		
		// A user without view permission gets a toast and the activity is asked to finish.
		if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		
		financeBusiness = new FinanacialManagementBusiness(this);
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		
		allSelectIcon = (ImageView) findViewById(R.id.all_select);
		inSelectIcon = (ImageView) findViewById(R.id.in_select);
		outSelectIcon = (ImageView) findViewById(R.id.out_select);
		
		titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
		titleBar.setTitle("\u8d44\u91d1\u6d41\u6c34");
		// Only product type 1 with a head-office login shows the branch filter; in every other
		// case the branch field is hidden and the account field's divider line is turned off.
		if (1 == BusiUtil.getProductType()) {
			if (!UserLoginInfo.getInstances().getIsSysBranch()) {
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);//非总部
				SearchDropDownView accountSearch = (SearchDropDownView) menuView.findViewById(R.id.account_search);
				accountSearch.showLine(false);
			} else {
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		} else {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);//非连锁版无分店
			SearchDropDownView accountSearch = (SearchDropDownView) menuView.findViewById(R.id.account_search);
			accountSearch.showLine(false);
		}
		// Both the search button and the keyboard action call the same logic, and the filter
		// button opens the sliding menu.
		titleBar.setBtnRightFirst(R.drawable.title_search_btn,this::onSearchClick,"\u67e5\u8be2\u8d44\u91d1\u6d41\u6c34");
		titleBar.setBtnRightThird(R.drawable.title_filter_btn,this::onFilterClick,"\u8d44\u91d1\u6d41\u6c34\u7b5b\u9009\u7b5b\u9009");
		titleBar.setOnEditorFinishEvent(this::onEditorFinish);
		
		updateTabButtons();
		
		// The row and the button inside it share finishClickListener, so a tap on either reloads
		// with searchType "2"; setAddStatesFromChildren lets the row show its child's pressed
		// state.
		LinearLayout ll_finish = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		ll_finish.setOnClickListener(finishClickListener);
		ll_finish.setAddStatesFromChildren(true);
		
		Button finish_btn = (Button) menuView.findViewById(R.id.finish_btn);
		finish_btn.setOnClickListener(finishClickListener);
		
		View clear_btn = findViewById(R.id.clear_btn);
		clear_btn.setOnClickListener(this);
		
		Button all_btn = (Button) findViewById(R.id.all_btn);
		all_btn.setOnClickListener(this);
		
		Button in_btn = (Button) findViewById(R.id.in_btn);
		in_btn.setOnClickListener(this);
		
		Button out_btn = (Button) findViewById(R.id.out_btn);
		out_btn.setOnClickListener(this);
		
		// Tab 0 starts selected because tabType starts at 0, so only its icon is visible.
		allSelectIcon.setVisibility(View.VISIBLE);
		inSelectIcon.setVisibility(View.GONE);
		outSelectIcon.setVisibility(View.GONE);
		
		//如果连锁版分店，把帐号，操作人，查询改为选择模式
		if (1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch()) {
			SearchDropDownView account_search = (SearchDropDownView) menuView.findViewById(R.id.account_search);
			account_search.setSelectType("1");
			
			SearchDropDownView opearator_user = (SearchDropDownView) menuView.findViewById(R.id.operator_user);
			opearator_user.setSelectType("1");
			opearator_user.setShowAllUserForBranch("1");
		}
		// Loads the first page of tab 0, because tabType is still 0 at this point.
		resetAndReload();
		
		// The reply arrives in handle under "ACT_RealTime_IO", where it sets IsOpenIO.
		loadRealTimeIO();
		
		// Product type 2 switches the operator field to view type "4", after the first load has
		// already been started.
		if (2 == BusiUtil.getProductType()) {
			//该产品类型下操作人使用另一种视图类型
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
		}
	}
	
	/**
	 * The first tap reveals the search box with a hint; a tap while the box is showing copies its
	 * text into searchKey, sets searchType to "1" and reloads the current tab.
	 */
	private void onSearchClick(View view) {
		if (titleBar.getSearchIsShow()) {
			searchKey = titleBar.getSearchValue();
			searchType = "1";
			reLoad();
		} else {
			titleBar.showSearchCondition(true,"\u5355\u636e\u7f16\u53f7/\u5f80\u6765\u5355\u4f4d\u540d\u79f0");
		}
	}

	private void onFilterClick(View view) {
		slidingMenu.showMenu();
	}
	
	/**
	 * Same logic as onSearchClick for the keyboard action, returning true so the editor action is
	 * consumed here.
	 */
	private boolean onEditorFinish(TextView v, int actionId,
			KeyEvent event) {
		if (titleBar.getSearchIsShow()) {
			searchKey = titleBar.getSearchValue();
			searchType = "1";
			reLoad();
		} else {
			titleBar.showSearchCondition(true,"\u5355\u636e\u7f16\u53f7/\u5f80\u6765\u5355\u4f4d\u540d\u79f0");
		}
		return true;
	}
	
	/**
	 * If building the request throws JSONException, the trace is printed and IsOpenIO keeps its
	 * earlier value.
	 */
	private void loadRealTimeIO() {
		try {
			saleStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Inflates three identical pages from one layout; their order in tabList must match tabType 0,
	 * 1 and 2, because handle finds each tab's total views with tabList.get of that index.
	 */
	@Override
	public void InitViewPager(){
		//初始化TabButton
		setCurrentTabIndex(0);
		
		viewPager=(ViewPager)this.findViewById(R.id.vPager);

		LayoutInflater inflater = this.getLayoutInflater();

		tabList.add(inflater.inflate(R.layout.running_inner_list, null));
		tabList.add(inflater.inflate(R.layout.running_inner_list, null));
		tabList.add(inflater.inflate(R.layout.running_inner_list, null));

		// The listener is attached after setCurrentItem, so setting the first page here does not
		// trigger onPageSelected.
		viewPager.setAdapter(new TabPagerAdapter(tabList));
		
		viewPager.setCurrentItem(curentTabIndex);
		
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	
	/**
	 * Runs whenever the pager settles on a new page, from a swipe or from onClick's
	 * setCurrentItem. It switches tabType, the selection icons, the project field's view type and
	 * the button colours, and then reloads the chosen tab from page 1 with its query conditions
	 * reset.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageSelected(int index) {
			switch (index) {
			case 0:
				tabType=0;
				setCurrentTabIndex(0);
				allSelectIcon.setVisibility(View.VISIBLE);
				inSelectIcon.setVisibility(View.GONE);
				outSelectIcon.setVisibility(View.GONE);
				// Each tab gives the project field its own view type and clears the field, so a
				// project picked on one tab is not carried to another.
				SearchDropDownView search = (SearchDropDownView) menuView.findViewById(R.id.projectName);
				search.setViewType("14");
				search.setText("");
				resetAndReload();
				updateTabButtons();
				break;
			case 1:
				tabType=1;
				setCurrentTabIndex(1);
				allSelectIcon.setVisibility(View.GONE);
				inSelectIcon.setVisibility(View.VISIBLE);
				outSelectIcon.setVisibility(View.GONE);
				search = (SearchDropDownView) menuView.findViewById(R.id.projectName);
				search.setViewType("15");
				search.setText("");
				resetAndReload();
				updateTabButtons();
				break;
			case 2:
				tabType=2;
				setCurrentTabIndex(2);
				allSelectIcon.setVisibility(View.GONE);
				inSelectIcon.setVisibility(View.GONE);
				outSelectIcon.setVisibility(View.VISIBLE);
				search = (SearchDropDownView) menuView.findViewById(R.id.projectName);
				search.setViewType("16");
				search.setText("");
				resetAndReload();
				updateTabButtons();
				break;
			default:
				break;
			}
		}
		
		/**
		 * Scroll progress and scroll state are not used; only onPageSelected reacts.
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	}

	/**
	 * Sets the inherited curentTabIndex, which InitViewPager passes to setCurrentItem.
	 */
	public void setCurrentTabIndex(int index){
		curentTabIndex=index;
	}
	
	/**
	 * Empties every filter field in the menu and sets the write-back field to "0", which query
	 * sends as an empty string. This does not reload; the cleared filters apply on the next search
	 * or finish tap.
	 */
	private void clearFilters() {
		((SearchDropDownView) menuView.findViewById(R.id.startDate))
		.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.endDate))
		.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.account_search)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.operator_user))
		.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.projectName)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).setText("0");
		
		searchType = "1";
	}

	/**
	 * Starts the current tab again from page 1 and sends a request; the other two tabs keep their
	 * rows and page indexes.
	 */
	@Override
	public void reLoad() {
		String startDate = ((SearchDropDownView) menuView.findViewById(R.id.startDate)).getText();
		String endDate = ((SearchDropDownView) menuView.findViewById(R.id.endDate)).getText();
		// The dates are compared as text, so this check relies on a format whose text order
		// matches date order. A start date that sorts after the end date shows an alert and stops
		// before any state changes. If either date is empty, the check is skipped.
		if (StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate)
				&& startDate.compareTo(endDate) >= 1) {
			alert(getString(R.string.busi_date_tip));
			return;
		}
		// Cleared here so the response to this reload rewrites the total label.
		totalShown = false;
		switch (tabType) {
		case 0:
			curPageIndex_one = 1;
			listData_one.clear();
			// The adapter can still be null before the tab's list is first shown, so it is only
			// notified if it exists.
			if (adapter_one != null)
				adapter_one.notifyDataSetChanged();
			break;
		case 1:
			curPageIndex_two = 1;
			listData_two.clear();
			if (adapter_two != null)
				adapter_two.notifyDataSetChanged();
			break;
		case 2:
			curPageIndex_three = 1;
			listData_three.clear();
			if (adapter_three != null)
				adapter_three.notifyDataSetChanged();
			break;
		}
		
		//关闭软键盘
		InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService("input_method");
		View localView = this.getCurrentFocus();
		if (localView != null)
			inputMethodManager.hideSoftInputFromWindow(localView.getWindowToken(), 0);
		
		query();
	}
	
	/**
	 * Colours the selected tab's button with tab_select_line and the other two black; a tabType
	 * outside 0 to 2 leaves all three unchanged.
	 */
	private void updateTabButtons() {
		switch (tabType) {
		case 0:
			Button btn = ((Button) findViewById(R.id.all_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			btn = ((Button) findViewById(R.id.in_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.black));
			btn = ((Button) findViewById(R.id.out_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.black));
			break;
		case 1:
			btn = ((Button) findViewById(R.id.all_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.black));
			btn = ((Button) findViewById(R.id.in_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			btn = ((Button) findViewById(R.id.out_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.black));
			break;
		case 2:
			btn = ((Button) findViewById(R.id.all_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.black));
			btn = ((Button) findViewById(R.id.in_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.black));
			btn = ((Button) findViewById(R.id.out_btn));
			btn.setTextColor(getResources()
					.getColor(R.color.tab_select_line));
		}
	}
	
	/**
	 * resetQueryCondition comes from the base class; the project field is also cleared here before
	 * the reload.
	 */
	private void resetAndReload() {
		resetQueryCondition();
		((SearchDropDownView)menuView.findViewById(R.id.projectName)).setText("");
		reLoad();
	}
	
	/**
	 * Reads each filter field at send time and issues one page request for the current tab; the
	 * tab decides the third argument ("" for all, "1" for income, "2" for expense) and which page
	 * index is sent, always with page size PageMiddleSize. The request is sent before super.query
	 * runs.
	 */
	@Override
	public void query() {
		String writeBack =((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).getText();
		String startDate = ((SearchDropDownView) menuView.findViewById(R.id.startDate)).getText();
		String endDate = ((SearchDropDownView) menuView.findViewById(R.id.endDate)).getText();
		String userId = ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).getSelectValue();
		String branchId = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
		String accountId = ((SearchDropDownView) menuView.findViewById(R.id.account_search)).getSelectValue();
		String callId =((SearchDropDownView) menuView.findViewById(R.id.projectName)).getSelectValue();
		
		// "0" in the write-back field is sent as an empty string; any other value is sent as it
		// stands.
		if(writeBack.equals("0")){
			writeBack="";
		}
		String loginBranchId;
		// A branch login always sends its own branch id, while a head-office login sends an empty
		// string and relies on the branch filter field.
		if(!UserLoginInfo.getInstances().getIsSysBranch()){//非总部传当前分店
			loginBranchId = UserLoginInfo.getInstances().getBranchId();
		}else{
			loginBranchId = "";//总部传空
		}
		switch (this.tabType) {
		case 0:
			try {
				financeBusiness.queryRunningAccount(loginBranchId,searchType,"",writeBack,searchKey.trim(),startDate,endDate,userId,branchId,accountId,callId,this.curPageIndex_one,APPConstants.PageMiddleSize);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				financeBusiness.queryRunningAccount(loginBranchId,searchType,"1",writeBack,searchKey.trim(),startDate,endDate,userId,branchId,accountId,callId,this.curPageIndex_two,APPConstants.PageMiddleSize);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				financeBusiness.queryRunningAccount(loginBranchId,searchType,"2",writeBack,searchKey.trim(),startDate,endDate,userId,branchId,accountId,callId,this.curPageIndex_three,APPConstants.PageMiddleSize);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.running_list;
	}

	/**
	 * Sorts replies by action name. A successful list reply fills the total and the rows, a
	 * successful IO-setting reply sets IsOpenIO, and a successful warehouse-permission reply opens
	 * the bill. A timed-out list reply asks whether to retry, and any other failure shows the
	 * server message in a dialog. A JSONException at any step is only printed.
	 */
	@Override
	public void handle(Object result, MessageType op) {
		try {
			if(result instanceof BusinessData){		
				BusinessData data = (BusinessData)result;
				
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if ("tenementBusiness.runningAccount".equals(data.getActionName())) {
						JSONObject responseData = data.getData().getJSONObject("Data");
						// Runs only for the first reply after a reload. Tab 0 shows income minus
						// expense: TotalInAmt "500" and TotalOutAmt "120" give 380. Tabs 1 and 2
						// show one total each, and a missing field counts as 0. The amount is
						// formatted with the user's price decimal digits.
						if(!totalShown){
							double total = 0;
							TextView totalTV = null;
							switch (tabType) {
							case 0:
								double inAmt = 0;
								if (responseData.has("TotalInAmt")) {
									inAmt = StringUtil.strToDouble(responseData.getString("TotalInAmt"));
								}
								double OutAmt = 0;
								if (responseData.has("TotalOutAmt")) {
									OutAmt = StringUtil.strToDouble(responseData.getString("TotalOutAmt"));
								}
								total = DoubleUtil.sub(inAmt,OutAmt);
								totalTV = (TextView)tabList.get(0).findViewById(R.id.totalAmt);
								((TextView)tabList.get(0).findViewById(R.id.total_label)).setText("\u5408\u8ba1\uff1a");
								totalTV.setText(DoubleUtil.getPriceStr(total,UserLoginInfo.getInstances().getPriceDecimalDigits()));
								break;
							case 1:
								if (responseData.has("TotalInAmt")) {
									total = StringUtil.strToDouble(responseData.getString("TotalInAmt"));
								}
								totalTV = (TextView)tabList.get(1).findViewById(R.id.totalAmt);
								((TextView)tabList.get(1).findViewById(R.id.total_label)).setText("\u6536\u5165\u5408\u8ba1\uff1a");
								totalTV.setText(DoubleUtil.getPriceStr(total,UserLoginInfo.getInstances().getPriceDecimalDigits()));
								break;
							case 2:
								if (responseData.has("TotalOutAmt")) {
									total = StringUtil.strToDouble(responseData.getString("TotalOutAmt"));
								}
								totalTV = (TextView)tabList.get(2).findViewById(R.id.totalAmt);
								((TextView)tabList.get(2).findViewById(R.id.total_label)).setText("\u652f\u51fa\u5408\u8ba1\uff1a");
								totalTV.setText(DoubleUtil.getPriceStr(total,UserLoginInfo.getInstances().getPriceDecimalDigits()));
								break;
							}
							totalShown = true;
						}
						// The reply's Data object is replaced by its List array so addData
						// receives the rows as a plain array; the total fields were read from Data
						// before this.
						JSONArray list = responseData.getJSONArray("List");
						data.getData().put("Data", list);
						addData(data, "BusiDate");
						// Closes the filter menu once results arrive, so a load started from the
						// menu returns to the list.
						if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();
						}
					}else if("ACT_RealTime_IO".equals(data.getActionName())) {
						JSONArray dataList = data.getData().getJSONArray("Data");
						if(dataList.length()>0){
							JSONObject subItem;
							String code;
							// Scans every config entry; only "IsOpenIO" is used, and if it appears
							// more than once the last value wins.
							for (int i = 0, cnt = dataList.length(); i < cnt; i++) {
								subItem =  dataList.getJSONObject(i);
								code = subItem.getString("ConfigCode");
								if (code.equals("IsOpenIO")) {
									IsOpenIO = subItem.getInt("ConfigValue");
								}
							}
						}
					}else if("FinanacialManagementBusiness.ACT_Capital_GetHasWarehousePerm".equals(data.getActionName())) {
						JSONObject resultData = data.getData().getJSONObject("Data");
						openBusinessDetail(resultData);
					}
				}else if("tenementBusiness.runningAccount".equals(data.getActionName())
						&& BusinessData.TimeOutCode.equals(data.getData().getString(BusinessData.RequstState))){
					confirm(getResources().getString(R.string.time_out_tip),
							"\u786e\u5b9a",
							"\u53d6\u6d88",
							this::onTimeoutRetry,(di, which) -> {

							});
				}else
					sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the current tab's list again and hides its empty view before onRefresh, so a tab left
	 * on the empty view can display the retried rows.
	 */
	private void onTimeoutRetry(DialogInterface di, int which) {
		if(tabType == 0){
			mPullDownView_one.setVisibility(View.VISIBLE);
			llNoDataRoot_one.setVisibility(View.GONE);
		}else{
			if(1 == tabType){
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}else{
				mPullDownView_three.setVisibility(View.VISIBLE);
				llNoDataRoot_three.setVisibility(View.GONE);
			}
		}
		
		onRefresh();
	}

	/**
	 * Builds the adapter on the current tab's row list and passes tabType so the adapter knows
	 * which tab it is showing.
	 */
	@Override
	public ArrayAdapter<Map<String,Object>> getListDataAdapter() {
		if(tabType == 0){
			return new RunningListAdapter(this, listData_one,tabType);
		}else{
			if(1 == tabType)
				return new RunningListAdapter(this, listData_two,tabType);
			else
				return new RunningListAdapter(this, listData_three,tabType);
		}
	}

	/**
	 * Lists the keys copied from each reply row into the current tab's row maps; all three tabs
	 * use the same keys, and onItemClick later reads BusiType, BusiId, BusiNo, WriteBack, BranchId
	 * and BusiUserId from these maps.
	 */
	@Override
	public void initListItemKey() {
		if(tabType == 0){
			listItemKey_one.add("BusiType");
			listItemKey_one.add("BusiDate");
			listItemKey_one.add(RunningListAdapter.PARAM_BusiTime);
			listItemKey_one.add("BusiNo");
			listItemKey_one.add(RunningListAdapter.PARAM_ProjectTypeName);
			listItemKey_one.add("ProjectType");
			listItemKey_one.add(RunningListAdapter.PARAM_BalanceAmt);
			listItemKey_one.add(RunningListAdapter.PARAM_TotalInAmt);
			listItemKey_one.add(RunningListAdapter.PARAM_TotalOutAmt);
			listItemKey_one.add(RunningListAdapter.PARAM_InAmt);
			listItemKey_one.add(RunningListAdapter.PARAM_OutAmt);
			listItemKey_one.add("BusiName");
			listItemKey_one.add(RunningListAdapter.PARAM_ItemType);
			listItemKey_one.add(RunningListAdapter.PARAM_NowYearMonth);
			listItemKey_one.add("WriteBack");
			listItemKey_one.add(RunningListAdapter.PARAM_Year);
			listItemKey_one.add(RunningListAdapter.PARAM_YearMonth);
			listItemKey_one.add(RunningListAdapter.PARAM_Month);
			listItemKey_one.add(RunningListAdapter.PARAM_CreateTime);
			listItemKey_one.add("CreateDate");
			listItemKey_one.add("BusiId");
			listItemKey_one.add(RunningListAdapter.PARAM_CSId);
			listItemKey_one.add("CSName");
			listItemKey_one.add("AccountName");
			listItemKey_one.add(RunningListAdapter.PARAM_AccountAmt);
			listItemKey_one.add(RunningListAdapter.PARAM_AccountId);
			listItemKey_one.add(RunningListAdapter.PARAM_OnlyShowInOrOut);
			listItemKey_one.add(RunningListAdapter.PARAM_BranchName);
			listItemKey_one.add(RunningListAdapter.PARAM_CreateUserName);
			listItemKey_one.add("BusiUserId");
			listItemKey_one.add("BranchId");
			listItemKey_one.add("BusiUserId");//用于是否可查看本单
		}else{
			if(1 == tabType){
				listItemKey_two.add("BusiType");
				listItemKey_two.add("BusiDate");
				listItemKey_two.add(RunningListAdapter.PARAM_BusiTime);
				listItemKey_two.add("BusiNo");
				listItemKey_two.add(RunningListAdapter.PARAM_ProjectTypeName);
				listItemKey_two.add("ProjectType");
				listItemKey_two.add(RunningListAdapter.PARAM_BalanceAmt);
				listItemKey_two.add(RunningListAdapter.PARAM_TotalInAmt);
				listItemKey_two.add(RunningListAdapter.PARAM_TotalOutAmt);
				listItemKey_two.add(RunningListAdapter.PARAM_InAmt);
				listItemKey_two.add(RunningListAdapter.PARAM_OutAmt);
				listItemKey_two.add("BusiName");
				listItemKey_two.add(RunningListAdapter.PARAM_ItemType);
				listItemKey_two.add(RunningListAdapter.PARAM_NowYearMonth);
				listItemKey_two.add("WriteBack");
				listItemKey_two.add(RunningListAdapter.PARAM_Year);
				listItemKey_two.add(RunningListAdapter.PARAM_YearMonth);
				listItemKey_two.add(RunningListAdapter.PARAM_Month);
				listItemKey_two.add(RunningListAdapter.PARAM_CreateTime);
				listItemKey_two.add("CreateDate");
				listItemKey_two.add("BusiId");
				listItemKey_two.add(RunningListAdapter.PARAM_CSId);
				listItemKey_two.add("CSName");
				listItemKey_two.add("AccountName");
				listItemKey_two.add(RunningListAdapter.PARAM_AccountAmt);
				listItemKey_two.add(RunningListAdapter.PARAM_AccountId);
				listItemKey_two.add(RunningListAdapter.PARAM_OnlyShowInOrOut);
				listItemKey_two.add(RunningListAdapter.PARAM_BranchName);
				listItemKey_two.add(RunningListAdapter.PARAM_CreateUserName);
				listItemKey_two.add("BusiUserId");
				listItemKey_two.add("BranchId");
				listItemKey_two.add("BusiUserId");//用于是否可查看本单
			}else{
				listItemKey_three.add("BusiType");
				listItemKey_three.add("BusiDate");
				listItemKey_three.add(RunningListAdapter.PARAM_BusiTime);
				listItemKey_three.add("BusiNo");
				listItemKey_three.add(RunningListAdapter.PARAM_ProjectTypeName);
				listItemKey_three.add("ProjectType");
				listItemKey_three.add(RunningListAdapter.PARAM_BalanceAmt);
				listItemKey_three.add(RunningListAdapter.PARAM_TotalInAmt);
				listItemKey_three.add(RunningListAdapter.PARAM_TotalOutAmt);
				listItemKey_three.add(RunningListAdapter.PARAM_InAmt);
				listItemKey_three.add(RunningListAdapter.PARAM_OutAmt);
				listItemKey_three.add("BusiName");
				listItemKey_three.add(RunningListAdapter.PARAM_ItemType);
				listItemKey_three.add(RunningListAdapter.PARAM_NowYearMonth);
				listItemKey_three.add("WriteBack");
				listItemKey_three.add(RunningListAdapter.PARAM_Year);
				listItemKey_three.add(RunningListAdapter.PARAM_YearMonth);
				listItemKey_three.add(RunningListAdapter.PARAM_Month);
				listItemKey_three.add(RunningListAdapter.PARAM_CreateTime);
				listItemKey_three.add("CreateDate");
				listItemKey_three.add("BusiId");
				listItemKey_three.add(RunningListAdapter.PARAM_CSId);
				listItemKey_three.add("CSName");
				listItemKey_three.add("AccountName");
				listItemKey_three.add(RunningListAdapter.PARAM_AccountAmt);
				listItemKey_three.add(RunningListAdapter.PARAM_AccountId);
				listItemKey_three.add(RunningListAdapter.PARAM_OnlyShowInOrOut);
				listItemKey_three.add(RunningListAdapter.PARAM_BranchName);
				listItemKey_three.add(RunningListAdapter.PARAM_CreateUserName);
				listItemKey_three.add("BusiUserId");
				listItemKey_three.add("BranchId");
				listItemKey_three.add("BusiUserId");//用于是否可查看本单
			}
		}
	}

	/**
	 * Swaps the current tab's list and its empty view; a tabType outside 0 to 2 changes neither.
	 */
	@Override
	public void setNoData(boolean isNoData) {
		if(isNoData){
			if(tabType==0){
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
			}else if(tabType==1){
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);
			}else if(tabType==2){
				mPullDownView_three.setVisibility(View.GONE);
				llNoDataRoot_three.setVisibility(View.VISIBLE);
			}
		}else{
			if(tabType==0){
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			}else if(tabType==1){
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}else if(tabType==2){
				mPullDownView_three.setVisibility(View.VISIBLE);
				llNoDataRoot_three.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Back first closes an open filter menu and consumes the key; otherwise the base class handles
	 * it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
			slidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Filter-menu finish: runs the search with searchType "2" through reLoad, including its
	 * date-order check.
	 */
	View.OnClickListener finishClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			searchType = "2";
			reLoad();
		}};

	/**
	 * Each tab button resets that tab's page index, sets tabType and the visuals, and moves the
	 * pager. The reload comes from onPageSelected, which ViewPager calls only when the page
	 * actually changes, so tapping the tab already shown reloads nothing.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		int vId = v.getId();
		
		if(vId == R.id.all_btn){
			curPageIndex_one = 1;
			curentTabIndex=0;
			tabType = 0;
			allSelectIcon.setVisibility(View.VISIBLE);
			inSelectIcon.setVisibility(View.GONE);
			outSelectIcon.setVisibility(View.GONE);
			SearchDropDownView search = (SearchDropDownView) menuView.findViewById(R.id.projectName);
			search.setViewType("14");
			search.setText("");
			updateTabButtons();
			viewPager.setCurrentItem(curentTabIndex);
		}else if(vId ==R.id.in_btn){
			curPageIndex_two = 1;
			curentTabIndex=1;
			tabType = 1;
			allSelectIcon.setVisibility(View.GONE);
			inSelectIcon.setVisibility(View.VISIBLE);
			outSelectIcon.setVisibility(View.GONE);
			SearchDropDownView search = (SearchDropDownView) menuView.findViewById(R.id.projectName);
			search.setViewType("15");
			search.setText("");
			updateTabButtons();
			viewPager.setCurrentItem(curentTabIndex);
		}else if(vId ==R.id.out_btn){
			curPageIndex_three = 1;
			curentTabIndex=2;
			tabType = 2;
			allSelectIcon.setVisibility(View.GONE);
			inSelectIcon.setVisibility(View.GONE);
			outSelectIcon.setVisibility(View.VISIBLE);
			SearchDropDownView search = (SearchDropDownView) menuView.findViewById(R.id.projectName);
			search.setViewType("16");
			search.setText("");
			updateTabButtons();
			viewPager.setCurrentItem(curentTabIndex);
		}else if(vId ==R.id.clear_btn){
			clearFilters();
		}
	}
	
	/**
	 * Writes the id and name returned by a picker screen into a filter field: request code 2 fills
	 * the branch field, 4 the operator field, 32 the account field, and 100 the project field only
	 * when the result code is 30. A null intent, or one without "Id", leaves every field
	 * unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null != data) {
			if (2 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			} else if (4 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			} else if (32 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.account_search)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			} else if(100==requestCode){
				if(resultCode == 30){
					if (data.hasExtra("Id")) {
						((SearchDropDownView) menuView.findViewById(R.id.projectName)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
					}
				}
			}
		}
	}
	
	/**
	 * Registers the accelerometer listener while the screen is showing, and onStop unregisters it,
	 * so shakes are only sensed between the two.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(sensorManager != null){
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
        initOfflineView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null){
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Opens the bill behind a tapped row of the current tab. A position past the end of the list
	 * is ignored. Rows of business type "0" skip both the field reads and the permission check and
	 * fall through every branch. Other rows must pass the local check on the row's user and branch
	 * before any detail screen opens.
	 */
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		String busiType = "";
		String busiId = "";
		String busiNo = "";
		String writeBack = "";
		//用于判断是否有权限查看本单
		String branchId = "";
		String opearatorId = "";
		String createUserId = "";
		if(tabType == 0){
			if(position>=listData_one.size())
				return ;
			busiType = BusiUtil.getValueFromMap(listData_one.get(position),"BusiType");
			// Only rows whose type is not "0" read the bill fields; for type "0" they stay empty
			// strings.
			if (!"0".equals(busiType)) {
				busiId = BusiUtil.getValueFromMap(listData_one.get(position),"BusiId");
				busiNo = BusiUtil.getValueFromMap(listData_one.get(position),"BusiNo");
				writeBack= BusiUtil.getValueFromMap(listData_one.get(position),"WriteBack");
				branchId = BusiUtil.getValueFromMap(listData_one.get(position),"BranchId");
				opearatorId = BusiUtil.getValueFromMap(listData_one.get(position),"BusiUserId");
				createUserId = BusiUtil.getValueFromMap(listData_one.get(position),"BusiUserId");
			}
		}else{
			if(1 == tabType){
				if(position>=listData_two.size())
					return ;
				busiType = BusiUtil.getValueFromMap(listData_two.get(position),"BusiType");
				if (!"0".equals(busiType)) {
					busiId = BusiUtil.getValueFromMap(listData_two.get(position),"BusiId");
					busiNo = BusiUtil.getValueFromMap(listData_two.get(position),"BusiNo");
					writeBack= BusiUtil.getValueFromMap(listData_two.get(position),"WriteBack");
					branchId = BusiUtil.getValueFromMap(listData_two.get(position),"BranchId");
					opearatorId = BusiUtil.getValueFromMap(listData_two.get(position),"BusiUserId");
					createUserId = BusiUtil.getValueFromMap(listData_two.get(position),"BusiUserId");
				}
			}else if(2 == tabType){	
				if(position>=listData_three.size())
					return ;
				busiType = BusiUtil.getValueFromMap(listData_three.get(position),"BusiType");
				if (!"0".equals(busiType)) {
					busiId = BusiUtil.getValueFromMap(listData_three.get(position),"BusiId");
					busiNo = BusiUtil.getValueFromMap(listData_three.get(position),"BusiNo");
					writeBack= BusiUtil.getValueFromMap(listData_three.get(position),"WriteBack");
					branchId = BusiUtil.getValueFromMap(listData_three.get(position),"BranchId");
					opearatorId = BusiUtil.getValueFromMap(listData_three.get(position),"BusiUserId");
					createUserId = BusiUtil.getValueFromMap(listData_three.get(position),"BusiUserId");
				}
			}
		}
		
		// The creator and operator arguments are both read from the row's BusiUserId.
		if (!"0".equals(busiType)) {
			if (!BusiUtil.getLocalUserCanLookOtherBill(createUserId, opearatorId, branchId)) {
				AndroidUtil.showToastMessage(this, getString(R.string.no_perm_see_bill), Toast.LENGTH_LONG);
				return;
			}
		} 
		
		boolean canRequest = true;
		
		String reportType = "";
		Intent intent = new Intent();
		//是否有店铺权限    选择店铺再进入详情，销售、进货、销售退货、进货退货回单
		if("1".equals(busiType) || "2".equals(busiType) || "3".equals(busiType) || "4".equals(busiType)){
			try {
				financeBusiness.getHasWarehousePerm(busiType, busiId, busiNo, writeBack);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			if("1".equals(busiType)){
				intent.setAction(WiseActions.BuyDetail_Action);
				intent.putExtra("BuyId", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("2".equals(busiType)){
				intent.setAction(WiseActions.BuyReturnDetail_Action);
				intent.putExtra("CanOperate",false);
				intent.putExtra("ReturnId", busiId);
				startActivity(intent);
			}
			else if("3".equals(busiType)){
				intent.setAction(WiseActions.SaleDetail_Action);
				intent.putExtra("SaleId", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("SaleNo",busiNo);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}
			else if("31".equals(busiType)){
				intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
				intent.putExtra("SaleId", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("SaleNo",busiNo);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}
			else if("32".equals(busiType)){
				intent.setAction(WiseActions.SaleDetail_Action);
				intent.putExtra("SaleId", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("SaleNo",busiNo);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}
			else if("4".equals(busiType)){
				intent.setAction(WiseActions.SaleReturnDetail_Action);
				intent.putExtra("ReturnId", busiId);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("14".equals(busiType)){// 应收单
				// Receivable and payable bills need a server connection; without one an alert is
				// shown and no screen opens.
				if(!JoyinWiseApplication.isServer_can_connection()	){
				    alert(getString(R.string.check_internet_receive));
				    return;
				}
				
				intent.setAction(WiseActions.ReceivePayAdd_Action);
				intent.putExtra("BusiId", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("is_pay", false);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("15".equals(busiType)){// 应付单
				if(!JoyinWiseApplication.isServer_can_connection()	){
				    alert(getString(R.string.check_internet_pay));
				    return;
				}
				
				intent.setAction(WiseActions.ReceivePayAdd_Action);
				intent.putExtra("BusiId", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("is_pay", true);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("16".equals(busiType)){// 收入单
				intent.setAction(WiseActions.IncomeAndPaySave_Action);
				intent.putExtra("Id", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("is_in", true);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("17".equals(busiType)){// 支出单
				intent.setAction(WiseActions.IncomeAndPaySave_Action);
				intent.putExtra("Id", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("is_in", false);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("18".equals(busiType)){// 转账单-转入
				intent.setAction(WiseActions.AccountTransferSave_Action);
				intent.putExtra("TranId", busiId);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("19".equals(busiType)){// 转账单-转出
				intent.setAction(WiseActions.AccountTransferSave_Action);
				intent.putExtra("TranId", busiId);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("20".equals(busiType)){// 出入库单据
				intent.putExtra("IOId", busiId);
				intent.putExtra("BusiType", busiType);
				intent.setAction(WiseActions.IOOutDetail_Action);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("41".equals(busiType)){// 线上销售订单
				intent.putExtra("SaleId", busiId);
				intent.putExtra("BusiType", busiType);
				intent.setAction(WiseActions.OrderOnlineSaleDetail_Action);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else if("42".equals(busiType)){// 线上销售订单
				intent.putExtra("SaleId", busiId);
				intent.putExtra("BusiType", busiType);
				intent.setAction(WiseActions.OrderOnlineSaleDetail_Action);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
			else{
				// Types 5, 6 and 8 to 13 have no detail screen here; they set canRequest to false
				// and a type label for the alert below, while type 21 opens the transfer detail
				// and any other type does nothing.
				if("5".equals(busiType)){
					canRequest = false;
					reportType = "\u76d8\u70b9";
				}
				else if("6".equals(busiType)){
					canRequest = false;
					reportType = "\u7ec4\u88c5\u62c6\u5378";
				}
				else if("21".equals(busiType)){
					intent.setAction(WiseActions.TransferDetail_Action);
					intent.putExtra("TranId", busiId);
					intent.putExtra("CanOperate",false);
					startActivity(intent);
				}else if("8".equals(busiType)){// 借入单 
					canRequest = false;
					reportType = "\u501f\u5165";
				}
				else if("9".equals(busiType)){// 借出单  
					canRequest = false;
					reportType = "\u501f\u51fa";
				}
				else if("10".equals(busiType)){// 借入归还单  
					canRequest = false;
					reportType = "\u501f\u5165\u5f52\u8fd8"; 
				}
				else if("11".equals(busiType)){// 借出归还单 
					canRequest = false;
					reportType = "\u501f\u51fa\u5f52\u8fd8";
				}
				else if("12".equals(busiType)){// 借出转销售单
					canRequest = false;
					reportType = "\u501f\u51fa\u5f52\u8f6c\u9500\u552e"; 
				}
				else if("13".equals(busiType)){// 借入转进货单
					canRequest = false;
					reportType = "\u501f\u5165\u8f6c\u8fdb\u8d27";
				}
			}
		}
		
		// Shows the type label followed by the go_to_web string for the types that cannot be
		// opened here.
		if (!canRequest) {
			if (BusiUtil.getProductType() == 51) {
				alert(reportType + getString(R.string.go_to_web));
			} else {
				alert(reportType + getString(R.string.go_to_web));
			}
		}
	}
	
	/**
	 * Handles the warehouse-permission reply for types 1 to 4 and opens the same read-only detail
	 * screens, with the same extras, that onItemClick would open. Without the permission a toast
	 * is shown instead. A missing field throws JSONException, which handle catches and prints.
	 */
	private void openBusinessDetail(JSONObject data) throws JSONException {
		Intent intent = new Intent();
		String busiType = data.getString("BusiType");
		String busiId = data.getString("BusiId");
		String busiNo = data.getString("BusiNo");
		String writeBack = data.getString("WriteBack");
		boolean hasWarehousePerm = data.getBoolean("HasWarehousePerm");
		
		if(hasWarehousePerm){
			if("1".equals(busiType)){
				intent.setAction(WiseActions.BuyDetail_Action);
				intent.putExtra("BuyId", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}else if("2".equals(busiType)){
				intent.setAction(WiseActions.BuyReturnDetail_Action);
				intent.putExtra("CanOperate",false);
				intent.putExtra("ReturnId", busiId);
				startActivity(intent);
			}else if("3".equals(busiType)){
				intent.setAction(WiseActions.SaleDetail_Action);
				intent.putExtra("SaleId", busiId);
				intent.putExtra("WriteBack", writeBack);
				intent.putExtra("SaleNo",busiNo);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("4".equals(busiType)){
				intent.setAction(WiseActions.SaleReturnDetail_Action);
				intent.putExtra("ReturnId", busiId);
				intent.putExtra("CanOperate",false);
				startActivity(intent);
			}
		}else{
			AndroidUtil.showToastMessage(this, getString(R.string.no_perm_see_this_bill), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Opens the help page for this module, identified by HelpCenterModuleIdConstant.Capital_Flow;
	 * the handler calls this for shake messages.
	 */
	public void shakeAction() {
        //摇一摇打开帮助文档页面
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Capital_Flow);
        startActivity(intent);
    }
}
