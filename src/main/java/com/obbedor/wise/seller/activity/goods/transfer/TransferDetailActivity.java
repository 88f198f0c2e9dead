/*
 * Shows one transfer bill, fetched by its id, and lets the user copy or void it. onCreate reads
 * the extras, wires the buttons, hides the operate bar, checks view permission and then calls
 * query. query stores the server's data object in tranDetailData and showDetail draws it. Copy and
 * void do nothing until that field is set. A void request is answered through handle, which
 * re-runs query so the page shows the voided state.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.ResultCallBack;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.TransferListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of one transfer, opened with the extra TranId. CanOperate false (from running accounts)
 * shows it read-only; otherwise the bill can be copied into a new transfer or voided.
 */
public class TransferDetailActivity extends BaseActivity {

    private String tranId = "";
    /**
     * Only decides whether showDetail shows the operate bar. It is true unless the caller passes
     * CanOperate false.
     */
    private boolean canOperate = true;
    /**
     * Stays null until the first query succeeds, so taps on copy or void before that return at
     * once.
     */
    private JSONObject tranDetailData = null;
    private SaleAndStorageBusiness saleAndStorageBusiness;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_detail);
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        tranId = StringUtil.replaceNullStr(getIntent().getStringExtra("TranId"));
        canOperate = getIntent().getBooleanExtra("CanOperate", true);

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("调拨详情");
        titleBar.setBtnLeftOnClickListener(v -> finish());
        findViewById(R.id.btn_copy).setOnClickListener(v -> copyTransfer());
        findViewById(R.id.btn_write_back).setOnClickListener(v -> writeBack());
        // The bar stays hidden until showDetail runs, so its buttons cannot be used before the
        // bill has loaded.
        findViewById(R.id.ll_operate).setVisibility(View.GONE);

        // Without view permission, dismissing the alert finishes the screen and query is never
        // reached.
        if (!BusiUtil.getPermByMenuId(transferMenuId, BusiUtil.PERM_VIEW)) {
            alert(getResources().getString(R.string.no_perm), (d, w) -> finish());
            return;
        }
        query();
    }

    /**
     * Posts TranId to the query-by-id URL. On success it replaces tranDetailData and redraws, and
     * on error it alerts the server message. It is also called again after a successful void.
     */
    private void query() {
        try {
            JSONObject params = new JSONObject();
            params.put("TranId", tranId);
            AsyncRequestUtil.getInstance(this).request(new ResultCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    tranDetailData = response.getJSONObject(BusinessData.PARAM_DATA);
                    showDetail();
                }

                @Override
                public void onError(JSONObject error) throws JSONException {
                    alert(error.optString(BusinessData.RP_Message));
                }
            }, params, APPUrl.URL_Transfer_QueryTransferById);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Opens a new transfer filled from this one. */
    private void copyTransfer() {
        if (tranDetailData == null) return;
        if (!BusiUtil.getPermByMenuId(transferMenuId, BusiUtil.PERM_ADD)) {
            alert(getResources().getString(R.string.no_perm));
            return;
        }
        // Both the id and the whole detail JSON, as a string, go to the add screen. Finishing
        // afterwards keeps Back from returning to this stale bill.
        Intent intent = new Intent(WiseActions.TransferAdd_Action);
        intent.putExtra("TranId", tranId);
        intent.putExtra("TranDetail", tranDetailData.toString());
        startActivity(intent);
        finish();
    }

    private void writeBack() {
        if (tranDetailData == null) return;
        if (!BusiUtil.getPermByMenuId(transferMenuId, BusiUtil.PERM_WB)) {
            alert(getResources().getString(R.string.no_perm));
            return;
        }
        // The bill's WriteBack value is passed to canWriteBack, and a false result ends the void
        // attempt here.
        if (!canWriteBack(BusiUtil.getValue(tranDetailData, TransferListDataAdapter.PARAM_WriteBack))) return;
        confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The outcome does not come back here; it arrives later through handle.
                    saleAndStorageBusiness.removeTransferById(tranId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void handle(Object data, MessageType type) {
        // Messages that are not BusinessData go to the base class unchanged.
        if (!(data instanceof BusinessData)) {
            super.handle(data, type);
            return;
        }
        BusinessData busiData = (BusinessData) data;
        JSONObject response = busiData.getData();
        // A failed answer only alerts the server message; the page is not refreshed.
        if (!response.optBoolean(BusinessData.RP_IsSuccess)) {
            alert(response.optString(BusinessData.RP_Message));
            return;
        }
        // Only the remove action is acted on. The toast falls back to "作废成功" when the answer has
        // no message, and query then redraws the page with the void icon.
        if (SaleAndStorageBusiness.ACT_Transfer_RemoveTransfer.equals(busiData.getActionName())) {
            showToastMessage(response.optString(BusinessData.RP_Message, "作废成功"));
            query();
        }
    }

    private void showDetail() throws JSONException {
        JSONObject d = tranDetailData;
        setText(R.id.tran_no, BusiUtil.getValue(d, TransferListDataAdapter.PARAM_TranNo));
        setText(R.id.tran_date, BusiUtil.getValue(d, TransferListDataAdapter.PARAM_TranDate));
        setText(R.id.tran_out, BusiUtil.getNowVersionStr(BusiUtil.getValue(d, TransferListDataAdapter.PARAM_OutBranchName),
                BusiUtil.getValue(d, TransferListDataAdapter.PARAM_OutWarehouseName)));
        setText(R.id.tran_in, BusiUtil.getNowVersionStr(BusiUtil.getValue(d, TransferListDataAdapter.PARAM_InBranchName),
                BusiUtil.getValue(d, TransferListDataAdapter.PARAM_InWarehouseName)));
        setText(R.id.tran_user, BusiUtil.getValue(d, TransferListDataAdapter.PARAM_TranUserName));
        setText(R.id.tran_remark, BusiUtil.getValue(d, TransferListDataAdapter.PARAM_TranRemark));
        setText(R.id.other_amt, StringUtil.parseMoneySplitView(BusiUtil.getValue(d, "OtherFee")));
        // Any value except exactly "0" counts as voided. For example, "1" shows the icon and hides
        // the void button.
        boolean writtenBack = !"0".equals(BusiUtil.getValue(d, TransferListDataAdapter.PARAM_WriteBack));
        findViewById(R.id.write_back_icon).setVisibility(writtenBack ? View.VISIBLE : View.GONE);
        // The operate bar depends only on canOperate. Once a bill is voided the copy button stays,
        // but the void button goes.
        findViewById(R.id.ll_operate).setVisibility(canOperate ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_write_back).setVisibility(writtenBack ? View.GONE : View.VISIBLE);

        LinearLayout products = (LinearLayout) findViewById(R.id.product_list);
        // Clearing first keeps a redraw after a void from listing every product twice.
        products.removeAllViews();
        JSONArray details = d.optJSONArray(TransferListDataAdapter.PARAM_TranDetails);
        // With no details array, no product rows are added.
        for (int i = 0; details != null && i < details.length(); i++) {
            JSONObject p = details.getJSONObject(i);
            // Inflating with the parent but without attaching gives the row its layout params. The
            // row is added at 173 with full width.
            View row = getLayoutInflater().inflate(R.layout.transfer_detail_product_item, products, false);
            ((TextView) row.findViewById(R.id.product_name)).setText(BusiUtil.getValue(p, "ProductName"));
            ((TextView) row.findViewById(R.id.product_form)).setText(
                    (BusiUtil.getValue(p, "ProductForm") + " " + BusiUtil.getValue(p, "PropertyList")).trim());
            ((TextView) row.findViewById(R.id.tran_count)).setText(
                    StringUtil.parseCountView(BusiUtil.getValue(p, TransferListDataAdapter.PARAM_TranCount))
                            + BusiUtil.getValue(p, "UnitName"));
            // Entries may be plain values or objects with SerialNumber, joined by commas. For
            // example, ["A1",{"SerialNumber":"B2"}] gives "A1,B2".
            JSONArray sn = p.optJSONArray("SNList");
            StringBuilder snText = new StringBuilder();
            for (int j = 0; sn != null && j < sn.length(); j++) {
                if (j > 0) snText.append(",");
                Object s = sn.get(j);
                snText.append(s instanceof JSONObject ? ((JSONObject) s).optString("SerialNumber") : s.toString());
            }
            TextView snView = (TextView) row.findViewById(R.id.sn_list);
            snView.setText(snText.toString());
            // A product with no serial numbers hides the line instead of showing it empty.
            snView.setVisibility(snText.length() == 0 ? View.GONE : View.VISIBLE);
            products.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Casts to TextView, so every id passed in must be a TextView in the layout.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
