/*
 * Shows the deposit record of one sale order from an OrderFlowInfo that the caller serializes into
 * the "Data" intent extra. onCreate reads that extra and calls bindSummary, which sets the title
 * and total deposit and then fills the close-state block and the per-bill deduction rows.
 * OrderFlowInfo and its nested BillInfoForOrderFlowInfo are Serializable holders whose fields are
 * set only through their constructors, one of which builds a bill row from a JSON object.
 */
package com.obbedor.wise.seller.salemodule.saleorder;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.bill.R;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderDetailDepositActivity extends BaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_order_detail_deposit);

        // bindSummary and the methods it calls dereference this field with no null check, so the
        // starting intent must carry an OrderFlowInfo under "Data".
        orderFlowInfo = (OrderFlowInfo)this.getIntent().getSerializableExtra("Data");

        bindSummary();
    }

    private OrderFlowInfo orderFlowInfo;

    private void bindSummary() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("订金记录");
        TextView totalDeposit = (TextView)findViewById(R.id.tv_total_deposit);
        // The double is turned into text by string concatenation (for example 120.5 becomes
        // "120.5") and then formatted with MoneyDecimalDigits taken from BaseActivity.
        totalDeposit.setText(StringUtil.parseMoneyView(orderFlowInfo.getTotalDeposit()+"",MoneyDecimalDigits));

        bindOrderCloseState();
        bindDepositFlows();

    }

    /**
     * Adds one inflated row to ll_deposit_flow for each bill whose deduction is not zero, and
     * hides the container when there are no bills or no nonzero deductions.
     */
    private void bindDepositFlows() {
        if(orderFlowInfo.getBillInfoForOrderFlowInfoList()!=null&&orderFlowInfo.getBillInfoForOrderFlowInfoList().size()>0) {
            LinearLayout llDepositFlow = (LinearLayout) findViewById(R.id.ll_deposit_flow);
            // Counts bills skipped for a zero deduction; the section is hidden when this equals
            // the list size.
            int count = 0;

            for(OrderFlowInfo.BillInfoForOrderFlowInfo BillInfo:orderFlowInfo.getBillInfoForOrderFlowInfoList()){
                // Exact comparison with 0.0: with deductions 0, 50 and 0, one row is added, count
                // ends at 2, not 3, so the section stays visible.
                if(BillInfo.getDeductDeposit() != 0.0) {
                    View view = getLayoutInflater().inflate(R.layout.sale_order_detail_deposit_bill_info_item, null);

                    TextView billNo = (TextView)view.findViewById(R.id.tv_billNo);
                    billNo.setText("销售单：" + BillInfo.getSalNo());

                    TextView deductDeposit = (TextView)view.findViewById(R.id.tv_deductDeposit);
                    deductDeposit.setText("扣除订金：" + StringUtil.parseMoneyView(BillInfo.getDeductDeposit()+"",MoneyDecimalDigits));

                    TextView deductDate = (TextView)view.findViewById(R.id.tv_deductDate);
                    deductDate.setText(DateUtil.formatDateTime(BillInfo.getBusinessDate()));

                    llDepositFlow.addView(view);
                }else{
                    count ++;
                }
            }

            if(count == orderFlowInfo.getBillInfoForOrderFlowInfoList().size()){
                findViewById(R.id.ll_deposit_flow).setVisibility(View.GONE);
            }

        }else{
            findViewById(R.id.ll_deposit_flow).setVisibility(View.GONE);
        }
    }

    /**
     * Chooses among three layouts by orderState: 1 fills the close row with the rest deposit and
     * close date, 2 shows the fixed not-credited text and relabels the row, and any other value
     * hides the close row and shows the rest-deposit row.
     */
    private void bindOrderCloseState() {
        if(orderFlowInfo.getOrderState() == 1){
            TextView tv = (TextView)findViewById(R.id.tv_orderClose_RestDeposit);
            tv.setText("剩余订金："+StringUtil.parseMoneyView(orderFlowInfo.getRestDeposit()+"",MoneyDecimalDigits));
            TextView tvOrderCloseDate = (TextView)findViewById(R.id.tv_orderCloseDate);
            tvOrderCloseDate.setText(DateUtil.formatDateTime(orderFlowInfo.getCloseDate()));
        }else if(orderFlowInfo.getOrderState() == 2){
            TextView tv = (TextView)findViewById(R.id.tv_orderClose_RestDeposit);
            tv.setText("订金未计入账户");

            TextView tv_label_orderState = (TextView)findViewById(R.id.tv_label_orderState);
            tv_label_orderState.setText("未审核订单关闭");

            TextView tvOrderCloseDate = (TextView)findViewById(R.id.tv_orderCloseDate);
            tvOrderCloseDate.setText(DateUtil.formatDateTime(orderFlowInfo.getCloseDate()));

        }else{
            findViewById(R.id.rl_orderClose).setVisibility(View.GONE);
            findViewById(R.id.rl_OrderRest).setVisibility(View.VISIBLE);
            TextView tv = (TextView)findViewById(R.id.tv_restDeposit);
            tv.setText(StringUtil.parseMoneyView(orderFlowInfo.getRestDeposit()+"",MoneyDecimalDigits));
        }


    }

    /**
     * Must stay Serializable, together with its bill entries and the list instance passed in,
     * because it travels through an Intent extra.
     */
    public static class OrderFlowInfo implements Serializable{
        ///总订金
        private double totalDeposit;

        ///订单状态：1：已关闭，2:未审核关闭，其他：未关闭

        private int orderState;

        ///剩余订金

        private String restDeposit;

        ///关闭日期

        private Date closeDate;

        /// 销售单
        private List<BillInfoForOrderFlowInfo> billInfoList;

        /**
         * Stores the given list itself, so changes to it made by the caller later are seen here.
         */
        public OrderFlowInfo(double totalDeposit, int orderState, String restDeposit, Date closeDate, List<BillInfoForOrderFlowInfo> billInfoList) {
            this.totalDeposit = totalDeposit;
            this.orderState = orderState;
            this.restDeposit = restDeposit;
            this.closeDate = closeDate;
            this.billInfoList = billInfoList;
        }

        public double getTotalDeposit() {
            return totalDeposit;
        }

        public int getOrderState() {
            return orderState;
        }

        public String getRestDeposit() {
            return restDeposit;
        }

        public Date getCloseDate() {
            return closeDate;
        }

        public List<BillInfoForOrderFlowInfo> getBillInfoForOrderFlowInfoList() {
            return billInfoList;
        }

        public static class BillInfoForOrderFlowInfo implements Serializable{
            /// 销售单号
            private String salNo;
            /// 扣除订金
            private double deductDeposit;
            /// 变动日期
            private Date businessDate;

            public BillInfoForOrderFlowInfo(String salNo, double deductDeposit, Date businessDate) {
                this.salNo = salNo;
                this.deductDeposit = deductDeposit;
                this.businessDate = businessDate;
            }

            /**
             * If a required key is missing, getString throws and the fields not yet set keep their
             * defaults. For example, without "SaleNo" the deduction stays 0.0, so bindDepositFlows
             * skips the entry.
             */
            public BillInfoForOrderFlowInfo(JSONObject o) {
                try {
                    this.salNo = o.getString("SaleNo");
                    // BusiUtil.getValue is given 0.0 as its default for "DeductDeposit".
                    this.deductDeposit = BusiUtil.getValue(o,"DeductDeposit",0.0);
                    this.businessDate = DateUtil.parseTimeStrToDate(o.getString("SaleDateSdf"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public String getSalNo() {
                return salNo;
            }

            public double getDeductDeposit() {
                return deductDeposit;
            }

            public Date getBusinessDate() {
                return businessDate;
            }
        }
    }
}
