/*
 * Turns a list of sale bills, each a map from string keys to values, into list rows, where a map
 * carrying BusinessData.PARAM_ShowHead becomes a date header row and any other map becomes a bill
 * row. Bill rows reuse the purchased_list_item layout through a ViewHolder kept in the view tag.
 * getView fills the texts first, then styles the row in a fixed order: void check, stock and
 * return state, unpaid prefix, print count, closed status. Later steps overwrite the icon and
 * colours set by earlier ones. Any exception is printed, and whatever view is held at that point
 * is returned.
 */
package com.obbedor.wise.seller.salemodule.sale;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.obbedor.app.core.views.HollowBackgroundColorSpan;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class SaleListDataAdapter  extends ArrayAdapter<Map<String, Object>> {

	/**
	 * The PARAM_ constants name keys of each row map; getView reads only a subset of them.
	 */
	public static String PARAM_StrSaleDate = "StrSaleDate";
	public static String PARAM_StrCreateDate = "StrCreateDate";
	public static String PARAM_SaleDate = "SaleDate";
	public static String PARAM_WAREHOUSEISSTR = "WarehouseIdStr";
	public static String PARAM_ISMULTIWAREHOUSE = "IsMultiWarehouse";
	public static String PARAM_WAREHOUSEISSTOP = "WarehouseIsStop";
	public static String PARAM_SaleNo = "SaleNo";
	public static String PARAM_WriteBack = "WriteBack";
	public static final String PARAM_BILL_TYPE = "BillType";//单据中心订单业务类型
	public static String PARAM_IOState = "IOState";
	public static String PARAM_BillState = "BillState";
	public static String PARAM_ProductCount = "ProductCount";
	public static String PARAM_IsPrint = "IsPrint";
	public static String PARAM_PrintTime = "PrintTime";
	public static String PARAM_StrSaleAmt = "StrSaleAmt";
	public static String PARAM_StrDiscountAmt = "StrDiscountAmt";
	public static String PARAM_StrDiscountRate = "StrDiscountRate";
	public static String PARAM_StrProductName = "StrProductName";
	public static String PARAM_StrReceAmt = "StrReceAmt";
	public static String PARAM_SaleAmt = "SaleAmt";
	public static String PARAM_DiscountRate = "DiscountRate";
	public static String PARAM_DiscountAmt = "DiscountAmt";
	public static String PARAM_ClientName = "ClientName";
	public static String PARAM_ClientId = "ClientId";
	public static String PARAM_ClientIsStop = "ClientIsStop";
	public static String PARAM_SaleUserName = "SaleUserName";
	public static String PARAM_SaleUser = "SaleUser";
	public static String PARAM_OnlineOrderId = "OnlineOrderId";
	public static String PARAM_PayOrderStatus = "PayOrderStatus";
	public static String PARAM_ShopOrderState = "ShopOrderState";
	public static String PARAM_IsRealTimeIO = "IsRealTimeIO";
	/**
	 * 付款方式
	 * */
	public static String PARAM_PayType = "PayType";
	/**
	 *在线支付交易号
	 * */
	public static String PARAM_TradeNo = "TradeNo";
	/**
	 * The key behind PARAM_PayDate is "TradeTime", not "PayDate".
	 */
	public static String PARAM_PayDate = "TradeTime";
	public static String PARAM_CreateUserId = "CreateUserId";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_UserName = "UserName";
	public static String PARAM_ReceAmt = "ReceAmt";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_BRANCHID = "BranchId";
	public static String PARAM_AccountType = "AccountType";
	public static String PARAM_ContactId = "ContactId";
	public static String PARAM_SOBId = "SOBId";
	public static String PARAM_BusiUserId = "BusiUserId";
	public static String PARAM_ProductNameStr = "ProductNameStr";
	public static String PARAM_SaleId = "SaleId";
	public static String PARAM_BUSIFILEPATH = "BusiFilePath";

	/**
	 * Used here only for colour lookups; inflation goes through getContext(), which is this same
	 * activity handed to super.
	 */
	Activity activity = null;

	public SaleListDataAdapter(Activity activity, List<Map<String, Object>> notebooks) {
		// The resource id is 0 because getView inflates its own layouts and never falls back to
		// ArrayAdapter's default row.
		super(activity, 0, notebooks);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Map<String, Object> map = null;

		try
		{
			map = getItem(position);
			// Every map, header or not, must carry StrSaleDate: a missing key throws here, and the
			// catch then returns convertView unchanged.
			String saleDate = map.get(PARAM_StrSaleDate).toString();
			 if (map.containsKey(BusinessData.PARAM_ShowHead))
			 {
	        	// Header views are inflated fresh and get no ViewHolder tag, so a recycled header
	        	// reaching the bill branch has a null tag and is replaced at the null check below.
	        	View v = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
	        	TextView headTextView = (TextView)v.findViewById(R.id.Head_Name);
	        	headTextView.setText(saleDate);
	        	
	            return v;
	        }
			else
			{
				TextView clientNameText = null;
				TextView saleNoText = null;
				TextView totalAmtText = null;
				TextView saleProductText = null;

				TextView ioStateText = null;
				TextView productCountText = null;
				LinearLayout productCountLayout = null;
				TextView printStateText = null;
				ImageView listIcon= null;
				ImageView internetShopImage = null;
				//如果没有view进行填充 定义一个内部类 提高效率
				ViewHolder viewHolder = null;
				// Three cases: no recycled view, so inflate; recycled view with a holder, so reuse
				// it; recycled view without a holder (a header), so inflate again.
				if(convertView==null) {
					view = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.purchased_list_item, null);
				}else{
					//如果不为空，获取viewholder
					viewHolder = (ViewHolder)convertView.getTag();
					if(viewHolder==null){
						//如果没有，则创建一个viewholder并保存控件
						view = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.purchased_list_item, null);
					}
				}

				// A null holder here means the view was just inflated, so its children are looked
				// up once and cached on the tag.
				if (viewHolder == null) {
					viewHolder = new ViewHolder(view);
					view.setTag(viewHolder);
				}

				clientNameText = viewHolder.clientNameText;
				// String.valueOf turns a missing value into the text "null" before replaceNullStr
				// sees it.
				clientNameText.setText(StringUtil.replaceNullStr(String.valueOf(map.get(PARAM_ClientName))));
				internetShopImage = viewHolder.internetShopImage;
				// The online-shop icon shows only when BusiUtil.getProductType() returns 51 and
				// the row's OnlineOrderId is non-empty; that key must exist in that case, or
				// toString throws.
				if (BusiUtil.getProductType() == 51) {
					if (StringUtil.isStringNotEmpty(map.get(PARAM_OnlineOrderId).toString())) {
						internetShopImage.setVisibility(View.VISIBLE);
					} else {
						internetShopImage.setVisibility(View.GONE);
					}
				} else {
					internetShopImage.setVisibility(View.GONE);
				}
				// Rows with a non-empty BusiFilePath get the attachment icon.
				String busiFilePath = BusiUtil.getValueFromMap(map, PARAM_BUSIFILEPATH);
				if (StringUtil.isStringNotEmpty(busiFilePath))  //如果绑定了附件
				{
					viewHolder.insertImage.setVisibility(View.VISIBLE);
				} else  //未绑定附件则不显示图标
				{
					viewHolder.insertImage.setVisibility(View.GONE);
				}
				saleNoText = viewHolder.saleNoText;
				saleNoText.setText(StringUtil.replaceNullStr(String.valueOf(map.get(PARAM_SaleNo))));

				// The amount shown is FAReceAmt, formatted to BaseActivity.MoneyDecimalDigits
				// decimals, not SaleAmt or ReceAmt.
				String strReceAmt = String.valueOf(map.get(PARAM_FAReceAmt));
				totalAmtText = viewHolder.totalAmtText;
				totalAmtText.setText(StringUtil.parseMoneySplitView(strReceAmt,BaseActivity.MoneyDecimalDigits));
				saleProductText = viewHolder.saleProductText;
				// No null replacement here, so a missing product name shows as "null".
				saleProductText.setText(String.valueOf(map.get(PARAM_StrProductName)));
				productCountText = viewHolder.productCountText; //单据总件数
				productCountLayout = viewHolder.productCountLayout;
				// SaleListActivity.showSaleCount is a static switch shared by all rows; with "1",
				// a count of 5 shows as "共5件", formatted to the user's count decimal digits.
				if ("1".equals(SaleListActivity.showSaleCount))
				{
					productCountText.setText("共"+ StringUtil.formatCount(String.valueOf(map.get(PARAM_ProductCount)),UserLoginInfo.getInstances().getCountDecimalDigits()) +"件");

					productCountLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					productCountLayout.setVisibility(View.GONE);
				}

				listIcon = viewHolder.listIcon;
				String billState = String.valueOf(map.get(PARAM_BillState));
                // Only WriteBack "0" counts as a live bill; any other value, including a missing
                // key read as "null", takes the void branch.
                boolean isWriteBack = "0".equals(String.valueOf(map.get(PARAM_WriteBack)));
				if(!isWriteBack)
				{
					//判断为作废单据
					listIcon.setImageResource(R.drawable.disable_icon);
					listIcon.setVisibility(View.VISIBLE);
					// Colours are set on both branches on every call because a recycled row keeps
					// the colours of the bill it showed before.
					clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleNoText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					totalAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleProductText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					//作废单不显示出/入库状态
					ioStateText = viewHolder.ioStateText;
					ioStateText.setVisibility(View.GONE);
				}
				else {
					clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					saleNoText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
					totalAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_six));
					saleProductText.setTextColor(activity.getResources().getColor(R.color.text_color_one));
					//不管是什么状态的单据都隐藏作废图标
					listIcon.setVisibility(View.GONE);

					//显示库存字样
					ioStateText = viewHolder.ioStateText;
					String ioState = "";
					if (map.containsKey(PARAM_IOState)) {
						ioState = map.get(PARAM_IOState).toString();
					}
					// IOState "1" shows 未出库 and "2" shows 部分出库, but neither shows when the product
					// type is 2; a missing IOState stays "" and hides the label.
					if ("1".equals(ioState) && BusiUtil.getProductType() != 2) {
						ioStateText.setVisibility(View.VISIBLE);
						ioStateText.setText("未出库");
					} else if ("2".equals(ioState) && BusiUtil.getProductType() != 2) {
						ioStateText.setVisibility(View.VISIBLE);
						ioStateText.setText("部分出库");
						//部分出库时的退货状态显示
						if ("1".equals(billState)) {
							listIcon.setImageResource(R.drawable.has_return_icon);
							listIcon.setVisibility(View.VISIBLE);
						}
						else if ("2".equals(billState))
						{
							listIcon.setImageResource(R.drawable.all_return_icon);
							listIcon.setVisibility(View.VISIBLE);
						}
						else
						{
							listIcon.setVisibility(View.GONE);
						}
					} else {
						// This covers fully shipped bills, unknown IOState values and product type
						// 2.
						ioStateText.setVisibility(View.GONE);
						//显示已退货/全部退货图标

						if ("1".equals(billState)) {
							listIcon.setImageResource(R.drawable.has_return_icon);
							listIcon.setVisibility(View.VISIBLE);
						} else if ("2".equals(billState)) {
							listIcon.setImageResource(R.drawable.all_return_icon);
							listIcon.setVisibility(View.VISIBLE);
						} else {
							listIcon.setVisibility(View.GONE);
						}
					}
				}

				//在线支付还没支付的单据，其状态显示为未支付
				if(map.containsKey(PARAM_PayOrderStatus))
				{
					// Runs after the void and stock styling so that an unpaid bill overrides them,
					// whatever its WriteBack or IOState.
					int payStatus = -1;
					payStatus = StringUtil.StringToInt(map.get(PARAM_PayOrderStatus).toString());
					if(-1 == payStatus)
					{
						// The prefix is added to the name set earlier in this same call, so a
						// recycled row never gets it twice; the span covers characters 0 to 3,
						// exactly the three-character prefix.
						SpannableString spannableString = new SpannableString("未支付" +clientNameText.getText().toString());
						spannableString.setSpan(new HollowBackgroundColorSpan(R.color.red),0,3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);    // 设置指定位置textview的背景颜色
						clientNameText.setText(spannableString);
						clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						saleNoText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						totalAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						saleProductText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						//未支付单不显示出/入库状态
						ioStateText = viewHolder.ioStateText;
						ioStateText.setVisibility(View.GONE);
					}
				}


				// With product type 2 this block is skipped and the print label's visibility is
				// not touched.
				int productType = BusiUtil.getProductType();
				if (productType != 2)
				{
					//打印次数显示
					String printTime = BusiUtil.getValueFromMap(map, PARAM_PrintTime);
					// PrintTime "3" shows "已打印3次"; an empty value or one not above 0, such as "0",
					// hides the label.
					if (StringUtil.isStringNotEmpty(printTime) && StringUtil.strToDouble(printTime) > 0) {
						printStateText = viewHolder.printStateText;
						printStateText.setVisibility(View.VISIBLE);
						printStateText.setText("已打印" + printTime + "次");
					} else {
						printStateText = viewHolder.printStateText;
						printStateText.setVisibility(View.GONE);
					}
				}

				if(map.containsKey(PARAM_PayOrderStatus))
				{
					int status = StringUtil.StringToInt(map.get(PARAM_PayOrderStatus).toString());
					// Runs last, so PayOrderStatus 8 or 9 replaces any void, return or unpaid icon
					// with the close icon and greys the row.
					boolean isClose = 8 == status || 9 == status;
					if(isClose)
					{
						//已关闭的单据
						listIcon.setImageResource(R.drawable.close_icon);
						listIcon.setVisibility(View.VISIBLE);
						clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						saleNoText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						totalAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						saleProductText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						//已关闭单不显示出/入库状态
						ioStateText = viewHolder.ioStateText;
						ioStateText.setVisibility(View.GONE);
					}
				}
			}

	    }
		catch(Exception e)
		{
			// After a failure the returned view may be convertView, a fresh inflated row filled
			// only up to the failing step, or null when nothing was recycled.
			e.printStackTrace();
		}
    	
        
        return view;
	}

	/**
	 * Holds every child of one bill row, found once when the row is inflated, so later bindings
	 * skip findViewById.
	 */
	static class ViewHolder {
		View rootView;

		TextView payStateText;

		TextView clientNameText;
		TextView saleNoText;

		ImageView insertImage;

		ImageView internetShopImage;
		TextView ioStateText;

		TextView printStateText;

		TextView totalAmtText;
		TextView saleProductText;

		TextView productCountText;
		LinearLayout productCountLayout;
		TextView noReturnCountTitle;
		TextView noReturnCountText;
		LinearLayout noReturnCountLayout;

		ImageView listIcon;
		ImageView selectIcon;
		RelativeLayout listInfoLayout;

		/**
		 * Every id is looked up in the given row view, which must be inflated from
		 * purchased_list_item for these casts to match.
		 */
		ViewHolder(View view){
			rootView = view;
			payStateText = (TextView) view.findViewById(R.id.tv_pay_state);
			clientNameText = (TextView) view.findViewById(R.id.clientName);
			saleNoText = (TextView) view.findViewById(R.id.saleNo);
			insertImage = (ImageView) view.findViewById(R.id.insert_img);
			internetShopImage = (ImageView) view.findViewById(R.id.internet_shop);
			ioStateText = (TextView) view.findViewById(R.id.io_state);
			printStateText = (TextView) view.findViewById(R.id.print_state);
			totalAmtText = (TextView) view.findViewById(R.id.total_amt);
			saleProductText = (TextView) view.findViewById(R.id.saleProduct);
			productCountText = (TextView) view.findViewById(R.id.tv_productCount);
			productCountLayout = (LinearLayout) view.findViewById(R.id.ll_productCount);
			noReturnCountTitle = (TextView) view.findViewById(R.id.tv_noReturnCount_tx);
			noReturnCountText = (TextView) view.findViewById(R.id.tv_noReturnCount);
			noReturnCountLayout
					= (LinearLayout) view.findViewById(R.id.ll_noReturnCount);


			selectIcon = (ImageView) view.findViewById(R.id.select_icon);
			listIcon = (ImageView) view.findViewById(R.id.list_icon);
			listInfoLayout = (RelativeLayout) view.findViewById(R.id.list_info);
		}
	}
}
