/*
 * Lists notices in a paged pull-down list and lets the user add, view, edit or delete them.
 * onCreate closes the screen outside online mode; otherwise it builds the title bar and calls
 * query, which asks for a page of notices and the account-set state. Replies arrive later in
 * handle, which routes by action name to addData, getSOBState, or a toast followed by reLoad after
 * a removal. A tap opens NoticeAddActivity with the detail flag, and a long press shows a bottom
 * panel with edit, delete and cancel buttons, each checking LoginActivity.IsCanEditData and menu
 * permissions. Shaking the device opens the notice help page while the accelerometer listener is
 * registered between onResume and onStop.
 */
package com.obbedor.wise.seller.order.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.NoticeOrderListAdapter;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.views.ContentPad;

import java.util.Map;

import org.json.JSONException;

public class NoticeOrderListActivity extends BaseListActivity {
	BankAccountBusiness bankAccountBusiness = null;
	SaleAndStorageBusiness saleStorageBusiness = null;
	private String keyword = "";
	/**
	 * Set from the tapped row's "Id" in onItemClick before the detail screen opens.
	 */
	public String NoticeID;

	private ContentPad contentPad;
	private TitleBarView titleBar = null;
	private FinanacialManagementBusiness financeBusiness;
	private View contextPadView;
	/**
	 * True once showContextPad has posted the panel, and false again whenever one of its buttons
	 * hides it.
	 */
	private boolean padShowing;
	/**
	 * Permission key passed to BusiUtil.getPermByMenuId for both the add/edit check and the delete
	 * check.
	 */
	private String menuId = "160401";
	
	/**
	 * Counts the buttons added to the current panel and is reset on each showContextPad call; the
	 * cancel button is not counted.
	 */
	private int padButtonCount = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shake events reach messageHandler through this listener.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		
		// The return keeps initView and query from running on an activity that is already
		// finishing.
		if(!BusiUtil.isOnlinePattern()){
			AndroidUtil.showToastMessage(NoticeOrderListActivity.this, "兼容模式不支持该功能", Toast.LENGTH_SHORT);
			finish();
			return;
		}
		
		initView();
		query();
	}
	
	private void initView() {
		saleStorageBusiness = new SaleAndStorageBusiness(this);//销售及库存
		bankAccountBusiness = new BankAccountBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("公告");
		financeBusiness = new FinanacialManagementBusiness(this);
		titleBar.setBtnRightFirst(R.drawable.title_add_btn,
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// The add permission is checked first, then the account-set edit flag;
						// only when both pass does NoticeAddActivity open, with no "Id" extra.
						if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
							AndroidUtil.showToastMessage(NoticeOrderListActivity.this,getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
						}else{
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(NoticeOrderListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							}else{
								Intent intent = new Intent(NoticeOrderListActivity.this,
										NoticeAddActivity.class);
								startActivity(intent);
							}
						}
					}
				}, "新增公告");
	}

	// 业务查询
		public void query() {
			try {
				// Requests page curPageIndex with the middle page size. Both requests are
				// asynchronous and answered in handle; a JSONException from this call skips
				// querySOBState.
				financeBusiness.queryNoticeList(curPageIndex, APPConstants.PageMiddleSize);
				querySOBState();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after the requests are sent, even when building them threw.
			super.query();
		}
	// 获取账套状态
		public void getSOBState(BusinessData busData) throws JSONException {
			// Stores the account-set state code from PARAM_DATA in the inherited state field.
			state = busData.getData().getInt(BusinessData.PARAM_DATA);
		}

		public int getLayout() {
			return R.layout.bank_account_tran_list;
		}

		/**
		 * Routes async results by action name. On failure, a timeout of
		 * ACT_QueryNoticeList asks to retry. Every other failure shows the server
		 * message in a dialog.
		 */
		public void handle(Object data, MessageType type) {
			try {
				if (data instanceof BusinessData) {
					BusinessData busData = (BusinessData) data;
					if (busData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
						if (FinanacialManagementBusiness.ACT_QueryNoticeList
								.equals(busData.getActionName())) {
							// addData appends the page's rows to listData, which the adapter and
							// the click handlers read.
							addData(busData, "");
						} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
								.equals(busData.getActionName())) {
							getSOBState(busData);
						}else if(FinanacialManagementBusiness.ACT_RemoveNotice
								.equals(busData.getActionName())){
							AndroidUtil.showToastMessage(
									baseContext,
									busData.getData().getString(
											BusinessData.RP_Message), Toast.LENGTH_LONG);
							// Refetches the list from the first page so the removed notice
							// disappears.
							reLoad();//重新刷新
						}
					} else {
						if (FinanacialManagementBusiness.ACT_QueryNoticeList
								.equals(busData.getActionName())
								&& BusinessData.TimeOutCode.equals(busData.getData().getString(BusinessData.RequstState))) {
							// On OK, the list view is shown again, the empty view is hidden, and
							// onRefresh reruns the query; Cancel only records the tap.
							confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface agr0, int arg1) {
									VdsAgent.onClick(this, agr0, arg1);
									mPullDownView.setVisibility(View.VISIBLE);
									llNoDataRoot.setVisibility(View.GONE);
									onRefresh();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface arg0, int arg1) {
									VdsAgent.onClick(this, arg0, arg1);
								}
							});
						} else {
							// Covers every failure except a list-query timeout, including failed
							// removals and state queries.
							sendMessageToActivity(busData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
			return new NoticeOrderListAdapter(
					NoticeOrderListActivity.this, listData);
		}

		@Override
		public void initListItemKey() {
			// onItemClick reads "Id" and "CreateDate" from each row, and onItemLongClick reads
			// "Id", so these keys must stay here.
			listItemKey.add("CreateDate");
			listItemKey.add("NoticeTitle");
			listItemKey.add("Id");
		}

		@Override
		public void onRestart() {
			// The inherited flag is cleared before reLoad, so it triggers only one reload on
			// returning to this screen.
			if (isRunReloadOnce) {
				isRunReloadOnce = false;
				reLoad();
			}
			super.onRestart();
		}

		@Override
		@Instrumented
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			VdsAgent.onItemClick(this, arg0, arg1, position, arg3);
			// Positions at or past listData.size() are ignored.
			if (position < listData.size()) {
				NoticeID = listData.get(position).get("Id").toString();
				Intent intent = new Intent();
				intent.setClass(this, NoticeAddActivity.class);
				intent.putExtra("Id", NoticeID);
				// Marks the detail view; the edit button in showContextPad opens the same screen
				// without this extra.
				intent.putExtra("IsShowDetail", true);
				intent.putExtra("CreateDate", listData.get(position).get("CreateDate").toString());
				startActivity(intent);
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			try {
				// A long press during a refresh is consumed without opening the panel.
				if (getIsRefreshing())
					return true;
				if (position < listData.size()) {
					showContextPad(listData.get(position).get("Id").toString());
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		
		public void showContextPad(final String noticeId){
			// A new pad replaces the field each time, and the button listeners read the field when
			// they run.
			contentPad = new ContentPad(this);
			
			padButtonCount = 0;
			padButtonCount++;
			contentPad.addButton("编辑", R.drawable.btn_select_photo_order,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Edit checks the account-set flag before the permission, so a closed
							// account set shows that toast even for users without permission.
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(NoticeOrderListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							}else{
								if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
									Intent intent = new Intent();
									intent.setClass(NoticeOrderListActivity.this,
											NoticeAddActivity.class);
									intent.putExtra("Id", noticeId);
									baseAct.startActivity(intent);
									contentPad.hidden();
									padShowing = false;
								}else{
									AndroidUtil.showToastMessage(NoticeOrderListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
								}
							}
						}
					}, R.color.white);
			
			padButtonCount++;
			contentPad.addButton("删除", R.drawable.btn_select_delete,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							if(!LoginActivity.IsCanEditData){
								AndroidUtil.showToastMessage(NoticeOrderListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
							}else{
								// The panel is hidden before the request is sent, and the result
								// comes back to handle as ACT_RemoveNotice.
								if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {
									contentPad.hidden();
									padShowing = false;
									try {
										financeBusiness.removeNotice(noticeId);
									} catch (JSONException e) {
										e.printStackTrace();
									}	
								}else{
									AndroidUtil.showToastMessage(NoticeOrderListActivity.this, "您没有删除的权限！", Toast.LENGTH_LONG);
								}
							}
						}
					}, R.color.white);
			contentPad.addButton("取消", R.drawable.btn_cancel,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							contentPad.hidden();
							padShowing = false;
						}
					}, R.color.text_color_two);
			if(padButtonCount > 0){
				// setup builds the panel view, and it is attached to the window in the posted
				// runnable.
				contextPadView=contentPad.setup();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						WindowManager wm=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
						// A full-screen, non-focusable application panel window with bottom
						// gravity. The background alpha of 140 out of 255 leaves the panel partly
						// transparent.
						WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
								PixelFormat.RGBA_8888);
						layout.gravity = Gravity.BOTTOM;
						layout.width = WindowManager.LayoutParams.MATCH_PARENT;
						contextPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
						wm.addView(contextPadView, layout);
					}
				});
				
				// The flag is set right after posting, which can be before addView has run when
				// this is called off the UI thread.
				padShowing = true;
				contentPad.setOutsideTouchEnable(true);
			}
		}
		
		@Override
		public void setNoData(boolean flag) {
			// true hides the pull-down list and shows the empty-data view; false does the reverse.
			if (flag) {
				mPullDownView.setVisibility(View.GONE);
				llNoDataRoot.setVisibility(View.VISIBLE);
			} else {
				mPullDownView.setVisibility(View.VISIBLE);
				llNoDataRoot.setVisibility(View.GONE);
			}
		}
		@Override
		protected void onStop() {
			super.onStop();
			if(sensorManager != null){//解绑
				sensorManager.unregisterListener(sensorEventListener);  
            }
		}
		@Override
		protected void onResume() {
			super.onResume();
			// Registered here and removed in onStop, so shakes are seen only while the screen is
			// between these two lifecycle points.
			if(sensorManager != null){//注册
				sensorManager.registerListener(sensorEventListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		Handler messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 10: // shake detected
					// The static flag skips the shake while a help page is marked open, so
					// repeated shakes don't stack help screens.
					if(!BaseActivity.IsOpenHelpPage)
						shakeAction();
					break;
				default:
					break;
				}
			}
		};
		
		public void shakeAction(){
			Intent intent = new Intent();
			intent.setClass(baseContext, HelpPageActivity.class);
			// The module id selects the notice-list help topic.
			intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Notice_List);
			startActivity(intent);
		}
}
