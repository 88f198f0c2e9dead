/*
 * Shows candidate goods, held as JSON objects, in a dialog and reports which one the user taps.
 * setGoodsList stores the array and asks the callback, item by item, whether each one is already
 * chosen. It keeps the answers in a flag array that runs parallel to the list. The adapter draws
 * each row from the list, the flags and saleType, and the click handler reads the flags to block
 * chosen rows. setICallBack must come before setGoodsList, because items are only checked while a
 * callback is present.
 */
package com.obbedor.app.core.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PDA 扫到的序列号属于多个商品时，列出这些商品（名称、规格、单价、序列号）供选择。
 * 已在单据中选过该序列号的商品（ICallBack.checkProductIsChoose）标"已选"且不能再点。
 */
public class SelectGoodsBySerialDialog extends Dialog {

	/** 选择回调 */
	public interface ICallBack {
		/** 选中 goodsList 中第 position 个商品 */
		void onProductItemClick(int position);

		/** 该商品的该序列号是否已在单据中 */
		boolean checkProductIsChoose(int position, String productId, JSONArray snList, String sn) throws JSONException;
	}

	/**
	 * Null until setICallBack is called; without it, a tap only closes the dialog and no item is
	 * ever marked chosen.
	 */
	private ICallBack callBack = null;

	private JSONArray goodsList = new JSONArray();

	/**
	 * One flag per entry of goodsList, rebuilt by every setGoodsList, so a list position is always
	 * a valid index here.
	 */
	private boolean[] chosen = new boolean[0];

	/** true 取零售价 SalePrice，false 取批发价 PFPrice */
	private boolean saleType = true;

	private final GoodsAdapter adapter = new GoodsAdapter();

	public static SelectGoodsBySerialDialog createDialog(Context context) {
		return new SelectGoodsBySerialDialog(context);
	}

	public SelectGoodsBySerialDialog(Context context) {
		super(context);
		setContentView(R.layout.view_select_goods_by_serial_dialog);
		ListView listView = (ListView) findViewById(R.id.sgs_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// A tap on a chosen row is ignored and leaves the dialog open.
			if (chosen[position])
				return;
			// The dialog is dismissed before the callback runs, so it is already closed when
			// onProductItemClick is called.
			dismiss();
			if (callBack != null)
				callBack.onProductItemClick(position);
		});
		findViewById(R.id.sgs_cancel).setOnClickListener(v -> dismiss());
	}

	public void setICallBack(ICallBack callBack) {
		this.callBack = callBack;
	}

	public void setSaleType(boolean saleType) {
		this.saleType = saleType;
		// Rows read the price key from saleType each time they are drawn, so a redraw is enough to
		// switch prices.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 候选商品（每项带 ProductId、ProductName、SNList 等）；设置时按 ICallBack 标出已选的。
	 */
	public void setGoodsList(JSONArray goodsList) {
		// A null list becomes an empty one, which gives zero rows and a zero-length flag array.
		this.goodsList = goodsList == null ? new JSONArray() : goodsList;
		chosen = new boolean[this.goodsList.length()];
		for (int i = 0; i < chosen.length; i++) {
			JSONObject item = this.goodsList.optJSONObject(i);
			if (item == null || callBack == null)
				continue;
			JSONArray snList = item.optJSONArray("SNList");
			// The serial passed to the callback is the SerialId of the first SNList entry, or ""
			// when SNList is missing or empty, or its first entry is not an object.
			String sn = snList != null && snList.length() > 0 && snList.optJSONObject(0) != null
					? snList.optJSONObject(0).optString("SerialId") : "";
			try {
				chosen[i] = callBack.checkProductIsChoose(i, item.optString("ProductId"), snList, sn);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	/** 已选过的商品个数 */
	public int getSelectCount() {
		int n = 0;
		// Counts the true flags; for example, {true, false, true} gives 2.
		for (boolean c : chosen)
			if (c)
				n++;
		return n;
	}

	private class GoodsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return goodsList.length();
		}

		@Override
		public Object getItem(int position) {
			return goodsList.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its old contents, so every field is set again below on each
			// call.
			View v = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.view_select_goods_by_serial_item, parent, false);
			JSONObject item = goodsList.optJSONObject(position);
			if (item == null)
				item = new JSONObject();
			// The name is shown as "name/form" when a form exists, otherwise as the name alone.
			String form = item.optString("ProductForm", "");
			((TextView) v.findViewById(R.id.sgs_name)).setText(item.optString("ProductName", "")
					+ (form.length() > 0 ? "/" + form : ""));
			JSONArray snList = item.optJSONArray("SNList");
			String sn = snList != null && snList.optJSONObject(0) != null ? snList.optJSONObject(0).optString("SerialId") : "";
			String price = item.optString(saleType ? "SalePrice" : "PFPrice", "");
			((TextView) v.findViewById(R.id.sgs_info)).setText("¥" + price + "  " + sn);
			// A chosen row shows its mark and is drawn at half opacity.
			boolean isChosen = position < chosen.length && chosen[position];
			v.findViewById(R.id.sgs_chosen).setVisibility(isChosen ? View.VISIBLE : View.GONE);
			v.setAlpha(isChosen ? 0.5f : 1f);
			return v;
		}
	}
}
