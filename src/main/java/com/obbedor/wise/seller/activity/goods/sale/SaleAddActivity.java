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
import com.obbedor.app.core.common.LogUtil;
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Shared by every instance and by static helpers, so rows stay until something clears this
	 * list; a null list is recreated on the next add.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	public static String taxRateStr = "";
	SaleAndStorageBusiness saleBusiness = null;
	CommonBusiness commonBusiness = null;//创建公共业务处理类对象
	boolean isFirstLoad = true;//标识是否第一次加载
	String branchId = "";

	boolean isAccountPeriodQueried = false;

	String historyDebt = "0";
	
	AutoCompleteTextView clientAutoComplete = null;

	private SelectPaymentPopup paymentPopup;

	JSONObject saleJson = null;//保存单据时的全局json对象

	private int saleItemCount;

	Timer timer = new Timer();
	/**
	 * 销售开单页面时，后台自动检查网络状态
	 */
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CheckNetTask().execute("");
				}
			});
		}
	};

	Dialog dialog = null;

	private String saleMode = "saletypesavekey";

	private String discountKeyPrefix = "discounttypesavekey";

	private final String isOpenSendKey = "IsOpenSendKey";

	/**权限校验用的菜单ID*/
	private String orderNo = "120101";

	private boolean isModified = false;

	private FormEditText clientEdit = null;
	private FormEditText otherAmtText = null;
	private FormEditText amountEdit = null;
	private DropDownView warehouseView = null;//仓库
	private DropDownView saleUserView = null;//销售员
	private DropDownView accountView = null;//账户

	private FormCanEditSaleSpinner clientSpinner = null;//客户
	private TitleBarView titleBarView = null;

	private FormEditText billNoText = null;
	private String billStatus = "";
	private String currentUserId = "";
	private String contactPhone = "";
	private  JSONArray snArray = null;
	private String remark = "";

	private JSONObject merchandiseData = null;
	private String warehouseId = "";
	private  String accountId = "";
	private  String accountType = "";
	private  String saleUserId = "";
	private String sendAddress = "";

	private boolean isDiscountRate = true;
	private boolean isWholesale = true;
	private int oweState = 0;
	private int billType = 0;
	private JSONObject currentProduct = null;//当前商品明细
	private String saleId = "";
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
	        	case 10:{
	        		// Message 10 runs sharkAction, and only while no help page is open.
	        		if(!BaseActivity.IsOpenHelpPage)
	        			sharkAction();
	        	}break;
	        	default:
	        		break;
        	}
        }
	};
	/**最后流水号*/
	private String lastSaleNo = "";
	private String freightAmount = "0";

	private  boolean isClientChanged=false;

	private  boolean isBaseDataShown=false;

	private  boolean hasScanned=true;
	private String accountPeriodDate = "";
	private boolean isSendEnabled = false;

	/**商品连续录入提示弹框**/
	private BusiContinueScanProductDialog continueScanDialog = null;
	private boolean autoFillPaid = true;
	private boolean isEmployee = true;
	private boolean hasPresetItems = false;
	private int lowPriceCount = 0;
	private String clientName = "";
	private String saleOrderId = "";
	private boolean isBarCodePay = false;

	private SharedPreferences payPreferences = null;
	private SalePayBusiness salePayBusiness = null;
	/**是否开启序列号*/
	private boolean isOpenSn = false;

	private boolean hasOverdue = false;
	private String clientRank = "";
	private String creditLimit = "";
	private double otherAmtVal = 0;
	private boolean canSelectBranch = true;
	private String tempAfterTaxAmtStr;
	
	private boolean isRealTimeIo = false;

	private String productIdStr = "";

	private String afterTaxAmtStr = "";

	/**是否编辑过实收金额 */
	private boolean isRealPayEdited = false;
	/**实收金额控件是否拥有焦点 */
	private boolean isRealPayFocused = false;

	/**商品数组 */
	private JSONArray productArray = null;
	private boolean isLoaded = false;
	private boolean isOverdueRemember = false;
	private boolean isTransformFromBaseData = false;
	private boolean hasDisabledProduct = false;
	private boolean hasDisabledCombo = false;

	private JSONObject extraJson = null;

	/**在折扣输入前的金额 */
	private double tempDisCountAmt;
	private double deductDepositAmt;
	/**逆算标记**/
	private boolean isBackCalculated = false;
	private List<Double> amountList;
	/**输入金额判断**/
	private boolean isDiscountEditing = false;
	private boolean isPriceEditable = true;
	private boolean isCountEditable = true;
	/**是否开启销售明细折扣**/
	private boolean isOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();

	/**
	 * 添加商品信息到销售开单表格显示
	 */
	public static void addProductInforToListData(Map<String,Object> info){
		if(listData==null)
			listData = new ArrayList<Map<String,Object>>();

		LogUtil.e("1231231241241", info + "");
		// A missing SalePrice or SaleCount key throws here; an empty price is treated as 0.00 so
		// it still matches and multiplies.
		String price = info.get("SalePrice").toString();
		double selCount = StringUtil.strToDouble(info.get("SaleCount").toString());

		if(StringUtil.isStringEmpty(price))
			price = "0.00";

		// The match uses whatever taxRateStr holds before the reset below, so the tax rate must be
		// set before adding a product.
		int dataIndex = SaleAddActivity.findListDataIndex(info.get("ProductId").toString(),info.get("ProductUnit").toString(),price);

		// A merged row keeps its own price and adds the counts. For example, 2 + 3 at 10.00 with a
		// rate of 13 gives SaleAmt 50.00, TaxAmt 6.50 and AfterTaxAmt 56.50.
		if(dataIndex != -1){//已存在该商品(相同包装单位，相同售价) 直接数量相加/金额重新计算
			Map<String,Object> productData = listData.get(dataIndex);
			double saleCount = StringUtil.add(StringUtil.strToDouble(productData.get("SaleCount").toString()),selCount);
			int count = UserLoginInfo.getInstances().getCountDecimalDigits();
			// The count is formatted with the user's count decimal digits, while the amounts below
			// use MoneyDecimalDigits.
			productData.put("SaleCount", StringUtil.doubleToStringForCount(saleCount,count));

			double tempSaleAmt = StringUtil.mul(saleCount, StringUtil.strToDouble(price));
			// This resets the shared rate to defaultSaleTaxRate on every merge, and that value
			// feeds later lookups.
			taxRateStr = defaultSaleTaxRate ;
			double tax =  StringUtil.div(StringUtil.strToDouble(taxRateStr), 100);
			tax = StringUtil.mul(tempSaleAmt, tax);
			productData.put("TaxAmt", StringUtil.parseMoneyEdit("" + tax, MoneyDecimalDigits));
			productData.put("AfterTaxAmt", StringUtil.parseMoneyEdit("" + (tax + tempSaleAmt), MoneyDecimalDigits));
			productData.put("SaleAmt", StringUtil.parseMoneyEdit("" + tempSaleAmt, MoneyDecimalDigits));

			// Serial numbers are appended only when the existing row is serial-managed and both
			// maps carry SNList. Nothing removes duplicate serials here.
			if (productData.get("SNManage").equals("1") && productData.containsKey("SNList") && info.containsKey("SNList")) {
				JSONArray sourceSNList = (JSONArray)info.get("SNList");
				JSONArray targetSNList =(JSONArray) productData.get("SNList");
				for(int j = 0; j < sourceSNList.length(); j++){
					try {
						targetSNList.put(sourceSNList.get(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// A new product is stored as the same map object the caller passed in, not a copy.
			listData.add(info);
		}
	}

	/**
	 * 判断listData中是否存在指定商品信息(相同包装单位，相同售价)，存在返回对象index，不存在返回-1
	 */
	private static int findListDataIndex(String productId,String unit,String price){
		for(int i=0;i<listData.size();i++){
			Map<String,Object> map = listData.get(i);
			String mapProductId = map.get("ProductId").toString();
			String unitStr = BusiUtil.getValueFromMap(map,"ProductUnit");
			// Rows with PTId match on PTId instead of ProductId, and their unit is taken to be
			// equal, so only price and tax rate decide the match.
			if (map.containsKey("PTId")){
				mapProductId = map.get("PTId").toString();
				unitStr = unit;
			}
			// Price and rate are compared after money formatting, so "10" and "10.00" count as the
			// same price.
			if(productId.equals(mapProductId)
					&& unit.equals(unitStr)
					&& StringUtil.parseMoneyEdit(price, MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "SalePrice"), MoneyDecimalDigits))
					&& StringUtil.parseMoneyEdit(taxRateStr, MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "TaxRate"), MoneyDecimalDigits))
					){
				return i;
			}
		}

		return -1;
	}

	/**
	 * 过滤掉已经选择的序列号
	 */
	public static JSONArray filterSn(String productId, JSONArray existingSNList){
		// The result is empty when the product has no entry in allSnMap. A null existingSNList
		// returns all of the product's serials.
		JSONArray ret = new JSONArray();

		if(allSnMap!=null && allSnMap.containsKey(productId)){
			List<JSONObject> snList = allSnMap.get(productId);
			for(int i = 0; i < snList.size(); i++){
				JSONObject existingSNItem = snList.get(i);
				try {
					String existingSNID = existingSNItem.getString("SerialId");
					boolean isExist = false;
					if(existingSNList != null){
						for(int j = 0; j < existingSNList.length(); j++){
							JSONObject targetSNItem = existingSNList.getJSONObject(j);
							String targetSNID = targetSNItem.getString("SerialId");
							if(targetSNID.equals(existingSNID)){
								isExist = true;
								break;
							}
						}
					}
					// An item whose SerialId cannot be read is dropped from the result and not
					// rethrown.
					if(!isExist){
						ret.put(existingSNItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	public static void removeSnFromAllSnMap(String productId, String sn){
		// A missing map or product list is a no-op.
		if(allSnMap == null)
			return;
		List<JSONObject> list = allSnMap.get(productId);
		if(list == null)
			return;
		for(int i = 0; i < list.size(); i++){
			JSONObject item = list.get(i);
			try {
				String sn1 = item.getString("SerialId");
				if(sn1.equals(sn)){
					list.remove(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sensor events are delivered through the handler above.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		// The timer starts at once and repeats every 5000 ms. Each run hands the network check to
		// the UI thread instead of running it on the timer thread.
		timer.schedule(timerTask,0,5000);
		setContentView(R.layout.sale_save);

		titleBarView = (TitleBarView) findViewById(R.id.titleBar);

		clientSpinner = (FormCanEditSaleSpinner) findViewById(R.id.clientId);
		clientSpinner.setSaleContactSearch();

		payPreferences = this.getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);

		clientSpinner.setShowTip(true);
		clientSpinner.setTip("请先选择出库仓库");
		clientSpinner.setBtnEnabled(true);
		
		salePayBusiness = new SalePayBusiness(SaleAddActivity.this);

		commonBusiness = new CommonBusiness(SaleAddActivity.this);
		//进销存业务隐藏部分字段
		if(2 == BusiUtil.getProductType()){
			findViewById(R.id.product_model_btn).setVisibility(View.GONE);
			findViewById(R.id.split_line).setVisibility(View.GONE);
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			clientSpinner.showLine(false);
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		}else{
			if(UserLoginInfo.getInstances().getIsDeadLine())
				showTimeoutDialog();
		}
		// Users without add/edit permission on menu 120101 get a read-only client box, and no text
		// watcher is attached.
		if(!BusiUtil.getPermByMenuId(orderNo, BusiUtil.PERM_ADD_EDIT))
			clientSpinner.setCanEdit(false);
		else{
			clientSpinner.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The typed name is mapped to a client id only after the client list has
					// loaded. Before that, the relate id keeps its previous value.
					if(clientSpinner.getDataArray() != null && clientSpinner.getDataArray().length() > 0){
						String clientName = s.toString();
						clientSpinner.setRelateId(clientSpinner.getClientIdByClientName(clientName));//设置与所选客户对应的id
						clientSpinner.setRelateName(clientName);
					}
					// The sync-to-client option is hidden only for this exact client name.
					if(s.toString().equals("线上临时客户")){
						findViewById(R.id.sync_to_client_info).setVisibility(View.GONE);
					} else {
						findViewById(R.id.sync_to_client_info).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
		saleBusiness = new SaleAndStorageBusiness(SaleAddActivity.this);
		commonBusiness = new CommonBusiness(SaleAddActivity.this);

		SettingBusiness settingBusiness = new SettingBusiness(SaleAddActivity.this);
		try {
			// A JSONException from any of these queries skips the queries after it in this block.
			settingBusiness.querySysConfig(UserLoginInfo.getInstances().getContactId());
			settingBusiness.querySysConfigValue("IsCheckSalePrice");
			settingBusiness.querySysConfigValueForAutoCompleteSaleReceAmt("AutoCompleteSaleReceAmt");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		queryIsOpenSn();
		querySaleTaxRateIsOpenAndValue();

		queryRealTimeData();
	}

	private void queryRealTimeData() {
		try {
			saleBusiness.queryRealTimeIO();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	}

}
