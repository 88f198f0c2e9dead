package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView whose threshold may be 0: with {@code setThreshold(0)} its list is
 * filtered, and may drop down, while the field is still empty (the plain view counts at least one
 * character).
 */
public class ComAutoCompleteTextView extends AutoCompleteTextView {

	private int threshold = 1;

	public ComAutoCompleteTextView(Context context) {
		super(context);
	}

	public ComAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setThreshold(int threshold) {
		this.threshold = threshold;
		super.setThreshold(threshold);
	}

	@Override
	public boolean enoughToFilter() {
		return threshold <= 0 || super.enoughToFilter();
	}
}
