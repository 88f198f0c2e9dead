/*
 * Gathers product helpers: discount-rate formatting and input checks, an amount TextWatcher that
 * limits decimals, name and label text, and maps that compare an order's quantities with available
 * stock. buildCountMap builds count maps from order lines, and the two stock builders build stock
 * maps from stock query rows under the same keys, so one key can be looked up in both. addLocked
 * adds back quantity this order already holds. JSON errors in the map builders propagate as
 * JSONException.
 */
package com.obbedor.app.core.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.wise.seller.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品相关的计算和显示：折扣率、名称文字、标签，以及订单商品数量和库存的对照表。
 *
 * Count and stock maps are keyed by ProductId (single warehouse) or ProductId followed by
 * WarehouseId (several warehouses). A package line (non-empty PTId) counts as its parts: each
 * entry of PackageDetail with PTCount per package times the line's SaleCount, under the package
 * line's WarehouseId.
 */
public class ProductUtils {

	private static final double MAX_DISCOUNT_RATE = 100d;

	// ---------------------------------------------------------------- 折扣

	/**
	 * 折扣率（百分数，两位小数）= 折后价 / 原价 × 100；原价为 0 时为 100。
	 */
	public static String computeDiscountRate(String basePrice, String price) {
		// Base 80 and price 60 give 60*100/80 = 75, returned as "75.00"; a zero base returns
		// "100.00" instead of dividing.
		double base = StringUtil.strToDouble(basePrice);
		if (base == 0)
			return String.format(Locale.CHINA, "%.2f", MAX_DISCOUNT_RATE);
		double rate = DoubleUtil.div(DoubleUtil.mul(StringUtil.strToDouble(price), 100d), base);
		return String.format(Locale.CHINA, "%.2f", DoubleUtil.round(rate, 2));
	}

	/**
	 * 检查输入的折扣率：空、或 0~100 之间且最多两位小数为合法。不合法时把输入框改回 previousText
	 * 并返回 false。
	 */
	public static boolean validateAndAmendDiscountRate(EditText editText, String text, String previousText) {
		if (text == null || text.length() == 0)
			return true;
		// The pattern allows one to three integer digits and at most two decimals, and a trailing
		// dot alone passes. "12." passes while ".5" and "12.345" fail; "100.5" passes here but
		// fails the next check.
		boolean valid = text.matches("^\\d{1,3}(\\.\\d{0,2})?$");
		if (valid) {
			try {
				valid = Double.parseDouble(text) <= MAX_DISCOUNT_RATE;
			} catch (NumberFormatException e) {
				valid = false;
			}
		}
		if (!valid && editText != null) {
			String back = previousText == null ? "" : previousText;
			editText.setText(back);
			editText.setSelection(back.length());
		}
		return valid;
	}

	/** 金额输入限制：只能输入数字，小数位数不超过价格精度 */
	public static TextWatcher moneyTextWatcher(EditText editText, String fieldName) {
		// The decimal limit comes from the logged-in user's price precision.
		return moneyTextWatcher(editText, fieldName, UserLoginInfo.getInstances().getPriceDecimalDigits());
	}

	/** 金额输入限制：只能输入数字，小数位数不超过 digits，超出时截去并提示 */
	public static TextWatcher moneyTextWatcher(final EditText editText, final String fieldName, final int digits) {
		return new TextWatcher() {
			// setText below calls afterTextChanged again, and this flag makes that nested call
			// return at once.
			private boolean amending = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (amending)
					return;
				String text = s.toString();
				String fixed = text;
				// This check runs before stripping, so ".5" becomes "0.5".
				if (fixed.startsWith("."))
					fixed = "0" + fixed;
				// Keeps only digits and dots, e.g. "-1a2" becomes "12".
				fixed = fixed.replaceAll("[^0-9.]", "");
				int dot = fixed.indexOf('.');
				if (dot >= 0) {
					// Takes everything after the first dot with any further dots removed.
					// "1.2.345" with 2 digits gives "2345", cut to "23" with a toast, and "1.23"
					// is the result.
					String decimals = fixed.substring(dot + 1).replace(".", "");
					if (decimals.length() > digits) {
						decimals = decimals.substring(0, digits);
						AndroidUtil.showToastMessage(editText.getContext(),
								fieldName + "最多保留" + digits + "位小数", Toast.LENGTH_SHORT);
					}
					// With digits 0 the dot and decimals are dropped, so "5.7" becomes "5". The
					// toast also shows, because one decimal is more than zero.
					fixed = digits > 0 ? fixed.substring(0, dot) + "." + decimals : fixed.substring(0, dot);
				}
				// The field is only rewritten when something changed, so normal typing keeps its
				// cursor position.
				if (!fixed.equals(text)) {
					amending = true;
					editText.setText(fixed);
					editText.setSelection(fixed.length());
					amending = false;
				}
			}
		};
	}

	// ---------------------------------------------------------------- 显示

	/** 商品名称 规格 属性 */
	public static String getProductNameWithSpecificationProperty(String productName, String specification,
			String propertyList) {
		return BusiUtil.formatProductNameWithPropertyAndForm(productName, specification, propertyList);
	}

	/** 取 ProductName、ProductForm、PropertyList 拼出名称 */
	public static String getProductNameWithSpecificationProperty(JSONObject product) {
		return getProductNameWithSpecificationProperty(BusiUtil.getValue(product, "ProductName"),
				BusiUtil.getValue(product, "ProductForm"), BusiUtil.getValue(product, "PropertyList"));
	}

	public static String getProductNameWithSpecificationProperty(Map<?, ?> product) {
		return getProductNameWithSpecificationProperty(BusiUtil.getValueFromMap(product, "ProductName"),
				BusiUtil.getValueFromMap(product, "ProductForm"), BusiUtil.getValueFromMap(product, "PropertyList"));
	}

	/**
	 * 商品标签：可为 JSON 数组（对象取 LabelName，或直接是文字）或逗号分隔的文字，多个标签用空格隔开。
	 * 没有标签时隐藏控件。
	 */
	public static void setLabelDataToView(TextView view, String labelData) {
		if (view == null)
			return;
		StringBuilder sb = new StringBuilder();
		// The literal text "null" counts as no labels.
		if (StringUtil.isStringNotEmpty(labelData) && !"null".equals(labelData)) {
			String text = labelData.trim();
			if (text.startsWith("[")) {
				try {
					JSONArray array = new JSONArray(text);
					for (int i = 0; i < array.length(); i++) {
						Object item = array.opt(i);
						// Objects give their LabelName, JSON null gives an empty name that
						// appendLabel skips, and anything else gives its toString.
						// [{"LabelName":"New"},"Hot"] shows "New Hot".
						String name = item instanceof JSONObject
								? BusiUtil.getValue((JSONObject) item, "LabelName")
								: (item == null || JSONObject.NULL.equals(item) ? "" : item.toString());
						appendLabel(sb, name);
					}
				} catch (JSONException e) {
					// Text that starts with [ but is not valid JSON is shown whole as one label.
					appendLabel(sb, text);
				}
			} else {
				// Splits on ASCII or full-width commas, so "A,B，C" shows "A B C".
				for (String name : text.split("[,，]"))
					appendLabel(sb, name);
			}
		}
		view.setText(sb.toString());
		// The view is hidden when every label turns out blank.
		view.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/** 商品图片右上角的角标：停用的商品显示停用图标，否则不显示 */
	public static void setProductItemTopRight(ImageView view, JSONObject product) {
		if (view == null)
			return;
		if ("1".equals(BusiUtil.getValue(product, "IsStop"))) {
			view.setImageResource(R.drawable.disable_icon);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	// ---------------------------------------------------------------- 数量与库存

	/** 订单商品总数（组合按套数计） */
	public static double getProductTotalCount(JSONArray productList) {
		// Sums SaleCount as entered, so a package line counts as its number of sets and UnitRatio
		// is not applied, unlike buildCountMap. Lines of 2 and 3 give 5.
		double total = 0;
		if (productList == null)
			return total;
		for (int i = 0; i < productList.length(); i++) {
			JSONObject product = productList.optJSONObject(i);
			if (product != null)
				total = DoubleUtil.add(total, BusiUtil.getValue(product, "SaleCount", 0d));
		}
		return total;
	}

	/** 是否有商品行（多仓时）还没选仓库 */
	public static boolean hasEmptyWarehouse(JSONArray productList) {
		if (productList == null)
			return false;
		for (int i = 0; i < productList.length(); i++) {
			JSONObject product = productList.optJSONObject(i);
			// Null entries are skipped, and the first line with an empty WarehouseId ends the
			// scan.
			if (product != null && StringUtil.isStringEmpty(BusiUtil.getValue(product, "WarehouseId")))
				return true;
		}
		return false;
	}

	/** 单仓：ProductId → 订单数量（组合拆成明细） */
	public static Map<String, Double> constructProductCountMap(JSONArray productList) throws JSONException {
		return buildCountMap(productList, false);
	}

	/** 多仓：ProductId+WarehouseId → 订单数量（组合拆成明细，用组合行的仓库） */
	public static Map<String, Double> constructProductCountMapForMultiWarehouse(JSONArray productList) throws JSONException {
		return buildCountMap(productList, true);
	}

	/**
	 * 单仓：ProductId → 本单可用库存。仓库没换（仍是锁定库存的原仓库）时，
	 * 本单已锁定的数量也可用，加回去；查询结果中没有的商品按 0 库存计。
	 */
	public static Map<String, Double> constructProductStockMap(JSONArray stockList, Map<String, Double> lockStockMap,
			String origWarehouseId, String warehouseId) throws JSONException {
		Map<String, Double> stockMap = new HashMap<String, Double>();
		if (stockList != null) {
			for (int i = 0; i < stockList.length(); i++) {
				JSONObject stock = stockList.getJSONObject(i);
				// getJSONObject and getString throw JSONException when a row or its ProductId is
				// missing.
				String key = stock.getString("ProductId");
				// Rows for the same product add up.
				stockMap.put(key, add(stockMap.get(key), BusiUtil.getValue(stock, "CurStoreCount", 0d)));
			}
		}
		// Needs a non-empty original warehouse that is equal ignoring case: "W1" and "w1" match,
		// while an empty original never does.
		boolean sameWarehouse = StringUtil.isStringNotEmpty(origWarehouseId) && origWarehouseId.equalsIgnoreCase(warehouseId);
		// When sameWarehouse is false, the locked amounts add 0 but their keys are still put, so a
		// locked product missing from the query shows 0 instead of being absent.
		addLocked(stockMap, lockStockMap, sameWarehouse);
		return stockMap;
	}

	/**
	 * 多仓：ProductId+WarehouseId → 本单可用库存（当前库存加本单在该仓锁定的数量）。
	 */
	public static Map<String, Double> constructProductStockMapForMultiWarehouse(JSONArray stockList,
			Map<String, Double> lockStockMap) throws JSONException {
		Map<String, Double> stockMap = new HashMap<String, Double>();
		if (stockList != null) {
			for (int i = 0; i < stockList.length(); i++) {
				JSONObject stock = stockList.getJSONObject(i);
				// The key is ProductId followed directly by WarehouseId with no separator ("P1" +
				// "W1" gives "P1W1"), the same form buildCountMap produces.
				String key = stock.getString("ProductId") + BusiUtil.getValue(stock, "WarehouseId");
				stockMap.put(key, add(stockMap.get(key), BusiUtil.getValue(stock, "CurStoreCount", 0d)));
			}
		}
		// Locked amounts always count here, and lockStockMap keys are used unchanged, so they must
		// use the same ProductId+WarehouseId form to line up with the stock rows.
		addLocked(stockMap, lockStockMap, true);
		return stockMap;
	}

	// ---------------------------------------------------------------- 内部

	private static Map<String, Double> buildCountMap(JSONArray productList, boolean byWarehouse) throws JSONException {
		Map<String, Double> countMap = new HashMap<String, Double>();
		if (productList == null)
			return countMap;
		for (int i = 0; i < productList.length(); i++) {
			JSONObject product = productList.getJSONObject(i);
			// An empty suffix makes the single-warehouse key just the ProductId.
			String warehouseId = byWarehouse ? BusiUtil.getValue(product, "WarehouseId") : "";
			double lineCount = BusiUtil.getValue(product, "SaleCount", 0d);
			// A line with a PTId but no PackageDetail falls to the else branch and counts under
			// its own ProductId.
			if (StringUtil.isStringNotEmpty(BusiUtil.getValue(product, "PTId")) && product.has("PackageDetail")) {
				JSONArray parts = product.getJSONArray("PackageDetail");
				for (int j = 0; j < parts.length(); j++) {
					JSONObject part = parts.getJSONObject(j);
					double count = DoubleUtil.mul(BusiUtil.getValue(part, "PTCount", 0d), lineCount);
					// Part count = PTCount × SaleCount × UnitRatio (default 1): 2 per package, 3
					// packages and UnitRatio 12 give 72.
					count = DoubleUtil.mul(count, BusiUtil.getValue(part, "UnitRatio", 1d));
					String key = part.getString("ProductId") + warehouseId;
					// A product that appears in several lines or packages accumulates under one
					// key.
					countMap.put(key, add(countMap.get(key), count));
				}
			} else {
				// An ordinary line counts SaleCount × UnitRatio, e.g. 5 × 6 = 30.
				double count = DoubleUtil.mul(lineCount, BusiUtil.getValue(product, "UnitRatio", 1d));
				String key = product.getString("ProductId") + warehouseId;
				countMap.put(key, add(countMap.get(key), count));
			}
		}
		return countMap;
	}

	private static void addLocked(Map<String, Double> stockMap, Map<String, Double> lockStockMap, boolean addLock) {
		if (lockStockMap == null)
			return;
		for (Map.Entry<String, Double> e : lockStockMap.entrySet()) {
			// A null locked value counts as 0.
			double locked = addLock && e.getValue() != null ? e.getValue() : 0d;
			stockMap.put(e.getKey(), add(stockMap.get(e.getKey()), locked));
		}
	}

	private static double add(Double a, double b) {
		return DoubleUtil.add(a == null ? 0d : a, b);
	}

	private static void appendLabel(StringBuilder sb, String name) {
		// Blank names are skipped and the others trimmed, with one space between labels.
		if (name == null || name.trim().length() == 0)
			return;
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(name.trim());
	}
}
