/*
 * Holds the string keys for three settings: loading pictures only on Wi-Fi, hiding list product
 * pictures, and the app-recommendation red dot flag.
 */
package com.obbedor.wise.seller.constant;

public class SettingConstant {
    public static final String IS_JUST_LOAD_PICTURE_IN_WIFI = "IsJustWifiLoadPicture";
    public static final String IS_HIDE_LIST_PRODUCT_PICTURE = "IsHideListProductPicture";
    public static final String IS_SHOWED_RED_DOT_APP_RECOMMEND = "IsShowedRedDotAppRecommend"; //是否展示了应用推荐红点
}
