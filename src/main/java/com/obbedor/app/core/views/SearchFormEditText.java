package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * A one-line field of a filter (search) menu: a label over the field. Read from the layout tag (app namespace): label, hint, text.
 */
public class SearchFormEditText extends LinearLayout {

	private TextView labelView;
	private EditText valueEdit;

	public SearchFormEditText(Context context) {
		this(context, null);
	}

	public SearchFormEditText(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.view_search_form_edit_text, R.id.sf_label, R.id.sf_value);
	}

	/** A field drawn by the given layout, with its label and value views. */
	protected SearchFormEditText(Context context, AttributeSet attrs, int layout, int labelId, int valueId) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(layout, this, true);
		labelView = (TextView) findViewById(labelId);
		valueEdit = (EditText) findViewById(valueId);

		String label = StyleableUtil.getString(attrs, "label");
		if (label != null && label.length() > 0)
			labelView.setText(label);
		else
			labelView.setVisibility(View.GONE);
		String hint = StyleableUtil.getString(attrs, "hint");
		if (hint != null && hint.length() > 0)
			valueEdit.setHint(hint);
		else if (label != null && label.length() > 0)
			valueEdit.setHint(getResources().getString(R.string.edit_fill_prefix) + label);
		setText(StyleableUtil.getString(attrs, "text"));
	}

	public String getText() {
		return valueEdit.getText().toString();
	}

	/** Null and the text "null" empty the field. */
	public void setText(String text) {
		if (text == null || "null".equals(text))
			text = "";
		valueEdit.setText(text);
	}

	/** Takes the focus (and the cursor) away from the field. */
	@Override
	public void clearFocus() {
		if (valueEdit != null)
			valueEdit.clearFocus();
		super.clearFocus();
	}
}
