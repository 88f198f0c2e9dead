package com.obbedor.wise.seller.activity.goods.sale;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销货单/通过订单销货单
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance of this activity reads and edits the same product rows; each row
     * is a map keyed by the SaleModifyDataAdapter constants plus keys such as "PTId", "SNList" and
     * "SaleRemark".
     */
    public static List<Map<String,Object>> listData = new ArrayList<>();

    private double discountAmount;

    private int saleItemCount; //销售单中的商品数量(订单带出时进行比较，如果添加的商品数量小于源单，则重算金额)

    private List<Double> originalCounts; //原始的销货数量集合

    SaleAndStorageBusiness saleBusiness;

    CommonBusiness commonBusiness;

    boolean isAccountPeriodQueried;

    String branchId;

    boolean stateFlag;

    Timer timer;

	private FormEditText totalAmtText;
	private FormEditText discountEdit;
	private FormEditText actualAmtText;

	private DropDownView saleUserView;

	private DropDownView warehouseView;

	private FormCanEditSaleSpinner clientSpinner;

    private String taxIncludedAmt;

    private String productIdStr;

    private String warehouseId;

    private boolean isDiscountRate;//是否按比例折扣

    private boolean isWholesale;

    private int oweState;

    private int checkSalePriceState;

    private String cachedValue;

    private boolean hasScanned;  //是否跳转过其他页面

    private int lowPriceCount; //低于最低售价的商品个数

    //订单销货相关
    private String saleOrderId;

    private String clientRank;

    private boolean isBackCalculated; //是否重算过订单销货金额

    private boolean isDiscountEnabled;

	/**
	 * 计算总金额、应收金额
	 */
	public void calculateMoney(){
		Double saleAmtTotal = 0.0, sumTotal = 0.0, modifyAmt = 0.0;
        String str = null;
        int i = 0;
        Map<String,Object> map = null;
        for(i = 0; i < listData.size(); i ++){
            map = listData.get(i);
        	str = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
            modifyAmt = StringUtil.strToDouble(str);

            str = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
            Double rate = StringUtil.strToDouble(str);//税率

            // Tax-inclusive running total, for example SaleAmt 100 at TaxRate 13 adds 113 to
            // sumTotal and 100 to saleAmtTotal.
            sumTotal = sumTotal + (modifyAmt + modifyAmt * rate / 100);
            modifyAmt = modifyAmt + saleAmtTotal;
            saleAmtTotal = modifyAmt;
        }

        taxIncludedAmt = StringUtil.parseMoneyEdit("" + sumTotal, MoneyDecimalDigits);
        // The pre-tax total is kept in productIdStr as a formatted string; updateRateAmount parses
        // it back as the total before discount.
        productIdStr = StringUtil.parseMoneyEdit("" + saleAmtTotal, MoneyDecimalDigits);
        ((FormEditText) findViewById(R.id.saleAmt)).setText(productIdStr);
        // Must come after productIdStr is set above, or the discount-amount ratio uses the
        // previous total.
        updateRateAmount();
        calculate();
	}

    /**
     * The discount amount is worked out before the payable amount.
     */
    public void calculate() {
        calculateDiscountAmt();
        calculateShouldPayAmt();
    }

    /**
     * Shows and fills the tax amount only when isOpenSaleTaxRate is 1, otherwise hides the field
     * and its divider. The discount field is read either as a percentage or as an amount,
     * depending on isDiscountRate.
     */
    private void updateRateAmount() {
        //选择了增值税时， 计算增值税
        if(1 == isOpenSaleTaxRate) {
            double rateAmt = 0;
            String discountStr = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            for(int i = 0; i < listData.size(); i ++){
                Map<String,Object> map = listData.get(i);
                String str = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_SaleAmt));
                String rateStr = StringUtil.objectToDoubleString(map.get(SaleModifyDataAdapter.PARAM_TaxRate));
                double amtDouble = StringUtil.strToDouble(str);
                // Line tax before discount, for example amount 200 at rate 13 gives 26.
                double multiplier = StringUtil.strToDouble(rateStr) * amtDouble / 100;

                if (isDiscountRate) {
                    // Percentage mode, for example 26 with discount 90 adds 26 * 90 / 100 = 23.4.
                    if(StringUtil.isInputNumberAllowZero(discountStr))//输入折扣时，增值税=（各个商品的金额） * 增值税税率 * 折扣率
                        rateAmt += multiplier * StringUtil.strToDouble(discountStr) / 100;
                    else//未输入折扣时，增值税=（各个商品的金额） * 增值税税率
                        rateAmt += multiplier;
                }else{
                    // Amount mode spreads the discount over lines by ratio, for example total 500
                    // and discount 50 give (500 - 50) / 500 = 0.9, so 26 becomes 23.4.
                    if(StringUtil.isInputNumberAllowZero(discountStr)){//输入折扣金额时，增值税=（各个商品的金额） * 增值税税率 * （（优惠前累计金额-折扣金额） / 优惠前累计金额）
                        double totalAmt = StringUtil.strToDouble(productIdStr);
                        Double preferentialBefore;
                        // With a zero total nothing is added, which avoids dividing by zero; the
                        // tax then shows as 0.
                        if (totalAmt != 0){
                            preferentialBefore = (totalAmt - StringUtil.strToDouble(discountStr)) / totalAmt;
                            rateAmt += multiplier * preferentialBefore;
                        }

                    }else{//未输入折扣金额时，增值税=（各个商品的金额） * 增值税税率
                        // Lines add their tax only while the pre-tax total is non-zero.
                        if (StringUtil.strToDouble(productIdStr) != 0){
                            rateAmt += multiplier;
                        }
                    }
                }
            }
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
            findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
            ((FormEditText)findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(rateAmt+"",MoneyDecimalDigits));
        } else {
            findViewById(R.id.rateAmt).setVisibility(View.GONE);
            findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
        }
    }


    /**
     * 刷新商品列表
     */
    private void refreshProductList(){
        double tmp = 0;

        lowPriceCount = 0;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.listView);
        linearLayout.removeAllViews();
        double totalCount = 0;
        boolean isChangeTotalCount = false;
        for(int i = 0; i < listData.size(); i ++){
            View addView = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
            final Map<String,Object> map = listData.get(i);
            // The first row has no top divider.
            if (0 == i) {
                addView.findViewById(R.id.top_line).setVisibility(View.GONE);
            }else{
                addView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            TextView productName = (TextView)addView.findViewById(R.id.productName);
            // Name width is capped at 75% of the screen width.
            productName.setMaxWidth((int) (AndroidUtil.getScreenWidth(SaleAddActivity.this)*0.75));
            String form = "";
            String property = "";
            if(map.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
            	form = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_ProductForm));

            if (map.containsKey("PropertyList")){
            	property = String.valueOf(BusiUtil.formatPropertyList(map.get("PropertyList")
            			.toString()));
            }
            // For product type 2 the property part is dropped even when a PropertyList is present.
            if(BusiUtil.getProductType() == 2){//该产品类型不显示属性
            	property = "";
            }
            // The display name is "name/form/property", and empty parts are left out with their
            // slash.
            String name = String.valueOf(map.get(SaleModifyDataAdapter.PARAM_ProductName))
                    + (StringUtil.isStringEmpty(form)?"":"/"+form)
                    + (StringUtil.isStringEmpty(property)?"":"/"+property);
            productName.setText(name);

            String remark = String.valueOf(map.get("SaleRemark"));
            if(StringUtil.isStringNotEmpty(remark)){
                addView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);
            }

            TextView productId = (TextView)addView.findViewById(R.id.product_id);
            final String first = map.get(SaleModifyDataAdapter.PARAM_ProductId).toString();
            productId.setText(first);

            TextView productPrice = (TextView)addView.findViewById(R.id.totalAmt);
            productPrice.setText(StringUtil.parseMoneyView(map.get(SaleModifyDataAdapter.PARAM_SaleAmt)
            		.toString(),MoneyDecimalDigits));//单个商品金额

            TextView productAmt = (TextView)addView.findViewById(R.id.price);
            productAmt.setText(StringUtil.parseMoneySplitView(map.get(SaleModifyDataAdapter.PARAM_SalePrice)
            		.toString(),MoneyDecimalDigits));//单价
            tmp = StringUtil.strToDouble(map.get(SaleModifyDataAdapter.PARAM_SaleCount)
            		.toString());//销售商品数量
            totalCount += tmp;
            // Counts are compared by index, so only when originalCounts has at least as many
            // entries as there are rows.
            if(originalCounts != null&&originalCounts.size()>=listData.size()) {//判断重算
                if(tmp!= originalCounts.get(i)){
                    isChangeTotalCount = true;
                }
            }
            // The row index as it was when the list was drawn; the click and delete handlers below
            // use it.
            final int position = i;
            String countValueNorm = StringUtil.getCountByUnit(tmp, map.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
            String productUnit = BusiUtil.getValueFromMap(map, SaleModifyDataAdapter.PARAM_ProductUnitName);
            if(StringUtil.isStringEmpty(productUnit)){
                if(map.containsKey("UnitName")){
                    productUnit = map.get("UnitName").toString();
                }
            }
            final String PTId = BusiUtil.getValueFromMap(map,"PTId");
            if (StringUtil.isStringNotEmpty(PTId)) {
                addView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
            }else{
                addView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
            }
            ((TextView)addView.findViewById(R.id.count)).setText(countValueNorm + StringUtil.replaceNullStr(productUnit));

            // Package rows (non-empty PTId) open the package editor with request code 151. All
            // other rows open the product editor with code 150.
            addView.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent();
                    SaleAddActivity.this.hasScanned = true;
                    if (map.containsKey("SaleRemark")) {
                        intent.putExtra("SaleRemark",map.get("SaleRemark").toString());
                    }

                    if(StringUtil.isStringNotEmpty(PTId)){ //组装商品跳转到组装商品详情
                        intent.setAction(WiseActions.saleProductPackageEdit_Action);
                        intent.putExtra("PTId", PTId);
                        intent.putExtra("SaleCount", map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                        intent.putExtra("SalePrice", map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
                        intent.putExtra("TaxRate", map.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
                        intent.putExtra("TaxAmt", map.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
                        intent.putExtra("ActionType",WiseActions.SaleAdd_Action);
                        intent.putExtra("Position",position);
                        intent.putExtra("classname",SaleAddActivity.class.getName());
                        intent.putExtra("ProductName",map.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
                        intent.putExtra("RefPrice",BusiUtil.getValueFromMap(map,"RefPrice"));
                        intent.putExtra("PackageDetail",BusiUtil.getValueFromMap(map,"PackageDetail"));
                        intent.putExtra("OweState",oweState);
                        intent.putExtra("ClientRank",clientRank);
                        intent.putExtra("IsFromOrder",StringUtil.isStringNotEmpty(saleOrderId));
                        if(isDiscountEnabled)
                            intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(map,"DiscountRate"));
                        startActivityForResult(intent, 151);
                    }else{
                        // For rows from a sale order, stock checking is turned off when no
                        // warehouse is chosen; otherwise the branch is passed.
                        if(StringUtil.isStringNotEmpty(saleOrderId)){
                            if (StringUtil.isStringEmpty(warehouseId))
                                intent.putExtra("IsCheckStock", false);
                            else
                                intent.putExtra("BranchId", branchId);
                            intent.putExtra("IsFromOrder", true);
                            intent.putExtra("saleOrderId", saleOrderId);
                        }else {
                            intent.putExtra("BranchId", branchId);
                        }
                        intent.putExtra("ProductId", first);
                        intent.putExtra("SaleCount", map.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                        intent.putExtra("SalePrice", map.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
                        intent.putExtra("TaxRate", BusiUtil.getValueFromMap(map,SaleModifyDataAdapter.PARAM_TaxRate).toString());
                        intent.putExtra("TaxAmt", BusiUtil.getValueFromMap(map,SaleModifyDataAdapter.PARAM_TaxAmt).toString());

                        intent.putExtra("UnitId", map.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
                        String unitName = "";
                        if(map.containsKey(SaleModifyDataAdapter.PARAM_ProductUnitName)){
                        	unitName = map.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
                        }else if(map.containsKey("UnitName")){
                        	unitName = map.get("UnitName").toString();
                        }
                        intent.putExtra("UnitName", unitName);
                        intent.putExtra("WarehouseId", warehouseId);
                        intent.putExtra("IsDecimal", map.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
                        intent.putExtra("ActionType",WiseActions.SaleAdd_Action);
                        intent.putExtra("Position",position);
                        intent.putExtra("IsSaleType",isWholesale);

                        intent.putExtra("OweState",oweState);
                        intent.putExtra("IsCheckSalePrice",checkSalePriceState);

                        if (isOpenSn
                                &&map.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("1")
                                &&map.containsKey("SNList")) {//如果有SNList说明是开启序列号的
                            JSONArray jsonArrayList = (JSONArray)map.get("SNList");
                            if(jsonArrayList != null)
                                intent.putExtra("SNList",jsonArrayList.toString());
                        }
                        // A stored PriceType wins; if there is none, the default is "1" for
                        // wholesale and "2" otherwise.
                        if (isWholesale)
                            intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(map,"PriceType"),"1"));
                        else
                            intent.putExtra("PriceType",StringUtil.replaceNullStr(BusiUtil.getValueFromMap(map,"PriceType"),"2"));
                        intent.putExtra("RefPrice",BusiUtil.getValueFromMap(map,"RefPrice"));
                        intent.putExtra("ContactName",clientSpinner.getText());
                        // A new customer always gets the default price type for the sale mode,
                        // whatever the row stored.
                        if (isNewCustomer(clientSpinner.getText())) {
                            if(isWholesale) {
                                intent.putExtra("PriceType", "1");
                                intent.putExtra("isNewCustomer",true);
                            } else {
                                intent.putExtra("PriceType", "2");
                                intent.putExtra("isNewCustomer",true);
                            }
                        }
                        intent.putExtra("ClientRank",clientRank);
                        if(isDiscountEnabled)
                            intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(map,"DiscountRate"));
                        intent.setAction(WiseActions.SaleProductEdit_Action);
                        SaleAddActivity.this.hasScanned = true;
                        startActivityForResult(intent,150);
                    }
                }
            });
            addView.findViewById(R.id.item_main).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With a source order and only one row left, confirming closes the screen
                    // instead of removing the row.
                    int num = listData.size();
                    //当前订单商品为一个时并且有源单，给出不同的提示文字
                    if(StringUtil.isStringNotEmpty(saleOrderId) && num == 1 ){
                            confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface arg0, int arg1) {
                                    VdsAgent.onClick(this, arg0, arg1);
                                    SaleAddActivity.this.finish();
                                    // Expects timer to be set by the time this dialog is
                                    // confirmed.
                                    timer.cancel();
                                }
                            });
                    }else {
                        confirm("确定要删除该商品么？", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface arg0, int arg1) {
                                VdsAgent.onClick(this, arg0, arg1);
                                // Serial numbers are released before the row is removed, because
                                // removeSnsOfProduct reads the row at position.
                                if (SaleAddActivity.this.isOpenSn
                                        && map.get(SaleModifyDataAdapter.PARAM_SNMANAGE).toString().equals("1")) {
                                    SaleAddActivity.this.removeSnsOfProduct(position);
                                }
                                listData.remove(position);
                                refreshProductView();
                            }
                        });
                    }
                    return true;
                }
            });
            ///刷新单价颜色，如果当前价格低于最低售价，则标红
            if(checkSalePriceState==1){
                double salePrice = Double.MAX_VALUE;
                if(map.containsKey("LowerPrice"))
                    salePrice = StringUtil.strToDouble(map.get("LowerPrice").toString());
                else if(map.containsKey("LowSalePrice"))
                    salePrice = StringUtil.strToDouble(map.get("LowSalePrice").toString());
                Double curSalePrice = StringUtil.strToDouble(map.get("SalePrice")
                        .toString());//当前价格

                if(curSalePrice < salePrice){
                    TextView productPriceTv = (TextView)addView.findViewById(R.id.price);
                    productPriceTv.setTextColor(Color.RED);
                    lowPriceCount++;
                }
            }
            linearLayout.addView(addView);
        }
        //显示标红提示信息
        if (lowPriceCount>0)
            AndroidUtil.showToastMessage(SaleAddActivity.this,"单价标红的商品，低于最低销售价。",Toast.LENGTH_LONG);
        ((FormEditText) findViewById(R.id.total_product_count)).setText(StringUtil.formatCount(totalCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
        
        //如果商品数量发生变化，并且有折扣金额，则重算
        if((isChangeTotalCount||totalCount<saleItemCount)&&discountAmount!=0) {
            isBackCalculated = true;//赋值重新算标识
            TextView tvTip = findViewById(R.id.tv_back_calculation_tip);
            tvTip.setVisibility(View.VISIBLE);
            findViewById(R.id.view_back_calculation_filler).setVisibility(View.GONE);

            String webUrl = "http://docs.example/pages/viewpage.action?pageId=2819667";
            int productType = BusiUtil.getProductType();
            // Product type 51 links to a different help page.
            if (productType == 51) {
                webUrl = "http://docs.example/pages/viewpage.action?pageId=2819671";
            }
            String title = "已重算";
            String tip = "本单折扣额为各行商品在原始订单中所平摊折扣额的总和 ";
            String end = "了解更多";

            // Spans are set by offsets in title + tip + end. The title gets a grey rounded
            // background with white text, and only the trailing "了解更多" is a link, starting at
            // title.length() + tip.length().
            SpannableString tips = new SpannableString(title +tip+end);
            tips.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#7A798A"),Color.WHITE),0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tips.setSpan(new ForegroundColorSpan(Color.WHITE),0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tips.setSpan(new URLSpan(webUrl), title.length() +tip.length(), tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvTip.setText(tips);

            // Without LinkMovementMethod the URLSpan would not respond to taps.
            tvTip.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * 删除商品相关的序列号
     * @param position 商品在列表中的位置
     */
	private void removeSnsOfProduct(int position){
		Map<String,Object> map = listData.get(position);
		String productId = map.get("ProductId").toString();
		if(map.containsKey("SNList")){
			JSONArray jsonArrayList = (JSONArray)map.get("SNList");
			if(jsonArrayList != null){
				for(int j=0;j<jsonArrayList.length();j++){
					try {
						String serialId = jsonArrayList.getJSONObject(j).getString("SerialId");
						boolean toDelete = false;
						if(allSnMap != null&&allSnMap.containsKey(productId)){
							List<JSONObject> snListTemp = allSnMap.get(productId);
							for(int k=0;k<snListTemp.size();k++){
								if(snListTemp.get(k).getString("SerialId").equals(serialId)){
									toDelete = true;
									break;
								}
							}
						}
						if(toDelete){
							removeSnFromAllSnMap(productId, serialId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
