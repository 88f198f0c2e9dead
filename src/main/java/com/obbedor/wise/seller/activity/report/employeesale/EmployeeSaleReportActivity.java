package com.obbedor.wise.seller.activity.report.employeesale;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.business.ReportBusiness;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sales by employee (员工业绩, the home menu's report) of the branch the home screens last set (a
 * head-branch user: of every branch, as the business-state report does), for the period StartDate..EndDate (today when none is given): each employee's sales, returns and
 * net sales, as the server works them out (ReportBusiness.queryEmployeeSale).
 */
public class EmployeeSaleReportActivity extends BaseActivity {

    /** The branch of the logged-in user, set when a home screen opens. */
    public static String latestBranchId = "";

    private LinearLayout figures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_report);
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle("员工业绩");
        figures = (LinearLayout) findViewById(R.id.shell_report_figures);
        String startDate = getIntent().getStringExtra("StartDate");
        if (startDate == null) {
            startDate = DateUtil.format(new Date());
        }
        String endDate = getIntent().getStringExtra("EndDate");
        if (endDate == null) {
            endDate = startDate;
        }
        ((TextView) findViewById(R.id.shell_report_period)).setText(startDate + " ~ " + endDate);
        try {
            new ReportBusiness(this).queryEmployeeSale(
                    UserLoginInfo.getInstances().getIsSysBranch() ? "" : latestBranchId, startDate, endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType msgType) {
        if (data instanceof BusinessData
                && ReportBusiness.ACT_QueryEmployeeSale.equals(((BusinessData) data).getActionName())) {
            JSONObject answer = ((BusinessData) data).getData();
            if (!answer.optBoolean(BusinessData.RP_IsSuccess)) {
                alert(answer.optString(BusinessData.RP_Message));
                return;
            }
            JSONArray rows = answer.optJSONArray(BusinessData.PARAM_DATA);
            figures.removeAllViews();
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                SaleReportActivity.addFigure(figures, r.optString("SaleUserName"), "销售 " + r.optString("SaleAmt")
                        + "（" + r.optString("SaleCount") + "单）  退货 " + r.optString("ReturnAmt")
                        + "  净销售 " + r.optString("NetAmt"));
            }
            return;
        }
        super.handle(data, msgType);
    }
}
