// Stand-in for the shop back-end server (not available): the stock of each product per warehouse.
package stubs.backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * Entity "WarehouseStock" {ProductId, WarehouseId, Count} (main units), one record per product and
 * warehouse. Every part that moves stock moves it here; the product's "Product".CurStoreCount is
 * kept as the sum over its warehouses.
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

    private static JsonObject record(Store store, String productId, String warehouseId) {
        return store.findFirst("WarehouseStock", r -> productId.equals(r.get("ProductId").getAsString())
                && warehouseId.equals(r.get("WarehouseId").getAsString()));
    }

    private static String plain(BigDecimal n) {
        return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
    }
}
