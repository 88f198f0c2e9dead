/*
 * Turns each branch map in the list into a branch_list_item row: name, contact, phone and related
 * warehouses as text, plus a disabled icon and greyed text for stopped branches. The PARAM_
 * constants are the map keys shared with BranchListActivity, which registers the same names and
 * reads BranchId and IsSys from the same maps.
 */
package com.obbedor.wise.seller.warehouse.branch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.basedata.R;

import java.util.List;
import java.util.Map;

public class BranchListAdapter extends ArrayAdapter<Map<String, Object>>{

	/**
	 * Map keys for one branch row; getView reads values with get() and turns them into text by
	 * appending "".
	 */
	public static String PARAM_BranchAddress="BranchAddress";
	
	public static String PARAM_BranchCode="BranchCode";
	
	public static String PARAM_BranchEmail="BranchEmail";
	
	public static String PARAM_BranchId="BranchId";
	
	public static String PARAM_BranchLink="BranchLink";
	
	public static String PARAM_BranchName="BranchName";
	
	public static String PARAM_BranchRemark="BranchRemark";
	
	public static String PARAM_BranchTel="BranchTel";
	
	public static String PARAM_BranchType="BranchType";
	
	public static String PARAM_BranchZip="BranchZip";
	
	public static String PARAM_CreateDate="CreateDate";
	
	public static String PARAM_CreateUserId="CreateUserId";
	
	public static String PARAM_IsDel="IsDel";
	
	public static String PARAM_IsStop="IsStop";

	public static String PARAM_IsSys="IsSys";
	
	public static String PARAM_ParentBranch="ParentBranch";
	
	public static String PARAM_WarehouseList="WarehouseList";
	Activity activity = null;
	public BranchListAdapter(Activity context,
			List<Map<String, Object>> objects) {
		// Resource id 0 is passed because getView inflates its own layout, so the base class never
		// builds views from a resource.
		super(context, 0, objects);
		activity = context;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

        try { 
        	// Rows are recycled, so both branches of the IsStop check below reset the icon and
        	// every colour; otherwise a stopped row's grey text would carry over into an active
        	// row.
        	view = convertView;
        	
        	if (view == null) {
        		// The cast holds because the constructor accepts only an Activity as context.
        		view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.branch_list_item, null);
        	}
        	
    		Map<String,Object> item = getItem(position);
    		 
    		((TextView)(view.findViewById(R.id.branch_name))).setText(item.get(PARAM_BranchName)+"");
    		
    		// Appending "" turns a null value into the text "null"; these fields pass through
    		// StringUtil.replaceNullStr, but the name above does not.
    		TextView link =((TextView)(view.findViewById(R.id.branch_link)));
    		
    		link.setText(StringUtil.replaceNullStr(item.get(PARAM_BranchLink)+""));
	    			
    		TextView branchTel = (((TextView)(view.findViewById(R.id.branch_tel))));
    		branchTel.setText(StringUtil.replaceNullStr(item.get(PARAM_BranchTel)+""));
    		
    		TextView relatedWarehouse =(((TextView)(view.findViewById(R.id.related_warehouse_name))));
    		
    		relatedWarehouse.setText(StringUtil.replaceNullStr(item.get(PARAM_WarehouseList)+""));
    		
    		//如果是停用的话

			if(Integer.parseInt(item.get(PARAM_IsStop)+"") != 0){
				((ImageView)(view.findViewById(R.id.disable_img))).setVisibility(View.VISIBLE);
				((ImageView)(view.findViewById(R.id.disable_img))).setImageResource(R.drawable.disabled_icon);
				
				// A non-zero IsStop, e.g. "1", marks a stopped branch, so the icon is shown and
				// values and labels turn grey. A value that does not parse as an integer throws,
				// and the catch leaves the colours the recycled row already had. Colours come from
				// the static BaseActivity.baseAct, not from this adapter's context.
				link.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
				branchTel.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
				relatedWarehouse.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
				((TextView)view.findViewById(R.id.label1)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
				((TextView)view.findViewById(R.id.label2)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
			
			}else{
				((ImageView)(view.findViewById(R.id.disable_img))).setVisibility(View.GONE);
				
				// Active branch: the icon is hidden, values use text_color_two and labels use
				// text_color_one.
				link.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
				branchTel.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
				relatedWarehouse.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
				((TextView)view.findViewById(R.id.label1)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_one));
				((TextView)view.findViewById(R.id.label2)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_one));
			}
		} catch (Exception e) {
			// Any binding error is only printed; the row is still returned, bound as far as it
			// got.
			e.printStackTrace();
		}
		return view;
	}

}
