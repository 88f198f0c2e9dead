package com.obbedor.wise.seller.activity.basedata.warehouse;

import com.google.gson.annotations.SerializedName;

/**
 * A warehouse as the lock-state list shows and saves it. The serialized names are the record's
 * field names on the server (the lock-state save sends these objects as its Data).
 */
public class Warehouse {
	@SerializedName("WarehouseId")
	private String warehouseId;
	@SerializedName("WarehouseName")
	private String warehouseName;
	@SerializedName("BranchId")
	private String branchId;
	@SerializedName("BranchName")
	private String branchName;
	@SerializedName("IsLocked")
	private boolean locked;

	Warehouse(String warehouseId, String warehouseName, String branchId, String branchName, boolean locked) {
		this.warehouseId = warehouseId;
		this.warehouseName = warehouseName;
		this.branchId = branchId;
		this.branchName = branchName;
		this.locked = locked;
	}

	public String getWarehouseId() {
		return warehouseId;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public String getBranchId() {
		return branchId;
	}

	public String getBranchName() {
		return branchName;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
