/*
 * Converts purchase-return product lines between product-bean JSON and flat string-keyed maps, in
 * both directions. translateToList parses the bean JSON and flattens each bean with
 * translateToMap. translateToMap first merges the matching row from the BuyDetails array of
 * mainData, then writes the bean's values under Return* keys. translateToBeanList and
 * translateToBean go the other way: they rebuild a ProductBusiBean from the map, then feed the
 * whole map through Gson into a package or product bean. Whether tax keys appear depends on the
 * logged-in user's buy tax-rate flag.
 */
package com.obbedor.wise.seller.activity.goods.select.util;

import com.google.gson.Gson;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.activity.goods.select.bean.BaseProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBusiBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductPackageBean;
import com.obbedor.wise.seller.activity.goods.select.bean.UnitBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyReturnTranslateUtil {

    /**
     * Produces one map per parsed bean, in the same order; hideSn and mainData are passed
     * unchanged to every call.
     */
    public static List<Map<String, Object>> translateToList(String beanString, boolean hideSn, JSONObject mainData) {
        List<Map<String, Object>> productList = new ArrayList<>();
        List<BaseProductBean> list = ProductBean.getList(beanString);

        for (BaseProductBean bean : list) {
            productList.add(translateToMap(bean, hideSn, mainData));
        }
        return productList;
    }


    /**
     * Non-normal beans (packages) produce an empty map. Detail rows are copied first, so the bean
     * values written afterwards win on any shared key, such as ProductId.
     */
    public static Map<String, Object> translateToMap(BaseProductBean baseBean, boolean hideSn, JSONObject mainData) {
        Map<String, Object> map = new HashMap<>();

        if(baseBean.isNormalProduct()) {
            ProductBean bean = (ProductBean) baseBean;
            ProductBusiBean busiBean = bean.getBusiBean();
            try {
                if(mainData != null && mainData.has("BuyDetails")) {
                    JSONArray details = mainData.getJSONArray("BuyDetails");
                    for (int i = 0; i < details.length(); ++i) {
                        JSONObject d = details.getJSONObject(i);

                        // Ids are compared lower-cased, so a bill detail id "AB12" matches a row
                        // Id "ab12". Without a bill bean no row is copied. If several rows match,
                        // later rows overwrite earlier ones, and every value is stored as a string
                        // via getString.
                        if (bean.getBillBean() != null && bean.getBillBean().getDetailId().toLowerCase().equals(d.get("Id").toString().toLowerCase())) {
                            Iterator it = d.keys();
                            while (it.hasNext()){
                                String key = (String) it.next();
                                map.put(key, d.getString(key));
                            }
                        }
                    }
                }

                // All puts sit inside the same try, so a JSONException from a row (for example one
                // with no "Id") skips every bean value below, and the map keeps only what was
                // already copied.
                map.put("ProductId", bean.getProductId());
                map.put("ProductName", bean.getProductName());
                map.put("SNManage", bean.getSnManage());
                map.put("ProductState", bean.getProductState());
                map.put("ProductUnitName", busiBean.getUnitName());
                map.put("RefPrice", busiBean.getRefPrice());
                map.put("ProductUnit", busiBean.getUnitId());
                // UnitList is stored in the form GsonUtil.JsonToJSON returns. translateToBean
                // converts it back only when it is a JSONArray.
                map.put("UnitList", GsonUtil.JsonToJSON(UnitBean.toJson(bean.getUnitList())));
                map.put("ReturnPrice", busiBean.getPrice());
                map.put("PriceType", busiBean.getPriceTye());
                map.put("ReturnCount", busiBean.getCount());
                map.put("ReturnAmt", busiBean.getAmt());
                map.put("ReturnRemark", busiBean.getRemark());

                // Serial numbers are written only for serial-managed products (SNManage == 1), and
                // only when the caller does not hide them.
                if(!hideSn && bean.getSnManage() == 1) {
                    map.put("SNList", busiBean.getSnList());
                }
                // translateToBean restores TaxRate and TaxAmt when present, but not AfterTaxAmt.
                if(UserLoginInfo.getInstances().getIsOpenBuyTaxRate()) {
                    map.put("TaxRate", busiBean.getTaxRate());
                    map.put("TaxAmt", busiBean.getTaxAmt());
                    map.put("AfterTaxAmt", busiBean.getAfterTaxAmt());
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Each bean JSON string is re-parsed into a JSONObject. A string that fails to parse is
     * printed and skipped, so the result can be shorter than the input list.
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
     * Requires ReturnCount, ReturnPrice, ReturnAmt and ProductUnitName; a missing one makes
     * get(...).toString() throw NullPointerException. The unit id comes from ProductUnit, then
     * from UnitId, and stays unset if neither key exists.
     */
    public static String translateToBean(Map<String, Object> map) {
        ProductBusiBean busiBean = new ProductBusiBean();
        busiBean.setCount(map.get("ReturnCount").toString());
        busiBean.setPrice(map.get("ReturnPrice").toString());
        busiBean.setAmt(map.get("ReturnAmt").toString());
        busiBean.setPriceTye(BusiUtil.getValueFromMap(map, "PriceType", 0));
        busiBean.setRemark(BusiUtil.getValueFromMap(map, "ReturnRemark"));
        busiBean.setRefPrice(BusiUtil.getValueFromMap(map, "RefPrice"));
        if(map.containsKey("ProductUnit")) {
            busiBean.setUnitId(map.get("ProductUnit").toString());
        }else if(map.containsKey("UnitId")) {
            busiBean.setUnitId(map.get("UnitId").toString());
        }
        busiBean.setUnitName(map.get("ProductUnitName").toString());
        if(map.containsKey("TaxRate")) {
            busiBean.setTaxRate(map.get("TaxRate").toString());
            // Whenever TaxRate is present, TaxAmt is expected too.
            busiBean.setTaxAmt(map.get("TaxAmt").toString());
        }
        if(map.containsKey("SNList")) {
            busiBean.setSnList(map.get("SNList").toString());
        }

        // The presence of PackageDetail decides between a package bean and a product bean. The
        // whole map is serialized by Gson, and the rebuilt busiBean then replaces the business
        // data.
        if(map.containsKey("PackageDetail")) {
            ProductPackageBean packageBean = ProductPackageBean.objectFromData(new Gson().toJson(map));
            packageBean.setBusiBean(busiBean);
            return packageBean.toJson();
        }
        // Changes the caller's map in place, so after this call its UnitList is in the converted
        // form.
        if (map.get("UnitList") instanceof JSONArray) {
            map.put("UnitList", GsonUtil.JSONToJson((JSONArray) map.get("UnitList")));
        }
        ProductBean productBean = ProductBean.objectFromData(new Gson().toJson(map));
        productBean.setBusiBean(busiBean);
        return productBean.toJson();
    }

}
