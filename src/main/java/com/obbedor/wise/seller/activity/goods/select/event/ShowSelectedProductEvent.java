package com.obbedor.wise.seller.activity.goods.select.event;

/**
 * Posted on the bus when products were picked: carries the picked products as a JSON array
 * (the ProductBean/ProductPackageBean form the select translate utils read).
 */
public class ShowSelectedProductEvent {

    private final String selectedProductJson;

    public ShowSelectedProductEvent(String selectedProductJson) {
        this.selectedProductJson = selectedProductJson;
    }

    public String getSelectedProductJson() {
        return selectedProductJson;
    }
}
