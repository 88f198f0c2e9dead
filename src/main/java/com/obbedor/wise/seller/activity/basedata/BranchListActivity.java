/*
 * Shows a paged, searchable list of branches, requested through SaleAndStorageBusiness, whose
 * replies come back into handle() as BusinessData. onCreate builds the title bar, then query()
 * asks for the page at curPageIndex filtered by searchValue. handle() appends rows for a list
 * reply, or toasts and reloads after a removal reply. Tapping a row opens the branch editor with
 * its BranchId, and a long press offers deletion of non-system branches. The sensor listener
 * receives messageHandler, and a message with what equal to 10 opens the help page; the listener
 * is registered in onResume and unregistered in onStop.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BranchListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;

/**
 *  门店列表
 * BranchListActivity
 */
public class BranchListActivity extends BaseListActivity implements
		View.OnClickListener {
	/**
	 * Created in initTitleBar, which onCreate runs before query(), so query() never sees it null
	 * on first load.
	 */
	SaleAndStorageBusiness business = null;
	/**
	 * Changed only when a search is submitted from the title bar, and trimmed before every
	 * request.
	 */
	private String searchValue = "";
	private TitleBarView titleBar = null;
	/**
	 * Set on click or long press; the delete confirmation reads this field when it fires, not a
	 * copy taken at long-press time.
	 */
	private String selectedBranchId = "";

	/**
	 * Created during activity construction, so the no-argument Handler binds to the main thread's
	 * looper and handleMessage can start activities.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// 摇一摇
				case 10:
					// The static flag stops a new help page from being started while one is
					// already open.
					if (!BaseActivity.IsOpenHelpPage) {
						shakeAction();
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before onResume, which registers this listener with the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		initTitleBar();
		query();
	}

	/**
	 * 初始化头部
	 */
	private void initTitleBar() {
		business = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("门店列表");
		titleBar.setBtnRightFirst(R.drawable.title_search_btn,new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// One button does two jobs: the first tap opens the search box with its hint, and
				// a tap while it is open submits the typed text.
				if (titleBar.getSearchIsShow()) {
					searchValue = titleBar.getSearchValue();
					reLoad();
				} else {
					titleBar.showSearchCondition(true, "名称、编号、联系人、电话");
				}

			}
		}, "查询门店");

		titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A hardware Enter key usually reports IME_ACTION_UNSPECIFIED (value 0), so it
				// submits as well; the listener returns true even for other actions, consuming
				// them.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchValue = titleBar.getSearchValue();
					reLoad();
				}
				return true;
			}
		});
		titleBar.setBtnRightSecond(R.drawable.title_add_btn, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// When the static flag is false, editing is blocked and only a short toast is
				// shown.
				if (!LoginActivity.IsCanEditData) {
					AndroidUtil.showToastMessage(BranchListActivity.this,
							"当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				} else {
					Intent intent = new Intent();
					intent.setAction(WiseActions.AddBranch_Action);
					startActivity(intent);
				}
			}
		}, "新增门店");
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
	}

	@Override
	public void reLoad() {
		super.reLoad();
	}

	@Override
	public void query() {
		try {
			// Requests one page of PageMiddleSize rows; if building the request throws
			// JSONException, the trace is printed and super.query() still runs.
			business.queryBranchList(
					searchValue.trim(), curPageIndex,
					APPConstants.PageMiddleSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.branch_list;
	}

	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof BusinessData) {
				BusinessData businessData = (BusinessData) data;
				// A missing success flag makes getBoolean throw JSONException, which the outer
				// catch only prints, so nothing is shown to the user.
				if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("ACT_Branch_QueryBranchList".equals(businessData
							.getActionName())) {
						// Adds the returned page to listData, which the adapter also uses.
						addData(businessData, "");
					}else if ("ACT_Branch_RemoveBranchById".equals(businessData
							.getActionName())) {
						AndroidUtil.showToastMessage(this, businessData.getData().
								getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						// Reloads after a successful delete so the removed branch leaves the list.
						reLoad();
					}
				} else {
					// Only a list query that reports the timeout code offers a retry; any other
					// failure, including a failed removal, falls through to the message dialog
					// below.
					if ("ACT_Branch_QueryBranchList".equals(businessData
							.getActionName()) && BusinessData.TimeOutCode
							.equals(businessData.getData().getString(BusinessData.RequstState))) {
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new
								DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										// Before refreshing, the retry restores the list and hides
										// the empty placeholder.
										mPullDownView.setVisibility(View.VISIBLE);
										llNoDataRoot.setVisibility(View.GONE);
										onRefresh();
									}
								}, new DialogInterface.OnClickListener() {

									@Override
									@Instrumented
									public void onClick(DialogInterface dialog,
														int which) {
										VdsAgent.onClick(this, dialog, which);
									}
								});
					}else {
						sendMessageToActivity(businessData.getData().
								getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// The adapter is given listData itself, so rows added by addData appear through it.
		return new BranchListAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
		// These are the keys each row map is declared to carry; the click handlers below read
		// BranchId and IsSys from them.
		listItemKey.add(BranchListAdapter.PARAM_BranchAddress);
		listItemKey.add(BranchListAdapter.PARAM_BranchCode);
		listItemKey.add(BranchListAdapter.PARAM_BranchEmail);
		listItemKey.add(BranchListAdapter.PARAM_BranchId);
		listItemKey.add(BranchListAdapter.PARAM_BranchLink);
		listItemKey.add(BranchListAdapter.PARAM_BranchName);
		listItemKey.add(BranchListAdapter.PARAM_BranchRemark);
		listItemKey.add(BranchListAdapter.PARAM_BranchTel);
		listItemKey.add(BranchListAdapter.PARAM_BranchType);
		listItemKey.add(BranchListAdapter.PARAM_BranchZip);
		listItemKey.add(BranchListAdapter.PARAM_CreateDate);
		listItemKey.add(BranchListAdapter.PARAM_CreateUserId);
		listItemKey.add(BranchListAdapter.PARAM_IsDel);
		listItemKey.add(BranchListAdapter.PARAM_IsStop);
		listItemKey.add(BranchListAdapter.PARAM_IsSys);
		listItemKey.add(BranchListAdapter.PARAM_ParentBranch);
		listItemKey.add(BranchListAdapter.PARAM_WarehouseList);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// Positions at or past the end of listData are ignored, which avoids an
		// IndexOutOfBoundsException.
		if(position < listData.size()) {
			selectedBranchId = listData.get(position).get(BranchListAdapter.PARAM_BranchId).toString();
			Intent intent = new Intent();
			intent.setAction(WiseActions.AddBranch_Action);
			intent.putExtra("BranchId", selectedBranchId);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		// During a refresh the press is consumed and nothing happens.
		if (!getIsRefreshing()) {
			if (position >= listData.size()) {
				// Returning false here lets the normal item click handling go ahead.
				return false;
			}

			// Deletion is refused unless BusiUtil reports online mode.
			if (!BusiUtil.isOnlinePattern()) {
				showToastMessage("当前为兼容模式，不能执行该操作");
				return true;
			}

			selectedBranchId = String.valueOf(listData.get(position).get(BranchListAdapter.PARAM_BranchId));
			String isSys = listData.get(position).get(BranchListAdapter.PARAM_IsSys).toString();
			if (!LoginActivity.IsCanEditData) {
				AndroidUtil.showToastMessage(BranchListActivity.this,
						"当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
			} else {
				// Only branches whose IsSys is "0" can be removed; any other value, such as "1",
				// shows the default-branch alert.
				if ("0".equals(isSys)) {
					confirm("确定要删除选中的门店吗？", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							try {
								// The reply arrives in handle() under ACT_Branch_RemoveBranchById,
								// which toasts the server message and reloads.
								business.removeBranchById(selectedBranchId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					alert("默认门店不允许删除");
				}
			}
		}
		return true;
	}

	/**
	 * Switches between the pull-down list and the empty placeholder; true hides the list.
	 */
	public void setNoData(boolean NoData) {
		if (NoData) {
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}


	/**
	 * 监听返回按钮
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// While the search box is open, Back only closes it; a later Back press goes to the base
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && titleBar.getSearchIsShow()) {
			titleBar.hideSearch();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume() {
		// Registration here pairs with unregistration in onStop, so shake detection runs only
		// while the screen is in use.
		super.onResume();
		// 注册监听
		if (sensorManager != null) {// 注册监听器
			// 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
			sensorManager.registerListener(sensorEventListener, sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {// 取消监听器
			// Stops accelerometer callbacks once the activity is no longer visible.
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	// 启动摇一摇帮助
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// The help page starts only when the branch-list module id is non-empty; otherwise the
		// shake is ignored.
		if (!StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Branch_List)) {
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Branch_List);
			startActivity(intent);
		}
	}
}
