/*
 * Binds a list of maps to rows of an online sales list, turning each map into either a date header
 * row or an order row with client, products, received amount and a state label. Each call inflates
 * a new view and does not reuse convertView. Exceptions while binding are caught and ignored, so
 * the returned view may be null or only partly filled.
 */
package com.obbedor.wise.seller.order.sale.adapter;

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
import com.obbedor.wise.seller.order.R;

import java.util.List;
import java.util.Map;

public class OrderOnlineSaleListAdapter extends ArrayAdapter<Map<String, Object>> {
	Activity activity = null;

	public OrderOnlineSaleListAdapter(Activity activity,
							 List<Map<String, Object>> data) {
		// Resource id 0 is passed because getView inflates its own layouts instead of using
		// ArrayAdapter's default text view.
		super(activity, 0, data);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		try {
		Map<String, Object> map = getItem(position);

			// A map holding the show-head key becomes a section header whose only text is its
			// SaleDate value.
			if(map.containsKey(BusinessData.PARAM_ShowHead)){
				String Head_Name = map.get("SaleDate").toString();
				view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header,null);
				((TextView)view.findViewById(R.id.Head_Name)).setText(Head_Name);
			}else{
				view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_order_online_sale_list,null);

				((TextView)view.findViewById(R.id.tv_client_name)).setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(map,"ClientName")));

				((TextView)view.findViewById(R.id.tv_product_name_list)).setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(map,"ProductNameStr")));

				String FAReceAmt = StringUtil.parseMoneyView(map.get("FAReceAmt").toString(), BaseActivity.MoneyDecimalDigits);
				((TextView)view.findViewById(R.id.tv_sale_amt)).setText(FAReceAmt);

				// ShopOrderState must be a numeric string; otherwise parsing throws and the state
				// label keeps its layout default.
				int shopOrderState = Integer.valueOf(map.get("ShopOrderState").toString()) ;
				TextView tvStateView = ((TextView)view.findViewById(R.id.tv_bill_state));
				// Codes 1, 5 and 6 get the accent colour, code 4 hides the label, and codes
				// outside 1 to 7 leave the label unchanged.
				switch (shopOrderState) {
					case 1:
						tvStateView.setText("待支付");
						tvStateView.setTextColor(Color.parseColor("#ff5b2e"));
						break;
					case 2:
						tvStateView.setText("待接单");
						break;
					case 3:
						tvStateView.setText("待发货");
						break;
					case 4:
						tvStateView.setText("已发货");
						tvStateView.setVisibility(View.GONE);
						break;
					case 5:
						tvStateView.setText("全部退货");
						tvStateView.setTextColor(Color.parseColor("#ff5b2e"));
						break;
					case 6:
						tvStateView.setText("部分退货");
						tvStateView.setTextColor(Color.parseColor("#ff5b2e"));
						break;
					case 7:
						tvStateView.setText("已关闭");
						break;
				}


		 }

		} catch (Exception e) {
		}

		return view;
	}
}
