/*
 * Runs a three-page setup guide in a ViewPager with dot indicators and a title-bar button that
 * steps forward. Swiping reaches onPageSelected and the button reaches onNextStep; both move
 * through selectPage, which keeps currentPage and the focused dot in step. During a first login,
 * both also call saveBuriedPointRecord with id 1033 on page 1 or 1034 on page 2, and both change
 * the button to 完成 on the final page. The first page's content depends on the product type, and
 * pressing the button on the final page closes the guide.
 */
package com.obbedor.wise.seller.activity.init;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.adapter.InitViewPagerAdapter;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class InitMenuActivity extends BaseActivity implements ViewPager.OnPageChangeListener{		
	
	private ViewPager viewPager;// 用来放置界面切换  
    private List<View> pageViews; // 将要分页显示的View装入数组中  
    private ImageView[] indicators; // 小圆点图片集合  
     
    private InitViewPagerAdapter pagerAdapter;
    
    // 记录当前选中位置  
    private int currentPage;  
    
    private TitleBarView titleBar = null;
     
    @Override  
    public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate is called, so the value is in place while the base class's
    	// onCreate runs.
    	mustLogin = false;
        super.onCreate(savedInstanceState);
        // Any exception from setting the layout, building pages or building indicators is caught
        // and ignored; the first-login record below still runs.
        try {
			setContentView(R.layout.init_menu);
            initViews();  
            initIndicators();
		} catch (Exception e) {
		}
        try {
			// On a first login, opening the guide records id 1004.
			if(UserLoginInfo.getInstances().getIsFirstLogin())
				commonBusiness.saveBuriedPointRecord(1004,"","",BusiUtil.getOperateDescByModuleId(1004));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
    }  
  
    // 初始化页面  
    private void initViews() {
    	titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("新手向导");
		// The right button starts as 下一步; onNextStep and onPageSelected replace it as the page
		// changes.
		titleBar.setBtnRightFirst(R.drawable.title_next_btn, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				onNextStep();
			}
		}, "下一步");
		    	
        LayoutInflater inflater = LayoutInflater.from(this); 
        pageViews = new ArrayList<View>();
        View v1 = inflater.inflate(R.layout.init_1, null);
        // Product type 2 hides the warehouse entry and shortens the tip. Type 1 also hides it, but
        // shows the branch entry and uses a tip that mentions stores. Other types keep init_1 as
        // inflated.
        if(BusiUtil.getProductType() == 2)
		{
        	v1.findViewById(R.id.warehouse_menu).setVisibility(View.GONE);
      	    TextView tv = (TextView)v1.findViewById(R.id.step_tip);
      	    tv.setText("及时准确的录入商品、客户、供应商与结算账户信息，能够有效的保障经营数据的完整以及后期账务的核算。");
		}
        if(1==BusiUtil.getProductType()){
        	v1.findViewById(R.id.warehouse_menu).setVisibility(View.GONE);
			v1.findViewById(R.id.branch_menu).setVisibility(View.VISIBLE);			
      	    TextView tv = (TextView)v1.findViewById(R.id.step_tip);
      	    tv.setText("及时准确的录入门店(含仓库)、商品、客户、供应商与结算账户信息，能够有效的保障经营数据的完整以及后期账务的核算。");
		}
        // The page order is init_1, init_2, init_3, so the final index is 2.
        pageViews.add(v1);
        pageViews.add(inflater.inflate(R.layout.init_2, null));
        pageViews.add(inflater.inflate(R.layout.init_3, null));
       
        pagerAdapter = new InitViewPagerAdapter(pageViews,this);  
        viewPager = (ViewPager) findViewById(R.id.initPager);  
        viewPager.setAdapter(pagerAdapter);  
        viewPager.setOnPageChangeListener(this);  
    }
    
    /**
     * currentPage here is still the page being left, so pressing the button on page 1 records 1033
     * before advancing.
     */
    private void onNextStep(){    	
    	if (1 == currentPage){
    		if(UserLoginInfo.getInstances().getIsFirstLogin()){
            	try {
    				commonBusiness.saveBuriedPointRecord(1033, "", "", BusiUtil.getOperateDescByModuleId(1033));
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
    	}else if(2 == currentPage){
    		if(UserLoginInfo.getInstances().getIsFirstLogin()){
            	try {
    				commonBusiness.saveBuriedPointRecord(1034, "", "", BusiUtil.getOperateDescByModuleId(1034));
    				
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
    	}    	
    	// On the final page (index 2 of three), the button closes the guide instead of advancing.
    	if(pageViews.size() - 1  == currentPage){
			finish();
		}
		else{
			// selectPage sets currentPage first, then the pager is moved to match. For example,
			// from page 0 both become 1.
			selectPage(currentPage+1);
			viewPager.setCurrentItem(currentPage);  
			
			// The final page gets the 完成 button and other pages get 下一步; both call onNextStep
			// again.
			if(pageViews.size() - 1  == currentPage)
			{
				titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						onNextStep();
					}
				}, "完成");
			}
			else
			{
				titleBar.setBtnRightFirst(R.drawable.title_next_btn, new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						onNextStep();
					}
				}, "下一步");
			}
			
			
		}
    }
  
    /**
     * Takes the first pageViews.size() children of the ll layout as dots, so that layout must hold
     * at least three ImageView children. Dot 0 is focused to match the pager's first page.
     */
    private void initIndicators() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);  
      
        indicators = new ImageView[pageViews.size()];  
      
        for (int i = 0; i < pageViews.size(); i++) {
            indicators[i] = (ImageView) ll.getChildAt(i);
            indicators[i].setImageResource(R.drawable.page_n);
        }  
      
        currentPage = 0;  
        indicators[currentPage].setImageResource(R.drawable.page_s);  
    }  
  
    // 当新的页面被选中时调用  
    @Override  
    public void onPageSelected(int position) {  
        // 设置底部小点选中状态  
        selectPage(position);
        // selectPage has already run, so currentPage is now the newly selected position.
        if (1 == currentPage){
    		if(UserLoginInfo.getInstances().getIsFirstLogin()){
            	try {
    				commonBusiness.saveBuriedPointRecord(1033, "", "", BusiUtil.getOperateDescByModuleId(1033));
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
    	}else if(2 == currentPage){
    		if(UserLoginInfo.getInstances().getIsFirstLogin()){
            	try {
    				commonBusiness.saveBuriedPointRecord(1034, "", "", BusiUtil.getOperateDescByModuleId(1034));
    				
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
    	}    	
        // Updates the button when the user swipes, so it matches the page in the same way
        // onNextStep does.
        if(pageViews.size() - 1 == currentPage)        {
        	titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					onNextStep();
				}
			}, "完成");
        }
        else{
        	titleBar.setBtnRightFirst(R.drawable.title_next_btn, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					onNextStep();
				}
			}, "下一步");
        }
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	
    private void selectPage(int position) {
      	// Ignores out-of-range or unchanged positions, which keeps currentPage a valid index into
      	// indicators.
      	if (position < 0 || position > pageViews.size() - 1 || currentPage == position) {  
            return;  
        }  
        indicators[position].setImageResource(R.drawable.page_s);  
        // currentPage still holds the previous page here, so this clears the old dot.
        indicators[currentPage].setImageResource(R.drawable.page_n);  
        
        currentPage = position;
    }  
}
