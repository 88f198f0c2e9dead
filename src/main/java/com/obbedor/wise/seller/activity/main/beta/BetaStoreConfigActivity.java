/*
 * Builds the store configuration screen: initViews sets up the title, the branch entries chosen by
 * product type, and the sliding side menu with its account label, user name, offline-data badge,
 * red-dot tips, promotion entry and ad area. Fields such as slidingMenu, menuroot, adId,
 * adImageUrl, suffix and login_flag are not declared here and are shared with the inherited
 * activity code. initViews assigns slidingMenu and menuroot, so every later step that touches the
 * menu depends on it running first. Shared preferences keyed by suffix or by user id record which
 * tips and ads were already seen, and loaded images arrive through imageLoaded.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 店铺配置
 */
public class BetaStoreConfigActivity extends BaseActivity implements AsyncImageLoader.ImageCallback {

	/**
	 * Badge on the side menu for the offline record count; it is assigned in initViews before
	 * updateDataBadge reads it.
	 */
	TextView dataNumView = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beta_store_config_acitivity);
		initViews();
		
		// Runs after initViews because slidingMenu is only assigned there; before that call the
		// field holds no menu built by this screen.
		slidingMenu.setTouchModeAbove(2);
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {

		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("店铺配置");
		// Product type 1 shows the branch menu, any type other than 0 and 51 hides the branch
		// warehouse row instead, and types 0 and 51 hide the branch menu; for example type 51
		// reaches the last branch.
		if(1 == BusiUtil.getProductType()){ //显示分店入口
			findViewById(R.id.branch_menu).setVisibility(View.VISIBLE);
		} else if(0 != BusiUtil.getProductType() && 51 != BusiUtil.getProductType()){
			findViewById(R.id.ll_branch_warehouse).setVisibility(View.GONE);
		} else{
			findViewById(R.id.branch_menu).setVisibility(View.GONE);
		}

		// Must come before every menuroot lookup below, since menuroot is taken from this menu.
		slidingMenu = initMainSlidingMenu(R.layout.main_sliding_menu, 0);
		menuroot = slidingMenu.getMenu();
		if(1 == BusiUtil.getClientPattern()){
			menuroot.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
		}
		if (login_flag) {
			menuroot.findViewById(R.id.ll_change).setVisibility(View.INVISIBLE);
		}
		findViewById(R.id.ll_first).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (slidingMenu.isMenuShowing()) {
					slidingMenu.toggle();
				} else {
					slidingMenu.showMenu();
					// Opening the menu counts as seeing the ad: the key joins the user id and ad
					// id with an underscore, so each user tracks each ad separately, and the flag
					// is written only once.
					if (StringUtil.isStringNotEmpty(adId)) {
						String adShowedKey = UserLoginInfo.getInstances().getUserId() + "_" + adId;
						if (!BusiUtil.getSharedPreferencesValue(baseContext,adShowedKey,false)) {
							BusiUtil.setSharedPreferencesValue(baseContext, adShowedKey, true);
						}
					}
				}
			}
		});
		menuroot.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
				// Clears both the side-menu and main red-dot flags for this suffix so neither dot
				// comes back on the next build of the menu.
				BusiUtil.setSharedPreferencesValue(BetaStoreConfigActivity.this, "IsShowedRedDotSlideMenuSetting" + suffix, false);
				BusiUtil.setSharedPreferencesValue(BetaStoreConfigActivity.this, "IsShowedRedDotMain" + suffix, false);

				Intent intent = new Intent();
				intent.setAction(WiseActions.settingActivity_Action);
				baseContext.startActivity(intent);

			}
		});
		dataNumView = (TextView) menuroot.findViewById(R.id.data_num);
		// A failure while loading the icon is only printed, so the rest of the menu is still
		// built.
		try {
			ImageView logoView = (ImageView) findViewById(R.id.logo);
			logoView.setImageBitmap(AndroidUtil.getIcon(BetaStoreConfigActivity.this,BetaStoreConfigActivity.this));


		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView tvAccountType = (TextView) menuroot.findViewById(R.id.account_type);
		// A demo login takes priority over the paid check; an unpaid account whose product type is
		// not 2 is labelled as a trial.
		if (UserLoginInfo.getInstances().getLoginFlag()) {
			tvAccountType.setText("演示账户");
		} else {
			boolean isPay = UserLoginInfo.getInstances().getIsPay();
			if(isPay || 2 == BusiUtil.getProductType()){ //已付费或产品类型为2时不显示账户类型
				tvAccountType.setVisibility(View.GONE);
			}else{
				tvAccountType.setText("试用");
			}
		}

		// Relies on dataNumView having been assigned a few lines above.
		updateDataBadge();
		String username = UserLoginInfo.getInstances().getUserName();
		// Product type 1 appends the branch name in parentheses to the shown user name.
		if(1 == BusiUtil.getProductType())
			username = username + "("+UserLoginInfo.getInstances().getBranchName()+")";

		((TextView)menuroot.findViewById(R.id.sliding_username)).setText(username);
		((TextView)menuroot.findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());
		((TextView)menuroot.findViewById(R.id.tv_contactName)).setText(UserLoginInfo.getInstances().getContactName());

		// The setting red dot appears only when its suffixed preference is true; a missing value
		// defaults to hidden.
		if(BusiUtil.getSharedPreferencesValue(this, "IsShowedRedDotSlideMenuSetting" + suffix, false)){
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
		} else{
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
		}

		showActivitySlideMenu();
		showAdArea();
		setImmersion();
	}

	private void showAdArea() {
		if (StringUtil.isStringNotEmpty(adId)) {
			String adShowedKey = UserLoginInfo.getInstances().getUserId() + "_" + adId;
			if (!BusiUtil.getSharedPreferencesValue(baseContext,adShowedKey,false)) {
			}
			// The ad area becomes visible only when both an ad id and an image URL are present,
			// and its text is the ad title.
			if (StringUtil.isStringNotEmpty(adImageUrl)) {
				menuroot.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);
				((TextView) menuroot.findViewById(R.id.tv_buy)).setText(adTitle);
			}
		}
	}

	/**
	 * Shows the promotion entry when the IsShowActivitySlideMenu preference is true, filling its
	 * title from the ActivityTitle field of the JSON stored under ActivitySlideMenuData. A JSON
	 * parse error is only printed and leaves the views as they were at the failure, so the entry
	 * can be visible without its title.
	 */
	public void showActivitySlideMenu() {
		try {
			boolean isShowActivitySlideMenu = BusiUtil.getSharedPreferencesValue(this, "IsShowActivitySlideMenu", false);
			if(isShowActivitySlideMenu){
				menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
				String textSlideMenuData = BusiUtil.getSharedPreferencesValue(this, "ActivitySlideMenuData");
				JSONObject jsonSlideMenuData = new JSONObject(textSlideMenuData);
				((TextView)menuroot.findViewById(R.id.main_sliding_menu_invite_texttitle)).setText(BusiUtil.getValue(jsonSlideMenuData, "ActivityTitle"));
				if(BusiUtil.getSharedPreferencesValue(this, "IsShowedRedDotSlideMenuInvite" + suffix, false)){
					menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
				} else{
					menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
				}
			} else{
				menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 更改数据badge
	 */
	private void updateDataBadge() {
		// The badge is bucketed by digit count: 0 or less hides it, 7 shows "7" on the
		// single-digit background, 42 shows "42" on the wider background, and 150 shows "99+",
		// overwriting the number set just above.
		int dataCount = DBHelper.getOffLineDataCount();
		dataNumView.setText(dataCount+"");
		if (dataCount <= 0) {// 没有，不显示
			dataNumView.setVisibility(View.GONE);
		} else if (dataCount > 0 && dataCount < 10) {// 一位数
			dataNumView.setVisibility(View.VISIBLE);
			dataNumView.setBackgroundResource(R.drawable.one_num_bg);
		} else if (dataCount >= 10 && dataCount < 100) {// 两位数
			dataNumView.setVisibility(View.VISIBLE);
			dataNumView.setBackgroundResource(R.drawable.more_num_bg);
		} else {// 三位或三位以上，显示99+
			dataNumView.setVisibility(View.VISIBLE);
			dataNumView.setBackgroundResource(R.drawable.more_num_bg);
			dataNumView.setText("99+");
		}

		((TextView)menuroot.findViewById(R.id.success_time)).setText(AndroidUtil.getUpdateDBTime());
	}

	/**
	 * A null drawable leaves the image view showing whatever it already had.
	 */
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
							String imageUrl) {
		if (null != imageDrawable) {
			imageView.setImageDrawable(imageDrawable);
		}
	}
}
