package com.obbedor.wise.seller.activity.basedata.warehouse;

/**
 * Builds a {@link Warehouse}. Fields not given stay empty ("" and not locked); a warehouse with no
 * id is a placeholder or branch header row in the lists.
 */
public class WarehouseBuilder {
	private String warehouseId = "";
	private String warehouseName = "";
	private String branchId = "";
	private String branchName = "";
	private boolean locked;

	public WarehouseBuilder warehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
		return this;
	}

	public WarehouseBuilder warehouseName(String warehouseName) {
		this.warehouseName = warehouseName;
		return this;
	}

	public WarehouseBuilder branchId(String branchId) {
		this.branchId = branchId;
		return this;
	}

	public WarehouseBuilder branchName(String branchName) {
		this.branchName = branchName;
		return this;
	}

	public WarehouseBuilder isLocked(boolean locked) {
		this.locked = locked;
		return this;
	}

	public Warehouse createWarehouse() {
		return new Warehouse(warehouseId, warehouseName, branchId, branchName, locked);
	}
}
