/*
 * Shows a paged list of sale orders, or of online orders when the intent extra "SaleType" is 2,
 * with a keyword box, a sort bar and a sliding filter menu, and lets the user open, add, close or
 * void orders. Keyword searches, sort changes and the filter menu's finish button all go through
 * reLoad, which checks three date ranges before handing off to the base list's reLoad. query then
 * reads every filter view in menuView and sends one querySaleOrderList request through
 * SaleOrderBusiness. Replies come back through handle, which branches on the action name: list
 * results, set-of-books state, or a close/void result. setupViews must run before initData,
 * because query reads menuView and initData is what creates saleOrderBusiness.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.content.Context;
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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleOrderListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import org.json.JSONException;

public class SaleOrderList extends BaseListActivity{

	/**
	 * Shared by the filter menu's finish row and its button. It drops any keyword and switches
	 * queryType to "2", the value used for filter-driven loads; keyword searches use "1".
	 */
	private View.OnClickListener finishClickListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			searchKey = "";
			queryType = "2";
			reLoad();
		}
	};
	 /**
	  * Stays null until initData runs, so query must not be reached before initData.
	  */
	 SaleOrderBusiness saleOrderBusiness = null;

	public EditText searchKeyView;
	private String[] sortStates;
	/**
	 * saleDateSort starts as "desc", so the first load is ordered by sale date, newest first. The
	 * other three stay null until the sort bar reports a choice.
	 */
	private String saleDateSort = "desc",saleNoSort,clientNameSort,receAmtSort;

    /*
     * 销售类型 1：销售 2：线上
     */
	public static int SaleType = 1;

	// 本页面自身的销售类型
	private int ownSaleType = 1;

	/**
	 * Static and set by the write-back toggle in the filter menu; initData resets it to false
	 * after the first query.
	 */
	public static boolean hasSelectShowClosedButton = false;//是否选择了显示已关闭订单

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Without view permission the user gets a toast and the screen is asked to close.
		if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
        sensorEventListener = new JoyinWiseSensorEventListener(msgHandler);
		setupViews();
		initData();
	}

    Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 10:
                    if(!BaseActivity.IsOpenHelpPage)
                        shakeAction();
                    break;
                default:
                    break;
            }
        }
    };

	//重载查询方法，添加业务日期合法性判断
	@Override
	public void reLoad(){
		// Each start/end pair is compared as plain text, so the check follows chronological order
		// only when both texts share the same fixed-width layout. For example, where the first
		// differing characters are '5' in the start and '3' in the end, compareTo returns 2 and
		// the alert fires; equal texts return 0 and pass.
		SearchDropDownView dd_createStartDate = (SearchDropDownView)menuView.findViewById(R.id.createStartDate);
		SearchDropDownView dd_createEndDate = (SearchDropDownView)menuView.findViewById(R.id.createEndDate);
		String createStartDate = dd_createStartDate.getText();
		String createEndDate = dd_createEndDate.getText();
		// The check runs only when both ends are filled, so a range with one open end is always
		// accepted.
		if(StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate) ){

			if(createStartDate.compareTo(createEndDate) >= 1){
				alert("制单开始日期不能大于制单结束日期");
				return;
			}
		}
		
		// Same check for the business date range. The first pair that fails alerts and returns, so
		// later pairs are not checked and no reload happens.
		SearchDropDownView dd_saleStartDate = (SearchDropDownView)menuView.findViewById(R.id.saleStartDate);
		SearchDropDownView dd_saleEndDate = (SearchDropDownView)menuView.findViewById(R.id.saleEndDate);
		String saleStartDate = dd_saleStartDate.getText();
		String saleEndDate = dd_saleEndDate.getText();
		if(StringUtil.isStringNotEmpty(saleStartDate) && StringUtil.isStringNotEmpty(saleEndDate) ){

			if(saleStartDate.compareTo(saleEndDate) >= 1){
				alert("业务开始日期不能大于业务结束日期");
				return;
			}
		}

		// Same check for the delivery date range.
		SearchDropDownView dd_deliverStartDate = (SearchDropDownView)menuView.findViewById(R.id.deliver_startDate);
		SearchDropDownView dd_deliverEndDate = (SearchDropDownView)menuView.findViewById(R.id.deliver_endDate);
		String deliverStartDate = dd_deliverStartDate.getText();
		String deliverEndDate = dd_deliverEndDate.getText();
		if(StringUtil.isStringNotEmpty(deliverStartDate) && StringUtil.isStringNotEmpty(deliverEndDate) ){

			if(deliverStartDate.compareTo(deliverEndDate) >= 1){
				alert("送货开始日期不能大于送货结束日期");
				return;
			}
		}
		
		// Reached only when every pair is valid or left open.
		super.reLoad();
	}

	/**
	 * Content view of the sliding filter menu, assigned in setupViews. Every filter lookup in
	 * reLoad, query, clearFilters and onActivityResult goes through it.
	 */
	private View menuView = null;

	/**
	 * 查询类型
	 */
	private String queryType = "1";
	
	private void setupViews(){

        // SaleType is static and shared by every instance of this screen. The copy in ownSaleType
        // lets onResume restore this screen's own type.
        SaleType = getIntent().getIntExtra("SaleType",1);
        ownSaleType = SaleType;

		TitleBarView titleView = (TitleBarView) findViewById(R.id.titleBar);

        // A "PushType" extra means the screen was opened from a message. For sales orders (type
        // 1), filterUnaudited makes the first query show only unaudited orders. pushValid decides
        // whether setNoData later shows the "already handled" toast.
        if(getIntent().hasExtra("PushType")) {
            if(SaleType == 1){//销售单
                filterUnaudited = true;
            }
            // In compatibility mode, online orders cannot be shown, so the screen closes. Other
            // types only get a warning that the data may be inaccurate, and the push is marked
            // invalid.
            if(!BusiUtil.isOnlinePattern()){//兼容模式
				if(SaleType == 2){
					AndroidUtil.showToast("当前为兼容模式，无法查看该消息");
					finish();
				}else{
					AndroidUtil.showToast("当前为兼容模式，数据可能不准确");
				}
				pushValid = false;
            }else{
				pushValid = true;
			}


			// This check runs after the mode check and overrides it. Read-only (closed) books
			// always mark the push invalid; otherwise online mode marks it valid.
			if (!LoginActivity.IsCanEditData) {
				alert("当前是已结存账套，无法准确查看消息。","您可以切换至最新账套，并手动前往对应页面查看。"
						,"友情提醒","确认",null,1);
				pushValid = false;
			}else if(BusiUtil.isOnlinePattern()){
				pushValid = true;
			}
        }

		//清除消息提示中心
		EventBus.getDefault().postSticky(new ShowRedDotEvent(
				ShowRedDotEvent.EventType.EVENT_TYPE_HIDE_RED_DOT,"SaleOrderList"));

		// Inflates the filter layout into the sliding menu. menuView must be set here before any
		// filter lookup.
		this.slidingMenu = initSlidingMenu(R.layout.sale_order_list_menu);

		menuView = slidingMenu.getMenu();

		SearchDropDownView dd_branch = (SearchDropDownView)menuView.findViewById(R.id.branch);
		// For product type 1, a user outside the system branch has the branch filter hidden and
		// pinned to their own branch, while a system-branch user gets a visible picker. Every
		// other product type always pins and hides it.
		if (1 == BusiUtil.getProductType()) {
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				dd_branch.setVisibility(View.GONE );
				dd_branch.setText(UserLoginInfo.getInstances().getBranchId(), UserLoginInfo.getInstances().getBranchName());
				((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).showLine(false);
			}else{
				dd_branch.setVisibility(View.VISIBLE );
				((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).showLine(true);
			}
		} else {
			dd_branch.setText(UserLoginInfo.getInstances().getBranchId(), UserLoginInfo.getInstances().getBranchName());
			dd_branch.setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).showLine(false);
		}
		
		// The warehouse filter is shown only when multi-warehouse is enabled for the logged-in
		// user.
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
			menuView.findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse)).showLine(true);
		}
		
		//根据销售类型设置标题
		String searchTitle = "销售订单搜索";
		// Default titles are for sales orders. Product type 51 with SaleType 1 switches to
		// store-order labels, and SaleType 2 switches to online labels. billTypeName feeds the
		// "already converted" alert in onItemLongClick.
		String listTitle = "销售订单历史";

		if(SaleType == 1){//销售单

			if(51 == BusiUtil.getProductType()){
				listTitle = "门店订单历史";
				((TextView) menuView.findViewById(R.id.title)).setText("筛选门店订单");
				searchTitle = "门店订单搜索";
				billTypeName = "门店";
			}

		}else{//线上
			((TextView) menuView.findViewById(R.id.title)).setText("筛选线上订单");
			//线上单不显示开单人
			menuView.findViewById(R.id.create_user).setVisibility(View.GONE);
			searchTitle = "线上订单搜索";
			listTitle = "线上订单历史";
			billTypeName = "线上";
		}

		titleView.setBtnRightSecond(R.drawable.title_filter_btn,new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				// The search field loses focus and the keyboard is hidden before the menu slides
				// in, so the keyboard does not cover the filters.
				VdsAgent.onClick(this, v);
				//清除焦点
				searchKeyView.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchKeyView.getWindowToken(), 0);
				slidingMenu.showMenu();
			}
		},searchTitle);

		// The add button exists only for sales orders (type 1) and only with add permission;
		// product type 51 only changes its label.
		if(BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD) && SaleType == 1) {//销售订单新增

			String addTitle;
			if(BusiUtil.getProductType() == 51){
				addTitle = "网店订单";
			}else{
				addTitle = "新增销售订单";
			}
			
			titleView.setBtnRightFirst(R.drawable.title_add_btn, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);

					// Read-only (closed) books block adding before any request is sent.
					if(LoginActivity.IsCanEditData == false){
						AndroidUtil.showToastMessage(SaleOrderList.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
						return;
					}

					// pendingAddOrder tells handle's set-of-books branch to call getSOBState and
					// open the add screen, instead of only storing the state.
					querySOBState();
					pendingAddOrder = true;//请求新增
				}
			},addTitle);
		}

		titleView.setTitle(listTitle);

		LinearLayout llFinishButton = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		llFinishButton.setOnClickListener(finishClickListener);
		//添加可点击属性
		llFinishButton.setAddStatesFromChildren(true);
		Button btnFinish = (Button)menuView.findViewById(R.id.finish_btn);
		btnFinish.setOnClickListener(finishClickListener);

		searchKeyView = (EditText)findViewById( R.id.search_key);

		if(SaleType == 1){
			searchKeyView.setHint("单据编号、客户名称、商品名称、备注");
		}else{
			searchKeyView.setHint("单据编号、下单人姓名、商品名称、备注");
		}

		//添加状态
		final LinearLayout llSearch = (LinearLayout)findViewById(R.id.ll_search);
		llSearch.setAddStatesFromChildren(true);

		final SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);

		selectRank.setSaleTxt();

		//兼容模式或线上单隐藏部分排序方式
		if(!BusiUtil.isOnlinePattern() || SaleType == 2)
			selectRank.setViewGone(2);

		selectRank.setrank(new SelectRank.Rank() {
			@Override
			public void rankBy() {
				// The sort bar returns four states in a fixed order: sale date, order number,
				// client name, receivable amount. query uses the first non-empty one, so only one
				// sort applies at a time.
				sortStates = selectRank.getstate();
				saleDateSort = sortStates[0];
				saleNoSort = sortStates[1];
				clientNameSort = sortStates[2];
				receAmtSort = sortStates[3];
				reLoad();
			}
		});

		// Tapping the sort-bar area swaps it for the keyword field and opens the keyboard; the
		// iv_rank handler below swaps them back.
		findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				selectRank.setVisibility(View.GONE);
				llSearch.setVisibility(View.VISIBLE);
				searchKeyView.setFocusable(true);
				searchKeyView.setFocusableInTouchMode(true);
				searchKeyView.requestFocus();
				AndroidUtil.showSoftInputFromWindow(SaleOrderList.this);
			}
		});

		findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				selectRank.setVisibility(View.VISIBLE);
				llSearch.setVisibility(View.GONE);
				AndroidUtil.hideSoftInputFromWindow(SaleOrderList.this);
			}
		});
		
		searchKeyView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if(StringUtil.isStringEmpty(searchKeyView.getText().toString())){
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
					searchKey = "";
					queryType = "1";
					reLoad();
				}else{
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

		searchKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers a hardware enter key. isSearching blocks repeated triggers until
				// handle clears it, either on a list result or on any failed reply.
				if(actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_GO){
					if(!isSearching){
						isSearching = true;
						searchKey = searchKeyView.getText().toString();//关键字
						queryType = "1";//查询
						reLoad();
					}
				}
				// Returning false leaves the keyboard's default handling of the action in place.
				return false;
			}
		});
		
		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Only empties the text; the text watcher above does the reload.
				searchKeyView.setText("");
			}
		});

		//扫描搜索条码
		findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Opens the scanner with request code 0; onActivityResult puts the scanned text
				// into the keyword field and reloads.
				Intent mIntent = new Intent(WiseActions.Scan_Action);
				mIntent.putExtra("ScanHint", "请扫描 单据编号");
				mIntent.putExtra("Searchkey", true);
				startActivityForResult(mIntent, 0);
			}
		});

		//重置筛选条件
		menuView.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				clearFilters();
			}
		});
		
		SearchDropDownView write_back_search = (SearchDropDownView)findViewById(R.id.write_back_search);

		// After the view's own toggle, a "0" (closed orders hidden) also clears an audit filter of
		// "3", so the two filters cannot disagree. Choosing audit state "3" in onActivityResult
		// sets this toggle back to "1".
		write_back_search.findViewById(R.id.state_img).setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				((SearchDropDownView)findViewById(R.id.write_back_search)).onClick(v);
				if(((SearchDropDownView)findViewById(R.id.write_back_search)).getText().equals("0") )
				{
					SearchDropDownView dd_audit_state = (SearchDropDownView)menuView.findViewById(R.id.audit_state);
					if(dd_audit_state.getSelectValue().equals("3"))
					{
						dd_audit_state.setText("");
					}
					hasSelectShowClosedButton = false;
				}else
				{
					hasSelectShowClosedButton = true;
				}
			}
		});
		
		write_back_search.setVisibility(View.VISIBLE);

		// Product types other than 0 and 51 relabel the toggle as "show voided orders"; this
		// matches the void wording used in onItemLongClick.
		if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51)
		{
			write_back_search.setLabel("显示已作废订单");
		}
		
		//分支机构版本设置业务员和操作员
		if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch())
		{
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");

			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
		}
		
		if(2 == BusiUtil.getProductType() )
		{
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4");
		}
	}
	
	private void initData(){
		// Page size starts at the minimum; query always requests APPConstants.PageMinSize
		// regardless.
		nowPageSize = APPConstants.PageMinSize;
		saleOrderBusiness = new SaleOrderBusiness(this);
		
		// Calls query directly rather than reLoad, so the date checks are skipped; on first load
		// they are only reached through reLoad anyway.
		query();
		
		hasSelectShowClosedButton = false;

	}
	
	private String searchKey = "";//关键字

	/**
	 * Resets every filter in the menu but does not reload; the new filters take effect when the
	 * user taps finish.
	 */
	private void clearFilters(){


		SearchDropDownView create_startDate = (SearchDropDownView)menuView.findViewById(R.id.createStartDate);
		create_startDate.setText("");
		SearchDropDownView create_endDate = (SearchDropDownView)menuView.findViewById(R.id.createEndDate);
		create_endDate.setText("");
		SearchDropDownView sale_startDate = (SearchDropDownView)menuView.findViewById(R.id.saleStartDate);
		sale_startDate.setText("");
		SearchDropDownView sale_endDate = (SearchDropDownView)menuView.findViewById(R.id.saleEndDate);
		sale_endDate.setText("");
		SearchDropDownView deliver_startDate = (SearchDropDownView)menuView.findViewById(R.id.deliver_startDate);
		deliver_startDate.setText("");
		SearchDropDownView deliver_endDate = (SearchDropDownView)menuView.findViewById(R.id.deliver_endDate);
		deliver_endDate.setText("");
		SearchDropDownView filter_saleuser = (SearchDropDownView)menuView.findViewById(R.id.create_user);
		filter_saleuser.setText("");
		SearchDropDownView filter_relateinfo = (SearchDropDownView)menuView.findViewById(R.id.contacts_search);
		filter_relateinfo.setText("");
		SearchDropDownView filter_operator = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
		filter_operator.setText("");
		SearchDropDownView write_back_search = (SearchDropDownView)menuView.findViewById(R.id.write_back_search);
		// Set to "0" rather than empty, because "0" is the value the write-back toggle treats as
		// closed orders hidden.
		write_back_search.setText("0");
		SearchRemarkEditText remark = (SearchRemarkEditText)menuView.findViewById(R.id.remark);
		remark.setText("");
		SearchDropDownView bill_type = (SearchDropDownView)menuView.findViewById(R.id.bill_type);
		bill_type.setText("");
		SearchDropDownView audit_state = (SearchDropDownView)menuView.findViewById(R.id.audit_state);
		audit_state.setText("");
		//复位分支机构查询条件
		SearchDropDownView dd_branch = (SearchDropDownView)menuView.findViewById(R.id.branch);
		dd_branch.setText("");
		
		SearchDropDownView sdd_warehouse = (SearchDropDownView)menuView.findViewById(R.id.warehouse);
		sdd_warehouse.setText("");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 130 is the add screen started from getSOBState; a result code of 1 reloads the
		// list so the new order shows.
		if(requestCode == 130 && resultCode == 1){
			reLoad();
		}
		
		if (data != null) {
			// Result code 222 is checked before the request code, so any request answered with 222
			// is handled as a scan.
			if (resultCode == 222) // 扫描后返回
			{
				String barcode = data.getStringExtra("Barcode");
				searchKeyView.setText(barcode);
				// Reading searchKey back from the view keeps it equal to what the field shows.
				// queryType is left as it was.
				searchKey = searchKeyView.getText().toString();//关键字
				reLoad();
			} else if (requestCode == 0) {
				if (resultCode == RESULT_OK) {
					String bar = data.getStringExtra("SCAN_RESULT");
					searchKeyView.setText(bar);
					searchKey = searchKeyView.getText().toString();//关键字
					reLoad();
				} 
			} else if(10 == requestCode){
				
				// Picker results, keyed by request code, only fill the matching filter view: 10
				// contact, 4 operator, 5 creator, 3 warehouse, 103 bill type, 107 audit state, 2
				// branch. The list changes only after finish is tapped. The contact branch checks
				// for "Id" but reads "RelateId" and "RelateName".
				if(data.hasExtra("Id"))
				{
					SearchDropDownView dd_relateInfo = (SearchDropDownView)menuView.findViewById(R.id.contacts_search);
					String relateId = data.getStringExtra("RelateId");
					String relateName = data.getStringExtra("RelateName");
					dd_relateInfo.setText(relateId, relateName);
				}
			}else if(4 == requestCode ){
				if(data.hasExtra("Id"))
				{
					SearchDropDownView dd_operatorId = (SearchDropDownView)menuView.findViewById(R.id.operator_user);
					String uId = data.getStringExtra("Id");
					String uName = data.getStringExtra("Name");
					dd_operatorId.setText(uId, uName);
				}
			}else if(5 == requestCode ){
				if(data.hasExtra("Id"))
				{
					SearchDropDownView dd_saleUserId = (SearchDropDownView)menuView.findViewById(R.id.create_user);
					String uId = data.getStringExtra("Id");
					String uName = data.getStringExtra("Name");
					dd_saleUserId.setText(uId, uName);
				}
			}else if(3 == requestCode ){
				if(data.hasExtra("Id"))
				{
					SearchDropDownView dd_warehouseId = (SearchDropDownView)menuView.findViewById(R.id.warehouse);
					String uId = data.getStringExtra("Id");
					String uName = data.getStringExtra("Name");
					dd_warehouseId.setText(uId, uName);
				}
			}
			else if(requestCode == 103 && data != null) {

				if(data.hasExtra("Id")) {
					SearchDropDownView dd_BillType = (SearchDropDownView) menuView.findViewById(R.id.bill_type);
					dd_BillType.setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}
			else if(requestCode == 107 && data != null)
			{
				if(data.hasExtra("Id"))
				{
					// Choosing audit state "3" also turns on the show-closed toggle, mirroring the
					// toggle handler that clears "3" when it is turned off.
					if(data.getStringExtra("Id").equals("3")) //已关闭
					{
						SearchDropDownView dd_close_state = (SearchDropDownView)findViewById(R.id.write_back_search);
						dd_close_state.setText("1");
					}

					SearchDropDownView dd_audit_state = (SearchDropDownView)menuView.findViewById(R.id.audit_state);

					dd_audit_state.setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
				}
			}else if(2 == requestCode ){
				if(data.hasExtra("Id"))
				{
					SearchDropDownView dd_branchId = (SearchDropDownView)menuView.findViewById(R.id.branch);
					String uId = data.getStringExtra("Id");
					String uName = data.getStringExtra("Name");
					dd_branchId.setText(uId, uName);
				}
			}
		}
	}

	@Override
	public int getLayout() {
		return R.layout.sale_list_order;
	}

	private boolean pendingAddOrder = false;
	
	public void getSOBState(BusinessData data) throws JSONException {
		// Stores the set-of-books state first, because isCanDoBusi is consulted right after it.
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if(isCanDoBusi()){

			Intent it = null;

			// && binds tighter than ||, so the multi-warehouse add screen is used only for product
			// type 0 or 51 with multi-warehouse enabled. For example, type 51 with multi-warehouse
			// opens the multi-warehouse screen, while type 1 with multi-warehouse opens the
			// standard one.
			if(BusiUtil.getProductType() != 0
					&& BusiUtil.getProductType() != 51
					|| !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
				it = new Intent("com.obbedor.wise.seller.order.action.saleOrderAdd");
			}
			else
			{
				it = new Intent("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse");
			}

			// Request code 130 makes onActivityResult reload the list when the add screen returns
			// a result of 1.
			startActivityForResult(it, 130);
		}
	}

	/**
	 * Word used in the "already converted" alert; setupViews sets it to the store or online
	 * wording.
	 */
	private String billTypeName = "销售";//提示单据类型名称 for 门店 || 线上

	@Override
	public void query() {
		try {

			String writeBack = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
			String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
			String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
			String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			String saleUserId = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			String operatorId = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();

			SearchRemarkEditText filter_remark = (SearchRemarkEditText)menuView.findViewById(R.id.remark);
			// Single quotes are stripped and whitespace trimmed before the remark is sent.
			String remark = filter_remark.getText().toString().replace("'", "").trim();
			String relateId = ((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).getSelectValue();
			String billType = ((SearchDropDownView)menuView.findViewById(R.id.bill_type)).getSelectValue();
			String auditState = ((SearchDropDownView)menuView.findViewById(R.id.audit_state)).getSelectValue();

			SearchDropDownView dd_branch = (SearchDropDownView)menuView.findViewById(R.id.branch);
			String branchId = dd_branch.getSelectValue();
			
			SearchDropDownView sdd_warehouse = (SearchDropDownView)menuView.findViewById(R.id.warehouse);
			String warehouseId = sdd_warehouse.getSelectValue();

			String rank = "";
			String orderBy = "";//排序字段
			// The first non-empty sort wins. With the defaults, this gives SaleDate with "desc";
			// if all four are empty, both orderBy and rank are sent empty.
			if (StringUtil.isStringNotEmpty(saleDateSort)) {
				orderBy = "SaleDate";
				rank = saleDateSort;
			} else if (StringUtil.isStringNotEmpty(saleNoSort)) {
				orderBy = "SaleNo";
				rank = saleNoSort;
			} else if (StringUtil.isStringNotEmpty(clientNameSort)) {
				orderBy = "ClientName";
				rank = clientNameSort;
			} else if (StringUtil.isStringNotEmpty(receAmtSort)) {
				orderBy = "FAReceAmt";
				rank = receAmtSort;
			}

			// Used once, on push entry: it forces audit state "0" and queryType "2" and writes
			// "未审核" with relate id "0" into the audit filter. Clearing the flag makes later
			// queries read the audit value from that view instead.
			if(filterUnaudited){
				auditState = "0";
				this.queryType = "2";
				//更新筛选框赋值
				((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setText("未审核");
				((SearchDropDownView)menuView.findViewById(R.id.audit_state)).setRelateId("0");
				filterUnaudited = false;
			}

			//产品类型为1且审核状态为1时，传4
			if(1 == BusiUtil.getProductType() && auditState.equals("1")){
				auditState = "4";
			}

			// Trimmed in place, so the stored keyword stays trimmed for later reloads.
			searchKey = searchKey.trim();
			
			String stockTakingId = "0";

			SearchDropDownView dd_deliverStartDate = (SearchDropDownView)menuView.findViewById(R.id.deliver_startDate);
			SearchDropDownView dd_deliverEndDate = (SearchDropDownView)menuView.findViewById(R.id.deliver_endDate);
			String deliverStartDate = dd_deliverStartDate.getText();
			String deliverEndDate = dd_deliverEndDate.getText();

			// curPageIndex comes from the base list, and the page size is always
			// APPConstants.PageMinSize.
			saleOrderBusiness.querySaleOrderList(billType, auditState, relateId, branchId
					, this.queryType, remark, "1",
					writeBack, searchKey.trim(), createStartDate, createEndDate,
					saleStartDate, saleEndDate, saleUserId, operatorId, stockTakingId,
					curPageIndex, APPConstants.PageMinSize,deliverStartDate,deliverEndDate,warehouseId,
					orderBy, rank, SaleType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public void handle(Object message, MessageType messageType) {
		try {
			if (message instanceof BusinessData) {
				BusinessData busiData = (BusinessData) message;

				boolean isSuccess = busiData.getData().getBoolean(BusinessData.RP_IsSuccess);
				if (isSuccess) {
					if("ACT_SaleOrder_QuerySaleOrderList".equals(busiData.getActionName())) {
						// The formatted sale-date key is passed to addData only while sorting by
						// sale date; every other sort passes an empty key.
						if(StringUtil.isStringNotEmpty(saleDateSort)){
							addData(busiData, SaleOrderListDataAdapter.PARAM_StrSaleDate);
						}else{
							addData(busiData, "");
						}

						//父容器获取焦点，避免键盘自动弹出
						findViewById(R.id.request_focus).requestFocus();

						// A search run from the filter menu closes the menu once its results
						// arrive.
						if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();
						}
						isSearching = false;
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
						// Only a reply to the add button's request opens the add screen; the flag
						// is cleared so a later state reply only updates state.
						if(pendingAddOrder){
							getSOBState(busiData);
							pendingAddOrder = false;
						}else{
							state = busiData.getData().getInt(BusinessData.PARAM_DATA);
						}
					}else if("ACT_SaleOrder_WriteBackSaleOrder".equals(busiData.getActionName())){
						AndroidUtil.showToastMessage(SaleOrderList.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						// Reloads so the closed or voided order shows its new state.
						reLoad();
					}
				} else {
					// Clearing both flags lets a later add or search start again after a failure.
					pendingAddOrder = false;
					isSearching = false;
					// Only a timed-out list query offers a retry, which shows the list view and
					// calls onRefresh; every other failure shows the server message in a dialog.
					if("ACT_SaleOrder_QuerySaleOrderList".equals(busiData.getActionName()) && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip) ,"确定", "取消", new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int whichButton) {
								VdsAgent.onClick(this, dialog, whichButton);
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int whichButton) {
								VdsAgent.onClick(this, dialog, whichButton);
							}
						});
					}else{
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		}  catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// A new adapter over the shared listData each time it is requested.
		return new SaleOrderListDataAdapter(SaleOrderList.this, listData);
	}

	@Override
	public void initListItemKey() {
		// Field keys for list rows; SaleId, SaleNo, WriteBack and BillState are read back by the
		// click and long-press handlers.
		listItemKey.add(SaleOrderListDataAdapter.PARAM_SaleNo);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_SaleId);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_ClientName);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_ClientLink);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_ClientId);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrDiscountAmt);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrDiscountRate);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrSaleDate);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_SaleDate);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrCreateDate);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrReceAmt);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_SaleUserName);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrSaleAmt);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_WriteBack);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_BillState);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_StrProductName);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_FAReceAmt);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_AuditState);
		listItemKey.add(SaleOrderListDataAdapter.PARAM_NoTurnCount);
		listItemKey.add(SaleModifyDataAdapter.PARAM_IsDecimal);
		listItemKey.add(BusinessData.PARAM_UserName);
		listItemKey.add(BusinessData.PARAM_CreateDate);
		listItemKey.add(SaleModifyDataAdapter.PARAM_BusiUserId);
		listItemKey.add(SaleModifyDataAdapter.PARAM_CreateUserId);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// Taps during a refresh are ignored.
		if(getIsRefreshing())
			return;
		
		// The position check skips rows beyond listData, and rows without a SaleId are not opened.
		if (position < listData.size() && listData.get(position).containsKey(SaleOrderListDataAdapter.PARAM_SaleId)) {
			Object orderId = listData.get(position).get(SaleOrderListDataAdapter.PARAM_SaleId);

			Intent intent = new Intent();
			intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
			intent.setClass(SaleOrderList.this,SaleOrderDetail.class);
			
			// Only online orders pass SaleType, so the detail screen gets 2 for them and no extra
			// otherwise.
			if(SaleType == 2)
				intent.putExtra("SaleType", 2);
			
			intent.putExtra("SaleId", orderId.toString());
			intent.putExtra("WriteBack", listData.get(position).get(SaleOrderListDataAdapter.PARAM_WriteBack).toString());
			intent.putExtra("SaleNo", listData.get(position).get(SaleOrderListDataAdapter.PARAM_SaleNo).toString());

			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Decides between close and void, labelled "作废" for product types other than 0 and 51 and
		// "关闭" for those two. Permission is checked first, then whether business is allowed, then
		// the row state. Every path returns true, which consumes the press, except the
		// read-only-books toast, which returns false.
		final SaleOrderList me = this;

		if(!getIsRefreshing() && position < listData.size()){

			String actionName = BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51 ? "作废" : "关闭";

			final Map<String, Object> item = listData.get(position);

			// Needs both the write-back permission and the permission to close another user's
			// bill, judged from the row's creator and business user ids.
			if(!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPermForCloseOrder(BusiUtil.getValueFromMap(item,"CreateUserId"),BusiUtil.getValueFromMap(item,"BusiUserId")))
			{
				AndroidUtil.showToastMessage(me, "您没有" + actionName + "该单据的权限", Toast.LENGTH_SHORT);
				return true;
			}

			if(!isCanDoBusi()){
				return true;
			}

			// && binds tighter than ||. For product types 0 and 51, a row goes on only when
			// WriteBack is not "1" and BillState is not "2"; any other row gets "already closed".
			// Other product types always go on to the checks inside.
			if(!item.get(SaleOrderListDataAdapter.PARAM_WriteBack).toString().equals("1")
					&& !item.get(SaleOrderListDataAdapter.PARAM_BillState).toString().equals("2")
					|| BusiUtil.getProductType() != 0
					&& BusiUtil.getProductType() != 51){
				// Example: product type 2 with WriteBack "1" stops here as already voided.
				if(item.get(SaleOrderListDataAdapter.PARAM_WriteBack).toString().equals("1")
						&& BusiUtil.getProductType() != 0
						&& BusiUtil.getProductType() != 51){
					//已经作废
					AndroidUtil.showToastMessage(me, "当前单据已经作废", Toast.LENGTH_LONG);
					return true;
				}else if(!LoginActivity.IsCanEditData){
					AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					return false;
				} else if (item.get(SaleOrderListDataAdapter.PARAM_BillState).toString().equals("1")
						&& (BusiUtil.getProductType() == 0
						|| BusiUtil.getProductType() == 51)) {

					//"关闭" 订单操作
					confirm("当前订单存在未转销售的数量，确认要关闭订单吗？", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int whichButton) {
							VdsAgent.onClick(this, dialog, whichButton);
							try {
								String orderId = String.valueOf(item.get(SaleOrderListDataAdapter.PARAM_SaleId));
								saleOrderBusiness.writeBackSaleOrder(orderId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				}else if(!item.get(SaleOrderListDataAdapter.PARAM_BillState).toString().equals("0") &&
						BusiUtil.getProductType() != 0 &&
						BusiUtil.getProductType() != 51){
					//已经转销售
					alert("该" + billTypeName + "订单已转销售，作废销售单后才允许作废该" + billTypeName + "订单");
					return true;
				}else if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51){

					//"作废"订单操作
					confirm("确认作废这条单据么？", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int whichButton) {
							VdsAgent.onClick(this, dialog, whichButton);
							try {
								String orderId = String.valueOf(item.get(SaleOrderListDataAdapter.PARAM_SaleId));
								saleOrderBusiness.writeBackSaleOrder(orderId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}else{

					//"关闭" 订单操作
					confirm("确认关闭这条单据么？", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int whichButton) {
							VdsAgent.onClick(this, dialog, whichButton);
							try {
								String orderId = String.valueOf(item.get(SaleOrderListDataAdapter.PARAM_SaleId));
								saleOrderBusiness.writeBackSaleOrder(orderId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}else{
				//已经关闭
				AndroidUtil.showToastMessage(me, "当前单据已经关闭", Toast.LENGTH_LONG);
				return true;
			}
		}

		return true;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes an open filter menu instead of leaving the screen.
	    boolean ret = true;
	    if((keyCode == KeyEvent.KEYCODE_BACK) 
	            && (slidingMenu != null) && slidingMenu.isMenuShowing()) {
	        ret = true;
			slidingMenu.toggle();
	    } else {
	        ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
    }

	private boolean filterUnaudited = false;//是否过滤未审核单据
	private boolean pushValid = false;//消息是否有效

	@Override
	public void setNoData(boolean isNoData){
		if(isNoData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
			if(pushValid){
				AndroidUtil.showToast("您来晚一步，消息已被处理过了");
				pushValid = false;
			}
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

    @Override
    protected void onResume() {
        // Restores the static type before super.onResume, since another instance of this screen
        // may have changed it in the meantime.
        SaleType = ownSaleType;
        super.onResume();
        // The accelerometer listener is registered while the screen is visible and removed in
        // onStop, so shakes open help only for the visible screen.
        if (sensorManager != null) {
            // 注册加速度传感器监听器
            sensorManager.registerListener(sensorEventListener, sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Refreshes the offline indicator each time the screen returns.
        initOfflineView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            // 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }
    
    /**
     * Called from msgHandler on a shake; opens the help page for the sale order list module.
     */
    public void shakeAction(){
        Intent it = new Intent();
        it.setClass(baseContext, HelpPageActivity.class);
        it.putExtra("ModuleId",HelpCenterModuleIdConstant.SaleOrder_List);
        startActivity(it);
    }
}
