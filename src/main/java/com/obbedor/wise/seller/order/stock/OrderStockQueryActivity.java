/*
 * Shows a paged, sortable stock list with a slide-out filter menu, and opens a per-product in/out
 * statistics screen when a row is tapped. Startup chains three requests through handle: the
 * real-time IO switch is fetched first, its reply triggers the serial-number switch query, and
 * that reply triggers the first stock query. Later reloads go from reLoad to query, which reads
 * the filter widgets, the sort fields set by the rank bar and the date range applied by the finish
 * button; handle then fills the totals and appends the product rows. The static SearchKey carries
 * the search text between the search box, the scanner result and query.
 */
package com.obbedor.wise.seller.order.stock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.app.core.views.ChooseTime;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.StockStateListAdapter;
import com.obbedor.wise.seller.business.ReportBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseListActivity for listView, listData, curPageIndex, adapter, slidingMenu,
 * isSearching and the sensor fields, all used here without being declared in this class.
 */
public class OrderStockQueryActivity extends BaseListActivity {

	/**
	 * Date picker inside the slide-out menu; its type, start and end values are copied into this
	 * activity only when the finish button is pressed.
	 */
	private ChooseTime chooseTime = null;
	private View slidingMenuView = null;
	/**
	 * Applied range; replaced by the picker's calendars on finish, and restored to the previous
	 * ones when a custom range is rejected.
	 */
	private Calendar startCalendar = Calendar.getInstance(); // 月份是从0开始的
	private Calendar endCalendar = Calendar.getInstance();

	/**
	 * Sent with each stock query; initView sets it to "1" when LoginActivity.IsCanEditData is
	 * false, otherwise it stays "0".
	 */
	private String dataPermFlag  = "0";//数据查看权限标识

	/**
	 * Applied range strings passed to the query and to the detail screen; they start empty and
	 * take the picker's strings on each finish.
	 */
	private String startDateStr = "";
	private String endDateStr = "";

	/**
	 * Human-readable range passed to the detail screen as Duration; isAllTime records whether
	 * picker type 5 was the last one applied.
	 */
	private String durationLabel = "全部时间";
	private boolean isAllTime = true;

	/**
	 * Only one sort field is honoured per query, checked in the order create date, product name,
	 * available stock, product code; the default "desc" here sorts by create date descending until
	 * the rank bar changes it.
	 */
	private String createDateSort = "desc";
	private String productNameSort;
	private String availableStockSort;
	private String productCodeSort;

	private SelectRank selectRank;

	/**
	 * Static and public; query reads it as OrderStockQueryActivity.SearchKey and trims it before
	 * sending.
	 */
	public static String SearchKey = "";    //搜索key

	/**
	 * Set from the total-type filter each time a stock page arrives; "0" or empty selects the cost
	 * total, anything else the retail total.
	 */
	public static String totalShowType = "0";

	SaleAndStorageBusiness saleAndStorageBusiness = null;

	/**
	 * Menu id checked for view permission before the screen is built.
	 */
	private String menuId = "100305";

	/**
	 * Assigned partway through initView, after the title bar listener that reads it is created but
	 * before any click on it can run.
	 */
	public EditText et_key ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener is handed shakeHandler; registration with the sensor manager waits for
		// onResume.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);

		initView();

		// Starts the request chain; the first stock query runs only after the IO and serial-number
		// switches have both been answered in handle.
		requestRealTimeIO();
	}

	private void initView() {
		nowPageSize = APPConstants.PageMinSize;

		slidingMenu = initSlidingMenu(R.layout.sliding_order_stock_query);

		slidingMenuView = slidingMenu.getMenu();

		// Without view permission for this menu the user sees a toast and the activity is asked to
		// finish.
		if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(OrderStockQueryActivity.this,
					getResources().getString(R.string.no_perm),
					Toast.LENGTH_LONG);
			finish();
		}

		if(!LoginActivity.IsCanEditData){
			dataPermFlag = "1";
		}

		saleAndStorageBusiness = new SaleAndStorageBusiness(this);

		TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		titleBarView.setTitle("库存查询");

		// Branch and warehouse filters depend on the product type: type 1 may show the branch
		// picker, types 0 and 51 hide only the branch, and any other type hides both.
		if(1 == BusiUtil.getProductType())
		{

			// System-branch users, or users allowed to see other branches, get the branch picker;
			// users holding only that permission start with their own branch preselected.
			if(UserLoginInfo.getInstances().getIsSysBranch() || BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch))
			{
				slidingMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch) && !UserLoginInfo.getInstances().getIsSysBranch())
					((SearchDropDownView)slidingMenuView.findViewById(R.id.branch)).setText(UserLoginInfo.getInstances().getBranchId(), UserLoginInfo.getInstances().getBranchName());
			}
			else
			{
				// Otherwise the branch stays hidden but still gets the user's branch id and name,
				// and the warehouse picker is bound to that branch id; query reads the picker's
				// value whether it is shown or not.
				slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView)slidingMenuView.findViewById(R.id.branch)).setText(UserLoginInfo.getInstances().getBranchId(), UserLoginInfo.getInstances().getBranchName());
				((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse)).setBranchId(UserLoginInfo.getInstances().getBranchId());
			}
		}
		else if(0 == BusiUtil.getProductType() || 51 == BusiUtil.getProductType())
		{
			slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
		}
		else
		{
			slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
			slidingMenuView.findViewById(R.id.warehouse).setVisibility(View.GONE);
		}

		((SearchDropDownView)slidingMenuView.findViewById(R.id.serial_state)).setVisibility(View.GONE);

		// Before opening the filter menu, focus leaves the search box and the soft keyboard is
		// hidden so it does not sit over the menu.
		titleBarView.setBtnRightFirst(R.drawable.title_filter_btn, new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				et_key.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0); //隐藏键盘

				slidingMenu.showMenu();
			}
		},"高级搜索");

		final LinearLayout searchLayout = ((LinearLayout)findViewById(R.id.ll_search));
		searchLayout.setAddStatesFromChildren(true);

		selectRank = (SelectRank)findViewById(R.id.select_rank);

		// Offline mode hides rank option 2.
		if(!BusiUtil.isOnlinePattern())
		{
			selectRank.setViewGone(2);
		}

		selectRank.setPriceTxt("库存");

		// Rank option 3 feeds availableStockSort in rankBy, so hiding it removes the
		// available-stock sort.
		if(!BusiUtil.getPermByMenuId("100305", BusiUtil.PERM_VIEW))
				selectRank.setViewGone(3);

		// When a sort is picked, the rank bar's state array is copied into the four sort fields
		// and the list reloads; index 0 maps to create date, 1 to product code, 2 to product name
		// and 3 to available stock.
		selectRank.setrank(new SelectRank.Rank(){

			@Override
			public void rankBy() {
				rankState = selectRank.getstate();
				createDateSort = rankState[0];
				productNameSort = rankState[2];
				availableStockSort = rankState[3];
				productCodeSort = rankState[1];
				reLoad();

			}

		});

		// Tapping the rank row swaps the rank bar for the search row and opens the keyboard on the
		// search box; iv_rank below swaps them back and hides the keyboard.
		findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				selectRank.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
				et_key.setFocusableInTouchMode(true);
				et_key.requestFocus();
				AndroidUtil.showSoftInputFromWindow(OrderStockQueryActivity.this);
			}

		});

		findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				selectRank.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);
				AndroidUtil.hideSoftInputFromWindow(OrderStockQueryActivity.this);
			}
		});

		et_key = (EditText) findViewById(R.id.search_key);
		et_key.setHint("请输入商品名称/编号/规格/属性/条形码");
		// Search, go or a bare enter starts a search only while none is pending; isSearching is
		// cleared in handle when the stock reply succeeds or any request fails.
		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if ((EditorInfo.IME_ACTION_SEARCH == actionId
						|| EditorInfo.IME_NULL == actionId || EditorInfo.IME_ACTION_GO == actionId)
						&& !isSearching
                        ) {

					isSearching = true;

					SearchKey = et_key.getText().toString();
					reLoad();
				}
				// Returning false leaves the key event to the default handling.
				return false;

			}
		});

		// Emptying the box resets SearchKey and reloads, so deleting the text by hand brings back
		// the unfiltered list; any text swaps the scan button for the clear button without
		// searching.
		et_key.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (StringUtil.isStringEmpty(et_key.getText().toString()) && et_key.getText().toString().length() <= 0) {
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);

					SearchKey = "";
					reLoad();
				} else {
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
					findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				et_key.setText("");
				SearchKey = "";
				reLoad();
			}
		});

		// The scan button starts the scanner with request code 0; onActivityResult copies the
		// scanned code into the box and SearchKey.
		findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				intent.putExtra("Searchkey", true);
				startActivityForResult(intent, 0);
			}
		});

		// The finish row and its inner button share finishClickListener, so either applies the
		// menu's date range and reloads.
		LinearLayout ll_finish_btn = (LinearLayout)slidingMenuView.findViewById(R.id.ll_finish_btn);
		ll_finish_btn.setOnClickListener(finishClickListener);
		ll_finish_btn.setAddStatesFromChildren(true);

		((Button)slidingMenuView.findViewById(R.id.finish_btn)).setOnClickListener(finishClickListener);

		// Clearing only resets the widgets; nothing reloads until finish is pressed.
		slidingMenuView.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				clearFilters();
			}
		});

		//初始化为全部
		chooseTime = (ChooseTime)slidingMenuView.findViewById(R.id.choose_time);
		// Type 5 is the all-time choice, matching the default isAllTime of true; the today and
		// yesterday presets are hidden from this picker.
		chooseTime.initData(5);
		chooseTime.hideToday();
		chooseTime.hideYesterday();

		// 非在线模式去除金额字段
		if(!BusiUtil.isOnlinePattern())
		{
			// Offline, the amount totals and the total-type filter are hidden, and the stock count
			// row is laid out side by side with an 80 pixel inset on each outer edge.
			findViewById(R.id.ll_bottom_right).setVisibility(View.GONE);
			slidingMenuView.findViewById(R.id.total_type).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.ll_stock_count)).setOrientation(LinearLayout.HORIZONTAL);

			TextView tvCount = ((TextView)findViewById(R.id.stockCountname));
			tvCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvCount.getLayoutParams();
			lp.width = 0;
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.setMargins(80,0,0,0);
			tvCount.setLayoutParams(lp);


			TextView tvStockCount = ((TextView)findViewById(R.id.stockCount));
			tvStockCount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams)tvStockCount.getLayoutParams();

			lpr.width = 0;
			lpr.height = LinearLayout.LayoutParams.MATCH_PARENT;
			lpr.setMargins(0,0,80,0);
			tvStockCount.setLayoutParams(lpr);

			findViewById(R.id.ll_middle_line).setVisibility(View.GONE);
		}

		else
			((SearchDropDownView)slidingMenuView.findViewById(R.id.total_type)).setText("0","库存总额合计");
	}

	/**
	 * 点击完成按钮监听
	 */
	private View.OnClickListener finishClickListener = new View.OnClickListener() {

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			// Previous values are kept so a rejected custom range can be rolled back before any
			// reload.
			String prevStartDateStr = startDateStr;
			String prevEndDateStr = endDateStr;
			Calendar prevStartCalendar = startCalendar;
			Calendar prevEndCalendar = endCalendar;
			startCalendar = chooseTime.startTime;
			endCalendar = chooseTime.endTime;
			startDateStr = chooseTime.startTimeStr;
			endDateStr = chooseTime.endTimeStr;

			// Any preset other than custom discards the custom dates the picker holds.
			if (chooseTime.type != 6){
				chooseTime.clearSelfDefineTime();
			}

			if(chooseTime.type == 1){
				durationLabel = "今日("+startDateStr+")";
			}else if(chooseTime.type == 2){
				durationLabel = "昨日（"+startDateStr+"）";
			}else if(chooseTime.type == 3){     // 本月
				durationLabel = "本月（"+startCalendar.get(Calendar.YEAR)+"年"+(startCalendar.get(Calendar.MONTH)+1)+"月）";
			}else if(chooseTime.type == 4){     // 上个月
				durationLabel = "上个月（"+startCalendar.get(Calendar.YEAR)+"年"+(startCalendar.get(Calendar.MONTH)+1)+"月）";
			} else if(chooseTime.type == 5){    // 全部时间
				durationLabel = "全部时间";
			}else if (chooseTime.type == 6){	//自定义
				// For a custom range the picker's own start and end strings are replaced with its
				// custom date fields before being applied.
				chooseTime.startTimeStr = chooseTime.getSelfDefineStartDateStr();
				chooseTime.endTimeStr = chooseTime.getSelfDefineEndDateStr();

				startDateStr = chooseTime.startTimeStr;
				endDateStr = chooseTime.endTimeStr;

				Calendar calendar1 = new GregorianCalendar();
				Calendar calendar2 = new GregorianCalendar();

				// Dates are parsed as year-month-day; if parsing fails the exception is only
				// printed, the calendars keep the picker's values and the strings are still
				// applied.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				try {
					Date date1 = df.parse(startDateStr);
					Date date2 = df.parse(endDateStr);

					calendar1.setTime(date1);
					calendar2.setTime(date2);

					chooseTime.startTime = calendar1;
					chooseTime.endTime = calendar2;
					startCalendar = calendar1;
					endCalendar = calendar2;
				} catch (ParseException e) {
					e.printStackTrace();
				}

				if(StringUtil.isStringNotEmpty(startDateStr) &&
						StringUtil.isStringNotEmpty(endDateStr))
				{
					// Both strings are zero-padded year-month-day, so string order matches date
					// order: a compareTo result below 1 (zero or negative) accepts the range,
					// while a positive one shows the alert, restores the previous range and
					// returns before reloading.
					if(startDateStr.compareTo(endDateStr) < 1);
					else
					{
						alert("开始日期不能大于结束日期");
						startDateStr = prevStartDateStr;
						endDateStr = prevEndDateStr;
						startCalendar = prevStartCalendar;
						endCalendar = prevEndCalendar;
						return ;
					}
				}

				// A one-day range is labelled as today or yesterday when it matches those,
				// otherwise by the bare date; a longer range is shown as start~end.
				if (startDateStr.equals(endDateStr)) {
					SimpleDateFormat format_short = new SimpleDateFormat("yyyy-MM-dd");

					Calendar calendar = Calendar.getInstance();
					String now = format_short.format(new Date(calendar.getTimeInMillis()));

					if (startDateStr.equals(now)) {
						durationLabel = "今日（"+now+"）";
					} else {
						// Stepping the same calendar back one day gives yesterday's string for the
						// second comparison.
						calendar.add(Calendar.DATE, -1);

						String yesterday = format_short.format(new Date(calendar.getTimeInMillis()));
						if (startDateStr.equals(yesterday)) {
							durationLabel = "昨日（"+yesterday+"）";
						} else {
							durationLabel = startDateStr;
						}
					}
				} else {
					durationLabel = startDateStr + "~" + endDateStr;
				}
			}

			// Only the all-time choice keeps llBtn and the fourth rank option visible.
			if(chooseTime.type == 5){
				isAllTime = true;
				findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			}else{
				isAllTime = false;
				findViewById(R.id.llBtn).setVisibility(View.GONE);
			}

			if(isAllTime){
				selectRank.getFourRankView().setVisibility(View.VISIBLE);
			}else{
				selectRank.getFourRankView().setVisibility(View.GONE);
				// If the hidden fourth option was the active sort, the first option is clicked so
				// the list is not left sorted by a control the user can no longer see.
				if(selectRank.getSelected() == 3)
				{
					selectRank.getFirstRankView().performClick();
				}
			}

			// Reloads from page 1 with the newly applied range; the menu itself is closed in
			// handle once a successful stock reply arrives.
			reLoad();
		}
	};

	/**
	 * Puts each filter back to its default: empty pickers, "0" for the stopped and zero-stock
	 * switches, the cost total, and picker type 5.
	 */
	private void clearFilters() {
		((SearchDropDownView)slidingMenuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)slidingMenuView.findViewById(R.id.product_class)).setText("");
		((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse)).setText("");
		((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse)).setBranchId("");
		((SearchDropDownView)slidingMenuView.findViewById(R.id.product_stop_search)).setText("0");
		((SearchDropDownView)slidingMenuView.findViewById(R.id.product_show_zero)).setText("0");
		((SearchDropDownView)slidingMenuView.findViewById(R.id.serial_state)).setText("");
		((SearchRemarkEditText)slidingMenuView.findViewById(R.id.remark)).setText("");
		((SearchDropDownView)slidingMenuView.findViewById(R.id.total_type)).setText("0","库存总额合计");
		//初始化为全部
		chooseTime.clearSelfDefineTime();
		chooseTime.initData(5);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 222 is tested first regardless of request code and carries the code under
		// Barcode; a RESULT_OK reply to request 0 carries it under SCAN_RESULT. Both set the box,
		// copy it to SearchKey and reload.
		if(resultCode == 222)
		{
			String barCode = data.getStringExtra("Barcode");

			et_key.setText(barCode);
			SearchKey = et_key.getText().toString();
			reLoad();
		}
		else if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");

				et_key.setText(contents);
				SearchKey = et_key.getText().toString();
				reLoad();
			}
		}
		else if(data != null)
		{
			// Remaining replies fill the filter picker matching the request code: 101 serial
			// state, 2 branch, 3 warehouse, 105 product class and 33 total type; only the total
			// type skips the key check.
			if(requestCode == 101)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)slidingMenuView.findViewById(R.id.serial_state)).setText(data.getStringExtra("Id"), 
							data.getStringExtra("Name"));
				}
			}
			else if(2 == requestCode)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)slidingMenuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), 
							data.getStringExtra("Name"));
				}
			}
			else if(3 == requestCode)
			{
				if(data.hasExtra("Id"))
				{
					((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse)).setText(data.getStringExtra("Id"), 
							data.getStringExtra("Name"));
				}
			}
			else if(105 == requestCode)
			{
				if(data.hasExtra("ClassId"))
				{
					((SearchDropDownView)slidingMenuView.findViewById(R.id.product_class)).setText(data.getStringExtra("ClassId"), 
							data.getStringExtra("ClassName"));
				}
			}
			else if(33 == requestCode)
			{
				((SearchDropDownView)slidingMenuView.findViewById(R.id.total_type)).setText(data.getStringExtra("Id"), 
						data.getStringExtra("Name"));
			}
		}
	}

	@Override
	public void reLoad() {
		// A fresh adapter over listData, the page index back at 1 and an emptied list make the
		// next reply start the list over instead of appending.
		adapter = getListDataAdapter();
		listView.setAdapter(adapter);
		curPageIndex = 1;
		listData.clear();
		// 隐藏键盘
		AndroidUtil.hideSoftInputFromWindow(this);
		query();
	}

	@Override
	public void query() {
		// inPageTime marks when this request began; handle uses it as the start time of the
		// first-page timing record.
		inPageTime = DateUtil.formatDateTime(new Date());

		// Filters are read from the slide-out menu at query time, so picker changes take effect on
		// the next query even without finish; only the date range waits for the finish button.
		String branchId = ((SearchDropDownView)slidingMenuView.findViewById(R.id.branch)).getSelectValue();
		String warehouseId = ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse)).getSelectValue();

		String isStop = ((SearchDropDownView)slidingMenuView.findViewById(R.id.product_stop_search)).getText();
		String isOutStock = ((SearchDropDownView)slidingMenuView.findViewById(R.id.product_show_zero)).getText();
		((SearchDropDownView)slidingMenuView.findViewById(R.id.serial_state)).getSelectValue();
		((SearchRemarkEditText)slidingMenuView.findViewById(R.id.remark)).getText();
		String productClassId = ((SearchDropDownView)slidingMenuView.findViewById(R.id.product_class)).getSelectValue();

		String orderField = "";
		String orderValue = "";

		// The first non-empty sort wins; for example with createDateSort "desc" and
		// productNameSort "asc", the request sorts by CreateDate descending and ignores the name.
		if(StringUtil.isStringNotEmpty(createDateSort))
		{
			orderField = "CreateDate";
			orderValue = createDateSort;
		}
		else if(StringUtil.isStringNotEmpty(productNameSort))
		{
			orderField = "ProductName";
			orderValue = productNameSort;
		}
		else if(StringUtil.isStringNotEmpty(availableStockSort))
		{
			orderField = "availablestock";
			orderValue = availableStockSort;
		}
		else if(StringUtil.isStringNotEmpty(productCodeSort))
		{
			orderField = "ProductCode";
			orderValue = productCodeSort;
		}

		// An empty stopped flag becomes "0"; a stopped flag of "1" is then sent as empty, and a
		// zero-stock flag of "0" is sent as empty. After clearFilters the request therefore
		// carries isStop "0" and an empty isOutStock.
		if("".equals(isStop))
		{
			isStop = "0";
		}

		isStop = isStop.equals("1") ? "" : isStop;
		isOutStock = isOutStock.equals("0") ? "" : isOutStock;

		ReportBusiness bus = new ReportBusiness(this);
		try {
            // Arguments are positional; the blank after warehouseId is sent empty on each call,
            // and handle processes the reply under the action name ACT_queryStockStateData.
            bus.queryStockStateData(productClassId,
                    OrderStockQueryActivity.SearchKey.trim(),
					startDateStr,
                    endDateStr,curPageIndex, 
                    APPConstants.PageMiddleSize,
                    branchId,
                    warehouseId,
                    "",
                    dataPermFlag,
                    isOutStock,
                    isStop,
                    orderField,
                    orderValue
                    );
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.activity_order_stock_query;
	}

	@Override
	public void handle(Object result, MessageType type)
	{
		try
		{
			if (result instanceof BusinessData)
			{
				BusinessData busiResult = (BusinessData) result;
				// Successful replies are dispatched by action name: the stock pages, plus the two
				// switch replies that make up the startup chain.
				if (busiResult.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if ("ACT_queryStockStateData".equals(busiResult.getActionName()))
					{
						// Clearing the flag lets the search box start another search.
						isSearching= false;

						// The timing record is saved for the first page alone, so loading further
						// pages adds no records.
						if (curPageIndex <= 1)
							commonBusiness.saveBuriedPointRecord(1013,
									inPageTime, DateUtil.formatDateTime(new Date()),
									BusiUtil.getOperateDescByModuleId(1013));

						JSONObject jo = busiResult.getData().getJSONObject("Data");

						// Defaults used when the reply has no Data object: zero amounts and an
						// empty stock total.
						String costAmtTotal = "0";
						String saleAmtTotal = "0";
						String stockTotal = "";

                        if(jo != null){
                            costAmtTotal = BusiUtil.getValue(jo,"TotalAmt");
                            saleAmtTotal = BusiUtil.getValue(jo,"SalePriceAmt");
                            stockTotal = BusiUtil.getValue(jo,"TotalAvailableStockCount");	//库存总数
                        }

						totalShowType = ((SearchDropDownView)slidingMenuView.findViewById(R.id.total_type)).getSelectValue();

						// The label and amount shown depend on the chosen total and on a price
						// permission; without that permission the amount reads "- " and the label
						// is left as it was.
						if(StringUtil.isStringEmpty(totalShowType)
								|| "0".equals(totalShowType))
						{
							if(BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice))
							{
								((TextView)findViewById(R.id.totalAmtname)).setText("库存总额合计");
								((TextView)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(costAmtTotal, BaseActivity.MoneyDecimalDigits));
							}
							else
								((TextView)findViewById(R.id.totalAmt)).setText("- ");
						}
						else
						{
							if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
							{
								((TextView)findViewById(R.id.totalAmtname)).setText("零售价总额合计");
								((TextView)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(saleAmtTotal, BaseActivity.MoneyDecimalDigits));
							}
							else
								((TextView)findViewById(R.id.totalAmt)).setText("- ");

						}

                        // The count label switches to the available-stock wording when IO is on or
                        // multiple warehouses are enabled.
                        if(BaseActivity.IsOpenIO != 0 || UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
                            ((TextView)findViewById(R.id.stockCountname)).setText("可用库存");
                        else
                            ((TextView)findViewById(R.id.stockCountname)).setText("库存数量");

						((TextView)findViewById(R.id.stockCount)).setText(StringUtil.getCountByUnit(stockTotal, "1"
                                , UserLoginInfo.getInstances().getCountDecimalDigits()));

						// The product rows are put back under PARAM_DATA so the base addData reads
						// them as this page's list.
						JSONArray ja = jo.getJSONArray("ProductList");

						busiResult.getData().put(BusinessData.PARAM_DATA, ja);

						addData(busiResult,"");

						// The menu is closed only on a successful stock reply, so after a failed
						// query it stays open.
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();

						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_key.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
					else if ("ACT_RealTime_IO".equals(busiResult.getActionName()))
					{
						// Scans the config entries for IsOpenIO and stores its value in the shared
						// IsOpenIO, then asks for the serial-number switch; an empty array leaves
						// IsOpenIO unchanged.
						JSONArray data = busiResult.getData().getJSONArray("Data");
						if(data.length()>0){
							int len=data.length();
							for(int i=0;i<len;i++){
								JSONObject jo = data.getJSONObject(i);

								if(jo.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO = jo.getInt("ConfigValue");
								}
							}
						}

						queryIsOpenSn();	//查询是否开启序列号
					}
					/**
					 * 查询是否开启序列号
					 */
					else if("ACT_Config_Sn".equals(busiResult.getActionName()))
					{
						// A ConfigValue of 0 turns isOpenSn off and 1 turns it on; any other value
						// leaves it as it was. The first stock query follows in each case.
						JSONObject configJo = busiResult.getData().getJSONObject("Data");
						int configValue = configJo.getInt("ConfigValue");
						if (configValue == 0) {
							//开关关闭
							isOpenSn = false;
						}else if (configValue == 1) {
							//开关打开
							isOpenSn = true;
						}
						query();
					}
				}
				else
				{
					// Any failure frees the search box for a new search.
					isSearching= false;
					// A timed-out stock query offers a retry: confirming shows the list area again
					// and calls onRefresh, cancelling does nothing. Other failures show the server
					// message in a dialog, except the timing-record action, whose failures stay
					// silent.
					if ("ACT_queryStockStateData".equals(busiResult
							.getActionName())
							&& BusinessData.TimeOutCode.equals(busiResult.getData().getString(BusinessData.RequstState))) {
						confirm(getResources().getString(R.string.time_out_tip),
								"确定", "取消", new DialogInterface.OnClickListener() {

									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										mPullDownView.setVisibility(View.VISIBLE);
										llNoDataRoot.setVisibility(View.GONE);

										onRefresh();
									}
								}, new DialogInterface.OnClickListener() {

									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
									}
								});
					}
					else if(!CommonBusiness.ACT_SaveBuriedPointRecord.equals(busiResult.getActionName()))
						sendMessageToActivity(busiResult.getData().getString(
								BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Begins the startup chain; a JSON error while building the request is only printed, and the
	 * chain then does not continue.
	 */
	private void requestRealTimeIO() {
		try {
			saleAndStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new StockStateListAdapter(this, listData, false);
	}

	/**
	 * Keys collected for each product row; onItemClick reads most of them back, including
	 * "orderstock" by the same raw string.
	 */
	@Override
	public void initListItemKey() {
		listItemKey.add(StockStateListAdapter.PARAM_productamt);
		listItemKey.add(StockStateListAdapter.PARAM_salepriceamt);
		listItemKey.add(StockStateListAdapter.PARAM_inputstockcount);
		listItemKey.add(StockStateListAdapter.PARAM_outputstockcount);
		listItemKey.add(StockStateListAdapter.PARAM_productid);
		listItemKey.add(StockStateListAdapter.PARAM_productname);
		listItemKey.add(StockStateListAdapter.PARAM_productstate);
		listItemKey.add(StockStateListAdapter.PARAM_stockcount);
		listItemKey.add(StockStateListAdapter.PARAM_unitname);
		listItemKey.add(StockStateListAdapter.PARAM_productimg);
		listItemKey.add(StockStateListAdapter.PARAM_initstockcount);
		listItemKey.add(StockStateListAdapter.PARAM_productcost);
		listItemKey.add(StockStateListAdapter.PARAM_productform);
		listItemKey.add(StockStateListAdapter.PARAM_propertytext);
		listItemKey.add(StockStateListAdapter.PARAM_winstockcountstr);
		listItemKey.add(StockStateListAdapter.PARAM_woutstockcountstr);
		listItemKey.add(StockStateListAdapter.PARAM_availablestockstr);
        listItemKey.add(StockStateListAdapter.PARAM_orderstockstr);
		listItemKey.add(StockStateListAdapter.PARAM_isdecimal);
		listItemKey.add(StockStateListAdapter.PARAM_onstock);
		listItemKey.add("orderstock");
		listItemKey.add("snmanage");
	}

	/**
	 * Latest rank bar state, refreshed in rankBy; indices 0 to 3 feed the four sort fields.
	 */
	private String[] rankState;

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		VdsAgent.onItemClick(this, parent, view, index, id);
		// Ignores taps while a refresh is running and taps on positions past the loaded rows.
		if(getIsRefreshing() || index >= listData.size())
			return;

		Intent intent = new Intent();

		String productName = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_productname);
		String productimg = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_productimg);
		String productid = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_productid);
		String unitname = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_unitname);
		// Counts pass through StringUtil.getStockCount before being sent, while names, ids and
		// amounts are sent as stored.
		String stockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_stockcount));
		String productCost = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_productcost);
		String productAmt = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_productamt);
		String productSaleAmt = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_salepriceamt);
		String initStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(
				index), StockStateListAdapter.PARAM_initstockcount));
		String outputStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_outputstockcount));
		String inputStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_inputstockcount));
		String wInStockCountStr = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(
				index), StockStateListAdapter.PARAM_winstockcountstr));
		String wOutStockCountStr = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(
				index), StockStateListAdapter.PARAM_woutstockcountstr));

		String availableStockStr = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(
				index), StockStateListAdapter.PARAM_availablestockstr));

        String orderStockStr = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(
                index), "orderstock"));

		String isDecimal = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(
				index), StockStateListAdapter.PARAM_isdecimal));

		String onStock = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(
				index), StockStateListAdapter.PARAM_onstock));

		String productForm = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_productform);

		String productPropertyList = BusiUtil.getValueFromMap(listData.get(index),
				StockStateListAdapter.PARAM_propertytext);

		// The warehouse comes from the current filter picker; the branch is sent empty with the
		// all-stores label, and an empty warehouse name falls back to the all-warehouses label.
		String WarehouseName = ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse)).getText();
		String WarehouseId = ((SearchDropDownView)slidingMenuView.findViewById(R.id.warehouse)).getSelectValue();

		intent.putExtra("ProductForm", productForm);
		intent.putExtra("PropertyList", productPropertyList);
		intent.putExtra("ProductName",productName);
		intent.putExtra("ProductId", productid);
        intent.putExtra("ProductImg", productimg);
        intent.putExtra("UnitName", unitname);
		// Duration, StartTime and EndTime carry the last range applied with finish, not unapplied
		// picker changes.
		intent.putExtra("Duration", durationLabel);
		intent.putExtra("StartTime", startDateStr);
		intent.putExtra("EndTime", endDateStr);

		intent.putExtra("StockCount", stockCount);
		intent.putExtra("ProductCost", productCost);
		intent.putExtra("ProductAmt", productAmt);
		intent.putExtra("ProductSaleAmt", productSaleAmt);
		intent.putExtra("InitStockCount", initStockCount);
		intent.putExtra("OutputStockCount", outputStockCount);
		intent.putExtra("InputStockCount", inputStockCount);
		intent.putExtra("BranchId", "");
		intent.putExtra("WarehouseId", WarehouseId);
		intent.putExtra("BranchName","全部门店");
		intent.putExtra("WarehouseName",TextUtils.isEmpty(WarehouseName) ? "全部仓库" : WarehouseName);
		intent.putExtra("SOBId", "");
		intent.putExtra("IsAllTime",isAllTime);

		intent.putExtra("WInStockCountStr", wInStockCountStr);
		intent.putExtra("WOutStockCountStr", wOutStockCountStr);
		intent.putExtra("AvailableStockStr", availableStockStr);
        intent.putExtra("OrderStockCountStr", orderStockStr);
		intent.putExtra("IsDecimal", isDecimal);
		intent.putExtra("OnStock", onStock);

		// The IsAllTime extra put here replaces the one above, so the detail screen sees the
		// applied range.
		if(isAllTime){
			intent.putExtra("IsAllTime", true);
		}else{
			intent.putExtra("IsAllTime", false);
		}
		
		intent.setClass(this, OrderStockInOutStatisticsActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFinish = false;
		//按回退键关闭菜单
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			// Back closes an open filter menu and consumes the key; otherwise the base class
			// decides.
			slidingMenu.toggle();
			isFinish = true;
		} else
			isFinish = super.onKeyDown(keyCode, event);

		return isFinish;
	}

	@Override
	public void onDestroy() {
		// Blanks the static key so a later instance does not start filtered by this search.
		SearchKey = "";
		super.onDestroy();
	}

	@Override
	public void setNoData(boolean isNoData) {
		// Swaps the pull-down list for the empty-state view when a query yields no data, and back
		// again otherwise.
		if(isNoData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The accelerometer listener is registered here and removed in onStop, so shake handling
		// runs while the screen is in the foreground; with no sensor manager it is skipped.
		if(sensorManager != null)
			sensorManager.registerListener(
					sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);

        initOfflineView();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Opens the help page for the stock query module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.StockQuery_List);
		startActivity(intent);
	}

	public ChooseTime getChooseTime() {
		return chooseTime;
	}

	Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Message 10 opens the help page unless IsOpenHelpPage is set; other message codes
				// are ignored.
				case 10:
					if (!IsOpenHelpPage)
						shakeAction();
				break;
			}
		}
	};
}
