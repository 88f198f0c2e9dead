/*
 * Gathers lookups shared across documents: serial numbers, print settings, product search, system
 * configuration flags, user permissions and the closing date. Most methods forward the caller's
 * JSONObject to LuaUtil.excuteLuaMethod. Several different Java methods reach the same script
 * function, queryConfigValueByConfigCode, and differ only in result key and message. Direct
 * queries back the serial-number detail lookup and the two boolean checks IsAllowLookOtherList and
 * IsSysUser, which queryIsRoot and isCanLook build on. They also back the closing-date pair, where
 * getEndDate derives a timestamp from getEndDateStr.
 */
package com.obbedor.wise.seller.localdb;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class CommonLDBusiness extends BaseLDBusiness {
    // region 公共

    // 查询序列号详情
    public JSONObject querySnDetail(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"querySnDetail","query_sn_detail_list_result","查询序列号列表失败");
    }

    /**
     * 获取默认打印设备
     * function getDefaultPrintDeviceByUserId(jsonObject)
     * @param jsonObject
     * @return
     */
    public JSONObject getDefaultPrintDeviceByUserId(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"getDefaultPrintDeviceByUserId","getDefaultPrintDeviceByUserId_result","查询默认打印设备失败");
    }

    /**
     * 保存设备打印配置
     * @param jsonObject
     * @return
     */
    public JSONObject savePrintSetting(JSONObject jsonObject) {
        return LuaUtil.excuteLuaMethod(jsonObject,"savePrintSetting","savePrintSetting_result","保存打印设置失败");
    }

    /**
     * 查询商品详细
     * @param jsonObject
     * @return
     */
    public JSONObject searchProductDetail(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"searchProductDetail","searchProductDetail_result","查询商品详细失败");
    }

    public JSONObject searchList(JSONObject jsonObject)
    {
        // Logs at error level on every call before delegating.
        LogUtil.e("searchList","searchList===");
        return LuaUtil.excuteLuaMethod(jsonObject,"searchList","searchList_result","查询数据失败");
    }

    public JSONObject querySystemAllDefault(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"querySystemAllDefault","query_system_default_list_result","获取系统默认配置失败");
    }

    /**
     * 获取打印参数详细
     * @param jsonObject
     * @return
     */
    public JSONObject getSettingByUserIdAndType(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"getSettingByUserIdAndType","getSettingByUserIdAndType_result","获取打印模板信息失败");
    }

    // region 获取商品明细

    //查询明细 ProductId  BusiId BusiDetailId
    public JSONObject queryInventorySnDetail(JSONObject jsonObject)
    {
        JSONObject retObject = new JSONObject();
        try {
            // getString throws JSONException when BusiId, BusiDetailId or ProductId is absent, so
            // a missing key ends in the failure branch rather than in a query run with a null
            // value.
            String billId = jsonObject.getString("BusiId");
            String billDeatailId = jsonObject.getString("BusiDetailId");
            String productId = jsonObject.getString("ProductId");

            StringBuffer sb = new StringBuffer();
            // Joins IO detail rows to the product serial table on SerialId and keeps only rows not
            // deleted on either side. distinct collapses repeats of the same serial number and
            // state, and the ordering puts the newest InDate first, breaking ties by ShowOrder
            // ascending.
            sb.append("select distinct c.SerialNo, a.SerialState from ").append("CP_SerialNo_IO_Detail").append(" a ")
                    .append("inner join"+" ").append("CP_Product_SerialNo").append(" c on a.SerialId=c.SerialId ")
                    .append(" where a.BusiId=? and ")
                    .append("a.BusiDetailId=? and ")
                    .append("a.ProductId=? and a.IsDel=0 and c.IsDel=0 ")
                    .append("order by c.InDate DESC,")
                    .append("c.ShowOrder ASC");

            // The three values are bound to the placeholders in order: BusiId, BusiDetailId,
            // ProductId.
            JSONArray lstData = DBHelper.queryJSONArray(sb.toString(), new String[]{billId, billDeatailId, productId});
            retObject.put(BusinessData.PARAM_DATA,lstData);
            retObject.put(BusinessData.RP_IsSuccess,true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                retObject.put(BusinessData.RP_IsSuccess,false);
                retObject.put("Message","获取商品序列号失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return retObject;
    }

    /**
     * 查询单据单
     * @param jsonObject
     * @return
     */
    public JSONObject queryBillNoByType(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryBillNoByType","query_billNo_result","");
    }

    /**
     * 根据商品条码查询商品信息
     * @param jsonObject
     * @return
     */
    public JSONObject queryProductInfoByBarcode(JSONObject jsonObject)
    {
        return LuaUtil.excuteLuaMethod(jsonObject,"queryProductInfoByBarcode","query_productbycode_result","");
    }
    /**
     * 获取销售税率
     * @param param
     * @return
     */
    public JSONObject getSaleTaxRateIsOpenAndValue(JSONObject param)
    {
        // Passes param unchanged; of the methods here that call queryConfigValueByConfigCode, only
        // getSnIsOpen writes ConfigCode itself.
        return LuaUtil.excuteLuaMethod(param,"queryConfigValueByConfigCode","query_configValueByCode_result","查询销售税率失败");
    }
    /**
     * 获取 单价金额 的小数位数
     * @param param
     * @return
     */
    public JSONObject getPriceDecimalDigits(JSONObject param)
    {
        // Uses the same script function as the tax-rate lookups, but the result comes back under
        // its own key.
        return LuaUtil.excuteLuaMethod(param,"queryConfigValueByConfigCode","query_PriceDecimalDigits_result","查询系统配置失败");
    }

    /**
     * 查询实时出入库
     * @param param
     * @return
     */
    public JSONObject queryRealTimeIo(JSONObject param){
        return LuaUtil.excuteLuaMethod(param,"queryRealTimeIo","query_realTimeIo_result","查询是否开启实时出入库失败");
    }

    /**
     * 是否开启序列号
     * @param param
     * @return
     */
    public JSONObject getSnIsOpen (JSONObject param)
    {
        try {
            // Writes ConfigCode into the caller's own object, overwriting any value already there,
            // so the caller sees the change after the call. If put throws, the error is printed
            // and the call still proceeds.
            param.put("ConfigCode","IsOpenProductNum");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return LuaUtil.excuteLuaMethod(param,"queryConfigValueByConfigCode","query_configValueByCode_result","查询序列号失败");
    }
    /**
     * 获取采购税率
     * @param param
     * @return
     */
    public JSONObject getBuyTaxRateIsOpenAndValue(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"queryConfigValueByConfigCode","query_configValueByCode_result","查询进货税率失败");
    }

    /**
     * 获取商品档案模糊查询状态
     * @return
     */
    public JSONObject getSOBState (JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"getSobState","get_sobState_result","");
    }

    /**
     * 保存商品档案模糊状态
     * @param param
     * @return
     */
    public JSONObject changeSOBState (JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"changeSOBState","change_sobState_result","");
    }

    /**
     * 查询所有员工
     * @param param
     * @return
     */
    public JSONObject queryEmployee(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"queryUserDropDownList","query_user_result","");
    };
    /**
     * 系统配置
     * @param param
     * @return
     */
    public JSONObject sysConfig(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"queryConfigValueByConfigCode","queryConfigValueByConfigCode_result","");
    }
    // 查询是否自动完成销售收款
    public JSONObject sysConfigForAutoCompleteSaleReceAmt(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"queryAutoCompleteSaleReceAmtValue","queryAutoCompleteSaleReceAmtValue_result","");
    }

    /**
     * Defaults to true; only an existing row whose ConfigValue is not exactly "1" turns it off. A
     * null result or any exception, including a missing ConfigValue field, leaves the value at
     * true.
     */
    public boolean IsAllowLookOtherList(){
        boolean isAllowLookOtherList =true;
        String sql = "select ConfigValue from cp_sys_config where ConfigCode = 'IsAllowLookOtherList'";
        JSONObject configObject;
        try{
            configObject = DBHelper.queryJSONObject(sql, null);
            if (configObject != null)
                isAllowLookOtherList = "1".equals(configObject.getString("ConfigValue"));
        }catch(Exception e){
            e.printStackTrace();
        }

        return isAllowLookOtherList;
    }

    public boolean IsSysUser(){
        boolean isSysUser =true;
        // Reads IsRoot for the current user from the UserLoginInfo singleton. Like
        // IsAllowLookOtherList, it starts at true, and only an existing row with a value other
        // than "1" makes it false.
        String sql = "select IsRoot from cp_sys_user where userId = '" + UserLoginInfo.getInstances().getUserId()+"'";
        JSONObject configObject;
        try{
            configObject = DBHelper.queryJSONObject(sql, null);
            if (configObject != null)
                isSysUser = "1".equals(configObject.getString("IsRoot"));
        }catch(Exception e){
            e.printStackTrace();
        }

        return isSysUser;
    }
    // 判断是否超级管理员
    public JSONObject queryIsRoot(JSONObject jsonObject) {
        JSONObject retObject = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            object.put("IsRoot",IsSysUser());
            retObject.put(BusinessData.PARAM_DATA,object);
            retObject.put("IsSuccess", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retObject;
    }

    public boolean isCanLook(){
        boolean isCanLook = false;
        // Because || short-circuits, the config query in IsAllowLookOtherList runs only when
        // IsSysUser returns false.
        if (IsSysUser() || IsAllowLookOtherList())
            isCanLook = true;

        return isCanLook;
    }

    /**
     * 保存配置项
     * @param param
     * @return
     */
    public JSONObject saveSysConfig(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"saveSysConfig","saveSysConfig_result","");
    }
    //采购配置开启序列号
    public JSONObject saveSysConfigSn(JSONObject param)
    {
        // Calls the same saveSysConfig script function as saveSysConfig and differs only in the
        // result key.
        return LuaUtil.excuteLuaMethod(param,"saveSysConfig","saveSysConfigSn_result","");
    }

    /**
     * 获取结账日期
     * @return
     */
    public String getEndDateStr()
    {
        String strDay = "";

        try {
            // Sorting EndDate descending makes the first row the latest closing record.
            String sql = "select datetime(EndDate) as EndDate from cp_balanceinfo order by EndDate desc";
            JSONArray jsonArray = DBHelper.queryJSONArray(sql,null);
            if(jsonArray!=null&&jsonArray.length()>=1){
                strDay = jsonArray.getJSONObject(0).getString("EndDate");
                LogUtil.d("CommonLDBusiness","EndDate is "+strDay);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return strDay;
    }

    /**
     * 获取结账日期
     * @return
     */
    public Long getEndDate()
    {
        // Zero is the result whenever getEndDateStr returns an empty string, that is, when there
        // is no closing record.
        Long endDayTime = 0L;
        String strDay = getEndDateStr();
        if(StringUtil.isStringNotEmpty(strDay)){
            // The parsed closing date is passed through DateUtil.addDay with 1 before getTime
            // converts it to epoch milliseconds, so the value returned is not the stored EndDate
            // itself.
            Date endDay = DateUtil.addDay(DateUtil.parseDateStrToDate(strDay),1);
            endDayTime = endDay.getTime();
        }

        return endDayTime;
    }

    /**
     * 获取营业状态
     * @param param
     * @return
     */
    public JSONObject queryIOState(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"queryIOState","query_io_state_result","");
    }

    /**
     * 更新最新查询单据日期
     * @param param
     * @return
     */
    public JSONObject updateLastLookDate(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"updateLastLookDate","update_lastlookdate_result","");
    }

    /**
     * 获取最新流水日期
     * @param param
     * @return
     */
    public JSONObject getLastMoneyRecord(JSONObject param)
    {
        return LuaUtil.excuteLuaMethod(param,"getLastMoneyRecord","query_lastMoneyRecord_result","");
    }

    /**
     * 查询出入库序列号
     *
     * @param param
     * @return
     */
    public JSONObject queryIOSNSelect(JSONObject param) {
        return  LuaUtil.excuteLuaMethod(param,"queryProductCanSelectSNList","query_sn_select_result","");
    }

    /**
     * 查询是否共享客商
     *
     * @param param
     * @return
     */
    public JSONObject getCSIsShareConfig(JSONObject param) {
        // Another reader of queryConfigValueByConfigCode with its own result key; this method does
        // not set a config code, so it reads whatever param carries.
        return LuaUtil.excuteLuaMethod(param,"queryConfigValueByConfigCode","query_getCSIsShareConfig_result","");
    }

    public JSONObject userHasPermWarehouse(JSONObject param) {
        return LuaUtil.excuteLuaMethod(param,"userHasPermWarehouse","userHasPermWarehouse_result","查询所有员工仓库权限失败");
    }
    // endregion
}
