package com.obbedor.wise.seller.activity.goods.select.bean;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.obbedor.app.core.common.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A picked single product: id, name, image, serial management, state, units, lowest sale price
 * and whether its current price is a special price.
 */
public class ProductBean extends BaseProductBean {

    @SerializedName("ProductId")
    private String productId = "";
    @SerializedName("ProductName")
    private String productName = "";
    @SerializedName("ProductImg")
    private String productImg = "";
    @SerializedName("SNManage")
    private int snManage;
    @SerializedName("ProductState")
    private String productState = "0";
    @SerializedName("LowSalePrice")
    private String lowSalePrice = "";
    @SerializedName("IsCurPriceSpecial")
    private boolean curPriceSpecial;
    @SerializedName("UnitList")
    private List<UnitBean> unitList = new ArrayList<>();

    public static ProductBean objectFromData(String json) {
        return new Gson().fromJson(json, ProductBean.class);
    }

    /**
     * The picked lines of a JSON array: an element holding PTId or PackageDetail is a package,
     * any other a single product.
     */
    public static List<BaseProductBean> getList(String json) {
        List<BaseProductBean> list = new ArrayList<>();
        if (StringUtil.isStringEmpty(json))
            return list;
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("PackageDetail") || (o.has("PTId") && !o.get("PTId").isJsonNull() && o.get("PTId").getAsString().length() > 0))
                list.add(gson.fromJson(o, ProductPackageBean.class));
            else
                list.add(gson.fromJson(o, ProductBean.class));
        }
        return list;
    }

    @Override
    public boolean isNormalProduct() {
        return true;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductImg() {
        return productImg;
    }

    public int getSnManage() {
        return snManage;
    }

    public String getProductState() {
        return productState;
    }

    public String getLowSalePrice() {
        return lowSalePrice;
    }

    public boolean isCurPriceSpecial() {
        return curPriceSpecial;
    }

    public List<UnitBean> getUnitList() {
        return unitList;
    }

    /** Ratio of the given unit to the main unit ("1" when the unit is not in the list). */
    public String getRatioByUnitId(String unitId) {
        if (unitList != null && unitId != null) {
            for (UnitBean u : unitList) {
                if (unitId.equalsIgnoreCase(u.getUnitId()))
                    return u.getUnitRatio();
            }
        }
        return "1";
    }
}
