/*
 * Shows a paged stock report list filtered from a sliding menu (time range, branch, warehouse,
 * product class, total type) and a title-bar search box. At start the screen asks for the
 * real-time IO setting. Its reply in handle stores IsOpenIO and calls query(), which sends the
 * first stock request; each stock reply fills the totals bar and appends rows through the base
 * list class. The filter fields are written by the time listener, the title bar and
 * onActivityResult, and are read later by query() and onItemClick, which passes the row and the
 * current filters to the activity registered for StockInOutStatistics_Action. While the screen is
 * resumed, shaking the device opens the help page for this report.
 */
package com.obbedor.wise.seller.activity.report.stockstate;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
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
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.StockStateListAdapter;
import com.obbedor.wise.seller.business.ReportBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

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
 * The base list class drives paging and display, while this subclass supplies the layout, request,
 * adapter, row keys and reply handling.
 */
public class StockStateActivity extends BaseListActivity implements View.OnClickListener{
	ReportBusiness reportBusiness = null;
	
	private ChooseTime chooseTime = null;
	/**
	 * Static, so it is shared by every instance. It is true only when time type 5 (all time) is
	 * chosen, is reset to true in initViews, and is passed on to the detail screen.
	 */
	public static boolean isAllTime = true;
	
	private String warehouseId="";
	private String warehouseName="全部仓库";
	String durationText = "全部时间";
	/**
	 * Becomes "1" when LoginActivity.IsCanEditData is false, and is sent with every stock query.
	 */
	private String permissionFlag = "0";
	
	/**
	 * Bound to both the finish container and its button. It copies chooseTime's range into this
	 * screen's fields and builds durationText from the chosen type: 1 today, 2 yesterday, 3 this
	 * month, 4 last month, 5 all time, 6 custom. It then shows or hides the bottom buttons and
	 * reloads the list.
	 */
	private View.OnClickListener timeChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startTime = chooseTime.startTime;
			endTime = chooseTime.endTime;
			startTimeStr = chooseTime.startTimeStr;
			endTimeStr = chooseTime.endTimeStr;
			// Any type other than custom clears the custom date inputs, so stale custom dates do
			// not stay behind a preset choice.
			if(chooseTime.type != 6){
				chooseTime.clearSelfDefineTime();
			}
			
			if(chooseTime.type == 1){
				 durationText = "今日(" + startTimeStr + ")";
			 }else if(chooseTime.type == 2){					 
				 durationText = "昨日（"+ startTimeStr + "）";
			 }else if(chooseTime.type == 3){					 
				 // Calendar.MONTH counts from zero, so March has MONTH 2 and is shown as 3.
				 durationText = "本月（"+ startTime.get(Calendar.YEAR) + "年"+ (startTime.get(Calendar.MONTH) + 1)+ "月）";
			 }else if(chooseTime.type == 4){					 
				 durationText = "上个月（"+ startTime.get(Calendar.YEAR) + "年"+ (startTime.get(Calendar.MONTH) + 1)+ "月）";
			 }else if(chooseTime.type == 5){
				 durationText = "全部时间";
			 }else if(chooseTime.type == 6){
			 	// For custom ranges the strings come from the custom date fields and replace
			 	// chooseTime's values, and both Calendars are then rebuilt by parsing them.
			 	chooseTime.startTimeStr = chooseTime.getSelfDefineStartDateStr();
			 	chooseTime.endTimeStr = chooseTime.getSelfDefineEndDateStr();
			 	startTimeStr = chooseTime.startTimeStr;
				endTimeStr = chooseTime.endTimeStr;
			 	Calendar start = new GregorianCalendar();
				Calendar end = new GregorianCalendar();
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
				Date s_date = null,e_date = null;
				try {
					s_date = format.parse(startTimeStr);
					e_date = format.parse(endTimeStr);
					start.setTime(s_date);
					end.setTime(e_date);
					chooseTime.startTime = start;
					chooseTime.endTime = end;
					startTime = start;
					endTime = end;
				} catch (ParseException e) {
					e.printStackTrace();
					alert("请选择开始日期和结束日期");
					return;
				}
				if(StringUtil.isStringNotEmpty(startTimeStr) && StringUtil.isStringNotEmpty(endTimeStr)){
					
					// Fields in yyyy-MM-dd are fixed width and zero padded from year down to day,
					// so string order matches calendar order. A result of 1 or more means the
					// start is later than the end.
					if(startTimeStr.compareTo(endTimeStr) >= 1){
						alert("开始日期不能大于结束日期");
						return;
					}
				}
				
				if(startTimeStr.equals(endTimeStr)){//比较字符串相等可行吗？
					// A single-day range is labelled today or yesterday when it matches the
					// current date, or that date minus one day, formatted with the same pattern.
					// Any other single day is shown as the bare date.
					SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd");
					Calendar c = Calendar.getInstance();
					String todayStr = dateFm.format(new Date(c.getTimeInMillis()));
					if(startTimeStr.equals(todayStr)){
						durationText = "今日（"+ todayStr + "）";
					}else{
						c.add(Calendar.DAY_OF_MONTH,-1);
						String yestStr = dateFm.format(new Date(c.getTimeInMillis()));
						if(startTimeStr.equals(yestStr)){
							durationText = "昨日（"+ yestStr + "）";
						}else{
							durationText = startTimeStr;
						}
					}
				}else{
					// A multi-day range is shown as start~end.
					durationText = startTimeStr + "~" + endTimeStr;
				}
			}

			// isAllTime is set before reLoad so that the new query and later row taps see the new
			// value. Only the all-time type shows llBtn and the bottom margin.
			if(chooseTime.type == 5){
				isAllTime = true;
				findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.list_margin_bottom).setVisibility(View.VISIBLE);
			}else{
				isAllTime = false;
				findViewById(R.id.llBtn).setVisibility(View.GONE);
				findViewById(R.id.list_margin_bottom).setVisibility(View.GONE);
			}
			
			reLoad();
		}
	};

	/**
	 * Updated from chooseTime when the time filter is applied, and read for the month labels. Only
	 * the string forms are sent with the query.
	 */
	private Calendar startTime = Calendar.getInstance();		//日历
	private Calendar endTime = Calendar.getInstance();
	private String startTimeStr = "";
	private String endTimeStr = "";
	
	/**
	 * These ids are sent to the server exactly as held. Empty strings are what clearFilters
	 * restores.
	 */
	private String classId = "";
	private String branchId = "";
	private String sobId = "";
	private String branchName = "全部门店";
	
	private View menuView = null;
	private String extraFilter = "";
	/**
	 * Set only when the search box is already open and the search button is tapped. It is trimmed
	 * when sent.
	 */
	String searchValue = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// messageHandler is an instance field, so it already exists here. The listener posts
		// message 10 to it on a shake.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		initViews();
	}
	
	/**
	 * Adds nothing to the base reload. It is kept as the single entry point the listeners call.
	 */
	@Override
	public void reLoad(){		
		super.reLoad();
	}
	
	/**
	 * Order matters here. The sliding menu must exist before any menuView lookup, and
	 * reportBusiness must exist before queryRealTimeIO, because that reply's handling calls
	 * query(), which uses reportBusiness.
	 */
	private void initViews(){
		slidingMenu = initSlidingMenu(R.layout.stock_state_list_menu);
		menuView = slidingMenu.getMenu();
		
		if(!LoginActivity.IsCanEditData){
			permissionFlag = "1";
		}
		final TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);	
		titleBar.setTitle("库存报表");
		titleBar.setBtnRightSecond(R.drawable.title_filter_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showMenu();
			}
		}, "筛选条件");
		
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search button has two states. The first tap opens the search box, with a
				// hint that depends on the product type. Once the box is open, a tap reads the
				// text and reloads.
				if(titleBar.getSearchIsShow()){
					searchValue = titleBar.getSearchValue();					
					reLoad();
				}else{
					if (2 != BusiUtil.getProductType()) {
						titleBar.showSearchCondition(true, "商品编号、名称、规格、属性");
					} else
						titleBar.showSearchCondition(true, "商品编号、名称、规格");
				}
			}
		}, "搜索");
		
		((SearchDropDownView)menuView.findViewById(R.id.total_type)).setText("库存总额合计");
		// For product type 1, a user who is neither at the system branch nor allowed to view other
		// branches gets the branch row hidden. That user is fixed to their own branch, and the
		// warehouse picker is limited to it. Type 0 hides only the branch row, and any other type
		// hides both branch and warehouse.
		if (1 == BusiUtil.getProductType()){
			if(!UserLoginInfo.getInstances().getIsSysBranch() 
					&& !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
				((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(branchId, branchName);
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
				
				// A user who may view other branches but is not at the system branch starts on
				// their own branch, and the row stays visible so they can change it.
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)
						&& !UserLoginInfo.getInstances().getIsSysBranch()){
					branchId = UserLoginInfo.getInstances().getBranchId();
					branchName = UserLoginInfo.getInstances().getBranchName();
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(branchId, branchName);
				}				
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(true);
			}
		} else if(BusiUtil.getProductType() == 0){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
		}else{
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.product_class)).showLine(false);
		}
		
		chooseTime = (ChooseTime)menuView.findViewById(R.id.choose_time);
		// Type 5 is preselected so the picker agrees with isAllTime being true on entry.
		chooseTime.initData(5);
		
		findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFilters();
			}
		});
		LinearLayout llfinish = ((LinearLayout)menuView.findViewById(R.id.ll_finish_btn));
		llfinish.setOnClickListener(timeChangeListener);
		// The container copies its children's pressed state, so tapping either the container or
		// the button looks and acts the same.
		llfinish.setAddStatesFromChildren(true);
		((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(timeChangeListener);
		
		isAllTime = true;
		
		reportBusiness = new ReportBusiness(this);
		
		SaleAndStorageBusiness ssBusiness = new SaleAndStorageBusiness(this);
		try {
			// The first page is not loaded directly. It loads when the ACT_RealTime_IO reply
			// reaches handle, which then calls query().
			ssBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets the menu controls and filter fields but does not reload the list. isAllTime,
	 * searchValue, sobId and the bottom button visibility keep their values. The branch and
	 * warehouse labels become empty rather than their initial defaults.
	 */
	private void clearFilters() {
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId("");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.product_class)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.total_type)).setText("0", "库存总额合计");
		
		// Sets the static field. handle instead reads the total_type dropdown's selected value.
		totalShowType = "0";		
		
		//加载筛选条件默认时间
		chooseTime.clearSelfDefineTime();
		chooseTime.initData(5);
		
		warehouseId = "";
		warehouseName = "";
		branchId = "";
		branchName = "";

		startTimeStr = "";
		endTimeStr = "";
		classId = "";
	}
	
	@Override
	public int getLayout() {
		return R.layout.stock_state;
	}

	/**
	 * For users who cannot pick a branch, a non-empty branch dropdown value forces branchId back
	 * to the user's own branch before sending. The request asks for page curPageIndex with
	 * PageMiddleSize rows, and super.query() runs afterwards even if building the request fails.
	 */
	@Override
	public void query() {
		if((1 != BusiUtil.getProductType()) 
				|| (1 == BusiUtil.getProductType() 
				&& !UserLoginInfo.getInstances().getIsSysBranch() 
				&& !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch))){
				if(StringUtil.isStringNotEmpty(((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue()))
					branchId = UserLoginInfo.getInstances().getBranchId();
		}
		
		try {
			reportBusiness.queryStockStateData( classId,//商品分类id
												searchValue.trim(),//名称、编号
												startTimeStr,
												endTimeStr,
												curPageIndex, 
												APPConstants.PageMiddleSize,
												branchId,
												warehouseId,
												sobId,
												permissionFlag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}
	
	/**
	 * Only successful replies are dispatched by action name. A timed-out stock query offers a
	 * retry. Other failures show the server message, except failures from saving buried-point
	 * records, which are ignored.
	 */
	@Override
	public void handle(Object resultObj, MessageType messageType) {
		try {
			if(resultObj instanceof BusinessData){
				BusinessData result = (BusinessData)resultObj;
				if(result.getData().getBoolean(BusinessData.RP_IsSuccess)){

						if("ACT_queryStockStateData"
								.equals(result.getActionName())){
							JSONObject data = result.getData().getJSONObject("Data");
							
							String totalAmt = "0";
							String saleAmt = "0";
							String totstockcount = "";
							if(data != null){
								totalAmt = BusiUtil.getValue(data, "TotalAmt");//总金额
								saleAmt = BusiUtil.getValue(data, "SalePriceAmt");
								totstockcount = BusiUtil.getValue(data, "TotalAvailableStockCount");
							}else{
								totalAmt = "0";
								saleAmt = "0";
							}
							// This local shadows the static field. An empty value or "0" shows the
							// cost total, which needs Perm_CBPrice. Any other value shows the
							// retail total, which needs Perm_LSPrice. Without the permission the
							// amount shows "- " and the label is left as it was.
							String totalShowType = ((SearchDropDownView)menuView.findViewById(R.id.total_type)).getSelectValue();
							if(StringUtil.isStringEmpty(totalShowType) || "0".equals(totalShowType)){
								if(BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice)){
									((TextView)findViewById(R.id.totalAmtname)).setText("库存总额合计");
									((TextView)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(totalAmt, BaseActivity.MoneyDecimalDigits));
								}else{
									((TextView)findViewById(R.id.totalAmt)).setText("- ");
								}
							}else{
								if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
									((TextView)findViewById(R.id.totalAmtname)).setText("零售价总额合计");
									((TextView)findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(saleAmt, BaseActivity.MoneyDecimalDigits));
								}else{
									((TextView)findViewById(R.id.totalAmt)).setText("- ");
								}
							}

							// The count is labelled as plain stock quantity only when IsOpenIO is
							// 0 and multi-warehouse is off. Otherwise it is labelled as available
							// stock.
							if(BaseActivity.IsOpenIO == 0 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
								((TextView)findViewById(R.id.stockCountname)).setText("库存数量");
								
							}else{
								((TextView)findViewById(R.id.stockCountname)).setText("可用库存");
							}
							((TextView)findViewById(R.id.stockCount)).setText(StringUtil.getCountByUnit(totstockcount, "1",UserLoginInfo.getInstances().getCountDecimalDigits()));
							
							// The product array is stored under PARAM_DATA, where addData reads
							// the rows. The filter menu is then closed, and a buried-point record
							// for module 1016 is saved with the page entry time.
							JSONArray records = data.getJSONArray("ProductList");
							result.getData().put(BusinessData.PARAM_DATA, records);
							addData(result,"");
							if(slidingMenu.isMenuShowing()){
								slidingMenu.toggle();
							}
							//查询数据埋点
							commonBusiness.saveBuriedPointRecord(1016, inPageTime, DateUtil.formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1016));
						}else if("ACT_RealTime_IO".equals(result.getActionName())){
							// Scans every config entry, so if several carry IsOpenIO the last one
							// wins. query() runs even when the array is empty.
							JSONArray records = result.getData().getJSONArray("Data");
							if(records.length() > 0){
								int length = records.length();
								for(int i=0;i<length;i++){
									JSONObject io = records.getJSONObject(i);
									if(io.getString("ConfigCode").equals("IsOpenIO")){
										IsOpenIO = io.getInt("ConfigValue");
									}
								}
							}
							query();
						}
				}else{
					// Confirming the timeout dialog shows the list view again and refreshes.
					// Cancelling does nothing.
					if("ACT_queryStockStateData".equals(result.getActionName()) && BusinessData.TimeOutCode.equals(result.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
						}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}else if(!CommonBusiness.ACT_SaveBuriedPointRecord.equals(result.getActionName())){
						sendMessageToActivity(result.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The adapter wraps the base class's listData, so rows added by addData appear through it.
	 */
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new StockStateListAdapter(this,listData,false);
	}

	/**
	 * Only these keys are copied from each server row into listData. "orderstock" is a literal key
	 * that onItemClick reads back by the same string.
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
	}

	/**
	 * Taps are ignored while refreshing, and positions at or past listData.size() are skipped.
	 * Count values go through StringUtil.getStockCount before they are passed on.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(getIsRefreshing())
			return;
		if(position < listData.size()){
			Intent intent = new Intent();
			String productName= BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_productname);
			String productImg= BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_productimg);
			String productId= BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_productid);
			String unitName= BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_unitname);
			String stockCount= StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_stockcount));
			String productCost= BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_productcost);
			String productAmt= BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_productamt);
			String productSaleAmt= BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_salepriceamt);
			String initStockCount= StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_initstockcount));
			String outputStockCount= StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_outputstockcount));
			String inputStockCount= StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_inputstockcount));
			String winstockcountstr= StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_winstockcountstr));
			String woutstockcountstr= StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_woutstockcountstr));
			String availablestockstr= StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_availablestockstr));
			String orderstock= StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "orderstock"));
			String isDecimal = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_isdecimal));
			String onStock = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_onstock));
			String productForm = BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_productform);
			String propertyList = BusiUtil.getValueFromMap(listData.get(position), StockStateListAdapter.PARAM_propertytext);
			intent.putExtra("ProductForm", productForm);
			intent.putExtra("PropertyList", propertyList);
			intent.putExtra("ProductName", productName);
			intent.putExtra("ProductId", productId);
			intent.putExtra("ProductImg", productImg);
			intent.putExtra("UnitName", unitName);
			intent.putExtra("Duration", durationText);
			intent.putExtra("StartTime", startTimeStr);
			intent.putExtra("EndTime", endTimeStr);
			intent.putExtra("StockCount", stockCount);
			intent.putExtra("ProductCost", productCost);
			intent.putExtra("ProductAmt", productAmt);
			intent.putExtra("ProductSaleAmt", productSaleAmt);
			intent.putExtra("InitStockCount", initStockCount);
			intent.putExtra("OutputStockCount", outputStockCount);
			intent.putExtra("InputStockCount", inputStockCount);
			intent.putExtra("BranchId", branchId);
			intent.putExtra("WarehouseId", warehouseId);
			intent.putExtra("BranchName", branchName);
			intent.putExtra("WarehouseName", warehouseName);
			intent.putExtra("SOBId", sobId);
			intent.putExtra("IsAllTime", isAllTime);
			intent.putExtra("WInStockCountStr", winstockcountstr);
			intent.putExtra("WOutStockCountStr", woutstockcountstr);
			intent.putExtra("AvailableStockStr", availablestockstr);
			intent.putExtra("OrderStockCountStr", orderstock);
			intent.putExtra("IsDecimal", isDecimal);
			intent.putExtra("OnStock", onStock);
			
			// This put uses the same key as the one above. Intent keeps the later value, which is
			// decided by chooseTime.type.
			if(chooseTime.type == 5){
				intent.putExtra("IsAllTime", true);
			}else{
				intent.putExtra("IsAllTime", false);
			}
			
			intent.setAction(WiseActions.StockInOutStatistics_Action);
			startActivity(intent);
		}
	}

	/**
	 * While refreshing, or for any position inside the data, the long press is consumed by
	 * returning true. For other positions it returns false and the event is passed on.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(getIsRefreshing())
			return true;
		if(position < listData.size())
			return true;
			
		return false;
	}

	/**
	 * Static, so it is shared by every instance. It is written by clearFilters and by the
	 * total-type result.
	 */
	public static String totalShowType = "0";
	
	/**
	 * Swaps between the pull-down list and the empty-data view, so only one of them is visible.
	 */
	@Override
	public void setNoData(boolean isNoData){
		if(isNoData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back closes an open filter menu instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
			slidingMenu.toggle();
		}else{
			result = super.onKeyDown(keyCode, event);		
		}
		
		return result;
	}
	
	/**
	 * Results are matched by code: request 2 with result 2 is a branch, result 31 is the total
	 * type, request 3 is a warehouse (only if an Id is present), and request 105 is a product
	 * class. Both the branch and the total type also overwrite sobId. None of these reloads the
	 * list, so the new filters apply on the next query. A null intent changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if(intent != null){
			if(requestCode == 2 && resultCode == 2){
				//门店返回值
				branchId = BusiUtil.getValueFromIntent(intent, "Id");
				branchName = BusiUtil.getValueFromIntent(intent, "Name");
				sobId = BusiUtil.getValueFromIntent(intent, "SOBId");
				((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(branchId, branchName);
			}
			if(resultCode == 31){
				//选择库存总额合计方式
				totalShowType = BusiUtil.getValueFromIntent(intent, "Id");
				String totalShowName = BusiUtil.getValueFromIntent(intent, "Name");
				sobId = BusiUtil.getValueFromIntent(intent, "SOBId");
				((SearchDropDownView)menuView.findViewById(R.id.total_type)).setText(totalShowType, totalShowName);
			}else if(3 == requestCode){//仓库
				if(intent.hasExtra("Id")){
					warehouseId = intent.getStringExtra("Id");
					warehouseName = intent.getStringExtra("Name");
					((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText(warehouseId, warehouseName);
				}
			} else if (requestCode == 105) {//商品分类
				classId = intent.getStringExtra("ClassId");
				String className = intent.getStringExtra("ClassName");
				((SearchDropDownView)menuView.findViewById(R.id.product_class)).setText(classId, className);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	//摇一摇部分代码
	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer listener is registered here and removed in onStop, so shakes are only
		// watched while the screen is in use. sensorManager may be null, in which case nothing is
		// registered.
		if(sensorManager != null){//注册监听器
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	 @Override  
	 protected void onStop() {  
		 super.onStop();  
		 if(sensorManager != null){//取消监听器
			 sensorManager.unregisterListener(sensorEventListener); 
		 }
	 }  
	 
	 //Handler
	 Handler messageHandler = new Handler() {
			// Message 10 comes from the sensor listener on a shake. It opens the help page unless
			// the help page is already open.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 10:
						if(!IsOpenHelpPage)
							shakeAction();
						break;
				}
			}
	
		};
		
		public void shakeAction()
		{
			Intent intent = new Intent();  
			intent.setClass(baseContext,HelpPageActivity.class);
			// The help page is opened only when the module id constant is non-empty.
			if(!StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Report_Stock)){
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Report_Stock);
				startActivity(intent); 
			}
		}
}
