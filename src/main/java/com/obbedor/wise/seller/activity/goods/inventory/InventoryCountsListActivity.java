/*
 * Shows a paged, filterable list of inventory-count bills and manages the warehouse or account-set
 * lock that counting depends on. query reads the filters from the sliding menu and asks
 * SaleAndStorageBusiness for a page of bills. handle receives the results by action name and
 * updates the list, the lock label and the warehouse lock counters. Opening or voiding a bill may
 * first need a quick lock: pendingAction and selectedPosition carry the chosen step across that
 * request until the ACT_WareHouse_UpdateWarehouseLockState reply resumes it. A help page opens
 * when the handler gets message 10, and the sensor listener that owns the handler is registered in
 * onResume and removed in onStop.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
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
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.warehouse.WarehouseListActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.InventoryCountListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 盘点列表
 */
public class InventoryCountsListActivity extends BaseListActivity implements OnClickListener{

	private String logTag = "InventoryCountsListActivity";
	SaleAndStorageBusiness business = null;
	
	/**
	 * Text typed in the title-bar search box; query trims it and sends it as the keyword filter.
	 */
	boolean flag = true;
	private View menuView = null;
	/**
	 * 当前关键字搜索条件
	 */
	String searchKeyword = "";
	TitleBarView titleBar = null;
	/**
	 * Shared by the finish layout and the finish button in the filter menu, so tapping either one
	 * runs the date checks in reLoad and reloads.
	 */
	private OnClickListener reloadClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			reLoad();
		}
	};

	// 存储仓库列表
	private JSONArray warehouseArray;
	// 存储仓库个数
	private int warehouseCount;
	// 存储被锁定过的仓库个数
	private int lockedWarehouseCount;

	// 存储当前选择的item项
	private int selectedPosition;
	// 存储锁定完成后要继续的操作：0 无，1 进入盘点单，其他 作废单据
	private int pendingAction = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener gets this activity's handler, which opens the help page when it receives
		// message 10.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initViews();
		// The first page is requested right after initViews, because query reads its filter values
		// from menuView, which initViews creates.
		query();
	}
	
	@Override
	public void onRestart(){
		// Reloads the warehouses so the lock label and counters are current when the user comes
		// back, for example after counting a bill.
		loadWarehouseList();
		super.onRestart();
	}
	
	private void initViews(){
		// Matches the page size that query sends, so paging in the base list stays in step with
		// the server pages.
		nowPageSize = APPConstants.PageMinSize;
		
		slidingMenu = initSlidingMenu(R.layout.inventory_counts_list_menu);
		menuView = slidingMenu.getMenu();
		
		// Without view permission a toast is shown and finish is called.
		if(!BusiUtil.getPermByMenuId(invMenuId,BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
		}else if(!UserLoginInfo.getInstances().getIsSysBranch()){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
		}
		
		// Product type 1 hides the branch filter for users outside the system branch and ties
		// warehouse search to their branch. Type 2 hides both warehouse and branch filters. Any
		// other type only hides the branch filter.
		if(BusiUtil.getProductType() == 1){
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else if(BusiUtil.getProductType() == 2){
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).showLine(false);
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
		}

		business = new SaleAndStorageBusiness(this);
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		titleBar.setTitle("盘点列表");
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The first tap opens the search box. A tap while it is showing takes the keyword
				// and reloads from the first page.
				if(titleBar.getSearchIsShow()){
					searchKeyword = titleBar.getSearchValue();
					reLoad();
				}else{
					titleBar.showSearchCondition(true, "搜索单号、商品名称、备注");
				}
			}
		}, "查询");
		
		if(BusiUtil.getPermByMenuId(invMenuId,BusiUtil.PERM_ADD)){
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(InventoryCountsListActivity.this,
								"当前为已结存账套，不可做任何改动", 0);
					}
					else if(BusiUtil.getPermByMenuId(invMenuId,BusiUtil.PERM_ADD)){
						// For product type 2 with no warehouse locked, adding a bill first offers
						// a quick lock instead of opening the new-count screen.
						if(BusiUtil.getProductType() == 2 && lockedWarehouseCount == 0)
							confirm("当前账套未锁定，请先锁定账套", "快捷锁定", "暂不盘点",
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// 当前是锁定账套
									try {
										// If the warehouse list has not arrived yet, it is
										// requested and the dialog does nothing more, so the user
										// has to tap add again.
										if(warehouseArray == null) {
											loadWarehouseList();
											return;
										}
										// Marks the first warehouse locked, switches the account
										// set to locked, then sends the whole array. The reply
										// lands in handle's lock-state branch with pendingAction
										// 0.
										warehouseArray.getJSONObject(0).put("IsLocked", "1");
										business.changeSOBState(UserLoginInfo.getInstances().getSobId(), true);
										// 更新仓库锁定账套的信息
										business.updateWarehouseLockState(warehouseArray);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, null);
						else {
							Intent intent = new Intent(InventoryCountsListActivity.this,InventoryCountsNewActivity.class);
							startActivity(intent);
						}
					}else{
						AndroidUtil.showToastMessage(InventoryCountsListActivity.this,"对不起，您无权限进行该操作。",Toast.LENGTH_LONG);			
					}
				}
			},"新增盘点");
		}
		
		titleBar.setBtnRightThird(R.drawable.title_filter_btn, new OnClickListener(){
			@Override
			public void onClick(View v) {
				slidingMenu.showMenu();
			}
		}, "盘点搜索");

		// Fills warehouseArray and the lock label. The result arrives in handle under
		// ACT_WareHouse_QueryWareHouseDropDownList.
		loadWarehouseList();

		findViewById(R.id.lock_btn_ll).setOnClickListener(this);
		findViewById(R.id.inventory_lock_text).setOnClickListener(this);
		findViewById(R.id.inventory_tips_btn_ll).setOnClickListener(this);

		LinearLayout ll_finish_btn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(reloadClickListener);
		ll_finish_btn.setAddStatesFromChildren(true);
		Button finishBtn = (Button) menuView.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(reloadClickListener);
		findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				clearSearchConditions();
			}
		});
				
		// For product type 1 outside the system branch, the creator and operator pickers get
		// select type "1", and the creator picker is also set to query creators.
		if(BusiUtil.getProductType() == 1 && !UserLoginInfo.getInstances().getIsSysBranch()){
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
		}
	}
	
	/**
	 * Asks for every warehouse in one page: page 1 with Integer.MAX_VALUE as the size. Users
	 * outside the system branch send "1" with their branch id. Otherwise "0" and an empty id are
	 * sent.
	 */
	private void loadWarehouseList(){
		// 加载仓库列表
		String isSysBranch = "0";
		String branchId = "";
		if(!UserLoginInfo.getInstances().getIsSysBranch()){
			// The flag is sent as "1" exactly when getIsSysBranch is false.
			isSysBranch = "1";
			branchId = UserLoginInfo.getInstances().getBranchId();
		}
		try {
			business.queryWareHouseDropDownList(isSysBranch,branchId,1,Integer.MAX_VALUE,UserLoginInfo.getInstances().getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空搜索内容
	 */
	private void clearSearchConditions(){
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.busiStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.busiEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.taking_state)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
	}
	
	/**
	 * Checks both date ranges before delegating to the base reload. Dates are compared as strings,
	 * so a range only fails when the start sorts after the end. Equal dates give compareTo 0 and
	 * pass.
	 */
	@Override
	public void reLoad(){
		
		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		if(StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate) 
				&& createStartDate.compareTo(createEndDate) >= 1){
			alert("制单开始日期不能大于制单结束日期");
			return;
		}
		
		String busiStartDate = ((SearchDropDownView)menuView.findViewById(R.id.busiStartDate)).getText();
		String busiEndDate = ((SearchDropDownView)menuView.findViewById(R.id.busiEndDate)).getText();
		if(StringUtil.isStringNotEmpty(busiStartDate) && StringUtil.isStringNotEmpty(busiEndDate) 
				&& busiStartDate.compareTo(busiEndDate) >= 1){
			alert("业务开始日期不能大于业务结束日期");
			return;
		}
		
		super.reLoad();
	}

	@Override
	public int getLayout() {
		return R.layout.inventory_counts_list;
	}

	@Override
	public void query() {
		
		// Every filter is read fresh from the menu views on each call. Drop-downs give their
		// selected value and date fields give their text.
		String isInclude = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
		
		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		
		String busiStartDate = ((SearchDropDownView)menuView.findViewById(R.id.busiStartDate)).getText();
		String busiEndDate = ((SearchDropDownView)menuView.findViewById(R.id.busiEndDate)).getText();
	
		String createUserId = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
		String operatorUserId = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
		String warehouseId = ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).getSelectValue();
		String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
		String takingState= ((SearchDropDownView)menuView.findViewById(R.id.taking_state)).getSelectValue();

		try {
			// Asks for page curPageIndex with the fixed minimum page size. handle processes the
			// reply under ACT_GetAllReserve.
			business.getAllReserve(isInclude, warehouseId, busiStartDate, busiEndDate, createStartDate, createEndDate, 
					operatorUserId, createUserId, branchId, searchKeyword.trim(), takingState,
					curPageIndex, APPConstants.PageMinSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.query();
	}
	
	/**
	 * Opens the bill at selectedPosition. Status "0" or "1" opens the editable count screen, and
	 * this is refused while the account set cannot be edited. Any other status opens the detail
	 * screen with the voided flag and the status. Both intents carry the bill id.
	 */
	public void goEditPage(){

		// 是否已作废
		boolean isWriteBack = !"0".equals(listData.get(selectedPosition).get(InventoryCountListAdapter.PARAM_WriteBack).toString());

		if(true) {
			String status = listData.get(selectedPosition).get(InventoryCountListAdapter.PARAM_TakStatus).toString();
			Object billId = listData.get(selectedPosition).get(InventoryCountListAdapter.PARAM_TakBillId);
			Intent intent = new Intent();
			if("1".equals(status) || "0".equals(status)){
				if (!LoginActivity.IsCanEditData) {
					AndroidUtil.showToastMessage(InventoryCountsListActivity.this,
							"当前为已结存账套，不可做任何改动", 0);
					return;
				}
				
				intent.setAction(WiseActions.InventoryCountsNew_Action);
			}
			else {
				intent.putExtra("IsWriteBack",isWriteBack);
				intent.putExtra("status",status);

				intent.setAction(WiseActions.InventoryCountsDetail_Action);
			}
			intent.putExtra(InventoryCountListAdapter.PARAM_TakBillId,billId.toString());
			startActivity(intent);
			
		} else {
			alert("当前账套未锁定，请先锁定账套");
		}
	}

	/**
	 * Dispatches business replies by action name. Only BusinessData objects are handled, and a
	 * JSON parse error anywhere is printed and ignored.
	 */
	@Override
	public void handle(final Object obj, MessageType msgType) {
		try
		{
			if (obj instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData) obj;
				JSONObject jobj = busiData.getData();
				if (jobj.getBoolean(BusinessData.RP_IsSuccess))
				{
					if("ACT_GetAllReserve".equals(busiData.getActionName())){
						// Adds the received page to the list with the taking-date key. It then
						// closes the filter menu if it is open and clears the searching flag.
						addData(busiData,InventoryCountListAdapter.PARAM_TakingDate);
						
						if(slidingMenu.isMenuShowing()) slidingMenu.toggle();
						isSearching = false;
					}else if("ACT_StoreReserve_SaveStore".equals(busiData.getActionName())){
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
						
						reLoad();
					}else if("ACT_StoreReserve_WriteBack".equals(busiData.getActionName())){
						Toast.makeText(this, busiData.getData().getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG).show();
						
						reLoad();
					} else if ("ACT_WareHouse_QueryWareHouseDropDownList".equals(busiData.getActionName())) {
						// Recounts locks from scratch on each reply. For example, with 4
						// warehouses of which 1 has IsLocked "1", the label shows the unlock text
						// with "1/4". A single locked warehouse shows the text with no count.
						warehouseArray = jobj.getJSONArray("Data");
						lockedWarehouseCount = 0;
						// 仓库个数
						warehouseCount = warehouseArray.length();
						for(int i = 0; i < warehouseArray.length(); i++) {
							if(BusiUtil.getValue(warehouseArray.getJSONObject(i), "IsLocked").equals("1")) {
								lockedWarehouseCount++;
							}
						}
						TextView inventoryLockText = (TextView) findViewById(R.id.inventory_lock_text);
						ImageView lockBtn = (ImageView) findViewById(R.id.lock_btn);
						if(lockedWarehouseCount == 0) {
							inventoryLockText.setText("盘点前锁定");
							lockBtn.setImageResource(R.drawable.unlocked);
						}else {
							lockBtn.setImageResource(R.drawable.locked);
							if(warehouseCount == 1){
								inventoryLockText.setText("盘点后解锁");
							}else{
								inventoryLockText.setText("盘点后解锁　"+ lockedWarehouseCount + "/" + warehouseCount);
							}
						}
					} else if ("ACT_WareHouse_UpdateWarehouseLockState".equals(busiData.getActionName())) {
						// A nonzero pendingAction means this lock was a quick lock started from
						// the list. Value 1 resumes opening the bill, and any other value voids
						// the row at selectedPosition. The list is then reloaded to show the new
						// lock state.
						if(pendingAction != 0) {
							// 锁定完成后继续之前的操作
							if(pendingAction == 1) {
								goEditPage();
							}else {
								// 作废单据
								writeBack(selectedPosition);
							}
							pendingAction = 0;
							reLoad();
						} else {
							// A lock toggle the user started directly flips the counter: 1 becomes
							// 0 and any other value becomes 1. This matches the single-warehouse
							// toggle in onClick and the quick lock from the add button.
							if(lockedWarehouseCount == 1){
								lockedWarehouseCount = 0;
							}else {
								lockedWarehouseCount = 1;
							}
							TextView inventoryLockText = (TextView) findViewById(R.id.inventory_lock_text);
							ImageView lockBtn = (ImageView) findViewById(R.id.lock_btn);
							if(lockedWarehouseCount == 0) {
								if(BusiUtil.getProductType() == 2) {
									AndroidUtil.showToastMessage(InventoryCountsListActivity.this, "帐套已解锁", 1);
									inventoryLockText.setText("盘点前请先锁定帐套");
								}else {
									inventoryLockText.setText("盘点前锁定");
								}
								lockBtn.setImageResource(R.drawable.unlocked);
							}else {
								if(BusiUtil.getProductType() == 2) {
									AndroidUtil.showToastMessage(InventoryCountsListActivity.this, "帐套已锁定", 1);
									inventoryLockText.setText("盘点后请及时解锁");
								}else {
									inventoryLockText.setText("盘点后解锁");
								}
								lockBtn.setImageResource(R.drawable.locked);
							}
						}

					}
				}else{
					if("ACT_GetAllReserve".equals(busiData.getActionName())){
						// On a timeout the user may retry. Retrying shows the list view again and
						// refreshes, and cancelling does nothing.
						if(BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState)))
						{
							confirm(getResources().getString(R.string.time_out_tip),"确定","取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											mPullDownView.setVisibility(View.VISIBLE);
											llNoDataRoot.setVisibility(View.GONE);
											onRefresh();
										}
									},new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
										}
									});
						}
					} else {
						// A failed lock update drops the pending step, so a later successful lock
						// reply will not open or void a bill on its own.
						if ("ACT_WareHouse_UpdateWarehouseLockState".equals(busiData.getActionName())) {
							pendingAction = 0;
						}
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The adapter shares listData, so rows added by the base list appear once the adapter is
		// notified.
		return new InventoryCountListAdapter(InventoryCountsListActivity.this, listData);
	}

	@Override
	public void initListItemKey() {
		// These keys decide which fields each row map keeps. The untyped string keys are the ones
		// onItemClick, onItemLongClick and isWarehouseUnlocked read.
		listItemKey.add(InventoryCountListAdapter.PARAM_TakBillId);
		listItemKey.add(InventoryCountListAdapter.PARAM_TakBillNo);
		listItemKey.add(InventoryCountListAdapter.PARAM_TakStatus);
		listItemKey.add(InventoryCountListAdapter.PARAM_WriteBack);
		listItemKey.add(InventoryCountListAdapter.PARAM_TakingDate);
		listItemKey.add(InventoryCountListAdapter.PARAM_WarehouseName);
		listItemKey.add(InventoryCountListAdapter.PARAM_BranchName);
		listItemKey.add(InventoryCountListAdapter.PARAM_OverageCount);
		listItemKey.add(InventoryCountListAdapter.PARAM_ShortageCount);
		listItemKey.add("BusiUserId");
		listItemKey.add("CreateUserId");
		listItemKey.add("IsLocked");
		listItemKey.add("WareHouseId");
		listItemKey.add("WarehouseIsStop");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
	{
		// Taps during a refresh are ignored. The position check skips taps past the end of
		// listData.
		if(!getIsRefreshing())
		{
			if(position < listData.size()) {
				selectedPosition = position;
				final Map item = listData.get(position);
				String status = item.get("TakingStatus").toString();
				// Only draft statuses "0" and "1" need an open, unlocked warehouse. Other statuses
				// go straight to the detail view.
				if("0".equals(status) || "1".equals(status)) {
					// 如果仓库已停用，则提示不可盘点
					if(BusiUtil.getValueFromMap(item,"WarehouseIsStop").equals("1")){
						alert("仓库已停用，建议作废单据");
						return;
					}

					// The row's own IsLocked "0" is only the fallback. isWarehouseUnlocked prefers
					// the lock state in the latest warehouse list.
					if(isWarehouseUnlocked(item.get("WareHouseId").toString(),item.get("IsLocked").toString().equals("0"))){
						confirm(BusiUtil.getProductType() == 2?"当前账套未锁定，请先锁定账套":"该仓库未锁定，锁定后才可以盘点！", "快捷锁定", "暂不盘点",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								try {
									// 当前是锁定账套
									pendingAction = 1;
									business.updateWarehouseLockState(item.get("WareHouseId").toString(),item.get("WarehouseName").toString(),true);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, null);
					} else {
						// 开放盘点
						goEditPage();
					}
				} else {
					// 锁定与否均可查看盘点明细
					goEditPage();
				}
			}
		}
	}

	/**
	 * Returns true when the warehouse is unlocked, even though the parameter is named isLocked.
	 * The caller passes the row's IsLocked == "0", and a matching WarehouseId entry in
	 * warehouseArray overrides it. For example, a row with IsLocked "1" passes false, and a list
	 * entry for the same id with IsLocked "0" turns the result into true. Entries that fail to
	 * parse are skipped.
	 */
	private boolean isWarehouseUnlocked(String warehouseId,boolean isLocked){
		if(warehouseArray == null) return isLocked;
		for(int i = 0;i < warehouseArray.length();i ++){
			try {
				JSONObject obj = warehouseArray.getJSONObject(i);
				if(obj.getString("WarehouseId").equals(warehouseId)){
					isLocked = obj.getString("IsLocked").equals("0");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isLocked;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The long press always returns true, so it is consumed even when nothing happens. Voiding
		// needs both the per-bill permission for the creator and operator and the menu's
		// write-back permission.
		if(!getIsRefreshing() )
		{
			if(position < listData.size()) {
				Map<String, Object> item = listData.get(position);	
				if(BusiUtil.getWriteOffOtherBillPerm(
						BusiUtil.getValueFromMap(item,"CreateUserId"),
						BusiUtil.getValueFromMap(item,"BusiUserId")) &&
						BusiUtil.getPermByMenuId(invMenuId,BusiUtil.PERM_WB))
				{
					if (!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(InventoryCountsListActivity.this,
								"当前为已结存账套，不可做任何改动", 0);
						return true;
					}
					writeBack(position);
				}else{
					AndroidUtil.showToastMessage(InventoryCountsListActivity.this,
							"您没有作废该单据的权限",Toast.LENGTH_SHORT);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Works only on rows whose WriteBack is "0". Draft statuses "0" and "1" ask to delete the
	 * draft, and other statuses ask to void the bill. Both confirmations send the same
	 * business.writeBack request, and the reply reloads the list in handle.
	 */
	public void writeBack(final int position) {
		String writeBackValue = listData.get(position).get(InventoryCountListAdapter.PARAM_WriteBack).toString();
		String status = listData.get(position).get(InventoryCountListAdapter.PARAM_TakStatus).toString();
		final String billNo = listData.get(position).get(InventoryCountListAdapter.PARAM_TakBillNo).toString();
		if("0".equals(writeBackValue)) {
			if("0".equals(status) || "1".equals(status)) {
				confirm("确定删除草稿{ " + billNo + "}吗？", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// The bill id is read from listData when the user confirms, using the
						// position captured when the dialog opened.
						String billId = listData.get(position).get(InventoryCountListAdapter.PARAM_TakBillId).toString();
						try {
							business.writeBack(billId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				confirm("确定作废单据{" + billNo + "}吗？", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						String billId = listData.get(position).get(InventoryCountListAdapter.PARAM_TakBillId).toString();
						try {
							business.writeBack(billId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes 2, 3, 4, 5 and 104 put the returned Id and Name into the branch,
		// warehouse, operator, creator and taking-state filters, in that order. A missing intent
		// or Id leaves the filter as it was.
		if(data != null)
		{
			if(requestCode == 2)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(requestCode == 3)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(requestCode == 4)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(requestCode == 5)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(requestCode == 104)
			{
				if(data != null && data.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.taking_state)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}
		}
		// 仓库锁定状态变更后刷新
		if(requestCode == 6 && resultCode == 1) {
			loadWarehouseList();
			reLoad();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
        // Back closes an open filter menu first. Otherwise the base activity handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
        	slidingMenu.toggle();
			result = true;
        } else {
			result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

	@Override
	public void setNoData(boolean isSetNoData){
		// Switches between the pull-down list and the empty placeholder, so only one of them is
		// visible at a time.
		if(isSetNoData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.inventory_tips_btn_ll) {
			// The tip explains why to lock before counting when nothing is locked, and why to
			// unlock after counting otherwise.
			Dialog mDialog = AndroidUtil.initDialog(this,lockedWarehouseCount == 0 ? "盘点前请锁定账套，防止盘点时进行销售、进货等出入库类业务的操作影响库存，导致库存出错" : "盘点后请解锁账套，是为了开放账套的销售／进货等出入库类业务的操作","提示","知道了",null,null,null,true);
			mDialog.show();
		} else if (v.getId() == R.id.inventory_lock_text || v.getId() == R.id.lock_btn_ll) {
			if (!LoginActivity.IsCanEditData) {
				AndroidUtil.showToastMessage(InventoryCountsListActivity.this,
						"当前为已结存账套，不可做任何改动", 0);
				return;
			}
			
			// With exactly one warehouse, the lock is toggled here: its IsLocked entry and the
			// account-set state are flipped together, then the array is sent. With more than one,
			// the warehouse list is opened with request code 6, which onActivityResult handles.
			if (warehouseCount == 1) {
				// 当前只有一个仓库直接做账的锁定与解锁
				try {
					if (lockedWarehouseCount == 1) {
						warehouseArray.getJSONObject(0).put("IsLocked", "0");
						// 取消锁定账套
						business.changeSOBState(UserLoginInfo.getInstances().getSobId(),false);
					} else {
						warehouseArray.getJSONObject(0).put("IsLocked", "1");
						business.changeSOBState(UserLoginInfo.getInstances().getSobId(),true);
					}
					// 更新仓库锁定账套的信息
					business.updateWarehouseLockState(warehouseArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// 当前有多个仓库，需要跳到仓库管理界面统一管理
				WarehouseListActivity.launchActivityForLocking(this, 6);
			}

		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		if (sensorManager != null) {// 注册listener，第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
			// Registering in onResume and unregistering in onStop keeps accelerometer events
			// coming only while the activity is in the foreground.
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Runs after super.onResume on every resume.
		initOfflineView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	/**
	 * Opens the help page for the inventory-list module.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Inventory_List);
		startActivity(intent);
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					// Message 10 opens help only while IsOpenHelpPage is false, so repeated
					// messages do not stack help pages.
					if (!IsOpenHelpPage) {
						shakeAction();
					} 
					break;
			}
		}
	};
}
