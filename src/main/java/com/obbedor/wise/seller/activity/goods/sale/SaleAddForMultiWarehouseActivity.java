package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener{
	private final String activityTag = "IsOpenSendKey";
	private FormEditText amountInput = null;
	private FormEditText receiveAmtEdit = null;
	private FormEditText otherAmtView = null;
	private DropDownView accountDropDown = null;
	private DropDownView saleUserDropDown = null;
	private DropDownView sendTypeDropDown = null;
	private DropDownView warehouseDropDown;
	private FormCanEditSaleSpinner clientSpinner = null;
	private FormEditText billNoView = null;
	private SelectPaymentPopup paymentPopup;

	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	boolean isFirstLoad = true;
	boolean isCanEdit = true;
	String searchKey = "";
	boolean isScanning = false;
	String billState = "0";
	AutoCompleteTextView searchInput = null;
	JSONObject saleData = null;
	Timer timer = new Timer();
	/**
	 * The timer fires on a background thread, so the network check is posted to the UI thread
	 * before its task is started.
	 */
	TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CheckNetTask().execute(new String[]{""});
				}
			});
		}
	};

	private String saleTypeSaveKey = "saletypesavekey";
	private String discountTypeSaveKey = "discounttypesavekey";
	private String clientMenuId = "120101";

	private String clientId = "";
	private String clientName = "";
	private String afterTaxAmount = "";
	private String selectedValueE = "";
	private BusiContinueScanProductDialog continueScanDialog = null;
	private JSONObject barCodeData = null;
	private String accountId = "";
	private String accountType = "";
	private String clientId2 = "";
	private String branchName = "";
	private String saleId = "";
	private boolean isShowProductPrice = true;
	private boolean isShowCostPrice = true;
	private JSONObject currentProduct = null;
	private String clientName2 = "";
	private String clientRank = "";
	private String arrearsAmt = "0";
	private boolean isSnOpen = false;
	private boolean isTaxRateOpen = false;
	private boolean isCheckSalePrice = true;
	private String warehouseId = "";
	private boolean isAutoCompleteReceAmt = true;
	private boolean isFirstResume = true;
	private boolean isFromOrder = false;
	private int selectedProductIndex = 0;
	private String warehouseName = "";
	private String sendAddress = "";
	private SharedPreferences payRecordPrefs = null;
	private SalePayBusiness salePayBusiness = null;
	private boolean isSaving = false;
	private boolean isSynced = false;
	private String receiverName = "";
	private String receiverPhone = "";
	private String snProductId;
	private String snWarehouseId;
	private String sourceBillId;
	private String sourceBillNo;
	private String taxRate = "";
	private String remark = "";
	private boolean isRealTimeIO = false;
	private boolean hasWarehouseLoaded = false;
	private JSONArray warehouseArray;
	private int pageIndex = 1;
	private int totalCount = 0;
	private boolean isSendOpen = false;
	private boolean isSendChecked = false;
	private int snCount = 0;
	private boolean canEditPrice = true;
	private boolean canEditDiscount = true;
	private boolean isPriceChanged = false;
	private int decimalDigits;
	private boolean isWarehouseChanged = false;
	private boolean isShowSaleUser = true;
	private boolean isShowAccount = true;
	/**
	 * Read once, when the activity object is constructed.
	 */
	private boolean isOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
	

	private int payModeIndex = 0;
	
	Dialog dialog = null;

	/**
	 * Static, so the detail list is shared by all instances and outlives the activity. The static
	 * helpers above read and write it.
	 */
	static public List<Map<String ,Object>> listData = new ArrayList<Map<String ,Object>>();
	
	private double discountAmount = 0;

	private TitleBarView titleBar = null;
	private JSONArray snListArray = null;
	private boolean hasDeletedProduct = false;
	private JSONObject orderFormData = null;
	private int emptyWarehouseCount = 0;

	private List<Double> originalCounts;
	private Map<String, Double> curStoreCounts = new HashMap<String, Double>();
	private boolean isClientChanged = false;
	
	public static String taxRateStr = "";

	private boolean isPointEnabled = false;
	
	private double discountRate;
	private double discountMoney;
	private boolean isDiscountAmountMode = true;
	private boolean discountEnabled = false;
	private boolean isDiscountEditing = false;
	private boolean isDiscountListening = false;

	private boolean isBackCalculated = false;
	
	/**
	 * Only what == 10 is handled, and it is ignored while the help page is open. This handler is
	 * passed to the sensor listener created in onCreate.
	 */
	Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if(!IsOpenHelpPage)
						sharkAction();
					break;
			}
			
		}
		
	};
	
	/**
	 * Merges a product into the shared list. A matching row has its count added and its amounts
	 * recomputed; the other fields of data are dropped. For example, count 2 + 3 = 5 at price
	 * 10.00 and a rate of 13 gives SaleAmt 50.00, TaxAmt 6.50 and AfterTaxAmt 56.50. With no
	 * match, the caller's map itself becomes the new row.
	 */
	public static void addProductInforToListData(Map<String,Object> data)
	{
		if(listData==null) listData = new ArrayList<Map<String,Object>>();
		// SalePrice must be present in data. An empty price is treated as 0.00 for matching and
		// for the amounts.
		String salePrice = data.get("SalePrice").toString();
		double saleCount = StringUtil.strToDouble((String)data.get("SaleCount"));
		if(StringUtil.isStringEmpty(salePrice)) salePrice = "0.00";
		
		int index = findProductIndex((String)data.get("ProductId"), (String)data.get("ProductUnit"), salePrice,(String)data.get("WarehouseId"));
		if(index != -1)
		{
			Map<String , Object> listItem = listData.get(index);
			double cnt = StringUtil.strToDouble((String)listItem.get("SaleCount"));
			cnt = StringUtil.add(cnt, saleCount);
			listItem.put("SaleCount", StringUtil.doubleToStringForCount(cnt, UserLoginInfo.getInstances().getCountDecimalDigits()));
			double amt = StringUtil.mul(cnt, StringUtil.strToDouble(salePrice));
			// Merged amounts use defaultSaleTaxRate. Assigning it here also changes the static
			// value that later findProductIndex calls compare against.
			taxRateStr = defaultSaleTaxRate;
			double taxAmt = StringUtil.mul(amt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
			listItem.put("TaxAmt", StringUtil.parseMoneyEdit("" + taxAmt, BaseActivity.MoneyDecimalDigits));
			listItem.put("AfterTaxAmt", StringUtil.parseMoneyEdit("" + (taxAmt + amt), BaseActivity.MoneyDecimalDigits));
			listItem.put("SaleAmt", StringUtil.parseMoneyEdit("" + amt, BaseActivity.MoneyDecimalDigits));
			// Serials are merged only for SN-managed rows where both sides carry an SNList. New
			// serials are appended to the existing array without checking for repeats.
			if(listItem.get("SNManage").equals("1")&&listItem.containsKey("SNList")&&data.containsKey("SNList"))
			{
				JSONArray newList = (JSONArray)data.get("SNList");
				JSONArray oldList = (JSONArray)listItem.get("SNList");
				for(int i=0;i<newList.length();i++)
				{
					try {
						oldList.put(newList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			listData.add(data);
		}
	}
	
	private static int findProductIndex(String productId, String unit, String salePrice,String warehouseId)
	{
		for(int i=0;i<listData.size();i++)
		{
			Map<String ,Object> map = listData.get(i);
			String pId = map.get("ProductId").toString();
			String pUnit = BusiUtil.getValueFromMap(map,"ProductUnit");
			
			// Rows carrying a PTId are matched on PTId instead of ProductId, and their unit is
			// treated as equal to the requested one.
			if(map.containsKey("PTId"))
			{
				pId = map.get("PTId").toString();
				pUnit = unit;
			}
			
			// A row matches only when product id, unit, sale price and tax rate (both compared at
			// money precision) and warehouse id are all equal. The tax rate compared is the static
			// taxRateStr, not a value passed in by the caller.
			if(productId.equals(pId)&&unit.equals(pUnit)&&StringUtil.parseMoneyEdit(salePrice, BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map,"SalePrice"),BaseActivity.MoneyDecimalDigits)) && 
					StringUtil.parseMoneyEdit(taxRateStr, BaseActivity.MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map,"TaxRate"),BaseActivity.MoneyDecimalDigits))&&warehouseId.equals(BusiUtil.getValueFromMap(map,"WarehouseId")))
				return i;
		}
		return -1;
	}
	
	/**
	 * Returns the serials cached in allSnMap for the product, minus those whose SerialId appears
	 * in jsonArr. A null jsonArr excludes nothing. A missing map or product entry gives an empty
	 * array.
	 */
	public static JSONArray filterSn(String productId,JSONArray jsonArr)
	{
		JSONArray newArr = new JSONArray();
		if(allSnMap!=null&&allSnMap.containsKey(productId))
		{
			List<JSONObject> list = allSnMap.get(productId);
			for(int i=0;i<list.size();i++)
			{
				JSONObject jo = list.get(i);
				try {
					String serialId = jo.getString("SerialId");
					boolean isDelete = false;
					if(jsonArr!=null)
					{
						for(int j=0;j<jsonArr.length();j++)
						{
							if(jsonArr.getJSONObject(j).getString("SerialId").equals(serialId))
							{
								isDelete = true;
								break;
							}
						}
					}
					if(!isDelete)
						newArr.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return newArr;
	}
	
	/**
	 * Does nothing when allSnMap or the product's list is absent.
	 */
	public static void removeSnFromAllSnMap(String productId,String serialId)
	{
		if(allSnMap!=null)
		{
			List<JSONObject> list = allSnMap.get(productId);
			if(list!=null)
			{
				for(int i=0;i<list.size();i++)
				{
					JSONObject jo = list.get(i);
					try {
						if(jo.getString("SerialId").equals(serialId))
						{
							list.remove(jo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		// The first check runs at once, then every 5 seconds.
		timer.schedule(refreshTask, 0, 5000);
		setContentView(R.layout.sale_save_for_multi_warehouse);

		titleBar = (TitleBarView)findViewById(R.id.titleBar);

		clientSpinner = (FormCanEditSaleSpinner)findViewById(R.id.clientId);
		payRecordPrefs = this.getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
		clientSpinner.setBtnEnabled(true);
		clientSpinner.setSaleContactSearch();
		saleUserDropDown = (DropDownView)findViewById(R.id.saleUser);

		salePayBusiness = new SalePayBusiness(this);
		commonBusiness = new CommonBusiness(this);

		// For product type 2, the model, warehouse, send and address sections are hidden, and the
		// deadline dialog is not shown.
		if(2 == BusiUtil.getProductType())
		{
			findViewById(R.id.product_model_btn).setVisibility(View.GONE);
			findViewById(R.id.split_line).setVisibility(View.GONE);
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			clientSpinner.showLine(false);
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}
		else
		{
			if(UserLoginInfo.getInstances().getIsDeadLine())
			{
				showTimeoutDialog();
			}
		}

		// Without add/edit permission on the client menu, the client field is read-only and no
		// watcher is attached.
		if(!BusiUtil.getPermByMenuId(clientMenuId, BusiUtil.PERM_ADD_EDIT))
		{
			clientSpinner.setCanEdit(false);
		}
		else
		{
			clientSpinner.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
					// The typed name is resolved to a client id only after the dropdown data has
					// loaded.
					if (null != clientSpinner.getDataArray() && clientSpinner.getDataArray().length() > 0) {
						String clientName = s.toString();
						String clientId = clientSpinner.getClientIdByClientName(clientName);
						clientSpinner.setRelateId(clientId);
						clientSpinner.setRelateName(clientName);
					}
					// The sync-to-client option is hidden only for this one fixed client name.
					if(s.toString().equals("\u7ebf\u4e0a\u4e34\u65f6\u5ba2\u6237"))
					{
						findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);
					}
					else
					{
						findViewById(R.id.sync_to_client_info).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {}

			});
		}


		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		SettingBusiness settingBusiness = new SettingBusiness(this);

		// A JSONException skips the remaining queries in this block. The serial, tax-rate and
		// real-time IO queries below still run.
		try {
			settingBusiness.querySysConfig(UserLoginInfo.getInstances().getContactId());

			settingBusiness.querySysConfigValue("IsCheckSalePrice");

			settingBusiness.querySysConfigValueForAutoCompleteSaleReceAmt("AutoCompleteSaleReceAmt");

			// Page 1 with a page size of Integer.MAX_VALUE requests every warehouse in a single
			// page.
			saleAndStorageBusiness.queryWareHouseDropDownList(
					UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE,
					UserLoginInfo.getInstances().getUserId(),
					"0");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		queryIsOpenSn();
		querySaleTaxRateIsOpenAndValue();

		loadRealTimeIO();
	}
	
	private void loadRealTimeIO(){
		try {
			// never thrown; keeps the JSONException handler valid
			if(false)
			{
				throw (JSONException) null;
			}
			saleAndStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
