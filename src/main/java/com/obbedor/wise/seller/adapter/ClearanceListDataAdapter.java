/*
 * Renders clearance records; rows carrying BusinessData.PARAM_ShowHead are shown as headers titled
 * with the record date. Every other row gets a freshly inflated clearance_list_item showing the
 * counterparty line, record number and amount. The list icon and colors depend on whether
 * writeback is exactly "0". The customer goes in the first line when present, with the supplier in
 * the second line; with no customer, the supplier goes in the first line.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class ClearanceListDataAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Keys are lower-case except WriteOff and must match the row maps exactly. getView reads
     * wodatestr, clientname, suppliername, wono, saleamt and writeback.
     */
    public static String PARAM_WOId = "woid";
    public static String PARAM_ContactId = "contactid";
    public static String PARAM_SOBId = "sobid";
    public static String PARAM_WONo = "wono";
    public static String PARAM_ClientId = "clientid";
    public static String PARAM_ClientName = "clientname";
    public static String PARAM_SupplierId = "supplierid";
    public static String PARAM_SupplierName = "suppliername";
    public static String PARAM_SaleAmt = "saleamt";
    public static String PARAM_WODate = "wodatestr";
    public static String PARAM_WriteBack = "writeback";
    public static String PARAM_WOUserId = "wouserid";
    public static String PARAM_CreateUserId = "createuserid";
    public static String PARAM_BranchId = "branchid";
    public static String PARAM_WriteOff = "WriteOff";

    public static String PARAM_CreateUserName = "createusername";
    public static String PARAM_CreateDate = "createdatestr";
    public static String PARAM_WOTypeStr = "wotypestr";
    public static String PARAM_WOUserName = "wousername";
    public static String PARAM_WORemark = "woremark";
    public static String PARAM_WOType = "wotype";
    public static String PARAM_UpBillDetail = "upbilldetail";
    public static String PARAM_DownBillDetail = "downbilldetail";
    public static String PARAM_BranchName = "branchname";

    /**
     * Source of the color resources, set once in the constructor.
     */
    Activity activity = null;

    public ClearanceListDataAdapter(Activity _activity,
                                    List<Map<String, Object>> orders) {
        super(_activity, 0, orders);
        activity = _activity;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        try {
            final Map<String, Object> order = getItem(position);
            // wodatestr is read before the header check, so every row needs it, though only
            // headers show it.
            String headTitle = order.get(PARAM_WODate).toString();
            if (order.containsKey(BusinessData.PARAM_ShowHead)){
                v = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.common_header, null);
                TextView head = (TextView)v.findViewById(R.id.Head_Name);
                head.setText(headTitle);
            }else {
                v = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.clearance_list_item, null);
                TextView clientName = (TextView) v.findViewById(R.id.clientName);
                // String.valueOf turns a missing name into the text null instead of throwing, so
                // these lookups never fail on an absent key.
                String clientNameStr = String.valueOf(order.get(PARAM_ClientName));
                TextView supplierName = (TextView) v.findViewById(R.id.supplierName);
                String supplierNameStr = String.valueOf(order.get(PARAM_SupplierName));
                // With a customer present, line one shows the customer and supplierName shows the
                // supplier only if there is one; otherwise supplierName keeps its layout text.
                // With no customer, the supplier goes in line one and supplierName is left
                // untouched.
                if (StringUtil.isStringNotEmpty(clientNameStr)) {
                    clientName.setText("客户:" + StringUtil.replaceNullStr(clientNameStr));
                    if (StringUtil.isStringNotEmpty(supplierNameStr)) {
                        supplierName.setText("供应商:" + StringUtil.replaceNullStr(supplierNameStr, ""));
                    }
                }else{
                    clientName.setText("供应商:" + StringUtil.replaceNullStr(supplierNameStr, ""));
                }

                TextView woNo = (TextView) v.findViewById(R.id.woNo);
                woNo.setText(StringUtil.replaceNullStr(String.valueOf(order.get(PARAM_WONo))));

                String saleAmtStr = String.valueOf(order.get(PARAM_SaleAmt));
                TextView saleAmt = (TextView) v.findViewById(R.id.saleAmt);
                // parseMoneySplitView formats the amount text using the app-wide
                // BaseActivity.MoneyDecimalDigits.
                saleAmt.setText(StringUtil.parseMoneySplitView(saleAmtStr,BaseActivity.MoneyDecimalDigits));

                ImageView list_icon = (ImageView) v.findViewById(R.id.list_icon);
                String writeBackStr = String.valueOf(order.get(PARAM_WriteBack));
                // Any writeback value other than exactly "0" takes this branch, including "1" and
                // the text null from a missing key.
                if (!"0".equals(writeBackStr)) {
                    list_icon.setImageResource(R.drawable.disable_icon);
                    list_icon.setVisibility(View.VISIBLE);
                    clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    woNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    saleAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    supplierName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                }else{
                    // This branch does not touch list_icon, so the icon keeps the visibility and
                    // image from the inflated layout. The amount and supplier get their own
                    // shades.
                    clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    woNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    saleAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
                    supplierName.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                }
            }
        } catch (Exception e) {
            // The stack trace is printed, and the view built so far, or null, is returned.
            e.printStackTrace();
        }

        return v;
    }
}
