package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * One row of the product class list. Its name part ({@link #getSelectLL()}) picks the class; a click
 * elsewhere on the row (the view's own listener) opens its subclasses, shown by the arrow
 * (R.id.arrow_ll). R.id.quick_btn holds the rename (R.id.rename) and delete (R.id.delete) buttons,
 * hidden until the screen shows them.
 */
public class ProductClassView extends LinearLayout {

	private final LinearLayout selectLL;
	private final ImageView checkImage;
	private final TextView nameText;

	public ProductClassView(Context context) {
		this(context, null);
	}

	public ProductClassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.home_item_background);
		LayoutInflater.from(context).inflate(R.layout.view_product_class, this, true);
		selectLL = (LinearLayout) findViewById(R.id.pcv_select);
		checkImage = (ImageView) findViewById(R.id.pcv_check);
		nameText = (TextView) findViewById(R.id.pcv_name);
	}

	/** Shows the class; the screen's listeners keep the class id. */
	public void setRes(String className, String classId) {
		nameText.setText(className);
	}

	/** The part of the row that picks the class. */
	public LinearLayout getSelectLL() {
		return selectLL;
	}

	/** Marks the row as the class picked now. */
	public void setIsSelected(boolean selected) {
		checkImage.setImageResource(selected ? R.drawable.class_check : R.drawable.class_uncheck);
		nameText.setTextColor(getResources().getColor(selected ? R.color.home_selected : R.color.home_label));
	}

	/** Shows the arrow of a class that has subclasses. */
	public void setArrowVisible(boolean visible) {
		findViewById(R.id.arrow_ll).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The divider under the row. */
	public void setLineVisible(boolean visible) {
		findViewById(R.id.pcv_line).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** A divider above the row. */
	public void setTopLineVisible(boolean visible) {
		findViewById(R.id.pcv_top_line).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
