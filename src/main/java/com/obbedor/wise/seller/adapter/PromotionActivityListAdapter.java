/*
 * Renders each promotion-activity map as a list row with its name, number and a start~end period.
 * Rows whose ActivityState is "0" show a disabled marker and have all three texts dimmed.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PromotionActivityListAdapter extends ArrayAdapter<Map<String, Object>> {
	Activity activity = null;
	
	public static String PARAM_PromotionName = "ActivityName"; //活动名称
	public static String PARAM_PromotionNumber = "ActivityNo"; //活动编号
	public static String PARAM_StartDate = "StartDate"; //开始日期
	public static String PARAM_EndDate = "EndDate"; //结束日期
	public static String PARAM_IsStop = "ActivityState"; //状态(0-禁用；1-启用)
	public static String PARAM_ActivityId = "ActivityId";
	
	
	public PromotionActivityListAdapter(Activity activity, List<Map<String, Object>> list,int layoutId) {
		super(activity, 0, list);
		this.activity = activity;
	}
	
	@Override
	public View getView(int position,  View convertView, ViewGroup parent) {
		final Map<String, Object> item = this.getItem(position);
		// A new row view is inflated on every call, and convertView is not reused.
		View view =  ((Activity)getContext()).getLayoutInflater().inflate(R.layout.promotion_activity_list_item,null);
		
		TextView txt_promotion_name = (TextView) view.findViewById(R.id.promotion_name);
		TextView txt_promotion_number = (TextView) view.findViewById(R.id.promotion_number);
		TextView txt_promotion_peroid = (TextView) view.findViewById(R.id.promotion_peroid);
		
		txt_promotion_name.setText(item.get(PARAM_PromotionName).toString());
		txt_promotion_number.setText(item.get(PARAM_PromotionNumber).toString());
		
		// Both dates are parsed and then formatted back with the same pattern. Because parse reads
		// only a leading match, any time text after the date part is dropped from the period
		// shown.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	    Date start = null;
	    Date end = null;
	    try {
	    	start = format.parse(item.get(PARAM_StartDate).toString());
	    	end = format.parse(item.get(PARAM_EndDate).toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    
		txt_promotion_peroid.setText(format.format(start)+"~"+format.format(end));
		
		// An ActivityState of "0" marks a stopped promotion. For any other value, the default
		// colours and the marker's layout visibility are kept.
		if(item.get(PARAM_IsStop).toString().equals("0")){
			((ImageView)view.findViewById(R.id.disable_img)).setVisibility(View.VISIBLE);
			
			txt_promotion_name.setTextColor(activity.getResources().getColor(R.color.detail_line));
			txt_promotion_number.setTextColor(activity.getResources().getColor(R.color.detail_line));
			txt_promotion_peroid.setTextColor(activity.getResources().getColor(R.color.detail_line));
		}
		
		return view;
	}
}
