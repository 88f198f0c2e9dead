/*
 * Builds the list of outbound IO records that are awaiting processing, as date headers and record
 * rows built from maps keyed by the PARAM_ constants. Maps that carry BusinessData.PARAM_ShowHead
 * render as common_header titled with IODate. The rest fill io_not_out_list_item, which has one
 * addition over the inbound list: an online-shop icon. The state icon uses has_io_out, and the
 * unread dot follows HasRead. Exceptions are printed, and the partly built view is returned.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class IONotOutListDataAdapter extends ArrayAdapter<Map<String,Object>> {
	public static String PARAM_IOId = "IOId";//id
    public static String PARAM_IONo = "IONo";//单号
    public static String PARAM_IOState = "IOState";//单状态
    public static String PARAM_IODate = "IODate";//时间
    public static String PARAM_BusiNo = "BusiNo";//单号
    public static String PARAM_CRName = "CRName";//客户
    public static String PARAM_CRType = "CRType";//客户类型
    public static String PARAM_WarehouseName = "WarehouseName";//仓库
    public static String PARAM_BranchName = "BranchName";//分店
    public static String PARAM_BusiType = "BusiType";//业务类型
    public static String PARAM_WriteBack = "WriteBack";//	是否已核销（0 否 1是）
    public static String PARAM_IOType = "IOType";//出入库类型
    public static String PARAM_HasRead = "HasRead";//是否已读
    Activity activity = null;
	public IONotOutListDataAdapter(Activity activity, List<Map<String, Object>> objects) {
		super(activity, 0, objects);

		this.activity = activity;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	View itemView = null;
    	try {
    		Map<String,Object> map = getItem(position);

    		// Every map, header or not, must carry IODate, because it is read before the header
    		// check.
    		String headName = map.get(PARAM_IODate).toString();

    		if(map.containsKey(BusinessData.PARAM_ShowHead))
    		{
    			itemView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				((TextView)itemView.findViewById(R.id.Head_Name)).setText(headName);
    		}
    		else
    		{
    			itemView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.io_not_out_list_item, null);

    			// The contacts block stays visible only for a non-empty client name.
    			TextView clientName = (TextView) itemView.findViewById(R.id.clientName);
				if(StringUtil.isStringNotEmpty(String.valueOf(map.get(PARAM_CRName)))){
					clientName.setText(StringUtil.replaceNullStr(String.valueOf(map.get(PARAM_CRName))));
					itemView.findViewById(R.id.ll_contacts).setVisibility(View.VISIBLE);
				} else {
					itemView.findViewById(R.id.ll_contacts).setVisibility(View.GONE);
				}
				String busiType = map.get(PARAM_BusiType).toString();
				String IOType = map.get(PARAM_IOType).toString();
				// The description is the getIODesc text, then a colon, then BusiNo.
				String ioTypeDesc = BusiUtil.getIODesc(IOType, busiType);
				TextView busiDesc = (TextView) itemView.findViewById(R.id.busi_desc);
				busiDesc.setText(ioTypeDesc + ":" + map.get(PARAM_BusiNo).toString());
				
				ImageView internetShop = (ImageView) itemView.findViewById(R.id.internet_shop);
				// The online-shop icon is shown only when the product type is 51 and OnlineOrderId
				// is non-empty, and this code never hides it, so otherwise it keeps its layout
				// visibility. Because && short-circuits, OnlineOrderId is read only when the type
				// matches, and in that case it must be present.
				if (BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(map.get("OnlineOrderId").toString())) {
					internetShop.setVisibility(View.VISIBLE);
				}
				
				TextView warehouseBranchName = (TextView)itemView.findViewById(R.id.warehouse_branch_name);
				warehouseBranchName.setText(BusiUtil.getNowVersionStr(map.get(PARAM_BranchName).toString(),map.get(PARAM_WarehouseName).toString()));

                ImageView statsIcon = (ImageView)itemView.findViewById(R.id.list_icon);
                // Only IOState "2" shows the state icon.
                if("2".equals(map.get(PARAM_IOState).toString()))
				{
					statsIcon.setImageResource(R.drawable.has_io_out);
                    statsIcon.setVisibility(View.VISIBLE);
				}
                else{
                    statsIcon.setVisibility(View.GONE);
				}

				if(map.containsKey(PARAM_HasRead))
				{
					// Anything other than a case-insensitive "true", such as "1", leaves the
					// unread dot visible.
					boolean hasRead = Boolean.parseBoolean(map.get(PARAM_HasRead).toString());
					if(hasRead)
						itemView.findViewById(R.id.not_read).setVisibility(View.GONE);
					else
						itemView.findViewById(R.id.not_read).setVisibility(View.VISIBLE);
				}
				else
					itemView.findViewById(R.id.not_read).setVisibility(View.GONE);
    		}

    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
        // This is null if the failure came before inflation.
        return itemView;
	}
}
