/*
 * Shows a sale or purchase overview for one period, with figures that come from the server.
 * onCreate reads the report type and the period from the intent extras. It shows the title and the
 * period, then asks ReportBusiness for the report. The answer reaches handle, which refills the
 * figures layout with one text line per figure. The type read in onCreate is read again in handle
 * to choose the labels and whether gross profit appears, so handle depends on onCreate having run
 * first.
 */
package com.obbedor.wise.seller.activity.report.sale;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.ReportBusiness;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale overview (销售概况) of a period, opened from the home menu (销售报表; 进货报表 opens it with
 * Type 402 for the purchases), from the home's sales trend (StartTimeInMilli..EndTimeInMilli), and
 * from a pushed message (the day StartDate). With no period it shows today. The figures are the
 * server's (ReportBusiness.querySaleReport).
 */
public class SaleReportActivity extends BaseActivity {

    /** Type of the purchase report (the MenuType of the home's 进货报表 menu). */
    public static final int TYPE_BUY = 402;

    /**
     * Comes from the "Type" extra and is 0 when that extra is absent, which gives the sale report;
     * only TYPE_BUY switches the labels to purchases and drops gross profit.
     */
    private int type;
    /**
     * Holds the figure lines; handle empties it before adding, so a repeated answer replaces the
     * lines instead of doubling them.
     */
    private LinearLayout figures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_report);
        type = getIntent().getIntExtra("Type", 0);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(type == TYPE_BUY ? "进货报表" : getString(R.string.shell_title_sale_report));
        figures = (LinearLayout) findViewById(R.id.shell_report_figures);
        String startDate = getIntent().getStringExtra("StartDate");
        // The end starts equal to the start, so a pushed single day is shown and queried as that
        // one day.
        String endDate = startDate;
        // Three cases decide the period: millisecond extras, then a StartDate string, then today.
        if (getIntent().hasExtra("StartTimeInMilli")) {
            startDate = DateUtil.parseLongToDateStr(getIntent().getLongExtra("StartTimeInMilli", 0));
            // The start's default of 0 is never used, because hasExtra has already confirmed it; a
            // missing end becomes the current time.
            endDate = DateUtil.parseLongToDateStr(getIntent().getLongExtra("EndTimeInMilli", System.currentTimeMillis()));
        } else if (startDate == null) {
            // With neither form of period, both ends are today's date as formatted by
            // DateUtil.format.
            startDate = endDate = DateUtil.format(new Date());
        }
        ((TextView) findViewById(R.id.shell_report_period)).setText(
                startDate.equals(endDate) ? startDate : startDate + " ~ " + endDate);
        try {
            // The result arrives later in handle under ACT_QuerySaleReport; if building the
            // request throws, the stack trace is printed and the figures stay empty.
            new ReportBusiness(this).querySaleReport(type, startDate, endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType msgType) {
        // Only the answer to the sale report query is handled here; any other data falls through
        // to BaseActivity's handle.
        if (data instanceof BusinessData
                && ReportBusiness.ACT_QuerySaleReport.equals(((BusinessData) data).getActionName())) {
            JSONObject answer = ((BusinessData) data).getData();
            // On failure the server's message is alerted and the figures already shown are left
            // untouched.
            if (!answer.optBoolean(BusinessData.RP_IsSuccess)) {
                alert(answer.optString(BusinessData.RP_Message));
                return;
            }
            JSONObject d = answer.optJSONObject(BusinessData.PARAM_DATA);
            // This prefix names the bills in three labels, e.g. the purchase report shows 进货额,
            // 进货单数 and 净进货额.
            String bills = type == TYPE_BUY ? "进货" : "销售";
            figures.removeAllViews();
            addFigure(figures, bills + "额", d.optString("Amt"));
            addFigure(figures, bills + "单数", d.optString("BillCount"));
            addFigure(figures, "退货额", d.optString("ReturnAmt"));
            addFigure(figures, "退货单数", d.optString("ReturnCount"));
            addFigure(figures, "净" + bills + "额", d.optString("NetAmt"));
            // Gross profit is added only for the sale report, so the purchase report has one line
            // fewer.
            if (type != TYPE_BUY) {
                addFigure(figures, "毛利", d.optString("GrossProfit"));
            }
            return;
        }
        super.handle(data, msgType);
    }

    /** Adds one line "label  value" to a report's figures. */
    public static void addFigure(LinearLayout figures, String label, String value) {
        TextView line = new TextView(figures.getContext());
        line.setPadding(0, 8, 0, 8);
        line.setText(label + "  " + value);
        figures.addView(line);
    }
}
