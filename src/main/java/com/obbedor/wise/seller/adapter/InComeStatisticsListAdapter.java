/*
 * Shows income statistics rows, each built from a map holding a sale date-time text and an amount
 * text, with the amount suffixed by 元. No holder is kept, so each call looks up both text views on
 * the reused or newly inflated row.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 类描述：收入统计列表数据适配器，只负责显示数据<br>
 */
public class InComeStatisticsListAdapter extends ArrayAdapter<Map<String, Object>> {

    public static String PARAM_AmtCount = "AmtCountStr";
    public static String PARAM_SaleDateTime = "SaleDateTime";



    Activity activity = null;
    public InComeStatisticsListAdapter(Activity activity, List<Map<String, Object>> objects) {
        super(activity, 0, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        try {
            // init new ListItem
            if (listItem == null) {
                // 取得ListItem容器
                LayoutInflater _LayoutInflater = ((Activity) getContext())
                        .getLayoutInflater();
                // There is only one row layout here, so any non-null convertView can be reused as
                // is.
                listItem = _LayoutInflater.inflate(
                        R.layout.incomestatistics_list_item, null);
            }

            Map<String, Object> dataMap = getItem(position);

            TextView saleDateTimeText = (TextView) listItem.findViewById(R.id.saleDateTime);

            // Joining with a string writes a missing value as "null" instead of throwing. The
            // amount works the same way: "12.50" is shown as "12.50元".
            saleDateTimeText.setText(dataMap.get(PARAM_SaleDateTime)+"");

            TextView AmtCountText = (TextView) listItem.findViewById(R.id.amtCount);

            AmtCountText.setText(dataMap.get(PARAM_AmtCount)+"元");


        } catch (Exception e) {
            e.printStackTrace();
        }

        return listItem;
    }

}
