/*
 * Builds the rows of a list of online sales for batch handling, where each item is a map. An item
 * holding the show-head key becomes a date header row. Any other item becomes a sale row showing
 * client, product names and the formatted receivable amount. Tapping a sale row toggles its
 * selection in this adapter's per-position map and its check icon, and updates static state on
 * BatchOnlineOutActivity: the selected list, the count text, the select-all flag and the
 * multi-unit map. Rows already selected in the activity are shown checked when built.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchOnlineOutListAdapter extends ArrayAdapter<Map<String,Object>> {

	/**
	 * Selection state keyed by list position; a missing key counts as not selected.
	 */
	public Map<Integer,Boolean> isSelect = new HashMap<Integer,Boolean>();

	Activity activity = null;
	public BatchOnlineOutListAdapter(Activity context ,List<Map<String,Object>> data) {
		super(context,0,data);
		activity = context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		View headView = null;
		Map<String,Object> data = null ;
		String headName = "";
		try{
			data = getItem(position);
			
			// Every item, header or sale, must carry SaleDate; otherwise toString throws and the
			// catch below returns the still-null view.
			headName = data.get("SaleDate").toString();
			// Header items are marked by the presence of the key, whatever its value.
			if(data.containsKey(BusinessData.PARAM_ShowHead)){
				LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
				headView = inflater.inflate(R.layout.common_header,null);
			}else{
				LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
				view = inflater.inflate(R.layout.saleonline_batch_out_list_item, null);
			}
		}catch(Exception e){
			e.printStackTrace();
			return view;
		}
		
		if(headView != null){
			try{
				TextView tvHeadName= (TextView)headView.findViewById(R.id.Head_Name);
				tvHeadName.setText(headName);		
				
				return headView; 
			}catch(Exception e){
				e.printStackTrace();
			}
			return headView;
		}
		
		final Map<String,Object> saleInfo = data;
		        			        			
		try{
			TextView tvClientName = (TextView)view.findViewById(R.id.tv_client_name);
			tvClientName.setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(saleInfo,"ClientName")));
			
			TextView productNameList = (TextView)view.findViewById(R.id.tv_product_name_list);
			productNameList.setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(saleInfo,"ProductNameStr")));
			 
			TextView tv_sale_amt = (TextView)view.findViewById(R.id.tv_sale_amt);
			String saleAmt = saleInfo.get("FAReceAmt").toString();
			tv_sale_amt.setText(StringUtil.parseMoneyView(saleAmt, BaseActivity.MoneyDecimalDigits));
			
		
			
			final ImageView checkIcon = (ImageView)view.findViewById(R.id.select);
			// Selection lives in the activity, so a rebuilt row is checked again from there; when
			// it is not found, neither the icon nor the map entry is reset here.
			if(saleInfo != null && BatchOnlineOutActivity.isProductChecked(saleInfo.get("SaleId").toString())!=null){//已经选中
				isSelect.put(position, true);
        		checkIcon.setImageResource(R.drawable.class_check);
        	}
        	
			RelativeLayout infoLayout = (RelativeLayout)view.findViewById(R.id.list_info);
			
			// The listener captures position, saleInfo and checkIcon of this particular row.
			infoLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// containsKey is checked first so that get never unboxes a null Boolean.
					if(isSelect.containsKey(position) && isSelect.get(position)){//已经选中
						isSelect.put(position, false);
						checkIcon.setImageResource(R.drawable.class_uncheck);
						if(saleInfo != null){

							BatchOnlineOutActivity.removePerProductFor(saleInfo.get("SaleId").toString());
							int totalCount = BatchOnlineOutActivity.selectedDataList==null?0: BatchOnlineOutActivity.selectedDataList.size();
							//显示总共选中的条数
							BatchOnlineOutActivity.allCount.setText("共"+totalCount+"件");
							// Only the deselect path clears select-all, once the count falls to
							// zero.
							if(totalCount == 0){  //全选按钮处理
								BatchOnlineOutActivity.isAllSelect = false;
								BatchOnlineOutActivity.selectAllBtn.setText("全选");
							}
							// selectCount mirrors the selected list size after each change.
							BatchOnlineOutActivity.selectCount = totalCount;
							
						}
						//当前是否是允许多单位的订单
						BatchOnlineOutActivity.productHasMoreUnit.remove(saleInfo.get("SaleId").toString());
						
					}else{
						// The cap is checked before anything changes: with 49 selected a tap adds
						// the 50th, and the next tap only shows the toast.
						if(BatchOnlineOutActivity.selectedDataList.size()>=50){
							AndroidUtil.showToastMessage(activity,"批量操作最多支持50条数据",Toast.LENGTH_SHORT);
							return ;
						}
						
						if(saleInfo != null){
							// The activity's saleId is set before the row is submitted, and the
							// count is read again afterwards.
							BatchOnlineOutActivity.saleId = saleInfo.get("SaleId").toString();
							BatchOnlineOutActivity.submitDataPerProduct(position,saleInfo);
							int totalCount = BatchOnlineOutActivity.selectedDataList==null? 0: BatchOnlineOutActivity.selectedDataList.size();
							BatchOnlineOutActivity.allCount.setText("共"+totalCount+"件");
							BatchOnlineOutActivity.selectCount = totalCount;
							
						}
						
						checkIcon.setImageResource(R.drawable.class_check);
						// The map and icon are updated even when saleInfo is null.
						isSelect.put(position, true);
						
						
					}
				}});
			
			
			
			
		}catch(Exception e){
			e.printStackTrace();
		}	
		
		return view;
	}
	

	
}
