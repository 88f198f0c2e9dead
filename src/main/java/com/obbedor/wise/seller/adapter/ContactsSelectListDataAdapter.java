/*
 * Renders a pick list of either customers or suppliers, chosen once by the isClientMode flag given
 * to the constructor. Each row shows one name, taken from ClientName or SupplierName and colored
 * by the IsStop rule below. Views are recycled through convertView, so both the color and the text
 * are set on every call.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class ContactsSelectListDataAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Keys for each row map. getView reads IsStop and either ClientName or SupplierName.
     */
    public static String PARAM_ClientName = "ClientName";
    public static String PARAM_ClientId = "ClientId";
    public static String PARAM_SupplierId = "SupplierId";
    public static String PARAM_SupplierName = "SupplierName";
    public static String PARAM_IsStop = "IsStop";
    Activity activity = null;
    /**
     * True shows customer names and false shows supplier names. Only the constructor sets it, so
     * it stays fixed for the adapter's lifetime.
     */
    private boolean isClientMode = true;

    public ContactsSelectListDataAdapter(Activity _activity,
                                         List<Map<String, Object>> orders, boolean isClientMode) {
        super(_activity, 0, orders);
        activity = _activity;
        this.isClientMode = isClientMode;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            // Inflates only when no view is offered for reuse. Everything below overwrites the
            // recycled state.
            if (v == null)
                v = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.contacts_select_list_item, null);
            Map<String, Object> order = getItem(position);
            TextView relateName = (TextView) v.findViewById(R.id.relateName);
            // Only an IsStop of exactly 1 greys the name. A missing, empty or other value shows
            // the normal color. A value that is not an integer also shows the normal color.
            if (order.containsKey("IsStop") && StringUtil.isStringNotEmpty(order.get(PARAM_IsStop) + "")) {
                int isStop = 0;
                try {
                    isStop = Integer.parseInt(order.get(PARAM_IsStop) + "");
                } catch (NumberFormatException e) {
                }
                if (isStop == 1) {
                    relateName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                } else {
                    relateName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                }
            } else {
                relateName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
            }
            // Both branches pass the value plus "" to replaceNullStr, so a missing name reaches
            // that call as the text null.
            if (isClientMode)
                relateName.setText(StringUtil.replaceNullStr(order.get(PARAM_ClientName) + ""));
            else
                relateName.setText(StringUtil.replaceNullStr(order.get(PARAM_SupplierName) + ""));
        } catch (Exception e) {
        }

        return v;
    }


}
