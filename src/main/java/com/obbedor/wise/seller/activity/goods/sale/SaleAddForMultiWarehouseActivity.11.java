package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.RoundBackgroundColorSpan;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddForMultiWarehouseActivity extends BaseActivity implements
		View.OnClickListener {
	public static List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();
	private double paidAmount;
	private int payMode;
	private List<Double> originalCounts;
	SaleAndStorageBusiness saleAndStorageBusiness;
	CommonBusiness commonBusiness;
	boolean isAuto;
	boolean isRecall;
	String branchId;
	JSONObject saleData;
	Timer timer;
	private FormEditText saleDatePicker;
	private DropDownView accountNoSpinner;
	private DropDownView userSpinner;
	private DropDownView warehouseSpinner;
	private FormCanEditSaleSpinner clientSpinner;
	private String selectedValueE;
	private String warehouseId;
	private boolean isDiscountRate;
	private boolean isSaleType;
	private int oweState;
	private int checkSalePrice;
	private String codeStr;
	private boolean hasScanned;
	private int lowPriceCount;
	private String billId;
	private Map<String, Double> curStoreCounts;
	private String clientRank;
	private int emptyWarehouseCount;
	private boolean isBackCalculated;
	private boolean discountEnabled;

	private void refreshProductList(){
		// Reset on every refresh, so the low-price toast below reflects only the rows just
		// rendered.
		lowPriceCount = 0;//低于最低销售价数量置0
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.listView);
		ll.removeAllViews();
		final int size = listData.size();
		
		boolean calculateFlag = false;
		
		double allCount = 0;//总数量
		for (int i = 0; i < size; i++) {
			// The index is captured when the row is built. The click and delete handlers rely on
			// the list being re-rendered after every change so this index still matches listData.
			final int position = i;
			View view = this.getLayoutInflater().inflate(
					R.layout.bill_product_list_item, null);
			final Map<String, Object> item = listData.get(i);
			
			// The first row hides its top divider so the list has no leading line.
			if(i == 0)
				((View)view.findViewById(R.id.top_line)).setVisibility(View.GONE);
			else
				((View)view.findViewById(R.id.top_line)).setVisibility(View.VISIBLE);
			
			TextView productName = (TextView) view
					.findViewById(R.id.productName);
			// Caps the name at 75% of the screen width, e.g. 1080 px gives 810 px.
			int screenWidth = AndroidUtil.getScreenWidth(this);
			double tempScreenWidth = (double)screenWidth * 0.75;
			productName.setMaxWidth((int)tempScreenWidth);
			
			if(StringUtil.isStringNotEmpty(String.valueOf(item.get("SaleRemark"))))
				view.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
			
			if(item.containsKey("WarehouseId")){
				TextView warehouseNameTx = view.findViewById(R.id.tv_product_warehouse);
				warehouseNameTx.setVisibility(View.VISIBLE);
				if(StringUtil.isStringNotEmpty(item.get("WarehouseId").toString()))
					warehouseNameTx.setText(item.get("WarehouseName").toString());
				else {
					// This counter is a field and this method does not reset it. The toast fires
					// only when it goes from 0 to 1, so it shows once, not once per row or per
					// refresh.
					emptyWarehouseCount++;
					if(emptyWarehouseCount==1)
						AndroidUtil.showToastMessage(SaleAddForMultiWarehouseActivity.this, "预订商品的仓库已经清空，请选择本地仓库", Toast.LENGTH_LONG);
				}
			}
			
			String productForm = "";
			String productPropertyList = "";
			if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
				productForm = String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductForm));
			if(item.containsKey("PropertyList"))
				productPropertyList = String.valueOf(BusiUtil.formatPropertyList(item.get("PropertyList").toString()));
			// For product type 2, properties are left out of the displayed name.
			if(BusiUtil.getProductType() == 2)
			{
				productPropertyList = "";
			}
			// Name, form and properties are joined with "/", and empty parts are skipped, e.g.
			// "Tea/Box/Red" or just "Tea".
			productName.setText(String.valueOf(item.get(SaleModifyDataAdapter.PARAM_ProductName)) 
					+ (StringUtil.isStringEmpty(productForm)? "" : ("/" + productForm))
					+ (StringUtil.isStringEmpty(productPropertyList)? "" : ("/" + productPropertyList)));
			
			TextView productId = (TextView) view.findViewById(R.id.product_id);
			final String tempProductId = item.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
			productId.setText(tempProductId);
			
			TextView totalAmt = (TextView) view.findViewById(R.id.totalAmt);
			totalAmt.setText(StringUtil.parseMoneyView(item.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString(), MoneyDecimalDigits));
			
			TextView price = (TextView) view.findViewById(R.id.price);
			price.setText(StringUtil.parseMoneySplitView(item.get(SaleModifyDataAdapter.PARAM_SalePrice).toString(),MoneyDecimalDigits));
			
			double countDouble = StringUtil.strToDouble(item.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
			String count = StringUtil.getCountByUnit(countDouble, item.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
			allCount = allCount + countDouble;
			// Counts are compared by index, and only when originalCounts has at least as many
			// entries as the list. The Double is unboxed, so the values are compared, not the
			// objects.
			if (originalCounts != null && originalCounts.size() >= listData.size()) {
				Double aDouble = originalCounts.get(i);
				if (countDouble != aDouble) {
					calculateFlag = true;
				}
			}
			String unitCode = BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_ProductUnitName);
			if(StringUtil.isStringEmpty(unitCode) && item.containsKey("UnitName")){
				unitCode = item.get("UnitName").toString();
			}
			final String final_PTId = BusiUtil.getValueFromMap(item, "PTId");
			if(StringUtil.isStringNotEmpty(final_PTId))
				view.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			else
				view.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			TextView productCount = (TextView) view.findViewById(R.id.count);
			productCount.setText(count
					+ (StringUtil.replaceNullStr(unitCode)));
			
			view.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();

					hasScanned = true;
					if(item.containsKey("SaleRemark"))
						intent.putExtra("SaleRemark",item.get("SaleRemark").toString());
					// Package rows (non-empty PTId) open the package editor with request code 151.
					// Plain products use 150, so results can be told apart.
					if(StringUtil.isStringNotEmpty(final_PTId))
					{
						intent.setAction(WiseActions.saleProductPackageEdit_Action);
						intent.putExtra("PTId", final_PTId);
						intent.putExtra("SaleCount", item.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
						intent.putExtra("SalePrice", item.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
						intent.putExtra("TaxRate", item.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt", item.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("ActionType", WiseActions.SaleAddForMultiWarehouse_Action);
						intent.putExtra("Position", position);
						intent.putExtra("classname", SaleAddForMultiWarehouseActivity.class.getName());
						intent.putExtra("ProductName", item.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
						intent.putExtra("RefPrice",BusiUtil.getValueFromMap(item,"RefPrice"));
						intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(item, "PackageDetail"));
						intent.putExtra("OweState", oweState);
						intent.putExtra("WarehouseId", BusiUtil.getValueFromMap(item, "WarehouseId"));
						intent.putExtra("IsFromOrder",StringUtil.isStringNotEmpty(billId));
						intent.putExtra("ClientRank",clientRank);
						if(discountEnabled)
							intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(item, "DiscountRate"));
						startActivityForResult(intent, 151);
					}
					else{
						// For order-sourced bills, the stock check is turned off when no warehouse
						// is chosen. Otherwise the branch id is sent instead of the order flag.
						if(StringUtil.isStringNotEmpty(billId)){
							if(StringUtil.isStringEmpty(warehouseId))
								intent.putExtra("IsCheckStock", false);
							intent.putExtra("IsFromOrder", true);
						}else
							intent.putExtra("BranchId", branchId);

						intent.putExtra("ProductId", tempProductId);
						intent.putExtra("SaleCount", item.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
						intent.putExtra("SalePrice", item.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
						intent.putExtra("TaxRate", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_TaxRate).toString());
						intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_TaxAmt).toString());
						intent.putExtra("UnitId", item.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
						String strUnit = "";
						if(item.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName))
							strUnit = item.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
						else if(item.containsKey("UnitName"))
							strUnit = item.get("UnitName").toString();
						intent.putExtra("UnitName", strUnit);
						intent.putExtra("WarehouseId", BusiUtil.getValueFromMap(item, "WarehouseId"));
						intent.putExtra("IsDecimal", item.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
						intent.putExtra("ActionType", WiseActions.SaleAdd_Action);
						intent.putExtra("Position", position);
						intent.putExtra("IsSaleType", isSaleType);
						intent.putExtra("OweState", oweState);
						intent.putExtra("IsCheckSalePrice", checkSalePrice);
						
						if(item.containsKey("SaleRemark"))
							intent.putExtra("SaleRemark",item.get("SaleRemark").toString());

						// The serial list is passed only when serial tracking is on and this item
						// is serial-managed.
						if(isOpenSn && item.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("1") && item.containsKey("SNList")){
							JSONArray jsonArray = (JSONArray) item.get("SNList");
							if(jsonArray != null){
								intent.putExtra("SNList",jsonArray.toString());
							}
						}
						// With no PriceType on the item, sale-type bills default to "1" and others
						// to "2".
						if(isSaleType)
							intent.putExtra("PriceType",StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item,"PriceType"),"1"));
						else
							intent.putExtra("PriceType",StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item,"PriceType"),"2"));
						intent.putExtra("RefPrice",BusiUtil.getValueFromMap(item,"RefPrice"));
						intent.putExtra("ContactName", clientSpinner.getText());
						intent.putExtra("MultiWarehouseId", BusiUtil.getValueFromMap(item,"WarehouseId"));
						intent.putExtra("MultiWarehouseName", BusiUtil.getValueFromMap(item,"WarehouseName"));
						// The key is the product id followed by the warehouse id, e.g. "P1" + "W2"
						// gives "P1W2". The same product in two warehouses therefore has separate
						// counts.
						String countKey = tempProductId + BusiUtil.getValueFromMap(item,"WarehouseId");
						if(curStoreCounts.containsKey(countKey)){
							intent.putExtra("SaleCountInSaleOrder",(Serializable)curStoreCounts.get(countKey));
						}
						intent.putExtra("ClientRank",clientRank);
						if(discountEnabled)
							intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(item, "DiscountRate"));
						intent.setAction(WiseActions.SaleProductEdit_Action);
						hasScanned = true;
						startActivityForResult(intent, 150);
					}
				}
			});

			((View)view.findViewById(R.id.item_main)).setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					int itemCount = listData.size();
					// When the bill comes from an order and only one item is left, confirming
					// closes the screen instead of removing the item. The timer is cancelled after
					// finish().
					if(StringUtil.isStringNotEmpty(billId) && itemCount == 1){
						confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								VdsAgent.onClick(this, paramDialogInterface, paramInt);
								finish();
								timer.cancel();
							}
						});
					}else {
						confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								VdsAgent.onClick(this, paramDialogInterface, paramInt);
								// Serials are released before the row is removed, because
								// removeSnsOfItem reads listData.get(position).
								if(isOpenSn && item.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("1")){
									removeSnsOfItem(position);
								}
								listData.remove(position);
								updateProductView();
							}
						});
					}
					return true;
				}
			});
			
			if(checkSalePrice == 1){
				//如果商品设置了最低销售价，则以产品设置的为准
				double lowPrice = Double.MAX_VALUE;
				if(item.containsKey("LowerPrice"))
					lowPrice = StringUtil.strToDouble(item.get("LowerPrice").toString());
				else if(item.containsKey("LowSalePrice"))
					lowPrice = StringUtil.strToDouble(item.get("LowSalePrice").toString());
				double salePrice = StringUtil.strToDouble(item.get("SalePrice").toString());
				if(salePrice < lowPrice){
					price.setTextColor(Color.RED);
					lowPriceCount++;
				}
			}
			// Over-stock counts are marked red only when oweState is 0.
			if(oweState == 0){
				if(item.containsKey("IsOverStock") && (boolean)item.get("IsOverStock"))
					productCount.setTextColor(Color.RED);
			}
			ll.addView(view);
		}
		
		if(lowPriceCount>0)
			AndroidUtil.showToastMessage(this, "单价标红的商品，低于最低销售价。", Toast.LENGTH_LONG);
		
		((FormEditText)findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(allCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
		
		// The recalculation tip shows only when some count differs from its original value, or the
		// total count is below payMode, and paidAmount is nonzero. Once shown, isBackCalculated
		// stays true; this method never clears it or hides the tip.
		if((calculateFlag || allCount < payMode) && paidAmount != 0){
			isBackCalculated = true;
			TextView tvBackCalculationTips = findViewById(R.id.tv_back_calculation_tip);
			tvBackCalculationTips.setVisibility(View.VISIBLE);
			findViewById(R.id.view_back_calculation_filler).setVisibility(View.GONE);
			String strLink = "http://help.example/pages/viewpage.action?pageId=";
			// The page id appended depends only on whether the product type is 51.
			if(BusiUtil.getProductType() != 51)
				strLink += "2819667";
			else
				strLink += "2819671";
			String BACK_CALCULATION_TIPS = "已重算"+"本单折扣额为各行商品在原始订单中所平摊折扣额的总和 ";
			String str_look_details = "了解更多";
			SpannableString ss = new SpannableString(BACK_CALCULATION_TIPS+str_look_details);
			// Only the first "已重算".length() characters (3) get the rounded grey background and
			// white text.
			ss.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#" + "7A798A"), Color.WHITE) , 0 , "已重算".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0 , "已重算".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The link covers only the trailing "了解更多". It starts right after
			// BACK_CALCULATION_TIPS, so its range ends at ss.length().
			ss.setSpan(new URLSpan(strLink), BACK_CALCULATION_TIPS.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvBackCalculationTips.setText(ss);
			// Without LinkMovementMethod the URLSpan is drawn but cannot be tapped.
			tvBackCalculationTips.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Releases from allSnMap only those serials of this item that are listed there for the same
	 * product. A serial entry that fails to parse is skipped, and the rest are still processed.
	 */
	private void removeSnsOfItem(int position) {
		Map<String, Object> item = listData.get(position);
		String product_id = item.get("ProductId").toString();
		int count = 0;
		if(item.containsKey("SNList")){
			JSONArray jsonArray = (JSONArray) item.get("SNList");
			if(jsonArray != null){
				count = jsonArray.length();
				for(int i=0;i<count;i++){
					try {
						String serialId = jsonArray.getJSONObject(i).getString("SerialId");
						boolean fromMap = false;
						if(allSnMap != null && allSnMap.containsKey(product_id)){
							List<JSONObject> jsonObjList = allSnMap.get(product_id);
							for(int j=0;j<jsonObjList.size();j++){
								String realKey = jsonObjList.get(j).getString("SerialId");
								if(realKey.equals(serialId)){
									fromMap = true;
									break;
								}
							}
						}
						if(fromMap){
							removeSnFromAllSnMap(product_id,serialId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Tax per row is amount × rate / 100, e.g. 200 at 13 gives 26. The sum is then reduced by the
	 * bill discount, and the field is hidden when sale tax is off.
	 */
	private void refreshRateAmount() {
		if(1 == isOpenSaleTaxRate) {
			double calRateAmount = 0;
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			int count = listData.size();
			for (int i = 0; i < count; i++) {
				Map<String, Object> item = listData.get(i);
				String curSaleAmtStr = StringUtil.objectToDoubleString(item.get(SaleModifyDataAdapter.PARAM_SaleAmt));
				String curTaxRateStr = StringUtil.objectToDoubleString(item.get(SaleModifyDataAdapter.PARAM_TaxRate));

				double curSaleAmt = StringUtil.strToDouble(curSaleAmtStr);
				double curTaxRate = StringUtil.strToDouble(curTaxRateStr);
				double curRateAmount = curSaleAmt * curTaxRate/100;

				boolean isInputNumberAllowZero = StringUtil.isInputNumberAllowZero(discountRate);
				// In discount-rate mode the tax is scaled by the rate, e.g. 26 at 90 gives 23.4.
				// If the input is not a number, the full tax is added.
				if (isDiscountRate) {//折扣率
					if (isInputNumberAllowZero)
						calRateAmount += curRateAmount * StringUtil.strToDouble(discountRate) / 100;
					else
						calRateAmount += curRateAmount;
				}else {
					if(isInputNumberAllowZero){
						// In amount mode the tax shrinks in proportion to the discount, e.g. total
						// 1000 and discount 100 give 26 × 0.9 = 23.4. A zero total adds no tax,
						// which also avoids dividing by zero.
						double totalAmt = StringUtil.strToDouble(selectedValueE);
						if(totalAmt!=0)
							calRateAmount += curRateAmount * ((totalAmt - StringUtil.strToDouble(discountRate))/totalAmt);
					}else{
						if(StringUtil.strToDouble(selectedValueE)!=0)
							calRateAmount += curRateAmount;
					}
				}
			}
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(calRateAmount+"",BaseActivity.MoneyDecimalDigits));
		}else{
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
		}
	}
	
}
