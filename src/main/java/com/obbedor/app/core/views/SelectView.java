/*
 * Fills a row of label, value and arrow from the label, hint and showline attributes of the layout
 * tag. The value is set and read as plain text. Taps go to whatever OnClickListener the page sets
 * on this view, and setViewState turns that response on or off.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

/**
 * 选择行：标签 + 选中文本 + 右箭头，点击交给页面的 OnClickListener。
 */
public class SelectView extends LinearLayout {

	TextView labelView = null;

	TextView valueView = null;

	ImageView arrowImage = null;

	public SelectView(Context context) {
		this(context, null);
	}

	public SelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_select_view, this, true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		valueView = (TextView) findViewById(R.id.txtValue);
		arrowImage = (ImageView) findViewById(R.id.sv_arrow);

		String label = StyleableUtil.getString(attrs, "label");
		if (StringUtil.isStringNotEmpty(label))
			setLabel(label);
		String hint = StyleableUtil.getString(attrs, "hint");
		if (StringUtil.isStringNotEmpty(hint))
			valueView.setHint(hint);
		// The bottom line shows unless showline is set false; the default here is true.
		boolean showline = StyleableUtil.getBoolean(attrs, "showline", true);
		findViewById(R.id.line).setVisibility(showline ? View.VISIBLE : View.GONE);
	}

	public void setLabel(String label) {
		labelView.setText(label);
	}

	public void setText(String text) {
		// Both null and the text "null" show an empty value, so getText then returns "".
		if (text == null || "null".equals(text))
			text = "";
		valueView.setText(text);
	}

	public String getText() {
		return valueView.getText().toString();
	}

	public void setHint(String hint) {
		valueView.setHint(hint);
	}

	/** 箭头的可见性（View.VISIBLE/INVISIBLE/GONE） */
	public void setArrowVisible(int visibility) {
		arrowImage.setVisibility(visibility);
	}

	/**
	 * true 可选：显示箭头、响应点击；false 只显示文本。
	 */
	public void setViewState(boolean canSelect) {
		// INVISIBLE keeps the arrow's space so the value does not move. A disabled view does not
		// fire its click listener.
		arrowImage.setVisibility(canSelect ? View.VISIBLE : View.INVISIBLE);
		setClickable(canSelect);
		setEnabled(canSelect);
	}
}
