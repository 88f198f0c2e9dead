/*
 * Renders each row map as either a date header or a document line. A row that contains the
 * BusinessData.PARAM_ShowHead key gets the common_header layout with its formatted BusinessDate.
 * Any other row gets receive_pay_added_list_item, showing name, code and one amount. The amount's
 * label and source key depend on the static fields ReceivePayAddedListActivity.type and isPay, so
 * those must be set before the list is drawn. Rows whose WriteBack is not "0" are greyed and show
 * the disable icon.
 */
package com.obbedor.wise.seller.money.recivepay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

/**
 * <p>增加收款
 */
public class ReceivePayAddedListDataAdapter extends ArrayAdapter<Map<String, Object>> {

    /**
     * Keys of each row map. getView reads BusinessDate, BusinessName, BusinessCode, WriteBack,
     * Receivables, Payment and FavAmt.
     */
    public static String PARAM_BusinessId = "BusinessId";//单据id
    public static String PARAM_BusinessName = "BusinessName";//单据名称
    public static String PARAM_WriteBack = "WriteBack";//是否已核销
    public static String PARAM_BusinessCode = "BusinessCode";//单据编号
    public static String PARAM_HasPerm = "HasPerm";//是否有查看单据权限
    public static String PARAM_Receivables = "Receivables";//应收欠款
    public static String PARAM_Payment = "Payment";//收付款金额
    public static String PARAM_FavAmt = "FavAmt";//优惠金额
    public static String PARAM_BusinessType = "BusinessType";
    public static String PARAM_BusinessUserId = "BusinessUserId";
    public static String PARAM_CreateUserId = "CreateUserId";//创建人id
    public static String PARAM_BranchId = "BranchId";//组织机构id
    public static String PARAM_BusinessDate = "BusinessDate";

    /**
     * Kept to resolve color resources when a written-back row is greyed.
     */
    Activity activity = null;

    public ReceivePayAddedListDataAdapter(Activity context, List<Map<String, Object>> data) {
        super(context, 0, data);
        activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view is inflated fresh for every call, so no state carries over from a recycled row.
        // If an exception occurs before inflation, the catch only logs it and the initial null is
        // returned.
        View view = null;
        try {
            Map<String, Object> item = getItem(position);
            // BusinessDate is read for every row, though only the header branch uses it. If the
            // key is missing, toString throws and control jumps straight to the catch.
            String date = item.get(PARAM_BusinessDate).toString();
            // The presence of ShowHead decides the row kind, whatever value it holds.
            if (item.containsKey(BusinessData.PARAM_ShowHead)) {
                //显示头部
                view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
                TextView head_name = (TextView) view.findViewById(R.id.Head_Name);
                head_name.setText(StringUtil.formatDateTimeStr(date));
            } else {
                view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.receive_pay_added_list_item, null);

                TextView tv_busi_name = view.findViewById(R.id.busi_name);//单据名称
                String bs_name = BusiUtil.getValueFromMap(item, PARAM_BusinessName);
                // A full-width colon follows the document name so the code reads as its value.
                tv_busi_name.setText(StringUtil.replaceNullStr(bs_name) + "：");

                TextView tv_busi_label = view.findViewById(R.id.added_amt_label);//收付款标签
                TextView tv_busi_num = view.findViewById(R.id.busi_no);//单据编号
                tv_busi_num.setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(item, PARAM_BusinessCode)));
                TextView tv_added_amt = view.findViewById(R.id.added_amt);//收付款金额
                String writeBack = BusiUtil.getValueFromMap(item, PARAM_WriteBack);
                String added_amt = "";

                // isPay first relabels the amount as payable debt, which fits type "1". The type
                // "2" and "3" branches below overwrite this label, so only type "1" keeps it.
                if (ReceivePayAddedListActivity.isPay) {
                    tv_busi_label.setText("增加应付欠款：");
                }

                // Type picks the amount source: "1" uses Receivables, "2" uses Payment and "3"
                // uses FavAmt. Any other type leaves added_amt empty. For example, isPay true with
                // type "2" gives the label 付款金额： and the Payment value.
                if ("1".equals(ReceivePayAddedListActivity.type)) {
                    added_amt = BusiUtil.getValueFromMap(item, PARAM_Receivables);
                }

                if ("2".equals(ReceivePayAddedListActivity.type)) {
                    if (ReceivePayAddedListActivity.isPay) {
                        tv_busi_label.setText("付款金额：");
                    } else {
                        tv_busi_label.setText("收款金额：");
                    }

                    added_amt = BusiUtil.getValueFromMap(item, PARAM_Payment);
                }else if("3".equals(ReceivePayAddedListActivity.type)){
                    tv_busi_label.setText("优惠金额：");
                    added_amt = BusiUtil.getValueFromMap(item, PARAM_FavAmt);
                }

                // Any WriteBack value other than the string "0" greys all four texts and shows the
                // disable icon.
                if(!"0".equals(writeBack)){
                    ImageView listIcon = view.findViewById(R.id.list_icon);
                    listIcon.setImageResource(R.drawable.disable_icon);
                    listIcon.setVisibility(View.VISIBLE);
                    tv_busi_name.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    tv_busi_num.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    tv_busi_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    tv_added_amt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                }

                // Formatted with the app-wide money decimal digits, applied after the color choice
                // so both styles share one format.
                tv_added_amt.setText(StringUtil.parseMoneySplitView(added_amt, BaseActivity.MoneyDecimalDigits));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
