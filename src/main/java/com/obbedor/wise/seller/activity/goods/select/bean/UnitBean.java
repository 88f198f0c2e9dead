/*
 * One unit of a product as Gson reads it. ProductBean holds a list of these and looks up a unit's
 * ratio by id.
 */
package com.obbedor.wise.seller.activity.goods.select.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One unit of a product: id, name, ratio to the main unit, and its prices.
 */
public class UnitBean {

    @SerializedName("UnitId")
    private String unitId = "";
    @SerializedName("UnitName")
    private String unitName = "";
    /**
     * Defaults to "1", the same value ProductBean.getRatioByUnitId returns for an unknown unit.
     */
    @SerializedName("UnitRatio")
    private String unitRatio = "1";
    @SerializedName("IsMain")
    private String isMain = "0";
    @SerializedName("SalePrice")
    private String salePrice = "";
    @SerializedName("PFPrice")
    private String pfPrice = "";

    public static String toJson(List<UnitBean> units) {
        // Writes the SerializedName keys, so IsMain, SalePrice and PFPrice are included even
        // though this class has no getters for them.
        return new Gson().toJson(units);
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getUnitRatio() {
        return unitRatio;
    }
}
