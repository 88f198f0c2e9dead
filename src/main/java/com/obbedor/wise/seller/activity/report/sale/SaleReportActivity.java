package com.obbedor.wise.seller.activity.report.sale;

import android.os.Bundle;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * Sale overview (销售概况) from the "StartDate" extra on, opened from the home menu, a pushed
 * message and the online-order home. It shows the day it was opened for.
 */
public class SaleReportActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_report);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_sale_report));
        String startDate = getIntent().getStringExtra("StartDate");
        ((TextView) findViewById(R.id.shell_report_period)).setText(startDate == null ? "" : startDate);
    }
}
