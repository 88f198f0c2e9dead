/*
 * Shows income and expense records in two pager tabs, with a slide-out filter menu whose
 * drop-downs and remark field feed every query. query reads all filters, asks
 * FinanacialManagementBusiness for one page of the current tab, then calls querySOBState.
 * Responses arrive in handle, which appends rows, fills the tab's total once per reload, and shows
 * errors or a retry dialog on time-out. Tab buttons always clear filters and reload, while swiping
 * reloads only a tab not yet loaded. queryTabType lets handle drop a page meant for a tab no
 * longer shown. Tapping a row opens the save screen; long-pressing asks to void it through
 * writeBack.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.InandOutComeListAdapter;
import com.obbedor.wise.seller.adapter.SaleListDataAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeAndPayListActivity extends BaseTabListActivity implements
		View.OnClickListener{

	FinanacialManagementBusiness financialBusiness = null;
	SaleAndStorageBusiness saleStorageBusiness = null;

	private ImageView inSelectView;
	private ImageView outSelectView;
	
	private ViewPager viewPager;

	/**
	 * Capital id of the row picked by the last long press. It is kept in a field so that the
	 * confirm dialog's callback, which runs later, sends the id that was chosen.
	 */
	String pendingWriteBackId = "";

	/**
	 * Passed to JoyinWiseSensorEventListener in onCreate. Message code 10 opens the help page
	 * through shakeAction, unless IsOpenHelpPage is set; any other code is ignored.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10: 
				if(!IsOpenHelpPage)
				shakeAction();
				break;
			}
		}
	};

	// 0-收入 1-支出
	private int currentTabType = 0;

	/**
	 * Menu view taken from slidingMenu in setupViews. Every filter field is looked up inside it,
	 * so it must be set before updateTabState, reLoad or query run.
	 */
	private View slidingMenuView = null;

	/**
	 * Cleared by reLoad and set by handle after the first successful page. Later pages of the same
	 * search then leave the total label and amount alone.
	 */
	private boolean totalLoaded = false;// 是否加载过合计金额

	// 最近一次查询的tab 0-收入 1-支出
	private int queryTabType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// 初始化传感器监听器
		sensorEventListener=new JoyinWiseSensorEventListener(messageHandler);
		
		// setupViews must run before query, because query reads the filter views in
		// slidingMenuView, which setupViews assigns.
		setupViews();
		query();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Builds the filter menu, checks the view permission, creates the business helpers, and sets
	 * up the title bar, the tab buttons and the filter-menu buttons. It ends with product-specific
	 * filter settings.
	 */
	private void setupViews() {
			slidingMenu = initSlidingMenu(R.layout.running_account_list_menu);
			slidingMenuView = slidingMenu.getMenu();

			// Without view permission on incomeAndPayMenuId, a toast is shown and finish is
			// called.
			if (!BusiUtil.getPermByMenuId(incomeAndPayMenuId,
					BusiUtil.PERM_VIEW)) {
				AndroidUtil.showToastMessage(IncomeAndPayListActivity.this,
						getResources().getString(R.string.no_perm),
						Toast.LENGTH_LONG);
				finish();
			}

			financialBusiness = new FinanacialManagementBusiness(this);
			saleStorageBusiness = new SaleAndStorageBusiness(this);

			TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
			titleBar.setTitle("日常收支");

			// 根据产品版本显示
			if (BusiUtil.getProductType() == 1) {
				// For product type 1, the branch filter shows only when getIsSysBranch is true.
				// Every other product type hides it.
				if (!UserLoginInfo.getInstances().getIsSysBranch())
					slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
				else
					slidingMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			} else {
				slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
			}
			// The add button exists only with add permission. Its label is chosen from
			// currentTabType once, when the button is created here.
			if (BusiUtil.getPermByMenuId(incomeAndPayMenuId, BusiUtil.PERM_ADD)) {
				titleBar.setBtnRightFirst(R.drawable.title_add_btn,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// While LoginActivity.IsCanEditData is false, adding is refused
								// with a toast.
								if(!LoginActivity.IsCanEditData) {
									AndroidUtil.showToastMessage(IncomeAndPayListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
									return;
								}
								Intent intent = new Intent();

								// The save screen is told which kind of record to create through
								// the boolean extra is_in, which is true for the income tab (0).
								intent.setAction(WiseActions.IncomeAndPaySave_Action);
								intent.putExtra(
										"is_in",
										currentTabType == 0);

								startActivity(intent);
							}
						}, (currentTabType == 0 ? "新增收入" : "新增支出"));
			}
			// The filter button opens the sliding menu. The finish button and its surrounding
			// layout both run reLoad, which checks the date range first.
			titleBar.setBtnRightSecond(R.drawable.title_filter_btn,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							slidingMenu.showMenu();
						}
					}, "收支搜索");

		// Sets tab text colours and the project-picker type for the starting tab. It also clears
		// the filters before the first query.
		updateTabState();
		
		inSelectView = (ImageView) findViewById(R.id.in_select);
		outSelectView = (ImageView) findViewById(R.id.out_select);
		
		((Button) findViewById(R.id.in_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.out_btn)).setOnClickListener(this);
		((Button) slidingMenuView.findViewById(R.id.finish_btn))
				.setOnClickListener(reloadClickListener);
		((LinearLayout) slidingMenuView.findViewById(R.id.ll_finish_btn))
			.setOnClickListener(reloadClickListener);
		// The clear button only resets the filters through onClick; it does not query again.
		findViewById(R.id.clear_btn).setOnClickListener(this);
		
		// 行业版且非总部时，设置搜索下拉的选择类型
		if (BusiUtil.getProductType() == 1) {
			// For product type 1 without a system branch, the account, creator and operator
			// pickers get select type "1". The creator picker also gets setQueryCreateUser("1").
			if (!UserLoginInfo.getInstances().getIsSysBranch()) {
				((SearchDropDownView) slidingMenuView
						.findViewById(R.id.account_search))
						.setSelectType("1");
				((SearchDropDownView) slidingMenuView
						.findViewById(R.id.create_user))
						.setQueryCreateUser("1");
				((SearchDropDownView) slidingMenuView
						.findViewById(R.id.create_user))
						.setSelectType("1");
				((SearchDropDownView) slidingMenuView
						.findViewById(R.id.operator_user))
						.setSelectType("1");
			}
		}

	}

	/**
	 * Sets curentTabIndex from currentTabType, then adds two pages inflated from the same layout.
	 * Index 0 of tabList is the income page and index 1 is the expense page, and handle relies on
	 * this order when it writes totals.
	 */
	@Override
	public void InitViewPager() {
		if (currentTabType == 0)
			this.setCurrentTabIndex(0);
		else
			this.setCurrentTabIndex(1);
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
		tabList.add(inflater.inflate(R.layout.running_account_inner_list, null));
		tabList.add(inflater.inflate(R.layout.running_account_inner_list, null));
		TabPagerAdapter pagerAdapter = new TabPagerAdapter(tabList);
		viewPager.setAdapter(pagerAdapter);
		// Shows the page matching curentTabIndex and attaches the listener that keeps the tab
		// state in step with swipes.
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	public void setCurrentTabIndex(int curentTabIndex) {
		this.curentTabIndex = curentTabIndex;
	}

	/**
	 * Only onPageSelected acts; the scroll callbacks are left empty.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * Position 0 selects income and 1 selects expense, moving the underline image to match. A
		 * tab whose already_load flag is false gets switchTabAndReload. updateTabState then runs
		 * whether or not a reload happened, so the filters are cleared on every swipe. Any other
		 * position changes nothing.
		 */
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				currentTabType = 0;
				setCurrentTabIndex(0);
				inSelectView.setVisibility(View.VISIBLE);
				outSelectView.setVisibility(View.GONE);
				if (!already_load_tab_one)
					switchTabAndReload();
				updateTabState();
				viewPager.setCurrentItem(curentTabIndex);
				break;
			case 1:
				currentTabType = 1;
				setCurrentTabIndex(1);
				inSelectView.setVisibility(View.GONE);
				outSelectView.setVisibility(View.VISIBLE);
				if (!already_load_tab_two)
					switchTabAndReload();
				updateTabState();
				viewPager.setCurrentItem(curentTabIndex);
				break;
			}
		}

	}

	/**
	 * Highlights the active tab button in tab_select_line and the other in black. It sets the
	 * project picker to view type "11" for income or "12" for expense, and labels the account
	 * filter. Any currentTabType other than 0 or 1 skips the styling but still resets the filters.
	 */
	private void updateTabState() {
		if (currentTabType == 0) {
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((Button) findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			// 项目选择
			((SearchDropDownView) slidingMenuView.findViewById(R.id.projectName))
					.setViewType("11");
			 ((SearchDropDownView)
			 slidingMenuView.findViewById(R.id.account_search)
			 ).setLabel("收入账户");
		} else if (1 == currentTabType) {
			((Button) findViewById(R.id.in_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.out_btn)).setTextColor(getResources()
					.getColor(R.color.tab_select_line));
			((SearchDropDownView) slidingMenuView.findViewById(R.id.projectName))
					.setViewType("12");
			 ((SearchDropDownView)
			 slidingMenuView.findViewById(R.id.account_search)
			 ).setLabel("支出账户");
		}
		resetSearchConditions();// 重置搜索条件
	}
	
	// 切换tab时，重置搜索条件并重新查询
	private void switchTabAndReload(){
		// The list state is reset first, so the reload starts from an empty list for the newly
		// chosen tab. The filters are cleared before the query reads them.
		resetListState();
		resetSearchConditions();
		reLoad();
	}
	
	/**
	 * Checks both date ranges before handing off to the base reLoad. An invalid range shows an
	 * alert and stops, with no query sent.
	 */
	@Override
	public void reLoad(){
		// Cleared even when validation fails, so the next successful page always rewrites the
		// total.
		totalLoaded = false;
		String startCreateDate = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.createStartDate)).getText();
		String endCreateDate = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.createEndDate)).getText();
		
		// The dates are compared as strings, so order is lexicographic and matches date order only
		// when both sides share one fixed-width format. Equal dates give compareTo 0 and pass. A
		// start date that sorts later gives a result of 1 or more and is rejected. A range with an
		// empty side is never checked.
		if (StringUtil.isStringNotEmpty(startCreateDate)
				&& StringUtil.isStringNotEmpty(endCreateDate)
				&& startCreateDate.compareTo(endCreateDate) >= 1) {
			super.alert("制单开始日期不能大于结束日期");
			return;
		}
		
		String startDate = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.busiStartDate)).getText();
		String endDate = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.busiEndDate)).getText();
		// Runs the same string check for the business date range. The creation range is checked
		// first, so only one alert shows at a time.
		if(StringUtil.isStringNotEmpty(startDate)
				&& StringUtil.isStringNotEmpty(endDate)
				&& startDate.compareTo(endDate) >=1) {
			super.alert("业务开始日期不能大于结束日期");
			return;
		}
		
		// Reached only when both ranges are empty, partial, or in order.
		super.reLoad();
	}

	/**
	 * Collects every filter from the sliding menu and sends one page request for the current tab.
	 * The tab's already_load flag is marked at once, before the response arrives.
	 */
	@Override
	public void query() {

		String startCreateDate = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.createStartDate)).getText();
		String endCreateDate = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.createEndDate)).getText();
		String startDate = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.busiStartDate)).getText();
		String endDate = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.busiEndDate)).getText();

		String typeName = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.projectName)).getSelectValue();
		String branchId = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.branch)).getSelectValue();
		String accountName = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.account_search)).getSelectValue();
		String operator = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.operator_user)).getSelectValue();
		String createUser = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.create_user)).getSelectValue();
		String remark = ((SearchRemarkEditText) slidingMenuView
				.findViewById(R.id.remark)).getText().toString();
		String isWriteBack = ((SearchDropDownView) slidingMenuView
				.findViewById(R.id.write_back_search)).getText();

		// Records which tab this request belongs to. handle compares it with currentTabType to
		// drop a page that arrives after the user has switched tabs.
		queryTabType = this.currentTabType;
		// Tab 0 sends record type "1" with curPageIndex_one. Tab 1 sends "2" with
		// curPageIndex_two. The page size is APPConstants.PageMiddleSize for both.
		if (this.currentTabType == 0) {
			already_load_tab_one = true;
			try {
				// A JSONException while building the request is only printed. querySOBState and
				// super.query still run.
				financialBusiness.queryIncomeAndPay(isWriteBack, remark,
						typeName, branchId, accountName, operator, createUser,
						startDate, endDate,
						"1", startCreateDate,
						endCreateDate, curPageIndex_one,
						APPConstants.PageMiddleSize);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			already_load_tab_two = true;
			try {
				financialBusiness.queryIncomeAndPay(isWriteBack, remark,
						typeName, branchId, accountName, operator, createUser,
						startDate, endDate,
						"2", startCreateDate,
						endCreateDate, curPageIndex_two,
						APPConstants.PageMiddleSize);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Every list query also calls querySOBState; its response reaches handle and is stored by
		// getSOBState.
		querySOBState();

		super.query();
	}

	/**
	 * Reads the integer under BusinessData.PARAM_DATA from the response into state. A missing or
	 * non-integer value throws JSONException, which handle catches and prints.
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		JSONObject obj  = data.getData();
		state = obj.getInt(BusinessData.PARAM_DATA);
	}
	
	@Override
	public int getLayout() {
		return R.layout.running_account_list;
	}

	/**
	 * Dispatches async responses by action name. Successful queries fill the list and the total.
	 * Successful removes and write-backs show the server message and reload. The account-set state
	 * is stored. Failures show the server message, except that a time-out on the list query offers
	 * a retry. Any JSONException is printed and the rest of the response is skipped.
	 */
	@Override
	public void handle(Object obj, MessageType type) {
		try {
			if (obj instanceof BusinessData) {
				BusinessData data = (BusinessData) obj;
				// A response without an RP_IsSuccess boolean throws JSONException here, so nothing
				// else is done with it.
				boolean isSuccess = data.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				if (isSuccess) {
					if (FinanacialManagementBusiness.ACT_QueryIncomeAndPay
							.equals(data.getActionName())) {
						// A page of the tab the user swiped away from while it was loading is
						// dropped; that tab is queried again when it is shown.
						if (queryTabType != this.currentTabType) {
							if (queryTabType == 0)
								already_load_tab_one = false;
							else
								already_load_tab_two = false;
							return;
						}
						// Rows are added under the key BusiDate.
						addData(data, "BusiDate");

						// The total is taken only from the first page after a reload. Loading more
						// pages does not change it.
						if (!totalLoaded) {
							JSONArray array = data.getData().getJSONArray(
									"Data");

							// The page is for the current tab (checked above), so currentTabType
							// picks the tab for the total.
							if (this.currentTabType == 0) {
								((TextView) tabList.get(0).findViewById(
										R.id.totalAmt_label))
										.setText("收入合计");
							} else {
								((TextView) tabList.get(1).findViewById(
										R.id.totalAmt_label))
										.setText("支出合计");
							}

							// The server sends the total on each row, so the first row's TotalAmt
							// is shown. It is shown by string concatenation of a double, so 1250.5
							// shows as "1250.5" and 100 shows as "100.0". An empty Data array
							// shows "0".
							if (array.length() > 0) {
								double totalAmt = array.getJSONObject(0)
										.getDouble("TotalAmt");

								if (this.currentTabType == 0) {
									((TextView) tabList.get(0).findViewById(
											R.id.totalAmt)).setText(totalAmt
											+ "");
								} else {
									((TextView) tabList.get(1).findViewById(
											R.id.totalAmt)).setText(totalAmt
											+ "");
								}

							} else {// 没有数据 返回0
								if (this.currentTabType == 0) {
									((TextView) tabList.get(0).findViewById(
											R.id.totalAmt)).setText("0");
								} else {
									((TextView) tabList.get(1).findViewById(
											R.id.totalAmt)).setText("0");
								}
							}

							totalLoaded = true;
						}
						// After a successful page, an open filter menu is closed, so the results
						// are visible.
						if (slidingMenu.isMenuShowing())
							slidingMenu.toggle();

					} else if (FinanacialManagementBusiness.ACT_RemoveIncomeAndPay
							.equals(data.getActionName())) {
						// After a remove or a write-back succeeds, the server message is shown and
						// reLoad refreshes the list and the total with the current filters.
						AndroidUtil.showToastMessage(IncomeAndPayListActivity.this, data.getData().getString(
								BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					} else if (FinanacialManagementBusiness.ACT_IncomeAndPay_WriteBack
							.equals(data.getActionName())) {
						AndroidUtil.showToastMessage(IncomeAndPayListActivity.this, data.getData().getString(
								BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					} else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())){
						getSOBState(data);
					}
				} else {
					// Only a list-query failure whose RequstState equals TimeOutCode gets the
					// retry dialog. Every other failure falls through to a dialog with the
					// server's RP_Message.
					if (FinanacialManagementBusiness.ACT_QueryIncomeAndPay
							.equals(data.getActionName())) {
						if (BusinessData.TimeOutCode.equals(data.getData()
								.getString(BusinessData.RequstState))) {
							confirm(
									getResources().getString(
											R.string.time_out_tip),
									"确定",
									"取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Retry shows the current tab's list again, hides its
											// no-data view, and calls onRefresh. Cancel does
											// nothing.
											if (currentTabType == 0) {
												mPullDownView_one
														.setVisibility(View.VISIBLE);
												llNoDataRoot_one
														.setVisibility(View.GONE);
											} else {
												mPullDownView_two
														.setVisibility(View.VISIBLE);
												llNoDataRoot_two
														.setVisibility(View.GONE);
											}
											onRefresh();
										}

									},
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}

									});
							// Returns so the time-out does not also show the generic error dialog.
							return;
						}
					}

					// 后台定义的错误提示
					sendMessageToActivity(data.getData().getString(
							BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new adapter on each call, over listData_one for tab 0 or listData_two otherwise.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return this.currentTabType == 0 ? new InandOutComeListAdapter(
				IncomeAndPayListActivity.this, listData_one)
				: new InandOutComeListAdapter(IncomeAndPayListActivity.this,
						listData_two);
	}

	/**
	 * Fills the key list of the current tab only. Both tabs use the same fields.
	 */
	@Override
	public void initListItemKey() {
		if (this.currentTabType == 0) {
			listItemKey_one.add(InandOutComeListAdapter.PARAM_BusiTime);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_CapitalNo);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_ProjectId);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_ProjectName);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_ProjectTypeName);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_CapitalAmt);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_CapitalId);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_WriteBack);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_OperatorName);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_BusiDate);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_ProjectType);
			listItemKey_one.add(InandOutComeListAdapter.PARAM_Remark);
			// CreateUserId and OperatorId are kept so onItemLongClick can check whether the user
			// may void another person's record.
			listItemKey_one.add("CreateUserId");
			listItemKey_one.add("OperatorId");
		} else {
			listItemKey_two.add(InandOutComeListAdapter.PARAM_BusiTime);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_CapitalNo);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_ProjectId);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_ProjectName);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_ProjectTypeName);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_CapitalAmt);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_CapitalId);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_WriteBack);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_OperatorName);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_BusiDate);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_ProjectType);
			listItemKey_two.add(InandOutComeListAdapter.PARAM_Remark);
			listItemKey_two.add("CreateUserId");
			listItemKey_two.add("OperatorId");
		}

	}

	/**
	 * Opens the save screen for the tapped row, passing Id, WriteBack and is_in. Taps are ignored
	 * while a refresh is running.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (getIsRefreshing())
			return;
		String capitalId = null;
		String writeBack = null;
		if (this.currentTabType == 0) {
			// A position at or past the list size returns without opening anything. For example,
			// with 20 rows, position 20 returns.
			if (position >= listData_one.size()) {
				return;
			}
			capitalId = listData_one.get(position)
					.get(InandOutComeListAdapter.PARAM_CapitalId).toString();
			writeBack = listData_one.get(position)
					.get(InandOutComeListAdapter.PARAM_WriteBack).toString();
		} else {
			if (position >= listData_two.size()) {
				return;
			}
			capitalId = listData_two.get(position)
					.get(InandOutComeListAdapter.PARAM_CapitalId).toString();
			writeBack = listData_two.get(position)
					.get(InandOutComeListAdapter.PARAM_WriteBack).toString();
		}
		Intent intent = new Intent();

		intent.setAction(WiseActions.IncomeAndPaySave_Action);
		// Both values are read with toString, so a row missing CapitalId or WriteBack throws
		// NullPointerException.
		intent.putExtra("Id", capitalId);
		intent.putExtra("WriteBack", writeBack);
		intent.putExtra("is_in",
				this.currentTabType == 0);

		startActivity(intent);
	}

	/**
	 * Asks to void the long-pressed row after permission, ownership, state and edit-lock checks.
	 * It returns true, consuming the press, in every case except when canWriteBack rejects the
	 * row.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// The list is chosen before the refresh check. Each early exit returns true, so a long
		// press that is blocked never also counts as a tap.
		List<Map<String, Object>> showDatas = currentTabType == 0 ? listData_one
				: listData_two;
		if (getIsRefreshing())
			return true;
		if (position >= showDatas.size()) {
			return true;
		}
		Map<String, Object> item = showDatas.get(position);

		// The write-back permission on the menu is checked first. Without it a toast is shown.
		if (BusiUtil.getPermByMenuId(incomeAndPayMenuId, BusiUtil.PERM_WB)) {
			// Then getWriteOffOtherBillPerm is checked against the row's creator and operator ids.
			// Those keys are added in initListItemKey.
			if (!BusiUtil.getWriteOffOtherBillPerm(
					BusiUtil.getValueFromMap(item, "CreateUserId"),
					BusiUtil.getValueFromMap(item, "OperatorId"))) {
				AndroidUtil.showToastMessage(IncomeAndPayListActivity.this,
						"您没有作废该单据的权限", Toast.LENGTH_SHORT);
				return true;
			}

			// The WriteBack value is read with SaleListDataAdapter's key, while the id uses
			// InandOutComeListAdapter's. String.valueOf turns a missing value into the text
			// "null".
			String writeBack = String.valueOf(item
					.get(SaleListDataAdapter.PARAM_WriteBack));
			pendingWriteBackId = String.valueOf(item
					.get(InandOutComeListAdapter.PARAM_CapitalId));

			// When canWriteBack rejects the row's state, false is returned with no toast. The long
			// press is then not marked as consumed.
			if (!canWriteBack(writeBack))
				return false;
			// While LoginActivity.IsCanEditData is false, a row that could otherwise be voided is
			// refused with a toast.
			if(!LoginActivity.IsCanEditData){
				if(canWriteBack(writeBack)){
					AndroidUtil.showToastMessage(IncomeAndPayListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					return true;
				}
			}
			// Only confirming sends the request. writeBack reads pendingWriteBackId, and its
			// response arrives in handle as ACT_IncomeAndPay_WriteBack.
			confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						financialBusiness.writeBack(pendingWriteBackId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});

		} else {
			AndroidUtil.showToastMessage(IncomeAndPayListActivity.this,
					"您没有作废该单据的权限", Toast.LENGTH_SHORT);
		}

		return true;
	}

	/**
	 * Back first closes an open filter menu and reports the key as handled. Only when the menu is
	 * closed does Back reach the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isKeyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& this.slidingMenu.isMenuShowing()) {
			isKeyDown = true;
			slidingMenu.toggle();
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}

	/**
	 * Shared by the filter menu's finish button and its layout, so both run the same date check
	 * and reload.
	 */
	private View.OnClickListener reloadClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			reLoad();
		}

	};

	/**
	 * Swaps the current tab's list and no-data view. true shows the no-data view and false shows
	 * the list; the other tab is left alone.
	 */
	@Override
	public void setNoData(boolean isShow) {
		if (isShow) {
			if (currentTabType == 0) {
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
			} else {
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);
			}
		} else {
			if (currentTabType == 0) {
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			} else {
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}
		}
	}

	// 重置搜索条件
	private void resetSearchConditions() {
		((SearchDropDownView) slidingMenuView.findViewById(R.id.createStartDate))
				.setText("", "");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.createEndDate))
				.setText("", "");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.busiStartDate))
				.setText("", "");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.busiEndDate))
				.setText("", "");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.projectName))
				.setText("", "");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.branch))
				.setText("", "");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.account_search))
				.setText("", "");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user))
				.setText("", "");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user))
				.setText("", "");
		((SearchRemarkEditText) slidingMenuView.findViewById(R.id.remark))
				.setText("");
		((SearchDropDownView) slidingMenuView
				.findViewById(R.id.write_back_search)).setText("0");
	}

	/**
	 * The in and out buttons always call switchTabAndReload, even when that tab is already
	 * showing. updateTabState then clears the filters again after the query has been sent.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_btn:
			resetSearchConditions();
			break;
		case R.id.in_btn:
			this.curentTabIndex = 0;
			this.currentTabType = 0;
			
			outSelectView.setVisibility(View.GONE);
			inSelectView.setVisibility(View.VISIBLE);
			
			// Setting the pager item afterwards fires onPageSelected. Because query has just set
			// the tab's already_load flag, the listener does not reload a second time.
			switchTabAndReload();
			updateTabState();
			viewPager.setCurrentItem(curentTabIndex);
			break;
		case R.id.out_btn:
			this.curentTabIndex = 1;
			this.currentTabType = 1;
			
			outSelectView.setVisibility(View.VISIBLE);
			inSelectView.setVisibility(View.GONE);
			
			switchTabAndReload();
			updateTabState();
			viewPager.setCurrentItem(curentTabIndex);
			
			break;
		}
	}
		
	/**
	 * Fills a filter from a picker's result by request code: 2 branch, 4 operator, 5 creator, 31
	 * project, 32 account. resultCode is not checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intentArg) {
		// A null result intent, or one without an Id extra, leaves the filters unchanged. Unknown
		// request codes are ignored.
		if(intentArg!=null){
			if (2 == requestCode) {// 分店
				if (intentArg.hasExtra("Id")) {
					((SearchDropDownView) slidingMenuView
							.findViewById(R.id.branch)).setText(
							intentArg.getStringExtra("Id"),
							intentArg.getStringExtra("Name"));
				}
			} else if (4 == requestCode) {// 经手人
				if (intentArg.hasExtra("Id")) {
					((SearchDropDownView) slidingMenuView
							.findViewById(R.id.operator_user)).setText(
							intentArg.getStringExtra("Id"),
							intentArg.getStringExtra("Name"));
				}
			} else if (5 == requestCode) {// 创建用户
				if (intentArg.hasExtra("Id")) {
					((SearchDropDownView) slidingMenuView
							.findViewById(R.id.create_user)).setText(
							intentArg.getStringExtra("Id"),
							intentArg.getStringExtra("Name"));
				}
			} else if (31 == requestCode) {// 项目
				if (intentArg.hasExtra("Id")) {
					String id = intentArg.getStringExtra("Id");
					String name = intentArg.getStringExtra("Name");
					((SearchDropDownView) slidingMenuView
							.findViewById(R.id.projectName)).setText(id, name);
				}
			} else if (32 == requestCode) {// 账户
				if (intentArg.hasExtra("Id")) {
					((SearchDropDownView) slidingMenuView
							.findViewById(R.id.account_search)).setText(
							intentArg.getStringExtra("Id"),
							intentArg.getStringExtra("Name"));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 注册传感器监听器
		if(sensorManager!=null)
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		// Called on every resume, after the sensor listener is registered.
		initOfflineView();
	}

	/**
	 * The listener registered in onResume is removed here in onStop, so it stays registered while
	 * the screen is stopped but not destroyed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// 一定要取消监听器
		if(sensorManager!=null)
		sensorManager.unregisterListener(sensorEventListener);
	}
	
	/**
	 * Starts HelpPageActivity with this screen's module id. It is reached from the handler's code
	 * 10 while IsOpenHelpPage is false.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.InComePay_List);
		startActivity(intent);
	}
	
	
}
