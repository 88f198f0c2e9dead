/*
 * Provides warehouse list, drop-down, detail, save, delete, lock-state and count operations as
 * JSON methods. Each method except queryWareHouseCount forwards the request to
 * LuaUtil.excuteLuaMethod with a Lua function name and a _result name. queryWareHouseCount runs
 * its own SQL through DBHelper and builds its response itself.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WareHouseLDBusiness  extends BaseLDBusiness {
	
	public JSONObject queryWareHouseList(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryWarehouseList",
				"warehouse_list_result","\u83b7\u53d6\u4ed3\u5e93\u5217\u8868\u5931\u8d25");
	}
	
	public JSONObject getProductWarehouseAndStock(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "getProductWarehouseAndStock",
				"getProductWarehouseAndStock_result","\u83b7\u53d6\u4ed3\u5e93\u5217\u8868\u5931\u8d25");
	}
	
	public JSONObject queryWareHouseDropDownList(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "queryWarehouseDropDownList",
				"warehouse_drop_down_list_result","\u83b7\u53d6\u4ed3\u5e93\u4fe1\u606f\u5931\u8d25");
	}
	
	public JSONObject saveWareHouse(JSONObject reqParamsJson){
		// saveWareHouse, removeWareHouseById, queryWareHouseById and updateWarehouseLockState pass
		// an empty text argument, unlike the three lookups above.
		return LuaUtil.excuteLuaMethod(reqParamsJson, "newWarehouse",
				"save_warehouse_result","");
	}
	/**
	 * The count is the length of the returned array, so three rows with isDel '0' give data 3. If
	 * DBHelper returns null, array.length() throws and the catch reports IsSuccess false instead.
	 */
	public JSONObject queryWareHouseCount(JSONObject reqParamsJson){
		JSONObject resultJson = new JSONObject();
		try{
			// 每个未删除的仓库返回一行，行数即仓库数量
			String sql = "select WarehouseId from cp_warehouse where isDel ='0'";
			JSONArray array = DBHelper.queryJSONArray(sql.toString(), null);
			resultJson.put(BusinessData.PARAM_DATA, array.length());
			// Uses the literal key IsSuccess, while SaleLDBusiness writes the same flag through
			// BusinessData.RP_IsSuccess.
			resultJson.put("IsSuccess", true);
		}catch (Exception e) {
			e.printStackTrace();
			try {
				resultJson.put("IsSuccess", false);
				resultJson.put("Message", "\u83b7\u53d6\u4ed3\u5e93\u6570\u91cf\u5931\u8d25");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson;
	}
	public JSONObject removeWareHouseById(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "delWarehouse",
				"delete_warehouse_result","");
	}
	public JSONObject queryWareHouseById(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "detailWarehouse",
				"warehouse_detail_result","");
	}
	
	public JSONObject updateWarehouseLockState(JSONObject reqParamsJson){
		return LuaUtil.excuteLuaMethod(reqParamsJson, "updateWarehouseLockState",
				"warehouse_updateLockState_result","");
	}
}
