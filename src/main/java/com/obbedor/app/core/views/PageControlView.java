/*
 * Draws a row of page indicator images for a ViewPager and highlights the current page.
 * bindScrollViewGroup stores the page count, draws page 0, and registers a page listener that
 * redraws on each selection. Each redraw rebuilds every child view from scratch. It uses the
 * custom drawables if they are set, or the built-in defaults otherwise.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbedor.wise.seller.R;

/**
 * 页码控件
 * 
 */
public class PageControlView extends LinearLayout {
	private Context context;
	
	private int pageCount ;
	OnPageEndListener pageEndListener = null;
	
	int llbgRes = 0;
	int focusedRes = 0;
	int indicatorRes = 0;
	
	public void setOnPageEndListener(OnPageEndListener pageEndListener){
		this.pageEndListener = pageEndListener;
	}
	
	public interface OnPageEndListener{
		public void onPageEnd();
	}
	
	public PageControlView(Context context) {
		super(context);
		setContext(context);
	}
	
	public PageControlView(Context context,AttributeSet attrs) {
		super(context,attrs);
		setContext(context);
	}

	
	/**
	 * 	绑定ScrollViewGroup
	 * @param vpContent
	 * @param pageCount
	 */
	public void bindScrollViewGroup(ViewPager vpContent, int pageCount) {

		this.pageCount = pageCount;
		updateIndicators(0);
		// setOnPageChangeListener replaces any listener already set on the pager.
		vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageSelected(int pageIndex) {
				
				updateIndicators(pageIndex);
			}
		});
	}
	
	private void setContext(Context context)
	{
		this.context = context;
	}
	
	/**
	 * 更新指示
	 */
	private void updateIndicators(int pageIndex) {

		// Old indicators are cleared first, so a page count of 0 or 1 leaves the control empty.
		removeAllViews();
		if (pageCount <= 1) {
			return;
		}
		// Wraps out-of-range indexes; e.g. index 7 with 5 pages becomes 2.
		if (pageIndex >= pageCount) {
			pageIndex %= pageCount;
		}
		if (pageIndex < 0) {
			// Negative indexes are mirrored; e.g. -2 becomes 2.
			pageIndex = -pageIndex;
		}
		currentIndex = pageIndex;

		setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(params);
		ll.setBackgroundResource(getLlbgRes());
		addView(ll);
		// The same params object goes to every indicator, giving each 10 px margins on both sides.
		params.setMargins(10, 0, 10, 0);
		for (int i = 0; i < pageCount; i++) {
			ImageView image = new ImageView(context);
			image.setLayoutParams(params);
			if (pageIndex == i) {
				image.setImageResource(getFacusedRes());
			} else {
				image.setImageResource(getIndicatorRes());
			}
			ll.addView(image);
		}
	}
	
	/**
	 * Stays -1 until a redraw with more than one page sets it.
	 */
	private int currentIndex = -1;
	
	/**
	 * A value of 0 means unset and selects the default drawable; the other two resource getters
	 * follow the same rule.
	 */
	public int getLlbgRes() {
		if(llbgRes ==0)
			return R.drawable.page_select_bg;
		
		return llbgRes;
	}

	public void setLlbgRes(int llbgRes) {
		this.llbgRes = llbgRes;
	}

	public int getFacusedRes() {
		if(focusedRes==0)
			return R.drawable.page_indicator_focused;
		
		return focusedRes;
	}

	public void setFacusedRes(int facusedRes) {
		this.focusedRes = facusedRes;
	}

	public int getIndicatorRes() {
		if(indicatorRes==0)
			return R.drawable.page_indicator;
		
		return indicatorRes;
	}

	public void setIndicatorRes(int indicatorRes) {
		this.indicatorRes = indicatorRes;
	}

	//当前页
	public int getCurrentIndex()
	{
		return currentIndex;
	}
	
}
