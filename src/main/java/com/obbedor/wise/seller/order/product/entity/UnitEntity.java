/*
 * Holds one product unit as Gson-mapped fields: id, name, ratio, barcode, decimal flag and seven
 * prices. Every String setter stores null as "", and prices stay as text exactly as given. The
 * ratio can be set either as a number or from text; the text form falls back to 1 when it cannot
 * be read. isEmpty looks only at the name, so a unit with prices but a blank name still counts as
 * empty.
 */
package com.obbedor.wise.seller.order.product.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One unit of a product with its ratio to the main unit, barcode and the prices kept per unit:
 * retail (LS), wholesale (PF) and the three customer-level wholesale prices, lowest (ZD) and
 * purchase (CK). A unit without a name is an unused vice unit.
 */
public class UnitEntity implements Serializable {

    @SerializedName("UnitId")
    private String unitId = "";
    @SerializedName("UnitName")
    private String unitName = "";
    /**
     * Starts at 1, so a unit that never had its ratio set behaves like the main unit.
     */
    @SerializedName("UnitRatio")
    private double unitRatio = 1;
    @SerializedName("BarCode")
    private String barcode = "";
    @SerializedName("SalePrice")
    private String LSPrice = "";
    @SerializedName("PFPrice")
    private String PFPrice = "";
    @SerializedName("ClientPFPrice1")
    private String PFPrice1 = "";
    @SerializedName("ClientPFPrice2")
    private String PFPrice2 = "";
    @SerializedName("ClientPFPrice3")
    private String PFPrice3 = "";
    @SerializedName("LowerPrice")
    private String ZDPrice = "";
    @SerializedName("BuyPrice")
    private String CKPrice = "";
    @SerializedName("IsDecimal")
    private boolean decimal;

    /**
     * Turns null into "" for every String setter, so getters return "" rather than null for values
     * set here.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * A name made only of spaces counts as empty. The null check covers a name that reached the
     * field other than through setUnitName, which never stores null.
     */
    public boolean isEmpty() {
        return unitName == null || unitName.trim().isEmpty();
    }

    public String getUnitId() { return unitId; }
    public void setUnitId(String unitId) { this.unitId = text(unitId); }
    public String getUnitName() { return unitName; }
    public void setUnitName(String unitName) { this.unitName = text(unitName); }
    /** How many main units one of this unit holds (1 for the main unit). */
    public double getUnitRatio() { return unitRatio; }
    /**
     * Stores the number as given, with no fallback; only the String overload below substitutes 1.
     */
    public void setUnitRatio(double unitRatio) { this.unitRatio = unitRatio; }
    /**
     * Surrounding spaces are trimmed before parsing. For example, " 12 " gives 12.0, while null,
     * "" or "abc" give 1.
     */
    public void setUnitRatio(String unitRatio) {
        try {
            this.unitRatio = unitRatio == null || unitRatio.trim().isEmpty() ? 1 : Double.parseDouble(unitRatio.trim());
        } catch (NumberFormatException e) {
            this.unitRatio = 1;
        }
    }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = text(barcode); }
    /**
     * Each price is stored as text without any number check; for example, "12.50" and "" are both
     * kept as they are.
     */
    public String getLSPrice() { return LSPrice; }
    public void setLSPrice(String LSPrice) { this.LSPrice = text(LSPrice); }
    public String getPFPrice() { return PFPrice; }
    public void setPFPrice(String PFPrice) { this.PFPrice = text(PFPrice); }
    public String getPFPrice1() { return PFPrice1; }
    public void setPFPrice1(String PFPrice1) { this.PFPrice1 = text(PFPrice1); }
    public String getPFPrice2() { return PFPrice2; }
    public void setPFPrice2(String PFPrice2) { this.PFPrice2 = text(PFPrice2); }
    public String getPFPrice3() { return PFPrice3; }
    public void setPFPrice3(String PFPrice3) { this.PFPrice3 = text(PFPrice3); }
    public String getZDPrice() { return ZDPrice; }
    public void setZDPrice(String ZDPrice) { this.ZDPrice = text(ZDPrice); }
    public String getCKPrice() { return CKPrice; }
    public void setCKPrice(String CKPrice) { this.CKPrice = text(CKPrice); }
    public boolean isDecimal() { return decimal; }
    public void setDecimal(boolean decimal) { this.decimal = decimal; }
}
