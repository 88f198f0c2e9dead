/*
 * Turns transfer-bill maps into list rows. A map containing BusinessData.PARAM_ShowHead is drawn
 * as a common_header showing its TranDate. Any other map becomes a transfer_list_item with bill
 * number, product names, out and in branch or warehouse, count and a cancelled marker. Every row
 * is inflated afresh, so convertView is never reused. Missing keys read as empty strings through
 * value, and any exception during binding is printed, with whatever view was built so far
 * returned.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the transfer list. Items are maps keyed by the PARAM_ strings; items carrying
 * BusinessData.PARAM_ShowHead are date headers.
 */
public class TransferListDataAdapter extends ArrayAdapter<Map<String, Object>> {
    public static String PARAM_TranId = "TranId";//调拨单id
    public static String PARAM_TranNo = "TranNo";//调拨单号
    public static String PARAM_TranDate = "TranDate";//调拨日期
    public static String PARAM_WriteBack = "WriteBack";//是否已作废（0 否 1是）
    public static String PARAM_StrProductName = "StrProductName";//商品名称
    public static String PARAM_OutBranchId = "OutBranchId";//调出门店
    public static String PARAM_OutBranchName = "OutBranchName";
    public static String PARAM_OutWarehouseId = "OutWarehouseId";//调出仓库
    public static String PARAM_OutWarehouseName = "OutWarehouseName";
    public static String PARAM_InBranchId = "InBranchId";//调入门店
    public static String PARAM_InBranchName = "InBranchName";
    public static String PARAM_InWarehouseId = "InWarehouseId";//调入仓库
    public static String PARAM_InWarehouseName = "InWarehouseName";
    public static String PARAM_OutIOState = "OutIOState";//出库状态
    public static String PARAM_InIOState = "InIOState";//入库状态
    public static String PARAM_ProductCount = "ProductCount";//商品数量
    public static String PARAM_TranCount = "TranCount";//调拨数量
    public static String PARAM_TranDetails = "TranDetails";//调拨明细
    public static String PARAM_TranUser = "TranUser";//经手人
    public static String PARAM_TranUserName = "TranUserName";
    public static String PARAM_TranRemark = "TranRemark";//备注

    private Activity activity;

    public TransferListDataAdapter(Activity activity, List<Map<String, Object>> objects) {
        super(activity, 0, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null if an exception occurs before the first inflate; the catch below then returns
        // that null.
        View itemView = null;
        try {
            Map<String, Object> map = getItem(position);
            // Read before the header test, though only header rows display it.
            String headName = String.valueOf(map.get(PARAM_TranDate));
            // The header test looks only at whether the key is present; the value under
            // PARAM_ShowHead is never read.
            if (map.containsKey(BusinessData.PARAM_ShowHead)) {
                itemView = activity.getLayoutInflater().inflate(R.layout.common_header, null);
                ((TextView) itemView.findViewById(R.id.Head_Name)).setText(headName);
                return itemView;
            }
            itemView = activity.getLayoutInflater().inflate(R.layout.transfer_list_item, null);
            ((TextView) itemView.findViewById(R.id.tran_no)).setText("调拨单号:" + value(map, PARAM_TranNo));
            ((TextView) itemView.findViewById(R.id.tran_product)).setText(value(map, PARAM_StrProductName));
            ((TextView) itemView.findViewById(R.id.tran_out)).setText("调出:" + BusiUtil.getNowVersionStr(
                    value(map, PARAM_OutBranchName), value(map, PARAM_OutWarehouseName)));
            ((TextView) itemView.findViewById(R.id.tran_in)).setText("调入:" + BusiUtil.getNowVersionStr(
                    value(map, PARAM_InBranchName), value(map, PARAM_InWarehouseName)));
            TextView count = (TextView) itemView.findViewById(R.id.tran_count);
            String productCount = value(map, PARAM_ProductCount);
            // An empty count leaves the view blank rather than showing a bare label. For example,
            // a ProductCount of 3 becomes 数量: followed by parseCountView's text for 3.
            count.setText(StringUtil.isStringEmpty(productCount) ? "" : "数量:" + StringUtil.parseCountView(productCount));

            ImageView stateIcon = (ImageView) itemView.findViewById(R.id.list_icon);
            // A WriteBack other than "0" marks a cancelled bill: icon shown, text greyed.
            if ("0".equals(value(map, PARAM_WriteBack).trim())) {
                // trim lets " 0 " count as not cancelled, while a missing WriteBack reads as empty
                // and falls to the cancelled branch. The other branch needs no reset of the icon
                // or colour, because each row here is a new view.
                stateIcon.setVisibility(View.GONE);
            } else {
                stateIcon.setImageResource(R.drawable.disable_icon);
                stateIcon.setVisibility(View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.tran_product)).setTextColor(
                        activity.getResources().getColor(R.color.text_color_eight));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return itemView;
    }

    private static String value(Map<String, Object> map, String key) {
        // A missing key yields an empty string. Other values go through toString, then
        // StringUtil.replaceNullStr.
        Object o = map.get(key);
        return o == null ? "" : StringUtil.replaceNullStr(o.toString());
    }
}
