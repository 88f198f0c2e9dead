package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.MerchandisePackageSelectListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售单-销售单添加
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
    SaleAndStorageBusiness saleBusiness;

    /**
     * Maps ProductId to CurStoreCount. A repeated ProductId keeps the last row's count.
     */
    private Map<String, String> buildStoreCountMap(JSONArray array) throws JSONException {
        Map<String, String> curStoreCountMap = new HashMap<String, String>();
        for(int i = 0; i < array.length(); i++){
			 JSONObject obj = array.getJSONObject(i);
			 curStoreCountMap.put(obj.getString("ProductId"), BusiUtil.getValue(obj, "CurStoreCount"));
		}
        return curStoreCountMap;
    }

	/**
	 * Both branches launch with request code 9, so the result handler cannot tell the pay-code
	 * screen from the mobile-pay screen by request code alone.
	 */
	private void startPay(){
		// A stored pay record takes precedence over isBarCodePay. A missing PayRecordType defaults
		// to 1, which opens the pay-code screen.
		if(payPreferences.getBoolean("HasPayRecore", false))
			if (1 == payPreferences.getInt("PayRecordType", 1)) {
				Intent intent = new Intent();
				intent.setAction(WiseActions.SalePayCode_Action);
				intent.putExtra("SaleId", saleId);
				intent.putExtra("AccountType", accountType);
		        intent.putExtra("BusinessType", "1");
		        intent.putExtra("Amount", amountEdit.getText());
				startActivityForResult(intent, 9);		
			}else {
				Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
				intent.putExtra("AccountType", "" + accountType);
				intent.putExtra("SaleId", saleId);
				startActivityForResult(intent,9);
			}
		else {
			if(isBarCodePay){			
				Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
				intent.putExtra("AccountType", "" + accountType);
				intent.putExtra("SaleId", saleId);
				startActivityForResult(intent,9);
			} else {
		        Intent intent = new Intent();
		        intent.setAction(WiseActions.SalePayCode_Action);
		        intent.putExtra("SaleId", saleId);
		        intent.putExtra("AccountType", accountType);
		        intent.putExtra("BusinessType", "1");
		        intent.putExtra("Amount", amountEdit.getText());
		        startActivityForResult(intent,9);
			}
		}
	}

    /**
     * Clears the handler when the response's "Data" flag is false, so the form shows no sale user.
     */
    private void handleSaleUserCheck(BusinessData data) throws JSONException {
        if (!data.getData().getBoolean("Data")) {		        	
        	saleUserId = "";
        	saleUserView.setText("","");
        }
    }

    private void saveRetailFlag() {
		// The key is saleMode + currentUserId, so the wholesale/retail choice is remembered per
		// user and per mode.
		getSharedPreferences(APPConstants.SharedPreferences_URL, 0).edit().putBoolean(saleMode + currentUserId, isWholesale).commit();
	}

	/**
	 * 是否员工
	 */
	private boolean isEmployee;
	private boolean isSendEnabled;
	private DropDownView saleUserView;


	/**
	 * Appends to the static listData without clearing it first, so rows already in the list
	 * remain.
	 */
	public void initFormData() throws JSONException {
		JSONArray proArrays = saleJson.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		String oldTaxRateStr = "";
		if(saleJson.has("IsOpenTaxRate")) {
			oldTaxRateStr = saleJson.getString("IsOpenTaxRate");
		}
		for (int i = 0; i < proArrays.length(); i++) {
			JSONObject jo = proArrays.getJSONObject(i);
			int  ProductState=jo.getInt("ProductState");	
			// Stopped products and combos are only flagged and never added to listData. Deleted
			// products below are handled the same way.
			if (ProductState==0) {
				if(StringUtil.isStringEmpty(jo.getString("PTId"))){
					hasDisabledProduct = true;//停用普通商品
				} else {
					hasDisabledCombo = true;//停用组合商品
				}
			} else {

				if (jo.has("ProductIsDel") && 1 == jo.getInt("ProductIsDel")) {//已删除商品
					hasDeletedProduct = true;
				}else{

					Map<String, Object> map = new HashMap<String, Object>();

					for (Iterator iterator = jo.keys(); iterator
							.hasNext();) {
						String key = (String) iterator.next();
						if (key.equals(MerchandisePackageSelectListAdapter.PARAM_PackageDetail)) {
							JSONArray packageDetails = new JSONArray(BusiUtil.getValue(jo,MerchandisePackageSelectListAdapter.PARAM_PackageDetail));
							JSONArray packageDetail = new JSONArray();
							if (packageDetails != null) {
								for (int i2 = 0; i2 < packageDetails.length(); i2++) {
									packageDetail.put(packageDetails.getJSONObject(i2));
								}
							}
							map.put(key, packageDetail);
						} else if(key.equals("SNList")){
							// 序列号列表不放入商品数据
						} else if(key.equals("LowerPrice")){
							map.put("LowSalePrice", StringUtil.objectToDoubleString(jo.get(key)));	
						} else {
							map.put(key, StringUtil.objectToDoubleString(jo.get(key)));
						}
						
					}

					//系统参数，填充税率，税额
					if ("1".equals(oldTaxRateStr) && 0 == isOpenSaleTaxRate){
						map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
						map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
						map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
					} else if ("0".equals(oldTaxRateStr) && 1 == isOpenSaleTaxRate){
						Double taxRateDou = StringUtil.strToDouble(taxRateStr);
						Double saleAmtDou = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
						map.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
						map.put(SaleModifyDataAdapter.PARAM_TaxAmt, ""+saleAmtDou*taxRateDou/100.0);
						map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, ""+(saleAmtDou*taxRateDou/100.0+saleAmtDou));
					}

					calcDiscountRate(map);
					listData.add(map);
				}
			}
		}
		warehouseId = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_WarehouseId);
		clientSpinner.setWarehouseId(warehouseId);
		branchId = getJsonString(saleJson,"BranchId");
		String branchName = getJsonString(saleJson,SaleModifyDataAdapter.PARAM_BranchName);
		warehouseName = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_WarehouseName);
		warehouseView.setText(warehouseId,BusiUtil.getNowVersionStr(branchName,warehouseName));

		if(BusiUtil.getValue(saleJson,"IsMultiWarehouse",0) == 1) {
			warehouseView.setState(true,true);
		}

		// A stopped client is cleared and the user is asked to pick again. The overdue query runs
		// only for an active client.
		String clientIsStop = saleJson.getString("ClientIsStop");
		String clientId = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_ClientId);
        if(clientIsStop.equals("1")){
        	clientSpinner.setText("","");
        	AndroidUtil.showToastMessage(baseContext, "当前客户已经停用，请重新维护客户信息", Toast.LENGTH_SHORT);
        }else {
        	clientSpinner.setText(clientId,getJsonString(saleJson, SaleModifyDataAdapter.PARAM_ClientName));
			commonBusiness.queryIsOverdueByClientName(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_ClientName));
        }
        clientAutoComplete.setFocusable(true);
        clientAutoComplete.setFocusableInTouchMode(true);
        int billType = 0;
        if(saleJson.has(SaleModifyDataAdapter.PARAM_BillType)){
        	billType = saleJson.getInt(SaleModifyDataAdapter.PARAM_BillType);
        }
        ((TextView)findViewById(R.id.sale_type_str)).setText(1 == billType ? "批发" : "零售");

        if (1 != billType) {
			isWholesale=true;
		} else {
			isWholesale=false;
		}
        //saleAmt 销售总额、rateAmt 税额
        ((FormEditText)findViewById(R.id.saleAmt)).setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_SaleAmt));
        if(1 == isOpenSaleTaxRate){
            ((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
            ((FormEditText)findViewById(R.id.rateAmt)).setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_TaxAmt));
        } else {
            ((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
        }

        otherAmtText.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_OtherAmt));
        accountType = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_AccountType);
        // When mobile pay (type 1 or 2) has expired, the type falls back to "0" and no account is
        // filled in. Otherwise the account is restored only when it is not stopped.
        if(("1".equals(accountType) || "2".equals(accountType)) && BusiUtil.getProductType() == 2 && 3 == payEndState){
			alert("您的移动支付功能已经到期，不能继续使用。请选择其它结算方式进行结算。");
			accountType = "0";
        }else {
        	if("0".equals(getJsonString(saleJson, "AccountIsStop"))){
        		accountId = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_AccountId);
        		accountType = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_AccountType);
        		accountView.setText(accountId,getJsonString(saleJson, SaleModifyDataAdapter.PARAM_AccountName));
        	}
        }
        LogUtil.d("123654987", LoginActivity.LastBalanceDate);
        LogUtil.d("12365498711111", getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleDate));
		// The dates are compared as strings, which orders them correctly only when both use the
		// same zero-padded date format. A sale date on or before the last balance date is cleared,
		// so a new date must be chosen.
		if(LoginActivity.LastBalanceDate.compareTo(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleDate)) >= 0){
			((DropDownView)findViewById(R.id.saleDate)).setText("");
		}else{
			((DropDownView)findViewById(R.id.saleDate)).setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleDate));
		}


		String saleUserDel = getJsonString(saleJson,"SaleUserDel");
		String saleUserState = getJsonString(saleJson,"SaleUserState");
		// The handler is kept only if not deleted and not locked. For product type 1, the handler
		// must also belong to the bill's branch.
		if(!"1".equals(saleUserDel) && !"1".equals(saleUserState)){
			if(1 != BusiUtil.getProductType() || (1 == BusiUtil.getProductType() && 
					BusiUtil.getValue(saleJson, "SaleUserBranchId").equals(branchId))) {
				saleUserId = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_SaleUser);
				String saleUserName = getJsonString(saleJson, SaleModifyDataAdapter.PARAM_SaleUserName);
				// Product type 2 shows the name without a role suffix and leaves isEmployee
				// unchanged.
				if(2 != BusiUtil.getProductType()){
					String saleUserType = getJsonString(saleJson,"SaleUserType");
					// An empty or "0" type counts as an employee. An employee also gets a
					// warehouse-permission check for the bill's warehouse.
					if(StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)){
						saleUserName = saleUserName + "（员工）";
						isEmployee = true;
						SaleOrderBusiness business = new SaleOrderBusiness(this);
        				business.isUserHasWarehousePerm(saleUserId, warehouseId);
					}else if("1".equals(saleUserType)){
						saleUserName = saleUserName + "（导购员）";
						isEmployee = false;
					}
				}
				((DropDownView)findViewById(R.id.saleUser)).setText(saleUserId,saleUserName);
			}else{
				((DropDownView)findViewById(R.id.saleUser)).setText("");
			}
		}else{
			if(saleUserDel.equals("1")){
				saleUserId = "";
				saleUserView.setText("","");//已停用经手人
				AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
			}else if(saleUserState.equals("1")){
				saleUserId = "";
				saleUserView.setText("","");//已锁定经手人
				AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
			}
        }

		((FormRemarkEditText)findViewById(R.id.saleRemark)).setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_SaleRemark));

        refreshProductView();
        FormEditText discountEdit = (FormEditText) findViewById(R.id.discountRate);
        ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
        // A missing DiscountType is treated as 0, meaning a rate. Any other value means an amount,
        // and the matching stored field is shown.
        int discountType = saleJson.has(SaleModifyDataAdapter.PARAM_DiscountType) ? saleJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType) : 0;
        if(discountType == 0){
        	isDiscountRate = true;
        }else {
        	isDiscountRate = false;
        }
        if(isDiscountRate){
        	discountEdit.setLabel("折扣率");
        	discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
        	discountEdit.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_DiscountRate));
        }else {
        	discountEdit.setLabel("折扣额");
        	discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
        	discountEdit.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_DisAmt));
        }

		String sendDate = BusiUtil.getValue(saleJson, "ReceDate");
		String linkMan = BusiUtil.getValue(saleJson, "ClientLink");
		String linkTel = BusiUtil.getValue(saleJson, "ClientTel");
		String address = BusiUtil.getValue(saleJson, "ReceAddress");
		ImageView send_img = (ImageView) findViewById(R.id.send_image);
		DropDownView send_date = (DropDownView) findViewById(R.id.send_date);
		FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
		FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
		FormRemarkEditText send_address = (FormRemarkEditText) findViewById(R.id.send_address);
		// When all four delivery fields are empty, delivery is disabled. The hidden fields are
		// still prefilled with today's date and the client's previous contact details, so turning
		// delivery on shows defaults.
		if (StringUtil.isStringEmpty(sendDate)&&StringUtil.isStringEmpty(linkMan)&&StringUtil.isStringEmpty(linkTel)&&StringUtil.isStringEmpty(address)) {
			isSendEnabled = false;
			send_img.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			String oldClientLink = BusiUtil.getValue(saleJson, "OldClientLink");
			String oldClientTel = BusiUtil.getValue(saleJson, "OldClientTel");
			String oldClientAddress = BusiUtil.getValue(saleJson, "OldClientAddress");
			send_date.setText(CommonUtil.getNowDateStr());
			link_man.setText(oldClientLink);
			link_tel.setText(oldClientTel);
			send_address.setText(oldClientAddress);
		}else {
			isSendEnabled = true;
			send_img.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			send_date.setText(sendDate);
			link_man.setText(linkMan);
			link_tel.setText(linkTel);
			send_address.setText(address);
		}
	}

	/**
	 * 按售价与参考价重新计算折扣率（百分比，保留两位小数）
	 */
	private void calcDiscountRate(Map<String, Object> map) {
		// Any exception, such as a missing SalePrice or RefPrice, is swallowed and leaves the
		// stored DiscountRate unchanged.
		try {
			if (map.containsKey("DiscountRate")) {
				map.put("DiscountRate",
						DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(map.get("SalePrice").toString(),
								map.get("RefPrice").toString()), 100.0), 2));
			}
		} catch (Exception e) {}
	}

	/**
	 * Being static, this list is shared by every instance of the activity and outlives it.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();
	String branchId;
	AutoCompleteTextView clientAutoComplete;
	JSONObject saleJson;
	Timer timer;
	private String saleMode;
	private String saleModelStr;
	private boolean isModified;
	private FormEditText clientEdit,otherAmtText,amountEdit;
	private DropDownView warehouseView;
	private String warehouseId,warehouseName;
	private FormCanEditSaleSpinner clientSpinner;
	private DropDownView accountView;
	private String accountId;
	private String accountType;
	private String saleId;
	private String currentUserId;
	private boolean isDiscountRate;

	CommonBusiness commonBusiness;
	private boolean isWholesale;

	private String saleUserId;

	private boolean isBarCodePay;
	private SharedPreferences payPreferences;
    
    private boolean hasDisabledProduct;
    
    private boolean hasDisabledCombo;
    
    private boolean hasDeletedProduct;
    
    /**
     * Being static, this value is shared across instances. It is read only when tax is switched on
     * after the bill was saved without tax.
     */
    public static String taxRateStr = "";
}
