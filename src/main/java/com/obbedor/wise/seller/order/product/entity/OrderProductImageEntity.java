package com.obbedor.wise.seller.order.product.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One product image: the uploaded URL, the local file it came from and whether it is the main
 * image. An entity with neither URL nor file is the "add image" placeholder of the image grid.
 */
public class OrderProductImageEntity implements Serializable {

    @SerializedName("ImageUrl")
    private String imageUrl = "";
    @SerializedName("LocalUrl")
    private String localUrl = "";
    @SerializedName("IsMain")
    private boolean main;

    public OrderProductImageEntity() {
    }

    public OrderProductImageEntity(String imageUrl, String localUrl) {
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.localUrl = localUrl == null ? "" : localUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl == null ? "" : imageUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public boolean isAdd() {
        return imageUrl.isEmpty() && localUrl.isEmpty();
    }
}
