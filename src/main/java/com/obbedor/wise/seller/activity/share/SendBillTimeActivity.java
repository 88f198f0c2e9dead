/*
 * Lets the user pick the date range of a bill, then opens SendBillActivity with it. The launching
 * intent supplies StartDate, EndDate, ClientName, ClientId, ClientCode and isoverduepay.
 * billRangeType records whether the whole range from the intent or a custom period from the two
 * date views is used. onClick switches between the two modes, and in period mode it checks the
 * dates with isPeriodValid before createWebBill forwards everything.
 */
package com.obbedor.wise.seller.activity.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.Date;

public class SendBillTimeActivity extends BaseActivity implements View.OnClickListener{

    private TitleBarView titleBar = null;
    private ImageView selectAllTimeIcon = null;
    private ImageView selectPeriodIcon = null;
    private LinearLayout periodTimeLayout = null;
    private DropDownView startDateView = null;
    private DropDownView endDateView = null;
    private Button createBillButton = null;

    /**
     * 1 means the whole range from the intent's dates and 2 means the custom period from the date
     * views; it starts at 1.
     */
    private int billRangeType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_bill_time);

        initViews();
        initData();
    }

    private void initViews(){
        titleBar = (TitleBarView)findViewById(R.id.titleBar);
        selectAllTimeIcon = (ImageView)findViewById(R.id.select_all_time);
        selectPeriodIcon = (ImageView)findViewById(R.id.select_period_time);
        periodTimeLayout = (LinearLayout)findViewById(R.id.period_time_ll);
        startDateView = (DropDownView)findViewById(R.id.start_date);
        endDateView = (DropDownView)findViewById(R.id.end_date);
        createBillButton = (Button)findViewById(R.id.create_web_bill_btn);

        selectPeriodIcon.setOnClickListener(this);
        selectAllTimeIcon.setOnClickListener(this);
        createBillButton.setOnClickListener(this);
    }

    private void initData(){
        titleBar.setTitle("发送账单");
        String billMinDate = StringUtil.formatDateTimeStr(getIntent().getStringExtra("StartDate"));
        // String compareTo below 1 means billMinDate sorts at or before last month. In that case
        // the start view shows last month, otherwise it shows the later minimum. The comparison is
        // by text, so it orders dates only when both strings share the same zero-padded layout.
        if(billMinDate.compareTo(DateUtil.getLastMonth()) < 1)
            startDateView.setText(DateUtil.getLastMonth());
        else
            startDateView.setText(billMinDate);

        // Both views get the same minimum, the formatted StartDate extra.
        startDateView.setMinDate(billMinDate);
        endDateView.setMinDate(billMinDate);
        // The end date defaults to today.
        endDateView.setText(StringUtil.toDateStr(new Date()));
    }

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.select_all_time:
                billRangeType = 1;
                // Swapping the on and off icons and hiding or showing the period layout keep the
                // UI in step with billRangeType.
                selectAllTimeIcon.setImageDrawable(getResources().getDrawable(R.drawable.on));
                selectPeriodIcon.setImageDrawable(getResources().getDrawable(R.drawable.off));
                periodTimeLayout.setVisibility(View.GONE);
                break;
            case R.id.select_period_time:
                billRangeType = 2;
                selectAllTimeIcon.setImageDrawable(getResources().getDrawable(R.drawable.off));
                selectPeriodIcon.setImageDrawable(getResources().getDrawable(R.drawable.on));
                periodTimeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.create_web_bill_btn:
                // All-time mode skips validation because it uses the intent's dates as given.
                boolean isChecked = true;
                if(billRangeType == 2)
                    isChecked = isPeriodValid();
                if(isChecked)
                    createWebBill();
                break;
        }
    }

    /**
     * Runs four checks in order: empty start, empty end, start after end, and start before the
     * minimum. The first failure shows an alert and returns false.
     */
    private boolean isPeriodValid(){
        String startDate = startDateView.getText();
        String endDate = endDateView.getText();
        String billMinDate = StringUtil.formatDateTimeStr(getIntent().getStringExtra("StartDate"));
        StringUtil.formatDateTimeStr(getIntent().getStringExtra("EndDate"));

        if(StringUtil.isStringEmpty(startDate)){
            alert("请选择开始时间");
            return false;
        }

        if(StringUtil.isStringEmpty(endDate)){
            alert("请选择结束时间");
            return false;
        }

        if(StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate)){
            // A result of 1 or more means the start sorts after the end; equal dates pass.
            if(startDate.compareTo(endDate) >= 1){
                alert("开始时间不能大于结束时间");
                return false;
            }
        }

        // Rejects a start that sorts before the first debt date, and the message includes that
        // minimum.
        if(billMinDate.compareTo(startDate) >= 1){
            alert("开始时间不能低于第一次欠款时间" + billMinDate);
            return false;
        }
        return true;
    }

    public void createWebBill(){
        String clientName = getIntent().getStringExtra("ClientName");
        String clientId = getIntent().getStringExtra("ClientId");
        String startDate = "";
        String endDate = "";
        // If billRangeType is neither 1 nor 2, both dates stay empty strings.
        if(billRangeType == 1){
            startDate = getIntent().getStringExtra("StartDate");
            endDate = getIntent().getStringExtra("EndDate");
        }else if(billRangeType == 2){
            startDate = startDateView.getText();
            endDate = endDateView.getText();
        }

        // Both branches pass through formatDateTimeStr, so dates from the intent and from the
        // views reach SendBillActivity in the same form.
        startDate = StringUtil.formatDateTimeStr(startDate);
        endDate = StringUtil.formatDateTimeStr(endDate);

        Intent intent = new Intent(this, SendBillActivity.class);
        intent.putExtra("StartDate",startDate);
        intent.putExtra("EndDate",endDate);
        intent.putExtra("ClientName",clientName);
        intent.putExtra("ClientId",clientId);

        // RadType carries the range mode, and classType names this screen as the sender.
        intent.putExtra("RadType", billRangeType);
        intent.putExtra("ClientCode",getIntent().getStringExtra("ClientCode"));
        intent.putExtra("classType",SendBillTimeActivity.class.getName());
        intent.putExtra("isoverduepay",getIntent().getBooleanExtra("isoverduepay", false));
        startActivity(intent);
    }

}
