/*
 * Renders a list of inventory-count bills, each row a map read through the PARAM_ key constants. A
 * row holding the BusinessData.PARAM_ShowHead key becomes a header showing its TakingDate value.
 * Any other row shows the bill number, a branch/warehouse line, a profit-or-loss status and an
 * icon. Its text colors depend on the status and on whether the bill was written back.
 */
package com.obbedor.wise.seller.inventory;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class InventoryCountListAdapter  extends ArrayAdapter<Map<String,Object>>{
	/**
	 * The same object as getContext(), kept typed as Activity so resource colors can be looked up.
	 */
	Activity activity = null;
	
	/**
	 * Row maps are read with these keys, so they must match the keys the list data was built with.
	 */
	public static String PARAM_SOBID = "SOBId";                               //套账主键
	public static String PARAM_TakBillId = "TakBillId";                       //盘点单主键
	public static String PARAM_TakBillNo = "TakBillNo";                       //盘点单编号
	public static String PARAM_TakStatus = "TakingStatus";                    //盘点状态
	public static String PARAM_StrTakStatus = "StrTakStatus";                 //盘点状态
	public static String PARAM_TakingDate = "TakingDate";                     //盘点日期
	public static String PARAM_ContactId = "ContactId";                       //业务经办人
	public static String PARAM_BusiUserId = "BusiUserId";                     //业务经办人
	public static String PARAM_WareHouseId = "WareHouseId";                   //仓库主键
	public static String PARAM_WarehouseName = "WarehouseName";               //仓库名称
	public static String PARAM_BillRemark = "BillRemark";                     //单据备注
	public static String PARAM_CreateUserId = "CreateUserId";                 //创建人主键
	public static String PARAM_TakRemark = "TakRemark";                       //本次盘点备注
	public static String PARAM_IsLocked = "IsLocked";                         //是否锁定
	public static String PARAM_TakCount = "TakCount";                         //次数
	public static String PARAM_OperatorName = "OperatorName";                 //操作人名称
	public static String PARAM_WarehouseIsStop = "WarehouseIsStop";           //仓库是否停用
	public static String PARAM_BranchName = "BranchName";                     //所属分店体
	public static String PARAM_WriteBack = "WriteBack";                       //单据是否作废过
	public static String PARAM_WriteBackStr = "WriteBackStr";                 //单据状态
	public static String PARAM_TakSaveCount = "TakSaveCount";                 //单据总张数
	public static String PARAM_TakRealCount = "TakRealCount";                 //单据已盘张数
	
	public static String PARAM_ProductId = "ProductId";						  //商品Id
	public static String PARAM_ProductCode = "ProductCode";                   //商品编码
	public static String PARAM_ProductName = "ProductName";                   //商品名称
	public static String PARAM_ProductNameStr = "ProductNameStr";             //商品Name字符串
	public static String PARAM_OverageCount = "OverageCount";                  //盘盈数量
	public static String PARAM_ShortageCount = "ShortageCount";               //盘亏数量
	
	public InventoryCountListAdapter(Activity context, List<Map<String, Object>> listDatas) {
		// Resource id 0 is passed because getView inflates its own layouts instead of using the
		// ArrayAdapter default.
		super(context, 0, listDatas);
		activity = context;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Any exception, such as a missing key whose null value is then converted with toString,
		// is caught and printed, and view then stays as assigned so far.
		try{
			Map<String,Object> showData = getItem(position);
			
			// Read before the header check, so header rows and bill rows both need a TakingDate
			// entry.
			String inventoryDate = showData.get(PARAM_TakingDate).toString();
			 
			// Only the key's presence decides a header row; its value is never read.
			if(showData.containsKey(BusinessData.PARAM_ShowHead)){
				LayoutInflater vi = ((Activity)getContext()).getLayoutInflater();
				view = vi.inflate(R.layout.common_header , null);
				TextView month = (TextView)view.findViewById(R.id.Head_Name);
				month.setText(inventoryDate);
			}else{
				LayoutInflater vi = ((Activity)getContext()).getLayoutInflater();
				// convertView is not used, so each call inflates a fresh row.
				view = vi.inflate(R.layout.inventory_counts_list_item , null);
	
				TextView code = (TextView)view.findViewById(R.id.code);
				code.setText(showData.get(PARAM_TakBillNo).toString());
				
				TextView warname_label = (TextView)view.findViewById(R.id.warehouse_name_label);
				TextView warname = (TextView)view.findViewById(R.id.warehouse_name);
				// The warehouse line's text comes from BusiUtil.getNowVersionStr, given the branch
				// name and the warehouse name.
				warname.setText(BusiUtil.getNowVersionStr(showData.get(PARAM_BranchName).toString(), showData.get(PARAM_WarehouseName).toString()));
				
				String takStatus = showData.get(PARAM_TakStatus).toString();
				LinearLayout inventoryStatusLL =  (LinearLayout)view.findViewById(R.id.inventory_status_info);
				TextView status_label =  (TextView)view.findViewById(R.id.inventory_status_label);
				TextView status =  (TextView)view.findViewById(R.id.inventory_status);
				ImageView listIcon = (ImageView)view.findViewById(R.id.list_icon);
				
				// Product type 2 hides the whole warehouse line; any other type shows it.
				if(2 == BusiUtil.getProductType())
					view.findViewById(R.id.warehouse_nameLL).setVisibility(View.GONE);
				else
					view.findViewById(R.id.warehouse_nameLL).setVisibility(View.VISIBLE);
				
				// Statuses "0" and "1" hide the status block, "2" and "3" show it with their
				// labels. Any other value leaves the block as inflated.
				if("0".equals(takStatus) || "1".equals(takStatus)){
					inventoryStatusLL.setVisibility(View.GONE);
				}else if("2".equals(takStatus)){//有盈亏
					inventoryStatusLL.setVisibility(View.VISIBLE);
					status.setText("有盈亏");
				}else if("3".equals(takStatus)){//无盈亏
					inventoryStatusLL.setVisibility(View.VISIBLE);
					status.setText("无盈亏");
				}
				
				// WriteBack "0" marks a normal row. Any other value shows the disabled icon and
				// draws every text in text_color_eight, whatever the status.
				String writeBack = showData.get(PARAM_WriteBack).toString();
				
				if("0".equals(writeBack)){
					// Normal rows with status "0" or "1" get the draft icon; other statuses show
					// no icon.
					if("0".equals(takStatus) || "1".equals(takStatus)){
						listIcon.setVisibility(View.VISIBLE);
						listIcon.setImageResource(R.drawable.draft);
					}else{
						listIcon.setVisibility(View.GONE);
					}
					code.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					warname_label.setTextColor(activity.getResources().getColor(R.color.text_color_one));
					warname.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					status.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					status_label.setTextColor(activity.getResources().getColor(R.color.text_color_one));
					// Status "2" is drawn in orange. Example: status "2" and WriteBack "0" give a
					// visible "有盈亏" in orange and no icon.
					if("2".equals(takStatus)){
						status.setTextColor(activity.getResources().getColor(R.color.orange));
					}else if("3".equals(takStatus)){
						status.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					}
				}else{
					listIcon.setVisibility(View.VISIBLE);
					listIcon.setImageResource(R.drawable.disable_icon);
					code.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					warname_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					warname.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					status.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					status_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
        return view;
	}
}
