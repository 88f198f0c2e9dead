/*
 * Renders product rows for a batch delete list, each row built from a map of product fields. A row
 * shows the name joined with form and properties, the unit price, the total amount, the count with
 * its unit, a package marker and a check icon. setWarehouse turns on a warehouse line for rows
 * drawn after the call. Each row is inflated anew. If building a row throws, the trace is printed
 * and the partly filled row is returned, or null when inflation itself failed.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchDeleteProductAdapter extends ArrayAdapter<Map<String,Object>>{


	/**
	 * Keyed by Integer and created empty in the constructor.
	 */
	public Map<Integer, Boolean> isSelect;  
	private boolean showWarehouse;


	Activity activity = null;
	
	public BatchDeleteProductAdapter(Activity context,
			List<Map<String, Object>> objects) {
		super(context, 0, objects);
		activity = context;
		isSelect=new HashMap<Integer, Boolean>();  

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	
		Map<String,Object> item = getItem(position);
		View rowView = null;
		
		try
		{
			rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.batch_delete_product_item, null);
			TextView productName = (TextView)rowView.findViewById(R.id.productName);
			
			String ProductForm=BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_ProductForm);
			
			String PropertyList = BusiUtil.formatPropertyList(BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_PropertyList));
			// Product type 2 drops the property list, so the name shows only the product name and
			// form.
			if(BusiUtil.getProductType() == 2)
				PropertyList = "";
			// Form and properties are each appended after a "/" only when non-empty, e.g. name
			// "Tea", form "Box" and no properties give "Tea/Box".
			productName.setText(BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_ProductName)+(StringUtil.isStringEmpty(ProductForm)?"":"/"+ProductForm)
					+ (StringUtil.isStringEmpty(PropertyList) ? "" : "/"+PropertyList));
			
			// Amount, price, count and the decimal flag are read with
			// ReturnedPurchasedDetailDataAdapter's return keys; name, form, warehouse and unit use
			// SaleModifyDataAdapter's keys.
			String Amt = BusiUtil.getValueFromMap(item, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt);

			if(showWarehouse)
			{
				((TextView)rowView.findViewById(R.id.tv_product_warehouse)).setVisibility(View.VISIBLE);
				((TextView)rowView.findViewById(R.id.tv_product_warehouse)).setText(BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_WarehouseName));
			}
			
			BusiUtil.getValueFromMap(item, SaleModifyDataAdapter.PARAM_ProductId);

			TextView totalAmt= (TextView)rowView.findViewById(R.id.totalAmt);
			TextView price= (TextView)rowView.findViewById(R.id.price);

			totalAmt.setText(StringUtil.parseMoneyView(Amt,BaseActivity.MoneyDecimalDigits));	
			
			ImageView select = (ImageView)rowView.findViewById(R.id.select);
			
			price.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(item, ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice),BaseActivity.MoneyDecimalDigits));
			String unitName = BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_ProductUnitName);
			
			// When the product unit name is empty, a raw "UnitName" entry is used if the map has
			// one.
			if(StringUtil.isStringEmpty(unitName))
				if(item.containsKey("UnitName"))
					unitName = item.get("UnitName").toString();
			String Count =BusiUtil.getValueFromMap(item,ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount);
			Count = StringUtil.getStockCount(Count);
			
			// Only items whose IsDecimal is "1" get the count reformatted to the user's count
			// decimal digits; the others keep getStockCount's text.
			boolean isDecimal = BusiUtil.getValueFromMap(item, ReturnedPurchasedDetailDataAdapter.PARAM_IsDecimal).equals("1");
			if(isDecimal)
			{
				Double num = StringUtil.strToDouble(Count);
				Count = StringUtil.doubleToStringForCount(num,UserLoginInfo.getInstances().getCountDecimalDigits());
			}
			
			((TextView)rowView.findViewById(R.id.count)).setText(Count+unitName);
			
			StringUtil.strToDouble(Count).doubleValue();
			
			String PTId = BusiUtil.getValueFromMap(item, "PTId");
			

			// A non-empty PTId shows the package marker; otherwise it is hidden.
			if(StringUtil.isStringNotEmpty(PTId))
			{
				rowView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
				//包周期
			}else
			{
				rowView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			
			// The check icon follows the item's own "isSelect" string: only "1" shows it checked.
			if(BusiUtil.getValueFromMap(item, "isSelect").equals("1"))
			{
				select.setImageResource(R.drawable.class_check);
			}else
			{
				select.setImageResource(R.drawable.class_uncheck);
			}	
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return rowView;
	}
	
	/**
	 * Affects only rows built after this call, so rows already on screen change on their next
	 * getView, e.g. after notifyDataSetChanged.
	 */
	public void setWarehouse(boolean show)
	{
		this.showWarehouse = show;
	}
}
