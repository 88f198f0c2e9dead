package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Product model (template) rows: the model's name and its products. A model with PTState 1 holds
 * a stopped product and is shown greyed (the screen refuses it on tap).
 */
public class MerchandiseModelSelectListAdapter extends ArrayAdapter<Map<String, Object>> {
	public static String PARAM_PTId = "PTId";
	public static String PARAM_PTName = "PTName";
	public static String PARAM_PackageDetail = "PackageDetail";
	public static String PARAM_PTState = "PTState";

	private final Activity activity;

	public MerchandiseModelSelectListAdapter(Activity activity, List<Map<String, Object>> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> item = getItem(position);
		View v = activity.getLayoutInflater().inflate(R.layout.merchandise_model_select_list_item, null);
		TextView name = (TextView) v.findViewById(R.id.model_name);
		TextView detail = (TextView) v.findViewById(R.id.model_detail);
		name.setText(StringUtil.replaceNullStr(item.get(PARAM_PTName)));
		detail.setText(productNames(item.get(PARAM_PackageDetail)));
		boolean stopped = "1".equals(StringUtil.replaceNullStr(item.get(PARAM_PTState)));
		v.findViewById(R.id.model_stop).setVisibility(stopped ? View.VISIBLE : View.GONE);
		return v;
	}

	/** The product names of the model's detail (a JSON array of products), joined by commas. */
	private static String productNames(Object detail) {
		if (detail == null)
			return "";
		try {
			org.json.JSONArray array = detail instanceof org.json.JSONArray ? (org.json.JSONArray) detail
					: new org.json.JSONArray(detail.toString());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length(); i++) {
				String n = array.getJSONObject(i).optString("ProductName");
				if (n.length() == 0)
					continue;
				if (sb.length() > 0)
					sb.append("，");
				sb.append(n);
			}
			return sb.toString();
		} catch (org.json.JSONException e) {
			return detail.toString();
		}
	}
}
