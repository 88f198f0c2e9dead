/*
 * Builds a labelled multi-line remark field from layout attributes and switches it between
 * editable and read-only. The constructor settles the editing hint and the mustInput flag and
 * keeps both in fields. setCanEdit uses them to restore the mark and hint when editing is turned
 * back on, and replaces the hint with the empty-value text or nothing when the field is read-only.
 * A text watcher trims only what the user types beyond maxLength.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.wise.seller.R;

/**
 * A remark field: a label over a multi-line value. Read from the layout tag (app namespace):
 * label, hint, text, mustinput, showline, enabled, maxLength (default 200).
 */
public class FormRemarkEditText extends RelativeLayout {

	private TextView labelView;
	private EditText valueEdit;
	private ImageView mustInputImage;
	private View topLine;
	private LinearLayout lineLayout;

	private int maxLength = 200;
	private CharSequence editHint;
	private boolean mustInput;

	public FormRemarkEditText(Context context) {
		this(context, null);
	}

	public FormRemarkEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_form_remark_edit_text, this, true);
		labelView = (TextView) findViewById(R.id.fr_label);
		valueEdit = (EditText) findViewById(R.id.fr_value);
		mustInputImage = (ImageView) findViewById(R.id.fr_must);
		topLine = findViewById(R.id.fr_top_line);
		lineLayout = (LinearLayout) findViewById(R.id.fr_line);

		String label = StyleableUtil.getString(attrs, "label");
		if (label != null && label.length() > 0) {
			labelView.setText(label);
			// The default hint is the fill prefix followed by the label; a non-empty hint
			// attribute replaces it.
			valueEdit.setHint(getResources().getString(R.string.edit_fill_prefix) + label);
		} else {
			findViewById(R.id.fr_label_area).setVisibility(View.GONE);
		}
		String hint = StyleableUtil.getString(attrs, "hint");
		if (hint != null && hint.length() > 0)
			valueEdit.setHint(hint);
		mustInput = StyleableUtil.getBoolean(attrs, "mustinput", false);
		mustInputImage.setVisibility(mustInput ? View.VISIBLE : View.GONE);
		// Captured after both label and hint are applied, so the hint that won is the one
		// setCanEdit(true) restores.
		editHint = valueEdit.getHint();
		lineLayout.setVisibility(StyleableUtil.getBoolean(attrs, "showline", true) ? View.VISIBLE : View.GONE);
		setMaxLength(StyleableUtil.getInt(attrs, "maxLength", 200));
		valueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: with maxLength 200, pasting into a focused field to 250 characters
				// shows the toast and keeps the first 200.
				if (s.length() > maxLength && valueEdit.isEnabled() && valueEdit.isFocused()) {
					Toast.makeText(getContext(), R.string.edit_over_length, Toast.LENGTH_SHORT).show();
					s.delete(maxLength, s.length());
				}
			}
		});
		// Runs before setText so that setText sees the read-only state and chooses the matching
		// hint.
		setCanEdit(StyleableUtil.getBoolean(attrs, "enabled", true));
		setText(StyleableUtil.getString(attrs, "text"));
	}

	public String getText() {
		return valueEdit.getText().toString();
	}

	/** Null and the text "null" show as empty. */
	public void setText(String text) {
		if (text == null || "null".equals(text))
			text = "";
		valueEdit.setText(text);
		// While read-only, an empty value shows the "none" string and a non-empty one clears the
		// hint.
		if (!valueEdit.isEnabled())
			valueEdit.setHint(text.length() == 0 ? getResources().getString(R.string.edit_none) : "");
	}

	/** false: read-only (an empty remark shows "无"), without the must-input mark. */
	public void setCanEdit(boolean canEdit) {
		valueEdit.setEnabled(canEdit);
		valueEdit.setFocusable(canEdit);
		valueEdit.setFocusableInTouchMode(canEdit);
		if (!canEdit) {
			mustInputImage.setVisibility(View.GONE);
			valueEdit.setHint(getText().length() == 0 ? getResources().getString(R.string.edit_none) : "");
		} else {
			mustInputImage.setVisibility(mustInput ? View.VISIBLE : View.GONE);
			// The editing hint comes back from editHint, which setTextHint keeps current.
			valueEdit.setHint(editHint);
		}
	}

	/** The most characters the user may type; text set in code is not cut. */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setMinLines(int lines) {
		valueEdit.setMinLines(lines);
	}

	public void setTextHint(String hint) {
		// Stored as well, so a later switch from read-only back to editable shows this hint rather
		// than the older one.
		editHint = hint;
		valueEdit.setHint(hint);
	}

	public void hideTopLine() {
		topLine.setVisibility(View.GONE);
	}
}
