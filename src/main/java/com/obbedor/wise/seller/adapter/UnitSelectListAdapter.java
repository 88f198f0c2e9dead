/*
 * Binds a JSON array of units to list rows that show the unit name and a check mark on the unit
 * whose value matches UnitSelectActivity.selectedUnitId. Rows flagged Hide are swapped for a
 * null_item layout instead of being removed, and so are stopped rows when showStopped is false, so
 * getCount still counts them. Drawing the checked row also writes its name into static fields of
 * UnitSelectActivity and OrderSelectUnitActivity. When the matching unit is stopped, drawing it
 * clears the selected id instead, so those screens read selection state produced while the list
 * renders.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.activity.basedata.UnitSelectActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.order.product.OrderSelectUnitActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitSelectListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	/**
	 * One holder field shared by all calls; every getView call reassigns it before use, either by
	 * inflating a new row or by reading the recycled row's tag.
	 */
	private ViewHolder holder = null;
	private JSONArray unitArray = null;
	private Context context = null;
	private boolean showStopped;

	public UnitSelectListAdapter(Context context, JSONArray unitArray, boolean showStopped) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.unitArray = unitArray;
		this.context = context;
		this.showStopped = showStopped;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view = convertView;
		// Reuses convertView only if its tag is a ViewHolder whose name view lies inside that same
		// view. A null_item placeholder tagged with another row's holder fails this test, so a
		// fresh row is inflated for it.
		if(view==null || !(view.getTag() instanceof ViewHolder) || ((ViewHolder) view.getTag()).nameView != view.findViewById(R.id.name)){
			try{
				view = inflater.inflate(R.layout.unit_select_list_item, null);
				holder =new ViewHolder();
				holder.checkIcon = (ImageView)view.findViewById(R.id.select_check_icon);
				holder.nameView = (TextView) view.findViewById(R.id.name);
				// Kept so that a recycled row tinted for a stopped unit can be set back to the
				// layout's own text colour.
				holder.defaultColor = holder.nameView.getCurrentTextColor();
				view.setTag(holder);
			}catch(Exception e){
				e.printStackTrace();
				return new View(context);
			}
		}
		else {
            holder = (ViewHolder) view.getTag();
        }
			
		try {
			JSONObject jsonObject = unitArray.getJSONObject(position);
			// Hidden rows still occupy a position, so they are drawn as an empty placeholder
			// rather than skipped.
			if(jsonObject.has("Hide")){
				view = inflater.inflate(R.layout.null_item, null);
				view.setTag(holder);
				return view;
			}
			if(!showStopped)
	            if(BusiUtil.getValue(jsonObject,"IsStop").equals("1")){
	                view = inflater.inflate(R.layout.null_item, null);
	                view.setTag(holder);
	                return view;
	            }

			String name = jsonObject.getString(UnitListAdapter.PARAM_UnitName);

			holder.nameView.setText(name);
            if(BusiUtil.getValue(jsonObject,"IsStop").equals("1")){
                holder.nameView.setTextColor(context.getResources().getColor(R.color.about_value));
            }else{
                holder.nameView.setTextColor(holder.defaultColor);
            }
 
			if(jsonObject.getString(UnitListAdapter.PARAM_UnitValue).equals(UnitSelectActivity.selectedUnitId)){
			    // A matching but stopped unit is shown unchecked and clears selectedUnitId, so
			    // rows drawn later and other callers see no selection.
			    if(BusiUtil.getValue(jsonObject,"IsStop").equals("0")){
	                holder.checkIcon.setVisibility(View.VISIBLE);
	                OrderSelectUnitActivity.unitNameForChange = name;
	                UnitSelectActivity.selectUnitName = name;
			    }else{
			        holder.checkIcon.setVisibility(View.GONE);
			        UnitSelectActivity.selectedUnitId = "";
			    }
			}else{
				holder.checkIcon.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			return new View(context);
		}
		return view;
	}

	@Override
	public Object getItem(int position) {
		try {
			return unitArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getCount() {
		return unitArray.length();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class ViewHolder{
		TextView nameView;
		ImageView checkIcon;
		int defaultColor;
	}
}
