package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.views.StyleableUtil;
import com.obbedor.wise.seller.R;

/**
 * An entry of a main-screen menu page: its name, a line about its latest data, and the count of
 * unread documents. The layout gives the name and the first line as the app attributes "label" and
 * "text".
 */
public class SecondMenuItemView extends LinearLayout {

	/** Counts above this show as "99+". */
	private static final int MAX_SHOWN_COUNT = 99;

	private final TextView contentText;
	private final TextView countText;

	public SecondMenuItemView(Context context) {
		this(context, null);
	}

	public SecondMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.home_item_background);
		setClickable(true);
		LayoutInflater.from(context).inflate(R.layout.view_second_menu_item, this, true);
		((TextView) findViewById(R.id.smi_label)).setText(StyleableUtil.getString(attrs, "label"));
		contentText = (TextView) findViewById(R.id.smi_content);
		countText = (TextView) findViewById(R.id.smi_count);
		setContent(StyleableUtil.getString(attrs, "text"));
	}

	/** The line under the name. */
	public void setContent(String content) {
		contentText.setText(content);
		contentText.setVisibility(content == null || content.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/** The unread count; 0 or less hides it. */
	public void setNoReadCount(int count) {
		if (count <= 0) {
			countText.setVisibility(View.GONE);
			return;
		}
		countText.setText(count > MAX_SHOWN_COUNT ? MAX_SHOWN_COUNT + "+" : String.valueOf(count));
		countText.setVisibility(View.VISIBLE);
	}
}
