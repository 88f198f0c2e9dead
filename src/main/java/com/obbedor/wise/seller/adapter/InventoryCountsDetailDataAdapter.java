/*
 * Renders each stock-take line of a count detail list as a freshly inflated row, reading all
 * values from the row's map by the PARAM_ keys. The constructor fixes the count mode and builds an
 * image loader whose flag follows BaseActivity.isHidePicture. getView then builds the product
 * title, loads the photo, and derives a gain/loss status from the overage and shortage amounts. It
 * then picks which counts to show from the mode. Every step runs inside one catch-all block, so a
 * missing key stops binding partway and the row is returned as filled so far.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class InventoryCountsDetailDataAdapter extends ArrayAdapter<Map<String,Object>>{
	public static String PARAM_TakId = "TakId";// #盘点流水ID 
	public static String PARAM_ProductId = "ProductId";// #商品ID 
	public static String PARAM_ProductCode = "ProductCode";// #商品编号 
	public static String PARAM_ProductName = "ProductName";// #商品名称
	public static String PARAM_ProductForm = "ProductForm";// #商品规格
	public static String PARAM_TakSaveCount = "TakSaveCount";// #帐面数量
	public static String PARAM_TakCount = "TakCount";// #账单录入数
	public static String PARAM_UnitName = "UnitName";// //单位
	public static String PARAM_TakRealCount = "TakRealCount";
	public static String PARAM_SNManage = "SNManage";//序列号管理，是否启用序列号管理 0未启用 1启用,
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_Overage = "Overage";
	public static String PARAM_Shortage = "Shortage";
	public static String PARAM_PropertyList = "PropertyList";
	public static String PARAM_SNCount = "SNCount";
	public static String PARAM_FitCount = "FitCount";
	public static String PARAM_IsDecimal = "IsDecimal";
	Activity activity = null;
	AsyncImageLoader imageLoader = null;
	/**
	 * Chosen at construction and never changed: 1 shows book and real counts with the status, 2
	 * shows only the overage, and any other value shows only the shortage.
	 */
	private int countMode;
	public InventoryCountsDetailDataAdapter(Activity context,List<Map<String,Object>> jsonData,int countMode)
	{
		super(context,0,jsonData);
		this.activity = context;
		this.countMode = countMode;
		if(BaseActivity.isHidePicture)
			imageLoader = new AsyncImageLoader(context,true);
		else
			imageLoader = new AsyncImageLoader(context,false);
	}
	
	/**
	 * convertView is ignored, so each call inflates a new row; if inflation itself throws, the
	 * method returns null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		
		try{
			itemView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.inventory_count_detail_list_item, null);
			
			Map<String,Object> jsonData = getItem(position);
			//商品名称
			TextView productName = (TextView)itemView.findViewById(R.id.product_name);
			productName.setText(StringUtil.replaceNullStr(jsonData.get(PARAM_ProductName).toString()));

			String productForm = jsonData.get(PARAM_ProductForm).toString();
			String propertyStr = BusiUtil.getValueFromMap(jsonData, PARAM_PropertyList);
			propertyStr = BusiUtil.formatPropertyList(propertyStr);

			if(BusiUtil.getProductType() == 2) propertyStr = "";
			// Overwrites the plain name set above with name/form/property, leaving out each empty
			// part; e.g. name "Cup", form "500ml" and no properties give "Cup/500ml". Properties
			// are cleared first when the product type is 2.
			productName.setText(StringUtil.replaceNullStr(jsonData.get(PARAM_ProductName).toString())+
					(StringUtil.isStringEmpty(productForm)?"":("/"+productForm)) +
					(StringUtil.isStringEmpty(propertyStr)?"":("/"+propertyStr)));

			TextView status = (TextView)itemView.findViewById(R.id.status);
			TextView status_label = (TextView)itemView.findViewById(R.id.status_label);

			ImageView productImageView = (ImageView)itemView.findViewById(R.id.product_image);
			String productImg = jsonData.get("ProductImg").toString();
			// Without a URL no load is started and the layout's own image stays; since rows are
			// never reused, an earlier product's photo cannot linger here.
			if(StringUtil.isStringNotEmpty(productImg)){
				imageLoader.loadDrawableByPicasso(productImageView, productImg,R.drawable.no_photo);
			}

			String isDecimal = jsonData.get(PARAM_IsDecimal).toString();
			// Amounts are formatted by the unit's decimal flag and the user's count digits, then
			// parsed back with strToDouble for the comparisons below.
			String Overage = StringUtil.getCountByUnit(jsonData.get(PARAM_Overage).toString(),isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			String Shortage = StringUtil.getCountByUnit(jsonData.get(PARAM_Shortage).toString(),isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			//盘亏/盘盈/无盈亏
			if(StringUtil.strToDouble(Overage) == 0 && StringUtil.strToDouble(Shortage) == 0){
				status.setText("无盈亏");
				status.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_eight));
			}else{
				if(StringUtil.strToDouble(Overage) > 0 && StringUtil.strToDouble(Shortage) > 0){
					status.setText("有盈亏");
					status.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_six));
				}else{
					if(StringUtil.strToDouble(Overage) > 0){
						status.setText("盘盈");
						status.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.text_color_seven));
					}else{
						status.setText("盘亏");
						status.setTextColor(BaseActivity.baseAct.getResources().getColor(R.color.red));
					}
				}
			}

			//帐面数量/实盘数量
			TextView count_label1 = (TextView)itemView.findViewById(R.id.count_label1);
			TextView count_label2 = (TextView)itemView.findViewById(R.id.count_label2);
			TextView TakSaveCount = (TextView)itemView.findViewById(R.id.Overage_Count);
			TextView TakCount = (TextView)itemView.findViewById(R.id.Shortage_Count);

			String unitName = jsonData.get(PARAM_UnitName).toString();
			String TakSaveCountS = StringUtil.getCountByUnit(jsonData.get(PARAM_TakSaveCount).toString(),isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			String TakRealCount = StringUtil.getCountByUnit(jsonData.get(PARAM_TakRealCount).toString(),isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
			// Mode 1 is the only one that shows the second count row and the status views; the
			// other modes reuse the first count field for a single amount.
			if(1==countMode){
				count_label1.setText("账面数量：");
				count_label2.setText("实际数量：");
				TakSaveCount.setText(TakSaveCountS+unitName);
				TakCount.setText(TakRealCount+unitName);
				itemView.findViewById(R.id.count_two).setVisibility(View.VISIBLE);
				status.setVisibility(View.VISIBLE);
				status_label.setVisibility(View.VISIBLE);
			}else if(2==countMode) {
				count_label1.setText("盘盈数量：");
				TakSaveCount.setText(Overage+unitName);
				itemView.findViewById(R.id.count_two).setVisibility(View.GONE);
				status.setVisibility(View.GONE);
				status_label.setVisibility(View.GONE);
			}else{
				count_label1.setText("盘亏数量：");
				TakSaveCount.setText(Shortage+unitName);
				itemView.findViewById(R.id.count_two).setVisibility(View.GONE);
				status.setVisibility(View.GONE);
				status_label.setVisibility(View.GONE);
			}
			int SNManage = StringUtil.StringToInt(jsonData.get(PARAM_SNManage).toString());
			ImageView sn_icon = (ImageView)itemView.findViewById(R.id.sn_icon);
			// The serial-number icon needs both the global SN switch and a non-zero SNManage
			// value.
			if(BaseActivity.isOpenSn && SNManage != 0){
				sn_icon.setVisibility(View.VISIBLE);
			} else {
				sn_icon.setVisibility(View.GONE);
			}
			
		}catch(Exception e){
		}
		return itemView;
	}
}
