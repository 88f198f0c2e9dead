// Stand-in for the shop back-end server (not available): the actions of the base data screens —
// units, warehouses, branches, bank accounts, product classes and products.
package stubs.backend;

import static stubs.backend.StartActions.now;
import static stubs.backend.StartActions.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Base data, each record kept per shop (ContactId, from the common login fields):
 * <ul>
 * <li>"Unit" {UnitId, UnitValue (= UnitId), UnitName, IsDecimal "0"/"1", StrIsDecimal, UnitRemark,
 * IsStop "0"/"1", IsSys, StrIsSys}.</li>
 * <li>"Warehouse" {WarehouseId, BranchId, BranchName, WarehouseName, WarehouseCode, WarehouseLink,
 * WarehouseTel, WarehouseEmail, WarehouseZipCode, WarehouseAddress, WarehouseRemark, IsStop,
 * DefaultOption, IsSys, IsLocked "0"/"1"}; the shop's first warehouse comes from registration.</li>
 * <li>"Branch" {BranchId, BranchName, BranchCode, BranchLink, BranchTel, BranchEmail, BranchZip,
 * BranchAddress, BranchRemark, IsStop, IsSys}; a branch row in a list also carries WarehouseList,
 * the names of its warehouses.</li>
 * <li>"Account" {AccountId, AccountSimpleName (its name), AccountName (the bank), AccountNumber,
 * BankAccountName, InitAmt,
 * InitAmtStr, TotalAmt, AccountRemark, IsStop, StrIsStop, DefaultOption, BranchId, BranchName,
 * AccountType, IsSys}.</li>
 * <li>"ProductClass" {ClassId, ClassName, ParentClassId, IsSys}; the shop's default class (IsSys
 * "1", the bill defaults' DefaulstProductClassList) is made when first asked for.</li>
 * <li>"Product" {ProductId, ProductName, ProductCode, BarCode, ProductUnit, ProductUnitName,
 * ProductSalePrice, ProductCostPrice, PFPrice, ClassId, ClassName, ProductState (1 in use, 0
 * stopped), IsShelf, ProductLabel, UnitJSONArray (its units with bar codes and prices; the first
 * gives the listed unit, bar code and prices), WarehouseInitStockArray, WarehouseStockWarnArray,
 * CurStoreCount, HighestInventory/LowestInventory, ...}: what the product screen saved; the change
 * of a warehouse's initial stock moves the product's stock there ("WarehouseStock").</li>
 * <li>"ProductSN" {SerialId, SerialNo, ProductId, WarehouseId, BranchId, SerialRemark, SerialState}:
 * the serials the product screens sent (SnJSONArray, or SnList of the SNWarehouseList rows); stock-in
 * stores them too.</li>
 * </ul>
 * A record in use elsewhere is not removed (a unit used by a product, a class with products or sub
 * classes, a warehouse or account that is the default, a branch with warehouses).
 */
public class BaseDataActions implements BackendServer.ActionGroup {

    public static final String ACT_UNIT_LIST = "ACT_UnitSetting_QueryUnitList";
    public static final String ACT_UNIT_DROP_DOWN = "ACT_UnitSetting_QueryUnitDropDownList";
    public static final String ACT_UNIT_BY_ID = "ACT_UnitSetting_QueryUnitById";
    public static final String ACT_UNIT_SAVE = "ACT_UnitSetting_SaveUnit";
    public static final String ACT_UNIT_REMOVE = "ACT_UnitSetting_RemoveUnit";

    public static final String ACT_WAREHOUSE_LIST = "ACT_WareHouse_QueryWareHouseList";
    public static final String ACT_WAREHOUSE_DROP_DOWN = "ACT_WareHouse_QueryWareHouseDropDownList";
    public static final String ACT_WAREHOUSE_BY_ID = "ACT_WareHouse_QueryWareHouseById";
    public static final String ACT_WAREHOUSE_COUNT = "ACT_WareHouse_QueryWareHouseCount";
    public static final String ACT_WAREHOUSE_SAVE = "ACT_WareHouse_SaveWareHouse";
    public static final String ACT_WAREHOUSE_REMOVE = "ACT_WareHouse_RemoveWareHouseById";
    public static final String ACT_WAREHOUSE_LOCK = "ACT_WareHouse_UpdateWarehouseLockState";

    public static final String ACT_BRANCH_LIST = "ACT_Branch_QueryBranchList";
    public static final String ACT_BRANCH_BY_ID = "ACT_Branch_QueryBranchById";
    public static final String ACT_BRANCH_EXIST = "ACT_Branch_queryBranchExist";
    public static final String ACT_BRANCH_SAVE = "ACT_Branch_SaveBranch";
    public static final String ACT_BRANCH_REMOVE = "ACT_Branch_RemoveBranchById";

    public static final String ACT_ACCOUNT_LIST = "LoadBusiness.QueryAccountList";
    public static final String ACT_ACCOUNT_BY_ID = "LoadBusiness.QueryAccountById";
    public static final String ACT_ACCOUNT_COUNT = "LoadBusiness.QueryAccountCount";
    public static final String ACT_ACCOUNT_SAVE = "LoadBusiness.SaveAccount";
    public static final String ACT_ACCOUNT_REMOVE = "LoadBusiness.RemoveAccount";

    public static final String ACT_CLASS_LIST = "ACT_ProductClassSetting_QueryProductClassList";
    public static final String ACT_CLASS_SAVE = "ACT_ProductClassSetting_SaveProductClass";
    public static final String ACT_CLASS_REMOVE = "ACT_ProductClassSetting_RemoveProductClass";

    public static final String ACT_PRODUCT_LIST = "QueryMerchandiseList";
    public static final String ACT_PRODUCT_BY_ID = "ACT_QueryMerchandiseById";
    public static final String ACT_PRODUCT_SAVE = "ACT_SaveMerchandise";
    public static final String ACT_PRODUCT_REMOVE = "ACT_RemoveMerchandise";
    public static final String ACT_PRODUCT_STATE = "ACT_UpdateProductState";
    public static final String ACT_PRODUCT_SHELF = "ACT_PRODUCT_BATCH_SHELF";
    public static final String ACT_BARCODE_EXIST = "ACT_SaleAndStorage_QueryBarCodeExist";
    public static final String ACT_PRODUCT_STOCK_SPREAD = "SalesProfitBusiness.ACT_QueryMerchandiseStockDetail";
    public static final String ACT_PRODUCT_INIT_STOCK = "ACT_SaleAndStorage_DetailProductInitStock";
    public static final String ACT_PRODUCT_WAREHOUSE_COUNT = "ACT_getProductCountByWarehouseIdProductId";
    public static final String ACT_PRODUCT_WARNING = "ACT_SaleAndStorage_DetailProductInvWarning";
    public static final String ACT_PRODUCT_EVERY_WAREHOUSE = "ACT_getProductCountInEveryWarehouseByProductId";
    public static final String ACT_PRODUCT_SN_LIST = "ACT_SaleAndStorage_DetailProductSnList";
    public static final String ACT_ORDER_PLUS_CONFIG = "CommonBusiness.ACT_QueryOrderPlusConfigInfo";
    public static final String ACT_SYSTEM_DEFAULTS = "ACT_querySystemAllDefault";
    public static final String DEFAULT_CLASS_NAME = "默认分类";

    public static final String MSG_SAVED = "保存成功";
    public static final String MSG_REMOVED = "删除成功";
    public static final String MSG_UNIT_NAME_EMPTY = "单位名称不能为空";
    public static final String MSG_UNIT_NAME_USED = "单位名称已存在";
    public static final String MSG_UNIT_IN_USE = "该单位已被商品使用，不能删除";
    public static final String MSG_WAREHOUSE_NAME_EMPTY = "仓库名称不能为空";
    public static final String MSG_WAREHOUSE_NAME_USED = "仓库名称已存在";
    public static final String MSG_WAREHOUSE_DEFAULT = "默认仓库不能删除";
    public static final String MSG_BRANCH_NAME_EMPTY = "门店名称不能为空";
    public static final String MSG_BRANCH_NAME_USED = "门店名称已存在";
    public static final String MSG_BRANCH_HAS_WAREHOUSE = "该门店下有仓库，不能删除";
    public static final String MSG_ACCOUNT_NAME_EMPTY = "账户名称不能为空";
    public static final String MSG_ACCOUNT_NAME_USED = "账户名称已存在";
    public static final String MSG_ACCOUNT_DEFAULT = "默认账户不能删除";
    public static final String MSG_CLASS_NAME_USED = "分类名称已存在";
    public static final String MSG_CLASS_IN_USE = "该分类下有商品或子分类，不能删除";
    public static final String MSG_PRODUCT_NAME_EMPTY = "商品名称不能为空";
    public static final String MSG_NOT_FOUND = "记录不存在";

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_UNIT_LIST, this::unitList);
        server.on(ACT_UNIT_DROP_DOWN, p -> Answer.ok(all("Unit", p)));
        server.on(ACT_UNIT_BY_ID, p -> byId("Unit", p, p.str("UnitId")));
        server.on(ACT_UNIT_SAVE, this::unitSave);
        server.on(ACT_UNIT_REMOVE, this::unitRemove);

        server.on(ACT_WAREHOUSE_LIST, this::warehouseList);
        server.on(ACT_WAREHOUSE_DROP_DOWN, this::warehouseDropDown);
        server.on(ACT_WAREHOUSE_BY_ID, p -> byId("Warehouse", p, p.str("WarehouseId")));
        server.on(ACT_WAREHOUSE_COUNT, p -> Answer.ok(new JsonPrimitive(mine("Warehouse", p, r -> true).size())));
        server.on(ACT_WAREHOUSE_SAVE, this::warehouseSave);
        server.on(ACT_WAREHOUSE_REMOVE, this::warehouseRemove);
        server.on(ACT_WAREHOUSE_LOCK, this::warehouseLock);

        server.on(ACT_BRANCH_LIST, this::branchList);
        server.on(ACT_BRANCH_BY_ID, p -> byId("Branch", p, p.str("BranchId")));
        server.on(ACT_BRANCH_EXIST, this::branchExist);
        server.on(ACT_BRANCH_SAVE, this::branchSave);
        server.on(ACT_BRANCH_REMOVE, this::branchRemove);

        server.on(ACT_ACCOUNT_LIST, this::accountList);
        server.on(ACT_ACCOUNT_BY_ID, p -> byId("Account", p, p.str("AccountId")));
        server.on(ACT_ACCOUNT_COUNT, p -> Answer.ok(new JsonPrimitive(mine("Account", p, r -> true).size())));
        server.on(ACT_ACCOUNT_SAVE, this::accountSave);
        server.on(ACT_ACCOUNT_REMOVE, this::accountRemove);

        server.on(ACT_CLASS_LIST, this::classList);
        server.on(ACT_CLASS_SAVE, this::classSave);
        server.on(ACT_CLASS_REMOVE, this::classRemove);

        server.on(ACT_PRODUCT_LIST, this::productList);
        server.on(ACT_PRODUCT_BY_ID, p -> byId("Product", p, p.str("ProductId")));
        server.on(ACT_PRODUCT_SAVE, this::productSave);
        server.on(ACT_PRODUCT_REMOVE, this::productRemove);
        server.on(ACT_PRODUCT_STATE, this::productState);
        server.on(ACT_PRODUCT_SHELF, this::productShelf);
        server.on(ACT_BARCODE_EXIST, this::barcodeExist);
        server.on(ACT_PRODUCT_STOCK_SPREAD, p -> productStock(p, p.str("BranchId"), p.str("WarehouseId")));
        server.on(ACT_PRODUCT_INIT_STOCK, p -> productStock(p, p.str("CurrentBranchId"), ""));
        server.on(ACT_PRODUCT_WAREHOUSE_COUNT, this::productWarehouseCount);
        server.on(ACT_PRODUCT_WARNING, this::productWarning);
        server.on(ACT_PRODUCT_EVERY_WAREHOUSE, p -> productStock(p, "", ""));
        server.on(ACT_PRODUCT_SN_LIST, this::productSnList);
        server.on(ACT_ORDER_PLUS_CONFIG, this::orderPlusConfig);
        // the bill defaults (shared with other parts): the shop's default product class is added
        BackendServer.Action before = server.action(ACT_SYSTEM_DEFAULTS);
        server.on(ACT_SYSTEM_DEFAULTS, p -> {
            Answer a = before == null ? null : before.handle(p);
            JsonObject d = a != null && a.isSuccess() && a.getData() != null && a.getData().isJsonObject()
                    ? a.getData().getAsJsonObject() : new JsonObject();
            JsonArray classes = new JsonArray();
            classes.add(defaultClass(p));
            d.add("DefaulstProductClassList", classes);
            return Answer.ok(d);
        });
    }

    /**
     * The online shop's order settings as the shop's settings record keeps them ("SysConfig",
     * SystemConfig.SetSysConfig): WarehouseId (the warehouses its orders ship from), CdAccountId and
     * OtAccountId (the accounts its orders and other fees settle to), each ids joined by ",". The
     * warehouse and account screens warn before changing one in use there.
     */
    private Answer orderPlusConfig(Params p) {
        JsonObject config = store.findFirst("SysConfig", r -> contact(p).equals(str(r, "ContactId")));
        JsonObject d = new JsonObject();
        for (String f : new String[] {"WarehouseId", "CdAccountId", "OtAccountId"}) {
            d.addProperty(f, str(config, f));
        }
        return Answer.ok(d);
    }

    // ------------------------------------------------------------------ units

    private Answer unitList(Params p) {
        String key = p.str("SearchKeyword").trim();
        String stop = p.str("IsStop");
        List<JsonObject> rows = mine("Unit", p, r -> contains(r, key, "UnitName")
                && (stop.isEmpty() || "-1".equals(stop) || stop.equals(str(r, "IsStop"))));
        return Answer.page(Store.page(rows, p.integer("PageIndex", 1), p.integer("PageSize", 0)));
    }

    private Answer unitSave(Params p) {
        String name = p.str("UnitName").trim();
        if (name.isEmpty()) {
            return Answer.fail(MSG_UNIT_NAME_EMPTY);
        }
        String id = p.str("UnitId");
        if (!mine("Unit", p, r -> name.equals(str(r, "UnitName")) && !str(r, "UnitId").equals(id)).isEmpty()) {
            return Answer.fail(MSG_UNIT_NAME_USED);
        }
        JsonObject u = new JsonObject();
        u.addProperty("UnitName", name);
        String decimal = flag(p.str("IsDecimal"));
        u.addProperty("IsDecimal", decimal);
        u.addProperty("StrIsDecimal", "1".equals(decimal) ? "允许小数" : "不允许小数");
        u.addProperty("UnitRemark", p.str("UnitRemark"));
        u.addProperty("IsStop", flag(p.str("IsStop")));
        JsonObject saved = save("Unit", "UnitId", p, id, u);
        if (saved == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (!saved.has("UnitValue")) {
            JsonObject v = new JsonObject();
            v.addProperty("UnitValue", str(saved, "UnitId"));
            v.addProperty("UnitCode", "");
            v.addProperty("IsSys", "0");
            v.addProperty("StrIsSys", "否");
            saved = store.update("Unit", str(saved, "UnitId"), v);
        }
        return Answer.ok(MSG_SAVED, saved);
    }

    private Answer unitRemove(Params p) {
        JsonObject u = own("Unit", p, p.str("UnitId"));
        if (u == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String id = str(u, "UnitId");
        if (!mine("Product", p, r -> r.toString().contains("\"" + id + "\"")).isEmpty()) {
            return Answer.fail(MSG_UNIT_IN_USE);
        }
        store.delete("Unit", id);
        return Answer.ok(MSG_REMOVED, null);
    }

    // ------------------------------------------------------------------ warehouses

    private Answer warehouseList(Params p) {
        String key = p.str("SearchKeyword").trim();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject w : mine("Warehouse", p, r -> contains(r, key, "WarehouseName", "WarehouseCode"))) {
            rows.add(warehouseRow(w));
        }
        return Answer.page(Store.page(rows, p.integer("PageIndex", 1), p.integer("PageSize", 0)));
    }

    private Answer warehouseDropDown(Params p) {
        String branch = p.str("BranchId");
        boolean showStop = "1".equals(p.str("IsShowStop"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject w : mine("Warehouse", p, r -> (branch.isEmpty() || branch.equals(str(r, "BranchId")))
                && (showStop || !"1".equals(str(r, "IsStop"))))) {
            rows.add(warehouseRow(w));
        }
        Store.Page page = Store.page(rows, p.integer("PageIndex", 1), p.integer("PageSize", 0));
        if (page.rows.size() > 0) {
            // the many-warehouse sale form takes its warehouse from the first row's DefaultWarehouse
            JsonObject def = rows.get(0);
            for (JsonObject r : rows) {
                if ("1".equals(str(r, "DefaultOption"))) {
                    def = r;
                    break;
                }
            }
            JsonObject d = new JsonObject();
            d.addProperty("WarehouseId", str(def, "WarehouseId"));
            d.addProperty("WarehouseName", str(def, "WarehouseName"));
            page.rows.get(0).getAsJsonObject().add("DefaultWarehouse", d);
        }
        return Answer.page(page);
    }

    /** A warehouse as the lists read it, with its branch name and the fields registration leaves out. */
    private JsonObject warehouseRow(JsonObject w) {
        JsonObject b = store.find("Branch", str(w, "BranchId"));
        w.addProperty("BranchName", b == null ? "" : str(b, "BranchName"));
        fill(w, "WarehouseCode", "WarehouseSimpleName", "WarehouseLink", "WarehouseTel", "WarehouseEmail",
                "WarehouseZipCode", "WarehouseAddress", "WarehouseRemark", "WarehousePY", "CreateDate", "ShowOrder");
        if (!w.has("DefaultOption")) {
            w.addProperty("DefaultOption", w.has("IsDefault") && w.get("IsDefault").getAsBoolean() ? "1" : "0");
        }
        if (!w.has("IsStop")) {
            w.addProperty("IsStop", "0");
        }
        if (!w.has("IsSys")) {
            w.addProperty("IsSys", "0");
        }
        if (!w.has("IsLocked")) {
            w.addProperty("IsLocked", "0");
        }
        w.addProperty("WarehouseValue", str(w, "WarehouseId"));
        return w;
    }

    private Answer warehouseSave(Params p) {
        String name = p.str("WarehouseName").trim();
        if (name.isEmpty()) {
            return Answer.fail(MSG_WAREHOUSE_NAME_EMPTY);
        }
        String id = p.str("WarehouseId");
        if (!mine("Warehouse", p, r -> name.equals(str(r, "WarehouseName")) && !str(r, "WarehouseId").equals(id)).isEmpty()) {
            return Answer.fail(MSG_WAREHOUSE_NAME_USED);
        }
        JsonObject w = copy(p, "BranchId", "WarehouseName", "WarehouseCode", "WarehouseSimpleName", "WarehouseLink",
                "WarehouseTel", "WarehouseEmail", "WarehouseZipCode", "WarehouseAddress", "WarehouseRemark");
        w.addProperty("WarehouseName", name);
        w.addProperty("IsStop", flag(p.str("IsStop")));
        String isDefault = flag(p.str("DefaultOption"));
        w.addProperty("DefaultOption", isDefault);
        w.addProperty("IsDefault", "1".equals(isDefault));
        if ("1".equals(isDefault)) {
            // only one default warehouse per shop
            for (JsonObject other : mine("Warehouse", p, r -> !str(r, "WarehouseId").equals(id))) {
                JsonObject off = new JsonObject();
                off.addProperty("DefaultOption", "0");
                off.addProperty("IsDefault", false);
                store.update("Warehouse", str(other, "WarehouseId"), off);
            }
        }
        JsonObject saved = save("Warehouse", "WarehouseId", p, id, w);
        return saved == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(MSG_SAVED, warehouseRow(saved));
    }

    private Answer warehouseRemove(Params p) {
        JsonObject w = own("Warehouse", p, p.str("WarehouseId"));
        if (w == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(warehouseRow(w), "DefaultOption"))) {
            return Answer.fail(MSG_WAREHOUSE_DEFAULT);
        }
        store.delete("Warehouse", str(w, "WarehouseId"));
        return Answer.ok(MSG_REMOVED, null);
    }

    /** Data: the warehouses with their new IsLocked (true/false or "1"/"0"); or one warehouse: WarehouseId, IsLock. */
    private Answer warehouseLock(Params p) {
        JsonElement data = p.json().get("Data");
        if (data == null || !data.isJsonArray()) {
            data = p.json().get("WarehouseArray");
        }
        if ((data == null || !data.isJsonArray()) && !p.str("WarehouseId").isEmpty()) {
            JsonObject one = new JsonObject();
            one.addProperty("WarehouseId", p.str("WarehouseId"));
            one.addProperty("IsLocked", p.str("IsLock"));
            JsonArray warehouses = new JsonArray();
            warehouses.add(one);
            data = warehouses;
        }
        if (data == null || !data.isJsonArray()) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject w = e.getAsJsonObject();
            JsonObject stored = own("Warehouse", p, str(w, "WarehouseId"));
            if (stored == null) {
                continue;
            }
            String locked = str(w, "IsLocked");
            JsonObject change = new JsonObject();
            change.addProperty("IsLocked", "1".equals(locked) || "true".equalsIgnoreCase(locked) ? "1" : "0");
            store.update("Warehouse", str(stored, "WarehouseId"), change);
        }
        return Answer.ok(MSG_SAVED, null);
    }

    // ------------------------------------------------------------------ branches

    private Answer branchList(Params p) {
        String key = p.str("SearchValue").trim();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : mine("Branch", p, r -> contains(r, key, "BranchName", "BranchCode"))) {
            rows.add(branchRow(b));
        }
        return Answer.page(Store.page(rows, p.integer("PageIndex", 1), p.integer("PageSize", 0)));
    }

    private JsonObject branchRow(JsonObject b) {
        String id = str(b, "BranchId");
        StringBuilder names = new StringBuilder();
        for (JsonObject w : store.filter("Warehouse", r -> id.equals(str(r, "BranchId")))) {
            names.append(names.length() == 0 ? "" : ",").append(str(w, "WarehouseName"));
        }
        b.addProperty("WarehouseList", names.toString());
        fill(b, "BranchCode", "BranchLink", "BranchTel", "BranchEmail", "BranchZip", "BranchAddress", "BranchRemark",
                "BranchType", "ParentBranch", "CreateDate", "CreateUserId");
        if (!b.has("IsStop")) {
            b.addProperty("IsStop", "0");
        }
        if (!b.has("IsSys")) {
            b.addProperty("IsSys", b.has("IsSysBranch") && b.get("IsSysBranch").getAsBoolean() ? "1" : "0");
        }
        if (!b.has("IsDel")) {
            b.addProperty("IsDel", "0");
        }
        return b;
    }

    private Answer branchExist(Params p) {
        String name = p.str("BranchName").trim();
        JsonObject d = new JsonObject();
        d.addProperty("IsExist", mine("Branch", p, r -> name.equals(str(r, "BranchName"))).isEmpty() ? 0 : 1);
        return Answer.ok(d);
    }

    /**
     * Either BranchObj (+ BranchWarehouseObj, the new branch's first warehouse) for a new branch, or
     * the branch's fields with its BranchId for an edit.
     */
    private Answer branchSave(Params p) {
        JsonObject fields;
        JsonObject firstWarehouse = null;
        String id;
        if (p.json().has("BranchObj") && p.json().get("BranchObj").isJsonObject()) {
            fields = p.json().getAsJsonObject("BranchObj");
            id = "";
            if (p.json().has("BranchWarehouseObj") && p.json().get("BranchWarehouseObj").isJsonObject()) {
                firstWarehouse = p.json().getAsJsonObject("BranchWarehouseObj");
            }
        } else {
            fields = p.json();
            id = p.str("BranchId");
        }
        JsonObject b = new JsonObject();
        for (String f : new String[] {"BranchName", "BranchCode", "BranchLink", "BranchTel", "BranchEmail", "BranchZip",
                "BranchAddress", "BranchRemark"}) {
            b.addProperty(f, str(fields, f).trim());
        }
        String name = str(b, "BranchName");
        if (name.isEmpty()) {
            return Answer.fail(MSG_BRANCH_NAME_EMPTY);
        }
        if (!mine("Branch", p, r -> name.equals(str(r, "BranchName")) && !str(r, "BranchId").equals(id)).isEmpty()) {
            return Answer.fail(MSG_BRANCH_NAME_USED);
        }
        if (id.isEmpty()) {
            b.addProperty("IsStop", "0");
            b.addProperty("IsSys", "0");
            b.addProperty("IsSysBranch", false);
        }
        JsonObject saved = save("Branch", "BranchId", p, id, b);
        if (saved == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (firstWarehouse != null && !str(firstWarehouse, "WarehouseSimpleName").isEmpty()) {
            JsonObject w = new JsonObject();
            w.addProperty("BranchId", str(saved, "BranchId"));
            w.addProperty("WarehouseName", str(firstWarehouse, "WarehouseSimpleName"));
            for (String f : new String[] {"WarehouseCode", "WarehouseLink", "WarehouseTel", "WarehouseEmail",
                    "WarehouseZipCode", "WarehouseAddress", "WarehouseRemark"}) {
                w.addProperty(f, str(firstWarehouse, f));
            }
            w.addProperty("IsStop", "0");
            w.addProperty("DefaultOption", "0");
            w.addProperty("IsDefault", false);
            save("Warehouse", "WarehouseId", p, "", w);
        }
        return Answer.ok(MSG_SAVED, branchRow(saved));
    }

    private Answer branchRemove(Params p) {
        JsonObject b = own("Branch", p, p.has("BranchId") ? p.str("BranchId") : p.str("SelectedBranchId"));
        if (b == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String id = str(b, "BranchId");
        if (!store.filter("Warehouse", r -> id.equals(str(r, "BranchId"))).isEmpty()) {
            return Answer.fail(MSG_BRANCH_HAS_WAREHOUSE);
        }
        store.delete("Branch", id);
        return Answer.ok(MSG_REMOVED, null);
    }

    // ------------------------------------------------------------------ bank accounts

    private Answer accountList(Params p) {
        String key = (p.has("SearchKeyword") ? p.str("SearchKeyword") : p.str("SearchValue")).trim();
        String branch = p.str("BranchId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : mine("Account", p, r -> contains(r, key, "AccountName", "AccountSimpleName", "AccountNumber")
                && (branch.isEmpty() || branch.equals(str(r, "BranchId"))))) {
            rows.add(accountRow(a));
        }
        return Answer.page(Store.page(rows, p.integer("PageIndex", 1), p.integer("PageSize", 0)));
    }

    private JsonObject accountRow(JsonObject a) {
        JsonObject b = store.find("Branch", str(a, "BranchId"));
        a.addProperty("BranchName", b == null ? "" : str(b, "BranchName"));
        fill(a, "AccountNumber", "AccountRemark", "BankAccountName", "AccountSimpleName");
        String init = str(a, "InitAmt").isEmpty() ? "0" : str(a, "InitAmt");
        a.addProperty("InitAmt", init);
        a.addProperty("InitAmtStr", init);
        if (!a.has("TotalAmt")) {
            a.addProperty("TotalAmt", init);
        }
        a.addProperty("StrIsStop", "1".equals(str(a, "IsStop")) ? "停用" : "启用");
        if (!a.has("AccountType")) {
            a.addProperty("AccountType", "0");
        }
        if (!a.has("IsSys")) {
            a.addProperty("IsSys", "0");
        }
        return a;
    }

    /** The account's name is its short name (AccountSimpleName); AccountName is the bank it is held at. */
    private Answer accountSave(Params p) {
        String name = p.str("AccountSimpleName").trim();
        if (name.isEmpty()) {
            return Answer.fail(MSG_ACCOUNT_NAME_EMPTY);
        }
        String id = p.str("AccountId");
        if (!mine("Account", p, r -> name.equals(str(r, "AccountSimpleName")) && !str(r, "AccountId").equals(id)).isEmpty()) {
            return Answer.fail(MSG_ACCOUNT_NAME_USED);
        }
        JsonObject a = copy(p, "BranchId", "AccountName", "AccountNumber", "AccountRemark", "BankAccountName");
        a.addProperty("AccountSimpleName", name);
        // the type (0 added by hand, else a system account) is kept unless the call sends one
        if (p.has("AccountType")) {
            a.addProperty("AccountType", p.str("AccountType").trim());
        }
        JsonObject old = id.isEmpty() ? null : own("Account", p, id);
        String init = p.str("InitAmt").trim().isEmpty() ? "0" : p.str("InitAmt").trim();
        a.addProperty("InitAmt", init);
        if (old == null || str(old, "InitAmt").equals(str(old, "TotalAmt"))) {
            a.addProperty("TotalAmt", init);
        }
        a.addProperty("IsStop", flag(p.str("IsStop")));
        String isDefault = flag(p.str("DefaultOption"));
        a.addProperty("DefaultOption", isDefault);
        if ("1".equals(isDefault)) {
            for (JsonObject other : mine("Account", p, r -> !str(r, "AccountId").equals(id))) {
                JsonObject off = new JsonObject();
                off.addProperty("DefaultOption", "0");
                store.update("Account", str(other, "AccountId"), off);
            }
        }
        JsonObject saved = save("Account", "AccountId", p, id, a);
        return saved == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(MSG_SAVED, accountRow(saved));
    }

    private Answer accountRemove(Params p) {
        JsonObject a = own("Account", p, p.str("AccountId"));
        if (a == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(a, "DefaultOption"))) {
            return Answer.fail(MSG_ACCOUNT_DEFAULT);
        }
        store.delete("Account", str(a, "AccountId"));
        return Answer.ok(MSG_REMOVED, null);
    }

    // ------------------------------------------------------------------ product classes

    private Answer classList(Params p) {
        String parent = p.str("ParentClassId");
        List<JsonObject> rows = mine("ProductClass", p, r -> parent.equals(str(r, "ParentClassId")));
        for (JsonObject c : rows) {
            String id = str(c, "ClassId");
            c.addProperty("ChildCount", mine("ProductClass", p, r -> id.equals(str(r, "ParentClassId"))).size());
        }
        return Answer.page(Store.page(rows, p.integer("PageIndex", 1), p.integer("PageSize", 0)));
    }

    private Answer classSave(Params p) {
        String name = p.str("ClassName").trim();
        if (name.isEmpty()) {
            return Answer.fail("分类名称不能为空");
        }
        String id = p.str("ClassId");
        JsonObject old = id.isEmpty() ? null : own("ProductClass", p, id);
        String parent = old == null ? p.str("ParentClassId") : str(old, "ParentClassId");
        if (!mine("ProductClass", p, r -> name.equals(str(r, "ClassName")) && parent.equals(str(r, "ParentClassId"))
                && !str(r, "ClassId").equals(id)).isEmpty()) {
            return Answer.fail(MSG_CLASS_NAME_USED);
        }
        JsonObject c = new JsonObject();
        c.addProperty("ClassName", name);
        c.addProperty("ParentClassId", parent);
        JsonObject saved = save("ProductClass", "ClassId", p, id, c);
        return saved == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(MSG_SAVED, saved);
    }

    private Answer classRemove(Params p) {
        JsonObject c = own("ProductClass", p, p.str("ClassId"));
        if (c == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String id = str(c, "ClassId");
        if (!mine("ProductClass", p, r -> id.equals(str(r, "ParentClassId"))).isEmpty()
                || !mine("Product", p, r -> id.equals(str(r, "ClassId"))).isEmpty()) {
            return Answer.fail(MSG_CLASS_IN_USE);
        }
        store.delete("ProductClass", id);
        return Answer.ok(MSG_REMOVED, null);
    }

    /** The shop's system product class (IsSys "1"), made the first time it is needed. */
    private JsonObject defaultClass(Params p) {
        List<JsonObject> sys = mine("ProductClass", p, r -> "1".equals(str(r, "IsSys")));
        if (!sys.isEmpty()) {
            return sys.get(0);
        }
        JsonObject c = new JsonObject();
        c.addProperty("ClassName", DEFAULT_CLASS_NAME);
        c.addProperty("ParentClassId", "");
        c.addProperty("IsSys", "1");
        return save("ProductClass", "ClassId", p, "", c);
    }

    // ------------------------------------------------------------------ products

    /**
     * SearchKey (name, code, bar code), ClassId, IsStop ("0"/"启用" in use, "停用" stopped, else all:
     * the shelf screen's taking off sends "1"), ShelfState ("0" not on the shelf, "1" on the shelf,
     * else all), LabelFilter (labels joined by ","), paged by PageIndex/PageSize; with a WarehouseId,
     * CurStoreCount is the stock there.
     */
    private Answer productList(Params p) {
        String key = p.str("SearchKey").trim();
        String classId = p.str("ClassId");
        String stopText = p.str("IsStop").trim();
        String stop = "启用".equals(stopText) ? "0" : "停用".equals(stopText) ? "1" : "0".equals(stopText) ? "0" : "";
        String shelf = p.str("ShelfState");
        Set<String> labels = new LinkedHashSet<>();
        for (String l : p.str("LabelFilter").split(",")) {
            if (!l.trim().isEmpty()) {
                labels.add(l.trim());
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : mine("Product", p, r -> contains(r, key, "ProductName", "ProductCode", "BarCode")
                && (classId.isEmpty() || classId.equals(str(r, "ClassId")))
                && ("0".equals(stop) ? !"0".equals(str(r, "ProductState"))
                        : !"1".equals(stop) || "0".equals(str(r, "ProductState")))
                && (!"0".equals(shelf) && !"1".equals(shelf) || shelf.equals("1".equals(str(r, "IsShelf")) ? "1" : "0"))
                && (labels.isEmpty() || labels.stream().anyMatch(l -> str(r, "ProductLabel").contains(l))))) {
            rows.add(productRow(row));
            if (!p.str("WarehouseId").isEmpty()) {
                row.addProperty("CurStoreCount", WarehouseStock.count(store, str(row, "ProductId"), p.str("WarehouseId"))
                        .stripTrailingZeros().toPlainString());
            }
        }
        return Answer.page(Store.page(rows, p.integer("PageIndex", 1), p.integer("PageSize", 0)));
    }

    private JsonObject productRow(JsonObject r) {
        fill(r, "ProductCode", "BarCode", "ProductImg", "ProductUnit", "ProductUnitName", "ProductForm",
                "ProductSalePrice", "ProductCostPrice", "PFPrice", "ClassId", "ClassName", "ProductRemark",
                "ProductLabel", "StrPropertyValue", "AvgCostPriceStr", "Property1", "Property2", "Property3",
                "Property4", "Property5", "ProductAttibute", "Ext1", "LowStockCount", "HighStockCount");
        for (String f : new String[] {"CurCount", "CurStoreCount", "CurCountMobile", "InitStockCount", "InitStockAmt"}) {
            if (!r.has(f)) {
                r.addProperty(f, "0");
            }
        }
        if (!r.has("ProductState")) {
            r.addProperty("ProductState", "1");
        }
        if (!r.has("IsShelf")) {
            r.addProperty("IsShelf", "0");
        }
        if (!r.has("SNManage")) {
            r.addProperty("SNManage", "0");
        }
        if (!r.has("StoreWarnning")) {
            r.addProperty("StoreWarnning", "0");
        }
        if (!r.has("IsSys")) {
            r.addProperty("IsSys", "0");
        }
        return r;
    }

    /**
     * A product as its detail screen reads it: the stored units, initial stock and stock-warning
     * rows under the names the detail reads (UnitList, InitStock, ProductWarningList).
     */
    private JsonObject productDetail(JsonObject r) {
        JsonObject d = productRow(r).deepCopy();
        String[][] lists = {{"UnitList", "UnitJSONArray"}, {"InitStock", "WarehouseInitStockArray"},
                {"ProductWarningList", "WarehouseStockWarnArray"}};
        for (String[] l : lists) {
            JsonElement e = r.get(l[1]);
            d.add(l[0], e != null && e.isJsonArray() ? e.deepCopy() : new JsonArray());
        }
        // the bill line edits read IsMainUnit as a number (the forms post true/false or "1"/"0")
        for (JsonElement u : d.getAsJsonArray("UnitList")) {
            if (u.isJsonObject() && u.getAsJsonObject().has("IsMainUnit")) {
                u.getAsJsonObject().addProperty("IsMainUnit", Integer.parseInt(flag(str(u.getAsJsonObject(), "IsMainUnit"))));
            }
        }
        fill(d, "PropertyText1", "PropertyText2", "PropertyText3", "PropertyText4", "PropertyText5");
        return d;
    }

    /**
     * Stores what the product screen posted: its own fields (ProductId empty for a new product);
     * the class name is looked up from ClassId.
     */
    private Answer productSave(Params p) {
        JsonObject fields = p.json().has("CommodityInfo") && p.json().get("CommodityInfo").isJsonObject()
                ? p.json().getAsJsonObject("CommodityInfo") : p.json().deepCopy();
        // the product screen's save sends Name/Code/Remark/Spec (the order-edition form its units as
        // UnitList); its detail reads them back as these
        String[][] renamed = {{"Name", "ProductName"}, {"Code", "ProductCode"}, {"Remark", "ProductRemark"},
                {"Spec", "ProductForm"}, {"SnManageState", "SNManage"}, {"UnitList", "UnitJSONArray"}};
        for (String[] n : renamed) {
            if (fields.has(n[0]) && !fields.has(n[1])) {
                fields.add(n[1], fields.remove(n[0]));
            }
        }
        String name = str(fields, "ProductName").trim();
        if (name.isEmpty()) {
            return Answer.fail(MSG_PRODUCT_NAME_EMPTY);
        }
        // with serials on, the order edition's page posts its warehouses as SNWarehouseList rows
        // (their serials as SnList, their initial stock as InitStock); the serials are stored on
        // their own, the rows as the initial stock
        JsonElement snRows = fields.remove("SNWarehouseList");
        JsonArray serials = new JsonArray();
        if ("1".equals(str(fields, "SNManage")) && snRows != null && snRows.isJsonArray() && snRows.getAsJsonArray().size() > 0) {
            for (JsonElement e : snRows.getAsJsonArray()) {
                JsonObject row = e.getAsJsonObject();
                for (JsonElement sn : row.has("SnList") ? row.remove("SnList").getAsJsonArray() : new JsonArray()) {
                    for (String f : new String[] {"WarehouseId", "BranchId"}) {
                        if (str(sn.getAsJsonObject(), f).isEmpty()) {
                            sn.getAsJsonObject().addProperty(f, str(row, f));
                        }
                    }
                    serials.add(sn);
                }
            }
            fields.add("WarehouseInitStockArray", snRows);
        }
        String id = str(fields, "ProductId");
        JsonObject r = new JsonObject();
        for (String f : fields.keySet()) {
            if (!f.startsWith("Login") && !"ContactId".equals(f) && !"SOBId".equals(f) && !"ProductId".equals(f)
                    && !"AppId".equals(f) && !"AppVersion".equals(f) && !"ChannelName".equals(f)) {
                r.add(f, fields.get(f).deepCopy());
            }
        }
        r.addProperty("ProductName", name);
        // the list reads the main unit's bar code, unit and prices (the first of UnitJSONArray)
        JsonElement units = fields.get("UnitJSONArray");
        if (units != null && units.isJsonArray() && units.getAsJsonArray().size() > 0
                && units.getAsJsonArray().get(0).isJsonObject()) {
            JsonObject main = units.getAsJsonArray().get(0).getAsJsonObject();
            String[][] listed = {{"BarCode", "BarCode"}, {"ProductUnit", "UnitId"}, {"ProductUnitName", "UnitName"},
                    {"ProductSalePrice", "SalePrice"}, {"PFPrice", "PFPrice"}, {"ProductCostPrice", "BuyPrice"}};
            for (String[] f : listed) {
                r.addProperty(f[0], str(main, f[1]));
            }
        }
        JsonObject cls = store.find("ProductClass", str(fields, "ClassId"));
        r.addProperty("ClassName", cls == null ? "" : str(cls, "ClassName"));
        // the warning limits (as the stock warnings read them) are the warehouses' limits summed
        if (fields.has("WarehouseStockWarnArray") && fields.get("WarehouseStockWarnArray").isJsonArray()) {
            String[][] limits = {{"HighestInventory", "HighStock"}, {"LowestInventory", "LowerStock"}};
            for (String[] l : limits) {
                boolean any = false;
                for (JsonElement e : fields.getAsJsonArray("WarehouseStockWarnArray")) {
                    any |= e.isJsonObject() && !str(e.getAsJsonObject(), l[1]).isEmpty();
                }
                r.addProperty(l[0], any ? trim(sum(fields.get("WarehouseStockWarnArray"), l[1])) : "");
            }
        }
        JsonObject old = id.isEmpty() ? null : own("Product", p, id);
        JsonObject saved = save("Product", "ProductId", p, id, r);
        if (saved == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String productId = str(saved, "ProductId");
        // each warehouse's stock moves with the change of its initial stock
        if (fields.has("WarehouseInitStockArray")) {
            JsonElement before = old == null ? null : old.get("WarehouseInitStockArray");
            Set<String> warehouses = new LinkedHashSet<>();
            for (JsonElement rows : new JsonElement[] {fields.get("WarehouseInitStockArray"), before}) {
                for (JsonElement e : rows != null && rows.isJsonArray() ? rows.getAsJsonArray() : new JsonArray()) {
                    if (e.isJsonObject()) {
                        warehouses.add(str(e.getAsJsonObject(), "WarehouseId"));
                    }
                }
            }
            for (String w : warehouses) {
                double change = sum(fields.get("WarehouseInitStockArray"), "InitStock", w) - sum(before, "InitStock", w);
                if (change != 0) {
                    WarehouseStock.move(store, productId, w, new BigDecimal(trim(change)));
                }
            }
        }
        saveSerials(p, productId, fields.get("SnJSONArray"));
        saveSerials(p, productId, serials);
        return Answer.ok(MSG_SAVED, productRow(store.find("Product", productId)));
    }

    /**
     * Stores the serials the product screen sent (SnJSONArray: {SerialId (a stored one), SerialNo,
     * SerialRemark, SerialState, WarehouseId, BranchId, IsDel}) as "ProductSN" records of the
     * product; a serial with IsDel 1 is removed. A serial is known by its SerialId, or else by its
     * number on the same product.
     */
    private void saveSerials(Params p, String productId, JsonElement serials) {
        if (serials == null || !serials.isJsonArray()) {
            return;
        }
        for (JsonElement e : serials.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject sn = e.getAsJsonObject();
            String no = str(sn, "SerialNo").trim();
            List<JsonObject> known = mine("ProductSN", p, r -> str(sn, "SerialId").equals(str(r, "SerialId"))
                    || productId.equals(str(r, "ProductId")) && no.equals(str(r, "SerialNo")));
            if ("1".equals(str(sn, "IsDel"))) {
                if (!known.isEmpty()) {
                    store.delete("ProductSN", str(known.get(0), "SerialId"));
                }
                continue;
            }
            JsonObject r = new JsonObject();
            r.addProperty("ProductId", productId);
            r.addProperty("SerialNo", no);
            for (String f : new String[] {"WarehouseId", "BranchId", "SerialRemark", "SerialState"}) {
                r.addProperty(f, str(sn, f));
            }
            if (known.isEmpty()) {
                r.addProperty("ContactId", contact(p));
                store.insert("ProductSN", "SerialId", r);
            } else {
                store.update("ProductSN", str(known.get(0), "SerialId"), r);
            }
        }
    }

    private Answer productRemove(Params p) {
        JsonObject r = own("Product", p, p.str("ProductId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        store.delete("Product", str(r, "ProductId"));
        return Answer.ok(MSG_REMOVED, null);
    }

    /** Stops a product in use, or starts a stopped one. */
    private Answer productState(Params p) {
        JsonObject r = own("Product", p, p.str("ProductId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonObject change = new JsonObject();
        change.addProperty("ProductState", "0".equals(str(r, "ProductState")) ? "1" : "0");
        return Answer.ok(MSG_SAVED, store.update("Product", str(r, "ProductId"), change));
    }

    /** ProductId: ids joined by ","; IsShelf "1" puts them on the shelf, else takes them off. */
    private Answer productShelf(Params p) {
        String to = "1".equals(p.str("IsShelf")) ? "1" : "0";
        int n = 0;
        for (String id : p.str("ProductId").split(",")) {
            JsonObject r = own("Product", p, id.trim());
            if (r != null) {
                JsonObject change = new JsonObject();
                change.addProperty("IsShelf", to);
                store.update("Product", id.trim(), change);
                n++;
            }
        }
        if (n == 0) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        return Answer.ok(("1".equals(to) ? "上架" : "下架") + "成功", null);
    }

    /**
     * The product's stock per warehouse of the shop (a branch or warehouse id narrows it): each row
     * {WarehouseId, WarehouseName, BranchId, BranchName, IsStop, IsLocked, InitStock, InitPrice,
     * InitAmt, StockCount (= CurrentStock)}: the initial stock the product screen stored for that
     * warehouse (WarehouseInitStockArray) and the stock there now. A new product (no ProductId) has
     * none yet.
     */
    private Answer productStock(Params p, String branch, String warehouse) {
        JsonObject r = p.str("ProductId").isEmpty() ? new JsonObject() : own("Product", p, p.str("ProductId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonElement init = r.get("WarehouseInitStockArray");
        JsonArray rows = new JsonArray();
        for (JsonObject w : mine("Warehouse", p, x -> (branch.isEmpty() || branch.equals(str(x, "BranchId")))
                && (warehouse.isEmpty() || warehouse.equals(str(x, "WarehouseId"))))) {
            JsonObject row = warehouseRow(w).deepCopy();
            String id = str(w, "WarehouseId");
            String[] values = {"0", "0", "0"};
            if (init != null && init.isJsonArray()) {
                for (JsonElement e : init.getAsJsonArray()) {
                    if (e.isJsonObject() && id.equals(str(e.getAsJsonObject(), "WarehouseId"))) {
                        String[] names = {"InitStock", "InitPrice", "InitAmt"};
                        for (int k = 0; k < names.length; k++) {
                            String v = str(e.getAsJsonObject(), names[k]);
                            values[k] = v.isEmpty() ? "0" : v;
                        }
                    }
                }
            }
            row.addProperty("InitStock", values[0]);
            row.addProperty("InitPrice", values[1]);
            row.addProperty("InitAmt", values[2]);
            String count = WarehouseStock.count(store, str(r, "ProductId"), id).stripTrailingZeros().toPlainString();
            row.addProperty("StockCount", count);
            row.addProperty("CurrentStock", count);
            rows.add(row);
        }
        return Answer.ok(rows);
    }

    /**
     * The product's stock-warning values per warehouse of the shop (BranchId narrows it): each row
     * {Id, WarehouseId, WarehouseName, BranchName, HighStock, LowerStock} from the rows the product
     * screen stored (WarehouseStockWarnArray), empty where none was set.
     */
    private Answer productWarning(Params p) {
        JsonObject r = p.str("ProductId").isEmpty() ? new JsonObject() : own("Product", p, p.str("ProductId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String branch = p.str("BranchId");
        JsonElement warn = r.get("WarehouseStockWarnArray");
        JsonArray rows = new JsonArray();
        for (JsonObject w : mine("Warehouse", p, x -> branch.isEmpty() || branch.equals(str(x, "BranchId")))) {
            JsonObject row = new JsonObject();
            String id = str(w, "WarehouseId");
            row.addProperty("Id", "");
            row.addProperty("WarehouseId", id);
            row.addProperty("WarehouseName", str(w, "WarehouseName"));
            row.addProperty("BranchName", str(warehouseRow(w), "BranchName"));
            row.addProperty("HighStock", "");
            row.addProperty("LowerStock", "");
            if (warn != null && warn.isJsonArray()) {
                for (JsonElement e : warn.getAsJsonArray()) {
                    if (e.isJsonObject() && id.equals(str(e.getAsJsonObject(), "WarehouseId"))) {
                        row.addProperty("Id", id);
                        row.addProperty("HighStock", str(e.getAsJsonObject(), "HighStock"));
                        row.addProperty("LowerStock", str(e.getAsJsonObject(), "LowerStock"));
                    }
                }
            }
            rows.add(row);
        }
        return Answer.ok(rows);
    }

    /**
     * The product's serials per warehouse of the shop (BranchId narrows it): each row {WarehouseId,
     * WarehouseName, BranchId, BranchName, IsLocked, ProductCount (its stock there), SNCount,
     * CountEqual (1 when the two agree), SnList [its stored serials there ("ProductSN", stored at
     * stock-in and with the product): SerialId, SerialNo, SerialRemark, SerialState, IsDel 0]}.
     */
    private Answer productSnList(Params p) {
        String productId = p.str("ProductId");
        String branch = p.str("BranchId");
        JsonArray rows = new JsonArray();
        for (JsonObject w : mine("Warehouse", p, x -> branch.isEmpty() || branch.equals(str(x, "BranchId")))) {
            JsonObject row = warehouseRow(w).deepCopy();
            String id = str(w, "WarehouseId");
            JsonArray serials = new JsonArray();
            for (JsonObject sn : mine("ProductSN", p, r -> !productId.isEmpty() && productId.equals(str(r, "ProductId"))
                    && id.equals(str(r, "WarehouseId")))) {
                JsonObject s = new JsonObject();
                s.addProperty("SerialId", str(sn, "SerialId"));
                s.addProperty("SerialNo", str(sn, "SerialNo"));
                s.addProperty("SerialRemark", str(sn, "SerialRemark"));
                s.addProperty("SerialState", str(sn, "SerialState").isEmpty() ? "0" : str(sn, "SerialState"));
                s.addProperty("IsDel", 0);
                serials.add(s);
            }
            BigDecimal count = WarehouseStock.count(store, productId, id);
            row.addProperty("ProductCount", count.stripTrailingZeros().toPlainString());
            row.addProperty("SNCount", serials.size());
            row.addProperty("CountEqual", count.compareTo(new BigDecimal(serials.size())) == 0 ? 1 : 0);
            row.add("SnList", serials);
            rows.add(row);
        }
        return Answer.ok(rows);
    }

    /** The product's stock in one warehouse: {WarehouseId, InitStock, StockCount}. */
    private Answer productWarehouseCount(Params p) {
        Answer all = productStock(p, "", p.str("WarehouseId"));
        JsonElement rows = all.toJson().get("Data");
        if (!all.isSuccess() || rows == null || !rows.isJsonArray() || rows.getAsJsonArray().size() == 0) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        return Answer.ok(rows.getAsJsonArray().get(0));
    }

    /**
     * CodesJsonArray: bar codes ({BarCode} rows); UnitId: the product being edited (its own codes do
     * not count). Data {UnitExist 1 when another product of the shop already has one of the codes
     * on any of its units, else 0; Codes: those codes}.
     */
    private Answer barcodeExist(Params p) {
        String self = p.str("UnitId");
        JsonArray used = new JsonArray();
        JsonElement codes = p.json().get("CodesJsonArray");
        if (codes != null && codes.isJsonArray()) {
            for (JsonElement c : codes.getAsJsonArray()) {
                String code = c.isJsonPrimitive() ? c.getAsString() : str(c.getAsJsonObject(), "BarCode");
                if (!code.isEmpty() && !mine("Product", p, r -> !self.equals(str(r, "ProductId"))
                        && (code.equals(str(r, "BarCode")) || hasUnitCode(r, code))).isEmpty()) {
                    used.add(code);
                }
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("UnitExist", used.size() > 0 ? 1 : 0);
        d.add("Codes", used);
        return Answer.ok(d);
    }

    private static boolean hasUnitCode(JsonObject product, String code) {
        JsonElement units = product.get("UnitJSONArray");
        if (units != null && units.isJsonArray()) {
            for (JsonElement u : units.getAsJsonArray()) {
                if (u.isJsonObject() && code.equals(str(u.getAsJsonObject(), "BarCode"))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ helpers

    /** The sum of a number field over the rows of an array (rows without it count 0). */
    private static double sum(JsonElement rows, String field) {
        return sum(rows, field, null);
    }

    /** The same over the rows of one warehouse (WarehouseId; null for all rows). */
    private static double sum(JsonElement rows, String field, String warehouseId) {
        double n = 0;
        if (rows != null && rows.isJsonArray()) {
            for (JsonElement e : rows.getAsJsonArray()) {
                if (e.isJsonObject() && (warehouseId == null || warehouseId.equals(str(e.getAsJsonObject(), "WarehouseId")))) {
                    n += number(str(e.getAsJsonObject(), field));
                }
            }
        }
        return n;
    }

    private static double number(String v) {
        try {
            return v.trim().isEmpty() ? 0 : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A count without a needless ".0". */
    private static String trim(double n) {
        return n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n);
    }

    private static String contact(Params p) {
        return p.str("ContactId");
    }

    /** The shop's records of an entity that the filter accepts. */
    private List<JsonObject> mine(String entity, Params p, Predicate<JsonObject> filter) {
        String shop = contact(p);
        return store.filter(entity, r -> shop.equals(str(r, "ContactId")) && filter.test(r));
    }

    private JsonArray all(String entity, Params p) {
        JsonArray out = new JsonArray();
        for (JsonObject r : mine(entity, p, r -> true)) {
            out.add(r);
        }
        return out;
    }

    /** The record if it belongs to the calling shop. */
    private JsonObject own(String entity, Params p, String id) {
        return StartActions.own(store, entity, null, p, id);
    }

    private Answer byId(String entity, Params p, String id) {
        JsonObject r = own(entity, p, id);
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        switch (entity) {
            case "Warehouse":
                return Answer.ok(warehouseRow(r));
            case "Branch":
                return Answer.ok(branchRow(r));
            case "Account":
                return Answer.ok(accountRow(r));
            case "Product":
                return Answer.ok(productDetail(r));
            default:
                return Answer.ok(r);
        }
    }

    /** Inserts (id empty) or updates the shop's record; null when the id names no record of the shop. */
    private JsonObject save(String entity, String idField, Params p, String id, JsonObject fields) {
        fields.addProperty("LastModifyDate", now());
        if (id == null || id.isEmpty()) {
            fields.addProperty("ContactId", contact(p));
            fields.addProperty("CreateDate", now());
            fields.addProperty("CreateUserId", p.str("LoginUserId"));
            return store.insert(entity, idField, fields);
        }
        return own(entity, p, id) == null ? null : store.update(entity, id, fields);
    }

    private static JsonObject copy(Params p, String... names) {
        JsonObject o = new JsonObject();
        for (String n : names) {
            o.addProperty(n, p.str(n).trim());
        }
        return o;
    }

    private static void fill(JsonObject o, String... names) {
        for (String n : names) {
            if (!o.has(n) || o.get(n).isJsonNull()) {
                o.addProperty(n, "");
            }
        }
    }

    /** "1" for 1/"1"/true, else "0". */
    private static String flag(String v) {
        return "1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()) ? "1" : "0";
    }

    private static boolean contains(JsonObject r, String key, String... fields) {
        if (key == null || key.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (str(r, f).toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
