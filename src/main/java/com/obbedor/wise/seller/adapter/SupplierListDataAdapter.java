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
 * 供应商列表行：名称、联系人、电话、应付欠款；停用行置灰，默认供应商打标记，关联了客户的供应商显示关联图标。
 */
public class SupplierListDataAdapter extends ArrayAdapter<Map<String, Object>> {

	public static String PARAM_SupplierName = "SupplierName";
	public static String PARAM_SupplierId = "SupplierId";
	public static String PARAM_CustomId = "ClientId";
	public static String PARAM_SupplierCode = "SupplierCode";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_InitPayAmt = "InitPayAmt"; // 供应商期初余额
	public static String PARAM_PayablesStr = "payables"; // 应付欠款
	public static String PARAM_SupplierLink = "SupplierLink";
	public static String PARAM_SupplierTel = "SupplierTel";
	public static String PARAM_SupplierFax = "SupplierFax";
	public static String PARAM_SupplierEmail = "SupplierEmail";
	public static String PARAM_DefaultOption = "DefaultOption";
	public static String PARAM_IsShared = "IsShared";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_SupplierState = "IsStop"; // 0 正常 1 停用

	Activity activity = null;

	public SupplierListDataAdapter(Activity context, List<Map<String, Object>> objects) {
		super(context, 0, objects);
		activity = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null)
			itemView = activity.getLayoutInflater().inflate(R.layout.supplier_list_item, null);
		Map<String, Object> map = getItem(position);

		String customId = BusiUtil.getValueFromMap(map, PARAM_CustomId);
		itemView.findViewById(R.id.relate_icon).setVisibility(
				StringUtil.isStringEmpty(customId) || UserLoginInfo.getInstances().getIsOpenWriteOff()
						? View.GONE : View.VISIBLE);

		int isStop = 0;
		String state = BusiUtil.getValueFromMap(map, PARAM_SupplierState);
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
		title.setText(BusiUtil.getValueFromMap(map, PARAM_SupplierName));
		TextView code = (TextView) itemView.findViewById(R.id.code);
		code.setText(BusiUtil.getValueFromMap(map, PARAM_SupplierCode));
		TextView link = (TextView) itemView.findViewById(R.id.supplierLink);
		link.setText(BusiUtil.getValueFromMap(map, PARAM_SupplierLink));
		TextView tel = (TextView) itemView.findViewById(R.id.supplierTel);
		tel.setText(BusiUtil.getValueFromMap(map, PARAM_SupplierTel));

		TextView payAmt = (TextView) itemView.findViewById(R.id.payAmt);
		String payables = BusiUtil.getValueFromMap(map, PARAM_PayablesStr);
		if (!BusiUtil.getPermByMenuId(BaseActivity.payMenuId, BusiUtil.PERM_VIEW))
			payAmt.setText("-");
		else
			payAmt.setText("-".equals(payables) ? payables
					: StringUtil.parseMoneySplitView(payables, BaseActivity.MoneyDecimalDigits));

		ImageView disableImg = (ImageView) itemView.findViewById(R.id.disable_img);
		int color = activity.getResources().getColor(isStop == 1 ? R.color.text_color_eight : R.color.text_color_two);
		disableImg.setVisibility(isStop == 1 ? View.VISIBLE : View.INVISIBLE);
		title.setTextColor(color);
		code.setTextColor(color);
		link.setTextColor(color);
		tel.setTextColor(color);
		payAmt.setTextColor(color);
		return itemView;
	}
}
