package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows are built once and kept by position in the static subViewList, so a
 * row keeps the state the user gave it (checked, expanded, typed counts) while the list scrolls.
 * Screens reset subViewList when the rows must be rebuilt.
 */
public class BaseContainsSubViewListAdapter<T> extends ArrayAdapter<T> {

	/** Built rows by position. */
	public static List<BaseContainsSubViewListAdapterItemView> subViewList = new ArrayList<BaseContainsSubViewListAdapterItemView>();

	/**
	 * Built rows by position of this adapter's serial-number list; emptied when the data changes so
	 * the rows are built again from the new data.
	 */
	protected List<BaseContainsSubViewListAdapterItemView> snSubViewList = new ArrayList<BaseContainsSubViewListAdapterItemView>();

	public BaseContainsSubViewListAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		// a new list's rows are built from its own data, not taken over from the list shown before
		subViewList = new ArrayList<BaseContainsSubViewListAdapterItemView>();
	}

	/**
	 * Keeps the built row at its own position in rows; lower positions not yet built are held as
	 * empty slots.
	 */
	protected static void keepRowAt(List<BaseContainsSubViewListAdapterItemView> rows, int position, BaseContainsSubViewListAdapterItemView row) {
		while(rows.size() < position) {
			rows.add(null);
		}
		if(position < rows.size()) {
			rows.set(position, row);
		} else {
			rows.add(row);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		snSubViewList.clear();
		super.notifyDataSetChanged();
	}
}
