package com.obbedor.app.core.views;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * A label and an input on one row, with a bottom line (online-order screens). Read from the
 * layout tag (app namespace): label, hint, text, showline, enabled.
 */
public class EditView extends LinearLayout {

	private TextView labelView;
	private EditText inputEdit;
	private View bottomLine;

	/** false while the user may not see the value: the row shows "***", getText the real value. */
	private boolean perm = true;
	private String hiddenValue = "";
	private boolean editableBeforeMask = true;

	public EditView(Context context) {
		this(context, null);
	}

	public EditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_edit_view, this, true);
		labelView = (TextView) findViewById(R.id.ev_label);
		inputEdit = (EditText) findViewById(R.id.ev_input);
		bottomLine = findViewById(R.id.ev_line);

		String label = StyleableUtil.getString(attrs, "label");
		if (label != null && label.length() > 0)
			labelView.setText(label);
		else
			labelView.setVisibility(View.GONE);
		String hint = StyleableUtil.getString(attrs, "hint");
		if (hint != null)
			inputEdit.setHint(hint);
		bottomLine.setVisibility(StyleableUtil.getBoolean(attrs, "showline", true) ? View.VISIBLE : View.GONE);
		setViewState(StyleableUtil.getBoolean(attrs, "enabled", true));
		setText(StyleableUtil.getString(attrs, "text"));
	}

	public EditText getEtInput() {
		return inputEdit;
	}

	public String getText() {
		return perm ? inputEdit.getText().toString() : hiddenValue;
	}

	/** Null and the text "null" show as empty. */
	public void setText(String text) {
		if (text == null || "null".equals(text))
			text = "";
		if (perm)
			inputEdit.setText(text);
		else
			hiddenValue = text;
	}

	public void setHint(String hint) {
		inputEdit.setHint(hint);
	}

	/** true: the value can be edited; false: read-only. */
	public void setViewState(boolean canEdit) {
		inputEdit.setEnabled(canEdit);
		inputEdit.setFocusable(canEdit);
		inputEdit.setFocusableInTouchMode(canEdit);
	}

	/** false: the value is masked as "***" and locked; getText still gives the value. */
	public void setPerm(boolean perm) {
		if (this.perm == perm)
			return;
		if (!perm) {
			hiddenValue = inputEdit.getText().toString();
			editableBeforeMask = inputEdit.isEnabled();
			this.perm = false;
			inputEdit.setText(R.string.edit_no_perm_text);
			setViewState(false);
		} else {
			this.perm = true;
			inputEdit.setText(hiddenValue);
			setViewState(editableBeforeMask);
		}
	}

	public void setBottomLineVisibility(int visibility) {
		bottomLine.setVisibility(visibility);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		inputEdit.addTextChangedListener(watcher);
	}

	/** Focus changes of the input; the listener gets the input (getEtInput()) as view. */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		if (inputEdit == null) {
			super.setOnFocusChangeListener(listener);
			return;
		}
		inputEdit.setOnFocusChangeListener(listener);
	}
}
