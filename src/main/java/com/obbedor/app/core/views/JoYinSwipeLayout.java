/*
 * Lays out a row whose first child fills the width and whose other children sit beyond its right
 * edge, revealed by scrolling the whole group left. onInterceptTouchEvent claims a gesture once
 * its horizontal travel passes the touch slop. onTouchEvent then scrolls with the finger within
 * 0..menuWidth and on release snaps fully open or shut. downX, lastX and the scroll offset are
 * shared by both handlers, and the open state is simply getScrollX() > 0.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 左滑出菜单的列表行：第一个子 View 是内容（占满宽度），其余子 View（如置顶、删除按钮）排在它右边，
 * 向左滑动时露出；松手按滑过一半与否展开或收起。iOS 样式（setIos(true)）下展开时点内容只收起菜单。
 */
public class JoYinSwipeLayout extends ViewGroup {

	private boolean swipeEnable = true;

	private boolean ios = false;

	private float downX;

	private float lastX;

	private boolean dragging = false;

	private final int touchSlop;

	public JoYinSwipeLayout(Context context) {
		this(context, null);
	}

	public JoYinSwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeEnable(boolean swipeEnable) {
		this.swipeEnable = swipeEnable;
		if (!swipeEnable)
			scrollTo(0, 0);
	}

	public void setIos(boolean ios) {
		this.ios = ios;
	}

	/**
	 * Sum of the measured widths of the non-GONE menu children, so it is valid only after
	 * measuring. It is the largest scroll offset allowed.
	 */
	private int menuWidth() {
		int w = 0;
		for (int i = 1; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() != GONE)
				w += c.getMeasuredWidth();
		}
		return w;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if (getChildCount() > 0) {
			View content = getChildAt(0);
			measureChild(content, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			height = content.getMeasuredHeight();
		}
		for (int i = 1; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// Menu children may be at most the row width and take the content's height exactly
			// when it is known, so the buttons fill the row height.
			measureChild(c, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
			height = Math.max(height, c.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0;
		int h = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE)
				continue;
			// The content is stretched to the full row width, which puts every later child
			// off-screen to the right until the row is scrolled.
			int w = i == 0 ? r - l : c.getMeasuredWidth();
			c.layout(x, 0, x + w, h);
			x += w;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!swipeEnable)
			return false;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				dragging = false;
				// An open menu is closed by a tap on the content in iOS style.
				if (ios && getScrollX() > 0 && ev.getX() < getWidth() - getScrollX()) {
					smoothClose();
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					// Keeps parents such as a list from taking over the horizontal drag.
					getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swipeEnable)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				// A finger moving left raises the offset: scroll 50, lastX 300 and x 280 give 70,
				// which is then clamped to 0..menuWidth.
				int next = (int) (getScrollX() + lastX - ev.getX());
				scrollTo(Math.max(0, Math.min(menuWidth(), next)), 0);
				lastX = ev.getX();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Half-way rule: with a menu width of 200, an offset of 120 opens fully, while 80
				// or exactly 100 closes.
				if (getScrollX() > menuWidth() / 2)
					scrollTo(menuWidth(), 0);
				else
					smoothClose();
				dragging = false;
				return true;
			default:
				return super.onTouchEvent(ev);
		}
	}

	private void smoothClose() {
		scrollTo(0, 0);
	}
}
