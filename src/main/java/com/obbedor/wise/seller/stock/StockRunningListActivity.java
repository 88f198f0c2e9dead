/*
 * Shows a paged list of stock in/out movements for one product, filtered by the warehouse, branch
 * and product ids passed in the launching intent plus an optional search text typed into the title
 * bar. onCreate builds the views and business helpers, then calls query, which asks
 * SaleAndStorageBusiness for one page. The result comes back through handle, where successful list
 * results are appended and failures become a retry prompt or a message dialog. Tapping a row
 * checks the user's right to see the bill, then routes on its business type and bill type to a
 * read-only detail screen, a notice or a toast. Shaking the phone opens the help page for this
 * module.
 */
package com.obbedor.wise.seller.stock;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.ResultCallBack;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.obbedor.wise.seller.adapter.StockRunningListDataAdapter;

/**
 * 功能：库存维护->查询出入库流水
 */
public class StockRunningListActivity extends BaseListActivity
{
	/**
	 * Created in initViews and used by query to request each page, so initViews must run before
	 * the first query.
	 */
	SaleAndStorageBusiness saleBusiness = null;
    CommonBusiness commonBusiness = null;
	/**
	 * Read from the "IsDecimal" intent extra in initViews and forwarded to StockAmongSobsActivity
	 * for type 44 rows; being static, the last instance created sets the value for all instances,
	 * and it may be null when the extra is absent.
	 */
	public static String IsDecimal = "";
	public EditText et_key;
    /**
     * Sent with every page request as the search filter; it changes only when the search button is
     * tapped while the search box is already showing.
     */
    private String searchValue = "";//查询值
    /**
     * Given to the sensor listener in onCreate; a message with what 10 is handled as a shake and
     * opens help, unless IsOpenHelpPage is set, which keeps repeated shakes from stacking help
     * pages.
     */
    Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            //摇动手机事件
			if(msg.what == 10 && !IsOpenHelpPage)
			{
				shakeAction();
			}

        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created before the views so onResume can register it with the accelerometer; it is
        // unregistered again in onStop.
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		// Must come before query, because query calls saleBusiness, which initViews creates.
		initViews();
		query();
	}
	
	@Override
	public void reLoad()
	{
		super.reLoad();
	}
	
	/**
	 * 功能：初始化页面元素
	 */
	@SuppressWarnings("deprecation") 
	private void initViews()
	{
		// Matches the page size that query passes to queryProductIOList.
		nowPageSize = APPConstants.PageMinSize;
		TitleBarView titleBarView = (TitleBarView)this.findViewById(R.id.titleBar);//头部公共部分
		commonBusiness = new CommonBusiness(this);
		saleBusiness = new SaleAndStorageBusiness(this);

		// The search button has two steps: the first tap only opens the search box with its hint;
		// a tap while the box is open copies its text into searchValue and reloads, so for example
		// typing a bill number and tapping again requests the list filtered by that number.
		titleBarView.setBtnRightFirst(R.drawable.title_search_btn, (view) -> {
            if(titleBarView.getSearchIsShow())
            {
                searchValue = titleBarView.getSearchValue();
                reLoad();
            }else{
                titleBarView.showSearchCondition(true,"单据编号/往来单位名称");
            }
        }, "查询出入库流水");

		titleBarView.setTitle("商品出入库明细");
		IsDecimal = getIntent().getStringExtra("IsDecimal");
	}

	@Override
	public int getLayout() {
		return R.layout.stock_running_list;
	}
	
	@Override
	public void query()
	{
		// The extras are read again on every page and reload, so paging and search always keep the
		// same product, warehouse and branch; a missing extra is passed on as null.
		String productId = getIntent().getStringExtra("ProductId");
		String warehouseId = getIntent().getStringExtra("WarehouseId");
		String branchId = getIntent().getStringExtra("BranchId");

		try {

			// curPageIndex picks the page; a JSONException while building the request is only
			// printed, and super.query still runs afterwards.
			saleBusiness.queryProductIOList(warehouseId,branchId, productId, searchValue,curPageIndex,APPConstants.PageMinSize);//查询列表数据
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}
	
	@Override
	public void handle(Object result, MessageType what)
	{
		try {
			// Results that are not BusinessData are ignored.
			if(result instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData)result;
				
				// Only a successful ACT_queryProductIOList result is appended to the list, with
				// the business-date key passed along; successful results for other actions are
				// dropped.
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("ACT_queryProductIOList".equals(busiData.getActionName()))
					{
						addData(busiData, StockRunningListDataAdapter.PARAM_BuinessDate);
					}
				}else
				{
					// A timeout on the list request asks whether to retry; confirming shows the
					// list again, hides the empty view and refreshes, and cancelling does nothing.
					// Every other failure, including failures of other actions, shows the server's
					// message in a dialog.
					if("ACT_queryProductIOList".equals(busiData.getActionName()) && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState)))
					{
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", (dialog, which) -> {
							mPullDownView.setVisibility(View.VISIBLE);
							llNoDataRoot.setVisibility(View.GONE);
							onRefresh();
						},(dialog, which) -> {
						});
					}else
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {

		return new StockRunningListDataAdapter(this, listData);
	}
	
	/**
	 * Each key names a field kept for every row; onItemClick later reads "BusiUserId",
	 * "WarehouseId" and "ProductId" by these exact literal names, so renaming them here breaks the
	 * row tap.
	 */
	@Override
	public void initListItemKey() {
		listItemKey.add(StockRunningListDataAdapter.PARAM_BuinessName);
		listItemKey.add(StockRunningListDataAdapter.PARAM_BuinessDate);
		listItemKey.add(StockRunningListDataAdapter.PARAM_BuinessCode);
		listItemKey.add(StockRunningListDataAdapter.PARAM_CRName);
		listItemKey.add(StockRunningListDataAdapter.PARAM_BuinessOutCount);
		listItemKey.add(StockRunningListDataAdapter.PARAM_BuinessInCount);
		
		listItemKey.add(StockRunningListDataAdapter.PARAM_BuinessType);
		listItemKey.add(StockRunningListDataAdapter.PARAM_WriteBack);
		
		listItemKey.add(StockRunningListDataAdapter.PARAM_WarehouseName);
		listItemKey.add(StockRunningListDataAdapter.PARAM_BranchName);
		listItemKey.add(StockRunningListDataAdapter.PARAM_IONO);
		listItemKey.add(StockRunningListDataAdapter.PARAM_BillType);
		listItemKey.add(StockRunningListDataAdapter.PARAM_UnitName);

        listItemKey.add(StockRunningListDataAdapter.PARAM_BusiId);
        listItemKey.add(StockRunningListDataAdapter.PARAM_BranchId);
        listItemKey.add(StockRunningListDataAdapter.PARAM_CreateUserId);

		listItemKey.add(StockRunningListDataAdapter.PARAM_IOId);
		listItemKey.add(StockRunningListDataAdapter.PARAM_OrderStockCount);
		listItemKey.add("BusiUserId");
		listItemKey.add("WarehouseId");
		listItemKey.add("ProductId");
		
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The tracking call comes first so every tap is reported, even one that then returns
		// early.
		VdsAgent.onItemClick(this, parent, view, position, id);
		// Taps are ignored while a refresh is running and for positions past the end of listData.
		if(getIsRefreshing())
			return ;
		
		if(position>=listData.size())
			return ; 
		
		Map<String,Object> mapdata = listData.get(position);

		String busiUserId = "";
		String busiId = "",busiCode = "",WriteBack = "",branchId="",createUserId="",billType="";
		// Type "0" rows skip reading the bill fields and also skip the permission check below.
		String buinessType = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_BuinessType);
		if(!"0".equals(buinessType)){
            busiId = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_BusiId);
            busiCode = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_BuinessCode);
            WriteBack = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_WriteBack);
            branchId = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_BranchId);
            createUserId = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_CreateUserId);
            billType = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_BillType);
            busiUserId = BusiUtil.getValueFromMap(listData.get(position), "BusiUserId");
        }

        // Other types open only when getLocalUserCanLookOtherBill allows the bill's user, creator
        // and branch; otherwise a no-permission toast is shown.
        if("0".equals(buinessType) || BusiUtil.getLocalUserCanLookOtherBill(busiUserId,createUserId,branchId)){
            Intent intent = new Intent();
            String IOId = "";
            // Bill types 1 and 2 with IsOpenIO equal to 1 take precedence over the business type
            // and open the read-only in-stock or out-stock detail by IOId.
            if("1".equals(billType)&&IsOpenIO==1){
                IOId = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_IOId);
                intent.putExtra("IOId", IOId);
                intent.putExtra("BusiType", buinessType);
                intent.setAction(WiseActions.IOInDetail_Action);
                intent.putExtra("CanOperate",false);
                startActivity(intent);
            } else if("2".equals(billType)&&IsOpenIO==1){
                IOId = BusiUtil.getValueFromMap(listData.get(position), StockRunningListDataAdapter.PARAM_IOId);
                intent.putExtra("IOId", IOId);
                intent.putExtra("BusiType", buinessType);
                intent.setAction(WiseActions.IOOutDetail_Action);
                intent.putExtra("CanOperate",false);
                startActivity(intent);
            } else {

                // When CRName, BuinessCode and BuinessId are all empty, the bill is treated as
                // belonging to another account set and only a toast is shown.
                if (StringUtil.isStringEmpty(BusiUtil.getValueFromMap(listData.get(position), "CRName"))
                        && StringUtil.isStringEmpty(BusiUtil.getValueFromMap(listData.get(position), "BuinessCode"))
                        && StringUtil.isStringEmpty(BusiUtil.getValueFromMap(listData.get(position), "BuinessId")))
                    AndroidUtil.showToastMessage(StockRunningListActivity.this, "单据不在当前账套，你可以切换账套显示", Toast.LENGTH_LONG);
                else {
                    // needAlert stays true only for types 6, 8, 9, 10 and 11. Those show the web-version
                    // notice with tipName as the label. Unknown types fall to the last else and do
                    // nothing.
                    boolean needAlert = true;
                    // Stays empty unless one of the notice types below sets it; it only prefixes
                    // the notice text.
                    String tipName = "";
                    // Each handled type starts its detail screen with CanOperate false, so the
                    // screens open read-only; types 1 and 13 share the purchase detail and types 3
                    // and 12 share the sale detail.
                    if ("1".equals(buinessType)) {
                        intent.setAction(WiseActions.BuyDetail_Action);
                        intent.putExtra("BuyId", busiId);
                        intent.putExtra("WriteBack",WriteBack);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("2".equals(buinessType)) {
                        intent.setAction(WiseActions.BuyReturnDetail_Action);
                        intent.putExtra("CanOperate",false);
                        intent.putExtra("ReturnId", busiId);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("3".equals(buinessType)) {
                        intent.setAction(WiseActions.SaleDetail_Action);
                        intent.putExtra("SaleId", busiId);
                        intent.putExtra("WriteBack",WriteBack);
                        intent.putExtra("SaleNo",busiCode);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("4".equals(buinessType)) {
                        intent.setAction(WiseActions.SaleReturnDetail_Action);
                        intent.putExtra("ReturnId", busiId);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("14".equals(buinessType)) {//应收款
                        intent.setAction(WiseActions.ReceivePayAdd_Action);
                        intent.putExtra("BusiId", busiId);
                        intent.putExtra("WriteBack",WriteBack);
                        intent.putExtra("is_pay",false);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("15".equals(buinessType)) {//应付款
                        intent.setAction(WiseActions.ReceivePayAdd_Action);
                        intent.putExtra("BusiId", busiId);
                        intent.putExtra("WriteBack",WriteBack);
                        intent.putExtra("is_pay",true);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("16".equals(buinessType)) {
                        intent.setAction(WiseActions.IncomeAndPaySave_Action);
                        intent.putExtra("Id", busiId);
                        intent.putExtra("WriteBack",WriteBack);
                        intent.putExtra("is_in",true);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("17".equals(buinessType)) {
                        intent.setAction(WiseActions.IncomeAndPaySave_Action);
                        intent.putExtra("Id", busiId);
                        intent.putExtra("WriteBack",WriteBack);
                        intent.putExtra("is_in",false);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("20".equals(buinessType)) {
                        intent.putExtra("IOId", busiId);
                        intent.putExtra("BusiType", buinessType);
                        intent.setAction(WiseActions.IOOutDetail_Action);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("12".equals(buinessType)) {
                        intent.setAction(WiseActions.SaleDetail_Action);
                        intent.putExtra("SaleId", busiId);
                        intent.putExtra("WriteBack",WriteBack);
                        intent.putExtra("SaleNo",busiCode);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("13".equals(buinessType)) {
                        intent.setAction(WiseActions.BuyDetail_Action);
                        intent.putExtra("BuyId", busiId);
                        intent.putExtra("WriteBack",WriteBack);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("5".equals(buinessType)) {
                        // Type 5 passes its id as TakBillId and WriteBack as IsWriteBack, and sets
                        // no CanOperate extra.
                        intent.setAction(WiseActions.InventoryCountsDetail_Action);//库存盘点详情
                        intent.putExtra("IsWriteBack",WriteBack);
                        intent.putExtra("TakBillId",busiId);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("31".equals(buinessType)) {
                        // This action is given as a literal string rather than a WiseActions
                        // constant.
                        intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
                        intent.putExtra("SaleId", busiId);
                        intent.putExtra("CanOperate",false);
                        needAlert = false;
                        startActivity(intent);
                    } else if ("6".equals(buinessType)) {
                        tipName = "组装拆卸";
                    } else if ("7".equals(buinessType)) {
                        // When not in online mode, the transfer is first fetched by id, and the
                        // detail opens only when that request succeeds; an error shows the
                        // server's Message as a toast. In online mode the detail opens at once.
                        if(!BusiUtil.isOnlinePattern()){
                            JSONObject object = new JSONObject();
                            // busiId is reassigned above, so the anonymous callback can only
                            // capture this separate single-assignment copy.
                            String transferId = busiId;
                            try {
                                // A failed put is only printed; the request is still sent.
                                object.put("TranId",busiId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AsyncRequestUtil.getInstance(this).request(new ResultCallBack() {
                                @Override
                                public void onError(JSONObject error) throws JSONException {
                                    StockRunningListActivity.this.showToastMessage(error.getString("Message"));
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    startTransferDetail(intent, transferId);
                                }
                            },object,APPUrl.URL_Transfer_QueryTransferById);
                        } else {
                            startTransferDetail(intent, busiId);
                        }
                        // Cleared right away so no notice appears, even though the detail screen
                        // may open later from the callback.
                        needAlert = false;
                    } else if ("8".equals(buinessType)) {
                        tipName = "借入";
                    } else if ("9".equals(buinessType)) {
                        tipName = "借出";
                    } else if ("10".equals(buinessType)) {
                        tipName = "借入归还";
                    } else if ("11".equals(buinessType)) {
                        tipName = "借出归还";
                    } else if ("44".equals(buinessType)) {
                        // The casts and toString calls need every one of these entries in the row,
                        // with both counts stored as Double; a missing entry throws here.
                        double BuinessOutCount = (Double) mapdata.get(StockRunningListDataAdapter.PARAM_BuinessOutCount);
                        double BuinessInCount = (Double) mapdata.get(StockRunningListDataAdapter.PARAM_BuinessInCount);
                        String WarehouseId = mapdata.get("WarehouseId").toString();
                        String WarehouseName = mapdata.get("WarehouseName").toString();
                        String ProductId = mapdata.get("ProductId").toString();
                        String BranchId = mapdata.get("BranchId").toString();
                        String UnitName = mapdata.get("UnitName").toString();
                        // Net movement is in minus out; for example 5 in and 2 out gives 3.
                        double TotalIOBalCount = BuinessInCount - BuinessOutCount;

                        intent.putExtra("WarehouseId",WarehouseId);//仓库id
                        intent.putExtra("WarehouseName",WarehouseName);//仓库name
                        intent.putExtra("ProductId",ProductId);//商品id
                        intent.putExtra("BranchId",BranchId);//商品所在门店id
                        intent.putExtra("UnitName",UnitName);//商品单位
                        intent.putExtra("TotalIOBalCount",TotalIOBalCount);
                        intent.putExtra("IsDecimal",IsDecimal);
                        intent.setClass(StockRunningListActivity.this, StockAmongSobsActivity.class);
                        needAlert = false;
                        startActivity(intent);
                    } else {
                        needAlert = false;
                    }
                    if (needAlert) {
                        // Product type 51 picks the first web address for the notice, and any
                        // other product type picks the second.
                        if (BusiUtil.getProductType() == 51)
                            alert(tipName + "功能请在软件网页版中查看。\n（网页版登录地址：http://portal-a.example/）");
                        else
                            alert(tipName + "功能请在软件网页版中查看。\n（网页版登录地址：http://portal-b.example/）");
                    }
                }
            }
        }else
			AndroidUtil.showToastMessage(this,getString(R.string.no_perm_see_bill),Toast.LENGTH_LONG);
	}
	
	@Override
	public void setNoData(boolean isNoData)
	{
		// Shows either the pull-down list or the empty-data view, never both.
		if(isNoData)
		{
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else
		{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // sensorManager may be null, so registration is skipped then; the accelerometer is read at
        // the normal rate while the screen is visible.
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Runs on every resume, after the sensor is registered.
        initOfflineView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onResume, so no shakes are handled
        // while the activity is stopped.
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);
    }

    public void shakeAction()
    {
        // Opens the help page for the stock in/out detail module; it is reached only through
        // messageHandler.
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.StockQuery_Out_In_Detail);
        startActivity(intent);
    }

	/**
	 * Shared by the online and offline transfer branches, so both open the same read-only detail
	 * with the same TranId extra.
	 */
	private void startTransferDetail(Intent intent, String transferId) {
		intent.setAction(WiseActions.TransferDetail_Action);
		intent.putExtra("TranId", transferId);
		intent.putExtra("CanOperate", false);
		startActivity(intent);
	}
}
