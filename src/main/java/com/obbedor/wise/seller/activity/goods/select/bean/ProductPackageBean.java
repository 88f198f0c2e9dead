/*
 * Describes a picked package, read by Gson from a line that ProductBean.getList found to have
 * PackageDetail or a non-empty PTId. Its isNormalProduct answers false, which sets it apart from
 * ProductBean.
 */
package com.obbedor.wise.seller.activity.goods.select.bean;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A picked package: its id, name and the products it holds (PackageDetail).
 */
public class ProductPackageBean extends BaseProductBean {

    @SerializedName("PTId")
    private String ptId = "";
    @SerializedName("PTName")
    private String ptName = "";
    /**
     * Kept as an untyped Gson array, so the products inside pass through without a bean of their
     * own.
     */
    @SerializedName("PackageDetail")
    private JsonArray packageDetail = new JsonArray();

    public static ProductPackageBean objectFromData(String json) {
        return new Gson().fromJson(json, ProductPackageBean.class);
    }

    @Override
    public boolean isNormalProduct() {
        return false;
    }

    public String getPTId() {
        return ptId;
    }

    public String getPTName() {
        return ptName;
    }

    /** The package's products as a JSON array. */
    public JSONArray getPackageDetail() {
        try {
            // Re-parses the text on each call, so each caller gets a new org.json array; a JSON
            // null gives an empty array.
            return new JSONArray(packageDetail == null ? "[]" : packageDetail.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
