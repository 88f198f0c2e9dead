package com.obbedor.app.core.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.listener.IntegerKeyListener;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One form row: a label with an optional must-input mark and an editable value. Read from the
 * layout tag (app namespace): label, hint, text, mustinput, showline, enabled, inputtype ("1"
 * number, "2" phone, "3" email), isNumericKeypad, isIntegerKeypad, maxLength (default 200).
 */
public class FormEditText extends RelativeLayout {

	TextView labelView;

	EditText valueEdit;

	ImageView mustInputImage;

	private View topLine;
	private LinearLayout mainLayout;
	private LinearLayout labelLayout;
	private LinearLayout lineLayout;
	private TextView retailTag;
	private TextView shopTag;
	private TextView secondText;
	private TextView rightText;
	private ImageView extraButton;
	private ImageView arrowImage;

	/** The watcher set by setOnTextChangedListener; replaced on the next call. */
	private TextWatcher onTextChangedWatcher;

	/** The most characters the user may type (maxLength, default 200). */
	private int maxLength = 200;

	private boolean inputMoney = false;
	private boolean moneyAllowNegative = false;
	/** An empty read-only value reads "无限制" instead of "无". */
	private boolean noLimited = false;
	/** The hint the row had while editable, shown again when it becomes editable. */
	private CharSequence editHint;

	public FormEditText(Context context) {
		this(context, null);
	}

	public FormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_form_edit_text, this, true);

		labelView = (TextView) findViewById(R.id.fe_label);
		valueEdit = (EditText) findViewById(R.id.txtValue);
		mustInputImage = (ImageView) findViewById(R.id.fe_must);
		topLine = findViewById(R.id.fe_top_line);
		mainLayout = (LinearLayout) findViewById(R.id.fe_main);
		labelLayout = (LinearLayout) findViewById(R.id.fe_label_area);
		lineLayout = (LinearLayout) findViewById(R.id.fe_line);
		retailTag = (TextView) findViewById(R.id.fe_tag_retail);
		shopTag = (TextView) findViewById(R.id.fe_tag_shop);
		secondText = (TextView) findViewById(R.id.fe_second);
		rightText = (TextView) findViewById(R.id.fe_right);
		extraButton = (ImageView) findViewById(R.id.fe_extra);
		arrowImage = (ImageView) findViewById(R.id.fe_arrow);

		setMust_edit(StyleableUtil.getBoolean(attrs, "mustinput", false));
		setShowline(StyleableUtil.getBoolean(attrs, "showline", true));
		setLabel(StyleableUtil.getString(attrs, "label"));

		String inputType = StyleableUtil.getString(attrs, "inputtype");
		if ("1".equals(inputType))
			valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		else if ("2".equals(inputType))
			valueEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		else if ("3".equals(inputType))
			valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		if (StyleableUtil.getBoolean(attrs, "isNumericKeypad", false))
			valueEdit.setKeyListener(new DigitsKeyListener(false, true));
		if (StyleableUtil.getBoolean(attrs, "isIntegerKeypad", false))
			valueEdit.setKeyListener(new IntegerKeyListener());

		maxLength = StyleableUtil.getInt(attrs, "maxLength", 200);
		valueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only what the user types is cut; text set in code may be longer.
				if (s.length() > maxLength && valueEdit.isEnabled() && valueEdit.isFocused()) {
					Toast.makeText(getContext(), R.string.edit_over_length, Toast.LENGTH_SHORT).show();
					s.delete(maxLength, s.length());
				}
			}
		});

		String hint = StyleableUtil.getString(attrs, "hint");
		if (hint != null && hint.length() > 0)
			valueEdit.setHint(hint);

		setEnabled(StyleableUtil.getBoolean(attrs, "enabled", true));
		setText(StyleableUtil.getString(attrs, "text"));
	}

	// ---------------------------------------------------------------- label

	/** Sets the label and, for an editable row, the hint "填写" + label; an empty label hides the label column. */
	public void setLabel(String label) {
		if (label != null && label.length() > 0) {
			labelView.setText(label);
			labelLayout.setVisibility(View.VISIBLE);
			if (valueEdit.isEnabled())
				valueEdit.setHint(getResources().getString(R.string.edit_fill_prefix) + label);
		} else {
			labelLayout.setVisibility(View.GONE);
		}
	}

	public String getLabel() {
		return labelView.getText().toString();
	}

	public void setLabelColor(int color) {
		labelView.setTextColor(color);
	}

	/**
	 * Splits the row between label and value: the value column is ratio times as wide as the
	 * label column.
	 */
	public void initLabel(float ratio) {
		LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) labelLayout.getLayoutParams();
		labelParams.width = 0;
		labelParams.weight = 1f;
		labelLayout.setLayoutParams(labelParams);
		View valueArea = findViewById(R.id.fe_value_area);
		LinearLayout.LayoutParams valueParams = (LinearLayout.LayoutParams) valueArea.getLayoutParams();
		valueParams.width = 0;
		valueParams.weight = ratio;
		valueArea.setLayoutParams(valueParams);
	}

	public void setMust_edit(boolean mustEdit) {
		mustInputImage.setVisibility(mustEdit ? View.VISIBLE : View.GONE);
	}

	/** Hides the must-input mark. */
	public void setTipIconGone() {
		mustInputImage.setVisibility(View.GONE);
	}

	// ---------------------------------------------------------------- value

	public String getText() {
		return valueEdit.getText().toString();
	}

	/** Null and the text "null" show as empty. */
	public void setText(String text) {
		if (text == null || "null".equals(text))
			text = "";
		valueEdit.setText(text);
		if (!valueEdit.isEnabled())
			valueEdit.setHint(text.length() == 0 ? emptyReadOnlyHint() : "");
	}

	public EditText getTxtValue() {
		return valueEdit;
	}

	public void setTextValueColor(int color) {
		valueEdit.setTextColor(color);
	}

	public void setTxtValueHint(String hint) {
		valueEdit.setHint(hint);
	}

	/** Puts the cursor at index (clamped to the text). */
	public void setInputSelection(int index) {
		valueEdit.setSelection(Math.max(0, Math.min(index, valueEdit.getText().length())));
	}

	public void setValueSelected(int index) {
		setInputSelection(index);
	}

	/** Focuses the value with the cursor at its end. */
	public void setFocus() {
		valueEdit.requestFocus();
		valueEdit.setSelection(valueEdit.getText().length());
	}

	@Override
	public void setGravity(int gravity) {
		if (valueEdit == null) {
			super.setGravity(gravity);
			return;
		}
		valueEdit.setGravity(gravity);
	}

	/** Lets the value wrap over up to lines lines. */
	public void setHeight(int lines) {
		valueEdit.setSingleLine(false);
		valueEdit.setMaxLines(lines);
	}

	public void setSingleLine() {
		valueEdit.setSingleLine(true);
	}

	/** Shows the value larger and bold (the product name on the product page). */
	public void setTxtSizeBold() {
		valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		valueEdit.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/** Shows the whole-number part of the current amount in bold, e.g. "128" of "128.50". */
	public void setIntBold() {
		String text = getText();
		int dot = text.indexOf('.');
		int end = dot < 0 ? text.length() : dot;
		SpannableString span = new SpannableString(text);
		if (end > 0)
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		valueEdit.setText(span, TextView.BufferType.SPANNABLE);
	}

	/** Shows "***" instead of a value the user may not see, and locks the row. */
	public void setNoPermText() {
		setState(false, false);
		valueEdit.setText(R.string.edit_no_perm_text);
	}

	public void setNoLimited(boolean noLimited) {
		this.noLimited = noLimited;
		if (!valueEdit.isEnabled() && getText().length() == 0)
			valueEdit.setHint(emptyReadOnlyHint());
	}

	private String emptyReadOnlyHint() {
		return getResources().getString(noLimited ? R.string.edit_no_limit : R.string.edit_none);
	}

	// ---------------------------------------------------------------- money input

	/**
	 * Both modes take a decimal number; true (an amount) also allows at most two decimal places,
	 * false (e.g. a discount rate) drops that limit.
	 */
	public void setIsInputMoney(boolean inputMoney) {
		this.inputMoney = inputMoney;
		applyMoneyKeys();
	}

	/** Lets the number take a leading minus sign. */
	public void setMoneyAllowNegtive(boolean allow) {
		this.moneyAllowNegative = allow;
		applyMoneyKeys();
	}

	private void applyMoneyKeys() {
		valueEdit.setKeyListener(new DigitsKeyListener(moneyAllowNegative, true));
		List<InputFilter> filters = new ArrayList<>();
		for (InputFilter filter : valueEdit.getFilters()) {
			if (!(filter instanceof MoneyFilter))
				filters.add(filter);
		}
		if (inputMoney)
			filters.add(new MoneyFilter());
		valueEdit.setFilters(filters.toArray(new InputFilter[0]));
	}

	/**
	 * Rejects typing that would leave more than two digits after the decimal point; text set in
	 * code passes.
	 */
	private class MoneyFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (!valueEdit.isFocused())
				return null;
			String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
					+ dest.subSequence(dend, dest.length());
			int dot = result.indexOf('.');
			if (dot >= 0 && result.length() - dot - 1 > 2)
				return dest.subSequence(dstart, dend);
			return null;
		}
	}

	// ---------------------------------------------------------------- state

	/**
	 * enabled: the value can be edited and the must-input mark follows mustInput; disabled: a
	 * read-only value (an empty one shows "无") without the mark.
	 */
	public void setState(boolean enabled, boolean mustInput) {
		setEnabled(enabled);
		mustInputImage.setVisibility(enabled && mustInput ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (valueEdit == null)
			return;
		boolean wasEnabled = valueEdit.isEnabled();
		if (wasEnabled && !enabled)
			editHint = valueEdit.getHint();
		valueEdit.setEnabled(enabled);
		valueEdit.setFocusable(enabled);
		valueEdit.setFocusableInTouchMode(enabled);
		if (!enabled) {
			valueEdit.setHint(getText().length() == 0 ? emptyReadOnlyHint() : "");
			mustInputImage.setVisibility(View.GONE);
		} else if (!wasEnabled) {
			valueEdit.setHint(editHint);
		}
	}

	// ---------------------------------------------------------------- listeners

	public void addTextChangedListener(TextWatcher watcher) {
		valueEdit.addTextChangedListener(watcher);
	}

	public void addOnTextChangeListener(TextWatcher watcher) {
		valueEdit.addTextChangedListener(watcher);
	}

	/** Like addTextChangedListener, but a later call replaces the watcher set here before. */
	public void setOnTextChangedListener(TextWatcher watcher) {
		if (onTextChangedWatcher != null)
			valueEdit.removeTextChangedListener(onTextChangedWatcher);
		onTextChangedWatcher = watcher;
		if (watcher != null)
			valueEdit.addTextChangedListener(watcher);
	}

	/** Focus changes of the value field. */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		if (valueEdit == null) {
			super.setOnFocusChangeListener(listener);
			return;
		}
		valueEdit.setOnFocusChangeListener(listener);
	}

	// ---------------------------------------------------------------- decorations

	public void setShowline(boolean show) {
		lineLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setTopLineVisiable(boolean show) {
		topLine.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Shows the arrow at the row's end (a row that opens a list). */
	public void setArrow() {
		arrowImage.setVisibility(View.VISIBLE);
	}

	public View getArrow() {
		return arrowImage;
	}

	/** The row itself, for a click on the whole row. */
	public View getMain() {
		return mainLayout;
	}

	/** Leaves room at the right, in line with rows that show an arrow. */
	public void setPaddingRight() {
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				getResources().getDisplayMetrics());
		valueEdit.setPadding(valueEdit.getPaddingLeft(), valueEdit.getPaddingTop(), padding,
				valueEdit.getPaddingBottom());
	}

	/** A button with the given image at the row's end, e.g. a scan button. */
	public void setExtraImageButton(int drawableId, OnClickListener listener) {
		extraButton.setImageResource(drawableId);
		extraButton.setOnClickListener(listener);
		extraButton.setVisibility(View.VISIBLE);
	}

	/** Extra text after the value, e.g. "已抹零0.50". */
	public void setSecondContent(String text) {
		secondText.setText(text);
		secondText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/** Text at the row's right end; empty hides it. */
	public void setTextRight(String text) {
		rightText.setText(text);
		rightText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/** Shows or hides the "零售" (retail) tag after the value. */
	public void setLSShow(boolean show) {
		retailTag.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Shows the "网店" (online shop) tag after the value. */
	public void setInternetShopShow() {
		shopTag.setVisibility(View.VISIBLE);
	}
}
