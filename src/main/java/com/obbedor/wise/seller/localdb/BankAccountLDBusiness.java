/*
 * Exposes bank account and transfer operations as JSON-in, JSON-out methods. All but one hand the
 * caller's JSONObject to LuaUtil.excuteLuaMethod together with a script function name, a result
 * key and a failure message, and return whatever that call returns. queryAccountCount instead
 * queries cp_account directly and builds its own response, holding a data entry and an IsSuccess
 * flag.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountLDBusiness extends BaseLDBusiness{
    public JSONObject queryAccountList(JSONObject jsonObject)
    {
        // The empty fourth argument means no failure message is supplied here, unlike the transfer
        // methods further down, which each pass one.
        return LuaUtil.excuteLuaMethod(jsonObject,"queryAccountList","account_list_result","");
    }

    public JSONObject queryAccountDropDownList(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryAccountDropDownList","account_dropdown_list_result","");
    }
    public JSONObject queryInitAccountList(JSONObject jsonObject){
        return LuaUtil.excuteLuaMethod(jsonObject,"queryInitAccountList","init_account_list_result","");
    }

    /**
     * Ignores its argument and counts accounts by fetching every AccountId with isDel '0', then
     * taking the array length; three such rows give a data value of 3.
     */
    public JSONObject queryAccountCount(JSONObject jsonObject)
    {
        JSONObject retObject = new JSONObject();

        try {
            String sql = "select AccountId from cp_account where isDel ='0'";
            JSONArray lstData = DBHelper.queryJSONArray(sql, null);
            retObject.put(BusinessData.PARAM_DATA,lstData.length());
            retObject.put("IsSuccess",true);
        } catch (Exception e) {
            e.printStackTrace();
            // The nested try is needed because JSONObject.put declares JSONException; if it throws
            // here, the object is returned without the failure fields.
            try {
                retObject.put("IsSuccess",false);
                retObject.put("Message","获取账户数量失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return retObject;
    }

    public JSONObject saveAccount(JSONObject jsonObject)
    {
        // Calls the script function newAccount, so the Java and script names differ here;
        // removeAccount and accountDetail likewise call delAccount and detailAccount.
        return LuaUtil.excuteLuaMethod(jsonObject,"newAccount","save_bank_account_result","");
    }

    public JSONObject removeAccount(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"delAccount","account_delete_result","");
    }

    public JSONObject accountDetail(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"detailAccount","account_detail_result","");
    }
    /**
     * 查询转账历史
     * @param jsonObject
     * @return
     */
    public JSONObject queryAccountTranList(JSONObject jsonObject){
        return LuaUtil.excuteLuaMethod(jsonObject,"queryAccountTranList","queryAccountTranList_result","获取转账历史失败");
    }
    /**
     * 获取转账详细
     * @param jsonObject
     * @return
     */
    public JSONObject queryAccountTran(JSONObject jsonObject){
        return LuaUtil.excuteLuaMethod(jsonObject,"detailAccountTran","detailAccountTran_result","获取转账详细失败");
    }
    /**
     * 新增转账
     * @param jsonObject
     * @return
     */
    public JSONObject saveAccountTran(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"saveAccountTran","saveAccountTran_result","新增转账失败");
    }
    /**
     * 作废转账
     * @param jsonObject
     * @return
     */
    public JSONObject removeAccountTran(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"removeAccountTran","removeAccountTran_result","作废转账失败");
    }
}
