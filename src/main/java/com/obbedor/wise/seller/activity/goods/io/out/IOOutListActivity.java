/*
 * Shows outbound stock bills on two swipeable tabs: bills still waiting to go out, and bills
 * already out. A sliding filter menu holds the search widgets, and query() reads them to send an
 * IOBusiness list request for whichever tab is current. handle() receives results on the tab
 * recorded in tabType, plus results for voids and the account-set state. A long press on an
 * outbound bill can void it after permission and mode checks. A device shake, received through
 * handler, opens a help page.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.adapter.IONotOutListDataAdapter;
import com.obbedor.wise.seller.adapter.IOOutListDataAdapter;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;

public class IOOutListActivity extends BaseTabListActivity implements
		OnClickListener {
	
	/**
	 * One page per tab. Index 0 holds bills not yet out and index 1 holds bills already out.
	 */
	private ViewPager viewPager; //页卡内容
	private ImageView noIoOutImage,ioOutImage;
	private TitleBarView titleBar;
	private String className = "IOOutListActivity";
	/**
	 * Created in setupPageViews. query() and the void confirmation both depend on it, so
	 * setupPageViews must run before the first query().
	 */
	IOBusiness ioBusiness = null;
	CommonBusiness commonBusiness = null;

	/**
	 * Tracks the current tab and drives the choice in query(), handle(), the adapters and the list
	 * keys. It starts true, matching the first tab.
	 */
	private boolean isOnTabOne = true;
	
	private View menuView = null;
	
	/**
	 * Free-text search from the title bar. It is set only when the search button is pressed while
	 * the search box is open, and cleared by clearSearchConditions.
	 */
	private String searchKey = "";
	/**
	 * Holds the tab of the most recently sent list request ("1" or "2"). handle() compares it with
	 * isOnTabOne so it only adds results to the list they were requested for.
	 */
	private String tabType = "";
	/**
	 * One-shot flag from the launching intent. The first query() uses it to fill the delivery end
	 * date with today's date, then clears it.
	 */
	private boolean needSend = false;
	//是否来自推送消息
	private boolean fromPush = false;
	/**
	 * Set only for push launches in online mode on an editable account set. It is consumed by the
	 * first empty result in setNoData.
	 */
	private boolean showPushTip = false;

	private boolean fromOrderOnlineSale  = false;	//是否来自商城订单发货

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without view permission, shows a toast and asks the activity to finish. The remaining
		// setup below still runs in this call.
		if(!BusiUtil.getPermByMenuId(outMenuId,
				BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(IOOutListActivity.this, getResources().getString(R.string.no_perm),
					Toast.LENGTH_LONG);
			finish();
		}
		// handler is created by its field initializer before onCreate runs, so it already exists
		// here. The listener is registered and removed in onResume and onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);

		needSend = this.getIntent().getBooleanExtra("needSend",false);
		//是否来自商城订单发货
		fromOrderOnlineSale = this.getIntent().getBooleanExtra("IsFromOrderOnlineSale",false);
		// Must come before query(): it creates ioBusiness and caches menuView, and query() reads
		// both.
		setupPageViews();
		query();

		//隐藏小红点
		EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_HIDE_RED_DOT,className));
		EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_HIDE_RED_DOT,"SaleListActivity"));
	}

	private void setupPageViews(){
		
		// Page size here matches the APPConstants.PageMinSize that query() passes for both tabs.
		nowPageSize = APPConstants.PageMinSize; 
		slidingMenu = initSlidingMenu(R.layout.io_out_list_menu);
		// Every filter widget is looked up from this menu view, both here and in query(), reLoad,
		// clearSearchConditions and the batch-out intent.
		menuView = slidingMenu.getMenu();

		// A launch from a push message sets showPushTip only when the user is in online mode and
		// the account set is editable. It is later read in setNoData.
		if(this.getIntent().hasExtra("PushType")){
			if(!BusiUtil.isOnlinePattern()){
				AndroidUtil.showToast("当前为兼容模式，数据可能不准确");
				showPushTip = false;
			}else
				showPushTip = true;

			// On a read-only account set, a toast and finish() happen only when IsOpenIO is 0. The
			// alert is still shown in every case, and the push tip is switched off.
			if(!LoginActivity.IsCanEditData){
				if(BaseActivity.IsOpenIO == 0){
					AndroidUtil.showToast("当前为已结存账套，无法查看该消息");
					finish();
				}
				alert("当前是已结存账套，无法准确查看消息。","您可以切换至最新账套，并手动前往对应页面查看。","友情提醒","确认",null,1);
				showPushTip = false;
			}else
				showPushTip = true;

			// Consumed by the next query(), which fills the delivery end date from the intent's
			// StartDate extra and then clears this flag.
			fromPush = true;
		}

		// The reply comes back through handle() as ACT_StoreReserve_GetSOBState and is saved in
		// the inherited state field.
		querySOBState();

		ioBusiness = new IOBusiness(this);
		commonBusiness = new CommonBusiness(this);

		titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
		titleBar.setTitle("出库历史");
		
		// For product type 1, users outside the system branch get no branch filter, and the
		// warehouse picker is limited to their own branch. Other product types always hide the
		// branch filter.
		if(1 == BusiUtil.getProductType()){
			if (!UserLoginInfo.getInstances().getIsSysBranch()) {
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
		}
		
		noIoOutImage = (ImageView)findViewById(R.id.no_io_out_select);
		ioOutImage = (ImageView)findViewById(R.id.io_out_select);
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new OnClickListener(){
			public void onClick(View view){
				// First tap opens the search box. A tap while it is open takes its text as
				// searchKey and reloads. Both tabs use the same hint.
				if(titleBar.getSearchIsShow()){
					searchKey = titleBar.getSearchValue();			
					reLoad();
				}
				else{
					if(isOnTabOne)
						titleBar.showSearchCondition(true,"单号、商品、往来单位、备注");
					else
						titleBar.showSearchCondition(true,"单号、商品、往来单位、备注");
				}
			}
		},"搜索出库单");
		titleBar.setBtnRightThird(R.drawable.title_filter_btn,
				new OnClickListener() {
					public void onClick(View v) {
						slidingMenu.showMenu();
					}
				},"出库搜索");

		if(BusiUtil.getProductType() == 2){
			titleBar.setBtnRightSecond(false);
		}

		// isOnTabOne still holds its initial true here, so the batch-out button is installed at
		// setup. Tab switches later show or hide it.
		if(isOnTabOne)
			titleBar.setBtnRightSecond(R.drawable.branch_io_warehouse, new OnClickListener() {
				public void onClick(View v) {
					// Three guards, checked in order: a read-only account set, compatibility mode
					// (a per-user preference keyed by the lower-cased user id, default true), and
					// no server connection. Each shows a toast instead of opening batch out.
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(IOOutListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					} else if(!BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
						AndroidUtil.showToastMessage(IOOutListActivity.this, "兼容模式下不能进行批量出库", Toast.LENGTH_SHORT);
					} else if(!JoyinWiseApplication.isServer_can_connection()) {
						AndroidUtil.showToastMessage(IOOutListActivity.this, "离线状态下不能进行批量出库", Toast.LENGTH_SHORT);
					} else {

						// Collects the same filter values query() uses and forwards them under
						// fixed extra names, so batch out starts from the current filter. Keep
						// both places in step when adding a filter.
						String isShowWriteBack = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText(); // 是否显示已作废的单据
						String SearchCreateStartDateStr = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
						String SearchCreateEndDateStr = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
						String searchStartDateStr = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
						String searchEndDateStr = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
						String deliverStartDateStr = ((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).getText();
						String deliverEndDateStr = ((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).getText();
						String searchCreateUserIdStr = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
						String SearchUserStr = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
						String searchWarehouseIdStr = ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).getSelectValue();
						// Single quotes are removed and the text trimmed before use, the same as
						// in query().
						String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString().replace("'","").trim();
						String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
						String busiType = ((SearchDropDownView)menuView.findViewById(R.id.busiType)).getSelectValue();
						Intent intent = new Intent();
						intent.putExtra("isShowWriteBack", isShowWriteBack);
						intent.putExtra("search_key", searchKey);
						intent.putExtra("SearchCreateStartDate", SearchCreateStartDateStr);
						intent.putExtra("SearchCreateEndDate", SearchCreateEndDateStr);
						intent.putExtra("searchStartDate", searchStartDateStr);
						intent.putExtra("searchEndDate", searchEndDateStr);
						intent.putExtra("deliverStartDate", deliverStartDateStr);
						intent.putExtra("deliverEndDate", deliverEndDateStr);
						intent.putExtra("searchCreateUser", searchCreateUserIdStr);
						intent.putExtra("SearchUser", SearchUserStr);
						intent.putExtra("searchWarehouseId", searchWarehouseIdStr);
						intent.putExtra("remark", remark);
						intent.putExtra("branchId", branchId);
						intent.putExtra("busiType", busiType);
						intent.setAction(WiseActions.BatchIOOut_Action);
						startActivity(intent);
					}
				}
			},"批量出库");
		
		((Button)findViewById(R.id.no_io_out_btn)).setOnClickListener(this);
		((Button)findViewById(R.id.io_out_btn)).setOnClickListener(this);
		
		LinearLayout layout = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		layout.setOnClickListener(reLoadClickListener);
		// Lets the wrapper show the pressed state of its child button. Both the wrapper and the
		// button trigger reLoad.
		layout.setAddStatesFromChildren(true);

		((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(reLoadClickListener);

		updateTabColors();
		
		menuView.findViewById(R.id.clear_btn).setOnClickListener(this);
		
		try {
			// Failures of this call are not shown to the user: handle() skips
			// ACT_Update_LastLookDate when reporting errors.
			commonBusiness.updateLastLookDate(UserLoginInfo.getInstances().getUserId(), "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Branch-restricted users of product type 1 get limited user pickers. The create-user
		// picker is also marked to query creating users.
		if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch()){
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
		}
		if(2 == BusiUtil.getProductType()){
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4");
		}
	}
	
	/**
	 * Shared by the menu's finish area and its button, so the filter is always applied through the
	 * date checks in reLoad.
	 */
	private View.OnClickListener reLoadClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			reLoad();
		}
	};

	/**
	 * Refuses to reload while any date range is reversed, and keeps the menu open with an alert.
	 * Each check applies only when both ends are filled in.
	 */
	@Override
	public void reLoad(){
		
		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		// Plain string comparison. It orders dates correctly only because both ends use the same
		// zero-padded year-month-day text. A positive compareTo, meaning the start sorts after the
		// end, is rejected. Equal dates give 0 and pass.
		if (StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate)
				&& createStartDate.compareTo(createEndDate)>=1) {
			alert("制单开始日期不能大于制单结束日期");
			return;
		}
		
		String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		if (StringUtil.isStringNotEmpty(saleStartDate) && StringUtil.isStringNotEmpty(saleEndDate)
				&& saleStartDate.compareTo(saleEndDate)>=1) {
			alert("业务开始日期不能大于业务结束日期");
			return;
		}
		
		String deliverStartDate = ((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).getText();
		String deliverEndDate = ((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).getText();
		if (StringUtil.isStringNotEmpty(deliverStartDate) && StringUtil.isStringNotEmpty(deliverEndDate)
				&& deliverStartDate.compareTo(deliverEndDate)>=1) {
			alert("送货开始日期不能大于送货结束日期");
			return;
		}
		
		// Only reached when all three ranges are valid.
		super.reLoad();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code fills one filter picker from the picked Id and Name: 2 branch, 3
		// warehouse, 4 operator, 5 creating user, 29 or 30 business type. A result without an Id
		// leaves the picker unchanged.
		if (data != null) {
			if(requestCode == 2){
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if(requestCode == 3){
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if (requestCode == 4) {
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if (requestCode == 5) {
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if (requestCode == 29 || requestCode == 30) {
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.busiType)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
		}
		// Called for every result, including those with null data, so the base class still sees
		// them.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 初始化页卡
	 * */
	@Override
	public void InitViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mInflater = getLayoutInflater();

		// Both tabs inflate the same inner list layout. Their order must match tab indexes 0 and 1
		// used throughout the class.
		tabList.add(mInflater.inflate(R.layout.io_out_inner_list, null));
		tabList.add(mInflater.inflate(R.layout.io_out_inner_list, null));

		viewPager.setAdapter(new TabPagerAdapter(tabList));
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 页卡切换监听
	 * */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Besides the tab state, each page changes the filter menu: business type view 9 and no
		 * void filter on tab 0, view 10 with the void filter on tab 1. The first visit to a tab
		 * resets the filter and loads it, using the already_load flags that query() sets.
		 */
		public void onPageSelected(int index) {
			switch (index) {
			case 0:
				isOnTabOne = true;
				setCurrentTabIndex(0);
				noIoOutImage.setVisibility(View.VISIBLE);
				ioOutImage.setVisibility(View.GONE);
				
				if(!already_load_tab_one)
					resetAndReload();
				((SearchDropDownView)menuView.findViewById(R.id.busiType)).setViewType("9");
				menuView.findViewById(R.id.write_back_search).setVisibility(View.GONE);
				
				((TextView)menuView.findViewById(R.id.menu_title)).setText("筛选待出库单");
				
				// The batch-out button appears only on the waiting tab.
				titleBar.setBtnRightSecond(true);	
				
				// Operator picker view type is 4 for product type 2, otherwise 55 on this tab. Tab
				// 1 always uses 4.
				if(2 == BusiUtil.getProductType()){
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4");	
				}else{
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("55");
				}
				updateTabColors();
				
				
				break;
			case 1:
				isOnTabOne = false;
				setCurrentTabIndex(1);
				noIoOutImage.setVisibility(View.GONE);
				ioOutImage.setVisibility(View.VISIBLE);
				
				if(!already_load_tab_two)
					resetAndReload();
				((SearchDropDownView)menuView.findViewById(R.id.busiType)).setViewType("10");
				menuView.findViewById(R.id.write_back_search).setVisibility(View.VISIBLE);
				((TextView)menuView.findViewById(R.id.menu_title)).setText("筛选出库单");
				titleBar.setBtnRightSecond(false);
				
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4");
				
				updateTabColors();
				break;
			}

		}
	}

	/**
	 * Kept apart from the isOnTabOne flag, so callers set both.
	 */
	public void setCurrentTabIndex(int index){
		curentTabIndex = index;		
	}
	
	/**
	 * 清空条件
	 */
	private void clearSearchConditions(){
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.busiType)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		// Clearing the warehouse keeps the branch limit for branch-restricted users of product
		// type 1, and removes it for everyone else.
		if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch())
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
		else
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId("");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
		titleBar.hideSearch();
		searchKey = "";
		((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
	}
	
	
	@Override
	public void onRestart() {
		// Inherited one-shot flag: at most one reload when the activity comes back, after which it
		// is cleared.
		if (isRunReloadOnce) {
			isRunReloadOnce = false;
			reLoad();
			
		}
		super.onRestart();
	}
	
	private void updateTabColors(){
		if(isOnTabOne){
			((Button)findViewById(R.id.no_io_out_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.io_out_btn)).setTextColor(getResources().getColor(R.color.black));
		}
		else{
			((Button)findViewById(R.id.no_io_out_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.io_out_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}
	
	/**
	 * Order matters: the tab list is reset and the filters cleared before reLoad runs the date
	 * checks and the query.
	 */
	private void resetAndReload(){
		resetTabList();
		clearSearchConditions();
		reLoad();
	}
	
	/**
	 * 数据查询
	 * */
	@Override
	public void query() {
		try {
			String isShowWriteBack = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText(); // 是否显示已作废的单据
			String SearchCreateStartDateStr = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
			String SearchCreateEndDateStr = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
			String searchStartDateStr = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			String searchEndDateStr = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			
			String deliverStartDateStr = ((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).getText();
			String deliverEndDateStr = ((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).getText();
			// The delivery end date is overwritten in the menu too, so later queries and the
			// batch-out intent see the same value. Both flags are cleared, so this happens once
			// per launch.
			if(needSend){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				deliverEndDateStr = dateFormat.format(new Date());
				((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).setText(deliverEndDateStr);
				needSend = false;
			}
			if(fromPush){
				deliverEndDateStr = BusiUtil.getValueFromIntent(this.getIntent(),"StartDate");
				((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).setText(deliverEndDateStr);
				fromPush = false;
			}

			String searchCreateUserIdStr = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			String SearchUserStr = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
			String searchWarehouseIdStr = ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).getSelectValue();
			String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString().replace("'","").trim();
			String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
			String busiType = ((SearchDropDownView)menuView.findViewById(R.id.busiType)).getSelectValue();

			// The waiting tab passes last_read_out_list_time and "0". The out tab passes an empty
			// time and "1". Each tab keeps its own page index. The already_load flag is set before
			// the request, so onPageSelected will not load the same tab again.
			if(isOnTabOne){
				tabType = "1";
				already_load_tab_one = true;
				ioBusiness.queryIOOutList(last_read_out_list_time, busiType,branchId,remark, "0", isShowWriteBack, searchWarehouseIdStr, searchKey, SearchCreateStartDateStr, SearchCreateEndDateStr, 
						searchStartDateStr, searchEndDateStr, searchCreateUserIdStr, SearchUserStr, curPageIndex_one,	APPConstants.PageMinSize,deliverStartDateStr,deliverEndDateStr);
			}
			else{
				tabType = "2";
				already_load_tab_two = true;
				ioBusiness.queryIOOutList("", busiType,branchId,remark, "1", isShowWriteBack, searchWarehouseIdStr, searchKey, SearchCreateStartDateStr, SearchCreateEndDateStr, 
						searchStartDateStr, searchEndDateStr, searchCreateUserIdStr,SearchUserStr, curPageIndex_two,APPConstants.PageMinSize,deliverStartDateStr,deliverEndDateStr);		
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when building the request threw a JSONException.
		super.query();
	}

	@Override
	public int getLayout(){
		return R.layout.io_out_list;
	}
	
	@Override
	public void handle(Object object,MessageType messageType) {
		try {
			if(object instanceof BusinessData){
				BusinessData businessData = (BusinessData)object;
				if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess)){ 
					if(IOBusiness.ACT_IO_OUT_List.equals(businessData.getActionName())){
						// Drops a list result when the user has switched tabs since the request.
						// For example, a request with tabType "1" that returns after a swipe to
						// tab 1 (isOnTabOne false) is not added to either list.
						if((isOnTabOne && "1".equals(tabType)) || (!isOnTabOne && "2".equals(tabType))){
							addData(businessData, IOOutListDataAdapter.PARAM_IODate);
						}
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
					}
					else if(IOBusiness.ACT_IO_OUT_WriteBack.equals(businessData.getActionName())){
						AndroidUtil.showToastMessage(IOOutListActivity.this, businessData.getData().getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
						// After a successful void, the whole list is loaded again so the changed
						// row shows its new state.
						reLoad();
					} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())) {
						state = businessData.getData().getInt(BusinessData.PARAM_DATA);
					}
				}
				else{
					// Only a timed-out list request offers a retry. Confirming shows the list
					// again for the current tab and refreshes it. Cancel does nothing.
					if(IOBusiness.ACT_IO_OUT_List.equals(businessData.getActionName()) && 
							BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(isOnTabOne){
									mPullDownView_one.setVisibility(View.VISIBLE);
									llNoDataRoot_one.setVisibility(View.GONE);
								} else {
									mPullDownView_two.setVisibility(View.VISIBLE);
									llNoDataRoot_two.setVisibility(View.GONE);
								}
								
								onRefresh();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
					}else{
						String message = businessData.getData().getString(BusinessData.RP_Message);
						// A failed void whose message contains the lock character is shown as a
						// toast. Last-look-date failures are silent. All other failures open a
						// dialog.
						if(IOBusiness.ACT_IO_OUT_WriteBack.equals(businessData.getActionName()) && message.contains("锁")){
							AndroidUtil.showToastMessage(IOOutListActivity.this, message,
									Toast.LENGTH_LONG);
						}else if(!CommonBusiness.ACT_Update_LastLookDate.equals(businessData.getActionName())){
							sendMessageToActivity(message, MessageType.SHOW_DIALOG);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter(){
		// A new adapter for the current tab's own data list is returned on each call.
		if(isOnTabOne)
			return new IONotOutListDataAdapter(this, listData_one);
		else
			return new IOOutListDataAdapter(this, listData_two);
	}
	
	@Override
	public void initListItemKey(){
		// Column keys copied from each result row. Tab 0 keeps HasRead. Tab 1 keeps CreateUserId
		// and BusiUserId, which onItemLongClick needs for the void permission check. Both keep
		// OnlineOrderId.
		if(isOnTabOne){
			listItemKey_one.clear();
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_IOId);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_IONo);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_IOState);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_IODate);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_BusiNo);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_CRName);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_CRType);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_WarehouseName);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_BranchName);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_BusiType);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_WriteBack);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_IOType);
			listItemKey_one.add(IONotOutListDataAdapter.PARAM_HasRead);
			listItemKey_one.add("OnlineOrderId");
		}else{
			listItemKey_two.clear();
			listItemKey_two.add(IOOutListDataAdapter.PARAM_IOId);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_IONo);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_IOState);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_IODate);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_BusiNo);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_CRName);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_CRType);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_WarehouseName);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_BranchName);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_BusiType);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_WriteBack);
			listItemKey_two.add(IOOutListDataAdapter.PARAM_IOType);
			listItemKey_two.add("CreateUserId");
			listItemKey_two.add("BusiUserId");
			listItemKey_two.add("OnlineOrderId");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Taps are ignored while a refresh runs. Positions past the data, such as a footer
			// row, return without opening anything.
			if(!getIsRefreshing())
			{
				Intent intent = new Intent();
				String IOId = "";
				String BusiType = "";
				if(isOnTabOne){
					if(position < listData_one.size()){
						// Rows from both tabs are read with IOInListDataAdapter's key constants.
						IOId = listData_one.get(position).get(IOInListDataAdapter.PARAM_IOId).toString();
						BusiType = listData_one.get(position).get(IOInListDataAdapter.PARAM_BusiType).toString();
						// The tab decides the detail screen: tab 0 opens the waiting-bill detail
						// and tab 1 the outbound-bill detail.
						intent.setAction(WiseActions.IONotOutDetail_Action);
					}
					else
						return ;
				}else{
					if(position < listData_two.size()){
						BusiType = listData_two.get(position).get(IOInListDataAdapter.PARAM_BusiType).toString();
						IOId = listData_two.get(position).get(IOInListDataAdapter.PARAM_IOId).toString();
						intent.setAction(WiseActions.IOOutDetail_Action);
					}
					else
						return ;
				}
				intent.putExtra("BusiType", BusiType);
				intent.putExtra("IOId", IOId);
				startActivity(intent);
			}
		} catch (Exception e) {
			//忽略异常
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		// Return value: true consumes the long press. A row on the waiting tab is consumed without
		// any action. Rows out of range, rows whose WriteBack is not "0", and any exception give
		// false.
		try {
			if(!getIsRefreshing())
			{
				String WriteBack = "1";
				String IOId = "";
				if(isOnTabOne){
					if(position < listData_one.size()){
					}
					else
						return result;
				}else{
					if(position < listData_two.size()){


						Map<String,Object> map = listData_two.get(position);
						// Voiding needs two permissions: one for bills created or handled by other
						// users, and the menu's write-back permission.
						if(BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(map, "CreateUserId"),BusiUtil.getValueFromMap(map, "BusiUserId"))
								&& BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_WB)){
							//判断是否已结存
							WriteBack = listData_two.get(position).get(IOInListDataAdapter.PARAM_WriteBack).toString();
							if(!LoginActivity.IsCanEditData && WriteBack.equals("0")){
								AndroidUtil.showToastMessage(IOOutListActivity.this, "当前为已结存账套，不可做任何改动",
										Toast.LENGTH_SHORT);
								return true;
							}

							// Outbound bills that came from an online store order cannot be voided
							// in compatibility mode.
							if (!BusiUtil.isOnlinePattern() && StringUtil.isStringNotEmpty(listData_two.get(position).get("OnlineOrderId").toString())
									){
								AndroidUtil.showToastMessage(IOOutListActivity.this, "原单为网店订单，兼容模式下不支持该操作！",
										Toast.LENGTH_SHORT);
								return true;
							}
							final String onlineOrderId = BusiUtil.getValueFromMap(listData_two.get(position),"OnlineOrderId");
							if (WriteBack.equals("0")) {
								IOId = listData_two.get(position).get(IOInListDataAdapter.PARAM_IOId).toString();
								// Only when canChangeStore() allows it is the confirmation shown.
								// The long press is consumed either way. The void result arrives
								// in handle() as ACT_IO_OUT_WriteBack.
								if(canChangeStore()) {
									final String ioId = IOId;
									confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												ioBusiness.iOOutWriteBack(ioId, onlineOrderId);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
								}
								
								return true;
							}
							return false;
						}else{
							AndroidUtil.showToastMessage(IOOutListActivity.this, "您没有作废该单据的权限",Toast.LENGTH_SHORT);
							return true;
						}
					}
					else
						return result;
				}
			}
			result = true;
		} catch (Exception e) {
			//忽略异常
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the filter menu first, then the search box, and only then leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
			}
			else if(titleBar.getSearchIsShow()){
				titleBar.hideSearch();
			}
			else
				return super.onKeyDown(keyCode, event);
		} else{
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}
	
	@Override
	public void setNoData(boolean isNoData){
		// Switches the current tab between its list and its empty view. The push tip is shown on
		// the first empty result on either tab.
		if(isNoData){
			if(isOnTabOne) {
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
				// showPushTip is a one-shot marker for a push message. If the first
				// list for a push comes back empty, the user is told the message was already
				// handled, and only once.
				if(showPushTip){
					AndroidUtil.showToast("您来晚一步，消息已被处理过了");
					showPushTip = false;
				}
			} else {
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);
				if(showPushTip){
					AndroidUtil.showToast("您来晚一步，消息已被处理过了");
					showPushTip = false;
				}
			}
		}
		else
		{
			if(isOnTabOne) {
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			} else {
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on a tab button always clears the filter and reloads, even on the tab already
		// shown. setCurrentItem then moves the pager to match.
		case R.id.no_io_out_btn://未出库
			curentTabIndex= 0;
			isOnTabOne = true;
			noIoOutImage.setVisibility(View.VISIBLE);
			ioOutImage.setVisibility(View.GONE);
			titleBar.setBtnRightSecond(true);
			resetAndReload();	
			setCurrentTabIndex(0);	
			updateTabColors();
			viewPager.setCurrentItem(curentTabIndex);	
			break;
		case R.id.io_out_btn://已出库
			curentTabIndex= 1;
			isOnTabOne = false;
			noIoOutImage.setVisibility(View.GONE);
			ioOutImage.setVisibility(View.VISIBLE);
			resetAndReload();	
			setCurrentTabIndex(1);
			updateTabColors();
			viewPager.setCurrentItem(curentTabIndex);	
			titleBar.setBtnRightSecond(false);
			break;
		case R.id.clear_btn:
			clearSearchConditions();
			break;
		}
	}
	
	/**
	 * The handler's message code. It opens the help page.
	 */
	private static final int  MESSAGE_TOUCH = 10;
	
	@Override
	protected void onResume() {
		super.onResume();
		// sensorManager is inherited and may be null. It is then skipped here and in onStop, so
		// registering and unregistering stay paired.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		initOfflineView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_TOUCH:
				// Skipped while a help page is already open, so repeated shakes do not stack help
				// screens.
				if(!BaseActivity.IsOpenHelpPage){
					shakeAction();
				}
				break;
			}
		};
	};

	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// Launches that came from an online-store order open the delivery help topic. All others
		// open the outbound-list topic.
		if(fromOrderOnlineSale){
			intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_SendGoods);
		}else{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Out_List);
		}
		startActivity(intent);
	};

}
