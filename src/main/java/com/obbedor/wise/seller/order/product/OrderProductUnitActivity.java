package com.obbedor.wise.seller.order.product;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The online-order product unit screen, as far as the unit screens use it: the flag that a unit was
 * edited (so the unit lists reload) and the list-height helper for unit lists placed in a
 * scroll view.
 */
public class OrderProductUnitActivity {

	/** Set when an existing unit has been saved; the unit screens reload their lists once. */
	public static boolean isEditUnit = false;

	private OrderProductUnitActivity() {
	}

	/**
	 * Gives a list inside a scroll view the full height of its rows and dividers, so every row
	 * shows without the list scrolling itself.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int totalHeight = 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null)
			return;
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
