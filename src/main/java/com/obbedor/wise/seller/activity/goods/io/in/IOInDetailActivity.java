/*
 * Shows one stock-in document and lets the user preview it for printing, void it, or open its
 * product lines. It works asynchronously: initView asks IOBusiness for the detail and the
 * inherited querySOBState for the account-set state, and both results come back through handle.
 * handle dispatches on the action name, and initFormData fills the header fields and listData
 * before rendering the first page of rows. loadNextPage adds rows to listContainer 15 at a time,
 * using pageIndex, listData and itemViews as shared state. A shake posts to shakeHandler and opens
 * the help page.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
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

public class IOInDetailActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Number of product rows each loadNextPage call appends.
	 */
	public static final int Page_Size = 15;
	private String createUserId;
	
	/**
	 * Read from ioData together with createUserId at the end of initFormData and passed to
	 * BusiUtil.getWriteOffOtherBillPerm when voiding; both stay null until the detail has loaded.
	 */
	private String ioUser;
	
	private String logTag = "IOInDetailActivity";
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	IOBusiness ioBusiness = null;
	/**
	 * Holds one map per detail row, filled once in initFormData; loadNextPage renders it in
	 * slices.
	 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private TitleBarView titleBar = null;
	List<View> itemViews = null;
	String ioId = "";
	/**
	 * Stays null until the detail response arrives, so until then the print-preview button does
	 * nothing.
	 */
	JSONObject ioData = null;
	/**
	 * When true, the next account-set state result goes through getSOBState, which may open the
	 * edit screen; when false the result is only stored in state.
	 */
	private boolean isWaitingSobState = false;
	/**
	 * Receives messages from the sensor listener created in onCreate; what 10 opens help through
	 * shakeAction unless the inherited IsOpenHelpPage flag is set.
	 */
	Handler shakeHandler = new Handler(){    
		   @Override
		   public void handleMessage(Message msg) {
		    super.handleMessage(msg);
		    	switch(msg.what){
		    	case 10: 
		    		if(!IsOpenHelpPage){
		    		shakeAction();
		    		}
		    		break;
		    	default:
		    		break;
		    	}
		   }    
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener must exist before onResume registers it with the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.io_in_detail);
		initView();
	}
	
	private void initView() {
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		ioBusiness = new IOBusiness(this);
		listContainer = (LinearLayout) findViewById(R.id.listView);
		itemViews = new ArrayList<View>();
		// Emptying the container means the rows appended by loadNextPage start at child index 0.
		listContainer.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);
		// The result arrives later in handle; isWaitingSobState is still false here, so it is only
		// stored in state.
		querySOBState();
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("入库单详细");
		// The CanOperate extra defaults to true when absent; the preview button is added only if
		// operating is allowed and the menu grants print permission.
		boolean canOperate = true;
		if(this.getIntent().hasExtra("CanOperate")){
			canOperate = this.getIntent().getBooleanExtra("CanOperate", true);
		}
		if(canOperate && BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_PRINT)){
			titleBar.setBtnRightFirst(R.drawable.title_preview_btn, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ioData != null) {
						Intent intent = new Intent(IOInDetailActivity.this,
								PrintPreviewActivity.class);
						intent.putExtra("classType", IOInDetailActivity.class
								.getName());
						intent.putExtra("PrintData", ioData.toString());
						intent.putExtra("IsIO", true);
						intent.putExtra("Type", "5");
						IOInDetailActivity.this.startActivity(intent);
					}
				}
			},"打印预览");
		}
		// The detail query uses the IOId extra and its response comes back through handle; if
		// building the request throws, the exception is only printed and the form stays empty.
		ioId = getIntent().getStringExtra("IOId");
		try {
			ioBusiness.queryIOInDetail("1",ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//删除
		if(BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_WB)){
			findViewById(R.id.delete_io).setOnClickListener(this);
		}else{
			findViewById(R.id.delete_io).setVisibility(View.GONE);
		}
	}
	
	public void initFormData(BusinessData data) throws JSONException{
		// Any missing key throws JSONException, which handle catches, leaving the form partly
		// filled.
		ioData = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		JSONArray datalist = ioData.getJSONArray(IOInListDataAdapter.PARAM_DetailList);
		for(int i=0;i<datalist.length();i++){
			JSONObject item = datalist.getJSONObject(i);
			Map<String, Object> dataMap = new HashMap<String, Object>();
			Iterator<String> itKeys = item.keys();
			while(itKeys.hasNext()){
				String key = itKeys.next();
				// Every value is stored as the output of objectToDoubleString, which is why
				// loadNextPage calls toString on map values.
				dataMap.put(key,StringUtil.objectToDoubleString(item.get(key)));
			}
			listData.add(dataMap);
		}
		((FormEditText)findViewById(R.id.ioNo)).setText(ioData.getString(IOInListDataAdapter.PARAM_IONo));
		((FormEditText)findViewById(R.id.busiNo)).setText(ioData.getString(IOInListDataAdapter.PARAM_BusiNo));
		// An empty business number hides the field and shows the busiNo_l row, which on click only
		// alerts that the linked document is not synced locally.
		if(StringUtil.isStringEmpty(ioData.getString(IOInListDataAdapter.PARAM_BusiNo))){
			((FormEditText)findViewById(R.id.busiNo)).setVisibility(View.GONE);
			findViewById(R.id.busiNo_l).setVisibility(View.VISIBLE);
			findViewById(R.id.line1).setVisibility(View.VISIBLE);
			findViewById(R.id.busiNo_l).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert("该单据有关联单据，但本地未同步该单据，无法查看（您可以切换至在线模式下查看）");
				}
			});
		}
		
		String warehouseName = ioData.getString(IOInListDataAdapter.PARAM_WarehouseName);
		String writeBack = ioData.getString(IOInListDataAdapter.PARAM_WriteBack);
		
		((FormEditCanRunText)findViewById(R.id.warehouse)).setText(
				BusiUtil.getNowVersionStr(ioData.getString(IOInListDataAdapter.PARAM_BranchName),warehouseName)
				);
		// The row is hidden when there is no counterparty name; otherwise CRType "1" labels it
		// customer and any other value labels it supplier.
		if(ioData.has(IOInListDataAdapter.PARAM_CRName) && StringUtil.isStringNotEmpty(ioData.getString(IOInListDataAdapter.PARAM_CRName))){
			((FormEditText)findViewById(R.id.supplier)).setText(ioData.getString(IOInListDataAdapter.PARAM_CRName));
			if("1".equals(ioData.getString(IOInListDataAdapter.PARAM_CRType))){
				((FormEditText)findViewById(R.id.supplier)).setLabel("客户");
			}else{
				((FormEditText)findViewById(R.id.supplier)).setLabel("供应商");
			}
		}else{
			findViewById(R.id.supplier).setVisibility(View.GONE);
		}
		((FormEditText)findViewById(R.id.operUser)).setText(ioData.getString(IOInListDataAdapter.PARAM_IOUserName));
		((FormEditText)findViewById(R.id.busiDate)).setText(ioData.getString(IOInListDataAdapter.PARAM_BusiDate));
		((FormEditText)findViewById(R.id.createUser)).setText(ioData.getString(IOInListDataAdapter.PARAM_CreateUserName));
		((FormEditText)findViewById(R.id.createDate)).setText(ioData.getString(IOInListDataAdapter.PARAM_CreateDate));
		((EditText) findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(ioData.getString(IOInListDataAdapter.PARAM_IORemark)));
		
		boolean canOperate = true;
		if(this.getIntent().hasExtra("CanOperate")){
			canOperate = this.getIntent().getBooleanExtra("CanOperate", true);
		}
		//删除
		if("0".equals(writeBack) && canOperate){
			findViewById(R.id.delete_io).setOnClickListener(this);
		}else{
			findViewById(R.id.delete_io).setVisibility(View.GONE);
		}
		
		// Renders the first page, moving pageIndex from 0 to 1.
		loadNextPage();
		//判断是否有权限删除
		this.createUserId = BusiUtil.getValue(ioData, "CreateUserId");
		this.ioUser = BusiUtil.getValue(ioData, "IOUser");
	}
	@Override
	public void handle(Object data,MessageType msgType) {
		try{
			if(data instanceof BusinessData) {
				BusinessData bData = (BusinessData)data;
				if(bData.getData().getBoolean(BusinessData.RP_IsSuccess)){	
					if(IOBusiness.ACT_IO_IN_Detail.equals(bData.getActionName())) {
						initFormData(bData);
					}else if(
							SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bData.getActionName())
					){
						if(this.isWaitingSobState){
							getSOBState(bData);
							this.isWaitingSobState = false;
						}else {
							state = bData.getData().getInt(BusinessData.PARAM_DATA);
						}
					}else if(
							IOBusiness.ACT_IO_IN_WriteBack.equals(bData.getActionName())
					){
						sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
						//删除按钮隐藏掉
						findViewById(R.id.delete_io).setVisibility(View.GONE);
						// Sets the shared static reload flag after a successful void, once the
						// delete button has been hidden so the void cannot be repeated here.
						BaseTabListActivity.isRunReloadOnce = true;
					}
				}else {
					String msg = bData.getData().getString(BusinessData.RP_Message);
					if(IOBusiness.ACT_IO_IN_WriteBack.equals(bData.getActionName())&& msg.contains("锁")){
						AndroidUtil.showToastMessage(this, msg, Toast.LENGTH_LONG);
					}else{
						sendMessageToActivity(msg,MessageType.SHOW_DIALOG);
						this.isWaitingSobState = false;
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the state, then opens the stock-in edit screen for the same ioId only if
	 * canChangeStore(this, false) allows it.
	 */
	public void getSOBState(BusinessData bData) throws JSONException{
		state = bData.getData().getInt(BusinessData.PARAM_DATA);
		if(canChangeStore(this,false)){
			Intent intent = new Intent();
			intent.setAction(WiseActions.IOInAdd_Action);
			intent.putExtra("IOId", ioId);
			startActivity(intent);
		}
	}

	public boolean hasNext = false;
	LinearLayout listContainer = null;
	int pageIndex = 0;
	String text = "";
	private void refreshLoadMore(){
		if(hasNext) {
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.load_more).setVisibility(View.GONE);
		}
	}
	/**
	 * Example with 32 rows: the first call renders 0–15 and keeps load-more visible, the second
	 * renders 15–30, and the third clamps 45 to 32, renders 30–32 and hides the button. With
	 * exactly 15 rows the first call already sets hasNext false, so no empty page is offered; with
	 * no rows nothing is drawn.
	 */
	private void loadNextPage(){
		pageIndex++;
		int startIdx = (pageIndex - 1) * Page_Size;
		int endIdx = pageIndex * Page_Size;
		int listSize = listData.size();
		if (listSize <= endIdx) {
			endIdx = listSize;
			hasNext = false;
		} else {
			hasNext = true;
		}
		refreshLoadMore();
		for (int i = startIdx; i < endIdx; i++) {
			// 当前渲染LIST项
			final Map<String,Object> item = listData.get(i);
			View dataRowView = getLayoutInflater().inflate(R.layout.io_in_detail_product_list_item, null);
			itemViews.add(dataRowView);
			final String productId;
			// The top separator is hidden only for the first row of the whole list, not for the
			// first row of each page.
			if (i == 0) {
				dataRowView.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				dataRowView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			
			TextView productName = (TextView)dataRowView.findViewById(R.id.productName);
			String productForm = "";
			if(item.containsKey("ProductForm"))
				productForm = item.get("ProductForm").toString();
			
			String propertyStr = "";
			if(item.containsKey("PropertyList"))
				propertyStr = BusiUtil.formatPropertyList(item.get("PropertyList").toString());
			
			// For product type 2 the property text is dropped from the row title.
			if(BusiUtil.getProductType() == 2){
				propertyStr = "";
			}
			
			// The title is the name, then "/form" and "/properties" each only when non-empty.
			productName.setText(item.get(IOInListDataAdapter.PARAM_ProductName).toString() 
					+ (StringUtil.isStringEmpty(productForm)?"":"/"+productForm)
					+ (StringUtil.isStringEmpty(propertyStr)?"":"/"+propertyStr));
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "IORemark"))){
				dataRowView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			TextView product_id = (TextView)dataRowView.findViewById(R.id.product_id);
			productId = item.get(IOInListDataAdapter.PARAM_ProductId).toString();
			product_id.setText(productId);
			// The count is formatted by the row's IsDecimal flag and the account's decimal digits,
			// then the unit name is appended.
			String iocount = StringUtil.getCountByUnit(
					StringUtil.strToDouble(item.get(IOInListDataAdapter.PARAM_IOCount).toString()),
					item.get(IOInListDataAdapter.PARAM_IsDecimal).toString(),
					UserLoginInfo.getInstances().getCountDecimalDigits());
			
			TextView tv = (TextView)dataRowView.findViewById(R.id.iocount);
			tv.setText( iocount
					+ StringUtil.replaceNullStr((String)item.get(IOInListDataAdapter.PARAM_UnitName)));
			
			// A non-empty PTId marks a package row: the marker is shown and tapping opens the
			// package edit screen in detail mode instead of the single-product detail.
			final String ptId = BusiUtil.getValueFromMap(item, "PTId");
			//套餐编辑标记
			if(StringUtil.isStringNotEmpty(ptId)){
				dataRowView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				dataRowView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			dataRowView.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if(StringUtil.isStringEmpty(ptId)){
						intent.putExtra("BillId",ioId);
						intent.putExtra("Type","1");
						intent.putExtra("BusiDetailId",item.get(IOInListDataAdapter.PARAM_Id).toString());
						intent.putExtra("ProductId", productId);
						intent.putExtra("IORemark", BusiUtil.getValueFromMap(item, "IORemark"));
						intent.setAction(WiseActions.IODetailProduct_Action);
					}else{
						intent.setAction(WiseActions.OutProductPackageEdit_Action);
						intent.putExtra("PTId", ptId);
						intent.putExtra(IOInListDataAdapter.PARAM_IONCount, item.get(IOInListDataAdapter.PARAM_IONCount).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_IOCount, item.get(IOInListDataAdapter.PARAM_IOCount).toString());
						intent.putExtra("Position", 0);
						intent.putExtra("IORemark", BusiUtil.getValueFromMap(item, "IORemark"));
						intent.putExtra("ProductName", item.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(item, "PackageDetail"));
						intent.putExtra("IsDetail", true);
					}
					baseAct.startActivity(intent);
				}
			});
			listContainer.addView(dataRowView);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.load_more:
			loadNextPage();
			break;
		case R.id.delete_io:
			// When the account set is closed, voiding is refused before any permission check.
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(IOInDetailActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				break;
			}
			// Voiding requires both the right to void this creator's or handler's bills and the
			// menu's void permission.
			if(
					//有权限作废该录入人的单据
					BusiUtil.getWriteOffOtherBillPerm(this.createUserId, this.ioUser)
					&&
					//有作废权限
					BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_WB)
				)
			{
					// After the inherited canChangeStore check, the user must confirm; the
					// write-back result then comes back through handle.
					if(canChangeStore()){
						confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								//作废该单据
								try {
									ioBusiness.iOInWriteBack(ioId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
			}else{
				AndroidUtil.showToastMessage(IOInDetailActivity.this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// 重力感应的接口
		if (sensorManager != null) {
			sensorManager.registerListener(
					sensorEventListener,
					sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
   }
	  @Override  
	    protected void onStop() {  
		    super.onStop();  
		    if (sensorManager != null) {  
		        // 取消监听器 
		        sensorManager.unregisterListener(sensorEventListener);  
		    }  
   }
	  /**
	   * Opens the help page for this screen's module id.
	   */
	  public void shakeAction(){
		    Intent intent = new Intent();
			intent.setClass(baseContext, HelpPageActivity.class);
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.In_Detail);
			startActivity(intent);
	  }

}
