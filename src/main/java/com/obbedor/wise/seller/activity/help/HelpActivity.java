/*
 * Runs a swipeable help tour: a ViewPager of inflated pages with a row of dot indicators, and a
 * start button on the final page that ends the tour. onCreate builds the pages before the
 * indicators, because initIndicators sizes its array from pageViews. Page changes go through
 * selectPage, which moves the focused dot, tracks currentIndex and hides the dot row on the final
 * page. When the activity is launched with IS_FIRST, ending the tour also opens the login screen,
 * first loading the last logged-in user from the local database if one exists.
 */
package com.obbedor.wise.seller.activity.help;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.adapter.HelpViewPagerAdapter;
import com.obbedor.app.core.bean.LocalUserInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.LoginUserDBHelper;
import com.obbedor.wise.seller.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Intent extra key read in initViews; when true, finishWithLogin opens the login screen before
	 * finishing.
	 */
	public static String PARAM_IS_FIRST = "IS_FIRST";
	
	// 记录当前选中位置
	private int currentIndex;
	private ViewPager viewPager;// 用来放置界面切换  
    private List<View> pageViews; // 将要分页显示的View装入数组中  
    private ImageView[] indicators; // 小圆点图片集合  
     
    private HelpViewPagerAdapter pagerAdapter;
    /**
     * Copied from the PARAM_IS_FIRST extra, and false when the extra is absent.
     */
    boolean isFirst = false;
    int step = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate is called, so the value is already in place while the base
    	// class's onCreate runs.
    	mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        initViews();
        // Must follow initViews, since the indicator array is sized from pageViews.
        initIndicators();
    }
     
    // 初始化页面  
    private void initViews() {
    	isFirst = getIntent().getBooleanExtra(PARAM_IS_FIRST, false);
    	LayoutInflater inflater = LayoutInflater.from(this); 
        pageViews = new ArrayList<View>();
        pageViews.add(inflater.inflate(R.layout.help1, null));
        pageViews.add(inflater.inflate(R.layout.help2, null));
        
        // Product type 51 gets three pages (help1, help2, help4). Any other type gets four pages
        // and also shows dot3, so the number of visible dots matches the number of pages.
        if(BusiUtil.getProductType()!=51)
        {
	        pageViews.add(inflater.inflate(R.layout.help3, null));
	        findViewById(R.id.dot3).setVisibility(View.VISIBLE);
        }
        
        // help4 is always added last, so its start button sits on the final page and ends the tour
        // through finishWithLogin.
        View v = inflater.inflate(R.layout.help4, null);
        pageViews.add(v);
        ImageView iv_start = (ImageView)v.findViewById(R.id.iv_start);
        iv_start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finishWithLogin();
			}
		});
        pagerAdapter = new HelpViewPagerAdapter(pageViews,this);  
        viewPager = (ViewPager) findViewById(R.id.helpPager);  
        viewPager.setAdapter(pagerAdapter);  
        viewPager.setOnPageChangeListener(this);  
    }   
    
    /**
     * Decodes a raw resource as RGB_565 (two bytes per pixel instead of four) with purgeable and
     * shareable options. The finally block closes the stream even if decoding throws, and a
     * failure to close is only printed, so the decoded bitmap is still returned.
     */
    public static Bitmap readBitMap(Context context, int resId){  
        BitmapFactory.Options opt = new BitmapFactory.Options();  
        opt.inPreferredConfig = Bitmap.Config.RGB_565;   
        opt.inPurgeable = true;  
        opt.inInputShareable = true;  
        //获取资源图片  
        InputStream is = context.getResources().openRawResource(resId);  
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
    
  //从登陆信息本地数据库获取最后登陆的用户信息，然后跳转到登陆界面
    private void finishWithLogin() {
    	// Without IS_FIRST the tour only finishes, returning to whatever started it.
    	if(isFirst){
    		Intent intent = new Intent();
            
            // Reads the row flagged is_last_login = 1 from sys_local_user; null means no user is
            // stored locally.
            try {
            	//获取最后一个登陆用户信息，
				JSONObject lastLoginUser = LoginUserDBHelper.queryJSONObject("select * from sys_local_user where is_last_login = 1", null);
	            if(lastLoginUser == null){//若没有登陆，
	            	// With no stored user, the open-pic flag on LocalUserInfo is set to 1 before
	            	// the login action is chosen.
	            	LocalUserInfo.getInstances(baseAct).setIsOpenPic(1);
					intent.setAction(WiseActions.Login_Action);
	            }else{//若有登陆
					// A stored user's row is loaded into LocalUserInfo before the login screen
					// opens.
					LocalUserInfo.getInstances(baseAct).setLocalLoginInfo(lastLoginUser);
					intent.setAction(WiseActions.Login_Action);
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    
	        startActivity(intent);
    	}
    	finish();
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		selectPage(position);
	}

	/**
	 * Takes the first pageViews.size() children of the ll layout as dots, so that layout must hold
	 * at least that many ImageView children. Every dot is reset, then dot 0 is focused to match
	 * the pager's starting page.
	 */
	private void initIndicators() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);  
      
        indicators = new ImageView[pageViews.size()];  
      
        for (int i = 0; i < pageViews.size(); i++) {
            indicators[i] = (ImageView) ll.getChildAt(i);
            indicators[i].setImageResource(R.drawable.page_indicator);
        }  
      
        currentIndex = 0;  
        indicators[currentIndex].setImageResource(R.drawable.page_indicator_focused);  
    }  
	
   private void selectPage(int position) {
      	// Ignores out-of-range or unchanged positions, which keeps currentIndex a valid index into
      	// indicators.
      	if (position < 0 || position > pageViews.size() - 1 || currentIndex == position) {  
            return;  
        }  
        indicators[position].setImageResource(R.drawable.page_indicator_focused);  
        // currentIndex still holds the old page at this point, so the dot being cleared is the
        // previous one.
        indicators[currentIndex].setImageResource(R.drawable.page_indicator);  
        
        currentIndex = position;
        
        // The dot row is hidden only on the final page. For example, with four pages, position 3
        // hides it and returning to 2 shows it again.
        if(position>=pageViews.size()-1)
        	findViewById(R.id.ll).setVisibility(View.GONE);
        else
        	findViewById(R.id.ll).setVisibility(View.VISIBLE);
        	
    }  
}
