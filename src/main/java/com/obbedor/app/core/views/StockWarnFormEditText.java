package com.obbedor.app.core.views;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * The stock warning limits (highest and lowest stock) of one warehouse, built in code, one per
 * warehouse of the product.
 */
public class StockWarnFormEditText extends RelativeLayout {

	private TextView branchNameView;
	private TextView warehouseNameView;
	private TextView lockedView;
	private TextView stoppedView;
	private EditText highEdit;
	private EditText lowEdit;
	private TextView highUnitView;
	private TextView lowUnitView;

	private String warehouseId = "";
	private String branchName = "";
	private String warehouseName = "";
	private String warnId = "";

	public StockWarnFormEditText(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_stock_warn_form_edit_text, this, true);
		branchNameView = (TextView) findViewById(R.id.sw_branch_name);
		warehouseNameView = (TextView) findViewById(R.id.sw_warehouse_name);
		lockedView = (TextView) findViewById(R.id.sw_locked);
		stoppedView = (TextView) findViewById(R.id.sw_stopped);
		highEdit = (EditText) findViewById(R.id.sw_high);
		lowEdit = (EditText) findViewById(R.id.sw_low);
		highUnitView = (TextView) findViewById(R.id.sw_high_unit);
		lowUnitView = (TextView) findViewById(R.id.sw_low_unit);
	}

	/** Fills the row; warnId is the id of the stored warning record ("" for a new one). */
	public void setAllText(String warehouseId, String branchName, String warehouseName, String highStock,
			String lowerStock, String warnId) {
		this.warehouseId = nonNull(warehouseId);
		this.branchName = nonNull(branchName);
		this.warehouseName = nonNull(warehouseName);
		this.warnId = nonNull(warnId);
		branchNameView.setText(this.branchName);
		warehouseNameView.setText(this.warehouseName);
		highEdit.setText(nonNull(highStock));
		lowEdit.setText(nonNull(lowerStock));
	}

	private static String nonNull(String s) {
		return s == null || "null".equals(s) ? "" : s;
	}

	/** Puts the given lowest and highest stock into the row. */
	public void setWarnCount(String lowerStock, String highStock) {
		lowEdit.setText(nonNull(lowerStock));
		highEdit.setText(nonNull(highStock));
	}

	/** true: the limits take decimals; false: whole numbers only. */
	public void setDecimal(boolean decimal) {
		int type = decimal ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				: InputType.TYPE_CLASS_NUMBER;
		highEdit.setInputType(type);
		lowEdit.setInputType(type);
	}

	public void setUnitName(String unitName) {
		highUnitView.setText(nonNull(unitName));
		lowUnitView.setText(nonNull(unitName));
	}

	public void setFormEnabled(boolean enabled) {
		highEdit.setEnabled(enabled);
		lowEdit.setEnabled(enabled);
	}

	/** Marks the warehouse as locked (by a stock count). */
	public void setWarehouseIsLocked() {
		lockedView.setVisibility(View.VISIBLE);
	}

	/** Marks the warehouse as stopped. */
	public void setWarehouseIsStop() {
		stoppedView.setVisibility(View.VISIBLE);
	}

	public String getWarnId() {
		return warnId;
	}

	public String getWarehouseId() {
		return warehouseId;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public String getBranchName() {
		return branchName;
	}

	public String getHighWarnCount() {
		return highEdit.getText().toString().trim();
	}

	public String getLowWarnCount() {
		return lowEdit.getText().toString().trim();
	}
}
