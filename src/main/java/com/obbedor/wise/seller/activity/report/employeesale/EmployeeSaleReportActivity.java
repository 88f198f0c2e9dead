package com.obbedor.wise.seller.activity.report.employeesale;

import com.obbedor.app.core.activity.BaseActivity;

/**
 * Sales by employee. The home screens only set the branch it last reported on.
 */
public class EmployeeSaleReportActivity extends BaseActivity {

    /** The branch of the logged-in user, set when a home screen opens. */
    public static String latestBranchId = "";
}
