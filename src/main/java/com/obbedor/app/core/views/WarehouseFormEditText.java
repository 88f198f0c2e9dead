package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The opening stock of one warehouse (count, cost price, amount), built in code, one per
 * warehouse of the product. Typing count or price sets amount = count x price; typing the amount
 * with a count sets price = amount / count.
 */
public class WarehouseFormEditText extends RelativeLayout {

	/** The warehouse is stopped (setWarehouseIsStop). */
	public Boolean isStop = false;

	/** The warehouse is locked by a stock count (setWarehouseIsLocked); its values stay as they are. */
	public boolean isLocked = false;

	private TextView branchNameView;
	private TextView warehouseNameView;
	private TextView lockedView;
	private TextView stoppedView;
	private EditText countEdit;
	private EditText priceEdit;
	private EditText moneyEdit;
	private TextView unitView;

	private String branchId = "";
	private String warehouseId = "";
	private String branchName = "";
	private String warehouseName = "";

	/** Set while a value is written by the calculation, so it does not trigger another. */
	private boolean calculating = false;

	public WarehouseFormEditText(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_warehouse_form_edit_text, this, true);
		branchNameView = (TextView) findViewById(R.id.wf_branch_name);
		warehouseNameView = (TextView) findViewById(R.id.wf_warehouse_name);
		lockedView = (TextView) findViewById(R.id.wf_locked);
		stoppedView = (TextView) findViewById(R.id.wf_stopped);
		countEdit = (EditText) findViewById(R.id.wf_count);
		priceEdit = (EditText) findViewById(R.id.wf_price);
		moneyEdit = (EditText) findViewById(R.id.wf_money);
		unitView = (TextView) findViewById(R.id.wf_count_unit);

		countEdit.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!calculating)
					calcMoney();
			}
		});
		priceEdit.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!calculating)
					calcMoney();
			}
		});
		moneyEdit.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!calculating && moneyEdit.hasFocus())
					calcPrice();
			}
		});
	}

	private abstract static class Watcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	private static BigDecimal parse(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	private void calcMoney() {
		BigDecimal count = parse(getInitCount());
		BigDecimal price = parse(getInitPrice());
		if (count == null || price == null)
			return;
		write(moneyEdit, count.multiply(price).setScale(2, RoundingMode.HALF_UP));
	}

	private void calcPrice() {
		BigDecimal count = parse(getInitCount());
		BigDecimal money = parse(getInitMoney());
		if (count == null || money == null || count.signum() == 0)
			return;
		write(priceEdit, money.divide(count, 4, RoundingMode.HALF_UP));
	}

	private void write(EditText edit, BigDecimal value) {
		calculating = true;
		edit.setText(value.stripTrailingZeros().toPlainString());
		calculating = false;
	}

	private static String nonNull(String s) {
		return s == null || "null".equals(s) ? "" : s;
	}

	/** Fills the row; the values are shown as given ("-" for a price the user may not see). */
	public void setAllTextWithoutCBPrice(String branchId, String warehouseId, String branchName, String warehouseName,
			String initCount, String initPrice, String initMoney) {
		this.branchId = nonNull(branchId);
		this.warehouseId = nonNull(warehouseId);
		this.branchName = nonNull(branchName);
		this.warehouseName = nonNull(warehouseName);
		branchNameView.setText(this.branchName);
		warehouseNameView.setText(this.warehouseName);
		calculating = true;
		countEdit.setText(nonNull(initCount));
		priceEdit.setText(nonNull(initPrice));
		moneyEdit.setText(nonNull(initMoney));
		calculating = false;
	}

	/** true: the count takes decimals; false: whole numbers only. */
	public void setDecimal(boolean decimal) {
		countEdit.setInputType(decimal ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				: InputType.TYPE_CLASS_NUMBER);
	}

	public void setUnitName(String unitName) {
		unitView.setText(nonNull(unitName));
	}

	public void setFormEnabled(boolean enabled) {
		countEdit.setEnabled(enabled);
		priceEdit.setEnabled(enabled);
		moneyEdit.setEnabled(enabled);
	}

	/** Only the count (e.g. counted by serial numbers, or without the opening-stock right). */
	public void setInitCountEnabled(boolean enabled) {
		countEdit.setEnabled(enabled);
	}

	public void setWarehouseIsLocked() {
		isLocked = true;
		lockedView.setVisibility(View.VISIBLE);
		setFormEnabled(false);
	}

	public void setWarehouseIsStop() {
		isStop = true;
		stoppedView.setVisibility(View.VISIBLE);
	}

	public String getBranchId() {
		return branchId;
	}

	public String getWarehouseId() {
		return warehouseId;
	}

	public String getBranchName() {
		return branchName;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public String getInitCount() {
		return countEdit.getText().toString().trim();
	}

	public String getInitPrice() {
		return priceEdit.getText().toString().trim();
	}

	public String getInitMoney() {
		return moneyEdit.getText().toString().trim();
	}
}
