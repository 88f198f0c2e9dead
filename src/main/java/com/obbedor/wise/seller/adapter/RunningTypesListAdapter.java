/*
 * Lists cash-flow project entries, showing only each map's ProjectName. Unlike the other list
 * adapters, it reuses convertView when one is supplied, since every row shares one layout. A
 * failed inflation is printed and returns null at once.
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
 * 现金流水项目列表
 */
public class RunningTypesListAdapter extends
        ArrayAdapter<Map<String, Object>> {
    /**
     * Map keys for a project record; only ProjectName is read by getView.
     */
    public static String PARAM_ProjectId = "ProjectId";
    public static String PARAM_ProjectName = "ProjectName";
    public static String PARAM_ProjectType = "ProjectType";
    public static String PARAM_StrProjectType = "StrProjectType";
    public static String PARAM_IsSys = "IsSys";
    public static String PARAM_StrIsSys = "StrIsSys";
    public static String PARAM_ProjectRemark = "ProjectRemark";
    public static String PARAM_IsRef = "IsRef";


    Activity activity = null;

    public RunningTypesListAdapter(Activity activity,
                                   List<Map<String, Object>> list) {
        super(activity, 0, list);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Reuse is possible because every row uses the single running_types_list_item layout and
        // only its text changes per position.
        if(convertView != null){
            view = convertView;
        }else{
            try {
                view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.running_types_list_item, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Returning here, with view still null, keeps the binding below from running
                // against a view that was never created.
                return view;
            }
        }

        try {
            Map<String, Object> strMap = getItem(position);
            TextView description = (TextView) view.findViewById(R.id.projectName);
            // String.valueOf turns a missing ProjectName into the text null before replaceNullStr
            // receives it.
            description.setText(StringUtil.replaceNullStr(String.valueOf(strMap.get(PARAM_ProjectName))));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

}
