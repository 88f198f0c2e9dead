// Stand-in for the shop back-end server (not available): the actions of the money screens —
// receipts and payments, income and expense, account transfers, the running account, clearance
// and the beginning balances.
package stubs.backend;

import static stubs.backend.StartActions.now;
import static stubs.backend.StartActions.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
 * Money, each record kept per shop (ContactId, from the common login fields):
 * <ul>
 * <li>"IncomeProject" {ProjectId, ProjectName, ProjectType "1" income / "2" expense, StrProjectType,
 * ProjectRemark, IsSys, StrIsSys, IsRef}: income and expense items.</li>
 * <li>"Capital" {Id, CapitalNo, ProjectId, ProjectName, ProjectType, ProjectTypeName, CapitalAmt,
 * CapitalRemark, AccountId, AccountName, BranchId, OperatorId, OperatorName, BusiDate, BusiTime,
 * WriteBack "0"/"1", RemarkImage, CreateUserId, CreateUserName, CreateDate}: income and expense
 * records. Saving one moves its amount into (income) or out of (expense) the account's TotalAmt;
 * writing it back moves it back.</li>
 * <li>"AccountTran" {Id, OutAccountId, OutAccountName, InAccountId, InAccountName, TranAmt,
 * FeeType "1" paid by the sending / "2" by the receiving account, FeeAmt, TranRemark, OutDate,
 * InDate, TranUserName, WriteBack, ...}: transfers between accounts, moving TotalAmt.</li>
 * <li>"ReceivePay" {BusiId, Type "1" receipt / "2" payment, CSId, CSName, BillNO, BusiDate,
 * ShouldAmt, Payment, FavAmt, ClearedAmount, AccountId, AccountName, BranchId, BusiUserId,
 * Remark, BillDetail, WriteBack}: receipts from customers and payments to suppliers.</li>
 * </ul>
 * Kept by other parts and only moved here: "Account" (base data: TotalAmt, starting at InitAmt),
 * "Custom" / "Supplier" (contacts: the opening debt InitReceAmt / InitPayAmt and, when the record
 * keeps it, the current debt receivables / payables). "Product" (base data), "Sale" / "SaleReturn"
 * and "Buy" / "BuyReturn" (what they leave unpaid adds to the debt), "User" and "Warehouse" are only
 * read. The running account is built from Capital, AccountTran and ReceivePay.
 * Shared with other parts: ACT_querySystemAllDefault gets DefaulstAccountList added to the answer
 * of the handler registered before this group; the bill number and the set-of-books state are
 * registered only when no other group has done so.
 */
public class MoneyActions implements BackendServer.ActionGroup {

    // income and expense items
    public static final String ACT_PROJECT_LIST = "FinanacialManagementBusiness.ACT_Project_QueryProject";
    public static final String ACT_PROJECT_BY_ID = "FinanacialManagementBusiness.ACT_Project_QueryProjectById";
    public static final String ACT_PROJECT_SAVE = "FinanacialManagementBusiness.ACT_Project_SaveProject";
    public static final String ACT_PROJECT_REMOVE = "FinanacialManagementBusiness.ACT_Project_RemoveProject";
    // income and expense records
    public static final String ACT_CAPITAL_SAVE = "tenementBusiness.SaveIncomeAndPay";
    public static final String ACT_CAPITAL_LIST = "FinanacialManagementBusiness.ACT_QueryIncomeAndPay";
    public static final String ACT_CAPITAL_BY_ID = "tenementBusiness.IncomeAndPay_QueryInComeAndPayById";
    public static final String ACT_CAPITAL_WRITE_BACK = "tenementBusiness.ACT_IncomeAndPay_WriteBack";
    public static final String ACT_CAPITAL_REMOVE = "FinanacialManagementBusiness.ACT_RemoveIncomeAndPay";
    public static final String ACT_CAPITAL_DETAIL = "FinanacialManagementBusiness.ACT_Capital_CapitalDetail";
    public static final String ACT_HAS_WAREHOUSE_PERM = "FinanacialManagementBusiness.ACT_Capital_GetHasWarehousePerm";
    public static final String ACT_RUNNING_ACCOUNT = "tenementBusiness.runningAccount";
    // transfers
    public static final String ACT_TRAN_SAVE = "LoadBusiness.SaveAccountTran";
    public static final String ACT_TRAN_LIST = "LoadBusiness.QueryAccountTranList";
    public static final String ACT_TRAN_BY_ID = "LoadBusiness.QueryAccountTran";
    public static final String ACT_TRAN_REMOVE = "LoadBusiness.RemoveAccountTran";
    // receipts and payments
    public static final String ACT_RP_SAVE = "tenementBusiness.SaveReceivePayables";
    public static final String ACT_RP_BALANCES = "tenementBusiness.QueryReceivePayables";
    public static final String ACT_RP_DETAIL = "tenementBusiness.detailReceivePay";
    public static final String ACT_RP_REMOVE = "tenementBusiness.removeReceivePay";
    public static final String ACT_RP_SHOULD_AMT = "tenementBusiness.queryReceivePayReceiveAmt";
    public static final String ACT_RP_ADDED = "SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd";
    public static final String ACT_RP_OVERDUE_DATE = "SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate";
    // clearance
    public static final String ACT_CLEARANCE_LIST = "ClearanceBusiness.ACT_Clearance_QueryClearanceList";
    public static final String ACT_CLEARANCE_BILLS = "ClearanceBusiness.ACT_Clearance_QueryReceivePayList";
    public static final String ACT_CLEARANCE_REMOVE = "ClearanceBusiness.ACT_Clearance_RemoveClearance";
    // beginning balances
    public static final String ACT_INIT_ACCOUNTS = "BankAccountBusiness.ACT_Account_QueryInitAccountList";
    public static final String ACT_INIT_CUSTOMS = "CustomBusiness.ACT_QueryInitCustom";
    public static final String ACT_INIT_SUPPLIERS = "SupplierBusiness.ACT_QueryInitSupplier";
    public static final String ACT_INIT_PRODUCTS = "ACT_QueryInitMerchandiseList";
    // shared by many bill screens; registered here only when no other part has done so
    public static final String ACT_BILL_NO = "tenementBusiness.QueryBillNoByType";
    public static final String ACT_SOB_STATE = "SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState";
    public static final String ACT_SYSTEM_DEFAULTS = "ACT_querySystemAllDefault";

    public static final String MSG_SAVED = "保存成功";
    public static final String MSG_REMOVED = "删除成功";
    public static final String MSG_NOT_FOUND = "记录不存在或已删除";
    public static final String MSG_PROJECT_NAME_EMPTY = "账目类型不能为空";
    public static final String MSG_PROJECT_NAME_USED = "该账目类型已存在";
    public static final String MSG_PROJECT_USED = "删除收支项目信息失败:该账目类型已被使用，不能删除";
    public static final String MSG_PROJECT_SYS = "系统内置账目类型不能删除!";
    public static final String MSG_AMOUNT = "金额必须为大于0的数字";
    public static final String MSG_NO_ACCOUNT = "账户不存在";
    public static final String MSG_NO_PROJECT = "账目类型不存在";
    public static final String MSG_SAME_ACCOUNT = "转出账户和转入账户不能为同一账户！";
    public static final String MSG_NO_CONTACT = "往来单位不存在";
    public static final String MSG_WRITTEN_BACK = "单据已冲红";
    public static final String MSG_WRITE_BACK_OK = "冲红成功";
    public static final String MSG_INIT_CHANGED = "期初欠款已修改，将移除其核销单据，请重新保存";

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_PROJECT_LIST, this::projectList);
        server.on(ACT_PROJECT_BY_ID, p -> byId("IncomeProject", p, p.str("ProjectId")));
        server.on(ACT_PROJECT_SAVE, this::projectSave);
        server.on(ACT_PROJECT_REMOVE, this::projectRemove);

        server.on(ACT_CAPITAL_SAVE, this::capitalSave);
        server.on(ACT_CAPITAL_LIST, this::capitalList);
        server.on(ACT_CAPITAL_BY_ID, p -> byId("Capital", p, p.str("BillId")));
        server.on(ACT_CAPITAL_WRITE_BACK, this::capitalWriteBack);
        server.on(ACT_CAPITAL_REMOVE, this::capitalRemove);
        server.on(ACT_CAPITAL_DETAIL, this::capitalDetail);
        server.on(ACT_HAS_WAREHOUSE_PERM, this::hasWarehousePerm);
        server.on(ACT_RUNNING_ACCOUNT, this::runningAccount);

        server.on(ACT_TRAN_SAVE, this::tranSave);
        server.on(ACT_TRAN_LIST, this::tranList);
        server.on(ACT_TRAN_BY_ID, p -> byId("AccountTran", p, p.str("TranId")));
        server.on(ACT_TRAN_REMOVE, this::tranRemove);

        server.on(ACT_RP_SAVE, this::receivePaySave);
        server.on(ACT_RP_BALANCES, this::balances);
        server.on(ACT_RP_DETAIL, this::receivePayDetail);
        server.on(ACT_RP_REMOVE, this::receivePayRemove);
        server.on(ACT_RP_SHOULD_AMT, this::shouldAmt);
        server.on(ACT_RP_ADDED, this::receivePayAdded);
        server.on(ACT_RP_OVERDUE_DATE, p -> {
            JsonObject c = contact(p, false, p.str("ContactId").isEmpty() ? p.str("CSId") : p.str("ContactId"));
            String due = c == null ? "" : dueDate(c);
            JsonObject d = new JsonObject();
            d.addProperty("accountperioddate", due.isEmpty() ? today() : due);
            return Answer.ok(d);
        });

        server.on(ACT_CLEARANCE_LIST, this::clearanceList);
        server.on(ACT_CLEARANCE_BILLS, this::clearanceBills);
        server.on(ACT_CLEARANCE_REMOVE, this::receivePayRemove);

        server.on(ACT_INIT_ACCOUNTS, this::initAccounts);
        server.on(ACT_INIT_CUSTOMS, p -> initContacts(p, false));
        server.on(ACT_INIT_SUPPLIERS, p -> initContacts(p, true));
        server.on(ACT_INIT_PRODUCTS, this::initProducts);

        onceOnly(server, ACT_BILL_NO, this::billNo);
        BackendServer.Action before = server.action(ACT_SYSTEM_DEFAULTS);
        server.on(ACT_SYSTEM_DEFAULTS, p -> systemDefaults(before, p));
    }

    /** The first of the named parameters that the call carries. */
    private static String any(Params p, String... names) {
        for (String n : names) {
            if (p.has(n)) {
                return p.str(n);
            }
        }
        return "";
    }

    private static void onceOnly(BackendServer server, String name, BackendServer.Action action) {
        if (server.action(name) == null) {
            server.on(name, action);
        }
    }

    // ------------------------------------------------------------------ income and expense items

    private Answer projectList(Params p) {
        String type = any(p, "ProjectType", "Param1");
        List<JsonObject> rows = mine("IncomeProject", p, r -> type.isEmpty() || type.equals(str(r, "ProjectType")));
        for (JsonObject r : rows) {
            r.addProperty("IsRef", used(p, str(r, "ProjectId")) ? "1" : "0");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private boolean used(Params p, String projectId) {
        return !mine("Capital", p, r -> projectId.equals(str(r, "ProjectId"))).isEmpty();
    }

    private Answer projectSave(Params p) {
        String name = p.str("ProjectName").trim();
        if (name.isEmpty()) {
            return Answer.fail(MSG_PROJECT_NAME_EMPTY);
        }
        String id = p.str("ProjectId");
        String type = "2".equals(p.str("Isin")) ? "2" : "1";
        JsonObject old = id.isEmpty() ? null : own("IncomeProject", p, id);
        if (!id.isEmpty() && old == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String finalType = old == null ? type : str(old, "ProjectType");
        if (!mine("IncomeProject", p, r -> name.equals(str(r, "ProjectName")) && finalType.equals(str(r, "ProjectType"))
                && !str(r, "ProjectId").equals(id)).isEmpty()) {
            return Answer.fail(MSG_PROJECT_NAME_USED);
        }
        JsonObject f = new JsonObject();
        f.addProperty("ProjectName", name);
        f.addProperty("ProjectRemark", p.str("Remark"));
        f.addProperty("ProjectType", finalType);
        f.addProperty("StrProjectType", "1".equals(finalType) ? "收入" : "支出");
        if (old == null) {
            f.addProperty("IsSys", "0");
            f.addProperty("StrIsSys", "否");
        }
        JsonObject saved = save("IncomeProject", "ProjectId", p, id, f);
        return Answer.ok(MSG_SAVED, saved);
    }

    private Answer projectRemove(Params p) {
        JsonObject r = own("IncomeProject", p, p.str("ProjectId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(r, "IsSys"))) {
            return Answer.fail(MSG_PROJECT_SYS);
        }
        if (used(p, str(r, "ProjectId"))) {
            return Answer.fail(MSG_PROJECT_USED);
        }
        store.delete("IncomeProject", str(r, "ProjectId"));
        return Answer.ok(MSG_REMOVED, new JsonObject());
    }

    // ------------------------------------------------------------------ income and expense records

    private Answer capitalSave(Params p) {
        BigDecimal amt = amount(p.str("Amt"));
        if (amt == null || amt.signum() <= 0) {
            return Answer.fail(MSG_AMOUNT);
        }
        JsonObject project = own("IncomeProject", p, p.str("ProjectId"));
        if (project == null) {
            return Answer.fail(MSG_NO_PROJECT);
        }
        JsonObject account = own("Account", p, p.str("AccountId"));
        if (account == null) {
            return Answer.fail(MSG_NO_ACCOUNT);
        }
        String type = str(project, "ProjectType");
        JsonObject c = new JsonObject();
        String no = p.str("CapitalNo").trim();
        c.addProperty("CapitalNo", no.isEmpty() ? nextBillNo(p, "11") : no);
        c.addProperty("ProjectId", str(project, "ProjectId"));
        c.addProperty("ProjectName", str(project, "ProjectName"));
        c.addProperty("ProjectType", type);
        c.addProperty("ProjectTypeName", "1".equals(type) ? "收入" : "支出");
        c.addProperty("CapitalAmt", money(amt));
        c.addProperty("CapitalRemark", p.str("Remark"));
        c.addProperty("Remark", p.str("Remark"));
        c.addProperty("AccountId", str(account, "AccountId"));
        c.addProperty("AccountName", str(account, "AccountName"));
        c.addProperty("BranchId", p.str("BranchId").isEmpty() ? str(account, "BranchId") : p.str("BranchId"));
        String operator = p.str("OperateUserId").isEmpty() ? p.str("LoginUserId") : p.str("OperateUserId");
        c.addProperty("OperatorId", operator);
        c.addProperty("BusiUserId", operator);
        String operatorName = userName(operator, p);
        c.addProperty("OperatorName", operatorName);
        c.addProperty("OperatorUserName", operatorName);
        String date = p.str("BusiDate").trim().isEmpty() ? today() : p.str("BusiDate").trim();
        c.addProperty("BusiDate", date);
        c.addProperty("BusiTime", date);
        c.addProperty("WriteBack", "0");
        c.addProperty("RemarkImage", p.str("ImageUrl"));
        c.addProperty("CreateUserName", p.str("LoginUserName"));
        JsonObject saved = save("Capital", "Id", p, "", c);
        moveMoney(str(account, "AccountId"), "1".equals(type) ? amt : amt.negate());
        return Answer.ok(MSG_SAVED, saved);
    }

    private Answer capitalList(Params p) {
        String type = any(p, "QueryType", "Param10");
        String writeBack = p.str("IsWriteBack");
        String remark = p.str("Remark").trim();
        String project = p.str("TypeName");
        String account = p.str("AccountName");
        String branch = p.str("BranchId");
        String operator = p.str("Operator");
        String creator = p.str("CreateUser");
        List<JsonObject> rows = mine("Capital", p, r -> (type.isEmpty() || type.equals(str(r, "ProjectType")))
                && (writeBack.isEmpty() || "0".equals(writeBack) && "0".equals(str(r, "WriteBack"))
                    || "1".equals(writeBack) && "1".equals(str(r, "WriteBack")) || !"0".equals(writeBack) && !"1".equals(writeBack))
                && contains(r, remark, "CapitalRemark")
                && (project.isEmpty() || project.equals(str(r, "ProjectId")) || project.equals(str(r, "ProjectName")))
                && (account.isEmpty() || account.equals(str(r, "AccountId")) || account.equals(str(r, "AccountName")))
                && (branch.isEmpty() || branch.equals(str(r, "BranchId")))
                && (operator.isEmpty() || operator.equals(str(r, "OperatorId")))
                && (creator.isEmpty() || creator.equals(str(r, "CreateUserId")))
                && inDates(str(r, "BusiDate"), p.str("StartDate"), p.str("EndDate"))
                && inDates(str(r, "CreateDate"), p.str("StartCreateDate"), p.str("EndCreateDate")));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "BusiDate")).thenComparing(r -> str(r, "CreateDate")).reversed());
        // every row carries the total of the whole query (the list shows the first row's)
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject r : rows) {
            total = total.add(amountOrZero(str(r, "CapitalAmt")));
        }
        for (JsonObject r : rows) {
            r.addProperty("TotalAmt", money(total));
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private Answer capitalWriteBack(Params p) {
        JsonObject c = own("Capital", p, p.str("BillId"));
        if (c == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(c, "WriteBack"))) {
            return Answer.fail(MSG_WRITTEN_BACK);
        }
        JsonObject f = new JsonObject();
        f.addProperty("WriteBack", "1");
        store.update("Capital", str(c, "Id"), f);
        BigDecimal amt = amount(str(c, "CapitalAmt"));
        moveMoney(str(c, "AccountId"), "1".equals(str(c, "ProjectType")) ? amt.negate() : amt);
        return Answer.ok(MSG_WRITE_BACK_OK, new JsonObject());
    }

    private Answer capitalRemove(Params p) {
        String id = p.has("BillId") ? p.str("BillId") : p.str("Id");
        JsonObject c = own("Capital", p, id);
        if (c == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("0".equals(str(c, "WriteBack"))) {
            BigDecimal amt = amount(str(c, "CapitalAmt"));
            moveMoney(str(c, "AccountId"), "1".equals(str(c, "ProjectType")) ? amt.negate() : amt);
        }
        store.delete("Capital", id);
        return Answer.ok(MSG_REMOVED, new JsonObject());
    }

    /** One running-account entry, whatever record it comes from. */
    private Answer capitalDetail(Params p) {
        String id = p.str("BusiId");
        for (JsonObject row : running(p)) {
            if (id.equals(str(row, "BusiId"))) {
                // the detail screen reads the amount as BusiMoney and the user as CreateUserName
                row.addProperty("BusiMoney", "1".equals(str(row, "ItemType")) ? str(row, "InAmt") : str(row, "OutAmt"));
                row.addProperty("CreateUserName", str(row, "BusiUserName"));
                return Answer.ok(row);
            }
        }
        return Answer.fail(MSG_NOT_FOUND);
    }

    /**
     * Whether the logged-in user may open the bill (BusiType 1 purchase, 2 purchase return, 3 sale,
     * 4 sale return), from the stored user: an administrator any, another user those of the
     * warehouses of its branch. The answer repeats BusiType, BusiId, BusiNo and WriteBack.
     */
    private Answer hasWarehousePerm(Params p) {
        int type = p.integer("BusiType", 0);
        JsonObject bill = type < 1 || type > 4 ? null
                : own(new String[] {"Buy", "BuyReturn", "Sale", "SaleReturn"}[type - 1], p, p.str("BusiId"));
        JsonObject user = own("User", p, p.str("LoginUserId"));
        if (bill == null || user == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonObject w = store.find("Warehouse", first(bill, "WarehouseId", "WareHouseId"));
        JsonObject d = new JsonObject();
        for (String f : new String[] {"BusiType", "BusiId", "BusiNo", "WriteBack"}) {
            d.addProperty(f, p.str(f));
        }
        d.addProperty("HasWarehousePerm", "true".equals(str(user, "IsAdmin"))
                || (w != null && str(w, "BranchId").equals(str(user, "BranchId"))));
        return Answer.ok(d);
    }

    // ------------------------------------------------------------------ running account

    /**
     * Every money movement of the shop, newest first: income (16) and expense (17) records, the
     * outgoing (19) and incoming (18) halves of transfers, receipts (14) and payments (15), and the
     * bills paid from or into an account: purchases (1), their returns (2), sales (3) and theirs (4).
     */
    private List<JsonObject> running(Params p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : mine("Capital", p, r -> true)) {
            boolean in = "1".equals(str(c, "ProjectType"));
            out.add(entry(in ? "16" : "17", str(c, "Id"), str(c, "CapitalNo"), str(c, "ProjectName"), str(c, "BusiDate"),
                    str(c, "CreateDate"), in, str(c, "CapitalAmt"), str(c, "AccountId"), str(c, "AccountName"), "",
                    str(c, "WriteBack"), str(c, "ProjectId"), str(c, "ProjectName"), str(c, "BusiUserId"),
                    str(c, "OperatorName"), str(c, "BranchId")));
        }
        for (JsonObject t : mine("AccountTran", p, r -> true)) {
            BigDecimal amt = amount(str(t, "TranAmt"));
            BigDecimal fee = amount(str(t, "FeeAmt"));
            boolean feeOut = "1".equals(str(t, "FeeType"));
            out.add(entry("19", str(t, "Id"), "", "转账转出", str(t, "OutDate"), str(t, "CreateDate"), false,
                    money(feeOut ? amt.add(fee) : amt), str(t, "OutAccountId"), str(t, "OutAccountName"), "",
                    str(t, "WriteBack"), "", "转账转出", str(t, "BusiUserId"), str(t, "TranUserName"), str(t, "BranchId")));
            out.add(entry("18", str(t, "Id"), "", "转账转入", str(t, "InDate"), str(t, "CreateDate"), true,
                    money(feeOut ? amt : amt.subtract(fee)), str(t, "InAccountId"), str(t, "InAccountName"), "",
                    str(t, "WriteBack"), "", "转账转入", str(t, "BusiUserId"), str(t, "TranUserName"), str(t, "BranchId")));
        }
        for (JsonObject r : mine("ReceivePay", p, x -> true)) {
            boolean in = "1".equals(str(r, "Type"));
            out.add(entry(in ? "14" : "15", str(r, "BusiId"), str(r, "BillNO"), in ? "收款单" : "付款单", str(r, "BusiDate"),
                    str(r, "CreateDate"), in, str(r, "Payment"), str(r, "AccountId"), str(r, "AccountName"), str(r, "CSName"),
                    str(r, "WriteBack"), "", in ? "收款" : "付款", str(r, "BusiUserId"), str(r, "BusiUser"), str(r, "BranchId")));
        }
        // type, entity, id, number, name, date, amount paid, contact, user; purchases and sale returns pay out
        String[][] bills = {{"1", "Buy", "BuyId", "BuyNo", "进货单", "BuyDate", "RealPayAmt", "SupplierName", "BuyUser"},
                {"2", "BuyReturn", "ReturnId", "ReturnNo", "进货退货单", "ReturnDate", "RealReceAmt", "SupplierName", "BuyUser"},
                {"3", "Sale", "SaleId", "SaleNo", "销售单", "SaleDate", "ReceAmt", "ClientName", "SaleUser"},
                {"4", "SaleReturn", "ReturnId", "ReturnNo", "销售退货单", "ReturnDate", "RealPayAmt", "ClientName", "SaleUserId"}};
        for (String[] k : bills) {
            for (JsonObject b : mine(k[1], p, r -> amountOrZero(str(r, k[6])).signum() != 0 && !str(r, "AccountId").isEmpty())) {
                JsonObject a = store.find("Account", str(b, "AccountId"));
                out.add(entry(k[0], str(b, k[2]), str(b, k[3]), k[4], day(str(b, k[5])), str(b, "CreateDate"),
                        "2".equals(k[0]) || "3".equals(k[0]), money(amountOrZero(str(b, k[6]))), str(b, "AccountId"),
                        a == null ? "" : str(a, "AccountName"), str(b, k[7]), str(b, "WriteBack"), "", k[4], str(b, k[8]),
                        userName(str(b, k[8]), p), str(b, "BranchId")));
            }
        }
        out.sort(Comparator.comparing((JsonObject r) -> str(r, "BusiDate")).thenComparing(r -> str(r, "CreateTime")).reversed());
        return out;
    }

    private JsonObject entry(String busiType, String busiId, String busiNo, String busiName, String busiDate, String created,
            boolean in, String amt, String accountId, String accountName, String csName, String writeBack,
            String projectId, String projectName, String userId, String userName, String branchId) {
        JsonObject e = new JsonObject();
        e.addProperty("BusiType", busiType);
        e.addProperty("BusiId", busiId);
        e.addProperty("BusiNo", busiNo);
        e.addProperty("BusiName", busiName);
        e.addProperty("BusiDate", busiDate);
        e.addProperty("BusiTime", busiDate);
        e.addProperty("CreateTime", created);
        e.addProperty("CreateDate", created);
        e.addProperty("InAmt", in ? amt : "0");
        e.addProperty("OutAmt", in ? "0" : amt);
        e.addProperty("ItemType", in ? "1" : "2");
        e.addProperty("AccountId", accountId);
        e.addProperty("AccountName", accountName);
        e.addProperty("CSName", csName);
        e.addProperty("WriteBack", writeBack);
        e.addProperty("ProjectType", in ? "1" : "2");
        e.addProperty("ProjectId", projectId);
        e.addProperty("ProjectTypeName", projectName);
        e.addProperty("BusiUserId", userId);
        e.addProperty("BusiUserName", userName);
        e.addProperty("BranchId", branchId);
        JsonObject b = store.find("Branch", branchId);
        e.addProperty("BranchName", b == null ? "" : str(b, "BranchName"));
        return e;
    }

    private Answer runningAccount(Params p) {
        String side = any(p, "AccountType", "Param3");
        String writeBack = p.str("WriteBack");
        String key = p.str("SearchKey").trim();
        String branch = p.str("BranchId").isEmpty() ? p.str("LoginBranchId") : p.str("BranchId");
        String account = p.str("AccountId");
        String user = p.str("UserId");
        String project = p.str("CallId");
        List<JsonObject> rows = new ArrayList<>();
        BigDecimal totalIn = BigDecimal.ZERO;
        BigDecimal totalOut = BigDecimal.ZERO;
        for (JsonObject e : running(p)) {
            boolean in = "1".equals(str(e, "ItemType"));
            if (("1".equals(side) && !in) || ("2".equals(side) && in)
                    || (!writeBack.isEmpty() && !writeBack.equals(str(e, "WriteBack")))
                    || !contains(e, key, "BusiNo", "BusiName", "CSName", "AccountName")
                    || (!branch.isEmpty() && !branch.equals(str(e, "BranchId")))
                    || (!account.isEmpty() && !account.equals(str(e, "AccountId")))
                    || (!user.isEmpty() && !user.equals(str(e, "BusiUserId")))
                    || (!project.isEmpty() && !project.equals(str(e, "ProjectId")))
                    || !inDates(str(e, "BusiDate"), p.str("StartDate"), p.str("EndDate"))) {
                continue;
            }
            rows.add(e);
            if (!"1".equals(str(e, "WriteBack"))) {
                totalIn = totalIn.add(amount(str(e, "InAmt")));
                totalOut = totalOut.add(amount(str(e, "OutAmt")));
            }
        }
        Store.Page page = Store.page(rows, p.pageIndex(), p.pageSize());
        JsonObject d = new JsonObject();
        d.addProperty("TotalInAmt", money(totalIn));
        d.addProperty("TotalOutAmt", money(totalOut));
        d.add("List", page.rows);
        return Answer.ok(d);
    }

    // ------------------------------------------------------------------ transfers

    private Answer tranSave(Params p) {
        BigDecimal amt = amount(p.str("TranAmt"));
        if (amt == null || amt.signum() <= 0) {
            return Answer.fail(MSG_AMOUNT);
        }
        BigDecimal fee = amount(p.str("FeeAmt"));
        if (fee == null || fee.signum() < 0) {
            fee = BigDecimal.ZERO;
        }
        JsonObject out = own("Account", p, p.str("OutAccountId"));
        JsonObject in = own("Account", p, p.str("InAccountId"));
        if (out == null || in == null) {
            return Answer.fail(MSG_NO_ACCOUNT);
        }
        if (str(out, "AccountId").equals(str(in, "AccountId"))) {
            return Answer.fail(MSG_SAME_ACCOUNT);
        }
        String feeType = "2".equals(p.str("FeeType")) ? "2" : "1";
        JsonObject t = new JsonObject();
        t.addProperty("OutAccountId", str(out, "AccountId"));
        t.addProperty("OutAccountName", str(out, "AccountName"));
        t.addProperty("InAccountId", str(in, "AccountId"));
        t.addProperty("InAccountName", str(in, "AccountName"));
        t.addProperty("OutBranchName", branchName(str(out, "BranchId")));
        t.addProperty("InBranchName", branchName(str(in, "BranchId")));
        t.addProperty("OutAccountBranchName", branchName(str(out, "BranchId")));
        t.addProperty("InAccountBranchName", branchName(str(in, "BranchId")));
        t.addProperty("TranAmt", money(amt));
        t.addProperty("FeeType", feeType);
        t.addProperty("FeeAmt", money(fee));
        t.addProperty("TranRemark", p.str("Remark"));
        String outDate = p.str("OutDate").trim().isEmpty() ? today() : p.str("OutDate").trim();
        t.addProperty("OutDate", outDate);
        t.addProperty("InDate", p.str("InDate").trim().isEmpty() ? outDate : p.str("InDate").trim());
        String branch = p.str("BranchId").isEmpty() ? str(out, "BranchId") : p.str("BranchId");
        t.addProperty("BranchId", branch);
        t.addProperty("BranchName", branchName(branch));
        String user = p.str("UserId").isEmpty() ? p.str("LoginUserId") : p.str("UserId");
        t.addProperty("BusiUserId", user);
        t.addProperty("TranUserName", userName(user, p));
        t.addProperty("CreateUserName", p.str("LoginUserName"));
        t.addProperty("WriteBack", "0");
        JsonObject saved = save("AccountTran", "Id", p, "", t);
        moveMoney(str(out, "AccountId"), ("1".equals(feeType) ? amt.add(fee) : amt).negate());
        moveMoney(str(in, "AccountId"), "1".equals(feeType) ? amt : amt.subtract(fee));
        return Answer.ok(MSG_SAVED, saved);
    }

    private Answer tranList(Params p) {
        String key = p.str("SearchKeyword").trim();
        List<JsonObject> rows = mine("AccountTran", p, r -> contains(r, key, "OutAccountName", "InAccountName", "TranRemark"));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "OutDate")).thenComparing(r -> str(r, "CreateDate")).reversed());
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private Answer tranRemove(Params p) {
        JsonObject t = own("AccountTran", p, p.str("Tranid"));
        if (t == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        BigDecimal amt = amount(str(t, "TranAmt"));
        BigDecimal fee = amount(str(t, "FeeAmt"));
        boolean feeOut = "1".equals(str(t, "FeeType"));
        moveMoney(str(t, "OutAccountId"), feeOut ? amt.add(fee) : amt);
        moveMoney(str(t, "InAccountId"), (feeOut ? amt : amt.subtract(fee)).negate());
        store.delete("AccountTran", str(t, "Id"));
        return Answer.ok(MSG_REMOVED, new JsonObject());
    }

    // ------------------------------------------------------------------ receipts and payments

    private Answer receivePaySave(Params p) {
        boolean pay = "2".equals(any(p, "IsPayMode", "Param3"));
        JsonObject contact = contact(p, pay, p.str("SelectedId"));
        // a refusal carries the Data the screen reads (no opening debt changed)
        JsonObject refused = new JsonObject();
        refused.addProperty("isupdateinitamtflag", 0);
        if (contact == null) {
            return Answer.fail(MSG_NO_CONTACT, refused);
        }
        BigDecimal payment = amount(p.str("ReceiveMoney"));
        if (payment == null) {
            return Answer.fail(MSG_AMOUNT, refused);
        }
        BigDecimal fav = amount(p.str("PreferentialMoney"));
        if (fav == null) {
            fav = BigDecimal.ZERO;
        }
        JsonObject account = own("Account", p, p.str("AccountId"));
        if (account == null) {
            return Answer.fail(MSG_NO_ACCOUNT, refused);
        }
        // an opening debt picked to clear (busitype 0) that has changed since (its woamt): the
        // screen drops the rows of the contacts named in updateinitamtcsid and saves again
        JsonElement bills = p.json().get("BillArray");
        String changed = "";
        for (JsonElement e : bills != null && bills.isJsonArray() ? bills.getAsJsonArray() : new JsonArray()) {
            JsonObject b = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            JsonObject owner = "0".equals(str(b, "busitype")) ? contact(p, pay, str(b, "busiid")) : null;
            if (owner != null && amountOrZero(str(b, "woamt")).compareTo(amountOrZero(str(owner, "InitAmt"))) != 0) {
                changed += str(b, "busiid") + ",";
            }
        }
        if (!changed.isEmpty()) {
            JsonObject d = new JsonObject();
            d.addProperty("isupdateinitamtflag", 1);
            d.addProperty("updateinitamtcsid", changed);
            d.addProperty("isupdateinitamt", MSG_INIT_CHANGED);
            return Answer.fail(MSG_INIT_CHANGED, d);
        }
        JsonObject r = new JsonObject();
        r.addProperty("Type", pay ? "2" : "1");
        r.addProperty("CSId", str(contact, "Id"));
        r.addProperty("CSName", str(contact, "Name"));
        r.addProperty("Name", str(contact, "Name"));
        String no = p.str("BillNoInput").trim();
        r.addProperty("BillNO", no.isEmpty() ? nextBillNo(p, pay ? "15" : "14") : no);
        r.addProperty("businesscode", str(r, "BillNO"));
        String date = p.str("BusiDate").trim().isEmpty() ? today() : p.str("BusiDate").trim();
        r.addProperty("BusiDate", date);
        r.addProperty("businessdatestring", date);
        r.addProperty("ShouldAmt", money(amountOrZero(p.str("ShouldMoney"))));
        r.addProperty("Payment", money(payment));
        r.addProperty("payment", money(payment));
        r.addProperty("CurAmt", money(payment));
        r.addProperty("FavAmt", money(fav));
        r.addProperty("favamt", money(fav));
        r.addProperty("ClearedAmount", money(amountOrZero(p.str("ClearedAmount"))));
        r.addProperty("AccountId", str(account, "AccountId"));
        r.addProperty("AccountName", str(account, "AccountName"));
        r.addProperty("accountname", str(account, "AccountName"));
        String branch = any(p, "BranchId", "Param12").isEmpty() ? p.str("LoginUserBranchId") : any(p, "BranchId", "Param12");
        r.addProperty("BranchId", branch);
        r.addProperty("branchid", branch);
        r.addProperty("branchname", branchName(branch));
        String user = p.str("HandlerUserId").isEmpty() ? p.str("LoginUserId") : p.str("HandlerUserId");
        r.addProperty("BusiUserId", user);
        r.addProperty("businessuserid", user);
        r.addProperty("BusiUser", userName(user, p));
        r.addProperty("businessusername", userName(user, p));
        r.addProperty("Remark", p.str("Remark"));
        r.addProperty("detailremark", p.str("Remark"));
        r.addProperty("RemarkImage", p.str("ImageURL"));
        r.addProperty("remarkimage", p.str("ImageURL"));
        r.addProperty("CreateUserName", p.str("LoginUserName"));
        r.addProperty("createusername", p.str("LoginUserName"));
        r.addProperty("WriteBack", "0");
        r.addProperty("writeback", "0");
        r.add("BillDetail", bills != null && bills.isJsonArray() ? bills : new JsonArray());
        JsonObject saved = save("ReceivePay", "BusiId", p, "", r);
        saved.addProperty("createdatestring", str(saved, "CreateDate"));
        saved.addProperty("createuserid", str(saved, "CreateUserId"));
        store.update("ReceivePay", str(saved, "BusiId"), saved);
        moveMoney(str(account, "AccountId"), pay ? payment.negate() : payment);
        moveDebt(contact, pay, payment.add(fav).negate());
        JsonObject d = new JsonObject();
        d.addProperty(pay ? "paymentid" : "receiveid", str(saved, "BusiId"));
        d.addProperty("isupdateinitamtflag", 0);
        return Answer.ok(MSG_SAVED, d);
    }

    private Answer receivePayDetail(Params p) {
        JsonObject r = own("ReceivePay", p, p.str("BusiId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonObject d = new JsonObject();
        d.add("detail", r);
        d.add("BillDetail", r.has("BillDetail") ? r.get("BillDetail") : new JsonArray());
        return Answer.ok(d);
    }

    private Answer receivePayRemove(Params p) {
        String id = p.has("BusiId") ? p.str("BusiId") : any(p, "WoId", "WOId");
        JsonObject r = own("ReceivePay", p, id);
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        BigDecimal payment = amountOrZero(str(r, "Payment"));
        boolean pay = "2".equals(str(r, "Type"));
        moveMoney(str(r, "AccountId"), pay ? payment : payment.negate());
        moveDebt(contact(p, pay, str(r, "CSId")), pay, payment.add(amountOrZero(str(r, "FavAmt"))));
        store.delete("ReceivePay", id);
        return Answer.ok(MSG_REMOVED, new JsonObject());
    }

    private Answer shouldAmt(Params p) {
        boolean pay = "2".equals(p.str("PersonType"));
        JsonObject c = contact(p, pay, p.str("SelectedId"));
        JsonObject d = new JsonObject();
        d.addProperty("isexist", c != null);
        if (c != null) {
            d.addProperty(pay ? "payables" : "receivables", money(balance(p, c, pay)));
        }
        return Answer.ok(d);
    }

    /**
     * The customers' receivables (Param6 "1") or the suppliers' payables ("2"): one row per
     * contact (only the one named by CSId when the call names one), in the field names both the
     * list and the detail screens read, and their sum in total.
     */
    private Answer balances(Params p) {
        boolean pay = "2".equals(any(p, "IsPay", "Param6"));
        String key = p.str("SearchKeyword").trim();
        String one = p.str("CSId");
        boolean showStop = "1".equals(p.str("ShowStop"));
        List<JsonObject> rows = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonObject c : contacts(p, pay)) {
            if (!one.isEmpty() && !one.equals(str(c, "Id"))) {
                continue;
            }
            if (!contains(c, key, "Name", "Code", "LinkMan", "Tel") || (!showStop && "1".equals(str(c, "IsStop")))) {
                continue;
            }
            JsonObject row = balanceRow(p, c, pay);
            sum = sum.add(amountOrZero(str(row, pay ? "payables" : "receivables")));
            rows.add(row);
        }
        Store.Page page = Store.page(rows, p.pageIndex(), p.pageSize());
        JsonObject total = new JsonObject();
        total.addProperty(pay ? "payables" : "receivables", money(sum));
        JsonObject d = new JsonObject();
        d.add("total", total);
        d.add("list", page.rows);
        return Answer.ok(d);
    }

    private JsonObject balanceRow(Params p, JsonObject c, boolean pay) {
        BigDecimal init = amountOrZero(str(c, "InitAmt"));
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal fav = BigDecimal.ZERO;
        for (JsonObject r : receipts(p, c, pay)) {
            paid = paid.add(amountOrZero(str(r, "Payment")));
            fav = fav.add(amountOrZero(str(r, "FavAmt")));
        }
        // what the sales (purchases) and their returns added, and the debt less what the related
        // contact's debt offsets
        BigDecimal added = BigDecimal.ZERO;
        for (JsonObject b : bills(p, c, pay)) {
            added = "1".equals(str(b, "Type")) ? added : added.add(amountOrZero(str(b, "Amt")));
        }
        BigDecimal offset = offset(p, c, pay);
        BigDecimal left = debt(p, c, pay).subtract(offset);
        JsonObject row = new JsonObject();
        row.addProperty("Type", pay ? "2" : "1");
        row.addProperty("TypeName", pay ? "供应商" : "客户");
        row.addProperty("Id", str(c, "Id"));
        row.addProperty("Code", str(c, "Code"));
        row.addProperty("Name", str(c, "Name"));
        row.addProperty("name", str(c, "Name"));
        // the related contact on the other side (a customer's supplier, a supplier's customer), whose
        // debt the offsets screen sets against this one
        JsonObject related = contact(p, !pay, str(c, "RelateId"));
        row.addProperty("relatename", related == null ? "" : str(related, "Name"));
        row.addProperty(pay ? "receivables" : "payables", related == null ? "0.00" : money(debt(p, related, !pay)));
        row.addProperty("LinkMan", str(c, "LinkMan"));
        row.addProperty("Tel", str(c, "Tel"));
        row.addProperty("IsStop", str(c, "IsStop").isEmpty() ? "0" : str(c, "IsStop"));
        row.addProperty("IsShared", "0");
        row.addProperty("BranchId", str(c, "BranchId"));
        row.addProperty("RelateId", related == null ? "" : str(related, "Id"));
        // "1" (overdue) while part of a customer's debt is older than its account period's due date
        String overdue = !pay && overdueDebt(p, c, false, dueDate(c)).signum() > 0 ? "1" : "0";
        row.addProperty("AccountPeriodState", overdue);
        row.addProperty("InitAmt", money(init));
        row.addProperty("initamt", money(init));
        row.addProperty("pastamt", money(init));
        row.addProperty("AddAmt", money(added));
        row.addProperty("TotalAmted", money(paid));
        row.addProperty("FavAmt", money(fav));
        row.addProperty("totalfavamt", money(fav));
        row.addProperty("CountAmt", money(offset));
        row.addProperty("offsetArrears", money(offset));
        row.addProperty("totalAmt", money(left));
        row.addProperty("CurAmt", money(left));
        row.addProperty(pay ? "totalpaymentamt" : "totalreceiveamt", money(added));
        row.addProperty(pay ? "totalpaymentamted" : "totalreceiveamted", money(paid));
        row.addProperty(pay ? "payables" : "receivables", money(left));
        row.addProperty(pay ? "Payables" : "Receivables", money(left));
        row.addProperty(pay ? "PayablesStr" : "ReceivablesStr", money(left));
        row.addProperty(pay ? "Receivables" : "Payables", "0");
        row.addProperty(pay ? "ReceivablesStr" : "PayablesStr", "0");
        row.addProperty("startBusiDate", "");
        row.addProperty("endBusiDate", "");
        // the list screen reads the same figures in lower case
        row.addProperty("type", pay ? "2" : "1");
        row.addProperty("typename", pay ? "供应商" : "客户");
        row.addProperty("id", str(c, "Id"));
        row.addProperty("code", str(c, "Code"));
        row.addProperty("linkman", str(c, "LinkMan"));
        row.addProperty("tel", str(c, "Tel"));
        row.addProperty("relateid", str(row, "RelateId"));
        row.addProperty("accountperiodstate", overdue);
        row.addProperty("isstop", str(row, "IsStop"));
        row.addProperty("branchid", str(c, "BranchId"));
        row.addProperty("isshared", "0");
        return row;
    }

    /**
     * The date a customer's debts fall due by, from the account period the contacts screens save
     * (IsAPOption "1", AccountPeriod months counted from AccountStartTime): the last period end up
     * to today, "" when it has none or no period has ended yet. Debt dated before it is overdue.
     */
    static String dueDate(JsonObject c) {
        String start = str(c, "AccountStartTime");
        if (!"1".equals(str(c, "IsAPOption")) || start.length() < 10) {
            return "";
        }
        try {
            int months = Integer.parseInt(str(c, "AccountPeriod").trim());
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date from = f.parse(start.substring(0, 10));
            String last = "";
            for (int k = 1; months > 0; k++) {
                java.util.Calendar due = java.util.Calendar.getInstance();
                due.setTime(from);
                due.add(java.util.Calendar.MONTH, k * months);
                String d = f.format(due.getTime());
                if (d.compareTo(today()) > 0) {
                    break;
                }
                last = d;
            }
            return last;
        } catch (NumberFormatException | java.text.ParseException e) {
            return "";
        }
    }

    /**
     * The part of the open debt that is overdue by the date: what is left once the bills dated on
     * or after it are taken off (receipts and payments go to the oldest debt first).
     */
    private BigDecimal overdueDebt(Params p, JsonObject c, boolean pay, String due) {
        if (due.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal left = debt(p, c, pay);
        for (JsonObject b : bills(p, c, pay)) {
            left = day(str(b, "Date")).compareTo(due) >= 0 ? left.subtract(amountOrZero(str(b, "Amt"))) : left;
        }
        return left.max(BigDecimal.ZERO);
    }

    /**
     * The contact's open debt without looking at related contacts, as ContactsActions.balanceById
     * works it out: the opening debt the record keeps (receivables / payables, lowered by receipts
     * and payments; without it the opening debt less them) plus what its bills add.
     */
    private BigDecimal debt(Params p, JsonObject c, boolean pay) {
        String kept = str(c, pay ? "payables" : "receivables");
        BigDecimal left = kept.isEmpty() ? BigDecimal.ZERO : amountOrZero(kept).subtract(amountOrZero(str(c, "InitAmt")));
        for (JsonObject r : kept.isEmpty() ? receipts(p, c, pay) : new ArrayList<JsonObject>()) {
            left = left.subtract(amountOrZero(str(r, "Payment"))).subtract(amountOrZero(str(r, "FavAmt")));
        }
        for (JsonObject b : bills(p, c, pay)) {
            left = left.add(amountOrZero(str(b, "Amt")));
        }
        return left;
    }

    /**
     * What added to the contact's debt, oldest first: its opening debt (Type "1", dated its
     * CreateDate), each sale (purchase) not written back with what it left unpaid, each return not
     * written back with what it left to refund (negative). Rows {Id, No, Type (the added list's
     * business type: 2 sale, 3 sale return, 5 purchase, 6 purchase return), Name, Date, Amt,
     * UserId, CreateUserId, BranchId}.
     */
    private List<JsonObject> bills(Params p, JsonObject c, boolean pay) {
        String id = str(c, "Id");
        List<JsonObject> out = new ArrayList<>();
        if (amountOrZero(str(c, "InitAmt")).signum() != 0) {
            out.add(bill("", "", "1", "期初欠款", str(c, "CreateDate"), amountOrZero(str(c, "InitAmt")), "", "", str(c, "BranchId")));
        }
        String[][] kinds = pay ? new String[][] {
            {"Buy", "BuyId", "BuyNo", "BuyDate", "5", "进货单", "FAReceAmt", "RealPayAmt", "BuyUser"},
            {"BuyReturn", "ReturnId", "ReturnNo", "ReturnDate", "6", "进货退货单", "FAReceAmt", "RealReceAmt", "BuyUser"}}
            : new String[][] {
            {"Sale", "SaleId", "SaleNo", "SaleDate", "2", "销售单", "FAReceAmt", "ReceAmt", "SaleUser"},
            {"SaleReturn", "ReturnId", "ReturnNo", "ReturnDate", "3", "销售退货单", "PayAmt", "RealPayAmt", "SaleUserId"}};
        for (String[] k : kinds) {
            for (JsonObject b : mine(k[0], p, r -> id.equals(str(r, pay ? "SupplierId" : "ClientId")) && !"1".equals(str(r, "WriteBack")))) {
                BigDecimal left = amountOrZero(str(b, k[6])).subtract(amountOrZero(str(b, k[7])));
                if (left.signum() != 0) {
                    out.add(bill(str(b, k[1]), str(b, k[2]), k[4], k[5], str(b, k[3]), k == kinds[0] ? left : left.negate(),
                            str(b, k[8]), str(b, "CreateUserId"), str(b, "BranchId")));
                }
            }
        }
        out.sort(Comparator.comparing((JsonObject r) -> day(str(r, "Date"))));
        return out;
    }

    private static JsonObject bill(String id, String no, String type, String name, String date, BigDecimal amt,
            String userId, String createUserId, String branchId) {
        JsonObject b = new JsonObject();
        b.addProperty("Id", id);
        b.addProperty("No", no);
        b.addProperty("Type", type);
        b.addProperty("Name", name);
        b.addProperty("Date", date);
        b.addProperty("Amt", money(amt));
        b.addProperty("UserId", userId);
        b.addProperty("CreateUserId", createUserId);
        b.addProperty("BranchId", branchId);
        return b;
    }

    /** What the contact's debt and its related contact's debt (on the other side) offset: the smaller one, none while either is not owed. */
    private BigDecimal offset(Params p, JsonObject c, boolean pay) {
        JsonObject related = contact(p, !pay, str(c, "RelateId"));
        return related == null ? BigDecimal.ZERO : debt(p, c, pay).min(debt(p, related, !pay)).max(BigDecimal.ZERO);
    }

    private BigDecimal balance(Params p, JsonObject c, boolean pay) {
        return amount(str(balanceRow(p, c, pay), pay ? "payables" : "receivables"));
    }

    private List<JsonObject> receipts(Params p, JsonObject c, boolean pay) {
        String id = str(c, "Id");
        return mine("ReceivePay", p, r -> id.equals(str(r, "CSId")) && (pay ? "2" : "1").equals(str(r, "Type"))
                && !"1".equals(str(r, "WriteBack")));
    }

    /**
     * One contact's movements of debt, by Type: "1" what added to it (its opening debt and bills),
     * "2" the receipts or payments entered, "3" their discounts; any other Type (the overdue list)
     * both. Asked for what is overdue by a date (IsOverdue "1", AccountPeriodDate), only the bills
     * dated before it. The total holds the open debt (or its overdue part), supplieroffset what the
     * related contact's debt offsets of it. Rows in the lower-case keys the screens read (businessid,
     * businessname, businesscode, businessdatestring, receivables, payment, favamt, writeback, ...).
     */
    private Answer receivePayAdded(Params p) {
        String csId = p.str("CSId");
        boolean pay = "2".equals(p.str("IsPay"));
        JsonObject c = contact(p, pay, csId);
        if (c == null && !p.has("IsPay")) {
            pay = !pay;
            c = contact(p, pay, csId);
        }
        String type = p.str("Type");
        List<JsonObject> rows = new ArrayList<>();
        JsonObject total = new JsonObject();
        BigDecimal offset = BigDecimal.ZERO;
        String by = "1".equals(p.str("IsOverdue")) ? p.str("AccountPeriodDate") : "";
        if (c != null) {
            for (JsonObject b : "2".equals(type) || "3".equals(type) ? new ArrayList<JsonObject>() : bills(p, c, pay)) {
                if (!by.isEmpty() && day(str(b, "Date")).compareTo(by) >= 0) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("businessid", str(b, "Id"));
                // 1 the opening debt (the lists show it as 期初欠款 and open nothing for it), 2 a sale,
                // 3 its return, 5 a purchase, 6 its return
                row.addProperty("businesstype", str(b, "Type"));
                row.addProperty("businessname", str(b, "Name"));
                row.addProperty("businesscode", str(b, "No"));
                row.addProperty("businessdatestring", str(b, "Date"));
                row.addProperty("receivables", str(b, "Amt"));
                row.addProperty("payment", "0");
                row.addProperty("favamt", "0");
                row.addProperty("writeback", "0");
                row.addProperty("hasperm", "1".equals(str(b, "Type")) ? "0" : "1");
                row.addProperty("businessuserid", str(b, "UserId"));
                row.addProperty("createuserid", str(b, "CreateUserId"));
                row.addProperty("branchid", str(b, "BranchId"));
                rows.add(row);
            }
            for (JsonObject r : "1".equals(type) ? new ArrayList<JsonObject>() : receipts(p, c, pay)) {
                if (("2".equals(type) && amountOrZero(str(r, "Payment")).signum() == 0)
                        || ("3".equals(type) && amountOrZero(str(r, "FavAmt")).signum() == 0)) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("businessid", str(r, "BusiId"));
                // 4 a receipt, 7 a payment (the types the list opens the receipt screen for)
                row.addProperty("businesstype", pay ? "7" : "4");
                row.addProperty("businessname", pay ? "付款单" : "收款单");
                row.addProperty("businesscode", str(r, "BillNO"));
                row.addProperty("businessdatestring", str(r, "BusiDate"));
                row.addProperty("payment", str(r, "Payment"));
                row.addProperty("favamt", str(r, "FavAmt"));
                row.addProperty("receivables", "0");
                row.addProperty("writeback", str(r, "WriteBack"));
                row.addProperty("hasperm", "1");
                row.addProperty("businessuserid", str(r, "BusiUserId"));
                row.addProperty("createuserid", str(r, "CreateUserId"));
                row.addProperty("branchid", str(r, "BranchId"));
                rows.add(row);
            }
            BigDecimal arrears = by.isEmpty() ? debt(p, c, pay) : overdueDebt(p, c, pay, by);
            offset = offset(p, c, pay).min(arrears).max(BigDecimal.ZERO);
            total.addProperty("currentarrears", money(arrears));
        } else {
            total.addProperty("currentarrears", "0");
        }
        Store.Page page = Store.page(rows, p.pageIndex(), p.pageSize());
        JsonObject d = new JsonObject();
        d.add("total", total);
        d.addProperty("supplieroffset", money(offset));
        d.add("list", page.rows);
        return Answer.ok(d, page.total);
    }

    // ------------------------------------------------------------------ clearance

    /** Receipts and payments that cleared bills, in the clearance list's field names (Data.List). */
    private Answer clearanceList(Params p) {
        boolean pay = Boolean.parseBoolean(p.str("IsPay")) || "1".equals(p.str("IsPay"));
        boolean oneSide = "2".equals(p.str("QueryType"));
        String csId = p.str("CsId").isEmpty() ? p.str("CSId") : p.str("CsId");
        String key = p.str("SearchKey").trim();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : mine("ReceivePay", p, x -> amountOrZero(str(x, "ClearedAmount")).signum() != 0
                || (x.has("BillDetail") && x.get("BillDetail").isJsonArray() && x.getAsJsonArray("BillDetail").size() > 0))) {
            boolean rPay = "2".equals(str(r, "Type"));
            if ((oneSide && rPay != pay) || (!csId.isEmpty() && !csId.equals(str(r, "CSId")))
                    || !contains(r, key, "BillNO", "CSName")) {
                continue;
            }
            JsonObject w = new JsonObject();
            w.addProperty("woid", str(r, "BusiId"));
            w.addProperty("contactid", str(r, "ContactId"));
            w.addProperty("sobid", p.str("SOBId"));
            w.addProperty("wono", str(r, "BillNO"));
            w.addProperty(rPay ? "supplierid" : "clientid", str(r, "CSId"));
            w.addProperty(rPay ? "suppliername" : "clientname", str(r, "CSName"));
            w.addProperty(rPay ? "clientid" : "supplierid", "");
            w.addProperty(rPay ? "clientname" : "suppliername", "");
            w.addProperty("saleamt", str(r, "ClearedAmount"));
            w.addProperty("wodatestr", str(r, "BusiDate"));
            w.addProperty("writeback", str(r, "WriteBack"));
            w.addProperty("wouserid", str(r, "BusiUserId"));
            w.addProperty("wousername", str(r, "BusiUser"));
            w.addProperty("createuserid", str(r, "CreateUserId"));
            w.addProperty("createusername", str(r, "CreateUserName"));
            w.addProperty("createdatestr", str(r, "CreateDate"));
            w.addProperty("branchid", str(r, "BranchId"));
            w.addProperty("branchname", str(r, "branchname"));
            w.addProperty("wotype", rPay ? "2" : "1");
            w.addProperty("wotypestr", rPay ? "付款核销" : "收款核销");
            w.addProperty("woremark", str(r, "Remark"));
            rows.add(w);
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "wodatestr")).reversed());
        JsonObject d = new JsonObject();
        d.add("List", Store.page(rows, p.pageIndex(), p.pageSize()).rows);
        return Answer.ok(d);
    }

    /**
     * The open debts that a receipt or payment can clear: each contact's opening debt and each of
     * its sales (purchases) that still leave something unpaid, less what receipts (payments) not
     * written back cleared of them (their BillDetail rows' thiswoamt), as {IsExist (a contact
     * matched), List [{busiid, busino, busitype, busitypestr, busidatestr, woamt, haswoamt,
     * nowoamt, thiswoamt, ...}]} (the keys the bill picker reads).
     */
    private Answer clearanceBills(Params p) {
        boolean pay = "2".equals(p.str("Type"));
        String name = (pay ? p.str("SupplierName") : p.str("ContactName")).trim();
        String key = p.str("SearchKey").trim();
        List<JsonObject> rows = new ArrayList<>();
        boolean exists = false;
        for (JsonObject c : contacts(p, pay)) {
            if (!contains(c, key, "Name", "Code") || (!name.isEmpty() && !name.equals(str(c, "Name")))) {
                continue;
            }
            exists = true;
            for (JsonObject b : bills(p, c, pay)) {
                String id = "1".equals(str(b, "Type")) ? str(c, "Id") : str(b, "Id");
                BigDecimal amt = amountOrZero(str(b, "Amt"));
                BigDecimal cleared = BigDecimal.ZERO;
                for (JsonObject r : receipts(p, c, pay)) {
                    for (JsonElement e : r.has("BillDetail") && r.get("BillDetail").isJsonArray() ? r.getAsJsonArray("BillDetail") : new JsonArray()) {
                        cleared = e.isJsonObject() && id.equals(str(e.getAsJsonObject(), "busiid"))
                                ? cleared.add(amountOrZero(str(e.getAsJsonObject(), "thiswoamt"))) : cleared;
                    }
                }
                BigDecimal left = amt.subtract(cleared);
                if (amt.signum() <= 0 || left.signum() <= 0) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("busiid", id);
                row.addProperty("busino", str(b, "No"));
                // 0: no bill behind it (the picker opens no detail for it), 3 a sale, 1 a purchase;
                // a number, as the picker reads it
                row.addProperty("busitype", "1".equals(str(b, "Type")) ? 0 : pay ? 1 : 3);
                row.addProperty("busitypestr", str(b, "Name"));
                row.addProperty("busidatestr", str(b, "Date"));
                row.addProperty("busidate", str(b, "Date"));
                row.addProperty("busiuserid", str(b, "UserId"));
                row.addProperty("createuserid", str(b, "CreateUserId"));
                row.addProperty("csid", str(c, "Id"));
                row.addProperty("csname", str(c, "Name"));
                row.addProperty("woamt", money(amt));
                row.addProperty("haswoamt", money(cleared));
                row.addProperty("nowoamt", money(left));
                row.addProperty("thiswoamt", money(left));
                row.addProperty("branchid", str(b, "BranchId"));
                rows.add(row);
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("IsExist", exists);
        d.add("List", Store.page(rows, p.pageIndex(), p.pageSize()).rows);
        return Answer.ok(d);
    }

    // ------------------------------------------------------------------ beginning balances

    private Answer initAccounts(Params p) {
        String key = p.str("SearchKeyword").trim();
        List<JsonObject> rows = mine("Account", p, r -> contains(r, key, "AccountName", "AccountSimpleName", "AccountNumber"));
        for (JsonObject a : rows) {
            String init = str(a, "InitAmt").isEmpty() ? "0" : str(a, "InitAmt");
            a.addProperty("InitAmt", init);
            a.addProperty("InitAmtStr", init);
            a.addProperty("BranchName", branchName(str(a, "BranchId")));
            if (!a.has("TotalAmt")) {
                a.addProperty("TotalAmt", init);
            }
            for (String f : new String[] {"AccountNumber", "AccountSimpleName", "DefaultOption", "IsStop"}) {
                if (!a.has(f)) {
                    a.addProperty(f, f.equals("DefaultOption") || f.equals("IsStop") ? "0" : "");
                }
            }
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private Answer initContacts(Params p, boolean supplier) {
        String key = (supplier ? p.str("SearchKey") : p.str("SearchKeyword")).trim();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : contacts(p, supplier)) {
            if (!contains(c, key, "Name", "LinkMan", "Tel")) {
                continue;
            }
            JsonObject row = new JsonObject();
            String init = money(amountOrZero(str(c, "InitAmt")));
            if (supplier) {
                row.addProperty("SupplierId", str(c, "Id"));
                row.addProperty("SupplierName", str(c, "Name"));
                row.addProperty("SupplierCode", str(c, "Code"));
                row.addProperty("SupplierLink", str(c, "LinkMan"));
                row.addProperty("SupplierTel", str(c, "Tel"));
                row.addProperty("SupplierFax", str(c, "Fax"));
                row.addProperty("SupplierEmail", str(c, "Email"));
                row.addProperty("InitPayAmt", init);
                row.addProperty("PayablesStr", money(balance(p, c, true)));
            } else {
                row.addProperty("CustomId", str(c, "Id"));
                row.addProperty("CustomName", str(c, "Name"));
                row.addProperty("ClientCode", str(c, "Code"));
                row.addProperty("ClientLink", str(c, "LinkMan"));
                row.addProperty("ClientTel", str(c, "Tel"));
                row.addProperty("ClientEmail", str(c, "Email"));
                row.addProperty("AreaName", str(c, "AreaName"));
                row.addProperty("InitReceAmt", init);
            }
            row.addProperty("ClassName", str(c, "ClassName"));
            rows.add(row);
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    private Answer initProducts(Params p) {
        String key = p.str("SearchKey").trim();
        List<JsonObject> rows = mine("Product", p, r -> contains(r, key, "ProductName", "ProductCode", "BarCode"));
        for (JsonObject r : rows) {
            for (String f : new String[] {"ProductCode", "ProductUnit", "ProductUnitName", "ProductForm", "ClassName",
                    "ProductSalePrice", "BarCode", "ProductRemark", "SNManage", "ProductImg", "PropertyList"}) {
                if (!r.has(f) || r.get(f).isJsonNull()) {
                    r.addProperty(f, "");
                }
            }
            // the product screen saves the opening stock per warehouse (WarehouseInitStockArray)
            BigDecimal count = BigDecimal.ZERO;
            BigDecimal amt = BigDecimal.ZERO;
            if (r.has("WarehouseInitStockArray") && r.get("WarehouseInitStockArray").isJsonArray()) {
                for (com.google.gson.JsonElement w : r.getAsJsonArray("WarehouseInitStockArray")) {
                    if (w.isJsonObject()) {
                        count = count.add(amountOrZero(str(w.getAsJsonObject(), "InitStock")));
                        amt = amt.add(amountOrZero(str(w.getAsJsonObject(), "InitAmt")));
                    }
                }
            }
            r.addProperty("InitStockCount", amountOrZero(str(r, "InitStockCount")).signum() != 0 ? str(r, "InitStockCount")
                    : count.stripTrailingZeros().toPlainString());
            r.addProperty("InitStockAmt", amountOrZero(str(r, "InitStockAmt")).signum() != 0 ? str(r, "InitStockAmt") : money(amt));
            if (!r.has("ProductState")) {
                r.addProperty("ProductState", "1");
            }
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    // ------------------------------------------------------------------ shared

    private Answer billNo(Params p) {
        JsonObject d = new JsonObject();
        d.addProperty("BillNo", nextBillNo(p, any(p, "Type", "Param1")));
        return Answer.ok(d);
    }

    /** A number not yet handed out for the shop and bill type: &lt;type&gt;&lt;yyyyMMdd&gt;&lt;4-digit counter&gt;. */
    private synchronized String nextBillNo(Params p, String type) {
        String shop = p.contactId();
        JsonObject counter = store.findFirst("BillNoCounter", r -> shop.equals(str(r, "ContactId")) && type.equals(str(r, "BillType")));
        int next = counter == null ? 1 : Integer.parseInt(str(counter, "Last")) + 1;
        JsonObject f = new JsonObject();
        f.addProperty("ContactId", shop);
        f.addProperty("BillType", type);
        f.addProperty("Last", String.valueOf(next));
        if (counter == null) {
            store.insert("BillNoCounter", "Id", f);
        } else {
            store.update("BillNoCounter", str(counter, "Id"), f);
        }
        return "SK" + type + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + String.format(Locale.US, "%04d", next);
    }

    /**
     * The answer of the handler registered before this group (if any), with the branch's default
     * account (the shop's default, else its first) added when it has none.
     */
    private Answer systemDefaults(BackendServer.Action before, Params p) throws Exception {
        Answer a = before == null ? null : before.handle(p);
        JsonObject d = a != null && a.isSuccess() && a.getData() != null && a.getData().isJsonObject()
                ? a.getData().getAsJsonObject() : new JsonObject();
        if (d.has("DefaulstAccountList")) {
            return Answer.ok(d);
        }
        String branch = p.has("SelectedBranchId") ? p.str("SelectedBranchId") : p.str("BranchId");
        List<JsonObject> accounts = mine("Account", p, r -> !"1".equals(str(r, "IsStop"))
                && (branch.isEmpty() || branch.equals(str(r, "BranchId")) || str(r, "BranchId").isEmpty()));
        accounts.sort(Comparator.comparing((JsonObject r) -> "1".equals(str(r, "DefaultOption")) ? 0 : 1));
        JsonArray list = new JsonArray();
        if (!accounts.isEmpty()) {
            JsonObject acc = accounts.get(0);
            JsonObject o = new JsonObject();
            o.addProperty("AccountId", str(acc, "AccountId"));
            o.addProperty("AccountName", str(acc, "AccountName"));
            o.addProperty("BranchId", str(acc, "BranchId"));
            list.add(o);
        }
        d.add("DefaulstAccountList", list);
        return Answer.ok(d);
    }

    /** Customers ("Custom") or suppliers ("Supplier") of the shop, each with Id, Name, Code, LinkMan, Tel, InitAmt. */
    private List<JsonObject> contacts(Params p, boolean supplier) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : mine(supplier ? "Supplier" : "Custom", p, r -> true)) {
            out.add(normalized(c, supplier));
        }
        return out;
    }

    private JsonObject contact(Params p, boolean supplier, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JsonObject c : contacts(p, supplier)) {
            if (id.equals(str(c, "Id"))) {
                return c;
            }
        }
        return null;
    }

    private static JsonObject normalized(JsonObject c, boolean supplier) {
        JsonObject n = c.deepCopy();
        n.addProperty("Id", first(c, supplier ? "SupplierId" : "CustomId", "ClientId", "RecordId", "Id"));
        n.addProperty("Name", first(c, supplier ? "SupplierName" : "CustomName", "ClientName", "Name"));
        n.addProperty("Code", first(c, supplier ? "SupplierCode" : "ClientCode", "Code"));
        n.addProperty("LinkMan", first(c, supplier ? "SupplierLink" : "ClientLink", "LinkMan", "Link"));
        n.addProperty("Tel", first(c, supplier ? "SupplierTel" : "ClientTel", "Tel", "ComTel"));
        n.addProperty("Email", first(c, supplier ? "SupplierEmail" : "ClientEmail", "Email"));
        n.addProperty("Fax", first(c, "SupplierFax", "Fax"));
        n.addProperty("InitAmt", first(c, supplier ? "InitPayAmt" : "InitReceAmt", "InitAmt"));
        return n;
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

    /** Adds delta to the debt the contacts part keeps on the customer (receivables) or supplier (payables). */
    private void moveDebt(JsonObject contact, boolean supplier, BigDecimal delta) {
        String field = supplier ? "payables" : "receivables";
        if (contact == null || str(contact, field).isEmpty()) {
            return;
        }
        JsonObject f = new JsonObject();
        f.addProperty(field, money(amountOrZero(str(contact, field)).add(delta)));
        store.update(supplier ? "Supplier" : "Custom", str(contact, "Id"), f);
    }

    /** Adds delta to the account's balance (TotalAmt, which starts at its InitAmt). */
    private void moveMoney(String accountId, BigDecimal delta) {
        JsonObject a = store.find("Account", accountId);
        if (a == null || delta == null) {
            return;
        }
        BigDecimal now = amountOrZero(str(a, "TotalAmt").isEmpty() ? str(a, "InitAmt") : str(a, "TotalAmt"));
        JsonObject f = new JsonObject();
        f.addProperty("TotalAmt", money(now.add(delta)));
        store.update("Account", accountId, f);
    }

    private String branchName(String branchId) {
        JsonObject b = store.find("Branch", branchId);
        return b == null ? "" : str(b, "BranchName");
    }

    private String userName(String userId, Params p) {
        JsonObject u = store.find("User", userId);
        if (u != null) {
            String n = first(u, "UserName", "UserLoginName");
            if (!n.isEmpty()) {
                return n;
            }
        }
        return userId.equals(p.str("LoginUserId")) ? p.str("LoginUserName") : "";
    }

    private List<JsonObject> mine(String entity, Params p, Predicate<JsonObject> filter) {
        String shop = p.contactId();
        return store.filter(entity, r -> shop.equals(str(r, "ContactId")) && filter.test(r));
    }

    private JsonObject own(String entity, Params p, String id) {
        return StartActions.own(store, entity, null, p, id);
    }

    private Answer byId(String entity, Params p, String id) {
        JsonObject r = own(entity, p, id);
        return r == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(r);
    }

    /** Inserts (id empty) or updates the shop's record. */
    private JsonObject save(String entity, String idField, Params p, String id, JsonObject fields) {
        fields.addProperty("LastModifyDate", now());
        if (id == null || id.isEmpty()) {
            fields.addProperty("ContactId", p.contactId());
            fields.addProperty("CreateDate", now());
            fields.addProperty("CreateUserId", p.str("LoginUserId"));
            return store.insert(entity, idField, fields);
        }
        return store.update(entity, id, fields);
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

    /** date (yyyy-MM-dd...) within [from, to], either bound empty meaning open. */
    private static boolean inDates(String date, String from, String to) {
        String d = date.length() >= 10 ? date.substring(0, 10) : date;
        return (from == null || from.trim().isEmpty() || d.compareTo(from.trim()) >= 0)
                && (to == null || to.trim().isEmpty() || d.compareTo(to.trim().length() >= 10 ? to.trim().substring(0, 10) : to.trim()) <= 0);
    }

    /** The amount, or null when the text is no number. */
    private static BigDecimal amount(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : new BigDecimal(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal amountOrZero(String s) {
        BigDecimal b = amount(s);
        return b == null ? BigDecimal.ZERO : b;
    }

    private static String money(BigDecimal b) {
        return (b == null ? BigDecimal.ZERO : b).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The day (yyyy-MM-dd) of a date or date and time. */
    private static String day(String date) {
        return date.length() >= 10 ? date.substring(0, 10) : date;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
