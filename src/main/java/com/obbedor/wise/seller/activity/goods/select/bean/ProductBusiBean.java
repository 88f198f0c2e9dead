/*
 * Holds what the user entered for one picked line, mapped to and from JSON by Gson through the
 * SerializedName keys. A key missing from the JSON keeps the field's initial value, so counts and
 * prices start as "0" and texts as "". Setters store values as given. The amount is recomputed
 * only when the no-argument setAmt is called, and the after-tax total is worked out on each read.
 */
package com.obbedor.wise.seller.activity.goods.select.bean;

import com.google.gson.annotations.SerializedName;
import com.obbedor.app.core.common.StringUtil;

/**
 * What the user entered for a picked line: count, unit, price (and its type), amount, tax,
 * warehouse, serial numbers (a JSON array as text), remark and discount rate.
 */
public class ProductBusiBean {

    @SerializedName("Count")
    private String count = "0";
    @SerializedName("Price")
    private String price = "0";
    /**
     * An int code for the price kind; PriceBean.PriceType.SPECIAL_PRICE carries 4, and an absent
     * key leaves 0.
     */
    @SerializedName("PriceType")
    private int priceTye;
    @SerializedName("Amt")
    private String amt = "0";
    @SerializedName("RefPrice")
    private String refPrice = "";
    @SerializedName("UnitId")
    private String unitId = "";
    @SerializedName("UnitName")
    private String unitName = "";
    @SerializedName("Remark")
    private String remark = "";
    @SerializedName("TaxRate")
    private String taxRate = "";
    @SerializedName("TaxAmt")
    private String taxAmt = "";
    @SerializedName("WarehouseId")
    private String warehouseId = "";
    @SerializedName("WarehouseName")
    private String warehouseName = "";
    /**
     * Serial numbers kept as JSON array text, not parsed; "[]" stands for none picked.
     */
    @SerializedName("SNList")
    private String snList = "[]";
    /**
     * Boxed so that "never set" (null) can be told apart from any rate; hasDiscountRate reports
     * that and getDiscountRate falls back to 100.
     */
    @SerializedName("DiscountRate")
    private Double discountRate;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getPriceTye() {
        return priceTye;
    }

    public void setPriceTye(int priceTye) {
        this.priceTye = priceTye;
    }

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    /** Amount = count x price. */
    public void setAmt() {
        // Works from the count and price held now, so call it after both are set; the
        // setAmt(String) overload stores a value without recomputing. Count "3" and price "2.5"
        // give 7.5, formatted by StringUtil.doubleToString.
        this.amt = StringUtil.doubleToString(StringUtil.mul(StringUtil.strToDouble(count), StringUtil.strToDouble(price)));
    }

    public String getRefPrice() {
        return refPrice;
    }

    public void setRefPrice(String refPrice) {
        this.refPrice = refPrice;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(String taxAmt) {
        this.taxAmt = taxAmt;
    }

    /** Amount plus tax. */
    public String getAfterTaxAmt() {
        // Summed on each call and never stored; amt "100" with taxAmt "13" gives 113 before
        // formatting.
        return StringUtil.doubleToString(StringUtil.add(StringUtil.strToDouble(amt), StringUtil.strToDouble(taxAmt)));
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    /** The serial numbers as JSON array text. */
    public String getSnList() {
        return snList;
    }

    public void setSnList(String snList) {
        this.snList = snList;
    }

    public boolean hasDiscountRate() {
        return discountRate != null;
    }

    public double getDiscountRate() {
        // 100 is returned both when no rate was read from JSON and when setDiscountRate was never
        // called.
        return discountRate == null ? 100 : discountRate;
    }

    public void setDiscountRate(double discountRate) {
        // The parameter is a primitive, so once a rate is set hasDiscountRate stays true; this
        // class has no way back to null.
        this.discountRate = discountRate;
    }
}
