/*
 * Renders pending inbound bills as list rows from maps keyed by the PARAM_ constants. A row whose
 * map has the ShowHead key becomes a freshly inflated header showing its IODate. Every other row
 * reuses a recycled view when that view carries a ViewHolder tag, then fills in the business
 * description, branch and warehouse, client name, received icon and unread marker. Any exception
 * while binding is printed, and the view is returned as it stands.
 */
package com.obbedor.wise.seller.io.in;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class IONotInListDataAdapter extends ArrayAdapter<Map<String, Object>> {

    Activity activity = null;

    public IONotInListDataAdapter(Activity context,
                                  List<Map<String, Object>> listData) {
        super(context, 0, listData);
        activity = context;
    }


    @Override
    public View getView(int Position, View convertView, ViewGroup parent) {
        View listItemView = convertView;
        String ioDate = "";
        ViewHolder holder;
        try {
            final Map<String, Object> data = getItem(Position);
            // IODate is read before the header check, so every row, header or not, must carry it;
            // a missing key throws and is caught below.
            ioDate = data.get(PARAM_IODate).toString();

            //如果数据需要显示表头
            if (data.containsKey(BusinessData.PARAM_ShowHead)) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                View headerView = inflater.inflate(R.layout.common_header, null);
                ((TextView) headerView.findViewById(R.id.Head_Name)).setText(ioDate);
                return headerView;
            }
            //正常
            else {
                // Header views are inflated without a tag, so a recycled header fails this check
                // and a new item view is inflated instead of being reused.
                if (listItemView == null || listItemView.getTag() == null) {
                    LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                    listItemView = inflater.inflate(R.layout.io_not_in_list_item, null);
                    holder = new ViewHolder(listItemView);
                    listItemView.setTag(holder);
                }else {
                    holder = (ViewHolder) listItemView.getTag();
                }
                TextView clientNameText = holder.clientNameText;
                // The client block appears only when the name is non-empty; otherwise it is
                // collapsed, so a recycled view doesn't keep an old name visible.
                if (StringUtil.isStringNotEmpty(String.valueOf(data.get(PARAM_CRName)))) {
                    clientNameText.setText(StringUtil.replaceNullStr(String.valueOf(data.get(PARAM_CRName))));
                    holder.contactsLayout.setVisibility(View.VISIBLE);
                }else{
                    holder.contactsLayout.setVisibility(View.GONE);
                }

                String busiType = data.get(PARAM_BusiType).toString();

                String ioTypeStr = data.get(PARAM_IOType).toString();
                // The text is the IO description for IOType and BusiType, a colon, then the bill
                // number.
                holder.busiDescText.setText(BusiUtil.getIODesc(ioTypeStr, busiType) + ":"
                        + data.get(PARAM_BusiNo).toString());
                holder.warehouseBranchText.setText(BusiUtil.getNowVersionStr(data.get(PARAM_BranchName).toString(), data
                        .get(PARAM_WarehouseName).toString()));
                ImageView listIcon = holder.listIcon;
                // IOState "2" shows the received icon; every other state hides it, which also
                // clears the icon on a recycled row.
                if ("2".equals(data.get(PARAM_IOState).toString())) {
                    listIcon.setImageResource(R.drawable.has_io_in);
                    listIcon.setVisibility(View.VISIBLE);
                } else {
                    listIcon.setVisibility(View.GONE);
                }
                // The unread marker shows only when HasRead is present and its text does not parse
                // as true; a missing key hides it.
                if(data.containsKey(PARAM_HasRead)){
                    boolean hasRead = Boolean.parseBoolean(data.get(PARAM_HasRead).toString());
                    if(hasRead){
                        holder.notReadLayout.setVisibility(View.GONE);
                    }else{
                        holder.notReadLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    holder.notReadLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception this may be the unbound convertView, a newly inflated but partly
        // filled view, or null.
        return listItemView;
    }

    /**
     * Looks up each child once per inflated item view, so rebinding a recycled row skips
     * findViewById.
     */
    static class ViewHolder {

        View itemView;
        LinearLayout notReadLayout; // 未读
        TextView busiDescText; // 详情
        TextView warehouseBranchText; // 仓库名称
        TextView clientNameText; // 客户名称
        LinearLayout contactsLayout; // 客户布局
        ImageView listIcon;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            notReadLayout = (LinearLayout) itemView.findViewById(R.id.not_read);
            busiDescText = (TextView) itemView.findViewById(R.id.busi_desc);
            warehouseBranchText = (TextView) itemView.findViewById(R.id.warehouse_branch_name);
            clientNameText = (TextView) itemView.findViewById(R.id.clientName);
            contactsLayout = (LinearLayout) itemView.findViewById(R.id.ll_contacts);
            listIcon = (ImageView) itemView.findViewById(R.id.list_icon);
            listInfoLayout = (RelativeLayout) itemView.findViewById(R.id.list_info);
        }
        RelativeLayout listInfoLayout; // 内容

    }

    /**
     * Map keys that each row is read by; getView here uses only some of them.
     */
    public static String PARAM_IOType = "IOType";
    public static String PARAM_BusiType = "BusiType";
    public static String PARAM_IOId = "IOId";
    public static String PARAM_CRType = "CRType";
    public static String PARAM_IONo = "IONo";
    public static String PARAM_CRName = "CRName";
    public static String PARAM_BusiNo = "BusiNo";
    public static String PARAM_IOState = "IOState";
    public static String PARAM_BranchName = "BranchName";
    public static String PARAM_WarehouseName = "WarehouseName";
    public static String PARAM_IODate = "IODate";
    public static String PARAM_WriteBack = "WriteBack";
    public static String PARAM_HasRead = "HasRead";
}
