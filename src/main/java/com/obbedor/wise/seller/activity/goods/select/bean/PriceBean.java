package com.obbedor.wise.seller.activity.goods.select.bean;

/**
 * Price kinds of a picked line (the PriceType field).
 */
public class PriceBean {

    public enum PriceType {
        /** 特价 */
        SPECIAL_PRICE(4);

        private final int value;

        PriceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
