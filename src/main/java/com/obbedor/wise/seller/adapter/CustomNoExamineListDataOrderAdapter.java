/*
 * List rows for customers waiting for approval. getView fills the name, login name, contact,
 * salesperson and application time from the item map.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 待审核客户（微信订货注册、等待审核）列表行：客户名称、登录账号、联系人、业务员、申请时间。
 */
public class CustomNoExamineListDataOrderAdapter extends ArrayAdapter<Map<String, Object>> {

	public static String PARAM_CustomName = "ClientName";
	public static String PARAM_CustomId = "ClientId";
	public static String PARAM_ReceivablesStr = "receivables";

	/**
	 * Used to inflate the row layout.
	 */
	Activity activity = null;

	public CustomNoExamineListDataOrderAdapter(Activity context, List<Map<String, Object>> objects) {
		super(context, 0, objects);
		activity = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null)
			itemView = activity.getLayoutInflater().inflate(R.layout.custom_no_examine_list_item, null);
		Map<String, Object> map = getItem(position);
		((TextView) itemView.findViewById(R.id.title)).setText(BusiUtil.getValueFromMap(map, PARAM_CustomName));
		((TextView) itemView.findViewById(R.id.login_name)).setText(BusiUtil.getValueFromMap(map, "UserLoginName"));
		((TextView) itemView.findViewById(R.id.clientLink)).setText(BusiUtil.getValueFromMap(map, "ClientLink"));
		((TextView) itemView.findViewById(R.id.busi_user)).setText(BusiUtil.getValueFromMap(map, "BusiUserName"));
		// A CreateDate longer than 16 characters is cut to its first 16; shorter values pass
		// through replaceNullStr unchanged in length.
		String createDate = BusiUtil.getValueFromMap(map, "CreateDate");
		((TextView) itemView.findViewById(R.id.create_date)).setText(
				createDate.length() > 16 ? createDate.substring(0, 16) : StringUtil.replaceNullStr(createDate));
		return itemView;
	}
}
