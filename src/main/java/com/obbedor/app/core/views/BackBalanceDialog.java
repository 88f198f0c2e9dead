/*
 * Result dialog with a title, a text and one button; the button dismisses the dialog unless a page
 * listener replaces that behavior.
 */
package com.obbedor.app.core.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * 结存结果提示框：标题、说明和一个"知道了"按钮。按钮默认关闭对话框，setBtnClickListener 可换成页面自己的处理。
 */
public class BackBalanceDialog extends Dialog {

	TextView titleView = null;

	TextView contentView = null;

	public BackBalanceDialog(Context context) {
		super(context);
		setContentView(R.layout.view_back_balance_dialog);
		titleView = (TextView) findViewById(R.id.bbd_title);
		contentView = (TextView) findViewById(R.id.bbd_content);
		findViewById(R.id.bbd_btn).setOnClickListener(v -> dismiss());
	}

	/**
	 * @param type "1" 结存成功，"2" 结存失败（标题红色）
	 */
	public void setContent(String title, String content, String type) {
		titleView.setText(title);
		contentView.setText(content);
		// Only type "2" turns the title red; any other value, including null, uses the normal
		// color.
		titleView.setTextColor(getContext().getResources().getColor("2".equals(type) ? R.color.widget_red : R.color.widget_value));
	}

	public void setBtnClickListener(View.OnClickListener listener) {
		// This replaces the default dismiss, so the listener must close the dialog itself if
		// needed.
		findViewById(R.id.bbd_btn).setOnClickListener(listener);
	}
}
