/*
 * Shows a read-only view of one product line from a purchase bill (type "1") or a return bill
 * (type "2"). initView reads the bill and product ids from the launching intent, sets the title
 * and remark, and asks SaleAndStorageBusiness for the product. The reply comes back through
 * handle, which passes a successful result for the matching action to showProductDetail to fill
 * the views. The remark is read in initView but only shown in showProductDetail. productImage is
 * set there too and read later by the image click listener.
 */
package com.obbedor.wise.seller.activity.goods.buy;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedDetailProductActivity extends BaseActivity {
	private String tag = "PurchasedDetailProductActivity";

	SaleAndStorageBusiness saleAndStorageBusiness = null;
	private TitleBarView titleBar = null;
	String productId = "";
	String billId = "";
	String busiDetailId = "";
	/**
	 * Replaced by the "Type" extra in initView, so this default does not survive. If the extra is
	 * missing, type is null: neither title branch runs, and showProductDetail takes its
	 * return-bill branch.
	 */
	String type = "1";// 1:进货，2：退货
	private String openTaxRate = "";// 是否开启税率
	/**
	 * Not used here except to pass on to the SN display screen as "BillIsOpenIO".
	 */
	private int openIo = 0;// 账单是否开启了收支
	private String remark = "";
	private FormRemarkEditText remarkEditText = null;
	/**
	 * Stays "" until showProductDetail stores the image from the response, so a tap on the image
	 * before then passes an empty string.
	 */
	String productImage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_detail_product_detail);
		initView();		
	}
	
	private void initView(){
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		
		billId = getIntent().getStringExtra("BillId");
		type = getIntent().getStringExtra("Type");
		productId = getIntent().getStringExtra("ProductId");
		openIo = getIntent().getIntExtra("IsOpenIO",0);
		busiDetailId = getIntent().getStringExtra("BusiDetailId");

		// Without the extra, openTaxRate stays "" and showProductDetail hides the tax rows.
		if (getIntent().hasExtra("IsOpenTaxRate"))
			openTaxRate = getIntent().getStringExtra("IsOpenTaxRate");

		
		if("1".equals(type)){
			titleBar.setTitle("进货商品");
			((TextView)findViewById(R.id.title)).setText("进货信息");

			if(getIntent().hasExtra("BuyRemark")){
				remark = getIntent().getStringExtra("BuyRemark");
			}

			// A missing or empty remark is shown as "无" (none), so the remark field is never blank
			// for a purchase bill.
			if(StringUtil.isStringEmpty(remark))
				remark="无";

		}else if("2".equals(type)){
			titleBar.setTitle("退货商品");
			((TextView)findViewById(R.id.title)).setText("退货信息");

			if(getIntent().hasExtra("ReturnRemark")){
				remark = getIntent().getStringExtra("ReturnRemark");
			}

			// Same fallback for return bills, using the "ReturnRemark" extra instead.
			if(StringUtil.isStringEmpty(remark))
				remark="无";
		}
		
		try {
			// Only issues the request; the product data is handled in handle. A JSONException here
			// is only printed, and the screen stays unfilled.
			saleAndStorageBusiness.queryProductByProductIdAndBuyId(billId,busiDetailId,productId,type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// showProductDetail writes the remark into this field, so it must be assigned before that
		// response is handled.
		remarkEditText = (FormRemarkEditText)findViewById(R.id.remark);
		remarkEditText.setCanEdit(false);
		// Product type 2 hides the remark field; showProductDetail hides the attribute row for the
		// same type.
		if(BusiUtil.getProductType() == 2){
			remarkEditText.setVisibility(View.GONE);
		}

		// The cost price row is visible only to users with the purchase-price permission.
		if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
			findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.ll_cost_price).setVisibility(View.GONE);


			findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field at click time, so it uses whatever image the latest response
				// stored.
				showProductImage(productImage);
			}
		});
	}

	@Override
	public void handle(Object result, MessageType resultType) {
		BusinessData bData = null;
		
		try {
			if(result instanceof BusinessData) {

				bData = (BusinessData) result;
				if (bData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("SaleAndStorageBusiness.QueryProductByProductIdAndBuyId"
							.equals(bData.getActionName())) {

						showProductDetail(bData);
					} 
				} else {
					sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showProductDetail(BusinessData bData){
		JSONObject data = null;
		try {
			// Every view below is filled from this nested "Data" object. The first missing key
			// throws JSONException, which stops the filling and leaves later views at their layout
			// defaults.
			data = bData.getData().getJSONObject("Data");
			final String productName = data.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
			((TextView)findViewById(R.id.product_name)).setText(productName);
			String sale_property = data.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
			((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(sale_property));

			if(BusiUtil.getProductType() == 2){
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			}else{
				String property = "";
				if (data.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
					property = BusiUtil
							.formatPropertyList(data
									.getString(PurchasedModifyDataAdapter.PARAM_PropertyList));
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(property));
			}
			// The stock count is formatted by the IsDecimal flag and the user's count decimal
			// digits, then the main unit name is appended straight after it.
			String count = StringUtil.getCountByUnit(BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_StockCount), BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_IsDecimal),UserLoginInfo.getInstances().getCountDecimalDigits());
			((TextView)findViewById(R.id.product_stockCount)).setText(count+ BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_MainUnitName));
			
			remarkEditText.setText(remark);
			
			String CostPrice = data.getString(PurchasedModifyDataAdapter.PARAM_ProductCostPrice);
			((TextView)findViewById(R.id.cost_price)).setText(StringUtil.parseMoneySplitView(CostPrice,MoneyDecimalDigits)+"/"+data.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName));
			
			((FormEditText)findViewById(R.id.unitName)).setText(data.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName));

			if("1".equals(type)){
				// Defaults to 0 when the key is absent, which keeps the returned-quantity row
				// hidden.
				double alreadyReturnCount = 0;
				if(data.has("AlreadyReturnCount")){
					alreadyReturnCount = StringUtil.strToDouble(data.getString("AlreadyReturnCount"));
				}

				String buyCount = data.getString(PurchasedModifyDataAdapter.PARAM_BuyCount);
				((TextView)findViewById(R.id.count)).setText(StringUtil.getCountByUnit(buyCount, BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits()));

				String buyPrice = data.getString(PurchasedModifyDataAdapter.PARAM_BuyPrice);
				((FormEditText)findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(buyPrice,MoneyDecimalDigits));
				
				String totalAmt = StringUtil.parseMoneySplitView(data.getString(PurchasedModifyDataAdapter.PARAM_BuyAmt),MoneyDecimalDigits);
				((FormEditText)findViewById(R.id.totalAmt)).setText(totalAmt);
				
				if (alreadyReturnCount > 0) {
					findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
					// With IsDecimal "1" the returned count is reparsed and rounded to the user's
					// count digits. Otherwise the raw string is shown. Either way the product unit
					// name follows.
					if("1".equals(BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_IsDecimal)))
					{
						((FormEditText)findViewById(R.id.return_count)).setText(StringUtil.doubleToStringForCount(StringUtil.strToDouble(data.getString("AlreadyReturnCount")), UserLoginInfo.getInstances().getCountDecimalDigits())+data.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName));
					}else{
						((FormEditText)findViewById(R.id.return_count)).setText(data.getString("AlreadyReturnCount")+data.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName));
					}
					
				} else
					findViewById(R.id.ll_ruturn_count).setVisibility(View.GONE);
			}else{
				String returnPrice = data.getString(PurchasedModifyDataAdapter.PARAM_ReturnPrice);
				((FormEditText)findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(returnPrice,MoneyDecimalDigits));
				
				String returnCount = data.getString(PurchasedModifyDataAdapter.PARAM_ReturnCount);
				String isDecimal = data.getString(PurchasedModifyDataAdapter.PARAM_IsDecimal);
				
				((TextView)findViewById(R.id.count)).setText(StringUtil.getCountByUnit(returnCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
				
				String totalAmt = StringUtil.parseMoneySplitView(data.getString(PurchasedModifyDataAdapter.PARAM_ReturnAmt),MoneyDecimalDigits);
				((FormEditText)findViewById(R.id.totalAmt)).setText(totalAmt);
				// Return bills never show the already-returned row.
				findViewById(R.id.ll_ruturn_count).setVisibility(View.GONE);
			}
			
			// The SN icon needs serial-number support on and a non-zero SNManage value.
			if(isOpenSn&&data.getInt(PurchasedModifyDataAdapter.PARAM_SNManage)!=0){
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
		
			// The SN display row also needs a non-empty SNList. If any condition fails, the row is
			// hidden and no click listener is set.
			if(isOpenSn&&(data.getInt(PurchasedModifyDataAdapter.PARAM_SNManage)!=0)&&data.has("SNList")&&data.getJSONArray("SNList").length()>0){
				findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
				findViewById(R.id.snDisplay).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//SN跳转
						Intent intent = new Intent();
						intent.setAction(WiseActions.SNDisplayActivity_Action);
						// The SN screen gets the same product, detail and bill ids used for the
						// query, plus the product name captured above.
						intent.putExtra("ProductId", productId);
						intent.putExtra("BusiDetailId", busiDetailId);
						intent.putExtra("BusiId", billId);
						intent.putExtra("ProductName", productName);
						intent.putExtra("BillIsOpenIO", openIo);
						baseAct.startActivity(intent);
					}
				});
			}else{
				findViewById(R.id.snDisplay).setVisibility(View.GONE);
			}
			
			//开启了税率，则展示税率
			if ("1".equals(openTaxRate)){
				findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.taxRate)).setText(String.format(Locale.CHINA,"%.2f%%",BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_TaxRate,100d)));
				((FormEditText)findViewById(R.id.afterTaxAmt)).setText(StringUtil.parseMoneySplitView(data.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt),MoneyDecimalDigits));
			}
			else
				findViewById(R.id.ll_rate).setVisibility(View.GONE);

			productImage = data.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);
			ImageView product_image = (ImageView)findViewById(R.id.product_image);
			// Only a non-empty image string triggers loading. Otherwise the ImageView keeps its
			// layout image; when loading is attempted, no_photo is the fallback drawable.
			if(StringUtil.isStringNotEmpty(productImage)){
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this,isHidePicture);
				asyncImageLoader.loadDrawableByPicasso(product_image,productImage, R.drawable.no_photo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
