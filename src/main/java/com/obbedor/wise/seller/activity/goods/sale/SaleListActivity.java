/*
 * Shows the sale list with a sliding filter menu, and also serves as a picker that hands one sale
 * back to a return screen when classType is "returnedSale_selectBuy". Filter values are read in
 * query() and sent through SaleAndStorageBusiness. Every asynchronous reply comes back through
 * handle(), which picks its branch by action name. After each page arrives, a delayed handler asks
 * SalePayBusiness for the payment state of online-pay bills and patches those rows. Closing an
 * online-pay bill is a chain of replies linked by pendingBillId. Shaking the device opens the help
 * page while the activity is resumed.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.PurchasedListDataAdapter;
import com.obbedor.wise.seller.adapter.SaleListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售记录
 *
 */
public class SaleListActivity extends BaseListActivity {

	/**
	 * Refreshed from the show_sale_count filter each time totals are first loaded after a reLoad;
	 * when it is "1" the product-count row is shown. It is static, so its last value is shared by
	 * every instance of this screen.
	 */
	public static String showSaleCount = "0";
	SaleAndStorageBusiness saleBusiness = null;
	CommonBusiness commonBusiness = null;
	String classType = "";
	String saleBarCode = "";
	/**
	 * Raw JSON rows of the most recent reply, replaced on every successful query and scanned by
	 * queryBillStates to decide which bills need a payment-state check.
	 */
	JSONArray saleData = new JSONArray();

	/**
	 * Used to query the payment state of online-pay bills and to close unpaid online orders.
	 */
	private SalePayBusiness payBusiness = null;

	private String initialState = "0";

	/**
	 * Id of the bill the user chose to close. It is set before the state query, read when the
	 * state reply and then the close-order reply arrive, and cleared back to "" once closeSale has
	 * been sent.
	 */
	private String pendingBillId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener posts to eventHandler, where message 10 means a shake was detected.
		sensorEventListener = new JoyinWiseSensorEventListener(eventHandler);
		// Either extra may be absent and come back null; the mode checks below call equals on the
		// literal, so a null classType simply means history mode.
		classType = getIntent().getStringExtra("classType");
		saleBarCode = getIntent().getStringExtra("SaleBarCode");
		// When true, the first query() forces today's delivery-date range and queryType "2", then
		// clears the flag.
		needSend = getIntent().getBooleanExtra("needSend",false);

		// Must run before the menuView lookups below, because initViews creates the sliding menu
		// and assigns menuView.
		initViews();

		// In picker mode with a preset barcode, the list is queried at once; initViews has already
		// copied the barcode into searchKey.
		if("returnedSale_selectBuy".equals(classType)&&StringUtil.isStringNotEmpty(saleBarCode)) {
			query();
		}
		if (!"returnedSale_selectBuy".equals(classType)) {
			// For product type 1 and a non-system-branch login, both user pickers are switched to
			// select type "1", and the creator picker also gets query-create-user "1".
			if(1== BusiUtil.getProductType()&& !UserLoginInfo.getInstances().getIsSysBranch()){ //单店主账号
				((SearchDropDownView) menuView.findViewById(R.id.create_user)).setSelectType("1");
				((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setSelectType("1");
				((SearchDropDownView) menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
			}
		}else{
			// Picker mode has no product-count summary, so its toggle is hidden.
			menuView.findViewById(R.id.show_sale_count).setVisibility(View.GONE);
		}

		// Product type 2 gets a different operator picker view type; this applies in both modes.
		if(2 == BusiUtil.getProductType())
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("4");
	}


	/**
	 * Rejects an inverted range for any of the three date filters before handing off to the base
	 * reload. Empty ends count as open and pass.
	 */
	@Override
	public void reLoad() {

		// Clearing this lets the next successful query reply rewrite the total amount and count
		// header instead of keeping the previous filter's numbers.
		totalLoaded = false;

		String startDateStr = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String endDateStr = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();

		// The dates are compared as strings, so this works only while both sides share one
		// fixed-width format. compareTo returns a positive difference when start sorts after end,
		// so ">= 1" means strictly later; equal dates pass.
		if(StringUtil.isStringNotEmpty(startDateStr)&&StringUtil.isStringNotEmpty(endDateStr)&&
				startDateStr.compareTo(endDateStr)>=1){
			// Clearing isSearching re-enables the keyboard search action, which does nothing while
			// a search is flagged as running.
			isSearching = false;
			alert("制单开始日期不能大于制单结束日期");
			return ;
		}

		startDateStr = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		endDateStr = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();

		if(StringUtil.isStringNotEmpty(startDateStr)&&StringUtil.isStringNotEmpty(endDateStr)&&
				startDateStr.compareTo(endDateStr)>=1){
			isSearching = false;
			alert("业务开始日期不能大于业务结束日期");
			return ;
		}

		startDateStr = ((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).getText();
		endDateStr = ((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).getText();

		if(StringUtil.isStringNotEmpty(startDateStr)&&StringUtil.isStringNotEmpty(endDateStr)&&
				startDateStr.compareTo(endDateStr)>=1){
			isSearching = false;
			alert("送货开始日期不能大于送货结束日期");
			return ;
		}

		// Reached only when all three ranges are open-ended or ordered.
		super.reLoad();
	}

	/**
	 * Builds the menu and title bar, shows or hides filters by product type, login and mode, and
	 * wires every search, sort, scan and clear control.
	 */
	private void initViews() {

		// Each page request asks for the minimum page size; query() passes the same constant to
		// querySales.
		nowPageSize = APPConstants.PageMinSize;

		slidingMenu = initSlidingMenu(R.layout.sale_list_menu);
		menuView = slidingMenu.getMenu();


		// finish() only schedules the close, so the rest of this setup still runs after the
		// no-permission toast.
		if (!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}else if(!UserLoginInfo.getInstances().getIsSysBranch()) { //分店
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).showLine(false);
		}

		// Entry from a push message. PushType "3" with IsOpenIO 1 forwards to the outbound-stock
		// list, carrying the same StartDate, and closes this screen.
		if(this.getIntent().hasExtra("PushType"))
		{
			if (this.getIntent().getStringExtra("PushType").equals("3") && BaseActivity.IsOpenIO==1) {
				Intent intent = new Intent();
				intent.putExtra("PushType", "3");//出库单
				intent.putExtra("StartDate",BusiUtil.getValueFromIntent(getIntent(),"StartDate"));
				intent.setAction(WiseActions.IOOutList_Action);
				startActivity(intent);
				finish();
			}

			// fromPush makes the first query() filter on the push's StartDate delivery date, and
			// makes setNoData show a "already handled" toast if nothing matches.
			fromPush = true;
			if(!BusiUtil.isOnlinePattern()) {
				AndroidUtil.showToast("当前为兼容模式，数据可能不准确");
				canEditData = false;
			}else{
				canEditData = true;
			}
			// This check overwrites the value set just above, so canEditData ends up equal to
			// LoginActivity.IsCanEditData; the online-pattern check only adds its toast.
			if(!LoginActivity.IsCanEditData){
				alert("当前是已结存账套，无法准确查看消息。","您可以切换至最新账套，并手动前往对应页面查看。","友情提醒","确认",null,1);
				canEditData = false;
			}else{
				canEditData = true;
			}
		}

		// Posted sticky, so a subscriber that registers later still receives the request to hide
		// this screen's red dot, keyed by the class's simple name.
		EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_HIDE_RED_DOT,SaleListActivity.class.getSimpleName()));

		//增加分店查询
		if(1== BusiUtil.getProductType()) { //单店
			if (!UserLoginInfo.getInstances().getIsSysBranch()) { //分店
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).showLine(false);
			} else {
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else{
			// Product types other than 0, 1 and 51 hide both the branch and warehouse filters.
			// Types 0 and 51 hide only the branch filter and keep the warehouse filter without its
			// divider line.
			if(0!= BusiUtil.getProductType()&&51!= BusiUtil.getProductType()) { //隐藏分店和仓库查询
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
				((SearchDropDownView) menuView.findViewById(R.id.operator_user)).showLine(false);
			}else{ //主店都不显示仓库
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).showLine(false);
			}
		}

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);

		// These business objects must exist before loadRealTimeIO at the end of this method and
		// before any query() call.
		commonBusiness = new CommonBusiness(this);
		saleBusiness = new SaleAndStorageBusiness(this);
		payBusiness = new SalePayBusiness(this);

		// The listener reads et_key, which is assigned further down; this works because et_key is
		// only used on click, after setup has finished.
		titleBar.setBtnRightSecond(R.drawable.title_filter_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_key.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
				slidingMenu.showMenu();
			}
		},"销售搜索");

		if (!"returnedSale_selectBuy".equals(classType)) {
			// The add button exists only in history mode and only with add permission.
			if (BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)) {
				titleBar.setBtnRightFirst(R.drawable.title_add_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (BusiUtil.getBusiCanExcu()) {
							if (!LoginActivity.IsCanEditData) {
								AndroidUtil.showToastMessage(SaleListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							} else {
								// The state reply is handled in handle(). The waitingSOBState flag
								// makes that reply open the add screen through getSOBState;
								// without the flag the state is only stored.
								querySOBState();
								waitingSOBState = true;
							}
						}
					}
				},"新增销售");
			}
			titleBar.setTitle("销售历史");

			((TextView)findViewById(R.id.totalAmt)).setVisibility(View.VISIBLE);
		}else{
			titleBar.setTitle("选择销售单");
			((TextView)findViewById(R.id.totalAmt)).setVisibility(View.GONE);
		}

		// The container and the button share one listener, and the container mirrors the child's
		// pressed state, so a tap anywhere on the bar runs a filtered reload with queryType "2".
		LinearLayout ll_finish_btn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(finishClickListener);
		ll_finish_btn.setAddStatesFromChildren(true);
		((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(finishClickListener);

		final LinearLayout ll_search = (LinearLayout) findViewById(R.id.ll_search);
		ll_search.setAddStatesFromChildren(true);
		final SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);

		// Outside online mode, one of the rank options is hidden.
		if(!BusiUtil.isOnlinePattern()){
			selectRank.setViewGone(2);
		}

		selectRank.setSaleTxt();
		selectRank.setrank(new SelectRank.Rank() {//选择销售单据排序方式

			@Override
			public void rankBy() {
				// The four states are copied in the order date, number, client, amount. query()
				// sends only the first non-empty one, so a lower key takes effect only if
				// SelectRank leaves the keys before it empty.
				sortStates = selectRank.getstate();
				saleDateSort = sortStates[0];
				saleNoSort = sortStates[1];
				clientNameSort = sortStates[2];
				receAmtSort = sortStates[3];
				reLoad();
			}
		});

		// Tapping the rank bar swaps it for the search box and opens the keyboard; the rank icon
		// below swaps back and hides the keyboard.
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectRank.setVisibility(View.GONE);
				ll_search.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
				et_key.setFocusableInTouchMode(true);
				et_key.requestFocus();
				AndroidUtil.showSoftInputFromWindow(SaleListActivity.this);
			}
		};
		findViewById(R.id.ll_search_rank).setOnClickListener(listener);

		findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectRank.setVisibility(View.VISIBLE);
				ll_search.setVisibility(View.GONE);
				AndroidUtil.hideSoftInputFromWindow(SaleListActivity.this);
			}
		});

		et_key = (EditText) findViewById(R.id.search_key);
		et_key.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Any edit that leaves the box empty shows the scan button again, drops the
				// keyword, resets queryType to "1" and reloads. Clearing the box with btn_clear
				// therefore triggers a reload.
				if (StringUtil.isStringEmpty(et_key.getText().toString())) {
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
					searchKey = "";
					queryType = "1";
					reLoad();
				} else {
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
					findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Search, Go and a hardware Enter (IME_NULL) all start a search, unless one is
				// already in progress. Returning false lets the editor go on with its default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {
					if(!isSearching){
						searchKey = et_key.getText().toString();
						queryType = "1";
						isSearching = true;
						reLoad();
					}
				}
				return false;
			}
		});

		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				et_key.setText("");
			}
		});

		findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Launched with request code 0; onActivityResult reads SCAN_RESULT for that code
				// when the result is RESULT_OK.
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "请扫描 单据编号");
				intent.putExtra("Searchkey", true);
				startActivityForResult(intent, 0);
			}
		});

		// A preset barcode is placed in the box and in searchKey, so the first query already
		// filters by it.
		et_key.setText(saleBarCode);
		if(StringUtil.isStringNotEmpty(saleBarCode)){
			searchKey = et_key.getText().toString();
			findViewById(R.id.btn_bar).setVisibility(View.GONE);
			findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
		}

		menuView.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				resetFilters();
			}
		});

		SearchDropDownView sdv = (SearchDropDownView) findViewById(R.id.write_back_search);
		// Picker mode hides the IO-state and write-back filters. History mode shows them and asks
		// for the real-time IO configuration, whose reply may hide io_state again.
		if("returnedSale_selectBuy".equals(classType)){
			menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
			sdv.setVisibility(View.GONE);
		}else{
			menuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
			sdv.setVisibility(View.VISIBLE);
			loadRealTimeIO();
		}
	}

	/**
	 * Its reply arrives in handle() as "ACT_RealTime_IO". A JSON error while building the request
	 * is only logged.
	 */
	private void loadRealTimeIO() {
		try {
			saleBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores any result without data. Result code 222 is tested before any request code, so a 222
	 * from any request is treated as a barcode and triggers a reload. Request codes 2 to 5, 10,
	 * 102 and 103 each fill one filter field with the returned id and name pair, without
	 * reloading.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (resultCode == 222) { // 一维码 扫描
				String barCode = data.getStringExtra("Barcode");
				et_key.setText(barCode);
				searchKey = et_key.getText().toString();
				reLoad();
			}else if (requestCode == 0) {
				if (resultCode == RESULT_OK) {
					String barCode = data.getStringExtra("SCAN_RESULT");
					et_key.setText(barCode);
					searchKey = et_key.getText().toString();
					reLoad();
				}
			} else if (10 == requestCode) { // 客户选择返回
				if (data.hasExtra("RelateId")) {
					SearchDropDownView cv = (SearchDropDownView) menuView.findViewById(R.id.contacts_search);
					cv.setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
				}
			} else if (2 == requestCode) { // 分店选择返回
				if (data.hasExtra("Id")) {
					SearchDropDownView cv = (SearchDropDownView) menuView.findViewById(R.id.branch);
					cv.setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			} else if (3 == requestCode) { // 仓库选择返回
				if (data.hasExtra("Id")) {
					SearchDropDownView cv = (SearchDropDownView) menuView.findViewById(R.id.warehouse_search);
					cv.setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			} else if (4 == requestCode) { // 经办人员选择返回
				if (data.hasExtra("Id")) {
					SearchDropDownView cv = (SearchDropDownView) menuView.findViewById(R.id.operator_user);
					cv.setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			} else if (5 == requestCode) { // 制单人选择返回
				if (data.hasExtra("Id")) {
					SearchDropDownView cv = (SearchDropDownView) menuView.findViewById(R.id.create_user);
					cv.setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
				}
			} else if (requestCode == 102){//出入库
				if(data!=null) {
					if (data.hasExtra("Id")) {
						SearchDropDownView cv = (SearchDropDownView) menuView.findViewById(R.id.io_state);
						cv.setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
					}
				}
			} else if (requestCode == 103){//单据类型
				if(data!=null) {
					if (data.hasExtra("Id")) {
						SearchDropDownView cv = (SearchDropDownView) menuView.findViewById(R.id.bill_type);
						cv.setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
					}
				}
			}
		}
	}

	@Override
	public int getLayout() {
		return R.layout.sale_list;
	}


	/**
	 * Stores the set-of-books state from the reply. The inherited canChangeStore() then decides
	 * whether the add screen may open.
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		state = data.getData().getInt(BusinessData.PARAM_DATA);

		if(canChangeStore())
		{
			Intent intent = new Intent();

			// Product types 0 and 51 with multi-warehouse turned on use the multi-warehouse add
			// screen; all other cases use the plain add screen.
			if((0== BusiUtil.getProductType()|| 51== BusiUtil.getProductType())&&UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
				intent.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
			}else {
				intent.setAction(WiseActions.SaleAdd_Action);
			}

			intent.putExtra("isFromList", true);
			startActivity(intent);
		}
	}

	/**
	 * Gathers every filter from the menu plus the keyword and the sort key, sends one page
	 * request, then lets the base class carry on.
	 */
	@Override
	public void query() {
		try {
			// The start time of this request; the page-1 reply in handle() pairs it with the
			// arrival time for a usage record.
			inPageTime = DateUtil.formatDateTime(new Date());
			SearchDropDownView sdv = (SearchDropDownView) menuView.findViewById(R.id.write_back_search);
			String writeBack = sdv.getText();

			String createStartDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
			String createEndDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
			String saleStartDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
			String saleEndDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
			String createUser = ( (SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			String operatorUser = ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).getSelectValue();
			String warehouse = ((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).getSelectValue();
			// Single quotes are removed from the remark, and the result is trimmed, before it is
			// sent.
			String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
			String BranchId = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
			String clientIds = ((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).getSelectValue();
			String IOState = ((SearchDropDownView)menuView.findViewById(R.id.io_state)).getSelectValue();
			String billType = ((SearchDropDownView)menuView.findViewById(R.id.bill_type)).getSelectValue();
			String deliverStartDate = ((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).getText();
			String deliverEndDate = ((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).getText();
			// Runs once only. It sets queryType "2", writes today into both delivery-date fields
			// and the request, then clears needSend. Later pages and reloads keep today's range
			// because they read it back from the menu fields.
			if(needSend){
				queryType = "2";
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String today = sdf.format(new Date());
				((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).setText(today);
				((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).setText(today);
				needSend = false;
				deliverStartDate = today;
				deliverEndDate = today;
			}
			// The same one-time override for a push entry, using the push's StartDate for both
			// ends of the delivery range. A later query() skips this block because fromPush has
			// been cleared.
			if(fromPush){
				String startDate = BusiUtil.getValueFromIntent(getIntent(),"StartDate");
				queryType = "2";
				((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).setText(startDate);
				((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).setText(startDate);
				fromPush = false;
				deliverStartDate = startDate;
				deliverEndDate = startDate;
			}
			String sortParam = "";
			String sortType = "";

			// Only one sort key is sent, the first non-empty one in this order: sale date, sale
			// number, client name, received amount. saleDateSort starts as "desc", so date sort
			// applies until SelectRank changes it.
			if(StringUtil.isStringNotEmpty(saleDateSort)){
				sortParam = "SaleDate";
				sortType = saleDateSort;
			}else if(StringUtil.isStringNotEmpty(saleNoSort)){
				sortParam = "SaleNo";
				sortType = saleNoSort;
			}else if(StringUtil.isStringNotEmpty(clientNameSort)){
				sortParam = "ClientName";
				sortType = clientNameSort;
			}else if(StringUtil.isStringNotEmpty(receAmtSort)){
				sortParam = "FAReceAmt";
				sortType = receAmtSort;
			}

			// The two calls differ only in three fixed flags: the 1st, 8th and 18th arguments are
			// "1", "1" and "0" in picker mode and "", "0" and "" in history mode.
			if("returnedSale_selectBuy".equals(classType)){
				saleBusiness.querySales("1", billType,IOState,clientIds,BranchId,
						queryType,remark,"1",writeBack,warehouse,searchKey.trim(),
						createStartDate,createEndDate,saleStartDate,saleEndDate,createUser,operatorUser,"0",
						curPageIndex, APPConstants.PageMinSize,deliverStartDate,deliverEndDate,sortParam,sortType);
				
			}else{
				saleBusiness.querySales("", billType,IOState,clientIds,BranchId,
						queryType,remark,"0",writeBack,warehouse,searchKey.trim(),
						createStartDate,createEndDate,saleStartDate,saleEndDate,createUser,operatorUser,"",
						curPageIndex, APPConstants.PageMinSize,deliverStartDate,deliverEndDate,sortParam,sortType);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even after a JSON error in the request above.
		super.query();
	}

	/**
	 * Sends one payment-state request per bill in the latest page that has a non-zero AccountType,
	 * WriteBack "0" and a PayOrderStatus other than "1", "8" or "9". Each reply updates one row in
	 * handle(). A row missing WriteBack or PayOrderStatus throws, which ends the scan for the rows
	 * after it.
	 */
	private void queryBillStates (){
		try {
			int size = saleData.length();
			for(int i=0;i<size;i++){
				JSONObject saleObj = saleData.getJSONObject(i);
				if(saleObj.has("AccountType") //有AccountType字段，并且不为0，说明是  在线支付的订单
						&& StringUtil.StringToInt(saleObj.getString("AccountType").toString())!=0
						&& "0".equals(saleObj.getString(SaleListDataAdapter.PARAM_WriteBack).toString())
						&& !"1".equals(saleObj.getString(SaleListDataAdapter.PARAM_PayOrderStatus).toString())
						&& !"8".equals(saleObj.getString(SaleListDataAdapter.PARAM_PayOrderStatus).toString())
						&& !"9".equals(saleObj.getString(SaleListDataAdapter.PARAM_PayOrderStatus).toString())
						){
					payBusiness.queryBillStateByBillId(JoyinWiseApplication.sale_pay_url,saleObj.getString("SaleId").toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes every business reply by action name. Success branches update the list, totals, state
	 * flags and reply chains. Failures show a retry dialog, a toast, a dialog or nothing,
	 * depending on the action.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;

				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {

					if ("SaleAndStorageBusiness.ACT_Sale_QuerySales".equals(busiData.getActionName())) {
						// Date-sorted results give addData the StrSaleDate key; any other sort
						// gives it an empty key.
						if(StringUtil.isStringNotEmpty(saleDateSort)){
							addData(busiData,SaleListDataAdapter.PARAM_StrSaleDate);
						}else{
							addData(busiData,"");
						}
						JSONArray jsonArray = busiData.getData().getJSONArray("Data");
						// Totals come from the first row's TotalAmt and TotalProductCount and are
						// written only once per reLoad, so loading later pages does not overwrite
						// them. An empty reply shows zero.
						if (!totalLoaded) {
							showSaleCount = ((SearchDropDownView) menuView.findViewById(R.id.show_sale_count)).getText();
							if (jsonArray.length()>0) {
								((TextView)findViewById(R.id.totalAmt)).setText("合计："
										+ StringUtil.parseMoneySplitView(BusiUtil.getValue(jsonArray.getJSONObject(0), "TotalAmt"), BaseActivity.MoneyDecimalDigits));

								if("1".equals(showSaleCount)) {
									((TextView) findViewById(R.id.saleProduct)).setText("共" + StringUtil.parseCountToStr(BusiUtil.getValue(jsonArray.getJSONObject(0), "TotalProductCount")) + "件");
									findViewById(R.id.ll_sale_count).setVisibility(View.VISIBLE);
								}else{
									findViewById(R.id.ll_sale_count).setVisibility(View.GONE);
								}
							}else{
								((TextView)findViewById(R.id.totalAmt)).setText("合计："
										+ StringUtil.parseMoneySplitView("0", BaseActivity.MoneyDecimalDigits));
								if("1".equals(showSaleCount)) {
									((TextView) findViewById(R.id.saleProduct)).setText("共" + "0" + "件");
									findViewById(R.id.ll_sale_count).setVisibility(View.VISIBLE);
								}else{
									findViewById(R.id.ll_sale_count).setVisibility(View.GONE);
								}
							}
							totalLoaded = true;
						}

						// Moves focus off the search box, and the menu is closed, once results
						// have arrived.
						findViewById(R.id.request_focus).requestFocus();
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();

						isSearching =false;

						saleData = jsonArray;
						// saleData must be replaced before this message fires, since
						// queryBillStates scans it. The 500 ms delay runs the payment checks after
						// this reply has been handled.
						billStateHandler.sendMessageDelayed(billStateHandler.obtainMessage(1),500);

						// The usage record for module 1011 is saved only for the first page, from
						// inPageTime to now.
						if(1 == curPageIndex){
							commonBusiness.saveBuriedPointRecord(1011,inPageTime
									,DateUtil.formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1011));
						}

					} else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())) {
						// Only a reply to the add button opens the add screen. A reply to any
						// other state query just refreshes state.
						if(waitingSOBState){
							getSOBState(busiData);
							waitingSOBState = false;
						}else{
							state = busiData.getData().getInt(BusinessData.PARAM_DATA);
						}
					} else if ("SaleAndStorageBusiness.ACT_Sale_removeSale".equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(SaleListActivity.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					} else if((SalePayBusiness.ACT_CloseOrder).equals(busiData.getActionName())){
						// Second step of closing an online bill: once the payment order is closed,
						// the sale itself is closed using the saved id, and the id is cleared.
						saleBusiness.closeSale(pendingBillId);
						pendingBillId = "";
					} else if("ACT_Sale_CloseSale".equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(SaleListActivity.this, "订单关闭成功", Toast.LENGTH_LONG);
						reLoad();
					} else if ("ACT_Sale_WriteBackSale".equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(SaleListActivity.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					} else if ("ACT_RealTime_IO".equals(busiData.getActionName())) {
						JSONArray jsonArray = busiData.getData().getJSONArray("Data");
						if(jsonArray.length()>0){

							// Looks for the IsOpenIO entry among the config items. If there is
							// none, the inherited IsOpenIO keeps its previous value.
							for (int i = 0,j=jsonArray.length();i<j;i++){
								JSONObject configItem = jsonArray.getJSONObject(i);
								if (configItem.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO = configItem.getInt("ConfigValue");
								}
							}
						}
						if(IsOpenIO == 0){
							menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
						}
					} else if ("ACT_isSaleReturnAll".equals(busiData.getActionName())) {
						JSONObject jsonObject = busiData.getData().getJSONObject("Data");
						boolean isAllReturn = jsonObject.getBoolean("IsReturnAll");
						// In picker mode a shipped bill is handed back only if some goods are
						// still returnable; otherwise the screen stays open with a toast.
						if (isAllReturn) {
							AndroidUtil.showToastMessage(SaleListActivity.this, "出库的商品已全部退货。", Toast.LENGTH_LONG);
						} else {
							Intent intent = new Intent();
							intent.setAction(WiseActions.SaleReturnAdd_Action);
							intent.putExtra("SaleId", jsonObject.getString("SaleId"));
							setResult(1,intent);
							finish();
						}
					} else if(SalePayBusiness.ACT_QueryBillStateByBillId.equals(busiData.getActionName())
							||SalePayBusiness.ACT_QueryBillStateByBillIdForWriteBack.equals(busiData.getActionName())){
						// Matches the reply's BusinessId against SaleId without regard to case and
						// updates only the first matching row. OrderStatus -1 and 2 are both
						// stored as "-1"; any other status is stored as its number, for example 1
						// becomes "1".
						if(SalePayBusiness.ACT_QueryBillStateByBillId.equals(busiData.getActionName())) {
							JSONObject stateData = busiData.getData().getJSONObject("Data");
							String billId = stateData.getString("BusinessId");
							int orderStatus = stateData.getInt("OrderStatus");
							int j = listData.size();
							for (int i = 0; i < j; i++) {
								if (listData.get(i).containsKey("SaleId") && billId.toLowerCase().equals(listData.get(i).get("SaleId").toString().toLowerCase())) {
									if (-1 == orderStatus || 2 == orderStatus) {
										listData.get(i).put(SaleListDataAdapter.PARAM_PayOrderStatus, "-1");
									} else {
										listData.get(i).put(SaleListDataAdapter.PARAM_PayOrderStatus, ""+orderStatus);
									}
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}else{
							JSONObject stateData = busiData.getData().getJSONObject("Data");

							int orderStatus = stateData.getInt("OrderStatus");

							// First step of closing: only an order still at -1 is closed, using
							// pendingBillId set by the long-press dialog. Any other status is
							// treated as paid and refused.
							if (-1 == orderStatus) {
								payBusiness.closeOrder(JoyinWiseApplication.sale_pay_url,pendingBillId);
							}else{
								AndroidUtil.showToastMessage(baseContext,"当前订单已支付,不能进行关闭操作.",Toast.LENGTH_LONG);
							}
						}
					}
				} else { // 请求返回为失败
					// Only a timed-out list query offers a retry dialog; confirming it shows the
					// list area again and refreshes.
					if ("SaleAndStorageBusiness.ACT_Sale_QuerySales".equals(busiData.getActionName())
							&& BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))) {

						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});

					} else {
						String error = busiData.getData().getString(BusinessData.RP_Message);
						// A write-back error that mentions a lock is shown as a toast. Failures of
						// the background bill-state check, the IO-config load and the usage record
						// are not shown at all; any other failure opens a dialog.
						if ("ACT_Sale_WriteBackSale".equals(busiData.getActionName())&&error.contains("锁")) {
							AndroidUtil.showToastMessage(SaleListActivity.this, error, Toast.LENGTH_LONG);
						} else if(!SalePayBusiness.ACT_QueryBillStateByBillId.equals(busiData.getActionName())
								&&!"ACT_RealTime_IO".equals(busiData.getActionName())
								&&!CommonBusiness.ACT_SaveBuriedPointRecord.equals(busiData.getActionName())){
							sendMessageToActivity(error, MessageType.SHOW_DIALOG);
						}
					}
					// Cleared after any failure, so the add button and the keyboard search can be
					// used again.
					waitingSOBState = false;
					isSearching = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Overrides dispatchMessage, so any message posted here runs the payment-state scan whatever
	 * its what value. The handler is created with the activity, on the main thread's looper.
	 */
	private Handler billStateHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			queryBillStates();
		}
	};


	/**
	 * Filled by SelectRank's rankBy callback and copied into the four per-key sort fields.
	 */
	private String[] sortStates;

	private String saleNoSort;

	private String clientNameSort;

	private String receAmtSort;


	/**
	 * Builds the row adapter over the shared listData rows.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new SaleListDataAdapter(this, listData);
	}

	/**
	 * Field names kept for each list row. Code in this class reads SaleId, SaleNo, WriteBack,
	 * AccountType, PayOrderStatus, OnlineOrderId, IsRealTimeIO, ClientIsStop, CreateUserId and
	 * BusiUserId from listData, so those entries must stay.
	 */
	@Override
	public void initListItemKey() {
		listItemKey.add(SaleListDataAdapter.PARAM_SaleNo);
		listItemKey.add(SaleListDataAdapter.PARAM_SaleId);
		listItemKey.add(SaleListDataAdapter.PARAM_ClientName);
		listItemKey.add(SaleListDataAdapter.PARAM_ClientId);
		listItemKey.add(SaleListDataAdapter.PARAM_StrDiscountAmt);
		listItemKey.add(SaleListDataAdapter.PARAM_StrDiscountRate);
		listItemKey.add(SaleListDataAdapter.PARAM_StrSaleDate);
		listItemKey.add(SaleListDataAdapter.PARAM_SaleDate);
		listItemKey.add(SaleListDataAdapter.PARAM_StrCreateDate);
		listItemKey.add(SaleListDataAdapter.PARAM_StrReceAmt);
		listItemKey.add(SaleListDataAdapter.PARAM_SaleUserName);
		listItemKey.add(SaleListDataAdapter.PARAM_StrSaleAmt);
		listItemKey.add(SaleListDataAdapter.PARAM_WriteBack);
		listItemKey.add(SaleListDataAdapter.PARAM_BillState);
		listItemKey.add(SaleListDataAdapter.PARAM_StrProductName);
		listItemKey.add(SaleListDataAdapter.PARAM_FAReceAmt);
		listItemKey.add(SaleListDataAdapter.PARAM_IOState);
		listItemKey.add(SaleListDataAdapter.PARAM_AccountType);
		listItemKey.add(SaleListDataAdapter.PARAM_PayOrderStatus);
		listItemKey.add(SaleListDataAdapter.PARAM_ProductCount);
		listItemKey.add(BusinessData.PARAM_UserName);
		listItemKey.add(BusinessData.PARAM_CreateDate);
		listItemKey.add(SaleListDataAdapter.PARAM_IsRealTimeIO);
		listItemKey.add(SaleListDataAdapter.PARAM_IsPrint);
		listItemKey.add(SaleListDataAdapter.PARAM_ClientIsStop);
		listItemKey.add(SaleListDataAdapter.PARAM_BusiUserId);
		listItemKey.add(SaleListDataAdapter.PARAM_CreateUserId);
		listItemKey.add(SaleListDataAdapter.PARAM_OnlineOrderId);
		listItemKey.add("BillType");
	}

	/**
	 * Ignores taps while refreshing and taps past the last row. History mode opens the sale
	 * detail. Picker mode runs the return checks in order: online order outside online mode, fully
	 * returned (BillState "2"), not yet shipped (IOState "1"), stopped client. Only then does it
	 * hand the sale back or ask the server first.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!getIsRefreshing() && position < listData.size()) {
			if(BusiUtil.getBusiCanExcu()) {
				if(listData.get(position).containsKey(SaleListDataAdapter.PARAM_SaleId)) {
					Object objId = listData.get(position).get(SaleListDataAdapter.PARAM_SaleId);

					String ClientIsStop = listData.get(position).get("ClientIsStop").toString();

					if ("returnedSale_selectBuy".equals(classType)) {//退货
						String isRealTimeIO = listData.get(position).get("IsRealTimeIO").toString();
						String billState = String.valueOf(listData.get(position).get(PurchasedListDataAdapter.PARAM_BillState));
						if(StringUtil.isStringNotEmpty(listData.get(position).get("OnlineOrderId").toString())
								&&!BusiUtil.isOnlinePattern()){
							AndroidUtil.showToastMessage(SaleListActivity.this, "原单为网店订单，兼容模式下不支持该操作！", Toast.LENGTH_LONG);
						} else if("2".equals(billState)){
							AndroidUtil.showToastMessage(SaleListActivity.this, "该单据已全部退货，不能再进行退货！", Toast.LENGTH_LONG);
						} else if(listData.get(position).containsKey(PurchasedListDataAdapter.PARAM_IOState)
								&&"1".equals(listData.get(position).get(PurchasedListDataAdapter.PARAM_IOState).toString())){
							AndroidUtil.showToastMessage(SaleListActivity.this, "未出库单据无法进行退货！", Toast.LENGTH_LONG);
						} else if (ClientIsStop.equals("1")) {//客户停用
							AndroidUtil.showToastMessage(SaleListActivity.this, "当前客户已经停用，请启用该客户之后再进行操作！", Toast.LENGTH_LONG);
						} else if ("1".equals(isRealTimeIO) &&"1".equals(billState)|| "2".equals(listData.get(position).get(PurchasedListDataAdapter.PARAM_IOState).toString())) {//已出库、退出库的单据
							saleBusiness.isSaleReturnAll(objId.toString());
						} else {
							Intent intent = new Intent();
							intent.putExtra("OnlineOrderId", listData.get(position).containsKey("OnlineOrderId")?listData.get(position).get("OnlineOrderId").toString(): "");
							// When multi-warehouse is on, the plain return-add action is set;
							// otherwise the warehouse variant is set. The caller receives the
							// action, SaleId and OnlineOrderId with result code 1.
							if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
								intent.setAction(WiseActions.SaleReturnAdd_Action);
							}else{
								intent.setAction(WiseActions.SaleReturnAddForWarehouse_Action);
							}
							intent.putExtra("SaleId", objId.toString());
							setResult(1, intent);
							finish();
						}
					} else {
						Intent intent = new Intent();
						intent.setAction(WiseActions.SaleDetail_Action);
						intent.putExtra("SaleId", objId.toString());
						intent.putExtra("CanPay", true);
						intent.putExtra("OnlineOrderId", listData.get(position).get("OnlineOrderId").toString());
						intent.putExtra("WriteBack", listData.get(position).get(SaleListDataAdapter.PARAM_WriteBack).toString());
						intent.putExtra("SaleNo", listData.get(position).get(SaleListDataAdapter.PARAM_SaleNo).toString());
						startActivity(intent);
					}

				}
			}
		}
	}

	private String searchKey = "";// 查询关键字

	/**
	 * Starts as "desc", so sale-date sorting applies until SelectRank clears it.
	 */
	private String saleDateSort = "desc";

	public EditText et_key;// 查询关键字输入框

	/**
	 * Message 10 comes from the accelerometer listener. It is ignored while the help page is
	 * already open, so repeated shakes do not stack help screens.
	 */
	Handler eventHandler = new Handler() { // 摇一摇回调处理

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 10:
					if(!IsOpenHelpPage) //避免帮助页已经弹出后再摇，帮助中心又会被打开
						shakeAction();
					break;
			}
		}
	};

	private View menuView = null;

	private boolean needSend = false;

	private boolean fromPush = false;

	/**
	 * Opens the help centre at the sale-list module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_List);
		startActivity(intent);
	}

	private boolean canEditData = false;

	/**
	 * Checks the write-off permission first: without it, a toast is shown and the press is
	 * consumed. Returns false, letting the press fall through, when work is blocked, in picker
	 * mode, when the row cannot be written back, or when the books are closed. Otherwise it
	 * returns true.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {

		if (!getIsRefreshing() && position < listData.size()) {

			Map map = listData.get(position);
			// AccountType 0 marks an ordinary bill; any other value is treated as an online-pay
			// bill, which may need closing rather than voiding.
			int acountType = StringUtil.StringToInt(listData.get(position).get("AccountType").toString());

			if (!BusiUtil.getWriteOffOtherBillPermForWriteOffSale(BusiUtil.getValueFromMap(map,"CreateUserId"),
					BusiUtil.getValueFromMap(map,"BusiUserId"),acountType) ||
					!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB)) {
				AndroidUtil.showToastMessage(SaleListActivity.this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
				return true;
			}

			if (!BusiUtil.getBusiCanExcu()) {
				return false;
			} else if ("returnedSale_selectBuy".equals(classType)) {//退货
				return false;
			} else if(!BusiUtil.isOnlinePattern()&&StringUtil.isStringNotEmpty(map.get("OnlineOrderId").toString())){
				showToastMessage("原单为网店订单，兼容模式下不支持该操作！");
				return true;
			} else if (!canWriteBack(String.valueOf(listData.get(position).get(SaleListDataAdapter.PARAM_WriteBack)))) {
				return false;
			}else{
				if(!LoginActivity.IsCanEditData){
					AndroidUtil.showToastMessage(SaleListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					return false;
				}

				final String saleId = String.valueOf(listData.get(position).get(SaleListDataAdapter.PARAM_SaleId));

				if (canChangeStore()) {
					if(acountType==0){
						confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								try {
									saleBusiness.writeBackSale(saleId);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});
					}else {
						// An online-pay bill is voided only at PayOrderStatus "1"; "8" and "9" get
						// no dialog. Any other status, for example "-1" from an unpaid check,
						// offers closing. That chain is: state query, OrderStatus -1, closeOrder,
						// closeSale, toast and reload.
						String payOrderStatus = listData.get(position).get(SaleListDataAdapter.PARAM_PayOrderStatus).toString();
						if ("1".equals(payOrderStatus) || "8".equals(payOrderStatus) || "9".equals(payOrderStatus)) {
							if("1".equals(payOrderStatus)){
								confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {

										try {
											saleBusiness.writeBackSale(saleId);
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								});
							}
						} else {
							confirm("确定要关闭这条单据么？", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

									try {
										// Saved before the request, because the state reply does
										// not carry the bill id into the close-order call.
										pendingBillId = saleId;
										payBusiness.queryBillStateByBillIdForWriteBack(JoyinWiseApplication.sale_pay_url,saleId);
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							});
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Clears every menu filter, including the warehouse branch restriction that initViews sets for
	 * branch logins. Write-back and count toggles go back to "0". Nothing reloads until the finish
	 * button is pressed.
	 */
	private void resetFilters() {

		((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId("");
		((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).setText("0");
		((SearchDropDownView) menuView.findViewById(R.id.show_sale_count)).setText("0");
		((SearchDropDownView) menuView.findViewById(R.id.io_state)).setText("");
		((SearchRemarkEditText) menuView.findViewById(R.id.remark)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.bill_type)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.deliverStartDate)).setText("");
		((SearchDropDownView) menuView.findViewById(R.id.deliverEndDate)).setText("");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the filter menu first and leaves the screen only when the menu is already
		// hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Swaps the list and the empty view. A push entry that finds nothing shows a one-time "already
	 * handled" toast and clears fromPush.
	 */
	@Override
	public void setNoData(boolean isNodata) {
		if (isNodata) {
			mPullDownView.setVisibility(View.GONE);

			llNoDataRoot.setVisibility(View.VISIBLE);

			if(fromPush){
				AndroidUtil.showToast("您来晚一步，消息已被处理过了");
				fromPush = false;
			}

		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// sensorManager is inherited and may be null; in that case shaking has no effect. The
		// listener is removed again in onStop.
		if (sensorManager != null) {// 注册监听器
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			// 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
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

	/**
	 * Starts at "1". The finish button and the push and needSend entries switch it to "2"; a
	 * keyword search or clearing the box switches it back to "1".
	 */
	private String queryType = "1";
	/**
	 * Guards the one-time write of totals per reLoad.
	 */
	private boolean totalLoaded = false;
	/**
	 * Set only by the add button, and cleared by the state reply or by any failure.
	 */
	private boolean waitingSOBState = false;
	/**
	 * 实现完成按钮的点击事件
	 */
	private View.OnClickListener finishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			queryType = "2";
			reLoad();
		}
	};


}
