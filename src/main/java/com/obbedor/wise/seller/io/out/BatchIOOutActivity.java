/*
 * Shows a filterable, paged list of pending stock-out records and lets the user select rows and
 * submit them as one batch stock-out. The filters live in a sliding side menu. They are seeded
 * from the launching Intent and read by query(), and reLoad() first checks that no start date is
 * after its end date. Selected rows are kept in public static fields, so they outlive a single
 * activity instance. Submitting sends one batch request and starts a Timer that asks for the batch
 * state every 500 ms. handle() receives every server reply: state replies advance targetProgress
 * and pass it to progressHandler, and the batch reply closes the dialog, reports failed bills and
 * resets the selection.
 */
package com.obbedor.wise.seller.io.out;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 批量出库
 */
public class BatchIOOutActivity extends BaseListActivity implements View.OnClickListener {
    /**
     * Shared by the side menu's finish row and finish button, so both run the date checks in
     * reLoad() before the list is fetched again.
     */
    private View.OnClickListener finishClickListener = view -> onReloadClick(view);
    //按钮-全选按钮
    public static Button selectAllBtn;
    //计数
    public static TextView allCount;
    //全选标记
    public static boolean isAllSelect = false;
    //存储选中数据
    public static List<Map<String, Object>> selectedDataList;
    //选中计数
    public static int selectCount = 0;
    public static List<View> ProductViewList;
    //所选产品
    public static String productId = "";
    //对应所选产品是否有多个单位
    public static Map<String, Boolean> productHasMoreUnit = new HashMap<>();
    /**
     * Created anew by each startStatePolling() call. It is cancelled in handle() after the eighth
     * state reply, on the batch reply, or on a failure.
     */
    public Timer timer = null;
    IOBusiness ioBusiness = null;
    IOBusiness ioBusinessAlt = null;
    /**
     * Last progress value applied to the bar; progressHandler copies targetProgress into it.
     */
    int currentProgress = 0;
    /**
     * Progress requested by handle(): 0 at submit, plus 10 for each state reply, and 90 when the
     * batch reply arrives.
     */
    int targetProgress = 0;
    ProgressBar progressBar = null;
    /**
     * Uses the default Handler constructor, so it is bound to the thread that builds the
     * activity's fields, and handleMessage runs there rather than on the Timer thread.
     */
    final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // 0x111 is the only message code handle() sends after a state reply; any other code is
            // ignored.
            if (msg.what == 0x111) {
                currentProgress = targetProgress;
                // The bar only moves forward: a lower target leaves its value unchanged, so the
                // first reply's 10 does not change the initial value of 10.
                if (progressBar.getProgress() < currentProgress)
                    progressBar.setProgress(currentProgress);

                // Closing the dialog and querying the list again happen only when progress equals
                // exactly 100, not on any value above it.
                if (currentProgress == 100) {
                    BatchIOOutActivity.progressDialog.dismiss();
                    query();
                }
            }
        }
    };

    private void onReloadClick(View view) {
        reLoad();
    }

    /**
     * The position argument is not read. The map passed in is the list row itself, so the puts
     * below change that row as well as selecting it.
     */
    public static void submitDataPerProduct(int position, Map<String, Object> data) {
        String key = "IOId";
        // Copies the adapter's IOId parameter into the plain "IOId" key, which the lookup, removal
        // and submit code in this class all read.
        data.put(key, BusiUtil.getValueFromMap(data, BatchIOOutListAdapter.PARAM_IOId));
        data.put("WarehouseId", data.get("WarehouseId"));
        selectedDataList.add(data);
    }

    /**
     * Returns the first selected map whose "IOId" equals productCode, or null when nothing matches
     * or the list is null or empty. It uses Object.equals, so a stored value only matches when it
     * equals the String itself; removePerProductFor compares toString() instead.
     */
    public static Map<String, Object> isProductChecked(String productCode) {
        String key = "IOId";
        if (selectedDataList != null && selectedDataList.size() > 0) {
            for (int i = 0; i < selectedDataList.size(); i++) {
                Map<String, Object> m = selectedDataList.get(i);
                if (m.get(key).equals(productCode))
                    return m;
            }
        }
        return null;
    }

    /**
     * Removes only the first entry whose IOId text matches. The break right after the removal
     * keeps the loop from going on over a list that has just changed.
     */
    public static void removePerProductFor(String productId) {
        String key = "IOId";
        if (selectedDataList != null && selectedDataList.size() > 0) {
            for (int i = 0; i < selectedDataList.size(); i++) {
                Map<String, Object> m = selectedDataList.get(i);
                if (m.get(key).toString().equals(productId)) {
                    selectedDataList.remove(m);
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts each new activity with an empty selection, because the static list may still hold
        // rows from an earlier instance. Because of this, the null check in initViews does nothing
        // on this path.
        selectedDataList = new LinkedList<>();
        initViews();
        query();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_batch_ioout;
    }

    static Dialog progressDialog;

    /**
     * Builds a title-less, non-cancelable dialog around the inflated progress layout. It publishes
     * both the dialog and the bar through fields that progressHandler and handle() use.
     */
    private void initProgressDialog() {
        Dialog dialog;
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.batch_out_dialog,
                null);// 得到加载view
        progressBar = (ProgressBar) v.findViewById(R.id.synProgressBar);
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        progressDialog = dialog;
        // ProgressBar's default maximum is already 100, so setting 10 before setMax still leaves
        // the bar at 10 out of 100.
        progressBar.setProgress(10);
        progressBar.setMax(100);
        // Because of this, Back cannot close the dialog; only handle() or progressHandler dismiss
        // it.
        dialog.setCancelable(false);
    }

    private void startStatePolling() {
        // A Timer runs its tasks on its own background thread. With delay 0 and period 500, the
        // first state request goes out at once and then one follows every half second.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    ioBusiness.iOOutBatchState();//有进度条
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 500);
    }

    private void initViews() {
        // finish() only asks for the activity to close; the rest of initViews still runs after the
        // toast.
        if (!BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_WAREHOUSE_OUT)) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
            finish();
        }
        allCount = (TextView) findViewById(R.id.all_count);
        selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
        isAllSelect = false;
        // Fallback for the case where the static list is still null when this runs.
        if (selectedDataList == null)
            selectedDataList = new ArrayList<Map<String, Object>>();

        slidingMenu = initSlidingMenu(R.layout.io_out_list_menu);
        menuroot = slidingMenu.getMenu();
        ioBusiness = new IOBusiness(this);
        // Matches the page size that query() passes with each list request.
        nowPageSize = APPConstants.PageMinSize;

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("批量出库");

        selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
        selectAllBtn.setOnClickListener(v -> onSelectAllClick(v));
        // For product type 1, a user outside the system branch gets no branch filter and the
        // warehouse picker is bound to the login branch, while a system-branch user can pick a
        // branch. Every other product type hides the branch filter.
        if (1 == BusiUtil.getProductType()) {
            if (!UserLoginInfo.getInstances().getIsSysBranch()) {
                //门店查询 仓库查询默认选中登录分店
                menuroot.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView) menuroot.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
            } else {
                menuroot.findViewById(R.id.branch).setVisibility(View.VISIBLE);
            }
        } else {
            menuroot.findViewById(R.id.branch).setVisibility(View.GONE);
        }
        Button batchInBtn = (Button) findViewById(R.id.ioInBtn);
        batchInBtn.setOnClickListener(v -> onBatchOutClick(v));

        titleBar.setBtnRightThird(R.drawable.title_filter_btn, (v) -> onFilterClick(v), "出库搜索");

        //侧滑菜单
        LinearLayout ll_fllmsg = (LinearLayout) menuroot.findViewById(R.id.ll_finish_btn);
        ll_fllmsg.setOnClickListener(finishClickListener);
        ll_fllmsg.setAddStatesFromChildren(true);

        Button finishBtn = (Button) menuroot.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(finishClickListener);

        menuroot.findViewById(R.id.clear_btn).setOnClickListener(this);

        //获得过滤数据
        String isShowWriteBack = getIntent().getStringExtra("isShowWriteBack");
        String SearchCreateStartDate = getIntent().getStringExtra("SearchCreateStartDate");
        String SearchCreateEndDate = getIntent().getStringExtra("SearchCreateEndDate");
        String SearchStartDate = getIntent().getStringExtra("searchStartDate");
        String SearchEndDate = getIntent().getStringExtra("searchEndDate");
        String DeliverStartDate = getIntent().getStringExtra("deliverStartDate");
        String DeliverEndDate = getIntent().getStringExtra("deliverEndDate");
        String SearchCreateUser = getIntent().getStringExtra("searchCreateUser");
        String SearchUser = getIntent().getStringExtra("SearchUser");
        String searchWarehouseId = getIntent().getStringExtra("searchWarehouseId");
        String remark = getIntent().getStringExtra("remark");
        String branchId = getIntent().getStringExtra("branchId");
        String busiType = getIntent().getStringExtra("busiType");
        String busiTypeStr = getIntent().getStringExtra("busiTypeStr");
        String SearchUserStr = getIntent().getStringExtra("SearchUserStr");
        String SearchCreateUserStr = getIntent().getStringExtra("searchCreateUserStr");
        String searchWarehouseName = getIntent().getStringExtra("searchWarehouseName");
        ((SearchDropDownView) menuroot.findViewById(R.id.write_back_search)).setText(isShowWriteBack);
        ((SearchDropDownView) menuroot.findViewById(R.id.createStartDate)).setText(SearchCreateStartDate);
        ((SearchDropDownView) menuroot.findViewById(R.id.createEndDate)).setText(SearchCreateEndDate);
        ((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate)).setText(SearchStartDate);
        ((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate)).setText(SearchEndDate);
        ((SearchDropDownView) menuroot.findViewById(R.id.deliverStartDate)).setText(DeliverStartDate);
        ((SearchDropDownView) menuroot.findViewById(R.id.deliverEndDate)).setText(DeliverEndDate);
        ((SearchDropDownView) menuroot.findViewById(R.id.create_user)).setText(SearchCreateUser, SearchCreateUserStr);
        ((SearchDropDownView) menuroot.findViewById(R.id.operator_user)).setText(SearchUser, SearchUserStr);
        ((SearchDropDownView) menuroot.findViewById(R.id.warehouse_search)).setText(searchWarehouseId, searchWarehouseName);
        ((SearchRemarkEditText) menuroot.findViewById(R.id.remark)).setText(remark);
        ((SearchDropDownView) menuroot.findViewById(R.id.branch)).setText(branchId);
        ((SearchDropDownView) menuroot.findViewById(R.id.busiType)).setText(busiType, busiTypeStr);//业务类型
        // For product type 2 the operator picker is switched to view type "4".
        if (2 == BusiUtil.getProductType()) {
            ((SearchDropDownView) menuroot.findViewById(R.id.operator_user)).setViewType("4");
        }
    }

    /**
     * 全选按钮监听
     *
     * @param v
     */
    private void onSelectAllClick(View v) {
        selectAll();
    }

    /**
     * 发送请求，提交数据
     *
     * @param v
     */
    private void onBatchOutClick(View v) {
        if (!JoyinWiseApplication.isServer_can_connection()) {
            AndroidUtil.showToastMessage(BatchIOOutActivity.this, "离线状态下不能进行批量出库", Toast.LENGTH_SHORT);
        } else {
            submitBatchOut();
        }
    }

    /**
     * 打开二级菜单
     *
     * @param v
     */
    private void onFilterClick(View v) {
        slidingMenu.showMenu();
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> a, View v,
                            int position, long id) {
        VdsAgent.onItemClick(this, a, v, position, id);
        super.onItemClick(a, v, position, id);
        // This bounds check is the last statement, so a tap on any row does nothing here beyond
        // the tracking call and the base handling.
        if (position >= listData.size()) return;
    }

    /**
     * 拉取数据
     */
    @Override
    public void reLoad() {
        //开始和结束时间 start<end
        String dateStart = ((SearchDropDownView) menuroot.findViewById(R.id.createStartDate)).getText();
        // Each of the three pairs is checked only when both ends are filled in. A start string
        // that compares greater than its end string shows the matching tip and stops the reload.
        String dateEnd = ((SearchDropDownView) menuroot.findViewById(R.id.createEndDate)).getText();
        if (StringUtil.isStringNotEmpty(dateStart)
                && StringUtil.isStringNotEmpty(dateEnd)) {
            // String.compareTo gives a lexicographic order, and ">= 1" is the same as "positive",
            // so equal start and end values pass.
            if (dateStart.compareTo(dateEnd) >= 1) {
                alert(getString(R.string.create_date_tip));
                return;
            }
        }

        dateStart = ((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate)).getText();
        dateEnd = ((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate)).getText();
        if (StringUtil.isStringNotEmpty(dateStart)
                && StringUtil.isStringNotEmpty(dateEnd)) {
            if (dateStart.compareTo(dateEnd) >= 1) {
                alert(getString(R.string.busi_date_tip));
                return;
            }
        }

        dateStart = ((SearchDropDownView) menuroot.findViewById(R.id.deliverStartDate)).getText();
        dateEnd = ((SearchDropDownView) menuroot.findViewById(R.id.deliverEndDate)).getText();
        if (StringUtil.isStringNotEmpty(dateStart)
                && StringUtil.isStringNotEmpty(dateEnd)) {
            if (dateStart.compareTo(dateEnd) >= 1) {
                alert(getString(R.string.delivery_date_tip));
                return;
            }
        }
        // Reached only after all three date ranges have passed.
        super.reLoad();
    }

    /**
     * 二级菜单回馈刷新
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent, as comes back when a picker returns nothing, skips every branch, but
        // super still gets the result.
        if (data != null) {
            // Request codes choose the filter that gets the returned Id/Name: 2 branch, 3
            // warehouse, 4 operator, 5 creator, and 29 or 30 business type.
            if (2 == requestCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) menuroot.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (3 == requestCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) menuroot.findViewById(R.id.warehouse_search)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (4 == requestCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) menuroot.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (5 == requestCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) menuroot.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if ((29 == requestCode
                    || 30 == requestCode) &&
                    data.hasExtra("Id")) {
                ((SearchDropDownView) menuroot.findViewById(R.id.busiType)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
            }
        }
        // Runs for every result, after this class has updated the filter fields.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //全选
    private void selectAll() {
        // Selecting all rebuilds the selection from the rows loaded so far, up to 50 of them, and
        // replaces any earlier picks.
        if (!isAllSelect) {//全选
            selectedDataList = new LinkedList<Map<String, Object>>();
            int selectAllLimit = listData.size();
            if (listData.size() > 50) {
                selectAllLimit = 50;
            }
            int loopTime = 0;
            // Rows that hold the ShowHead key are skipped for selection but still marked selected
            // in the adapter. Example: with 70 rows whose first 3 are such rows, indexes 3 to 52
            // are selected, loopTime reaches 50, and the loop stops at index 53.
            for (int i = 0; loopTime < selectAllLimit && i < listData.size(); i++) {
                Map<String, Object> data = listData.get(i);
                if (!data.containsKey(BusinessData.PARAM_ShowHead)) {
                    submitDataPerProduct(i, data);
                    loopTime++;
                }
                ((BatchIOOutListAdapter) this.adapter).isSelect.put(i, true);
            }
            // The count shown comes from the list that was actually built, so it is 50 at most.
            int count = 0;
            if (selectedDataList != null && selectedDataList.size() > 0)
                count = selectedDataList.size();

            selectAllBtn.setText("全不选");
            allCount.setText("共" + count + "条");
            selectCount = count;
            isAllSelect = true;
        } else {//全不选
            // Deselecting removes only the entries whose IOId appears among the loaded rows, so
            // any other selected entry stays and is counted below.
            for (int i = 0; i < listData.size(); i++) {
                Object ioId = listData.get(i).get("IOId");
                if (ioId != null)
                    removePerProductFor(ioId.toString());
                ((BatchIOOutListAdapter) this.adapter).isSelect.put(i, false);
            }
            int count = 0;
            if (selectedDataList != null)
                count = selectedDataList.size();
            selectAllBtn.setText("全选");
            allCount.setText("共" + count + "条");
            selectCount = count;
            isAllSelect = false;
        }

        // Redraws the rows so their check state follows the adapter's isSelect map.
        this.adapter.notifyDataSetChanged();
    }

    //提交批量出库
    private void submitBatchOut() {
        // selectCount, not the list size, decides whether anything is selected; it is set in
        // selectAll and cleared after a batch reply.
        if (selectCount == 0) {
            AndroidUtil.showToastMessage(this, "请先选中单据", Toast.LENGTH_LONG);
            return;
        }
        try {
            StringBuilder ioids = new StringBuilder();
            StringBuilder warehouseids = new StringBuilder();

            // Builds two parallel comma-separated strings in list order. Example: entries (A, W1)
            // and (B, W2) give "A,B" and "W1,W2", with no comma after the last item.
            for (int i = 0; i < selectedDataList.size(); i++) {
                Map<String, Object> data = selectedDataList.get(i);
                if (i != selectedDataList.size() - 1) {
                    ioids.append(data.get("IOId")).append(",");
                    warehouseids.append(data.get("WarehouseId")).append(",");
                } else {
                    ioids.append(data.get("IOId"));
                    warehouseids.append(data.get("WarehouseId"));
                }
            }
            // Resets the counter so state replies from this run climb from 0 again.
            targetProgress = 0;
            // The batch request is sent before polling starts and before the dialog is built.
            // progressHandler expects progressBar to be set by the time a state reply has been
            // handled.
            ioBusiness.iOOutBatch(ioids.toString(), warehouseids.toString());
            startStatePolling();
            initProgressDialog();
            progressDialog.show();
            // Also reports the dialog to the VdsAgent analytics agent when its class check passes.
            if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                VdsAgent.showDialog((Dialog) progressDialog);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送查询请求
     */
    @Override
    public void query() {
        // Date and write-back fields are read as displayed text, while the picker fields give
        // their selected value.
        String IsWriteBack = ((SearchDropDownView) menuroot.findViewById(R.id.write_back_search)).getText();
        String SearchStartDate = ((SearchDropDownView) menuroot.findViewById(R.id.createStartDate)).getText();
        String SearchEndDate = ((SearchDropDownView) menuroot.findViewById(R.id.createEndDate)).getText();
        String SearchOutStartDate = ((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate)).getText();
        String SearchOutEndDate = ((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate)).getText();
        String DeliverStartDate = ((SearchDropDownView) menuroot.findViewById(R.id.deliverStartDate)).getText();
        String DeliverEndDate = ((SearchDropDownView) menuroot.findViewById(R.id.deliverEndDate)).getText();
        String CreateUser = ((SearchDropDownView) menuroot.findViewById(R.id.create_user)).getSelectValue();
        String SalesmanId = ((SearchDropDownView) menuroot.findViewById(R.id.operator_user)).getSelectValue();
        String search_warehouse_id = ((SearchDropDownView) menuroot.findViewById(R.id.warehouse_search)).getSelectValue();
        // Single quotes are removed from the remark and the result is trimmed before it is sent.
        String Remark = ((SearchRemarkEditText) menuroot.findViewById(R.id.remark)).getText().toString().replace("'", "").trim();
        String BranchId = ((SearchDropDownView) menuroot.findViewById(R.id.branch)).getSelectValue();
        String BusiType = ((SearchDropDownView) menuroot.findViewById(R.id.busiType)).getSelectValue();//业务类型
        String key = getIntent().getStringExtra("search_key");
        try {
            // Requests the page at curPageIndex with the fixed minimum page size and all current
            // filters. The reply comes back through handle() as QueryIOOUTList.
            ioBusiness.queryIOOutList(last_read_out_list_time, BusiType, BranchId, Remark,
                    "0", IsWriteBack, search_warehouse_id, key, SearchStartDate,
                    SearchEndDate, SearchOutStartDate, SearchOutEndDate,
                    CreateUser, SalesmanId, curPageIndex,
                    APPConstants.PageMinSize, DeliverStartDate, DeliverEndDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }


    /**
     * 数据加载适配器
     */
    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // Each call returns a new adapter over the shared listData; selectAll casts this.adapter
        // to this type to reach isSelect.
        return new BatchIOOutListAdapter(this, listData);
    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof BusinessData)//业务数据
            {
                BusinessData tmp = (BusinessData) data;
                // Any reply with a false success flag goes to the failure branch, whatever its
                // action.
                if (tmp.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("IOBusiness.QueryIOOUTList".equals(tmp.getActionName())) {
                        // A successful list reply adds its rows and closes the side menu if it is
                        // open, so the filtered results are visible.
                        addData(tmp, IOOutListDataAdapter.PARAM_IODate);
                        if (slidingMenu.isMenuShowing()) {
                            slidingMenu.toggle();
                        }
                    } else if ("IOBusiness.IOOUTBatch".equals(tmp.getActionName())) {
                        // The batch reply closes the dialog itself, because progressHandler is not
                        // sent a message from this branch.
                        targetProgress = 90;
                        progressDialog.dismiss();
                        timer.cancel();
                        // ErrorResult holds one entry per bill that was not processed. Each entry
                        // gives billno, errortype and mobilemessage.
                        JSONArray successData = tmp.getData().getJSONObject("Data")
                                .getJSONArray("ErrorResult");
                        if (tmp.getData().getJSONObject("Data").getJSONArray("ErrorResult").length() > 0) {
                            LinkedList<String> ls = new LinkedList<>();
                            for (int i = 0; i < successData.length(); i++) {
                                ls.add(successData.getJSONObject(i).getString("billno"));
                            }
                            // With one bill selected, a specific toast is shown: types 2, 4 and 5
                            // have fixed texts, and type 1 or any other code shows the server's
                            // mobilemessage. The list is then fetched again and the screen stays
                            // open.
                            if (selectCount == 1) {
                                if (successData.getJSONObject(0).getString("errortype").equals("2"))
                                    AndroidUtil.showToastMessage(this, "该单据含有序列号商品，不允许批量出库", Toast.LENGTH_SHORT);
                                else if (successData.getJSONObject(0).getString("errortype").equals("1"))
                                    AndroidUtil.showToastMessage(this, successData.getJSONObject(0).getString("mobilemessage").toString(), Toast.LENGTH_SHORT);
                                else if (successData.getJSONObject(0).getString("errortype").equals("4"))
                                    AndroidUtil.showToastMessage(this, "该仓库已停用，不允许批量出库", Toast.LENGTH_SHORT);
                                else if (successData.getJSONObject(0).getString("errortype").equals("5"))
                                    AndroidUtil.showToastMessage(this, "该单据经手人为空，不允许批量出库", Toast.LENGTH_SHORT);
                                else
                                    AndroidUtil.showToastMessage(this, successData.getJSONObject(0).getString("mobilemessage").toString(), Toast.LENGTH_SHORT);
                                query();
                            } else {
                                // With several bills selected, the alert lists the rejected bill
                                // numbers in LinkedList form, for example "[A, B]". Confirming it
                                // closes the activity.
                                alert("批量出库成功，下列单据含有序列号商品或销售单已作废，不允许批量出库\n" + ls, "确定", (dialog, which) -> onConfirmFinish(dialog, which));
                            }

                        } else {
                            // With no rejected bills, the server message is shown and the activity
                            // closes.
                            AndroidUtil.showToastMessage(this, tmp.getData().getString(BusinessData.RP_Message), Toast.LENGTH_SHORT);
                            finish();
                        }
                        // This reset runs after each of the three outcomes above. It clears the
                        // count, the selection and the select-all state, and sets the shared
                        // BaseTabListActivity reload flag.
                        allCount.setText("共0条");
                        selectCount = 0;
                        selectedDataList = null;
                        selectedDataList = new LinkedList<>();
                        selectAllBtn.setText("全选");
                        isAllSelect = false;
                        BaseTabListActivity.isRunReloadOnce = true;
                        return;
                    } else if ("IOBusiness.IOOUTBatchState".equals(tmp.getActionName())) {
                        // The parsed Index value is discarded; progress moves by a fixed 10 for
                        // each state reply.
                        StringUtil.StringToInt(tmp.getData().getJSONObject("Data")
                                .getString("Index").toString());
                        targetProgress += 10;
                        // Polling stops after the eighth state reply (10, 20 … 80), so the bar
                        // waits at 80 until the batch reply arrives.
                        if (targetProgress == 80) {
                            timer.cancel();
                        }
                        progressHandler.sendEmptyMessage(0x111);
                        return;

                    }
                } else {
                    // A failed batch stops polling and closes the dialog before the timeout check
                    // below.
                    if ("IOBusiness.IOOUTBatch".equals(tmp.getActionName())) {
                        timer.cancel();
                        progressDialog.dismiss();
                    }
                    // A timeout on either the list query or the batch offers a retry. Confirming
                    // it refreshes the list; cancelling only closes the prompt.
                    if (("IOBusiness.QueryIOOUTList".equals(tmp.getActionName()) && BusinessData.TimeOutCode.equals(tmp.getData().getString(BusinessData.RequstState)))
                            || "IOBusiness.IOOUTBatch".equals(tmp.getActionName()) && BusinessData.TimeOutCode.equals(tmp.getData().getString(BusinessData.RequstState))) {
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", (dialog, which) -> onRetryRefresh(dialog, which), (dialog, which) -> onNoOpCancel(dialog, which));
                    } else {
                        AndroidUtil.showToastMessage(this, tmp.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        // a failed list query can arrive before any batch run created the timer or dialog
                        if (timer != null) {
                            timer.cancel();
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void onNoOpCancel(DialogInterface dialog, int which) {
    }

    /**
     * Used by the multi-bill failure alert, so the user leaves the screen once they have read the
     * rejected bill numbers.
     */
    private void onConfirmFinish(DialogInterface dialog, int which) {
        this.finish();
    }

    /**
     * Shows the list view again and hides the empty-data view before asking the base class to
     * refresh.
     */
    private void onRetryRefresh(DialogInterface dialog, int which) {
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    /**
     * 公共order参数，根据这个参数与返回的list_data长度顺序一致对应
     */
    @Override
    public void initListItemKey() {
        // Clearing first keeps repeated calls from adding the keys twice.
        listItemKey.clear();
        listItemKey.add(IONotOutListDataAdapter.PARAM_IOId);
        listItemKey.add(IONotOutListDataAdapter.PARAM_IONo); //出库单号
        listItemKey.add(IONotOutListDataAdapter.PARAM_IOState); //出库状态
        listItemKey.add(IONotOutListDataAdapter.PARAM_IODate); //出库日期
        listItemKey.add(IONotOutListDataAdapter.PARAM_BusiNo); //业务单号
        listItemKey.add(IONotOutListDataAdapter.PARAM_CRName);
        listItemKey.add(IONotOutListDataAdapter.PARAM_CRType);
        listItemKey.add(IONotOutListDataAdapter.PARAM_WarehouseName);
        listItemKey.add(IONotOutListDataAdapter.PARAM_BranchName);
        listItemKey.add(IONotOutListDataAdapter.PARAM_BusiType);
        listItemKey.add(IONotOutListDataAdapter.PARAM_WriteBack);
        listItemKey.add(IONotOutListDataAdapter.PARAM_IOType);
        listItemKey.add(IONotOutListDataAdapter.PARAM_HasRead);
        listItemKey.add(IONotOutListDataAdapter.PARAM_WarehouseId);
    }

    /**
     * Clears every side-menu filter but sets write-back to "0" rather than empty. It also removes
     * the warehouse picker's branch binding, including one set for a non-system-branch user in
     * initViews. No query is sent; the list is only reloaded through the finish controls.
     */
    private void resetSearchFilters() {
        ((SearchDropDownView) menuroot.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.createEndDate)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.saleStartDate)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.saleEndDate)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.deliverStartDate)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.deliverEndDate)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.busiType)).setText("");//清空
        ((SearchDropDownView) menuroot.findViewById(R.id.operator_user)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.warehouse_search)).setText("");
        ((SearchDropDownView) menuroot.findViewById(R.id.warehouse_search)).setBranchId("");
        ((SearchDropDownView) menuroot.findViewById(R.id.write_back_search)).setText("0");
        ((SearchRemarkEditText) menuroot.findViewById(R.id.remark)).setText("");
    }

    @Override
    public void setNoData(boolean isNoData) {
        // Switches between the pull-down list and the empty-data view, so only one of the two is
        // visible.
        if (isNoData) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        } else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the side menu's clear button is registered with this listener, so any other view id
        // is ignored after the tracking call.
        if (v.getId() == R.id.clear_btn) {
            resetSearchFilters();
        }
    }
}
