/*
 * Lists units from a unit drop-down query and returns the tapped active unit's id, name and
 * decimal flag with result code 1. Stopped units (IsStop "1") are also collected into a second
 * list that can be expanded and collapsed. Units whose ids appear in the NeedTofilteredUnitIds
 * extra are marked with a Hide flag before the lists are built. With add/edit permission, the
 * title button opens unit creation and a long press opens unit editing; onRestart reloads the list
 * on return. Going back, by title button or key, returns result code 2 with the preselected id,
 * whether that id was missing from the last load, and unitNameForChange.
 */
package com.obbedor.wise.seller.order.product;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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
import com.obbedor.wise.seller.activity.basedata.UnitSelectActivity;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.adapter.UnitSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSelectUnitActivity extends BaseActivity implements View.OnClickListener {
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	/**
	 * Static, so it outlives this activity. It is reset to empty in each onCreate; within this
	 * class it is otherwise only read, when it is returned as unitName on back.
	 */
	public static String unitNameForChange = "";
	private TitleBarView titleBarView = null;
	private ListView unitListView = null;
	private ListView stoppedUnitListView;
	private ImageView stopIconView;
	private LinearLayout stopLayout;
	/**
	 * The full response array, stopped units included. It stays null until the first successful
	 * load, and onRestart uses that to tell a first entry from a return.
	 */
	private JSONArray unitArray = null;
	/**
	 * Rebuilt on each load from the items of unitArray whose IsStop is "1"; it backs the stopped
	 * list.
	 */
	private JSONArray stoppedUnitArray = null;
	private UnitSelectListAdapter unitAdapter = null;
	private UnitSelectListAdapter stoppedUnitAdapter;
	private boolean addingUnit = false;
	private String selectedId = "";
	private String selectedUnitName = "";
	/**
	 * Defaults to 1 until a unit is tapped; the value then comes from the tapped item's IsDecimal.
	 */
	private int selectedIsDecimal = 1;
	/**
	 * True after a load in which no item's UnitId matched the preselected id. It is false before
	 * any load, so backing out early reports the unit as not deleted.
	 */
	private boolean unitDeleted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_unit_select);
		unitNameForChange = "";
		initViews();
		loadUnitList();
	}

	/**
	 * position indexes unitArray directly, the same array the active list's adapter is given.
	 */
	AdapterView.OnItemClickListener unitClickListener = new AdapterView.OnItemClickListener() {
		@Override
		@Instrumented
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			VdsAgent.onItemClick(this, parent, view, position, id);
			try {
				// The selection fields are set before the stopped check, so tapping a stopped unit
				// still overwrites them even though it only shows a toast.
				selectedId = unitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitValue);
				selectedUnitName = unitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitName);
				selectedIsDecimal = unitArray.getJSONObject(position).getInt(UnitListAdapter.PARAM_IsDecimal);// 取出单位是否支持小数
				if (unitArray.getJSONObject(position).getString("IsStop").equals("1")) {
					AndroidUtil.showToastMessage(OrderSelectUnitActivity.this, "停用单位无法选择", Toast.LENGTH_SHORT);
				}else {
					// Finishes at once with the tapped unit's decimal flag.
					returnSelectedUnit(0, 0, 0, selectedIsDecimal);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	AdapterView.OnItemClickListener disabledUnitClickListener = new AdapterView.OnItemClickListener() {
		@Override
		@Instrumented
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			VdsAgent.onItemClick(this, parent, view, position, id);
			AndroidUtil.showToastMessage(OrderSelectUnitActivity.this, "停用单位无法选择", Toast.LENGTH_SHORT);
		}
	};

	/**
	 * Passed to BusiUtil.getPermByMenuId. The same add/edit check gates the add button and both
	 * long-press edit paths.
	 */
	private String menuId = "140104";
	/**
	 * The permission is checked only after the user confirms the dialog. Returning true consumes
	 * the long press, so the item click does not also fire.
	 */
	AdapterView.OnItemLongClickListener unitLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			confirm("友情提示", "前往编辑单位?", "去编辑", "取消", new DialogInterface.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					Intent intent = new Intent();
					try {
						if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)) {
							intent.setAction(WiseActions.AddUnit_Action);
							// The edit screen is started without awaiting a result; the list is
							// refreshed by onRestart on return.
							intent.putExtra("UnitId", unitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitValue));
							intent.putExtra("FromAddProduct", true);
							intent.putExtra("ClassType", WiseActions.UnitSelectActivity_Action);
							OrderSelectUnitActivity.this.startActivity(intent);
						} else {
							AndroidUtil.showToastMessage(OrderSelectUnitActivity.this, "您无该操作权限", Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
				}
			});
			return true;
		}
	};
	/**
	 * Same flow as the active list, but position indexes stoppedUnitArray, which backs this list's
	 * adapter.
	 */
	AdapterView.OnItemLongClickListener stoppedUnitLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			confirm("友情提示", "前往编辑单位?", "去编辑", "取消", new DialogInterface.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					Intent intent = new Intent();
					try {
						if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)) {
							intent.setAction(WiseActions.AddUnit_Action);
							intent.putExtra("UnitId", stoppedUnitArray.getJSONObject(position).getString(UnitListAdapter.PARAM_UnitValue));
							intent.putExtra("FromAddProduct", true);
							intent.putExtra("ClassType", WiseActions.UnitSelectActivity_Action);
							OrderSelectUnitActivity.this.startActivity(intent);
						} else {
							AndroidUtil.showToastMessage(OrderSelectUnitActivity.this, "您无该操作权限", Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
				}
			});
			return true;
		}
	};

	private void initViews() {
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("选择单位");

		// The caller's current unit id is kept in UnitSelectActivity's static field. fillUnitLists
		// compares against it, may clear it, and both back paths return it.
		UnitSelectActivity.selectedUnitId = getIntent().getStringExtra("SelectedId");

		unitListView = (ListView) findViewById(R.id.unit_listview);
		stoppedUnitListView = (ListView) findViewById(R.id.unit_listview_stop);
		unitListView.setOnItemClickListener(unitClickListener);
		unitListView.setOnItemLongClickListener(unitLongClickListener);
		stoppedUnitListView.setOnItemLongClickListener(stoppedUnitLongClickListener);
		stoppedUnitListView.setOnItemClickListener(disabledUnitClickListener);

		// The add button exists only with add/edit permission for menuId.
		if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)) {
			titleBarView.setBtnRightFirst(R.drawable.title_add_btn, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					addingUnit = true;
					Intent intent = new Intent();
					intent.setAction(WiseActions.AddUnit_Action);
					intent.putExtra("ClassType", WiseActions.UnitSelectActivity_Action);
					OrderSelectUnitActivity.this.startActivity(intent);
				}
			}, "新增单位");
		}

		titleBarView.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				// Result code 2 tells the caller nothing was picked, but the caller can still
				// learn whether its unit vanished and what id remains.
				intent.putExtra("IsDelUnit", unitDeleted);
				intent.putExtra("unitName", unitNameForChange);
				intent.putExtra("SelectedId", UnitSelectActivity.selectedUnitId);
				setResult(2, intent);
				finish();
			}
		});
		findViewById(R.id.ll_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Toggles the stopped list and flips the header text between the two labels.
				if (stoppedUnitListView.getVisibility() == View.GONE) {
					stoppedUnitListView.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.tv_stop)).setText("收起");
				} else {
					stoppedUnitListView.setVisibility(View.GONE);
					((TextView)findViewById(R.id.tv_stop)).setText("展开");
				}
			}
		});
	}

	/**
	 * Marks hidden units and leaves all the others in place. The extra must be a JSON array of
	 * objects with a UnitId. If it is absent, empty or does not parse, filteredUnitIds stays null
	 * and the response is returned unchanged. Ids are compared in lower case; for example, a
	 * response UnitId "Ab1" matches a filter entry "aB1", and that item gets Hide = true.
	 */
	public BusinessData filterUnit(BusinessData responseObj){
		String needTofilteredUnitIds = getIntent().getStringExtra("NeedTofilteredUnitIds");
		JSONArray filteredUnitIds = null;
		if(StringUtil.isStringNotEmpty(needTofilteredUnitIds)) {
			try {
				filteredUnitIds = new JSONArray(needTofilteredUnitIds);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONObject jsonData = responseObj.getData();
		JSONArray markedUnits = new JSONArray();
		try {
			JSONArray dataArray = jsonData.getJSONArray(BusinessData.PARAM_DATA);
			if(dataArray != null && filteredUnitIds != null){
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject preItemData = dataArray.getJSONObject(i);
					String unitId = preItemData.getString("UnitId").toLowerCase();

					for (int j = 0; j < filteredUnitIds.length(); j++) {
						String filteredUnitId = filteredUnitIds.getJSONObject(j).getString("UnitId").toLowerCase();
						if(unitId.equals(filteredUnitId)){
							// The item object is changed in place, so markedUnits holds the same
							// objects as the original array.
							preItemData.put("Hide", true);
						}
					}

					markedUnits.put(preItemData);

				}
				// Replaces the data array with the rebuilt one, in the same order.
				jsonData.put(BusinessData.PARAM_DATA, markedUnits);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return responseObj;
	}

	@Override
	public void handle(Object responseObj, MessageType msgType) {
		try {
			if (responseObj instanceof BusinessData) {
				BusinessData back_obj = (BusinessData) responseObj;
				if (back_obj.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					// Only the unit drop-down action is handled; other successful responses are
					// ignored.
					if ("ACT_UnitSetting_QueryUnitDropDownList".equals(back_obj.getActionName())) {
						back_obj = filterUnit(back_obj);

						fillUnitLists(back_obj);
					}
				} else {// 失败
					sendMessageToActivity(back_obj.getData().getString(
							BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		// A unit list exists only after a first load, so coming back from the add or edit screens
		// triggers a refresh.
		if (unitArray != null) {// 非第一次进入
			addingUnit = false;
			loadUnitList();
		}

		super.onRestart();
	}

	private void loadUnitList() {
		try {
			// A new business object is created for every load, including each reload from
			// onRestart.
			saleAndStorageBusiness = new SaleAndStorageBusiness(OrderSelectUnitActivity.this);
			saleAndStorageBusiness.queryUnitDropDown();
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Repeats the success check, then rebuilds stoppedUnitArray and recomputes unitDeleted in one
	 * pass over unitArray.
	 */
	private void fillUnitLists(BusinessData o) {
		try {
			JSONObject jsonData = o.getData();
			if (jsonData.getBoolean(BusinessData.RP_IsSuccess)) {
				unitArray = jsonData.getJSONArray(BusinessData.PARAM_DATA);
				stoppedUnitArray = new JSONArray();
				// Starts as true and turns false if any item's UnitId equals the preselected id.
				// get returns the raw value, so only a string UnitId can match.
				unitDeleted = true;
				for (int i = 0; i < unitArray.length(); i++) {
					if(unitArray.getJSONObject(i).get("UnitId").equals(UnitSelectActivity.selectedUnitId))
						unitDeleted = false;
					if (unitArray.getJSONObject(i).get("IsStop").toString().equals("1")) {
						stoppedUnitArray.put(unitArray.getJSONObject(i));
						// A preselected unit that is stopped is cleared from both selectedId and
						// the static field. Later items in the same pass, and the back result,
						// then see an empty id.
						if (unitArray.getJSONObject(i).get("UnitId").equals(UnitSelectActivity.selectedUnitId)) {
							selectedId = "";
							UnitSelectActivity.selectedUnitId = "";
						}
					}
				}
				// With at least one unit, both lists are shown and sized to their children with
				// OrderProductUnitActivity's helper. The stopped header appears only when there
				// are stopped units; an empty response shows the no-data view instead.
				if (unitArray.length() >= 1) {
					findViewById(R.id.no_data).setVisibility(View.GONE);
					findViewById(R.id.multi_unit_unable_LL).setVisibility(View.VISIBLE);
					findViewById(R.id.stop_line).setVisibility(View.VISIBLE);
					unitAdapter = new UnitSelectListAdapter(this,unitArray,false);
					unitListView.setAdapter(unitAdapter);
					OrderProductUnitActivity.setListViewHeightBasedOnChildren(unitListView);
					stoppedUnitAdapter = new UnitSelectListAdapter(this,stoppedUnitArray,true);
					stoppedUnitListView.setAdapter(stoppedUnitAdapter);
					OrderProductUnitActivity.setListViewHeightBasedOnChildren(stoppedUnitListView);
					if (stoppedUnitArray.length() <= 0) {
						findViewById(R.id.ll_stop).setVisibility(View.GONE);
					} else {
						findViewById(R.id.ll_stop).setVisibility(View.VISIBLE);
					}
				} else {
					findViewById(R.id.multi_unit_unable_LL).setVisibility(View.GONE);
					findViewById(R.id.no_data).setVisibility(View.VISIBLE);
					findViewById(R.id.stop_line).setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key returns the same code-2 result as the title back button. Returning
		// true stops the default back handling from finishing again without a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("SelectedId", UnitSelectActivity.selectedUnitId);
			intent.putExtra("IsDelUnit",unitDeleted);
			intent.putExtra("unitName",unitNameForChange);
			setResult(2, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only the selection fields and isDecimal reach the result intent. Result code 1 separates a
	 * pick from the code-2 back result.
	 */
	private void returnSelectedUnit(double conversionUnit, double conversionNumber, double convertBasicNumber, int isDecimal) {
		Intent intent = new Intent();
		intent.putExtra("SelectedId", selectedId);
		intent.putExtra("Name", selectedUnitName);
		intent.putExtra("IsDecimal", isDecimal);
		setResult(1, intent);
		finish();
	}


	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
	}
}
