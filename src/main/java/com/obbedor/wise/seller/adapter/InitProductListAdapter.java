/*
 * Binds each product map of the opening-stock list to an init_product_list_item row. Name, code,
 * form, unit name and class are written as plain text. The opening count goes through
 * StringUtil.parseCountView, and the opening amount through StringUtil.parseMoneySplitView with
 * BaseActivity.MoneyDecimalDigits decimals. The final PARAM_ constants are the map keys shared by
 * the code that builds the list and by getView.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 期初商品：商品行（名称、编号、规格、单位、分类、期初数量、期初金额）
 */
public class InitProductListAdapter extends ArrayAdapter<Map<String, Object>> {
	public final static String PARAM_ProductId = "ProductId";
	public final static String PARAM_ProductCode = "ProductCode";
	public final static String PARAM_ProductName = "ProductName";
	public final static String PARAM_ProductUnit = "ProductUnit";
	/**
	 * The unit column is read from ProductUnitName, not ProductUnit. ProductId, ProductUnit,
	 * ProductSalePrice and ProductState are not read by getView at all.
	 */
	public final static String PARAM_ProductUnitName = "ProductUnitName";
	public final static String PARAM_ProductForm = "ProductForm";
	public final static String PARAM_ClassName = "ClassName";
	public final static String PARAM_InitStockAmt = "InitStockAmt";	//期初金额
	public final static String PARAM_InitStockCount = "InitStockCount";	//期初数量
	public final static String PARAM_ProductSalePrice = "ProductSalePrice";
	public final static String PARAM_ProductState = "ProductState";

	public InitProductListAdapter(Activity activity, List<Map<String, Object>> list) {
		// Resource 0 is never used, because getView inflates init_product_list_item itself.
		super(activity, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A row is inflated only when no recycled one is given. Because a reused row keeps its old
		// texts, all seven TextViews are rewritten below on every call.
		if (view == null)
			view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.init_product_list_item, null);
		Map<String, Object> item = getItem(position);
		((TextView) view.findViewById(R.id.product_name)).setText(BusiUtil.getValueFromMap(item, PARAM_ProductName));
		((TextView) view.findViewById(R.id.product_no)).setText(BusiUtil.getValueFromMap(item, PARAM_ProductCode));
		((TextView) view.findViewById(R.id.product_form)).setText(BusiUtil.getValueFromMap(item, PARAM_ProductForm));
		((TextView) view.findViewById(R.id.product_unit)).setText(BusiUtil.getValueFromMap(item, PARAM_ProductUnitName));
		((TextView) view.findViewById(R.id.class_name)).setText(BusiUtil.getValueFromMap(item, PARAM_ClassName));
		((TextView) view.findViewById(R.id.init_count)).setText(StringUtil.parseCountView(
				BusiUtil.getValueFromMap(item, PARAM_InitStockCount)));
		((TextView) view.findViewById(R.id.init_amt)).setText(StringUtil.parseMoneySplitView(
				BusiUtil.getValueFromMap(item, PARAM_InitStockAmt), BaseActivity.MoneyDecimalDigits));
		return view;
	}
}
