/*
 * Shows a paged, sortable and filterable list of purchase-return bills on top of BaseListActivity,
 * which calls reLoad(), query() and handle() for the list. Filter values live in the views of a
 * sliding menu, while the keyword and the four sort states live in fields; reLoad() checks the
 * date ranges, query() reads all of them and sends one list request, and handle() routes each
 * BusinessData reply by its action name. Adding a bill first re-queries the SOB state with
 * pendingAdd set, so that reply opens the add screen. Voiding starts from a long press and goes
 * through an optional image pad, permission checks and a confirmation before the server call, and
 * its reply reloads the list. The sensor listener is given the handler, and a message with what 10
 * opens the help page.
 */
package com.obbedor.wise.seller.buymodule.buyreturn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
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

public class ReturnedPurchaseListActivity extends BaseListActivity{

	public EditText et_key;//搜索关键字
    /**
     * The four sort states copied from SelectRank.getstate(): index 0 is return date, 1 return
     * number, 2 supplier name, 3 amount.
     */
    private String[] sortStates;
    private String returnNoSort;
    private String supplierNameSort;
    private String faReceAmtSort;
    SaleAndStorageBusiness saleStorageBusiness = null;
    CommonBusiness commonBusiness = null;
    
    /**
     * Created with the activity on the main thread, so shake messages are handled there; it is
     * passed to the sensor listener in onCreate.
     */
    Handler handler = new Handler() {  //摇动回调
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Message 10 opens help only while BaseActivity.IsOpenHelpPage is false, so repeated
            // shakes do not stack help pages.
            if (msg.what == 10) {
                if (!BaseActivity.IsOpenHelpPage) {
                    shakeAction();
                }
            }
        };
    };

	/**
	 * Cancel action for the timeout dialog; it does nothing, leaving the list as it was.
	 */
	private static void ignoreDialogClick(DialogInterface dialog, int which) {
	}
	
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);//点击摇一摇后的界面
		// The module id points the help center at the purchase-return list document.
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyReturn_List);//在帮助中心定位当前单据帮助文档对应的ID
		startActivity(intent);
	}

    private String tag = "ReturnedPurchaseListActivity";
    private String keyword = "";//关键字
    /**
     * The list starts sorted by return date, descending; query() checks this field first, so it
     * wins over the other sorts unless SelectRank sets it empty.
     */
    private String returnDateSort = "desc";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onResume registers it with the sensor manager.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);

        // initViews() assigns et_key and filterMenuView, which reLoad() reads, so it has to run
        // first.
        initViews();
        
        reLoad();
    }
    
    //首次加载和搜索时reload
    @Override
    public void reLoad() {
    	et_key.clearFocus();
    	// Cleared so the next successful list reply refreshes the total amount shown above the
    	// list.
    	totalLoaded = false;
    	String createStartDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.createStartDate)).getText();
    	String createEndDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.createEndDate)).getText();
    	if(StringUtil.isStringNotEmpty(createStartDate)&&StringUtil.isStringNotEmpty(createEndDate)){
    		// String.compareTo is positive only when the start text sorts after the end text; this
    		// works as a date check while both texts use the same fixed-width format. Equal dates
    		// give 0 and pass, and an open range (either side empty) is not checked.
    		if(createStartDate.compareTo(createEndDate) >=1){
    			alert("制单开始日期不能大于制单结束日期");
    			// Cleared so a keyword search blocked by this check can be sent again.
    			isSearching = false;
    			return;
    		}
    	}
    	String strBusiStartDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.saleStartDate)).getText();
    	String strBusiEndDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.saleEndDate)).getText();
    	if(StringUtil.isStringNotEmpty(strBusiStartDate)&&StringUtil.isStringNotEmpty(strBusiEndDate)){
    		if(strBusiStartDate.compareTo(strBusiEndDate) >=1){
    			alert("业务开始日期不能大于业务结束日期");
    			isSearching = false;
    			return;
    		}
    	}
    	// Reached only when both date ranges are valid or open.
    	super.reLoad();
    }

    private void initViews() {
    	nowPageSize = APPConstants.PageMinSize;
    	// Without view permission a toast is shown and finish() is called, but finish() does not
    	// return, so the rest of setup still runs.
    	if(!BusiUtil.getPermByMenuId(buyReturnMenuId, BusiUtil.PERM_VIEW)){
    		AndroidUtil.showToastMessage(ReturnedPurchaseListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
    		finish();
    	}
    	// pendingAdd is false here, so the reply only records the state in handle().
    	querySOBState();
    	slidingMenu = initSlidingMenu(R.layout.purchased_return_list_menu);
    	filterMenuView = slidingMenu.getMenu();
    	TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
    	titleBarView.setTitle("进货退货历史");
    	
    	// Product type 1 shows the branch filter; type 2 hides branch and warehouse and drops the
    	// divider under the operator row; any other type hides branch and drops the warehouse
    	// divider.
    	if(1 == BusiUtil.getProductType()){
    		filterMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
    	}else if(2 == BusiUtil.getProductType()){
			filterMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
			filterMenuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user)).showLine(false);
		}else{
    		filterMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
    		((SearchDropDownView)filterMenuView.findViewById(R.id.warehouse_search)).showLine(false);
    	}
    	
    	// The image-remark filter is hidden for product type 2 and when not in online mode.
    	if(2 == BusiUtil.getProductType()||!BusiUtil.isOnlinePattern())
			filterMenuView.findViewById(R.id.sddv_image_remark).setVisibility(View.GONE);
    	
    	// Both business objects must exist before loadIoConfig() at the end of this method and
    	// before any query() call.
    	commonBusiness = new CommonBusiness(this);
    	saleStorageBusiness = new SaleAndStorageBusiness(this);
    	titleBarView.setBtnRightSecond(R.drawable.title_filter_btn,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						openFilterMenu(v);
					}
		},"进货退货搜索");
    	
    	// The add button appears only with add permission for this menu.
    	if(BusiUtil.getPermByMenuId(buyReturnMenuId, BusiUtil.PERM_ADD))
        	titleBarView.setBtnRightFirst(R.drawable.title_add_btn, new OnClickListener(){
				@Override
				public void onClick(View v) {
					onAddClick(v);
				}
			}
        	,"新增进货退货");
    	
		// Both the finish row and its button run reLoad() through clickListener;
		// setAddStatesFromChildren lets the row show its child's pressed state.
		LinearLayout ll_finish_btn = (LinearLayout) filterMenuView.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(clickListener);
		ll_finish_btn.setAddStatesFromChildren(true);
		Button finish_btn = (Button) filterMenuView.findViewById(R.id.finish_btn);
		finish_btn.setOnClickListener(clickListener);

		LinearLayout ll_search = (LinearLayout) findViewById(R.id.ll_search);
		ll_search.setAddStatesFromChildren(true);
		SelectRank rank = (SelectRank) findViewById(R.id.select_rank);
		rank.setPurchaseTxt();
		if(!BusiUtil.isOnlinePattern()){
			rank.setViewGone(2);
		}
		// Any change of sort copies all four states and reloads; query() uses the first non-empty
		// one in the order date, number, supplier, amount.
		rank.setrank(new SelectRank.rankInterface() {
			public void rankFun() {
				sortStates = rank.getstate();
				returnDateSort = sortStates[0];
				returnNoSort = sortStates[1];
				supplierNameSort = sortStates[2];
				faReceAmtSort = sortStates[3];
				reLoad();
			}
		});
		// Switches the header from the sort bar to the search box, focusing it and opening the
		// keyboard.
		findViewById(R.id.ll_search_rank).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rank.setVisibility(View.GONE);
				ll_search.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
				et_key.setFocusableInTouchMode(true);
				et_key.requestFocus();
				AndroidUtil.showSoftInputFromWindow(ReturnedPurchaseListActivity.this);
			}
		});
		findViewById(R.id.iv_rank).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rank.setVisibility(View.VISIBLE);
				ll_search.setVisibility(View.GONE);
				// The red mark on the sort bar shows that a keyword is still typed while the
				// search box is hidden.
				if (StringUtil.isStringEmpty(et_key.getText().toString())) {
					rank.showSearchRed(false);
				} else {
					rank.showSearchRed(true);
				}
				AndroidUtil.hideSoftInputFromWindow(ReturnedPurchaseListActivity.this);
				
			}
		});
    	et_key = (EditText) findViewById(R.id.search_key);
    	
    	// Editing alone never searches, except that emptying the box resets the keyword and
    	// reloads at once; non-empty text only swaps the scan button for the clear button until an
    	// IME action is pressed.
    	et_key.addTextChangedListener(new android.text.TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { 
				if(StringUtil.isStringEmpty(et_key.getText().toString())){
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
					keyword = "";
					reLoad();
				}else{
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
					findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
				}
				
			} 
        });
    	
    	et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
            @Override 
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
                // 按了搜索等键后按关键字重新查询
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||   
                        actionId == EditorInfo.IME_ACTION_UNSPECIFIED || 
                        actionId==EditorInfo.IME_ACTION_GO) { 
					// isSearching stops repeated IME actions from sending overlapping queries.
					// handle() clears it on both success and failure, and reLoad clears it when the
					// dates are rejected. Returning false lets the IME finish its default action.
					if(!isSearching){
						keyword = et_key.getText().toString();
						isSearching = true;
						reLoad();
					}
                    return false; 
                } 
                return false; 
            } 
        }); 
    	
    	// Setting empty text goes through the text watcher, which clears the keyword and reloads.
    	findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() { 
            @Override 
            public void onClick(View v) { 
                et_key.setText("");
            } 
        });

    	findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener() { 
            @Override 
            public void onClick(View v) { 
                   // Request code 10 ties the scan result to the branch in onActivityResult that
                   // fills the keyword and reloads.
                   Intent intent = new Intent(WiseActions.Scan_Action);  
                   intent.putExtra("ScanHint","请扫描 单据编号");
                   intent.putExtra("Searchkey", true);
                   startActivityForResult(intent, 10); 
            } 
        });

    	findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only clears the filter views; the list is not refreshed until the finish button
				// runs reLoad().
				resetFilterFields();
			}
		});
    	// Runs last, after saleStorageBusiness is created; the reply may show the IO-state filter.
    	loadIoConfig();
    }
    /**
     * Drops focus and hides the keyboard before sliding the filter menu open, so the keyboard does
     * not cover it.
     */
    private void openFilterMenu(View v) {
		et_key.clearFocus();
		((InputMethodManager)this.getSystemService( this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et_key.getWindowToken(), 0);
		slidingMenu.showMenu();
	}
    
    //新增
    private void onAddClick(View v){
    	
		// When data cannot be edited only a toast is shown; otherwise the SOB state is queried
		// again and pendingAdd marks that its reply in handle() should go through getSOBState(),
		// which may open the add screen.
		if(!LoginActivity.IsCanEditData){
			AndroidUtil.showToastMessage(
					ReturnedPurchaseListActivity.this,
					this.getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
		}else{
			querySOBState();
			pendingAdd = true;
		}
    }

    private void loadIoConfig(){
    	try {
    		// A JSONException while building the request is only printed; the IO-state filter then
    		// stays in its layout default.
    		saleStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Null until initViews() assigns the sliding menu's view; every filter read and write goes
     * through it.
     */
    private View filterMenuView = null;
    private void resetFilterFields() {
		((SearchDropDownView)filterMenuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.warehouse_search)).setBranchId("");;
		((SearchDropDownView)filterMenuView.findViewById(R.id.write_back_search)).setText("0");
		((SearchDropDownView)filterMenuView.findViewById(R.id.io_state)).setText("");
		((SearchDropDownView)filterMenuView.findViewById(R.id.sddv_image_remark)).setText("");
	}
    
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
        	// Applying the filters is a reload; the menu is closed by handle() once the list reply
        	// succeeds.
        	onFinishClick(v);
        }
    };
    
	private void onFinishClick(View v){
		reLoad();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent mIntent)
	{
		// Every result goes to the image helper first, whatever its code, so image picks from the
		// long-press pad are handled there.
		uploadImageUtil.onActivityResult(requestCode, resultCode, mIntent);
		if(mIntent!=null)
		{
			// Result code 222 with a Barcode extra is checked before the request code and wins for
			// any request; the keyword is read back from the view and the list reloads.
			if(resultCode == 222)
			{
				String barcode = mIntent.getStringExtra("Barcode");
				et_key.setText(barcode);
				keyword = et_key.getText().toString();
				reLoad();
				return;
			}else 
		
			if (requestCode == 10)
			{
	            // A cancelled scan leaves the keyword and list unchanged.
	            if (resultCode == Activity.RESULT_OK)
	            {
	                String contents = mIntent.getStringExtra("SCAN_RESULT");
	                et_key.setText(contents);
	                keyword = et_key.getText().toString();
	               
	                reLoad();
	            }
	        }else if(2 == requestCode)//选择经办机构
			{
				if(mIntent.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.branch)).setText(mIntent.getStringExtra("Id"),mIntent.getStringExtra("Name"));
					((SearchDropDownView)filterMenuView.findViewById(R.id.warehouse_search)).setBranchId(mIntent.getStringExtra("Id"));
					((SearchDropDownView)filterMenuView.findViewById(R.id.warehouse_search)).setText("","");
				}
			}else if(3 == requestCode)//选择仓库
			{
				if(mIntent.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.warehouse_search)).setText(mIntent.getStringExtra("Id"),mIntent.getStringExtra("Name"));
				}
			}else if(4 == requestCode)//经手人
			{
				if(mIntent.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user)).setText(mIntent.getStringExtra("Id"),mIntent.getStringExtra("Name"));
				}
			}else if(5 == requestCode)//制单人
			{
				if(mIntent.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.create_user)).setText(mIntent.getStringExtra("Id"),mIntent.getStringExtra("Name"));
				}
			}else if (requestCode == 102) {
				if(mIntent.hasExtra("Id"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.io_state)).setText(mIntent.getStringExtra("Id"),mIntent.getStringExtra("Name"));
				}
			}else if(requestCode == 50)//影像备注
			{
				// The image-remark picker returns Type and TypeStr, not Id and Name like the other
				// pickers.
				if(mIntent.hasExtra("Type"))
				{
					((SearchDropDownView)filterMenuView.findViewById(R.id.sddv_image_remark)).setText(mIntent.getStringExtra("Type"),mIntent.getStringExtra("TypeStr"));
				}
			}
		}
	}

	@Override
	public int getLayout() {
		return R.layout.purchased_return_list;
	}

	@Override
	public void query() {
		try {
			
    		// Dates and write-back are read as shown text; the other filters send their selected
    		// ids.
    		String writeBackSearch = ((SearchDropDownView)filterMenuView.findViewById(R.id.write_back_search)).getText();
    		String createStartDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.createStartDate)).getText();
        	String createEndDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.createEndDate)).getText();
    		String strBusiStartDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.saleStartDate)).getText();
        	String strBusiEndDate = ((SearchDropDownView)filterMenuView.findViewById(R.id.saleEndDate)).getText();
        	String create_userId = ((SearchDropDownView)filterMenuView.findViewById(R.id.create_user)).getSelectValue();
        	String handSearchId = ((SearchDropDownView)filterMenuView.findViewById(R.id.operator_user)).getSelectValue();
        	String warehouseSearchId = ((SearchDropDownView)filterMenuView.findViewById(R.id.warehouse_search)).getSelectValue();
        	String branchId = ((SearchDropDownView)filterMenuView.findViewById(R.id.branch)).getSelectValue();
        	String strIOStateId = ((SearchDropDownView)filterMenuView.findViewById(R.id.io_state)).getSelectValue();
        	String strImageRemark = ((SearchDropDownView)filterMenuView.findViewById(R.id.sddv_image_remark)).getSelectValue();
        	   
            String sortValue="";
            String sortKey="";
            // Only one sort goes to the server. Example: returnDateSort "" and returnNoSort "asc"
            // give sortKey "ReturnNo" and sortValue "asc"; with all four empty both stay empty.
            if(StringUtil.isStringNotEmpty(returnDateSort)){
                sortKey = "ReturnDate";
                sortValue = returnDateSort;
            }else
            if(StringUtil.isStringNotEmpty(returnNoSort)){
                sortKey = "ReturnNo";
                sortValue = returnNoSort;
            }else if(StringUtil.isStringNotEmpty(supplierNameSort)){
                sortKey = "SupplierName";
                sortValue = supplierNameSort;
            }else if(StringUtil.isStringNotEmpty(faReceAmtSort)){
                sortKey = "FAReceAmt";
                sortValue = faReceAmtSort;
            }else{
            	sortKey = "";
            	sortValue = "";
            }
            
            // The keyword is trimmed, so spaces typed around a bill number do not break the match;
            // paging uses curPageIndex and PageMinSize.
            saleStorageBusiness.queryBuyReturnList(strIOStateId,branchId,writeBackSearch,warehouseSearchId,keyword.trim(),
					createStartDate,createEndDate,strBusiStartDate,strBusiEndDate,
					create_userId,handSearchId,curPageIndex,APPConstants.PageMinSize,
					sortKey,sortValue,strImageRemark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when building the request threw.
        super.query();
	}
	/**
	 * Set in onAddClick() and cleared by the SOB-state reply or by any failed reply.
	 */
	private boolean pendingAdd = false;//标记是否有待处理的新增请求
	/**
	 * Limits the total-amount update to the first successful page after each reLoad().
	 */
	private boolean totalLoaded = false;//控制只加载一次统计汇总
	private BillListUploadImageUtil uploadImageUtil = new BillListUploadImageUtil(this,99,"2");
	/**
	 * Stores the state from the reply, and only if canChangeStore() allows it opens the add
	 * screen, flagged as coming from the list.
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		
		if(canChangeStore()){
		Intent intent = new Intent();
		intent.setAction(WiseActions.BuyReturnAdd_Action);
		intent.putExtra("classType", "AddReturnedPurchase");
		intent.putExtra("isFromList",true);
		startActivity(intent);
		}
	}
	
	@Override
	public void handle(Object data,MessageType messageType)
	{
		try {
			// Replies that are not BusinessData are ignored.
			if(data instanceof BusinessData){
					BusinessData busiData = (BusinessData)data;
					Boolean isSucc = busiData.getData().getBoolean(BusinessData.RP_IsSuccess);
					if(isSucc){
						if("ACT_BuyReturn_QueryBuyReturnList".equals(busiData.getActionName())){
							// When sorting by return date, rows are added with the return-date
							// key, otherwise with an empty key.
							if(StringUtil.isStringNotEmpty(returnDateSort)){
                                addData(busiData, ReturnedPurchasedListDataAdapter.PARAM_ReturnDate);
                            }else {
                                addData(busiData, "");
                            }
							
							if(!totalLoaded){
                                // The total is taken from TotalAmt of the first row in the reply
                                // and formatted with BaseActivity.MoneyDecimalDigits; an empty
                                // reply shows "0".
                                JSONArray list = busiData.getData().getJSONArray("Data");
                                if(list.length()>0){
                                    JSONObject object = list.getJSONObject(0);
                                    String TotalAmt_ = BusiUtil.getValue(object, "TotalAmt");
                                    ((TextView)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(TotalAmt_,BaseActivity.MoneyDecimalDigits));
                                }else{
                                    ((TextView)findViewById(R.id.totalAmt)).setText("0");
                                }
                                totalLoaded = true;
                            }
                            // Moving focus to this view takes it away from the search box after
                            // results arrive.
                            findViewById(R.id.request_focus).requestFocus();
                            if(slidingMenu.isMenuShowing())
                            	slidingMenu.toggle();
							isSearching = false;
						}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName()))
						{
							// Only a SOB-state reply requested by the add button opens the add
							// screen; other replies, such as the one from initViews(), just update
							// state.
							if(pendingAdd){
								getSOBState(busiData);
								pendingAdd = false;
							}else{
								state = busiData.getData().getInt(
										BusinessData.PARAM_DATA);
							}
							
						}else if("ACT_BuyReturn_WriteBackBuyReturn".equals(busiData.getActionName())){
							
							String message = busiData.getData().getString(BusinessData.RP_Message);
							
							AndroidUtil.showToastMessage(ReturnedPurchaseListActivity.this, message, Toast.LENGTH_LONG);
							// After a successful void the message is shown and the list reloads,
							// which also refreshes the total.
							reLoad();
						}else if("ACT_RealTime_IO".equals(busiData.getActionName())){
							JSONArray list = busiData.getData().getJSONArray("Data");
	    					int size = list.length();
	    					if(size>0){
	    						JSONObject object;
	    						// Scans all config rows; if IsOpenIO appears more than once the
	    						// last value wins.
	    						for(int i=0;i<size;i++){
	    							object = list.getJSONObject(i);
									String ConfigCode = object.getString("ConfigCode");
									if(ConfigCode.equals("IsOpenIO"))
										IsOpenIO = object.getInt("ConfigValue");
	    						}
	    					}
	    					// The IO-state filter is only ever made visible here, never hidden.
	    					if(IsOpenIO!=0){
	    						filterMenuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
	    					}
						}
					}else {
						// Any failed reply frees the search and drops a pending add, so neither
						// stays blocked.
						isSearching = false;
						pendingAdd = false;
						// A timed-out list request offers a retry that shows the list view again
						// and refreshes it.
						if("ACT_BuyReturn_QueryBuyReturnList".equals(busiData.getActionName())&&
								BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
							confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", 
					    			new DialogInterface.OnClickListener() {
		        				        // 确定按钮：重新刷新列表
		        				        public void onClick(DialogInterface dialog, int which) {
		        	            			mPullDownView.setVisibility(View.VISIBLE);
		        	                		llNoDataRoot.setVisibility(View.GONE);
		        				        	onRefresh();
		        				        }
		        				     }, new DialogInterface.OnClickListener() {
		        				        public void onClick(DialogInterface dialog, int which) {
		        				        	ignoreDialogClick(dialog, which);
		        				        }
		        				     });
						}else{
							String msg = busiData.getData().getString(BusinessData.RP_Message);
							// A failed void whose message contains the lock character is shown as
							// a toast; every other failure is shown as a dialog.
							if("ACT_BuyReturn_WriteBackBuyReturn".equals(busiData.getActionName())&&msg.contains("锁")){
								AndroidUtil.showToastMessage(ReturnedPurchaseListActivity.this, msg, Toast.LENGTH_LONG);
							}else
							sendMessageToActivity(msg,MessageType.SHOW_DIALOG);
						}
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The adapter is built over listData, the same list that onItemClick and onItemLongClick
		// index into.
		return new ReturnedPurchasedListDataAdapter(this,listData);//新建并配置Adapater
	}

	@Override
	public void initListItemKey() {
		// Rows keep these keys; the item click, long press and tryWriteBack read ReturnId,
		// ReturnNo, IOState, WriteBack, CreateUserId, BuyUser, BranchId and the file path from
		// them.
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_BuyNo);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_StrStatrDate);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_SaleAmtStr);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_SupplierName);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_FAReceAmt);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_ReturnNo);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_ReturnId);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_RealReceAmtStr);
        listItemKey.add("CreateDate");
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_BuyUserName);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_BuyUserName);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_WriteBack);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_CreateUserName);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_CreateUserName);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_ReturnDate);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_StrProductName);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_IOState);
		listItemKey.add("CreateUserId");
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_BuyUser);
		listItemKey.add(ReturnedPurchasedListDataAdapter.PARAM_BUSIFILEPATH);
		listItemKey.add("BranchId");
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// Analytics hook for the click, called before any other check.
		VdsAgent.onItemClick(this, arg0, arg1, index, arg3);
		if(!getIsRefreshing()){//判断当前是否刷新 加载 如果是刷新 加载，点击无效
			if(index>=listData.size())return;//当没有数据时，不能点击item
	        // String.valueOf turns a missing id into the text "null", which is what the detail
	        // screen would then receive.
	        String strID = String.valueOf(listData.get(index).get(
	        		ReturnedPurchasedListDataAdapter.PARAM_ReturnId));
	        Intent intent = null;
	        intent = new Intent();
			intent.setAction(WiseActions.BuyReturnDetail_Action);
			intent.putExtra("ReturnId", strID.toString());
			intent.putExtra("IOState", String.valueOf(listData.get(index).get(
	        		ReturnedPurchasedListDataAdapter.PARAM_IOState)));
	        startActivity(intent);
		}
	}

	/**
	 * 长按事件
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Ignored while refreshing or for a position past the data.
		if(!getIsRefreshing()&&position<listData.size()){//判断当前是否刷新 加载 如果是刷新 加载，点击无效
			Map<String,Object> data = listData.get(position);
			String mUploadDir = BusiUtil.getValueFromMap(data, "BusiFilePath");//影像路径
			String writeBack = String.valueOf(listData.get(position).get("WriteBack"));
			// The image pad is shown only when the bill has no image path, the product type is not
			// 2 and the bill can be voided; its void action comes back through the callback into
			// tryWriteBack().
			if(StringUtil.isStringEmpty(mUploadDir)&&BusiUtil.getProductType()!=2&&canWriteBack(writeBack)){
				BusiInfo busiInfo = new BusiInfo(BusiUtil.getValueFromMap(data, "ReturnId"), BusiUtil.getValueFromMap(data, "ReturnNo"), BusiUtil.getValueFromMap(data, "CreateUserId"), BusiUtil.getValueFromMap(data, "BranchId"));
				uploadImageUtil.setBusiInfo(busiInfo );
				uploadImageUtil.setOnWriteBackCallBack(new BillListUploadImageUtil.OnWriteBackCallBack() {
					@Override
					public void onWriteBack(Map<String, Object> map) {
						tryWriteBack(map);
					}
				});
				uploadImageUtil.showContextPad(data,1,position);
			}else{
				tryWriteBack(data);
			}
		}
		// Always true, so the long press is consumed and no item click follows it.
		return true;
	}


	private boolean tryWriteBack(Map<String, Object> map){
		String writeBack = String.valueOf(map.get(ReturnedPurchasedListDataAdapter.PARAM_WriteBack));
		// Voiding needs both the menu's void permission and permission over this bill's creator
		// and buyer.
		if(BusiUtil.getPermByMenuId(buyReturnMenuId, BusiUtil.PERM_WB)&&
				BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(map, "CreateUserId"),BusiUtil.getValueFromMap(map, "BuyUser")))
    	{
			// Bills whose WriteBack value rules out voiding return false with no message.
			if(!canWriteBack(writeBack))
				return false;
    		if(!LoginActivity.IsCanEditData){
    			AndroidUtil.showToastMessage(ReturnedPurchaseListActivity.this, this.getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
    		}else{
    			if(canChangeStore()){
    				// The server call runs only after the user confirms; its reply is handled by
    				// the write-back branch of handle().
    				confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() 
	    			{
	    				@Override
						public void onClick(DialogInterface dialog,
								int which) {
	    					try {
	    						String strReturnId = String.valueOf(map.get(ReturnedPurchasedListDataAdapter.PARAM_ReturnId));
								saleStorageBusiness.WriteBackBuyReturn(strReturnId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
    			}
    		}
    	}else{
    		AndroidUtil.showToastMessage(ReturnedPurchaseListActivity.this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
    	}
		// True for every path except the canWriteBack refusal above.
		return true;
	}

	/**
	 * 返回键：筛选菜单打开时先关闭菜单
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back closes an open filter menu first; only a second press reaches the default
			// behaviour.
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setNoData(boolean isNoData) {
		// Switches between the pull-down list and the empty-data view.
		if(isNoData){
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
        if (sensorManager != null) {
            // Registered on each resume and unregistered in onStop, so shakes are detected only
            // while the screen is shown.
            sensorManager.registerListener(sensorEventListener, sensorManager
                    			.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            	SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Refreshes the offline indicator each time the screen returns.
        initOfflineView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 注销监听函数
            sensorManager.unregisterListener(sensorEventListener);
        }
    }






}
