/*
 * Is itself the order's JSON object, so the detail screen reads and edits the order's fields in
 * place. setData swaps in the query's Data. Getters read through str, which turns a missing key or
 * JSON null into "", and setters write through set, which stores null as "". The checks on state,
 * payment kind and printability are worked out from ShopOrderState, PayWay, PayState and
 * RelativeSaleId on every call, so they follow any later change to those fields.
 */
package com.obbedor.wise.seller.order.sale;

import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Iterator;

/**
 * One online-shop order as the detail screen shows and edits it. It is the order's own JSON
 * (the Data of the order query, field names as the back-end sends them), so it is posted as it
 * stands when the order is taken.
 * ShopOrderState: 1 待支付, 2 待接单, 3 待发货, 4 已发货, 5 全部退货, 6 部分退货, 7 已关闭.
 */
public class OrderOnlineSaleDetailEntity extends JSONObject {

    /**
     * The values match ShopOrderState and must keep their order, because isOrdered tests a numeric
     * range.
     */
    public static final int STATE_WAIT_FOR_PAY = 1;
    public static final int STATE_WAIT_FOR_CONFIRM = 2;
    public static final int STATE_WAIT_FOR_SEND = 3;
    public static final int STATE_SENT = 4;
    public static final int STATE_ALL_RETURN = 5;
    public static final int STATE_PART_RETURN = 6;
    public static final int STATE_CLOSED = 7;

    /** Replaces the order's fields with the query answer's Data. */
    public void setData(JSONObject data) throws JSONException {
        // The keys are collected before removal, because removing entries while the live keys()
        // iterator is still walking the same map would break that iteration.
        Iterator<String> old = keys();
        java.util.List<String> names = new java.util.ArrayList<>();
        while (old.hasNext())
            names.add(old.next());
        for (String n : names)
            remove(n);
        // Each value is stored as the same object found in data, so nested arrays and objects are
        // shared with data rather than copied. data must not be null.
        Iterator<String> it = data.keys();
        while (it.hasNext()) {
            String k = it.next();
            put(k, data.get(k));
        }
        // Guarantees that ProductList is an array; a missing ProductList or one that is not an
        // array is replaced by an empty one.
        if (optJSONArray("ProductList") == null)
            put("ProductList", new JSONArray());
    }

    /**
     * Any value is returned as its text form (for example, the number 3 gives "3"), while a
     * missing key or JSON null gives "".
     */
    private String str(String key) {
        Object v = opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    /**
     * Null is stored as "" so the key stays present instead of being dropped. If put fails, the
     * error is printed and the field keeps its old value.
     */
    private void set(String key, Object value) {
        try {
            put(key, value == null ? "" : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getShopOrderState() {
        return StringUtil.StringToInt(str("ShopOrderState"));
    }

    public boolean isWaitForPay() {
        return getShopOrderState() == STATE_WAIT_FOR_PAY;
    }

    public boolean isWaitForConfirm() {
        return getShopOrderState() == STATE_WAIT_FOR_CONFIRM;
    }

    public boolean isWaitForSend() {
        return getShopOrderState() == STATE_WAIT_FOR_SEND;
    }

    /** Taken (sent to a sale) already: waiting to be sent or later. */
    public boolean isOrdered() {
        // True only for states 3 to 6 (wait for send, sent, all returned, part returned); waiting
        // to pay, waiting to confirm and closed all give false.
        int s = getShopOrderState();
        return s >= STATE_WAIT_FOR_SEND && s <= STATE_PART_RETURN;
    }

    public boolean isAllReturn() {
        return getShopOrderState() == STATE_ALL_RETURN;
    }

    public boolean isPartReturn() {
        return getShopOrderState() == STATE_PART_RETURN;
    }

    /** A sale bill stands behind the order (sent or returned), so it can be printed. */
    public boolean canPrint() {
        // Both conditions must hold. For example, state 4 with an empty RelativeSaleId gives
        // false, and state 3 with a RelativeSaleId also gives false.
        int s = getShopOrderState();
        return (s == STATE_SENT || s == STATE_ALL_RETURN || s == STATE_PART_RETURN)
                && StringUtil.isStringNotEmpty(getRelativeSaleId());
    }

    /** Paid later (on account): PayWay 4 (账期) or PayState 7 with no pay way. */
    public boolean isDebt() {
        // Example: PayWay 0 with PayState 7 is a debt, while PayWay 1 with PayState 7 is not;
        // PayWay 4 is a debt whatever the PayState.
        return getPayWay() == 4 || (getPayState() == 7 && getPayWay() == 0);
    }

    /** PayWay 1 微信, 2 支付宝. */
    public boolean isMobilePay() {
        int w = getPayWay();
        return w == 1 || w == 2;
    }

    /** PayWay 3 转账汇款. */
    public boolean isTransfer() {
        return getPayWay() == 3;
    }

    public int getPayWay() {
        return StringUtil.StringToInt(str("PayWay"));
    }

    public int getPayState() {
        return StringUtil.StringToInt(str("PayState"));
    }

    public String getPayWayStr() {
        switch (getPayWay()) {
            case 1:
                return "微信支付";
            case 2:
                return "支付宝支付";
            case 3:
                return "转账汇款";
            case 4:
                return "账期支付";
            default:
                return "";
        }
    }

    /**
     * The label is chosen from ShopOrderState, not from PayState; a state outside 1 to 7 gives "".
     */
    public String getPayStateStr() {
        switch (getShopOrderState()) {
            case STATE_WAIT_FOR_PAY:
                return "待支付";
            case STATE_WAIT_FOR_CONFIRM:
                return "待接单";
            case STATE_WAIT_FOR_SEND:
                return "待发货";
            case STATE_SENT:
                return "已发货";
            case STATE_ALL_RETURN:
                return "全部退货";
            case STATE_PART_RETURN:
                return "部分退货";
            case STATE_CLOSED:
                return "已关闭";
            default:
                return "";
        }
    }

    /** Milliseconds left to pay (RestTime). */
    public long getRestTime() {
        // An empty or unreadable value, or a fractional one such as "1.5", gives 0.
        try {
            return Long.parseLong(str("RestTime"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isMultiWarehouse() {
        // Accepts "1", or "true" in any letter case; a JSON boolean true also passes, because its
        // text form is "true".
        String v = str("IsMultiWarehouse");
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    public JSONArray getProductList() {
        // When the list is missing, an empty array is stored in the order before it is returned,
        // so items a caller appends become part of the order.
        JSONArray list = optJSONArray("ProductList");
        if (list == null) {
            list = new JSONArray();
            set("ProductList", list);
        }
        return list;
    }

    /**
     * A null list is stored as "". The next getProductList call then finds no array there and
     * replaces it with a new empty one.
     */
    public void setProductList(JSONArray productList) {
        set("ProductList", productList);
    }

    public String getSaleId() {
        return str("SaleId");
    }

    public void setSaleId(String saleId) {
        set("SaleId", saleId);
    }

    public String getSaleNo() {
        return str("SaleNo");
    }

    public Date getSaleDate() {
        return DateUtil.parseTimeStrToDate(str("SaleDate"));
    }

    public String getClientName() {
        return str("ClientName");
    }

    public String getRemark() {
        return str("Remark");
    }

    public void setRemark(String remark) {
        set("Remark", remark);
    }

    public String getOtherFee() {
        return str("OtherFee");
    }

    public String getFaReceAmt() {
        return str("FAReceAmt");
    }

    public String getSaleAmt() {
        return str("SaleAmt");
    }

    public String getWarehouseId() {
        return str("WarehouseId");
    }

    public void setWarehouseId(String warehouseId) {
        set("WarehouseId", warehouseId);
    }

    public String getWarehouseName() {
        return str("WarehouseName");
    }

    public void setWarehouseName(String warehouseName) {
        set("WarehouseName", warehouseName);
    }

    /** The warehouse the order was placed on (before any change on this screen). */
    public String getOrigWarehouseId() {
        // Falls back to the current WarehouseId when OrigWarehouseId is missing or empty, so both
        // ids are equal until OrigWarehouseId is filled.
        String v = str("OrigWarehouseId");
        return StringUtil.isStringEmpty(v) ? getWarehouseId() : v;
    }

    public String getSaleUserId() {
        return str("SaleUserId");
    }

    public void setSaleUserId(String saleUserId) {
        set("SaleUserId", saleUserId);
    }

    public String getSaleUserName() {
        return str("SaleUserName");
    }

    public void setSaleUserName(String saleUserName) {
        set("SaleUserName", saleUserName);
    }

    public String getDeliveryPeople() {
        return str("DeliveryPeople");
    }

    public void setDeliveryPeople(String deliveryPeople) {
        set("DeliveryPeople", deliveryPeople);
    }

    public String getDeliveryPhone() {
        return str("DeliveryPhone");
    }

    public void setDeliveryPhone(String deliveryPhone) {
        set("DeliveryPhone", deliveryPhone);
    }

    public String getDeliveryAddress() {
        return str("DeliveryAddress");
    }

    public void setDeliveryAddress(String deliveryAddress) {
        set("DeliveryAddress", deliveryAddress);
    }

    public Date getDeliveryDate() {
        return DateUtil.parseDateStrToDate(str("DeliveryDate"));
    }

    public void setDeliveryDate(Date deliveryDate) {
        set("DeliveryDate", DateUtil.format(deliveryDate));
    }

    public String getLogisticCompany() {
        return str("LogisticCompany");
    }

    public void setLogisticCompany(String logisticCompany) {
        set("LogisticCompany", logisticCompany);
    }

    public String getLogisticNo() {
        return str("LogisticNo");
    }

    public void setLogisticNo(String logisticNo) {
        set("LogisticNo", logisticNo);
    }

    public String getLogisticFee() {
        return str("LogisticFee");
    }

    public void setLogisticFee(String logisticFee) {
        set("LogisticFee", logisticFee);
    }

    public String getLogisticAccountName() {
        return str("LogisticAccountName");
    }

    public void setLogisticAccountName(String logisticAccountName) {
        set("LogisticAccountName", logisticAccountName);
    }

    public void setLogisticAcountId(String logisticAccountId) {
        set("LogisticAccountId", logisticAccountId);
    }

    public String getPaySerialNumber() {
        return str("PaySerialNumber");
    }

    /**
     * canPrint requires this id to be non-empty.
     */
    public String getRelativeSaleId() {
        return str("RelativeSaleId");
    }

    public String getIOId() {
        return str("IOId");
    }

    public String getRemitBankAccount() {
        return str("RemitBankAccount");
    }

    public String getRemitBankName() {
        return str("RemitBankName");
    }

    public String getRemitDate() {
        return str("RemitDate");
    }

    public String getRemitCert() {
        return str("RemitCert");
    }

    public String getRemitRemark() {
        return str("RemitRemark");
    }

    public String getRemitBankAccountName() {
        return str("RemitBankAccountName");
    }
}
