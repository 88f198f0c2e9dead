package com.google.zxing.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedProductEditActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Continuous scan of serial numbers for one product row. A scanner gun types each serial into the
 * input and ends it with Enter (or the add button). SnList holds the serials already on the row;
 * IONCount, when given, is the most serials the row takes. The serials return with result code 1
 * in the extras SNList/snList (JSON array), ioCount (how many) and position (the row). For the
 * stock-in screen (ClassType "IOIn") the row in {@link #listData} gets SNList and IOCount too; for
 * the purchase product picker ("addPurchaseMerchandise") they go to
 * BaseActivity.snJSONArrayPerMerchandise, for the purchase product edit ("PurchaseMerchandiseEdit")
 * to PurchasedProductEditActivity.snList with result code 12, as those screens read them.
 */
public class PurchasedAddScanSerialNumberActivity extends BaseActivity {

    /** Rows of the screen that opened the scan, shared with it (stock-in). */
    public static List<Map<String, Object>> listData = null;

    private final List<String> serials = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private EditText input;
    private int maxCount = -1;
    private int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_add_scan_serial_number);
        position = getIntent().getIntExtra("Position", 0);
        String ioCount = getIntent().getStringExtra("IONCount");
        if (StringUtil.isStringNotEmpty(ioCount)) maxCount = StringUtil.strToDouble(ioCount).intValue();
        readSnList(getIntent().getStringExtra("SnList"));

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("扫描序列号");
        titleBar.setBtnLeftOnClickListener(v -> finish());
        String hint = getIntent().getStringExtra("ScanHint");
        ((TextView) findViewById(R.id.scan_hint)).setText(hint == null ? "请扫描商品 序列号" : hint);
        input = (EditText) findViewById(R.id.sn_input);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                addSerial();
                return true;
            }
            return false;
        });
        findViewById(R.id.btn_add_sn).setOnClickListener(v -> addSerial());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> finishScan());
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, serials);
        ListView list = (ListView) findViewById(R.id.sn_list);
        list.setAdapter(adapter);
        // A tap removes a serial scanned by mistake.
        list.setOnItemClickListener((parent, view, pos, id) -> {
            serials.remove(pos);
            adapter.notifyDataSetChanged();
            updateCount();
        });
        updateCount();
    }

    private void readSnList(String json) {
        if (StringUtil.isStringEmpty(json)) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                Object o = arr.get(i);
                String no = o instanceof JSONObject ? ((JSONObject) o).optString("SerialNo") : o.toString();
                if (StringUtil.isStringNotEmpty(no)) serials.add(no);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addSerial() {
        String serial = input.getText().toString().trim();
        input.setText("");
        if (StringUtil.isStringEmpty(serial)) return;
        if (serials.contains(serial)) {
            alert("序列号" + serial + "已存在");
            return;
        }
        if (maxCount >= 0 && serials.size() >= maxCount) {
            alert("序列号数量已满");
            return;
        }
        serials.add(serial);
        adapter.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        ((TextView) findViewById(R.id.sn_count)).setText("已扫描" + serials.size() + "个");
    }

    private void finishScan() {
        JSONArray snList = new JSONArray();
        try {
            for (String s : serials) {
                snList.put(new JSONObject().put("SerialNo", s).put("SerialRemark", "").put("SerialId", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("IOIn".equals(getIntent().getStringExtra("ClassType")) && listData != null
                && position >= 0 && position < listData.size()) {
            listData.get(position).put("SNList", snList);
            listData.get(position).put("IOCount", "" + serials.size());
        } else if ("addPurchaseMerchandise".equals(getIntent().getStringExtra("ClassType"))) {
            snJSONArrayPerMerchandise = snList;
        } else if ("PurchaseMerchandiseEdit".equals(getIntent().getStringExtra("ClassType"))) {
            PurchasedProductEditActivity.snList = snList;
        }
        Intent data = new Intent();
        data.putExtra("SNList", snList.toString());
        data.putExtra("snList", snList.toString());
        data.putExtra("ioCount", serials.size());
        data.putExtra("position", position);
        data.putExtra("Position", position);
        data.putExtra("ProductId", getIntent().getStringExtra("ProductId"));
        setResult("PurchaseMerchandiseEdit".equals(getIntent().getStringExtra("ClassType")) ? 12 : 1, data);
        finish();
    }
}
