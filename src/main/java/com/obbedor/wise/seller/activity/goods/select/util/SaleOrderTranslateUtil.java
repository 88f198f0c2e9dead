package com.obbedor.wise.seller.activity.goods.select.util;

import com.google.gson.Gson;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.goods.select.bean.BaseProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.PriceBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBusiBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductPackageBean;
import com.obbedor.wise.seller.activity.goods.select.bean.UnitBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts sale-order lines between product-bean JSON and flat maps with Sale* keys, for both
 * normal products and packages. translateToList parses the beans and flattens each with buildMap,
 * using the caller's flags for warehouse and serial fields and its price-setting mode.
 * translateToBeanList and translateToBean rebuild bean JSON. On the way back, the tax and
 * warehouse fields are gated by the logged-in user's sale-tax and multi-warehouse flags rather
 * than by the caller's flags.
 */
public class SaleOrderTranslateUtil {

    /**
     * @param hasWarehouse 是否有仓库字段
     */
    public static List<Map<String, Object>> translateToList(String beanString, boolean hasWarehouse, int priceSetMode, boolean hasSn) {
        // Produces one map per parsed bean, in input order; the three options are only forwarded
        // to buildMap.
        List<Map<String, Object>> productList = new ArrayList<>();
        List<BaseProductBean> list = ProductBean.getList(beanString);

        for (BaseProductBean bean : list) {
            productList.add(buildMap(bean, hasWarehouse, priceSetMode, hasSn));
        }
        return productList;
    }

    /**
     * Normal products write unit, price-type and serial keys. Packages write PTId, PackageDetail
     * and a string SNManage of "0" instead.
     */
    private static Map<String, Object> buildMap(BaseProductBean baseBean, boolean hasWarehouse, int priceSetMode, boolean hasSn) {
        Map<String, Object> map = new HashMap<>();
        if(baseBean.isNormalProduct()) {
            ProductBean bean = (ProductBean) baseBean;
            map.put("ProductId", bean.getProductId());
            map.put("ProductName", bean.getProductName());
            map.put("SNManage", bean.getSnManage());
            ProductBusiBean data = bean.getBusiBean();
            map.put("RefPrice", data.getRefPrice());
            // Unit id and name are written under two key names each. translateToBean reads the id
            // only from ProductUnit, and the name from ProductUnitName first, then UnitName.
            map.put("ProductUnit", data.getUnitId());
            map.put("ProductUnitName", data.getUnitName());
            map.put("UnitId", data.getUnitId());
            map.put("UnitList", GsonUtil.JsonToJSON(UnitBean.toJson(bean.getUnitList())));
            map.put("UnitName", data.getUnitName());
            map.put("SalePrice", data.getPrice());
            // A special price type on a bean whose current price is not special is replaced: 1
            // when priceSetMode is 0, and 2 for any other mode, for example 2 when priceSetMode is
            // 3.
            if(data.getPriceTye() == PriceBean.PriceType.SPECIAL_PRICE.getValue() && !bean.isCurPriceSpecial()) {
                map.put("PriceType", priceSetMode == 0 ? 1 : 2);
            }else {
                map.put("PriceType", data.getPriceTye());
            }
            map.put("SaleCount", data.getCount());
            map.put("SaleAmt", data.getAmt());
            map.put("SaleRemark", data.getRemark());

            if(hasWarehouse) {
                map.put("WarehouseId", data.getWarehouseId());
                map.put("WarehouseName", data.getWarehouseName());
            }
            // Serials are added only when the caller asks for them and the product is
            // serial-managed (SNManage == 1).
            if(hasSn){
                if (bean.getSnManage() == 1) {
                    map.put("SNList", GsonUtil.JsonToJSON(data.getSnList()));
                }
            }

            if(UserLoginInfo.getInstances().getIsOpenSaleTaxRate()) {
                map.put("TaxRate", data.getTaxRate());
                map.put("TaxAmt", data.getTaxAmt());
                map.put("AfterTaxAmt", data.getAfterTaxAmt());
            }
            //折扣率
            if(data.hasDiscountRate()) {
                map.put("DiscountRate", data.getDiscountRate());
            }
        }else {
            // The package id fills both PTId and ProductId, and the package name fills
            // ProductName.
            ProductPackageBean bean = (ProductPackageBean) baseBean;
            map.put("PTId", bean.getPTId());
            map.put("ProductName", bean.getPTName());
            map.put("ProductId", bean.getPTId());
            map.put("PackageDetail", bean.getPackageDetail());
            map.put("SNManage", "0");

            ProductBusiBean data = bean.getBusiBean();
            map.put("RefPrice", data.getRefPrice());
            map.put("SalePrice", data.getPrice());
            map.put("SaleCount", data.getCount());
            map.put("SaleAmt", data.getAmt());
            map.put("SaleRemark", data.getRemark());
            if(hasWarehouse) {
                map.put("WarehouseId", data.getWarehouseId());
                map.put("WarehouseName", data.getWarehouseName());
            }
            if(UserLoginInfo.getInstances().getIsOpenSaleTaxRate()) {
                map.put("TaxRate", data.getTaxRate());
                map.put("TaxAmt", data.getTaxAmt());
                map.put("AfterTaxAmt", data.getAfterTaxAmt());
            }
            //折扣率
            if(data.hasDiscountRate()) {
                map.put("DiscountRate", data.getDiscountRate());
            }
        }
        return map;
    }

    /**
     * A bean string that fails to parse is printed and skipped, so the array can come out shorter
     * than the list.
     */
    public static String translateToBeanList(List<Map<String, Object>> productList) {
        JSONArray jsonArray = new JSONArray();
        for (Map<String, Object> map : productList) {
            try {
                jsonArray.put(new JSONObject(translateToBean(map)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }


    /**
     * Requires SaleCount, SalePrice, SaleAmt, RefPrice and ProductUnit in the map; a missing one
     * throws NullPointerException at toString().
     */
    public static String translateToBean(Map<String, Object> map) {
        ProductBusiBean busiBean = new ProductBusiBean();
        busiBean.setCount(map.get("SaleCount").toString());
        busiBean.setPrice(map.get("SalePrice").toString());
        busiBean.setPriceTye(BusiUtil.getValueFromMap(map, "PriceType", 0));
        busiBean.setAmt(map.get("SaleAmt").toString());
        busiBean.setRefPrice(map.get("RefPrice").toString());
        busiBean.setUnitId(map.get("ProductUnit").toString());
        busiBean.setRemark(BusiUtil.getValueFromMap(map, "SaleRemark"));
        if(map.containsKey("ProductUnitName")) {
            busiBean.setUnitName(BusiUtil.getValueFromMap(map, "ProductUnitName"));
        }else if(map.containsKey("UnitName")){
            busiBean.setUnitName(BusiUtil.getValueFromMap(map, "UnitName"));
        }
        // Tax values are read only while sale tax is enabled, whatever keys the map holds.
        if(UserLoginInfo.getInstances().getIsOpenSaleTaxRate()) {
            busiBean.setTaxRate(BusiUtil.getValueFromMap(map, "TaxRate").toString());
            busiBean.setTaxAmt(BusiUtil.getValueFromMap(map, "TaxAmt").toString());
        }
        // Warehouse data is restored only under multi-warehouse mode and when WarehouseId exists;
        // WarehouseName must then be present too.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            if(map.containsKey("WarehouseId")) {
                busiBean.setWarehouseId(map.get("WarehouseId").toString());
                busiBean.setWarehouseName(map.get("WarehouseName").toString());
            }
        }
        // The discount rate is kept as a double parsed by StringUtil.strToDouble.
        if(map.containsKey("DiscountRate")) {
            busiBean.setDiscountRate(StringUtil.strToDouble(map.get("DiscountRate").toString()));
        }
        // SNList is restored only when the map holds it as a JSONArray; any other form is left out
        // of the bean.
        if (map.get("SNList") instanceof JSONArray) {
            busiBean.setSnList(map.get("SNList").toString());
        }

        // PackageDetail is converted in the caller's map when it is a JSONArray, before Gson
        // serializes the whole map into the package bean.
        if(map.containsKey("PackageDetail")) {
            if (map.get("PackageDetail") instanceof JSONArray)
                map.put("PackageDetail", GsonUtil.JSONToJson((JSONArray) map.get("PackageDetail")));
            ProductPackageBean packageBean = ProductPackageBean.objectFromData(new Gson().toJson(map));
            packageBean.setBusiBean(busiBean);
            return packageBean.toJson();
        }
        // Converts UnitList the same way before the product bean is built from the map.
        if (map.get("UnitList") instanceof JSONArray)
            map.put("UnitList", GsonUtil.JSONToJson((JSONArray) map.get("UnitList")));
        ProductBean productBean = ProductBean.objectFromData(new Gson().toJson(map));
        productBean.setBusiBean(busiBean);
        return productBean.toJson();
    }
}
