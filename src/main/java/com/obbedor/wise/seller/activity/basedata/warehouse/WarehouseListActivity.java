package com.obbedor.wise.seller.activity.basedata.warehouse;

import android.app.Activity;
import android.content.Intent;

import com.obbedor.app.core.common.WiseActions;

/**
 * Opener of the warehouse lock-state list (InventoryWarehouseListActivity, declared with
 * WiseActions.InventoryWarehouseList_Action). The list answers result code 1 once the lock state
 * has been saved.
 */
public class WarehouseListActivity {

	private WarehouseListActivity() {
	}

	/** Opens the warehouse list for locking; the result comes back under requestCode. */
	public static void launchActivityForLocking(Activity activity, int requestCode) {
		Intent intent = new Intent(WiseActions.InventoryWarehouseList_Action);
		intent.putExtra("ForLocking", true);
		activity.startActivityForResult(intent, requestCode);
	}
}
