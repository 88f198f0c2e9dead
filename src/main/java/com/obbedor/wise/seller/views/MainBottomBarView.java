package com.obbedor.wise.seller.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obbedor.wise.seller.R;

/**
 * The bottom bar of the main-level screens opened from the main screen (customers and suppliers):
 * its button leads back to the main screen, with a mark when there is unread receive/pay news.
 */
public class MainBottomBarView extends FrameLayout {

	/** The main screen. */
	private static final String MAIN_ACTIVITY = "com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity";

	private View receivePayDot;
	/** Set once the account-set change screen has been opened from this screen. */
	private boolean hasStartedSobChangeActivity;

	public MainBottomBarView(Context context) {
		this(context, null);
	}

	public MainBottomBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_main_bottom_bar, this, true);
		setBackgroundResource(R.color.home_bar_background);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.home_bar_height));
		receivePayDot = findViewById(R.id.mbb_receive_pay_dot);
		findViewById(R.id.mbb_main).setOnClickListener(this::onMainClick);
	}

	/** Shows or hides the unread receive/pay mark. */
	public void setNoReadIconForReceivePay(boolean show) {
		receivePayDot.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Records that the account set may have been changed from this screen, so the main screen is
	 * built anew (for the new account set) when the user goes back to it.
	 */
	public void setHasStartedSobChangeActivity(boolean started) {
		this.hasStartedSobChangeActivity = started;
	}

	/** Goes back to the main screen, as a click on the bar's button does. */
	public void performMainBottomButtonClick() {
		findViewById(R.id.mbb_main).performClick();
	}

	/**
	 * Brings the main screen back to the top, closing the screens above it. After an account-set
	 * change the running main screen is replaced by a new one; otherwise it is reused.
	 */
	private void onMainClick(View v) {
		Intent intent = new Intent();
		intent.setClassName(getContext(), MAIN_ACTIVITY);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (!hasStartedSobChangeActivity) {
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		getContext().startActivity(intent);
	}
}
