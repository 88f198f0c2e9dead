package com.obbedor.wise.seller.activity.goods.select.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A picked line of the product selection: a single product (ProductBean) or a package
 * (ProductPackageBean), with what the user entered (BusiBean) and, when the line comes from a
 * saved bill, that bill's line (BillBean).
 */
public abstract class BaseProductBean {

    @SerializedName("BusiBean")
    private ProductBusiBean busiBean;

    @SerializedName("BillBean")
    private ProductBillBean billBean;

    /** True for a single product, false for a package. */
    public abstract boolean isNormalProduct();

    public ProductBusiBean getBusiBean() {
        return busiBean;
    }

    public void setBusiBean(ProductBusiBean busiBean) {
        this.busiBean = busiBean;
    }

    public ProductBillBean getBillBean() {
        return billBean;
    }

    public void setBillBean(ProductBillBean billBean) {
        this.billBean = billBean;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
