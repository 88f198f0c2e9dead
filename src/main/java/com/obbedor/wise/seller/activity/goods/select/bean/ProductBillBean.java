package com.obbedor.wise.seller.activity.goods.select.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The saved bill line a picked line was loaded from: its detail id, billed count, price and
 * amount, count not yet returned and warehouse. Read from a line map, where these are the
 * keys Id and Original* / OldWarehouseId.
 */
public class ProductBillBean {

    @SerializedName(value = "Id", alternate = {"DetailId"})
    private String detailId = "";
    @SerializedName(value = "OriginalCount", alternate = {"BillCount"})
    private String billCount = "0";
    @SerializedName(value = "OriginalPrice", alternate = {"BillPrice"})
    private String billPrice = "0";
    @SerializedName(value = "OriginalAmt", alternate = {"Amt"})
    private String amt = "0";
    @SerializedName(value = "OriginalNoReturnCount", alternate = {"NoReturnCount"})
    private String noReturnCount = "0";
    @SerializedName(value = "OldWarehouseId", alternate = {"WarehouseId"})
    private String warehouseId = "";

    public static ProductBillBean objectFromData(String json) {
        return new Gson().fromJson(json, ProductBillBean.class);
    }

    public String getDetailId() {
        return detailId == null ? "" : detailId;
    }

    public String getBillCount() {
        return billCount;
    }

    public String getBillPrice() {
        return billPrice;
    }

    public String getAmt() {
        return amt;
    }

    public String getNoReturnCount() {
        return noReturnCount;
    }

    public String getWarehouseId() {
        return warehouseId;
    }
}
