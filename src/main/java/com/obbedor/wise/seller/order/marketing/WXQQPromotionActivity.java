/*
 * Hosts three promotion pages in a ViewPager, each with a button tab and an indicator image. Tab
 * clicks set the pager page, and onPageSelected recolours tabs and swaps indicators, so the tab
 * look follows the pager whether the page changes by swipe or tap. The page views are inflated
 * once and handed out by an inline PagerAdapter. Four public View-taking methods open destination
 * screens; three check a menu permission first and show a toast when it is missing.
 */
package com.obbedor.wise.seller.order.marketing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.basedata.MerchandiseListActivity;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.obbedor.wise.seller.order.promotion.PromotionActivityList;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信/QQ推广
 * */
public class WXQQPromotionActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	/**
	 * Filled before the adapter is set, because the adapter's getCount reads its size.
	 */
	private List<View> pageViews;
	private Button shopTab, commodityTab, activityTab;
	private ImageView shopIndicator, commodityIndicator, activityIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx_qq_promotion);
		initViews();
	}

	private void initViews() {
		initTitleBar();
		initPagerAndTabs();
	}

	private void initTitleBar() {
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("微信QQ推广");
	}

	/**
	 * Pages are inflated with no parent; the pager adapter attaches them. Their order fixes the
	 * indexes 0 shop, 1 commodity, 2 activity used by the tabs.
	 */
	private void initPagerAndTabs() {
		LayoutInflater inflater = LayoutInflater.from(this);
		pageViews = new ArrayList<>();
		pageViews.add(inflater.inflate(R.layout.layout_wx_qq_promotion_shop, null));
		pageViews.add(inflater.inflate(R.layout.layout_wx_qq_promotion_commodity, null));
		pageViews.add(inflater.inflate(R.layout.layout_wx_qq_promotion_activity, null));
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

		shopIndicator = (ImageView) findViewById(R.id.iv_shop_indicator);
		shopTab = (Button) findViewById(R.id.btn_shop_tab);
		shopTab.setOnClickListener(this);

		commodityIndicator = (ImageView) findViewById(R.id.iv_commodity_indicator);
		commodityTab = (Button) findViewById(R.id.btn_commodity_tab);
		commodityTab.setOnClickListener(this);

		activityIndicator = (ImageView) findViewById(R.id.iv_activity_indicator);
		activityTab = (Button) findViewById(R.id.btn_activity_tab);
		activityTab.setOnClickListener(this);
	}


	@Override
	public void onPageScrolled(int i, float v, int i1) {

	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
			case 0:
				shopTab.setTextColor(getResources().getColor(R.color.tab_select_line));
				commodityTab.setTextColor(getResources().getColor(R.color.black));
				activityTab.setTextColor(getResources().getColor(R.color.black));

				shopIndicator.setVisibility(View.VISIBLE);
				commodityIndicator.setVisibility(View.GONE);
				activityIndicator.setVisibility(View.GONE);
				break;
			case 1:
				shopTab.setTextColor(getResources().getColor(R.color.black));
				commodityTab.setTextColor(getResources().getColor(R.color.tab_select_line));
				activityTab.setTextColor(getResources().getColor(R.color.black));

				shopIndicator.setVisibility(View.GONE);
				commodityIndicator.setVisibility(View.VISIBLE);
				activityIndicator.setVisibility(View.GONE);
				break;
			case 2:
				shopTab.setTextColor(getResources().getColor(R.color.black));
				commodityTab.setTextColor(getResources().getColor(R.color.black));
				activityTab.setTextColor(getResources().getColor(R.color.tab_select_line));

				shopIndicator.setVisibility(View.GONE);
				commodityIndicator.setVisibility(View.GONE);
				activityIndicator.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	@Instrumented
	@Override
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		// Tab clicks only move the pager; highlighting happens in onPageSelected when the page
		// actually changes.
		switch (view.getId()) {
			case R.id.btn_shop_tab:
				viewPager.setCurrentItem(0);
				break;
			case R.id.btn_commodity_tab:
				viewPager.setCurrentItem(1);
				break;
			case R.id.btn_activity_tab:
				viewPager.setCurrentItem(2);
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the shop invitation screen without a permission check, with a slide-in-from-bottom
	 * transition.
	 */
	public void promoteShop(View view) {
		Intent intent = new Intent(this, InviteCustomOpenInternetShopDialog.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_bottom_in, 0);
	}

	/**
	 * Requires view permission on menu 140101 before opening the merchandise list.
	 */
	public void promoteCommodity(View view) {
		if(!BusiUtil.getPermByMenuId("140101",BusiUtil.PERM_VIEW)){
			showToastMessage("对不起，您无权限进行该操作");
			return;
		}
		startActivity(new Intent(this, MerchandiseListActivity.class));
	}

	/**
	 * Opens the same promotion list as promoteActivity, told apart only by activityType "2"
	 * instead of "1", and gated by menu 160101.
	 */
	public void promotePackage(View view) {
		if(!BusiUtil.getPermByMenuId("160101",BusiUtil.PERM_VIEW)){
			showToastMessage("对不起，您无权限进行该操作");
			return;
		}
		Intent intent = new Intent(this, PromotionActivityList.class);
		intent.putExtra("activityType", "2");
		startActivity(intent);
	}

	/**
	 * Gated by menu 160301 and opens the promotion list with activityType "1".
	 */
	public void promoteActivity(View view) {
		if(!BusiUtil.getPermByMenuId("160301",BusiUtil.PERM_VIEW)){
			showToastMessage("对不起，您无权限进行该操作");
			return;
		}
		Intent intent = new Intent(this, PromotionActivityList.class);
		intent.putExtra("activityType", "1");
		startActivity(intent);
	}

	/**
	 * Each page's key is the view itself, so isViewFromObject compares identities; destroyItem
	 * detaches the cached view, which instantiateItem can attach again later because pageViews
	 * keeps it.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

	};
}
