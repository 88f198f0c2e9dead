/*
 * Shows each notice map as a notice_order_list_item row with its NoticeTitle and CreateDate
 * values, reusing convertView when one is given. The PARAM_ fields name the map entries; Id is
 * kept for callers rather than shown.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the online-order notice list: the notice title with its creation date.
 */
public class NoticeOrderListAdapter extends ArrayAdapter<Map<String, Object>> {

    public static String PARAM_Id = "Id";
    public static String PARAM_NoticeTitle = "NoticeTitle";
    public static String PARAM_CreateDate = "CreateDate";

    public NoticeOrderListAdapter(Activity activity, List<Map<String, Object>> notices) {
        super(activity, 0, notices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Passing parent with false applies the item layout's own layout params against the
            // list without attaching the view, since the list attaches it itself.
            v = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.notice_order_list_item, parent, false);
        }
        Map<String, Object> notice = getItem(position);
        ((TextView) v.findViewById(R.id.tv_notice_title)).setText(BusiUtil.getValueFromMap(notice, PARAM_NoticeTitle));
        ((TextView) v.findViewById(R.id.tv_notice_date)).setText(BusiUtil.getValueFromMap(notice, PARAM_CreateDate));
        return v;
    }
}
