/*
 * Renders one branch per row from a list of maps, showing the name, contact person, telephone and
 * related warehouse list, and greys out stopped branches with a disabled icon. getView reuses
 * convertView when it is given one. That is why it sets text, icon visibility and every color on
 * each call; otherwise a recycled view would keep the previous row's state.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class BranchListAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Keys read from each row map. getView reads BranchName, BranchLink, BranchTel, WarehouseList
     * and IsStop.
     */
    public static String PARAM_BranchId = "BranchId";
    public static String PARAM_BranchCode = "BranchCode";
    public static String PARAM_BranchName = "BranchName";
    public static String PARAM_BranchType = "BranchType";
    public static String PARAM_BranchLink = "BranchLink";

    public static String PARAM_BranchAddress = "BranchAddress";
    public static String PARAM_BranchTel = "BranchTel";
    public static String PARAM_BranchEmail = "BranchEmail";
    public static String PARAM_BranchZip = "BranchZip";

    public static String PARAM_IsStop = "IsStop";
    public static String PARAM_IsSys = "IsSys";
    public static String PARAM_BranchRemark = "BranchRemark";
    public static String PARAM_ParentBranch = "ParentBranch";
    public static String PARAM_IsDel = "IsDel";
    public static String PARAM_CreateDate = "CreateDate";
    public static String PARAM_CreateUserId = "CreateUserId";
    public static String PARAM_WarehouseList="WarehouseList";
    /**
     * Kept from the constructor. Colors in getView come from BaseActivity.baseAct instead.
     */
    Activity activity = null;

    /**
     * Resource id 0 because getView inflates branch_list_item itself.
     */
    public BranchListAdapter(Activity _activity,
                             List<Map<String, Object>> orders) {
        super(_activity, 0, orders);
        activity = _activity;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            // Inflates only when there is no view to recycle. Every field below is then
            // overwritten.
            if (v == null)
                v = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.branch_list_item, null);

            final Map<String, Object> order = getItem(position);

            TextView branch_name = (TextView) v
                    .findViewById(R.id.branch_name);
            // Appending "" turns a missing name into the text null instead of throwing. The other
            // text fields also pass through replaceNullStr.
            branch_name.setText(order.get(PARAM_BranchName) + "");

            TextView branch_link = (TextView) v
                    .findViewById(R.id.branch_link);
            branch_link.setText(StringUtil.replaceNullStr(order.get(PARAM_BranchLink) + ""));

            TextView telephone = (TextView) v
                    .findViewById(R.id.branch_tel);
            telephone.setText(StringUtil.replaceNullStr(order.get(PARAM_BranchTel) + ""));

            // branch_type is bound to related_warehouse_name and shows the WarehouseList value,
            // not BranchType.
            TextView branch_type = (TextView) v
                    .findViewById(R.id.related_warehouse_name);
            branch_type.setText(StringUtil.replaceNullStr(order.get(PARAM_WarehouseList) + ""));

            // Any integer other than 0 marks the branch stopped, 2 as well as 1, and IsStop must
            // parse as an integer. The disabled icon image is set here explicitly rather than left
            // to the layout.
            if (Integer.parseInt(order.get(PARAM_IsStop) + "") != 0) {
                ((ImageView)v.findViewById(R.id.disable_img)).setVisibility(View.VISIBLE);
                ((ImageView)v.findViewById(R.id.disable_img)).setImageResource(R.drawable.disabled_icon);
                // Colors are read through the static BaseActivity.baseAct, so it must be set when
                // rows render. branch_name is recolored in neither branch and keeps its layout
                // color.
                branch_link.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
                telephone.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
                branch_type.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
                ((TextView) v.findViewById(R.id.label1)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
                ((TextView) v.findViewById(R.id.label2)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));

            } else {
                ((ImageView)v.findViewById(R.id.disable_img)).setVisibility(View.GONE);
                // For active branches, labels use text_color_one and values use text_color_two.
                branch_link.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
                telephone.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
                branch_type.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
                ((TextView) v.findViewById(R.id.label1)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_one));
                ((TextView) v.findViewById(R.id.label2)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_one));
            }
        } catch (Exception e) {
        }

        // Returns the recycled or new view. If an exception is caught partway, the view keeps
        // whatever had been set before it.
        return v;
    }
}
