/*
 * Shows a paged list of either customers or suppliers and hands the tapped row back to the calling
 * screen. The "is_custom" extra is read once in initView and then decides the business object used
 * by query, the row adapter, the row keys and the fields returned. onCreate builds the views and
 * then calls query. query reads the code and name filters and the branch from the sliding filter
 * menu and sends a request. handle receives the reply, adds rows, reloads after a removal or
 * reports an error. onItemClick puts id, name and money into the result with RESULT_OK and
 * finishes.
 */
package com.obbedor.wise.seller.activity.contacts;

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
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.CustomListDataAdapter;
import com.obbedor.wise.seller.adapter.SupplierListDataAdapter;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;

import java.util.Map;

import org.json.JSONException;

public class CustomSupplierSelectListActivity extends BaseListActivity
{
    private String className = CustomSupplierSelectListActivity.class.getSimpleName();

    CustomBusiness customBusiness = null;
    SupplierBusiness supplierBusiness = null;

    private EditText codeEdit;
    private EditText nameEdit;

    /**
     * Defaults to customer mode; initView overwrites it from the intent extra, and the extra's own
     * default of true keeps customer mode when the caller omits it.
     */
    private boolean isCustom = true;

    private View menuView = null;
    /**
     * initView must run before query, because query reads codeEdit, nameEdit and menuView, which
     * only initView assigns.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initView();
        query();
    }

    private void initView()
    {
        // The filter fields, branch selector and finish button live in the sliding menu's view, so
        // they are looked up through menuView rather than the activity layout.
        slidingMenu = initSlidingMenu(R.layout.sliding_custom_supplier_list_menu);

        menuView = slidingMenu.getMenu();
        supplierBusiness = new SupplierBusiness(this);
        customBusiness = new CustomBusiness(this);

        LinearLayout header = (LinearLayout)findViewById(R.id.header);
        header.setVisibility(View.GONE);
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("往来单位");

        codeEdit = (EditText)menuView.findViewById(R.id.code);
        nameEdit = (EditText)menuView.findViewById(R.id.name);

        // Read before the title buttons are set up, since both button labels and the add screen's
        // mode depend on it.
        isCustom = getIntent().getBooleanExtra("is_custom", true);

        if(!isCustom){
            initBaseList();
        }

        // Passes the current mode on, so the detail screen adds a customer or a supplier to match
        // this list.
        titleBarView.setBtnRightFirst(R.drawable.title_add_btn, new View.OnClickListener(){

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                Intent reIntent = new Intent(CustomSupplierSelectListActivity.this, CustomSupplierDetailActivity.class);
                reIntent.putExtra("is_custom", isCustom);
                startActivity(reIntent);
            }

        } , (isCustom?"新增客户":"新增供应商"));

        titleBarView.setBtnRightSecond(R.drawable.title_filter_btn, new View.OnClickListener(){

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                slidingMenu.showMenu();
            }

        } , (isCustom?"搜索客户":"搜索供应商"));
        // The finish row and its image button share menuClickListener, so tapping either one
        // applies the filters. setAddStatesFromChildren lets the row show its child's pressed
        // state.
        LinearLayout finLayout = (LinearLayout)menuView.findViewById(R.id.finish_btn);
        finLayout.setOnClickListener(menuClickListener);
        finLayout.setAddStatesFromChildren(true);
        ((ImageButton)menuView.findViewById(R.id.finish_img)).setOnClickListener(menuClickListener);
    }

    /**
     * Sends the request for the page curPageIndex with APPConstants.PageMiddleSize rows. Rows
     * arrive later in handle, not as a return value.
     */
    public void query()
    {
        try
        {
            String code = codeEdit.getText().toString();
            String name = nameEdit.getText().toString();
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();

            SearchDropDownView branchSelect = (SearchDropDownView) (menuView.findViewById(R.id.branch));
            String branchId = branchSelect.getSelectValue();
            // 非管理员且非总部用户只能查看本机构数据
            String userBranchId = "";
            if(!UserLoginInfo.getInstances().getIsAdmin() && !UserLoginInfo.getInstances().getIsSysBranch())
                userBranchId = UserLoginInfo.getInstances().getBranchId();

            if(isCustom)
            {
                // Only the branch, code, name, contact, sob and paging arguments carry values
                // here. The remaining positional strings are passed empty, except one fixed "0".
                customBusiness.queryCustom("", branchId, userBranchId, "", "", "", "", "", "", "", code, name, "", "",
                        "" , "",contactId, sobId, curPageIndex, APPConstants.PageMiddleSize,
                        "","","0","","","","","");
            }else{
                supplierBusiness.querySupplier(branchId, userBranchId, "", "", "", "", "", "", "", code, name, "",
                        "", contactId, sobId, curPageIndex, APPConstants.PageMiddleSize, "", "", "", "", "");
            }
        } catch (JSONException e) {
            // If building the request throws, no request is sent, but super.query() below still
            // runs.
            e.printStackTrace();
        }
        super.query();
    }

    @Override
    public int getLayout()
    {
        return R.layout.custom_supplier_select_list;
    }

    /**
     * Dispatches on the action name only when RP_IsSuccess is true. A customer query result also
     * closes an open filter menu, but a supplier result does not. Both remove actions show the
     * server message and reload the list.
     */
    @Override
    public void handle(Object obj, MessageType messageType)
    {
        try{
            if(obj instanceof BusinessData)
            {
                BusinessData data = (BusinessData) obj;
                if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
                {
                    if(CustomBusiness.ACT_QueryCustom.equals(data.getActionName()))
                    {
                        addData(data,"");
                        if(slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                    }else if(SupplierBusiness.ACT_QuerySupplier.equals(data.getActionName())){
                        addData(data,"");
                    }
                    else if(CustomBusiness.ACT_RemoveCustom.equals(data.getActionName()) )
                    {
                        sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        reLoad();
                    }else if(SupplierBusiness.ACT_RemoveSupplier.equals(data.getActionName()) )
                    {
                        sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        reLoad();
                    }
                }else{
                    // A failed query whose RequstState equals TimeOutCode gets a retry prompt. Any
                    // other failure, including a timed-out remove, just shows RP_Message.
                    if((CustomBusiness.ACT_QueryCustom.equals(data.getActionName())
                            || SupplierBusiness.ACT_QuerySupplier.equals(data.getActionName()))
                            && BusinessData.TimeOutCode.equals(data.getData().getString(BusinessData.RequstState)))
                    {
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog,int which)
                                    {
                                        VdsAgent.onClick(this, dialog, which);
                                        // Retry shows the list again, hides the empty view and
                                        // then refreshes. The cancel button does nothing beyond
                                        // the instrumentation call.
                                        mPullDownView.setVisibility(View.VISIBLE);
                                        llNoDataRoot.setVisibility(View.GONE);
                                        onRefresh();
                                    }
                                },
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog, int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                    }
                                });
                    }else{
                        sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // Must match isCustom, because the adapter reads the customer or supplier keys listed in
        // initListItemKey.
        return isCustom?new CustomListDataAdapter(this,listData):
                new SupplierListDataAdapter(this, listData);
    }

    @Override
    public void initListItemKey()
    {
        // Cleared first, so calling this again does not add the same keys twice.
        listItemKey.clear();
        if(isCustom)
        {
            // onItemClick reads the customer id, name and ReceivablesStr from each row, so those
            // keys appear here.
            listItemKey.add(CustomListDataAdapter.PARAM_CustomName);
            listItemKey.add(CustomListDataAdapter.PARAM_CustomId);
            listItemKey.add(CustomListDataAdapter.PARAM_CustomCode);
            listItemKey.add(CustomListDataAdapter.PARAM_ClientLink);
            listItemKey.add(CustomListDataAdapter.PARAM_ClassName);
            listItemKey.add(CustomListDataAdapter.PARAM_InitReceAmt);
            listItemKey.add(CustomListDataAdapter.PARAM_ClientTel);
            listItemKey.add(CustomListDataAdapter.PARAM_ClientEmail);
            listItemKey.add(CustomListDataAdapter.PARAM_AreaName);
            listItemKey.add(CustomListDataAdapter.PARAM_ReceivablesStr);
        }else{
            // Likewise, the supplier id, name and PayablesStr read in onItemClick appear in this
            // list.
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierName);
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierId);
            listItemKey.add(SupplierListDataAdapter.PARAM_InitPayAmt);
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierCode);
            listItemKey.add(SupplierListDataAdapter.PARAM_ClassName);
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierLink);
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierTel);
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierFax);
            listItemKey.add(SupplierListDataAdapter.PARAM_SupplierEmail);
            listItemKey.add(SupplierListDataAdapter.PARAM_PayablesStr);
        }

    }

    /**
     * 单击事件
     */
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
    {
        VdsAgent.onItemClick(this, parent, view, position, rowId);
        // Ignores taps while a refresh is running, and any position at or past listData.size(),
        // such as an extra row below the data.
        if(!getIsRefreshing() && position<listData.size())
        {
            String id, name, money;
            // Clears focus from the filter fields before the screen closes.
            clearEditFocus();

            if(isCustom)
            {
                // Each value is converted with toString, so a row missing one of these keys would
                // throw a NullPointerException here.
                id = listData.get(position).get(CustomListDataAdapter.PARAM_CustomId).toString();
                name = listData.get(position).get(CustomListDataAdapter.PARAM_CustomName).toString();
                money = listData.get(position).get(CustomListDataAdapter.PARAM_ReceivablesStr).toString();

            }else{
                id = listData.get(position).get(SupplierListDataAdapter.PARAM_SupplierId).toString();
                name = listData.get(position).get(SupplierListDataAdapter.PARAM_SupplierName).toString();
                money = listData.get(position).get(SupplierListDataAdapter.PARAM_PayablesStr).toString();
            }
            // The caller receives "id", "name" and "money" in both modes. "money" holds the
            // receivable string for customers and the payable string for suppliers.
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.putExtra("name", name);
            intent.putExtra("money", money);
            CustomSupplierSelectListActivity.this.setResult(RESULT_OK, intent);
            CustomSupplierSelectListActivity.this.finish();
        }
    }

    private void clearEditFocus()
    {
        codeEdit.clearFocus();
        nameEdit.clearFocus();
    }

    /**
     * Closes the filter menu and reloads, so the list is fetched again.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            slidingMenu.toggle();
            reLoad();
        }

    };
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //侧滑状态下监听返键
        boolean handled = false;
        // Back only closes an open filter menu. With the menu closed, back gets the base class
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing() == true)
        {
            slidingMenu.toggle();
            handled = true;
        }else{
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * true shows the empty-data view in place of the pull-down list; false restores the list.
     */
    public void setNoData(boolean flag) {
        //根据是否有数据切换列表与无数据视图
        if(flag)
        {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        }else{
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }
}
