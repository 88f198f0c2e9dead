/*
 * Exposes product, stock, serial number, property and package operations as JSON-in, JSON-out
 * methods. Every public method except hasBusi forwards reqParamsJson unchanged to
 * LuaUtil.excuteLuaMethod, along with a Lua function name, a second name ending in _result and a
 * text argument. The JSONObject returned comes straight from that call, so the real query or
 * update logic sits on the Lua side. hasBusi instead runs its own SQL against a stock-detail view
 * through DBHelper, and passes both ids through escapeSql first. None of the methods read or write
 * instance state, so calls do not depend on each other's order.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseLDBusiness. The methods here add no checks of their own on reqParamsJson, so any
 * field the Lua function needs must already be in it when the method is called.
 */
public class ProductLDBusiness extends BaseLDBusiness {
	
    List<String> productNames = new LinkedList<String>();

	/**
	 * Passes the same text argument as queryProductListStock below; only the Lua function name and
	 * the result name differ.
	 */
	public JSONObject queryProductStockByWarehouseId(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductStockByWarehouseId",
				"queryProductStockByWarehouseId_result","\u67e5\u8be2\u5546\u54c1\u5e93\u5b58\u5931\u8d25");
	}
	
	/**调用lua方法进行查询
	 */
	public JSONObject queryProductListStock(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductListStock",
				"queryProductListStock_result","\u67e5\u8be2\u5546\u54c1\u5e93\u5b58\u5931\u8d25");
	}
	
	/**调用lua方法更新商品状态
	 */
	public JSONObject updateProductState(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "updateProductState",
				"updateProductState_result","\u66f4\u65b0\u5546\u54c1\u72b6\u6001\u5931\u8d25");
	}
	
	/**调用lua方法进行更新商品库存
	 */
	public JSONObject updatePurProductStock(JSONObject reqParamsJson){
		// The Lua function is updatePurProductStock but the result name is
		// updateProductStock_result, so the two do not share a prefix as most pairs here do;
		// renaming either on the Lua side means changing this string as well.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "updatePurProductStock",
				"updateProductStock_result","\u66f4\u65b0\u5546\u54c1\u5e93\u5b58\u5931\u8d25");
	}
	
	
	/**
	 * 查询商品列表
	 */
	public JSONObject queryProduct(JSONObject reqParamsJson){
		// The Java method queryProduct reaches the Lua function queryProductList, while the Java
		// method named queryProductList further down reaches queryProductListForGoods, so pick the
		// method by its Lua target rather than its Java name.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductList",
				"product_list_result","\u83b7\u53d6\u5546\u54c1\u5217\u8868\u5931\u8d25");
	}
	
	/**
	 * 商品套餐列表
	 */
	public JSONObject queryProductPackageList(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductPackageList",
				"queryProductPackageList_result","\u83b7\u53d6\u5546\u54c1\u5957\u9910\u5217\u8868\u5931\u8d25");
	}
	
	/**
	 * 查询套餐商品价格
	 */
	public JSONObject queryProductPackagePrice(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductPackagePrice",
				"queryProductPackagePrice_result","\u83b7\u53d6\u6a21\u7248\u5546\u54c1\u4ef7\u683c\u5931\u8d25");
	}
	
	public JSONObject queryProductCount(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductCount",
				"queryProductCount_result","\u83b7\u53d6\u5546\u54c1\u6570\u91cf\u5931\u8d25");
	}
	
	/**
	 * Passes an empty string as the last argument, unlike the stock queries above, which pass a
	 * non-empty one; the next three near-price and unit lookups do the same.
	 */
	public JSONObject queryProductNearPrice(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductNearPrice",
				"queryProductNearPrice_result","");
	}
	
	public JSONObject queryProductNearPriceAndUnitByClient(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductNearPriceAndUnitByClient",
				"queryProductNearPriceAndUnitByClient_result","");
	}
	
	public JSONObject queryProductTranNearUnit(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductTranNearUnit",
				"queryProductTranNearUnit_result","");
	}
	
	
	public JSONObject queryUnitListForProductNearPrice(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryUnitListForProductNearPrice",
				"queryUnitListForProductNearPrice_result","");
	}
	
	
	/**
	 * 商品库存详情
	 */
	public JSONObject detailStockProduct(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "detailStockProduct",
				"detailStockProduct_result","\u83b7\u53d6\u5546\u54c1\u5e93\u5b58\u5931\u8d25");
	}
	
	/**
	 * 序列号列表
	 */
	public JSONObject querySnList(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySnList",
				"querySnList_result","");
	}
	
	/**
	 * 商品库存分布
	 */
	public JSONObject queryProductStockSpreadList(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductStockSpreadList",
				"queryProductStockSpreadList_result","");
	}
	
	/**
	 * 商品流水
	 */
	public JSONObject queryProductIOList(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductIOList",
				"queryProductIOList_result","");
	}
	
	/**
	 * 商品库存列表
	 */
	public JSONObject queryStockProductList(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryStockProductList",
				"queryStockProductList_result","");
	}
	
	/**
	 * 查询商品条码是否存在
	 */
	public JSONObject queryBarCodeExist(JSONObject reqParamsJson){
		// The Java name speaks of barcodes, but the call goes to the Lua function queryUnitExist
		// and its result name queryUnitExist_result.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryUnitExist",
				"queryUnitExist_result","");
	}
	
	/**
	 * 商品期初库存详情
	 */
	public JSONObject detailProductInitStock(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "detailProductInitStock",
				"detailProductInitStock_result","");
	}
	
	/**
	 * 商品库存预警详情查询
	 */
	public JSONObject detailProductStockWarn(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "detailProductStockWarn",
				"detailProductStockWarn_result","");
	}
	
	public JSONObject querySnExist(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySnExist",
				"querySnExist_result","\u67e5\u8be2\u5e8f\u5217\u53f7\u662f\u5426\u5b58\u5728\u5931\u8d25");
	}
	
	public JSONObject detailProductSn(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "detailProductSn",
				"detailProductSn_result","\u67e5\u8be2\u4ed3\u5e93\u5e8f\u5217\u53f7\u5931\u8d25");
	}
	
	public JSONObject newPropertyText(JSONObject reqParamsJson){
		// The Lua function newPropertyText is paired with save_product_property_text_result, a
		// snake_case result name that does not follow the function name.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "newPropertyText",
				"save_product_property_text_result","\u7f16\u8f91\u5c5e\u6027\u5931\u8d25");
	}
	
	public JSONObject delPropertyText(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "delPropertyText",
				"delPropertyText_result","\u5220\u9664\u5546\u54c1\u5c5e\u6027\u5931\u8d25");
	}
	
	public JSONObject queryPropertyDropDownList(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryPropertyDropDownList",
				"product_property_list_result","\u83b7\u53d6\u5546\u54c1\u5c5e\u6027\u503c\u5931\u8d25");
	}
	
	public JSONObject queryPropertNameList(JSONObject reqParamsJson){
		// The Java name is spelled queryPropertNameList and calls the Lua function
		// queryPropertyColumnName, so callers must use that exact spelling.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryPropertyColumnName",
				"query_property_column_name_result","\u83b7\u53d6\u5546\u54c1\u5c5e\u6027\u540d\u79f0\u5217\u8868\u5931\u8d25");
	}
	
	public JSONObject queryInitProduct(JSONObject reqParamsJson){
		// Calls queryInitProductList and passes the same text argument as queryProduct and
		// queryProductList.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryInitProductList",
				"init_product_list_result","\u83b7\u53d6\u5546\u54c1\u5217\u8868\u5931\u8d25");
	}
	
	
	/**
	 * Returns true when the stock-detail view has at least one row for this product and warehouse
	 * pair, and false when the query returns an empty array or null. Both ids are placed inside
	 * single-quoted literals only after escapeSql, so an id such as a'b is written as a''b and
	 * stays inside its quotes.
	 */
	public boolean hasBusi(String productId, String warehouseId){
		
		String sql = "Select * from V_CP_WarehouseProductStockDetail where " +
		"productId='"+escapeSql(productId)+"' and warehouseId='"+escapeSql(warehouseId)+"'";
		
		JSONArray array = DBHelper.queryJSONArray(sql.toString(), null);
		
		if( array == null || array.length() == 0)//不存在业务记录
			return false;
		else //存在业务记录
			return true;
	}
	
	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubling a quote is the SQL escape for a quote inside a single-quoted literal, so it's
		// becomes it''s; null comes back unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	
	public JSONObject queryProductList(JSONObject reqParamsJson){
		// Goes to the Lua function queryProductListForGoods, which is not the queryProductList
		// function that queryProduct reaches.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductListForGoods",
				"query_product_list_for_goods_result","\u83b7\u53d6\u5546\u54c1\u5217\u8868\u5931\u8d25");
	}
	
	public JSONObject saveProduct(JSONObject reqParamsJson){
		// Saving maps to the Lua function newProduct; this method passes the request through as it
		// is, so any choice between insert and update is made on the Lua side.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "newProduct",
				"save_product_result","\u4fdd\u5b58\u5546\u54c1\u4fe1\u606f\u5931\u8d25");
	}
	
	public JSONObject removeProduct(JSONObject reqParamsJson){
		// Deletion is done by the Lua function delProduct alone; isRefByBills and
		// isProductInWaitIOBill below are separate calls that this method does not make itself.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "delProduct",
				"delete_product_result","\u5220\u9664\u5546\u54c1\u5931\u8d25");
	}
	
	
	public JSONObject topProduct(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "topProduct",
				"top_product_result","\u7f6e\u9876\u5546\u54c1\u5931\u8d25");
	}
	
	/**
	 * The spelling cancle appears in the Java name, the Lua function name and the result name
	 * alike, so all three must stay as written to match the Lua side.
	 */
	public JSONObject cancleTopProduct(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "cancleTopProduct",
				"cancle_top_product_result","\u5546\u54c1\u53d6\u6d88\u7f6e\u9876\u5931\u8d25");
	}
	
	public JSONObject queryProductByBarCode(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductByBarCode",
				"queryProductByBarCode_result","\u67e5\u8be2\u5546\u54c1\u5931\u8d25");
	}
	
	public JSONObject productDetail(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "detailProduct",
				"detail_product_result","\u83b7\u53d6\u5546\u54c1\u8be6\u60c5\u5931\u8d25");
	}
	
	public JSONObject queryAllSnTrack(JSONObject reqParamsJson){
		// Reads serial numbers through queryProductSNDetailList, while queryAllSnForDisplay uses
		// queryProductSNList; both are different Lua functions from the one querySnList calls.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductSNDetailList",
				"queryProductSNDetailList_result","\u5e8f\u5217\u53f7\u6d41\u6c34\u67e5\u8be2\u5931\u8d25");
	}
	
	public JSONObject queryAllSnForDisplay(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductSNList",
				"queryProductSNList_result","\u5e8f\u5217\u53f7\u67e5\u8be2\u5931\u8d25");
	}
	
	public JSONObject ifProductAsProductPackageMember(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "ifProductAsProductPackageMember",
				"ifProductAsProductPackageMember_result","");
	}
	
	public JSONObject queryProductByCode(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryProductByCode",
				"queryProductByCode_result","\u67e5\u8be2\u5931\u8d25");
	}
	
	/**
	 * This count and the next pass the same text argument and call separate Lua functions: this
	 * one with both warehouse and product in its name, the next one for every warehouse of one
	 * product.
	 */
	public JSONObject getProductCountByWarehouseIdProductId(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "getProductCountByWarehouseIdProductId",
				"getProductCountByWarehouseIdProductId_result","\u67e5\u8be2\u5931\u8d25");
	}
	
	public JSONObject getProductCountInEveryWarehouseByProductId(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "getProductCountInEveryWarehouseByProductId",
				"getProductCountInEveryWarehouseByProductId_result","\u67e5\u8be2\u5931\u8d25");
	}
	
	public JSONObject isRefByBills(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "isRefByBills",
				"isRefByBills_result","\u67e5\u8be2\u5931\u8d25");
	}
	
	public JSONObject isProductInWaitIOBill(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "isProductInWaitIOBill",
				"isProductInWaitIOBill_result","\u67e5\u8be2\u5931\u8d25");
	}
	
	public JSONObject queryUnitListByProductId(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryUnitListByProductId",
				"queryUnitListByProductId_result","\u67e5\u8be2\u5546\u54c1\u5355\u4f4d\u5931\u8d25");
	}
	/**
	 * Passes the same text argument as getTopClassIdByProductId below; only the Lua function name
	 * and the result name differ.
	 */
	public JSONObject getTopClassId(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "getTopClassId",
				"getTopClassId_result","\u67e5\u8be2\u5546\u54c1\u4e00\u7ea7\u5206\u7c7b\u5931\u8d25");
	}
	
	public JSONObject getTopClassIdByProductId(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "getTopClassIdByProductId",
				"getTopClassIdByProductId_result","\u67e5\u8be2\u5546\u54c1\u4e00\u7ea7\u5206\u7c7b\u5931\u8d25");
	}

	
}
