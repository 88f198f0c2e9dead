/*
 * Lists a seller's promotion activities of one type across three ViewPager tabs: special price
 * when activityType is "1", set meal for any other value (default "2"). Tab buttons, page swipes,
 * the title-bar keyword search and the sliding filter menu all lead to reLoad. reLoad checks the
 * date ranges, resets the current tab's page and data, and calls query, which sends the filter
 * values to FinanacialManagementBusiness. Replies come back through handle, which uses the action
 * name to fill the list, open the editor after a state change, reload after a delete, or store the
 * IsOpenIO config. Long-pressing a row opens a bottom panel whose promote, edit and delete actions
 * check the edit lock, online mode and, for edit and delete, menu permissions. tabIndex is the
 * shared state that decides which list, adapter, page index and views each method touches.
 */
package com.obbedor.wise.seller.order.promotion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchFormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.PromotionActivityListAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.obbedor.wise.seller.views.ContentPad;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherited per-tab members such as listData, adapter, curPageIndex, mPullDownView, llNoDataRoot
 * and listItemKey have suffixes _one, _two and _three, used by this class for tabIndex 0, 1 and 2.
 */
public class PromotionActivityList extends BaseTabListActivity implements
		OnClickListener {
	
	/**
	 * Set to true after showContextPad posts the panel, and set back to false by each action that
	 * hides it.
	 */
	private boolean contextPadShowing;
	private View contextPadView;
	/**
	 * Rebuilt on every long press, so the button listeners always capture the row that was pressed
	 * last.
	 */
	private ContentPad contextPad;
	
	private ViewPager tabPager;
	
	/**
	 * Sends the list, state-change and delete requests; their results arrive later in handle, told
	 * apart by action name.
	 */
	private FinanacialManagementBusiness financeBussiness;
	
	private String setMealMenuId = "160101"; //套餐菜单Id
	private String specialPriceMenuId = "160301"; //特价菜单Id
	
	private int tabIndex = 0;			//当前选择的tab的下标 0:进行中 1:未开始 2:已结束
	
	private TitleBarView titleBar = null;
	private View menuView = null;
	private ImageView allSelectImage = null;
	private ImageView inSelectImage = null;
	private ImageView outSelectImage = null;
	private String searchKeyword = "";	//搜索关键字
	private String queryMode = "0";		//查询模式 0=关键字搜索 1=筛选菜单查询
	
	/**
	 * Used only to ask for the real-time IO configuration, whose reply handle stores in IsOpenIO.
	 */
	SaleAndStorageBusiness saleStorageBusiness = null;
	
	/**
	 * Written just before updatePromotionState is sent, so that handle knows which activity to
	 * open in the editor when the state-change reply arrives.
	 */
	private String selectedActivityId = "";
	private boolean resultPending = false;
	private String activityType = "2";	    //活动类型（1：特价活动  2：套餐活动）
	
	private String specialTipKeyPrefix = "SAVE_OPEN_SEND_KEY";	//该活动弹出玩法后，就不再弹出
	private String setMealTipKeyPrefix = "SAVE_OPEN_SEND_KEY1";	//该活动弹出玩法后，就不再弹出
	
	/**
	 * In-memory copies of the once-only tip flags; setNoData refreshes them from SharedPreferences
	 * only when a stored key exists.
	 */
	private boolean specialTipShown =false;	
	private boolean setMealTipShown =false;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// shakeHandler is a field initializer, so it is already built when onCreate runs and can
		// be passed to the listener here.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);

		initView();
	}
	
	private void initView(){
		
		// The sliding menu holds the filter fields, so menuView must be set before
		// clearSearchConditions, reLoad or query read from it.
		slidingMenu = initSlidingMenu(R.layout.promotion_list_menu);
	    
		menuView = slidingMenu.getMenu();
		
		financeBussiness = new FinanacialManagementBusiness(this);
		
    	saleStorageBusiness = new SaleAndStorageBusiness(this);
		
		allSelectImage = (ImageView) findViewById(R.id.all_select);
		inSelectImage = (ImageView) findViewById(R.id.in_select);
		outSelectImage = (ImageView) findViewById(R.id.out_select);
        
    	//活动类型由调用方传入
    	if(this.getIntent().hasExtra("activityType")){
    		activityType =  this.getIntent().getStringExtra("activityType");
    	}
    	
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		
		// Only the exact string "1" counts as special price; every other value, including an
		// unexpected one, gets the set-meal title here and the set-meal menu id in the permission
		// checks below.
		if(activityType.equals("1")) //特价活动  标题
			titleBar.setTitle("特价活动");
		else //套餐活动 标题
			titleBar.setTitle("套餐活动");
				
		titleBar.setBtnRightFirst(R.drawable.title_add_btn, new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				// Online mode is read from a per-user preference (lowercased user id plus
				// IsOnlinePatternKey) that defaults to true, so a user with no stored value is
				// treated as online.
				VdsAgent.onClick(this, v);				boolean IsOnlinePattern = BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true);
				
				if(!IsOnlinePattern){
					//兼容模式下不允许新增修改
					AndroidUtil.showToastMessage(PromotionActivityList.this, "兼容模式不能执行该操作", Toast.LENGTH_SHORT);
					return;
				}
				// The permission to add is checked against the menu id that matches the activity
				// type, e.g. type "1" checks 160101's sibling specialPriceMenuId and any other
				// type checks setMealMenuId.
				String menuId = "";
				if(activityType.equals("1")) //特价活动  标题
					menuId = specialPriceMenuId;
				else //套餐活动 标题
					menuId = setMealMenuId;
				// The new-activity screen gets only activityType, without an ActivityId; the edit
				// paths below also pass an ActivityId.
				if (BusiUtil.getPermByMenuId(menuId, 
						BusiUtil.PERM_ADD_EDIT)) {
					
					Intent intent = new Intent();
					
					intent.putExtra("activityType", activityType);
					intent.setClass(PromotionActivityList.this, BarginPriceAddOrderActivity.class);
					startActivity(intent);
				} else {
					AndroidUtil.showToastMessage(PromotionActivityList.this,
							getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				}
			}
		}, "新增");
		titleBar.setBtnRightSecond(R.drawable.title_search_btn, new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				// The first tap only opens the search box; a tap while it is open takes the
				// keyword, switches to keyword mode "0" and reloads from page 1.
				VdsAgent.onClick(this, v);				if (titleBar.getSearchIsShow()) {
					searchKeyword = titleBar.getSearchValue();
					queryMode = "0";
					reLoad();
				} else {
					titleBar.showSearchCondition(true, "活动名称/活动编号");
				}
			}
		}, "查询营销活动");
		titleBar.setBtnRightThird(R.drawable.title_filter_btn, new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);				slidingMenu.showMenu();
			}
		}, "营销活动筛选");
		// The keyboard's action key behaves like the search button, and returning true marks the
		// action as handled.
		titleBar.setOnEditorFinishEvent(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (titleBar.getSearchIsShow()) {
					searchKeyword = titleBar.getSearchValue();
					queryMode = "0";
					reLoad();
				} else {
					titleBar.showSearchCondition(true, "活动编号/活动名称");
				}
				return true;
			}
		});
		
		// tabIndex is still 0 here, so the first tab label gets the selected colour.
		updateTabButtonColors();

		// The row and the button inside it share reloadClickListener, so tapping either applies
		// the filter menu in query mode "1".
		LinearLayout finishBtn = (LinearLayout) menuView
				.findViewById(R.id.ll_finish_btn);
		finishBtn.setOnClickListener(reloadClickListener);
		finishBtn.setAddStatesFromChildren(true);

		menuView.findViewById(R.id.finish_btn).setOnClickListener(reloadClickListener);
		// The clear button only empties the filter fields and does not reload.
		findViewById(R.id.clear_btn).setOnClickListener(this);
		findViewById(R.id.ing_btn).setOnClickListener(this);//进行中
		findViewById(R.id.no_begin_btn).setOnClickListener(this);//未开始
		findViewById(R.id.over_btn).setOnClickListener(this);//已结束
		
		// Tab 0's marker is shown to match the starting tabIndex; onPageSelected and onClick keep
		// the three markers in step later.
		allSelectImage.setVisibility(View.VISIBLE);
		inSelectImage.setVisibility(View.GONE);
		outSelectImage.setVisibility(View.GONE);
		
		// Loads the first tab's list; titleBar and menuView are already set, which reLoad and
		// query need.
		loadCurrentTab();
		loadRealTimeIo();
	}
	
	
	
	/**
	 * 查询是否开启存货跟踪的配置
	 */
	private void loadRealTimeIo() {
		try {
			
			// Runs alongside the list query; the reply is handled in handle under ACT_RealTime_IO,
			// and a JSONException while building the request is only printed.
			saleStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRestart(){
		// isRunReloadOnce is an inherited flag; clearing it before reLoad means a single return to
		// this screen refreshes the list only once.
		if(isRunReloadOnce)
		{
			isRunReloadOnce = false;
			reLoad();
		}
		super.onRestart();
	}

	@SuppressLint("InflateParams") 
	@Override
	public void InitViewPager() { //初始化viewpage数据
		// curentTabIndex is reset before setCurrentItem below, so the pager always opens on the
		// first page.
		setCurrentTabIndex(0);
		
		tabPager = (ViewPager) findViewById(R.id.vPager);
		
		LayoutInflater mLi = getLayoutInflater();
		// All three pages come from the same layout, and each tab's list views are looked up from
		// its own inflated copy.
		View view1 = mLi.inflate(R.layout.promotion_inner_list, null);
		View view2 = mLi.inflate(R.layout.promotion_inner_list, null);
		View view3 = mLi.inflate(R.layout.promotion_inner_list, null);
		
        /*每个页面的view数据*/  
		tabList.add(view1);
		// The order of adds fixes the page positions 0, 1 and 2 that onPageSelected maps to
		// tabIndex.
		tabList.add(view2);
		tabList.add(view3);
        /*填充ViewPager的数据适配器*/  
		PagerAdapter mPagerAdapter = new TabPagerAdapter(tabList);				

		tabPager.setAdapter(mPagerAdapter);
		// A ViewPager's starting item does not count as a page change, which is why initView loads
		// tab 0 itself.
		tabPager.setCurrentItem(curentTabIndex);
        
		// Later page changes, whether swiped or set through onClick, are routed to
		// MyOnPageChangeListener.
		tabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
	}
	
	public void setCurrentTabIndex(int index){
		this.curentTabIndex = index;
	}
	
	public class MyOnPageChangeListener implements OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {  
        	
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {  
        	
        }  
        
        /**
         * Each case clears the keyword and the filters, sets tabIndex and the pager index, moves
         * the marker, loads the selected tab and recolours the labels; positions outside 0 to 2 do
         * nothing.
         */
        public void onPageSelected(int arg0) {
        	switch (arg0) {
			case 0://select first
				searchKeyword = "";
				titleBar.setSercherValue("");
				clearSearchConditions();
				
				// tabIndex must be set before loadCurrentTab because reLoad, query,
				// getListDataAdapter and initListItemKey all switch on it.
				tabIndex = 0;
				setCurrentTabIndex(0);
				
				allSelectImage.setVisibility(View.VISIBLE);
				inSelectImage.setVisibility(View.GONE);
				outSelectImage.setVisibility(View.GONE);
				
				loadCurrentTab();
				updateTabButtonColors();
				break;

			case 1://select second
				searchKeyword = "";
				titleBar.setSercherValue("");
				clearSearchConditions();
				
				tabIndex = 1;
				setCurrentTabIndex(1);
				allSelectImage.setVisibility(View.GONE);
				inSelectImage.setVisibility(View.VISIBLE);
				outSelectImage.setVisibility(View.GONE);
				loadCurrentTab();
				
				updateTabButtonColors();
				break;
			case 2://select third
				searchKeyword = "";
				titleBar.setSercherValue("");
				clearSearchConditions();
				
				tabIndex = 2;
				setCurrentTabIndex(2);
				allSelectImage.setVisibility(View.GONE);
				inSelectImage.setVisibility(View.GONE);
				outSelectImage.setVisibility(View.VISIBLE);
				loadCurrentTab();
				updateTabButtonColors();
				break;
			default:
				break;
			}
        }
    }
	
	/**
	 * 清空查询条件
	 */
	private void clearSearchConditions(){
		((SearchDropDownView) menuView
				.findViewById(R.id.startDate)).setText("");
		((SearchDropDownView) menuView
				.findViewById(R.id.endDate)).setText("");
		((SearchDropDownView) menuView
				.findViewById(R.id.update_date_from)).setText("");
		((SearchDropDownView) menuView
				.findViewById(R.id.update_date_to)).setText("");
		((SearchFormEditText) menuView
				.findViewById(R.id.promotion_name)).setText("");
		((SearchFormEditText) menuView
				.findViewById(R.id.promotion_code)).setText("");
		((SearchFormEditText) menuView
				.findViewById(R.id.product_name)).setText("");
		
		// Going back to keyword mode means that after clearing, a reload queries with the empty
		// keyword rather than the empty filter fields.
		queryMode = "0";
	}
	
	@Override
	public void reLoad(){
		//开始日期不能大于结束日期
		String startDate = ((SearchDropDownView) menuView.findViewById(R.id.startDate)).getText();
		String endDate = ((SearchDropDownView) menuView.findViewById(R.id.endDate)).getText();
		String updateStartDate = ((SearchDropDownView) menuView.findViewById(R.id.update_date_from)).getText();
		String updateEndDate = ((SearchDropDownView) menuView.findViewById(R.id.update_date_to)).getText();
		
		// The dates are compared as text, so character order matches calendar order only when both
		// use the same zero-padded layout; equal dates give 0 and are allowed.
		if(StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate)){
			if(startDate.compareTo(endDate) >= 1){
				alert("活动开始日期不能大于活动结束日期");
				return;
			}
		}
		
		if(StringUtil.isStringNotEmpty(updateStartDate) && StringUtil.isStringNotEmpty(updateEndDate)){
			if(updateStartDate.compareTo(updateEndDate) >= 1){
				alert("更新开始日期不能大于更新结束日期");
				return;
			}
		}		
		
		// Only the current tab is reset to page 1 and emptied; the other tabs keep their loaded
		// rows until they are selected again.
		switch(tabIndex){
			case 0:
				curPageIndex_one = 1;
				listData_one.clear();
				
				if(adapter_one!=null)
					adapter_one.notifyDataSetChanged();
				break;
			case 1:
				curPageIndex_two = 1;
				listData_two.clear();
				
				if(adapter_two!=null)
					adapter_two.notifyDataSetChanged();
				break;
			case 2:
				curPageIndex_three = 1;
				listData_three.clear();
				
				if(adapter_three!=null)
					adapter_three.notifyDataSetChanged();
				break;
		}
		
		// The keyboard is hidden only when some view has focus, because getCurrentFocus can return
		// null.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v=getCurrentFocus();
		if(v!=null)
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		
		query();
	}
	
	/**
	 * 更改页签上字体的颜色
	 */
	private void updateTabButtonColors(){
		// Exactly one label gets tab_select_line and the other two get black; a tabIndex outside 0
		// to 2 leaves the colours unchanged.
		switch(tabIndex){
			case 0:
				((Button)findViewById(R.id.ing_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
	        	((Button)findViewById(R.id.no_begin_btn)).setTextColor(getResources().getColor(R.color.black));	
	        	((Button)findViewById(R.id.over_btn)).setTextColor(getResources().getColor(R.color.black));	
				break;
			case 1:
				((Button)findViewById(R.id.ing_btn)).setTextColor(getResources().getColor(R.color.black));
	        	((Button)findViewById(R.id.no_begin_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));	
	        	((Button)findViewById(R.id.over_btn)).setTextColor(getResources().getColor(R.color.black));	
				break;
			case 2:
				((Button)findViewById(R.id.ing_btn)).setTextColor(getResources().getColor(R.color.black));
	        	((Button)findViewById(R.id.no_begin_btn)).setTextColor(getResources().getColor(R.color.black));	
	        	((Button)findViewById(R.id.over_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));	
				break;
		}
	}
	
	/**
	 * loading当前页面的数据
	 */
	private void loadCurrentTab(){
		// initTabView comes from the base class and must run before reLoad for the tab that
		// tabIndex now names.
		initTabView();
		reLoad();
	}
	
	@Override
	public void query() {
		// Every filter field is sent on each query, and queryMode tells the server whether to use
		// the keyword ("0") or the filters ("1").
		String startDate = ((SearchDropDownView) menuView.findViewById(R.id.startDate)).getText();
		String endDate = ((SearchDropDownView) menuView.findViewById(R.id.endDate)).getText();
		String updateStartDate = ((SearchDropDownView) menuView.findViewById(R.id.update_date_from)).getText();
		String updateEndDate = ((SearchDropDownView) menuView.findViewById(R.id.update_date_to)).getText();
		String promotionName = ((SearchFormEditText) menuView.findViewById(R.id.promotion_name)).getText();
		String promotionCode = ((SearchFormEditText) menuView.findViewById(R.id.promotion_code)).getText();
		String productName = ((SearchFormEditText) menuView.findViewById(R.id.product_name)).getText();

		// Each tab sends its own status code and page number: tab 0 sends "2" with
		// curPageIndex_one, tab 1 sends "1" with curPageIndex_two, tab 2 sends "3" with
		// curPageIndex_three, all with APPConstants.PageMiddleSize rows per page.
		switch(tabIndex){
			case 0:
				try {
					financeBussiness.queryPromotionList(queryMode, "2", searchKeyword.trim(), startDate, endDate, updateStartDate, 
							updateEndDate, promotionName, productName, promotionCode, 
							this.activityType, this.curPageIndex_one, APPConstants.PageMiddleSize);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					financeBussiness.queryPromotionList(queryMode, "1", searchKeyword.trim(), startDate, endDate, updateStartDate, 
							updateEndDate, promotionName, productName, promotionCode, 
							this.activityType, this.curPageIndex_two, APPConstants.PageMiddleSize);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					financeBussiness.queryPromotionList(queryMode, "3", searchKeyword.trim(), startDate, endDate, updateStartDate, 
							updateEndDate, promotionName, productName, promotionCode, 
							this.activityType, this.curPageIndex_three, APPConstants.PageMiddleSize);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
		// The base query is called after the request has been sent, for every tabIndex.
		super.query();
	}
	
	@Override
	public int getLayout() {
		return R.layout.promotion_list;
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			// Anything that is not BusinessData is ignored, and any JSONException while reading
			// the reply is caught at the end and only printed.
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData)data;
					
				// A reply without RP_IsSuccess true goes to the else branch below, which treats a
				// list-query timeout apart from other failures.
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					
					// addData appends the rows to the current tab's list; the filter menu is
					// closed afterwards so the results can be seen.
					if(FinanacialManagementBusiness.ACT_QueryPromotionList.equals(busiData.getActionName())){
						addData(busiData,"");
						
						if (slidingMenu.isMenuShowing()) {
							slidingMenu.toggle();
						}
					}else if(FinanacialManagementBusiness.ACT_UpdatePromotionState.equals(busiData.getActionName())){//更改活动状态成功
						// The stop succeeded, so the activity can now be edited: the editor opens
						// for selectedActivityId and the panel is taken down.
						Intent intent = new Intent();
						intent.setClass(PromotionActivityList.this, BarginPriceAddOrderActivity.class);
						intent.putExtra("ActivityId", this.selectedActivityId);
						intent.putExtra("activityType", this.activityType);
						baseAct.startActivity(intent);
						
						contextPad.hidden();
						contextPadShowing = false;
					}else if(FinanacialManagementBusiness.ACT_RemovePromotion.equals(busiData.getActionName())){
						// The server's message is shown, then the current tab is reloaded from
						// page 1 so the deleted row disappears.
						AndroidUtil.showToastMessage(this, busiData.getData()
				 				.getString(BusinessData.RP_Message), Toast.LENGTH_LONG);	
						
						reLoad();
					}else if("ACT_RealTime_IO".equals(busiData.getActionName())){
						// The Data array is scanned for a ConfigCode of "IsOpenIO", and its
						// integer ConfigValue is kept; other config entries are skipped.
						JSONArray configArr = busiData.getData().getJSONArray("Data");
						
						if (configArr.length() > 0) {
							for (int i = 0, len = configArr.length(); i < len; i++) {
								JSONObject jobj = configArr.getJSONObject(i);					
								
								if (jobj.getString("ConfigCode").equals("IsOpenIO")) {
									IsOpenIO = jobj.getInt("ConfigValue");
								} 
							}
						}
					}
				} else {
					//获取数据请求超时    退出or重试
					if(FinanacialManagementBusiness.ACT_QueryPromotionList.equals(busiData.getActionName())
							&& BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
						// On a list-query timeout, confirming shows the current tab's list view
						// again and calls onRefresh, while cancelling only records the click.
						confirm(getResources().getString(R.string.time_out_tip),
								"确定", "取消", new DialogInterface.OnClickListener() {						
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);								if(tabIndex == 0){
									mPullDownView_one.setVisibility(View.VISIBLE);
									llNoDataRoot_one.setVisibility(View.GONE);	
					    		}else if(1 == tabIndex){
					    			mPullDownView_two.setVisibility(View.VISIBLE);
									llNoDataRoot_two.setVisibility(View.GONE);	
					    		}else{
									mPullDownView_three.setVisibility(View.VISIBLE);
									llNoDataRoot_three.setVisibility(View.GONE);		    			
					    		}
						    	onRefresh();
							}
						}, new DialogInterface.OnClickListener() {						
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
							}
						});
					}else{
						// Any other failure, including a timeout on a non-list action, shows the
						// server's message as a dialog.
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// A new adapter is built each time, bound to the list of the current tab and given
		// tabIndex so that it can show that tab's rows.
		return tabIndex == 0 ? new PromotionActivityListAdapter(this, listData_one, tabIndex) 
							 : 1 == tabIndex ? new PromotionActivityListAdapter(this, listData_two, tabIndex) 
										    : new PromotionActivityListAdapter(this, listData_three, tabIndex);
	}

	//从listData中根据字段名获取值
	@Override
	public void initListItemKey() {
		// The keys are added to the key list of the current tab only, so this depends on tabIndex
		// being set before the base class calls it.
		if(tabIndex == 0){
			listItemKey_one.add(PromotionActivityListAdapter.PARAM_PromotionName);
			listItemKey_one.add(PromotionActivityListAdapter.PARAM_PromotionNumber);	
			listItemKey_one.add(PromotionActivityListAdapter.PARAM_StartDate);
			listItemKey_one.add(PromotionActivityListAdapter.PARAM_EndDate);
			listItemKey_one.add(PromotionActivityListAdapter.PARAM_IsStop);	
			listItemKey_one.add(PromotionActivityListAdapter.PARAM_ActivityId);		
			listItemKey_one.add("ActivityState");
			listItemKey_one.add("ActivityImage");
		}else if(1 == tabIndex){
			listItemKey_two.add(PromotionActivityListAdapter.PARAM_PromotionName);
			listItemKey_two.add(PromotionActivityListAdapter.PARAM_PromotionNumber);	
			listItemKey_two.add(PromotionActivityListAdapter.PARAM_StartDate);
			listItemKey_two.add(PromotionActivityListAdapter.PARAM_EndDate);
			listItemKey_two.add(PromotionActivityListAdapter.PARAM_IsStop);	
			listItemKey_two.add(PromotionActivityListAdapter.PARAM_ActivityId);		
			listItemKey_two.add("ActivityState");
			listItemKey_two.add("ActivityImage");
		}else{
			listItemKey_three.add(PromotionActivityListAdapter.PARAM_PromotionName);
			listItemKey_three.add(PromotionActivityListAdapter.PARAM_PromotionNumber);	
			listItemKey_three.add(PromotionActivityListAdapter.PARAM_StartDate);
			listItemKey_three.add(PromotionActivityListAdapter.PARAM_EndDate);
			listItemKey_three.add(PromotionActivityListAdapter.PARAM_IsStop);	
			listItemKey_three.add(PromotionActivityListAdapter.PARAM_ActivityId);		
			listItemKey_three.add("ActivityState");
			listItemKey_three.add("ActivityImage");			
		}

	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicking a row opens PromotionDetail for that row, passing the activity id, type, state
		// and tabIndex as selectType.
		VdsAgent.onItemClick(this, parent, view, position, id);		String activityId = "";
		String activityState = "";
		
		if(tabIndex == 0){
			// Positions at or past the end of the tab's data return without doing anything.
			if(position >= listData_one.size()) return;
			
			activityId = BusiUtil.getValueFromMap(listData_one.get(position), PromotionActivityListAdapter.PARAM_ActivityId);
			activityState = BusiUtil.getValueFromMap(listData_one.get(position), "ActivityState");
		}else if(tabIndex == 1){
			if(position >= listData_two.size()) return;
			
			activityId = BusiUtil.getValueFromMap(listData_two.get(position),PromotionActivityListAdapter.PARAM_ActivityId);
			activityState = BusiUtil.getValueFromMap(listData_two.get(position), "ActivityState");
		}else if(tabIndex == 2){
			if(position >= listData_three.size()) return;
			
			// On the third tab no ActivityState is read, so activityState reaches PromotionDetail
			// as "".
			activityId = BusiUtil.getValueFromMap(listData_three.get(position),PromotionActivityListAdapter.PARAM_ActivityId);
		}
		
		String menuId = "";
		
		if(activityType.equals("1")) //特价活动  标题
			menuId = specialPriceMenuId;
		else //套餐活动 标题
			menuId = setMealMenuId;
		
		// Viewing needs PERM_VIEW on the menu id for the activity type; without it only the
		// no-permission toast is shown.
		if (BusiUtil.getPermByMenuId(menuId, 
				BusiUtil.PERM_VIEW)) {
			Intent intent = new Intent();
			
			intent.putExtra("ActivityId", activityId);
			intent.putExtra("activityType", activityType);
			intent.putExtra("activityState", activityState);
			intent.putExtra("selectType",tabIndex);
			intent.setClass(this,
					PromotionDetail.class);
			startActivity(intent);	
		} else {
			AndroidUtil.showToastMessage(PromotionActivityList.this,
					getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long presses are ignored while a refresh is running; handled becomes true only when the
		// try block finishes.
		boolean handled = false;
		try {
			if (!getIsRefreshing()) {
				String activityId = "";
				String activityState = "";
				String ActivityNo = "";
				String ActivityImage = "";
				String ActivityName = "";
				
				if(this.tabIndex == 0){
					if(position >= listData_one.size()) return false;
					// These reads expect ActivityId, ActivityState, ActivityNo and the name key to
					// be present; a missing one throws, the empty catch leaves handled false, and
					// the press is not consumed.
					activityId =  listData_one.get(position).get("ActivityId").toString();
					activityState = listData_one.get(position).get("ActivityState").toString();
					ActivityNo = listData_one.get(position).get("ActivityNo").toString();
					
					if(listData_one.get(position).containsKey("ActivityImage"))
						ActivityImage = listData_one.get(position).get("ActivityImage").toString();
					
					ActivityName = listData_one.get(position).get(PromotionActivityListAdapter.PARAM_PromotionName).toString();
				}else if(this.tabIndex == 1){
					if(position >= listData_two.size()) return false;
					activityId =  listData_two.get(position).get("ActivityId").toString();
					activityState = listData_two.get(position).get("ActivityState").toString();
					ActivityNo = listData_two.get(position).get("ActivityNo").toString();
					
					if(listData_two.get(position).containsKey("ActivityImage"))
						ActivityImage = listData_two.get(position).get("ActivityImage").toString();
					
					ActivityName = listData_two.get(position).get(PromotionActivityListAdapter.PARAM_PromotionName).toString();
				}else{
					if(position >= listData_three.size()) return false;
					activityId =  listData_three.get(position).get("ActivityId").toString();
					activityState = listData_three.get(position).get("ActivityState").toString();
					ActivityNo = listData_three.get(position).get("ActivityNo").toString();
					
					if(listData_three.get(position).containsKey("ActivityImage"))
						ActivityImage = listData_three.get(position).get("ActivityImage").toString();
					
					ActivityName = listData_three.get(position).get(PromotionActivityListAdapter.PARAM_PromotionName).toString();
				}
				
				// The row's values are captured as final parameters for the panel's button
				// listeners.
				showContextPad(activityId, activityState, ActivityNo, ActivityImage, ActivityName);
			}
			handled = true;
		} catch (Exception e) {
			
		}
		
		return handled;
	}
	
	private int menuItemCount = 0;
	
	public void showContextPad(final String activityId, final String activityState, final String activityNo,final String activityImage,final String activityName){
		
		// menuItemCount is reset with each new panel and counts the action buttons added below,
		// not the cancel button.
		contextPad = new ContentPad(this);
		
		menuItemCount = 0;
		
		//产品类型为2时不显示推广按钮
		if(BusiUtil.getProductType() != 2){
			// Promote is offered only for activity state "1" on the first two tabs, and the check
			// above keeps it hidden when the product type is 2.
			if(activityState.equals("1") && tabIndex != 2){
				menuItemCount ++;
				contextPad.addButton("推广", R.drawable.btn_select_photo_order, 
						new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						// IsCanEditData false blocks any change; after that check, compatibility
						// mode blocks promotion too.
						VdsAgent.onClick(this, v);						if(!LoginActivity.IsCanEditData){
							AndroidUtil.showToastMessage(PromotionActivityList.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);	
						}else{
							boolean IsOnlinePattern = BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
						
							if(!IsOnlinePattern){
								AndroidUtil.showToastMessage(PromotionActivityList.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
								return;
							}
							
							Intent intent = new Intent();
							intent.setClass(PromotionActivityList.this, InviteCustomOpenInternetShopDialog.class);
							
							intent.putExtra("IsFromPromotion", true);
							intent.putExtra("ActivityImage", activityImage);
							intent.putExtra("ActivityName", activityName);
							intent.putExtra("ActivityId", activityId);
							intent.putExtra("ActivityType", activityType);
							
							startActivity(intent);
							contextPad.hidden();
							contextPadShowing = false;
						}
					}
				},R.color.white);
			}
		}
		
		// Edit is always added, and its own listener checks permission, edit lock and online mode
		// when it is tapped.
		menuItemCount ++;
		contextPad.addButton("编辑", R.drawable.btn_select_photo_order, 
				new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);				String menuId = "";
				
				if(activityType.equals("1")) //特价活动  标题
					menuId = specialPriceMenuId;
				else //套餐活动 标题
					menuId = setMealMenuId;
				
				if (BusiUtil.getPermByMenuId(menuId, 
						BusiUtil.PERM_ADD_EDIT)) {
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(PromotionActivityList.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);	
					}else{
						boolean IsOnlinePattern = BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
					
						if(!IsOnlinePattern){
							AndroidUtil.showToastMessage(PromotionActivityList.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
							return;
						}
						
						// An activity in state "1" must be stopped first; after the server
						// confirms, handle opens the editor.
						if(activityState.equals("1")){
							confirm("活动在启用状态下不可编辑，是否停用该活动","确认","取消", 
									new DialogInterface.OnClickListener() {
												@Override
												@Instrumented
												public void onClick(DialogInterface dialog,
														int which) {
													VdsAgent.onClick(this, dialog, which);
													try {
														String menuId = "";
														
														if(activityType.equals("1")) //特价活动  标题
															menuId = specialPriceMenuId;
														else //套餐活动 标题
															menuId = setMealMenuId;
														
														//需要先看有没有停用权限
														if (BusiUtil.getPermByMenuId(
																menuId,
																BusiUtil.PERM_STOP)) {
															// Permission to stop is checked separately from edit
															// permission; the id is stored before the request so
															// that handle can open the right activity.
															selectedActivityId = activityId;
															
															// This branch only runs for state "1", so the
															// ternary always sends "0" here.
															financeBussiness.updatePromotionState(activityId,activityType, activityNo, activityState.equals("1") ? "0" : "1");
														} else {
															AndroidUtil.showToastMessage(
																	PromotionActivityList.this,
																	getResources()
																			.getString(
																					R.string.no_perm), Toast.LENGTH_LONG);			
														}
														
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}, new DialogInterface.OnClickListener() {
												@Override
												@Instrumented
												public void onClick(DialogInterface dialog,
														int which) {
													VdsAgent.onClick(this, dialog, which);
													dialog.dismiss();
													contextPad.hidden();
													contextPadShowing = false;
												}
											});
						}else{//若为停用状态   直接进入编辑页面
							// An activity not in state "1" opens directly in the editor without a
							// server round trip.
							Intent intent = new Intent();
							intent.setClass(PromotionActivityList.this, BarginPriceAddOrderActivity.class);
							intent.putExtra("ActivityId", activityId);
							intent.putExtra("activityType", activityType);
							baseAct.startActivity(intent);
							
							contextPad.hidden();
							contextPadShowing = false;
						}
					}
					
				} else {
					AndroidUtil.showToastMessage(PromotionActivityList.this,
							getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				}
			}
		},R.color.white);
		
		menuItemCount ++;
		
		// Delete checks the edit lock and online mode first, then PERM_DELETE on the type's menu
		// id.
		contextPad.addButton("删除", R.drawable.btn_select_delete, 
				new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);						if(!LoginActivity.IsCanEditData){
							AndroidUtil.showToastMessage(PromotionActivityList.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);	
						}else{
							boolean IsOnlinePattern = BusiUtil.getSharedPreferencesValue(PromotionActivityList.this,UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
						
							if(!IsOnlinePattern){
								//兼容模式下不允许新增修改
								AndroidUtil.showToastMessage(PromotionActivityList.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
								return;
							}
							String menuId = "";
							
							if(activityType.equals("1")) //特价活动  标题
								menuId = specialPriceMenuId;
							else //套餐活动 标题
								menuId = setMealMenuId;
							if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {						
								
								// The panel is hidden before the confirm dialog appears, so
								// cancelling the dialog hides a panel that is already gone.
								contextPad.hidden();
								contextPadShowing = false;
								
								confirm("确定删除该活动","确认","取消", new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog,
											int which) {
										VdsAgent.onClick(this, dialog, which);
										try {
											financeBussiness.removePromotion(activityId,activityType);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										dialog.dismiss();
										contextPad.hidden();
										contextPadShowing = false;
									}
								});
							} else {
								AndroidUtil.showToastMessage(PromotionActivityList.this,"您没有删除的权限！", Toast.LENGTH_LONG);		
							}
						}
					}
				},R.color.white);

		// Cancel is not counted in menuItemCount and only takes the panel down.
		contextPad.addButton("取消", R.drawable.btn_cancel,
				new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);						contextPad.hidden();
						contextPadShowing = false;
					}
				},R.color.text_color_two);	
		
		// Edit and delete always add to the count, so it is at least 2 by this point and the panel
		// is shown on every call.
		if(menuItemCount > 0){
			contextPadView = contextPad.setup();
			
			runOnUiThread(new Runnable() {
				public void run() {
					WindowManager wm = (WindowManager) PromotionActivityList.this
							.getSystemService(Context.WINDOW_SERVICE);
	
					// The panel fills the window as an application panel that does not take focus,
					// so the keyboard and back key stay with the activity.
					WindowManager.LayoutParams wmpl = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.RGBA_8888);
					wmpl.gravity = Gravity.BOTTOM;
					wmpl.width = WindowManager.LayoutParams.FILL_PARENT;
					// The background alpha is 255 * 55 / 100, which in integer math is 14025 / 100
					// = 140 out of 255.
					contextPadView.findViewById(R.id.contentpdpanel)
							.getBackground().setAlpha(255 * 55 / 100); // 设置背景
					// The view is added straight to the WindowManager instead of the layout, so
					// ContentPad.hidden is what has to take it down again.
					wm.addView(contextPadView, wmpl);
				}
			});
			// This flag is set right after the add is posted to the UI thread, not after the add
			// has run.
			contextPadShowing = true;
			
			contextPad.setOutsideTouchEnable(true);	
		}
	}
	
	/**
	 * Switching to query mode "1" makes query use the filter-menu fields instead of the keyword.
	 */
	private OnClickListener reloadClickListener = new OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);			queryMode = "1";
			reLoad();
		}
	};
	
	@Override
	public void setNoData(boolean isNoData){
		// Hides the list and shows the empty view for the current tab; when there is data, the
		// reverse is done.
		if(isNoData){
			if(tabIndex == 0){
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);	
				
				// The tip flags are stored per contact: the key is the type's prefix followed by
				// the contact id.
				SharedPreferences preferences = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
				
				// When no key is stored yet, the in-memory flag keeps its current value, which
				// starts as false.
				if(preferences.contains(specialTipKeyPrefix + UserLoginInfo.getInstances().getContactId())){
					specialTipShown = preferences.getBoolean(specialTipKeyPrefix + UserLoginInfo.getInstances().getContactId(), false);
				}
				if(preferences.contains(setMealTipKeyPrefix + UserLoginInfo.getInstances().getContactId())){
					setMealTipShown = preferences.getBoolean(setMealTipKeyPrefix + UserLoginInfo.getInstances().getContactId(), false);
				}
				// The special-price tip is shown only when tab 0 is empty and the type is "1"; the
				// set-meal tip only when tab 0 is empty and the type is "2".
				if(!specialTipShown && activityType.equals("1") ){	
					alert("商品滞销，大降价！商品临期，底价清仓！商品过季，反季冰点价！老板，“特价营销”为您带来新客，刺激老客户，业绩翻一倍！", 
							"玩法：", "我知道了", new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									dialog.dismiss();
								}
							},true);	
					specialTipShown =true;
					// commit writes true at once, so the tip is not shown again for this contact
					// even after a restart.
					preferences.edit().putBoolean(specialTipKeyPrefix + UserLoginInfo.getInstances().getContactId(), specialTipShown).commit();
				}
				if(!setMealTipShown  && activityType.equals("2")){	
					alert("搭配样品，买一送一！搭配同类，第二件半价！推广新品，抛售滞销品，搭配热销品，“套餐营销”拉近与客户距离，增加客户回购率，业绩翻翻翻！",
							"玩法：", "我知道了", new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									dialog.dismiss();
								}
							},true);	
					setMealTipShown =true;
					preferences.edit().putBoolean(setMealTipKeyPrefix + UserLoginInfo.getInstances().getContactId(), setMealTipShown).commit();
				}
			}
			else if(1 == tabIndex){
				// The other tabs only swap the list for the empty view and never show a tip.
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);	
			}
			else if(2 == tabIndex){
				mPullDownView_three.setVisibility(View.GONE);
				llNoDataRoot_three.setVisibility(View.VISIBLE);	
			}
		}else{
			if(tabIndex == 0){
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);	
			}
			else if(1 == tabIndex){
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);	
			}
			else if(2 == tabIndex){
				mPullDownView_three.setVisibility(View.VISIBLE);
				llNoDataRoot_three.setVisibility(View.GONE);	
			}
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        
        // Back first closes an open filter menu and consumes the key; only otherwise does it go to
        // the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
       		slidingMenu.toggle();
        }else{
        	ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// The tab buttons only set the state and move the pager; when the page actually changes,
		// onPageSelected clears the filters again and runs the load.
		switch(v.getId()){
			case R.id.clear_btn://清空
				clearSearchConditions();
				break;
			case R.id.ing_btn://进行中
				searchKeyword = "";
				titleBar.setSercherValue("");
				clearSearchConditions();

				curPageIndex_one = 1;
				curentTabIndex = 0;
				tabIndex = 0;
				allSelectImage.setVisibility(View.VISIBLE);
				inSelectImage.setVisibility(View.GONE);
				outSelectImage.setVisibility(View.GONE);
				updateTabButtonColors();
				// If this page is already current, ViewPager sends no page-selected call, so the
				// tab is not reloaded.
				tabPager.setCurrentItem(curentTabIndex);
				break;
			case R.id.no_begin_btn://未开始
				curPageIndex_two = 1;
				titleBar.setSercherValue("");
				searchKeyword = "";
				clearSearchConditions();
				
				curentTabIndex = 1;
				tabIndex = 1;
				allSelectImage.setVisibility(View.GONE);
				inSelectImage.setVisibility(View.VISIBLE);
				outSelectImage.setVisibility(View.GONE);
				updateTabButtonColors();
				tabPager.setCurrentItem(curentTabIndex);
				break;
			case R.id.over_btn://已结束
				titleBar.setSercherValue("");
				searchKeyword = "";
				clearSearchConditions();
				
				curPageIndex_three = 1;
				curentTabIndex = 2;
				tabIndex = 2;
				allSelectImage.setVisibility(View.GONE);
				inSelectImage.setVisibility(View.GONE);
				outSelectImage.setVisibility(View.VISIBLE);
				updateTabButtonColors();
				tabPager.setCurrentItem(curentTabIndex);
				break;
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result Intent is ignored; each request code fills one picker field in the filter
		// menu with the returned Id and Name.
		if(data != null){
			if(2 == requestCode){
				if(data.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"),
							  data.getStringExtra("Name"));
				}
			}else if(4 == requestCode){
				if(data.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"),
							  data.getStringExtra("Name"));
				}
			}else if(32 == requestCode){
				if(data.hasExtra("Id")){
					((SearchDropDownView) menuView.findViewById(R.id.account_search)).setText(data.getStringExtra("Id"),
							  data.getStringExtra("Name"));
				}
			}else if (100 == requestCode) {
				
				// For request code 100, the Id and Name are used only when the result code is 30.
				if (resultCode == 30) {
					if(data.hasExtra("Id")){
						((SearchDropDownView) menuView.findViewById(R.id.projectName)).setText(data.getStringExtra("Id"),
								  data.getStringExtra("Name"));					
					}
					
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(sensorManager != null) {
			// The accelerometer listener is registered while the screen is active and removed in
			// onStop. Shaking posts message 10 to shakeHandler.
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Built as a field initializer so that it exists before onCreate hands it to the sensor
	 * listener; message codes other than 10 are ignored.
	 */
	Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				case 10:
					// IsOpenHelpPage is an inherited flag; while it is set, repeated shakes do not
					// open more help pages.
					if(!IsOpenHelpPage)
					{
						shakeAction();
					}
					break;
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}


	public void shakeAction() {
		Intent intent = new Intent();
		// The help module is picked by the same rule as the title: type "1" gets the special-price
		// list module and any other value gets the set-meal one.
		intent.setClass(baseContext, HelpPageActivity.class);

		//下面根据类别判断

		if(activityType.equals("1")) //特价活动  帮助中心
			intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_TJ_List);
		else //套餐活动 帮助中心
			intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_PT_List);

		startActivity(intent);
	}
}
