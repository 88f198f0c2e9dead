/*
 * Lets the user choose serial numbers for one product. onCreate reads the extras into the checked
 * lists and the taken set, builds the adapter on those lists and runs the first query. query sends
 * product, warehouse, branch and search text, and the reply goes to showSnList, which lists the
 * serials that other rows have not taken. confirmSelection collects the checked serials from the
 * adapter into a JSON array and returns it together with ProductId and the caller's Position.
 */
package com.obbedor.wise.seller.activity.goods.sn;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SNSelectListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks serial numbers in stock of one product (extra ProductId, optional WarehouseId). SNList
 * holds the serials already chosen for this row, OtherSelectedSn those taken by other rows, which
 * are left out. The choice returns with result code 1 and the extra SNList (a JSON array).
 */
public class SNSelectListActivity extends BaseActivity {

    /**
     * Product and warehouse from the extras, after StringUtil.replaceNullStr; both go into every
     * query and every returned serial.
     */
    private String productId = "";
    private String warehouseId = "";
    /**
     * Rows the adapter shows, one map per serial; each query reply clears and refills this list.
     */
    private final List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    /**
     * The next five lists run in parallel: index i in each describes the same serial. readSelected
     * always adds to all five together, and the adapter receives these same lists.
     */
    private final List<String> checkedIds = new ArrayList<String>();
    private final List<String> checkedTypes = new ArrayList<String>();
    private final List<String> checkedIsDels = new ArrayList<String>();
    private final List<String> checkedNos = new ArrayList<String>();
    private final List<String> checkedRemarks = new ArrayList<String>();
    /**
     * Serial ids chosen on other rows; showSnList skips them so that one serial cannot be picked
     * twice.
     */
    private final Set<String> otherSelected = new HashSet<String>();
    private SNSelectListAdapter adapter;
    private EditText searchKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sn_select_list);
        productId = StringUtil.replaceNullStr(getIntent().getStringExtra("ProductId"));
        warehouseId = StringUtil.replaceNullStr(getIntent().getStringExtra("WarehouseId"));
        // Both extras are read before the adapter is built and before the first query, so the
        // first reply is already filtered and the already chosen serials start checked.
        readSelected(getIntent().getStringExtra("SNList"), true);
        readSelected(getIntent().getStringExtra("OtherSelectedSn"), false);

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("选择序列号");
        titleBar.setBtnLeftOnClickListener(v -> finish());
        searchKey = (EditText) findViewById(R.id.search_key);
        findViewById(R.id.btn_search).setOnClickListener(v -> query());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> confirmSelection());

        adapter = new SNSelectListAdapter(this, listData, checkedIds, checkedTypes, checkedIsDels, checkedNos, checkedRemarks);
        ((ListView) findViewById(R.id.sn_list)).setAdapter(adapter);
        // The first load runs with an empty search key.
        query();
    }

    /** Reads a JSON array of serial objects (or plain serial ids) into the checked or the taken set. */
    private void readSelected(String json, boolean checked) {
        if (StringUtil.isStringEmpty(json)) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                Object o = arr.get(i);
                // A plain value is wrapped as an object with only SerialId, so its type, IsDel,
                // number and remark are stored as "".
                JSONObject sn = o instanceof JSONObject ? (JSONObject) o : new JSONObject().put(SNSelectListAdapter.PARAM_SerialId, o.toString());
                String id = sn.optString(SNSelectListAdapter.PARAM_SerialId);
                if (checked) {
                    checkedIds.add(id);
                    checkedTypes.add(sn.optString(SNSelectListAdapter.PARAM_SerialType));
                    checkedIsDels.add(sn.optString(SNSelectListAdapter.PARAM_IsDel));
                    checkedNos.add(sn.optString(SNSelectListAdapter.PARAM_SerialNo));
                    checkedRemarks.add(sn.optString(SNSelectListAdapter.PARAM_SerialRemark));
                } else {
                    otherSelected.add(id);
                }
            }
        } catch (JSONException e) {
            // A bad entry ends the read there; entries read before it stay in the lists.
            e.printStackTrace();
        }
    }

    private void query() {
        try {
            JSONObject params = new JSONObject();
            params.put("ProductId", productId);
            params.put("WarehouseId", warehouseId);
            params.put("BranchId", UserLoginInfo.getInstances().getBranchId());
            params.put("SearchKey", searchKey.getText().toString().trim());
            params.put("VerifyWarehousePerm", "1");
            // The reply is handled by showSnList, which rebuilds the rows.
            AsyncRequestUtil.getInstance().request(result -> showSnList(result), params,
                    APPUrl.URL_SaleAndStorage_QueryMerchandiseSNListByProId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void confirmSelection() {
        JSONArray result = new JSONArray();
        try {
            // Only the ids list sets the count; the other adapter lists are matched to it by index
            // through at.
            List<String> ids = adapter.getCheckedSns();
            for (int i = 0; i < ids.size(); i++) {
                JSONObject sn = new JSONObject();
                sn.put(SNSelectListAdapter.PARAM_SerialId, ids.get(i));
                sn.put(SNSelectListAdapter.PARAM_SerialNo, at(adapter.getSNNo(), i));
                sn.put(SNSelectListAdapter.PARAM_SerialRemark, at(adapter.getSNRemark(), i));
                sn.put(SNSelectListAdapter.PARAM_SerialType, at(adapter.getSNtype(), i));
                sn.put(SNSelectListAdapter.PARAM_IsDel, at(adapter.getSNIsdel(), i));
                // Every serial is given the activity's warehouse and product, not a value of its
                // own.
                sn.put(SNSelectListAdapter.PARAM_WarehouseId, warehouseId);
                sn.put("ProductId", productId);
                result.put(sn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent data = new Intent();
        data.putExtra("SNList", result.toString());
        data.putExtra("ProductId", productId);
        // The caller's row index is passed back unchanged, or -1 when none was given.
        data.putExtra("Position", getIntent().getIntExtra("Position", -1));
        // Result code 1, not Activity.RESULT_OK (-1), so the caller must check for 1.
        setResult(1, data);
        finish();
    }

    private static String at(List<String> list, int i) {
        // A list of size 2 asked for index 3 gives "".
        return i < list.size() ? list.get(i) : "";
    }

    /** Lists the serials in stock, leaving out those taken by other rows. */
    private void showSnList(JSONObject response) throws JSONException {
        listData.clear();
        JSONArray arr = response.optJSONArray(BusinessData.PARAM_DATA);
        // A reply without a data array leaves the list empty.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject sn = arr.getJSONObject(i);
            if (otherSelected.contains(sn.optString(SNSelectListAdapter.PARAM_SerialId))) continue;
            Map<String, Object> item = new HashMap<String, Object>();
            // These defaults are set before the server's keys are copied, so any value the server
            // sends overwrites them.
            item.put(SNSelectListAdapter.PARAM_SerialRemark, "");
            item.put(SNSelectListAdapter.PARAM_SerialType, "");
            item.put(SNSelectListAdapter.PARAM_IsDel, "0");
            Iterator<String> keys = sn.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                item.put(k, sn.get(k));
            }
            listData.add(item);
        }
        adapter.notifyDataSetChanged();
    }
}
