/*
 * Shows one product line of a purchase order as read-only fields. It takes BillId, ProductId and
 * BusiDetailId from the intent and asks SaleAndStorageBusiness for the line with queryType "3".
 * The reply comes back through handle, which calls showDetail for the matching action name or
 * shows the error message in a dialog. productImg is filled by showDetail and read by the image
 * click listener, so a tap before the reply arrives uses "". The Perm_JHPrice permission decides
 * whether the cost row shows, and product type 2 hides the remark and attribute rows.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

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
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看商品详情
 */
public class PurchasedOrderDetailProductActivity extends BaseActivity {
	private String logTag = "PurchasedDetailProductActivity";
	SaleAndStorageBusiness business = null;
	private TitleBarView titleBar = null;
	String productId = ""; 
	String billId = "";
	String busiDetailId = "";
	String queryType = "3"; // 进货订单

	private String isOpenTaxRate = "";

	private String buyRemark = "";
	private FormRemarkEditText remarkEdit = null;
	
	/**
	 * Stays "" until showDetail stores the reply's image address.
	 */
	String productImg = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_order_detail_product_detail);
		
		initView();
	}
	
	private void initView()
	{
		business = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		billId = getIntent().getStringExtra("BillId");
		productId = getIntent().getStringExtra("ProductId");
		busiDetailId = getIntent().getStringExtra("BusiDetailId");
		if(getIntent().hasExtra("IsOpenTaxRate")){
			isOpenTaxRate = getIntent().getStringExtra("IsOpenTaxRate");
		}
		titleBar.setTitle("进货订单商品");
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("进货订单信息");
		// A missing or empty BuyRemark is shown as "无".
		if(getIntent().hasExtra("BuyRemark")){
			buyRemark = getIntent().getStringExtra("BuyRemark");
		}
		if(StringUtil.isStringEmpty(buyRemark)){
			buyRemark = "无";
		}
		remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		remarkEdit.setCanEdit(false);
		if(BusiUtil.getProductType() == 2){
			remarkEdit.setVisibility(View.GONE);
		}
		try {
			// The query must run after remarkEdit is assigned, because showDetail writes to it
			// once the reply arrives.
			this.business.queryProductByProductIdAndBuyId(billId, busiDetailId, productId, queryType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Only the row's visibility depends on the permission; showDetail still fills cost_price
		// either way.
		if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
			findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
		}

		findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener(){

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				showProductImage(productImg);
			}
		});
	}
	
	@Override
	public void handle(Object info, MessageType messageType) {
		try {
			// Messages that are not BusinessData are ignored. On failure the server message is
			// shown whatever the action was.
			if(info instanceof BusinessData)
			{
				BusinessData res = (BusinessData)info;
				if(res.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("SaleAndStorageBusiness.QueryProductByProductIdAndBuyId"
							.equals(res.getActionName()))
					{
						showDetail(res);
					}
				}
				else
				{
					this.sendMessageToActivity(res.getData()
							.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showDetail(BusinessData res)
	{
		try {
			// Every getString below throws on a missing key, so the first absent field stops
			// filling the remaining views.
			JSONObject data = res.getData().getJSONObject("Data");
			
			String productName = data.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
			TextView product_name = (TextView)findViewById(R.id.product_name);
			product_name.setText(productName);

			String productForm = data.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
			TextView product_form = (TextView) findViewById(R.id.product_form);
			product_form.setText(StringUtil.replaceNullStr(productForm));
			
			remarkEdit.setText(buyRemark);
			
			// pList stays "" when PropertyList is absent.
			String pList = "";
			if(BusiUtil.getProductType() == 2){
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			}else{
				if(data.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
					pList = BusiUtil.formatPropertyList(data.getString(PurchasedModifyDataAdapter.PARAM_PropertyList));
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				TextView product_property_list = (TextView)findViewById(R.id.attribute);
				product_property_list.setText(StringUtil.replaceNullStr(pList));
			}
			
			TextView unitName = (FormEditText)findViewById(R.id.unitName);
			String UnitName = data.getString(PurchasedModifyDataAdapter.PARAM_ProductUnitName);
			unitName.setText(UnitName);

			String costPrice = data.getString(PurchasedModifyDataAdapter.PARAM_ProductCostPrice);
			TextView cost_price = (TextView)findViewById(R.id.cost_price);
			// Shows the cost with MoneyDecimalDigits decimals, then "/" and the unit name.
			String showCostPrice = StringUtil.parseMoneySplitView(costPrice, 
					MoneyDecimalDigits)+ "/" + UnitName;
			cost_price.setText(showCostPrice);
			
			String IsDecimal = data.getString(PurchasedModifyDataAdapter.PARAM_IsDecimal);
			// BuyCount defaults to 0.0 when absent.
			double count = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_BuyCount, 0.0);
			TextView count_et = (TextView)findViewById(R.id.count);
			count_et.setText(StringUtil.getCountByUnit(count, IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
			
			TextView price_et = (FormEditText)findViewById(R.id.price);
			price_et.setText(StringUtil.parseMoneySplitView(
					data.getString(PurchasedModifyDataAdapter.PARAM_BuyPrice), MoneyDecimalDigits));

			TextView totalAmt_et = (FormEditText)findViewById(R.id.totalAmt);
			totalAmt_et.setText(StringUtil.parseMoneySplitView(
					data.getString(PurchasedModifyDataAdapter.PARAM_BuyAmt), MoneyDecimalDigits));

			// For example, bought 10 with 4 returned: the returned row shows 4 plus the unit name,
			// and the unreturned row shows 6. With all 10 returned, 10 − 10 = 0, so the unreturned
			// row is not made visible. Both rows are only ever made visible here, never hidden, so
			// the layout's default applies otherwise.
			double alreadyReturnCount = BusiUtil.getValue(data, "AlreadyReturnCount", 0.0);//已退货数量
			if(alreadyReturnCount > 0){
				findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
				FormEditText return_count = (FormEditText)findViewById(R.id.return_count);
				return_count.setText(StringUtil.getCountByUnit(alreadyReturnCount, IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits())+ UnitName);
			}
			double noReturnBuyCount = count - alreadyReturnCount;//未退货数量
			if(noReturnBuyCount > 0){
				findViewById(R.id.no_turn_buy_count_ll).setVisibility(View.VISIBLE);
				FormEditText no_turn_buy_count = (FormEditText)findViewById(R.id.no_turn_buy_count);
				no_turn_buy_count.setText(StringUtil.getCountByUnit(noReturnBuyCount, IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
			}

			//进货单SN只能查看   不可操作
			if(isOpenSn && data.getInt(PurchasedModifyDataAdapter.PARAM_SNManage) != 0)
			{
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}

			if("1".equals(isOpenTaxRate)){//开启税率
				findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
				FormEditText taxRate = (FormEditText)findViewById(R.id.taxRate);
				// TaxRate defaults to 100.0 and is printed with two decimals and a percent sign,
				// so 13 becomes "13.00%".
				double taxrate = BusiUtil.getValue(data,PurchasedModifyDataAdapter.PARAM_TaxRate,100.0);
				taxRate.setText(String.format(Locale.CHINA,"%.2f%%",taxrate));
				FormEditText afterTaxAmt = (FormEditText)findViewById(R.id.afterTaxAmt);
				afterTaxAmt.setText(StringUtil.parseMoneySplitView(
						data.getString(PurchasedModifyDataAdapter.PARAM_TaxAmt), MoneyDecimalDigits));
			}else {
				findViewById(R.id.ll_rate).setVisibility(View.GONE);
			}

			// Stored in the field for the click listener. The image is loaded only for a non-empty
			// address; otherwise the view keeps its layout drawable.
			productImg = data.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);
			ImageView imageView = (ImageView)findViewById(R.id.product_image);
			if(StringUtil.isStringNotEmpty(productImg)){
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this,isHidePicture);
				asyncImageLoader.loadDrawableByPicasso(imageView, productImg, R.drawable.no_photo);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
