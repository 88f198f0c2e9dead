package com.obbedor.wise.seller.activity.main.newfunction;

/**
 * Implemented by the home screens: the prompts that follow the new-function guide
 * (NewFunctionUtil) and the offline-sync choice (SynchronyUtil, SyncSelectCountDialog).
 */
public interface INewFunction {

    /** Called on the first login of a user. */
    void firstLogin();

    /** Asks whether to open the online store. */
    void setOnlineStoreDialog();

    /** Shows the mobile-pay expiry tip that fits the current pay state. */
    void showMobilePay();

    /** Shows the new-function guide once per user. */
    void showNotification();
}
