/*
 * Shows the serial numbers of a counted item as expandable rows whose remark opens on tap, with
 * one row open at a time. Each position's view is built once, wrapped in an item view and stored
 * in the inherited subViewList. Later calls return that stored view, so binding and the click
 * handler are set only on first display. getCount reads mItems, the list also passed to the
 * superclass.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class InventoryCountsDetailSNListAdapter extends BaseContainsSubViewListAdapter<Map<String,Object>>{
	public static String PARAM_SerialNo = "SerialNo";
	public static String PARAM_SerialRemark = "SerialRemark";
	
	private LayoutInflater m_Inflater=null;
	List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	public InventoryCountsDetailSNListAdapter(Activity context, List<Map<String, Object>> items) {
		super(context, 0 , items);
		mItems = items;
		m_Inflater		= LayoutInflater.from(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		// A stored row is returned as is; positions beyond the list or with a null slot get built.
		if(position < subViewList.size() && subViewList.get(position) != null){
			view = subViewList.get(position).getView();
		} else{
			view = m_Inflater.inflate(R.layout.inventory_counts_detail_sn_list_item, null);
			final BaseContainsSubViewListAdapterItemView subView = new BaseContainsSubViewListAdapterItemView();
			subView.setView(view);
			// If storing the row fails the error is swallowed and the new view is still returned.
			try{
				keepRowAt(subViewList, position, subView);
			}catch(Exception e){
			}
			
			Map<String,Object> listItem = mItems.get(position);
			
			TextView tvSn = (TextView)view.findViewById(R.id.sn);
			TextView tvRemark = (TextView)view.findViewById(R.id.remark);
			final ImageView imgArrow = (ImageView)view.findViewById(R.id.arrow);
			
			tvSn.setText(listItem.get(PARAM_SerialNo).toString());
			tvRemark.setText(StringUtil.replaceNullStr(listItem.get(PARAM_SerialRemark).toString()));
			
			LinearLayout listMain = (LinearLayout)view.findViewById(R.id.list_main);
			final LinearLayout remarkGroup = (LinearLayout)view.findViewById(R.id.remark_group);
			listMain.setOnClickListener(new View.OnClickListener(){

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// Collapses every other stored row first, resetting its arrow and hiding its
					// remark, so opening one row closes the rest; slots still null are skipped.
					for(BaseContainsSubViewListAdapterItemView subitem : subViewList){
						if(subitem != null && subitem != subView){
							ImageView imgArrow = (ImageView)subitem.getView().findViewById(R.id.arrow); 
							imgArrow.setImageResource(R.drawable.arrow_down);
							subitem.getView().findViewById(R.id.remark_group).setVisibility(View.GONE);
							subitem.setVisibility(View.GONE);
						}
					}
					
					// The item view's visibility records whether this row is open: open rows close
					// with a down arrow, closed ones open with an up arrow.
					if(subView.getVisibility() == View.VISIBLE){
						remarkGroup.setVisibility(View.GONE);
						imgArrow.setImageResource(R.drawable.arrow_down);
						subView.setVisibility(View.GONE);
					}else{
						remarkGroup.setVisibility(View.VISIBLE);
						subView.setVisibility(View.VISIBLE);
						imgArrow.setImageResource(R.drawable.arrow_up);
					}
					
				}
				
			});
			
		}
		return view;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

}
