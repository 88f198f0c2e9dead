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
 * One menu of the quick-menu chooser: its name, what it does, and whether it is on the main
 * screen's quick menu already. The layout gives the name and line as the app attributes "label" and
 * "text", and names the view "item_&lt;menu id&gt;".
 */
public class QuickMenuItemView extends LinearLayout {

	private final TextView labelText;
	private final TextView contentText;
	private final TextView stateText;

	public QuickMenuItemView(Context context) {
		this(context, null);
	}

	public QuickMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.home_item_background);
		LayoutInflater.from(context).inflate(R.layout.view_quick_menu_item, this, true);
		labelText = (TextView) findViewById(R.id.qmi_label);
		contentText = (TextView) findViewById(R.id.qmi_content);
		stateText = (TextView) findViewById(R.id.qmi_state);
		setLabel(StyleableUtil.getString(attrs, "label"));
		setContent(StyleableUtil.getString(attrs, "text"));
	}

	public void setLabel(String label) {
		labelText.setText(label);
	}

	public void setContent(String content) {
		contentText.setText(content);
		contentText.setVisibility(content == null || content.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/** Marks the menu as already on the quick menu. */
	public void setIsAdd() {
		stateText.setText(R.string.home_added);
		stateText.setTextColor(getResources().getColor(R.color.home_content));
	}

	/** The menu's id: the part of the view's id name after "item_" (item_101 gives "101"). */
	public String getMenuId() {
		if (getId() == View.NO_ID) {
			return "";
		}
		String name = getResources().getResourceEntryName(getId());
		return name.substring(name.lastIndexOf('_') + 1);
	}
}
