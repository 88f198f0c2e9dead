/*
 * Binds each product line of a new stock-count entry into a reused or newly inflated row. The
 * PARAM_ constants name the map keys for the bill and its lines; getView reads only the product,
 * count, unit and remark keys. Counts are shown as String.valueOf of the raw map values, so a
 * missing key shows the text "null". Unit and remark go through BusiUtil.getValueFromMap instead.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class InventoryCountsNewDataAdapter extends ArrayAdapter<Map<String,Object>> {

	public static String PARAM_TakNo = "TakNo";//#盘点单号
	public static String PARAM_ContactId = "ContactId";//#交易联系人编号
	public static String PARAM_TakType = "TakType";
	public static String PARAM_TakTypeName = "TakTypeName";
	public static String PARAM_TakDate = "TakingDateTime";
	public static String PARAM_BillRemark = "BillRemark";//#盘点单备注
	public static String PARAM_LstProduct = "LstProduct";
	
	public static String PARAM_TakId = "TakId";// #盘点流水ID 
	public static String PARAM_ProductId = "ProductId";// #商品ID 
	public static String PARAM_ProductCode = "ProductCode";// #商品编号 
	public static String PARAM_ProductName = "ProductName";// #商品名称
	public static String PARAM_ProductForm = "ProductForm";// #商品规格
	public static String PARAM_TakSaveCount = "TakSaveCount";// #帐面数量
	public static String PARAM_ClassName = "ClassName";// #所属仓库
	public static String PARAM_TakingDate = "TakingDate";// #盘点时间
	public static String PARAM_ProductUnit = "ProductUnit";
	public static String PARAM_UnitName = "UnitName";// //单位
	public static String PARAM_StrPropertyValue = "StrPropertyValue";
	public static String PARAM_TakRemark = "TakRemark";
	public static String PARAM_TakRealCount = "TakRealCount";
	public static String PARAM_TakBillId = "TakBillId";
	public static String PARAM_TakCount = "TakCount";
	public static String PARAM_TakBillNo = "TakBillNo";//盘点单号
	public static String PARAM_UserDropDownList = "UserDropDownList";
	public static String PARAM_ClassDropDownList = "ClassDropDownList";
	public static String PARAM_OperatorIdName = "OperatorIdName";
	public static String PARAM_OperatorId = "OperatorId";//过账人
	public static String PARAM_CreateUserName = "CreateUserName";//创建人
	public static String PARAM_StrCreateDate = "StrCreateDate";//创建时间
	/**
	 * Kept from the constructor; getView uses getContext() instead.
	 */
	Activity activity = null;
	public InventoryCountsNewDataAdapter(Activity context,List<Map<String,Object>> jsonData)
	{
		super(context,0,jsonData);
		this.activity = context;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		// A recycled convertView is rebound rather than re-inflated, so every field below is
		// rewritten on each call; a field left unset would keep the previous row's text.
		if(convertView != null) {
			itemView = convertView;
		} else {
			try{
				itemView = ((Activity)getContext()).getLayoutInflater().inflate(
						R.layout.inventorycount_new_item, null);
			}catch(Exception e){
				// If inflation fails the method returns null to the list.
				return itemView;
			}
		}

		// An exception partway through is swallowed, and the fields not yet set keep whatever the
		// recycled view already held.
		try{
			Map<String,Object> jsonData = getItem(position);
			
			TextView productName = (TextView)itemView.findViewById(R.id.productName);
			productName.setText(String.valueOf(jsonData.get(PARAM_ProductName)));
			TextView productCode = (TextView)itemView.findViewById(R.id.productCode);
			productCode.setText(String.valueOf(jsonData.get(PARAM_ProductCode)));

			// Real count and entry count are shown as stored, with no decimal formatting.
			TextView takRealCount = (TextView)itemView.findViewById(R.id.takRealCount);
			takRealCount.setText(String.valueOf(jsonData.get(PARAM_TakRealCount)));

			TextView takSaveCount = (TextView)itemView.findViewById(R.id.takSaveCount);
			// Only an empty string becomes "0"; e.g. "" shows 0 and "12" shows 12, while a missing
			// key shows "null" because valueOf turns null into that text.
			takSaveCount.setText(""
					.equals(String.valueOf(jsonData.get(PARAM_TakSaveCount)))
					?"0"
							:String.valueOf(jsonData.get(PARAM_TakSaveCount)));

			TextView takCount = (TextView)itemView.findViewById(R.id.takCount);
			takCount.setText(String.valueOf(jsonData.get(PARAM_TakCount)));
			
			TextView unitName = (TextView)itemView.findViewById(R.id.unitName);
			// A missing unit or remark key shows as blank.
			unitName.setText(BusiUtil.getValueFromMap(jsonData, PARAM_UnitName));
			
			TextView remark = (TextView)itemView.findViewById(R.id.remark);
			remark.setText(BusiUtil.getValueFromMap(jsonData, PARAM_TakRemark));
		}catch(Exception e){
		}
		
		return itemView;
	}
}
