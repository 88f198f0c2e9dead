/*
 * Lets the user tick packages of one warehouse, set a count and a price for each, and hand the
 * ticked lines back to the product picker. All selection state is static, so the list adapter can
 * reach it through the static methods. perSelectedList holds this visit's lines and is seeded in
 * onCreate from copies of the last confirmed list; confirmSelection copies it into
 * selectedSavePackgeDataList and finishes with result 1. Search and paging go through query, whose
 * answer arrives in handle. submitDataCheck checks a count against each component's stock, and
 * submitDataPerProduct and updatePerProductFor build and update the lines.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandisePackageSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品套餐选择列表页: lists the packages of a warehouse; the user ticks packages and sets count
 * and price per package (the adapter calls the static methods below). Confirming hands the picked
 * packages to the product picker in selectedSavePackgeDataList with result 1.
 */
public class MerchandisePackageSelectListActivity extends BaseListActivity {

    /** Packages confirmed on the last visit (read by the product pickers after result 1). */
    public static List<Map<String, Object>> selectedSavePackgeDataList = null;
    /** Row last ticked. */
    public static int position = -1;
    /** Row whose count/price field was last edited. */
    public static View editingView = null;

    /** Packages ticked on this visit. */
    private static List<Map<String, Object>> perSelectedList = new ArrayList<Map<String, Object>>();
    /**
     * Same list object as the base class listData, so updateDiscountDate can also mark the loaded
     * rows.
     */
    private static List<Map<String, Object>> rows = null;
    /** 1: stock may go negative (warn only); 0: a package short of stock cannot be sold. */
    private static int oweState = 0;
    /** "1": sale lines (Sale* keys); otherwise return lines (Return* keys). */
    private static String classType = "1";
    private static String warehouseId = "";
    private static String warehouseName = "";

    private static final String HINT_NO_STOCK = "库存不足，无法继续销售";
    private static final String HINT_NEGATIVE = "该商品套餐中部分商品库存不足，继续销售将会导致负库存";

    private SaleAndStorageBusiness saleAndStorageBusiness;
    private String searchKey = "";
    private boolean discountEnabled = false;
    private double defaultDiscountRate = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static fields are set again from the intent on each visit, so values left by an
        // earlier visit do not carry over.
        warehouseId = StringUtil.replaceNullStr(getIntent().getStringExtra("WarehouseId"));
        warehouseName = StringUtil.replaceNullStr(getIntent().getStringExtra("WarehouseName"));
        oweState = getIntent().getIntExtra("OweState", 0);
        // Without a Type extra the screen builds sale lines; a Type extra of null makes classType
        // null, which is not "1" and so builds return lines.
        classType = getIntent().hasExtra("Type") ? getIntent().getStringExtra("Type") : "1";
        discountEnabled = getIntent().getBooleanExtra("IsOpenSaleDetailDiscount", false);
        defaultDiscountRate = getIntent().getDoubleExtra("SaleDetailDiscount", 100);
        // Each confirmed line is copied into a new map, so edits made on this visit reach the
        // confirmed lines only when the user confirms again.
        perSelectedList = new ArrayList<Map<String, Object>>();
        if (selectedSavePackgeDataList != null)
            for (Map<String, Object> m : selectedSavePackgeDataList)
                perSelectedList.add(new HashMap<String, Object>(m));
        // Clears the adapter's static list and the last-ticked and last-edited markers before the
        // base class builds the screen.
        MerchandisePackageSelectListAdapter.subViewPackageList = new ArrayList<>();
        position = -1;
        editingView = null;
        super.onCreate(savedInstanceState);
        rows = listData;
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        initView();
        reLoad();
    }

    private void initView() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("选择套餐");
        titleBar.btnLeft.setOnClickListener(v -> finish());
        titleBar.setBtnRightFirst(R.drawable.title_save_btn, v -> confirmSelection(), "确定");

        final EditText keyEdit = (EditText) findViewById(R.id.search_key);
        keyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the field has text.
                findViewById(R.id.btn_clear_search).setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        keyEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // IME_NULL also covers an enter key press from a hardware keyboard; each new search
            // empties the adapter's static list before reloading.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {
                searchKey = keyEdit.getText().toString().trim();
                MerchandisePackageSelectListAdapter.subViewPackageList = new ArrayList<>();
                reLoad();
            }
            // Returning false lets the editor's default action run as well.
            return false;
        });
        findViewById(R.id.btn_clear_search).setOnClickListener(v -> {
            keyEdit.setText("");
            searchKey = "";
            MerchandisePackageSelectListAdapter.subViewPackageList = new ArrayList<>();
            reLoad();
        });
    }

    /** Hands the ticked packages back (result 1). */
    private void confirmSelection() {
        // A new list is made so that later changes to which lines perSelectedList holds do not
        // alter what was handed back; the line maps themselves are shared.
        selectedSavePackgeDataList = new ArrayList<Map<String, Object>>(perSelectedList);
        setResult(1);
        finish();
    }

    @Override
    public void query() {
        try {
            // Asks the back-end for one page of this warehouse's packages that match the search
            // key; the answer comes back through handle.
            saleAndStorageBusiness.queryProductPackage(searchKey, warehouseId, "1", curPageIndex, APPConstants.PageBigSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }

    @Override
    public int getLayout() {
        return R.layout.merchandise_package_list;
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new MerchandisePackageSelectListAdapter(this, listData, discountEnabled, defaultDiscountRate);
    }

    @Override
    public void initListItemKey() {
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_ProductId);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTName);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTId);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_ProductUnit);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTPrice);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_SalePrice);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTState);
        // WarehouseId is kept on each row so that a ticked line can be matched to its warehouse.
        listItemKey.add("WarehouseId");
    }

    @Override
    public void handle(Object msg, MessageType messageType) {
        try {
            if (msg instanceof BusinessData) {
                BusinessData data = (BusinessData) msg;
                if (SaleAndStorageBusiness.ACT_QueryProductPackage.equals(data.getActionName())) {
                    if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                        addData(data, "");
                        // Rows the back-end sent without a warehouse take this screen's warehouse,
                        // so isProductChecked and submitDataPerProduct can match them by
                        // warehouse.
                        for (Map<String, Object> row : listData) {
                            if (StringUtil.isStringEmpty(row.get("WarehouseId")))
                                row.put("WarehouseId", warehouseId);
                        }
                    } else if (BusinessData.TimeOutCode.equals(data.getData().optString(BusinessData.RequstState))) {
                        // On a time-out the user may retry, which refreshes the list; cancelling
                        // does nothing.
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",
                                (DialogInterface d, int w) -> onRefresh(), (DialogInterface d, int w) -> { });
                    } else {
                        sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base class sees every message, whatever its action or outcome.
        super.handle(msg, messageType);
    }

    /** The ticked line of this package in this warehouse, or null. */
    public static Map<String, Object> isProductChecked(String ptId, String whId) {
        // ptId must not be null because it is the receiver of the comparison; the first line with
        // the same package and warehouse, compared without case, is returned.
        for (Map<String, Object> m : perSelectedList) {
            if (ptId.equalsIgnoreCase(StringUtil.replaceNullStr(m.get("PTId")))
                    && StringUtil.replaceNullStr(whId).equalsIgnoreCase(StringUtil.replaceNullStr(m.get("WarehouseId"))))
                return m;
        }
        return null;
    }

    /** Unticks the package. */
    public static void removePerProductFor(String ptId, String whId) {
        Map<String, Object> m = isProductChecked(ptId, whId);
        if (m != null)
            perSelectedList.remove(m);
    }

    /**
     * Checks count and stock for count packages: "true" when it may be sold, HINT_NO_STOCK when a
     * product of the package is short and stock must not go negative, HINT_NEGATIVE when it is
     * short but may go negative, or a message about the count.
     */
    public static String submitDataCheck(String ptId, int pos, String price, String count, int type, View rootView, Map item) {
        // The count is checked before the price, so a bad count is reported first; the message is
        // returned for the caller to show.
        double n = StringUtil.strToDouble(count);
        if (n <= 0)
            return "数量必须大于0";
        if (StringUtil.strToDouble(price) < 0)
            return "单价不能小于0";
        // Without a component array there is no stock to check against, so the package passes.
        if (item == null || !(item.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail) instanceof JSONArray))
            return "true";
        JSONArray detail = (JSONArray) item.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);
        for (int i = 0; i < detail.length(); i++) {
            JSONObject p = detail.optJSONObject(i);
            if (p == null)
                continue;
            // The need in the component's main unit is packages times components per package times
            // unit ratio: count 2, PTCount 3 and ratio 6 need 36, so a stock of 30 is short. A
            // missing PTCount counts as 1 and missing stock as 0.
            double need = n * StringUtil.strToDouble(p.optString(MerchandisePackageSelectListAdapter.PARAM_PTCount, "1"))
                    * unitRatio(p);
            // The first short component decides: with oweState 1 the caller gets a warning,
            // otherwise a refusal.
            if (StringUtil.strToDouble(p.optString(MerchandisePackageSelectListAdapter.PARAM_CurStoreCount, "0")) < need)
                return oweState == 1 ? HINT_NEGATIVE : HINT_NO_STOCK;
        }
        return "true";
    }

    /** Ratio of the component's unit to its main unit (1 when unknown). */
    private static double unitRatio(JSONObject p) {
        JSONArray units = p.optJSONArray("UnitList");
        // The component's unit comes from ProductUnit, falling back to UnitId.
        String unitId = p.optString(MerchandisePackageSelectListAdapter.PARAM_ProductUnit, p.optString("UnitId"));
        if (units != null) {
            for (int i = 0; i < units.length(); i++) {
                JSONObject u = units.optJSONObject(i);
                if (u != null && u.optString("UnitId").equalsIgnoreCase(unitId)) {
                    double r = StringUtil.strToDouble(u.optString("UnitRatio", "1"));
                    // A ratio of 0 is read as 1 so that it cannot wipe out the need and let any
                    // stock pass.
                    return r == 0 ? 1 : r;
                }
            }
        }
        // No unit list, or no matching unit, means the component is counted in its main unit.
        return 1;
    }

    /** Ticks the package at pos with count and price. */
    public static void submitDataPerProduct(int pos, String count, String price, Map item) {
        if (item == null)
            return;
        String ptId = StringUtil.replaceNullStr(item.get(MerchandisePackageSelectListAdapter.PARAM_PTId));
        String whId = StringUtil.replaceNullStr(item.get("WarehouseId"));
        // Any earlier line for the same package and warehouse is dropped first, so ticking again
        // replaces that line instead of adding a second one.
        removePerProductFor(ptId, whId);
        Map<String, Object> line = new HashMap<String, Object>();
        String ptName = StringUtil.replaceNullStr(item.get(MerchandisePackageSelectListAdapter.PARAM_PTName));
        String productId = StringUtil.replaceNullStr(item.get(MerchandisePackageSelectListAdapter.PARAM_ProductId));
        line.put("PTId", ptId);
        line.put("PTName", ptName);
        line.put("ProductName", ptName);
        // A package with no ProductId uses its PTId, so every line carries a product id.
        line.put("ProductId", StringUtil.isStringEmpty(productId) ? ptId : productId);
        line.put("ProductUnit", StringUtil.replaceNullStr(item.get(MerchandisePackageSelectListAdapter.PARAM_ProductUnit)));
        line.put("ProductUnitName", "");
        line.put("PackageDetail", item.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail));
        // Package lines are fixed as not serial-managed, whole-numbered and tax-free, which is why
        // the after-tax amount equals the amount.
        line.put("SNManage", "0");
        line.put("IsDecimal", "0");
        line.put("RefPrice", StringUtil.replaceNullStr(item.get(MerchandisePackageSelectListAdapter.PARAM_SalePrice)));
        line.put("TaxRate", "0");
        line.put("TaxAmt", "0");
        line.put("WarehouseId", whId);
        line.put("WarehouseName", warehouseName);
        // A discount that updateDiscountDate set on the row is carried into the new line.
        if (item.containsKey("DiscountRate"))
            line.put("DiscountRate", item.get("DiscountRate"));
        perSelectedList.add(line);
        // The line is filled after it is added; this works because the list holds the same map
        // object.
        setCountAndPrice(line, count, price);
        position = pos;
    }

    /** Count (type 1) or price (type 0) of a ticked package changed: the line follows. */
    public static void updatePerProductFor(String ptId, String price, String count, int type) {
        for (Map<String, Object> m : perSelectedList) {
            // Lines are matched against this screen's warehouse, and every matching line is
            // updated.
            if (ptId.equalsIgnoreCase(StringUtil.replaceNullStr(m.get("PTId")))
                    && warehouseId.equalsIgnoreCase(StringUtil.replaceNullStr(m.get("WarehouseId"))))
                setCountAndPrice(m, count, price);
        }
    }

    private static void setCountAndPrice(Map<String, Object> line, String count, String price) {
        // The amount is count times price, formatted to the money digits: count "3" at price
        // "12.5" gives 37.5.
        double amt = StringUtil.mul(StringUtil.strToDouble(count), StringUtil.strToDouble(price));
        String amtStr = StringUtil.parseMoneyEdit("" + amt, MoneyDecimalDigits);
        // classType picks which set of keys the bill reads: Sale* keys for sales, Return* keys for
        // returns.
        if ("1".equals(classType)) {
            line.put("SaleCount", count);
            line.put("SalePrice", price);
            line.put("SaleAmt", amtStr);
        } else {
            line.put("ReturnCount", count);
            line.put("ReturnPrice", price);
            line.put("ReturnAmt", amtStr);
        }
        line.put("AfterTaxAmt", amtStr);
    }

    /** The discount rate typed for a package (keyed by its PTId). */
    public void updateDiscountDate(String ptId, String percent) {
        for (Map<String, Object> m : perSelectedList) {
            // The discount is matched by package only, so lines in every warehouse take it.
            if (ptId.equalsIgnoreCase(StringUtil.replaceNullStr(m.get("PTId"))))
                m.put("DiscountRate", percent);
        }
        // The loaded rows are marked too, so a later re-tick carries the rate into the new line.
        if (rows != null) {
            for (Map<String, Object> m : rows) {
                if (ptId.equalsIgnoreCase(StringUtil.replaceNullStr(m.get("PTId"))))
                    m.put("DiscountRate", percent);
            }
        }
    }
}
