package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * One step of the class path shown above a class list ("全部 > 食品 > 饮料"). The screen sets its
 * click listener, which goes back to that level.
 */
public class ProductClassListGuideView extends LinearLayout {

	/** The first step shown: no arrow before it. */
	private static final int STYLE_FIRST = 0;
	/** The current (last) level: highlighted. */
	private static final int STYLE_LAST = 2;

	public ProductClassListGuideView(Context context) {
		this(context, null);
	}

	public ProductClassListGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
	}

	/**
	 * A step for a class. The class id is the caller's: its click listener goes back to it.
	 *
	 * @param style 0 for the first step shown, 2 for the current level, 1 for the steps between
	 */
	public static ProductClassListGuideView create(Context context, String className, String classId, int style) {
		ProductClassListGuideView view = new ProductClassListGuideView(context);
		int padding = context.getResources().getDimensionPixelSize(R.dimen.home_padding) / 2;
		if (style != STYLE_FIRST) {
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.list_item_arrow);
			view.addView(arrow);
		}
		TextView name = new TextView(context);
		name.setText(className);
		name.setSingleLine(true);
		name.setPadding(padding, padding, padding, padding);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		name.setTextColor(context.getResources().getColor(
				style == STYLE_LAST ? R.color.home_selected : R.color.home_label));
		view.addView(name);
		return view;
	}
}
