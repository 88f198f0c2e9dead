package com.obbedor.wise.seller.activity.report.busistate;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.business.ReportBusiness;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business state of a branch for a period, opened from the home menu and from a pushed
 * "yesterday's business" message with the extras StartDate, EndDate, BranchName, BranchId,
 * SOBId, ReportType and ContactLogo. It shows the branch and period it was opened for (today when
 * none is given: the home menu) and the server's figures for them: sales, gross profit, purchases,
 * income and expense (ReportBusiness.queryBusiState).
 */
public class BusiStatePagerReportActivity extends BaseActivity {

    private LinearLayout figures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_report);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_busi_state));
        figures = (LinearLayout) findViewById(R.id.shell_report_figures);
        String branchName = getIntent().getStringExtra("BranchName");
        String startDate = getIntent().getStringExtra("StartDate");
        String endDate = getIntent().getStringExtra("EndDate");
        if (startDate == null) {
            startDate = DateUtil.format(new Date());
        }
        if (endDate == null) {
            endDate = startDate;
        }
        ((TextView) findViewById(R.id.shell_report_period)).setText(
                (branchName == null ? "" : branchName + "  ") + startDate + " ~ " + endDate);
        String branchId = getIntent().getStringExtra("BranchId");
        try {
            new ReportBusiness(this).queryBusiState(branchId == null ? "" : branchId, startDate, endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType msgType) {
        if (data instanceof BusinessData
                && ReportBusiness.ACT_QueryBusiState.equals(((BusinessData) data).getActionName())) {
            JSONObject answer = ((BusinessData) data).getData();
            if (!answer.optBoolean(BusinessData.RP_IsSuccess)) {
                alert(answer.optString(BusinessData.RP_Message));
                return;
            }
            JSONObject d = answer.optJSONObject(BusinessData.PARAM_DATA);
            figures.removeAllViews();
            SaleReportActivity.addFigure(figures, "销售额", d.optString("SaleAmt"));
            SaleReportActivity.addFigure(figures, "毛利", d.optString("GrossProfit"));
            SaleReportActivity.addFigure(figures, "进货额", d.optString("BuyAmt"));
            SaleReportActivity.addFigure(figures, "收入", d.optString("IncomeAmt"));
            SaleReportActivity.addFigure(figures, "支出", d.optString("ExpenseAmt"));
            return;
        }
        super.handle(data, msgType);
    }
}
