/*
 * Lists suppliers with their opening payable balances, one page at a time, and opens a supplier's
 * detail when a row is tapped. onCreate builds the title bar and sends the first query. query asks
 * SupplierBusiness for one page using searchKey and curPageIndex, and the reply comes back through
 * handle. On success handle appends rows with addData; on failure it offers a retry dialog or
 * shows the server message. The title bar's search button toggles between opening the search field
 * and reloading with its text. While the activity is resumed an accelerometer listener is
 * registered, and code 10 arriving on messageHandler opens this module's help page.
 */
package com.obbedor.wise.seller.activity.init;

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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.InitSupplierListDataAdapter;
import com.obbedor.wise.seller.business.SupplierBusiness;

import java.util.Map;

import org.json.JSONException;

/**
 * 供应商期初应付欠款
 */

public class InitPayListActivity extends  BaseListActivity{
    private String logTag = "InitPayListActivity";
    SupplierBusiness supplierBusiness = null;
    /**
     * Starts empty, so the first query has no filter; it only changes when the search button is
     * tapped while the search field is shown.
     */
    private String searchKey = "";
    private TitleBarView titleBar = null;
    @Override
    public void onCreate(Bundle savedInState)
    {
        super.onCreate(savedInState);
        // messageHandler is a field initializer, so it is already built when onCreate runs and the
        // listener gets a non-null handler.
        sensorEventListener= new JoyinWiseSensorEventListener(messageHandler);
        initViews();
        // Must follow initViews, because query uses supplierBusiness, which is only created there.
        query();//初始查一次
    }

    private void initViews()
    {
        supplierBusiness = new SupplierBusiness(this);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("期初应付欠款");

        // The same button does two jobs: the first tap opens the search field, and the next tap
        // runs the search.
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // For example, with the field shown and "abc" typed, searchKey becomes "abc" and
                // reLoad restarts the list from the filtered query.
                if(titleBar.getSearchIsShow())
                {
                    searchKey = titleBar.getSearchValue();
                    reLoad();
                }else
                {
                    titleBar.showSearchCondition(true,"名称、联系人、联系电话");
                }
            }
        },"查询供应商");
    }

    @Override
    public void query() {

        try {
            // Requests one page of PageMiddleSize rows for the current page index. A JSONException
            // while building the request is only printed, and the base query step still runs.
            supplierBusiness.queryInitSupplier(searchKey,curPageIndex, APPConstants.PageMiddleSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }

    @Override
    public int getLayout()
    {
        return R.layout.init_custom_supplier_list;
    }

    @Override
    public void handle(Object data, MessageType type)
    {
        BusinessData busData;
        try {
            // Replies that are not BusinessData are ignored.
            if (data instanceof BusinessData) {
                busData = (BusinessData) data;

                boolean isSuc = busData.getData().getBoolean(BusinessData.RP_IsSuccess);
                if (isSuc)
                {
                    // Successful replies from any other action are dropped, so only supplier query
                    // results reach the list.
                    if(SupplierBusiness.ACT_QueryInitSupplier.equals(busData.getActionName()))
                    {
                        this.addData(busData,"");
                    }
                } else {

                    // A retry is only offered when the supplier query itself reports the timeout
                    // state code.
                    if(SupplierBusiness.ACT_QueryInitSupplier.equals(busData.getActionName()) &&
                            BusinessData.TimeOutCode.equals(busData.getData().getString(BusinessData.RequstState))
                      )
                    {
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                // Shows the list again and hides the empty view before refreshing,
                                // so a previous no-data state does not hide the retried results.
                                mPullDownView.setVisibility(View.VISIBLE);
                                llNoDataRoot.setVisibility(View.GONE);
                                onRefresh();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only records the click, and the list is left as it was.
                                VdsAgent.onClick(this, dialog, which);
                            }
                        });
                    }else
                    {
                        // Every other failure, including one from a different action, shows the
                        // server's message text in a dialog.
                        this.sendMessageToActivity(busData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }
    @Override
    public ArrayAdapter<Map<String,Object>> getListDataAdapter(){
        return new InitSupplierListDataAdapter(this,listData);
    }

    @Override
    public void initListItemKey() {
        // Clearing first keeps the key list free of duplicates if this is called more than once.
        this.listItemKey.clear();
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_SupplierName);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_SupplierId);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_InitPayAmt);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_SupplierCode);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_ClassName);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_SupplierLink);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_SupplierTel);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_SupplierFax);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_SupplierEmail);
        this.listItemKey.add(InitSupplierListDataAdapter.PARAM_PayablesStr);

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        try
        {
            // Taps while the list is refreshing are ignored, since listData may be changing.
            if(!this.getIsRefreshing())
            {
                // Any exception here is swallowed and the tap does nothing, for example a position
                // past the end of listData or a row without a supplier id.
                Object obj = listData.get(position)
                        .get(InitSupplierListDataAdapter.PARAM_SupplierId);
                Intent intent = new Intent();
                intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
                intent.putExtra("Id", obj.toString());
                // Marks the detail as a supplier rather than a customer, and passes the opening
                // payable amount as TotalAmt.
                intent.putExtra("is_custom", false);
                intent.putExtra("CanOperate", true);
                intent.putExtra("TotalAmt", this.listData.get(position).get(InitSupplierListDataAdapter.PARAM_InitPayAmt).toString());
                startActivity(intent);
            }
        }catch(Exception e)
        {
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open search field first, and only leaves the activity when no search
            // field is shown.
            if(titleBar.getSearchIsShow())
            {
                titleBar.hideSearch();
                return true;
            }else
            {
                return super.onKeyDown(keyCode, event);
            }
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public void setNoData(boolean isNoData) {
        // Shows either the pull-down list or the empty placeholder, never both.
        if(isNoData)
        {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        }else{
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        if(sensorManager!=null)
        {
            // Registers on every resume and unregisters in onStop, so shake detection only runs
            // while the screen is in the foreground.
            sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(sensorManager!=null)
        {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    // Code 10 opens help only when IsOpenHelpPage is false, which keeps repeated
                    // events from stacking help pages.
                    if(!IsOpenHelpPage){
                        shakeAction();
                    }
                    break;

            }
        }
    };

    public void shakeAction ()
    {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        // The module id makes the help page show the content for opening supplier payables.
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Init_Pay);
        startActivity(intent);
    }
}
