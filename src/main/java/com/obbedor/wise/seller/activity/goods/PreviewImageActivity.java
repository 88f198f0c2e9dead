/*
 * Shows the picture at the ImageUrl extra and, when CanDownload is set, offers a save button that
 * stores a copy in the phone's gallery. Nothing is loaded and no button appears for an empty URL.
 * The save runs on a new thread, and the loader's callback reports the stored path in a toast.
 */
package com.obbedor.wise.seller.activity.goods;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * 单据影像预览：显示 ImageUrl 的图片；CanDownload 为 true 时可把图片保存到系统相册。
 */
public class PreviewImageActivity extends BaseActivity {

	private String imageUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_image);
		imageUrl = StringUtil.replaceNullStr(getIntent().getStringExtra("ImageUrl"));
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("影像预览");
		// The save button needs both the CanDownload extra and a non-empty URL.
		if (getIntent().getBooleanExtra("CanDownload", false) && StringUtil.isStringNotEmpty(imageUrl)) {
			titleBar.setBtnRightFirst(R.drawable.title_save_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					download();
				}
			}, "保存");
		}
		if (StringUtil.isStringNotEmpty(imageUrl))
			AsyncImageLoader.loadImageByPicasso((ImageView) findViewById(R.id.iv_preview), imageUrl, this);
	}

	/** Saves the picture to the pictures folder, off the main thread. */
	private void download() {
		final AsyncImageLoader loader = new AsyncImageLoader(this, false);
		// Each save gets a distinct name from the current milliseconds.
		final String name = "bill_" + System.currentTimeMillis();
		// The download runs on a separate thread so the screen is not blocked.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loader.loadImageByUrlCallBack(imageUrl, name, "1", new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(ImageView imageView, Drawable imageDrawable, String path) {
						// The path comes from the loader's callback.
						AndroidUtil.showToastMessage(PreviewImageActivity.this, "图片已保存到" + path, Toast.LENGTH_LONG);
					}
				});
			}
		}).start();
	}
}
