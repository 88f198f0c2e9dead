package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 客户列表行：名称（开启客户等级时加等级）、联系人、电话、应收欠款；停用行置灰，默认客户打标记，
 * 关联了供应商的客户显示关联图标。
 */
public class CustomListDataAdapter extends ArrayAdapter<Map<String, Object>> {

	public static String PARAM_CustomName = "ClientName";
	public static String PARAM_CustomId = "ClientId";
	public static String PARAM_SupplierId = "SupplierId";
	public static String PARAM_CustomCode = "ClientCode";
	public static String PARAM_ClientLink = "ClientLink";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_InitReceAmt = "InitReceAmt"; // 客户期初余额
	public static String PARAM_ReceivablesStr = "receivables"; // 应收欠款
	public static String PARAM_ClientTel = "ClientTel";
	public static String PARAM_ClientEmail = "ClientEmail";
	public static String PARAM_AreaName = "AreaName";
	public static String PARAM_DefaultOption = "DefaultOption";
	public static String PARAM_IsShared = "IsShared";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_CustomState = "IsStop"; // 客户状态 0 正常 1 停用
	public static String PARAM_CustomRank = "ClientRank";
	public static String PARAM_TemporaryClient = "TemporaryClient";

	Activity activity = null;

	public CustomListDataAdapter(Activity context, List<Map<String, Object>> objects) {
		super(context, 0, objects);
		activity = context;
	}

	/** 等级 0~3 的名称，其他为空 */
	public static String getRankName(String rank) {
		if (StringUtil.isStringEmpty(rank) || "0".equals(rank))
			return "普通客户";
		if ("1".equals(rank))
			return "一级客户";
		if ("2".equals(rank))
			return "二级客户";
		if ("3".equals(rank))
			return "三级客户";
		return "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null)
			itemView = activity.getLayoutInflater().inflate(R.layout.custom_list_item, null);
		Map<String, Object> map = getItem(position);

		String supplierId = BusiUtil.getValueFromMap(map, PARAM_SupplierId);
		itemView.findViewById(R.id.relate_icon).setVisibility(
				StringUtil.isStringEmpty(supplierId) || UserLoginInfo.getInstances().getIsOpenWriteOff()
						? View.GONE : View.VISIBLE);

		int isStop = 0;
		String state = BusiUtil.getValueFromMap(map, PARAM_CustomState);
		if (StringUtil.isStringNotEmpty(state)) {
			try {
				isStop = Integer.parseInt(state);
			} catch (NumberFormatException e) {
				isStop = 0;
			}
		}
		itemView.findViewById(R.id.default_img).setVisibility(
				"1".equals(BusiUtil.getValueFromMap(map, PARAM_DefaultOption)) && isStop != 1 ? View.VISIBLE : View.INVISIBLE);

		TextView title = (TextView) itemView.findViewById(R.id.title);
		String name = BusiUtil.getValueFromMap(map, PARAM_CustomName);
		if (UserLoginInfo.getInstances().getIsOpenCustomLevel())
			title.setText(name + "/" + getRankName(BusiUtil.getValueFromMap(map, PARAM_CustomRank)));
		else
			title.setText(name);

		TextView code = (TextView) itemView.findViewById(R.id.code);
		code.setText(BusiUtil.getValueFromMap(map, PARAM_CustomCode));
		TextView clientLink = (TextView) itemView.findViewById(R.id.clientLink);
		clientLink.setText(BusiUtil.getValueFromMap(map, PARAM_ClientLink));
		TextView clientTel = (TextView) itemView.findViewById(R.id.clientTel);
		clientTel.setText(BusiUtil.getValueFromMap(map, PARAM_ClientTel));

		TextView receAmt = (TextView) itemView.findViewById(R.id.receAmt);
		String receivables = BusiUtil.getValueFromMap(map, PARAM_ReceivablesStr);
		if (!BusiUtil.getPermByMenuId(BaseActivity.receiveMenuId, BusiUtil.PERM_VIEW))
			receAmt.setText("-");
		else
			receAmt.setText("-".equals(receivables) ? receivables
					: StringUtil.parseMoneySplitView(receivables, BaseActivity.MoneyDecimalDigits));

		ImageView disableImg = (ImageView) itemView.findViewById(R.id.disable_img);
		int color = activity.getResources().getColor(isStop == 1 ? R.color.text_color_eight : R.color.text_color_two);
		disableImg.setVisibility(isStop == 1 ? View.VISIBLE : View.INVISIBLE);
		title.setTextColor(color);
		code.setTextColor(color);
		clientLink.setTextColor(color);
		clientTel.setTextColor(color);
		receAmt.setTextColor(color);
		return itemView;
	}
}
