/*
 * Holds an on/off flag and shows it as the on or off image. The flag changes only through
 * setSwitchState, which the two-listener click handler and setSwitchStateForSN both call. The
 * one-listener overload leaves the state to the page.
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
 * 开关行：标签 + 开关图（+ 底线）。
 * 单个监听：点击只回调，由页面 setSwitchState 改状态；开/关两个监听：点击先切换状态，再回调对应的监听。
 */
public class SwitchView extends LinearLayout {

	TextView labelView = null;

	ImageView switchImage = null;

	private boolean switchState = false;

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_switch, this, true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		switchImage = (ImageView) findViewById(R.id.swv_image);
		String label = StyleableUtil.getString(attrs, "label");
		if (StringUtil.isStringNotEmpty(label))
			labelView.setText(label);
		// The bottom line is hidden unless showline is true; the default here is false.
		boolean showline = StyleableUtil.getBoolean(attrs, "showline", false);
		setBottomLineVisibility(showline ? View.VISIBLE : View.GONE);
	}

	public boolean getSwitchState() {
		return switchState;
	}

	/**
	 * Changes only the flag and the image; no listener is called, so setting the state from code
	 * never looks like a user tap.
	 */
	public void setSwitchState(boolean state) {
		switchState = state;
		switchImage.setImageResource(state ? R.drawable.on : R.drawable.off);
	}

	/**
	 * 序列号管理开关：开启后不能在这里关闭，开着时开关不再响应点击。
	 */
	public void setSwitchStateForSN(boolean state) {
		setSwitchState(state);
		// A disabled image does not deliver clicks, so a switch set on cannot be turned off by a
		// tap. Calling this with false enables the image again.
		switchImage.setEnabled(!state);
	}

	public void setBottomLineVisibility(int visibility) {
		findViewById(R.id.line).setVisibility(visibility);
	}

	public void setOnSwitchToggleListener(OnClickListener listener) {
		// Both overloads set the same image listener, so the later call replaces the earlier one.
		switchImage.setOnClickListener(listener);
	}

	/**
	 * 点击切换状态，切到开时回调 onListener，切到关时回调 offListener。
	 */
	public void setOnSwitchToggleListener(final OnClickListener onListener, final OnClickListener offListener) {
		switchImage.setOnClickListener(v -> {
			// Toggling first means the listener is picked by the new state, and getSwitchState
			// inside it already returns that state. For example, a tap while off turns the switch
			// on and calls onListener with this SwitchView rather than the image.
			setSwitchState(!switchState);
			OnClickListener l = switchState ? onListener : offListener;
			if (l != null)
				l.onClick(SwitchView.this);
		});
	}
}
