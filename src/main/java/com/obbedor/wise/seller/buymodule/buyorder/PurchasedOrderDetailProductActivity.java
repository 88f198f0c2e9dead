/*
 * Shows a read-only view of one product line from a purchase order. initView reads the bill,
 * detail and product ids and display flags from the launching intent and then asks
 * SaleAndStorageBusiness for the product data. The reply comes back through handle, which passes
 * successful replies for the matching action to showProductDetail and shows failures in a dialog.
 * showProductDetail fills the views from the reply's "Data" object and stores the image URL that
 * the image click handler later opens, so a click before the reply arrives passes an empty URL.
 */
package com.obbedor.wise.seller.buymodule.buyorder;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedOrderDetailProductActivity extends BaseActivity {

    SaleAndStorageBusiness business = null;
    String productId = "";
    String billId = "";
    String busiDetailId = "";
    /**
     * Fixed at "3" and passed as the type argument of the product query.
     */
    String busiType = "3";
    String productImageUrl = "";
    private String tag = "PurchasedDetailProductActivity";
    private TitleBarView titleBar = null;
    private String isOpenTaxRate = "";
    private String buyRemark = "";
    private FormRemarkEditText remarkEditText = null;
    private String auditState = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {	// 重载，onCreate()方法，相当于Android的入口
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_order_detail_product_detail);

        initView();
    }

    private void initView(){

        business = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView)findViewById(R.id.titleBar);

        // getStringExtra returns null for an absent extra, and these three ids go into the query
        // as they are.
        billId = getIntent().getStringExtra("BillId");
        productId = getIntent().getStringExtra("ProductId");
        busiDetailId = getIntent().getStringExtra("BusiDetailId");
        if(getIntent().hasExtra("IsOpenTaxRate"))
            isOpenTaxRate = getIntent().getStringExtra("IsOpenTaxRate");
        titleBar.setTitle("进货订单商品");

        ((TextView)findViewById(R.id.title)).setText("进货订单信息");

        if(getIntent().hasExtra("BuyRemark")){
            buyRemark = getIntent().getStringExtra("BuyRemark");
        }
        if(getIntent().hasExtra("AuditState")){
            auditState = getIntent().getStringExtra("AuditState");
        }
        // An empty remark is replaced by a placeholder so the read-only field is not blank.
        if(StringUtil.isStringEmpty(buyRemark))
            buyRemark = "无";

        remarkEditText = (FormRemarkEditText) findViewById(R.id.remark);
        remarkEditText.setCanEdit(false);

        // Product type 2 also hides the attribute row in showProductDetail.
        if(BusiUtil.getProductType() == 2){
            remarkEditText.setVisibility(View.GONE);
        }

        try {
            // The query's result arrives later through handle; a JSONException here is only
            // printed, leaving the product views at their layout defaults.
            business.queryProductByProductIdAndBuyId(billId, busiDetailId, productId, busiType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cost price row is visible only with the purchase price permission, and its text is
        // still filled in either way.
        if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
            findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ll_cost_price).setVisibility(View.GONE);

        // The listener reads productImageUrl when clicked, not when registered, so it picks up the
        // URL stored by showProductDetail.
        findViewById(R.id.product_image).setOnClickListener(this::onProductImageClick);
    }

    private void onProductImageClick(View v){
        showProductImage(productImageUrl);
    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if(data instanceof BusinessData){
                BusinessData busiData = (BusinessData)data;
                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){

                    // Only this action name fills the screen; successful replies for other actions
                    // are dropped.
                    if("SaleAndStorageBusiness.QueryProductByProductIdAndBuyId".equals(busiData.getActionName())){
                        showProductDetail(busiData);
                    }

                }else{
                    sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showProductDetail(BusinessData busiData) {
        try {
            // getString and getJSONObject throw on a missing key, which skips every later step, so
            // the views below keep their layout defaults.
            JSONObject data = busiData.getData().getJSONObject("Data");
            String productName = data.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
            ((TextView)findViewById(R.id.product_name)).setText(productName);
            String productForm = data.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
            ((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));

            // Set here rather than in initView so the remark appears together with the rest of the
            // detail.
            remarkEditText.setText(buyRemark);
            if(BusiUtil.getProductType() == 2)
                findViewById(R.id.attribute_ll).setVisibility(View.GONE);
            else {
                String productAttribute = "";
                if (data.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
                    productAttribute = BusiUtil.formatPropertyList(data.getString(PurchasedModifyDataAdapter.PARAM_PropertyList));

                findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(productAttribute));
            }
            String productUnitName = data.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName);
            ((FormEditText)findViewById(R.id.unitName)).setText(productUnitName);
            String costPrice = data.getString(PurchasedModifyDataAdapter.PARAM_ProductCostPrice);
            ((TextView)findViewById(R.id.cost_price)).setText(
                    StringUtil.parseMoneySplitView(costPrice, MoneyDecimalDigits) + "/" + productUnitName);

            String isDecimal = data.getString(PurchasedModifyDataAdapter.PARAM_IsDecimal);
            double buyCount = BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_BuyCount,0.0);
            ((TextView)findViewById(R.id.count)).setText(StringUtil.getCountByUnit(buyCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
            String buPrice = data.getString(PurchasedModifyDataAdapter.PARAM_BuyPrice);
            ((FormEditText)findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(buPrice, MoneyDecimalDigits));
            String totalAmt = data.getString(PurchasedModifyDataAdapter.PARAM_BuyAmt);
            ((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(totalAmt, MoneyDecimalDigits));

            double alreadyReturnCount = BusiUtil.getValue(data,"AlreadyReturnCount",0.0);
            // The return row is only ever made visible here, so with nothing returned it keeps the
            // visibility set in the layout.
            if(alreadyReturnCount > 0){
                findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
                ((FormEditText)findViewById(R.id.return_count)).setText(StringUtil.getCountByUnit(alreadyReturnCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits())+productUnitName);
            }

            // For example, 10 bought and 3 returned gives 7, shown only when auditState is "1";
            // with the empty default it stays hidden.
            double noReturnCount = buyCount - alreadyReturnCount;
            if(noReturnCount > 0 && auditState.equals("1")){
                findViewById(R.id.no_turn_buy_count_ll).setVisibility(View.VISIBLE);
                ((FormEditText)findViewById(R.id.no_turn_buy_count)).setText(StringUtil.getCountByUnit(noReturnCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
            }

            // Short-circuit evaluation means the SN key is read only when the inherited isOpenSn
            // flag is on, so a missing key throws only in that case.
            if(isOpenSn && data.getInt(PurchasedModifyDataAdapter.PARAM_SNManage) != 0){
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }

            if("1".equals(isOpenTaxRate)){
                findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
                ((FormEditText)findViewById(R.id.taxRate)).setText(String.format(Locale.CHINA,"%.2f%%", BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_TaxRate,100.0)));
                ((FormEditText)findViewById(R.id.afterTaxAmt)).setText(StringUtil.parseMoneySplitView(data.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt), MoneyDecimalDigits));
            }else{
                findViewById(R.id.ll_rate).setVisibility(View.GONE);
            }

            // Stored before loading so the click handler can open it; an empty URL skips loading
            // and leaves the image view's layout drawable.
            productImageUrl = data.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);
            ImageView ivProductImage = (ImageView)findViewById(R.id.product_image);
            if(StringUtil.isStringNotEmpty(productImageUrl))
                new AsyncImageLoader(this,isHidePicture).loadDrawableByPicasso(ivProductImage, productImageUrl, R.drawable.no_photo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
