/*
 * Inflates a fixed row layout and exposes setters that each change one of its child views: label,
 * value text, coloured right value, tip icon with dialog, arrow, must-input mark and bottom line.
 * The constructor reads the label, text, showline and mustinput attributes by name, defaulting the
 * line to shown and the mark to hidden. setState ties the arrow, the mark and clickability
 * together for editable versus read-only rows.
 */
package com.obbedor.app.core.views;

import android.app.AlertDialog;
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
 * 详情/菜单行：标签（可带提示图标 iv_tip）+ 文本 + 右侧彩色数值（setTips）+ 右箭头。
 */
public class MenuView extends LinearLayout {

	TextView labelView = null;

	TextView valueView = null;

	TextView tipsView = null;

	ImageView mustInputImage = null;

	ImageView tipImage = null;

	ImageView arrowImage = null;

	LinearLayout lineView = null;

	private String tip = "";

	public MenuView(Context context) {
		this(context, null);
	}

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_menu_view, this, true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		valueView = (TextView) findViewById(R.id.txtValue);
		tipsView = (TextView) findViewById(R.id.mv_tips);
		mustInputImage = (ImageView) findViewById(R.id.mustInput);
		tipImage = (ImageView) findViewById(R.id.iv_tip);
		arrowImage = (ImageView) findViewById(R.id.mv_arrow);
		lineView = (LinearLayout) findViewById(R.id.line);

		// Attributes are applied only when non-empty, so an absent label or text leaves the
		// layout's own value in place.
		String label = StyleableUtil.getString(attrs, "label");
		if (StringUtil.isStringNotEmpty(label))
			setLabel(label);
		String text = StyleableUtil.getString(attrs, "text");
		if (StringUtil.isStringNotEmpty(text))
			setText(text);
		boolean showline = StyleableUtil.getBoolean(attrs, "showline", true);
		lineView.setVisibility(showline ? View.VISIBLE : View.GONE);
		boolean mustinput = StyleableUtil.getBoolean(attrs, "mustinput", false);
		// INVISIBLE rather than GONE keeps the mark's space, so labels line up whether or not a
		// row is required.
		mustInputImage.setVisibility(mustinput ? View.VISIBLE : View.INVISIBLE);
	}

	public void setLabel(String label) {
		labelView.setText(label);
	}

	/**
	 * 标签区和文本区的宽度比例：标签占 1，文本占 weight。
	 */
	public void initLabel(float weight) {
		// The cast assumes the value view sits in a LinearLayout. Only its weight changes; its
		// width is kept.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) valueView.getLayoutParams();
		lp.weight = weight;
		valueView.setLayoutParams(lp);
	}

	public void setText(CharSequence text) {
		// The literal string null, as produced by concatenating a null value, also shows as empty.
		if (text == null || "null".equals(text.toString()))
			text = "";
		valueView.setText(text);
	}

	public String getText() {
		return valueView.getText().toString();
	}

	/**
	 * 右侧彩色数值（如金额），同时显示。
	 */
	public void setTips(CharSequence tips, int color) {
		tipsView.setVisibility(View.VISIBLE);
		tipsView.setText(tips == null ? "" : tips);
		tipsView.setTextColor(color);
	}

	/**
	 * 右侧数值靠左排（紧跟在文本后，文本不再占满剩余宽度）。
	 */
	public void setTipsLeftVisible() {
		tipsView.setVisibility(View.VISIBLE);
		tipsView.setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tipsView.getLayoutParams();
		lp.width = 0;
		lp.weight = 1;
		tipsView.setLayoutParams(lp);
	}

	/**
	 * 标签旁显示提示图标，点击弹出 tip。
	 */
	public void setTip(String tip) {
		this.tip = tip;
		tipImage.setVisibility(View.VISIBLE);
		// The listener reads the field at click time, so a later setTip changes the message
		// without needing a new listener.
		tipImage.setOnClickListener(v -> new AlertDialog.Builder(getContext())
				.setTitle("提示").setMessage(MenuView.this.tip).setPositiveButton("知道了", null).show());
	}

	public void setTipGone() {
		tipImage.setVisibility(View.GONE);
	}

	public void isShowArrow(boolean show) {
		arrowImage.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 不显示箭头的行在右侧留出箭头的宽度，使数值与带箭头的行对齐。
	 */
	public void setPadding() {
		View content = findViewById(R.id.mv_content);
		// A missing drawable adds nothing. Each call adds the width again on top of the current
		// right padding, so one call per row keeps it aligned with arrowed rows.
		int arrowWidth = arrowImage.getDrawable() == null ? 0 : arrowImage.getDrawable().getIntrinsicWidth();
		content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
				content.getPaddingRight() + arrowWidth, content.getPaddingBottom());
	}

	/** 底线的可见性（View.VISIBLE/GONE） */
	public void setLineVisiable(int visibility) {
		lineView.setVisibility(visibility);
	}

	/**
	 * state 为 true 可点（显示箭头，mustInput 控制必填标记）；false 只读：无箭头、无必填标记、不响应点击。
	 */
	public void setState(boolean state, boolean mustInput) {
		arrowImage.setVisibility(state ? View.VISIBLE : View.GONE);
		// A read-only row never shows the mark, even when mustInput is true.
		mustInputImage.setVisibility(state && mustInput ? View.VISIBLE : View.INVISIBLE);
		setClickable(state);
		setEnabled(state);
	}
}
