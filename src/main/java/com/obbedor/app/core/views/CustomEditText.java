/*
 * Wraps a label and an EditText from a layout and configures them once in the constructor from tag
 * attributes read through StyleableUtil. A missing or empty label hides the label view. inputtype
 * "1" or "2" switches the keyboard type; any other value keeps the layout's own type. After
 * construction, the text, hint, color and watcher calls all go straight to the inner EditText.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * An input with an optional label on one row and a bottom line (register screen). Read from the
 * layout tag (app namespace): label, hint, text, inputtype ("1" number, "2" phone).
 */
public class CustomEditText extends LinearLayout {

	private TextView labelView;
	private EditText valueEdit;

	public CustomEditText(Context context) {
		this(context, null);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_custom_edit_text, this, true);
		labelView = (TextView) findViewById(R.id.ce_label);
		valueEdit = (EditText) findViewById(R.id.ce_input);

		// A null or empty label hides the label view entirely instead of leaving an empty gap.
		String label = StyleableUtil.getString(attrs, "label");
		if (label != null && label.length() > 0)
			labelView.setText(label);
		else
			labelView.setVisibility(View.GONE);
		String hint = StyleableUtil.getString(attrs, "hint");
		// An empty hint attribute is still applied; only a missing one keeps the layout's hint.
		if (hint != null)
			valueEdit.setHint(hint);
		String inputType = StyleableUtil.getString(attrs, "inputtype");
		// Calling equals on the literal stays null-safe when the attribute is absent.
		if ("1".equals(inputType))
			valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		else if ("2".equals(inputType))
			valueEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		String text = StyleableUtil.getString(attrs, "text");
		// Applied last, after the input type has been set.
		if (text != null)
			valueEdit.setText(text);
	}

	/** The editable text itself (for Selection and the like). */
	public Editable getText() {
		return valueEdit.getText();
	}

	/** The text, trimmed. */
	public String getTextStr() {
		// Trimmed, so a value of only spaces reads as empty; getText gives the untrimmed Editable.
		return valueEdit.getText().toString().trim();
	}

	public EditText getTextValueView() {
		return valueEdit;
	}

	public void setText(String text) {
		// Null becomes empty, but the literal text "null" is shown as it is.
		valueEdit.setText(text == null ? "" : text);
	}

	public void setHint(String hint) {
		valueEdit.setHint(hint);
	}

	public void setHintColor(int color) {
		valueEdit.setHintTextColor(color);
	}

	public void setTextcolor(int color) {
		valueEdit.setTextColor(color);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		// Watchers also fire for text set through setText and the text attribute read after they
		// are added.
		valueEdit.addTextChangedListener(watcher);
	}
}
