/*
 * Provides sale and sale-return operations as JSON-in, JSON-out methods. Most of them forward the
 * request unchanged to LuaUtil.excuteLuaMethod, along with a Lua function name, a _result name and
 * a text argument. Two methods build their own SQL through DBHelper. querySaleId looks up a sale
 * by number for the sobId and ContactId of the current UserLoginInfo, and shapes its answer by
 * BusiUtil.getProductType(). isHaveReturnInSale checks for return rows with WriteBack 0. Both pass
 * the caller-supplied string through escapeSql before it goes into a quoted literal.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleLDBusiness extends BaseLDBusiness {
	
	public JSONObject querySale(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySaleList",
				"query_sale_list_result","\u67e5\u8be2\u9500\u552e\u5217\u8868\u5931\u8d25");
	}
	
	public JSONObject queryPTSale(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryPTSaleList",
				"query_pt_sale_list_result","\u67e5\u8be2\u5957\u9910\u9500\u552e\u5217\u8868\u5931\u8d25");
	}
	
	public JSONObject checkCanPay(JSONObject reqParamsJson){
		// checkCanPay is the only Lua-backed method in this class that passes an empty text
		// argument.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "checkCanPay",
				"check_sale_can_pay_result","");
	}
	
	public JSONObject isSaleReturnAll(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "isSaleReturnAll",
				"isSaleReturnAll_result","\u67e5\u8be2\u9500\u552e\u5355\u662f\u5426\u5df2\u7ecf\u5c06\u51fa\u5e93\u7684\u5546\u54c1\u9000\u8d27\u5b8c\u5168\u5931\u8d25 ");
	}
	
	public JSONObject setPrinted(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "setPrinted",
				"setPrinted_result","\u66f4\u65b0\u6253\u5370\u4fe1\u606f");
	}
	
	public JSONObject querySaleForMain(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySaleForMain",
				"query_sale_for_main_result","\u67e5\u8be2\u9500\u552e\u4fe1\u606f\u5931\u8d25");
	}
	
	public JSONObject querySaleProductByProductIdAndBillId(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySaleProductByProductIdAndBillId",
				"querySaleProductByProductIdAndBillId_result","\u67e5\u8be2\u5546\u54c1\u8be6\u7ec6\u5931\u8d25");
	}
	
	/**
	 * Uses at most one sale: LIKE '%x%' matches SaleNo anywhere, so 12 matches both XS0012 and
	 * XS1200, and only the first row returned is read. Only rows with isDel '0' and WriteBack '0'
	 * are considered.
	 */
	public JSONObject querySaleId(JSONObject reqParamsJson) throws JSONException{
		JSONObject resultJson = new JSONObject();
		// This is read before the try block, so a missing SaleNo raises JSONException to the
		// caller instead of giving an IsSuccess false result.
		String saleNo = reqParamsJson.getString("SaleNo");
		
		try{
			StringBuffer sql = new StringBuffer();
			
			// For product type 51, OnlineOrderId is also selected, and ifnull turns a database
			// null into an empty string, so the column is always present in the row.
			if (BusiUtil.getProductType() == 51)
			{
				sql.append("select SaleId , ifnull(onlineorderid,'') as OnlineOrderId from " +
				"v_cp_saleinfo where isDel='0' and SaleNo like '%"+escapeSql(saleNo)+"%' and WriteBack='0'");
			}else{
				sql.append("select SaleId from v_cp_saleinfo where isDel='0' " +
					"and SaleNo like '%"+escapeSql(saleNo)+"%' and WriteBack='0'");
			}
			// Limits the match to the sobId and ContactId held by UserLoginInfo.getInstances(), so
			// the same SaleNo can give different results for different logins.
			sql.append(" and sobId='"+UserLoginInfo.getInstances().getSobId()+"'");
			sql.append(" and ContactId='"+UserLoginInfo.getInstances().getContactId()+"'");
			
			JSONArray array = DBHelper.queryJSONArray(sql.toString(), null);
			
			// Empty strings stand for no match, so the caller gets IsSuccess true with an empty
			// SaleId rather than an error.
			String saleId = "";
			String onlineOrderId = "";
			if(array!=null && array.length()!=0){
				saleId = array.getJSONObject(0).getString("SaleId");
				onlineOrderId = BusiUtil.getValue(array.getJSONObject(0), "OnlineOrderId");
			}
			
			JSONObject dataObj = new JSONObject();
			
			// This check must agree with the one above. Type 51 puts an object holding SaleId and
			// OnlineOrderId under the data key, while other types put the bare SaleId string
			// there, so callers must expect whichever shape matches the product type.
			if (BusiUtil.getProductType() == 51)
			{
				dataObj.put("SaleId", saleId);
				dataObj.put("OnlineOrderId", onlineOrderId);
				
				resultJson.put(BusinessData.PARAM_DATA, dataObj);
			}else {
				resultJson.put(BusinessData.PARAM_DATA, saleId);
			}
			
			resultJson.put(BusinessData.RP_IsSuccess, true);
		}catch(Exception e){
			e.printStackTrace();
			try {
				resultJson.put(BusinessData.RP_IsSuccess, false);
				resultJson.put("Message", "\u83b7\u53d6\u9500\u552e\u5217\u8868\u5931\u8d25");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		return resultJson;
	}
	
	/**
	 * Returns the string 1 when CP_Sale_Return has any row for this sale with WriteBack 0, and
	 * otherwise 0, which includes the case of a null query result.
	 */
	public String isHaveReturnInSale(String saleId){
		String sql = "select * from CP_Sale_Return where SaleId ='"
			+ escapeSql(saleId) + "' and WriteBack=0";
		JSONArray array = DBHelper.queryJSONArray(sql.toString(), null);

		if (array == null || array.length() == 0){
			// 没有退货
			return "0";
		}
				
		return "1";
	}
	
	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Same quote-doubling helper as the private one in ProductLDBusiness: a'b becomes a''b,
		// and null comes back unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	public JSONObject saveSale(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "addSale",
				"addSale_result","\u4fdd\u5b58\u9500\u552e\u5355\u5931\u8d25");
	}
	
	public JSONObject removeSale(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "removeSale",
				"removeSale_result","\u4f5c\u5e9f\u9500\u552e\u5355\u5931\u8d25");
	}
	
	public JSONObject querySaleDetail(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySaleDetail",
				"querySaleDetail_result","\u83b7\u53d6\u9500\u552e\u5355\u8be6\u60c5\u5931\u8d25");
	}
	
	public JSONObject queryHasStopWarehouse(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryHasStopWarehouse",
				"queryHasStopWarehouse_result","\u83b7\u53d6\u4ed3\u5e93\u662f\u5426\u505c\u7528\u5931\u8d25");
	}
	
	public JSONObject querySaleReturnSn(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySaleReturnSn",
				"querySaleReturnSn_result","\u83b7\u53d6\u9500\u552e\u5355\u5e8f\u5217\u53f7\u5931\u8d25");
	}
	
	public JSONObject querySaleReturn(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySaleReturnList",
				"query_sale_return_list_result","\u67e5\u8be2\u9500\u552e\u9000\u8d27\u5217\u8868\u5931\u8d25");
	}
	
	public JSONObject saveSaleReturn(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "addSaleReturn",
				"addSaleReturn_result","\u4fdd\u5b58\u9500\u552e\u9000\u8d27\u5931\u8d25");
	}
	
	public JSONObject removeSaleReturn(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "removeSaleReturn",
				"removeSaleReturn_result","\u4f5c\u5e9f\u9500\u552e\u9000\u8d27\u5931\u8d25");
	}
	
	public JSONObject updateSaleInfo(JSONObject reqParamsJson){
		// updateSaleInfo and updateSalePayState pass the same text argument but call different Lua
		// functions.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "updateSaleInfo",
				"updateSaleInfo_result","\u66f4\u65b0\u9500\u552e\u4fe1\u606f\u5931\u8d25");
	}
	
	public JSONObject updateSalePayState(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "updateSalePayState",
				"updateSalePayState_result","\u66f4\u65b0\u9500\u552e\u4fe1\u606f\u5931\u8d25");
	}
	
	public JSONObject querySaleReturnDetail(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "querySaleReturnDetail",
				"querySaleReturnDetail_result","\u83b7\u53d6\u9500\u552e\u9000\u8d27\u8be6\u7ec6\u5931\u8d25");
	}
	
	public JSONObject querySaleTypeByClientId(JSONObject reqParamsJson){
		// Calls the Lua function queryNearSaleTypeByClientId, whose name has a Near that the Java
		// name does not.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryNearSaleTypeByClientId",
				"queryNearSaleTypeByClientId_result","\u67e5\u8be2\u9500\u552e\u7c7b\u578b\u5931\u8d25");
	}
}
