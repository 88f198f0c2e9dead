package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Requests of the stock screens that have no older business method: the stock of a product moved
 * between account sets.
 */
public class StockBusiness extends BaseBusiness {

    public static final String ACT_Stock_QueryStockAmongSobs = "ACT_Stock_QueryStockAmongSobs";

    public StockBusiness(BaseActivity act) {
        super(act);
    }

    /** In/out counts of one product in one warehouse between the account sets of the client. */
    public void queryStockAmongSobs(String productId, String warehouseId, String branchId) throws JSONException {
        post(ACT_Stock_QueryStockAmongSobs, "ProductId", productId, "WarehouseId", warehouseId, "BranchId", branchId);
    }
}
