/*
 * Renders one inventory query result per row in a fresh view: product title, retail and cost
 * prices, a stock figure, photo, disabled marker and serial-number icon. Which parts appear
 * depends on shared state read on every call. That state covers price permissions from BusiUtil,
 * picture hiding, stock mode flags on BaseActivity, UserLoginInfo and LoginActivity, and the SN
 * switch. The image loader is created once per adapter. Any exception is printed and the row is
 * returned as bound up to that point.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import java.util.List;
import java.util.Map;

public class InventoryqueryListDataAdapter extends ArrayAdapter<Map<String,Object>>{
	
	public static String PARAM_ProductCode = "ProductCode";//商品编号，String
	public static String PARAM_ProductId = "ProductId";//商品ID，long
	public static String PARAM_ProductName = "ProductName";//商品名称，String
	public static String PARAM_ProductUnit = "ProductUnit";//单位ID，long
	public static String PARAM_ProductUnitName = "ProductUnitName";//单位名称，String
	public static String PARAM_CurStoreCount = "CurStoreCount";//当前库存，Float，五位小数
	public static String PARAM_CurStoreCountShow = "CurStoreCountShow";//当前库存（0收尾），String
	public static String PARAM_HighStockCount = "HighStockCount";//最高库存，Float，五位小数
	public static String PARAM_LowStockCount = "LowStockCount";//最低库存，Float，五位小数
	public static String PARAM_ProductCostPrice = "ProductCostPrice";//商品进货价，Float，两位小数
	public static String PARAM_ProductSalePrice = "ProductSalePrice";//商品零售价，Float，两位小数
	public static String PARAM_IsDecimal = "IsDecimal";//是否小数管理 1是小数 0非小数
	public static String PARAM_ProductForm = "ProductForm";//商品规格
	public static String PARAM_ClassName = "ClassName";//仓库
	public static String PARAM_StoreWarnning = "StoreWarnning";//库存预警 0：无预警，1：库存预警，2：辅助单位库存预警，3：超过最高库存预警
	public static String PARAM_PropertyList = "PropertyList";//商品属性
	public static String PARAM_ProductState = "ProductState";// 商品状态 0已停用，1正常，2已删除
	public static String PARAM_ProductImg = "ProductImg";// 图片URL
	public static String PARAM_SNManage = "SNManage";//是否启用序列号管理 1启用 0不启用
	public static String PARAM_StockCount = "StockCount";//库存数量
	public static String PARAM_AvailableStockCount = "AvailableStockCount";//可用库存
	public static String PARAM_BarCode = "BarCode";//商品编码
	Activity activity = null;
	
	AsyncImageLoader imageLoader = null;
	public InventoryqueryListDataAdapter(Activity context,List<Map<String,Object>> jsonData)
	{
		super(context,0,jsonData);
		this.activity = context;
		// The loader's flag is fixed at construction, so a later change of isHidePicture affects
		// the container visibility below but not the loader.
		if(BaseActivity.isHidePicture)
			imageLoader = new AsyncImageLoader(context,true);
		else
			imageLoader = new AsyncImageLoader(context,false);
	}
	
	/**
	 * convertView is never reused; each call inflates a new row, and null is returned if inflation
	 * throws.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		
		try{
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			itemView = inflater.inflate(R.layout.inventory_list_item, null);
			Map<String,Object> map = getItem(position);
			
			TextView tvProductName = (TextView)itemView.findViewById(R.id.product_name);
			String productForm = BusiUtil.getValueFromMap(map, PARAM_ProductForm);
			
			String propertyStr = BusiUtil.getValueFromMap(map, PARAM_PropertyList);
			propertyStr = BusiUtil.formatPropertyList(propertyStr);

			// For product type 2 properties are dropped, so the title is just name and form; e.g.
			// "Pen" with form "Blue" reads "Pen/Blue".
			if(BusiUtil.getProductType() == 2) propertyStr = "";
			tvProductName.setText(StringUtil.replaceNullStr(map.get(PARAM_ProductName).toString())+
					(StringUtil.isStringEmpty(productForm)?"":("/"+productForm)) +
					   (StringUtil.isStringEmpty(propertyStr)?"":("/"+propertyStr)));
			
			TextView referPriceLabel = (TextView) itemView.findViewById(R.id.refer_price_label);
			//零售价
			TextView referPrice = (TextView) itemView.findViewById(R.id.refer_price);
			// Retail price and its label show only with the retail-price permission; the amount is
			// formatted with BaseActivity.MoneyDecimalDigits.
			if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
				referPrice.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(map, PARAM_ProductSalePrice),BaseActivity.MoneyDecimalDigits));
				referPrice.setVisibility(View.VISIBLE);
				referPriceLabel.setVisibility(View.VISIBLE);
			}else{
				referPrice.setVisibility(View.GONE);
				referPriceLabel.setVisibility(View.GONE);
			}
			
			TextView buyPrice = (TextView) itemView.findViewById(R.id.buy_price);
			if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)){
				itemView.findViewById(R.id.buy_price_ll).setVisibility(View.VISIBLE);
				// Cost price is read by string concatenation rather than getValueFromMap, so a
				// missing key is passed on as "null".
				buyPrice.setText(StringUtil.parseMoneySplitView("" + map.get(PARAM_ProductCostPrice),BaseActivity.MoneyDecimalDigits));
			}else{
				itemView.findViewById(R.id.buy_price_ll).setVisibility(View.GONE);
			}
			
			TextView stock = (TextView)itemView.findViewById(R.id.stock);
			TextView stock_label= (TextView)itemView.findViewById(R.id.stock_label);
			// Total stock is shown when IO is 0, multi-warehouse is off and
			// LoginActivity.IsCanEditData is true, or whenever the product type is 2; every other
			// case shows available stock. E.g. IO 0, single warehouse and editable data give the
			// stock count label, while IO 1 gives available stock.
			if((BaseActivity.IsOpenIO == 0 &&
					(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && LoginActivity.IsCanEditData)) || BusiUtil.getProductType() == 2){
				stock.setText(StringUtil.getCountByUnit(BusiUtil.getValueFromMap(map, PARAM_StockCount), BusiUtil.getValueFromMap(map, PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits())+BusiUtil.getValueFromMap(map, PARAM_ProductUnitName));
				stock_label.setText("库存数量：");
			}else{
				stock.setText(StringUtil.getCountByUnit(BusiUtil.getValueFromMap(map, PARAM_AvailableStockCount), BusiUtil.getValueFromMap(map, PARAM_IsDecimal), UserLoginInfo.getInstances().getCountDecimalDigits())+BusiUtil.getValueFromMap(map, PARAM_ProductUnitName));
				stock_label.setText("可用库存：");
			}
			
			// Hiding pictures removes the whole image container, so neither the click handler nor
			// the load is set up.
			if(BaseActivity.isHidePicture){
				itemView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
			}else{
				itemView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
				ImageView productImageView = (ImageView)itemView.findViewById(R.id.product_image);
				final String productImg = BusiUtil.getValueFromMap(map, PARAM_ProductImg);
				// The URL is captured when the row is bound; a tap hands it to showProductImage
				// even when it is empty and no photo was loaded.
				productImageView.setOnClickListener(new View.OnClickListener(){
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						BaseActivity.baseAct.showProductImage(productImg);
					}
				});
				
				if(StringUtil.isStringNotEmpty(productImg)){
					imageLoader.loadDrawableByPicasso(productImageView, productImg,R.drawable.no_photo);
				}
			}
			
			// A missing or non-numeric state throws NumberFormatException here, which the catch
			// prints, leaving the colours and serial icon unset.
			int status = Integer.parseInt(map.get(PARAM_ProductState)+"");
			// Only state 0 greys the texts and shows the disabled image; any other state,
			// including 2, gets normal colours, and the disabled image goes INVISIBLE so it still
			// holds its space.
			if(status==0){//商品状态 0已停用，1正常，2已删除
				itemView.findViewById(R.id.disable_img).setVisibility(View.VISIBLE);
				referPriceLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				referPrice.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				tvProductName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stock_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stock.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			}else{
				itemView.findViewById(R.id.disable_img).setVisibility(View.INVISIBLE);
				tvProductName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				referPriceLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				referPrice.setTextColor(activity.getResources().getColor(R.color.green));
				stock.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				stock_label.setTextColor(activity.getResources().getColor(R.color.text_color_three));
			}
			
			int SNManage = StringUtil.StringToInt(map.get(PARAM_SNManage).toString());
			ImageView sn_icon = (ImageView)itemView.findViewById(R.id.sn_icon);
			// Only an SNManage of exactly 1 shows the icon, and only when BaseActivity.isOpenSn is
			// on; 0 or any other number hides it.
			if(BaseActivity.isOpenSn && 1 == SNManage){//启用序列号后，序列号管理的商品显示icon
				sn_icon.setVisibility(View.VISIBLE);
			}else{
				sn_icon.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return itemView;
	}
}
