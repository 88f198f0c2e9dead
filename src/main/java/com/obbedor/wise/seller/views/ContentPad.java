package com.obbedor.wise.seller.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pad of buttons that rises from the bottom of the screen over a dimmed layer ("拍照 / 从相册选取 /
 * 取消" ...). Buttons are added first; {@link #setup()} then builds the pad's view, which the caller
 * adds to the window (its background, R.id.contentpdpanel, is the dimmed layer). {@link #hidden()}
 * hides the view again; callers show it by making it visible.
 */
public class ContentPad {

	private final Context context;
	private final List<PadButton> buttons = new ArrayList<PadButton>();
	private View padView;
	private LinearLayout buttonLayout;
	private boolean outsideTouchEnable;

	public ContentPad(Context context) {
		this.context = context;
	}

	/**
	 * Adds a button at the bottom of the pad.
	 *
	 * @param text          the button's text
	 * @param backgroundRes its background drawable
	 * @param listener      what a click does (the listener hides the pad itself when it should)
	 * @param textColorRes  its text colour
	 */
	public void addButton(String text, int backgroundRes, View.OnClickListener listener, int textColorRes) {
		buttons.add(new PadButton(text, backgroundRes, listener, textColorRes));
	}

	/** Builds the pad's view: the buttons one under another, each with a margin around it. */
	public View setup() {
		return build(true);
	}

	/** Builds the pad's view in the login pad's style: the buttons edge to edge, without margins. */
	public View setupForLogin() {
		return build(false);
	}

	/** Whether a touch on the dimmed layer outside the buttons hides the pad. */
	public void setOutsideTouchEnable(boolean enable) {
		this.outsideTouchEnable = enable;
	}

	/** Hides the pad's view. */
	public void hidden() {
		if (padView != null) {
			padView.setVisibility(View.GONE);
		}
	}

	private View build(boolean withMargins) {
		padView = LayoutInflater.from(context).inflate(R.layout.view_content_pad, null);
		buttonLayout = (LinearLayout) padView.findViewById(R.id.content_pad_buttons);
		if (!withMargins) {
			buttonLayout.setPadding(0, 0, 0, 0);
		}
		int height = context.getResources().getDimensionPixelSize(R.dimen.home_pad_button_height);
		int margin = withMargins ? context.getResources().getDimensionPixelSize(R.dimen.home_padding) / 2 : 0;
		for (PadButton b : buttons) {
			Button button = new Button(context);
			button.setText(b.text);
			button.setBackgroundResource(b.backgroundRes);
			button.setTextColor(context.getResources().getColor(b.textColorRes));
			button.setOnClickListener(b.listener);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height);
			lp.setMargins(0, margin, 0, margin);
			buttonLayout.addView(button, lp);
		}
		padView.setOnTouchListener(this::onPadTouch);
		return padView;
	}

	/** Touches on the dimmed layer stop here; with outside touch enabled, a tap there hides the pad. */
	private boolean onPadTouch(View v, MotionEvent event) {
		if (outsideTouchEnable && event.getAction() == MotionEvent.ACTION_UP) {
			Rect rect = new Rect();
			buttonLayout.getHitRect(rect);
			if (!rect.contains((int) event.getX(), (int) event.getY())) {
				hidden();
			}
		}
		return true;
	}

	private static final class PadButton {
		final String text;
		final int backgroundRes;
		final View.OnClickListener listener;
		final int textColorRes;

		PadButton(String text, int backgroundRes, View.OnClickListener listener, int textColorRes) {
			this.text = text;
			this.backgroundRes = backgroundRes;
			this.listener = listener;
			this.textColorRes = textColorRes;
		}
	}
}
