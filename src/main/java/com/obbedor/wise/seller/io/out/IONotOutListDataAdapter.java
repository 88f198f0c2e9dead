/*
 * Turns row maps into list views for outbound records not yet shipped. Entries marked with
 * BusinessData.PARAM_ShowHead become freshly inflated date headers. Other entries reuse
 * convertView through a ViewHolder kept in the view tag. Each bound field is explicitly shown or
 * hidden on every call, so a recycled row never keeps state from its previous item.
 */
package com.obbedor.wise.seller.io.out;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class IONotOutListDataAdapter extends ArrayAdapter<Map<String, Object>>{
	
	public static String PARAM_IOId = "IOId";
	public static String PARAM_BusiType = "BusiType";
	public static String PARAM_IONo = "IONo";
	public static String PARAM_IOType = "IOType";
	public static String PARAM_IOState = "IOState";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_BusiNo = "BusiNo";
	public static String PARAM_IODate = "IODate";
	public static String PARAM_CRName = "CRName";
	public static String PARAM_CRType = "CRType";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_HasRead = "HasRead";
	/**
	 * Read with toString when the product type is 51, so entries need this key in that mode.
	 */
	public static String PARAM_OnlineOrderId = "OnlineOrderId";
	public static String PARAM_WarehouseId = "WarehouseId";
	
	
	public IONotOutListDataAdapter(Activity activity, List<Map<String, Object>> data) {
		super(activity,0,data);
		this.activity = activity;
	}

	Activity activity = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Starts from the recycled view; header views are never tagged, which the tag test below
		// relies on.
		View view = convertView;
		ViewHolder holder = null;
		try
		{
			Map<String, Object> productInfo = (Map<String, Object>)getItem(position);
			
			String headName = productInfo.get(PARAM_IODate).toString();
			
			if(productInfo.containsKey(BusinessData.PARAM_ShowHead))
			{
				LayoutInflater li = ((Activity)this.getContext()).getLayoutInflater();
				View headView = li.inflate(R.layout.common_header,null);
				TextView tx = (TextView)headView.findViewById(R.id.Head_Name);
				tx.setText(headName);
				return headView;
			}
			else
			{
				// A recycled header view has no tag, so it is replaced by a newly inflated row
				// instead of being bound as one.
				if(view == null || view.getTag() == null){
					LayoutInflater li = ((Activity)this.getContext()).getLayoutInflater();
					view = li.inflate(R.layout.io_not_out_list_item,null);
					holder = new ViewHolder(view);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
			}
			
			TextView clientName = holder.clientNameView;

			// String.valueOf turns a missing CRName into the text "null", which counts as
			// non-empty here.
			String clientNameVaue = String.valueOf(productInfo.get(PARAM_CRName));
			if(StringUtil.isStringNotEmpty(clientNameVaue))
			{
				clientName.setText(StringUtil.replaceNullStr(clientNameVaue));
				holder.contactsLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.contactsLayout.setVisibility(View.GONE);
			}
			
			String type = productInfo.get(PARAM_BusiType).toString();
			String ioType = productInfo.get(PARAM_IOType).toString();
			TextView busiName = holder.busiDescView;
			busiName.setText(BusiUtil.getIODesc(ioType,type) + ":" + productInfo.get(PARAM_BusiNo).toString());
			
			ImageView cloudIcon = holder.internetShopView;
			// The online-order icon shows only when the product type is 51 and the OnlineOrderId
			// is non-empty; every other case hides it, which clears it on recycled rows.
			if(BusiUtil.getProductType() == 51)
			{
				if(StringUtil.isStringNotEmpty(productInfo.get(PARAM_OnlineOrderId).toString())){
					cloudIcon.setVisibility(View.VISIBLE);
				}
				else
					cloudIcon.setVisibility(View.GONE);
			}
			else
				cloudIcon.setVisibility(View.GONE);
			
			TextView storage = holder.warehouseBranchView;
			storage.setText(BusiUtil.getNowVersionStr(productInfo.get(PARAM_BranchName).toString(), productInfo.get(PARAM_WarehouseName).toString()));
			
			ImageView listIcon = holder.listIconView;
			// State "2" shows the has_io_out icon; any other state hides it.
			if("2".equals(productInfo.get(PARAM_IOState).toString()))
			{
				listIcon.setImageResource(R.drawable.has_io_out);
				listIcon.setVisibility(View.VISIBLE);
			}
			else 
				listIcon.setVisibility(View.GONE);
			
			//hasRead
			if(productInfo.containsKey(PARAM_HasRead))
			{
				// Only "true", ignoring case, hides the unread marker; rows without HasRead hide
				// it too.
				if(Boolean.parseBoolean(productInfo.get(PARAM_HasRead).toString()))
				{
					holder.notReadView.setVisibility(View.GONE);
				}
				else
				{
					holder.notReadView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				holder.notReadView.setVisibility(View.GONE);
			}
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
		
		// If an exception occurs, whatever view is held at that point, the recycled view or a
		// partly bound row, is returned.
		return view;
	}
	
	/**
	 * Caches each row's child views once per inflated row, so bindings after reuse skip
	 * findViewById.
	 */
	static class ViewHolder{
		 View rootView;
		 LinearLayout notReadView;
	     TextView busiDescView;
	     ImageView internetShopView;
	     TextView warehouseBranchView;
	     TextView clientNameView;
	     LinearLayout contactsLayout;
	     ImageView selectView;
	     ImageView listIconView;
	     RelativeLayout listInfoLayout;
	    
	     ViewHolder(View view)
	     {
	    	 rootView = view;
	    	 notReadView = (LinearLayout)rootView.findViewById(R.id.not_read);
	    	 busiDescView = (TextView)rootView.findViewById(R.id.busi_desc);
	    	 internetShopView = (ImageView)rootView.findViewById(R.id.internet_shop);
	    	 warehouseBranchView = (TextView)rootView.findViewById(R.id.warehouse_branch_name);
	    	 clientNameView = (TextView)rootView.findViewById(R.id.clientName);
	    	 contactsLayout = (LinearLayout)rootView.findViewById(R.id.ll_contacts);
	    	 selectView = (ImageView)rootView.findViewById(R.id.select);
	    	 listIconView = (ImageView)rootView.findViewById(R.id.list_icon);
	    	 listInfoLayout = (RelativeLayout)rootView.findViewById(R.id.list_info);
	     }
	}
}
