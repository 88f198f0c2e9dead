package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;

import com.obbedor.app.core.adapter.HelpViewPagerAdapter;

import java.util.List;

/**
 * Pager of a banner (LowCouplingBannerView): one page per given banner view, the page object
 * being the view itself.
 */
public class BannerViewPagerAdapter extends HelpViewPagerAdapter {

	public BannerViewPagerAdapter(List<View> pageViews, Activity activity) {
		super(pageViews, activity);
	}
}
