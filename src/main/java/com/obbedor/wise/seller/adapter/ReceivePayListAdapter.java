/*
 * Renders customer or supplier balance rows showing the name, contact, phone, current amount and a
 * receivable or payable label, along with disabled, linked-document and opening-balance marks.
 * Unlike the date-grouped adapters, getView reuses convertView when one is given and inflates
 * receive_pay_list_item only otherwise. For that reason every branch sets both states of each
 * color and visibility it touches. The linked-document and opening-balance marks also depend on
 * the logged-in user's write-off and account-period switches from UserLoginInfo, and on
 * LoginActivity.IsCanEditData.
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
import com.obbedor.wise.seller.activity.login.LoginActivity;

import java.util.List;
import java.util.Map;

public class ReceivePayListAdapter extends ArrayAdapter<Map<String, Object>> {
	public static String PARAM_Type = "Type"; // 类型
	public static String PARAM_TypeName = "TypeName"; // 类型描述
	public static String PARAM_Id = "Id"; // 客户ID
	public static String PARAM_Code = "Code"; // 客户编号
	public static String PARAM_Name = "Name"; // 客户名称
	public static String PARAM_LinkMan = "LinkMan"; // 联系人
	public static String PARAM_Tel = "Tel"; // 联系电话
	public static String PARAM_Receivables = "Receivables"; // 应收帐款
	public static String PARAM_ReceivablesStr = "ReceivablesStr"; // 应收帐款 格式化
	public static String PARAM_Payables = "Payables"; // 供应商帐款
	public static String PARAM_PayablesStr = "PayablesStr"; // 供应商帐款 格式化
	public static String PARAM_RelateId = "RelateId"; // 关联ID
	public static String PARAM_CurAmt = "CurAmt";
	// 款项期初化状态
	public static String PARAM_AccountPeriodState = "AccountPeriodState";
	
	public static String PARAM_IsStop = "IsStop";//1 为禁用；其它为启用
	/**
	 * Scratch value that every getView call resets from the current row's IsStop entry; it carries
	 * no meaning between calls.
	 */
	private int stopState = 0;
	Activity activity = null;

	public ReceivePayListAdapter(Activity activity,List<Map<String, Object>> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View List_Item = null;
		if (convertView != null) {
			List_Item = convertView;
		} else {
			try {
				List_Item = ((Activity) getContext()).getLayoutInflater()
						.inflate(R.layout.receive_pay_list_item, null);
			} catch (Exception ex) {
				ex.printStackTrace();
				// If inflation fails there is no view to fill, so the method returns null at once.
				return List_Item;
			}
		}
		try {
			Map<String, Object> curItem = getItem(position);
			// 名称
			TextView name = (TextView) List_Item.findViewById(R.id.name);
			name.setText(StringUtil.replaceNullStr(curItem.get(PARAM_Name)+""));

			// 联系人
			TextView linkman = (TextView) List_Item.findViewById(R.id.link_man);
			linkman.setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(
					curItem, PARAM_LinkMan)));

			// 联系电话
			TextView linktel = (TextView) List_Item.findViewById(R.id.link_tel);
			linktel.setText(StringUtil.replaceNullStr(BusiUtil
					.getValueFromMap(curItem, PARAM_Tel)));
			
			//欠款类型
			TextView receAmt_type = (TextView) List_Item.findViewById(R.id.receAmt_type);
			
			TextView receAmt = (TextView) List_Item.findViewById(R.id.receAmt);
			//联系电话的label
			TextView link_telTxt =(TextView) List_Item.findViewById(R.id.link_telTxt);
			//联系人的Label
			TextView link_manTxt =(TextView) List_Item.findViewById(R.id.link_manTxt);
			
			// A missing Type makes the concatenation yield "null", which, like any value other
			// than "1", selects the payable label.
			if("1".equals(curItem.get(PARAM_Type)+"")){		//应收款
				receAmt_type.setText("应收欠款：");
			}else{		//应付款
				receAmt_type.setText("应付欠款：");
			}
			
			ImageView disable_img = (ImageView)List_Item.findViewById(R.id.disable_img);
			//启用禁用  1为禁用；0 为启用
			if(curItem.get(PARAM_IsStop) != null && !StringUtil.isStringEmpty(curItem.get(PARAM_IsStop).toString())){
				stopState = Integer.parseInt(curItem.get(PARAM_IsStop).toString());
			}else{
				stopState = 0;
			}
			// Both branches recolor every text view because a recycled row may still carry the
			// styling of an earlier row. For example, IsStop "1" greys all seven views, and a
			// later "0" row shown in that same view must restore text_color_two.
			if(1 == stopState){
				disable_img.setImageDrawable(activity.getResources().getDrawable(R.drawable.disabled_icon));
				disable_img.setVisibility(View.VISIBLE);
				link_telTxt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				link_manTxt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				linkman.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				receAmt_type.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				receAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				name.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				linktel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			}else{
				// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
				// between enabled and disabled rows.
				disable_img.setVisibility(View.INVISIBLE);
				receAmt_type.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				receAmt.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				linktel.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				name.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				linkman.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				link_telTxt.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				link_manTxt.setTextColor(activity.getResources().getColor(R.color.text_color_two));
			}
			
			// Shows CurAmt rather than the Receivables or Payables entries, formatted with
			// BaseActivity.MoneyDecimalDigits.
			receAmt.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(curItem, PARAM_CurAmt),BaseActivity.MoneyDecimalDigits));
			
			
			//单据关联的标记
			if(curItem.containsKey(PARAM_RelateId) && !UserLoginInfo.getInstances().getIsOpenWriteOff()){
				if(StringUtil.isStringNotEmpty(curItem.get(PARAM_RelateId).toString())){
					List_Item.findViewById(R.id.relate_icon).setVisibility(View.VISIBLE);
				}else{
					List_Item.findViewById(R.id.relate_icon).setVisibility(View.GONE);
				}
			}else{
				List_Item.findViewById(R.id.relate_icon).setVisibility(View.GONE);
			}
			
			// The opening-balance mark shows when the state is not "0" and
			// LoginActivity.IsCanEditData is true. When the key is absent or account periods are
			// off, it is hidden.
			if (curItem.containsKey(PARAM_AccountPeriodState) && UserLoginInfo.getInstances().getIsOpenAccountPeriod()) {
				// 期初化状态不为 0 且可编辑数据时显示期初标记
				if (!curItem.get(PARAM_AccountPeriodState).toString().equals("0")
						&& LoginActivity.IsCanEditData) {
					List_Item.findViewById(R.id.rl_account_state).setVisibility(View.VISIBLE);
				} else {
					List_Item.findViewById(R.id.rl_account_state).setVisibility(View.GONE);
				}
			} else {
				List_Item.findViewById(R.id.rl_account_state).setVisibility(View.GONE);
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return List_Item;
	}
}
