/*
 * Converts return line items between product beans, flat key-value maps and a JSON array string.
 * translateToList parses a response with ProductBean.getList and turns each bean into a map with
 * translateToMap, and translateToBeanList later rebuilds beans from such maps with
 * translateToBean. A map is handled as a package when it holds a PackageDetail key, which only the
 * package branch of translateToMap writes, and as a single product otherwise. When saleBaseData
 * carries a SaleDetails array, the fields of the row whose Id matches the bean's detail id are
 * copied into the map, and any fixed key written afterwards replaces a copied value of the same
 * name.
 */
package com.obbedor.wise.seller.activity.goods.select.util;

import com.google.gson.Gson;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.goods.select.bean.BaseProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBusiBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductPackageBean;
import com.obbedor.wise.seller.activity.goods.select.bean.UnitBean;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleReturnTranslateUtil {

    /**
     * 转换成对应的Map
     *
     * @param jResult 　接口返回值
     * @param isNeedWarehouse 是否需要仓库
     * @param priceMode 单价模式
     * @param isSelectSn 是否选择SN/IMEI
     * @param saleBaseData 基础数据
     * @return List<Map<String, Object>> 返回Map集合
     */
    public static List<Map<String, Object>> translateToList(String jResult, boolean isNeedWarehouse, int priceMode, boolean isSelectSn, JSONObject saleBaseData) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        // Each parsed bean yields exactly one map, in parse order, even when a JSONException cuts
        // its conversion short and the map comes back partly filled.
        List<BaseProductBean> baseList = ProductBean.getList(jResult);
        for (BaseProductBean baseBean:baseList){
            mapList.add(translateToMap(baseBean, isNeedWarehouse, priceMode, isSelectSn, saleBaseData));
        }
        return mapList;
    }

    /**
     * bean转换成map格式
     * @param baseBean bean基类
     * @param isNeedWarehouse 是否需要仓库
     * @param priceMode 单价模式
     * @param isSelectSn 是否选择SN/IMEI
     * @param saleBaseData 基础数据
     * @return Map<String, Object>  返回类型
     */
    public static Map<String, Object> translateToMap(BaseProductBean baseBean, boolean isNeedWarehouse, int priceMode, boolean isSelectSn, JSONObject saleBaseData){
        Map<String, Object> map = new HashMap<>();
        try {
            // isNormalProduct picks the cast: true means a ProductBean with unit, SN and tax
            // handling, false a ProductPackageBean keyed by PTId.
            if (baseBean.isNormalProduct()) {
                ProductBean bean = (ProductBean) baseBean;
                JSONArray modifyJsonArraySaleDetails = null;
                ProductBusiBean busiBean = bean.getBusiBean();
                if (isNeedWarehouse) {
                    // A copied "WarehouseId" and the bill-level override below can both overwrite
                    // this. WarehouseName is set here too, as in the package branch.
                    map.put("WarehouseId",busiBean.getWarehouseId());
                    map.put("WarehouseName", busiBean.getWarehouseName());
                }

                // With no saleBaseData, or one without a SaleDetails array, nothing is copied, and
                // the bill-level warehouse override is skipped too, since it sits inside the array
                // check.
                if(saleBaseData != null) {
                    if(saleBaseData.has(SaleModifyDataAdapter.PARAM_SaleDetails))
                        modifyJsonArraySaleDetails = saleBaseData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
                    if(modifyJsonArraySaleDetails != null){
                        for (int j = 0; j < modifyJsonArraySaleDetails.length(); j++) {
                            JSONObject jsonObject = modifyJsonArraySaleDetails.getJSONObject(j);
                            // Ids are compared ignoring case, so detail id "A1b" matches row Id
                            // "a1B". Every key of a matching row is copied as a string through
                            // getString, and a later match overwrites an earlier one.
                            if (bean.getBillBean().getDetailId().toLowerCase().equals(
                                    jsonObject.get("Id").toString().toLowerCase())) {
                                Iterator itt = jsonObject.keys();
                                while (itt.hasNext()) {
                                    String key = (String) itt.next();
                                    map.put(key, jsonObject.getString(key));
                                }
                            }
                        }
                        // When the bill is not flagged as multi-warehouse (IsMultiWarehouse other
                        // than "1") but the login has multi-warehouse on, the bill's single
                        // WarehouseId replaces both the product's value and any copied one.
                        // WarehouseName is left as it was.
                        if(!BusiUtil.getValue(saleBaseData, "IsMultiWarehouse").equals("1")
                                && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                            map.put("WarehouseId",saleBaseData.getString("WarehouseId"));
                        }
                    }
                }

                // These keys are written after the copy, so they always reflect the bean, whatever
                // the SaleDetails row held.
                map.put("ProductId",bean.getProductId());
                map.put("ProductName",bean.getProductName());
                map.put("SNManage", bean.getSnManage());
                map.put("ProductState",bean.getProductState());
                map.put("ProductUnitName",busiBean.getUnitName());
                map.put("RefPrice",busiBean.getRefPrice());
                map.put("ProductUnit",busiBean.getUnitId());
                // UnitList is stored as an org.json array. translateToBean converts it back before
                // the map goes through Gson.
                map.put("UnitList",GsonUtil.JsonToJSON(UnitBean.toJson(bean.getUnitList())));
                map.put("ReturnPrice", busiBean.getPrice());
                map.put("ReturnCount", busiBean.getCount());
                map.put("ReturnAmt", busiBean.getAmt());
                // SNList is carried only when the SN/IMEI selection flag is off and the product is
                // SN-managed (SNManage 1).
                if (!isSelectSn) {
                    if (bean.getSnManage() == 1) {
                        map.put("SNList", GsonUtil.JsonToJSON(busiBean.getSnList()));
                    }
                }

                // Tax fields are written only when the login enables sale tax rates.
                // translateToBean then reads TaxRate and TaxAmt only if TaxRate is present.
                if(UserLoginInfo.getInstances().getIsOpenSaleTaxRate()){
                    map.put("TaxRate",busiBean.getTaxRate());
                    map.put("TaxAmt",busiBean.getTaxAmt());
                    map.put("AfterTaxAmt",busiBean.getAfterTaxAmt());
                }

                if(busiBean.hasDiscountRate())
                    map.put("DiscountRate", busiBean.getDiscountRate());
            }else {
                // The package branch follows the product branch, but it writes the package name
                // under both PTName and ProductName, uses the fixed string "0" for SNManage, and
                // writes the tax fields regardless of the tax-rate switch.
                ProductPackageBean bean = (ProductPackageBean)baseBean;
                ProductBusiBean busiBean = bean.getBusiBean();
                JSONArray modifyJsonArraySaleDetails = null;
                if (isNeedWarehouse) {
                    map.put("WarehouseId", busiBean.getWarehouseId());
                    map.put("WarehouseName", busiBean.getWarehouseName());
                }

                if(saleBaseData != null) {
                    if(saleBaseData.has(SaleModifyDataAdapter.PARAM_SaleDetails))
                        modifyJsonArraySaleDetails = saleBaseData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
                    if(modifyJsonArraySaleDetails != null){
                        for (int j = 0; j < modifyJsonArraySaleDetails.length(); j++) {
                            JSONObject jsonObject = modifyJsonArraySaleDetails.getJSONObject(j);
                            if (bean.getBillBean().getDetailId().toLowerCase().equals(
                                    jsonObject.get("Id").toString().toLowerCase())) {
                                Iterator itt = jsonObject.keys();
                                while (itt.hasNext()) {
                                    String key = (String) itt.next();
                                    map.put(key, jsonObject.getString(key));
                                }
                            }
                        }
                        if(!BusiUtil.getValue(saleBaseData, "IsMultiWarehouse").equals("1")
                                && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                            map.put("WarehouseId",saleBaseData.getString("WarehouseId"));
                        }
                    }
                }

                map.put("PTId",bean.getPTId());
                map.put("PTName",bean.getPTName());
                map.put("ProductName", bean.getPTName());
                map.put("PackageDetail", bean.getPackageDetail());
                map.put("SNManage", "0");
                map.put("ReturnPrice", busiBean.getPrice());
                map.put("ReturnCount", busiBean.getCount());
                map.put("ReturnAmt", busiBean.getAmt());
                map.put("TaxRate",busiBean.getTaxRate());
                map.put("TaxAmt",busiBean.getTaxAmt());
                map.put("AfterTaxAmt",busiBean.getAfterTaxAmt());

                map.put("RefPrice",busiBean.getRefPrice());
                if(busiBean.hasDiscountRate())
                    map.put("DiscountRate", busiBean.getDiscountRate());
            }
        } catch (JSONException e) {
            // A failing JSON read, such as a row without Id or a non-object entry in SaleDetails,
            // ends conversion here, and the partly filled map is still returned.
            e.printStackTrace();
        }
        return map;
    }
    /**
     * 将map集合转换成bean集合
     *
     * @param dataList map集合
     * @return String json类型数据
     */
    public static String translateToBeanList(List<Map<String, Object>> dataList) {
        JSONArray jsonArray = new JSONArray();

        for (Map<String, Object> map : dataList) {
            try {
                // A bean whose JSON cannot be parsed as an object is logged and left out, so the
                // array can be shorter than dataList. Other exceptions from translateToBean are
                // not caught here.
                jsonArray.put(new JSONObject(translateToBean(map)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * 将map转换成bean
     * @param map 　入参map
     * @return String 对应的bean
     */
    public static String translateToBean(Map<String, Object> map) {
        ProductBusiBean busiBean = new ProductBusiBean();
        // ReturnCount, ReturnPrice, ReturnAmt, RefPrice, ProductUnit and ProductUnitName are read
        // with toString and must be present. A missing one throws NullPointerException.
        busiBean.setCount(map.get("ReturnCount").toString());
        busiBean.setPrice(map.get("ReturnPrice").toString());
        busiBean.setPriceTye(BusiUtil.getValueFromMap(map,"ReturnPrice",0));
        busiBean.setAmt(map.get("ReturnAmt").toString());
        busiBean.setRefPrice(map.get("RefPrice").toString());
        busiBean.setUnitId(map.get("ProductUnit").toString());
        busiBean.setUnitName(map.get("ProductUnitName").toString());
        // SaleRemark may be absent, which getValueFromMap tolerates. In maps built by
        // translateToMap it can only come from a copied SaleDetails row.
        busiBean.setRemark(BusiUtil.getValueFromMap(map, "SaleRemark"));
        if(map.containsKey("TaxRate")){
            busiBean.setTaxRate(map.get("TaxRate").toString());
            busiBean.setTaxAmt(map.get("TaxAmt").toString());
        }
        // Whenever WarehouseId is present, WarehouseName is also read with toString, so the two
        // keys must be present together.
        if(map.containsKey("WarehouseId")){
            busiBean.setWarehouseId(map.get("WarehouseId").toString());
            busiBean.setWarehouseName(map.get("WarehouseName").toString());
        }
        if(map.containsKey("SNList")){
            busiBean.setSnList(map.get("SNList").toString());
        }

        if(map.containsKey("DiscountRate"))
            busiBean.setDiscountRate(StringUtil.strToDouble(map.get("DiscountRate").toString()));

        // The PackageDetail key alone chooses the package path. Every other key of the map,
        // including copied SaleDetails fields, goes into the Gson JSON that objectFromData reads.
        if(map.containsKey("PackageDetail"))
        {
            //组合
            if(map.get("PackageDetail") instanceof JSONArray)
            {
                // The JSONArray is converted with GsonUtil.JSONToJson before Gson serializes the
                // whole map. The replacement is written into the caller's map.
                map.put("PackageDetail",GsonUtil.JSONToJson((JSONArray)map.get("PackageDetail")));
            }

            ProductPackageBean productPackageBean = ProductPackageBean.objectFromData(new Gson().toJson(map));

            // busiBean built above, holding the Return* values, replaces any busi data that
            // objectFromData read from the map.
            productPackageBean.setBusiBean(busiBean);

            return productPackageBean.toJson();
        }
        else {
            if(map.get("UnitList") instanceof JSONArray)
            {
                // Same conversion as for PackageDetail, and it also changes the caller's map.
                map.put("UnitList",GsonUtil.JSONToJson((JSONArray)map.get("UnitList")));
            }

            //单品
            ProductBean productBean = ProductBean.objectFromData(new Gson().toJson(map));

            productBean.setBusiBean(busiBean);
            return productBean.toJson();
        }
    }
}
