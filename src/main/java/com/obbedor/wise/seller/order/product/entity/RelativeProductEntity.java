package com.obbedor.wise.seller.order.product.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A product related to another one (accessory relation). Holds the row's fields as text so it can
 * travel in an intent ("ProductList"); toMap gives the row back as the product pickers hold it.
 */
public class RelativeProductEntity implements Serializable {

    private HashMap<String, String> fields = new HashMap<String, String>();

    public void setData(JSONObject jo) {
        fields.clear();
        if (jo == null) {
            return;
        }
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jo.opt(key);
            fields.put(key, value == null || value == JSONObject.NULL ? "" : value.toString());
        }
    }

    public void setData(Map<String, Object> map) {
        fields.clear();
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            fields.put(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
        }
    }

    /** The row as a map; "UnitList" comes back as a JSONArray. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>(fields);
        if (fields.containsKey("UnitList")) {
            try {
                map.put("UnitList", new JSONArray(fields.get("UnitList")));
            } catch (JSONException e) {
                map.put("UnitList", new JSONArray());
            }
        }
        return map;
    }

    private String get(String key) {
        String v = fields.get(key);
        return v == null ? "" : v;
    }

    public String getProductId() {
        return get("ProductId");
    }

    /** Id of the relation row itself (needed to clear one relation). */
    public String getReletedId() {
        return get("RelateId");
    }

    public String getProductName() {
        return get("ProductName");
    }

    public String getProductForm() {
        return get("ProductForm");
    }

    public String getPropertyList() {
        return get("PropertyList");
    }

    public String getProductImageUrl() {
        return get("ProductImg");
    }

    public String getMaxPFPrice() {
        return get("MaxPFPrice");
    }

    public String getProductUnitName() {
        String name = get("MaxProductUnitName");
        return name.isEmpty() ? get("UnitName") : name;
    }

    public int getProductState() {
        try {
            return Integer.parseInt(get("ProductState"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public boolean isShelf() {
        return "1".equals(get("IsShelf"));
    }
}
