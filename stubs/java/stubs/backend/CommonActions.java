// Stand-in for the shop back-end server (not available): the lists of the common selection screen
// (CommonSelectActivity) that no business class asks for.
package stubs.backend;

import static stubs.backend.StartActions.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Common selection lists.
 * <ul>
 * <li>"CommonBusiness.ACT_QueryTradeList": the trades (industries) a shop can be registered under,
 * rows {TradeId, TradeName}: the server's reference catalogue (numeric ids, as the login answer's
 * TradeId), not shop data.</li>
 * <li>"CommonBusiness.ACT_QueryPropertyValueList" {ColumnName}: the distinct non-empty values that
 * the shop's stored products ("Product") hold in that column, as rows {Id, Name} (both the value).</li>
 * </ul>
 */
public class CommonActions implements BackendServer.ActionGroup {

    public static final String ACT_TRADE_LIST = "CommonBusiness.ACT_QueryTradeList";
    public static final String ACT_PROPERTY_VALUES = "CommonBusiness.ACT_QueryPropertyValueList";

    /** Trade catalogue: id, name. */
    private static final String[][] TRADES = {
        {"1", "服装鞋帽"}, {"2", "食品饮料"}, {"3", "日用百货"}, {"4", "五金建材"}, {"5", "数码家电"},
        {"6", "母婴用品"}, {"7", "美妆个护"}, {"8", "医药保健"}, {"9", "文体办公"}, {"10", "汽车配件"},
        {"11", "农资农具"}, {"99", "其他"}
    };

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_TRADE_LIST, this::tradeList);
        server.on(ACT_PROPERTY_VALUES, this::propertyValues);
    }

    /** The catalogue's name of a trade id, "" for an id it does not hold. */
    static String tradeName(String tradeId) {
        for (String[] t : TRADES) {
            if (t[0].equals(tradeId)) {
                return t[1];
            }
        }
        return "";
    }

    private Answer tradeList(Params p) {
        JsonArray rows = new JsonArray();
        for (String[] t : TRADES) {
            JsonObject o = new JsonObject();
            o.addProperty("TradeId", t[0]);
            o.addProperty("TradeName", t[1]);
            rows.add(o);
        }
        return Answer.ok(rows);
    }

    private Answer propertyValues(Params p) {
        String column = p.str("ColumnName").trim();
        if (column.isEmpty()) {
            return Answer.fail("缺少列名");
        }
        Set<String> values = new LinkedHashSet<>();
        for (JsonObject r : store.filter("Product", r -> p.contactId().equals(str(r, "ContactId")))) {
            String v = str(r, column).trim();
            if (!v.isEmpty()) {
                values.add(v);
            }
        }
        JsonArray rows = new JsonArray();
        for (String v : values) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", v);
            o.addProperty("Name", v);
            rows.add(o);
        }
        return Answer.ok(rows);
    }
}
