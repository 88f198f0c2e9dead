/*
 * Counts the serial numbers of one product in one warehouse. The intent supplies the product, the
 * warehouse and any earlier result. onCreate builds the list and then calls query(). The server's
 * book serials arrive in showBookSns(), which merges them with the earlier marks. Clicks and added
 * serials then change snList in place, and every change is followed by notifyDataSetChanged().
 * confirm() returns the list as a JSON array text.
 */
package com.obbedor.wise.seller.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serial numbers of one product while counting a warehouse. Serials on the books are marked found
 * (SerialType "1") or lost (SerialType "2"); serials typed in that are not on the books are
 * overage (SerialType "3"). The list returns with the extra SNList; the count of the product is
 * the number of entries that are not lost.
 */
public class InventorySNManageActivity extends BaseActivity {

    public static final String TYPE_FOUND = "1";
    public static final String TYPE_LOST = "2";
    public static final String TYPE_OVERAGE = "3";

    /**
     * Empty rather than null when the extra is missing, so the request params and new entries
     * never carry null.
     */
    private String productId = "";
    private String warehouseId = "";
    /**
     * This is the adapter's backing list. It is changed in place and never replaced, so the
     * adapter always sees the current entries.
     */
    private final List<JSONObject> snList = new ArrayList<JSONObject>();
    /**
     * Holds the entries returned last time, or null when there were none.
     */
    private JSONArray previous = null;
    private ArrayAdapter<JSONObject> adapter;
    private EditText newSn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_sn_manage);
        productId = StringUtil.replaceNullStr(getIntent().getStringExtra("ProductId"));
        warehouseId = StringUtil.replaceNullStr(getIntent().getStringExtra("WarehouseId"));
        try {
            String prev = getIntent().getStringExtra("SNList");
            // Only text starting with "[" is parsed. Malformed text throws, which is caught below,
            // and previous stays null, so the earlier marks are lost rather than failing the
            // screen.
            if (StringUtil.isStringNotEmpty(prev) && prev.startsWith("[")) previous = new JSONArray(prev);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("盘点序列号");
        titleBar.setBtnLeftOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.warehouse_name)).setText(StringUtil.replaceNullStr(
                getIntent().getStringExtra("WarehouseName")));
        newSn = (EditText) findViewById(R.id.new_sn);
        findViewById(R.id.btn_add_sn).setOnClickListener(v -> addSn());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> confirm());

        // The resource id is 0 because getView inflates its own rows. Any SerialType other than
        // lost or overage is shown as counted.
        adapter = new ArrayAdapter<JSONObject>(this, 0, snList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.inventory_sn_manage_item, parent, false);
                JSONObject sn = getItem(position);
                ((TextView) row.findViewById(R.id.sn_no)).setText(sn.optString("SerialNo"));
                String type = sn.optString("SerialType");
                ((TextView) row.findViewById(R.id.sn_state)).setText(
                        TYPE_LOST.equals(type) ? "盘亏" : TYPE_OVERAGE.equals(type) ? "盘盈" : "已盘");
                return row;
            }
        };
        ListView listView = (ListView) findViewById(R.id.sn_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> toggle(position));
        // query() runs after the adapter exists, because its callback calls
        // adapter.notifyDataSetChanged().
        query();
    }

    private void query() {
        JSONObject params = new JSONObject();
        try {
            params.put("WarehouseId", warehouseId);
            params.put("BranchId", UserLoginInfo.getInstances().getBranchId());
            params.put("ProductId", productId);
            params.put("VerifyWarehousePerm", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance().request(result -> showBookSns(result), params,
                APPUrl.URL_SaleAndStorage_QueryMerchandiseSNListByProId);
    }

    /** Book serials start as found unless the earlier choice marked them; earlier overage stays. */
    private void showBookSns(JSONObject result) throws JSONException {
        // Cleared first, so a second answer replaces the list instead of doubling it.
        snList.clear();
        JSONArray book = result.optJSONArray(BusinessData.PARAM_DATA);
        for (int i = 0; book != null && i < book.length(); i++) {
            JSONObject sn = book.getJSONObject(i);
            // The match is exact and case-sensitive. An earlier "ab1" therefore gives no mark to a
            // book serial "AB1", which starts as found.
            JSONObject old = findPrevious(sn.optString("SerialNo"));
            // An earlier entry without a SerialType also counts as found.
            sn.put("SerialType", old != null ? old.optString("SerialType", TYPE_FOUND) : TYPE_FOUND);
            sn.put("ProductId", productId);
            snList.add(sn);
        }
        // Earlier overage entries come back only if their number is not on the books now, compared
        // ignoring case. An overage that has since been booked keeps the book entry. Earlier found
        // or lost entries that are no longer on the books are dropped.
        for (int i = 0; previous != null && i < previous.length(); i++) {
            JSONObject old = previous.optJSONObject(i);
            if (old != null && TYPE_OVERAGE.equals(old.optString("SerialType")) && indexOf(old.optString("SerialNo")) < 0) {
                snList.add(old);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private JSONObject findPrevious(String serialNo) {
        for (int i = 0; previous != null && i < previous.length(); i++) {
            JSONObject old = previous.optJSONObject(i);
            if (old != null && serialNo.equals(old.optString("SerialNo"))) return old;
        }
        return null;
    }

    private int indexOf(String serialNo) {
        for (int i = 0; i < snList.size(); i++) {
            // Compares ignoring case and returns the first match. "sn01" finds "SN01".
            if (serialNo.equalsIgnoreCase(snList.get(i).optString("SerialNo"))) return i;
        }
        return -1;
    }

    /** A book serial switches between found and lost; an overage serial is removed. */
    private void toggle(int position) {
        JSONObject sn = snList.get(position);
        String type = sn.optString("SerialType");
        try {
            if (TYPE_OVERAGE.equals(type)) {
                // An overage entry has no book record to flip, so a click deletes it.
                snList.remove(position);
            } else {
                // Lost becomes found, and any other type becomes lost. A click on a found serial
                // marks it lost, and a second click restores it.
                sn.put("SerialType", TYPE_LOST.equals(type) ? TYPE_FOUND : TYPE_LOST);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private void addSn() {
        String serialNo = newSn.getText().toString().trim();
        if (StringUtil.isStringEmpty(serialNo)) {
            alert("请输入序列号");
            return;
        }
        // A typed serial that is already listed is not added again, even in other letter case.
        int index = indexOf(serialNo);
        try {
            if (index >= 0) {
                // A serial on the books that is typed in is found.
                JSONObject sn = snList.get(index);
                // An existing overage entry stays overage. A lost book serial becomes found, since
                // it was just scanned.
                if (!TYPE_OVERAGE.equals(sn.optString("SerialType"))) sn.put("SerialType", TYPE_FOUND);
            } else {
                // An unknown serial becomes an overage entry with an empty SerialId. It also
                // carries the warehouse, which the code adds only to entries created here.
                JSONObject sn = new JSONObject();
                sn.put("SerialId", "");
                sn.put("SerialNo", serialNo);
                sn.put("SerialType", TYPE_OVERAGE);
                sn.put("ProductId", productId);
                sn.put("WarehouseId", warehouseId);
                snList.add(sn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The field is cleared for the next serial.
        newSn.setText("");
        adapter.notifyDataSetChanged();
    }

    private void confirm() {
        JSONArray result = new JSONArray();
        // The list order is kept: book serials first, then overage entries in the order they were
        // added. The title bar's back button finishes without setting a result.
        for (JSONObject sn : snList) result.put(sn);
        Intent data = new Intent();
        data.putExtra("SNList", result.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
