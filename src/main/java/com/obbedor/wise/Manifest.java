package com.obbedor.wise;

public final class Manifest {
    /**
     * The name carries the application id of the order flavor as its prefix.
     */
    public static final class permission {
        /**Permission to receive Mi push messages*/
        public static final String MIPUSH_RECEIVE = "com.obbedor.wise.seller.order.permission.MIPUSH_RECEIVE";
    }
}
