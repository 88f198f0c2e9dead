package com.obbedor.wise.seller.activity.goods.sale;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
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
 * Screen that builds a new sale bill from an existing one (saleData), carrying over each line's
 * not-yet-returned quantity, or starts from branch defaults when there is no source bill.
 */
public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener  {

	SaleAndStorageBusiness saleAndStorageBusiness;
	CommonBusiness commonBusiness;

	private JSONObject orderFormData = null;
	JSONObject saleData = null;

	private FormEditText billNoView = null;
	/**
	 * Static, so every instance shares it; initOrderFormData only appends rows to it.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	private DropDownView warehouseDropDown;
	private DropDownView saleUserDropDown;
	private DropDownView accountDropDown;

	AutoCompleteTextView clientInput = null;
	private FormCanEditSaleSpinner clientSpinner = null;
	private String warehouseId;
	private String clientId2;

	private String warehouseName;
	private String defaultWarehouseId;
	private String defaultWarehouseName;

	private String accountId;
	private String accountType;
	String branchId;
	private String intentBranchId;
	private String intentIsShare;
	private String branchName;
	private String billId;
	boolean isAutoSave = false;
	private boolean isDiscountRate = false; // 是否为折扣率
	private boolean isCustomIntent = false;
	private boolean hasWarehouseList;

	private boolean isSaleType = false; // 是否为零售开单方式

	private int payModeIndex = 0;

	/**
	 * Percent as text: "13" means 13%, and it is divided by 100 wherever it is used.
	 */
	public static String taxRateStr = ""; //当前税率参数

	private List<Double> originalCounts = null;

	private boolean hasSendInfo = false;

	private String clientRank;

	/**
	 * paidAmount and discountAmount are only set when the source bill's DiscountType is 1, so
	 * otherwise the per-line discount split below gives 0.
	 */
	private double paidAmount = 0D;

	private double discountAmount = 0D;

	private FormEditText amountInput;

	private FormEditText otherAmtView; //其他费用

	private boolean hasDeletedFilter = false;
	private boolean hasDeletedProduct = false;


	/**
	 * Requires saleData to hold the details array and DiscountType, since both are read without a
	 * has() check and throw JSONException when absent. Every detail needs SaleCount, ProductId,
	 * NoReturnCount and ProductState.
	 */
	public void initOrderFormData() throws JSONException{
		payModeIndex = 0;
		originalCounts = new ArrayList<Double>();
		orderFormData = new JSONObject();
		orderFormData.put("OrderProductList", new JSONArray());

		JSONArray array = saleData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);

		String IsSaleTaxRate = "";
		if(saleData.has("IsOpenTaxRate")) 
			IsSaleTaxRate = saleData.getString("IsOpenTaxRate");

		if(saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType) == 1){
			paidAmount = BusiUtil.getValue(saleData, "SaleAmt", 0D);
			discountAmount = StringUtil.strToDouble(getJsonString(saleData, SaleModifyDataAdapter.PARAM_DisAmt));
		}

		// payModeIndex is an int, so each += narrows the running total. Counts 1.5 then 2.5 give
		// 1, then 3. It and originalCounts take every detail row, including rows skipped below, so
		// originalCounts lines up with the source details, not with listData.
		for(int i = 0; i < array.length(); i++){
			JSONObject order = array.getJSONObject(i);
			// 累计商品销售数量
			payModeIndex += Double.parseDouble(order.getString("SaleCount"));

			originalCounts.add(Double.parseDouble(order.getString("SaleCount")));

			JSONArray jsonArray = orderFormData.getJSONArray("OrderProductList");
			int len = jsonArray.length();
			boolean isFound = false;
			// One OrderProductList entry per product, with ProductId compared case-insensitively,
			// even when several detail rows share it.
			for (int j = 0; j < len; j++) {
				JSONObject jsonObj = jsonArray.getJSONObject(j);
				if (order.getString(
						MerchandiseListAdapter.PARAM_ProductId).toLowerCase()
						.equals(jsonObj.getString(
								MerchandiseListAdapter.PARAM_ProductId).toLowerCase())) {

					isFound = true;
					break;
				}
			}
			if (!isFound)
				orderFormData.getJSONArray("OrderProductList").put(
						new JSONObject().put(
								"ProductId",
								order.getString(MerchandiseListAdapter.PARAM_ProductId)));

			// 未退货数量大于0时才带入当前商品
			double noReturnCount = StringUtil.strToDouble(order.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
			// Rows with nothing left to return are dropped. ProductState 0 is checked before
			// ProductIsDel, and rows caught by either only raise a flag and never reach listData.
			if(noReturnCount > 0){
				if(order.getInt("ProductState") == 0){
					hasDeletedFilter = true;
				}else if(order.has("ProductIsDel") && 1 == order.getInt("ProductIsDel")) {
					hasDeletedProduct = true;
				}else {
					Map<String,Object> orderInfo = new HashMap<String,Object>();
					for (Iterator<String> it = order.keys();it.hasNext();) {
						String key = it.next();
						// Id and LowerPrice are stored under renamed keys. Every other key is
						// copied as is.
						if (key.equals("Id")){
							orderInfo.put("OrderDetailId", order.get(key));
						}else if(key.equals("LowerPrice")){
							orderInfo.put("LowSalePrice", order.get(key));//添加最低售价
						}else{
							orderInfo.put(key, order.get(key));
						}
					}
					//单价
					double singlePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(orderInfo,"SalePrice"));
					//未退货数量作为销售数量
					double txCount = noReturnCount;
					// Quantity is the unreturned count. For example, 3 at 10 gives 30, and a 13%
					// rate gives tax 3.9 and 33.9 after tax.
					double amount = StringUtil.mul(txCount, singlePrice);
					double discoutRate = StringUtil.strToDouble(BusiUtil.getValue(order, SaleModifyDataAdapter.PARAM_TaxRate).toString());

					double aTax = StringUtil.add(amount, StringUtil.mul(amount, StringUtil.div(discoutRate, 100)));
					double taxAmt = StringUtil.mul(amount, StringUtil.div(discoutRate, 100));

					orderInfo.put(SaleModifyDataAdapter.PARAM_SaleCount, txCount + "");
					orderInfo.put(SaleModifyDataAdapter.PARAM_SaleAmt, amount + "");
					orderInfo.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, aTax + "");
					orderInfo.put(SaleModifyDataAdapter.PARAM_TaxAmt, taxAmt + "");

					// Only a change in the tax setting since the original bill overrides the row's
					// rate. Other combinations keep the values computed above.
					if("1".equals(IsSaleTaxRate) && isOpenSaleTaxRate == 0){//原单启用税率、当前参数禁用
						orderInfo.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");// 税率
						orderInfo.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");// 税额
						orderInfo.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, orderInfo.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());// 税后金额
					}else if("0".equals(IsSaleTaxRate) && isOpenSaleTaxRate == 1){//原单未启用税率、当前参数启用
						Double rate = StringUtil.strToDouble(taxRateStr);
						Double saleAmt = StringUtil.strToDouble(orderInfo.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());

						orderInfo.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);// 税率
						// For example, SaleAmt 30 with taxRateStr "6" gives tax 1.8 and 31.8 after
						// tax.
						orderInfo.put(SaleModifyDataAdapter.PARAM_TaxAmt, (saleAmt * StringUtil.div(rate, 100)) + "");// 税额
						orderInfo.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, (saleAmt + saleAmt * rate / 100) + "");// 税后金额
					}

					//记录原始数量，用于判断销售数量是否修改过
					double originalCount = BusiUtil.getValue(order, SaleModifyDataAdapter.PARAM_SaleCount, 0);
					orderInfo.put("OriginalCount", originalCount);
					orderInfo.put("OriginalNoReturnCount", noReturnCount);

					//按金额比例分摊折让额
					double itemSaleAmt = BusiUtil.getValue(order, SaleModifyDataAdapter.PARAM_SaleAmt, 0D);

					// The share uses the row's original SaleAmt, not the recomputed amount. With
					// row 40, bill 100 and discount 10, the row gets 4. The per-unit value divides
					// by the original SaleCount, so a count of 2 gives 2.
					if(discountAmount != 0 && itemSaleAmt != 0){
						double itemDiscAmt = StringUtil.mul(StringUtil.div(itemSaleAmt, paidAmount), discountAmount);
						orderInfo.put("DisAmt", itemDiscAmt);
						orderInfo.put("SingleDisAmt", StringUtil.div(itemDiscAmt, originalCount));
					}else{
						orderInfo.put("DisAmt", 0D);
						orderInfo.put("SingleDisAmt", 0D);
					}

					listData.add(orderInfo);
				}
			}
		}

		// 填充机构
		branchId = getJsonString(saleData, "BranchId");
		branchName = getJsonString(saleData, "BranchName");

		// With no branch, applyDefaultData later falls back to the logged-in user's branch.
		if(StringUtil.isStringNotEmpty(branchId)) {
			saleAndStorageBusiness.querySystemAllDefault(branchId);
		}

		// 填充客户信息
		String clientId = getJsonString(saleData,	SaleModifyDataAdapter.PARAM_ClientId);
		String clientName = getJsonString(saleData,	SaleModifyDataAdapter.PARAM_ClientName);
		clientSpinner.setText(clientId, clientName);
		clientRank = getJsonString(saleData, "ClientRank");
		commonBusiness.queryIsOverdueByClientName(getJsonString(saleData,	SaleModifyDataAdapter.PARAM_ClientName));
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);

		//填充开单方式
		int billTypeInt = 0;
		if(saleData.has(SaleModifyDataAdapter.PARAM_BillType)){
			billTypeInt = saleData.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}
		ImageView saleTypeImg = ((ImageView) findViewById(R.id.sale_type_img));
		// BillType 1 is wholesale. Any other value, or none, is retail.
		if(1 != billTypeInt){
			isSaleType = true;
			saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
		}else{
			isSaleType = false;
			saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);

		}
		((TextView) findViewById(R.id.sale_type_str)).setText((1 == billTypeInt ? "批发" : "零售"));

		if (billTypeInt != 1) {
			isSaleType = true;
		}else{
			isSaleType = false;
		}

		((FormEditText) findViewById(R.id.saleAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleAmt));

		//启用销售税率时显示税额
		if(isOpenSaleTaxRate==1){
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));
		}else{
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}

		//其他产生费用
		otherAmtView.setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_OtherAmt));


		// 填充销售日期
		((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
		// 填充经手人
		String saleUserDel = getJsonString(saleData, "SaleUserDel");
		String saleUserLockState = getJsonString(saleData, "SaleUserState");
		// The handler is carried over only when neither deleted nor locked. On product type 1 they
		// must also belong to the bill's branch.
		if("0".equals(saleUserDel) && saleUserLockState.equals("0")){

			if(BusiUtil.getProductType() != 1 || ((BusiUtil.getProductType() == 1) && (BusiUtil.getValue(saleData, "SaleUserBranchId").equals(branchId)))){
				clientId2 = getJsonString(saleData,	SaleModifyDataAdapter.PARAM_SaleUser);
				String salerName = getJsonString(saleData,	SaleModifyDataAdapter.PARAM_SaleUserName);

				if(BusiUtil.getProductType() != 2 ){
					//按经手人类型添加标记
					String SaleUserType = getJsonString(saleData,"SaleUserType");
					// Any other SaleUserType value gets no suffix and leaves hasWarehouseList
					// unchanged.
					if(StringUtil.isStringEmpty(SaleUserType) || "0".equals(SaleUserType)){
						salerName = salerName + "（员工）";
						hasWarehouseList = true;
					}else if("1".equals(SaleUserType)){
						salerName = salerName + "（导购员）";
						hasWarehouseList = false;
					}
				}
				saleUserDropDown.setText(clientId2, salerName);
			}else{
				saleUserDropDown.setText("", "");
			}
		}else{
			//经手人停用或锁定时 经手人为空
			if(saleUserDel.equals("1")){
				clientId2 = "";
				saleUserDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人",
						Toast.LENGTH_LONG);
			}else if(saleUserLockState.equals("1")){
				clientId2 = "";
				saleUserDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人",
						Toast.LENGTH_LONG);
			}

		}

		// 填充销售备注
		FormRemarkEditText saleRemark = (FormRemarkEditText) findViewById(R.id.saleRemark);
		saleRemark.setText(getJsonString(saleData,	SaleModifyDataAdapter.PARAM_SaleRemark));

		// 填充商品
		updateProductView();

		FormEditText discountRateInput = (FormEditText)findViewById(R.id.discountRate);
		ImageView discount_type_img = (ImageView) findViewById(R.id.discount_type_img);
		// 根据折扣类型设置折扣率或折扣额
		int discountType = 0;
		// DiscountType 0 or absent shows a rate. Any other value shows an amount.
		if(saleData.has(SaleModifyDataAdapter.PARAM_DiscountType)) discountType = saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		isDiscountRate = (0 == discountType);
		if(isDiscountRate){
			discountRateInput.setLabel("折扣率");
			discount_type_img.setImageResource(R.drawable.icon_discount_rate);
			//填充折扣率
			discountRateInput.setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else{
			discountRateInput.setLabel("折扣额");
			discount_type_img.setImageResource(R.drawable.icon_discount_amt);
			//填充折扣额
			discountRateInput.setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_DisAmt));
		}

		//配送信息内容
		String sendDate = BusiUtil.getValue(saleData, "ReceDate");
		String clientLink = BusiUtil.getValue(saleData, "ClientLink");
		String clientTel = BusiUtil.getValue(saleData, "ClientTel");
		String clientAddress = BusiUtil.getValue(saleData, "ReceAddress");

		DropDownView send_date = (DropDownView) findViewById(R.id.send_date);
		FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
		FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
		FormRemarkEditText send_address = (FormRemarkEditText) findViewById(R.id.send_address);
		ImageView send_image = (ImageView) findViewById(R.id.send_image); 
		//如果配送数据为空，则收起；
		if(StringUtil.isStringEmpty(sendDate) && StringUtil.isStringEmpty(clientLink) && StringUtil.isStringEmpty(clientTel) && StringUtil.isStringEmpty(clientAddress)){
			hasSendInfo = false;
			send_image.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			//默认带出上次配送信息
			String OldClientLink = BusiUtil.getValue(saleData, "OldClientLink");
			String OldClientTel = BusiUtil.getValue(saleData, "OldClientTel");
			String OldClientAddress = BusiUtil.getValue(saleData, "OldClientAddress");
			//配送日期默认当前日期
			send_date.setText(CommonUtil.getNowDateStr());
			link_man.setText(OldClientLink);
			link_tel.setText(OldClientTel);
			send_address.setText(OldClientAddress);
		}else{
			//如果有配送信息，则默认展开
			hasSendInfo = true;
			send_image.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			send_date.setText(sendDate);
			link_man.setText(clientLink);
			link_tel.setText(clientTel);
			send_address.setText(clientAddress);

		}

		clientSpinner.setState(false, false);
		warehouseDropDown.setState(true, false);
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		clientSpinner.showLine(true);		
		billNoView.setState(false, false);
		billNoView.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.sale_type_img).setVisibility(View.VISIBLE);
		TextView sale_type_str = (TextView) findViewById(R.id.sale_type_str);
		sale_type_str.setVisibility(View.GONE);
		TextView sale_type = (TextView) findViewById(R.id.sale_type);
		sale_type_str.setTextColor(getResources().getColor(R.color.detail_content));
		sale_type.setTextColor(getResources().getColor(R.color.detail_label));
		findViewById(R.id.sale_type_line).setVisibility(View.GONE);

		findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
		warehouseDropDown.setFirstLineVisiable(true);

		if(isSaleType){
			sale_type_str.setText("零售");
		}else{
			sale_type_str.setText("批发");
		}

	}
	
	/**
	 * @Description： 加载默认的机构、仓库、客户和账户信息
	 */
	private void applyDefaultData(JSONObject datas) {
		try {
			if(StringUtil.isStringEmpty(branchId)) {
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();

				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
			}
			//加载仓库默认数据
			if(datas.has("DefaulstWarehouseList") && datas.getJSONArray("DefaulstWarehouseList").length()>0) {
				JSONArray defaultWarehouseList = datas.getJSONArray("DefaulstWarehouseList");
				if(defaultWarehouseList.length() > 0){
					JSONObject warehouse = defaultWarehouseList.getJSONObject(0);
					warehouseId = warehouse.getString("WarehouseId");
					warehouseName = warehouse.getString("WarehouseName");
					defaultWarehouseId = warehouseId;
					defaultWarehouseName = warehouseName;
				}
			}else{
				if(datas.has("LatestCreatedWarehouse") && StringUtil.isStringNotEmpty(datas.get("LatestCreatedWarehouse").toString())){
					JSONObject warehouse = datas.getJSONObject("LatestCreatedWarehouse");
					warehouseId = warehouse.getString("WarehouseId");
					warehouseName = warehouse.getString("WarehouseName");
					defaultWarehouseId = warehouseId;
					defaultWarehouseName = warehouseName;
				}
			}

			// Client defaults apply only to a new bill (no billId).
			if(StringUtil.isStringEmpty(billId)) {
				//直接选择客户对象传值
				if(getIntent().hasExtra("CustomId") && isCustomIntent){
					String customId = getIntent().getStringExtra("CustomId");
					String customName = getIntent().getStringExtra("CustomName");
					String customClientLink = getIntent().getStringExtra("ClientLink");
					String customClientTel = getIntent().getStringExtra("ClientTel");
					String clientAddress = getIntent().getStringExtra("ClientAddress");
					intentBranchId = getIntent().getStringExtra("BranchId");
					intentIsShare = getIntent().getStringExtra("IsShare");
					if(getIntent().hasExtra("ClientRank")) clientRank = getIntent().getStringExtra("ClientRank");

					FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
					FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
					FormRemarkEditText send_address = (FormRemarkEditText) findViewById(R.id.send_address);

					send_address.setMaxLength(100);

					link_man.setText(customClientLink);
					link_tel.setText(customClientTel);
					send_address.setText(clientAddress);

					clientSpinner.setText(customId, customName);
					commonBusiness.queryIsOverdueByClientName(customName);
					// Because && binds tighter than ||, this is true for any product type other
					// than 1, or for type 1 outside the system branch without IsShare. Only in
					// that case does isCustomIntent go back to false. getBooleanExtra returns
					// false when the extra is absent or not a boolean.
					if (BusiUtil.getProductType() != 1 || BusiUtil.getProductType() == 1
							&& !UserLoginInfo.getInstances().getIsSysBranch()
							&& !getIntent().getBooleanExtra("IsShare", false)) {
						isCustomIntent = false;
					}
				}else if(StringUtil.isStringNotEmpty(warehouseId)){
					clientSpinner.setClickable(true);
					clientInput.setFocusable(true);
					clientInput.setFocusableInTouchMode(true);
					//加载客户联系人默认数据
					if(datas.has("DefaulstClientList")) {
						JSONArray defaultClientList = datas.getJSONArray("DefaulstClientList");
						if(defaultClientList.length() > 0){
							JSONObject client = defaultClientList.getJSONObject(0);
							clientSpinner.setText(client.getString("ClientId"), client.getString("ClientName"));
							commonBusiness.queryIsOverdueByClientName(client.getString("ClientName"));
							String clientLink = BusiUtil.getValue(client, "ClientLink");
							String clientTel = BusiUtil.getValue(client, "ClientTel");
							String clientAddress = BusiUtil.getValue(client, "ClientAddress");
							clientRank = BusiUtil.getValue(client, "ClientRank");

							FormEditText link_man = (FormEditText) findViewById(R.id.link_man);
							FormEditText link_tel = (FormEditText) findViewById(R.id.link_tel);
							FormRemarkEditText send_address = (FormRemarkEditText) findViewById(R.id.send_address);

							send_address.setMaxLength(100);

							link_man.setText(clientLink);
							link_tel.setText(clientTel);
							send_address.setText(clientAddress);
						}else{
							clientSpinner.setText("", "");
						}
					}else{
						clientSpinner.setText("", "");
					}
				}else{
					clientSpinner.setText("", "");
					clientInput.setFocusable(false);
					clientInput.setFocusableInTouchMode(false);

				}
			}

			// Without a branch no default account applies. accountType is only updated when an
			// account is found.
			if(StringUtil.isStringNotEmpty(branchId)) {
				//默认账户
				if(datas.has("DefaulstAccountList")) {
					JSONArray defaultAccountList = datas.getJSONArray("DefaulstAccountList");
					if(defaultAccountList.length() > 0){
						accountId = defaultAccountList.getJSONObject(0).getString("AccountId");
						accountType = defaultAccountList.getJSONObject(0).getString("AccountType");
						accountDropDown.setText(accountId, defaultAccountList.getJSONObject(0).getString("AccountName"));
					}else{
						accountId = "";
						accountDropDown.setText(accountId, "");
					}
				}else{
					accountId = "";
					accountDropDown.setText(accountId, "");
				}
			}else{
				accountId = "";
				accountDropDown.setText(accountId, "");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
