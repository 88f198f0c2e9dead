// Stand-in for the shop back-end server (not available): the actions of the stock screens —
// transfers between warehouses, stock counts, stock queries and serial numbers in stock.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Records kept per shop (ContactId):
 * <ul>
 * <li>"Transfer" {TranId, TranNo, TranDate, OutBranchId, OutBranchName, OutWarehouseId,
 * OutWarehouseName, InBranchId, InBranchName, InWarehouseId, InWarehouseName, TranUser,
 * TranUserName, TranUserState "0", TranRemark, OtherFee, AccountId, AccountName, WriteBack "0"/"1"
 * (voided), OutIOState/InIOState "0", StrProductName, ProductCount, CreateUserId, CreateUserName,
 * CreateDate, TranDetails [the saved product rows: ProductId, ProductName, TranCount, UnitName,
 * SNList, ...; ProductState "1"]}.</li>
 * <li>"StockTaking" {TakBillId, TakBillNo, TakingDate, TakStatus "0" draft / "1" saved, WriteBack,
 * WarehouseId, WarehouseName, BranchId, BranchName, OperatorId, Remark, OverageCount,
 * ShortageCount, CreateUserName, CreateDate, Products [rows with ProductId, TakCount, TakSaveCount
 * (book stock), Overage, Shortage, SNList]}. Saving a count (SaveMode "1") sets each product's
 * CurStoreCount to the counted number; voiding it puts the book numbers back.</li>
 * </ul>
 * Read, not written: "Warehouse", "Branch", "Account", "User" and "Product" (CurStoreCount, the
 * stock sales and purchases move), and "ProductSN" {SerialId, SerialNo, ProductId, WarehouseId}.
 */
public class StockActions implements BackendServer.ActionGroup {

    public static final String ACT_TRAN_SAVE = "ACT_Transfer_SaveTransfer";
    public static final String ACT_TRAN_LIST = "ACT_Transfer_QueryTransferList";
    public static final String ACT_TRAN_BY_ID = "Transfer.QueryTransferById";
    public static final String ACT_TRAN_REMOVE = "ACT_Transfer_RemoveTransfer";

    public static final String ACT_TAK_LIST = "ACT_GetAllReserve";
    public static final String ACT_TAK_SAVE = "ACT_StoreReserve_SaveReserve";
    public static final String ACT_TAK_WRITE_BACK = "ACT_StoreReserve_WriteBack";
    public static final String ACT_TAK_DRAFT = "ACT_StoreReserve_queryInventoryDraftDetail";
    public static final String ACT_TAK_HEAD = "ACT_StoreReserve_QueryTakByBillIdNoProduct";
    public static final String ACT_TAK_PRODUCTS = "ACT_StoreReserve_QueryTakProductByBillId";
    public static final String ACT_SOB_LOCK = "SaleAndStorageBusiness.ChangeSOBState";

    public static final String ACT_STOCK_QUERY = "SaleAndStorageBusiness.ACT_QueryInventory";
    public static final String ACT_STOCK_WARNING = "ACT_QueryStockWarningList";
    public static final String ACT_AMONG_SOBS = "ACT_Stock_QueryStockAmongSobs";
    public static final String ACT_SN_BY_PRODUCT = "SaleAndStorageBusiness.QueryMerchandiseSNListByProId";

    public static final String MSG_SAVED = "保存成功";
    public static final String MSG_NOT_FOUND = "单据不存在或已删除";
    public static final String MSG_NO_OUT = "请选择出库仓库";
    public static final String MSG_NO_IN = "请选择入库仓库";
    public static final String MSG_SAME_WAREHOUSE = "出库仓库和入库仓库不能相同";
    public static final String MSG_NO_PRODUCT = "请选择商品";
    public static final String MSG_COUNT = "调拨数量必须大于0";
    public static final String MSG_NO_WAREHOUSE = "请选择盘点仓库";
    public static final String MSG_BILL_NO_USED = "单据编号已存在";
    public static final String MSG_WRITTEN_BACK = "单据已作废";
    public static final String MSG_WRITE_BACK_OK = "作废成功";

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_TRAN_SAVE, this::tranSave);
        server.on(ACT_TRAN_LIST, this::tranList);
        server.on(ACT_TRAN_BY_ID, this::tranById);
        server.on(ACT_TRAN_REMOVE, this::tranRemove);

        server.on(ACT_TAK_LIST, this::takList);
        server.on(ACT_TAK_SAVE, this::takSave);
        server.on(ACT_TAK_WRITE_BACK, this::takWriteBack);
        server.on(ACT_TAK_DRAFT, p -> takById(p, p.str("TakeBillId"), true));
        server.on(ACT_TAK_HEAD, p -> takById(p, p.str("BillId"), false));
        server.on(ACT_TAK_PRODUCTS, this::takProducts);
        onceOnly(server, ACT_SOB_LOCK, p -> Answer.ok(new JsonPrimitive(true)));

        server.on(ACT_STOCK_QUERY, this::stockQuery);
        server.on(ACT_STOCK_WARNING, this::stockWarning);
        server.on(ACT_AMONG_SOBS, this::amongSobs);
        onceOnly(server, ACT_SN_BY_PRODUCT, this::snByProduct);
    }

    /** Actions other parts' screens call too are registered only when no group has them yet. */
    private static void onceOnly(BackendServer server, String name, BackendServer.Action action) {
        if (server.action(name) == null) {
            server.on(name, action);
        }
    }

    // ---- transfers

    private Answer tranSave(Params p) {
        String outId = p.str("WarehosueOutId");
        String inId = p.str("WarehosueInId");
        if (outId.isEmpty()) {
            return Answer.fail(MSG_NO_OUT);
        }
        if (inId.isEmpty()) {
            return Answer.fail(MSG_NO_IN);
        }
        if (outId.equalsIgnoreCase(inId)) {
            return Answer.fail(MSG_SAME_WAREHOUSE);
        }
        JsonArray rows = array(p.json().get("ListData"));
        if (rows.size() == 0) {
            return Answer.fail(MSG_NO_PRODUCT);
        }
        String billNo = p.str("BillNo");
        if (billNo.isEmpty()) {
            billNo = nextNo(p, "Transfer", "TranNo", "DB");
        } else {
            String no = billNo;
            if (!mine("Transfer", p, r -> no.equals(str(r, "TranNo"))).isEmpty()) {
                return Answer.fail(MSG_BILL_NO_USED);
            }
        }
        JsonArray details = new JsonArray();
        StringBuilder names = new StringBuilder();
        double total = 0;
        for (JsonElement e : rows) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject row = e.getAsJsonObject().deepCopy();
            double n = num(str(row, "TranCount"));
            if (n <= 0) {
                return Answer.fail(MSG_COUNT);
            }
            // SNList arrives as the text of a JSON array when the screen kept it as a JSONArray.
            if (row.has("SNList") && row.get("SNList").isJsonPrimitive()) {
                row.add("SNList", array(parse(str(row, "SNList"))));
            }
            row.addProperty("ProductState", "1");
            details.add(row);
            total += n;
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(str(row, "ProductName"));
        }
        JsonObject out = own("Warehouse", "WarehouseId", p, outId);
        JsonObject in = own("Warehouse", "WarehouseId", p, inId);
        JsonObject t = new JsonObject();
        t.addProperty("ContactId", p.contactId());
        t.addProperty("TranNo", billNo);
        t.addProperty("TranDate", or(p.str("TranDate"), now()));
        t.addProperty("OutWarehouseId", outId);
        t.addProperty("OutWarehouseName", str(out, "WarehouseName"));
        t.addProperty("OutBranchId", str(out, "BranchId"));
        t.addProperty("OutBranchName", str(out, "BranchName"));
        t.addProperty("InWarehouseId", inId);
        t.addProperty("InWarehouseName", str(in, "WarehouseName"));
        t.addProperty("InBranchId", str(in, "BranchId"));
        t.addProperty("InBranchName", str(in, "BranchName"));
        String operator = or(p.str("OperatorId"), p.str("UserId"));
        t.addProperty("TranUser", operator);
        t.addProperty("TranUserName", userName(operator));
        t.addProperty("TranUserState", "0");
        t.addProperty("TranRemark", p.str("Remark"));
        t.addProperty("OtherFee", or(p.str("OtherAmt"), "0"));
        t.addProperty("AccountId", p.str("AccountId"));
        JsonObject account = own("Account", "AccountId", p, p.str("AccountId"));
        t.addProperty("AccountName", str(account, "AccountName"));
        t.addProperty("WriteBack", "0");
        t.addProperty("OutIOState", "0");
        t.addProperty("InIOState", "0");
        t.addProperty("StrProductName", names.toString());
        t.addProperty("ProductCount", count(total));
        t.addProperty("CreateUserId", p.str("UserId"));
        t.addProperty("CreateUserName", userName(p.str("UserId")));
        t.addProperty("CreateDate", now());
        t.add("TranDetails", details);
        JsonObject saved = store.insert("Transfer", "TranId", t);
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(saved, "TranId")));
    }

    private Answer tranList(Params p) {
        String key = p.str("SearchKey").trim();
        String wb = p.str("WritebackSearch");
        String out = p.str("TranOut");
        String in = p.str("TranIn");
        String outBranch = p.str("OutBranchId");
        String inBranch = p.str("InBranchId");
        String creator = p.str("CreateUser");
        String operator = p.str("OperateUser");
        String from = p.str("SaleBeginDate");
        String to = p.str("SaleEndDate");
        List<JsonObject> rows = mine("Transfer", p, r -> (key.isEmpty() || str(r, "TranNo").contains(key)
                        || str(r, "StrProductName").contains(key))
                && (wb.isEmpty() || wb.equals(str(r, "WriteBack")))
                && (out.isEmpty() || out.equalsIgnoreCase(str(r, "OutWarehouseId")))
                && (in.isEmpty() || in.equalsIgnoreCase(str(r, "InWarehouseId")))
                && (outBranch.isEmpty() || outBranch.equalsIgnoreCase(str(r, "OutBranchId")))
                && (inBranch.isEmpty() || inBranch.equalsIgnoreCase(str(r, "InBranchId")))
                && (creator.isEmpty() || creator.equalsIgnoreCase(str(r, "CreateUserId")))
                && (operator.isEmpty() || operator.equalsIgnoreCase(str(r, "TranUser")))
                && inDates(str(r, "TranDate"), from, to));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "TranDate")).reversed());
        for (JsonObject r : rows) {
            r.remove("TranDetails");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private Answer tranById(Params p) {
        JsonObject t = own("Transfer", "TranId", p, p.str("TranId"));
        return t == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(t);
    }

    /** Voids the transfer (WriteBack "1"); the record stays for the list and running accounts. */
    private Answer tranRemove(Params p) {
        JsonObject t = own("Transfer", "TranId", p, p.str("TranId"));
        if (t == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(t, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        JsonObject change = new JsonObject();
        change.addProperty("WriteBack", "1");
        store.update("Transfer", str(t, "TranId"), change);
        return Answer.ok(MSG_WRITE_BACK_OK, JsonParser.parseString("null"));
    }

    // ---- stock counts

    private Answer takSave(Params p) {
        String warehouseId = p.str("WarehouseId");
        if (warehouseId.isEmpty()) {
            return Answer.fail(MSG_NO_WAREHOUSE);
        }
        JsonArray rows = array(p.json().get("ListData"));
        if (rows.size() == 0) {
            return Answer.fail(MSG_NO_PRODUCT);
        }
        JsonObject old = own("StockTaking", "TakBillId", p, p.str("TakeBillId"));
        if (old != null && !"0".equals(str(old, "TakStatus"))) {
            return Answer.fail("盘点单已保存，不能修改");
        }
        String billNo = or(p.str("TakeBillNo"), old == null ? nextNo(p, "StockTaking", "TakBillNo", "PD") : str(old, "TakBillNo"));
        if (old == null) {
            String no = billNo;
            if (!mine("StockTaking", p, r -> no.equals(str(r, "TakBillNo"))).isEmpty()) {
                return Answer.fail(MSG_BILL_NO_USED);
            }
        }
        boolean draft = "0".equals(p.str("SaveMode"));
        double overage = 0;
        double shortage = 0;
        JsonArray products = new JsonArray();
        for (JsonElement e : rows) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject row = e.getAsJsonObject().deepCopy();
            JsonObject prod = own("Product", "ProductId", p, str(row, "ProductId"));
            double book = prod != null ? num(str(prod, "CurStoreCount")) : num(str(row, "TakSaveCount"));
            double counted = num(or(str(row, "TakCount"), str(row, "TakSaveCount")));
            row.addProperty("TakSaveCount", count(book));
            row.addProperty("TakCount", count(counted));
            row.addProperty("Overage", count(Math.max(0, counted - book)));
            row.addProperty("Shortage", count(Math.max(0, book - counted)));
            overage += Math.max(0, counted - book);
            shortage += Math.max(0, book - counted);
            if (row.has("SNList") && row.get("SNList").isJsonPrimitive()) {
                row.add("SNList", array(parse(str(row, "SNList"))));
            }
            products.add(row);
        }
        JsonObject w = own("Warehouse", "WarehouseId", p, warehouseId);
        JsonObject t = new JsonObject();
        t.addProperty("ContactId", p.contactId());
        t.addProperty("TakBillNo", billNo);
        t.addProperty("TakingDate", or(p.str("TakingDate"), now()));
        t.addProperty("TakStatus", draft ? "0" : "1");
        t.addProperty("WriteBack", "0");
        t.addProperty("WarehouseId", warehouseId);
        t.addProperty("WarehouseName", str(w, "WarehouseName"));
        t.addProperty("BranchId", or(p.str("BranchId"), str(w, "BranchId")));
        t.addProperty("BranchName", str(w, "BranchName"));
        t.addProperty("OperatorId", p.str("OperatorId"));
        t.addProperty("OperatorName", userName(p.str("OperatorId")));
        t.addProperty("Remark", p.str("Remark"));
        t.addProperty("OverageCount", count(overage));
        t.addProperty("ShortageCount", count(shortage));
        t.addProperty("CreateUserName", userName(p.str("LoginUserId")));
        t.addProperty("CreateDate", now());
        t.add("Products", products);
        String id;
        if (old != null) {
            store.update("StockTaking", str(old, "TakBillId"), t);
            id = str(old, "TakBillId");
        } else {
            id = str(store.insert("StockTaking", "TakBillId", t), "TakBillId");
        }
        if (!draft) {
            // A saved count makes the counted numbers the stock on the books.
            for (JsonElement e : products) {
                JsonObject row = e.getAsJsonObject();
                setStock(p, str(row, "ProductId"), str(row, "TakCount"));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("TakBillId", id);
        data.addProperty("BillNo", billNo);
        return Answer.ok(MSG_SAVED, data);
    }

    private Answer takList(Params p) {
        String warehouseId = p.str("WarehouseId");
        String state = p.str("TakingState");
        String key = p.str("SearchKeyword").trim();
        String from = p.str("BusiStartDate");
        String to = p.str("BusiEndDate");
        List<JsonObject> rows = mine("StockTaking", p, r -> (warehouseId.isEmpty() || warehouseId.equalsIgnoreCase(str(r, "WarehouseId")))
                && (state.isEmpty() || state.equals(str(r, "TakStatus")))
                && (key.isEmpty() || str(r, "TakBillNo").contains(key))
                && inDates(str(r, "TakingDate"), from, to));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "TakingDate")).reversed());
        for (JsonObject r : rows) {
            r.remove("Products");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /** Voids a count: a saved count puts the book numbers it replaced back. */
    private Answer takWriteBack(Params p) {
        JsonObject t = own("StockTaking", "TakBillId", p, p.str("BillId"));
        if (t == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(t, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        if ("1".equals(str(t, "TakStatus"))) {
            for (JsonElement e : array(t.get("Products"))) {
                JsonObject row = e.getAsJsonObject();
                setStock(p, str(row, "ProductId"), str(row, "TakSaveCount"));
            }
        }
        JsonObject change = new JsonObject();
        change.addProperty("WriteBack", "1");
        store.update("StockTaking", str(t, "TakBillId"), change);
        return Answer.ok(MSG_WRITE_BACK_OK, JsonParser.parseString("null"));
    }

    private Answer takById(Params p, String id, boolean withProducts) {
        JsonObject t = own("StockTaking", "TakBillId", p, id);
        if (t == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (!withProducts) {
            t.remove("Products");
        } else {
            t.add("ListData", array(t.get("Products")));
        }
        return Answer.ok(t);
    }

    /** QueryType 1 rows with overage, 2 with shortage, otherwise all rows. */
    private Answer takProducts(Params p) {
        JsonObject t = own("StockTaking", "TakBillId", p, p.str("BillId"));
        if (t == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        int type = p.integer("QueryType", 0);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : array(t.get("Products"))) {
            JsonObject row = e.getAsJsonObject();
            if ((type == 1 && num(str(row, "Overage")) <= 0) || (type == 2 && num(str(row, "Shortage")) <= 0)) {
                continue;
            }
            row.addProperty("TakId", str(t, "TakBillId"));
            rows.add(row);
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    // ---- stock queries

    private Answer stockQuery(Params p) {
        String key = p.str("SearchKey").trim();
        boolean showZero = !"0".equals(p.str("ShowZeroKc"));
        List<JsonObject> rows = mine("Product", p, r -> !"0".equals(str(r, "ProductState"))
                && (key.isEmpty() || str(r, "ProductName").contains(key) || str(r, "ProductCode").contains(key)
                        || str(r, "BarCode").contains(key))
                && (showZero || num(str(r, "CurStoreCount")) != 0));
        for (JsonObject r : rows) {
            r.addProperty("CurStoreCount", count(num(str(r, "CurStoreCount"))));
            r.addProperty("UnitName", or(str(r, "UnitName"), str(r, "ProductUnitName")));
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "ProductName")));
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /** Products whose stock is above their highest (tab 1) or below their lowest (tab 2) limit. */
    private Answer stockWarning(Params p) {
        int tab = p.integer("WarningType", p.integer("Type", 0));
        List<JsonObject> rows = mine("Product", p, r -> {
            double stock = num(str(r, "CurStoreCount"));
            boolean hasHigh = !str(r, "HighestInventory").isEmpty();
            boolean hasLow = !str(r, "LowestInventory").isEmpty();
            boolean high = hasHigh && stock > num(str(r, "HighestInventory"));
            boolean low = hasLow && stock < num(str(r, "LowestInventory"));
            return tab == 1 ? high : tab == 2 ? low : high || low;
        });
        for (JsonObject r : rows) {
            double stock = num(str(r, "CurStoreCount"));
            r.addProperty("CanUseStock", count(stock));
            r.addProperty("UnitName", or(str(r, "UnitName"), str(r, "ProductUnitName")));
            r.addProperty("ProductNo", str(r, "ProductCode"));
            r.addProperty("StockWarning", !str(r, "HighestInventory").isEmpty() && stock > num(str(r, "HighestInventory"))
                    ? "超出上限" : "低于下限");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /** The shop has one account set here: its in/out of the product is its stock on the books. */
    private Answer amongSobs(Params p) {
        JsonArray out = new JsonArray();
        JsonObject prod = own("Product", "ProductId", p, p.str("ProductId"));
        if (prod != null) {
            JsonObject row = new JsonObject();
            row.addProperty("SobId", p.str("SOBId"));
            row.addProperty("SobName", or(p.str("SOBName"), "当前账套"));
            double stock = num(str(prod, "CurStoreCount"));
            row.addProperty("InCount", count(Math.max(0, stock)));
            row.addProperty("OutCount", count(Math.max(0, -stock)));
            out.add(row);
        }
        return Answer.ok(out);
    }

    private Answer snByProduct(Params p) {
        String productId = p.str("ProductId");
        String warehouseId = p.str("WarehouseId");
        String key = p.str("SearchKey").trim();
        List<JsonObject> rows = mine("ProductSN", p, r -> productId.equalsIgnoreCase(str(r, "ProductId"))
                && (warehouseId.isEmpty() || str(r, "WarehouseId").isEmpty() || warehouseId.equalsIgnoreCase(str(r, "WarehouseId")))
                && (key.isEmpty() || str(r, "SerialNo").contains(key)));
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) {
            r.addProperty("SerialRemark", str(r, "SerialRemark"));
            out.add(r);
        }
        return Answer.ok(out);
    }

    // ---- helpers

    private void setStock(Params p, String productId, String value) {
        JsonObject prod = own("Product", "ProductId", p, productId);
        if (prod == null) {
            return;
        }
        JsonObject change = new JsonObject();
        change.addProperty("CurStoreCount", count(num(value)));
        store.update("Product", str(prod, "ProductId"), change);
    }

    private List<JsonObject> mine(String entity, Params p, Predicate<JsonObject> filter) {
        String shop = p.contactId();
        return store.filter(entity, r -> shop.equals(str(r, "ContactId")) && filter.test(r));
    }

    private JsonObject own(String entity, String idField, Params p, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        JsonObject r = store.find(entity, id);
        if (r == null) {
            r = store.findFirst(entity, x -> id.equalsIgnoreCase(str(x, idField)));
        }
        return r != null && p.contactId().equals(str(r, "ContactId")) ? r : null;
    }

    private String userName(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        JsonObject u = store.findFirst("User", r -> id.equalsIgnoreCase(str(r, "UserId")));
        return u == null ? "" : or(str(u, "UserName"), str(u, "UserLoginName"));
    }

    private String nextNo(Params p, String entity, String field, String prefix) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int n = mine(entity, p, r -> str(r, field).startsWith(prefix + day)).size() + 1;
        return prefix + day + String.format(Locale.US, "%04d", n);
    }

    private static boolean inDates(String date, String from, String to) {
        String d = date.length() >= 10 ? date.substring(0, 10) : date;
        return (from.isEmpty() || d.compareTo(from.length() >= 10 ? from.substring(0, 10) : from) >= 0)
                && (to.isEmpty() || d.compareTo(to.length() >= 10 ? to.substring(0, 10) : to) <= 0);
    }

    private static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static JsonArray array(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new JsonArray();
        }
        if (e.isJsonArray()) {
            return e.getAsJsonArray();
        }
        if (e.isJsonPrimitive()) {
            JsonElement parsed = parse(e.getAsString());
            return parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        }
        return new JsonArray();
    }

    public static String str(JsonObject o, String f) {
        JsonElement e = o == null ? null : o.get(f);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String or(String v, String def) {
        return v == null || v.trim().isEmpty() ? def : v;
    }

    private static double num(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String count(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
