package com.obbedor.wise.seller.activity.h5;

import android.content.Context;
import android.util.AttributeSet;

import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The title bar of the H5 screen: the page puts its buttons (showButton) and its "more" menu
 * (setMore) in it. Buttons with an icon take the first and second right buttons, text buttons
 * the fourth and fifth (an icon button takes a free text place when the icon places are full);
 * the third right button is the "more" button.
 */
public class H5TitleView extends TitleBarView {

	private int iconButtons;
	private int textButtons;

	public H5TitleView(Context context) {
		super(context);
	}

	public H5TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the bean as the next free right button; with all places taken it is not shown. */
	public void showButton(MenuBean bean) {
		if (bean.getIcon() != 0 && iconButtons < 2) {
			if (iconButtons == 0)
				setBtnRightFirst(bean.getIcon(), bean.getListener(), bean.getTitle());
			else
				setBtnRightSecond(bean.getIcon(), bean.getListener(), bean.getTitle());
			iconButtons++;
		} else if (textButtons < 2) {
			if (textButtons == 0)
				setBtnRightFour(bean.getTitle(), bean.getListener(), bean.getTitle());
			else
				setBtnRightFive(bean.getTitle(), bean.getListener(), bean.getTitle());
			textButtons++;
		}
	}

	/** The "more" button with a menu of the beans' titles; an empty list hides it. */
	public void setMore(List<MenuBean> beans) {
		if (beans == null || beans.isEmpty()) {
			setBtnRightThird(false);
			return;
		}
		List<OnClickListener> listeners = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		for (MenuBean bean : beans) {
			titles.add(bean.getTitle());
			listeners.add(bean.getListener());
		}
		setBtnRightThird(R.drawable.title_more_btn, listeners, titles, getResources().getString(R.string.title_bar_more));
	}

	/** Closes the "more" menu if it is open. */
	public void dismissMoreMenus() {
		if (popupWindow.isShowing())
			popupWindow.dismiss();
	}

	/** Hides every button of the page and the "more" button. */
	public void removeAllButton() {
		dismissMoreMenus();
		setBtnRightFirst(false);
		setBtnRightSecond(false);
		setBtnRightThird(false);
		setBtnRightFour(false);
		setBtnRightFive(false);
		iconButtons = 0;
		textButtons = 0;
	}
}
