package com.obbedor.wise.seller.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * Builds the row of one product in a purchase order: its name, type, period of use and price.
 */
public class ProductItemView {

	private final Context context;

	public ProductItemView(Context context) {
		this.context = context;
	}

	/**
	 * The row of one product.
	 *
	 * @param isLast when true the row has no divider under it
	 */
	public View initView(String name, String type, String startDate, String endDate, String price, boolean isLast) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_product_item, null);
		((TextView) view.findViewById(R.id.piv_name)).setText(name);
		((TextView) view.findViewById(R.id.piv_type)).setText(type);
		((TextView) view.findViewById(R.id.piv_period)).setText(startDate + " ~ " + endDate);
		((TextView) view.findViewById(R.id.piv_price)).setText(
				context.getString(R.string.home_price_label) + price);
		view.findViewById(R.id.piv_line).setVisibility(isLast ? View.GONE : View.VISIBLE);
		return view;
	}
}
