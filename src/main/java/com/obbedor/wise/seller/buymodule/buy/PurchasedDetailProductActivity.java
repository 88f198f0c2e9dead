/*
 * Shows a read-only detail screen for one product line of a purchase bill (Type "1") or return
 * bill (Type "2"). initView reads the ids and flags from the intent, sets the title and remark,
 * and sends an asynchronous query. The query result arrives in handle, which passes a successful,
 * matching BusinessData to showProductDetail to fill the views. A failed result is shown in a
 * dialog instead. showProductDetail also stores productImageUrl for the image click handler and
 * wires the serial-number button, which opens another screen with the stored ids.
 */
package com.obbedor.wise.seller.buymodule.buy;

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
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 采购单 采购商品详细商品
 */
public class PurchasedDetailProductActivity extends BaseActivity{
	SaleAndStorageBusiness business=null;
	String productId="";
	String billId = "";
	String buyId = "";
	/**
	 * Overwritten in initView from the Type extra; if the extra is absent it becomes null, so
	 * neither title branch runs and the return-field branch is used later.
	 */
	String type = "1";
	
	String productImageUrl = "";
	private String tag = "PurchasedDetailProductActivity";
	private TitleBarView titleBar = null;

	/**
	 * Stays empty unless the IsOpenTaxRate extra is present; only "1" shows the tax row.
	 */
	private String isOpenTaxRate = "";

	/**
	 * Defaults to 0 when the extra is absent; forwarded to the serial-number screen as
	 * BillIsOpenIO.
	 */
	private int isOpenIO = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_detail_product_detail);
        initView();
	}
	
	private void initView(){
		business=new SaleAndStorageBusiness(PurchasedDetailProductActivity.this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		billId = getIntent().getStringExtra("BillId");//订单ID
		type=getIntent().getStringExtra("Type");//1进货 2退货
		productId=getIntent().getStringExtra("ProductId");//商品ID
		isOpenIO = getIntent().getIntExtra("IsOpenIO",0);//是否开通进出口
		buyId = getIntent().getStringExtra("BusiDetailId");
		if (getIntent().hasExtra("IsOpenTaxRate")) {
			isOpenTaxRate = getIntent().getStringExtra("IsOpenTaxRate");
		}
		if("1".equals(type)){
			titleBar.setTitle("进货商品");
			((TextView) findViewById(R.id.title)).setText("进货信息");
			// The remark comes from BuyRemark for purchases or ReturnRemark for returns. An absent
			// or empty value is replaced with 无.
			if(getIntent().hasExtra("BuyRemark")){
				remark = getIntent().getStringExtra("BuyRemark");
			}
			if(StringUtil.isStringEmpty(remark))
				remark = "无";
		} else if ("2".equals(type)) {
			titleBar.setTitle("退货商品");
			((TextView) findViewById(R.id.title)).setText("退货信息");
			if(getIntent().hasExtra("ReturnRemark")){
				remark = getIntent().getStringExtra("ReturnRemark");
			}
			if(StringUtil.isStringEmpty(remark))
				remark = "无";
		}

		try {
			// The query result is delivered later to handle. A JSONException here is only printed,
			// leaving the fields at their layout defaults.
			business.queryProductByProductIdAndBuyId(billId, buyId, productId, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		remarkEditText = (FormRemarkEditText) findViewById(R.id.remark);
		remarkEditText.setCanEdit(false);
		// Product type 2 hides the remark here and the attribute row in showProductDetail.
		if(BusiUtil.getProductType() == 2)
			remarkEditText.setVisibility(View.GONE);
		// The cost price row is visible only with the Perm_JHPrice base permission.
		if (BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) {
			findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
		}

		// Until the query result arrives, productImageUrl is "" and the click shows that empty
		// path.
		findViewById(R.id.product_image).setOnClickListener(this::onProductImageClick);
	}

	private void onProductImageClick(View v) {
		showProductImage(productImageUrl);
	}

	private FormRemarkEditText remarkEditText = null;

	private String remark = "";

	@Override
	public void handle(Object obj, MessageType messageType){
		try {
			if(obj instanceof BusinessData){
				BusinessData data = (BusinessData)obj;
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if("SaleAndStorageBusiness.QueryProductByProductIdAndBuyId".equals(data.getActionName())){
						showProductDetail(data);
					}
				}else{
					sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示结果
	 * @param data
	 */
	private void showProductDetail(BusinessData data){
		try {
			// org.json getString and getJSONObject throw when a key is missing. One missing
			// required field skips every view update after it, via the catch at the end.
			JSONObject d = data.getData().getJSONObject("Data");
			String productName = d.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
			((TextView)findViewById(R.id.product_name)).setText(productName);
			String strProductForm = d.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
			((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(strProductForm));
			if (BusiUtil.getProductType() == 2) {
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			} else {
				String attributeList = "";
				// PropertyList is optional; without it the attribute text is whatever
				// replaceNullStr makes of "".
				if (d.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
					attributeList = BusiUtil.formatPropertyList(d.getString(PurchasedModifyDataAdapter.PARAM_PropertyList));
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(attributeList));
			}
			// The count is formatted by the IsDecimal flag and the user's count decimal digits,
			// then the main unit name is appended.
			String stockCount = StringUtil.getCountByUnit(BusiUtil.getValue(d,
					PurchasedModifyDataAdapter.PARAM_StockCount), BusiUtil.getValue(d, PurchasedModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits());
			((TextView)findViewById(R.id.product_stockCount)).setText(stockCount + BusiUtil.getValue(d, PurchasedModifyDataAdapter.PARAM_MainUnitName));
			remarkEditText.setText(remark);

			// Shown as formatted price, a slash, then the unit name.
			String strProductCostPrice = d.getString(PurchasedModifyDataAdapter.PARAM_ProductCostPrice);
			((TextView)findViewById(R.id.cost_price)).setText(StringUtil.parseMoneySplitView(strProductCostPrice, MoneyDecimalDigits)
					+"/" + d.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName));
			((FormEditText)findViewById(R.id.unitName)).setText(d.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName));

			// Only "1" reads the Buy fields; any other type, including null, reads the Return
			// fields and hides the returned-count row.
			if ("1".equals(type)) {
				// AlreadyReturnCount is optional and counts as 0 when absent, so the
				// returned-count row appears only for a positive value.
				double dealReturnCount = d.has("AlreadyReturnCount") ? StringUtil.strToDouble(d.getString("AlreadyReturnCount")) : 0;
				String strBuyCount = d.getString(PurchasedModifyDataAdapter.PARAM_BuyCount);
				((TextView)findViewById(R.id.count)).setText(StringUtil.getCountByUnit(strBuyCount,
						BusiUtil.getValue(d, PurchasedModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits()));
				((FormEditText)findViewById(R.id.price)).
						setText(StringUtil.parseMoneySplitView(d.getString(PurchasedModifyDataAdapter.PARAM_BuyPrice), MoneyDecimalDigits));

				((FormEditText)findViewById(R.id.totalAmt)).
						setText(StringUtil.parseMoneySplitView(d.getString(PurchasedModifyDataAdapter.PARAM_BuyAmt), MoneyDecimalDigits));

				if (dealReturnCount > 0){
					findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
					// With IsDecimal "1", the count is reformatted to the user's count decimal
					// digits before the unit is appended. Otherwise the raw string is used, for
					// example "3" plus the unit name.
					if ("1".equals(BusiUtil.getValue(d, PurchasedModifyDataAdapter.PARAM_IsDecimal))) {
						((FormEditText) findViewById(R.id.return_count)).setText(StringUtil.doubleToStringForCount(StringUtil.strToDouble(d.getString("AlreadyReturnCount")),
								UserLoginInfo.getInstances().getCountDecimalDigits()) + d.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName));
					} else {
						((FormEditText) findViewById(R.id.return_count)).setText(d.getString("AlreadyReturnCount") + d.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName));
					}
				} else {
					findViewById(R.id.ll_ruturn_count).setVisibility(View.GONE);
				}
			}else{
				((FormEditText)findViewById(R.id.price)).
						setText(StringUtil.parseMoneySplitView(d.getString(PurchasedModifyDataAdapter.PARAM_ReturnPrice), MoneyDecimalDigits));
				((TextView)findViewById(R.id.count)).
						setText(StringUtil.getCountByUnit(d.getString(PurchasedModifyDataAdapter.PARAM_ReturnCount),
								d.getString(PurchasedModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits()));
				((FormEditText)findViewById(R.id.totalAmt)).
						setText(StringUtil.parseMoneySplitView(d.getString(PurchasedModifyDataAdapter.PARAM_ReturnAmt), MoneyDecimalDigits));
				findViewById(R.id.ll_ruturn_count).setVisibility(View.GONE);
			}

			// The icon is only ever made visible here; otherwise it keeps its layout visibility.
			if (isOpenSn && d.getInt(PurchasedModifyDataAdapter.PARAM_SNManage) != 0) {
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}

			// The serial-number button also needs a non-empty SNList. Its click passes the product
			// name read above.
			if (isOpenSn && d.getInt(PurchasedModifyDataAdapter.PARAM_SNManage) != 0
					&& d.has("SNList") && d.getJSONArray("SNList").length() > 0) {
				findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
				findViewById(R.id.snDisplay).setOnClickListener(v -> openSnDisplay(productName, v));
			} else {
				findViewById(R.id.snDisplay).setVisibility(View.GONE);
			}

			// 商品税率
			if ("1".equals(isOpenTaxRate)) {
				findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
				((FormEditText) findViewById(R.id.taxRate))
						.setText(String.format(Locale.CHINA, "%.2f%%", BusiUtil.getValue(d, PurchasedModifyDataAdapter.PARAM_TaxRate, 100.0)));
				((FormEditText) findViewById(R.id.afterTaxAmt))
						.setText(StringUtil.parseMoneySplitView(d.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt), MoneyDecimalDigits));
			} else {
				findViewById(R.id.ll_rate).setVisibility(View.GONE);
			}
			// Stored for the image click. The picture loads only when the path is non-empty, with
			// no_photo as the placeholder.
			productImageUrl = d.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);	//商品图片路径
			ImageView imageView = (ImageView) findViewById(R.id.product_image);
			if (StringUtil.isStringNotEmpty(productImageUrl)) {
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this, isHidePicture);
				asyncImageLoader.loadDrawableByPicasso(imageView, productImageUrl, R.drawable.no_photo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the serial-number screen with the product, detail-line and bill ids read in initView,
	 * plus the name and the IsOpenIO flag.
	 */
	private void openSnDisplay(String productName, View v) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.SNDisplayActivity_Action);
		intent.putExtra("ProductId", productId);
		intent.putExtra("BusiDetailId", buyId);
		intent.putExtra("BusiId", billId);
		intent.putExtra("ProductName", productName);
		intent.putExtra("BillIsOpenIO", isOpenIO);
		baseAct.startActivity(intent);
	}
}
