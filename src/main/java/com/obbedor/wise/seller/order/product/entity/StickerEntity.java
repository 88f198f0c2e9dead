package com.obbedor.wise.seller.order.product.entity;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker (watermark) offered when sharing a product image: its name, image URL and the side it
 * goes on (1 top, 2 bottom, 3 left, 4 right). The bitmap is filled once the image is loaded; the
 * entity made from a bitmap only is the plain image without sticker.
 */
public class StickerEntity {

    private String name = "";
    private String imageUrl = "";
    private int direction;
    private Bitmap imageBitmap;

    public StickerEntity(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    /** Builds the stickers of a Share.GetShareStickerInfo answer (Name, ImageUrl, Direction). */
    public static List<StickerEntity> turnJsonArrayToList(JSONArray array) {
        List<StickerEntity> list = new ArrayList<StickerEntity>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo == null) {
                continue;
            }
            StickerEntity sticker = new StickerEntity(null);
            sticker.name = jo.optString("Name");
            sticker.imageUrl = jo.optString("ImageUrl");
            sticker.direction = jo.optInt("Direction");
            list.add(sticker);
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getDirection() {
        return direction;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }
}
