package com.obbedor.wise.seller.adapter;

/**
 * Field names of a selection row that is grouped under a branch header (branch, warehouse,
 * default flag and the selectable user).
 */
public class CommonHasHeadSelectListAdapter {
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_WarehouseId = "WarehouseId";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_DefaultOption = "DefaultOption";
	public static String PARAM_UserId = "UserId";
	public static String PARAM_UserName = "UserName";
}
