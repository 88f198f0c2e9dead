package com.obbedor.app.core.activity;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * The area around a list screen's ListView; paging (loading the next page at the end of the list)
 * can be switched off with {@link #setNotNeedPageing()}.
 */
public class PullDownView extends FrameLayout {

	private boolean needPaging = true;

	public PullDownView(Context context) {
		super(context);
	}

	/** 不再分页加载 */
	public void setNotNeedPageing() {
		needPaging = false;
	}

	public boolean isNeedPaging() {
		return needPaging;
	}

	/** 用 PullDownView 包住 listView（占用其原来的位置和布局参数） */
	static PullDownView wrap(ListView listView) {
		if (listView == null)
			return null;
		PullDownView view = new PullDownView(listView.getContext());
		ViewGroup parent = (ViewGroup) listView.getParent();
		if (parent != null) {
			int index = parent.indexOfChild(listView);
			ViewGroup.LayoutParams lp = listView.getLayoutParams();
			parent.removeView(listView);
			parent.addView(view, index, lp);
		}
		view.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}
}
