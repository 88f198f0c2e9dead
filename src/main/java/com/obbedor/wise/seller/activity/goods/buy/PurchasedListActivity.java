/*
 * Shows the user's purchase bills as a paged list that can be filtered, searched, sorted and
 * totalled, and runs in one of two modes chosen by the "classType" intent extra. In history mode a
 * tap opens the bill's detail screen and a long press voids the bill. In return mode
 * (BuyReturnAdd_Action) a tap chooses the bill to return against: the code writes the bill id into
 * PurchasedReturnAddActivity's static fields and finishes. onCreate wires everything in initViews,
 * reLoad checks the date ranges, and query reads the filter menu and asks SaleAndStorageBusiness
 * for a page. Every server reply comes back through handle, which branches on the action name and
 * updates fields shared with the listeners, such as searchKey, the rank fields, totalAmtLoaded and
 * pendingAddCheck.
 */
package com.obbedor.wise.seller.activity.goods.buy;

import android.app.Activity;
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
import com.obbedor.wise.seller.adapter.PurchasedListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货列表
 *
 */
public class PurchasedListActivity extends BaseListActivity{
	
	 private String logTag = "PurchasedListActivity";
	private String searchKey = "";
	/**
	 * Starts as "desc" so the first load sorts by BuyDate descending; query sorts by the first
	 * non-empty rank field, checked in the order date, bill number, supplier, amount.
	 */
	private String rankDate = "desc";
	private String rankBuyNo;
	private String rankSupplier;
	private String rankAmount;
	public EditText et_key;
	/**
	 * Filled from SelectRank.getstate(); rankBy reads index 0 as date, 1 as bill number, 2 as
	 * supplier and 3 as amount.
	 */
	private String[] rankState;

	private View menuView = null;

	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	String classType = "";
	String purchasedBarCode = "";
	
	/**
	 * Gets messages from the JoyinWiseSensorEventListener built in onCreate; a message with what
	 * == 10 opens the help page unless IsOpenHelpPage is already set.
	 */
	Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 10:
				if(!IsOpenHelpPage)
					shakeAction();
				break;
			}
		};
	};
	
	/**
	 * Set only by the add button, so that the next SOB-state reply opens the add screen instead of
	 * just storing the state; handle clears it on that reply and on any failed reply.
	 */
	private boolean pendingAddCheck = false;
	/**
	 * The total amount label is filled from the first successful list reply after each reLoad;
	 * reLoad resets this flag so that later pages leave the label unchanged.
	 */
	private boolean totalAmtLoaded = false;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener is registered with the accelerometer in onResume and unregistered in
		// onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		
		// Picks the mode: BuyReturnAdd_Action means choosing a bill for a return, and any other
		// value, null included, means purchase history.
		classType = getIntent().getStringExtra("classType");
		initViews();
		
		purchasedBarCode = getIntent().getStringExtra("PurchasedBarCode");
		// In return mode with a barcode extra, the list is queried at once.
		if(WiseActions.BuyReturnAdd_Action.equals(classType) && 
				StringUtil.isStringNotEmpty(purchasedBarCode)){
			query();
		}
	}
	
	@Override
	public void reLoad() {
		et_key.clearFocus();
		totalAmtLoaded = false;
        // The creation-date range is checked first; the business-date range is checked only when
        // the creation dates pass.
        String startDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
        String endDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
        if(StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate) && startDate.compareTo(endDate)>=1){
        	alert("制单开始日期不能大于制单结束日期");
        	isSearching = false;
        	return;
        }else{
        	startDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
            endDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
            if(StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate) && startDate.compareTo(endDate)>=1){
            	alert("业务开始日期不能大于业务结束日期");
            	isSearching = false;
            	return;
            }
        }
		super.reLoad();
	}
	
	private void initViews(){

        // Sets the page size to PageMinSize, the same size query sends for every page.
        nowPageSize = APPConstants.PageMinSize;

        // Without view permission on the buy menu, a toast is shown and finish() is called.
        if(!BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_VIEW)){ //没查看权限的情况下，退出当前页面
            AndroidUtil.showToastMessage(PurchasedListActivity.this,
            		getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
        }
		
		// pendingAddCheck is false at this point, so the reply only stores the account-set state.
		querySOBState();
		slidingMenu = initSlidingMenu(R.layout.purchased_list_menu);
        menuView = slidingMenu.getMenu();
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// Product type 1 shows the branch filter. Types other than 0 and 51 hide branch and
		// warehouse and drop the line under operator. Types 0 and 51 hide only branch and drop the
		// line under warehouse.
		if(1 == BusiUtil.getProductType()){
			menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
		}else if(BusiUtil.getProductType() != 0 && 
				51 != BusiUtil.getProductType()){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).showLine(false);
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
		}
		
		commonBusiness = new CommonBusiness(this);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		
		// The filter button clears focus and hides the keyboard before sliding the menu open, so
		// the soft keyboard does not cover the menu.
		titleBar.setBtnRightSecond(R.drawable.title_filter_btn, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						et_key.clearFocus();
						
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
						
						slidingMenu.showMenu();
					}
				},"进货搜索");
		
		if(!WiseActions.BuyReturnAdd_Action.equals(classType)){
			// The add button is not opened directly. It checks the closed-ledger flag, then sets
			// pendingAddCheck and queries the account-set state; handle passes the reply to
			// getSOBState, which opens the add screen only if canChangeStore() allows it.
			if(BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_ADD)){ //无新增权限的情况下不显示新建按钮
		   	    titleBar.setBtnRightFirst(R.drawable.title_add_btn,new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!LoginActivity.IsCanEditData) {
                            AndroidUtil.showToastMessage(PurchasedListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
                            return;
                        }

                        pendingAddCheck = true;
                        querySOBState();
                    }
                }, "新增进货");
			}
		   	
		   	titleBar.setTitle("进货历史");
		}else{
			// In return mode the llBtn bar is hidden and the title changes to the bill-selection
			// text; no add button is created in this mode.
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			titleBar.setTitle("选择进货单");
		}
		
		// The menu's finish row and its button both reload the list. setAddStatesFromChildren
		// makes the row take on the button's pressed state.
		LinearLayout ll_finish_btn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(reloadClickListener);
		ll_finish_btn.setAddStatesFromChildren(true);
		(( Button )menuView.findViewById(R.id.finish_btn)).setOnClickListener(reloadClickListener);
		
		final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchLayout.setAddStatesFromChildren(true);
		final SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);
		// When not in online mode, item 2 of the rank selector is hidden.
		if(!BusiUtil.isOnlinePattern()){
			selectRank.setViewGone(2);
		}
		
		selectRank.setPurchaseTxt();
		// A rank change copies all four sort states into the fields and reloads, so query applies
		// the new sort from page one.
		selectRank.setrank(new SelectRank.Rank() {
			@Override
			public void rankBy() {
				rankState = selectRank.getstate();
				rankDate = rankState[0];
				rankBuyNo = rankState[1];
				rankSupplier = rankState[2];
				rankAmount = rankState[3];
				reLoad();
			}
		});
		// Tapping the rank area swaps the sort selector for the search box and opens the keyboard
		// on it; iv_rank below swaps them back and hides the keyboard.
		findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRank.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
				et_key.setFocusableInTouchMode(true);
			    et_key.requestFocus();
				AndroidUtil.showSoftInputFromWindow(PurchasedListActivity.this);
			}
		});
		
		findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRank.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);
				AndroidUtil.hideSoftInputFromWindow(PurchasedListActivity.this);
			}
		});

	       et_key = (EditText) findViewById(R.id.search_key);
	        // Typing only toggles between the scan and clear buttons. Only an empty box changes
	        // the list: it clears searchKey and reloads unfiltered. The clear button sets empty
	        // text, so it takes this same path.
	        et_key.addTextChangedListener( new TextWatcher() {
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	                if (StringUtil.isStringEmpty(et_key.getText().toString())) {
	                    findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
	                    findViewById(R.id.btn_clear).setVisibility(View.GONE);
	                    searchKey = "";
	                    reLoad();
	                }else{
	                    findViewById(R.id.btn_bar).setVisibility(View.GONE);
	                    findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
	                }
	            }

	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	            }

	            @Override
	            public void afterTextChanged(Editable s) {

	            }
	        });
	        // Search, Go and Enter (IME_NULL) commit the typed text as searchKey. isSearching
	        // blocks repeat reloads until handle, or a failed date check, resets it. Returning
	        // false leaves the default editor handling in place.
	        et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
	                        actionId == EditorInfo.IME_NULL ||
	                        actionId == EditorInfo.IME_ACTION_GO) {
	                    if(!isSearching)
	                    {
	                        isSearching = true;
	                        searchKey = et_key.getText().toString();
	                        reLoad();
	                    }
	                }
	                return false ;
	            }
	        });
	        // 搜索框清除
	        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                et_key.setText("");
	            }
	        });
	        // 搜索框扫码
	        findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Opens the scanner with request code 10; onActivityResult puts the scanned
	                // code into the search box and reloads.
	                Intent intent = new Intent(WiseActions.Scan_Action);
					intent.putExtra("ScanHint","请扫描 单据编号");
					intent.putExtra("Searchkey", true);
	                startActivityForResult(intent, 10);
	            }
	        });
		// Puts purchasedBarCode into the search box; when it is non-empty it also becomes
		// searchKey and the clear button replaces the scan button.
		et_key.setText(purchasedBarCode);
		if(StringUtil.isStringNotEmpty(purchasedBarCode)){
                searchKey = et_key.getText().toString();
				findViewById(R.id.btn_bar).setVisibility(View.GONE);
				findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
        }

        // Resets every filter field in the menu; this does not reload the list.
        findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchFields();;
            }
        });

		// This field is looked up through the activity's findViewById rather than through
		// menuView.
		SearchDropDownView writeBack = (SearchDropDownView)findViewById(R.id.write_back_search);

		// Return mode hides the IO-state and write-back filters. History mode shows them and asks
		// for the real-time IO setting, and the ACT_RealTime_IO reply then decides again whether
		// io_state stays visible.
		if(WiseActions.BuyReturnAdd_Action.equals(classType)){
			menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
			writeBack.setVisibility(View.GONE);
		}else{
			menuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
			writeBack.setVisibility(View.VISIBLE);
			queryRealTimeIo();
		}
	}
	
	private void queryRealTimeIo(){
		try{
			// A JSONException while building the request is only printed.
			saleAndStorageBusiness.queryRealTimeIO();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void clearSearchFields(){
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
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 222 is checked before any request code and always runs a barcode search.
        // After that, 10 is the scanner, 2 branch, 3 warehouse, 4 operator, 5 creator and 106 IO
        // state; the picker results take effect only when they carry an "Id" extra.
        if(data != null){
			if(resultCode == 222)
			{
				String purProductBarCode = data.getStringExtra("Barcode");

				et_key.setText(purProductBarCode);
				searchKey = et_key.getText().toString();
				reLoad();
			}else if(requestCode == 10){
				if (resultCode == Activity.RESULT_OK){
					String barcode = data.getStringExtra("SCAN_RESULT");
                    et_key.setText(barcode);
                    searchKey = et_key.getText().toString();
					reLoad();
                }
			}else if(2 == requestCode){
				// Choosing a branch also sets it as the warehouse field's branch and empties the
				// warehouse, so a warehouse picked under the previous branch is not kept.
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView) menuView.findViewById(R.id.branch)).
						setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).
						setBranchId(data.getStringExtra("Id"));
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).
						setText("","");
					
				}
			}
			else if(3 == requestCode){
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).
						setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			}
			else if(4 == requestCode){
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView) menuView.findViewById(R.id.operator_user)).
						setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			}else if(5 == requestCode){
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView) menuView.findViewById(R.id.create_user)).
							setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			}else if(requestCode == 106){
				if(data == null)
					return;
				if(data.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.io_state)).
							setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			}
        }
    }

	@Override
	public int getLayout() {
		return R.layout.purchased_list;
	}

	@Override
	public void query() {
		try {
			String writeBack = ((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).getText();
			String createStartDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
			String createEndDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
			String saleStartDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
			String saleEndDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
			String createUser = ((SearchDropDownView) menuView.findViewById(R.id.create_user)).getSelectValue();
			String operatorUser = ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).getSelectValue();
			String warehouseId = ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).getSelectValue();
			String branchId = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
			String ioState = ((SearchDropDownView) menuView.findViewById(R.id.io_state)).getSelectValue();

			String billType = "0";
			String isReturn  = "";

			String rankField = "";
			String rankValue = "";
			// Only one sort is sent. For example, an empty date state with a non-empty bill-number
			// state gives rankField "BuyNo" with that state as the value, and the supplier and
			// amount states are ignored.
			if(StringUtil.isStringNotEmpty(rankDate)){
				rankField = "BuyDate";
				rankValue = rankDate;
			}else if(StringUtil.isStringNotEmpty(rankBuyNo)){
				rankField = "BuyNo";
				rankValue = rankBuyNo;
			}else if (StringUtil.isStringNotEmpty(rankSupplier)){
				rankField = "SupplierName";
				rankValue = rankSupplier;
			}else if (StringUtil.isStringNotEmpty(rankAmount)){
				rankField = "FAReceAmt";
				rankValue = rankAmount;
			}

			if(WiseActions.BuyReturnAdd_Action.equals(classType)){
				billType = "1";
				isReturn = "1";
			}
			
			saleAndStorageBusiness.queryBuyList(isReturn,ioState,billType,branchId,false,writeBack,warehouseId,
												searchKey.trim(),createStartDate,
												createEndDate,saleStartDate,saleEndDate,createUser,
												operatorUser,"",curPageIndex, APPConstants.PageMinSize,
												rankField,rankValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.query();
	}
	
	/**
	 * Stores the account-set state from the reply's data field, then opens the add-purchase screen
	 * with isFromList set, but only if canChangeStore() allows it with that state.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException{
		JSONObject resp = busiData.getData();
		state = resp.getInt(BusinessData.PARAM_DATA);
		
    	if(canChangeStore())
    	{
    		Intent intent = new Intent();
            intent.setAction(WiseActions.BuyAdd_Action);
            intent.putExtra("isFromList", true); 
            startActivity(intent);
    	}
	}
	
	@Override
	public void handle(Object busiObj, MessageType msgType) {
		try{
			if(busiObj instanceof BusinessData){
				BusinessData busiData = (BusinessData)busiObj;
				
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){ //成功咯
					if("SaleAndStorageBusiness.queryBuyList".equals(busiData.getActionName()))
		    		{
						// The StrBuyDate key is passed to addData only while sorting by date;
						// otherwise it gets an empty string.
						if(StringUtil.isStringNotEmpty(rankDate)){
					    	addData(busiData,PurchasedListDataAdapter.PARAM_StrBuyDate);
					    }else{
					    	addData(busiData,"");
					    }

						// The total is read from the TotalAmt of the first returned record and
						// formatted with MoneyDecimalDigits; an empty page shows "0".
						if(!totalAmtLoaded){
							JSONArray data = busiData.getData().getJSONArray("Data");
							if(data.length() > 0){
								JSONObject dataJson = data.getJSONObject(0);
								String totalAmt = BusiUtil.getValue(dataJson,"TotalAmt");
								TextView totalAmtTV = (TextView)findViewById(R.id.totalAmt);
								totalAmtTV.setText(StringUtil.parseMoneySplitView(totalAmt,MoneyDecimalDigits));
							}else{
								((TextView)findViewById(R.id.totalAmt)).setText("0");
							}

							totalAmtLoaded = true;
						}

						//获取焦点
				    	findViewById(R.id.request_focus).requestFocus();
				    	
				    	// Closes the filter menu if it is open, so the user sees the new results.
				    	if(slidingMenu.isMenuShowing())
				    	{
				    		slidingMenu.toggle();
				    	}
				    	isSearching = false;
		    		}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName()))
				    {
		    			// A reply caused by the add button goes to getSOBState. A reply from the
		    			// check in initViews only updates state, which canChangeStore and
		    			// onItemLongClick later use.
		    			if(pendingAddCheck) {
                            getSOBState(busiData);
                            pendingAddCheck = false;
                        }else{
                            JSONObject resp = busiData.getData();
                            state = resp.getInt(BusinessData.PARAM_DATA);
                        }
				    }
					else if("ACT_Buy_WriteBackBuy".equals(busiData.getActionName()))
					{
						// After a void, the server's message is shown and the list is reloaded to
						// show the bill's new state.
						AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}else if("ACT_RealTime_IO".equals(busiData.getActionName())){
						// Scans the config list for ConfigCode "IsOpenIO" and copies its
						// ConfigValue; if there is no such entry, IsOpenIO keeps its earlier
						// value. A non-zero value shows the IO-state filter.
						JSONObject resp = busiData.getData();
						JSONArray data = resp.getJSONArray("Data");
						if(data.length() > 0){
						   int len = data.length();
						   for(int i=0; i<len; i++){
							   JSONObject config = data.getJSONObject(i);
							   if(config.getString("ConfigCode").equals("IsOpenIO")){
								   IsOpenIO = config.getInt("ConfigValue");
							   }
						   }
						}
						if(IsOpenIO != 0){
							menuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
						}else{
							menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
						}
					}else if("ACT_isBuyReturnAll".equals(busiData.getActionName())){
						// The server decides whether the bill still has stock to return. If
						// everything is already returned, a toast is shown and the list stays
						// open. Otherwise the returned BuyId goes into
						// PurchasedReturnAddActivity.buyId, oldBuyId is emptied and this screen
						// finishes.
						JSONObject resp = busiData.getData();
						JSONObject data = resp.getJSONObject("Data");
						boolean isReturnAll = data.getBoolean("IsReturnAll");

						if(isReturnAll){
							AndroidUtil.showToastMessage(this, "入库的商品已全部退货。", Toast.LENGTH_LONG);
						}else{
                            finish();

							PurchasedReturnAddActivity.oldBuyId = "";
					    	PurchasedReturnAddActivity.buyId = data.getString("BuyId");
							finish();
						}
					}
				}else{
					isSearching = false;
					pendingAddCheck = false;
					// Only a timeout on the list query gets a retry dialog: OK shows the list view
					// again and refreshes, and Cancel does nothing.
					if("SaleAndStorageBusiness.queryBuyList".equals(busiData.getActionName())
							&& BusinessData.TimeOutCode.equals(
							BusiUtil.getValue(busiData.getData(), BusinessData.RequstState))){//服务器调用超时
						
						confirm(getResources().getString(R.string.time_out_tip),"确定","取消",
                            new DialogInterface.OnClickListener() {
					   		@Override
					   		public void onClick(DialogInterface dialog,
					   				int which) {
					   				mPullDownView.setVisibility(View.VISIBLE);
					   				llNoDataRoot.setVisibility(View.GONE);
					   				
					   				onRefresh();
					   		}
                        },
                        new DialogInterface.OnClickListener() {
                        	 @Override
 					   		 public void onClick(DialogInterface dialog,
 					   				int which) {
 					   			
 					   		}
                         }
                        );
					}else{
						JSONObject resp = busiData.getData();
						String errmsg = resp.getString(BusinessData.RP_Message);
						// A failed void whose message contains the lock character is shown as a
						// toast; every other failure message is shown as a dialog.
						if("ACT_Buy_WriteBackBuy".equals(busiData.getActionName()) && errmsg.contains("锁")){
							AndroidUtil.showToastMessage(this,errmsg,Toast.LENGTH_LONG);	
						}else{
							sendMessageToActivity(errmsg,MessageType.SHOW_DIALOG);	
						}
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new PurchasedListDataAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
		listItemKey.add(PurchasedListDataAdapter.PARAM_BuyNo);
		listItemKey.add(PurchasedListDataAdapter.PARAM_OtherFee);
		listItemKey.add(PurchasedListDataAdapter.PARAM_BuyId);
		listItemKey.add(PurchasedListDataAdapter.PARAM_BuyAmtStr);
		listItemKey.add(PurchasedListDataAdapter.PARAM_SupplierName);
		listItemKey.add(PurchasedListDataAdapter.PARAM_DisCountAmtStr);
		listItemKey.add(PurchasedListDataAdapter.PARAM_DiscountRateStr);
		listItemKey.add(PurchasedListDataAdapter.PARAM_StrBuyDate);
		listItemKey.add(PurchasedListDataAdapter.PARAM_RealPayAmtStr);
		listItemKey.add(PurchasedListDataAdapter.PARAM_StrStatrDate);
		listItemKey.add(PurchasedListDataAdapter.PARAM_BuyUserName);
		listItemKey.add(PurchasedListDataAdapter.PARAM_BuyUserName);
		listItemKey.add(PurchasedListDataAdapter.PARAM_WriteBack);
		listItemKey.add(PurchasedListDataAdapter.PARAM_CreateUserName);
		listItemKey.add(PurchasedListDataAdapter.PARAM_StrProductName);
		listItemKey.add(PurchasedListDataAdapter.PARAM_BillState);
		listItemKey.add(PurchasedListDataAdapter.PARAM_FAReceAmt);
		listItemKey.add(PurchasedListDataAdapter.PARAM_IOState);
		listItemKey.add(PurchasedListDataAdapter.PARAM_TotalAmt);
		listItemKey.add(BusinessData.PARAM_CreateUserName);
		listItemKey.add(BusinessData.PARAM_CreateDate);
		listItemKey.add("IsRealTimeIO");
		listItemKey.add("SupplierIsStop");
		listItemKey.add("BuyUser");
		listItemKey.add("CreateUserId");
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {

		// Taps are ignored while a refresh is running or when the position is no longer inside
		// listData.
		if(getIsRefreshing() || listData.size() <= position)
			return;
		
		Object tempBuyId = listData.get(position).get(PurchasedListDataAdapter.PARAM_BuyId);
		String IsRealTimeIO = listData.get(position).get("IsRealTimeIO").toString();
		String IsSupplierStop = listData.get(position).get("SupplierIsStop").toString();
		// Return mode checks in this order: BillState 2 means fully returned; IOState 1 means not
		// yet in stock; real-time IO with BillState 1, or IOState 2, goes to the server's
		// isBuyReturnAll check; a stopped supplier is refused. Otherwise the bill is chosen
		// directly and the screen finishes.
		if(WiseActions.BuyReturnAdd_Action.equals(classType))
		{
			String billState = String.valueOf(listData.get(position).get(PurchasedListDataAdapter.PARAM_BillState));
			if("2".equals(billState)){
				AndroidUtil.showToastMessage(PurchasedListActivity.this,"该单据已全部退货，不能再进行退货！", Toast.LENGTH_LONG);
			}else if(listData.get(position).containsKey(PurchasedListDataAdapter.PARAM_IOState) && "1".equals(listData.get(position).get(PurchasedListDataAdapter.PARAM_IOState).toString())){
				AndroidUtil.showToastMessage(PurchasedListActivity.this,"未入库单据无法进行退货！", Toast.LENGTH_LONG);
			}else if(("1".equals(IsRealTimeIO) && "1".equals(billState)) || "2".equals(listData.get(position).get(PurchasedListDataAdapter.PARAM_IOState).toString())){ // 开启配置
				saleAndStorageBusiness.isBuyReturnAll(tempBuyId.toString());
			}else if(IsSupplierStop.equals("1")){
				AndroidUtil.showToastMessage(PurchasedListActivity.this,"当前供应商已经停用，请启用该供应商之后再进行操作！", Toast.LENGTH_LONG);
			}else{
                PurchasedReturnAddActivity.oldBuyId = "";
                PurchasedReturnAddActivity.buyId = String.valueOf(tempBuyId);
                finish();
			}
		}
		else{
			// History mode opens the detail screen with the bill id, write-back flag and IO state;
			// the write-back value is read using SaleListDataAdapter's key constant.
			Intent intent = new Intent();
			intent.setAction(WiseActions.BuyDetail_Action);
			intent.putExtra("BuyId", tempBuyId.toString());
			String writeBack = String.valueOf(listData.get(position).get(SaleListDataAdapter.PARAM_WriteBack));
			intent.putExtra("WriteBack", writeBack);
			String ioState = String.valueOf(listData.get(position).get(PurchasedListDataAdapter.PARAM_IOState));
			intent.putExtra(PurchasedListDataAdapter.PARAM_IOState,ioState);
			startActivity(intent);
		}
	}
	
	private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reLoad();
        }
    }; 

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,final int position, long arg3) {
		if(getIsRefreshing() || listData.size() <= position)
			return true;

		Map<String,Object> data = listData.get(position);
		if(!BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_WB) ||
				!BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(data, "CreateUserId"),BusiUtil.getValueFromMap(data, "BuyUser"))){
			AndroidUtil.showToastMessage(PurchasedListActivity.this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
			return true;
		}

		// Return mode never voids; neither do rows that canWriteBack rejects for their write-back
		// flag.
		if(WiseActions.BuyReturnAdd_Action.equals(classType))
			return false;

		String isWriteBack = String.valueOf(listData.get(position).get(SaleListDataAdapter.PARAM_WriteBack));
		if(!canWriteBack(isWriteBack)){
			return false;
		}

        // A closed account set (IsCanEditData false) blocks voiding with a toast.
        if (!LoginActivity.IsCanEditData && canWriteBack(isWriteBack)) {
            AndroidUtil.showToastMessage(PurchasedListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
            return true;
        }

		listData.get(position).get(PurchasedListDataAdapter.PARAM_BuyNo).toString();

		// The confirm dialog appears only when canChangeStore() allows it with the stored state.
		// Its OK button sends writeBackBuy for the row's BuyId, and the reply returns to handle as
		// ACT_Buy_WriteBackBuy.
		if (canChangeStore())
		{
			String message = "确定要作废这条单据么？";
			confirm(message, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					try
					{
						String buyId = String.valueOf(listData.get(position)
								.get(PurchasedListDataAdapter.PARAM_BuyId));
						saleAndStorageBusiness.writeBackBuy(buyId);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open filter menu first and only leaves the screen when the menu is
		// closed.
		if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
			slidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setNoData(boolean noData) {
		if(noData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(sensorManager != null){
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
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
	 * Opens the help page with the Buy_List module id; the messageHandler calls this on a shake.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Buy_List);
		startActivity(intent);
	}

}
