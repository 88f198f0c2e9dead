/*
 * Turns a list of returned-sale records, each a map keyed by strings, into list rows. For each
 * position, getView returns one of two kinds of row. A map that holds the
 * BusinessData.PARAM_ShowHead key gets a date header row. Any other map gets an item row, reused
 * when the recycled view already carries a ViewHolder tag and freshly inflated otherwise. The item
 * row is filled with client, return number, amount and product text, and its icons and labels are
 * shown or hidden from the map values and from global settings in BusiUtil and BaseActivity. Any
 * exception while binding is printed, and whatever view is held at that point is returned.
 */
package com.obbedor.wise.seller.salemodule.salereturn;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class ReturnedSaleListDataAdapter extends ArrayAdapter<Map<String, Object>> {
	/**
	 * Keys for reading a record map; the field name and the key text can differ, e.g.
	 * PARAM_BusiType reads "BillType" and PARAM_OtherAmt reads "OtherFee".
	 */
	public static String PARAM_AccountId = "AccountId";
	public static String PARAM_BusiType = "BillType";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_ClientId = "ClientId";
	public static String PARAM_ClientName = "ClientName";
	public static String PARAM_BUSIUSERID = "BusiUserId";
	public static String PARAM_BUSIFILEPATH = "BusiFilePath";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_CREATEUSERID = "CreateUserId";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_OtherAmt = "OtherFee";
	public static String PARAM_PayAmt = "PayAmt";
	public static String PARAM_PayAmtStr = "PayAmtStr";
	public static String PARAM_RealPayAmt = "RealPayAmt";
	public static String PARAM_RealPayAmtStr = "RealPayAmtStr";
	public static String PARAM_RealReceAmt = "RealReceAmt";
	public static String PARAM_ReturnDate = "ReturnDate";
	public static String PARAM_ReturnId = "ReturnId";
	public static String PARAM_ReturnNo = "ReturnNo";
	public static String PARAM_SaleNo = "SaleNo";
	public static String PARAM_SaleRemark = "SaleRemark";
	public static String PARAM_SaleReturnDetails = "SaleReturnDetails";
	public static String PARAM_SaleUser = "SaleUser";
	public static String PARAM_SaleUserName = "SaleUserName";
	public static String PARAM_StrProductName = "StrProductName";
	public static String PARAM_StrReturnDate = "StrReturnDate";
	public static String PARAM_StrStatrDate = "StrStatrDate";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_IOState = "IOState";
	public static String PARAM_OnlineOrderId = "OnlineOrderId";
	
	/**
	 * Set by the constructor and used only to fetch the color resources applied in getView.
	 */
	Activity activity = null;
	/**
	 * Holds the child views looked up once per inflated item row; it is stored as the row's tag so
	 * a recycled row skips the findViewById calls.
	 */
	static class ViewHolder{
		View rootView;
		//订单状态
		TextView ioStateView;
		ImageView listIcon;
		ImageView insertImgView;
		//线上单标识
		ImageView internetShopIcon;
		//客户
		TextView clientNameView;
		//单号
		TextView saleNoView;
		//金额
		TextView totalAmtView;
		//内容
		TextView saleProductView;
		RelativeLayout listInfoLayout;

		TextView printStateView;
		ViewHolder(View rootView){
			this.rootView = rootView;
			clientNameView = (TextView)rootView.findViewById(R.id.clientName);
			saleNoView = (TextView)rootView.findViewById(R.id.saleNo);
			insertImgView = (ImageView)rootView.findViewById(R.id.insert_img);
			internetShopIcon = (ImageView)rootView.findViewById(R.id.internet_shop);
			ioStateView = (TextView)rootView.findViewById(R.id.io_state);
			totalAmtView = (TextView)rootView.findViewById(R.id.total_amt);
			saleProductView = (TextView)rootView.findViewById(R.id.saleProduct);
			listIcon = (ImageView)rootView.findViewById(R.id.list_icon);
			listInfoLayout = (RelativeLayout)rootView.findViewById(R.id.list_info);
			printStateView = (TextView)rootView.findViewById(R.id.print_state);
		}
	}

	public ReturnedSaleListDataAdapter(Activity context, List<Map<String, Object>> list) {
	    // Resource id 0 is passed because getView inflates its own layouts instead of relying on
	    // ArrayAdapter's default view.
	    super(context, 0, list);

		this.activity = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try
		{
			Map<String, Object> object = (Map<String, Object>) this.getItem(position);
			// ReturnDate is read for every row before the header check, so a map without it throws
			// here; the catch below then returns the view unbound.
			String now_date = object.get(PARAM_ReturnDate).toString();
			LogUtil.e("now_date", now_date);
			// A header is inflated fresh each time and never tagged, so if it comes back as
			// convertView its null tag makes the code below inflate a new item row.
			if (object.containsKey(BusinessData.PARAM_ShowHead)) {
				View headView = ((android.app.Activity) getContext())
						.getLayoutInflater().inflate(R.layout.common_header,
								null);
				TextView nameView = (TextView) headView
						.findViewById(R.id.Head_Name);
				nameView.setText(now_date);
				return headView;
			}

		    // a recycled view without a holder is replaced by a freshly inflated one
		    ViewHolder viewHolder = view == null ? null : (ViewHolder)view.getTag();
		    if(viewHolder == null){
		    	view = ((android.app.Activity) getContext()).getLayoutInflater()
		          .inflate(R.layout.purchased_return_list_item, null);
		    	viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
		    }

			String clientName = "";
			if (object.containsKey(PARAM_ClientName)) {
				clientName = String.valueOf(object.get(PARAM_ClientName));
			}
			clientName = StringUtil.replaceNullStr(clientName);
			viewHolder.clientNameView.setText(clientName);
			
			ImageView internet_shop = viewHolder.internetShopIcon;
			// The online-order icon is set only when the product type is 51; for other types it
			// keeps whatever visibility the layout or an earlier binding left.
			if(BusiUtil.getProductType() == 51 ){
				String shopBillId = object.get(PARAM_OnlineOrderId).toString();
				if(StringUtil.isStringNotEmpty(shopBillId)){
					//线上单标识
					internet_shop.setVisibility(View.VISIBLE);
				}else{
					internet_shop.setVisibility(View.GONE);
				}
			}


			// The attached-image icon shows when BusiFilePath is non-empty and is hidden
			// otherwise, so recycled rows never keep a stale icon.
			String busiFilePath = BusiUtil.getValueFromMap(object, PARAM_BUSIFILEPATH);
			if(StringUtil.isStringNotEmpty(busiFilePath)){
				//已添加图片标志，是否
                viewHolder.insertImgView.setVisibility(View.VISIBLE);
			}else{
                viewHolder.insertImgView.setVisibility(View.GONE);
			}
			
			// A missing ReturnNo becomes the text "null" through String.valueOf before it passes
			// through replaceNullStr.
			String returnNo = String.valueOf(object.get(PARAM_ReturnNo));
			returnNo = StringUtil.replaceNullStr(returnNo);
			viewHolder.saleNoView.setText(returnNo);
			TextView totalAmtView = viewHolder.totalAmtView;
			String strReceAmt = String.valueOf(object.get(PARAM_FAReceAmt));
			// The amount is formatted with BaseActivity.MoneyDecimalDigits decimal digits.
			totalAmtView.setText(StringUtil.parseMoneySplitView(strReceAmt, BaseActivity.MoneyDecimalDigits));

			// Unlike the client name, the product text is not passed through replaceNullStr, so a
			// missing key displays "null".
			viewHolder.saleProductView.setText(String.valueOf(object.get(PARAM_StrProductName)));
			ImageView dialog_list_icon = viewHolder.listIcon;

			// Print-count labelling is skipped for product type 2. For other types, a PrintTime of
			// "3" parses to 3 > 0 and shows "已打印3次", while "0" or an empty value hides the label.
			if(BusiUtil.getProductType() != 2){
				String printTime = BusiUtil.getValueFromMap(object, "PrintTime");
				if(StringUtil.isStringNotEmpty(printTime) && StringUtil.strToDouble(printTime) > 0){
					viewHolder.printStateView.setVisibility(View.VISIBLE);
					viewHolder.printStateView.setText("已打印"+printTime+"次");
				}else{
					viewHolder.printStateView.setVisibility(View.GONE);
				}
			}

			// Any WriteBack other than "0" counts as written off, including a missing key, since
			// String.valueOf(null) gives "null". Such rows get the disable icon, greyed text and a
			// hidden IO state label.
			if (!"0".equals(String.valueOf(object.get(PARAM_WriteBack)))) {
				//已冲销，是否
				dialog_list_icon.setImageResource(R.drawable.disable_icon);
				dialog_list_icon.setVisibility(View.VISIBLE);
				viewHolder.clientNameView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				viewHolder.saleNoView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				totalAmtView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				viewHolder.saleProductView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				viewHolder.ioStateView.setVisibility(View.GONE);
			} else {
				// Both branches set every text color, so a recycled row that was greyed is
				// restored to normal colors.
				dialog_list_icon.setVisibility(View.GONE);
				viewHolder.clientNameView.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				viewHolder.saleNoView.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				totalAmtView.setTextColor(activity.getResources().getColor(R.color.text_color_six));
				viewHolder.saleProductView.setTextColor(activity.getResources().getColor(R.color.text_color_one));

				// The IO state label is handled only when IsOpenIO is 1. IOState "1" shows "未入库",
				// "2" shows "部分入库", and anything else hides the label. When IsOpenIO is not 1, the
				// label keeps its previous visibility.
				if (BaseActivity.IsOpenIO == 1) {
					String ioState = "";
					if (object.containsKey(PARAM_IOState)) {
						ioState = object.get(PARAM_IOState).toString();
					}

					if ("1".equals(ioState)) {
						viewHolder.ioStateView.setVisibility(View.VISIBLE);
						viewHolder.ioStateView.setText("未入库");
					} else if ("2".equals(ioState)) {
						viewHolder.ioStateView.setVisibility(View.VISIBLE);
						viewHolder.ioStateView.setText("部分入库");
					} else {
						viewHolder.ioStateView.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			// Steps after the failing one are skipped, so the returned row may be partly bound.
			e.printStackTrace();
		}

		return view;
	}

}
