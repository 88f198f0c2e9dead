package com.obbedor.wise.seller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.db.LoginUserDBHelper;
import com.obbedor.app.core.views.StyleableUtil;
import com.obbedor.wise.seller.R;

import java.util.Date;
import java.util.UUID;

/**
 * One menu of the quick-menu chooser: its name, what it does, and whether it is on the main
 * screen's quick menu already. The layout gives the name and line as the app attributes "label" and
 * "text", and the menu's local_menu id as "menuId". A tap puts the menu on the user's quick menu
 * (a Local_User_QuickMenu row) or takes it off again.
 */
public class QuickMenuItemView extends LinearLayout {

	private final TextView labelText;
	private final TextView contentText;
	private final TextView stateText;
	private final String menuId;
	private boolean isAdd = false;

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
		menuId = StyleableUtil.getString(attrs, "menuId");
		setOnClickListener(v -> toggle());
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
		isAdd = true;
		stateText.setText(R.string.home_added);
		stateText.setTextColor(getResources().getColor(R.color.home_content));
	}

	/** Adds the menu to the user's quick menu (newest first, as the home orders it), or removes it. */
	private void toggle() {
		if (getMenuId().length() == 0) {
			return;
		}
		String userId = UserLoginInfo.getInstances().getUserId();
		if (isAdd) {
			LoginUserDBHelper.exeSQL("delete from Local_User_QuickMenu where lower(UserId)=lower(?) and MenuId=?",
					new Object[] {userId, getMenuId()});
			isAdd = false;
			stateText.setText(R.string.home_add);
			stateText.setTextColor(getResources().getColor(R.color.home_selected));
		} else {
			LoginUserDBHelper.exeSQL("insert into Local_User_QuickMenu(Id,UserId,MenuId,UpdateDate) values(?,?,?,?)",
					new Object[] {UUID.randomUUID().toString(), userId, getMenuId(), StringUtil.toDateTimeStr(new Date())});
			setIsAdd();
		}
	}

	/** The menu's local_menu id (the layout's "menuId"); empty for a menu this build has no screen for. */
	public String getMenuId() {
		return menuId == null ? "" : menuId;
	}
}
