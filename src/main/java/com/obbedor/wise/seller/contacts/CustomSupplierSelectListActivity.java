/*
 * Shows a paged list of either customers or suppliers, chosen by the "is_custom" intent extra, and
 * hands the tapped row's id, name and balance string back to the caller through setResult.
 * onCreate builds the views and then runs query, which reads the filters from the sliding menu and
 * calls the customer or supplier business query. handle receives the BusinessData results and
 * either appends rows with addData or shows a message. The isCustom flag, read once in initViews,
 * picks the business call, the adapter, the item keys and the extras read on click, so these four
 * must stay in step.
 */
package com.obbedor.wise.seller.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.CustomListDataAdapter;
import com.obbedor.wise.seller.adapter.SupplierListDataAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;

import java.util.Map;

import org.json.JSONException;

public class CustomSupplierSelectListActivity extends BaseListActivity {
    CustomBusiness customBusiness = null;
    SupplierBusiness supplierBusiness = null;
    private String tag = "CustomSupplierSelectListActivity";
    /**
     * Defaults to customer mode and is overwritten from the intent in initViews before query first
     * runs.
     */
    private boolean isCustom = true;
    private View menuView = null;

    private EditText codeEdit;
    private EditText nameEdit;

    /**
     * Shared by the finish container and its image button, so a tap on either closes the menu and
     * reloads.
     */
    private View.OnClickListener toggleMenuListener = v -> toggleSlidingMenu(v);

    /**
     * Toggling closes the open filter menu, then reLoad fetches the list again so the edited code,
     * name and branch filters apply.
     */
    private void toggleSlidingMenu(View view) {
        slidingMenu.toggle();
        reLoad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before query, because query reads codeEdit, nameEdit and menuView, which stay
        // null until initViews assigns them.
        initViews();

        query();
    }

    private void initViews() {
        // The menu layout holds the code and name edits, the branch dropdown and the finish
        // controls looked up below.
        slidingMenu = initSlidingMenu(R.layout.sliding_custom_supplier_list_menu);
        menuView = slidingMenu.getMenu();

        // Both business objects are created in either mode, but query and handle use only the one
        // that matches isCustom.
        supplierBusiness = new SupplierBusiness(CustomSupplierSelectListActivity.this);
        customBusiness = new CustomBusiness(CustomSupplierSelectListActivity.this);

        LinearLayout hearderView = ((LinearLayout) findViewById(R.id.header));
        hearderView.setVisibility(View.GONE);
        TitleBarView titleBarView = ((TitleBarView) findViewById(R.id.titleBar));
        titleBarView.setTitle("往来单位");

        codeEdit = (EditText) menuView.findViewById(R.id.code);
        nameEdit = (EditText) menuView.findViewById(R.id.name);

        // A missing extra means customer mode; it is read before the title buttons below, which
        // depend on it.
        isCustom = getIntent().getBooleanExtra("is_custom", true);

        if (!isCustom) {
            initBaseList();
        }

        // The add button opens the detail page in the same mode, and the filter button opens the
        // sliding menu; only the labels change with the mode.
        titleBarView.setBtnRightFirst(R.drawable.title_add_btn, v -> openDetailPage(v), isCustom ? "新增客户" : "新增供应商");
        titleBarView.setBtnRightSecond(R.drawable.title_filter_btn, v -> showSlidingMenu(v), isCustom ? "搜索客户" : "搜索供应商");

        LinearLayout finishBtn = (LinearLayout) menuView.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(toggleMenuListener);
        // Lets the container take on its children's pressed state, so the whole finish area shows
        // feedback.
        finishBtn.setAddStatesFromChildren(true);
        ImageButton finishImg = (ImageButton) menuView.findViewById(R.id.finish_img);
        finishImg.setOnClickListener(toggleMenuListener);
    }

    private void openDetailPage(View view) {
        Intent intent = new Intent(WiseActions.CustomSupplierDetail_Action);
        // Passes the mode on so the detail page works on a customer or a supplier to match this
        // list.
        intent.putExtra("is_custom", isCustom);
        startActivity(intent);
    }

    private void showSlidingMenu(View view) {
        slidingMenu.showMenu();
    }

    @Override
    public void query() {
        try {
            String code = codeEdit.getText().toString();
            String name = nameEdit.getText().toString();
            String chargeUserId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            // An empty selection is sent as-is along with the other filters.
            String branchId = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
            // Users who are neither admin nor in the system branch are limited to their own branch
            String userBranchId = !UserLoginInfo.getInstances().getIsAdmin() && !UserLoginInfo.getInstances().getIsSysBranch()
                    ? UserLoginInfo.getInstances().getBranchId() : "";
            //查询
            if (isCustom) {
                // The arguments are positional, so their order must match queryCustom;
                // curPageIndex and PageMiddleSize select the page, and unused filters are sent as
                // empty strings.
                customBusiness.queryCustom("", branchId, userBranchId, "", "", "",
                        "", "", "", "", code, name, "", "",
                        "", "", chargeUserId, sobId, curPageIndex,
                        APPConstants.PageMiddleSize, "", "", "0", "",
                        "", "", "", "", "", true);
            } else {
                // Takes the same filter values as the customer call, but in a shorter argument
                // list that must match querySupplier's order.
                supplierBusiness.querySupplier(branchId, userBranchId, "", "", "",
                        "", "", "", "", code, name, "", "",
                        chargeUserId, sobId, curPageIndex,
                        APPConstants.PageMiddleSize, "", "", "", "", "");
            }

        } catch (JSONException e) {
            // A JSON failure is only logged, and super.query below still runs.
            e.printStackTrace();
        }
        // Runs after the request has been sent, whichever branch was taken.
        super.query();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_custom_supplier_select_list;
    }

    @Override
    public void handle(Object resultObj, MessageType type) {
        try {
            if (resultObj instanceof BusinessData) {
                BusinessData busData = (BusinessData) resultObj;

                if (busData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("CustomBusiness.QueryCustom".equals(busData.getActionName())) {
                        addData(busData, "");
                        // After customer results arrive, an open filter menu is closed.
                        if (slidingMenu.isMenuShowing()) slidingMenu.toggle();
                    } else if (SupplierBusiness.ACT_QuerySupplier.equals(busData.getActionName())) {
                        addData(busData, "");
                    } else if ("CustomBusiness.removeCustom".equals(busData.getActionName())) {
                        sendMessageToActivity(busData.getData().getString(BusinessData.RP_Message),
                                MessageType.SHOW_DIALOG);
                        reLoad();
                    } else if (SupplierBusiness.ACT_RemoveSupplier.equals(busData.getActionName())) {
                        sendMessageToActivity(busData.getData().getString(BusinessData.RP_Message),
                                MessageType.SHOW_DIALOG);
                        reLoad();
                    }
                } else {
                    //下拉刷新连接超时特殊处理
                    if (("CustomBusiness.QueryCustom".equals(busData.getActionName())
                            || SupplierBusiness.ACT_QuerySupplier.equals(busData.getActionName()))
                            && BusinessData.TimeOutCode.equals(busData.getData()
                            .getString(BusinessData.RequstState))) {

                        // Only a timed-out query gets a retry prompt: OK runs retryRefresh and
                        // Cancel does nothing, while any other failure falls through to the plain
                        // message dialog.
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",
                                this::retryRefresh,
                                (dialog, which) -> {});
                    } else {
                        sendMessageToActivity(busData.getData()
                                .getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, so it can be passed as a method
     * reference; it shows the list and hides the empty view before refreshing.
     */
    private void retryRefresh(DialogInterface dialog, int which) {
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // Both adapters wrap the same listData, so the rows must carry the keys of the matching
        // mode.
        if (isCustom)
            return new CustomListDataAdapter(this, listData);
        else
            return new SupplierListDataAdapter(this, listData);
    }

    @Override
    public void initListItemKey() {
        // Clearing first keeps repeated calls from adding the same keys twice.
        listItemKey.clear();

        // The id, name and balance keys that onItemClick reads from a row are all listed here for
        // their mode.
        if (isCustom) {
            listItemKey.add(CustomListDataAdapter.PARAM_CustomName);// 客户名称
            listItemKey.add(CustomListDataAdapter.PARAM_CustomId);// 客户id
            listItemKey.add(CustomListDataAdapter.PARAM_CustomCode);// 客户编号
            listItemKey.add(CustomListDataAdapter.PARAM_ClientLink);// 联系人
            listItemKey.add(CustomListDataAdapter.PARAM_ClassName);// 客户分类
            listItemKey.add(CustomListDataAdapter.PARAM_InitReceAmt);// 初期应收
            listItemKey.add(CustomListDataAdapter.PARAM_ClientTel);// 电话
            listItemKey.add(CustomListDataAdapter.PARAM_ClientEmail);// 邮箱
            listItemKey.add(CustomListDataAdapter.PARAM_AreaName);// 地区名称
            listItemKey.add(CustomListDataAdapter.PARAM_ReceivablesStr);// 应收款
        } else {
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierName);// 供应商名称
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierId);// 供应商id
            listItemKey.add(SupplierListDataAdapter.PARAM_InitPayAmt);// 期初应付
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierCode);// 供应商编号
            listItemKey.add(SupplierListDataAdapter.PARAM_ClassName);// 供应商分类
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierLink);// 联系人
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierTel);// 电话
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierFax);// 传真
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierEmail);// 邮箱
            listItemKey.add(SupplierListDataAdapter.PARAM_PayablesStr);// 应付款
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Analytics hook that runs before the guards, so it fires even for ignored taps.
        VdsAgent.onItemClick(this, parent, view, position, id);
        // Taps are ignored while a refresh is in progress, because listData may be changing.
        if (getIsRefreshing()) return;
        // Positions with no data row are ignored, for example position 10 when listData holds 10
        // rows.
        if (position >= listData.size()) return;
        clearEditFocus();

        String id1 = "";
        String name = "";
        String money = "";

        if (isCustom) {
            // Each value is turned into a string with toString, so the caller always gets string
            // extras under id, name and money.
            id1 = listData.get(position).get(CustomListDataAdapter.PARAM_CustomId).toString();
            name = listData.get(position).get(CustomListDataAdapter.PARAM_CustomName).toString();
            money = listData.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();
        } else {
            id1 = listData.get(position).get(SupplierListDataAdapter.PARAM_SupplierId).toString();
            name = listData.get(position).get(SupplierListDataAdapter.PARAM_SupplierName).toString();
            money = listData.get(position).get(SupplierListDataAdapter.PARAM_PayablesStr).toString();
        }

        Intent intent = new Intent();
        intent.putExtra("id", id1);
        intent.putExtra("name", name);
        intent.putExtra("money", money);

        // The result only reaches a caller that started this activity for a result; finish then
        // returns control to it.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void clearEditFocus() {
        codeEdit.clearFocus();
        nameEdit.clearFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open filter menu first and consumes the event; otherwise the default
        // handling runs.
        if (keyCode == event.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }}

    @Override
    public void setNoData(boolean codeNoData) {
        if (codeNoData) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        } else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }
}
