/*
 * Turns row maps into list views for a batch outbound screen. Entries that carry
 * BusinessData.PARAM_ShowHead become date header rows. Every other entry becomes a selectable row
 * with client, business, warehouse and unread details. Selection is tracked per list position in
 * isSelect, and mirrored in static state on BatchIOOutActivity (selectedDataList, the count label,
 * the select-all button, selectCount, productHasMoreUnit), which toggleSelect updates on each tap.
 * Each getView call inflates a fresh view, because convertView is ignored.
 */
package com.obbedor.wise.seller.io.out;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchIOOutListAdapter extends ArrayAdapter<Map<String, Object>>{
	
	/**
	 * Map keys each row must supply; getView calls toString on most of them, so a missing key
	 * throws and is caught, giving an unbound view.
	 */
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
	
	
	public BatchIOOutListAdapter(Activity activity, List<Map<String, Object>> data) {
		super(activity,0,data);
		this.activity = activity;
	}
	
	/**
	 * Keyed by list position, not by IOId; getView sets an entry to true when BatchIOOutActivity
	 * already holds the row's IOId, and toggleSelect flips it on each tap.
	 */
	public Map<Integer, Boolean> isSelect = new HashMap<Integer, Boolean>();
	
	Activity activity = null;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		try
		{
			Map<String, Object> productInfo = (Map<String, Object>)getItem(position);
			
			// Read before the header test, so every entry, header or not, needs an IODate value.
			String headName = productInfo.get(PARAM_IODate).toString();
			
			// Header rows return early and get no click handling.
			if(productInfo.containsKey(BusinessData.PARAM_ShowHead))
			{
				LayoutInflater li = ((Activity)this.getContext()).getLayoutInflater();
				view = li.inflate(R.layout.common_header,null);
				TextView tx = (TextView)view.findViewById(R.id.Head_Name);
				tx.setText(headName);
				return view;
			}
			LayoutInflater li = ((Activity)this.getContext()).getLayoutInflater();
			view = li.inflate(R.layout.io_not_out_list_item,null);
			
			TextView clientName = (TextView)view.findViewById(R.id.clientName);
			
			final ImageView select = (ImageView) view.findViewById(R.id.select);
			//默认设置为未选中
			select.setImageResource(R.drawable.class_uncheck);

			// String.valueOf turns a missing CRName into the text "null", which passes the
			// non-empty test; replaceNullStr then handles the display.
			String clientNameVaue = String.valueOf(productInfo.get(PARAM_CRName));
			if(StringUtil.isStringNotEmpty(clientNameVaue))
			{
				clientName.setText(StringUtil.replaceNullStr(clientNameVaue));
				view.findViewById(R.id.ll_contacts).setVisibility(View.VISIBLE);
			}
			else
			{
				view.findViewById(R.id.ll_contacts).setVisibility(View.GONE);
			}
			
			String type = productInfo.get(PARAM_BusiType).toString();
			String ioType = productInfo.get(PARAM_IOType).toString();
			TextView busiName = (TextView)view.findViewById(R.id.busi_desc);
			busiName.setText(BusiUtil.getIODesc(ioType,type) + ":" + productInfo.get(PARAM_BusiNo).toString());
			
			TextView storage = (TextView)view.findViewById(R.id.warehouse_branch_name);
			storage.setText(BusiUtil.getNowVersionStr(productInfo.get(PARAM_BranchName).toString(), productInfo.get(PARAM_WarehouseName).toString()));
			
			//hasRead
			if(productInfo.containsKey(PARAM_HasRead))
			{
				// Boolean.parseBoolean gives true only for "true", ignoring case; any other value
				// shows the unread marker.
				if(Boolean.parseBoolean(productInfo.get(PARAM_HasRead).toString()))
				{
					view.findViewById(R.id.not_read).setVisibility(View.GONE);
				}
				else
				{
					view.findViewById(R.id.not_read).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				view.findViewById(R.id.not_read).setVisibility(View.GONE);
			}
			
			//判断当前行是否已被选中
			if (productInfo != null) {
				String id = productInfo.get(PARAM_IOId).toString();
				// Restores the checked state from BatchIOOutActivity, so a row that scrolls back
				// into view still shows as selected and the next tap deselects it.
				if (null != BatchIOOutActivity.isProductChecked(id)) {
					isSelect.put(position, true);
					select.setImageResource(R.drawable.class_check);
				}
			}
			
			RelativeLayout listInfo = (RelativeLayout)view.findViewById(R.id.list_info);
			
			final Map<String, Object> productInfoOld = productInfo;
			listInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleSelect(position, select, productInfoOld, v);
					
				}
			});
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
		
		return view;
	}
	
	/**
	 * A tap deselects the row when isSelect holds true for its position; otherwise it tries to
	 * select it, subject to the 50-entry cap.
	 */
	private void toggleSelect(int position, ImageView select, Map<String, Object> productInfo, View view) {
		if (isSelect.containsKey(position) && isSelect.get(position)) {
			// 取消选择,即移除数据
			isSelect.put(position, false);
			select.setImageResource(R.drawable.class_uncheck);
			if (productInfo != null) {
				BatchIOOutActivity.removePerProductFor(productInfo.get(PARAM_IOId).toString());
				// The count label and selectCount come from selectedDataList's size after removal;
				// once it reaches 0, select-all is turned off and its button text is reset.
				int size = BatchIOOutActivity.selectedDataList == null ? 0 : BatchIOOutActivity.selectedDataList.size();
				BatchIOOutActivity.allCount.setText("共" + size + "件");
				// 如果size==0全选勾选去掉，全选改为"全选"
				if (size == 0) {
					BatchIOOutActivity.isAllSelect = false;
					BatchIOOutActivity.selectAllBtn.setText("全选");
				}
				BatchIOOutActivity.selectCount = size;
			}
			// Also drops any multi-unit record kept under this row's IOId.
			BatchIOOutActivity.productHasMoreUnit.remove(productInfo.get(PARAM_IOId).toString());
		}else {
			// 添加数据，选择中
			if(BatchIOOutActivity.selectedDataList.size()>=50)
			{
				AndroidUtil.showToastMessage(activity, "批量出库最多支持50条数据", 0);
				return;
			}
			
			if (productInfo != null) {
				// 提交单次的数据
				BatchIOOutActivity.productId = productInfo.get(PARAM_IOId).toString();
				BatchIOOutActivity.submitDataPerProduct(position, productInfo);
				
				int size = BatchIOOutActivity.selectedDataList == null ? 0 : BatchIOOutActivity.selectedDataList.size();
				BatchIOOutActivity.allCount.setText("共" + size + "件");
				BatchIOOutActivity.selectCount = size;
			}
			// The check icon and isSelect are set only after submitDataPerProduct returns, so a
			// throw in it leaves the row unchecked.
			select.setImageResource(R.drawable.class_check);
			isSelect.put(position, true);
		}
	}
}
