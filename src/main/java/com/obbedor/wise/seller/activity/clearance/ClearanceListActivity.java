/*
 * Shows a paged list of write-off documents, filtered through a sliding menu, a keyword or scan
 * search box and a sort bar. onCreate builds the views in initView, may prefill filters from
 * Intent extras, then calls reLoad, which checks both date ranges before delegating to the base
 * class. query reads every filter widget and sends one ClearanceBusiness request; handle takes the
 * reply, fills the list or reports the failure, and clears isSearching. The listeners share
 * searchKey, queryType, the four sort-order fields, csId and isPay with query. A long press voids
 * a document after permission and status checks, and a shake can open a help page.
 */
package com.obbedor.wise.seller.activity.clearance;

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
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.ClearanceListDataAdapter;
import com.obbedor.wise.seller.business.ClearanceBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *核销单列表
 */


public class ClearanceListActivity extends BaseListActivity 
{

	SaleAndStorageBusiness saleStorageBusiness = null;
	
	/**
	 * Sends the list query and the removal request. It is created in initView, so query and the
	 * long-press confirm need initView to have run first.
	 */
	private ClearanceBusiness clearanceBusiness = null;
	
	/**
	 * Keyword passed to query, which trims it. It is set on the editor action and from scan
	 * results. It is reset to empty when the box is cleared or the menu's finish area is tapped.
	 */
	private String searchKey = "";
	
	private View menuView = null;
	
	/**
	 * Passed unchanged to queryClearanceList. Keyword searches set "1"; the filter menu's finish
	 * action and the CSId entry mode set "2".
	 */
	private String queryType = "1";
	public EditText et_key;
	
	/**
	 * Latest SelectRank state. Entries 0 to 3 feed the create-date, client-name, supplier-name and
	 * sale-amount orders, in that order.
	 */
	private String[] rankValues;
	
	/**
	 * Starts as "desc", so the first load sorts by create date. query uses the first non-empty
	 * field of the four, and handle picks the addData key by whether this field is non-empty.
	 */
	private String createDateOrder = "desc";
	private String clientNameOrder;
	private String supplierNameOrder;
	private String saleAmtOrder;
	
	/**
	 * csId and isPay change only when the Intent carries "CSId"; otherwise every query sends an
	 * empty string and false.
	 */
	private String csId = "";
	private boolean isPay = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener posts messages to msgHandler. A message with what 10 opens the help page
		// through shakeAction.
		sensorEventListener = new JoyinWiseSensorEventListener(msgHandler);
		// Must run before the branch below, because it assigns menuView, which every findViewById
		// call on the menu uses.
		initView();
		// For product type 1 and non-system-branch users, the two user pickers get select type
		// "1", and the creator picker gets a query flag, before the first load.
		if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch()){
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
		}
		
		
		// Entry with "CSId": the caller supplies the sale date range, plus the branch for product
		// type 1. The page then keeps its title, drops the filter button and hides the keyword
		// bar.
		if(getIntent().hasExtra("CSId")){
			((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText(getIntent().getStringExtra("StartDate"));
			((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText(getIntent().getStringExtra("EndDate"));
			
			if(BusiUtil.getProductType() == 1){
				((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(getIntent().getStringExtra("BranchId"));
			}
			
			// The default of true applies only when the "is_pay" extra is absent.
			isPay = getIntent().getBooleanExtra("is_pay",true);
			csId = getIntent().getStringExtra("CSId");
			
			queryType = "2";
			((TitleBarView)findViewById(R.id.titleBar)).setTitle("核销欠款");
			((TitleBarView)findViewById(R.id.titleBar)).setBtnRightSecond(false);
			findViewById(R.id.ll_search).setVisibility(View.GONE);
		}
		
		// The first load also goes through the date-range check in reLoad.
		reLoad();
	} 
	
	/**
	 * Rejects a range whose start sorts after its end. It shows an alert and resets isSearching,
	 * because the editor-action listener starts a search only while isSearching is false. Valid
	 * ranges go to the base reLoad.
	 */
	@Override
	public void reLoad() {
		SearchDropDownView createStartDate = (SearchDropDownView)menuView.findViewById(R.id.createStartDate);
		String createStartDateStr = createStartDate.getText();
		SearchDropDownView createEndDate = (SearchDropDownView)menuView.findViewById(R.id.createEndDate);
		String createEndDateStr = createEndDate.getText();
		boolean isCreateDateFlag = false;
		if(StringUtil.isStringNotEmpty(createStartDateStr) && StringUtil.isStringNotEmpty(createEndDateStr)){
			// String.compareTo compares the text itself, so a positive result means the start
			// sorts after the end. For example, "20" against "19" returns 1 and sets the flag. An
			// empty side skips the check, which allows open-ended ranges.
			if(createStartDateStr.compareTo(createEndDateStr)>=1){
				isCreateDateFlag = true;
			}
		}
		
		SearchDropDownView saleStartDate = (SearchDropDownView)menuView.findViewById(R.id.saleStartDate);
		String saleStartDateStr = saleStartDate.getText();
		SearchDropDownView saleEndDate = (SearchDropDownView)menuView.findViewById(R.id.saleEndDate);
		String saleEndDateStr = saleEndDate.getText();
		boolean isSaleDateFlag = false;
		if(StringUtil.isStringNotEmpty(saleStartDateStr) && StringUtil.isStringNotEmpty(saleEndDateStr)){
			if(saleStartDateStr.compareTo(saleEndDateStr)>=1){
				isSaleDateFlag = true;
			}
		}
		
		// The create range is checked first, so at most one alert appears per reload.
		if(isCreateDateFlag){
			alert("制单开始日期不能大于制单结束日期");
			isSearching = false;
		}else if(isSaleDateFlag){
			alert("业务开始日期不能大于业务结束日期");
			isSearching = false;
		}else{
			super.reLoad();
		}
	}
	
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * builds the activity. Message 10 calls shakeAction unless IsOpenHelpPage is true.
	 */
	private Handler msgHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case  10 :
				if(!IsOpenHelpPage)
					shakeAction();
			default :
				break;
			}
			
		}
	};
	
	/**
	 * Sets the page size, attaches the sliding filter menu, checks view permission, and wires the
	 * title bar, sort bar, search box and scan buttons.
	 */
	private void initView() {
		nowPageSize = APPConstants.PageMinSize;
		int layoutRes = R.layout.clearance_list_menu;
		slidingMenu = initSlidingMenu(layoutRes);
		menuView = slidingMenu.getMenu();
		
		//判断是否有查看权限
		if(!BusiUtil.getPermByMenuId(clearanceMenuId,BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(ClearanceListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			ClearanceListActivity.this.finish();
		}
		
		// The branch filter is visible only for product type 1 with a system-branch user. The
		// operator picker's divider line is shown in that case alone.
		if(1 == BusiUtil.getProductType()){
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				SearchDropDownView operatorUser = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
				operatorUser.showLine(false);
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
				SearchDropDownView operatorUser = (SearchDropDownView)menuView.findViewById(R.id.operator_user);;
				operatorUser.showLine(true);
			}
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			SearchDropDownView operatorUser = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
			operatorUser.showLine(false);
		}
		
		
		
		final TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		clearanceBusiness = new ClearanceBusiness(this);
		
		// Clears focus and hides the keyboard before opening the menu, so the keyboard does not
		// stay over it.
		titleBar.setBtnRightSecond(R.drawable.title_filter_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_key.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(),0);
				slidingMenu.showMenu();
				
			}
		},"搜索");
		
		// The add button exists only with add permission and when no "is_pay" extra was passed.
		// Its click checks the editable-books flag first, then connectivity; when offline it shows
		// a toast and starts CheckNetTask.
		if(BusiUtil.getPermByMenuId(clearanceMenuId,BusiUtil.PERM_ADD) && 
				!getIntent().hasExtra("is_pay")){
			titleBar.setBtnRightFirst(R.drawable.title_add_btn, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(ClearanceListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					}else{
						if(JoyinWiseApplication.isServer_can_connection()){
							Intent intent = new Intent();
							intent.setAction("com.obbedor.wise.seller.order.action.ClearanceAddActivity");
							intent.putExtra("isFromList", true);
							startActivity(intent);
						}else{
							AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，不能进行核销！", Toast.LENGTH_LONG);
							new CheckNetTask().execute("");
						}
					}
				}
			},"新增核销");
		}
		
		titleBar.setTitle("核销欠款");
		
		// The layout and the button share finishClickListener, so a tap anywhere in the finish
		// area runs a type "2" reload. setAddStatesFromChildren lets the layout show its child's
		// pressed state.
		LinearLayout fLayout = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		
		fLayout.setOnClickListener(finishClickListener);
		fLayout.setAddStatesFromChildren(true);
		Button btnPositive = (Button) menuView.findViewById(R.id.finish_btn);
		btnPositive.setOnClickListener(finishClickListener);
		
		final LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
		llSearch.setAddStatesFromChildren(true);
		
		final SelectRank selectRank = (SelectRank)findViewById(R.id.select_rank);
		
		selectRank.setPurchaseTxt();
		selectRank.setNumTxt("客户");
		// When not in online pattern, SelectRank entries 1 and 2 are hidden.
		if(!BusiUtil.isOnlinePattern()){
			selectRank.setViewGone(1);
			selectRank.setViewGone(2);
		}
		// rankBy copies all four orders from SelectRank and reloads; query then sorts by the first
		// non-empty one.
		selectRank.setrank(new SelectRank.Rank() {
			@Override
			public void rankBy() {
				rankValues = selectRank.getstate();

				createDateOrder = rankValues[0];
				clientNameOrder = rankValues[1];
				supplierNameOrder = rankValues[2];
				saleAmtOrder = rankValues[3];
				
				reLoad();
			}
		});
		
		// ll_search_rank swaps the sort bar for the search box and focuses it. iv_rank below does
		// the reverse and hides the keyboard.
		findViewById(R.id.ll_search_rank).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectRank.setVisibility(View.GONE);
						llSearch.setVisibility(View.VISIBLE);
						et_key.setFocusable(true);
						et_key.setFocusableInTouchMode(true);
						et_key.requestFocus();
						AndroidUtil.showSoftInputFromWindow(ClearanceListActivity.this);//显示软键盘
					}
				});
		
		findViewById(R.id.iv_rank).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRank.setVisibility(View.VISIBLE);
				llSearch.setVisibility(View.GONE);
				AndroidUtil.hideSoftInputFromWindow(ClearanceListActivity.this);//隐藏软键盘
			}
		});
		
		// Assigned after the listeners above that use et_key. Those run only on user taps, which
		// happen after initView returns.
		this.et_key = (EditText) this.findViewById(R.id.search_key);
		// Emptying the box is a reset: it shows the scan button, hides the clear button, clears
		// searchKey and reloads. Typing alone only swaps the buttons; searching waits for the
		// editor action.
		et_key.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (StringUtil.isStringEmpty(et_key.getText().toString())) {
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
					searchKey = "";
					queryType = "1";
					reLoad();
				}else{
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
				// GO, UNSPECIFIED and SEARCH all submit. Returning false leaves the default editor
				// handling in place. The isSearching guard stops duplicate requests until handle
				// or a failed date check resets it.
				if(actionId==EditorInfo.IME_ACTION_GO
						|| actionId==EditorInfo.IME_ACTION_UNSPECIFIED
						|| actionId==EditorInfo.IME_ACTION_SEARCH ){
					if(!isSearching){
						searchKey = et_key.getText().toString();
						queryType = "1";
						isSearching = true;
						reLoad();
					}
				}
				return false;
			}
		});
		
		this.findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires the TextWatcher, which performs the reset and reload.
				et_key.setText("");
			}
		});
		
		this.findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started with request code 0; onActivityResult reads SCAN_RESULT from the reply.
				Intent intent = new Intent(WiseActions.Scan_Action);
				
				intent.putExtra("ScanHint", "请扫描 单据编号");
				intent.putExtra("Searchkey", true);
				startActivityForResult(intent, 0);
			}
		});
		
		menuView.findViewById(R.id.clear_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						clearSearchFields();
					}
				});
	}
	
	/**
	 * Resets only the menu fields; write_back_search gets "0" instead of empty. It neither reloads
	 * nor touches the sort orders; the new filters take effect on the next finish tap.
	 */
	private void clearSearchFields(){
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.busiType)).setText("");
		
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		
	}
	
	/**
	 * Null data is ignored entirely. Result code 222 takes "Barcode" as the keyword and reloads.
	 * The switch then handles request 0, a scan with RESULT_OK, and fills the operator, creator,
	 * business-type or branch picker when the reply has an "Id".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(data != null)
		{
			if(resultCode == 222)
			{
				String barCode = data.getStringExtra("Barcode");
				
				// setText fires the TextWatcher first. With non-empty text it only swaps the
				// buttons; the lines below then set the keyword and reload.
				et_key.setText(barCode);
				
				searchKey = et_key.getText().toString();
				queryType = "1";
				reLoad();
			}
			switch (requestCode) {
			case 0:// 扫描返回
				if (resultCode == Activity.RESULT_OK) {
					String code = data.getStringExtra("SCAN_RESULT");
					
					et_key.setText(code);
					
					searchKey = et_key.getText().toString();
					queryType = "1";
					reLoad();
				}
				break;
			case 4:// 经手人返回
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				break;
			case 5:// 制单人返回
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				break;
			case 255:// 业务类型返回
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.busiType)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				break;
			case 2:// 门店返回
				if (data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				break;
			default:
				break;
			}
		}
	}

	
	@Override
	public int getLayout() {
		return R.layout.clearance_list;
	}

	/**
	 * Date fields and the write-back field are read as text, while the user and business-type
	 * pickers give their selected value.
	 */
	@Override
	public void query() {
		try {
			
			SearchDropDownView et_createStartDate = (SearchDropDownView)menuView.findViewById(R.id.createStartDate);
			String createStartDateStr = et_createStartDate.getText();
			
			SearchDropDownView et_createEndDate = (SearchDropDownView)menuView.findViewById(R.id.createEndDate);
			String createEndDateStr = et_createEndDate.getText();
			
			SearchDropDownView et_saleStartDate = (SearchDropDownView)menuView.findViewById(R.id.saleStartDate);
			String saleStartDateStr = et_saleStartDate.getText();
			
			SearchDropDownView et_saleEndDate = (SearchDropDownView)menuView.findViewById(R.id.saleEndDate);
			String saleEndDateStr = et_saleEndDate.getText();
			

			SearchDropDownView createUser = (SearchDropDownView)menuView.findViewById(R.id.create_user);
			String createUserStr = createUser.getSelectValue();
			
			SearchDropDownView operator = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
			String operatorStr = operator.getSelectValue();
			
			SearchDropDownView busiType = (SearchDropDownView)menuView.findViewById(R.id.busiType);
			String busiTypeStr = busiType.getSelectValue();
			
			SearchDropDownView writeBackType = (SearchDropDownView)menuView.findViewById(R.id.write_back_search);
			String writeBackTypeStr = writeBackType.getText();
			
			 // Sort priority is fixed. For example, createDateOrder "" with clientNameOrder "asc"
			 // sends ClientName with asc. If all four are empty, both values stay "".
			 String orderName = "";
			 String orderType = "";
			 if(StringUtil.isStringNotEmpty(createDateOrder)){
				 orderName = "CreateDate";
				 orderType = createDateOrder;
			 }else if(StringUtil.isStringNotEmpty(clientNameOrder)){
				 orderName = "ClientName";
				 orderType = clientNameOrder;
			 }else if(StringUtil.isStringNotEmpty(supplierNameOrder)){
				 orderName = "SupplierName";
				 orderType = supplierNameOrder;
			 }else if(StringUtil.isStringNotEmpty(saleAmtOrder)){
				 orderName = "SaleAmt";
				 orderType = saleAmtOrder;
			 }
				
			 SearchDropDownView branch = (SearchDropDownView)menuView.findViewById(R.id.branch);
			 String branchId =  branch.getSelectValue();
			 // Non-system-branch users of product type 1 always query their own branch, whatever
			 // the branch widget holds.
			 if(1 == BusiUtil.getProductType())
				{
					if(!UserLoginInfo.getInstances().getIsSysBranch())
						branchId = UserLoginInfo.getInstances().getBranchId();
				}
			// The page size here matches nowPageSize set in initView. The boolean after branchId
			// tells the request whether the CSId entry mode is active.
			clearanceBusiness.queryClearanceList(queryType,searchKey.trim(), writeBackTypeStr, saleStartDateStr, 
		    		saleEndDateStr, createStartDateStr, createEndDateStr, createUserStr, operatorStr, 
		    		busiTypeStr, curPageIndex, APPConstants.PageMinSize,csId,isPay,branchId,getIntent().hasExtra("CSId"),orderName,orderType);
		} catch (JSONException e) {
			// A JSONException is only printed, and super.query still runs afterwards.
			e.printStackTrace();
		}
		super.query();
	}
	
	/**
	 * On failure, a list-query timeout offers a retry. The retry restores the list view and calls
	 * onRefresh; other failures are shown as a dialog. Both reset isSearching and stop. On
	 * success, the action name picks the branch.
	 */
	@Override
	public void handle(Object obj, MessageType msgType) {
		try {
			if(obj instanceof BusinessData) {
				BusinessData busiData = (BusinessData) obj;
				
				if(!busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if(ClearanceBusiness.ACT_Clearance_QueryClearanceList.equals(busiData.getActionName())
							&& BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState)))
		        	{
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener()
        				{
			        	 public void onClick(DialogInterface dialog, int which)
        					{
	        					mPullDownView.setVisibility(View.VISIBLE);
	        					llNoDataRoot.setVisibility(View.GONE);
	        					onRefresh();
        					}
        				}, new DialogInterface.OnClickListener()
	        			{
        					public void onClick(DialogInterface dialog, int which)
        					{
        						
        					}
        				});
				
		        	}
					else
					{
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}
					isSearching = false;
					return ;
				}
				
				if(ClearanceBusiness.ACT_Clearance_QueryClearanceList.equals(busiData.getActionName())) {
					JSONArray data = busiData.getData().getJSONObject("Data").getJSONArray("List");
					
					// Copies Data.List under PARAM_DATA, the key addData reads the rows from.
					busiData.getData().put(BusinessData.PARAM_DATA, data);
					
					// The WODate key goes to addData only while createDateOrder is non-empty;
					// otherwise an empty key is passed.
					if(StringUtil.isStringNotEmpty(createDateOrder))
						addData(busiData, ClearanceListDataAdapter.PARAM_WODate);
					else
						addData(busiData, "");
					// Moves focus to request_focus, taking it off the search box. An open menu is
					// closed so the results are visible.
					findViewById(R.id.request_focus).requestFocus();
				
					if(slidingMenu.isMenuShowing())
						slidingMenu.toggle();
					
					isSearching = false;
				}else if(ClearanceBusiness.ACT_Clearance_RemoveClearance.equals(busiData.getActionName())) {
					// Removing a document, or the sale write-back action below, shows the server
					// message and reloads the list.
					AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
					
					reLoad();
				}
				else if("ACT_Sale_WriteBackSale".equals(busiData.getActionName())) {
					AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
					
					reLoad();
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new ClearanceListDataAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
		listItemKey.add(ClearanceListDataAdapter.PARAM_WOId);
		listItemKey.add(ClearanceListDataAdapter.PARAM_ContactId);
		listItemKey.add(ClearanceListDataAdapter.PARAM_ClientName);
		listItemKey.add(ClearanceListDataAdapter.PARAM_ClientId);
		listItemKey.add(ClearanceListDataAdapter.PARAM_SOBId);
		listItemKey.add(ClearanceListDataAdapter.PARAM_WONo);
		listItemKey.add(ClearanceListDataAdapter.PARAM_SupplierId);
		listItemKey.add(ClearanceListDataAdapter.PARAM_SupplierName);
		listItemKey.add(ClearanceListDataAdapter.PARAM_SaleAmt);
		listItemKey.add(ClearanceListDataAdapter.PARAM_WODate);
		listItemKey.add(ClearanceListDataAdapter.PARAM_WriteBack);
		listItemKey.add(ClearanceListDataAdapter.PARAM_WOUserId);
		listItemKey.add(ClearanceListDataAdapter.PARAM_CreateUserId);
		listItemKey.add(ClearanceListDataAdapter.PARAM_BranchId);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(!getIsRefreshing() && position < listData.size()) {
			if(getIntent().hasExtra("CSId")){
				if(!UserLoginInfo.getInstances().getIsSysBranch()){
					AndroidUtil.showToastMessage(this, "对不起，您当前无权限查看总店抵消单据", Toast.LENGTH_LONG);
					return;
				}
				
				if(!BusiUtil.getLocalUserCanLookOtherBill(listData.get(position).get(ClearanceListDataAdapter.PARAM_WOUserId).toString(), 
						listData.get(position).get(ClearanceListDataAdapter.PARAM_CreateUserId).toString(),
						listData.get(position).get(ClearanceListDataAdapter.PARAM_BranchId).toString())){
					AndroidUtil.showToastMessage(this, "对不起，您当前无权限查看他人单据", Toast.LENGTH_LONG);
					return;
				}
			}
			
			if(!JoyinWiseApplication.isServer_can_connection()){
				AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，请检查网络！", Toast.LENGTH_LONG);
			}else{
				if(listData.get(position).containsKey(ClearanceListDataAdapter.PARAM_WOId)) {
					Object woId = listData.get(position).get(ClearanceListDataAdapter.PARAM_WOId);
					
					Intent intent = new Intent();
					intent.setAction("com.obbedor.wise.seller.order.action.ClearanceDetailActivity");
					intent.putExtra("WOId",woId.toString());
					startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(!getIsRefreshing() && position < listData.size()) {
			Map<String,Object> datas = listData.get(position);
			
			// The owner check reads the lowercase keys "createuserid" and "wouserid" through
			// getValueFromMap.
			if(!BusiUtil.getPermByMenuId(clearanceMenuId,BusiUtil.PERM_WB) ||
					!BusiUtil.getWriteOffOtherBillPerm(
							BusiUtil.getValueFromMap(datas,"createuserid"),
							BusiUtil.getValueFromMap(datas,"wouserid")))
			{
				AndroidUtil.showToastMessage(ClearanceListActivity.this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
				return true;
			}
				
			String writeBackStatus = String.valueOf(listData.get(position).get(ClearanceListDataAdapter.PARAM_WriteBack));
			
			if(!LoginActivity.IsCanEditData && canWriteBack(writeBackStatus))
			{
				AndroidUtil.showToastMessage(ClearanceListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				return false;
			}
			
			//判断能否作废
			
			if(!canWriteBack(writeBackStatus)){
				return false;
			}

			final String woId = String.valueOf(listData.get(position).get(ClearanceListDataAdapter.PARAM_WOId));		
			
			confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					try {
						clearanceBusiness.removeClearance(woId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		return true;
	}
	
	/**
	 * Clears the keyword and uses queryType "2", so the menu filters alone drive the reload.
	 */
	private View.OnClickListener finishClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			searchKey = "";
			queryType = "2";
			reLoad();
		}
	};
	
	private String lastSearchKey = "";
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnFlag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
		} else {
			returnFlag = super.onKeyDown(keyCode, event);
		}
		return returnFlag;
	}
	
	@Override
	public void setNoData(boolean isNoData) {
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
		if(sensorManager != null)
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 取消监听重力感应  
		if(sensorManager != null)
		sensorManager.unregisterListener(sensorEventListener);
	}
	
	public void shakeAction() 
	{
		Intent intent = new Intent();
		if(BusiUtil.getProductType() == 51){
			intent.setClass(baseContext, HelpPageActivity.class);
			intent.putExtra("ModuleId",HelpCenterModuleIdConstantForOrderPlus.HX_List);;
			startActivity(intent);
		}
	}
}
