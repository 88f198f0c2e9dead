/*
 * Shows the paged list of store branches and lets the user search, add, open and delete them, and
 * opens a help page when the device is shaken. Loading goes through SaleAndStorageBusiness:
 * query() sends the request with the current search text and page index, and handle() takes
 * replies apart by action name, either filling the list, reloading after a delete, or showing
 * timeout and error dialogs. A tap opens the branch editor. A long press passes online-mode,
 * edit-right and system-branch checks before asking to delete, and the chosen id waits in
 * selectedBranchId until the dialog is confirmed. The accelerometer listener is registered in
 * onResume, removed in onStop, and reports shakes through the handler.
 */
package com.obbedor.wise.seller.warehouse.branch;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;

/**
 * 门店列表
 */
public class BranchListActivity extends BaseListActivity implements View.OnClickListener {

    /**
     * Created in initTitleBar; query() and onDeleteConfirm both call it, so they rely on
     * initTitleBar having run first.
     */
    SaleAndStorageBusiness business = null;

    /**
     * Receives messages from the shake listener built in onCreate; only what == 10 is acted on,
     * and any other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:// shake动作
                    // 防止对话框弹出多次
                    if (!BaseActivity.IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
            }

        }
    };

    /**
     * Starts empty rather than null so query() can trim it on the first load; it changes only when
     * a search is run.
     */
    private String searchValue = "";
    private TitleBarView titleBar = null;
    /**
     * Id of the branch last tapped or long-pressed; onDeleteConfirm deletes whatever id is stored
     * here at the moment the dialog is confirmed.
     */
    private String selectedBranchId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 震动监听对象
        sensorEventListener = new JoyinWiseSensorEventListener(handler);

        // Must run before query(), since initTitleBar is also where business is created.
        initTitleBar();
        // 加载数据
        query();
    }

    /**
     * 初始化标题
     */
    private void initTitleBar() {
        business = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("门店列表");

        titleBar.setBtnRightFirst(R.drawable.title_search_btn, v -> onSearchClick(v), "查询门店");
        titleBar.setOnEditorFinishEvent((v, i, k) -> onSearchEditorAction(v, i, k));
        titleBar.setBtnRightSecond(R.drawable.title_add_btn, v-> onAddBranchClick(v), "新增门店");
    }

    /**
     * The first tap only reveals the search box with a hint of the searchable fields; a tap while
     * the box is shown reads its text and reloads.
     */
    private void onSearchClick(View v){
        if(titleBar.getSearchIsShow()){
            searchValue = titleBar.getSearchValue();
            reLoad();
        } else {
            titleBar.showSearchCondition(true, "名称、编号、联系人、电话");
        }
    }

    /**
     * Search, Go and unspecified editor actions all run the search; returning true marks every
     * editor action as handled, the other actions included, so none falls back to default
     * handling.
     */
    private boolean onSearchEditorAction(TextView v, int i, KeyEvent k){
        if(i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_UNSPECIFIED || i == EditorInfo.IME_ACTION_GO){
            searchValue = titleBar.getSearchValue();
            reLoad();
        }

        return true;
    }

    /**
     * Checks the shared edit permission before opening the editor; toast duration 0 equals
     * Toast.LENGTH_SHORT. It starts the same action as onItemClick, differing only in having no
     * BranchId extra.
     */
    private void onAddBranchClick(View v) {
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(WiseActions.AddBranch_Action);
        startActivity(intent);
    }

    /**
     * 刷新
     */
    public void reLoad() {
        super.reLoad();
    }

    /**
     * 加载数据
     */
    public void query() {
        // Sends the trimmed search text, the base class's current page index and the fixed page
        // size; handle() reads the reply by its action name. A JSON error while building the
        // request is only printed, and super.query() still runs.
        try {
            business.queryBranchList(searchValue.trim(), curPageIndex, APPConstants.PageMiddleSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }

    public int getLayout() {
        return R.layout.branch_list;
    }

    /**
     * Anything that is not BusinessData is ignored. On success, a list reply is appended to the
     * list, while a delete reply shows the reply's message as a long toast (1 equals
     * Toast.LENGTH_LONG) and reloads. On failure, only a list query that timed out offers a retry
     * dialog; any other failure shows the reply's message in a dialog.
     */
    public void handle(Object busiObj, MessageType msgType) {
        try {
            if (busiObj instanceof BusinessData) {
                BusinessData busiData = (BusinessData) busiObj;
                // A JSONException from reading the reply, such as a missing key, is caught below
                // and the reply is dropped.
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_Branch_QueryBranchList".equals(busiData.getActionName())) {
                        // 展现数据到ListView中
                        addData(busiData, "");
                    } else if ("ACT_Branch_RemoveBranchById".equals(busiData.getActionName())) {
                        AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), 1);
                        reLoad();
                    }
                } else {
                    if ("ACT_Branch_QueryBranchList".equals(busiData.getActionName())
                            && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))) {
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", (dialog, which) -> onTimeoutRetry(dialog, which), (dialog, which) -> onTimeoutCancel(dialog, which));
                    } else {
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the list again and hides the empty-state view before refreshing, so the retry starts
     * from the list view.
     */
    private void onTimeoutRetry(DialogInterface dialog, int which){
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    /**
     * Does nothing; cancelling only closes the dialog.
     */
    private static void onTimeoutCancel(DialogInterface dialog, int which){}

    /**
     * Wraps the base class's listData, the same list that onItemClick and onItemLongClick index by
     * row position.
     */
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        ArrayAdapter<Map<String, Object>> adapter = new BranchListAdapter(this,
                listData);
        return adapter;
    }

    /**
     * Registers the 17 keys kept for each branch row; the clicks read BranchId and IsSys, and the
     * adapter reads BranchName, BranchLink, BranchTel, WarehouseList and IsStop.
     */
    public void initListItemKey() {
        listItemKey.add(BranchListAdapter.PARAM_BranchAddress);
        listItemKey.add(BranchListAdapter.PARAM_BranchCode);
        listItemKey.add(BranchListAdapter.PARAM_BranchEmail);
        listItemKey.add(BranchListAdapter.PARAM_BranchId);
        listItemKey.add(BranchListAdapter.PARAM_BranchLink);
        listItemKey.add(BranchListAdapter.PARAM_BranchName);
        listItemKey.add(BranchListAdapter.PARAM_BranchRemark);
        listItemKey.add(BranchListAdapter.PARAM_BranchTel);
        listItemKey.add(BranchListAdapter.PARAM_BranchType);
        listItemKey.add(BranchListAdapter.PARAM_BranchZip);
        listItemKey.add(BranchListAdapter.PARAM_CreateDate);
        listItemKey.add(BranchListAdapter.PARAM_CreateUserId);
        listItemKey.add(BranchListAdapter.PARAM_IsDel);
        listItemKey.add(BranchListAdapter.PARAM_IsStop);
        listItemKey.add(BranchListAdapter.PARAM_IsSys);
        listItemKey.add(BranchListAdapter.PARAM_ParentBranch);
        listItemKey.add(BranchListAdapter.PARAM_WarehouseList);
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        VdsAgent.onItemClick(this, arg0, arg1, pos, arg3);

        // Positions at or past listData.size(), such as an extra row after the data, are ignored.
        if (pos >= listData.size())
            return;

        // Stored, then the editor action from onAddBranchClick is started; the only difference is
        // the BranchId extra.
        selectedBranchId = listData.get(pos).get(BranchListAdapter.PARAM_BranchId).toString();

        Intent intent = new Intent();
        intent.setAction(WiseActions.AddBranch_Action);
        intent.putExtra("BranchId", selectedBranchId);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                   int pos, long arg3) {
        // While a refresh is running, a long press is swallowed with no effect. Returning true
        // consumes the press so a normal click does not also fire; only an out-of-range position
        // returns false.
        if (!getIsRefreshing()){
            if (pos >= listData.size())
                return false;
            //不是线上模式
            if (!BusiUtil.isOnlinePattern()){
                // Deleting needs online mode; in compatibility mode only a toast is shown.
                showToastMessage("当前为兼容模式，不能执行该操作");
                return true;
            }

            // Stored before the permission check, so a refused press still overwrites the last
            // selection; String.valueOf gives "null" for a missing id instead of throwing.
            selectedBranchId = String.valueOf(listData.get(pos).get(BranchListAdapter.PARAM_BranchId));

            String IsSys = listData.get(pos).get(BranchListAdapter.PARAM_IsSys).toString();

            if (!LoginActivity.IsCanEditData) {
                AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
                return true;
            }

            // Only ordinary branches (IsSys "0") may be deleted; any other value, e.g. "1", marks
            // the default branch and only shows an alert.
            if ("0".equals(IsSys)) {
                confirm("确定要删除选中的门店吗？", (dialog, which) -> onDeleteConfirm(dialog, which));
            } else {
                alert("默认门店不允许删除");
            }
        }
        return true;
    }

    /**
     * Deletes the id stored at the long press; handle() answers a successful
     * ACT_Branch_RemoveBranchById reply with a toast and a reload.
     */
    private void onDeleteConfirm(DialogInterface dialog, int which){
        try {
            business.removeBranchById(selectedBranchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the pull-down list and the empty-state view so that exactly one of them is visible.
     */
    public void setNoData(boolean isNoData) {
        if (isNoData) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        } else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    /**
     * 点击返回按钮事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes an open search box and consumes the key; it reaches the base class
        // only when no search is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK && titleBar.getSearchIsShow()) {
            titleBar.hideSearch();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    protected void onResume() {
        super.onResume();
        // 注册监听函数
        if (sensorManager != null) {
            // Registered on each resume and removed in onStop, so shakes are detected between
            // those two calls; the null check skips both steps when no sensor manager is
            // available.
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    protected void onStop() {
        super.onStop();
        // 取消监听函数
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * 摇一摇时打开帮助页面
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        // Nothing opens when the help module id for this list is empty.
        if (StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Branch_List))
            return;

        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Branch_List);
        startActivity(intent);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // Only reports the click to the analytics agent; the title bar buttons use their own
        // listeners, set in initTitleBar.
        VdsAgent.onClick(this, view);
    }

}
