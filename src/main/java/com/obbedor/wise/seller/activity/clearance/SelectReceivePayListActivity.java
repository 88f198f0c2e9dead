/*
 * Shows a paged, filterable list of receivable, payable, advance-receipt or advance-payment bills,
 * lets the user tick bills, and returns the ticked bills to the caller as a JSON string. Intent
 * extras supply the bill type, the counterparty, the branch, any earlier selection and the overdue
 * options. setupViews builds the title bar, the search box and the sliding filter menu; reLoad
 * checks the date ranges before handing off to the base list reload; query sends the filtered
 * request; and handle processes the business responses. Selection lives in two places: an IsCheck
 * flag on each listData row, and selectBillList, which handle uses to pre-tick returned rows and
 * which collectSelectedBills rebuilds on confirm. In overdue-only mode with account periods
 * enabled, a chain of client-detail, receivables and overdue-date requests sets accountDate and
 * wires the overdue switch.
 */
package com.obbedor.wise.seller.activity.clearance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.financialmanagement.ReceiveAddActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.inventory.InventoryCountListAdapter;
import com.obbedor.wise.seller.adapter.SelectReceivePayListDataAdapter;
import com.obbedor.wise.seller.stock.StockRunningAdapter;
import com.obbedor.wise.seller.business.ClearanceBusiness;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnClickListener implementation serves only the select-all button, through the switch in
 * onClick.
 */
public class SelectReceivePayListActivity extends BaseListActivity implements OnClickListener{
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	/**
	 * Sends the paged list request in query; handle matches the response by its action name.
	 */
	private ClearanceBusiness clearanceBusiness = null;
	/**
	 * Keyword sent with each query and trimmed there. The search IME action and scan results set
	 * it; clearing the box or pressing the menu's finish button empties it.
	 */
	private String searchKey = "";
	/**
	 * Content view of the sliding filter menu. It is null until setupViews calls initSlidingMenu,
	 * so every filter lookup, including those in onCreate and reLoad, has to come after
	 * setupViews.
	 */
	private View menuView = null;
	public EditText et_key;
	/**
	 * setupViews overwrites this default with the Type extra. It drives the title, the total
	 * label, the adapter and the request.
	 */
	private String type = "1"; //1:应收单 2：应付单 3: 预收单 4预付单
	/**
	 * Stays empty unless the ClientName extra is present; passed unchanged into every list
	 * request.
	 */
	private String clientName = "";
	private String supplierName = "";
	/**
	 * Selected bills as JSON objects keyed by BusiId. Seeded from the BillList extra, rebuilt by
	 * collectSelectedBills on confirm, and read by handle to pre-tick returned rows.
	 */
	public JSONArray selectBillList = new JSONArray();
	/**
	 * Mirrors the select-all button label. onClick flips it, updateSelectAllButton recomputes it,
	 * and setNoData clears it.
	 */
	private boolean allSelected = false;
	/**
	 * In overdue mode, query refreshes this from the switch's tag. Its last value goes back to the
	 * caller on confirm or back.
	 */
	private boolean onlyShowOverdueBill = false; // 是否仅显示逾期单据
	/**
	 * Comes from the AccountDate extra or from the overdue-date response. Turning the overdue
	 * switch on writes it into the business end date.
	 */
	private String accountDate; // 账期截止日(客户账期)
	/**
	 * Set to false only when the server reports IsExist false; setNoData uses it to pick which
	 * empty-state background to show.
	 */
	private boolean hasData = true;
	
	/**
	 * Shared by the menu's finish button and its container. Applying filters also drops the typed
	 * keyword, although the search box keeps its text.
	 */
	private OnClickListener finishClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			searchKey = "";
			reLoad();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupViews();
		
		if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch())
		{
			SearchDropDownView operatorUser = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
			operatorUser.setSelectType("1");
		}
		
		// Both blocks fetch the same operator picker, so a receivable or advance-receipt screen at
		// a non-system branch gets both settings.
		if("1".equals(type) || "3".equals(type)){
			SearchDropDownView operatorUser = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
			operatorUser.setViewType("55");
		}
		
		reLoad();
	}
	
	@Override
	public void reLoad() {
		SearchDropDownView createStartDate = (SearchDropDownView)menuView.findViewById(R.id.createStartDate);
		SearchDropDownView createEndDate = (SearchDropDownView)menuView.findViewById(R.id.createEndDate);
		String startDate = createStartDate.getText();
		String endDate = createEndDate.getText();
		if(StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate)){
			// Dates are compared as strings, so the order is only correct for a fixed-width,
			// year-first format. compareTo returns 0 for equal strings, so a range whose start
			// equals its end passes.
			if(startDate.compareTo(endDate)>=1){
				alert("制单开始日期不能大于制单结束日期");
				return;
			}
		}
		
		SearchDropDownView saleStartDate = (SearchDropDownView)menuView.findViewById(R.id.saleStartDate);
		SearchDropDownView saleEndDate = (SearchDropDownView)menuView.findViewById(R.id.saleEndDate);
		startDate = saleStartDate.getText();
		endDate = saleEndDate.getText();
		if(StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate)){
			if(startDate.compareTo(endDate)>=1){
				alert("业务开始日期不能大于业务结束日期");
				return;
			}
		}

		super.reLoad();
	}
	
	private String getBillTypeName(){
		// Any type other than "1", "2" or "3", including null, gets the advance-payment label;
		// equals on the literal never throws.
		return "1".equals(type)?"应收":("2".equals(type)?"应付":("3".equals(type)?"预收":"预付"));
	}
	
	private void setupViews()
	{
		  // Read first because the label just below and the title further down depend on it.
		  type = getIntent().getStringExtra("Type");
		  ((TextView) findViewById(R.id.tv_select_info)).setText("已选"+getBillTypeName()+"合计 " +
					StringUtil.parseMoneySplitView("0", MoneyDecimalDigits));
		
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		this.onlyShowOverdueBill = getIntent().getBooleanExtra("IsOnlyShowOverdueBill", false); // 是否仅显示逾期单据
		String billList = getIntent().getStringExtra("BillList");
		try {
			// If parsing throws, the assignment never happens, so selectBillList keeps its empty
			// initial array and the label stays at zero.
			selectBillList = new JSONArray(billList);
			
			if(selectBillList.length()>0){
				double money = 0;
				int length = selectBillList.length();
	 			// Seeds the total from the earlier selection. For example, bills with NoWOAmt 100
	 			// and 50.5 show 150.5, formatted with MoneyDecimalDigits. updateSelectedTotal
	 			// replaces this once rows arrive.
	 			for (int i = 0; i < length; i++) {
	 				JSONObject o = selectBillList.getJSONObject(i);
	 				money += StringUtil.strToDouble(o.getString(SelectReceivePayListDataAdapter.PARAM_NoWOAmt).toString());
				}
	 			((TextView) findViewById(R.id.tv_select_info)).setText("已选"+getBillTypeName()+"合计 " +
						StringUtil.parseMoneySplitView(money+"", MoneyDecimalDigits));
			}
		} catch (JSONException e) { 
			e.printStackTrace();
		}		
		
		if(getIntent().hasExtra("ClientName"))
		{
			this.clientName = getIntent().getStringExtra("ClientName");
		}
		
		if(getIntent().hasExtra("SupplierName"))
		{
			this.supplierName = getIntent().getStringExtra("SupplierName");
		}
		
		// setNoData removes this listener, and a successful list response reattaches it.
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		
		if("1".equals(type))
			titleBar.setTitle("选择应收单");
		else if("2".equals(type))
			titleBar.setTitle("选择应付单");
		else if("3".equals(type))
			titleBar.setTitle("选择预收单");
		else
			titleBar.setTitle("选择预付单");
		
		// The request itself always passes APPConstants.PageMinSize; this keeps the base class's
		// paging in step with it.
		nowPageSize = APPConstants.PageMinSize;
		// The menu must exist before any menuView lookup below or in onCreate.
		slidingMenu = initSlidingMenu(R.layout.select_receive_pay_list_menu);
		menuView = slidingMenu.getMenu();
		ImageView periodStateImg = (ImageView)menuView.findViewById(R.id.iv_is_show_period_state_img);
		// resetFilters and query cast this tag to Boolean, so it must always hold a Boolean.
		// initOverdueFilter later resets it to false.
		periodStateImg.setTag(getIntent().getBooleanExtra("IsFromOverdueActivity", false));

		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		clearanceBusiness = new ClearanceBusiness(this);

		// Confirm hides the keyboard, rebuilds the selection from the current rows, and returns
		// result code 1 with BillList. An empty selection shows a toast and keeps the screen open.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_key.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0); //强制隐藏键盘

				collectSelectedBills();
				if(selectBillList.length()>0){
					Intent intent = new Intent();
					intent.putExtra("BillList", selectBillList.toString());
					// Only when the caller asked for overdue mode are the switch state and
					// accountDate returned, so the caller can reopen the screen in the same state.
					if(getIntent().getBooleanExtra("IsOnlyShowOverdueBill", false)){
						intent.putExtra("IsOnlyShowOverdueBillRecord", onlyShowOverdueBill);
						intent.putExtra("AccountDate", accountDate);
					}
					setResult(1, intent);
					finish();
				}else{
					AndroidUtil.showToastMessage(baseContext, "请选择单据", Toast.LENGTH_LONG);
				}
			}
		}, "确认选择");


		titleBar.setBtnRightSecond(R.drawable.title_filter_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_key.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0); //强制隐藏键盘

				slidingMenu.showMenu();
			}
		}, "搜索");


		LinearLayout ll = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		ll.setOnClickListener(finishClickListener);
		ll.setAddStatesFromChildren(true);
		Button btn = (Button)menuView.findViewById(R.id.finish_btn);
		btn.setOnClickListener(finishClickListener);

		ll = (LinearLayout)findViewById(R.id.ll_search);
		ll.setAddStatesFromChildren(true);
		et_key = (EditText)findViewById(R.id.search_key);
		// An emptied box restores the scan button and reloads without a keyword. Typing alone
		// never searches; the search runs on the IME action.
		et_key.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(StringUtil.isStringEmpty(et_key.getText().toString()))
				{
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

			}
		});

		et_key.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// isSearching blocks repeat submissions until handle clears it after a response.
				// Returning false lets the editor run its default action handling as well.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) 
						&& !isSearching){
					searchKey = et_key.getText().toString();
					isSearching = true;
					reLoad();
				}
				return false;
			}
		});

		View clearBtn = findViewById(R.id.btn_clear);
		clearBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				et_key.setText("");
			}
		});
		View barBtn = findViewById(R.id.btn_bar);
		barBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "请扫描 单据编号");
				intent.putExtra("Searchkey", true);
				// Request code 0 is the one onActivityResult matches for a scanner result carrying
				// SCAN_RESULT.
				startActivityForResult(intent, 0);
			}
		});
		View clearBuBtn = menuView.findViewById(R.id.clear_btn);
		clearBuBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				resetFilters();
			}
		});
		
		// The overdue filter needs the client's account date. Coming from the bill-select page,
		// the date is already in the extras. Otherwise it is fetched through the client-detail
		// request, whose response handle chains onward.
		if(this.onlyShowOverdueBill && UserLoginInfo.getInstances().getIsOpenAccountPeriod()){ // 针对仅显示逾期单据且已开启按账期收款
			if(!getIntent().getBooleanExtra("HasComeBillSelectActivity", false)){
				String clientId = getIntent().getStringExtra("ClientId");
				
				CustomBusiness cb = new CustomBusiness(this);
				try {
					cb.queryCustomDetail(clientId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				accountDate = getIntent().getStringExtra("AccountDate");
				initOverdueFilter();
			}
		}
	}
	
	/**
	 * 收集已选单据
	 */
	private void collectSelectedBills(){
		JSONArray previousBills = selectBillList;
		selectBillList = new JSONArray();
		
		try {
			for (int i = 0, length = listData.size(); i < length; i++) {
				Map<String, Object> sale = listData.get(i);
				// Rows carrying ShowHead are skipped, so group header rows never enter the
				// selection even when select-all has ticked them.
				if(sale.containsKey(SelectReceivePayListDataAdapter.PARAM_IsCheck)
						&& Boolean.parseBoolean(sale.get(SelectReceivePayListDataAdapter.PARAM_IsCheck).toString())
						&& !listData.get(i).containsKey(BusinessData.PARAM_ShowHead)){
					JSONObject object = new JSONObject();
					object.put(SelectReceivePayListDataAdapter.PARAM_BusiId, sale.get(SelectReceivePayListDataAdapter.PARAM_BusiId));
					object.put(SelectReceivePayListDataAdapter.PARAM_BusiNo, String.valueOf(sale.get(SelectReceivePayListDataAdapter.PARAM_BusiNo)));
					object.put(SelectReceivePayListDataAdapter.PARAM_BusiType, sale.get(SelectReceivePayListDataAdapter.PARAM_BusiType).toString());
					// The stored BusiDate is taken from the display field BusiDateStr.
					object.put(SelectReceivePayListDataAdapter.PARAM_BusiDate, sale.get(SelectReceivePayListDataAdapter.PARAM_BusiDateStr).toString());
					object.put(SelectReceivePayListDataAdapter.PARAM_WOAmt, sale.get(SelectReceivePayListDataAdapter.PARAM_WOAmt).toString());
					object.put(SelectReceivePayListDataAdapter.PARAM_HasWOAmt, sale.get(SelectReceivePayListDataAdapter.PARAM_HasWOAmt).toString());
					object.put(SelectReceivePayListDataAdapter.PARAM_NoWOAmt, sale.get(SelectReceivePayListDataAdapter.PARAM_NoWOAmt).toString());
					object.put(SelectReceivePayListDataAdapter.PARAM_BusiTypeStr, sale.get(SelectReceivePayListDataAdapter.PARAM_BusiTypeStr).toString());
					
					// Carries ThisWoAmt over from the earlier selection by matching BusiId, so a
					// value the caller stored for a bill survives reselection. putOpt skips a null
					// value, so a bill without one stays without it.
					int tempLength = previousBills.length();
		 			for (int j = 0; j < tempLength; j++) {
		 				if(sale.get(SelectReceivePayListDataAdapter.PARAM_BusiId).toString().equals(previousBills.getJSONObject(j).getString(SelectReceivePayListDataAdapter.PARAM_BusiId))){
		 					object.putOpt(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt, previousBills.getJSONObject(j).opt(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt));
		 					break;
		 				}
					}
					
					selectBillList.put(object);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void resetFilters()
	{
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		/**重置时关闭逾期开关**/
		if(getIntent().getBooleanExtra("IsOnlyShowOverdueBill", false)){
			ImageView periodStateView = (ImageView)menuView.findViewById(R.id.iv_is_show_period_state_img);
			if((Boolean) periodStateView.getTag()){
				periodStateView.performClick();
			}
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		// Cancelled activities usually return no data, and then nothing changes.
		if(null == data)
			return;
		// Result code 222 carries a Barcode whatever the request code was, and it runs a search
		// straight away.
		if(resultCode == 222){
			String code = data.getStringExtra("Barcode");
			et_key.setText(code);
			searchKey = et_key.getText().toString();
			reLoad();
		}else{
			if(0 == requestCode)
			{
				if(resultCode == RESULT_OK){ 
					String barcode = data.getStringExtra("SCAN_RESULT");
					et_key.setText(barcode);
					searchKey = et_key.getText().toString();
					reLoad();
				}
			}
			else if(4 == requestCode)
			{
				// Request 4 fills the operator filter, and request 5 below fills the creator
				// filter, each with an id and a display name. query later reads them through
				// getSelectValue.
				if(data.hasExtra("Id"))
				{
					SearchDropDownView operatorView = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
					String id = data.getStringExtra("Id");
					String name = data.getStringExtra("Name");
					operatorView.setText(id, name);
				}
			}
			else if(5 == requestCode)
			{
				if(data.hasExtra("Id"))
				{
					SearchDropDownView creatorView = (SearchDropDownView)menuView.findViewById(R.id.create_user);
					String id = data.getStringExtra("Id");
					String name = data.getStringExtra("Name");
					creatorView.setText(id, name);
				}
			}
		}
	}
	
	@Override
	public int getLayout() {
		return R.layout.select_receive_pay_list;
	}

	@Override
	public void query() {
		try { 
			 
			SearchDropDownView startDateView = (SearchDropDownView)menuView.findViewById(R.id.saleStartDate);
			SearchDropDownView endDateView = (SearchDropDownView)menuView.findViewById(R.id.saleEndDate);
			String saleStartDate = startDateView.getText();
			String saleEndDate = endDateView.getText(); 
			
			startDateView = (SearchDropDownView)menuView.findViewById(R.id.createStartDate);
			endDateView = (SearchDropDownView)menuView.findViewById(R.id.createEndDate);
			String createStartDateStr = startDateView.getText();
			String createEndDateStr = endDateView.getText(); 
			
			String operator = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
			String creator = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			String branchId = getIntent().getStringExtra("BranchId");

			String date = getIntent().getStringExtra("WODate");
			
			// The overdue flag is read from the switch tag only when the caller asked for overdue
			// mode; otherwise it keeps its value from setupViews.
			if(getIntent().getBooleanExtra("IsOnlyShowOverdueBill", false)){ // 针对仅显示逾期单据
				View periodStateView = menuView.findViewById(R.id.iv_is_show_period_state_img);
				onlyShowOverdueBill = (Boolean) periodStateView.getTag(); // 取 逾期开关状态
			}
			
			clearanceBusiness.queryReceivePayList(searchKey.trim(),branchId,this.type,this.clientName,this.supplierName,saleStartDate,saleEndDate,
						createStartDateStr,createEndDateStr,operator,creator,onlyShowOverdueBill,
						curPageIndex, APPConstants.PageMinSize,date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.query();
	}

	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			if(data instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData) data;

				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if(ClearanceBusiness.ACT_Clearance_QueryReceivePayList.equals(busiData.getActionName()))
					{
						JSONObject d = busiData.getData().getJSONObject("Data");
						boolean isExist = d.getBoolean("IsExist");
						
						if(isExist)
						{
							hasData = true;
							JSONArray l = d.getJSONArray("List");
							
							// Pre-ticks each returned bill whose BusiId is in selectBillList, so
							// the selection shows across pages. For example, if selectBillList
							// holds ids 7 and 9 and the page returns 5, 7 and 8, only row 7
							// arrives with IsCheck true. Ticks made since the last collect are not
							// in selectBillList.
							for (int i = 0,length = l.length(); i < length; i++) {
								int tempLength = selectBillList.length();
					 			for (int j = 0; j < tempLength; j++) {
					 				if(l.getJSONObject(i).getString(SelectReceivePayListDataAdapter.PARAM_BusiId).equals(selectBillList.getJSONObject(j).getString(SelectReceivePayListDataAdapter.PARAM_BusiId))){
					 					l.getJSONObject(i).put(SelectReceivePayListDataAdapter.PARAM_IsCheck, true);
					 					break;
					 				}
								}
				 			}
							
							busiData.getData().put(BusinessData.PARAM_DATA, l);
							// The rows are passed together with BusiDateStr as the key.
							addData(busiData,SelectReceivePayListDataAdapter.PARAM_BusiDateStr);
							findViewById(R.id.request_focus).requestFocus();
							
							if(slidingMenu.isMenuShowing())
								slidingMenu.toggle();

							isSearching=false;
							// Reattached because setNoData removes the listener when a page is
							// empty. The two updates then resync the button label and the total
							// with the new rows.
							findViewById(R.id.btn_select_all).setOnClickListener(this);
							updateSelectAllButton();
							updateSelectedTotal();
						}
						else
						{
							// Marks the empty result as "no bills exist", which selects the
							// alternate background in setNoData.
							hasData = false;
							setNoData(true);
							isSearching=false;
						}
					}
					else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName()))
					{
						state = busiData.getData().getInt(BusinessData.PARAM_DATA);
					}
					else if("SaleAndStorageBusiness.ACT_Sale_removeSale".equals(busiData.getActionName()))
					{
						AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}
					else if("ACT_Sale_WriteBackSale".equals(busiData.getActionName()))
					{
						AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}
					else if(FinanacialManagementBusiness.ACT_QueryReceivePayables.equals(busiData.getActionName())){
						JSONObject jsonObj = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						JSONArray jsonArr = jsonObj.getJSONArray("list");
						// Only the first record's accountperiodstate is checked. An empty list
						// makes getJSONObject(0) throw, the outer catch swallows it, and no reload
						// follows.
						if(jsonArr.getJSONObject(0).getInt("accountperiodstate") == 1){ // 账期已开启
							new SalesProfitBusiness(this).getOverDuePayDate(getIntent().getStringExtra("ClientId")); // 获取逾期日期
						}else{ // 账期未开启
							reLoad();
						}
					}else if(SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate.equals(busiData.getActionName())){
						// initOverdueFilter must run before reLoad, because it may switch the
						// overdue filter on and set the end date that query then reads.
						accountDate = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getString("accountperioddate");
						initOverdueFilter();
						reLoad();
					}else if(CustomBusiness.ACT_QueryCustomDetail.equals(busiData.getActionName())){
						JSONObject clientInfo = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						// Cached in a static field that initOverdueFilter reads to decide whether
						// to hide the overdue row.
						ReceiveAddActivity.clientInfo = clientInfo;
						// A client with APId and IsDelAP "0" leads to a receivables query for that
						// client, whose response continues the chain above; any other client
						// reloads straight away.
						if(clientInfo.has("APId") && clientInfo.getString("IsDelAP").equals("0")){ // 客户拥有有效账期
							String branchId = getIntent().getStringExtra("BranchId");
							String clientId = getIntent().getStringExtra("ClientId");
							new FinanacialManagementBusiness(this).queryReceivePayables("1", branchId, "1", "",
									"", "1", "", 1,  APPConstants.PageMiddleSize, "", "", "", "", clientId, "1");
						}else{
							reLoad();
						}
					}
				}
				else
				{
					if(ClearanceBusiness.ACT_Clearance_QueryReceivePayList.equals(busiData.getActionName())
							&& BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState)))
					{
						// A timed-out list request offers a retry: confirm shows the list area
						// again and calls onRefresh, and cancel does nothing.
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
					}
					else if(SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate.equals(busiData.getActionName())){ // 获取逾期日期失败后，不给予提示，直接重新加载
						reLoad();
					}else if(CustomBusiness.ACT_QueryCustomDetail.equals(busiData.getActionName())){ // 获取客户详细信息失败后不提示
						
					}else
					{
						sendMessageToActivity(busiData.getData()
								.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
					
					// Cleared on every failure so the search box accepts a new submission.
					isSearching=false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 初始化逾期相关(页 逾期开关，查询条件时间默认值)
	private void initOverdueFilter(){
		final ImageView periodStateView = (ImageView)menuView.findViewById(R.id.iv_is_show_period_state_img);
		final SearchDropDownView startDateView = (SearchDropDownView)menuView.findViewById(R.id.saleStartDate);
		final SearchDropDownView endDateView = (SearchDropDownView)menuView.findViewById(R.id.saleEndDate);
		
		menuView.findViewById(R.id.rl_is_show_period_state).setVisibility(View.VISIBLE); // 显示页 逾期下拉选项viewgroup
		periodStateView.setTag(false); // 设置页 逾期开关状态
		
		// Turning the switch on clears the start date and sets the end date to accountDate.
		// Turning it off only changes the tag and image, so the dates stay as they were.
		periodStateView.setOnClickListener(new View.OnClickListener() { // 监听页 逾期开关
			@Override
			public void onClick(View v) {
				if((Boolean) periodStateView.getTag()){
					periodStateView.setImageResource(R.drawable.unable);
					periodStateView.setTag(false); // 设置页 逾期开关状态
				}else{
					startDateView.setText("");
					endDateView.setText(accountDate); // 设置业务结束日期为账期日期
					periodStateView.setImageResource(R.drawable.able);
					periodStateView.setTag(true); // 设置页 逾期开关状态
				}
			}
		});
		
		// Editing either business date by hand first turns the overdue switch off, so manual dates
		// and overdue mode never stay active together. SDK 11 and later use the time-picker
		// dialog.
		startDateView.findViewById(R.id.ll_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean) periodStateView.getTag()){
					periodStateView.performClick(); // 强制关闭逾期查询
				}
				
				if(AndroidUtil.getSDKVersion() >= 11){// 3.0以上版本		
					startDateView.showTimePickerDialog();
				}else{
					startDateView.showDatePick();
				}
			}
		});
		
		endDateView.findViewById(R.id.ll_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean) periodStateView.getTag()){
					periodStateView.performClick(); // 强制关闭逾期查询
				}
				
				if(AndroidUtil.getSDKVersion() >= 11){// 3.0以上版本		
					endDateView.showTimePickerDialog();
				}else{
					endDateView.showDatePick();
				}
			}
		});
		
		// performClick runs the listener above, so switching on here also sets the dates. Both
		// extras default to true when absent.
		if(getIntent().getBooleanExtra("HasComeBillSelectActivity", false)){ // 是从页 单据选择页进来
			if(getIntent().getBooleanExtra("IsOnlyShowOverdueBillRecord", true)){
				periodStateView.performClick();
			}
		}else{ // 不是从页 单据选择页进来
			if(getIntent().getBooleanExtra("IsFromOverdueActivity", true)){ // 判断是否从页 逾期界面跳转过来
				periodStateView.performClick();
			}
		}
		
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		// Back returns code 0 with the overdue state and account date. onlyShowOverdueBill holds
		// the value last read in query, not necessarily the switch's current tag.
		titleBar.setBtnLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent overdueData = new Intent();
				overdueData.putExtra("IsOnlyShowOverdueBillRecord", onlyShowOverdueBill);
				overdueData.putExtra("AccountDate", accountDate);
				setResult(0, overdueData);
				finish();
			}
		});
		// Hides the row when account periods are off for the user, or when the cached client has
		// no APId or has IsDelAP other than "0". A null cached client never hides it.
		if(	/**判断当前账号是否开启自动转账期收款**/
			(!UserLoginInfo.getInstances().getIsOpenAccountPeriod())
			/**判断客户有无开启账期**/
		   || (ReceiveAddActivity.clientInfo != null 
			&&	(
					(!ReceiveAddActivity.clientInfo.has("APId") ) || (!BusiUtil.getValue(ReceiveAddActivity.clientInfo, "IsDelAP").equals("0")))
				)
			){
			menuView.findViewById(R.id.rl_is_show_period_state).setVisibility(View.GONE); //无权限隐藏页 逾期
		}
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The bill type is passed so the adapter can render each row for that type.
		return new SelectReceivePayListDataAdapter(this,listData,type);
	}

	@Override
	public void initListItemKey() {
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_BusiDateStr);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_BusiId);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_BusiNo);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_BusiType);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_NoWOAmt);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_HasWOAmt);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_WOAmt);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_ProductNameStr);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_BusiTypeStr);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_BusiUserId);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_IsCheck);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_CreateUserId);
		listItemKey.add(SelectReceivePayListDataAdapter.PARAM_BranchId);
	}

	/**
	 * Opens a read-only detail screen for the row's source document. It does nothing while
	 * refreshing, for an out-of-range position, or when the user may not view other users' bills.
	 */
	public void goToBillDetail(int position) {
		if(getIsRefreshing())
		{
			return;
		}
		
		if(position >= listData.size())
		{
			return;
		}
		
		Map<String, Object> item = listData.get(position);
		String oprerId = item.get(SelectReceivePayListDataAdapter.PARAM_BusiUserId).toString();
		String createrId = item.get(SelectReceivePayListDataAdapter.PARAM_CreateUserId).toString();
		String branchId = item.get(SelectReceivePayListDataAdapter.PARAM_BranchId).toString();
		if(!BusiUtil.getLocalUserCanLookOtherBill(oprerId, createrId, branchId))
		{
			AndroidUtil.showToastMessage(this, "对不起，您当前无权限查看他人单据",Toast.LENGTH_LONG);
			return;
		}
		
		if(listData.get(position).containsKey(SelectReceivePayListDataAdapter.PARAM_BusiId))
		{
			String id = "";
			String no = "";
			
			String orderType = listData.get(position).get(SelectReceivePayListDataAdapter.PARAM_BusiType).toString();
			// Type "0" keeps the id and number empty, and no branch below matches it.
			if(!"0".equals(orderType))
			{
				id = BusiUtil.getValueFromMap(listData.get(position), SelectReceivePayListDataAdapter.PARAM_BusiId);
				no = BusiUtil.getValueFromMap(listData.get(position), SelectReceivePayListDataAdapter.PARAM_BusiNo);
			}
			
			Intent intent = new Intent();
			String alertTitle = "";
			boolean isAlert = false;

			// Stock-in types 14 and 21 and stock-out types 15 and 20 go to the in/out detail by
			// ioid only when IsOpenIO is 1. Otherwise no branch matches them and nothing opens.
			if(("14".equals(orderType) || "21".equals(orderType)) && BaseActivity.IsOpenIO == 1){
				id = BusiUtil.getValueFromMap(listData.get(position), StockRunningAdapter.PARAM_ioid);
				intent.putExtra(IOInListDataAdapter.PARAM_IOId, id);
				intent.setAction(WiseActions.IOInDetail_Action);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if(("15".equals(orderType) || "20".equals(orderType)) && BaseActivity.IsOpenIO == 1){
				id = BusiUtil.getValueFromMap(listData.get(position), StockRunningAdapter.PARAM_ioid);
				intent.putExtra(IOInListDataAdapter.PARAM_IOId, id);
				intent.setAction(WiseActions.IOOutDetail_Action);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("1".equals(orderType)){
				intent.putExtra("BuyId", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("BuyNo", no);
				intent.putExtra("CanOperate", false);
				intent.setAction(WiseActions.BuyDetail_Action);
				startActivity(intent);
			}else if("3".equals(orderType)){
				intent.putExtra("SaleId", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("SaleNo", no);
				intent.putExtra("CanOperate", false);
				intent.setAction(WiseActions.SaleDetail_Action);
				startActivity(intent);
			}else if("2".equals(orderType)){
				intent.setAction(WiseActions.BuyReturnDetail_Action);
				intent.putExtra("CanOperate", false);
				intent.putExtra("ReturnId", id);
				startActivity(intent);
			}else if("4".equals(orderType)){
				intent.putExtra("ReturnId", id);
				intent.putExtra("CanOperate", false);
				intent.setAction(WiseActions.SaleReturnDetail_Action);
				startActivity(intent);
			}else if("5".equals(orderType)){
				intent.setAction(WiseActions.InventoryCountsDetail_Action);
				intent.putExtra("IsWriteBack", "0");
				intent.putExtra(InventoryCountListAdapter.PARAM_TakBillId, id);
				
				startActivity(intent);
			}else if("6".equals(orderType)){
				// Types 6 and 8 to 11 open no screen. They only show an alert telling the user to
				// view the document in the web version, whose address depends on the product type.
				alertTitle = "组装拆卸";
				isAlert = true;
			}else if("7".equals(orderType)){
				intent.setAction(WiseActions.TransferDetail_Action);
				intent.putExtra("TranId", id);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("8".equals(orderType)){
				alertTitle = "借入";
				isAlert = true;
			}else if("9".equals(orderType)){
				alertTitle = "借出";
				isAlert = true;
			}else if("10".equals(orderType)){
				alertTitle = "借入归还";
				isAlert = true;
			}else if("11".equals(orderType)){
				alertTitle = "借出归还";
				isAlert = true;
			}else if("12".equals(orderType)){
				intent.setAction(WiseActions.SaleDetail_Action);
				intent.putExtra("SaleId", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("SaleNo", no);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("13".equals(orderType)){
				intent.putExtra("BuyId", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("BuyNo", no);
				intent.putExtra("CanOperate", false);
				intent.setAction(WiseActions.BuyDetail_Action);
				startActivity(intent);
			}else if("24".equals(orderType)){
				intent.setAction(WiseActions.ReceivePayAdd_Action);
				intent.putExtra("BusiId", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("is_pay", false);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("25".equals(orderType)){
				intent.setAction(WiseActions.ReceivePayAdd_Action);
				intent.putExtra("BusiId", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("is_pay", true);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("22".equals(orderType)){
				intent.setAction(WiseActions.IncomeAndPaySave_Action);
				intent.putExtra("Id", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("is_in", true);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("23".equals(orderType)){
				intent.setAction(WiseActions.IncomeAndPaySave_Action);
				intent.putExtra("Id", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("is_in", false);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("31".equals(orderType))
			{
				intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
				intent.putExtra("SaleId", id);
				intent.putExtra("WriteBack", "0");
				intent.putExtra("SaleNo", no);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}
			
			if(isAlert)
			{
				if(BusiUtil.getProductType() == 51) {
					alert(alertTitle + "功能请在软件网页版中查看。\n（网页版登录地址：http://portal-one.example/）");
				}
				else{
					alert(alertTitle + "功能请在软件网页版中查看。\n（网页版登录地址：http://portal-two.example/）");
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		if(position >= listData.size())
		{
			return;
		}
		
		if(listData.get(position).containsKey(SelectReceivePayListDataAdapter.PARAM_IsCheck)){
			if(Boolean.parseBoolean(listData.get(position).get(SelectReceivePayListDataAdapter.PARAM_IsCheck).toString())){
				listData.get(position).put(SelectReceivePayListDataAdapter.PARAM_IsCheck, false);
			}else{
				listData.get(position).put(SelectReceivePayListDataAdapter.PARAM_IsCheck, true);
			}
		}else{
			listData.get(position).put(SelectReceivePayListDataAdapter.PARAM_IsCheck, true);
		}
		
		adapter.notifyDataSetChanged();
		
		updateSelectAllButton();
		updateSelectedTotal();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
 			if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
				result = true;
			} 
		}
		if(!result)
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	@Override
	public void setNoData(boolean isNoData)
	{
		if(isNoData){
			mPullDownView.setVisibility(View.GONE);
			if(! hasData)
 				llNoDataRoot.setBackgroundResource(R.drawable.no_contacts_data_img);
			else
				llNoDataRoot.setBackgroundResource(R.drawable.no_data_img);
			llNoDataRoot.setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btn_select_all)).setText("全选");
			((Button)findViewById(R.id.btn_select_all)).setOnClickListener(null);
			
			allSelected = false;
		}
		else
		{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sums NoWOAmt over ticked non-header rows in listData. For example, ticked rows 120 and 30.5
	 * and an unticked row of 50 show 150.5, formatted with MoneyDecimalDigits.
	 */
	private void updateSelectedTotal()
	{
		double money = 0;
		for (int i = 0, length = listData.size(); i < length; i++) {
			if(listData.get(i).containsKey(SelectReceivePayListDataAdapter.PARAM_IsCheck)
					&& Boolean.parseBoolean(listData.get(i).get(SelectReceivePayListDataAdapter.PARAM_IsCheck).toString())
					&& !listData.get(i).containsKey(BusinessData.PARAM_ShowHead))
			{
				money += StringUtil.strToDouble(listData.get(i).get(SelectReceivePayListDataAdapter.PARAM_NoWOAmt).toString());
			}
		}
		
		((TextView) findViewById(R.id.tv_select_info)).setText("已选"+getBillTypeName()+"合计 " +
				StringUtil.parseMoneySplitView(money+"", MoneyDecimalDigits));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btn_select_all:
				// Writes the new flag into every row, headers included, which updateSelectedTotal
				// and collectSelectedBills then ignore.
				allSelected = !allSelected;
				
				for (int i = 0, length = listData.size(); i < length; i++) {
					listData.get(i).put(SelectReceivePayListDataAdapter.PARAM_IsCheck, allSelected);
				}
				
				adapter.notifyDataSetChanged();
				
				if(allSelected)
				{
					((Button)findViewById(R.id.btn_select_all)).setText("取消全选");
				}
				else
				{
					((Button)findViewById(R.id.btn_select_all)).setText("全选");
				}
				
				updateSelectedTotal();
				break;
		}
	}
	
	private void updateSelectAllButton()
	{
		if(listData.size()>0)
		{
			for (int i = 0, length = listData.size(); i < length; i++) {
				if(!listData.get(i).containsKey(SelectReceivePayListDataAdapter.PARAM_IsCheck)
						|| !Boolean.parseBoolean(listData.get(i).get(SelectReceivePayListDataAdapter.PARAM_IsCheck).toString()))
				{
					if(!listData.get(i).containsKey(BusinessData.PARAM_ShowHead)){
						((Button)findViewById(R.id.btn_select_all)).setText("全选");
						allSelected = false;
						return;
					}
				}
			}
			
			allSelected = true;
			((Button)findViewById(R.id.btn_select_all)).setText("取消全选");
		}
	}
}
