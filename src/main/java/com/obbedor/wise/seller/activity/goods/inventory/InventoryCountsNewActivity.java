/*
 * Drives the screen that creates, copies or edits an inventory count bill: it collects counted
 * product rows, derives each row's overage and shortage, and submits the bill. All rows live in
 * the static listData list, so other screens and the static helper can change it between restarts.
 * initViews chooses the new, copy or edit path and starts asynchronous queries. handle() receives
 * each reply and dispatches it by action name to fill the header, load draft rows, apply defaults,
 * check the account-book state or finish a save. Products arrive by scanning (barcode query, then
 * a quick-count dialog or the edit screen), from the selection list, or from the draft detail.
 * Saving goes through an optional serial-number existence check, then saveService, which is
 * guarded against double submission.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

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
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.InventoryCountListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryCountsNewActivity extends BaseActivity implements OnClickListener{
	
	/**
	 * Sends the bill, draft, serial-number and barcode requests; their replies come back to
	 * handle() tagged with an action name.
	 */
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	private TextView countTextView;
	CommonBusiness commonBusiness = null;
	
	JSONObject dataJson = null;
	
	/**
	 * Holds the SNManage value of the last new row built by the JSONObject overload of
	 * addProductInforToListData; handleScanResult uses a local of the same name instead.
	 */
	private int snManage = 0;
	
	private DropDownView warehouseView = null;
	private DropDownView takingDetailView = null;
	private LinearLayout scanInventoryLayout = null;
	private LinearLayout productListLayout = null;
	
	/**
	 * Filled from the bill-number query for new and copied bills, or from the draft detail when
	 * editing an existing bill.
	 */
	private String takeBillNo = "";
	private String warehouseId = "";
	private String warehouseName = "";
	private String branchId = "";
	private String branchName = "";
	/**
	 * Passed to the product selection screen as OweState; nothing in this class assigns it after
	 * construction.
	 */
	private int oweState = 0;
	private InventoryProductDialog productDialog = null;
	/**
	 * The string "1" means counts for the current product may be fractional. Several methods
	 * overwrite it per product, so it holds the flag of whichever product set it last, and
	 * updateCountInList relies on that value.
	 */
	private String isDecimal = "0";
	
	private TitleBarView titleBar = null;
	
	private String takingDate = "";
	private String remark = "";
	private String operatorName = "";
	private String operatorId = "";
	/**
	 * A non-empty value means the screen was opened on an existing bill. That choice decides the
	 * title, whether the draft is loaded, and whether saving first runs the serial-number
	 * existence check. saveService blanks it when saving a copy.
	 */
	private String takeBillId = "";
	private String saveMode = "2";//1：保存为草稿，2：有盘盈或盘亏，3：无盘盈盘亏
	/**
	 * True while the scanner or the quick-count dialog is open. shakeAction ignores shakes while
	 * it is set, so the help page does not open over a scan.
	 */
	private boolean isScanning = false;
	
	/**
	 * Each map is one product row, matched by ProductId together with ProductUnit, or by ProductId
	 * alone in updateCountInList. Because the list is static it outlives the activity, so the
	 * save, leave and sealed-book paths clear it to stop the next bill inheriting rows.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String, Object>>();
	
	/**
	 * When another screen sets this, onRestart redraws the list and resets the flag; isSkipToScan
	 * additionally makes onRestart reopen the scanner first.
	 */
	public static boolean ReShow = false;
	public static boolean isSkipToScan = false;//是否跳到扫描界面
	/**
	 * Set just before saveReserve is sent. It is cleared by a successful save reply or by any
	 * failed reply, so a second tap in between only shows a toast.
	 */
	private boolean isSubmitting = false;
	/**
	 * Set from CurStoreCount when the JSONObject overload of addProductInforToListData adds a new
	 * row.
	 */
	private String curStoreCount = "";

	/**
	 * The handler is created on the UI thread and handed to the sensor listener in onCreate, so
	 * shakeAction runs on the UI thread and may start activities.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what)
			{
				case 10://传感器检测到摇动
					// A shake is ignored while a help page is already open, which stops a second
					// help page from stacking on the first.
					if(!BaseActivity.IsOpenHelpPage) {
						shakeAction();
					}
					break;
			}
		}
	};
	
	/**
	 * Static merge used from outside the activity. If a row with the same ProductId and
	 * ProductUnit exists, its TakRealCount is replaced, not summed, and reformatted to the
	 * configured decimal digits. For example, an existing "3" and an incoming "5" give "5". Only
	 * TakRealCount, and the serial list when present, are copied onto the existing row. Otherwise
	 * the incoming map itself is appended.
	 */
	public static void addProductInforToListData(Map<String,Object> map)
	{
		if(listData==null)
			listData = new ArrayList<Map<String,Object>>();
		
		double transCount = StringUtil.strToDouble((String) map.get("TakRealCount"));
		
		int pid = findProductIndex((String) map.get("ProductId"),(String) map.get("ProductUnit"));
		if(pid!=-1)
		{
			Map<String, Object> mapTmp = listData.get(pid);
			
			mapTmp.put("TakRealCount", StringUtil.doubleToStringForCount(transCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
			// The existing row must hold a SNManage value, compared as the string "1". The serial
			// list is taken only when both the existing and the incoming row carry one, and the
			// incoming list replaces the old one.
			if(mapTmp.get("SNManage").equals("1") && mapTmp.containsKey("SNList") && map.containsKey("SNList"))//如果开启了序列号管理
			{
				JSONArray snLists = (JSONArray) map.get("SNList");			
				JSONArray snListsTmp = (JSONArray) mapTmp.get("SNList");
				mapTmp.put("SNList",snLists);
			}
		}
		else
		{
			listData.add(map);
		}
	}
	
	/**
	 * Linear search over listData that needs both the product id and the unit id to match, so the
	 * same product counted in two units stays as two rows. Returns -1 when nothing matches.
	 * productId must be non-null because it is the receiver of equals.
	 */
	private static int findProductIndex(String productId,String ProductUnit)
	{
		for(int i = 0;i<listData.size();i++)
		{	
			Map<String,Object> tmp = listData.get(i);
			if(productId.equals(tmp.get("ProductId")) && ProductUnit.equals(tmp.get("ProductUnit")))
			{
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener must exist before onResume registers it with the inherited sensorManager;
		// it reports shakes through handler.
		sensorEventListener=new JoyinWiseSensorEventListener(handler);
		this.setContentView(R.layout.inventorycount_add);
		initViews();
	}
	
	
	private void initViews(){
		LinearLayout addInventoryLayout = (LinearLayout)findViewById(R.id.add_product_inventory);
		addInventoryLayout.setOnClickListener(this);
		// For product type 2 the warehouse picker is hidden and the deadline check is skipped. For
		// any other type, an account past its deadline gets the timeout dialog.
		if(2 != BusiUtil.getProductType())
		{
			if(UserLoginInfo.getInstances().getIsDeadLine())
			{
				showTimeoutDialog();
			}
		}
		else
		{
			findViewById(R.id.warehouse).setVisibility(View.GONE);
		}
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		// The save button requires an operator, the person handling the count. Mode "2" is set
		// before the confirm dialog, and saveService may later lower it to "3" through
		// updateSaveMode. For an existing bill the serial-number check runs first, and its reply
		// calls saveService only when no serial already exists. A new bill is saved directly.
		titleBar.setBtnRightFirst(R.drawable.title_save_btn, 
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if(StringUtil.isStringEmpty(operatorId))
						{
							alert("请选择经手人");
							return;
						}
						saveMode = "2";
						confirm("保存后将会根据您的盘点结果调整库存,继续保存吗？", "确定", "取消", 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if(StringUtil.isStringNotEmpty(takeBillId))
										{
											try {
												saleAndStorageBusiness.queryInventoryAllSnExist(listData);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										else
										{
											saveService();
										}
										
									}
								}, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
									}
								});
			}},"保存");
		// The save button stays hidden until refreshView finds at least one row.
		titleBar.setBtnRightFirst(false);
		
		titleBar.setBtnLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				exitPage(false);
			}
		});
		
		warehouseView = (DropDownView)findViewById(R.id.warehouse);
		takingDetailView = (DropDownView)findViewById(R.id.taking_detail_info);
		takingDetailView.setHint("");
		scanInventoryLayout = (LinearLayout)findViewById(R.id.scan_inventory);
		productListLayout = (LinearLayout)findViewById(R.id.product_list);
		
		warehouseView.setOnClickListener(this);
		takingDetailView.setOnClickListener(this);
		scanInventoryLayout.setOnClickListener(this);
		
		// The bill id arrives from the count list adapter when an existing bill is opened for
		// editing or copying.
		if(getIntent().hasExtra(InventoryCountListAdapter.PARAM_TakBillId))
			takeBillId = getIntent().getStringExtra(InventoryCountListAdapter.PARAM_TakBillId);
		
		// New bill: the branch defaults are requested (their reply fills the default warehouse), a
		// bill number is requested, and the logged-in user becomes the operator. These requests
		// are asynchronous, so the fields fill in later through handle().
		if(StringUtil.isStringEmpty(takeBillId))
		{
			titleBar.setTitle("新增盘点");
			try {
				saleAndStorageBusiness.querySystemAllDefaultForInventory(UserLoginInfo.getInstances().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			queryBillNo();
			
			operatorId = UserLoginInfo.getInstances().getUserId();
			operatorName = UserLoginInfo.getInstances().getUserName();
		}
		else
		{
			// A copy gets a fresh bill number but still loads the source bill's rows. Plain
			// editing keeps the bill number that initFormData reads from the draft.
			if(getIntent().hasExtra("IsCopy"))
			{
				titleBar.setTitle("复制新增盘点");
				queryBillNo();
			}
			else
			{
				titleBar.setTitle("编辑盘点");
			}
			try {
				saleAndStorageBusiness.queryInventoryDraftDetail(takeBillId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		initMoreMenu();
		queryIsOpenSn();
		// The "more" menu is hidden here and shown by refreshView only once rows exist.
		titleBar.setBtnRightThird(false);
		// Type 2 shows only the scan entry, checks the account-book state (the reply may close the
		// screen), and falls back to the user's default warehouse when none is set yet.
		if(BusiUtil.getProductType() == 2){
			findViewById(R.id.ll_scan_product).setVisibility(View.VISIBLE);
			findViewById(R.id.add_product_inventory).setVisibility(View.GONE);
			try {
				saleAndStorageBusiness.getSOBState(UserLoginInfo.getInstances().getSobId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(StringUtil.isStringEmpty(warehouseId)){
				warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
			}
		}else{
			findViewById(R.id.ll_scan_product).setVisibility(View.GONE);
			findViewById(R.id.add_product_inventory).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Reads the state into the inherited state field. State 2 (book sealed) shows an alert and
	 * closes the screen. State 1 (book not locked) offers to open the count list, and either
	 * answer clears listData and closes the screen. Any other value lets the screen continue.
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		
		if(state == 2)
		{
			alert("当前账套为封账状态，不能使用该功能",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface v, int which) {
					listData.clear();
					finish();
				}
			});
		} else if(1 == state){
			
			confirm("当前账套未锁定，请先锁定账套。现在锁定？","去锁定","取消", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent();
					        intent.setAction(WiseActions.InventoryCountsList_Action);
					        InventoryCountsNewActivity.this.startActivity(intent);
					        listData.clear();
					        finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							listData.clear();
							finish();
						}
					});
		}
		
	}
	
	/**
	 * With no rows the screen finishes at once. With rows the user must confirm losing them.
	 * isSuccess true takes the clearAndGoToList route instead of a plain finish.
	 */
	private void exitPage(final boolean isSuccess)
	{
		// A null list cannot have unsaved rows, so the screen simply finishes.
		if(listData==null)
			finish();
		else if(listData.size()<=0)
		{
			finish();
			listData.clear();
		}
		else
		{
			confirm("您的数据未保存，确定离开?", "确定", "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if(isSuccess)
								clearAndGoToList();
							else
							{
								listData.clear();
								finish();
							}
						}
					}, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
		}
	}
	
	/**
	 * Empties the shared list and opens the count list screen. It does not finish this activity
	 * itself.
	 */
	private void clearAndGoToList()
	{
		listData.clear();
		Intent intent = new Intent();
        intent.setAction(WiseActions.InventoryCountsList_Action);
        InventoryCountsNewActivity.this.startActivity(intent);
	}
	
	/**
	 * Builds the single "save as draft" entry of the more menu. Mode "1" is kept as is by
	 * updateSaveMode, so a draft is never reclassified by its differences. It follows the same
	 * serial-check or direct-save route as the main save button.
	 */
	private void initMoreMenu()
	{
		List<OnClickListener> ocl = new LinkedList<OnClickListener>();
		ocl.add(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(StringUtil.isStringEmpty(operatorId))
				{
					alert("请选择经手人");
					return;
				}
				// The popup is dismissed before the request so it does not stay over any dialog
				// the save raises.
				titleBar.popupWindow.dismiss();
				saveMode = "1";
				if(StringUtil.isStringNotEmpty(takeBillId))
				{
					try {
						saleAndStorageBusiness.queryInventoryAllSnExist(listData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					saveService();
				}
                
			}
		});
		List<String> mStrings = new LinkedList<String>();
		mStrings.add("保存为草稿");
		titleBar.setBtnRightThird(R.drawable.title_more_btn, ocl, mStrings, "更多");
	}
	
	@Override
	protected void onRestart() {
		// A result left in the static rpData by QueryInventoryProductActivity takes priority. It
		// is handled only when HasData is true, but it is nulled either way so the same result is
		// not processed on a later restart.
		if(QueryInventoryProductActivity.rpData !=null){
			try {
				if(QueryInventoryProductActivity.rpData.getJSONObject(BusinessData.PARAM_DATA)
                        .getBoolean("HasData")){
					handleScanResult(QueryInventoryProductActivity.rpData);
				}
				QueryInventoryProductActivity.rpData = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if(ReShow)
		{
			// A request to continue scanning reopens the scanner with request code 2 before the
			// list is redrawn. The flag is reset first so it fires once.
			if(isSkipToScan){
				isSkipToScan = false;
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("ProductNum", listData==null?-1:listData.size());
				intent.putExtra("IsAddInventory", true);
				intent.putExtra("class", InventoryCountsNewActivity.class.getName());
				startActivityForResult(intent, 2);
			}
			ReShow = false;
			refreshView();
		}
		super.onRestart();
	}
	
	/**
	 * Draft mode "1" is never changed. Otherwise the mode starts at "3" and becomes "2" as soon as
	 * any row has a non-zero Overage or Shortage. For example, rows with Overage "0"/Shortage "0"
	 * and Overage "0"/Shortage "2" give "2". An empty list leaves "3".
	 */
	private void updateSaveMode()
	{
		if(saveMode.equals("1"))
			return;
		saveMode = "3";//默认为3,有盘盈或盘亏时改为2
		if(listData ==null || listData.size()==0)
		{
		}
		else
		{
			for(int i = 0 ;i<listData.size();i++)
			{
				Map<String,Object> tmp = listData.get(i);
				double overage = StringUtil.strToDouble(BusiUtil.getValueFromMap(tmp, "Overage"));//盘盈
				double shortage = StringUtil.strToDouble(BusiUtil.getValueFromMap(tmp, "Shortage"));//盘亏
				if(overage!=0 || shortage !=0)
				{
					saveMode = "2";
				}
			}
		}
	}
	
	/**
	 * Requests a new bill number of type "7" for the current contact and account book; the reply
	 * is stored by setBillNoByType.
	 */
	private void queryBillNo()
	{
		try {
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobBillType = UserLoginInfo.getInstances().getSobId();
			commonBusiness.queryBillNoByType("7",contactId,sobBillType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finishes without clearing listData, unlike backReload and the save-success path.
	 */
	public void goBack(){
		finish();
	}
	
	/**
	 * Marks the list screen to reload once, then closes this screen and empties the shared rows.
	 */
	public void backReload(){
		BaseListActivity.isRunReloadOnce = true;
		finish();
		listData.clear();
	}
	
	/**
	 * Refuses an empty bill with an alert. Otherwise it fixes the save mode, defaults the count
	 * date to now, and sends the whole bill with listData as the rows. isSubmitting blocks a
	 * second send until handle() receives a reply.
	 */
	public void saveService() {
		if(listData ==null || listData.size()==0)
		{
			alert("当前盘点单没有选择任何的商品");
		}
		else
		{
			updateSaveMode();
			try {
				if(StringUtil.isStringEmpty(takingDate))
					takingDate = CommonUtil.getNowTimeStr();
				if(!isSubmitting){
					isSubmitting = true;
                    
                    // When saving a copy the source bill id is blanked, so the request carries no
                    // existing bill id for the copied rows.
                    if(getIntent().hasExtra("IsCopy")){
                        takeBillId = "";
                    }
                    
					saleAndStorageBusiness.saveReserve(takeBillId,takeBillNo,takingDate,saveMode,operatorId,remark,warehouseId,listData,branchId);
				}
				else
				{
					AndroidUtil.showToastMessage(this,getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every reply is a BusinessData. On success the action name selects the branch. On failure the
	 * submit guard is released, so the user can retry, and the server message is shown as a
	 * dialog. JSON errors in any branch are only printed.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try
		{
			if(data instanceof BusinessData)
			{
				BusinessData bdata = (BusinessData)data;
				if(bdata.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("ACT_StoreReserve_SaveReserve".equals(bdata.getActionName()))
					{
						// A successful save shows the server message, asks the list screen to
						// reload once, closes the screen, empties the shared rows and releases the
						// submit guard.
						Toast toast = Toast.makeText(this, bdata.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						if (!(toast instanceof Toast)) {
							toast.show();
						} else {
							VdsAgent.showToast(toast);
						}
						BaseListActivity.isRunReloadOnce = true;
						finish();
						listData.clear();
						isSubmitting = false;
					}
					else if("ACT_queryInventoryAllSnExist".equals(bdata.getActionName()))
					{
						JSONObject jsonD = bdata.getData().getJSONObject(BusinessData.PARAM_DATA);
						// SnExist 0 means none of the bill's serial numbers already exist, so the
						// save proceeds. Otherwise the message names the serials the user has to
						// delete.
						if(jsonD.getInt("SnExist")==0)
						{
							saveService();
						}
						else
						{
							alert(jsonD.getString("SnExistListMessage")+"序列号已存在,请删除");
						}
					}
					else if("ACT_QueryMerchandiseByBarCode".equals(bdata.getActionName()))
					{
						handleScanResult(bdata.getData());
					}else if("ACT_StoreReserve_queryInventoryDraftDetail".equals(bdata.getActionName()))
					{
						initFormData(bdata);
						// The server message is shown only when editing. A copy skips it because
						// it becomes a different bill.
						if(StringUtil.isStringNotEmpty(bdata.getData().getString(BusinessData.RP_Message)) && !getIntent().hasExtra("IsCopy"))
							sendMessageToActivity(bdata.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}else if(CommonBusiness.ACT_QueryBillNoByType.equals(bdata.getActionName())){
						setBillNoByType(bdata);
					}else if("ACT_querySystemAllDefault".equals(bdata.getActionName())){
						applyDefaultWarehouse(bdata.getData().getJSONObject("Data"));
					} else if("ACT_Config_Sn".equals(bdata.getActionName())){
						// ConfigValue 0 turns serial handling off and 1 turns it on. Any other
						// value leaves the inherited isOpenSn unchanged.
						int value = bdata.getData().getJSONObject("Data").getInt("ConfigValue");
						if(value == 0){
							isOpenSn = false;
						}else if(value == 1){
							isOpenSn = true;
						}
					} else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bdata.getActionName())){
						getSOBState(bdata);
					}
				}
				else
				{
					isSubmitting = false;
					sendMessageToActivity(bdata.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads a draft's header and rows into the screen fields and appends the rows to listData. It
	 * is reached from handle() for both editing and copying.
	 */
	public void initFormData(BusinessData data) throws JSONException
	{
		if(listData==null)
			listData = new ArrayList<Map<String,Object>>();
		
		JSONObject jsonD = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		JSONArray list = jsonD.getJSONArray("InvDetailList");
		
		// A copy keeps the bill number obtained by queryBillNo, so the draft's own number is only
		// taken when editing.
		if(!getIntent().hasExtra("IsCopy")) {
			takeBillNo = BusiUtil.getValue(jsonD,InventoryCountListAdapter.PARAM_TakBillNo);
		}
		warehouseName = BusiUtil.getValue(jsonD,InventoryCountListAdapter.PARAM_WarehouseName);
		warehouseId = BusiUtil.getValue(jsonD, "WarehouseId");
		branchId = BusiUtil.getValue(jsonD, "BranchId");
		branchName = BusiUtil.getValue(jsonD, "BranchName");
		takingDate = BusiUtil.getValue(jsonD,InventoryCountListAdapter.PARAM_TakingDate);
		
		// A locked operator (OperatorState 1) is cleared with a toast. An operator without
		// warehouse permission (OperatorWarehousePerm 0, which defaults to 1 when absent) is
		// cleared silently. In both cases the save buttons will demand a new operator.
		if(BusiUtil.getValue(jsonD, "OperatorState",0) == 1) {
			operatorId = "";
			operatorName = "";
			AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择出库经手人", Toast.LENGTH_LONG);
		}  else if(BusiUtil.getValue(jsonD, "OperatorWarehousePerm",1) == 0){
            operatorId = "";
            operatorName = "";
        } else {
            operatorId = BusiUtil.getValue(jsonD, "OperatorId");
            operatorName = BusiUtil.getValue(jsonD, "OperatorName");
        }
		
		remark = BusiUtil.getValue(jsonD,"BillRemark");
		// Each detail object is copied key by key into a row map, so JSON values such as SNList
		// stay JSONArray objects.
		for(int i =0;i<list.length();i++)
		{
			JSONObject tmp = list.getJSONObject(i);
			Map<String,Object> inventoryProductInfo = new HashMap<String, Object>();
			Iterator it = tmp.keys();
			while(it.hasNext())
			{
				String key = (String)it.next();
				inventoryProductInfo.put(key, tmp.get(key));
			}
			
			String productState = BusiUtil.getValueFromMap(inventoryProductInfo, "ProductState");
			// Rows whose ProductState is "0" (disabled products) are dropped, and a toast appears
			// for each dropped row.
			if(productState.equals("0")){
				AndroidUtil.showToastMessage(this, "已为你过滤原单中停用的商品。", Toast.LENGTH_LONG);
				continue;
			}
			
			// UnitRatio is forced to "1" on every loaded row.
			inventoryProductInfo.put("UnitRatio", "1");
			// For serial-managed rows, each serial is tagged SerialType 3 and the book count
			// TakSaveCount becomes the number of serials. For example, 4 serials give TakSaveCount
			// 4.
			if(BusiUtil.getValueFromMap(inventoryProductInfo, "SNManage").equals("1"))//如果开启了序列号管理
			{
				JSONArray snLists = (JSONArray) inventoryProductInfo.get("SNList");
				for(int j = 0;j<snLists.length();j++)
				{
					snLists.getJSONObject(j).put("SerialType", 3);
				}
					
				inventoryProductInfo.put("SNList", snLists);
				inventoryProductInfo.put("TakSaveCount", snLists.length());
			}
				
			// Copies and serial-managed rows restart with the real count equal to the book count,
			// and zero overage and shortage.
			if(getIntent().hasExtra("IsCopy")||BusiUtil.getValueFromMap(inventoryProductInfo, "SNManage").equals("1"))
			{
				inventoryProductInfo.put("TakRealCount", inventoryProductInfo.get("TakSaveCount"));
				inventoryProductInfo.put("Overage",0);
				inventoryProductInfo.put("Shortage",0);
			}
			listData.add(inventoryProductInfo);
		}
		// refreshView recomputes Overage and Shortage from the loaded counts for every row.
		warehouseView.setText(warehouseId,warehouseName);
		refreshView();
	}
	
	/**
	 * 处理扫码后的结果
	 */
     private void handleScanResult(JSONObject result) {
        // With no match a toast appears and the scanner reopens with request code 2. A
        // serial-managed product, when serial handling is on, opens the product edit screen with
        // Position -1 and IsNewProduct, so that screen adds the row. Both counts start at the
        // current stock. Any other product opens the quick-count dialog.
        try {
			  if(result.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData")){
            	JSONObject productInfo = result.getJSONObject(BusinessData.PARAM_DATA);
            	String productId =BusiUtil.getValue(productInfo, "ProductId");
            	int snManage = productInfo.getInt("SNManage");
            	if(isOpenSn && snManage != 0){
            		Intent intent = new Intent();
            		intent.putExtra(MerchandiseListAdapter.PARAM_BarCode,
                            BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_BarCode));
                    intent.putExtra(MerchandiseListAdapter.PARAM_ProductName,
                            BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_ProductName));
                    intent.putExtra(MerchandiseListAdapter.PARAM_ProductForm,
                            BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_ProductForm));
                    intent.putExtra(MerchandiseListAdapter.PARAM_PropertyList,
                            BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_PropertyList));
                    intent.putExtra("TakRealCount",
                    		BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_CurStoreCount));
                    intent.putExtra("TakSaveCount",
                    		BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_CurStoreCount));
                    intent.putExtra("UnitName",
                    		BusiUtil.getValue(productInfo, "UnitName"));
                    intent.putExtra("ProductUnit",
                    		BusiUtil.getValue(productInfo, "UnitId"));
                    intent.putExtra(MerchandiseListAdapter.PARAM_BarCode,
                            BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_BarCode));
                    intent.putExtra("Position",-1);
                    isDecimal = BusiUtil.getValue(productInfo, "IsDecimal");
                    intent.putExtra("IsDecimal",isDecimal);
                    intent.putExtra("IsNewProduct",true);
                    intent.putExtra("ProductId",productId);
                    intent.putExtra("WarehouseId",warehouseId);
                    intent.putExtra("WarehouseName",warehouseName);
                    intent.putExtra("BranchName",branchName);
                    if(getIntent().hasExtra("IsCopy"))
                    {
                    	intent.putExtra("Iscopy","");
                    }
                    if(productInfo.has("SNList"))
                    {
                    	intent.putExtra("SNList",  productInfo.get("SNList").toString());
                    }
                    intent.putExtra(MerchandiseListAdapter.PARAM_SNManage,
                    		BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_SNManage));
            		intent.putExtra(MerchandiseListAdapter.PARAM_ProductImg,
                    		BusiUtil.getValue(productInfo, MerchandiseListAdapter.PARAM_ProductImg));
                    intent.setAction(WiseActions.InventoryProductEdit_Action);
                    startActivity(intent);
            	}else{
                	showProductDialog(result);
            	}
        		
                
            }else {
                AndroidUtil.showToastMessage(this, "未扫描到商品", Toast.LENGTH_LONG);
                Intent intent = new Intent(WiseActions.Scan_Action);
                intent.putExtra("ProductNum", listData==null?-1:listData.size());
                intent.putExtra("IsAddInventory", true);
                intent.putExtra("class", InventoryCountsNewActivity.class.getName());
                intent.putExtra("WarehouseId",warehouseId);
                startActivityForResult(intent, 2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built once and reused. Each scan refills its texts and listeners with the new
     * product, and isScanning stays true until it is closed.
     */
    private void showProductDialog(JSONObject data) {
        if (productDialog == null) {
            productDialog = InventoryProductDialog.createDialog(this);
            productDialog.initAllViews();
        }
        fillProductDialog(data);
        isScanning = true;
        productDialog.show();
    }

    /**
     * Fills the dialog with the scanned product. It rebinds every button so their listeners
     * capture this product's data in the final local productData.
     */
    private void fillProductDialog(JSONObject data) {
        try {
            final JSONObject productData = data.getJSONObject(BusinessData.PARAM_DATA);
            String productName = BusiUtil.getValue(productData, MerchandiseListAdapter.PARAM_ProductName);
            String productForm = BusiUtil.getValue(productData,MerchandiseListAdapter.PARAM_ProductForm);
            String productProList = BusiUtil.getValue(productData,MerchandiseListAdapter.PARAM_PropertyList);
            productProList = BusiUtil.formatPropertyList(productProList);
            String productStoreCount = BusiUtil.getValue(productData, MerchandiseListAdapter.PARAM_CurStoreCount);
            String productStorgeRight = BusiUtil.getValue(productData, "UnitName");
            String productCount = productStoreCount + productStorgeRight;
            String barcode = "";
            String IsMain =BusiUtil.getValue(productData, "IsMain");
            // IsMain "0" means the barcode belongs to a secondary unit. The dialog then shows that
            // unit's barcode and a ratio line; for example curUnitName "box", curUnitRatio "12"
            // and unit "pc" give "1box=12pc". The stock count is labelled as the base unit.
            if("0".equals(IsMain)) {
                 barcode = BusiUtil.getValue(productData, "curBarCode");
                String curUnitName = BusiUtil.getValue(productData, "curUnitName");
                String curUnitRatio = BusiUtil.getValue(productData, "curUnitRatio");
                productDialog.findViewById(R.id.ratio_info).setVisibility(View.VISIBLE);
                productDialog.findViewById(R.id.tips_ahout_count).setVisibility(View.VISIBLE);
                productCount = productStoreCount + productStorgeRight + "(基本单位)";
                ((TextView) productDialog.findViewById(R.id.vice_unit_name)).setText(curUnitName);
                ((TextView) productDialog.findViewById(R.id.Unit_ratio)).setText("1"
                        +curUnitName + "=" +curUnitRatio + productStorgeRight);
            } else if("1".equals(IsMain)){
                 barcode = BusiUtil.getValue(productData, MerchandiseListAdapter.PARAM_BarCode);
                productDialog.findViewById(R.id.ratio_info).setVisibility(View.GONE);
                productDialog.findViewById(R.id.tips_ahout_count).setVisibility(View.GONE);
            }
            ((TextView) productDialog.findViewById(R.id.barcode_text)).setText(barcode);
            // The field is set here so that the step buttons and updateCountInList treat this
            // product as fractional or whole.
            isDecimal = BusiUtil.getValue(productData, "IsDecimal");
            String picPath = BusiUtil.getValue(productData, MerchandiseListAdapter.PARAM_ProductImg);
            productDialog.setAllText(productName, productForm,productProList, productCount, productStoreCount, picPath, isDecimal);
             // Steps the typed count down by one, treating an empty field as 0. Fractional
             // products use double arithmetic rounded to the configured digits, for example 2.5
             // becomes 1.5. Whole products use int arithmetic. There is no lower bound, so the
             // count can go below zero.
             productDialog.getMinusCountLL().setOnClickListener(new OnClickListener() {
                 @Override
                  public void onClick(View arg0) {
                      String str = productDialog.getRealCount();
                      if ("1".equals(isDecimal)){
                          double inputStoreCount = StringUtil.isStringNotEmpty(str) ?
                                StringUtil.strToDouble(str) : 0;
                          inputStoreCount = inputStoreCount-1;
                          productDialog.setRealCount(StringUtil.
                                doubleToStringForCount(inputStoreCount,
                                UserLoginInfo.getInstances().getCountDecimalDigits()));
                      } else {
                          int inputStoreCount = StringUtil.isStringNotEmpty(str) ?
                                StringUtil.StringToInt(str) : 0;
                          inputStoreCount = inputStoreCount-1;
                          productDialog.setRealCount(StringUtil.intToString(inputStoreCount));
                      }
                   }

               });

               // Mirror of the minus button. For example, an empty field becomes 1 and "2.5"
               // becomes 3.5 for a fractional product.
               productDialog.getPlusCountLL().setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    if ("1".equals(isDecimal)) {
                        String str = productDialog.getRealCount();
                        double inputStoreCount = StringUtil.isStringNotEmpty(str)
                                ? StringUtil.strToDouble(str) : 0;
                        inputStoreCount = inputStoreCount + 1;
                        productDialog.setRealCount(
                                StringUtil.doubleToStringForCount
                                        (inputStoreCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
                    } else {
                        String str = productDialog.getRealCount();
                        int inputStoreCount = StringUtil.isStringNotEmpty(str) ? StringUtil.StringToInt(str) : 0;
                        inputStoreCount = inputStoreCount + 1;
                        productDialog.setRealCount(StringUtil.intToString(inputStoreCount));
                    }
                }
                });

               // Rejects a decimal point for a whole-number unit, then validates the count as
               // required input of validator type 17. On success it records the count, closes the
               // dialog and reopens the scanner for the next product. A JSON error during
               // validation skips the check and still records.
               productDialog.getSaveBtn().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0){
                    String realCount = productDialog.getRealCount();
                     if(!productDialog.isDecimal() && realCount.contains(".")){
                         AndroidUtil.showToastMessage(InventoryCountsNewActivity.this,
                                 "单位为 "+ productDialog.getUnitName()+" 时，不允许输入小数", Toast.LENGTH_LONG);
                     }else{
                         try {
                          JSONArray inputArray = new JSONArray();
                          inputArray.put(new JSONObject().put(Validator.Param_Tip, "实际数量")
                                          .put(Validator.Param_MustInput, true).put(Validator.Param_Value, realCount)
                                           .put(Validator.Param_Type, 17));
                          JSONObject checkState = Validator.validatorData(inputArray);
                         if (!checkState.getBoolean(Validator.Param_CanExecute)) {
                             alert(checkState.getString(Validator.Param_ErrorMsg)); return;
                         } } catch (JSONException e) { e.printStackTrace();}
                         updateCountInList(realCount, productData);
                         productDialog.cancel();
                         isScanning = false;
                         Intent intent = new Intent(WiseActions.Scan_Action);
                         intent.putExtra("WarehouseId", warehouseId);
                         intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                         intent.putExtra("IsAddInventory", true);
                         intent.putExtra("class", InventoryCountsNewActivity.class.getName());
                         intent.putExtra("ProductNum", listData==null?-1:listData.size());
                         startActivityForResult(intent, 2);
                         
                     }
                 }
                });

                // Same validation and recording as the save button, but it does not reopen the
                // scanner, which ends the scan run.
                productDialog.getCancelBtn().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0){
                        String realCount = productDialog.getRealCount();
                        if(!productDialog.isDecimal() && realCount.contains(".")){
                            AndroidUtil.showToastMessage(InventoryCountsNewActivity.this,
                                    "单位为 "+ productDialog.getUnitName()+" 时，不允许输入小数", Toast.LENGTH_LONG);
                        }else {
                         try {
                         JSONArray inputArray = new JSONArray();
                         inputArray.put(new JSONObject().put(Validator.Param_Tip, "实际数量")
                                         .put(Validator.Param_MustInput, true).put(Validator.Param_Value, realCount)
                                         .put(Validator.Param_Type, 17));
                         JSONObject checkState = Validator.validatorData(inputArray);
                         if(!checkState.getBoolean(Validator.Param_CanExecute)){
                             alert(checkState.getString(Validator.Param_ErrorMsg));return;
                         } } catch (JSONException e) { e.printStackTrace();}
                        updateCountInList(realCount, productData);
                        productDialog.cancel();
                        isScanning = false;
                     } }
                    });

                ((LinearLayout)productDialog.findViewById(R.id.close_btn)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Closing discards the typed count; no row is added or changed.
                        productDialog.cancel();
                        isScanning = false;
                    }
                });
          } catch (JSONException e) {
              e.printStackTrace();

          }
       }

             /**
              * 将商品加入列表
              */
     public void addProductInforToListData(JSONObject productInfo, double count){
         // Instance merge for a product given as JSON plus a quantity. An existing row matching
         // ProductId and UnitId gets the quantity added to TranCount, for example "2" plus 1.5
         // gives "3.5". Its serial list gets the incoming serials appended. A new product builds a
         // row that uses the secondary unit's name and ratio when IsMain is "0".
         if(listData==null)
             listData = new ArrayList<Map<String,Object>>();

         try {
             String productId = productInfo.getString("ProductId");
             String unitId = productInfo.getString("UnitId");
             int id = findProductIndex(productId,unitId);
             if(id!=-1){
                 Map<String,Object> map = listData.get(id);
                 double curCount = StringUtil.strToDouble((String) map.get("TranCount"));
                 curCount = StringUtil.add(curCount, count);//加上数量
                 map.put("TranCount", StringUtil.doubleToStringForCount(curCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
                 // SNManage is compared through String.valueOf, so rows that store it as an int or
                 // as a string both match "1".
                 if("1".equals(String.valueOf(map.get("SNManage"))) && map.containsKey("SNList")){//如果开启了序列号管理
                     JSONArray snLists = productInfo.getJSONArray("SNList");
                     JSONArray snListsTmp = (JSONArray) map.get("SNList");
                     for(int i =0;i<snLists.length();i++){
                         snListsTmp.put(snLists.get(i));
                     }
                 }
             }else{
                 Map<String,Object> map = new HashMap<String, Object>();
                 snManage = productInfo.getInt("SNManage");
                 String productCode = productInfo.getString("ProductCode");
                 String unitName = null;
                 String unitRatio = null;
                 String ISMain = BusiUtil.getValue(productInfo, "IsMain");
                 if("0".equals(ISMain)) {
                     unitName = productInfo.getString("curUnitName");
                     unitRatio = productInfo.getString("curUnitRatio");
                 } else{
                     unitName = productInfo.getString("UnitName");
                     unitRatio = productInfo.getString("UnitRatio");
                 }

                 String productName = productInfo.getString("ProductName");
                 String isDecimal = productInfo.getString("IsDecimal");
                 curStoreCount = productInfo.getString("CurStoreCount");
                 map.put("UnitRatio",unitRatio);
                 map.put("SNManage", snManage);
                 map.put("ProductCode", productCode);
                 map.put("ProductUnitName", unitName);
                 map.put("ProductUnit", unitId);
                 map.put("ProductName", productName);
                 map.put(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount, curStoreCount);
                 map.put("ProductId", productId);
                 map.put("TranCount",
                	StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));
                 map.put("IsDecimal", isDecimal);

                 if(productInfo.has("SNList")){
                     JSONArray snList = productInfo.getJSONArray("SNList");
                     map.put("SNList", snList);
                 }
                 listData.add(map);
             }
         } catch (JSONException e) {
              e.printStackTrace();
         }
	 }

    /**
     * Matches the row by ProductId only. It then sets TakRealCount and derives overage and
     * shortage against the stored book count TakSaveCount. For example, real 7 against book 10
     * gives Shortage 3 and Overage 0, and real 12 gives Overage 2.
     */
    private void updateCountInList(String realCount, JSONObject data) {

        boolean isUpdate = false;
        String productId = BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_ProductId);

        if(listData !=null && listData.size()!=0)
        {
        	for(int i =0;i<listData.size();i++)
        	{
        		if(productId.equals(listData.get(i).get(MerchandiseListAdapter.PARAM_ProductId).toString()))
        		{
        			isUpdate = true;
        			String dbCount = BusiUtil.getValueFromMap(listData.get(i), "TakSaveCount");
        			// The arithmetic follows the isDecimal field, which fillProductDialog set from
        			// this product just before.
        			if(isDecimal.equals("1"))
        			{
        				double inputStoreCount = StringUtil.strToDouble(realCount);
        				double countInDb = StringUtil.strToDouble(dbCount);
        				double Overage = 0;
        				double Shortage = 0;
        				if(inputStoreCount>countInDb){//盘盈
        					Overage = inputStoreCount - countInDb;
        				}
        				else if(inputStoreCount<countInDb){//盘亏
        					Shortage = countInDb - inputStoreCount;
        				}
        				listData.get(i).put("Overage",StringUtil.doubleToStringForCount(Overage, UserLoginInfo.getInstances().getCountDecimalDigits()));
        				listData.get(i).put("Shortage",StringUtil.doubleToStringForCount(Shortage, UserLoginInfo.getInstances().getCountDecimalDigits()));
        				listData.get(i).put("TakRealCount", realCount);
        			}
        			else
        			{
        				int inputStoreCount = StringUtil.StringToInt(realCount);
        				int countInDb = StringUtil.StringToInt(dbCount);
        				int Overage = 0;
        				int Shortage = 0;
        				if(inputStoreCount>countInDb){//盘盈
        					Overage = inputStoreCount - countInDb;
        				}
        				else if(inputStoreCount<countInDb){//盘亏
        					Shortage = countInDb - inputStoreCount;
        				}
        				listData.get(i).put("Overage",StringUtil.intToString(Overage));
        				listData.get(i).put("Shortage",StringUtil.intToString(Shortage));
        				listData.get(i).put("TakRealCount", realCount);
        			}
        			break;
        		}
        	}
        }
        
        
        // A product not yet in the list gets a new row whose book count is the scanned
        // CurStoreCount. ProductUnit is taken from the ProductUnit key when present, otherwise
        // from UnitId, and UnitRatio is fixed at "1".
        if(!isUpdate)
        {
        	if(listData==null)
        		listData = new ArrayList<Map<String,Object>>();
            Map<String, Object> infoMap = new HashMap<String, Object>();
            infoMap.put(MerchandiseListAdapter.PARAM_ProductId, BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_ProductId));
            String ProductUnit = "";
            if(data.has(MerchandiseListAdapter.PARAM_ProductUnit))
            	ProductUnit = BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_ProductUnit);
            else
            	ProductUnit = BusiUtil.getValue(data, "UnitId");
            infoMap.put(MerchandiseListAdapter.PARAM_ProductUnit, ProductUnit);
            infoMap.put("TakRealCount",realCount);
            String dbCount = BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_CurStoreCount);
            infoMap.put("TakSaveCount", BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_CurStoreCount));
            if(isDecimal.equals("1"))
			{
				double inputStoreCount = StringUtil.strToDouble(realCount);
				double countInDb = StringUtil.strToDouble(dbCount);
				double Overage = 0;
				double Shortage = 0;
				if(inputStoreCount>countInDb){//盘盈
					Overage = inputStoreCount - countInDb;
				}
				else if(inputStoreCount<countInDb){//盘亏
					Shortage = countInDb - inputStoreCount;
				}
				infoMap.put("Overage",StringUtil.doubleToStringForCount(Overage, UserLoginInfo.getInstances().getCountDecimalDigits()));
				infoMap.put("Shortage",StringUtil.doubleToStringForCount(Shortage, UserLoginInfo.getInstances().getCountDecimalDigits()));
			}
			else
			{
				int inputStoreCount = StringUtil.StringToInt(realCount);
				int countInDb = StringUtil.StringToInt(dbCount);
				int Overage = 0;
				int Shortage = 0;
				if(inputStoreCount>countInDb){//盘盈
					Overage = inputStoreCount - countInDb;
				}
				else if(inputStoreCount<countInDb){//盘亏
					Shortage = countInDb - inputStoreCount;
				}
				infoMap.put("Overage",StringUtil.intToString(Overage));
				infoMap.put("Shortage",StringUtil.intToString(Shortage));
			}
            infoMap.put(MerchandiseListAdapter.PARAM_ProductName, BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_ProductName));
            infoMap.put("UnitName", BusiUtil.getValue(data, "UnitName"));
            infoMap.put(MerchandiseListAdapter.PARAM_BarCode, BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_BarCode));
            infoMap.put(MerchandiseListAdapter.PARAM_ProductForm, BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_ProductForm));
            infoMap.put(MerchandiseListAdapter.PARAM_PropertyList, BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_PropertyList));
            infoMap.put(MerchandiseListAdapter.PARAM_SNManage, BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_SNManage));
    		infoMap.put(MerchandiseListAdapter.PARAM_ProductImg, BusiUtil.getValue(data, MerchandiseListAdapter.PARAM_ProductImg));
    		infoMap.put("IsDecimal", isDecimal);
    		infoMap.put("IsMain", BusiUtil.getValue(data, "IsMain"));
    		infoMap.put("curBarCode", BusiUtil.getValue(data, "curBarCode"));
    		infoMap.put("curUnitName", BusiUtil.getValue(data, "curUnitName"));
    		infoMap.put("curUnitRatio", BusiUtil.getValue(data, "curUnitRatio"));
    		infoMap.put("UnitRatio", "1");
    		infoMap.put("curUnitId", BusiUtil.getValue(data, "curUnitId"));

            listData.add(infoMap);
        }

        // Redraws so the new or changed row and its differences appear at once.
        refreshView();
    }
    
    /**
     * Fills in the branch from the user's login when none is known yet. It takes the first entry
     * of the default warehouse list only when no warehouse is chosen, so a warehouse from a draft
     * or from the user is not overwritten.
     */
    private void applyDefaultWarehouse(JSONObject jsonD) 
    {
    	try {
			if(StringUtil.isStringEmpty(branchId))
			{
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
			}
			if(jsonD.has("DefaulstWarehouseList"))
			{
				JSONArray obs = jsonD.getJSONArray("DefaulstWarehouseList");
				if(obs.length()>0)
				{
					if(StringUtil.isStringEmpty(warehouseId))
						{
							warehouseId = obs.getJSONObject(0).getString("WarehouseId");
							warehouseName =  obs.getJSONObject(0).getString("WarehouseName");
	        			warehouseView.setText(warehouseId,BusiUtil.getNowVersionStr(UserLoginInfo.getInstances().getBranchName(),warehouseName));
		    			}
				}
				
    		}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * On a successful reply the inherited state becomes 1 when isLock() reports locked, otherwise
	 * 3; a failed reply leaves it unchanged.
	 */
	public void changeOBState(BusinessData data) throws JSONException {
		if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
		{
			if(isLock()){
                state = 1;
			}else{
                state = 3;
			}
		}
	}
	
	/**
	 * Stores the bill number from the bill-number reply.
	 */
	public void setBillNoByType(BusinessData data) throws JSONException {
		takeBillNo = data.getData().getJSONObject("Data").getString("BillNo");
	}
	
	/**
	 * With rows, the warehouse picker is hidden so the warehouse cannot change under counted rows.
	 * The detail header, product list and both title buttons are shown, and a count of product
	 * kinds appears. With no rows this is reversed and the usage guide is shown. The soft keyboard
	 * is kept hidden in both cases.
	 */
	private void refreshView()
	{
		if(listData.size()>0)
		{
			countTextView = (TextView) findViewById(R.id.textView);
			if(listData.size()!=0)
				countTextView.setText("已选" + listData.size() + "种");
			LogUtil.d("123456654",listData+"");
			warehouseView.setVisibility(View.GONE);
			takingDetailView.setVisibility(View.VISIBLE);
            productListLayout.setVisibility(View.VISIBLE);
            
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			renderProductList();
			findViewById(R.id.use_guide).setVisibility(View.GONE);
			titleBar.setBtnRightFirst(true);
			titleBar.setBtnRightThird(true);
		}
		else
		{
			warehouseView.setVisibility(View.VISIBLE);
			takingDetailView.setVisibility(View.GONE);
            productListLayout.setVisibility(View.GONE);
			findViewById(R.id.use_guide).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			titleBar.setBtnRightFirst(false);
			titleBar.setBtnRightThird(false);
		}
	}
	
	/**
	 * Rebuilds every row view from listData. It first recomputes Overage and Shortage from
	 * TakRealCount and TakSaveCount, so counts changed by other screens are reflected. As a side
	 * effect the isDecimal field ends with the last row's flag.
	 */
	private void renderProductList()
	{
		final LinearLayout listProductLayout = (LinearLayout)findViewById(R.id.listView);
        listProductLayout.removeAllViews();

        int size = listData.size();
        for (int i = 0; i < size; i++)
        {
        	String dbCount = BusiUtil.getValueFromMap(listData.get(i), "TakSaveCount");
        	String realCount = BusiUtil.getValueFromMap(listData.get(i), "TakRealCount");
    		isDecimal = BusiUtil.getValueFromMap(listData.get(i), "IsDecimal");
        	if(isDecimal.equals("1"))
			{
				double inputStoreCount = StringUtil.strToDouble(realCount);
				double countInDb = StringUtil.strToDouble(dbCount);
				double Overage = 0;
				double Shortage = 0;
				if(inputStoreCount>countInDb){//盘盈
					Overage = inputStoreCount - countInDb;
				}
				else if(inputStoreCount<countInDb){//盘亏
					Shortage = countInDb - inputStoreCount;
				}
				listData.get(i).put("Overage",StringUtil.doubleToStringForCount(Overage, UserLoginInfo.getInstances().getCountDecimalDigits()));
				listData.get(i).put("Shortage",StringUtil.doubleToStringForCount(Shortage, UserLoginInfo.getInstances().getCountDecimalDigits()));
				listData.get(i).put("TakRealCount", realCount);
			}
			else
			{
				int inputStoreCount = StringUtil.StringToInt(realCount);
				int countInDb = StringUtil.StringToInt(dbCount);
				int Overage = 0;
				int Shortage = 0;
				if(inputStoreCount>countInDb){//盘盈
					Overage = inputStoreCount - countInDb;
				}
				else if(inputStoreCount<countInDb){//盘亏
					Shortage = countInDb - inputStoreCount;
				}
				listData.get(i).put("Overage",StringUtil.intToString(Overage));
				listData.get(i).put("Shortage",StringUtil.intToString(Shortage));
				listData.get(i).put("TakRealCount", realCount);
			}

            View rowView = (View) getLayoutInflater().inflate(
                    R.layout.inventory_product_list_item, null);
            final Map<String, Object> item = listData.get(i);
            // The index is captured for the click and long-press handlers. Every removal redraws
            // all rows, so the captured indices stay in line with listData.
            final int p = i;
            // The divider above the first row is hidden so the list does not start with a line.
            if(i ==0)
        		rowView.findViewById(R.id.top_line).setVisibility(View.GONE);
        	else
        		rowView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
    		TextView pTitle = (TextView)rowView.findViewById(R.id.productName);
            pTitle.setText(BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_ProductName));
    		String productForm = "";
    		LogUtil.d("1234567897",item+"");
    		if(item.containsKey("ProductForm"))
            {
    			productForm = item.get("ProductForm").toString();
            }
    		String productProList = "";
    		if(item.containsKey("PropertyList"))
    		{
    			productProList = BusiUtil.formatPropertyList(item.get("PropertyList").toString());
    		}
    		// For product type 2 the property text is left out of the title, which reads
    		// name/form/properties with empty parts skipped.
    		if(BusiUtil.getProductType() == 2)
    		{
    			productProList = "";
    		}
    		pTitle.setText(BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_ProductName) +
					(StringUtil.isStringEmpty(productForm) ? "" : ("/" + productForm)) +
					(StringUtil.isStringEmpty(productProList) ? "" : ("/" + productProList)));
    		
    		TextView countInDB = (TextView)rowView.findViewById(R.id.count_in_db);
    		String isDecimal = BusiUtil.getValueFromMap(item, "IsDecimal");
    		String unitName = BusiUtil.getValueFromMap(item, "UnitName");
    		countInDB.setText(StringUtil.getCountByUnit(BusiUtil.getValueFromMap(item, "TakSaveCount"),
    				isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits())+unitName);
    		TextView real_count = (TextView)rowView.findViewById(R.id.real_count);
    		real_count.setText(StringUtil.getCountByUnit(BusiUtil.getValueFromMap(item, "TakRealCount"),
    				isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits())+unitName);
    		
    		// Overage is shown in green only when non-zero; a zero value hides its whole block,
    		// and shortage below is handled the same way in orange.
    		double Overage = BusiUtil.getValueFromMap(item, "Overage", 0.0);
        	TextView Overage_count = (TextView)rowView.findViewById(R.id.overage_count);
        	Overage_count.setText(StringUtil.getCountByUnit(Overage, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
        	if(Overage != 0)
        	{
        		Overage_count.setTextColor(getResources().getColor(R.color.green));
        	}
        	else
        	{
        		rowView.findViewById(R.id.overage_count_ll).setVisibility(View.GONE);
        	}
        	double Shortage = BusiUtil.getValueFromMap(item, "Shortage", 0.0);
        	TextView shortage_count = (TextView)rowView.findViewById(R.id.shortage_count);
        	shortage_count.setText(StringUtil.getCountByUnit(Shortage, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
        	if(Shortage != 0)
        	{
        		shortage_count.setTextColor(getResources().getColor(R.color.orange));
        	}
        	else
        	{
        		rowView.findViewById(R.id.shortage_count_ll).setVisibility(View.GONE);
        	}
    		
    		// Tapping a row opens the product edit screen with the row's data and its Position, so
    		// that screen can change this row in the shared list.
    		rowView.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				Intent intent = new Intent();
    				InventoryCountsNewActivity.this.isDecimal = BusiUtil.getValueFromMap(item, "IsDecimal");
    				intent.putExtra(MerchandiseListAdapter.PARAM_BarCode, BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_BarCode));
    				intent.putExtra(MerchandiseListAdapter.PARAM_ProductName, BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_ProductName));
    				intent.putExtra(MerchandiseListAdapter.PARAM_ProductForm, BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_ProductForm));
    				intent.putExtra(MerchandiseListAdapter.PARAM_SNManage, BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_SNManage));
    				intent.putExtra(MerchandiseListAdapter.PARAM_PropertyList, BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_PropertyList));
    				intent.putExtra("TakRealCount", BusiUtil.getValueFromMap(item, "TakRealCount"));
    				intent.putExtra("TakSaveCount", BusiUtil.getValueFromMap(item, "TakSaveCount"));
    				intent.putExtra("UnitName", BusiUtil.getValueFromMap(item, "UnitName"));
    				intent.putExtra("Position",p);
    				intent.putExtra("IsDecimal",InventoryCountsNewActivity.this.isDecimal);
    				intent.putExtra("ProductId", BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_ProductId));
    				intent.putExtra("WarehouseId", warehouseId);
    				intent.putExtra("WarehouseName", warehouseName);
    				intent.putExtra("BranchName", branchName);
    				if(item.containsKey("TakRemark"))
    				{
    					intent.putExtra("TakRemark",  item.get("TakRemark").toString());
    				}
    				if(item.containsKey("SNList"))
    				{
    					intent.putExtra("SNList",  item.get("SNList").toString());
    				}
    				intent.putExtra(MerchandiseListAdapter.PARAM_SNManage, BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_SNManage));
    				intent.putExtra(MerchandiseListAdapter.PARAM_ProductImg, BusiUtil.getValueFromMap(item, MerchandiseListAdapter.PARAM_ProductImg));
    				intent.putExtra("IsMain", BusiUtil.getValueFromMap(item, "IsMain"));
    				intent.putExtra("curBarCode", BusiUtil.getValueFromMap(item, "curBarCode"));
    				intent.putExtra("curUnitName", BusiUtil.getValueFromMap(item, "curUnitName"));
    				intent.putExtra("curUnitRatio", BusiUtil.getValueFromMap(item, "curUnitRatio"));
    				intent.putExtra("curUnitId", BusiUtil.getValueFromMap(item, "curUnitId"));
    				intent.putExtra("TakBillId", takeBillId);
    				if(getIntent().hasExtra("IsCopy"))
                    {
                    	intent.putExtra("Iscopy","");
                    }
    				intent.setAction(WiseActions.InventoryProductEdit_Action);
    				startActivity(intent);
    			}
    		});
    		// A long press asks for confirmation, then removes the row by its index and redraws.
    		rowView.findViewById(R.id.item_main).setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							listData.remove(p);
							refreshView();
						}
					});
					return true;
				}
    			});
    		listProductLayout.addView(rowView);
    	}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(intent!=null)
		{
			// Result code 222 carries a barcode and is looked up in the chosen warehouse whatever
			// the request code was. The reply reaches handleScanResult through handle().
			if(resultCode==222){
				String barcode = intent.getStringExtra("Barcode");
	            if(StringUtil.isStringNotEmpty(barcode))
	            {
		            try {
		                saleAndStorageBusiness.queryMerchandiseByBarCode(barcode, warehouseId,"1" , "", "1", "1");
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
	            }
			} else if(1 == requestCode){
				warehouseId = intent.getStringExtra("Id");
				branchName = intent.getStringExtra("BranchName");
				warehouseName = intent.getStringExtra("Name");
				warehouseView.setText(BusiUtil.getNowVersionStr(branchName,warehouseName),true);
				// branchId starts as an empty string, so the comparison needs no null check here.
				if(!branchId.equals(intent.getStringExtra("BranchId")))
				{
					branchId = intent.getStringExtra("BranchId");
					if(branchId.equals(UserLoginInfo.getInstances().getBranchId()))
					{
						operatorId = UserLoginInfo.getInstances().getUserId();
						operatorName = UserLoginInfo.getInstances().getUserName();
					}
					else
					{
						operatorId = "";
						operatorName = "";
					}
				}
			} else if(2 == requestCode){
				String barcode = intent.getStringExtra("SCAN_RESULT");
				// A scanner result ends the scanning state before the barcode query, so a shake
				// works again while the query runs.
				isScanning = false;
	            if(StringUtil.isStringNotEmpty(barcode))
	            {
		            try {
		                saleAndStorageBusiness.queryMerchandiseByBarCode(barcode, warehouseId,"1" , "", "1", "1");
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
	            }
			} else if(3 == requestCode){
				// The detail screen returns the edited operator, date and remark, which replace
				// the header values used by saveService.
				operatorId = intent.getStringExtra("OperatorId");
				operatorName = intent.getStringExtra("OperatorName");
				takingDate = intent.getStringExtra("BusiDate");
				remark = intent.getStringExtra("Remark");
			}
			
		}else if(4 == requestCode){
			refreshView();
		}else if(2 == requestCode){
			isScanning = false;
		}
	}
	
	/**
	 * Each entry screen is started with its own request code, which onActivityResult uses to route
	 * the result: warehouse 1, details 3, scan 2, product selection 4. Scanning and product
	 * selection both require a warehouse first.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()){
			case R.id.warehouse:
                intent = new Intent();
                intent.putExtra("SelectedId", warehouseId);
                intent.putExtra("ActionType","1");
                intent.putExtra("IsInventory",true);
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent, 1);
				break;
			case R.id.taking_detail_info:
				 intent = new Intent();
		         intent.setAction(WiseActions.InventoryInfoDetail_Action);
		        intent.putExtra("BusiDate",takingDate);
		        intent.putExtra("BusiNo",takeBillNo);
		        intent.putExtra("WarehouseName",warehouseName);
		        intent.putExtra("WarehouseId",warehouseId);
		        intent.putExtra("BranchName",branchName);
		        intent.putExtra("OperatorId",operatorId);
		        intent.putExtra("OperatorName",operatorName);
		        intent.putExtra("Remark",remark);
		        intent.putExtra("BranchId",branchId);
				startActivityForResult(intent, 3);
				break;
			case R.id.scan_inventory:
				if(StringUtil.isStringNotEmpty(warehouseId)){
					intent = new Intent(WiseActions.Scan_Action);
					intent.putExtra("ProductNum", listData==null?-1:listData.size()); 
					intent.putExtra("IsAddInventory", true);
					intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
					intent.putExtra("WarehouseId",warehouseId);
					intent.putExtra("class", InventoryCountsNewActivity.class.getName());
					startActivityForResult(intent, 2);
					isScanning = true;
				}else{
					AndroidUtil.showToastMessage(this, "请先选择仓库", Toast.LENGTH_LONG);
				}
				break;
			case R.id.add_product_inventory:
				if(StringUtil.isStringNotEmpty(warehouseId)){
					intent = new Intent();
					intent.setAction(WiseActions.MerchandiseInventorySelectList_Action);
					intent.putExtra("product_state", "1");
					intent.putExtra("OweState", oweState);
					intent.putExtra("WarehouseId", warehouseId);
					intent.putExtra("WarehouseName",warehouseName);
					intent.putExtra("BranchName",branchName);
					startActivityForResult(intent, 4);
				}else{
					AndroidUtil.showToastMessage(this, "请先选择仓库", Toast.LENGTH_LONG);
				}
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch (keyCode) {
		// The back key goes through exitPage, so unsaved rows need confirmation before leaving.
		case KeyEvent.KEYCODE_BACK:
			exitPage(false);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
		
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        // The accelerometer is registered while the screen is in front and unregistered in onStop,
        // so shakes are only handled while the screen is visible.
        if (sensorManager != null)
        {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
	
	@Override
    protected void onStop()
    {
        super.onStop();
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }
	
	/**
	 * Opens the help page for the inventory-add module unless a scan or quick-count dialog is in
	 * progress.
	 */
	public void shakeAction()
	{
		if(!isScanning)
		{
			Intent intent = new Intent();
			intent.setClass(baseContext, HelpPageActivity.class);
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Inventory_Add);
			startActivity(intent);
		}
	}
}
