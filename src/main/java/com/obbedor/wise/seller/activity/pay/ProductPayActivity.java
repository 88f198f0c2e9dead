package com.obbedor.wise.seller.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * Buying the program: shows until when it is paid (BaseActivity.payEndDate) and, with the
 * "IsFreeUpdate" extra, that the update is free; the buy button goes on to ProductSelectActivity
 * (users and years), which places the order that ProductOrderActivity pays.
 */
public class ProductPayActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_product_pay);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_pay));
        TextView stateText = (TextView) findViewById(R.id.shell_pay_state);
        if (getIntent().getBooleanExtra("IsFreeUpdate", false)) {
            stateText.setText(R.string.shell_pay_free_update);
        } else if (StringUtil.isStringNotEmpty(payEndDate)) {
            stateText.setText(getString(R.string.shell_pay_end_date, payEndDate));
        }
        findViewById(R.id.shell_pay_buy).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(ProductPayActivity.this, ProductSelectActivity.class);
            startActivity(intent);
        });
    }
}
