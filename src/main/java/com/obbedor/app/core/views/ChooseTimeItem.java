/*
 * Selectable text cell whose setChoose stores the flag and swaps the background and text colors.
 * The constructor calls setChoose(false), so every new item starts unselected.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * 筛选菜单里可单选的一项（文字块）。选中时蓝底白字，未选中灰字。选中哪一项由页面管理。
 */
public class ChooseTimeItem extends TextView {

	private boolean choose = false;

	public ChooseTimeItem(Context context) {
		this(context, null);
	}

	public ChooseTimeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		// 8dp converted to pixels with the screen density, for example 16px at density 2.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setClickable(true);
		setChoose(false);
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
		setBackgroundColor(getResources().getColor(choose ? R.color.widget_blue : R.color.widget_white));
		setTextColor(getResources().getColor(choose ? R.color.widget_white : R.color.widget_value));
	}

	public boolean isChoose() {
		return choose;
	}
}
