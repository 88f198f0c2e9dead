// Stand-in for the shop back-end server (not available): the actions of the online-order module —
// product descriptions, related products and labels, notices, group-buy sales, the home sales
// trend, the shop's settings (online store, order settings), special-price and set-meal
// activities, the stock query of the online-order module, the QR codes of the table card and of a
// product's promotion, and a shopper's order placed in the shop's web store.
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
 * <li>"Promotion" {ActivityId, ActivityType "1" special price / "2" set meals, ActivityNo, ActivityName,
 * ActivityState "1"/"0", StartDate, EndDate, ActivityRemark, ActivityImage, IsAD, BillDetails [the
 * screen's rows: products with SpecialPrice, or set meals (PTId, PTCode, PTName, PTPrice, PTDetailList)]}.</li>
 * <li>"SysConfig" {ContactId, key: value ...}: the shop's settings, one record per shop (read by
 * SystemConfig.SysConfigValue of the sales group and by the login answer).</li>
 * <li>"OssObject" {ObjectKey, FileName, Size, Content (Base64)}: the QR code pictures made here,
 * handed out like the uploaded files on GET /ObjectKey.</li>
 * <li>"OnlineOrder": a shopper's order placed in the web store (the shape the sales group reads).</li>
 * </ul>
 * Read only: "ProductProperty" {ColumnName, ColumnShowName} (the shop's product property columns).
 * Read (and for labels/descriptions written): "Product" as the product screens saved it (ProductDesc,
 * ProductLabel, IsShelf, ProductState); "Sale" and "OnlineOrder" for the group-buy sales and the
 * home sales trend; the other parts' bills to tell whether a product is used; "Product".CurStoreCount,
 * the stock per warehouse ({@link WarehouseStock}) and the saved bills that move stock (purchases,
 * sales and their returns, transfers, counts, web orders; sale orders that lock it) for the stock
 * query, its in/out statistics and the order stock running account.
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
    public static final String ACT_STOCK_STATE = "ACT_queryStockStateData";
    public static final String ACT_PROMOTION_SAVE = "FinanacialManagementBusiness.ACT_SavePromotion";
    public static final String ACT_PROMOTION_LIST = "FinanacialManagementBusiness.ACT_QueryPromotionList";
    public static final String ACT_PROMOTION_BY_ID = "FinanacialManagementBusiness.ACT_QueryProductActivityById";
    public static final String ACT_PROMOTION_STATE = "FinanacialManagementBusiness.ACT_UpdatePromotionState";
    public static final String ACT_PROMOTION_REMOVE = "FinanacialManagementBusiness.ACT_RemovePromotion";
    public static final String ACT_ACTIVITY_COUNT = "ACT_QueryCurrentActivityCount";
    public static final String ACT_SYS_CONFIG = "SystemConfig.SysConfig";
    public static final String ACT_SAVE_NEGATIVE = "SystemConfig.SaveSysConfig";
    public static final String ACT_SAVE_SN = "SystemConfig.SaveSysConfigSn";
    public static final String ACT_IS_ROOT = "SystemConfig.IsRoot";
    public static final String ACT_TCARD = "FinanacialManagementBusiness.ACT_QueryTCardInfo";
    /**
     * The business class names this action with a trailing space; OkHttp trims it from the URL, so
     * the request arrives under the name without it.
     */
    public static final String ACT_PROPERTY_NAMES = "ACT_Product_QueryPropertyNameList";

    static final String MSG_NOT_FOUND = "记录不存在或已被删除";
    static final String MSG_SAVED = "保存成功";
    static final String MSG_REMOVED = "删除成功";

    /** Bills whose rows name products; a product on any of them is "used by bills". */
    private static final String[] BILLS = {"Sale", "SaleReturn", "SaleOrder", "Buy", "BuyReturn", "BuyOrder",
            "Transfer", "StockTaking", "IOIn", "IOOut"};

    /** A shopper's order from the shop's web store (another program): see {@link #placeOrder}. */
    public static final String ACT_PLACE_ORDER = "WebStore.PlaceOrder";
    public static final String ACT_QR_IMAGE = "Product.GetProductQRCodeImg";
    public static final String ACT_STICKERS = "Share.GetShareStickerInfo";

    private Store store;
    private BackendServer server;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        this.server = server;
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
        server.on(ACT_PROMOTION_SAVE, this::savePromotion);
        server.on(ACT_PROMOTION_LIST, this::promotionList);
        server.on(ACT_PROMOTION_BY_ID, p -> {
            JsonObject r = promotion(p);
            return r == null ? Answer.fail(MSG_NOT_FOUND) : Answer.ok(withDetails(p, r));
        });
        server.on(ACT_PROMOTION_STATE, p -> {
            JsonObject r = promotion(p);
            if (r == null) {
                return Answer.fail(MSG_NOT_FOUND);
            }
            JsonObject change = new JsonObject();
            change.addProperty("ActivityState", "0".equals(p.str("ActivityState")) ? "0" : "1");
            store.update("Promotion", str(r, "ActivityId"), change);
            return Answer.ok("0".equals(p.str("ActivityState")) ? "停用成功" : "启用成功", null);
        });
        server.on(ACT_PROMOTION_REMOVE, p -> {
            JsonObject r = promotion(p);
            if (r == null) {
                return Answer.fail(MSG_NOT_FOUND);
            }
            if (referenced(p, r)) {
                return Answer.fail("该活动已被业务单据引用，不可删除");
            }
            store.delete("Promotion", str(r, "ActivityId"));
            return Answer.ok(MSG_REMOVED, null);
        });
        // The sale-order product picker asks the same question (another group may have registered
        // a simpler answer: this one reads the stored activities).
        server.on(ACT_ACTIVITY_COUNT, this::activityProducts);
        // The order settings: negative stock allowed and serial numbers, read back by the sale
        // forms ({ConfigValue}) and by the settings screen ({ConfigCode, ConfigValue}).
        server.on(ACT_SYS_CONFIG, p -> {
            String code = or(p.str("ConfigCode"), "IsAllowNegativeInventory");
            JsonObject d = new JsonObject();
            d.addProperty("ConfigCode", code);
            d.addProperty("ConfigValue", flag(config(p), storedName(code)));
            return Answer.ok(d);
        });
        server.on(ACT_SAVE_NEGATIVE, p -> saveFlag(p, "IsAllowNegativeInventory"));
        server.on(ACT_SAVE_SN, p -> saveFlag(p, "IsOpenSN"));
        server.on(ACT_IS_ROOT, p -> {
            JsonObject user = store.find("User", p.str("LoginUserId"));
            JsonObject d = new JsonObject();
            d.addProperty("IsRoot", user != null && mine(p, user) && "true".equals(str(user, "IsAdmin")));
            return Answer.ok(d);
        });
        // The table card (CardType 1 or 2): the QR code of the shop's web store link, kept as a file
        // this server hands out (Data {DeccaImageUrl}).
        server.on(ACT_TCARD, p -> {
            JsonObject d = new JsonObject();
            d.addProperty("DeccaImageUrl", qrImage(shopLink(p, "2", ""), "image/tcard/" + p.contactId()
                    + "_" + p.str("CardType") + ".png"));
            return Answer.ok(d);
        });
        // The promotion of a product (ProductUrl, its web store page): Data {ProductShortUrl (no
        // short-link service here: the link itself), QRCodeImageUrl}.
        server.on(ACT_QR_IMAGE, p -> {
            JsonObject d = new JsonObject();
            d.addProperty("ProductShortUrl", p.str("ProductUrl"));
            d.addProperty("QRCodeImageUrl", qrImage(p.str("ProductUrl"),
                    "image/qr/" + Integer.toHexString(p.str("ProductUrl").hashCode()) + ".png"));
            return Answer.ok(d);
        });
        server.on(ACT_PLACE_ORDER, this::placeOrder);
        // the share service's stickers are not rebuilt: it has none
        server.on(ACT_STICKERS, p -> {
            JsonObject d = new JsonObject();
            d.add("Data", new JsonArray());
            return Answer.ok(d);
        });
        // the product property columns the shop set up ("ProductProperty" {ColumnName, ColumnShowName})
        if (server.action(ACT_PROPERTY_NAMES) == null) {
            server.on(ACT_PROPERTY_NAMES, p -> {
                JsonArray out = new JsonArray();
                store.filter("ProductProperty", r -> mine(p, r)).forEach(out::add);
                return Answer.ok(out);
            });
        }
        // The running account of the online-order stock query (stock.OrderStockRunningActivity)
        // reads, besides the rows the stock group answers, each row's ProductId, UnitName,
        // UnitRatio, BusiUserId and OrderStockCount.
        BackendServer.Action running = server.action(StockActions.ACT_RUNNING);
        if (running != null) {
            server.on(StockActions.ACT_RUNNING, p -> runningWithUnit(running, p));
        }
        if (server.action(ACT_STOCK_STATE) == null) {
            server.on(ACT_STOCK_STATE, this::stockState);
        }
        // The product page's save sends its related products as RelateProductIds: they become the
        // product's relations, which the related page and the detail read.
        BackendServer.Action productSave = server.action(BaseDataActions.ACT_PRODUCT_SAVE);
        if (productSave != null) {
            server.on(BaseDataActions.ACT_PRODUCT_SAVE, p -> saveWithRelations(productSave, p));
        }
        // The product detail reads its web store page (ProductUrl) and the count of its relations.
        BackendServer.Action productById = server.action(BaseDataActions.ACT_PRODUCT_BY_ID);
        if (productById != null) {
            server.on(BaseDataActions.ACT_PRODUCT_BY_ID, p -> {
                Answer a = productById.handle(p);
                if (a.isSuccess() && a.getData().isJsonObject()) {
                    JsonObject d = a.getData().getAsJsonObject();
                    d.addProperty("ProductUrl", shopLink(p, "1", "&rqurl=/orderPlus/shop/product/detail.htm%3FProductId="
                            + p.str("ProductId")));
                    d.addProperty("RelateProductCount", store.filter("ProductRelation", r -> mine(p, r)
                            && p.str("ProductId").equals(str(r, "ProductId"))).size());
                }
                return a;
            });
        }
    }

    /**
     * A shopper's order as the web store sends it: ShopAccount (the login of the shop's owner),
     * ClientName, DeliveryPeople, DeliveryPhone, DeliveryAddress, Remark, PayWay (1 WeChat, 2 Alipay:
     * waits for payment; else 3 transfer or 4 on account: waits to be taken) and ProductList [{ProductId
     * or ProductCode, SaleCount}], priced at the products' sale prices. Stored as the shop's
     * "OnlineOrder" in the fields the online-sale screens read; Data {SaleId, SaleNo}.
     */
    private Answer placeOrder(Params p) {
        JsonObject owner = store.findFirst("User", r -> p.str("ShopAccount").equals(str(r, "UserLoginName")));
        if (owner == null) {
            return Answer.fail("店铺不存在");
        }
        String shop = str(owner, "ContactId");
        JsonElement posted = p.json().get("ProductList");
        JsonArray lines = new JsonArray();
        BigDecimal amt = BigDecimal.ZERO;
        StringBuilder names = new StringBuilder();
        for (JsonElement e : posted != null && posted.isJsonArray() ? posted.getAsJsonArray() : new JsonArray()) {
            JsonObject l = e.getAsJsonObject();
            JsonObject prod = store.findFirst("Product", r -> shop.equals(str(r, "ContactId")) && !str(r, "ProductId").isEmpty()
                    && (str(r, "ProductId").equals(str(l, "ProductId")) || str(r, "ProductCode").equals(str(l, "ProductCode"))));
            BigDecimal count = num(str(l, "SaleCount"));
            if (prod == null || count.signum() <= 0) {
                return Answer.fail("商品不存在或数量不正确");
            }
            BigDecimal price = num(str(prod, "ProductSalePrice"));
            JsonObject line = new JsonObject();
            line.addProperty("Id", java.util.UUID.randomUUID().toString());
            for (String f : new String[] {"ProductId", "ProductCode", "ProductName", "ProductForm", "PropertyList",
                    "ProductImg", "ProductUnit", "ProductUnitName", "ProductLabel"}) {
                line.addProperty(f, str(prod, f));
            }
            line.addProperty("UnitName", str(prod, "ProductUnitName"));
            line.addProperty("UnitRatio", "1");
            line.addProperty("IsDecimal", or(str(prod, "IsDecimal"), "0"));
            line.addProperty("SaleCount", plain(count));
            line.addProperty("SalePrice", plain(price));
            line.addProperty("SaleAmt", plain(price.multiply(count)));
            lines.add(line);
            amt = amt.add(price.multiply(count));
            names.append(names.length() > 0 ? "、" : "").append(str(prod, "ProductName"));
        }
        if (lines.size() == 0) {
            return Answer.fail("请选择商品");
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String payWay = or(p.str("PayWay"), "4");
        JsonObject o = new JsonObject();
        o.addProperty("ContactId", shop);
        String prefix = "WD" + now.substring(0, 10).replace("-", "");
        o.addProperty("SaleNo", prefix + String.format(Locale.US, "%04d", 1 + store.filter("OnlineOrder",
                r -> shop.equals(str(r, "ContactId")) && str(r, "SaleNo").startsWith(prefix)).size()));
        o.addProperty("SaleDate", now);
        o.addProperty("ClientName", or(p.str("ClientName"), p.str("DeliveryPeople")));
        for (String f : new String[] {"DeliveryPeople", "DeliveryPhone", "DeliveryAddress", "Remark"}) {
            o.addProperty(f, p.str(f));
        }
        o.addProperty("PayWay", payWay);
        o.addProperty("PayState", "0");
        o.addProperty("ShopOrderState", "1".equals(payWay) || "2".equals(payWay) ? "1" : "2");
        o.addProperty("SaleAmt", plain(amt));
        o.addProperty("OtherFee", "0");
        o.addProperty("FAReceAmt", plain(amt));
        o.addProperty("ProductNameStr", names.toString());
        o.add("ProductList", lines);
        JsonObject log = new JsonObject();
        log.addProperty("BusiType", 0);
        log.addProperty("HandleDate", now);
        log.addProperty("ClientName", str(o, "ClientName"));
        log.addProperty("CreateUserName", str(o, "ClientName"));
        log.addProperty("BusiNo", "");
        log.addProperty("BusiId", "");
        JsonArray logs = new JsonArray();
        logs.add(log);
        o.add("Logs", logs);
        JsonObject saved = store.insert("OnlineOrder", "SaleId", o);
        JsonObject d = new JsonObject();
        d.addProperty("SaleId", str(saved, "SaleId"));
        d.addProperty("SaleNo", str(saved, "SaleNo"));
        return Answer.ok("下单成功", d);
    }

    /** The shop's web store page (View 2 the store, 1 with rqurl a page of it) as the app's own links build it. */
    private String shopLink(Params p, String view, String page) {
        return StartActions.nameSpace(server) + "/UCenter-webapp/orderPlus/shop/login/init.htm?View=" + view + "&UserId="
                + p.str("LoginUserId") + page;
    }

    /**
     * The address of a PNG of the QR code of text, kept as the uploaded file key ("OssObject", the
     * files this server hands out on GET /key).
     */
    private String qrImage(String text, String key) throws Exception {
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(),
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        store.filter("OssObject", r -> key.equals(str(r, "ObjectKey"))).forEach(r -> store.delete("OssObject", str(r, "ObjectId")));
        JsonObject file = new JsonObject();
        file.addProperty("ObjectKey", key);
        file.addProperty("FileName", key.substring(key.lastIndexOf('/') + 1));
        file.addProperty("Size", png.size());
        file.addProperty("Content", java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
        store.insert("OssObject", "ObjectId", file);
        return StartActions.nameSpace(server) + "/" + key;
    }

    private Answer saveWithRelations(BackendServer.Action save, Params p) throws Exception {
        Answer a = save.handle(p);
        JsonObject fields = p.json().has("CommodityInfo") && p.json().get("CommodityInfo").isJsonObject()
                ? p.json().getAsJsonObject("CommodityInfo") : p.json();
        JsonElement related = fields.get("RelateProductIds");
        if (!a.isSuccess() || related == null || !related.isJsonArray()) {
            return a;
        }
        // its relations cleared, then each product sent related to it once
        JsonObject q = p.json().deepCopy();
        q.addProperty("ProductIds", str(a.getData().getAsJsonObject(), "ProductId"));
        clearRelation(new Params(q));
        StringBuilder sent = new StringBuilder();
        related.getAsJsonArray().forEach(e -> sent.append(e.getAsString()).append(','));
        q.addProperty("SelectProductIds", sent.toString());
        addRelation(new Params(q));
        return a;
    }

    private static boolean mine(Params p, JsonObject r) {
        return p.contactId().equals(str(r, "ContactId"));
    }

    private JsonObject own(String entity, Params p, String id) {
        return StartActions.own(store, entity, null, p, id);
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
        String productId = or(p.str("CommodityId"), p.str("ProductId"));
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

    /**
     * The name a setting is kept under: the one the login answer gives it (UserLoginInfo reads the
     * quick print the settings screen saves as IsQuickPrintForMobile as IsOpenQuickPrint).
     */
    private static String storedName(String code) {
        return "IsQuickPrintForMobile".equals(code) ? "IsOpenQuickPrint" : code;
    }

    /** ConfigKey + Value into the shop's settings record. */
    private Answer setSysConfig(Params p) {
        String key = p.str("ConfigKey").trim();
        if (key.isEmpty()) {
            return Answer.fail("设置项不能为空");
        }
        JsonObject config = store.findFirst("SysConfig", r -> mine(p, r));
        JsonObject change = new JsonObject();
        change.addProperty(storedName(key), p.str("Value"));
        if (config == null) {
            change.addProperty("ContactId", p.contactId());
            store.insert("SysConfig", "SysConfigId", change);
        } else {
            store.update("SysConfig", str(config, "SysConfigId"), change);
        }
        return Answer.ok("设置成功", null);
    }

    /**
     * The stock query: the shop's products (SearchKey in name/code/bar code, ProductClassId, IsStop
     * "0" leaves stopped products out, IsOutStock "1" keeps products without stock), sorted by
     * OrderField/OrderValue, with their stock in WarehouseId (every warehouse when empty). Data
     * {TotalAmt (stock at cost), SalePriceAmt (stock at sale price), TotalAvailableStockCount,
     * ProductList [one page, in the list's lower-case keys]}: in/out counts are the stored moves
     * between StartDate and EndDate (all time when empty, see {@link #moves}), the opening stock is
     * the stock before StartDate; waiting in/out, locked and in-transit counts as their bills stand.
     */
    private Answer stockState(Params p) {
        String key = p.str("SearchKey").trim();
        String classId = p.str("ProductClassId");
        String wh = p.str("WarehouseId");
        boolean withStopped = !"0".equals(p.str("IsStop"));
        boolean withoutStock = "1".equals(p.str("IsOutStock"));
        List<JsonObject> products = store.filter("Product", r -> mine(p, r)
                && (withStopped || !"0".equals(str(r, "ProductState")))
                && (classId.isEmpty() || classId.equals(str(r, "ClassId")))
                && (key.isEmpty() || str(r, "ProductName").contains(key) || str(r, "ProductCode").contains(key)
                        || str(r, "BarCode").contains(key))
                && (withoutStock || stock(r, wh).signum() != 0));
        String field = p.str("OrderField");
        java.util.Comparator<JsonObject> order = "ProductName".equals(field) ? java.util.Comparator.comparing(r -> str(r, "ProductName"))
                : "ProductCode".equals(field) ? java.util.Comparator.comparing(r -> str(r, "ProductCode"))
                : "availablestock".equals(field) ? java.util.Comparator.comparing(r -> stock(r, wh))
                : java.util.Comparator.comparing(r -> str(r, "CreateDate"));
        products.sort("desc".equalsIgnoreCase(p.str("OrderValue")) ? order.reversed() : order);
        String from = day(p.str("StartDate"));
        String to = day(p.str("EndDate"));
        BigDecimal costTotal = BigDecimal.ZERO;
        BigDecimal saleTotal = BigDecimal.ZERO;
        BigDecimal stockTotal = BigDecimal.ZERO;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject prod : products) {
            String id = str(prod, "ProductId");
            BigDecimal stock = stock(prod, wh);
            BigDecimal cost = num(str(prod, "ProductCostPrice"));
            BigDecimal price = num(str(prod, "ProductSalePrice"));
            BigDecimal in = BigDecimal.ZERO;
            BigDecimal out = BigDecimal.ZERO;
            BigDecimal since = BigDecimal.ZERO;
            for (Object[] m : moves(p, id, wh)) {
                String d = (String) m[0];
                BigDecimal n = (BigDecimal) m[1];
                since = from.isEmpty() || d.compareTo(from) >= 0 ? since.add(n) : since;
                if ((from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0)) {
                    in = n.signum() > 0 ? in.add(n) : in;
                    out = n.signum() < 0 ? out.subtract(n) : out;
                }
            }
            BigDecimal locked = pending(p, id, wh, "locked");
            JsonObject row = new JsonObject();
            row.addProperty("productid", id);
            row.addProperty("productname", str(prod, "ProductName"));
            row.addProperty("productimg", str(prod, "ProductImg"));
            row.addProperty("productform", str(prod, "ProductForm"));
            row.addProperty("property_mobile", str(prod, "PropertyText"));
            row.addProperty("productstate", or(str(prod, "ProductState"), "1"));
            row.addProperty("mainunitname", or(str(prod, "UnitName"), str(prod, "ProductUnitName")));
            row.addProperty("isdecimal", or(str(prod, "IsDecimal"), "0"));
            row.addProperty("snmanage", or(str(prod, "SNManage"), "0"));
            row.addProperty("currentstockcount", plain(stock));
            row.addProperty("availablestockstr", plain(stock.subtract(locked)));
            row.addProperty("initstockcount", plain(stock.subtract(since)));
            row.addProperty("instockcount", plain(in));
            row.addProperty("outstockcount", plain(out));
            row.addProperty("winstockcountstr", plain(pending(p, id, wh, "in")));
            row.addProperty("woutstockcountstr", plain(pending(p, id, wh, "out")));
            row.addProperty("orderstock", plain(locked));
            row.addProperty("orderstockstr", plain(locked));
            row.addProperty("onstock", plain(pending(p, id, wh, "transit")));
            row.addProperty("productcost", plain(cost));
            row.addProperty("productamt", plain(cost.multiply(stock)));
            row.addProperty("salepriceamt", plain(price.multiply(stock)));
            costTotal = costTotal.add(cost.multiply(stock));
            saleTotal = saleTotal.add(price.multiply(stock));
            stockTotal = stockTotal.add(stock.subtract(locked));
            rows.add(row);
        }
        Store.Page page = Store.page(rows, p.pageIndex(), p.pageSize());
        JsonObject data = new JsonObject();
        data.addProperty("TotalAmt", plain(costTotal));
        data.addProperty("SalePriceAmt", plain(saleTotal));
        data.addProperty("TotalAvailableStockCount", plain(stockTotal));
        data.add("ProductList", page.rows);
        return Answer.ok(data, page.total);
    }

    /** The product's stock in the warehouse, or in all of them (its CurStoreCount) when empty. */
    private BigDecimal stock(JsonObject product, String wh) {
        return wh.isEmpty() ? num(str(product, "CurStoreCount")) : WarehouseStock.count(store, str(product, "ProductId"), wh);
    }

    /**
     * The product's rows (main units) on the shop's bills of entity that the filter keeps, each with
     * its warehouse (the row's, else the bill's whField) and its bill: {bill, row, count}.
     */
    private List<Object[]> rows(Params p, String entity, java.util.function.Predicate<JsonObject> filter, String linesField,
                                String countField, String whField, String productId, String wh) {
        List<Object[]> out = new ArrayList<>();
        for (JsonObject bill : store.filter(entity, r -> mine(p, r) && !"1".equals(str(r, "WriteBack")) && filter.test(r))) {
            JsonElement lines = bill.get(linesField);
            for (JsonElement e : lines != null && lines.isJsonArray() ? lines.getAsJsonArray() : new JsonArray()) {
                JsonObject line = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String lineWh = "WarehouseId".equals(whField) ? or(str(line, "WarehouseId"), str(bill, whField)) : str(bill, whField);
                if (productId.equalsIgnoreCase(str(line, "ProductId")) && (wh.isEmpty() || wh.equalsIgnoreCase(lineWh))) {
                    out.add(new Object[] {bill, line, num(str(line, countField)).multiply(num(or(str(line, "UnitRatio"), "1")))});
                }
            }
        }
        return out;
    }

    /**
     * The product's stored moves in the warehouse (all warehouses when empty), each {day, count in
     * main units, + in / - out}: purchases, purchase returns, sales and sale returns as far as stocked in/out
     * (AlreadyIOCount; nothing while waiting, IOState "1"), saved counts' overage and shortage, transfers out of
     * and into the warehouse, and shipped web orders (ShopOrderState 4 to 6); voided bills do not count.
     */
    private List<Object[]> moves(Params p, String productId, String wh) {
        List<Object[]> out = new ArrayList<>();
        String[][] kinds = {{"Buy", "BuyDetails", "BuyCount", "BuyDate", "WarehouseId", "1"},
                {"BuyReturn", "BuyDetails", "ReturnCount", "ReturnDate", "WarehouseId", "-1"},
                {"Sale", "SaleDetails", "SaleCount", "SaleDate", "WarehouseId", "-1"},
                {"SaleReturn", "ReturnDetails", "ReturnCount", "ReturnDate", "WarehouseId", "1"},
                {"Transfer", "TranDetails", "TranCount", "TranDate", "OutWarehouseId", "-1"},
                {"Transfer", "TranDetails", "TranCount", "TranDate", "InWarehouseId", "1"},
                {"OnlineOrder", "ProductList", "SaleCount", "SaleDate", "WarehouseId", "-1"},
                {"StockTaking", "Products", "Overage", "TakingDate", "WarehouseId", "1"},
                {"StockTaking", "Products", "Shortage", "TakingDate", "WarehouseId", "-1"}};
        for (String[] k : kinds) {
            java.util.function.Predicate<JsonObject> moved = "OnlineOrder".equals(k[0])
                    ? r -> num(str(r, "ShopOrderState")).intValue() >= 4 && num(str(r, "ShopOrderState")).intValue() <= 6
                    : "StockTaking".equals(k[0]) ? r -> "2".equals(str(r, "TakingStatus")) || "3".equals(str(r, "TakingStatus"))
                    : r -> true;
            for (Object[] r : rows(p, k[0], moved, k[1], k[2], k[4], productId, wh)) {
                JsonObject line = (JsonObject) r[1];
                BigDecimal n = line.has("AlreadyIOCount") || "1".equals(str((JsonObject) r[0], "IOState"))
                        ? num(str(line, "AlreadyIOCount")).multiply(num(or(str(line, "UnitRatio"), "1"))) : (BigDecimal) r[2];
                out.add(new Object[] {day(str((JsonObject) r[0], k[3])), n.multiply(new BigDecimal(k[5]))});
            }
        }
        return out;
    }

    /**
     * What the product's open bills hold in the warehouse (all when empty), in main units: "in" waits
     * for stock in (purchases and sale returns not yet stocked in), "out" for stock out (purchase returns
     * and sales not yet stocked out, web orders taken and not yet sent), "locked" is locked (web orders
     * before they are taken, audited sale orders not yet turned into sales), "transit" is on its way
     * (transfers stocked out and not yet in).
     */
    private BigDecimal pending(Params p, String productId, String wh, String what) {
        List<Object[]> open = new ArrayList<>();
        if ("in".equals(what) || "out".equals(what)) {
            boolean in = "in".equals(what);
            for (StockActions.IOBill b : in ? new StockActions.IOBill[] {StockActions.BUY, StockActions.SALE_RETURN}
                    : new StockActions.IOBill[] {StockActions.BUY_RETURN, StockActions.SALE}) {
                for (Object[] r : rows(p, b.entity(), x -> "1".equals(str(x, "IOState")), b.lines(), b.count(), "WarehouseId", productId, wh)) {
                    JsonObject line = (JsonObject) r[1];
                    open.add(new Object[] {null, null, ((BigDecimal) r[2]).subtract(num(str(line, "AlreadyIOCount"))
                            .multiply(num(or(str(line, "UnitRatio"), "1"))))});
                }
            }
            if (!in) {
                open.addAll(rows(p, "OnlineOrder", o -> "3".equals(str(o, "ShopOrderState")), "ProductList", "SaleCount",
                        "WarehouseId", productId, wh));
            }
        } else if ("locked".equals(what)) {
            open.addAll(rows(p, "OnlineOrder", o -> "1".equals(str(o, "ShopOrderState")) || "2".equals(str(o, "ShopOrderState")),
                    "ProductList", "SaleCount", "WarehouseId", productId, wh));
            open.addAll(rows(p, "SaleOrder", o -> "1".equals(str(o, "AuditState")), "SaleDetails", "NoReturnCount",
                    "WarehouseId", productId, wh));
        } else {
            open.addAll(rows(p, "Transfer", t -> "1".equals(str(t, "InIOState")) && !"1".equals(str(t, "OutIOState")),
                    "TranDetails", "TranCount", "InWarehouseId", productId, wh));
        }
        BigDecimal n = BigDecimal.ZERO;
        for (Object[] r : open) {
            n = n.add((BigDecimal) r[2]);
        }
        return n;
    }

    /** {@link #pending} for the other parts (the stock group's product stock answers). */
    static BigDecimal pending(Store store, Params p, String productId, String wh, String what) {
        OnlineActions online = new OnlineActions();
        online.store = store;
        return online.pending(p, productId, wh, what);
    }

    private static String day(String date) {
        String d = date.trim().replace('/', '-');
        return d.length() > 10 ? d.substring(0, 10) : d;
    }

    private static String plain(BigDecimal n) {
        return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
    }

    private JsonObject promotion(Params p) {
        return own("Promotion", p, p.str("ActivityId"));
    }

    /**
     * Saves a special-price (ActivityType "1") or set-meal ("2") activity: FinalProductId is the
     * activity edited (empty: a new one), Number its number (a number another activity of the
     * shop has is replaced by a new one: ActivityNoReSet), Title, StartDate, FinalEnd, Remarks,
     * FinalImgCode, IsAd, ActivityState and ListData (its rows). Data {ActivityId, ActivityNo,
     * ActivityNoReSet}.
     */
    private Answer savePromotion(Params p) {
        String id = p.str("FinalProductId");
        String type = "1".equals(p.str("ActivityType")) ? "1" : "2";
        String title = p.str("Title").trim();
        String start = day(p.str("StartDate"));
        String end = day(p.str("FinalEnd"));
        JsonElement rows = p.json().get("ListData");
        if (title.isEmpty()) {
            return Answer.fail("请输入活动名称");
        }
        if (start.isEmpty() || end.isEmpty()) {
            return Answer.fail("请选择活动日期");
        }
        if (start.compareTo(end) > 0) {
            return Answer.fail("活动开始日期不能大于活动结束日期");
        }
        if (rows == null || !rows.isJsonArray() || rows.getAsJsonArray().size() == 0) {
            return Answer.fail("2".equals(type) ? "请选择套餐" : "请选择商品");
        }
        JsonObject old = id.isEmpty() ? null : own("Promotion", p, id);
        if (!id.isEmpty() && old == null) {
            return Answer.fail(MSG_NOT_FOUND);
        }
        String no = p.str("Number").trim();
        boolean reset = no.isEmpty() || store.findFirst("Promotion", r -> mine(p, r)
                && no.equals(str(r, "ActivityNo")) && !str(r, "ActivityId").equals(id)) != null;
        String number = reset ? nextPromotionNo(p, type) : no;
        JsonArray details = new JsonArray();
        for (JsonElement e : rows.getAsJsonArray()) {
            if (e.isJsonObject()) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                if ("2".equals(type) && str(row, "PTId").isEmpty()) {
                    row.addProperty("PTId", java.util.UUID.randomUUID().toString());
                }
                details.add(row);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("ActivityType", type);
        r.addProperty("ActivityNo", number);
        r.addProperty("ActivityName", title);
        r.addProperty("ActivityState", "0".equals(p.str("ActivityState")) ? "0" : "1");
        r.addProperty("StartDate", start);
        r.addProperty("EndDate", end);
        r.addProperty("ActivityRemark", p.str("Remarks"));
        r.addProperty("ActivityImage", p.str("FinalImgCode"));
        r.addProperty("IsAD", or(p.str("IsAd"), "0"));
        r.add("BillDetails", details);
        r.addProperty("UpdateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        JsonObject saved;
        if (old == null) {
            r.addProperty("ContactId", p.contactId());
            r.addProperty("CreateDate", str(r, "UpdateDate"));
            saved = store.insert("Promotion", "ActivityId", r);
        } else {
            saved = store.update("Promotion", id, r);
        }
        JsonObject d = new JsonObject();
        d.addProperty("ActivityId", str(saved, "ActivityId"));
        d.addProperty("ActivityNo", number);
        d.addProperty("ActivityNoReSet", reset && !no.isEmpty());
        return Answer.ok(MSG_SAVED, d);
    }

    private String nextPromotionNo(Params p, String type) {
        String prefix = ("1".equals(type) ? "TJ" : "TC") + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int n = 1;
        while (true) {
            String candidate = prefix + String.format(Locale.US, "%03d", n++);
            if (store.findFirst("Promotion", r -> mine(p, r) && candidate.equals(str(r, "ActivityNo"))) == null) {
                return candidate;
            }
        }
    }

    /**
     * The activities of ActivityType by State: "1" not started, "2" running, "3" ended (by today);
     * SearchKeyword in name or number, PromotionName, PromotionCode, ProductName (of a row) and the
     * period StartDate..EndDate; newest first.
     */
    private Answer promotionList(Params p) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String type = p.str("ActivityType");
        String state = p.str("State");
        String key = p.str("SearchKeyword").trim();
        String from = day(p.str("StartDate"));
        String to = day(p.str("EndDate"));
        List<JsonObject> rows = store.filter("Promotion", r -> mine(p, r)
                && (type.isEmpty() || type.equals(str(r, "ActivityType")))
                && ("1".equals(state) ? str(r, "StartDate").compareTo(today) > 0
                        : "3".equals(state) ? str(r, "EndDate").compareTo(today) < 0
                        : !"2".equals(state) || str(r, "StartDate").compareTo(today) <= 0 && str(r, "EndDate").compareTo(today) >= 0)
                && (key.isEmpty() || str(r, "ActivityName").contains(key) || str(r, "ActivityNo").contains(key))
                && str(r, "ActivityName").contains(p.str("PromotionName").trim())
                && str(r, "ActivityNo").contains(p.str("PromotionCode").trim())
                && (p.str("ProductName").trim().isEmpty() || str(r, "BillDetails").contains(p.str("ProductName").trim()))
                && (from.isEmpty() || str(r, "EndDate").compareTo(from) >= 0)
                && (to.isEmpty() || str(r, "StartDate").compareTo(to) <= 0));
        rows.sort(java.util.Comparator.comparing((JsonObject r) -> str(r, "UpdateDate")).reversed());
        for (JsonObject r : rows) {
            r.remove("BillDetails");
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
    }

    /** The activity with its rows in the fields the detail and edit screens read. */
    private JsonObject withDetails(Params p, JsonObject r) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : r.getAsJsonArray("BillDetails")) {
            JsonObject row = e.getAsJsonObject();
            JsonObject product = own("Product", p, str(row, "ProductId"));
            for (String f : new String[] {"ProductId", "ProductForm", "ProductUnit", "ProductName", "PropertyList",
                    "SpecialPrice", "OldPrice", "ProductImg", "PTId", "PTCode", "PTName", "PTState"}) {
                row.addProperty(f, str(row, f));
            }
            row.addProperty("UnitName", or(str(row, "UnitName"), str(row, "ProductUnitName")));
            row.addProperty("IsDecimal1", or(str(row, "IsDecimal1"), or(str(row, "IsDecimal"), "0")));
            row.addProperty("SalePrice", or(str(row, "SalePrice"), str(row, "PTPrice")));
            row.addProperty("IsDel", str(row, "ProductId").isEmpty() || product != null ? "0" : "1");
            row.addProperty("ProductState", product == null ? or(str(row, "ProductState"), "1") : or(str(product, "ProductState"), "1"));
            row.addProperty("IsRef", !str(row, "PTId").isEmpty() && ptUsed(p, str(row, "PTId")) ? "1" : "0");
            // a set meal's parts in the fields its detail reads (the picker's rows name some otherwise)
            JsonArray parts = new JsonArray();
            JsonElement picked = row.get("PTDetailList");
            for (JsonElement pe : picked != null && picked.isJsonArray() ? picked.getAsJsonArray() : new JsonArray()) {
                JsonObject part = pe.getAsJsonObject();
                JsonObject prod = own("Product", p, str(part, "ProductId"));
                for (String f : new String[] {"ProductId", "ProductCode", "ProductName", "ProductForm", "PropertyList",
                        "ProductUnit", "ProductImg"}) {
                    part.addProperty(f, or(str(part, f), str(prod, f)));
                }
                part.addProperty("UnitName", or(str(part, "UnitName"), str(part, "ProductUnitName")));
                part.addProperty("PTCount", or(str(part, "PTCount"), str(part, "SaleCount")));
                part.addProperty("PTPrice", or(str(part, "PTPrice"), str(part, "SalePrice")));
                part.addProperty("IsDecimal1", or(str(part, "IsDecimal1"), or(str(part, "IsDecimal"), "0")));
                part.addProperty("ProductState", prod == null ? "1" : or(str(prod, "ProductState"), "1"));
                parts.add(part);
            }
            row.add("PTDetailList", parts);
            rows.add(row);
        }
        r.add("BillDetails", rows);
        return r;
    }

    private boolean ptUsed(Params p, String ptId) {
        String needle = "\"PTId\":\"" + ptId + "\"";
        for (String entity : new String[] {"Sale", "OnlineOrder", "SaleOrder"}) {
            if (!store.filter(entity, r -> mine(p, r) && r.toString().contains(needle)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean referenced(Params p, JsonObject activity) {
        for (JsonElement e : activity.getAsJsonArray("BillDetails")) {
            String ptId = str(e.getAsJsonObject(), "PTId");
            if (!ptId.isEmpty() && ptUsed(p, ptId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Data {ActivityProductList [ProductId, ProductUnit, ActivityId, ActivityName]}: the rows of the
     * products ProductId ('a','b' or a,b) in enabled special-price activities whose period meets
     * StartDate..EndDate.
     */
    private Answer activityProducts(Params p) {
        List<String> wanted = ids(p.str("ProductId").replace("'", ""));
        String from = day(p.str("StartDate"));
        String to = day(p.str("EndDate"));
        JsonArray out = new JsonArray();
        for (JsonObject a : store.filter("Promotion", r -> mine(p, r) && "1".equals(str(r, "ActivityType"))
                && "1".equals(str(r, "ActivityState"))
                && (to.isEmpty() || str(r, "StartDate").compareTo(to) <= 0)
                && (from.isEmpty() || str(r, "EndDate").compareTo(from) >= 0))) {
            for (JsonElement e : a.getAsJsonArray("BillDetails")) {
                JsonObject row = e.getAsJsonObject();
                if (wanted.stream().anyMatch(w -> w.equalsIgnoreCase(str(row, "ProductId")))) {
                    JsonObject hit = new JsonObject();
                    hit.addProperty("ProductId", str(row, "ProductId"));
                    hit.addProperty("ProductUnit", str(row, "ProductUnit"));
                    hit.addProperty("ActivityId", str(a, "ActivityId"));
                    hit.addProperty("ActivityName", str(a, "ActivityName"));
                    out.add(hit);
                }
            }
        }
        JsonObject d = new JsonObject();
        d.add("ActivityProductList", out);
        return Answer.ok(d);
    }

    private JsonObject config(Params p) {
        return store.findFirst("SysConfig", r -> mine(p, r));
    }

    /** 1 when the setting is stored as 1/true, else 0. */
    private static int flag(JsonObject config, String key) {
        String v = str(config, key);
        return "1".equals(v) || "true".equalsIgnoreCase(v) ? 1 : 0;
    }

    /** Value "1"/"0" into the shop's setting key. */
    private Answer saveFlag(Params p, String key) {
        String value = p.str("Value");
        if (!"1".equals(value) && !"0".equals(value)) {
            return Answer.fail("设置值无效");
        }
        JsonObject config = config(p);
        JsonObject change = new JsonObject();
        change.addProperty(key, Integer.parseInt(value));
        if (config == null) {
            change.addProperty("ContactId", p.contactId());
            store.insert("SysConfig", "SysConfigId", change);
        } else {
            store.update("SysConfig", str(config, "SysConfigId"), change);
        }
        return Answer.ok("设置成功", null);
    }

    private Answer runningWithUnit(BackendServer.Action running, Params p) throws Exception {
        JsonObject all = p.json().deepCopy();
        all.remove("PageSize");
        Answer a = running.handle(new Params(all));
        if (!a.isSuccess() || !a.getData().isJsonArray()) {
            return a;
        }
        JsonObject product = own("Product", p, p.str("ProductId"));
        List<JsonObject> rows = new ArrayList<>();
        a.getData().getAsJsonArray().forEach(e -> rows.add(e.getAsJsonObject()));
        // the stock the product's open orders lock (the order stock screen's 锁库 rows): 31 audited
        // sale orders, 32 web orders before they are taken
        for (String[] k : new String[][] {{"SaleOrder", "SaleDetails", "NoReturnCount", "31", "销售订单"},
                {"OnlineOrder", "ProductList", "SaleCount", "32", "网店订单"}}) {
            for (Object[] r : rows(p, k[0], o -> "SaleOrder".equals(k[0]) ? "1".equals(str(o, "AuditState"))
                    : "1".equals(str(o, "ShopOrderState")) || "2".equals(str(o, "ShopOrderState")),
                    k[1], k[2], "WarehouseId", p.str("ProductId"), p.str("WarehouseId"))) {
                JsonObject bill = (JsonObject) r[0];
                JsonObject row = new JsonObject();
                row.addProperty("BuinessType", k[3]);
                row.addProperty("BuinessName", k[4]);
                row.addProperty("BuinessId", str(bill, "SaleId"));
                row.addProperty("BuinessCode", str(bill, "SaleNo"));
                row.addProperty("BuinessDate", str(bill, "SaleDate"));
                row.addProperty("CRName", str(bill, "ClientName"));
                row.addProperty("OrderStockCount", plain((BigDecimal) r[2]));
                for (String f : new String[] {"BuinessInCount", "BuinessOutCount", "BillType", "IONO", "IOId", "BranchId",
                        "BranchName", "CreateUserId", "WarehouseId", "WarehouseName"}) {
                    row.addProperty(f, str(bill, f));
                }
                row.addProperty("WriteBack", "0");
                rows.add(row);
            }
        }
        rows.sort(java.util.Comparator.comparing((JsonObject r) -> str(r, "BuinessDate")).reversed());
        for (JsonObject row : rows) {
            if (!row.has("ProductId")) {
                row.addProperty("ProductId", p.str("ProductId"));
            }
            if (!row.has("UnitName")) {
                row.addProperty("UnitName", or(str(product, "UnitName"), str(product, "ProductUnitName")));
            }
            if (!row.has("UnitRatio")) {
                row.addProperty("UnitRatio", "1");
            }
            if (!row.has("BusiUserId")) {
                row.addProperty("BusiUserId", str(row, "CreateUserId"));
            }
            if (!row.has("OrderStockCount")) {
                row.addProperty("OrderStockCount", "0");
            }
        }
        return Answer.page(Store.page(rows, p.pageIndex(), p.pageSize()));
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

    /** {@link StartActions#str}, for the tests. */
    public static String str(JsonObject o, String f) {
        return StartActions.str(o, f);
    }
}
