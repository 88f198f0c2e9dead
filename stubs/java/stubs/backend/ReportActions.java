// Stand-in for the shop back-end server (not available): the reports — the sales (or purchases) of a
// period, the business state of a branch and the sales per employee — worked out from the bills stored.
package stubs.backend;

import static stubs.backend.StartActions.num;
import static stubs.backend.StartActions.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports from the bills the screens stored for the caller's shop, dated within StartDate..EndDate
 * (yyyy-MM-dd, both days included), of one branch when BranchId is given; voided bills (WriteBack 1)
 * are left out. "Sale" {SaleDate, TotalAmt, CostAmt, SaleUser, SaleUserName}, "SaleReturn"
 * {ReturnDate, PayAmt, SaleUserId, SaleUserName}, "Buy" {BuyDate, TotalAmt}, "BuyReturn" {ReturnDate,
 * TotalAmt}, "Capital" (income and expense) {BusiDate, CapitalAmt, ProjectType 1 income, else expense}.
 */
public class ReportActions implements BackendServer.ActionGroup {

    public static final String ACT_SALE_REPORT = "ReportBusiness.QuerySaleReport";
    public static final String ACT_BUSI_STATE = "ReportBusiness.QueryBusiState";
    public static final String ACT_EMPLOYEE_SALE = "ReportBusiness.QueryEmployeeSale";
    /** The purchase report's Type (the home's 进货报表 menu); any other Type is the sale report. */
    static final int TYPE_BUY = 402;

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_SALE_REPORT, this::saleReport);
        server.on(ACT_BUSI_STATE, this::busiState);
        server.on(ACT_EMPLOYEE_SALE, this::employeeSale);
    }

    /**
     * Amt and BillCount of the sales (purchases), ReturnAmt and ReturnCount of their returns, NetAmt
     * (the difference) and, for sales, GrossProfit (amount less cost).
     */
    private Answer saleReport(Params p) {
        boolean buy = p.integer("Type", 0) == TYPE_BUY;
        List<JsonObject> bills = bills(p, buy ? "Buy" : "Sale", buy ? "BuyDate" : "SaleDate");
        List<JsonObject> returns = bills(p, buy ? "BuyReturn" : "SaleReturn", "ReturnDate");
        BigDecimal amt = sum(bills, "TotalAmt");
        BigDecimal returned = sum(returns, buy ? "TotalAmt" : "PayAmt");
        JsonObject d = new JsonObject();
        d.addProperty("Amt", money(amt));
        d.addProperty("BillCount", bills.size());
        d.addProperty("ReturnAmt", money(returned));
        d.addProperty("ReturnCount", returns.size());
        d.addProperty("NetAmt", money(amt.subtract(returned)));
        if (!buy) {
            d.addProperty("GrossProfit", money(amt.subtract(sum(bills, "CostAmt"))));
        }
        return Answer.ok(d);
    }

    /** SaleAmt and BuyAmt (less their returns), GrossProfit of the sales, IncomeAmt and ExpenseAmt. */
    private Answer busiState(Params p) {
        List<JsonObject> sales = bills(p, "Sale", "SaleDate");
        BigDecimal income = BigDecimal.ZERO;
        BigDecimal expense = BigDecimal.ZERO;
        for (JsonObject c : bills(p, "Capital", "BusiDate")) {
            if ("1".equals(str(c, "ProjectType"))) {
                income = income.add(num(c, "CapitalAmt"));
            } else {
                expense = expense.add(num(c, "CapitalAmt"));
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("SaleAmt", money(sum(sales, "TotalAmt").subtract(sum(bills(p, "SaleReturn", "ReturnDate"), "PayAmt"))));
        d.addProperty("GrossProfit", money(sum(sales, "TotalAmt").subtract(sum(sales, "CostAmt"))));
        d.addProperty("BuyAmt", money(sum(bills(p, "Buy", "BuyDate"), "TotalAmt")
                .subtract(sum(bills(p, "BuyReturn", "ReturnDate"), "TotalAmt"))));
        d.addProperty("IncomeAmt", money(income));
        d.addProperty("ExpenseAmt", money(expense));
        return Answer.ok(d);
    }

    /** One row per employee who sold: SaleUserName, SaleAmt, SaleCount, ReturnAmt, NetAmt; largest NetAmt first. */
    private Answer employeeSale(Params p) {
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject s : bills(p, "Sale", "SaleDate")) {
            JsonObject r = row(rows, str(s, "SaleUser"), str(s, "SaleUserName"));
            r.addProperty("SaleAmt", money(num(r, "SaleAmt").add(num(s, "TotalAmt"))));
            r.addProperty("SaleCount", r.get("SaleCount").getAsInt() + 1);
        }
        for (JsonObject s : bills(p, "SaleReturn", "ReturnDate")) {
            JsonObject r = row(rows, str(s, "SaleUserId"), str(s, "SaleUserName"));
            r.addProperty("ReturnAmt", money(num(r, "ReturnAmt").add(num(s, "PayAmt"))));
        }
        List<JsonObject> list = new ArrayList<>(rows.values());
        for (JsonObject r : list) {
            r.addProperty("NetAmt", money(num(r, "SaleAmt").subtract(num(r, "ReturnAmt"))));
        }
        list.sort((a, b) -> num(b, "NetAmt").compareTo(num(a, "NetAmt")));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return Answer.ok(out);
    }

    private static JsonObject row(Map<String, JsonObject> rows, String userId, String userName) {
        return rows.computeIfAbsent(userId, id -> {
            JsonObject r = new JsonObject();
            r.addProperty("SaleUserId", id);
            r.addProperty("SaleUserName", userName);
            r.addProperty("SaleAmt", "0.00");
            r.addProperty("SaleCount", 0);
            r.addProperty("ReturnAmt", "0.00");
            return r;
        });
    }

    /** The shop's bills of an entity in the asked period (and branch), voided ones left out. */
    private List<JsonObject> bills(Params p, String entity, String dateField) {
        String shop = p.contactId();
        String branch = p.str("BranchId");
        String start = day(p.str("StartDate"));
        String end = day(p.str("EndDate"));
        return store.filter(entity, r -> shop.equals(str(r, "ContactId")) && !"1".equals(str(r, "WriteBack"))
                && (branch.isEmpty() || branch.equals(str(r, "BranchId")))
                && day(str(r, dateField)).compareTo(start) >= 0 && day(str(r, dateField)).compareTo(end) <= 0);
    }

    private static BigDecimal sum(List<JsonObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject r : rows) {
            total = total.add(num(r, field));
        }
        return total;
    }

    private static String day(String date) {
        return date.length() > 10 ? date.substring(0, 10) : date;
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
