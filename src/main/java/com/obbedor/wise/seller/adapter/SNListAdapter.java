/*
 * Lists serial-number entries, each with a remark, as rows that expand and collapse. Each row is
 * built once, and the base class keeps it in subViewList so that later calls for the same position
 * return it. Tapping a row collapses every other recorded row and then flips the tapped one. Each
 * row wrapper's visibility is what records whether that row is expanded.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.LogUtil;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SNListAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>> {

	@Override
	public int getCount() {
		// The count comes from snList, which is the same list passed to the base constructor.
		return snList.size();
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	List<Map<String, Object>> snList = new ArrayList<Map<String, Object>>();
	private LayoutInflater inflater = null;
	private static final String TAG = "SNListAdapter";

	/**
	 * This holder is shared by the whole adapter and always refers to the most recently inflated
	 * row. It is read only within the same getView call that set it.
	 */
	private ViewHolder holder = null;


	public SNListAdapter(Activity activity, List<Map<String, Object>> list) {
		super(activity, 0, list);
		this.snList = list;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows already recorded in subViewList are returned as stored, without rebinding data or
		// convertView. convertView is not reused either: it is the row recorded for another
		// position, so binding it here would change that position's row.
		if(position < subViewList.size() && subViewList.get(position) != null) {
			return subViewList.get(position).getView();
		}
		View cv = null;
		if (cv == null) {
			try {
				cv = inflater.inflate(R.layout.sn_list_item, null);
				holder = new ViewHolder();
				holder.snText = (TextView) cv.findViewById(R.id.sn);
				holder.remarkText = (TextView) cv.findViewById(R.id.remark);
				holder.arrowImage= (ImageView) cv.findViewById(R.id.arrow);
				holder.remarkEdit = (EditText) cv.findViewById(R.id.remark_edit);
				cv.setTag(holder);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			holder = (ViewHolder) cv.getTag();
		}
		final BaseContainsSubViewListAdapterItemView view = new BaseContainsSubViewListAdapterItemView();
		view.setView(cv);
		try {
			// If recording the wrapper fails, the error is only logged and the row is still bound
			// and returned. The next call for this position will then inflate a new row.
			keepRowAt(subViewList, position, view);
		} catch (Exception e) {
			LogUtil.d(TAG, e.toString());
		}

		Map<String , Object> item = snList.get(position);
		// Each item map needs non-null "sn" and "remark" values, because both are converted with
		// toString.
		holder.snText.setText(item.get("sn").toString());
		holder.remarkText.setText(item.get("remark").toString());

		LinearLayout listMain = (LinearLayout) cv.findViewById(R.id.list_main);
		LinearLayout remarkGroup = (LinearLayout) cv.findViewById(R.id.remark_group);
		// The listener captures this row's own wrapper and remark group, so a click always toggles
		// the row it was bound for.
		listMain.setOnClickListener(v -> toggleSubView(view, remarkGroup, v));

		return cv;
	}

	/**
	 * Collapses every other recorded row and then toggles the clicked one. Example: if row 2 is
	 * expanded and row 5 is tapped, row 2's arrow is set to point down, its remark group is hidden
	 * and its state becomes GONE. Row 5, whose state is not VISIBLE, then expands. After a click,
	 * no other recorded row is left expanded.
	 */
	private void toggleSubView(BaseContainsSubViewListAdapterItemView view, LinearLayout remarkGroup, View v) {
		for(BaseContainsSubViewListAdapterItemView subView: subViewList) {
			if(subView != null && subView != view) {
				ImageView subArrow = (ImageView) subView.getView().findViewById(R.id.arrow);
				subArrow.setImageResource(R.drawable.list_item_arrow_black_down);
				subView.getView().findViewById(R.id.remark_group).setVisibility(View.GONE);
				subView.setVisibility(View.GONE);
			}
		}

		// arrow of the clicked row
		ImageView arrowImage = (ImageView) view.getView().findViewById(R.id.arrow);
		// The wrapper's visibility acts as the expanded flag. The remark group and the arrow are
		// set to match it on each click.
		if(view.getVisibility() == View.VISIBLE) {
			remarkGroup.setVisibility(View.GONE);
			arrowImage.setImageResource(R.drawable.list_item_arrow_black_down);
			view.setVisibility(View.GONE);
		} else {
			remarkGroup.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			arrowImage.setImageResource(R.drawable.list_item_arrow_black_up);
		}
	}

	static class ViewHolder {
		TextView snText;
		TextView remarkText;
		ImageView arrowImage;
		EditText remarkEdit;
	}
}
