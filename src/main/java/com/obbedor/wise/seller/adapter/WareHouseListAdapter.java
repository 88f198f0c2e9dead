/*
 * Turns each map in the list into either a branch header row or a warehouse row. A warehouse row
 * shows the short name, contact and phone, a stopped marker and a default marker. getView inflates
 * a new layout on every call. It checks whether the map has a header key, and for warehouse rows
 * it reads IsStop and DefaultOption to choose colors and icons. The static keys name the map
 * entries, and getView reads only some of them.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class WareHouseListAdapter extends ArrayAdapter<Map<String, Object>>
{

	public WareHouseListAdapter(Activity activity, List<Map<String, Object>> items) 
	{
		super(activity, 0, items);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new view is inflated each time. Any exception is printed,
		// and the method returns the row as far as it was bound. That is null if the failure
		// happens before inflation.
		View view_entity = null;
		try
		{
			Map<String, Object> common = getItem(position);
			// The branch name is read before the row kind is checked, so every map, warehouse rows
			// included, must carry BranchName. Only header rows display it.
			String value = common.get(PARAM_BranchName).toString();

			// Only the presence of the ShowHead key decides that this is a header; its value is
			// not read.
			if(common.containsKey(BusinessData.PARAM_ShowHead))
			 {
				 view_entity = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.common_has_default_header, null);
				 TextView title = (TextView)view_entity.findViewById(R.id.Head_Name);
				 title.setText(value);
				 return view_entity;
			 }
			
			view_entity = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.warehouse_list_item, null);
			
			// DefaultOption must be present, because it is converted with toString. Only the exact
			// string "1" marks the warehouse as the default.
			String is_def = common.get(PARAM_DefaultOption).toString();
			
			
			TextView warehouseShortName = (TextView)view_entity.findViewById(R.id.warehouseShortName);
			// Concatenation turns a missing value into the text "null". The short name, link and tel
			// all pass through replaceNullStr.
			warehouseShortName.setText(StringUtil.replaceNullStr(""+common.get(PARAM_WarehouseSimpleName)));

			TextView warehouseLink= (TextView)view_entity.findViewById(R.id.warehouseLink);
			warehouseLink.setText(StringUtil.replaceNullStr(""+common.get(PARAM_WarehouseLink))); 
			
			TextView warehouseTel= (TextView)view_entity.findViewById(R.id.warehouseTel);
			warehouseTel.setText(StringUtil.replaceNullStr(""+common.get(PARAM_WarehouseTel))); 
			
			
			// IsStop is parsed as an integer from its string form. Any nonzero value, such as 1 or
			// -1, marks the warehouse as stopped, and 0 marks it as active. A value that does not
			// parse throws, so the catch returns this row with only its texts set.
			if(Integer.parseInt(""+common.get(PARAM_IsStop))!= 0 )
			{
				((ImageView)view_entity.findViewById(R.id.disable_img)).setVisibility(View.VISIBLE);
				((ImageView)view_entity.findViewById(R.id.disable_img)).setImageResource(R.drawable.disabled_icon);
				// Colors come from BaseActivity.baseAct's resources, not from the adapter's
				// context. A stopped row shows every value and both labels in text_color_eight.
				warehouseShortName.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
				warehouseLink.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));				
				warehouseTel.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
				
				((TextView) view_entity.findViewById(R.id.label_link)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
				((TextView) view_entity.findViewById(R.id.label_tel)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
			}else{
				((ImageView)view_entity.findViewById(R.id.disable_img)).setVisibility(View.GONE);
				// An active row hides the stopped icon, uses text_color_two for values and
				// text_color_one for the labels. Each branch sets every color, so a row's look
				// depends only on its own IsStop value.
				warehouseShortName.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
				warehouseTel.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
				warehouseLink.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_two));
				
				((TextView) view_entity.findViewById(R.id.label_link)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_one));
				((TextView) view_entity.findViewById(R.id.label_tel)).setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_one));
			}
			
			// A non-default row uses INVISIBLE rather than GONE, so the marker's space is kept and
			// the other views do not move.
			if( "1".equals(is_def) ){
				((ImageView)view_entity.findViewById(R.id.default_img)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)view_entity.findViewById(R.id.default_img)).setVisibility(View.INVISIBLE);
			}
			
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return view_entity;
	}
	

	 Activity activity = null;
	 List<Map<String, Object>> items = null;
	 
	 /**
	  * Keys for the fields of a warehouse row map. getView reads BranchName, WarehouseSimpleName,
	  * WarehouseLink, WarehouseTel, IsStop and DefaultOption.
	  */
	 public static String PARAM_WarehouseId="WarehouseId";
	 public static String PARAM_WarehouseCode="WarehouseCode";
	 public static String PARAM_WarehouseName="WarehouseName";
	 public static String PARAM_WarehouseSimpleName="WarehouseSimpleName";
	 public static String PARAM_WarehouseTel="WarehouseTel";
	 public static String PARAM_WarehouseLink="WarehouseLink";
	 public static String PARAM_WarehouseEmail="WarehouseEmail";
	 public static String PARAM_WarehouseAddress="WarehouseAddress";
	 public static String PARAM_WarehouseZipCode="WarehouseZipCode";
	 public static String PARAM_WarehousePY="WarehousePY";
	 public static String PARAM_WarehouseRemark="WarehouseRemark";
	 public static String PARAM_IsStop="IsStop";
	 public static String PARAM_CreateDate="CreateDate";
	 public static String PARAM_IsSys="IsSys";
	 public static String PARAM_ShowOrder="ShowOrder";
	 public static String PARAM_BranchId="BranchId";
	 public static String PARAM_BranchName="BranchName";
	 public static String PARAM_DefaultOption = "DefaultOption";
}
