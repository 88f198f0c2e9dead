package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements OnClickListener{
	SaleAndStorageBusiness saleBusiness;
	
	/**
	 * Static, so the product rows are shared by every instance of this activity.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	
	private DropDownView warehouseView;
	private DropDownView saleUserView;
	private DropDownView accountView;
	private FormCanEditSaleSpinner clientSpinner;
	private TitleBarView titleBar;

	private FormEditText saleAmountText;
	private FormEditText receiveAmountText;
	private FormEditText remarkText;
	private FormEditText discountRateEdit;

	private String warehouseId;
	private String accountId;
	String branchId;
	private String branchName;
	private String saleId;
	private String clientId;
	private String contactId;

	private String currentUserId;
	
	CommonBusiness commonBusiness;
	AutoCompleteTextView clientAutoComplete;
	boolean isFirstLoad;

	private boolean isSendEnabled;
	private boolean hasScanned;//是否使用扫码功能

	private int oweState;//欠款额度状态
	public static String taxRateStr = "";
	private boolean isWholesale;
	private int checkSalePriceState;//销售价格校验状态
	private boolean isEmployee;
	private String saleOrderId;
	private String clientRank;//客户等级
	private boolean isDiscountChanged;
	private boolean isDiscountEnabled;//是否启用折扣功能

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		boolean checkResult = true;
		Intent intent = new Intent();
		switch(v.getId())
		{
		case R.id.add_product:  //添加商品
			checkResult = validateSaleInput();
			if(checkResult)
			{
				//清空序列号
				snJSONArrayPerMerchandise = null;
				// taxRateStr is static and shared by every instance, and it is reset to the
				// default rate before each product selection.
				taxRateStr = defaultSaleTaxRate;
				intent.setAction(WiseActions.SaleSelectProduct_Action);
				intent.putExtra("product_state", "1");
				intent.putExtra("class", SaleAddActivity.class.getName());
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("WarehouseName", warehouseView.getText());
				intent.putExtra("BranchId", branchId);
				intent.putExtra("BranchName", branchName);
				intent.putExtra("taxRateStr", SaleAddActivity.taxRateStr);
				intent.putExtra("IsSaleType",isWholesale);
				intent.putExtra("OweState",oweState);
				intent.putExtra("IsCheckSalePrice",this.checkSalePriceState);
				intent.putExtra("ClientName", clientAutoComplete.getText().toString());
				intent.putExtra("ContactName", clientSpinner.getText());
				intent.putExtra("ClientRank", clientRank);
				intent.putExtra("IsOpenSaleDetailDiscount",isDiscountEnabled);
				this.startActivityForResult(intent,4);
			}
			break;
		case R.id.product_model_btn:  //添加商品型号
			checkResult = validateSaleInput();
			if(checkResult)
			{
				intent = new Intent();
				intent.putExtra("Type", "1");
				intent.putExtra("OweState",oweState);
				intent.putExtra("WarehouseId",this.warehouseId);
				intent.putExtra("IsSaleType",isWholesale);
				intent.setAction(WiseActions.MerchandiseModelSelectList_Action);
				this.startActivityForResult(intent, 1000);
			}
			break;
		case R.id.code_btn:  //添加条码
			checkResult = validateSaleInput();
            if(checkResult)
            {
                // IsOpenIO decides between the warehouse scan flow and the no-warehouse scan flow.
                // Both flows send SaleType 0 for wholesale and 1 otherwise.
                if(IsOpenIO != 0)
                {
                    intent = new Intent(WiseActions.Scan_Action);
                    intent.putExtra("IsBusiContinuousScan", true);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("BillType", 1);
                    intent.putExtra("class", SaleAddActivity.class.getName());
                    intent.putExtra("SaleType",isWholesale ? 0 : 1);
                    intent.putExtra("ContactName", clientSpinner.getText());
					intent.putExtra("ClientRank", clientRank);
                    this.startActivityForResult(intent, 12);
                }
                else
                {
                    intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
                    intent.putExtra("IsBusiContinuousScan", true);
                    intent.putExtra("IsNoWarehouseScan", true);
                    intent.putExtra("isSaleType",isWholesale);
                    intent.putExtra("class", SaleAddActivity.class.getName());
					intent.putExtra("IsCheckSalePrice",this.checkSalePriceState);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("IsSale", isWholesale);
                    intent.putExtra("BillType", 1);
					intent.putExtra("SaleType",!isWholesale ? 1 : 0);
                    intent.putExtra("ContactName", clientSpinner.getText());
                    intent.putExtra("ClientRank", clientRank);
                    this.startActivityForResult(intent, 12);
                }
            }
            // This flag is set whenever the barcode button is tapped, even when validation fails.
            hasScanned = true;
			break;
		case R.id.account:   //选择结算账户
			intent.putExtra("SelectedId", accountId);
			intent.putExtra("SelectType", "1");
			intent.putExtra("BranchId",this.branchId);
			intent.putExtra("ActionType", "2");
			// payEndState 3 is sent as the IsPayEndDate flag.
			intent.putExtra("IsPayEndDate", payEndState == 3);
			intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			this.startActivityForResult(intent,2);
			hasScanned = false;
			break;
		case R.id.warehouse:  //选择仓库
			intent.putExtra("SelectedId", warehouseId);
			intent.putExtra("ActionType", "1");
			intent.putExtra("isMultiWarehouse", "1");
			// The branch is only passed for product type 1 when the bill comes from a sale order.
			if (BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(saleOrderId)) {
				intent.putExtra("BranchId",this.branchId);
			}
			intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			this.startActivityForResult(intent,1);
			hasScanned = false;
			break;
		case R.id.more_btn:  //点击“更多”内容
			Button moreBtn2 = (Button)findViewById(R.id.more_btn);
			LinearLayout more_info = (LinearLayout)findViewById(R.id.more_info);
			more_info.setVisibility(View.VISIBLE);
			moreBtn2.setVisibility(View.GONE);
			break;
		case R.id.show_base_data:
			initViewState();
			break;
		case R.id.saleUser:
			intent = new Intent();
			intent.putExtra("SelectedId",saleUserView.getSelectValue());
			intent.putExtra("ActionType", "3");
			intent.putExtra("SelectType", "1");
			intent.putExtra("BranchId",branchId);//选中的营业机构
			intent.putExtra("WarehouseId",warehouseId);
			intent.putExtra("IsEmployee",isEmployee);
			intent.putExtra("VerifyWarehousePerm",saleUserView.getVerifyWarehousePerm());
			intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			intent.putExtra("ShowLookOther",true);// 是否展示查看他人按钮功能

            // Product type 2 picks the salesperson from the common select list. Other types use
            // the operator list.
            if (2 == BusiUtil.getProductType()){
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
            } else {
                intent.setAction(WiseActions.SelectOperaterList_Action);
            }
            this.startActivityForResult(intent,3);
            hasScanned = false;
			break;
		case R.id.sale_type_img:
			ImageView imageView = (ImageView)findViewById(R.id.sale_type_img);
			if(this.isWholesale){
				this.isWholesale = false;
				imageView.setImageResource(R.drawable.icon_sale_type_pf);
			}else{
				this.isWholesale = true;
				imageView.setImageResource(R.drawable.icon_sale_type_sale);
			}
			//如果有对应的价格权限，重新计算价格
			if((isWholesale && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) || (!isWholesale && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))){
				// For a bill from a sale order, the item prices are rewritten and the list
				// redrawn. Otherwise only the totals are recalculated.
				if(StringUtil.isStringNotEmpty(saleOrderId)){
					updateItemPrices();
					refreshProductView();
				}else{
					this.calculate();
				}
			}
			break;
		case R.id.discount_type_img:
			ImageView imageView2 = (ImageView)findViewById(R.id.discount_type_img);
			FormEditText discountRateText = (FormEditText)findViewById(R.id.discountRate);
			// Switching modes resets the field to a neutral value, 0.00 for an amount or 100 for a
			// rate, so the old number is never read in the new mode.
			if(this.isDiscountRate){
				//当前是折扣率
				discountRateText.setLabel("折扣额（元）");
				discountRateText.setIsInputMoney(true);
				this.isDiscountRate = false;
				imageView2.setImageResource(R.drawable.icon_discount_amt);
				discountRateText.setText("0.00");
				isDiscountChanged = false;
			}else{
				//当前是折扣额
				discountRateText.setLabel("折扣率（%）");
				this.isDiscountRate = true;
				discountRateText.setText("100");
				discountRateText.setIsInputMoney(false);
				imageView2.setImageResource(R.drawable.icon_discount_rate);
				discountRateText.setText("100");
			}
			// Totals are recalculated before the rate and amount fields are updated from them.
			calculate();
			updateRateAmount();
			break;
		case R.id.send_image:
			ImageView sendImg = (ImageView)findViewById(R.id.send_image);
            if(isSendEnabled){
            	isSendEnabled = false;
            	sendImg.setImageResource(R.drawable.unable);
            	findViewById(R.id.send_info_ll).setVisibility(View.GONE);
            	findViewById(R.id.send_address_ll).setVisibility(View.GONE);
            } else{
            	isSendEnabled = true;
            	sendImg.setImageResource(R.drawable.able);
            	findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
            	findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
            	
            }
            // The send switch is saved per user under IsOpenSendKey plus the user id. commit
            // writes it synchronously.
            getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE).edit().putBoolean("IsOpenSendKey"+currentUserId,isSendEnabled).commit();
			break;
			default:
				break;
		}

	}

	//序列号数据集合
	private void addSnList(JSONArray SNList,String salePriceStr)
	{
		// The map is created lazily and is keyed by sale price string, so serial numbers sold at
		// the same price share one list.
		if(allSnMap == null)
		{
			allSnMap = new HashMap<String, List<JSONObject>>();
		}
		// An empty array adds nothing and creates no key for that price.
		if(SNList.length() != 0)
		{
			if(allSnMap.containsKey(salePriceStr))
			{
				List<JSONObject> innerList = allSnMap.get(salePriceStr);

				for(int j =0;j<SNList.length();j++)
				{
					// An entry that cannot be read as an object is skipped and the rest are still
					// added.
					try {
						innerList.add(SNList.getJSONObject(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(salePriceStr,innerList);
			}
			else
			{
				List<JSONObject> innerList = new ArrayList<JSONObject>();
				for(int j =0;j<SNList.length();j++)
				{
					try {
						innerList.add(SNList.getJSONObject(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(salePriceStr,innerList);
			}
		}
	}
	private boolean isSnDataComplete(){
		// An empty or null product list is always complete.
		if(listData == null || listData.size() == 0){
			return true;
		}
		for(int i = 0;i<listData.size();i++)
		{
			Map<String,Object> dataMap = listData.get(i);
			String IsSNManage = dataMap.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
			double qty = StringUtil.strToDouble(dataMap.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
			// Serial numbers are only required when the serial feature is on, IsOpenIO is 0 and
			// the item's SNManage flag is neither "0" nor empty.
			if(isOpenSn && IsOpenIO == 0 && !("0".equals(IsSNManage)) && !StringUtil.isStringEmpty(IsSNManage))
			{
				// A missing SNList fails the check, but a null SNList counts as 0 entries.
				if(!dataMap.containsKey("SNList")){
                    return false;
                }
                JSONArray SNList = (JSONArray)dataMap.get("SNList");
                int snCount = SNList != null? SNList.length() : 0;
                // The serial number count must equal the sale quantity exactly. For example, a
                // quantity of 3.0 needs exactly 3 entries, so a fractional quantity can never
                // pass.
                if(snCount != qty){
                    return false;
                }
			}
		}
        return true;
	}

	/**
	 * Returns an empty string when the key is absent or cannot be read as a string.
	 */
	private String getJsonString(JSONObject jsonObject ,String key){
		String result = "";
		if(jsonObject.has(key)){
			try {
				result = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	Timer timer;
	private boolean isDiscountRate;

	@Override
	protected void onResume() {
		super.onResume();
		if(sensorManager != null)
		{
			// The accelerometer listener is registered on each resume and removed in onStop.
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null)
		{
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		timer.cancel();
	}
	
	/**
	 * 摇一摇事件
	 */
	public void sharkAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// A non-empty saleId opens the copy-sale help page. Otherwise the add-sale help page
		// opens.
		if (StringUtil.isStringNotEmpty(saleId)) {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Copy);
		} else {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Add);
		}
		this.startActivity(intent);
	}
	
	/***
	 * 判断是否新客户
	 */
	private boolean isNewCustomer(String clientName){
		boolean isNew = true;
		try {
			JSONArray dataArray = clientSpinner.getDataArray();
			// With no client data loaded, no name is treated as new.
			if(dataArray == null || dataArray.length() <= 0){
				return false;
			}
			for(int i=0;i<dataArray.length();i++){
				JSONObject jsonObject = dataArray.getJSONObject(i);
				String saveClientName = jsonObject.getString("ClientName");
				// The match is an exact, case-sensitive comparison on ClientName.
				if(saveClientName.equals(clientName)){
					isNew = false;
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG,e.toString());
		}
		LogUtil.d(TAG,"isNewCustomer" + isNew);
		return isNew;
	}
	
    @Override
    public void finish() {
        super.finish();
        // The timer is cancelled here so it stops as soon as the activity finishes, and again in
        // onDestroy.
        if(timer!=null){
        	timer.cancel();
        }
    }

	private void applyDiscountPrices() {
		for (Map<String, Object> item : listData) {
			if (isDiscountEnabled) {
				item.put("DiscountPrice", item.get("SalePrice"));
				double price = BusiUtil.getValueFromMap(item, "SalePrice", 0D);
				// A missing DiscountRate counts as 100, which leaves the price unchanged.
				double discountRate = BusiUtil.getValueFromMap(item,
						"DiscountRate", 100D);
				// A rate of 0 would divide by zero, so the list price is set to 0 instead.
				if (discountRate == 0) {
					// The price is formatted to the user's price decimal digits.
					item.put("SalePrice", DoubleUtil.getPriceStr(0D,UserLoginInfo.getInstances().getPriceDecimalDigits()));
				} else {
					// SalePrice is treated as the discounted price and turned back into the list
					// price: price / (rate / 100). For example, 90 at a rate of 90 gives 100. The
					// old SalePrice is kept first as DiscountPrice.
					double discountPrice = DoubleUtil.div(price, DoubleUtil.div(discountRate, 100D));
					item.put("SalePrice", DoubleUtil.getPriceStr(discountPrice,UserLoginInfo.getInstances().getPriceDecimalDigits()));
				}

			} else {
				// With discounts off, both discount keys are dropped so no stale discount data
				// stays on the item.
				item.remove("DiscountPrice");
				item.remove("DiscountRate");
			}
		}
	}
}
