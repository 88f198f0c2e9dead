/*
 * Holds one product as the online-order product screens edit it, and converts between that state
 * and the server's JSON record. setData/read replace every loaded field from a record, falling
 * back to flat fields when UnitList or ImageList is absent. toJSON writes both the flat fields and
 * the lists back. The raw stock, warning, serial-number and related-id arrays are kept as
 * JSONArray between load and save, so a save returns them untouched unless a setter replaced them.
 * GsonAdapter routes Gson through toJSON and read, so the entity travels as this same record.
 */
package com.obbedor.wise.seller.order.product.entity;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The product as the online-order product screens edit it: name, number, class, units with their
 * prices, specification, images, label, shelf and state flags, serial-number and stock settings,
 * description and related products. setData reads a product record of the server and toJSON gives
 * the record the save sends (the same field names), so a saved product loads back unchanged.
 */
@JsonAdapter(OrderCommodityInfoEntity.GsonAdapter.class)
public class OrderCommodityInfoEntity implements Serializable {

    /**
     * String fields start as "" and the String setters turn null into "", so the getters and
     * toJSON never see null from a setter.
     */
    private String commodityId = "";
    private String commodityNo = "";
    private String commodityName = "";
    private String classId = "";
    private String className = "";
    private String remark = "";
    private String desc = "";
    private String productLabel = "";
    private String productUrl = "";
    private int shelf = 0;
    /**
     * A new product starts with state 1, which is also read's default when ProductState is
     * missing.
     */
    private int productState = 1;
    private int snManage = 0;
    private boolean multiUnit = false;
    private boolean refByBills = false;
    private boolean inWaitIO = false;
    private int relateProductCount = 0;
    /**
     * All four unit slots are always objects, never null; an unused vice unit is an empty
     * UnitEntity.
     */
    private UnitEntity mainUnit = new UnitEntity();
    private UnitEntity viceUnit1 = new UnitEntity();
    private UnitEntity viceUnit2 = new UnitEntity();
    private UnitEntity viceUnit3 = new UnitEntity();
    private OrderProductSpecificationEntity specificationInfo = new OrderProductSpecificationEntity();
    private ArrayList<OrderProductImageEntity> images = new ArrayList<OrderProductImageEntity>();
    private ArrayList<RelativeProductEntity> relativeProductEntities = new ArrayList<RelativeProductEntity>();
    /**
     * These arrays are transient, so Java serialization of the entity skips them and they come
     * back null; toJSON writes a null array as an empty one.
     */
    private transient JSONArray initAndStockArray;
    private transient JSONArray stockWarnArray;
    private transient JSONArray snWarehouseArray;
    private transient JSONArray relateProductIds;

    /**
     * Maps null to "" for the String setters.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** Loads a product record (ACT_QueryMerchandiseById answer Data). */
    public void setData(JSONObject data) {
        // Any JSONException is only logged. Fields assigned before the failing step keep their new
        // values, and the rest keep their old ones.
        try {
            read(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void read(JSONObject data) throws JSONException {
        commodityId = data.optString("ProductId");
        commodityNo = data.optString("ProductCode");
        commodityName = data.optString("ProductName");
        classId = data.optString("ClassId");
        className = data.optString("ClassName");
        remark = data.optString("ProductRemark");
        desc = data.optString("ProductDesc");
        productLabel = data.optString("ProductLabel");
        productUrl = data.optString("ProductUrl");
        shelf = data.optInt("IsShelf", 0);
        productState = data.optInt("ProductState", 1);
        snManage = data.optInt("SNManage", 0);
        // Accepts the flag either as the string "1" or as a JSON boolean.
        multiUnit = "1".equals(data.optString("IsMultiUnit")) || data.optBoolean("IsMultiUnit", false);
        relateProductCount = data.optInt("RelateProductCount", 0);
        // Related products are reloaded only as raw ids; the entity list stays empty until
        // setRelativeProductEntities fills it.
        relativeProductEntities = new ArrayList<RelativeProductEntity>();
        relateProductIds = data.optJSONArray("RelateProductIds");
        JSONArray units = data.optJSONArray("UnitList");
        // New unit objects make sure nothing from an earlier load survives in a slot the new
        // record leaves out.
        mainUnit = new UnitEntity();
        viceUnit1 = new UnitEntity();
        viceUnit2 = new UnitEntity();
        viceUnit3 = new UnitEntity();
        if (units != null && units.length() > 0) {
            UnitEntity[] all = {mainUnit, viceUnit1, viceUnit2, viceUnit3};
            // Entries fill the slots in order: main, then vice 1 to 3; entries past the fourth are
            // ignored. With two entries, main and vice 1 are filled and vice 2 and 3 stay empty.
            for (int i = 0; i < units.length() && i < all.length; i++) {
                readUnit(all[i], units.getJSONObject(i));
            }
        } else {
            // Without a UnitList, the main unit is read from the flat product fields, the same
            // fields toJSON writes from the main unit.
            mainUnit.setUnitName(data.optString("ProductUnitName"));
            mainUnit.setUnitId(data.optString("ProductUnit"));
            mainUnit.setBarcode(data.optString("BarCode"));
            mainUnit.setLSPrice(data.optString("ProductSalePrice"));
            mainUnit.setPFPrice(data.optString("PFPrice"));
            mainUnit.setCKPrice(data.optString("ProductCostPrice"));
        }
        JSONObject spec = data.optJSONObject("Specification");
        // The five id/name pairs are read only when IsMultiSpecification is true; otherwise only
        // the ProductForm text is kept.
        if (spec != null && spec.optBoolean("IsMultiSpecification")) {
            specificationInfo = new OrderProductSpecificationEntity(data.optString("ProductForm"),
                    spec.optString("SpecificationId1"), spec.optString("SpecificationName1"),
                    spec.optString("SpecificationId2"), spec.optString("SpecificationName2"),
                    spec.optString("SpecificationId3"), spec.optString("SpecificationName3"),
                    spec.optString("SpecificationId4"), spec.optString("SpecificationName4"),
                    spec.optString("SpecificationId5"), spec.optString("SpecificationName5"));
        } else {
            specificationInfo = new OrderProductSpecificationEntity(data.optString("ProductForm"));
        }
        images = new ArrayList<OrderProductImageEntity>();
        JSONArray imgs = data.optJSONArray("ImageList");
        if (imgs != null) {
            for (int i = 0; i < imgs.length(); i++) {
                JSONObject jo = imgs.getJSONObject(i);
                // The second constructor argument is left as "" for images loaded from the server.
                OrderProductImageEntity image = new OrderProductImageEntity(jo.optString("ImageUrl"), "");
                // When IsMain is missing, only the first image counts as main.
                image.setMain(jo.optBoolean("IsMain", i == 0));
                images.add(image);
            }
        } else if (!data.optString("ProductImg").isEmpty()) {
            OrderProductImageEntity image = new OrderProductImageEntity(data.optString("ProductImg"), "");
            image.setMain(true);
            images.add(image);
        }
        initAndStockArray = data.optJSONArray("WarehouseInitStockArray");
        stockWarnArray = data.optJSONArray("WarehouseStockWarnArray");
        snWarehouseArray = data.optJSONArray("SNWarehouseList");
    }

    /**
     * Maps the server's unit keys onto the entity's price names: SalePrice to LS, LowerPrice to
     * ZD, BuyPrice to CK.
     */
    private static void readUnit(UnitEntity unit, JSONObject jo) {
        unit.setUnitId(jo.optString("UnitId"));
        unit.setUnitName(jo.optString("UnitName"));
        unit.setUnitRatio(jo.optString("UnitRatio"));
        unit.setBarcode(jo.optString("BarCode"));
        unit.setLSPrice(jo.optString("SalePrice"));
        unit.setPFPrice(jo.optString("PFPrice"));
        unit.setPFPrice1(jo.optString("ClientPFPrice1"));
        unit.setPFPrice2(jo.optString("ClientPFPrice2"));
        unit.setPFPrice3(jo.optString("ClientPFPrice3"));
        unit.setZDPrice(jo.optString("LowerPrice"));
        unit.setCKPrice(jo.optString("BuyPrice"));
        unit.setDecimal("1".equals(jo.optString("IsDecimal")) || jo.optBoolean("IsDecimal", false));
    }

    /**
     * The main unit is always written with ratio 1 and IsMainUnit "1", whatever its own ratio
     * holds.
     */
    private static JSONObject unitJSON(UnitEntity unit, boolean main) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("UnitId", unit.getUnitId());
        jo.put("UnitName", unit.getUnitName());
        jo.put("UnitRatio", main ? 1 : unit.getUnitRatio());
        jo.put("BarCode", unit.getBarcode());
        jo.put("SalePrice", unit.getLSPrice());
        jo.put("PFPrice", unit.getPFPrice());
        jo.put("ClientPFPrice1", unit.getPFPrice1());
        jo.put("ClientPFPrice2", unit.getPFPrice2());
        jo.put("ClientPFPrice3", unit.getPFPrice3());
        jo.put("LowerPrice", unit.getZDPrice());
        jo.put("BuyPrice", unit.getCKPrice());
        // Flags go out as the strings "1"/"0", a form readUnit accepts on the way back.
        jo.put("IsDecimal", unit.isDecimal() ? "1" : "0");
        jo.put("IsMainUnit", main ? "1" : "0");
        return jo;
    }

    /** The record the save sends (field names as setData reads them). */
    public JSONObject toJSON() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("ProductId", commodityId);
        jo.put("ProductCode", commodityNo);
        jo.put("ProductName", commodityName);
        jo.put("ClassId", classId);
        jo.put("ClassName", className);
        jo.put("ProductRemark", remark);
        jo.put("ProductDesc", desc);
        jo.put("ProductLabel", productLabel);
        // Integer flags are sent as strings.
        jo.put("IsShelf", String.valueOf(shelf));
        jo.put("ProductState", String.valueOf(productState));
        jo.put("SNManage", String.valueOf(snManage));
        jo.put("IsMultiUnit", multiUnit ? "1" : "0");
        // The main unit is written twice: in the flat fields here and as the first UnitList entry.
        jo.put("ProductUnit", mainUnit.getUnitId());
        jo.put("ProductUnitName", mainUnit.getUnitName());
        jo.put("BarCode", mainUnit.getBarcode());
        jo.put("ProductSalePrice", mainUnit.getLSPrice());
        jo.put("PFPrice", mainUnit.getPFPrice());
        jo.put("ProductCostPrice", mainUnit.getCKPrice());
        jo.put("UnitList", getUnitsJSONArray());
        jo.put("ProductForm", specificationInfo.getProductSpecification());
        jo.put("PropertyList", specificationInfo.getSpecifications());
        JSONObject spec = new JSONObject();
        spec.put("IsMultiSpecification", specificationInfo.isMultiSpecification());
        spec.put("SpecificationId1", specificationInfo.getSpecificationId1());
        spec.put("SpecificationName1", specificationInfo.getSpecificationName1());
        spec.put("SpecificationId2", specificationInfo.getSpecificationId2());
        spec.put("SpecificationName2", specificationInfo.getSpecificationName2());
        spec.put("SpecificationId3", specificationInfo.getSpecificationId3());
        spec.put("SpecificationName3", specificationInfo.getSpecificationName3());
        spec.put("SpecificationId4", specificationInfo.getSpecificationId4());
        spec.put("SpecificationName4", specificationInfo.getSpecificationName4());
        spec.put("SpecificationId5", specificationInfo.getSpecificationId5());
        spec.put("SpecificationName5", specificationInfo.getSpecificationName5());
        jo.put("Specification", spec);
        jo.put("ImageList", getImagesJSONArray());
        jo.put("ProductImg", getMainImageUrl());
        // Ids from the related entities, in list order.
        JSONArray related = new JSONArray();
        for (RelativeProductEntity r : relativeProductEntities) {
            related.put(r.getProductId());
        }
        // When no related entities were loaded, the raw ids from the last read are sent unchanged.
        // For example, a record with RelateProductIds [a, b] that is saved without opening the
        // related list sends [a, b] again.
        if (relativeProductEntities.isEmpty() && relateProductIds != null) {
            related = relateProductIds;
        }
        jo.put("RelateProductIds", related);
        jo.put("RelateProductCount", getRelateProductCount());
        // A missing array is sent as empty instead of being left out.
        jo.put("WarehouseInitStockArray", initAndStockArray == null ? new JSONArray() : initAndStockArray);
        jo.put("WarehouseStockWarnArray", stockWarnArray == null ? new JSONArray() : stockWarnArray);
        jo.put("SNWarehouseList", snWarehouseArray == null ? new JSONArray() : snWarehouseArray);
        return jo;
    }

    /** Units in order: main unit first, then the vice units in use. */
    public JSONArray getUnitsJSONArray() {
        JSONArray array = new JSONArray();
        try {
            array.put(unitJSON(mainUnit, true));
            if (multiUnit) {
                for (UnitEntity unit : getViceUnits()) {
                    if (!unit.isEmpty()) {
                        array.put(unitJSON(unit, false));
                    }
                }
            }
        } catch (JSONException e) {
            // A failure only logs, and the array keeps the units added before it.
            e.printStackTrace();
        }
        return array;
    }

    /** Uploaded images in order: ImageUrl and IsMain each. */
    public JSONArray getImagesJSONArray() {
        JSONArray array = new JSONArray();
        for (OrderProductImageEntity image : images) {
            // Entries flagged isAdd are left out of the saved list.
            if (image.isAdd()) {
                continue;
            }
            JSONObject jo = new JSONObject();
            try {
                jo.put("ImageUrl", image.getImageUrl());
                // IsMain is written as a JSON boolean, a form read accepts through optBoolean.
                jo.put("IsMain", image.isMain());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jo);
        }
        return array;
    }

    /** URL of the main image (the first image when none is marked). */
    public String getMainImageUrl() {
        String first = "";
        for (OrderProductImageEntity image : images) {
            if (image.isAdd()) {
                continue;
            }
            if (image.isMain()) {
                return image.getImageUrl();
            }
            if (first.isEmpty()) {
                first = image.getImageUrl();
            }
        }
        return first;
    }

    /** Name followed by the specification text, as the product title shows it. */
    public String getNameWithSpec() {
        // A null specification counts as no text, so the name is returned alone.
        String spec = specificationInfo == null ? "" : specificationInfo.toString();
        return spec.isEmpty() ? commodityName : commodityName + " " + spec;
    }

    /** Whether any unit in use has a barcode. */
    public boolean hasBarcode() {
        // The main unit is checked even when multiUnit is off; vice units only count when it is
        // on.
        if (!mainUnit.getBarcode().isEmpty()) {
            return true;
        }
        if (multiUnit) {
            for (UnitEntity unit : getViceUnits()) {
                if (!unit.isEmpty() && !unit.getBarcode().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether any price of a unit in use was filled in. */
    public boolean hasInputPrice() {
        ArrayList<UnitEntity> units = new ArrayList<UnitEntity>();
        units.add(mainUnit);
        if (multiUnit) {
            units.addAll(getViceUnits());
        }
        for (UnitEntity u : units) {
            // The main unit is always checked, and empty vice units are skipped.
            if (u.isEmpty() && u != mainUnit) {
                continue;
            }
            for (String price : new String[]{u.getLSPrice(), u.getPFPrice(), u.getPFPrice1(), u.getPFPrice2(),
                    u.getPFPrice3(), u.getZDPrice(), u.getCKPrice()}) {
                // Whitespace-only prices count as not filled in.
                if (!price.trim().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 1 when a description was written, 0 when it is empty. */
    public int getNotEmptyProductDesc() {
        return desc == null || desc.trim().isEmpty() ? 0 : 1;
    }

    /** Whether bills refer to the product (then it can only be stopped, not removed). */
    public boolean getProductIsRef() {
        return refByBills;
    }

    public int getRelateProductCount() {
        // Once related entities are loaded, their number replaces the count read from the server.
        return relativeProductEntities.isEmpty() ? relateProductCount : relativeProductEntities.size();
    }

    public ArrayList<UnitEntity> getViceUnits() {
        // A new list each call, but it holds the same unit objects, so changing a unit through it
        // changes the entity.
        ArrayList<UnitEntity> list = new ArrayList<UnitEntity>();
        list.add(viceUnit1);
        list.add(viceUnit2);
        list.add(viceUnit3);
        return list;
    }

    public String getCommodityId() { return commodityId; }
    public void setCommodityId(String commodityId) { this.commodityId = text(commodityId); }
    public String getCommodityNo() { return commodityNo; }
    public void setCommodityNo(String commodityNo) { this.commodityNo = text(commodityNo); }
    public String getCommodityName() { return commodityName; }
    public void setCommodityName(String commodityName) { this.commodityName = text(commodityName); }
    public String getClassId() { return classId; }
    public void setClassId(String classId) { this.classId = text(classId); }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = text(className); }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = text(remark); }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = text(desc); }
    public String getProductLabel() { return productLabel; }
    public void setProductLabel(String productLabel) { this.productLabel = text(productLabel); }
    public String getProductUrl() { return productUrl; }
    public int getShelf() { return shelf; }
    public void setShelf(int shelf) { this.shelf = shelf; }
    public int getProductState() { return productState; }
    public void setProductState(int productState) { this.productState = productState; }
    public int getSnManage() { return snManage; }
    public void setSnManage(int snManage) { this.snManage = snManage; }
    public boolean isMultiUnit() { return multiUnit; }
    public void setMultiUnit(boolean multiUnit) { this.multiUnit = multiUnit; }
    public boolean isRefByBills() { return refByBills; }
    public void setRefByBills(boolean refByBills) { this.refByBills = refByBills; }
    public boolean isInWaitIO() { return inWaitIO; }
    public void setInWaitIO(boolean inWaitIO) { this.inWaitIO = inWaitIO; }
    public UnitEntity getMainUnit() { return mainUnit; }
    /**
     * A null unit becomes an empty one, which keeps the rule that no unit slot is ever null.
     */
    public void setMainUnit(UnitEntity mainUnit) { this.mainUnit = mainUnit == null ? new UnitEntity() : mainUnit; }
    public UnitEntity getViceUnit1() { return viceUnit1; }
    public void setViceUnit1(UnitEntity unit) { this.viceUnit1 = unit == null ? new UnitEntity() : unit; }
    public UnitEntity getViceUnit2() { return viceUnit2; }
    public void setViceUnit2(UnitEntity unit) { this.viceUnit2 = unit == null ? new UnitEntity() : unit; }
    public UnitEntity getViceUnit3() { return viceUnit3; }
    public void setViceUnit3(UnitEntity unit) { this.viceUnit3 = unit == null ? new UnitEntity() : unit; }
    public OrderProductSpecificationEntity getSpecificationInfo() { return specificationInfo; }
    public void setSpecificationInfo(OrderProductSpecificationEntity info) { this.specificationInfo = info == null ? new OrderProductSpecificationEntity() : info; }
    public ArrayList<OrderProductImageEntity> getImages() { return images; }
    public ArrayList<RelativeProductEntity> getRelativeProductEntities() { return relativeProductEntities; }
    /**
     * Clearing the raw ids makes toJSON send this list even when it is empty; setting an empty
     * list saves no related products.
     */
    public void setRelativeProductEntities(ArrayList<RelativeProductEntity> list) { this.relativeProductEntities = list == null ? new ArrayList<RelativeProductEntity>() : list; relateProductIds = null; }
    public JSONArray getInitAndStockArray() { return initAndStockArray; }
    public void setInitAndStockArray(JSONArray array) { this.initAndStockArray = array; }
    public JSONArray getStockWarnArray() { return stockWarnArray; }
    public void setStockWarnArray(JSONArray array) { this.stockWarnArray = array; }
    public JSONArray getSnWarehouseArray() { return snWarehouseArray; }
    public void setSnWarehouseArray(JSONArray array) { this.snWarehouseArray = array; }

    /** Lets the business layer (Gson) send the entity as its toJSON record. */
    public static class GsonAdapter extends TypeAdapter<OrderCommodityInfoEntity> {
        @Override
        public void write(JsonWriter out, OrderCommodityInfoEntity value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            try {
                // jsonValue writes the toJSON text as raw JSON, not as a quoted string.
                out.jsonValue(value.toJSON().toString());
            } catch (JSONException e) {
                // Gson's writer can only throw IOException, so the JSON error is wrapped in one.
                throw new IOException(e);
            }
        }

        @Override
        public OrderCommodityInfoEntity read(JsonReader in) throws IOException {
            OrderCommodityInfoEntity entity = new OrderCommodityInfoEntity();
            try {
                // Goes through the JSON text into org.json so the same read logic applies. Unlike
                // setData, a JSONException here is not swallowed but surfaces as an IOException.
                entity.read(new JSONObject(JsonParser.parseReader(in).toString()));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return entity;
        }
    }
}
