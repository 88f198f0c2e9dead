/*
 * Renders each product row of the list used to pick goods for a purchase or a sale-return
 * document, and forwards every quantity, price, unit and serial-number change into the static
 * selection state of MerchandisePurchasedSelectListActivity. getView inflates a new row, fills it
 * from the item map (name, stock, reference price, picture, serial icon) and restores saved values
 * when the product is already selected. It then attaches listeners that call updatePerProductFor,
 * submitDataPerProduct, submitDataCheck and removePerProductFor. The activity's static className,
 * compared with PurchasedAddActivity and the two sale-return activities, decides which prices,
 * buttons and flows appear. When discounts are enabled, a rate field and a discounted-price field
 * are kept in step by two watchers that share guard flags.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.SNAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.MerchandisePurchasedSelectListActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddForMultiWarehouseActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row is a Map<String,Object> keyed by the PARAM_ names below. getItem reads the same
 * dataList the constructor receives, so values put into an item here change the list's data
 * directly.
 */
public class MerchandisePurchasedSelectListAdapter extends BaseContainsSubViewListAdapter<Map<String,Object>>{
	public static String PARAM_ProductId = "ProductId";
	public static String PARAM_ProductCode = "ProductCode";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_ProductUnit = "ProductUnit";
	public static String PARAM_ProductUnitName = "ProductUnitName";
	public static String PARAM_CurStoreCount = "CurStoreCount";
	public static String PARAM_ProductCostPrice = "ProductCostPrice";
	public static String PARAM_ProductSalePrice = "ProductSalePrice";
	public static String PARAM_StoreWarnning = "StoreWarnning";
	public static String PARAM_ProductForm = "ProductForm";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_StrPropertyValue = "StrPropertyValue";
	public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
	public static String PARAM_InitStockCount = "InitStockCount";
	public static String PARAM_InitStockAmt = "InitStockAmt";
	public static String PARAM_IsDecimal = "IsDecimal";
	public static String PARAM_LowSalePrice = "LowSalePrice";
	public static String PARAM_LowerStock = "LowerStock";
	public static String PARAM_HighStock = "HighStock";
	public static String PARAM_PropertyList = "PropertyList";
	/**
	 * PARAM_SN_MANAGE and PARAM_SNManage hold the same key, "SNManage", so reads through either
	 * name return the same entry.
	 */
	public static String PARAM_SN_MANAGE = "SNManage";
	public static String PARAM_SALEORBUYCOUNT = "SaleOrBuyCount";
	public static String PARAM_BarCode = "BarCode";
	public static String PARAM_ProductRemark = "ProductRemark";
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_SNManage = "SNManage";
	public static String PARAM_OldSaleUnitName = "OldSaleUnitName";
	public static String PARAM_PFPrice = "PFPrice";

	public static String snTag = "";
	public ImageView arrow_icon = null;
	public View rowView= null;
	
	/**
	 * Overwritten in every getView call with the SNManage flag of the row being built. After a
	 * pass over the list it holds the value of the last row drawn, not of any specific row.
	 */
	public int snManageSelect = 0;
	
	/**
	 * Set by a cast in the constructor. Passing any other Activity type makes construction fail
	 * with ClassCastException.
	 */
	MerchandisePurchasedSelectListActivity activity = null;
	/**
	 * Together with a non-zero SNManage and IsOpenIO equal to 0, this switches rows into the
	 * serial-number flows.
	 */
	boolean snEnabled = false;
	List<Map<String,Object>> dataList=null;
	
	/**
	 * Sent with both price-select intents and with the near-price query when a purchase row is
	 * selected.
	 */
	private String contactName = "";
	/**
	 * Only "1", "2" and "3" pick a tier price (PFPrice1 to PFPrice3) when client rank pricing is
	 * active. Any other value leaves the price text unchanged apart from reformatting.
	 */
	private String priceLevel = "";
	
	AsyncImageLoader imageLoader = null;
	/**
	 * A percentage, so 100 leaves the reference price unchanged. It is stored into an item only
	 * when that item has no DiscountRate yet.
	 */
	private double defaultDiscountRate = 100;
	private boolean discountEnabled = false;
	/**
	 * Stores the flags and the list used by every getView call. The image loader is built with the
	 * global hide-picture setting, which getView also checks to hide the image area.
	 */
	public MerchandisePurchasedSelectListAdapter(Activity activity,
			List<Map<String, Object>> dataList, boolean snEnabled, String contactName, String priceLevel,
			double defaultDiscountRate, boolean discountEnabled) {
		super(activity, 0, dataList);
		this.activity = (MerchandisePurchasedSelectListActivity)activity;
		this.snEnabled = snEnabled;
		this.dataList = dataList;
		this.imageLoader = new AsyncImageLoader(activity, BaseActivity.isHidePicture);
		this.contactName = contactName;
		this.priceLevel = priceLevel;
		this.defaultDiscountRate = defaultDiscountRate;
		this.discountEnabled = discountEnabled;
	}
	
	/**
	 * Builds one complete row and its listeners. Listeners capture position, item and the row's
	 * own views, so later edits reach the matching selection entry through ProductId.
	 */
	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		View rowView = null;
		
		// A fresh row is inflated on every call and the recycled row parameter is ignored.
		// Watchers and click listeners therefore never carry over from another position.
		rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.merchandise_purchased_select_list_item, null);
		final View itemView = rowView;
		// item is the live map from dataList. The puts further down (PriceType, DiscountRate, unit
		// fields) change it in place.
		final Map item= getItem(position);

		TextView productName = (TextView) rowView.findViewById(R.id.product_name);
		// ProductForm and PropertyList are read with toString, so both keys must be present, or
		// getView throws NullPointerException.
		String productForm = item.get(PARAM_ProductForm).toString();
		String propertyList = item.get(PARAM_PropertyList).toString();
		propertyList = BusiUtil.formatPropertyList(propertyList);

		// Product type 2 drops the property text from the displayed name.
		if(BusiUtil.getProductType() == 2){
			propertyList = "";
		}
		
		// Empty parts are left out together with their slash. For example, name "Tea", form "500g"
		// and formatted properties "Green" show "Tea/500g/Green", and an empty form gives
		// "Tea/Green".
		productName.setText(StringUtil.replaceNullStr(item.get(PARAM_ProductName).toString())
				+(StringUtil.isStringEmpty(productForm)?"":"/"+productForm)+(StringUtil.isStringEmpty(propertyList)?"":"/"+propertyList));
		
		boolean isDecimal = false;
		// Only the exact string "1" marks a product whose count may have decimals.
		if(item.get(PARAM_IsDecimal).toString().equals("1")){
			isDecimal = true;
		}
		TextView labelView = (TextView)rowView.findViewById(R.id.stockCount_label);
		// The label reads "available stock" when IO or multi-warehouse mode is on, and "stock
		// quantity" otherwise.
		if(BaseActivity.IsOpenIO ==1 || UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
			labelView.setText("可用库存：");
		}else{
			labelView.setText("库存数量：");
		}
		
		final TextView stockCountView = (TextView)rowView.findViewById(R.id.stockCount);
		TextView unitName = (TextView)rowView.findViewById(R.id.unit_name);
		
		String curStoreCount = StringUtil.getCountByUnit(BusiUtil.getValueFromMap(item, PARAM_CurStoreCount), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
		final String uName = BusiUtil.getValueFromMap(item, PARAM_ProductUnitName);
		
		// OldSaleUnitName is written by the unit-switch button. Once it is present, stock is shown
		// converted into that unit, the base unit label is hidden and the threshold colouring
		// below is skipped.
		if(item.containsKey(PARAM_OldSaleUnitName)){
			String count = BusiUtil.getValueFromMap(item, PARAM_CurStoreCount);
			String oldUnit = BusiUtil.getValueFromMap(item, PARAM_OldSaleUnitName);
			String baseUnit = BusiUtil.getValueFromMap(item, PARAM_ProductUnitName);
			// A missing UnitRatio is treated as "1", which shows the stock in the base unit.
			String unitRatio = item.containsKey("UnitRatio")?BusiUtil.getValueFromMap(item, "UnitRatio"):"1";
			String multiUnitCountStr = StringUtil.getMultiUnitCount(unitRatio, baseUnit, oldUnit, count, isDecimal?"1":"0", UserLoginInfo.getInstances().getCountDecimalDigits());
			stockCountView.setText(multiUnitCountStr);
			unitName.setVisibility(View.GONE);
		}else{
			unitName.setText(uName);
			unitName.setVisibility(View.VISIBLE);
			stockCountView.setText(StringUtil.replaceNullStr(curStoreCount,"0"));
			String lowerStock = "";
			if(item.containsKey(PARAM_LowerStock))
				lowerStock = item.get(PARAM_LowerStock).toString();
			String highStock = "";
			if(item.containsKey(PARAM_HighStock))
				highStock = item.get(PARAM_HighStock).toString();

			// isCompair decides whether the high-stock check runs. A low-stock red therefore takes
			// precedence. Example with lower limit 5 and upper limit 100: stock 5 is red, stock
			// 120 uses text_color_five, stock 50 uses text_color_two.
			boolean isCompair = true;
			//库存数量为【库存下限】数量范围内，数量字体为红色
			if(StringUtil.isStringNotEmpty(lowerStock)){
				if(StringUtil.strToDouble(lowerStock) >= StringUtil.strToDouble(curStoreCount)) {
					stockCountView.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.red));
					isCompair = false;
				}
				else {
					stockCountView.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
					isCompair = true;
				}
			}else{
				stockCountView.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
				isCompair = true;
			}

			if (isCompair) {
				//库存数量达到【最高库存】时，数量字体为橘黄色
				if(StringUtil.isStringNotEmpty(highStock)){
					if(StringUtil.strToDouble(highStock) <= StringUtil.strToDouble(curStoreCount)) {
						stockCountView.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_five));
					}
					else {
						stockCountView.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
					}
				}else{
					stockCountView.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
				}
			}
		}

		// Starts as zero formatted to the price digits and keeps that value unless one of the
		// branches below assigns it. It later becomes the discount base in the rate field's tag,
		// where zero turns off the sync between rate and price.
		String referPrice = DoubleUtil.getPriceStr(0,UserLoginInfo.getInstances().getPriceDecimalDigits());
		TextView referPriceLable = (TextView)rowView.findViewById(R.id.refer_price_label);
		TextView referPriceView = (TextView)rowView.findViewById(R.id.refer_price);
		
		// Purchase mode shows the cost price as the reference price, but only when the JHPrice
		// permission check passes. Otherwise the whole reference block is hidden.
		if(MerchandisePurchasedSelectListActivity.className.equals(PurchasedAddActivity.class.getName()))
		{
			if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
			{
				rowView.findViewById(R.id.refer_price_ll).setVisibility(View.VISIBLE);
				referPriceView.setVisibility(View.VISIBLE);
				referPriceLable.setText("参考进货价：");
				referPrice = item.get(PARAM_ProductCostPrice)+"";
				referPriceView.setText(StringUtil.parseMoneySplitView(referPrice, BaseActivity.MoneyDecimalDigits));
			}else{
				rowView.findViewById(R.id.refer_price_ll).setVisibility(View.GONE);
				referPriceView.setVisibility(View.GONE);
			}
		}
		else if (MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName())) {
			// saleType 1 shows the wholesale price PFPrice. Any other value shows the retail
			// price. Each is gated by its own permission.
			if (MerchandisePurchasedSelectListActivity.saleType != 1) {
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
					rowView.findViewById(R.id.refer_price_ll).setVisibility(View.VISIBLE);
					referPriceView.setVisibility(View.VISIBLE);
					referPriceLable.setText("零售价：");
					referPrice = item.get(PARAM_ProductSalePrice)+"";
					referPriceView.setText(StringUtil.parseMoneySplitView(referPrice, BaseActivity.MoneyDecimalDigits));
				}else{
					rowView.findViewById(R.id.refer_price_ll).setVisibility(View.GONE);
					referPriceView.setVisibility(View.GONE);
				}
			} else {
				if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
					rowView.findViewById(R.id.refer_price_ll).setVisibility(View.VISIBLE);
					referPriceView.setVisibility(View.VISIBLE);
					referPriceView.setVisibility(View.VISIBLE);
					referPriceLable.setText("批发价：");
					referPrice = item.get(PARAM_PFPrice) + "";
					referPriceView.setText(StringUtil.parseMoneySplitView(referPrice, BaseActivity.MoneyDecimalDigits));
				}else{
					rowView.findViewById(R.id.refer_price_ll).setVisibility(View.GONE);
					referPriceView.setVisibility(View.GONE);
				}
			}
		}

		// The serial icon shows only when SNManage exists and parses to a non-zero int. A missing
		// key hides it as well.
		if(item.containsKey(PARAM_SNManage)){
			if(StringUtil.StringToInt(""+item.get(PARAM_SNManage))!=0){
				rowView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}else {
				rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}
		}else{
			rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
		}
		
		if(BaseActivity.isHidePicture){
			rowView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
		}else{
			rowView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
			ImageView productImage = (ImageView)rowView.findViewById(R.id.product_image);
			String img = "";
			if(item.containsKey(PARAM_ProductImg))
				img = item.get(PARAM_ProductImg).toString();
			if(StringUtil.isStringNotEmpty(img)){
				// The click handler reads ProductImg again at click time and does not reuse img.
				// Both come from the same item map.
				productImage.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View arg0) {
						VdsAgent.onClick(this, arg0);
						BaseActivity.baseAct.showProductImage(item.get(PARAM_ProductImg).toString());
					}
				});
				imageLoader.loadDrawableByPicasso(productImage, img, R.drawable.no_photo);
			}else{
				productImage.setImageResource(R.drawable.no_photo);
			}
		}
		
		// Product number, bar code and remark blocks are always hidden in this list.
		rowView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
		rowView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
		rowView.findViewById(R.id.remark_ll).setVisibility(View.GONE);
		
		final Button shortBtn = (Button)rowView.findViewById(R.id.short_btn);
        Button plusBtn = (Button)rowView.findViewById(R.id.plus_btn);
        final TextView canShortView = (TextView)rowView.findViewById(R.id.can_short);
		
		final ImageView checkIcon = (ImageView)rowView.findViewById(R.id.check_icon);
		final LinearLayout moreInfoLinearLayout = (LinearLayout)rowView.findViewById(R.id.more_info);
		
		final EditText amountEdit = (EditText)rowView.findViewById(R.id.amount);
		final EditText priceEdit = (EditText)rowView.findViewById(R.id.price);
		
		// Prefills the price before any saved selection is restored. A purchase row uses the cost
		// price only if it is present, non-empty, non-zero and permitted. Otherwise the price is
		// the formatted form of an empty string.
		if(MerchandisePurchasedSelectListActivity.className.equals(PurchasedAddActivity.class.getName()))
		{
			if(item.containsKey(PARAM_ProductCostPrice) && StringUtil.isStringNotEmpty(item.get(PARAM_ProductCostPrice)+"")
					&& StringUtil.strToDouble(item.get(PARAM_ProductCostPrice).toString())!=0 && BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
				priceEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(item.get(PARAM_ProductCostPrice).toString())+"", BaseActivity.MoneyDecimalDigits));
			}
			else
				priceEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
		}
		else if(MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName())
				||MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddForMultiWarehouseActivity.class.getName()))
		{
			if (MerchandisePurchasedSelectListActivity.saleType != 1) {
				if (item.containsKey(PARAM_ProductSalePrice) && StringUtil.isStringNotEmpty(item.get(PARAM_ProductSalePrice) + "") && StringUtil.strToDouble(item.get(PARAM_ProductSalePrice).toString()) != 0 && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
					priceEdit.setText(StringUtil.parseMoneyEdit(StringUtil.parseMoneyEdit( StringUtil.strToDouble(item.get(PARAM_ProductSalePrice).toString())+"", BaseActivity.MoneyDecimalDigits),BaseActivity.MoneyDecimalDigits));
				else
					priceEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
			}else
			{
				// In wholesale mode PFPrice is read with toString, so the key must exist whenever
				// the PFPrice permission check passes.
				if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
					priceEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(item.get(PARAM_PFPrice).toString())+"", BaseActivity.MoneyDecimalDigits));
				else
					priceEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
			}
		}

		// A client rank price replaces the prefill, and PriceType "99" is stored in the item to
		// mark the tier price. The text is always passed through parseMoneyEdit, even when no tier
		// matched.
		if(BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice) && UserLoginInfo.getInstances().isOpenClientRankPrice()){
			String price = priceEdit.getText().toString();
			if(priceLevel.equals("1")){
				price = item.get("PFPrice1").toString();
				item.put("PriceType", "99");
			}else if(priceLevel.equals("2")){
				price = item.get("PFPrice2").toString();
				item.put("PriceType", "99");
			}else if(priceLevel.equals("3")){
				price = item.get("PFPrice3").toString();
				item.put("PriceType", "99");
			}
			priceEdit.setText(StringUtil.parseMoneyEdit(price, BaseActivity.MoneyDecimalDigits));
		}
		
		// Looked up on every row, but it is set up only when discounts are enabled.
		final EditText discountEdit = (EditText) itemView.findViewById(R.id.et_discount);
		if(discountEnabled){
			// The default rate is stored once, so later redraws of this row show the rate the user
			// last entered rather than resetting it.
			final String productId = item.get("ProductId").toString();
			if(!item.containsKey("DiscountRate")){
				item.put("DiscountRate",defaultDiscountRate);
			}
			// The tag carries the reference price as the base for both conversions in
			// setupDiscountFields.
			discountEdit.setTag(referPrice);
			setupDiscountFields(itemView,discountEdit,priceEdit,productId,StringUtil.doubleStrToStr(item.get("DiscountRate").toString()));
			// At this point only the discount watchers are attached. Re-setting the same rate
			// therefore recomputes the price from the stored rate and records the rate through
			// updateDiscountDate. For example, reference 200 and rate 85 show 170.00.
			discountEdit.setText(discountEdit.getText().toString());
		}
		// Restores a previously selected product: the row is expanded, checked and filled from its
		// selection entry.
		if(item!=null){
			Map hasIt = null;
			
			// Returns the selection entry for this ProductId, or null when the product is not
			// selected.
			hasIt = MerchandisePurchasedSelectListActivity.isProductChecked(item.get(PARAM_ProductId).toString());
			
			if(hasIt!=null){
				moreInfoLinearLayout.setVisibility(View.VISIBLE);
				checkIcon.setImageResource(R.drawable.class_check);
				// Sale-return entries keep ReturnCount and ReturnPrice, while other modes keep
				// BuyCount and BuyPrice.
				if(MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName()))
				{
					amountEdit.setText(StringUtil.getCountByUnit(hasIt.get("ReturnCount").toString(), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
					// The amount and price watchers are attached further down, so these setText
					// calls do not call updatePerProductFor. Any discount watcher already attached
					// still reacts to the price change.
					priceEdit.setText(hasIt.get("ReturnPrice").toString());
				}
				else
				{
					JSONArray unitArray = null;
					try {
						if(hasIt.containsKey("UnitList"))
							unitArray = new JSONArray(hasIt.get("UnitList").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(unitArray != null){
						// Unit ids are compared case-insensitively. If several units match, the
						// last match sets the reference price. A JSONException on one element is
						// logged and the loop moves to the next.
						for(int i=0; i<unitArray.length(); i++){
							try {
								if(unitArray.getJSONObject(i).get("UnitId").toString().toLowerCase().equals(
										hasIt.get("ProductUnit").toString().toLowerCase())){
									referPriceView.setText(StringUtil.parseMoneySplitView(unitArray.getJSONObject(i).get("BuyPrice").toString(), BaseActivity.MoneyDecimalDigits));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}					
					}
					amountEdit.setText(StringUtil.getCountByUnit(hasIt.get("BuyCount").toString(), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
					priceEdit.setText(hasIt.get("BuyPrice").toString());
				}
			}
		}
		
		ImageButton priceSelectBtn = (ImageButton)rowView.findViewById(R.id.btn);
		// Purchase mode gets both the price-select button and the unit-switch button.
		if(MerchandisePurchasedSelectListActivity.className.equals(PurchasedAddActivity.class.getName())){
			priceSelectBtn.setVisibility(View.VISIBLE);
			priceSelectBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// The price picker is opened with Type "3" and request code 101.
					// priceEditingView and position are stored in statics so the result can be
					// written back into this row.
					Intent intent = new Intent();
		           	intent.setAction(WiseActions.PriceSelect_Action);
		           	intent.putExtra("Type", "3");
		           	intent.putExtra("ContactName", contactName);
					intent.putExtra("ProductUnit",
							BusiUtil.getValueFromMap(item,"ProductUnit"));
					intent.putExtra("ProductId",
							BusiUtil.getValueFromMap(item,"ProductId"));
		           	if(MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName())
		           			||MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddForMultiWarehouseActivity.class.getName())){
		           		intent.putExtra("IsOrder", true);
		           	}

		           	// For an already selected product, its PriceType and current price text are
		           	// passed as the current choice. An unselected product sends neither extra.
		           	for(int i=0;i<MerchandisePurchasedSelectListActivity.selectedDataList.size();i++){
		           		Map map = MerchandisePurchasedSelectListActivity.selectedDataList.get(i);
		           		if(map.get("ProductId").toString().equals(item.get(PARAM_ProductId).toString())){
							intent.putExtra("SeletcedId", map.get("PriceType").toString());
							intent.putExtra("Price", priceEdit.getText().toString());
		           			break;
		           		}
					}

					MerchandisePurchasedSelectListActivity.priceEditingView = itemView;
					MerchandisePurchasedSelectListActivity.position = position;
					activity.startActivityForResult(intent,101);
				}
			});

			// Moves the product to the next unit in its UnitList. It acts only when the product is
			// in selectedDataList, because the unit list is read from that entry.
			rowView.findViewById(R.id.select_unit_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					MerchandisePurchasedSelectListActivity.position = position;
					for(int i=0;i<MerchandisePurchasedSelectListActivity.selectedDataList.size();i++){
						Map map = MerchandisePurchasedSelectListActivity.selectedDataList.get(i);
						if(map.get("ProductId").toString().equals(item.get(PARAM_ProductId).toString())){
							try {
								JSONArray unitArray = new JSONArray(map.get("UnitList").toString());

								for (int j = 0; j < unitArray.length(); j++) {
									if (item.get(PARAM_ProductUnit).toString().toLowerCase().equals(unitArray.getJSONObject(j).get("UnitId").toString().toLowerCase())) {
										JSONObject selectUnit = new JSONObject();
										// switch to the next unit, wrapping around to the first one
										if (j < unitArray.length() - 1) {
											selectUnit = unitArray.getJSONObject(j + 1);
										} else if (j == unitArray.length() - 1) {
											selectUnit = unitArray.getJSONObject(0);
										} else {
											selectUnit = unitArray.getJSONObject(j - 1);
										}

										String newUnitId = selectUnit.getString("UnitId");
										String newUnitName = selectUnit.getString("UnitName");
										String newIsDecimal = selectUnit.getString("IsDecimal");
										String unitBuyPrice = selectUnit.getString("BuyPrice");
										String isMainUnit = selectUnit.getString("IsMainUnit");
										String unitRatio = "1";
										String newBuyPrice;
										String priceType;
										// A NearPrice on the unit takes priority and marks
										// PriceType "3". Otherwise the unit's BuyPrice is used
										// with PriceType "1".
										if(selectUnit.has("NearPrice")){
											newBuyPrice = selectUnit.getString("NearPrice");
											priceType = "3";
										}else{
											priceType = "1";
											newBuyPrice = unitBuyPrice;
										}
										// The main unit keeps ratio "1". Any other unit must carry
										// UnitRatio, or getString throws and the exception is
										// logged.
										if(!"1".equals(isMainUnit)) unitRatio = selectUnit.getString("UnitRatio");

										// Both the row item and the selection entry are updated. A
										// redraw of this row then shows the new unit, decimal rule
										// and converted stock.
										item.put(PARAM_OldSaleUnitName, newUnitName);
										item.put(MerchandiseSaleSelectListAdapter.PARAM_ProductUnit, newUnitId);
										item.put(MerchandiseSaleSelectListAdapter.PARAM_IsDecimal, newIsDecimal);
										item.put(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio, unitRatio);
										MerchandisePurchasedSelectListActivity.selectedDataList.get(i).put("ProductUnit", newUnitId);
										MerchandisePurchasedSelectListActivity.selectedDataList.get(i).put("ProductUnitName", newUnitName);
										MerchandisePurchasedSelectListActivity.selectedDataList.get(i).put("UnitRatio", unitRatio);
										MerchandisePurchasedSelectListActivity.selectedDataList.get(i).put("IsDecimal", newIsDecimal);
										MerchandisePurchasedSelectListActivity.selectedDataList.get(i).put("BuyPrice", newBuyPrice);
										MerchandisePurchasedSelectListActivity.selectedDataList.get(i).put("PriceType", priceType);

										EditText pe = (EditText) itemView.findViewById(R.id.price);
										TextView rpriceTextView = (TextView) itemView.findViewById(R.id.refer_price);

										// Setting the price text fires the price watcher, which
										// already calls updatePerProductFor. The call below then
										// pushes the same amount with the new buy price.
										pe.setText(StringUtil.parseMoneyEdit(newBuyPrice, BaseActivity.MoneyDecimalDigits));
										rpriceTextView.setText(StringUtil.parseMoneyEdit(unitBuyPrice, BaseActivity.MoneyDecimalDigits));

										EditText ae = (EditText) itemView.findViewById(R.id.amount);
										TextView unitName = (TextView) itemView.findViewById(R.id.unitName);
										unitName.setText(newUnitName);
										String baseUnit = BusiUtil.getValueFromMap(item, PARAM_ProductUnitName);
										String count = BusiUtil.getValueFromMap(item, PARAM_CurStoreCount);
										String multiUnitCountStr = StringUtil.getMultiUnitCount(unitRatio, baseUnit, newUnitName, count, newIsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
										stockCountView.setText(multiUnitCountStr);

										MerchandisePurchasedSelectListActivity.updatePerProductFor(dataList.get(position).get(MerchandiseSaleSelectListAdapter.PARAM_ProductId).toString(), ae.getText().toString(), newBuyPrice, 0, false);
										return;
									}
								}
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						}
					}
				}
			});
		}else if(MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName())){
			rowView.findViewById(R.id.select_unit_btn).setVisibility(View.GONE);
			priceSelectBtn.setVisibility(View.VISIBLE);
			priceSelectBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
		           	intent.setAction(WiseActions.PriceSelect_Action);
					intent.putExtra("Type","1");
		           	intent.putExtra("ContactName", contactName);
					intent.putExtra("BranchId",MerchandisePurchasedSelectListActivity.branchId);
					intent.putExtra("ProductUnit",
							BusiUtil.getValueFromMap(item,"ProductUnit"));
					intent.putExtra("ProductId",
							BusiUtil.getValueFromMap(item,"ProductId"));
		           	if(MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName())
							||MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddForMultiWarehouseActivity.class.getName())){
		           		intent.putExtra("IsOrder", true);
		           	}

		           	for(int i=0;i<MerchandisePurchasedSelectListActivity.selectedDataList.size();i++){
		           		Map map = MerchandisePurchasedSelectListActivity.selectedDataList.get(i);
		           		if(map.get("ProductId").toString().equals(item.get(PARAM_ProductId).toString())){
							intent.putExtra("SeletcedId", map.get("PriceType").toString());
							intent.putExtra("Price", priceEdit.getText().toString());
		           			break;
		           		}
					}

					MerchandisePurchasedSelectListActivity.priceEditingView = itemView;
					MerchandisePurchasedSelectListActivity.position = position;
					activity.startActivityForResult(intent,101);
				}
			});
		}
		
		// A tap on the row toggles selection, and the visibility of more_info is the only record
		// of the current state.
		LinearLayout linearLayout = (LinearLayout)rowView.findViewById(R.id.list_main);
		linearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if(moreInfoLinearLayout.getVisibility() == View.VISIBLE){
					moreInfoLinearLayout.setVisibility(View.GONE);
					checkIcon.setImageResource(R.drawable.class_uncheck);
					
					if(item!=null){
						// Deselecting removes the entry, refreshes the count on the save button
						// and clears the multi-unit flag. For example, with 3 products selected
						// the button then reads "确认选择(2种)".
						MerchandisePurchasedSelectListActivity.removePerProductFor(item.get(PARAM_ProductId).toString());
						
						int selectedCount = MerchandisePurchasedSelectListActivity.selectedDataList!=null?MerchandisePurchasedSelectListActivity.selectedDataList.size():0;
						MerchandisePurchasedSelectListActivity.saveBtn.setText("确认选择("+selectedCount+"种)");
					}
					MerchandisePurchasedSelectListActivity.productHasMoreUnit.remove(item.get(PARAM_ProductId).toString());

				}else{
					moreInfoLinearLayout.setVisibility(View.VISIBLE);
					checkIcon.setImageResource(R.drawable.class_check);
					
					if(item!=null){
						// Selecting records the product id and submits the current amount and
						// price text as a new selection entry.
						MerchandisePurchasedSelectListActivity.productId = item.get(PARAM_ProductId).toString();
						int snManage = StringUtil.StringToInt(""+getItem(position).get(PARAM_SN_MANAGE));
						
						MerchandisePurchasedSelectListActivity.submitDataPerProduct(position, amountEdit.getText().toString(), 
								priceEdit.getText().toString(), item);

						// Re-setting the same price fires the price watcher, so
						// updatePerProductFor now runs against the entry just created.
						priceEdit.setText(priceEdit.getText().toString());
						
						int selectedCount = MerchandisePurchasedSelectListActivity.selectedDataList!=null?MerchandisePurchasedSelectListActivity.selectedDataList.size():0;
						MerchandisePurchasedSelectListActivity.saveBtn.setText("确认选择("+selectedCount+"种)");
						
						// For serial-managed products with serials enabled and IO off, sale return
						// opens the serial screen at once. Purchase instead sets the amount to 0
						// and asks for serial numbers. Any other selected product gets an amount
						// of 1 only if IsDecimal equals "1".
						if(snManage!=0 && snEnabled && MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName())&&BaseActivity.IsOpenIO==0){
							MerchandisePurchasedSelectListActivity.position = position;
							Intent intent = new Intent(activity,SNAddActivity.class);
							intent.putExtra("ClassType", "addPurchaseMerchandise");
							intent.putExtra("ProductId",item.get(PARAM_ProductId)+"");
							intent.putExtra("WarehouseId",activity.warehouseId);
							intent.putExtra("WarehouseName",activity.warehouseName);
							intent.putExtra("BranchName",activity.branchName);

							intent.putExtra("isSaleReturn", true);
							MerchandisePurchasedSelectListActivity.isEditSn = true;
							MerchandisePurchasedSelectListActivity.editingView = itemView;
							activity.startActivity(intent);
						}else if(snManage!=0 && snEnabled && MerchandisePurchasedSelectListActivity.className.equals(PurchasedAddActivity.class.getName())&&BaseActivity.IsOpenIO==0){
							amountEdit.setText("0");
							AndroidUtil.showToastMessage(activity, "请新增商品序列号", Toast.LENGTH_LONG);
						}else{
							if("1".equals(item.get(PARAM_IsDecimal))){
								amountEdit.setText(StringUtil.doubleToStringForCount(1.0,UserLoginInfo.getInstances().getCountDecimalDigits()));
							}
						}
					}
				// Only selection in purchase mode queries the recent purchase price from this
				// supplier and the product's extra units. The row position is passed with the
				// price query.
				if(MerchandisePurchasedSelectListActivity.className.equals(PurchasedAddActivity.class.getName())){
						MerchandisePurchasedSelectListActivity.position = position;
						try {
							//购买选择获取近期进货价
								MerchandisePurchasedSelectListActivity.saleAndStorageBusiness.queryProductNearPriceBuySupplier(
										"3",
										position,
										BusiUtil.getValueFromMap(item,"ProductId"),
										contactName,
										"",
										MerchandisePurchasedSelectListActivity.branchId);
							// 查询商品的附加单位
							MerchandisePurchasedSelectListActivity.saleAndStorageBusiness.queryUnitListByProductId(BusiUtil.getValueFromMap(item,"ProductId"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		// The unit switch area is shown only while productHasMoreUnit maps this id to true.
		// Deselecting removes the entry.
		if(MerchandisePurchasedSelectListActivity.productHasMoreUnit.containsKey(item.get(PARAM_ProductId).toString())
				&& MerchandisePurchasedSelectListActivity.productHasMoreUnit.get(item.get(PARAM_ProductId).toString())){
			rowView.findViewById(R.id.unit_ll).setVisibility(View.VISIBLE);
		}
		
		if(item.containsKey("OldSaleUnitName")){
			((TextView)rowView.findViewById(R.id.unitName)).setText(item.get("OldSaleUnitName").toString());
		}else{
			((TextView)rowView.findViewById(R.id.unitName)).setText(item.get(PARAM_ProductUnitName).toString());
		}
		
		// can_short stores "1" or "0" for whether the minus button may act. The minus handler
		// reads it instead of the amount.
		canShortView.setText(updateShortButtonState(amountEdit,shortBtn)?"1":"0");
		final boolean isDecimalFinal = isDecimal;
		shortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
            	VdsAgent.onClick(this, v);
            	// The minus button acts only when the amount is above 1. Decimal products that
            	// already contain a dot drop by 1 as doubles, for example "2.5" to "1.5". Other
            	// amounts drop as ints, for example "3" to "2". A parse error resets the amount to
            	// "0".
            	if("1".equals(canShortView.getText().toString())){
            		String content = amountEdit.getText().toString();
                	try
                	{
	                	if(StringUtil.isStringEmpty(content))
	    				{
	    					amountEdit.setText("0");
	    				} 
	    				else 
	    				{
	    					if(Double.parseDouble(content) > 1)
	    					{
								if(content.indexOf(".")>-1 && isDecimalFinal)
										amountEdit.setText(StringUtil.doubleToStringForCount(Double.parseDouble(content)-1,
												UserLoginInfo.getInstances().getCountDecimalDigits()));
	    						else
									amountEdit.setText((StringUtil.StringToInt(content)-1)+"");
	    					}
	    				}
	                	// setText on the amount already fired the amount watcher. This call pushes
	                	// the same values again with type 1, the amount type.
	                	MerchandisePurchasedSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);
                	}
                	catch(Exception e)
                	{
                		amountEdit.setText("0");
						MerchandisePurchasedSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);
                	}

					canShortView.setText(updateShortButtonState(amountEdit,shortBtn)?"1":"0");
            	}

            }
        });

        // Empty text becomes "0", not 1. Decimal text rises by 1, for example "2.5" to "3.5", and
        // an integer "4" becomes "5". Each change refreshes the minus state.
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String content = amountEdit.getText().toString();
                try
                {
                	if(StringUtil.isStringEmpty(content))
    				{
    					amountEdit.setText("0");
    				} 
    				else 
    				{
    					if(content.indexOf(".")>-1 && isDecimalFinal)
							amountEdit.setText(StringUtil.doubleToStringForCount(Double.parseDouble(content)+1,
									UserLoginInfo.getInstances().getCountDecimalDigits()));
						else
    						amountEdit.setText((StringUtil.StringToInt(content)+1)+"");
    				}
					MerchandisePurchasedSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);
                }
                catch(Exception e)
                {
                	amountEdit.setText("0");
					MerchandisePurchasedSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);
                }

				canShortView.setText(updateShortButtonState(amountEdit,shortBtn)?"1":"0");
            }
        });
		
		final Button mustAddSnBtn = (Button)rowView.findViewById(R.id.must_add_sn_btn);
		LinearLayout codeBtnLayout = (LinearLayout)rowView.findViewById(R.id.ll_code_btn);

		snManageSelect = StringUtil.StringToInt(""+item.get(PARAM_SN_MANAGE));
		
		// Sale return with serial management: the amount can only change through the serial
		// screen, so editing and the plus and minus buttons are disabled or hidden.
		if(snEnabled && snManageSelect!=0 && MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName())&&BaseActivity.IsOpenIO==0){
			mustAddSnBtn.setVisibility(View.VISIBLE);
			codeBtnLayout.setVisibility(View.GONE);
			amountEdit.setFocusable(false);
			shortBtn.setVisibility(View.GONE);
			plusBtn.setVisibility(View.GONE);
			mustAddSnBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// buyCount, position and editingView are left in statics for the serial screen
					// to report back to this row. Any SNList already stored for the product is
					// passed along.
					MerchandisePurchasedSelectListActivity.buyCount = amountEdit.getText().toString();
					MerchandisePurchasedSelectListActivity.position = position;
					Intent intent = new Intent(activity,SNAddActivity.class);
					intent.putExtra("ClassType", "addPurchaseMerchandise");
					intent.putExtra("ProductId",item.get(PARAM_ProductId)+"");
					intent.putExtra("WarehouseId",activity.warehouseId);
					intent.putExtra("BranchName",activity.branchName);
					intent.putExtra("WarehouseName",activity.warehouseName);

					for(int i=0;i<MerchandisePurchasedSelectListActivity.selectedDataList.size();i++){
						Map map = MerchandisePurchasedSelectListActivity.selectedDataList.get(i);
						if(map.get("ProductId").toString().equals(item.get(PARAM_ProductId).toString())){
							intent.putExtra("SnList", map.get("SNList").toString());
								break;
							}
						}
					
					if(MerchandisePurchasedSelectListActivity.className.equals(SaleReturnAddActivity.class.getName())){
						intent.putExtra("isSaleReturn", true);
					}
					
					MerchandisePurchasedSelectListActivity.isEditSn = true;
					MerchandisePurchasedSelectListActivity.editingView = itemView;
					activity.startActivity(intent);
				}
			});
		}else if(snEnabled && snManageSelect!=0 && MerchandisePurchasedSelectListActivity.className.equals(PurchasedAddActivity.class.getName())&&BaseActivity.IsOpenIO==0){
				codeBtnLayout.setVisibility(View.VISIBLE);
				mustAddSnBtn.setVisibility(View.VISIBLE);
				amountEdit.setFocusable(false);
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				mustAddSnBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						MerchandisePurchasedSelectListActivity.buyCount = amountEdit.getText().toString();
						MerchandisePurchasedSelectListActivity.position = position;
						Intent intent = new Intent(activity,SNAddActivity.class);
						intent.putExtra("ClassType", "addPurchaseMerchandise");
						intent.putExtra("ProductId",item.get(PARAM_ProductId)+"");
						intent.putExtra("WarehouseId",activity.warehouseId);
						intent.putExtra("BranchName", activity.branchName);
						intent.putExtra("WarehouseName",activity.warehouseName);

						// SnList is sent only when the selection entry already holds a non-null
						// SNList.
						if(hasSelectedSn(item)){
							for(int i=0;i<MerchandisePurchasedSelectListActivity.selectedDataList.size();i++){
								Map map = MerchandisePurchasedSelectListActivity.selectedDataList.get(i);
								if(map.get("ProductId").toString().equals(item.get(PARAM_ProductId).toString())&&map.get("SNList").toString()!=null){
									intent.putExtra("SnList", map.get("SNList").toString());
									break;
								}
							}
						}
						MerchandisePurchasedSelectListActivity.isEditSn = true;
						MerchandisePurchasedSelectListActivity.editingView = itemView;
						activity.startActivity(intent);
					}
				});

				rowView.findViewById(R.id.ll_code_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent = new Intent(WiseActions.PurchasedAddScanSerialNumber_Action);
						MerchandisePurchasedSelectListActivity.buyCount = amountEdit.getText().toString();
						MerchandisePurchasedSelectListActivity.position = position;
						// The whole item map is serialised as ProductObj for the scanner. The
						// result comes back with request code 12.
						JSONObject o = new JSONObject(item);
						intent.putExtra("IsScanSN",true);
						intent.putExtra("ClassType","addPurchaseMerchandise");
						intent.putExtra("ProductId",item.get(PARAM_ProductId).toString());
						intent.putExtra("ProductObj", o.toString());
						intent.putExtra("WarehouseId",activity.warehouseId);
						intent.putExtra("ProductCostPrice",item.get(PARAM_ProductCostPrice).toString());
						intent.putExtra("IsBusiContinuousScan",true);
						intent.putExtra("NotOpenIO",true);
						if(hasSelectedSn(item)){
							for(int i=0;i<MerchandisePurchasedSelectListActivity.selectedDataList.size();i++){
								Map map = MerchandisePurchasedSelectListActivity.selectedDataList.get(i);
								if(map.get("ProductId").toString().equals(item.get(PARAM_ProductId).toString())&&map.get("SNList").toString()!=null){
									intent.putExtra("SnList", map.get("SNList").toString());
									break;
								}
							}
						}
						MerchandisePurchasedSelectListActivity.isEditSn = true;
						MerchandisePurchasedSelectListActivity.editingView = itemView;
						activity.startActivityForResult(intent,12);
					}
				});

			} else{
			mustAddSnBtn.setVisibility(View.GONE);
			codeBtnLayout.setVisibility(View.GONE);
			shortBtn.setVisibility(View.VISIBLE);
				amountEdit.setFocusable(true);
			plusBtn.setVisibility(View.VISIBLE);
		}
		
		// Read once per getView. After a unit switch, the decimal rule below only changes once the
		// row is redrawn.
		final String isDecimalValue = BusiUtil.getValueFromMap(item, PARAM_IsDecimal);
		
		amountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// A dot in a non-decimal unit is stripped, for example "12." becomes "12", and a
				// lone "." becomes empty. Each setText re-enters this watcher with the corrected
				// text.
				if(amountEdit.getText().toString().indexOf(".")>-1){
					String unitName = uName;
					if(item.containsKey(PARAM_OldSaleUnitName)){
						unitName = item.get(PARAM_OldSaleUnitName).toString();
					}
					if("0".equals(isDecimalValue)){
						AndroidUtil.showToastMessage(BaseActivity.baseAct, "单位为 "+unitName+" 时，商品数量不能为小数", Toast.LENGTH_SHORT);
						String content = amountEdit.getText().toString();
						if(content.length()>1){
							amountEdit.setText(content.replace(".", ""));
							int len = amountEdit.getText().length();
							if(len>0){
								Selection.setSelection(amountEdit.getText(), len);
							}
						}else{
							amountEdit.setText("");
						}
					}else{
						String countinputed = amountEdit.getText().toString();
						// For decimal units, digits beyond the configured count precision are cut
						// off after an alert, and the cursor moves to the end.
						if(StringUtil.isCountDecimalDigitsOverSetting(countinputed,UserLoginInfo.getInstances().getCountDecimalDigits())){
							activity.alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							amountEdit.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countinputed,UserLoginInfo.getInstances().getCountDecimalDigits()));
							Selection.setSelection(amountEdit.getText(), amountEdit.getText().toString().length());
						}
					}

				}
				String content = amountEdit.getText().toString();
				// Anything that fails the number check is replaced by a red "0" and a toast that
				// asks for a value such as 2.00 or 2, below one billion. Valid text is pushed as
				// an amount change (type 1).
				if(StringUtil.isStringNotEmpty(content) && !StringUtil.isInputNumberAllowZeroTwoDecimal(content))
				{
					amountEdit.setText("0");
					amountEdit.setTextColor(activity.getResources().getColor(R.color.red));
					AndroidUtil.showToastMessage(activity, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
					Selection.setSelection(amountEdit.getText(), amountEdit.getText().toString().length());
					MerchandisePurchasedSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);
				} else {
					amountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
					MerchandisePurchasedSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);

					canShortView.setText(updateShortButtonState(amountEdit, shortBtn) ? "1" : "0");

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// On focus loss a non-zero amount is validated through submitDataCheck. A value of "true"
		// accepts it, and any other value is shown as the error and resets the amount.
		amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus&&item!=null&&getCount()!=0){
					if(!amountEdit.getText().toString().equals("0"))
					{
						int snManage = StringUtil.StringToInt(""+getItem(position).get(PARAM_SN_MANAGE));

						if(getItem(position).containsKey("SNList")) {
							JSONArray snArray = (JSONArray) getItem(position).get("SNList");
							if(snArray!=null){
								snArray.length();
							}
						}

						String stringResult = MerchandisePurchasedSelectListActivity.submitDataCheck(item.get(PARAM_ProductId).toString()
								, position, "", amountEdit.getText().toString(), 1, itemView, snManage, item);
						if(stringResult.equals("true"))
						{
							amountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
							MerchandisePurchasedSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString()
									, amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);
						}
						else
						{
							if(stringResult.contains("序列号数量不能超过商品数量")) {
								// the message carries the allowed count after a colon
								String[] splitContent = stringResult.split(":");
								stringResult = splitContent[0];
								amountEdit.setText(splitContent[1]);
							}else
								amountEdit.setText("0");

							AndroidUtil.showToastMessage(activity, stringResult, Toast.LENGTH_LONG);
							amountEdit.setTextColor(activity.getResources().getColor(R.color.red));
							activity.updatePerProductFor(item.get(PARAM_ProductId).toString()
									, amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);
						}
					}
					else
					{
						// A zero amount is pushed only while the field is still unfocused.
						if(!amountEdit.hasFocus()&&amountEdit.getText().toString().equals("0"))	{
							activity.updatePerProductFor(item.get(PARAM_ProductId).toString()
									, amountEdit.getText().toString(), priceEdit.getText().toString(), 1, false);
						}
					}
				}
			}
		});
		
		// lastValue keeps the last accepted price, so invalid input is replaced by it rather than
		// cleared.
		priceEdit.addTextChangedListener(new TextWatcher(){
			String lastValue = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

				String content = priceEdit.getText().toString();
				if(StringUtil.isStringNotEmpty(content) && !StringUtil.isInputNumberAllowZero(content))
				{
					priceEdit.setTextColor(activity.getResources().getColor(R.color.red));
					priceEdit.setText(lastValue);
					AndroidUtil.showToastMessage(activity, "请输入正确的单价，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
					Selection.setSelection(priceEdit.getText(), priceEdit.getText().toString().length());
					activity.updatePerProductFor(item.get(PARAM_ProductId).toString()
							, amountEdit.getText().toString(), priceEdit.getText().toString(), 0, false);
				} else {
					priceEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
					
					if(priceEdit.getText().toString().indexOf(".")>-1)
		        	{
						String priceStr =priceEdit.getText().toString();
						// Extra decimals are cut off, not rounded. With MoneyDecimalDigits 2,
						// "12.345" gives dotPosition 4 and substring(0, 5), which is "12.34".
						int dotPosition = priceEdit.getText().toString().indexOf(".")+BaseActivity.MoneyDecimalDigits;
						int numDecimDigits = priceEdit.getText().toString().length() - priceEdit.getText().toString().indexOf(".")-1;
						if(numDecimDigits > BaseActivity.MoneyDecimalDigits){
							String priceTemp = priceStr.substring(0, dotPosition+1);
							priceEdit.setText(priceTemp);
						}
		        	}

					if(priceEdit.getText().toString().indexOf(".")>-1){
						int len = priceEdit.getText().length();
						if(len>0){
							Selection.setSelection(priceEdit.getText(),len);
						}
					}
					// Price changes are pushed with type 0, and amount changes with type 1.
					if(item!=null&&getCount()!=0){
						activity.updatePerProductFor(item.get(PARAM_ProductId).toString()
								, amountEdit.getText().toString(), priceEdit.getText().toString(), 0, false);
					}

					lastValue = priceEdit.getText().toString();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// On focus loss the price is pushed and, if not "0", validated by submitDataCheck with
		// type 0. The entry is pushed again in both outcomes, with red text on failure.
		priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus&&item!=null&&getCount()!=0){
					activity.updatePerProductFor(item.get(PARAM_ProductId).toString()
							, amountEdit.getText().toString(), priceEdit.getText().toString(), 0, false);
					if(!priceEdit.getText().toString().equals("0")){
						int snManage = StringUtil.StringToInt(""+getItem(position).get(PARAM_SN_MANAGE));
						String stringResult = MerchandisePurchasedSelectListActivity.submitDataCheck(item.get(PARAM_ProductId).toString()
								, position, priceEdit.getText().toString(), "", 0, itemView,snManage, item);
						if(stringResult.equals("true"))
						{
							priceEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
							activity.updatePerProductFor(item.get(PARAM_ProductId).toString()
									, amountEdit.getText().toString(), priceEdit.getText().toString(), 0, false);
						}
						else
						{
							AndroidUtil.showToastMessage(activity, stringResult, Toast.LENGTH_LONG);
							priceEdit.setTextColor(activity.getResources().getColor(R.color.red));
							activity.updatePerProductFor(item.get(PARAM_ProductId).toString()
									, amountEdit.getText().toString(), priceEdit.getText().toString(), 0, false);
						}
					}else{
						activity.updatePerProductFor(item.get(PARAM_ProductId).toString()
								, amountEdit.getText().toString(), priceEdit.getText().toString(), 0, false);
					}
				}
			}
		});
		return rowView;
	}
	
	/**
	 * Reads dataList directly, so positions must stay valid for the list shared with the parent
	 * adapter.
	 */
	@Override
	public Map<String, Object> getItem(int position) {
		return dataList.get(position);
	}

	/**
	 * Scans the static selection for an entry with this ProductId whose SNList is non-null. It
	 * returns false for an unselected product.
	 */
	private boolean hasSelectedSn(Map item){
		boolean hasIt = false;
		for(int i=0;i<MerchandisePurchasedSelectListActivity.selectedDataList.size();i++){
			Map map = MerchandisePurchasedSelectListActivity.selectedDataList.get(i);
			if(map.get("ProductId").toString().equals(item.get(PARAM_ProductId).toString())&&map.get("SNList")!=null){
				hasIt = true;
				break;
			}
		}
		return hasIt;
	}

	/**
	 * Returns whether the minus button should act and sets its background to match. For example,
	 * "1" gives false and "1.5" gives true.
	 */
	private boolean updateShortButtonState(EditText amountEdit, Button shortBtn){
		boolean b = false;
		if (StringUtil.strToDouble(amountEdit.getText().toString()) <= 1) {
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			b = false;
		} else {
			b = true;
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}

		return b;
	}

	/**
	 * Shared by every row of this adapter. Each flag blocks the echo from the other watcher within
	 * a single text change and is cleared in afterTextChanged.
	 */
	private boolean isPriceSyncing = false, isRateSyncing = false;
	/**
	 * Shows the discount block, relabels the price field as the discounted unit price and links
	 * rate and price through the reference price held in etRate's tag.
	 */
	private void setupDiscountFields(View row, final EditText etRate, final EditText etPrice, final String productId, String discountRate){
		row.findViewById(R.id.include_discount).setVisibility(View.VISIBLE);
		TextView tvLable = (TextView)row.findViewById(R.id.tv_price_label);
		tvLable.setText("折后单价(元)");
		// The rate is set before the watchers are attached, so this line triggers no price
		// calculation.
		etRate.setText(discountRate);
		etRate.addTextChangedListener(new TextWatcher() {
			String lastVal = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String dt = s.toString();
				// Nothing happens when the validator rejects the text. On success the rate is
				// always recorded through updateDiscountDate.
				if(ProductUtils.validateAndAmendDiscountRate(etRate,dt,lastVal)){
					String oriRatePrice = (String) etRate.getTag();
					// With a zero base price the rate is only recorded and the price is left
					// alone.
					if(StringUtil.strToDouble(oriRatePrice)==0){
						activity.updateDiscountDate(productId,dt);
						return;
					}
					if (!isRateSyncing) {
						isRateSyncing = true;
						if (StringUtil.isStringNotEmpty(dt)) {
							// price = rate × base / 100, formatted to the price digits. Example:
							// rate 90 on base 59.90 gives 53.91.
							String discountedPrice = DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(dt,oriRatePrice),100.0),
									UserLoginInfo.getInstances().getPriceDecimalDigits());
							// The price is not overwritten while the user is typing in the price
							// field, or while a price-driven change is running.
							if (activity.getWindow().getCurrentFocus() != etPrice&&!isPriceSyncing) {
								etPrice.setText(discountedPrice);
							}
						} else {
							etPrice.setText(DoubleUtil.getPriceStr(0,
									UserLoginInfo.getInstances().getPriceDecimalDigits()));
						}
					}
					lastVal = dt;
					activity.updateDiscountDate(productId,dt);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				isRateSyncing = false;
			}
		});
		etPrice.addTextChangedListener(new TextWatcher() {
			String lastVal = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String prizeVal = s.toString();
				String oriRatePrice = (String) etRate.getTag();
				if(StringUtil.strToDouble(oriRatePrice)==0){
					return;
				}

				// rate = 100 × price / base. Example: base 200 and price 150 give 75. Setting
				// etRate runs the rate watcher, which skips rewriting the price because
				// isPriceSyncing is still true.
				if (!isPriceSyncing) {
					isPriceSyncing = true;
					if (StringUtil.isStringNotEmpty(prizeVal)) {
						String per = StringUtil.doubleToString(DoubleUtil.mul(100.0, DoubleUtil.div(prizeVal,oriRatePrice)));
						// The rate is not overwritten while its own field has focus, or during a
						// rate-driven change.
						if (activity.getWindow().getCurrentFocus() != etRate&&!isRateSyncing) {
							etRate.setText(per);
						}
					}
				}
				lastVal = prizeVal;
			}

			@Override
			public void afterTextChanged(Editable s) {
				isPriceSyncing = false;
			}
		});

	}
}
