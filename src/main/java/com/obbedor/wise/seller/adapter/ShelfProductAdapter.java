/*
 * Fills shelf_product_item rows with product name, code and sale price, plus a check box tied to
 * selection state kept in ShelfProductActivity. The activity owns three collections, returned by
 * getSelectedSet, getSelectedCode and getSelectedName. The adapter reads the first to set each
 * box. On every change to a box it adds or removes the row's id, code and name together, then
 * calls updateBtn. The adapter keeps no selection of its own, so the boxes follow the activity's
 * collections whenever rows are redrawn.
 */
package com.obbedor.wise.seller.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.ShelfProductActivity;

import java.util.List;
import java.util.Map;

/**
 * Product rows of the shelf on/off screen, each with a check box. Checking a row adds its id, code
 * and name to the screen's selection sets and refreshes the screen's shelf button.
 */
public class ShelfProductAdapter extends ArrayAdapter<Map<String, Object>> {
	public final static String PARAM_ProductId = "ProductId";
	public final static String PARAM_ProductName = "ProductName";
	public final static String PARAM_ProductCode = "ProductCode";
	public final static String PARAM_ProductImg = "ProductImg";
	public final static String PARAM_ProductCostPrice = "ProductCostPrice";
	public final static String PARAM_ProductSalePrice = "ProductSalePrice";
	public final static String PARAM_ProductUnit = "ProductUnit";
	public final static String PARAM_ProductUnitName = "ProductUnitName";
	public final static String PARAM_ProductForm = "ProductForm";
	public final static String PARAM_CurCount = "CurCount";
	public final static String PARAM_CurStoreCount = "CurStoreCount";
	public final static String PARAM_StoreWarnning = "StoreWarnning";
	public final static String PARAM_ClassName = "ClassName";
	public final static String PARAM_StrPropertyValue = "StrPropertyValue";
	public final static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
	public final static String PARAM_InitStockAmt = "InitStockAmt";
	public final static String PARAM_InitStockCount = "InitStockCount";
	public final static String PARAM_LowStockCount = "LowStockCount";
	public final static String PARAM_HighStockCount = "HighStockCount";
	public final static String PARAM_ProductState = "ProductState";
	public final static String PARAM_PropertyList = "PropertyList";
	public final static String PARAM_PropertyList1 = "Property1";
	public final static String PARAM_BarCode = "BarCode";
	public final static String PARAM_ProductRemark = "ProductRemark";
	public final static String PARAM_SNManage = "SNManage";
	public final static String PARAM_IsSys = "IsSys";
	public final static String PARAM_Ext1 = "Ext1";

	private final ShelfProductActivity activity;

	public ShelfProductAdapter(ShelfProductActivity activity, List<Map<String, Object>> source) {
		super(activity, 0, source);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = activity.getLayoutInflater().inflate(R.layout.shelf_product_item, null);
		final Map<String, Object> row = getItem(position);
		final String id = text(row, PARAM_ProductId);
		((TextView) v.findViewById(R.id.product_name)).setText(text(row, PARAM_ProductName));
		((TextView) v.findViewById(R.id.product_no)).setText(text(row, PARAM_ProductCode));
		((TextView) v.findViewById(R.id.product_price)).setText(text(row, PARAM_ProductSalePrice));
		CheckBox check = (CheckBox) v.findViewById(R.id.cb_select);
		// The old listener must be cleared before setChecked. A recycled row still carries the
		// previous item's listener, and setChecked would fire it, adding or removing that other
		// product from the selection.
		check.setOnCheckedChangeListener(null);
		// The checked state comes from the activity's id set, not from the view. A row scrolled
		// back into view therefore shows what was selected, even when its view was recycled.
		check.setChecked(activity.getSelectedSet().contains(id));
		// id and row are final locals captured on each call, so the listener always acts on the
		// product this view now shows.
		check.setOnCheckedChangeListener((button, checked) -> {
			if (checked) {
				activity.getSelectedSet().add(id);
				activity.getSelectedCode().add(text(row, PARAM_ProductCode));
				activity.getSelectedName().add(text(row, PARAM_ProductName));
			} else {
				activity.getSelectedSet().remove(id);
				// Removal uses the row's current code and name strings, so they must equal what
				// was added when the box was checked.
				activity.getSelectedCode().remove(text(row, PARAM_ProductCode));
				activity.getSelectedName().remove(text(row, PARAM_ProductName));
			}
			activity.updateBtn();
		});
		return v;
	}

	private static String text(Map<String, Object> row, String key) {
		// Null values become empty, so setText and the selection collections never receive null.
		// Other values go through String.valueOf; for example, a number 12.5 becomes "12.5".
		Object value = row.get(key);
		return value == null ? "" : StringUtil.replaceNullStr(String.valueOf(value));
	}
}
