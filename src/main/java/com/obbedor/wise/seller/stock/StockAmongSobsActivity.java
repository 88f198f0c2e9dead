/*
 * Shows one product's stock movement split by account set. onCreate reads the warehouse, unit and
 * net total from the intent extras, shows them, and sends the per-account-set query. handle()
 * turns the reply's Data rows into one list item each, with in and out counts. Every count goes
 * through count(), which needs isDecimal to be set first.
 */
package com.obbedor.wise.seller.stock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.StockBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stock moved between account sets for one running-account row (business type 44): the product,
 * warehouse and unit come as extras with TotalIOBalCount, the net of the row; the rows per
 * account set are queried.
 */
public class StockAmongSobsActivity extends BaseActivity {

    private String isDecimal;
    private String unitName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_among_sobs);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.stock_among_sobs_title));
        titleBar.setBtnLeftOnClickListener(v -> finish());

        // Must be read before count() is first used on the total line below.
        isDecimal = getIntent().getStringExtra("IsDecimal");
        // The unit name becomes "" when the extra is missing. It is appended after every count
        // shown.
        unitName = StringUtil.replaceNullStr(getIntent().getStringExtra("UnitName"));
        ((TextView) findViewById(R.id.warehouse_name)).setText(
                StringUtil.replaceNullStr(getIntent().getStringExtra("WarehouseName")));
        ((TextView) findViewById(R.id.total_count)).setText(
                count(getIntent().getDoubleExtra("TotalIOBalCount", 0)) + unitName);
        try {
            // If building the request throws, the exception is only logged and the list stays
            // empty.
            new StockBusiness(this).queryStockAmongSobs(getIntent().getStringExtra("ProductId"),
                    getIntent().getStringExtra("WarehouseId"), getIntent().getStringExtra("BranchId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String count(double value) {
        // Formats by the product's decimal flag and the logged-in user's count precision.
        return StringUtil.getCountByUnit(value, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits());
    }

    @Override
    public void handle(Object data, MessageType type) {
        if (!(data instanceof BusinessData)) {
            super.handle(data, type);
            return;
        }
        BusinessData busiData = (BusinessData) data;
        try {
            JSONObject response = busiData.getData();
            // optBoolean treats a missing flag as false, so a reply without it is shown as an
            // error.
            if (!response.optBoolean(BusinessData.RP_IsSuccess)) {
                alert(response.optString(BusinessData.RP_Message));
                return;
            }
            if (StockBusiness.ACT_Stock_QueryStockAmongSobs.equals(busiData.getActionName())) {
                LinearLayout list = (LinearLayout) findViewById(R.id.sob_list);
                // Clears the old rows so a repeated reply replaces the list instead of adding to
                // it.
                list.removeAllViews();
                JSONArray rows = response.optJSONArray(BusinessData.PARAM_DATA);
                // A reply without a Data array skips the loop, which ends with no rows and the
                // empty mark.
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    // A non-object element throws here. The catch below then leaves the rows added
                    // so far and skips the empty-mark update.
                    JSONObject row = rows.getJSONObject(i);
                    View item = getLayoutInflater().inflate(R.layout.stock_among_sobs_item, list, false);
                    ((TextView) item.findViewById(R.id.sob_name)).setText(BusiUtil.getValue(row, "SobName"));
                    ((TextView) item.findViewById(R.id.in_count)).setText(
                            "入:" + count(StringUtil.strToDouble(BusiUtil.getValue(row, "InCount"))) + unitName);
                    ((TextView) item.findViewById(R.id.out_count)).setText(
                            "出:" + count(StringUtil.strToDouble(BusiUtil.getValue(row, "OutCount"))) + unitName);
                    // The item is inflated without attaching it, so its width and height are given
                    // here explicitly.
                    list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // For example, when there are 0 rows the no_data view is shown, and when there are
                // any rows it is hidden.
                findViewById(R.id.no_data).setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
