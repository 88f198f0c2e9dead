/*
 * Holds one label between screens. Every setter replaces null: strings become "", a null copy
 * count becomes 0, and a null show flag becomes true. The getters therefore never return null
 * strings. A new model prints one copy, puts the barcode first, and shows name, form, attribute
 * and sale price.
 */
package com.obbedor.wise.seller.labelprint;

import java.io.Serializable;

/**
 * One product label to print: the product's texts, which of them the label shows, the number of
 * copies and whether the barcode comes before the texts. Passed between screens in a Bundle
 * ("printModelArrayList").
 */
public class LabelPrintModel implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form readable when the Bundle copy is read
     * back as this class.
     */
    private static final long serialVersionUID = 1L;

    private String productName = "";
    private String productCode = "";
    private String barCodeStr = "";
    private String productForm = "";
    private String productAttr = "";
    private String productProperty1 = "";
    private String productProperty2 = "";
    private String productProperty3 = "";
    private String productProperty4 = "";
    private String productProperty5 = "";
    private String salePrice = "";
    private String productCount = "";
    private String productUnitName = "";
    /**
     * The default of 1 applies only until setPrintCount is called. setPrintCount(null) gives 0
     * copies, which LabelPrint60 turns into no print data and the confirm screen counts as 0.
     */
    private int printCount = 1;
    private boolean printBarCodeFirst = true;
    private boolean isPrintName = true;
    private boolean isPrintForm = true;
    private boolean isPrintAttr = true;
    private boolean isPrintSalePrice = true;

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = nz(productName); }

    public String getProductCode() { return productCode; }
    public void setProductCode(String productCode) { this.productCode = nz(productCode); }

    public String getBarCodeStr() { return barCodeStr; }
    public void setBarCodeStr(String barCodeStr) { this.barCodeStr = nz(barCodeStr); }

    public String getProductForm() { return productForm; }
    public void setProductForm(String productForm) { this.productForm = nz(productForm); }

    public String getProductAttr() { return productAttr; }
    public void setProductAttr(String productAttr) { this.productAttr = nz(productAttr); }

    public String getProductProperty1() { return productProperty1; }
    public void setProductProperty1(String value) { this.productProperty1 = nz(value); }

    public String getProductProperty2() { return productProperty2; }
    public void setProductProperty2(String value) { this.productProperty2 = nz(value); }

    public String getProductProperty3() { return productProperty3; }
    public void setProductProperty3(String value) { this.productProperty3 = nz(value); }

    public String getProductProperty4() { return productProperty4; }
    public void setProductProperty4(String value) { this.productProperty4 = nz(value); }

    public String getProductProperty5() { return productProperty5; }
    public void setProductProperty5(String value) { this.productProperty5 = nz(value); }

    /** The sale price as shown (already formatted with the money digits). */
    public String getSalePrice() { return salePrice; }
    public void setSalePrice(String salePrice) { this.salePrice = nz(salePrice); }

    public void setProductCount(String productCount) { this.productCount = nz(productCount); }

    public String getProductUnitName() { return productUnitName; }
    public void setProductUnitName(String productUnitName) { this.productUnitName = nz(productUnitName); }

    /** Copies of this label. */
    public int getPrintCount() { return printCount; }
    /**
     * Negative values are stored as given. LabelPrint60 treats any count of 0 or less as nothing
     * to print.
     */
    public void setPrintCount(Integer printCount) { this.printCount = printCount == null ? 0 : printCount; }

    public boolean isPrintBarCodeFirst() { return printBarCodeFirst; }
    public void setPrintBarCodeFirst(boolean printBarCodeFirst) { this.printBarCodeFirst = printBarCodeFirst; }

    public boolean getIsPrintName() { return isPrintName; }
    /**
     * A null flag means show, the same as the default, so a missing setting never hides a field.
     */
    public void setIsPrintName(Boolean isPrintName) { this.isPrintName = isPrintName == null || isPrintName; }

    public boolean getIsPrintForm() { return isPrintForm; }
    public void setIsPrintForm(Boolean isPrintForm) { this.isPrintForm = isPrintForm == null || isPrintForm; }

    public boolean getIsPrintAttr() { return isPrintAttr; }
    public void setIsPrintAttr(Boolean isPrintAttr) { this.isPrintAttr = isPrintAttr == null || isPrintAttr; }

    public boolean getIsPrintSalePrice() { return isPrintSalePrice; }
    public void setIsPrintSalePrice(Boolean isPrintSalePrice) { this.isPrintSalePrice = isPrintSalePrice == null || isPrintSalePrice; }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
