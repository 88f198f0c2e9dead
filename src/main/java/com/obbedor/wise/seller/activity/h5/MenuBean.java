package com.obbedor.wise.seller.activity.h5;

import android.view.View;

/**
 * One entry the H5 page puts in the title bar: a button (title, icon, click) or an item of the
 * "more" menu (title, click; no icon).
 */
public class MenuBean {
	private final String title;
	private final int icon;
	private final View.OnClickListener listener;

	public MenuBean(String title, int icon, View.OnClickListener listener) {
		this.title = title;
		this.icon = icon;
		this.listener = listener;
	}

	/** A "more" menu item: text only. */
	public MenuBean(String title, View.OnClickListener listener) {
		this(title, 0, listener);
	}

	public String getTitle() {
		return title;
	}

	/** Drawable resource of the button, 0 for none. */
	public int getIcon() {
		return icon;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}
