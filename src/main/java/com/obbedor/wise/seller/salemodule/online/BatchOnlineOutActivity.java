/*
 * Lists online-shop sale orders, lets the user select up to 50 of them, and submits them as one
 * batch action chosen by the BatchType extra: accept, ship out, or both. Selection lives in static
 * fields shared with the list adapter, and onCreate resets them. Submitting sends the comma-joined
 * SaleIds with a fresh batch id, then a Timer polls the batch state every 500 ms. handle turns
 * each state reply into a percentage and, once Index reaches All, stops polling, reports failed
 * orders and clears the selection. progressHandler moves the bar forward and requeries the list at
 * 100.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchOnlineOutActivity extends BaseListActivity {
    // 批量操作类型：1 接单，2 发货出库，3 接单并发货
    private int batchType;
    private String actionTitle;
	
	/**
	 * These are static, so selection state outlives an activity instance. selectedDataList,
	 * selectCount and isAllSelect are reset in onCreate.
	 */
	public static List<View> ProductViewList;
	public static List<Map<String, Object>> selectedDataList;
	public static TextView allCount;
	public static int selectCount;
	public static Button selectAllBtn;
	public static boolean isAllSelect;
	static Dialog progressDialog ;
	/**
	 * Created by startStatePolling, so it stays null until the first batch is submitted.
	 */
	public Timer timer = null;
	IOBusiness ioBusiness = null;
	IOBusiness ioBusinessSecond = null;
	com.obbedor.wise.seller.business.SaleAndStorageBusiness saleAndstorageBusiness = new com.obbedor.wise.seller.business.SaleAndStorageBusiness(this);
	int progressValue = 0;
	/**
	 * Written by handle for each state reply and copied into progressValue when progressHandler
	 * runs.
	 */
	int pendingProgress= 0;
	ProgressBar progressBar = null;

	public static String saleId = "";
	public static Map<String, Boolean> productHasMoreUnit = new HashMap<String, Boolean>();
	
	/**
	 * The no-argument Handler binds to the thread that builds the activity, which is the main
	 * thread for an activity, so bar updates run there. The bar only moves forward: a reply whose
	 * percentage is below the one shown leaves it unchanged.
	 */
	final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0x111) {
				progressValue = pendingProgress;

				if (progressBar.getProgress() < progressValue) {
					progressBar.setProgress(progressValue);
				}
				
				// At 100 the dialog is dismissed, possibly a second time after handle already
				// closed it, and the list is queried again.
				if(progressValue==100){
					progressDialog.dismiss();
					query();
				}
			}
		}
	};
	
	private boolean pendingFlag=false;

	private int[] batchIndexes = new int[100];
	
	private String batchOutId ;
	
	/**
	 * Adds a row map to the shared selection; its SaleId entry is rewritten with the value
	 * BusiUtil reads from the same map.
	 */
	public static void submitDataPerProduct(int index,Map<String, Object> listItem) {
		listItem.put("SaleId",
				BusiUtil.getValueFromMap(listItem, "SaleId"));
		selectedDataList.add(listItem);
	}
	

	/**
	 * Linear search of the selection by SaleId. Returns the stored map, or null when nothing
	 * matches or no selection list exists. Each stored map needs a SaleId entry, or the equals
	 * call fails.
	 */
	public static Map<String, Object> isProductChecked(String saleId) {
		if(selectedDataList!=null){
			for (int i = 0; i < selectedDataList.size(); i++) {
				if(selectedDataList.get(i).get("SaleId").equals(saleId)){
					return selectedDataList.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Removes at most the first map whose SaleId string equals saleId. The break ends the loop
	 * right after removal, so iteration never continues over the shifted list.
	 */
	public static void removePerProductFor(String saleId) {
		if(selectedDataList!=null){
			for (int i = 0; i < selectedDataList.size(); i++) {
				Map<String, Object> perProduct = selectedDataList.get(i);
				if (perProduct.get("SaleId").toString().equals(saleId)) {
					selectedDataList.remove(perProduct);
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fresh selection every time the screen opens, since the static fields may still hold
		// choices from an earlier instance.
		selectedDataList = new LinkedList<Map<String, Object>>();
		selectCount = 0;
		isAllSelect = false;
		// Order matters: query reads filter views from menuroot, which only exists once
		// initFilterMenu has run.
		initViews();
		initFilterMenu();
		query();
	}

	@Override
	public int getLayout() {
		return R.layout.activity_batch_ioout;
	}
	
	/**
	 * Builds the dialog without showing it; the caller shows it. It also replaces progressBar, so
	 * each batch starts at 10 of 100.
	 */
	private void showProgressDialog(){
		View layout = getLayoutInflater()
				.inflate(R.layout.batch_out_dialog, null);
		progressBar = (ProgressBar) layout
				.findViewById(R.id.synProgressBar);
		TextView tvTitle = (TextView) layout.findViewById(R.id.alert_title);
		tvTitle.setText("正在进行批量"+actionTitle);
		Dialog dialog = new Dialog(BatchOnlineOutActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(layout);
		progressDialog = dialog;
		
		progressBar.setProgress(10);
		progressBar.setMax(100);
		dialog.setCancelable(false);
	}
	
	private void startStatePolling(){
		timer = new Timer();
		// First poll after 500 ms, then every 500 ms on the Timer's own thread, until handle
		// cancels it when the batch ends or fails.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					saleAndstorageBusiness
							.onlineOutBatchState(batchOutId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, 500, 500);
	}
	
	private void initViews(){
		// Defaults to 1 when the extra is missing, which gives the accept title.
		batchType = getIntent().getIntExtra("BatchType",1);
		allCount = (TextView) findViewById(R.id.all_count);
		selectAllBtn = (Button) findViewById(R.id.selectAllBtn);

		if (selectedDataList == null)
			selectedDataList = new ArrayList<Map<String, Object>>();

		ioBusiness = new IOBusiness(this);

		nowPageSize = APPConstants.PageMinSize;
		TitleBarView titleBarView = (TitleBarView)this.findViewById(R.id.titleBar);
	    actionTitle="接单";
        if(batchType==2){
            actionTitle = "发货出库";
        } else if(batchType==3){
            actionTitle = "接单并发货";
        }
		titleBarView.setTitle("批量"+actionTitle);
		titleBarView.setBtnRightSecond(R.drawable.title_filter_btn, v -> {
            onFilterMenuClick(v);
        }, "网店订单筛选");
		
		selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
		selectAllBtn.setOnClickListener(v -> {
            onSelectAllClick(v);
        });
		Boolean isDeadLine = UserLoginInfo.getInstances().getIsDeadLine();
		// With an expired account a timeout dialog is shown, and the batch button is left without
		// its label or click listener.
		if(isDeadLine){
			showTimeoutDialog();
			return;
		}
		
		Button ioInBtn = (Button) findViewById(R.id.ioInBtn);
		ioInBtn.setText(actionTitle);
		ioInBtn.setOnClickListener(v -> {
            onBatchButtonClick(v);
        });
	}
	
	private void onFilterMenuClick(View view)
    {
        slidingMenu.showMenu();
    }
    private void onSelectAllClick(View view)
    {
        selectAll();
    }
    private void onBatchButtonClick(View view)
    {
        BatchOnlineOutActivity self = BatchOnlineOutActivity.this;
        // Batch submission needs a server connection; offline it only shows a toast.
        if(!JoyinWiseApplication.isServer_can_connection())
            AndroidUtil.showToastMessage(self,"离线状态下不能进行批量操作",Toast.LENGTH_SHORT);
        else
            submitBatchOut();
    }
	
	private void initFilterMenu(){
		
		slidingMenu = initSlidingMenu(R.layout.sliding_order_online_sale_list);
		menuroot = slidingMenu.getMenu();
		// Bill-type filters are hidden on this screen, though the clear button still resets them.
		menuroot.findViewById(R.id.bill_type_1).setVisibility(View.GONE);
		menuroot.findViewById(R.id.bill_type_2).setVisibility(View.GONE);
		((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate))
		.setText("", getIntent().getStringExtra("StartCreateDate"));
		((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate))
		.setText("", getIntent().getStringExtra("EndCreateDate"));
		((SearchDropDownView) menuroot.findViewById(R.id.pay_way))
		.setText(getIntent().getStringExtra("PayType")
				, getIntent().getStringExtra("PayTypeStr"));

		((SearchDropDownView) menuroot.findViewById(R.id.deliver_startDate))
		.setText("", getIntent().getStringExtra("StartReceDate"));
		((SearchDropDownView) menuroot.findViewById(R.id.deliver_endDate))
		.setText("", getIntent().getStringExtra("EndReceDate"));
		
		
		menuroot.findViewById(R.id.clear_btn).setOnClickListener(v -> {
            onClearFilterClick(v);
        });
		
		menuroot.findViewById(R.id.finish_btn).setOnClickListener(v -> {
            onApplyFilterClick(v);
        });
		
		menuroot.findViewById(R.id.ll_finish_btn).setOnClickListener(v -> {
            onFilterDoneClick(v);
        });
		
	}
	
	private void onClearFilterClick(View view)
    {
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
    }
	private void onApplyFilterClick(View view)
    {
        BatchOnlineOutActivity self = BatchOnlineOutActivity.this;
        
        String startDate = ((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate)).getText();
        String endDate = ((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate)).getText();
        String payType = ((SearchDropDownView)menuroot.findViewById(R.id.pay_way)).getSelectValue();
        
        String startDeliveryDate = ((SearchDropDownView) menuroot.findViewById(R.id.deliver_startDate)).getText();
        String endDeliveryDate = ((SearchDropDownView) menuroot.findViewById(R.id.deliver_endDate)).getText();
        
		// Dates are compared as strings, so the order is right only when both share one
		// fixed-width format. Equal dates pass, since compareTo returns 0 for them.
		if(((StringUtil.isStringNotEmpty(startDate)) && StringUtil.isStringNotEmpty(endDate))){
        	int flag = startDate.compareTo(endDate);
        	if(flag >= 1){
        		alert("下单开始日期不能大于下单结束日期");
    			return;
        	}
        } 
        
		if(StringUtil.isStringNotEmpty(startDeliveryDate) && StringUtil.isStringNotEmpty(endDeliveryDate)){
			int flag = startDeliveryDate.compareTo(endDeliveryDate);
        	if(flag >= 1){
        		alert("送货开始日期不能大于送货结束日期");
    			return;
        	}
		}
		
        // Closes the menu and reloads the list with the new filters.
        slidingMenu.toggle();
        self.reLoad();
    }
	private void onFilterDoneClick(View view)
    {
        BatchOnlineOutActivity self = BatchOnlineOutActivity.this;
        slidingMenu.toggle();
        self.reLoad();
    }
	
	@Override
	@Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
		super.onItemClick(parent, view, position, id);
		if (position >= listData.size())
			return;
	}

	private void selectAll(){
		int itemCount = 0;
		// Select all rebuilds the selection from the top of the list, taking at most 50 orders.
		// Rows carrying PARAM_ShowHead are not added as orders but are still marked selected in
		// the adapter. Example: 60 rows with 5 headers among them stops after the 50th order, and
		// the rows after it keep their adapter state.
		if(!BatchOnlineOutActivity.isAllSelect){
			selectedDataList = new LinkedList<Map<String, Object>>();
			int checkedCount = 0;
			if(listData.size()>50){
				checkedCount = 50;
			}else{
				checkedCount = listData.size();
			}
			for (int i = 0,j=0; j < checkedCount && i < listData.size(); i++) {
				Map<String, Object> map=listData.get(i);
				if(!map.containsKey(BusinessData.PARAM_ShowHead)){
					submitDataPerProduct(i, map);
					j++;
				}
				((BatchOnlineOutListAdapter)adapter).isSelect.put(i, true);
				
			}

			if(selectedDataList!=null){
				itemCount = selectedDataList.size();
			}else{
				itemCount = 0;
			}
			
			selectAllBtn.setText("全不选");
			allCount.setText("共" + itemCount + "单"  );
			selectCount = itemCount;
			BatchOnlineOutActivity.isAllSelect = true;
		}else{
			// Deselect removes each listed row's SaleId from the selection; the count shown
			// afterwards is whatever remains in selectedDataList.
			for (int i = 0; i < listData.size(); i++) {
				removePerProductFor(listData.get(i).get("SaleId").toString());
				((BatchOnlineOutListAdapter)adapter).isSelect.put(i, false);
			}
			if(selectedDataList==null){
				itemCount = 0;
			}else{
				itemCount = selectedDataList.size();
			}
			selectAllBtn.setText("全选");
			allCount.setText("共" + itemCount + "单" );
			selectCount = itemCount;
			BatchOnlineOutActivity.isAllSelect = false;
		}
		adapter.notifyDataSetChanged();
		
	}

	private void submitBatchOut(){
		// selectCount, not the list size, gates submission; handle resets it to 0 after each
		// finished batch.
		if(selectCount==0){
			AndroidUtil.showToastMessage(this, "请先选中单据",Toast.LENGTH_LONG);
			return ;
		}

		try {
			StringBuilder batchList = new StringBuilder();
			StringBuilder orderNos = new StringBuilder();
			
			// Joins SaleIds with commas and no trailing comma, so the ids A, B and C become
			// "A,B,C".
			for (int i = 0; i < selectedDataList.size(); i++) {
				Map<String, Object> perProduct = selectedDataList.get(i);
				if(i != selectedDataList.size()-1){
					batchList.append(perProduct.get("SaleId")).append(",");
				}else{
					batchList.append(perProduct.get("SaleId"));
				}
			}
			
			// A new random id names this batch; the poller sends it to ask for this batch's
			// progress.
			batchOutId = UUID.randomUUID().toString();
			saleAndstorageBusiness
					.onlineBatchOut(batchList.toString(), batchType, batchOutId);
			
			startStatePolling();
			
			showProgressDialog();
			Dialog dialog = progressDialog;
		    dialog.show();
		    // Reports the dialog show to the GrowingIO agent when its class check matches.
		    if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
		        VdsAgent.showDialog(dialog);
		    }
		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void query() {
		// Collects the current filter views and intent extras and requests one page of at most
		// PageMiddleSize rows at curPageIndex, then defers to BaseListActivity.query.
		String StartDate = ((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate)).getText();
		String EndDate = ((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate)).getText();
		
		String debit = "";
		String shopOrderState = getIntent().getStringExtra("ShopOrderState");
		String PayType = ((SearchDropDownView)menuroot.findViewById(R.id.pay_way)).getSelectValue();
		
		String StartReceDate = ((SearchDropDownView)menuroot.findViewById(R.id.deliver_startDate)).getText();
		String EndReceDate = ((SearchDropDownView)menuroot.findViewById(R.id.deliver_endDate)).getText();

		String keyword = getIntent().getStringExtra("Searchkey");
		
        try {
            saleAndstorageBusiness.queryOrderOnlineSaleList(APPConstants.PageMiddleSize, curPageIndex, "", "1", keyword,
                    1, StartDate, EndDate, debit, shopOrderState,  PayType,
                    StartReceDate, EndReceDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		super.query();
	}

	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				// A failed reply to any action goes to the else branch below.
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {

					if (busiData.getActionName().equals("ACT_QUERY_ORDER_ONLINE_SALE_LIST")) {
						// Rows go to the base list, with SaleDate passed to addData as its key.
						addData(busiData,"SaleDate");
					
					}else if("ACT_BATCH_ORDER_ONLINE_BATCH_STATE".equals(busiData.getActionName())){
						//更新progress
						JSONObject obj = busiData.getData().getJSONObject("Data");
						if(obj.has("Index")){
							int Index = StringUtil.StringToInt(obj.getString("Index").toString());
							int total = StringUtil.StringToInt(obj.getString("All").toString());
							// The percentage uses integer division: Index 3 of All 7 gives 42. An
							// All of 0 (a batch of no orders) counts as done, 100.
							pendingProgress = total == 0 ? 100 : Index*100/total;
							
							// Index equal to All ends the batch: the dialog closes, polling stops
							// and results are reported. An empty batch, 0 of 0, also lands here.
							if(Index==total){
								progressDialog.dismiss();
								timer.cancel();
								if(obj.has("ErrorList")){ //结果处理
									JSONArray errorList = obj.getJSONArray("ErrorList");
									if(errorList.length()>0){
										StringBuilder errNo = new StringBuilder();
										for (int i = 0; i < errorList.length(); i++) {
											errNo.append(errorList.getJSONObject(i).getString("OrderNo")).append("\n");
										}
										// With one order selected, its failure reason is toasted
										// and the list reloaded. With more, the failing order
										// numbers are listed, and confirming the alert finishes
										// the activity.
										if(selectCount==1){
										    AndroidUtil.showToastMessage(this, errorList.getJSONObject(0).getString("Reason"),Toast.LENGTH_SHORT);
                                            query();
										}else
										    alert("批量"+actionTitle+"成功，以下单据不允许"+actionTitle+"操作\n" + errNo.toString(), "知道了",
										        (dialog,which) -> {
										            onAlertConfirm(dialog,which);
										        });
									}
								}else{
									AndroidUtil.showToastMessage(this, "批量"+actionTitle+"成功",Toast.LENGTH_SHORT);
									this.finish();
								}
								// The selection is reset after every finished batch, with or
								// without errors.
								allCount.setText("共0单" );
	        					selectCount=0;
	        					selectedDataList = null;
	        					selectedDataList = new LinkedList<Map<String, Object>>();
	        					selectAllBtn.setText("全选");
	        					BatchOnlineOutActivity.isAllSelect = false;
							}
							// Sent for every state reply, even after the batch ended, so the
							// handler can move the bar and, at 100, reload the list.
							progressHandler.sendEmptyMessage(0x111);
							
						}
					}
					
				} else {
                    // A failed submission stops the poller and closes the dialog right away.
                    if("ACT_BATCH_ORDER_ONLINE_BATCH_OPERATE".equals(busiData.getActionName())){
                        timer.cancel();
                        progressDialog.dismiss();
                    }

					AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
					// 批量操作未开始时（如列表查询失败）没有计时器和进度框
					if (timer != null) {
						timer.cancel();
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	 private void onAlertConfirm(DialogInterface dialog, int which)
	    {
	        finish();
	    }
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new BatchOnlineOutListAdapter(this, listData);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Pay-way picker result: the pay_way view takes the chosen value and its label.
		if(requestCode == 43 && resultCode == 1){
			((SearchDropDownView) menuroot.findViewById(R.id.pay_way)).setText(data.getStringExtra("Type"), data.getStringExtra("TypeStr"));
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open filter menu instead of leaving the screen.
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
				return true;
			} else{
				return super.onKeyDown(keyCode, event);
			}
		}
		
		return super.onKeyDown(keyCode, event);
    }
	@Override
	public void initListItemKey() {
		// Keys the base list keeps for each row; the selection code reads SaleId from these row
		// maps, so it must stay listed.
		listItemKey.clear();
		listItemKey.add("SaleNo");
		listItemKey.add("SaleDate");
		listItemKey.add("ProductNameStr");
		listItemKey.add("SaleId");
		listItemKey.add("DiscountRate");
		listItemKey.add("SaleAmt");
		listItemKey.add("CreateUserId");
		listItemKey.add("DiscountAmt");
		listItemKey.add("ReceAmt");
		listItemKey.add("CreateUserName");
		listItemKey.add("SaleUserName");
		listItemKey.add("ClientName");
		listItemKey.add("ShopOrderState");
		listItemKey.add("SaleUser");
		listItemKey.add("PayType");
		listItemKey.add("FAReceAmt");

	}

	@Override
	public void setNoData(boolean noData) {
		// Shows either the pull-down list or the empty-state view, never both.
		if (noData) {
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
}
