package com.obbedor.wise.seller.activity.goods.sale;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener {
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	public static String taxRateStr = "";
	
	SaleAndStorageBusiness saleAndStorageBusiness;
	CommonBusiness commonBusiness;
	boolean isOperating;
	boolean isAutoSave;
	String branchId;
	AutoCompleteTextView clientInput;
	JSONObject saleData;
	private String billDiscountRate;
	private boolean isFinishSaveRequested;
	private FormEditText amountInput;
	private FormEditText otherAmtView;
	private FormEditText receiveAmtEdit;
	private DropDownView warehouseDropDown;
	private DropDownView saleUserDropDown;
	private DropDownView accountDropDown;
	private FormCanEditSaleSpinner clientSpinner;
	private String warehouseId;
	private String accountId;
	private String accountType;
	private String clientId2;
	private boolean isDiscountRate;
	private boolean isSaleType;
	private String saleId;
	private String warehouseName;
	private String prefKeySuffix;
	private boolean hasSendInfo;
	private boolean hasWarehouseList;
	private boolean hasMobilePay;
	private SharedPreferences payRecordPrefs;
	private Map<String, Double> curStoreCounts;
	private int decimalMode;
	private boolean hasDeletedFilter;
	private boolean hasPackageItem;
	private boolean hasDeletedProduct;
	private int emptyWarehouseCount;

	/**
	 * The key is per user, using the lowercased user id, and the tip shows by default.
	 */
	private boolean isShowZeroTip() {
		return BusiUtil.getSharedPreferencesValue(SaleAddForMultiWarehouseActivity.this, 
				UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", true);
	}

	/**
	 * Every key of saleCountMap must also be in newCurStoreCounts, since a missing entry fails on
	 * unboxing. The result is true only when stock is strictly greater than the sale count, so
	 * equal counts give false.
	 */
	private Map<String, Boolean> compareCounts(Map<String, Double> newCurStoreCounts,
			Map<String, Double> saleCountMap) {
		Map<String, Boolean> compareResultList = new HashMap<String, Boolean>();
		Set<String> productIdSet = saleCountMap.keySet();
		for (String productId : productIdSet) {
			double saleCount = saleCountMap.get(productId);
			double curStoreCount = newCurStoreCounts.get(productId);
			compareResultList.put(productId, curStoreCount > saleCount);
		}
		return compareResultList;
	}

	/**
	 * Each returned count is the fetched CurStoreCount plus any count already held in
	 * curStoreCounts for that key, e.g. 5 fetched plus 3 held gives 8. A key repeated in the array
	 * is overwritten by its last row, not summed across rows.
	 */
	private Map<String, Double> loadCurStoreCounts(JSONArray array)
			throws JSONException {
		Map<String, Double> newCurStoreCounts = new HashMap<String, Double>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			String classifyId = jsonObject.getString("ProductId")
					+ jsonObject.getString("WarehouseId");
			double curStoreCount = StringUtil.strToDouble(jsonObject
					.getString("CurStoreCount"));
			if (curStoreCounts.containsKey(classifyId)) {
				double oldCount = curStoreCounts.get(classifyId);
				curStoreCount += oldCount;
			}
			newCurStoreCounts.put(classifyId, curStoreCount);
		}
		return newCurStoreCounts;
	}

	/**
	 * Each key is ProductId followed directly by WarehouseId, the same form loadCurStoreCounts
	 * builds, so compareCounts can pair stock and sale per product per warehouse. Counts for the
	 * same key from several lines add up.
	 */
	private Map<String, Double> getSaleCountMap() throws JSONException {
		Map<String, Double> saleCountMap = new HashMap<String, Double>();
		double saleCount = 0;
		for (Map<String, Object> map : listData) {
			if (map.containsKey("PTId") && map.containsKey("PackageDetail")) {// 套餐
				String packageDetailStr = map.get("PackageDetail").toString();
				JSONArray packageDetailJArray = new JSONArray(
						packageDetailStr);
				for (int i = 0; i < packageDetailJArray.length(); i++) {
					JSONObject jo = packageDetailJArray.getJSONObject(i);
					String pId = jo.getString("ProductId")
							+ map.get("WarehouseId").toString();
					// A package line's stock demand is its own SaleCount times the component's
					// PTCount, e.g. 2 packages holding 3 units each give 6. The package line's
					// WarehouseId is used for every component.
					double ptCount = StringUtil.strToDouble(jo
							.getString("PTCount"));
					saleCount = StringUtil.strToDouble(map.get("SaleCount")
							.toString())
							* ptCount;
					if (saleCountMap.containsKey(pId)) {
						double oldSaleCount = saleCountMap.get(pId);
						saleCountMap.put(pId, saleCount + oldSaleCount);
					} else {
						saleCountMap.put(pId, saleCount);
					}
				}
			} else {// 非套餐
				String productId = map.get("ProductId").toString()
						+ map.get("WarehouseId").toString();
				double productSaleCount = StringUtil.strToDouble(map.get(
						"SaleCount").toString());
				double unitRatio = StringUtil.strToDouble(map
						.get("UnitRatio").toString());
				// A plain line's SaleCount is divided by UnitRatio, e.g. SaleCount 12 with
				// UnitRatio 6 gives 2.
				double quickCount = StringUtil.div(productSaleCount, unitRatio);
				if (saleCountMap.containsKey(productId)) {
					saleCountMap.put(
							productId,
							quickCount
									+ saleCountMap.get(productId));
				} else {
					saleCountMap.put(productId, quickCount);
				}
			}
		}
		return saleCountMap;
	}

	/**
	 * A line whose warehouse is listed without Perm loses its warehouse id and name. Each such
	 * match increments decimalMode and sets emptyWarehouseCount to 2.
	 */
	private void markUnavailableWarehouse(Map<String, Object> newProductDetail,
			JSONArray warehouseList) throws JSONException {
		for (int i = 0; i < warehouseList.length(); i++) {
			JSONObject jsonObject = warehouseList.getJSONObject(i);
			if (newProductDetail.get("WarehouseId").equals(
					jsonObject.getString("WarehouseId"))
					&& jsonObject.getBoolean("Perm") == false) {
				newProductDetail.put("WarehouseName", "");
				newProductDetail.put("WarehouseId", "");
				decimalMode++;
				emptyWarehouseCount = 2;
			}
		}
	}

	private void startPay() {
		// A stored pay record takes precedence over hasMobilePay. Its PayRecordType defaults to 1,
		// which opens the pay-code screen. Every branch uses request code 9, and only the pay-code
		// screen receives Amount and BusinessType.
		if (payRecordPrefs.getBoolean("HasPayRecore", false)) {
            int machineType = payRecordPrefs.getInt("PayRecordType", 1);
            if (1 == machineType) {
                Intent intent = new Intent();
                intent.setAction(WiseActions.SalePayCode_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("AccountType", accountType);
                intent.putExtra("BusinessType", "1");
                intent.putExtra("Amount", receiveAmtEdit.getText());
                startActivityForResult(intent, 9);
            } else {
                Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
                intent.putExtra("AccountType", "" + accountType);
                intent.putExtra("SaleId", saleId);
                startActivityForResult(intent, 9);
            }
		} else {
            if (hasMobilePay) {
                Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
                intent.putExtra("AccountType", "" + accountType);
                intent.putExtra("SaleId", saleId);
                startActivityForResult(intent, 9);
            } else {
                Intent intent = new Intent();
                intent.setAction(WiseActions.SalePayCode_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("AccountType", accountType);
                intent.putExtra("BusinessType", "1");
                intent.putExtra("Amount", receiveAmtEdit.getText());
                startActivityForResult(intent, 9);
            }
		}
	}

	/**
	 * When the server answers false, the handler is cleared and the empty warehouse is applied to
	 * all lines.
	 */
	private void clearSaleUserIfInvalid(BusinessData businessData) throws JSONException {
		if (!businessData.getData().getBoolean("Data")) {
            clientId2 = "";
            saleUserDropDown.setText("", "");
            applyWarehouseToAll("", "");
        }
	}

	/**
	 * The key combines billDiscountRate and prefKeySuffix. commit() writes synchronously before
	 * returning.
	 */
	private void saveZeroTipState() {
		getSharedPreferences(APPConstants.SharedPreferences_URL,
				MODE_PRIVATE).edit()
				.putBoolean(billDiscountRate + prefKeySuffix, isSaleType)
				.commit();
	}
	
	public void initFormData() throws JSONException
	{
		JSONArray jsonArray = saleData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails); 
		String isOpenTaxRateStr="";
		if(saleData.has("IsOpenTaxRate"))
		{
			isOpenTaxRateStr = saleData.getString("IsOpenTaxRate");
		}
			
		for(int i=0;i < jsonArray.length();i++)
		{
			JSONObject j = jsonArray.getJSONObject(i);
			
			// Lines with ProductState 0 or ProductIsDel 1 never enter listData. Only flags record
			// that they were dropped, split by whether the line belongs to a package.
			int productState = j.getInt("ProductState");
			if(productState == 0){
				if(StringUtil.isStringEmpty(j.getString("PTId"))){
					hasDeletedFilter = true;
				}else{
					hasPackageItem = true;
				}
				continue;
			}
			else if (j.has("ProductIsDel") && 
					1 == j.getInt("ProductIsDel")) {
				hasDeletedProduct = true;
				continue;
			}
			
			Map<String,Object> map = new HashMap<String,Object>();
			Iterator keys = j.keys();
			while(keys.hasNext())
			{
				String key = keys.next().toString();
				// The package detail is stored as a JSONArray, not a string. getSaleCountMap reads
				// it back through toString(), which yields JSON text that it parses again.
				if(key.equals(MerchandisePackageSelectListAdapter.PARAM_PackageDetail)){
					String dataString = BusiUtil.getValue(j, MerchandisePackageSelectListAdapter.PARAM_PackageDetail);
					JSONArray jDataItem1 = new JSONArray(dataString);
					JSONArray jDataItem = new JSONArray();
				    if (jDataItem1 != null) { 
				       int len = jDataItem1.length();
				       for (int h=0;h<len;h++){ 
				    	   jDataItem.put(jDataItem1.getJSONObject(h));
				       } 
				    } 
					map.put(key, jDataItem);
				}else if (key.equals("SNList")) {
					// 序列号列表不放入明细
				}else if(key.equals("LowerPrice")){
					String lowPrice=StringUtil.objectToDoubleString(j.get(key));
					// The server's LowerPrice is kept under the key LowSalePrice.
					map.put("LowSalePrice", lowPrice);
				}else{
					String putStr = StringUtil.objectToDoubleString(j.get(key));
					map.put(key, putStr);
				}
			}
			// The bill was taxed but sale tax is now off, so the line carries no tax and its
			// after-tax amount equals its sale amount.
			if("1".equals(isOpenTaxRateStr) && isOpenSaleTaxRate == 0){//销售未开启产品开启
				map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
				map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
				map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
			}
			else if("0".equals(isOpenTaxRateStr) && isOpenSaleTaxRate == 1){//销售开启产品未开启
				Double taxRate=StringUtil.strToDouble(taxRateStr);
				Double saleAmt=StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
				map.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
				map.put(SaleModifyDataAdapter.PARAM_TaxAmt, (saleAmt*taxRate)/100+"");
				map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, ((saleAmt*taxRate)/100+saleAmt)+"");
			}
			//先计算默认折扣率
			calcDiscountRate(map);
			//---计算默认折扣率结束
			listData.add(map);
		}
		
		warehouseId = getJsonString(saleData,SaleModifyDataAdapter.PARAM_WarehouseId);
		clientSpinner.setWarehouseId(warehouseId); 
		branchId = getJsonString(saleData, "BranchId");
		String branchName = getJsonString(saleData, SaleModifyDataAdapter.PARAM_BranchName);
		warehouseName = getJsonString(saleData,SaleModifyDataAdapter.PARAM_WarehouseName);
		warehouseDropDown.setText(warehouseId, BusiUtil.getNowVersionStr(branchName, warehouseName));
		// getString throws if ClientIsStop is absent. A stopped client is cleared and skips the
		// overdue query.
		String isClientStop = saleData.getString("ClientIsStop");
		String clientId = getJsonString(saleData, SaleModifyDataAdapter.PARAM_ClientId);
		if (isClientStop.equals("1")) {
			clientSpinner.setText("", "");
			AndroidUtil.showToastMessage(this, "当前客户已经停用，请重新维护客户信息", 0);
		} else {
			clientSpinner.setText(clientId,getJsonString(saleData,
							SaleModifyDataAdapter.PARAM_ClientName));
			commonBusiness.queryIsOverdueByClientName(getJsonString(saleData,
					SaleModifyDataAdapter.PARAM_ClientName));
		}
		
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);
		
		int billType = 0;
		if(saleData.has(SaleModifyDataAdapter.PARAM_BillType))
		{
			billType = saleData.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}
		
		TextView typeTv=(TextView)findViewById(R.id.sale_type_str);
		typeTv.setText(1==billType ? "批发":"零售");
		// Only BillType 1 counts as wholesale, and a missing BillType counts as retail.
		if (billType != 1) {
			isSaleType = true;
		}else{
			isSaleType = false;
		}
		
		((FormEditText)findViewById(R.id.saleAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleAmt));
		if(1==isOpenSaleTaxRate )
		{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));			
		}else{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		otherAmtView.setText(getJsonString(saleData,SaleModifyDataAdapter.PARAM_OtherAmt));
		
		accountType = getJsonString(saleData,SaleModifyDataAdapter.PARAM_AccountType);
		// For product type 2, once mobile pay has expired (payEndState 3), a mobile-pay account
		// type falls back to "0" and the account drop-down is left empty.
		if (("1".equals(accountType) || "2".equals(accountType))
				&& BusiUtil.getProductType() == 2 && 3 == payEndState) {
			alert("您的移动支付功能已经到期，不能继续使用。请选择其它结算方式进行结算。");
			accountType = "0";
		} else if ("0".equals(getJsonString(saleData,"AccountIsStop")) ){
			accountId = getJsonString(saleData,SaleModifyDataAdapter.PARAM_AccountId);
			accountType = getJsonString(saleData,SaleModifyDataAdapter.PARAM_AccountType);
			accountDropDown.setText(accountId,getJsonString(saleData,SaleModifyDataAdapter.PARAM_AccountName));
		}

		// 单据日期不晚于上次结账日期时清空
		if(LoginActivity.LastBalanceDate.compareTo(getJsonString(saleData,SaleModifyDataAdapter.PARAM_SaleDate)) >= 0){
			((DropDownView)findViewById(R.id.saleDate)).setText("");
		}else
			((DropDownView)findViewById(R.id.saleDate)).setText(getJsonString(saleData,SaleModifyDataAdapter.PARAM_SaleDate));
		
		String iSaleUserDel =  getJsonString(saleData,"SaleUserDel");
		String iSaleUserState =  getJsonString(saleData,"SaleUserState");
		if("0".equals(iSaleUserDel) && iSaleUserState.equals("0") )
		{
			// 当前一个门店账号， 获取的经手人为当前一个门店的经手人
			if (1 == BusiUtil.getProductType()
					&& (1 == BusiUtil.getProductType() && !BusiUtil.getValue(saleData, "SaleUserBranchId").equals(branchId))) {
				// 经手人和门店不匹配时经手人为空
				saleUserDropDown.setText("", "");

			} else {
				clientId2 = getJsonString(saleData,SaleModifyDataAdapter.PARAM_SaleUser);
				String saleUserName = getJsonString(saleData,SaleModifyDataAdapter.PARAM_SaleUserName);
				if(BusiUtil.getProductType() != 2)
				{
					String iSaleUserType = getJsonString(saleData,"SaleUserType");
					
					// An empty or "0" SaleUserType is shown as an employee and enables
					// hasWarehouseList. Type "1" is shown as a guide and disables it. Any other
					// type gets no suffix and leaves hasWarehouseList unchanged.
					if (!StringUtil.isStringEmpty(iSaleUserType) && !"0".equals(iSaleUserType)) {
						if ("1".equals(iSaleUserType)) {
							saleUserName += "（导购员）";
							hasWarehouseList = false;
						}
					} else {
						saleUserName += "（员工）";
						hasWarehouseList = true;
					}
				}
				saleUserDropDown.setText(clientId2, saleUserName);
			}
        }
		else if (iSaleUserDel.equals("1")) {
			clientId2 = "";
            saleUserDropDown.setText("", "");
            String compatibility = "经手人已停用，请重新选择经手人";
            AndroidUtil.showToastMessage(this, compatibility, 1);
        } else if (iSaleUserState.equals("1")) {
			clientId2 = "";
            saleUserDropDown.setText("", "");
			String compatibility = "经手人已锁定，请重新选择经手人";
            AndroidUtil.showToastMessage(this, compatibility, 1);
        }
		
		((FormRemarkEditText)findViewById(R.id.saleRemark)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleRemark));
		
		updateProductView();
		
		//折扣率设置
		FormEditText disRateSet = ((FormEditText)findViewById(R.id.discountRate));
		int discountType = saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		ImageView disTypeIMG=(ImageView)findViewById(R.id.discount_type_img);		
		// DiscountType 0 means the field holds a rate. Any other value makes it a money amount
		// filled from DisAmt.
		if(discountType == 0){
			isDiscountRate=true;
			disRateSet.setIsInputMoney(false);
			disRateSet.setLabel("折扣率");
			disTypeIMG.setImageResource(R.drawable.icon_discount_rate);
			disRateSet.setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else{
			isDiscountRate=false;
			disTypeIMG.setImageResource(R.drawable.icon_discount_amt);
			disRateSet.setLabel("折扣额");
			disRateSet.setIsInputMoney(true);
			disRateSet.setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_DisAmt));
		}
		//折扣率设置结束
		
		//送货信息初始化
		String saleDate = BusiUtil.getValue(saleData, "ReceDate");//送货日期
		String linkMan = BusiUtil.getValue(saleData, "ClientLink");//送货联系人
		String linkTel = BusiUtil.getValue(saleData, "ClientTel");//送货联系电话
		String address = BusiUtil.getValue(saleData, "ReceAddress");//送货地址
		
		ImageView sendImg = (ImageView)findViewById(R.id.send_image);
		DropDownView sendDate = (DropDownView)findViewById(R.id.send_date);
		FormEditText sendLinkMan = (FormEditText)findViewById(R.id.link_man);
		FormEditText sendLinkTel = (FormEditText)findViewById(R.id.link_tel);
		FormRemarkEditText sendAddress = (FormRemarkEditText)findViewById(R.id.send_address);

		
		// Delivery info counts as absent only when all four fields are empty. The hidden fields
		// are still prefilled with today's date and the client's stored contact, so turning
		// delivery on shows those values.
		if(StringUtil.isStringEmpty(saleDate) &&
				StringUtil.isStringEmpty(linkMan) &&
				StringUtil.isStringEmpty(linkTel) &&
				StringUtil.isStringEmpty(address)){
			hasSendInfo = false;
			sendImg.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			
			//送货信息隐藏时，用客户相关信息填充
			String oldClientLink = BusiUtil.getValue(saleData, "OldClientLink");
			String oldClientTel = BusiUtil.getValue(saleData, "OldClientTel");
			String oldClientAddress = BusiUtil.getValue(saleData, "OldClientAddress");
			
			sendDate.setText(CommonUtil.getNowDateStr());
			sendLinkMan.setText(oldClientLink);
			sendLinkTel.setText(oldClientTel);
			sendAddress.setText(oldClientAddress);
		}else{
//			有值，则将相关信息回显：
			hasSendInfo = true;
			sendImg.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			
			sendDate.setText(saleDate);
			sendLinkMan.setText(linkMan);
			sendLinkTel.setText(linkTel);
			sendAddress.setText(address);
		}
		
         //---送货信息结束---
	}
	
	/**
	 * Applies only to lines that already carry DiscountRate. The rate is SalePrice / RefPrice ×
	 * 100 to 2 decimals, e.g. 80 / 100 gives 80.00. Any failure, such as a missing or zero
	 * RefPrice, leaves the stored value unchanged.
	 */
	private void calcDiscountRate(Map<String, Object> map){
		try{
			if(map.containsKey("DiscountRate")){
				map.put("DiscountRate", DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(map.get("SalePrice").toString(),
						map.get("RefPrice").toString()), 100.0), 2));
			}
		}catch(Exception e){}
	}
}
