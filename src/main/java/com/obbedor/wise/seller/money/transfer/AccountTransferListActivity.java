/*
 * Lists account transfers with paging and pull-to-refresh from BaseListActivity. onCreate builds
 * the title bar, which also creates the business objects, then calls query. query sends the
 * transfer-list request and the set-of-books state request. Their replies arrive in handle,
 * dispatched by action name: list pages are appended, the state is stored and a removal shows its
 * message and reloads. Tapping a row opens the save screen. Long-pressing a row that is not yet
 * written back (WriteBack "0") asks to remove it. Shaking the device opens help: the sensor
 * listener is registered in onResume and removed in onStop, and it posts message 10 to handler.
 */
package com.obbedor.wise.seller.money.transfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BankAccountTranListAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户转账
 */
public class AccountTransferListActivity extends BaseListActivity {

    /**
     * Created in initTitleBar, which onCreate runs before query. query depends on
     * bankAccountBusiness already existing.
     */
    BankAccountBusiness bankAccountBusiness = null;
    SaleAndStorageBusiness saleAndStorageBusiness = null;

    /**
     * Id of the last tapped or long-pressed row. onRemoveConfirm reads it when the dialog is
     * confirmed, so it must be set before confirm is shown.
     */
    public String tran_id;

    /**
     * Receives the shake messages from JoyinWiseSensorEventListener. What 10 opens the help page
     * unless BaseActivity.IsOpenHelpPage is true; other codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 10: // 摇一摇功能
                    if (!BaseActivity.IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
            }
        }
    };

    /**
     * Filter sent with every query, trimmed at send time. The empty default makes the first load
     * unfiltered.
     */
    private String searchKeyword = "";
    private TitleBarView titleBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener must exist before onResume registers it with the sensor manager.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);

        initTitleBar();

        query();

    }

    private void initTitleBar() {
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        bankAccountBusiness = new BankAccountBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("账户转账");
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, v -> onSearchClick(v), "查询转账");
        // The add button appears only with PERM_ADD on menu 110204. The search button is always
        // added.
        if (BusiUtil.getPermByMenuId("110204", BusiUtil.PERM_ADD))
            titleBar.setBtnRightSecond(R.drawable.title_add_btn, v -> onAddClick(v), "新增转账");
        titleBar.setOnEditorFinishEvent((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
    }

    /**
     * The first press opens the search box with its hint. A press while the box is shown takes its
     * text as the keyword and reloads from the first page.
     */
    private void onSearchClick(View view) {

        if (titleBar
                .getSearchIsShow()) {

            searchKeyword = titleBar
                    .getSearchValue();

            reLoad();
        } else {
            titleBar
                    .showSearchCondition(true, "账户名称、备注");
        }

    }

    /**
     * In read-only mode a toast explains the block and the save screen is not opened.
     */
    private void onAddClick(View view) {
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(this, AccountTransferSaveActivity.class);
        startActivity(intent);
    }

    /**
     * Keyboard action in the search box does the same as the search button. It returns true so the
     * editor event counts as handled.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (titleBar
                .getSearchIsShow()) {

            searchKeyword = titleBar
                    .getSearchValue();

            reLoad();
        } else {
            titleBar
                    .showSearchCondition(true, "账户名称、备注");
        }
        return true;
    }

    /**
     * Both requests are sent before super.query, and their replies reach handle. If the list
     * request throws a JSONException, querySOBState is skipped, but super.query still runs.
     */
    @Override
    public void query() {
        try {
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            bankAccountBusiness.queryAccountTranList(searchKeyword.trim(), contactId, sobId, curPageIndex, APPConstants.PageMiddleSize);
            querySOBState();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }

    /**
     * Stores the integer under PARAM_DATA into the inherited state field. Its consumers are not in
     * this class.
     */
    public void getSOBState(BusinessData businessData) throws JSONException {
        JSONObject data = businessData.getData();
        state = data.getInt(BusinessData.PARAM_DATA);
    }

    @Override
    public int getLayout() {
        return R.layout.bank_account_tran_list;
    }

    /**
     * On success, the action name picks what to do. On failure, a timeout on the list request
     * offers a retry dialog and returns before the generic dialog. Every other failure shows
     * RP_Message as a dialog.
     */
    @Override
    public void handle(Object t, MessageType messageType) {
        try {
            if (t instanceof BusinessData) {
                BusinessData businessData = (BusinessData) t;
                if (((BusinessData) t).getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("LoadBusiness.QueryAccountTranList".equals(businessData.getActionName())) {
                        // OutDate is passed as the key argument to addData for each appended page.
                        addData(businessData, BankAccountTranListAdapter.PARAM_OutDate);
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())) {
                        getSOBState(businessData);
                    } else if ("LoadBusiness.RemoveAccountTran".equals(businessData.getActionName())) {
                        AndroidUtil.showToastMessage(baseContext, businessData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        // After a successful removal the list reloads so the removed transfer
                        // disappears.
                        reLoad();
                    }
                } else {
                    if ("LoadBusiness.QueryAccountTranList".equals(businessData.getActionName())) {
                        if (BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))) {
                            confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", (dialog, btnIndex) -> onTimeOutRetry(dialog, btnIndex), (dialog, btnIndex) -> onCancelConfirm(dialog, btnIndex));
                            return;
                        }
                    }
                    sendMessageToActivity(((BusinessData) t).getData().getString(BusinessData.RP_Message),
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cancel action only closes the dialog.
     */
    private static void onCancelConfirm(DialogInterface dialog, int btnIndex) {

    }

    /**
     * Shows the list again, hides the no-data panel and refreshes, reversing what setNoData(true)
     * did.
     */
    private void onTimeOutRetry(DialogInterface dialog, int btnIndex) {
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new BankAccountTranListAdapter(this, listData);
    }

    @Override
    public void initListItemKey() {
        listItemKey.add(BankAccountTranListAdapter.PARAM_Id);
        listItemKey.add(BankAccountTranListAdapter.PARAM_OutAccountId);
        listItemKey.add(BankAccountTranListAdapter.PARAM_InAccountId);
        listItemKey.add(BankAccountTranListAdapter.PARAM_OutDate);
        listItemKey.add(BankAccountTranListAdapter.PARAM_InDate);
        listItemKey.add(BankAccountTranListAdapter.PARAM_TranAmt);
        listItemKey.add(BankAccountTranListAdapter.PARAM_FeeType);
        listItemKey.add(BankAccountTranListAdapter.PARAM_FeeAmt);
        listItemKey.add(BankAccountTranListAdapter.PARAM_TranRemark);
        listItemKey.add(BankAccountTranListAdapter.PARAM_OutAccountName);
        listItemKey.add(BankAccountTranListAdapter.PARAM_InAccountName);
        listItemKey.add(BankAccountTranListAdapter.PARAM_WriteBack);
        listItemKey.add(BankAccountTranListAdapter.PARAM_CreateDate);
        listItemKey.add(BankAccountTranListAdapter.PARAM_BranchName);
        listItemKey.add(BankAccountTranListAdapter.PARAM_InAccountBranchName);
        listItemKey.add(BankAccountTranListAdapter.PARAM_OutAccountBranchName);
        listItemKey.add(BankAccountTranListAdapter.PARAM_BusiUSerId);
        listItemKey.add(BankAccountTranListAdapter.PARAM_CreateUserId);
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // Positions at or past the end of listData are ignored.
        if (position >= listData.size())
            return;
        tran_id = listData
                .get(position)
                .get(BankAccountTranListAdapter.PARAM_Id)
                .toString();

        // The save screen is started by action string, and TranId tells it which transfer to open.
        Intent it = new Intent();
        it.setAction(WiseActions.AccountTransferSave_Action);
        it.putExtra("TranId", tran_id);
        startActivity(it);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // During a refresh the long press is consumed and nothing happens.
        if (getIsRefreshing())
            return true;

        if (position >= listData.size())
            return false;

        Map<String, Object> item = listData.get(position);
        // Two checks are both required: the write-off rule for this row's CreateUserId and
        // BusiUserId, and PERM_WB on menu 110204. The map keys are literals here, not adapter
        // constants.
        if (!BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(item, "CreateUserId"), BusiUtil.getValueFromMap(item, "BusiUserId"))
                || !BusiUtil.getPermByMenuId("110204", BusiUtil.PERM_WB)) {
            AndroidUtil.showToastMessage(this, getString(R.string.no_perm_writeback), Toast.LENGTH_SHORT);
            return true;
        }
        String wbStatus = listData.get(position).get(BankAccountTranListAdapter.PARAM_WriteBack).toString();
        // Only rows with WriteBack "0" can be removed. Other rows return false, so the long press
        // is not consumed.
        if (!"0".equals(wbStatus))
            return false;

        // wbStatus is already "0" at this point, so only IsCanEditData decides this check.
        if (!LoginActivity.IsCanEditData && "0".equals(wbStatus)) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return true;
        }

        tran_id = listData
                .get(position)
                .get(BankAccountTranListAdapter.PARAM_Id)
                .toString();
        // On confirm, onRemoveConfirm sends the removal for tran_id. The reply goes through handle
        // under LoadBusiness.RemoveAccountTran.
        confirm(getString(R.string.sure_bank_tran), (dialog, btnIndex) -> onRemoveConfirm(dialog, btnIndex));

        return true;
    }

    private void onRemoveConfirm(DialogInterface dialog, int btnIndex) {
        try {
            bankAccountBusiness
                    .removeBankAccountTran(tran_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNoData(boolean bln) {
        if (bln) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        } else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Registers in onResume and unregisters in onStop, so shakes are only acted on while the
        // screen is in use.
        super.onResume();

        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
        }

        initOfflineView();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens the help page for the account-transfer list module.
     */
    public void shakeAction() {
        Intent it = new Intent();

        it.setClass(baseContext, HelpPageActivity.class);
        it.putExtra("ModuleId", HelpCenterModuleIdConstant.AccountTran_List);
        startActivity(it);
    }
}
