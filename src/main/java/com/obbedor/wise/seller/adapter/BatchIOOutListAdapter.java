/*
 * Renders stock-out records from which the user picks up to 50 for a batch stock-out; rows
 * carrying BusinessData.PARAM_ShowHead are shown as date headers. Selection state lives in two
 * places: this adapter's isSelect map, keyed by row position, and static members of
 * BatchIOOutActivity. Those static members hold the selected data, its count, the count label and
 * the select-all button. getView marks a row checked when the activity reports its IOId as
 * selected, and each row's click listener toggles both stores and refreshes the count text.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.io.out.BatchIOOutActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchIOOutListAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Keys read from each row map. getView reads IOId, IODate, BusiNo, CRName, WarehouseName,
     * BranchName, BusiType, IOType and HasRead.
     */
    public static String PARAM_IOId = "IOId";
    public static String PARAM_IONo = "IONo";
    public static String PARAM_IOState = "IOState";
    public static String PARAM_IODate = "IODate";
    public static String PARAM_BusiNo = "BusiNo";
    public static String PARAM_CRName = "CRName";
    public static String PARAM_CRType = "CRType";
    public static String PARAM_WarehouseName = "WarehouseName";
    public static String PARAM_BranchName = "BranchName";
    public static String PARAM_BusiType = "BusiType";
    public static String PARAM_WriteBack = "WriteBack";
    public static String PARAM_IOType = "IOType";
    public static String PARAM_HasRead = "HasRead";

    Activity activity = null;
    /**
     * Maps a position to its checked flag, and a missing key counts as unchecked. Keys are adapter
     * positions, so they refer to whatever row sits at that index.
     */
    public Map<Integer, Boolean> isSelect = new HashMap<Integer, Boolean>();

    /**
     * Resource id 0 because getView inflates its own layouts. The activity is kept for toast
     * messages.
     */
    public BatchIOOutListAdapter(Activity _activity, List<Map<String, Object>> ios) {
        super(_activity, 0, ios);
        activity = _activity;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = null;
        try {
            final Map<String, Object> io = getItem(position);
            // IODate is read for every row before the header check, so item rows need it too. Only
            // header rows display it.
            String headTitle = io.get(PARAM_IODate).toString();
            if (io.containsKey(BusinessData.PARAM_ShowHead)) {
                v = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.common_header, null);
                TextView head = (TextView) v.findViewById(R.id.Head_Name);
                head.setText(headTitle);
            } else {
                v = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.io_not_out_list_item, null);
                TextView clientName = (TextView) v.findViewById(R.id.clientName);
                final ImageView select = (ImageView) v.findViewById(R.id.select);
                // The check icon starts unchecked on each new view and is turned on below only
                // when the row is selected.
                select.setImageResource(R.drawable.class_uncheck);
                // When CRName has text, the contact line shows it; otherwise the whole ll_contacts
                // group is hidden. String.valueOf keeps a missing value from throwing.
                if (StringUtil.isStringNotEmpty(String.valueOf(io.get(PARAM_CRName)))) {
                    clientName.setText(StringUtil.replaceNullStr(String.valueOf(io.get(PARAM_CRName))));
                    v.findViewById(R.id.ll_contacts).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.ll_contacts).setVisibility(View.GONE);
                }
                String busiType = io.get(PARAM_BusiType).toString();
                String ioType = io.get(PARAM_IOType).toString();
                TextView busiDesc = (TextView) v.findViewById(R.id.busi_desc);
                // The text is the label from BusiUtil.getIODesc for the IOType and BusiType pair,
                // then a colon, then BusiNo.
                busiDesc.setText(BusiUtil.getIODesc(ioType, busiType) + ":" + io.get(PARAM_BusiNo).toString());
                String branchName = io.get(PARAM_BranchName).toString();

                String warehouseName = io.get(PARAM_WarehouseName).toString();
                TextView warehouse_branch_name = (TextView) v.findViewById(R.id.warehouse_branch_name);
                // BusiUtil.getNowVersionStr combines the branch and warehouse names into one line.
                warehouse_branch_name.setText(BusiUtil.getNowVersionStr(branchName, warehouseName));
                // The unread marker shows only when HasRead is present and does not parse as true.
                // Boolean.parseBoolean ignores case, so "TRUE" hides the marker and "1" shows it.
                if (io.containsKey(PARAM_HasRead)) {
                    if (Boolean.parseBoolean(io.get(PARAM_HasRead).toString())) {
                        v.findViewById(R.id.not_read).setVisibility(View.GONE);
                    } else {
                        v.findViewById(R.id.not_read).setVisibility(View.VISIBLE);
                    }
                } else {
                    v.findViewById(R.id.not_read).setVisibility(View.GONE);
                }
                //用于标记已被选中的数据
                if (io != null) {
                    // A non-null result from BatchIOOutActivity.isProductChecked for this IOId
                    // sets the position to true in isSelect and shows the tick. This way the row
                    // keeps its tick each time it is rendered.
                    if (BatchIOOutActivity.isProductChecked(io.get(PARAM_IOId).toString()) != null) {
                        isSelect.put(position, true);
                        select.setImageResource(R.drawable.class_check);
                    }
                }
                RelativeLayout list_info = (RelativeLayout) v.findViewById(R.id.list_info);
                // A tap anywhere in list_info toggles the row. The listener captures position, io
                // and select from this call.
                list_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        // Reports the click to the GrowingIO agent before the toggle logic runs.
                        VdsAgent.onClick(this, view);
                        // A row counts as selected only when isSelect holds true for its position.
                        if (isSelect.containsKey(position) && isSelect.get(position)) {
                            isSelect.put(position, false);
                            select.setImageResource(R.drawable.class_uncheck);
                            if (io != null) {
                                // The record is removed from the activity's selection first, so
                                // the count read next already excludes it.
                                BatchIOOutActivity.removePerProductFor(io.get(PARAM_IOId).toString());
                                //设置产品的个数
                                int count = BatchIOOutActivity.selectedDataList == null ? 0 : BatchIOOutActivity.selectedDataList.size();
                                // The label is rebuilt from the list size; for example, 3 selected
                                // records give 共3件.
                                BatchIOOutActivity.allCount.setText("共" + count + "件");
                                // 当所有数据都被取消选择时，全选状态变为未全选
                                if (count == 0) {
                                    // Deselecting the last record clears the select-all state and
                                    // resets the button text. Deselecting one of several leaves
                                    // that state as it is.
                                    BatchIOOutActivity.isAllSelect = false;
                                    BatchIOOutActivity.selectAllBtn.setText("全选");
                                }
                                // selectCount is kept equal to the list size after each toggle, in
                                // both branches.
                                BatchIOOutActivity.selectCount = count;
                            }
                            //未被选中后直接移除该数据
                            BatchIOOutActivity.productHasMoreUnit.remove(io.get(PARAM_IOId).toString());
                        } else {
                            //若超过50条不再是选择
                            if (BatchIOOutActivity.selectedDataList.size() >= 50) {
                                // The cap is checked before adding. With 50 already selected, the
                                // click only shows the toast and changes nothing; with 49, it goes
                                // ahead and the count becomes 50.
                                AndroidUtil.showToastMessage(activity, "批量出库最多支持50条数据", Toast.LENGTH_SHORT);
                                return;
                            }
                            if (io != null) {
                                // productId is set to this row's IOId before submitDataPerProduct
                                // receives the position and row.
                                BatchIOOutActivity.productId = io.get(PARAM_IOId).toString();
                                BatchIOOutActivity.submitDataPerProduct(position, io);
                                //设置产品的个数
                                int count = BatchIOOutActivity.selectedDataList == null ? 0 : BatchIOOutActivity.selectedDataList.size();
                                BatchIOOutActivity.allCount.setText("共" + count + "件");
                                BatchIOOutActivity.selectCount = count;
                            }
                            // The tick and isSelect are set only after the activity has taken the
                            // record, and are skipped when the cap returns early.
                            select.setImageResource(R.drawable.class_check);
                            isSelect.put(position, true);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // The stack trace is printed, and whatever view was built so far is returned.
            e.printStackTrace();
        }
        return v;
    }


}
