/*
 * Reports which payment method was picked purely through the result code. No data intent is
 * returned, so the caller reads only resultCode.
 */
package com.obbedor.wise.seller.activity.pay;

import android.os.Bundle;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * Picks how an order is paid and returns it as the result code: 1 Alipay, 2 WeChat
 * (ProductOrderActivity.onPayTypeSelected). Back returns RESULT_CANCELED (0).
 */
public class PayTypeSelectActivity extends BaseActivity {

    /** Result codes. */
    public static final int PAY_TYPE_ALIPAY = 1;
    public static final int PAY_TYPE_WEIXIN = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_pay_type_select);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_pay_type));
        findViewById(R.id.shell_pay_type_alipay).setOnClickListener(v -> select(PAY_TYPE_ALIPAY));
        findViewById(R.id.shell_pay_type_weixin).setOnClickListener(v -> select(PAY_TYPE_WEIXIN));
    }

    private void select(int payType) {
        // The pay type itself is the result code, not RESULT_OK (-1). Alipay's 1 equals
        // RESULT_FIRST_USER, and both values stay clear of RESULT_CANCELED (0), which back
        // returns.
        setResult(payType);
        finish();
    }
}
