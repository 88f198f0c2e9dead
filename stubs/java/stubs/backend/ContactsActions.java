// Stand-in for the shop back-end server (not available): the actions of the customer and supplier
// screens — lists, details, saves, stops, removals and the customer/supplier classes.
package stubs.backend;

import static stubs.backend.StartActions.now;
import static stubs.backend.StartActions.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Customers and suppliers, each record kept per shop (ContactId, from the common login fields):
 * <ul>
 * <li>"Custom" {ClientId, ClientName, ClientCode, ClassId, ClassName, ClientLink, ClientTel,
 * CompanyTel, ClientFax, ClientEmail, ClientZipCode, ClientQQ, ClientAddress, ClientRemark,
 * InitReceAmt, receivables, ClientRank, DefaultOption, IsShared, IsStop "0"/"1", BranchId,
 * SupplierId (related supplier), RelateId, RelateName, TemporaryClient, and the account period
 * in the names the save sends: IsAPOption "1" on, ApType "1" general / "2" own terms,
 * AccountPeriod (months), AccountStartTime, AccountSettleTime (first settle day), ApCreditLimit;
 * MoneyActions works out overdue debts from these}. The detail answers the period as APId,
 * IsDelAP, ApType, Period, StartDate, AccountDate, CreditLimit.</li>
 * <li>"Supplier" {SupplierId, SupplierName, SupplierCode, ClassId, ClassName, SupplierLink,
 * SupplierTel, CompanyTel, SupplierFax, SupplierEmail, SupplierZipCode, SupplierQQ,
 * SupplierAddress, SupplierRemark, InitPayAmt, payables, DefaultOption, IsShared, IsStop, BranchId,
 * ClientId (related customer), RelateId, RelateName}.</li>
 * <li>"ClientClass" / "SupplierClass" {ClassId, ClassName, ParentClassId, IsSys}: a shop starts with
 * one system class ("默认分类", IsSys "1"), which new customers (suppliers) get by default.</li>
 * <li>"OrderPlusUser" {UserId, UserLoginName, ClientName, ClientLink, ClientTel, ClientAddress,
 * ClientRank, BusiUserId, BusiUserName, BusiUserIsDel, CreateDate, ExamineState "0" waiting / "1"
 * passed / "2" refused, ClientId}: members who asked to order through the shop's online shop and
 * wait for the shop's review (they come from the online shop, not from these screens). Passing the
 * review saves the customer and links it (OrderPlusUserId); refusing only closes the request.</li>
 * <li>"ContactsConfig" {ConfigKey, ConfigValue}: the shop's switches these screens read
 * (IsShareCustomer, IsShareSupplier, IsOpenAP); an absent switch is off.</li>
 * <li>"GeneralAP" {Period, StartDate, AccountDate, CreditLimit}: the shop's general account-period
 * terms (one per shop; no screen here sets them).</li>
 * </ul>
 * ACT_querySystemAllDefault is shared with other parts: the default class lists are added to the
 * answer of the handler registered before this group (if any).
 * Only one default customer (supplier) is kept: saving a new default clears the old one. A stopped
 * record is never the default. Names are unique per shop. A customer related to a supplier is
 * related back by that supplier (and the other way round).
 */
public class ContactsActions implements BackendServer.ActionGroup {

    public static final String ACT_CUSTOM_LIST = "CustomBusiness.QueryCustom";
    public static final String ACT_CUSTOM_DETAIL = "CustomBusiness.QueryCustomDetail";
    public static final String ACT_CUSTOM_SAVE = "CustomBusiness.saveCustom";
    public static final String ACT_CUSTOM_STOP = "CustomBusiness.stopCustom";
    public static final String ACT_CUSTOM_REMOVE = "CustomBusiness.removeCustom";
    public static final String ACT_CUSTOM_CLASS_LIST = "CustomBusiness.ACT_QueryCustomClassByParentClassId";
    public static final String ACT_CUSTOM_CLASS_SAVE = "CustomBusiness.ACT_SaveCustomerClass";
    public static final String ACT_CUSTOM_CLASS_REMOVE = "CustomBusiness.ACT_RemoveCustomerClass";

    public static final String ACT_SUPPLIER_LIST = "SupplierBusiness.ACT_QuerySupplier";
    public static final String ACT_SUPPLIER_EDIT = "SupplierBusiness.ACT_EditSupplier";
    public static final String ACT_SUPPLIER_SAVE = "SupplierBusiness.ACT_SaveSupplier";
    public static final String ACT_SUPPLIER_STOP = "SupplierBusiness.ACT_StopSupplier";
    public static final String ACT_SUPPLIER_REMOVE = "SupplierBusiness.ACT_RemoveSupplier";
    public static final String ACT_SUPPLIER_CLASS_LIST = "SupplierBusiness.ACT_QuerySupplierClassByParentClassId";
    public static final String ACT_SUPPLIER_CLASS_SAVE = "SupplierBusiness.ACT_SaveSupplierClass";
    public static final String ACT_SUPPLIER_CLASS_REMOVE = "SupplierBusiness.ACT_RemoveSupplierClass";

    public static final String ACT_PENDING_LIST = "CustomBusiness.ACT_QueryOrderPlusCustom";
    public static final String ACT_PENDING_DETAIL = "CustomBusiness.QueryNoAuditCustomDetail";
    public static final String ACT_SHARE_CONFIG = "CommonBusiness.ACT_Common_GetCSIsShareConfig";
    public static final String ACT_GLOBAL_AP_STATE = "CustomBusiness.ACT_QueryGlobalAPState";
    public static final String ACT_GENERAL_AP = "CustomBusiness.ACT_QueryGeneralAPInfo";
    public static final String ACT_SYSTEM_DEFAULTS = "ACT_querySystemAllDefault";
    public static final String ACT_BALANCE_BY_ID = "ACT_ReceivePay_QueryReceivePayByCSId";

    public static final String DEFAULT_CLASS_NAME = "默认分类";

    public static final String MSG_SAVED = "保存成功";
    public static final String MSG_REMOVED = "删除成功";
    public static final String MSG_STOPPED = "停用成功";
    public static final String MSG_STARTED = "启用成功";
    public static final String MSG_NAME_EMPTY = "名称不能为空";
    public static final String MSG_CUSTOM_NAME_USED = "客户名称已存在";
    public static final String MSG_SUPPLIER_NAME_USED = "供应商名称已存在";
    public static final String MSG_CLASS_NAME_EMPTY = "分类名称不能为空";
    public static final String MSG_CLASS_NAME_USED = "分类名称已存在";
    public static final String MSG_CLASS_IN_USE = "该分类下有往来单位或子分类，不能删除";
    public static final String MSG_NOT_FOUND = "记录不存在";
    public static final String MSG_CLASS_SYS = "默认分类为系统初始化分类，不允许编辑、删除";
    public static final String MSG_NO_GENERAL_AP = "未设置通用账期";

    /** Field names of one kind of contact (customer or supplier). */
    private static final class Kind {
        final String entity, classEntity, id, name, code, prefix, initAmt, balance, relateField, nameUsed;

        Kind(String entity, String classEntity, String id, String name, String code, String prefix,
             String initAmt, String balance, String relateField, String nameUsed) {
            this.entity = entity;
            this.classEntity = classEntity;
            this.id = id;
            this.name = name;
            this.code = code;
            this.prefix = prefix;
            this.initAmt = initAmt;
            this.balance = balance;
            this.relateField = relateField;
            this.nameUsed = nameUsed;
        }
    }

    private static final Kind CLIENT = new Kind("Custom", "ClientClass", "ClientId", "ClientName", "ClientCode",
            "Client", "InitReceAmt", "receivables", "SupplierId", MSG_CUSTOM_NAME_USED);
    private static final Kind SUPPLIER = new Kind("Supplier", "SupplierClass", "SupplierId", "SupplierName",
            "SupplierCode", "Supplier", "InitPayAmt", "payables", "ClientId", MSG_SUPPLIER_NAME_USED);

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_CUSTOM_LIST, p -> list(CLIENT, p));
        server.on(ACT_CUSTOM_DETAIL, p -> detail(CLIENT, p, first(p, "ClientId", "RecordId", "CustomId")));
        server.on(ACT_CUSTOM_SAVE, p -> save(CLIENT, p));
        server.on(ACT_CUSTOM_STOP, p -> stop(CLIENT, p));
        server.on(ACT_CUSTOM_REMOVE, p -> remove(CLIENT, p));
        server.on(ACT_CUSTOM_CLASS_LIST, p -> classList(CLIENT, p));
        server.on(ACT_CUSTOM_CLASS_SAVE, p -> classSave(CLIENT, p));
        server.on(ACT_CUSTOM_CLASS_REMOVE, p -> classRemove(CLIENT, p));

        server.on(ACT_SUPPLIER_LIST, p -> list(SUPPLIER, p));
        server.on(ACT_SUPPLIER_EDIT, p -> detail(SUPPLIER, p, first(p, "RecordId", "SupplierId")));
        server.on(ACT_SUPPLIER_SAVE, p -> save(SUPPLIER, p));
        server.on(ACT_SUPPLIER_STOP, p -> stop(SUPPLIER, p));
        server.on(ACT_SUPPLIER_REMOVE, p -> remove(SUPPLIER, p));
        server.on(ACT_SUPPLIER_CLASS_LIST, p -> classList(SUPPLIER, p));
        server.on(ACT_SUPPLIER_CLASS_SAVE, p -> classSave(SUPPLIER, p));
        server.on(ACT_SUPPLIER_CLASS_REMOVE, p -> classRemove(SUPPLIER, p));

        server.on(ACT_BALANCE_BY_ID, this::balanceById);

        server.on(ACT_PENDING_LIST, this::pendingList);
        server.on(ACT_PENDING_DETAIL, this::pendingDetail);

        server.on(ACT_SHARE_CONFIG, p -> {
            JsonObject d = new JsonObject();
            d.addProperty("ConfigValue", config(p, p.str("ConfigKey")));
            return Answer.ok(d);
        });
        server.on(ACT_GLOBAL_AP_STATE, p -> Answer.ok(new JsonPrimitive("1".equals(config(p, "IsOpenAP")))));
        server.on(ACT_GENERAL_AP, p -> {
            JsonObject g = store.findFirst("GeneralAP", r -> p.contactId().equals(str(r, "ContactId")));
            return g == null ? Answer.fail(MSG_NO_GENERAL_AP) : Answer.ok(g);
        });
        BackendServer.Action before = server.action(ACT_SYSTEM_DEFAULTS);
        server.on(ACT_SYSTEM_DEFAULTS, p -> {
            Answer a = before == null ? null : before.handle(p);
            JsonObject d = a != null && a.isSuccess() && a.getData() != null && a.getData().isJsonObject()
                    ? a.getData().getAsJsonObject() : new JsonObject();
            d.add("DefaulstClientClassList", defaultClassList(CLIENT, p));
            d.add("DefaulstSupplierClassList", defaultClassList(SUPPLIER, p));
            return Answer.ok(d);
        });
    }

    /** The shop's switch, "0" when never set. */
    private String config(Params p, String key) {
        JsonObject c = store.findFirst("ContactsConfig", r -> p.contactId().equals(str(r, "ContactId"))
                && key.equals(str(r, "ConfigKey")));
        return c == null ? "0" : str(c, "ConfigValue");
    }

    /** The shop's system class of this kind, made the first time it is needed. */
    private JsonObject systemClass(Kind k, Params p) {
        List<JsonObject> sys = mine(k.classEntity, p, r -> "1".equals(str(r, "IsSys")));
        if (!sys.isEmpty()) {
            return sys.get(0);
        }
        JsonObject c = new JsonObject();
        c.addProperty("ClassName", DEFAULT_CLASS_NAME);
        c.addProperty("ParentClassId", "");
        c.addProperty("IsSys", "1");
        c.addProperty("ContactId", p.contactId());
        return store.insert(k.classEntity, "ClassId", c);
    }

    private JsonArray defaultClassList(Kind k, Params p) {
        JsonObject sys = systemClass(k, p);
        JsonObject o = new JsonObject();
        o.addProperty("ClassId", str(sys, "ClassId"));
        o.addProperty("ClassName", str(sys, "ClassName"));
        JsonArray list = new JsonArray();
        list.add(o);
        return list;
    }

    // ------------------------------------------------------------------ contacts

    /**
     * A page of the shop's customers (suppliers): keyword over name/code/link/tel, class, the
     * single field filters of the filter menu, stop state (StopSearch is the "show stopped ones
     * too" switch: "0" in use only, "1" or "" all; IsStop/StopState "0"/"1" that state), level,
     * ordered by OrderFlag (a field) and OrderType ("asc"/"desc").
     */
    private Answer list(Kind k, Params p) {
        String key = first(p, "SearchKeyword", "SearchKey", "SearchValue").trim();
        String classId = p.str("ClassId");
        String code = p.str("Code").trim();
        String name = first(p, "CustomName", "Name").trim();
        String link = p.str("Link").trim();
        String tel = p.str("Tel").trim();
        String remark = p.str("Remark").trim();
        String state = first(p, "IsStop", "StopState");
        String stop = state.isEmpty() && "0".equals(first(p, "StopSearch", "IsShowStop")) ? "0" : state;
        String level = p.str("CustomLevel");
        Predicate<JsonObject> f = r -> contains(r, key, k.name, k.code, k.prefix + "Link", k.prefix + "Tel")
                && (classId.isEmpty() || classId.equals(str(r, "ClassId")))
                && contains(r, code, k.code) && contains(r, name, k.name)
                && contains(r, link, k.prefix + "Link") && contains(r, tel, k.prefix + "Tel")
                && contains(r, remark, k.prefix + "Remark")
                && (stop.isEmpty() || "-1".equals(stop) || stop.equals(str(r, "IsStop")))
                && (level.isEmpty() || "-1".equals(level) || level.equals(str(r, "ClientRank")));
        List<JsonObject> rows = mine(k.entity, p, f);
        String order = p.str("OrderFlag");
        if (!order.isEmpty()) {
            java.util.Comparator<JsonObject> by = java.util.Comparator.comparing(r -> str(r, order));
            rows.sort("desc".equalsIgnoreCase(p.str("OrderType")) ? by.reversed() : by);
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /**
     * Data {CSId, Type, receivables (Type "1", customer) or payables ("2", supplier)}: the debt kept
     * on the record (opening debt, moved by receipts and payments) plus what the customer's sales
     * (supplier's purchases) not written back still leave unpaid, less what their returns still
     * leave to refund.
     */
    private Answer balanceById(Params p) {
        boolean supplier = !"1".equals(p.str("Type"));
        Kind k = supplier ? SUPPLIER : CLIENT;
        String id = p.str("CSId");
        JsonObject c = own(k.entity, p, id);
        if (c == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String kept = str(c, k.balance);
        double debt = number(kept.isEmpty() ? str(c, k.initAmt) : kept);
        String paid = supplier ? "RealPayAmt" : "ReceAmt";
        for (JsonObject b : mine(supplier ? "Buy" : "Sale", p, r -> id.equals(str(r, k.id)) && !"1".equals(str(r, "WriteBack")))) {
            debt += number(str(b, "FAReceAmt")) - number(str(b, paid));
        }
        for (JsonObject r : mine(supplier ? "BuyReturn" : "SaleReturn", p, x -> id.equals(str(x, k.id)) && !"1".equals(str(x, "WriteBack")))) {
            debt -= supplier ? number(str(r, "FAReceAmt")) - number(str(r, "RealReceAmt"))
                    : number(str(r, "PayAmt")) - number(str(r, "RealPayAmt"));
        }
        JsonObject d = new JsonObject();
        d.addProperty("CSId", id);
        d.addProperty("Type", supplier ? "2" : "1");
        d.addProperty(k.balance, amount(String.valueOf(debt)));
        return Answer.ok(d);
    }

    private Answer detail(Kind k, Params p, String id) {
        JsonObject r = own(k.entity, p, id);
        if (r == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        r.addProperty("CanEditInit", true);
        if (k == CLIENT && "1".equals(str(r, "IsAPOption"))) {
            // one account period per customer, kept on the customer record
            r.addProperty("APId", id);
            r.addProperty("IsDelAP", "0");
            r.addProperty("ApType", "1".equals(str(r, "ApType")) ? "1" : "2");
            r.addProperty("Period", str(r, "AccountPeriod"));
            r.addProperty("StartDate", str(r, "AccountStartTime"));
            r.addProperty("AccountDate", str(r, "AccountSettleTime"));
            String limit = str(r, "ApCreditLimit");
            r.addProperty("CreditLimit", limit.isEmpty() ? "0" : limit);
        }
        return Answer.ok(r);
    }

    private Answer save(Kind k, Params p) {
        JsonObject pending = null;
        if (k == CLIENT && !p.str("OrderPlusUserId").isEmpty()) {
            pending = own("OrderPlusUser", p, p.str("OrderPlusUserId"));
            if (pending != null && !"0".equals(str(pending, "ExamineState"))) {
                pending = null;
            }
        }
        if (pending != null && "0".equals(first(p, "ExamineStatus", "ExamineFlag"))) {
            JsonObject refused = new JsonObject();
            refused.addProperty("ExamineState", "2");
            return Answer.ok(MSG_SAVED, store.update("OrderPlusUser", str(pending, "UserId"), refused));
        }
        String name = p.str("Name").trim();
        if (name.isEmpty()) {
            return Answer.fail(MSG_NAME_EMPTY);
        }
        String id = first(p, "RecordId", "ClientId");
        if (!mine(k.entity, p, r -> name.equals(str(r, k.name)) && !str(r, k.id).equals(id)).isEmpty()) {
            return Answer.fail(k.nameUsed);
        }
        JsonObject old = id.isEmpty() ? null : own(k.entity, p, id);
        if (!id.isEmpty() && old == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String stop = flag(first(p, "StopStatus", "StopFlag"));
        String def = "1".equals(stop) ? "0" : flag(p.str("DefaultOption"));
        JsonObject c = new JsonObject();
        c.addProperty(k.name, name);
        c.addProperty(k.code, p.str("Code").trim());
        String classId = first(p, "CustomClassId", "ClassId");
        if (classId.isEmpty()) {
            classId = str(systemClass(k, p), "ClassId");
        }
        c.addProperty("ClassId", classId);
        JsonObject cls = classId.isEmpty() ? null : own(k.classEntity, p, classId);
        c.addProperty("ClassName", cls == null ? "" : str(cls, "ClassName"));
        String relateId = p.str("RelatedId");
        c.addProperty("RelateId", relateId);
        c.addProperty(k.relateField, relateId);
        JsonObject rel = relateId.isEmpty() ? null : own(k == CLIENT ? "Supplier" : "Custom", p, relateId);
        c.addProperty("RelateName", rel == null ? "" : str(rel, k == CLIENT ? "SupplierName" : "ClientName"));
        c.addProperty("DefaultOption", def);
        c.addProperty("IsShared", flag(first(p, "IsShared", "SharedFlag")));
        String initAmt = amount(p.str("InitAmt"));
        c.addProperty(k.initAmt, initAmt);
        if (old == null) {
            c.addProperty(k.balance, initAmt);
        } else {
            double before = number(str(old, k.balance)) - number(str(old, k.initAmt));
            c.addProperty(k.balance, amount(String.valueOf(before + number(initAmt))));
        }
        c.addProperty("CompanyTel", p.str("ComTel"));
        c.addProperty(k.prefix + "Link", p.str("Link"));
        c.addProperty(k.prefix + "Tel", p.str("Tel"));
        c.addProperty(k.prefix + "Fax", p.str("Fax"));
        c.addProperty(k.prefix + "Email", p.str("Email"));
        c.addProperty(k.prefix + "ZipCode", p.str("ZipCode"));
        c.addProperty(k.prefix + "QQ", p.str("Qq"));
        c.addProperty(k.prefix + "Address", first(p, "Address", "Addr"));
        c.addProperty(k.prefix + "Remark", p.str("Remark"));
        c.addProperty("IsStop", stop);
        String branch = p.str("BranchId");
        c.addProperty("BranchId", branch.isEmpty() ? p.str("LoginUserBranchId") : branch);
        if (k == CLIENT) {
            if (pending != null) {
                c.addProperty("OrderPlusUserId", str(pending, "UserId"));
                c.addProperty("UserLoginName", str(pending, "UserLoginName"));
            }
            String busiUser = first(p, "BusinessDropDown", "BusinessSelect");
            if (!busiUser.isEmpty() || p.has("BusinessDropDown") || p.has("BusinessSelect")) {
                c.addProperty("BusiUserId", busiUser);
                c.addProperty("BusiUserName", first(p, "BusinessDropDown2", "BusinessSelect2"));
            }
            String level = first(p, "LevelId", "CustomLevelId");
            c.addProperty("ClientRank", level.isEmpty() ? "0" : level);
            if (p.has("IsAPOption")) {
                c.addProperty("IsAPOption", flag(p.str("IsAPOption")));
                for (String f : new String[] {"ApType", "AccountPeriod", "AccountStartTime", "AccountSettleTime", "ApCreditLimit"}) {
                    c.addProperty(f, p.str(f).trim());
                }
            }
            if (old == null) {
                c.addProperty("TemporaryClient", "0");
            }
        }
        c.addProperty("LastModifyDate", now());
        JsonObject saved;
        if (old == null) {
            c.addProperty("ContactId", p.contactId());
            c.addProperty("CreateDate", now());
            saved = store.insert(k.entity, k.id, c);
        } else {
            saved = store.update(k.entity, id, c);
        }
        if ("1".equals(def)) {
            clearOtherDefaults(k, p, str(saved, k.id));
        }
        link(k, p, str(saved, k.id), name, old == null ? "" : str(old, "RelateId"), relateId);
        if (pending != null) {
            JsonObject passed = new JsonObject();
            passed.addProperty("ExamineState", "1");
            passed.addProperty("ClientId", str(saved, k.id));
            store.update("OrderPlusUser", str(pending, "UserId"), passed);
        }
        return Answer.ok(MSG_SAVED, saved);
    }

    private void clearOtherDefaults(Kind k, Params p, String keepId) {
        JsonObject off = new JsonObject();
        off.addProperty("DefaultOption", "0");
        for (JsonObject r : mine(k.entity, p, r -> "1".equals(str(r, "DefaultOption")) && !keepId.equals(str(r, k.id)))) {
            store.update(k.entity, str(r, k.id), off);
        }
    }

    /** CustomState (State) is the new state: "1" stops, "0" starts again. A stopped record stops being the default. */
    private Answer stop(Kind k, Params p) {
        String id = first(p, "CustomId", "RecordId");
        if (own(k.entity, p, id) == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String state = flag(first(p, "CustomState", "State"));
        JsonObject f = new JsonObject();
        f.addProperty("IsStop", state);
        if ("1".equals(state)) {
            f.addProperty("DefaultOption", "0");
        }
        return Answer.ok("1".equals(state) ? MSG_STOPPED : MSG_STARTED, store.update(k.entity, id, f));
    }

    private Answer remove(Kind k, Params p) {
        String id = first(p, "RecordId", "CustomId");
        if (own(k.entity, p, id) == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        link(k, p, id, "", str(own(k.entity, p, id), "RelateId"), "");
        store.delete(k.entity, id);
        return Answer.ok(MSG_REMOVED, null);
    }

    /**
     * Keeps a customer-supplier relation on both sides: the record now related (other kind) points
     * back at this one, the one related before no longer does.
     */
    private void link(Kind k, Params p, String id, String name, String before, String after) {
        Kind o = k == CLIENT ? SUPPLIER : CLIENT;
        if (!before.isEmpty() && !before.equals(after) && own(o.entity, p, before) != null) {
            JsonObject off = new JsonObject();
            off.addProperty("RelateId", "");
            off.addProperty("RelateName", "");
            off.addProperty(o.relateField, "");
            store.update(o.entity, before, off);
        }
        if (!after.isEmpty() && own(o.entity, p, after) != null) {
            JsonObject on = new JsonObject();
            on.addProperty("RelateId", id);
            on.addProperty("RelateName", name);
            on.addProperty(o.relateField, id);
            store.update(o.entity, after, on);
        }
    }

    // ------------------------------------------------------------------ online-shop members waiting for review

    /** A page of the shop's members waiting for review; the keyword looks at name, login, link and tel. */
    private Answer pendingList(Params p) {
        String key = first(p, "SearchValue", "SearchKeyword").trim();
        String name = p.str("Name").trim();
        String link = p.str("Link").trim();
        String tel = p.str("Tel").trim();
        List<JsonObject> rows = mine("OrderPlusUser", p, r -> "0".equals(str(r, "ExamineState"))
                && contains(r, key, "ClientName", "UserLoginName", "ClientLink", "ClientTel")
                && contains(r, name, "ClientName") && contains(r, link, "ClientLink") && contains(r, tel, "ClientTel"));
        for (JsonObject r : rows) {
            r.addProperty("ClientId", "");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /**
     * The member's request by login name. When a customer with the same phone number is already
     * kept, IsExist is true and ClientInfo is that customer, so the review can link them.
     */
    private Answer pendingDetail(Params p) {
        String login = p.str("UserLoginName");
        List<JsonObject> found = mine("OrderPlusUser", p, r -> login.equals(str(r, "UserLoginName"))
                && "0".equals(str(r, "ExamineState")));
        if (found.isEmpty()) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        JsonObject d = found.get(0);
        String tel = str(d, "ClientTel");
        List<JsonObject> same = tel.isEmpty() ? new java.util.ArrayList<>()
                : mine(CLIENT.entity, p, r -> tel.equals(str(r, "ClientTel")));
        d.addProperty("IsExist", !same.isEmpty());
        if (!same.isEmpty()) {
            d.add("ClientInfo", same.get(0));
        }
        return Answer.ok(d);
    }

    // ------------------------------------------------------------------ classes

    private Answer classList(Kind k, Params p) {
        systemClass(k, p);
        String parent = p.str("ParentClassId");
        List<JsonObject> rows = mine(k.classEntity, p, r -> parent.equals(str(r, "ParentClassId")));
        for (JsonObject r : rows) {
            String id = str(r, "ClassId");
            r.addProperty("ChildCount", mine(k.classEntity, p, c -> id.equals(str(c, "ParentClassId"))).size());
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /** EditingClassId renames that class, otherwise a new one goes under ParentClassId. */
    private Answer classSave(Kind k, Params p) {
        String name = p.str("ClassName").trim();
        if (name.isEmpty()) {
            return Answer.fail(MSG_CLASS_NAME_EMPTY);
        }
        String id = p.str("EditingClassId");
        String parent = p.str("ParentClassId");
        if (!mine(k.classEntity, p, r -> name.equals(str(r, "ClassName")) && parent.equals(str(r, "ParentClassId"))
                && !id.equals(str(r, "ClassId"))).isEmpty()) {
            return Answer.fail(MSG_CLASS_NAME_USED);
        }
        JsonObject c = new JsonObject();
        c.addProperty("ClassName", name);
        JsonObject saved;
        if (id.isEmpty()) {
            c.addProperty("ParentClassId", parent);
            c.addProperty("IsSys", "0");
            c.addProperty("ContactId", p.contactId());
            saved = store.insert(k.classEntity, "ClassId", c);
        } else {
            JsonObject cls = own(k.classEntity, p, id);
            if (cls == null) {
                return Answer.fail(MSG_NOT_FOUND);
            }
            if ("1".equals(str(cls, "IsSys"))) {
                return Answer.fail(MSG_CLASS_SYS);
            }
            saved = store.update(k.classEntity, id, c);
            JsonObject named = new JsonObject();
            named.addProperty("ClassName", name);
            for (JsonObject r : mine(k.entity, p, r -> id.equals(str(r, "ClassId")))) {
                store.update(k.entity, str(r, k.id), named);
            }
        }
        return Answer.ok(MSG_SAVED, saved);
    }

    private Answer classRemove(Kind k, Params p) {
        String id = p.str("ClassId");
        JsonObject cls = own(k.classEntity, p, id);
        if (cls == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        if ("1".equals(str(cls, "IsSys"))) {
            return Answer.fail(MSG_CLASS_SYS);
        }
        if (!mine(k.classEntity, p, r -> id.equals(str(r, "ParentClassId"))).isEmpty()
                || !mine(k.entity, p, r -> id.equals(str(r, "ClassId"))).isEmpty()) {
            return Answer.fail(MSG_CLASS_IN_USE);
        }
        store.delete(k.classEntity, id);
        return Answer.ok(MSG_REMOVED, null);
    }

    // ------------------------------------------------------------------ helpers

    private List<JsonObject> mine(String entity, Params p, Predicate<JsonObject> filter) {
        String shop = p.contactId();
        return store.filter(entity, r -> shop.equals(str(r, "ContactId")) && filter.test(r));
    }

    private JsonObject own(String entity, Params p, String id) {
        return StartActions.own(store, entity, null, p, id);
    }

    /** The first of the named parameters that is not empty, or "". */
    private static String first(Params p, String... names) {
        for (String n : names) {
            String v = p.str(n);
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    private static String flag(String v) {
        return "1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()) ? "1" : "0";
    }

    private static double number(String v) {
        try {
            return v == null || v.trim().isEmpty() ? 0 : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String amount(String v) {
        return String.format(Locale.US, "%.2f", number(v));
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
