/*
 * Holds an integer count in an EditText that is driven by the minus and add buttons and by typing.
 * Both buttons parse the current text, step it by one and write it back through setCount, while
 * the text watcher caps typed values at maxNumber. Reaching or passing the cap writes maxNumber
 * and fires the out-of-range listener. Other text changes are forwarded to the text-changed
 * listener.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * 整数数量输入：减号 + 输入框 + 加号。数量在 1..maxNumber 之间；加到/输入超过上限时
 * 数量停在上限并回调 OnDataOutRangeListener。
 */
public class NumberAddMinusInputView extends LinearLayout {

	/** 输入超出上限 */
	public interface OnDataOutRangeListener {
		void onDataOutRange();
	}

	/** 输入框文本变化 */
	public interface OnTextChangedListener {
		void onTextChanged(CharSequence s, int start, int before, int count);
	}

	private static final int MIN_NUMBER = 1;

	EditText countEdit = null;

	private int maxNumber = Integer.MAX_VALUE;

	private OnDataOutRangeListener onDataOutRangeListener = null;

	private OnTextChangedListener onTextChangedListener = null;

	public NumberAddMinusInputView(Context context) {
		this(context, null);
	}

	public NumberAddMinusInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_number_add_minus_input, this, true);
		countEdit = (EditText) findViewById(R.id.nam_count);
		TextView minus = (TextView) findViewById(R.id.nam_minus);
		TextView add = (TextView) findViewById(R.id.nam_add);
		minus.setOnClickListener(v -> {
			// Empty or non-numeric text parses to 0, so minus then writes 1. Anything at or below
			// 1 also becomes 1.
			int n = parse(getCount());
			if (n > MIN_NUMBER)
				setCount(n - 1);
			else
				setCount(MIN_NUMBER);
		});
		add.setOnClickListener(v -> {
			int n = parse(getCount());
			// At the cap, the count is rewritten as maxNumber and the listener fires again on
			// every further press.
			if (n >= maxNumber) {
				setCount(maxNumber);
				outOfRange();
			} else {
				setCount(n + 1);
			}
		});
		countEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the upper bound is checked while typing, so 0 or empty text passes through
				// to the listener unchanged.
				if (s.length() > 0 && parseLong(s.toString()) > maxNumber) {
					// The replacement re-enters this watcher with a value in range.
					setCount(maxNumber);
					outOfRange();
					return;
				}
				if (onTextChangedListener != null)
					onTextChangedListener.onTextChanged(s, start, before, count);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void outOfRange() {
		if (onDataOutRangeListener != null)
			onDataOutRangeListener.onDataOutRange();
	}

	private static int parse(String s) {
		long v = parseLong(s);
		// Clamps to the int range, so a huge typed number compares as Integer.MAX_VALUE.
		return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) v;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			// A digit string too long for a long counts as Long.MAX_VALUE, so it is still above
			// any cap. Any other text counts as 0.
			return s.trim().matches("\\+?\\d+") ? Long.MAX_VALUE : 0;
		}
	}

	/** 当前数量文本（空输入为 ""） */
	public String getCount() {
		return countEdit.getText().toString().trim();
	}

	public void setCount(int count) {
		setCount(String.valueOf(count));
	}

	/**
	 * 设置数量；带小数的数量取整数部分。
	 */
	public void setCount(String count) {
		if (count == null)
			count = "";
		int dot = count.indexOf('.');
		// Drops everything from the first dot without rounding: 3.7 becomes 3.
		if (dot >= 0)
			count = count.substring(0, dot);
		countEdit.setText(count);
		// Puts the cursor after the last digit so typing continues at the end.
		countEdit.setSelection(countEdit.getText().length());
	}

	/** 清空输入 */
	public void setCountEmpty() {
		countEdit.setText("");
	}

	public void setMaxNumber(int maxNumber) {
		// The current text is not rechecked here; the new cap applies from the next change or
		// press.
		this.maxNumber = maxNumber;
	}

	public void setOnDataOutRangeListener(OnDataOutRangeListener listener) {
		this.onDataOutRangeListener = listener;
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		this.onTextChangedListener = listener;
	}
}
