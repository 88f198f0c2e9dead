/*
 * Shows the product units available for an order, split into an active list and a collapsible
 * stopped list, and returns the user's pick to the calling screen. queryUnits asks
 * SaleAndStorageBusiness for the unit list; handle receives the reply, filterUnit flags units
 * named in the intent, and onUnitsLoaded fills both lists. Tapping an active unit finishes with
 * result code 1 and its id, name and decimal flag. Leaving by back or the title button finishes
 * with code 2, reporting whether the preselected unit still exists. The static
 * UnitSelectActivity.selectedUnitId carries that preselection, and a long press opens a bottom
 * panel to edit or delete a unit.
 */
package com.obbedor.wise.seller.product.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.product.unit.UnitSelectActivity;
import com.obbedor.wise.seller.product.unit.UnitSelectListAdapter;
import com.obbedor.wise.seller.views.ContentPad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSelectUnitActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Set by a long press in either list and read later by the panel's edit and delete buttons;
	 * being static, it is shared by every instance of this screen.
	 */
	private static String operateUnitId = ""; // 长按选中的单位ID

	/**
	 * Cleared in onCreate and returned under "unitName" on both exit paths; nothing in this class
	 * sets it to another value.
	 */
	public static String unitNameForChange = "";

	/**
	 * Stays false until a load succeeds; afterwards it is true only when the preselected unit id
	 * was not among the returned units.
	 */
	private boolean isDelUnit;
	/**
	 * 声明引用
	 */
	SaleAndStorageBusiness saleAndStorageBusiness = null;

	private TitleBarView titleBar = null; // 头部标题栏

	private ListView unitListView = null;
	private ListView stopUnitListView = null;

	private ImageView imageView = null;
	private LinearLayout linearLayout = null;

	private JSONArray unitArray = null; // 数据源

	/**
	 * Holds the stopped entries of unitArray, so every unit in it is also present in unitArray.
	 */
	private JSONArray stopUnitArray = null; // 数据源(停用)

	private UnitSelectListAdapter unitAdapter = null;
	private UnitSelectListAdapter stopUnitAdapter = null;
	/**
	 * Lets onResume reload after returning from the add screen even when no adapter has been built
	 * yet.
	 */
	private boolean fromAdd = false; // mark 标记是否新增记录操作返回

	private String selectedId = ""; // 当前选中ID
	private String selectedName = ""; // 当前选中Name
	/**
	 * Defaults to 1 and is overwritten from the tapped row before any result is returned.
	 */
	private int isDecimal = 1;

	/**
	 * Menu id passed to BusiUtil.getPermByMenuId for the add and edit permission checks.
	 */
	private String menuId = "140104";

	private ContentPad contentPad = null;
	private View contentPadView;
	/**
	 * While true, the back key only hides the panel instead of leaving the screen.
	 */
	private boolean isPadShowing = false;

	private void onStopUnitClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		AndroidUtil.showToastMessage(this, "停用单位无法选择", Toast.LENGTH_SHORT);
	}

	/**
	 * 列表项被点击时的处理
	 */
	private void onUnitItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		try {
			// The active list's adapter is built on the whole of unitArray, so pos indexes that
			// array and can reach a stopped unit, which the IsStop check below rejects. The
			// selected fields are written before that check, so a rejected tap still overwrites
			// them.
			selectedId = unitArray.getJSONObject(pos).getString(UnitListAdapter.PARAM_UnitValue);
			selectedName = unitArray.getJSONObject(pos).getString(UnitListAdapter.PARAM_UnitName);
			isDecimal = unitArray.getJSONObject(pos).getInt(UnitListAdapter.PARAM_IsDecimal);

			if (unitArray.getJSONObject(pos).getString("IsStop").equals("1")) {
				AndroidUtil.showToastMessage(OrderSelectUnitActivity.this, "停用单位无法选择", Toast.LENGTH_SHORT);
			} else {
				// returnSelectedUnit uses only its last argument, so the three zeros have no
				// effect.
				returnSelectedUnit(0, 0, 0, isDecimal);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	AdapterView.OnItemClickListener unitItemClickListener = (arg0, arg1, arg2, arg3) -> onUnitItemClick(arg0, arg1, arg2, arg3);

	private boolean onUnitItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		try {
			// Returning true marks the long press as consumed, so the item click listener does not
			// also fire.
			operateUnitId = unitArray.getJSONObject(pos).getString(UnitListAdapter.PARAM_UnitValue);
			showContextPad();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	private boolean onStopUnitItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		try {
			// The stopped list's adapter is built on stopUnitArray, so pos indexes that array here
			// rather than unitArray.
			operateUnitId = stopUnitArray.getJSONObject(pos).getString(UnitListAdapter.PARAM_UnitValue);
			showContextPad();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 界面初始化创建时执行
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_unit_select);
		// Reset on each creation so a value left in the static field by an earlier instance is not
		// returned.
		unitNameForChange = "";
		this.initViews();
		// Runs after initViews because initViews stores the preselected id that onUnitsLoaded
		// compares each unit against.
		queryUnits();
	}

	AdapterView.OnItemClickListener stopUnitClickListener = (arg0, arg1, arg2, arg3) -> onStopUnitClick(arg0, arg1, arg2, arg3);

	AdapterView.OnItemLongClickListener unitItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
									   int pos, long id) {
			return onUnitItemLongClick(arg0, arg1, pos, id);
		}
	};

	AdapterView.OnItemLongClickListener stopUnitItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
									   int pos, long id) {
			return onStopUnitItemLongClick(arg0, arg1, pos, id);
		}
	};

	/**
	 * 查询单位后的处理
	 */
	private void onUnitsLoaded(BusinessData data){
		try {
			// On a failed reply nothing here changes, and both lists keep what they showed before.
			if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){
				unitArray = data.getData().getJSONArray(BusinessData.PARAM_DATA);
				stopUnitArray = new JSONArray();
				// Starts true and flips to false as soon as any returned UnitId equals the
				// preselected id. For example, with preselected "A" and units B and C, it stays
				// true.
				isDelUnit = true;
				for (int i = 0; i < unitArray.length(); i++) {
					if(unitArray.getJSONObject(i).get("UnitId").equals(UnitSelectActivity.selectedUnitId)){
						isDelUnit = false;
					}
					// 把停用单位放到另一个JSONArr
					if (unitArray.getJSONObject(i).get("IsStop").toString().equals("1")) {
						stopUnitArray.put(unitArray.getJSONObject(i));
						// 如果选中单位在停用单位中
						if (unitArray.getJSONObject(i).get("UnitId").equals(UnitSelectActivity.selectedUnitId)) {
							// 重置选中单位为空
							selectedId = "";
							// A preselected unit that turns out to be stopped is dropped from the
							// selection. isDelUnit still stays false for it because the unit was
							// found.
							UnitSelectActivity.selectedUnitId = "";
						}
					}
				}
				// Adapters are only created when at least one unit came back; with none,
				// unitAdapter stays null and onResume queries again only after an add.
				if(unitArray.length()>=1){
					findViewById(R.id.multi_unit_unable_LL).setVisibility(View.VISIBLE);
					findViewById(R.id.no_data).setVisibility(View.GONE);
					findViewById(R.id.stop_line).setVisibility(View.VISIBLE);
					unitAdapter = new UnitSelectListAdapter(this, unitArray,false);
					unitListView.setAdapter(unitAdapter);
					OrderProductUnitActivity.setListViewHeightBasedOnChildren(unitListView);
					// 停用单位
					stopUnitAdapter = new UnitSelectListAdapter(this, stopUnitArray, true);
					stopUnitListView.setAdapter(stopUnitAdapter);
					OrderProductUnitActivity.setListViewHeightBasedOnChildren(stopUnitListView);
					// The header that toggles the stopped list is hidden when no stopped units
					// came back.
					if (stopUnitArray.length() <= 0) {
						findViewById(R.id.ll_stop).setVisibility(View.GONE);
					} else {
						findViewById(R.id.ll_stop).setVisibility(View.VISIBLE);
					}
				}else{
					findViewById(R.id.multi_unit_unable_LL).setVisibility(View.GONE);
					findViewById(R.id.no_data).setVisibility(View.VISIBLE);
					findViewById(R.id.stop_line).setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化界面UI和设置
	 */
	private void initViews(){
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("选择单位");
		// getStringExtra gives null when the extra is absent; no UnitId then matches in
		// onUnitsLoaded, so isDelUnit ends true after a successful load.
		UnitSelectActivity.selectedUnitId = getIntent().getStringExtra("SelectedId");

		unitListView = (ListView) findViewById(R.id.unit_listview);
		stopUnitListView = (ListView) findViewById(R.id.unit_listview_stop);
		unitListView.setOnItemClickListener(unitItemClickListener);
		unitListView.setOnItemLongClickListener(unitItemLongClickListener);
		stopUnitListView.setOnItemLongClickListener(stopUnitItemLongClickListener);
		stopUnitListView.setOnItemClickListener(stopUnitClickListener);
		// The add button appears only when the user has add/edit permission for menuId.
		if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT))
			titleBar.setBtnRightFirst(R.drawable.title_add_btn,
					v-> onAddUnitClick(v), "新增单位");
		// Sends the same result code and extras as the back key in onKeyDown.
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				Intent intent = new Intent();
				intent.putExtra("IsDelUnit", isDelUnit);
				intent.putExtra("unitName", unitNameForChange);
				intent.putExtra("SelectedId", UnitSelectActivity.selectedUnitId);
				setResult(2,intent);
				finish();
			}
		});
		findViewById(R.id.ll_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Toggles the stopped list and swaps the header label between collapse and expand.
				if (stopUnitListView.getVisibility() == View.GONE) {
					stopUnitListView.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tv_stop)).setText("收起");
				} else {
					stopUnitListView.setVisibility(View.GONE);
					((TextView) findViewById(R.id.tv_stop)).setText("展开");
				}
			}
		});
	}

	/**
	 * 新增按钮点击事件
	 */
	private void onAddUnitClick(View v) {
		fromAdd = true;
		Intent i = new Intent();
		i.setAction(WiseActions.AddUnit_Action);
		i.putExtra("ClassType",
				WiseActions.UnitSelectActivity_Action);
		startActivity(i);
	}

	/**
	 * Parses the "NeedTofilteredUnitIds" extra as a JSON array of objects with UnitId and sets
	 * Hide=true on each returned unit whose UnitId matches, ignoring case. Units are flagged, not
	 * removed, and the same BusinessData is returned after being changed in place. For example, a
	 * filter entry "ab" flags a returned unit "AB".
	 */
	public BusinessData filterUnit(BusinessData data){
		JSONArray cur_d = null;
		String FilteredUnitIds = getIntent().getStringExtra("NeedTofilteredUnitIds");
		try {
			// An empty or unparsable extra leaves cur_d null, and the data is then returned
			// untouched.
			if (StringUtil.isStringNotEmpty(FilteredUnitIds))
				cur_d = new JSONArray(FilteredUnitIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject retData = data.getData();

		JSONArray retArr = new JSONArray();
		try {
			JSONArray obtainData = retData.getJSONArray(BusinessData.PARAM_DATA);
			if(obtainData==null||cur_d==null){
				return data;
			}
			for (int i = 0; i < obtainData.length(); i++) {
				JSONObject obtainJO = obtainData.getJSONObject(i);
				String obtainUi = obtainJO.getString("UnitId").toLowerCase();
				for(int j=0;j<cur_d.length();j++){
					String curNi = cur_d.getJSONObject(j)
							.getString("UnitId").toLowerCase();
					if(obtainUi.equals(curNi)){
						obtainJO.put("Hide",true);
					}
				}
				retArr.put(obtainJO);
			}
			// The new array holds the same unit objects in the same order, now carrying any Hide
			// flags.
			retData.put(BusinessData.PARAM_DATA,retArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				// A failed reply from either action is shown to the user as a dialog with the
				// server message.
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					// 请求单位列表返回
					if ("ACT_UnitSetting_QueryUnitDropDownList".equals(busiData
							.getActionName())) {
						onUnitsLoaded(filterUnit(busiData));
					} else if ("ACT_UnitSetting_RemoveUnit".equals(busiData
							.getActionName())) {
						AndroidUtil.showToastMessage(this,
								busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						// After a removal the list is reloaded so the deleted unit disappears.
						queryUnits();
					}
				} else {
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// On the first resume after onCreate, unitAdapter is still null and fromAdd is false, so
		// the query from onCreate is not repeated. Later resumes reload so edits made on the
		// add/edit screen show up.
		if(unitAdapter != null || fromAdd){
			fromAdd = false;
			queryUnits();
		}
		super.onResume();
	}

	/**
	 * 查询单位
	 */
	private void queryUnits(){
		// A fresh business object is made for each query, and the delete button uses the latest
		// one.
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		saleAndStorageBusiness.queryUnitDropDown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果菜单已经展开，则先关闭菜单，而不是退出界面
			if (isPadShowing) {
				isPadShowing = false;
				contentPad.hidden();
			} else {
				Intent intent = new Intent();
				intent.putExtra("SelectedId", UnitSelectActivity.selectedUnitId);
				intent.putExtra("IsDelUnit", isDelUnit);
				intent.putExtra("unitName", unitNameForChange);
				setResult(2,intent);
				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 将选择的单位返回给前一个界面
	 */
	private void returnSelectedUnit(double dbInventoryNum, double costPrice,
			double dbInventoryAmount, int IsDecimal) {
		Intent intent = new Intent();
		intent.putExtra("SelectedId", selectedId);
		intent.putExtra("Name", selectedName);
		intent.putExtra("IsDecimal", IsDecimal);
		setResult(1, intent);
		finish();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
	}

	/**
	 * 长按单位后展示的菜单
	 */
	public void showContextPad() {
		// A new panel is built for every long press.
		contentPad = new ContentPad(this);
		contentPad.addButton("编辑", R.drawable.btn_select_photo, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				contentPad.hidden();
				isPadShowing = false;
				Intent i = new Intent();
				// Permission is checked again when edit is tapped, independently of the add-button
				// check in initViews.
				if (BusiUtil.getPermByMenuId(menuId,
						BusiUtil.PERM_ADD_EDIT)) {
					i.setAction(WiseActions.AddUnit_Action);
					i.putExtra("UnitId", operateUnitId);
					i.putExtra("FromAddProduct", true);
					i.putExtra("ClassType",
							WiseActions.UnitSelectActivity_Action);
					startActivity(i);
				} else {
					AndroidUtil.showToastMessage(OrderSelectUnitActivity.this,
							"您无该操作权限", Toast.LENGTH_SHORT);
				}
			}
		}, R.color.btn_blue);

		contentPad.addButton("删除", R.drawable.btn_select_photo, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				contentPad.hidden();
				isPadShowing = false;
				// The removal request is sent from the dialog's click handler, and its reply
				// reaches handle as ACT_UnitSetting_RemoveUnit.
				confirm("确定删除单位吗？", new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						try {
							saleAndStorageBusiness.removeUnit(operateUnitId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, R.color.red);
		contentPad.addButton("取消", R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v1) {
				VdsAgent.onClick(this, v1);
				contentPad.hidden();
				isPadShowing = false;
			}
		}, R.color.text_color_two);
		contentPadView = contentPad.setup();
		// The panel is added as a full-width window docked to the bottom. FLAG_NOT_FOCUSABLE keeps
		// key focus with the activity, so onKeyDown still sees back and can close the panel.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				android.view.WindowManager.LayoutParams parm = new android.view.WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.RGBA_8888);

				parm.gravity = android.view.Gravity.BOTTOM;
				parm.width = WindowManager.LayoutParams.FILL_PARENT;
				// Alpha 140 out of 255 leaves the panel background partly transparent.
				contentPadView.findViewById(R.id.contentpdpanel).getBackground()
						.setAlpha(140);
				windowManager.addView(contentPadView, parm);
			}
		});

		// Set here so the back key and the panel buttons know the panel is on screen.
		isPadShowing = true;
		contentPad.setOutsideTouchEnable(true);
	}
}
