/*
 * Lists online shop orders in two swipeable tabs, the waiting tab at index 0 and the finished tab
 * at index 1, on top of BaseTabListActivity. The base class holds the per-tab row lists, page
 * indexes and pull-down views. query builds the request from the sliding filter menu and the
 * search keyword; the reply arrives in handle, which appends rows through addData or shows the
 * error message. curentTabIndex is the shared switch that picks which list, views and state
 * dropdown every step uses. The title bar offers search, the filter menu and batch actions, and
 * shaking the device opens a help page.
 */
package com.obbedor.wise.seller.order.sale;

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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.sale.adapter.OrderOnlineSaleListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class OrderOnlineSaleListActivity extends BaseTabListActivity implements View.OnClickListener {

	/**
	 * "0" means the filter menu was not applied and "1" means it was. It is sent unchanged with
	 * each query and goes back to "0" on a tab change, a keyboard search or a menu clear.
	 */
	private String filterState = "0";
	private ImageView waitForHandleImage;
	private ImageView finishedImage;
	private Button waitForHandleButton;
	private Button finishedButton;
	private ViewPager viewPager;
	private TitleBarView titleBar;
	/**
	 * Set when the screen is opened from a push. setNoData uses it once to say the pushed message
	 * was already handled, then clears it so later empty loads stay silent.
	 */
	private boolean fromPush = false;
	private boolean onlineMode = false; //在线模式
	/**
	 * Null until the user searches; query sends it as is, while startBatch passes it through
	 * replaceNullStr.
	 */
	private String searchKeyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shake events reach messageHandler, whose case 10 opens the help page.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler); // 添加震动事件
		initPageState();
	}
	

	@Override
	public void initListItemKey() {
		// The keys each row map is expected to carry from the query reply.
		listItemKey_one.add("SaleNo");
		listItemKey_one.add("SaleDate");
		listItemKey_one.add("ProductNameStr");
		listItemKey_one.add("SaleId");
		listItemKey_one.add("DiscountRate");
		listItemKey_one.add("SaleAmt");
		listItemKey_one.add("CreateUserId");
		listItemKey_one.add("DiscountAmt");
		listItemKey_one.add("ReceAmt");
		listItemKey_one.add("CreateUserName");
		listItemKey_one.add("SaleUserName");
		listItemKey_one.add("ClientName");
		listItemKey_one.add("ShopOrderState");
		listItemKey_one.add("SaleUser");
		listItemKey_one.add("PayType");
		listItemKey_one.add("FAReceAmt");
		// This aliases the list rather than copying it, so both tabs read the same key list.
		listItemKey_two = listItemKey_one;
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// position indexes the visible tab's row list; its SaleId opens the detail screen.
		if(curentTabIndex == 0){
			OrderOnlineSaleDetailActivity.launchActivity(this,listData_one.get(position).get("SaleId").toString());
		}else{
			OrderOnlineSaleDetailActivity.launchActivity(this,listData_two.get(position).get("SaleId").toString());
		}
		super.onItemClick(parent, view, position, id);
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData businessData = (BusinessData) data;
				if (businessData.getData().getBoolean(
						BusinessData.RP_IsSuccess)) {
					// Other successful actions are passed on to super.handle only.
					if(businessData.getActionName().equals("ACT_QUERY_ORDER_ONLINE_SALE_LIST")){
						this.addData(businessData, "SaleDate");
						this.isSearching = false;
					}
				} else {
					// Clearing the flag here lets the keyboard search fire again, since it is
					// ignored while isSearching is true.
					this.isSearching = false;
					String message = businessData.getData()
							.getString(BusinessData.RP_Message);
					this.sendMessageToActivity(message, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs for every message, including non-BusinessData ones and after a JSON error.
		super.handle(data, messageType);
	} 

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The adapter is bound to whichever tab's list is current when it is created.
		return new OrderOnlineSaleListAdapter(this, curentTabIndex == 0?listData_one:listData_two);
	}

	@Override
	public void query() {
		// The sort or state code sent to the server is the tab index plus one, so tab 0 sends 1
		// and tab 1 sends 2.
		int order = (curentTabIndex+1);
		String startDate = (((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate))).getText();
		String endDate = ((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate)).getText();
		// Each tab has its own state dropdown; only the visible tab's value is sent.
		String shopState = curentTabIndex == 0 ? (((SearchDropDownView) menuroot.findViewById(R.id.bill_type_1))).getSelectValue() :
			(((SearchDropDownView) menuroot.findViewById(R.id.bill_type_2))).getSelectValue();
		String payType = ((SearchDropDownView) menuroot
				.findViewById(R.id.pay_way)).getSelectValue();
		String dStartDate = ((SearchDropDownView) menuroot.findViewById(R.id.deliver_startDate)).getText();
		String dEndDate = ((SearchDropDownView) menuroot.findViewById(R.id.deliver_endDate)).getText();
		
		try {
			// The page index belongs to the current tab, so each tab pages independently.
			saleAndstorageBusiness.queryOrderOnlineSaleList(
					APPConstants.PageMiddleSize, 
					curentTabIndex == 0 ? curPageIndex_one : curPageIndex_two,
					"", filterState,searchKeyword,
					order, startDate, endDate, "", shopState,payType, 
					dStartDate,
					dEndDate
					);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public void setNoData(boolean isNoData) {
		if (isNoData) {
			// The views toggled depend on curentTabIndex, so the index must be updated before this
			// is called, as onPageSelected does.
			if(curentTabIndex == 0){
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE);
			}else{
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE);
			}
			
			// Only the first empty result after a push shows this toast.
			if(fromPush){
				AndroidUtil.showToast("您来晚一步，消息已被处理过了");
				fromPush = false;
			}
		} else {
			if(curentTabIndex == 0){
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE);
			}else{
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE);
			}
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
			VdsAgent.onClick(this, v);
			switch(v.getId())
			{
			case R.id.btn_wait_for_handle:
				// The button only moves the pager; the tab state is changed in
				// MyOnPageChangeListener.
				viewPager.setCurrentItem(0);
				break;
			case R.id.btn_finished:
				viewPager.setCurrentItem(1);
				break;

			}
	}
	
	/** The newly selected tab shows its list (not the no-data image) while it reloads. */
	private void onTabSwitched() {
		setNoData(false);
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {


		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// The new tab starts unfiltered, but the menu fields keep their values and query still
			// reads them.
			filterState = "0";
			switch (arg0) {
			case 0:
				curentTabIndex = 0;
				// The "more" batch button is shown only on the waiting tab.
				titleBar.setBtnRightThird(true);
				finishedImage.setVisibility(View.GONE);
				menuroot.findViewById(R.id.bill_type_1).setVisibility(View.VISIBLE);
				menuroot.findViewById(R.id.bill_type_2).setVisibility(View.GONE); 
				waitForHandleImage.setVisibility(View.VISIBLE);
				break;
			case 1:
				curentTabIndex = 1;
				titleBar.setBtnRightThird(false);
				menuroot.findViewById(R.id.bill_type_1).setVisibility(View.GONE);
				menuroot.findViewById(R.id.bill_type_2).setVisibility(View.VISIBLE);
				finishedImage.setVisibility(View.VISIBLE);
				waitForHandleImage.setVisibility(View.GONE);
				break;
			}
			onTabSwitched();
			// Fetches the newly selected tab's data after its list view is made visible.
			reLoad();
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}	
	}
	
	@Override
	public void InitViewPager(){
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mInflater = getLayoutInflater();
		// Two pages, one for each tab, both built from the same layout.
		tabList.add(mInflater.inflate(R.layout.layout_order_sale_page, null));
		tabList.add(mInflater.inflate(R.layout.layout_order_sale_page, null));
		viewPager.setAdapter(new TabPagerAdapter(tabList));
		// Opens on the tab index already held by the base class.
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = true;
		// Back closes the filter menu first, then the search bar, and only after that falls
		// through to the base handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
			}else if(titleBar.getSearchIsShow()){
				titleBar.hideSearch();
			}
			else {
				onKeyDown = super.onKeyDown(keyCode, event);
			}
		}else
			onKeyDown = super.onKeyDown(keyCode, event);
		
		return onKeyDown;
	}

	@Override
	public int getLayout() {
		return R.layout.activity_order_online_sale_list;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 42 fills the current tab's state dropdown and 43 fills the pay-way
		// dropdown. Each needs result code 1 and the "Type"/"TypeStr" extras.
		if (requestCode == 42 && resultCode == 1) {
			if(curentTabIndex == 0){
				((SearchDropDownView) menuroot.findViewById(R.id.bill_type_1)).setText(
						data.getStringExtra("Type"), data.getStringExtra("TypeStr"));
			}else{
				((SearchDropDownView) menuroot.findViewById(R.id.bill_type_2)).setText(
						data.getStringExtra("Type"), data.getStringExtra("TypeStr"));
			}
		} else if (requestCode == 43 && resultCode == 1) {
			((SearchDropDownView) menuroot.findViewById(R.id.pay_way)).setText(
					data.getStringExtra("Type"), data.getStringExtra("TypeStr"));
		} 
	}
	
	private void initPageState(){
		// finish() only schedules the close, so the setup below still runs and the views exist.
		if(!BusiUtil.getPermByMenuId(orderSaleMunuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, 
					getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
		}
		
		initTitleBar();
		initTabButtons();
		initMenuListeners();
		// The push checks below run only when the launching intent carries "PushType".
		if(getIntent().hasExtra("PushType")){
			fromPush = true;
			if(!BusiUtil.isOnlinePattern()){
				AndroidUtil.showToast("当前为兼容模式，数据可能不准确");
				onlineMode = false;
			}else{
				onlineMode = true;
			}
			// When data cannot be edited, an alert explains that the message cannot be shown
			// accurately and onlineMode is set to false.
			if (!LoginActivity.IsCanEditData) {
				alert("当前是已结存账套，无法准确查看消息。", "您可以切换至最新账套，并手动前往对应页面查看。", "友情提醒", "确认", null,1);
				onlineMode = false;
			}else{
				onlineMode = true;
			}
		}
	}
	private void initTitleBar(){
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("网店订单");
		titleBar.setBtnRightFirst(
				R.drawable.title_search_btn,
				new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						if(titleBar.getSearchIsShow()){
							// The first tap opens the search bar; a tap while it is open runs the
							// search with the entered text.
							searchKeyword = titleBar.getSearchValue();
							reLoad();
						}
						else{
							titleBar.showSearchCondition(true,
									"请输入客户、商品、单据编号、留言");}
					}
				}, "搜索网店订单");
		
		titleBar.setBtnRightSecond(
				R.drawable.title_filter_btn,
				new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						slidingMenu.showMenu();
					}
				}, "网店订单筛选");

		// 更多：批量接单（未启用出入库时接单并发货），启用出入库时另有批量发货出库
		List<View.OnClickListener> batchMenus = new ArrayList<View.OnClickListener>();
		List<String> batchTitles = new ArrayList<String>();
		// Read once while the title bar is built. With IO enabled the menu has two entries: batch
		// accept (type 1, state "2") and batch ship-out (type 2, state "3"). Without IO it has one
		// entry, accept-and-ship (type 3, state "2").
		boolean openIO = UserLoginInfo.getInstances().getIsOpenIO();
		batchMenus.add(v -> startBatch(openIO ? 1 : 3, "2"));
		batchTitles.add(openIO ? "批量接单" : "批量接单并发货");
		if (openIO) {
			batchMenus.add(v -> startBatch(2, "3"));
			batchTitles.add("批量发货出库");
		}
		titleBar.setBtnRightThird(R.drawable.title_more_btn, batchMenus, batchTitles, "更多");
		
		titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_GO) {
					// Ignores the key while an earlier search is still pending; handle clears
					// isSearching on failure or on list data.
					if(isSearching)
						return false;
					
					searchKeyword = titleBar.getSearchValue();
					
					filterState = "0";
					isSearching = true;
					reLoad();
				}
				// Returning false leaves the key to the editor's default handling.
				return false;
			}
		});
	}
	
	/** Opens the batch screen for the waiting orders in shopOrderState, narrowed as the filter menu is. */
	private void startBatch(int batchType, String shopOrderState) {
		// Closes the "more" popup before any check can return early.
		titleBar.popupWindow.dismiss();
		// Only the ship-out batch (type 2) is blocked by the deadline check.
		if (batchType == 2 && UserLoginInfo.getInstances().getIsDeadLine()) {
			showTimeoutDialog();
			return;
		}
		// Type 2 needs warehouse-out permission on outMenuId; types 1 and 3 need accept permission
		// on the order menu.
		if (batchType == 2 ? !BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_WAREHOUSE_OUT)
				: !BusiUtil.getPermByMenuId(orderSaleMunuId, BusiUtil.PERM_JD)) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			return;
		}
		Intent it = new Intent();
		it.putExtra("Searchkey", StringUtil.replaceNullStr(searchKeyword));
		it.putExtra("BatchType", batchType);
		it.putExtra("StartCreateDate", ((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate)).getText());
		it.putExtra("EndCreateDate", ((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate)).getText());
		// The order state comes from the chosen menu entry, not from the tab's state dropdown.
		it.putExtra("ShopOrderState", shopOrderState);
		it.putExtra("PayType", ((SearchDropDownView) menuroot.findViewById(R.id.pay_way)).getSelectValue());
		it.putExtra("PayTypeStr", ((SearchDropDownView) menuroot.findViewById(R.id.pay_way)).getText());
		it.putExtra("StartReceDate", ((SearchDropDownView) menuroot.findViewById(R.id.deliver_startDate)).getText());
		it.putExtra("EndReceDate", ((SearchDropDownView) menuroot.findViewById(R.id.deliver_endDate)).getText());
		it.setAction(WiseActions.BatchOnlineOut_Action);
		startActivity(it);
	}

	private void initTabButtons(){
		finishedButton = (Button) findViewById(R.id.btn_finished);
		finishedButton.setOnClickListener(this);
		
		waitForHandleButton = (Button) findViewById(R.id.btn_wait_for_handle);
		waitForHandleButton.setOnClickListener(this);
		
		waitForHandleImage = (ImageView) findViewById(R.id.iv_wait_for_handle);
		finishedImage = (ImageView) findViewById(R.id.iv_finished);
	}
	
	private void initMenuListeners(){
		// 侧边栏
		slidingMenu = initSlidingMenu(R.layout.sliding_order_online_sale_list);
		// menuroot must be set before query or any menu handler reads the dropdowns.
		menuroot = slidingMenu.getMenu();

		// 清空
		menuroot.findViewById(R.id.clear_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate))
								.setText("", "");
						((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate))
								.setText("", "");
						((SearchDropDownView) menuroot.findViewById(R.id.bill_type_1))
								.setText("", "");
						((SearchDropDownView) menuroot.findViewById(R.id.bill_type_2))
								.setText("", "");
						((SearchDropDownView) menuroot.findViewById(R.id.pay_way))
								.setText("", "");
						((SearchDropDownView) menuroot.findViewById(R.id.deliver_startDate))
								.setText("", "");
						((SearchDropDownView) menuroot.findViewById(R.id.deliver_endDate))
								.setText("", "");
						// This clears the fields without reloading; the next query sends them
						// empty.
						filterState = "0";
					}
				});
		
		// 查询
		menuroot.findViewById(R.id.finish_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						String bsDate = ((SearchDropDownView) menuroot
								.findViewById(R.id.saleStartDate)).getText();
						String beDate = ((SearchDropDownView) menuroot
								.findViewById(R.id.saleEndDate)).getText();
						String pay = ((SearchDropDownView) menuroot
								.findViewById(R.id.pay_way)).getSelectValue();
						String deliverbsDate = ((SearchDropDownView) menuroot
								.findViewById(R.id.deliver_startDate)).getText();
						String deliverbeDate = ((SearchDropDownView) menuroot
								.findViewById(R.id.deliver_endDate)).getText();
						
						// The dates are compared as strings, which matches date order only if both
						// use the same zero-padded format. A compareTo result of 1 or more means
						// the start date sorts after the end date.
						if (StringUtil.isStringNotEmpty(bsDate)
								&& StringUtil.isStringNotEmpty(beDate)
								&& bsDate.compareTo(beDate) >= 1) {
							alert("下单开始日期不能大于下单结束日期");
						} else if (StringUtil.isStringNotEmpty(deliverbsDate)
								&& StringUtil.isStringNotEmpty(deliverbeDate)
								&& deliverbsDate.compareTo(deliverbeDate) >= 1) {
							alert("送货开始日期不能大于送货结束日期");
						} else {
							slidingMenu.toggle();
							filterState = "1";
							reLoad();
						}
					}
				});
		
		// 应用筛选
		menuroot.findViewById(R.id.ll_finish_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						slidingMenu.toggle();
						filterState = "1";
						reLoad();
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (sensorManager != null) {// 注册监听器
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			// 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
		}
		
		// Reloads on every resume, so returning from the detail, close or batch screens shows
		// fresh rows.
		reLoad();
		this.initOfflineView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	// 震动事件
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:// 震动
				// Skips the shake while a help page is already open, so shakes do not stack help
				// screens.
				if (!IsOpenHelpPage) {
					shakeAction();
				}
				break;
			}
		}
	};
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// The ModuleId extra picks the online-order help topic.
		intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_List);
		startActivity(intent);
	}
}
