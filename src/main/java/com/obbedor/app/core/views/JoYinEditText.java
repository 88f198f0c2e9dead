/*
 * Keeps one clear icon in the right compound-drawable slot and empties the text when a finger is
 * lifted over that slot. init picks the icon once, setClearIconVisible swaps it in or out while
 * keeping the other three drawables, and onTouchEvent acts only while the slot holds a drawable.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obbedor.wise.seller.R;

/**
 * An EditText with a clear icon at its right end: a tap on the icon empties the field. The icon
 * shows only when setClearIconVisible(true) was called.
 */
public class JoYinEditText extends EditText {

	private Drawable clearIcon;

	public JoYinEditText(Context context) {
		super(context);
		init();
	}

	public JoYinEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JoYinEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Index 2 is the right drawable. One set in the layout becomes the icon, otherwise the
		// default delete image is used, and either way it starts hidden.
		Drawable right = getCompoundDrawables()[2];
		clearIcon = right != null ? right : getResources().getDrawable(R.drawable.btn_select_delete);
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
	}

	public void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// getTotalPaddingRight covers the padding plus the drawable and its gap, so the hit
			// band runs from this x to the inner edge of the right padding.
			int iconLeft = getWidth() - getTotalPaddingRight();
			if (event.getX() >= iconLeft && event.getX() <= getWidth() - getPaddingRight()) {
				setText("");
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
