/*
 * Binds each unit record, a map keyed by the PARAM_ names, to one row of unit_list_item: the name,
 * a decimal label and the remark as text, plus a stopped marker. Every value is read through
 * text(), so a missing key or a null value shows as an empty string instead of failing.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * Adapter for unit rows (unit list). The PARAM_ keys are the field names of a unit record, also
 * read by the unit select and product screens.
 */
public class UnitListAdapter extends ArrayAdapter<Map<String, Object>> {
    public static String PARAM_UnitId = "UnitId";
    public static String PARAM_UnitCode = "UnitCode";
    /** The unit's id as the select lists carry it. */
    public static String PARAM_UnitValue = "UnitValue";
    public static String PARAM_UnitName = "UnitName";
    /** 0 integer quantities only, 1 decimals allowed. */
    public static String PARAM_IsDecimal = "IsDecimal";
    /**
     * Ready-made decimal label. When it is present, getView shows it instead of deriving a label
     * from IsDecimal.
     */
    public static String PARAM_StrIsDecimal = "StrIsDecimal";
    public static String PARAM_UnitRemark = "UnitRemark";
    public static String PARAM_StrIsSys = "StrIsSys";
    /** 0 in use, 1 stopped. */
    public static String PARAM_IsStop = "IsStop";

    /**
     * Resource id 0 is enough because getView inflates unit_list_item itself and never uses
     * ArrayAdapter's own layout.
     */
    public UnitListAdapter(Activity activity, List<Map<String, Object>> units) {
        super(activity, 0, units);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and a row is inflated only when convertView is null.
        View v = convertView;
        if (v == null)
            v = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.unit_list_item, null);

        Map<String, Object> unit = getItem(position);
        ((TextView) v.findViewById(R.id.unit_name)).setText(text(unit, PARAM_UnitName));
        String decimal = text(unit, PARAM_StrIsDecimal);
        // The label derived from IsDecimal is only a fallback. For example, with StrIsDecimal
        // missing and IsDecimal stored as 1, the text is "1" and the allowed label is chosen; 0 or
        // a missing value picks the other label.
        if (decimal.length() == 0)
            decimal = "1".equals(text(unit, PARAM_IsDecimal)) ? "允许小数" : "不允许小数";
        ((TextView) v.findViewById(R.id.unit_decimal)).setText(decimal);
        ((TextView) v.findViewById(R.id.unit_remark)).setText(text(unit, PARAM_UnitRemark));
        ImageView stopped = (ImageView) v.findViewById(R.id.disable_img);
        // Only the text "1" shows the stopped image. Any other value, including a missing one,
        // removes it from the layout with GONE.
        stopped.setVisibility("1".equals(text(unit, PARAM_IsStop)) ? View.VISIBLE : View.GONE);
        return v;
    }

    private static String text(Map<String, Object> row, String key) {
        Object value = row.get(key);
        return value == null ? "" : StringUtil.replaceNullStr(String.valueOf(value));
    }
}
