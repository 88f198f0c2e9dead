/*
 * Lets the user fill in a client or supplier either by typing a name, with suggestions drawn from
 * the {id, name} rows given to setDataArray, or by the button that starts the contact-select page
 * for a result. setText(id, name) records the chosen pair and mirrors the name into the read-only
 * text view. getSelectedId trusts that stored id only while the input still equals the stored
 * name; otherwise it looks the typed name up in dataArray. viewType, filled in by onFinishInflate
 * when the layout gives none, steers the toast, page title and request code. setState swaps
 * between the editable and read-only layouts.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户/供应商输入框：可输入名称（从 setDataArray 给的 {id,名称} 列表中联想），也可点右侧按钮打开客户供应商选择页
 * （WiseActions.ContactsSelect_Action，客户请求码 10，供应商 11，页面在 onActivityResult 里 setText(id,name)）。
 * viewType "2" 为客户，"3" 为供应商；布局未给 viewType 时，id 名含 supplier 的为供应商，其余为客户。
 */
public class FormCanEditSpinner extends RelativeLayout implements View.OnClickListener {

	TextView labelView = null;

	ImageView mustInputIcon = null;

	AutoCompleteTextView valueView = null;

	LinearLayout btnLayout = null;

	LinearLayout lineView = null;

	/** 选择布局 */
	private RelativeLayout selectLayout = null;

	/** 只读文本布局 */
	private RelativeLayout textLayout = null;

	/**
	 * Read-only copy of the value, shown when setState(false) hides selectLayout.
	 */
	private TextView runTextView = null;

	/** 可选项，每行 {id, 名称} */
	private String[][] dataArray = new String[0][];

	/** 选中供应商或者客户ID */
	private String selectedId = "";

	/** 选中供应商或者客户名称 */
	private String selectedName = "";

	/** 控件类型 2：客户 3：供应商 */
	private String viewType = "";

	/**
	 * branchId and warehouseId are only passed on as extras to the select page; an empty
	 * warehouseId together with showTip blocks the button instead.
	 */
	private String branchId = "";

	private String warehouseId = "";

	/** 为 true 且还没有仓库时，按钮只提示 tip */
	private boolean showTip = false;

	private String tip = "";

	/**
	 * When true, openSelect adds the IsSelectContact extra; when false the extra is left out
	 * entirely.
	 */
	private boolean selectContact = false;

	public FormCanEditSpinner(Context context) {
		this(context, null);
	}

	public FormCanEditSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_form_can_edit_spinner, this, true);
		labelView = (TextView) findViewById(R.id.txtLabel);
		mustInputIcon = (ImageView) findViewById(R.id.mustInput);
		valueView = (AutoCompleteTextView) findViewById(R.id.txtValue);
		// A threshold of 1 makes suggestions appear after the first typed character.
		valueView.setThreshold(1);
		selectLayout = (RelativeLayout) findViewById(R.id.select);
		textLayout = (RelativeLayout) findViewById(R.id.txt);
		runTextView = (TextView) findViewById(R.id.runtxtValue);
		lineView = (LinearLayout) findViewById(R.id.line);
		btnLayout = (LinearLayout) findViewById(R.id.btn);
		// Only the button row is listened to, and onClick ignores clicks from any other id.
		btnLayout.setOnClickListener(this);

		boolean mustInput = StyleableUtil.getBoolean(attrs, "mustinput", false);
		mustInputIcon.setVisibility(mustInput ? View.VISIBLE : View.INVISIBLE);
		showLine(StyleableUtil.getBoolean(attrs, "showline", true));
		String labelText = StyleableUtil.getString(attrs, "label");
		if (StringUtil.isStringNotEmpty(labelText))
			labelView.setText(labelText);
		String hintStr = StyleableUtil.getString(attrs, "hint");
		if (StringUtil.isStringNotEmpty(hintStr))
			valueView.setHint(hintStr);
		String type = StyleableUtil.getString(attrs, "viewType");
		// A missing attribute becomes "" so that onFinishInflate can choose the type from the view
		// id.
		viewType = type == null ? "" : type;

		// Picking a suggestion fills in its id as well as its name.
		valueView.setOnItemClickListener((parent, view, position, id) -> {
			// The adapter holds plain names, so the id is recovered by name; with duplicate names,
			// every pick gets the first matching row's id.
			String name = String.valueOf(parent.getItemAtPosition(position));
			setText(findIdByName(name), name);
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Example: id name "supplierPicker" gives "3", "customerName" gives "2", and a view
		// without an id gives "2".
		if (StringUtil.isStringEmpty(viewType)) {
			String name = "";
			try {
				// Ids with no resource entry make getResourceEntryName throw; the catch leaves
				// name empty, which falls back to client.
				if (getId() != View.NO_ID)
					name = getResources().getResourceEntryName(getId());
			} catch (Exception e) {
				// no resource name
			}
			viewType = name.toLowerCase().contains("supplier") ? "3" : "2";
		}
	}

	private boolean isClient() {
		// Any viewType other than "2" counts as supplier, including "" set later through
		// setViewType.
		return "2".equals(viewType);
	}

	/**
	 * Exact match only, and the first row wins; no match gives "". Rows need at least two entries.
	 */
	private String findIdByName(String name) {
		for (String[] row : dataArray) {
			if (name.equals(row[1]))
				return row[0];
		}
		return "";
	}

	/**
	 * 输入框回车为"搜索"：列表里恰好一个名称包含输入的，直接选中；否则带输入打开选择页。
	 */
	public void setContactSearch() {
		// Single-line mode makes Enter fire the editor action instead of inserting a newline.
		valueView.setSingleLine();
		valueView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		valueView.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId != EditorInfo.IME_ACTION_SEARCH)
				return false;
			String key = valueView.getText().toString().trim();
			if (StringUtil.isStringEmpty(key)) {
				Toast.makeText(getContext(), isClient() ? "请输入客户名称" : "请输入供应商名称", Toast.LENGTH_SHORT).show();
				return false;
			}
			String[] match = null;
			int count = 0;
			// Substring match counted over all rows. Example: with key "ab" and rows "abc" and
			// "xaby", count is 2 and the page opens with searchkey "ab"; with only "abc", that row
			// is picked directly.
			for (String[] row : dataArray) {
				if (row[1] != null && row[1].contains(key)) {
					match = row;
					count++;
				}
			}
			if (count == 1) {
				setText(match[0], match[1]);
				valueView.dismissDropDown();
			} else {
				openSelect(key);
			}
			// Every branch returns false, so the action is never reported as consumed.
			return false;
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.btn)
			return;
		// The tip is shown only while showTip is set and no warehouse has been given.
		if (showTip && StringUtil.isStringEmpty(warehouseId)) {
			Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}
		openSelect(null);
	}

	private void openSelect(String searchKey) {
		// startActivityForResult needs an Activity; with any other context the button does
		// nothing.
		if (!(getContext() instanceof Activity))
			return;
		Intent intent = new Intent();
		intent.setAction(WiseActions.ContactsSelect_Action);
		if (searchKey != null)
			intent.putExtra("searchkey", searchKey);
		// The current selection is sent along with the search key and filters.
		intent.putExtra("Id", selectedId);
		intent.putExtra("Name", selectedName);
		intent.putExtra("ShowRelate", true);
		intent.putExtra("ShowAdd", true);
		intent.putExtra("BranchId", branchId);
		intent.putExtra("WarehouseId", warehouseId);
		if (selectContact)
			intent.putExtra("IsSelectContact", true);
		// ActionType is a boolean: true for client, false for supplier.
		intent.putExtra("ActionType", isClient());
		intent.putExtra("Title", isClient() ? "选择客户" : "选择供应商");
		((Activity) getContext()).startActivityForResult(intent, isClient() ? 10 : 11);
	}

	/**
	 * 联想用的客户/供应商列表，每行 {id, 名称}。
	 */
	public void setDataArray(String[][] dataArray) {
		// A null list becomes empty, so the loops here and in findIdByName and the search run zero
		// times.
		this.dataArray = dataArray == null ? new String[0][] : dataArray;
		List<String> names = new ArrayList<String>();
		for (String[] row : this.dataArray)
			names.add(row[1]);
		// A new adapter replaces the old suggestions on every call.
		valueView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, names));
	}

	/** 输入与选中名称一致时为选中的 id；否则为输入名称在列表中那一行的 id（屏幕另设了列表点击时，选中项只写入名称） */
	public String getSelectedId() {
		// Example: after setText("7", "Foo"), input "Foo" gives "7"; if the user then edits it to
		// "Foob", the result is the id of a row named "Foob", or "".
		return StringUtil.isStringNotEmpty(selectedId) && selectedName.trim().equals(getText()) ? selectedId : findIdByName(getText());
	}

	public String getText() {
		return valueView.getText().toString().trim();
	}

	/**
	 * 只改显示文本，选中 id 不变；回到可编辑样式。
	 */
	public void setText(String value) {
		// selectedId is kept, so getSelectedId returns it only if value equals selectedName;
		// runTextView is not updated.
		if (value == null || "null".equals(value))
			value = "";
		// Forces the editable layout back even after setState(false).
		selectLayout.setVisibility(View.VISIBLE);
		textLayout.setVisibility(View.GONE);
		valueView.setText(value);
	}

	/**
	 * 设置选中的 id 和名称。
	 */
	public void setText(String id, String name) {
		if (name == null || "null".equals(name))
			name = "";
		selectedId = id == null ? "" : id;
		selectedName = name;
		valueView.setText(name);
		// Places the cursor after the name.
		Selection.setSelection(valueView.getText(), name.length());
		runTextView.setText(name);
	}

	/**
	 * state 为 false 时改为只读文本（显示当前输入）。
	 */
	public void setState(boolean state, boolean mustInput) {
		if (state) {
			mustInputIcon.setVisibility(mustInput ? View.VISIBLE : View.INVISIBLE);
			selectLayout.setVisibility(View.VISIBLE);
			textLayout.setVisibility(View.GONE);
		} else {
			mustInputIcon.setVisibility(View.INVISIBLE);
			selectLayout.setVisibility(View.GONE);
			textLayout.setVisibility(View.VISIBLE);
			// Copies whatever is typed, which may differ from selectedName.
			runTextView.setText(valueView.getText().toString());
		}
	}

	public AutoCompleteTextView getValueView() {
		return valueView;
	}

	public void setLabel(String text) {
		labelView.setText(text);
	}

	public void setTextHint(String hint) {
		valueView.setHint(hint);
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public void setWarehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
	}

	public void setShowTip(boolean showTip) {
		this.showTip = showTip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public void setIsSelectContact(boolean checked) {
		selectContact = checked;
	}

	/** 是否可以输入（按钮仍可选择） */
	public void setCanEdit(boolean canEdit) {
		// Blocks typing only; the button stays usable unless setBtnEnabled(false) is called.
		valueView.setEnabled(canEdit);
	}

	public void setBtnEnabled(boolean enabled) {
		btnLayout.setEnabled(enabled);
	}

	public void setBtnVisibility(int visibility) {
		btnLayout.setVisibility(visibility);
	}

	public void showLine(boolean isShow) {
		lineView.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		valueView.addTextChangedListener(watcher);
	}
}
