/*
 * Turns a list of account-flow rows, each a map from the PARAM_ keys below to values, into list
 * item views. Rows carrying BusinessData.PARAM_ShowHead become date headers showing BusiDate;
 * every other row inflates a flow item whose texts, colours, icons and arrow depend on BusiType,
 * WriteBack and ProjectType. The showInOutIcon flag from the constructor hides the income or
 * expense icon when it is not 0. A fresh view is inflated on each getView call, so header and item
 * layouts are never mixed up through recycling.
 */
package com.obbedor.wise.seller.money.accountflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

/**流水 adapter
 */

public class RunningListAdapter extends ArrayAdapter<Map<String, Object>>
{
	/**
	 * Keys used to read the row maps; PARAM_CreateUserId uses the same BusiUserId key as
	 * PARAM_BusiUserId.
	 */
	public static String PARAM_AccountId = "AccountId";
	public static String PARAM_NowYearMonth = "NowYearMonth";
	public static String PARAM_AccountName = "AccountName";
	public static String PARAM_AccountAmt = "AccountAmt";
	public static String PARAM_BusiDate = "BusiDate";
	public static String PARAM_TotalInAmt = "TotalInAmt";
	public static String PARAM_TotalOutAmt = "TotalOutAmt";
	public static String PARAM_BusiTime = "BusiTime";
	public static String PARAM_BusiType = "BusiType";
	public static String PARAM_BusiName = "BusiName";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_BalanceAmt = "BalanceAmt";
	public static String PARAM_ProjectTypeName = "ProjectTypeName";
	public static String PARAM_CSName = "CSName";
	public static String PARAM_CSId = "CSId";
	public static String PARAM_InAmt = "InAmt";
	public static String PARAM_BusiUserId = "BusiUserId";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_BusiId = "BusiId";
	public static String PARAM_CreateTime = "CreateTime";
	public static String PARAM_ProjectType = "ProjectType";
    public static String PARAM_OutAmt = "OutAmt";
    public static String PARAM_CreateDate = "CreateDate";
    public static String PARAM_BusiNo = "BusiNo";
    public static String PARAM_ItemType = "ItemType";
    public static String PARAM_CreateUserId = "BusiUserId";
    public static String PARAM_CreateUserName = "BusiUserName";
    public static String PARAM_Month = "Month";
    public static String PARAM_Year = "Year";
    public static String PARAM_YearMonth = "YearMonth";
    public static String PARAM_OnlyShowInOrOut = "OnlyShowInOrOut";

    /**
     * 0 shows the income or expense icon on each row; any other value hides it.
     */
    int showInOutIcon = 0;
    Activity activity = null;

	public RunningListAdapter(Activity activity,
			List<Map<String, Object>> list, int showInOutIcon)
	{
		super(activity, 0, list);
        this.activity = activity;
        this.showInOutIcon = showInOutIcon;
	}

	@SuppressLint("InflateParams")
    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        View view = null ;
        try {
            // busiDate is read for every row but used only for header rows.
            Map<String, Object> item = getItem(position);
            String busiDate = BusiUtil.getValueFromMap(item, PARAM_BusiDate);
            // The mere presence of the key makes a header row, whatever its value.
            if(item.containsKey(BusinessData.PARAM_ShowHead))
            {
                // Inflated with a null parent, so the layout_ attributes on the layout's root are
                // not applied.
                view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header,null);
                TextView tv = (TextView)view.findViewById(R.id.Head_Name);
                tv.setText(busiDate);
            }else
            {
                view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.running_list_item,null);

                String writeback = BusiUtil.getValueFromMap(item, PARAM_WriteBack);//是否冲红
                String project_type = BusiUtil.getValueFromMap(item, PARAM_ProjectType);
				String inAmt = BusiUtil.getValueFromMap(item,PARAM_InAmt);
				String outAmt = BusiUtil.getValueFromMap(item,PARAM_OutAmt);

                String busiNo = BusiUtil.getValueFromMap(item, PARAM_BusiNo);
                String busiName = BusiUtil.getValueFromMap(item, PARAM_BusiName);
                String csName = BusiUtil.getValueFromMap(item, PARAM_CSName);
                String accountName = BusiUtil.getValueFromMap(item, PARAM_AccountName);
                String busiType = BusiUtil.getValueFromMap(item,PARAM_BusiType);//流水类型
                String branchName = BusiUtil.getValueFromMap(item, PARAM_BranchName);
                String createUserName = BusiUtil.getValueFromMap(item, PARAM_CreateUserName);
                String createUserId = BusiUtil.getValueFromMap(item, PARAM_CreateUserId);

                TextView busiNameTV = (TextView)view.findViewById(R.id.busi_name);
				TextView busiNoTV = (TextView)view.findViewById(R.id.busi_no);
                TextView csNameTV = (TextView)view.findViewById(R.id.contact_name);
				TextView createUserNameTV = (TextView)view.findViewById(R.id.operate_user);
				TextView accountNameTV = (TextView)view.findViewById(R.id.account_name);

                TextView createUserLabel = (TextView)view.findViewById(R.id.operate_user_label);
                TextView accountLabel = (TextView)view.findViewById(R.id.account_name_label);

                TextView busiAmt = (TextView)view.findViewById(R.id.busi_amt);
				ImageView inOutIcon = (ImageView)view.findViewById(R.id.in_out_icon);

                LinearLayout csLL = (LinearLayout)view.findViewById(R.id.contact_name_ll);

                // 流水类型为41、42且没有操作人时隐藏操作人一行
				if(((busiType.equals("41") || busiType.equals("42")) && StringUtil.isStringEmpty(createUserId))){
				    view.findViewById(R.id.ll_operate).setVisibility(View.GONE);
				}

                busiNameTV.setText(StringUtil.replaceNullStr(busiName));
				busiNoTV.setText(busiNo);
				createUserNameTV.setText(StringUtil.replaceNullStr(createUserName));

				// For types 0, 16, 17, 18, 19 and 21 the contact row is hidden; any other type,
				// including an empty one, shows it with the contact name passed through
				// replaceNullStr.
				if("0".equals(busiType) || "16".equals(busiType) || "17".equals(busiType)
                        || "18".equals(busiType) || "19".equals(busiType) || "21".equals(busiType)){
                    csLL.setVisibility(View.GONE);
                }else{
                    csLL.setVisibility(View.VISIBLE);
					csNameTV.setText(StringUtil.replaceNullStr(csName));
                }

                // With a branch name, the account text is built by BusiUtil.getNowVersionStr from
                // the branch and account names; otherwise the account name is shown alone.
                if(StringUtil.isStringNotEmpty(branchName))
                    accountNameTV.setText(BusiUtil.getNowVersionStr(branchName, accountName));
                else
                    accountNameTV.setText(accountName);

                // Any WriteBack value other than "0", including an empty one, takes the voided
                // branch: text_color_eight on all texts, the writeback icons and the disable
                // image.
                if ("0".equals(writeback)) { // 未作废单据
					if ("1".equals(project_type)) {  //1表示收入，否则为支出
                        // Income rows show InAmt and other rows show OutAmt, formatted with
                        // BaseActivity.MoneyDecimalDigits decimals; a ProjectType other than "1",
                        // even an empty one, counts as expense.
                        busiAmt.setText(StringUtil.parseMoneySplitView(inAmt, BaseActivity.MoneyDecimalDigits));
						inOutIcon.setImageResource(R.drawable.shouru);
					}else {
                        busiAmt.setText(StringUtil.parseMoneySplitView(outAmt, BaseActivity.MoneyDecimalDigits));
						inOutIcon.setImageResource(R.drawable.zhichu);
					}
                    if(showInOutIcon == 0)
                        inOutIcon.setVisibility(View.VISIBLE);
                    else
                        inOutIcon.setVisibility(View.GONE);

					// Normal rows use text_color_two for values, text_color_three for labels and
					// the number, and text_color_six for the amount.
					busiNameTV.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					busiNoTV.setTextColor(activity.getResources().getColor(R.color.text_color_three));
                    csNameTV.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    createUserLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
                    createUserNameTV.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    accountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
                    accountNameTV.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    busiAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
					// disable_img marks voided rows, so it is hidden on normal ones.
					view.findViewById(R.id.disable_img).setVisibility(View.GONE);
				}else {  // 单据已作废
					busiNameTV.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					busiNoTV.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    csNameTV.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    createUserLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    createUserNameTV.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    accountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    accountNameTV.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    busiAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    if ("1".equals(project_type)) {
                        busiAmt.setText(StringUtil.parseMoneySplitView(inAmt, BaseActivity.MoneyDecimalDigits));
						inOutIcon.setImageResource(R.drawable.shouru_writeback);
					}
					else {
                        busiAmt.setText(StringUtil.parseMoneySplitView(outAmt, BaseActivity.MoneyDecimalDigits));
						inOutIcon.setImageResource(R.drawable.zhichu_writeback);
					}
                    if(showInOutIcon == 0)
                        inOutIcon.setVisibility(View.VISIBLE);
                    else
                        inOutIcon.setVisibility(View.GONE);

					// The same disable image shown here tells voided rows apart from normal ones
					// beside the grey text.
					view.findViewById(R.id.disable_img).setVisibility(View.VISIBLE);
				}

                // The arrow shows for types 1 to 4, 14 to 21, 31, 41 and 42; for example BusiType
                // "5" or "0" gets no arrow.
                if("1".equals(busiType) || "2".equals(busiType) || "3".equals(busiType)
                        || "4".equals(busiType) || "14".equals(busiType) || "15".equals(busiType)
						|| "16".equals(busiType) || "17".equals(busiType) || "20".equals(busiType)
                        || "18".equals(busiType) || "19".equals(busiType) || "21".equals(busiType)
						|| "31".equals(busiType) || "41".equals(busiType) || "42".equals(busiType)
                    )
					view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
				else
                    view.findViewById(R.id.arrow).setVisibility(View.GONE);
            }
        }catch(Exception e){
            // Any exception is printed and not rethrown; the view built so far is returned, or
            // null if inflation itself failed.
            e.printStackTrace();
        }

		//return the completed view to render on screen
        return view;
	}
}
