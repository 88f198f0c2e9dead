/*
 * Binds purchase records, maps keyed by the PARAM_ constants below, to list rows, and inflates a
 * new view on every getView call. Maps that carry the BusinessData.PARAM_ShowHead key become date
 * headers. Others show the supplier, the purchase number, the FAReceAmt amount and the product
 * names. BillState sets the return icon first; a WriteBack other than "0" then replaces it with
 * the disable icon and greys the row. Records with WriteBack "0" get an inbound-state label unless
 * the product type is 2, and the amount is hidden whenever the host activity is a
 * MultiLabelPrintActivity.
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
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintActivity;

import java.util.List;
import java.util.Map;

/**
 * 采购列表数据适配器
 *
 */
public class PurchasedListDataAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Public, static, non-final map keys shared with other classes; reassigning one changes what
     * every row looks up.
     */
    public static String PARAM_BuyId = "BuyId"; // 订单编号
    public static String PARAM_ContactId = "ContactId";// 联系人编号
    public static String PARAM_SOBId = "SOBId";// 会计主体编号
    public static String PARAM_BuyNo = "BuyNo";// 采购单编号
    public static String PARAM_SupplierId = "SupplierId";// 供应商编号
    public static String PARAM_SupplierName = "SupplierName";// 供应商名称
    public static String PARAM_BuyAmtStr = "BuyAmtStr";// 采购金额
    public static String PARAM_BuyAmt = "BuyAmt"; // 采购金额
    public static String PARAM_StrBuyDate = "StrBuyDate";// 订单日期
    public static String PARAM_BuyDate = "BuyDate";// 订单日期
    public static String PARAM_OtherFee = "OtherFee"; // 其他费用
    public static String PARAM_DiscountRateStr = "DiscountRateStr";// 折扣率
    public static String PARAM_DisCountAmtStr = "DisCountAmtStr"; // 折扣金额
    public static String PARAM_RealPayAmtStr = "RealPayAmtStr"; // 本次实付应付
    public static String PARAM_StrStatrDate = "StrStatrDate";// 创建日期
    public static String PARAM_BuyUserName = "BuyUserName"; // 采购人员
    public static String PARAM_CreateUserName = "CreateUserName"; // 操作员
    public static String PARAM_WriteBack = "WriteBack"; // 单据状态
    public static String PARAM_StrProductName = "StrProductName";// 货品名称
    public static String PARAM_BillState = "BillState"; // 状态
    public static String PARAM_FAReceAmt = "FAReceAmt"; // 中台的实际金额
    public static String PARAM_IOState = "IOState";// 入库状态 1未入库 2部分入库
    public static String PARAM_TotalAmt = "TotalAmt";// 总计金额

    /**
     * The host activity, used for colour resources and for the MultiLabelPrintActivity check at
     * the end of getView.
     */
    Activity activity=null;

    /**
     * Layout resource 0 is passed because getView inflates its own layouts rather than using
     * ArrayAdapter's.
     */
    public PurchasedListDataAdapter(Activity context,List<Map<String, Object>> objects) {
            super(context, 0, objects);
            activity=context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // rows are inflated anew each time, recycled views are not reused
            convertView = null;
            // Exceptions are printed and swallowed; convertView is returned as it stands, null if
            // binding failed before inflation.
            try {
                    Map<String, Object> item  = getItem(position);

                    // Read before the header check, so every map needs StrBuyDate; without it,
                    // toString throws and the row comes back null.
                    String buyDate = item.get(PARAM_StrBuyDate).toString();
                    // Only the presence of the header key matters; its value is ignored.
                    if(item.containsKey(BusinessData.PARAM_ShowHead)){
                            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.common_header, null);

                            ((TextView)convertView.findViewById(R.id.Head_Name)).setText(buyDate);

                    }else{
                            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.purchased_list_item, null);

                            TextView clientName = ((TextView)convertView.findViewById(R.id.clientName));
                            clientName.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_SupplierName))));

                        TextView saleNo = ((TextView)convertView.findViewById(R.id.saleNo));
                        saleNo.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_BuyNo))));
                                
                                // The displayed amount is FAReceAmt, not BuyAmt, BuyAmtStr or
                                // TotalAmt; if it is missing, String.valueOf passes the text
                                // "null" to parseMoneySplitView.
                                String faReceAmt = String.valueOf(item.get(PARAM_FAReceAmt));
                                TextView totalAmt = ((TextView)convertView.findViewById(R.id.total_amt));
                                totalAmt.setText(StringUtil.parseMoneySplitView(faReceAmt,
                                		BaseActivity.MoneyDecimalDigits));

                            TextView saleProduct=((TextView) convertView
                                            .findViewById(R.id.saleProduct));
                            saleProduct.setText(String.valueOf(item
                                            .get(PARAM_StrProductName)));
                            
                            ImageView recordIcon = (ImageView)convertView.findViewById(R.id.list_icon);

                            // The return icon is chosen here from BillState: "1" gives
                            // has_return_icon, "2" gives all_return_icon, and anything else,
                            // including a missing value read as "null", hides the icon.
                            String billState=String.valueOf(item.get(PARAM_BillState));
                            if ("1".equals(billState)) {
                                recordIcon.setImageResource(R.drawable.has_return_icon);
                                recordIcon.setVisibility(View.VISIBLE);
                            } else if ("2".equals(billState)) {
                                recordIcon.setImageResource(R.drawable.all_return_icon);
                                recordIcon.setVisibility(View.VISIBLE);
                            } else {
                                recordIcon.setVisibility(View.GONE);
                            }

                            // Runs after the BillState step, so a record with WriteBack "1" and
                            // BillState "2" ends up with the disable icon, not the all-return
                            // icon.
                            if(!"0".equals(String.valueOf(item.get(PARAM_WriteBack)))){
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

                                // With product type 2, ioState stays empty, so the label is hidden
                                // whatever IOState holds; the comparisons below recheck the
                                // product type as well.
                                String ioState="";
                                if(item.containsKey(PARAM_IOState) && BusiUtil.getProductType() != 2){
                                    ioState=item.get(PARAM_IOState).toString();
                                }

                                // IOState "1" shows the not-received label and "2" the
                                // partly-received label; any other value, or none, hides it.
                                if("1".equals(ioState) && BusiUtil.getProductType() != 2){
                                    convertView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
                                    ((TextView)convertView.findViewById(R.id.io_state)).setText("未入库");
                                }else if("2".equals(ioState)&& BusiUtil.getProductType() != 2){
                                    convertView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
                                    ((TextView)convertView.findViewById(R.id.io_state)).setText("部分入库");
                                }else {
                                    convertView.findViewById(R.id.io_state).setVisibility(View.GONE);
                                }
                            }


                            // Checked after all state styling, so on the label-print screen the
                            // amount is hidden on every record row, disabled or not.
                            if(activity instanceof MultiLabelPrintActivity){
                                    totalAmt.setVisibility(View.GONE);
                            }
                    }

            } catch (Exception ex) {
                    ex.printStackTrace();
            }

            // Always a new view or null; the recycled convertView is never returned.
            return convertView;
    }
}
