/*
 * Binds purchase-order list rows from maps keyed by the PARAM_ constants, turning each map into
 * either a date header or an order row. getView first checks for the BusinessData.PARAM_ShowHead
 * key and, if present, returns a freshly inflated header titled with StrBuyDate. Other rows reuse
 * a recycled view through the PurchasedOrderViewHolder kept in its tag. The row's icon, text
 * colours and status label are then chosen from WriteBack, NoTurnCount, AuditState, BillState and
 * the product type from BusiUtil. Any exception during binding is printed, and the row view is
 * returned as it stands.
 */
package com.obbedor.wise.seller.buymodule.buyorder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class PurchasedOrderListDataAdapter extends ArrayAdapter<Map<String, Object>>
{
	/**
	 * Kept to resolve colour resources while binding; set once in the constructor.
	 */
	Activity activity = null;

	/**
	 * Keys looked up in each row map; other classes can use the same public names to build or read
	 * these maps.
	 */
	public static String PARAM_SOBId = "SOBId";
	public static String PARAM_BuyId = "BuyId";
	public static String PARAM_BuyNo = "BuyNo";
	public static String PARAM_BuyUserName  ="BuyUserName";
	public static String PARAM_BuyDate = "BuyDate";
	public static String PARAM_StrBuyDate = "StrBuyDate";
	public static String PARAM_BuyAmt = "BuyAmt";
	public static String PARAM_NoTurnCount = "NoTurnCount";
	public static String PARAM_BusiUserId = "BusiUserId";
	public static String PARAM_OtherFee = "OtherFee";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_AuditState = "AuditState";
	public static String PARAM_CreateUserId = "CreateUserId";
	public static String PARAM_BUSIFILEPATH = "BusiFilePath";
	public static String PARAM_StrProductName = "StrProductName";
	public static String PARAM_BillState = "BillState";
	public static String PARAM_ContactId = "ContactId";
	public static String PARAM_SupplierId = "SupplierId";
	public static String PARAM_SupplierName = "SupplierName";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_RealPayAmtStr = "RealPayAmtStr";//已付金额
	public static String PARAM_DisCountAmtStr = "DisCountAmtStr";//优惠金额
	public static String PARAM_StrStatrDate = "StrStatrDate";
	public static String PARAM_DiscountRateStr = "DiscountRateStr";//优惠率
	public static String PARAM_TotalAmt = "TotalAmt";//总金额
	public static String PARAM_BuyAmtStr = "BuyAmtStr";//总金额

	public PurchasedOrderListDataAdapter(Activity activity, List<Map<String, Object>> data)
	{
		// Resource id 0 is passed because getView inflates its own layouts and never falls back to
		// the ArrayAdapter default.
		super(activity, 0, data);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{		
		View rowView = contentView;
		
		try{
			Map<String, Object> itemData = getItem(position);			        
			
	        // Read before the header check because header rows use it as their title. It is read
	        // with toString, so a row map without StrBuyDate throws here and the catch returns the
	        // incoming view unchanged.
	        String ShowTime = itemData.get(PARAM_StrBuyDate).toString();
	        if(itemData.containsKey(BusinessData.PARAM_ShowHead)){
	        	View headerView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				TextView pv = (TextView)headerView.findViewById(R.id.Head_Name);
				pv.setText(ShowTime);
				return headerView;
	        }
	        
			PurchasedOrderViewHolder viewHolder;
			// Header views are inflated without a tag, so a recycled header (or no view at all)
			// fails this test and gets a new item layout and holder; otherwise the cached holder
			// spares the findViewById lookups.
			if(rowView == null || rowView.getTag()==null){
				rowView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.purchased_list_item, null);
				viewHolder = new PurchasedOrderViewHolder(rowView);
				rowView.setTag(viewHolder);
			}
			else{
				viewHolder = (PurchasedOrderViewHolder) rowView.getTag();
			}
			
			TextView clientName = viewHolder.clientName;
			clientName.setText(StringUtil.replaceNullStr(String.valueOf(itemData.get(PARAM_SupplierName))));
			
			TextView saleNo = viewHolder.saleNo;
			saleNo.setText(StringUtil.replaceNullStr(String.valueOf(itemData.get(PARAM_BuyNo))));
			
			String faReAmt = String.valueOf(itemData.get(PARAM_FAReceAmt));
			TextView totalAmt = viewHolder.totalAmt;
			totalAmt.setText(StringUtil.parseMoneySplitView(faReAmt,BaseActivity.MoneyDecimalDigits));
			
			TextView saleProduct = viewHolder.saleProduct;
			saleProduct.setText(String.valueOf(itemData.get(PARAM_StrProductName)));
			
			ImageView listIcon = viewHolder.listIcon;

			String writeback = String.valueOf(itemData.get(PARAM_WriteBack));
			
				
	        // The attachment marker is shown only when BusiFilePath has a non-empty value; both
	        // visibilities are set because a recycled row keeps the previous item's state.
	        if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(itemData,PARAM_BUSIFILEPATH)))
	        	viewHolder.insertImg.setVisibility(View.VISIBLE);
	        else
	        	viewHolder.insertImg.setVisibility(View.GONE);
	        int productType = BusiUtil.getProductType();
	        // The closed branch is taken when neither (WriteBack "0" with a non-zero NoTurnCount)
	        // nor (a product type other than 0 and 51) holds. For example, product type 0,
	        // WriteBack "0" and NoTurnCount "0" lands here, while NoTurnCount "3" with the same
	        // values falls through to the normal branch.
	        if(!(("0".equals(writeback) && 
					StringUtil.strToDouble(itemData.get(PARAM_NoTurnCount).toString()) != 0 )
					|| (productType != 0 && productType != 51)))
			{
				//关闭
				listIcon.setImageResource(R.drawable.close_icon);
				viewHolder.llNoReturnCount.setVisibility(View.GONE);
				listIcon.setVisibility(View.VISIBLE);
				clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));

					viewHolder.ioState.setVisibility(View.GONE);
			}
			else if(writeback.equals("1") && productType != 0 && productType != 51){
				//作废
				listIcon.setImageResource(R.drawable.disable_icon);
				// Reached only for product types other than 0 and 51, because for those two types
				// a WriteBack of "1" already fails the first test and is shown as closed.
				viewHolder.llNoReturnCount.setVisibility(View.GONE);
				listIcon.setVisibility(View.VISIBLE);
				
				clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));

					viewHolder.ioState.setVisibility(View.GONE);	
			}
			else{
				// Normal rows are product types other than 0 and 51 whose WriteBack is not "1", or
				// types 0 and 51 with WriteBack "0" and a non-zero NoTurnCount. Colours are reset
				// here because the reused view may still carry the grey of a closed or voided row.
				clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
				saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));

				// Hidden by default; only the BillState cases below show it again.
				listIcon.setVisibility(View.GONE);

				String auditState = BusiUtil.getValueFromMap(itemData, PARAM_AuditState);
				String billState = BusiUtil.getValueFromMap(itemData,PARAM_BillState);
				// An AuditState of "0" takes precedence: the unaudited label is shown and
				// BillState is not consulted, so the icon stays hidden.
				if ("0".equals(auditState)) {
					viewHolder.ioState.setVisibility(View.VISIBLE);
					viewHolder.ioState.setText("未审核");
				} else {
					viewHolder.ioState.setVisibility(View.GONE);

					// BillState "0" shows the not-bought icon with a green audited label, "1"
					// shows the bought icon, "2" shows the fully-converted icon only when the
					// product type is not 0, and any other value leaves the icon hidden.
					if("0".equals(billState)){
						listIcon.setImageResource(R.drawable.no_buy_icon);
						listIcon.setVisibility(View.VISIBLE);
						viewHolder.ioState.setVisibility(View.VISIBLE);
						viewHolder.ioState.setBackgroundResource(R.drawable.green_bg);
						viewHolder.ioState.setText("已审核");
					} else if ("1".equals(billState)) {
						listIcon.setImageResource(R.drawable.has_buy);
						listIcon.setVisibility(View.VISIBLE);
					} else if ("2".equals(billState)) {
						if(productType != 0)
						{
							listIcon.setImageResource(R.drawable.all_turn_buy);
							listIcon.setVisibility(View.VISIBLE);
						}
						else{
							listIcon.setVisibility(View.GONE);
						}
					}
					else{
						listIcon.setVisibility(View.GONE);
					}
				}

				//未 转进货数量
				TextView noReturnCount = viewHolder.noReturnCount;
				viewHolder.noReturnCountLabel.setText("未转进货数量：");
				// The pending count is formatted per unit using the row's IsDecimal flag and the
				// user's count decimal digits. The result is then parsed back, so the block
				// appears only for a positive value; a count of "0" hides it.
				String unreturncount=StringUtil.getCountByUnit(itemData.get(PARAM_NoTurnCount).toString()
						,BusiUtil.getValueFromMap(itemData,SaleModifyDataAdapter.PARAM_IsDecimal)
						, UserLoginInfo.getInstances().getCountDecimalDigits());
				noReturnCount.setText(unreturncount);

				if (StringUtil.strToDouble(unreturncount) > 0){
					viewHolder.llNoReturnCount.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.llNoReturnCount.setVisibility(View.GONE);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		// Reached for order rows and also after a caught exception, in which case the view may be
		// only partly bound or still be the incoming contentView.
		return rowView;
	}
	
	/**
	 * Caches the child views of purchased_list_item so that a recycled row is bound without new
	 * lookups; it is stored as the row's tag.
	 */
	static class PurchasedOrderViewHolder{
		View rootView;
		TextView payState;
		TextView clientName ;
		TextView saleNo ;
		ImageView insertImg;
		ImageView internetShop;
		TextView ioState ;
		TextView printState ;
		TextView totalAmt ;
		TextView saleProduct ;
		TextView productCount ;
		LinearLayout llProductCount ;
		TextView noReturnCountLabel;
		TextView noReturnCount ;
		LinearLayout llNoReturnCount ;
		ImageView selectIcon ;
		ImageView listIcon ;
		RelativeLayout listInfo ;
		
		PurchasedOrderViewHolder(View row){
			this.rootView = row;
			payState = (TextView)row.findViewById(R.id.tv_pay_state);
			clientName = (TextView)row.findViewById(R.id.clientName);
			saleNo  = (TextView)row.findViewById(R.id.saleNo);
			insertImg = (ImageView)row.findViewById(R.id.insert_img);
			internetShop = (ImageView)row.findViewById(R.id.internet_shop);
			ioState = (TextView)row.findViewById(R.id.io_state);
			printState = (TextView)row.findViewById(R.id.print_state);
			totalAmt = (TextView)row.findViewById(R.id.total_amt);
			saleProduct = (TextView)row.findViewById(R.id.saleProduct);
			productCount = (TextView)row.findViewById(R.id.tv_productCount);
			llProductCount = (LinearLayout)row.findViewById(R.id.ll_productCount);
			noReturnCountLabel =  (TextView)row.findViewById(R.id.tv_noReturnCount_tx);
			noReturnCount = (TextView)row.findViewById(R.id.tv_noReturnCount);
			llNoReturnCount = (LinearLayout)row.findViewById(R.id.ll_noReturnCount);
			selectIcon = (ImageView)row.findViewById(R.id.select_icon);
			listIcon = (ImageView)row.findViewById(R.id.list_icon);
			listInfo = (RelativeLayout)row.findViewById(R.id.list_info);
		}
	}
}
