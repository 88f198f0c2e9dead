/*
 * Turns one filter row into a date picker, an on/off switch or a launcher for a selection screen,
 * with the kind fixed from the row's id name after inflation. Clicks on the main area and on
 * state_img both reach onClick, which dispatches by kind. For selections, openSelect packs the
 * current id, the shown name and all stored query fields into an Intent and starts it for a result
 * coded by id name. The page later writes the choice back with setText(id, name).
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 列表"筛选"菜单中的一项：标签 + 选中文本。三种用法：
 * 日期项（id 名以 date/Date/_from/_to 结尾）点击弹出日期选择；
 * 开关项（id 名以 show 开头、含 _show_，或以 stop_search、write_back_search 结尾）点击 state_img 在 "1"/"0" 间切换；
 * 其余为选择项：点击打开"筛选"公共选择页（WiseActions.CommonSearchSelect_Action；客户项 contacts_search
 * 打开客户选择页 WiseActions.ContactsSelect_Action，写回 RelateId/RelateName），
 * 请求码按项固定（见 REQUEST_CODES），页面在 onActivityResult 里用 setText(id,name) 写回。
 */
public class SearchDropDownView extends RelativeLayout implements View.OnClickListener {

	private static final int KIND_SELECT = 0;
	private static final int KIND_DATE = 1;
	private static final int KIND_SWITCH = 2;

	/** 选择项的请求码（页面 onActivityResult 按它区分） */
	private static final Map<String, Integer> REQUEST_CODES = new HashMap<>();
	static {
		// Several ids share a code, so a page that tells results apart must also know which row it
		// opened. An id that is not listed gets code 1.
		REQUEST_CODES.put("branch", 2);
		REQUEST_CODES.put("out_branch", 2);
		REQUEST_CODES.put("in_branch", 222);
		REQUEST_CODES.put("warehouse", 3);
		REQUEST_CODES.put("warehouse_search", 3);
		REQUEST_CODES.put("out_warehouse", 3);
		REQUEST_CODES.put("io_out_warehouse", 3);
		REQUEST_CODES.put("io_in_warehouse", 3);
		REQUEST_CODES.put("in_warehouse", 333);
		REQUEST_CODES.put("operator_user", 4);
		REQUEST_CODES.put("business_user", 4);
		REQUEST_CODES.put("io_user", 4);
		REQUEST_CODES.put("create_user", 5);
		REQUEST_CODES.put("share_state", 6);
		REQUEST_CODES.put("contacts_search", 10);
		REQUEST_CODES.put("account_state", 26);
		REQUEST_CODES.put("busiType", 30);
		REQUEST_CODES.put("account_search", 32);
		REQUEST_CODES.put("total_type", 33);
		REQUEST_CODES.put("custom_level", 35);
		REQUEST_CODES.put("internet_shop", 36);
		REQUEST_CODES.put("sddv_product_state", 41);
		REQUEST_CODES.put("bill_type_1", 42);
		REQUEST_CODES.put("bill_type_2", 42);
		REQUEST_CODES.put("pay_way", 43);
		REQUEST_CODES.put("print_state", 48);
		REQUEST_CODES.put("sddv_image_remark", 50);
		REQUEST_CODES.put("projectName", 100);
		REQUEST_CODES.put("serial_state", 101);
		REQUEST_CODES.put("io_state", 102);
		REQUEST_CODES.put("out_io_state", 102);
		REQUEST_CODES.put("bill_type", 103);
		REQUEST_CODES.put("taking_state", 104);
		REQUEST_CODES.put("product_class", 105);
		REQUEST_CODES.put("in_io_state", 106);
		REQUEST_CODES.put("audit_state", 107);
	}

	TextView labelView = null;

	TextView valueView = null;

	ImageView stateImage = null;

	ImageView arrowImage = null;

	LinearLayout lineView = null;

	/**
	 * Stays KIND_SELECT for rows without a resolvable id, since only onFinishInflate changes it,
	 * and only from the id name.
	 */
	private int kind = KIND_SELECT;

	/** 选择页的类型，空时用本控件的 id 名 */
	private String viewType = "";

	/**
	 * Switch rows store 1 or 0, selection rows the chosen id, and date rows the text set last.
	 */
	private String selectValue = "";

	private String selectType = "";

	private String branchId = "";

	private String relateId = "";

	private String intentTag = "";

	private String queryCreateUser = "";

	private String showAllUserForBranch = "";

	private boolean isSelectBusiUser = false;

	private boolean isNeedUserId = false;

	private boolean verifyWarehousePerm = true;

	/** 附加到选择页 Intent 的参数 */
	private Intent extraIntent = null;

	public SearchDropDownView(Context context) {
		this(context, null);
	}

	public SearchDropDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_search_drop_down, this, true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		valueView = (TextView) findViewById(R.id.txtValue);
		stateImage = (ImageView) findViewById(R.id.state_img);
		arrowImage = (ImageView) findViewById(R.id.sddv_arrow);
		lineView = (LinearLayout) findViewById(R.id.line);

		String label = StyleableUtil.getString(attrs, "label");
		// kind is still KIND_SELECT at this point, so setLabel always sets the 全部 hint. The hint
		// attribute is applied after it and so replaces it.
		if (StringUtil.isStringNotEmpty(label))
			setLabel(label);
		String hint = StyleableUtil.getString(attrs, "hint");
		if (StringUtil.isStringNotEmpty(hint))
			valueView.setHint(hint);
		String type = StyleableUtil.getString(attrs, "viewType");
		viewType = type == null ? "" : type;
		showLine(StyleableUtil.getBoolean(attrs, "showline", true));

		findViewById(R.id.ll_main).setOnClickListener(this);
		stateImage.setOnClickListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		String name = getIdName();
		// The date test runs first, so an id such as show_to becomes a date row. The id is only
		// known once inflation is done, which is why this runs here rather than in the
		// constructor.
		if (name.endsWith("Date") || name.endsWith("date") || name.endsWith("_from") || name.endsWith("_to")) {
			kind = KIND_DATE;
		} else if (name.toLowerCase().startsWith("show") || name.contains("_show_") || name.endsWith("stop_search")
				|| name.endsWith("write_back_search")) {
			kind = KIND_SWITCH;
			stateImage.setVisibility(View.VISIBLE);
			arrowImage.setVisibility(View.GONE);
			valueView.setVisibility(View.GONE);
			// Draws the switch from the current value, which is off unless setText ran earlier.
			setSwitch("1".equals(selectValue));
		}
	}

	private String getIdName() {
		// A view created in code without an id, or with an id that has no resource name, gets an
		// empty name and stays a selection row.
		if (getId() == View.NO_ID)
			return "";
		try {
			return getResources().getResourceEntryName(getId());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 点击主区域：日期项弹出日期选择，选择项打开选择页；点击 state_img（或开关项的主区域）切换开关。
	 * 页面自己给 state_img 设监听时也调用本方法完成切换。
	 */
	@Override
	public void onClick(View v) {
		if (kind == KIND_SWITCH) {
			setSwitch(!"1".equals(selectValue));
		} else if (kind == KIND_DATE) {
			showTimePickerDialog();
		} else {
			openSelect();
		}
	}

	private void openSelect() {
		// startActivityForResult needs an Activity, so from any other context a click does
		// nothing.
		if (!(getContext() instanceof Activity))
			return;
		String name = getIdName();
		Intent intent = new Intent();
		intent.setAction(WiseActions.CommonSearchSelect_Action);
		// An explicit viewType wins; otherwise the screen is given the id name.
		intent.putExtra("ViewType", StringUtil.isStringNotEmpty(viewType) ? viewType : name);
		intent.putExtra("Title", labelView.getText().toString());
		intent.putExtra("SelectedId", selectValue);
		// The current id is sent under both SelectedId and Id.
		intent.putExtra("Id", selectValue);
		intent.putExtra("Name", valueView.getText().toString());
		intent.putExtra("SelectType", selectType);
		intent.putExtra("BranchId", branchId);
		intent.putExtra("RelateId", relateId);
		intent.putExtra("IntentTag", intentTag);
		intent.putExtra("QueryCreateUser", queryCreateUser);
		intent.putExtra("ShowAllUserForBranch", showAllUserForBranch);
		intent.putExtra("IsSelectBusiUser", isSelectBusiUser);
		intent.putExtra("IsNeedUserId", isNeedUserId);
		intent.putExtra("VerifyWarehousePerm", verifyWarehousePerm);
		// Extras from extraIntent are added last, so they replace any standard key with the same
		// name.
		if (extraIntent != null && extraIntent.getExtras() != null)
			intent.putExtras(extraIntent.getExtras());
		if ("contacts_search".equals(name)) {
			// Only the contacts row swaps the action, and it does so after all extras are in
			// place, so it keeps them.
			intent.setAction(WiseActions.ContactsSelect_Action);
			intent.putExtra("ActionType", true);
		}
		Integer code = REQUEST_CODES.get(name);
		((Activity) getContext()).startActivityForResult(intent, code == null ? 1 : code);
	}

	/**
	 * 弹出日期选择，选中后文本为 "yyyy-MM-dd"。
	 */
	public void showTimePickerDialog() {
		Calendar cal = Calendar.getInstance();
		String cur = getText();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Expects text that starts with year-month-day. Shorter or differently split text falls
		// back to today.
		String[] parts = cur.length() >= 10 ? cur.substring(0, 10).split("-") : new String[0];
		if (parts.length == 3) {
			// A parse failure part-way keeps the fields already read, so the year may come from
			// the text while the month and day come from today.
			try {
				year = Integer.parseInt(parts[0]);
				// The dialog counts months from 0, so month 03 becomes 2, and m + 1 in the
				// callback turns it back.
				month = Integer.parseInt(parts[1]) - 1;
				day = Integer.parseInt(parts[2]);
			} catch (NumberFormatException e) {
				// keep today
			}
		}
		// The callback goes through setText, so a date row's selectValue holds the same text as
		// the display.
		new DatePickerDialog(getContext(), (DatePicker view, int y, int m, int d) ->
				setText(String.format("%04d-%02d-%02d", y, m + 1, d)), year, month, day).show();
	}

	/** 同 showTimePickerDialog（旧系统上的入口） */
	public void showDatePick() {
		showTimePickerDialog();
	}

	private void setSwitch(boolean on) {
		selectValue = on ? "1" : "0";
		// The image and the stored value change together, and getText and getSelectValue report
		// from that value.
		stateImage.setImageResource(on ? R.drawable.on : R.drawable.off);
		// The tag tells listeners the current state.
		stateImage.setTag(on);
	}

	/** 开关项关闭 */
	public void closeSwitch() {
		setSwitch(false);
	}

	public void setLabel(String label) {
		labelView.setText(label);
		// Date and switch rows keep their own hint.
		if (kind == KIND_SELECT)
			valueView.setHint("全部");
	}

	public void showLine(boolean show) {
		lineView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置显示文本（开关项为 "1"/"0" 状态）。选择项只有文本时，id 也清成同值（空文本即"全部"）。
	 */
	public void setText(String text) {
		if (text == null || "null".equals(text))
			text = "";
		// A switch row reads 1 as on and anything else, including empty, as off.
		if (kind == KIND_SWITCH) {
			setSwitch("1".equals(text));
			return;
		}
		// A text-only set makes the id equal to the shown text, so empty text leaves no id,
		// matching the 全部 hint.
		selectValue = text;
		valueView.setText(text);
	}

	/**
	 * 设置选中项的 id 和名称。
	 */
	public void setText(String id, String name) {
		if (kind == KIND_SWITCH) {
			setSwitch("1".equals(id));
			return;
		}
		// Either part may be null or the literal string null, and each becomes empty.
		selectValue = id == null || "null".equals(id) ? "" : id;
		valueView.setText(name == null || "null".equals(name) ? "" : name);
	}

	/** 显示文本；开关项返回 "1"/"0" */
	public String getText() {
		// Normalised, so any stored value other than 1 reports as 0.
		if (kind == KIND_SWITCH)
			return "1".equals(selectValue) ? "1" : "0";
		return valueView.getText().toString();
	}

	/** 选中项的 id；开关项返回 "1"/"0" */
	public String getSelectValue() {
		if (kind == KIND_SWITCH)
			return "1".equals(selectValue) ? "1" : "0";
		return selectValue;
	}

	public void setViewType(String viewType) {
		// Each setter from here on only stores a value that openSelect copies into the selection
		// screen's Intent at the next click. A screen that is already open does not change.
		this.viewType = viewType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	/** 选择页按机构过滤 */
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public void setRelateId(String relateId) {
		this.relateId = relateId;
	}

	public void setIntentTag(String intentTag) {
		this.intentTag = intentTag;
	}

	public void setQueryCreateUser(String queryCreateUser) {
		this.queryCreateUser = queryCreateUser;
	}

	public void setShowAllUserForBranch(String showAllUserForBranch) {
		this.showAllUserForBranch = showAllUserForBranch;
	}

	public void setIsSelectBusiUser(boolean isSelectBusiUser) {
		this.isSelectBusiUser = isSelectBusiUser;
	}

	public void setIsNeedUserId(boolean isNeedUserId) {
		this.isNeedUserId = isNeedUserId;
	}

	public void setVerifyWarehousePerm(boolean verifyWarehousePerm) {
		this.verifyWarehousePerm = verifyWarehousePerm;
	}

	public void setExtraIntent(Intent extraIntent) {
		this.extraIntent = extraIntent;
	}
}
