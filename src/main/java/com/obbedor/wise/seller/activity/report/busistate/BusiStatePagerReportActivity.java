package com.obbedor.wise.seller.activity.report.busistate;

import android.os.Bundle;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * Business state of a branch for a period, opened from the home menu and from a pushed
 * "yesterday's business" message with the extras StartDate, EndDate, BranchName, BranchId,
 * SOBId, ReportType and ContactLogo. It shows the branch and period it was opened for.
 */
public class BusiStatePagerReportActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_report);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_busi_state));
        String branchName = getIntent().getStringExtra("BranchName");
        String startDate = getIntent().getStringExtra("StartDate");
        String endDate = getIntent().getStringExtra("EndDate");
        ((TextView) findViewById(R.id.shell_report_period)).setText(
                (branchName == null ? "" : branchName + "  ")
                        + (startDate == null ? "" : startDate)
                        + (endDate == null ? "" : " ~ " + endDate));
    }
}
