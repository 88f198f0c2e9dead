/*
 * Converts purchase-order product lines between product-bean JSON and flat maps with Buy* keys, in
 * both directions. translateToList and translateToMap merge the matching BuyDetails row from
 * mainData into each map, exposing the row's id also as OrderDetailId. translateToBean reverses
 * this, rebuilding a ProductBusiBean and, when the map carries an Id, a ProductBillBean, then
 * attaching both to the bean Gson builds from the map. Tax keys follow the logged-in user's buy
 * tax-rate flag.
 */
package com.obbedor.wise.seller.activity.goods.select.util;

import com.google.gson.Gson;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.goods.select.bean.BaseProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBillBean;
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

public class BuyTanslateUtil {

    /**
     * Produces one map per parsed bean, in input order; hideSn and mainData are forwarded
     * unchanged.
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
     * Package beans produce an empty map. The row merge runs first, so the bean values written
     * below take precedence on shared keys.
     */
    public static Map<String, Object> translateToMap(BaseProductBean baseBean, boolean hideSn, JSONObject mainData) {
        Map<String, Object> map = new HashMap<>();

        if(baseBean.isNormalProduct()) {
            ProductBean bean = (ProductBean) baseBean;
            ProductBusiBean busiBean = bean.getBusiBean();

            if(mainData != null && mainData.has("BuyDetails")) {
                try {
                    JSONArray details = mainData.getJSONArray("BuyDetails");
                    for (int i = 0; i < details.length(); ++i) {
                        JSONObject d = details.getJSONObject(i);
                        // The match is case-insensitive, for example "AB12" against "ab12".
                        // Nothing is merged when the bean has no bill bean.
                        if (bean.getBillBean() != null && bean.getBillBean().getDetailId().toLowerCase().equals(d.get("Id").toString().toLowerCase())) {
                            Iterator it = d.keys();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                // A key equal to "id" in any case is also stored as OrderDetailId,
                                // holding the raw value from get, while the key itself is stored
                                // as a string.
                                if (key.toLowerCase().equals("id")) {
                                    map.put("OrderDetailId", d.get(key));
                                }
                                map.put(key, d.getString(key));
                            }
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            map.put("ProductId", bean.getProductId());
            map.put("ProductName", bean.getProductName());
            map.put("SNManage", bean.getSnManage());
            map.put("ProductState", bean.getProductState());
            map.put("ProductUnitName", busiBean.getUnitName());
            map.put("RefPrice", busiBean.getRefPrice());
            map.put("ProductUnit", busiBean.getUnitId());
            map.put("UnitList", GsonUtil.JsonToJSON(UnitBean.toJson(bean.getUnitList())));
            map.put("BuyPrice", busiBean.getPrice());
            map.put("PriceType", busiBean.getPriceTye());
            map.put("BuyCount", busiBean.getCount());
            map.put("BuyAmt", busiBean.getAmt());
            // Written only while buy tax is enabled; translateToBean reads TaxRate and TaxAmt back
            // but not AfterTaxAmt.
            if(UserLoginInfo.getInstances().getIsOpenBuyTaxRate()) {
                map.put("TaxRate", busiBean.getTaxRate());
                map.put("TaxAmt", busiBean.getTaxAmt());
                map.put("AfterTaxAmt", busiBean.getAfterTaxAmt());
            }
            map.put("BuyRemark", busiBean.getRemark());
            // The serial list is added only for serial-managed products whose serials the caller
            // does not hide.
            if(!hideSn && bean.getSnManage() == 1) {
                map.put("SNList", busiBean.getSnList());
            }
        }
        return map;
    }

    /**
     * A bean string that does not parse as a JSONObject is printed and dropped from the array.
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
     * Requires BuyCount, BuyPrice, BuyAmt, ProductUnit and ProductUnitName; a missing one throws
     * NullPointerException at toString().
     */
    public static String translateToBean(Map<String, Object> map) {
        ProductBillBean billBean = null;
        ProductBusiBean busiBean = new ProductBusiBean();
        busiBean.setCount(map.get("BuyCount").toString());
        busiBean.setPrice(map.get("BuyPrice").toString());
        busiBean.setPriceTye(BusiUtil.getValueFromMap(map, "PriceType", 0));
        busiBean.setAmt(map.get("BuyAmt").toString());
        busiBean.setUnitId(map.get("ProductUnit").toString());
        busiBean.setUnitName(map.get("ProductUnitName").toString());
        busiBean.setRemark(BusiUtil.getValueFromMap(map, "BuyRemark"));
        busiBean.setRefPrice(BusiUtil.getValueFromMap(map, "RefPrice"));
        if(map.containsKey("TaxRate")) {
            busiBean.setTaxRate(map.get("TaxRate").toString());
            busiBean.setTaxAmt(map.get("TaxAmt").toString());
        }
        if(map.containsKey("SNList")) {
            busiBean.setSnList(map.get("SNList").toString());
        }

        // An Id, such as one merged from BuyDetails by translateToMap, causes the bill bean to be
        // built from the whole map. Otherwise billBean stays null, and that null is set on the
        // result.
        if(map.containsKey("Id")) {
            billBean = ProductBillBean.objectFromData(StringUtil.mapToJsonString(map));
        }

        // Package maps are recognised by PackageDetail; all map keys go through Gson before the
        // rebuilt busi and bill beans are attached.
        if(map.containsKey("PackageDetail")) {
            ProductPackageBean packageBean = ProductPackageBean.objectFromData(new Gson().toJson(map));
            packageBean.setBusiBean(busiBean);
            packageBean.setBillBean(billBean);
            return packageBean.toJson();
        }
        // Converts UnitList back in the caller's map before Gson serializes it.
        if (map.get("UnitList") instanceof JSONArray) {
            map.put("UnitList", GsonUtil.JSONToJson((JSONArray) map.get("UnitList")));
        }
        ProductBean productBean = ProductBean.objectFromData(new Gson().toJson(map));
        productBean.setBusiBean(busiBean);
        productBean.setBillBean(billBean);
        return productBean.toJson();
    }

}
