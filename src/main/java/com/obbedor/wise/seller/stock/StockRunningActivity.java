/*
 * Shows the stock movement history of one product, whose name, image, period and branch or
 * warehouse scope arrive as Intent extras from the calling screen. onCreate builds the title bar
 * and report service and starts the first page query, then fills the product header. Results come
 * back through handle, which hands the bill list to the base list machinery; the adapter and
 * initListItemKey decide which row fields are kept. Tapping a row checks permissions and opens the
 * matching read-only bill screen, or an alert for bill kinds only viewable on the web version.
 * Shaking the phone while the screen is in front opens the help page.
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
import android.view.View.OnClickListener;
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
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.business.ReportBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockRunningActivity extends BaseListActivity implements OnClickListener{

	/**
	 * Read from the "IsDecimal" extra in initView and passed on unchanged to the
	 * cross-set-of-books stock screen for rows of business type 44.
	 */
	public static String IsDecimal = "";
	ReportBusiness reportBusiness = null;
	String searchValue = "" ;
	/**
	 * Only message code 10 triggers the help page, and only while BaseActivity does not flag a
	 * help page as already open; the sensor listener created in onCreate is given this handler.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(msg.what == 10 && !BaseActivity.IsOpenHelpPage)
			{
				shakeAction();
			}
		} 
	};
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The listener must exist before onResume registers it. initView must run before
		// loadProductInfo, because initView creates reportBusiness and then calls query(), which
		// uses it.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initView();
		loadProductInfo();
	}
	
	@Override
	public void reLoad() {
		super.reLoad();
	}
	
	private void loadProductInfo()
	{
		String productName = BusiUtil.getValueFromIntent(getIntent(), "ProductName");
		String durationText = BusiUtil.getValueFromIntent(getIntent(), "Duration");
		String productImg = BusiUtil.getValueFromIntent(getIntent(), "ProductImg");
		String propertyText = BusiUtil.getValueFromIntent(getIntent(), "PropertyList");
		String GuiGe = BusiUtil.getValueFromIntent(getIntent(), "ProductForm");
		
		TextView productNameText = (TextView) findViewById(R.id.product_name);
		TextView duration = (TextView) findViewById(R.id.duration);
		final ImageView img = (ImageView) findViewById(R.id.product_image);

		// For product type 2 the property text is dropped, so only name and spec show.
		if(BusiUtil.getProductType() == 2){//该版本不显示属性
			propertyText = "";
		}
		
		// Empty parts are skipped along with their slash, e.g. name "Tea", spec "500g", empty
		// property gives "Tea/500g"; with both empty it is just "Tea".
		productNameText.setText(productName+
				(StringUtil.isStringEmpty(GuiGe)?"":"/"+GuiGe)+
				(StringUtil.isStringEmpty(propertyText)?"":"/"+propertyText));
		duration.setText(durationText);
		
		AsyncImageLoader imageLoader = new AsyncImageLoader(this,isHidePicture);
		// Without an image URL there is no click listener and no loading, so the view keeps
		// whatever the layout gives it.
		if(StringUtil.isStringNotEmpty(productImg)){
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onProductImageClick(productImg, v);
				}
			});
			imageLoader.loadDrawableByPicasso(img, productImg, R.drawable.no_photo);
		}
		String branchname = BusiUtil.getValueFromIntent(getIntent(),"BranchName");
		String warehousename = BusiUtil.getValueFromIntent(getIntent(),"WarehouseName");
		LinearLayout branchLayout = (LinearLayout) findViewById(R.id.branchLL);
		TextView branchText = (TextView) findViewById(R.id.branch);
		TextView warehousenameText = (TextView) findViewById(R.id.warehousename);

		// Product type 1 shows the branch row when the user is on the system branch or may look at
		// other branches. Type 0 shows only the warehouse. Every other type hides both rows.
		// Missing names fall back to the "all" labels.
		if(1 == BusiUtil.getProductType() && (UserLoginInfo.getInstances().getIsSysBranch() || (!UserLoginInfo.getInstances().getIsSysBranch() && BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)))) {
			branchLayout.setVisibility(View.VISIBLE);
			//初始化门店和仓库名称
			if (StringUtil.isStringNotEmpty(branchname))
				branchText.setText(branchname);
			else
				branchText.setText("全部门店");
			if (StringUtil.isStringNotEmpty(warehousename)) {
				warehousenameText.setText(warehousename);
			}
			else
				warehousenameText.setText("全部仓库");
		}
		else if(BusiUtil.getProductType() == 0) {
			branchLayout.setVisibility(View.GONE);
			if (StringUtil.isStringNotEmpty(warehousename))
				warehousenameText.setText(warehousename);
			else
				warehousenameText.setText("全部仓库");
		}
		else {//不显示门店 仓库
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
			branchLayout.setVisibility(View.GONE);
		}
	}

	private void onProductImageClick(String productImg,View v){
		showProductImage(productImg);
	}

	private void initView()
	{	
		// Stored statically so the row click in onItemClick can forward it without reading the
		// Intent again.
		IsDecimal = BusiUtil.getValueFromIntent(getIntent(),"IsDecimal");

		TitleBarView titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
		titleBar.setTitle("库存流水");
		
		// The search button toggles: the first tap opens the search box with a bill-number hint,
		// and a tap while it is open takes the typed text as searchValue and reloads the list.
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{										
				if(titleBar.getSearchIsShow()){
					searchValue = titleBar.getSearchValue();
					reLoad();
				}else{
					titleBar.showSearchCondition(true,"单号");
				}
			}
		},"搜索");
		
		reportBusiness = new ReportBusiness(this);
		
		// Runs the first page query as soon as the service exists; later pages and reloads come
		// from the base list class.
		query();
	}
	
	@Override
	public int getLayout() 
	{
		return R.layout.stock_running;
	}
	
	@Override
	public void query() 
	{
		String StartDate = BusiUtil.getValueFromIntent(getIntent(),"StartDate");
		String EndDate = BusiUtil.getValueFromIntent(getIntent(),"EndDate");
		String ProductId = BusiUtil.getValueFromIntent(getIntent(),"ProductId");
		// Branch, warehouse and set-of-books ids are read directly from the Intent, so they are
		// null when absent, while dates and product id go through BusiUtil.
		String BranchId = getIntent().getStringExtra("BranchId");
		String WarehouseId = getIntent().getStringExtra("WarehouseId");
		String SOBId = getIntent().getStringExtra("SOBId");
		try 
		{
			// Requests page curPageIndex with the middle page size; searchValue is trimmed so
			// stray spaces do not narrow the bill-number match.
			reportBusiness.queryRunningListData(curPageIndex, APPConstants.PageMiddleSize,StartDate, EndDate, ProductId,searchValue.trim(),BranchId,SOBId,WarehouseId);
		} catch (JSONException e) 
		{
			// A JSON error is only printed; super.query() still runs afterwards.
			e.printStackTrace();
		}		
	
		super.query();
	}

	@Override
	public void handle(Object result,MessageType messageType) 
	{
		// Results that are not BusinessData are ignored, as are successful replies for any action
		// other than the inventory detail.
		BusinessData l_data;
		try {
			
			if (result instanceof BusinessData) 
			{
				l_data = (BusinessData) result;
				JSONObject l_rpdata = l_data.getData();
				boolean isSuccess = l_rpdata
						.getBoolean(BusinessData.RP_IsSuccess);
				if (isSuccess) 
				{
					String actionName = l_data.getActionName();
					if("ACT_InventoryDetail".equals(actionName))
					{
						// The reply's data object is replaced by its "BillList" array so addData
						// receives a plain list, ordered by the "buinessdate" key.
						JSONArray jsonArray = l_rpdata.getJSONObject(BusinessData.PARAM_DATA).getJSONArray("BillList");
						l_rpdata.put(BusinessData.PARAM_DATA, jsonArray);
						addData(l_data,"buinessdate");
					}
				} else {
					String actionName = l_data.getActionName();
					// Only a timed-out inventory detail request offers a retry. Confirming shows
					// the list again and refreshes, and cancelling leaves the screen as it is. Any
					// other failure shows the server's message in a dialog.
					if("ACT_InventoryDetail".equals(actionName) && BusinessData.TimeOutCode.equals(l_rpdata.getString(BusinessData.RequstState)))
					{
						confirm(this.getResources().getString(R.string.time_out_tip),"确定","取消",new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
		                		mPullDownView.setVisibility(View.VISIBLE);
		                		llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
							
						}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					} 
					else
					{
						sendMessageToActivity(l_rpdata.getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}

				}
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() 
	{
		// An empty BranchId extra means the list covers all stores, which is passed to the adapter
		// as isAllStore.
		String BranchId = BusiUtil.getValueFromIntent(getIntent(),"BranchId");
		boolean isAllStore = StringUtil.isStringEmpty(BranchId);
		return new StockRunningAdapter(StockRunningActivity.this, listData,isAllStore);
	}


	@Override
	public void initListItemKey() 
	{
		// Each key names a row field kept from the reply; onItemClick reads rows by these exact
		// spellings, so a renamed key makes those lookups come back empty.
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
	}	

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View v, final int location, long id) 
	{
		VdsAgent.onItemClick(this, parent, v, location, id);
		// Taps are ignored during a refresh and for positions past the loaded rows, such as a
		// footer.
		if(this.getIsRefreshing())
			return;
		if(location >= listData.size()){
			return;
		}
		// Every field starts as an empty string, so a missing value simply matches none of the
		// type checks below.
		String PurchaseState = "";
		String buinessid = "";
		String writeback = "";
		String buinesscode = "";
		String buinesstype = "";
		String BillName = "";
		String BillType = "";
		String branchid = "";
		String createid = "";
		String busiuserid = "";
		if(!PurchaseState.equals("0")){
			buinessid = BusiUtil.getValueFromMap(listData.get(location), "buinessid");
			buinesstype = BusiUtil.getValueFromMap(listData.get(location), "buinesstype");
			writeback = BusiUtil.getValueFromMap(listData.get(location), "writeback");
			buinesscode = BusiUtil.getValueFromMap(listData.get(location), "buinesscode");
			createid = BusiUtil.getValueFromMap(listData.get(location), "createuserid");
			BillType = BusiUtil.getValueFromMap(listData.get(location), "billtype");
			busiuserid = BusiUtil.getValueFromMap(listData.get(location), "busiuserid");
			branchid = BusiUtil.getValueFromMap(listData.get(location), "branchid");
		}
		boolean hasPerm = false;
		// Business type "0" opens without the per-bill check; other rows need BusiUtil to allow
		// this user to see a bill by its business user, creator and branch, and a refusal only
		// shows a toast.
		if("0".equals(buinesstype) || BusiUtil.getLocalUserCanLookOtherBill(busiuserid,createid,branchid))
		{
			hasPerm = true;
		}else{
			AndroidUtil.showToastMessage(this, getString(R.string.no_perm_see_bill), Toast.LENGTH_LONG);
		}

		if(hasPerm){
			// Bills flagged as belonging to an old set of books stop here with a toast suggesting
			// a switch of book set.
			if("1".equals(BusiUtil.getValueFromMap(listData.get(location), "isoldsobbill"))){//旧账套单据
				AndroidUtil.showToastMessage(this,"单据不在当前账套，你可以切换账套显示",Toast.LENGTH_LONG);
				return;
			}
			Intent intent = new Intent();
			String notOpen = ""; 		//需在网页版中查看的功能名称

			// When IO is enabled, bill types 1 and 2 open the inbound or outbound IO detail by
			// "ioid", read-only; this takes precedence over the business type.
			if("1".equals(BillType) && BaseActivity.IsOpenIO == 1){
				intent.putExtra("IOId",BusiUtil.getValueFromMap(listData.get(location),"ioid"));
				intent.putExtra("BusiType", buinesstype);
				intent.setAction(WiseActions.IOInDetail_Action);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else if("2".equals(BillType) && BaseActivity.IsOpenIO == 1){
				intent.putExtra("IOId",BusiUtil.getValueFromMap(listData.get(location),"ioid"));
				intent.putExtra("BusiType", buinesstype);
				intent.setAction(WiseActions.IOOutDetail_Action);
				intent.putExtra("CanOperate", false);
				startActivity(intent);
			}else{
				// needAlert stays true only for types 6 and 8 to 11, which just set a feature
				// name; types that open a screen and unknown types clear it.
				boolean needAlert = true;
				if("1".equals(buinesstype))
				{
						needAlert = false;
						intent.putExtra("BuyId", buinessid);
						intent.putExtra("WriteBack", writeback);
						intent.putExtra("BuyNo", buinesscode);
						intent.putExtra("CanOperate", false);
						intent.setAction(WiseActions.BuyDetail_Action);
						startActivity(intent);
				}
				else if("3".equals(buinesstype))
				{
						needAlert = false;
						intent.putExtra("SaleId", buinessid);
						intent.putExtra("WriteBack", writeback);
						intent.putExtra("SaleNo", buinesscode);
						intent.putExtra("CanOperate", false);
						intent.setAction(WiseActions.SaleDetail_Action);
						startActivity(intent);
				}
				else if("2".equals(buinesstype))
				{
						needAlert = false;
						intent.setAction(WiseActions.BuyReturnDetail_Action);
						intent.putExtra("CanOperate", false);
						intent.putExtra("ReturnId", buinessid);
						startActivity(intent);
				}
				else if("4".equals(buinesstype))
				{
						needAlert = false;
						intent.putExtra("ReturnId", buinessid);
						intent.putExtra("CanOperate", false);
						intent.setAction(WiseActions.SaleReturnDetail_Action);
						startActivity(intent);
				}
				else if("5".equals(buinesstype))
				{
						needAlert = false;
						intent.setAction(WiseActions.InventoryCountsDetail_Action);
						intent.putExtra("IsWriteBack", writeback);
						intent.putExtra("TakBillId", buinessid);
						startActivity(intent);
				}
				else if("6".equals(buinesstype))
				{
					notOpen = "组装拆卸";
				}
				else if("7".equals(buinesstype))
				{
					needAlert = false;
					intent.setAction(WiseActions.TransferDetail_Action);
					intent.putExtra("TranId", buinessid);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}
				else if("8".equals(buinesstype))
				{
					notOpen = "借入";
				}else if("9".equals(buinesstype))
				{
					notOpen = "借出";
				}else if("10".equals(buinesstype))
				{
					notOpen = "借入归还";
				}else if("11".equals(buinesstype))
				{
					notOpen = "借出归还";
				}else if("12".equals(buinesstype))
				{
					// Type 12 opens the same sale detail as type 3, and type 13 below the same
					// purchase detail as type 1.
					notOpen = "";
					needAlert = false;
					intent.setAction(WiseActions.SaleDetail_Action);
					intent.putExtra("SaleId", buinessid);
					intent.putExtra("WriteBack", writeback);
					intent.putExtra("SaleNo", buinesscode);
					intent.putExtra("CanOperate", false);
					startActivity(intent);
				}else if("13".equals(buinesstype))
				{
					notOpen = "";
					needAlert = false;
					intent.putExtra("BuyId", buinessid);
					intent.putExtra("WriteBack", writeback);
					intent.putExtra("BuyNo", buinesscode);
					intent.putExtra("CanOperate", false);
					intent.setAction(WiseActions.BuyDetail_Action);
					startActivity(intent);
				}else if("31".equals(buinesstype)){
					intent.putExtra("SaleId",buinessid);
					intent.putExtra("CanOperate", false);
					intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
					startActivity(intent);
					needAlert = false;
				}else if("44".equals(buinesstype)){
					// Type 44 opens the cross-set-of-books stock screen. The balance passed is
					// inbound minus outbound, e.g. 10.0 in and 4.0 out gives 6.0.
					Map map = listData.get(location);
					double buinessoutcount = (Double)map.get("buinessoutcount");
					double buinessincount = (Double)map.get("buinessincount");

					intent.putExtra("WarehouseId",map.get("warehouseid").toString());
					intent.putExtra("WarehouseName",map.get("warehousesimplename").toString());
					intent.putExtra("ProductId",map.get("productid").toString());
					intent.putExtra("BranchId",map.get("branchid").toString());
					intent.putExtra("UnitName",map.get("unitname").toString());
					intent.putExtra("IsDecimal",IsDecimal);
					intent.putExtra("TotalIOBalCount",buinessincount-buinessoutcount);
					intent.setClass(this, com.obbedor.wise.seller.stock.StockAmongSobsActivity.class);
					startActivity(intent);
					needAlert = false;
				}else{
					needAlert = false;
				}
				if(needAlert)
				{
					// Product type 51 is pointed to a different web address than every other
					// product type; the alert text is the feature name followed by this line.
					if(BusiUtil.getProductType() == 51) {
						notOpen+="功能请在软件网页版中查看。\n（网页版登录地址：http://portal.example/）";
					}else
						notOpen+="功能请在软件网页版中查看。\n（网页版登录地址：http://app.example/）";
					alert(notOpen);
				}
			} 
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			final int location, long id) 
	{
		// Returning true consumes the long press during a refresh and on any real row; positions
		// past the data return false so the event is not consumed.
		if(this.getIsRefreshing())
			return true;
		
		if(location >= listData.size()){
			return false;
		}		
		
		return true;
	}


	@Override
	public void setNoData(boolean isNoData) {
		// Switches between the pull-down list and the no-data view so exactly one is visible.
		if (isNoData)
		{
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		} else
		{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		// Passes the click to VdsAgent before the id switch.
		VdsAgent.onClick(this, v);
		int vid = v.getId();
		switch (vid) {            
		
		default:
			break;
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        //注册传感器,SensorManager.SENSOR_DELAY_NORMAL
        if(sensorManager != null) {
        	sensorManager.registerListener(sensorEventListener,
            		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            		SensorManager.SENSOR_DELAY_NORMAL);
        }
		// Refreshes the base class's offline view each time the screen returns.
		initOfflineView();
    }
	
	@Override
    protected void onStop() {
        //取消注册
		super.onStop();
		if(sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
    }
	
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// With no help module id configured, the prepared Intent is dropped and no page opens.
		if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Report_Stock_Running))
			return;
		intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Report_Stock_Running);
		startActivity(intent);
	}
}
