// Stand-in for the shop back-end server (not available): the actions of the shell part (daily
// sign-in and points, feedback count, pay state, buying the program, the version check) and the
// home page's in/out state.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Sign-ins are stored per user and day (entity "PointSign"); the month's sign days and the points
 * come from them. Feedback tickets (entity "FeedBack") are only counted: the pay service is not rebuilt, so buying
 * is refused as "not paid", no payment is ever stored, and the shop stays past its deadline.
 * Recommended apps are the server's catalogue (entity "RecommendApp" {RecAppId, RecAppName,
 * RecAppDesc, RecAppIcon, RecAppPackageName, RecAppUrl}); a tap on one is kept as
 * "RecommendAppClick" {RecAppId, ClickType, ContactId, UserId, CreateDate}.
 * An uploaded file is kept as "OssObject" {Bucket, ObjectKey, FileName, Size, Content (Base64)};
 * a later upload under the same key replaces it.
 * Binding a WeChat account starts by checking the account typed: {State 1 (a stored user's login
 * name), 3 (not registered), IsBindWX (the user already holds a WXUnionId), IsRegisterQSM false}.
 * The home page's in/out state counts the shop's bills that wait for stock out ("Sale",
 * "BuyReturn") or stock in ("Buy", "SaleReturn") with IOState "1", made after the time the user
 * last read that list.
 * Data sync: the check before the first sync lets the shop's users download everything (the
 * stand-in keeps no database file, so all comes by the incremental sync); the upload keeps each row
 * changed offline as "SyncRow" {ContactId, SOBId, TableName, Row, UserId, TransNo, UploadDate}; the
 * main screen's sync check answers how many rows the shop's set of books holds uploaded and when the
 * last came.
 * The version check answers the newest version stored for the app ("MobileVersion" {AppId,
 * VersionName, Note}) when it is newer than the one the app sends, else "already the newest".
 * The shop's points are the sum of its users' sign-in points.
 */
public class ShellActions implements BackendServer.ActionGroup {

    public static final String ACT_POINT_SIGN = "IntegralBusiness.ACT_PointSign";
    public static final String ACT_POINT_MONTH_SIGN_DAYS = "IntegralBusiness.ACT_PointCurrentMonthSignDaysList";
    public static final String ACT_FEEDBACK_COUNT = "SalePayBusiness.ACT_QueryFeedBackCount";
    public static final String ACT_PAY_END_DATE = "SalePayBusiness.ACT_GetPayEndDate";
    public static final String ACT_PAY_ORDER = "ClientPayOrderBusiness.PayOrder";
    public static final String ACT_ALIPAY_SIGN = "AliPaySignBusiness.ACT_AliPay";
    public static final String ACT_WEIXIN_PAY_SIGN = "WinxinPaySignBusiness.ACT_WeixinPay";
    public static final String ACT_MOD_PASSWORD = "SettingBusiness.ModPassword";
    public static final String ACT_IO_STATE = "CommonBusiness.ACT_Query_IO_State";
    public static final String ACT_CHECK_ACCOUNT = "ACT_CHECK_ACCOUNT_IS_EXIST";
    public static final String ACT_RECOMMEND_APPS = "SystemConfig.GetRecommendAppList";
    public static final String ACT_RECOMMEND_APP_CLICK = "SystemConfig.RecommendAppClickRecord";
    /** File upload (core.oss.OssService): {Bucket, ObjectKey, FileName, Content (Base64)}. */
    public static final String ACT_OSS_PUT = "OSS.PutObject";
    /** Before the first sync (SynchronyUtil.firstSync): {UserId} -> {CanDownloadAll}. */
    public static final String ACT_SYNC_CHECK = "syn/checkCanDownloadAllData";
    /** The data sync (UpdateDBActivity.UploadTask): headers + a JSON array body (BackendServer). */
    public static final String ACT_SYNC_UPLOAD = "SqlLite/UploadSqlLiteDB4";
    /** The main screen's 数据同步 (SaleAndStorageBusiness.checkSycData) -> {Count, LastUploadDate}. */
    public static final String ACT_SYNC_DATA_CHECK = "SaleAndStorageBusiness.CheckSycData";
    public static final String ACT_MOBILE_VERSION = "CheckVersionBusiness.GetMobileVersion";
    public static final String ACT_POINT_DETAIL = "ContactPoint.QueryPointDetail";

    /** Points one daily sign-in earns. */
    public static final int POINTS_PER_SIGN = 1;

    public static final String MSG_ALREADY_SIGNED = "今天已经签到过了";
    public static final String MSG_NOT_PAID = "缴费服务暂未开通，未支付";
    public static final String MSG_WRONG_OLD_PASSWORD = "原密码错误";
    public static final String MSG_NO_USER = "用户不存在";
    public static final String MSG_NO_SYNC_DATA = "没有收到同步数据";
    public static final String MSG_NEWEST_VERSION = "当前已是最新版本";

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_POINT_SIGN, this::sign);
        server.on(ACT_POINT_MONTH_SIGN_DAYS, this::monthSignDays);
        server.on(ACT_FEEDBACK_COUNT, this::feedbackCount);
        server.on(ACT_PAY_END_DATE, this::payEndDate);
        server.on(ACT_PAY_ORDER, p -> Answer.fail(MSG_NOT_PAID));
        // the pay screen reads a refusal of the signing services from MSG
        server.on(ACT_ALIPAY_SIGN, p -> Answer.fail(MSG_NOT_PAID).with("MSG", MSG_NOT_PAID));
        server.on(ACT_WEIXIN_PAY_SIGN, p -> Answer.fail(MSG_NOT_PAID).with("MSG", MSG_NOT_PAID));
        server.on(ACT_MOD_PASSWORD, this::modPassword);
        server.on(ACT_IO_STATE, this::ioState);
        server.on(ACT_CHECK_ACCOUNT, this::checkAccount);
        server.on(ACT_RECOMMEND_APPS, this::recommendApps);
        server.on(ACT_RECOMMEND_APP_CLICK, this::recommendAppClick);
        server.on(ACT_OSS_PUT, this::putObject);
        server.on(ACT_SYNC_CHECK, this::syncCheck);
        server.on(ACT_SYNC_UPLOAD, this::syncUpload);
        server.on(ACT_SYNC_DATA_CHECK, this::syncDataCheck);
        server.on(ACT_MOBILE_VERSION, this::mobileVersion);
        server.on(ACT_POINT_DETAIL, this::pointDetail);
    }

    private Answer syncDataCheck(Params p) {
        String contact = p.contactId();
        String sob = p.str("SOBId");
        if (shopUser(contact, p.str("LoginUserId")) == null) {
            return Answer.fail(MSG_NO_USER);
        }
        List<JsonObject> rows = store.filter("SyncRow", r -> contact.equals(StartActions.str(r, "ContactId"))
                && sob.equals(StartActions.str(r, "SOBId")));
        JsonObject data = new JsonObject();
        data.addProperty("Count", rows.size());
        data.addProperty("LastUploadDate", rows.stream().map(r -> StartActions.str(r, "UploadDate"))
                .max(String::compareTo).orElse(""));
        return Answer.ok(data);
    }

    /** Compares dotted versions part by part as numbers ("1.10" > "1.9"); a part that is no number counts 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** {AppId, AppVersion} -> the newest stored version of the app when newer than AppVersion. */
    private Answer mobileVersion(Params p) {
        String appId = p.str("AppId");
        JsonObject newest = store.filter("MobileVersion", r -> appId.equals(StartActions.str(r, "AppId"))).stream()
                .max((a, b) -> compareVersions(StartActions.str(a, "VersionName"), StartActions.str(b, "VersionName")))
                .orElse(null);
        if (newest == null || compareVersions(StartActions.str(newest, "VersionName"), p.str("AppVersion")) <= 0) {
            return Answer.fail(MSG_NEWEST_VERSION);
        }
        return Answer.ok(newest);
    }

    /** {TotalPoints}: the points of the shop's sign-ins. */
    private Answer pointDetail(Params p) {
        String shop = p.contactId() + "/";
        JsonObject data = new JsonObject();
        data.addProperty("TotalPoints", store.filter("PointSign", r -> r.get("User").getAsString().startsWith(shop))
                .stream().mapToInt(r -> r.get("Points").getAsInt()).sum());
        return Answer.ok(data);
    }

    private JsonObject shopUser(String contact, String userId) {
        return store.findFirst("User", r -> userId.equals(StartActions.str(r, "UserId"))
                && contact.equals(StartActions.str(r, "ContactId")));
    }

    /** A header of the upload, whatever the case the HTTP server gave its name. */
    private static String header(Params p, String name) {
        for (String key : p.json().keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return p.str(key);
            }
        }
        return "";
    }

    private Answer syncCheck(Params p) {
        if (shopUser(p.contactId(), p.str("UserId")) == null) {
            return Answer.fail(MSG_NO_USER);
        }
        JsonObject data = new JsonObject();
        data.addProperty("CanDownloadAll", true);
        return Answer.ok(data);
    }

    /**
     * Headers ContactId, SOBId, UserId, DownLoadTime, transNo; body: the rows changed offline, each
     * with its TableName and IsEdit (version). Answers DataType "2" with DataJson: per lower-case
     * table name, the shop's rows uploaded since the DownLoadTime sent (these among them, so the
     * device drops their pending versions), and cp_sys_config_m's DownLoadTime row, this sync's time.
     */
    private Answer syncUpload(Params p) {
        JsonElement body = p.json().get("Body");
        if (body == null || !body.isJsonArray()) {
            return Answer.fail(MSG_NO_SYNC_DATA);
        }
        String contact = header(p, "ContactId");
        String sob = header(p, "SOBId");
        String userId = header(p, "UserId");
        if (shopUser(contact, userId) == null) {
            return Answer.fail(MSG_NO_USER);
        }
        String now = StartActions.now();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            JsonElement table = row.remove("TableName");
            if (table == null || table.isJsonNull() || table.getAsString().isEmpty()) {
                continue;
            }
            JsonObject rec = new JsonObject();
            rec.addProperty("ContactId", contact);
            rec.addProperty("SOBId", sob);
            rec.addProperty("TableName", table.getAsString());
            rec.add("Row", row);
            rec.addProperty("UserId", userId);
            rec.addProperty("TransNo", header(p, "transNo"));
            rec.addProperty("UploadDate", now);
            store.insert("SyncRow", "SyncRowId", rec);
        }
        String since = header(p, "DownLoadTime");
        JsonObject tables = new JsonObject();
        for (JsonObject r : store.filter("SyncRow", r -> contact.equals(StartActions.str(r, "ContactId"))
                && sob.equals(StartActions.str(r, "SOBId")) && StartActions.str(r, "UploadDate").compareTo(since) >= 0)) {
            String table = StartActions.str(r, "TableName").toLowerCase(Locale.ROOT);
            if (!tables.has(table)) {
                tables.add(table, new JsonArray());
            }
            tables.getAsJsonArray(table).add(r.get("Row"));
        }
        JsonObject syncTime = new JsonObject();
        syncTime.addProperty("Key", "DownLoadTime");
        syncTime.addProperty("Value", now);
        JsonArray config = new JsonArray();
        config.add(syncTime);
        tables.add("cp_sys_config_m", config);
        JsonObject data = new JsonObject();
        data.addProperty("DataType", "2");
        data.addProperty("DataJson", tables.toString());
        return Answer.ok(data);
    }

    private Answer putObject(Params p) {
        String key = p.str("ObjectKey").trim();
        if (key.isEmpty()) {
            return Answer.fail("ObjectKey is empty");
        }
        byte[] content;
        try {
            content = java.util.Base64.getDecoder().decode(p.str("Content"));
        } catch (IllegalArgumentException e) {
            return Answer.fail("Content is not Base64");
        }
        store.filter("OssObject", r -> key.equals(StartActions.str(r, "ObjectKey")))
                .forEach(r -> store.delete("OssObject", StartActions.str(r, "ObjectId")));
        JsonObject rec = new JsonObject();
        rec.addProperty("Bucket", p.str("Bucket"));
        rec.addProperty("ObjectKey", key);
        rec.addProperty("FileName", p.str("FileName"));
        rec.addProperty("Size", content.length);
        rec.addProperty("Content", p.str("Content"));
        store.insert("OssObject", "ObjectId", rec);
        return Answer.ok(new JsonObject());
    }

    private Answer checkAccount(Params p) {
        String account = p.str("Phone").trim();
        if (account.isEmpty()) {
            return Answer.fail("请输入手机号或用户名");
        }
        JsonObject user = store.findFirst("User", r -> account.equalsIgnoreCase(StartActions.str(r, "UserLoginName")));
        JsonObject data = new JsonObject();
        data.addProperty("State", user == null ? 3 : 1);
        data.addProperty("IsBindWX", user != null && !StartActions.str(user, "WXUnionId").isEmpty());
        data.addProperty("IsRegisterQSM", false);
        return Answer.ok(data);
    }

    /** {Data: [the catalogue's apps]}. */
    private Answer recommendApps(Params p) {
        JsonArray apps = new JsonArray();
        store.filter("RecommendApp", r -> true).forEach(apps::add);
        JsonObject data = new JsonObject();
        data.add("Data", apps);
        return Answer.ok(data);
    }

    private Answer recommendAppClick(Params p) {
        String appId = p.str("RecommendAppId");
        if (store.findFirst("RecommendApp", r -> appId.equals(StartActions.str(r, "RecAppId"))) == null) {
            return Answer.fail("应用不存在");
        }
        JsonObject click = new JsonObject();
        click.addProperty("RecAppId", appId);
        click.addProperty("ClickType", p.str("ClickType"));
        click.addProperty("ContactId", p.contactId());
        click.addProperty("UserId", p.str("LoginUserId"));
        click.addProperty("CreateDate", StartActions.now());
        store.insert("RecommendAppClick", "ClickId", click);
        return Answer.ok(new JsonObject());
    }

    /** {IsOpenIO 0/1, IOOut {Count, LastDate}, IOIn {Count, LastDate}}; LastDate is the read time sent. */
    private Answer ioState(Params p) {
        String contact = p.contactId();
        JsonObject config = store.findFirst("SysConfig", r -> contact.equals(StartActions.str(r, "ContactId")));
        JsonObject data = new JsonObject();
        String open = config == null ? "" : StartActions.str(config, "IsOpenIO");
        data.addProperty("IsOpenIO", "true".equals(open) || "1".equals(open) ? 1 : 0);
        data.add("IOOut", waiting(contact, p.str("LastReadOutListTime"), "Sale", "BuyReturn"));
        data.add("IOIn", waiting(contact, p.str("LastReadInListTime"), "Buy", "SaleReturn"));
        return Answer.ok(data);
    }

    private JsonObject waiting(String contact, String lastRead, String... entities) {
        int count = 0;
        for (String entity : entities) {
            count += store.filter(entity, r -> contact.equals(StartActions.str(r, "ContactId"))
                    && "1".equals(StartActions.str(r, "IOState"))
                    && StartActions.str(r, "CreateDate").compareTo(lastRead) > 0).size();
        }
        JsonObject o = new JsonObject();
        o.addProperty("Count", count);
        o.addProperty("LastDate", lastRead);
        return o;
    }

    private static String user(Params p) {
        return p.contactId() + "/" + p.str("LoginUserId");
    }

    private Answer sign(Params p) {
        LocalDate today = LocalDate.now();
        String user = user(p);
        String day = today.toString();
        if (store.findFirst("PointSign", r -> user.equals(r.get("User").getAsString())
                && day.equals(r.get("SignDate").getAsString())) != null) {
            return Answer.fail(MSG_ALREADY_SIGNED);
        }
        JsonObject rec = new JsonObject();
        rec.addProperty("User", user);
        rec.addProperty("SignDate", day);
        rec.addProperty("Points", POINTS_PER_SIGN);
        store.insert("PointSign", "SignId", rec);
        JsonObject data = new JsonObject();
        data.addProperty("LastDatePoints", String.valueOf(POINTS_PER_SIGN));
        data.addProperty("TotalPoints", String.valueOf(signsOf(user(p)).stream().mapToInt(r -> r.get("Points").getAsInt()).sum()));
        data.addProperty("MonthSignDays", monthDays(user(p), today));
        return Answer.ok(data);
    }

    private Answer monthSignDays(Params p) {
        JsonObject data = new JsonObject();
        data.addProperty("MonthSignDays", monthDays(user(p), LocalDate.now()));
        return Answer.ok(data);
    }

    private List<JsonObject> signsOf(String user) {
        return store.filter("PointSign", r -> user.equals(r.get("User").getAsString()));
    }

    /** The days of the month signed in, comma separated ("3,5,17"). */
    private String monthDays(String user, LocalDate today) {
        String month = today.toString().substring(0, 7);
        return signsOf(user).stream()
                .map(r -> r.get("SignDate").getAsString())
                .filter(d -> d.startsWith(month))
                .map(d -> String.valueOf(Integer.parseInt(d.substring(8))))
                .collect(Collectors.joining(","));
    }

    private Answer feedbackCount(Params p) {
        String contact = p.contactId();
        JsonObject data = new JsonObject();
        data.addProperty("Count", String.valueOf(store.filter("FeedBack",
                r -> r.has("ContactId") && contact.equals(r.get("ContactId").getAsString())).size()));
        return Answer.ok(data);
    }

    /**
     * The paid-until date of the shop ({@link StartActions#deadLine}): state 3 (expired) unless a
     * later date is stored for it, else 0 (no tip).
     */
    private Answer payEndDate(Params p) {
        JsonObject shop = store.find("Contact", p.contactId());
        JsonObject data = new JsonObject();
        data.addProperty("PayEndDate", StartActions.deadLine(shop));
        data.addProperty("PayEndState", StartActions.isPastDeadLine(shop) ? 3 : 0);
        return Answer.ok(data);
    }

    /** The stored user's password digest is replaced when the old digest matches. */
    private Answer modPassword(Params p) {
        String contact = p.contactId();
        String userId = p.str("LoginUserId");
        JsonObject user = store.findFirst("User", r -> userId.equals(r.get("UserId").getAsString())
                && contact.equals(r.get("ContactId").getAsString()));
        if (user == null || !p.str("OldPassword").equalsIgnoreCase(user.get("PasswordMD5").getAsString())) {
            return Answer.fail(MSG_WRONG_OLD_PASSWORD);
        }
        JsonObject change = new JsonObject();
        change.addProperty("PasswordMD5", p.str("NewPassword"));
        store.update("User", userId, change);
        return Answer.ok(null);
    }
}
