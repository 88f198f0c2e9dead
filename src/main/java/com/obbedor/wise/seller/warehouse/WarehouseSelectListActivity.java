/*
 * Lets the user pick a warehouse in which to edit a product's serial numbers, and keeps
 * per-warehouse stock figures in snWarehouseList, a JSON array that every method here reads or
 * edits in place. The list comes either from an intent extra or from a server request whose reply
 * arrives in handle. loadInitStock then merges initial-stock data, possibly through a second
 * request, and applyInitStock builds the adapter. A tap opens the serial-number screen with
 * request code 1, and onActivityResult writes the edited list and recomputed counts back into the
 * tapped entry. Back, from the title bar or the key, returns the whole array with result code 1.
 */
package com.obbedor.wise.seller.warehouse;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseSelectListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Static, so it is shared across instances and outlives this activity; onItemClick compares it
     * with EditMerchandise to block locked warehouses.
     */
    public static String ClassType = "";
    private JSONArray warehouseInitStockArray;//期初仓库库存JSONArray
    SaleAndStorageBusiness business = null;
    /**
     * Central state: one JSON object per warehouse, holding the WarehouseId, ProductCount,
     * InitStock, SNCount, SnList and IsLocked fields read and written below.
     */
    JSONArray snWarehouseList = null;
    WareHouseSelectListAdapter adapter = null;
    ImageView noDataView = null;
    private ListView listView = null;
    /**
     * Static, and cleared in both onStop and onDestroy.
     */
    public static String pri_branchId = "";
    String productId = "";
    /**
     * Index of the entry last tapped; onActivityResult writes the returned serial numbers into
     * this entry.
     */
    int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warehouse_select_list);

        initView();
    }

    private void initView() {
        ClassType = getIntent().getStringExtra("ClassType");
        business = new SaleAndStorageBusiness(this);
        if (getIntent().getBooleanExtra("IsEditSN", false))
            findViewById(R.id.ll_tip).setVisibility(View.VISIBLE);
        TitleBarView commonTitle = findViewById(R.id.titleBar);
        commonTitle.setTitle("选择仓库");
        commonTitle.setBtnLeftOnClickListener(v -> onTitleBackClick(v));
        listView = (ListView) findViewById(R.id.listView);
        noDataView = (ImageView) findViewById(R.id.llNoDataRoot);
        listView.setOnItemClickListener(this);

        // With a passed-in list no list request is made; loadInitStock may set an adapter itself,
        // which the one created next replaces.
        if (getIntent().hasExtra("SNWarehouseList")) {
            try {
                // new JSONArray never returns null, so only an empty array shows the no-data view;
                // a parse failure only prints the stack trace.
                snWarehouseList = new JSONArray(getIntent().getStringExtra("SNWarehouseList"));
                if (snWarehouseList == null || snWarehouseList.length() == 0) {
                    setNoData(true);
                } else {
                    setNoData(false);
                    loadInitStock();
                    adapter = new WareHouseSelectListAdapter(this, snWarehouseList);
                    listView.setAdapter(adapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Starts empty so that returnResult and onItemClick have an array before the reply to
            // query reaches handle.
            snWarehouseList = new JSONArray();
            query();
        }

    }

    private void onTitleBackClick(View view) {
        returnResult();
    }


    /**
     * 读取期初：判断是否有传递进来的初始化库存数据
     */

    private void loadInitStock() throws JSONException {
        // Initial stock comes from one of two sources. The first is an array passed in the intent,
        // merged here by warehouse id. Without it, offline mode applies local defaults, while
        // online mode sends a per-warehouse count request whose reply handle passes to
        // applyInitStock.
        if (getIntent().hasExtra("WarehouseInitStockArray")) {

            warehouseInitStockArray = new JSONArray(getIntent().getStringExtra("WarehouseInitStockArray"));
            LogUtil.d("listJSONArray", "进入仓库选择页面warehouseInitStockArray" + warehouseInitStockArray.toString());
            LogUtil.d("listJSONArray", "进入仓库选择页面listJSONArray" + snWarehouseList.toString());

            int snWarehouseListLength = snWarehouseList.length();
            for (int j = 0; j < snWarehouseListLength; j++) {
                JSONObject oldJson = snWarehouseList.getJSONObject(j);
                int index = findWarehouseIndex(oldJson.getString("WarehouseId"));
                // A warehouse with no initial-stock entry is skipped here; applyInitStock later
                // fills its InitStock from its current count.
                if (index == -1) continue;
                JSONObject warehouseInitJson = warehouseInitStockArray.getJSONObject(index);
                oldJson.put("InitStock", warehouseInitJson.getString("InitStock"));
                // When this screen has been opened before, or an existing product's initial stock
                // was edited, the InitStock just stored is subtracted and then added back, leaving
                // ProductCount unchanged. Example: ProductCount 10, InitStock 3 gives 10-3=7, then
                // 7+3=10; with the flags unset the result is 10+3=13. getInt parses the string
                // value stored just above.
                if ((MerchandiseSaveActivity.hasStartWarehouseSelectActivity || (!MerchandiseSaveActivity.isAdd && MerchandiseSaveActivity.hasEditedInitStock))) {
                    int productCount = oldJson.getInt("ProductCount") - oldJson.getInt("InitStock");
                    oldJson.put("ProductCount", productCount);
                }
                int productAddInitStock = oldJson.getInt("ProductCount") + oldJson.getInt("InitStock");
                oldJson.put("ProductCount", productAddInitStock);
            }
            Log.d("listJSONArray", "校正后的listJSONArray" + snWarehouseList.toString());

            // Run after the counts are adjusted, so CountEqual reflects the final ProductCount.
            computeCountEqual();

            // The list itself is passed as the source, so each entry is matched with itself:
            // ProductCount is replaced only where a CurrentStock field exists, and InitStock keeps
            // the value set above.
            applyInitStock(snWarehouseList);
        } else {
            // The preference key is the lower-cased user id plus a constant, and the value
            // defaults to online.
            boolean isOnlinePattern = BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
            if (!isOnlinePattern) {
                applyInitStock(new JSONArray());
            } else {
                business.getProductCountInEveryWarehouseByProductId(
                        getIntent().getStringExtra("ProductId"));
            }
        }
        // Set after the first load, so later opens take the subtracting branch above.
        MerchandiseSaveActivity.hasStartWarehouseSelectActivity = true;
    }

    /**
     * 比较每个仓库中的库存数量是否等于每个仓库中的库存数量（根据sn计算得出）
     */
    private void computeCountEqual() throws JSONException {
        // CountEqual is 1 when ProductCount equals SNCount and 0 otherwise; a missing field throws
        // and stops the pass.
        int length = snWarehouseList.length();
        for (int j = 0; j < length; j++) {
            JSONObject oldJson = snWarehouseList.getJSONObject(j);
            if (oldJson.getInt("ProductCount") == oldJson.getInt("SNCount")) {
                oldJson.put("CountEqual", 1);
            } else {
                oldJson.put("CountEqual", 0);
            }
        }
    }

    private int findWarehouseIndex(String warehouseId) throws JSONException {
        int warehouseInitStockLength = warehouseInitStockArray.length();
        for (int k = 0; k < warehouseInitStockLength; k++) {
            JSONObject warehouseInitJson = warehouseInitStockArray.getJSONObject(k);
            // Case-insensitive linear search that returns the first match, or -1 when nothing
            // matches.
            if (warehouseInitJson.getString("WarehouseId").toLowerCase().equals(warehouseId.toLowerCase())) {
                return k;
            }
        }
        return -1;
    }


    /**
     * 点击返回按钮，返回处理
     */
    private void returnResult() {
        // Result code 1 carries the full array, with all edits, back to the caller.
        Intent intent = new Intent();
        intent.setAction(WiseActions.AddMerchandise_Action);
        intent.putExtra("SNWarehouseList", snWarehouseList.toString());
        setResult(1, intent);
        finish();
    }

    public void query() {
        try {
            productId = getIntent().getStringExtra("ProductId");
            String branchId;
            // Product type 1 with a system-branch user sends a blank branch id; every other case
            // sends the user's own branch. The reply arrives later in handle.
            if (1 == BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsSysBranch()) {
                branchId = "";
            } else {
                branchId = UserLoginInfo.getInstances().getBranchId();
            }

            business.detailProductSn(productId, branchId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void handle(Object msgObj, MessageType msgType) {
        try {
            if (msgObj instanceof BusinessData) {
                BusinessData businessData = (BusinessData) msgObj;
                // Replies are told apart by action name, and a failed reply of either kind shows
                // its message in a dialog. A JSONException at any step is only printed, leaving
                // the screen as it was.
                if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_SaleAndStorage_DetailProductSnList".equals(businessData.getActionName())) {
                        JSONArray listJSONArray = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);
                        // Replaces the whole list; loadInitStock then decides how the adapter gets
                        // built.
                        snWarehouseList = listJSONArray;
                        if (listJSONArray == null || listJSONArray.length() == 0) {
                            setNoData(true);
                        } else {
                            setNoData(false);
                            loadInitStock();
                        }
                    } else if ("ACT_getProductCountInEveryWarehouseByProductId".equals(businessData.getActionName())) {
                        applyInitStock(businessData.getData().getJSONArray(BusinessData.PARAM_DATA));
                    }
                } else {
                    String message = businessData.getData().getString(BusinessData.RP_Message);
                    sendMessageToActivity(message, MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 将初始化库存加入到总的数据结构中
     *
     * @param jsonArray 初始化库存数据
     */
    private void applyInitStock(JSONArray jsonArray) throws JSONException {
        int length1 = snWarehouseList.length();
        for (int j = 0; j < length1; j++) {
            // Entries with no initial stock take their current ProductCount, so every entry has
            // InitStock before the merge below.
            if (!snWarehouseList.getJSONObject(j).has("InitStock"))// 则补充初期库存项目
                snWarehouseList.getJSONObject(j).put("InitStock",
                        snWarehouseList.getJSONObject(j).getString("ProductCount")); // 初期库存取当前库存
        }

        length1 = jsonArray.length();
        for (int i = 0; i < length1; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            int length2 = snWarehouseList.length();
            for (int j = 0; j < length2; j++) {
                JSONObject oldJson = snWarehouseList.getJSONObject(j);
                // This is an exact, case-sensitive id match, unlike findWarehouseIndex, and every
                // matching entry is updated. An item without InitStock throws out of the method
                // before the adapter is set.
                if (oldJson.getString("WarehouseId").equals(jsonItem.getString("WarehouseId"))) {
                    if (jsonItem.has("CurrentStock"))
                        oldJson.put("ProductCount", jsonItem.getString("CurrentStock"));
                    oldJson.put("InitStock", jsonItem.getString("InitStock"));
                }
            }
        }
        // A fresh adapter replaces any earlier one, so the list shows the merged data.
        adapter = new WareHouseSelectListAdapter(WarehouseSelectListActivity.this,
                snWarehouseList);
        listView.setAdapter(adapter);
    }

    @Instrumented
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        VdsAgent.onItemClick(this, av, view, position, id);
        // Positions past the end of the array are ignored.
        if (position >= snWarehouseList.length()) return;
        selectedPosition = position;
        try {
            JSONObject obj = snWarehouseList.getJSONObject(position);
            // A locked warehouse can't be opened while an existing product is being edited.
            if (BusiUtil.getValue(obj, "IsLocked").equals("1") && ClassType.equals("EditMerchandise")) {
                AndroidUtil.showToastMessage(this, "该仓库正在盘点，无法编辑", Toast.LENGTH_LONG);
                return;
            }
            int productCount = StringUtil.StringToInt(obj.get(WareHouseSelectListAdapter.PARAM_ProductCount).toString());
            JSONArray snList = obj.getJSONArray("SnList");
            Object warehouseId = obj.get(WareHouseSelectListAdapter.PARAM_WarehouseId);
            String warehouseName = obj.get(WareHouseSelectListAdapter.PARAM_WarehouseName).toString();
            String branchName = obj.get(WareHouseSelectListAdapter.PARAM_BranchName).toString();

            Intent intent = new Intent();
            intent.setAction(WiseActions.AddSn_Action);
            intent.putExtra("WarehouseId", warehouseId.toString());
            intent.putExtra("WarehouseName", warehouseName);
            intent.putExtra("BranchName", branchName);
            intent.putExtra("UnitName", getIntent().getStringExtra("UnitName"));
            intent.putExtra("ProductCount", productCount);
            intent.putExtra("ClassType", ClassType);
            intent.putExtra("SnList", snList.toString());
            intent.putExtra("ProductId", productId);
            intent.putExtra("SnWarehouseArray", snWarehouseList.toString());
            boolean IsReferenced = getIntent().getBooleanExtra("IsReferenced", false);
            // A referenced serial-number product whose SN list length already equals its stock is
            // not opened; only a dialog explains why.
            if (IsReferenced && snList.length() == productCount
                    && getIntent().getBooleanExtra("IsSNMerchandise", false)) {//被引用
                alert("该序列号商品被单据引用，无法补录/修改序列号\n" +
                        "若您的序列号有误，建议通过盘点功能修正。");
                return;
            }
            intent.putExtra("IsReferenced", IsReferenced);
            // Request code 1 is the code that onActivityResult checks.
            startActivityForResult(intent, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must be 1; any other result leaves the list untouched.
        if (requestCode == 1 && resultCode == 1) {
            String SnList = data.getStringExtra("SnList");
            try {
                JSONArray jsonArray = new JSONArray(SnList);
                // Entries marked deleted are left out of this count.
                int count = countValidSn(jsonArray);

                int originalCount = snWarehouseList.getJSONObject(selectedPosition).getInt("ProductCount");
                int countFromListAdapter = data.getIntExtra("ProductCount", 0);
                // Stock is corrected only for unreferenced products. A lower returned count
                // shrinks ProductCount and InitStock, and a missing ProductCount extra reads as 0,
                // which counts as lower. A valid-SN count above the original, or any count in add
                // mode, then overrides that. Example: original 5, returned 3 and 4 valid SNs gives
                // 3 when editing and 4 when adding.
                if (!getIntent().getBooleanExtra("IsReferenced", false)) {//如果不是被引用，则校正库存数量
                    if (countFromListAdapter < originalCount) {
                        snWarehouseList.getJSONObject(selectedPosition).put("ProductCount", countFromListAdapter);
                        snWarehouseList.getJSONObject(selectedPosition).put("InitStock", countFromListAdapter);
                    }
                    if (originalCount < count
                            || MerchandiseSaveActivity.isAdd) {
                        snWarehouseList.getJSONObject(selectedPosition).put("ProductCount", count);
                        snWarehouseList.getJSONObject(selectedPosition).put("InitStock", count);
                    }
                }
                // The edited SN list and its valid count are stored even for referenced products.
                snWarehouseList.getJSONObject(selectedPosition).put("SnList", jsonArray);
                snWarehouseList.getJSONObject(selectedPosition).put("SNCount", count);

                // The adapter must already exist here; it is set once the list has loaded.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setNoData(boolean isNoData) {
        if (isNoData) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * 统计未删除的序列号数量
     */
    private int countValidSn(JSONArray array) {
        int count = 0;
        // A null or empty array counts 0, an entry that isn't an object is printed and skipped,
        // and an entry without IsDel counts as valid.
        if (array != null && array.length() != 0) {
            for (int i = 0, len = array.length(); i < len; i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    boolean isValidObj = true;
                    if (obj.has("IsDel"))
                        isValidObj = !(obj.getInt("IsDel") == 1);
                    if (isValidObj)
                        count++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }

    @Override
    public void onDestroy() {
        // onStop and onDestroy both clear the static branch id, so it does not survive leaving the
        // screen.
        pri_branchId = "";
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        pri_branchId = "";
        super.onStop();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back returns the result and finishes, consuming the key; other keys go to the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnResult();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }


}
