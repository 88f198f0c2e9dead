/*
 * Shows inbound stock documents in two swipeable tabs: pending ones at index 0, where isNotInTab
 * is true, and completed ones at index 1. A sliding filter menu and a title-bar keyword feed
 * query, which reads every filter from menuView and calls ioBusiness.queryIOInList with flag "0"
 * or "1" and that tab's page index. Replies arrive in handle, which appends list rows, reports
 * write-back outcomes and stores the set-of-books state. Pressing a tab button clears the filters
 * and reloads. A long press on a completed row can write it back, and a shake, relayed by the
 * sensor listener as message 10, opens the help page.
 */
package com.obbedor.wise.seller.io.in;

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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class IOInListActivity extends BaseTabListActivity implements
		View.OnClickListener {
	/**
	 * Both are created in initViews, so initViews must run before query or a long-press write-back
	 * uses them.
	 */
	IOBusiness ioBusiness = null;
	CommonBusiness commonBusiness = null;
	
	/**
	 * Receives messages from the JoyinWiseSensorEventListener built in onCreate. Only what == 10
	 * is acted on, and it is ignored while IsOpenHelpPage is true, so a shake never opens a second
	 * help page over an open one.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 10: shake detected by the sensor listener
			if(msg.what == 10){
				if(!IsOpenHelpPage){
					shakeAction();
				}
			}
		}
	};

	/**
	 * Sent as the tag of the sticky ShowRedDotEvent posted at the end of initViews.
	 */
	private String activityTag = "IOInListActivity"; 
	
	/**
	 * True while the pending tab is shown. It picks the list, adapter, item keys, query flag and
	 * no-data view used everywhere below.
	 */
	private boolean isNotInTab = true;
	private View menuView = null;
	/**
	 * Holds the title-bar keyword, or the SaleNo extra on entry. clearSearch empties it.
	 */
	private String searchKey = "";

	/**
	 * Set by query to "1" for the pending tab or "2" for the completed tab. handle appends list
	 * rows only when this agrees with isNotInTab.
	 */
	private String tabType = "";
	private ImageView noIoInImage;
	private ImageView ioInImage;
	private TitleBarView titleBar;
	private ViewPager viewPager;
	/**
	 * One-shot flag set from the PushType extra. setNoData shows the no-data toast once and then
	 * clears it.
	 */
	private boolean showNoDataTip = false;
	/**
	 * Comes from the isFromBillAdd extra. When true, leaving through the back key, the left title
	 * button or a forwarded result sets result code 12 before finishing.
	 */
	private boolean fromBillAdd = false;
	
	/**
	 * The view-permission check on inMenuId comes first. The sensor listener has to exist before
	 * onResume registers it, and query runs after initViews because it reads menuView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initViews();
		query();
	}

	/**
	 * Checks both date ranges before delegating to the base reload. Dates are compared as strings
	 * with compareTo, so they must share a format that sorts the same as time. A positive result
	 * means start sorts after end, which alerts and skips the reload. Equal dates pass, and the
	 * check is skipped when either side is empty.
	 */
	@Override
	public void reLoad() {
		String createStartDate = ((SearchDropDownView) menuView
				.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView) menuView
				.findViewById(R.id.createEndDate)).getText();
		if(StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate)){
			if(createStartDate.compareTo(createEndDate) >= 1){
				alert(getString(R.string.create_date_tip));
				return;
			}
		}
		
		String saleStartDate = ((SearchDropDownView) menuView
				.findViewById(R.id.saleStartDate)).getText();
		String saleEndDate = ((SearchDropDownView) menuView
				.findViewById(R.id.saleEndDate)).getText();
		if(StringUtil.isStringNotEmpty(saleStartDate) && StringUtil.isStringNotEmpty(saleEndDate)){
			if(saleStartDate.compareTo(saleEndDate) >= 1){
				alert(getString(R.string.busi_date_tip));
				return;
			}
		}
		super.reLoad();
	}

	/**
	 * Builds the sliding menu, title bar and filter scopes. The page size set here matches the
	 * size query sends.
	 */
	private void initViews() {
		super.nowPageSize = APPConstants.PageMinSize;
		querySOBState();
		// menuView is assigned here, and reLoad, query and clearSearch all look their fields up
		// through it.
		slidingMenu = this.initSlidingMenu(R.layout.io_in_list_menu);
		menuView = slidingMenu.getMenu();
		
		// For push-opened screens the edit check overrides the online check. For example, offline
		// but editable gives false and then true, while online but not editable gives true and
		// then false. When editing is blocked and IsOpenIO is 0, finish is requested.
		if(getIntent().hasExtra("PushType")){
			if (!BusiUtil.isOnlinePattern()) {
				AndroidUtil.showToast(getString(R.string.not_online_data_tip));
				showNoDataTip = false;
			}else{
				showNoDataTip = true;
			}
			
			if(!LoginActivity.IsCanEditData){
				if(BaseActivity.IsOpenIO == 0){
					AndroidUtil.showToast("当前为已结存账套，无法查看该消息");
					this.finish();
				}
				alert(getString(R.string.not_online_data_tip1), getString(R.string.change_new_sob), "友情提醒", "确认", null, 1);
				showNoDataTip = false;
			}else{
				showNoDataTip = true;
			}
		}
		ioBusiness = new IOBusiness(this);
		commonBusiness = new CommonBusiness(this);
		fromBillAdd = getIntent().getBooleanExtra("isFromBillAdd", false);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("入库历史");
		
		// A SaleNo extra pre-fills the keyword, which the block further down shows in the search
		// box. Only in this case is the left button replaced, so that it can return result 12 when
		// fromBillAdd is set.
		if(getIntent().hasExtra("SaleNo")){
			searchKey = getIntent().getStringExtra("SaleNo");
			
			titleBar.setBtnLeftOnClickListener(new View.OnClickListener(){
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(fromBillAdd){
						setResult(12);
						finish();
					}else{
						finish();
					}
				}
			});
		}

		// Under product type 1, a user of a non-system branch does not see the branch filter, and
		// the warehouse picker is limited to their own branch. A system-branch user sees the
		// branch filter. Other product types never see it.
		if (1 == BusiUtil.getProductType()) {
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
		}
		noIoInImage = (ImageView) findViewById(R.id.no_io_in_select);
		ioInImage = (ImageView) findViewById(R.id.io_in_select);

		titleBar.setSercherValue(searchKey);
		// The first tap only opens the search box. A tap while it is open takes the typed value as
		// searchKey and reloads. Both tabs use the same hint.
		titleBar.setBtnRightFirst(R.drawable.title_search_btn,
				new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						if (titleBar.getSearchIsShow()) {
							searchKey = titleBar.getSearchValue();
							IOInListActivity.this.reLoad();

						} else {
							if (isNotInTab)
								titleBar.showSearchCondition(true,"单号、商品、往来单位、备注");
							else
								titleBar.showSearchCondition(true,"单号、商品、往来单位、备注");
						}

					}
				}, "搜索入库单");

		// Opens the filter menu. handle closes it again after a successful list reply.
		titleBar.setBtnRightSecond(R.drawable.title_filter_btn,
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						slidingMenu.showMenu();
					}
				}, "入库搜索");

		if (StringUtil.isStringNotEmpty(searchKey)) {
			titleBar.showSearchCondition(true,"单号、商品、往来单位、备注");
		}

		((Button) findViewById(R.id.no_io_in_btn))
				.setOnClickListener(IOInListActivity.this);
		((Button) findViewById(R.id.io_in_btn))
				.setOnClickListener(IOInListActivity.this);
		
		// Both the row and its inner button reload with the current filters.
		// setAddStatesFromChildren lets the row take on the button's pressed state.
		LinearLayout llFinishBtn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		llFinishBtn.setOnClickListener(reloadClickListener);
		llFinishBtn.setAddStatesFromChildren(true);
		
		((Button) menuView.findViewById(R.id.finish_btn))
				.setOnClickListener(reloadClickListener);

		// isNotInTab starts as true, so the pending tab is highlighted at first.
		updateTabColors();
		menuView.findViewById(R.id.clear_btn)
				.setOnClickListener(IOInListActivity.this);

		// Records a last-look time with type "2". A failure reply for this action is kept silent
		// in handle, and a JSONException here is only printed.
		try {
			commonBusiness.updateLastLookDate(UserLoginInfo.getInstances().getUserId(),"2");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Users of a non-system branch under product type 1 get select type "1" on both user
		// pickers, and the creator picker is also flagged with setQueryCreateUser.
		if (1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch()) {
			((SearchDropDownView) menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setSelectType("1");
			
			((SearchDropDownView) menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
		}
		if(2 == BusiUtil.getProductType()){
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
		}
		
		// Posted sticky, so a subscriber that registers later still receives the hide request
		// tagged with activityTag.
		EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_HIDE_RED_DOT,activityTag));
	}

	/**
	 * Routes picker results to filter fields: 2 to branch, 3 to warehouse, 4 to operator, 5 to
	 * creator, and 27 or 28 to business type. Each needs an "Id" extra and shows "Name". Request
	 * 12 answered with 12 is passed on only when fromBillAdd is set. Null data skips all of these,
	 * but super still runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			if (2 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.branch))
							.setText(data.getStringExtra("Id"), data
									.getStringExtra("Name"));
				}
			} else if (3 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
							.setText(data.getStringExtra("Id"), data
									.getStringExtra("Name"));
				}
			} else if (4 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.operator_user))
							.setText(data.getStringExtra("Id"), data
									.getStringExtra("Name"));
				}
			} else if (5 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.create_user))
							.setText(data.getStringExtra("Id"), data
									.getStringExtra("Name"));
				}
			}else if (27 == requestCode || 28 == requestCode) {
				if (data.hasExtra("Id")) {
					((SearchDropDownView) menuView.findViewById(R.id.busiType))
							.setText(data.getStringExtra("Id"), data
									.getStringExtra("Name"));
				}
			}
			else if(requestCode == 12){
				if(resultCode == 12){
					if(fromBillAdd){
						setResult(12);
						finish();
					}
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both pages inflate the same layout. Page order matches the tab indexes, so page 0 is
	 * pending, and the pager opens at curentTabIndex.
	 */
	@Override
	public void InitViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mLi = getLayoutInflater();
		tabList.add(mLi.inflate(R.layout.io_in_inner_list, null));
		tabList.add(mLi.inflate(R.layout.io_in_inner_list, null));
		TabPagerAdapter mPagerAdapter = new TabPagerAdapter(tabList);
		viewPager.setAdapter(mPagerAdapter);

		viewPager.setCurrentItem(curentTabIndex);

		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Reacts to swipes. Unlike the tab buttons, a swipe reloads only a tab that has not loaded
	 * yet, keeping its earlier rows and filters. It also switches the business-type picker to view
	 * type 7 or 8, shows the write-back filter only on the completed tab, and sets the operator
	 * picker's view type.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				isNotInTab = true;
				setCurrentTabIndex(0);
				noIoInImage.setVisibility(View.VISIBLE);
				ioInImage.setVisibility(View.GONE);
				if (!already_load_tab_one) {
					resetAndReload();
				}
				
				((SearchDropDownView) menuView.findViewById(R.id.busiType)).setViewType("7");
				menuView.findViewById(R.id.write_back_search).setVisibility(View.GONE);
				((TextView)menuView.findViewById(R.id.menu_title)).setText("筛选待入库单");
				updateTabColors();
				// Product type 2 keeps operator view type "4" on both tabs. Other product types
				// use "55" on the pending tab.
				if(2 == BusiUtil.getProductType()){
					((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
				}else{
					((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("55");
				}
				break;
			case 1:
				isNotInTab = false;
				setCurrentTabIndex(1);
				noIoInImage.setVisibility(View.GONE);
				ioInImage.setVisibility(View.VISIBLE);
				if (!already_load_tab_two) {
					resetAndReload();
				}
				
				((SearchDropDownView) menuView.findViewById(R.id.busiType)).setViewType("8");
				menuView.findViewById(R.id.write_back_search).setVisibility(View.VISIBLE);
				((TextView)menuView.findViewById(R.id.menu_title)).setText("筛选入库单");
				((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
				updateTabColors();
				break;
			default:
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
	 * Used by both swipes and tab buttons, so both keep the same current index.
	 */
	public void setCurrentTabIndex(int currentTabIndex) {
		this.curentTabIndex = currentTabIndex;
	}

	/**
	 * write_back_search resets to "0", not to empty. The warehouse branch id goes back to the
	 * branch scope that initViews set for non-system branches, and to empty for everyone else.
	 */
	private void clearSearch() {
		((SearchDropDownView) menuView.findViewById(R.id.createStartDate))
				.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.createEndDate))
				.setText("");

		((SearchDropDownView) menuView.findViewById(R.id.saleStartDate))
				.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.saleEndDate))
				.setText("");
		((SearchDropDownView) menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.busiType)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setText("");
		if (1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch())
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
		else
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId("");
		((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).setText("0");
		// Closing the search box and clearing searchKey stops an old keyword from carrying into
		// the next query.
		titleBar.hideSearch();
		searchKey = "";
		((SearchRemarkEditText) menuView
				.findViewById(R.id.remark)).setText("");
	}

	/**
	 * isRunReloadOnce is cleared before reLoad runs, so coming back to the screen refreshes it
	 * once per set.
	 */
	@Override
	public void onRestart() {
		if (isRunReloadOnce) {
			isRunReloadOnce = false;
			this.reLoad();
		}
		super.onRestart();
	}

	/**
	 * Highlights the button of the tab that isNotInTab selects and turns the other one black.
	 */
	private void updateTabColors() {
		if (isNotInTab) {
			((Button) findViewById(R.id.no_io_in_btn))
					.setTextColor(getResources().getColor(
							R.color.tab_select_line));
			((Button) findViewById(R.id.io_in_btn)).setTextColor(getResources()
					.getColor(R.color.black));
		} else {
			((Button) findViewById(R.id.no_io_in_btn)).setTextColor(getResources()
					.getColor(R.color.black));
			((Button) findViewById(R.id.io_in_btn))
					.setTextColor(getResources().getColor(
							R.color.tab_select_line));
		}
	}
	
	/**
	 * Order matters here. List state is reset and the filters are cleared before reLoad, so the
	 * date check has nothing to reject and the query starts from an empty list.
	 */
	private void resetAndReload() {
		resetListState();
		clearSearch();
		this.reLoad();
	}

	/**
	 * Collects every filter from menuView. The remark has apostrophes removed and is trimmed.
	 */
	@Override
	public void query() {
		try {
			String write_back_search = ((SearchDropDownView) menuView
					.findViewById(R.id.write_back_search)).getText();
			
			String createStartDate = ((SearchDropDownView) menuView
					.findViewById(R.id.createStartDate)).getText();
			String createEndDate = ((SearchDropDownView) menuView
					.findViewById(R.id.createEndDate)).getText();
			String saleStartDate = ((SearchDropDownView) menuView
					.findViewById(R.id.saleStartDate)).getText();
			String saleEndDate = ((SearchDropDownView) menuView
					.findViewById(R.id.saleEndDate)).getText();

			String createUser = ((SearchDropDownView) menuView
					.findViewById(R.id.create_user)).getSelectValue();
			
			String busUser = ((SearchDropDownView) menuView
					.findViewById(R.id.operator_user)).getSelectValue();

			String warehouse_search = ((SearchDropDownView) menuView
					.findViewById(R.id.warehouse_search)).getSelectValue();

			String remark = ((SearchRemarkEditText) menuView
					.findViewById(R.id.remark)).getText().toString().replace(
					"'", "").trim();
			String branch = ((SearchDropDownView) menuView
					.findViewById(R.id.branch)).getSelectValue();
			String busiType = ((SearchDropDownView) menuView.findViewById(R.id.busiType)).getSelectValue();
			
			// The pending tab sends last_read_in_list_time, flag "0" and curPageIndex_one, and the
			// completed tab sends an empty time, flag "1" and curPageIndex_two. Setting
			// already_load_tab_one or already_load_tab_two stops a later swipe from reloading that
			// tab. A JSONException is printed and super.query still runs.
			if (isNotInTab) {
				tabType = "1";
				already_load_tab_one = true;
				ioBusiness.queryIOInList(last_read_in_list_time,busiType,branch,remark, "0", write_back_search, warehouse_search,
						searchKey, createStartDate, createEndDate,
						saleStartDate, saleEndDate, createUser,busUser,curPageIndex_one,
						APPConstants.PageMinSize);

			} else {
				tabType = "2";
				already_load_tab_two = true;
				ioBusiness.queryIOInList("",busiType,branch,remark, "1", write_back_search, warehouse_search,
						searchKey, createStartDate, createEndDate,
						saleStartDate, saleEndDate, createUser,busUser,curPageIndex_two,
						APPConstants.PageMinSize);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	/**
	 * Handles only BusinessData. Successful replies are split by action name. A timed-out list
	 * query offers a retry. Other failures show the server message, except in the cases handled
	 * below.
	 */
	@Override
    public void handle(Object result,MessageType messageType) {
		try {
			if (result instanceof BusinessData) {
				BusinessData bData = (BusinessData) result;
				if (bData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("IOBusiness.QueryIOINList".equals(bData.getActionName())) {
                        // Rows are added keyed on "IODate" only when the current tab matches the
                        // tab of the latest query.
                        if((isNotInTab && "1".equals(tabType)) || (!isNotInTab && "2".equals(tabType))) {
                            addData(bData, "IODate");
                        }
                        if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();
						}
					}else if ("IOBusiness.IOINWriteBack".equals(bData.getActionName())) {
						AndroidUtil.showToastMessage(this, bData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						this.reLoad();
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bData.getActionName())){
						state = bData.getData().getInt(BusinessData.PARAM_DATA);
					}
				} else if ("IOBusiness.QueryIOINList".equals(bData.getActionName())
						&& BusinessData.TimeOutCode.equals(bData.getData().getString(BusinessData.RequstState))) {
					// On confirm, the current tab's list view is shown again in place of its
					// no-data view before onRefresh runs. Cancel does nothing.
					confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",new DialogInterface.OnClickListener()
								{
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which){
									VdsAgent.onClick(this, dialog, which);
									if (isNotInTab)
									{
										mPullDownView_one.setVisibility(View.VISIBLE);
										llNoDataRoot_one.setVisibility(View.GONE);
									} 
									else
									{
										mPullDownView_two.setVisibility(View.VISIBLE);
										llNoDataRoot_two.setVisibility(View.GONE);
									}
									onRefresh();
								}
							},new DialogInterface.OnClickListener()
							{

								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which)
								{
									VdsAgent.onClick(this, dialog, which);
								}
							});
				} else {
					String msg = bData.getData().getString(BusinessData.RP_Message);
					// A failed write-back whose message contains 锁 is shown as a toast. Failures
					// of the last-look update are kept silent, and every other failure opens a
					// dialog.
					if ("IOBusiness.IOINWriteBack".equals(bData.getActionName()) && msg.contains("锁")) {
						AndroidUtil.showToastMessage(this,msg, Toast.LENGTH_LONG);
					}else if (!CommonBusiness.ACT_Update_LastLookDate.equals(bData.getActionName())) {
						sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new adapter over the current tab's list each time it is called.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		if (isNotInTab)
			return new IONotInListDataAdapter(this, listData_one);
		else
			return new IOInListDataAdapter(this, listData_two);
	}

	/**
	 * The pending tab takes its keys from the adapter constants, including HasRead. The completed
	 * tab also keeps CreateUserId and BusiUserId, which the long-press permission check reads.
	 */
	@Override
	public void initListItemKey() {
		if (isNotInTab) {
			listItemKey_one.clear();
			listItemKey_one.add(IONotInListDataAdapter.PARAM_IOId);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_IONo);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_IOState);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_IODate);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_BusiNo);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_CRName);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_CRType);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_WarehouseName);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_BranchName);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_BusiType);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_WriteBack);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_IOType);
			listItemKey_one.add(IONotInListDataAdapter.PARAM_HasRead);
		} else {
			listItemKey_two.clear();
			listItemKey_two.add("IOId");
			listItemKey_two.add("IONo");
			listItemKey_two.add("IOState");
			listItemKey_two.add("IODate");
			listItemKey_two.add("BusiNo");
			listItemKey_two.add("CRName");
			listItemKey_two.add("CRType");
			listItemKey_two.add("WarehouseName");
			listItemKey_two.add("BranchName");
			listItemKey_two.add("BusiType");
			listItemKey_two.add("WriteBack");
			listItemKey_two.add("IOType");
			listItemKey_two.add("CreateUserId");
			listItemKey_two.add("BusiUserId");
		}
	}

	/**
	 * Ignored while a refresh is running. A position past the end of the list returns early. Any
	 * exception, such as a row without IOId making toString throw, makes the tap do nothing.
	 */
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		try {
			if (!getIsRefreshing()) {
				String iOId = "";
				String busiType = "";
				Intent intent = new Intent();
				if (isNotInTab) {
					if (position >= listData_one.size()) {
						return;
					}
					iOId = listData_one.get(position).get("IOId").toString();
					busiType = listData_one.get(position).get("BusiType").toString();
					intent.setAction(WiseActions.IONotInDetail_Action);
				} else {
					if (position >= listData_two.size()) {
						return;
					}
					iOId = listData_two.get(position).get("IOId").toString();
					busiType = listData_two.get(position).get("BusiType").toString();
					intent.setAction(WiseActions.IOInDetail_Action);
				}

				intent.putExtra("BusiType", busiType);
				intent.putExtra("IOId", iOId);
				startActivity(intent);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Only completed rows can be written back. Permission needs both the write-off check on the
	 * row's creator and operator and the menu's write-back right.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		try {
			if (!getIsRefreshing()) {
				if (!isNotInTab) {
					if (position >= listData_two.size()) {
						return false;
					}
					String writeBack = "";
					Map<String, Object> data = listData_two.get(position);
					if (BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(data, "CreateUserId"),
							BusiUtil.getValueFromMap(data, "BusiUserId")) == false
							|| BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_WB) == false) {
						AndroidUtil.showToastMessage(this,getString(R.string.no_perm_writeback), Toast.LENGTH_SHORT);
						return true;
					} else {
						writeBack = listData_two.get(position).get("WriteBack").toString();
					}

					// A set of books that cannot be edited blocks write-back of rows whose
					// WriteBack is "0".
					if (!LoginActivity.IsCanEditData
							&& writeBack.equals("0")) {
						AndroidUtil
								.showToastMessage(
										this,
										getString(R.string.balance_sob_no_edit),
										Toast.LENGTH_SHORT);
						return true;
					}

					// A WriteBack value of "0" leads to a confirm dialog, shown only when
					// canChangeStore allows it, and the write-back reply is handled in handle. Any
					// other value returns false, which leaves the long press unconsumed.
					if ("0".equals(writeBack)) {
						final String ioId = listData_two.get(position).get("IOId").toString();
						if(canChangeStore()){
							confirm(getString(R.string.writeback_bill_tip),new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog,
									int which) {
								VdsAgent.onClick(this, dialog, which);
								try {
										ioBusiness.iOInWriteBack(ioId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						}
					} else {
						return false;
					}
					return true;
				} else {
					// On the pending tab an in-range row falls through to return true, consuming
					// the press without any action.
					if (position >= listData_one.size()) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Back first closes the filter menu, then the search box, and otherwise returns result 12 when
	 * fromBillAdd is set. Only after that does the default handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
				return true;
			}else if (titleBar.getSearchIsShow()){
				titleBar.hideSearch();
				return true;
			} else if(fromBillAdd){
				setResult(12);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Switches the current tab between its list and its no-data view. The toast is shown at most
	 * once while showNoDataTip is set.
	 */
	@Override
	public void setNoData(boolean status) {
		if (status) {
			if (isNotInTab) {
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
				if(showNoDataTip){
					AndroidUtil.showToast(getString(R.string.no_data_tip));
					showNoDataTip = false;
				}
			} else {
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);
				if(showNoDataTip){
					AndroidUtil.showToast(getString(R.string.no_data_tip));
					showNoDataTip = false;
				}
			}
		} else {
			if (isNotInTab) {
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			} else {
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shared by the finish row and its button, so both apply the filters in the same way.
	 */
	private View.OnClickListener reloadClickListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View view) {
			VdsAgent.onClick(this, view);
			IOInListActivity.this.reLoad();
		}
	};
	
	@Override
	public int getLayout() {
		return R.layout.io_in_list;
	}

	/**
	 * Pressing a tab button always clears the filters and reloads, even for the tab already shown.
	 * isNotInTab is set before resetAndReload so that the reset and the query act on the new tab.
	 * The clear button only empties the filters, and the finish button must be pressed to reload.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		int id = v.getId();
		if (id == R.id.no_io_in_btn) {
			curentTabIndex = 0;
			isNotInTab = true;
			noIoInImage.setVisibility(View.VISIBLE);
			ioInImage.setVisibility(View.GONE);
			resetAndReload();
			setCurrentTabIndex(0);
			updateTabColors();
			viewPager.setCurrentItem(curentTabIndex);
		} else if (id == R.id.io_in_btn) {
			curentTabIndex = 1;
			isNotInTab = false;
			noIoInImage.setVisibility(View.GONE);
			ioInImage.setVisibility(View.VISIBLE);
			resetAndReload();
			setCurrentTabIndex(1);
			updateTabColors();
			viewPager.setCurrentItem(curentTabIndex);
		} else if (id == R.id.clear_btn) {
			this.clearSearch();
		}
	}

	/**
	 * The accelerometer listener registered here is unregistered in onStop. Both steps are skipped
	 * when sensorManager is null.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(sensorManager != null)
			sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		initOfflineView();
	}
	
	@Override 
	protected void onStop() { 
		super.onStop(); 
        if(sensorManager != null)
        	sensorManager.unregisterListener(sensorEventListener); 
    } 
	
	/**
	 * Opens help for the inbound list module. It runs only when the handler receives a shake while
	 * IsOpenHelpPage is false.
	 */
	public void shakeAction(){
		Intent intent = new Intent(); 
        intent.setClass(baseContext, HelpPageActivity.class); 
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.In_List);
        startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
