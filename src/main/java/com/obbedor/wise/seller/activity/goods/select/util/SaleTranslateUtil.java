/*
 * Converts sale line items between product beans, flat key-value maps and a JSON array string.
 * translateToList parses a response with ProductBean.getList and maps each bean through
 * translateToSaleMap, and translateToBeanList later calls translateToBean on each map. When
 * saleBaseData is given, the SaleDetails row whose Id matches the bean's detail id is copied in,
 * together with the bill's original count, price, amount and unreturned count. A present Id key
 * then makes translateToBean rebuild a ProductBillBean from the map. Unlike the return variant,
 * the product's own warehouse is written after the bill-level one and so takes precedence when
 * isNeedWarehouse is set.
 */
package com.obbedor.wise.seller.activity.goods.select.util;

import com.google.gson.Gson;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.goods.select.bean.BaseProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.PriceBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBillBean;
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

public class SaleTranslateUtil {

    /**
     * 转换成对应的Map
     *
     * @param jResult 接口返回值
     * @param isNeedWarehouse 是否需要仓库
     * @param priceMode 单价模式
     * @param isSelectSn 是否选择SN/IMEI
     * @param saleBaseData 基础数据
     * @return List<Map<String, Object>> 返回Map集合
     */
    public static List<Map<String, Object>> translateToList(String jResult, boolean isNeedWarehouse, int priceMode, boolean isSelectSn, JSONObject saleBaseData) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        // Exactly one map per parsed bean, in parse order. A conversion that throws still yields
        // an empty or partial map rather than dropping the entry.
        List<BaseProductBean> baseList = ProductBean.getList(jResult);
        for (BaseProductBean baseBean:baseList){
            mapList.add(translateToSaleMap(baseBean, isNeedWarehouse, priceMode, isSelectSn, saleBaseData));
        }
        return mapList;
    }

    /**
     * 转成map
     * @param baseBean bean基类
     * @param isNeedWarehouse 是否需要仓库
     * @param priceMode 单价模式
     * @param isSelectSn 是否选择SN/IMEI
     * @param saleBaseData 基础数据
     * @return 返回对应的map
     */
    private static Map<String, Object> translateToSaleMap(BaseProductBean baseBean, boolean isNeedWarehouse, int priceMode, boolean isSelectSn, JSONObject saleBaseData){
        Map<String, Object> map = new HashMap<>();
        try {
            if (baseBean.isNormalProduct()) {
                ProductBean bean = (ProductBean) baseBean;
                ProductBusiBean busiBean = bean.getBusiBean();
                //修改时查找
                JSONArray modifyJsonArraySaleDetails;
                if(saleBaseData != null) {
                    // getJSONArray is called without a has check, so a saleBaseData lacking
                    // SaleDetails throws, and the catch at the end returns an empty map.
                    modifyJsonArraySaleDetails = saleBaseData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
                    for (int j = 0; j < modifyJsonArraySaleDetails.length(); j++) {
                        JSONObject jsonObject = modifyJsonArraySaleDetails.getJSONObject(j);
                        // A bean without bill data is never matched. Ids are compared ignoring
                        // case, so "A1b" matches "a1B".
                        if (bean.getBillBean() != null && bean.getBillBean().getDetailId().toLowerCase().equals(
                                jsonObject.get("Id").toString().toLowerCase())) {
                            Iterator itt = jsonObject.keys();
                            while (itt.hasNext()) {
                                String key = (String) itt.next();
                                map.put(key, jsonObject.getString(key));
                            }
                            // The Original* keys keep the bill's figures next to the editable
                            // Sale* keys. OldWarehouseId and OldSaleCount are added only with
                            // multi-warehouse on, and OldSaleCount takes the unreturned count.
                            map.put("OriginalCount", bean.getBillBean().getBillCount());
                            map.put("OriginalPrice", bean.getBillBean().getBillPrice());
                            map.put("OriginalAmt", bean.getBillBean().getAmt());
                            map.put("OriginalNoReturnCount", bean.getBillBean().getNoReturnCount());
                            if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                                map.put("OldWarehouseId",bean.getBillBean().getWarehouseId());
                                map.put("OldSaleCount", bean.getBillBean().getNoReturnCount());
                            }
                        }
                    }

                    // getString throws if IsMultiWarehouse, or WarehouseId when it is taken, is
                    // missing, which ends conversion through the catch.
                    if(!saleBaseData.getString("IsMultiWarehouse").equals("1")
                            && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                        map.put("WarehouseId",saleBaseData.getString("WarehouseId"));
                    }
                }

                // This runs after the bill-level override, so with isNeedWarehouse the product's
                // own warehouse and name win.
                if (isNeedWarehouse) {
                    map.put("WarehouseId",busiBean.getWarehouseId());
                    map.put("WarehouseName",busiBean.getWarehouseName());
                }

                // These keys are written after the copy and replace any copied value of the same
                // name. ProductUnit and UnitId, and ProductUnitName and UnitName, carry the same
                // values under two names.
                map.put("ProductId",bean.getProductId());
                map.put("ProductName",bean.getProductName());
                map.put("ProductImg",bean.getProductImg());
                map.put("SNManage", bean.getSnManage());
                map.put("RefPrice",busiBean.getRefPrice());
                map.put("ProductUnit",busiBean.getUnitId());
                map.put("UnitId", busiBean.getUnitId());
                // UnitRatio is looked up among the bean's own units by the chosen unit id.
                map.put("UnitRatio",bean.getRatioByUnitId(busiBean.getUnitId()));
                map.put("UnitName", busiBean.getUnitName());
                map.put("ProductUnitName",busiBean.getUnitName());
                map.put("UnitList", GsonUtil.JsonToJSON(UnitBean.toJson(bean.getUnitList())));
                map.put("SalePrice", busiBean.getPrice());

                // A special price stored on the line that is no longer current on the product
                // falls back by priceMode: 0 gives PriceType 1 and any other value gives 2, so
                // priceMode 3 gives 2. Otherwise the stored type is kept.
                if(busiBean.getPriceTye() == PriceBean.PriceType.SPECIAL_PRICE.getValue() && !bean.isCurPriceSpecial()){
                    map.put("PriceType",priceMode == 0 ? 1 : 2);
                }else{
                    map.put("PriceType",busiBean.getPriceTye());
                }
                map.put("SaleCount", busiBean.getCount());
                map.put("SaleAmt", busiBean.getAmt());
                // Id is written only for a non-empty detail id. Its presence later decides whether
                // translateToBean builds a ProductBillBean.
                if (bean.getBillBean() != null && StringUtil.isStringNotEmpty(bean.getBillBean().getDetailId()))
                    map.put("Id", bean.getBillBean().getDetailId());
                map.put("SaleRemark", busiBean.getRemark());
                if(UserLoginInfo.getInstances().getIsOpenSaleTaxRate()){
                    map.put("TaxRate",busiBean.getTaxRate());
                    map.put("TaxAmt",busiBean.getTaxAmt());
                    map.put("AfterTaxAmt",busiBean.getAfterTaxAmt());
                }

                // SNList is carried only when SN/IMEI selection is off and the product is
                // SN-managed (SNManage 1).
                if (!isSelectSn) {
                    if (bean.getSnManage() == 1) {
                        map.put("SNList", GsonUtil.JsonToJSON(busiBean.getSnList()));
                    }
                }

                if(busiBean.hasDiscountRate())
                    map.put("DiscountRate", busiBean.getDiscountRate());

                // LowSalePrice is written only for single products.
                map.put("LowSalePrice", bean.getLowSalePrice());
            }else {
                // The package branch has the same steps, but writes no unit, image, PriceType,
                // SNList or LowSalePrice keys. ProductName holds the package name, and SNManage is
                // the string "0".
                ProductPackageBean bean = (ProductPackageBean)baseBean;
                ProductBusiBean busiBean = bean.getBusiBean();
                JSONArray modifyJsonArraySaleDetails;
                if(saleBaseData != null) {
                    modifyJsonArraySaleDetails = saleBaseData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
                    for (int j = 0; j < modifyJsonArraySaleDetails.length(); j++) {
                        JSONObject jsonObject = modifyJsonArraySaleDetails.getJSONObject(j);
                        if (bean.getBillBean() != null && bean.getBillBean().getDetailId().toLowerCase().equals(
                                jsonObject.get("Id").toString().toLowerCase())) {
                            Iterator itt = jsonObject.keys();
                            while (itt.hasNext()) {
                                String key = (String) itt.next();
                                map.put(key, jsonObject.getString(key));
                            }
                            map.put("OriginalCount", bean.getBillBean().getBillCount());
                            map.put("OriginalPrice", bean.getBillBean().getBillPrice());
                            map.put("OriginalNoReturnCount", bean.getBillBean().getNoReturnCount());
                            map.put("OriginalAmt", bean.getBillBean().getAmt());
                            if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                                map.put("OldWarehouseId",bean.getBillBean().getWarehouseId());
                                map.put("OldSaleCount", bean.getBillBean().getNoReturnCount());
                            }
                        }
                    }
                    if(!saleBaseData.getString("IsMultiWarehouse").equals("1")
                            && UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                        map.put("WarehouseId",saleBaseData.getString("WarehouseId"));
                    }
                }

                if (isNeedWarehouse){
                    map.put("WarehouseId",busiBean.getWarehouseId());
                    map.put("WarehouseName",busiBean.getWarehouseName());
                }
                if(bean.getBillBean() != null && StringUtil.isStringNotEmpty(bean.getBillBean().getDetailId()))
                    map.put("Id", bean.getBillBean().getDetailId());
                map.put("PTId",bean.getPTId());
                map.put("PTName",bean.getPTName());

                map.put("ProductName", bean.getPTName());

                map.put("PackageDetail", bean.getPackageDetail());
                map.put("SNManage", "0");
                map.put("SalePrice", busiBean.getPrice());
                map.put("SaleCount", busiBean.getCount());
                map.put("SaleAmt", busiBean.getAmt());
                map.put("RefPrice",busiBean.getRefPrice());
                map.put("SaleRemark", busiBean.getRemark());
                if(UserLoginInfo.getInstances().getIsOpenSaleTaxRate()){
                    map.put("TaxRate",busiBean.getTaxRate());
                    map.put("TaxAmt",busiBean.getTaxAmt());
                    map.put("AfterTaxAmt",busiBean.getAfterTaxAmt());
                }
                if(busiBean.hasDiscountRate())
                    map.put("DiscountRate", busiBean.getDiscountRate());
            }
        } catch (Exception e) {
            // Any exception, not only JSONException, lands here, and the map is returned as far as
            // it got.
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
                // A row whose bean JSON cannot be parsed as an object is logged and skipped, so
                // the result can be shorter than dataList.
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
        // SaleCount, SalePrice and RefPrice are read with toString and must be present. The
        // remaining fields go through getValueFromMap and tolerate absence.
        busiBean.setCount(map.get("SaleCount").toString());
        busiBean.setPrice(map.get("SalePrice").toString());
        busiBean.setPriceTye(BusiUtil.getValueFromMap(map,"PriceType",0));
        // Called without arguments, so SaleAmt from the map is not read here.
        busiBean.setAmt();
        busiBean.setRefPrice(map.get("RefPrice").toString());
        busiBean.setUnitId(BusiUtil.getValueFromMap(map,"ProductUnit"));
        busiBean.setUnitName(BusiUtil.getValueFromMap(map,"ProductUnitName"));
        busiBean.setRemark(BusiUtil.getValueFromMap(map, "SaleRemark"));
        // Tax fields follow the current login switch, not whether the map holds them.
        if(UserLoginInfo.getInstances().getIsOpenSaleTaxRate()){
            busiBean.setTaxRate(BusiUtil.getValueFromMap(map,"TaxRate"));
            busiBean.setTaxAmt(BusiUtil.getValueFromMap(map,"TaxAmt"));
        }
        // Whenever WarehouseId is read here, WarehouseName is read too, through
        // BusiUtil.getValueFromMap since a bill-level warehouse carries no name.
        if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && map.containsKey("WarehouseId")){
            busiBean.setWarehouseId(map.get("WarehouseId").toString());
            busiBean.setWarehouseName(BusiUtil.getValueFromMap(map,"WarehouseName"));
        }
        if(map.containsKey("SNList")){
            busiBean.setSnList(map.get("SNList").toString());
        }
        if(map.containsKey("DiscountRate"))
            busiBean.setDiscountRate(StringUtil.strToDouble(map.get("DiscountRate").toString()));

        ProductBillBean billBean = null;
        if(map.containsKey("Id")){
            // The whole map is serialized for ProductBillBean.objectFromData. Without an Id key
            // the rebuilt bean gets a null bill bean.
            billBean = ProductBillBean.objectFromData(StringUtil.mapToJsonString(map));
        }
        // PackageDetail chooses the package path. The JSONArray conversion below writes its result
        // into the caller's map.
        if(map.containsKey("PackageDetail"))
        {
            //组合
            if(map.get("PackageDetail") instanceof JSONArray)
            {
                map.put("PackageDetail",GsonUtil.JSONToJson((JSONArray)map.get("PackageDetail")));
            }

            ProductPackageBean productPackageBean = ProductPackageBean.objectFromData(new Gson().toJson(map));

            productPackageBean.setBusiBean(busiBean);

            // busiBean and billBean built above replace whatever objectFromData read from the map.
            productPackageBean.setBillBean(billBean);

            return productPackageBean.toJson();
        }
        else {
            if(map.get("UnitList") instanceof JSONArray)
            {
                // Same conversion for UnitList, which translateToSaleMap stores as an org.json
                // array.
                map.put("UnitList",GsonUtil.JSONToJson((JSONArray)map.get("UnitList")));
            }

            //单品
            ProductBean productBean = ProductBean.objectFromData(new Gson().toJson(map));

            productBean.setBusiBean(busiBean);
            productBean.setBillBean(billBean);
            return productBean.toJson();
        }
    }
}
