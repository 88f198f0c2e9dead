package com.obbedor.wise.seller.salemodule.sale;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.RoundBackgroundColorSpan;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
    SaleAndStorageBusiness saleStorageBusiness;
    CommonBusiness commonBusiness;
    AutoCompleteTextView clientNameView;
    private TextView clientLinkView, clientTelView, sendAddressView,
            receDateView;
    private FormEditText otherAmtEdit;
    Timer timer;
    private DropDownView warehouseDropDown,branchDropDown,salesmanDropDown,accountDropDown;
    private FormCanEditSaleSpinner clientSpinner;
    private String warehouseName,clientId,customerId,salesmanId,accountId,accountType;
    private FormEditText amountEdit;
    private String orderId,receAddress,customerCode,clientKey,billNo,saleId,warehouseId,branchId,clientRank,clientLink2,branchText,clientAddress,taxRateText;
    private boolean isEmployee,isRetail,isPhotoSet,isFirstHasInput,isDiscountByRate;
    private double totalTax,paidAmount;
    private int originalProductCount;
    private boolean isEditMode,hasSendInfo,isOriginalCountTracked;
    private List<Double> priceList;
    private double maxDiscountAmt;
    private String sendDate,clientLink,clientTel;
    private ClientBusiUserUtil clientBusiUserUtil;
    public static String  taxRateStr = ""; //商品汇总列表需要
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();//商品汇总列表需要
    private JSONObject billData;
    private JSONObject detailJson;
    public void initOrderFormData() throws JSONException {
        //根据salebill 初始化页面
        Set<String> productids = new HashSet<String>();
        String isOpenTaxRateSaleBill = "";
        if (billData.has("IsOpenTaxRate")) {
            isOpenTaxRateSaleBill = billData.getString("IsOpenTaxRate");
        }
        // DiscountType is required because getInt throws JSONException when it is missing. Type 1
        // means a whole-order discount by amount, and only then is totalTax set to the bill's
        // SaleAmt as the order total used for the per-row share below.
        if (billData.getInt(SaleModifyDataAdapter.PARAM_DiscountType) == 1) {
            totalTax = BusiUtil.getValue(billData, "SaleAmt", 0d);
            ((TextView) (findViewById(R.id.discount_type_txt))).setText("元");
            //订单整单优惠
            maxDiscountAmt = StringUtil.strToDouble(this.getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_DisAmt));

        }

        ((FormEditText) findViewById(R.id.Order_BillNo)).setVisibility(View.VISIBLE);
        ((FormEditText) findViewById(R.id.Order_BillNo)).setText(billData.getString("SaleNo"));

        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> objMap = listData.get(i);
            // Every row must carry NoReturnCount, and later SaleAmt, because toString on a missing
            // value throws NullPointerException.
            Double noReturnCount = StringUtil.strToDouble(objMap.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
            Double originalPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(objMap, "OriginalPrice"));
            double billTax = StringUtil.strToDouble(BusiUtil.getValueFromMap(objMap, SaleModifyDataAdapter.PARAM_TaxRate).toString());
            // The bill was saved with tax but sales tax is now off, so the row's tax is cleared
            // and the after-tax amount equals the sale amount.
            if ("1".equals(isOpenTaxRateSaleBill) && isOpenSaleTaxRate == 0) {
                objMap.put(SaleModifyDataAdapter.PARAM_TaxRate, "0");
                objMap.put(SaleModifyDataAdapter.PARAM_TaxAmt, "0");
                objMap.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, objMap.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
            } else if ("0".equals(isOpenTaxRateSaleBill) && isOpenSaleTaxRate == 1) {
                Double taxRate = (Double) StringUtil.strToDouble(SaleAddActivity.taxRateStr);
                Double saleAmt = (Double) StringUtil.strToDouble(objMap.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
                Double taxAmt = 0d;
                Double afterTaxAmt = 0d;
                taxAmt = StringUtil.div(taxRate, 100d) * saleAmt;
                afterTaxAmt = saleAmt + saleAmt * taxRate / 100;
                objMap.put(SaleModifyDataAdapter.PARAM_TaxRate, SaleAddActivity.taxRateStr);
                objMap.put(SaleModifyDataAdapter.PARAM_TaxAmt, taxAmt + "");
                objMap.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt, afterTaxAmt + "");
            }
            // The original count, unreturned count and price are kept beside the editable values
            // so later checks can compare against them.
            double originalCount = BusiUtil.getValueFromMap(objMap, "OriginalCount", 0d);
            objMap.put("OriginalCount", originalCount);
            objMap.put("OriginalNoReturnCount", noReturnCount);
            objMap.put("OriginalPrice", originalPrice);
            objMap.put("OrderDetailId", objMap.get("Id"));// 销售订单详情Id
            objMap.put("LowSalePrice", objMap.get("LowerPrice"));//保存限制最低售价
            /**
             * 整单优惠通过公式计算出 每行商品优惠多少元，然后再折算到每个单品 优惠多少元
             */
            //该商品的总金额 （原始）
            double productAmt = BusiUtil.getValueFromMap(objMap, "OriginalAmt", 0d);
            // The row's share of the order discount is proportional to its original amount. For
            // example, an order total of 200, a row amount of 50 and a discount of 20 give DisAmt
            // 5, and with a count of 2 this gives SingleDisAmt 2.5. Every row gets both keys, and
            // they are 0 when there is no discount or the row amount is 0.
            if(maxDiscountAmt != 0 && productAmt != 0){

                //每个商品的优惠金额 = (该商品总金额 / 订单总金额) * 订单总优惠
                double productDiscAmt = StringUtil.mul(StringUtil.div(productAmt,totalTax),maxDiscountAmt);
                objMap.put("DisAmt", productDiscAmt);

                //每个商品的单品优惠 = 该商品的优惠金额 / 数量
                double singleProductDiscAmt = StringUtil.div(productDiscAmt,originalCount);
                objMap.put("SingleDisAmt", singleProductDiscAmt);
            }else {
                objMap.put("DisAmt", 0d);
                objMap.put("SingleDisAmt", 0d);
            }
            // Price type "7" is a special price, so the current price is kept as OldSpecialPrice
            // for recalculation.
            if (BusiUtil.getValueFromMap(objMap, "PriceType").equals("7")) {//特价重算
                objMap.put("OldSpecialPrice", BusiUtil.getValueFromMap(objMap, "SalePrice"));// 原特价
            }
        }

        // Despite its name, this flag becomes true when any row's SaleCount differs from priceList
        // at the same index. It is only checked when priceList has at least as many entries as
        // listData.
        boolean isSameCountSameSBCount = false;
        for (int i = 0; i < listData.size(); i++) {
            double singaleCount = StringUtil.strToDouble(listData.get(i).get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            if(priceList!=null&&priceList.size()>=listData.size()) {
                if (singaleCount != priceList.get(i)) {
                    isSameCountSameSBCount = true;
                }
            }
        }

        branchId = getJsonStringOrEmpty(billData,"BranchId");
        // billNo holds the branch name here and is passed to the branch drop-down.
        billNo = getJsonStringOrEmpty(billData,"BranchName");
        // System defaults are only queried for a known branch.
        if(StringUtil.isStringNotEmpty(branchId))
            saleStorageBusiness.querySystemAllDefault(branchId);
        branchDropDown.setText(branchId, billNo);


        // This local variable shadows the clientId field, which keeps its earlier value.
        String clientId = getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_ClientId);

        new CustomBusiness(this).queryCustomDetail(clientId);
        clientSpinner.setText(clientId, getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_ClientName));
        commonBusiness.queryIsOverdueByClientName(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_ClientName));
        clientNameView.setFocusable(true);
        clientNameView.setFocusableInTouchMode(true);


        // A BillType of 1 is wholesale. Any other value, including a missing key (0), is retail.
        int billType = 0;
        if (billData.has(SaleModifyDataAdapter.PARAM_BillType))
            billType = billData.getInt(SaleModifyDataAdapter.PARAM_BillType);
        ((TextView) findViewById(R.id.sale_type_str)).setText(1 == billType ? "批发" : "零售");
        if (billType != 1) {
            isRetail = true;
        } else {
            isRetail = false;
        }
        ((TextView) findViewById(R.id.saleAmt)).setText(getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_SaleAmt));
        if (1 == isOpenSaleTaxRate) {
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt)).setText(getJsonStringOrEmpty(billData, SaleModifyDataAdapter.PARAM_TaxAmt));
        } else {
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
        }
        otherAmtEdit.setText(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_OtherAmt));
        ((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());


        String saleUserDel = getJsonStringOrEmpty(billData,"SaleUserDel");
        String saleUserState = getJsonStringOrEmpty(billData,"SaleUserState");
        String saleUserName = getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_SaleUserName);



        // A business user bound to the client overrides the sale user stored on the bill.
        clientBusiUserUtil.setClientData(billData);
        if (clientBusiUserUtil.hasUser()) {
            saleUserDel = clientBusiUserUtil.isUserDel()?"1":"0";
            saleUserState = clientBusiUserUtil.isUserLock()?"1":"0";
            saleUserName = clientBusiUserUtil.getClientBusiUserName();
            salesmanId = clientBusiUserUtil.getClientBusiUserId();
        } else {
            salesmanId = getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_SaleUser);
        }

        // Deleted takes precedence over locked. If a flag is neither "0" nor "1", for example
        // empty, no message is shown and the drop-down is left as is.
        if (!"0".equals(saleUserDel) || !saleUserState.equals("0")) {
            if (saleUserDel.equals("1")) {
                salesmanId = "";
                salesmanDropDown.setText("", "");
                AndroidUtil.showToastMessage(SaleAddActivity.this, getString(R.string.busiuser_stop_tip), 1);
            } else if (saleUserState.equals("1")) {
                salesmanId = "";
                salesmanDropDown.setText("", "");
                AndroidUtil.showToastMessage(SaleAddActivity.this, getString(R.string.busiuser_locked_tip), 1);
            }
        } else {
            // This reduces to: for product type 1, the salesman is cleared unless their branch
            // equals the bill's branch.
            if(1==BusiUtil.getProductType() && (1!=BusiUtil.getProductType()||!BusiUtil.getValue(billData, "SaleUserBranchId").equals(branchId))) {
                salesmanId = "";
                ((DropDownView) findViewById(R.id.saleUser)).setText("");
            }else {
                // The role suffix is added for every product type except 2. An empty or "0" type
                // counts as an employee, "1" as a shopping guide, and other values leave
                // isEmployee unchanged.
                if (BusiUtil.getProductType() != 2) {
                    String saleUserType = getJsonStringOrEmpty(billData,"SaleUserType");
                    if (StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)) {
                        saleUserName = saleUserName + "（员工）";
                        isEmployee = true;
                    } else if ("1".equals(saleUserType)) {
                        saleUserName = saleUserName + "（导购员）";
                        isEmployee = false;
                    }
                }
                ((DropDownView) findViewById(R.id.saleUser)).setText(salesmanId,saleUserName);
            }
        }


        if(StringUtil.isStringNotEmpty(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_SaleRemark))) {
            findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.saleRemark)).setText(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_SaleRemark));
        }
        refreshProductView();

        //初始化订单整单优惠
        FormEditText discountRateAmt = (FormEditText) findViewById(R.id.discountRate);
        ImageView discountType =  (ImageView) findViewById(R.id.discount_type_img);
        int discountTypeInt = 0;
        if(billData.has(SaleModifyDataAdapter.PARAM_DiscountType))
            discountTypeInt = billData.getInt(SaleModifyDataAdapter.PARAM_DiscountType) ;

        // A DiscountType of 0, or a missing one, means discount by rate. Any other value means
        // discount by amount.
        if(discountTypeInt == 0){
            isDiscountByRate = true;
        }else {
            isDiscountByRate = false;
        }

        if(isDiscountByRate){
            discountType.setImageResource(R.drawable.icon_discount_rate);
            discountRateAmt.setText(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_DiscountRate));
        }else {
            discountType.setImageResource(R.drawable.icon_discount_amt);
            discountRateAmt.setText(getJsonStringOrEmpty(billData,SaleModifyDataAdapter.PARAM_DisAmt));
        }

        sendDate =  BusiUtil.getValue(billData,"ReceDate");
        clientLink = BusiUtil.getValue(billData,"ClientLink");
        clientTel = BusiUtil.getValue(billData,"ClientTel");
        receAddress = BusiUtil.getValue(billData,"ReceAddress");
        // Delivery info counts as absent only when all four fields are empty. In that case the
        // panel is hidden and the fields fall back to the client's old contact details and today's
        // date.
        if(StringUtil.isStringEmpty(sendDate)&&StringUtil.isStringEmpty(clientLink)&&StringUtil.isStringEmpty(clientTel)&&StringUtil.isStringEmpty(receAddress)){
            hasSendInfo = false;
            findViewById(R.id.main_send_ll).setVisibility(View.GONE);
            String OldClientLink = BusiUtil.getValue(billData,"OldClientLink");
            String OldClientTel = BusiUtil.getValue(billData,"OldClientTel");
            String OldClientAddress = BusiUtil.getValue(billData,"OldClientAddress");
            receDateView.setText(CommonUtil.getNowDateStr());
            clientLinkView.setText(OldClientLink);
            clientTelView.setText(OldClientTel);
            sendAddressView.setText(OldClientAddress);
        }else {
            hasSendInfo = true;
            findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
            receDateView.setText(sendDate);
            clientLinkView.setText(clientLink);
            clientTelView.setText(clientTel);
            sendAddressView.setText(receAddress);
        }

        refreshRemarkButton();

        clientSpinner.setState(false, false);
        if (BusiUtil.getValue(billData, "IsMultiWarehouse",0) == 1) {
            warehouseDropDown.setState(true, true);
        } else {
            warehouseDropDown.setState(true, false);
        }
        findViewById(R.id.show_base_data).setVisibility(View.GONE);
        amountEdit.setState(false, false);
        amountEdit.setVisibility(View.VISIBLE);
        findViewById(R.id.base_info).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
        TextView saleTypeStrDetail = (TextView) findViewById(R.id.sale_type_str_detail);
        warehouseDropDown.setFirstLineVisiable(true);
        if (isRetail) {
            saleTypeStrDetail.setText("零售");
        } else {
            saleTypeStrDetail.setText("批发");
        }

        //商品数量有变化且订单金额不为0时 显示已重算提示并重新计算
        if((isSameCountSameSBCount || paidAmount < originalProductCount) && totalTax != 0){
            isOriginalCountTracked = true;
            TextView tvTip = (TextView) findViewById(R.id.tv_back_calculation_tip);
            tvTip.setVisibility(View.VISIBLE);
            findViewById(R.id.view_back_calculation_filler).setVisibility(View.GONE);
            String url = "http://help.example/pages/viewpage.action?pageId=2819667";
            if(BusiUtil.getProductType() == 51){
                url = "http://help.example/pages/viewpage.action?pageId=2819671";
            }
            String detailTip = "本单折扣额为各行商品在原始订单中所平摊折扣额的总和 ";
            SpannableString detailUrl = new SpannableString("已重算"+detailTip+"了解更多");
            // The badge spans cover only the leading "已重算" (3 chars). The link starts after "已重算"
            // plus detailTip and runs to the end, so it covers "了解更多".
            detailUrl.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#7A798A"), Color.WHITE), 0, "已重算".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailUrl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, "已重算".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailUrl.setSpan(new URLSpan(url), detailTip.length() + "已重算".length(), detailUrl.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(detailUrl);
            // Without this movement method the URLSpan does not respond to taps.
            tvTip.setMovementMethod(LinkMovementMethod.getInstance());
            calculate();
        }

        // This runs last, after the product rows have been rewritten above.
        accumulatePendingStock();
    }


    /**
     * 申请单或者单据填充之后, 填充其他数据
     */
    private void applyDefaultValues(JSONObject bean) {
        try {
            // When no branch came from the bill, the logged-in user's branch is used and client
            // selection is enabled for it.
            if (StringUtil.isStringEmpty(branchId)) {
                branchId = UserLoginInfo.getInstances().getBranchId();
                billNo = UserLoginInfo.getInstances().getBranchName();
                branchDropDown.setText(branchId, billNo);
                clientSpinner.setClickable(true);
                clientNameView.setFocusable(true);
                clientNameView.setFocusableInTouchMode(true);
                clientSpinner.setBranchId(branchId);
                clientSpinner.setIsSelectContact(true);
            }
            if (bean.has("DefaulstWarehouseList")) {
                JSONArray json = bean.getJSONArray("DefaulstWarehouseList");
                if (json.length() > 0) {
                    // The first default warehouse is applied only when none is chosen yet, and it
                    // replaces branchId and billNo with that warehouse's branch.
                    if (StringUtil.isStringEmpty(warehouseId)) {
                        warehouseId = BusiUtil.getValue(json.getJSONObject(0), "WarehouseId");
                        warehouseName = BusiUtil.getValue(json.getJSONObject(0),"WarehouseName");
                        billNo = BusiUtil.getValue(json.getJSONObject(0),"BranchName");
                        branchId = BusiUtil.getValue(json.getJSONObject(0),"BranchId");

                        warehouseDropDown.setText(warehouseId, warehouseName);
                        branchDropDown.setText(branchId, billNo);
                        clientSpinner.setClickable(true);
                        clientNameView.setFocusable(true);
                        clientNameView.setFocusableInTouchMode(true);
                        clientSpinner.setBranchId(branchId);
                        salesmanId = salesmanDropDown.getSelectValue();

                        //设置默认仓库之后 商品的可用库存需要重新计算。
                        if(StringUtil.isStringNotEmpty(orderId)){
                            if(StringUtil.isStringNotEmpty(salesmanId))
                                checkWarehousePerm(salesmanId);

                            detailJson.put("WarehouseId",warehouseId);
                            saleStorageBusiness.queryProductStockByWarehouseId(detailJson);
                        }



                    }
                }
            }
            // Client defaults apply only to a new bill with neither an order nor a sale id. A
            // CustomId extra wins over the first default client.
            if(StringUtil.isStringEmpty(orderId)&&StringUtil.isStringEmpty(saleId)) {
                if(getIntent().hasExtra("CustomId")){

                    BaseTabListActivity.isRunReloadOnce = true;
                    String cust_id = getIntent().getStringExtra("CustomId");
                    String cust_name = getIntent().getStringExtra("CustomName");
                    String clientLinkStr = getIntent().getStringExtra("ClientLink");
                    String clientTelStr  = getIntent().getStringExtra("ClientTel");
                    String clientAddressStr = getIntent().getStringExtra("ClientAddress");
                    // taxRateText holds the caller's BranchId extra and is compared with branchId
                    // below.
                    taxRateText = getIntent().getStringExtra("BranchId");
                    if (getIntent().hasExtra("ClientRank")) {
                        clientRank = getIntent().getStringExtra("ClientRank");
                    }
                    isPhotoSet = getIntent().getBooleanExtra("IsShare", false);
                    clientLinkView.setText(clientLinkStr);
                    clientTelView.setText(clientTelStr);
                    sendAddressView.setText(clientAddressStr);
                    clientSpinner.setText(cust_id,cust_name);
                    commonBusiness.queryIsOverdueByClientName(cust_name);
                    if ((BusiUtil.getProductType() != 1)
                            || ((BusiUtil.getProductType() == 1) && (!isPhotoSet && !UserLoginInfo.getInstances().getIsSysBranch())))
                        isFirstHasInput = false;


                    // For product type 1, when a system-branch user who did not come from a share
                    // has a warehouse chosen and the caller's branch differs, the preselected
                    // client is cleared.
                    if (BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(warehouseDropDown.getText())&& !isPhotoSet && UserLoginInfo.getInstances().getIsSysBranch() && !branchId.equals(taxRateText)) {
                        clientSpinner.setText("", "");
                    }

                }else if (bean.has("DefaulstClientList")) {
                    JSONArray json = bean.getJSONArray("DefaulstClientList");
                    if (json.length() > 0) {
                        clientSpinner.setText(json.getJSONObject(0).getString("ClientId"), json.getJSONObject(0).getString("ClientName"));
                        commonBusiness.queryIsOverdueByClientName(json.getJSONObject(0).getString("ClientName"));
                        clientRank = BusiUtil.getValue(json.getJSONObject(0),"ClientRank"); //客户等级
                        clientLink2 = BusiUtil.getValue(json.getJSONObject(0),"ClientLink");
                        branchText = BusiUtil.getValue(json.getJSONObject(0),"ClientTel");
                        clientAddress = BusiUtil.getValue(json.getJSONObject(0),"ClientAddress");
                        clientLinkView.setText(clientLink);
                        clientTelView.setText(clientTel);
                        sendAddressView.setText(receAddress);
                    } else {
                        clientSpinner.setText("", "");
                    }
                } else {
                    clientSpinner.setText("", "");
                }
            }


            // The sale type is looked up from the client only for a bill not created from an
            // order.
            if (StringUtil.isStringNotEmpty(clientSpinner.getSelectedId()) && StringUtil.isStringEmpty(orderId))
                saleStorageBusiness.querySaleTypeByClient(clientSpinner
                        .getSelectedId());

            /**
             * 从销售单详情跳转过来的 默认不设置账户
             */
            if(isFromSaleDetail() ) return;


            if (StringUtil.isStringNotEmpty(branchId)) {
                if (bean.has("DefaulstAccountList")) {
                    JSONArray json = bean.getJSONArray("DefaulstAccountList");
                    if (json.length() > 0) {
                        accountId = json.getJSONObject(0).getString("AccountId");
                        accountType = json.getJSONObject(0).getString("AccountType");
                        accountDropDown.setText(accountId, json.getJSONObject(0).getString("AccountName"));
                        // branchId is overwritten with the default account's branch, and that
                        // branch forms part of the preference key below.
                        branchId = json.getJSONObject(0).getString("BranchId");

                        SharedPreferences discountPref = getSharedPreferences(APPConstants.SharedPreferences_URL, 0);
                        FormEditText discountRateAmt = (FormEditText) findViewById(R.id.discountRate);
                        // The remembered discount mode is keyed by customerCode, clientKey and
                        // branchId, and is not applied when opened from a sale order. Rate mode
                        // resets the field to 100 and amount mode resets it to 0.00.
                        if(discountPref.contains(customerCode+clientKey+branchId) && !getIntent().hasExtra("SaleOrderId")){
                            isDiscountByRate = discountPref.getBoolean(customerCode + clientKey+branchId,true);
                            ImageView discountType =  (ImageView) findViewById(R.id.discount_type_img);
                            if(isDiscountByRate){
                                discountType.setImageResource(R.drawable.icon_discount_rate);
                                discountRateAmt.setText("100");
                            }else {
                                discountType.setImageResource(R.drawable.icon_discount_amt);
                                discountRateAmt.setText("0.00");
                            }
                        }
                    } else {
                        accountId = "";
                        accountDropDown.setText(accountId,"");
                    }
                } else {
                    accountId = "";
                    accountDropDown.setText(accountId,"");
                }
            } else {
                accountId = "";
                accountDropDown.setText(accountId,"");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isFromSaleDetail(){
        return getIntent().hasExtra("SaleDetail");
    }

}
