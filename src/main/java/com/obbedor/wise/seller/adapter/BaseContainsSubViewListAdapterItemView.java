package com.obbedor.wise.seller.adapter;

import android.view.View;

/**
 * One built row of a BaseContainsSubViewListAdapter: its view and whether its sub view (the
 * expanded part of the row) is shown.
 */
public class BaseContainsSubViewListAdapterItemView {

	private View view;
	private int visibility = View.GONE;
	private boolean isCheck = false;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	/** View.VISIBLE when the row's sub view is shown, otherwise View.GONE. */
	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	/** Whether the row is checked (selected). */
	public boolean getisCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
}
