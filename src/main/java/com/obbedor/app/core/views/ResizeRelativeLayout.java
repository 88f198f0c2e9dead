/*
 * Infers the soft keyboard from large height changes of this layout and hides or restores one
 * registered view in response. Hiding also depends on the product rows and the focused view;
 * restoring does not.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 开单页的根布局：软键盘弹出（高度明显变小）时隐藏底部按钮栏，键盘收起时恢复。
 * 正在编辑的是 doNotHide 列表中的控件（它们在按钮栏附近，需要看着输入）时不隐藏。
 * 带商品的单据（hasProduct，默认 true）在还没有商品行时也不隐藏。
 */
public class ResizeRelativeLayout extends RelativeLayout {

	/** 高度变小超过这个比例视为软键盘弹出 */
	private static final float KEYBOARD_RATIO = 0.25f;

	private List<?> listData = null;

	private List<View> doNotHideViewList = new ArrayList<View>();

	private View viewNeedToHide = null;

	/** 键盘收起后按钮栏恢复的可见性 */
	private int viewNeedToHideVisibility = View.VISIBLE;

	private boolean hasProduct = true;

	public ResizeRelativeLayout(Context context) {
		super(context);
	}

	public ResizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh 0 is the first layout, not a keyboard change. Nothing happens until a view to hide
		// has been set.
		if (viewNeedToHide == null || oldh == 0)
			return;
		// Example: a drop from 1800 to 1100 is 700, more than 450, so the view is hidden. Going
		// back up, 700 exceeds a quarter of 1800, so it is restored.
		if (oldh - h > oldh * KEYBOARD_RATIO) {
			if (shouldHide())
				post(() -> viewNeedToHide.setVisibility(View.GONE));
		} else if (h - oldh > h * KEYBOARD_RATIO) {
			post(() -> viewNeedToHide.setVisibility(viewNeedToHideVisibility));
		}
	}

	private boolean shouldHide() {
		// With hasProduct set, a null or empty product list keeps the view shown.
		if (hasProduct && (listData == null || listData.isEmpty()))
			return false;
		View focused = findFocus();
		for (View v : doNotHideViewList) {
			// Matches the focused view itself or any view inside a listed container.
			if (v != null && focused != null && (v == focused || isAncestor(v, focused)))
				return false;
		}
		return true;
	}

	private static boolean isAncestor(View parent, View child) {
		Object p = child.getParent();
		while (p instanceof View) {
			if (p == parent)
				return true;
			p = ((View) p).getParent();
		}
		return false;
	}

	/** 单据的商品行 */
	public void setListData(List<?> listData) {
		this.listData = listData;
	}

	public void setHasProduct(boolean hasProduct) {
		this.hasProduct = hasProduct;
	}

	public void setDoNotHideViewList(List<View> doNotHideViewList) {
		this.doNotHideViewList = doNotHideViewList == null ? new ArrayList<View>() : doNotHideViewList;
	}

	public void setViewNeedToHide(View view) {
		this.viewNeedToHide = view;
	}

	public void setViewNeedToHideVisibility(int visibility) {
		this.viewNeedToHideVisibility = visibility;
	}
}
