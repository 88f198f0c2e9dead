package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Stock warning reminders.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class MessageRemindingBusiness extends BaseBusiness {

	public static final String ACT_QueryStockWarningList = "ACT_QueryStockWarningList";

	public MessageRemindingBusiness(BaseActivity act) {
		super(act);
	}

	public void queryStockWarningList(int type, String productClassId, String warehouseId, String searchKey, int pageIndex, int pageSize, String branchId) throws JSONException {
		post(ACT_QueryStockWarningList, "Type", type, "ProductClassId", productClassId, "WarehouseId", warehouseId,
				"SearchKey", searchKey, "PageIndex", pageIndex, "PageSize", pageSize, "BranchId", branchId);
	}
}
