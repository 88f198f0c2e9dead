/*
 * Screen that lists outbound stock documents, lets the user select up to 50 of them and sends them
 * as one batch outbound request, showing a progress dialog while it polls the batch state.
 * onCreate resets the selection, initViews checks permission and wires the select-all and submit
 * buttons, and query requests a page of documents using filters from the launching intent. Every
 * server reply comes back through handle, which branches on the action name: list results fill the
 * list, the batch result resets the selection, and batch-state results move the progress bar
 * forward. Selection state lives in static fields, so it outlives any one instance and is reset on
 * creation and after each batch result. Submitting must send the batch request, start polling and
 * only then build and show the dialog.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BatchIOOutListAdapter;
import com.obbedor.wise.seller.adapter.IONotOutListDataAdapter;
import com.obbedor.wise.seller.adapter.IOOutListDataAdapter;
import com.obbedor.wise.seller.business.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class BatchIOOutActivity extends BaseListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The selection fields are static and keep their values from any earlier instance, so they
		// are reset here before the views and the first query use them.
		selectedDataList = new LinkedList<Map<String,Object>>();
		selectCount = 0;
		isAllSelect = false;
		initViews();
		query();
	}

	@Override
	public void onDestroy() {
		// The static view references are cleared only when they point at this instance's views, so
		// the destroyed activity is not kept reachable and views set by a newer instance stay in
		// place.
		if (allCount != null && allCount.getContext() == this) {
			allCount = null;
		}
		if (selectAllBtn != null && selectAllBtn.getContext() == this) {
			selectAllBtn = null;
		}
		super.onDestroy();
	}
	
	public static List<View> ProductViewList = null;
	
	/**
	 * Each entry is a list row map holding at least "IOId" and "WarehouseId"; submitBatchOut joins
	 * these values in list order.
	 */
	public static List<Map<String, Object>> selectedDataList = null; //选中单据的数据，用于获取对应单号
	
	public static String productId = "";

	public static Map<String, Boolean> productHasMoreUnit = new HashMap<String, Boolean>();

	public static TextView allCount = null;
	
	public static Button selectAllBtn = null;
	
	/**
	 * Set to selectedDataList.size() after each toggle and reset to 0 after a batch result;
	 * submitBatchOut refuses to send while it is 0.
	 */
	public static int selectCount = 0;
	
	public static boolean isAllSelect = false;
	
	static Dialog batchDialog = null;
	/**
	 * Appends the row itself to the shared selection after copying its IOId under the "IOId" key.
	 * No duplicate check is made here, so the same row can be added twice.
	 */
	public static void submitDataPerProduct(int position, Map<String, Object> data){
		data.put("IOId", BusiUtil.getValueFromMap(data, BatchIOOutListAdapter.PARAM_IOId));
		data.put("WarehouseId", data.get("WarehouseId"));
		selectedDataList.add(data);
	}
	
	
	/**
	 * 检测此当前id的单据是否已经选中，若已经选中，则返回选中的单据数据
	 * @param orderID
	 */
	public static Map<String, Object> isProductChecked(String orderID)
	{
		// Returns the first entry whose IOId equals orderID, or null when nothing matches or the
		// list was never created.
		if(selectedDataList!=null)
		{
			for(int i =0;i<selectedDataList.size();i++)
			{
				if(selectedDataList.get(i).get("IOId").equals(orderID))
				{
					return selectedDataList.get(i);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 删除selectedDataList中对应单号的数据，具体逻辑和方法isProductChecked是相呼应的
	 * @param orderID
	 */
	public static void removePerProductFor(String orderID){
		// Removes only the first matching entry and returns at once, so the loop never continues
		// over indexes that the removal has shifted.
		for (int i = 0 ; (selectedDataList != null
				&& i < selectedDataList.size()); i++) {
			Map<String, Object> mapData = selectedDataList.get(i);
			if(mapData.get("IOId").toString().equals(orderID)){
				selectedDataList.remove(mapData);
				return;
			}
		}
	}
	
	
	
	public Timer timer = null;
	
	IOBusiness ioBusiness = null;
	
	IOBusiness ioBusinessBackup = null;

	@Override
	public int getLayout() {
		return R.layout.activity_batch_ioout;
	}

	/**
	 * Builds the untitled, non-cancelable progress dialog and stores it in batchDialog but does
	 * not show it; submitBatchOut shows it. The bar starts at 10 of 100.
	 */
	private void showProgressDialog(){
		
		LayoutInflater inflater = getLayoutInflater();
		View layout =  inflater.inflate(R.layout.batch_out_dialog, null);
		progressBar = (ProgressBar) layout.findViewById(R.id.synProgressBar);
		Dialog currentDialog = new Dialog(this);
		currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		currentDialog.setContentView(layout);
		batchDialog = currentDialog;
		progressBar.setProgress(10);
		progressBar.setMax(100);
		currentDialog.setCancelable(false);
	}
	
	/**
	 * 开启进度查询线程
	 */
	private void startBatchStatePolling(){
		// Resets targetProgress so a new batch counts from 0. The timer fires at once and then
		// every 500 ms, sending a batch-state request each time; the replies arrive in handle.
		targetProgress = 0;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					ioBusiness.iOOutBatchState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//立即执行任务，并且创建进度循环
		}, 0,500);
	}
	
	
	/**
	 * 点击批量出库按钮后的，进度框
	 */
	int progress = 0;
	int targetProgress = 0;
	ProgressBar progressBar = null;
	/**
	 * On message 0x111 the bar takes targetProgress but is only ever moved forward. For example, a
	 * bar at 10 stays at 10 when the target is 10 and moves to 20 after the next state reply. At
	 * exactly 100 the dialog closes and the list is reloaded.
	 */
	final Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 0x111)
			{
				progress = targetProgress;
				if(progressBar.getProgress()<progress)
				{
					progressBar.setProgress(progress);
				}
				if(progress == 100)
				{
					batchDialog.dismiss();
					query();
				}
			}

		}
	};
	
	
	
	private void initViews() {
		// finish() does not return from this method, so the rest of initViews still runs when
		// permission is missing.
		if (!BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_WAREHOUSE_OUT)) {
			AndroidUtil
					.showToastMessage(this, 
							getResources().getString(
											R.string.no_perm), Toast.LENGTH_LONG);
			this.finish();
		}
		allCount = (TextView) findViewById(R.id.all_count);
		selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
		//变量初始化
		if (selectedDataList == null) {
			selectedDataList = new ArrayList<Map<String, Object>>();
		}
		ioBusiness = new IOBusiness(this);
		// Paging uses the smallest page size, the same size query passes to the server.
		nowPageSize = APPConstants.PageMinSize;
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("批量出库");
		
		selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
		selectAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				toggleSelectAll();
			}
		});
		
		Button inBtn = (Button) findViewById(R.id.ioInBtn);
		inBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The batch is only submitted while the application reports that the server can be
				// reached; otherwise a toast explains that offline batch outbound is not allowed.
				if(JoyinWiseApplication.isServer_can_connection()){
					submitBatchOut();
				}else{
					AndroidUtil.showToastMessage(BatchIOOutActivity.this, 
								"离线状态下不能进行批量出库", Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		VdsAgent.onItemClick(this, parent, v, position, id);
		super.onItemClick(parent, v, position, id);
		// Positions at or beyond the data size are ignored.
		if(position>=listData.size())
		{
			return;
		}
	}
	
	/**
	 * Selecting replaces the selection with a new list and adds at most 50 rows, skipping header
	 * rows (those with the ShowHead key). Header rows are still marked selected in the adapter.
	 * For example, with 60 rows and a header at index 0, rows 1 to 50 are added and rows 0 to 50
	 * are marked.
	 */
	private void toggleSelectAll(){
		if(!isAllSelect){
			selectedDataList = new LinkedList<Map<String,Object>>();
			int maxCount = listData.size();
			if(listData.size()>50)
			{
				maxCount = 50;
			}
			int addedCount = 0;
			for(int i = 0;addedCount<maxCount;i++)
			{
				if(i>=listData.size())
				{
					break;
				}
				Map<String, Object> rowData = listData.get(i);
				if(!rowData.containsKey(BusinessData.PARAM_ShowHead))
				{
					submitDataPerProduct(i, rowData);
					addedCount++;
				}
				((BatchIOOutListAdapter)adapter).isSelect.put(i, true);
			}
			
			// The count shown and stored in selectCount is the real selection size, which can be
			// lower than the number of marked rows because headers are skipped.
			int count = 0;
			if(selectedDataList==null)
			{
				count = 0;
			}
			else{
				count = selectedDataList.size();
			}
			
			selectAllBtn.setText("全不选");
			allCount.setText("共"+count+"条");
			selectCount = count;
			isAllSelect = true;
		} else {
			// Deselecting removes each row's IOId from the selection and unmarks every row, not
			// just the first 50.
			for(int i = 0;i<listData.size();i++)
			{
				Map<String, Object> mapData = listData.get(i);
				String ioId = mapData.get("IOId")
						.toString();
				removePerProductFor(ioId);
				((BatchIOOutListAdapter)adapter).isSelect.put(i, false);
			}
			
			int count = 0;
			if(selectedDataList==null)
			{
				count = 0;
			}
			else{
				count = selectedDataList.size();
			}
			selectAllBtn.setText("全选");
			allCount.setText("共"+count+"条");
			selectCount = count;
			isAllSelect = false;
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * 点击批量出库了
	 */
	private void submitBatchOut()
	{
		// A zero selectCount only shows a toast; nothing is sent.
		if(selectCount==0)
		{
			AndroidUtil.showToastMessage(BatchIOOutActivity.this,
					"请先选中单据", Toast.LENGTH_LONG);
		}
		else{
		try {
			StringBuilder ioIds = new StringBuilder();
			StringBuilder warehouseIds = new StringBuilder();
			// Builds two parallel comma-joined strings with no trailing comma. For example, rows
			// (A, warehouse 1) and (B, warehouse 2) give "A,B" and "1,2", so the server can pair
			// them by position.
			for (int i = 0; i < selectedDataList.size(); i++) {
				Map<String, Object> mapData = selectedDataList.get(i);
				if(i!=selectedDataList.size()-1)
				{
					ioIds.append(mapData.get("IOId")).append(",");
					warehouseIds.append(mapData.get("WarehouseId")).append(",");
				}
				else{
					ioIds.append(mapData.get("IOId"));
					warehouseIds.append(mapData.get("WarehouseId"));
				}
			}
			
			// The batch request goes out first, then polling starts, then the dialog is built and
			// shown. The handler and handle use batchDialog, so it must exist before their first
			// progress update.
			ioBusiness.iOOutBatch(ioIds.toString(),warehouseIds.toString());
			startBatchStatePolling();
			this.showProgressDialog();
			if(batchDialog instanceof Dialog){
				// VdsAgent.showDialog shows the dialog through the GrowingIO agent so that the
				// display is tracked.
				VdsAgent.showDialog(batchDialog);
			}else{
				batchDialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
	}
	
	@Override
	public void query() {
		// Every filter comes from the launching intent's extras; a missing extra reads as null and
		// is passed on as it is.
		String isShowWriteBack = getIntent()
				.getStringExtra("isShowWriteBack");
		String createStartDate = getIntent().getStringExtra(
				"SearchCreateStartDate");
		String createEndDate = getIntent().getStringExtra(
				"SearchCreateEndDate");
		String startDate = getIntent().getStringExtra(
				"searchStartDate");
		String endDate = getIntent().getStringExtra(
				"searchEndDate");
		String deliverStartDate = getIntent().getStringExtra(
				"deliverStartDate");
		String deliverEndDate = getIntent().getStringExtra(
				"deliverEndDate");
		String searchCreateUser = getIntent().getStringExtra(
				"searchCreateUser");
		String searchUser = getIntent().getStringExtra(
				"SearchUser");
		String searchWarehouseId = getIntent().getStringExtra(
				"searchWarehouseId");
		String remark = getIntent()
				.getStringExtra("remark");
		String branchId = getIntent()
				.getStringExtra("branchId");
		String busiType = getIntent()
				.getStringExtra("busiType");
		String search_key = getIntent().getStringExtra("search_key");
		
		try {
			// The literal "0" is passed alongside the filters, and the page requested is
			// curPageIndex at the minimum page size.
			ioBusiness.queryIOOutList(last_read_out_list_time,
				busiType, branchId, remark, "0", isShowWriteBack,
				searchWarehouseId, search_key, createStartDate, createEndDate,
				startDate, endDate, searchCreateUser, searchUser,
				curPageIndex, APPConstants.PageMinSize, deliverStartDate,
				deliverEndDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}
	
	@Override
	public void handle(Object event, MessageType type) {
		try {
			if(event instanceof BusinessData)
			{
				BusinessData businessdata = (BusinessData)event;
				if(businessdata.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if(IOBusiness.ACT_IO_OUT_List.equals(businessdata.getActionName()))
					{
						addData(businessdata,IOOutListDataAdapter.PARAM_IODate);
					}
					else if(IOBusiness.ACT_IO_OUT_Batch.equals(businessdata.getActionName()))
					{
						// A successful batch reply sets the target to 90, closes the dialog and
						// stops polling, whatever progress the bar has reached.
						targetProgress = 90;
						batchDialog.dismiss();
						timer.cancel();
						JSONArray errarr = businessdata.getData().getJSONObject("Data").getJSONArray("ErrorResult");
						if(businessdata.getData().getJSONObject("Data").getJSONArray("ErrorResult").length()>0)
						{
							// Bill numbers of every rejected document are collected for the
							// multi-document message below.
							List<String> billnoarr = new LinkedList<String>();
							for(int i = 0;i<errarr.length();i++)
							{
								billnoarr.add(errarr.getJSONObject(i).getString("billno"));
							}
							// With a single selected document, the first error's errortype picks
							// the toast ("2", "4" and "5" use fixed texts; "1" and any other type
							// show the server's mobilemessage), and the list is then reloaded.
							if(selectCount==1)
							{
								if(errarr.getJSONObject(0).getString("errortype").equals("2"))
								{
									AndroidUtil
									.showToastMessage(BatchIOOutActivity.this,
											"该单据含有序列号商品，不允许批量出库", Toast.LENGTH_SHORT);
								}
								else if(errarr.getJSONObject(0).getString("errortype").equals("1"))
								{
									AndroidUtil
									.showToastMessage(BatchIOOutActivity.this,
											errarr.getJSONObject(0).getString("mobilemessage").toString(), Toast.LENGTH_SHORT);
								}
								else if(errarr.getJSONObject(0).getString("errortype").equals("4"))
								{
									AndroidUtil
									.showToastMessage(BatchIOOutActivity.this,
											"该仓库已停用，不允许批量出库", Toast.LENGTH_SHORT);
								}
								else if(errarr.getJSONObject(0).getString("errortype").equals("5"))
								{
									AndroidUtil
									.showToastMessage(BatchIOOutActivity.this,
											"该单据经手人为空，不允许批量出库", Toast.LENGTH_SHORT);
								}
								else{
									AndroidUtil
									.showToastMessage(BatchIOOutActivity.this,
											errarr.getJSONObject(0).getString("mobilemessage").toString(), Toast.LENGTH_SHORT);
								}
								query();
							}
							else{
							// With several documents, the rejected bill numbers are listed in an
							// alert, and confirming it closes the screen.
							alert("批量出库成功，下列单据含有序列号商品或销售单已作废，不允许批量出库\n"+billnoarr, "确定", new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									BatchIOOutActivity.this.finish();
								}
							});
							}
						}
						else{
							// With no errors, the server message is shown and the screen closes.
							AndroidUtil.showToastMessage(BatchIOOutActivity.this,
									businessdata.getData().getString(BusinessData.RP_Message), Toast.LENGTH_SHORT);
							this.finish();
						}
						// The selection is always reset after a successful batch reply, and the
						// shared reload flag is set.
						allCount.setText("共0条");
						selectCount = 0;
						selectedDataList = null;
						selectedDataList = new LinkedList<Map<String,Object>>();
						selectAllBtn.setText("全选");
						isAllSelect = false;
						BaseTabListActivity.isRunReloadOnce = true;
					}
					else if(IOBusiness.ACT_IO_OUT_BatchState.equals(businessdata.getActionName()))
					{
						// The parsed Index is not used. Progress rises by a fixed 10 for each
						// state reply, so polling stops after the eighth reply, when the target
						// reaches 80.
						StringUtil.StringToInt(businessdata.getData().getJSONObject("Data").getString("Index").toString());
						targetProgress += 10;
						if(targetProgress==80)
						{
							timer.cancel();
						}
						progressHandler.sendEmptyMessage(0x111);
					}
				}
				else{
					// A failed batch reply stops polling and closes the dialog before the error is
					// reported.
					if(IOBusiness.ACT_IO_OUT_Batch.equals(businessdata.getActionName()))
					{
						  timer.cancel();
						  batchDialog.dismiss();
					}
    				// Because && binds tighter than ||, this reads as (list timeout) or (batch
    				// timeout).
    				if(IOBusiness.ACT_IO_OUT_List.equals(businessdata.getActionName())
    						&& BusinessData.TimeOutCode.equals(businessdata.getData().getString(BusinessData.RequstState)) ||
    					IOBusiness.ACT_IO_OUT_Batch.equals(businessdata.getActionName())
    					&& BusinessData.TimeOutCode.equals(businessdata.getData().getString(BusinessData.RequstState))
    					)
    				{
					// On a timeout the user may retry: confirming shows the list again and
					// refreshes it, while cancelling does nothing.
					confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",new DialogInterface.OnClickListener(){
					@Override
					@Instrumented
						public void onClick(
							DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							mPullDownView.setVisibility(View.VISIBLE);
							llNoDataRoot.setVisibility(View.GONE);
							onRefresh();
						}
					},new DialogInterface.OnClickListener(){
    					@Override
    					@Instrumented
						public void onClick(
								DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
						}
					});
    				}
    				else{
					  // Any other failure shows the server message, then stops polling and closes
					  // the dialog when they exist.
					  AndroidUtil.showToastMessage(BatchIOOutActivity.this,
							businessdata.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
					  // 列表查询失败时可能尚未开始批量出库
					  if (timer != null) {
						  timer.cancel();
					  }
					  if (batchDialog != null) {
						  batchDialog.dismiss();
					  }
    				}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private boolean hasPendingRequest = false;

	private int[] indexBuffer = new int[100];

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// Each call builds a new adapter over the shared listData; toggleSelectAll casts adapter
		// to this type to update its isSelect marks.
		return new BatchIOOutListAdapter(BatchIOOutActivity.this,
				listData);
	}

	@Override
	public void initListItemKey() {
		// The row keys are rebuilt from scratch. "WarehouseId" is listed along with the adapter's
		// keys because submitBatchOut reads it from each selected row.
		listItemKey.clear();
		listItemKey.add(IONotOutListDataAdapter.PARAM_IOId);
		listItemKey.add(IONotOutListDataAdapter.PARAM_IONo);
		listItemKey.add(IONotOutListDataAdapter.PARAM_IOState);
		listItemKey.add(IONotOutListDataAdapter.PARAM_IODate);
		listItemKey.add(IONotOutListDataAdapter.PARAM_BusiNo);
		listItemKey.add(IONotOutListDataAdapter.PARAM_CRName);
		listItemKey.add(IONotOutListDataAdapter.PARAM_CRType);
		listItemKey.add(IONotOutListDataAdapter.PARAM_WarehouseName);
		listItemKey.add(IONotOutListDataAdapter.PARAM_BranchName);
		listItemKey.add(IONotOutListDataAdapter.PARAM_BusiType);
		listItemKey.add(IONotOutListDataAdapter.PARAM_WriteBack);
		listItemKey.add(IONotOutListDataAdapter.PARAM_IOType);
		listItemKey.add(IONotOutListDataAdapter.PARAM_HasRead);
		listItemKey.add("WarehouseId");
	}

	@Override
	public void setNoData(boolean isNoData) {
		// Shows either the pull-down list or the empty-state view, never both.
		if (isNoData) {
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

}
