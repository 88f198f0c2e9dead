/*
 * Holds one String ModuleId for each online-order screen and action, numbered consecutively from
 * 5001 to 5023 in declaration order. This keeps the series apart from the 1001–1101 series of
 * HelpCenterModuleIdConstant.
 */
package com.obbedor.app.core.common;

/**
 * 帮助中心模块编号（网店订单版画面）。
 * The value is the ModuleId extra given to HelpPageActivity, which opens the help page of that
 * module. An empty value means the module has no help page.
 */
public class HelpCenterModuleIdConstantForOrderPlus {

	public static final String Decca = "5001";

	public static final String HX_List = "5002";

	public static final String Notice_List = "5003";

	public static final String Online_Audit_Client = "5004";
	public static final String Online_Detail = "5005";
	public static final String Online_Detail_Handle = "5006";
	public static final String Online_List = "5007";
	public static final String Online_ModPrice = "5008";
	public static final String Online_NoAudit_Client_List = "5009";
	public static final String Online_Orders = "5010";
	public static final String Online_SendGoods = "5011";

	/**
	 * Same field name as HelpCenterModuleIdConstant.Product_List (1064) but a different value, so
	 * import this class where the online-order product list should open its help page.
	 */
	public static final String Product_List = "5012";

	/**
	 * The PT and TJ blocks hold the same five actions, Add, Copy, Detail, Edit and List, numbered
	 * 5013–5017 and 5018–5022.
	 */
	public static final String ProductActivity_PT_Add = "5013";
	public static final String ProductActivity_PT_Copy = "5014";
	public static final String ProductActivity_PT_Detail = "5015";
	public static final String ProductActivity_PT_Edit = "5016";
	public static final String ProductActivity_PT_List = "5017";
	public static final String ProductActivity_TJ_Add = "5018";
	public static final String ProductActivity_TJ_Copy = "5019";
	public static final String ProductActivity_TJ_Detail = "5020";
	public static final String ProductActivity_TJ_Edit = "5021";
	public static final String ProductActivity_TJ_List = "5022";

	public static final String Setting_System = "5023";
}
