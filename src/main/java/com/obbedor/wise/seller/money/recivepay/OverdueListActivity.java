/*
 * Lists one customer's overdue receivable records, page by page, on top of BaseListActivity.
 * onCreate reads the contact and period extras, adds the add-receipt and share buttons that the
 * permissions allow, sets the period label and calls query. query sends queryReceivePayAdd for
 * curPageIndex, choosing the request form by whether an account period date was passed. handle can
 * append a made-up offset-arrears row, replaces PARAM_DATA with the bare list and hands it to
 * addData. Tapping a row opens the detail screen for its business type, and a timeout reply offers
 * a retry that refreshes the list.
 */
package com.obbedor.wise.seller.money.recivepay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.activity.share.SendBillTimeActivity;
import com.obbedor.wise.seller.adapter.OverdueAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SalesProfitBusiness;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OverdueListActivity extends BaseListActivity
{

    private TitleBarView titleBar;
    /**
     * The "total" object of the latest successful reply, read before PARAM_DATA is overwritten
     * with the list.
     */
    private JSONObject totalInfo;
    private String totalArrears;
    private String contactId;
    private String contactCode;
    private String contactName;
    private String branchId;
    private String allAmt;
    private String accountPeriodDate;
    private SalesProfitBusiness salesProfitBusiness = new SalesProfitBusiness(this);

    @Override
    public int getLayout() {
        return R.layout.overdue_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initData();

        query();

    }

    /**
     * Comes from the "currentarrears" extra, not from the reply. handle writes it into tv_total
     * after each successful page.
     */
    private String currentArrears="";

    private void initData() {
        contactId = getIntent().getStringExtra("ContactId");
        contactCode = getIntent().getStringExtra("ContactCode");
        contactName = getIntent().getStringExtra("ContactName");
        branchId = getIntent().getStringExtra("BranchId");

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        allAmt = getIntent().getStringExtra("AllAmt");

        titleBar.setTitle("逾期欠款");

        currentArrears = getIntent().getStringExtra("currentarrears");

        //新增收款
        if (BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC))
        {
            // The add button appears only with the receive permission on receiveMenuId, and the
            // share button below needs the send-bill permission, so either, both or neither may
            // show.
            titleBar.setBtnRightFirst(R.drawable.title_add_btn,
                    v -> openAddReceivePay(v), "新增收款");
        }

        //分享
        if(BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_SEND_BILL)){
            titleBar.setBtnRightSecond(R.drawable.title_share_btn,
                    v -> shareBill(v), "分享");
        }

        accountPeriodDate = getIntent().getStringExtra("AccountPeriodDate");

        // With a period date D and an "OverdueDay" of 30 the label reads "D之前，已逾期30天". The day
        // count falls back to 1 when the extra is absent, and without a date the label is "全部".
        if (StringUtil.isStringNotEmpty(accountPeriodDate))
        {
            int overdueDay = getIntent().getIntExtra("OverdueDay", 1);

            ((TextView)findViewById(R.id.tv_overdue)).setText(accountPeriodDate + "之前，已逾期" + overdueDay + "天");
        }else{
            ((TextView)findViewById(R.id.tv_overdue)).setText("全部");
        }

    }

    private void openAddReceivePay(View v){
        Intent intent = new Intent(WiseActions.ReceivePayAdd_Action);
        intent.putExtra("is_pay",false);
        intent.putExtra("ContactId",contactId);
        intent.putExtra("TotalAmt",allAmt);
        intent.putExtra("ContactName",contactName);
        intent.putExtra("BranchId",branchId);
        intent.putExtra("AccountDate",accountPeriodDate);
        // Opens the receipt entry form for this customer as a receipt (is_pay false), passing the
        // outstanding total and period date. It forwards this screen's own "IsNotShare" extra,
        // default false, and marks the caller as this screen.
        intent.putExtra("IsNotShare", getIntent().getBooleanExtra("IsNotShare", false));
        intent.putExtra("IsFromOverdueActivity",true);
        startActivityForResult(intent, 1);
    }

    private void shareBill(View v){
        // When LoginActivity.login_flag is set, a toast says the current account is a demo account
        // and cannot share bills, and no share screen opens.
        if(LoginActivity.login_flag){
            AndroidUtil.showToastMessage(OverdueListActivity.this, "当前为演示帐号，不能分享账单", Toast.LENGTH_LONG);
        }else{
            Intent intent = new Intent(baseAct, SendBillActivity.class);

            intent.putExtra("StartDate",getIntent().getStringExtra("StartDate"));
            intent.putExtra("EndDate",accountPeriodDate);
            intent.putExtra("ClientName",contactName);
            intent.putExtra("ClientId",contactId);
            intent.putExtra("ClientCode",contactCode);
            intent.putExtra("isoverduepay",true); //是否逾期欠款账单
            // The share screen gets the account period date as EndDate, an overdue flag and the
            // same OverdueDay fallback of 1 used for the label. classType names
            // SendBillTimeActivity.
            intent.putExtra("OverdueDay", getIntent().getIntExtra("OverdueDay", 1)); //逾期天数
            intent.putExtra("RadType", 1);
            intent.putExtra("classType",SendBillTimeActivity.class.getName());
            startActivity(intent);
        }
    }

    @Override
    public void query() {
        try {

            String recordId = "";
            // "RelatedId" is optional; without it an empty record id is sent, and handle then
            // never adds the offset row.
            if(getIntent().hasExtra("RelatedId")){
                recordId = getIntent().getStringExtra("RelatedId");
            }
            // Without a period date the shorter form is sent. With one, "1" and accountPeriodDate
            // go in before recordId, so the two calls differ in length and argument order.
            if(StringUtil.isStringEmpty(accountPeriodDate))
                salesProfitBusiness.queryReceivePayAdd("1","", "", "1",contactId,
                        "","","","","",
                        "","","",curPageIndex,APPConstants.PageMiddleSize,recordId,"1");
            else
                salesProfitBusiness.queryReceivePayAdd("1","", "", "1",contactId,
                        "","","","","",
                        "","","",curPageIndex,APPConstants.PageMiddleSize,"1",
                        accountPeriodDate,recordId,"1");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The base-class query runs after the request has been issued, whether or not building it
        // threw.
        super.query();
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new OverdueAdapter(this, listData);
    }

    @Override
    public void initListItemKey() {
        listItemKey.add(OverdueAdapter.PARAM_Date);
        listItemKey.add(OverdueAdapter.PARAM_BusinessCode);
        listItemKey.add(OverdueAdapter.PARAM_CurrentaArrears);
        listItemKey.add(OverdueAdapter.PARAM_PayMent);
        listItemKey.add(OverdueAdapter.PARAM_FavAmt);
        listItemKey.add(OverdueAdapter.PARAM_ThisWoAmt);
        listItemKey.add(OverdueAdapter.PARAM_Receivables);
        listItemKey.add(OverdueAdapter.PARAM_BusinessType);
        listItemKey.add(OverdueAdapter.PARAM_BusinessId);
        listItemKey.add(OverdueAdapter.PARAM_WriteBack);
        listItemKey.add(OverdueAdapter.PARAM_BusinessUserId);
        listItemKey.add(OverdueAdapter.PARAM_BranchId);
        // "OffsetAmt" is listed with the adapter keys because the made-up offset row is recognised
        // only by this key, in onItemClick and in hasOffsetRow.
        listItemKey.add("OffsetAmt");
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        VdsAgent.onItemClick(this, adapterView, view, position, l);
        // Taps during a refresh are ignored, since listData may be replaced while the page
        // reloads.
        if (getIsRefreshing())
            return;

        // Positions past the data, such as extra rows the list view adds, are dropped before
        // listData is indexed.
        if (position >= listData.size())return;

        //点击 抵消欠款，返回
        if(listData.get(position).containsKey("OffsetAmt")){
            return;
        }

        if (listData.get(position).containsKey(BusinessData.PARAM_ShowHead))
        {
            return;
        }


        // Whether the user may view the bill depends on its id, the user who created it and the
        // branch. If not allowed, a toast shows and nothing opens.
        if (!BusiUtil.getLocalUserCanLookOtherBill(listData.get(position).get(OverdueAdapter.PARAM_BusinessId).toString(),
                listData.get(position).get(OverdueAdapter.PARAM_BusinessUserId).toString(),
                listData.get(position).get(OverdueAdapter.PARAM_BranchId).toString())){
            AndroidUtil.showToastMessage(baseContext, getString(R.string.no_perm_see_bill),Toast.LENGTH_LONG);
            return;
        }

        // The business type picks the detail action and extras. Any type without a case reaches
        // default and returns before an activity is started.
        int billType = StringUtil.StringToInt(listData.get(position).get(OverdueAdapter.PARAM_BusinessType).toString());

        Intent intent = new Intent();

        switch (billType)
        {
            case 5://单据类型 采购单
                String buyId = listData.get(position).get(OverdueAdapter.PARAM_BusinessId)
                        .toString();
                intent.setAction(WiseActions.BuyDetail_Action);
                intent.putExtra("BuyId", buyId);
                // String.valueOf turns a missing "WriteBack" into the text "null" instead of
                // throwing, unlike the toString calls in the sale cases.
                intent.putExtra("WriteBack",String.valueOf(listData.get(position).get("WriteBack")));
                intent.putExtra("IOState",
                        "");
                break;
            case 6://进货退货单
                String returnbuyId = listData.get(position).get(OverdueAdapter.PARAM_BusinessId)
                        .toString();
                intent.setAction(WiseActions.BuyReturnDetail_Action);
                intent.putExtra("ReturnId", returnbuyId);
                intent.putExtra("IOState",
                        "");
                break;
            case 2://销售单
                Object obj = listData.get(position).get(OverdueAdapter.PARAM_BusinessId);
                intent.setAction(WiseActions.SaleDetail_Action);
                intent.putExtra("SaleId", obj.toString());
                intent.putExtra("canNotDel",true);
                intent.putExtra("WriteBack", listData.get(position).get(OverdueAdapter.PARAM_WriteBack).toString());
                intent.putExtra("SaleNo",listData.get(position).get(OverdueAdapter.PARAM_BusinessCode).toString());
                break;
            case 3://销售退货单
                intent.setAction(WiseActions.SaleReturnDetail_Action);
                intent.putExtra("ReturnId",
                        String.valueOf(listData.get(position).get(OverdueAdapter.PARAM_BusinessId)).toString());
                intent.putExtra("SaleNo",
                        String.valueOf(listData.get(position).get(OverdueAdapter.PARAM_BusinessCode)));
                break;
            case 4://收付款单
            {

                intent.setAction(WiseActions.ReceivePayAdd_Action);
                intent.putExtra("BusiId", listData.get(position).get(OverdueAdapter.PARAM_BusinessId).toString());
                intent.putExtra("WriteBack",listData.get(position).get(OverdueAdapter.PARAM_WriteBack).toString());
                intent.putExtra("is_pay",false);

            }
            break;
            // Opens the same receipt form as case 4, but only the id and is_pay are sent, with no
            // WriteBack.
            case 7:
            {
                String id =listData.get(position).get(OverdueAdapter.PARAM_BusinessId).
                    toString();
                 intent.setAction(WiseActions.ReceivePayAdd_Action);
                 intent.putExtra("BusiId", id);
                 intent.putExtra("is_pay",false);
            }
               break;
            case 21:

                Object orderObj = listData.get(position).get(OverdueAdapter.PARAM_BusinessId);
                // Sale orders open through a literal action string instead of a WiseActions
                // constant, with the same extras as a sale.
                intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");

                intent.putExtra("SaleId", orderObj.toString());
                intent.putExtra("canNotDel",true);
                intent.putExtra("WriteBack", listData.get(position).get(OverdueAdapter.PARAM_WriteBack).toString());
                intent.putExtra("SaleNo",listData.get(position).get(OverdueAdapter.PARAM_BusinessCode).toString());
                break;
            default:
                return;
        }

        // Every detail screen opened from here gets "ReceivePay" true, whatever its type.
        intent.putExtra("ReceivePay",true);

        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // Returning false means long presses are not consumed and trigger nothing here.
        return false;
    }


    @Override
    public void handle(Object obj, MessageType what) {
        try {
            if (obj instanceof BusinessData)
            {
                BusinessData data = (BusinessData) obj;

                if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
                {
                    //查询应收欠款列表
                    if(SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd.equals(data.getActionName()))
                    {
                        //未开启抵消欠款时，在应收列表插入抵消欠款一栏
                        if(!UserLoginInfo.getInstances().getIsOpenWriteOff()
                                && getIntent().hasExtra("RelatedId") && StringUtil.isStringNotEmpty(
                                getIntent().getStringExtra("RelatedId"))
                                && (getIsRefreshing() || !hasOffsetRow())){
                            // The offset row is added only when write-off is not open for the user
                            // and a non-empty RelatedId was passed, and then only on a refresh or
                            // when no offset row is loaded yet, so later pages do not add it
                            // again. It is appended after this page's rows.
                            JSONObject offsetAmtObj = new JSONObject();
                            // The amount comes from "supplieroffset" in the reply, already
                            // formatted with BaseActivity.MoneyDecimalDigits.
                            offsetAmtObj.put("OffsetAmt",
                                    StringUtil.parseMoneySplitView(data.getData()
                                                    .getJSONObject(BusinessData.PARAM_DATA)
                                                    .getString("supplieroffset"),
                                            BaseActivity.MoneyDecimalDigits));
                            offsetAmtObj.put(OverdueAdapter.PARAM_Date,"抵消欠款");
                            // This business type has no case in onItemClick, but the row returns
                            // earlier anyway because it carries "OffsetAmt".
                            offsetAmtObj.put(OverdueAdapter.PARAM_BusinessType,
                                    "9999");
                            data.getData().getJSONObject(BusinessData.PARAM_DATA)
                                    .getJSONArray("list").put(offsetAmtObj);
                        }

                        // "total" must be read now: the next step replaces the PARAM_DATA object
                        // with its "list" array, after which getJSONObject on it would throw.
                        totalInfo = data.getData().getJSONObject(BusinessData.PARAM_DATA).
                                getJSONObject("total");

                        // addData expects PARAM_DATA to be the array of rows, so the wrapper
                        // object is swapped for its list, including any offset row just appended.
                        data.getData().put(BusinessData.PARAM_DATA,
                                data.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONArray("list"));

                        // PARAM_Date is passed as the key addData works with. For the offset row
                        // that field holds the label text rather than a date.
                        addData(data,OverdueAdapter.PARAM_Date);


                        totalArrears = BusiUtil.getValue(totalInfo,"currentarrears");

                        ((TextView)findViewById(R.id.tv_total)).setText(currentArrears);
                    }
                    else if (SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate.equals(data
                            .getActionName())){

                    }
                }
                else
                {
                    // Only a timeout on the list query offers a retry. Every other failure, and a
                    // timeout on any other action, shows the server message in a dialog.
                    if(SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd.equals(data.getActionName()) &&
                            BusinessData.TimeOutCode.equals(data.getData().getString(BusinessData.RequstState))
                            ){
                        confirm(getResources().getString(R.string.time_out_tip)
                                ,"确定","取消",
                                (dialog, which) -> onTimeOutRetry(dialog, which)
                                ,(dialog, which) -> onTimeOutCancel(dialog, which));
                    }else
                        sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),
                                MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onTimeOutRetry(DialogInterface dialog, int which) {
        // The list view is shown again and the empty-state view hidden before the refresh, so the
        // reloaded rows are visible even if the earlier failure left the empty view on screen.
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    /**
     * Whether the offset-arrears row is already in the loaded list.
     */
    private boolean hasOffsetRow() {
        // A linear scan of the rows loaded so far; an empty list returns false, which lets the
        // first successful page add the row.
        for (Map<String, Object> item : listData) {
            if (item.containsKey("OffsetAmt")) return true;
        }
        return false;
    }

    /**
     * Cancel does nothing further, so the list keeps whatever it showed before the timeout.
     */
    private static void onTimeOutCancel(DialogInterface dialog, int which) {
    }
}
