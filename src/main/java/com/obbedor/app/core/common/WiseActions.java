/*
 * Names screens and actions as plain strings, held in public static String fields read by class
 * name. There are no methods and no instances. No initializer refers to another field, so the
 * fields do not depend on each other's order. Each value is two string literals joined with "+".
 * Java folds that into one interned string at compile time, so where a value is split never
 * changes it. Distinct fields are told apart only by their exact text, and String comparison is
 * case-sensitive, so the upper or lower case of a name's first letter is part of the value.
 */
package com.obbedor.app.core.common;

/**
 * Holds the action name strings that identify screens and actions. Every value has the prefix
 * "com.obbedor.wise.seller.order.action." plus a final name. For example, AddBankAccount_Action
 * below is "com.obbedor.wise.seller.order.action.addBankAccount". The fields are static but not
 * final, so any code can reassign one at run time, and every reader sees the new value. Because
 * they are not constant variables, they also cannot serve as switch case labels.
 */
public class WiseActions {
    /**
     * The final segment "addBankAccount" starts in lower case and has no "Activity" suffix. Code
     * that builds or matches this value must use exactly that text, because "AddBankAccount" would
     * be a different string.
     */
    public static String AddBankAccount_Action = "com.obbedor.wise.seller.order." +
            "action.addBankAccount";

    /**
     * The joined value is "com.obbedor.wise.seller.order.action.SaleProductDetailListActivity".
     * The line break between the two literals does not reach the string, since the concatenation
     * happens at compile time.
     */
    public static String SaleProductDetailList_Action = "com.obbedor.wise.seller.order." +
            "action.SaleProductDetailListActivity";

    /**
     * The segment starts with a lower-case "t", while the neighbouring entries start with an
     * upper-case letter. Case varies from entry to entry here, so no case rule can be assumed when
     * building a name.
     */
    public static String TransferList_Action = "com.obbedor.wise.seller.order." +
            "action.transferListActivity";

    public static String SaleProductStatistics_Action = "com.obbedor.wise.seller.order." +
            "action.SaleProductStatisticsActivity";

    public static String BuyProductStatistics_Action = "com.obbedor.wise.seller.order." +
            "action.BuyProductStatisticsActivity";

    public static String IncomeAndPaySave_Action = "com.obbedor.wise.seller.order." +
            "action.IncomeAndPaySaveActivity";
    /**
     * The field is Login_Action, but its value ends in "LoginSelectActivity". Whatever receives it
     * must match that segment, not the field name.
     */
    public static String Login_Action = "com.obbedor.wise.seller.order." +
            "action.LoginSelectActivity"; //登录
    public static String ForgetPasswordActivity_Action = "com.obbedor.wise.seller.order." +
            "action.ForgetPasswordActivity";//忘记密码
    public static String BuySupplierStatistics_Action = "com.obbedor.wise.seller.order." +
            "action.BuySupplierStatisticsActivity";//采购供应商
    /**
     * The field name starts with a lower-case letter, as do settingActivity_Action and
     * saleProductPackageEdit_Action further down. The value's final segment is "aboutActivity".
     */
    public static String about_Action = "com.obbedor.wise.seller.order." +
            "action.aboutActivity";//关于我们
    public static String FeedBack_Action = "com.obbedor.wise.seller.order." +
            "action.FeedBackActivity"; //意见反馈、问题反馈
    public static String FeedBackList_Action = "com.obbedor.wise.seller.order." +
            "action.FeedBackListActivity"; //反馈列表

    /**
     * The field name is all upper case, but like every field here it is a non-final static that
     * can be reassigned. Its value ends in "Action" rather than "Activity".
     */
    public static String NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION = "com.obbedor.wise.seller.order." +
            "action.NotOpenWarehouseSaleScanAction";//未开启多仓库--销售单通过扫码开单

    public static String InventoryQueryList_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryQueryListActivity";//库存查询

    public static String ClearanceDetailActivity_Action = "com.obbedor.wise.seller.order." +
            "action.ClearanceDetailActivity";//结算--详情

    public static String ClearanceAdd_Action = "com.obbedor.wise.seller.order." +
            "action.ClearanceAddActivity";//结算--新增

    public static String SelectShelf_Action = "com.obbedor.wise.seller.order." +
            "action.SelectShelfActivity";//绑定货架

    public static String InitAccountList_Action = "com.obbedor.wise.seller.order." +
            "action.InitAccountListActivity";//期初账户

    /**
     * Like the entry above, the final segment ends in "Action" rather than "Activity", giving
     * "com.obbedor.wise.seller.order.action.PurchasedAddScanSerialNumberAction".
     */
    public static String PurchasedAddScanSerialNumber_Action = "com.obbedor.wise.seller.order." +
            "action.PurchasedAddScanSerialNumberAction";

    public static String InventorySaleDetail_Action = "com.obbedor.wise.seller.order." +
            "action.InventorySaleDetailActivity";//出货明细

    public static String BusiStatePagerReport_Action = "com.obbedor.wise.seller.order." +
            "action.BusiStatePagerReportActivity";

    public static String ClearanceList_Action = "com.obbedor.wise.seller.order." +
            "action.ClearanceListActivity";//结算列表

    public static String InventoryStockDetail_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryStockDetailActivity";//进货明细

    public static String BuyProductDetailList_Action = "com.obbedor.wise.seller.order." +
            "action.BuyProductDetailListActivity";

    public static String SaleClientDetailList_Action = "com.obbedor.wise.seller.order." +
            "action.SaleClientDetailListActivity";

    public static String OverallSearchProductDetail_Action = "com.obbedor.wise.seller.order." +
            "action.OverallSearchProductDetailActivity";

    /**
     * The value ends in "addWarehouse". It is a different string from AddBranchWarehouse_Action,
     * whose value ends in "AddBranchWarehouseActivity".
     */
    public static String AddWarehouse_Action = "com.obbedor.wise.seller.order." +
            "action.addWarehouse";//添加仓库

    public static String SaleReportList_Action = "com.obbedor.wise.seller.order." +
            "action.SaleReportListActivity";

    public static String BuyReportList_Action = "com.obbedor.wise.seller.order." +
            "action.BuyReportListActivity";

    public static String BuyReturnAdd_Action = "com.obbedor.wise.seller.order." +
            "action.buyReturnAddActivity";

    public static String BuyReturnProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.buyReturnProductEditActivity";
    public static String BuySupplierDetailList_Action = "com.obbedor.wise.seller.order." +
            "action.BuySupplierDetailListActivity";
    public static String ProfitReport_Action = "com.obbedor.wise.seller.order." +
            "action.ProfitReportActivity";
    /**
     * The field name spells "SN" in upper case, but the value uses "TrackSnActivity". Exact
     * matching needs the value's spelling.
     */
    public static String TrackSN_Action = "com.obbedor.wise.seller.order." +
            "action.TrackSnActivity";
    /**
     * This is a different string from SNOpenStateSelect_Action, which ends in
     * "SNOpenStateSelectActivity". The two must not be swapped when choosing which one to send or
     * compare.
     */
    public static String SNStateSelect_Action = "com.obbedor.wise.seller.order." +
            "action.SNStateSelectActivity";
    /**
     * The value ends in "SNDisplayActivity". It is separate from TransferSNDisplay_Action, whose
     * final segment is "transferSNDisplayListActivity".
     */
    public static String SNDisplayActivity_Action = "com.obbedor.wise.seller.order." +
            "action.SNDisplayActivity";//显示sn码
    /**
     * The final segment "SNSelectList" has no "Activity" suffix even though the field is named
     * SelectSn_Action.
     */
    public static String SelectSn_Action = "com.obbedor.wise.seller.order." +
            "action.SNSelectList"; //选择sn码
    public static String UnitList_Action = "com.obbedor.wise.seller.order." +
            "action.unitList"; //单位列表
    public static String AddUnit_Action = "com.obbedor.wise.seller.order." +
            "action.addUnit"; //添加单位界面
    public static String ProductClassList_Action = "com.obbedor.wise.seller.order." +
            "action.productClassList"; //商品分类管理
    public static String AnnouncementDetail_Action = "com.obbedor.wise.seller.order." +
            "action.AnnouncementDetailActivity";
    /**
     * The field is named InitProduct_Action, but the value's final segment is
     * "InitProductListActivity".
     */
    public static String InitProduct_Action = "com.obbedor.wise.seller.order." +
            "action.InitProductListActivity";//初建商品清单
    public static String InitReceiveList_Action = "com.obbedor.wise.seller.order." +
            "action.InitReceiveListActivity";//应收账款
    public static String InitPayList_Action = "com.obbedor.wise.seller.order." +
            "action.InitPayListActivity";//应付账款
    public static String InitMenu_Action = "com.obbedor.wise.seller.order." +
            "action.initMenuActivity";//初建菜单
    public static String Precaution_Action = "com.obbedor.wise.seller.order." +
            "action.Precaution";//注意事项
    public static String PriceSelect_Action = "com.obbedor.wise.seller.order." +
            "action.PriceSelectActivity";//选择价格画面
    public static String UnitSelectActivity_Action = "com.obbedor.wise.seller.order." +
            "action.UnitSelectActivity";//选择单位
    public static String OrderAuditState_Action = "com.obbedor.wise.seller.order." +
            "action.OrderAuditStateSelect";//批发订单 审核状态筛选
    /**
     * The value ends in "saleOrderAdd". That is distinct from SaleAdd_Action ("saleAddActivity")
     * and SaleAddForMultiWarehouse_Action ("SaleAddForMultiWarehouseActivity"), so each names its
     * own target.
     */
    public static String SaleOrderAdd_Action = "com.obbedor.wise.seller.order." +
            "action.saleOrderAdd";//新增/编辑批发订单
    public static String SaleOrderProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.SaleOrderProductEdit";//新增/编辑批发订单-产品/套裝
    public static String ContactsClassSelectActivity_Action = "com.obbedor.wise.seller.order." +
            "action.contactsClassSelectActivity";//客户/供应商公用的单位分类下拉框
    public static String IncomeAndPayProjectSave_Action = "com.obbedor.wise.seller.order." +
            "action.IncomeAndPayProjectSaveActivity";//客收入/支出 类型
    public static String IOType_Action = "com.obbedor.wise.seller.order." +
            "action.IOTypeSelectActivity";//收/发货
    public static String ClearanceBusiTypeSelect_Action = "com.obbedor.wise.seller.order." +
            "action.ClearanceBusiTypeSelectActivity";//结算--业务类型
    public static String IOStateSelect_Action = "com.obbedor.wise.seller.order." +
            "action.IOStateSelectActivity";//收发货--原单状态
    public static String IOOutList_Action = "com.obbedor.wise.seller.order." +
            "action.IOOutListActivity";
    /**
     * The value ends in "ReceivePaySelectActivity", without the "Type" that the field name
     * contains.
     */
    public static String ReceivePayTypeSelect_Action = "com.obbedor.wise.seller.order." +
            "action.ReceivePaySelectActivity";//应收应付类型 "全部，进货，进货单，其它应收   等等"

    public static String IntenterShopCustomFormDetail_Action = "com.obbedor.wise.seller.order." +
            "action.IntenterShopCustomFormDetail";//线上自定义下单
    /**
     * This value and BalanceActivity_Action are different strings. One ends in
     * "ConfirmBalanceActivity" and the other in "BalanceActivity".
     */
    public static String ConfirmBalanceActivity_Action = "com.obbedor.wise.seller.order." +
            "action.ConfirmBalanceActivity";//我要对账,线上订单

    public static String OrderOnlineSaleDetail_Action = "com.obbedor.wise.seller.order." +
            "action.OrderOnlineSaleDetailActivity";//线上订单
    public static String BalanceActivity_Action = "com.obbedor.wise.seller.order." +
            "action.BalanceActivity";
    /**
     * The field name has no "_Action" suffix, unlike most fields here, so a search for that suffix
     * does not find it. The value ends in "MobilePayAction".
     */
    public static String MobilePayAction = "com.obbedor.wise.seller.order." +
            "action.MobilePayAction";
    public static String CustomSupplierShareSelectActivity_Action = "com.obbedor.wise.seller.order." +
            "action.customSupplierShareSelectActivity";
    /**
     * The field is CustomSupplierDetail_Action, but the value contains
     * "customSupplierNewDetailActivity". CustomSupplierDetailActivity_Action further down holds
     * "customSupplierDetailActivity". The two field names are close, but the values differ.
     */
    public static String CustomSupplierDetail_Action = "com.obbedor.wise.seller.order." +
            "action.customSupplierNewDetailActivity";//客户供应商详情
    public static String settingActivity_Action = "com.obbedor.wise.seller.order." +
            "action.settingActivity";//设置
    /**
     * The final segment is spelled "SobSetingActivity". Senders and matchers must use that exact
     * spelling, not the field name's.
     */
    public static String SobSettingActivity_Action = "com.obbedor.wise.seller.order." +
            "action.SobSetingActivity";//账簿设置
    /**
     * The value ends in "BluetoothActivity". It is distinct from Bluetooth_LabelPrint, whose final
     * segment is "Bluetooth_LabelPrint".
     */
    public static String Bluetooth_Action = "com.obbedor.wise.seller.order." +
            "action.BluetoothActivity";//蓝牙设置
    public static String PrintSetting_Action = "com.obbedor.wise.seller.order." +
            "action.PrintSettingActivity";//打印设置
    public static String PrintSelectListView_Action = "com.obbedor.wise.seller.order." +
            "action.PrintSelectListViewActivity";//打印筛选列表
    public static String PrintPreviewModel_Action = "com.obbedor.wise.seller.order." +
            "action.PrintPreviewModelActivity";//打印预览、设计
    public static String PdaScan_Action = "com.obbedor.wise.seller.order." +
            "action.PdaScanActivity";//Pda扫码
    public static String PrintImmediatelyActivity_Action = "com.obbedor.wise.seller.order." +
            "action.PrintImmediatelyActivity";//立即打印

    /**
     * This is a different string from OverallBillTypeSelect_Action, whose value ends in
     * "OverallBillTypeSelectActivity".
     */
    public static String BillTypeSelect_Action = "com.obbedor.wise.seller.order." +
            "action.BillTypeSelectActivity";//单据类型

    /**
     * The value ends in "StockWarningActivity". It is not the same string as
     * StockWarnValue_Action, which ends in "StockWarnValueActivity".
     */
    public static String StockWarning_Action = "com.obbedor.wise.seller.order." +
            "action.StockWarningActivity";//库存预警
    /**
     * The final segment "merchandiseList" is lower case and has no "Activity" suffix.
     */
    public static String MerchandiseList_Action = "com.obbedor.wise.seller.order." +
            "action.merchandiseList";//商品拣货
    public static String StockRunning_Action = "com.obbedor.wise.seller.order." +
            "action.StockRunningActivity";//库存流水
    public static String ContactsSelect_Action = "com.obbedor.wise.seller.order." +
            "action.contactsSelectActivity";//客户供应商选择

    public static String AcceptPush_Action = "com.obbedor.wise.seller.order." +
            "action.acceptPushActivity";//接收推送公共页面

    /**
     * CommonSearchSelect_Action, CommonSelect_Action and CommonHasHeadSelect_Action end in
     * "commonSearchSelect", "commonSelect" and "commonHasHeadSelect". They are three distinct
     * strings.
     */
    public static String CommonSearchSelect_Action = "com.obbedor.wise.seller.order." +
            "action.commonSearchSelect";//"筛选"公共画面

    public static String CustomSupplierList_Action = "com.obbedor.wise.seller.order." +
            "action.customSupplierList";//客户供应商列表

    /**
     * The value ends in "customSupplierDetailActivity", not in the
     * "customSupplierNewDetailActivity" held by CustomSupplierDetail_Action.
     */
    public static String CustomSupplierDetailActivity_Action = "com.obbedor.wise.seller.order." +
            "action.customSupplierDetailActivity";//客户详情

    public static String OverallSearch_Action = "com.obbedor.wise.seller.order." +
            "action.OverallSearchActivity";//综合搜索

    /**
     * The field name mentions sale orders and merchandise, but its value ends in
     * "PromotionSelectProductActivity". Go by the value when matching.
     */
    public static String MerchandiseSaleOrderSelectList_Action = "com.obbedor.wise.seller.order." +
            "action.PromotionSelectProductActivity";//促销单选择商品

    public static String AddPT_Action = "com.obbedor.wise.seller.order." +
            "action.AddPTActivity";//筛选平铺框选择

    public static String MerchandiseTransferSelectList_Action = "com.obbedor.wise.seller.order." +
            "action.MerchandiseTransferSelectListActivity";//商品调拨选择商品

    public static String CommonSelect_Action = "com.obbedor.wise.seller.order." +
            "action.commonSelect";//"选择"公共画面

    public static String CommonHasHeadSelect_Action = "com.obbedor.wise.seller.order." +
            "action.commonHasHeadSelect";//"选择"公共画面,带顶部筛选头

    /**
     * H5WebActivity_Action and H5OtherWebActivity_Action carry the same trailing comment. Their
     * values differ: one ends in "H5WebActivity", the other in "H5OtherWebActivity".
     */
    public static String H5WebActivity_Action = "com.obbedor.wise.seller.order." +
            "action.H5WebActivity";//H5

    public static String H5OtherWebActivity_Action = "com.obbedor.wise.seller.order." +
            "action.H5OtherWebActivity";//H5

    public static String SelectReceivePayListActivity_Action = "com.obbedor.wise.seller.order." +
            "action.SelectReceivePayListActivity";//应收应付选择客户

    public static String Report_Action = "com.obbedor.wise.seller.order." +
            "action.ReportActivity";

    public static String BuySelectProduct_Action = "com.obbedor.wise.seller.order." +
            "action.buySelectProductActivity";//采购商品选择

    public static String SaleClientStatistics_Action = "com.obbedor.wise.seller.order." +
            "action.SaleClientStatisticsActivity";//客户统计

    public static String SaleSelectProduct_Action = "com.obbedor.wise.seller.order." +
            "action.saleSelectProductActivity";//销售商品选择

    /**
     * The value ends in "saleReturnAddForMultiWarehouseActivity", starting in lower case.
     * SaleReturnAdd_Action further down holds "saleReturnAddActivity", so the two sale return
     * screens have separate names.
     */
    public static String SaleReturnAddForWarehouse_Action = "com.obbedor.wise.seller.order." +
            "action.saleReturnAddForMultiWarehouseActivity";//销售 退货单 新增 开启或关闭仓库版本

    public static String SaleReturnProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.saleReturnProductEditActivity";//销售 退货单 产品编辑
    /**
     * The final segment "SaleOrderDetail" has no suffix. SaleOrderDetailProduct_Action and
     * SaleDetail_Action hold other strings, ending in "SaleOrderDetailProduct" and
     * "SaleDetailActivity".
     */
    public static String SaleOrderDetail_Action = "com.obbedor.wise.seller.order." +
            "action.SaleOrderDetail";//销售订单详情
    public static String SaleOrderDetailProduct_Action = "com.obbedor.wise.seller.order." +
            "action.SaleOrderDetailProduct";//销售订单详情产品信息
    public static String ContinuePayActivity_Action = "com.obbedor.wise.seller.order." +
            "action.ContinuePayActivity";//选择收款类型

    public static String AddSn_Action = "com.obbedor.wise.seller.order." +
            "action.addSN"; //新增sn--非修改添加

    public static String AccountInfo_Action = "com.obbedor.wise.seller.order." +
            "action.AccountInfoActivity";//账户详情

    public static String ActivityDetail_Action = "com.obbedor.wise.seller.order." +
            "action.ActivityDetailActivity";//我的活动详情

    /**
     * The split falls after "seller." instead of after "order.". The joined value is still
     * "com.obbedor.wise.seller.order.action.OrderShareProductImagesToWeCommentAction".
     */
    public static String OrderShareProductImagesToWeComment_Action = "com.obbedor.wise.seller." +
            "order.action.OrderShareProductImagesToWeCommentAction"; //微信订货商品分享给微信好友或微信朋友圈

    /**
     * Split after "wise.", two segments earlier than most entries. The joined value is still
     * "com.obbedor.wise.seller.order.action.OrderShareProductWithWatermarkToWeCommentAction".
     */
    public static String OrderShareProductWithWatermarkToWeComment_Action = "com.obbedor.wise." +
            "seller.order.action.OrderShareProductWithWatermarkToWeCommentAction";//微信订货
    // 商品分享给微信好友或微信朋友圈前的加载水印图片

    public static String OrderShareProduct9ImagesToWeComment_Action = "com.obbedor.wise.seller." +
            "order.action.OrderShareProduct9ImagesToWeCommentAction";//微信订货商品多图发微信

    /**
     * The value has no "Order" before "Share", so it is a different string from
     * OrderShareProduct9ImagesToWeComment_Action. The joined value is
     * "com.obbedor.wise.seller.order.action.ShareProduct9ImagesToWeCommentAction".
     */
    public static String ShareProduct9ImagesToWeComment_Action = "com.obbedor.wise.seller." +
            "order.action.ShareProduct9ImagesToWeCommentAction";//商品多图发微信

    /**
     * A "product." segment sits between the shared prefix and the final name. The text after
     * "action." is therefore "product.OrderCommodityInfoActivity", not a single name.
     */
    public static String OrderCommodityInfo_Action = "com.obbedor.wise.seller.order." +
            "action.product.OrderCommodityInfoActivity";//微信下单商品详情

    /**
     * Adds a "contacts." segment, giving
     * "com.obbedor.wise.seller.order.action.contacts.CustomSupplierOrderDetailActivity".
     * OrderRelateClient_Action below uses the same extra segment.
     */
    public static String CustomSupplierOrderDetail_Action = "com.obbedor.wise.seller.order." +
            "action.contacts.CustomSupplierOrderDetailActivity";//收件信息

    public static String OrderRelateClient_Action = "com.obbedor.wise.seller.order." +
            "action.contacts.OrderRelateClientActivity";//关联客户

    /**
     * The field name has no "_Action" suffix. The value adds two segments, "order.marketing.", and
     * ends in "IntelligenceReletedProduct", spelled as shown. Matching must use that text, not the
     * field name.
     */
    public static String IntelligenceRelatedProduct = "com.obbedor.wise.seller.order." +
            "action.order.marketing.IntelligenceReletedProduct";//营销首页智能推荐相关商品界面

    /**
     * The value ends in "saleListSelectOperaterActivity". SelectOperaterList_Action further down
     * holds a different string, "SelectOperaterListActivity".
     */
    public static String SLSelectOperaterList_Action = "com.obbedor.wise.seller.order." +
            "action.saleListSelectOperaterActivity";//销售经手人选中

    public static String SaleReport_Action = "com.obbedor.wise.seller.order." +
            "action.SaleReportActivity";//营销报表

    public static String SaleList_Action = "com.obbedor.wise.seller.order." +
            "action.saleListActivity";//销售订单

    /**
     * The final segment "saleAddActivity" starts in lower case, while BuyAdd_Action holds
     * "BuyAddActivity" in upper case. Paired names here do not share one case rule.
     */
    public static String SaleAdd_Action = "com.obbedor.wise.seller.order." +
            "action.saleAddActivity";//销售订单添加

    public static String SaleProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.saleProductEditActivity";//销售商品编辑

    public static String SalePayCode_Action = "com.obbedor.wise.seller.order." +
            "action.salePayCodeActivity";//销售支付二维码

    public static String EmployeeSaleDetail_Action = "com.obbedor.wise.seller.order." +
            "action.EmployeeSaleDetailActivity";//销售人员相关

    public static String EmployeeSaleReport_Action = "com.obbedor.wise.seller.order." +
            "action.EmployeeSaleReportActivity";//销售人员报表

    public static String EmployeeSaleStatistics_Action = "com.obbedor.wise.seller.order." +
            "action.EmployeeSaleStatisticsActivity";//销售人员统计

    /**
     * The value ends in "buyListActivity", starting in lower case. It differs from BuyAdd_Action
     * and BuyDetail_Action, which start their segments with upper-case "Buy".
     */
    public static String BuyList_Action = "com.obbedor.wise.seller.order." +
            "action.buyListActivity";//进货

    /**
     * This is one unsplit literal with the same layout as the others:
     * "com.obbedor.wise.seller.order.action.InviteActivity".
     */
    public static String Invite_Action = "com.obbedor.wise.seller.order.action.InviteActivity";
    public static String IntegralDetailList_Action = "com.obbedor.wise.seller.order." +
            "action.IntegralDetailListActivity";//积分明细
    public static String IntegralRule_Action = "com.obbedor.wise.seller.order." +
            "action.IntegralRuleActivity";//积分规则
    public static String Integral_Action = "com.obbedor.wise.seller.order." +
            "action.IntegralActivity";//积分
    public static String IntegralExchange_Action = "com.obbedor.wise.seller.order." +
            "action.IntegralExchangeActivity";//积分兑换
    /**
     * Split after "seller." like the share entries above. The joined value is
     * "com.obbedor.wise.seller.order.action.IntegralSignActivity".
     */
    public static String IntegralSign_Action = "com.obbedor.wise.seller." +
            "order.action.IntegralSignActivity";//积分签到
    /**
     * The field is MyGift_Action, but the value's final segment is "MyExchangeAvtivity", spelled
     * as shown. Exact matching needs that spelling.
     */
    public static String MyGift_Action = "com.obbedor.wise.seller." +
            "order.action.MyExchangeAvtivity";

    /**
     * Split after "seller.". The joined value is
     * "com.obbedor.wise.seller.order.action.OverallBillTypeSelectActivity", distinct from the
     * value of BillTypeSelect_Action.
     */
    public static String OverallBillTypeSelect_Action = "com.obbedor.wise.seller." +
            "order.action.OverallBillTypeSelectActivity";//综合搜索单据类型选择

    public static String TransferDetail_Action = "com.obbedor.wise.seller.order." +
            "action.transferDetailActivity";//调拨单明细

    public static String TransferSNDisplay_Action = "com.obbedor.wise.seller.order." +
            "action.transferSNDisplayListActivity"; //调拨单显示串号

    public static String TransferDetailProductDetail_Action = "com.obbedor.wise.seller.order." +
            "action.transferDetailProductDetailActivity";//调拨配货，调拨收货，调拨发货

    public static String TransferAdd_Action = "com.obbedor.wise.seller.order." +
            "action.transferAddActivity";//调拨单新增

    public static String TransferProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.TransferProductEditActivity";//调拨单填写串号

    /**
     * The field name mentions an inventory warehouse list, but the value ends in
     * "WarehouseSelectActivity". WarehouseSelectList_Action further down holds
     * "WarehouseSelectListActivity", which is a different string.
     */
    public static String InventoryWarehouseList_Action = "com.obbedor.wise.seller.order." +
            "action.WarehouseSelectActivity";//库存查询选择仓库

    public static String ProductPackageInfo_Action = "com.obbedor.wise.seller.order." +
            "action.ProductPackageInfoActivity";//套装详情

    /**
     * The value ends in "saleReturnAddActivity". The multi-warehouse return entry holds
     * "saleReturnAddForMultiWarehouseActivity", so the two never compare equal.
     */
    public static String SaleReturnAdd_Action = "com.obbedor.wise.seller.order." +
            "action.saleReturnAddActivity";//销售退货单

    public static String BillProductUnitSelect_Action = "com.obbedor.wise.seller.order." +
            "action.billProductUnitSelectActivity";//单据中产品的辅助单位多选

    public static String OrderRedPacketListActivity_Action = "com.obbedor.wise.seller.order." +
            "action.OrderRedPacketListActivity";
    public static String OrderRedPacketRunningTypeSelect_Action = "com.obbedor.wise.seller.order." +
            "action.OrderRedPacketRunningTypeSelect";

    /**
     * The field has no "_Action" suffix. Its final segment "Bluetooth_LabelPrint" contains an
     * underscore and matches the field name.
     */
    public static String Bluetooth_LabelPrint = "com.obbedor.wise.seller.order." +
            "action.Bluetooth_LabelPrint";
    /**
     * Split before ".action" rather than after the dot. The joined value is
     * "com.obbedor.wise.seller.order.action.SCAN", with the final segment in upper case.
     */
    public static String Scan_Action = "com.obbedor.wise.seller.order" +
            ".action.SCAN";//扫一扫

    public static String SNOpenStateSelect_Action = "com.obbedor.wise.seller.order." +
            "action.SNOpenStateSelectActivity";//SN开启状态 选择

    /**
     * This is a single long literal whose final segment, "SaleAddandIOoutScanSNCaptureAction",
     * mixes case inside the word "IOout".
     */
    public static String SaleAddandIOoutScanSNCapture_Action = "com.obbedor.wise.seller.order.action.SaleAddandIOoutScanSNCaptureAction";

    // Actions that screens read and that the class lacked; values follow the same pattern.
    public static String AccountTransferSave_Action = "com.obbedor.wise.seller.order." +
            "action.AccountTransferSaveActivity";

    /**
     * The value ends in "AddBranchWarehouseActivity". It is separate from AddWarehouse_Action
     * ("addWarehouse") and AddBranch_Action ("AddBranchActivity").
     */
    public static String AddBranchWarehouse_Action = "com.obbedor.wise.seller.order." +
            "action.AddBranchWarehouseActivity";

    public static String AddBranch_Action = "com.obbedor.wise.seller.order." +
            "action.AddBranchActivity";

    public static String AddMerchandise_Action = "com.obbedor.wise.seller.order." +
            "action.AddMerchandiseActivity";

    public static String AppUpdateWay_Action = "com.obbedor.wise.seller.order." +
            "action.AppUpdateWayActivity";

    public static String BarCodeSave_Action = "com.obbedor.wise.seller.order." +
            "action.BarCodeSaveActivity";

    public static String BatchIOOut_Action = "com.obbedor.wise.seller.order." +
            "action.BatchIOOutActivity";

    public static String BatchOnlineOut_Action = "com.obbedor.wise.seller.order." +
            "action.BatchOnlineOutActivity";

    /**
     * Unlike SaleAdd_Action, the final segment starts with an upper-case letter: "BuyAddActivity".
     */
    public static String BuyAdd_Action = "com.obbedor.wise.seller.order." +
            "action.BuyAddActivity";

    public static String BuyDetailProduct_Action = "com.obbedor.wise.seller.order." +
            "action.BuyDetailProductActivity";

    public static String BuyDetail_Action = "com.obbedor.wise.seller.order." +
            "action.BuyDetailActivity";

    public static String BuyOrderDetailProduct_Action = "com.obbedor.wise.seller.order." +
            "action.BuyOrderDetailProductActivity";

    public static String BuyProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.BuyProductEditActivity";

    public static String BuyReturnDetail_Action = "com.obbedor.wise.seller.order." +
            "action.BuyReturnDetailActivity";

    public static String IODetailProduct_Action = "com.obbedor.wise.seller.order." +
            "action.IODetailProductActivity";

    /**
     * The IOIn entries here pair with IOOut entries of the same shape, such as IOInList_Action
     * ("IOInListActivity") and IOOutList_Action ("IOOutListActivity"). Only the "In" or "Out" part
     * tells them apart.
     */
    public static String IOInAdd_Action = "com.obbedor.wise.seller.order." +
            "action.IOInAddActivity";

    public static String IOInDetail_Action = "com.obbedor.wise.seller.order." +
            "action.IOInDetailActivity";

    public static String IOInList_Action = "com.obbedor.wise.seller.order." +
            "action.IOInListActivity";

    public static String IOInProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.IOInProductEditActivity";

    /**
     * IONotInDetail_Action and IONotOutDetail_Action differ only by "In" and "Out" in the middle
     * of the final segment.
     */
    public static String IONotInDetail_Action = "com.obbedor.wise.seller.order." +
            "action.IONotInDetailActivity";

    public static String IONotOutDetail_Action = "com.obbedor.wise.seller.order." +
            "action.IONotOutDetailActivity";

    public static String IOOutAdd_Action = "com.obbedor.wise.seller.order." +
            "action.IOOutAddActivity";

    public static String IOOutDetail_Action = "com.obbedor.wise.seller.order." +
            "action.IOOutDetailActivity";

    public static String IOOutProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.IOOutProductEditActivity";

    public static String InProductPackageEdit_Action = "com.obbedor.wise.seller.order." +
            "action.InProductPackageEditActivity";

    public static String InputInitialValue_Action = "com.obbedor.wise.seller.order." +
            "action.InputInitialValueActivity";

    /**
     * The four InventoryCounts entries share the stem "InventoryCounts" and differ only by the
     * suffix: "DetailProduct", "Detail", "List" and "New", each followed by "Activity".
     */
    public static String InventoryCountsDetailProduct_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryCountsDetailProductActivity";

    public static String InventoryCountsDetail_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryCountsDetailActivity";

    public static String InventoryCountsList_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryCountsListActivity";

    public static String InventoryCountsNew_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryCountsNewActivity";

    public static String InventoryInfoDetail_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryInfoDetailActivity";

    public static String InventoryProductEdit_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryProductEditActivity";

    public static String InventoryQueryDetail_Action = "com.obbedor.wise.seller.order." +
            "action.InventoryQueryDetailActivity";

    public static String InventorySNManage_Action = "com.obbedor.wise.seller.order." +
            "action.InventorySNManageActivity";

    public static String Logistics_Action = "com.obbedor.wise.seller.order." +
            "action.LogisticsActivity";

    public static String MerchandiseInventorySelectList_Action = "com.obbedor.wise.seller.order." +
            "action.MerchandiseInventorySelectListActivity";

    public static String MerchandiseModelSelectList_Action = "com.obbedor.wise.seller.order." +
            "action.MerchandiseModelSelectListActivity";

    public static String MerchandisePackageSelectList_Action = "com.obbedor.wise.seller.order." +
            "action.MerchandisePackageSelectListActivity";

    /**
     * The list value "OrderOnlineSaleListActivity" and the detail value
     * "OrderOnlineSaleDetailActivity" held by OrderOnlineSaleDetail_Action are distinct strings.
     */
    public static String OrderOnlineSaleList_Action = "com.obbedor.wise.seller.order." +
            "action.OrderOnlineSaleListActivity";

    public static String OutProductPackageEdit_Action = "com.obbedor.wise.seller.order." +
            "action.OutProductPackageEditActivity";

    public static String PriceManage_Action = "com.obbedor.wise.seller.order." +
            "action.PriceManageActivity";

    public static String ProductSnDetailList_Action = "com.obbedor.wise.seller.order." +
            "action.ProductSnDetailListActivity";

    public static String ProductSnList_Action = "com.obbedor.wise.seller.order." +
            "action.ProductSnListActivity";

    public static String ReceiveDetailActivity_Action = "com.obbedor.wise.seller.order." +
            "action.ReceiveDetailActivity";

    public static String ReceivePayAdd_Action = "com.obbedor.wise.seller.order." +
            "action.ReceivePayAddActivity";

    public static String RecommendApp_Action = "com.obbedor.wise.seller.order." +
            "action.RecommendAppActivity";

    public static String Register_Action = "com.obbedor.wise.seller.order." +
            "action.RegisterActivity";

    /**
     * The final segment "SaleAddForMultiWarehouseActivity" starts in upper case, unlike the sale
     * return multi-warehouse entry's "saleReturnAddForMultiWarehouseActivity".
     */
    public static String SaleAddForMultiWarehouse_Action = "com.obbedor.wise.seller.order." +
            "action.SaleAddForMultiWarehouseActivity";

    public static String SaleDetailProduct_Action = "com.obbedor.wise.seller.order." +
            "action.SaleDetailProductActivity";

    public static String SaleDetail_Action = "com.obbedor.wise.seller.order." +
            "action.SaleDetailActivity";

    public static String SaleReturnDetail_Action = "com.obbedor.wise.seller.order." +
            "action.SaleReturnDetailActivity";

    public static String SaleReturnProductPackageEdit_Action = "com.obbedor.wise.seller.order." +
            "action.SaleReturnProductPackageEditActivity";

    /**
     * The value ends in "SelectOperaterListActivity", not in the "saleListSelectOperaterActivity"
     * held by SLSelectOperaterList_Action.
     */
    public static String SelectOperaterList_Action = "com.obbedor.wise.seller.order." +
            "action.SelectOperaterListActivity";

    public static String SendGoodsInfo_Action = "com.obbedor.wise.seller.order." +
            "action.SendGoodsInfoActivity";

    public static String ShelfProduct_Action = "com.obbedor.wise.seller.order." +
            "action.ShelfProductActivity";

    public static String StockAmongSob_Action = "com.obbedor.wise.seller.order." +
            "action.StockAmongSobActivity";

    public static String StockInOutStatistics_Action = "com.obbedor.wise.seller.order." +
            "action.StockInOutStatisticsActivity";

    /**
     * StockRunningList_Action ("StockRunningListActivity") and StockRunning_Action
     * ("StockRunningActivity") are separate strings.
     */
    public static String StockRunningList_Action = "com.obbedor.wise.seller.order." +
            "action.StockRunningListActivity";

    public static String StockWarnValue_Action = "com.obbedor.wise.seller.order." +
            "action.StockWarnValueActivity";

    /**
     * The value ends in "WarehouseSelectListActivity". InventoryWarehouseList_Action holds
     * "WarehouseSelectActivity", so the two field names point at different values.
     */
    public static String WarehouseSelectList_Action = "com.obbedor.wise.seller.order." +
            "action.WarehouseSelectListActivity";

    /**
     * Both the field name and the final segment start in lower case, giving
     * "com.obbedor.wise.seller.order.action.saleProductPackageEditActivity". This is distinct from
     * SaleReturnProductPackageEdit_Action.
     */
    public static String saleProductPackageEdit_Action = "com.obbedor.wise.seller.order." +
            "action.saleProductPackageEditActivity";
}
