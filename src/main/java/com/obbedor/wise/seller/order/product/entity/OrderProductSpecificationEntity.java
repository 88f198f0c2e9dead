/*
 * Holds a product's specification as Gson-mapped fields: one free text plus two parallel five-slot
 * arrays, where slot i of the ids and slot i of the names describe the same chosen value. The
 * constructors and the setter turn null into "", so values set through them read back as "" rather
 * than null. getSpecifications joins the non-empty names, and toString puts the free text in front
 * of that joined result.
 */
package com.obbedor.wise.seller.order.product.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A product's specification: either one free text, or up to five chosen specification values
 * (id and name each) as the multi-specification form keeps them.
 */
public class OrderProductSpecificationEntity implements Serializable {

    @SerializedName("ProductForm")
    private String productSpecification = "";
    @SerializedName("IsMultiSpecification")
    private boolean multiSpecification;
    /**
     * Five empty slots by default, so the numbered getters (indices 0 to 4) also work on an entity
     * built with the no-argument or single-text constructor.
     */
    @SerializedName("SpecificationIds")
    private String[] ids = {"", "", "", "", ""};
    @SerializedName("SpecificationNames")
    private String[] names = {"", "", "", "", ""};

    public OrderProductSpecificationEntity() {
    }

    /**
     * Leaves multiSpecification false and both arrays at their five empty defaults.
     */
    public OrderProductSpecificationEntity(String productSpecification) {
        setProductSpecification(productSpecification);
    }

    /**
     * Marks the entity as multi-specification even if every id and name passed is null or empty;
     * each null argument is stored as "".
     */
    public OrderProductSpecificationEntity(String productSpecification, String id1, String name1, String id2, String name2,
                                           String id3, String name3, String id4, String name4, String id5, String name5) {
        setProductSpecification(productSpecification);
        multiSpecification = true;
        ids = new String[]{text(id1), text(id2), text(id3), text(id4), text(id5)};
        names = new String[]{text(name1), text(name2), text(name3), text(name4), text(name5)};
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public boolean isMultiSpecification() {
        return multiSpecification;
    }

    public String getProductSpecification() {
        return productSpecification;
    }

    public void setProductSpecification(String productSpecification) {
        this.productSpecification = text(productSpecification);
    }

    /** The chosen specification values, joined by "/" (empty ones left out). */
    public String getSpecifications() {
        // Slash only between two kept names, so empty slots never leave a leading or doubled
        // slash: names {"", "Red", "", "L", ""} give "Red/L".
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (!name.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(name);
            }
        }
        return sb.toString();
    }

    public String getSpecificationId1() { return ids[0]; }
    public String getSpecificationId2() { return ids[1]; }
    public String getSpecificationId3() { return ids[2]; }
    public String getSpecificationId4() { return ids[3]; }
    public String getSpecificationId5() { return ids[4]; }
    public String getSpecificationName1() { return names[0]; }
    public String getSpecificationName2() { return names[1]; }
    public String getSpecificationName3() { return names[2]; }
    public String getSpecificationName4() { return names[3]; }
    public String getSpecificationName5() { return names[4]; }

    /** The text shown in the specification row: the free text, then the chosen values. */
    @Override
    public String toString() {
        // Example: free text "Cotton" with names joining to "Red/L" gives "Cotton Red/L"; with no
        // names it gives "Cotton"; with neither it gives "".
        String specs = getSpecifications();
        if (productSpecification.isEmpty()) {
            return specs;
        }
        return specs.isEmpty() ? productSpecification : productSpecification + " " + specs;
    }
}
