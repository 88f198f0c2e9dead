/*
 * Shows a paged list of receivables or payables, where isPay chooses the side, the page of a
 * two-page ViewPager, and which row list, adapter and page counter are used. Searches from the
 * title bar and filters from the sliding menu both go through reLoad, which checks the date range,
 * clears the current tab's rows and calls query. query sends at most one list request at a time
 * through FinanacialManagementBusiness, and handle receives the reply. A successful reply is
 * reshaped by buildReceivePayList into the row keys the adapter reads and appended with addData;
 * the first reply after a reload also fills the total bar. The queryPending and pendingSuperseded
 * flags work together to drop a reply made stale by a newer reLoad and send the query again.
 */
package com.obbedor.wise.seller.money.recivepay;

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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应收应付款列表
 */
public class ReceivePayListActivity extends BaseTabListActivity implements View.OnClickListener {
	
	/**
	 * Sends the list query; handle recognises its replies by the action name
	 * tenementBusiness.QueryReceivePayables.
	 */
	FinanacialManagementBusiness financeBusiness = null;
	SaleAndStorageBusiness saleStorageBusiness = null;
	private ViewPager viewPager;
	/**
	 * False means the receivables side: tab 0, rows in listData_one, query side "1". True means
	 * payables: tab 1, rows in listData_two, side "2". Every per-tab branch in this class keys off
	 * this flag.
	 */
	private boolean isPay=false;

	/**
	 * The sensor listener built in onCreate is given this handler. A message with what 10 opens
	 * the help page through shakeAction unless IsOpenHelpPage is set.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==10){
				if(!IsOpenHelpPage)
					shakeAction();
			}
		}
	};

	private TitleBarView titleBar = null;
	private View menuView = null;
	private ImageView receiveSelectIcon = null;
	private ImageView paySelectIcon = null;
	private String searchKeyword = "";
	private String queryType = "1"; // 1搜索查询 2筛选查询
	/**
	 * reLoad clears it and handle sets it after the first successful reply, so later pages of the
	 * same query do not rewrite the total.
	 */
	private boolean totalLoaded = false; //合计栏只获取一次
	/**
	 * Holds the dates read by the last query call. onItemClick passes these to the detail screen,
	 * so they can differ from the menu if its fields were edited without querying again.
	 */
	private String startDate="";
	private String endDate="";
	/**
	 * True from sending a list request until its reply, success or failure, reaches handle. While
	 * it is set, query sends no further list request.
	 */
	private boolean queryPending = false;

	/**
	 * Set when reLoad supersedes the pending list request: its response is dropped and the list
	 * queried again.
	 */
	private boolean pendingSuperseded = false;

	/**
	 * onActivityResult sets this whenever a result intent carries data, so the next onRestart
	 * skips its automatic reload once and keeps the picker choice instead of querying.
	 */
	private boolean resultReceived = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initViews();
		query();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		if(!resultReceived)
			reLoad();
		resultReceived = false;
	}
	
	private void initViews() {
		// Stores true under both IsReadReceivePay keys in shared preferences each time the screen
		// is built.
		BusiUtil.setSharedPreferencesValue(baseContext, APPConstants.IsReadReceivePayMenu, true);
		BusiUtil.setSharedPreferencesValue(baseContext, APPConstants.IsReadReceivePayBottom, true);
		slidingMenu = initSlidingMenu(R.layout.receive_pay_list_menu);
		menuView = slidingMenu.getMenu();
		
		financeBusiness = new FinanacialManagementBusiness(this);
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		
		receiveSelectIcon = (ImageView) findViewById(R.id.receive_select);
		paySelectIcon = (ImageView) findViewById(R.id.pay_select);

		// If the extra is absent, isPay stays false and the screen opens on receivables.
		if(getIntent().hasExtra("is_pay")){
			isPay = getIntent().getBooleanExtra("is_pay", false);
		}

		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("应收应付款");
		// The first tap opens the search box; a tap while the box is shown runs a keyword search
		// (queryType 1) with the typed value.
		titleBar.setBtnRightFirst(R.drawable.title_search_btn,
				v -> {
						if(titleBar.getSearchIsShow()) {
							searchKeyword = titleBar.getSearchValue();
							queryType = "1";
							reLoad();
						}else {
							titleBar.showSearchCondition(true,"名称、编号、联系人、电话");
						}
					}, "查询");
		// Search, Go and IME_NULL (hardware Enter) all run the same keyword search. Returning true
		// consumes the event for every action, including ones that do not search.
		titleBar.setOnEditorFinishEvent((TextView v, int actionId, KeyEvent event)
				-> {
						if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL||actionId==EditorInfo.IME_ACTION_GO) {
							searchKeyword = titleBar.getSearchValue();
							queryType = "1";
							reLoad();
						}
						return true;
					});
		
		// The add button matches the side being shown and appears only when the user has the
		// matching pay or receive permission.
		if(isPay && BusiUtil.getPermByMenuId(payMenuId,BusiUtil.PERM_PAY))
			titleBar.setBtnRightSecond(R.drawable.title_add_btn,
					this::onPayAddClick, "付款新增");

		if(!isPay && BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_REC))
			titleBar.setBtnRightSecond(R.drawable.title_add_btn,
					this::onReceiveAddClick, "收款新增");

		// Without view permission for the side, a toast is shown and finish() is called. finish()
		// does not return, so the filter button below is still set up.
		if(!isPay) {
			if(!BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_VIEW)){
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
				finish();
			}
			titleBar.setBtnRightThird(R.drawable.title_filter_btn,
					this::onCustomerFilterClick, "客户筛选");
		}else {
			if(!BusiUtil.getPermByMenuId(payMenuId,BusiUtil.PERM_VIEW)){
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
				finish();
			}
			titleBar.setBtnRightThird(R.drawable.title_filter_btn,
					this::onSupplierFilterClick,"供应商筛选");
		}

		// The branch filter is shown only when the product type is 1 and the user belongs to the
		// system branch. Whenever it is hidden, the overdraft row's divider line is hidden too.
		if(BusiUtil.getProductType() == 1){
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).showLine(false);
			}else
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
		}else {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).showLine(false);
		}
			
		ImageView receiveIcon = (ImageView) findViewById(R.id.receive_select);
		ImageView payIcon = (ImageView) findViewById(R.id.pay_select);
		
		// For the payables side, the selection icon moves to the pay tab and resetTabState runs
		// before updateTabView sets colours and menu fields.
		if(isPay){
			receiveIcon.setVisibility(View.GONE);
			payIcon.setVisibility(View.VISIBLE);
			resetTabState();
		}
		
        updateTabView();
    
        // Both the container and its button run onFinishClick. addStatesFromChildren lets the
        // container take on the button's pressed state.
        LinearLayout ll_finish_btn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
        ll_finish_btn.setOnClickListener(menuClickListener);
        ll_finish_btn.setAddStatesFromChildren(true);
		Button finish_btn = ((Button) menuView.findViewById(R.id.finish_btn));
		finish_btn.setOnClickListener(menuClickListener);
		
		View clear_btn = findViewById(R.id.clear_btn);
		clear_btn.setOnClickListener(this);
		
		Button receive_btn = ((Button) findViewById(R.id.receive_btn));
		receive_btn.setOnClickListener(this);
		
		Button pay_btn = ((Button) findViewById(R.id.pay_btn));
		pay_btn.setOnClickListener(this);
		
		
		((SearchDropDownView)menuView.findViewById(R.id.account_state)).setText("", "全部");
		
		if(!UserLoginInfo.getInstances().getIsOpenAccountPeriod()){
			menuView.findViewById(R.id.account_state).setVisibility(View.GONE);
		}
		
		if(getIntent().hasExtra("ShowOverdueAccount") && getIntent().getBooleanExtra("ShowOverdueAccount", false)){
			((SearchDropDownView)menuView.findViewById(R.id.account_state)).setText("1", "逾期未还");
		}
		hasNoReadReceivePay = false;
	}

	private View.OnClickListener menuClickListener = this::onFinishClick;
	
	/**
	 * Applying the filter menu switches to filter mode (queryType 2) and reloads. The menu itself
	 * is closed by handle after a successful reply.
	 */
	private void onFinishClick(View v){
		queryType = "2";
		reLoad();
	}

	/**
	 * If LoginActivity.IsCanEditData is false, only a toast is shown. If the server cannot be
	 * reached, a toast is shown, a CheckNetTask is started, and nothing opens. Otherwise the add
	 * screen opens with is_pay true.
	 */
	private void onPayAddClick(View v){
			if(!LoginActivity.IsCanEditData)
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
        	else {
				if(!JoyinWiseApplication.isServer_can_connection()){
					AndroidUtil.showToastMessage(baseContext,getString(R.string.notonline_can_not_pay),1);
					new CheckNetTask().execute("");
					return;
				}
				Intent intent = new Intent();
				intent.setAction(WiseActions.ReceivePayAdd_Action);
				intent.putExtra("is_pay", true);
				startActivity(intent);
			}
	}
	
	/**
	 * Same checks as onPayAddClick, with the receive message, and the add screen opens with is_pay
	 * false.
	 */
	private void onReceiveAddClick(View v){
			if(!LoginActivity.IsCanEditData)
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
			else {
				if(!JoyinWiseApplication.isServer_can_connection()){
					AndroidUtil.showToastMessage(baseContext,getString(R.string.notonline_can_not_receive),1);
					new CheckNetTask().execute("");
					return;
				}
				Intent intent = new Intent();
				intent.setAction(WiseActions.ReceivePayAdd_Action);
				intent.putExtra("is_pay", false);
				startActivity(intent);
			}
	}
	
	/**
	 * Customer and supplier filters open the same sliding menu; updateTabView changes its title
	 * and fields for each side.
	 */
	private void onCustomerFilterClick(View v){
		slidingMenu.showMenu();
	}
	
	private void onSupplierFilterClick(View v){
		slidingMenu.showMenu();
	}
	
	public void setCurrentTabIndex(int index){
		this.curentTabIndex = index;
	}
	
	/**
	 * Returns every filter field to its empty or "0" value and account state to 全部, and switches
	 * to search mode. searchKeyword is left as is, and nothing is reloaded, so callers that need
	 * fresh rows call reLoad afterwards, as resetAndReload does.
	 */
	private void resetFilters(){
		((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).setText("0");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("", "");
		((SearchDropDownView)menuView.findViewById(R.id.account_state)).setText("", "全部");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.showStop)).setText("0");
		queryType = "1";
	}

	@Override
	public void InitViewPager() {
		if(getIntent().hasExtra("is_pay")){
			isPay = getIntent().getBooleanExtra("is_pay", false);
		}
		
		if(!isPay)
			setCurrentTabIndex(0);
		else
			setCurrentTabIndex(1);
		
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater li = getLayoutInflater();
		tabList.add(li.inflate(R.layout.receive_pay_inner_list, null));
		tabList.add(li.inflate(R.layout.receive_pay_inner_list, null));	
		TabPagerAdapter tabPageAdapter = new TabPagerAdapter(tabList);
		viewPager.setAdapter(tabPageAdapter);
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	@Override
	public void reLoad() {
		String startDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String endDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		if(StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate)){
			if(startDate.compareTo(endDate) >= 1){
				alert(getString(R.string.date_tip));
				return;
			}
		}
		// Lets the next successful reply set the total bar again.
		totalLoaded = false;
		
		// Only the current tab's page counter and rows are reset; the other tab keeps its rows
		// until it is reloaded itself.
		if(!isPay){
			curPageIndex_one  = 1;
			listData_one.clear();
			if(adapter_one != null)
				adapter_one.notifyDataSetChanged();
		}else{
			curPageIndex_two  = 1;
			listData_two.clear();
			if(adapter_two != null)
				adapter_two.notifyDataSetChanged();
		}
		if(getCurrentFocus()!=null){
			AndroidUtil.hideSoftInput(this,getCurrentFocus());
		}
		// A request already in flight is not cancelled here. Marking it superseded makes handle
		// discard its reply and call query again. The query call below sends nothing while
		// queryPending is still true.
		if(queryPending){
			pendingSuperseded = true;
		}
		query();
	}

	private void updateTabView(){
	    // Payables hide the sale-date block and account state and clear both dates, so a hidden
	    // date range cannot narrow a payables query. Receivables show the date block, and show
	    // account state only when account periods are enabled.
	    if(isPay){
	    	((Button)findViewById(R.id.receive_btn)).setTextColor(getResources().getColor(R.color.black));
	    	((Button)findViewById(R.id.pay_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
	    	((TextView)menuView.findViewById(R.id.search_title)).setText("筛选供应商");
	    	menuView.findViewById(R.id.ll_sale_time).setVisibility(View.GONE);
	    	menuView.findViewById(R.id.account_state).setVisibility(View.GONE);
	    	((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
			((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
	    	
	    }else{
	    	((Button)findViewById(R.id.receive_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
	    	((Button)findViewById(R.id.pay_btn)).setTextColor(getResources().getColor(R.color.black));
	    	((TextView)menuView.findViewById(R.id.search_title)).setText("筛选客户");
	    	menuView.findViewById(R.id.ll_sale_time).setVisibility(View.VISIBLE);
			if(UserLoginInfo.getInstances().getIsOpenAccountPeriod())
				menuView.findViewById(R.id.account_state).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Page changes, from a swipe or from onClick's setCurrentItem, switch the side. Each case
	 * checks view permission first; without it only a toast is shown and isPay keeps its old
	 * value, while the pager stays on the new page. With permission, the showStop label, icons and
	 * tab colours follow the side, and resetAndReload clears tab state and filters before
	 * querying.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				if(!BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_VIEW)){
					AndroidUtil.showToastMessage(baseContext, getResources().getString(R.string.no_perm), 1);
				    return;
				}
				isPay = false;
				setCurrentTabIndex(0);
				((SearchDropDownView)menuView.findViewById(R.id.showStop)).setLabel("显示停用客户");
				receiveSelectIcon.setVisibility(View.VISIBLE);
				paySelectIcon.setVisibility(View.GONE);
				resetAndReload();
		    	updateTabView();
				break;
			case 1:
				if(!BusiUtil.getPermByMenuId(payMenuId,BusiUtil.PERM_VIEW)){
					AndroidUtil.showToastMessage(baseContext, getResources().getString(R.string.no_perm), 1);
					return;
				}
				isPay = true;
				setCurrentTabIndex(1);
				((SearchDropDownView)menuView.findViewById(R.id.showStop)).setLabel("显示停用供应商");
				receiveSelectIcon.setVisibility(View.GONE);
				paySelectIcon.setVisibility(View.VISIBLE);
				resetAndReload();
		    	updateTabView();
				break;
			}
		}
	}
	
	/**
	 * The order matters: filters are cleared before reLoad reads the date fields and before query
	 * reads the rest of the menu.
	 */
	private void resetAndReload(){
		resetTabState();
		resetFilters();
		reLoad();
	}
	
	@Override
	public void query() {
		try {
			// Every filter is read from the menu at send time, so a request reflects the fields as
			// they are now, not as they were when applied.
			String isOverdueAccount = ((SearchDropDownView)menuView.findViewById(R.id.show_no_overdraft)).getText();
			String accountState = ((SearchDropDownView)menuView.findViewById(R.id.account_state)).getSelectValue();
			String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();

			startDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			endDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			String state = ((SearchDropDownView)menuView.findViewById(R.id.account_state)).getSelectValue();
			String showStop = ((SearchDropDownView)menuView.findViewById(R.id.showStop)).getText();

			// For a user outside the system branch, a blank branch filter is replaced by the
			// user's own branch id.
			if(StringUtil.isStringEmpty(branchId) && !UserLoginInfo.getInstances().getIsSysBranch()){
				branchId = UserLoginInfo.getInstances().getBranchId();
			}

			// Each side sends its own page counter, with page size APPConstants.PageMiddleSize.
			// Side "1" feeds listData_one and side "2" feeds listData_two.
			if(!queryPending){
				if(!isPay)
				financeBusiness.queryReceivePayables(isOverdueAccount, branchId, queryType, searchKeyword.trim(), "", "1", "",
						curPageIndex_one, APPConstants.PageMiddleSize, accountState, startDate, endDate, state, "",showStop);
				else
					financeBusiness.queryReceivePayables(isOverdueAccount, branchId, queryType, searchKeyword.trim(), "", "2", "",
						curPageIndex_two, APPConstants.PageMiddleSize, accountState, startDate, endDate,state, "",showStop);

				queryPending = true;
			}

			// querySOBState runs on every call, even when the list request was skipped because one
			// is still pending.
			querySOBState();

		} catch (JSONException e) {
			// If the send throws before queryPending is set, the flag stays false, so a later
			// query can try again.
			e.printStackTrace();
		}
		super.query();
	}
	
	/**
	 * Copies the integer under PARAM_DATA of the reply into the base class field state. org.json's
	 * getInt throws JSONException if the value is missing or not numeric.
	 */
	public void getSOBState(BusinessData data)throws JSONException{
		state = data.getData().getInt(BusinessData.PARAM_DATA);
	}
	
	@Override
	public int getLayout() {
		return R.layout.receive_pay_list;
	}

	/**
	 * Retry choice after a timeout: the current tab's list is shown again in place of the no-data
	 * panel, and onRefresh runs.
	 */
	private DialogInterface.OnClickListener timeoutConfirmListener = (DialogInterface dialog, int which)-> {
			if(!isPay){
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			}else{
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}
			onRefresh();
		};

	@Override
	public void handle(Object result,MessageType msgType) {
		try{
			if(result instanceof BusinessData){
				BusinessData data = (BusinessData)result;
				// This check comes before the success check, so a superseded reply is dropped
				// whether it succeeded or failed. Both flags are cleared, and query sends a fresh
				// request built from the current filters and page counter.
				if("tenementBusiness.QueryReceivePayables".equals(data.getActionName()) && pendingSuperseded){
					pendingSuperseded = false;
					queryPending = false;
					query();
					return;
				}
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if("tenementBusiness.QueryReceivePayables".equals(data.getActionName())){
						// The raw reply under PARAM_DATA is replaced by the flattened rows before
						// addData reads it.
						data.getData().put(BusinessData.PARAM_DATA, buildReceivePayList(data));
						addData(data, "");
						// Only the first successful reply after reLoad sets the total. For
						// example, a first element with TotalAmt "1234.5" is parsed by strToDouble
						// and shown as "1234.5"; an empty array shows "0". The value goes to the
						// total view of the current side's page.
						if(!totalLoaded){
						    JSONArray array = data.getData().getJSONArray("Data");
						    if(array.length()>0){
						    	if(isPay){
						    		double totalAmt = StringUtil.strToDouble(array.getJSONObject(0).getString("TotalAmt"));
							    	((TextView)tabList.get(1).findViewById(R.id.totalAmt)).setText(totalAmt+ "");
						    	}else{
						    		double totalAmt = StringUtil.strToDouble(array.getJSONObject(0).getString("TotalAmt"));
							    	((TextView)tabList.get(0).findViewById(R.id.totalAmt)).setText(totalAmt+ "");
						    	}
						    }else{
						    	if(isPay){
						    		((TextView)tabList.get(1).findViewById(R.id.totalAmt)).setText(0+ "");
						    	}else{
						    		((TextView)tabList.get(0).findViewById(R.id.totalAmt)).setText(0+ "");
						    	}
						    }
						    totalLoaded = true;
						}
						// Closing an open filter menu here returns the user to the list once
						// filtered results arrive.
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();

						queryPending = false;
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())) {
						getSOBState(data);
					}
				}else{
					// Any failed list reply frees the request slot. A list timeout code opens a
					// retry dialog; any other failure, list or not, shows the server's RP_Message
					// in a dialog.
					if("tenementBusiness.QueryReceivePayables".equals(data.getActionName()))
						queryPending = false;
					if("tenementBusiness.QueryReceivePayables".equals(data.getActionName())
							&& BusinessData.TimeOutCode.equals(data.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip),"确定","取消",timeoutConfirmListener,ReceivePayListActivity::onTimeoutCancel);
					}else
						sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The cancel button does nothing, leaving the list and no-data views as they are.
	 */
	private static void onTimeoutCancel(DialogInterface dialog, int which) {
		
	}
	
	/**把后台读取到的数据转换为列表数据
	 * @param data
	 * @throws JSONException
	 */
	private JSONArray buildReceivePayList(BusinessData data)throws JSONException{
		// Each server row with lowercase keys becomes a row with the adapter's keys.
		// Side-dependent fields read payables when isPay is true and receivables otherwise, so in
		// a payables reply CurAmt, Receivables and totalAmt all hold the row's payables value.
		JSONArray originList = data.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONArray("list");
		JSONArray listData = new JSONArray();
		int listSize = originList.length();
        for(int i=0; i<listSize; i++){
        	JSONObject item = new JSONObject();
        	JSONObject originItem = (JSONObject)originList.getJSONObject(i);
			item.put("Type", BusiUtil.getValue(originItem, "type"));
			// TotalAmt comes from the reply's total object, not from the row, so every row carries
			// the same grand total for the side.
			item.put("TotalAmt", BusiUtil.getValue(data.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONObject("total"), (isPay?"payables":"receivables")));
			item.put("Code", BusiUtil.getValue(originItem, "code"));
			// Id and BranchId are stored lowercased, whatever case the server sent.
			item.put("Id", BusiUtil.getValue(originItem, "id").toLowerCase());
			item.put("CurAmt", BusiUtil.getValue(originItem, (isPay?"payables":"receivables")));
			item.put("Tel", BusiUtil.getValue(originItem, "tel"));
			item.put("Receivables", BusiUtil.getValue(originItem, (isPay?"payables":"receivables")));
			item.put("LinkMan", BusiUtil.getValue(originItem, "linkman"));
			item.put("RelateName", BusiUtil.getValue(originItem, "relatename"));
			item.put("RelateId", BusiUtil.getValue(originItem, "relateid"));
			item.put("TypeName", BusiUtil.getValue(originItem, "typename"));
			item.put("Name", BusiUtil.getValue(originItem, "name"));
			item.put("AccountPeriodState", BusiUtil.getValue(originItem, "accountperiodstate"));
			item.put("IsStop", BusiUtil.getValue(originItem, "isstop"));
			item.put("BranchId", BusiUtil.getValue(originItem, "branchid").toLowerCase());
			item.put("IsShared", BusiUtil.getValue(originItem, "isshared"));
			item.put("totalAmt", BusiUtil.getValue(originItem, (isPay?"payables":"receivables")));
			item.put("CountAmt", BusiUtil.getValue(originItem, "offsetArrears"));
			item.put("FavAmt", BusiUtil.getValue(originItem, "totalfavamt"));
			item.put("endBusiDate", BusiUtil.getValue(originItem, ""));
			item.put("startBusiDate", BusiUtil.getValue(originItem, ""));
			// Amounts already settled and amounts added are read from the payment fields for
			// payables and from the receive fields for receivables.
			item.put("TotalAmted", BusiUtil.getValue(originItem, (isPay?"totalpaymentamted":"totalreceiveamted")));
			item.put("AddAmt", BusiUtil.getValue(originItem, (isPay?"totalpaymentamt":"totalreceiveamt")));
			item.put("InitAmt", BusiUtil.getValue(originItem, "initamt"));
			item.put("IsShared", BusiUtil.getValue(originItem, "isshared"));
			item.put("pastamt", BusiUtil.getValue(originItem, "pastamt"));
			listData.put(item);
        }
		return listData;
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The adapter is built over the current side's row list, so isPay must already match the
		// side being shown when this is called.
		ReceivePayListAdapter adapter = null;
		if(!isPay){
			adapter = new ReceivePayListAdapter(this, listData_one);
		}else{
			adapter = new ReceivePayListAdapter(this, listData_two);
		}
        return adapter;
	}

	@Override
	public void initListItemKey() {
		// Registers the keys kept for each row of the current side. The receivables list also
		// keeps AccountPeriodState, which onItemClick reads; the payables list does not.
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
			listItemKey_one.add(ReceivePayListAdapter.PARAM_TotalAmt);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_CountAmt);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_FavAmt);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_endBusiDate);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_IsShared);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_startBusiDate);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_TotalAmted);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_AddAmt);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_InitAmt);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_BranchId);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_Pastamt);
			listItemKey_one.add(ReceivePayListAdapter.PARAM_IsShared);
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
			listItemKey_two.add(ReceivePayListAdapter.PARAM_TotalAmt);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_Pastamt);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_CountAmt);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_FavAmt);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_endBusiDate);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_IsShared);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_startBusiDate);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_TotalAmted);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_AddAmt);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_InitAmt);
			listItemKey_two.add(ReceivePayListAdapter.PARAM_BranchId);
		}
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reports the click to the GrowingIO agent before handling it.
		VdsAgent.onItemClick(this, parent, view, position, id);
		String relatedId = "";
		String detailInfo = "";
		Boolean hasOverdraft = false;
		if(!isPay){
			// Positions at or past the current side's row count are ignored.
			if(position < listData_one.size()){
				relatedId = BusiUtil.getValueFromMap(listData_one.get(position),ReceivePayListAdapter.PARAM_Id);
				detailInfo = StringUtil.mapToJsonString(listData_one.get(position));
				// Only receivables rows set the overdue flag, when AccountPeriodState equals "1".
				// HasOverdue is added to the intent only when the flag is true.
				hasOverdraft = BusiUtil.getValueFromMap(listData_one.get(position),ReceivePayListAdapter.PARAM_AccountPeriodState).equals("1");
				BusiUtil.getValueFromMap(listData_one.get(position),ReceivePayListAdapter.PARAM_IsStop);
			}else{
				return;
			}
		}else{
			if(position < listData_two.size()){
				relatedId = BusiUtil.getValueFromMap(listData_two.get(position),ReceivePayListAdapter.PARAM_Id);
				detailInfo = StringUtil.mapToJsonString(listData_two.get(position));
				BusiUtil.getValueFromMap(listData_two.get(position),ReceivePayListAdapter.PARAM_IsStop);
			}else{
				return;
			}
		}

		// Opens the detail screen for the row's contact id, passing the whole row as JSON and the
		// dates of the last query.
		Intent intent = new Intent();
		intent.setAction(WiseActions.ReceiveDetailActivity_Action);
		intent.putExtra("is_pay", isPay);
		intent.putExtra("ContactId", relatedId);
		intent.putExtra("DetailInfo", detailInfo);
		intent.putExtra("StartDate", startDate);
		intent.putExtra("EndDate", endDate);
		if(hasOverdraft)
			intent.putExtra("HasOverdue", hasOverdraft);
		startActivity(intent);
	}
	
	@Override
	public void setNoData(boolean no_data){
		// Swaps the current tab's list and its no-data panel; the other tab is left untouched.
		if(no_data){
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open filter menu instead of leaving the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
	        if(slidingMenu.isMenuShowing()){
	        	slidingMenu.toggle(); 
	        	return true;
	        }
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		// Tab buttons check view permission, then set the side, icons and colours, and move the
		// pager. If the page changes, onPageSelected then resets filters and reloads. Clear only
		// resets the filter fields and does not query.
		VdsAgent.onClick(this, view);
		int id = view.getId();
		if(id == R.id.receive_btn){
			if(!BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_VIEW)){
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
				return;
			}
			curentTabIndex=0;
			isPay=false;
			receiveSelectIcon.setVisibility(View.VISIBLE);
			paySelectIcon.setVisibility(View.GONE);
			updateTabView();
			viewPager.setCurrentItem(curentTabIndex);
		}else if(id == R.id.pay_btn){
			if(!BusiUtil.getPermByMenuId(payMenuId,BusiUtil.PERM_VIEW)){
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
				return;
			}
			curentTabIndex=1;
			isPay=true;
			receiveSelectIcon.setVisibility(View.GONE);
			paySelectIcon.setVisibility(View.VISIBLE);
			updateTabView();
			viewPager.setCurrentItem(curentTabIndex);
		}else if(id == R.id.clear_btn){
			resetFilters();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only results that carry data are handled. Request code 2 fills the branch filter from Id
		// and Name, and 26 fills account state from Type and TypeStr. Neither queries; the choice
		// takes effect when the filter menu's finish control is used.
		if(data != null){
			if (2 == requestCode) {
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if(26 == requestCode){
				if(data.hasExtra("Type"))
					((SearchDropDownView)menuView.findViewById(R.id.account_state)).setText(data.getStringExtra("Type"), data.getStringExtra("TypeStr"));
			}

			resultReceived = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When sensorManager is null, no accelerometer listener is registered, so shaking has no
		// effect.
		if(sensorManager != null)
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering in onStop pairs with the registration in onResume, so no shake events are
		// received while the screen is stopped.
		if(sensorManager!=null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	public void shakeAction(){
		// Opens the help page with the module id for this receive/pay list.
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Receive_Pay_List);
		startActivity(intent);
	}
}
