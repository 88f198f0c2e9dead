/*
 * Shows a two-tab list of amounts owed per contact: tab 0 is receivables from customers, tab 1 is
 * payables to suppliers, with a title-bar search, a sliding filter menu and paged loading from
 * BaseTabListActivity. The isPay flag picks the active side, and every list reset, adapter, key
 * list, request and answer branches on it. query reads the filter widgets and sends a paged list
 * request plus a SOB state request. handle drops stale answers, reshapes list items through
 * buildListItems, passes them to addData and fills the total label once per reload. Tab buttons
 * move the ViewPager, and its listener resets the filters and reloads.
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
import android.view.View.OnClickListener;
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
import com.obbedor.app.core.activity.BaseActivity;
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
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.ReceivePayListAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivePayListActivity extends BaseTabListActivity implements View.OnClickListener{ 
	/**
	 * Built in initViews with this activity; answers to the list request come back through handle
	 * and are matched by action name.
	 */
	FinanacialManagementBusiness financialManagementBusiness = null;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	private ViewPager viewPager;
	
	/**
	 * false means the receivable side (tab 0, the *_one list fields) and true means the payable
	 * side (tab 1, the *_two fields); it comes from the "is_pay" extra and changes on tab clicks
	 * and page changes.
	 */
	private boolean isPay = false;
	private TitleBarView titleBar = null;
	private View menuView = null;
	
	private ImageView receiveSelectIcon = null;
	private ImageView paySelectIcon = null;
	
	/**
	 * Set only when a search is submitted from the title bar, and trimmed when sent, so typing
	 * alone does not change the query.
	 */
	private String searchKeyword = "";
	
	private String queryMode = "1";//1:查询 2:筛选
	/**
	 * reLoad clears this, so only the first successful answer after a reload writes the total
	 * label; answers for later pages leave the label alone.
	 */
	private boolean totalAmtLoaded = false;
	private String startDate = "";//开始日期
	private String endDate = "";//结束日期
	private boolean isQuerying=false;//是否正在查询
	private boolean queryOutdated = false;//查询期间重新载入：应答作废，重新查询
	private boolean queryPay = false;//正在查询的标签是否为应付
	/**
	 * Set by onActivityResult whenever a picker returns data; onRestart then skips one reload and
	 * clears the flag.
	 */
	private boolean needRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		// 摇一摇
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		// initViews must run before query, because query reads filter widgets from menuView, which
		// stays null until initViews takes it from the sliding menu.
		initViews();
		
		query();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to this screen reloads the active side from page 1, except just after
		// onActivityResult; the flag is cleared either way, so it only affects one return.
		if(!needRefresh){
			reLoad();
		}
		needRefresh = false;
	}
	
	private void initViews(){
		// Marks the receive/pay menu entry and bottom entry as read in shared preferences once
		// this screen opens.
		BusiUtil.setSharedPreferencesValue(BaseActivity.baseContext, APPConstants.IsReadReceivePayMenu, true);
		BusiUtil.setSharedPreferencesValue(BaseActivity.baseContext, APPConstants.IsReadReceivePayBottom, true);
		
		// menuView holds every filter widget that resetFilters, reLoad, query and updateTabStyle
		// look up by id.
		slidingMenu = initSlidingMenu(R.layout.receive_pay_list_menu);
		menuView = slidingMenu.getMenu();
		financialManagementBusiness = new FinanacialManagementBusiness(this);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		
		receiveSelectIcon = (ImageView)this.findViewById(R.id.receive_select);
		paySelectIcon = (ImageView)this.findViewById(R.id.pay_select);
		
		// The extra picks the starting side; without it the screen starts on receivables.
		if(this.getIntent().hasExtra("is_pay")){
			isPay = this.getIntent().getBooleanExtra("is_pay", false);
		}
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		if(BusiUtil.isGrayReleased()){
			titleBar.setTitle("往来欠款");
		}else{
			titleBar.setTitle("应收应付款");
		}
		
		// The first tap opens the search box; a tap while the box is shown takes its text,
		// switches queryMode to "1" and reloads.
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, 
				new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						if(titleBar.getSearchIsShow()){
							searchKeyword = titleBar.getSearchValue();
							queryMode = "1";
							reLoad();
						}else{
							titleBar.showSearchCondition(true, "名称、编号、联系人、电话");
						}
					}},"查询");
		
		titleBar.setOnEditorFinishEvent(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event){
                // Search, go and unspecified actions submit the search; returning true consumes
                // every editor action, including the ones that do nothing here.
                if (actionId == EditorInfo.IME_ACTION_SEARCH|| 
                		actionId == EditorInfo.IME_ACTION_UNSPECIFIED || 
                		actionId == EditorInfo.IME_ACTION_GO )
                {
                	searchKeyword = titleBar.getSearchValue();
                	queryMode = "1";
					reLoad();
                }
                return true;
            }
        });
		
		// The add button is set once, for the starting side only, and only when the user holds
		// that side's add right; exactly one of this block and the next can run.
		if(isPay && BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY)){
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener(){
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// The button stays when the tab changes, so the side shown now needs its own right.
					if(!BusiUtil.getPermByMenuId(isPay ? payMenuId : receiveMenuId, isPay ? BusiUtil.PERM_PAY : BusiUtil.PERM_REC)){
						AndroidUtil.showToastMessage(ReceivePayListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_SHORT);
						return;
					}
					// An add needs an editable account set and a server connection; when offline a
					// toast shows and a CheckNetTask runs instead of opening the add screen.
					if(LoginActivity.IsCanEditData){
					if(JoyinWiseApplication.isServer_can_connection()){
						Intent intent = new Intent();
						intent.setAction(WiseActions.ReceivePayAdd_Action);
						// Passes the side shown at tap time, which can differ from the starting
						// side after a tab change.
						intent.putExtra("is_pay", isPay);
						startActivity(intent);
					}else{
						AndroidUtil.showToastMessage(BaseActivity.baseContext, "当前处于离线状态，不能进行付款！", Toast.LENGTH_LONG);
						CheckNetTask task = new CheckNetTask();
						task.execute("");
					}
					}else{
						AndroidUtil.showToastMessage(ReceivePayListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					}
				}
			}, "付款新增");
		}
		// Receive-side counterpart of the pay add button, with the same permission, edit and
		// connection checks.
		if(!isPay && BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_REC)){
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener(){
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(!BusiUtil.getPermByMenuId(isPay ? payMenuId : receiveMenuId, isPay ? BusiUtil.PERM_PAY : BusiUtil.PERM_REC)){
						AndroidUtil.showToastMessage(ReceivePayListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_SHORT);
						return;
					}
					if(LoginActivity.IsCanEditData){
					if(JoyinWiseApplication.isServer_can_connection()){
						Intent intent = new Intent();
						intent.setAction(WiseActions.ReceivePayAdd_Action);
						intent.putExtra("is_pay", isPay);
						startActivity(intent);
					}else{
						AndroidUtil.showToastMessage(BaseActivity.baseContext, "当前处于离线状态，不能进行收款！", Toast.LENGTH_LONG);
						CheckNetTask task = new CheckNetTask();
						task.execute("");
					}
					}else{
						AndroidUtil.showToastMessage(ReceivePayListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					}
				}
			}, "收款新增");
		}
		
		if(!isPay){
			// Without the view right for the starting side the screen finishes, but finish only
			// schedules the close, so the rest of initViews still runs.
			if(!BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_VIEW)){
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				finish();
			}
			
			// Both filter buttons just open the sliding menu; the label names customers for
			// receivables and suppliers for payables.
			titleBar.setBtnRightThird(R.drawable.title_filter_btn, 
				new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						slidingMenu.showMenu();
					}}, "客户筛选");
		}else{
			if(!BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_VIEW)){
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				finish();
			}
			
			titleBar.setBtnRightThird(R.drawable.title_filter_btn, 
				new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						slidingMenu.showMenu();
					}}, "供应商筛选");
		}
		
		// The branch picker shows only for product type 1 with multi-branch rights; when it is
		// hidden, the show_no_overdraft row drops its divider line.
		if(1 == BusiUtil.getProductType()){
			//判断是否有多门店管理的权限，如果有，则显示选择框，否则不显示
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).showLine(false);
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).showLine(false);
		}
		ImageView receiveIcon = (ImageView)this.findViewById(R.id.receive_select);
		ImageView payIcon = (ImageView)this.findViewById(R.id.pay_select);
		// For a pay start, the selection marks swap to the pay tab and initTabState runs before
		// the tab colours are set.
		if(isPay){
			receiveIcon.setVisibility(View.GONE);
			payIcon.setVisibility(View.VISIBLE);
			initTabState();
		}
		
		//设置标签
		updateTabStyle();
		
		// The finish button and the row around it share finishClickListener; adding states from
		// children lets the row show the button's pressed state.
		LinearLayout llFinishBtn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		llFinishBtn.setOnClickListener(finishClickListener);
		llFinishBtn.setAddStatesFromChildren(true);
		
		((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(finishClickListener);
		findViewById(R.id.clear_btn).setOnClickListener(this);
		((Button)this.findViewById(R.id.receive_btn)).setOnClickListener(this);
		((Button)this.findViewById(R.id.pay_btn)).setOnClickListener(this);
		
		((SearchDropDownView)menuView.findViewById(R.id.account_state)).setText("", "全部");
		
		// The account state filter exists only when account periods are on; the ShowOverdueAccount
		// extra preselects value "1" so the first query lists overdue accounts.
		if(!UserLoginInfo.getInstances().getIsOpenAccountPeriod()){
			menuView.findViewById(R.id.account_state).setVisibility(View.GONE);
		}
		if(this.getIntent().hasExtra("ShowOverdueAccount") && this.getIntent().getBooleanExtra("ShowOverdueAccount", false)){
			((SearchDropDownView)menuView.findViewById(R.id.account_state)).setText("1", "逾期未还");
		}
		
		hasNoReadReceivePay = false;
	}
	
	/**
	 * Applies the filter menu: queryMode "2" marks a filter query rather than a keyword search,
	 * and a successful answer closes the menu in handle.
	 */
	private OnClickListener finishClickListener = new OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			queryMode = "2";
			reLoad();
		}
	};
	
	@Override
	public void InitViewPager(){
		if(this.getIntent().hasExtra("is_pay")){
			isPay = this.getIntent().getBooleanExtra("is_pay", false);
		}
    	if(!isPay){
    		setCurrentTabIndex(0);
    	}else{
    		setCurrentTabIndex(1);
    	}
    	
		viewPager = (ViewPager)this.findViewById(R.id.vPager);
		LayoutInflater layoutInflater = getLayoutInflater();
		tabList.add(layoutInflater.inflate(R.layout.receive_pay_inner_list, null));
		tabList.add(layoutInflater.inflate(R.layout.receive_pay_inner_list, null));  

		viewPager.setAdapter(new TabPagerAdapter(tabList)); 
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());  
	}
	
	public void setCurrentTabIndex(int tabIndex){
		curentTabIndex = tabIndex;
	}
	
	/**
	 * Returns each filter widget to its default and queryMode to "1" without reloading; the clear
	 * button uses it alone, and resetAndReload adds a reload after it.
	 */
	private void resetFilters(){
		((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).setText("0");		
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("", "");
		((SearchDropDownView)menuView.findViewById(R.id.account_state)).setText("", "全部");
		((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.showStop)).setText("0");
		queryMode = "1";
	}
	
	@Override
	public void reLoad(){
		String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		
		if(StringUtil.isStringNotEmpty(saleStartDate) && StringUtil.isStringNotEmpty(saleEndDate)){
			// The dates are compared as strings, so this relies on a fixed format where text order
			// matches date order; equal start and end dates pass.
			if(saleStartDate.compareTo(saleEndDate) >= 1){
				alert("开始日期不能大于结束日期");
				return;
			}
		}

		totalAmtLoaded = false;
		// Only the active side is cleared; the other tab keeps its rows and page index until it is
		// reloaded.
		if(!isPay){
			curPageIndex_one = 1;
			listData_one.clear();
			if(adapter_one!=null){
				adapter_one.notifyDataSetChanged();
			}
		}else{
			curPageIndex_two = 1;
			listData_two.clear();
			if(adapter_two!=null){
				adapter_two.notifyDataSetChanged();
			}
		}
		
		AndroidUtil.hideSoftInputFromWindow(ReceivePayListActivity.this);
		// If a list request is still out, it is marked outdated: query below sends nothing while
		// isQuerying is set, and handle drops the late answer and queries again with the current
		// filters.
		if(isQuerying){
			queryOutdated = true;
		}
		query();
	}
	
	/**
	 * 设置标签页样式
	 */
	private void updateTabStyle(){
		if(isPay){
			((Button)findViewById(R.id.receive_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.pay_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			
			((TextView)menuView.findViewById(R.id.search_title)).setText("筛选供应商");
			menuView.findViewById(R.id.ll_sale_time).setVisibility(View.GONE);
			menuView.findViewById(R.id.account_state).setVisibility(View.GONE);

			((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).setText("");
			((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).setText("");
		}else{
			((Button)findViewById(R.id.receive_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.pay_btn)).setTextColor(getResources().getColor(R.color.black));
			((TextView)menuView.findViewById(R.id.search_title)).setText("筛选客户");
			
			menuView.findViewById(R.id.ll_sale_time).setVisibility(View.VISIBLE);
			if(UserLoginInfo.getInstances().getIsOpenAccountPeriod()){
				menuView.findViewById(R.id.account_state).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 重置并重新载入
	 */
	private void resetAndReload(){
		initTabState();
		resetFilters();
		reLoad();
	}
	
	@Override
	public void query(){
		try {
			String isIncludeOwe = ((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).getText();
			String accountState = ((SearchDropDownView)menuView.findViewById(R.id.account_state)).getSelectValue();
			
			String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
			
			startDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			endDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			String stateValue = ((SearchDropDownView)menuView.findViewById(R.id.account_state)).getSelectValue();
			String showStop = ((SearchDropDownView)menuView.findViewById(R.id.showStop)).getText();
			
			// An empty branch choice falls back to the user's own branch when the user is not on
			// the multi-branch system, which limits the list to that branch.
			if(StringUtil.isStringEmpty(branchId)){
				if(!UserLoginInfo.getInstances().getIsSysBranch()){
					branchId = UserLoginInfo.getInstances().getBranchId();
				}
			}

			// isQuerying blocks a second list request while one is outstanding. handle clears it
			// on both success and failure of the list action, so a request that never answers
			// leaves every later query skipped. A reload meanwhile sets queryOutdated, and handle
			// then drops that answer and queries again.
			if(!isQuerying){
			if(!isPay){
				// Type "1" asks for receivables and "2" for payables; each side sends its own page
				// index with the medium page size.
				financialManagementBusiness.queryReceivePayables(isIncludeOwe,branchId,queryMode,searchKeyword.trim(),"", "1","",
						curPageIndex_one,APPConstants.PageMiddleSize,accountState,startDate,endDate,stateValue,"",showStop);
			}else{
				financialManagementBusiness.queryReceivePayables(isIncludeOwe,branchId,queryMode,searchKeyword.trim(),"", "2","",
						curPageIndex_two,APPConstants.PageMiddleSize,accountState,startDate,endDate,stateValue,"",showStop);
			}	
				// queryPay records which side this request serves, so handle can spot a tab switch
				// that happened before the answer arrived.
				isQuerying = true;
				queryPay = isPay;
			}		
			// The SOB state request is sent even when the list request was skipped; its answer
			// goes through getSOBState.
			querySOBState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.query();
	}

	/**
	 * Stores the integer under PARAM_DATA of a SOB state answer in the inherited state field.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException{
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
	}
	
	@Override
	public int getLayout() { 
		return R.layout.receive_pay_list;
	}

	@Override
	public void handle(Object result, MessageType action) {
		try{
        if(result instanceof BusinessData){
        	BusinessData busiData = (BusinessData)result;
        	if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
        		if(FinanacialManagementBusiness.ACT_QueryReceivePayables.equals(busiData.getActionName())){
        		// Example: a receivable request is sent with queryPay false, then the user moves
        		// to the pay tab and isPay becomes true; the answer no longer matches, so it is
        		// dropped and page 1 of payables is requested instead.
        		if(queryPay != isPay || queryOutdated){
        			queryOutdated = false;
        			isQuerying = false;
        			query();
        			return;
        		}
        			
        		// The raw list is replaced by adapter-ready items under PARAM_DATA before addData
        		// reads it.
        		JSONArray itemArray = buildListItems(busiData); 
        		
        		busiData.getData().put(BusinessData.PARAM_DATA, itemArray);
        		addData(busiData,"");
        		
        		if(!totalAmtLoaded){
        				// buildListItems puts the same TotalAmt on every item, so the first item
        				// gives the side's total, written into that side's page; an empty list
        				// shows 0.
        				JSONArray totalAmtArray = busiData.getData().getJSONArray("Data");
        				if(totalAmtArray.length() > 0){
        					if(isPay){
        						double sumPay = StringUtil.strToDouble(totalAmtArray.getJSONObject(0).getString("TotalAmt"));
        						((TextView)tabList.get(1).findViewById(R.id.totalAmt)).setText(""+sumPay);
        					}else{
        						double sumReceive = StringUtil.strToDouble(totalAmtArray.getJSONObject(0).getString("TotalAmt"));
        						((TextView)tabList.get(0).findViewById(R.id.totalAmt)).setText(""+sumReceive);
        					}
        				}else{
        					if(isPay){
        						((TextView)tabList.get(1).findViewById(R.id.totalAmt)).setText("0");
        					}else{
        						((TextView)tabList.get(0).findViewById(R.id.totalAmt)).setText("0");
        					}
        				}
        			totalAmtLoaded = true;
        		}
        		
        		// A filter run from the open menu closes it once results arrive.
        		if(slidingMenu.isMenuShowing()){
        			slidingMenu.toggle();
        		}
        		isQuerying=false;
        		}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
        			getSOBState(busiData);
        		}
        	}else{ 
        		// On failure the list flag is always cleared, so a failed request never blocks
        		// later queries.
        		if(FinanacialManagementBusiness.ACT_QueryReceivePayables.equals(busiData.getActionName()))
        		isQuerying = false;
        		if(FinanacialManagementBusiness.ACT_QueryReceivePayables.equals(busiData.getActionName()) && (queryPay != isPay || queryOutdated)){
        			queryOutdated = false;
        			query();
        			return;
        		}
        		// A list timeout offers a retry; any other failure, including failures of other
        		// actions, shows the server message in a dialog.
        		if(FinanacialManagementBusiness.ACT_QueryReceivePayables.equals(busiData.getActionName()) && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
    				confirm(
    						getResources().getString(R.string.time_out_tip),
                    		"确定",
                    		"取消",
                    		new DialogInterface.OnClickListener() {
                    			@Override
                    			@Instrumented
                    			public void onClick(DialogInterface dialog, int which) {
                    				VdsAgent.onClick(this, dialog, which);
                    				// Retry brings back the list view of the side shown now and
                    				// calls onRefresh; cancel only does the tracking call.
                    				if(!isPay){
                    					mPullDownView_one.setVisibility(View.VISIBLE);
                                		llNoDataRoot_one.setVisibility(View.GONE);	
                    				}else{
                    					mPullDownView_two.setVisibility(View.VISIBLE);
                                		llNoDataRoot_two.setVisibility(View.GONE);	
                    				}
                    				onRefresh();
                    			}
                    		},
                    		new DialogInterface.OnClickListener(){
                    			@Override
                    			@Instrumented
                    			public void onClick(DialogInterface dialog, int which) {
                    				VdsAgent.onClick(this, dialog, which);
                    			}
                    		});
    			}else{
    				sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),
    						MessageType.SHOW_DIALOG);
    			}
        	}
        }
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps the server's lowercase fields to the keys the list adapter and detail screen use.
	 * Side-dependent fields take "payables" or "receivables" fields, so on the pay side CurAmt,
	 * Receivables and totalAmt all hold the item's payables. Id and BranchId are lowercased, and
	 * TotalAmt comes from the answer's shared "total" object.
	 */
	private JSONArray buildListItems(BusinessData busiData) throws JSONException{
		JSONArray jsonArray = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONArray("list");
		JSONArray itemArray = new JSONArray();
		
    	for(int i=0;i<jsonArray.length();i++){
    		JSONObject itemObj = new JSONObject();
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			
			itemObj.put("Type", BusiUtil.getValue(jsonObj,"type"));

			itemObj.put("TotalAmt", BusiUtil.getValue(busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONObject("total"),isPay?"payables":"receivables"));
			itemObj.put("Code", BusiUtil.getValue(jsonObj,"code"));
			itemObj.put("Id", BusiUtil.getValue(jsonObj,"id").toLowerCase());
			itemObj.put("CurAmt", BusiUtil.getValue(jsonObj,isPay?"payables":"receivables"));
			itemObj.put("Tel", BusiUtil.getValue(jsonObj,"tel"));
			itemObj.put("Receivables", BusiUtil.getValue(jsonObj,isPay?"payables":"receivables"));
			itemObj.put("LinkMan", BusiUtil.getValue(jsonObj,"linkman"));
			itemObj.put("RelateName", BusiUtil.getValue(jsonObj,"relatename"));
			itemObj.put("RelateId", BusiUtil.getValue(jsonObj,"relateid"));
			itemObj.put("TypeName", BusiUtil.getValue(jsonObj,"typename"));
			itemObj.put("Name", BusiUtil.getValue(jsonObj,"name"));
			itemObj.put("AccountPeriodState", BusiUtil.getValue(jsonObj, "accountperiodstate"));
			itemObj.put("IsStop", BusiUtil.getValue(jsonObj, "isstop"));
			itemObj.put("BranchId", BusiUtil.getValue(jsonObj, "branchid").toLowerCase());
			itemObj.put("IsShared", BusiUtil.getValue(jsonObj,"isshared"));

			itemObj.put("totalAmt", BusiUtil.getValue(jsonObj,isPay?"payables":"receivables"));
			itemObj.put("CountAmt",BusiUtil.getValue(jsonObj, "offsetArrears"));
			itemObj.put("FavAmt", BusiUtil.getValue(jsonObj,"totalfavamt"));
			itemObj.put("endBusiDate",BusiUtil.getValue(jsonObj,""));
			itemObj.put("startBusiDate",BusiUtil.getValue(jsonObj,""));       
			itemObj.put("TotalAmted",BusiUtil.getValue(jsonObj,isPay?"totalpaymentamted":"totalreceiveamted"));
			itemObj.put("AddAmt", BusiUtil.getValue(jsonObj,isPay?"totalpaymentamt":"totalreceiveamt"));
			itemObj.put("InitAmt", BusiUtil.getValue(jsonObj,"initamt"));
			itemObj.put("IsShared",BusiUtil.getValue(jsonObj,"isshared"));
			itemObj.put("pastamt",BusiUtil.getValue(jsonObj,"pastamt"));
	
    		itemArray.put(itemObj);
    	}
    	
    	return itemArray;
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		if(!isPay){
			return new ReceivePayListAdapter(this, listData_one);
		}else{
			return new ReceivePayListAdapter(this, listData_two);
		}
	}
	
	@Override
	public void initListItemKey(){
		if(!isPay){
			listItemKey_one.add(ReceivePayListAdapter.PARAM_Type);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_TypeName);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_Id);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_Code);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_Name);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_LinkMan);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_Tel);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_Receivables);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_ReceivablesStr);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_Payables);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_PayablesStr);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_RelateId);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_CurAmt);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_AccountPeriodState);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_IsStop);
			
			listItemKey_one.add("totalAmt");
			listItemKey_one.add("CountAmt");
			listItemKey_one.add("FavAmt");
			listItemKey_one.add("endBusiDate");
            listItemKey_one.add("IsShared");
			listItemKey_one.add("startBusiDate");
			listItemKey_one.add("TotalAmted");
			listItemKey_one.add("AddAmt");
			listItemKey_one.add("InitAmt");
			listItemKey_one.add("BranchId");
			listItemKey_one.add("pastamt");
			listItemKey_one.add("IsShared");
				
		}else{
			listItemKey_two.add(ReceivePayListAdapter.PARAM_Type);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_TypeName);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_Id);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_Code);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_Name);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_LinkMan);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_Tel);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_Receivables);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_ReceivablesStr);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_Payables);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_PayablesStr);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_CurAmt);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_RelateId);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_IsStop);
			
			listItemKey_two.add("totalAmt");
			listItemKey_two.add("pastamt");
			listItemKey_two.add("CountAmt");
			listItemKey_two.add("FavAmt");
			listItemKey_two.add("endBusiDate");
			listItemKey_two.add("IsShared");
			listItemKey_two.add("startBusiDate");
			listItemKey_two.add("TotalAmted");
			listItemKey_two.add("AddAmt");
			listItemKey_two.add("InitAmt");
			listItemKey_two.add("BranchId");
			listItemKey_two.add("IsShared");
	
		}
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
		VdsAgent.onItemClick(this, parent, view, location, id);
		Boolean IsOverdue = false;
		String detailInfo ;
		String contactId ;
		if(!isPay){
			// Positions at or past the end of the side's list are ignored and open nothing.
			if(location>=listData_one.size()){
				return;
			}
			contactId = BusiUtil.getValueFromMap(listData_one.get(location),
					ReceivePayListAdapter.PARAM_Id);
			
			detailInfo = StringUtil.mapToJsonString(listData_one.get(location));
			
			// Overdue status exists only for receivables: state "1" marks the account overdue, and
			// the HasOverdue extra is added only when it is true.
			IsOverdue = BusiUtil.getValueFromMap(listData_one.get(location), ReceivePayListAdapter.PARAM_AccountPeriodState).equals("1");
			BusiUtil.getValueFromMap(listData_one.get(location), ReceivePayListAdapter.PARAM_IsStop);
		}else{
			if(location>=listData_two.size()){
				return;
			}
			contactId = BusiUtil.getValueFromMap(listData_two.get(location),
					ReceivePayListAdapter.PARAM_Id);
			
			detailInfo = StringUtil.mapToJsonString(listData_two.get(location));
			BusiUtil.getValueFromMap(listData_two.get(location),
					ReceivePayListAdapter.PARAM_IsStop);
		}
		
		Intent intent = new Intent();
		intent.setAction(WiseActions.ReceiveDetailActivity_Action);
		intent.putExtra("is_pay", isPay);
		intent.putExtra("ContactId", contactId);
		intent.putExtra("DetailInfo", detailInfo);
		intent.putExtra("StartDate", startDate);
		intent.putExtra("EndDate", endDate);
		
		if(IsOverdue){
			intent.putExtra("HasOverdue", IsOverdue);
		}
		startActivity(intent);
	}
	
	@Override
	public void setNoData(boolean isNoData){
		if(isNoData){
			if(!isPay){
				mPullDownView_one.setVisibility(View.GONE);
        		llNoDataRoot_one.setVisibility(View.VISIBLE);	
			}else{
        		mPullDownView_two.setVisibility(View.GONE);
        		llNoDataRoot_two.setVisibility(View.VISIBLE);	
			}
    	}else{
    		if(!isPay){
    			mPullDownView_one.setVisibility(View.VISIBLE);
        		llNoDataRoot_one.setVisibility(View.GONE);	
    		}else{
        		mPullDownView_two.setVisibility(View.VISIBLE);
        		llNoDataRoot_two.setVisibility(View.GONE);	
    		}
    	}
	}
	
	/**
	 * Receives ViewPager page changes, whether from a swipe or from the tab buttons'
	 * setCurrentItem, and makes the selected page the active side.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int scrollState) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
	        case 0:
	        	// Without the view right the handler returns and leaves isPay and the tab index as
	        	// they were.
	        	if(!BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_VIEW)){
	        		AndroidUtil.showToastMessage(BaseActivity.baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					return;
				}
	        	isPay = false;
	        	setCurrentTabIndex(0);
	        	((SearchDropDownView)menuView.findViewById(R.id.showStop)).setLabel("显示停用客户");
	        	receiveSelectIcon.setVisibility(View.VISIBLE);
				paySelectIcon.setVisibility(View.GONE);
	        	// resetAndReload runs while isPay already names the new side, so the new side's
	        	// list is the one cleared and queried.
	        	resetAndReload();
	        	updateTabStyle();
	            break;
	        case 1:
	        	if(!BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_VIEW)){
	        		AndroidUtil.showToastMessage(BaseActivity.baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					return;
				}
	            isPay = true;
	            setCurrentTabIndex(1);
	            ((SearchDropDownView)menuView.findViewById(R.id.showStop)).setLabel("显示停用供应商");
	            receiveSelectIcon.setVisibility(View.GONE);
				paySelectIcon.setVisibility(View.VISIBLE);
	            resetAndReload();
	        	updateTabStyle();
	            break;
			}
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back closes an open filter menu first; only when the menu is closed does it go to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
			slidingMenu.toggle();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch(v.getId()){
			// Clear only resets the filter widgets; nothing is reloaded until finish is tapped.
			case R.id.clear_btn:
				//清除筛选中的选项
				resetFilters();
				break;
			case R.id.receive_btn:
				if(!BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_VIEW)){
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					break;
				}
				
				curentTabIndex = 0;
				isPay = false;
				receiveSelectIcon.setVisibility(View.VISIBLE);
				paySelectIcon.setVisibility(View.GONE);
				updateTabStyle();
				// The reset and reload for the new tab happen in onPageSelected when the page
				// actually changes.
				viewPager.setCurrentItem(curentTabIndex);
				break;
			case R.id.pay_btn:
				if(!BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_VIEW)){
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
					break;
				}
				
				curentTabIndex = 1;
				isPay = true;
				receiveSelectIcon.setVisibility(View.GONE);
				paySelectIcon.setVisibility(View.VISIBLE);
				updateTabStyle();
				viewPager.setCurrentItem(curentTabIndex);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Request code 2 returns a branch and 26 returns an account state, and the choice is
		// written into its filter widget. Any returned intent sets needRefresh so the following
		// onRestart does not reload; the picked value is used by the next query.
		if(intent != null){
			if(2 == requestCode){
				if(intent.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(
							intent.getStringExtra("Id"),intent.getStringExtra("Name"));
				}
			}else if(26 == requestCode){
				if(intent.hasExtra("Type")){
					((SearchDropDownView)menuView.findViewById(R.id.account_state)).setText(
							intent.getStringExtra("Type"),intent.getStringExtra("TypeStr"));
				}
			}
			
			needRefresh = true;
		}
	}

	
	/**
	 * Message what 10 comes from the accelerometer listener built in onCreate and opens the help
	 * page, unless a help page is already open.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 10:
					if(!BaseActivity.IsOpenHelpPage){
						shakeAction();
					}
					break;
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Listens to the accelerometer at normal rate while the screen is in front; onStop removes
		// the listener.
		if(sensorManager != null){
			sensorManager.registerListener(sensorEventListener,
				sensorManager
			.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null){
			//取消监听
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	/**
	 * Opens the help page for the receive/pay list module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Receive_Pay_List);
		startActivity(intent);
	}
}
