/*
 * Builds the sale-bill list from maps, giving either a date header row or a detail row with
 * client, bill number, amount, product summary and status marks. Each call inflates a new view,
 * and convertView is never reused. A detail row's status is decided in a fixed order. Write-back
 * state comes first, then stock-out and return state, then a failed payment status and the printed
 * flag. Last comes a closed payment status, which can override the icon and text colors set before
 * it. Any exception is printed, and whatever view has been built so far is returned.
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
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;

import java.util.List;
import java.util.Map;

public class SaleListDataAdapter extends ArrayAdapter<Map<String,Object>> {
	public static String PARAM_SaleId = "SaleId";
	public static String PARAM_ContactId = "ContactId";
	public static String PARAM_SOBId = "SOBId";
	public static String PARAM_SaleNo = "SaleNo";
	public static String PARAM_ClientId = "ClientId";
	public static String PARAM_ClientName = "ClientName";
	public static String PARAM_SaleAmt = "SaleAmt";
	public static String PARAM_StrSaleDate = "StrSaleDate";
	public static String PARAM_StrCreateDate = "StrCreateDate";
	public static String PARAM_SaleDate = "SaleDate";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_StrSaleAmt = "StrSaleAmt";
	public static String PARAM_StrDiscountRate = "StrDiscountRate";
	public static String PARAM_StrDiscountAmt = "StrDiscountAmt";
	public static String PARAM_ReceAmt = "ReceAmt";
	public static String PARAM_StrReceAmt= "StrReceAmt";
	public static String PARAM_SaleUserName = "SaleUserName";
	public static String PARAM_SaleUser = "SaleUser";
	
	public static String PARAM_StrProductName = "StrProductName";//产品名称+等多种
	
	public static String PARAM_BillState = "BillState";//状态
	public static String PARAM_UserName = "UserName";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_IOState = "IOState";//出入库
	public static final String PARAM_BILL_TYPE = "BillType";
	/** 帐号类型 */
	public static String PARAM_AccountType = "AccountType";
	/** 支付状态 */
	public static String PARAM_PayOrderStatus = "PayOrderStatus";
	/**支付方式  */
	public static String PARAM_PayType = "PayType";
	/** 付款时间 */
	public static String PARAM_PayDate = "TradeTime";
	/** 交易编号 */
	public static String PARAM_TradeNo = "TradeNo";

	public static String PARAM_ProductCount = "ProductCount";//产品件数
	/**	是否销售时启用实时出入库 */
	public static String PARAM_IsRealTimeIO= "IsRealTimeIO";
	/** 是否打印 */
	public static String PARAM_IsPrint= "IsPrint";
	/** 客户是否停用 */
	public static String PARAM_ClientIsStop= "ClientIsStop";
	/** 业务员id */
	public static String PARAM_BusiUserId= "BusiUserId";
	/** 制单人id */
	public static String PARAM_CreateUserId= "CreateUserId";
	/** 线上订单id */
	public static String PARAM_OnlineOrderId= "OnlineOrderId";
	Activity activity = null;
	/**
	 * The activity is kept so that text colors can be read from its resources.
	 */
	public SaleListDataAdapter(Activity activity,List<Map<String, Object>> objects) {
		super(activity, 0, objects);

		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		Map<String,Object> item = null;
		
		try{
			item = getItem(position);
			
			// The sale date is read before the header/detail choice, so a map without
			// PARAM_StrSaleDate throws before any inflation, and getView returns null.
			String saleDate = item.get(PARAM_StrSaleDate).toString();
			
			// Header rows are marked only by the presence of the show-head key, and its value is
			// not read; they show just the sale date.
			if(item.containsKey(BusinessData.PARAM_ShowHead))
			{
				view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				((TextView)view.findViewById(R.id.Head_Name)).setText(saleDate);
			}
			else
			{
				view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.purchased_list_item, null);
				
				TextView clientName = (TextView)view.findViewById(R.id.clientName);
				clientName.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_ClientName))));

				ImageView internetShop = (ImageView)view.findViewById(R.id.internet_shop);
				ImageView saleRetail = (ImageView)view.findViewById(R.id.sale_retail);
				// The retail mark is shown for product type 51 or 0 when BillType is "2". It is
				// only ever set visible here, never hidden.
				if( (BusiUtil.getProductType() == 51 ||BusiUtil.getProductType() == 0) && item.get("BillType").toString().equals("2"))
				{//零售标志
					saleRetail.setVisibility(View.VISIBLE);
				}

				// For product type 51, OnlineOrderId must be present, because its value is read
				// with toString; a non-empty value shows the online-shop mark.
				if(BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(item.get("OnlineOrderId").toString()))
					internetShop.setVisibility(View.VISIBLE);
				
				TextView saleNo = (TextView)view.findViewById(R.id.saleNo);
				saleNo.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_SaleNo))));
				
				// The amount shown is FAReceAmt, not SaleAmt, formatted with the app's money
				// decimal digits.
				String faReceAmt = String.valueOf(item.get(PARAM_FAReceAmt));
				TextView total_amt = (TextView)view.findViewById(R.id.total_amt);
				total_amt.setText(StringUtil.parseMoneySplitView(faReceAmt, BaseActivity.MoneyDecimalDigits));
				TextView saleProduct = (TextView)view.findViewById(R.id.saleProduct);
				saleProduct.setText(String.valueOf(item.get(PARAM_StrProductName)));

				// The product-count line depends on a static flag in SaleListActivity; the count
				// is formatted with the user's count decimal digits and wrapped as "共…件".
				if ("1".equals(SaleListActivity.showSaleCount)){
					TextView tv_productCount = (TextView)view.findViewById(R.id.tv_productCount);
					tv_productCount.setText("共"+StringUtil.formatCount(String.valueOf(item.get(PARAM_ProductCount)),UserLoginInfo.getInstances().getCountDecimalDigits())+"件");
					view.findViewById(R.id.ll_productCount).setVisibility(View.VISIBLE);
				}else {
					view.findViewById(R.id.ll_productCount).setVisibility(View.GONE);
				}
				ImageView list_icon = (ImageView)view.findViewById(R.id.list_icon);
				
				// BillState drives the return icon: "1" gives the partial-return icon, "2" the
				// full-return icon, and any other value hides the icon.
				String state = String.valueOf(item.get(PARAM_BillState));
				// 如果不是未回写的即表示已取消
				if(!"0".equals(String.valueOf(item.get(PARAM_WriteBack))))//已取消
				{
					list_icon.setImageResource(R.drawable.disable_icon);
					list_icon.setVisibility(View.VISIBLE);
					//字体置灰
					clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					total_amt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					view.findViewById(R.id.io_state).setVisibility(View.GONE);
				}
				else
				{
					clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					total_amt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
					saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));
					String ioState = "";
					if(item.containsKey(PARAM_IOState)){
						ioState = item.get(PARAM_IOState).toString();
					}

					// Stock-out labels appear only when the product type is not 2: IOState "1"
					// shows 未出库, "2" shows 部分出库 and then applies the return icon. For product type
					// 2, or any other IOState, the branch below hides the label and still applies
					// the return icon.
					if("1".equals(ioState) && (BusiUtil.getProductType() != 2)){//未出库
						view.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.io_state)).setText("未出库");
					}else if("2".equals(ioState) && (BusiUtil.getProductType() != 2)){//部分出库
						view.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.io_state)).setText("部分出库");

						if("1".equals(state))//部分退货
						{
							list_icon.setImageResource(R.drawable.has_return_icon);
							list_icon.setVisibility(View.VISIBLE);
						}
						else if("2".equals(state))//完全退货
						{
							list_icon.setImageResource(R.drawable.all_return_icon);
							list_icon.setVisibility(View.VISIBLE);
						}
						else
							list_icon.setVisibility(View.GONE);
					}else{
						view.findViewById(R.id.io_state).setVisibility(View.GONE);
						if("1".equals(state))//部分退货
						{
							list_icon.setImageResource(R.drawable.has_return_icon);
							list_icon.setVisibility(View.VISIBLE);
						}
						else if("2".equals(state))//完全退货
						{
							list_icon.setImageResource(R.drawable.all_return_icon);
							list_icon.setVisibility(View.VISIBLE);
						}
						else
							list_icon.setVisibility(View.GONE);
					}
				}
				TextView tv_pay_state = (TextView)view.findViewById(R.id.tv_pay_state);
				// A PayOrderStatus of -1 shows the pay-state label and greys the text, overriding
				// the colors chosen above, and hides any stock-out label; it leaves the icon
				// untouched.
				if(item.containsKey(PARAM_PayOrderStatus)
						&& -1==StringUtil.StringToInt(item.get(PARAM_PayOrderStatus).toString())){
					tv_pay_state.setVisibility(View.VISIBLE);
					//字体置灰
					clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					total_amt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					view.findViewById(R.id.io_state).setVisibility(View.GONE);
				}else{
					tv_pay_state.setVisibility(View.GONE);
				}

				// IsPrint is parsed as a double, so "1" and "1.0" both show 已打印; for product type
				// 2 the print label is never shown.
				if(BusiUtil.getProductType() != 2 && item.containsKey(PARAM_IsPrint)){// 是否打印
					if(StringUtil.strToDouble(item.get(PARAM_IsPrint).toString()) == 1){
						view.findViewById(R.id.print_state).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.print_state)).setText("已打印");
					}
				}

				// Runs last, so its close icon replaces any disabled or return icon. For example,
				// WriteBack "0", IOState "2", BillState "1" and a product type other than 2 first
				// give 部分出库 with the partial-return icon; a PayOrderStatus of "8" then swaps in
				// the close icon, greys the text and hides 部分出库.
				if(item.containsKey(PARAM_PayOrderStatus)
						&& (8 == StringUtil.StringToInt(item.get(PARAM_PayOrderStatus).toString())
						|| 9 == StringUtil.StringToInt(item.get(PARAM_PayOrderStatus).toString()) )
				) {
					list_icon.setImageResource(R.drawable.close_icon);
					list_icon.setVisibility(View.VISIBLE);
					//字体置灰
					clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					total_amt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					view.findViewById(R.id.io_state).setVisibility(View.GONE);
				}
			}
		}catch(Exception e){
			// Errors are only printed; the partly bound view is still returned, or null if nothing
			// was inflated yet.
			e.printStackTrace();
		}
		
		return view;
	}

}
