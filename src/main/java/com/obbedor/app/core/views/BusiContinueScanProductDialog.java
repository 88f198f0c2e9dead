/*
 * Dialog for one scanned product while a bill is being made. A page fills it from a product JSON
 * through one of the setAllText variants, the user edits price and count, and the total is
 * recalculated after every edit. The unit, warehouse and price-type rows open selection screens
 * through startActivityForResult on the host Activity. Their results arrive in the page's
 * onActivityResult and must be written back through setSelectUnit, setWarehouseName or
 * setSelectId, after which the page reads the state through the getters.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 开单时连续扫码的商品确认框：显示扫到的商品（名称、条码、库存、仓库、单位），输入单价、数量，金额随之计算。
 * "继续扫描"(btn_continue_scan)、"完成"(btn_done)、"序列号"(sn_btn) 的处理由页面设置。
 * 框自己处理：换单位（btn_select_unit，打开单位选择，请求码 29）、换仓库（多仓开单，请求码 80）、
 * 促销/套餐模式下选原价类型（请求码 123），结果由页面在 onActivityResult 里写回。
 */
public class BusiContinueScanProductDialog extends Dialog {

	/** 单位选择的请求码 */
	private static final int REQUEST_UNIT = 29;

	/** 仓库选择的请求码 */
	private static final int REQUEST_WAREHOUSE = 80;

	/** 原价（价格类型）选择的请求码 */
	private static final int REQUEST_PRICE_TYPE = 123;

	/**
	 * Used for colors and for starting selection screens; those screens open only when it is an
	 * Activity.
	 */
	private final Context context;

	/** 打开本框的页面（PDA 模式下为其类名） */
	private String className = "";

	TextView nameView;

	TextView barcodeView;

	TextView stockView;

	TextView warehouseView;

	TextView unitView;

	TextView oldPriceView;

	EditText priceEdit;

	EditText countEdit;

	EditText totalAmtEdit;

	/**
	 * The product from the last fill; it starts empty so LowerPrice, UnitList and ProductId
	 * lookups work before any fill.
	 */
	private JSONObject product = new JSONObject();

	/** 1：单价低于最低售价时标红 */
	private int checkSalePrice = 0;

	/** 订单：不录序列号 */
	private boolean isOrder = false;

	/**
	 * Price type id sent to and returned from the price selection; fill takes it from the
	 * product's PriceType, default "1".
	 */
	private String priceType = "1";

	/**
	 * Current unit id, passed to the unit and price selections; changed by fill and setSelectUnit.
	 */
	private String unitId = "";

	private String clientRank = "";

	private String contactName = "";

	private String warehouseId = "";

	private String warehouseName = "";

	/** 防止单价、数量、金额互相更新时重入 */
	private boolean updating = false;

	public static BusiContinueScanProductDialog createDialog(Context context) {
		return new BusiContinueScanProductDialog(context);
	}

	/**
	 * @param className 打开本框的页面
	 */
	public static BusiContinueScanProductDialog createDialog(Context context, String className) {
		BusiContinueScanProductDialog dialog = new BusiContinueScanProductDialog(context);
		dialog.setClassName(className);
		return dialog;
	}

	public BusiContinueScanProductDialog(Context context) {
		super(context);
		this.context = context;
		setContentView(R.layout.view_busi_continue_scan_product);
		nameView = (TextView) findViewById(R.id.bcs_name);
		barcodeView = (TextView) findViewById(R.id.bcs_barcode);
		stockView = (TextView) findViewById(R.id.bcs_stock_count);
		warehouseView = (TextView) findViewById(R.id.bcs_warehouse);
		unitView = (TextView) findViewById(R.id.bcs_unit);
		oldPriceView = (TextView) findViewById(R.id.bcs_old_price);
		priceEdit = (EditText) findViewById(R.id.price);
		countEdit = (EditText) findViewById(R.id.count);
		totalAmtEdit = (EditText) findViewById(R.id.totalAmt);

		// One watcher serves both fields, so editing price or count recalculates the total and the
		// low-price color; the total field has no watcher.
		TextWatcher amountWatcher = new SimpleWatcher(() -> {
			updateTotal();
			markLowPrice();
		});
		priceEdit.addTextChangedListener(amountWatcher);
		countEdit.addTextChangedListener(amountWatcher);

		findViewById(R.id.btn_select_unit).setOnClickListener(v -> openUnitSelect());
		findViewById(R.id.bcs_ll_warehouse).setOnClickListener(v -> openWarehouseSelect());
		findViewById(R.id.bcs_ll_old_price).setOnClickListener(v -> openPriceTypeSelect());
	}

	/**
	 * @param checkSalePrice 1 时单价低于商品最低售价（LowerPrice）显示为红色
	 * @param isSpecialPrice 促销特价：单价为特价，另显示原价
	 * @param isPackage 套餐：另显示原价
	 */
	public void initAllViews(int checkSalePrice, boolean isSpecialPrice, boolean isPackage) {
		this.checkSalePrice = checkSalePrice;
		// The original-price row, and with it price-type selection, appears only in special-price
		// or package mode.
		findViewById(R.id.bcs_ll_old_price).setVisibility(isSpecialPrice || isPackage ? View.VISIBLE : View.GONE);
	}

	public void setClassName(String className) {
		this.className = className == null ? "" : className;
	}

	/**
	 * 销售类单据：单价取 count/price 参数，空时按零售（SalePrice）或批发（PFPrice）价；数量空时为 1。
	 */
	public void setAllText(JSONObject product, boolean isRetail, String barcode, String count,
			String clientRank, String contactName) {
		this.clientRank = clientRank == null ? "" : clientRank;
		this.contactName = contactName == null ? "" : contactName;
		// A Price already on the product wins; only an empty or absent Price falls back to the
		// retail or wholesale price.
		String price = product.optString("Price", "");
		if (price.length() == 0)
			price = product.optString(isRetail ? "SalePrice" : "PFPrice", "");
		fill(product, barcode, count, price);
	}

	/**
	 * 采购类单据：单价为 price，空时取商品进价（BuyPrice）；数量空时为 1。
	 */
	public void setAllTextForBuy(JSONObject product, String barcode, String count, String price) {
		// Price is the fallback only when BuyPrice is absent; a present but empty BuyPrice leaves
		// the price empty.
		if (price == null || price.length() == 0)
			price = product.optString("BuyPrice", product.optString("Price", ""));
		fill(product, barcode, count, price);
	}

	/**
	 * 同四参数版本；isRetail 为 true 且没有进价时取零售价，否则取批发价。
	 */
	public void setAllTextForBuy(JSONObject product, String barcode, String count, String price, boolean isRetail) {
		if (price == null || price.length() == 0)
			price = product.optString("BuyPrice", "");
		// Unlike the four-argument form, this falls back to the retail or wholesale price, never
		// to Price.
		if (price.length() == 0)
			price = product.optString(isRetail ? "SalePrice" : "PFPrice", "");
		fill(product, barcode, count, price);
	}

	private void fill(JSONObject product, String barcode, String count, String price) {
		// Replaces the product; later unit lists, low-price checks and price-type requests use
		// this object.
		this.product = product;
		String form = product.optString("ProductForm", "");
		nameView.setText(product.optString("ProductName", "") + (form.length() > 0 ? "/" + form : ""));
		setbarcode(barcode);
		stockView.setText(product.optString("CurStoreCount", ""));
		priceType = product.optString("PriceType", "1");
		// Only IsMain "0" switches to the current unit (curUnitId, curUnitName), which falls back
		// to UnitId and UnitName when those keys are absent.
		boolean isMain = !"0".equals(product.optString("IsMain", "1"));
		unitId = product.optString(isMain ? "UnitId" : "curUnitId", product.optString("UnitId", ""));
		String unitName = product.optString(isMain ? "UnitName" : "curUnitName", product.optString("UnitName", ""));
		unitView.setText(unitName);
		// Count accepts decimals only when IsDecimal is "1" or absent.
		setDecimalInput("1".equals(product.optString("IsDecimal", "1")));
		boolean snManage = "1".equals(product.optString("SNManage", "0"));
		// The serial-number button shows only for SNManage "1" and when isOrder is not set at this
		// point; the serial marker image is reset on every fill.
		findViewById(R.id.sn_btn).setVisibility(snManage && !isOrder ? View.VISIBLE : View.GONE);
		findViewById(R.id.bcs_sn_image).setVisibility(View.GONE);
		oldPriceView.setText(price);
		// Both setters fire the watcher; the total is final after setCount, when both fields hold
		// values, and an empty count becomes 1.
		setPrice(price);
		setCount(count == null || count.length() == 0 ? "1" : count);
	}

	private void setDecimalInput(boolean decimal) {
		countEdit.setInputType(decimal ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				: InputType.TYPE_CLASS_NUMBER);
	}

	private static BigDecimal toDecimal(String s) {
		try {
			// Returns null for empty or non-numeric text, and also for null input, which the catch
			// covers; callers treat null as no value.
			return new BigDecimal(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	private void updateTotal() {
		if (updating)
			return;
		BigDecimal price = toDecimal(getPrice());
		BigDecimal count = toDecimal(getCount());
		updating = true;
		// The total is price times count, rounded half-up to 2 places with trailing zeros
		// stripped. For example, 12.5 × 3 gives 37.50, shown as "37.5"; 2 × 5 gives 10.00, which
		// stripping turns into 1E+1, so toPlainString prints "10". If either field is empty or not
		// a number, the total is cleared.
		totalAmtEdit.setText(price == null || count == null ? ""
				: price.multiply(count).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
		updating = false;
	}

	private void markLowPrice() {
		BigDecimal price = toDecimal(getPrice());
		BigDecimal lower = toDecimal(product.optString("LowerPrice", ""));
		// The price turns red only when the check is on, both prices are numeric and the price is
		// strictly below LowerPrice; an equal price passes, and a missing LowerPrice never marks
		// it red.
		boolean low = checkSalePrice == 1 && price != null && lower != null && price.compareTo(lower) < 0;
		priceEdit.setTextColor(context.getResources().getColor(low ? R.color.widget_red : R.color.widget_value));
	}

	private void openUnitSelect() {
		// startActivityForResult needs an Activity; with any other context the row does nothing.
		if (!(context instanceof Activity))
			return;
		Intent intent = new Intent();
		intent.setAction(WiseActions.BillProductUnitSelect_Action);
		// The unit list is sent as JSON text, together with the current unit id and the client
		// rank.
		intent.putExtra("UnitList", getUnitList().toString());
		intent.putExtra("UnitId", unitId);
		intent.putExtra("ClientRank", clientRank);
		((Activity) context).startActivityForResult(intent, REQUEST_UNIT);
	}

	private void openWarehouseSelect() {
		if (!(context instanceof Activity))
			return;
		Intent intent = new Intent(WiseActions.CommonHasHeadSelect_Action);
		intent.putExtra("ActionType", "1");
		intent.putExtra("SelectedId", warehouseId);
		((Activity) context).startActivityForResult(intent, REQUEST_WAREHOUSE);
	}

	private void openPriceTypeSelect() {
		if (!(context instanceof Activity))
			return;
		Intent intent = new Intent();
		intent.setAction(WiseActions.PriceSelect_Action);
		intent.putExtra("Type", "1");
		intent.putExtra("ContactName", contactName);
		intent.putExtra("ProductUnit", unitId);
		intent.putExtra("IsOrder", true);
		intent.putExtra("ProductId", product.optString("ProductId", ""));
		// The extra key is SeletcedId as written and carries the current price type; Price sends
		// the original price shown in the row.
		intent.putExtra("SeletcedId", priceType);
		intent.putExtra("Price", oldPriceView.getText().toString());
		((Activity) context).startActivityForResult(intent, REQUEST_PRICE_TYPE);
	}

	/**
	 * 换单位后的显示：非主单位显示为"单位(=换算率主单位)"，数量按是否允许小数输入。
	 */
	public void setSelectUnit(String unitId, String isMainUnit, String isDecimal, String unitRatio,
			String unitName, String mainUnitName) {
		this.unitId = unitId == null ? "" : unitId;
		// Main units, or a missing main unit name, show the plain name; other units show the
		// ratio, so unit box, ratio 12 and main unit pc give "box(=12pc)".
		if ("1".equals(isMainUnit) || mainUnitName == null || mainUnitName.length() == 0)
			unitView.setText(unitName);
		else
			unitView.setText(unitName + "(=" + unitRatio + mainUnitName + ")");
		// Decimal input is allowed for any value other than "0", including null.
		setDecimalInput(!"0".equals(isDecimal));
	}

	public String getUnitId() {
		return unitId;
	}

	/** 商品的单位列表（UnitList），没有时为空数组 */
	public JSONArray getUnitList() {
		// UnitList may be stored as an array or as JSON text; text that does not parse gives an
		// empty array.
		JSONArray list = product.optJSONArray("UnitList");
		if (list == null) {
			try {
				list = new JSONArray(product.optString("UnitList", "[]"));
			} catch (Exception e) {
				list = new JSONArray();
			}
		}
		return list;
	}

	public String getPrice() {
		return priceEdit.getText().toString().trim();
	}

	public void setPrice(String price) {
		priceEdit.setText(price == null ? "" : price);
	}

	/** 促销特价：写入单价 */
	public void setSpecialPrice(String price) {
		// Writing the price fires the watcher, so the total and the low-price color follow.
		setPrice(price);
	}

	/** 原价（促销/套餐模式显示） */
	public void setOldPrice(String price) {
		oldPriceView.setText(price == null ? "" : price);
	}

	public String getCount() {
		return countEdit.getText().toString().trim();
	}

	public void setCount(String count) {
		countEdit.setText(count == null ? "" : count);
		countEdit.setSelection(countEdit.getText().length());
	}

	public String getTotalAmt() {
		return totalAmtEdit.getText().toString().trim();
	}

	public String getPriceType() {
		return priceType;
	}

	public void setPriceType(String priceType) {
		this.priceType = priceType;
	}

	/** 选中的价格类型（原价选择页返回的 SeletcedId） */
	public void setSelectId(String priceTypeId) {
		setPriceType(priceTypeId);
	}

	public void setbarcode(String barcode) {
		barcodeView.setText(barcode == null ? "" : barcode);
	}

	public void setStockCount(String stockCount) {
		stockView.setText(stockCount == null ? "" : stockCount);
	}

	public void hideStockView() {
		findViewById(R.id.ll_stock_count).setVisibility(View.GONE);
	}

	/** 订单不录序列号：隐藏序列号按钮 */
	public void setOrder(boolean isOrder) {
		this.isOrder = isOrder;
		// This only hides the button; setting false does not bring back a hidden button, which the
		// next fill decides instead.
		if (isOrder)
			findViewById(R.id.sn_btn).setVisibility(View.GONE);
	}

	/** 商品名后显示序列号商品标记 */
	public void showProductSNImage() {
		findViewById(R.id.bcs_sn_image).setVisibility(View.VISIBLE);
	}

	/** 序列号按钮改为"录入序列号"（退货、采购录入新序列号） */
	public void setSnText() {
		((Button) findViewById(R.id.sn_btn)).setText(R.string.widget_input_sn);
	}

	/** PDA 模式：左按钮为"取消" */
	public void setContinueScanTextForPda() {
		((Button) findViewById(R.id.btn_continue_scan)).setText(R.string.widget_pda_cancel);
	}

	/** PDA 模式：右按钮为"确定" */
	public void setSureScanTextForPda() {
		((Button) findViewById(R.id.btn_done)).setText(R.string.widget_pda_sure);
	}

	/**
	 * 多仓开单：显示商品的出库仓库，点仓库行可换仓库。
	 * @param isChanged true 表示用户选过的仓库（蓝色显示），false 为默认仓库
	 */
	public void setWarehouseName(String name, String id, boolean isChanged) {
		warehouseName = name == null ? "" : name;
		warehouseId = id == null ? "" : id;
		findViewById(R.id.bcs_ll_warehouse).setVisibility(View.VISIBLE);
		warehouseView.setText(warehouseName);
		warehouseView.setTextColor(context.getResources().getColor(isChanged ? R.color.widget_blue : R.color.widget_value));
	}

	public String getSelectedWarehouseId() {
		return warehouseId;
	}

	public String getSelectedWarehouseName() {
		return warehouseName;
	}

	/** afterTextChanged 时运行一个动作 */
	private static class SimpleWatcher implements TextWatcher {
		private final Runnable action;

		SimpleWatcher(Runnable action) {
			this.action = action;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every change, including text set by code such as setPrice and setCount.
			action.run();
		}
	}
}
