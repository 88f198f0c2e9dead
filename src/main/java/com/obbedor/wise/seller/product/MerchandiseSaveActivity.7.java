package com.obbedor.wise.seller.product;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,
        AsyncImageLoader.ImageCallback {
    public static boolean hasEditedInitStock; // 是否编辑过初始库存 页面
    public static boolean hasStartWarehouseSelectActivity; // 是否打开过仓库选择页面
    public static JSONArray unitJSONArray; // 多单位价格
    private JSONArray originalStockArray; // 原始库存数据
    private JSONArray stockArray;
    SaleAndStorageBusiness saleAndStorageBusiness;
    List<DropDownView> itemViews;
    int currentIndex;
    String buyId;
    JSONArray classList;
    JSONArray defaultInitStockArray; // 默认初始库存
    int selectedPosition;
    Drawable defaultDrawable;
    AsyncImageLoader imageLoader;
    JSONArray detailArray; // 初始库存
    JSONArray warehouseStockWarnArray;
    private String productName;
    private boolean isBarCodeChanged;
    private boolean hasChanged;
    private TitleBarView titleBar;
    private ImageView photoView;
    private ImageView extraImageView;
    private DropDownView firstDropDownView;
    private DropDownView secondDropDownView;
    private Bitmap productBitmap;
    private String classId;
    private boolean multiUnit;
    private boolean isPropertyOpen;
    private String mainUnitId;
    private String productForm;
    private String lowestPriceText;
    private String productNo;
    private String unitName;
    private String viceUnitName1;
    private String viceUnitName2;
    private String viceUnitName3;
    private double purchasePrice;
    private double wholesalePrice;
    private double lowestSalePrice;
    private int productState; // 是否启用 1表示 启用 0表示停用
    private String productId;
    private int snManageState; // sn类型
    private boolean isPendingImage;
    private boolean isReferenced;
    private boolean hasPendingIo;
    private double currentStoreCount; // 当前商品库存

    /**
     * Flattens each warehouse's SnList into one snJSONArray row per serial, tagged with that
     * warehouse's WarehouseId and BranchId. With SN management off (state 0) the array is set to
     * null. With an empty or null classList it is left as it was, not cleared.
     */
    private void buildSnJsonArray() { // 将各仓库的序列号列表转换为json array
        if (this.snManageState == 0) {
            snJSONArray = null;
            return;
        }
        if (classList == null || classList.length() == 0) {
            return;
        }
        snJSONArray = new JSONArray();
        JSONObject tmpObj = null;
        String warehouseId = "";
        JSONArray snArray = null;
        JSONObject joj = null;
        for (int index = 0; index < this.classList.length(); index++) {
            try {
                tmpObj = this.classList.getJSONObject(index);
                warehouseId = tmpObj.getString("WarehouseId");
                // A warehouse without an SnList key throws here and is skipped whole. An exception
                // partway through a list keeps the rows already added for that warehouse.
                snArray = tmpObj.getJSONArray("SnList");
                if (snArray == null || snArray.length() == 0) {
                    continue;
                }
                for (int g = 0; g < snArray.length(); g++) {
                    joj = new JSONObject();
                    joj.put("BranchId", tmpObj.getString("BranchId"));
                    // SerialId is copied only when present, so rows may lack it.
                    if (snArray.getJSONObject(g).has("SerialId")) {
                        joj.put("SerialId", snArray.getJSONObject(g).getString("SerialId"));
                    }
                    joj.put("WarehouseId", warehouseId);
                    joj.put("SerialNo", snArray.getJSONObject(g).getString("SerialNo"));
                    joj.put("SerialState", snArray.getJSONObject(g).getInt("SerialState"));
                    joj.put("SerialRemark", snArray.getJSONObject(g).getString("SerialRemark"));
                    joj.put("IsDel", snArray.getJSONObject(g).getInt("IsDel"));
                    snJSONArray.put(joj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only compares counts once the user has edited initial stock or opened warehouse selection.
     * Otherwise the current stock is checked against the SN counts. Referenced products check
     * against stockArray (StockCount) and the rest against detailArray (InitStock).
     */
    private boolean isSnCountMatched() throws JSONException {
        boolean isMatched = true;
        if (this.hasEditedInitStock || this.hasStartWarehouseSelectActivity) {
            if (this.isReferenced) {
                if (this.classList == null || this.stockArray == null) {
                    return false;
                }
                int count = this.classList.length();
                // Referenced case: every SN warehouse must exist in stockArray, but stockArray may
                // hold extra warehouses without SN entries.
                if (count > this.stockArray.length()) {
                    return false;
                }
                int index = 0;
                JSONObject snObj;
                JSONObject stockObj;
                for (int f = 0; f < count; f++) {
                    snObj = this.classList.getJSONObject(f);
                    index = findStockIndex(snObj.getString("WarehouseId"));
                    if (-1 == index) {
                        return false;
                    }
                    stockObj = this.stockArray.getJSONObject(index);
                    if (stockObj.getInt("StockCount") != snObj.getInt("SNCount")) {
                        return false;
                    }
                }
            } else {
                // Null handling: both null, or one null and the other empty, count as matched. One
                // null with the other non-empty is a mismatch.
                if (this.classList == null || this.detailArray == null) {
                    return (this.classList == null && this.detailArray == null)
                            || (this.classList == null && this.detailArray.length() == 0)
                            || (this.detailArray == null && this.classList.length() == 0);
                }

                int count = this.classList.length();
                // Unreferenced case: both arrays must list the same number of warehouses, not just
                // a subset.
                if (count != this.detailArray.length()) {
                    return false;
                }
                int index = 0;
                JSONObject snObj;
                JSONObject detailObj;
                for (int f = 0; f < count; f++) {
                    snObj = this.classList.getJSONObject(f);
                    index = findInitStockIndex(snObj.getString("WarehouseId"));
                    if (-1 == index) {
                        return false;
                    }
                    detailObj = this.detailArray.getJSONObject(index);
                    if (detailObj.getInt("InitStock") != snObj.getInt("SNCount")) {
                        // Side effect: the first mismatched entry is overwritten with SNCount
                        // before returning false, so a repeat check of that entry passes. Entries
                        // after it are not checked.
                        detailObj.put("InitStock", snObj.getInt("SNCount"));
                        return false;
                    }
                }
            }
        } else {
            isMatched = isStockSnMatched();
        }
        return isMatched;
    }

    /**
     * Only warehouses present in both arrays are compared; a stock warehouse with no SN entry
     * passes. Null arrays count as a mismatch.
     */
    private boolean isStockSnMatched() throws JSONException {
        JSONObject tmpObj;
        JSONObject snObj;
        if (this.stockArray == null || this.classList == null) {
            return false;
        }
        for (int i = 0; i < this.stockArray.length(); i++) {
            tmpObj = this.stockArray.getJSONObject(i);
            for (int j = 0; j < this.classList.length(); j++) {
                snObj = this.classList.getJSONObject(j);
                if (snObj.getString("WarehouseId").equals(tmpObj.getString("WarehouseId"))
                        && snObj.getInt("SNCount") != tmpObj.getInt("StockCount")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the first entry with this WarehouseId, or -1. detailArray must be non-null; callers
     * check this first.
     */
    private int findInitStockIndex(String warehouseId) throws JSONException {
        for (int i = 0; i < this.detailArray.length(); i++) {
            if (this.detailArray.getJSONObject(i).getString("WarehouseId").equals(warehouseId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same lookup over stockArray, which must be non-null.
     */
    private int findStockIndex(String warehouseId) throws JSONException {
        for (int i = 0; i < this.stockArray.length(); i++) {
            if (this.stockArray.getJSONObject(i).getString("WarehouseId").equals(warehouseId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Initial stock recorded for this warehouse in originalStockArray. When the warehouse is not
     * listed there, the current SN count is used instead.
     */
    private int getOriginalInitStock(final String warehouseId) {
        for (int i = 0; i < originalStockArray.length(); i++) {
            try {
                if (originalStockArray.getJSONObject(i).getString("WarehouseId").equals(warehouseId)) {
                    return originalStockArray.getJSONObject(i).getInt("InitStock");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return getSnCountByWarehouse(warehouseId);
    }

    private void fillInitStockArray() {
        JSONObject obj;
        JSONObject tmp;
        int i;
        String warehouseId;
        String price;
        String ivnAmt;
        int snCount = 0;
        // When detailArray exists, its rows are updated in place. When it is null, rows are built
        // from classList, but only with SN management on.
        if (this.detailArray != null) {
            if (this.detailArray.length() == 0) {
                return;
            }
            for (i = 0; i < this.detailArray.length(); i++) {
                try {
                    obj = this.detailArray.getJSONObject(i);
                    // With SN off, existing rows keep their entered InitStock and only add to the
                    // total.
                    if (this.isOpenSn && this.snManageState != 0) {
                        warehouseId = obj.getString("WarehouseId");
                        // Referenced products keep their original initial stock; the others take
                        // the current SN count.
                        if (this.isReferenced && this.originalStockArray != null) {
                            snCount = getOriginalInitStock(warehouseId);
                        } else {
                            snCount = getSnCountByWarehouse(warehouseId);
                        }
                        ivnAmt = calcInitAmt(snCount, obj.getString("InitPrice"));
                        // InitStock is written as a string here but as an int in the branch that
                        // builds new rows.
                        obj.put("InitStock", StringUtil.intToString(snCount));
                        obj.put("InitAmt", ivnAmt);
                    }
                    // currentStoreCount is added to, never reset here, so each call accumulates
                    // onto the previous total.
                    this.currentStoreCount += StringUtil
                            .strToDouble(obj.get("InitStock").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!this.isOpenSn || this.snManageState == 0 || this.classList == null) {
                return;
            }
            this.detailArray = new JSONArray();
            for (i = 0; i < this.classList.length(); i++) {
                tmp = new JSONObject();
                try {
                    warehouseId = this.classList.getJSONObject(i).getString("WarehouseId");
                    String branchId = this.classList.getJSONObject(i).getString("BranchId");
                    tmp.put("WarehouseId", warehouseId);
                    tmp.put("BranchId", branchId);
                    if (this.isReferenced && this.originalStockArray != null) {
                        snCount = getOriginalInitStock(warehouseId);
                    } else {
                        snCount = getSnCountByWarehouse(warehouseId);
                    }
                    tmp.put("InitStock", snCount);
                    if (this.classList.getJSONObject(i).has("WarehouseName")) {
                        tmp.put("WarehouseName", this.classList.getJSONObject(i).getString(
                                "WarehouseName"));
                    }
                    if (this.classList.getJSONObject(i).has("BranchName")) {
                        tmp.put("BranchName", this.classList.getJSONObject(i).getString(
                                "BranchName"));
                    }
                    // Only edit mode looks up the stored initial price; the other modes start from
                    // "0.00".
                    if (subclassType.equals("EditMerchandise")) {
                        price = getInitPriceByWarehouse(warehouseId);
                        // InitAmt here uses the current SN count even when InitStock came from
                        // originalStockArray.
                        ivnAmt = calcInitAmt(getSnCountByWarehouse(warehouseId), price);
                        tmp.put("InitPrice", price);
                        tmp.put("InitAmt", ivnAmt);
                    } else {
                        tmp.put("InitPrice", "0.00");
                        tmp.put("InitAmt", "0.00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.detailArray.put(tmp);
            }
        }
    }

    /**
     * Variant of fillInitStockArray that prefers an InitStock value carried on the classList entry
     * over the SN count. It also copies ProductCount.
     */
    private void fillInitStockBySn() {
        JSONObject obj;
        JSONObject tmp;
        int i;
        String warehouseId;
        String price;
        String ivnAmt;
        String branchId;
        int snCount = 0;
        if (detailArray != null) {
            if (detailArray.length() == 0) {
                return;
            }
            for (i = 0; i < detailArray.length(); i++) {
                try {
                    obj = detailArray.getJSONObject(i);
                    // With SN off, rows are left untouched.
                    if (!isOpenSn || snManageState == 0) {
                        continue;
                    }
                    warehouseId = obj.getString("WarehouseId");
                    if (hasWarehouseField(warehouseId, "InitStock")) {
                        snCount = getWarehouseIntField(warehouseId, "InitStock");
                    } else {
                        snCount = getSnCountByWarehouse(warehouseId);
                    }
                    ivnAmt = calcInitAmt(snCount, obj.getString("InitPrice"));
                    obj.put("InitStock", StringUtil.intToString(snCount));
                    obj.put("InitAmt", ivnAmt);
                    // ProductCount is 0 when the classList entry lacks it, since
                    // getWarehouseIntField returns 0 after a failed read.
                    obj.put("ProductCount", getWarehouseIntField(warehouseId, "ProductCount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!isOpenSn || snManageState == 0 || classList == null) {
                return;
            }
            detailArray = new JSONArray();
            for (i = 0; i < classList.length(); i++) {
                tmp = new JSONObject();
                try {
                    warehouseId = classList.getJSONObject(i).getString("WarehouseId");
                    branchId = classList.getJSONObject(i).getString("BranchId");
                    tmp.put("WarehouseId", warehouseId);
                    tmp.put("BranchId", branchId);
                    if (hasWarehouseField(warehouseId, "InitStock")) {
                        snCount = getWarehouseIntField(warehouseId, "InitStock");
                    } else {
                        snCount = getSnCountByWarehouse(warehouseId);
                    }

                    tmp.put("InitStock", snCount);
                    if (classList.getJSONObject(i).has("WarehouseName")) {
                        tmp.put("WarehouseName", classList.getJSONObject(i).getString("WarehouseName"));
                    }
                    if (classList.getJSONObject(i).has("BranchName")) {
                        tmp.put("BranchName", classList.getJSONObject(i).getString("BranchName"));
                    }
                    // ProductCount is only added to newly built rows in edit mode.
                    if (subclassType.equals("EditMerchandise")) {
                        price = getInitPriceByWarehouse(warehouseId);
                        ivnAmt = calcInitAmt(snCount, price);
                        tmp.put("InitPrice", price);
                        tmp.put("InitAmt", ivnAmt);
                        tmp.put("ProductCount", getWarehouseIntField(warehouseId, "ProductCount"));
                    } else {
                        tmp.put("InitPrice", "0.00");
                        tmp.put("InitAmt", "0.00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                detailArray.put(tmp);
            }
        }
    }

    /**
     * Appends copies of the default initial stock rows to detailArray without clearing it. Calling
     * this twice duplicates every warehouse.
     */
    private void copyEditInitStock() {
        if (defaultInitStockArray == null || defaultInitStockArray.length() == 0) {
            return;
        }
        JSONObject obj;
        if (detailArray == null) {
            detailArray = new JSONArray();
        }
        for (int i = 0; i < defaultInitStockArray.length(); i++) {
            try {
                obj = defaultInitStockArray.getJSONObject(i);
                JSONObject tmp = new JSONObject();
                // Only these five fields are copied; names such as WarehouseName are not.
                tmp.put("InitStock", BusiUtil.getValue(obj, "InitStock"));
                tmp.put("InitPrice", BusiUtil.getValue(obj, "InitPrice"));
                tmp.put("InitAmt", BusiUtil.getValue(obj, "InitAmt"));
                tmp.put("WarehouseId", BusiUtil.getValue(obj, "WarehouseId"));
                tmp.put("BranchId", BusiUtil.getValue(obj, "BranchId"));
                detailArray.put(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Initial price of the first default row for this warehouse, or "0.00" when none matches or
     * there are no defaults.
     */
    private String getInitPriceByWarehouse(String warehouseId) {
        String ret = "0.00";
        if (defaultInitStockArray != null) {
            for (int i = 0; i < defaultInitStockArray.length(); i++) {
                try {
                    JSONObject obj = defaultInitStockArray.getJSONObject(i);
                    if (warehouseId.equals(obj.getString("WarehouseId"))) {
                        ret = obj.getString("InitPrice");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * SNCount of the first classList entry for this warehouse. Returns 0 when classList is null,
     * the warehouse is absent or the field cannot be read.
     */
    private int getSnCountByWarehouse(String warehouseId) {
        if (classList == null) {
            return 0;
        }
        for (int i = 0; i < this.classList.length(); i++) {
            try {
                if (warehouseId.equals(this.classList.getJSONObject(i).getString("WarehouseId"))) {
                    return this.classList.getJSONObject(i).getInt("SNCount");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Only the first entry with this WarehouseId is checked for the field.
     */
    private boolean hasWarehouseField(String warehouseId, String fieldName) {
        if (classList == null) {
            return false;
        }
        for (int i = 0; i < this.classList.length(); i++) {
            try {
                if (warehouseId.equals(this.classList.getJSONObject(i).getString("WarehouseId"))) {
                    return this.classList.getJSONObject(i).has(fieldName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns 0 when the field is missing. The JSONException is caught and the loop runs on
     * without another match.
     */
    private int getWarehouseIntField(String warehouseId, String fieldName) {
        if (classList == null) {
            return 0;
        }
        for (int i = 0; i < this.classList.length(); i++) {
            try {
                if (warehouseId.equals(this.classList.getJSONObject(i).getString("WarehouseId"))) {
                    return this.classList.getJSONObject(i).getInt(fieldName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Amount = price × count. For example "12.50" with 4 serials gives 50.0, formatted by
     * StringUtil.doubleToString.
     */
    private String calcInitAmt(int snCount, String initPrice) {
        return StringUtil.doubleToString(StringUtil.strToDouble(initPrice) * snCount);
    }

    // 为每个单位补齐默认价格、条码、主单位标记及排序
    private void fillUnitDefaults() {
        if (unitJSONArray == null || unitJSONArray.length() == 0) {
            return;
        }
        JSONObject unitObj;
        for (int i = 0; i < unitJSONArray.length(); i++) {
            try {
                unitObj = unitJSONArray.getJSONObject(i);
                if (!unitObj.has("SalePrice")) {
                    unitObj.put("SalePrice", "0.00");
                }
                if (!unitObj.has("PFPrice")) {
                    unitObj.put("PFPrice", "0.00");
                }
                if (!unitObj.has("LowerPrice")) {
                    unitObj.put("LowerPrice", "0.00");
                }
                if (!unitObj.has("BuyPrice")) {
                    unitObj.put("BuyPrice", "0.00");
                }
                if (!unitObj.has("BarCode")) {
                    unitObj.put("BarCode", "");
                }
                // Array order decides the main unit: index 0 is always the main unit with ratio 1,
                // and every other unit is marked non-main. ShowSort follows the same order.
                if (i == 0) {
                    unitObj.put("IsMainUnit", 1);
                    unitObj.put("UnitRatio", 1);
                } else {
                    unitObj.put("IsMainUnit", 0);
                }
                // Client wholesale prices, when present, overwrite PFPrice1 to PFPrice3.
                if (unitObj.has("ClientPFPrice1")) {
                    unitObj.put("PFPrice1", unitObj.get("ClientPFPrice1"));
                }
                if (unitObj.has("ClientPFPrice2")) {
                    unitObj.put("PFPrice2", unitObj.get("ClientPFPrice2"));
                }
                if (unitObj.has("ClientPFPrice3")) {
                    unitObj.put("PFPrice3", unitObj.get("ClientPFPrice3"));
                }
                unitObj.put("ShowSort", i);
                // UnitValue mirrors UnitId so both keys carry the same id.
                if (unitObj.has(UnitListAdapter.PARAM_UnitId)) {
                    unitObj.put(UnitListAdapter.PARAM_UnitValue, unitObj.getString(UnitListAdapter.PARAM_UnitId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the instance state and the static state shared across instances, then rebuilds the
     * screen. setContentView must come before getAllViews so the view references point at the new
     * layout, and initData runs last to fill them.
     */
    private void resetState() {
        this.productId = "";
        this.hasPendingIo = false;
        this.hasStartWarehouseSelectActivity = false;
        MerchandiseSaveActivity.hasEditedInitStock = false;
        this.isReferenced = false;
        this.productBitmap = null;
        this.classId = "";
        this.multiUnit = false;
        this.isPropertyOpen = false;
        this.mainUnitId = "";
        this.productForm = "";
        this.lowestPriceText = "";
        this.productNo = "";
        this.unitName = "";
        this.viceUnitName1 = "";
        this.viceUnitName2 = "";
        this.viceUnitName3 = "";
        this.purchasePrice = 0;
        this.wholesalePrice = 0;
        this.lowestSalePrice = 0;
        // 1 means enabled, so a reset product starts enabled.
        this.productState = 1;
        warehouseArray = null;
        this.buyId = "";
        unitJSONArray = null;
        snJSONArray = null;
        this.classList = null;
        this.detailArray = null;
        this.warehouseStockWarnArray = null;
        this.defaultInitStockArray = null;
        this.snManageState = 0;
        setContentView(R.layout.merchandise_save);
        getAllViews();
        initData();
    }

    /**
     * Returns false after showing a message on the first failed rule. Price fields and the barcode
     * format are only checked for single-unit products.
     */
    private boolean validateInput(String name, String cardNo, String retailPrice,
            String wholesalePrice, String lowestPrice, String purchasePrice, String barCode) {
        try {
            JSONArray inputArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put(Validator.Param_Tip, "\u5546\u54c1\u540d\u79f0").put(
                    Validator.Param_MustInput, true).put(Validator.Param_Value, name);
            inputArray.put(object);

            object = new JSONObject();
            object.put(Validator.Param_Tip, "\u5546\u54c1\u7f16\u53f7").put(Validator.Param_MustInput,
                    true)
                    .put(Validator.Param_Value, cardNo);
            inputArray.put(object);

            object = new JSONObject();
            object.put(Validator.Param_Tip, "\u5355\u4f4d").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, unitName).put(Validator.Param_FieldType, 2);
            inputArray.put(object);

            // Prices are optional here but must pass type 4 when given.
            if (!this.multiUnit) {
                object = new JSONObject(); // 零售价
                object.put(Validator.Param_Tip, "\u96f6\u552e\u4ef7").put(Validator.Param_MustInput, false).put(
                        Validator.Param_Value, retailPrice).put(Validator.Param_Type, 4);
                inputArray.put(object);

                object = new JSONObject(); // 批发价
                object.put(Validator.Param_Tip, "\u6279\u53d1\u4ef7").put(Validator.Param_MustInput, false).put(
                        Validator.Param_Value, wholesalePrice).put(Validator.Param_Type, 4);
                inputArray.put(object);

                object = new JSONObject(); // 最低销售价
                object.put(Validator.Param_Tip, "\u6700\u4f4e\u9500\u552e\u4ef7").put(Validator.Param_MustInput, false).put(
                        Validator.Param_Value, lowestPrice).put(Validator.Param_Type, 4);
                inputArray.put(object);

                object = new JSONObject(); // 参考进货价
                object.put(Validator.Param_Tip, "\u53c2\u8003\u8fdb\u8d27\u4ef7").put(Validator.Param_MustInput, false).put(
                        Validator.Param_Value, purchasePrice).put(Validator.Param_Type, 4);
                inputArray.put(object);
            }

            JSONObject result = Validator.validatorData(inputArray);
            if (!result.getBoolean(Validator.Param_CanExecute)) {
                alert(result.getString(Validator.Param_ErrorMsg));
                return false;
            }
            // An empty barcode is allowed; only a non-empty one must match the barcode format.
            if (!this.multiUnit && StringUtil.isStringNotEmpty(barCode) && !StringUtil.isBarcodeFormat(barCode)) {
                alert(getResources().getString(R.string.barcode_format_error));
                return false;
            }
            // Only SN management state 1 needs the SN count to match the stock. The message
            // differs depending on whether hasChanged is set.
            if (this.isOpenSn && this.snManageState == 1 && !isSnCountMatched()) {
                if (!this.hasChanged) {
                    AndroidUtil.showToastMessage(this, getResources().getString(R.string.stock_sn_count_diff), 1);
                } else {
                    AndroidUtil.showToastMessage(this, getResources().getString(R.string.add_sn_tip), 1);
                }
                return false;
            }
            // A product with pending documents (hasPendingIo) cannot be switched to disabled
            // (state 0).
            if (this.productState == 0 && this.hasPendingIo) {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.stop_product_tip), 1);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // These static arrays outlive the activity, so they are cleared here to keep the next
        // instance from seeing this product's data. The two static flags are reset only in
        // resetState.
        unitJSONArray = null;
        snJSONArray = null;
        warehouseArray = null;
        super.onDestroy();
    }

    /**
     * A load flagged by isPendingImage is converted to a bitmap and cached under buyId once, then
     * the flag is cleared. Every successful load also becomes the default drawable.
     */
    @Override
    public void imageLoaded(final ImageView imageView, final Drawable bitmap,
                            final String imageUrl) {
        if (bitmap != null) {
            if (isPendingImage) {
                isPendingImage = false;
                productBitmap = AndroidUtil.drawableToBitamp(bitmap);
                savePhotoToCache(buyId);
            }
            defaultDrawable = bitmap;
            imageView.setImageDrawable(bitmap);
        } else {
            // On a failed load, only the detail view shows the placeholder, and it goes on
            // photoView rather than the ImageView passed in.
            if (this.subclassType.equals("ViewMerchandiseDetail")) {
                photoView.setImageResource(R.drawable.no_photo);
            }
        }
    }
}
