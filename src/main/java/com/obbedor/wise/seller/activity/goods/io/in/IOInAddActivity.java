/*
 * Builds a new stock-in record, either as a copy of a stored one fetched by the "IOId" extra or
 * from JSON passed in the "IOObj" extra, and submits it. Product rows live in the static listData,
 * which refreshProductList draws and which onRestart redraws after other screens have been in
 * front. Server replies all come back through handle, which routes each one by action name to
 * initIoNo, initFormData, getSOBState, backReload or handlePrintSetting. Saving runs in a chain:
 * the save button sets isSubmitting, and saveService validates the rows and calls querySOBState.
 * The SOB-state reply then reaches getSOBState, which calls saveIOIn, and a successful save leads
 * through backReload to the print prompt, which always finishes the activity.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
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

/**
 * The activity is both the view-click listener for the base-info toggle and operator picker and,
 * through handle, the receiver of every business reply.
 */
public class IOInAddActivity extends BaseActivity implements OnClickListener{
	/**
	 * 供其他Activity取到本Activity中创建好的listView
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    SaleAndStorageBusiness saleBusiness = null;
    CommonBusiness commonBusiness = null;
    IOBusiness ioBusiness = null;
    /**
     * It is set only by the save button. getSOBState uses it to choose between sending the save
     * and running the plain state checks made when no save is pending.
     */
    boolean isSubmitting = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The handler defined below opens the help page on message 10, unless a help page is
		// already open.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		setContentView(R.layout.io_in_save);

		// 已到期时弹出超时提示
		if(BusiUtil.getProductType() != 2){
			if(UserLoginInfo.getInstances().getIsDeadLine()){
				showTimeoutDialog();
			}
		}
		// The three business objects must exist before initView, because initField uses
		// saleBusiness and copy mode uses ioBusiness straight away.
		saleBusiness = new SaleAndStorageBusiness(this);
        commonBusiness = new CommonBusiness(this);
        ioBusiness = new IOBusiness(this);
		initView();
	}
	
	private void initView(){
		// listData is cleared first because it is static and may still hold rows from an earlier
		// screen. initFormData appends to it without clearing, relying on this step.
		listData.clear();
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		// A non-empty IOId means copy mode: the detail is fetched from the server. Otherwise the
		// form is built from the IOObj JSON passed in by the caller.
		ioId = this.getIntent().getStringExtra("IOId");
		if(StringUtil.isStringEmpty(ioId)){
			titleBar.setTitle("新增入库");
		}else{
			titleBar.setTitle("复制新增入库");
		}
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener(){
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				isSubmitting = true;
				saveService();			
			}
		}, "保存");
		
		operatorDropDown = (DropDownView)findViewById(R.id.ioUser);
		operatorDropDown.setOnClickListener(this);
		queryIsOpenSn();
		titleBar.setBtnLeftOnClickListener(new OnClickListener(){

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				confirmExit(false);
			}
	        	
	        });
		initField();
		findViewById(R.id.show_base_data).setOnClickListener(this);
		// In copy mode the operator first defaults to the logged-in user. The detail reply later
		// reaches initFormData, which replaces the operator with the stored one.
		if(StringUtil.isStringNotEmpty(ioId)){
			String userName = UserLoginInfo.getInstances().getUserName();
			operatorId = UserLoginInfo.getInstances().getUserId();
			operatorDropDown.setText(operatorId,userName);
			
			try {
				ioBusiness.queryIOInDetail("1",ioId);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}else{
			Intent intent = this.getIntent();
			try {
				String iOObj = intent.getStringExtra("IOObj");
				ioDetailJson = new JSONObject(iOObj);
				
				fillFormFromJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * All reads share one try, so a missing key throws JSONException and leaves every field after
	 * it unset, including the product rows.
	 */
	private void fillFormFromJson(){
		try {
			
			busiType = ioDetailJson.getString(IOInListDataAdapter.PARAM_BusiType);
			isSaleReturn = ioDetailJson.getBoolean(IOInListDataAdapter.PARAM_IsSaleReturn);
			branchId = ioDetailJson.getString(IOInListDataAdapter.PARAM_BranchId);
			
			((FormEditText) findViewById(R.id.RelateNo)).setText(ioDetailJson
					.getString(IOInListDataAdapter.PARAM_BusiNo));
			((FormRemarkEditText) findViewById(R.id.ioRemark)).setText(ioDetailJson
					.getString(IOInListDataAdapter.PARAM_IORemark));

			((FormEditCanRunText) findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(
					ioDetailJson.getString(IOInListDataAdapter.PARAM_BranchName),
					ioDetailJson.getString(IOInListDataAdapter.PARAM_WarehouseName)
					));

			if (StringUtil.isStringNotEmpty(ioDetailJson
					.getString(IOInListDataAdapter.PARAM_CRName))) {
				((FormEditText) findViewById(R.id.supplierId)).setText(ioDetailJson
						.getString(IOInListDataAdapter.PARAM_CRName));
				// CRType "1" relabels the field as customer and "2" as supplier; any other value
				// keeps the layout's label.
				if ("1".equals(ioDetailJson
						.getString(IOInListDataAdapter.PARAM_CRType))) {
					((FormEditText) findViewById(R.id.supplierId))
							.setLabel("客户");
				} else if ("2".equals(ioDetailJson
						.getString(IOInListDataAdapter.PARAM_CRType))) {
					((FormEditText) findViewById(R.id.supplierId))
							.setLabel("供应商");
				}
			} else {
				((FormEditText) findViewById(R.id.supplierId))
						.setVisibility(View.GONE);
			}

			// The operator defaults to the current user only when the record's branch equals the
			// login branch. Otherwise operatorId stays "" and saveService refuses to save until
			// one is picked.
			if (branchId
					.equals(UserLoginInfo.getInstances().getBranchId())) {
				String userName = UserLoginInfo.getInstances()
						.getUserName();
				operatorId = UserLoginInfo.getInstances().getUserId();
				operatorDropDown.setText(operatorId, userName);
			}

			JSONArray detailArray = ioDetailJson
					.getJSONArray(IOInListDataAdapter.PARAM_DetailList);
			listData.clear();
			// Each detail object is copied key by key, with values kept as their JSON types and
			// SNList included. initFormData, by contrast, converts values and drops SNList.
			for (int id = 0; id < detailArray.length(); id++) {
				JSONObject product = detailArray.getJSONObject(id);

				Map<String, Object> map = new HashMap<String, Object>();
				Iterator<String> iterator = product.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					Object value = product.get(key);
					map.put(key, value);
				}
				listData.add(map);
			}
			refreshProductList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * It clears the shared rows before finishing, the same as the inline branch in confirmExit.
	 */
	private void clearAndFinish(){
		listData.clear();
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only request code 3, the operator picker started from onClick, is handled. A picker
		// closed without a result returns null data, which leaves the current operator unchanged.
		if(data != null){
			switch(requestCode){
			case 3:
				operatorId = data.getStringExtra("Id");
				operatorDropDown.setText(operatorId,data.getStringExtra("Name"));
				break;
			}
		}
	}
	
	
	private DropDownView operatorDropDown = null;
	private String logTag ="IOInAddActivity";
	private String operatorId= "";
	private TitleBarView titleBar = null;
	private String ioId = "";
	private String busiType = "";
	private boolean isSaleReturn = false;
	/**
	 * Blocks a second saveIOIn while one is pending. It is reset only when the save reply fails,
	 * so the user can retry.
	 */
	private boolean isSaving = false;
	private String branchId = "";
	
	/**
	 * It stamps the date field with the current time, showing hours, minutes and seconds, and
	 * requests the next bill number. That reply comes back through handle to initIoNo.
	 */
	public void initField(){
		
		try {
			((DropDownView)findViewById(R.id.ioDate)).setText(CommonUtil.getNowTimeStr());
			((DropDownView)findViewById(R.id.ioDate)).setShowHMS(true);
			String userId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			saleBusiness.queryBillNoByType(CommonBusiness.SetType_IOIn,userId,sobId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The bill number goes into both the header text and the BillNo field. getSOBState later reads
	 * it from the BillNo field for the save.
	 */
	public void initIoNo(BusinessData bData) throws JSONException{
		JSONObject obj = bData.getData();
		JSONObject data = obj.getJSONObject(BusinessData.PARAM_DATA);
		String billNo = data.getString(IOInListDataAdapter.PARAM_BillNo);
		((TextView)findViewById(R.id.billNo_txt)).setText(billNo);
		((FormEditText)findViewById(R.id.BillNo)).setText(billNo);
	}

	public void goBack() {
		listData.clear();
		finish();
	}
	/**
	 * It runs after a successful save. It flags the list screens to reload, then requests setting
	 * type "5", whose reply handle passes to handlePrintSetting; that method always finishes the
	 * activity.
	 */
	public void backReload(){
		listData.clear();
		IONotInDetailActivity.must_reload = true;
		BaseTabListActivity.isRunReloadOnce = true;
		try {
			// 获取控件设置
			saleBusiness.getSettingByUserIdAndType("5");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void saveService(){
		try {
			
			// Without serial management, each row whose IsDecimal is "0" must hold a whole-number
			// count. For example, a count of "2.5" stops the save with a toast naming the product,
			// while an empty count is let through.
			if(!isOpenSn){
				int listSize = listData.size();
				for (int i = 0; i < listSize; i++) {
					String productName = listData.get(i).get(IOInListDataAdapter.PARAM_ProductName)
							.toString();
					String ioCount = listData.get(i).get(IOInListDataAdapter.PARAM_IOCount)
							.toString();
					if (listData.get(i)
							.containsKey(IOInListDataAdapter.PARAM_IsDecimal)) {
						String isDecimal = listData.get(i).get(IOInListDataAdapter.PARAM_IsDecimal).toString();
						if("0".equals(isDecimal)){
							if(StringUtil.isStringNotEmpty(ioCount)
									&& !CommonUtil.checkInt(ioCount)){
								AndroidUtil.showToastMessage(baseContext, "商品["+productName+"]的入库数量必须输入整数。", Toast.LENGTH_LONG);
								return;
							}
						}
					}
				}
			}else{
				// With serial management on, only rows whose SNManage is not 0 are checked, and
				// their count must equal the number of serials in SNList. For example, a count of
				// 3 with 2 serials fails, and so does a count of 3 with no SNList; a count of 0
				// with no SNList passes. Rows with SNManage 0 skip the integer check as well.
				int listSize = listData.size();
				for (int i = 0; i < listSize; i++) {
					int isOpenSnkey = StringUtil.StringToInt(listData.get(i).get(IOInListDataAdapter.PARAM_SNManage).toString());
					if(isOpenSnkey != 0){
						String productName = listData.get(i).get(IOInListDataAdapter.PARAM_ProductName)
								.toString();
						String ioCount = listData.get(i).get(IOInListDataAdapter.PARAM_IOCount)
								.toString();
						JSONArray snListDataAll = null;
						
						if (listData.get(i).containsKey("SNList")) {
							// SNList is held as the text form of a JSON array and is parsed back
							// here only to be counted.
							snListDataAll = new JSONArray(listData.get(i).get("SNList")
									.toString());
						}
						
						boolean canContinueIOIn;
						if (snListDataAll == null
								&& StringUtil.StringToInt(ioCount) != 0) {
							canContinueIOIn = false;
						} else if (snListDataAll != null
								&& StringUtil.StringToInt(ioCount)!= snListDataAll
								.length()) {
							canContinueIOIn = false;
						} else {							
							canContinueIOIn = true;
						}
						if(!canContinueIOIn){
							AndroidUtil.showToastMessage(this, "商品["+productName+"]入库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
							return;
						}		
					}	
				}
			}
			
		
			
			// An operator is required before anything is sent. The save itself happens later, when
			// the SOB-state reply reaches getSOBState.
			if(StringUtil.isStringEmpty(operatorId)){
				VdsAgent.showToast(Toast.makeText(baseAct, "请选择经手人", Toast.LENGTH_LONG));
			}else{
				querySOBState();
			}
		} catch (Exception e) {
			// The broad catch also swallows a NullPointerException from a row missing a key read
			// above. In that case nothing is sent and no message is shown.
			e.printStackTrace();
		}
	}

	/**
	 * The reply's data value is stored in the inherited state field. With a save pending, the
	 * method sends the record; otherwise it handles the state codes in the else branch.
	 */
	public void getSOBState(BusinessData bData)
			throws JSONException {
		JSONObject rootObj = bData.getData();
		state = rootObj.getInt(BusinessData.PARAM_DATA);

		if(isSubmitting){
			if(canChangeStore(this,true)){
				String seletSetDBDate = ((DropDownView)findViewById(R.id.ioDate)).getText();
				String oldIOId;
				// The saved record is tied to RelateIOId when the source has a non-empty one, and
				// otherwise to the source's own IOId.
				if(ioDetailJson.has(IOInListDataAdapter.PARAM_RelateIOId)
						&& StringUtil.isStringNotEmpty(ioDetailJson
								.getString(IOInListDataAdapter.PARAM_RelateIOId))){
					oldIOId = ioDetailJson
							.getString(IOInListDataAdapter.PARAM_RelateIOId);
				}else{
					oldIOId = ioDetailJson
							.getString(IOInListDataAdapter.PARAM_IOId);
				}
				
				String ioInDeatilRemarkTxt = ((FormRemarkEditText)findViewById(R.id.ioRemark)).getText().toString();
				String billNoTxt = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
				String opId = UserLoginInfo.getInstances().getUserId();
				String bId = UserLoginInfo.getInstances().getBranchId();
				// The warehouse comes from the source JSON, not from the form, so the warehouse
				// text shown on screen cannot change it.
				String ioWarehouse = ioDetailJson
						.getString(IOInListDataAdapter.PARAM_WarehouseId);
				// isSaving blocks a second tap while a save is in flight; such a tap only gets the
				// same-submit toast.
				if(!isSaving){
					isSaving = true;
					ioBusiness.saveIOIn(oldIOId,billNoTxt,ioWarehouse,operatorId,seletSetDBDate,opId,bId,ioInDeatilRemarkTxt,listData);
					
					// The per-product serial cache shared through BaseActivity is dropped once the
					// save request has been sent.
					BaseActivity.snJSONArrayPerMerchandise = null;
				}else{
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
				}
			}		
		}else{
			// State 0 reloads the form only when canChangeStore() returns false. States 2 and 3
			// show dialogs that end by leaving the screen, and any other value reloads the form.
			if(state == 0){
				if(!canChangeStore()) initView();
			}else if(state == 2){
				alert("当前账套为封账状态，不能使用该功能",new DialogInterface.OnClickListener(){
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						finish();
					}
				});
			}else if(3 == state){
				// With inventory permission, the user can jump to the inventory count list; both
				// buttons finish this screen. Without it, a plain alert closes the screen.
				if(BusiUtil.getInventoryPerm()){
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消", new DialogInterface.OnClickListener(){  
		                 @Override
		                 @Instrumented
		                 public void onClick(DialogInterface dialog, int whichButton){  
		                	 	VdsAgent.onClick(this, dialog, whichButton);
		                	 	Intent intent = new Intent();
		                		intent.setAction(WiseActions.InventoryCountsList_Action);
		                		startActivity(intent);
		                		finish();
		                 	} 
					}, new DialogInterface.OnClickListener(){
			                	@Override
			                	@Instrumented
			                	public void onClick(DialogInterface dialog, int which) {     
								VdsAgent.onClick(this, dialog, which);
								finish();
			                } 
			        	});
				}else{
					alert("当前账套为锁定状态，不能进行该操作", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialogInterface, int i) {
							VdsAgent.onClick(this, dialogInterface, i);
							baseAct.finish();
						}
					});
				}					
			}else{
				initView();
			}
		}
	}
	
	/**
	 * It fills the copy-mode form. Each value except SNList is stored in the form
	 * StringUtil.objectToDoubleString gives, so copied rows carry no serials.
	 */
	public void initFormData(BusinessData bData)throws JSONException{
		JSONObject bizObj = bData.getData();
		ioDetailJson = bizObj.getJSONObject(BusinessData.PARAM_DATA);
		JSONArray detailArray = ioDetailJson.getJSONArray(IOInListDataAdapter.PARAM_DetailList);
		
		for (int i = 0; i < detailArray.length(); i++) {
			JSONObject product = detailArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> iterator = product.keys();
			while(iterator.hasNext()){
			    String key = iterator.next();
			    if(!key.equals("SNList")){
			    	Object value = product.get(key);
					map.put(key, StringUtil.objectToDoubleString(value));			    	
			    }
			}
			listData.add(map);
		}
		
		// The operator stored on the source record replaces the login-user default set in
		// initView.
		operatorId = ioDetailJson.getString(IOInListDataAdapter.PARAM_IOUser);
		operatorDropDown.setText(operatorId,ioDetailJson.getString(IOInListDataAdapter.PARAM_IOUserName));
		
		((FormEditText) findViewById(R.id.RelateNo)).setText(ioDetailJson
				.getString(IOInListDataAdapter.PARAM_BusiNo));
		
		String branchName = ioDetailJson
				.getString(IOInListDataAdapter.PARAM_WarehouseName);
		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(BusiUtil.getNowVersionStr(
				ioDetailJson.getString(IOInListDataAdapter.PARAM_BranchName),
				branchName
				));
		
		// has() is checked first, so a record without CRName hides the customer or supplier field
		// instead of throwing.
		if (ioDetailJson.has(IOInListDataAdapter.PARAM_CRName)&& 
				StringUtil.isStringNotEmpty(ioDetailJson
				.getString(IOInListDataAdapter.PARAM_CRName))) {
			((FormEditText) findViewById(R.id.supplierId)).setText(ioDetailJson
					.getString(IOInListDataAdapter.PARAM_CRName));
		} else {
			findViewById(R.id.supplierId)
					.setVisibility(View.GONE);
		}
		
		((FormRemarkEditText) findViewById(R.id.ioRemark)).setText(ioDetailJson
				.getString(IOInListDataAdapter.PARAM_IORemark));
		
		refreshProductList();		
	}
	
	@Override
	public void handle(Object msg, MessageType msgType){
		try{
			if(msg instanceof BusinessData){
				BusinessData bizObj = (BusinessData)msg;
				
				// Successful replies are routed by action name, and action names not listed here
				// are ignored.
				if(bizObj.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bizObj.getActionName())){
						this.getSOBState(bizObj);
					}else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(bizObj.getActionName())){
						this.initIoNo(bizObj);
					}else if(IOBusiness.ACT_IO_IN_Save.equals(bizObj.getActionName())){
						JSONObject jObj = bizObj.getData();
						String message = jObj.getString(BusinessData.RP_Message);
						VdsAgent.showToast(Toast.makeText(this, message, Toast.LENGTH_LONG));  
						// The new record's id from "Data" is kept in ioId so the print preview can
						// open it as BusiId.
						ioId = jObj.getString("Data");
						backReload();
					}else if(IOBusiness.ACT_IO_IN_Detail.equals(bizObj.getActionName())){	
						initFormData(bizObj);
					}else if("ACT_getSettingByUserIdAndType".equals(bizObj.getActionName())){
						handlePrintSetting(bizObj);
					}				
				}else{
					// Only a failure of the save reply releases isSaving. Every
					// failure is shown as a dialog.
					if(IOBusiness.ACT_IO_IN_Save.equals(bizObj.getActionName())){
						isSaving = false;
					}
					sendMessageToActivity(bizObj.getData()
							.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);			
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	 private JSONObject ioDetailJson = null;
	 
	@Override
	protected void onRestart() {
		// Rows are rebuilt on return from the product editors, so changes made to listData while
		// another screen was in front appear on screen.
		refreshProductList();
		super.onRestart();
	}
	/**
	 * 刷新商品列表
	 */

	 private void refreshProductList(){

		LinearLayout listview = (LinearLayout)findViewById(R.id.listView);
		listview.removeAllViews();
		
		int listSize = listData.size();
		for (int i = 0; i < listSize; i++) {
			View itemLayout = this.getLayoutInflater().inflate(R.layout.io_in_add_product_list_item, null);
			final Map<String, Object> item = listData.get(i);

			// Only the first row hides its top divider, so no line appears above the list.
			if (i == 0) {
				itemLayout.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				itemLayout.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			TextView productName = (TextView) itemLayout.findViewById(R.id.productName);

			String spec = "";
			if (item.containsKey("ProductForm")) {
				spec = item.get("ProductForm").toString();
			}

			String property = "";
			if (item.containsKey("PropertyList")) {
				property = BusiUtil
						.formatPropertyList(item.get("PropertyList").toString());
			}
			if (StringUtil.isStringNotEmpty(String.valueOf(item.get("IORemark")))){
				itemLayout.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}

			if (BusiUtil.getProductType() == 2) {
				property = "";
			}
			// The title joins name, spec and formatted properties with "/", leaving out empty
			// parts. For example, name "Pen" with spec "Red" and no properties shows "Pen/Red".
			// Product type 2 always drops the properties.
			productName.setText(item.get(IOInListDataAdapter.PARAM_ProductName)
					.toString()
					+ (StringUtil.isStringEmpty(spec) ? "" : "/" + spec)
					+ (StringUtil.isStringEmpty(property) ? "" : "/" + property));

			final String productId = item.get(IOInListDataAdapter.PARAM_ProductId).toString();

			// The count is formatted by getCountByUnit, using the IsDecimal flag and the login's
			// count decimal digits, and the unit name is appended.
			String count = StringUtil.getCountByUnit(
					item.get(IOInListDataAdapter.PARAM_IOCount)
							.toString(),
					item.get(IOInListDataAdapter.PARAM_IsDecimal)
							.toString(),
					UserLoginInfo.getInstances()
							.getCountDecimalDigits());
			((TextView) itemLayout
					.findViewById(R.id.count))
					.setText(count
							+ StringUtil
							.replaceNullStr(item
									.get(IOInListDataAdapter.PARAM_UnitName)
									.toString()));
			// A non-empty PTId marks a package row: it shows the package badge, and a tap opens
			// the package editor instead of the product editor.
			final String packageId = BusiUtil.getValueFromMap(item, "PTId");
			if(StringUtil.isStringNotEmpty(packageId)){
				itemLayout.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				itemLayout.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			// The row index is captured for this row's listeners: it is passed to the editors as
			// "Position" and used as the index to delete.
			final int position = i;
			itemLayout.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();

					if(StringUtil.isStringEmpty(packageId)) {
						intent.putExtra(IOInListDataAdapter.PARAM_ProductId, productId);
						intent.putExtra(IOInListDataAdapter.PARAM_IONCount, item.get(IOInListDataAdapter.PARAM_IONCount).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_IOCount, item.get(IOInListDataAdapter.PARAM_IOCount).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_UnitId, item.get(IOInListDataAdapter.PARAM_UnitId).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_UnitName, item.get(IOInListDataAdapter.PARAM_UnitName).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_IsDecimal, item.get(IOInListDataAdapter.PARAM_IsDecimal).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_ProductForm, item.get(IOInListDataAdapter.PARAM_ProductForm).toString());
						intent.putExtra("BusiDetailId", item.get(IOInListDataAdapter.PARAM_BusiDetailId).toString());
						intent.putExtra("BusiType", busiType);
						intent.putExtra("RelateHasDetailIOId", item.get(IOInListDataAdapter.PARAM_RelateHasDetailIOId).toString());
						intent.putExtra("IsSaleReturn", isSaleReturn);
						intent.putExtra(IOInListDataAdapter.PARAM_SNManage, StringUtil.StringToInt(item.get(IOInListDataAdapter.PARAM_SNManage).toString()));
						intent.putExtra(IOInListDataAdapter.PARAM_ProductName, item.get(IOInListDataAdapter.PARAM_ProductName).toString());
						if(item.containsKey(IOInListDataAdapter.PARAM_ProductImg)){
							intent.putExtra(IOInListDataAdapter.PARAM_ProductImg, item.get(IOInListDataAdapter.PARAM_ProductImg).toString());
						}
						intent.putExtra(IOInListDataAdapter.PARAM_PropertyList, BusiUtil.formatPropertyList(item.get(IOInListDataAdapter.PARAM_PropertyList).toString()));
						intent.putExtra("Position", position);

						try {
							// The warehouse extras are added only when a source record was loaded.
							if(ioDetailJson != null){
								intent.putExtra(IOInListDataAdapter.PARAM_WarehouseId,ioDetailJson.getString(IOInListDataAdapter.PARAM_WarehouseId));
								intent.putExtra(IOInListDataAdapter.PARAM_WarehouseName,ioDetailJson.getString(IOInListDataAdapter.PARAM_WarehouseName));
								intent.putExtra(IOInListDataAdapter.PARAM_BranchName,ioDetailJson.getString(IOInListDataAdapter.PARAM_BranchName));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						if(item.containsKey("SNList")) {
							if (item.get("SNList") != null) {
								intent.putExtra("SNList", item.get("SNList").toString());
							}
						}

						if(item.containsKey("IORemark")) {
							intent.putExtra("IORemark", item.get("IORemark").toString());
						}

						intent.setAction(WiseActions.IOInProductEdit_Action);
					} else {
						intent.setAction(WiseActions.InProductPackageEdit_Action);
						intent.putExtra("PTId", packageId);
						intent.putExtra(IOInListDataAdapter.PARAM_IONCount, item.get(IOInListDataAdapter.PARAM_IONCount).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_IOCount, item.get(IOInListDataAdapter.PARAM_IOCount).toString());
						intent.putExtra("Position", position);
						if(item.containsKey("IORemark")) {
							intent.putExtra("IORemark", item.get("IORemark").toString());
						}
						intent.putExtra("ProductName", item.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(item, "PackageDetail"));
					}
					baseAct.startActivity(intent);
				}
			});

			itemLayout.findViewById(R.id.item_main).setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// A row can be deleted only while more than one remains, so this path never
					// empties the list. The event is consumed even when nothing is deleted.
					if (listData.size() > 1) {
						confirm("确定要删除该商品么？", new DialogInterface.OnClickListener(){
							@Override
							@Instrumented
							public void onClick(DialogInterface dialogInterface, int i) {
								VdsAgent.onClick(this, dialogInterface, i);
								// Removing by the captured index is followed by a full rebuild, so
								// every remaining row gets a fresh index.
								listData.remove(position);
								refreshProductList();
							}
						});
					}
					return true;
				}
			});

			listview.addView(itemLayout);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		// The back key goes through the same unsaved-data prompt as the title bar's back button.
		if(keyCode== KeyEvent.KEYCODE_BACK){
			confirmExit(false);
			ret=true;
		}else{
			ret= super.onKeyDown(keyCode,event);
		}
		return ret;
	}
	
	private void confirmExit(final boolean useClearAndFinish){
		
		// An empty list leaves at once. Otherwise, confirming leaves after dropping the shared
		// serial cache, and cancelling stays on the screen.
		if(listData.size()<=0){
			finish();
			listData.clear();
		}else{
			confirm("您的数据未保存，确定离开?", "确定", "取消", new DialogInterface.OnClickListener(){
     	 	@Override
     	 	@Instrumented
     	 	public void onClick(DialogInterface dialog, int whichButton){
		       	  VdsAgent.onClick(this, dialog, whichButton);
		       	  snJSONArrayPerMerchandise = null;
		       	  // Both branches clear listData and finish, so the flag does not change the
		       	  // outcome.
		       	  if(useClearAndFinish){
		       		  clearAndFinish();
		       	  }else{
		       		  listData.clear();
		       		  finish();
		       	  }
     	 	}
     	}, new DialogInterface.OnClickListener(){
         	@Override
         	@Instrumented
         	public void onClick(DialogInterface dialog, int which) {     
         		VdsAgent.onClick(this, dialog, which);
         }
    	});
		}
	}
	
	/**
	 * It reads the print setting returned after a save. The prompt appears only when NowPrint is
	 * "1" and the menu grants print permission; HasData false leaves NowPrint at "0", which
	 * finishes with no prompt.
	 */
	private void handlePrintSetting(BusinessData bizObj) throws JSONException{
		JSONObject obj = bizObj.getData();
		obj = obj.getJSONObject(BusinessData.PARAM_DATA);
		boolean needPrint = true;

		boolean hasData = obj.getBoolean("HasData");
		JSONObject objSetData = null;
		String nowPrint = "0";
		String isEnlargeFont = "0";
		if(hasData){
			objSetData = obj.getJSONObject("SettingData");
			nowPrint = objSetData.getString("NowPrint");
			isEnlargeFont = BusiUtil.getValue(objSetData,
					"IsEnlargeFont");
		}

		if(!"1".equals(nowPrint)
				|| !BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_PRINT)){
			needPrint = false;
		}
		
		// The enlarge-font value is copied into a final local so the dialog listener can pass it
		// to the preview.
		final String fontSizeEnlarge = isEnlargeFont;
		if(needPrint){
			confirm("立即打印该单据吗？", "确定", "取消", new DialogInterface.OnClickListener(){     
           	 	@Override
           	 	@Instrumented
           	 	public void onClick(DialogInterface dialog, int whichButton){  
           	 		VdsAgent.onClick(this, dialog, whichButton);
           	 		Intent intent = new Intent(IOInAddActivity.this,PrintPreviewActivity.class);
           	 		// The preview opens the new record by ioId, with type "5", the same setting
           	 		// type requested in backReload.
           	 		intent.putExtra("classType", IOInDetailActivity.class.getName());
           	 		intent.putExtra("BusiId", ioId);
           			intent.putExtra("IsIO", true);
           			intent.putExtra("Type", "5");
           			intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
           			startActivity(intent); 
           			finish();
           	 	}
			}, new DialogInterface.OnClickListener(){
                	@Override
                	@Instrumented
                	public void onClick(DialogInterface dialog, int which) {     
                		VdsAgent.onClick(this, dialog, which);
                		finish();
                }
        	});
		}else{
			finish();
		}
	}
	
	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		View baseInfo = null;
		switch(view.getId()){
		// The toggle works one way: it hides itself and shows the base info, and nothing here
		// hides the base info again.
		case R.id.show_base_data:
			baseInfo = findViewById(R.id.show_base_data);
			baseInfo.setVisibility(View.GONE);
			baseInfo = findViewById(R.id.base_info);
			baseInfo.setVisibility(View.VISIBLE);
			break;
		case R.id.ioUser:
			//选择经手人信息
			Intent intent = new Intent();
			// The picker preselects the chosen operator, or the logged-in user when none is set.
			// Its result comes back to onActivityResult under request code 3.
			intent.putExtra("SelectedId", StringUtil.isStringEmpty(operatorId)?UserLoginInfo.getInstances().getUserId():operatorId);
			intent.putExtra("ActionType", "3");
			intent.putExtra("SelectType", "1");
			intent.putExtra("BranchId", branchId);

			try {
				if(ioDetailJson != null){
					intent.putExtra("WarehouseId", ioDetailJson.getString(IOInListDataAdapter.PARAM_WarehouseId));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			intent.putExtra("ClassType", WiseActions.IOInAdd_Action);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			intent.putExtra("VerifyWarehousePerm", operatorDropDown.getVerifyWarehousePerm());
			startActivityForResult(intent,3);
			break;
		}
	}
	
    Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
    		super.handleMessage(msg);
		    switch (msg.what) {
			    case 10:
			    	// Message 10 opens the help page unless one is already open.
			    	if(!IsOpenHelpPage){
			    		shakeAction();
			    	}
			    	break;
			    default:
		    }
    	}
    };
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// The accelerometer listener registered here is removed in onStop, so shakes are heard
		// only while the screen is in front.
		if (sensorManager != null) {// 注册监听器

	        sensorManager.registerListener(sensorEventListener,
	                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	                SensorManager.SENSOR_DELAY_NORMAL);
	        // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {// 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
	}
	
	/**
	 * It opens the help page for the stock-in add module.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.In_Add);
        startActivity(intent);
    }
}
