/*
 * Pages through the sales made under one group-buy promotion, named by the PTId extra. query sends
 * the request for the page at curPageIndex, with PageMiddleSize rows, and then hands over to the
 * base list's own query. The answer comes back through handle. A failed answer shows its message
 * in a dialog. A successful ACT_QueryPTSaleList answer is appended through addData.
 * initListItemKey gives the row keys in the order PtSaleListDataAdapter names them.
 */
package com.obbedor.wise.seller.order.goods;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PtSaleListDataAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;

import org.json.JSONException;

import java.util.Map;

/**
 * The sales made through one group-buy promotion ("PTId" extra), page by page.
 */
public class PtSaleListActivity extends BaseListActivity {

    /**
     * Built in onCreate with this activity, so its answers come back to handle.
     */
    private FinanacialManagementBusiness business;
    private String ptId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        business = new FinanacialManagementBusiness(this);
        // Read before the first query so the first page already uses the promotion id.
        ptId = getIntent().getStringExtra("PTId");
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle("销售明细");
        query();
    }

    @Override
    public void query() {
        try {
            // curPageIndex comes from the base list, so the same call fetches the first page and
            // each later one.
            business.queryPTSaleList(ptId, curPageIndex, APPConstants.PageMiddleSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is sent first, then the base query runs.
        super.query();
    }

    @Override
    public int getLayout() {
        return R.layout.bank_account_tran_list;
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new PtSaleListDataAdapter(this, listData);
    }

    @Override
    public void initListItemKey() {
        listItemKey.add(PtSaleListDataAdapter.PARAM_SaleId);
        listItemKey.add(PtSaleListDataAdapter.PARAM_SaleNo);
        listItemKey.add(PtSaleListDataAdapter.PARAM_ClientName);
        listItemKey.add(PtSaleListDataAdapter.PARAM_SaleAmt);
        listItemKey.add(PtSaleListDataAdapter.PARAM_StrSaleDate);
        listItemKey.add(PtSaleListDataAdapter.PARAM_StrProductName);
        listItemKey.add(PtSaleListDataAdapter.PARAM_ProductCount);
    }

    @Override
    public void handle(Object data, MessageType type) {
        // Only business answers are handled here; every other message goes to the base class.
        if (!(data instanceof BusinessData)) {
            super.handle(data, type);
            return;
        }
        BusinessData bd = (BusinessData) data;
        try {
            // getBoolean throws when RP_IsSuccess is missing; the catch below then logs the error
            // and nothing is shown.
            if (!bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
            } else if (FinanacialManagementBusiness.ACT_QueryPTSaleList.equals(bd.getActionName())) {
                addData(bd, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
