package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * A read-only form row whose value runs (marquee) when it is longer than the row. Read from the
 * layout tag (app namespace): label, text, hint, showline.
 */
public class FormEditCanRunText extends RelativeLayout {

	private TextView labelView;
	private TextView valueView;

	public FormEditCanRunText(Context context) {
		this(context, null);
	}

	public FormEditCanRunText(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_form_edit_can_run_text, this, true);
		labelView = (TextView) findViewById(R.id.fc_label);
		valueView = (TextView) findViewById(R.id.fc_value);
		// The marquee only runs on a selected view.
		valueView.setSelected(true);

		String label = StyleableUtil.getString(attrs, "label");
		if (label != null && label.length() > 0)
			labelView.setText(label);
		else
			findViewById(R.id.fc_label_area).setVisibility(View.GONE);
		String hint = StyleableUtil.getString(attrs, "hint");
		if (hint != null)
			valueView.setHint(hint);
		findViewById(R.id.fc_line).setVisibility(StyleableUtil.getBoolean(attrs, "showline", true) ? View.VISIBLE : View.GONE);
		setText(StyleableUtil.getString(attrs, "text"));
	}

	public String getText() {
		return valueView.getText().toString();
	}

	/** Null and the text "null" show as empty. */
	public void setText(String text) {
		if (text == null || "null".equals(text))
			text = "";
		valueView.setText(text);
	}
}
