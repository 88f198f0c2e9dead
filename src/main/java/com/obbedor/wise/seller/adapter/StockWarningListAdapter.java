/*
 * Builds a fresh stock_warning_list_item row for every position. Each row shows the product name,
 * a line of code, form and property, the warehouse, the usable stock with its unit, a limit line
 * chosen by the tab given at construction, and the warning status text. Map values go through
 * value, which turns a missing key into an empty string, and counts go through
 * StringUtil.parseCountView. Any exception while binding is printed, and the partly filled row is
 * still returned.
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

/**
 * Adapter for the stock warning list. The tab (0 all, 1 above the highest stock, 2 below the
 * lowest stock) picks which limit is shown beside the usable stock.
 */
public class StockWarningListAdapter extends ArrayAdapter<Map<String, Object>> {
    public static String PARAM_CanUseStock = "CanUseStock";//可用库存
    public static String PARAM_HighestInventory = "HighestInventory";//库存上限
    public static String PARAM_LowestInventory = "LowestInventory";//库存下限
    public static String PARAM_ProductForm = "ProductForm";//型号
    public static String PARAM_ProductImg = "ProductImg";//图片
    public static String PARAM_ProductName = "ProductName";//商品名称
    public static String PARAM_ProductNo = "ProductNo";//商品编号
    public static String PARAM_ProductProper = "ProductProper";//属性
    public static String PARAM_StockWarning = "StockWarning";//预警状态
    public static String PARAM_UnitName = "UnitName";//单位
    public static String PARAM_WarehouseId = "WarehouseId";
    public static String PARAM_WarehouseName = "WarehouseName";

    private Activity activity;
    /**
     * Set once in the constructor. Any value other than 1 or 2 falls through to the combined upper
     * and lower line.
     */
    private int tab;

    public StockWarningListAdapter(Activity activity, List<Map<String, Object>> objects, int tab) {
        super(activity, 0, objects);
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row. Rows never share state, but
        // every row shown costs one inflation.
        View itemView = activity.getLayoutInflater().inflate(R.layout.stock_warning_list_item, null);
        try {
            Map<String, Object> map = getItem(position);
            ((TextView) itemView.findViewById(R.id.product_name)).setText(value(map, PARAM_ProductName));
            String form = value(map, PARAM_ProductForm);
            String proper = value(map, PARAM_ProductProper);
            ((TextView) itemView.findViewById(R.id.product_form)).setText(
                    (value(map, PARAM_ProductNo) + " " + form + " " + proper).trim());
            ((TextView) itemView.findViewById(R.id.warehouse_name)).setText(value(map, PARAM_WarehouseName));
            String unit = value(map, PARAM_UnitName);
            ((TextView) itemView.findViewById(R.id.can_use_stock)).setText(
                    "可用库存:" + StringUtil.parseCountView(value(map, PARAM_CanUseStock)) + unit);
            TextView limit = (TextView) itemView.findViewById(R.id.stock_limit);
            String high = StringUtil.parseCountView(value(map, PARAM_HighestInventory));
            String low = StringUtil.parseCountView(value(map, PARAM_LowestInventory));
            if (tab == 1) {
                limit.setText("库存上限:" + high + unit);
            } else if (tab == 2) {
                limit.setText("库存下限:" + low + unit);
            } else {
                // The combined line leaves out the unit that the single-limit lines append. For
                // example, with parseCountView results 100 and 5, it shows 上限:100 下限:5.
                limit.setText("上限:" + high + " 下限:" + low);
            }
            ((TextView) itemView.findViewById(R.id.stock_warning)).setText(value(map, PARAM_StockWarning));
        } catch (Exception ex) {
            // Catching the error keeps the list drawing; the returned row may have only its
            // earlier fields set.
            ex.printStackTrace();
        }
        return itemView;
    }

    private static String value(Map<String, Object> map, String key) {
        Object o = map.get(key);
        return o == null ? "" : StringUtil.replaceNullStr(o.toString());
    }
}
