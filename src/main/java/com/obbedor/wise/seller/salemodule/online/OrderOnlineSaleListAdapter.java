/*
 * Builds list rows for online sale orders from maps, mixing date header rows with order rows. A
 * map holding the PARAM_ShowHead key becomes a header that shows its SaleDate. Any other map
 * becomes an order row with the client name, product names, receivable amount and a state label
 * chosen from ShopOrderState. Every call inflates a fresh view, so a header layout is never reused
 * for an order row. Any exception while building a row is swallowed, and getView returns whatever
 * view had been inflated by then.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

/**
 * 线上订单列表Adapter
 */
public class OrderOnlineSaleListAdapter extends ArrayAdapter<Map<String,Object>>
{
    /**
     * Stored but never read here; getView casts getContext() instead.
     */
    Activity activity = null;

    public OrderOnlineSaleListAdapter(Activity context, List<Map<String,Object>> orderlist)
    {
        // Resource id 0 is never used, because getView inflates its own layouts.
        super(context, 0,orderlist);
        activity = context;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Dropping the recycled view keeps the two row layouts from being mixed, at the cost of
        // inflating a new view for every row.
        convertView = null;
        try
        {
            final Map<String, Object>  map= getItem(position);
            // Only the presence of the key decides the row type; its value is never read.
            boolean isHead = map.containsKey(BusinessData.PARAM_ShowHead);
            if(isHead)
            {
                // A missing SaleDate throws here, before anything is inflated, so the method then
                // returns null.
                String titleDate =  map.get("SaleDate").toString();
                convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
                TextView t =  convertView.findViewById(R.id.Head_Name);
                t.setText(titleDate);
            }
            else
            {
                convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_order_online_sale_list, null);
                TextView tvName = convertView.findViewById(R.id.tv_client_name);
                String clientName = BusiUtil.getValueFromMap(map,"ClientName");

                tvName.setText(StringUtil.replaceNullStr(clientName));

                TextView tvProductNames = convertView.findViewById(R.id.tv_product_name_list);
                String productNames = BusiUtil.getValueFromMap(map,"ProductNameStr");
                tvProductNames.setText(StringUtil.replaceNullStr(productNames));

                TextView tvOrderAmt = convertView.findViewById(R.id.tv_sale_amt);
                // A missing FAReceAmt throws NullPointerException, and the row is returned with
                // the amount and state left as laid out.
                String amt= map.get("FAReceAmt").toString();
                tvOrderAmt.setText(StringUtil.parseMoneyView(amt, BaseActivity.MoneyDecimalDigits));

                // Non-integer text throws NumberFormatException, which the catch below swallows.
                // The state label then keeps its layout text.
                int orderOnlineSaleState = Integer.valueOf(map.get("ShopOrderState").toString());

                TextView tvOrderState = convertView.findViewById(R.id.tv_bill_state);

                // For example, state 1 shows 待支付 in #ff5b2e, and so do states 5 and 6 with their
                // own labels. State 4 hides the label. A value outside 1 to 7 leaves the label
                // unchanged.
                switch (orderOnlineSaleState)
                {
                    case 1:
                        tvOrderState.setText("待支付");
                        tvOrderState.setTextColor(Color.parseColor("#ff5b2e"));
                        break;
                    case 2:
                        tvOrderState.setText("待接单");
                        break;
                    case 3:
                        tvOrderState.setText("待发货");
                        break;
                    case 4:
                        tvOrderState.setText("已发货");
                        tvOrderState.setVisibility(View.GONE);
                        break;
                    case 5:
                        tvOrderState.setText("全部退货");
                        tvOrderState.setTextColor(Color.parseColor("#ff5b2e"));
                        break;
                    case 6:
                        tvOrderState.setText("部分退货");
                        tvOrderState.setTextColor(Color.parseColor("#ff5b2e"));
                        break;
                    case 7:
                        tvOrderState.setText("已关闭");
                        break;
                }

            }


        } catch (Exception e)
        {
        }

        // Null only when the failure came before any layout was inflated, for example when getItem
        // or the SaleDate lookup failed.
        return convertView;
    }
}
