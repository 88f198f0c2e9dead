package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager of a banner (LowCouplingBannerView): one page per given banner view, the page object
 * being the view itself.
 */
public class BannerViewPagerAdapter extends PagerAdapter {

	private final List<View> pageViews;

	/** The activity showing the banner is not needed by the pages themselves. */
	public BannerViewPagerAdapter(List<View> pageViews, Activity activity) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews == null ? 0 : pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pageViews.get(position);
		if (page.getParent() == null)
			container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
