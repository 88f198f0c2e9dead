/*
 * Builds the base-data menu screen and its sliding side menu. onCreate sets the layout and calls
 * initMenu. initMenu sets up the branch or warehouse entry by product type, creates the sliding
 * menu, and fills it from UserLoginInfo and shared preferences: account name, trial or demo label,
 * offline-data count, red-dot tips, an activity entry and an ad area. Menu entries route through
 * onMenuClick, which reads the target action from the view's tag and builds the intent with the
 * static menuIntent, which other screens can also call. imageLoaded is the AsyncImageLoader
 * callback that puts a finished drawable on its view.
 */
package com.obbedor.wise.seller.activity.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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

public class ManageBaseDataMenuActivity extends BaseActivity implements AsyncImageLoader.ImageCallback { 
	/**
	 * Assigned in initMenu before refreshSyncStatus writes to it.
	 */
	TextView offlineCountView  = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.base_data_menu);
		// initMenu creates slidingMenu, so it must run before the touch mode below is set on it.
		initMenu();
		
		//设置滑动菜单的触摸模式为2
        slidingMenu.setTouchModeAbove(2);
	}
	
	private void initMenu(){
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("基础资料");
		
		// Product type 1 titles the block for stores and shows the branch menu. Types 0 and 51
		// title it for warehouses and hide the branch menu. Any other type hides the title and the
		// whole branch/warehouse block.
		if(1 == BusiUtil.getProductType()){
			((TextView)findViewById(R.id.branch_title)).setText("门店管理");
			findViewById(R.id.branch_menu).setVisibility(View.VISIBLE);
		}else if(BusiUtil.getProductType() == 0||51 == BusiUtil.getProductType()){
			((TextView)findViewById(R.id.branch_title)).setText("仓库管理");
			findViewById(R.id.branch_menu).setVisibility(View.GONE);
		}else{
			findViewById(R.id.branch_title).setVisibility(View.GONE);
			findViewById(R.id.ll_branch_warehouse).setVisibility(View.GONE);
			
		}
		
		// Every menuroot lookup below depends on the menu having been created here.
		slidingMenu = initMainSlidingMenu(R.layout.main_sliding_menu,0);
		menuroot = slidingMenu.getMenu();
		
		//初始化登陆成功菜单项
		if(1 == BusiUtil.getClientPattern()) {
			menuroot.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
		}
		// INVISIBLE hides the change entry but keeps its space in the menu layout.
		if(login_flag){
			menuroot.findViewById(R.id.ll_change).setVisibility(View.INVISIBLE);
		}
		
		findViewById(R.id.ll_first).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The header toggles the side menu. When the menu opens and an ad id exists, the
				// per-user key userId_adId is set to true, and it is written only if it is not
				// already set.
				if(slidingMenu.isMenuShowing())
					slidingMenu.toggle(); 
				else{
					slidingMenu.showMenu();
					
					if(StringUtil.isStringNotEmpty(adId)){
						//标记当前用户已查看该广告
						String adShowedKey = UserLoginInfo.getInstances().getUserId()+"_"+adId; 	
						if(!BusiUtil.getSharedPreferencesValue(baseContext, adShowedKey, false)){
							BusiUtil.setSharedPreferencesValue(baseContext, adShowedKey, true);
						}
					}
				}
			}
		});
		
		menuroot.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Opening settings clears both red-dot flags for this suffix, so the dots stay
				// hidden on later launches.
				menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
				BusiUtil.setSharedPreferencesValue(ManageBaseDataMenuActivity.this, "IsShowedRedDotSlideMenuSetting" + suffix,
						false);
				BusiUtil.setSharedPreferencesValue(ManageBaseDataMenuActivity.this, "IsShowedRedDotMain" + suffix,
						false);
				Intent intent = new Intent();
				intent.setAction(WiseActions.settingActivity_Action);
				baseContext.startActivity(intent);
			}
		});
		
		offlineCountView = (TextView)menuroot.findViewById(R.id.data_num);
		
		// If loading the icon fails, the error is printed and the logo keeps its layout image.
		try{
			ImageView logoView = (ImageView)findViewById(R.id.logo); 
			logoView.setImageBitmap(AndroidUtil.getIcon(ManageBaseDataMenuActivity.this, this));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		TextView modeTV = (TextView)menuroot.findViewById(R.id.account_type);
    	// Without the login flag, paid users or product type 2 get no label and the rest see "试用".
    	// With the flag set, the label reads "演示账户".
    	if(!UserLoginInfo.getInstances().getLoginFlag()){
    		if(UserLoginInfo.getInstances().getIsPay()||2 == BusiUtil.getProductType()){
    			modeTV.setVisibility(View.GONE);
    		}else{
    			modeTV.setText("试用");
    		}
    	}else{
    		modeTV.setText("演示账户");
    	}
    	
		// This needs offlineCountView, which was assigned just above.
		refreshSyncStatus();
		
		//菜单云账户相关信息
		String accountName = UserLoginInfo.getInstances().getUserName();
		// For product type 1 the branch is appended, as in "name(branch)".
		if(1 == BusiUtil.getProductType()) 
			accountName = accountName + "(" + UserLoginInfo.getInstances().getBranchName() + ")";
		((TextView)menuroot.findViewById(R.id.sliding_username)).setText(accountName);
		((TextView)menuroot.findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());
		((TextView)menuroot.findViewById(R.id.tv_contactName)).setText(UserLoginInfo.getInstances().getContactName());
		
		// Each suffix has its own red-dot flag, so the dot shows only while that flag is true.
		if(BusiUtil.getSharedPreferencesValue(this, "IsShowedRedDotSlideMenuSetting" +suffix, false)){
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.VISIBLE);
		}else{
			menuroot.findViewById(R.id.tips_red_dot_slide).setVisibility(View.GONE);
		}
		//展示活动信息相关的slidemenu选项
		showActivitySlideMenu();
		//展示广告信息
		showAdArea();
		//增加沉浸式状态栏代码
		setImmersion();
		
	}
	
	//展示广告信息区域
	private void showAdArea(){
		// The ad area appears only when both adId and adImageUrl are non-empty, and its text comes
		// from adTitle.
		if(StringUtil.isStringNotEmpty(adId)){
			String adShowedKey = UserLoginInfo.getInstances().getUserId()+"_"+adId; 	
			if(!BusiUtil.getSharedPreferencesValue(baseContext, adShowedKey, false)){
			}
			
			if(StringUtil.isStringNotEmpty(adImageUrl)){
				menuroot.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);	
				((TextView)menuroot.findViewById(R.id.tv_buy)).setText(adTitle);
			}
		}
	}
	
	public void showActivitySlideMenu(){
    	try {
    		// The entry is made visible before the stored JSON is parsed. If ActivitySlideMenuData
    		// is malformed, the JSONException is caught and the entry stays visible with its title
    		// unset.
    		if(BusiUtil.getSharedPreferencesValue(this, "IsShowActivitySlideMenu",false)){
    			menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);    			
    			String activitySlideMenuData = BusiUtil.getSharedPreferencesValue(this, "ActivitySlideMenuData");
    			JSONObject activitySlideMenuObj = new JSONObject(activitySlideMenuData);  			
    			 
    			((TextView)menuroot.findViewById(R.id.main_sliding_menu_invite_texttitle)).setText(
    					BusiUtil.getValue(activitySlideMenuObj, "ActivityTitle"));
    			
    			if(BusiUtil.getSharedPreferencesValue(this, "IsShowedRedDotSlideMenuInvite"  + suffix,false)){
    				menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);	
    			}else{
    				menuroot.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
    			}
    		}else{
    			menuroot.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);    			
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	//更新本地离线数据同步状态
	private void refreshSyncStatus(){
		// The badge is hidden at 0 or below. It uses one_num_bg for 1–9 and more_num_bg for 10–99.
		// At 100 or more it keeps more_num_bg and the digits are replaced, so 150 shows as "99+".
		int count = DBHelper.getOffLineDataCount();
		offlineCountView.setText("" + count);
		if(count <= 0){
			offlineCountView.setVisibility(View.GONE);
		}else if(count > 0 && count < 10){
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.one_num_bg);
		}else if (count >= 10 && count < 100){
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.more_num_bg);
		}else{
			offlineCountView.setVisibility(View.VISIBLE);
			offlineCountView.setBackgroundResource(R.drawable.more_num_bg);
			offlineCountView.setText("99+");
		}
		
		((TextView)menuroot.findViewById(R.id.success_time)).setText(AndroidUtil.getUpdateDBTime());
	}

	/** An entry of the menu (android:onClick in base_data_menu): its tag is the action of the screen it opens. */
	public void onMenuClick(View v) {
		// Passing through menuIntent gives the screen the same extras it gets when opened from
		// elsewhere.
		startActivity(menuIntent(String.valueOf(v.getTag())));
	}

	/** The intent of a menu's screen, with what that screen expects (the homes' quick menus open theirs so too). */
	public static Intent menuIntent(String action) {
		// Only the product class list action gets the ClassType extra. Every other action yields
		// an intent carrying just the action.
		Intent intent = new Intent(action);
		// 商品分类管理：可新增分类，末级分类也可进入
		if (WiseActions.ProductClassList_Action.equals(intent.getAction()))
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
		return intent;
	}

	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		// A null drawable leaves whatever image the view already shows.
		if(imageDrawable != null)
            imageView.setImageDrawable(imageDrawable);
	}
}
