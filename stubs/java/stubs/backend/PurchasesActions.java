// Stand-in for the shop back-end server (not available): the actions of the purchase screens —
// purchases, purchase orders and purchase returns.
package stubs.backend;

import static stubs.backend.StartActions.now;
import static stubs.backend.StartActions.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Purchases, each record kept per shop (ContactId, from the common login fields):
 * <ul>
 * <li>"Buy" {BuyId, BuyNo, BuyDate, StrBuyDate, SupplierId, SupplierName, WarehouseId (also
 * WareHouseId), WarehouseName, WarehouseBranchName, BranchId, BranchName, AccountId, AccountName,
 * BuyUser, BuyUserName, CreateUserId, CreateUserName, CreateDate, StrStatrDate, BuyAmt, OtherFee,
 * TaxAmt, IsOpenTaxRate "0"/"1", FAReceAmt and TotalAmt (the bill's total: products + tax + other
 * fees), RealPayAmt, BuyRemark, OrderBuyId, WriteBack "0"/"1" (written back), BillState "0" / "1"
 * partly / "2" all returned, IOState "0" stocked / "1" not stocked (stock in by the in/out screens
 * when IsOpenIO), IsRealTimeIO, StrProductName, BuyDetails [{Id, ProductId, ProductName, ...,
 * BuyCount, BuyPrice, BuyAmt, TaxRate, TaxAmt, AfterTaxAmt, AlreadyReturnCount, NoReturnCount,
 * AlreadyIOCount, OrderDetailId}]}. The home page reads the last purchase's TotalAmt. Saving moves
 * RealPayAmt out of the account's TotalAmt and, when stocked at once, the counts into the products'
 * stock in the bill's warehouse ({@link WarehouseStock}); a write-back moves both back.</li>
 * <li>"BuyOrder" {BuyId, BuyNo, BuyDate, SupplierId, SupplierName, BuyUser, BuyUserName, BuyAmt,
 * OtherFee, TaxAmt, FAReceAmt, BuyRemark, AuditState "0"/"1", WriteBack "0" open / "1" closed,
 * BillState "0" / "1" partly / "2" all turned into purchases, NoTurnCount, BuyDetails [{Id, ...,
 * BuyCount, NoReturnCount (not yet turned into a purchase), AlreadyReturnCount (turned)}]}: purchases saved from an order (OrderBuyId, the rows'
 * OrderDetailId) lower the rows' NoReturnCount; the order's TurnList lists those purchases.</li>
 * <li>"BuyReturn" {ReturnId, ReturnNo, ReturnDate, BuyId, BuyNo, SupplierId, SupplierName,
 * WarehouseId, ..., ReceAmt (products), OtherFee, TaxAmt, FAReceAmt (total), RealReceAmt,
 * ReturnRemark, ReturnUserName, WriteBack, BuyDetails [{Id, ProductId, ..., ReturnCount,
 * ReturnPrice, ReturnAmt}]}: a return of a purchase raises its rows' AlreadyReturnCount; the
 * refund goes into the account and, when stocked out at once, the counts out of the warehouse.</li>
 * </ul>
 * Read, not written here: "Supplier" (contacts), "Warehouse", "Branch", "Account" and "Product"
 * (base data), "User" and "SysConfig" (start). Actions the bill screens of several parts share are
 * registered only when no other group has registered them (see {@link #onceOnly}); the
 * ACT_querySystemAllDefault answer gets the default warehouse and supplier added, and the
 * ACT_QueryMerchandiseById answer the product's units and stock (register this group after the
 * base data, contacts and money groups).
 */
public class PurchasesActions implements BackendServer.ActionGroup {

    public static final String ACT_BUY_SAVE = "SaleAndStorageBusiness.saveBuyBill";
    public static final String ACT_BUY_LIST = "SaleAndStorageBusiness.queryBuyList";
    public static final String ACT_BUY_BY_ID = "SaleAndStorageBusiness.queryBuyById";
    public static final String ACT_BUY_ID_BY_NO = "SaleAndStorageBusiness.QueryBuyIdByBuyNo";
    public static final String ACT_BILL_PRODUCT = "SaleAndStorageBusiness.QueryProductByProductIdAndBuyId";
    public static final String ACT_BUY_WRITE_BACK = "ACT_Buy_WriteBackBuy";
    public static final String ACT_BUY_RETURN_ALL = "ACT_isBuyReturnAll";

    public static final String ACT_RETURN_SAVE = "ACT_BuyReturn_SaveBuyReturn";
    public static final String ACT_RETURN_LIST = "ACT_BuyReturn_QueryBuyReturnList";
    public static final String ACT_RETURN_BY_ID = "ACT_BuyReturn_QueryBuyReturnById";
    public static final String ACT_RETURN_WRITE_BACK = "ACT_BuyReturn_WriteBackBuyReturn";

    public static final String ACT_ORDER_SAVE = "ACT_BuyOrder_AddBuyOrder";
    public static final String ACT_ORDER_BY_ID = "ACT_BuyOrder_QueryBuyOrderById";
    public static final String ACT_ORDER_LIST = "ACT_BuyOrder_QueryBuyOrderList";
    public static final String ACT_ORDER_REMOVE = "ACT_BuyOrder_RemoveBuyOrder";
    public static final String ACT_ORDER_AUDIT = "ACT_BuyOrder_UpdateBuyOrderAuditState";

    public static final String ACT_TAX_RATE_BUY = "ACT_Config_TaxRate_Buy";
    public static final String ACT_NEAR_PRICE = "ACT_queryProductNearPriceAndUnitBySupplier";
    public static final String ACT_PRODUCT_UNITS = "ACT_queryUnitListByProductId";

    // shared by the bill screens of several parts
    public static final String ACT_REAL_TIME_IO = "ACT_RealTime_IO";
    public static final String ACT_SOB_STATE = "SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState";
    public static final String ACT_SUPPLIER_DROP_DOWN = "SaleAndStorageBusiness.ACT_QuerySupplier";
    public static final String ACT_PRINT_SETTING = "ACT_getSettingByUserIdAndType";
    public static final String ACT_SYSTEM_DEFAULTS = "ACT_querySystemAllDefault";
    public static final String ACT_PRODUCT_BY_ID = "ACT_QueryMerchandiseById";

    public static final String MSG_SAVED = "保存成功";
    public static final String MSG_NOT_FOUND = "单据不存在或已删除";
    public static final String MSG_NO_PRODUCT = "请选择商品";
    public static final String MSG_NO_SUPPLIER = "请选择供应商";
    public static final String MSG_SUPPLIER_STOPPED = "当前供应商已经停用，请重新维护供应商信息";
    public static final String MSG_NO_WAREHOUSE = "请选择仓库";
    public static final String MSG_COUNT = "商品数量必须大于0";
    public static final String MSG_BILL_NO_USED = "单据编号已存在";
    public static final String MSG_WRITTEN_BACK = "单据已冲红";
    public static final String MSG_WRITE_BACK_OK = "冲红成功";
    public static final String MSG_HAS_RETURN = "该单据已有退货，不能冲红";
    public static final String MSG_RETURN_TOO_MANY = "退货数量不能大于可退数量";
    public static final String MSG_ORDER_TURNED = "该订单已转进货，不能删除";
    public static final String MSG_REMOVED = "删除成功";

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_BUY_SAVE, this::buySave);
        server.on(ACT_BUY_LIST, this::buyList);
        server.on(ACT_BUY_BY_ID, p -> buyById(p, first(p, "BuyId", "BillId")));
        server.on(ACT_BUY_ID_BY_NO, this::buyIdByNo);
        server.on(ACT_BILL_PRODUCT, this::billProduct);
        server.on(ACT_BUY_WRITE_BACK, this::buyWriteBack);
        server.on(ACT_BUY_RETURN_ALL, this::buyReturnAll);

        server.on(ACT_RETURN_SAVE, this::returnSave);
        server.on(ACT_RETURN_LIST, this::returnList);
        server.on(ACT_RETURN_BY_ID, p -> returnById(p, first(p, "BillId", "ReturnId")));
        server.on(ACT_RETURN_WRITE_BACK, this::returnWriteBack);

        server.on(ACT_ORDER_SAVE, this::orderSave);
        server.on(ACT_ORDER_BY_ID, p -> orderById(p, first(p, "BuyId", "BillId")));
        server.on(ACT_ORDER_LIST, this::orderList);
        server.on(ACT_ORDER_REMOVE, this::orderRemove);
        server.on(ACT_ORDER_AUDIT, this::orderAudit);

        server.on(ACT_TAX_RATE_BUY, this::buyTaxRate);
        server.on(ACT_NEAR_PRICE, this::nearPrice);
        server.on(ACT_PRODUCT_UNITS, this::productUnits);

        onceOnly(server, ACT_REAL_TIME_IO, this::realTimeIO);
        onceOnly(server, ACT_SUPPLIER_DROP_DOWN, this::supplierDropDown);
        onceOnly(server, ACT_PRINT_SETTING, this::printSetting);
        BackendServer.Action before = server.action(ACT_SYSTEM_DEFAULTS);
        server.on(ACT_SYSTEM_DEFAULTS, p -> systemDefaults(before, p));
        BackendServer.Action productBefore = server.action(ACT_PRODUCT_BY_ID);
        server.on(ACT_PRODUCT_BY_ID, p -> productForBill(productBefore, p));
    }

    private static void onceOnly(BackendServer server, String name, BackendServer.Action action) {
        if (server.action(name) == null) {
            server.on(name, action);
        }
    }

    // ------------------------------------------------------------------ purchases

    /** Saves a new purchase from the add screen; Data is the new BuyId. */
    private Answer buySave(Params p) {
        JsonArray rows = listData(p);
        String supplierId = first(p, "SupplierId");
        String warehouseId = first(p, "WarehouseId");
        if (rows.size() == 0) {
            return Answer.fail(MSG_NO_PRODUCT);
        }
        if (supplierId.isEmpty()) {
            return Answer.fail(MSG_NO_SUPPLIER);
        }
        if (warehouseId.isEmpty()) {
            return Answer.fail(MSG_NO_WAREHOUSE);
        }
        JsonObject supplier = supplier(p, supplierId);
        if ("1".equals(str(supplier, "IsStop"))) {
            return Answer.fail(MSG_SUPPLIER_STOPPED);
        }
        String sentNo = first(p, "BillNo", "BuyNo");
        if (!sentNo.isEmpty() && !mine("Buy", p, r -> sentNo.equals(str(r, "BuyNo"))).isEmpty()) {
            return Answer.fail(MSG_BILL_NO_USED);
        }
        String billNo = sentNo.isEmpty() ? nextNo(p, "JH") : sentNo;
        boolean ioOpen = "1".equals(first(p, "IsOpenIO"));
        JsonArray details = new JsonArray();
        BigDecimal buyAmt = BigDecimal.ZERO;
        BigDecimal taxAmt = BigDecimal.ZERO;
        for (JsonElement e : rows) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            BigDecimal count = num(d, "BuyCount");
            if (count.signum() <= 0) {
                return Answer.fail(MSG_COUNT);
            }
            BigDecimal amt = d.has("BuyAmt") && !str(d, "BuyAmt").isEmpty() ? num(d, "BuyAmt") : count.multiply(num(d, "BuyPrice"));
            BigDecimal tax = num(d, "TaxAmt");
            d.addProperty("Id", UUID.randomUUID().toString());
            d.addProperty("BuyCount", plain(count));
            d.addProperty("BuyAmt", money(amt));
            d.addProperty("TaxAmt", money(tax));
            d.addProperty("TaxRate", str(d, "TaxRate").isEmpty() ? "0" : str(d, "TaxRate"));
            d.addProperty("AfterTaxAmt", money(amt.add(tax)));
            d.addProperty("AlreadyReturnCount", "0");
            d.addProperty("NoReturnCount", plain(count));
            d.addProperty("AlreadyIOCount", ioOpen ? "0" : plain(count));
            d.addProperty("BuyRemark", str(d, "BuyRemark"));
            fillProduct(p, d, warehouseId);
            details.add(d);
            buyAmt = buyAmt.add(amt);
            taxAmt = taxAmt.add(tax);
        }
        BigDecimal otherFee = num(first(p, "OtherFee", "OtherAmt"));
        BigDecimal total = buyAmt.add(taxAmt).add(otherFee);
        BigDecimal realPay = num(first(p, "RealPayAmt"));

        JsonObject b = head(p, warehouseId, supplier, first(p, "BuyUserId", "BuyUser"));
        b.addProperty("BuyNo", billNo);
        String date = dateOf(first(p, "Date", "BuyDate"));
        b.addProperty("BuyDate", date);
        b.addProperty("StrBuyDate", date.substring(0, 10));
        account(p, b, first(p, "AccountId"));
        b.addProperty("BuyAmt", money(buyAmt));
        b.addProperty("BuyAmtStr", money(buyAmt));
        b.addProperty("OtherFee", money(otherFee));
        b.addProperty("TaxAmt", money(taxAmt));
        b.addProperty("IsOpenTaxRate", "1".equals(first(p, "IsOpenPurchaseTaxRate")) ? "1" : "0");
        b.addProperty("ShouldPayAmt", money(total));
        b.addProperty("FAReceAmt", money(total));
        b.addProperty("TotalAmt", money(total));
        b.addProperty("RealPayAmt", money(realPay));
        b.addProperty("RealPayAmtStr", money(realPay));
        b.addProperty("DisCountAmtStr", "0.00");
        b.addProperty("DiscountRateStr", "100");
        b.addProperty("BuyRemark", first(p, "BuyRemark", "Remark"));
        b.addProperty("OrderBuyId", first(p, "OrderId", "OrderBuyId"));
        b.addProperty("WriteBack", "0");
        b.addProperty("BillState", "0");
        b.addProperty("IOState", ioOpen ? "1" : "0");
        b.addProperty("IsRealTimeIO", ioOpen ? 0 : 1);
        b.addProperty("StrProductName", productNames(details));
        b.add("BuyDetails", details);
        b = store.insert("Buy", "BuyId", b);
        moveAccount(p, str(b, "AccountId"), realPay.negate());
        if (!ioOpen) {
            moveStock(p, warehouseId, details, "BuyCount", 1);
        }
        turnOrder(p, str(b, "OrderBuyId"), details, 1);
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(b, "BuyId")));
    }

    /** A page of the shop's purchases, newest first, with the filters of the list's menu. */
    private Answer buyList(Params p) {
        String key = first(p, "SearchKey").trim();
        String writeBack = first(p, "WriteBack");
        String ioState = first(p, "IoState", "IOState");
        String warehouseId = first(p, "WarehouseId");
        String createUser = first(p, "CreateUser");
        String operUser = first(p, "OperatorUser", "OperUser");
        String cs = first(p, "CreateStartDate");
        String ce = first(p, "CreateEndDate");
        String bs = first(p, "SaleStartDate", "BuyStartDate");
        String be = first(p, "SaleEndDate", "BuyEndDate");
        List<JsonObject> rows = mine("Buy", p, r -> matches(r, key, "BuyNo", "SupplierName", "StrProductName", "BuyRemark")
                && writeBack(writeBack, str(r, "WriteBack")) && state(ioState, str(r, "IOState"))
                && (warehouseId.isEmpty() || warehouseId.equals(str(r, "WarehouseId")))
                && (createUser.isEmpty() || createUser.equals(str(r, "CreateUserId")))
                && (operUser.isEmpty() || operUser.equals(str(r, "BuyUser")))
                && within(str(r, "CreateDate"), cs, ce) && within(str(r, "BuyDate"), bs, be));
        return listAnswer(rows, p, "BuyDate", "FAReceAmt");
    }

    /** One purchase with its rows and the returns made of it (ReturnList). */
    private Answer buyById(Params p, String id) {
        JsonObject b = own("Buy", p, id);
        if (b == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonArray returns = new JsonArray();
        for (JsonObject r : mine("BuyReturn", p, r -> id.equals(str(r, "BuyId")) && "0".equals(str(r, "WriteBack")))) {
            JsonObject o = new JsonObject();
            for (String f : new String[] {"ReturnId", "ReturnNo", "ReturnDate", "BuyUser", "CreateUserId", "BranchId"}) {
                o.addProperty(f, str(r, f));
            }
            returns.add(o);
        }
        b.add("ReturnList", returns);
        return Answer.ok(live(p, b));
    }

    /** The id of the purchase with this number (a scanned bill number). */
    private Answer buyIdByNo(Params p) {
        String no = first(p, "ScannedBuyNo", "BuyNo").trim();
        JsonObject b = findFirst("Buy", p, r -> no.equals(str(r, "BuyNo")));
        return b == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(new JsonPrimitive(str(b, "BuyId")));
    }

    /**
     * One product row of a bill (Type 1 purchase, 2 return, 3 order), with the product's picture,
     * cost price and stock count.
     */
    private Answer billProduct(Params p) {
        String type = first(p, "Type");
        String entity = "2".equals(type) ? "BuyReturn" : "3".equals(type) ? "BuyOrder" : "Buy";
        JsonObject bill = own(entity, p, first(p, "BillId"));
        if (bill == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String detailId = first(p, "BusiDetailId");
        String productId = first(p, "ProductId");
        for (JsonElement e : array(bill, "BuyDetails")) {
            JsonObject d = e.getAsJsonObject();
            if (detailId.isEmpty() ? productId.equals(str(d, "ProductId")) : detailId.equals(str(d, "Id"))) {
                JsonObject out = d.deepCopy();
                fillProduct(p, out, str(bill, "WarehouseId"));
                if (!out.has("SNList")) {
                    out.add("SNList", new JsonArray());
                }
                return Answer.ok(out);
            }
        }
        return Answer.fail(MSG_NOT_FOUND);
    }

    /** Writes a purchase back (voids it); refused once it has returns. */
    private Answer buyWriteBack(Params p) {
        JsonObject b = own("Buy", p, first(p, "BuyId"));
        if (b == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (!"0".equals(str(b, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        String id = str(b, "BuyId");
        if (!mine("BuyReturn", p, r -> id.equals(str(r, "BuyId")) && "0".equals(str(r, "WriteBack"))).isEmpty()) {
            return Answer.fail(MSG_HAS_RETURN);
        }
        JsonObject f = new JsonObject();
        f.addProperty("WriteBack", "1");
        store.update("Buy", id, f);
        moveAccount(p, str(b, "AccountId"), num(b, "RealPayAmt"));
        if ("0".equals(str(b, "IOState"))) {
            moveStock(p, str(b, "WarehouseId"), array(b, "BuyDetails"), "BuyCount", -1);
        }
        turnOrder(p, str(b, "OrderBuyId"), array(b, "BuyDetails"), -1);
        return Answer.ok(MSG_WRITE_BACK_OK, new JsonObject());
    }

    /** Whether every stocked product of the purchase has been returned: {IsReturnAll, BuyId}. */
    private Answer buyReturnAll(Params p) {
        JsonObject b = own("Buy", p, first(p, "TempBuyId", "BuyId"));
        if (b == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        boolean all = true;
        for (JsonElement e : array(b, "BuyDetails")) {
            JsonObject d = e.getAsJsonObject();
            if (num(d, "AlreadyIOCount").compareTo(num(d, "AlreadyReturnCount")) > 0) {
                all = false;
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("IsReturnAll", all);
        d.addProperty("BuyId", str(b, "BuyId"));
        return Answer.ok(d);
    }

    // ------------------------------------------------------------------ purchase returns

    /** Saves a purchase return (of a purchase when BuyId is given); Data is the new ReturnId. */
    private Answer returnSave(Params p) {
        JsonArray rows = listData(p);
        String supplierId = first(p, "SupplierId");
        String warehouseId = first(p, "WarehouseId");
        if (rows.size() == 0) {
            return Answer.fail(MSG_NO_PRODUCT);
        }
        if (supplierId.isEmpty()) {
            return Answer.fail(MSG_NO_SUPPLIER);
        }
        if (warehouseId.isEmpty()) {
            return Answer.fail(MSG_NO_WAREHOUSE);
        }
        JsonObject supplier = supplier(p, supplierId);
        if ("1".equals(str(supplier, "IsStop"))) {
            return Answer.fail(MSG_SUPPLIER_STOPPED);
        }
        String no = first(p, "BillNo", "ReturnNo");
        if (no.isEmpty()) {
            no = nextNo(p, "JT");
        } else {
            String n = no;
            if (!mine("BuyReturn", p, r -> n.equals(str(r, "ReturnNo"))).isEmpty()) {
                return Answer.fail(MSG_BILL_NO_USED);
            }
        }
        JsonObject buy = first(p, "BuyId").isEmpty() ? null : own("Buy", p, first(p, "BuyId"));
        boolean ioOpen = "1".equals(first(p, "IsOpenIO"));
        JsonArray details = new JsonArray();
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (JsonElement e : rows) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            BigDecimal count = num(d, "ReturnCount");
            if (count.signum() <= 0) {
                return Answer.fail(MSG_COUNT);
            }
            if (buy != null) {
                JsonObject bd = detail(buy, str(d, "Id"));
                if (bd != null && count.compareTo(num(bd, "NoReturnCount")) > 0) {
                    return Answer.fail(MSG_RETURN_TOO_MANY);
                }
                d.addProperty("BuyDetailId", str(d, "Id"));
            }
            BigDecimal a = str(d, "ReturnAmt").isEmpty() ? count.multiply(num(d, "ReturnPrice")) : num(d, "ReturnAmt");
            BigDecimal t = num(d, "TaxAmt");
            d.addProperty("Id", UUID.randomUUID().toString());
            d.addProperty("ReturnCount", plain(count));
            d.addProperty("ReturnAmt", money(a));
            d.addProperty("TaxAmt", money(t));
            d.addProperty("AfterTaxAmt", money(a.add(t)));
            d.addProperty("AlreadyIOCount", ioOpen ? "0" : plain(count));
            d.addProperty("ReturnRemark", str(d, "ReturnRemark"));
            fillProduct(p, d, warehouseId);
            details.add(d);
            amt = amt.add(a);
            tax = tax.add(t);
        }
        BigDecimal otherFee = num(first(p, "OtherAmt", "OtherFee"));
        BigDecimal total = amt.add(tax).add(otherFee);
        BigDecimal realRece = num(first(p, "RealReceAmt"));

        JsonObject r = head(p, warehouseId, supplier, first(p, "BuyUserId", "BuyUser"));
        r.addProperty("ReturnNo", no);
        String date = dateOf(first(p, "ReturnDate"));
        r.addProperty("ReturnDate", date);
        r.addProperty("BuyId", buy == null ? "" : str(buy, "BuyId"));
        r.addProperty("BuyNo", buy == null ? "" : str(buy, "BuyNo"));
        account(p, r, first(p, "AccountId"));
        r.addProperty("ReturnUserName", str(r, "BuyUserName"));
        r.addProperty("ReceAmt", money(amt));
        r.addProperty("SaleAmt", money(amt));
        r.addProperty("SaleAmtStr", money(amt));
        r.addProperty("OtherFee", money(otherFee));
        r.addProperty("TaxAmt", money(tax));
        r.addProperty("IsOpenTaxRate", "1".equals(first(p, "IsOpenPurchaseTaxRate")) ? "1" : "0");
        r.addProperty("FAReceAmt", money(total));
        r.addProperty("TotalAmt", money(total));
        r.addProperty("RealReceAmt", money(realRece));
        r.addProperty("RealReceAmtStr", money(realRece));
        r.addProperty("RealPayAmt", money(realRece));
        r.addProperty("ReturnRemark", first(p, "ReturnRemark", "Remark"));
        r.addProperty("WriteBack", "0");
        r.addProperty("IOState", ioOpen ? "1" : "0");
        r.addProperty("IsRealTimeIO", ioOpen ? 0 : 1);
        r.addProperty("StrProductName", productNames(details));
        r.add("BuyDetails", details);
        r = store.insert("BuyReturn", "ReturnId", r);
        if (buy != null) {
            returned(buy, details, 1);
        }
        moveAccount(p, str(r, "AccountId"), realRece);
        if (!ioOpen) {
            moveStock(p, warehouseId, details, "ReturnCount", -1);
        }
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(r, "ReturnId")));
    }

    private Answer returnList(Params p) {
        String key = first(p, "KeyWord", "SearchKey").trim();
        String writeBack = first(p, "WriteBackSearch", "WriteBack");
        String ioState = first(p, "StrIOStateId", "IOState");
        String warehouseId = first(p, "WarehouseSearchId", "WarehouseId");
        String createUser = first(p, "CreateuserId", "CreateUser");
        String operUser = first(p, "HandSearchId", "OperatorUser");
        String cs = first(p, "CreateStartDate");
        String ce = first(p, "CreateEndDate");
        String bs = first(p, "StrBusiStartDate");
        String be = first(p, "StrBusiEndDate");
        List<JsonObject> rows = mine("BuyReturn", p, r -> matches(r, key, "ReturnNo", "BuyNo", "SupplierName", "StrProductName")
                && writeBack(writeBack, str(r, "WriteBack")) && state(ioState, str(r, "IOState"))
                && (warehouseId.isEmpty() || warehouseId.equals(str(r, "WarehouseId")))
                && (createUser.isEmpty() || createUser.equals(str(r, "CreateUserId")))
                && (operUser.isEmpty() || operUser.equals(str(r, "BuyUser")))
                && within(str(r, "CreateDate"), cs, ce) && within(str(r, "ReturnDate"), bs, be));
        return listAnswer(rows, p, "ReturnDate", "FAReceAmt");
    }

    private Answer returnById(Params p, String id) {
        JsonObject r = own("BuyReturn", p, id);
        return r == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(live(p, r));
    }

    private Answer returnWriteBack(Params p) {
        JsonObject r = own("BuyReturn", p, first(p, "StrReturnId", "ReturnId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (!"0".equals(str(r, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        JsonObject f = new JsonObject();
        f.addProperty("WriteBack", "1");
        store.update("BuyReturn", str(r, "ReturnId"), f);
        JsonObject buy = own("Buy", p, str(r, "BuyId"));
        if (buy != null) {
            returned(buy, array(r, "BuyDetails"), -1);
        }
        moveAccount(p, str(r, "AccountId"), num(r, "RealReceAmt").negate());
        if ("0".equals(str(r, "IOState"))) {
            moveStock(p, str(r, "WarehouseId"), array(r, "BuyDetails"), "ReturnCount", 1);
        }
        return Answer.ok(MSG_WRITE_BACK_OK, new JsonObject());
    }

    /** Adds (sign 1) or takes back (sign -1) returned counts on the purchase's rows. */
    private void returned(JsonObject buy, JsonArray returnRows, int sign) {
        JsonArray details = array(buy, "BuyDetails");
        boolean any = false;
        boolean all = true;
        for (JsonElement e : details) {
            JsonObject d = e.getAsJsonObject();
            for (JsonElement re : returnRows) {
                JsonObject rd = re.getAsJsonObject();
                if (str(d, "Id").equals(str(rd, "BuyDetailId"))) {
                    BigDecimal back = num(d, "AlreadyReturnCount").add(num(rd, "ReturnCount").multiply(BigDecimal.valueOf(sign)));
                    d.addProperty("AlreadyReturnCount", plain(back));
                    d.addProperty("NoReturnCount", plain(num(d, "BuyCount").subtract(back)));
                }
            }
            any |= num(d, "AlreadyReturnCount").signum() > 0;
            all &= num(d, "NoReturnCount").signum() <= 0;
        }
        JsonObject f = new JsonObject();
        f.add("BuyDetails", details);
        f.addProperty("BillState", all ? "2" : any ? "1" : "0");
        store.update("Buy", str(buy, "BuyId"), f);
    }

    // ------------------------------------------------------------------ purchase orders

    /** Saves a new order, or the order Param1 names (edit); Data is the order's BuyId. */
    private Answer orderSave(Params p) {
        JsonArray rows = listData(p);
        String supplierId = first(p, "BuyContactId", "SupplierId");
        if (rows.size() == 0) {
            return Answer.fail(MSG_NO_PRODUCT);
        }
        if (supplierId.isEmpty()) {
            return Answer.fail(MSG_NO_SUPPLIER);
        }
        JsonObject supplier = supplier(p, supplierId);
        if ("1".equals(str(supplier, "IsStop"))) {
            return Answer.fail(MSG_SUPPLIER_STOPPED);
        }
        String editId = first(p, "IsEditOrder", "OrderId");
        JsonObject old = editId.isEmpty() ? null : own("BuyOrder", p, editId);
        if (!editId.isEmpty() && old == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (old != null && turned(old)) {
            return Answer.fail(MSG_ORDER_TURNED);
        }
        String no = first(p, "BuyNo", "BillNo");
        if (no.isEmpty()) {
            no = old != null ? str(old, "BuyNo") : nextNo(p, "CD");
        } else {
            String n = no;
            if (!mine("BuyOrder", p, r -> n.equals(str(r, "BuyNo")) && !str(r, "BuyId").equals(editId)).isEmpty()) {
                return Answer.fail(MSG_BILL_NO_USED);
            }
        }
        JsonArray details = new JsonArray();
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal notTurned = BigDecimal.ZERO;
        for (JsonElement e : rows) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            BigDecimal count = num(d, "BuyCount");
            if (count.signum() <= 0) {
                return Answer.fail(MSG_COUNT);
            }
            BigDecimal a = str(d, "BuyAmt").isEmpty() ? count.multiply(num(d, "BuyPrice")) : num(d, "BuyAmt");
            BigDecimal t = num(d, "TaxAmt");
            d.addProperty("Id", UUID.randomUUID().toString());
            d.addProperty("BuyCount", plain(count));
            d.addProperty("BuyAmt", money(a));
            d.addProperty("TaxAmt", money(t));
            d.addProperty("TaxRate", str(d, "TaxRate").isEmpty() ? "0" : str(d, "TaxRate"));
            d.addProperty("AfterTaxAmt", money(a.add(t)));
            d.addProperty("AlreadyReturnCount", "0");
            d.addProperty("NoReturnCount", plain(count));
            d.addProperty("BuyRemark", str(d, "BuyRemark"));
            fillProduct(p, d, "");
            details.add(d);
            amt = amt.add(a);
            tax = tax.add(t);
            notTurned = notTurned.add(count);
        }
        BigDecimal otherFee = num(first(p, "OtherAmt", "OtherFee", "FeeAmt"));
        BigDecimal total = amt.add(tax).add(otherFee);
        JsonObject o = head(p, "", supplier, first(p, "BuyUser"));
        o.addProperty("BuyNo", no);
        String date = dateOf(first(p, "BuyDate"));
        o.addProperty("BuyDate", date);
        o.addProperty("StrBuyDate", date.substring(0, 10));
        o.addProperty("BuyAmt", money(amt));
        o.addProperty("BuyAmtStr", money(amt));
        o.addProperty("OtherFee", money(otherFee));
        o.addProperty("TaxAmt", money(tax));
        o.addProperty("IsOpenTaxRate", "1".equals(first(p, "IsOpenPurchaseTaxRate")) ? "1" : "0");
        o.addProperty("FAReceAmt", money(total));
        o.addProperty("TotalAmt", money(total));
        o.addProperty("ShouldPayAmt", money(total));
        o.addProperty("RealPayAmtStr", "0.00");
        o.addProperty("DisCountAmtStr", "0.00");
        o.addProperty("DiscountRateStr", "100");
        o.addProperty("BuyRemark", first(p, "Remark", "BuyRemark"));
        o.addProperty("AuditState", "1".equals(first(p, "AuditFlag")) ? "1" : "0");
        o.addProperty("WriteBack", "0");
        o.addProperty("BillState", "0");
        o.addProperty("NoTurnCount", plain(notTurned));
        o.addProperty("StrProductName", productNames(details));
        o.add("BuyDetails", details);
        if (old != null) {
            o.addProperty("CreateUserId", str(old, "CreateUserId"));
            o.addProperty("CreateUserName", str(old, "CreateUserName"));
            o.addProperty("CreateDate", str(old, "CreateDate"));
            o.addProperty("StrStatrDate", str(old, "StrStatrDate"));
            o = store.update("BuyOrder", editId, o);
        } else {
            o = store.insert("BuyOrder", "BuyId", o);
        }
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(o, "BuyId")));
    }

    private Answer orderById(Params p, String id) {
        JsonObject o = own("BuyOrder", p, id);
        if (o == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonArray turns = new JsonArray();
        for (JsonObject b : mine("Buy", p, r -> id.equals(str(r, "OrderBuyId")) && "0".equals(str(r, "WriteBack")))) {
            JsonObject t = new JsonObject();
            for (String f : new String[] {"BuyId", "BuyNo", "BuyDate", "BuyUser", "CreateUserId", "BranchId"}) {
                t.addProperty(f, str(b, f));
            }
            turns.add(t);
        }
        o.add("TurnList", turns);
        return Answer.ok(live(p, o));
    }

    private Answer orderList(Params p) {
        String key = first(p, "SearchKey").trim();
        String audit = first(p, "State", "AuditState");
        String writeBack = first(p, "WriteBack", "Writeback");
        String createUser = first(p, "CreateUser", "Createuser");
        String operUser = first(p, "OperUser", "Operatoruser");
        String cs = first(p, "StartDate", "Buydatestart");
        String ce = first(p, "EndDate", "Buydateend");
        String bs = first(p, "BuyStartDate", "Busidatestart");
        String be = first(p, "BuyEndDate", "Busidateend");
        List<JsonObject> rows = mine("BuyOrder", p, r -> matches(r, key, "BuyNo", "SupplierName", "StrProductName", "BuyRemark")
                && state(audit, str(r, "AuditState")) && writeBack(writeBack, str(r, "WriteBack"))
                && (createUser.isEmpty() || createUser.equals(str(r, "CreateUserId")))
                && (operUser.isEmpty() || operUser.equals(str(r, "BuyUser")))
                && within(str(r, "CreateDate"), cs, ce) && within(str(r, "BuyDate"), bs, be));
        return listAnswer(rows, p, "BuyDate", "FAReceAmt");
    }

    /** Removes an order that no purchase has been made from. */
    private Answer orderRemove(Params p) {
        JsonObject o = own("BuyOrder", p, first(p, "BuyId"));
        if (o == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (turned(o)) {
            return Answer.fail(MSG_ORDER_TURNED);
        }
        store.delete("BuyOrder", str(o, "BuyId"));
        return Answer.ok(MSG_REMOVED, new JsonObject());
    }

    /** Audits (AuditState "1") or un-audits ("0") an order. */
    private Answer orderAudit(Params p) {
        JsonObject o = own("BuyOrder", p, first(p, "BuyId"));
        if (o == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String state = first(p, "AuditState");
        if ("0".equals(state) && turned(o)) {
            return Answer.fail(MSG_ORDER_TURNED);
        }
        JsonObject f = new JsonObject();
        f.addProperty("AuditState", "1".equals(state) ? "1" : "0");
        store.update("BuyOrder", str(o, "BuyId"), f);
        return Answer.ok("1".equals(state) ? "审核成功" : "反审核成功", new JsonObject());
    }

    private boolean turned(JsonObject order) {
        String id = str(order, "BuyId");
        return store.findFirst("Buy", r -> id.equals(str(r, "OrderBuyId")) && "0".equals(str(r, "WriteBack"))) != null;
    }

    /** A purchase made from an order (sign 1) or written back (sign -1) moves the order's counts. */
    private void turnOrder(Params p, String orderId, JsonArray buyRows, int sign) {
        JsonObject o = orderId.isEmpty() ? null : own("BuyOrder", p, orderId);
        if (o == null) {
            return;
        }
        JsonArray details = array(o, "BuyDetails");
        BigDecimal notTurned = BigDecimal.ZERO;
        for (JsonElement e : details) {
            JsonObject d = e.getAsJsonObject();
            for (JsonElement be : buyRows) {
                JsonObject bd = be.getAsJsonObject();
                if (str(d, "Id").equals(str(bd, "OrderDetailId"))) {
                    BigDecimal done = num(d, "AlreadyReturnCount").add(num(bd, "BuyCount").multiply(BigDecimal.valueOf(sign)));
                    d.addProperty("AlreadyReturnCount", plain(done));
                    d.addProperty("NoReturnCount", plain(num(d, "BuyCount").subtract(done).max(BigDecimal.ZERO)));
                }
            }
            notTurned = notTurned.add(num(d, "NoReturnCount"));
        }
        JsonObject f = new JsonObject();
        f.add("BuyDetails", details);
        f.addProperty("NoTurnCount", plain(notTurned));
        boolean any = false;
        for (JsonElement e : details) {
            any |= num(e.getAsJsonObject(), "AlreadyReturnCount").signum() > 0;
        }
        f.addProperty("BillState", notTurned.signum() <= 0 ? "2" : any ? "1" : "0");
        store.update("BuyOrder", orderId, f);
    }

    // ------------------------------------------------------------------ settings and pickers

    /** The shop's purchase tax setting: {ConfigCode, ConfigValue 0/1, TaxRate}. */
    private Answer buyTaxRate(Params p) {
        JsonObject c = config(p);
        JsonObject d = new JsonObject();
        d.addProperty("ConfigCode", "IsOpenBuyTaxRate");
        d.addProperty("ConfigValue", c != null && bool(c, "IsOpenBuyTaxRate") ? 1 : 0);
        d.addProperty("TaxRate", c == null || str(c, "BuyTaxRate").isEmpty() ? "0" : str(c, "BuyTaxRate"));
        return Answer.ok(d);
    }

    /**
     * For the row at Position of the product picker: the product's unit (Unit, UnitList) and the
     * price last paid to the supplier (Price), else the product's cost price (BuyPrice).
     */
    private Answer nearPrice(Params p) {
        String productId = first(p, "ValueFromMap", "ProductId");
        String supplierName = first(p, "ContactName");
        JsonObject product = own("Product", p, productId);
        if (product == null) {
            return Answer.fail("商品不存在");
        }
        JsonObject d = new JsonObject();
        d.addProperty("Position", p.integer("Position", 0));
        d.addProperty("ProductId", productId);
        d.addProperty("Unit", str(product, "ProductUnit"));
        d.add("UnitList", units(p, product));
        List<JsonObject> buys = mine("Buy", p, r -> "0".equals(str(r, "WriteBack"))
                && !supplierName.isEmpty() && supplierName.equals(str(r, "SupplierName")));
        for (int i = buys.size() - 1; i >= 0; i--) {
            JsonObject row = rowOf(buys.get(i), productId);
            if (row != null) {
                d.addProperty("Price", str(row, "BuyPrice"));
                return Answer.ok(d);
            }
        }
        d.addProperty("BuyPrice", str(product, "ProductCostPrice"));
        return Answer.ok(d);
    }

    /** The units a product is counted in (its main unit). */
    private Answer productUnits(Params p) {
        JsonObject product = own("Product", p, first(p, "ValueFromMap", "ProductId"));
        return product == null ? Answer.fail("商品不存在") : Answer.ok(units(p, product));
    }

    private JsonArray units(Params p, JsonObject product) {
        JsonArray out = new JsonArray();
        JsonObject u = new JsonObject();
        u.addProperty("ProductId", str(product, "ProductId"));
        u.addProperty("UnitId", str(product, "ProductUnit"));
        u.addProperty("UnitName", str(product, "ProductUnitName"));
        u.addProperty("UnitRatio", "1");
        u.addProperty("IsMainUnit", "1");
        JsonObject unit = own("Unit", p, str(product, "ProductUnit"));
        u.addProperty("IsDecimal", unit == null ? "0" : str(unit, "IsDecimal"));
        out.add(u);
        return out;
    }

    // ------------------------------------------------------------------ shared

    /** The shop's in/out setting as the bill screens read it: [{ConfigCode "IsOpenIO", ConfigValue}]. */
    private Answer realTimeIO(Params p) {
        JsonObject c = config(p);
        JsonObject o = new JsonObject();
        o.addProperty("ConfigCode", "IsOpenIO");
        o.addProperty("ConfigValue", c != null && bool(c, "IsOpenIO") ? 1 : 0);
        JsonArray a = new JsonArray();
        a.add(o);
        return Answer.ok(a);
    }

    /**
     * The caller's print setting of a bill type (Type): {HasData, SettingData {NowPrint, ...}} from
     * a stored "PrintSetting" {UserId, Type, NowPrint, ...}; HasData false when none is stored.
     */
    private Answer printSetting(Params p) {
        String type = first(p, "Type", "Param1");
        JsonObject s = findFirst("PrintSetting", p, r -> p.str("LoginUserId").equals(str(r, "UserId")) && type.equals(str(r, "Type")));
        JsonObject d = new JsonObject();
        d.addProperty("HasData", s != null);
        if (s != null) {
            d.add("SettingData", s);
        }
        return Answer.ok(d);
    }

    /** The shop's suppliers in use, for the supplier drop-down: [{SupplierId, SupplierName, ...}]. */
    private Answer supplierDropDown(Params p) {
        JsonArray out = new JsonArray();
        for (JsonObject s : mine("Supplier", p, r -> !"1".equals(str(r, "IsStop")))) {
            out.add(s);
        }
        return Answer.ok(out);
    }

    /**
     * Adds to the answer of the handler registered before this group the branch's default
     * warehouse (DefaulstWarehouseList) and the default supplier (DefaulstSupplierList), when that
     * answer has none.
     */
    private Answer systemDefaults(BackendServer.Action before, Params p) throws Exception {
        Answer a = before == null ? null : before.handle(p);
        JsonObject d = a != null && a.isSuccess() && a.getData() != null && a.getData().isJsonObject()
                ? a.getData().getAsJsonObject() : new JsonObject();
        String branch = first(p, "SelectedBranchId", "BranchId");
        if (!d.has("DefaulstWarehouseList")) {
            List<JsonObject> ws = mine("Warehouse", p, r -> !"1".equals(str(r, "IsStop"))
                    && (branch.isEmpty() || branch.equals(str(r, "BranchId"))));
            if (ws.isEmpty()) {
                ws = mine("Warehouse", p, r -> !"1".equals(str(r, "IsStop")));
            }
            ws.sort(Comparator.comparing((JsonObject r) -> isDefault(r) ? 0 : 1));
            JsonArray list = new JsonArray();
            if (!ws.isEmpty()) {
                JsonObject w = ws.get(0);
                JsonObject o = new JsonObject();
                o.addProperty("WarehouseId", str(w, "WarehouseId"));
                o.addProperty("WarehouseName", str(w, "WarehouseName"));
                o.addProperty("BranchId", str(w, "BranchId"));
                o.addProperty("BranchName", branchName(str(w, "BranchId")));
                list.add(o);
            }
            d.add("DefaulstWarehouseList", list);
        }
        if (!d.has("DefaulstSupplierList")) {
            JsonArray list = new JsonArray();
            for (JsonObject s : mine("Supplier", p, r -> !"1".equals(str(r, "IsStop")) && isDefault(r))) {
                JsonObject o = new JsonObject();
                o.addProperty("SupplierId", str(s, "SupplierId"));
                o.addProperty("SupplierName", str(s, "SupplierName"));
                list.add(o);
                break;
            }
            d.add("DefaulstSupplierList", list);
        }
        return Answer.ok(d);
    }

    /**
     * A product as the bill product screens read it: the answer of the handler registered before
     * this group, with the product's units (UnitList) and its stock (StockCount, in the warehouse
     * WarehouseId when one is named) added when that answer has none; with a WarehouseId,
     * CurStoreCount is the stock there.
     */
    private Answer productForBill(BackendServer.Action before, Params p) throws Exception {
        String productId = first(p, "ProductId");
        Answer a = before == null ? null : before.handle(p);
        JsonObject product = own("Product", p, productId);
        if (a != null && !a.isSuccess()) {
            return a;
        }
        if (product == null) {
            return Answer.fail("商品不存在");
        }
        JsonObject d = a != null && a.getData() != null && a.getData().isJsonObject() ? a.getData().getAsJsonObject() : product;
        if (!d.has("UnitList")) {
            JsonArray units = units(p, product);
            units.get(0).getAsJsonObject().addProperty("BuyPrice", str(product, "ProductCostPrice"));
            d.add("UnitList", units);
        }
        if (!d.has("StockCount")) {
            d.addProperty("StockCount", plain(stock(product, first(p, "WarehouseId"))));
        }
        if (!first(p, "WarehouseId").isEmpty()) {
            d.addProperty("CurStoreCount", plain(stock(product, first(p, "WarehouseId"))));
        }
        return Answer.ok(d);
    }

    // ------------------------------------------------------------------ helpers

    /** The fields every purchase bill carries: shop, supplier, warehouse, handler and creator. */
    private JsonObject head(Params p, String warehouseId, JsonObject supplier, String buyUserId) {
        JsonObject b = new JsonObject();
        b.addProperty("ContactId", p.contactId());
        b.addProperty("SupplierId", str(supplier, "SupplierId"));
        b.addProperty("SupplierName", str(supplier, "SupplierName"));
        b.addProperty("SupplierIsStop", "0");
        JsonObject w = warehouseId.isEmpty() ? null : store.find("Warehouse", warehouseId);
        String branchId = w == null ? p.str("LoginUserBranchId") : str(w, "BranchId");
        b.addProperty("WarehouseId", warehouseId);
        b.addProperty("WareHouseId", warehouseId);
        b.addProperty("WarehouseName", w == null ? "" : str(w, "WarehouseName"));
        b.addProperty("BranchId", branchId);
        b.addProperty("BranchName", branchName(branchId));
        b.addProperty("WarehouseBranchName", branchName(branchId));
        b.addProperty("IsLocked", "0");
        b.addProperty("WarehouseIsStop", "0");
        String buyUser = buyUserId.isEmpty() ? p.str("LoginUserId") : buyUserId;
        b.addProperty("BuyUser", buyUser);
        b.addProperty("BuyUserName", userName(buyUser));
        b.addProperty("BuyUserIsDel", "0");
        b.addProperty("BuyUserState", "0");
        b.addProperty("CreateUserId", p.str("LoginUserId"));
        b.addProperty("CreateUserName", userName(p.str("LoginUserId")).isEmpty() ? p.str("LoginUserName") : userName(p.str("LoginUserId")));
        String now = now();
        b.addProperty("CreateDate", now);
        b.addProperty("StrStatrDate", now);
        b.addProperty("BusiFilePath", "");
        return b;
    }

    /**
     * The supplier a bill names: the supplier field of the bill screens is typed or picked, and the
     * screens send its text. A name the shop has no supplier of yet makes a new supplier.
     */
    private JsonObject supplier(Params p, String idOrName) {
        JsonObject s = own("Supplier", p, idOrName);
        if (s == null) {
            s = findFirst("Supplier", p, r -> idOrName.equals(str(r, "SupplierName")));
        }
        if (s == null) {
            JsonObject n = new JsonObject();
            n.addProperty("ContactId", p.contactId());
            n.addProperty("SupplierName", idOrName);
            n.addProperty("SupplierCode", "");
            n.addProperty("BranchId", p.str("LoginUserBranchId"));
            n.addProperty("IsStop", "0");
            n.addProperty("DefaultOption", "0");
            s = store.insert("Supplier", "SupplierId", n);
        }
        return s;
    }

    private void account(Params p, JsonObject bill, String accountId) {
        JsonObject a = accountId.isEmpty() ? null : own("Account", p, accountId);
        bill.addProperty("AccountId", a == null ? "" : accountId);
        bill.addProperty("AccountName", a == null ? "" : str(a, "AccountName"));
        bill.addProperty("AccountIsStop", "0");
    }

    /** Adds the amount to the account's balance (TotalAmt); sales and their returns move it too. */
    void moveAccount(Params p, String accountId, BigDecimal amount) {
        JsonObject a = accountId.isEmpty() ? null : own("Account", p, accountId);
        if (a == null || amount.signum() == 0) {
            return;
        }
        JsonObject f = new JsonObject();
        f.addProperty("TotalAmt", money(num(a, "TotalAmt").add(amount)));
        store.update("Account", accountId, f);
    }

    /**
     * Moves the products' stock in the warehouse (main units) by the rows' counts times their
     * UnitRatio, and the rows' serials, in (sign 1) or out (sign -1).
     */
    private void moveStock(Params p, String warehouseId, JsonArray rows, String countField, int sign) {
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            JsonObject product = own("Product", p, str(row, "ProductId"));
            if (product == null) {
                continue;
            }
            BigDecimal ratio = str(row, "UnitRatio").isEmpty() ? BigDecimal.ONE : num(row, "UnitRatio");
            BigDecimal delta = num(row, countField).multiply(ratio).multiply(BigDecimal.valueOf(sign));
            WarehouseStock.move(store, str(product, "ProductId"), warehouseId, delta);
            WarehouseStock.moveSerials(store, p.contactId(), str(product, "ProductId"), warehouseId, row.get("SNList"), sign > 0);
        }
    }

    /** The product's stock in the warehouse; its total over all warehouses when none is named. */
    private BigDecimal stock(JsonObject product, String warehouseId) {
        return warehouseId.isEmpty() ? num(product, "CurStoreCount")
                : WarehouseStock.count(store, str(product, "ProductId"), warehouseId);
    }

    /** Product fields the bill screens read on a row: picture, cost price, state, its stock now (in the bill's warehouse). */
    private void fillProduct(Params p, JsonObject row, String warehouseId) {
        JsonObject product = own("Product", p, str(row, "ProductId"));
        if (product != null) {
            for (String f : new String[] {"ProductName", "ProductCode", "ProductForm", "ProductImg", "ProductUnit", "ProductUnitName"}) {
                if (str(row, f).isEmpty()) {
                    row.addProperty(f, str(product, f));
                }
            }
            row.addProperty("ProductCostPrice", str(product, "ProductCostPrice"));
            row.addProperty("ProductState", str(product, "ProductState").isEmpty() ? "1" : str(product, "ProductState"));
        } else if (str(row, "ProductState").isEmpty()) {
            row.addProperty("ProductState", "1");
        }
        for (String f : new String[] {"ProductForm", "PropertyList", "ProductImg", "SNManage", "IsDecimal", "ProductCostPrice"}) {
            if (!row.has(f) || row.get(f).isJsonNull()) {
                row.addProperty(f, "SNManage".equals(f) || "IsDecimal".equals(f) ? "0" : "");
            }
        }
        row.addProperty("StockCount", product == null ? "0" : plain(stock(product, warehouseId)));
    }

    /** The bill with the current state of its supplier, warehouse and handler. */
    private JsonObject live(Params p, JsonObject bill) {
        JsonObject s = own("Supplier", p, str(bill, "SupplierId"));
        bill.addProperty("SupplierIsStop", s != null && "1".equals(str(s, "IsStop")) ? "1" : "0");
        JsonObject w = str(bill, "WarehouseId").isEmpty() ? null : store.find("Warehouse", str(bill, "WarehouseId"));
        if (w != null) {
            bill.addProperty("IsLocked", "1".equals(str(w, "IsLocked")) ? "1" : "0");
            bill.addProperty("WarehouseIsStop", "1".equals(str(w, "IsStop")) ? "1" : "0");
        }
        JsonObject a = str(bill, "AccountId").isEmpty() ? null : store.find("Account", str(bill, "AccountId"));
        bill.addProperty("AccountIsStop", a != null && "1".equals(str(a, "IsStop")) ? "1" : "0");
        for (JsonElement e : array(bill, "BuyDetails")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject product = own("Product", p, str(d, "ProductId"));
            if (product != null && !str(product, "ProductState").isEmpty()) {
                d.addProperty("ProductState", str(product, "ProductState"));
            }
        }
        return bill;
    }

    /** A page of bills, newest first; every row carries TotalAmt, the sum over all matching bills. */
    private Answer listAnswer(List<JsonObject> rows, Params p, String dateField, String amountField) {
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, dateField) + str(r, "CreateDate")).reversed());
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonObject r : rows) {
            if ("0".equals(str(r, "WriteBack"))) {
                sum = sum.add(num(r, amountField));
            }
        }
        Store.Page page = Store.page(rows, p.pageIndex(), p.pageSize());
        for (JsonElement e : page.rows) {
            JsonObject r = e.getAsJsonObject();
            r.addProperty("TotalAmt", money(sum));
            r.remove("BuyDetails");
        }
        return Answer.page(page);
    }

    private JsonArray listData(Params p) {
        JsonElement e = p.json().get("ListData");
        if (e != null && e.isJsonPrimitive()) {
            e = JsonParser.parseString(e.getAsString());
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject detail(JsonObject bill, String id) {
        for (JsonElement e : array(bill, "BuyDetails")) {
            if (id.equals(str(e.getAsJsonObject(), "Id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject rowOf(JsonObject bill, String productId) {
        for (JsonElement e : array(bill, "BuyDetails")) {
            if (productId.equals(str(e.getAsJsonObject(), "ProductId"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonObject o, String f) {
        JsonElement e = o.get(f);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String productNames(JsonArray details) {
        Set<String> names = new LinkedHashSet<>();
        for (JsonElement e : details) {
            names.add(str(e.getAsJsonObject(), "ProductName"));
        }
        return String.join(",", names);
    }

    /** A number not yet handed out: &lt;prefix&gt;&lt;yyyyMMdd&gt;&lt;4-digit counter&gt;. */
    private synchronized String nextNo(Params p, String prefix) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String entity = "JT".equals(prefix) ? "BuyReturn" : "CD".equals(prefix) ? "BuyOrder" : "Buy";
        String field = "JT".equals(prefix) ? "ReturnNo" : "BuyNo";
        int n = mine(entity, p, r -> str(r, field).startsWith(prefix + day)).size() + 1;
        while (true) {
            String no = prefix + day + String.format(Locale.US, "%04d", n);
            if (mine(entity, p, r -> no.equals(str(r, field))).isEmpty()) {
                return no;
            }
            n++;
        }
    }

    private String userName(String userId) {
        JsonObject u = userId == null || userId.isEmpty() ? null : store.find("User", userId);
        return u == null ? "" : str(u, "UserName");
    }

    private String branchName(String branchId) {
        JsonObject b = branchId == null || branchId.isEmpty() ? null : store.find("Branch", branchId);
        return b == null ? "" : str(b, "BranchName");
    }

    private JsonObject config(Params p) {
        return store.findFirst("SysConfig", r -> p.contactId().equals(str(r, "ContactId")));
    }

    private static boolean bool(JsonObject o, String f) {
        String v = str(o, f);
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    private static boolean isDefault(JsonObject r) {
        return bool(r, "DefaultOption") || bool(r, "IsDefault");
    }

    private List<JsonObject> mine(String entity, Params p, Predicate<JsonObject> filter) {
        String shop = p.contactId();
        return store.filter(entity, r -> shop.equals(str(r, "ContactId")) && filter.test(r));
    }

    private JsonObject findFirst(String entity, Params p, Predicate<JsonObject> filter) {
        List<JsonObject> l = mine(entity, p, filter);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The record if it belongs to the calling shop. */
    private JsonObject own(String entity, Params p, String id) {
        return StartActions.own(store, entity, null, p, id);
    }

    /** The first of the named parameters that is present and not empty. */
    private static String first(Params p, String... names) {
        for (String n : names) {
            String v = p.str(n).trim();
            if (!v.isEmpty() && !"null".equals(v)) {
                return v;
            }
        }
        return "";
    }

    /** The lists' write-back switch: "0" hides written-back bills, "1" shows them too. */
    private static boolean writeBack(String wanted, String value) {
        return !"0".equals(wanted) || "0".equals(value);
    }

    /** A state filter: empty or "-1" means all. */
    private static boolean state(String wanted, String value) {
        return wanted.isEmpty() || "-1".equals(wanted) || wanted.equals(value);
    }

    private static boolean matches(JsonObject r, String key, String... fields) {
        if (key.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (str(r, f).contains(key)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the date (yyyy-MM-dd...) lies in [from, to]; an empty bound is open. */
    private static boolean within(String date, String from, String to) {
        String d = date.length() >= 10 ? date.substring(0, 10) : date;
        return (from.isEmpty() || d.compareTo(from.length() >= 10 ? from.substring(0, 10) : from) >= 0)
                && (to.isEmpty() || d.compareTo(to.length() >= 10 ? to.substring(0, 10) : to) <= 0);
    }

    private static String dateOf(String sent) {
        String d = sent.trim();
        return d.length() >= 10 ? d : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static BigDecimal num(JsonObject o, String f) {
        return num(str(o, f));
    }

    private static BigDecimal num(String s) {
        try {
            return s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String plain(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0).toPlainString() : s.toPlainString();
    }
}
