// Stand-in for the shop back-end server (not available): the actions of the program's start —
// register a shop account, log in, the home page's figures, and the request to upgrade an account.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Register / login / home.
 * <ul>
 * <li>Entity "VeriCode": {Phone, Code, CreateDate} — one per code request. No SMS service stands
 * behind the stand-in: the code is only stored (a test reads it from the {@link Store}).</li>
 * <li>Entity "Contact": the shop {ContactId, ContactName, ContactCode, TradeId, ..., UpdateState (1: its
 * data is to be moved to the new program; only test code stores it), SynType/SynDate (the move asked
 * for)}.</li>
 * <li>Entity "User": an account of a shop {UserId, ContactId, UserLoginName, PasswordMD5, IsAdmin,
 * BranchId, DefaultWarehouseId, Token, LastLoginDate, ...}; the password is kept only as its MD5
 * digest. The shop's owner (the administrator) holds every menu of {@link #OWNER_MENUS} with the
 * permissions its screens check, as LoginUserPerm [{MenuId, Perms [codes]}].</li>
 * <li>Entities "Branch" {BranchId, ContactId, BranchName, IsSysBranch}, "Warehouse" {WarehouseId,
 * ContactId, BranchId, WarehouseName, IsDefault} and "SysConfig" (one per shop: the settings the
 * login answer carries, e.g. CountDecimalDigits, IsOpenIO) — a new shop gets its head branch, a
 * default warehouse and default settings.</li>
 * <li>Entity "Sale": sales stored by the sale screens; the home page sums those of today per shop
 * from {ContactId, SaleDate (yyyy-MM-dd...), TotalAmt, CostAmt}.</li>
 * </ul>
 */
public class StartActions implements BackendServer.ActionGroup {

    public static final String ACT_REGISTER_CODE = "RegisterBusiness.ACT_RegisterYzm";
    public static final String ACT_REGISTER = "RegisterBusiness.RegisterSubmitPhone";
    public static final String ACT_LOGIN = "LoginBusiness.ACT_PhoneLogin";
    public static final String ACT_SALE_FOR_MAIN = "ACT_Main_QuerySaleForMain";
    public static final String ACT_LAST_MONEY_RECORD = "ACT_Main_QueryLastMoneyRecord";
    public static final String ACT_CONFIG_SN = "ACT_Config_Sn";
    public static final String ACT_CONFIG_PRICE_DIGITS = "ACT_SysConfig_PriceDecimalDigits";
    public static final String ACT_UPDATE_TRADE = "User.UpdateTrade";
    public static final String ACT_SYN_TO_QSM = "SynDataToQSM.SYN";

    /** The refusal the login screen shows for an unknown account or a wrong password. */
    public static final String MSG_WRONG_PASSWORD = "用户名或密码错误";

    /**
     * The menus the owner of a new shop may use, in the order the home page lists them (grouped by
     * parent menu), each with the permission codes its screens check.
     */
    static final String[][] OWNER_MENUS = {
        {"100100", "PERM_VIEW", "PERM_ADD", "PERM_AUDIT", "PERM_PRINT", "PERM_WB"},
        {"100101", "PERM_VIEW", "PERM_ADD", "PERM_PRINT", "PERM_SEND_BILL", "PERM_WB"},
        {"100102", "PERM_VIEW", "PERM_ADD", "PERM_PRINT", "PERM_SEND_BILL", "PERM_WB"},
        {"100200", "PERM_VIEW", "PERM_ADD", "PERM_AUDIT", "PERM_PRINT", "PERM_WB"},
        {"100201", "PERM_VIEW", "PERM_ADD", "PERM_PRINT", "PERM_SEND_BILL", "PERM_WB"},
        {"100202", "PERM_VIEW", "PERM_ADD", "PERM_PRINT", "PERM_SEND_BILL", "PERM_WB"},
        {"100301", "PERM_VIEW", "PERM_ADD", "PERM_PRINT", "PERM_WAREHOUSE_OUT", "PERM_WB"},
        {"100302", "PERM_VIEW", "PERM_ADD", "PERM_PRINT", "PERM_WAREHOUSE_IN", "PERM_WB"},
        {"100305", "PERM_VIEW", "PERM_STOCK_DETAIL"},
        {"100306", "PERM_VIEW", "PERM_ADD", "PERM_ADD_EDIT", "PERM_WB"},
        {"100307", "PERM_VIEW", "PERM_ADD", "PERM_PRINT", "PERM_WB"},
        {"100400", "PERM_VIEW", "PERM_JD"},
        {"110101", "PERM_VIEW", "PERM_ADD", "PERM_WB"},
        {"110102", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE"},
        {"110201", "PERM_VIEW", "PERM_ADD", "PERM_REC", "PERM_PRINT", "PERM_SEND_BILL", "PERM_WB"},
        {"110202", "PERM_VIEW", "PERM_ADD", "PERM_PAY", "PERM_PRINT", "PERM_WB"},
        {"110203", "PERM_VIEW"},
        {"110204", "PERM_VIEW", "PERM_ADD", "PERM_WB"},
        {"110205", "PERM_VIEW", "PERM_ADD", "PERM_WB"},
        {"120101", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE", "PERM_STOP", "PERM_INIT_DUE", "PERM_AUDIT"},
        {"120102", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE", "PERM_STOP", "PERM_INIT_DUE"},
        {"130101", "PERM_VIEW"},
        {"130102", "PERM_VIEW"},
        {"130202", "PERM_VIEW"},
        {"130203", "PERM_VIEW"},
        {"140101", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE", "PERM_STOP", "PERM_INIT_STOCK"},
        {"140104", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE", "PERM_STOP"},
        {"140105", "PERM_VIEW", "PERM_ADD_EDIT"},
        {"140110", "PERM_VIEW"},
        {"140201", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE", "PERM_INIT_ACCOUNT"},
        {"160101", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE", "PERM_STOP"},
        {"160301", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE", "PERM_STOP"},
        {"160401", "PERM_VIEW", "PERM_ADD_EDIT", "PERM_DELETE"},
        {"160501", "PERM_VIEW"},
        {"160001", "PERM_VIEW"},
        {"160002", "PERM_VIEW"},
        {"160003", "PERM_VIEW"},
    };

    private final SecureRandom random = new SecureRandom();
    private Store store;
    private BackendServer server;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        this.server = server;
        server.on(ACT_REGISTER_CODE, this::sendCode);
        server.on(ACT_REGISTER, this::registerShop);
        server.on(ACT_LOGIN, this::login);
        server.on(ACT_SALE_FOR_MAIN, this::saleForMain);
        server.on(ACT_UPDATE_TRADE, this::updateTrade);
        server.on(ACT_LAST_MONEY_RECORD, this::lastMoneyRecord);
        server.on(ACT_CONFIG_SN, p -> configValue(p, "IsOpenSN"));
        server.on(ACT_CONFIG_PRICE_DIGITS, p -> configValue(p, "PriceDecimalDigits"));
        server.on(ACT_SYN_TO_QSM, this::synToQsm);
    }

    private Answer sendCode(Params p) {
        String phone = p.str("Phone").trim();
        if (!phone.matches("1\\d{10}")) {
            return Answer.fail("手机号码格式错误");
        }
        if (findUser(phone) != null) {
            return Answer.fail("该手机号已注册");
        }
        JsonObject code = new JsonObject();
        code.addProperty("Phone", phone);
        code.addProperty("Code", String.format(Locale.US, "%06d", random.nextInt(1000000)));
        code.addProperty("CreateDate", now());
        store.insert("VeriCode", "Id", code);
        return Answer.ok("验证码已发送", new JsonObject());
    }

    private Answer registerShop(Params p) {
        String phone = p.str("Phone").trim();
        String password = p.str("Password");
        if (!phone.matches("1\\d{10}")) {
            return Answer.fail("手机号码格式错误");
        }
        if (password.length() < 6 || password.length() > 14) {
            return Answer.fail("密码长度需介于6~14个字符之间的非空格字符");
        }
        if (!password.equals(p.str("RePassword"))) {
            return Answer.fail("确认密码与密码不一致");
        }
        if (findUser(phone) != null) {
            return Answer.fail("该手机号已注册");
        }
        List<JsonObject> codes = store.filter("VeriCode", r -> phone.equals(r.get("Phone").getAsString()));
        if (codes.isEmpty() || !codes.get(codes.size() - 1).get("Code").getAsString().equals(p.str("VeriCode").trim())) {
            return Answer.fail("验证码错误");
        }
        for (JsonObject c : codes) {
            store.delete("VeriCode", c.get("Id").getAsString());
        }

        String contactName = p.str("ContactName").trim();
        JsonObject shop = new JsonObject();
        shop.addProperty("ContactName", contactName.isEmpty() ? phone : contactName);
        shop.addProperty("ContactCode", "C" + phone);
        shop.addProperty("TradeId", p.str("BusinessType"));
        shop.addProperty("TradeName", CommonActions.tradeName(p.str("BusinessType")));
        shop.addProperty("LinkMan", p.str("LinkMan"));
        shop.addProperty("LinkTel", p.str("LinkTel"));
        shop.addProperty("Inviter", p.str("Inviter"));
        shop.addProperty("CreateDate", now());
        shop = store.insert("Contact", "ContactId", shop);

        // Every shop starts with its head branch and its first set of books.
        JsonObject branch = new JsonObject();
        branch.addProperty("ContactId", shop.get("ContactId").getAsString());
        branch.addProperty("BranchName", "总店");
        branch.addProperty("IsSysBranch", true);
        branch = store.insert("Branch", "BranchId", branch);

        JsonObject warehouse = new JsonObject();
        warehouse.addProperty("ContactId", shop.get("ContactId").getAsString());
        warehouse.addProperty("BranchId", branch.get("BranchId").getAsString());
        warehouse.addProperty("WarehouseName", "默认仓库");
        warehouse.addProperty("IsDefault", true);
        warehouse = store.insert("Warehouse", "WarehouseId", warehouse);

        store.insert("SysConfig", "SysConfigId", defaultConfig(shop.get("ContactId").getAsString()));

        JsonObject user = new JsonObject();
        user.addProperty("ContactId", shop.get("ContactId").getAsString());
        user.addProperty("UserLoginName", phone);
        user.addProperty("UserName", p.str("LinkMan").trim().isEmpty() ? phone : p.str("LinkMan").trim());
        user.addProperty("PasswordMD5", md5(password));
        user.addProperty("IsAdmin", true);
        user.add("LoginUserPerm", ownerMenus());
        user.addProperty("BranchId", branch.get("BranchId").getAsString());
        user.addProperty("DefaultWarehouseId", warehouse.get("WarehouseId").getAsString());
        user.addProperty("CreateDate", now());
        store.insert("User", "UserId", user);
        return Answer.ok("注册成功", new JsonObject());
    }

    /**
     * Logs in with the login name (or phone) and the password's MD5 digest. The answer's Data is
     * the logged-in user's information that the app keeps for the session.
     */
    private Answer login(Params p) throws Exception {
        // LoginBusiness.phoneLogin(code, password, type, deviceId): type 0 = login name and
        // password, 1 = WeChat authorisation code (WeChat sign-in is not rebuilt)
        if (p.integer("Param3", 0) != 0) {
            return Answer.fail("微信登录不可用");
        }
        String name = p.str("Code").trim();
        String sent = p.str("LoginPassword");
        JsonObject user = findUser(name);
        if (user == null || !(sent.equalsIgnoreCase(user.get("PasswordMD5").getAsString()))) {
            return Answer.fail(MSG_WRONG_PASSWORD);
        }
        String userId = user.get("UserId").getAsString();
        JsonObject login = new JsonObject();
        login.addProperty("Token", UUID.randomUUID().toString());
        login.addProperty("LastLoginDate", now());
        boolean firstLogin = !user.has("LastLoginDate");
        user = store.update("User", userId, login);
        return Answer.ok(loginInfo(user, firstLogin));
    }

    /**
     * The session information of one user: the fields UserLoginInfo and the screens read after
     * login, from the user, the shop, its branch and the shop's settings.
     */
    JsonObject loginInfo(JsonObject user, boolean firstLogin) throws Exception {
        String shopId = str(user, "ContactId");
        JsonObject shop = store.find("Contact", shopId);
        JsonObject branch = store.find("Branch", str(user, "BranchId"));
        JsonObject sysBranch = store.findFirst("Branch", r -> shopId.equals(str(r, "ContactId"))
                && r.get("IsSysBranch").getAsBoolean());
        JsonObject config = store.findFirst("SysConfig", r -> shopId.equals(str(r, "ContactId")));

        JsonObject d = new JsonObject();
        for (String f : new String[] {"UserId", "UserLoginName", "UserName", "IsAdmin", "Token", "DefaultWarehouseId"}) {
            d.add(f, user.get(f));
        }
        d.addProperty("IsFirstLogin", firstLogin);
        d.addProperty("LoginFlag", false);
        d.add("LoginUserPerm", user.has("LoginUserPerm") ? user.get("LoginUserPerm") : new JsonArray());
        d.add("BasePerms", user.has("BasePerms") ? user.get("BasePerms") : new JsonArray());
        for (String f : new String[] {"ContactId", "ContactName", "ContactCode", "TradeId", "TradeName", "Address", "Note"}) {
            d.addProperty(f, str(shop, f));
        }
        d.addProperty("SOBId", shopId);
        d.addProperty("LoginSobState", 0);
        d.addProperty("BranchId", str(branch, "BranchId"));
        d.addProperty("BranchName", str(branch, "BranchName"));
        d.addProperty("IsSysBranch", branch.get("IsSysBranch").getAsBoolean());
        d.addProperty("SysBranchId", str(sysBranch, "BranchId"));
        d.addProperty("NameSpace", nameSpace(server));
        // pay, push and share services are not rebuilt: the shop is "not paid", no online payment,
        // and past its deadline unless a later one is stored for it (nothing here stores one)
        d.addProperty("IsPay", false);
        d.addProperty("IsDeadLine", isPastDeadLine(shop));
        d.addProperty("DeadLineDate", deadLine(shop));
        d.addProperty("OpenWXPay", false);
        d.addProperty("OpenAliPay", false);
        // web orders still to be handled: those the web order list shows under 待处理 (QryType 1)
        JsonObject toHandle = new JsonObject();
        toHandle.addProperty("ContactId", shopId);
        toHandle.addProperty("QryType", 1);
        d.addProperty("NeedHandleOrderCount", server.action(SalesActions.ACT_ONLINE_LIST).handle(new Params(toHandle))
                .getData().getAsJsonArray().size());
        // 1: the shop's data is to be moved to the new program (stored on the shop; nothing here stores it)
        d.addProperty("UpdateState", num(shop, "UpdateState").intValue());
        // users the shop may have (the buy screen starts from it): as stored, else those it has
        d.addProperty("AllowEmpCount", str(shop, "AllowEmpCount").isEmpty()
                ? String.valueOf(store.filter("User", r -> shopId.equals(str(r, "ContactId"))).size())
                : str(shop, "AllowEmpCount"));
        // the paid state and the deadline stay as worked out from the shop, whatever the settings hold
        for (Map.Entry<String, JsonElement> e : config.entrySet()) {
            if (!Arrays.asList("ContactId", "SysConfigId", "IsPay", "IsDeadLine", "DeadLineDate").contains(e.getKey())) {
                d.add(e.getKey(), e.getValue());
            }
        }
        return d;
    }

    /** The shop's paid-until day (yyyy-MM-dd): the stored DeadLineDate, else the day it registered. */
    static String deadLine(JsonObject shop) {
        String date = str(shop, "DeadLineDate").isEmpty() ? str(shop, "CreateDate") : str(shop, "DeadLineDate");
        return date.length() > 10 ? date.substring(0, 10) : date;
    }

    /** A shop is past its deadline unless its deadline is later than today. */
    static boolean isPastDeadLine(JsonObject shop) {
        return deadLine(shop).compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())) <= 0;
    }

    /**
     * The web store's address (NameSpace of the login answer): this server's; the web store itself
     * is another program, not rebuilt here.
     */
    static String nameSpace(BackendServer server) {
        return "http://127.0.0.1:" + server.port();
    }

    /** LoginUserPerm of a shop's owner: every menu of {@link #OWNER_MENUS} with its permissions. */
    static JsonArray ownerMenus() {
        JsonArray menus = new JsonArray();
        for (String[] m : OWNER_MENUS) {
            JsonObject menu = new JsonObject();
            menu.addProperty("MenuId", m[0]);
            JsonArray perms = new JsonArray();
            for (int i = 1; i < m.length; i++) {
                perms.add(m[i]);
            }
            menu.add("Perms", perms);
            menus.add(menu);
        }
        return menus;
    }

    /** The settings a new shop starts with (the settings screens change them later). */
    static JsonObject defaultConfig(String shopId) {
        JsonObject c = new JsonObject();
        c.addProperty("ContactId", shopId);
        c.addProperty("CountDecimalDigits", 2);
        c.addProperty("PriceDecimalDigits", 2);
        c.addProperty("OddProcess", 0);
        for (String flag : new String[] {"IsOpenMultiWarehouse", "IsOpenIO", "IsOpenSN", "IsAllowNegativeInventory",
                "IsCheckSalePrice", "IsOpenQuickPrint", "IsOpenWriteOff", "IsOpenAccountPeriod",
                "IsOpenSaleDetailDiscount", "IsOpenCustomLevel", "IsOpenClientRankPrice", "IsOpenSaleTaxRate",
                "IsOpenBuyTaxRate", "IsOpenAutoCompleteBuyReceiveAmt", "IsShareCustomer", "IsShareSupplier",
                "IsAutoProductRelate", "ShowOnlineOrder"}) {
            c.addProperty(flag, false);
        }
        c.addProperty("SaleTaxRate", "0");
        c.addProperty("BuyTaxRate", "0");
        JsonArray rates = new JsonArray();
        rates.add(100);
        rates.add(100);
        rates.add(100);
        c.add("ClientPFRates", rates);
        c.addProperty("LastBalanceDate", "");
        c.addProperty("OnceBalanceTime", "");
        return c;
    }

    /** Changes the caller's shop's trade (industry). */
    private Answer updateTrade(Params p) {
        if (p.str("TradeId").trim().isEmpty()) {
            return Answer.fail("请选择商户行业");
        }
        JsonObject change = new JsonObject();
        change.addProperty("TradeId", p.str("TradeId"));
        change.addProperty("TradeName", p.str("TradeName"));
        JsonObject shop = store.update("Contact", p.contactId(), change);
        return shop == null ? Answer.fail("商户不存在") : Answer.ok("保存成功", new JsonObject());
    }

    /** Today's sales of the caller's shop: amount, gross profit and number of sales. */
    private Answer saleForMain(Params p) {
        String shop = p.contactId();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        BigDecimal money = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        int count = 0;
        for (JsonObject s : store.filter("Sale", r -> shop.equals(str(r, "ContactId"))
                && str(r, "SaleDate").startsWith(today))) {
            money = money.add(num(s, "TotalAmt"));
            cost = cost.add(num(s, "CostAmt"));
            count++;
        }
        JsonObject d = new JsonObject();
        d.addProperty("SalesMoney", money.setScale(2, RoundingMode.HALF_UP).toPlainString());
        d.addProperty("SalesGrossProfit", money.subtract(cost).setScale(2, RoundingMode.HALF_UP).toPlainString());
        d.addProperty("SalesItems", String.valueOf(count));
        return Answer.ok(d);
    }

    /**
     * The home page's "latest" lines: the amount of the shop's last stored sale ("Sale", TotalAmt)
     * and last purchase ("Buy", TotalAmt); a line whose kind has no record yet is left out.
     */
    private Answer lastMoneyRecord(Params p) {
        String shop = p.contactId();
        JsonObject d = new JsonObject();
        List<JsonObject> sales = store.filter("Sale", r -> shop.equals(str(r, "ContactId")));
        if (!sales.isEmpty()) {
            d.addProperty("SaleAmt", num(sales.get(sales.size() - 1), "TotalAmt").toPlainString());
        }
        List<JsonObject> buys = store.filter("Buy", r -> shop.equals(str(r, "ContactId")));
        if (!buys.isEmpty()) {
            d.addProperty("BuyAmt", num(buys.get(buys.size() - 1), "TotalAmt").toPlainString());
        }
        return Answer.ok(d);
    }

    /**
     * The upgrade screen's request to move the account's data to the new program (SynType 1 now,
     * 2 tonight): the user's password, as typed, must be right; the request is stored on the shop.
     * The move itself is not rebuilt.
     */
    private Answer synToQsm(Params p) {
        JsonObject user = findUser(p.str("LoginPhone").trim());
        if (user == null || !md5(p.str("LoginPassword")).equalsIgnoreCase(str(user, "PasswordMD5"))) {
            return Answer.fail(MSG_WRONG_PASSWORD);
        }
        JsonObject request = new JsonObject();
        request.addProperty("SynType", p.integer("SynType", 2));
        request.addProperty("SynDate", now());
        store.update("Contact", str(user, "ContactId"), request);
        return Answer.ok("提交成功", new JsonObject());
    }

    /** One setting of the caller's shop as {ConfigValue}: flags as 0/1, numbers as they are. */
    private Answer configValue(Params p, String code) {
        JsonObject config = store.findFirst("SysConfig", r -> p.contactId().equals(str(r, "ContactId")));
        if (config == null || !config.has(code)) {
            return Answer.fail("账套不存在");
        }
        JsonElement v = config.get(code);
        JsonObject d = new JsonObject();
        d.addProperty("ConfigCode", code);
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
            d.addProperty("ConfigValue", v.getAsBoolean() ? 1 : 0);
        } else {
            d.add("ConfigValue", v);
        }
        return Answer.ok(d);
    }

    private JsonObject findUser(String loginName) {
        return store.findFirst("User", r -> loginName.equalsIgnoreCase(r.get("UserLoginName").getAsString()));
    }

    static String str(JsonObject o, String f) {
        JsonElement e = o == null ? null : o.get(f);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /**
     * The record of the entity with the id if it belongs to the calling shop, or null; with an
     * idField, a record whose idField holds the id in another case also counts.
     */
    static JsonObject own(Store store, String entity, String idField, Params p, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        JsonObject r = store.find(entity, id);
        if (r == null && idField != null) {
            r = store.findFirst(entity, x -> id.equalsIgnoreCase(str(x, idField)));
        }
        return r != null && p.contactId().equals(str(r, "ContactId")) ? r : null;
    }

    static BigDecimal num(JsonObject r, String field) {
        String s = str(r, field).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
