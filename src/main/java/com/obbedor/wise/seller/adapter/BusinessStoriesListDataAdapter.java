/*
 * Shows a news list in which each row is a map with a title, a publication date and a read flag,
 * reusing convertView when the list passes one in. An unread item, IsReaded "0", shows the new
 * marker; any other value hides it.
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

public class BusinessStoriesListDataAdapter extends ArrayAdapter<Map<String,Object>>{

	public static String PARAM_Title = "Title";
	public static String PARAM_PubDate = "PubDate";
	public static String PARAM_NewsId = "NewsId";
	public static String PARAM_IsReaded = "IsReaded";
	Activity activity = null;
	public BusinessStoriesListDataAdapter(Activity context,
			List<Map<String, Object>> objects) {
		super(context, 0, objects);
		activity = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A reused row keeps its old view state, so every field, the new marker included, is set
		// again on each call.
		if(convertView == null)
		{
			convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.news_list_item, null);
		}
		
		 Map<String,Object> item = getItem(position);
		
		TextView txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
		// The + "" turns a null value into the text "null" before replaceNullStr gets it.
		txtTitle.setText(StringUtil.replaceNullStr(item.get(PARAM_Title)+""));
		
		TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
		txtDate.setText(StringUtil.replaceNullStr(item.get(PARAM_PubDate)+""));

		// Unlike the title and date, IsReaded is read with toString(), so a missing key throws a
		// NullPointerException, and this method has no catch.
		String isRead = item.get(PARAM_IsReaded).toString().trim();
		
		if("0".equals(isRead))
			convertView.findViewById(R.id.btnIsNew).setVisibility(View.VISIBLE);
		else
			convertView.findViewById(R.id.btnIsNew).setVisibility(View.GONE);
	
		return convertView;
	}
}
