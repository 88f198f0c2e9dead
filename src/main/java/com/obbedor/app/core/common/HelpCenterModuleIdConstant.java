/*
 * Holds one String ModuleId for each inventory screen and action in the 1001–1101 range, one
 * number per field, with no value repeated. This series never overlaps the 5001 series of
 * HelpCenterModuleIdConstantForOrderPlus. Fields are grouped by screen prefix, and the groups run
 * roughly in alphabetical order. Inside a group the actions follow alphabetical suffix order (Add,
 * Copy, Detail, Edit, List), and numbers are assigned consecutively in declaration order.
 */
package com.obbedor.app.core.common;

/**
 * 帮助中心模块编号（进销存各画面）。
 * The value is the ModuleId extra given to HelpPageActivity, which opens the help page of that
 * module. An empty value means the module has no help page.
 */
public class HelpCenterModuleIdConstant {

	/**
	 * Numbers rise by one per field from here to Warehouse_List (1101) with no gaps, so a screen
	 * appended after 1101 leaves every existing value unchanged. Changing an existing value makes
	 * that screen pass a different ModuleId and so open a different help page.
	 */
	public static final String Account_Add = "1001";
	public static final String Account_Detail = "1002";
	public static final String Account_Edit = "1003";
	public static final String Account_List = "1004";

	public static final String AccountTran_Add = "1005";
	public static final String AccountTran_Detail = "1006";
	public static final String AccountTran_List = "1007";

	public static final String Branch_Add = "1008";
	public static final String Branch_Detail = "1009";
	public static final String Branch_Edit = "1010";
	public static final String Branch_List = "1011";

	/**
	 * Buy and BuyReturn carry a Copy constant but no Edit one, whereas BuyOrder and SaleOrder
	 * carry both.
	 */
	public static final String Buy_Add = "1012";
	public static final String Buy_Copy = "1013";
	public static final String Buy_Detail = "1014";
	public static final String Buy_List = "1015";

	public static final String BuyOrder_Add = "1016";
	public static final String BuyOrder_Copy = "1017";
	public static final String BuyOrder_Detail = "1018";
	public static final String BuyOrder_Edit = "1019";
	public static final String BuyOrder_List = "1020";

	public static final String BuyReturn_Add = "1021";
	public static final String BuyReturn_Copy = "1022";
	public static final String BuyReturn_Detail = "1023";
	public static final String BuyReturn_List = "1024";

	public static final String Capital_Flow = "1025";

	public static final String Client_Add = "1026";
	public static final String Client_Detail = "1027";
	public static final String Client_Edit = "1028";
	/**
	 * The Client group also holds the receive-payment screens reached from a client and the
	 * combined Client_Supplier_List, so not every Client_ constant is a plain client screen.
	 */
	public static final String Client_Receive_Add = "1029";
	public static final String Client_Receive_Detail = "1030";
	public static final String Client_Supplier_List = "1031";

	public static final String In_Add = "1032";
	public static final String In_Detail = "1033";
	public static final String In_List = "1034";
	/**
	 * In_Not_Detail and Out_Not_Detail are modules separate from In_Detail and Out_Detail, each
	 * with its own number.
	 */
	public static final String In_Not_Detail = "1035";

	public static final String InComePay_In_Add = "1036";
	public static final String InComePay_In_Detail = "1037";
	public static final String InComePay_List = "1038";
	public static final String InComePay_Out_Add = "1039";
	public static final String InComePay_Out_Detail = "1040";
	public static final String InComePay_Project_Add = "1041";
	public static final String InComePay_Project_List = "1042";

	public static final String Init_Account = "1043";
	public static final String Init_Home = "1044";
	public static final String Init_Pay = "1045";
	public static final String Init_Product = "1046";
	public static final String Init_Receive = "1047";

	public static final String Inventory_Add = "1048";
	public static final String Inventory_Detail = "1049";
	public static final String Inventory_List = "1050";
	public static final String Inventory_Product = "1051";

	public static final String Main_AccountInfo = "1052";
	public static final String Main_HomePage = "1053";

	public static final String Out_Add = "1054";
	public static final String Out_Detail = "1055";
	public static final String Out_List = "1056";
	public static final String Out_Not_Detail = "1057";

	public static final String Pay_Add = "1058";
	public static final String Pay_Detail = "1059";

	public static final String Product_Add = "1060";
	public static final String Product_Copy = "1061";
	public static final String Product_Detail = "1062";
	public static final String Product_Edit = "1063";
	/**
	 * Product_List here is 1064, while HelpCenterModuleIdConstantForOrderPlus.Product_List is
	 * 5012. The same field name gives different ModuleIds, so the class that is imported decides
	 * which help page a product list opens.
	 */
	public static final String Product_List = "1064";

	public static final String Receive_Add = "1065";
	public static final String Receive_Detail = "1066";
	public static final String Receive_Pay_List = "1067";

	public static final String Report_Stock = "1068";
	public static final String Report_Stock_Running = "1069";

	public static final String Sale_Add = "1070";
	public static final String Sale_Copy = "1071";
	public static final String Sale_Detail = "1072";
	public static final String Sale_List = "1073";

	public static final String SaleOrder_Add = "1074";
	public static final String SaleOrder_Copy = "1075";
	public static final String SaleOrder_Detail = "1076";
	public static final String SaleOrder_Edit = "1077";
	public static final String SaleOrder_List = "1078";

	public static final String SaleReturn_Add = "1079";
	public static final String SaleReturn_Copy = "1080";
	public static final String SaleReturn_Detail = "1081";
	public static final String SaleReturn_List = "1082";

	public static final String StockQuery_List = "1083";
	public static final String StockQuery_Out_In_Detail = "1084";
	public static final String StockQuery_Stock = "1085";

	public static final String Supplier_Add = "1086";
	public static final String Supplier_Detail = "1087";
	public static final String Supplier_Edit = "1088";
	/**
	 * These mirror Client_Receive_Add and Client_Receive_Detail on the supplier side, under their
	 * own numbers.
	 */
	public static final String Supplier_Pay_Add = "1089";
	public static final String Supplier_Pay_Detail = "1090";

	public static final String Transfer_Add = "1091";
	public static final String Transfer_Copy = "1092";
	public static final String Transfer_List = "1093";

	public static final String Unit_Add = "1094";
	public static final String Unit_Detail = "1095";
	public static final String Unit_Edit = "1096";
	public static final String Unit_List = "1097";

	public static final String Warehouse_Add = "1098";
	public static final String Warehouse_Detail = "1099";
	public static final String Warehouse_Edit = "1100";
	/**
	 * Last number in use; the next free ModuleId in this series is 1102.
	 */
	public static final String Warehouse_List = "1101";
}
