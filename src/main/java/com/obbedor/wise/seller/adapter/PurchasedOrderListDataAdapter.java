/*
 * Binds purchase order records to list rows, inflates a new view on every getView call, and turns
 * maps carrying the BusinessData.PARAM_ShowHead key into date headers. Record rows first pass one
 * gate. WriteBack "0" with a non-zero NoTurnCount, or a product type other than 0 and 51, leads to
 * normal or disabled styling; anything else gets the close icon and grey text. Normal rows show
 * the audit label or a BillState icon, plus the not-yet-transferred count. That count is formatted
 * using the IsDecimal key from SaleModifyDataAdapter and the user's count decimal digits, and
 * several branches depend on BusiUtil.getProductType().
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

import java.util.List;
import java.util.Map;

/**
 * 采购订单列表数据适配器
 *
 */
public class PurchasedOrderListDataAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Public, static, non-final map keys; other classes may read or reassign them, which changes
     * every lookup here.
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
    public static String PARAM_AuditState = "AuditState";// 审核状态 0-未审核
    public static String PARAM_TotalAmt = "TotalAmt";// 总计金额
    public static String PARAM_NoTurnCount = "NoTurnCount";// 未转进货单货品数量

    /**
     * The host activity, used to fetch colour resources for the text styling.
     */
    Activity activity=null;

    public PurchasedOrderListDataAdapter(Activity context,List<Map<String, Object>> objects) {
            super(context, 0, objects);
            activity=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // rows are inflated anew each time, recycled views are not reused
            convertView = null;
            // Exceptions are printed and swallowed. NoTurnCount is read with toString after
            // inflation, so a record without it comes back as a partly bound row instead of null.
            try {
                    Map<String, Object> item  = getItem(position);

                    // Every map, headers included, must carry StrBuyDate, because it is read
                    // before the header check.
                    String buyDate = item.get(PARAM_StrBuyDate).toString();
                    if(item.containsKey(BusinessData.PARAM_ShowHead)){
                            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.common_header, null);

                            ((TextView)convertView.findViewById(R.id.Head_Name)).setText(buyDate);

                    }else{
                            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.purchased_list_item, null);

                            TextView clientName = ((TextView)convertView.findViewById(R.id.clientName));
                            clientName.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_SupplierName))));

                        TextView saleNo = ((TextView)convertView.findViewById(R.id.saleNo));
                        saleNo.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_BuyNo))));
                                
                                // Shows FAReceAmt, not BuyAmt or TotalAmt, formatted with
                                // BaseActivity.MoneyDecimalDigits.
                                String faReceAmt = String.valueOf(item.get(PARAM_FAReceAmt));
                                TextView totalAmt = ((TextView)convertView.findViewById(R.id.total_amt));
                                totalAmt.setText(StringUtil.parseMoneySplitView(faReceAmt,
                                		BaseActivity.MoneyDecimalDigits));

                            TextView saleProduct=((TextView) convertView
                                            .findViewById(R.id.saleProduct));
                            saleProduct.setText(String.valueOf(item
                                            .get(PARAM_StrProductName)));
                            
                            ImageView recordIcon = (ImageView)convertView.findViewById(R.id.list_icon);
                            
                            // String.valueOf turns a missing WriteBack into "null", which fails
                            // the "0" test and counts as not "1" below.
                            String writeBack=String.valueOf(item.get(PARAM_WriteBack));
                            // Worked cases: with product type 0, WriteBack "0" and NoTurnCount
                            // "0", the gate fails and the row gets the close icon. With type 0,
                            // WriteBack "0" and NoTurnCount "2", it passes. With type 3, it always
                            // passes.
                            if(("0".equals(writeBack) && StringUtil.strToDouble(item.get(PARAM_NoTurnCount).toString()) != 0) || (BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51)){
                                // The disable styling applies only to product types outside 0 and
                                // 51. For types 0 and 51, a WriteBack of "1" fails the gate above
                                // and gets the close icon instead.
                                if(writeBack.equals("1") && (BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51)){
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
                                    String auditState = BusiUtil.getValueFromMap(item,PARAM_AuditState);
                                    String billState = BusiUtil.getValueFromMap(item,PARAM_BillState);

                                    // An audit state of "0" takes precedence: the not-audited
                                    // label shows and BillState is not consulted, so the icon
                                    // keeps its layout default.
                                    if("0".equals(auditState)){
                                        convertView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
                                        ((TextView)convertView.findViewById(R.id.io_state)).setText("未审核");
                                    }else{
                                        convertView.findViewById(R.id.io_state).setVisibility(View.GONE);
                                        // BillState "0" shows the no_buy icon and reuses the
                                        // io_state view as a green "audited" label; "1" shows the
                                        // has_buy icon.
                                        if("0".equals(billState)){
                                            recordIcon.setImageResource(R.drawable.no_buy_icon);
                                            recordIcon.setVisibility(View.VISIBLE);
                                            convertView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
                                            TextView ioStateText = ((TextView)convertView.findViewById(R.id.io_state));
                                            ioStateText.setBackgroundResource(R.drawable.green_bg);
                                            ioStateText.setText("已审核");
                                        }else if("1".equals(billState)){
                                            recordIcon.setImageResource(R.drawable.has_buy);
                                            recordIcon.setVisibility(View.VISIBLE);
                                        }else if("2".equals(billState) && BusiUtil.getProductType() != 0){
                                            recordIcon.setImageResource(R.drawable.all_turn_buy);
                                        }else{
                                            recordIcon.setVisibility(View.GONE);
                                        }
                                    }

                                    TextView tv_noReturnCount = ((TextView)convertView.findViewById(R.id.tv_noReturnCount));
                                    ((TextView)convertView.findViewById(R.id.tv_noReturnCount_tx)).setText("未转进货数量：");
                                    // The raw NoTurnCount is formatted by getCountByUnit with this
                                    // record's IsDecimal value, read via SaleModifyDataAdapter's
                                    // key, and the user's count decimal digits.
                                    String noReturnCount = StringUtil.getCountByUnit(item.get(PARAM_NoTurnCount).toString(),
                                            BusiUtil.getValueFromMap(item,SaleModifyDataAdapter.PARAM_IsDecimal),UserLoginInfo.getInstances().getCountDecimalDigits());
                                    tv_noReturnCount.setText(noReturnCount);
                                    // The count line hides when the formatted count parses to zero
                                    // or less: "0" hides it, "3" shows it.
                                    if(StringUtil.strToDouble(noReturnCount) > 0){
                                        convertView.findViewById(R.id.ll_noReturnCount).setVisibility(View.VISIBLE);
                                    }else{
                                        convertView.findViewById(R.id.ll_noReturnCount).setVisibility(View.GONE);
                                    }
                                }
                            }else{
                                // Records that fail the gate get the close icon, grey text and no
                                // state label, and skip the untransferred-count line.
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

            // Returns the newly inflated row, or null if binding failed before inflation.
            return convertView;
    }
}
