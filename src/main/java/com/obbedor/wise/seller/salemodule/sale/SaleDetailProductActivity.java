/*
 * Shows one product line of a sale or return bill as a read-only detail screen. initView reads the
 * bill, product and detail ids and the display flags from the launching intent, sets the titles
 * and the price label, then asks SaleAndStorageBusiness to query that line. handle receives the
 * BusinessData reply and passes a successful query result to showProductDetail, which fills the
 * views. The fields set in initView (type, saleType, remark, isOpenTaxRate) are read again in
 * showProductDetail, so they must be set before the query is sent. The image tap and the
 * serial-number button rely on values filled in once the detail has loaded.
 */
package com.obbedor.wise.seller.salemodule.sale;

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
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleDetailProductActivity extends BaseActivity{
	SaleAndStorageBusiness saleBusiness = null;
	String productId = "";
	String billId = "";
	String busiDetailId = "";
	/**
	 * Value 1 selects the wholesale label and the wholesale price permission; any other value
	 * selects the retail permission, though only 0 and 2 get the retail label.
	 */
	int saleType = 0;
	String type = "1"; // 1 销售 2 退货
	/**
	 * Stays empty until showProductDetail reads the image field, so tapping the image before the
	 * reply arrives passes an empty string.
	 */
	String productImageUrl = "";
	private TitleBarView titleBar = null;
	private String isOpenTaxRate = "";
	private int isOpenIO = 0;
	/**
	 * Stays empty if type is neither "1" nor "2", because only those branches fill it or replace
	 * an empty value with "无".
	 */
	private String remark = "";
	private FormRemarkEditText remarkEditText = null;
	private String clientRank = "0";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_detail_product_detail);
		
		initView();
	}
	
	private void initView(){
		saleBusiness = new SaleAndStorageBusiness(this);

		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		// Each string extra is null when the intent lacks it. A null Type matches neither title
		// branch, and showProductDetail then shows the return fields.
		billId = getIntent().getStringExtra("BillId");
		saleType = getIntent().getIntExtra("SaleType", 0);
		type = getIntent().getStringExtra("Type");
		productId = getIntent().getStringExtra("ProductId");
		busiDetailId = getIntent().getStringExtra("BusiDetailId");
		isOpenIO = getIntent().getIntExtra("IsOpenIO", 0);
		remarkEditText =(FormRemarkEditText) findViewById(R.id.remark);
		if(getIntent().hasExtra("clientRank"))
			clientRank = getIntent().getStringExtra("clientRank");
		// The remark is display only on this screen.
		remarkEditText.setCanEdit(false);
		if(getIntent().hasExtra("IsOpenTaxRate"))
			isOpenTaxRate = getIntent().getStringExtra("IsOpenTaxRate"); 
	
		if("1".equals(type)){
			titleBar.setTitle("销售商品");
			((TextView)findViewById(R.id.title)).setText("销售信息");
			if(getIntent().hasExtra("SaleRemark"))
				remark = getIntent().getStringExtra("SaleRemark");
			if(StringUtil.isStringEmpty(remark))
				remark = "无";
		}else if("2".equals(type)){
			titleBar.setTitle("退货商品");
			((TextView)findViewById(R.id.title)).setText("退货信息");
			if(getIntent().hasExtra("ReturnRemark"))
				remark = getIntent().getStringExtra("ReturnRemark");
			if(StringUtil.isStringEmpty(remark))
				remark = "无";
		}
		
			// The label must agree with the permission check in showProductDetail, which also
			// treats saleType 1 as wholesale.
			if(saleType ==0||saleType ==2){
				((TextView)findViewById(R.id.refer_price_label)).setText("零售价：");
			}else{
				((TextView)findViewById(R.id.refer_price_label)).setText("批发价：");
			}
		
		try {
			// If this throws, the error is only printed and the screen keeps its layout defaults.
			saleBusiness.querySaleProductByProductIdAndBillId(type,billId,productId, busiDetailId);
		} catch (JSONException e) {
				e.printStackTrace();
		}
		findViewById(R.id.product_image).setOnClickListener(this::onProductImageClick);
	}
	
	private void onProductImageClick(View v) {	
		showProductImage(productImageUrl);
	}
	
	@Override
	public void handle(Object data,MessageType type){
		try{
			if(data instanceof BusinessData){
				BusinessData busiData = (BusinessData)data;
				// A successful reply is shown only when its action name matches the query; other
				// successful replies are ignored.
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if("ACT_querySaleProductByProductIdAndBillId".equals(
											busiData.getActionName())){
						showProductDetail(busiData);
					}
				}else{	
					// If the message key is absent, getString throws and the catch below only
					// prints it, so no dialog appears.
					String respMessage = busiData.getData().getString(BusinessData.RP_Message);
					sendMessageToActivity(respMessage,MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	private void showProductDetail(BusinessData busiData){
		try{
			// org.json getString and getInt throw on a missing key, so one absent field stops the
			// fill at that point and leaves the later views unchanged.
			JSONObject purchasedData = busiData.getData().getJSONObject("Data");
			
			String productName = purchasedData.getString(SaleModifyDataAdapter.PARAM_ProductName);
			((TextView)findViewById(R.id.product_name)).setText(productName);
			String productForm = purchasedData.getString(SaleModifyDataAdapter.PARAM_ProductForm);
			((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
			remarkEditText.setText(remark);
			// Product type 2 hides the attribute row; any other type shows the formatted property
			// list, which is empty when the key is absent.
			if(BusiUtil.getProductType()== 2){

				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			}else{
				String propertyList = "";
				if(purchasedData.has(SaleModifyDataAdapter.PARAM_PropertyList))
					propertyList = purchasedData.getString(SaleModifyDataAdapter.PARAM_PropertyList);

				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(BusiUtil.formatPropertyList(propertyList)));
			}
			// The warehouse row appears only when the caller passed IsMultiWarehouse true, and the
			// unit row then gets its top line.
			if(getIntent().getBooleanExtra("IsMultiWarehouse", false)){
				FormEditText warehouse = (FormEditText)findViewById(R.id.fet_warehouse);
				warehouse.setText(purchasedData.getString("WarehouseName"));
				warehouse.setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.unitName)).setTopLineVisiable(true);
			}
			// The reference price row follows the same retail/wholesale split as the label set in
			// initView, shown only with the matching permission.
			if(saleType!=1){
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
				}
			}else{
				if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)){
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
				}
			}


			String stockCount = purchasedData.getString(SaleModifyDataAdapter.PARAM_StockCount);
			BusiUtil.getValue(purchasedData,"uIsMainUnit");
			purchasedData.getJSONObject("MainUnit");
			String productUnitName = purchasedData.getString(SaleModifyDataAdapter.PARAM_ProductUnitName);
			int uUnitRatio = 1;

			// The ratio stays 1 when the key is absent or empty.
			if(purchasedData.has("uUnitRatio")&&StringUtil.isStringNotEmpty(purchasedData.getString("uUnitRatio")))
				uUnitRatio = purchasedData.getInt("uUnitRatio");

			int count = StringUtil.StringToInt(stockCount);
			double d = StringUtil.strToDouble(stockCount);
			int multiple = 0;
			// The guard avoids division by zero; for example, a stock of 25 with ratio 12 gives 2
			// by integer division.
			if(uUnitRatio!=0)
				multiple = count / uUnitRatio;

			// The product unit name is appended after a slash to the formatted reference price.
			String costPrice = BusiUtil.getValue(purchasedData,"RefPrice");
			((TextView)findViewById(R.id.cost_price)).setText(StringUtil.parseMoneySplitView(costPrice, MoneyDecimalDigits)+"/"+productUnitName);
			((FormEditText)findViewById(R.id.unitName)).setText(purchasedData.getString(SaleModifyDataAdapter.PARAM_ProductUnitName));
			
			// Only "1" reads the sale keys; every other type reads the return price, count and
			// amount, but still takes IsDecimal from the sale adapter key.
			if("1".equals(type)){
				((FormEditText)findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(purchasedData.getString(SaleModifyDataAdapter.PARAM_SalePrice), MoneyDecimalDigits));

				((TextView)findViewById(R.id.count)).setText(StringUtil.getCountByUnit(purchasedData.getString(
						SaleModifyDataAdapter.PARAM_SaleCount),purchasedData.getString(SaleModifyDataAdapter.PARAM_IsDecimal),
						UserLoginInfo.getInstances().getCountDecimalDigits()));

				((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(purchasedData.getString(SaleModifyDataAdapter.PARAM_SaleAmt), MoneyDecimalDigits));

				// Only the presence of HasReturn is checked, not its value.
				if(getIntent().hasExtra("HasReturn")){
					String returnCount = BusiUtil.getValue(purchasedData, PurchasedModifyDataAdapter.PARAM_ReturnCount);
					findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
					((FormEditText)findViewById(R.id.return_count)).setText(StringUtil.getCountByUnit(returnCount,
							BusiUtil.getValue(purchasedData, PurchasedModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits()));
				}
			}else{
				((FormEditText)findViewById(R.id.price)).setText(StringUtil.parseMoneySplitView(purchasedData.getString(PurchasedModifyDataAdapter.PARAM_ReturnPrice), MoneyDecimalDigits));


				((TextView)findViewById(R.id.count)).setText(StringUtil.getCountByUnit(purchasedData.getString(
								PurchasedModifyDataAdapter.PARAM_ReturnCount),
								purchasedData.getString(SaleModifyDataAdapter.PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits())
				);

				((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(purchasedData.getString(PurchasedModifyDataAdapter.PARAM_ReturnAmt), MoneyDecimalDigits));
			}


			// The serial icon needs both the inherited isOpenSn flag and a nonzero SNManage value.
			if(isOpenSn && purchasedData.getInt(SaleModifyDataAdapter.PARAM_SNManage) != 0){
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}

			// The serial list button is shown only when, in addition, SNList exists and is
			// non-empty; otherwise it is hidden.
			if(isOpenSn && purchasedData.getInt(SaleModifyDataAdapter.PARAM_SNManage) != 0 && purchasedData.has("SNList") && purchasedData.getJSONArray("SNList").length()>0){
				findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
				findViewById(R.id.snDisplay).setOnClickListener(v -> openSnDisplay(productName, v));
			}else{
				findViewById(R.id.snDisplay).setVisibility(View.GONE);
			}

			// Tax fields appear only when the caller passed exactly "1". Locale.CHINA fixes the
			// dot as the decimal separator, so a rate of 13 shows as 13.00%.
			if("1".equals(isOpenTaxRate)){
				findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.taxRate)).setText(String.format(Locale.CHINA,"%.2f%%", BusiUtil.getValue(purchasedData, SaleModifyDataAdapter.PARAM_TaxRate,100.00d)));
				((FormEditText)findViewById(R.id.afterTaxAmt)).setText(StringUtil.parseMoneySplitView(purchasedData.getString(SaleModifyDataAdapter.PARAM_TaxAmt), MoneyDecimalDigits));

			}else{
				findViewById(R.id.ll_rate).setVisibility(View.GONE);
			}
			productImageUrl = purchasedData.getString(SaleModifyDataAdapter.PARAM_ProductImg);
			ImageView img = (ImageView)findViewById(R.id.product_image);
			// With an empty URL no load starts and the view keeps its layout image.
			if(StringUtil.isStringNotEmpty(productImageUrl)){
				new AsyncImageLoader(this,isHidePicture).loadDrawableByPicasso(img, productImageUrl,R.drawable.no_photo);
			}
			// When line discounts are enabled, the discount rate is shown in the same percent
			// format and the price label changes to the discounted unit price.
			if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()){
				FormEditText discount = (FormEditText)findViewById(R.id.fet_discount);
				discount.setVisibility(View.VISIBLE);
				discount.setText(String.format(Locale.CHINA,"%.2f%%",BusiUtil.getValue(purchasedData,"DiscountRate",100.0d)));
				((FormEditText)findViewById(R.id.price)).setLabel("折后单价");


			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Opens the serial-number list for this line. The bill id is sent under the key BusiId, and
	 * the IO flag under BillIsOpenIO.
	 */
	private void openSnDisplay(String productName, View v) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.SNDisplayActivity_Action);
		intent.putExtra("ProductId", productId);
		intent.putExtra("BusiDetailId", busiDetailId);
		intent.putExtra("BusiId", billId);
		intent.putExtra("ProductName",productName);
		intent.putExtra("BillIsOpenIO",isOpenIO);
		baseAct.startActivity(intent);
	}


}
