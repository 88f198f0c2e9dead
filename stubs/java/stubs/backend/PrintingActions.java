// Stand-in for the shop back-end server (not available): the actions of the printing part (label
// printing of a purchase's products).
package stubs.backend;

import static stubs.backend.StartActions.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Sale prices of products for their labels, read from the shop's stored "Product" records (see
 * BaseDataActions): {ProductId, UnitId, SalePrice} per asked {ProductId, UnitId}; a product the shop
 * does not have is left out.
 */
public class PrintingActions implements BackendServer.ActionGroup {

    public static final String ACT_SALE_PRICE_BY_PRODUCT_IDS = "ACT_querySalePriceByProductIds";

    private Store store;

    @Override
    public void register(BackendServer server) {
        store = server.store();
        server.on(ACT_SALE_PRICE_BY_PRODUCT_IDS, this::salePrices);
    }

    private Answer salePrices(Params p) {
        JsonElement asked = p.json().get("ProdouctIds");
        if (asked != null && asked.isJsonPrimitive()) {
            asked = JsonParser.parseString(asked.getAsString());
        }
        JsonArray out = new JsonArray();
        if (asked == null || !asked.isJsonArray()) {
            return Answer.ok(out);
        }
        String shop = p.contactId();
        for (JsonElement e : asked.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            String productId = str(e.getAsJsonObject(), "ProductId");
            String unitId = str(e.getAsJsonObject(), "UnitId");
            JsonObject product = store.findFirst("Product",
                    r -> productId.equals(str(r, "ProductId")) && shop.equals(str(r, "ContactId")));
            if (product == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("ProductId", productId);
            row.addProperty("UnitId", unitId);
            row.addProperty("SalePrice", str(product, "ProductSalePrice"));
            out.add(row);
        }
        return Answer.ok(out);
    }
}
