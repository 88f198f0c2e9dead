/*
 * Builds and submits a stock transfer that moves products from an outgoing warehouse to an
 * incoming one, either starting blank or pre-filled from an existing transfer passed in the
 * launching intent. Screen setup waits on an asynchronous account-set state query: handle receives
 * each business reply by action name and routes the state reply to getSOBState, which binds the
 * views on first load and performs the save once saveRequested is set. Product rows live in the
 * static listData, fed by the product picker, barcode scans and serial-number selection, and
 * redrawn by showListView. Serial numbers are tracked per row in each map's SNList and per product
 * in allSnMap, and row deletion and exit clear both.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sn.SNSelectListActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.adapter.TransferListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferAddActivity extends BaseActivity implements OnClickListener {
	/**
	 * Static, so rows outlive a single instance of this screen; bindViews, goBack, backReload,
	 * exitPage and openTransferList each clear it. Each map carries ProductId, ProductUnit,
	 * TranCount and SNManage, and optionally SNList as a JSONArray.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();  
	/**
	 * Set to true when a serial picker is opened from a row's button in setSnUIAndData; this class
	 * only ever sets it to true.
	 */
	public static boolean isAddSn = false;
	
	SaleAndStorageBusiness saleStorageBusiness= null;

	String emptyText = ""; 
	/**
	 * Distinguishes the two uses of the account-set state reply: false while the screen loads,
	 * true after the save button, so getSOBState submits instead of binding views.
	 */
	boolean saveRequested = false;
	
	/**
	 * Indexed by row position in addOnClickListener, setSnUIAndData, submitData and
	 * productItemOnClickListener.
	 */
	List<View> itemViews=null;
	/**
	 * Full reply envelope of the last barcode lookup, kept for AddProductAndSnData; scanResult
	 * holds only its data part.
	 */
	JSONObject scanResultData = null;

	/**
	 * Empty for a new transfer; set from the intent in copy mode, which switches the title, the
	 * serial count check before saving, IsEdit and the help module. After a successful save it
	 * holds the returned transfer id used for print preview.
	 */
	String TranId = "";
	/**
	 * Outgoing warehouse id, used as the stock source for barcode lookups and passed to the row
	 * editor and scanner.
	 */
	String OutWarehouseId = "";
	String OutWarehouseName = "";
	JSONObject tranDetailData = null;
	/**
	 * Row view whose detail panel is currently expanded, or null; lets productItemOnClickListener
	 * keep at most one panel open.
	 */
	View preItemMain = null;
	/**
	 * Receives messages from the shake sensor listener created in onCreate; message 10 opens the
	 * help page unless it is already open.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				if (!IsOpenHelpPage)
					shakeAction();
				break;
			}
		}
		
	};
	
	/**
	 * Negative-stock setting from the SystemConfig.SysConfig reply: 0 blocks adding or saving when
	 * stock is short, any other value only warns or asks for confirmation.
	 */
	private int OweState = 0;
	
	/**
	 * Serial management mode of the last scanned or selected product; 0 means off, and
	 * setSnUIAndData treats 1 and 2 differently.
	 */
	private int snManage = 0;
	/**
	 * Becomes true the first time rows appear so showListView collapses the base info section only
	 * once.
	 */
	private boolean isShowRecord = false;
	private TitleBarView titleBar = null;
	private DropDownView warehosueOut=null;
	private DropDownView warehosueIn=null;
	private DropDownView operator=null;
	private FormEditText billNo=null;
	private DropDownView mAccount = null;
	private JSONObject scanResult=null;
	
	private String OutBranchId = "";
	private String InBranchId = "";
	private String AccountId = "";
	/**
	 * Guards against duplicate save submissions; set before saveTransfer and cleared by goBack or
	 * by a failed save or print-setting reply.
	 */
	private boolean isRequesting = false;
	/**
	 * Set by initFormData when a copied row had ProductState 0 and was skipped, so showListView
	 * can tell the user.
	 */
	private boolean hasDisabledProduct = false;
	/**
	 * Rebuilt by each checkStockShortage call: one JSON object per product id holding the summed
	 * base-unit count and the stock of the first row met.
	 */
	private JSONArray storeCheckArray = null;
	private String productId = "";
	private String curStoreCount = "";
	/**
	 * Row index whose serial numbers are being picked; submitData and AddProductAndSnData tag
	 * serial entries with it.
	 */
	private int selectedPosition = 0;

	/**
	 * Merges a prepared row into listData: a row with the same ProductId and ProductUnit gets its
	 * TranCount increased, otherwise tempData itself is appended. For example an existing "2" plus
	 * an incoming "3" becomes 5, formatted to the login's count decimal digits. Serials are
	 * appended only when the existing row has SNManage "1" and both maps carry an SNList.
	 */
	public static void addProductInforToListData(Map<String, Object> tempData) {
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}
		
		double scanTranCount = StringUtil.strToDouble((String) tempData.get("TranCount"));
		
		int productIndex = indexOfProduct((String)tempData.get("ProductId"), (String)tempData.get("ProductUnit")); 
		if (productIndex != -1) {
			Map<String, Object> map = listData.get(productIndex);
			double tranCount = StringUtil.strToDouble((String)map.get("TranCount"));
			tranCount = StringUtil.add(tranCount, scanTranCount);
			map.put("TranCount", StringUtil.doubleToStringForCount(tranCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
			
			if(map.get("SNManage").equals("1") &&map.containsKey("SNList") && tempData.containsKey("SNList")){
				JSONArray ProductSnList = (JSONArray) tempData.get("SNList");
				JSONArray OldSnList = (JSONArray) map.get("SNList");
				// Appends into the existing row's array in place, so the row map needs no re-put;
				// duplicates are not filtered.
				for(int i = 0;i<ProductSnList.length();i++){
					try {
						OldSnList.put(ProductSnList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			listData.add(tempData);
		}
	}
	
	/**
	 * Linear search returning the first row with both ids equal, or -1; productId and unitId must
	 * be non-null because equals is called on them.
	 */
	private static int indexOfProduct(String productId, String unitId) {
		int result = -1;
		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> map = listData.get(i);
			if (productId.equals(map.get("ProductId")) && unitId.equals(map.get("ProductUnit"))) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Builds a row map with the product, unit, count and stock keys that listData rows use;
	 * TranCount is normalized through doubleStrToStr.
	 */
	public static Map<String, Object> fullfillSaleMap(String snManage,
			String productCode, String productUnit, String productName,
			String productId, String unitRatio, String curPrice, 
			String tranCount, String productAmount, String tranRemark,
			String productUnitName, String isDecimal, String curStoreCount,
			String remark) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SNManage", snManage);
		map.put("ProductCode", productCode);
		map.put("ProductUnitName", productUnitName);
		map.put("ProductUnit", productUnit);
		map.put("ProductName", productName);
		map.put("ProductId", productId);
		map.put("TranCount", StringUtil.doubleStrToStr(tranCount));
		map.put("IsDecimal", isDecimal);
		map.put("CurStoreCount", curStoreCount);
		
		return map;
	}
	

	/**
	 * Drops from allSnMap's list for productId the serial entries whose SerialId equals SerialIds;
	 * nothing happens when the map or the product entry is absent.
	 */
	public static void removeSnFromAllSnMap(String productId,String SerialIds){
			if(allSnMap != null){
				List<JSONObject> ProductSnList = allSnMap.get(productId);
				if(ProductSnList != null){
					for(int i = 0;i<ProductSnList.size();i++){
						JSONObject SnObject = ProductSnList.get(i);
						try {
							if(SnObject.getString("SerialId").equals(SerialIds)){
								ProductSnList.remove(SnObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
	}

	// Serial numbers already picked for the product that are not in the given list
	public static JSONArray filterSn(String productId,JSONArray ProductSnListRemoved){
		// Stays empty when no serials are recorded for the product; a null ProductSnListRemoved
		// excludes nothing, so every recorded serial is returned.
		JSONArray formatProductSnLit = new JSONArray();
		if(allSnMap != null && allSnMap.containsKey(productId)){
			List<JSONObject> ProductSnList = allSnMap.get(productId);
			for(int i =0;i<ProductSnList.size();i++){
				JSONObject tempSn = ProductSnList.get(i);
				String serialId;
				try {
					serialId = tempSn.getString("SerialId");
					boolean hasAdded = false;
					if(ProductSnListRemoved != null){
						for(int m = 0;m<ProductSnListRemoved.length();m++){
							// Matches on SerialId only, so other fields of the objects may differ.
							if(ProductSnListRemoved.getJSONObject(m).getString("SerialId").equals(serialId)){
								hasAdded = true;
								break;
							}
						}
					}
					if(!hasAdded)
						formatProductSnLit.put(tempSn);
				} catch (JSONException e) { 
					e.printStackTrace();
				}
			}
		}
		
		return formatProductSnLit;
	}
			
	/**
	 * Only registers the shake listener, shows the expiry dialog and asks for the account-set
	 * state; the views are bound later, from getSOBState, once that reply arrives.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		
		setContentView(R.layout.transfer_save);
		// Product type 2 is exempt from the expiry dialog.
		if (2 != BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsDeadLine()) {
			showTimeoutDialog();
		}	
		
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		
		querySOBState();
	}
	
	/**
	 * Runs once the account-set state allows work: resets both branch ids to the login branch and
	 * clears rows, wires listeners, fires the config, serial-setting and bill-number requests,
	 * then either fetches defaults for a new transfer or fills the form from the TranDetail JSON
	 * in copy mode.
	 */
	private void bindViews() {
		OutBranchId = UserLoginInfo.getInstances().getBranchId();
		InBranchId = UserLoginInfo.getInstances().getBranchId();
		// listData is static, so rows left by an earlier screen are dropped before this one
		// starts.
		listData.clear();
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		mAccount = (DropDownView) findViewById(R.id.account);
		mAccount.setOnClickListener(this); 
		
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						saveRequested = true;
						saveService();
					}
				},"\u4fdd\u5b58");
		// A TranId extra switches the screen to copy mode; the TranDetail extra then provides the
		// data.
		if(getIntent().hasExtra("TranId")){
			TranId = getIntent().getStringExtra("TranId");
		}
		
		// The save button stays hidden until showListView finds at least one row.
		titleBar.setBtnRightFirst(false);

		try {
			SettingBusiness sets = new SettingBusiness(this);
			// The reply sets OweState and isAllowNegativeInventory in handle.
			sets.querySysConfig(UserLoginInfo.getInstances().getContactId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		queryIsOpenSn();
		
		titleBar.setBtnLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
						exitPage(false);
			}
		});
		findViewById(R.id.show_base_data).setOnClickListener(this);
		warehosueOut = (DropDownView) findViewById(R.id.warehouse_out);
		warehosueOut.setOnClickListener(this);
		warehosueIn = (DropDownView) findViewById(R.id.warehouse_in);
		warehosueIn.setOnClickListener(this);
		operator = (DropDownView) findViewById(R.id.operator);
		operator.setOnClickListener(this);
		ImageButton codeBtn = (ImageButton) findViewById(R.id.code_btn);
		codeBtn.setOnClickListener(this);
		billNo = (FormEditText) findViewById(R.id.BillNo);
		LinearLayout addProduct = (LinearLayout)findViewById(R.id.add_product);
		addProduct.setOnClickListener(this);
		initField();
		
		if(StringUtil.isStringEmpty(TranId)){
			titleBar.setTitle("\u65b0\u589e\u8c03\u62e8");
			
			try {
				// The ACT_querySystemAllDefault reply fills the default warehouses and account in
				// handle, the warehouses only while both fields are empty.
				saleStorageBusiness.querySystemAllDefault(
						UserLoginInfo.getInstances().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			titleBar.setTitle("\u590d\u5236\u65b0\u589e\u8c03\u62e8");
			if(getIntent().hasExtra("TranDetail")){
				String transDel = getIntent().getStringExtra("TranDetail");
				if(StringUtil.isStringNotEmpty(transDel)){
					try {
						// A malformed TranDetail is only printed, leaving the form with the values
						// initField set.
						tranDetailData = new JSONObject(transDel);
						initFormData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	}
	
	/**
	 * Copies the source transfer into the form: active detail rows go into listData without their
	 * SNList, so serial-managed rows need serials picked again before checkSnCountMatch lets a
	 * save through. Header values fill the warehouses, bill number, fee, operator, remark and
	 * account, and the rows are drawn at the end.
	 */
	public void initFormData() throws JSONException{
		JSONArray Detail = tranDetailData.getJSONArray(TransferListDataAdapter.PARAM_TranDetails);
		for (int i = 0; i < Detail.length(); i++) {
			JSONObject product = Detail.getJSONObject(i);
			int ProductState = product.getInt("ProductState");
			// Disabled products (ProductState 0) are left out of the copy.
			if(ProductState == 0){
				hasDisabledProduct = true;
				continue;
			}
				
			Map<String,Object> tempMap = new HashMap<String, Object>();
			 
			Iterator<String> jsonkeys = product.keys();
			while(jsonkeys.hasNext()){ 
				String key = jsonkeys.next();
				// Serial numbers of the source document are not carried over.
				if(!key.equals("SNList"))
					tempMap.put(key, product.get(key));
			}
			
			listData.add(tempMap);
		}
		String BillNo = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_TranNo);
		String OutBranchName = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_OutBranchName);
		OutWarehouseName = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_OutWarehouseName);
		OutWarehouseId = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_OutWarehouseId);
		String InBranchName = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_InBranchName);
		String InWarehouseName = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_InWarehouseName);
		String InWarehouseId = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_InWarehouseId);
		InBranchId =  BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_InBranchId);
		OutBranchId = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_OutBranchId);
		String TranDate = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_TranDate);
		String TranUserName = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_TranUserName);
		String TranUser = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_TranUser);
		String TranUserState = BusiUtil.getValue(tranDetailData, "TranUserState");
		String TranRemark = BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_TranRemark);
		// Formatted with MoneyDecimalDigits for editing.
		String OtherFee =  StringUtil.parseMoneyEdit(BusiUtil.getValue(tranDetailData, "OtherFee"),MoneyDecimalDigits);
		String AccountName = BusiUtil.getValue(tranDetailData, "AccountName");
		AccountId = BusiUtil.getValue(tranDetailData, "AccountId");
		
		FormEditText editBillNo = (FormEditText) findViewById(R.id.BillNo);
		FormEditText otherFeeEdit = (FormEditText) findViewById(R.id.otherAmt);
		editBillNo.setText(BillNo);  
		otherFeeEdit.setText(OtherFee);
		TextView txtBillNo = (TextView)findViewById(R.id.billNo_txt);
		txtBillNo.setText(BillNo);
		warehosueOut.setText(OutWarehouseId,BusiUtil.getNowVersionStr(OutBranchName,OutWarehouseName));
		warehosueIn.setText(InWarehouseId,BusiUtil.getNowVersionStr(InBranchName,InWarehouseName));
		
		// compareTo is a plain string comparison, so both dates need the same sortable format; a
		// date on or before the last balance date is cleared, and the required-date check in
		// saveService then makes the user choose a new one.
		if(LoginActivity.LastBalanceDate.compareTo(TranDate) >= 0){
			DropDownView TranDateObject = (DropDownView)findViewById(R.id.tranDate);
			TranDateObject.setText("");
		}else{
			DropDownView TranDateObject = (DropDownView)findViewById(R.id.tranDate);
			TranDateObject.setText(TranDate);
		}
		((DropDownView)findViewById(R.id.tranDate)).setShowHMS(true);
		// The source operator is kept only when TranUserState is "0"; otherwise the logged-in user
		// is filled in.
		if(TranUserState.equals("0"))
			operator.setText(TranUser,TranUserName);
		else
			operator.setText(UserLoginInfo.getInstances().getUserId(),UserLoginInfo.getInstances().getUserName());
		FormRemarkEditText remark = (FormRemarkEditText) findViewById(R.id.remark);
		remark.setText(TranRemark);
		mAccount.setText(AccountId,AccountName);
		
		showListView();
	}
	/**
	 * Clears rows before leaving for the transfer list; exitPage only reaches it when called with
	 * true.
	 */
	private void openTransferList() {
		listData.clear();
		Intent intent = new Intent();
		intent.setAction(WiseActions.TransferList_Action);
		startActivity(intent);
	}

	/**
	 * Shows an alert and returns false for an empty outgoing id, then an empty incoming id, then
	 * identical ids; the first failing check wins.
	 */
	private boolean validateWarehouses(String outId, String inId) {
		if (StringUtil.isStringEmpty(outId)) {
			alert("\u8bf7\u9009\u62e9\u51fa\u5e93\u4ed3\u5e93");
			return false;
		}
			
		if (StringUtil.isStringEmpty(inId)) {
			alert("\u8bf7\u9009\u62e9\u5165\u5e93\u4ed3\u5e93");
			return false;
		}
			
		if (outId.equals(inId)) {
			alert("\u51fa\u5e93\u4ed3\u5e93\u548c\u5165\u5e93\u4ed3\u5e93\u4e0d\u80fd\u76f8\u540c");
			return false;
		}
		return true;
	}
	/**
	 * Request codes: 0 barcode scan, 2 outgoing warehouse, 3 incoming warehouse, 5 product picker,
	 * 6 row edit, 7 operator, 21 serial selection for a scanned product, 100 settlement account. A
	 * result code of 221 is checked first and only redraws rows, whatever the request.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 221){
			showListView();
		}else if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String code = data.getStringExtra("SCAN_RESULT");
				if (StringUtil.isStringNotEmpty(code)) {
					try {
						// Looks up stock in the outgoing warehouse; the reply reaches
						// checkResultDataForScan through handle.
						saleStorageBusiness.queryMerchandiseByBarCode(
								code, OutWarehouseId, "1","","1","1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} 
		}else if (2 == requestCode) {
			if (data != null) {
				// The branch id is stored before fillDefaultOperator so its both-branches check
				// sees the new value.
				OutBranchId = data.getStringExtra("BranchId"); 
				if(StringUtil.isStringNotEmpty(InBranchId) && StringUtil.isStringNotEmpty(OutBranchId))
					fillDefaultOperator();
				OutWarehouseId=data.getStringExtra("Id");
				OutWarehouseName = data.getStringExtra("Name");
				String BranchName = data.getStringExtra("BranchName");
				String warehouseLabel = BusiUtil.getNowVersionStr(BranchName, OutWarehouseName);
				warehosueOut.setText(OutWarehouseId, warehouseLabel);
				try {
					// Re-requests defaults with both branch ids so handle can refresh the default
					// settlement account; the outgoing field is already filled, so default
					// warehouses are not reapplied.
					saleStorageBusiness.querySystemAllDefault(
							UserLoginInfo.getInstances().getBranchId(),
							InBranchId,OutBranchId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if (3 == requestCode) {
			if (data != null) {
				InBranchId = data.getStringExtra("BranchId"); 
				if(StringUtil.isStringNotEmpty(InBranchId) && StringUtil.isStringNotEmpty(OutBranchId))
					fillDefaultOperator();
				String Id = data.getStringExtra("Id");
				String BranchName = data.getStringExtra("BranchName");
				String Name = data.getStringExtra("Name");
				String warehouseLabel = BusiUtil.getNowVersionStr(BranchName, Name);
				warehosueIn.setText(Id, warehouseLabel);
				try {
					saleStorageBusiness.querySystemAllDefault(
							UserLoginInfo.getInstances().getBranchId(),
							InBranchId,OutBranchId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if (5 == requestCode) {
			// Result code 1 from the product picker only triggers a redraw of listData.
			if (resultCode == 1) {
				showListView();
			}
		}else if (6 == requestCode) {
			if (resultCode == 1) {
				showListView();
			}
		}else if (7 == requestCode) {
			if (data != null) {
				operator.setText(data.getStringExtra("Id"),
						data.getStringExtra("Name"));
			}
		}else if (21 == requestCode) {
			// Completes a scan of a serial-managed product: the chosen serials are stored into the
			// held scanResult, the product is added with a count equal to the number of serials,
			// and allSnMap records them only if the add passed the stock check.
			if (resultCode == 1) {
				if(data!=null){
					if(data.hasExtra("SNList")){
						String ProductSnList = data.getStringExtra("SNList"); 
						JSONArray ProductSnListArray = null;
						if(StringUtil.isStringNotEmpty(ProductSnList)){
							try {
								ProductSnListArray = new JSONArray(ProductSnList);
								scanResult.put("SNList", ProductSnListArray);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
		
						// An empty or missing list adds nothing and leaves scanResult in place.
						if(ProductSnListArray != null && ProductSnListArray.length() !=0){
							try {
								String ProductId = scanResult.getString("ProductId");
	
								boolean canAddSnData = addScannedProduct(scanResult,ProductSnListArray.length(),ProductId);
								if(canAddSnData){
									storeSnList(ProductSnListArray,ProductId);
								}
								// Cleared once handled so a later scan starts fresh.
								scanResult = null;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}else if (100 == requestCode) {
			if (data != null) {
				AccountId = data.getStringExtra("Id");
				String name = data.getStringExtra("Name");
				mAccount.setText(AccountId, name);
			}
		}
	}
	
	/**
	 * Appends the objects to allSnMap's list for ProductId, creating the map or the list when
	 * absent; a null or empty array changes nothing.
	 */
	private void storeSnList(JSONArray ProductSnList,String ProductId){
		if (ProductSnList != null && ProductSnList.length() != 0) {
			if(allSnMap == null)
				allSnMap = new HashMap<String, List<JSONObject>>();
			if(allSnMap.containsKey(ProductId)){
				List<JSONObject> mMap = allSnMap.get(ProductId);
				for(int i = 0; i<ProductSnList.length();i++){
					try { 
						mMap.add(ProductSnList.getJSONObject(i));
					} catch (JSONException e) { 
						e.printStackTrace();
					}
				}
				allSnMap.put(ProductId, mMap);
			}
			else{
				List<JSONObject> mMap = new ArrayList<JSONObject>();
				for(int i = 0; i<ProductSnList.length();i++){
					try {
						mMap.add(ProductSnList.getJSONObject(i)); 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(ProductId, mMap);
			}
		}
	}

	/**
	 * Sets the business date to now with time shown and requests the next bill number of the
	 * transfer type; the reply reaches initTranNo via handle.
	 */
	public void initField() {
		try {
			DropDownView TranDateObject = (DropDownView)findViewById(R.id.tranDate);
			TranDateObject.setText(CommonUtil.getNowTimeStr());
			TranDateObject.setShowHMS(true);
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			saleStorageBusiness.queryBillNoByType(
					CommonBusiness.SetType_Transfer, contactId, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bill number from the reply's data object into both the editable field and the
	 * read-only label.
	 */
	public void initTranNo(BusinessData data) throws JSONException {

		JSONObject billnoObj = data.getData().getJSONObject(
				BusinessData.PARAM_DATA);

		String billNoStr = billnoObj
				.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
		FormEditText billNo = (FormEditText) findViewById(R.id.BillNo);
		billNo.setText(billNoStr);
		TextView BillNo = (TextView) findViewById(R.id.billNo_txt);
		BillNo.setText(billNoStr);
	}

	
	/**
	 * Resets rows and the submit guard before closing.
	 */
	public void goBack() {
		listData.clear();
		isRequesting = false;
		finish();
	}

	/**
	 * Runs after a successful save: clears rows and serial records, sets the shared reload flag,
	 * and asks for the print setting of type "12"; the reply in handle decides between a print
	 * prompt and closing.
	 */
	public void backReload() {
		listData.clear();
		BaseListActivity.isRunReloadOnce = true;
		if(allSnMap != null)
			allSnMap.clear();
		try { 
			saleStorageBusiness.getSettingByUserIdAndType("12");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates the form, then asks for the account-set state again; the actual submit happens in
	 * getSOBState because saveRequested is already true. Any exception is only printed.
	 */
	public void saveService() {
		try {
			DropDownView tranDateView = (DropDownView) findViewById(R.id.tranDate);
			String tranDate = tranDateView.getText();

			FormEditText billNo = (FormEditText) findViewById(R.id.BillNo);
			String billNoStr = billNo.getText();
			
			FormEditText txtOtherFee = (FormEditText) findViewById(R.id.otherAmt);
			double otherFee = StringUtil.strToDouble(txtOtherFee.getText());
			
			// Each entry gives Validator.validatorData a tip, whether input is required, the value
			// and a field type.
			JSONArray validatorArray = new JSONArray();
			validatorArray.put(new JSONObject().put(Validator.Param_Tip, "\u5355\u53f7").put(
					Validator.Param_MustInput, true).put(Validator.Param_Value,
					billNoStr).put(Validator.Param_FieldType, 4));
			validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "\u4e1a\u52a1\u65e5\u671f")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, tranDate)
					.put(Validator.Param_FieldType, 2));
			
			// A settlement account is required only when the other fee is non-zero; a fee of 5 or
			// -5 adds the check.
			if (otherFee > 0 || otherFee < 0) {
				validatorArray.put(new JSONObject()
					.put(Validator.Param_Tip, "\u7ed3\u7b97\u8d26\u6237")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, mAccount.getText())
					.put(Validator.Param_FieldType, 2));
			}

			JSONObject resultJo = Validator.validatorData(validatorArray);
			if (!resultJo.getBoolean(Validator.Param_CanExecute)) {
				alert(resultJo.getString(Validator.Param_ErrorMsg));
			} else {
				// The serial count check runs only in copy mode, when TranId is set.
				if (StringUtil.isStringNotEmpty(TranId) && !checkSnCountMatch()) {
					alert("\u5546\u54c1\u5f00\u542f\u5e8f\u5217\u53f7\uff0c\u5219\u5546\u54c1\u6570\u91cf\u548c\u5e8f\u5217\u53f7\u6570\u91cf\u9700\u4e00\u81f4");
				} else if (!checkStockShortage()) {
					if (OweState != 0) {
						confirm("\u5546\u54c1\u5e93\u5b58\u4e0d\u8db3\uff0c\u7ee7\u7eed\u64cd\u4f5c\u5c06\u4f1a\u5bfc\u81f4\u8d1f\u5e93\u5b58", "\u786e\u5b9a", "\u53d6\u6d88",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										querySOBState();
									}
								}, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								});
					}

				} else {
					querySOBState();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Sums the base-unit quantity per product and compares it with the current stock
	private boolean checkStockShortage() {
		try {
			storeCheckArray = new JSONArray();
			int listSize = listData.size();
			for (int i = 0; i < listSize; i++) {
				Map<String, Object> map = listData.get(i);
				Double tranCount = StringUtil
						.strToDouble(map.get(TransferListDataAdapter.PARAM_TranCount).toString());

				// Ids are compared lowercased so case differences do not split one product into
				// two entries.
				String productId = map.get(SaleModifyDataAdapter.PARAM_ProductId).toString().toLowerCase();
				Double unitRatio = StringUtil
						.strToDouble(map.get(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio).toString());
				String ProductName = map.get(MerchandiseSaleSelectListAdapter.PARAM_ProductName).toString();
				Double curStoreCount = StringUtil
						.strToDouble(map.get(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount).toString());

				int j = 0, size = storeCheckArray.length();
				boolean flag = false;
				for (; j < size; j++) {
					JSONObject jo = storeCheckArray.getJSONObject(j);
					if (jo.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase().equals(productId)) {
						flag = true;
						Double summedCount = StringUtil.strToDouble(jo.getString(TransferListDataAdapter.PARAM_TranCount));
						storeCheckArray.getJSONObject(j).put(TransferListDataAdapter.PARAM_TranCount, summedCount + unitRatio * tranCount);
						break;
					}
				}
				if (!flag) {
					JSONObject jo = new JSONObject();
					jo.put(SaleModifyDataAdapter.PARAM_ProductName, ProductName);
					jo.put(TransferListDataAdapter.PARAM_TranCount, unitRatio * tranCount);
					jo.put(SaleModifyDataAdapter.PARAM_ProductId, productId);
					jo.put(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount, curStoreCount);
					storeCheckArray.put(jo);
				}
			}

			int j = 0, size = storeCheckArray.length();
			JSONObject jo = null;
			String productName = "";
			for (; j < size; j++) {
				jo = storeCheckArray.getJSONObject(j);
				String name = jo.getString(MerchandiseListAdapter.PARAM_ProductName);
				Double storeCount = StringUtil.strToDouble(jo
						.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount));
				Double summedCount = StringUtil.strToDouble(jo.getString(TransferListDataAdapter.PARAM_TranCount));
				// Names of every short product are joined with commas into one message.
				if (summedCount > storeCount) {
					if (!StringUtil.isStringEmpty(productName))
						productName = productName + "," + name;
					else
						productName = name;
				}

			}

			if (StringUtil.isStringNotEmpty(productName)) {
				// When negative stock is allowed the caller asks for confirmation instead of this
				// alert.
				if (OweState == 0) {
					alert("\u65b0\u589e\u8c03\u62e8\u5931\u8d25,{" + productName + "}\u5e93\u5b58\u4e0d\u8db3");
				}
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Returns false when a serial-managed row, with serials on and IsOpenIO 0, has no SNList or
	 * one whose length differs from TranCount, e.g. a count of 3 with 2 serials; an empty row list
	 * passes.
	 */
	private boolean checkSnCountMatch() {
		
		if (listData == null || listData.size() == 0) {
			return true;
		}
		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> map = listData.get(i);
			String SNMANAGE = map.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
			double TranCount = StringUtil.strToDouble(map.get(TransferListDataAdapter.PARAM_TranCount).toString()); 
			if (isOpenSn && IsOpenIO==0 && !"0".equals(SNMANAGE)) {
				if(!map.containsKey("SNList")){
					return false;
				}else{
					JSONArray snList = (JSONArray) map.get("SNList");
					int length = 0;
					if(snList != null)
						length = snList.length();
					// The int length is compared with the double count, so a fractional count such
					// as 2.5 never matches.
					if(length != TranCount){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Two roles keyed on saveRequested. During a save it checks canChangeStore and sends the
	 * transfer once, guarded by isRequesting. On load, state 0 binds the views only when
	 * canChangeStore() is false, state 2 alerts then closes, state 3 offers users with inventory
	 * permission a jump to the inventory-count list or else alerts and closes, and any other state
	 * binds the views.
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if (saveRequested) {
			if (canChangeStore(TransferAddActivity.this,true)) {
				String tranDate = ((DropDownView) findViewById(R.id.tranDate))
						.getText();
				String operatorId = ((DropDownView) findViewById(R.id.operator))
						.getSelectValue();
				String warehosueOutId = warehosueOut.getSelectValue();
				String warehosueInId = warehosueIn.getSelectValue();
				String remark = ((FormRemarkEditText) findViewById(R.id.remark))
						.getText();
				FormEditText billNo = (FormEditText) findViewById(R.id.BillNo);
				String billNoStr = billNo.getText();
				String userId = UserLoginInfo.getInstances().getUserId();
				String branchId = UserLoginInfo.getInstances().getBranchId();
				FormEditText otherAmtEdit = (FormEditText) findViewById(R.id.otherAmt);
				String otherAmt = otherAmtEdit.getText();
				int IsEdit = 0;
				// IsEdit is 1 whenever TranId is set, that is in copy mode or after a save.
				if (StringUtil.isStringNotEmpty(TranId)) {
					IsEdit = 1;
				} 
				if (!isRequesting) {
					isRequesting = true;
					saleStorageBusiness.saveTransfer(warehosueOutId,
							warehosueInId, billNoStr, tranDate, operatorId,
							userId, remark, branchId, listData, otherAmt,AccountId,IsEdit);
				} else {
					AndroidUtil.showToastMessage(TransferAddActivity.this,
							getResources().getString(R.string.same_submit_tip),
							Toast.LENGTH_LONG);
				}
			}
		} else {
			if (state == 0) {
				if (!canChangeStore())
					bindViews();
			} else if (state == 2) { 
				alert("\u5f53\u524d\u8d26\u5957\u4e3a\u5c01\u8d26\u72b6\u6001\uff0c\u4e0d\u80fd\u4f7f\u7528\u8be5\u529f\u80fd", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
			} else if (3 == state) {
				
				if(BusiUtil.getInventoryPerm()){
					confirm("\u76d8\u70b9\u5355\u5143\u9501\u5b9a\u4e86\u5e10\u5957\uff0c\u65e0\u6cd5\u8fdb\u884c\u8be5\u4e1a\u52a1\u64cd\u4f5c\uff0c\u8bf7\u5148\u89e3\u9501\u3002", "\u53bb\u89e3\u9501", "\u53d6\u6d88", 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									Intent intent = new Intent();
									intent.setAction(WiseActions.InventoryCountsList_Action);
									startActivity(intent);
									finish();
								}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0,int arg1) {
							finish();
						}
					});
				}else{
					alert("\u5f53\u524d\u8d26\u5957\u4e3a\u9501\u5b9a\u72b6\u6001\uff0c\u4e0d\u80fd\u8fdb\u884c\u8be5\u64cd\u4f5c",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,int arg1) {
									BaseActivity.baseAct.finish();
								}
							});
				}
			} else {
				bindViews();
			}
		}
	}
	
	/**
	 * Routes each successful business reply by action name; an unsuccessful reply releases
	 * isRequesting for the save and print-setting actions and shows the returned message in a
	 * dialog. JSON errors are only printed.
	 */
	public void handle(Object data, MessageType msgType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(busiData.getActionName())) {
						getSOBState(busiData);
					} else 
					if ("SystemConfig.SysConfig".equals(busiData
							.getActionName())) {
						JSONObject jo = busiData.getData();
						// A value of 1 also sets isAllowNegativeInventory; any non-zero value lets
						// checkStockShortage and checkStoreEnough continue on a shortage.
						OweState = jo.getJSONObject("Data").getInt("ConfigValue");
						if (jo.getJSONObject("Data").getInt("ConfigValue") == 1)
							isAllowNegativeInventory = true;
						else
							isAllowNegativeInventory = false;
					}
					
					if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName())){
						initTranNo(busiData);
					}else if("ACT_querySystemAllDefault".equals(busiData.getActionName())){
						JSONObject content = busiData.getData().getJSONObject("Data");
						if(content.has("DefaulstWarehouseList")){
							JSONArray warehosues = content.getJSONArray("DefaulstWarehouseList");
							// Defaults apply only when both warehouse fields are empty, and the
							// first default warehouse goes into both; validateWarehouses then
							// rejects adding products until the incoming warehouse is changed.
							if(StringUtil.isStringEmpty(warehosueIn.getText()) && StringUtil.isStringEmpty(warehosueOut.getText()) && warehosues.length()>0){
								OutWarehouseId = warehosues.getJSONObject(0).getString("WarehouseId");
								OutWarehouseName = warehosues.getJSONObject(0).getString("WarehouseName");
								warehosueOut.setText(OutWarehouseId,BusiUtil.getNowVersionStr(UserLoginInfo.getInstances().getBranchName(),OutWarehouseName));
								warehosueIn.setText(OutWarehouseId,BusiUtil.getNowVersionStr(UserLoginInfo.getInstances().getBranchName(),OutWarehouseName));
								fillDefaultOperator();
							}
							// Without any branch id, or without a default account in the reply,
							// the account is cleared.
							if(StringUtil.isStringNotEmpty(OutBranchId) || StringUtil.isStringNotEmpty(InBranchId) ){
								if(content.has("DefaulstAccountList")){
									JSONArray DefaulstAccountList = content.getJSONArray("DefaulstAccountList");
									if(DefaulstAccountList.length() > 0 ){
										AccountId = DefaulstAccountList.getJSONObject(0).getString("AccountId");
										mAccount.setText(AccountId,DefaulstAccountList.getJSONObject(0).getString("AccountName"));
									}else{
										AccountId = "";
										mAccount.setText(AccountId,"");
									}
								}else{
									AccountId = "";
									mAccount.setText(AccountId,"");
								}
							}else{
								AccountId = "";
								mAccount.setText(AccountId,"");
							}
						}
					} 
									
					if("ACT_Transfer_SaveTransfer".equals(busiData.getActionName())){
						
						JSONObject jo = busiData.getData();
						
						Toast toast = Toast.makeText(TransferAddActivity.this,
								jo.getString(BusinessData.RP_Message),	Toast.LENGTH_LONG);
						if(!(toast instanceof Toast)){
							toast.show();}else{VdsAgent.showToast(toast);}
						
						// The returned id replaces TranId so the print preview can open the saved
						// document.
						TranId = jo.getString("Data");
						
						backReload();
						// Reports result code 1 to the caller.
						setResult(1);
					}else if("ACT_SaleOder_isUserHasWarehousePerm".equals(busiData.getActionName())){
						JSONObject jo = busiData.getData();
						boolean cankeep = jo.getBoolean("Data");
						// A false Data value clears the operator selection.
						if (!cankeep) {
							operator.setText("", "");
						}
					}else if("ACT_Config_Sn".equals(busiData.getActionName())){
						JSONObject jo = busiData.getData();
						int config = jo.getJSONObject("Data").getInt("ConfigValue");
						// Values other than 0 and 1 leave isOpenSn unchanged.
						if (config == 0) {
							isOpenSn = false;
						}else if(config == 1){
							isOpenSn = true;
						}
					}else if("ACT_QueryMerchandiseByBarCode".equals(busiData.getActionName())){
						scanResultData = busiData.getData();
						checkResultDataForScan(scanResultData);
					}else if("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())){
						JSONObject jo = busiData.getData();
						JSONObject getSettingByUserIdAndTypeJO = jo.getJSONObject(BusinessData.PARAM_DATA);
						String IsNowPrint = "0";
						// Without stored settings printing stays off; with NowPrint "1" and print
						// permission the user may open the preview, and every other path closes
						// the screen.
						if (getSettingByUserIdAndTypeJO.getBoolean("HasData")) {
							IsNowPrint = getSettingByUserIdAndTypeJO.getJSONObject("SettingData").getString("NowPrint");
						}
						if ("1".equals(IsNowPrint)) {
							if(BusiUtil.getPermByMenuId(transferMenuId,BusiUtil.PERM_PRINT)){
								confirm("\u7acb\u5373\u6253\u5370\u8be5\u5355\u636e\u5417\uff1f", "\u786e\u5b9a", "\u53d6\u6d88",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,int arg1) {
										Intent intent = new Intent(TransferAddActivity.this, PrintPreviewActivity.class);
										intent.putExtra("classType",TransferDetailActivity.class.getName());
										intent.putExtra("BusiId", TranId);
										intent.putExtra("Type", "12");
										startActivity(intent);
										finish();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,int arg1) {
										finish();
									}
								});
							}else
								finish();
						} else {
							finish();
						}
					}
				} else {
					
					// Only these two actions hold isRequesting, so only they release it on
					// failure.
					if("ACT_Transfer_SaveTransfer".equals(busiData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(busiData.getActionName()))
						isRequesting = false;
					sendMessageToActivity(busiData.getData()
							.getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a barcode lookup reply: an unknown code produces a toast; a serial-managed product,
	 * with serials on and IsOpenIO 0, opens the serial picker with request 21 and the serials
	 * already used, while any other product is added with a count of one.
	 */
	public void checkResultDataForScan(JSONObject data) {
		try {
			scanResult = data.getJSONObject(BusinessData.PARAM_DATA);
			if (scanResult.getBoolean("HasData")) {
				String curStoreCount = scanResult.getString("CurStoreCount");
				snManage = scanResult.getInt("SNManage");
				productId = scanResult.getString("ProductId");
				if(isOpenSn && snManage != 0 && IsOpenIO==0){
					Intent intent = new Intent();
					intent.setAction(WiseActions.SelectSn_Action);
					intent.putExtra("CurStoreCount", curStoreCount);
					intent.putExtra("ProductId", productId);
					intent.putExtra("UnitName", scanResult.getString(SaleModifyDataAdapter.PARAM_UnitName));
					intent.putExtra("classType", "addSaleScanProduct");
					
					intent.putExtra("WarehouseId", warehosueOut.getSelectValue());
					
					// Serials recorded in allSnMap for this product go to the picker as already
					// selected elsewhere.
					JSONArray ProductSnListRemoved = SaleAddActivity.filterSn(productId, null);
					if(ProductSnListRemoved != null)
						intent.putExtra("OtherSelectedSn", ProductSnListRemoved.toString());
					
					// scanResult is kept until the picker returns to onActivityResult.
					startActivityForResult(intent, 21);
				}else{
					addScannedProduct(scanResult, 1, productId);
					scanResult = null;
				}
			} else {
				AndroidUtil.showToastMessage(this, "\u672a\u626b\u63cf\u5230\u5546\u54c1", Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds num units of a scanned product: an existing row with the same ProductId and UnitId gets
	 * its count increased, otherwise a new row is built from the scan data.
	 */
	public void addProductInforToListData(JSONObject scanResult, double num) {
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}
		try {
			String productId = scanResult.getString("ProductId");
			String unitId = scanResult.getString("UnitId");
			int productIndex = indexOfProduct(productId, unitId); 
			if (productIndex != -1) {
				Map<String, Object> map = listData.get(productIndex);
				double tranCount = StringUtil.strToDouble((String)map.get("TranCount"));
				tranCount = StringUtil.add(tranCount, num);
				map.put("TranCount", StringUtil.doubleToStringForCount(tranCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
				
				// Serials are appended only when the row's SNManage value equals the string "1"
				// and the row already has an SNList.
				if(map.get("SNManage").equals("1") &&map.containsKey("SNList")){
					JSONArray ProductSnList = scanResult.getJSONArray("SNList");
					JSONArray OldSnList = (JSONArray) map.get("SNList");
					for(int i = 0;i<ProductSnList.length();i++){
						OldSnList.put(ProductSnList.get(i));
					}
				}
			} else {
				Map<String, Object> map = new HashMap<String, Object>();
				snManage = scanResult.getInt("SNManage");
				String productCode = scanResult.getString("ProductCode");
				String isMain = BusiUtil.getValue(scanResult, "IsMain");
				String unitName = "";
				String unitRatio = "";
				// When IsMain is "0" the unit name and ratio come from curUnitName and
				// curUnitRatio, otherwise from the main UnitName and UnitRatio.
				if("0".equals(isMain)){
					unitName = scanResult.getString("curUnitName");
					unitRatio = scanResult.getString("curUnitRatio");
				}else{
					unitName = scanResult.getString("UnitName");
					unitRatio = scanResult.getString("UnitRatio");
				}
				String productName = scanResult.getString("ProductName");
				String isDecimal = scanResult.getString("IsDecimal");
				curStoreCount = scanResult.getString("CurStoreCount");
				
				map.put("UnitRatio", unitRatio);
				map.put("SNManage", snManage);
				map.put("ProductCode", productCode);
				map.put("ProductUnitName", unitName);
				map.put("ProductUnit", unitId);
				map.put("ProductName", productName);
				map.put(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount, curStoreCount);
				map.put("ProductId", productId);
				map.put("TranCount", StringUtil.doubleToStringForCount(num,UserLoginInfo.getInstances().getCountDecimalDigits()));
				map.put("IsDecimal", isDecimal);
				if(scanResult.has("SNList")) 
					map.put("SNList", scanResult.getJSONArray("SNList"));
				
				listData.add(map);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks num units of the scanned product against stock in base units: with a curUnitRatio of
	 * 12 and num 2, 24 is compared with CurStoreCount, and a ratio of "0" counts as 1. A shortage
	 * returns false after an alert only when OweState is 0; otherwise it warns, except for product
	 * type 2, and returns true. It reads the scanResult field, not a parameter.
	 */
	private boolean checkStoreEnough(double num) {
		String curStoreStr = BusiUtil.getValue(scanResult, MerchandiseListAdapter.PARAM_CurStoreCount);
		String unitRatioStr = BusiUtil.getValue(scanResult, "curUnitRatio");
		String unitRatioStr2 = "0".equals(unitRatioStr) ? "1" : unitRatioStr;
		Double unitRatio = StringUtil.strToDouble(unitRatioStr2);
		double realNum = unitRatio * num;
		if (StringUtil.strToDouble(curStoreStr) < realNum) {
			if (OweState == 0) {
				alert("\u5e93\u5b58\u4e0d\u8db3\uff0c\u65e0\u6cd5\u6dfb\u52a0\u626b\u63cf\u5546\u54c1");
				return false;
			}
			if (BusiUtil.getProductType() != 2)
				AndroidUtil.showToastMessage(this, "\u5e93\u5b58\u4e0d\u8db3\uff0c\u7ee7\u7eed\u8c03\u62e8\u5c06\u4f1a\u5bfc\u81f4\u8d1f\u5e93\u5b58", Toast.LENGTH_LONG);
		}
		return true;
	}
	
	/**
	 * Adds a scanned product after a stock check and redraws; returns false, without redrawing,
	 * when stock blocks it.
	 */
	private boolean addScannedProduct(JSONObject singleProductData, int num,
			String productId) {
		if (listData == null || listData.size() == 0) {
			if (checkStoreEnough(num)) {
				addProductInforToListData(singleProductData, num);
			}else
				return false;
		} else {
			String unitId = "";
			try {
				unitId = singleProductData.getString("UnitId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			int i = 0, size = listData.size();
			boolean hasProduct = false;
			for (; i < size; i++) {
				String proId = listData.get(i).get("ProductId").toString();
				String rowUnitId = listData.get(i).get("ProductUnit").toString();
				if (proId.equals(productId) && unitId.equals(rowUnitId)) {
					hasProduct = true;
					break;
				}
			}
			if (hasProduct) {
				Map<String, Object> map = listData.get(i);
				double tranCount = StringUtil.strToDouble(map.get("TranCount")
						.toString())
						+ num;
				// The new total, not the increment, is checked: an existing 3 plus 2 scanned
				// checks 5.
				if(!checkStoreEnough(tranCount)) {
					return false;
				} else {
					listData.get(i).put(
							"TranCount",
							StringUtil.doubleToStringForCount(tranCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
					
					String SNMANAGE = map.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
					// Serials are merged only for serial-managed rows while serials are on and
					// IsOpenIO is 0.
					if(isOpenSn && IsOpenIO==0 && !SNMANAGE.equals("0")){
						JSONArray formatProductSnLit = mergeSnList(singleProductData,map);
						listData.get(i).put("SNList", formatProductSnLit);
					}
				}
			} else {
				if (!checkStoreEnough(num))
					return false;
				else
					addProductInforToListData(singleProductData, num);
			}
		}
		// Only successful adds reach the redraw.
		showListView();
		
		return true;
	}
	/**
	 * Returns the row's existing SNList array, so appends change the row in place, or a new one,
	 * with the scanned serials added; duplicates are not removed.
	 */
	private JSONArray mergeSnList(JSONObject singleProductData,Map<String, Object> map){
		
		JSONArray formatProductSnLit = null;
		
		if(map.containsKey("SNList")){
			formatProductSnLit = (JSONArray) map.get("SNList");
			
			if(formatProductSnLit == null)
				formatProductSnLit = new JSONArray();
		}
		else{
			formatProductSnLit = new JSONArray();
		}
		
		if(singleProductData.has("SNList")){
			try {
				JSONArray SNList = singleProductData.getJSONArray("SNList");
				if(SNList != null){
					for(int i =0;i<SNList.length();i++){
						formatProductSnLit.put(SNList.get(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		return formatProductSnLit;
	}
	
	/**
	 * Adds the scanned product with a count equal to the number of picked serials when stock
	 * covers them or OweState is 1, then tags each picked serial with selectedPosition and moves
	 * it to the shared selected list. An empty pick shows an alert; a null pick does nothing.
	 */
	public void AddProductAndSnData() throws JSONException {
		if (perSelectedSerialIds != null && perSelectedSerialIds.size() != 0) {
			double SnCount = perSelectedSerialIds.size();
			curStoreCount = scanResultData.getJSONObject(BusinessData.PARAM_DATA).getString("CurStoreCount");
			double curStoreCount = StringUtil.strToDouble(this.curStoreCount);
			if (curStoreCount >= SnCount || (curStoreCount < SnCount && OweState == 1)) {
				addProductInforToListData(
						scanResultData.getJSONObject(BusinessData.PARAM_DATA),
						SnCount);
				// Cleared so the same lookup cannot be added twice.
				scanResultData = null;
				showListView();
				if (BaseListActivity.selectedSerialIdList == null) {
					BaseListActivity.selectedSerialIdList = new ArrayList<Map<String, Object>>();
				}
				if(isOpenSn){
					for (int i = 0; i < BaseListActivity.perSelectedSerialIds.size(); i++) {
						Map<String, Object> info = BaseListActivity.perSelectedSerialIds.get(i);
						info.put("Position", selectedPosition);
						BaseListActivity.selectedSerialIdList.add(info);
					}
					perSelectedSerialIds = null;
				}
			}
		}else if(perSelectedSerialIds != null && perSelectedSerialIds.size() == 0){
			alert("\u60a8\u672a\u6dfb\u52a0\u5e8f\u5217\u53f7\uff0c\u6dfb\u52a0\u5546\u54c1\u4e0d\u6210\u529f");
		}
	}


	/**
	 * Shows the rows, count label and save button when listData has rows and hides them otherwise;
	 * the first time rows appear it also collapses the base info. In copy mode with skipped
	 * disabled products it repeats its toast on every call.
	 */
	public void showListView() {
		
		if (listData.size() > 0) {
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			renderListView();
			if (!isShowRecord) {
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
				warehosueOut.setFirstLineVisiable(true);
				findViewById(R.id.base_info).setVisibility(View.GONE);
				isShowRecord=true;
			}
	
			TextView tvProductCount=(TextView)findViewById(R.id.txt_product_tip);
			// Counts rows, not quantities: two rows of one product in different units count as
			// two.
			tvProductCount.setText("\u5df2\u9009"+listData.size()+"\u79cd");
			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			titleBar.setBtnRightFirst(true);
		} else {
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			TextView tvProductCount=(TextView)findViewById(R.id.txt_product_tip);
			tvProductCount.setText("");
			findViewById(R.id.has_product_line).setVisibility(View.GONE);
			titleBar.setBtnRightFirst(false);
		}
		if(StringUtil.isStringNotEmpty(TranId) && hasDisabledProduct){
			AndroidUtil.showToastMessage(this, "\u5df2\u4e3a\u60a8\u8fc7\u6ee4\u539f\u5355\u636e\u4e2d\u505c\u7528\u7684\u5546\u54c1\u3002", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Rebuilds every row view from listData, so the positions captured by the listeners match the
	 * list until the next change, after which this runs again.
	 */
	private void renderListView() {
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.listView);
		mLayout.removeAllViews();
		int size = listData.size();
		double totalProductCount = 0;
		for (int i = 0; i < size; i++) {
			View view = getLayoutInflater()
					.inflate(R.layout.tran_product_list_item, null);

			final Map<String, Object> item = listData.get(i);
			final int position = i;
			if(i==0){
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			}
			else{
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			if(StringUtil.isStringNotEmpty(String.valueOf(item.get("TranRemark")))){
				view.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			}
			TextView name = (TextView) view.findViewById(R.id.productName);
			String productForm = "";
			String productSpecs = "";
			
			if(item.containsKey("ProductForm"))
				productForm = item.get("ProductForm").toString();
			
			if(item.containsKey("PropertyList"))
				productSpecs = BusiUtil.formatPropertyList(item.get("PropertyList").toString());
			
			// Product type 2 never shows specs.
			if(BusiUtil.getProductType() == 2){
				productSpecs = "";
			}
			name.setText(String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductName))+
					(StringUtil.isStringEmpty(productForm) ? "" : "/"+productForm) +
					(StringUtil.isStringEmpty(productSpecs) ? "" : "/"+productSpecs));

			double tranCount = BusiUtil.getValueFromMap(item,"TranCount",0.0); 
			String tranCountUnitCount = StringUtil.getCountByUnit(tranCount,
					item.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(),
					UserLoginInfo.getInstances().getCountDecimalDigits()); 
			
			// Adds raw counts whatever the unit, so 2 boxes and 3 pieces total 5.
			totalProductCount += tranCount;
			
			String tranCountUnit;
			if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName)){
				tranCountUnit = item.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
			}else{
				if(item.containsKey("UnitName"))
					tranCountUnit = item.get("UnitName").toString();
				else
					tranCountUnit = "";
			}
		
			TextView tranCountView = (TextView) view.findViewById(R.id.count);
			tranCountView.setText(tranCountUnitCount+StringUtil.replaceNullStr(tranCountUnit));
			final String productId = item.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			
			view.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("UnitRatio", BusiUtil.getValueFromMap(item, "UnitRatio"));
					intent.putExtra("OweState", OweState);
					intent.putExtra("ProductId", productId);
					intent.putExtra("TranCount", item.get("TranCount").toString());
					intent.putExtra("UnitId", item.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
					String ProductUnitName = "";
					if(item.containsKey("TranRemark"))
						intent.putExtra("TranRemark", item.get("TranRemark").toString());
					if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName))
						ProductUnitName = item.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
					else if(item.containsKey("UnitName"))
						ProductUnitName = item.get("UnitName").toString();	
					intent.putExtra("UnitName",ProductUnitName);
					intent.putExtra("WarehouseId", OutWarehouseId);
					intent.putExtra("WarehouseName", OutWarehouseName);
					intent.putExtra("IsDecimal", item.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
					intent.putExtra("Position",position);
					
					// Current serials go to the editor only for serial-managed rows while serials
					// are on.
					if(isOpenSn && !item.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("0")){
						if(item.containsKey("SNList")){
							JSONArray SnList = (JSONArray) item.get("SNList");
							if(SnList!=null)
								intent.putExtra("SNList", SnList.toString());
						}
					}
					intent.setAction(WiseActions.TransferProductEdit_Action);
					startActivityForResult(intent, 6);
				}

			});

			view.findViewById(R.id.item_main).setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					confirm("\u786e\u5b9a\u8981\u5220\u9664\u8be5\u5546\u54c1\u4e48\uff1f", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									// Serials are released from allSnMap before the row goes,
									// since removeSnOfRow reads the row at that position.
									if(isOpenSn && !item.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("0")){
										removeSnOfRow(position);
									}
									// Removing shifts later rows down; the redraw that follows
									// rebinds their positions.
									listData.remove(position);
									showListView();
								}
							});
					return true;
				}
			});
			mLayout.addView(view);
		}
		FormEditText totalCountEdit = (FormEditText) findViewById(R.id.total_product_count);
		totalCountEdit.setText(StringUtil.formatCount(totalProductCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
	}

	/**
	 * For every serial in the row's SNList that is recorded in allSnMap under the same product,
	 * removes it through SaleAddActivity.removeSnFromAllSnMap.
	 */
	private void removeSnOfRow(int Position){
		Map<String, Object> item = listData.get(Position);
		String ProductId = item.get("ProductId").toString();
		if(item.containsKey("SNList")){
			JSONArray SnList = (JSONArray) item.get("SNList");
			if(SnList!=null){
				for(int m= 0 ; m < SnList.length();m++){
					try {
						String SerialId = SnList.getJSONObject(m).getString("SerialId");
						boolean hasSn = false;
						if(allSnMap != null && allSnMap.containsKey(ProductId)){
							List<JSONObject> ProductSnList = allSnMap.get(ProductId);
							for(int k = 0;k<ProductSnList.size();k++){
								if(ProductSnList.get(k).getString("SerialId").equals(SerialId)){
									hasSn = true;
									break;
								}
							}
						}
						if(hasSn)
							SaleAddActivity.removeSnFromAllSnMap(ProductId,SerialId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	/**
	 * Adjusts serial tags after the row at Position is removed: entries at that position are
	 * dropped and later ones shift down by one, so tags 0, 2 and 3 with Position 2 become 0 and 2.
	 */
	public void updateSnPosition(int Position){
		if(selectedSerialIdList != null && selectedSerialIdList.size() != 0){
				List<Map<String, Object>> newselectedSerialIdList = new ArrayList<Map<String, Object>>();
				for(int j=0;j<selectedSerialIdList.size();j++){
					Map<String, Object> SerialIdList = selectedSerialIdList.get(j);
					int currentPosition = StringUtil.StringToInt(SerialIdList.get("Position").toString());
				  	if(currentPosition > Position){
				  		currentPosition--;
				  		SerialIdList.put("Position", currentPosition);
				  		newselectedSerialIdList.add(SerialIdList);
				  	}else if(currentPosition < Position){
				  		newselectedSerialIdList.add(SerialIdList);
				  	}
				}
			selectedSerialIdList = newselectedSerialIdList;
		}
	}
	
	/**
	 * Back goes through exitPage so unsaved rows prompt for confirmation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitPage(false);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	/**
	 * An empty form closes at once; otherwise the user confirms, and leaving clears the rows and
	 * all serial state, including the selected lists and allSnMap.
	 */
	private void exitPage(final boolean goTransferList) {
		if(listData.size()<=0){
			finish();
			listData.clear();
		}else
		confirm("\u60a8\u7684\u6570\u636e\u672a\u4fdd\u5b58\uff0c\u786e\u5b9a\u79bb\u5f00?", "\u786e\u5b9a", "\u53d6\u6d88", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0,
										int arg1) {
						if (goTransferList) {
							openTransferList();
						} else {
							listData.clear();
							finish();
							selectedSerialIdList = null;
							perSelectedSerialIds = null;
							allSnMap=null;
						}
					}
				},
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface arg0,int arg1) {

					}
				});
	}
	
	/**
	 * Builds the minus or plus handler for the amount field of row tag. Minus only lowers values
	 * above 1, so 2 gives 1.0 and 1 stays 1; plus adds 1; an empty or unparseable amount becomes
	 * "0".
	 */
	public OnClickListener addOnClickListener(final String action,final int tag) {
		final EditText edit = (EditText) itemViews.get(tag).findViewById(R.id.amount);
		return new OnClickListener() {
			public void onClick(View v) {
				if (action.equals("short_btn")) {
					String text = edit.getText().toString();
					try {
						if (StringUtil.isStringEmpty(text)) {
							edit.setText("0");
						} else if (Double.parseDouble(text) > 1) {
							// Double concatenation yields text such as "1.0".
							edit.setText((Double.parseDouble(text) - 1) + "");
						}
					} catch (Exception e) {
						edit.setText("0");
					}
				} else if (action.equals("plus_btn")) {
					String text = edit.getText().toString();
					try {
						if (StringUtil.isStringEmpty(text)) {
							edit.setText("0");
						} else {
							edit.setText((Double.parseDouble(text) + 1) + "");
						}
					} catch (Exception e) {
						edit.setText("0");
					}
				}
			}
		};
	}

	/**
	 * Shows the quantity and serial buttons of row tag for the current snManage: 0 shows only the
	 * quantity controls, 1 only the required-serial button with the amount locked, 2 both with the
	 * optional-serial button. The serial buttons open the picker for that row with its position.
	 */
	public void setSnUIAndData(final int tag) {
		View view = itemViews.get(tag);
		Button subBtn = (Button) view.findViewById(R.id.short_btn);
		Button addBtn = (Button) view.findViewById(R.id.plus_btn);
		final EditText edit = (EditText) view.findViewById(R.id.amount);
		Button btnSelectSN = (Button) view.findViewById(R.id.select_sn_btn);
		Button btnMustSelectSN = (Button) view
				.findViewById(R.id.must_select_sn_btn); 
		if (!isOpenSn) {
			btnSelectSN.setVisibility(View.GONE);
			btnMustSelectSN.setVisibility(View.GONE);
		} else {
			btnSelectSN.setVisibility(View.VISIBLE);
			btnMustSelectSN.setVisibility(View.VISIBLE);

			// Any other snManage leaves both serial buttons visible.
			switch (snManage) {
				case 0:
					btnSelectSN.setVisibility(View.GONE);
					btnMustSelectSN.setVisibility(View.GONE);
					subBtn.setVisibility(View.VISIBLE);
					edit.setFocusable(true);
					addBtn.setVisibility(View.VISIBLE);
					break;
				case 1:
					btnSelectSN.setVisibility(View.GONE);
					btnMustSelectSN.setVisibility(View.VISIBLE);
					subBtn.setVisibility(View.GONE);
					edit.setFocusable(false);
					addBtn.setVisibility(View.GONE);
					break;
				case 2:
					btnSelectSN.setVisibility(View.VISIBLE);
					btnMustSelectSN.setVisibility(View.GONE);
					subBtn.setVisibility(View.VISIBLE);
					addBtn.setVisibility(View.VISIBLE);
					edit.setFocusable(true); 
					break;
			}

			btnSelectSN.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					isAddSn = true;
					Intent intent = new Intent(BaseActivity.baseAct, SNSelectListActivity.class);
					selectedPosition = tag;
					snManage = StringUtil.StringToInt(listData.get(tag).get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString());
					// Only the optional-serial button sends the current amount as count.
					intent.putExtra("count", edit.getText().toString());
					intent.putExtra("ProductId", listData.get(tag).get(MerchandiseSaleSelectListAdapter.PARAM_ProductId)+"");
					intent.putExtra("snManage", snManage);
		
					intent.putExtra("classType", "addSale");
					intent.putExtra("Position", selectedPosition);
					
					BaseActivity.baseAct.startActivity(intent);
				}
			});

			btnMustSelectSN.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					isAddSn = true;
					selectedPosition = tag;
					snManage = StringUtil.StringToInt(listData.get(tag).get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString());
					Intent intent = new Intent(BaseActivity.baseAct, SNSelectListActivity.class);
					intent.putExtra("ProductId", listData.get(tag).get(MerchandiseSaleSelectListAdapter.PARAM_ProductId)+"");
					intent.putExtra("snManage", snManage);
					intent.putExtra("classType", "addSale");
					intent.putExtra("Position", selectedPosition);
					
					BaseActivity.baseAct.startActivity(intent);
				}
			});
		}

	}

	/**
	 * Applies the picker's pending serials to row selectedPosition: in mode 2 more serials than
	 * the amount are refused; otherwise this product's entries at this position are replaced by
	 * the pending ones, tagged with the position. Both paths then request the system config again.
	 */
	public void submitData() {
		View view = itemViews.get(selectedPosition);

		EditText edit = (EditText) view.findViewById(R.id.amount);
		TextView curStoreCountTextView = (TextView) view.findViewById(R.id.curStoreCount);
		productId = listData.get(selectedPosition).get(SaleModifyDataAdapter.PARAM_ProductId).toString();
		curStoreCount = curStoreCountTextView.getText().toString();

		snManage = StringUtil.StringToInt(listData.get(selectedPosition).get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString());
		if (isOpenSn && perSelectedSerialIds != null) {
			// Example: an amount of 2 with 3 picked serials is refused.
			if(snManage == 2 && StringUtil.StringToInt(edit.getText().toString()) < perSelectedSerialIds.size()){
				alert("\u5e8f\u5217\u53f7\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7\u5546\u54c1\u6570\u91cf");
			}else{	
				if (selectedSerialIdList == null) {
					selectedSerialIdList = new ArrayList<Map<String, Object>>();
				}
				List<Map<String, Object>> newselectedSerialIdList = new ArrayList<Map<String, Object>>();
				if (selectedSerialIdList.size() != 0) {
					for (int j = 0, ListSize = selectedSerialIdList.size(); j < ListSize; j++) {
						int position = StringUtil.StringToInt(selectedSerialIdList.get(j).get("Position").toString());
						if (!selectedSerialIdList.get(j).get("ProductId").equals(productId)) {
							newselectedSerialIdList.add(selectedSerialIdList.get(j));
						}
						else if (selectedSerialIdList.get(j).get("ProductId").equals(productId) && position != selectedPosition) {
							newselectedSerialIdList.add(selectedSerialIdList.get(j));
						}
					}
				}
				if (perSelectedSerialIds.size() != 0) {
					// Pending serials are kept only when they belong to this row's product, judged
					// from the first entry.
					if (perSelectedSerialIds.get(0).get("ProductId").equals(productId)) {
						for (int k = 0; k < perSelectedSerialIds.size(); k++) {
							perSelectedSerialIds.get(k).put("Position", selectedPosition);
							newselectedSerialIdList.add(perSelectedSerialIds.get(k));
						}
					}
				}
				selectedSerialIdList = newselectedSerialIdList;
				perSelectedSerialIds = null;
				
				SettingBusiness setBusi = new SettingBusiness(this);
				try {
					setBusi.querySysConfig(UserLoginInfo.getInstances().getContactId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			SettingBusiness setBusi = new SettingBusiness(this);
			try {
				setBusi.querySysConfig(UserLoginInfo.getInstances().getContactId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Toggles the detail panel of row selectedPosition, collapsing any other open panel first so
	 * at most one stays open; tapping the open row closes it.
	 */
	public void productItemOnClickListener() {
		View view = itemViews.get(selectedPosition);
		final ImageView producttItem = (ImageView) view
				.findViewById(R.id.arrow_icon);
		final LinearLayout info = (LinearLayout) view
				.findViewById(R.id.more_info);
		final EditText amount = (EditText) view.findViewById(R.id.amount);

		if (preItemMain != null && !preItemMain.equals(view)) {
			final ImageView producttItem1 = (ImageView) preItemMain
					.findViewById(R.id.arrow_icon);
			LinearLayout info1 = (LinearLayout) preItemMain
					.findViewById(R.id.more_info);
			info1.setVisibility(View.GONE);
			producttItem1
					.setImageResource(R.drawable.list_item_arrow_black_up);
		} else if (preItemMain != null && preItemMain.equals(view)) {
			info.setVisibility(View.GONE);
			producttItem.setImageResource(R.drawable.list_item_arrow_black_down);
			preItemMain = null;
			return;
		}
		if (info.getVisibility() == View.GONE) {
			info.setVisibility(View.VISIBLE);
			producttItem.setImageResource(R.drawable.list_item_arrow_black_up);
			preItemMain = view;
			amount.requestFocus();
		}
	}

	/**
	 * Fills in the current user only when no operator is selected, so a chosen operator survives
	 * warehouse changes.
	 */
	private void fillDefaultOperator() {
		String tempOperator = UserLoginInfo.getInstances().getUserName();
		if(StringUtil.isStringEmpty(operator.getSelectValue()))
			operator.setText(UserLoginInfo.getInstances().getUserId(),
				tempOperator);
	}
	/**
	 * Adding or scanning products requires two different warehouses, and picking an operator
	 * requires both branch ids.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.add_product:
			if(validateWarehouses(warehosueOut.getSelectValue(),warehosueIn.getSelectValue())){
				intent = new Intent();
				intent.setAction(WiseActions.MerchandiseTransferSelectList_Action);
				intent.putExtra("product_state", "1");
				intent.putExtra("OweState", OweState);
				intent.putExtra("WarehouseId", warehosueOut.getSelectValue());
				startActivityForResult(intent, 5);
			}
			break;
		case R.id.code_btn:
			if(validateWarehouses(warehosueOut.getSelectValue(),warehosueIn.getSelectValue())){
				intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "\u8bf7\u626b\u63cf\u5546\u54c1 \u6761\u5f62\u7801/\u5546\u54c1\u7f16\u53f7");
				intent.putExtra("class", TransferAddActivity.class.getName());
				intent.putExtra("WarehouseId", OutWarehouseId);
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.account:
			 intent = new Intent();
			 intent.putExtra("SelectedId",AccountId);
			 intent.putExtra("SelectType", "1");
			 intent.putExtra("OutBranchId", OutBranchId);
			 intent.putExtra("ShowPayAccount", false);
			 intent.putExtra("InBranchId", InBranchId);
			 intent.putExtra("ActionType", "2");
			 intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			 startActivityForResult(intent, 100);
			break;
		case R.id.operator:
			if(!StringUtil.isStringEmpty(InBranchId) && !StringUtil.isStringEmpty(OutBranchId)){
				intent = new Intent();
				String operatId = operator.getSelectValue();
				if(StringUtil.isStringEmpty(operatId))
					operatId = UserLoginInfo.getInstances().getUserId();
				intent.putExtra("SelectedId", operatId);
				intent.putExtra("ActionType", "3");
				
				intent.putExtra("SelectType", "1");
				
				intent.putExtra("WarehouseId", OutWarehouseId);
				intent.putExtra("InWarehouseId",warehosueIn.getSelectValue());
				intent.putExtra("VerifyWarehousePerm", operator.getVerifyWarehousePerm());
				// A system-branch user transferring within one branch also passes that branch as
				// SelectBranchId.
				if(UserLoginInfo.getInstances().getIsSysBranch() && InBranchId.equals(OutBranchId))
					intent.putExtra("SelectBranchId", InBranchId);
				intent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
		        intent.setAction(WiseActions.CommonHasHeadSelect_Action);
		        startActivityForResult(intent, 7);
			}else{
				AndroidUtil.showToastMessage(this, "\u8bf7\u5148\u9009\u62e9\u51fa\u5e93\u4ed3\u5e93\u548c\u5165\u5e93\u4ed3\u5e93", Toast.LENGTH_LONG);
			}
				
			break;
		case R.id.show_base_data:
			// Reveals the base info collapsed by showListView and makes both warehouse fields
			// unclickable.
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			warehosueOut.setDisable(false);
			warehosueOut.setClickable(false);
			warehosueIn.setDisable(false);
			warehosueIn.setClickable(false);
			billNo.setState(false, false);
			billNo.setVisibility(View.VISIBLE);
			findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
			findViewById(R.id.base_info).setVisibility(View.VISIBLE);
			break;
		case R.id.warehouse_out:
			intent = new Intent();
			intent.putExtra("SelectedId", warehosueOut.getSelectValue());
			intent.putExtra("ActionType", "1");
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(intent, 2);
			break;
		case R.id.warehouse_in:
			intent = new Intent();
			intent.putExtra("SelectedId", warehosueIn.getSelectValue());
			intent.putExtra("ActionType", "1");
			intent.putExtra("IsTransferInWarehouse", true);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(intent, 3);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Listens to the accelerometer while the screen is shown; onStop removes the listener.
	 */
	protected void onResume() {
		super.onResume();
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	/**
	 * Opens the help page for copy mode when TranId is set, otherwise for a new transfer.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if (StringUtil.isStringNotEmpty(TranId)) {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Transfer_Copy);
		} else {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Transfer_Add);
		}
		startActivity(intent);
	}
}
