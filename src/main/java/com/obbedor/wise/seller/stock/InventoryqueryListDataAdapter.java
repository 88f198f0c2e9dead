/*
 * Builds one row of a product stock list from a row map, filling a fresh layout with the product
 * name plus its form and properties, prices gated by permissions, a stock figure, an optional
 * image, a disabled marker and a serial-number icon. Which parts show, and which stock field is
 * read, depends on static flags held by BaseActivity, LoginActivity, UserLoginInfo and BusiUtil at
 * the time each row is bound. An exception while binding is printed, and the partly filled view,
 * or null, is returned.
 */
package com.obbedor.wise.seller.stock;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class InventoryqueryListDataAdapter extends ArrayAdapter<Map<String, Object>>{

	/**
	 * Keys looked up in each row map passed to the constructor.
	 */
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_ProductId = "ProductId";
	public static String PARAM_BarCode = "BarCode";
	public static String PARAM_ProductCode = "ProductCode";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_ProductSalePrice = "ProductSalePrice";
	public static String PARAM_ProductCostPrice = "ProductCostPrice";
	public static String PARAM_StoreWarnning = "StoreWarnning";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_ProductUnit = "ProductUnit";
	public static String PARAM_ProductUnitName = "ProductUnitName";
	public static String PARAM_StockCount = "StockCount";
	public static String PARAM_HighStockCount = "HighStockCount";
	public static String PARAM_LowStockCount = "LowStockCount";
	public static String PARAM_PropertyList = "PropertyList";
	public static String PARAM_CurStoreCount = "CurStoreCount";
	public static String PARAM_CurStoreCountShow = "CurStoreCountShow";
	public static String PARAM_AvailableStockCount = "AvailableStockCount";
	public static String PARAM_ProductState = "ProductState";
	public static String PARAM_ProductForm = "ProductForm";
	public static String PARAM_SNManage = "SNManage";
	public static String PARAM_IsDecimal = "IsDecimal";

	Activity activity = null;

    AsyncImageLoader imageLoader = null;

    

	/**
	 * Resource id 0 is passed because getView inflates its own layout. The image loader is built
	 * once per adapter, so it keeps the isHidePicture value read at construction.
	 */
	public InventoryqueryListDataAdapter(Activity activity, List<Map<String, Object>> data) {
		
		super(activity, 0, data); 

		this.activity = activity;

        imageLoader = new AsyncImageLoader(activity, BaseActivity.isHidePicture);
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			
		// Stays null if inflation throws, in which case getView returns null.
		View rowView = null;
		try
		{
			// A new view is inflated on every call and convertView is ignored. The context must be
			// an Activity, or the cast throws.
			rowView = ((Activity) getContext()).getLayoutInflater()
					.inflate(R.layout.inventory_list_item, null);
	
			Map<String,Object> rowData = getItem(position);
	
			TextView tv_ProductName = (TextView) rowView.findViewById(R.id.product_name);
			
			// The form and property list are each appended after a "/" only when non-empty.
			String pForm = BusiUtil.getValueFromMap(rowData, PARAM_ProductForm);
			
			String propertyList = BusiUtil.getValueFromMap(rowData, PARAM_PropertyList);
			propertyList = BusiUtil.formatPropertyList(propertyList);

            // Product type 2 never shows properties.
            if(BusiUtil.getProductType() == 2)
                propertyList = "";

			// A missing ProductName makes toString throw, which skips every later step for this
			// row. Example: name "Tea", form "Box", empty properties gives "Tea/Box".
			tv_ProductName.setText(StringUtil.replaceNullStr(rowData.get(PARAM_ProductName).toString()) + 
								(StringUtil.isStringEmpty(pForm)?"":("/"+pForm))
								+ (StringUtil.isStringEmpty(propertyList)?"":"/"+propertyList));
	
			TextView tv_price =  (TextView) rowView.findViewById(R.id.refer_price_label);
			TextView tv_price_var = (TextView) rowView.findViewById(R.id.refer_price);
			// Sale price and its label appear only with the Perm_LSPrice permission.
			if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
			{
				tv_price_var.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(rowData, PARAM_ProductSalePrice),BaseActivity.MoneyDecimalDigits));	
				tv_price_var.setVisibility(View.VISIBLE);
				tv_price.setVisibility(View.VISIBLE);
			}else{
				tv_price_var.setVisibility(View.GONE);
				tv_price.setVisibility(View.GONE);
			}
			
			TextView tv_buy_price = (TextView) rowView.findViewById(R.id.buy_price);
			if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
			{
				rowView.findViewById(R.id.buy_price_ll).setVisibility(View.VISIBLE);				
				// The cost price is joined with "", so a missing value becomes the text "null"
				// before formatting.
				tv_buy_price.setText(StringUtil.parseMoneySplitView(rowData.get(PARAM_ProductCostPrice)+"",BaseActivity.MoneyDecimalDigits));
			}else{
				rowView.findViewById(R.id.buy_price_ll).setVisibility(View.GONE);
			}
			
			
			TextView tv_stockcount = (TextView) rowView.findViewById(R.id.stock);
			TextView tv_stockcount_label = (TextView) rowView.findViewById(R.id.stock_label);
			// Since && binds tighter than ||, product type 2 alone selects total stock; otherwise
			// total stock needs IsOpenIO 0, multi-warehouse off and IsCanEditData, and every other
			// case shows available stock.
			if((BaseActivity.IsOpenIO == 0 && 
					!(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()))&& LoginActivity.IsCanEditData || BusiUtil.getProductType() == 2)
			{
				tv_stockcount.setText(StringUtil.getCountByUnit(BusiUtil.getValueFromMap(rowData, PARAM_StockCount),
						BusiUtil.getValueFromMap(rowData, PARAM_IsDecimal),
						UserLoginInfo.getInstances().getCountDecimalDigits()) + BusiUtil.getValueFromMap(rowData, PARAM_ProductUnitName));
				
				tv_stockcount_label.setText("库存数量：");
			}else{
				tv_stockcount.setText(StringUtil.getCountByUnit(BusiUtil.getValueFromMap(rowData, PARAM_AvailableStockCount),
						BusiUtil.getValueFromMap(rowData, PARAM_IsDecimal),
						UserLoginInfo.getInstances().getCountDecimalDigits()) + BusiUtil.getValueFromMap(rowData, PARAM_ProductUnitName));
				
				tv_stockcount_label.setText("可用库存：");				
			}
			
			// Unlike the loader, this check reads the current isHidePicture flag on each bind.
			if(BaseActivity.isHidePicture)
			{
				rowView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
			}else{
				rowView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
				ImageView product_image = (ImageView) rowView.findViewById(R.id.product_image);
				
				String imagePath = BusiUtil.getValueFromMap(rowData, "ProductImg");
				
				// The listener is attached even when the path is empty.
				product_image.setOnClickListener(v->previewProductImage(imagePath,v));

                // No load is started for an empty path, leaving the layout's own image; no_photo
                // is passed to the loader as its fallback image.
                if(StringUtil.isStringNotEmpty(imagePath)) {
					imageLoader.loadDrawableByPicasso(product_image, imagePath, R.drawable.no_photo);
                }
			}
			
			// A missing ProductState becomes "null" and parseInt throws, ending the bind. State 0
			// shows the disabled marker and greys name, price and stock; any other value sets the
			// normal colours and hides the marker without freeing its space.
			if(Integer.parseInt(rowData.get(PARAM_ProductState)+"") == 0)
			{
				rowView.findViewById(R.id.disable_img).setVisibility(View.VISIBLE);
				tv_price.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				tv_price_var.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				tv_ProductName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				tv_stockcount_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				tv_stockcount.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			}else{
				rowView.findViewById(R.id.disable_img).setVisibility(View.INVISIBLE);
				tv_ProductName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				tv_price.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				tv_price_var.setTextColor(activity.getResources().getColor(R.color.green));
				tv_stockcount.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				tv_stockcount_label.setTextColor(activity.getResources().getColor(R.color.text_color_three));
			}
			
			// A missing SNManage throws here; the icon shows only when serial numbers are switched
			// on and the value is 1.
			int iSNManage = StringUtil.StringToInt(rowData.get(PARAM_SNManage).toString());
			
			ImageView sn_icon = (ImageView) rowView.findViewById(R.id.sn_icon);
			
			if(BaseActivity.isOpenSn && iSNManage == 1)
			{				
				sn_icon.setVisibility(View.VISIBLE);
			}else{
				sn_icon.setVisibility(View.GONE);
			}
		}catch(Exception e){
			// Errors are only printed, so a broken row stays in the list as far as it was filled.
			e.printStackTrace();
		}

        return rowView;
	}

	//点击图片预览
	private static void previewProductImage(String imgPath,View view)
	{
		// Preview is delegated to the static BaseActivity.baseAct instance, so that field must
		// already be set when the image is clicked.
		BaseActivity.baseAct.showProductImage(imgPath);
	}
}
