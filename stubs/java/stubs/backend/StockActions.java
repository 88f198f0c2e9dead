// Stand-in for the shop back-end server (not available): the actions of the stock screens —
// transfers between warehouses, stock counts, stock queries and serial numbers in stock.
package stubs.backend;

import static stubs.backend.StartActions.now;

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
 * <li>"StockTaking" {TakBillId, TakBillNo, TakingDate, TakingStatus (the screen's SaveMode: "1" draft,
 * "2" saved with overage/shortage, "3" saved without), WriteBack, WareHouseId (as the list reads it),
 * WarehouseId, WarehouseName, BranchId, BranchName, OperatorId, Remark, OverageCount,
 * ShortageCount, CreateUserName, CreateDate, Products [rows with ProductId, TakCount, TakSaveCount
 * (book stock), Overage, Shortage, SNList]}. Saving a count (SaveMode "2"/"3") sets each product's
 * stock in the counted warehouse to the counted number; voiding it puts the book numbers back.</li>
 * <li>"IOIn" {IOId, IONo, IODate, BusiId, BusiNo, BusiDate, BusiType "1" ("4" of a sale return), CRName, CRType "2" ("1" a customer),
 * WarehouseId, WarehouseName, BranchName, IOUser, IOUserName, CreateUserName, CreateDate, IORemark, WriteBack
 * ("1" once voided: its counts leave/return to stock and the bill waits again), ListData}: a stock in of a purchase; "IOOut" the same for a stock out of a purchase return (BusiType "2", of a sale "3",
 * LogisticCompany, LogisticNo, Freight, AccountId).</li>
 * </ul>
 * Stock in/out: purchases and sale returns saved while in/out is on ("Buy", "SaleReturn" with IOState "1") wait for stock in,
 * purchase returns and sales ("BuyReturn", "Sale" with IOState "1") for stock out. A stock in raises, a batch stock
 * out lowers each product's stock in the bill's warehouse and marks the bill done (IOState "0").
 * Read only: "Warehouse", "Branch", "User" and the other parts' bills; the stock per warehouse
 * ({@link WarehouseStock}) is moved by transfers, saved counts and stock in/out, the serials in stock
 * ("ProductSN" {SerialId, SerialNo, ProductId, WarehouseId}) by the rows' SNList of a stock in/out,
 * "Account".TotalAmt by the freight of a stock out.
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
    public static final String ACT_SOB_STATE = "SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState";
    /** Account-set states the screens tell apart: 1 open (not locked), 3 locked for a stock count. */
    public static final int SOB_OPEN = 1;
    public static final int SOB_LOCKED = 3;

    public static final String ACT_STOCK_QUERY = "SaleAndStorageBusiness.ACT_QueryInventory";
    public static final String ACT_STOCK_DETAIL = "SalesProfitBusiness.ACT_InventoryStockDetail";
    public static final String ACT_STOCK_WARNING = "ACT_QueryStockWarningList";
    public static final String ACT_AMONG_SOBS = "ACT_Stock_QueryStockAmongSobs";
    public static final String ACT_SN_BY_PRODUCT = "SaleAndStorageBusiness.QueryMerchandiseSNListByProId";

    public static final String ACT_TRAN_NEAR_UNIT = "ACT_queryProductTranNearUnit";

    public static final String ACT_RUNNING = "ACT_queryProductIOList";
    public static final String ACT_RUNNING_BILLS = "ACT_InventoryDetail";
    public static final String ACT_TAK_SN_EXIST = "ACT_queryInventoryAllSnExist";
    /** The stock screens' bar-code lookup, answered by the sales group (with the scanned unit and the stock in WarehouseId). */
    public static final String ACT_BY_BAR_CODE = SalesActions.ACT_BY_BARCODE;
    public static final String ACT_PRODUCT_STOCK = "ACT_queryProductStock";
    public static final String ACT_UPDATE_PRODUCT_STOCK = "SalesProfitBusiness.ACT_updateProductStock";

    public static final String ACT_IO_OUT_LIST = "IOBusiness.QueryIOOUTList";
    public static final String ACT_IO_OUT_BATCH = "IOBusiness.IOOUTBatch";
    public static final String ACT_IO_OUT_BATCH_STATE = "IOBusiness.IOOUTBatchState";
    public static final String ACT_IO_IN_LIST = "IOBusiness.QueryIOINList";
    public static final String ACT_IO_IN_DETAIL = "IOBusiness.QueryIOINDetail";
    public static final String ACT_IO_CHECK = "IOBusiness.CheckIOState";
    public static final String ACT_IO_IN_SAVE = "IOBusiness.QueryIOINSave";
    public static final String ACT_IO_OUT_DETAIL = "IOBusiness.QueryIOOUTDetail";
    public static final String ACT_IO_OUT_SAVE = "IOBusiness.QueryIOOUTSave";
    public static final String ACT_IO_LINE = "IOBusiness.ACT_QueryProductByProductIdAndIOId";
    public static final String ACT_IO_IN_WRITE_BACK = "IOBusiness.IOINWriteBack";
    public static final String ACT_IO_OUT_WRITE_BACK = "IOBusiness.IOOUTWriteBack";

    public static final String MSG_SAVED = "保存成功";
    public static final String MSG_BATCH_OUT_OK = "批量出库成功";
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
    public static final String MSG_SOB_LOCKED = "当前账套已锁定，不能作废单据";

    /** A bill that waits for stock in/out: its entity, id, number and date, its lines and their count, its partner, BusiType. */
    record IOBill(String entity, String id, String no, String date, String lines, String count, String crId, String crName,
        String busiType) {
    }

    static final IOBill BUY = new IOBill("Buy", "BuyId", "BuyNo", "BuyDate", "BuyDetails", "BuyCount", "SupplierId", "SupplierName", "1");
    static final IOBill BUY_RETURN = new IOBill("BuyReturn", "ReturnId", "ReturnNo", "ReturnDate", "BuyDetails", "ReturnCount",
            "SupplierId", "SupplierName", "2");
    static final IOBill SALE = new IOBill("Sale", "SaleId", "SaleNo", "SaleDate", "SaleDetails", "SaleCount", "ClientId", "ClientName", "3");
    static final IOBill SALE_RETURN = new IOBill("SaleReturn", "ReturnId", "ReturnNo", "ReturnDate", "ReturnDetails", "ReturnCount",
            "ClientId", "ClientName", "4");

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_TRAN_SAVE, this::tranSave);
        server.on(ACT_TRAN_LIST, this::tranList);
        server.on(ACT_TRAN_BY_ID, this::tranById);
        server.on(ACT_TRAN_REMOVE, this::tranRemove);
        server.on(ACT_TRAN_NEAR_UNIT, this::tranNearUnit);

        server.on(ACT_TAK_LIST, this::takList);
        server.on(ACT_TAK_SAVE, this::takSave);
        server.on(ACT_TAK_WRITE_BACK, this::takWriteBack);
        server.on(ACT_TAK_DRAFT, p -> takById(p, p.str("TakeBillId"), true));
        server.on(ACT_TAK_HEAD, p -> takById(p, p.str("BillId"), false));
        server.on(ACT_TAK_PRODUCTS, this::takProducts);
        server.on(ACT_SOB_LOCK, this::sobLock);
        server.on(ACT_SOB_STATE, this::sobState);

        server.on(ACT_STOCK_QUERY, this::stockQuery);
        server.on(ACT_STOCK_DETAIL, this::stockDetail);
        server.on(ACT_STOCK_WARNING, this::stockWarning);
        server.on(ACT_AMONG_SOBS, this::amongSobs);
        onceOnly(server, ACT_SN_BY_PRODUCT, this::snByProduct);

        server.on(ACT_RUNNING, this::running);
        server.on(ACT_RUNNING_BILLS, this::runningBills);
        server.on(ACT_TAK_SN_EXIST, this::takSnExist);
        // the stock detail's 更新库存 asks by ProductId alone; the bill forms send their rows
        BackendServer.Action stock = server.action(ACT_PRODUCT_STOCK);
        server.on(ACT_PRODUCT_STOCK, p -> p.has("ProductId") || stock == null ? productStock(p) : stock.handle(p));
        server.on(ACT_UPDATE_PRODUCT_STOCK, this::updateProductStock);

        server.on(ACT_IO_OUT_LIST, this::ioOutList);
        server.on(ACT_IO_OUT_BATCH, this::ioOutBatch);
        server.on(ACT_IO_OUT_BATCH_STATE, this::ioOutBatchState);
        server.on(ACT_IO_IN_LIST, this::ioInList);
        server.on(ACT_IO_IN_DETAIL, this::ioInDetail);
        server.on(ACT_IO_CHECK, this::ioCheck);
        server.on(ACT_IO_IN_SAVE, this::ioInSave);
        server.on(ACT_IO_OUT_DETAIL, this::ioOutDetail);
        server.on(ACT_IO_OUT_SAVE, this::ioOutSave);
        server.on(ACT_IO_LINE, this::ioLine);
        server.on(ACT_IO_IN_WRITE_BACK, p -> ioWriteBack(p, "IOIn", -1, BUY, SALE_RETURN));
        server.on(ACT_IO_OUT_WRITE_BACK, p -> ioWriteBack(p, "IOOut", 1, BUY_RETURN, SALE));

        // the counts list's not-yet-counted products ask the product list with a warehouse and a period
        BackendServer.Action products = server.action(BaseDataActions.ACT_PRODUCT_LIST);
        server.on(BaseDataActions.ACT_PRODUCT_LIST, p -> p.has("ShowZeroFlag") && p.has("StartDate")
                ? notCounted(p) : products == null ? Answer.fail(MSG_NOT_FOUND) : products.handle(p));
    }

    /** Actions other parts' screens call too are registered only when no group has them yet. */
    private static void onceOnly(BackendServer server, String name, BackendServer.Action action) {
        if (server.action(name) == null) {
            server.on(name, action);
        }
    }

    // ---- account-set lock (a stock count locks the set; sales, purchases and in/out then stop)

    private Answer sobLock(Params p) {
        JsonObject lock = new JsonObject();
        lock.addProperty("SOBId", p.str("SOBId"));
        lock.addProperty("IsLock", Boolean.parseBoolean(p.str("IsLock")));
        JsonObject stored = sobLockOf(p);
        if (stored == null) {
            store.insert("SOBLock", "LockId", lock);
        } else {
            store.update("SOBLock", stored.get("LockId").getAsString(), lock);
        }
        return Answer.ok(new JsonPrimitive(true));
    }

    private Answer sobState(Params p) {
        return Answer.ok(new JsonPrimitive(sobLocked(p) ? SOB_LOCKED : SOB_OPEN));
    }

    /**
     * Products in use that no count of the warehouse (not voided) took between StartDate and
     * EndDate; ShowZeroFlag "0" leaves out those with no stock on the books. Keyword (SupplierName)
     * and class (Business) as the list's search sends them; sorted by SortName/SortOrder.
     */
    private Answer notCounted(Params p) {
        String warehouseId = p.str("WarehouseId");
        java.util.Set<String> counted = new java.util.HashSet<>();
        for (JsonObject t : mine("StockTaking", p, r -> warehouseId.equalsIgnoreCase(str(r, "WarehouseId"))
                && !"1".equals(str(r, "WriteBack")) && inDates(str(r, "TakingDate"), p.str("StartDate"), p.str("EndDate")))) {
            for (JsonElement e : array(t.get("Products"))) {
                if (e.isJsonObject()) {
                    counted.add(str(e.getAsJsonObject(), "ProductId"));
                }
            }
        }
        String key = p.str("SupplierName").trim();
        String classId = p.str("Business");
        boolean showZero = "1".equals(p.str("ShowZeroFlag"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : mine("Product", p, r -> !"0".equals(str(r, "ProductState"))
                && !counted.contains(str(r, "ProductId"))
                && (showZero || stock(r, warehouseId) != 0)
                && (classId.isEmpty() || classId.equals(str(r, "ClassId")))
                && (key.isEmpty() || str(r, "ProductName").contains(key) || str(r, "ProductCode").contains(key)
                        || str(r, "BarCode").contains(key)))) {
            JsonObject row = r.deepCopy();
            for (String f : new String[] {"ProductForm", "PropertyList", "ProductImg", "ProductUnitName"}) {
                row.addProperty(f, str(r, f));
            }
            row.addProperty("CurStoreCount", count(stock(r, warehouseId)));
            row.addProperty("IsDecimal", or(str(r, "IsDecimal"), "0"));
            row.addProperty("SNManage", or(str(r, "SNManage"), "0"));
            rows.add(row);
        }
        String sortName = or(p.str("SortName"), "CreateDate");
        Comparator<JsonObject> order = Comparator.comparing((JsonObject r) -> str(r, sortName));
        rows.sort("asc".equalsIgnoreCase(p.str("SortOrder")) ? order : order.reversed());
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private JsonObject sobLockOf(Params p) {
        return store.findFirst("SOBLock", r -> r.get("SOBId").getAsString().equals(p.str("SOBId")));
    }

    /** Whether a stock count has locked the caller's account set: the set itself or any warehouse of the shop. */
    private boolean sobLocked(Params p) {
        JsonObject lock = sobLockOf(p);
        return lock != null && lock.get("IsLock").getAsBoolean() || !mine("Warehouse", p, r -> "1".equals(str(r, "IsLocked"))).isEmpty();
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
        moveTransfer(p, saved, 1);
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
        moveTransfer(p, t, -1);
        return Answer.ok(MSG_WRITE_BACK_OK, JsonParser.parseString("null"));
    }

    /** Moves the transfer's rows out of its out warehouse into its in warehouse (sign 1), or back (sign -1). */
    private void moveTransfer(Params p, JsonObject t, int sign) {
        for (JsonElement e : array(t.get("TranDetails"))) {
            JsonObject row = e.getAsJsonObject();
            double n = sign * num(str(row, "TranCount")) * num(or(str(row, "UnitRatio"), "1"));
            moveStock(p, str(row, "ProductId"), str(t, "OutWarehouseId"), -n);
            moveStock(p, str(row, "ProductId"), str(t, "InWarehouseId"), n);
        }
    }

    /**
     * The unit the product was last transferred in (its main unit when it never was), with the
     * product's units: the main unit plus the rows of its UnitList when the product screen saved one.
     */
    private Answer tranNearUnit(Params p) {
        JsonObject prod = own("Product", "ProductId", p, p.str("ProductId"));
        if (prod == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String productId = str(prod, "ProductId");
        JsonArray units = new JsonArray();
        JsonObject main = new JsonObject();
        main.addProperty("UnitId", str(prod, "ProductUnit"));
        main.addProperty("UnitName", str(prod, "ProductUnitName"));
        main.addProperty("IsDecimal", or(str(prod, "IsDecimal"), "0"));
        main.addProperty("IsMainUnit", "1");
        main.addProperty("UnitRatio", "1");
        units.add(main);
        for (JsonElement e : array(prod.get("UnitList"))) {
            if (e.isJsonObject() && !str(e.getAsJsonObject(), "UnitId").equalsIgnoreCase(str(prod, "ProductUnit"))) {
                units.add(e);
            }
        }
        JsonObject unit = main;
        List<JsonObject> transfers = mine("Transfer", p, r -> r.toString().contains(productId));
        transfers.sort(Comparator.comparing((JsonObject r) -> str(r, "CreateDate")));
        for (JsonObject t : transfers) {
            for (JsonElement e : array(t.get("TranDetails"))) {
                JsonObject row = e.getAsJsonObject();
                if (!productId.equals(str(row, "ProductId"))) {
                    continue;
                }
                for (JsonElement u : units) {
                    if (str(u.getAsJsonObject(), "UnitId").equalsIgnoreCase(str(row, "ProductUnit"))) {
                        unit = u.getAsJsonObject();
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("ProductId", productId);
        data.addProperty("Position", p.integer("Position", -1));
        data.addProperty("ProductUnit", str(unit, "UnitId"));
        data.addProperty("ProductUnitName", str(unit, "UnitName"));
        data.addProperty("IsDecimal", str(unit, "IsDecimal"));
        data.addProperty("UnitRatio", or(str(unit, "UnitRatio"), "1"));
        data.add("UnitList", units);
        return Answer.ok(data);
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
        if (old != null && takSaved(old)) {
            return Answer.fail("盘点单已保存，不能修改");
        }
        String billNo = or(p.str("TakeBillNo"), old == null ? nextNo(p, "StockTaking", "TakBillNo", "PD") : str(old, "TakBillNo"));
        if (old == null) {
            String no = billNo;
            if (!mine("StockTaking", p, r -> no.equals(str(r, "TakBillNo"))).isEmpty()) {
                return Answer.fail(MSG_BILL_NO_USED);
            }
        }
        boolean draft = "1".equals(p.str("SaveMode")) || "0".equals(p.str("SaveMode"));
        double overage = 0;
        double shortage = 0;
        JsonArray products = new JsonArray();
        for (JsonElement e : rows) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject row = e.getAsJsonObject().deepCopy();
            JsonObject prod = own("Product", "ProductId", p, str(row, "ProductId"));
            double book = prod != null ? stock(prod, warehouseId) : num(str(row, "TakSaveCount"));
            double counted = num(or(str(row, "TakRealCount"), or(str(row, "TakCount"), str(row, "TakSaveCount"))));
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
        t.addProperty("TakingStatus", draft ? "1" : overage + shortage > 0 ? "2" : "3");
        t.addProperty("WriteBack", "0");
        t.addProperty("WarehouseId", warehouseId);
        t.addProperty("WareHouseId", warehouseId);
        t.addProperty("WarehouseName", str(w, "WarehouseName"));
        t.addProperty("IsLocked", or(str(w, "IsLocked"), "0"));
        t.addProperty("WarehouseIsStop", or(str(w, "IsStop"), "0"));
        t.addProperty("BranchId", or(p.str("BranchId"), str(w, "BranchId")));
        t.addProperty("BranchName", str(w, "BranchName"));
        t.addProperty("OperatorId", p.str("OperatorId"));
        t.addProperty("OperatorName", userName(p.str("OperatorId")));
        t.addProperty("Remark", p.str("Remark"));
        t.addProperty("BillRemark", p.str("Remark"));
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
                setStock(p, str(row, "ProductId"), warehouseId, str(row, "TakCount"));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("TakBillId", id);
        data.addProperty("BillNo", billNo);
        return Answer.ok(MSG_SAVED, data);
    }

    /** A count saved (not a draft) has changed the stock on the books. */
    private static boolean takSaved(JsonObject t) {
        return "2".equals(str(t, "TakingStatus")) || "3".equals(str(t, "TakingStatus"));
    }

    private Answer takList(Params p) {
        String warehouseId = p.str("WarehouseId");
        String state = p.str("TakingState");
        String key = p.str("SearchKeyword").trim();
        String from = p.str("BusiStartDate");
        String to = p.str("BusiEndDate");
        List<JsonObject> rows = mine("StockTaking", p, r -> (warehouseId.isEmpty() || warehouseId.equalsIgnoreCase(str(r, "WarehouseId")))
                && (state.isEmpty() || state.equals(str(r, "TakingStatus")))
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
        if (takSaved(t)) {
            for (JsonElement e : array(t.get("Products"))) {
                JsonObject row = e.getAsJsonObject();
                setStock(p, str(row, "ProductId"), str(t, "WarehouseId"), str(row, "TakSaveCount"));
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

    /** Overage serials (SerialType "3") of a count that are already stored for some product. */
    private Answer takSnExist(Params p) {
        List<String> found = new ArrayList<>();
        for (JsonElement e : array(p.json().get("ListData"))) {
            if (!e.isJsonObject()) {
                continue;
            }
            for (JsonElement sn : array(e.getAsJsonObject().get("SNList"))) {
                if (!sn.isJsonObject() || !"3".equals(str(sn.getAsJsonObject(), "SerialType"))) {
                    continue;
                }
                String no = str(sn.getAsJsonObject(), "SerialNo");
                if (!mine("ProductSN", p, r -> no.equalsIgnoreCase(str(r, "SerialNo"))).isEmpty()) {
                    found.add(no);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("SnExist", found.size());
        data.addProperty("SnExistListMessage", String.join(",", found));
        return Answer.ok(data);
    }

    // ---- stock queries

    /**
     * The products' stock, in the warehouse WarehouseCode when one is chosen, with their
     * AvailableStockCount as {@link #stockDetail} works it out.
     */
    private Answer stockQuery(Params p) {
        String key = p.str("SearchKey").trim();
        String warehouseId = p.str("WarehouseCode");
        boolean showZero = !"0".equals(p.str("ShowZeroKc"));
        List<JsonObject> rows = mine("Product", p, r -> !"0".equals(str(r, "ProductState"))
                && (key.isEmpty() || str(r, "ProductName").contains(key) || str(r, "ProductCode").contains(key)
                        || str(r, "BarCode").contains(key))
                && (showZero || stock(r, warehouseId) != 0));
        for (JsonObject r : rows) {
            r.addProperty("CurStoreCount", count(stock(r, warehouseId)));
            r.addProperty("UnitName", or(str(r, "UnitName"), str(r, "ProductUnitName")));
            String id = str(r, "ProductId");
            r.addProperty("AvailableStockCount", count(stock(r, warehouseId)
                    + OnlineActions.pending(store, p, id, warehouseId, "in").doubleValue()
                    - OnlineActions.pending(store, p, id, warehouseId, "out").doubleValue()
                    - OnlineActions.pending(store, p, id, warehouseId, "locked").doubleValue()));
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "ProductName")));
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /**
     * One product's stock (in the warehouse WarehouseId, when one is named): on the books (StockCount),
     * waiting for stock in and out, locked (OrderStockCount) and on its way (OnStock) as the online
     * group works them out from the open bills, AvailableStockCount the stock with what waits for
     * stock in, less what waits for stock out and what is locked; with its main unit and its other
     * stored units as UnitList.
     */
    private Answer stockDetail(Params p) {
        JsonObject prod = own("Product", "ProductId", p, p.str("ProductId"));
        if (prod == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String id = str(prod, "ProductId");
        String warehouseId = p.str("WarehouseId");
        double waitIn = OnlineActions.pending(store, p, id, warehouseId, "in").doubleValue();
        double waitOut = OnlineActions.pending(store, p, id, warehouseId, "out").doubleValue();
        double locked = OnlineActions.pending(store, p, id, warehouseId, "locked").doubleValue();
        JsonObject unit = new JsonObject();
        unit.addProperty("UnitId", str(prod, "ProductUnit"));
        unit.addProperty("UnitName", or(str(prod, "UnitName"), str(prod, "ProductUnitName")));
        unit.addProperty("IsDecimal", or(str(prod, "IsDecimal"), "0"));
        unit.addProperty("IsMainUnit", "1");
        unit.addProperty("UnitRatio", "1");
        unit.addProperty("BarCode", str(prod, "BarCode"));
        JsonArray units = new JsonArray();
        units.add(unit);
        // the product's other units as the product screen stored them (UnitJSONArray), each with its bar code
        for (JsonElement e : array(prod.get("UnitJSONArray"))) {
            if (e.isJsonObject() && !str(e.getAsJsonObject(), "UnitId").equalsIgnoreCase(str(prod, "ProductUnit"))) {
                JsonObject u = e.getAsJsonObject().deepCopy();
                u.addProperty("IsMainUnit", "0");
                u.addProperty("IsDecimal", or(str(u, "IsDecimal"), "0"));
                u.addProperty("BarCode", str(u, "BarCode"));
                units.add(u);
            }
        }
        String stock = count(stock(prod, warehouseId));
        prod.add("UnitList", units);
        prod.addProperty("StockCount", stock);
        prod.addProperty("AvailableStockCount", count(stock(prod, warehouseId) + waitIn - waitOut - locked));
        prod.addProperty("OnStock", count(OnlineActions.pending(store, p, id, warehouseId, "transit").doubleValue()));
        prod.addProperty("WInStockCount", count(waitIn));
        prod.addProperty("WOutStockCount", count(waitOut));
        prod.addProperty("OrderStockCount", count(locked));
        prod.addProperty("SNManage", or(str(prod, "SNManage"), "0"));
        prod.addProperty("WarehouseCount", mine("Warehouse", p, r -> true).size());
        return Answer.ok(prod);
    }

    /**
     * The product's stock per warehouse of the shop, as the stock detail's 更新库存 reads it: Data
     * {StockList [{ProductId, WarehouseId, WarehouseName, CurCount, AvailableStock, WInStock,
     * WOutStock, OrderStockCount}]}.
     */
    private Answer productStock(Params p) {
        JsonObject prod = own("Product", "ProductId", p, p.str("ProductId"));
        if (prod == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String id = str(prod, "ProductId");
        JsonArray list = new JsonArray();
        for (JsonObject w : mine("Warehouse", p, r -> true)) {
            String warehouseId = str(w, "WarehouseId");
            double in = OnlineActions.pending(store, p, id, warehouseId, "in").doubleValue();
            double out = OnlineActions.pending(store, p, id, warehouseId, "out").doubleValue();
            double locked = OnlineActions.pending(store, p, id, warehouseId, "locked").doubleValue();
            JsonObject row = new JsonObject();
            row.addProperty("ProductId", id);
            row.addProperty("WarehouseId", warehouseId);
            row.addProperty("WarehouseName", str(w, "WarehouseName"));
            row.addProperty("CurCount", count(stock(prod, warehouseId)));
            row.addProperty("AvailableStock", count(stock(prod, warehouseId) + in - out - locked));
            row.addProperty("WInStock", count(in));
            row.addProperty("WOutStock", count(out));
            row.addProperty("OrderStockCount", count(locked));
            list.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("StockList", list);
        return Answer.ok(data);
    }

    /** Stores the stock per warehouse the stock detail posts back (StockList rows: ProductId, WarehouseId, CurCount). */
    private Answer updateProductStock(Params p) {
        for (JsonElement e : array(p.json().get("StockList"))) {
            JsonObject row = e.getAsJsonObject();
            setStock(p, str(row, "ProductId"), str(row, "WarehouseId"), str(row, "CurCount"));
        }
        return Answer.ok(new JsonPrimitive(true));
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

    /**
     * The shop has one account set here: its in and out of the product (in the warehouse WarehouseId,
     * when one is named) are the totals of its running account's bills not voided.
     */
    private Answer amongSobs(Params p) {
        JsonArray out = new JsonArray();
        JsonObject prod = own("Product", "ProductId", p, p.str("ProductId"));
        if (prod != null) {
            JsonObject row = new JsonObject();
            row.addProperty("SobId", p.str("SOBId"));
            row.addProperty("SobName", or(p.str("SOBName"), "当前账套"));
            double in = 0;
            double outCount = 0;
            for (JsonElement e : running(p).getData().getAsJsonArray()) {
                JsonObject r = e.getAsJsonObject();
                if (!"1".equals(str(r, "WriteBack"))) {
                    in += num(str(r, "BuinessInCount"));
                    outCount += num(str(r, "BuinessOutCount"));
                }
            }
            row.addProperty("InCount", count(in));
            row.addProperty("OutCount", count(outCount));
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

    // ---- stock running account

    /**
     * The running account of one product, newest first, from the bills that moved it: purchases
     * (BuinessType 1, in), purchase returns (2, out), sales (3, out), sale returns (4, in), saved
     * counts (5, overage in / shortage out) and transfers (7, out of the out warehouse and into the
     * in warehouse); in/out bills still waiting are left out. WarehouseId limits it to one warehouse.
     */
    private Answer running(Params p) {
        String productId = p.str("ProductId");
        String warehouseId = p.str("WarehouseId");
        String key = p.str("SearchValue").trim();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : mine("Buy", p, r -> "0".equals(str(r, "IOState")) || str(r, "IOState").isEmpty())) {
            runningRows(rows, b, "BuyDetails", "BuyCount", productId, "1", "进货", "BuyId", "BuyNo", "BuyDate",
                    str(b, "SupplierName"), str(b, "WarehouseId"), str(b, "WarehouseName"), true);
        }
        for (JsonObject b : mine("BuyReturn", p, r -> "0".equals(str(r, "IOState")) || str(r, "IOState").isEmpty())) {
            runningRows(rows, b, "BuyDetails", "ReturnCount", productId, "2", "进货退货", "ReturnId", "ReturnNo", "ReturnDate",
                    str(b, "SupplierName"), str(b, "WarehouseId"), str(b, "WarehouseName"), false);
        }
        for (JsonObject b : mine("Sale", p, r -> !"1".equals(str(r, "IOState")))) {
            runningRows(rows, b, "SaleDetails", "SaleCount", productId, "3", "销售", "SaleId", "SaleNo", "SaleDate",
                    str(b, "ClientName"), str(b, "WarehouseId"), str(b, "WarehouseName"), false);
        }
        for (JsonObject b : mine("SaleReturn", p, r -> !"1".equals(str(r, "IOState")))) {
            runningRows(rows, b, "ReturnDetails", "ReturnCount", productId, "4", "销售退货", "ReturnId", "ReturnNo", "ReturnDate",
                    str(b, "ClientName"), str(b, "WarehouseId"), str(b, "WarehouseName"), true);
        }
        for (JsonObject t : mine("StockTaking", p, r -> takSaved(r))) {
            for (JsonElement e : array(t.get("Products"))) {
                JsonObject line = e.getAsJsonObject();
                if (!productId.equalsIgnoreCase(str(line, "ProductId"))) {
                    continue;
                }
                double over = num(str(line, "Overage"));
                double short_ = num(str(line, "Shortage"));
                if (over > 0 || short_ > 0) {
                    rows.add(runningRow(t, "5", "库存盘点", "TakBillId", "TakBillNo", "TakingDate", "",
                            str(t, "WarehouseId"), str(t, "WarehouseName"), over > 0 ? over : short_, over > 0));
                }
            }
        }
        for (JsonObject t : mine("Transfer", p, r -> true)) {
            double n = 0;
            for (JsonElement e : array(t.get("TranDetails"))) {
                JsonObject line = e.getAsJsonObject();
                if (productId.equalsIgnoreCase(str(line, "ProductId"))) {
                    n += num(str(line, "TranCount")) * num(or(str(line, "UnitRatio"), "1"));
                }
            }
            if (n > 0) {
                rows.add(runningRow(t, "7", "调拨出库", "TranId", "TranNo", "TranDate", "",
                        str(t, "OutWarehouseId"), str(t, "OutWarehouseName"), n, false));
                rows.add(runningRow(t, "7", "调拨入库", "TranId", "TranNo", "TranDate", "",
                        str(t, "InWarehouseId"), str(t, "InWarehouseName"), n, true));
            }
        }
        rows.removeIf(r -> (!warehouseId.isEmpty() && !warehouseId.equalsIgnoreCase(str(r, "WarehouseId")))
                || (!key.isEmpty() && !str(r, "BuinessCode").contains(key) && !str(r, "CRName").contains(key)));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "BuinessDate")).reversed());
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /**
     * The same running account as the stock running screen (StockRunningActivity) reads it: Data
     * holds BillList, each row in the lower-case field names of that screen and its adapter.
     */
    private Answer runningBills(Params p) {
        Answer rows = running(p);
        JsonArray bills = new JsonArray();
        for (JsonElement e : rows.getData().getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            JsonObject b = new JsonObject();
            b.addProperty("buinesstype", str(r, "BuinessType"));
            b.addProperty("buinessname", str(r, "BuinessName"));
            b.addProperty("buinessid", str(r, "BuinessId"));
            b.addProperty("buinesscode", str(r, "BuinessCode"));
            b.addProperty("buinessdate", str(r, "BuinessDate"));
            b.addProperty("crname", str(r, "CRName"));
            b.addProperty("realincount", str(r, "BuinessInCount"));
            b.addProperty("realoutcount", str(r, "BuinessOutCount"));
            b.addProperty("writeback", str(r, "WriteBack"));
            b.addProperty("warehouseid", str(r, "WarehouseId"));
            b.addProperty("warehousesimplename", str(r, "WarehouseName"));
            b.addProperty("branchid", str(r, "BranchId"));
            b.addProperty("branchname", str(r, "BranchName"));
            b.addProperty("createuserid", str(r, "CreateUserId"));
            b.addProperty("busiuserid", str(r, "CreateUserId"));
            b.addProperty("billtype", str(r, "BillType"));
            b.addProperty("iono", str(r, "IONO"));
            b.addProperty("ioid", str(r, "IOId"));
            b.addProperty("unitname", "");
            b.addProperty("isoldsobbill", "0");
            bills.add(b);
        }
        JsonObject data = new JsonObject();
        data.add("BillList", bills);
        return Answer.ok(data, rows.toJson().get("TotalCount").getAsInt());
    }

    private void runningRows(List<JsonObject> rows, JsonObject bill, String linesField, String countField, String productId,
                             String type, String name, String idField, String noField, String dateField, String crName,
                             String warehouseId, String warehouseName, boolean in) {
        double n = 0;
        for (JsonElement e : array(bill.get(linesField))) {
            JsonObject line = e.getAsJsonObject();
            if (productId.equalsIgnoreCase(str(line, "ProductId"))) {
                n += num(str(line, countField)) * num(or(str(line, "UnitRatio"), "1"));
            }
        }
        if (n > 0) {
            rows.add(runningRow(bill, type, name, idField, noField, dateField, crName, warehouseId, warehouseName, n, in));
        }
    }

    private JsonObject runningRow(JsonObject bill, String type, String name, String idField, String noField, String dateField,
                                  String crName, String warehouseId, String warehouseName, double count, boolean in) {
        JsonObject r = new JsonObject();
        r.addProperty("BuinessType", type);
        r.addProperty("BuinessName", name);
        r.addProperty("BuinessId", str(bill, idField));
        r.addProperty("BuinessCode", str(bill, noField));
        r.addProperty("BuinessDate", str(bill, dateField));
        r.addProperty("CRName", crName);
        r.addProperty("BuinessInCount", in ? count(count) : "");
        r.addProperty("BuinessOutCount", in ? "" : count(count));
        r.addProperty("WriteBack", or(str(bill, "WriteBack"), "0"));
        r.addProperty("WarehouseId", warehouseId);
        r.addProperty("WarehouseName", warehouseName);
        r.addProperty("BranchId", str(bill, "BranchId"));
        r.addProperty("BranchName", str(bill, "BranchName"));
        r.addProperty("CreateUserId", str(bill, "CreateUserId"));
        r.addProperty("BillType", "");
        r.addProperty("IONO", "");
        r.addProperty("IOId", "");
        return r;
    }

    // ---- stock in / out

    /** A bill waiting for stock in/out as the in/out lists show it. */
    private JsonObject ioRow(JsonObject bill, String id, String no, String date, String busiType, String ioType) {
        JsonObject r = new JsonObject();
        r.addProperty("IOId", str(bill, id));
        r.addProperty("IONo", str(bill, no));
        r.addProperty("BusiNo", str(bill, no));
        r.addProperty("IODate", str(bill, date));
        r.addProperty("CRName", or(str(bill, "SupplierName"), str(bill, "ClientName")));
        r.addProperty("CRType", crType(busiType));
        r.addProperty("WarehouseId", str(bill, "WarehouseId"));
        r.addProperty("WarehouseName", str(bill, "WarehouseName"));
        r.addProperty("BranchName", str(bill, "BranchName"));
        r.addProperty("BusiType", busiType);
        r.addProperty("IOType", ioType);
        r.addProperty("IOState", str(bill, "IOState"));
        r.addProperty("WriteBack", or(str(bill, "WriteBack"), "0"));
        r.addProperty("HasRead", "true");
        r.addProperty("OnlineOrderId", "");
        return r;
    }

    private Answer ioOutList(Params p) {
        String key = p.str("SearchKey").trim();
        String warehouseId = p.str("SearchWarehouseId");
        List<JsonObject> rows = new ArrayList<>();
        if ("1".equals(p.str("IOType"))) {
            // the stocked-out tab: the stock outs kept by ioOutSave
            for (JsonObject io : mine("IOOut", p, r -> (key.isEmpty() || str(r, "IONo").contains(key)
                    || str(r, "BusiNo").contains(key) || str(r, "CRName").contains(key))
                    && (warehouseId.isEmpty() || warehouseId.equalsIgnoreCase(str(r, "WarehouseId"))))) {
                JsonObject r = ioRow(io, "IOId", "IONo", "IODate", str(io, "BusiType"), "1");
                r.addProperty("BusiNo", str(io, "BusiNo"));
                r.addProperty("CRName", str(io, "CRName"));
                rows.add(r);
            }
            rows.sort(Comparator.comparing((JsonObject r) -> str(r, "IODate")).reversed());
            return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
        }
        for (IOBill k : new IOBill[] {BUY_RETURN, SALE}) {
            for (JsonObject b : mine(k.entity(), p, r -> "1".equals(str(r, "IOState")) && "0".equals(str(r, "WriteBack"))
                    && (key.isEmpty() || str(r, k.no()).contains(key) || str(r, k.crName()).contains(key))
                    && (warehouseId.isEmpty() || warehouseId.equalsIgnoreCase(str(r, "WarehouseId"))))) {
                rows.add(ioRow(b, k.id(), k.no(), k.date(), k.busiType(), "1"));
            }
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "IODate")).reversed());
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private Answer ioInList(Params p) {
        String key = p.str("SearchKey").trim();
        List<JsonObject> rows = new ArrayList<>();
        if ("1".equals(p.str("IOType"))) {
            // the stocked-in tab: the stock ins kept by ioInSave
            for (JsonObject io : mine("IOIn", p, r -> key.isEmpty() || str(r, "IONo").contains(key)
                    || str(r, "BusiNo").contains(key) || str(r, "CRName").contains(key))) {
                JsonObject r = ioRow(io, "IOId", "IONo", "IODate", str(io, "BusiType"), "1");
                r.addProperty("BusiNo", str(io, "BusiNo"));
                r.addProperty("CRName", str(io, "CRName"));
                rows.add(r);
            }
            rows.sort(Comparator.comparing((JsonObject r) -> str(r, "IODate")).reversed());
            return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
        }
        for (IOBill k : new IOBill[] {BUY, SALE_RETURN}) {
            for (JsonObject b : mine(k.entity(), p, r -> "1".equals(str(r, "IOState")) && "0".equals(str(r, "WriteBack"))
                    && (key.isEmpty() || str(r, k.no()).contains(key) || str(r, k.crName()).contains(key)))) {
                rows.add(ioRow(b, k.id(), k.no(), k.date(), k.busiType(), "0"));
            }
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "IODate")).reversed());
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /**
     * A purchase (or sale return) waiting for stock in (IoId = BuyId, ReturnId) as the stock-in screens read it: its lines
     * with something still to come in, in DetailList with IONCount (still to come in), IOYCount
     * (already in) and IOCount.
     */
    private Answer ioInDetail(Params p) {
        IOBill k = kind(p, p.str("IoId"), BUY, SALE_RETURN);
        JsonObject b = own(k.entity(), k.id(), p, p.str("IoId"));
        if (b == null) {
            // a stock in already made: its head and the counts it stocked in
            JsonObject io = own("IOIn", "IOId", p, p.str("IoId"));
            return io == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(madeIO(p, io));
        }
        JsonObject w = own("Warehouse", "WarehouseId", p, str(b, "WarehouseId"));
        JsonObject d = new JsonObject();
        d.addProperty("IOId", str(b, k.id()));
        d.addProperty("IONo", str(b, k.no()));
        d.addProperty("IsLocked", or(str(w, "IsLocked"), "0"));
        d.addProperty("WarehouseId", str(b, "WarehouseId"));
        d.addProperty("WarehouseName", or(str(b, "WarehouseName"), str(w, "WarehouseName")));
        d.addProperty("BranchId", or(str(b, "BranchId"), str(w, "BranchId")));
        d.addProperty("BranchName", or(str(b, "BranchName"), str(w, "BranchName")));
        d.addProperty("BusiNo", str(b, k.no()));
        d.addProperty("BusiDate", str(b, k.date()));
        d.addProperty("BusiType", k.busiType());
        d.addProperty("CRId", str(b, k.crId()));
        d.addProperty("CRName", str(b, k.crName()));
        d.addProperty("CRType", crType(k.busiType()));
        d.addProperty("IORemark", or(str(b, "BuyRemark"), str(b, "Remark")));
        d.addProperty("IOUserName", or(str(b, "BuyUserName"), str(b, "SaleUserName")));
        d.addProperty("CreateUserName", or(str(b, "CreateUserName"), str(b, "BuyUserName")));
        d.addProperty("CreateDate", or(str(b, "CreateDate"), str(b, k.date())));
        d.addProperty("WriteBack", (int) num(str(b, "WriteBack")));
        // a return of a sale takes back serials that sale sold
        d.addProperty("IsSaleReturn", !str(b, "SaleId").isEmpty());
        JsonArray lines = new JsonArray();
        for (JsonElement e : array(b.get(k.lines()))) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            double all = num(str(l, k.count()));
            double done = num(str(l, "AlreadyIOCount"));
            if (all - done <= 0) {
                continue;
            }
            JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
            l.addProperty("BusiDetailId", str(l, "Id"));
            l.addProperty("RelateHasDetailIOId", "");
            l.addProperty("IONCount", count(all - done));
            l.addProperty("IOYCount", count(done));
            l.addProperty("IOCount", count(all - done));
            l.addProperty("UnitId", or(str(l, "ProductUnit"), str(prod, "ProductUnit")));
            l.addProperty("UnitName", or(str(l, "UnitName"), str(prod, "ProductUnitName")));
            l.addProperty("IsDecimal", or(str(l, "IsDecimal"), or(str(prod, "IsDecimal"), "0")));
            l.addProperty("CurStoreCount", count(stock(prod, str(b, "WarehouseId"))));
            l.addProperty("SNManage", or(str(l, "SNManage"), or(str(prod, "SNManage"), "0")));
            l.addProperty("ProductImg", str(prod, "ProductImg"));
            lines.add(l);
        }
        d.add("DetailList", lines);
        return Answer.ok(d);
    }

    /** A stock in/out already made, as its detail screen reads it: its head and the counts moved. */
    private JsonObject madeIO(Params p, JsonObject io) {
        JsonObject d = io.deepCopy();
        JsonArray lines = new JsonArray();
        for (JsonElement e : array(io.get("ListData"))) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
            l.addProperty("ProductName", or(str(l, "ProductName"), str(prod, "ProductName")));
            l.addProperty("UnitName", or(str(l, "UnitName"), str(prod, "ProductUnitName")));
            l.addProperty("IsDecimal", or(str(l, "IsDecimal"), or(str(prod, "IsDecimal"), "0")));
            l.addProperty("Id", or(str(l, "Id"), or(str(l, "BusiDetailId"), str(l, "ProductId"))));
            l.addProperty("IORemark", str(l, "IORemark"));
            lines.add(l);
        }
        d.remove("ListData");
        d.add("DetailList", lines);
        return d;
    }

    /** One line of a stock in/out made (BillId), by its Id (BusiDetailId) or product, as the line's detail reads it. */
    private Answer ioLine(Params p) {
        JsonObject io = own("IOIn", "IOId", p, p.str("BillId"));
        if (io == null) {
            io = own("IOOut", "IOId", p, p.str("BillId"));
        }
        if (io == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String lineId = p.str("BusiDetailId");
        String productId = p.str("ProductId");
        for (JsonElement e : madeIO(p, io).getAsJsonArray("DetailList")) {
            JsonObject l = e.getAsJsonObject();
            if (lineId.equals(str(l, "Id")) || lineId.isEmpty() && productId.equalsIgnoreCase(str(l, "ProductId"))) {
                JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
                l.addProperty("ProductForm", or(str(l, "ProductForm"), str(prod, "ProductForm")));
                l.addProperty("ProductUnitName", or(str(l, "ProductUnitName"), str(l, "UnitName")));
                l.addProperty("SNManage", or(str(l, "SNManage"), or(str(prod, "SNManage"), "0")));
                l.addProperty("ProductImg", or(str(l, "ProductImg"), str(prod, "ProductImg")));
                return Answer.ok(l);
            }
        }
        return Answer.fail(MSG_NOT_FOUND);
    }

    /** Data.IOState true while the bill still waits for (part of) its stock in/out. */
    private Answer ioCheck(Params p) {
        IOBill k = kind(p, p.str("IoId"), BUY, SALE_RETURN, BUY_RETURN, SALE);
        JsonObject b = own(k.entity(), k.id(), p, p.str("IoId"));
        JsonObject d = new JsonObject();
        boolean waiting = b != null && "1".equals(str(b, "IOState")) && "0".equals(str(b, "WriteBack"));
        d.addProperty("IOState", waiting);
        return waiting ? Answer.ok(d) : Answer.ok("单据已入库或已作废", d);
    }

    /**
     * Stocks in the counts of ListData (rows with BusiDetailId and IOCount) for the purchase (or sale return) OldIOId:
     * the products' stock in the warehouse rises, the lines' AlreadyIOCount grows, and the purchase is no
     * longer waiting once every line is in. The stock in is kept as "IOIn" and its id answered.
     */
    private Answer ioInSave(Params p) {
        IOBill k = kind(p, or(p.str("OldIOId"), p.str("BId")), BUY, SALE_RETURN);
        JsonObject b = own(k.entity(), k.id(), p, or(p.str("OldIOId"), p.str("BId")));
        if (b == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonArray rows = array(p.json().get("ListData"));
        double total = 0;
        for (JsonElement e : rows) {
            if (e.isJsonObject()) {
                total += num(str(e.getAsJsonObject(), "IOCount"));
            }
        }
        if (total <= 0) {
            return Answer.fail("入库数量必须大于0");
        }
        JsonArray lines = array(b.get(k.lines()));
        String warehouseId = or(p.str("IoWarehouse"), str(b, "WarehouseId"));
        boolean allIn = true;
        for (JsonElement le : lines) {
            JsonObject l = le.getAsJsonObject();
            for (JsonElement e : rows) {
                JsonObject r = e.getAsJsonObject();
                if (!str(l, "Id").equals(str(r, "BusiDetailId")) && !(str(l, "Id").isEmpty()
                        && str(l, "ProductId").equals(str(r, "ProductId")))) {
                    continue;
                }
                double n = num(str(r, "IOCount"));
                double left = num(str(l, k.count())) - num(str(l, "AlreadyIOCount"));
                if (n > left) {
                    return Answer.fail("入库数量不能大于未入库数量");
                }
                l.addProperty("AlreadyIOCount", count(num(str(l, "AlreadyIOCount")) + n));
                moveStock(p, str(l, "ProductId"), warehouseId, n * num(or(str(l, "UnitRatio"), "1")));
                WarehouseStock.moveSerials(store, p.contactId(), str(l, "ProductId"), warehouseId, r.get("SNList"), true);
            }
            allIn &= num(str(l, "AlreadyIOCount")) >= num(str(l, k.count()));
        }
        JsonObject change = new JsonObject();
        change.add(k.lines(), lines);
        change.addProperty("IOState", allIn ? "0" : "1");
        store.update(k.entity(), str(b, k.id()), change);
        JsonObject io = new JsonObject();
        io.addProperty("ContactId", p.contactId());
        io.addProperty("IONo", or(p.str("BillNoTxt"), nextNo(p, "IOIn", "IONo", "RK")));
        io.addProperty("IODate", or(p.str("SeletSetDBDate"), now()));
        io.addProperty("BusiId", str(b, k.id()));
        io.addProperty("BusiNo", str(b, k.no()));
        io.addProperty("WarehouseId", warehouseId);
        JsonObject w = own("Warehouse", "WarehouseId", p, str(io, "WarehouseId"));
        io.addProperty("WarehouseName", or(str(w, "WarehouseName"), str(b, "WarehouseName")));
        io.addProperty("BranchName", or(str(w, "BranchName"), str(b, "BranchName")));
        io.addProperty("BusiDate", str(b, k.date()));
        io.addProperty("BusiType", k.busiType());
        io.addProperty("CRName", str(b, k.crName()));
        io.addProperty("CRType", crType(k.busiType()));
        io.addProperty("IOUser", p.str("OperatorId"));
        io.addProperty("IOUserName", userName(p.str("OperatorId")));
        io.addProperty("CreateUserName", userName(p.str("LoginUserId")));
        io.addProperty("CreateDate", now());
        io.addProperty("IORemark", p.str("IoInDeatilRemarkTxt"));
        io.addProperty("WriteBack", "0");
        io.add("ListData", rows);
        JsonObject saved = store.insert("IOIn", "IOId", io);
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(saved, "IOId")));
    }

    /** A purchase return (or sale) waiting for stock out (IoId = ReturnId, SaleId), read like the stock-in detail. */
    private Answer ioOutDetail(Params p) {
        IOBill k = kind(p, p.str("IoId"), BUY_RETURN, SALE);
        JsonObject b = own(k.entity(), k.id(), p, p.str("IoId"));
        if (b == null) {
            JsonObject io = own("IOOut", "IOId", p, p.str("IoId"));
            return io == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(madeIO(p, io));
        }
        JsonObject w = own("Warehouse", "WarehouseId", p, str(b, "WarehouseId"));
        JsonObject d = new JsonObject();
        d.addProperty("IOId", str(b, k.id()));
        d.addProperty("IONo", str(b, k.no()));
        d.addProperty("RelateIOId", "");
        d.addProperty("IsLocked", or(str(w, "IsLocked"), "0"));
        d.addProperty("WarehouseId", str(b, "WarehouseId"));
        d.addProperty("WarehouseName", or(str(b, "WarehouseName"), str(w, "WarehouseName")));
        d.addProperty("BranchId", or(str(b, "BranchId"), str(w, "BranchId")));
        d.addProperty("BranchName", or(str(b, "BranchName"), str(w, "BranchName")));
        d.addProperty("BusiNo", str(b, k.no()));
        d.addProperty("BusiDate", str(b, k.date()));
        d.addProperty("BusiType", k.busiType());
        d.addProperty("CRId", str(b, k.crId()));
        d.addProperty("CRName", str(b, k.crName()));
        d.addProperty("CRType", crType(k.busiType()));
        d.addProperty("ClientLink", str(b, "LinkMan"));
        d.addProperty("ClientTel", str(b, "LinkTel"));
        d.addProperty("ReceAddress", str(b, "DeliveryAddress"));
        d.addProperty("ReceDate", "");
        d.addProperty("OnlineOrderId", "");
        d.addProperty("IORemark", or(str(b, "ReturnRemark"), str(b, "Remark")));
        d.addProperty("IOUserName", or(str(b, "ReturnUserName"), str(b, "SaleUserName")));
        d.addProperty("CreateUserName", or(str(b, "CreateUserName"), str(b, "ReturnUserName")));
        d.addProperty("CreateDate", or(str(b, "CreateDate"), str(b, k.date())));
        d.addProperty("WriteBack", (int) num(str(b, "WriteBack")));
        d.addProperty("IsBuyReturn", BUY_RETURN == k);
        JsonArray lines = new JsonArray();
        for (JsonElement e : array(b.get(k.lines()))) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            double all = num(str(l, k.count()));
            double done = num(str(l, "AlreadyIOCount"));
            JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
            l.addProperty("BusiDetailId", str(l, "Id"));
            l.addProperty("IONCount", count(all - done));
            l.addProperty("IOYCount", count(done));
            l.addProperty("IOCount", count(all - done));
            l.addProperty("UnitId", or(str(l, "ProductUnit"), str(prod, "ProductUnit")));
            l.addProperty("UnitName", or(str(l, "UnitName"), str(prod, "ProductUnitName")));
            l.addProperty("IsDecimal", or(str(l, "IsDecimal"), or(str(prod, "IsDecimal"), "0")));
            l.addProperty("CurStoreCount", count(stock(prod, str(b, "WarehouseId"))));
            l.addProperty("SNManage", or(str(l, "SNManage"), or(str(prod, "SNManage"), "0")));
            l.addProperty("ProductImg", str(prod, "ProductImg"));
            lines.add(l);
        }
        d.add("DetailList", lines);
        return Answer.ok(d);
    }

    /** Stocks out the counts of ListData for the purchase return (or sale) SupplierIdRe (its id). */
    private Answer ioOutSave(Params p) {
        IOBill k = kind(p, p.str("SupplierIdRe"), BUY_RETURN, SALE);
        JsonObject b = own(k.entity(), k.id(), p, p.str("SupplierIdRe"));
        if (b == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonArray rows = array(p.json().get("ListData"));
        JsonArray lines = array(b.get(k.lines()));
        double total = 0;
        boolean allOut = true;
        for (JsonElement le : lines) {
            JsonObject l = le.getAsJsonObject();
            for (JsonElement e : rows) {
                JsonObject r = e.getAsJsonObject();
                if (!str(l, "Id").equals(str(r, "BusiDetailId")) && !(str(l, "Id").isEmpty()
                        && str(l, "ProductId").equals(str(r, "ProductId")))) {
                    continue;
                }
                double n = num(str(r, "IOCount"));
                if (n > num(str(l, k.count())) - num(str(l, "AlreadyIOCount"))) {
                    return Answer.fail("出库数量不能大于未出库数量");
                }
                total += n;
                l.addProperty("AlreadyIOCount", count(num(str(l, "AlreadyIOCount")) + n));
            }
            allOut &= num(str(l, "AlreadyIOCount")) >= num(str(l, k.count()));
        }
        if (total <= 0) {
            return Answer.fail("出库数量必须大于0");
        }
        String warehouseId = or(p.str("WarehouseId"), str(b, "WarehouseId"));
        for (JsonElement e : rows) {
            JsonObject r = e.getAsJsonObject();
            moveStock(p, str(r, "ProductId"), warehouseId, -num(str(r, "IOCount")) * num(or(str(r, "UnitRatio"), "1")));
            WarehouseStock.moveSerials(store, p.contactId(), str(r, "ProductId"), warehouseId, r.get("SNList"), false);
        }
        // the freight is paid from the account the logistics form chose
        moveAccount(p, p.str("AccountId"), -num(p.str("Fee")));
        JsonObject change = new JsonObject();
        change.add(k.lines(), lines);
        change.addProperty("IOState", allOut ? "0" : "1");
        store.update(k.entity(), str(b, k.id()), change);
        // the stock out itself, for the stocked-out tab and its detail
        JsonObject w = own("Warehouse", "WarehouseId", p, warehouseId);
        JsonObject io = new JsonObject();
        io.addProperty("ContactId", p.contactId());
        io.addProperty("IONo", or(p.str("BillNo"), nextNo(p, "IOOut", "IONo", "CK")));
        io.addProperty("IODate", or(p.str("IoDate"), now()));
        io.addProperty("BusiId", str(b, k.id()));
        io.addProperty("BusiNo", str(b, k.no()));
        io.addProperty("BusiDate", str(b, k.date()));
        io.addProperty("BusiType", k.busiType());
        io.addProperty("CRName", str(b, k.crName()));
        io.addProperty("CRType", crType(k.busiType()));
        io.addProperty("WarehouseId", warehouseId);
        io.addProperty("WarehouseName", or(str(w, "WarehouseName"), str(b, "WarehouseName")));
        io.addProperty("BranchName", or(str(w, "BranchName"), str(b, "BranchName")));
        io.addProperty("IOUser", p.str("IoUserId"));
        io.addProperty("IOUserName", userName(p.str("IoUserId")));
        io.addProperty("CreateUserName", userName(p.str("LoginUserId")));
        io.addProperty("CreateDate", now());
        io.addProperty("IORemark", p.str("IoRemark"));
        io.addProperty("LogisticCompany", p.str("Company"));
        io.addProperty("LogisticNo", p.str("LogisticsNo"));
        io.addProperty("Freight", p.str("Fee"));
        io.addProperty("AccountId", p.str("AccountId"));
        // a sale's delivery, as its waiting detail showed it
        io.addProperty("ReceDate", "");
        io.addProperty("ReceAddress", str(b, "DeliveryAddress"));
        io.addProperty("ClientTel", str(b, "LinkTel"));
        io.addProperty("ClientLink", str(b, "LinkMan"));
        io.addProperty("OnlineOrderId", p.str("OnlineOrderId"));
        io.addProperty("WriteBack", "0");
        io.add("ListData", rows);
        store.insert("IOOut", "IOId", io);
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(b, "ReturnId")));
    }

    /**
     * Stocks out the bills Sbbillnos (ids, comma separated). Bills already out or voided come back
     * in Data.ErrorResult [{billno, errortype "1", mobilemessage}].
     */
    private Answer ioOutBatch(Params p) {
        JsonArray errors = new JsonArray();
        int done = 0;
        for (String id : p.str("Sbbillnos").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            IOBill k = kind(p, id.trim(), BUY_RETURN, SALE);
            JsonObject bill = own(k.entity(), k.id(), p, id.trim());
            if (bill == null || !"1".equals(str(bill, "IOState")) || !"0".equals(str(bill, "WriteBack"))) {
                JsonObject e = new JsonObject();
                e.addProperty("billno", bill == null ? id.trim() : str(bill, k.no()));
                e.addProperty("errortype", "1");
                e.addProperty("mobilemessage", bill == null ? MSG_NOT_FOUND : "该单据已出库或已作废");
                errors.add(e);
                continue;
            }
            JsonArray lines = array(bill.get(k.lines()));
            for (JsonElement d : lines) {
                JsonObject row = d.getAsJsonObject();
                double all = num(or(str(row, k.count()), str(row, "BuyCount")));
                double left = all - num(str(row, "AlreadyIOCount"));
                if (left > 0) {
                    moveStock(p, str(row, "ProductId"), str(bill, "WarehouseId"), -left * num(or(str(row, "UnitRatio"), "1")));
                    WarehouseStock.moveSerials(store, p.contactId(), str(row, "ProductId"), str(bill, "WarehouseId"), row.get("SNList"), false);
                }
                row.addProperty("AlreadyIOCount", count(all));
            }
            JsonObject change = new JsonObject();
            change.add(k.lines(), lines);
            change.addProperty("IOState", "0");
            store.update(k.entity(), str(bill, k.id()), change);
            done++;
        }
        JsonObject data = new JsonObject();
        data.add("ErrorResult", errors);
        data.addProperty("SuccessCount", done);
        return Answer.ok(MSG_BATCH_OUT_OK, data);
    }

    /**
     * Voids the stock in/out IoId (entity "IOIn" or "IOOut"): each line's count goes back out of
     * (sign -1) or into (sign 1) the product's stock, the bill's lines wait again for that count
     * (AlreadyIOCount lowered, IOState "1"), a stock out's freight goes back into its account, and
     * the stock in/out is marked WriteBack "1".
     * Refused while a stock count locks the account set.
     */
    private Answer ioWriteBack(Params p, String entity, int sign, IOBill... kinds) {
        JsonObject io = own(entity, "IOId", p, p.str("IoId"));
        if (io == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (!"0".equals(str(io, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        if (sobLocked(p)) {
            return Answer.fail(MSG_SOB_LOCKED);
        }
        IOBill k = kind(p, str(io, "BusiId"), kinds);
        JsonObject bill = own(k.entity(), k.id(), p, str(io, "BusiId"));
        JsonArray lines = bill == null ? new JsonArray() : array(bill.get(k.lines()));
        for (JsonElement e : array(io.get("ListData"))) {
            JsonObject r = e.getAsJsonObject();
            double n = num(str(r, "IOCount"));
            moveStock(p, str(r, "ProductId"), str(io, "WarehouseId"), sign * n * num(or(str(r, "UnitRatio"), "1")));
            WarehouseStock.moveSerials(store, p.contactId(), str(r, "ProductId"), str(io, "WarehouseId"), r.get("SNList"), sign > 0);
            for (JsonElement le : lines) {
                JsonObject l = le.getAsJsonObject();
                if (str(l, "Id").equals(str(r, "BusiDetailId")) || (str(l, "Id").isEmpty()
                        && str(l, "ProductId").equals(str(r, "ProductId")))) {
                    l.addProperty("AlreadyIOCount", count(Math.max(0, num(str(l, "AlreadyIOCount")) - n)));
                    break;
                }
            }
        }
        if (bill != null) {
            JsonObject change = new JsonObject();
            change.add(k.lines(), lines);
            change.addProperty("IOState", "1");
            store.update(k.entity(), str(bill, k.id()), change);
        }
        JsonObject voided = new JsonObject();
        voided.addProperty("WriteBack", "1");
        store.update(entity, str(io, "IOId"), voided);
        moveAccount(p, str(io, "AccountId"), num(str(io, "Freight")));
        return Answer.ok(MSG_WRITE_BACK_OK, new JsonPrimitive(true));
    }

    /** The batch runs within its request here, so the state is always the end. */
    private Answer ioOutBatchState(Params p) {
        JsonObject data = new JsonObject();
        data.addProperty("Index", "100");
        return Answer.ok(data);
    }

    // ---- helpers

    /** Which of the kinds holds the bill id (the first when none does). */
    private IOBill kind(Params p, String id, IOBill... kinds) {
        for (IOBill k : kinds) {
            if (own(k.entity(), k.id(), p, id) != null) {
                return k;
            }
        }
        return kinds[0];
    }

    /** The partner of a bill of this BusiType: "1" a customer (sales, sale returns), "2" a supplier. */
    private static String crType(String busiType) {
        return "3".equals(busiType) || "4".equals(busiType) ? "1" : "2";
    }

    /** Sets the product's stock in the warehouse (a count). */
    private void setStock(Params p, String productId, String warehouseId, String value) {
        JsonObject prod = own("Product", "ProductId", p, productId);
        if (prod != null) {
            WarehouseStock.set(store, str(prod, "ProductId"), warehouseId, BigDecimal.valueOf(num(value)));
        }
    }

    /** Moves the product's stock in the warehouse by delta (main units, negative to take out). */
    private void moveStock(Params p, String productId, String warehouseId, double delta) {
        JsonObject prod = own("Product", "ProductId", p, productId);
        if (prod != null) {
            WarehouseStock.move(store, str(prod, "ProductId"), warehouseId, BigDecimal.valueOf(delta));
        }
    }

    /** The product's stock in the warehouse; over all its warehouses when none is named. */
    private double stock(JsonObject prod, String warehouseId) {
        return warehouseId.isEmpty() ? num(str(prod, "CurStoreCount"))
                : WarehouseStock.count(store, str(prod, "ProductId"), warehouseId).doubleValue();
    }

    /** Adds the amount to the account's balance (TotalAmt). */
    private void moveAccount(Params p, String accountId, double amount) {
        JsonObject a = own("Account", "AccountId", p, accountId);
        if (a != null && amount != 0) {
            JsonObject change = new JsonObject();
            change.addProperty("TotalAmt", BigDecimal.valueOf(num(str(a, "TotalAmt")) + amount).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
            store.update("Account", str(a, "AccountId"), change);
        }
    }

    private List<JsonObject> mine(String entity, Params p, Predicate<JsonObject> filter) {
        String shop = p.contactId();
        return store.filter(entity, r -> shop.equals(str(r, "ContactId")) && filter.test(r));
    }

    private JsonObject own(String entity, String idField, Params p, String id) {
        return StartActions.own(store, entity, idField, p, id);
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

    /** {@link StartActions#str}, for the tests. */
    public static String str(JsonObject o, String f) {
        return StartActions.str(o, f);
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
}
