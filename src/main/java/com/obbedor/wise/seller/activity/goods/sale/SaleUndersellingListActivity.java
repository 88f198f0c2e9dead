package com.obbedor.wise.seller.activity.goods.sale;

/**
 * Target of the "sold below the lowest price" push (PushType 9) and home-menu entry. The code
 * has no query of its own for it: it is the sales list, where the detail marks each line sold
 * below its lowest price.
 */
public class SaleUndersellingListActivity extends SaleListActivity {
}
