/*
 * Shared helpers for business classes: a parameterised user-name lookup through DBHelper, builders
 * for paging and date-range SQL fragments that callers append to their own statements, and an
 * operation-log writer that hands a JSON record to a Lua method.
 */
package com.obbedor.app.core.db;

import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseLDBusiness {
	public JSONObject getUserInfoById(String userId) {
		String sql = "select UserName from cp_sys_user where UserId = ?";
		return DBHelper.queryJSONObject(sql, new String[]{userId});
	}
	
	/**
	 * pageIndex is 1-based, so page 3 with 20 rows per page gives " limit 40,20".
	 */
	public String getStartRecord(int pageIndex,int pageCount){
		String result ="";
		result = " limit " +(pageIndex-1)*pageCount +","+pageCount;
		return result;
	}

	/**
	 * Returns an " and ..." fragment to add to an existing WHERE, or an empty string when both
	 * bounds are empty. Quotes in the bounds are doubled, and fixed start-of-day and end-of-day
	 * times make each bound cover whole days.
	 */
	public String getDateQuerySql(String colName,String sTime,String eTime){
        String sql = "";
        if(StringUtil.isStringNotEmpty(sTime) && StringUtil.isStringNotEmpty(eTime)){
            sql = " and datetime("+colName+") between '"+sTime.replace("'", "''")+" 00:00:00' and '"+eTime.replace("'", "''")+" 23:59:59' ";
        }else if(StringUtil.isStringNotEmpty(sTime) && StringUtil.isStringEmpty(eTime)){
            sql = " and datetime("+colName+") >= '"+sTime.replace("'", "''")+" 00:00:00' ";
        }else if(StringUtil.isStringEmpty(sTime) && StringUtil.isStringNotEmpty(eTime)){
            sql = " and datetime("+colName+") <= '"+eTime.replace("'", "''")+" 23:59:59' ";
        }
		return sql;
	}

	public void insertLog(String moudelId, String operteDesc, String busiId, String BusiNo, String BusiName){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MoudleId",moudelId);
			jsonObject.put("OperateDesc",operteDesc);
			jsonObject.put("BusiId",busiId);
			jsonObject.put("BusiNo",BusiNo);
			jsonObject.put("BusiName",BusiName);
		}catch (JSONException e){
			e.printStackTrace();
		}
		LuaUtil.excuteLuaMethod(jsonObject, "insertLog", "insertLog_result","");
	}
}
