/*
 * Backs purchase orders, their details and purchase returns. Most methods forward the caller's
 * JSONObject to LuaUtil.excuteLuaMethod with a script function name, a result key and a failure
 * message. queryBuyId and isHaveReturnInBuy query tables directly instead. The first resolves a
 * scanned order number to an order id within the logged-in sob and contact, and the second reports
 * as "1" or "0" whether active returns exist for an order.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyLDBusiness extends BaseLDBusiness{

    // region 进货

    // 查询进货单列表
    public JSONObject queryBuy(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryBuyList","query_buy_result","查询进货列表失败");
    }

    /**
     * Only rows in v_cp_buy with IsDel '0' and WriteBack '0' qualify, and BuyNo is matched as a
     * substring. A partial number can therefore match several rows, and the first row returned is
     * the one used.
     */
    public JSONObject queryBuyId(JSONObject jsonObject)
    {
        JSONObject retObject = new JSONObject();
        try {
            // 单引号转义，防止 SQL 注入
            String buyNo = jsonObject.getString("BuyNo").replace("'", "''");
            String sql = new StringBuffer()
                    .append("select BuyId as BuyId from v_cp_buy where IsDel='0' and WriteBack ='0'")
                    .append("and BuyNo like '%"+buyNo+"%'")
                    .append(" and sobId='"+ UserLoginInfo.getInstances().getSobId()+"'")
                    .append(" and ContactId='"+UserLoginInfo.getInstances().getContactId()+"'")
                    .toString();

            JSONArray lstData = DBHelper.queryJSONArray(sql, null);
            // When nothing matches, an empty string is returned as data with IsSuccess true, not
            // as a failure, so callers must check for it.
            String strId = "";
            if(lstData!=null&&lstData.length()!=0){
                strId = lstData.getJSONObject(0).getString("BuyId");
            }
            retObject.put(BusinessData.PARAM_DATA,strId);
            retObject.put(BusinessData.RP_IsSuccess, true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                retObject.put(BusinessData.RP_IsSuccess,false);
                retObject.put("Message","扫描进货单失败");
            } catch ( JSONException e1) {
                e1.printStackTrace();
            }
        }
        return retObject;
    }

    /**
     * Returns "1" when CP_Buy_Return has at least one row for buyId with WriteBack 0, and "0"
     * otherwise. A RuntimeException from the query is printed and also ends in "0", because jArray
     * stays null.
     */
    public String isHaveReturnInBuy(String buyId){
        JSONArray jArray = null;
        String isHave = "0";
        String sql = "select * from CP_Buy_Return where BuyId =? and WriteBack=0";
        try{
            jArray = DBHelper.queryJSONArray(sql, new String[]{buyId});
        }catch(RuntimeException e){
            e.printStackTrace();
        }
        if(jArray!=null&&jArray.length()!=0){
            isHave = "1";
        }
        return isHave;
    }

    public JSONObject saveBuy(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"addBuy","add_buy_result","新增进货失败");
    }

    public JSONObject removeBuy(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"removeBuy","writeback_buy_result","作废进货单失败");
    }

    // 查询序列号
    public JSONObject queryBuyReturnSn(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryBuyReturnSn","query_buy_return_sn_result","查询进货退货序列号失败");
    }
    // endregion

    // region 进货明细

    public JSONObject queryBuyDetail(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryBuyDetail","query_buy_detail_result","获取进货明细失败");
    }

    public JSONObject queryProductByProductIdAndBuyId(JSONObject jsonObject)
    {
        // Uses the bill-generic script function queryProductByProductIdAndBillId, while the result
        // key and message are specific to purchases.
        return LuaUtil.excuteLuaMethod(jsonObject,"queryProductByProductIdAndBillId","query_buy_product_detail_result","获取进货商品明细失败");
    }

    //region 进货退货

    public JSONObject queryBuyReturn(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryBuyReturnList","query_buy_return_result","查询进货退货列表失败");
    }

    public JSONObject saveBuyReturn(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"addBuyReturn","add_buy_return_result","新增进货退货失败");
    }

    public JSONObject removeBuyReturn(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"removeBuyReturn","writeback_buy_return_result","作废进货退货单失败");
    }

    // endregion 进货退货

    // region 进货退货明细
    public JSONObject queryBuyReturnDetail(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryBuyReturnDetail","query_buy_return_detail_result","获取进货退货明细失败");
    }

    //查询进货单是否已经将出库的商品退货完全
    public JSONObject isBuyReturnAll(JSONObject param) {
        return LuaUtil.excuteLuaMethod(param,"isBuyReturnAll","isBuyReturnAll_result","查询进货单是否已经将出库的商品退货完全失败 ");
    }
}
