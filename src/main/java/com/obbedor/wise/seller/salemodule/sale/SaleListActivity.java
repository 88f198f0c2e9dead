/*
 * Shows a paged, filterable list of sales bills in one of two modes: the normal sales history, or,
 * when the intent's classType is "returnedSale_selectBuy", a picker for choosing the sale that
 * goods are returned against. query() collects the filters from the sliding menu, the search box,
 * scan results and the sort bar, then sends them through SaleAndStorageBusiness. Each async reply
 * returns through handle(), which switches on the action name to fill the list, show totals,
 * refresh pay states, or continue the write-off, close-order and return flows. Click handlers and
 * handle() share fields such as queryType, searchKey, closingBillId, waitingSobState and the
 * one-shot needSend and fromPush flags, so a request is tied to its reply only through these
 * fields. A shake reported by the sensor listener opens the help page.
 */
package com.obbedor.wise.seller.salemodule.sale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.goods.select.list.frombill.SelectBillProductActivity;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillListUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.event.ShowRedDotEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售单 列表
 */
public class SaleListActivity extends BaseListActivity implements AsyncImageLoader.ImageCallback{ 
	/**
	 * Sends the list query, SOB state, remove, close, write-back, real-time IO and return-all
	 * requests. Their replies come back into handle() by action name.
	 */
	SaleAndStorageBusiness saleBusiness = null;//对应的接口请求对象
	CommonBusiness mCommonBusiness = null;
	/**
	 * Stays null when the extra is absent. Every test is written as
	 * "returnedSale_selectBuy".equals(classType), so a missing extra simply means the normal
	 * history mode.
	 */
	String classType = "";//退货选择销售单时会传过来的类型；
	String saleBarCode = "";
	/**
	 * Static, so it is visible outside this instance. It is refreshed from the menu's
	 * show_sale_count filter when the first page of each reload arrives, and "1" means the
	 * item-count row is shown.
	 */
	public static String showSaleCount = "0";//是否显示销售商品件数
	/**
	 * Raw rows of the most recent list reply. It is replaced on every page, so queryPayStates only
	 * checks the page that just arrived.
	 */
	JSONArray salesData = new JSONArray();//销售单数据
	
	public final static int PHOTORESOULT = 13;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * The sensor listener built in onCreate posts what == 10 for a shake. The help page opens only
     * when BaseActivity.IsOpenHelpPage is false, so a second shake while help is open does
     * nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
            	if(!BaseActivity.IsOpenHelpPage)
            		shakeAction();
            }
        }
    };
	/**
	 * Compresses to JPEG at quality 70 and encodes with Base64.DEFAULT, whose output is wrapped
	 * with line breaks. Callers that need a single-line string must use other flags.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap){
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    } 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener is created here but only registered with the accelerometer in onResume and
		// unregistered in onStop, so shakes are reported only while the screen is in front.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		
		// The extras must be read before initView(), because initView decides titles, buttons and
		// filter visibility from classType and copies saleBarCode into the search box.
		classType = getIntent().getStringExtra("classType");
		saleBarCode = getIntent().getStringExtra("SaleBarCode");
		needSend = getIntent().getBooleanExtra("needSend", false);
		
		initView();
		
		// In picker mode a barcode passed in by the caller is already in searchKey after initView,
		// so the list is queried at once for that bill.
		if("returnedSale_selectBuy".equals(classType) && StringUtil.isStringNotEmpty(saleBarCode)){
			query();
		}
		
		// The item-count filter is hidden in picker mode, and the creator and operator pickers are
		// left unrestricted there.
		if("returnedSale_selectBuy".equals(classType)){
			//退货选择销售单时，不显示销售商品件数
			menuView.findViewById(R.id.show_sale_count).setVisibility(View.GONE);
		}else{
			// Product type 1 with a non-head-office login sets select type "1" on the creator and
			// operator pickers and a query-create-user flag on the creator picker, limiting both
			// to the user's own store.
			if(BusiUtil.getProductType()==1 && !UserLoginInfo.getInstances().getIsSysBranch()){
				//如果是商贸版且非总店操作员，只能查询自己所在门店的销售单
				((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
				((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
			}
		}
		
		
		// Product type 2 switches the operator picker to view type "4", so operators are chosen
		// from store staff.
		if(BusiUtil.getProductType()==2){
			//如果是批发版,则操作人选择门店员工
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4");
		}
	}
	
	/**
	 * Holds the four values read from SelectRank, in the order sale date, bill number, client
	 * name, receivable. The lambda in initView copies them into the four sort fields below.
	 */
	private String[] rankStates;
	/**
	 * Defaults to "desc", so the first load sorts by sale date, newest first. query() uses only
	 * the first non-empty of the four sort fields.
	 */
	private String sortDate = "desc";//日期排序状态
	private String sortSaleNo;//单号排序状态
	private String sortClientName;//客户排序状态
	private String sortReceAmt;//应收款排序状态

	/**
	 * Checks the creation, sale and delivery date ranges before reloading. Strings in the same
	 * fixed-width date format compare in date order, so a start later than its end gives a
	 * positive compareTo and stops the reload. Equal dates pass.
	 */
	@Override
	public void reLoad(){
		// Cleared so the next first-page reply recomputes the totals line, even if the reload is
		// then rejected below.
		summaryLoaded = false;
		
		 String createStartDate =((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		 String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		 if(StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate)){
			 if(createStartDate.compareTo(createEndDate)>=1){
				 // isSearching is reset on rejection; otherwise the search box's editor action
				 // would ignore every later search.
				 isSearching = false;
				 alert(getString(R.string.create_date_tip));
				 return;
			 }
		 }
		 
		 String saleDateFrom = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		 String saleDateTo = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		 if(StringUtil.isStringNotEmpty(saleDateFrom) && StringUtil.isStringNotEmpty(saleDateTo)){
			 if(saleDateFrom.compareTo(saleDateTo)>=1){
				 isSearching = false;
				 alert(getString(R.string.busi_date_tip));
				 return;
			 }
		 }
		 
		 String deliverFrom = ((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).getText();
		 String deliverTo = ((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).getText();
		 if(StringUtil.isStringNotEmpty(deliverFrom) && StringUtil.isStringNotEmpty(deliverTo)){
			 if(deliverFrom.compareTo(deliverTo)>=1){
				 isSearching = false;
				 alert(getString(R.string.delivery_date_tip));
				 return;
			 }
		 }
		 
		super.reLoad();
	}
	
	
	private SalePayBusiness payBusiness = null;
	/**
	 * Builds the filter menu first, because almost every step below looks views up through
	 * menuView.
	 */
	private void initView(){
		// Matches the APPConstants.PageMinSize that query() passes as the page size.
		nowPageSize = APPConstants.PageMinSize;
		slidingMenu = initSlidingMenu(R.layout.sale_list_menu); 
		menuView = slidingMenu.getMenu();//筛选菜单;
		
		//权限检查
		if(!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_VIEW))
		{
			// finish() only marks the activity to close, so the rest of initView still runs after
			// this toast.
			AndroidUtil.showToastMessage(SaleListActivity.this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}else{
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				//非总店 仓库重置
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
			}
		}
		
		// Entry from a push message. PushType "3" with BaseActivity.IsOpenIO == 1 forwards to the
		// outbound list with the push's StartDate and finishes. The code below still runs, so
		// fromPush is set in that case too.
		if(getIntent().hasExtra("PushType")){//来自推送，进入至销售单列表
			if(getIntent().getStringExtra("PushType").equals("3") && BaseActivity.IsOpenIO==1){
				//销售单出库请求 开启即时进销存才能收到此推送
				Intent intent = new Intent();
				intent.putExtra("PushType", "3");
				intent.putExtra("StartDate", BusiUtil.getValueFromIntent(getIntent(), "StartDate"));
				intent.setAction(WiseActions.IOOutList_Action);
				startActivity(intent);
				finish();
			}
			// Makes the next query() use the push StartDate as both ends of the delivery date
			// range, once.
			fromPush = true;

			if(!BusiUtil.isOnlinePattern()){
				AndroidUtil.showToast(getResources().getString(R.string.not_online_data_tip));
				isOnlineMode = false;
			}else{
				isOnlineMode = true;
			}
			
			//点击系统消息-订单增加-切换账套
			boolean LoginCanEdit = LoginActivity.IsCanEditData;
			// This second check assigns isOnlineMode again, so the edit permission from login
			// decides its final value.
			if(!LoginCanEdit)
			{
				alert(getResources().getString(R.string.not_online_data_tip1), getString(R.string.change_new_sob),"友情提醒", "确认", null, 1);
				isOnlineMode = false;
			}else{
				isOnlineMode = true;
			}
		}
		
		// Posted as sticky, so a subscriber that registers after this point still receives the
		// hide-red-dot event for this screen.
		EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_HIDE_RED_DOT, "SaleListActivity"));
		
		// Product type 1 shows the branch filter only to head-office users. Types 0 and 51 always
		// hide it. Every other type also hides the warehouse and print-state filters.
		if(BusiUtil.getProductType()==1){//如果是商贸版的话显示所属门店
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				//非总店 仓库重置
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
			}else{
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else if(BusiUtil.getProductType()==0 || BusiUtil.getProductType() == 51){
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).showLine(false);
		}else{//其他版本不显示所属门店、仓库和打印状态
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).showLine(false);
			menuView.findViewById(R.id.print_state).setVisibility(View.GONE);
		}
		
		// The image-remark filter is hidden for product type 2 and whenever the app is not in
		// online mode.
		if(BusiUtil.getProductType()==2||!BusiUtil.isOnlinePattern()){//批发版和离线模式不显示单据图片备注
			menuView.findViewById(R.id.sddv_image_remark).setVisibility(View.GONE);
		}
		
		final TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		
		
		mCommonBusiness = new CommonBusiness(this);
		
		saleBusiness = new SaleAndStorageBusiness(this);
		payBusiness = new SalePayBusiness(this);
		
		// Clears focus and hides the keyboard before opening the menu, so the keyboard does not
		// stay over the filter panel.
		titleBarView.setBtnRightSecond(R.drawable.title_filter_btn,new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				et_key.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
				slidingMenu.showMenu();
			}
		},"销售搜索");
		// The add button exists only in history mode and with add permission.
		if(!"returnedSale_selectBuy".equals(classType)){
			//权限检查
		    if(BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD))
		    {
		    	titleBarView.setBtnRightFirst(R.drawable.title_add_btn,new View.OnClickListener() { 
					@Override 
					public void onClick(View arg0) {
						if(!BusiUtil.getBusiCanExcu()) return;
						if(!LoginActivity.IsCanEditData)
						{
							AndroidUtil.showToastMessage(SaleListActivity.this, getResources().getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
							return;
						}
						else
						{
							// The SOB state reply comes back through handle(). waitingSobState
							// tells it that this reply belongs to the add click and should open
							// the add screen via getSOBState.
							querySOBState();
							waitingSobState = true;
						}
					}
				},"新增销售");
		    	
		    }
			titleBarView.setTitle("销售历史");
			((TextView)findViewById(R.id.totalAmt)).setVisibility(View.VISIBLE);
		}
		else
		{
			titleBarView.setTitle("选择销售单");
			((TextView)findViewById(R.id.totalAmt)).setVisibility(View.GONE);
		}
		
		// Both the finish row and its button use btnClickListener, which switches to filter query
		// type "2" and reloads.
		LinearLayout layout = (LinearLayout)menuView.findViewById(R.id.ll_finish_btn);
		layout.setOnClickListener(btnClickListener);
		// Lets the row show the pressed state of its child button.
		layout.setAddStatesFromChildren(true);
		((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(btnClickListener);

		//搜索
		LinearLayout ll_search = (LinearLayout)findViewById(R.id.ll_search);
		ll_search.setAddStatesFromChildren(true);
		
		//排序按钮
		final SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);
		
		//非在线模式隐藏应收款排序
		if(!BusiUtil.isOnlinePattern()){
			// Position 2 is the receivable sort, which is hidden offline; sortReceAmt then stays
			// null and is never chosen.
			selectRank.setViewGone(2);
		}
		selectRank.setSaleTxt();
		// Any sort change copies all four states and reloads. Since query() picks the first
		// non-empty field, an earlier field that stays non-empty hides a later one.
		selectRank.setrank(() -> {
			rankStates = selectRank.getstate();
			sortDate = rankStates[0];
			sortSaleNo = rankStates[1];
			sortClientName = rankStates[2];
			sortReceAmt = rankStates[3];
			reLoad();
		});
		
		// Tapping the search area swaps the sort bar for the search box and opens the keyboard on
		// it.
		findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectRank.setVisibility(View.GONE);
				ll_search.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
                et_key.setFocusableInTouchMode(true);
                et_key.requestFocus();
                AndroidUtil.showSoftInputFromWindow(SaleListActivity.this);
			}
		});
		
		// Swaps back to the sort bar. The red marker shows whether a search key is still in
		// effect.
		findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectRank.setVisibility(View.VISIBLE);
				ll_search.setVisibility(View.GONE);
				if(StringUtil.isStringEmpty(et_key.getText().toString()))
					selectRank.showSearchRed(false);
				else
					selectRank.showSearchRed(true);
				AndroidUtil.hideSoftInputFromWindow(SaleListActivity.this);
			}
		});
		
		et_key = (EditText)findViewById(R.id.search_key);
		// Typing alone never queries. Only when the box becomes empty, including through the clear
		// button, does the list reload with no key and query type "1".
		et_key.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,   
                    int before, int count) {
				if(StringUtil.isStringEmpty(et_key.getText().toString())){
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
					searchKey = "";
					queryType = "1";
					reLoad();
				}
				else{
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
		
		// Search, Go and Enter (IME_NULL) start a search unless one is already running.
		// isSearching is cleared in handle() on both success and failure. Returning false keeps
		// the default editor handling.
		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
                if(actionId ==EditorInfo.IME_ACTION_SEARCH ||
                     actionId ==EditorInfo.IME_NULL ||
                     actionId ==EditorInfo.IME_ACTION_GO){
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
			public void onClick(View view) {
				et_key.setText("");
			}
		});
		
		findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request code 0 marks the system scanner path in onActivityResult. A custom
				// scanner instead returns result code 222.
				Intent barIntent = new Intent(WiseActions.Scan_Action);
				barIntent.putExtra("ScanHint", "请扫描 单据编号");
				barIntent.putExtra("Searchkey", true);
				startActivityForResult(barIntent,0);
			}
		});
		
		// A barcode passed in by the caller is shown and used as the key, and the scan button
		// gives way to the search button.
		et_key.setText(saleBarCode);
		if(StringUtil.isStringNotEmpty(saleBarCode)){
			searchKey = et_key.getText().toString();
			
			findViewById(R.id.btn_bar).setVisibility(View.GONE);
			findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
		}
		
		// Resets every filter without reloading. The write-back and item-count filters go back to
		// "0" rather than empty, and the warehouse picker's branch id is cleared as well.
		menuView.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId("");//清除仓库缓存
				((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
				((SearchDropDownView)menuView.findViewById(R.id.show_sale_count)).setText("0");
				((SearchDropDownView)menuView.findViewById(R.id.io_state)).setText("");
				((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.bill_type)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.print_state)).setText("");
				((SearchDropDownView)menuView.findViewById(R.id.sddv_image_remark)).setText("");
			}
		});
		
		final SearchDropDownView writeBackSearchView = (SearchDropDownView)findViewById(R.id.write_back_search);
		// In picker mode the IO-state and write-back filters are hidden. Otherwise the real-time
		// IO config is fetched, and its reply may hide the IO-state filter again.
		if("returnedSale_selectBuy".equals(classType)){
			menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
			writeBackSearchView.setVisibility(View.GONE);
		}else{
			menuView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
			writeBackSearchView.setVisibility(View.VISIBLE);
			loadRealTimeIoConfig();
		}
		
	}
	
	/**查询是否开启即时进销存*/
	private void loadRealTimeIoConfig(){
		// The reply arrives in handle() as "ACT_RealTime_IO". A failure there is silent.
		saleBusiness.queryRealTimeIO();
	}
	
	public EditText et_key;//搜索
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// "2" marks a filter-menu query, unlike "1" for search-box queries.
			queryType = "2";
			reLoad();
		}
	};
	
	@SuppressWarnings("deprecation") 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// The upload helper sees every result first, then the request and result codes below route
		// picker results into filter fields.
		uploadImageUtil.onActivityResult(requestCode,resultCode,data);

		if(data!=null)
		{
			// Result code 222 from the custom scanner is handled whatever the request code was.
			if(resultCode==222)
			{//自定义扫码
				String fromBar = data.getStringExtra("Barcode");
				et_key.setText(fromBar);
				searchKey = et_key.getText().toString();
				reLoad();
			}else if(requestCode==0){//系统扫码
				// The system scanner's text is used only when the scan succeeded.
				if (resultCode == RESULT_OK) {//先判断返回码是否可用
		           String contents = data.getStringExtra("SCAN_RESULT");
		           et_key.setText(contents);
					searchKey = et_key.getText().toString();
					reLoad();
		        }
			}else if(10==requestCode){//联系人
				//RelateId,RelateName
				if(data.hasExtra("RelateId"))
					((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
			}
			else if(2==requestCode){//所属门店
				if(data.hasExtra("Id"))
				((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}
			else if(3==requestCode){//仓库选择
				if(data.hasExtra("Id"))
				((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}
			else if(4==requestCode){//操作人
				if(data.hasExtra("Id"))
				((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}
			else if(5==requestCode){//制单人
				if(data.hasExtra("Id"))
				((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}else if(requestCode==102){
				if(data.hasExtra("Id"))
				((SearchDropDownView)menuView.findViewById(R.id.io_state)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}else if(requestCode==103){
				if(data.hasExtra("Id"))
				((SearchDropDownView)menuView.findViewById(R.id.bill_type)).setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
			}else if(requestCode==48){
				//打印状态
				((SearchDropDownView)menuView.findViewById(R.id.print_state)).setText(data.getStringExtra("Type"),data.getStringExtra("TypeStr"));
			} else if(requestCode == 50){
				//备注图片类型
				if(data.hasExtra("Type")){
					((SearchDropDownView)menuView.findViewById(R.id.sddv_image_remark)).setText(data.getStringExtra("Type"),data.getStringExtra("TypeStr"));
				}
			}
				
		}
	}
	
	
	@Override
	public int getLayout() {
		return R.layout.sale_list;
	}
	
	private boolean waitingSobState = false;
	/**
	 * Stores the returned state in the inherited field first, because canChangeStore() decides
	 * from it whether the add screen may open.
	 */
	public void getSOBState(BusinessData busiData)
			throws JSONException {
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
		if(canChangeStore())
		{
			Intent intent = new Intent();   
			intent.setAction(WiseActions.SaleAdd_Action);
			intent.putExtra("isFromList", true);
			startActivity(intent);
		}
	}
	@Override
	public void query() {
		 try {
			 // The page-entry time is sent with the visit record when page 1 arrives in handle().
			 inPageTime = DateUtil.formatDateTime(new Date());
			
			 String getback=((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
			 
			 String createStartDate =((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
			 String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
			 String saleDateFrom = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			 String saleDateTo = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			 
			 String createUserCode = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			 String operatorUserCode = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
			 String warehouseId = ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).getSelectValue();
			 // Single quotes are removed and the remark is trimmed before it is sent.
			 String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().replace("'","").trim();
			 String branchCode = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
			 String clientId = ((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).getSelectValue();
			 String statusStr = ((SearchDropDownView)menuView.findViewById(R.id.io_state)).getSelectValue();
			 String billType = ((SearchDropDownView)menuView.findViewById(R.id.bill_type)).getSelectValue();
			 String printState = ((SearchDropDownView)menuView.findViewById(R.id.print_state)).getSelectValue();
			 String remarkImage = ((SearchDropDownView)menuView.findViewById(R.id.sddv_image_remark)).getSelectValue();
			 String deliverFrom = ((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).getText();
			 String deliverTo = ((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).getText();
			 // One-shot entry from the pending-delivery reminder: both delivery dates become today
			 // as yyyy-MM-dd and are written back into the menu, so later reloads keep the same
			 // filter after the flag is cleared.
			 if(needSend){
				//如果是从提醒进入待发货销售单列表，则把送货日期选择为今天
				queryType = "2";
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String today = dateFormat.format(new Date());//得到当前日期
				deliverFrom = today;
				deliverTo = today;
				((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).setText(today);
				((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).setText(today);
				needSend = false;
			 }
			 // One-shot entry from a push: the push StartDate becomes both delivery dates and is
			 // shown in the menu.
			 if(fromPush)
			 {
				 deliverFrom = BusiUtil.getValueFromIntent(getIntent(), "StartDate");
				 deliverTo = deliverFrom;
				 queryType = "2";
				 ((SearchDropDownView)menuView.findViewById(R.id.deliverStartDate)).setText(deliverFrom);
				 ((SearchDropDownView)menuView.findViewById(R.id.deliverEndDate)).setText(deliverTo);
				 fromPush = false;
			 }
			 
			 //排序
			 String sortField="";
			 String sortType="";
			 if(StringUtil.isStringNotEmpty(sortDate)){
				 sortField="SaleDate";
				 sortType=sortDate;
			 }else if(StringUtil.isStringNotEmpty(sortSaleNo)){
				 sortField="SaleNo";
				 sortType=sortSaleNo;
			 }else if(StringUtil.isStringNotEmpty(sortClientName)){
				 sortField="ClientName";
				 sortType=sortClientName;
			 }else if(StringUtil.isStringNotEmpty(sortReceAmt)){
				 sortField="FAReceAmt";
				 sortType=sortReceAmt;
			 }
			 
			// Picker mode and history mode differ only in the second, ninth and nineteenth
			// arguments: "1", "1", "0" against "", "0", "". Every other filter, the page index and
			// the page size are the same.
			if("returnedSale_selectBuy".equals(classType))
			{
				saleBusiness.querySales(printState,"1",billType,statusStr,clientId,branchCode,queryType,remark,"1",getback,warehouseId,searchKey.trim(),createStartDate,createEndDate,saleDateFrom,saleDateTo,createUserCode,
						operatorUserCode,"0",curPageIndex,APPConstants.PageMinSize,deliverFrom,deliverTo,sortField,sortType,remarkImage);
			}
			else
			{
				saleBusiness.querySales(printState,"",billType,statusStr,clientId,branchCode,queryType,remark,"0",getback,warehouseId,searchKey.trim(),createStartDate,createEndDate,saleDateFrom,saleDateTo,createUserCode,
						operatorUserCode,"",curPageIndex,APPConstants.PageMinSize,deliverFrom,deliverTo,sortField,sortType,remarkImage);
			}
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}
	
	/**
	 * Asks the payment service once per row that is not cash (AccountType 0), not written off
	 * (WriteBack "0") and not already paid (PayOrderStatus 1, 8 or 9). Rows without AccountType
	 * are skipped. Each reply updates the matching list row in handle().
	 */
	private void queryPayStates(){
		try {
			int listCount = salesData.length();
			for(int i=0;i<listCount;i++)
			{
				JSONObject saleObj = salesData.getJSONObject(i);

				if(!saleObj.has("AccountType"))
					continue;
				
				if(StringUtil.StringToInt(saleObj.getString("AccountType").toString())==0)
					continue;//现结类型不需查询是否已付款
				
				if(!"0".equals(saleObj.getString("WriteBack").toString()))
					continue;//非核销
				
				// getString throws when PayOrderStatus is missing. The catch then ends the whole
				// loop, so later rows of the page are not checked.
				if("1".equals(saleObj.getString("PayOrderStatus").toString()) || "8".equals(saleObj.getString("PayOrderStatus").toString())
						|| "9".equals(saleObj.getString("PayOrderStatus").toString()))
					continue;//已付款
				
				payBusiness.queryBillStateByBillId(JoyinWiseApplication.sale_pay_url, saleObj.getString("SaleId").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Any message runs the pay-state check. handle() posts one 500 ms after each list reply.
	 */
	private Handler refreshHandler = new Handler() {  
        @Override  
        public void dispatchMessage(Message msg) {  
        	queryPayStates();
        }
	};

	private View menuView=null;
	private boolean summaryLoaded = false;

	/**是否从待发货管理列表过来*/
	private boolean needSend = false;
	/**是否从推送消息列表过来*/
	private boolean fromPush = false;
	@Override
	public void handle(Object obj, MessageType msgType)
	{
		BusinessData busiData;
		try {
			if(obj instanceof BusinessData)
			{
				busiData = (BusinessData)obj;
				
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					// Only the list reply when sorting by date passes "StrSaleDate" to addData.
					// Other sorts pass an empty key.
					if("SaleAndStorageBusiness.ACT_Sale_QuerySales".equals(busiData.getActionName()))
					{
						if(StringUtil.isStringNotEmpty(sortDate)){
							addData(busiData, "StrSaleDate");
						}else{
							addData(busiData, "");
						}
						//汇总数据
						JSONArray json = busiData.getData().getJSONArray("Data");
						// Totals come only from the first reply after a reload, read from TotalAmt
						// and TotalProductCount of the first row. Later pages do not change them,
						// and an empty reply shows zero.
						if(!summaryLoaded)
						{
							showSaleCount = ((SearchDropDownView)menuView.findViewById(R.id.show_sale_count)).getText();
							if(json.length()>0)
							{
								((TextView)findViewById(R.id.totalAmt)).setText("合计：" + StringUtil.parseMoneySplitView(BusiUtil.getValue(json.getJSONObject(0), "TotalAmt"),MoneyDecimalDigits));
								
								if("1".equals(showSaleCount)){//是否显示销售商品件数
									((TextView)findViewById(R.id.saleProduct)).setText("共"+StringUtil.parseCountToStr(BusiUtil.getValue(json.getJSONObject(0), "TotalProductCount"))+"件");
									findViewById(R.id.ll_sale_count).setVisibility(View.VISIBLE);
								}else{
									findViewById(R.id.ll_sale_count).setVisibility(View.GONE);
								}
							}
							else{ 
								((TextView)findViewById(R.id.totalAmt)).setText("合计：" + StringUtil.parseMoneySplitView("0",MoneyDecimalDigits));
								if("1".equals(showSaleCount)){
									((TextView)findViewById(R.id.saleProduct)).setText("共0件");
									findViewById(R.id.ll_sale_count).setVisibility(View.VISIBLE);
								}else{
									findViewById(R.id.ll_sale_count).setVisibility(View.GONE);
								}
							}
							summaryLoaded = true;
						}

						// Moving focus to a neutral view keeps the search box from holding focus
						// and the keyboard after results arrive.
						findViewById(R.id.request_focus).requestFocus();//获取焦点
						if(slidingMenu.isMenuShowing()){
							slidingMenu.toggle();// 关闭
						}
						
						// Clearing isSearching here lets the search box start another search.
						this.isSearching = false;

						salesData = json;
						refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(1), 500);

						// The visit record for module 1011 is saved only for page 1, so paging
						// further down does not record extra visits.
						if(1 == curPageIndex){//记录页面访问数据
							mCommonBusiness.saveBuriedPointRecord(1011,inPageTime,DateUtil.formatDateTime(new Date()), BusiUtil.getOperateDescByModuleId(1011));
						}
					} else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName()))
					{
						// When the reply follows the add click, the add screen may open. Otherwise
						// only the state is stored.
						if(waitingSobState)
						{
							getSOBState(busiData);
							waitingSobState = false;
						}
						else
							state = busiData.getData().getInt(BusinessData.PARAM_DATA);
					}
					else if("SaleAndStorageBusiness.ACT_Sale_removeSale".equals(busiData.getActionName()))
					{
						AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}
					else if(SalePayBusiness.ACT_CloseOrder.equals(busiData.getActionName()))
					{
						// This runs after the payment-side order is closed. The sale itself is
						// then closed under the id saved by confirmCloseOrder, and the id is
						// cleared.
						saleBusiness.closeSale(closingBillId);
						closingBillId = "";
					}
					else if("ACT_Sale_CloseSale".equals(busiData.getActionName()))
					{
						AndroidUtil.showToastMessage(this, "订单关闭成功", Toast.LENGTH_LONG);
						reLoad();
					}
					else if("ACT_Sale_WriteBackSale".equals(busiData.getActionName()))
					{
						AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}
					else if("ACT_RealTime_IO".equals(busiData.getActionName()))
					{
						JSONArray json = busiData.getData().getJSONArray("Data");
						if(json.length()>0)
						{
							int lenght = json.length();


							for (int i = 0; i < lenght; i++) {
								JSONObject obj2 = json.getJSONObject(i);
								String config = obj2.getString("ConfigCode");
								if(config.equals("IsOpenIO"))
								{
									//是否开启即时进销存
									IsOpenIO = obj2.getInt("ConfigValue");
								}
							}

						}
						if(IsOpenIO==0) {
							menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
						}
					}else if("ACT_isSaleReturnAll".equals(busiData.getActionName())){
						JSONObject json = busiData.getData().getJSONObject("Data");

						boolean isReTurnAll = json.getBoolean("IsReturnAll");
						if (isReTurnAll) {
							AndroidUtil.showToastMessage(SaleListActivity.this, "出库的商品已全部退货。", Toast.LENGTH_LONG);
						} else {

							openReturnSelect(json.getString("SaleId"));
						}
					}else if(SalePayBusiness.ACT_QueryBillStateByBillId.equals(busiData.getActionName())){
						JSONObject recObj = busiData.getData().getJSONObject("Data");
						String id = recObj.getString("BusinessId");
						int state = recObj.getInt("OrderStatus");
						int size = listData.size();
						for(int i=0;i<size;i++)
						{
							if(listData.get(i).containsKey("SaleId") && id.toLowerCase().equals(listData.get(i).get("SaleId").toString().toLowerCase()))
							{
								if(-1 == state || 2 == state || 0 == state)
									listData.get(i).put("PayOrderStatus", "-1");
								else
									listData.get(i).put("PayOrderStatus", state+"");
								
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}else if(SalePayBusiness.ACT_QueryBillStateByBillIdForWriteBack.equals(busiData.getActionName())){
						JSONObject recObj = busiData.getData().getJSONObject("Data");
						int state = recObj.getInt("OrderStatus");
						if(-1 == state || 0 == state || 2 == state)
						{
							payBusiness.closeOrder(JoyinWiseApplication.sale_pay_url, closingBillId);
						}
						else
							AndroidUtil.showToastMessage(baseContext, "当前订单已支付,不能进行关闭操作.", Toast.LENGTH_LONG);
					}
				}
				else
				{
					// A timed-out list query offers a retry. Write-back failures mentioning a lock
					// become a toast. Pay-state, real-time IO and visit-record failures stay
					// silent. All other failures open a dialog.
					if("SaleAndStorageBusiness.ACT_Sale_QuerySales".equals(busiData.getActionName())
							&& BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState)))
					{
						//超时，提示用户网络超时
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", (d, w) -> onTimeoutRetry(d, w), (dialog, which) -> noopDialogClick(dialog, which));
					}else{
						String msg = busiData.getData().getString(BusinessData.RP_Message);
						if("ACT_Sale_WriteBackSale".equals(busiData.getActionName()) && msg.contains("锁"))
							AndroidUtil.showToastMessage(this, msg, Toast.LENGTH_LONG);
						else if(SalePayBusiness.ACT_QueryBillStateByBillId.equals(busiData.getActionName()) ||
								"ACT_RealTime_IO".equals(busiData.getActionName()) ||
								CommonBusiness.ACT_SaveBuriedPointRecord.equals(busiData.getActionName()))
						{
							//这些请求失败时不提示
						}
						else
							sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
					}
					// Both flags are cleared on every failure, so a failed request never leaves
					// the add click pending or the search box locked.
					waitingSobState = false;
					this.isSearching = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void onTimeoutRetry(DialogInterface dialog, int whichButton) {
        // Shows the list again and hides the empty view before refreshing, undoing what
        // setNoData(true) did.
        mPullDownView.setVisibility(View.VISIBLE);
        this.llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter()
	{
		SaleListDataAdapter adpter = new SaleListDataAdapter(this, listData);
		return adpter;
	}
	@Override
	public void initListItemKey() {
		listItemKey.add("SaleNo");
        listItemKey.add("SaleId");
        listItemKey.add("ClientName");
        listItemKey.add("ClientId");
        listItemKey.add("StrDiscountAmt");
        listItemKey.add("StrDiscountRate");
        listItemKey.add("StrSaleDate");
        listItemKey.add("SaleDate");
        listItemKey.add("StrCreateDate");
        listItemKey.add("StrReceAmt");
        listItemKey.add("SaleUserName");
        listItemKey.add("StrSaleAmt");
        listItemKey.add("WriteBack");//核销
        listItemKey.add("BillState");
        listItemKey.add("StrProductName");//商品名称描述
        listItemKey.add("FAReceAmt");
        listItemKey.add("IOState");
        listItemKey.add("AccountType");
        listItemKey.add("PayOrderStatus");

        listItemKey.add("ProductCount");//显示商品件数
        listItemKey.add(BusinessData.PARAM_UserName);
        listItemKey.add("CreateDate");

		listItemKey.add("IsRealTimeIO");

        listItemKey.add("IsPrint");
        listItemKey.add("ClientIsStop");
        listItemKey.add("BusiUserId");
        listItemKey.add("CreateUserId");
        listItemKey.add("OnlineOrderId");
        listItemKey.add("BillType");
		listItemKey.add("BusiFilePath");
		listItemKey.add("BranchId");
        listItemKey.add("WarehouseIsStop");
		listItemKey.add("IsMultiWarehouse");
		listItemKey.add("WarehouseIdStr");
		listItemKey.add("PrintTime");
	}

	private String isNeedInst = "0";
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Analytics hook for the click. It runs before any guard.
		VdsAgent.onItemClick(this, parent, v, position, id);
		if(getIsRefreshing()) 
			return;//刚产生refresh事件不予反应
		
		// Positions at or past listData.size() are the loading footer, not a bill.
		if(position>=listData.size())return;//列表尾部的加载显示部分不予相应
		
		if(!BusiUtil.getBusiCanExcu()) return;
		if(listData.get(position).containsKey("SaleId"))
		{
			String id1 = listData.get(position).get("SaleId").toString();
			String clientIsStop = listData.get(position).get("ClientIsStop").toString();
			
			// In picker mode the checks run in order: online order while offline, closed bill
			// (BillState "2"), not yet shipped (IOState "1"), stopped client, stopped warehouse.
			// Then real-time IO sales ask the server whether everything was returned, and all
			// others go to the warehouse permission check.
			if("returnedSale_selectBuy".equals(classType))
			{
				// These three fields are saved for the later async steps, which no longer have the
				// row.
				isMultiWarehouse = BusiUtil.getValueFromMap(listData.get(position),"IsMultiWarehouse").toString();
				String warehouseIsStop = BusiUtil.getValueFromMap(listData.get(position),"WarehouseIsStop").toString();
				warehouseIds = BusiUtil.getValueFromMap(listData.get(position),"WarehouseIdStr").toString();
				String isRealTimeIO = listData.get(position).get("IsRealTimeIO").toString();
				onlineOrderId = BusiUtil.getValueFromMap(listData.get(position),"OnlineOrderId").toString();
				String billState = String.valueOf(listData.get(position).get("BillState"));
				if(StringUtil.isStringNotEmpty(listData.get(position).get("OnlineOrderId").toString()) && !BusiUtil.isOnlinePattern())
				{
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.order_online_ont_online_tip), Toast.LENGTH_LONG);
				}
				else if("2".equals(billState))
				{
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.can_not_return), Toast.LENGTH_LONG);//销售单为关闭状态不能退货
				}
				//未出库销售单无需退货
				else if (listData.get(position).containsKey("IOState") && "1".equals(listData.get(position).get("IOState").toString())) {
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.can_not_return_not_out), Toast.LENGTH_LONG);
				}
				else if(clientIsStop.equals("1")) 
				{
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.edit_stop_client_tip), Toast.LENGTH_LONG);//单据往来单位已停用
				}
				else if(warehouseIsStop.equals("1")) 
				{
					AndroidUtil.showToastMessage(this, getString(R.string.warehouse_stop_edit), Toast.LENGTH_LONG);//仓库已停用，不能编辑
				}
				else if ("1".equals(isRealTimeIO) && "1".equals(billState) || "2".equals(listData.get(position).get("IOState").toString())) {
					//即时进销存
					saleBusiness.isSaleReturnAll(id1);
				} else {
					checkReturnPermission(listData.get(position));
				}
			}
			else{
				// History mode opens the bill detail with the id, bill number, online order id and
				// write-back state of the row.
				Intent intent = new Intent();   
		        intent.setAction(WiseActions.SaleDetail_Action);
	        	intent.putExtra("SaleId", id1);
	        	intent.putExtra("CanPay", true);
	        	intent.putExtra("OnlineOrderId", listData.get(position).get("OnlineOrderId").toString());
	        	intent.putExtra("WriteBack", listData.get(position).get("WriteBack").toString());
	        	intent.putExtra("SaleNo", listData.get(position).get("SaleNo").toString());
	        	startActivity(intent); 
			}

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id){
		if("returnedSale_selectBuy".equals(classType))return false;
		if(getIsRefreshing()) 
			return true;//刚产生refresh事件不予反应
		
		if(position>=listData.size())return true;//列表尾部的加载显示部分不予相应
		Map<String, Object> recData = listData.get(position);

		String busiFilePath = BusiUtil.getValueFromMap(recData,"BusiFilePath");
		String writeBack = String.valueOf(listData.get(position).get("WriteBack"));

		if(StringUtil.isStringEmpty(busiFilePath)&&BusiUtil.getProductType() != 2) {
			if (canWriteBack(writeBack)) {
				BusiInfo busiInfo = new BusiInfo(BusiUtil.getValueFromMap(recData, "SaleId"),
						BusiUtil.getValueFromMap(recData, "SaleNo"), BusiUtil.getValueFromMap(recData, "CreateUserId"),
						BusiUtil.getValueFromMap(recData, "BranchId"));
				uploadImageUtil.setBusiInfo(busiInfo);
				uploadImageUtil.setOnWriteBackCallBack((map) -> handleWriteBack(map));
				uploadImageUtil.showContextPad(recData, 1, position);
			} else {
				handleWriteBack(recData);
			}
		}else{
			handleWriteBack(recData);
		}
		// Returning true consumes the long press, so it does not also fire a normal item click.
		return true;
	}

	/**
	 * 判断退货权限
	 */
	private void checkReturnPermission(Map<String, Object> map) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserId", UserLoginInfo.getInstances().getUserId());

			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				Set<String> set = new HashSet<>();
				if (StringUtil.isStringNotEmpty(warehouseIds)) {
					String[] ids = warehouseIds.split(",");
					for (int i = 0; i < ids.length; i++) {
						set.add(ids[i]);
					}
				}
				Iterator<String> iterator = set.iterator();
				JSONArray warehouseIdsArr = new JSONArray();
				while (iterator.hasNext()) {
					warehouseIdsArr.put(new JSONObject().put("WarehouseId", iterator.next()));
				}
				jsonObject.put("WarehouseIds", warehouseIdsArr);
				AsyncRequestUtil.getInstance(this).request((jsonObject1) -> onWarehousePermResult(map, jsonObject1), jsonObject, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
			} else {
				openReturnSelect(map.get("SaleId").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the multi-warehouse setting again when the reply arrives. The reply's Data is an array
	 * of per-warehouse Perm flags when it is enabled, and a single boolean otherwise.
	 */
	private void onWarehousePermResult(Map map, JSONObject jsonObject1) throws JSONException {
		boolean hasPerm = false;
		if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
			JSONArray jsonArray = jsonObject1.getJSONArray("Data");
			hasPerm = allWarehousesPermitted(jsonArray);
		} else {
			hasPerm = jsonObject1.getBoolean("Data");
		}
		if (hasPerm) {
			openReturnSelect(map.get("SaleId").toString());
		} else {
			AndroidUtil.showToast("无对应仓库权限，不可退货");
		}
	}

	/**
	 * 判断是否所有仓库都有权限
	 */
	private boolean allWarehousesPermitted(JSONArray jsonArray) throws JSONException {
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj1 = jsonArray.getJSONObject(i);
			if (!jsonObj1.getBoolean("Perm")) {
				return false;
			}
		}
		return true;
	}


	/**待退货销售单的在线订单id*/
	private String onlineOrderId = "";
	/**是否多仓库*/
	private String isMultiWarehouse = "0";
	/**关联仓库id字符串*/
	private String warehouseIds = "";
	/**
	 * For a multi-warehouse sale, the server is first asked whether any linked warehouse is
	 * stopped. Otherwise, result 2 is set for a caller that passed isFromSelect, this screen
	 * finishes, and the return product selection opens for the sale and the saved online order id.
	 */
	private void openReturnSelect(String saleId) {
		if (isMultiWarehouse.equals("1")) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("WarehouseStr", warehouseIds);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AsyncRequestUtil.getInstance().request((jsonObj1) -> onWarehouseStopCheck(saleId, jsonObj1), jsonObj, APPUrl.URL_QUERYHASSTOPWAREHOUSE);
		} else {
			if(getIntent().hasExtra("isFromSelect"))
			{
				setResult(2);
			}
			// finish() does not tear the activity down at once, so the launch below still runs
			// from this context.
			finish();
			ProductSelectLaunchUtil.launchActivityForBillReturn(this, SelectBillProductActivity.class, saleId, "", onlineOrderId, "", "", 2, "", "");
		}
	}

	/**
	 * A stopped warehouse ends the return with a toast. Otherwise it continues like the
	 * single-warehouse branch of openReturnSelect.
	 */
	private void onWarehouseStopCheck(String saleId, JSONObject jsonObj1) throws JSONException {
		JSONObject jsonObj = jsonObj1.getJSONObject("Data");
		boolean warehouseIsStop = jsonObj.getBoolean("WarehouseIsStop");
		if (warehouseIsStop) {
			AndroidUtil.showToast(getString(R.string.warehouse_stop_edit));
			return;
		}
		if (getIntent().hasExtra("isFromSelect")) {
			setResult(2);
		}
		finish();
		ProductSelectLaunchUtil.launchActivityForBillReturn(this, SelectBillProductActivity.class, saleId, "", onlineOrderId, "", null, 2, "", "");
	}

	/**
	 * Runs, in order, the write-off permission, busy state, picker mode,
	 * online-order-while-offline, canWriteBack and editable-SOB checks before any dialog. True
	 * means a message was shown or a dialog may follow. False means it stopped quietly or on the
	 * read-only toast.
	 */
	private boolean handleWriteBack(Map<String, Object> recData) {
		int accountType = StringUtil.StringToInt(recData.get("AccountType").toString());
		if (!BusiUtil.getWriteOffOtherBillPermForWriteOffSale(BusiUtil.getValueFromMap(recData, "CreateUserId"), BusiUtil.getValueFromMap(recData, "BusiUserId"), accountType)
				|| !BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB)) {
			AndroidUtil.showToastMessage(SaleListActivity.this, getResources().getString(R.string.no_perm_writeback), Toast.LENGTH_SHORT);
			return true;
		}
		if (!BusiUtil.getBusiCanExcu()) return false;
		//退货选择销售单时不可核销
		if ("returnedSale_selectBuy".equals(classType)) return false;

		if (!BusiUtil.isOnlinePattern() && StringUtil.isStringNotEmpty(recData.get("OnlineOrderId").toString())) {
			showToastMessage(getResources().getString(R.string.order_online_ont_online_tip));
			return true;
		}

		//如果单据已经核销过，则不能再从列表页面核销。
		String writeBack = String.valueOf(recData.get("WriteBack"));

		if (!canWriteBack(writeBack)) {
			return false;
		}

		if (!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(SaleListActivity.this, getResources().getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
			return false;
		} else {
			final String id = String.valueOf(recData.get("SaleId"));
			// Cash sales (AccountType 0) confirm a plain write-off. Others depend on
			// PayOrderStatus: "1" confirms a write-off, "8" and "9" do nothing, and any other
			// value asks to close the unpaid order instead.
			if (canChangeStore()) {
				if (0 == accountType)
					confirm(getResources().getString(R.string.writeback_bill_tip), (dialog, which) -> confirmWriteBack(id, dialog, which));
				else {
					String payState = recData.get("PayOrderStatus").toString();
					if ("1".equals(payState) || "8".equals(payState) || "9".equals(payState)) {
						if ("1".equals(payState))
							confirm(getResources().getString(R.string.writeback_bill_tip), (dialog, which) -> confirmWriteBackPaid(id, dialog, which));
					} else
						confirm(getResources().getString(R.string.close_bill_tip), (dialog, which) -> confirmCloseOrder(id, dialog, which));
				}
			}
		}
		return true;
	}
	
	/**
	 * The reply "ACT_Sale_WriteBackSale" shows the server message and reloads the list.
	 */
	private void confirmWriteBack(String id, DialogInterface dialog, int which) {
		try {
			saleBusiness.writeBackSale(id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set before the payment state query and read by both the state reply and the close-order
	 * reply, then cleared after closeSale. A second close started before the first finishes would
	 * overwrite it.
	 */
	private String closingBillId = "";
	private void confirmCloseOrder(String id, DialogInterface dialog, int which) {
		try {
			// Without a connection the close is refused at once, with no request sent.
			if(JoyinWiseApplication.isServer_can_connection()) {
				closingBillId = id;
				payBusiness.queryBillStateByBillIdForWriteBack(JoyinWiseApplication.sale_pay_url , id);
			} else
				alert("网络异常,不能关闭该单据.");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the same write-off request as confirmCloseOrder's counterpart for cash sales. It is
	 * reached only for non-cash sales whose payment status is "1".
	 */
	private void confirmWriteBackPaid(String id, DialogInterface dialog, int which) {
		try {
			saleBusiness.writeBackSale(id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the filter menu first when it is open. Only a second Back leaves the screen.
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();// 关闭
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setNoData(boolean noData){
		if(noData)
		{
	        mPullDownView.setVisibility(View.GONE); 
	        llNoDataRoot.setVisibility(View.VISIBLE);
			if(fromPush){
				AndroidUtil.showToast(getResources().getString(R.string.no_data_tip));
				fromPush = false;
			}
		}else
		{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The sensor manager may be null, in which case shakes are simply not reported.
		if(sensorManager!=null){
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// A pending one-shot reload flag from the base class is cleared before reloading, so it
		// reloads only once.
		if(this.isRunReloadOnce){
			this.isRunReloadOnce = false;
			reLoad();
		}
		initOfflineView();
	}

	@Override
	protected void onStop() {
		// Unregistering here matches the registration in onResume.
		super.onStop();
		if(sensorManager!=null){
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	public void shakeAction() { 
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// The help page opens with the sales-list module id.
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_List);
        startActivity(intent);
    }

	/**
	 * 保存商品图片到缓存文件夹中
	 * @param photoFileName 图片名称（包含后缀)
	 */
	private boolean saveProductPhoto(String photoFileName) {
		//获取商品图片文件名作为该图片的存储名称
		String fileName = "";
		try {
			fileName = MD5.md5(photoFileName) + photoFileName.substring(photoFileName.lastIndexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
		}
		//存放目录：商品图片缓存目录
		File dir = new File(getProductPhotoCachePath());
		try {
			if(!dir.exists())
			{
				dir.mkdirs();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		File file = new File(getProductPhotoCachePath() + fileName);
		if(file.exists())
		{//如果已有该文件，则删除
			file.delete();
		}
		boolean fileExist;
		try {
			fileExist = file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		if(fileExist)
		{
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			// The same JPEG quality of 70 as getBitmapStrBase64.
			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			try {
				fos.flush();
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * One-shot request: the next non-null drawable delivered to imageLoaded is saved to the cache
	 * under photoFileName.
	 */
	private boolean pendingImageSave = false;
	private String photoFileName = "";
	private String pendingName = "";
	private Bitmap photoBitmap = null;
	/**
	 * Loader callback. A null drawable is ignored and leaves any pending save waiting. Otherwise
	 * the image is saved if requested, then shown.
	 */
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) 
	{
		if(imageDrawable!=null)
		{
			if(pendingImageSave)
			{
				pendingImageSave = false;
				photoBitmap = AndroidUtil.drawableToBitamp(imageDrawable);
				saveProductPhoto(photoFileName);
			}
			
			imageView.setImageDrawable(imageDrawable);
		}
	}

	/**查询类型 1：模糊查询和全部查询 2：筛选查询*/
	private String queryType = "1";
	
	/**
	 * Trimmed only when sent, so the box can still show surrounding spaces.
	 */
	private String searchKey = "";
	
	/**
	 * Used as the Cancel action of the timeout dialog, which simply closes it.
	 */
	private static void noopDialogClick(DialogInterface dialog, int which){}
	/**是否是在线开单模式*/
	private boolean isOnlineMode = false;
	
	/**
	 * Created when the activity is constructed. Its long-press image pad and activity results are
	 * wired through onItemLongClick and onActivityResult.
	 */
	private BillListUploadImageUtil uploadImageUtil = new BillListUploadImageUtil(this,99,"3");
}
