package com.obbedor.wise.seller.activity.goods.select.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A warehouse as the warehouse drop-down lists answer it: DefaultOption 1 marks the default,
 * IsLocked 1 a warehouse locked for counting, IsCheckStock whether it may be checked now.
 */
public class WarehouseBean {
    private String WarehouseId = "";
    private String WarehouseName = "";
    private int DefaultOption;
    private int IsLocked;
    private boolean IsCheckStock = true;

    /** The warehouses of a JSON array text; an empty list for empty text. */
    public static List<WarehouseBean> getList(String json) {
        List<WarehouseBean> list = json == null || json.isEmpty() ? null
                : new Gson().<List<WarehouseBean>>fromJson(json, new TypeToken<List<WarehouseBean>>() { }.getType());
        return list == null ? new ArrayList<WarehouseBean>() : list;
    }

    public String getWarehouseId() {
        return WarehouseId == null ? "" : WarehouseId;
    }

    public String getWarehouseName() {
        return WarehouseName == null ? "" : WarehouseName;
    }

    public int getDefaultOption() {
        return DefaultOption;
    }

    public int getIsLocked() {
        return IsLocked;
    }

    public void setIsLocked(int isLocked) {
        IsLocked = isLocked;
    }

    public boolean getIsCheckStock() {
        return IsCheckStock;
    }
}
