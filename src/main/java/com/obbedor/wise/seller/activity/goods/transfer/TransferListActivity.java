/*
 * Shows the history list of stock transfer slips, with a side menu of filters (dates, users,
 * branches, warehouses, in/out state, voided slips, total count), a keyword or scan search, and
 * long-press voiding. Filter changes and searches go through reLoad, which checks the date ranges
 * and hands off to the base list class; that class calls query to send the paged request. Every
 * server reply comes back through handle, which routes on the action name to fill the list, update
 * the total, open the add screen, or show or hide filters. The fields pendingAdd, isSearching and
 * isPaging carry state between a request and its reply.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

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

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.TransferListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferListActivity extends BaseListActivity {
	
	private String logTag = "TransferListActivity";
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;

	private String searchKey = ""; //查询关键字,左侧菜单查询，或者顶部搜索框搜索
	private View menuView = null;//左侧菜单view
	public EditText et_key;

	/**
	 * Updated when a warehouse-by-id reply arrives; in branch-and-warehouse mode a false value
	 * blocks voiding from the long-press menu.
	 */
	private boolean hasBranchPerm = true;

	/**
	 * Set only by the add button, so the next set-of-books state reply opens the add screen; a
	 * state reply without it, such as the one asked for during setup, only stores the state.
	 */
	private boolean pendingAdd = false;
	
	/**
	 * Read when a list reply arrives; only when it is false is the total-count bar rebuilt from
	 * the reply.
	 */
	private boolean isPaging = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler field is built during construction, before onCreate runs, so the listener
		// gets a ready handler here.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initView();
		reLoad();
	}

	@Override
	public void reLoad() {
		// A reload always starts from a fresh first page, so the total-count bar is refreshed when
		// its reply arrives.
		isPaging = false;
		et_key.clearFocus();
		String strCreateBeginDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String strCreateEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		// Dates are compared as plain strings, which orders them correctly only when both sides
		// use the same zero-padded format. Equal dates give 0 and pass. A check runs only when
		// both ends of a range are filled.
		if(StringUtil.isStringNotEmpty(strCreateBeginDate)&& StringUtil.isStringNotEmpty(strCreateEndDate)){
			if(strCreateBeginDate.compareTo(strCreateEndDate)>=1){
				alert("制单开始日期不能大于制单结束日期");
				return;
			}
		}

		String strSaleBeginDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String strSaleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		if(StringUtil.isStringNotEmpty(strSaleBeginDate)&& StringUtil.isStringNotEmpty(strSaleEndDate)){
			if(strSaleBeginDate.compareTo(strSaleEndDate)>=1){
				alert("业务开始日期不能大于业务结束日期");
				return;
			}
		}
		// The request itself is sent only after both range checks pass; an early return leaves the
		// current list as it is.
		super.reLoad();
	}
	
	private void initView(){
		// Pages are fetched with the smaller page size; query sends the same constant.
		nowPageSize = APPConstants.PageMinSize;
		
		//首先判断是否有调拨单的查询权限
		if(!BusiUtil.getPermByMenuId(transferMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		
		// Fetches the current set-of-books state up front, so state is already known before any
		// long-press void asks canChangeStore.
		querySOBState();
		
		slidingMenu = initSlidingMenu(R.layout.transfer_list_menu);
		menuView = slidingMenu.getMenu();

		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		// Product type 1 is the branch-and-warehouse mode. Branch filters show only for the head
		// branch or for users allowed to see other branches' slips; everyone else gets the
		// warehouse pickers limited to their own branch.
		if(1==BusiUtil.getProductType()){//分店多仓
			if(UserLoginInfo.getInstances().getIsSysBranch() || BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBill)){
				//登录门店为总店或是有跨门店查询权限
				menuView.findViewById(R.id.out_branch).setVisibility(View.VISIBLE);
				menuView.findViewById(R.id.in_branch).setVisibility(View.VISIBLE);
				//非总店时，查询条件的制单人和经手人不校验仓库权限
				if(!UserLoginInfo.getInstances().getIsSysBranch()){
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setVerifyWarehousePerm(false);
					((SearchDropDownView)menuView.findViewById(R.id.create_user)).setVerifyWarehousePerm(false);
					((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setIsNeedUserId(false);
					((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setIsNeedUserId(false);
				}
			}else {//登录门店为分店或是无跨门店查询权限
				menuView.findViewById(R.id.out_branch).setVisibility(View.GONE);
				menuView.findViewById(R.id.in_branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setBranchId(UserLoginInfo.getInstances().getBranchId());
				((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setBranchId(UserLoginInfo.getInstances().getBranchId());
			}
		}else{//门店单仓 只展示转出仓库
			menuView.findViewById(R.id.out_branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.in_branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).showLine(false);
		}
		commonBusiness = new CommonBusiness(this);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);


		// 右上角查询按钮
		titleBarView.setBtnRightSecond(R.drawable.title_filter_btn,
				new View.OnClickListener() {
					// Hides the keyboard before opening the filter menu so it does not cover the
					// menu.
					public void onClick(View v) {
						et_key.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
						slidingMenu.showMenu();
					}
				}, "调拨搜索");

		// 右上角新增调拨单按钮
		if (!BusiUtil.getPermByMenuId(transferMenuId, BusiUtil.PERM_ADD)) {
		} else {
			titleBarView.setBtnRightFirst(R.drawable.title_add_btn,
					new View.OnClickListener() {
						public void onClick(View v) {
							// Adding is refused while the set of books is closed. Otherwise the
							// flag is raised and the state is asked for again, so the add screen
							// opens only after the reply says changes are allowed.
							if(!LoginActivity.IsCanEditData){//已结存账套不可进行单据新增操作
								AndroidUtil.showToastMessage(TransferListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
								return;
							}

							pendingAdd = true;
							querySOBState();
						}
					}, "新增调拨");
		}
		titleBarView.setTitle("调拨历史");
		
		//底部按钮定义
		LinearLayout ll_footBtn = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);//包含完成按钮的LinearLayout
		// The row and the button inside it both reload, and the row takes on the button's pressed
		// look.
		ll_footBtn.setOnClickListener(reLoadClickListener);
		ll_footBtn.setAddStatesFromChildren(true);
		
		Button btn_finish = (Button)menuView.findViewById(R.id.finish_btn);
		btn_finish.setOnClickListener(reLoadClickListener);

		((LinearLayout)findViewById(R.id.ll_search)).setAddStatesFromChildren(true);
		/**点击清空***/
		et_key = (EditText) findViewById(R.id.search_key);
		et_key.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Emptying the box swaps the clear icon back to the scan icon and reloads with no
				// keyword. Typing does not search by itself; a search runs only on an editor
				// action or a scan result.
				if(StringUtil.isStringEmpty(et_key.getText().toString())){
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
			public void afterTextChanged(Editable s) {
			}
		});
		//查询
		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEARCH||
						actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
						actionId == EditorInfo.IME_ACTION_GO) {
					// isSearching blocks repeat submits until the list reply or a failed reply
					// clears it. Returning false leaves the keyboard's own handling of the action
					// in place.
					if (!isSearching) {
						isSearching = true;
						searchKey = et_key.getText().toString();
						reLoad();
					}
				}
				return false;
			}
		});

		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher above, and that reload does the actual
				// refresh.
				et_key.setText("");
			}
		});

		findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "请扫描 单据编号");
				intent.putExtra("Searchkey", true);
				// Request code 10 is matched in onActivityResult to read SCAN_RESULT into the
				// search box.
				startActivityForResult(intent, 10);
			}
		});

		//搜索条件清空
		findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the menu fields are reset; the list is not refreshed until the Finish
				// button is pressed.
				clearSearchFields();
			}
		});

		// The reply, ACT_RealTime_IO, decides in handle whether the in/out state filters are
		// shown.
		queryIoState();
		// For a non-head branch in branch-and-warehouse mode, the creator and handler pickers are
		// switched to select type "1".
		if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch()) {
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setQueryCreateUser("1");
		}
	}

	//查询即时出入库配置
	private void queryIoState() {
		try {
			if (false) {
				throw (JSONException) null;
			}
			// Only sends the request; the reply is read in handle.
			saleAndStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 清空按钮 **/
	private void clearSearchFields() {
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText(""); //开始日期清空
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText(""); //结束日期清空
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(""); //制单人清空
		((SearchDropDownView)menuView.findViewById(R.id.out_branch)).setText(""); //转出门店清空
		((SearchDropDownView)menuView.findViewById(R.id.in_branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(""); //经手人清空
		((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setText(""); //转出仓库清空
		((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setBranchId(""); //转出仓库门店清除
		((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setText(""); //转入仓库清空
		((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setBranchId(""); //转入仓库门店清除
        ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0"); //显示作废单据
		((SearchDropDownView)menuView.findViewById(R.id.show_tran_count)).setText("0"); //显示总计数量
		((SearchDropDownView)menuView.findViewById(R.id.out_io_state)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.in_io_state)).setText("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A resultCode of 222 is tested before any request code, so any result coming back with
		// that code is read as a scanned barcode whatever was asked for. The request codes follow:
		// 2/222 choose the out/in branch, 3/333 the out/in warehouse, 4 the handler, 5 the
		// creator, and 102/106 the out/in state.
		if(data != null){
			if(resultCode == 222) {
				String barcode = data.getStringExtra("Barcode");
				et_key.setText(barcode);
				searchKey = et_key.getText().toString();
				reLoad();
			}else if(requestCode == 10){
				if (resultCode == RESULT_OK) {
					String contents = data.getStringExtra("SCAN_RESULT");
					et_key.setText(contents);
					searchKey = et_key.getText().toString();
					reLoad();
				}
			} else if(2 == requestCode) {
				// Picking a branch also limits that side's warehouse picker to the branch and
				// clears the warehouse chosen before, so a warehouse from another branch cannot
				// stay selected.
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.out_branch)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
					((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setBranchId(data.getStringExtra("Id"));
					((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setText("","");
				}
			} else if(222 == requestCode) {
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.in_branch)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
					((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setBranchId(data.getStringExtra("Id"));
					((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setText("","");
				}
			} else if(3 == requestCode)  {
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			} else if(333 == requestCode) {
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			} else if(4 == requestCode) {
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			}else if(5 == requestCode) {
				if(data.hasExtra("Id")){
					((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			} else if (requestCode == 102) {
				if (data != null) {
					if(data.hasExtra("Id")){
						((SearchDropDownView)menuView.findViewById(R.id.out_io_state)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
					}
				}
			} else if (requestCode == 106) {
				if (data != null) {
					if(data.hasExtra("Id")){
						((SearchDropDownView)menuView.findViewById(R.id.in_io_state)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
					}
				}
			}
		}

	}

	//供父类调用获取布局
	@Override
	public int getLayout(){
		return R.layout.transfer_list;
		
	}
	
	@Override
	public void query(){
		try {
			// Text fields give displayed values such as dates and flags, and getSelectValue gives
			// picked ids. A hidden filter still sends whatever it holds, such as an empty value.
			String writebackSearch = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
			String createBeginDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText(); //制单日期-开始
			String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText(); //制单日期-结束
			String saleBeginDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText(); //业务日期-开始
			String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText(); //业务日期-结束
			String createUser = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue(); //制单人ID
			String operateUser = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue(); // 经手人
			String tranIn  = ((SearchDropDownView)menuView.findViewById(R.id.in_warehouse)).getSelectValue(); //转入仓库
			String tranOut = ((SearchDropDownView)menuView.findViewById(R.id.out_warehouse)).getSelectValue(); //转出仓库
			String outBranchId = ((SearchDropDownView)menuView.findViewById(R.id.out_branch)).getSelectValue();//转出门店
			String inBranchId = ((SearchDropDownView)menuView.findViewById(R.id.in_branch)).getSelectValue();//转入门店
			String outIOState = ((SearchDropDownView)menuView.findViewById(R.id.out_io_state)).getSelectValue(); //出库即时出入库id
			String inIOState = ((SearchDropDownView)menuView.findViewById(R.id.in_io_state)).getSelectValue(); //入库即时出入库id
			// The static showTranCount is sent in the request and read again in handle to decide
			// on the total-count bar.
			showTranCount = ((SearchDropDownView)menuView.findViewById(R.id.show_tran_count)).getText();//是否展示总计数量
			// curPageIndex is managed by the base list class, so the same method serves both
			// first-page and later-page fetches.
			saleAndStorageBusiness.queryTransferList(showTranCount, writebackSearch,outBranchId, tranOut, outIOState, tranIn,
					inBranchId, inIOState, searchKey.trim(), createBeginDate, createEndDate, saleBeginDate, saleEndDate,
					createUser, operateUser, curPageIndex, APPConstants.PageMinSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the request has only been queued, so the base class's own query step happens
		// at once and does not wait for the reply.
		super.query();
	}
	
	/**
	 * Stores the state first, because canChangeStore reads it; the add screen opens only when that
	 * check passes, and isFromList tells it where it was opened from.
	 */
	public void getSOBState(BusinessData data) throws JSONException{

		state = data.getData().getInt(BusinessData.PARAM_DATA);

		if(canChangeStore()){
				Intent it = new Intent();
				it.setAction(WiseActions.TransferAdd_Action);
				it.putExtra("isFromList", true);
				startActivity(it);
		}
	}
	
	@Override
	public void handle(Object msg, MessageType msgType){
		try {
			if(msg instanceof BusinessData){
				BusinessData data = (BusinessData)msg;
				// Successful replies are routed by action name. Any failure clears isSearching and
				// pendingAdd so the user can search or add again.
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){

					if("ACT_WareHouse_QueryWareHouseById".equals(data.getActionName())){
						hasBranchPerm = checkBranchAccess(data.getData().getJSONObject("Data").getString("BranchId"));
					}

					//调拨历史查询
					if("ACT_Transfer_QueryTransferList".equals(data.getActionName())){
						// Rows are appended using the transfer date key, then the raw array is
						// read again for the total. The total comes from TotalCount on the first
						// row and is shown only when the show-count flag is "1".
						addData(data, TransferListDataAdapter.PARAM_TranDate);
						JSONArray jsa = data.getData().getJSONArray("Data");
						if(!isPaging){
							showTranCount = ((SearchDropDownView)menuView.findViewById(R.id.show_tran_count)).getText();
							if(jsa.length() > 0){
								if("1".equals(showTranCount)) {
									findViewById(R.id.ll_tran_count).setVisibility(View.VISIBLE);
									((TextView)findViewById(R.id.totalCount)).setText("共" + StringUtil.parseCountToStr(BusiUtil.getValue(jsa.getJSONObject(0),"TotalCount")) + "件");
								}else
									findViewById(R.id.ll_tran_count).setVisibility(View.GONE);
							}else{
								//没有数据, 也把总数置为初始值
								if("1".equals(showTranCount)) {
									// If the list is empty after this reply, "共0件" is shown so an
									// earlier total does not stay on screen.
									if (listData.size() == 0) {
										((TextView) findViewById(R.id.totalCount)).setText("共0件");
									}else{
										((TextView)findViewById(R.id.totalCount)).setText("共" + StringUtil.parseCountToStr(BusiUtil.getValue(jsa.getJSONObject(0),"TotalCount")) + "件");
									}
									findViewById(R.id.ll_tran_count).setVisibility(View.VISIBLE);
								}else
									findViewById(R.id.ll_tran_count).setVisibility(View.GONE);
							}
						}
						// Moves focus away from the search box and closes the filter menu once
						// results arrive.
						findViewById(R.id.request_focus).requestFocus();
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
						isSearching = false;
					} else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())){
						if(pendingAdd){
							getSOBState(data);
							// Cleared right after use, so later state replies only update state.
							pendingAdd = false;
						}else{
							state = data.getData().getInt(BusinessData.PARAM_DATA);
						}
					} else if("ACT_Transfer_RemoveTransfer".equals(data.getActionName())){
						AndroidUtil.showToastMessage(this, data.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						// After a successful void, the list is fetched again from page one to show
						// the new write-back status.
						reLoad();
					} else if("ACT_RealTime_IO".equals(data.getActionName())) {
						JSONArray jsonArray = data.getData().getJSONArray("Data");
						if (jsonArray.length() > 0) {
							// Scans every config entry; the last one whose code is IsOpenIO wins.
							// An empty array leaves IsOpenIO at its earlier value.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								if (jsonObject.getString("ConfigCode").equals("IsOpenIO")) {
									IsOpenIO = jsonObject.getInt("ConfigValue");
								}
							}
						}

						if (IsOpenIO != 0) {
							menuView.findViewById(R.id.out_io_state).setVisibility(View.VISIBLE);
							menuView.findViewById(R.id.in_io_state).setVisibility(View.VISIBLE);
						} else {
							//未打开出入库
							menuView.findViewById(R.id.out_io_state).setVisibility(View.GONE);
							menuView.findViewById(R.id.in_io_state).setVisibility(View.GONE);
						}
					}
				}else{
					isSearching = false;
					pendingAdd = false;
					//请求失败的处理
					if("ACT_Transfer_QueryTransferList".equals(data.getActionName())
							&&BusinessData.TimeOutCode.equals(data.getData().getString(BusinessData.RequstState))){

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

					}else if("ACT_Transfer_RemoveTransfer".equals(data.getActionName())
							&&"您没有权限".equals(data.getData().getString(BusinessData.RP_Message))){
						AndroidUtil.showToastMessage(this, "您没有作废该单据的权限", Toast.LENGTH_LONG);
					}else{
						String errorMsg = data.getData().getString(BusinessData.RP_Message);
						// Void failures whose message contains "锁" are shown as a toast; all other
						// failures go through the activity's dialog message.
						if ("ACT_Transfer_RemoveTransfer".equals(data.getActionName()) && errorMsg.contains("锁")) {
							AndroidUtil.showToastMessage(this, errorMsg, Toast.LENGTH_LONG);
						} else {
							sendMessageToActivity(errorMsg,MessageType.SHOW_DIALOG);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter(){
		// The adapter is given the shared listData, so rows added by addData are the ones it
		// displays.
		return new TransferListDataAdapter(this, listData);
	}
	
	/**
	 * 初始化listItemKey
	 */
	@Override
	public void initListItemKey(){
		listItemKey.add(TransferListDataAdapter.PARAM_TranId);
		listItemKey.add(TransferListDataAdapter.PARAM_TranNo);
		listItemKey.add(TransferListDataAdapter.PARAM_TranDate);
		listItemKey.add(TransferListDataAdapter.PARAM_WriteBack);
		listItemKey.add(TransferListDataAdapter.PARAM_StrProductName);
		listItemKey.add(TransferListDataAdapter.PARAM_OutWarehouseName);
		listItemKey.add(TransferListDataAdapter.PARAM_InWarehouseName);
		listItemKey.add(TransferListDataAdapter.PARAM_OutIOState);
		listItemKey.add(TransferListDataAdapter.PARAM_InIOState);
		listItemKey.add(TransferListDataAdapter.PARAM_OutBranchName);
		listItemKey.add(TransferListDataAdapter.PARAM_InBranchName);
		listItemKey.add(BusinessData.PARAM_CreateUserName);
		listItemKey.add(BusinessData.PARAM_CreateDate);
		listItemKey.add(TransferListDataAdapter.PARAM_ProductCount);
		// TranUser and CreateUserId are not shown in the row; the long-press permission check
		// reads them back from the row map.
		listItemKey.add("TranUser");
		listItemKey.add("CreateUserId");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored while the list is refreshing, and positions past listData are ignored;
		// this covers extra rows below the data.
		if (getIsRefreshing())
			return;
		
		if(position < listData.size()){
			//调拨历史，点击进入调拨详情
			Object obj = listData.get(position).get(TransferListDataAdapter.PARAM_TranId);
            Intent intent = new Intent();
            intent.setAction(WiseActions.TransferDetail_Action);
            intent.putExtra("TranId", obj.toString());
			startActivity(intent); 
		}
	}
	
	//作废调拨单
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		if (getIsRefreshing()) {
		}else{
			if(position < listData.size()){
				Map<String, Object> data = listData.get(position);
				// Voiding needs the menu's write-back permission plus permission over this slip's
				// creator and handler. In branch-and-warehouse mode it also needs hasBranchPerm,
				// then canWriteBack on the row's WriteBack value, an open set of books and
				// canChangeStore, checked in that order.
				if(!BusiUtil.getPermByMenuId(transferMenuId, BusiUtil.PERM_WB)
						||!BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(data, "CreateUserId"), BusiUtil.getValueFromMap(data,"TranUser"))){
					AndroidUtil.showToastMessage(this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
				}else{//作废单据，查询单据编号及作废权限
					if(1 == BusiUtil.getProductType() && !hasBranchPerm) {//多仓不能跨门店作废单据
						AndroidUtil.showToast("您没有作废该单据的权限");
						return true;
					}
					if(!canWriteBack(String.valueOf(listData.get(position).get(TransferListDataAdapter.PARAM_WriteBack)))) return false;

					if(!LoginActivity.IsCanEditData){//已结存账套不可进行单据作废操作
						AndroidUtil.showToastMessage(TransferListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
						return true;
					}
					listData.get(position).get(TransferListDataAdapter.PARAM_TranNo).toString();
					if(canChangeStore()){
						// The row id is read only when the user confirms; the outcome arrives in
						// handle as ACT_Transfer_RemoveTransfer.
						confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									String tranId = String.valueOf(listData.get(position).get(TransferListDataAdapter.PARAM_TranId));
									saleAndStorageBusiness.removeTransferById(tranId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
				return true;
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open filter menu first; otherwise it is handled as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void setNoData(boolean noData) {
		// Switches between the pull-down list and the empty-state view, so only one of them is
		// visible.
		if(noData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer listener is registered on resume and removed on stop, so shake
		// detection works only while the screen is in use.
		if (sensorManager != null){
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(
					Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
		initOfflineView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null)//注销传感器监听
			sensorManager.unregisterListener(sensorEventListener);
	}
	
	/**
	 * Static, so its value is shared by every instance of this screen and stays after the screen
	 * closes until query reads the menu again.
	 */
	public static String showTranCount = "0";

	private View.OnClickListener reLoadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			reLoad();
		}
	};
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// The sensor listener sends what 10 for a shake; the help page opens only if it is
				// not already open.
				case 10:
					if(!BaseActivity.IsOpenHelpPage)
						shakeAction();
					break;
			}
		}
	};
	
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext,HelpPageActivity.class);
		// The module id tells the help page to show the transfer-list topic.
		intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Transfer_List);//调拨单
		startActivity(intent);
	}

	private boolean checkBranchAccess(String branchId){
		LogUtil.d(logTag, branchId + "---" + UserLoginInfo.getInstances().getBranchId());
		// Admins pass for any branch; everyone else passes only when the warehouse's branch id
		// equals their login branch id.
		return UserLoginInfo.getInstances().getIsAdmin() ? true : branchId.equals(UserLoginInfo.getInstances().getBranchId());
	}
}
