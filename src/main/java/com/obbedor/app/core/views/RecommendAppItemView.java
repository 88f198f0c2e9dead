/*
 * Inflates one recommendation row and fills its texts and icon from a JSON object. The download
 * click and the top line are set by the caller.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.wise.seller.R;

import org.json.JSONObject;

/**
 * 推荐应用列表的一行：图标（RecAppIcon）、名称（RecAppName）、说明（RecAppDesc）和下载按钮。
 */
public class RecommendAppItemView extends LinearLayout {

	public RecommendAppItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_recommend_app_item, this, true);
	}

	public void setAllData(JSONObject app) {
		((TextView) findViewById(R.id.rai_name)).setText(app.optString("RecAppName", ""));
		((TextView) findViewById(R.id.rai_desc)).setText(app.optString("RecAppDesc", ""));
		AsyncImageLoader.loadImageByPicasso((ImageView) findViewById(R.id.rai_icon), app.optString("RecAppIcon", ""),
				R.drawable.no_photo, getContext());
	}

	public void setDownloadOnClickListener(OnClickListener listener) {
		findViewById(R.id.rai_download).setOnClickListener(listener);
	}

	public void setTopLineVisibility(boolean visible) {
		findViewById(R.id.rai_top_line).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
