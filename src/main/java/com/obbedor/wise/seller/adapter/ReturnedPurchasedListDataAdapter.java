/*
 * Renders purchase-return rows grouped under date headers. A map carrying the
 * BusinessData.PARAM_ShowHead key becomes a header showing its raw ReturnDate. Any other map shows
 * the supplier, return number, FAReceAmt amount and returned product names. getView inflates a new
 * view on each call rather than reusing convertView. Returns whose WriteBack is not "0" are greyed
 * out with a disable icon and no stock label; the rest get normal colors and a stock-out label
 * driven by IOState.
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
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class ReturnedPurchasedListDataAdapter extends ArrayAdapter<Map<String, Object>> {
	public static String PARAM_ReturnNo = "ReturnNo";		//退货单号
	public static String PARAM_ReturnId = "ReturnId";		//退货单据ID
	public static String PARAM_SupplierName = "SupplierName";		//供应商名称
	public static String PARAM_SaleAmtStr = "SaleAmtStr";		//商品总金额
	public static String PARAM_DisCountAmtStr = "DisCountAmtStr";		//优惠金额
	public static String PARAM_RealReceAmtStr = "RealReceAmtStr";		//实收金额
	public static String PARAM_SaleRemark = "SaleRemark";		//备注
	public static String PARAM_WriteBack = "WriteBack";			//反写标记
	public static String PARAM_StrStatrDate = "StrStatrDate";	//签发日期
	public static String PARAM_CreateUserName = "CreateUserName";	//签发人	
	public static String PARAM_BuyNo = "BuyNo";					//进货单据ID
	public static String PARAM_BuyUserName = "BuyUserName";		//进货经手人
	public static String PARAM_SupplierId = "SupplierId";		//供应商ID
	public static String PARAM_BuyUser = "BuyUser";				//进货经手人ID
	/**
	 * The constant's name and its key differ: OtherAmt looks up the "OtherFee" entry.
	 */
	public static String PARAM_OtherAmt = "OtherFee";			//其他费用
	public static String PARAM_ReceAmt = "ReceAmt";				//应收总金额
	public static String PARAM_SaleAmt = "SaleAmt";				//退货总金额
	public static String PARAM_ReturnDate = "ReturnDate";		//退货日期
	//反欠款金额
	public static String PARAM_FAReceAmt = "FAReceAmt";
	//进货退货明细
	public static String PARAM_BuyReturnDetails = "BuyReturnDetails";
	public static String PARAM_RealReceAmt = "RealReceAmt";		//实付金额
	public static String PARAM_StrProductName = "StrProductName";		//退货商品名称
	public static String PARAM_AccountId = "AccountId";			//账户Id
	public static String PARAM_IOState = "IOState";//库存状态
	
	/**
	 * Used for color lookups; the layout inflater is taken from getContext(), which is this same
	 * activity.
	 */
	Activity activity = null;

	public ReturnedPurchasedListDataAdapter(Activity activity,
			List<Map<String, Object>> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		try {
			Map<String, Object> curMap = getItem(position);
			// The header shows ReturnDate exactly as stored, without the date formatting the
			// receipt adapters apply.
			String curDate = StringUtil.replaceNullStr(String.valueOf(curMap.get(PARAM_ReturnDate)));
			if (curMap.containsKey(BusinessData.PARAM_ShowHead)) {
				ret = ((Activity) getContext()).getLayoutInflater().inflate(
						R.layout.common_header, null);
				TextView head = (TextView) ret.findViewById(R.id.Head_Name);
				head.setText(curDate);
			} else {
				ret = ((Activity) getContext()).getLayoutInflater().inflate(
						R.layout.purchased_return_list_item, null);
				// 供应商名称
				TextView clientName = (TextView) ret.findViewById(R.id.clientName);
				clientName.setText(StringUtil.replaceNullStr(String.valueOf(curMap
						.get(PARAM_SupplierName) )));
				// 退货单号
				TextView saleNo = (TextView) ret.findViewById(R.id.saleNo);
				saleNo.setText(StringUtil.replaceNullStr(String.valueOf(curMap
						.get(PARAM_ReturnNo) )));

				// 反欠款金额
				String realRece = String.valueOf(curMap.get(PARAM_FAReceAmt));
				// FAReceAmt passes through String.valueOf, so a missing entry reaches the
				// formatter as the text "null".
				TextView realAmt = (TextView) ret.findViewById(R.id.total_amt);
				realAmt.setText(StringUtil.parseMoneySplitView(realRece,BaseActivity.MoneyDecimalDigits));
				
				//退货商品名称
				TextView saleProduct = (TextView) ret.findViewById(R.id.saleProduct);
				saleProduct.setText(StringUtil.replaceNullStr(String.valueOf(curMap.get(PARAM_StrProductName))));
				
				ImageView list_icon = (ImageView)ret.findViewById(R.id.list_icon);
				// String.valueOf turns a missing WriteBack into "null", which is not "0", so such
				// rows are also drawn as written back. Only a value that prints as exactly "0",
				// such as the string "0" or Integer 0, gives the normal style.
				if (!"0".equals(String.valueOf(curMap.get(PARAM_WriteBack)))) {
					list_icon.setImageResource(R.drawable.disable_icon);
					list_icon.setVisibility(View.VISIBLE);
					clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					realAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					// Hidden here because only rows whose WriteBack is "0" show a stock-out state.
					ret.findViewById(R.id.io_state).setVisibility(View.GONE);
				}else{
					// The normal branch sets each color and hides the icon explicitly instead of
					// relying on layout defaults, so each row's look is decided by this code
					// alone.
					list_icon.setVisibility(View.GONE);
					clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					realAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
					saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));
					
					// IOState "1" shows the not-yet-out-of-stock label, and "2" shows the
					// partly-out-of-stock label. Any other value or a missing key hides it.
					String ioStateStr = "";
					// Checking containsKey first keeps ioStateStr empty when the key is missing,
					// which falls through to the hidden branch. A present null value becomes
					// "null" and also hides the label.
					if(curMap.containsKey(PARAM_IOState)){
						ioStateStr = String.valueOf(curMap.get(PARAM_IOState));
					}
					if("1".equals(ioStateStr)){
						ret.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
						((TextView)ret.findViewById(R.id.io_state)).setText("未出库");
					}else if("2".equals(ioStateStr)){
						ret.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
						((TextView)ret.findViewById(R.id.io_state)).setText("部分出库");
					}else{
						ret.findViewById(R.id.io_state).setVisibility(View.GONE);
					}
					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
}
