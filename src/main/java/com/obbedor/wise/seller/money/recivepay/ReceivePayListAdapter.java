/*
 * Binds contact rows into receive_pay_list_item views that are recycled through a ViewHolder kept
 * in each view's tag. Each row shows name, link man, telephone and the CurAmt amount, under a
 * receivable or payable label chosen by Type. IsStop 1 greys the row and shows a disabled icon.
 * The relate icon depends on RelateId and on write-off mode from UserLoginInfo. The account-state
 * layout depends on AccountPeriodState, the account-period setting and
 * LoginActivity.IsCanEditData.
 */
package com.obbedor.wise.seller.money.recivepay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

/**
 * 查看记录列表
 */
public class ReceivePayListAdapter extends ArrayAdapter<Map<String, Object>> {

    /**
     * Keys of each row map. getView reads Name, LinkMan, Tel, Type, IsStop, CurAmt, RelateId and
     * AccountPeriodState.
     */
    public static String PARAM_Id = "Id";
    public static String PARAM_Code = "Code";
    public static String PARAM_Name = "Name";
    public static String PARAM_BranchId = "BranchId";
    public static String PARAM_LinkMan = "LinkMan";
    public static String PARAM_Tel = "Tel";
    public static String PARAM_Type = "Type";

    public static String PARAM_RelateId = "RelateId";
    public static String PARAM_ReceivablesStr = "ReceivablesStr";
    public static String PARAM_PayablesStr = "PayablesStr";
    public static String PARAM_IsShared = "IsShared";
    public static String PARAM_IsStop = "IsStop";
    public static String PARAM_Receivables = "Receivables";
    public static String PARAM_Payables = "Payables";

    public static String PARAM_InitAmt = "InitAmt";
    public static String PARAM_CurAmt = "CurAmt";
    public static String PARAM_AddAmt = "AddAmt";
    public static String PARAM_CountAmt = "CountAmt";
    public static String PARAM_FavAmt = "FavAmt";
    public static String PARAM_TotalAmted = "TotalAmted";
    public static String PARAM_startBusiDate = "startBusiDate";
    public static String PARAM_endBusiDate = "endBusiDate";
    public static String PARAM_TotalAmt = "totalAmt";
    public static String PARAM_TypeName = "TypeName";
    public static String PARAM_AccountPeriodState = "AccountPeriodState";
    public static String PARAM_Pastamt = "pastamt";

    /**
     * Source of the drawables and colors used for the stopped and normal styles.
     */
    Activity activity = null;

    /**
     * Parsed IsStop of the row being bound. Both branches below reassign it on every getView call,
     * so no value leaks between rows.
     */
    private int stopState = 0;

    public ReceivePayListAdapter(Activity context, List<Map<String, Object>> data) {
        super(context, 0, data);
        activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        try {
            // A new view is inflated and its holder stored in the tag; a reused view gets its
            // holder back from the tag. Since views are reused, anything set for one row must be
            // reset for the next, as the two IsStop branches do with icon and colors.
            if (convertView == null) {
                view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.receive_pay_list_item, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Map<String, Object> item = getItem(position);

            TextView nameText = holder.nameText;
            // Concatenating with "" turns a missing Name into the string "null", which is what
            // replaceNullStr then receives.
            nameText.setText(StringUtil.replaceNullStr("" + item.get(PARAM_Name)));

            TextView linkManText = holder.linkManText;
            linkManText.setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item, PARAM_LinkMan)));

            TextView linkTelText = holder.linkTelText;
            linkTelText.setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item, PARAM_Tel)));

            TextView receAmtTypeText = holder.receAmtTypeText;
            TextView receAmtText = holder.receAmtText;
            TextView linkTelTitle = holder.linkTelTitle;
            TextView linkManTitle = holder.linkManTitle;

            // Type "1" labels the amount as receivable debt. Any other value, including a missing
            // one (which becomes "null"), labels it as payable.
            if ("1".equals("" + item.get(PARAM_Type))) {
                receAmtTypeText.setText("应收欠款：");
            } else {
                receAmtTypeText.setText("应付欠款：");
            }

            ImageView disableImg = holder.disableImg;

            // A missing or empty IsStop counts as 0. A non-numeric value makes parseInt throw into
            // the catch, leaving the rest of this row unbound.
            if (item.get(PARAM_IsStop) == null || StringUtil.isStringEmpty(item.get(PARAM_IsStop).toString()))
                stopState = 0;
            else
                stopState = Integer.parseInt(item.get(PARAM_IsStop).toString());

            // Stopped rows get the disabled icon and text_color_eight. The else branch restores
            // text_color_two on all seven texts and hides the icon with INVISIBLE, so the layout
            // keeps its space.
            if (1 == stopState) {
                disableImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.disabled_icon));
                disableImg.setVisibility(View.VISIBLE);
                linkTelTitle.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                linkManTitle.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                linkManText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                receAmtTypeText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                receAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                nameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                linkTelText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
            } else {
                disableImg.setVisibility(View.INVISIBLE);
                receAmtTypeText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                receAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                linkTelText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                nameText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                linkManText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                linkTelTitle.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                linkManTitle.setTextColor(activity.getResources().getColor(R.color.text_color_two));
            }

            // CurAmt is shown for both receivable and payable rows; only the label above differs.
            receAmtText.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(item, PARAM_CurAmt), BaseActivity.MoneyDecimalDigits));
            // The relate icon shows only when write-off mode is off, the row has RelateId and that
            // value is not empty. Every other case hides it with GONE.
            if (item.containsKey(PARAM_RelateId) && !UserLoginInfo.getInstances().getIsOpenWriteOff()) {
                if (StringUtil.isStringNotEmpty(item.get(PARAM_RelateId).toString())) {
                    holder.relateIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.relateIcon.setVisibility(View.GONE);
                }
            } else {
                holder.relateIcon.setVisibility(View.GONE);
            }

            // The account-state layout shows only when account periods are on, AccountPeriodState
            // is not "0" and LoginActivity.IsCanEditData is true. If the key is absent or account
            // periods are off, the visibility is left as it was.
            if (item.containsKey(PARAM_AccountPeriodState) && UserLoginInfo.getInstances().getIsOpenAccountPeriod()) {
                if (item.get(PARAM_AccountPeriodState).toString().equals("0") || !LoginActivity.IsCanEditData)
                    holder.accountStateLayout.setVisibility(View.GONE);
                else
                    holder.accountStateLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return view;
    }

    /**
     * Holds the child views of one inflated item, so findViewById runs once per view instead of
     * once per bind.
     */
    static class ViewHolder {
        View rootView;
        ImageView defaultImg;
        ImageView disableImg;
        TextView nameText;
        ImageView relateIcon;
        ImageView shareIcon;
        RelativeLayout accountStateLayout;
        TextView linkManTitle;
        TextView linkManText;
        TextView linkTelTitle;
        TextView linkTelText;
        TextView receAmtTypeText;
        TextView receAmtText;

        ViewHolder(View view) {
            rootView = view;
            defaultImg = rootView.findViewById(R.id.default_img);
            nameText = rootView.findViewById(R.id.name);
            relateIcon = rootView.findViewById(R.id.relate_icon);
            shareIcon = rootView.findViewById(R.id.share_icon);
            accountStateLayout = rootView.findViewById(R.id.rl_account_state);
            linkManTitle = rootView.findViewById(R.id.link_manTxt);
            linkManText = rootView.findViewById(R.id.link_man);
            linkTelTitle = rootView.findViewById(R.id.link_telTxt);
            linkTelText = rootView.findViewById(R.id.link_tel);
            receAmtTypeText = rootView.findViewById(R.id.receAmt_type);
            receAmtText = rootView.findViewById(R.id.receAmt);
            disableImg = rootView.findViewById(R.id.disable_img);
        }
    }
}
