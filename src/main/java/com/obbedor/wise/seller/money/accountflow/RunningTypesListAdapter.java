/*
 * Shows a list of flow-type rows, each a map keyed by the PARAM_ constants, with only the project
 * name shown in each row. getView reuses the convertView the list passes back and inflates
 * running_types_list_item only when there is none.
 */
package com.obbedor.wise.seller.money.accountflow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

/**流水 流水类型 adapter
 */

public class RunningTypesListAdapter extends ArrayAdapter<Map<String, Object>>
{
	/**
	 * Keys of the row maps; only PARAM_ProjectName is read in this adapter.
	 */
	public static String PARAM_ProjectId = "ProjectId";
	public static String PARAM_ProjectName = "ProjectName";
	public static String PARAM_ProjectType = "ProjectType";
	public static String PARAM_StrProjectType = "StrProjectType";
	public static String PARAM_IsSys = "IsSys";
	public static String PARAM_StrIsSys = "StrIsSys";
	public static String PARAM_IsRef = "IsRef";
	public static String PARAM_ProjectRemark = "ProjectRemark";

    Activity activity = null;
	public RunningTypesListAdapter(Activity activity,
			List<Map<String, Object>> list)
	{
		super(activity, 0, list);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        View view = convertView;
        try {
            if (view == null)
                view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.running_types_list_item,null);

            // get the current map element we want to render
            Map<String, Object> item = getItem(position);
            TextView projectNameTV = (TextView)view.findViewById(R.id.projectName);
			// A missing name reaches replaceNullStr as the string "null" from String.valueOf, not
			// as a null reference.
			projectNameTV.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_ProjectName))));
        }catch(Exception e){
            // Exceptions are printed and not rethrown; the reused or newly inflated view is still
            // returned.
            e.printStackTrace();
        }
        //return the completed view to render on screen
        return view;
	}
}
