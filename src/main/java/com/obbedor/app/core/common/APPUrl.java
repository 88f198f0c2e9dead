package com.obbedor.app.core.common;

/**
 * 服务器接口名，请求时拼在 APPConstants.WEB_ROOT 之后（"业务.方法"）。
 */
public class APPUrl {

	/** 账户列表 */
	public static final String URL_Account_AccountList = "LoadBusiness.AccountList";
	/** 清除商品关联 */
	public static final String URL_ClearProductRelation = "ProductRelation.ClearProductRelation";
	/** 客户积分明细 */
	public static final String URL_ContactPoint_queryPointDetail = "ContactPoint.QueryPointDetail";
	/** 商品图片 */
	public static final String URL_GET_PRODUCT_IMAGES = "Product.GetProductImages";
	/** 商品二维码图片 */
	public static final String URL_GetProductQRCodeImg = "Product.GetProductQRCodeImg";
	/** 分享贴纸信息 */
	public static final String URL_GetShareStickerInfo = "Share.GetShareStickerInfo";
	/** 出库单明细 */
	public static final String URL_IO_OUT_Detail = "IOBusiness.QueryIOOUTDetailById";
	/** 保存单据图片 */
	public static final String URL_INSERT_UPLOADIMAGE = "UploadImage.InsertUploadImage";
	/** 是否当天该用户第一笔销售 */
	public static final String URL_IsTodayFirstSaleByUser = "SaleAndStorageBusiness.IsTodayFirstSaleByUser";
	/** 查询商品关联 */
	public static final String URL_QUERY_COMMODITY_RELATE = "ProductRelation.QueryProductRelation";
	/** 是否有停用仓库 */
	public static final String URL_QUERYHASSTOPWAREHOUSE = "WareHouse.QueryHasStopWarehouse";
	/** 全部系统配置 */
	public static final String URL_QueryAllSysConfig = "SystemConfig.QueryAllSysConfig";
	/** 客户查询 */
	public static final String URL_QueryCustom = "CustomBusiness.QueryCustomList";
	/** 供应商查询 */
	public static final String URL_QuerySupplier = "SupplierBusiness.QuerySupplierList";
	/** 按名称查客户 */
	public static final String URL_SaleAndStorage_QueryClientByName = "SaleAndStorageBusiness.QueryClientByName";
	/** 商品序列号列表 */
	public static final String URL_SaleAndStorage_QueryMerchandiseSNListByProId = "SaleAndStorageBusiness.QueryMerchandiseSNListByProId";
	/** 销售单详情 */
	public static final String URL_SaleAndStorage_Sale_QuerySaleById = "SaleAndStorageBusiness.QuerySaleById";
	/** 销售退货单详情 */
	public static final String URL_SaleAndStorage_SaleReturn_QuerySaleReturnById = "SaleAndStorageBusiness.QuerySaleReturnById";
	/** 用户是否有仓库权限 */
	public static final String URL_SaleOrder_isUserHasWarehousePerm = "SaleOrder.IsUserHasWarehousePerm";
	/** 保存系统配置 */
	public static final String URL_SaveSysConfig = "SystemConfig.SaveSysConfigValue";
	/** 同步数据到新系统 */
	public static final String URL_SynDataToQSM_SYN = "SynDataToQSM.SYN";
	/** 调拨单详情 */
	public static final String URL_Transfer_QueryTransferById = "Transfer.QueryTransferById";
	/** 登录名是否可用 */
	public static final String URL_ValidateUserLoginName = "User.ValidateUserLoginName";
	/** 更新仓库锁定状态 */
	public static final String URL_WareHouse_UpdateWarehouseLockState = "WareHouse.UpdateWarehouseLockState";
	/** 数据迁移状态 */
	public static final String URL_ZhsmMove_QueryState = "ZhsmMove.QueryState";
	/** 商品附近价格（最近成交价） */
	public static final String URL_queryProductNearPrice = "SaleAndStorageBusiness.QueryProductNearPrice";
}
