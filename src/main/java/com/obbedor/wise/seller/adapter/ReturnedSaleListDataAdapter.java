/*
 * Builds the rows of a returned-sale list from string-keyed maps, one map per row. Each getView
 * call inflates a new view. A map holding the BusinessData show-head key becomes a header titled
 * with its ReturnDate value. Any other map becomes an item showing client, return number, amount,
 * product names and optional online-shop and retail markers. The WriteBack value chooses between a
 * greyed written-back style and the normal style, and the normal style shows a stock-in label only
 * when BaseActivity.IsOpenIO is 1.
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
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 *退货单查询列表
 */
public class ReturnedSaleListDataAdapter extends ArrayAdapter<Map<String,Object>> {
	/**
	 * Map keys for a returned-sale record. Of these, getView reads only ReturnDate, ClientName,
	 * ReturnNo, FAReceAmt, StrProductName, WriteBack and IOState, plus the literal keys
	 * OnlineOrderId and BillType.
	 */
	public static String PARAM_ReturnNo = "ReturnNo";
	public static String PARAM_ReturnId = "ReturnId";
	public static String PARAM_ClientName = "ClientName";
	public static String PARAM_StrReturnDate = "StrReturnDate";
	public static String PARAM_PayAmtStr = "PayAmtStr";
	public static String PARAM_RealPayAmtStr = "RealPayAmtStr";
	public static String PARAM_SaleRemark = "SaleRemark";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_StrStatrDate = "StrStatrDate";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_SaleNo = "SaleNo";
	public static String PARAM_SaleUserName = "SaleUserName";
	public static String PARAM_ClientId = "ClientId";
	public static String PARAM_SaleUser = "SaleUser";
	public static String PARAM_RealPayAmt = "RealPayAmt";
	/**
	 * The key string here is OtherFee, so maps must carry that spelling for lookups through this
	 * constant to match.
	 */
	public static String PARAM_OtherAmt = "OtherFee";
	public static String PARAM_PayAmt = "PayAmt";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_ReturnDate = "ReturnDate";
	public static String PARAM_StrProductName = "StrProductName";
	public static String PARAM_SaleReturnDetails = "SaleReturnDetails";
	public static String PARAM_RealReceAmt = "RealReceAmt";
	public static String PARAM_AccountId = "AccountId";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_IOState = "IOState";
	
	/**
	 * Used only to resolve colour resources when styling rows; layouts are inflated through
	 * getContext(), which holds the same activity passed to super.
	 */
	Activity activity = null;
	public ReturnedSaleListDataAdapter(Activity activity,
			List<Map<String,Object>> list) {
		// Resource id 0 is passed because getView inflates and binds its own layouts rather than
		// using ArrayAdapter's default text row.
		super(activity, 0, list);
		this.activity = activity;
	}
	
	/**
	 * convertView is ignored, so header and item rows each get a freshly inflated layout on every
	 * call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		try {
			// ReturnDate is read before the row kind is known because a header row shows it as its
			// title.
			Map<String,Object> strMap = getItem(position);
				String value = strMap.get(PARAM_ReturnDate).toString();

					LogUtil.e("now_date", value);
					// Header rows show only the date and skip all item binding below.
					if (strMap.containsKey(BusinessData.PARAM_ShowHead)) {
							view = ((Activity) getContext()).getLayoutInflater()
									.inflate(R.layout.common_header, null);
						TextView name = (TextView) view
								.findViewById(R.id.Head_Name);
						name.setText(value);
					} else {
							view = ((Activity) getContext()).getLayoutInflater()
									.inflate(R.layout.purchased_return_list_item, null);
						TextView saleBuyer = (TextView) view
								.findViewById(R.id.clientName);
						// ClientName is optional; when the key is absent the empty string goes to
						// replaceNullStr, and when it is present a null value reaches
						// replaceNullStr as the text null via String.valueOf.
						String clientNameStr = "";
						if(strMap.containsKey(PARAM_ClientName))
							clientNameStr = String.valueOf(strMap.get(PARAM_ClientName));
						clientNameStr = StringUtil.replaceNullStr(clientNameStr);
						saleBuyer.setText(clientNameStr);
						
						//网店logo展示
						ImageView refLogo = (ImageView)view.findViewById(R.id.internet_shop);
						// The online-shop logo is shown only for product type 51 with a non-empty
						// OnlineOrderId; nothing here hides it, so in every other case it keeps
						// the layout's visibility.
						if((BusiUtil.getProductType() == 51 && StringUtil.isStringNotEmpty(strMap.get("OnlineOrderId").toString()))){
							refLogo.setVisibility(View.VISIBLE);
						}

						//零售logo展示
						ImageView bill_type = (ImageView)view.findViewById(R.id.sale_retail);
						// The retail marker is shown when the product type is 51 or 0 and BillType
						// is the text 2; a missing BillType leaves the layout's visibility in
						// place.
						if((BusiUtil.getProductType() == 51 || BusiUtil.getProductType() == 0)
								&& strMap.containsKey("BillType") && strMap.get("BillType").toString().equals("2")){//是零售单
							bill_type.setVisibility(View.VISIBLE);
						}

						TextView saleNo = (TextView) view.findViewById(R.id.saleNo);
						// Appending an empty string turns a missing ReturnNo into the text null
						// before replaceNullStr receives it.
						saleNo.setText(StringUtil.replaceNullStr(strMap.get(PARAM_ReturnNo) + ""));
						// The total shown is FAReceAmt, formatted by parseMoneySplitView with
						// BaseActivity.MoneyDecimalDigits.
						String totalAmtStr = strMap.get(PARAM_FAReceAmt) + "";
						// 总金额
						TextView totalAmt = (TextView) view.findViewById(R.id.total_amt);
						totalAmt.setText(StringUtil.parseMoneySplitView(totalAmtStr,
								BaseActivity.MoneyDecimalDigits));
						// 商品名称
						TextView productName = (TextView) view.findViewById(R.id.saleProduct);
						productName.setText(strMap.get(PARAM_StrProductName) + "");
						// 回写标示位
						String writeBackValue = String.valueOf(strMap.get(PARAM_WriteBack));

						// Any WriteBack value other than 0 counts as written back, including a
						// missing key, which String.valueOf reads as the text null; that case
						// swaps in the disabled icon, greys every text and hides the stock-in
						// label.
						ImageView writeBackIcon = (ImageView) view.findViewById(R.id.list_icon);
						// 非 0 时显示回写图标并置灰
						if (!("0".equals(writeBackValue))) {
							writeBackIcon.setImageResource(R.drawable.disable_icon);
							// 显示已回写图标
							writeBackIcon.setVisibility(View.VISIBLE);
							// 客户
							saleBuyer.setTextColor(activity.getResources().getColor(
									R.color.text_color_eight));
							// 流水号
							saleNo.setTextColor(activity.getResources().getColor(
									R.color.text_color_eight));
							// 总金额
							totalAmt.setTextColor(activity.getResources().getColor(
									R.color.text_color_eight));
							// 商品明细
							productName.setTextColor(activity.getResources().getColor(
									R.color.text_color_eight));
							
							view.findViewById(R.id.io_state).setVisibility(View.GONE);
						} else {
							writeBackIcon.setVisibility(View.GONE);
							// 客户
							saleBuyer.setTextColor(activity.getResources().getColor(
									R.color.text_color_two));
							// 流水号
							saleNo.setTextColor(activity.getResources().getColor(
									R.color.text_color_two));
							// 总金额
							totalAmt.setTextColor(activity.getResources().getColor(
									R.color.text_color_six));
							// 商品明细
							productName.setTextColor(activity.getResources().getColor(
									R.color.text_color_one));
							
							// The stock-in label is managed only when IsOpenIO is 1. IOState 1
							// shows 未入库, 2 shows 部分入库, and any other value or a missing key hides
							// it; when IsOpenIO is not 1 the label keeps its layout visibility.
							if(BaseActivity.IsOpenIO == 1){
								String ioState = "";
								if (strMap.containsKey(PARAM_IOState)) {
									ioState = strMap.get(PARAM_IOState).toString();
								}
								if("1".equals(ioState)){
									view.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
									((TextView)view.findViewById(R.id.io_state)).setText("未入库");
									
								}else if("2".equals(ioState)){
									view.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
									((TextView)view.findViewById(R.id.io_state)).setText("部分入库");
									
								}else{
									view.findViewById(R.id.io_state).setVisibility(View.GONE);
									
								}
							}
						}
					}
		} catch (Exception ex) {
			// A binding failure is only printed; the method then returns whatever view was built,
			// which is null if the failure came before inflation.
			ex.printStackTrace();
		}

		return view;
	}
}
