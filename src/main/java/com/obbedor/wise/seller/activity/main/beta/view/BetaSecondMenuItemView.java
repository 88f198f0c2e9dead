package com.obbedor.wise.seller.activity.main.beta.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.views.StyleableUtil;
import com.obbedor.wise.seller.R;

/**
 * An entry of a menu page of the beta main screen: its name and a line about it, above a divider
 * (hidden for the last entry). The layout gives the name and the line as the app attributes
 * "label" and "text".
 */
public class BetaSecondMenuItemView extends LinearLayout {

	public BetaSecondMenuItemView(Context context) {
		this(context, null);
	}

	public BetaSecondMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.home_item_background);
		setClickable(true);
		LayoutInflater.from(context).inflate(R.layout.view_beta_second_menu_item, this, true);
		((TextView) findViewById(R.id.bsmi_label)).setText(StyleableUtil.getString(attrs, "label"));
		String content = StyleableUtil.getString(attrs, "text");
		TextView contentText = (TextView) findViewById(R.id.bsmi_content);
		contentText.setText(content);
		contentText.setVisibility(content == null ? View.GONE : View.VISIBLE);
	}

	/** The divider under the entry. */
	public void setLineVisibility(boolean visible) {
		findViewById(R.id.bsmi_line).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
