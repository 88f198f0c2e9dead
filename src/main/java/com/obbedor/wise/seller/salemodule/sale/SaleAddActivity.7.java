package com.obbedor.wise.seller.salemodule.sale;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.util.SaleTranslateUtil;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit screen for a sale bill. It rebuilds the product rows and form fields from the stored bill
 * JSON, adjusting them to the current tax, account, client and salesman rules.
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
	
	public static String taxRateStr = "";
	/**
	 * Static, so rows persist across instances. Neither loader clears it, so it must be emptied
	 * before a bill is loaded or rows from an earlier bill stay in the list.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<>();
	SaleAndStorageBusiness saleAndStorageBusiness;
	CommonBusiness commonBusiness;
	String branchId;
	AutoCompleteTextView clientNameView;
	Timer timer;
	private FormEditText otherAmtEdit;
	private DropDownView warehouseDropDown;
	private DropDownView branchDropDown;
	private DropDownView salesmanDropDown;
	private DropDownView accountDropDown;
	private FormCanEditSaleSpinner clientSpinner;
	private String extraValue;
	private String warehouseId;
	private String accountId;
	private String accountType;
	private String salesmanId;
	private boolean isDiscountByRate;
	private boolean isRetail;
	private String warehouseName;
	private boolean hasSendInfo;
	private String busiFilePath;
	private String busiFileName;
	private boolean hasStoppedProduct;
	private boolean hasStoppedPackage;
	private boolean hasDeletedProduct;
	private JSONObject detailJson;
	private ClientBusiUserUtil clientBusiUserUtil;
	private boolean isEmployee;
	JSONObject saleDetailJson;
	private TextView receDateView;
	private TextView clientLinkView;
	private TextView clientTelView;
	private TextView sendAddressView;
	private String sendDate;
	private String clientLink;
	private String clientTel;
	private String receAddress;
	
	private int originalProductCount = 0;
	private List<Double> priceList;
	
	/**
	 * 加载单据明细
	 */
	private void loadSaleDetails(){
		Set<String> noTaxProIdSet = new HashSet<String>();
		detailJson = new JSONObject();
		// Counters and lists are reset on each call, but the stopped or deleted flags are only
		// ever set to true here and never cleared.
		originalProductCount = 0;
		priceList = new ArrayList<Double>();
		try {
			JSONArray spJarrays = billData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
			String isOpenTaxRate = "";
			if(billData.has("IsOpenTaxRate")){
				isOpenTaxRate = billData.getString("IsOpenTaxRate");
			}
			for(int i =0;i<spJarrays.length();i++){
				JSONObject productJson = spJarrays.getJSONObject(i);
				// The sum covers every row, including stopped, deleted and fully returned ones,
				// before any row is filtered out.
				originalProductCount += Double.parseDouble(productJson.getString("SaleCount"));
				priceList.add(Double.parseDouble(productJson.getString("SaleCount")));
				// A package row (PTId set) contributes each component's ProductId rather than its
				// own. The set drops duplicates, and rows skipped below are still collected.
				if(StringUtil.isStringNotEmpty(BusiUtil.getValue(productJson, "PTId")))
				{
					JSONArray packageDetailJson = productJson.getJSONArray("PackageDetail");
					for(int j = 0; j < packageDetailJson.length(); j++){
						noTaxProIdSet.add(packageDetailJson.getJSONObject(j).getString("ProductId"));
					}
				}
				else
				{
					noTaxProIdSet.add(productJson.getString("ProductId"));
				}
				// An empty ProductState counts as active. Any other value than 1 marks the row
				// stopped, and PTId decides whether it is a product or a package.
				if(1 != StringUtil.StringToInt(productJson.getString("ProductState")) && StringUtil.isStringNotEmpty(productJson.getString("ProductState")))
				{
					if(StringUtil.isStringEmpty(productJson.getString("PTId")))
					{
						hasStoppedProduct = true;
					}
					else
					{
						hasStoppedPackage = true;
					}
				}else if(productJson.has("ProductIsDel") && 1 == StringUtil.StringToInt(productJson.getString("ProductIsDel"))){
					hasDeletedProduct = true;
				}
				else
				{
					double nrc = StringUtil.strToDouble(productJson.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
					// Rows with nothing left to return are skipped. Kept rows show NoReturnCount
					// as their SaleCount instead of the original quantity.
					if(nrc <= 0){
						continue;
					}
					Map temp = new HashMap();
					Iterator sListItor = productJson.keys();
					while(sListItor.hasNext()){
						String d = (String)sListItor.next();
						// PackageDetail is copied into a new array, SNList is dropped, LowerPrice
						// is stored as LowSalePrice, and every other value goes through
						// objectToDoubleString.
						if(d.equals("PackageDetail")){
							JSONArray arr = new JSONArray(BusiUtil.getValue(productJson, "PackageDetail"));
							JSONArray newArr = new JSONArray();
							for(int i1=0;i1<arr.length();i1++){
								newArr.put(arr.getJSONObject(i1));
							}
							temp.put(d,newArr);
						} 
						else if(!d.equals("SNList")){
							if(d.equals("LowerPrice"))
								temp.put("LowSalePrice", StringUtil.objectToDoubleString(productJson.get(d)));
							else
								temp.put(d,StringUtil.objectToDoubleString(productJson.get(d)));
						}
					}
					temp.put("SaleCount", nrc);
					// Tax follows the current system setting, not the bill's. If the bill had tax
					// and the system now has none, tax becomes 0 and AfterTaxAmt equals SaleAmt.
					if("1".equals(isOpenTaxRate) && isOpenSaleTaxRate == 0){
						//单据开启税率,系统关闭税率，税率为0
						temp.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
						temp.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
						temp.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, temp.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
					}else if ("0".equals(isOpenTaxRate) && isOpenSaleTaxRate == 1) {
						//单据关闭税率，系统开启税率，传当前系统税率
						Double taxRateDouble = StringUtil.strToDouble(taxRateStr);
						Double saleAmt = StringUtil.strToDouble(temp.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
						temp.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
						temp.put(SaleModifyDataAdapter.PARAM_TaxAmt, (StringUtil.mul(saleAmt, taxRateDouble) / 100) + "");
						temp.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, ((StringUtil.mul(saleAmt, taxRateDouble) / 100) + saleAmt) + "");
					}
					
					// Runs after the copy so the rate is recomputed from the copied SalePrice and
					// RefPrice.
					calcDiscountRate(temp);
					listData.add(temp);
				}
			} 
			JSONArray proArray = new JSONArray();
			for (String productId : noTaxProIdSet)
			{
			    JSONObject jo = new JSONObject();
			    jo.put("ProductId", productId);
			    proArray.put(jo);
			}
			lastSaleId = SaleTranslateUtil.translateToBeanList(listData);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String lastSaleId;
	
	private JSONObject billData;

	
	/**
	 * Same row conversion as loadSaleDetails, but quantities are kept as stored. Stopped or
	 * deleted rows are flagged and skipped, then the header fields are filled from saleDetailJson.
	 */
	public void initFormData() throws JSONException{
		
		JSONArray spJarrays = saleDetailJson.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		String isOpenTaxRate = "";
		if(saleDetailJson.has("IsOpenTaxRate")){
			isOpenTaxRate = saleDetailJson.getString("IsOpenTaxRate");
		}
		for(int i =0;i<spJarrays.length();i++){
			JSONObject temp = spJarrays.getJSONObject(i);
			if(1 != StringUtil.StringToInt(temp.getString("ProductState")) && StringUtil.isStringNotEmpty(temp.getString("ProductState")))
			{
				if(StringUtil.isStringEmpty(temp.getString("PTId")))
				{
					hasStoppedProduct = true;
				}
				else
				{
					hasStoppedPackage = true;
				}
				continue;
			}else if (temp.has("ProductIsDel") && 1 == StringUtil.StringToInt(temp.getString("ProductIsDel"))) {
				hasDeletedProduct = true;
				continue;
			}
			Map map = new HashMap();
			Iterator sListItor = temp.keys();
			while(sListItor.hasNext()){
				String d = (String)sListItor.next();
				if(d.equals("PackageDetail")){
					JSONArray arr = new JSONArray(BusiUtil.getValue(temp, "PackageDetail"));
					JSONArray newArr = new JSONArray();
					for(int i1=0;i1<arr.length();i1++){
						newArr.put(arr.getJSONObject(i1));
					}
					map.put(d,newArr);
				} 
				else if(!d.equals("SNList")){
					if(d.equals("LowerPrice"))
						map.put("LowSalePrice", StringUtil.objectToDoubleString(temp.get(d)));
					else
						map.put(d,StringUtil.objectToDoubleString(temp.get(d)));
				}
			}
			
			if("1".equals(isOpenTaxRate) && isOpenSaleTaxRate == 0){
				//单据开启税率,系统关闭税率，税率为0
				map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
				map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
				map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
			}else if ("0".equals(isOpenTaxRate) && isOpenSaleTaxRate == 1) {
				//单据关闭税率，系统开启税率，传当前系统税率
				Double taxRateDouble = StringUtil.strToDouble(taxRateStr);
				Double saleAmt = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
				map.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
				map.put(SaleModifyDataAdapter.PARAM_TaxAmt, (saleAmt * taxRateDouble / 100) + "");
				map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, ((saleAmt * taxRateDouble / 100) + saleAmt) + "");
			}
			
			calcDiscountRate(map);
			listData.add(map);
		} 
		
		warehouseId = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseId);
		
		branchId = getJsonStringOrEmpty(saleDetailJson, "BranchId");
		clientSpinner.setBranchId(branchId);
		String branchName = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_BranchName);
		this.setBranch(branchId, branchName);
		
		warehouseName = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_WarehouseName);
		warehouseDropDown.setText(warehouseId, warehouseName);
		if(BusiUtil.getValue(saleDetailJson, "IsMultiWarehouse", 0) == 1){
			warehouseDropDown.setState(true,true);
		}
		branchDropDown.setText(branchId, branchName);
		
		clientNameView.setFocusable(true);
		clientNameView.setFocusableInTouchMode(true);
		
		int billType = 0;
		// A stored BillType of 2 is treated as 0. Only 1 means wholesale, and any other value,
		// including a missing one, means retail.
		if(saleDetailJson.has(SaleModifyDataAdapter.PARAM_BillType) && (billType = saleDetailJson.getInt(SaleModifyDataAdapter.PARAM_BillType)) == 2){
			billType = 0;
		}
		((TextView)findViewById(R.id.sale_type_str)).setText(1 == billType?"批发":"零售");
		if(billType != 1){
			isRetail = true;
		}else{
			isRetail = false;
		}
		((TextView)findViewById(R.id.saleAmt)).
		setText(StringUtil.parseMoneySplitView(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleAmt), 
				UserLoginInfo.getInstances().getPriceDecimalDigits()));
		
		if(1 == isOpenSaleTaxRate){
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_TaxAmt));
		}else{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		otherAmtEdit.setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_OtherAmt));
		accountType = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountType);
		
		// On product type 2 with payEndState 3, account types 1 and 2 fall back to "0" after the
		// alert, and no account is copied. Otherwise the account is copied only when it is not
		// stopped.
		if (("1".equals(accountType) || "2".equals(accountType)) && BusiUtil.getProductType() == 2 && 3 == payEndState) {
			this.alert(getString(R.string.moblie_payment_expired));
			accountType = "0";
		}else if( "0".equals(getJsonStringOrEmpty(saleDetailJson, "AccountIsStop"))){
			accountId = this.getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountId);
			accountType = this.getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountType);
			accountDropDown.setText(accountId,
			this.getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_AccountName));
		}
		
		// Dates are compared as strings, so both values must share the same format. A sale date on
		// or before LastBalanceDate is left blank so a new date has to be chosen.
		if(LoginActivity.LastBalanceDate.compareTo(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleDate)) >= 0) {
			((DropDownView) findViewById(R.id.saleDate)).setText("");
		} else {
			((DropDownView) findViewById(R.id.saleDate)).setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleDate));
		}
		String isUserDel = getJsonStringOrEmpty(saleDetailJson, "SaleUserDel");
		String isUserState = getJsonStringOrEmpty(saleDetailJson, "SaleUserState");
		String userName = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleUserName);
		String isShared = getJsonStringOrEmpty(saleDetailJson, "ClientIsShared");
		clientBusiUserUtil.setClientData(saleDetailJson);
		// When the client has a bound user, that user's deleted or locked state and name replace
		// the bill's salesman fields.
		if (clientBusiUserUtil.hasUser()) {
			if(clientBusiUserUtil.isUserDel())
				isUserDel = "1";
			else
				isUserDel = "0";
			if(clientBusiUserUtil.isUserLock())
				isUserState = "1";
			else
				isUserState = "0";
			userName = clientBusiUserUtil.getClientBusiUserName();
		}
		
		// A non-admin editing a bill from another branch with an unshared client gets no salesman.
		// Branch ids are compared without regard to case.
		if(!UserLoginInfo.getInstances().getIsAdmin() && !branchId.toLowerCase().equals(UserLoginInfo.getInstances().getBranchId().toLowerCase()) && !isShared.equals("1")){
			salesmanId = "";
			salesmanDropDown.setText("", "");
		}else{
			if("0".equals(isUserDel) && isUserState.equals("0")){
				// This reduces to: product type 1 and the salesman's branch differs from the
				// bill's branch, in which case the salesman text is cleared.
				if((1 == BusiUtil.getProductType() && (1 != BusiUtil.getProductType() || !BusiUtil.getValue(saleDetailJson, "SaleUserBranchId").toLowerCase().equals(branchId.toLowerCase())))){
					((DropDownView) findViewById(R.id.saleUser)).setText("");
				}else{
					salesmanId = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleUser);
					if(BusiUtil.getProductType() != 2){
						String saleUserType = getJsonStringOrEmpty(saleDetailJson, "SaleUserType");
						// An empty or "0" SaleUserType means an employee, whose warehouse
						// permission is checked. "1" means a shopping guide, whose name gets the
						// suffix.
						if (StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)) {
							isEmployee = true;
							checkWarehousePerm(salesmanId);
						} else if ("1".equals(saleUserType)) {
							userName = userName + "（导购员）";
							isEmployee = false;
						}
					}
					((DropDownView) findViewById(R.id.saleUser)).setText(salesmanId, userName);
				}
			}else if(isUserDel.equals("1")){
				salesmanId = "";
				salesmanDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, getString(R.string.busiuser_stop_tip), 1);
			}else if(isUserState.equals("1")){
				salesmanId = "";
				salesmanDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, getString(R.string.busiuser_locked_tip), 1);
			}
		}
		
		String isStop = saleDetailJson.getString("ClientIsStop");
		String clientId = getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ClientId);
		CustomBusiness bu = new CustomBusiness(this);
		bu.queryCustomDetail(clientId);
		
		// This local branchId is the client's branch and shadows the field. this.branchId below is
		// still the bill's branch.
		String branchId = getJsonStringOrEmpty(saleDetailJson, "ClientBranchId");
		if(isStop.equals("1")){
			clientSpinner.setText("", "");
			AndroidUtil.showToastMessage(baseContext, getString(R.string.client_stop_tip), 0);
		}else{
			if(!UserLoginInfo.getInstances().getIsAdmin() && !branchId.toLowerCase().equals(this.branchId.toLowerCase()) && !isShared.equals("1")){
				clientSpinner.setText("", "");
			}else{
				// A client bound to another user needs the LookOtherClient permission. Without it
				// the client is cleared and the salesman falls back to the logged-in user, but
				// only if that user is in the bill's branch.
				if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){
					clientSpinner.setText("", "");
					clientBusiUserUtil.reset();
					if(UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(this.branchId.toLowerCase())){
						salesmanId = UserLoginInfo.getInstances().getUserId();
						userName = UserLoginInfo.getInstances().getUserName();
					}else{
						salesmanId = "";
						userName = "";
					}
					salesmanDropDown.setText(salesmanId, userName);
				}else{
					clientSpinner.setText(clientId, getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ClientName));
					commonBusiness.queryIsOverdueByClientName(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_ClientName));
				}
			}
		}
		
		((TextView)findViewById(R.id.saleRemark)).setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleRemark));
		if(StringUtil.isStringNotEmpty(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_SaleRemark))){
			findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
		}
		
		FormEditText discountRateView = (FormEditText) findViewById(R.id.discountRate);
		ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
		// The product list is refreshed before the discount fields are set.
		refreshProductView();
		int discountType = 0;
		if(saleDetailJson.has(SaleModifyDataAdapter.PARAM_DiscountType)){
			discountType = saleDetailJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		}
		// A missing DiscountType counts as 0, meaning the discount is a rate (%). Any other value
		// means a fixed amount (元) read from DisAmt.
		if(0 == discountType){
			isDiscountByRate = true;
			((TextView)findViewById(R.id.discount_type_txt)).setText("%");
		}else{
			((TextView)findViewById(R.id.discount_type_txt)).setText("元");
			isDiscountByRate = false;
		}
		if(isDiscountByRate){
			discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
			discountRateView.setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else
		{			
			discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
			discountRateView.setText(getJsonStringOrEmpty(saleDetailJson, SaleModifyDataAdapter.PARAM_DisAmt));//优惠金额			
		}
		//附件信息
		busiFilePath = BusiUtil.getValue(saleDetailJson, "BusiFilePath");
		busiFileName = BusiUtil.getValue(saleDetailJson, "BusiFileName");
		refreshRemarkButton();
		sendDate = BusiUtil.getValue(saleDetailJson,"ReceDate");
		clientLink = BusiUtil.getValue(saleDetailJson,"ClientLink");
		clientTel = BusiUtil.getValue(saleDetailJson,"ClientTel");
		receAddress = BusiUtil.getValue(saleDetailJson,"ReceAddress");
		//显示
		if (StringUtil.isStringEmpty(sendDate)&&StringUtil.isStringEmpty(clientLink)
				&&StringUtil.isStringEmpty(clientTel)&&StringUtil.isStringEmpty(receAddress)) {
			hasSendInfo = false;
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
		}else{
			hasSendInfo = true;
			findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
			//取消保存按钮
			findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
			receDateView.setText(sendDate);
			clientLinkView.setText(clientLink);
			clientTelView.setText(clientTel);
			sendAddressView.setText(receAddress);
		}

		// Computed only after listData holds every converted row.
		lastSaleId = SaleTranslateUtil.translateToBeanList(listData);

		this.initPhotoView();

	}
	
	/**
	 * Salesman follows the client's bound user unless that client belongs to another branch, in
	 * which case it is cleared. With no bound user, the logged-in user is used only within their
	 * own branch.
	 */
	private void refreshSaleUser(){
		if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.getClientBranchId().toLowerCase().equals(branchId.toLowerCase())) {
			salesmanId = "";
			salesmanDropDown.setText("", "");
		}else{
			if(clientBusiUserUtil.hasUser()){
				salesmanId = clientBusiUserUtil.getClientBusiUserId();
				// User type "1" is a shopping guide; every other value is treated as an employee.
				isEmployee = !clientBusiUserUtil.getClientBusiUserType().equals("1");
				String name = clientBusiUserUtil.getClientBusiUserName();
				if(isEmployee){
					name = name + "（员工）";
				}else{
					name = name + "（导购员）";
				}
				salesmanDropDown.setText(salesmanId, name);
			}else{
				if(!UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(branchId.toLowerCase())){
					salesmanId = "";
					salesmanDropDown.setText("", "");
				}else {
					salesmanId = UserLoginInfo.getInstances().getUserId();
					String name = UserLoginInfo.getInstances().getUserName() + "（员工）";
					isEmployee = true;
					salesmanDropDown.setText(salesmanId, name);
				}
			}
			
		}
	}

	/**
	 * 计算折扣率
	 */
	private void calcDiscountRate(Map<String, Object> map){
		try{
			// Only rows that already have a DiscountRate are recomputed. For example, SalePrice 80
			// and RefPrice 100 give 80 at two decimals. A RefPrice of 0 gives "100". Any exception
			// leaves the row's earlier value unchanged.
			if(map.containsKey("DiscountRate")){
				String price = map.get("SalePrice").toString();
				String refPrice = map.get("RefPrice").toString();
				String saleRate = "100";
				if(StringUtil.strToDouble(refPrice) != 0)
					saleRate = DoubleUtil.getPriceStr(
					DoubleUtil.mul(DoubleUtil.div(price, refPrice), 100), 2);
				map.put("DiscountRate", saleRate);
			}
			
		}catch (Exception e) {
		}
	}
	
}
