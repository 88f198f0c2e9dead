/*
 * Shows the paged list of sales return bills with search and sort controls, a sliding filter menu,
 * barcode scanning, long-press write-back and bill image upload, and shake-to-help. query() reads
 * every filter from the menu views, the search fields and the sort fields, then sends one list
 * request through SaleAndStorageBusiness. Results come back through handle(), which branches on
 * the action name: list pages go to addData, the total label is filled once per reload, and
 * closing-state, write-back and IO-config replies update state or reload. The fields searchKey,
 * searchType, isSearching, totalAmtLoaded and fetchingSobState are shared between the UI callbacks
 * and handle(). initView must run before query(), because query() reads views from menuView, which
 * initView assigns.
 */
package com.obbedor.wise.seller.salemodule.salereturn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.event.ReloadEvent;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillListUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnedSaleListActivity extends BaseListActivity implements AsyncImageLoader.ImageCallback{

	/**
	 * The four sort values are copied from the SelectRank state array at indexes 0 to 3. query()
	 * uses the first non-empty one in declaration order, so sortField, which starts as "desc",
	 * gives a default sort by ReturnDate and overrides the other three whenever it is set.
	 */
	private String sortField = "desc",sortReturnNo,sortClientName,sortReceAmt;
	private String[] rankState;
	SaleAndStorageBusiness saleBusiness = null;
	/**
	 * The shake listener built in onCreate is given this handler. A message with what equal to 10
	 * opens the help page, but only while no help page is already open.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(msg.what == 10)
			{
				if(!BaseActivity.IsOpenHelpPage)
					shakeAction();
			}
		}
	};
	
	private String tag="ReturnedSaleListActivity";
	private CommonBusiness commonBusiness = null;
	/**
	 * When true, the next image that loads is also written to the cache, once, and then the flag
	 * is cleared.
	 */
	private boolean pendingImageSave = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The listener is created here but only registered in onResume, and only when
		// sensorManager is non-null.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);

		// The order matters: initView assigns menuView and the filter views, and query() reads
		// them straight away.
		initView();
		query();
		// Registering here lets a posted ReloadEvent refresh the list through onReload; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
	}

	@Override
	public void reLoad() {
		// Clearing this makes handle() rewrite the total amount label from the first page of the
		// new result.
		totalAmtLoaded=false;
		String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
		String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
		if(StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate))
		{
			// The date texts are compared as strings, and any positive result means the start
			// sorts after the end. The search is then refused, and isSearching is reset so the
			// user can search again.
			if(createStartDate.compareTo(createEndDate) >= 1)
			{
				alert(getString(R.string.create_date_tip));
				isSearching = false;
				return;
			}
		}

		String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
		String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
		if(StringUtil.isStringNotEmpty(saleStartDate) && StringUtil.isStringNotEmpty(saleEndDate))
		{
			if(saleStartDate.compareTo(saleEndDate) >= 1)
			{
				alert(getString(R.string.busi_date_tip));
				isSearching = false;
				return;
			}
		}
		super.reLoad();
	}

	private View menuView = null;
	@Override
	public int getLayout() {
		return R.layout.sale_return_list;
	}
	
	/**
	 * Copies the selector's current sort choices into the four sort fields and reloads, so the
	 * next query picks them up.
	 */
	private void applyRankState(SelectRank selectRank)
	{
		rankState = selectRank.getstate();
		sortField = rankState[0];	
		sortReturnNo = rankState[1];	
		sortClientName = rankState[2];	
		sortReceAmt = rankState[3];
		reLoad();
	}
	
	/**
	 * Swaps the sort bar for the search bar, then focuses the key field and opens the keyboard.
	 */
	private void openSearch(SelectRank selectRank, LinearLayout ll_search)
	{
		selectRank.setVisibility(View.GONE);
		ll_search.setVisibility(View.VISIBLE);
		
		et_key.setFocusable(true);
		et_key.setFocusableInTouchMode(true);
		et_key.requestFocus();
		AndroidUtil.showSoftInputFromWindow(ReturnedSaleListActivity.this);
	}
	
	private void openSelectRank(SelectRank selectRank, LinearLayout ll_search)
	{
		selectRank.setVisibility(View.VISIBLE);
		ll_search.setVisibility(View.GONE);
		// The red search marker on the sort bar shows while a keyword is still entered, even
		// though the search bar is hidden.
		if(StringUtil.isStringEmpty(et_key.getText().toString()))
			selectRank.showSearchRed(false);
		else
			selectRank.showSearchRed(true);
		
		AndroidUtil.hideSoftInputFromWindow(ReturnedSaleListActivity.this);
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reloadAll(v);
		}
	};

	/**
	 * Used by the filter menu's finish controls. It drops any typed keyword and sets search type
	 * "2", where typed searches use "1", then reloads using the menu filters.
	 */
	private void reloadAll(View v)
	{
		searchKey = "";
		searchType = "2";
		reLoad();
	}

	private String imagePath = "";
	private Uri imageUri = null;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Written by imageLoaded and read by saveBitmapToCache, which compresses it into the cache
	 * file.
	 */
	private Bitmap bitmap = null;
	/**
	 * Encodes the bitmap as JPEG at quality 70 and returns the bytes as Base64 with the platform's
	 * default flags.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bStream);
		byte[] bytes = bStream.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
	private String imageKey = "";
	public static final int PHOTORESOULT = 13;
	/**
	 * Created as a field initializer. onActivityResult passes every result to it before doing its
	 * own handling.
	 */
	private BillListUploadImageUtil uploadImageUtil = new BillListUploadImageUtil(this, 99, "4");
	private void initView()
	{
		nowPageSize = APPConstants.PageMinSize;
		
		slidingMenu = initSlidingMenu(R.layout.sale_return_list_menu);
		menuView = slidingMenu.getMenu();

		// Without view permission a toast is shown and finish() is called. finish() does not
		// return early, so the remaining setup and the first query still run.
		if (!BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
			finish();
		}
		// This fetch is not user-started, so fetchingSobState stays false and handle() only stores
		// the returned state.
		querySOBState();

		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("销售退货历史");

		// For product type 1, users outside the system branch lose the branch filter and the
		// warehouse picker is tied to their own branch. Every other product type hides the branch
		// filter.
		if(1 == BusiUtil.getProductType()){
			if(!UserLoginInfo.getInstances().getIsSysBranch()){
				menuView.findViewById(R.id.branch).setVisibility(View.GONE);
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
				((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).showLine(false);
			}
			else {
				menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			}
		}else {
			menuView.findViewById(R.id.branch).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.warehouse_search)).showLine(false);
		}

		// The image filter is hidden for product type 2 and in offline mode.
		if(2 == BusiUtil.getProductType() || !BusiUtil.isOnlinePattern()){
			menuView.findViewById(R.id.sddv_image_remark).setVisibility(View.GONE);
		}

		commonBusiness = new CommonBusiness(this);
		saleBusiness = new SaleAndStorageBusiness(this);

		// The add button exists only with add permission. A tap re-queries the closing state and
		// sets fetchingSobState, so handle() sends that reply to getSOBState, which decides
		// whether the add screen opens.
		if (BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_ADD)) {
			titleBarView.setBtnRightFirst(R.drawable.title_add_btn, (v) -> {
				if (!LoginActivity.IsCanEditData) {
					AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
					return;
				}
				querySOBState();
				fetchingSobState = true;
			}, "新增销售退货");
		}

		// Drops focus and hides the keyboard before opening the filter menu, so the keyboard does
		// not cover it.
		titleBarView.setBtnRightSecond(R.drawable.title_filter_btn, v -> {
			et_key.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
			slidingMenu.showMenu();
		}, "销售退货搜索");
		
		// The finish layout and its inner button share one listener, so a tap on either reloads
		// with the menu filters.
		LinearLayout btn_finish = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		btn_finish.setOnClickListener(clickListener);
		btn_finish.setAddStatesFromChildren(true);
		Button btnfinish = (Button) menuView.findViewById(R.id.finish_btn);
		btnfinish.setOnClickListener(clickListener);
		LinearLayout ll_search = (LinearLayout) findViewById(R.id.ll_search);
		ll_search.setAddStatesFromChildren(true);
		
		SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);

		selectRank.setSaleTxt();
		// In offline mode one sort option, index 2, is hidden.
		if(!BusiUtil.isOnlinePattern())
			selectRank.setViewGone(2);

		selectRank.setrank(() -> applyRankState(selectRank));
		
		//查找
		findViewById(R.id.ll_search_rank).setOnClickListener(v -> openSearch(selectRank, ll_search));
		findViewById(R.id.iv_rank).setOnClickListener(v -> openSelectRank(selectRank, ll_search));
		
		et_key = (EditText)findViewById(R.id.search_key);
		// Emptying the field, by typing or through the clear button, resets the keyword and
		// reloads the list. Non-empty text only switches the scan and clear buttons; the search
		// itself runs on the keyboard action.
		et_key.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				if(StringUtil.isStringEmpty(et_key.getText().toString()))
				{
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_clear).setVisibility(View.GONE);
					searchKey = "";
					searchType = "1";
					reLoad();
				}
				else
				{
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
					findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});	
		
		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// Search, Go and the enter key (IME_NULL) all start a search. isSearching blocks
				// repeat requests until the list reply, a failure or a rejected date range resets
				// it.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) 
				{
					if(!isSearching)
					{
						searchKey = et_key.getText().toString();
						searchType = "1";
						isSearching = true;
						reLoad();	
					}
				}
				// Returning false lets the editor's default action handling still run.
				return false;
			}
		});

		findViewById(R.id.btn_clear).setOnClickListener(v->{
			et_key.setText("");
		});

		// Starts the scanner with request code 0; onActivityResult puts the scanned text into the
		// key field and reloads.
		findViewById(R.id.btn_bar).setOnClickListener(v->{
			Intent intent = new Intent(WiseActions.Scan_Action);
			intent.putExtra("ScanHint","请扫描 单据编号");
			intent.putExtra("Searchkey", true);
			startActivityForResult(intent, 0);
		});

		findViewById(R.id.clear_btn).setOnClickListener(v->{
			clearFilterFields();
		});

		// Product type 1 users outside the system branch get limited creator and operator pickers.
		if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch()){
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setSelectType("1");
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setSelectType("1");
		}

		// Product type 2 uses a different operator picker view type and hides the warehouse and
		// print-state filters.
		if(2 == BusiUtil.getProductType()){
			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setViewType("4");
			menuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
			((SearchDropDownView) menuView.findViewById(R.id.operator_user)).showLine(false);
			((SearchDropDownView)menuView.findViewById(R.id.print_state)).setVisibility(View.GONE);
		}
		queryRealTimeIo();
	}

	/**
	 * The reply arrives in handle() as ACT_RealTime_IO and can hide the IO-state filter. A JSON
	 * error here is only printed.
	 */
	private void queryRealTimeIo()
	{
		try
		{
			saleBusiness.queryRealTimeIO();
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Write-back is reset to "0" rather than empty, because query() treats "0" as no write-back
	 * filter.
	 */
	private void clearFilterFields(){
		((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId("");
		((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");
		((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.io_state)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.print_state)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.sddv_image_remark)).setText("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Every result goes to the image upload helper first; the branches below only run when the
		// result intent is non-null.
		uploadImageUtil.onActivityResult(requestCode, resultCode, result);
		if (null != result) {
			// Result code 222 is checked before the request code, so a barcode result fills the
			// key and reloads whatever request it answers.
			if(resultCode==222)
			{
				String barcode = result.getStringExtra("Barcode");				
				et_key.setText(barcode);
				searchKey = et_key.getText().toString();
				reLoad();
			}
			else if(requestCode == 0)
			{			
				// -1 is Activity.RESULT_OK; the scanner returns its text under SCAN_RESULT.
				if(resultCode==-1)
				{
					String scanResult = result.getStringExtra("SCAN_RESULT");   //扫描的到的结果
					et_key.setText(scanResult);
					searchKey = et_key.getText().toString();
					reLoad();
				}
			}
			else if(10 == requestCode)
			{
				if(result.hasExtra("RelateId"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).setText(result.getStringExtra("RelateId"), result.getStringExtra("RelateName"));
				}	
			}
			else if(2 == requestCode)
			{
				if(result.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}	
			}
			else if(3 == requestCode)
			{
				if(result.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}	
			}
			else if(4 == requestCode)
			{
				if(result.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}
			}
			else if(5 == requestCode)
			{
				if(result.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}
			}
			else if(requestCode == 106)
			{
				if(result.hasExtra("Id"))
				{
					((SearchDropDownView)menuView.findViewById(R.id.io_state)).setText(result.getStringExtra("Id"), result.getStringExtra("Name"));
				}
			} else if(requestCode == 48) {
				((SearchDropDownView)menuView.findViewById(R.id.print_state)).setText(result.getStringExtra("Type"), result.getStringExtra("TypeStr"));
			} else if(requestCode == 50){
				if (result.hasExtra("Type"))
					((SearchDropDownView)menuView.findViewById(R.id.sddv_image_remark)).setText(result.getStringExtra("Type"), result.getStringExtra("TypeStr"));
			}
		}	
	}

	/**
	 * Builds the request from the current menu filters, searchKey, searchType, the sort choice,
	 * curPageIndex and the fixed minimum page size. A JSON error is only printed, and
	 * super.query() runs either way.
	 */
	@Override
	public void query() {

		try {
			String write_back_search = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();
			// "0" is the menu's cleared value for write-back and is sent as an empty filter.
			if(write_back_search.equals("0"))
				write_back_search = "";
			
			String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
			String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();
			String saleStartDate = ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).getText();
			String saleEndDate = ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).getText();
			String createUser = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
			String operatorUser = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
			String warehouse_search = ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).getSelectValue();
			// Single quotes are stripped from the remark and the text is trimmed before sending.
			String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
			String branch_search =  ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
			String contacts_search = ((SearchDropDownView)menuView.findViewById(R.id.contacts_search)).getSelectValue();
			String io_state = ((SearchDropDownView)menuView.findViewById(R.id.io_state)).getSelectValue();
			String print_state = ((SearchDropDownView)menuView.findViewById(R.id.print_state)).getSelectValue();
			String hasImage = ((SearchDropDownView)menuView.findViewById(R.id.sddv_image_remark)).getSelectValue();
			String sortBy = "";
			String sortValue = "";
			// Only one sort column is sent. For example, with sortField empty and sortReturnNo set
			// to a value v, the request sorts by ReturnNo with the value v, and sortClientName and
			// sortReceAmt are ignored.
			if(StringUtil.isStringNotEmpty(sortField)){
				sortBy = "ReturnDate";
				sortValue = sortField;
			}else if(StringUtil.isStringNotEmpty(sortReturnNo)){
				sortBy = "ReturnNo";
				sortValue = sortReturnNo;
			}else if(StringUtil.isStringNotEmpty(sortClientName)){
				sortBy = "ClientName";
				sortValue = sortClientName;
			}else if(StringUtil.isStringNotEmpty(sortReceAmt)){
				sortBy = "FAReceAmt";
				sortValue = sortReceAmt;
			}
			saleBusiness.querySaleReturnList(print_state, io_state, contacts_search, branch_search, searchType, remark, write_back_search, warehouse_search, searchKey.trim(), createStartDate, 
					createEndDate, saleStartDate, 
					saleEndDate,createUser,operatorUser,curPageIndex,APPConstants.PageMinSize,sortBy,sortValue,hasImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	/**
	 * 获取结账状态
	 * @param result
	 * @throws JSONException
	 */
    public void getSOBState(BusinessData result) throws JSONException {
		state = result.getData().getInt(BusinessData.PARAM_DATA);
		if(canChangeStore())
		{
			Intent intent = new Intent();
			intent.setAction(WiseActions.SaleReturnAdd_Action);
			startActivity(intent);
		}
    }
    
	/**
	 * Handles every BusinessData reply. Success branches on the action name, and failure clears
	 * the request flags and reports the error. JSON parse errors are only printed.
	 */
	@Override
	public void handle(Object obj, MessageType type) 
	{
		try{
			if(obj instanceof BusinessData)
			{	
				BusinessData businessData = (BusinessData) obj;
				boolean isSuccess = businessData.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				if(isSuccess)
				{
					if("ACT_SaleReturn_QuerySaleReturnList".equals(businessData.getActionName()))
					{
						// When the date sort is active the page is added with the ReturnDate key;
						// otherwise an empty key is passed.
						if(StringUtil.isStringNotEmpty(sortField))
							addData(businessData, "ReturnDate");
						else
							addData(businessData, "");

						// The total is taken from TotalAmt on the first record and formatted with
						// MoneyDecimalDigits. An empty page shows "0". Later pages of the same
						// reload leave it alone.
						if(!totalAmtLoaded) {
							JSONArray recordArr = businessData.getData().getJSONArray("Data");
							if (recordArr.length() > 0) {
								JSONObject recordObject = recordArr.getJSONObject(0);
								((TextView) findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(BusiUtil.getValue(recordObject, "TotalAmt"), MoneyDecimalDigits));
							}
							else
								((TextView) findViewById(R.id.totalAmt)).setText("0");
							totalAmtLoaded = true;
						}

						// Moves focus off the search field and closes the filter menu if it is
						// open, so the results are visible.
						findViewById(R.id.request_focus).requestFocus();
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();	
						
						isSearching=false;
					}
					else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName()))
					{
						// Only a request started by the add button opens the add screen; any other
						// closing-state reply just updates state.
						if(fetchingSobState) {
							getSOBState(businessData);
							fetchingSobState=false;
						}
						else {
							state = businessData.getData().getInt(BusinessData.PARAM_DATA);
						}
					}
					else if("ACT_SaleReturn_WriteBackSaleReturn".equals(businessData.getActionName())) {
						AndroidUtil.showToastMessage(this, businessData.getData().getString(BusinessData.RP_Message), 1);
						reLoad();
					}
					else if("ACT_RealTime_IO".equals(businessData.getActionName()))
					{
						JSONArray array = businessData.getData().getJSONArray("Data");
						if(array.length() > 0)
						{
							// The loop keeps the ConfigValue of the last IsOpenIO entry. If no
							// entry matches, IsOpenIO keeps its earlier value.
							for (int i=0,l=array.length();i<l;i++) {
								JSONObject obj1 = array.getJSONObject(i);

								if(obj1.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO = obj1.getInt("ConfigValue");
								}
							}
						}

						if(IsOpenIO == 0){
							menuView.findViewById(R.id.io_state).setVisibility(View.GONE);
						}
					}
				}
				else
				{
					// Both flags are cleared on any failure, so a new search or add attempt is not
					// blocked.
					isSearching = false;
					fetchingSobState = false;
					// A timeout on the list query asks whether to retry; confirming calls
					// onTimeOutRetry.
					if("ACT_SaleReturn_QuerySaleReturnList".equals(businessData.getActionName()) &&
							BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip), "确定","取消",this::onTimeOutRetry
								, ReturnedSaleListActivity::ignoreDialog);
						return;
					}

					String errorMsg = businessData.getData().getString(
							BusinessData.RP_Message);
					// A write-back failure whose message contains 锁 is shown as a toast, while
					// other failures go to a dialog.
					if("ACT_SaleReturn_WriteBackSaleReturn".equals(businessData.getActionName()) && errorMsg.contains("锁"))
					{
						AndroidUtil.showToastMessage(this,errorMsg, 1);
						return;
					}
					sendMessageToActivity(errorMsg,MessageType.SHOW_DIALOG);
				}				
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the list again in place of the empty view and starts a pull-down refresh.
	 */
	private void onTimeOutRetry(final DialogInterface dialog, final int which){
		mPullDownView.setVisibility(View.VISIBLE);
		llNoDataRoot.setVisibility(View.GONE);
		onRefresh();
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new ReturnedSaleListDataAdapter(this,listData);
	}

	/**
	 * These keys are the fields kept from each record for the adapter and for the click handlers.
	 */
	@Override
	public void initListItemKey() {
		listItemKey.add("SaleNo");
		listItemKey.add("StrStatrDate");
		listItemKey.add("PayAmtStr");
		listItemKey.add("ClientName");
		listItemKey.add("ReturnNo");
		listItemKey.add("ReturnId");
		listItemKey.add("RealPayAmtStr");
		listItemKey.add("FAReceAmt");
		listItemKey.add("ReturnDate");
		listItemKey.add("CreateDate");
		listItemKey.add("SaleUserName");
		listItemKey.add("WriteBack");
		listItemKey.add("CreateUserName");
		listItemKey.add("StrReturnDate");
		listItemKey.add("StrProductName");
		listItemKey.add("IOState");
		listItemKey.add("BusiFilePath");
		listItemKey.add("BusiUserId");
		listItemKey.add("CreateUserId");
		listItemKey.add("OnlineOrderId");
		listItemKey.add("BillType");
		listItemKey.add("BranchId");
		listItemKey.add("PrintTime");
	}

	/**
	 * Clicks are ignored during a refresh and for positions past the data, such as extra rows
	 * after the last record. ReturnId and SaleNo are passed on as strings.
	 */
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, adapterView, view, position, id);
		if(getIsRefreshing()) return;
		if(position >= listData.size()) return;

		Object objID = listData.get(position).get("ReturnId");
		String returnID = String.valueOf(objID);						
		
		Intent intent = new Intent();
		intent.setAction(WiseActions.SaleReturnDetail_Action);
		intent.putExtra("ReturnId", returnID.toString());
		intent.putExtra("SaleNo", String.valueOf(listData.get(position).get("SaleNo")));
		startActivity(intent);
	}
	
	/**
	 * A bill with no image, outside product type 2 and with write-back allowed by canWriteBack
	 * gets the image pad, which can call back into tryWriteBack. Any other bill goes straight to
	 * tryWriteBack. The method always returns true, so the long press is consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		if(getIsRefreshing()) return true;
		if(arg2 >= listData.size()) return true;

		Map<String,Object> data = listData.get(arg2);
		final String busiFilePath = BusiUtil.getValueFromMap(data, "BusiFilePath");
		String writeBack = String.valueOf(data.get("WriteBack"));

		if (StringUtil.isStringEmpty(busiFilePath) && BusiUtil.getProductType() != 2 && canWriteBack(writeBack)){
			BusiInfo busiInfo = new BusiInfo(BusiUtil.getValueFromMap(data, "ReturnId"),
					BusiUtil.getValueFromMap(data, "ReturnNo"),
					BusiUtil.getValueFromMap(data, "CreateUserId"),
					BusiUtil.getValueFromMap(data,"BranchId"));
			uploadImageUtil.setBusiInfo(busiInfo);
			uploadImageUtil.setOnWriteBackCallBack(this::tryWriteBack);
			uploadImageUtil.showContextPad(data, 1, arg2);
		}
		else {
			tryWriteBack(data);
		}
		return true;
	}

	/**
	 * The checks run in this order: menu write-back permission plus permission for another user's
	 * bill, canWriteBack, data editing allowed, online orders in offline mode, and finally
	 * canChangeStore before the confirm dialog. It returns false only when canWriteBack rejects
	 * the bill; every other path returns true. The write-back reply is handled in handle().
	 */
	private boolean tryWriteBack(Map<String,Object> data) {
		String writeBack = String.valueOf(data.get("WriteBack"));
		if(!BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(data, "CreateUserId"), BusiUtil.getValueFromMap(data, "BusiUserId")))
		{
			AndroidUtil.showToastMessage(this, getString(R.string.no_perm_writeback), 0);
			return true;
		}
		if(!canWriteBack(writeBack)) return false;

		if (!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
			return true;
		}

		if(!BusiUtil.isOnlinePattern() && StringUtil.isStringNotEmpty(data.get("OnlineOrderId").toString()))
		{
			showToastMessage(getString(R.string.order_online_ont_online_tip));
			return true;
		}

		if(canChangeStore())
		{
			confirm(getString(R.string.writeback_bill_tip), (dialog, which)-> {
				try {
					String returnID = String.valueOf(data.get("ReturnId"));
					saleBusiness.writeBackSaleReturn(returnID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			});
		}
		return true;
	}

	/**
	 * A no-op listener for the cancel button of the timeout dialog.
	 */
	private static void ignoreDialog(final DialogInterface dialog, final int which){}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open filter menu first and only leaves the screen when the menu is
		// closed.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setNoData(boolean bIsNoData) {
		if(bIsNoData)
		{
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Accelerometer listening is paired with onStop, not onPause. isRunReloadOnce triggers a
	 * single reload and is cleared first, so later resumes do not reload again.
	 */
	@Override  
    protected void onResume() {  
        super.onResume();
        if(sensorManager!=null)
        	sensorManager.registerListener(sensorEventListener,  
        		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),  
        		SensorManager.SENSOR_DELAY_NORMAL);
        
        if(isRunReloadOnce)
		{
			isRunReloadOnce = false;
			reLoad();
		}

		initOfflineView();
    } 
      
        
    @Override  
    protected void onStop() {  
        super.onStop();  
        if(sensorManager!=null)
        	sensorManager.unregisterListener(sensorEventListener);  
    }
	
	/**
	 * Opens the help page for the sales return list module; the shake handler calls this.
	 */
	public void shakeAction() 
	{
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_List);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the onCreate EventBus registration before the base class tears down.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread, so reLoad can update views directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReload(ReloadEvent em)
	{
		reLoad();
	}

	/**
	 * The cache name is the MD5 of the path plus the path's extension, for example a path ending
	 * in ".jpg" gives that hash followed by ".jpg". An existing file with that name is deleted and
	 * recreated, then the bitmap field is written as JPEG at quality 70.
	 */
	private boolean saveBitmapToCache(String path){
		String cacheImageName = "";
		try {
			cacheImageName = MD5.md5(path) + path.substring(path.lastIndexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
		}

		File cachePath = new File(getProductPhotoCachePath());
		try {
			if(!cachePath.exists()) cachePath.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}

		File targetFile = new File(getProductPhotoCachePath() + cacheImageName);
		if(targetFile.exists())
			targetFile.delete();

		// It returns false only when creating, opening, flushing or closing the file fails. If
		// createNewFile returns false, nothing is written and it still returns true.
		boolean tabResult = false;
		try {
			tabResult = targetFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if(tabResult){
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(targetFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * A null drawable is ignored. Otherwise the pending cache save runs at most once, and then the
	 * image is shown.
	 */
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
							String imageKey) {

		if (imageDrawable != null) {
			if(pendingImageSave){
				pendingImageSave = false;
				bitmap = AndroidUtil.drawableToBitamp(imageDrawable);
				saveBitmapToCache(imagePath);
			}
			imageView.setImageDrawable(imageDrawable);
		}
	}

	public EditText et_key;
	/**
	 * Trimmed and sent as the keyword. It is empty whenever the field is cleared or the menu's
	 * finish control is used.
	 */
	private String searchKey="";
	/**
	 * "1" is set by typed or cleared searches and "2" by the menu's finish controls; it is passed
	 * unchanged to the list query.
	 */
	private String searchType="1";
	/**
	 * False means the next list reply rewrites the total label; reLoad clears it.
	 */
	private boolean totalAmtLoaded = false;
	/**
	 * True only between an add-button tap and its closing-state reply, so that reply opens the add
	 * screen.
	 */
	private boolean fetchingSobState = false;
}
