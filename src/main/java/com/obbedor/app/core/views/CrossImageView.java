/*
 * Shows either one image or a 2×2 grid in the same frame. setSingleImage hides the grid and loads
 * one URL. setImages hides the single image and fills the four cells from the first four entries
 * of a JSON array. Both load through AsyncImageLoader with no_photo as the placeholder. The four
 * grid ImageViews are looked up once in the constructor and reused on every call.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品图：普通商品一张图；套餐（PackageDetail）把前 4 个子商品的图排成 2×2（十字分隔）。
 * setSnVisible 在图上标出"缺序列号"。
 */
public class CrossImageView extends FrameLayout {

	ImageView singleImage = null;

	View gridLayout = null;

	final ImageView[] gridImages = new ImageView[4];

	public CrossImageView(Context context) {
		this(context, null);
	}

	public CrossImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_cross_image, this, true);
		singleImage = (ImageView) findViewById(R.id.cross_single);
		gridLayout = findViewById(R.id.cross_grid);
		gridImages[0] = (ImageView) findViewById(R.id.cross_img_0);
		gridImages[1] = (ImageView) findViewById(R.id.cross_img_1);
		gridImages[2] = (ImageView) findViewById(R.id.cross_img_2);
		gridImages[3] = (ImageView) findViewById(R.id.cross_img_3);
	}

	/** 普通商品的图片地址 */
	public void setSingleImage(String imageUrl) {
		gridLayout.setVisibility(View.GONE);
		singleImage.setVisibility(View.VISIBLE);
		AsyncImageLoader.loadImageByPicasso(singleImage, imageUrl, R.drawable.no_photo, getContext());
	}

	/**
	 * 套餐的子商品（每项的 ProductImg），最多显示 4 个，不足的格子留空。
	 */
	public void setImages(JSONArray packageDetail) {
		singleImage.setVisibility(View.GONE);
		gridLayout.setVisibility(View.VISIBLE);
		for (int i = 0; i < gridImages.length; i++) {
			// optJSONObject gives null past the end of the array or for an entry that is not an
			// object. So a two-entry array clears cells 2 and 3, and a null array clears all four.
			JSONObject item = packageDetail == null ? null : packageDetail.optJSONObject(i);
			if (item == null) {
				// Cleared explicitly so a cell does not keep the image from an earlier call.
				gridImages[i].setImageDrawable(null);
			} else {
				// A missing ProductImg passes an empty URL, which leaves the loading to
				// AsyncImageLoader.
				AsyncImageLoader.loadImageByPicasso(gridImages[i], item.optString("ProductImg", ""),
						R.drawable.no_photo, getContext());
			}
		}
	}

	public void setImageClickListener(OnClickListener listener) {
		setOnClickListener(listener);
	}

	/** 显示"缺序列号"标记 */
	public void setSnVisible() {
		// Only makes the mark visible; nothing in this class sets it back to hidden.
		findViewById(R.id.cross_sn).setVisibility(View.VISIBLE);
	}
}
