/*
 * Builds and submits a stock-in bill, either from a source bill passed as JSON in the "IOObj"
 * extra or, when an "IOId" extra is present, by copying that bill's detail loaded from the server.
 * initView clears the static listData, asks for a new bill number and fills the header and product
 * rows; refreshProductList renders listData and lets each row open an edit screen or be deleted.
 * Saving runs saveService checks, then querySOBState, whose reply reaches getSOBState through
 * handle and sends saveIOIn. A successful save goes through backReload and onSettingLoaded, which
 * offers printing before finishing. Shaking the phone opens the help page for this module.
 */
package com.obbedor.wise.seller.io.in;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOInAddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Public and static, so the rows outlive this activity and are visible to other classes; every
	 * entry and exit path here clears it, and it is both what refreshProductList draws and what
	 * saveIOIn submits.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	
	SaleAndStorageBusiness saleStorageBusiness = null;
	
	CommonBusiness commonBusiness = null;
	
	IOBusiness ioBusiness = null;
	
	/**
	 * Set by the save button so getSOBState knows the state reply belongs to a save and not to an
	 * edit check.
	 */
	boolean isClick = false;
	
	/**
	 * Handed to the sensor listener created in onCreate; a message with what == 10 opens help only
	 * while IsOpenHelpPage is false, so repeated shakes do not stack help screens.
	 */
	Handler shakeHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(msg.what == 10)//这个时候摇动只是为了打开帮助中心
			{
				if(!IsOpenHelpPage)
					shakeAction();
			}
		}
	};
	
	private String tag = "IOInAddActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created before the layout so onResume can register it with sensorManager on the first
		// resume.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		
		setContentView(R.layout.io_in_save);
		
		// When this product type is not 2 and the login is past its deadline, the timeout dialog
		// is shown, but setup below still runs.
		if(BusiUtil.getProductType() != 2 && UserLoginInfo.getInstances().getIsDeadLine())
		{
			showTimeoutDialog();
		}
		
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		ioBusiness = new IOBusiness(this);
		
		initView();
	}
	
	private String selectedUserId = "";
	private DropDownView userDropDown = null;
	private TitleBarView titleBar = null;
	private String ioId = "";
	private String busiType = "";
	private boolean isSaleReturn = false;
	// 防止重复提交保存
	private boolean isSaving = false;

	private void initView(){
		// listData is static, so rows left by an earlier instance are dropped before anything is
		// loaded.
		listData.clear();
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		
		// A non-empty IOId selects copy mode; otherwise the screen is built from the "IOObj"
		// extra.
		ioId = getIntent().getStringExtra("IOId");
		
		if(StringUtil.isStringEmpty(ioId))
			titleBar.setTitle("新增入库");
		else
			titleBar.setTitle("复制新增入库");
		
		// The save button marks isClick before validating, so the later state reply continues the
		// save.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				isClick = true;
				saveService();
			}
			
		},"保存");
		
		userDropDown = (DropDownView) findViewById(R.id.ioUser);
		userDropDown.setOnClickListener(this);
		
		queryIsOpenSn();
		
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				confirmExit(false);
			}
			
		});
		initField();
		
		findViewById(R.id.show_base_data).setOnClickListener(this);
		
		// In copy mode the handler defaults to the logged-in user until initFormData replaces it
		// with the source bill's handler; the rows arrive asynchronously through handle.
		if(StringUtil.isStringNotEmpty(ioId))
		{
			String busiUser = UserLoginInfo.getInstances().getUserName();
			selectedUserId = UserLoginInfo.getInstances().getUserId();
			userDropDown.setText(selectedUserId, busiUser);
			try {
				ioBusiness.queryIOInDetail("1", ioId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				// Parse errors only print a stack trace, leaving ioJson null or the form partly
				// filled.
				ioJson = new JSONObject(getIntent().getStringExtra("IOObj"));
				
				fillFromIOObject();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private JSONObject ioJson = null;
	
	private String branchId = "";
	
	/**
	 * Copies the source bill's header into the form and its DetailList into listData. The out
	 * warehouse row appears only when OutWarehouseName is present and non-empty. CRType "1" labels
	 * the party as customer and "2" as supplier; any other value keeps the layout label, and an
	 * empty CRName hides the field.
	 */
	private void fillFromIOObject()
	{
		try {
			busiType = ioJson.getString("BusiType");
			isSaleReturn = ioJson.getBoolean(IOInListDataAdapter.PARAM_IsSaleReturn);
			branchId = ioJson.getString(IOInListDataAdapter.PARAM_BranchId);
			((FormEditText) findViewById(R.id.RelateNo)).setText(ioJson.getString("BusiNo"));
			((FormRemarkEditText) findViewById(R.id.ioRemark)).setText(ioJson.getString("IORemark"));
			((FormEditCanRunText) findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(
					ioJson.getString("BranchName"),ioJson.getString("WarehouseName")));

			if(ioJson.has("OutWarehouseName") && StringUtil.isStringNotEmpty(ioJson.getString("OutWarehouseName"))){
				findViewById(R.id.out_warehouse).setVisibility(View.VISIBLE);
				((FormEditCanRunText) findViewById(R.id.out_warehouse)).setText(BusiUtil.getNowVersionStr(
						BusiUtil.getValue(ioJson,"OutBranchName"),ioJson.getString("OutWarehouseName")));
			}

			if(StringUtil.isStringNotEmpty(ioJson.getString("CRName"))) {
				((FormEditText) findViewById(R.id.supplierId)).setText(ioJson.getString("CRName"));
				if ("1".equals(ioJson.getString("CRType"))) {
					((FormEditText) findViewById(R.id.supplierId)).setLabel("客户");
				} else if ("2".equals(ioJson.getString("CRType"))) {
					((FormEditText) findViewById(R.id.supplierId)).setLabel("供应商");
				}
			}
			else
				((FormEditText) findViewById(R.id.supplierId)).setVisibility(View.GONE);

			// The handler is preset only when the bill's branch is the user's branch; otherwise
			// selectedUserId stays "" and saveService will ask for a handler.
			if(branchId.equals(UserLoginInfo.getInstances().getBranchId())) {
				String busiUser = UserLoginInfo.getInstances().getUserName();
				selectedUserId = UserLoginInfo.getInstances().getUserId();
				userDropDown.setText(selectedUserId, busiUser);
			}

			// Rows keep the raw JSON values for every key, including SNList, unlike initFormData,
			// which drops SNList and converts values.
			JSONArray array = ioJson.getJSONArray("DetailList");
			listData.clear();
			for(int i = 0;i < array.length();i++)
			{
				JSONObject detail = array.getJSONObject(i);
				Map<String,Object> map = new HashMap<String,Object>();
				Iterator<String> it = detail.keys();
				
				while(it.hasNext())
				{
					String key = it.next();
					map.put(key, detail.get(key));
				}
				
				listData.add(map);
			}
			
			refreshProductList();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void clearAndFinish(){
		listData.clear();
		finish();
	}
	
	@Override
	public void onActivityResult(int reqCode,int resCode,Intent i){
		// Request code 3 is the handler picker started in onClick; a null intent, as on cancel,
		// keeps the current handler.
		if(i != null && 3 == reqCode){
			selectedUserId = i.getStringExtra("Id");
			userDropDown.setText(selectedUserId, i.getStringExtra("Name"));
		}
	}
	
	/**
	 * 初始化控件数据
	 */
	public void initField(){
		try {
			((DropDownView) this.findViewById(R.id.ioDate)).setText(CommonUtil.getNowTimeStr());
			((DropDownView) this.findViewById(R.id.ioDate)).setShowHMS(true);
			// The bill number is fetched asynchronously; handle routes the reply to initIoNo.
			String userId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_IOIn, userId, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the new number to both the header text and the BillNo field, and the BillNo field is
	 * the value saveIOIn sends.
	 */
	public void initIoNo(BusinessData bd) throws JSONException{
		String ioNo = bd.getData().getJSONObject(BusinessData.PARAM_DATA).getString(IOInListDataAdapter.PARAM_BillNo);
		
		((TextView)findViewById(R.id.billNo_txt)).setText(ioNo);
		((FormEditText)findViewById(R.id.BillNo)).setText(ioNo);
	}
	
	public void goBack(){
		listData.clear();
		finish();
	}
	
	/**
	 * Runs after a successful save: clears the rows and sets the reload flags so the not-in detail
	 * screen and tab lists refresh, then requests settings whose reply reaches onSettingLoaded.
	 */
	public void backReload(){
		listData.clear();
		
		IONotInDetailActivity.must_reload = true;
		BaseTabListActivity.isRunReloadOnce = true;
		
		try {
			saleStorageBusiness.getSettingByUserIdAndType("5");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When HasData is false, nowPrint stays "0" and the screen finishes with result 12 without
	 * asking. The print prompt appears only for NowPrint "1" plus print permission on inMenuId;
	 * either answer finishes the screen.
	 */
	private void onSettingLoaded(BusinessData bd) throws JSONException{
		JSONObject rpData = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
		boolean hasData =  rpData.getBoolean("HasData");
		String nowPrint = "0";
		String isEnlarge = "0";
		
		if(hasData)
		{
			JSONObject settingData =  rpData.getJSONObject("SettingData");
			nowPrint = settingData.getString("NowPrint");
			isEnlarge = BusiUtil.getValue(settingData,"IsEnlargeFont");//设置的单据字体是否放大
		}
		
		if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_PRINT))
		{
			// The anonymous listener needs a final copy of isEnlarge.
			final String isEnlarge1= isEnlarge;
			
			confirm("立即打印该单据吗？", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(IOInAddActivity.this, PrintPreviewActivity.class);
					i.putExtra("classType", "IOInDetailActivity");
					// ioId now holds the id returned by the save, so the preview opens the bill
					// just saved.
					i.putExtra("BusiId", ioId);
					i.putExtra("IsIO", true);//出入库
					i.putExtra("Type", "5");//类型5代表 入库
					//单据字体是否放大
					i.putExtra("FontSizeEnlarge", isEnlarge1);
					
					startActivity(i);
					finish();
				}
			},new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(12);
					finish();
				}
			});
		} else {
			setResult(12);
			finish();
		}
	}
	
	/**
	 * With serial numbers on, each row whose SNManage is non-zero must have exactly IOCount
	 * entries in SNList. For example, IOCount "3" with two serials, or IOCount "2" with no SNList,
	 * stops the save with a toast, while count 0 without SNList passes. With serial numbers off,
	 * rows whose IsDecimal is "0" must hold an integer count, so "2.5" is rejected. A handler is
	 * required in both modes. Exceptions are only printed, which ends the save silently.
	 */
	public void saveService() {
		try {
			if(isOpenSn){//如果开启序列号管理
				int ml_size = listData.size();
				for(int i=0;i<ml_size;i++){
					// A missing SNManage key makes toString throw; the catch below prints the
					// error and the save stops.
					int isSnManage = StringUtil.StringToInt(listData.get(i).get(IOInListDataAdapter.PARAM_SNManage).toString());
					if(isSnManage!=0){//该商品已开启序列号管理
						boolean num_is_same = true;
						
						String productName = listData.get(i).get("ProductName").toString();
						String ioCount = listData.get(i).get("IOCount").toString();
						
						JSONArray snJsonArr = null;
						if(listData.get(i).containsKey("SNList"))
							snJsonArr = new JSONArray(listData.get(i).get("SNList").toString());
						
						// No SNList is only acceptable when the count parses to 0.
						if(snJsonArr == null && StringUtil.StringToInt(ioCount)!=0)
							num_is_same = false;
						if(snJsonArr != null && StringUtil.StringToInt(ioCount) != snJsonArr.length())
							num_is_same = false;
						
						if(!num_is_same){
							AndroidUtil.showToastMessage(this, "商品["+productName
									+"]入库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
							return;
						}
					}
				}
			} else {
				int ml_size = listData.size();
				for(int i = 0;i < ml_size;i++){
					String productName = listData.get(i).get("ProductName").toString();
					String ioCount = listData.get(i).get("IOCount").toString();
					
					if(listData.get(i).containsKey("IsDecimal")
							&& "0".equals(listData.get(i).get("IsDecimal").toString())//不可拆分
							&& StringUtil.isStringNotEmpty(ioCount) && !CommonUtil.checkInt(ioCount)){
						AndroidUtil.showToastMessage(baseContext, "商品["+productName+"]的入库数量必须输入整数。", Toast.LENGTH_LONG);
						return;
					}
				}
			}
			
			if(StringUtil.isStringEmpty(selectedUserId))
			{
				Toast.makeText(baseAct, "请选择经手人", Toast.LENGTH_LONG).show();
				return;
			}
			
			// The save itself is not sent here; getSOBState receives the reply and submits because
			// isClick is set.
			querySOBState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the reply in state. On the save path, canChangeStore(this, true) must pass before
	 * anything is sent, and ioJson must be loaded because it supplies the ids and the warehouse.
	 */
	public void getSOBState(BusinessData bd) throws JSONException {
		state = bd.getData().getInt(BusinessData.PARAM_DATA);
		if(isClick)
		{
			if(canChangeStore(IOInAddActivity.this,true)){
				String ioTime = ((DropDownView) findViewById(R.id.ioDate)).getText();
				
				// The link to the source prefers its RelateIOId and falls back to the source's own
				// IOId when RelateIOId is absent or empty.
				String verifyId = "";
				if(ioJson.has(IOInListDataAdapter.PARAM_RelateIOId) 
						&& StringUtil.isStringNotEmpty(ioJson.getString(IOInListDataAdapter.PARAM_RelateIOId)))
					verifyId = ioJson.getString(IOInListDataAdapter.PARAM_RelateIOId);
				else
					verifyId = ioJson.getString("IOId");					
				
				String ioRemark = ((FormRemarkEditText) findViewById(R.id.ioRemark)).getText().toString();
				String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();//入库单号
				String currUserId = UserLoginInfo.getInstances().getUserId();//当前登陆人Id
				String currBranchId = UserLoginInfo.getInstances().getBranchId();//当前登陆机构Id
				String warehouseId = ioJson.getString(IOInListDataAdapter.PARAM_WarehouseId);
					
					// isSaving blocks a second submission while one is pending. handle() clears it
					// only when the save request fails.
					if(!isSaving)
					{
						isSaving = true;

						ioBusiness.saveIOIn(verifyId, billNo, warehouseId, selectedUserId, ioTime, currUserId, currBranchId, ioRemark, listData);
						// Resets snJSONArrayPerMerchandise once the request is issued, the same
						// reset the exit dialog performs.
						snJSONArrayPerMerchandise = null;
					} else {
						AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
					}

			}
		} else {
			// Outside a save: state 0 re-runs initView only when canChangeStore() is false; state
			// 2 alerts and closes; state 3 offers the inventory count list to users with inventory
			// permission and otherwise alerts and closes; any other value re-runs initView.
			if(state == 0){
				if(!canChangeStore()) //编辑
					initView();
			}
			else if(state == 2)
				alert(getString(R.string.sob_can_not_edit),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			else if(3 == state){
				if(BusiUtil.getInventoryPerm()){
					confirm(getString(R.string.sob_lock_tip_unlock), "去解锁", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent inventoryCountsList = new Intent();
							//库存盘点单列表页面
							inventoryCountsList.setAction(WiseActions.InventoryCountsList_Action);
							startActivity(inventoryCountsList);
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
				} else {
					alert(getString(R.string.sob_lock_tip), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							baseAct.finish();
						}
					});
				}
			} else {
				initView();
			}
		}
	}
	
	/**
	 * Copy mode: rows are appended, relying on initView having cleared listData; SNList is left
	 * out so serials must be entered again, and every other value goes through
	 * objectToDoubleString. The source bill's handler replaces the default chosen in initView.
	 */
	public void initFormData(BusinessData bd) throws JSONException{
		ioJson = bd.getData().getJSONObject(BusinessData.PARAM_DATA);

		JSONArray array = ioJson.getJSONArray("DetailList");
		for(int i = 0;i < array.length();i++)
		{
			JSONObject detail = array.getJSONObject(i);
			Map<String,Object> map = new HashMap<String,Object>();
			Iterator<String> it = detail.keys();

			while(it.hasNext())
			{
				String key = it.next();
				if(!key.equals("SNList"))
					map.put(key, StringUtil.objectToDoubleString(detail.get(key)));
			}

			listData.add(map);
		}

		selectedUserId = ioJson.getString(IOInListDataAdapter.PARAM_IOUser);
		userDropDown.setText(selectedUserId,ioJson.getString("IOUserName"));
		((FormEditText) findViewById(R.id.RelateNo)).setText(ioJson.getString("BusiNo"));
		String warehouseNameStr = ioJson.getString("WarehouseName");
		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(
				ioJson.getString("BranchName"),warehouseNameStr));
		// The supplier field is hidden when CRName is missing or empty.
		if(ioJson.has("CRName") && StringUtil.isStringNotEmpty(ioJson.getString("CRName")))
			((FormEditText) findViewById(R.id.supplierId)).setText(ioJson.getString("CRName"));
		else
			findViewById(R.id.supplierId).setVisibility(View.GONE);
		((FormRemarkEditText) findViewById(R.id.ioRemark)).setText(ioJson.getString("IORemark"));

		refreshProductList();
	}

	/**
	 * Replies are routed by action name only when RP_IsSuccess is true. A failure shows RP_Message
	 * in a dialog, and only a failed save clears isSaving.
	 */
	@Override
	public void handle(Object obj,MessageType type) {
		try{
			if(obj instanceof BusinessData) {
				BusinessData bd = (BusinessData) obj;
				JSONObject json = bd.getData();
				boolean isSucc = json.getBoolean(BusinessData.RP_IsSuccess);
				if(isSucc){
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bd.getActionName()))
						getSOBState(bd);
					else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(bd.getActionName()))
						initIoNo(bd);
					else if("IOBusiness.QueryIOINSave".equals(bd.getActionName())) {
						JSONObject j = bd.getData();
						Toast.makeText(this, j.getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG).show();
						// The save reply's Data is the new bill id, kept for the print preview.
						ioId = j.getString("Data");
						backReload();
					} else if("IOBusiness.QueryIOINDetail".equals(bd.getActionName())) {
						initFormData(bd);
					} else if("ACT_getSettingByUserIdAndType".equals(bd.getActionName())) {
						onSettingLoaded(bd);
					}
				} else {
					// Clearing isSaving on a failed save lets the user press save again.
					if("IOBusiness.QueryIOINSave".equals(bd.getActionName()))
						isSaving = false;
					
					sendMessageToActivity(json.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRestart() {
		//加载所有数据到listView
		refreshProductList();
		super.onRestart();
	}
	
	/**
	 * 刷新列表数据
	 */
	private void refreshProductList(){
		LinearLayout productListView = ((LinearLayout) findViewById(R.id.listView));
		productListView.removeAllViews();
		int ml_size = listData.size();
		for(int i = 0;i < ml_size;i++){
			LayoutInflater inflater = getLayoutInflater();
			View rowView = inflater.inflate(R.layout.io_in_add_product_list_item, null);
			final Map rowData =  listData.get(i);
			final int position = i;
			
			if(i == 0)
				rowView.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				rowView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			TextView productNameTxt = (TextView) rowView.findViewById(R.id.productName);
			
			String productForm = "";
			if(rowData.containsKey("ProductForm"))
				productForm = rowData.get("ProductForm").toString();
			
			String productProperty = "";
			if(rowData.containsKey("PropertyList"))
				productProperty = BusiUtil.formatPropertyList(rowData.get("PropertyList").toString());
			
			if(StringUtil.isStringNotEmpty(String.valueOf(rowData.get("IORemark")))){			
				rowView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			
			// For product type 2, the property part is cleared even when PropertyList has a value.
			if(BusiUtil.getProductType() == 2)
				productProperty = ""; 
			
			productNameTxt.setText(rowData.get("ProductName").toString()
					+(StringUtil.isStringEmpty(productForm)?"":("/"+productForm))
					+(StringUtil.isStringEmpty(productProperty)?"":("/"+productProperty)));
			
			final String productId = rowData.get(IOInListDataAdapter.PARAM_ProductId).toString();
			
			// Each row must carry IOCount, IsDecimal, UnitName and ProductId, or toString throws.
			// The count is formatted from IsDecimal and the user's count decimal digits before the
			// unit name is appended.
			String ioCount = StringUtil.getCountByUnit(rowData.get("IOCount").toString()
					,rowData.get("IsDecimal").toString(),
					UserLoginInfo.getInstances().getCountDecimalDigits());

			TextView countView = (TextView) rowView.findViewById(R.id.count);
			
			countView.setText(ioCount+StringUtil.replaceNullStr(rowData.get("UnitName").toString()));
			
			final String pkgTypeId = BusiUtil.getValueFromMap(rowData, "PTId");
			
			if(StringUtil.isStringNotEmpty(pkgTypeId))
				rowView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			else
				rowView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			
			rowView.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					
					if(StringUtil.isStringEmpty(pkgTypeId))
					{
						i.putExtra(IOInListDataAdapter.PARAM_ProductId, productId);
						i.putExtra(IOInListDataAdapter.PARAM_IONCount, rowData.get(IOInListDataAdapter.PARAM_IONCount).toString());
						i.putExtra("IOCount", rowData.get("IOCount").toString());
						i.putExtra(IOInListDataAdapter.PARAM_UnitId, rowData.get(IOInListDataAdapter.PARAM_UnitId).toString());
						i.putExtra("UnitName", rowData.get("UnitName").toString());
						i.putExtra("IsDecimal", rowData.get("IsDecimal").toString());
						i.putExtra(IOInListDataAdapter.PARAM_ProductForm, rowData.get(IOInListDataAdapter.PARAM_ProductForm).toString());
						i.putExtra("BusiDetailId", rowData.get(IOInListDataAdapter.PARAM_BusiDetailId).toString());
						i.putExtra("BusiType", busiType);
						i.putExtra("RelateHasDetailIOId", rowData.get(IOInListDataAdapter.PARAM_RelateHasDetailIOId).toString());
						i.putExtra("IsSaleReturn", isSaleReturn);
						i.putExtra(IOInListDataAdapter.PARAM_SNManage, StringUtil.StringToInt(rowData.get(IOInListDataAdapter.PARAM_SNManage).toString()));
						i.putExtra("ProductName", rowData.get("ProductName").toString());
						if(rowData.containsKey(IOInListDataAdapter.PARAM_ProductImg))
							i.putExtra(IOInListDataAdapter.PARAM_ProductImg, rowData.get(IOInListDataAdapter.PARAM_ProductImg).toString());

						i.putExtra(IOInListDataAdapter.PARAM_PropertyList,BusiUtil.formatPropertyList(rowData.get(IOInListDataAdapter.PARAM_PropertyList).toString()));
						// The index is taken from this rendering; after a delete,
						// refreshProductList rebuilds every listener so indexes stay aligned with
						// listData.
						i.putExtra("Position",position);
						
						try {
							// ioJson can be null when the IOObj parse failed, so the warehouse
							// extras are optional.
							if(ioJson != null) {
								i.putExtra(IOInListDataAdapter.PARAM_WarehouseId, ioJson.getString(IOInListDataAdapter.PARAM_WarehouseId));
								i.putExtra("WarehouseName",ioJson.getString("WarehouseName"));
								i.putExtra("BranchName",ioJson.getString("BranchName"));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						if(rowData.containsKey("SNList") && rowData.get("SNList") != null)
							i.putExtra("SNList", rowData.get("SNList").toString());
						

						if(rowData.containsKey("IORemark"))
							i.putExtra("IORemark", rowData.get("IORemark").toString());
						
						i.setAction(WiseActions.IOInProductEdit_Action);
					} else {
						i.setAction(WiseActions.InProductPackageEdit_Action);
						i.putExtra("PTId",pkgTypeId);
						i.putExtra(IOInListDataAdapter.PARAM_IONCount,rowData.get(IOInListDataAdapter.PARAM_IONCount).toString());
						i.putExtra("IOCount",rowData.get("IOCount").toString());
						i.putExtra("Position",position);
						
						if(rowData.containsKey("IORemark"))
							i.putExtra("IORemark", rowData.get("IORemark").toString());
						
						i.putExtra("ProductName",rowData.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						i.putExtra("PackageDetail",BusiUtil.getValueFromMap(rowData, "PackageDetail"));	
					}

					baseAct.startActivity(i);
				}
			});
			
			rowView.findViewById(R.id.item_main).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
						// At least one row is kept; with a single row, the long press is consumed
						// and nothing happens.
						if(listData.size() > 1)
						{
							confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// The position captured at render time is removed, then the
									// list is redrawn so the remaining rows are renumbered.
									listData.remove(position);
									refreshProductList();
								}
							});
						}
						return true;
					}
			});
			
			productListView.addView(rowView);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back goes through the same confirmation as the title bar's left button.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			confirmExit(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * The prompt appears only when rows exist; cancel keeps the screen, and confirm clears the
	 * rows and the serial array before finishing.
	 */
	private void confirmExit(final boolean hasSave){
		if(listData.size() > 0){
			confirm("您的数据未保存，确定离开?", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					snJSONArrayPerMerchandise = null;
					if(hasSave)
						clearAndFinish();
					else {
						listData.clear();
						finish();
					}
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			// With no rows, the screen closes immediately.
			finish();
			listData.clear();
		}
	}

	@Override
	public void onClick(View v) {
		// The handler picker preselects the current handler, or the logged-in user when none is
		// chosen, and passes branch and warehouse for filtering; its result returns with request
		// code 3. show_base_data hides itself and reveals the base info block.
		int viewId = v.getId();
		if(viewId == R.id.ioUser)
		{
			Intent i = new Intent();
			i.putExtra("SelectedId", StringUtil.isStringEmpty(selectedUserId)?UserLoginInfo.getInstances().getUserId():selectedUserId);
			i.putExtra("ActionType", "3");
			i.putExtra("SelectType", "1");
			i.putExtra("BranchId",branchId);
			try {
				if(ioJson != null)
					i.putExtra("WarehouseId",ioJson.getString(IOInListDataAdapter.PARAM_WarehouseId));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			i.putExtra("ClassType", WiseActions.IOInAdd_Action);
			i.setAction(WiseActions.CommonHasHeadSelect_Action);
			i.putExtra("VerifyWarehousePerm",userDropDown.getVerifyWarehousePerm());
			this.startActivityForResult(i, 3);
		}
		else if(viewId == R.id.show_base_data)
		{
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on resume and removed in onStop, so shake detection stays active while the
		// screen is paused but still visible.
		if(sensorManager !=null)
	        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager !=null)
			sensorManager.unregisterListener(sensorEventListener);
	}
	
	/**
	 * Opens the help center page for the stock-in add module.
	 */
	public void shakeAction()
	{
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.In_Add);
		startActivity(intent);
	}
}
