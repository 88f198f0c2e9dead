/*
 * Shows the stock movement ledger for one product, with its header built from intent extras and a
 * paged list of movements filtered by type and by a bill number keyword. initViews sets up the
 * title bar and the sliding filter menu and then runs the first query; query sends the filters to
 * SaleAndStorageBusiness. handle receives the reply, rewrites each item into the lowercase keys
 * listed in initListItemKey, and hands the page to the base list. The selected ChooseTimeItem in
 * menuroot and the searchKeyword field are the state shared between the filter controls and query.
 * Tapping a row opens a read-only detail screen chosen by bill type and business type, and shaking
 * the device opens the help page for this report.
 */
package com.obbedor.wise.seller.stock;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.ChooseTimeItem;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.business.ReportBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStockRunningActivity extends BaseListActivity implements View.OnClickListener {

	ReportBusiness reportBusiness = null;
	/**
	 * Set only when the search button is pressed while the search box is showing; query sends it
	 * trimmed on every request.
	 */
	String searchKeyword = "";
	/**
	 * Static, so it is shared by every instance and overwritten by the intent of the latest one;
	 * it is only forwarded to the stock-among-account-sets screen for business type 44.
	 */
	public static String IsDecimal = "";
	/**
	 * Receives messages from the shake sensor listener; what 10 opens help only while
	 * IsOpenHelpPage is false, so a shake while help is already open does not stack another help
	 * page.
	 */
	Handler shakeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10 && !BaseActivity.IsOpenHelpPage)
				shakeAction();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before onResume registers it, so shake events reach shakeHandler.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		
		// initViews must run before anything that calls query, because getProductIOType reads the
		// ChooseTimeItems in menuroot, which initViews creates.
		initViews();
		loadProductHeader();
	}

	/**
	 * handleSearchClick calls this after changing searchKeyword, so the list is rerun with the new
	 * keyword.
	 */
	public void reLoad() {
		super.reLoad();	
	}
	
	/**
	 * Header text joins the name, form and property with "/" and skips empty parts; for example
	 * name "Cola", form "Can" and an empty property give "Cola/Can".
	 */
	private void loadProductHeader() {
		String productName = BusiUtil.getValueFromIntent(getIntent(), "ProductName");
		String duration = BusiUtil.getValueFromIntent(getIntent(), "Duration");
		String productImg = BusiUtil.getValueFromIntent(getIntent(), "ProductImg");
		String productForm = BusiUtil.getValueFromIntent(getIntent(), "ProductForm");

		String property = BusiUtil.getValueFromIntent(getIntent(), "PropertyList");
		TextView tvProductName = (TextView)findViewById(R.id.product_name);
		TextView tvDuration = (TextView)findViewById(R.id.duration);
		ImageView ivProductImg = (ImageView)findViewById(R.id.product_image);

		// Product type 2 never shows the property, even when the intent supplies one.
		if(BusiUtil.getProductType() == 2){
			property = "";
		}

		tvProductName.setText(productName + (StringUtil.isStringEmpty(productForm) ? "":("/" + productForm)) + (StringUtil.isStringEmpty(property) ? "" : ("/" + property)));
		tvDuration.setText(duration);

		AsyncImageLoader loader = new AsyncImageLoader(this, isHidePicture);
		// With no image URL the image view gets no click listener and nothing is loaded, so it
		// keeps its layout default.
		if (StringUtil.isStringNotEmpty(productImg)) {
			ivProductImg.setOnClickListener(view -> {
				previewProductImage(productImg, view);
			});
			loader.loadDrawableByPicasso(ivProductImg, productImg, R.drawable.no_photo);
		} 

		String branch=BusiUtil.getValueFromIntent(getIntent(), "BranchName");
		String warehouse=BusiUtil.getValueFromIntent(getIntent(), "WarehouseName");
		LinearLayout branchLL = (LinearLayout)findViewById(R.id.branchLL);
		TextView tvBranch = (TextView)findViewById(R.id.branch);
		TextView tvWarehouseName = (TextView)findViewById(R.id.warehousename);

		// The branch row is shown only for product type 1 when the user is a system branch or
		// holds Perm_LookOtherBranch; an empty branch or warehouse name falls back to the "all
		// branches" or "all warehouses" label.
		if((1 == BusiUtil.getProductType()) && 
				(UserLoginInfo.getInstances().getIsSysBranch() || (!UserLoginInfo.getInstances().getIsSysBranch()
						&& BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)))){//包含仓库且需要有总店和其他门店查看权限
			branchLL.setVisibility(View.VISIBLE);
			if(StringUtil.isStringNotEmpty(branch)){
				tvBranch.setText(branch);
			}else{
				tvBranch.setText("全部门店");
			}
			if(StringUtil.isStringNotEmpty(warehouse)){
				tvWarehouseName.setText(warehouse);
			}else{
				tvWarehouseName.setText("全部仓库");
			}
		}else if(BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51){//只显示仓库，不显示门店
			branchLL.setVisibility(View.GONE);		
			if(StringUtil.isStringNotEmpty(warehouse)){
				tvWarehouseName.setText(warehouse);
			}else{
				tvWarehouseName.setText("全部仓库");
			}
		}else{//无仓库
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);		
			branchLL.setVisibility(View.GONE);
		} 
	}
	
	private void previewProductImage(String productImg, View view) {
		showProductImage(productImg);
	}
	
	private void initViews() {
		IsDecimal=BusiUtil.getValueFromIntent(this.getIntent(), "IsDecimal");
		final TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("库存流水");
		// The first tap opens a search box labelled for bill numbers; a tap while the box is
		// showing reads its value and reloads.
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, v -> {
			handleSearchClick(titleBar, v);
		}, "搜索");

		// The extra defaults to true, so the filter button is missing only when the caller passes
		// IsAllTime false.
		boolean isAllTime=this.getIntent().getBooleanExtra("IsAllTime", true);
		if(isAllTime)
		titleBar.setBtnRightSecond(R.drawable.title_filter_btn, v -> {
			showFilterMenu(v);
		}, "筛选");

		reportBusiness = new ReportBusiness(this);
		// "all" is selected at start, so getProductIOType returns "" for the first query.
		slidingMenu = initSlidingMenu(R.layout.sliding_order_stock_running);
		menuroot = slidingMenu.getMenu();
		menuroot.findViewById(R.id.all).setOnClickListener(this);
		((ChooseTimeItem)menuroot.findViewById(R.id.all)).setChoose(true);
		menuroot.findViewById(R.id.init).setOnClickListener(this);
		menuroot.findViewById(R.id.out).setOnClickListener(this);
		menuroot.findViewById(R.id.in).setOnClickListener(this);
		menuroot.findViewById(R.id.wait_out).setOnClickListener(this);
		menuroot.findViewById(R.id.wait_in).setOnClickListener(this);
		menuroot.findViewById(R.id.lock).setOnClickListener(this);
		menuroot.findViewById(R.id.clear_btn).setOnClickListener(this);
		menuroot.findViewById(R.id.ll_finish_btn).setOnClickListener(this);
		// Hidden items cannot be tapped, so they stay unselected after this.
		updateMenuVisibility();
		query();
	}

	private void handleSearchClick(TitleBarView titleBar, View v) {
		if (titleBar.getSearchIsShow()) {
			searchKeyword = titleBar.getSearchValue();
			reLoad();
		} else {
			titleBar.showSearchCondition(true, "单号");
		}
	}

	private void showFilterMenu(View v) {
		slidingMenu.showMenu();
	}

	/**
	 * The two pending in/out filters are shown only when IsOpenIO is 1, and the lock filter only
	 * when multiple warehouses are enabled.
	 */
	private void updateMenuVisibility() {
		if(1 == BaseActivity.IsOpenIO){
			menuroot.findViewById(R.id.wait_out).setVisibility(View.VISIBLE);
			menuroot.findViewById(R.id.wait_in).setVisibility(View.VISIBLE);
		}else{
			menuroot.findViewById(R.id.wait_out).setVisibility(View.GONE);
			menuroot.findViewById(R.id.wait_in).setVisibility(View.GONE);
		}

		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
			menuroot.findViewById(R.id.lock).setVisibility(View.VISIBLE);	
		}else{
			menuroot.findViewById(R.id.lock).setVisibility(View.GONE);		
		}
	}
	
	@Override
	public int getLayout() {
		return R.layout.stock_running;
	}

	@Override
	public void query() {
		// Filters are read from the intent on every query, so they stay fixed for the life of this
		// screen; the branch and warehouse ids come straight from getStringExtra and may be null.
		String startDate= BusiUtil.getValueFromIntent(this.getIntent(), "StartDate");
		String endDate=BusiUtil.getValueFromIntent(this.getIntent(), "EndDate");
		String productId= BusiUtil.getValueFromIntent(this.getIntent(), "ProductId");
		String branchId=this.getIntent().getStringExtra("BranchId");
		String warehouseId=this.getIntent().getStringExtra("WarehouseId");
		this.getIntent().getStringExtra("SOBId");
		String type = getProductIOType();
		// On a JSONException the stack trace is printed and super.query still runs.
		try {
			new SaleAndStorageBusiness(this).queryProductIOList(warehouseId,branchId,productId, searchKeyword.trim(),curPageIndex, APPConstants.PageMiddleSize, type,startDate,endDate );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.query();
	}

	/**
	 * Checked in a fixed order and the first selected item wins; for example "out" selected
	 * returns "2", and "all" or no selection returns "". onClick keeps at most one item selected.
	 */
	private String getProductIOType() {
		if(((ChooseTimeItem)menuroot.findViewById(R.id.init)).isChoose())
			return "1";
		if(((ChooseTimeItem)menuroot.findViewById(R.id.out)).isChoose())
			return "2";
		else if(((ChooseTimeItem)menuroot.findViewById(R.id.in)).isChoose())
			return "3";
		else if(((ChooseTimeItem)menuroot.findViewById(R.id.wait_out)).isChoose())
			return "4";
		else if(((ChooseTimeItem)menuroot.findViewById(R.id.wait_in)).isChoose())
			return "5";
		else if(((ChooseTimeItem)menuroot.findViewById(R.id.lock)).isChoose())
			return "6";
		else
			return "";
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		// Data that is not BusinessData is ignored; a missing RP_IsSuccess throws JSONException,
		// which is printed, and the reply is dropped.
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				boolean isSuccess = busiData.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				if (isSuccess) {
					// A successful ACT_InventoryDetail reply only closes the filter menu.
					if ("ACT_InventoryDetail".equals(busiData.getActionName())) {
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
					}else if("ACT_queryProductIOList".equals(busiData.getActionName())){
						// The conversion must happen before addData, which then reads the
						// rewritten "Data" array keyed by "buinessdate"; the menu is closed
						// afterwards so the user sees the new page.
						convertResultData(busiData);
						addData(busiData, "buinessdate");
						if(slidingMenu.isMenuShowing())
							slidingMenu.toggle();
					}
				} else {
					// Only an ACT_InventoryDetail timeout offers a retry; any other failure shows
					// the server message in a dialog.
					if("ACT_InventoryDetail".equals(busiData.getActionName()) &&
							BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){						
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", (dialog, which) -> {
							onTimeOutRetry(dialog, which);
						}, (dialog, which) -> {
							onTimeOutCancel(dialog, which);
						});
					}else
					sendMessageToActivity(busiData.getData().getString(
							BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onTimeOutCancel(DialogInterface dialog, int which) {
		
	}

	/**
	 * Shows the list again and hides the empty view before refreshing, so the retried result is
	 * visible.
	 */
	private void onTimeOutRetry(DialogInterface dialog, int which) {
		mPullDownView.setVisibility(View.VISIBLE);
		llNoDataRoot.setVisibility(View.GONE);
		onRefresh();
	}
	
	/**
	 * 把查询结果转换成列表所需的格式
	 * @throws JSONException
	 */
	private void convertResultData(BusinessData busiData)
			throws JSONException {
		// Replaces "Data" in place, keeping the order of items; if any item lacks a field read
		// with getString, the JSONException aborts the whole page and handle drops it.
		JSONArray orderArray = busiData.getData().getJSONArray("Data");
		JSONArray newArray = new JSONArray();
		for (int i = 0; i < orderArray.length(); i++) {
			newArray.put( convertOrderItem(orderArray.getJSONObject(i)));
		}
		busiData.getData().put("Data", newArray);
	}
	
	/**
	 * 把单条查询结果转换成列表项的样式
	 * @throws JSONException
	 */
	private JSONObject convertOrderItem(JSONObject obj) throws JSONException {
		// Keys written here are the lowercase names listed in initListItemKey, except UnitRatio,
		// which keeps its case; warehouse id and name are read through BusiUtil.getValue and not
		// getString.
		JSONObject item = new JSONObject();
		item.put("writeback", obj.getString("WriteBack"));
		item.put("buinessid", obj.getString("BuinessId"));
		item.put("buinesscode", obj.getString("BuinessCode"));
		item.put("buinessdate", obj.getString("BuinessDate"));
		item.put("buinesstype", obj.getString("BuinessType"));
		item.put("realincount", obj.getString("BuinessInCount"));
		item.put("realoutcount", obj.getString("BuinessOutCount"));
		item.put("crname", obj.getString("CRName"));
		item.put("unitname", obj.getString("UnitName"));
		item.put("buinessname", obj.getString("BuinessName"));
		item.put("billtype", obj.getString("BillType"));
		item.put("iono", obj.getString("IONO"));
		item.put("createuserid", obj.getString("CreateUserId"));
		item.put("busiuserid", obj.getString("BusiUserId"));
		item.put("ioid", obj.getString("IOId"));
		item.put("branchname", obj.getString("BranchName"));
		item.put("branchid", obj.getString("BranchId"));
		// realincount and buinessincount both hold BuinessInCount, and realoutcount and
		// buinessoutcount both hold BuinessOutCount.
		item.put("orderstock",  obj.getString("OrderStockCount"));
		item.put("buinessoutcount",  obj.getString("BuinessOutCount"));
		item.put("buinessincount",  obj.getString("BuinessInCount"));
		item.put("warehouseid",  BusiUtil.getValue(obj, "WarehouseId"));
		item.put("warehousesimplename", BusiUtil.getValue(obj, "WarehouseName"));
		item.put("productid",  obj.getString("ProductId"));
		item.put("branchid",  obj.getString("BranchId"));
		item.put("UnitRatio",  obj.getString("UnitRatio"));
		return item;
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new StockRunningAdapter(this,listData,true);
	}

	@Override
	public void initListItemKey() {
		// Lists the item keys the list works with; they match the names convertOrderItem writes.
		listItemKey.add("writeback");
		listItemKey.add("buinessid");
		listItemKey.add("buinesscode");
		listItemKey.add("buinessdate");
		listItemKey.add("buinesstype");
		listItemKey.add("stockCount");
		listItemKey.add("realincount");
		listItemKey.add("realoutcount");
		listItemKey.add("crname");
		listItemKey.add("unitname");
		listItemKey.add("buinessname");
		listItemKey.add("billtype");
		listItemKey.add("iono");
		listItemKey.add("createuserid");
		listItemKey.add("busiuserid");
		listItemKey.add("ioid");
		listItemKey.add("branchname");
		listItemKey.add("branchid");
		listItemKey.add("orderstock");
		listItemKey.add("buinessoutcount");
		listItemKey.add("buinessincount");
		listItemKey.add("warehouseid");
		listItemKey.add("warehousesimplename");
		listItemKey.add("productid");
		listItemKey.add("branchid");
		listItemKey.add("isoldsobbill");
		listItemKey.add("UnitRatio");
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Taps are ignored while the list is refreshing and for positions past listData.
		VdsAgent.onItemClick(this, parent, view, position, id);
		if(!getIsRefreshing()){
			if(position >= listData.size())//越界保护
				return;
			
			String scopeType = "" ;
			String busiType = "";
			String billType = "";
			String busiId = "";
			String tipName = "";
			String busiCode="";
			String writeBack = "";
			String branchId="";
			String createUserId="";
			String busiUserId="";
			// scopeType is always empty here, so the row fields below are always read.
			if(!"0".equals(scopeType)){
				busiId = BusiUtil.getValueFromMap(listData.get(position), "buinessid");
				busiType = BusiUtil.getValueFromMap(listData.get(position), "buinesstype");
				writeBack = BusiUtil.getValueFromMap(listData.get(position), "writeback");
				busiCode = BusiUtil.getValueFromMap(listData.get(position), "buinesscode");
				createUserId = BusiUtil.getValueFromMap(listData.get(position), "createuserid");
				billType = BusiUtil.getValueFromMap(listData.get(position), "billtype");
				busiUserId=BusiUtil.getValueFromMap(listData.get(position), "busiuserid");
				branchId=BusiUtil.getValueFromMap(listData.get(position), "branchid");
			}
				
			// A row opens only when its business type is "0" or the local user may view bills from
			// its business user, creator and branch; otherwise a no-permission toast is shown.
			if("0".equals(busiType) ||BusiUtil.getLocalUserCanLookOtherBill(busiUserId, createUserId, branchId))
			{
				// A row flagged isoldsobbill "1" belongs to another account set, so only a toast
				// is shown.
				if(BusiUtil.getValueFromMap(listData.get(position), "isoldsobbill").equals("1"))
				{
					AndroidUtil.showToastMessage(this,"单据不在当前账套，你可以切换账套显示", Toast.LENGTH_LONG);
					return ;
				}
				Intent intent = new Intent();
				// When IsOpenIO is 1, bill types 1 and 2 open the IO in or out detail by ioid,
				// whatever the business type.
				if("1".equals(billType) && 1 == IsOpenIO){
					intent.putExtra("IOId", BusiUtil.getValueFromMap(listData.get(position), "ioid"));					
					intent.putExtra("BusiType", busiType);
					intent.setAction(WiseActions.IOInDetail_Action);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("2".equals(billType) && 1 == IsOpenIO ){
					intent.putExtra("IOId", BusiUtil.getValueFromMap(listData.get(position), "ioid"));					
					intent.putExtra("BusiType", busiType);
					intent.setAction(WiseActions.IOOutDetail_Action);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else{
					// needAlert stays true only for types 6 and 8 to 11, which set tipName. Those get an
					// alert pointing to the web version. Unknown types do nothing.
					boolean needAlert = true;
					if("1".equals(busiType)){
						intent.putExtra("BuyId", busiId);
						intent.putExtra("WriteBack", writeBack);
						intent.putExtra("BuyNo", busiCode);
						intent.putExtra("CanOperate", false);
						intent.setAction(WiseActions.BuyDetail_Action);
						startActivity(intent);
						needAlert = false;
					}else if("3".equals(busiType)){
						intent.putExtra("SaleId", busiId);
						intent.putExtra("WriteBack", writeBack);
						intent.putExtra("SaleNo", busiCode);
						intent.putExtra("CanOperate", false);
						intent.setAction(WiseActions.SaleDetail_Action);
						startActivity(intent);
						needAlert = false;
					}else if("2".equals(busiType)){
						intent.setAction(WiseActions.BuyReturnDetail_Action);
						intent.putExtra("CanOperate", false);
						intent.putExtra("ReturnId", busiId);
						startActivity(intent);
						needAlert = false;
					}else if("4".equals(busiType)){	
						intent.putExtra("ReturnId", busiId);
						intent.putExtra("CanOperate", false);
						intent.setAction(WiseActions.SaleReturnDetail_Action);
						startActivity(intent);
						needAlert = false;
					}else if("5".equals(busiType)){
						intent.setAction(WiseActions.InventoryCountsDetail_Action);
						intent.putExtra("IsWriteBack", writeBack);
						intent.putExtra("TakBillId", busiId);
						startActivity(intent);
						needAlert = false;
					}else if("6".equals(busiType)){
						tipName = "组装拆卸";
					}else if("7".equals(busiType)){
						intent.setAction(WiseActions.TransferDetail_Action);
						intent.putExtra("TranId", busiId);
						intent.putExtra("CanOperate", false);
						startActivity(intent);
						needAlert = false;
					}else if("8".equals(busiType)){
						tipName = "借入";
					}else if("9".equals(busiType)){
						tipName = "借出";
					}else if("10".equals(busiType)){
						tipName = "借入归还";
					}else if("11".equals(busiType)){
						tipName = "借出归还";
					}else if("12".equals(busiType)){
						intent.setAction(WiseActions.SaleDetail_Action);
						intent.putExtra("SaleId", busiId);
						intent.putExtra("WriteBack", writeBack);
						intent.putExtra("SaleNo", busiCode);
						intent.putExtra("CanOperate", false);
						startActivity(intent);
						needAlert = false;
					}else if("13".equals(busiType)){
						intent.putExtra("BuyId", busiId);
						intent.putExtra("WriteBack", writeBack);
						intent.putExtra("BuyNo", busiCode);
						intent.putExtra("CanOperate", false);
						intent.setAction(WiseActions.BuyDetail_Action);
						startActivity(intent);
						needAlert = false;
					}else if("31".equals(busiType)){
						intent.putExtra("SaleId", busiId);
						intent.putExtra("CanOperate", false);
				        intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
				        startActivity(intent);
						needAlert = false;
					}else if("44".equals(busiType)){
						Map<String, Object> mapObj = listData.get(position);
						// The count passed on is in minus out; for example in 5 and out 2 gives a
						// TotalIOBalCount of 3.
						double outcount = StringUtil.strToDouble(mapObj.get("buinessoutcount").toString());
						double incount = StringUtil.strToDouble(mapObj.get("buinessincount").toString());
				        intent.putExtra("WarehouseId", mapObj.get("warehouseid").toString());
				        intent.putExtra("WarehouseName", mapObj.get("warehousesimplename").toString());
				        intent.putExtra("ProductId", mapObj.get("productid").toString());
				        intent.putExtra("BranchId", mapObj.get("branchid").toString());
				        intent.putExtra("UnitName", mapObj.get("unitname").toString());
						intent.putExtra("IsDecimal",IsDecimal);
						intent.putExtra("TotalIOBalCount",incount - outcount);
				        intent.setAction(WiseActions.StockAmongSob_Action);
				        startActivity(intent);
						needAlert = false;
					}else if("32".equals(busiType)){ // 线上零售
						intent.setAction(WiseActions.OrderOnlineSaleDetail_Action);
						intent.putExtra("SaleId", busiId);
						startActivity(intent);
						needAlert = false;
					}else{
						needAlert = false;
					}
					
					
					// Product type 51 gets one web portal address in the alert, and every other
					// type gets the other.
					if(needAlert){
						if(BusiUtil.getProductType() == 51)
							alert(tipName + "功能请在软件网页版中查看。\n（网页版登录地址：http://store-portal.example/）");
						else
							alert(tipName + "功能请在软件网页版中查看。\n（网页版登录地址：http://retail-portal.example/）");
					}
				}
			}else
				AndroidUtil.showToastMessage(this, this.getString(R.string.no_perm_see_bill),Toast.LENGTH_LONG);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long clicks are consumed while refreshing and for positions inside listData; false is
		// returned only for positions past the data while not refreshing.
		if(getIsRefreshing()){
			return true;
		}else{
			if(position < listData.size())
				return true;
		}
		return false;
	}
	
	@Override
	public void setNoData(boolean isNoData) {
		if(isNoData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		// The seven type items act as a single choice: all are cleared and the tapped one is
		// selected. Clear goes back to "all", and finish runs query with the current choice.
		switch (view.getId()) {
		case R.id.all:
		case R.id.init:
		case R.id.out:		
		case R.id.in:		
		case R.id.wait_out:		
		case R.id.wait_in:		
		case R.id.lock:		
			resetTimeChoices();
			((ChooseTimeItem)view).setChoose(true);
			break;
		case R.id.clear_btn:
			resetTimeChoices();
			((ChooseTimeItem)findViewById(R.id.all)).setChoose(true);
			break;
		case R.id.ll_finish_btn:
			query();
		default:
			break;
		}
	}

	/**
	 * Clears all seven type items so the caller can select exactly one.
	 */
	private void resetTimeChoices() {
		((ChooseTimeItem)findViewById(R.id.all)).setChoose(false);
		((ChooseTimeItem)findViewById(R.id.init)).setChoose(false);
		((ChooseTimeItem)findViewById(R.id.out)).setChoose(false);
		((ChooseTimeItem)findViewById(R.id.in)).setChoose(false);
		((ChooseTimeItem)findViewById(R.id.wait_out)).setChoose(false);
		((ChooseTimeItem)findViewById(R.id.wait_in)).setChoose(false);
		((ChooseTimeItem)findViewById(R.id.lock)).setChoose(false);
	}

	@Override
	protected void onResume() {
		// The accelerometer listener is registered here and unregistered in onStop, so shake
		// detection runs only while the screen is in front.
		super.onResume();
		if(sensorManager != null)
			sensorManager.registerListener(sensorEventListener, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
		     		SensorManager.SENSOR_DELAY_NORMAL);
		//离线版使用
		initOfflineView();
	}

	@Override
	protected void onStop() {
		// Unregisters the same listener onResume registered, so shakes stop reaching shakeHandler
		// once the screen is no longer visible.
		super.onStop();
		if(sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Opens HelpPageActivity with the module id for the stock ledger report.
	 */
	public void shakeAction(){
		Intent intent=new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Report_Stock_Running);
		startActivity(intent);
	}
}
