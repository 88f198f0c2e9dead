/*
 * Renders one editable row per product map so goods can be picked for a sale, a sale order or a
 * purchase return, and keeps every edit in step with the selection state held in static fields of
 * MerchandiseSaleSelectListActivity. getView builds a fresh row, fills it from the item map and
 * from the product's selected entry, then attaches listeners. Tapping the row selects the product
 * through submitDataPerProduct or drops it through removePerProductFor. Quantity, price,
 * plus/minus, unit switching and discount edits are checked with submitDataCheck and pushed back
 * with updatePerProductFor. Price and serial-number pickers are started for a result only after
 * the row view and position are stored in activity statics, so the activity can update that row
 * when the result comes back.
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
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.MerchandiseSaleSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.activity.goods.sn.SNSelectListActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择商品，提供销售选择商品使用
 */
public class MerchandiseSaleSelectListAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>>
{
	/**
	 * Map keys used to read product rows and to mirror values back into them. getView calls
	 * toString on several of these without a null check (ProductForm, PropertyList, ProductName,
	 * IsDecimal, ProductId, and ProductUnitName when no sale unit was switched), so every item map
	 * must carry those keys.
	 */
	public static String PARAM_ProductId="ProductId";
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
	public static String PARAM_LowStockCount = "LowStockCount";
	public static String PARAM_HighStockCount = "HighStockCount";
	public static String PARAM_SN_MANAGE = "SNManage";
	public static String PARAM_SALE_DETAIL_ID = "Id";
	public static String PARAM_BUY_DETAIL_ID = "Id";
	public static String PARAM_SN_BusiDetailId = "BusiDetailId";
	public static String PARAM_PropertyList = "PropertyList";
	public static String PARAM_BarCode = "BarCode";
	public static String PARAM_ProductRemark = "ProductRemark";
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_PFPrice = "PFPrice";
	public static String PARAM_LowerStock = "LowerStock";
	public static String PARAM_HighStock = "HighStock";
	public static String PARAM_UnitRatio = "UnitRatio";
	public static String PARAM_OldSaleUnitName = "OldSaleUnitName";
	public static String snTag = "";
	
	public ImageView arrow_icon = null;
	public View rowView = null;
	
	/**
	 * Set by casting the constructor's context, so only a MerchandiseSaleSelectListActivity may
	 * create this adapter. Any other Activity fails with a ClassCastException.
	 */
	MerchandiseSaleSelectListActivity selectListActivity = null;
	AsyncImageLoader imageLoader = null;
	
	/**
	 * Shared by all rows. Every text change in any price field sets it, and the first price field
	 * that loses focus afterwards clears it.
	 */
	boolean priceChanged = false;
	boolean unitChanged = false;
	private boolean snEnabled = false;
	private String warehouseId = "";

	private String contactName = "";
	private String clientRank = "";
	/**
	 * A percentage that applies to the source price: discounted price = source × rate / 100. The
	 * value 100 leaves the price unchanged. It is only the starting value for items that have no
	 * DiscountRate of their own yet.
	 */
	private double defaultDiscountRate = 100;
	/** 是否启用折扣功能 */
	private boolean discountEnabled = false;

	/**
	 * The layout resource passed to the superclass is 0 because getView inflates its own layout.
	 * isSelectSN decides whether the serial-number buttons can appear. The image loader reads the
	 * global hide-picture flag once, here.
	 */
	public MerchandiseSaleSelectListAdapter(Activity context, List<Map<String, Object>> objects, boolean isSelectSN, String warehouseId,String contactName,
											String clientRank, double discountRate, boolean discountEnabled){
		super(context, 0, objects);
		this.selectListActivity = (MerchandiseSaleSelectListActivity) context;
		this.snEnabled = isSelectSN;
		this.warehouseId = warehouseId;
		this.imageLoader = new AsyncImageLoader(context, BaseActivity.isHidePicture);
		this.contactName = contactName;
		this.clientRank = clientRank;
		this.defaultDiscountRate = discountRate;
		this.discountEnabled = discountEnabled;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call and convertView is ignored. Each call therefore
		// builds fresh views and listeners that capture the current item and position, so no
		// recycled state has to be reset.
		Activity mContext = (Activity) getContext();
		View rowView = mContext.getLayoutInflater()
				.inflate(R.layout.merchandise_purchased_select_list_item, null);

		if(2 == BusiUtil.getProductType()){
		}

		final Map<String, Object> item = getItem(position);

		//名称
		TextView productName = (TextView)rowView.findViewById(R.id.product_name);
		String productForm = item.get(PARAM_ProductForm).toString();
		String PropertyList = item.get(PARAM_PropertyList).toString();
		PropertyList = BusiUtil.formatPropertyList(PropertyList);

		// With product type 2 the property list is dropped from the title. For example, name
		// "Tea", form "Box" and properties "Green" show as "Tea/Box/Green", or as "Tea/Box" under
		// type 2. Empty parts add no slash.
		if(BusiUtil.getProductType() == 2){
			PropertyList="";
		}
		productName.setText(StringUtil.replaceNullStr(item.get(PARAM_ProductName).toString())
				+(StringUtil.isStringEmpty(productForm) ? "" : "/"+productForm)
				+(StringUtil.isStringEmpty(PropertyList) ? "" : "/"+PropertyList));

		// 开启多仓或启用出入库时显示可用库存，否则显示库存数量
		TextView tvCount = (TextView)rowView.findViewById(R.id.stockCount_label);
		// Shows the "available stock" label when multiple warehouses are on or in/out stocking is
		// enabled, and the plain "stock count" label otherwise.
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || BaseActivity.IsOpenIO != 0 ){
			tvCount.setText("可用库存：");
		}else{
			tvCount.setText("库存数量：");
		}
		
		TextView tvUnitName = (TextView)rowView.findViewById(R.id.unit_name);
		final String isDecimal = item.get(PARAM_IsDecimal).toString();
		tvUnitName.setText(item.containsKey(PARAM_ProductUnitName) ? item.get(PARAM_ProductUnitName).toString() : "");

		// The raw stock from CurStoreCount, in the product's base unit. It drives the stock
		// colouring, the default quantity and the checks made when the row is tapped.
		double stockCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(item,PARAM_CurStoreCount));
		//库存
		TextView stockCountView = (TextView)rowView.findViewById(R.id.stockCount);
		// OldSaleUnitName appears once the sale unit has been switched away from the base unit.
		// The stock text is then built by getMultiUnitCount, with a ratio of "1" when UnitRatio is
		// missing. The separate unit label is hidden because that text already names the units.
		if(item.containsKey(PARAM_OldSaleUnitName)){
			String curCount = BusiUtil.getValueFromMap(item,PARAM_CurStoreCount);
			String oldSaleUnitName = BusiUtil.getValueFromMap(item,PARAM_OldSaleUnitName);
			String ProductUnitName = BusiUtil.getValueFromMap(item,PARAM_ProductUnitName);
			String UnitRatio = item.containsKey(PARAM_UnitRatio) ? BusiUtil.getValueFromMap(item,PARAM_UnitRatio) : "1";

			stockCountView.setText(StringUtil.getMultiUnitCount(UnitRatio,ProductUnitName, oldSaleUnitName, curCount,isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
			tvUnitName.setVisibility(View.GONE);//其他多单位都不显示单位
		} else {
			tvUnitName.setVisibility(View.VISIBLE);
			stockCountView.setText(StringUtil.getCountByUnit(stockCount, item.get(PARAM_IsDecimal).toString(), UserLoginInfo.getInstances().getCountDecimalDigits()));
			// Stock below LowerStock turns red and stock above HighStock turns orange. Empty
			// thresholds are skipped. The two checks are independent, so when both match the
			// orange check runs second and its colour stays.
			if(item.containsKey(PARAM_LowerStock)){
				if(StringUtil.isStringNotEmpty(item.get(PARAM_LowerStock).toString()) &&
						stockCount < StringUtil.strToDouble(BusiUtil.getValueFromMap(item,PARAM_LowerStock))){
					stockCountView.setTextColor(selectListActivity.getResources().getColor(R.color.red));
				}
			}
			if(item.containsKey(PARAM_HighStock)){
				if(StringUtil.isStringNotEmpty(item.get(PARAM_HighStock).toString()) &&
						stockCount > StringUtil.strToDouble(BusiUtil.getValueFromMap(item,PARAM_HighStock))){
					stockCountView.setTextColor(selectListActivity.getResources().getColor(R.color.orange));
				}
			}
		}

		// Starts as zero formatted to the price decimal setting and is replaced only in a
		// permitted branch. It becomes the discount's source price, and a zero source makes the
		// discount watcher only record the rate.
		String productPrice = DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits());

		TextView referPrice = (TextView)rowView.findViewById(R.id.refer_price);
		TextView referPriceLabel = (TextView)rowView.findViewById(R.id.refer_price_label);
		final EditText price = (EditText)rowView.findViewById(R.id.price);

		//计算参考价
		if (MerchandiseSaleSelectListActivity.className.equals(
				PurchasedReturnAddActivity.class.getName())){
			if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){

				referPrice.setVisibility(View.VISIBLE);

				//进货价
				if(item.containsKey(PARAM_ProductCostPrice))
					productPrice = item.get(PARAM_ProductCostPrice).toString();

				referPrice.setText(StringUtil.parseMoneySplitView(productPrice, BaseActivity.MoneyDecimalDigits));
				price.setText(StringUtil.parseMoneyEdit(productPrice, BaseActivity.MoneyDecimalDigits));
				referPriceLabel.setText("参考进货价：");
			} else {
				referPriceLabel.setVisibility(View.GONE);
				referPrice.setVisibility(View.GONE);
				// 去掉单价
				price.setText("0");
			}
		}else if (MerchandiseSaleSelectListActivity.isSaleType) {
			if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
				productPrice = ""+item.get(PARAM_ProductSalePrice);
				referPrice.setVisibility(View.VISIBLE);

				referPrice.setText(StringUtil.parseMoneySplitView(productPrice, BaseActivity.MoneyDecimalDigits));
				price.setText(productPrice);
				referPriceLabel.setText("零售价：");
			} else {
				referPriceLabel.setVisibility(View.GONE);
				referPrice.setVisibility(View.GONE);
			}
		}else {

			if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)){
				// 批发价
				productPrice = ""+item.get(PARAM_PFPrice);
				referPrice.setText(StringUtil.parseMoneySplitView(productPrice, BaseActivity.MoneyDecimalDigits));

				price.setText(productPrice);
				referPriceLabel.setText("批发价：");
			} else {
				referPriceLabel.setVisibility(View.GONE);
				referPrice.setVisibility(View.GONE);
			}
		}

		// 初始化折扣输入框
		final EditText discount = (EditText)rowView.findViewById(R.id.et_discount);
		// The rate is stored back into the item so a re-rendered row keeps the rate the user typed
		// rather than falling back to the customer default. The discount view's tag holds the
		// source unit price that the discount watchers divide by or multiply against.
		if(discountEnabled) {
			String productId = item.get(PARAM_ProductId).toString();
			if(!item.containsKey("DiscountRate")) {
				item.put("DiscountRate", defaultDiscountRate);
			}

			discount.setTag(productPrice); // 参考价作为折扣计算的来源单价
			setupDiscountWatchers(rowView, discount, price, productId, StringUtil.doubleStrToStr((item.get("DiscountRate")).toString()));

		}


		//判断是否展示序列号标签
		if(item.containsKey(PARAM_SN_MANAGE)) {
			// Any non-zero SNManage value shows the serial-number icon. A missing key hides it,
			// the same as 0.
			int sm = StringUtil.StringToInt(item.get(PARAM_SN_MANAGE)+"");
			if (sm != 0) {
				rowView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			} else {
				rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}
		}else
			rowView.findViewById(R.id.sn_icon).setVisibility(View.GONE);

		//商品图片，判断隐藏和展示
		if(BaseActivity.isHidePicture) {
			rowView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
		}else{
			rowView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
			ImageView imgProduct = (ImageView)rowView.findViewById(R.id.product_image);
			String productImg = "";
			if(item.containsKey(PARAM_ProductImg))
				productImg = item.get(PARAM_ProductImg).toString();
			// The click handler reads ProductImg from the item again when the image is clicked.
			// The image loads only when the key holds a non-empty string.
			if(StringUtil.isStringNotEmpty(productImg)) {
				imgProduct.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						BaseActivity.baseAct.showProductImage(item.get(PARAM_ProductImg).toString());
					}
				});
				imageLoader.loadDrawableByPicasso(imgProduct, productImg, R.drawable.no_photo);
			}
		}


		//编号 条形码 备注 不显示
		rowView.findViewById(R.id.product_no_ll).setVisibility(View.GONE);
		rowView.findViewById(R.id.bar_code_ll).setVisibility(View.GONE);
		rowView.findViewById(R.id.remark_ll).setVisibility(View.GONE);


		//数量
		final EditText amount = (EditText)rowView.findViewById(R.id.amount);

		//默认值
		final String isDec = item.get(PARAM_IsDecimal).toString();
		// For stock strictly between 0 and 1, the quantity is prefilled with the remaining stock
		// (for example 0.4) so the default never exceeds what is on hand. Larger stock leaves the
		// layout's default.
		if(stockCount>0 && stockCount<1){
			amount.setText(StringUtil.getCountByUnit(stockCount, isDec, UserLoginInfo.getInstances().getCountDecimalDigits()));
		}

		//存在多单位
		if(MerchandiseSaleSelectListActivity.productHasMoreUnit.containsKey(item.get(PARAM_ProductId).toString())){
			if(MerchandiseSaleSelectListActivity.productHasMoreUnit.get(item.get(PARAM_ProductId).toString())){
				rowView.findViewById(R.id.unit_ll).setVisibility(View.VISIBLE);
			}
		}



		// When the sale unit was switched, the prefilled fraction is converted into that unit by
		// dividing by UnitRatio. For example, stock 0.6 with ratio 12 gives 0.05, formatted by the
		// IsDecimal rule.
		if(item.containsKey(PARAM_OldSaleUnitName)) {
			TextView unitName_tv = (TextView) rowView.findViewById(R.id.unitName);
			unitName_tv.setText(item.get(PARAM_OldSaleUnitName).toString());

			double ratio = 1;
			if(item.containsKey(PARAM_UnitRatio))
				ratio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());

			if(stockCount>0 && stockCount<1){
				amount.setText(StringUtil.getCountByUnit(stockCount/ratio, isDec, UserLoginInfo.getInstances().getCountDecimalDigits()));
			}
		}else{
			TextView unitName_tv = (TextView) rowView.findViewById(R.id.unitName);
			unitName_tv.setText(item.get(PARAM_ProductUnitName).toString());
		}

        final ImageView icon = (ImageView)rowView.findViewById(R.id.check_icon);
		final LinearLayout more_info = (LinearLayout)rowView.findViewById(R.id.more_info);
        // For a product already in the selection, the row opens expanded and checked, and it shows
        // the stored values: ReturnCount/ReturnPrice in return mode, or
        // SaleCount/SalePrice/RefPrice otherwise. The discount watchers are already attached at
        // this point, so setting the price here also recomputes the discount field from the stored
        // RefPrice tag.
        if(item != null){
        	Map<String, Object> m = MerchandiseSaleSelectListActivity.isProductChecked(item.get(PARAM_ProductId).toString());
        	if(m != null){
        		more_info.setVisibility(View.VISIBLE);
        		icon.setImageResource(R.drawable.class_check);

				if(MerchandiseSaleSelectListActivity.className.equals(
						PurchasedReturnAddActivity.class.getName())){

					amount.setText(StringUtil.getCountByUnit(m.get("ReturnCount").toString(), isDec,UserLoginInfo.getInstances().getCountDecimalDigits()));
					price.setText(StringUtil.parseMoneyEdit(m.get("ReturnPrice").toString(), UserLoginInfo.getInstances().getPriceDecimalDigits()));

					if(m.containsKey("ProductUnitName")) {
						TextView unitName_tv = (TextView) rowView.findViewById(R.id.unitName);
						unitName_tv.setText(m.get("ProductUnitName").toString());
					}
				} else {
                    // 参考价作为折扣计算的来源单价
                    discount.setTag(m.get("RefPrice").toString());

					amount.setText(StringUtil.getCountByUnit(m.get("SaleCount").toString(), isDec, UserLoginInfo.getInstances().getCountDecimalDigits()));
					price.setText(StringUtil.parseMoneyEdit(m.get("SalePrice").toString(),UserLoginInfo.getInstances().getPriceDecimalDigits()));
					if(m.containsKey("ProductUnitName")) {
						TextView unitName_tv = (TextView) rowView.findViewById(R.id.unitName);
						unitName_tv.setText(m.get("ProductUnitName").toString());
					}
					//参考价
					referPrice.setText(StringUtil.parseMoneyView(m.get("RefPrice").toString(),UserLoginInfo.getInstances().getPriceDecimalDigits()));
				}
             }
        }

		// Only in SaleAddActivity mode does this button open the price picker for a sale (Type
		// "1", request 101). If the product is already selected, the current price and its
		// PriceType go along so the picker can preselect them.
		final ImageButton btn = (ImageButton)rowView.findViewById(R.id.btn);
		if(MerchandiseSaleSelectListActivity.className.equals(
				SaleAddActivity.class.getName())){

			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
					intent.setAction(WiseActions.PriceSelect_Action);
					intent.putExtra("Type", "1");
					intent.putExtra("ContactName", contactName);
					intent.putExtra("BranchId", MerchandiseSaleSelectListActivity.branchId);
					intent.putExtra("ProductUnit", BusiUtil.getValueFromMap(item, PARAM_ProductUnit));
					intent.putExtra("ProductId", BusiUtil.getValueFromMap(item, PARAM_ProductId));
					if(MerchandiseSaleSelectListActivity.className.equals(
							SaleAddActivity.class.getName()) ||
							MerchandiseSaleSelectListActivity.className.equals(
									SaleAddForMultiWarehouseActivity.class.getName()))
						intent.putExtra("IsOrder",true);

					int selectCount = MerchandiseSaleSelectListActivity.selectedDataList.size();
					for (int i = 0; i < selectCount; i++) {
						Map<String, Object> m = MerchandiseSaleSelectListActivity.selectedDataList.get(i);
						String productId = m.get("ProductId").toString();
						if (productId.equals(item.get(PARAM_ProductId).toString())) {
							intent.putExtra("SeletcedId", m.get("PriceType").toString());
							intent.putExtra("Price", price.getText().toString());
							break;
						}
					}

					// The activity keeps only one editing row and position. Opening another picker
					// before a result arrives overwrites them, and the result then applies to the
					// later row.
					MerchandiseSaleSelectListActivity.priceEditingView = rowView; // 记录点击的view,供价格选择时，更新用
					MerchandiseSaleSelectListActivity.position = position;// 记录position,供价格选择时，更新用
					selectListActivity.startActivityForResult(intent, 101);
				}
			});

			// 切换到下一个计量单位
			rowView.findViewById(R.id.select_unit_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);

					MerchandiseSaleSelectListActivity.position = position;

					int selectCount = MerchandiseSaleSelectListActivity.selectedDataList.size();
					for(int i = 0; i< selectCount; i++){
						Map<String, Object> m = MerchandiseSaleSelectListActivity.selectedDataList.get(i);
			    		String pid = m.get("ProductId").toString().toLowerCase();

			    		if(pid.equals(item.get(PARAM_ProductId).toString().toLowerCase())){
							MerchandiseSaleSelectListActivity.position = position;
			    			try {
			    				JSONArray ja = new JSONArray(m.get("UnitList").toString());
			    				for(int j=0; j<ja.length(); j++){
			    					if(item.get(PARAM_ProductUnit).toString().toLowerCase().equals(ja.getJSONObject(j).get("UnitId").toString().toLowerCase())){
			    						unitChanged = true;
			    						JSONObject nextUnitInfo = new JSONObject();
										String nextUnit="";
										String nextUnitName="";
										String nextUnitIsDecimal="";
										String nextUnitlowerPrice="";
										String nextUnitUnitRatio="";
										String isMainUnit="";

										// Advances to the next unit and wraps after the last one.
										// With units [piece, box, case], box (j=1) goes to case,
										// and case (j=2) goes back to piece.
										if(j < ja.length()-1){//中间单位
											nextUnitInfo = ja.getJSONObject(j+1);
										}else if(j == ja.length()-1){
											nextUnitInfo= ja.getJSONObject(0);
										}else{
											nextUnitInfo = ja.getJSONObject(j -1);
										}

										nextUnit=nextUnitInfo.getString("UnitId");
										nextUnitName=nextUnitInfo.getString("UnitName");
										nextUnitIsDecimal=nextUnitInfo.getString("IsDecimal");
										nextUnitlowerPrice=nextUnitInfo.getString("LowerPrice");
										isMainUnit = nextUnitInfo.getString("IsMainUnit");
										// The main unit always gets ratio "1". Other units take
										// UnitRatio, which later converts stock and quantities
										// between units.
										nextUnitUnitRatio="1";
										if(!"1".equals(isMainUnit))
											nextUnitUnitRatio=nextUnitInfo.getString("UnitRatio");

			    						// These getString reads come before any write. A missing
			    						// unit field throws before the item changes, but a missing
			    						// price field read after these puts leaves the item
			    						// already switched to the new unit while the selection and
			    						// views keep the old one.
			    						item.put(PARAM_OldSaleUnitName,nextUnitName);
										item.put(PARAM_ProductUnit, nextUnit);
										item.put(PARAM_IsDecimal, nextUnitIsDecimal);
										item.put(PARAM_LowSalePrice, nextUnitlowerPrice);
										item.put(PARAM_UnitRatio, nextUnitUnitRatio);
										String nextPrice = "";
										String nextUnitSelectedPriceId = "1";
										// Picks the new price and its price id. A recent price
										// (NearPrice, id "3") wins. Otherwise the permitted retail
										// price (id "1") or wholesale price (id "2") is used, and
										// client-rank pricing (id "99") overrides both. With no
										// permission and no recent price, nextPrice stays empty.
										if(nextUnitInfo.has("NearPrice")){
											// 如果返回近期售价，使用近期售价
											nextPrice = nextUnitInfo.getString("NearPrice");
											nextUnitSelectedPriceId = "3";
										}else {
											if (MerchandiseSaleSelectListActivity.isSaleType) {
												if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
													nextPrice = nextUnitInfo.getString("SalePrice");
												}
											} else {
												if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)){
													nextPrice = nextUnitInfo.getString("PFPrice");
													nextUnitSelectedPriceId = "2";
												}
											}

											// 按客户级别定价
											if(UserLoginInfo.getInstances().isOpenClientRankPrice() &&
													BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice) &&
													StringUtil.isStringNotEmpty(clientRank) && !clientRank.equals("0")){
												switch(clientRank) {
													case "1":
														nextPrice = nextUnitInfo.get("PFPrice1").toString();
														break;
													case "2":
														nextPrice = nextUnitInfo.getString("PFPrice2");
														break;
													case "3":
														nextPrice = nextUnitInfo.get("PFPrice3").toString();
														break;
													default:
														nextPrice = nextUnitInfo.get(PARAM_PFPrice).toString();
														break;
												}
												nextUnitSelectedPriceId = "99";
											}
										}

										// The reference price is taken regardless of permissions
										// and written back under ProductSalePrice or PFPrice.
										// Later reads, such as the scan intent's SalePrice, then
										// see the new unit's price.
										String refPrice = "";
										if (MerchandiseSaleSelectListActivity.isSaleType) {
											refPrice = nextUnitInfo.getString("SalePrice");
											item.put(PARAM_ProductSalePrice, refPrice);
										} else {
											refPrice = nextUnitInfo.getString("PFPrice");
											item.put(PARAM_PFPrice, refPrice);
										}

										// A single static id for the whole activity, so the most
										// recent unit switch on any row decides it.
										MerchandiseSaleSelectListActivity.selectedPriceId = nextUnitSelectedPriceId;
										// 更新下【已选择商品】原始数据信息
										MerchandiseSaleSelectListActivity.selectedDataList.get(i).put("ProductUnit", nextUnit);
										MerchandiseSaleSelectListActivity.selectedDataList.get(i).put("ProductUnitName", nextUnitName);
										MerchandiseSaleSelectListActivity.selectedDataList.get(i).put("RefPrice", refPrice);
										MerchandiseSaleSelectListActivity.selectedDataList.get(i).put("IsDecimal", nextUnitIsDecimal); // 改变单位时，小数位跟随改变
				    			        m.get("SaleCount").toString();

										TextView unitName_tv = (TextView) rowView.findViewById(R.id.unitName);
										unitName_tv.setText(nextUnitName);

										//参考价
										referPrice.setText(StringUtil.parseMoneyView(refPrice, UserLoginInfo.getInstances().getPriceDecimalDigits()));
										//参考价作为折扣计算的来源单价
										discount.setTag(refPrice);
										price.setText(StringUtil.parseMoneyEdit(nextPrice, BaseActivity.MoneyDecimalDigits));

										// 按新单位更新库存数量显示
										TextView stock = (TextView)rowView.findViewById(R.id.stockCount);
										stock.setText(StringUtil.getMultiUnitCount(nextUnitUnitRatio,BusiUtil.getValueFromMap(item,PARAM_ProductUnitName),
												nextUnitName, BusiUtil.getValueFromMap(item,PARAM_CurStoreCount),
												nextUnitIsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
										// Pushes the unit change with a null count, mode 0, the
										// new ratio, flag true and the new reference price. This
										// is the only call here that passes a ratio and a
										// reference price.
										MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), StringUtil.parseMoneyEdit(nextPrice, BaseActivity.MoneyDecimalDigits),null, nextUnitUnitRatio,0,true, refPrice);

			    						break;
			    					}
			    				}
			    			} catch (JSONException e) {
			    				e.printStackTrace();
			    			}
			    			// Leaves the selection loop after the first entry with this product
			    			// id, whether or not its current unit was found in the unit list.
			    			break;
			    		}
			    	}
				}
			});
		}else if(MerchandiseSaleSelectListActivity.className.equals(
					PurchasedReturnAddActivity.class.getName())){
			// In purchase-return mode the same button opens the picker for purchase prices (Type
			// "3"), with no branch id or order flag. It records the row and position for the same
			// request code 101.
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					//参考进货单价
					Intent intent = new Intent();
			        intent.setAction(WiseActions.PriceSelect_Action);
			        intent.putExtra("Type", "3");//3为进货价
		    		intent.putExtra("ContactName", contactName);
		    		intent.putExtra("ProductUnit", BusiUtil.getValueFromMap(item, PARAM_ProductUnit));
		    		intent.putExtra("ProductId", BusiUtil.getValueFromMap(item, PARAM_ProductId));

		    		int selectCount = MerchandiseSaleSelectListActivity.selectedDataList.size();
		    		for(int i = 0; i< selectCount; i++){
			    		Map<String, Object> m = MerchandiseSaleSelectListActivity.selectedDataList.get(i);
			    		String productId = m.get("ProductId").toString();
			    		if(productId.equals(item.get(PARAM_ProductId).toString())){
							intent.putExtra("SeletcedId", m.get("PriceType").toString());
							intent.putExtra("Price", price.getText().toString());
							break;
			    		}
			    	}
					MerchandiseSaleSelectListActivity.priceEditingView = rowView; // 记录点击的view,供价格选择时，更新用
					MerchandiseSaleSelectListActivity.position = position;// 记录position,供价格选择时，更新用
					selectListActivity.startActivityForResult(intent,101);
				}
			});
		}
        
        LinearLayout layout = (LinearLayout)rowView.findViewById(R.id.list_main);
		// Tapping the row toggles selection. Visibility of the expanded area serves as the
		// selected state. Deselecting removes the product, refreshes the confirm button's kind
		// count and forgets its multi-unit flag.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if(more_info.getVisibility() == View.VISIBLE){
					more_info.setVisibility(View.GONE);
					icon.setImageResource(R.drawable.class_uncheck);
					if (item != null) {

						MerchandiseSaleSelectListActivity.removePerProductFor(item.get(PARAM_ProductId).toString());
						//复选框取消勾选时，底部按钮实时更新种类数量
						int countType = MerchandiseSaleSelectListActivity.selectedDataList != null ? MerchandiseSaleSelectListActivity.selectedDataList.size() : 0;
						//底部确认按钮标题赋值
						MerchandiseSaleSelectListActivity.saveBtn.setText("确认选择(" + countType + "种)");
					}
					MerchandiseSaleSelectListActivity.productHasMoreUnit .remove(item.get(PARAM_ProductId).toString());
				}else{
					if(item != null){
						MerchandiseSaleSelectListActivity.productId = item.get(PARAM_ProductId).toString();
						double ratio = 1;
						if(MerchandiseSaleSelectListActivity.className.equals(
								SaleAddActivity.class.getName())){
							// In sale mode the quantity is checked against stock (check type 1, no
							// serials counted) before selecting. Only the stock-insufficient
							// message blocks the selection. Any other failed check still lets the
							// product be added.
							String required = getItem(position).get(PARAM_SN_MANAGE).toString();

							//多单位（大单位）时按换算比例校验库存
							if(item.containsKey(PARAM_UnitRatio))
								ratio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
							// 校验购买数量
							String checkResult = MerchandiseSaleSelectListActivity.submitDataCheck(item.get(PARAM_ProductId).toString(), position, price.getText().toString(), amount.getText().toString(), 1, rowView, StringUtil.StringToInt(required), item, 0, ratio);
							if(checkResult.equals("库存不足，无法继续销售")){
								AndroidUtil.showToastMessage(selectListActivity, checkResult, Toast.LENGTH_LONG);
								return;
							}
						}
						 // 更新全局数据
                         MerchandiseSaleSelectListActivity.submitDataPerProduct(position,amount.getText().toString(), price.getText().toString(), ratio+"", item);

                        int countType = MerchandiseSaleSelectListActivity.selectedDataList == null ? 0 : MerchandiseSaleSelectListActivity.selectedDataList.size();
                        MerchandiseSaleSelectListActivity.saveBtn.setText("确认选择(" + countType + "种)");

						// 是否需要序列号
						int sn = StringUtil.StringToInt(""+getItem(position).get(PARAM_SN_MANAGE));
						MerchandiseSaleSelectListActivity.position = position;
						// Without serial management, or with serial selection disabled, decimal
						// products get a default quantity: the remaining stock in the current unit
						// when stock is below 1, otherwise 1. The test needs the String "1", so a
						// non-String IsDecimal never matches. Integer products keep their text as
						// it is.
						if(sn == 0 || !snEnabled){
							//商品支持小数时，库存小于1则带出库存，否则为1
							if("1".equals(item.get(PARAM_IsDecimal))){
								//小于1的时候，数量为库存
								if(stockCount>0 && stockCount<1){
									double stockRatio = item.containsKey(PARAM_UnitRatio) ? StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString()) : 1;
									amount.setText(StringUtil.getCountByUnit(stockCount/stockRatio, isDec, UserLoginInfo.getInstances().getCountDecimalDigits()));
								}else {
									amount.setText(StringUtil.getCountByUnit(1.0, isDec, UserLoginInfo.getInstances().getCountDecimalDigits()));
								}
							}
						}else{
							// Serial-managed products with in/out stocking off open the serial
							// picker in return mode, passing serials already chosen for this
							// product and for others so they can be told apart. In sale mode the
							// quantity is zeroed and a toast asks the user to pick serials.
							if(BaseActivity.IsOpenIO == 0 && MerchandiseSaleSelectListActivity.className.equals(
									PurchasedReturnAddActivity.class.getName())){
								Intent intent = new Intent();
								intent.setAction(WiseActions.SelectSn_Action);
								intent.putExtra("CurStoreCount", item.get(PARAM_CurStoreCount)+"");
								intent.putExtra("ProductId", item.get(PARAM_ProductId)+"");
								intent.putExtra("classType", "addSale");
								intent.putExtra("WarehouseId", warehouseId);
								// 回传已经选择的sn
								JSONArray sns = MerchandiseSaleSelectListActivity.getCurSelectedProductSn();

								if(sns != null) {
									intent.putExtra("SNList", sns.toString());
								}

								String productId = item.get(PARAM_ProductId).toString();
								JSONArray otherSn = SaleAddActivity.filterSn(productId,sns);
								if(otherSn != null) {
									intent.putExtra("OtherSelectedSn", otherSn.toString());
									LogUtil.e("OtherSelectedSn",otherSn.toString());
								}

								MerchandiseSaleSelectListActivity.editingView = rowView; // 记录点击的view,供选择序列号后，更新用

								selectListActivity.startActivityForResult(intent,1);
							}else if(BaseActivity.IsOpenIO == 0
									&& MerchandiseSaleSelectListActivity.className.equals(
											SaleAddActivity.class.getName())){
								amount.setText("0");

								AndroidUtil.showToastMessage(selectListActivity, "请选择商品序列号",Toast.LENGTH_LONG);
							}

						}
					}
					// The row is expanded and checked even when no product check ran. In sale mode
					// a lookup then asks for the customer's recent price and unit for this
					// position, using "0" for sale type and "1" for wholesale.
					more_info.setVisibility(View.VISIBLE);
		        	icon.setImageResource(R.drawable.class_check);
					if(selectListActivity.className.equals(SaleAddActivity.class.getName())){
						try {
							MerchandiseSaleSelectListActivity.saleAndStorageBusiness.queryProductNearPriceAndUnitByClient("1",position,BusiUtil.getValueFromMap(item, PARAM_ProductId), contactName,
									MerchandiseSaleSelectListActivity.isSaleType ? "0" :"1", MerchandiseSaleSelectListActivity.branchId);//最近售价
						} catch (JSONException e) {
							e.printStackTrace();
						}//更新商品价格和计量单位
					}
				}
			}
		});
        
        // Decides which quantity controls appear. With serial selection off, both serial controls
        // are hidden. With it on, SNManage 0 shows the plus/minus stepper, and SNManage 1 with
        // in/out stocking off shows the pick button (plus the scan area in sale mode) and locks
        // the typed quantity. Every other case falls back to the stepper.
        final Button shortBtn=(Button)rowView.findViewById(R.id.short_btn);
        Button plusBtn=(Button)rowView.findViewById(R.id.plus_btn);
		Button addSN=(Button)rowView.findViewById(R.id.must_add_sn_btn);
		LinearLayout code_ll = (LinearLayout)rowView.findViewById(R.id.ll_code_btn);
		addSN.setText("选择序列号");
		if(!snEnabled){
			addSN.setVisibility(View.GONE);
			code_ll.setVisibility(View.GONE);
		}else{
			int sn = StringUtil.StringToInt(""+item.get(PARAM_SN_MANAGE));
			if(sn == 0) {
				addSN.setVisibility(View.GONE);
				code_ll.setVisibility(View.GONE);
				shortBtn.setVisibility(View.VISIBLE);
				amount.setFocusable(true);
				plusBtn.setVisibility(View.VISIBLE);
			}else if(sn==1 && BaseActivity.IsOpenIO == 0
					&& MerchandiseSaleSelectListActivity.className.equals(
					PurchasedReturnAddActivity.class.getName())) {
				addSN.setVisibility(View.VISIBLE);
				code_ll.setVisibility(View.GONE);
				amount.setFocusable(false);
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
			}else if(sn==1 && BaseActivity.IsOpenIO == 0
					&& MerchandiseSaleSelectListActivity.className.equals(
					SaleAddActivity.class.getName())) {
				addSN.setVisibility(View.VISIBLE);
				code_ll.setVisibility(View.VISIBLE);
				amount.setFocusable(false);
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
			}else {
				addSN.setVisibility(View.GONE);
				code_ll.setVisibility(View.GONE);
				shortBtn.setVisibility(View.VISIBLE);
				amount.setFocusable(true);
				plusBtn.setVisibility(View.VISIBLE);
			}
			// Records product, position and typed quantity in activity statics before opening the
			// serial list (request 1), so that list's result can be matched to this row.
			addSN.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					String productId = item.get(PARAM_ProductId).toString();
					MerchandiseSaleSelectListActivity.productId = productId;
					MerchandiseSaleSelectListActivity.position = position;
					MerchandiseSaleSelectListActivity.buyCount = amount.getText().toString();
					Intent intent =new Intent(selectListActivity, SNSelectListActivity.class);
					// 回传已经选择的sn
					JSONArray sns = MerchandiseSaleSelectListActivity.getCurSelectedProductSn();
					if(sns != null)
						intent.putExtra("SNList", sns.toString());

					JSONArray otherSn = SaleAddActivity.filterSn(productId, sns);
					if(otherSn != null) {
						intent.putExtra("OtherSelectedSn", otherSn.toString());
						LogUtil.e("OtherSelectedSn",otherSn.toString());
					}

					intent.putExtra("ProductId", productId);
					intent.putExtra("classType","addSale");
					intent.putExtra("WarehouseId",warehouseId);
					

					MerchandiseSaleSelectListActivity.editingView = rowView; // 记录点击的view,供选择序列号后，更新用

					selectListActivity.startActivityForResult(intent,1);
				}
			});
			// Opens continuous scanning of serial numbers. The whole item map goes along as JSON,
			// plus the retail or wholesale price according to isSaleType, the warehouse, and the
			// serials already chosen here and elsewhere.
			code_ll.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					String productId = item.get(PARAM_ProductId).toString();
					JSONObject productObj = new JSONObject(item);
					MerchandiseSaleSelectListActivity.productId = productId;
					MerchandiseSaleSelectListActivity.position = position;
					MerchandiseSaleSelectListActivity.buyCount = amount.getText().toString();
					Intent intent = new Intent(WiseActions.SaleAddandIOoutScanSNCapture_Action);
					intent.putExtra("ScanHint","请扫描商品 条形码/商品编号");
					intent.putExtra("ClassType","addSale");
					// 回传已经选择的sn
					JSONArray sns = MerchandiseSaleSelectListActivity.getCurSelectedProductSn();
					if(sns != null) {
						intent.putExtra("SNList",sns.toString());
					}

					JSONArray otherSn = SaleAddActivity.filterSn(productId,sns);
					if(otherSn != null) {
						intent.putExtra("OtherSelectedSn", otherSn.toString());
						LogUtil.e("OtherSelectedSn",otherSn.toString());
					}

					//传一个ProductJSONObj对象
					intent.putExtra("ProductObj",productObj.toString());
					intent.putExtra("ProductId",productId);
					intent.putExtra("SalePrice",MerchandiseSaleSelectListActivity.isSaleType ? item.get(PARAM_ProductSalePrice).toString() : item.get(PARAM_PFPrice).toString());
					intent.putExtra("WarehouseId", warehouseId);
					intent.putExtra("IsBusiContinuousScan", true);
					intent.putExtra("IsScanSaleSN", true);

					MerchandiseSaleSelectListActivity.editingView = rowView; // 记录点击的view,供选择序列号后，更新用

					selectListActivity.startActivityForResult(intent,1);
				}
			});
		}
		// A hidden TextView stores "1" or "0" as the minus button's enabled flag. It is refreshed
		// after every quantity change so a click can tell whether decrementing is allowed.
		final TextView canShort = (TextView)rowView.findViewById(R.id.can_short);
		boolean canBeClick = updateShortButton(amount, shortBtn);
		canShort.setText(canBeClick ? "1":"0");
        
        // Decrements only while the flag is "1" and the value is above 1. The reduced quantity is
        // checked first, counting serials already attached. For example, "2.5" becomes "1.5"
        // (formatted) and "3" becomes "2". Non-numeric text throws, and the catch then zeros the
        // field.
        shortBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if("1".equals(canShort.getText().toString())){
					String s = amount.getText().toString();
					try{
						if(StringUtil.isStringEmpty(s)){
							amount.setText("0");
						}else if(StringUtil.strToDouble(s)>1){
                            if(item != null) {
								String required = getItem(position).get(PARAM_SN_MANAGE).toString();
								int snCount = 0;
								if(getItem(position).containsKey("SNList")) {
									JSONArray snList = (JSONArray) getItem(position).get("SNList");
									if (snList != null)
										snCount = snList.length();
								}

								//多单位（大单位）时按换算比例校验库存
								double ratio = 1;
								if(item.containsKey(PARAM_UnitRatio))
									ratio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
								String purcount = s.indexOf(".")>-1 ? StringUtil.doubleToStringForCount(Double.parseDouble(s)-1, UserLoginInfo.getInstances().getCountDecimalDigits()) : StringUtil.StringToInt(s) - 1 +"";
								String purprice = price.getText().toString();
								// 校验购买数量
								String checkResult = MerchandiseSaleSelectListActivity.submitDataCheck(item.get(PARAM_ProductId).toString(), position, purprice, purcount, 1, rowView, StringUtil.StringToInt(required), item, snCount,ratio);
								if(checkResult.equals("true")){
                                    amount.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                                    if(s.indexOf(".")>-1){
                                        amount.setText(StringUtil.doubleToStringForCount(Double.parseDouble(s)-1, UserLoginInfo.getInstances().getCountDecimalDigits()));
                                    }else{
                                        int amount1 = Integer.parseInt(s)-1;
                                        amount.setText(amount1+"");
                                    }
								}else{
									AndroidUtil.showToastMessage(selectListActivity, checkResult, Toast.LENGTH_LONG);
								}
							}
						}
                        // 更新全局数据
                        MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(),amount.getText().toString(),"",1,false,"");
					}catch (Exception e){
						amount.setText("0");
						// 更新全局数据
						MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(),amount.getText().toString(),"",1,false,"");
					}
					boolean canBeClick = updateShortButton(amount, shortBtn);
					canShort.setText(canBeClick ? "1":"0");

				}
			}
		});

		// Increments after the same quantity check used by the minus button, so a rejected value
		// never appears in the field. "4" becomes "5" and "0.5" becomes "1.5". An empty field
		// becomes "0" and is not incremented.
		plusBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
					VdsAgent.onClick(this, v);
					String s = amount.getText().toString();
					try{
						if(StringUtil.isStringEmpty(s)){
							amount.setText("0");
						}else{
							if(item != null){
								String required = getItem(position).get(PARAM_SN_MANAGE).toString();
								int snCount = 0;
								if(getItem(position).containsKey("SNList")) {
									JSONArray snList = (JSONArray) getItem(position).get("SNList");
									if (snList != null)
										snCount = snList.length();
								}

								//多单位（大单位）时按换算比例校验库存
								double ratio = 1;
								if(item.containsKey(PARAM_UnitRatio))
									ratio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
								String purcount = s.indexOf(".")>-1 ? StringUtil.doubleToStringForCount(Double.parseDouble(s)+1, UserLoginInfo.getInstances().getCountDecimalDigits()) : StringUtil.StringToInt(s) + 1 +"";
								String purprice = price.getText().toString();
								// 校验购买数量
								String checkResult = MerchandiseSaleSelectListActivity.submitDataCheck(item.get(PARAM_ProductId).toString(), position, purprice, purcount, 1, rowView, StringUtil.StringToInt(required), item, snCount,ratio);
								if(checkResult.equals("true")){
                                    amount.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                                    if(s.indexOf(".")>-1){
                                        amount.setText(StringUtil.doubleToStringForCount(Double.parseDouble(s)+1, UserLoginInfo.getInstances().getCountDecimalDigits()));
                                    }else{
                                        int amount1 = Integer.parseInt(s)+1;
                                        amount.setText(amount1+"");
                                    }
                                }else{
                                    AndroidUtil.showToastMessage(selectListActivity, checkResult, Toast.LENGTH_LONG);
                                }
							}
						}
                        // 更新全局数据
                        MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(),amount.getText().toString(),"",1,false,"");
					}catch (Exception e){
						amount.setText("0");
						// 更新全局数据
						MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(),amount.getText().toString(),"",1,false,"");
					}

					boolean canBeClick = updateShortButton(amount, shortBtn);
					canShort.setText(canBeClick ? "1":"0");
			}
		});
		
		// The unit name is read once while the row is built, so the whole-unit warning names the
		// unit shown at that moment.
		final String unitName = ((TextView) rowView.findViewById(R.id.unitName)).getText().toString();

		// Runs on every quantity edit. For non-decimal units a typed dot reverts the text to its
		// value before the change, or clears a lone ".". Decimal units are cut to the configured
		// decimal count. Because setText re-enters this watcher, each correction is checked again.
		// Invalid numbers become a red "0", while valid ones are pushed and update the minus flag.
		TextWatcher tx = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if(amount.getText().toString().contains(".")){
					if("0".equals(isDecimal)){ //不支持小数
						AndroidUtil.showToastMessage(BaseActivity.baseAct, "单位为 "+unitName+" 时，商品数量不能为小数", Toast.LENGTH_SHORT);
						int len = amount.getText().toString().length();
						if(len>1){
							amount.setText(StringUtil.formatCount(lastString, UserLoginInfo.getInstances().getCountDecimalDigits()));
						}else{
							amount.setText("");
						}

						len = amount.getText().length();
						if (len > 0) {
							Selection.setSelection(amount.getText(), len);
						}
					}else{
						String amountVal = amount.getText().toString();
						boolean flag = StringUtil.isCountDecimalDigitsOverSetting(amountVal, UserLoginInfo.getInstances().getCountDecimalDigits());
						if(flag){
							//数量超过设置小数点位数
							selectListActivity.alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							amount.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(amountVal, UserLoginInfo.getInstances().getCountDecimalDigits()));
							//将EditText中的光标移动到最后
							int position = amount.getText().toString().length();
							Selection.setSelection(amount.getText(), position);
						}
					}
				}

				String amountVal = amount.getText().toString();
				boolean correct = StringUtil.isStringNotEmpty(amountVal) ? StringUtil.isInputNumberAllowZeroTwoDecimal(amountVal):true;
				if(!correct){
					amount.setText("0");
					amount.setTextColor(selectListActivity.getResources().getColor(R.color.red));
					AndroidUtil.showToastMessage(selectListActivity, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
					int position = amount.getText().toString().length();
					Selection.setSelection(amount.getText(), position);
					// 更新全局数据
					MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(),amount.getText().toString(),"",1,false,"");
				}else{
					amount.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
                    // 更新全局数据
                    MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(),amount.getText().toString(),"",1,false,"");
					boolean canBeClick = updateShortButton(amount, shortBtn);
					canShort.setText(canBeClick ? "1":"0");
				}
			}
			
			// Filled by beforeTextChanged with the text as it was before each edit. The decimal
			// check restores it when a dot is rejected.
			String lastString = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				lastString = s.toString();
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		 };//TextWatch
        amount.addTextChangedListener(tx);

		// When the quantity field loses focus, a non-zero value is checked with type 1. A
		// serial-count error arrives as "message:count" and the count replaces the quantity, for
		// example "...:3" gives "3". A stock shortfall puts the stock converted by ratio into the
		// field, for example 24 / 12 gives "2.0". Every outcome is pushed back.
		amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!v.hasFocus()){
					if((item != null) && (getCount() != 0)){
						if(!amount.getText().toString().equals("0")){
							String required = getItem(position).get(PARAM_SN_MANAGE).toString();
							int snCount = 0;
							if(getItem(position).containsKey("SNList")) {
								JSONArray snList = (JSONArray) getItem(position).get("SNList");
								if (snList != null)
									snCount = snList.length();
							}

							//多单位（大单位）时按换算比例校验库存
							double ratio = 1;
							if(item.containsKey(PARAM_UnitRatio))
								ratio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
							// 校验购买数量
							String checkResult = MerchandiseSaleSelectListActivity.submitDataCheck(item.get(PARAM_ProductId).toString(), position, price.getText().toString(), amount.getText().toString(), 1, rowView, StringUtil.StringToInt(required), item, snCount,ratio);
							if (checkResult.equals("true")) {
								amount.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
								// 更新全局数据
								MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 1, false, "");
							} else {
								// 序列号数量超过商品数量时，提示并改为返回的数量
								if (checkResult.contains("序列号数量不能超过商品数量")) {
									String[] msg = checkResult.split(":");
									checkResult = msg[0];
									String realCount = msg[1];
									amount.setText(realCount);
								} else if (checkResult.equals("库存不足，无法继续销售")) {
									String curStoreCount = StringUtil.objectToDoubleString(item.get(PARAM_CurStoreCount));
									if (1 != ratio)
										amount.setText(Double.parseDouble(curStoreCount) / ratio + "");
									else
										amount.setText(curStoreCount);
								} else
									amount.setTextColor(selectListActivity.getResources().getColor(R.color.red));
								AndroidUtil.showToastMessage(selectListActivity, checkResult, Toast.LENGTH_LONG);
								amount.setTextColor(selectListActivity.getResources().getColor(R.color.red));
								// 更新全局数据
								MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 1, false, "");
							}
						}else if(!v.hasFocus() && amount.getText().toString().equals("0")){
							MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 1, false, "");
						}
					}//item != null
				}
			}
		});


		// Checks a price only after it has changed and the field lost focus. A price below the
		// minimum sale price is kept after an alert. Any other failure resets the price to a red
		// "0". A price of "0" is pushed without a check.
		price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(priceChanged && !hasFocus){
					if((item != null) && (getCount() != 0)){
						priceChanged = false;
						if(!price.getText().toString().equals("0")) {
							String required = getItem(position).get(PARAM_SN_MANAGE).toString();
							int snCount = 0;
							if(getItem(position).containsKey("SNList")) {
								JSONArray snList = (JSONArray) getItem(position).get("SNList");
								if (snList != null)
									snCount = snList.length();
							}

							//多单位（大单位）时按换算比例校验库存
							double ratio = 1;
							if(item.containsKey(PARAM_UnitRatio))
								ratio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
							// 校验单价
							String checkResult = MerchandiseSaleSelectListActivity.submitDataCheck(item.get(PARAM_ProductId).toString(), position, price.getText().toString(), amount.getText().toString(), 0, rowView, StringUtil.StringToInt(required), item, snCount,ratio);
							if (checkResult.equals("true")) {
								price.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
								// 更新全局数据
								MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 0, false, "");
							} else {
								if ("当前售价低于最低销售价".equals(checkResult)) {
									MerchandiseSaleSelectListActivity.showAlert();

									price.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
									// 更新全局数据
									MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 0, false, "");
								} else {
									price.setText("0");
									price.setTextColor(selectListActivity.getResources().getColor(R.color.red));
									AndroidUtil.showToastMessage(selectListActivity, checkResult, Toast.LENGTH_LONG);
									// 更新全局数据
									MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 0, false, "");
								}
							}
						}else if(!v.hasFocus() && price.getText().toString().equals("0")){
							MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 0, false, "");
						}
					}
				}
			}
        });

        // On each price edit, the full price check runs first when the activity's
        // isCheckForPriceChange is 1. The format check follows and restores the last valid text on
        // failure. Valid text is cut to MoneyDecimalDigits, for example "3.14159" becomes "3.14"
        // with 2 digits, and the cursor moves to the end.
        tx = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(MerchandiseSaleSelectListActivity.isCheckForPriceChange==1){
					// 价格变化时与最低销售价比较并提示
					String required = getItem(position).get(PARAM_SN_MANAGE).toString();
					int snCount = 0;
					if(getItem(position).containsKey("SNList")) {
						JSONArray snList = (JSONArray) getItem(position).get("SNList");
						if (snList != null)
							snCount = snList.length();
					}

					//多单位（大单位）时按换算比例校验库存
					double ratio = 1;
					if(item.containsKey(PARAM_UnitRatio))
						ratio = StringUtil.strToDouble(item.get(PARAM_UnitRatio).toString());
					// 校验单价
					String checkResult = MerchandiseSaleSelectListActivity.submitDataCheck(item.get(PARAM_ProductId).toString(), position, price.getText().toString(), amount.getText().toString(), 0, rowView, StringUtil.StringToInt(required), item, snCount,ratio);
					if (checkResult.equals("true")) {
						price.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
						// 更新全局数据
						MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 0, false, "");
					} else {
						if ("当前售价低于最低销售价".equals(checkResult)) {
							MerchandiseSaleSelectListActivity.showAlert();

							price.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
							// 更新全局数据
							MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 0, false, "");
						} else {
							price.setText("0");
							price.setTextColor(selectListActivity.getResources().getColor(R.color.red));
							AndroidUtil.showToastMessage(selectListActivity, checkResult, Toast.LENGTH_LONG);
							// 更新全局数据
							MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(), amount.getText().toString(), "", 0, false, "");
						}
					}
				}
				String priceVal = price.getText().toString();
				LogUtil.e("MerchandiseSaleSelectListAdapter" , priceVal);
				 boolean correct = StringUtil.isStringNotEmpty(priceVal)? StringUtil.isInputNumberAllowZero(priceVal):true;
                 if(!correct){
                	 price.setTextColor(selectListActivity.getResources().getColor(R.color.red));
                     price.setText(lastString);
                     AndroidUtil.showToastMessage(selectListActivity, "请输入正确的单价，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
					 int position = price.getText().toString().length();
                     Selection.setSelection(price.getText(), position);
					// 更新全局数据
					MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(),amount.getText().toString(),"",0,false,"");
				 }else{
				 	price.setTextColor(selectListActivity.getResources().getColor(R.color.detail_content));
					 if(price.getText().toString().indexOf(".")>-1){
						 String pvs = price.getText().toString();
						 if(pvs.length()-pvs.indexOf(".")-1>BaseActivity.MoneyDecimalDigits){
							 pvs = pvs.substring(0, pvs.indexOf(".")+1+BaseActivity.MoneyDecimalDigits);
							 price.setText(pvs);

						 }
					}

					if(price.getText().toString().indexOf(".")>-1){	// 小数位超过设置时截断后，光标移到末尾
						int len = price.getText().length();
						if (len > 0) {
							Selection.setSelection(price.getText(), len);
						}
					}
					if((item != null) && (getCount() != 0)){
						// 更新全局数据
						MerchandiseSaleSelectListActivity.updatePerProductFor(item.get(PARAM_ProductId).toString(), price.getText().toString(),amount.getText().toString(),"",0,false,"");
					}
					lastString = price.getText().toString();
				}
			}
			
			// Updated only after input passes the format check, so a rejected edit falls back to
			// the last price that passed, starting from empty.
			String lastString = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {


			}
			
			@Override
			public void afterTextChanged(Editable s) {
				priceChanged = true;
			}
		 };//TextWatch
		
			// The price watcher is attached only after every prefill above, so filling the row
			// does not push updates or set priceChanged. Only the discount watchers see those
			// setText calls.
			price.addTextChangedListener(tx);
		
		// A one-time flag: the quantity is drawn red on this render and the flag is cleared, so
		// the next render shows the normal colour unless it is set again.
		if(item.containsKey("AmountIsRed") && (Boolean)item.get("AmountIsRed")){
			amount.setTextColor(selectListActivity.getResources().getColor(R.color.red));
			item.put("AmountIsRed", false);
		}
		
		return rowView;
	}
	
	/** 更新减少按钮 是否可用 */
	private boolean updateShortButton(EditText amount, Button shortBtn){
		boolean canBeClick = true;
		if(StringUtil.strToDouble(amount.getText().toString())<=1){
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			canBeClick = false;
		}else{
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}
		
		return canBeClick;
	}

	/**
	 * The click listeners read this field when clicked, so a new warehouse also reaches rows that
	 * are already built.
	 */
	public void setWarehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
	}

	/**
	 * Shared by every row. They stop the discount and price watchers from feeding each other
	 * endlessly: each is set while its own watcher writes the other field and cleared in
	 * afterTextChanged.
	 */
	private boolean discountSyncing = false;
	private boolean priceSyncing = false;

	/**
	 * 初始化折扣输入框和联动逻辑
	 */
	private void setupDiscountWatchers(View rowView, final EditText discount, final EditText price,
			final String productId, final String defaultRate) {
		rowView.findViewById(R.id.include_discount).setVisibility(View.VISIBLE);
		((TextView)rowView.findViewById(R.id.tv_price_label)).setText("折后单价(元)");

		// 设置默认折扣
		discount.setText(defaultRate);
		// 折扣输入框监听
		discount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			String lastText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String discountStr = s.toString(); // 折扣
				// 校验折扣输入
				boolean correct = ProductUtils.validateAndAmendDiscountRate(discount, discountStr, lastText);
				if(correct) {
					// 更新折后单价=价格*折扣/100
					final String sourcePrice = (String) discount.getTag();
					// With a zero source price no discounted price can be derived, so only the
					// rate is recorded through updateDiscountDate.
					if(StringUtil.strToDouble(sourcePrice) == 0) {
						selectListActivity.updateDiscountDate(productId, discountStr);
					}else {
						if(!discountSyncing) {
							discountSyncing = true;
							if(StringUtil.isStringNotEmpty(discountStr)) {
								// Discounted price = rate × source / 100, rounded to the price
								// decimal setting. For example, rate 85 and source 20 give 17.00
								// with 2 digits. The price field is written only when it lacks
								// focus and is not already syncing, so the user's own typing there
								// is never overwritten.
								String priceStr = DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(discountStr, sourcePrice), 100.0),
										UserLoginInfo.getInstances().getPriceDecimalDigits());
								if(selectListActivity.getWindow().getCurrentFocus() != price && !priceSyncing) {
									// 若当前折后单价不是焦点，则更新其值
									price.setText(priceStr);
								}
							} else {
								// 若为空则默认展示0
								price.setText(DoubleUtil.getPriceStr(0.0,UserLoginInfo.getInstances().getPriceDecimalDigits()));
							}
						}
						lastText = discountStr;
						selectListActivity.updateDiscountDate(productId, discountStr);
					}
				}
			}
			
			@Override
            public void afterTextChanged(Editable s) {
				discountSyncing = false;
            }
		});

		// 折后单价输入框监听
		price.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			String lastText = "";

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Works backwards from the discounted price: rate = 100 × price / source. For
				// example, 17 against a source of 20 gives 85. Nothing happens when the source is
				// zero, which avoids dividing by it.
				String newData = s.toString(); // 折后单价
				// 折扣=折后单价/参考价*100
				final String sourcePrice = (String)discount.getTag();
				if(StringUtil.strToDouble(sourcePrice) != 0) {
					if(!priceSyncing) {
						priceSyncing = true;
						// 避免两个输入框互相赋值造成循环
						if(StringUtil.isStringNotEmpty(newData)) {
							String discountStr = StringUtil.doubleToString(DoubleUtil.mul(100.0, DoubleUtil.div(newData, sourcePrice)));
							// The discount field is left alone while it has focus or while a
							// discount edit is writing the price. This breaks the loop in which
							// each field would rewrite the other.
							if(selectListActivity.getWindow().getCurrentFocus() != discount && !discountSyncing) {
								discount.setText(discountStr);
							}
						}
					}
					lastText = newData;
				}
			}
			
			@Override
            public void afterTextChanged(Editable s) {
				// Clearing the flag here, after the edit is complete, lets the next independent
				// price edit sync the discount again.
				priceSyncing = false;
			}
        });
	}
}
