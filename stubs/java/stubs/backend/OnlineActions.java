// Stand-in for the shop back-end server (not available): the actions of the online-order module —
// product descriptions, related products and labels, notices, group-buy sales, the home sales
// trend and the shop's system settings written by the online-store setting.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records kept per shop (ContactId):
 * <ul>
 * <li>"ProductRelation" {RelateId, ProductId, RelateProductId}: a product related (accessory) to
 * another one.</li>
 * <li>"Notice" {NoticeId (= Id), NoticeTitle, NoticeContent, CreateDate}: notices of the online
 * store.</li>
 * <li>"SysConfig" {ContactId, key: value ...}: the shop's settings, one record per shop (read by
 * SystemConfig.SysConfigValue of the sales group).</li>
 * </ul>
 * Read (and for labels/descriptions written): "Product" as the product screens saved it (ProductDesc,
 * ProductLabel, IsShelf, ProductState); "Sale" and "OnlineOrder" for the group-buy sales and the
 * home sales trend; the other parts' bills to tell whether a product is used.
 */
public class OnlineActions implements BackendServer.ActionGroup {

    public static final String ACT_DESC = "ACT_QUERY_COMMODITY_DESCRIPTION";
    public static final String ACT_RELATE = "ACT_QUERY_COMMODITY_RELATE";
    public static final String ACT_ADD_RELATION = "ACT_AddProductRelation";
    public static final String ACT_CLEAR_RELATION = "ACT_ClearProductRelation";
    public static final String ACT_LABEL_UPDATE = "ACT_BatchUpdateProductLabel";
    public static final String ACT_LABEL_REMOVE = "ACT_BatchRemoveProductLabel";
    public static final String ACT_REF_BY_BILLS = "ACT_isRefByBills";
    public static final String ACT_IN_WAIT_IO = "ACT_isProductInWaitIOBill";
    public static final String ACT_NOTICE_LIST = "FinanacialManagementBusiness.ACT_QueryNoticeList";
    public static final String ACT_NOTICE_BY_ID = "FinanacialManagementBusiness.ACT_QueryNoticeById";
    public static final String ACT_NOTICE_SAVE = "FinanacialManagementBusiness.ACT_SaveNotice";
    public static final String ACT_NOTICE_REMOVE = "FinanacialManagementBusiness.ACT_RemoveNotice";
    public static final String ACT_PT_SALES = "FinanacialManagementBusiness.ACT_QueryPTSaleList";
    public static final String ACT_HOME_SALES = "ReportBusiness.QuerySaleDataForHome";
    public static final String ACT_SET_SYS_CONFIG = "SystemConfig.SetSysConfig";

    static final String MSG_NOT_FOUND = "记录不存在或已被删除";
    static final String MSG_SAVED = "保存成功";
    static final String MSG_REMOVED = "删除成功";

    /** Bills whose rows name products; a product on any of them is "used by bills". */
    private static final String[] BILLS = {"Sale", "SaleReturn", "SaleOrder", "Buy", "BuyReturn", "BuyOrder",
            "Transfer", "StockTaking", "IOIn", "IOOut"};

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_DESC, this::description);
        server.on(ACT_RELATE, this::relations);
        server.on(ACT_ADD_RELATION, this::addRelation);
        server.on(ACT_CLEAR_RELATION, this::clearRelation);
        server.on(ACT_LABEL_UPDATE, p -> label(p, p.str("Label"), p.str("ProductIds")));
        server.on(ACT_LABEL_REMOVE, p -> label(p, "", p.str("ProductId")));
        server.on(ACT_REF_BY_BILLS, p -> Answer.ok(new JsonPrimitive(usedBy(p, p.str("ProductId"), false))));
        server.on(ACT_IN_WAIT_IO, p -> Answer.ok(new JsonPrimitive(usedBy(p, p.str("ProductId"), true))));
        server.on(ACT_NOTICE_LIST, p -> Answer.page(store.list("Notice", r -> mine(p, r), p.pageIndex(), p.pageSize())));
        server.on(ACT_NOTICE_BY_ID, p -> {
            JsonObject r = own("Notice", p, p.str("NoticeId"));
            return r == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(r);
        });
        server.on(ACT_NOTICE_SAVE, this::saveNotice);
        server.on(ACT_NOTICE_REMOVE, p -> {
            JsonObject r = own("Notice", p, p.str("NoticeId"));
            if (r == null) {
                return Answer.fail(MSG_NOT_FOUND);
            }
            store.delete("Notice", str(r, "NoticeId"));
            return Answer.ok(MSG_REMOVED, null);
        });
        server.on(ACT_PT_SALES, this::ptSales);
        server.on(ACT_HOME_SALES, this::homeSales);
        server.on(ACT_SET_SYS_CONFIG, this::setSysConfig);
    }

    private static boolean mine(Params p, JsonObject r) {
        return p.contactId().equals(str(r, "ContactId"));
    }

    private JsonObject own(String entity, Params p, String id) {
        JsonObject r = store.find(entity, id);
        return r != null && mine(p, r) ? r : null;
    }

    /** Data {ProductDesc} of the product. */
    private Answer description(Params p) {
        JsonObject r = own("Product", p, p.str("ProductId"));
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonObject d = new JsonObject();
        d.addProperty("ProductDesc", str(r, "ProductDesc"));
        return Answer.ok(d);
    }

    /** Data {RelateProductList: rows of the related products (with RelateId, IsShelf, IsDel, ProductState)}. */
    private Answer relations(Params p) {
        String productId = p.str("ProductId");
        JsonArray rows = new JsonArray();
        for (JsonObject rel : store.filter("ProductRelation", r -> mine(p, r) && productId.equals(str(r, "ProductId")))) {
            JsonObject product = own("Product", p, str(rel, "RelateProductId"));
            JsonObject row = new JsonObject();
            row.addProperty("RelateId", str(rel, "RelateId"));
            row.addProperty("ProductId", str(rel, "RelateProductId"));
            row.addProperty("IsDel", product == null ? "1" : "0");
            if (product != null) {
                for (String f : new String[] {"ProductName", "ProductForm", "PropertyList", "ProductImg", "ProductUnitName"}) {
                    row.addProperty(f, str(product, f));
                }
                row.addProperty("MaxPFPrice", or(str(product, "PFPrice"), "0"));
                row.addProperty("MaxProductUnitName", str(product, "ProductUnitName"));
                row.addProperty("IsShelf", or(str(product, "IsShelf"), "0"));
                row.addProperty("ProductState", or(str(product, "ProductState"), "1"));
            } else {
                row.addProperty("IsShelf", "0");
                row.addProperty("ProductState", "0");
            }
            rows.add(row);
        }
        JsonObject d = new JsonObject();
        d.add("RelateProductList", rows);
        return Answer.ok(d);
    }

    /** ProductId + ItemCodes (ids joined by ","), or SelectProductIds x ProductIds: relates each pair once. */
    private Answer addRelation(Params p) {
        List<String> owners = ids(p.has("ProductIds") ? p.str("ProductIds") : p.str("ProductId"));
        List<String> related = ids(p.has("SelectProductIds") ? p.str("SelectProductIds") : p.str("ItemCodes"));
        if (owners.isEmpty() || related.isEmpty()) {
            return Answer.fail("请选择关联商品");
        }
        int n = 0;
        for (String owner : owners) {
            if (own("Product", p, owner) == null) {
                return Answer.fail(MSG_NOT_FOUND);
            }
            for (String rel : related) {
                if (rel.equals(owner) || own("Product", p, rel) == null) {
                    continue;
                }
                boolean exists = store.findFirst("ProductRelation", r -> mine(p, r) && owner.equals(str(r, "ProductId"))
                        && rel.equals(str(r, "RelateProductId"))) != null;
                if (!exists) {
                    JsonObject r = new JsonObject();
                    r.addProperty("ContactId", p.contactId());
                    r.addProperty("ProductId", owner);
                    r.addProperty("RelateProductId", rel);
                    store.insert("ProductRelation", "RelateId", r);
                    n++;
                }
            }
        }
        return Answer.ok("关联成功", new JsonPrimitive(n));
    }

    /** ReletedId: one relation; ProductIds: every relation of those products. */
    private Answer clearRelation(Params p) {
        int n = 0;
        if (p.has("ReletedId")) {
            JsonObject r = own("ProductRelation", p, p.str("ReletedId"));
            if (r == null) {
                return Answer.fail(MSG_NOT_FOUND);
            }
            store.delete("ProductRelation", str(r, "RelateId"));
            n++;
        } else {
            List<String> owners = ids(p.str("ProductIds"));
            for (JsonObject r : store.filter("ProductRelation", r -> mine(p, r) && owners.contains(str(r, "ProductId")))) {
                store.delete("ProductRelation", str(r, "RelateId"));
                n++;
            }
        }
        return Answer.ok("取消关联成功", new JsonPrimitive(n));
    }

    /** Sets (or with an empty label removes) the label of the products. */
    private Answer label(Params p, String label, String productIds) {
        List<String> ids = ids(productIds);
        int n = 0;
        for (String id : ids) {
            if (own("Product", p, id) != null) {
                JsonObject change = new JsonObject();
                change.addProperty("ProductLabel", label);
                store.update("Product", id, change);
                n++;
            }
        }
        return n == 0 ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(MSG_SAVED, new JsonPrimitive(n));
    }

    /**
     * Whether a bill of the shop names the product in one of its rows; waitingOnly counts only bills
     * still waiting for stock in/out (IOState "1").
     */
    private boolean usedBy(Params p, String productId, boolean waitingOnly) {
        if (productId.isEmpty()) {
            return false;
        }
        String needle = "\"ProductId\":\"" + productId + "\"";
        for (String bill : BILLS) {
            for (JsonObject r : store.filter(bill, r -> mine(p, r))) {
                if (waitingOnly && !"1".equals(str(r, "IOState"))) {
                    continue;
                }
                if (r.toString().contains(needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Answer saveNotice(Params p) {
        String title = p.str("NoticeTitle").trim();
        String content = p.str("NoticeContent").trim();
        if (title.isEmpty()) {
            return Answer.fail("公告标题不能为空");
        }
        if (content.isEmpty()) {
            return Answer.fail("公告内容不能为空");
        }
        JsonObject r = new JsonObject();
        r.addProperty("NoticeTitle", title);
        r.addProperty("NoticeContent", content);
        String id = p.str("NoticeId");
        JsonObject saved;
        if (id.isEmpty()) {
            r.addProperty("ContactId", p.contactId());
            r.addProperty("CreateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            saved = store.insert("Notice", "NoticeId", r);
            JsonObject idField = new JsonObject();
            idField.addProperty("Id", str(saved, "NoticeId"));
            saved = store.update("Notice", str(saved, "NoticeId"), idField);
        } else {
            if (own("Notice", p, id) == null) {
                return Answer.fail(MSG_NOT_FOUND);
            }
            saved = store.update("Notice", id, r);
        }
        return Answer.ok(MSG_SAVED, saved);
    }

    /** Sales (and online orders) with a row of the group buy PTId, as the group-buy sale list reads them. */
    private Answer ptSales(Params p) {
        String ptId = p.str("PTId");
        String needle = "\"PTId\":\"" + ptId + "\"";
        List<JsonObject> rows = new ArrayList<>();
        for (String entity : new String[] {"Sale", "OnlineOrder"}) {
            for (JsonObject r : store.filter(entity, r -> mine(p, r) && !ptId.isEmpty() && r.toString().contains(needle))) {
                JsonObject row = new JsonObject();
                row.addProperty("BusinessId", str(r, "SaleId"));
                row.addProperty("BusinessNo", str(r, "SaleNo"));
                row.addProperty("BusinessDate", or(str(r, "StrSaleDate"), str(r, "SaleDate")));
                row.addProperty("ClientId", str(r, "ClientId"));
                row.addProperty("ClientName", str(r, "ClientName"));
                row.addProperty("SaleAmt", or(str(r, "SaleAmt"), "0"));
                row.addProperty("ProductNameStr", str(r, "StrProductName"));
                BigDecimal count = BigDecimal.ZERO;
                for (String rowsField : new String[] {"SaleDetails", "ProductList"}) {
                    JsonElement lines = r.get(rowsField);
                    if (lines != null && lines.isJsonArray()) {
                        for (JsonElement line : lines.getAsJsonArray()) {
                            if (line.isJsonObject() && ptId.equals(str(line.getAsJsonObject(), "PTId"))) {
                                count = count.add(num(or(str(line.getAsJsonObject(), "SaleCount"), str(line.getAsJsonObject(), "ProductCount"))));
                            }
                        }
                    }
                }
                row.addProperty("SaleCount", count.stripTrailingZeros().toPlainString());
                rows.add(row);
            }
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /** Data: the last 7 days, oldest first, {Date "MM/dd", OfflineSaleAmt (sales), OnlineSaleAmt (online orders)}. */
    private Answer homeSales(Params p) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat label = new SimpleDateFormat("MM/dd", Locale.US);
        JsonArray out = new JsonArray();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -6);
        for (int i = 0; i < 7; i++) {
            String d = day.format(c.getTime());
            JsonObject row = new JsonObject();
            row.addProperty("Date", label.format(c.getTime()));
            row.addProperty("OfflineSaleAmt", sum(p, "Sale", d));
            row.addProperty("OnlineSaleAmt", sum(p, "OnlineOrder", d));
            out.add(row);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return Answer.ok(out);
    }

    private double sum(Params p, String entity, String day) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject r : store.filter(entity, r -> mine(p, r) && !"1".equals(str(r, "WriteBack"))
                && or(str(r, "SaleDate"), str(r, "CreateDate")).startsWith(day))) {
            total = total.add(num(str(r, "SaleAmt")));
        }
        return total.doubleValue();
    }

    /** ConfigKey + Value into the shop's settings record. */
    private Answer setSysConfig(Params p) {
        String key = p.str("ConfigKey").trim();
        if (key.isEmpty()) {
            return Answer.fail("设置项不能为空");
        }
        JsonObject config = store.findFirst("SysConfig", r -> mine(p, r));
        JsonObject change = new JsonObject();
        change.addProperty(key, p.str("Value"));
        if (config == null) {
            change.addProperty("ContactId", p.contactId());
            store.insert("SysConfig", "SysConfigId", change);
        } else {
            store.update("SysConfig", str(config, "SysConfigId"), change);
        }
        return Answer.ok("设置成功", null);
    }

    private static List<String> ids(String joined) {
        List<String> out = new ArrayList<>();
        for (String s : joined.split(",")) {
            if (!s.trim().isEmpty() && !out.contains(s.trim())) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static BigDecimal num(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String or(String a, String b) {
        return a == null || a.isEmpty() ? b : a;
    }

    public static String str(JsonObject o, String f) {
        JsonElement e = o == null ? null : o.get(f);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
