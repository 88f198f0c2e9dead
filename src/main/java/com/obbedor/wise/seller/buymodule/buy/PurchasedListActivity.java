/*
 * Shows purchase bills as a paged list that can be searched, filtered and sorted, and opens a
 * bill's details on tap. When started with the return action it instead works as a picker for the
 * bill to return goods against. Search text, sort choices and filter menu values lead to reLoad,
 * which checks the date ranges before calling the base reload. query then sends the filters to
 * SaleAndStorageBusiness. Replies come back to handle, which branches on the action name to fill
 * the list, show the total, store book state, apply write-back results or start a return. Shaking
 * the device sends message 10 to the handler, which opens the help page.
 */
package com.obbedor.wise.seller.buymodule.buy;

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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.activity.goods.select.list.frombill.SelectBillProductActivity;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillListUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货单列表
 * @ClassName: PurchasedListActivity
 */
public class PurchasedListActivity extends BaseListActivity {
	/**
	 * Sends the list, IO-config, write-back and return-check requests, whose replies reach handle
	 * keyed by action name; it is created in initViews, so it is null before then.
	 */
	SaleAndStorageBusiness business = null;
	CommonBusiness commonBusiness=null;

	public EditText et_key;
	/**
	 * Taken from the "classType" extra and possibly null, which is why it always sits on the
	 * argument side of equals. When it equals BuyReturnAdd_Action the screen hides the add button
	 * and two filters, and asks only for returnable bills. Item taps then start a return instead
	 * of opening details.
	 */
	String classType = "";
	String barCode = "";
	/**
	 * Gets messages from the sensor listener built in onCreate; message what 10 opens the help
	 * page unless the help page is already open.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if(!IsOpenHelpPage){
						shakeAction();
					}
					break;
			}
		}
	};

	private String TAG = "PurchasedListActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener is built around handler so its messages land above; it only gets readings
		// between onResume registering it and onStop removing it.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);

		classType = getIntent().getStringExtra("classType");
		initViews();

		barCode = getIntent().getStringExtra("PurchasedBarCode");
		// In return mode with a barcode extra present, the list is loaded right away.
		if(WiseActions.BuyReturnAdd_Action.equals(classType) && StringUtil.isStringNotEmpty(barCode)){
			query();
		}
	}
	
	@Override
	public void reLoad() {
	    // Clears focus from the search box so the keyboard does not stay up during the reload.
	    et_key.clearFocus();
		// Reset so the next list reply sets the total amount label again, instead of keeping the
		// total from the last search.
		totalLoaded = false;
		
		String startDate1 = ((SearchDropDownView) menuView
				.findViewById(R.id.createStartDate)).getText();
		String endDate1 = ((SearchDropDownView) menuView
				.findViewById(R.id.createEndDate)).getText();
		if(StringUtil.isStringNotEmpty(startDate1)
				&& StringUtil.isStringNotEmpty(endDate1)){
		   // Dates are compared as strings, and compareTo >= 1 is the same as > 0. A start that
		   // sorts after its end stops the reload before any request is sent.
		   if(startDate1.compareTo(endDate1)>=1){
			   alert(getString(R.string.create_date_tip));
			   // No query runs on this path, so the flag is cleared here; otherwise the search
			   // box's editor action would stay blocked.
			   isSearching = false;
			   return;
		   } 
		}

		startDate1 = ((SearchDropDownView) menuView
				.findViewById(R.id.saleStartDate)).getText();
		 endDate1 = ((SearchDropDownView) menuView
				.findViewById(R.id.saleEndDate)).getText();
		if(StringUtil.isStringNotEmpty(startDate1)
				&& StringUtil.isStringNotEmpty(endDate1)){
		   if(startDate1.compareTo(endDate1)>=1){
			   alert(getString(R.string.busi_date_tip));
			   isSearching = false;
			   return;
		   } 
		}
		
		// Both date ranges are empty or ordered, so the base reload goes ahead.
		super.reLoad();
	}

	private void initViews() {
		/***
		 * 初始化列表分页条目
		 */
		nowPageSize = APPConstants.PageMinSize;

		// finish only schedules closing, so the rest of setup still runs when view permission is
		// missing.
		if (!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this, getResources().getString(
					R.string.no_perm), 1);
			finish();
		}
		// Loads the book state at startup; needSobState is false here, so handle only stores the
		// value.
		querySOBState();

		slidingMenu = initSlidingMenu(R.layout.purchased_list_menu);
		menuView = slidingMenu.getMenu();

	    TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);	
	    
		// Product type picks the filter rows: 1 shows the branch filter; 0 or 51 hides it and the
		// warehouse divider line; any other type hides both branch and warehouse.
		if(1 == BusiUtil.getProductType()){
			menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
		}else if(BusiUtil.getProductType() == 0 || 51 == BusiUtil.getProductType()){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).showLine(false);
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).showLine(false);
		}
		// The image remark filter is hidden for product type 2 and whenever the app is not in
		// online mode.
		if (2 == BusiUtil.getProductType() || !BusiUtil.isOnlinePattern()){
	    	menuView.findViewById(R.id.sddv_image_remark).setVisibility(View.GONE);
	    }
		commonBusiness = new CommonBusiness(this);
		business = new SaleAndStorageBusiness(this);
		
		// Opening the filter menu first clears focus and hides the keyboard, since the search box
		// may still hold focus.
		titleBarView.setBtnRightSecond(R.drawable.title_filter_btn,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						//因为输入框处于焦点,隐藏软键盘
						et_key.clearFocus();
						InputMethodManager imm = (InputMethodManager) 
						getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
						
						slidingMenu.showMenu();
					}
				}, "进货搜索");
		
		// Normal mode offers an add button to users with add permission; return mode hides the
		// button bar and retitles the screen.
		if (!WiseActions.BuyReturnAdd_Action.equals(classType)){
			if (BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_ADD))
				titleBarView.setBtnRightFirst(R.drawable.title_add_btn,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!LoginActivity.IsCanEditData)
								AndroidUtil.showToastMessage(PurchasedListActivity.this, getString(R.string.balance_sob_no_edit), 0);
							else{
								// Marks the coming book-state reply as requested by the add
								// button, so handle routes it to getSOBState, which opens the add
								// screen.
								needSobState = true;
								querySOBState();
							}
						}
					}, "新增进货");
						
			titleBarView.setTitle("进货历史");
	    }else{
	    	View llBtn = findViewById(R.id.llBtn);
	    	llBtn.setVisibility(View.GONE);
	    	titleBarView.setTitle("选择进货单");
	    }
		
		LinearLayout ll_finish_btn = (LinearLayout) menuView
				.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(clickListener);
		ll_finish_btn.setAddStatesFromChildren(true);
		((Button) menuView.findViewById(R.id.finish_btn))
				.setOnClickListener(clickListener);

		final LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
		llSearch.setAddStatesFromChildren(true);
		// Sort bar: option 2 is hidden when offline. Its callback reads a four-value state into
		// buyDate, buyNo, supplierName and faReceAmt, then reloads.
		final SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);
		if (!BusiUtil.isOnlinePattern()) {
			selectRank.setViewGone(2);
		}
		selectRank.setPurchaseTxt();
		selectRank.setrank(() -> {
			rankState = selectRank.getstate();
			buyDate = rankState[0];
			buyNo = rankState[1];
			supplierName = rankState[2];
			faReceAmt = rankState[3];
			reLoad();
		});

		// Tapping the search area swaps the sort bar for the search box and opens the keyboard
		// with the focus in it.
		findViewById(R.id.ll_search_rank).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectRank.setVisibility(View.GONE);
						llSearch.setVisibility(View.VISIBLE);
						et_key.setFocusable(true);
						et_key.setFocusableInTouchMode(true);
						et_key.requestFocus();
						AndroidUtil.showSoftInputFromWindow(PurchasedListActivity.this);
					}
				});
		
		// Swaps back to the sort bar; showSearchRed marks the bar while search text is still set.
		findViewById(R.id.iv_rank).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRank.setVisibility(View.VISIBLE);
				llSearch.setVisibility(View.GONE);

				if(StringUtil.isStringEmpty(et_key.getText()
						.toString()))
				    selectRank.showSearchRed(false);
				else
					selectRank.showSearchRed(true);
				AndroidUtil.hideSoftInputFromWindow(PurchasedListActivity.this);
			}
		});

		et_key = (EditText) findViewById(R.id.search_key);
		// Emptying the box, by typing or by the clear button, resets searchKey and reloads at
		// once. Non-empty text only swaps the scan button for the clear button; the search itself
		// waits for the editor action.
		et_key.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(StringUtil.isStringEmpty(et_key.getText().toString())){
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);

					searchKey = "";
					reLoad();
				}else {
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
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Search, Go and unspecified actions (such as a hardware Enter) all submit the
				// search. isSearching blocks repeat submits until handle or a rejected reLoad
				// clears it. Returning false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED || 
						actionId == EditorInfo.IME_ACTION_GO) {
				if (!isSearching){
					isSearching = true;
					
					searchKey = et_key.getText().toString();
					reLoad();
				}
					return false;
				}
				return false;
			}
		});
		
		findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_key.setText("");
			}
		});
		findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the scanner with request code 10; onActivityResult puts the scanned code
				// in the search box and reloads.
				Intent intent = new Intent(WiseActions.Scan_Action);
                intent.putExtra("ScanHint", "请扫描 单据编号");
                intent.putExtra("Searchkey", true);
                startActivityForResult(intent, 10);
			}
		});
		
		// Prefills the search box with barCode; a non-empty value also becomes searchKey and shows
		// the clear button instead of the scan button.
		et_key.setText(barCode);
		if(StringUtil.isStringNotEmpty(barCode)){
			searchKey = et_key.getText().toString();
			findViewById(R.id.btn_bar).setVisibility(View.GONE);
			findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
		}
		
		// Resets every filter field; write-back goes back to "0", not to empty. Nothing reloads
		// until the finish button is tapped.
		findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.create_user)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId("");
				((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).setText("0");
				((SearchDropDownView) menuView.findViewById(R.id.io_state)).setText("");
				((SearchDropDownView) menuView.findViewById(R.id.sddv_image_remark)).setText("");
			}
		});

		SearchDropDownView wbSearchDropDownView = (SearchDropDownView) findViewById(R.id.write_back_search);
		// Return mode hides the IO-state and write-back filters. Otherwise the real-time IO
		// setting is fetched, and its reply can hide io_state again.
		if (WiseActions.BuyReturnAdd_Action.equals(classType)){
			menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
			wbSearchDropDownView.setVisibility(View.GONE);
		}else{
			menuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
			wbSearchDropDownView.setVisibility(View.VISIBLE);
			queryIoState();
		}
	}

	// 查询是否开启实时出入库
	private void queryIoState() {
		business.queryRealTimeIO();
	}
	
	// 筛选菜单完成按钮
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			reLoad();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// The image upload helper sees every result first; the branches below then handle search
		// and filter results.
		imageUploadUtil.onActivityResult(requestCode, resultCode, result);
		if(result!=null){
			// resultCode 222 is checked before any request code, so any screen that returns 222
			// fills the search from "Barcode".
			if(resultCode==222){
				String barCode = result.getStringExtra("Barcode");
				et_key.setText(barCode);
				searchKey = et_key.getText().toString();
				reLoad();
			}else if (requestCode == 10) {
				// -1 is Activity.RESULT_OK for the scan started with request code 10.
				if (resultCode == -1) {
					String barCode = result.getStringExtra("SCAN_RESULT");
					et_key.setText(barCode);
					searchKey = et_key.getText().toString();
					reLoad();
				}
			} else if (2 == requestCode){
				// Picking a branch scopes the warehouse filter to that branch id and clears any
				// warehouse already chosen.
				if(result.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.branch))
						.setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
						.setBranchId(result.getStringExtra("Id"));
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setText("","");
				}
			} else if (3 == requestCode){
				if(result.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search))
							.setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}
			} else if (4 == requestCode){
				if(result.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.operator_user))
							.setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}
			}else if (5 == requestCode){
				if(result.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.create_user))
							.setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}
			} else if (requestCode == 106){
				if(result.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.io_state))
							.setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}
			}else if(requestCode == 50){
				if(result.hasExtra("Type")){
					((SearchDropDownView) menuView.findViewById(R.id.sddv_image_remark))
							.setText(result.getStringExtra("Type"), result.getStringExtra("TypeStr"));
				}
			}
		}
	}

	@Override
	public int getLayout(){
		return R.layout.purchased_list;
	}
	
	@Override
	public void query() {
		// Reads every filter from the menu. Range and text fields use getText; picker fields use
		// getSelectValue, the id stored with setText(id, name).
		try {
			String strBuyNo = "";
			String strbuyDate = "";
			String strSupplierName = "";
			String strfaReceAmt = "";
			String writeBackSearch = ((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).getText();
			String startDate1 = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
			String endDate1 = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
			String startDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
			String endDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
			String createUserSearch = ((SearchDropDownView) menuView.findViewById(R.id.create_user)).getSelectValue();
			String operatorUserSearch = ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).getSelectValue();
			String warehouseSearch = ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).getSelectValue();
			String branchId = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
			String stateSearch  = ((SearchDropDownView) menuView.findViewById(R.id.io_state)).getSelectValue();
			String imgRemarkSearch = ((SearchDropDownView) menuView.findViewById(R.id.sddv_image_remark)).getSelectValue();
			String writeBackStr = "0";
			String isReturn = "";
			String sortName = "";
			String sortType = "";
			// Sorting uses the first non-empty of buyDate, buyNo, supplierName and faReceAmt as
			// sortName, and passes that field's value as sortType. buyDate starts as "desc", so
			// the first load sorts by BuyDate with "desc".
			if(StringUtil.isStringNotEmpty(buyDate)){
				strbuyDate = buyDate;
				sortName = "BuyDate";
				sortType = strbuyDate;
			} else if(StringUtil.isStringNotEmpty(buyNo)){
				strBuyNo = buyNo;
				sortName = "BuyNo";
				sortType = strBuyNo;
			} else  if(StringUtil.isStringNotEmpty(supplierName)){
				strSupplierName = supplierName;
				sortName = "SupplierName";
				sortType = strSupplierName;
			} else if(StringUtil.isStringNotEmpty(faReceAmt)){
				strfaReceAmt = faReceAmt;
				sortName = "FAReceAmt";
				sortType = strfaReceAmt;
			}
			// Return mode sends "1" for both writeBackStr and isReturn in place of the defaults.
			if(WiseActions.BuyReturnAdd_Action.equals(classType)){
				writeBackStr = "1";
				isReturn = "1";
			}

			// Asks for page curPageIndex with PageMinSize rows; the reply arrives in handle as
			// "SaleAndStorageBusiness.queryBuyList".
			business.queryBuyList(isReturn, stateSearch, writeBackStr, branchId, false, writeBackSearch, 
					warehouseSearch, searchKey.trim(), startDate1, endDate1, startDate, endDate, 
					createUserSearch, operatorUserSearch, "", curPageIndex, APPConstants.PageMinSize, 
					sortName, sortType, imgRemarkSearch);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even when building the request threw a JSONException, so the base query step is
		// never skipped.
		super.query();
	}

	/**
	 * Stores the book state in state, then opens the add-bill screen only if canChangeStore allows
	 * it.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException {
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
		if(canChangeStore()){
			Intent intent = new Intent();
		    intent.setAction(WiseActions.BuyAdd_Action);
		    intent.putExtra("isFromList", true);
		    startActivity(intent);
		}
	}
		
	@Override
	public void handle(Object param, MessageType message) {
		try {
			// Only BusinessData replies are handled; any other param is ignored.
			if (param instanceof BusinessData) {
				BusinessData busiData = (BusinessData) param;

					if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
						if ("SaleAndStorageBusiness.queryBuyList".equals(busiData.getActionName())) {
							// When sorting by date, "StrBuyDate" is passed to addData; other sorts
							// pass an empty key.
							if(StringUtil.isStringNotEmpty(buyDate))
								addData(busiData, "StrBuyDate");
							else
								addData(busiData, "");
							
							// The total is read from the first row's TotalAmt once per reload;
							// later pages leave it alone, and an empty first page shows "0".
							if(!totalLoaded){
								 JSONArray array = busiData.getData()
							            .getJSONArray("Data");
								 
								 if(array.length() > 0){
									JSONObject obj = array.getJSONObject(0);
									((TextView) findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(
											BusiUtil.getValue(obj,"TotalAmt"), MoneyDecimalDigits)); 
								 }else{
									 ((TextView) findViewById(R.id.totalAmt)).setText("0");
								 }
								 
								 totalLoaded = true;
							}
							
							// Moves focus off the search box and closes the filter menu if it is
							// open.
							findViewById(R.id.request_focus).requestFocus();
							if (slidingMenu.isMenuShowing())
								slidingMenu.toggle();
							
							isSearching = false;
						} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())) {
							// needSobState tells an add-button request apart from the startup
							// query. It is cleared after use so a later reply only updates state.
							if(needSobState){
								getSOBState(busiData);
								needSobState = false;
							}
							else
								state = busiData.getData().getInt(BusinessData.PARAM_DATA);
						} else if("ACT_Buy_WriteBackBuy".equals(busiData.getActionName())){
							AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), 1);
							// A successful write-back shows the server message and reloads, so the
							// row's new state appears.
							reLoad();
						}else if("ACT_RealTime_IO".equals(busiData.getActionName())){
							JSONArray array = busiData.getData().getJSONArray(
									"Data");
							if (array.length() > 0) {
								int arrLen = array.length();
								// IsOpenIO takes its value from the entry whose ConfigCode is
								// "IsOpenIO"; if no such entry exists it keeps its earlier value.
								for (int i = 0; i < arrLen; i++) {
									JSONObject objChild = array
											.getJSONObject(i);
									if (objChild.getString("ConfigCode").equals(
											"IsOpenIO")) {
										IsOpenIO = objChild
												.getInt("ConfigValue");
									} 
								}
							}

							if (IsOpenIO != 0) {
								menuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
							} else {
								menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
							}
						}else if("ACT_isBuyReturnAll".equals(busiData.getActionName())){
							JSONObject obj = busiData.getData().getJSONObject("Data");
							// If every received item is already returned, only a toast is shown.
							// Otherwise the screen closes and product selection opens for that
							// BuyId.
							if(obj.getBoolean("IsReturnAll")){
								AndroidUtil.showToastMessage(PurchasedListActivity.this,"入库的商品已全部退货。", 1);
							}
							else{
								finish();
			     				ProductSelectLaunchUtil.launchActivityForBillReturn(PurchasedListActivity.this, SelectBillProductActivity.class,
										obj.getString("BuyId"), "", "", "", null, 4, "", "");
							}
						}
					} else {
						// Any failed reply clears both flags, so search and the add button work
						// again.
						isSearching = false;
						needSobState = false;
						
						/**如果是在搜索,加载更多出现超时**/
						if("SaleAndStorageBusiness.queryBuyList".equals(busiData.getActionName()) 
								&& BusinessData.TimeOutCode.equals(BusiUtil.getValue(busiData.getData(),BusinessData.RequstState))){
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
						} else {
							String msg = busiData.getData().getString(BusinessData.RP_Message);
							// A failed write-back whose message contains the lock character is
							// shown as a toast; every other failure message goes to a dialog.
							if("ACT_Buy_WriteBackBuy".equals(busiData.getActionName()) && msg.contains("锁")){
								AndroidUtil.showToastMessage(this, msg, 1);
							} else{
								sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
							}
						}
					}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new PurchasedListDataAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
		// Row field names registered with the base list; the click handlers below read rows by
		// these names.
		listItemKey.add("BuyNo");
		listItemKey.add("OtherFee");
		listItemKey.add("BuyId");
		listItemKey.add("BuyAmtStr");
		listItemKey.add("SupplierName");
		listItemKey.add("DisCountAmtStr");
		listItemKey.add("DiscountRateStr");
		listItemKey.add("StrBuyDate");
		listItemKey.add("RealPayAmtStr");
		listItemKey.add("StrStatrDate");
		listItemKey.add("BuyUserName");
		listItemKey.add("WriteBack");
		listItemKey.add("CreateUserName");
		listItemKey.add("StrProductName");
		listItemKey.add("BillState");
		listItemKey.add("FAReceAmt");
		listItemKey.add("IOState");
		listItemKey.add("TotalAmt");
		listItemKey.add("BranchId");
		listItemKey.add("CreateUserName");
		listItemKey.add("CreateDate");
		listItemKey.add("IsRealTimeIO");
		listItemKey.add("SupplierIsStop");
		listItemKey.add("BuyUser");
		listItemKey.add("CreateUserId");
		listItemKey.add("WarehouseIsStop");
		listItemKey.add("BusiFilePath");
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Passes the click to VdsAgent before any handling.
		VdsAgent.onItemClick(this, adapterView, view, position, id);
		if (!getIsRefreshing()) {
            // Positions at or past listData.size() are ignored, and so are clicks made during a
            // refresh.
            if(position >= listData.size())
                return ;
			Object strBuyId = listData.get(position).get("BuyId");
			String isRealTimeIO = listData.get(position).get("IsRealTimeIO").toString();
			String supplierState = listData.get(position).get("SupplierIsStop").toString();
			String writeBackSearch = listData.get(position).get("WriteBack").toString();
			String isStop = BusiUtil.getValueFromMap(listData.get(position), "WarehouseIsStop").toString();
			if(WiseActions.BuyReturnAdd_Action.equals(classType)){
				String billState = String.valueOf(listData.get(position).get("BillState"));
				// In return mode, BillState "2" and IOState "1" each block the return with a
				// toast.
				if("2".equals(billState)){
					AndroidUtil.showToastMessage(PurchasedListActivity.this,
							getString(R.string.can_not_return), 
							1);
					return;
				}

				if(listData.get(position).containsKey("IOState")){
					String ioState = listData.get(position).get("IOState").toString();
					if("1".equals(ioState)){
						AndroidUtil.showToastMessage(PurchasedListActivity.this,
								getString(R.string.can_not_return_sale), 
								1);
						return;
					}
				}
				
				 // Real-time IO with BillState "1", or IOState "2", first asks the server whether
				 // everything is already returned; the reply is handled under ACT_isBuyReturnAll.
				 if (("1".equals(isRealTimeIO) && "1".equals(billState)) 
						|| "2".equals(listData.get(position).get("IOState").toString())){
					 business.isBuyReturnAll(strBuyId.toString());
				 }else{
					// Otherwise a stopped supplier or a stopped warehouse blocks the return; if
					// neither is stopped, product selection opens and this screen closes.
					if(supplierState.equals("1")){
						AndroidUtil.showToastMessage(PurchasedListActivity.this,getString(R.string.supplier_stop_tip2),1);
						return;
					}
					if(isStop.equals("1")){
						AndroidUtil.showToastMessage(PurchasedListActivity.this, getString(R.string.warehouse_stop_edit), 1);
					}else {
						ProductSelectLaunchUtil.launchActivityForBillReturn(PurchasedListActivity.this, SelectBillProductActivity.class,
								strBuyId+"", "", "", "", null, 4, "", "");
						finish();
					}
			    }
			}else{
				Intent intent = new Intent();
				intent.setAction(WiseActions.BuyDetail_Action);
				// Details get BuyId, WriteBack and IOState as strings; String.valueOf turns a
				// missing value into "null".
				intent.putExtra("BuyId", strBuyId.toString());
				intent.putExtra("WriteBack", String.valueOf(listData.get(position).get("WriteBack")));
				intent.putExtra("IOState", String.valueOf(listData.get(position).get("IOState")));
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Long clicks are always consumed by returning true, including during a refresh and on
		// positions past the data.
		if (getIsRefreshing())
			return true;
		
		int listSize = listData.size();
        if(position >= listSize)
            return true;
		Map<String, Object> dataItem = listData.get(position);
		String busiFilePath = BusiUtil.getValueFromMap(dataItem,"BusiFilePath");
		String billState = String.valueOf(listData.get(position).get("WriteBack"));
		// A bill that already has an image path, product type 2, or a bill that cannot be written
		// back goes straight to write-back handling. Any other bill first shows the image pad,
		// whose callback leads back to handleWriteBack.
		if (!StringUtil.isStringEmpty(busiFilePath) || BusiUtil.getProductType() == 2 || !canWriteBack(billState)) {
			handleWriteBack(dataItem);
		} else {
			BusiInfo busiInfo = new BusiInfo(BusiUtil.getValueFromMap(dataItem,"BuyId"),
					BusiUtil.getValueFromMap(dataItem,"BuyNo"), BusiUtil.getValueFromMap(dataItem,"CreateUserId"),
					BusiUtil.getValueFromMap(dataItem,"BranchId"));
			imageUploadUtil.setBusiInfo(busiInfo); //设置单据编号

			imageUploadUtil.setOnWriteBackCallBack(item -> handleWriteBack(item));
			
			imageUploadUtil.showContextPad(dataItem, 1, position);
		}
		return true;
	}

	/**
	 * Built in a field initializer with this activity as context; onActivityResult and
	 * onItemLongClick both use it.
	 */
	private BillListUploadImageUtil imageUploadUtil = new BillListUploadImageUtil(this,99,"1");

	/**
	 * Returns false in return mode or when the bill cannot be written back, and true otherwise,
	 * including after a permission toast. Write-back needs both the menu permission and the right
	 * to write off the bill of its creator or buyer.
	 */
	private boolean handleWriteBack(Map<String, Object> dataItem) {
		if (!BusiUtil.getPermByMenuId(buyMenuId,
				BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(dataItem,"CreateUserId"), BusiUtil.getValueFromMap(dataItem,"BuyUser"))) {
			AndroidUtil.showToastMessage(this, getString(R.string.no_perm_writeback), 0);
		} else {
			if(WiseActions.BuyReturnAdd_Action.equals(classType))
				return false;

			String billState = String.valueOf(dataItem.get("WriteBack"));
			if(!canWriteBack(billState))
				return false;

			// A book that cannot be edited only shows a toast and ends the write-back.
			if(!LoginActivity.IsCanEditData){
			    if(canWriteBack(billState)){
					AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
					return true;
			    }
			}

			// Asks for confirmation only if canChangeStore allows it. Confirming sends
			// writeBackBuy, whose reply handle treats as ACT_Buy_WriteBackBuy.
			if(canChangeStore())
				confirm(getString(R.string.writeback_bill_tip),new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							String id = String.valueOf(dataItem.get("BuyId"));
							business.writeBackBuy(id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open filter menu before it can leave the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private View menuView = null;
	private String[] rankState;
	private String buyNo;
	private String supplierName;
	private String faReceAmt;
	/**
	 * Default sort value, so the first query sorts by BuyDate.
	 */
	private String buyDate = "desc";
	/**
	 * Starts empty, never null, so query can call trim on it safely.
	 */
	private String searchKey = "";
	private boolean needSobState = false;
	/**
	 * Cleared by reLoad and set by the first list reply, so the total is read once per search.
	 */
	private boolean totalLoaded = false;

	@Override
	public void setNoData(boolean nodata) {
		// Swaps the pull-down list for the empty-state view, and back.
		if (nodata) {
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers the accelerometer for shake detection; the matching removal in onStop stops
		// readings while the screen is not visible.
		if (sensorManager != null) {// 注册监听器
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			// 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
		}
		initOfflineView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	public void shakeAction() {
		// Opens the help page at the purchase-list module.
		Intent helpIntent = new Intent();
		helpIntent.setClass(baseContext, HelpPageActivity.class);
		helpIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Buy_List);

		startActivity(helpIntent);
	}
}
