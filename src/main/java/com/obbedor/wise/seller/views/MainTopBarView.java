package com.obbedor.wise.seller.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;

/**
 * The top bar of the main screens. Left: the menu button (R.id.ll_first, which opens the sliding
 * menu; screens set its click listener) with a red dot for news in the menu, the title, and the
 * compatibility-mode and data-upload marks. Right: scan, overall search (opens the search screen) and
 * the notice button with its own red dot.
 */
public class MainTopBarView extends RelativeLayout {

	private View menuButton;
	private View redDot;
	private TextView titleText;
	private View modeMark;
	private View syncMark;
	private View barcodeButton;
	private View searchButton;
	private View rightButton;
	private View redDotRight;

	public MainTopBarView(Context context) {
		this(context, null);
	}

	public MainTopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_main_top_bar, this, true);
		setBackgroundResource(R.color.home_bar_background);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.home_bar_height));
		menuButton = findViewById(R.id.ll_first);
		redDot = findViewById(R.id.mtb_red_dot);
		titleText = (TextView) findViewById(R.id.mtb_title);
		modeMark = findViewById(R.id.mtb_mode);
		syncMark = findViewById(R.id.mtb_sync);
		barcodeButton = findViewById(R.id.mtb_barcode);
		searchButton = findViewById(R.id.mtb_search);
		rightButton = findViewById(R.id.mtb_right);
		redDotRight = findViewById(R.id.mtb_red_dot_right);
		barcodeButton.setOnClickListener(this::onBarcodeClick);
		searchButton.setOnClickListener(this::onSearchClick);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	/** Shows the compatibility (offline) mode mark when the app is not in online mode. */
	public void setTopView() {
		modeMark.setVisibility(BusiUtil.isOnlinePattern() ? View.GONE : View.VISIBLE);
	}

	/** Shows or hides the mark telling that offline data is being uploaded. */
	public void setSysDataView(boolean uploading) {
		syncMark.setVisibility(uploading ? View.VISIBLE : View.GONE);
	}

	/** Shows or hides the overall search button. */
	public void setOverallSearch(boolean show) {
		searchButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Shows or hides the scan button. */
	public void setBarcodeVisiable(boolean visible) {
		barcodeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The red dot on the menu button. */
	public void setRedDotVisibility(boolean visible) {
		redDot.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The red dot on the notice button. */
	public void setRedDotRightVisibility(boolean visible) {
		redDotRight.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** What a click on the notice button does. */
	public void setRightIconListener(OnClickListener listener) {
		rightButton.setOnClickListener(listener);
	}

	/** What a click on the menu button does. */
	public void setSlideMenuOnClickListener(OnClickListener listener) {
		menuButton.setOnClickListener(listener);
	}

	private void onSearchClick(View v) {
		getContext().startActivity(new Intent(WiseActions.OverallSearch_Action));
	}

	/** Opens the scanner for a product barcode or code, or a document number. */
	private void onBarcodeClick(View v) {
		Intent intent = new Intent(WiseActions.Scan_Action);
		intent.putExtra("IsMainActicity", true);
		intent.putExtra("ScanHint", getResources().getString(R.string.home_scan_hint));
		getContext().startActivity(intent);
	}
}
