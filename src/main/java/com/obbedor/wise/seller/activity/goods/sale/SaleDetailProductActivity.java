/*
 * Shows one product line of a sale or return bill as a read-only screen. initView reads the bill,
 * product and mode values from the launching Intent, sets titles and labels, then asks
 * SaleAndStorageBusiness to query that line. The reply comes back through handle, which passes a
 * successful ACT_querySaleProductByProductIdAndBillId result to loadProductDetail to fill the
 * views. The fields set in initView (type, saleType, remark, isOpenTaxRate) decide which branches
 * loadProductDetail takes, and productImageUrl and the id fields are read later by the click
 * listeners.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleDetailProductActivity extends BaseActivity {

    SaleAndStorageBusiness saleBusiness = null;
    private TitleBarView titleBar = null;
    String productId = "";
    String billId = "";
    String busiDetailId = "";
    /**
     * Read from the "SaleType" extra, default 0; the value 1 selects the wholesale label and
     * permission, while other values mostly take the retail path.
     */
    int saleType = 0;   //零售/批发
    /**
     * The default "1" is overwritten in initView by getStringExtra, so a missing "Type" extra
     * makes this null, no title branch runs, and loadProductDetail falls into its return branch.
     */
    String type = "1";     //销售/退货
    private String isOpenTaxRate = "";
    /**
     * Only forwarded to the serial number screen as "BillIsOpenIO".
     */
    private int isOpenIO = 0; //单据是否可以出入库
    /**
     * Filled in initView from "SaleRemark" or "ReturnRemark" and written into remarkEdit only once
     * the query result arrives.
     */
    private String remark = "";
    private FormRemarkEditText remarkEdit = null;

    private String clientRank="0";
    /**
     * Starts empty and is set from the query result, so tapping the image before the data loads
     * passes an empty string to showProductImage.
     */
    String productImageUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initView, because every findViewById there needs this layout in place.
        setContentView(R.layout.purchased_detail_product_detail);

        initView();
    }

    private void initView() {
        // Results of the query issued at the end of initView come back to this activity through
        // handle.
        saleBusiness = new SaleAndStorageBusiness(this);

        titleBar =  findViewById(R.id.titleBar);

        // A missing string extra yields null here; only SaleType and IsOpenIO fall back to 0.
        billId = getIntent().getStringExtra("BillId");
        saleType = getIntent().getIntExtra("SaleType", 0);
        type = getIntent().getStringExtra("Type");
        productId = getIntent().getStringExtra("ProductId");
        busiDetailId = getIntent().getStringExtra("BusiDetailId");
        isOpenIO = getIntent().getIntExtra("IsOpenIO",0);

        remarkEdit = findViewById(R.id.remark);

        if(getIntent().hasExtra("clientRank"))
        	clientRank = getIntent().getStringExtra("clientRank");

        // The screen only displays a bill line, so the remark field is locked against input.
        remarkEdit.setCanEdit(false);

        // Product type 2 hides the remark here and the attribute row in loadProductDetail.
        if(BusiUtil.getProductType() == 2)
        	remarkEdit.setVisibility(View.GONE);

        // Left as "" when absent, which keeps the tax rate row hidden later because only exactly
        // "1" shows it.
        if(getIntent().hasExtra("IsOpenTaxRate")){
            isOpenTaxRate = getIntent().getStringExtra("IsOpenTaxRate");
        }

        if("1".equals(type))
        {
            titleBar.setTitle("销售商品");

            ((TextView)findViewById(R.id.title)).setText("销售信息");

            if(getIntent().hasExtra("SaleRemark"))
                remark = getIntent().getStringExtra("SaleRemark");

            // An empty or absent remark is replaced with a placeholder text so the field never
            // shows blank.
            if(StringUtil.isStringEmpty(remark))
            {
                remark = "无";
            }
        }else if("2".equals(type))
        {
            titleBar.setTitle("退货商品");

            ((TextView)findViewById(R.id.title)).setText("退货信息");

            if(getIntent().hasExtra("ReturnRemark"))
                remark = getIntent().getStringExtra("ReturnRemark");

            if(StringUtil.isStringEmpty(remark))
            {
                remark = "无";
            }
        }


        // SaleType 0 or 2 gets the retail price label and any other value the wholesale one; note
        // that the permission check in loadProductDetail splits on saleType != 1 instead.
        if(saleType == 0 || saleType == 2){
            ((TextView)findViewById(R.id.refer_price_label)).setText("零售价：");
        }else {
            ((TextView)findViewById(R.id.refer_price_label)).setText("批发价：");
        }

        try {
            // Issued last so that type and remark are already set when the result is handled; on
            // JSONException the trace is printed and the screen keeps only its labels.
            saleBusiness.querySaleProductByProductIdAndBillId(type,billId,productId,busiDetailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener reads productImageUrl when clicked, not when registered, so it picks up the
        // URL once loadProductDetail has stored it.
        findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                showProductImage(productImageUrl);
            }
        });
    }

    @Override
    public void handle(Object result,  MessageType messageType)  {

		try {
			if (result instanceof BusinessData) {
				BusinessData busiData = (BusinessData) result;

				boolean isSuccess = busiData.getData().getBoolean(BusinessData.RP_IsSuccess);
				if(!isSuccess)
				{
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}else
				{
					String actionName= ((BusinessData) result).getActionName();
					if("ACT_querySaleProductByProductIdAndBillId".equals(actionName))
					{
						loadProductDetail(busiData);
					}
				}
			}
    	}catch (JSONException e) {
    		e.printStackTrace();
		}
    }

    /**
     * Fills the views from the "Data" object in a fixed order; getString, getInt and getJSONObject
     * throw on a missing key, so one absent field stops the filling there and every view after it
     * keeps its layout default.
     */
    private void loadProductDetail(BusinessData result) {
        try {
            JSONObject data = result.getData().getJSONObject("Data");
            final String productName = data.getString(SaleModifyDataAdapter.PARAM_ProductName);
            ((TextView)findViewById(R.id.product_name)).setText(productName);

            String productForm = data.getString(SaleModifyDataAdapter.PARAM_ProductForm);
            ((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));

            remarkEdit.setText(remark);

			if(BusiUtil.getProductType() == 2)
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			else {
				String pList = "";
				// The property list is optional; when absent an empty string goes to
				// formatPropertyList.
				if(data.has(SaleModifyDataAdapter.PARAM_PropertyList))
					pList = data.getString(SaleModifyDataAdapter.PARAM_PropertyList);
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(BusiUtil.formatPropertyList(pList)));
			}

            Intent intent = getIntent();
            // The warehouse row appears only when the caller passes IsMultiWarehouse true, and the
            // unit field then shows its top line as a separator.
            if(intent.getBooleanExtra("IsMultiWarehouse", false)){
                FormEditText fetWarehouse = findViewById(R.id.fet_warehouse);
                fetWarehouse.setText(data.getString("WarehouseName"));
                fetWarehouse.setVisibility(View.VISIBLE);

                FormEditText unitfet = findViewById(R.id.unitName);
                unitfet.setTopLineVisiable(true);
            }

            // The reference price row depends on the retail price permission unless saleType is 1,
            // which checks the wholesale price permission.
            if(saleType != 1) {
                if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                {
                    findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
                } else{
                    findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
                }
            }else{
                if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
                {
                    findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
                } else{
                    findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
                }
            }

            String stockCount = data.getString(SaleModifyDataAdapter.PARAM_StockCount);


            JSONObject mainUnit =  null;

            BusiUtil.getValue(data,"uIsMainUnit");

            mainUnit = data.getJSONObject("MainUnit");
            int productStock = StringUtil.StringToInt(stockCount);
            String productUnitName = data.getString(SaleModifyDataAdapter.PARAM_ProductUnitName);

            // Stays 1 when uUnitRatio is missing or empty; a present value that is 0 is guarded
            // against below by using the raw stock.
            int uUnitRatio = 1;
            if(data.has("uUnitRatio") && StringUtil.isStringNotEmpty(data.getString("uUnitRatio"))){
                uUnitRatio = data.getInt("uUnitRatio");
            }

            double mainStockCount = 1;
            if(mainUnit != null) {
            	if(uUnitRatio != 0)
                	mainStockCount = (double) productStock/((double)uUnitRatio);
                else
                	mainStockCount = (double) productStock;
            }

            int liMainStockCount = (int)mainStockCount;

            double assStockCount = StringUtil.strToDouble(stockCount) - liMainStockCount * uUnitRatio;

            // Shown as the formatted money value followed by "/" and the product unit name.
            String refPrice = BusiUtil.getValue(data,"RefPrice");

                String refPriceStr = StringUtil.parseMoneySplitView(refPrice, BaseActivity.MoneyDecimalDigits);
                refPriceStr = refPriceStr+"/"+productUnitName;
                ((TextView)findViewById(R.id.cost_price)).setText(refPriceStr);

            ((FormEditText)findViewById(R.id.unitName)).setText(data.getString(SaleModifyDataAdapter.PARAM_ProductUnitName));

            // Sale lines read the sale price, count and amount keys; any other type, null
            // included, reads the return keys.
            if("1".equals(type))
            {
                String salePrise = data.getString(SaleModifyDataAdapter.PARAM_SalePrice);

                ((FormEditText)findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(salePrise, BaseActivity.MoneyDecimalDigits));

                String Count = data.getString(SaleModifyDataAdapter.PARAM_SaleCount);
                String IsDecimal = data.getString(SaleModifyDataAdapter.PARAM_IsDecimal);

                ((TextView) findViewById(R.id.count)).setText(StringUtil.getCountByUnit(Count,IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));

                String totalAmt = data.getString(SaleModifyDataAdapter.PARAM_SaleAmt);
                ((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(totalAmt, BaseActivity.MoneyDecimalDigits));

                // Only the presence of HasReturn matters, not its value; the return count is
                // formatted with the line's own IsDecimal flag and the user's count decimal
                // digits.
                if(getIntent().hasExtra("HasReturn")){
                    String retCount = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ReturnCount);
                    findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
                    ((FormEditText) findViewById(R.id.return_count)).setText(StringUtil.getCountByUnit(retCount,BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits()));
                }



            }else //退货
            {
                String returnPrice = data.getString(PurchasedModifyDataAdapter.PARAM_ReturnPrice);
                ((FormEditText)findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(returnPrice, BaseActivity.MoneyDecimalDigits));

                String Count = data.getString(PurchasedModifyDataAdapter.PARAM_ReturnCount);
                String IsDecimal = data.getString(SaleModifyDataAdapter.PARAM_IsDecimal);
                ((TextView) findViewById(R.id.count)).setText(StringUtil.getCountByUnit(Count,IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));

                String totalAmt = data.getString(PurchasedModifyDataAdapter.PARAM_ReturnAmt);
                ((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(totalAmt, BaseActivity.MoneyDecimalDigits));
            }


            // isOpenSn comes from BaseActivity; the icon needs both that switch and a nonzero
            // SNManage, and a missing SNManage key throws.
            if(isOpenSn && data.getInt(SaleModifyDataAdapter.PARAM_SNManage) != 0)
            {
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }

            // Because of short-circuit evaluation, SNList is checked only for serial-managed
            // products, and the row stays hidden when the list is absent or empty.
            if(isOpenSn && data.getInt(SaleModifyDataAdapter.PARAM_SNManage) != 0 && data.has("SNList")
                    &&  data.getJSONArray("SNList").length() > 0)
            {
                findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
                findViewById(R.id.snDisplay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Hands the same ids this screen was opened with, plus the product name
                        // captured above, to the serial number display screen.
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.SNDisplayActivity_Action);
                        intent.putExtra("ProductId",productId);
                        intent.putExtra("BusiDetailId", busiDetailId);
                        intent.putExtra("BusiId", billId);
                        intent.putExtra("ProductName", productName);
                        intent.putExtra("BillIsOpenIO", isOpenIO);
                        baseAct.startActivity(intent);
                    }
                });
            }else
            {
                findViewById(R.id.snDisplay).setVisibility(View.GONE);
            }

            // Only the exact string "1" counts as enabled; anything else, including an absent
            // extra, hides the tax rows.
            if("1".equals(isOpenTaxRate)){
                findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);

                FormEditText taxRateFet = findViewById(R.id.taxRate);
                double taxRate = BusiUtil.getValue(data,SaleModifyDataAdapter.PARAM_TaxRate,100.0);
                // Locale.CHINA keeps a dot as the decimal separator; for example a rate of 13
                // shows as "13.00%".
                taxRateFet.setText(String.format(Locale.CHINA,"%.2f%%", taxRate));

                FormEditText afterTaxAmtFet = findViewById(R.id.afterTaxAmt);
                String afterTaxAmtStr = data.getString(SaleModifyDataAdapter.PARAM_TaxAmt);
                afterTaxAmtFet.setText(StringUtil.parseMoneySplitView(afterTaxAmtStr, BaseActivity.MoneyDecimalDigits));
            }else {
                findViewById(R.id.ll_rate).setVisibility(View.GONE);
            }

            productImageUrl = data.getString(SaleModifyDataAdapter.PARAM_ProductImg);
            ImageView imgView = findViewById(R.id.product_image);
            // With an empty URL no loader starts and the ImageView keeps its layout image.
            if (StringUtil.isStringNotEmpty(productImageUrl)) {
                AsyncImageLoader imageLoader = new AsyncImageLoader(this, isHidePicture);
                imageLoader.loadDrawableByPicasso(imgView, productImageUrl, R.drawable.no_photo);
            }

            // When the per-line discount setting is on, the discount rate shows as a two-decimal
            // percentage and the price field is relabelled as the unit price after discount.
            if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()){
                FormEditText discountFet = findViewById(R.id.fet_discount);
                discountFet.setVisibility(View.VISIBLE);
                discountFet.setText(String.format(Locale.CHINA, "%.2f%%", BusiUtil.getValue(data, "DiscountRate", 100.00)));
                ((FormEditText)findViewById(R.id.price)).setLabel("折后单价");
            }

        } catch (JSONException e) {
            // The trace is only printed; views not yet reached keep their defaults and no message
            // is shown to the user.
            e.printStackTrace();
        }

    }
}
