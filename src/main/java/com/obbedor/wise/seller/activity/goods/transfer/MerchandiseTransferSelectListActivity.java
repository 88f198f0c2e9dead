/*
 * Lets the user pick products to transfer out of one warehouse. query loads a page of that
 * warehouse's products, and handle sends list replies to the base list and unit replies to
 * applyNearUnit. The adapter calls submitDataCheck and then submitDataPerProduct to keep a single
 * entry per product in the static selectedDataList. saveAndFinish checks every entry, hands them
 * all to TransferAddActivity and returns result code 1. The static selection and search key are
 * reset in onCreate, so one open screen owns them at a time.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseTransferSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the products of a transfer from the stock of the out warehouse (extra WarehouseId).
 * Rows are checked and counted through MerchandiseTransferSelectListAdapter; confirming adds the
 * chosen rows to TransferAddActivity.listData and returns result code 1. OweState 0 (extra) keeps a
 * count within the stock.
 */
public class MerchandiseTransferSelectListActivity extends BaseListActivity {

    /**
     * Static and shared with the adapter through the activity's methods; one map per product, with
     * the newest added at the end.
     */
    public static List<Map<String, Object>> selectedDataList;
    /**
     * Static search text; the search button sets it before reloading, and query reads it.
     */
    public static String SearchKey = "";
    public String buyCount = "";
    public View editingView;
    public int position = 0;
    /**
     * The product whose row is being edited; getCurSelectedProductSn reads it.
     */
    public String productId = "";
    public Button saveBtn;

    /**
     * Keyed by lower-case product id, with a Boolean value: true when the product's unit list has
     * more than one entry.
     */
    private final Map<String, Object> productHasMoreUnit = new HashMap<String, Object>();
    private SaleAndStorageBusiness saleAndStorageBusiness;
    private String warehouseId = "";
    private String productState = "1";
    /**
     * 0 makes submitDataCheck refuse a count above the stock; any other value skips that check.
     */
    private int oweState = 0;
    private EditText searchKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate, so they are in place if the base class
        // creates the adapter or queries during its own onCreate.
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        selectedDataList = new ArrayList<Map<String, Object>>();
        SearchKey = "";
        warehouseId = StringUtil.replaceNullStr(getIntent().getStringExtra("WarehouseId"));
        // The product state defaults to "1" when the extra is absent.
        productState = StringUtil.replaceNullStr(getIntent().getStringExtra("product_state"), "1");
        oweState = getIntent().getIntExtra("OweState", 0);
        super.onCreate(savedInstanceState);

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("选择调拨商品");
        titleBar.setBtnLeftOnClickListener(v -> finish());
        searchKey = (EditText) findViewById(R.id.search_key);
        findViewById(R.id.btn_search).setOnClickListener(v -> {
            SearchKey = searchKey.getText().toString().trim();
            reLoad();
        });
        saveBtn = (Button) findViewById(R.id.save_btn);
        // Shows a count of zero kinds at the start.
        saveBtn.setText("确认选择(0种)");
        saveBtn.setOnClickListener(v -> saveAndFinish());
        reLoad();
    }

    @Override
    public int getLayout() {
        return R.layout.merchandise_transfer_select_list;
    }

    @Override
    public void query() {
        try {
            // Queries a page (curPageIndex, nowPageSize) of the warehouse's products matching
            // SearchKey and productState, sorted by ProductName in ascending order.
            saleAndStorageBusiness.queryProductForInventory(SearchKey, "", productState,
                    UserLoginInfo.getInstances().getContactId(), UserLoginInfo.getInstances().getSobId(),
                    curPageIndex, nowPageSize, warehouseId, "0", "ProductName", "asc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base query runs after this class's request has been issued.
        super.query();
    }

    @Override
    public void handle(Object data, MessageType type) {
        // Anything other than a business reply goes to the base handler.
        if (!(data instanceof BusinessData)) {
            super.handle(data, type);
            return;
        }
        BusinessData busiData = (BusinessData) data;
        JSONObject response = busiData.getData();
        // A failed reply only shows its message; no row or selection is changed.
        if (!response.optBoolean(BusinessData.RP_IsSuccess)) {
            alert(response.optString(BusinessData.RP_Message));
            return;
        }
        // The action name tells a product page apart from a last-used-unit reply.
        if (SaleAndStorageBusiness.ACT_QueryMerchandiseList.equals(busiData.getActionName())) {
            addData(busiData, "");
        } else if (SaleAndStorageBusiness.ACT_queryProductTranNearUnit.equals(busiData.getActionName())) {
            JSONObject unit = response.optJSONObject(BusinessData.PARAM_DATA);
            if (unit != null) applyNearUnit(unit);
        }
    }

    /**
     * The unit the product was last transferred in becomes the unit of its row and of its
     * selection; a product with more than one unit gets the unit switch of its row.
     */
    private void applyNearUnit(JSONObject unit) {
        // The reply carries the row it was asked for; the row is changed only if it still holds
        // the same product, since the list may have been reloaded since the request.
        String id = unit.optString("ProductId");
        int row = unit.optInt("Position", -1);
        JSONArray units = unit.optJSONArray("UnitList");
        // Recorded even when the row no longer matches; a missing UnitList counts as a single
        // unit.
        productHasMoreUnit.put(id.toLowerCase(), units != null && units.length() > 1);
        String unitId = unit.optString("ProductUnit");
        String unitName = unit.optString("ProductUnitName");
        String ratio = unit.optString("UnitRatio", "1");
        // With Position 2, five rows and a matching ProductId, row 2 takes the unit; an empty
        // ProductUnit leaves it unchanged.
        if (row >= 0 && row < listData.size() && id.equals(value(listData.get(row), MerchandiseTransferSelectListAdapter.PARAM_ProductId))
                && !unitId.isEmpty()) {
            Map<String, Object> item = listData.get(row);
            item.put(MerchandiseTransferSelectListAdapter.PARAM_ProductUnit, unitId);
            item.put(MerchandiseTransferSelectListAdapter.PARAM_OldSaleUnitName, unitName);
            item.put(MerchandiseTransferSelectListAdapter.PARAM_IsDecimal, unit.optString("IsDecimal", "0"));
            item.put(MerchandiseTransferSelectListAdapter.PARAM_UnitRatio, ratio);
        }
        // An already selected product follows the same unit; UnitList is stored as text, "[]" when
        // absent, even when no unit id came back.
        Map<String, Object> selected = isProductChecked(id);
        if (selected != null) {
            if (!unitId.isEmpty()) {
                selected.put("ProductUnit", unitId);
                selected.put("ProductUnitName", unitName);
                selected.put("UnitName", unitName);
                selected.put("UnitRatio", ratio);
            }
            selected.put("UnitList", units == null ? "[]" : units.toString());
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // The adapter shares listData and also gets the base's isOpenSn and this warehouse.
        return new MerchandiseTransferSelectListAdapter(this, listData, isOpenSn, warehouseId);
    }

    @Override
    public void initListItemKey() {
        String[] keys = {MerchandiseTransferSelectListAdapter.PARAM_ProductId, MerchandiseTransferSelectListAdapter.PARAM_ProductCode,
                MerchandiseTransferSelectListAdapter.PARAM_ProductName, MerchandiseTransferSelectListAdapter.PARAM_ProductUnit,
                MerchandiseTransferSelectListAdapter.PARAM_ProductUnitName, MerchandiseTransferSelectListAdapter.PARAM_CurStoreCount,
                MerchandiseTransferSelectListAdapter.PARAM_ProductForm, MerchandiseTransferSelectListAdapter.PARAM_IsDecimal,
                MerchandiseTransferSelectListAdapter.PARAM_SN_MANAGE, MerchandiseTransferSelectListAdapter.PARAM_PropertyList,
                MerchandiseTransferSelectListAdapter.PARAM_ProductImg, MerchandiseTransferSelectListAdapter.PARAM_BarCode};
        for (String k : keys) listItemKey.add(k);
    }

    public SaleAndStorageBusiness getSaleAndStorageBusiness() {
        return saleAndStorageBusiness;
    }

    /** Per product id (lower case): whether the product has more than one unit. */
    public Map<String, Object> getProductHasMoreUnit() {
        return productHasMoreUnit;
    }

    /** The serials chosen for the product being edited (productId), or null. */
    public JSONArray getCurSelectedProductSn() {
        Map<String, Object> selected = isProductChecked(productId);
        // Returns the serials only when they are stored as a JSONArray; text or a missing entry
        // gives null.
        return selected != null && selected.get("SNList") instanceof JSONArray ? (JSONArray) selected.get("SNList") : null;
    }

    public Map<String, Object> isProductChecked(String productId) {
        for (Map<String, Object> m : selectedDataList) {
            // Exact, case-sensitive match, unlike the lower-case keys of productHasMoreUnit; the
            // first match wins.
            if (String.valueOf(m.get("ProductId")).equals(productId)) return m;
        }
        return null;
    }

    public void removePerProductFor(String productId) {
        Map<String, Object> m = isProductChecked(productId);
        if (m != null) selectedDataList.remove(m);
    }

    public void updatePerProductFor(String productId, String count) {
        Map<String, Object> m = isProductChecked(productId);
        // Only an existing entry is updated, and the count is normalized by
        // StringUtil.doubleStrToStr.
        if (m != null) m.put("TranCount", StringUtil.doubleStrToStr(count));
    }

    /** Adds the row's product with the count to the selection, in the row's unit (OldSaleUnitName once set, else its main unit). */
    public void submitDataPerProduct(int clickPosition, String count, Map<String, Object> item) {
        // containsKey, not the value, decides: once applyNearUnit has set OldSaleUnitName, even an
        // empty one is used.
        String unitName = value(item, item.containsKey(MerchandiseTransferSelectListAdapter.PARAM_OldSaleUnitName)
                ? MerchandiseTransferSelectListAdapter.PARAM_OldSaleUnitName : MerchandiseTransferSelectListAdapter.PARAM_ProductUnitName);
        // Arguments are positional, so their order must match fullfillSaleMap.
        Map<String, Object> m = TransferAddActivity.fullfillSaleMap(value(item, MerchandiseTransferSelectListAdapter.PARAM_SN_MANAGE),
                value(item, MerchandiseTransferSelectListAdapter.PARAM_ProductCode), value(item, MerchandiseTransferSelectListAdapter.PARAM_ProductUnit),
                value(item, MerchandiseTransferSelectListAdapter.PARAM_ProductName), value(item, MerchandiseTransferSelectListAdapter.PARAM_ProductId),
                StringUtil.replaceNullStr(item.get(MerchandiseTransferSelectListAdapter.PARAM_UnitRatio), "1"), "", count, "", "",
                unitName, value(item, MerchandiseTransferSelectListAdapter.PARAM_IsDecimal),
                value(item, MerchandiseTransferSelectListAdapter.PARAM_CurStoreCount), "");
        // Unit name, ratio, form, properties and image are added on top of what fullfillSaleMap
        // builds.
        m.put("UnitName", unitName);
        m.put("UnitRatio", StringUtil.replaceNullStr(item.get(MerchandiseTransferSelectListAdapter.PARAM_UnitRatio), "1"));
        m.put("ProductForm", value(item, MerchandiseTransferSelectListAdapter.PARAM_ProductForm));
        m.put("PropertyList", value(item, MerchandiseTransferSelectListAdapter.PARAM_PropertyList));
        m.put("ProductImg", value(item, MerchandiseTransferSelectListAdapter.PARAM_ProductImg));
        // The old entry is removed before the new one is added, so each product appears at most
        // once.
        removePerProductFor(value(item, MerchandiseTransferSelectListAdapter.PARAM_ProductId));
        selectedDataList.add(m);
    }

    /**
     * "true" when the count may be used; otherwise the message. With OweState 0 a count above the
     * stock (in main units: count x unitRatio) gives "库存不足，无法继续调拨".
     */
    public String submitDataCheck(String productId, int clickPosition, String count, View rowView, int snManage,
                                  Map<String, Object> item, int snCount, double unitRatio) {
        try {
            JSONArray checks = new JSONArray();
            // The first check, with type 16, always applies.
            checks.put(new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, count).put(Validator.Param_Type, 16));
            // The second check, with type 6 and its own message, applies only when the row's
            // IsDecimal is "0".
            if ("0".equals(value(item, MerchandiseTransferSelectListAdapter.PARAM_IsDecimal))) {
                checks.put(new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, count).put(Validator.Param_Type, 6).put(Validator.Param_Msg, "该商品数量必须输入整数"));
            }
            JSONObject result = Validator.validatorData(checks);
            if (!result.getBoolean(Validator.Param_CanExecute)) {
                // The validator's first error message goes back to the adapter in place of "true".
                return result.getString(Validator.Param_ErrorMsg);
            }
            double stock = StringUtil.strToDouble(value(item, MerchandiseTransferSelectListAdapter.PARAM_CurStoreCount));
            // The count is converted to main units: count "3" with unitRatio 12 is 36, which is
            // more than a stock of 30 and is refused; 2 x 12 = 24 passes.
            if (oweState == 0 && StringUtil.strToDouble(count) * unitRatio > stock) {
                return "库存不足，无法继续调拨";
            }
        } catch (JSONException e) {
            // A JSONException is printed, and the method then goes on to return "true".
            e.printStackTrace();
        }
        return "true";
    }

    private void saveAndFinish() {
        if (selectedDataList.isEmpty()) {
            alert("请选择商品");
            return;
        }
        for (Map<String, Object> m : selectedDataList) {
            // Every entry is checked before any is handed over, so either all are added or none.
            if (StringUtil.strToDouble(String.valueOf(m.get("TranCount"))) <= 0) {
                alert("调拨数量必须大于0");
                return;
            }
        }
        for (Map<String, Object> m : selectedDataList) {
            // Each entry is handed to TransferAddActivity in selection order.
            TransferAddActivity.addProductInforToListData(m);
        }
        // Starts a fresh list so the static selection is empty on the next visit.
        selectedDataList = new ArrayList<Map<String, Object>>();
        setResult(1, new Intent());
        finish();
    }

    private static String value(Map<String, Object> item, String key) {
        Object o = item.get(key);
        // A missing or null value reads as "".
        return o == null ? "" : o.toString();
    }
}
