/*
 * Builds operator-selection rows from maps. A map containing the BusinessData.PARAM_ShowHead key
 * becomes a common_has_default_header row showing its branch name. Any other map becomes a
 * select_operator_list_item row with the user name and a check image. Key names come from
 * CommonHasHeadSelectListAdapter, and the check is decided by comparing each row's user id with
 * the id given to the constructor. Rows are inflated afresh on every call, because header rows and
 * item rows use different layouts.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Operator (employee / shop guide) rows of the operator selection. A row holding
 * BusinessData.PARAM_ShowHead is a branch header; the row of the selected user shows a check.
 */
public class SelectOperatorListAdapter extends ArrayAdapter<Map<String, Object>> {

	private final Activity activity;
	private final String selectedId;

	public SelectOperatorListAdapter(Activity activity, List<Map<String, Object>> objects, String selectedId) {
		super(activity, 0, objects);
		this.activity = activity;
		// Null is stored as an empty string. Together with the non-empty test below, this means no
		// row is checked when nothing was selected.
		this.selectedId = selectedId == null ? "" : selectedId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> item = getItem(position);
		View v;
		if (item.containsKey(BusinessData.PARAM_ShowHead)) {
			v = activity.getLayoutInflater().inflate(R.layout.common_has_default_header, null);
			((TextView) v.findViewById(R.id.Head_Name)).setText(
					StringUtil.replaceNullStr(item.get(CommonHasHeadSelectListAdapter.PARAM_BranchName)));
			return v;
		}
		v = activity.getLayoutInflater().inflate(R.layout.select_operator_list_item, null);
		String userId = StringUtil.replaceNullStr(item.get(CommonHasHeadSelectListAdapter.PARAM_UserId));
		((TextView) v.findViewById(R.id.name)).setText(
				StringUtil.replaceNullStr(item.get(CommonHasHeadSelectListAdapter.PARAM_UserName)));
		ImageView check = (ImageView) v.findViewById(R.id.check);
		// Ids are compared ignoring case, so a user id "ab12" matches a selectedId of "AB12". An
		// empty user id never shows the check, even when selectedId is empty too.
		check.setVisibility(userId.equalsIgnoreCase(selectedId) && userId.length() > 0 ? View.VISIBLE : View.GONE);
		return v;
	}
}
