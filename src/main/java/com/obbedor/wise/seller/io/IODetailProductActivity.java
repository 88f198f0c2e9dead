/*
 * Shows one product line of a stock-in or stock-out bill in read-only form. initView reads the
 * bill, detail and product ids, the Type and an optional remark from the intent. It titles the
 * screen by Type and asks IOBusiness for the line. handle passes successful
 * ACT_QueryProductByProductIdAndIOId replies to fillProductInfo, which fills name, form,
 * attributes, unit, count, serial-number markers and picture. The picture URL and the ids kept in
 * fields are read later by the image click and by the serial-number screen.
 */
package com.obbedor.wise.seller.io;

import android.content.Intent;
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
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.IOBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出入库商品详情
 */
public class IODetailProductActivity extends BaseActivity {

    /**
     * Built with this activity in initView, so its replies arrive in handle below.
     */
    IOBusiness ioBusiness = null;
    /** 商品id */
    String productId = "";
    /** 出入库单id */
    String billId = "";
    /** 出入库明细id */
    String busiDetailId = "";
    /** 1：入库，2：出库 */
    String type = "1" ;
    /** 商品图片 */
    String productImg ="";
    /** 日志标识 */
    private String tag = "IODetailProductActivity";
    /** 顶部标题栏 */
    private TitleBarView titleBar = null;
    /** 备注 */
    private String remark = "";

    /**
     * Display only; its text is set to remark once product data arrives, not when the view is
     * found.
     */
    private FormRemarkEditText remarkEdit = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.io_detail_product_detail);
        initView();
    }

    private void initView() {

        ioBusiness = new IOBusiness(this);
        titleBar = (TitleBarView)findViewById(R.id.titleBar);

        // These overwrite the field defaults, so an intent without Type leaves type null rather
        // than "1". Neither title branch below then runs, and the layout's own texts stay.
        billId = getIntent().getStringExtra("BillId");
        type = getIntent().getStringExtra("Type");
        productId = getIntent().getStringExtra("ProductId");
        busiDetailId = getIntent().getStringExtra("BusiDetailId");

        remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
        remarkEdit.setCanEdit(false);
        // When BusiUtil.getProductType() returns 2 the remark row is hidden, though
        // fillProductInfo still sets its text.
        if (BusiUtil.getProductType() == 2){
            remarkEdit.setVisibility(View.GONE);
        }
        if (BusiUtil.getProductType() == 2){
            remarkEdit.setVisibility(View.GONE);
        }

        // Without the extra, remark keeps ""; an absent or empty remark is shown as "无".
        if(getIntent().hasExtra("IORemark")){
            remark = getIntent().getStringExtra("IORemark");
        }
        if(StringUtil.isStringEmpty(remark))
            remark = "无";

        if("1".equals(type) ){
            titleBar.setTitle("入库商品");
            ((TextView)findViewById(R.id.title)).setText("入库信息");
            ((TextView)findViewById(R.id.account_label)).setText("入库数量");
        }else if("2".equals(type)){
            titleBar.setTitle("出库商品");
            ((TextView)findViewById(R.id.title)).setText("出库信息");
            ((TextView)findViewById(R.id.account_label)).setText("出库数量");
        }

        try {
            // The reply comes back through handle; if building the request throws, the error is
            // only printed and every product field keeps its layout default.
            ioBusiness.queryProductByProductIdAndIOId(billId,busiDetailId,productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The click shows whatever productImg holds at that moment, which is "" until
        // fillProductInfo stores the URL.
        findViewById(R.id.product_image).setOnClickListener(view -> openProductImage(view));

    }

    private void openProductImage(View view) {
        showProductImage(productImg);
    }

    @Override
    public void handle(Object busiData, MessageType MessageType) {
        try
        {
            if(busiData instanceof BusinessData)
            {
                BusinessData data = (BusinessData)busiData;
                // A failed reply of any action shows the server message in a dialog, while a
                // successful reply for another action is ignored.
                if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
                {
                    if(IOBusiness.ACT_QueryProductByProductIdAndIOId.equals(data.getActionName()))
                    {
                        fillProductInfo(data);
                    }
                }else
                {
                    sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        }
        catch(JSONException JException)
        {
            JException.printStackTrace();
        }
    }

    private void fillProductInfo(BusinessData data)
    {
        try
        {
            // getString and getInt throw on a missing key, so one absent field stops filling at
            // that point; later views keep their defaults and the exception is only printed.
            JSONObject dJson = data.getData().getJSONObject("Data");
            remarkEdit.setText(remark);

            final String productName = dJson.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
            TextView prductNameTextView = (TextView)findViewById(R.id.product_name);
            prductNameTextView.setText(productName);

            String productForm = dJson.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
            TextView productFormTextView = (TextView)findViewById(R.id.product_form);
            productFormTextView.setText(StringUtil.replaceNullStr(productForm));

            String propertyList = "";
            // PropertyList is optional; when absent, the attribute view shows replaceNullStr("")
            // instead of a formatted list.
            if(dJson.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
            {
                propertyList = dJson.getString(PurchasedModifyDataAdapter.PARAM_PropertyList);
                propertyList = BusiUtil.formatPropertyList(propertyList);
            }
            TextView attributeTextView = (TextView)findViewById(R.id.attribute);
            attributeTextView.setText(StringUtil.replaceNullStr(propertyList));

            String unitName = dJson.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName);
            TextView unitNameTextView = (TextView)findViewById(R.id.unitName);
            unitNameTextView.setText(unitName);

            String ioCount = dJson.getString("IOCount");
            String isDecimal = dJson.getString("IsDecimal");
            TextView countTextView = (TextView)findViewById(R.id.count);
            // The shown count is formatted by getCountByUnit from IOCount, the IsDecimal flag and
            // the logged-in user's count decimal-digit setting.
            countTextView.setText(StringUtil.getCountByUnit(ioCount, isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));

            // The SN icon appears only when isOpenSn is set and SNManage is non-zero; otherwise it
            // keeps its layout visibility.
            if (isOpenSn){
                int SNManage = dJson.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);
                if (SNManage != 0){
                    //有SN序列号管理
                    findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
                }
            }


            // The SN entry additionally needs a non-empty SNList; productName is final so the
            // click lambda can capture it.
            if (isOpenSn && dJson.getInt(PurchasedModifyDataAdapter.PARAM_SNManage) != 0
                    && dJson.has("SNList") && dJson.getJSONArray("SNList").length()>0){
                //有SN序列号管理
                findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
                findViewById(R.id.snDisplay).setOnClickListener(view -> openSnDisplay(productName, view));
            }else{
                findViewById(R.id.snDisplay).setVisibility(View.GONE);
            }

            // Stored even when empty, so the image click always has a value; with an empty URL
            // nothing is loaded and the layout image stays.
            productImg = dJson.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);
            ImageView product_image = (ImageView) findViewById(R.id.product_image) ;
            if(StringUtil.isStringNotEmpty(productImg)){
                // isHidePicture is handed to the loader, and R.drawable.no_photo is the fallback
                // image passed with the URL.
                AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this, isHidePicture);
                asyncImageLoader.loadDrawableByPicasso(product_image,productImg,R.drawable.no_photo);
            }
        }
        catch (JSONException jsonException)
        {
            jsonException.printStackTrace();
        }
    }

    /**
     * Opens the serial-number list by intent action, with IsIO true and the bill id sent under the
     * BusiId key.
     */
    private void openSnDisplay(String productName, View view) {
        Intent intent = new Intent();
        intent.setAction(WiseActions.SNDisplayActivity_Action);
        intent.putExtra("ProductId", productId);
        intent.putExtra("BusiDetailId", busiDetailId);
        intent.putExtra("BusiId", billId);
        intent.putExtra("IsIO", true);
        intent.putExtra("ProductName", productName);
        baseAct.startActivity(intent);
    }

}
