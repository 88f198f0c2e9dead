/*
 * Shows one image of a JSON array at a time, with a dot for each item beneath it. Each
 * setNowSelect call advances to the next item, wrapping around, loads that item's ActivityImage
 * and dims every other dot.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动轮播图：一次显示一项的图片（ActivityImage），底部圆点标出当前项；setNowSelect 切到下一项（循环）。
 */
public class BannerView extends FrameLayout {

	ImageView imageView = null;

	LinearLayout dotsLayout = null;

	private JSONArray data = new JSONArray();

	/**
	 * Index of the shown item; -1 means none yet, so the first advance shows item 0.
	 */
	private int current = -1;

	public BannerView(Context context) {
		this(context, null);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_banner, this, true);
		imageView = (ImageView) findViewById(R.id.bv_image);
		dotsLayout = (LinearLayout) findViewById(R.id.bv_dots);
	}

	public void setData(JSONArray data) {
		// Null becomes an empty array, so later length checks need no null test.
		this.data = data == null ? new JSONArray() : data;
		dotsLayout.removeAllViews();
		// 8 dp in pixels; at density 2 each dot is 16 px with 8 px margins on both sides.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < this.data.length(); i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.leftMargin = size / 2;
			lp.rightMargin = size / 2;
			dot.setLayoutParams(lp);
			dot.setImageResource(R.drawable.dot);
			dotsLayout.addView(dot);
		}
		current = -1;
	}

	/** 显示下一项 */
	public void setNowSelect() {
		if (data.length() == 0)
			return;
		// With three items the index runs 0, 1, 2, then back to 0.
		current = (current + 1) % data.length();
		JSONObject item = data.optJSONObject(current);
		AsyncImageLoader.loadImageByPicasso(imageView, item == null ? "" : item.optString("ActivityImage", ""),
				R.drawable.no_photo, getContext());
		for (int i = 0; i < dotsLayout.getChildCount(); i++)
			dotsLayout.getChildAt(i).setAlpha(i == current ? 1f : 0.4f);
	}
}
