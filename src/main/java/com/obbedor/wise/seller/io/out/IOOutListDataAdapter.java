/*
 * Binds each map in an outbound stock-document list to a row view. getView returns one of two
 * kinds of view. If the map has the BusinessData.PARAM_ShowHead key, it returns a new header view
 * showing the IODate value. Otherwise it fills an io_out_list_item row, reusing a convertView that
 * carries a ViewHolder tag. The PARAM_ constants are the keys read from each map. Rows whose
 * WriteBack value is not "0" get a disable icon and the dimmer text color. Any exception while
 * binding is printed, and the row, possibly unfilled or null, is returned.
 */
package com.obbedor.wise.seller.io.out;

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

public class IOOutListDataAdapter extends ArrayAdapter<Map<String, Object>> {

    /**
     * Map keys this adapter reads from each row map. They are public and static, so other classes
     * can use the same names when they build or read the rows.
     */
    public static String PARAM_IOId = "IOId";
    public static String PARAM_IONo = "IONo";
    public static String PARAM_BusiNo = "BusiNo";
    public static String PARAM_IOType = "IOType";
    public static String PARAM_BusiType = "BusiType";
    public static String PARAM_CRType = "CRType";
    public static String PARAM_CRName = "CRName";
    public static String PARAM_IODate = "IODate";
    public static String PARAM_IOState = "IOState";
    public static String PARAM_WriteBack = "WriteBack";
    public static String PARAM_BranchName = "BranchName";
    public static String PARAM_WarehouseName = "WarehouseName";
    public static String PARAM_LogisticCompany = "LogisticCompany";
    public static String PARAM_LogisticNo = "LogisticNo";
    public static String PARAM_Freight = "Freight";
    public static String PARAM_AccountName = "AccountName";

    /**
     * Kept only to look up color resources. It is the same object passed to super, which
     * getContext() returns for inflating.
     */
    Activity activity = null;

    public IOOutListDataAdapter(Activity act, List<Map<String, Object>> objects) {
        super(act, 0, objects);

        activity = act;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            ViewHolder holder = null;

            Map<String, Object> data = getItem(position);
            //设置日期
            String date = data.get(PARAM_IODate).toString();

            // Header views are inflated new each time and never tagged. If one comes back later as
            // convertView, its null tag sends it through the inflate branch below rather than a
            // bad cast.
            if(data.containsKey(BusinessData.PARAM_ShowHead)) {
                LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
                View headerView = inflater.inflate(R.layout.common_header,null);

                TextView tv = (TextView)headerView.findViewById(R.id.Head_Name);
                tv.setText(date);
                return headerView;
            }

            // Reuse needs both a view and a ViewHolder tag, because a recycled header view has a
            // view but no tag.
            if (row == null || row.getTag() == null) {
                LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
                row = inflater.inflate(R.layout.io_out_list_item, null);

                holder = new ViewHolder(row);
                row.setTag(holder);
            }else{
                holder = (ViewHolder)row.getTag();
            }

            String str = "出库单号:"+data.get(PARAM_IONo).toString();
            holder.busiNoText.setText(str);

            ImageView internetShopIcon = (ImageView) holder.internetShopIcon;
            // The online-shop icon shows only when the product type is 51 and OnlineOrderId is
            // non-empty. Every branch sets the visibility, so a recycled row never keeps the icon
            // from an earlier item.
            if (BusiUtil.getProductType() == 51) {
                String onLineOrderId = data.get("OnlineOrderId").toString();
                if (StringUtil.isStringNotEmpty(onLineOrderId)) {
                    internetShopIcon.setVisibility(View.VISIBLE);
                } else {
                    internetShopIcon.setVisibility(View.GONE);
                }
            } else {
                internetShopIcon.setVisibility(View.GONE);
            }

            TextView clientNameText = (TextView) holder.clientNameText;
            LinearLayout contactsLayout = (LinearLayout) holder.contactsLayout;
            // String.valueOf keeps a missing CRName from throwing here. The else branch hides the
            // whole contact layout and leaves the old name text in place.
            if (StringUtil.isStringNotEmpty(String.valueOf(data.get(PARAM_CRName)))) {
                clientNameText.setText(StringUtil.replaceNullStr(String.valueOf(data.get(PARAM_CRName))));
                contactsLayout.setVisibility(View.VISIBLE);
            } else {
                contactsLayout.setVisibility(View.GONE);
            }

            String busiDesc = "";
            String busiType = data.get(PARAM_BusiType).toString();
            String ioType = data.get(PARAM_IOType).toString();
            // The label comes from BusiUtil.getIODesc with the IO type and business type, and is
            // shown as "label:BusiNo".
            busiDesc = BusiUtil.getIODesc(ioType, busiType);

            TextView busiDescText = holder.busiDescText;
            busiDescText.setText(busiDesc+":" + data.get(PARAM_BusiNo).toString());

            // 仓库名称
            TextView warehouseNameText = (TextView) holder.warehouseBranchText;
            // The displayed text is whatever BusiUtil.getNowVersionStr builds from the branch and
            // warehouse names.
            warehouseNameText.setText(BusiUtil.getNowVersionStr(data.get(PARAM_BranchName).toString(), data.get(PARAM_WarehouseName).toString()));

            ImageView listIcon = holder.listIcon;
            // The value is trimmed before comparing, so " 0 " counts as not written back. "1"
            // shows disable_icon and text_color_eight. Both branches set the icon and all three
            // colors so that recycled rows are fully reset.
            if (!"0".equals(data.get(PARAM_WriteBack).toString().trim())) {
				
            	listIcon.setImageResource(R.drawable.disable_icon);
                listIcon.setVisibility(View.VISIBLE);

                clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                warehouseNameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                busiDescText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
            } else {
            	listIcon.setVisibility(View.GONE);

                clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                warehouseNameText.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                busiDescText.setTextColor(activity.getResources().getColor(R.color.text_color_one));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    /**
     * Looks up the row's child views once when a row is inflated. getView then reads them from the
     * tag instead of calling findViewById on every bind.
     */
    static class ViewHolder {
        View itemView;

        TextView busiNoText;
        ImageView internetShopIcon;
        TextView busiDescText;
        TextView warehouseBranchText;
        TextView clientNameText;
        LinearLayout contactsLayout;
        ImageView listIcon;
        RelativeLayout listInfoLayout;

        ViewHolder(View view) {
            itemView = view;

            busiNoText = (TextView) view.findViewById(R.id.busi_no);
            internetShopIcon = (ImageView) view.findViewById(R.id.internet_shop);
            busiDescText = (TextView) view.findViewById(R.id.busi_desc);
            warehouseBranchText = (TextView) view.findViewById(R.id.warehouse_branch_name);
            clientNameText = (TextView) view.findViewById(R.id.clientName);
            contactsLayout = (LinearLayout) view.findViewById(R.id.ll_contacts);
            listIcon = (ImageView) view.findViewById(R.id.list_icon);
            listInfoLayout = (RelativeLayout) view.findViewById(R.id.list_info);
        }
    }
}
