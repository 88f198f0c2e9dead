/*
 * Shows a paged, sortable list of purchase orders with a keyword box, a sort bar and a sliding
 * filter menu. onCreate builds the business objects, views, title bar and listeners in that order,
 * then calls query. query reads every filter from the menu views and sends one list request
 * through buyOrderBusiness. Replies arrive later in handle, which picks a branch by action name:
 * fill the list, open the add screen, reload after a removal, or show or hide the audit-state
 * filter. Flags such as searchKey, the sort fields, pendingAdd, fromPush and showPushTip carry
 * state between these callbacks, and a shake reaches the help page through the handler.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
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
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.PurchasedOrderListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleListDataAdapter;
import com.obbedor.wise.seller.business.BuyOrderBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedOrderList extends BaseListActivity {
	private String tag = "PurchasedOrderList";
	private BuyOrderBusiness buyOrderBusiness = null;
	CommonBusiness commonBusiness = null;
	/**
	 * Static, so every instance shares it; set true when the write-back toggle leaves "0", false
	 * when it returns to "0", and reset in onCreate.
	 */
	public static  boolean hasSelectShowClosedButton = false;
	/**
	 * Keyword passed (trimmed) to the list query. It changes only on an explicit search, a scan, a
	 * barcode result, or when the box is emptied, so typing alone does not alter it.
	 */
	private String searchKey  = "";
	private String[] rankStates; // 排序规则
	/**
	 * Starts as "desc", so the first query sorts by BuyDate descending; query uses the first
	 * non-empty value among sortOrder, rankBuyNo, rankSupplier and rankAmount.
	 */
	private String sortOrder="desc";
	private String rankBuyNo;
	private String rankSupplier;
	private String rankAmount;
	private TitleBarView titleBar;
	/**
	 * Read from the "PurchasedBarCode" intent extra and prefilled into the search box before the
	 * first query.
	 */
	String barCode ="";
	/**
	 * Content view of the sliding menu that holds the filter fields; assigned in initView and read
	 * by reLoad, query and clearFilters, so it must be set before query runs.
	 */
	private View menuView = null;
	/**
	 * Set when the activity starts with a "PushType" extra; query uses it once to force audit
	 * state "0", then clears it.
	 */
	private boolean fromPush = false;
	/**
	 * When true, the next empty result shows a one-time toast in setNoData and is then cleared.
	 */
	private boolean showPushTip = false;
	/**
	 * Tells handle that the next account-set state reply should open the add screen instead of
	 * only storing the state; cleared after that reply or on any failed reply.
	 */
	private boolean pendingAdd = false;
	// 重新加载
	private View.OnClickListener reloadListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			reLoad();
		}
	};
	public EditText et_key;
	
	@Override
	protected void onResume(){
    	super.onResume(); 
    	
    	// Registration is skipped while sensorManager is null; each registration is paired with
    	// the unregister in onStop.
    	if (sensorManager != null){
    		sensorManager.registerListener(sensorEventListener,
    				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
    				SensorManager.SENSOR_DELAY_NORMAL);
    	}
    	
    	initOfflineView();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener gets this activity's handler, so shake events arrive as message 10 in
		// handleMessage below.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initComponents(); 
		hasSelectShowClosedButton = false;
		barCode = this.getIntent().getStringExtra("PurchasedBarCode");
		// Runs after initComponents because query reads the menu views that initView creates.
		query();
	}
	@Override
	public void reLoad(){
		// Removes focus from the search box before the filter values are read.
		et_key.clearFocus(); 

		String startDate=((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String endDate=((SearchDropDownView)menuView.findViewById(R.id.create_end_date)).getText();
		
		// Strings are compared, so the order check works for dates in one fixed-width format; a
		// start that sorts after the end gives a positive result and an alert, and equal dates
		// give 0 and pass.
		if(StringUtil.isStringNotEmpty(startDate)
				&&StringUtil.isStringNotEmpty(endDate)
				&&startDate.compareTo(endDate)>=1)
		{
			alert("制单开始日期不能大于制单结束日期");
			// Clears isSearching so a rejected search does not block the next search action.
			isSearching = false;
		}else
		{
			// The business-date range gets the same check, but only after the creation-date range
			// passes.
			String buyStartDate=((SearchDropDownView)menuView.findViewById(R.id.buy_order_start_date)).getText();
			String buyEndDate = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_end_date)).getText();
			if(StringUtil.isStringNotEmpty(buyStartDate)
					&&StringUtil.isStringNotEmpty(buyEndDate)
					&&buyStartDate.compareTo(buyEndDate)>=1)
			{
				alert("业务开始日期不能大于业务结束日期");
				isSearching = false;
			}else
				super.reLoad();
		}
	}
	
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		// A user without view permission for this menu gets a toast and the activity is finished.
		if(!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
		}
		// Only launches carrying a "PushType" extra go through the online-mode and
		// editable-account-set checks that decide showPushTip.
		if(this.getIntent().hasExtra("PushType")){
			fromPush = true;
			if (!BusiUtil.isOnlinePattern()){
				AndroidUtil.showToast("当前为兼容模式，数据可能不准确");
				showPushTip = false;
			}else{
				showPushTip = true;
			}
			if (!LoginActivity.IsCanEditData){
				alert("当前是已结存账套，无法准确查看消息。", "您可以切换至最新账套，并手动前往对应页面查看。", "友情提醒", "确认", null, 1);
				showPushTip = false;
			}else{
				showPushTip = true;
			}
		}
		
		// Page size matches the PageMinSize that query passes to the list request.
		nowPageSize = APPConstants.PageMinSize;
		// The sliding menu is inflated from its own layout; its menu view is kept so filters can
		// be read without opening the menu.
		slidingMenu = initSlidingMenu(R.layout.purchased_order_list_menu);
		menuView = slidingMenu.getMenu();
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		et_key   = (EditText)findViewById(R.id.search_key);
		
		SearchDropDownView writeBack=(SearchDropDownView)findViewById(R.id.write_back_search);
		
	}
	
	private void initBusiness(){
		buyOrderBusiness = new BuyOrderBusiness(PurchasedOrderList.this);
		commonBusiness = new CommonBusiness(PurchasedOrderList.this);
	}
	
	private void initTitleBar(){
		// Asks for the account-set state at once; with pendingAdd still false, handle only stores
		// the reply.
		querySOBState();
		titleBar.setBtnRightSecond(R.drawable.title_filter_btn,
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Hides the keyboard before sliding the filter menu open so the keyboard
						// does not cover it.
						et_key.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
						slidingMenu.showMenu();
					}
				},"进货订单搜索"); //筛选按钮，打开搜索菜单
		

		// The add button exists only with add permission; tapping it sets pendingAdd and queries
		// the state again, so the add screen opens from getSOBState once the reply arrives.
		if(BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_ADD)){
		titleBar.setBtnRightFirst(R.drawable.title_add_btn,	//主题栏右侧第一个按钮
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						if(!LoginActivity.IsCanEditData)
							AndroidUtil.showToastMessage(PurchasedOrderList.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT); 
						else
						{
							pendingAdd = true;
							querySOBState();
						}
					}
		},"新增进货订单");
		}
		
		titleBar.setTitle("进货订单历史"); //设置当前activity的标题
		// initListeners has not run yet, so this setText does not fire the text watcher and does
		// not trigger a reload.
		et_key.setText(barCode);

		if(StringUtil.isStringNotEmpty(barCode)){
			// Copying the barcode into searchKey makes the first query filter by it, and the scan
			// button gives way to the clear button.
			searchKey   = et_key.getText().toString();
			findViewById(R.id.btn_bar).setVisibility(View.GONE);
			findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
		}
	}
	
	private void initListeners(){
		
		LinearLayout ll_finish_btn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(reloadListener);
		ll_finish_btn.setAddStatesFromChildren(true);

		((Button)menuView.findViewById(R.id.finish_btn))
				.setOnClickListener(reloadListener);
		
		final LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
		llSearch.setAddStatesFromChildren(true);
		
		final SelectRank selectRank = (SelectRank)findViewById(R.id.select_rank);
		selectRank.setPurchaseTxt();
		
		// Outside online mode, the sort bar entry at index 2 is hidden.
		if(!BusiUtil.isOnlinePattern()){
			selectRank.setViewGone(2);
		}
		
		selectRank.setrank(new SelectRank.Rank() {
			@Override
			public void rankBy() {
				// The state array has four entries, read as date order, order number, supplier and
				// amount; query sorts by the first non-empty one.
				rankStates = selectRank.getstate();
				sortOrder = rankStates[0];
				rankBuyNo = rankStates[1];
				rankSupplier = rankStates[2];
				rankAmount = rankStates[3];
				reLoad();
			}
		});
		// Swaps the sort bar for the search row and requests focus and the soft keyboard so typing
		// can start at once.
		findViewById(R.id.ll_search_rank).setOnClickListener(
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						selectRank.setVisibility(View.GONE);
						llSearch.setVisibility(View.VISIBLE);
						
				        et_key.setFocusable(true);
				        et_key.setFocusableInTouchMode(true);
				        et_key.requestFocus();
				        
						AndroidUtil.showSoftInputFromWindow(PurchasedOrderList.this);
					}
				});
		
		// Swaps back to the sort bar and hides the keyboard.
		findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				selectRank.setVisibility(View.VISIBLE);
				llSearch.setVisibility(View.GONE);
				AndroidUtil.hideSoftInputFromWindow(PurchasedOrderList.this);
			}
		});
		
		findViewById(R.id.btn_clear).setOnClickListener(
		new View.OnClickListener(){
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Emptying the box fires the text watcher, which clears searchKey and reloads.
				et_key.setText("");
			}
		});
		
		
		findViewById(R.id.btn_bar).setOnClickListener(
		new View.OnClickListener(){
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Request code 10 marks the scan result handled in onActivityResult.
				Intent scan = new Intent(WiseActions.Scan_Action);
				scan.putExtra("ScanHint", "请扫描 单据编号");
				scan.putExtra("Searchkey",true);
				startActivityForResult(scan, 10);
			}
		});
		
		et_key.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty box clears searchKey and reloads at once; a non-empty box only swaps
				// buttons, and the search waits for an editor action.
				if(StringUtil.isStringEmpty(et_key.getText().toString())){
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
					searchKey = ""; 
					reLoad();
				}
				else
				{
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
					findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { 
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
 
				
			}});
		 
		 
		et_key.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
			         
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// Accepts the search and go actions, or action id 0, which is the id a plain Enter
				// key reports. isSearching keeps repeated actions from sending overlapping queries
				// until a reply or a failed date check clears it. Returning false lets default
				// handling continue.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId==KeyEvent.KEYCODE_UNKNOWN || actionId == EditorInfo.IME_ACTION_GO) {

					if(!isSearching){
						isSearching = true;
						searchKey   = et_key.getText().toString();
						reLoad();
					}
				}
				return false;
			}});

		findViewById(R.id.clear_btn).setOnClickListener(
				new View.OnClickListener(){@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					clearFilters();
				}});
		
		final SearchDropDownView view=(SearchDropDownView)findViewById(R.id.write_back_search);
		
		view.findViewById(R.id.state_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The view's own click handler toggles the value first, so getText returns the new
				// state.
				view.onClick(v);
				if(view.getText().equals("0"))
				{
					// With voided orders hidden, an audit filter of "3" is cleared; this mirrors
					// request 107, where picking "3" switches write-back to "1".
					SearchDropDownView view2 = (SearchDropDownView)menuView.findViewById(R.id.audit_state); 
					if(view2.getSelectValue().equals("3"))
						view2.setText("");
					hasSelectShowClosedButton = false;
				}else
				{
					hasSelectShowClosedButton = true;
				}
			}
		});
		
		view.setVisibility(View.VISIBLE);
		// The label is changed for product types other than 0 and 51.
		if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51)
			view.setLabel("显示已作废订单");
	}
	
	private void initComponents(){
		// Order matters: business objects exist before the title bar queries state, and initView
		// assigns titleBar, et_key and menuView before the later steps use them.
		initBusiness();
		initView();
		initTitleBar();
		initListeners();
	}
	
	/**
	 * Resets every menu filter, with write-back set to "0"; it does not reload, so the new values
	 * apply on the next reLoad.
	 */
	private void clearFilters(){
 
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText(""); 
		((SearchDropDownView)menuView.findViewById(R.id.create_end_date)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.buy_order_start_date)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.buy_order_end_date)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(""); 
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
		((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setText("");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onActivityResult(int requestCode, int resultcode, Intent data) {
		
 
		// Request 130 is used for both the detail and add screens; result 1 from either one
		// reloads the list.
		if(requestCode == 130 && resultcode == 1){
			reLoad();
		}
		
		if (data != null) {
			// Result 222 is handled before the request code is checked: the returned barcode
			// becomes the keyword and the list reloads.
			if(resultcode==222)
			{
				String barCode=data.getStringExtra("Barcode");
				et_key.setText(barCode);
				searchKey = et_key.getText().toString();
				reLoad();
			}
			else{
				// Scan result from request 10 replaces the keyword and reloads.
				if (10 == requestCode) {
					if(resultcode == RESULT_OK){
						String scanResult = data.getStringExtra("SCAN_RESULT");
						et_key.setText(scanResult);
						searchKey   = et_key.getText().toString();
						reLoad();
					}
				}else if(4 == requestCode){
					if(data.hasExtra("Id")){ 
						((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"), data
								.getStringExtra("Name"));
					}
				}else if(5 == requestCode){
					if(data.hasExtra("Id")){
						((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"), data
								.getStringExtra("Name"));
					}
				}else if(107 == requestCode)
				{
					if(data!=null)
					{
						// Picking audit state "3" turns the write-back toggle to "1" before the
						// audit filter is set.
						if(data.getStringExtra("Id").equals("3")){
			        		((SearchDropDownView)findViewById(R.id.write_back_search)).setText("1");
			        	}
			        	((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setText(
								data.getStringExtra("Id"),
								data.getStringExtra("Name"));
					}
				}
			}
		}
	}

	@Override
	public int getLayout() { 
		return R.layout.purchased_order_list;
	}

	@Override
	public void query() {
		try { 
			
			 
			// Write-back and the dates use the displayed text, while users and audit state use
			// their selected ids.
			String writeBack  = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
			String startDate  = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
			String endDate    = ((SearchDropDownView)menuView.findViewById(R.id.create_end_date)).getText();
			String buyStartDate    = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_start_date)).getText();
			String buyEndDate = ((SearchDropDownView)menuView.findViewById(R.id.buy_order_end_date)).getText();
			String createUser = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			String operUser   = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
			String state      = ((SearchDropDownView)menuView.findViewById(R.id.audit_state)).getSelectValue();
			String sortName = "";
			String rankType = "";
			// Example: with sortOrder "desc" the request sorts by BuyDate, and the other rank
			// fields are ignored while sortOrder is non-empty.
			if(StringUtil.isStringNotEmpty(sortOrder)){
				sortName = "BuyDate";
				rankType = sortOrder;
			}else if(StringUtil.isStringNotEmpty(rankBuyNo)){
				sortName = "BuyNo";
				rankType = rankBuyNo; 
			}else if(StringUtil.isStringNotEmpty(rankSupplier)){
				sortName = "SupplierName";
				rankType = rankSupplier;
			}else if(StringUtil.isStringNotEmpty(rankAmount)){
				sortName = "FAReceAmt";
				rankType = rankAmount;
			}
				
			// A push launch forces the audit filter to id "0" with its label once, so later
			// queries use whatever the user picks.
			if (fromPush){
				state = "0";
				((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setText("未审核");
				((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setRelateId("0");
				fromPush = false;
			}
			
			// For product type 1, audit state "1" is sent as "4".
			if(BusiUtil.getProductType() == 1 && state.equals("1"))
				state = "4";
			// Page index and size come from the list base class; the second and eleventh arguments
			// are fixed as "0" and "".
			buyOrderBusiness.queryBuyOrderList(state,"0",writeBack,searchKey.trim(),startDate,endDate,buyStartDate,buyEndDate,createUser,operUser,"",curPageIndex,APPConstants.PageMinSize,sortName,rankType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The base query runs after the request has been issued.
		super.query();
	}
	
	@Override
	public void handle(Object result, MessageType type) {
		try {
			if(result instanceof BusinessData){
				BusinessData _result = (BusinessData)result;
				// Only successful replies reach the action-name branches; every failed reply goes
				// to the else block below.
				if(_result.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if ("ACT_BuyOrder_QueryBuyOrderList".equals(_result.getActionName())) {
						
						if(StringUtil.isStringNotEmpty(sortOrder)){
							// Date-sorted lists pass the buy-date key to addData; other sorts pass
							// an empty key.
							addData(_result,PurchasedOrderListDataAdapter.PARAM_StrBuyDate);
						}else
							addData(_result,"");
						
						// Focus moves to a neutral view and an open filter menu closes, so the
						// results are visible and a new search can start.
						findViewById(R.id.request_focus).requestFocus();
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
						isSearching = false;
					}else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(_result.getActionName())){ 
						// The same reply either opens the add screen, when the add button asked
						// for it, or only updates the stored state.
						if(pendingAdd){
							getSOBState(_result);
							pendingAdd = false;
						}else
							state=_result.getData().getInt(BusinessData.PARAM_DATA);
					}else if ("ACT_BuyOrder_RemoveBuyOrder".equals(_result.getActionName())) { 
						// The toast wording depends on product type, matching the close or void
						// wording of the long-press.
						AndroidUtil.showToastMessage(this, BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51 ? "关闭订单成功":"作废订单成功", Toast.LENGTH_LONG);
						reLoad();
					}else if ("ACT_RealTime_IO".equals(_result.getActionName())) {
						JSONArray jsonArray = _result.getData().getJSONArray("Data");
						// Only the "IsOpenIO" entry is read; the audit-state filter is shown when
						// its value is non-zero.
						if (jsonArray.length() > 0) {
					        for (int i = 0, len = jsonArray.length(); i < len; i++) { 
					        	JSONObject json = jsonArray.getJSONObject(i);
								if(json.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO = json.getInt("ConfigValue");
								}
							}
						}
						if(IsOpenIO!=0)
							menuView.findViewById(R.id.audit_state).setVisibility(View.VISIBLE);
						else
							menuView.findViewById(R.id.audit_state).setVisibility(View.GONE);
					}
				}else{
					// Any failure clears both flags so searching and adding can be retried.
					isSearching=false;
					pendingAdd=false;
					// Only a list query that times out gets a retry dialog; retrying shows the
					// list view and refreshes, and other failures show the server message.
					if ("ACT_BuyOrder_QueryBuyOrderList".equals(_result.getActionName()) && BusinessData.TimeOutCode.equals(_result.getData().getString(BusinessData.RequstState))) {
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",  
							new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int id) {
									VdsAgent.onClick(this, dialog, id);
									mPullDownView.setVisibility(View.VISIBLE);
									llNoDataRoot.setVisibility(View.GONE);
									onRefresh();
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
								}
						});
					}else
						sendMessageToActivity(_result.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new PurchasedOrderListDataAdapter(this,listData);
	}

	@Override
	public void initListItemKey() {
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyNo);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_OtherFee);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyId);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyAmtStr);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_SupplierName);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_DisCountAmtStr);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_DiscountRateStr);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_StrBuyDate);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_RealPayAmtStr);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_StrStatrDate);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyUserName);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyUserName);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_WriteBack); 
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_CreateUserName); 
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_StrProductName);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BillState);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_FAReceAmt);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_AuditState);
		listItemKey.add(PurchasedOrderListDataAdapter.PARAM_NoTurnCount);
		listItemKey.add(BusinessData.PARAM_CreateUserName);	
		listItemKey.add(BusinessData.PARAM_CreateDate);	
		listItemKey.add("BusiUserId");
		listItemKey.add("CreateUserId");
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// Clicks are ignored while refreshing and for positions past the data rows.
		if(getIsRefreshing()==false&&position<listData.size()){
			Object buyId = listData.get(position).get(PurchasedOrderListDataAdapter.PARAM_BuyId);
			Intent intent=new Intent();
			intent.setAction("com.obbedor.wise.seller.order.action.buyOrderDetailActivity");
			intent.putExtra("BuyId", buyId.toString());
			intent.putExtra("WriteBack",String.valueOf(listData.get(position).get(SaleListDataAdapter.PARAM_WriteBack)));
			
			// Uses request code 130 so that a result of 1 from the detail screen reloads the list.
			startActivityForResult(intent, 130);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Checks run in order: permission, already closed or voided, account set editable, then
		// business state; only the last one leads to a confirmation.
		if(getIsRefreshing()==false&&position<listData.size()){
			final Map<String, Object> rowData = listData.get(position);
			// Product types 0 and 51 close an order, and others void it; the word is reused in
			// messages.
			String writeType=BusiUtil.getProductType() == 51 || BusiUtil.getProductType() == 0 ? "关闭":"作废";
			String writeBack = String.valueOf(rowData.get(SaleListDataAdapter.PARAM_WriteBack));
			String writeNo = rowData.get(PurchasedOrderListDataAdapter.PARAM_BuyNo).toString();
			if(!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPermForCloseOrder(BusiUtil.getValueFromMap(rowData, "CreateUserId"), BusiUtil.getValueFromMap(rowData, "BusiUserId"))){    															// 没有红冲权限的情况
				AndroidUtil.showToastMessage(this, "您没有" + writeType + "该单据的权限", Toast.LENGTH_SHORT);
				return true;
			}
			// For types 0 and 51, a non-writable order or bill state "2" counts as already closed.
			if((!canWriteBack(writeBack) || String.valueOf(rowData.get(SaleListDataAdapter.PARAM_BillState)).equals("2"))
					&& (BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51)){//已经关闭的单据
				AndroidUtil.showToastMessage(this, "当前单据已经关闭", Toast.LENGTH_SHORT); 
				return false;
			}
			if(!canWriteBack(writeBack) && BusiUtil.getProductType() != 0){//已经作废的单据
				AndroidUtil.showToastMessage(this, "当前单据已经作废", Toast.LENGTH_SHORT); 
				return false;
			}
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT); 
				return true;
			}
			if(isCanDoBusi()){
				String confirmMsg = "";
				// Under type 0, bill state "1" closes with a warning; under other types any state
				// except "0" blocks voiding.
				if("1".equals(rowData.get(PurchasedOrderListDataAdapter.PARAM_BillState).toString()) && BusiUtil.getProductType() == 0){
					confirmMsg = "当前订单存在未转进货的数量，确认要关闭订单吗？"; 
				}else if(!"0".equals(rowData.get(PurchasedOrderListDataAdapter.PARAM_BillState).toString()) && BusiUtil.getProductType() != 0){
					alert("该进货订单已转进货，作废进货单后才允许作废该进货订单");
					return false;
				}else{
					confirmMsg = "确认要"+writeType+"这条单据么？";
				}
				
				confirm(confirmMsg,
					new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog,
								int which) {
							VdsAgent.onClick(this, dialog, which);
							try { 
								
								String buyOrderId = String.valueOf(rowData.get(PurchasedOrderListDataAdapter.PARAM_BuyId));
		
								// The removal result returns through handle, which shows a toast
								// and reloads.
								buyOrderBusiness.removeBuyOrder(buyOrderId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			// Back first closes an open filter menu and consumes the key; otherwise the default
			// back behavior runs.
			if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
				return true;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		default:
			result = super.onKeyDown(keyCode, event);
		} 
  
		return result;
	}
	
	/**
	 * 获取账套状态，可操作时打开新增进货订单
	 */
	public void getSOBState(BusinessData _result) throws JSONException{
		// Stores the reported state before isCanDoBusi checks it; only when that check passes does
		// the add screen open with request 130.
		state=_result.getData().getInt(BusinessData.PARAM_DATA);
		if(isCanDoBusi()){
			Intent intent=new Intent();
			intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
			intent.putExtra("isFromList", true);
			startActivityForResult(intent, 130);
		}
	}
	/**
	 * 无数据时显示
	 */
	@Override
	public void setNoData(boolean noData) {
		if (noData) {
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
			// The push tip shows once, on the first empty result after a push launch.
			if(showPushTip){
				AndroidUtil.showToast("您来晚一步，消息已被处理过了");
				showPushTip = false;
			}
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	//摇一摇帮助
 	public void shakeAction() {
 		Intent intent = new Intent();	
 		intent.setClass(baseContext,HelpPageActivity.class);
 		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyOrder_List);
 		startActivity(intent);
 	}
 	Handler handler = new Handler() {
 		@Override
 		public void handleMessage(Message msg) {  
 			super.handleMessage(msg);
 			switch (msg.what) {
 			// Message 10 from the shake listener opens help unless a help page is already open.
 			case 10:
 				if(!BaseActivity.IsOpenHelpPage)
 					shakeAction();
 				break;
 			}
 		}
 	};
	
}
