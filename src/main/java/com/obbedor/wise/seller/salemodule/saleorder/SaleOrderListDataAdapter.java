/*
 * Feeds a sale order list whose rows are maps of server fields keyed by the PARAM_ constants.
 * getView returns a header view for maps carrying BusinessData.PARAM_ShowHead, otherwise a reused
 * item view whose texts, colours, icons and badges depend on the host SaleOrderList's edit type,
 * BusiUtil.getProductType(), and the row's WriteBack, AuditState, BillState and NoTurnCount
 * values. In edit types "1" and "2" tapping a row calls toggleOrderSelection, which keeps the
 * activity's selected-order, no-warehouse and branch sets in step and caps the selection at 50.
 * The constructor's Activity is cast to SaleOrderList throughout, so it must be one.
 */
package com.obbedor.wise.seller.salemodule.saleorder;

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
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SaleOrderListDataAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Key names of the row maps; they are public, static and not final.
     */
    public static String PARAM_SaleId = "SaleId";
    public static String PARAM_SaleNo = "SaleNo";
    public static String PARAM_ClientId = "ClientId";
    public static String PARAM_SaleUser = "SaleUser";
    public static String PARAM_SaleUserName = "SaleUserName";
    public static String PARAM_SaleDate = "SaleDate";
    public static String PARAM_BillState = "BillState";
    public static String PARAM_SaleAmt = "SaleAmt";
    public static String PARAM_ReceAmt = "ReceAmt";
    public static String PARAM_FAReceAmt = "FAReceAmt";
    public static String PARAM_NoTurnCount = "NoTurnCount";
    public static String PARAM_WAREHOUSEID = "WarehouseId";
    public static String PARAM_SOBId = "SOBId";
    public static String PARAM_BRANCHID = "BranchId";
    public static String PARAM_BUSIFILEPATH = "BusiFilePath";
    
    public static String PARAM_StrProductName = "StrProductName";
    public static String PARAM_StrSaleDate = "StrSaleDate";
    public static String PARAM_StrCreateDate = "StrCreateDate";
    public static String PARAM_StrSaleAmt = "StrSaleAmt";
    public static String PARAM_StrReceAmt = "StrReceAmt";
    
    public static String PARAM_AuditState = "AuditState";
    public static String PARAM_ContactId = "ContactId";
    public static String PARAM_WriteBack = "WriteBack";
    public static String PARAM_ClientName = "ClientName";

    public static String PARAM_ClientLink = "ClientLink";

    public static String PARAM_SALEDETAILS = "SaleDetails";

    public static String PARAM_StrDiscountRate = "StrDiscountRate";
    public static String PARAM_StrDiscountAmt = "StrDiscountAmt";
    /**
     * Kept for the casts to SaleOrderList and for colour lookups from its resources.
     */
    Activity activity = null;

    public SaleOrderListDataAdapter(Activity _activity, List<Map<String, Object>> objects) {
        // The resource id 0 is never used, because getView inflates its own layouts.
        super(_activity, 0, objects);
        activity = _activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rView = convertView;
        try {
            final Map<String, Object> map = this.getItem(position);
            // Read before the header check and used as the header title; if the key is absent,
            // toString throws, the catch below prints the trace and convertView is returned
            // unchanged.
            String contentName = map.get(PARAM_StrSaleDate)
                    .toString();
            if (map.containsKey(BusinessData.PARAM_ShowHead)) {
                // Header views are inflated fresh each time and get no tag.
                View headView = ((Activity) getContext()).getLayoutInflater()
                        .inflate(R.layout.common_header, null);
                TextView titleView = (TextView) headView
                        .findViewById(R.id.Head_Name);
                titleView.setText(contentName);
                return headView;
            }
            ViewHolder mHolder;

            if (convertView == null) {
                rView = ((Activity) getContext()).getLayoutInflater()
                        .inflate(R.layout.purchased_list_item, null);
                mHolder = new ViewHolder(rView);
                rView.setTag(mHolder);
            } else {
                rView = convertView;
                mHolder = (ViewHolder) rView.getTag();
                // A recycled view with no tag is a header view from the branch above, so a new
                // item view is inflated instead of reusing it.
                if (mHolder == null) {
                    rView = ((Activity) getContext()).getLayoutInflater()
                            .inflate(R.layout.purchased_list_item, null);
                    mHolder = new ViewHolder(rView);
                    rView.setTag(mHolder);
                }
            }

            // ClientLink is shown only when it is not empty and SaleOrderList.SaleType is 2;
            // otherwise ClientName is shown.
            mHolder.clientName.setText(StringUtil.replaceNullStr(
                    StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map,PARAM_ClientLink)) && SaleOrderList.SaleType == 2?
                            String.valueOf(map.get(PARAM_ClientLink)):String.valueOf(map.get(PARAM_ClientName))));

            mHolder.saleNo.setText(StringUtil.replaceNullStr(String.valueOf(map
                    .get(PARAM_SaleNo))));

            String fareceamt = String.valueOf(map
                    .get(PARAM_FAReceAmt));
            // The amount column shows FAReceAmt, formatted with BaseActivity.MoneyDecimalDigits.
            mHolder.totalAmt.setText(StringUtil.parseMoneySplitView(fareceamt,BaseActivity.MoneyDecimalDigits));

            mHolder.saleProduct.setText(String.valueOf(map.get(PARAM_StrProductName)));

            ImageView listIcon = mHolder.listIcon;
            String state = String.valueOf(map.get(PARAM_WriteBack));
            if (((SaleOrderList) activity).getEditType().equals("1") || ((SaleOrderList) activity).getEditType().equals("2")) {

                //设置按钮的点击事件
                if (((SaleOrderList) activity).getAlreadySelectSaleOrderSet().contains(map.get(PARAM_SaleId).toString().toLowerCase())) {
                    mHolder.selectIcon.setImageResource(R.drawable.class_check);//1:选中
                } else {
                    mHolder.selectIcon.setImageResource(R.drawable.class_uncheck);//0:未选中
                }
                // A final copy is needed for capture by the lambda.
                final ViewHolder holder = mHolder;
                // The listener is set again on every bind, so a recycled row always acts on the
                // map it currently shows.
                mHolder.listInfo.setOnClickListener((mView) -> toggleOrderSelection(map, holder, mView));

            }
            if (StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, PARAM_BUSIFILEPATH))) {
                mHolder.insertImg.setVisibility(View.VISIBLE);
            } else {
                mHolder.insertImg.setVisibility(View.GONE);
            }

            // In edit type "1" only the remaining-count badge is updated; text colours, listIcon
            // and ioState keep whatever a recycled view already had.
            if (((SaleOrderList) activity).getEditType().equals("1")) {
                // The count is formatted with the user's count digits and then parsed back. For
                // example, "2.5" with AuditState "1" shows the badge, while AuditState "0" hides
                // it.
                String noReturnCount = StringUtil.formatCount(map.get(PARAM_NoTurnCount).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
                mHolder.noReturnCount.setText(noReturnCount);
                String autoState = BusiUtil.getValueFromMap(map, PARAM_AuditState);
                if (StringUtil.strToDouble(noReturnCount) > 0 && !autoState.equals("0"))
                    mHolder.llNoReturnCount.setVisibility(View.VISIBLE);
                else
                    mHolder.llNoReturnCount.setVisibility(View.GONE);
            } else {
                // Only these three product type values are excluded from this branch; for the rest
                // WriteBack "1" alone decides the disabled look.
                if (BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51 && BusiUtil.getProductType() != 1) {
                    // WriteBack "1" greys all four texts, shows the disable icon and hides both
                    // the audit tag and the remaining-count badge.
                    if ("1".equals(state)) {
                        listIcon.setImageResource(R.drawable.disable_icon);
                        listIcon.setVisibility(View.VISIBLE);
                        mHolder.clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                        mHolder.saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                        mHolder.totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                        mHolder.saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                        
                        mHolder.ioState.setVisibility(View.GONE);
                        mHolder.llNoReturnCount.setVisibility(View.GONE);
                    } else {
                        // Colours are set back here because a recycled view may still carry the
                        // grey of a disabled row.
                        mHolder.clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                        mHolder.saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                        mHolder.totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
                        mHolder.saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                        listIcon.setVisibility(View.GONE);

                        String autoState = BusiUtil.getValueFromMap(map, PARAM_AuditState);
                        String receState = BusiUtil.getValueFromMap(map, PARAM_BillState);

                        // AuditState "0" shows the orange-backed "未审核" (unaudited) tag and leaves
                        // listIcon hidden, whatever BillState holds.
                        if ("0".equals(autoState)) {
                            mHolder.ioState.setVisibility(View.VISIBLE);
                            mHolder.ioState.setText("未审核");
                            mHolder.ioState.setBackgroundResource(R.drawable.tip_text_bg);

                        } else {
                            mHolder.ioState.setVisibility(View.GONE);
                            // With the order audited, BillState "0" shows the no-sale icon plus a
                            // green "已审核" (audited) tag, "1" the has-sale icon, and any other
                            // value, including a missing one, the all-turned icon.
                            if ("0".equals(receState)) {
                                listIcon.setImageResource(R.drawable.no_sale_icon);
                                listIcon.setVisibility(View.VISIBLE);
                                mHolder.ioState.setVisibility(View.VISIBLE);
                                mHolder.ioState.setBackgroundResource(R.drawable.green_bg);
                                mHolder.ioState.setText("已审核");
                            } else if ("1".equals(receState)) {
                                listIcon.setImageResource(R.drawable.has_sale);
                                listIcon.setVisibility(View.VISIBLE);
                            } else {
                                listIcon.setImageResource(R.drawable.all_turn_sale);
                                listIcon.setVisibility(View.VISIBLE);
                            }
                        }

                        String noReturnCount = StringUtil.formatCount(map.get(PARAM_NoTurnCount).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
                        mHolder.noReturnCount.setText(noReturnCount);
                        if (StringUtil.strToDouble(noReturnCount) > 0 && !autoState.equals("0"))
                            mHolder.llNoReturnCount.setVisibility(View.VISIBLE);
                        else
                            mHolder.llNoReturnCount.setVisibility(View.GONE);
                    }

                } else if (!"0".equals(state) || StringUtil.strToDouble(map.get(PARAM_NoTurnCount).toString()) == 0) {
                    // Reached for product types 0, 51 and 1 when WriteBack is anything other than
                    // "0" (a missing value becomes "null" through String.valueOf) or NoTurnCount
                    // parses to 0; the row is greyed with the close icon.
                    listIcon.setImageResource(R.drawable.close_icon);
                    listIcon.setVisibility(View.VISIBLE);
                    mHolder.clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    mHolder.saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    mHolder.totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    mHolder.saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    
                    mHolder.ioState.setVisibility(View.GONE);
                    mHolder.llNoReturnCount.setVisibility(View.GONE);
                } else {
                    // Same display as the active branch above, except that an unknown BillState
                    // hides listIcon instead of showing the all-turned icon.
                    mHolder.clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    mHolder.saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    mHolder.totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
                    mHolder.saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                    listIcon.setVisibility(View.GONE);
                    String autoState = BusiUtil.getValueFromMap(map, PARAM_AuditState);
                    String receState = BusiUtil.getValueFromMap(map, PARAM_BillState);

                    if ("0".equals(autoState)) {
                        mHolder.ioState.setVisibility(View.VISIBLE);
                        mHolder.ioState.setText("未审核");
                        mHolder.ioState.setBackgroundResource(R.drawable.tip_text_bg);

                    } else {
                        mHolder.ioState.setVisibility(View.GONE);
                        if ("0".equals(receState)) {
                            listIcon.setImageResource(R.drawable.no_sale_icon);
                            listIcon.setVisibility(View.VISIBLE);
                            mHolder.ioState.setVisibility(View.VISIBLE);
                            mHolder.ioState.setBackgroundResource(R.drawable.green_bg);
                            mHolder.ioState.setText("已审核");
                        } else if ("1".equals(receState)) {
                            listIcon.setImageResource(R.drawable.has_sale);
                            listIcon.setVisibility(View.VISIBLE);
                        } else {
                            listIcon.setVisibility(View.GONE);
                        }
                    }

                    String noReturnCount = StringUtil.formatCount(map.get(PARAM_NoTurnCount).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
                    mHolder.noReturnCount.setText(noReturnCount);
                    if (StringUtil.strToDouble(noReturnCount) > 0 && !autoState.equals("0"))
                        mHolder.llNoReturnCount.setVisibility(View.VISIBLE);
                    else
                        mHolder.llNoReturnCount.setVisibility(View.GONE);
                }
            }

            // Any exception during binding is caught below, so the list receives convertView as it
            // was, or the partly bound view if the failure came after inflation.
            return rView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rView;
    }

    /**
     * 选择单据
     * @param map  单据
     * @param mHolder holder
     * @param mView  改变选择状态所在视图
     */
    private void toggleOrderSelection(Map<String, Object> map, ViewHolder mHolder, View mView) {
        //判断是否存在无仓库行
        JSONArray detailJsonArray = new JSONArray();
        // The value under "SaleDetails" must be a JSONArray; the empty array created above is
        // replaced at once.
        detailJsonArray = (JSONArray) map.get("SaleDetails");
        for (int i = 0; i < detailJsonArray.length(); i++) {
            try {
                // The result is discarded; getString throws JSONException when the key is absent,
                // which sends this detail line straight to the catch.
                detailJsonArray.getJSONObject(i).getString("WarehouseId");
                // A line counts when its WarehouseId is empty or equals the fixed constant here
                // and its NoReturnCount is above 0. This runs before the toggle below, so "already
                // selected" means this tap will deselect and the id is removed; otherwise it is
                // added unless 50 orders are already selected, matching the cap checked further
                // down.
                if ((StringUtil.isStringEmpty(detailJsonArray.getJSONObject(i).getString("WarehouseId")) || detailJsonArray.getJSONObject(i).getString("WarehouseId").equals("00000000-0000-0000-0000-000000000000")) && detailJsonArray.getJSONObject(i).getDouble("NoReturnCount") > 0) {
                    if (((SaleOrderList) activity).getAlreadySelectSaleOrderSet().contains(map.get(PARAM_SaleId).toString().toLowerCase())) {
                        ((SaleOrderList) activity).getNoWarehouseSet().remove(map.get(PARAM_SaleId).toString().toLowerCase());
                    } else if (((SaleOrderList) activity).getAlreadySelectSaleOrderSet().size() != 50) {
                        ((SaleOrderList) activity).getNoWarehouseSet().add(map.get(PARAM_SaleId).toString().toLowerCase());
                    }
                }
            } catch (JSONException e) {
                // A failure is handled per detail line, so the remaining lines are still checked.
                e.printStackTrace();
            }
        }
        // Deselecting is always allowed. It also removes the order's lowercased BranchId from the
        // branch set, unless another selected order of the list has the same branch.
        if (((SaleOrderList) activity).getAlreadySelectSaleOrderSet().contains(map.get(PARAM_SaleId).toString().toLowerCase())) {
            // 所选集合存在该单据则取消选择
            mHolder.selectIcon.setImageResource(R.drawable.class_uncheck);
            ((SaleOrderList) activity).removeSaleOrder(map.get(PARAM_SaleId).toString().toLowerCase());
            // Scanned after removeSaleOrder, so the order being deselected no longer counts. If A
            // and B share branch b1, deselecting A keeps b1 because B is selected, and deselecting
            // B afterwards removes b1. Only rows held by this adapter are scanned.
            boolean branchStillSelected = false;
            for (int i = 0; i < getCount(); i++) {
                Map<String, Object> other = getItem(i);
                if (((SaleOrderList) activity).getAlreadySelectSaleOrderSet().contains(String.valueOf(other.get(PARAM_SaleId)).toLowerCase())
                        && map.get("BranchId").toString().equalsIgnoreCase(String.valueOf(other.get("BranchId")))) {
                    branchStillSelected = true;
                }
            }
            if (!branchStillSelected) {
                ((SaleOrderList) activity).getBranchIdSet().remove(map.get("BranchId").toString().toLowerCase());
            }
        } else {
            // At exactly 50 selected orders a new selection is refused with a toast chosen by edit
            // type: "1" gets the batch-to-sale limit message, any other value the batch-close one.
            if (((SaleOrderList) activity).getAlreadySelectSaleOrderSet().size() == 50) {
                String showMessage = ((SaleOrderList) activity).getEditType().equals("1") ? "批量转销售最多支持50条单据" : "批量关闭最多支持50条单据";
                AndroidUtil.showToast(showMessage);
            } else {
                // Selecting updates the icon, then adds the lowercased SaleId and the lowercased
                // BranchId, the same forms the removal path uses.
                mHolder.selectIcon.setImageResource(R.drawable.class_check);//1:选中
                ((SaleOrderList) activity).addSaleOrder(map.get(PARAM_SaleId).toString().toLowerCase());
                ((SaleOrderList) activity).getBranchIdSet().add(map.get("BranchId").toString().toLowerCase());
            }
        }
    }

    /**
     * Holds the item views found once per inflated row; getView stores it as the row's tag so
     * recycled rows skip repeated findViewById calls.
     */
    static class ViewHolder{
        View itemView;
        TextView payState;
        TextView clientName;
        TextView saleNo;
        ImageView insertImg;
        ImageView internetShop;
        TextView ioState;
        TextView printState;
        TextView totalAmt;
        TextView saleProduct;
        TextView productCount;
        LinearLayout llProductCount;
        TextView noReturnCountTx;
        TextView noReturnCount;
        LinearLayout llNoReturnCount;
        ImageView selectIcon;
        ImageView listIcon;
        RelativeLayout listInfo;

        ViewHolder(View v){
            itemView = v;
            payState = (TextView)itemView.findViewById(R.id.tv_pay_state);
            clientName = (TextView)itemView.findViewById(R.id.clientName);
            saleNo = (TextView)itemView.findViewById(R.id.saleNo);
            insertImg = (ImageView)itemView.findViewById(R.id.insert_img);
            internetShop = (ImageView)itemView.findViewById(R.id.internet_shop);
            ioState = (TextView)itemView.findViewById(R.id.io_state);
            printState = (TextView)itemView.findViewById(R.id.print_state);
            totalAmt = (TextView)itemView.findViewById(R.id.total_amt);
            saleProduct = (TextView)itemView.findViewById(R.id.saleProduct);
            productCount = (TextView)itemView.findViewById(R.id.tv_productCount);
            llProductCount = (LinearLayout)itemView.findViewById(R.id.ll_productCount);
            noReturnCountTx = (TextView)itemView.findViewById(R.id.tv_noReturnCount_tx);
            noReturnCount = (TextView)itemView.findViewById(R.id.tv_noReturnCount);
            llNoReturnCount = (LinearLayout)itemView.findViewById(R.id.ll_noReturnCount);
            selectIcon = (ImageView)itemView.findViewById(R.id.select_icon);
            listIcon = (ImageView)itemView.findViewById(R.id.list_icon);
            listInfo = (RelativeLayout)itemView.findViewById(R.id.list_info);

        }
    }


}
