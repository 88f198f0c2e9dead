/*
 * Shows a list of paired Bluetooth devices, one row per map holding "deviceName" and "deviceIp". A
 * check icon appears on the row whose deviceIp equals BluetoothActivity.defaultDeviceIp, and only
 * while BluetoothActivity.isSelectDevice is true, so rows depend on that shared static state. Rows
 * are inflated anew on each call. On an exception the trace is printed and the row returned may be
 * null or partly filled.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.print.BluetoothActivity;

import java.util.ArrayList;
import java.util.Map;

public class BluetoothListAdapter extends ArrayAdapter<Map<String,Object>>{

	Activity activity = null;
	/**
	 * The same list that is passed to the ArrayAdapter, so changes to it are changes to the
	 * adapter's data.
	 */
	ArrayList<Map<String,Object>> devices = null;// 已配对蓝牙设备列表
	
	public BluetoothListAdapter(Activity context,
			ArrayList<Map<String,Object>> objects) {
		super(context, 0, objects);
		activity = context;
		this.devices = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View rowView = null;
		
		try
		{
			Map<String,Object> item =getItem(position);
			
			rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.bonddevice_item, null);
			
			TextView DeviceName = (TextView)rowView.findViewById(R.id.device_name);
			ImageView selectCheck = (ImageView)rowView.findViewById(R.id.select_check_icon);
			
			String device_name = BusiUtil.getValueFromMap(item, "deviceName");
			String defaultDeviceIp = BusiUtil.getValueFromMap(item, "deviceIp");

			DeviceName.setText(device_name);
			
			// Both conditions must hold, so with isSelectDevice false no row is checked even when
			// an IP matches.
			if(BluetoothActivity.isSelectDevice &&  defaultDeviceIp.equals(BluetoothActivity.defaultDeviceIp))
			{
				selectCheck.setVisibility(View.VISIBLE);
			}
			else
			{
				selectCheck.setVisibility(View.GONE);
			}		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return rowView;
	}

	
}
