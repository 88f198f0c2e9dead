package com.obbedor.wise.seller.order.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.UnitSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online-order product unit screen: the main unit (and whether it counts in decimals), and with
 * multi-unit on up to three vice units, each with how many main units it holds. The shop's units
 * are listed below; a tapped one fills the vice unit name being entered, else the main unit, and a
 * unit named as one of the shop's units comes back with that unit's id. Finishing returns
 * result 1 with MainUnitId/MainUnitName/IsDecimal/IsMultiUnit and ViceUnitIdN/ViceUnitNameN/
 * ViceUnitRatioN. It also keeps the flag that a unit was edited (so the unit lists reload) and the
 * list-height helper for unit lists placed in a scroll view.
 */
public class OrderProductUnitActivity extends BaseActivity {

	/** Set when an existing unit has been saved; the unit screens reload their lists once. */
	public static boolean isEditUnit = false;

	private static final int[] VICE_NAME_IDS = {R.id.et_vice_unit_name1, R.id.et_vice_unit_name2, R.id.et_vice_unit_name3};
	private static final int[] VICE_RATIO_IDS = {R.id.et_vice_unit_ratio1, R.id.et_vice_unit_ratio2, R.id.et_vice_unit_ratio3};

	private UnitEntity mainUnit;
	private ArrayList<UnitEntity> viceUnits;
	private CheckBox multiUnitCheck;
	private CheckBox decimalCheck;
	private ListView unitListView;
	/** 店铺的单位（ACT_UnitSetting_QueryUnitDropDownList） */
	private JSONArray units = new JSONArray();

	/**
	 * Opens the unit editor for a product form fragment; the result reaches the fragment. snState 1
	 * means serial numbers are on (the main unit then cannot count in decimals).
	 */
	public static void launchActivityForEdit(Fragment fragment, int requestCode, UnitEntity mainUnit,
											 ArrayList<UnitEntity> viceUnits, int snState, boolean isMultiUnit) {
		Intent intent = new Intent(fragment.getActivity(), OrderProductUnitActivity.class);
		intent.putExtra("MainUnit", mainUnit);
		intent.putExtra("ViceUnits", viceUnits);
		intent.putExtra("SnState", snState);
		intent.putExtra("IsMultiUnit", isMultiUnit);
		fragment.startActivityForResult(intent, requestCode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_product_unit);
		((TitleBarView) findViewById(R.id.titleBar)).setTitle("计量单位");
		mainUnit = (UnitEntity) getIntent().getSerializableExtra("MainUnit");
		viceUnits = (ArrayList<UnitEntity>) getIntent().getSerializableExtra("ViceUnits");
		if (mainUnit == null) {
			mainUnit = new UnitEntity();
		}
		if (viceUnits == null) {
			viceUnits = new ArrayList<UnitEntity>();
		}
		while (viceUnits.size() < 3) {
			viceUnits.add(new UnitEntity());
		}
		((EditText) findViewById(R.id.et_main_unit_name)).setText(mainUnit.getUnitName());
		decimalCheck = (CheckBox) findViewById(R.id.cb_unit_decimal);
		decimalCheck.setChecked(mainUnit.isDecimal());
		if (getIntent().getIntExtra("SnState", 0) == 1) {
			decimalCheck.setChecked(false);
			decimalCheck.setEnabled(false);
		}
		multiUnitCheck = (CheckBox) findViewById(R.id.cb_multi_unit);
		multiUnitCheck.setChecked(getIntent().getBooleanExtra("IsMultiUnit", false));
		for (int i = 0; i < 3; i++) {
			UnitEntity unit = viceUnits.get(i);
			((EditText) findViewById(VICE_NAME_IDS[i])).setText(unit.getUnitName());
			((EditText) findViewById(VICE_RATIO_IDS[i])).setText(unit.isEmpty() ? "" : StringUtil.formatCount(unit.getUnitRatio(), 4));
		}
		findViewById(R.id.btn_unit_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		unitListView = (ListView) findViewById(R.id.unit_listview);
		unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickUnit(units.optJSONObject(position));
			}
		});
		loadUnits();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 单位被修改过，重新加载单位列表
		if (isEditUnit) {
			isEditUnit = false;
			loadUnits();
		}
	}

	private void loadUnits() {
		try {
			new SaleAndStorageBusiness(this).queryUnitDropDown();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object data, MessageType type) {
		if (data instanceof BusinessData && "ACT_UnitSetting_QueryUnitDropDownList".equals(((BusinessData) data).getActionName())
				&& ((BusinessData) data).getData().optBoolean(BusinessData.RP_IsSuccess)) {
			JSONArray list = ((BusinessData) data).getData().optJSONArray(BusinessData.PARAM_DATA);
			units = list == null ? new JSONArray() : list;
			unitListView.setAdapter(new UnitSelectListAdapter(this, units, false));
			setListViewHeightBasedOnChildren(unitListView);
		}
	}

	/** 选中的单位（停用的除外）填入正在输入的副单位，否则填入主单位 */
	private void pickUnit(JSONObject unit) {
		if (unit == null || "1".equals(unit.optString("IsStop")))
			return;
		EditText target = (EditText) findViewById(R.id.et_main_unit_name);
		for (int id : VICE_NAME_IDS) {
			if (findViewById(id).hasFocus())
				target = (EditText) findViewById(id);
		}
		target.setText(unit.optString("UnitName"));
		if (target.getId() == R.id.et_main_unit_name && decimalCheck.isEnabled())
			decimalCheck.setChecked("1".equals(unit.optString("IsDecimal")));
	}

	/** 单位名对应的 id：店铺单位中同名的，否则是商品原来同名单位的 */
	private String unitId(String name, UnitEntity old) {
		for (int i = 0; i < units.length(); i++) {
			JSONObject u = units.optJSONObject(i);
			if (u != null && name.equals(u.optString("UnitName")))
				return u.optString("UnitId");
		}
		return name.equals(old.getUnitName()) ? old.getUnitId() : "";
	}

	private void finishWithResult() {
		String mainName = ((EditText) findViewById(R.id.et_main_unit_name)).getText().toString().trim();
		if (mainName.isEmpty()) {
			AndroidUtil.showToastMessage(this, "请输入主单位", Toast.LENGTH_SHORT);
			return;
		}
		Intent data = new Intent();
		data.putExtra("MainUnitId", unitId(mainName, mainUnit));
		data.putExtra("MainUnitName", mainName);
		data.putExtra("IsDecimal", ((CheckBox) findViewById(R.id.cb_unit_decimal)).isChecked() ? 1 : 0);
		boolean multi = multiUnitCheck.isChecked();
		data.putExtra("IsMultiUnit", multi);
		if (multi) {
			for (int i = 0; i < 3; i++) {
				String name = ((EditText) findViewById(VICE_NAME_IDS[i])).getText().toString().trim();
				double ratio = StringUtil.strToDouble(((EditText) findViewById(VICE_RATIO_IDS[i])).getText().toString());
				if (!name.isEmpty() && ratio <= 0) {
					AndroidUtil.showToastMessage(this, "请输入副单位" + (i + 1) + "的换算数量", Toast.LENGTH_SHORT);
					return;
				}
				if (name.equals(mainName)) {
					AndroidUtil.showToastMessage(this, "副单位不能与主单位相同", Toast.LENGTH_SHORT);
					return;
				}
				UnitEntity old = viceUnits.get(i);
				data.putExtra("ViceUnitId" + (i + 1), unitId(name, old));
				data.putExtra("ViceUnitName" + (i + 1), name);
				data.putExtra("ViceUnitRatio" + (i + 1), name.isEmpty() ? 1d : ratio);
			}
		}
		setResult(1, data);
		finish();
	}

	/**
	 * Gives a list inside a scroll view the full height of its rows and dividers, so every row
	 * shows without the list scrolling itself.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int totalHeight = 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null)
			return;
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
