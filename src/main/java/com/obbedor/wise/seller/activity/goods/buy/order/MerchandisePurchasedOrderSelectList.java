/*
 * Reuses the purchase product list for a purchase order. The row adapter calls
 * submitDataPerProduct for each chosen product, and that method builds a purchase row with amount
 * and tax. It appends the row to the inherited static selectedDataList. The save button, rewired
 * after the parent's setup, checks the selection and passes each row to
 * PurchasedOrderAdd.addProductInforToListData. It then clears the selection and closes with result
 * 1.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.goods.buy.MerchandisePurchasedSelectListActivity;
import com.obbedor.wise.seller.adapter.MerchandisePurchasedOrderSelectListAdapter;
import com.obbedor.wise.seller.adapter.MerchandisePurchasedSelectListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 采购订单选择商品：与进货选择商品同一界面，选中的商品交给采购订单（PurchasedOrderAdd.listData）。
 * The selection state (selectedDataList, saveBtn, productId, ...) is the one of
 * {@link MerchandisePurchasedSelectListActivity}.
 */
public class MerchandisePurchasedOrderSelectList extends MerchandisePurchasedSelectListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so it replaces any listener the parent put on saveBtn.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSelected();
			}
		});
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// Rows are keyed by product id in the order adapter.
		return new MerchandisePurchasedOrderSelectListAdapter(this, listData,
				MerchandisePurchasedSelectListAdapter.PARAM_ProductId);
	}

	/**
	 * Selects one product row for the order with the count and price shown in the row (the order
	 * the row adapter passes them in); the row is kept as a purchase row (BuyPrice, BuyCount,
	 * BuyAmt, tax fields).
	 */
	public static void submitDataPerProduct(int position, String count, String pirce, Map<String, Object> prodData) {
		// These fields are read with toString, so the row must contain each of them.
		String sn_manage = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_SN_MANAGE).toString();
		String product_unit = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductUnit).toString();
		String product_code = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductCode).toString();
		String product_name = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductName).toString();
		String id = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductId).toString();
		String product_unit_name = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductUnitName).toString();
		String isDecimal = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_IsDecimal).toString();
		// Optional fields are read with getValueFromMap.
		String curCount = BusiUtil.getValueFromMap(prodData, MerchandisePurchasedSelectListAdapter.PARAM_CurStoreCount);
		String productForm = BusiUtil.getValueFromMap(prodData, MerchandisePurchasedSelectListAdapter.PARAM_ProductForm);
		String propertyList = BusiUtil.getValueFromMap(prodData, "PropertyList");

		// For example, price "12.5" and count "4" give a total of 50.
		double total = StringUtil.strToDouble(pirce) * StringUtil.strToDouble(count);
		// buyAmt is a shared static and holds the last product's amount.
		buyAmt = StringUtil.parseMoneyEdit(total + "", MoneyDecimalDigits);
		String taxRate = "0";
		String taxAmt = "0";
		String afterTaxAmt = buyAmt;
		// With tax rate "13" and a total of 50, taxAmt is 6.5 and afterTaxAmt is 56.5. Without the
		// setting, tax is "0" and afterTaxAmt equals buyAmt.
		if (isOpenPurchaseTaxRate == 1) {//启用进货税率
			taxRate = defaultPurchaseTaxRate;
			taxAmt = StringUtil.parseMoneyEdit(total * StringUtil.strToDouble(taxRate) / 100 + "", MoneyDecimalDigits);
			afterTaxAmt = StringUtil.parseMoneyEdit((total + StringUtil.strToDouble(taxRate) * total / 100) + "", MoneyDecimalDigits);
		}
		// Created on the first selection after the list was last cleared.
		if (selectedDataList == null)
			selectedDataList = new ArrayList<Map<String, Object>>();
		selectedDataList.add(setPurchasedMap(curCount, sn_manage, taxRate, taxAmt, afterTaxAmt, product_code,
				product_unit, product_name, id, buyAmt, pirce, count, product_unit_name, isDecimal, productForm, propertyList));
	}

	/** Hands the selection to the order being written and closes the list. */
	private void submitSelected() {
		if (selectedDataList == null || selectedDataList.size() == 0) {
			AndroidUtil.showToastMessage(this, "请选择商品", Toast.LENGTH_LONG);
			return;
		}
		// checkAllSnAndProdCount answers "true" or a message, and the message is shown as an
		// alert.
		String check = checkAllSnAndProdCount();
		if (!check.equals("true")) {
			alert(check);
			return;
		}
		List<Map<String, Object>> selected = selectedDataList;
		for (int i = 0; i < selected.size(); i++)
			PurchasedOrderAdd.addProductInforToListData(selected.get(i));
		// Cleared after the handover so the next opening starts with no selection.
		selectedDataList = null;
		setResult(1);
		finish();
	}
}
