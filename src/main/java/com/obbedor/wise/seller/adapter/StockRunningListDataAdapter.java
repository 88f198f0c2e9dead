/*
 * Builds each row of a stock movement list from a list of string-keyed maps. A map holding
 * BusinessData.PARAM_ShowHead becomes a date header. Any other map becomes a detail row whose
 * title, number, count label and visibility are chosen first by BillType, then by BuinessType, and
 * finally by whether an out count is present. Counts pass through StringUtil.getCountByUnit with
 * StockRunningListActivity.IsDecimal and the login's decimal digits. Static flags in BaseActivity
 * and BusiUtil switch parts of the row on or off, and WriteBack picks normal or gray styling last.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.stock.StockRunningListActivity;

import java.util.List;
import java.util.Map;

public class StockRunningListDataAdapter extends ArrayAdapter<Map<String, Object>>{
	
	/**
	 * Map keys read from each row. They are public static and not final, so reassigning one
	 * changes which entry every adapter instance reads.
	 */
	public static String PARAM_BuinessName = "BuinessName";
	public static String PARAM_BusiId = "BuinessId";
	public static String PARAM_BuinessDate = "BuinessDate";
	public static String PARAM_BuinessCode = "BuinessCode";
	public static String PARAM_CRName = "CRName";
	public static String PARAM_BuinessOutCount = "BuinessOutCount";
	public static String PARAM_BuinessInCount = "BuinessInCount";
	public static String PARAM_BuinessType = "BuinessType";
	public static String PARAM_OrderStockCount = "OrderStockCount";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_IONO = "IONO";
	public static String PARAM_BillType = "BillType";//单据类型
	public static String PARAM_UnitName = "UnitName";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_CreateUserId = "CreateUserId";
	public static String PARAM_IOId = "IOId";
	/**
	 * Held for resource lookups when coloring text; inflation goes through getContext(), which is
	 * the same Activity passed to the constructor.
	 */
	Activity activity = null;
	public StockRunningListDataAdapter(Activity contex, List<Map<String, Object>> objects) {
		// Resource id 0 is passed because getView is overridden and inflates its own layouts, so
		// ArrayAdapter's default view creation is not used.
		super(contex, 0, objects);
		this.activity = contex;
	}
	
	/**
	 * Inflates a fresh row on every call without using convertView. Any exception is printed and
	 * the view built so far is returned, which is null if the failure came before inflation, for
	 * example a missing BuinessDate whose null value throws on toString.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//从布局文件或取View
		View view = null;

		try {
			Map<String, Object> map = getItem(position);
			// BuinessDate is read for every row, detail rows included, so each map must carry it
			// even though only headers display it.
			String busiDate = map.get(PARAM_BuinessDate).toString();
			if(map.containsKey(BusinessData.PARAM_ShowHead)){
				view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				TextView head_name = view.findViewById(R.id.Head_Name);
				head_name.setText(busiDate);
			}else{ 
				view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.stock_running_list_item, null);
				TextView busi_name = view.findViewById(R.id.busi_name);
				TextView name = view.findViewById(R.id.name);
				TextView io_state = view.findViewById(R.id.io_state);
				TextView relate_busi = view.findViewById(R.id.relate_busi);
				TextView count = view.findViewById(R.id.count);
				ImageView list_icon = view.findViewById(R.id.list_icon);
				TextView busi_no = view.findViewById(R.id.busi_no);
				boolean isIn = true;
				String _BuinessName = BusiUtil.getValueFromMap(map, PARAM_BuinessName);
				String _BuinessCode = BusiUtil.getValueFromMap(map, PARAM_BuinessCode);
				String _CRName = BusiUtil.getValueFromMap(map, PARAM_CRName);
				String unitName = BusiUtil.getValueFromMap(map, PARAM_UnitName);
				String buinessType = BusiUtil.getValueFromMap(map,PARAM_BuinessType);
				String billType = BusiUtil.getValueFromMap(map, PARAM_BillType);
				// The unknown label replaces name and code only when name, code and the BuinessId
				// entry are all empty; a single non-empty value keeps all of them as they are.
				if (StringUtil.isStringEmpty(_CRName) && StringUtil.isStringEmpty(_BuinessCode) && StringUtil.isStringEmpty(BusiUtil.getValueFromMap(map, "BuinessId"))) {
					_CRName = "未知";
					_BuinessCode = "未知";
				}
				String countStr;
				// A non-empty out count wins: {BuinessOutCount:"5"} gives countStr "5" and isIn
				// false, while {BuinessOutCount:"", BuinessInCount:"3"} gives "3" and isIn true.
				// If the in branch runs without a BuinessInCount key, toString on null throws into
				// the catch.
				if(map.containsKey(PARAM_BuinessOutCount) && StringUtil.isStringNotEmpty(map.get(PARAM_BuinessOutCount).toString())){
					countStr = map.get(PARAM_BuinessOutCount).toString();
					isIn = false;
				}else{
					countStr = map.get(PARAM_BuinessInCount).toString();
					isIn = true;
				}

				countStr = StringUtil.getCountByUnit(countStr,
						StockRunningListActivity.IsDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());

				//分店名称和仓库名称
				TextView branch_warehouse_name = view.findViewById(R.id.branch_warehouse_name);
				// Product types 2 and 51 hide the branch/warehouse line; every other type shows
				// text built from both names.
				if(2 !=BusiUtil.getProductType() && 51!=BusiUtil.getProductType()){
					String warehouseName = BusiUtil.getValueFromMap(map,PARAM_WarehouseName);
					String branchName = BusiUtil.getValueFromMap(map, PARAM_BranchName);
					branch_warehouse_name.setText(BusiUtil.getNowVersionStr(branchName,warehouseName));
				}else{
					view.findViewById(R.id.branch_warehouse_name).setVisibility(View.GONE);
				}
				String IONO = BusiUtil.getValueFromMap(map,PARAM_IONO);
				//判断状态
				if("1".equals(billType) && BaseActivity.IsOpenIO == 1){
					busi_name.setText("入库单:");
					busi_no.setText(IONO);
					relate_busi.setText("关联业务/单号:"+_BuinessName+"/"+_BuinessCode);
					io_state.setVisibility(View.GONE);
					count.setText("入库量："+countStr+unitName);
				}else if("2".equals(billType) && BaseActivity.IsOpenIO == 1){
					busi_name.setText("出库单:");
					busi_no.setText(IONO);
					relate_busi.setText("关联业务/单号:"+_BuinessName+"/"+_BuinessCode);
					io_state.setVisibility(View.GONE);
					count.setText("出库量："+countStr+unitName);
				}else if("3".equals(billType)){
							busi_name.setText(_BuinessName + ":");
							busi_no.setText(_BuinessCode);
							relate_busi.setVisibility(View.GONE);
							io_state.setVisibility(View.VISIBLE);
							io_state.setText(IONO);
							count.setText("入库量："+countStr+unitName);
							io_state.setText("待入库");
				}else if("4".equals(billType)){
					busi_name.setText(_BuinessName + ":");
					busi_no.setText(_BuinessCode);
					relate_busi.setVisibility(View.GONE);
					io_state.setVisibility(View.VISIBLE);
					io_state.setText(IONO);
					count.setText("出库量："+countStr+unitName);
					io_state.setText("待出库");
				}else if("31".equals(buinessType)){
					busi_name.setText(_BuinessName + ":");
					busi_no.setText(_BuinessCode);
					relate_busi.setVisibility(View.GONE);
					String orderStockCount = StringUtil.getCountByUnit(map.get(PARAM_OrderStockCount).toString(),
							StockRunningListActivity.IsDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
					count.setText("锁库量："+orderStockCount+unitName);
					io_state.setVisibility(View.GONE);
				}else if("44".equals(buinessType)){
					if(StringUtil.isStringEmpty(_BuinessCode)){
						busi_name.setText(_BuinessName);
					}else{
						busi_name.setText(_BuinessName + ":");
					}
					relate_busi.setVisibility(View.GONE);
					io_state.setVisibility(View.GONE);
					String buinessInCount = map.get(PARAM_BuinessInCount).toString();
					String buinessOutCount = map.get(PARAM_BuinessOutCount).toString();
					buinessInCount = StringUtil.getCountByUnit(buinessInCount,
							StockRunningListActivity.IsDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
					buinessOutCount = StringUtil.getCountByUnit(buinessOutCount,
							StockRunningListActivity.IsDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
					count.setText("出库量："+buinessOutCount+unitName + "     "+"入库量："+buinessInCount+unitName);
				} else {
					// The colon after the name appears only when there is a code to follow it.
					if(StringUtil.isStringEmpty(_BuinessCode)){
						busi_name.setText(_BuinessName);
					}else{
						busi_name.setText(_BuinessName + ":");
					}
					busi_no.setText(_BuinessCode);
					relate_busi.setVisibility(View.GONE);
					io_state.setVisibility(View.GONE);
					// isIn, set by the count selection above, decides which label precedes
					// countStr.
					if(isIn){
						count.setText("入库量："+countStr+unitName);
					}else{
						count.setText("出库量："+countStr+unitName);
					}
				}

				// For product type 51 the counterpart line appears only when a name exists. Other
				// types always show it, even when the name after the label is empty.
				if(51 == BusiUtil.getProductType()){
					if(StringUtil.isStringNotEmpty(_CRName)){
						name.setText("往来单位："+_CRName);
						name.setVisibility(View.VISIBLE);
					}else{
						name.setVisibility(View.GONE);
					}
				}else{
					name.setText("往来单位："+_CRName);
					name.setVisibility(View.VISIBLE);
				}
				ImageView arrow = view.findViewById(R.id.arrow);
				// Rows whose BuinessType is in this list show a navigation arrow; all others hide
				// it.
				if("1".equals(buinessType)||"2".equals(buinessType)
					||"3".equals(buinessType)||"4".equals(buinessType)
					||"14".equals(buinessType)||"15".equals(buinessType)
					||"16".equals(buinessType)||"17".equals(buinessType)
					||"20".equals(buinessType)||"5".equals(buinessType)
					||"7".equals(buinessType) || "31".equals(buinessType)||
						"44".equals(buinessType)){
					arrow.setVisibility(View.VISIBLE);
				}else{
					arrow.setVisibility(View.GONE);
				}


				String writeBack = BusiUtil.getValueFromMap(map,PARAM_WriteBack);
				// WriteBack "0" gets the normal palette. Any other value, empty included, grays
				// every text, shows the disable icon and hides io_state, even when a BillType
				// branch made it visible.
				if("0".equals(writeBack)){
					//正常显示
					busi_name.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					busi_no.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					name.setTextColor(activity.getResources().getColor(R.color.text_color_three));
					io_state.setTextColor(activity.getResources().getColor(R.color.white));
					relate_busi.setTextColor(activity.getResources().getColor(R.color.text_color_three));
					branch_warehouse_name.setTextColor(activity.getResources().getColor(R.color.text_color_three));
					count.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				}else{
					//反写
					//设置成灰色
					list_icon.setImageResource(R.drawable.disable_icon);
					list_icon.setVisibility(View.VISIBLE);
					busi_name.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					busi_no.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					name.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					io_state.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					relate_busi.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					branch_warehouse_name.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					count.setTextColor(activity.getResources().getColor(R.color.text_color_eight));

					io_state.setVisibility(View.GONE);
				}

			}

		}catch (Exception ee){
			ee.printStackTrace();
		}
		return view;
	}
}
