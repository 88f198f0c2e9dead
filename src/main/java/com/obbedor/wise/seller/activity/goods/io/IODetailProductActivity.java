/*
 * Shows a read-only view of one product line on an inbound or outbound stock bill. initViews reads
 * the bill, detail and product ids and the bill type from the launching Intent, labels the screen
 * for that type, and asks IOBusiness to query the product. The reply arrives in handle: a
 * successful reply for that query action goes to showProductInfo, and any failed reply shows the
 * server message in a dialog. showProductInfo fills the views, may expose a serial-number list,
 * and stores the image URL that the image click listener reads.
 */
package com.obbedor.wise.seller.activity.goods.io;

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
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.IOBusiness;

import org.json.JSONException;
import org.json.JSONObject;

public class IODetailProductActivity extends BaseActivity {


    private String logTag = "IODetailProductActivity";
    IOBusiness ioBusiness = null;
    private TitleBarView titleBar = null;
    /**
     * These ids start empty but are overwritten from Intent extras in initViews, where
     * getStringExtra yields null for an absent extra.
     */
    String productId = "";
    String billId = "";
    String busiDetailId = "";
    private String ioRemark = "";
    private FormRemarkEditText remarkView = null;
    /**
     * The default "1" is replaced from the "Type" extra; if that extra is absent, billType becomes
     * null, neither branch at the labelling step matches, and the layout's own labels stay.
     */
    String billType = "1";//1 为入库单 、   2 为出库单
    /**
     * Filled only when a successful query reply is rendered, so a click on the image before then
     * passes the empty string to showProductImage.
     */
    String productImageUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.io_detail_product_detail);
        initViews();
    }

    private void initViews() {

        // The query's outcome is picked out in handle by comparing the reply's action name with
        // ACT_QueryProductByProductIdAndIOId.
        ioBusiness = new IOBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        billId = getIntent().getStringExtra("BillId");
        billType = getIntent().getStringExtra("Type");
        productId = getIntent().getStringExtra("ProductId");
        busiDetailId = getIntent().getStringExtra("BusiDetailId");

        remarkView = (FormRemarkEditText) findViewById(R.id.remark);
        // The remark is display-only here; its text is set later, in showProductInfo.
        remarkView.setCanEdit(false);
        
        if (BusiUtil.getProductType() == 2) {
			remarkView.setVisibility(View.GONE);
		}
        
        if(BusiUtil.getProductType()==2)
            remarkView.setVisibility(View.GONE);

        // An empty or missing remark becomes "无" (none), so the field never renders blank once
        // data arrives.
        if (getIntent().hasExtra("IORemark")) {
            ioRemark = getIntent().getStringExtra("IORemark");
        }
        if(StringUtil.isStringEmpty(ioRemark))ioRemark="无";

        // "1" gives the inbound labels and "2" the outbound ones, covering the screen title,
        // section title and quantity label.
        if ("1".equals(billType)) {
            titleBar.setTitle("入库商品");
            TextView txtTitle = (TextView) findViewById(R.id.title);
            txtTitle.setText("入库信息");

            TextView txtAccountTitle = (TextView) findViewById(R.id.account_label);
            txtAccountTitle.setText("入库数量");
        } else if ("2".equals(billType)) {
            titleBar.setTitle("出库商品");
            TextView txtTitle = (TextView) findViewById(R.id.title);
            txtTitle.setText("出库信息");
            TextView txtAccountTitle = (TextView) findViewById(R.id.account_label);
            txtAccountTitle.setText("出库数量");
        }

        // A JSONException while issuing the query is only printed, leaving the screen with labels
        // but no product data.
        try {
            ioBusiness.queryProductByProductIdAndIOId(billId, busiDetailId, productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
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
    public void handle(Object data, MessageType msgType) {
        try {
            // getBoolean throws when the success flag is missing; the catch below prints it and
            // nothing is shown.
            if (data instanceof BusinessData) {
                BusinessData res = (BusinessData) data;
                if (res.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if (IOBusiness.ACT_QueryProductByProductIdAndIOId
                            .equals(res.getActionName())) {
                        showProductInfo(res);
                    }
                } else {
                	// Any failed reply is surfaced as a dialog, whatever its action name.
                	sendMessageToActivity(res.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showProductInfo(BusinessData data) {
        try {
            // A missing "Data" object or required key throws and stops rendering, so fields after
            // the failing read keep their layout defaults.
            JSONObject dataDes = data.getData().getJSONObject("Data");
            remarkView.setText(ioRemark);

            String productName = dataDes.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
            TextView txtproductName = (TextView) findViewById(R.id.product_name);
            txtproductName.setText(productName);

            String productForm = dataDes.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
            TextView txtproductForm = (TextView) findViewById(R.id.product_form);
            txtproductForm.setText(StringUtil.replaceNullStr(productForm));

            // Without a property list the attribute stays empty, and replaceNullStr formats that
            // for display.
            String attribute = "";
            if(dataDes.has(PurchasedModifyDataAdapter.PARAM_PropertyList)){
            	String propertyList = dataDes.getString(PurchasedModifyDataAdapter.PARAM_PropertyList);
            	attribute = BusiUtil.formatPropertyList(propertyList);
            }
            
            TextView txtattribute = (TextView) findViewById(R.id.attribute);
            txtattribute.setText(StringUtil.replaceNullStr(attribute));

            String productUnitName = dataDes.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName);
            TextView txtproductUnitName = (TextView) findViewById(R.id.unitName);
            txtproductUnitName.setText(productUnitName);

            String dueCount = dataDes.getString(IOInListDataAdapter.PARAM_IOCount);
            String isDecimal = dataDes.getString(IOInListDataAdapter.PARAM_IsDecimal);
            TextView txtdueCount = (TextView) findViewById(R.id.count);
            // The quantity is formatted using the row's IsDecimal flag and the logged-in user's
            // count decimal digits.
            txtdueCount.setText(StringUtil.getCountByUnit(dueCount, isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));
            
            // The serial-number icon needs both the inherited isOpenSn switch and a nonzero
            // SNManage value on the product.
            if(isOpenSn && dataDes.getInt(PurchasedModifyDataAdapter.PARAM_SNManage) != 0)
        		findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            
            // The serial-number entry also needs a non-empty SNList; otherwise it is hidden
            // explicitly.
            if(isOpenSn && dataDes.getInt(PurchasedModifyDataAdapter.PARAM_SNManage) != 0
           		 && dataDes.has("SNList") && dataDes.getJSONArray("SNList").length()>0){
           		findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
           		findViewById(R.id.snDisplay).setOnClickListener(new View.OnClickListener() {
           			@Override
           			@Instrumented
           			public void onClick(View v) {
           				 VdsAgent.onClick(this, v);
           				 // The serial-number screen receives the same ids this activity was opened
           				 // with, plus IsIO set to true and the product name read above.
           				 Intent intent = new Intent();
                       	 intent.setAction(WiseActions.SNDisplayActivity_Action);
                       	 intent.putExtra("ProductId", productId);
               		 	 intent.putExtra("BusiDetailId", busiDetailId);
               		 	 intent.putExtra("BusiId", billId);
               		 	 intent.putExtra("IsIO", true);
               		 	 intent.putExtra("ProductName", productName);
               		 	 baseAct.startActivity(intent);
           			}
           		});
           	}else{
           		findViewById(R.id.snDisplay).setVisibility(View.GONE);
           	}

            // The URL is stored even when empty, so a later click still has a value to pass; the
            // image loads only for a non-empty URL, using no_photo as the fallback drawable.
            productImageUrl = dataDes.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);
            ImageView img = (ImageView) findViewById(R.id.product_image);
            if (StringUtil.isStringNotEmpty(productImageUrl)) {
            	new AsyncImageLoader(this, isHidePicture).loadDrawableByPicasso(img, productImageUrl, R.drawable.no_photo);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
