// Stand-in for the shop back-end server (not available): the stock of each product per warehouse.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

/**
 * Entity "WarehouseStock" {ProductId, WarehouseId, Count} (main units), one record per product and
 * warehouse. Every part that moves stock moves it here; the product's "Product".CurStoreCount is
 * kept as the sum over its warehouses. Purchases, sales and stock in/out move the serials of their rows
 * ("ProductSN") here too.
 */
final class WarehouseStock {

    private WarehouseStock() {
    }

    /** The product's stock in the warehouse (0 when nothing was moved there). */
    static BigDecimal count(Store store, String productId, String warehouseId) {
        JsonObject r = record(store, productId, warehouseId);
        return r == null ? BigDecimal.ZERO : new BigDecimal(r.get("Count").getAsString());
    }

    /** Adds delta (main units, negative to take out) to the product's stock in the warehouse. */
    static void move(Store store, String productId, String warehouseId, BigDecimal delta) {
        set(store, productId, warehouseId, count(store, productId, warehouseId).add(delta));
    }

    /** Sets the product's stock in the warehouse (a count), and the product's total with it. */
    static void set(Store store, String productId, String warehouseId, BigDecimal value) {
        JsonObject r = record(store, productId, warehouseId);
        JsonObject change = new JsonObject();
        change.addProperty("Count", plain(value));
        if (r == null) {
            change.addProperty("ProductId", productId);
            change.addProperty("WarehouseId", warehouseId);
            store.insert("WarehouseStock", "WarehouseStockId", change);
        } else {
            store.update("WarehouseStock", r.get("WarehouseStockId").getAsString(), change);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject s : store.filter("WarehouseStock", s -> productId.equals(s.get("ProductId").getAsString()))) {
            total = total.add(new BigDecimal(s.get("Count").getAsString()));
        }
        JsonObject product = new JsonObject();
        product.addProperty("CurStoreCount", plain(total));
        store.update("Product", productId, product);
    }

    /**
     * Puts the serials a bill's row brings into the warehouse (SNList: {SerialNo, SerialRemark}, or
     * its JSON text) as the shop's "ProductSN" records in stock (SerialState "0"), or takes them out.
     */
    static void moveSerials(Store store, String shop, String productId, String warehouseId, JsonElement serials, boolean in) {
        JsonElement list = serials != null && serials.isJsonPrimitive() ? JsonParser.parseString(serials.getAsString()) : serials;
        if (list == null || !list.isJsonArray()) {
            return;
        }
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject sn = e.getAsJsonObject();
            String no = text(sn, "SerialNo");
            JsonObject known = store.findFirst("ProductSN", r -> shop.equals(text(r, "ContactId"))
                    && productId.equals(text(r, "ProductId")) && no.equals(text(r, "SerialNo")));
            if (known != null) {
                store.delete("ProductSN", known.get("SerialId").getAsString());
            }
            if (in) {
                JsonObject r = new JsonObject();
                r.addProperty("ContactId", shop);
                r.addProperty("ProductId", productId);
                r.addProperty("WarehouseId", warehouseId);
                r.addProperty("SerialNo", no);
                r.addProperty("SerialRemark", text(sn, "SerialRemark"));
                r.addProperty("SerialState", "0");
                store.insert("ProductSN", "SerialId", r);
            }
        }
    }

    private static JsonObject record(Store store, String productId, String warehouseId) {
        return store.findFirst("WarehouseStock", r -> productId.equals(r.get("ProductId").getAsString())
                && warehouseId.equals(r.get("WarehouseId").getAsString()));
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static String plain(BigDecimal n) {
        return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
    }
}
