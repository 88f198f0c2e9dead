/*
 * Binds retail sale records, each a map keyed by the PARAM_ constants below, to list rows. Every
 * getView call inflates a new row. Maps that carry the BusinessData.PARAM_ShowHead key become date
 * headers. Other maps become record rows showing client, number, amount, product names and,
 * optionally, the sale count. Row state is applied in a fixed order: write-back first, then pay
 * status -1, then the print mark, and last pay status 8 or 9, so later steps overwrite icons and
 * colours set by earlier ones. Display choices also read state held outside the adapter:
 * SaleListActivity.showSaleCount, BusiUtil.getProductType() and the logged-in user's count decimal
 * digits.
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

/**
 * 零售数据适配器
 *
 */
public class PtSaleListDataAdapter extends ArrayAdapter<Map<String, Object>> {

    /**
     * Map keys read from each record. They are public, static and not final, so other classes
     * share them, and an assignment anywhere changes what every getView call looks up.
     */
    public static String PARAM_SaleId = "BusinessId"; // 订单编号
    public static String PARAM_ContactId = "ContactId";// 联系人编号
    public static String PARAM_SOBId = "SOBId";// 会计主体编号
    public static String PARAM_SaleNo = "BusinessNo";// 销售单编号
    public static String PARAM_ClientId = "ClientId";// 客户编号
    public static String PARAM_ClientName = "ClientName";// 客户名称
    public static String PARAM_SaleAmt = "SaleAmt"; // 销售金额
    public static String PARAM_StrSaleDate = "BusinessDate";// 订单日期
    public static String PARAM_StrCreateDate = "StrCreateDate";// 创建日期
    public static String PARAM_SaleDate = "SaleDate";// 订单日期
    public static String PARAM_WriteBack = "WriteBack"; // 单据状态
    public static String PARAM_StrSaleAmt = "StrSaleAmt";// 销售金额
    public static String PARAM_StrDiscountRate = "StrDiscountRate";// 折扣率
    public static String PARAM_StrDiscountAmt = "StrDiscountAmt";// 折扣金额
    public static String PARAM_ReceAmt = "ReceAmt"; // 实收金额
    public static String PARAM_StrReceAmt = "StrReceAmt";// 实收金额
    public static String PARAM_SaleUserName = "SaleUserName";// 销售人员
    public static String PARAM_SaleUser = "SaleUser";// 销售人员
    public static String PARAM_StrProductName = "ProductNameStr";// 货品名称
    public static String PARAM_BillState = "BillState"; // 状态
    public static String PARAM_UserName = "UserName";// 经办人
    public static String PARAM_FAReceAmt = "FAReceAmt"; // 中台的实际金额
    public static String PARAM_IOState = "IOState";// 出库状态 1-未出库 2-部分出库
    public static String PARAM_AccountType = "AccountType";// 账户类型
    public static String PARAM_PayOrderStatus = "PayOrderStatus";// 支付状态
    public static String PARAM_PayType = "PayType";// 支付方式
    public static String PARAM_PayDate = "TradeTime";// 支付时间
    public static String PARAM_TradeNo = "TradeNo";// 交易号
    public static String PARAM_ProductCount = "SaleCount";// 销售数量

    /**
     * Kept as an Activity so getView can fetch colour resources; it is the same object handed to
     * the superclass as its context.
     */
    Activity activity = null;

    /**
     * Passes 0 as the layout resource because getView inflates its own layouts; ArrayAdapter keeps
     * the list, and getItem(position) returns its maps.
     */
    public PtSaleListDataAdapter(Activity context,List<Map<String, Object>> objects) {
        super(context, 0, objects);
        activity=context;
    }

    /**
     * Because the row is always new, each branch only sets what differs from the layout's
     * defaults; any view a branch leaves alone shows whatever the layout XML declares.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // rows are inflated anew each time, recycled views are not reused
        convertView = null;
        // Exceptions are printed and swallowed, and convertView is returned as it stands: null if
        // the failure came before inflation, a partly bound row otherwise.
        try {
            Map<String, Object> item = getItem(position);

            // Read before the header check, so every map, header or not, needs this key; if it is
            // absent, toString throws and getView returns null.
            String saleDate = item.get(PARAM_StrSaleDate).toString();
            // Header rows are recognised by the presence of the key alone; its value is never
            // read.
            if (item.containsKey(BusinessData.PARAM_ShowHead)) {
                convertView = ((Activity) getContext()).getLayoutInflater()
                        .inflate(R.layout.common_header, null);

                ((TextView) convertView.findViewById(R.id.Head_Name)).setText(saleDate);

            } else {
                convertView = ((Activity) getContext()).getLayoutInflater()
                        .inflate(R.layout.purchased_list_item, null);

                TextView clientName = ((TextView) convertView.findViewById(R.id.clientName));
                // String.valueOf turns a missing client name into the text "null" before it
                // reaches StringUtil.replaceNullStr.
                clientName.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_ClientName))));

                TextView saleNo = ((TextView) convertView.findViewById(R.id.saleNo));
                saleNo.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_SaleNo))));

                // The amount comes from SaleAmt, not StrSaleAmt or ReceAmt, and is formatted with
                // BaseActivity.MoneyDecimalDigits.
                String salePtAmt = String.valueOf(item.get(PARAM_SaleAmt));
                TextView totalAmt = ((TextView) convertView.findViewById(R.id.total_amt));
                totalAmt.setText(StringUtil.parseMoneySplitView(salePtAmt,
                        BaseActivity.MoneyDecimalDigits));

                TextView saleProduct=((TextView) convertView.findViewById(R.id.saleProduct));
                saleProduct.setText(String.valueOf(item
										.get(PARAM_StrProductName)));

                //展示销售数量
				if("1".equals(SaleListActivity.showSaleCount)) {
					((TextView) convertView
							.findViewById(R.id.tv_productCount))
							.setText("共"
									+ StringUtil
									.formatCount(
											String.valueOf(item
													.get(PtSaleListDataAdapter.PARAM_ProductCount)),
											UserLoginInfo.getInstances().getCountDecimalDigits
													()) + "件");
					// The count line is shown only while the static SaleListActivity.showSaleCount
					// equals "1"; its text wraps the SaleCount value, formatted to the user's
					// count decimal digits, between "共" and "件".
					convertView.findViewById(R.id.ll_productCount).setVisibility(View.VISIBLE);
				}else{
					convertView.findViewById(R.id.ll_productCount).setVisibility(View.GONE);
				}
                // This icon is shared by several states below, and the branch that runs last
                // decides its image.
                ImageView recordIcon = (ImageView)convertView.findViewById(R.id.list_icon);

                // String.valueOf makes a missing BillState "null", which matches neither "1" nor
                // "2", so such rows get no return icon.
                String billState=String.valueOf(item.get(PARAM_BillState));

                //零售删除单据只有停用功能
                if(!"0".equals(String.valueOf(item.get(PARAM_WriteBack)))){
                    // Any WriteBack other than "0", including a missing value read as "null",
                    // marks the record disabled: the disable icon, grey text and no outbound
                    // label.
                    recordIcon.setImageResource(R.drawable.disable_icon);
                    recordIcon.setVisibility(View.VISIBLE);
                    clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    convertView.findViewById(R.id.io_state).setVisibility(View.GONE);
                }else{
                    clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
                    saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                    // An absent IOState stays empty and falls to the last branch, where the label
                    // is hidden and only BillState picks the icon.
                    String ioState="";
                    if(item.containsKey(PARAM_IOState)){
                        ioState=item.get(PARAM_IOState).toString();
                    }
                    // IOState "1" shows the not-shipped label and leaves the icon as the layout
                    // declares. IOState "2" shows the partly-shipped label and picks
                    // has_return_icon for BillState "1" or all_return_icon for "2".
                    if("1".equals(ioState) ){
                        convertView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
                        ((TextView)convertView.findViewById(R.id.io_state)).setText("未出库");
                    }else if("2".equals(ioState)){
                        convertView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
                        ((TextView)convertView.findViewById(R.id.io_state)).setText("部分出库");
                        if("1".equals(billState)){
                            recordIcon.setImageResource(R.drawable.has_return_icon);
                            recordIcon.setVisibility(View.VISIBLE);
                        }else if("2".equals(billState)){
                            recordIcon.setImageResource(R.drawable.all_return_icon);
                            recordIcon.setVisibility(View.VISIBLE);
                        }else{
                            recordIcon.setVisibility(View.GONE);
                        }
                    }else {
                        convertView.findViewById(R.id.io_state).setVisibility(View.GONE);
                        if("1".equals(billState)){
                            recordIcon.setImageResource(R.drawable.has_return_icon);
                            recordIcon.setVisibility(View.VISIBLE);
                        }else if("2".equals(billState)){
                            recordIcon.setImageResource(R.drawable.all_return_icon);
                            recordIcon.setVisibility(View.VISIBLE);
                        }else{
                            recordIcon.setVisibility(View.GONE);
                        }
                    }
                }

                //支付状态
                TextView tvPayState = ((TextView)convertView.findViewById(R.id.tv_pay_state));
				// Checked after the write-back branch, so a pay status of -1 greys the row and
				// hides the outbound label even on a record that was styled as normal.
				if(item.containsKey(PARAM_PayOrderStatus) && -1 == StringUtil.StringToInt(item.get(PARAM_PayOrderStatus).toString())){
                    tvPayState.setVisibility(View.VISIBLE);
                    clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    convertView.findViewById(R.id.io_state).setVisibility(View.GONE);
                }else{
                    tvPayState.setVisibility(View.GONE);
                }
                // The printed mark is considered only when the product type is not 2; print_state
                // is made visible only when IsPrint parses to 1, and otherwise keeps its layout
                // default.
                if(BusiUtil.getProductType() != 2) {

                    if (item.containsKey("IsPrint") && StringUtil.strToDouble(item.get("IsPrint").toString()) == 1) {
                        convertView.findViewById(R.id.print_state).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.print_state)).setText("已打印");
                    }
                }

				// Runs last, so pay status 8 or 9 overrides everything above: the close icon
				// replaces any disable or return icon, the text turns grey and the outbound label
				// is hidden.
				if(item.containsKey(PARAM_PayOrderStatus) && ( 8  == StringUtil.StringToInt(item.get(PARAM_PayOrderStatus).toString())
						|| 9 == StringUtil.StringToInt(item.get(PARAM_PayOrderStatus).toString())) ){
					recordIcon.setImageResource(R.drawable.close_icon);
					recordIcon.setVisibility(View.VISIBLE);
					clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					convertView.findViewById(R.id.io_state).setVisibility(View.GONE);
				}
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Either a freshly inflated view or null, never the convertView passed in.
        return convertView;
    }
}
