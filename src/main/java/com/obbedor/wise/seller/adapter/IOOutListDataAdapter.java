/*
 * Builds the list of outbound IO records as date headers and record rows, each from a map keyed by
 * the PARAM_ constants. A map containing BusinessData.PARAM_ShowHead gives a common_header titled
 * with IODate. Other maps fill io_out_list_item with the IO number, an optional online-shop icon,
 * the client, the IO description, and the branch and warehouse. The WriteBack flag then picks
 * between normal text_color_one styling and a greyed row with the disable_icon. Exceptions are
 * printed, and the view built so far is returned.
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

public class IOOutListDataAdapter extends ArrayAdapter<Map<String,Object>> {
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
    //for 快递
    public static String PARAM_LogisticCompany="LogisticCompany";//	物流公司
	public static String PARAM_LogisticNo="LogisticNo";//	物流单号
	public static String PARAM_Freight="Freight";//	物流费用
	public static String PARAM_AccountName="AccountName";//	结算账户
	
    /**
     * getView uses this only to look up text colours.
     */
    Activity activity = null;
	public IOOutListDataAdapter(Activity activity, List<Map<String, Object>> objects) {
		super(activity, 0, objects);

		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	View itemView = null;
    	try {
    		Map<String,Object> map = getItem(position);
    		
    		// IODate is read before the header check, so each map needs it even when it becomes a
    		// record row.
    		String headName = map.get(PARAM_IODate).toString();
    		
    		if(map.containsKey(BusinessData.PARAM_ShowHead))
    		{
    			itemView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				((TextView)itemView.findViewById(R.id.Head_Name)).setText(headName);
    		}
    		else
    		{
    			itemView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.io_out_list_item, null);

    			TextView busiNo = (TextView)itemView.findViewById(R.id.busi_no);
    			// The IONo is shown behind the outbound-number label.
    			busiNo.setText("出库单号:" + map.get(PARAM_IONo).toString());
    			 
				ImageView internetShop = (ImageView) itemView.findViewById(R.id.internet_shop);
				// The online-shop icon is made visible only for product type 51 with a non-empty
				// OnlineOrderId. It is never hidden here, and OnlineOrderId is read only once the
				// type matches.
				if (BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(map.get("OnlineOrderId").toString())) {
					internetShop.setVisibility(View.VISIBLE);
				}

				TextView clientName = (TextView) itemView.findViewById(R.id.clientName);
				// The contact block is hidden with GONE when the client name text is empty.
				if(StringUtil.isStringNotEmpty(String.valueOf(map.get(PARAM_CRName)))){
					clientName.setText(StringUtil.replaceNullStr(String.valueOf(map.get(PARAM_CRName))));
					itemView.findViewById(R.id.ll_contacts).setVisibility(View.VISIBLE);
				} else {
					itemView.findViewById(R.id.ll_contacts).setVisibility(View.GONE);
				}
				String busiType = map.get(PARAM_BusiType).toString();
				String IOType = map.get(PARAM_IOType).toString();
				String ioTypeDesc = BusiUtil.getIODesc(IOType,busiType);
				TextView busiDesc = (TextView) itemView.findViewById(R.id.busi_desc);
				// The description reads as the getIODesc text, then a colon, then BusiNo.
				busiDesc.setText(ioTypeDesc + ":" + map.get(PARAM_BusiNo).toString());

				TextView warehouseBranchName = (TextView)itemView.findViewById(R.id.warehouse_branch_name);
				warehouseBranchName.setText(BusiUtil.getNowVersionStr(map.get(PARAM_BranchName).toString(),map.get(PARAM_WarehouseName).toString()));

                ImageView statsIcon = (ImageView)itemView.findViewById(R.id.list_icon);

                // WriteBack is trimmed, and only "0" counts as not written off. Example: " 0 "
                // becomes "0", so the icon is hidden and the text stays text_color_one. Any other
                // value, including "" or "1", shows disable_icon and greys the three texts with
                // text_color_eight.
                String writeBack = map.get(PARAM_WriteBack).toString().trim();
                if("0".equals(writeBack))
                {
                	statsIcon.setVisibility(View.GONE);
                	clientName.setTextColor(activity.getResources().getColor(R.color.text_color_one));
					warehouseBranchName.setTextColor(activity.getResources().getColor(R.color.text_color_one));
					busiDesc.setTextColor(activity.getResources().getColor(R.color.text_color_one));
					
                }
                else
                {
                	statsIcon.setImageResource(R.drawable.disable_icon);
                	statsIcon.setVisibility(View.VISIBLE);
                	clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                	warehouseBranchName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                	busiDesc.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                }

    		}

    	}catch(Exception ex)
    	{
			ex.printStackTrace();
    	}
        // This is null if the exception came before inflation.
        return itemView;
	}
}
