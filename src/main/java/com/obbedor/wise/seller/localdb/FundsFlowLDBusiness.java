/*
 * Serves promotion, receivable/payable, funds-flow and warehouse-permission requests. All methods
 * but queryCapitalDetail forward the caller's JSONObject to LuaUtil.excuteLuaMethod with a script
 * function name, a result key and a failure message. queryCapitalDetail reads one funds-flow
 * record for a business id straight from the V_CP_AccountAmtDetail view and wraps it with an
 * IsSuccess flag.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FundsFlowLDBusiness extends BaseLDBusiness{
    /**
     * 查询促销活动列表
     * @param jsonObject
     * @return
     */
    public JSONObject queryPromotionList(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryPromotionList","queryPromotionList_result","查询促销活动列表失败");
    }
    /**
     * 查询套餐活动详细
     * @param jsonObject
     * @return
     */
    public JSONObject queryPromotionDetail(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryPromotionDetail","queryPromotionDetail_result","查询套餐活动详细失败");
    }

    /**
     * 获取应收应付款
     * @param jsonObject
     * @return
     */
    public JSONObject queryReceivePayReceiveAmt(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryReceivePayReceiveAmt","queryReceivePayReceiveAmt_result","获取应收应付款失败");
    }

    /**
     * 查询资金流水
     * @param jsonObject
     * @return
     */
    public JSONObject queryRunningAccount(JSONObject jsonObject)
    {
        // The Java name differs from the script function it calls, queryFundsFlowList.
        return LuaUtil.excuteLuaMethod(jsonObject,"queryFundsFlowList","queryFundsFlowList_result","查询资金流水失败");
    }
    /**
     * 获取资金流水详细
     * @param jsonObject
     * @return
     */
    public JSONObject queryCapitalDetail(JSONObject jsonObject)
    {
        JSONObject retObject = new JSONObject();
        try {
            // A missing BusiId makes getString throw, which ends in the failure branch with
            // IsSuccess false.
            String busiId = jsonObject.getString("BusiId");
            StringBuffer sb = new StringBuffer();
            // BusiMoney takes InAmt when it is present and OutAmt otherwise, and ProjectType
            // records which one was used. For example, a row with InAmt null and OutAmt 50 gives
            // BusiMoney 50 and ProjectType 2, while InAmt 80 gives 80 and 1. The left join keeps
            // rows whose creator has no cp_sys_user entry, leaving CreateUserName null.
            sb.append("select date(a.BusiDate) as BusiDate,a.WriteBack,a.BusiId,a.BusiNo,a.BusiType,a.BusiName,")
                    .append("a.CSId,a.CSName,(case when a.InAmt is null then a.OutAmt else a.InAmt end) as BusiMoney,")
                    .append("(case when a.InAmt is null then 2 else 1 end) as ProjectType,a.AccountSimpleName ")
                    .append("as AccountName,datetime(a.CreateDate) as CreateDate,b.UserName as CreateUserName from ")
                    .append("V_CP_AccountAmtDetail a left join cp_sys_user b ")
                    .append("on a.createUserid = b.UserId where a.busiId=?");
            // queryJSONObject yields a single object, and whatever it returns is stored as data as
            // it is.
            JSONObject jData = DBHelper.queryJSONObject(sb.toString(),new String[]{busiId});
            retObject.put(BusinessData.PARAM_DATA,jData);
            retObject.put(BusinessData.RP_IsSuccess,true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                retObject.put(BusinessData.RP_IsSuccess,false);
                retObject.put("Message","获取资金流水详细失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return retObject;
    }

    /**
     * 查询当前用户的仓库权限
     * @param param
     * @return
     */
    public JSONObject getHasWarehousePerm(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"getHasWarehousePerm","getHasWarehousePerm_result","查询权限失败");
    }
}
