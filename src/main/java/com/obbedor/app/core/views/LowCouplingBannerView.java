/*
 * Shows a swipeable banner of image pages with a row of dot indicators. setData takes BannerItem
 * pairs of image and click listener, inflates one page per item into the pager, then resets the
 * dots to the first page. The view listens to its own pager, so onPageSelected keeps currentIndex
 * and the highlighted dot in step with swipes. setNowSelect advances from that index. Only the
 * attribute constructor inflates banner_view, which holds the pager, the dot row and the
 * new-corner badge.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BannerViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class LowCouplingBannerView extends LinearLayout implements ViewPager.OnPageChangeListener {
 	Context context;
 	private List<View> pageViews;
	private ImageView[] dots; // 小圆点图片的集合
	private ViewPager pager;
	private BannerViewPagerAdapter pagerAdapter;
	private BannerItem[] items = null;
	
	public LowCouplingBannerView(Context context) {
		super(context);
		this.context = context;
	}

	public LowCouplingBannerView(Context context,AttributeSet attrs){
		super(context,attrs); 
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.banner_view, this, true);
	}
	
	/**
	 * Pages must be built before initDots, because initDots sizes the dot array from pageViews.
	 */
	public void setData(BannerItem[] items){
		this.items = items;
		populateBanners();
		initDots();
	}
	
	/*
	 * one item constructed with an image and a click listener.
	 * */
	public static class BannerItem{
		private Drawable image;
		private OnClickListener clickListener;
		public BannerItem(Drawable image,OnClickListener clickListener){
			this.image = image;
			this.clickListener = clickListener;
		}
	}
	
	private void populateBanners() {
		LayoutInflater inflater = LayoutInflater.from(context);
		pageViews = new ArrayList<View>();
		
		// With null items, pageViews stays empty and no adapter is set, so no dots are shown.
		if(items != null){
			for (BannerItem item : items) {
				View view = inflater.inflate(R.layout.banner,null);
				pageViews.add(view);
				ImageView imageView = (ImageView) view.findViewById(R.id.banner_img);
				imageView.setImageDrawable(item.image);
				view.setOnClickListener(item.clickListener);
			}
		
			pagerAdapter = new BannerViewPagerAdapter(pageViews, BaseActivity.baseAct);
			pager = (ViewPager) findViewById(R.id.bannerPager);

			pager.setAdapter(pagerAdapter);
			pager.setOnPageChangeListener(this);		
		}
	}
	
	private int currentIndex;

	/**
	 * Moves to the next page and wraps at the end; e.g. with 3 pages and currentIndex 2, page 0 is
	 * selected. The first call after creation only clears firstLoad.
	 */
	public void setNowSelect()
	{
		//刚开始的时候不触发滑动
		if(!firstLoad)
		{
			pager.setCurrentItem((currentIndex+1)%(pageViews.size()));
		}
		else{
			firstLoad = false;
		}
	}
	
	private boolean firstLoad = true;
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	/**
	 * 初始化小点
	 */
	private void initDots() {
		// Reuses dot ImageViews already in the layout's ll row, in order, so that row needs at
		// least as many children as there are pages; extra children are left untouched.
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		dots = new ImageView[pageViews.size()];
		// 循环取到小点图片
		for (int i = 0; i < pageViews.size(); i++) {
			// The first dot gets the dot drawable and all others dot_activity, matching the images
			// setCurrentDot uses for selected and unselected.
			dots[i] = (ImageView) ll.getChildAt(i);
			if (i==0)
				dots[i].setImageResource(R.drawable.dot);
			else
				dots[i].setImageResource(R.drawable.dot_activity);
			dots[i].setVisibility(View.VISIBLE);
			dots[i].setEnabled(true);
		}
		currentIndex = 0;
		if (dots.length > 0)
			dots[currentIndex].setEnabled(false);//选中第一个点
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}
	
	public void setNewCorner(boolean show)
	{
		if(show)
			findViewById(R.id.newcorner).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.newcorner).setVisibility(View.GONE);		
	}
	
	/**
	 * 这方法是用来设置小圆点根据当前View换的
	 * @param position
	 */
	private void setCurrentDot(int position) {
        // Positions outside the page range are ignored.
        if (position < 0 || position > pageViews.size() - 1 ) {
            return;
        }
        
        // The selected dot is disabled and the previously selected one is re-enabled before
        // currentIndex moves; then every dot's image is redrawn.
        dots[position].setEnabled(false);
        dots[currentIndex].setEnabled(true);
        currentIndex = position;
        
        for(int i =0 ;i < dots.length; i++){
        	if(position == i)
        		dots[i].setImageResource(R.drawable.dot);
        	else
        		dots[i].setImageResource(R.drawable.dot_activity);
        }//选中的小圆点与其余小圆点使用不同图片
	}
}
