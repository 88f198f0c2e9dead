package com.obbedor.wise.seller.stock;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.testing.ShopTesting;

import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;
import stubs.backend.Params;
import stubs.backend.StockActions;

/** Shared steps of the stock tests: a shop logged in through the login screen, screens by action. */
final class StockTesting extends ShopTesting {

    static final String PHONE = "13900000007";
    static final String PASSWORD = "secret7";

    private StockTesting() {
    }

    /** Registers a shop on the stand-in, logs in through the login screen; returns the shop id. */
    static String logIn(BackendServer server) throws Exception {
        return logInShop(server, PHONE, PASSWORD);
    }

    /** Runs an action of the stand-in for the shop, as a screen of it would. */
    static JsonObject call(BackendServer server, String action, JsonObject params) throws Exception {
        return server.action(action).handle(new Params(params)).toJson();
    }

    static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A record of the shop stored directly (what another part's screen would have saved). */
    static String insert(BackendServer server, String shop, String entity, String idField, String... fields) {
        JsonObject o = obj(fields);
        o.addProperty("ContactId", shop);
        return server.store().insert(entity, idField, o).get(idField).getAsString();
    }

    /** The product's stock in the warehouse as the stand-in keeps it (its CurStoreCount is the sum over warehouses). */
    static void stock(BackendServer server, String product, String warehouse, String count) {
        server.store().insert("WarehouseStock", "WarehouseStockId", obj("ProductId", product, "WarehouseId", warehouse, "Count", count));
    }

    static String stockOf(BackendServer server, String product, String warehouse) {
        return StockActions.str(server.store().findFirst("WarehouseStock", r -> product.equals(StockActions.str(r, "ProductId"))
                && warehouse.equals(StockActions.str(r, "WarehouseId"))), "Count");
    }

    /** The warehouse the shop was registered with. */
    static String mainWarehouse(BackendServer server, String shop) {
        return StockActions.str(server.store().findFirst("Warehouse", r -> shop.equals(StockActions.str(r, "ContactId"))), "WarehouseId");
    }

    /** The message of the newest dialog (not a progress dialog), after waiting for it; the dialog is closed. */
    public static String dialogMessage() {
        return dialogMessage(true);
    }
}
