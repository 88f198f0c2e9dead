/*
 * Builds and submits a new stock-out bill from a source bill. Product lines come either from JSON
 * passed in the IOObj extra (loadIntentData), or from a detail query when an IOId extra asks for a
 * copy (initFormData); both fill the static listData, which refreshProductList turns into row
 * views. Every server reply comes back through handle, which dispatches by action name. Saving is
 * a chain of calls: saveService checks the form and asks for the account-set state, getSOBState
 * sends the bill, a successful save runs backReload, and its print-setting reply reaches
 * promptPrintAfterSave, which may open a print preview before the screen finishes.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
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
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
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
 * 出库单新增
 */
public class IOOutAddActivity extends BaseActivity implements OnClickListener{
	/**
	 * Rows of the bill, one map per product line, keyed by the IOInListDataAdapter parameter
	 * names. It is public and static, so it outlives this screen; setupViews, goBack, backReload
	 * and confirmExit clear it. Row click and delete handlers address entries by the index that
	 * was current when the rows were drawn.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>(); //选中的商品list
	private String tag = "IOInAddActivity";
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	private String onlineOrderId;
	IOBusiness ioBusiness = null;
	/**
	 * Set by the title-bar save button and read by getSOBState: when true, a state reply leads to
	 * submitting the bill; when false, the reply is treated as a plain status check.
	 */
	boolean saveRequested = false;
	private String ioUserId = "";
	private DropDownView ioUserView = null;
	private TitleBarView titleBar = null;
	/**
	 * Holds the id of the bill being copied (from the IOId extra) until a save succeeds; handle
	 * then replaces it with the new bill's id, which the print preview receives.
	 */
	private String ioId = "";
	private DropDownView accountView = null;
	private FormEditText companyEdit = null;
	private FormEditText logisticsNoEdit  = null;
	private FormEditText feeEdit = null;
	String accountName = "";
	private String accountId = "";
	String company="",
			logisticsNo = "",fee = "";
	private String busiType = "";
	private boolean isBuyReturn = false;//是否退货
	String receiveDate="",receiveAddress="",clientTel="",clientLink="";//发货信息

	private boolean isSubmitted = false;
	/**
	 * Source bill JSON, set only by setupViews (from the IOObj extra) or by initFormData.
	 * getSOBState, the handler picker and the row click handlers read warehouse and id fields from
	 * it.
	 */
	private JSONObject ioObj = null;
	/**
	 * Branch of the source bill, read only in loadIntentData. It feeds the default-account query
	 * and both pickers, while getSOBState sends the logged-in user's branch with the save.
	 */
	private String branchId="";//机构ID

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener posts shake events to handler, which opens the help page on message 10.
		// onResume registers it and onStop removes it.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		this.setContentView(R.layout.io_out_save);

		if(BusiUtil.getProductType() == 2){//普及版不显示过期信息
        	
        }else if(UserLoginInfo.getInstances().getIsDeadLine()){
    		showTimeoutDialog();
    	}

		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		ioBusiness = new IOBusiness(this);

		// Must run after the three business objects exist, because setupViews issues its queries
		// through them.
		setupViews();
	}

	private void setupViews() {
		// Drops rows left in the static list by an earlier screen before new ones are loaded.
		listData.clear();
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// A non-empty IOId switches the screen to copy mode, both for the title and for where the
		// data comes from below.
		ioId = getIntent().getStringExtra("IOId");
		if(StringUtil.isStringEmpty(ioId))
		{
			titleBar.setTitle("新增出库");
		}else{
			titleBar.setTitle("复制新增出库");
		}
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the coming account-set state reply as part of a save. saveService itself
				// only validates and then asks for that state.
				saveRequested = true;
				saveService();
			}
		}, "保存");

		ioUserView = (DropDownView) findViewById(R.id.ioUser);
		ioUserView.setOnClickListener(this);
		// The isOpenSn flag decides which per-line check saveService applies: whole-number counts
		// or serial-number counts.
		queryIsOpenSn();
		titleBar.setBtnLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});

		accountView = (DropDownView) findViewById(R.id.wl_account);

		companyEdit = (FormEditText) findViewById(R.id.wl_company);
		logisticsNoEdit = (FormEditText) findViewById(R.id.wl_no);
		logisticsNoEdit.setExtraImageButton(R.drawable.fuzzy_search_barcode, new OnClickListener() {
			@Override
			public void onClick(View v) {
				scanLogisticsNum(v);
			}
		});
		feeEdit = (FormEditText) findViewById(R.id.wl_fee);
		initField();
		findViewById(R.id.show_base_data).setOnClickListener(this);

		if(StringUtil.isStringNotEmpty(ioId))
		{
			try {
				// Copy mode: the reply comes back through handle as ACT_IO_OUT_Detail, and
				// initFormData then fills ioObj, the rows and the handler. branchId is not set on
				// this path.
				ioBusiness.queryIOOutDetail("1",ioId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				// A malformed IOObj extra throws JSONException, which skips both the defaults
				// query and the handler preset below.
				ioObj = new JSONObject(getIntent().getStringExtra("IOObj"));
				loadIntentData();
				// The reply is routed by handle to setDefaultAccount, which preselects the first
				// default logistics account.
				saleAndStorageBusiness.querySystemAllDefault(branchId);

				// The handler is preset to the logged-in user only when the source bill belongs to
				// the user's own branch. Otherwise the user must pick one, because saveService
				// refuses an empty ioUserId.
				if(branchId.equals(UserLoginInfo.getInstances().getBranchId())){
					String nowUserName = UserLoginInfo.getInstances().getUserName();
					ioUserId = UserLoginInfo.getInstances().getUserId();
					ioUserView.setText(ioUserId, nowUserName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		accountView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("SelectedId", accountId);
				intent.putExtra("ActionType", "2");
				intent.putExtra("SelectType", "1");
				intent.putExtra("BranchId", branchId);
				intent.putExtra("ShowPayAccount", false);
				intent.putExtra("ClassType", WiseActions.Logistics_Action);
				intent.setAction(WiseActions.CommonHasHeadSelect_Action);
				// Request code 2 is read back in onActivityResult as the chosen logistics account.
				startActivityForResult(intent,2);
			}
		});
		// The delivery-info screen is started without a request code, so nothing it returns
		// reaches onActivityResult; it only receives the current values.
		findViewById(R.id.send_goods_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(WiseActions.SendGoodsInfo_Action);
				intent.putExtra(IOInListDataAdapter.PARAM_ReceDate,receiveDate);
				intent.putExtra(IOInListDataAdapter.PARAM_ReceAddress,receiveAddress);
				intent.putExtra(IOInListDataAdapter.PARAM_ClientTel,clientTel);
				intent.putExtra(IOInListDataAdapter.PARAM_ClientLink,clientLink);
				baseAct.startActivity(intent);
			}
		});

		((FormEditText) findViewById(R.id.RelateNo)).setPaddingRight();
	}

	/**
	 * Copies header fields, delivery info and detail rows from ioObj. getString, getBoolean and
	 * getJSONArray throw when a key is missing, so one absent key jumps to the catch and leaves
	 * every later field, including the rows, unloaded.
	 */
	private void loadIntentData(){
		try {
			busiType = ioObj.getString(IOInListDataAdapter.PARAM_BusiType);
			isBuyReturn = ioObj.getBoolean(IOInListDataAdapter.PARAM_IsBuyReturn);
			branchId = ioObj.getString(IOInListDataAdapter.PARAM_BranchId);
			((FormEditText) findViewById(R.id.RelateNo)).setText(ioObj.getString(IOInListDataAdapter.PARAM_BusiNo));

			((FormEditCanRunText)findViewById(R.id.warehouse))
				.setText(BusiUtil.getNowVersionStr(ioObj.getString(IOInListDataAdapter.PARAM_BranchName),ioObj.getString(IOInListDataAdapter.PARAM_WarehouseName)));

			((FormRemarkEditText) findViewById(R.id.ioRemark)).setText(ioObj.getString(IOInListDataAdapter.PARAM_IORemark));

			if(StringUtil.isStringNotEmpty(ioObj.getString(IOInListDataAdapter.PARAM_CRName)))
			{
				((FormEditText)findViewById(R.id.supplierId)).setText(ioObj.getString(IOInListDataAdapter.PARAM_CRName));
				// CRType "1" labels the counterparty field as customer and "2" as supplier. Any
				// other value keeps the layout's default label.
				if("1".equals(ioObj.getString(IOInListDataAdapter.PARAM_CRType))){
					((FormEditText)findViewById(R.id.supplierId)).setLabel("客户");
				}else if("2".equals(ioObj.getString(IOInListDataAdapter.PARAM_CRType))){
					((FormEditText)findViewById(R.id.supplierId)).setLabel("供应商");
				}
			}else{
				((FormEditText)findViewById(R.id.supplierId)).setVisibility(View.GONE);
			}

			ImageView internet_shop = (ImageView) findViewById(R.id.internet_shop);
			// The online-shop icon appears only for product type 51 with a non-empty OnlineOrderId
			// extra. onlineOrderId is then sent along with the save.
			if(BusiUtil.getProductType() == 51
					&& getIntent().hasExtra("OnlineOrderId")){
				onlineOrderId = getIntent().getStringExtra("OnlineOrderId");
				if(StringUtil.isStringNotEmpty(onlineOrderId)){
					internet_shop.setVisibility(View.VISIBLE);
				}
			}

			receiveDate = ioObj.getString(IOInListDataAdapter.PARAM_ReceDate);
			receiveAddress = ioObj.getString(IOInListDataAdapter.PARAM_ReceAddress);
			clientTel = ioObj.getString(IOInListDataAdapter.PARAM_ClientTel);
			clientLink = ioObj.getString(IOInListDataAdapter.PARAM_ClientLink);
			// The delivery section shows when any of address, contact or phone is set. A receive
			// date alone does not show it.
			if(StringUtil.isStringNotEmpty(receiveAddress) || StringUtil.isStringNotEmpty(clientLink)
					|| StringUtil.isStringNotEmpty(clientTel)){
				findViewById(R.id.send_goods_ll).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.send_goods_ll).setVisibility(View.GONE);
			}

			// Rows keep each JSON key with its original value type. initFormData, by contrast,
			// converts values and drops SNList.
			JSONArray list = ioObj.getJSONArray(IOInListDataAdapter.PARAM_DetailList);
			for (int i = 0; i<list.length(); i++)
			{
				JSONObject obj = list.getJSONObject(i);
				Map<String, Object> rowData = new HashMap<String, Object>();

				Iterator<String> iterator = obj.keys();
				while(iterator.hasNext()){
					String key = iterator.next();
					rowData.put(key,obj.get(key));
				}
				listData.add(rowData);
			}

			refreshProductList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRestart() {
		// listData is public and static, so it can change while this screen is stopped. Redrawing
		// on restart makes the rows show its current contents.
		refreshProductList();
		
		super.onRestart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request codes: 3 is the handler picker from onClick, 2 the logistics account picker, 30
		// the logistics-number scan. A cancelled picker returns null data and changes nothing.
		if(data != null){
			if(3 == requestCode){
				ioUserId = data.getStringExtra("Id");
				ioUserView.setText(ioUserId, data.getStringExtra("Name"));
			}else if(2 == requestCode){
				accountId = data.getStringExtra("Id");
				accountName = data.getStringExtra("Name");
				accountView.setText(accountId, accountName);
			}else if(requestCode == 30){
				logisticsNoEdit.setText(data.getStringExtra("SCAN_RESULT"));
			}
		}
	}
	
	/**
	 * 初始化部分字段
	 */
	public void initField()
	{
		try {
			// The bill date defaults to now and shows hours, minutes and seconds. The bill-number
			// query below replies through handle to initIoNo.
			DropDownView ioDate = (DropDownView) findViewById(R.id.ioDate);
			ioDate.setText(CommonUtil.getNowTimeStr());
			DropDownView date = ((DropDownView)findViewById(R.id.ioDate));
			date.setShowHMS(true);
			
			//查询出库单编号
			String nowEmpId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			saleAndStorageBusiness.queryBillNoByType(CommonBusiness.SetType_IOOut, nowEmpId, sobId);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化出库单号
	 * @throws JSONException 
	 */
	public void initIoNo(BusinessData data) throws JSONException{
		// The number goes both to the header text and to the BillNo field, which getSOBState reads
		// when saving.
		JSONObject dataObj = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		String billNo = dataObj.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
		
		((TextView)findViewById(R.id.billNo_txt)).setText(billNo);
		((FormEditText)findViewById(R.id.BillNo)).setText(billNo);
	}
	
	public void goBack()
	{
		listData.clear();
		this.finish();
	}
	
	/**
	 * 新增之后，标记列表需重新刷新，并查询打印设置
	 */
	public void backReload()
	{
		// Clears the rows, flags the pending-out and tab lists to reload, then asks for print
		// setting type "6". The reply reaches promptPrintAfterSave, and "6" is also the Type given
		// to the print preview.
		listData.clear();
		IONotOutDetailActivity.must_reload = true;
		BaseTabListActivity.isRunReloadOnce = true;
		
		try {
			saleAndStorageBusiness.getSettingByUserIdAndType("6");
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * NowPrint stays "0" when the reply has no setting data, and the screen then just finishes.
	 * Only with NowPrint "1" and print permission on outMenuId does it ask. Either answer finishes
	 * the screen; confirming first opens the preview for ioId, the bill just saved.
	 */
	private void promptPrintAfterSave(BusinessData businessData) throws JSONException{
		JSONObject jsonObject = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
		boolean hasData = jsonObject.getBoolean("HasData");
		String nowPrint = "0";
		if(hasData){
			JSONObject settingData = jsonObject.getJSONObject("SettingData");
			nowPrint = settingData.getString("NowPrint");
		}
		if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_PRINT)){
			confirm("立即打印该单据吗？", "确定", "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(IOOutAddActivity.this,PrintPreviewActivity.class);
							intent.putExtra("classType", IOOutDetailActivity.class.getName());
							intent.putExtra("IsIO", true);
							intent.putExtra("BusiId", ioId);
							intent.putExtra("Type", "6");
							startActivity(intent);
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}else{
			finish();
		}
	}
	/**
	 * 提交数据到后台
	 */
	public void saveService() {
		try {
			// Form values are copied into fields here because getSOBState, which runs later on the
			// state reply, sends these fields rather than rereading the views.
			company = companyEdit.getText();
			logisticsNo = logisticsNoEdit.getText();
			fee = feeEdit.getText();
			
			accountId = accountView.getSelectValue();
			accountName = accountView.getText();
			
			// The fee is optional, but when given it must pass the validator. A failure shows the
			// validator's message and stops before anything is queried.
			JSONArray validatorData = new JSONArray();
			try {
				validatorData.put(new JSONObject()
					.put(Validator.Param_Tip, "运费")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, fee)
					.put(Validator.Param_Type, 4)
				);
				JSONObject validatorObj = Validator.validatorData(validatorData);
				if(!validatorObj.getBoolean(Validator.Param_CanExecute)){
					alert(validatorObj.getString(Validator.Param_ErrorMsg));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Checks run in order and the first failure shows a toast and stops. Example: fee
			// "12.5" with no account asks for an account; an empty fee, or "0", needs none. Then a
			// handler is required.
			if(StringUtil.isStringNotEmpty(fee) && StringUtil.strToDouble(fee) != 0 && StringUtil.isStringEmpty(accountId)){
				Toast.makeText(baseAct, "请选择结算账户", Toast.LENGTH_LONG).show();
			}else if(StringUtil.isStringEmpty(ioUserId)){
				Toast.makeText(baseAct, "请选择经手人", Toast.LENGTH_LONG).show();
			}else if(!isOpenSn){
				int listSize = listData.size();
				for(int i=0;i<listSize;i++){
					String productName = listData.get(i).get(IOInListDataAdapter.PARAM_ProductName).toString();
					String ioCount = listData.get(i).get(IOInListDataAdapter.PARAM_IOCount).toString();
					if(listData.get(i).containsKey(IOInListDataAdapter.PARAM_IsDecimal)
							&&"0".equals(listData.get(i).get(IOInListDataAdapter.PARAM_IsDecimal).toString())
							&& StringUtil.isStringNotEmpty(ioCount)
							&& !CommonUtil.checkInt(ioCount)){
						AndroidUtil.showToastMessage(baseContext,"商品["+productName+"]的出库数量必须输入整数。",Toast.LENGTH_LONG);
						return;
					}
				}
				querySOBState();
			}else{
				// With serial numbers on, every row with a non-zero SNManage must have exactly as
				// many serial numbers as its count.
				JSONArray snlist;
				int listSize = listData.size();
				for(int i=0;i<listSize;i++){
					int isSnManage = StringUtil.StringToInt(listData.get(i).get(IOInListDataAdapter.PARAM_SNManage).toString());
					if(isSnManage != 0){
						boolean checkPass = false;
						String productName = listData.get(i).get(IOInListDataAdapter.PARAM_ProductName).toString();
						String ioCount = listData.get(i).get(IOInListDataAdapter.PARAM_IOCount).toString();
						if(listData.get(i).containsKey("SNList")){
							snlist = new JSONArray(listData.get(i).get("SNList").toString());
						}else{
							snlist = null;
						}

						// Example: count "3" with an SNList of two entries fails, and so does
						// count "3" with no SNList. Count "0" with no SNList passes.
						if(snlist == null && StringUtil.StringToInt(ioCount) != 0){
							checkPass = false;
						}else if(snlist!= null && StringUtil.StringToInt(ioCount) !=  snlist.length()){
							checkPass = false;
						}else{
							checkPass = true;
						}

						if(!checkPass){
							AndroidUtil.showToastMessage(this,"商品["+productName+"]出库数量与序列号数量不一致，请维护序列号！",Toast.LENGTH_LONG);
							return;
						}
					}
				}
				// Nothing is submitted here: getSOBState sends the bill once the account-set state
				// reply arrives.
				querySOBState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理账套状态，保存时提交出库单
	 * @throws JSONException 
	 */
	public void getSOBState(BusinessData data) throws JSONException{
		// The state is stored in the inherited field that the canChangeStore checks use.
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		
		if(saveRequested)
		{
			if(canChangeStore(this,true)){
				String ioDate = ((DropDownView)findViewById(R.id.ioDate)).getText();
				String supplierIdRe = "";
				// The related bill id prefers RelateIOId when present and non-empty, and falls
				// back to the source bill's own IOId.
				if(ioObj.has(IOInListDataAdapter.PARAM_RelateIOId) && StringUtil.isStringNotEmpty(ioObj.getString(IOInListDataAdapter.PARAM_RelateIOId))){
					supplierIdRe = ioObj.getString(IOInListDataAdapter.PARAM_RelateIOId);
				}else{
					supplierIdRe = ioObj.getString(IOInListDataAdapter.PARAM_IOId);
				}
				
				String ioRemark = ((FormRemarkEditText)findViewById(R.id.ioRemark)).getText().toString();
				String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
				String inputPersonId = UserLoginInfo.getInstances().getUserId();
				// This local branchId hides the field, so the save carries the logged-in user's
				// branch, not the source bill's.
				String branchId = UserLoginInfo.getInstances().getBranchId();
				String warehouseId = ioObj.getString(IOInListDataAdapter.PARAM_WarehouseId);
				// Blocks a second save while one is in flight. handle() resets the flag when the
				// save fails, so the user can retry.
				if(!isSubmitted){
					isSubmitted = true;
					ioBusiness.saveIOOut(supplierIdRe,billNo,warehouseId ,ioUserId, ioDate,
							inputPersonId,branchId,ioRemark,company,logisticsNo,fee,accountId,listData,onlineOrderId);
					// Clears the shared per-product serial-number cache once the save request has
					// been sent.
					BaseActivity.snJSONArrayPerMerchandise = null;
				}else{
					AndroidUtil.showToastMessage(this,getResources().getString(R.string.same_submit_tip),
							Toast.LENGTH_LONG);
				}
			}
		}else{//查询
			// Status-check path (no save pending). State 2 means the account set is closed and 3
			// means it is locked, and both end the screen. State 0 rebuilds the form only when
			// canChangeStore() is false. Any other state rebuilds it, which clears listData and
			// repeats the startup queries.
			if(state == 0)
			{
				if(!canChangeStore()){
					setupViews();
				}
				
			}else if(state == 2)//账套封账
			{
				alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}else if(3 == state){//账套锁定
				// With inventory permission, the user is offered to open the inventory count list
				// to unlock. Both choices finish this screen.
				if(BusiUtil.getInventoryPerm()){
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。","去解锁","取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(WiseActions.InventoryCountsList_Action);
								startActivity(intent);

								finish();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				}else{
					alert("当前账套为锁定状态，不能进行该操作", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							baseAct.finish();
						}
					});
				}
			}else{
				setupViews();
			}
		}
	}
	
	public void initFormData(BusinessData data) throws JSONException{
		// Copy path: ioObj becomes the fetched bill and the rows are appended from its detail
		// list.
		ioObj = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		
		JSONArray list = ioObj.getJSONArray(IOInListDataAdapter.PARAM_DetailList);
		for (int i = 0; i<list.length(); i++)
		{
			JSONObject obj = list.getJSONObject(i);
			Map<String, Object> rowData = new HashMap<>();

			Iterator<String> iterator = obj.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				// Serial numbers of the copied bill are left out, so serialized lines must get new
				// ones before the SN check in saveService passes.
				if(key.equals("SNList")){//复制出库单不携带序列号
					continue;
				}
				// Every value is passed through objectToDoubleString before being stored in the
				// row.
				rowData.put(key,StringUtil.objectToDoubleString(obj.get(key)));
			}
			listData.add(rowData);
		}
		
		// The handler is taken from the copied bill instead of the logged-in user.
		ioUserId = ioObj.getString(IOInListDataAdapter.PARAM_IOUser);
		ioUserView.setText(ioUserId,ioObj.getString(IOInListDataAdapter.PARAM_IOUserName));
		
		((FormEditText)findViewById(R.id.RelateNo)).setText(ioObj.getString(IOInListDataAdapter.PARAM_BusiNo));
		
		String warehouseName = ioObj.getString(IOInListDataAdapter.PARAM_WarehouseName);

		((FormEditCanRunText)findViewById(R.id.warehouse))
			.setText(BusiUtil.getNowVersionStr(ioObj.getString(IOInListDataAdapter.PARAM_BranchName),warehouseName));
		
		// Unlike loadIntentData, a missing CRName key is tolerated here, and no customer or
		// supplier label is set.
		if(ioObj.has(IOInListDataAdapter.PARAM_CRName)
				&& StringUtil.isStringNotEmpty(ioObj.getString(IOInListDataAdapter.PARAM_CRName))
				)
			((FormEditText)findViewById(R.id.supplierId)).setText(ioObj.getString(IOInListDataAdapter.PARAM_CRName));
		else
			findViewById(R.id.supplierId).setVisibility(View.GONE);

		((FormRemarkEditText)findViewById(R.id.ioRemark)).setText(ioObj.getString(IOInListDataAdapter.PARAM_IORemark));
		
		refreshProductList();
	}
	
	/**
	 * 新增和业务处理
	 */
	@Override
	public void handle(Object model, MessageType messageType){
		try{
			if (model instanceof BusinessData) {
				BusinessData data = (BusinessData)model;
				String actionName = data.getActionName();
	
				// Replies are routed by action name. On failure only the save releases the submit
				// guard, and every failure shows the server message.
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					// Routes successful replies by action name; replies with an unlisted action
					// name are ignored.
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(actionName))
					{ 
						getSOBState(data);
					}
					else if (SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(actionName))
					{
						initIoNo(data);
					}
					else if("ACT_querySystemAllDefault".equals(actionName)){
						setDefaultAccount(data.getData().getJSONObject("Data"));
					}
					else if(IOBusiness.ACT_IO_OUT_Save.equals(actionName)){
						JSONObject resultObj = data.getData();
						Toast.makeText(this, resultObj.getString(BusinessData.RP_Message), Toast.LENGTH_LONG).show();

						// The save reply's Data is the new bill id, which the print preview uses.
						ioId = resultObj.getString("Data");
						backReload();
					}
					else if(IOBusiness.ACT_IO_OUT_Detail.equals(actionName)){
						initFormData(data);
					}else if("ACT_getSettingByUserIdAndType".equals(actionName)){
						promptPrintAfterSave(data);
					}
				}
				else
				{
					if(IOBusiness.ACT_IO_OUT_Save.equals(actionName)){
						isSubmitted = false;
					}
				
					sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes only the first entry of the default account list (the key spelling is used as the
	 * server sends it). An absent key or an empty list leaves the current account unchanged.
	 */
	private void setDefaultAccount(JSONObject dataObj){
		try {
			if(dataObj.has("DefaulstAccountList")){
				JSONArray itemArray = dataObj.getJSONArray("DefaulstAccountList");
				if(itemArray.length() > 0){
					JSONObject firstObj = itemArray.getJSONObject(0);
					accountId = firstObj.getString("AccountId");
					accountView.setText(accountId,firstObj.getString("AccountName"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 刷新商品列表
	 */
	private void refreshProductList() {
		// Rebuilds every row view from listData. Each click handler captures its row's map and
		// index at this moment, which is why deletions call this method again.
		int listSize = listData.size();
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		for (int i = 0; i < listSize; i++)
		{
			LayoutInflater inflater = this.getLayoutInflater();
			View itemView = inflater.inflate(R.layout.io_out_add_product_list_item, null);
			final Map<String, Object> map = listData.get(i);
			
			final int position = i;
			// The divider above a row is hidden only for the first row.
			if(position == 0){
				itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			TextView productNameTxt = (TextView) itemView.findViewById(R.id.productName);
			
			String form = "";
			if(map.containsKey("ProductForm"))
				form = map.get("ProductForm").toString();
			
			String    nProperty = "";
			if(map.containsKey("PropertyList"))
				nProperty = BusiUtil.formatPropertyList(map.get("PropertyList").toString());
			// Example: name "Pen", form "Red", no properties gives "Pen/Red". Product type 2 never
			// shows properties.
			if(BusiUtil.getProductType() == 2)
				nProperty = "";
			
			productNameTxt.setText(map.get(IOInListDataAdapter.PARAM_ProductName).toString()
						           + (StringUtil.isStringEmpty(form) ? "" : "/" + form)
						           + (StringUtil.isStringEmpty(nProperty) ? "" : "/" + nProperty));
			
			final String productId = map.get(IOInListDataAdapter.PARAM_ProductId).toString();
			
			if(StringUtil.isStringNotEmpty(String.valueOf(map.get("IORemark"))))
				itemView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			
	        String nowCount =map.get(IOInListDataAdapter.PARAM_IOCount).toString();
			// The count is formatted with the user's count decimal digits according to IsDecimal,
			// then the unit name is appended.
			nowCount = StringUtil.getCountByUnit(nowCount,map.get(IOInListDataAdapter.PARAM_IsDecimal).toString()
					,UserLoginInfo.getInstances().getCountDecimalDigits());
			
			((TextView)itemView.findViewById(R.id.count)).setText(nowCount + StringUtil.replaceNullStr(map.get(IOInListDataAdapter.PARAM_UnitName).toString()));

			String ptId = BusiUtil.getValueFromMap(map,"PTId");
			final String packageId = ptId;

			// A non-empty PTId marks a package line: it shows the package badge and opens the
			// package editor instead of the product editor.
			if(StringUtil.isStringNotEmpty(ptId)){
				itemView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				itemView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}

			itemView.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Position lets the editor find this row in the static listData. The counts,
					// unit, serial numbers and warehouse are passed so that the editor can show
					// them.
					if(StringUtil.isStringEmpty(packageId)){
						intent.putExtra(IOInListDataAdapter.PARAM_ProductId, productId);
						intent.putExtra(IOInListDataAdapter.PARAM_IONCount, map.get(IOInListDataAdapter.PARAM_IONCount).toString());  //可出库数量
						intent.putExtra(IOInListDataAdapter.PARAM_IOCount, map.get(IOInListDataAdapter.PARAM_IOCount).toString());  //实际出库数量
						intent.putExtra(IOInListDataAdapter.PARAM_UnitId, map.get(IOInListDataAdapter.PARAM_UnitId).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_UnitName, map.get(IOInListDataAdapter.PARAM_UnitName).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_IsDecimal, map.get(IOInListDataAdapter.PARAM_IsDecimal).toString());
						intent.putExtra(IOInListDataAdapter.PARAM_ProductForm, map.get(IOInListDataAdapter.PARAM_ProductForm).toString());
						intent.putExtra("BusiDetailId", map.get(IOInListDataAdapter.PARAM_BusiDetailId).toString());
						if(map.containsKey("IORemark"))
							intent.putExtra("IORemark", map.get("IORemark").toString());
						intent.putExtra("BusiType",busiType);
						intent.putExtra("IsBuyReturn",isBuyReturn);
						intent.putExtra(IOInListDataAdapter.PARAM_SNManage,StringUtil.StringToInt(map.get(IOInListDataAdapter.PARAM_SNManage).toString()));
						intent.putExtra(IOInListDataAdapter.PARAM_ProductName,map.get(IOInListDataAdapter.PARAM_ProductName).toString());
						if(map.containsKey(IOInListDataAdapter.PARAM_ProductImg)) {
							intent.putExtra(IOInListDataAdapter.PARAM_ProductImg, map.get(IOInListDataAdapter.PARAM_ProductImg).toString());
						}
						intent.putExtra(IOInListDataAdapter.PARAM_PropertyList,BusiUtil.formatPropertyList(map.get(IOInListDataAdapter.PARAM_PropertyList).toString()));
						intent.putExtra("Position",position);
						try {
							intent.putExtra(IOInListDataAdapter.PARAM_WarehouseId,ioObj.getString(IOInListDataAdapter.PARAM_WarehouseId));
							intent.putExtra(IOInListDataAdapter.PARAM_WarehouseName,ioObj.getString(IOInListDataAdapter.PARAM_WarehouseName));
							intent.putExtra(IOInListDataAdapter.PARAM_BranchName,ioObj.getString(IOInListDataAdapter.PARAM_BranchName));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if(map.containsKey("SNList") && map.get("SNList") != null){
							intent.putExtra("SNList",map.get("SNList").toString());
						}

						intent.setAction(WiseActions.IOOutProductEdit_Action);
					}else{
						intent.setAction(WiseActions.OutProductPackageEdit_Action);
						intent.putExtra("PTId", packageId);
						if(map.containsKey("IORemark"))
							intent.putExtra("IORemark", map.get("IORemark").toString());
						intent.putExtra(IOInListDataAdapter.PARAM_IONCount, map.get(IOInListDataAdapter.PARAM_IONCount).toString());  //可出库数量
						intent.putExtra(IOInListDataAdapter.PARAM_IOCount, map.get(IOInListDataAdapter.PARAM_IOCount).toString());  //实际出库数量
						intent.putExtra("Position",position);
						intent.putExtra("ProductName",map.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("PackageDetail",
								BusiUtil.getValueFromMap(map, "PackageDetail"));
					}
					baseAct.startActivity(intent);
				}
			});
			itemView.findViewById(R.id.item_main).setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Deleting is offered only when more than one row exists, so the last product
					// line can never be removed. After a removal the list is redrawn, which gives
					// the later rows new positions.
					if(listData.size() > 1){
						confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								listData.remove(position);
								
								refreshProductList();
							}
						});
					}
					return true;
				}
			});
			
			listView.addView(itemView);
		}
	}
	
	/**
	 * 返回退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same discard confirmation as the title-bar back button and
		// is always consumed.
		boolean processed = false;  
        if(keyCode == KeyEvent.KEYCODE_BACK){  
        	confirmExit();
        	processed = true;  
        }else{  
        	processed = super.onKeyDown(keyCode, event);  
        }  
        return processed; 
	}

	/** 确认退出 */
	private void confirmExit(){
		// With rows present the user must confirm the discard, and cancelling does nothing.
		// Confirming also clears the shared serial-number cache and the rows.
		if(listData.size() > 0)
		{
			confirm("您的数据未保存，确定离开?", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseActivity.snJSONArrayPerMerchandise = null;//清空序列号所属商品
					listData.clear();
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}else{
			// With no rows the screen finishes at once.
			finish();
			listData.clear(); 
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch(v.getId())
		{
			case R.id.show_base_data:
				// One-way reveal: the extra base information stays visible once shown.
				findViewById(R.id.show_base_data).setVisibility(View.GONE);
				findViewById(R.id.base_info).setVisibility(View.VISIBLE);
				break;
			case R.id.ioUser:
				intent = new Intent();
				// The handler picker preselects the current handler, or the logged-in user when
				// none is set. The warehouse id read from ioObj limits the choice.
				intent.putExtra("SelectedId", StringUtil.isStringEmpty(ioUserId)?UserLoginInfo.getInstances().getUserId():ioUserId);
				intent.putExtra("ActionType", "3");
				try {
					intent.putExtra("WarehouseId",ioObj.getString(IOInListDataAdapter.PARAM_WarehouseId));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("SelectType", "1");
				intent.putExtra("BranchId", branchId);
				intent.putExtra("ClassType", WiseActions.IOOutAdd_Action);
				intent.setAction(WiseActions.CommonHasHeadSelect_Action);
				intent.putExtra("VerifyWarehousePerm",ioUserView.getVerifyWarehousePerm());
				startActivityForResult(intent,3);
			break;
		}
	}
	
	/**
	 * 摇一摇相关代码
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only when the inherited sensorManager exists. It is removed
		// again in onStop.
		if(sensorManager != null){//register the sensor listener to listen the shake 
			sensorManager.registerListener(sensorEventListener, 
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
				SensorManager.SENSOR_DELAY_NORMAL); 
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		if(sensorManager != null){
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	/**
	 * 摇一摇触发操作
	 */
	public void shakeAction(){
		// Opens the help page for the stock-out add module.
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Out_Add);
		startActivity(intent);
	}

	public void scanLogisticsNum(View v){
		// The scan result returns as SCAN_RESULT under request code 30 and fills the logistics
		// number field.
		Intent intent = new Intent(WiseActions.Scan_Action);
		intent.putExtra("Searchkey",true);
		intent.putExtra("ScanHint", "请扫描 "+"物流单号");
		startActivityForResult(intent,30);
	}

	/**
	 * Message 10 comes from the shake listener. It opens help only when no help page is already
	 * open.
	 */
	Handler handler  = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch(msg.what)
			{
				case 10:
					if(!BaseActivity.IsOpenHelpPage)
						shakeAction();
					break;
			}
		}
	};
}
