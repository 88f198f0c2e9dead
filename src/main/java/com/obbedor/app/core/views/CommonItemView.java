/*
 * Row built from a layout with two text fields: setText fills left and right and turns null into
 * empty. setShowLine toggles the divider. setMainOnclickListener puts the click on an inner view
 * rather than on this one.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * 详情页中关联单据的一行：左边单号，右边日期，点击打开该单据。行间有分隔线（第一行用 setShowLine(false) 去掉）。
 */
public class CommonItemView extends LinearLayout {

	TextView leftText = null;

	TextView rightText = null;

	public CommonItemView(Context context) {
		this(context, null);
	}

	public CommonItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_common_item, this, true);
		leftText = (TextView) findViewById(R.id.civ_left);
		rightText = (TextView) findViewById(R.id.civ_right);
	}

	public void setText(String left, String right) {
		leftText.setText(left == null ? "" : left);
		rightText.setText(right == null ? "" : right);
	}

	public void setShowLine(boolean show) {
		// GONE also frees the divider's space in the layout.
		findViewById(R.id.line).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setMainOnclickListener(OnClickListener listener) {
		// The listener receives the inner civ_main view, not this CommonItemView, so a check of
		// v.getId() sees that inner id.
		findViewById(R.id.civ_main).setOnClickListener(listener);
	}
}
