/*
 * Shows the handling history of one online sale order and lets the user open the documents the
 * history mentions. onCreate asks SaleOrderBusiness for the log of the order whose id comes in the
 * "SaleId" extra. The reply comes back through handle, which passes the entry array to
 * buildLogList to inflate one row per entry. Rows tied to a sale, outbound or return document get
 * a click listener. For non-admin users, the matching open method first fetches the document and
 * asks the server about warehouse permission before starting the detail screen. An accelerometer
 * listener drives shakeHandler, which opens the help page.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.ResultCallBack;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleOrderBusiness;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOnlineSaleLogActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener needs shakeHandler, which is a field initializer and so already exists
        // here; it must be built before the first onResume registers it.
        setContentView(R.layout.activity_order_online_sale_log);

        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);

        TitleBarView title = (TitleBarView) findViewById(R.id.title);
        title.setTitle("处理记录");

        // The rows are not drawn here; handle draws them when it receives a BusinessData that
        // carries this query's action name.
        SaleOrderBusiness busi = new SaleOrderBusiness(this);
        busi.queryOnlineSaleLog(getIntent().getStringExtra("SaleId"));
    }

    @Override
    public void handle(Object obj, MessageType msgType) {
        try {
            // Objects that are not BusinessData are ignored.
            if (obj instanceof BusinessData) {
                BusinessData data = (BusinessData) obj;
                // A failed reply shows its server message as a dialog, whatever the action. A
                // successful reply builds the list only for the log query action, so other
                // successful replies are dropped.
                if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_SaleOrder_QueryOnlineSaleLogBySaleId".equals(data.getActionName())) {
                        buildLogList(data.getData().getJSONArray("Data"));
                    }
                } else {
                    sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            // A JSONException here, including one thrown from buildLogList, is only printed. Rows
            // added before the bad entry stay on screen and later ones are not added.
            e.printStackTrace();
        }

    }

    /**
     * Appends one inflated row per log entry to ll_list, in array order, without removing rows
     * already there. Each entry's BusiType picks the flag label, the description text, an optional
     * document line and an optional click target.
     */
    private void buildLogList(JSONArray arr) throws JSONException{
        LinearLayout llList = (LinearLayout)findViewById(R.id.ll_list);

        for(int i=0;i<arr.length();i++){
            // Inflated with no parent; the row is attached to the list by addView at the end of
            // each iteration.
            View logItem = getLayoutInflater().inflate(R.layout.item_order_online_sale_log,null);

            JSONObject obj = arr.getJSONObject(i);
            String  flagName = "";
            String  infoText="";
            // Names are read through BusiUtil.getValue. BusiType, BusiNo, BusiId and HandleDate
            // use the throwing org.json getters, so an entry missing any of them stops the whole
            // loop with a JSONException.
            String  busiUserName = BusiUtil.getValue(obj,"BusiUserName");
            String  createUserName= BusiUtil.getValue(obj,"CreateUserName");
            String  clientName= BusiUtil.getValue(obj,"ClientName");
            int busiType = obj.getInt("BusiType");
            String busiNo = obj.getString("BusiNo");
            String bill = "";
            // Stays null unless the type refers to a document; a null listener later hides the
            // arrow and leaves the row unclickable.
            View.OnClickListener listener = null;
            // Captured by the click lambdas below. Each iteration declares its own variable, so
            // every row opens its own document.
            String busiId = obj.getString("BusiId");
            // A BusiType outside 0 to 13 matches no case and leaves the flag, text and bill empty,
            // so the row shows only its date.
            switch (busiType){
                case 0: //在网店下单
                    // A type 0 entry that carries OrderPayNo keeps an empty flag and text; only
                    // entries without it read as an order placement.
                    if(!obj.has("OrderPayNo")) {
                        flagName = "下单";
                        infoText = String.format(Locale.CHINA, "客户%s在网店下单", clientName);

                    }
                    break;
                case 1: //在网店支付
                    flagName = "支付";
                    infoText = String.format(Locale.CHINA, "客户%s在网店支付", clientName);

                    break;
                case 2: //取消订单
                    flagName = "关闭";
                    infoText = String.format(Locale.CHINA, "客户%s取消了订单", clientName);

                    break;
                case 3: //关闭订单
                    flagName = "关闭";
                    // A missing close reason goes through StringUtil.replaceNullStr before
                    // formatting.
                    infoText = String.format(Locale.CHINA, "由%s关闭了订单，关闭原因：%s",createUserName
                            ,StringUtil.replaceNullStr(BusiUtil.getValue(obj,"CloseReason")));
                    // The refund line is set only when BusiNo is not empty; otherwise the bill
                    // view is hidden further down.
                    if (StringUtil.isStringNotEmpty(busiNo)) {
                        bill = "货款已退回，流水号：" + busiNo ;
                    }
                    break;
                case 4: //支付超时订单超时未支付订单，由系统自动关闭
                    infoText = "支付超时，系统自动关闭订单";
                    if (StringUtil.isStringNotEmpty(busiNo)) {
                        bill = "货款已退回，流水号：" + busiNo ;
                    }
                    flagName = "关闭";
                    break;
                case 5: //改价
                    flagName = "改价";
                    infoText = String.format(Locale.CHINA, "%s修改了订单价格",createUserName);
                    break;
                // Types 6 to 12 each set a document line from BusiNo and a listener; types 0 to 5
                // and 13 never set a listener.
                case 6: //销售单ID：接单
                    flagName = "接单";
                    bill = "销售单  " + busiNo ;
                    listener = (v)->onAcceptOrderClick(busiId,v);
                    infoText = String.format(Locale.CHINA, "由%s操作接单，%s经手",createUserName,busiUserName);
                    break;
                case 7: //销售单ID：取消接单
                    flagName = "取消接单";
                    bill = "销售单  " + busiNo ;
                    listener = (v)->onCancelAcceptClick(busiId,v);
                    infoText = String.format(Locale.CHINA, "%s作废销售单，订单状态变更为待接单",createUserName);

                    break;
                case 8: //出库单ID：发货
                    flagName = "发货";
                    bill ="出库单  " + busiNo ;

                    listener = (v)->onDeliverClick(busiId,v);
                    infoText = String.format(Locale.CHINA, "由%s操作发货，%s经手",createUserName,busiUserName);
                    break;
                case 9: //出库单ID：取消发货
                    flagName = "取消发货";
                    bill = "出库单  " + busiNo ;
                    listener = (v)->onCancelDeliverClick(busiId,v);
                    infoText = String.format(Locale.CHINA, "%s作废出库单，订单状态变更为待发货",createUserName);
                    break;
                case 10://退货单ID：退货
                    flagName = "退货";
                    bill = "退货单  " + busiNo ;
                    listener = (v)->onReturnClick(busiId,v);
                    infoText = String.format(Locale.CHINA, "由%s操作退货，%s经手",createUserName,busiUserName);
                    break;

                case 11://ID：取消退货
                    flagName = "取消退货";
                    bill = "退货单  " + busiNo ;
                    listener = (v)->onCancelReturnClick(busiId,v);
                    infoText = String.format(Locale.CHINA, "%s作废退货单",createUserName);
                    break;
                case 12://ID：接单
                    // When getIsOpenIO is false the label is the combined accept-and-ship one;
                    // otherwise it is plain accept.
                    flagName = !UserLoginInfo.getInstances().getIsOpenIO() ? "接单并发货" : "接单";
                    bill = "销售单" + busiNo;
                    listener = (v)->onAcceptClick(busiId,v);
                    infoText = String.format(Locale.CHINA, "由%s操作接单，%s经手",createUserName,busiUserName);
                    break;

                case 13:
                    flagName = "修改";
                    infoText = String.format(Locale.CHINA, "%s修改了订单商品信息",createUserName);
                    break;
            }
            ((TextView)logItem.findViewById(R.id.tv_flag)).setText(flagName);
            ((TextView)logItem.findViewById(R.id.tv_date)).setText(obj.getString("HandleDate"));
            ((TextView)logItem.findViewById(R.id.tv_info)).setText(infoText);
            TextView tvBill = logItem.findViewById(R.id.tv_bill_info);
            tvBill.setText(bill);
            // Rows without a document line collapse the bill view instead of leaving a blank gap.
            if(StringUtil.isStringEmpty(bill))
                tvBill.setVisibility(View.GONE);
            // Rows with no document hide the right arrow and get no click listener.
            if(listener == null){
                logItem.findViewById(R.id.iv_right_arrow).setVisibility(View.GONE);
            }else{
                logItem.setOnClickListener(listener);

            }

            llList.addView(logItem);

        }
    }
    /**
     * Types 6, 7 and 12 all open the sale detail through openSaleDetail.
     */
    private void onAcceptOrderClick(String id, View view) {//接单
        openSaleDetail(id);
    }

    private void onCancelAcceptClick(String id, View view) {//取消接单

        openSaleDetail(id);
    }

    /**
     * Outbound documents open only when getIsOpenIO is true; otherwise a short toast is shown and
     * nothing opens.
     */
    private void onDeliverClick(String id, View view) {//发货

        if(UserLoginInfo.getInstances().getIsOpenIO()){
            openIOOutDetail(id);
        }else{
            AndroidUtil.showToastMessage(this,"请开启出入库后查看该单据",Toast.LENGTH_SHORT);
        }

    }

    /**
     * Same rule as onDeliverClick for cancelled outbound entries.
     */
    private void onCancelDeliverClick(String id, View view) {//取消发货
        if(UserLoginInfo.getInstances().getIsOpenIO()){
            openIOOutDetail(id);
        }else{
            AndroidUtil.showToastMessage(this,"请开启出入库后查看该单据",Toast.LENGTH_SHORT);
        }
    }

    /**
     * Both return entries, types 10 and 11, open the return detail.
     */
    private void onReturnClick(String id, View view) {//退货
        openSaleReturnDetail(id);

    }
    private void onCancelReturnClick(String id, View view) {//取消退货
        openSaleReturnDetail(id);

    }

    private void onAcceptClick(String id, View view) {//接单
        openSaleDetail(id);

    }
    /**
     * Admins open the sale detail at once. Other users pass through three steps: the
     * Perm_LookOtherBill base permission check, a query of the sale by id, and a warehouse
     * permission request whose form depends on whether the sale spans several warehouses. Each
     * failure ends in a toast, and no screen opens.
     */
    private void openSaleDetail(String saleId){
        if(UserLoginInfo.getInstances().getIsAdmin()) {
            Intent it = new Intent(WiseActions.SaleDetail_Action);
            it.putExtra("SaleId", saleId);
            startActivity(it);
        }else{
            // When getBasePerm returns true for this permission, the method stops with the
            // no-permission toast before any request is sent.
            if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBill)){
                showToastMessage(getString(R.string.no_perm_see_bill));
                return;
            }

            JSONObject params = new JSONObject();
            try {
                params.put("SaleId",saleId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Any error from the sale query is reported as a missing bill permission.
            AsyncRequestUtil.getInstance(this).request(new ResultCallBack() {
                @Override
                public void onError(JSONObject result) {
                    showToastMessage(getString(R.string.no_perm_see_bill));
                }

                @Override
                public void onSuccess(JSONObject result) throws JSONException {
                    // A new params object, separate from the sale query's, carries the user id for
                    // the warehouse check.
                    JSONObject params = new JSONObject();
                    params.put("UserId", UserLoginInfo.getInstances().getUserId());
                    // IsMultiWarehouse defaults to 0 when absent, so a sale without the flag takes
                    // the single-warehouse branch.
                    int isMultiWarehouse = BusiUtil.getValue(result.getJSONObject("Data"), "IsMultiWarehouse", 0);
                    if (isMultiWarehouse == 1) {
                        // The whole SaleDetails array is sent as WarehouseIds; the reply's Data is
                        // read as an array of objects with a Perm flag.
                        params.put("WarehouseIds", result.getJSONObject("Data").getJSONArray("SaleDetails"));
                        AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(new ResultCallBack() {
                            @Override
                            public void onError(JSONObject result) {

                                showToastMessage("对不起，您当前无单据仓库权限");
                            }

                            @Override
                            public void onSuccess(JSONObject result) throws JSONException {
                                JSONArray arr = result.getJSONArray("Data");
                                // Every entry must have Perm true, and the first false one stops
                                // with a toast. An empty Data array passes the loop and opens the
                                // detail.
                                for(int i=0;i<arr.length();i++){
                                    if(!arr.getJSONObject(i).getBoolean("Perm")){
                                        showToastMessage("对不起，您当前无单据仓库权限");
                                        return;
                                    }
                                }
                                Intent it = new Intent(WiseActions.SaleDetail_Action);
                                it.putExtra("SaleId", saleId);
                                startActivity(it);
                            }
                        }, params, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                    }else{
                        // In the single-warehouse form, the reply's Data is read as one boolean.
                        params.put("WarehouseId", result.getJSONObject("Data").getString("WarehouseId"));

                        AsyncRequestUtil.getInstance(OrderOnlineSaleLogActivity.this).request(new ResultCallBack() {
                            @Override
                            public void onError(JSONObject result) {

                                showToastMessage("对不起，您当前无单据仓库权限");
                            }

                            @Override
                            public void onSuccess(JSONObject result) throws JSONException {

                                if (result.getBoolean("Data")) {
                                    Intent it = new Intent(WiseActions.SaleDetail_Action);
                                    it.putExtra("SaleId", saleId);
                                    startActivity(it);
                                } else {
                                    showToastMessage("对不起，您当前无单据仓库权限");
                                }
                            }
                        }, params, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                    }
                }
            },params,APPUrl.URL_SaleAndStorage_Sale_QuerySaleById);
        }
    }
    /**
     * Applies the same gate as openSaleDetail to an outbound document, but without a
     * multi-warehouse branch: the document's WarehouseId is always checked alone.
     */
    private void openIOOutDetail(String id) {
        if(UserLoginInfo.getInstances().getIsAdmin()) {
            Intent it = new Intent(WiseActions.IOOutDetail_Action);
            it.putExtra("IOId", id);
            startActivity(it);
        } else {
            if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBill)){
                showToastMessage(getString(R.string.no_perm_see_bill));
                return;
            }

            JSONObject params = new JSONObject();
            try {
                params.put("IOId",id);
                // The outbound query sends IOState "1" along with the id.
                params.put("IOState","1");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This request overload takes the success callback first, then the error callback,
            // then the params and the URL.
            AsyncRequestUtil.getInstance(this).request(result -> {
                JSONObject params1 = new JSONObject();
                params1.put("UserId", UserLoginInfo.getInstances().getUserId());
                params1.put("WarehouseId", result.getJSONObject("Data").getString("WarehouseId"));

                // The permission reply's Data must be true to open the detail; false or an error
                // gives the warehouse toast.
                AsyncRequestUtil.getInstance(this).request(result1 -> {

                    if (result1.getBoolean("Data")) {
                        Intent it = new Intent(WiseActions.IOOutDetail_Action);
                        it.putExtra("IOId", id);
                        startActivity(it);
                    } else {
                        showToastMessage("对不起，您当前无单据仓库权限");
                    }
                }, result1 -> {
                    showToastMessage("对不起，您当前无单据仓库权限");
                }, params1, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
            }, result -> {
                showToastMessage("对不起，您当前无单据仓库权限");
            },params,APPUrl.URL_IO_OUT_Detail);
        }
    }
    /**
     * Mirrors openSaleDetail for return documents. Admins open directly; others pass the base
     * permission check, then the return is fetched and its warehouses are checked in single or
     * multi form.
     */
    private void openSaleReturnDetail(String id) {
        if(UserLoginInfo.getInstances().getIsAdmin()) {
            Intent it = new Intent(WiseActions.SaleReturnDetail_Action);
            it.putExtra("ReturnId", id);
            startActivity(it);
        } else {
            if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBill)){
                showToastMessage(getString(R.string.no_perm_see_bill));
                return;
            }

            JSONObject params = new JSONObject();
            try {
                params.put("ReturnId",id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AsyncRequestUtil.getInstance(this).request(result -> {
                JSONObject params1 = new JSONObject();
                params1.put("UserId", UserLoginInfo.getInstances().getUserId());
                // An absent IsMultiWarehouse reads as 0, which selects the single-warehouse
                // branch.
                int isMultiWarehouse = BusiUtil.getValue(result.getJSONObject("Data"), "IsMultiWarehouse", 0);
                if(isMultiWarehouse == 1) {
                    params1.put("WarehouseIds", result.getJSONObject("Data").getJSONArray("SaleDetails"));
                    AsyncRequestUtil.getInstance(this).request(result1 -> {
                        // As in openSaleDetail, every Perm must be true, and an empty array lets
                        // the detail open.
                        JSONArray arr = result1.getJSONArray("Data");
                        for(int i=0;i<arr.length();i++){
                            if(!arr.getJSONObject(i).getBoolean("Perm")){
                                showToastMessage("对不起，您当前无单据仓库权限");
                                return;
                            }
                        }

                        Intent it = new Intent(WiseActions.SaleReturnDetail_Action);
                        it.putExtra("ReturnId", id);
                        startActivity(it);
                    }, result1 -> {
                        showToastMessage("对不起，您当前无单据仓库权限");
                    }, params1, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                }else{
                    params1.put("WarehouseId", result.getJSONObject("Data").getString("WarehouseId"));
                    AsyncRequestUtil.getInstance(this).request(result1 -> {
                        if (result1.getBoolean("Data")) {
                            Intent it = new Intent(WiseActions.SaleReturnDetail_Action);
                            it.putExtra("ReturnId", id);
                            startActivity(it);
                        } else {
                            showToastMessage("对不起，您当前无单据仓库权限");
                        }
                    }, result1 -> {
                        showToastMessage("对不起，您当前无单据仓库权限");
                    }, params1, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                }

            }, result -> {
                showToastMessage("对不起，您当前无单据仓库权限");
            },params,APPUrl.URL_SaleAndStorage_SaleReturn_QuerySaleReturnById);
        }
    }

    // Opens the help page when the device is shaken
    Handler shakeHandler = new Handler() {
        // Created by a field initializer, so it is built with the activity instance, before
        // onCreate runs.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            // Only message code 10 is handled. The inherited IsOpenHelpPage flag stops a second
            // help page from opening while it is set.
            switch (msg.what) {
                case 10:
                    if(!IsOpenHelpPage)
                        shakeAction();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // sensorManager is inherited and may be null, in which case no shake is detected.
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
        }
    }


    @Override
    protected void onStop() {

        super.onStop();
        // Removal happens in onStop rather than onPause, so shakes are still detected while the
        // activity is paused but still visible.
        if (sensorManager != null) {

            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens the help page for the Online_Detail_Handle module, using the inherited baseContext.
     */
    public void shakeAction(){
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId",HelpCenterModuleIdConstantForOrderPlus.Online_Detail_Handle);
        startActivity(intent);
    }
}
