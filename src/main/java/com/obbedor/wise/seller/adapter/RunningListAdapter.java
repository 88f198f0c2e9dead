/*
 * Builds the rows of a cash-flow list from string-keyed maps, inflating a new view on each getView
 * call. Maps with the BusinessData show-head key become headers titled with BusiDate. Other maps
 * become rows showing business name, number, counterparty, operator, account and amount.
 * ProjectType 1 selects the income amount and icon, and any other value selects the expense side.
 * WriteBack chooses between normal colours and a greyed style with a disabled marker. The
 * onlyShowInOrOut flag given at construction hides the income/expense icon on every row when it is
 * non-zero, and BusiType decides the operator row, the counterparty row and the arrow.
 */
package com.obbedor.wise.seller.adapter;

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
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 现金流水列表
 */
public class RunningListAdapter extends
        ArrayAdapter<Map<String, Object>> {
    /**
     * Map keys for a cash-flow record. getView reads BusiDate, WriteBack, ProjectType, InAmt,
     * OutAmt, BusiNo, BusiName, CSName, AccountName, BusiType, BranchName and the two operator
     * keys.
     */
    public static String PARAM_NowYearMonth = "NowYearMonth";
    public static String PARAM_TotalInAmt = "TotalInAmt";
    public static String PARAM_TotalOutAmt = "TotalOutAmt";
    public static String PARAM_InAmt = "InAmt";
    public static String PARAM_OutAmt = "OutAmt";
    public static String PARAM_ItemType = "ItemType";
    public static String PARAM_BusiDate = "BusiDate";
    public static String PARAM_BusiTime = "BusiTime";
    public static String PARAM_BusiNo = "BusiNo";
    public static String PARAM_BusiName = "BusiName";
    public static String PARAM_WriteBack = "WriteBack";
    public static String PARAM_ProjectTypeName = "ProjectTypeName";
    public static String PARAM_ProjectType = "ProjectType";
    public static String PARAM_Year = "Year";
    public static String PARAM_YearMonth = "YearMonth";
    public static String PARAM_Month = "Month";
    public static String PARAM_CreateTime = "CreateTime";
    public static String PARAM_CreateDate = "CreateDate";
    public static String PARAM_BalanceAmt = "BalanceAmt";
    public static String PARAM_BusiType = "BusiType";
    public static String PARAM_BusiId = "BusiId";
    public static String PARAM_CSId = "CSId";
    public static String PARAM_CSName = "CSName";
    public static String PARAM_AccountName = "AccountName";
    public static String PARAM_AccountAmt = "AccountAmt";
    public static String PARAM_AccountId = "AccountId";
    public static String PARAM_BranchName = "BranchName";
    /**
     * The operator keys are BusiUserName and BusiUserId; PARAM_CreateUserId and PARAM_BusiUserId
     * both name the key BusiUserId.
     */
    public static String PARAM_CreateUserName = "BusiUserName";
    public static String PARAM_CreateUserId = "BusiUserId";

    /**
     * Neither this key nor PARAM_BranchId is read in getView; the show-in-or-out choice reaches
     * the adapter through the constructor argument instead.
     */
    public static String PARAM_OnlyShowInOrOut = "OnlyShowInOrOut";
    public static String PARAM_BranchId = "BranchId";
    public static String PARAM_BusiUserId = "BusiUserId";
    /**
     * 0 shows the income/expense icon on each row; any other value hides it in both the normal and
     * written-back styles.
     */
    int onlyShowInOrOut = 0;
    Activity activity = null;

    public RunningListAdapter(Activity activity,
                              List<Map<String, Object>> list, int onlyShowInOrOut) {
        // Resource id 0 is passed because getView inflates and binds its own layouts.
        super(activity, 0, list);
        this.activity = activity;
        this.onlyShowInOrOut = onlyShowInOrOut;
    }

    /**
     * convertView is never reused, so header and item layouts are each inflated fresh for their
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        try {
            Map<String, Object> strMap = getItem(position);

            // BusiDate is read before the row kind is known because header rows display it as
            // their title.
            String value = BusiUtil.getValueFromMap(strMap, PARAM_BusiDate);
            if (strMap.containsKey(BusinessData.PARAM_ShowHead)) {
                    view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
                TextView name = (TextView) view.findViewById(R.id.Head_Name);
                name.setText(value);
            } else {
                    view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.running_list_item, null);

                // All fields are read once up front, so the branches below only compare and
                // display strings.
                String writeBack = BusiUtil.getValueFromMap(strMap, PARAM_WriteBack);
                String projectType = BusiUtil.getValueFromMap(strMap, PARAM_ProjectType);
                String inAmtStr = BusiUtil.getValueFromMap(strMap, PARAM_InAmt);
                String outAmtStr = BusiUtil.getValueFromMap(strMap, PARAM_OutAmt);
                String busiNo = BusiUtil.getValueFromMap(strMap, PARAM_BusiNo);
                String busiName = BusiUtil.getValueFromMap(strMap, PARAM_BusiName);
                String csName = BusiUtil.getValueFromMap(strMap, PARAM_CSName);
                String accountName = BusiUtil.getValueFromMap(strMap, PARAM_AccountName);
                String busiType = BusiUtil.getValueFromMap(strMap, PARAM_BusiType);
                String branchName = BusiUtil.getValueFromMap(strMap, PARAM_BranchName);
                String createUserName = BusiUtil.getValueFromMap(strMap, PARAM_CreateUserName);
                String createUserId = BusiUtil.getValueFromMap(strMap, PARAM_CreateUserId);

                // 业务名称
                TextView busi_name = (TextView) view.findViewById(R.id.busi_name);
                // 业务单号
                TextView busi_no = (TextView) view.findViewById(R.id.busi_no);
                // 往来单位
                TextView contact_name = (TextView) view
                        .findViewById(R.id.contact_name);
                // 操作人
                TextView operate_user = (TextView) view.findViewById(R.id.operate_user);
                // 账户名
                TextView account_name = (TextView) view.findViewById(R.id.account_name);
                //操作人
                TextView operate_user_label = (TextView) view.findViewById(R.id.operate_user_label);
                //账户名
                TextView account_name_label = (TextView) view.findViewById(R.id.account_name_label);

                // 本次流水金额
                TextView busi_amt = (TextView) view.findViewById(R.id.busi_amt);
                
                // 收支图片
                ImageView in_out_icon = (ImageView) view.findViewById(R.id.in_out_icon);
                //往来单位
                LinearLayout contact_name_ll = (LinearLayout) view.findViewById(R.id.contact_name_ll);

                // 业务类型 41、42 且无操作人时隐藏操作人行
                if((busiType.equals("41") || busiType.equals("42")) && StringUtil.isStringEmpty(createUserId)){
                    // For BusiType 41 or 42 with an empty operator id, the whole operator row is
                    // hidden; every other type keeps that row even when the id is empty.
                    view.findViewById(R.id.ll_operate).setVisibility(View.GONE);
                }
                // 业务名称
                busi_name.setText(StringUtil.replaceNullStr(busiName));
                // 业务单号
                busi_no.setText(busiNo);

                //操作人
                operate_user.setText(StringUtil.replaceNullStr(createUserName));

                // The counterparty row is hidden for BusiType 0, 16, 17, 18, 19 and 21 and shown
                // with CSName for every other type; for example, type 1 shows it and type 16 does
                // not.
                if (!"0".equals(busiType) && !"16".equals(busiType) && !"17".equals(busiType) && !"18".equals(busiType) && !"19".equals(busiType)  && !"21".equals(busiType)) {
                    contact_name_ll.setVisibility(View.VISIBLE);
                    contact_name.setText(StringUtil.replaceNullStr(csName));
                }else{
                    // When BranchName is non-empty, the account text comes from
                    // BusiUtil.getNowVersionStr with branch and account names; otherwise it is the
                    // account name alone.
                    contact_name_ll.setVisibility(View.GONE);
                }

                // 账户名
                if (StringUtil.isStringNotEmpty(branchName))
                    account_name.setText(BusiUtil.getNowVersionStr(branchName, accountName));
                else
                    account_name.setText(accountName);

                // 流水未回写
                if ("0".equals(writeBack)) {
                    // 收入
                    if ("1".equals(projectType)) {
                        // For income (ProjectType 1) the row shows InAmt with the shouru icon; any
                        // other ProjectType shows OutAmt with the zhichu icon. Both are formatted
                        // with MoneyDecimalDigits.
                        busi_amt
                                .setText(StringUtil
                                        .parseMoneySplitView(inAmtStr,
                                                BaseActivity.MoneyDecimalDigits));
                        in_out_icon.setImageResource(R.drawable.shouru);
                    } else {
                        busi_amt
                                .setText(StringUtil
                                        .parseMoneySplitView(outAmtStr,
                                                BaseActivity.MoneyDecimalDigits));
                        in_out_icon.setImageResource(R.drawable.zhichu);
                    }
                    // The icon is chosen above, but it is hidden when the adapter was built with a
                    // non-zero onlyShowInOrOut.
                    if (onlyShowInOrOut == 0)
                        in_out_icon.setVisibility(View.VISIBLE);
                    else
                        in_out_icon.setVisibility(View.GONE);

                    // In the normal style, names and values use text_color_two, the number and the
                    // labels use text_color_three, and the amount uses text_color_six. Every
                    // colour is set in both branches so a row's look depends only on its own
                    // WriteBack value.
                    busi_name
                            .setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    busi_no.setTextColor(activity.getResources().getColor(R.color.text_color_three));

                    contact_name
                            .setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    operate_user_label
                            .setTextColor(activity.getResources().getColor(R.color.text_color_three));
                    operate_user.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    account_name_label
                            .setTextColor(activity.getResources().getColor(R.color.text_color_three));
                    account_name.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    busi_amt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
                    // The disabled marker is hidden only in the not-written-back style.
                    view.findViewById(R.id.disable_img).setVisibility(View.GONE);
                } else {
                    // 业务名称
                    busi_name
                            .setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    // 业务单号
                    busi_no.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    // 往来单位
                    contact_name
                            .setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    // 操作人
                    operate_user_label
                            .setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    operate_user.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    // 账户名
                    account_name_label
                            .setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    account_name.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    // 流水金额
                    busi_amt
                            .setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    // Written-back rows keep the same income/expense choice of amount, but they
                    // use the _writeback icon variants and show the disabled marker.
                    if ("1".equals(projectType)) {
                        busi_amt
                                .setText(StringUtil
                                        .parseMoneySplitView(inAmtStr,
                                                BaseActivity.MoneyDecimalDigits));
                        in_out_icon.setImageResource(R.drawable.shouru_writeback);
                    } else {
                        busi_amt
                                .setText(StringUtil
                                        .parseMoneySplitView(outAmtStr,
                                                BaseActivity.MoneyDecimalDigits));
                        in_out_icon.setImageResource(R.drawable.zhichu_writeback);
                    }
                    if (onlyShowInOrOut == 0)
                        in_out_icon.setVisibility(View.VISIBLE);
                    else
                        in_out_icon.setVisibility(View.GONE);
                    view.findViewById(R.id.disable_img).setVisibility(View.VISIBLE);
                }

                // The arrow shows only for BusiType 1 to 4, 14 to 21, 31, 41 and 42; for example,
                // 5 or 0 hides it.
                if ("1".equals(busiType) || "2".equals(busiType)
                        || "3".equals(busiType) || "4".equals(busiType)
                        || "14".equals(busiType) || "15".equals(busiType)
                        || "16".equals(busiType) || "17".equals(busiType)
                        || "20".equals(busiType) || "18".equals(busiType)
                        || "19".equals(busiType) || "21".equals(busiType)
                        || "31".equals(busiType) || "41".equals(busiType) || "42".equals(busiType)) {
                	view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                } else {
                	view.findViewById(R.id.arrow).setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Any binding failure is only printed; the view built so far is still returned, or
            // null if inflation had not happened.
            ex.printStackTrace();
        }

        return view;
    }


}
