package com.obbedor.wise.seller.activity.goods.sale;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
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
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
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

public class SaleAddActivity extends BaseActivity implements View.OnClickListener {

	private FormEditText clientEdit;
	public static List<Map<String, Object>> listData = new ArrayList<>();
	private double defaultDiscountRate;
	private int saleItemCount;
	SaleAndStorageBusiness saleBusiness;
	CommonBusiness commonBusiness;
	public static String taxRateStr = "";
	AutoCompleteTextView clientAutoComplete;
	private FormEditText otherAmtText;
	private double discountAmount;
	private List<Double> originalCounts;
	JSONObject saleJson;
	Timer timer;
	String branchId;
	private DropDownView warehouseView;
	private DropDownView saleUserView;
	private boolean hasDisabledProduct;
	private boolean hasDeletedProduct;
	private FormCanEditSaleSpinner clientSpinner;
	private FormEditText billNoText;
	private boolean isEmployee;
	private String saleUserId;
	private boolean isWholesale;
	private String branchName;
	private boolean isSendEnabled;
	private boolean isDiscountRate;
	private JSONObject extraJson;

    /**
     * Rebuilds the form from saleJson. Rows are appended to the static listData, and
     * originalCounts gets one entry per detail line in order.
     */
    public void initOrderFormData() throws JSONException{
		double discountRate12 = 0;
		Set<String> productSet = new HashSet<String>();
		extraJson = new JSONObject();
		saleItemCount = 0;
		originalCounts = new ArrayList<Double>();

		String IsOpenTaxRate = "";

		if(saleJson.has("IsOpenTaxRate"))
			IsOpenTaxRate = saleJson.getString("IsOpenTaxRate");

		// DiscountType must be present here because getInt throws JSONException when it is
		// missing. If the type is not 1, defaultDiscountRate and discountAmount keep their earlier
		// values, which are 0 on a fresh activity, so every line gets zero discount.
		if (saleJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType) == 1) {
			discountAmount = BusiUtil.getValue(saleJson,"SaleAmt",0.0);
			defaultDiscountRate = StringUtil.strToDouble(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_DisAmt));
		}

		JSONArray sds = saleJson.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);


		for (int i = 0; i < sds.length(); i++) {
			JSONObject temp = sds.getJSONObject(i);

			// saleItemCount is an int, so the compound assignment truncates after every addition.
			// Counts of 1.5 and 1.5 give 1 and then 2, not 3.
			saleItemCount += Double.parseDouble(temp.getString("SaleCount"));

			originalCounts.add(Double.parseDouble(temp.getString("SaleCount")));
			// For a package line, each ProductId inside PackageDetail is collected instead of the
			// line's own ProductId.
			if(StringUtil.isStringNotEmpty(BusiUtil.getValue(temp, "PTId"))){
				JSONArray pds = temp.getJSONArray("PackageDetail");
				for(int x=0;x<pds.length();x++){
					JSONObject pd = pds.getJSONObject(x);
					productSet.add(pd.getString("ProductId"));
				}
			}else{
				productSet.add(temp.getString("ProductId"));
			}

			double noreturnNum = StringUtil.strToDouble(temp.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
			// Only lines with something left to return become rows. ProductState is tested first,
			// so a line that is both disabled and deleted only sets hasDisabledProduct. Flagged
			// lines are not added to listData.
			if(noreturnNum > 0){ // 添加可退货的商品
				// 存在停用商品
				if(temp.getInt("ProductState") == 0){
					hasDisabledProduct = true;
				}else if(temp.has("ProductIsDel") && 1 == temp.getInt("ProductIsDel")){
					hasDeletedProduct = true;
				}else{
					Map<String, Object> map = new HashMap<String, Object>();
					// 复制明细字段，部分key值替换
					Iterator<String> it = temp.keys();
					while (it.hasNext()){
						String key = it.next();
						if(key.equals("Id"))
							map.put("OrderDetailId",temp.get(key));
						else if(key.equals("LowerPrice"))
							map.put("LowSalePrice",temp.get(key));
						else
							map.put(key,temp.get(key));
					}

					// Amounts are recomputed on the remaining returnable count, not the ordered
					// count. Three remaining at 10.0 with tax 13 give SaleAmt 30, TaxAmt 3.9 and
					// AfterTaxAmt 33.9.
					double discountRate1 = StringUtil.mul(noreturnNum, StringUtil.strToDouble(BusiUtil.getValueFromMap(map,"SalePrice")));
					double taxRate = StringUtil.strToDouble(BusiUtil.getValue(temp, SaleModifyDataAdapter.PARAM_TaxRate).toString());
					double saleAmt = StringUtil.add(discountRate1,StringUtil.mul(discountRate1,StringUtil.div(taxRate,100.0))) ;
					double taxAmt = StringUtil.mul(discountRate1,StringUtil.div(taxRate,100.0)) ;

					map.put(SaleModifyDataAdapter.PARAM_SaleCount, noreturnNum+"");
					map.put(SaleModifyDataAdapter.PARAM_SaleAmt, discountRate1+"");
					map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, saleAmt+"");
					map.put(SaleModifyDataAdapter.PARAM_TaxAmt, taxAmt+"");

					if ("1".equals(IsOpenTaxRate) && isOpenSaleTaxRate == 0) {// 单据开启税率而系统未开启税率功能：税率设置为0
						map.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
						map.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
						map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt,map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
					} else if ("0".equals(IsOpenTaxRate) && isOpenSaleTaxRate == 1){// 单据未开启税率而系统开启了税率功能：设置为当前系统默认税率
						Double taxRate1 = StringUtil.strToDouble(taxRateStr);
						Double saleAmt1 = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());

						map.put(SaleModifyDataAdapter.PARAM_TaxRate, taxRateStr);
						map.put(SaleModifyDataAdapter.PARAM_TaxAmt, (saleAmt1 * StringUtil.div(taxRate1,100.0))+"");
						map.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, (saleAmt1 * taxRate1/100.0 + saleAmt1)+"");
					}
					// OriginalCount is the full ordered SaleCount, and SingleDisAmt below divides
					// by it, not by the remaining count.
					double count = BusiUtil.getValue(temp,SaleModifyDataAdapter.PARAM_SaleCount,0);
					map.put("OriginalCount",count);
					map.put("OriginalNoReturnCount", noreturnNum);

					double saleAmt2 = BusiUtil.getValue(temp,SaleModifyDataAdapter.PARAM_SaleAmt,(double)0);
					// The order discount is spread over lines by their share of the original
					// SaleAmt, not the recomputed returnable amount. With order SaleAmt 200,
					// discount 20 and a line SaleAmt of 50, DisAmt is 0.25 × 20 = 5. With count 5,
					// SingleDisAmt is 1.
					if(defaultDiscountRate == 0 || saleAmt2 == 0){
						map.put("DisAmt",(double)0);
						map.put("SingleDisAmt",(double)0);
					}else{
						double percent = StringUtil.div(saleAmt2,discountAmount);
						discountRate12 = StringUtil.mul(percent, defaultDiscountRate);
						double itemDisAmt2 = discountRate12;
						map.put("DisAmt",itemDisAmt2);
						map.put("SingleDisAmt",StringUtil.div(itemDisAmt2,count));
					}
					listData.add(map);
				}
			}
		}
		// 单据中全部商品的集合
		JSONArray array = new JSONArray();
		// The set removes duplicate product ids. It covers every line, including disabled, deleted
		// and fully returned ones that got no row.
		for(String pid : productSet){
			JSONObject ji = new JSONObject();
			ji.put("ProductId",pid);
			array.put(ji);
		}
		extraJson.put("OrderProductList", array);
		
		branchId = getJsonString(saleJson, "BranchId");
		branchName = getJsonString(saleJson, "BranchName");
		// System defaults are queried only when the bill carries a branch id.
		if(StringUtil.isStringNotEmpty(branchId)){
			saleBusiness.querySystemAllDefault(branchId);
		}
		String clientId = getJsonString(saleJson,SaleModifyDataAdapter.PARAM_ClientId);
		clientSpinner.setText(clientId,getJsonString(saleJson,SaleModifyDataAdapter.PARAM_ClientName)); // 设置该值
		// 查询客户是否逾期
		commonBusiness.queryIsOverdueByClientName(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_ClientName));
		clientAutoComplete.setFocusable(true);
		clientAutoComplete.setFocusableInTouchMode(true);
		
		int billType = 0;

		if (saleJson.has(SaleModifyDataAdapter.PARAM_BillType)) {
			billType = saleJson.getInt(SaleModifyDataAdapter.PARAM_BillType);
		}

		ImageView sale_type_img=(ImageView)findViewById(R.id.sale_type_img);
		// A missing BillType counts as 0. Only BillType 1 clears isWholesale and shows "批发".
		if(1 != billType){
			isWholesale=true;
			sale_type_img.setImageResource(R.drawable.icon_sale_type_sale);
		}
		else{
			isWholesale=false;
			sale_type_img.setImageResource(R.drawable.icon_sale_type_pf);
		}
		TextView sale_type = (TextView) findViewById(R.id.sale_type_str);
		sale_type.setText( 1 == billType ? "批发":"零售");
		
		if(billType != 1){
			isWholesale = true;
		}else{
			isWholesale = false;
		}
		
		((FormEditText)findViewById(R.id.saleAmt)).setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleAmt));

		if(1 == isOpenSaleTaxRate){
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.rateAmt)).setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_TaxAmt));
		}else{
			((FormEditText)findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		
		otherAmtText.setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_OtherAmt));
		((DropDownView)findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
		
		// 经手人
		String SaleUserDel = getJsonString(saleJson, "SaleUserDel");
		String SaleUserState = getJsonString(saleJson, "SaleUserState");
		// The handler is kept only when neither deleted nor locked, and for product type 1 only
		// when their branch matches this bill's branch. Otherwise the field is blanked without a
		// message. If SaleUserDel and SaleUserState hold other values, nothing here changes the
		// handler.
		if("0".equals(SaleUserDel) && SaleUserState.equals("0")){
			if(1 != BusiUtil.getProductType() || (1 == BusiUtil.getProductType() && BusiUtil.getValue(saleJson, "SaleUserBranchId").equals(branchId))){
				saleUserId = getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleUser);
				String saleUserName = getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleUserName);
				// 修改的时候，仍然需要区分员工还是导购员
				if(BusiUtil.getProductType() != 2){
					String SaleUserType = getJsonString(saleJson, "SaleUserType");
					// 0 或为空为员工，1 为导购员
					if(StringUtil.isStringEmpty(SaleUserType) || "0".equals(SaleUserType)){
						saleUserName += "（员工）";
						isEmployee = true;
					}else if("1".equals(SaleUserType)){ // 为导购员
						saleUserName += "（导购员）";
						isEmployee = false;
					}
				}
				
				saleUserView.setText(saleUserId, saleUserName);
			}else{
				saleUserView.setText("","");
			}
		}else if(SaleUserDel.equals("1")){
			saleUserId = "";
			saleUserView.setText("","");
			AndroidUtil.showToastMessage(this, "经手人已停用，请重新选择经手人", Toast.LENGTH_LONG);
		}else if(SaleUserState.equals("1")){
			saleUserId = "";
			saleUserView.setText("","");
			AndroidUtil.showToastMessage(this, "经手人已锁定，请重新选择经手人", Toast.LENGTH_LONG);
		}
		
		((FormRemarkEditText)findViewById(R.id.saleRemark)).setText(getJsonString(saleJson,SaleModifyDataAdapter.PARAM_SaleRemark));
		
		// This runs after listData is filled so the product list shows the rows built above.
		refreshProductView();
		
		FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate);
		ImageView discountImageType = (ImageView)findViewById(R.id.discount_type_img);

		int discountType = 0;
		// Unlike the check above, a missing DiscountType defaults to 0, which shows the field as a
		// discount rate.
		if (saleJson.has(SaleModifyDataAdapter.PARAM_DiscountType)) {
			discountType = saleJson.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		}

		if(0 == discountType)
			isDiscountRate = true;
		else
			isDiscountRate = false;
		
		if(isDiscountRate){
			discountRate.setLabel("折扣率");
			discountImageType.setImageResource(R.drawable.icon_discount_rate);
			discountRate.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_DiscountRate));
		}else{
			discountRate.setLabel("折扣额");
			discountImageType.setImageResource(R.drawable.icon_discount_amt);
			discountRate.setText(getJsonString(saleJson, SaleModifyDataAdapter.PARAM_DisAmt));
		}
		// 送货信息
		String ReceDate = BusiUtil.getValue(saleJson, "ReceDate");
		String ClientLink = BusiUtil.getValue(saleJson, "ClientLink");
		String ClientTel = BusiUtil.getValue(saleJson, "ClientTel");
		String ReceAddress = BusiUtil.getValue(saleJson, "ReceAddress");
		
		
		DropDownView send_date = (DropDownView)findViewById(R.id.send_date);
		FormEditText link_man = (FormEditText)findViewById(R.id.link_man);
		FormEditText link_tel = (FormEditText)findViewById(R.id.link_tel);
		FormRemarkEditText send_address = (FormRemarkEditText)findViewById(R.id.send_address);
		ImageView send_image = (ImageView)findViewById(R.id.send_image);
		
		// Delivery is treated as off only when all four delivery fields are empty. In that case
		// the hidden fields are prefilled with today's date and the client's earlier contact
		// details.
		if(StringUtil.isStringEmpty(ReceDate) && StringUtil.isStringEmpty(ClientLink)
				&& StringUtil.isStringEmpty(ClientTel) && StringUtil.isStringEmpty(ReceAddress)){
			isSendEnabled = false;
			send_image.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			// 只需要设置客户写的几个字段
			String OldClientLink = BusiUtil.getValue(saleJson, "OldClientLink"); // 客户联系人修改前
			String OldClientTel = BusiUtil.getValue(saleJson, "OldClientTel"); // 客户电话修改前
			String OldClientAddress = BusiUtil.getValue(saleJson, "OldClientAddress");
			send_date.setText(CommonUtil.getNowDateStr());
			link_man.setText(OldClientLink);
			link_tel.setText(OldClientTel);
			send_address.setText(OldClientAddress);
		}else{
			isSendEnabled = true;
			send_image.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			send_date.setText(ReceDate);
			link_man.setText(ClientLink);
			link_tel.setText(ClientTel);
			send_address.setText(ReceAddress);
		}
		
		clientSpinner.setState(false,false);
		// The warehouse can be chosen per line only when the bill has IsMultiWarehouse set to 1.
		if(BusiUtil.getValue(saleJson, "IsMultiWarehouse", 0) == 1){
			warehouseView.setState(true, true);
		}else{
			warehouseView.setState(true,false);
		}
		
		findViewById(R.id.show_base_data).setVisibility(View.GONE);

		clientSpinner.showLine(true);
		billNoText.setState(false,false);
		
		billNoText.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.sale_type_img).setVisibility(View.VISIBLE);
		
		TextView sale_type_str = (TextView) findViewById(R.id.sale_type_str);
		findViewById(R.id.sale_type_str_ll).setVisibility(View.GONE);
		sale_type_str.setVisibility(View.GONE);
		TextView sale_type_text = (TextView)findViewById(R.id.sale_type);
		sale_type_str.setTextColor(getResources().getColor(R.color.detail_content));
		sale_type_text.setTextColor(getResources().getColor(R.color.detail_label));
		
		findViewById(R.id.sale_type_line).setVisibility(View.GONE);
		findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
		warehouseView.setFirstLineVisiable(true);

        // The label is set opposite to isWholesale, matching the text set from billType earlier.
        if(isWholesale) {
            sale_type_str.setText("零售");
        } else {
            sale_type_str.setText("批发");
        }
	}
}
