// Stand-in for the shop back-end server (not available): the actions of the sales screens —
// sales, sale returns, sale orders and online-shop orders, with the product and customer lookups
// the sale forms make.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Bills, each kept per shop (ContactId, from the common login fields):
 * <ul>
 * <li>"Sale" {SaleId, SaleNo, ClientId, ClientName, WarehouseId, WarehouseName, BranchId, SaleDate,
 * StrSaleDate, SaleAmt (goods total), FAReceAmt (to pay), ReceAmt (received), DiscountRate,
 * DiscountAmt, OtherAmt, Remark, SaleUser, SaleUserName, AccountId, AccountType, WriteBack "0"/"1" (written off), BillState,
 * ProductCount, StrProductName, TotalAmt, SaleDetails [lines, each with its Id], ReturnList
 * [returns made from it]}: what the sale form saved.</li>
 * <li>"SaleReturn" {ReturnId, ReturnNo, SaleId, SaleNo, ClientId, ClientName, BranchId, ReturnDate, PayAmt,
 * RealPayAmt, FAReceAmt (= PayAmt, to refund), WriteBack, ReturnDetails [lines]}.</li>
 * <li>"SaleOrder" {SaleId, SaleNo, ClientName, SaleDate, SaleAmt, Deposit, SurplusDeposit,
 * AuditState "0"/"1", WriteBack, SaleDetails [lines with SaleCount and NoReturnCount (not yet
 * turned into a sale)], SaleType (2 = online order)}.</li>
 * <li>"OnlineOrder" {SaleId, SaleNo, ClientName, SaleDate, SaleAmt, FAReceAmt, OtherFee,
 * ShopOrderState 1..7, PayState, PayWay, ProductList [lines], Logs [entries of the order log screen]}:
 * orders of the shop's web store (placed by its customers, not by this program).</li>
 * </ul>
 * Customers ("Custom"), products ("Product"), warehouses ("Warehouse"), users ("User") and the
 * set-meal and special-price activities ("Promotion") are those the other parts stored; stock is
 * read per warehouse ("WarehouseStock"). Saving a sale for a client name that is not stored adds
 * that customer, as the sale form expects; a sale (and an online order shipped out) lowers and a
 * return raises the product's stock in the line's warehouse ({@link WarehouseStock}, in the
 * product's main unit); with in/out on (IsOpenIO) a sale or return waits instead (IOState "1") until
 * the stock out/in screens move it.
 */
public class SalesActions implements BackendServer.ActionGroup {

    public static final String ACT_CUSTOMER_LIST = "SaleAndStorageBusiness.ACT_QueryCustomerList";
    public static final String ACT_CLIENT_BY_NAME = "SaleAndStorageBusiness.QueryClientByName";
    public static final String ACT_PRODUCT = "SaleAndStorageBusiness.ACT_QueryProduct";
    public static final String ACT_PRODUCT_COUNT = "ACT_Bill_QueryProductCount";
    public static final String ACT_PRODUCT_PACKAGE = "SaleAndStorageBusiness.ACT_QueryProductPackage";
    public static final String ACT_EMPLOYEE = "SaleAndStorageBusiness.QueryEmployee";
    public static final String ACT_NEAR_PRICE = "ACT_queryProductNearPriceAndUnitByClient";
    public static final String ACT_STOCK = "ACT_queryProductStock";
    public static final String ACT_STOCK_BY_WAREHOUSE = "ACT_queryProductStockByWarehouseId";

    public static final String ACT_SALE_SAVE = "SaleAndStorageBusiness.ACT_Sale_SaveSale";
    public static final String ACT_SALE_LIST = "SaleAndStorageBusiness.ACT_Sale_QuerySales";
    public static final String ACT_SALE_BY_ID = "SaleAndStorageBusiness.ACT_Sale_QuerySaleById";
    public static final String ACT_SALE_PRODUCT = "ACT_querySaleProductByProductIdAndBillId";
    public static final String ACT_SALE_WRITE_BACK = "ACT_Sale_WriteBackSale";
    public static final String ACT_SALE_CLOSE = "ACT_Sale_CloseSale";
    public static final String ACT_SALE_UPDATE_INFO = "SaleAndStorageBusiness.ACT_Sale_UpdateSaleInfo";
    public static final String ACT_SALE_PAY_STATE = "SaleAndStorageBusiness.UpdateSalePayState";
    public static final String ACT_SALE_RETURN_ALL = "ACT_isSaleReturnAll";
    public static final String ACT_SALE_CAN_SHARE = "ACT_CheckSaleCanShare";
    public static final String ACT_SALE_CAN_PAY = "ACT_CheckSaleCanPay";

    public static final String ACT_RETURN_SAVE = "ACT_SaleReturn_SaveSaleReturn";
    public static final String ACT_RETURN_LIST = "ACT_SaleReturn_QuerySaleReturnList";
    public static final String ACT_RETURN_BY_ID = "ACT_SaleReturn_QuerySaleReturnById";
    public static final String ACT_RETURN_WRITE_BACK = "ACT_SaleReturn_WriteBackSaleReturn";

    public static final String ACT_ORDER_SAVE = "ACT__SaleOrder_SaveSaleOrder";
    public static final String ACT_ORDER_LIST = "ACT_SaleOrder_QuerySaleOrderList";
    public static final String ACT_ORDER_BY_ID = "ACT_SaleOrder_QuerySaleOrderById";
    public static final String ACT_ORDER_WRITE_BACK = "ACT_SaleOrder_WriteBackSaleOrder";
    public static final String ACT_ORDER_AUDIT = "ACT__SaleOrder_SetSaleAuditState";
    public static final String ACT_ORDER_RELATE_SALE = "ACT__SaleOrder_queryRelateSaleDetail";

    public static final String ACT_ONLINE_LIST = "ACT_QUERY_ORDER_ONLINE_SALE_LIST";
    public static final String ACT_ONLINE_TAKE = "ACT_ORDER_TAKING";
    public static final String ACT_ONLINE_CHANGE_PRICE = "ACT_CHANGE_PRICE";
    public static final String ACT_ONLINE_LOG = "ACT_SaleOrder_QueryOnlineSaleLogBySaleId";
    public static final String ACT_ONLINE_BATCH = "ACT_BATCH_ORDER_ONLINE_BATCH_OPERATE";
    public static final String ACT_ONLINE_BATCH_STATE = "ACT_BATCH_ORDER_ONLINE_BATCH_STATE";

    public static final String ACT_SYSTEM_DEFAULTS = "ACT_querySystemAllDefault";
    public static final String ACT_SYS_CONFIG = "SystemConfig.SysConfig";
    public static final String ACT_SYS_CONFIG_VALUE = "SystemConfig.SysConfigValue";
    public static final String ACT_SYS_CONFIG_AUTO_RECE = "SystemConfig.SysConfigValueAutoCompleteSaleReceAmt";
    public static final String ACT_TAX_RATE_SALE = "ACT_Config_TaxRate_Sale";
    public static final String ACT_PRINT_DEVICE = "ACT_getDefaultPrintDeviceByUserId";
    public static final String ACT_CLIENT_OVERDUE = "CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient";
    public static final String ACT_BURIED_POINT = "CommonBusiness.ACT_SaveBuriedPointRecord";

    public static final String URL_SALE_BY_ID = "SaleAndStorageBusiness.QuerySaleById";
    public static final String URL_RETURN_BY_ID = "SaleAndStorageBusiness.QuerySaleReturnById";
    public static final String URL_FIRST_SALE = "SaleAndStorageBusiness.IsTodayFirstSaleByUser";
    public static final String URL_WAREHOUSE_PERM = "SaleOrder.IsUserHasWarehousePerm";
    public static final String ACT_WAREHOUSE_PERM = "ACT_SaleOder_isUserHasWarehousePerm";
    public static final String ACT_BY_BARCODE = "ACT_QueryMerchandiseByBarCode";
    public static final String ACT_UNITS_NEAR_PRICE = "ACT_queryUnitListForProductNearPrice";
    public static final String ACT_NEAR_SPECIAL_PRICE = "ACT_QueryNearSpecialPriceByProductId";
    public static final String ACT_PAY_NEW_ORDER = "SalePayBusiness.NewOrder";
    public static final String ACT_PAY_BAR_CODE = "SalePayBusiness.ACT_BarCodeSalePay";
    public static final String ACT_PAY_CLOSE = "SalePayBusiness.ACT_CloseOrder";
    public static final String ACT_PAY_STATE = "SalePayBusiness.ACT_QueryBillStateByBillId";
    public static final String ACT_PAY_STATE_WRITE_BACK = "SalePayBusiness.ACT_QueryBillStateByBillIdForWriteBack";
    public static final String MSG_NO_MOBILE_PAY = "移动支付不可用，请选择其它结算方式";

    public static final String MSG_SAVED = "保存成功";
    public static final String MSG_NO_PRODUCT = "请选择商品";
    public static final String MSG_NO_CLIENT = "请选择客户";
    public static final String MSG_BILL_NO_USED = "单据编号已存在，请修改";
    public static final String MSG_NOT_FOUND = "单据不存在或已删除";
    public static final String MSG_WRITTEN_BACK = "单据已红冲";
    public static final String MSG_RETURN_TOO_MANY = "退货数量不能大于可退数量";

    private Store store;
    /** Moves an account's balance as a purchase's save does. */
    private final PurchasesActions purchases;

    public SalesActions(PurchasesActions purchases) {
        this.purchases = purchases;
    }

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_CUSTOMER_LIST, this::customerList);
        server.on(ACT_CLIENT_BY_NAME, this::clientByName);
        server.on(ACT_PRODUCT, this::productList);
        server.on(ACT_PRODUCT_COUNT, p -> Answer.ok(new JsonPrimitive(mine("Product", p, r -> true).size())));
        server.on(ACT_PRODUCT_PACKAGE, this::productPackages);
        server.on(ACT_EMPLOYEE, this::employees);
        server.on(ACT_NEAR_PRICE, this::nearPrice);
        onIfAbsent(server, ACT_STOCK, this::stock);
        onIfAbsent(server, ACT_STOCK_BY_WAREHOUSE, this::stock);

        server.on(ACT_SALE_SAVE, this::saleSave);
        server.on(ACT_SALE_LIST, this::saleList);
        server.on(ACT_SALE_BY_ID, this::saleById);
        server.on(ACT_SALE_PRODUCT, this::saleProduct);
        server.on(ACT_SALE_WRITE_BACK, p -> writeBack("Sale", "SaleId", p));
        server.on(ACT_SALE_CLOSE, p -> writeBack("Sale", "SaleId", p));
        server.on(ACT_SALE_UPDATE_INFO, this::saleUpdate);
        server.on(ACT_SALE_PAY_STATE, this::saleUpdate);
        server.on(ACT_SALE_RETURN_ALL, this::saleReturnAll);
        server.on(ACT_SALE_CAN_SHARE, p -> Answer.ok(new JsonPrimitive(own("Sale", "SaleId", p, p.str("SaleId")) != null)));
        server.on(ACT_SALE_CAN_PAY, p -> Answer.ok(new JsonPrimitive(own("Sale", "SaleId", p, p.str("SaleId")) != null)));

        server.on(ACT_RETURN_SAVE, this::returnSave);
        server.on(ACT_RETURN_LIST, this::returnList);
        server.on(ACT_RETURN_BY_ID, this::returnById);
        server.on(ACT_RETURN_WRITE_BACK, p -> writeBack("SaleReturn", "ReturnId", p));

        server.on(ACT_ORDER_SAVE, this::orderSave);
        server.on(ACT_ORDER_LIST, this::orderList);
        server.on(ACT_ORDER_BY_ID, this::orderById);
        server.on(ACT_ORDER_WRITE_BACK, this::orderWriteBack);
        server.on(ACT_ORDER_AUDIT, this::orderAudit);
        server.on(ACT_ORDER_RELATE_SALE, this::orderRelateSales);

        server.on(ACT_ONLINE_LIST, this::onlineList);
        server.on(ACT_ONLINE_TAKE, this::onlineTake);
        server.on(ACT_ONLINE_CHANGE_PRICE, this::onlineChangePrice);
        server.on(ACT_ONLINE_LOG, this::onlineLog);
        server.on(ACT_ONLINE_BATCH, this::onlineBatch);
        server.on(ACT_ONLINE_BATCH_STATE, this::onlineBatchState);

        // the same queries under their APPUrl names
        server.on(URL_SALE_BY_ID, this::saleById);
        server.on(URL_RETURN_BY_ID, this::returnById);
        server.on(URL_FIRST_SALE, this::firstSaleToday);
        server.on(URL_WAREHOUSE_PERM, this::warehousePerm);
        server.on(ACT_WAREHOUSE_PERM, this::warehousePerm);
        server.on(ACT_BY_BARCODE, this::productByBarCode);
        server.on(ACT_UNITS_NEAR_PRICE, this::nearPrice);
        server.on(ACT_NEAR_SPECIAL_PRICE, this::nearSpecialPrice);

        // Mobile payment is a service that is not rebuilt: nothing is ever paid through it.
        server.on(ACT_PAY_NEW_ORDER, p -> Answer.fail(MSG_NO_MOBILE_PAY));
        server.on(ACT_PAY_BAR_CODE, p -> Answer.fail(MSG_NO_MOBILE_PAY));
        server.on(ACT_PAY_CLOSE, p -> Answer.ok(new JsonPrimitive(true)));
        server.on(ACT_PAY_STATE, this::payState);
        server.on(ACT_PAY_STATE_WRITE_BACK, this::payState);

        // the bill defaults: the sale form also reads each default account's AccountType
        BackendServer.Action before = server.action(ACT_SYSTEM_DEFAULTS);
        server.on(ACT_SYSTEM_DEFAULTS, p -> systemDefaults(before, p));

        // Settings and checks the sale forms ask for on opening; another part may answer them.
        onIfAbsent(server, ACT_SYS_CONFIG, p -> configValue(p, "IsAllowNegativeInventory"));
        onIfAbsent(server, ACT_SYS_CONFIG_VALUE, p -> configValue(p, p.str("ConfigKey")));
        // the received amount follows the payable unless the shop turned that off
        onIfAbsent(server, ACT_SYS_CONFIG_AUTO_RECE, p -> config(p) != null && config(p).has("AutoCompleteSaleReceAmt")
                ? configValue(p, "AutoCompleteSaleReceAmt") : Answer.ok(JsonParser.parseString("{ConfigValue:1}")));
        onIfAbsent(server, ACT_TAX_RATE_SALE, this::saleTaxRate);
        // no receipt printer is set up for the user (printers are devices: not rebuilt)
        onIfAbsent(server, ACT_PRINT_DEVICE, p -> Answer.ok(JsonParser.parseString("{HasData:false,PrintIP:''}")));
        onIfAbsent(server, ACT_CLIENT_OVERDUE, this::clientDebt);
        onIfAbsent(server, ACT_BURIED_POINT, p -> Answer.ok(new JsonPrimitive(true)));
    }

    /**
     * The answer of the handler registered before (or, without one, the branch's default account
     * in DefaulstAccountList), each default account carrying its AccountType.
     */
    private Answer systemDefaults(BackendServer.Action before, Params p) throws Exception {
        Answer a = before == null ? null : before.handle(p);
        JsonObject d = a != null && a.isSuccess() && a.getData() != null && a.getData().isJsonObject()
                ? a.getData().getAsJsonObject() : new JsonObject();
        if (!d.has("DefaulstAccountList")) {
            String branch = first(p, "SelectedBranchId", "BranchId");
            List<JsonObject> accounts = mine("Account", p, r -> !"1".equals(str(r, "IsStop"))
                    && (branch.isEmpty() || branch.equals(str(r, "BranchId")) || str(r, "BranchId").isEmpty()));
            accounts.sort(Comparator.comparing((JsonObject r) -> "1".equals(str(r, "DefaultOption")) ? 0 : 1));
            JsonArray list = new JsonArray();
            if (!accounts.isEmpty()) {
                JsonObject o = new JsonObject();
                o.addProperty("AccountId", str(accounts.get(0), "AccountId"));
                o.addProperty("AccountName", str(accounts.get(0), "AccountName"));
                o.addProperty("BranchId", str(accounts.get(0), "BranchId"));
                list.add(o);
            }
            d.add("DefaulstAccountList", list);
        }
        for (JsonElement e : arr(d, "DefaulstAccountList")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("AccountType")) {
                JsonObject acc = own("Account", "AccountId", p, str(o, "AccountId"));
                o.addProperty("AccountType", acc == null ? "0" : or(str(acc, "AccountType"), "0"));
            }
        }
        return Answer.ok(d);
    }

    private static void onIfAbsent(BackendServer server, String action, BackendServer.Action a) {
        if (server.action(action) == null) {
            server.on(action, a);
        }
    }

    private JsonObject config(Params p) {
        return store.findFirst("SysConfig", r -> p.contactId().equals(str(r, "ContactId")));
    }

    /** Data {ConfigValue: 1/0} from the shop's settings (a setting never stored reads 0). */
    private Answer configValue(Params p, String key) {
        JsonObject c = config(p);
        String v = c == null ? "" : str(c, key);
        JsonObject d = new JsonObject();
        d.addProperty("ConfigValue", "true".equalsIgnoreCase(v) || "1".equals(v) ? 1 : 0);
        return Answer.ok(d);
    }

    private Answer saleTaxRate(Params p) {
        JsonObject d = configValue(p, "IsOpenSaleTaxRate").getData().getAsJsonObject();
        JsonObject c = config(p);
        d.addProperty("TaxRate", or(c == null ? "" : str(c, "SaleTaxRate"), "0"));
        return Answer.ok(d);
    }

    /**
     * Data {ReceiveAmt: what the client (JsonString = its name) still owes from its sales less its
     * returns; from the account period stored with the customer: AccountPeriodDate (the due date of
     * its last ended period, "" without one), HasOverdue (a sale dated before it is not fully
     * received) and CreditLimit (what its ApCreditLimit leaves after what it owes; "" without one)}.
     */
    private Answer clientDebt(Params p) {
        String name = first(p, "JsonString", "ClientName");
        JsonObject client = client(p, name);
        String due = client == null ? "" : MoneyActions.dueDate(client);
        double owed = 0;
        boolean overdue = false;
        for (JsonObject s : mine("Sale", p, r -> name.equals(str(r, "ClientName")) && !"1".equals(str(r, "WriteBack")))) {
            double left = num(str(s, "FAReceAmt")) - num(str(s, "ReceAmt"));
            owed += left;
            overdue |= left > 0 && !due.isEmpty() && day(str(s, "SaleDate")).compareTo(due) < 0;
        }
        for (JsonObject r : mine("SaleReturn", p, x -> name.equals(str(x, "ClientName")) && !"1".equals(str(x, "WriteBack")))) {
            owed -= num(str(r, "PayAmt")) - num(str(r, "RealPayAmt"));
        }
        String limit = client == null || !"1".equals(str(client, "IsAPOption")) ? "" : str(client, "ApCreditLimit").trim();
        JsonObject d = new JsonObject();
        d.addProperty("ReceiveAmt", money("" + owed));
        d.addProperty("HasOverdue", overdue);
        d.addProperty("AccountPeriodDate", due);
        d.addProperty("CreditLimit", limit.isEmpty() ? "" : money("" + (num(limit) - owed)));
        return Answer.ok(d);
    }

    // ---------------------------------------------------------------- lookups

    private Answer customerList(Params p) {
        JsonArray out = new JsonArray();
        for (JsonObject c : mine("Custom", p, r -> !"1".equals(str(r, "IsStop")))) {
            fill(c, "ClientCode", "ClientRank", "BusiUserId", "BusiUserName", "ClientBranchId");
            out.add(c);
        }
        return Answer.ok(out);
    }

    /** Data {ClientIsExist, and the customer's fields when it exists}. */
    private Answer clientByName(Params p) {
        String name = p.str("ClientName").trim();
        JsonObject c = client(p, name);
        JsonObject data = c == null ? new JsonObject() : c;
        fill(data, "ClientRank", "BusiUserId", "BusiUserName", "BusiUserIsDel", "BusiUserStatus", "ClientBranchId");
        data.addProperty("ClientIsExist", c != null);
        return Answer.ok(data);
    }

    /** Products for the sale picker, in the fields the picker rows read. */
    private Answer productList(Params p) {
        String key = p.str("SearchKey").trim();
        String classId = p.str("ClassId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : mine("Product", p, r -> !"0".equals(str(r, "ProductState"))
                && (classId.isEmpty() || classId.equals(str(r, "ClassId")))
                && (key.isEmpty() || str(r, "ProductName").contains(key) || str(r, "ProductCode").contains(key)
                        || str(r, "BarCode").contains(key)))) {
            JsonObject row = pickerRow(r);
            // listed for the warehouse asked for (the multi-warehouse picker keeps lines per warehouse)
            row.addProperty("WarehouseId", p.str("WarehouseId"));
            row.addProperty("CurStoreCount", stockAt(r, p.str("WarehouseId")));
            row.addProperty("WarehouseName", warehouseName(p.str("WarehouseId")));
            rows.add(row);
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private static JsonObject pickerRow(JsonObject r) {
        JsonObject o = r.deepCopy();
        fill(o, "ProductCode", "BarCode", "ProductImg", "ProductUnit", "ProductUnitName", "ProductForm",
                "PropertyList", "StrPropertyValue");
        String sale = or(str(r, "ProductSalePrice"), "0");
        String pf = or(str(r, "PFPrice"), sale);
        o.addProperty("UnitId", str(r, "ProductUnit"));
        o.addProperty("UnitName", str(r, "ProductUnitName"));
        o.addProperty("UnitRatio", "1");
        o.addProperty("IsMain", "1");
        o.addProperty("SalePrice", sale);
        o.addProperty("LSPrice", sale);
        o.addProperty("PFPrice", pf);
        o.addProperty("NormalPFPrice", pf);
        o.addProperty("LowerPrice", or(str(r, "LowerPrice"), "0"));
        o.addProperty("LowSalePrice", or(str(r, "LowerPrice"), "0"));
        o.addProperty("CurStoreCount", or(str(r, "CurStoreCount"), "0"));
        o.addProperty("IsDecimal", or(str(r, "IsDecimal"), "1"));
        o.addProperty("SNManage", or(str(r, "SNManage"), "0"));
        JsonArray units = new JsonArray();
        JsonObject u = new JsonObject();
        u.addProperty("UnitId", str(r, "ProductUnit"));
        u.addProperty("UnitName", str(r, "ProductUnitName"));
        u.addProperty("UnitRatio", "1");
        u.addProperty("IsMain", "1");
        u.addProperty("IsMainUnit", "1");
        u.addProperty("IsDecimal", or(str(r, "IsDecimal"), "1"));
        u.addProperty("SalePrice", sale);
        u.addProperty("PFPrice", pf);
        units.add(u);
        o.add("UnitList", units);
        return o;
    }

    /**
     * The set meals the shop stored with its set-meal activities (a "Promotion" of ActivityType "2",
     * on and running today), for the package (ProductType 1) and the template (2) pickers alike:
     * {PTId, PTName, PTCode, PTPrice, SalePrice, PTState ("1" when a product of it is stopped or
     * removed), WarehouseId, PackageDetail [its products as the set-meal screen saved them, with
     * CurStoreCount in WarehouseId and UnitList]}; SearchKey in the name or code.
     */
    private Answer productPackages(Params p) {
        String today = day(now());
        String key = p.str("SearchKey").trim();
        String warehouseId = p.str("WarehouseId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : mine("Promotion", p, r -> "2".equals(str(r, "ActivityType")) && "1".equals(str(r, "ActivityState"))
                && str(r, "StartDate").compareTo(today) <= 0 && str(r, "EndDate").compareTo(today) >= 0)) {
            for (JsonElement e : arr(a, "BillDetails")) {
                JsonObject pt = e.getAsJsonObject();
                if (!key.isEmpty() && !str(pt, "PTName").contains(key) && !str(pt, "PTCode").contains(key)) {
                    continue;
                }
                JsonObject row = new JsonObject();
                for (String f : new String[] {"PTId", "PTName", "PTCode", "PTPrice"}) {
                    row.addProperty(f, str(pt, f));
                }
                row.addProperty("SalePrice", or(str(pt, "SalePrice"), str(pt, "PTPrice")));
                row.addProperty("WarehouseId", warehouseId);
                String state = "0";
                JsonElement items = pt.get("PTDetailList");
                if (items != null && items.isJsonPrimitive()) {
                    items = JsonParser.parseString(items.getAsString());
                }
                JsonArray detail = new JsonArray();
                for (JsonElement d : items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray()) {
                    JsonObject item = d.getAsJsonObject().deepCopy();
                    JsonObject prod = own("Product", "ProductId", p, str(item, "ProductId"));
                    if (prod == null || "0".equals(str(prod, "ProductState"))) {
                        state = "1";
                    } else {
                        item.addProperty("CurStoreCount", stockAt(prod, warehouseId));
                        item.add("UnitList", pickerRow(prod).get("UnitList"));
                    }
                    detail.add(item);
                }
                row.addProperty("PTState", state);
                row.add("PackageDetail", detail);
                rows.add(row);
            }
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /**
     * The product's units and, when the client (ClientName) bought it before, the unit and price
     * of its latest sale line: Data {Position (echoed), ProductId, UnitList, Unit, Price}.
     */
    private Answer nearPrice(Params p) {
        String productId = first(p, "ProductId", "ValueFromMap");
        JsonObject prod = own("Product", "ProductId", p, productId);
        if (prod == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonObject d = new JsonObject();
        d.addProperty("Position", p.integer("Position", 0));
        d.addProperty("ProductId", productId);
        d.add("UnitList", pickerRow(prod).get("UnitList"));
        String client = first(p, "ClientName", "ContactName");
        List<JsonObject> sales = mine("Sale", p, r -> !client.isEmpty() && client.equals(str(r, "ClientName")));
        sales.sort(Comparator.comparing((JsonObject r) -> str(r, "SaleDate")).reversed());
        for (JsonObject s : sales) {
            JsonObject line = lineOf(arr(s, "SaleDetails"), "", productId);
            if (line != null) {
                d.addProperty("Unit", str(line, "ProductUnit"));
                d.addProperty("Price", str(line, "SalePrice"));
                break;
            }
        }
        return Answer.ok(d);
    }

    /**
     * Current stock of the products named in the request (any ProductId inside StockCheckArray,
     * ProductCountList or ExtraJson; all products when none is named): Data [{ProductId,
     * WarehouseId, CurStoreCount (in that warehouse)}].
     */
    private Answer stock(Params p) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (String f : new String[] {"StockCheckArray", "ProductCountList", "ExtraJson"}) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"ProductId\\\\?\":\\\\?\"([^\"\\\\]+)")
                    .matcher(p.str(f));
            while (m.find()) {
                ids.add(m.group(1).toLowerCase(Locale.ROOT));
            }
        }
        String warehouseId = p.str("WarehouseId");
        // the many-warehouse forms ask per row: StockCheckArray [{ProductId, WarehouseId}], one answer per pair
        java.util.Map<String, java.util.Set<String>> warehouses = new java.util.HashMap<>();
        try {
            com.google.gson.JsonElement check = com.google.gson.JsonParser.parseString(p.str("StockCheckArray"));
            if (check.isJsonPrimitive()) {
                check = com.google.gson.JsonParser.parseString(check.getAsString());
            }
            for (com.google.gson.JsonElement e : check.isJsonArray() ? check.getAsJsonArray() : new JsonArray()) {
                if (e.isJsonObject() && !str(e.getAsJsonObject(), "WarehouseId").isEmpty()) {
                    warehouses.computeIfAbsent(str(e.getAsJsonObject(), "ProductId").toLowerCase(Locale.ROOT),
                            k -> new java.util.LinkedHashSet<>()).add(str(e.getAsJsonObject(), "WarehouseId"));
                }
            }
        } catch (RuntimeException notJson) {
            // no rows to pair
        }
        JsonArray out = new JsonArray();
        for (JsonObject r : mine("Product", p, r -> ids.isEmpty() || ids.contains(str(r, "ProductId").toLowerCase(Locale.ROOT)))) {
            java.util.Set<String> at = warehouses.getOrDefault(str(r, "ProductId").toLowerCase(Locale.ROOT),
                    java.util.Collections.singleton(warehouseId));
            for (String w : at) {
                JsonObject o = new JsonObject();
                o.addProperty("ProductId", str(r, "ProductId"));
                o.addProperty("WarehouseId", w);
                o.addProperty("CurStoreCount", stockAt(r, w));
                out.add(o);
            }
        }
        return Answer.ok(out);
    }

    /**
     * The product's units, Data {Position (echoed), ProductId, UnitList [{UnitId, UnitName,
     * IsMainUnit, SalePrice, HasNearSpecialPrice, NearSpecialPrice}]}: each unit with its special
     * price in the shop's latest special-price activity (a stored "Promotion" of ActivityType "1")
     * that lists it.
     */
    private Answer nearSpecialPrice(Params p) {
        JsonObject prod = own("Product", "ProductId", p, p.str("ProductId"));
        if (prod == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        List<JsonObject> activities = mine("Promotion", p, r -> "1".equals(str(r, "ActivityType")));
        activities.sort(Comparator.comparing((JsonObject r) -> str(r, "StartDate")).reversed());
        JsonArray units = arr(pickerRow(prod), "UnitList");
        for (JsonElement e : units) {
            JsonObject u = e.getAsJsonObject();
            String special = "";
            for (JsonObject a : activities) {
                for (JsonElement row : arr(a, "BillDetails")) {
                    JsonObject r = row.getAsJsonObject();
                    if (special.isEmpty() && str(prod, "ProductId").equalsIgnoreCase(str(r, "ProductId"))
                            && str(u, "UnitId").equalsIgnoreCase(str(r, "ProductUnit"))) {
                        special = str(r, "SpecialPrice");
                    }
                }
            }
            u.addProperty("HasNearSpecialPrice", !special.isEmpty());
            u.addProperty("NearSpecialPrice", special);
        }
        JsonObject d = new JsonObject();
        d.addProperty("Position", p.integer("Position", 0));
        d.addProperty("ProductId", str(prod, "ProductId"));
        d.add("UnitList", units);
        return Answer.ok(d);
    }

    /** Data {BusinessId, OrderStatus -1}: no mobile payment was made for the bill. */
    private Answer payState(Params p) {
        JsonObject d = new JsonObject();
        d.addProperty("BusinessId", p.str("SaleId"));
        d.addProperty("OrderStatus", -1);
        d.addProperty("TradeStatus", -1);
        return Answer.ok(d);
    }

    /** Data {IsFirstSale (the user's only sale today), MaxSaleAmtId (today's largest sale)}. */
    private Answer firstSaleToday(Params p) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<JsonObject> sales = mine("Sale", p, r -> today.equals(str(r, "StrSaleDate")) && !"1".equals(str(r, "WriteBack")));
        JsonObject d = new JsonObject();
        d.addProperty("IsFirstSale", sales.size() == 1);
        JsonObject max = null;
        for (JsonObject x : sales) {
            if (max == null || num(str(x, "FAReceAmt")) > num(str(max, "FAReceAmt"))) {
                max = x;
            }
        }
        d.addProperty("MaxSaleAmtId", max == null ? "" : str(max, "SaleId"));
        return Answer.ok(d);
    }

    /**
     * The product whose bar code or code is LastBarCode (in any case): Data {HasData, and the picker
     * fields with its stock in WarehouseId, whether it counts in decimals (IsDecimal, "0" when not
     * stored) and the unit it was scanned in (curUnitName, curUnitRatio), as the stock screens read it}.
     */
    private Answer productByBarCode(Params p) {
        String code = first(p, "LastBarCode", "BarCode").trim();
        List<JsonObject> found = code.isEmpty() ? new ArrayList<>() : mine("Product", p,
                r -> code.equalsIgnoreCase(str(r, "BarCode")) || code.equalsIgnoreCase(str(r, "ProductCode")));
        if (found.isEmpty()) {
            JsonObject d = new JsonObject();
            d.addProperty("HasData", false);
            return Answer.ok(d);
        }
        JsonObject d = pickerRow(found.get(0));
        d.addProperty("CurStoreCount", stockAt(found.get(0), p.str("WarehouseId")));
        d.addProperty("IsDecimal", or(str(found.get(0), "IsDecimal"), "0"));
        d.addProperty("curUnitName", str(d, "UnitName"));
        d.addProperty("curUnitRatio", str(d, "UnitRatio"));
        // the price the form takes for its sale type (posted as IntExtra): wholesale "2" for 1, else retail "1", as the picker
        d.addProperty("PriceType", p.integer("IntExtra", 0) == 1 ? "2" : "1");
        d.addProperty("HasData", true);
        return Answer.ok(d);
    }

    /** The shop's users as operators (UserId, UserName, BranchId, BranchName). */
    private Answer employees(Params p) {
        List<JsonObject> rows = new ArrayList<>();
        // UserType "1" asks for the shop guides, anything else for the employees (the users)
        String type = "1".equals(p.str("UserType")) ? "1" : "0";
        for (JsonObject u : store.filter("User", r -> p.contactId().equals(str(r, "ContactId"))
                && type.equals(or(str(r, "UserType"), "0")))) {
            JsonObject o = new JsonObject();
            o.addProperty("UserId", str(u, "UserId"));
            o.addProperty("UserName", or(str(u, "UserName"), str(u, "UserLoginName")));
            o.addProperty("BranchId", str(u, "BranchId"));
            o.addProperty("BranchName", str(u, "BranchName"));
            o.addProperty("WarehouseId", str(u, "DefaultWarehouseId"));
            o.addProperty("WarehouseName", "");
            o.addProperty("DefaultOption", "0");
            rows.add(o);
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    // ---------------------------------------------------------------- sales

    /**
     * Stores a sale: Client (name; added as a customer when unknown), WarehouseId, SaleDate,
     * SaleAmt (goods total), ShouldPayAmt (to pay), DiscMony (received), ListData (lines with ProductId, SaleCount,
     * SalePrice, SaleAmt, UnitRatio). Data is the new SaleId.
     */
    private Answer saleSave(Params p) {
        JsonArray lines = lines(p, "ListData", "SaleDetails");
        String clientName = first(p, "Client", "ClientName").trim();
        if (clientName.isEmpty()) {
            return Answer.fail(MSG_NO_CLIENT);
        }
        if (lines.size() == 0) {
            return Answer.fail(MSG_NO_PRODUCT);
        }
        String billNo = first(p, "BillNo", "SaleNo").trim();
        if (!billNo.isEmpty() && !mine("Sale", p, r -> billNo.equals(str(r, "SaleNo"))).isEmpty()) {
            return Answer.fail(MSG_BILL_NO_USED);
        }
        JsonObject client = clientOrNew(p, clientName);
        JsonObject sale = new JsonObject();
        sale.addProperty("ContactId", p.contactId());
        sale.addProperty("SaleNo", billNo.isEmpty() ? nextNo(p, "Sale", "SaleNo", "XS") : billNo);
        sale.addProperty("ClientId", str(client, "ClientId"));
        sale.addProperty("ClientName", clientName);
        String warehouseId = p.str("WarehouseId");
        sale.addProperty("WarehouseId", warehouseId);
        sale.addProperty("WarehouseName", warehouseName(warehouseId));
        sale.addProperty("BranchId", p.str("BranchId"));
        String date = or(p.str("SaleDate"), now());
        sale.addProperty("SaleDate", date);
        sale.addProperty("StrSaleDate", day(date));
        sale.addProperty("CreateDate", now());
        sale.addProperty("StrCreateDate", now());
        // SaleAmt: the goods total; FAReceAmt: what the client is to pay (after discount and other
        // amounts); ReceAmt: what was received
        String payable = money(or(first(p, "ShouldPayAmt", "SaleAmt"), "0"));
        String goods = money(or(p.str("SaleAmt"), payable));
        // a mobile-pay sale (AccountType 1 Alipay, 2 WeChat) is not received until its payment is
        // reported (UpdateSalePayState), which the pay service that is not rebuilt never does
        String received = "1".equals(p.str("AccountType")) || "2".equals(p.str("AccountType")) ? "0.00"
                : money(or(first(p, "DiscMony", "RealReceAmt"), "0"));
        sale.addProperty("SaleAmt", goods);
        sale.addProperty("StrSaleAmt", goods);
        sale.addProperty("TotalAmt", payable);
        sale.addProperty("FAReceAmt", payable);
        sale.addProperty("ReceAmt", received);
        sale.addProperty("StrReceAmt", received);
        sale.addProperty("DiscountRate", or(p.str("DiscountRate"), "100"));
        sale.addProperty("StrDiscountRate", or(p.str("DiscountRate"), "100"));
        sale.addProperty("DiscountAmt", money(or(p.str("DiscountAmt"), "0")));
        sale.addProperty("StrDiscountAmt", money(or(p.str("DiscountAmt"), "0")));
        sale.addProperty("OtherAmt", money(or(p.str("OtherAmt"), "0")));
        sale.addProperty("DeductAmt", money(or(p.str("DeductDeposit"), "0")));
        sale.addProperty("Remark", p.str("Remark"));
        sale.addProperty("SaleUser", p.str("SaleUser"));
        sale.addProperty("SaleUserName", userName(p.str("SaleUser")));
        sale.addProperty("BusiUserId", p.str("SaleUser"));
        sale.addProperty("CreateUserId", p.str("LoginUserId"));
        sale.addProperty("UserName", p.str("LoginUserName"));
        sale.addProperty("AccountId", p.str("AcId"));
        JsonObject account = own("Account", "AccountId", p, p.str("AcId"));
        sale.addProperty("AccountName", account == null ? "" : str(account, "AccountName"));
        sale.addProperty("AccountIsStop", account == null ? "0" : or(str(account, "IsStop"), "0"));
        sale.addProperty("AccountType", or(p.str("AccountType"), "0"));
        sale.addProperty("SaleOrderId", p.str("SaleOrderId"));
        sale.addProperty("LogisticCompany", p.str("LogisticsCompany"));
        sale.addProperty("LinkMan", p.str("LinkMan"));
        sale.addProperty("LinkTel", p.str("LinkTel"));
        sale.addProperty("DeliveryAddress", p.str("DeliveryAddress"));
        sale.addProperty("IsOpenTaxRate", or(p.str("IsOpenSaleTaxRate"), "0"));
        sale.addProperty("WriteBack", "0");
        sale.addProperty("BillState", "0");
        sale.addProperty("BillType", "0");
        // taken out of stock as it is saved unless the shop stocks out separately (IsOpenIO)
        boolean ioOpen = "1".equals(p.str("IsOpenIO"));
        sale.addProperty("IOState", ioOpen ? "1" : "0");
        sale.addProperty("IsRealTimeIO", ioOpen ? "0" : "1");
        sale.addProperty("PayOrderStatus", "0");
        defaults(sale);
        JsonArray details = new JsonArray();
        double count = 0;
        // CostAmt: what the goods cost, at each product's cost price (its purchase price)
        double cost = 0;
        StringBuilder names = new StringBuilder();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("Id", java.util.UUID.randomUUID().toString());
            if (!l.has("WarehouseId") || str(l, "WarehouseId").isEmpty()) {
                l.addProperty("WarehouseId", warehouseId);
            }
            l.addProperty("WarehouseName", warehouseName(str(l, "WarehouseId")));
            l.addProperty("NoReturnCount", or(str(l, "SaleCount"), "0"));
            l.addProperty("ReturnCount", "0");
            fill(l, "SaleRemark", "ProductForm", "ProductCode", "TaxRate", "TaxAmt");
            details.add(l);
            count += num(str(l, "SaleCount"));
            if (names.length() > 0) {
                names.append("、");
            }
            names.append(str(l, "ProductName"));
            JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
            cost += num(str(l, "SaleCount")) * ratio(l) * (prod == null ? 0 : num(str(prod, "ProductCostPrice")));
            if (!ioOpen) {
                moveStock(p, str(l, "ProductId"), str(l, "WarehouseId"), -num(str(l, "SaleCount")) * ratio(l));
                WarehouseStock.moveSerials(store, p.contactId(), str(l, "ProductId"), str(l, "WarehouseId"), l.get("SNList"), false);
            }
        }
        sale.addProperty("CostAmt", money("" + cost));
        sale.add("SaleDetails", details);
        sale.add("ReturnList", new JsonArray());
        sale.addProperty("ProductCount", count(count));
        sale.addProperty("StrProductName", names.toString());
        JsonObject saved = store.insert("Sale", "SaleId", sale);
        purchases.moveAccount(p, str(saved, "AccountId"), new BigDecimal(received));
        String orderId = p.str("SaleOrderId");
        // an unpaid mobile-pay sale turns its order once it is paid (saleUpdate)
        if (!orderId.isEmpty() && !unpaid(saved)) {
            turnOrderIntoSale(p, orderId, details, str(saved, "SaleId"));
        }
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(saved, "SaleId")));
    }

    /**
     * One page of the shop's sales, newest first (or by SortParam/SortType); SearchKey matches the
     * number or the client. The list's filters: WriteBack, ClientIds (ids joined by ","),
     * Warehouse, BranchId, OperatorUser, CreateUser, Remark (part of), SaleStartDate/SaleEndDate
     * and CreateStartDate/CreateEndDate (days, inclusive).
     */
    private Answer saleList(Params p) {
        String key = first(p, "SearchKey", "SearchKeyword").trim();
        String writeBack = p.str("WriteBack");
        List<String> clients = java.util.Arrays.asList(p.str("ClientIds").toLowerCase(Locale.ROOT).split(","));
        String remark = p.str("Remark");
        List<JsonObject> rows = mine("Sale", p, r -> (key.isEmpty() || str(r, "SaleNo").contains(key)
                || str(r, "ClientName").contains(key))
                && (writeBack.isEmpty() || writeBack.equals(str(r, "WriteBack")))
                && (p.str("ClientIds").isEmpty() || clients.contains(str(r, "ClientId").toLowerCase(Locale.ROOT)))
                && same(p, "Warehouse", r, "WarehouseId") && same(p, "BranchId", r, "BranchId")
                && same(p, "OperatorUser", r, "SaleUser") && same(p, "CreateUser", r, "CreateUserId")
                && (remark.isEmpty() || str(r, "Remark").contains(remark))
                && within(day(str(r, "SaleDate")), p.str("SaleStartDate"), p.str("SaleEndDate"))
                && within(day(str(r, "CreateDate")), p.str("CreateStartDate"), p.str("CreateEndDate")));
        String sort = or(p.str("SortParam"), "SaleDate");
        Comparator<JsonObject> order = "FAReceAmt".equals(sort) ? Comparator.comparing((JsonObject r) -> num(str(r, sort)))
                : Comparator.comparing((JsonObject r) -> str(r, sort));
        rows.sort("asc".equalsIgnoreCase(p.str("SortType")) ? order : order.reversed());
        // the list's 合计 reads the sums of all matching sales from its first row
        double total = 0;
        double products = 0;
        for (JsonObject r : rows) {
            total += num(str(r, "TotalAmt"));
            products += num(str(r, "ProductCount"));
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows) {
            r.remove("SaleDetails");
            r.remove("ReturnList");
            r.addProperty("TotalAmt", money("" + total));
            r.addProperty("TotalProductCount", count(products));
            out.add(r);
        }
        return Answer.page(Store.page(out, p.pageIndex(), p.pageSize()));
    }

    /** True when the filter field is empty or names the record's field (ids in any case). */
    private static boolean same(Params p, String filter, JsonObject r, String field) {
        return p.str(filter).isEmpty() || p.str(filter).equalsIgnoreCase(str(r, field));
    }

    /** True when the day (yyyy-MM-dd) lies in [from, to]; an empty bound is open. */
    private static boolean within(String day, String from, String to) {
        return (from.isEmpty() || day.compareTo(day(from)) >= 0) && (to.isEmpty() || day.compareTo(day(to)) <= 0);
    }

    private Answer saleById(Params p) {
        JsonObject r = own("Sale", "SaleId", p, p.str("SaleId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        defaults(r);
        // the handler as the forms made from the sale take it over: still a user (SaleUserDel "0"),
        // an employee (SaleUserType "0") of its branch
        String handlerId = str(r, "SaleUser");
        JsonObject handler = handlerId.isEmpty() ? null
                : store.findFirst("User", u -> handlerId.equalsIgnoreCase(str(u, "UserId")));
        r.addProperty("SaleUserDel", handler == null ? "1" : "0");
        r.addProperty("SaleUserType", handler == null ? "" : or(str(handler, "UserType"), "0"));
        r.addProperty("SaleUserBranchId", handler == null ? "" : str(handler, "BranchId"));
        // each line as the detail shows it: the name it was sold under, its lowest price (the product's), tax and remark
        for (JsonElement e : arr(r, "SaleDetails")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
            l.addProperty("ProductNameOld", str(l, "ProductName"));
            l.addProperty("LowerPrice", or(first(l, "LowerPrice", "LowSalePrice"), prod == null ? "0" : or(str(prod, "LowerPrice"), "0")));
            for (String f : new String[] {"TaxRate", "TaxAmt"}) {
                l.addProperty(f, or(str(l, f), "0"));
            }
            l.addProperty("AfterTaxAmt", or(str(l, "AfterTaxAmt"), str(l, "SaleAmt")));
            // the product's state as a copy of the sale reads it: in use (1) or removed (ProductIsDel 1)
            l.addProperty("ProductIsDel", prod == null ? "1" : "0");
            l.addProperty("ProductState", prod == null ? "1" : or(str(prod, "ProductState"), "1"));
            fill(l, "SaleRemark", "PropertyList", "ProductForm", "PTId");
            l.addProperty("SNManage", or(str(l, "SNManage"), prod == null ? "0" : or(str(prod, "SNManage"), "0")));
            if ("1".equals(p.str("ForReturn"))) {
                // for a return made from the sale: what of the line may still be returned
                l.addProperty("NeedReturnCount", or(str(l, "NoReturnCount"), str(l, "SaleCount")));
            }
        }
        return Answer.ok(r);
    }

    /** One line of a sale (Type 1) or return (Type 2): BusiDetailId, else the product's line. */
    private Answer saleProduct(Params p) {
        boolean isReturn = "2".equals(p.str("Type"));
        JsonObject bill = isReturn ? own("SaleReturn", "ReturnId", p, p.str("BillId"))
                : own("Sale", "SaleId", p, p.str("BillId"));
        if (bill == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonArray lines = arr(bill, isReturn ? "ReturnDetails" : "SaleDetails");
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            if (p.str("BusiDetailId").equals(str(l, "Id"))
                    || (p.str("BusiDetailId").isEmpty() && p.str("ProductId").equals(str(l, "ProductId")))) {
                // with the product's current stock and main unit, as the product detail shows them
                JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
                fill(l, "ProductForm", "PropertyList", "WarehouseName", "ProductUnitName", "RefPrice");
                l.addProperty("IsDecimal", or(str(l, "IsDecimal"), "1"));
                l.addProperty("StockCount", prod == null ? "0" : stockAt(prod, or(str(l, "WarehouseId"), str(bill, "WarehouseId"))));
                JsonObject main = new JsonObject();
                main.addProperty("UnitId", prod == null ? str(l, "ProductUnit") : str(prod, "ProductUnit"));
                main.addProperty("UnitName", prod == null ? str(l, "ProductUnitName") : str(prod, "ProductUnitName"));
                main.addProperty("UnitRatio", "1");
                l.add("MainUnit", main);
                l.addProperty("uIsMainUnit", "1");
                l.addProperty("uUnitRatio", or(str(l, "UnitRatio"), "1"));
                return Answer.ok(l);
            }
        }
        return Answer.fail(MSG_NOT_FOUND);
    }

    /** Written off (红冲): WriteBack "1"; a written-off sale gives its stock back. */
    private Answer writeBack(String entity, String idField, Params p) {
        JsonObject r = own(entity, idField, p, first(p, idField, "SaleId", "ReturnId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(r, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        double sign = "Sale".equals(entity) ? 1 : -1;
        // one still waiting for stock in/out (IOState "1") has not moved its stock
        for (JsonElement e : "1".equals(str(r, "IOState")) ? new JsonArray() : arr(r, "Sale".equals(entity) ? "SaleDetails" : "ReturnDetails")) {
            JsonObject l = e.getAsJsonObject();
            String c = "Sale".equals(entity) ? str(l, "SaleCount") : str(l, "ReturnCount");
            moveStock(p, str(l, "ProductId"), or(str(l, "WarehouseId"), str(r, "WarehouseId")), sign * num(c) * ratio(l));
            WarehouseStock.moveSerials(store, p.contactId(), str(l, "ProductId"), or(str(l, "WarehouseId"), str(r, "WarehouseId")), l.get("SNList"), sign > 0);
        }
        // what it received (paid back) leaves (returns to) its account, as a purchase's write-back does
        purchases.moveAccount(p, str(r, "AccountId"), BigDecimal.valueOf(-sign * num(str(r, "Sale".equals(entity) ? "ReceAmt" : "RealPayAmt"))));
        JsonObject change = new JsonObject();
        change.addProperty("WriteBack", "1");
        change.addProperty("BillState", "1");
        store.update(entity, str(r, idField), change);
        return Answer.ok("操作成功", new JsonPrimitive(str(r, idField)));
    }

    /** Receipt or pay state of a saved sale: the posted fields are written over it. */
    private Answer saleUpdate(Params p) {
        JsonObject r = own("Sale", "SaleId", p, p.str("SaleId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonObject change = new JsonObject();
        for (String f : new String[] {"AccountId", "AccountType", "PayOrderStatus", "TradeNo", "TradeTime"}) {
            if (p.has(f)) {
                change.add(f, p.json().get(f));
            }
        }
        if (p.has("AccountView")) {
            change.addProperty("AccountId", p.str("AccountView"));
            JsonObject account = own("Account", "AccountId", p, p.str("AccountView"));
            change.addProperty("AccountName", account == null ? "" : str(account, "AccountName"));
        }
        if (p.has("RealAmt")) {
            change.addProperty("ReceAmt", money(p.str("RealAmt")));
            change.addProperty("StrReceAmt", money(p.str("RealAmt")));
        }
        if (p.has("DeductDeposit")) {
            change.addProperty("DeductAmt", money(p.str("DeductDeposit")));
        }
        if (p.has("TradeNo")) {
            // paid online (UpdateSalePayState)
            change.addProperty("PayOrderStatus", "1");
        }
        JsonObject updated = store.update("Sale", str(r, "SaleId"), change);
        // what it received moves from the account it was in to the one it is in now
        purchases.moveAccount(p, str(r, "AccountId"), BigDecimal.valueOf(-num(str(r, "ReceAmt"))));
        purchases.moveAccount(p, str(updated, "AccountId"), BigDecimal.valueOf(num(str(updated, "ReceAmt"))));
        if (unpaid(r) && !unpaid(updated) && !str(r, "SaleOrderId").isEmpty()) {
            turnOrderIntoSale(p, str(r, "SaleOrderId"), arr(r, "SaleDetails"), str(r, "SaleId"));
        }
        return Answer.ok("操作成功", new JsonPrimitive(str(r, "SaleId")));
    }

    /** A mobile-pay sale (AccountType 1 Alipay, 2 WeChat) whose payment was not reported, not written off. */
    private static boolean unpaid(JsonObject sale) {
        return ("1".equals(str(sale, "AccountType")) || "2".equals(str(sale, "AccountType")))
                && !"1".equals(str(sale, "PayOrderStatus")) && !"1".equals(str(sale, "WriteBack"));
    }

    /** Data {IsReturnAll (every line of the sale ObjId has been returned), SaleId}. */
    private Answer saleReturnAll(Params p) {
        JsonObject r = own("Sale", "SaleId", p, first(p, "ObjId", "SaleId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        boolean all = true;
        for (JsonElement e : arr(r, "SaleDetails")) {
            all &= num(str(e.getAsJsonObject(), "NoReturnCount")) <= 0;
        }
        JsonObject d = new JsonObject();
        d.addProperty("IsReturnAll", all);
        d.addProperty("SaleId", str(r, "SaleId"));
        return Answer.ok(d);
    }

    // ---------------------------------------------------------------- returns

    /**
     * Stores a return: SaleId (optional, the sale returned from), ClientId, ReturnDate, SaleAmt,
     * RealReceAmt/ShouldRetrunAmt, ListData (lines with ProductId, ReturnCount, ReturnPrice,
     * ReturnAmt and, from a sale, the sale line's Id). A line may not return more than its sale
     * line still holds. Data is the new ReturnId.
     */
    private Answer returnSave(Params p) {
        JsonArray lines = lines(p, "ListData", "ReturnDetails");
        if (lines.size() == 0) {
            return Answer.fail(MSG_NO_PRODUCT);
        }
        String saleId = p.str("SaleId");
        JsonObject sale = saleId.isEmpty() ? null : own("Sale", "SaleId", p, saleId);
        if (sale != null) {
            JsonArray sl = arr(sale, "SaleDetails");
            for (JsonElement e : lines) {
                JsonObject l = e.getAsJsonObject();
                JsonObject line = lineOf(sl, first(l, "SaleDetailId", "Id", "BusiDetailId"), str(l, "ProductId"));
                if (line != null && num(str(l, "ReturnCount")) > num(str(line, "NoReturnCount"))) {
                    return Answer.fail(MSG_RETURN_TOO_MANY);
                }
            }
        }
        String clientId = first(p, "ClientId");
        JsonObject client = clientId.isEmpty() ? null : own("Custom", "ClientId", p, clientId);
        if (client == null && !clientId.isEmpty()) {
            client = clientOrNew(p, clientId);
        }
        if (client == null && !first(p, "ClientName").isEmpty()) {
            client = clientOrNew(p, p.str("ClientName"));
        }
        if (client == null && sale != null) {
            client = own("Custom", "ClientId", p, str(sale, "ClientId"));
        }
        JsonObject r = new JsonObject();
        r.addProperty("ContactId", p.contactId());
        String billNo = first(p, "BillNo", "ReturnNo").trim();
        if (!billNo.isEmpty() && !mine("SaleReturn", p, x -> billNo.equals(str(x, "ReturnNo"))).isEmpty()) {
            return Answer.fail(MSG_BILL_NO_USED);
        }
        r.addProperty("ReturnNo", billNo.isEmpty() ? nextNo(p, "SaleReturn", "ReturnNo", "XT") : billNo);
        r.addProperty("SaleId", saleId);
        r.addProperty("SaleNo", sale == null ? "" : str(sale, "SaleNo"));
        r.addProperty("ClientId", client == null ? "" : str(client, "ClientId"));
        r.addProperty("ClientName", client == null ? "" : str(client, "ClientName"));
        String warehouseId = p.str("WarehouseId");
        r.addProperty("WarehouseId", warehouseId);
        r.addProperty("WarehouseName", warehouseName(warehouseId));
        r.addProperty("BranchId", p.str("BranchId"));
        String date = or(p.str("ReturnDate"), now());
        r.addProperty("ReturnDate", day(date));
        r.addProperty("StrStatrDate", day(date));
        r.addProperty("CreateDate", now());
        String amt = money(or(first(p, "ShouldRetrunAmt", "SaleAmt"), "0"));
        String paid = money(or(first(p, "RealReceAmt", "RealReturnAmt", "PaidAmt"), "0"));
        r.addProperty("PayAmt", amt);
        r.addProperty("PayAmtStr", amt);
        r.addProperty("SaleAmt", amt);
        r.addProperty("RealPayAmt", paid);
        r.addProperty("RealPayAmtStr", paid);
        r.addProperty("FAReceAmt", amt);
        r.addProperty("OtherAmt", money(or(p.str("OtherAmt"), "0")));
        r.addProperty("AccountId", p.str("AccountId"));
        r.addProperty("Remark", p.str("Remark"));
        r.addProperty("SaleUserId", p.str("SaleUserId"));
        r.addProperty("SaleUserName", userName(p.str("SaleUserId")));
        r.addProperty("CreateUserName", p.str("LoginUserName"));
        r.addProperty("OnlineOrderId", p.str("OnlineOrderId"));
        r.addProperty("WriteBack", "0");
        // taken into stock as it is saved unless the shop stocks in separately (IsOpenIO)
        boolean ioOpen = "1".equals(p.str("IsOpenIO"));
        r.addProperty("IOState", ioOpen ? "1" : "0");
        JsonArray details = new JsonArray();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("Id", java.util.UUID.randomUUID().toString());
            fill(l, "ReturnRemark", "ProductForm", "TaxRate", "TaxAmt");
            details.add(l);
            if (!ioOpen) {
                moveStock(p, str(l, "ProductId"), or(str(l, "WarehouseId"), warehouseId), num(str(l, "ReturnCount")) * ratio(l));
                WarehouseStock.moveSerials(store, p.contactId(), str(l, "ProductId"), or(str(l, "WarehouseId"), warehouseId), l.get("SNList"), true);
            }
        }
        r.add("ReturnDetails", details);
        JsonObject saved = store.insert("SaleReturn", "ReturnId", r);
        purchases.moveAccount(p, str(saved, "AccountId"), new BigDecimal(paid).negate());
        if (sale != null) {
            JsonArray sl = arr(sale, "SaleDetails");
            for (JsonElement e : lines) {
                JsonObject l = e.getAsJsonObject();
                JsonObject line = lineOf(sl, first(l, "SaleDetailId", "Id", "BusiDetailId"), str(l, "ProductId"));
                if (line != null) {
                    double back = num(str(l, "ReturnCount"));
                    line.addProperty("NoReturnCount", count(num(str(line, "NoReturnCount")) - back));
                    line.addProperty("ReturnCount", count(num(str(line, "ReturnCount")) + back));
                }
            }
            JsonArray rl = arr(sale, "ReturnList");
            JsonObject ref = new JsonObject();
            ref.addProperty("ReturnId", str(saved, "ReturnId"));
            ref.addProperty("ReturnNo", str(saved, "ReturnNo"));
            ref.addProperty("ReturnDate", str(saved, "ReturnDate"));
            ref.addProperty("PayAmt", amt);
            rl.add(ref);
            JsonObject change = new JsonObject();
            change.add("SaleDetails", sl);
            change.add("ReturnList", rl);
            // BillState: "1" partly returned, "2" nothing left to return
            boolean left = false;
            for (JsonElement e : sl) {
                left |= num(str(e.getAsJsonObject(), "NoReturnCount")) > 0;
            }
            change.addProperty("BillState", left ? "1" : "2");
            store.update("Sale", saleId, change);
        }
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(saved, "ReturnId")));
    }

    private Answer returnList(Params p) {
        String key = first(p, "SearchKeyword", "SearchKey").trim();
        List<JsonObject> rows = mine("SaleReturn", p, r -> key.isEmpty() || str(r, "ReturnNo").contains(key)
                || str(r, "ClientName").contains(key) || str(r, "SaleNo").contains(key));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "CreateDate")).reversed());
        for (JsonObject r : rows) {
            r.remove("ReturnDetails");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private Answer returnById(Params p) {
        JsonObject r = own("SaleReturn", "ReturnId", p, p.str("ReturnId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        r.add("SaleDetails", arr(r, "ReturnDetails"));
        fill(r, "SaleNo", "Remark", "SaleUserName", "AccountId", "OnlineOrderId");
        // what the return detail reads besides the stored fields (the warehouse as WareHouseId)
        defaults(r);
        r.addProperty("WareHouseId", str(r, "WarehouseId"));
        for (JsonElement e : arr(r, "SaleDetails")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
            l.addProperty("IsDecimal", or(str(l, "IsDecimal"), prod == null ? "1" : or(str(prod, "IsDecimal"), "1")));
            l.addProperty("SNManage", or(str(l, "SNManage"), prod == null ? "0" : or(str(prod, "SNManage"), "0")));
            fill(l, "PropertyList", "ProductUnitName");
        }
        return Answer.ok(r);
    }

    // ---------------------------------------------------------------- sale orders

    /**
     * Stores (SaleId empty) or replaces a sale order: ClientName/Name, SaleDate/Date, SaleAmt/Amount,
     * Deposit, ListData (lines). A stored order that is audited or written off is not changed.
     */
    private Answer orderSave(Params p) {
        JsonArray lines = lines(p, "ListData", "SaleDetails");
        String clientName = first(p, "ClientName", "Name").trim();
        if (clientName.isEmpty()) {
            return Answer.fail(MSG_NO_CLIENT);
        }
        if (lines.size() == 0) {
            return Answer.fail(MSG_NO_PRODUCT);
        }
        String id = p.str("SaleId");
        JsonObject old = id.isEmpty() ? null : own("SaleOrder", "SaleId", p, id);
        if (!id.isEmpty() && old == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (old != null && ("1".equals(str(old, "AuditState")) || "1".equals(str(old, "WriteBack")))) {
            return Answer.fail("已审核或已红冲的订单不能修改");
        }
        JsonObject client = clientOrNew(p, clientName);
        JsonObject o = new JsonObject();
        o.addProperty("ContactId", p.contactId());
        String billNo = first(p, "BillNo", "BillID").trim();
        o.addProperty("SaleNo", old != null ? str(old, "SaleNo")
                : billNo.isEmpty() ? nextNo(p, "SaleOrder", "SaleNo", "DD") : billNo);
        o.addProperty("ClientId", str(client, "ClientId"));
        o.addProperty("ClientName", clientName);
        String date = or(first(p, "SaleDate", "Date", "SaleTime"), now());
        o.addProperty("SaleDate", date);
        o.addProperty("AccountId", p.str("AccountId"));
        o.addProperty("StrSaleDate", day(date));
        o.addProperty("SaleAmt", money(or(first(p, "SaleAmt", "Amount", "Amt"), "0")));
        // the order forms post the deposit as FetOrderAmt (one warehouse) or FetFAReceAmt (many)
        String deposit = money(or(first(p, "Deposit", "DepositAmt", "FetOrderAmt", "FetFAReceAmt"), "0"));
        o.addProperty("Deposit", deposit);
        o.addProperty("SurplusDeposit", deposit);
        o.addProperty("DiscountRate", or(p.str("DiscountRate"), "100"));
        o.addProperty("Remark", first(p, "SaleRemark", "Remark"));
        String user = first(p, "SaleUser", "SaleUserId");
        o.addProperty("SaleUser", user);
        o.addProperty("SaleUserName", userName(user));
        o.addProperty("WarehouseId", p.str("WarehouseId"));
        o.addProperty("WarehouseName", warehouseName(p.str("WarehouseId")));
        o.addProperty("BranchId", p.str("BranchId"));
        JsonObject branch = p.str("BranchId").isEmpty() ? null : store.find("Branch", p.str("BranchId"));
        o.addProperty("BranchName", branch == null ? "" : str(branch, "BranchName"));
        // SaveMode (one warehouse) / AuditFlag (many) "1": saved and audited at once
        o.addProperty("AuditState", "1".equals(first(p, "SaveMode", "AuditFlag")) ? "1" : "0");
        o.addProperty("WriteBack", "0");
        o.addProperty("BillState", "0");
        // BillType 0 retail / 1 wholesale; DiscountType 0 a rate / 1 an amount
        o.addProperty("BillType", "false".equals(p.str("IsRetailSale")) ? "1" : "0");
        o.addProperty("DiscountType", "false".equals(p.str("IsDiscountRate")) ? "1" : "0");
        o.addProperty("SaleType", "1");
        o.addProperty("UpdateDate", now());
        o.addProperty("CreateUserName", p.str("LoginUserName"));
        JsonArray details = new JsonArray();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("Id", java.util.UUID.randomUUID().toString());
            l.addProperty("NoReturnCount", or(str(l, "SaleCount"), "0"));
            fill(l, "SaleRemark", "ProductForm", "TaxRate", "TaxAmt");
            details.add(l);
        }
        o.add("SaleDetails", details);
        o.add("SaleList", new JsonArray());
        if (old != null) {
            store.update("SaleOrder", id, o);
            return Answer.ok(MSG_SAVED, new JsonPrimitive(id));
        }
        JsonObject saved = store.insert("SaleOrder", "SaleId", o);
        return Answer.ok(MSG_SAVED, new JsonPrimitive(str(saved, "SaleId")));
    }

    private Answer orderList(Params p) {
        String key = first(p, "SearchKey", "SearchKeyword").trim();
        String audit = p.str("AuditState");
        String type = p.str("BillType");
        List<JsonObject> rows = mine("SaleOrder", p, r -> (key.isEmpty() || str(r, "SaleNo").contains(key)
                || str(r, "ClientName").contains(key))
                && (audit.isEmpty() || audit.equals(str(r, "AuditState")))
                && (!"2".equals(type) || "2".equals(str(r, "SaleType"))));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "SaleDate")).reversed());
        for (JsonObject r : rows) {
            r.remove("SaleDetails");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /**
     * The order with what its detail reads besides the stored fields: ClientRank (the customer's),
     * IsOpenTaxRate, HasNoPaySale (a sale made from it waits for its mobile payment) and TurnList, the
     * sales made from it [{SaleNo, DeductDeposit, SaleDateSdf}].
     */
    private Answer orderById(Params p) {
        JsonObject r = own("SaleOrder", "SaleId", p, p.str("SaleId"));
        if (r == null) {
            // the web store's orders are opened by the same query
            JsonObject web = own("OnlineOrder", "SaleId", p, p.str("SaleId"));
            if (web == null) {
                return Answer.fail(MSG_NOT_FOUND);
            }
            web.remove("Logs");
            fill(web, "ClientRank");
            // each line with its product's picture
            for (JsonElement e : arr(web, "ProductList")) {
                JsonObject l = e.getAsJsonObject();
                JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
                l.addProperty("ProductImg", or(str(l, "ProductImg"), prod == null ? "" : str(prod, "ProductImg")));
            }
            return Answer.ok(web);
        }
        JsonObject client = own("Custom", "ClientId", p, str(r, "ClientId"));
        r.addProperty("ClientRank", client == null ? "" : str(client, "ClientRank"));
        r.addProperty("IsOpenTaxRate", or(str(r, "IsOpenTaxRate"), "0"));
        r.addProperty("HasNoPaySale", !mine("Sale", p, s -> str(r, "SaleId").equals(str(s, "SaleOrderId")) && unpaid(s)).isEmpty());
        JsonArray turns = new JsonArray();
        for (JsonElement e : arr(r, "SaleList")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("SaleDateSdf", str(t, "SaleDate"));
            turns.add(t);
        }
        r.add("TurnList", turns);
        defaults(r);
        // each line with the name it was sold under and its product's state: in use (ProductState 1) or removed (ProductIsDel 1)
        for (JsonElement e : arr(r, "SaleDetails")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject prod = own("Product", "ProductId", p, str(l, "ProductId"));
            l.addProperty("ProductNameOld", str(l, "ProductName"));
            l.addProperty("ProductIsDel", prod == null ? "1" : "0");
            l.addProperty("ProductState", prod == null ? "1" : or(str(prod, "ProductState"), "1"));
            l.addProperty("IsDecimal", or(str(l, "IsDecimal"), prod == null ? "1" : or(str(prod, "IsDecimal"), "1")));
            l.addProperty("SNManage", or(str(l, "SNManage"), prod == null ? "0" : or(str(prod, "SNManage"), "0")));
        }
        return Answer.ok(r);
    }

    /** Written off, or (an online order, with CloseReasonEditText) closed. */
    private Answer orderWriteBack(Params p) {
        String id = p.str("SaleId");
        JsonObject online = own("OnlineOrder", "SaleId", p, id);
        if (online != null) {
            JsonObject change = new JsonObject();
            change.addProperty("ShopOrderState", "7");
            change.addProperty("CloseReason", p.str("CloseReasonEditText"));
            change.add("Logs", log(online, 3, p, p.str("CloseReasonEditText")));
            store.update("OnlineOrder", id, change);
            return Answer.ok("操作成功", new JsonPrimitive(id));
        }
        JsonObject r = own("SaleOrder", "SaleId", p, id);
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(r, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        JsonObject change = new JsonObject();
        change.addProperty("WriteBack", "1");
        store.update("SaleOrder", id, change);
        return Answer.ok("操作成功", new JsonPrimitive(id));
    }

    private Answer orderAudit(Params p) {
        JsonObject r = own("SaleOrder", "SaleId", p, p.str("SaleId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(r, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        JsonObject change = new JsonObject();
        change.addProperty("AuditState", or(p.str("AuditState"), "1"));
        change.addProperty("UpdateDate", now());
        store.update("SaleOrder", str(r, "SaleId"), change);
        return Answer.ok("操作成功", new JsonPrimitive(str(r, "SaleId")));
    }

    /** The sales made from an order. */
    private Answer orderRelateSales(Params p) {
        String id = p.str("SaleId");
        JsonArray out = new JsonArray();
        for (JsonObject s : mine("Sale", p, r -> id.equals(str(r, "SaleOrderId")))) {
            s.remove("SaleDetails");
            out.add(s);
        }
        return Answer.ok(out);
    }

    /** A sale made from an order lowers the order lines' NoReturnCount and its deposit. */
    private void turnOrderIntoSale(Params p, String orderId, JsonArray saleLines, String saleId) {
        JsonObject o = own("SaleOrder", "SaleId", p, orderId);
        if (o == null) {
            return;
        }
        JsonArray ol = arr(o, "SaleDetails");
        for (JsonElement e : saleLines) {
            JsonObject l = e.getAsJsonObject();
            JsonObject line = lineOf(ol, first(l, "SaleOrderDetailId", "OrderDetailId"), str(l, "ProductId"));
            if (line != null) {
                line.addProperty("NoReturnCount",
                        count(Math.max(0, num(str(line, "NoReturnCount")) - num(str(l, "SaleCount")))));
            }
        }
        JsonObject sale = own("Sale", "SaleId", p, saleId);
        double deduct = sale == null ? 0 : num(str(sale, "DeductAmt"));
        JsonObject change = new JsonObject();
        change.add("SaleDetails", ol);
        // BillState: "1" partly turned into sales, "2" nothing left to turn
        boolean left = false;
        for (JsonElement e : ol) {
            left |= num(str(e.getAsJsonObject(), "NoReturnCount")) > 0;
        }
        change.addProperty("BillState", left ? "1" : "2");
        change.addProperty("SurplusDeposit", money("" + Math.max(0, num(str(o, "SurplusDeposit")) - deduct)));
        change.addProperty("UpdateDate", now());
        JsonArray sl = arr(o, "SaleList");
        JsonObject ref = new JsonObject();
        ref.addProperty("SaleId", saleId);
        ref.addProperty("SaleNo", sale == null ? "" : str(sale, "SaleNo"));
        ref.addProperty("DeductDeposit", money("" + deduct));
        ref.addProperty("SaleDate", sale == null ? now() : str(sale, "SaleDate"));
        sl.add(ref);
        change.add("SaleList", sl);
        store.update("SaleOrder", orderId, change);
    }

    // ---------------------------------------------------------------- online orders

    /**
     * One page of the web orders: QryType 1 those still to handle (states 1 to 3), 2 the handled
     * ones (4 to 7); Type, when given, one ShopOrderState; SearchKey the number or the client.
     */
    private Answer onlineList(Params p) {
        String key = first(p, "SearchKey", "SearchKeyword").trim();
        String state = p.str("Type");
        int tab = p.integer("QryType", 0);
        List<JsonObject> rows = mine("OnlineOrder", p, r -> (key.isEmpty() || str(r, "SaleNo").contains(key)
                || str(r, "ClientName").contains(key))
                && (state.isEmpty() || state.equals(str(r, "ShopOrderState")))
                && (tab != 1 || num(str(r, "ShopOrderState")) <= 3)
                && (tab != 2 || num(str(r, "ShopOrderState")) >= 4));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "SaleDate")).reversed());
        for (JsonObject r : rows) {
            // the online lists' rows show the order's goods as ProductNameStr
            if (!r.has("ProductNameStr")) {
                StringBuilder names = new StringBuilder();
                for (JsonElement e : arr(r, "ProductList")) {
                    names.append(names.length() > 0 ? "、" : "").append(str(e.getAsJsonObject(), "ProductName"));
                }
                r.addProperty("ProductNameStr", names.toString());
            }
            r.remove("Logs");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /**
     * Takes an order waiting for confirmation (ShopOrderState 2): the posted order (SaleDetail or
     * OrderEntity, with the warehouse, salesman and delivery fields the screen set) is stored and
     * the order waits to be sent (3).
     */
    private Answer onlineTake(Params p) {
        JsonElement posted = p.json().has("SaleDetail") ? p.json().get("SaleDetail") : p.json().get("OrderEntity");
        JsonObject order = posted != null && posted.isJsonObject() ? posted.getAsJsonObject()
                : posted != null && posted.isJsonPrimitive() ? JsonParser.parseString(posted.getAsString()).getAsJsonObject()
                : new JsonObject();
        JsonObject r = own("OnlineOrder", "SaleId", p, str(order, "SaleId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if (!"2".equals(str(r, "ShopOrderState"))) {
            return Answer.fail("订单状态已变化，请刷新");
        }
        JsonObject change = new JsonObject();
        for (String f : new String[] {"WarehouseId", "WarehouseName", "SaleUserId", "SaleUserName", "DeliveryPeople",
                "DeliveryPhone", "DeliveryAddress", "DeliveryDate", "LogisticCompany", "LogisticNo", "LogisticFee",
                "LogisticAccountName", "LogisticAccountId", "Remark", "ProductList"}) {
            if (order.has(f)) {
                change.add(f, order.get(f));
            }
        }
        change.addProperty("ShopOrderState", "3");
        change.add("Logs", log(r, 6, p, ""));
        store.update("OnlineOrder", str(r, "SaleId"), change);
        return Answer.ok("接单成功", new JsonPrimitive(str(r, "SaleId")));
    }

    /** New prices of an order not yet paid or taken: the lines' prices and the totals. */
    private Answer onlineChangePrice(Params p) {
        JsonObject r = own("OnlineOrder", "SaleId", p, p.str("SaleId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        int state = (int) num(str(r, "ShopOrderState"));
        if (state != 1 && state != 2) {
            return Answer.fail("当前订单状态不能改价");
        }
        JsonElement coll = p.json().get("ProductCollection");
        JsonArray prices = coll == null ? new JsonArray() : coll.isJsonArray() ? coll.getAsJsonArray()
                : JsonParser.parseString(coll.getAsString()).getAsJsonArray();
        JsonArray list = arr(r, "ProductList");
        for (JsonElement e : prices) {
            JsonObject np = e.getAsJsonObject();
            JsonObject line = lineOf(list, first(np, "Id", "DetailId"), str(np, "ProductId"));
            if (line != null) {
                for (String f : new String[] {"SalePrice", "SaleAmt", "Price", "Amt"}) {
                    if (np.has(f)) {
                        line.add(f, np.get(f));
                    }
                }
            }
        }
        // the goods amount is the changed lines' amounts (price x count); payable adds the other fee
        double amt = 0;
        for (JsonElement e : list) {
            amt += num(str(e.getAsJsonObject(), "SaleAmt"));
        }
        String fee = or(p.str("OtherAmt"), str(r, "OtherFee"));
        JsonObject change = new JsonObject();
        change.add("ProductList", list);
        change.addProperty("OtherFee", money(fee));
        change.addProperty("SaleAmt", money("" + amt));
        change.addProperty("FAReceAmt", money("" + (amt + num(fee))));
        change.add("Logs", log(r, 5, p, ""));
        store.update("OnlineOrder", str(r, "SaleId"), change);
        return Answer.ok("改价成功", new JsonPrimitive(str(r, "SaleId")));
    }

    private Answer onlineLog(Params p) {
        JsonObject r = own("OnlineOrder", "SaleId", p, p.str("SaleId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        return Answer.ok(arr(r, "Logs"));
    }

    /**
     * Handles the orders of BatchList (comma-joined SaleIds) by BatchType: 1 takes orders waiting
     * for confirmation (2 to 3), 2 sends taken orders (3 to 4), 3 takes and sends (2 to 4); orders
     * in another state are listed in the batch's ErrorList. The batch is kept under BatchOutId.
     */
    private Answer onlineBatch(Params p) {
        String batchId = p.str("BatchOutId");
        if (batchId.isEmpty()) {
            return Answer.fail("批量操作编号为空");
        }
        JsonArray errors = new JsonArray();
        int all = 0;
        for (String id : p.str("BatchList").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            all++;
            JsonObject r = own("OnlineOrder", "SaleId", p, id.trim());
            int type = p.integer("BatchType", 1);
            String from = type == 2 ? "3" : "2";
            if (r == null || !from.equals(str(r, "ShopOrderState"))) {
                JsonObject e = new JsonObject();
                e.addProperty("OrderNo", r == null ? id.trim() : str(r, "SaleNo"));
                e.addProperty("Reason", r == null ? MSG_NOT_FOUND : "2".equals(from) ? "订单不是待接单状态" : "订单不是待发货状态");
                errors.add(e);
                continue;
            }
            JsonObject change = new JsonObject();
            change.addProperty("ShopOrderState", type == 1 ? "3" : "4");
            if (type != 1) {
                // shipping (2, or 3 taken and shipped) takes the goods out of the order's (or user's default) warehouse
                for (JsonElement e : arr(r, "ProductList")) {
                    JsonObject l = e.getAsJsonObject();
                    moveStock(p, str(l, "ProductId"), or(str(r, "WarehouseId"), str(store.find("User", p.str("LoginUserId")),
                            "DefaultWarehouseId")), -num(str(l, "SaleCount")) * ratio(l));
                }
            }
            change.add("Logs", log(r, type == 1 ? 6 : type == 2 ? 8 : 12, p, ""));
            store.update("OnlineOrder", str(r, "SaleId"), change);
        }
        JsonObject batch = new JsonObject();
        batch.addProperty("ContactId", p.contactId());
        batch.addProperty("BatchOutId", batchId);
        batch.addProperty("Index", all);
        batch.addProperty("All", all);
        if (errors.size() > 0) {
            batch.add("ErrorList", errors);
        }
        store.insert("OnlineBatch", "Id", batch);
        return Answer.ok(new JsonPrimitive(batchId));
    }

    /**
     * Whether the user (SaleUserId or UserId) may use the warehouses: the many-warehouse forms post
     * WarehouseIds [{WarehouseId}] and read Data [{WarehouseId, Perm}], the one-warehouse forms post
     * WarehouseId and read Data true/false. From the stored user: the shop's administrator
     * (IsAdmin) may use every warehouse of the shop, another user those of its branch and its
     * default warehouse.
     */
    private Answer warehousePerm(Params p) {
        String userId = first(p, "SaleUserId", "UserId");
        JsonObject user = userId.isEmpty() ? null : store.findFirst("User", u -> userId.equalsIgnoreCase(str(u, "UserId"))
                && p.contactId().equals(str(u, "ContactId")));
        JsonElement ids = p.json().get("WarehouseIds");
        if (ids != null && ids.isJsonPrimitive()) {
            try {
                ids = JsonParser.parseString(ids.getAsString());
            } catch (RuntimeException notJson) {
                ids = null;
            }
        }
        if (ids == null || !ids.isJsonArray()) {
            return Answer.ok(new JsonPrimitive(mayUse(p, user, p.str("WarehouseId"))));
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : ids.getAsJsonArray()) {
            JsonObject o = new JsonObject();
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "WarehouseId") : e.getAsString();
            o.addProperty("WarehouseId", id);
            o.addProperty("Perm", mayUse(p, user, id));
            out.add(o);
        }
        return Answer.ok(out);
    }

    private boolean mayUse(Params p, JsonObject user, String warehouseId) {
        JsonObject w = own("Warehouse", "WarehouseId", p, warehouseId);
        return user != null && w != null && ("true".equalsIgnoreCase(str(user, "IsAdmin")) || "1".equals(str(user, "IsAdmin"))
                || str(w, "BranchId").equalsIgnoreCase(str(user, "BranchId"))
                || warehouseId.equalsIgnoreCase(str(user, "DefaultWarehouseId")));
    }

    /** Progress of a batch: Data {Index, All, ErrorList (only when some orders were refused)}. */
    private Answer onlineBatchState(Params p) {
        String batchId = p.str("BatchOutId");
        JsonObject b = store.findFirst("OnlineBatch", r -> batchId.equals(str(r, "BatchOutId"))
                && p.contactId().equals(str(r, "ContactId")));
        if (b == null) {
            return Answer.ok(new JsonObject());
        }
        b.remove("Id");
        b.remove("ContactId");
        b.remove("BatchOutId");
        return Answer.ok(b);
    }

    /**
     * The order's Logs with one entry more, in the fields the order log screen reads: BusiType
     * (3 closed by the shop, 5 price changed, 6 taken, 8 sent, 12 taken and sent), HandleDate,
     * CreateUserName (who did it), BusiUserName (the order's handler), ClientName, BusiNo and
     * BusiId (the bill made, none here), CloseReason.
     */
    private JsonArray log(JsonObject order, int busiType, Params p, String closeReason) {
        JsonArray logs = arr(order, "Logs");
        JsonObject l = new JsonObject();
        l.addProperty("BusiType", busiType);
        l.addProperty("HandleDate", now());
        l.addProperty("CreateUserName", or(userName(p.str("LoginUserId")), p.str("LoginUserName")));
        l.addProperty("BusiUserName", str(order, "SaleUserName"));
        l.addProperty("ClientName", str(order, "ClientName"));
        l.addProperty("BusiNo", "");
        l.addProperty("BusiId", "");
        l.addProperty("CloseReason", closeReason);
        logs.add(l);
        return logs;
    }

    // ---------------------------------------------------------------- helpers

    private List<JsonObject> mine(String entity, Params p, Predicate<JsonObject> filter) {
        String shop = p.contactId();
        return store.filter(entity, r -> shop.equals(str(r, "ContactId")) && filter.test(r));
    }

    private JsonObject own(String entity, String idField, Params p, String id) {
        return StartActions.own(store, entity, idField, p, id);
    }

    private JsonObject client(Params p, String name) {
        List<JsonObject> c = mine("Custom", p, r -> name.equals(str(r, "ClientName")));
        return c.isEmpty() ? null : c.get(0);
    }

    private JsonObject clientOrNew(Params p, String name) {
        JsonObject c = client(p, name);
        if (c != null) {
            return c;
        }
        JsonObject n = new JsonObject();
        n.addProperty("ContactId", p.contactId());
        n.addProperty("ClientName", name);
        n.addProperty("ClientCode", "");
        n.addProperty("IsStop", "0");
        n.addProperty("CreateDate", now());
        return store.insert("Custom", "ClientId", n);
    }

    private String warehouseName(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        JsonObject w = store.find("Warehouse", id);
        if (w == null) {
            w = store.findFirst("Warehouse", r -> id.equalsIgnoreCase(str(r, "WarehouseId")));
        }
        return w == null ? "" : str(w, "WarehouseName");
    }

    private String userName(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        JsonObject u = store.findFirst("User", r -> id.equalsIgnoreCase(str(r, "UserId")));
        return u == null ? "" : or(str(u, "UserName"), str(u, "UserLoginName"));
    }

    /** The product's stock in the warehouse (its total CurStoreCount when no warehouse is named). */
    private String stockAt(JsonObject prod, String warehouseId) {
        return warehouseId.isEmpty() ? or(str(prod, "CurStoreCount"), "0")
                : count(WarehouseStock.count(store, str(prod, "ProductId"), warehouseId).doubleValue());
    }

    /** Adds delta (main units) to the product's stock in the warehouse. */
    private void moveStock(Params p, String productId, String warehouseId, double delta) {
        if (productId.isEmpty() || delta == 0) {
            return;
        }
        JsonObject prod = own("Product", "ProductId", p, productId);
        if (prod == null) {
            return;
        }
        WarehouseStock.move(store, str(prod, "ProductId"), warehouseId, BigDecimal.valueOf(delta));
    }

    private String nextNo(Params p, String entity, String field, String prefix) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int n = mine(entity, p, r -> str(r, field).startsWith(prefix + day)).size() + 1;
        return prefix + day + String.format(Locale.US, "%04d", n);
    }

    /** Fields the sale detail reads with getString/getInt, so they must be present. */
    private static void defaults(JsonObject s) {
        fill(s, "ClientRank", "LogisticAccountName", "LogisticCompany", "LogisticNo", "TradeNo", "TradeTime",
                "BranchName", "OnlineOrderId", "CreateUserId", "SaleUser");
        for (String f : new String[] {"Freight", "IsLocked", "IsOpenTaxRate", "DiscountType", "IsRealTimeIO", "IsPrint",
                "ClientIsStop", "BillType", "PayOrderStatus", "AccountType", "DeductAmt", "OtherAmt", "TaxAmt"}) {
            if (!s.has(f) || s.get(f).isJsonNull() || str(s, f).isEmpty()) {
                s.addProperty(f, "0");
            }
        }
    }

    private static JsonArray lines(Params p, String... names) {
        for (String n : names) {
            JsonElement e = p.json().get(n);
            if (e == null || e.isJsonNull()) {
                continue;
            }
            if (e.isJsonArray()) {
                return e.getAsJsonArray();
            }
            if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) {
                JsonElement parsed = JsonParser.parseString(e.getAsString());
                if (parsed.isJsonArray()) {
                    return parsed.getAsJsonArray();
                }
            }
        }
        return new JsonArray();
    }

    private static JsonObject lineOf(JsonArray lines, String id, String productId) {
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            if (!id.isEmpty() && id.equalsIgnoreCase(str(l, "Id"))) {
                return l;
            }
        }
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            if (!productId.isEmpty() && productId.equalsIgnoreCase(str(l, "ProductId"))) {
                return l;
            }
        }
        return null;
    }

    private static JsonArray arr(JsonObject o, String f) {
        JsonElement e = o.get(f);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static double ratio(JsonObject line) {
        double r = num(str(line, "UnitRatio"));
        return r <= 0 ? 1 : r;
    }

    private static String first(Params p, String... names) {
        for (String n : names) {
            String v = p.str(n);
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    private static String first(JsonObject o, String... names) {
        for (String n : names) {
            String v = str(o, n);
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    private static void fill(JsonObject o, String... fields) {
        for (String f : fields) {
            if (!o.has(f) || o.get(f).isJsonNull()) {
                o.addProperty(f, "");
            }
        }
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

    private static String money(String s) {
        return BigDecimal.valueOf(num(s)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String count(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static String day(String dateTime) {
        return dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime;
    }
}
