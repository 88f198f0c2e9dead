/*
 * Shared row drawing for the customer and supplier lists. Each subclass passes its layout plus the
 * map keys and view ids of its link, tel and amount fields. It also supplies the title and the
 * menu whose view permission controls the amount. getView fills a row from its item map using
 * these. A stopped row turns all five texts grey and shows the disabled image.
 */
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
 * 客户 / 供应商列表行的共同画法：名称、编码、联系人、电话、欠款（无该菜单查看权限时为“-”）；
 * 停用行（IsStop 为 1）置灰，默认行打标记，关联了对方（客户↔供应商）的行显示关联图标。
 */
abstract class ContactListRowAdapter extends ArrayAdapter<Map<String, Object>> {

	/**
	 * Used for the layout inflater and the colour resources.
	 */
	Activity activity = null;
	private final int layout;
	/**
	 * Names the map key holding the linked counterpart's id; a non-empty value shows the relate
	 * icon.
	 */
	private final String relateKey;
	private final String codeKey;
	private final String linkKey;
	private final int linkId;
	private final String telKey;
	private final int telId;
	private final String amtKey;
	private final int amtId;

	ContactListRowAdapter(Activity context, List<Map<String, Object>> objects, int layout, String relateKey,
			String codeKey, String linkKey, int linkId, String telKey, int telId, String amtKey, int amtId) {
		super(context, 0, objects);
		activity = context;
		this.layout = layout;
		this.relateKey = relateKey;
		this.codeKey = codeKey;
		this.linkKey = linkKey;
		this.linkId = linkId;
		this.telKey = telKey;
		this.telId = telId;
		this.amtKey = amtKey;
		this.amtId = amtId;
	}

	/** 行标题（名称） */
	abstract String title(Map<String, Object> map);

	/** 欠款的查看权限所属菜单 */
	abstract String amountMenuId();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null)
			itemView = activity.getLayoutInflater().inflate(layout, null);
		Map<String, Object> map = getItem(position);

		String relateId = BusiUtil.getValueFromMap(map, relateKey);
		// The relate icon is hidden when there is no linked id, and also whenever write-off is
		// open for the logged-in user.
		itemView.findViewById(R.id.relate_icon).setVisibility(
				StringUtil.isStringEmpty(relateId) || UserLoginInfo.getInstances().getIsOpenWriteOff()
						? View.GONE : View.VISIBLE);

		// IsStop is parsed into an int; an empty or non-numeric value counts as 0, a normal row.
		int isStop = 0;
		String state = BusiUtil.getValueFromMap(map, "IsStop");
		if (StringUtil.isStringNotEmpty(state)) {
			try {
				isStop = Integer.parseInt(state);
			} catch (NumberFormatException e) {
				isStop = 0;
			}
		}
		// The default mark is shown only for a row that is not stopped, so a stopped default row
		// shows just the disabled image.
		itemView.findViewById(R.id.default_img).setVisibility(
				"1".equals(BusiUtil.getValueFromMap(map, "DefaultOption")) && isStop != 1 ? View.VISIBLE : View.INVISIBLE);

		TextView title = (TextView) itemView.findViewById(R.id.title);
		title.setText(title(map));
		TextView code = (TextView) itemView.findViewById(R.id.code);
		code.setText(BusiUtil.getValueFromMap(map, codeKey));
		TextView link = (TextView) itemView.findViewById(linkId);
		link.setText(BusiUtil.getValueFromMap(map, linkKey));
		TextView tel = (TextView) itemView.findViewById(telId);
		tel.setText(BusiUtil.getValueFromMap(map, telKey));

		TextView amt = (TextView) itemView.findViewById(amtId);
		String amount = BusiUtil.getValueFromMap(map, amtKey);
		// Without view permission on amountMenuId the amount is "-". With permission, a "-" amount
		// is passed through as it is, and any other amount is formatted with MoneyDecimalDigits
		// decimals.
		if (!BusiUtil.getPermByMenuId(amountMenuId(), BusiUtil.PERM_VIEW))
			amt.setText("-");
		else
			amt.setText("-".equals(amount) ? amount : StringUtil.parseMoneySplitView(amount, BaseActivity.MoneyDecimalDigits));

		ImageView disableImg = (ImageView) itemView.findViewById(R.id.disable_img);
		// One colour is chosen and set on all five texts, and both branches set it, so a recycled
		// row never keeps the previous row's grey.
		int color = activity.getResources().getColor(isStop == 1 ? R.color.text_color_eight : R.color.text_color_two);
		disableImg.setVisibility(isStop == 1 ? View.VISIBLE : View.INVISIBLE);
		title.setTextColor(color);
		code.setTextColor(color);
		link.setTextColor(color);
		tel.setTextColor(color);
		amt.setTextColor(color);
		return itemView;
	}
}
