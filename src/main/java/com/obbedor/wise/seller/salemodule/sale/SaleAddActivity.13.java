package com.obbedor.wise.seller.salemodule.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.event.ScanEvent;
import com.obbedor.wise.seller.activity.goods.select.event.ShowSelectedProductEvent;
import com.obbedor.wise.seller.activity.goods.select.simple.SelectSingleProductSimpleDialog;
import com.obbedor.wise.seller.activity.goods.select.simple.base.SelectSingleProductBaseContract;
import com.obbedor.wise.seller.activity.goods.select.simple.scan.ScanProductPresenter;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.activity.goods.select.util.SaleTranslateUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.TipActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增销售
 *
 */

public class SaleAddActivity extends BaseActivity implements View.OnClickListener
{
    AutoCompleteTextView clientNameView;
    private FormCanEditSaleSpinner clientSpinner;
    private FormEditText discountEdit;
    private String warehouseId;
    private FormEditText otherAmtEdit;
    private String lastSaleId;
    private FormEditText actualPayEdit;
    private JSONArray itemsArray;
    boolean isEditMode;
    private DropDownView salesmanDropDown;
    private String accountType;
    String branchId;
    private String salesmanId;
    private boolean hasSavedState;
    private String billNo;
    private TitleBarView titleBar;
    SaleAndStorageBusiness saleStorageBusiness;

    boolean isEditable;
    private String saleId;
    Timer timer;
    TimerTask timerTask;
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private String orderId;
    private double customerDeposit;
    private String warehouseName;
    private JSONObject billData;
    private int isCheckSalePrice;
    private boolean isRetail;
    private String clientRank;
    private boolean isDiscountEnabled;
    private ClientBusiUserUtil clientBusiUserUtil;
    private boolean isFromOrder;

    /**
     * 把SNlist添加至所有SN map的对应key中(原value+此时SNlist)
     * @param analysisSNs
     * @param productId
     */
    private void addSnListToMap(JSONArray analysisSNs, String productId){
        // The map is created even when the incoming list is empty, so later lookups can rely on
        // allSnMap being non-null after any call.
        if (allSnMap == null){
            allSnMap = new HashMap<String,List<JSONObject>>();
        }
        // Nothing to merge. Returning here also avoids putting an empty list under productId.
        if (analysisSNs.length() == 0) return;

        // New SNs are appended after the ones already stored for this product. Nothing is
        // replaced, and the same SN added twice appears twice.
        if (allSnMap.containsKey(productId)){
            List<JSONObject> list = allSnMap.get(productId);
            for (int i = 0; i < analysisSNs.length(); i++){
                try {
                    // An element that is not a JSON object is logged and skipped, so the stored
                    // list can be shorter than analysisSNs.
                    list.add(analysisSNs.getJSONObject(i));
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,list);
        }else{
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < analysisSNs.length(); i++){
                try {
                    list.add(analysisSNs.getJSONObject(i));
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            allSnMap.put(productId,list);
        }
    }

    /**
     * 判断sn计数是否一致
     * @return
     */
    private boolean isSnCountValid(){
        // An empty or null product list counts as valid.
        if (listData != null && listData.size() != 0){
            for (int i = 0; i < listData.size(); i++){
                Map singleMap = listData.get(i);
                String isSNManaged = singleMap.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
                double saleCount = StringUtil.strToDouble(singleMap.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                // Counts are enforced only when SN tracking is on and IsOpenIO is 0. Otherwise
                // every row passes.
                if (isOpenSn) {
                    if (IsOpenIO == 0) {
                        // A row is SN-managed unless its flag is "0" or empty.
                        if (!"0".equals(isSNManaged) && !StringUtil.isStringEmpty(isSNManaged)) {
                            if (singleMap.containsKey("SNList")) {
                                JSONArray psnListArr = (JSONArray) singleMap.get("SNList");
                                int size = (psnListArr != null) ? psnListArr.length() : 0;
                                // The integer SN count is compared with the double sale count, so
                                // a fractional count such as 2.5 never matches.
                                if (size != saleCount) {
                                    return false;
                                }
                            } else {
                                // An SN-managed row with no SNList entry at all fails, as does an
                                // empty SNList when saleCount is not 0.
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }else{
            return true;
        }
    }

    private String getJsonStringOrEmpty(JSONObject obj, String key)
    {
        // Returns "" both for a missing key and for a value that cannot be read as a string.
        if(obj.has(key)){
            try
            {
                return obj.getString(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return "";
            }
        }else
            return "";
    }
    @Override
    protected void onResume() {
        super.onResume();
        // 注册监听器函数
        if (sensorManager != null) {
            // The accelerometer listener is re-registered on every resume and removed in onStop.
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 取消监听器
        if (sensorManager != null) {
           sensorManager.unregisterListener(sensorEventListener);
        }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        timer.cancel();
    }

    public void sharkAction() {
        Intent i = new Intent();
        i.setClass(baseContext, HelpPageActivity.class);
        // A non-empty saleId selects the help page for copying a sale; otherwise the page for
        // adding one.
        if(StringUtil.isStringNotEmpty(saleId))
            i.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Copy);
        else
            i.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Add);
        startActivity(i);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Stops the timer as soon as the screen is finishing, without waiting for onDestroy.
        if(timer != null)
            timer.cancel();
    }

    private void initDepositView()
    {
        // The deposit section and its watcher exist only when the customer has a positive
        // remaining deposit.
        if(customerDeposit > 0)
        {
            final FormEditText deductDepositEdit = (FormEditText)findViewById(R.id.fet_deductDeposit);
            findViewById(R.id.ll_deposit).setVisibility(View.VISIBLE);
            TextView sale_order_deposit = (TextView)findViewById(R.id.sale_order_deposit);
            sale_order_deposit.setText("剩余订金："+ StringUtil.parseMoneySplitView(StringUtil.doubleToString(customerDeposit),BaseActivity.MoneyDecimalDigits));
            deductDepositEdit.addOnTextChangeListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence sequence, int i, int j, int k)
                {
                    double di = StringUtil.strToDouble(sequence.toString());
                    // Clamps the deduction to the remaining deposit, e.g. deposit 150 and input
                    // 200 resets the field to 150.
                    if (di > customerDeposit)
                    {
                        deductDepositEdit.setText(StringUtil.doubleToStr(customerDeposit, BaseActivity.MoneyDecimalDigits));
                        AndroidUtil.showToastMessage(baseContext, getString(R.string.deduction_deposit_larger), 1);
                    }else{
                        refreshDebt();
                        // For account types "1" and "2", actual pay = discounted total −
                        // deduction. Example: total 80, deduction 100 gives −20, so pay becomes
                        // 0.00 and the deduction is cut back to 80.
                        if ("1".equals(accountType) || "2".equals(accountType))
                        {
                            double deductDepositAmount = StringUtil.strToDouble(deductDepositEdit.getText());
                            double actAmount = StringUtil.strToDouble(discountEdit.getText()) - deductDepositAmount;
                            if (actAmount >= 0)
                                actualPayEdit.setText(StringUtil.doubleToString(actAmount));
                            else {
                                actualPayEdit.setText("0.00");
                                deductDepositEdit.setText(StringUtil.doubleToString(actAmount+deductDepositAmount));
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int i, int j, int k)
                {
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                }
            });
        }
        // This view is used for converting an order into a sale. Products come from the order, so
        // manual adding is hidden.
        titleBar.setTitle("新增订单转销售");
        findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
        if(StringUtil.isStringNotEmpty(billData.toString())){
           try {
               initOrderFormData();
           }catch(JSONException e){
               e.printStackTrace();
           }
        }
        DropDownView formatDate = (DropDownView)findViewById(R.id.saleDate);
        formatDate.setText(CommonUtil.getNowTimeStr());
    }

    /**
     * 计算总金额
     * */
    private double calcTotalAmount(String otherAmt)
    {
        double totalAmount = 0.0d;
        for(Map<String, Object> map : listData)
        {
            if(isDiscountEnabled)
            {
                double salePrice = BusiUtil.getValueFromMap(map,"SalePrice",0.0);
                // A missing rate defaults to 100, meaning no discount.
                double discountRate = BusiUtil.getValueFromMap(map, "DiscountRate", 100.0);
                // The entered price is kept as DiscountPrice, and SalePrice is rewritten to the
                // undiscounted price. The rows in listData are changed in place.
                map.put("DiscountPrice",map.get("SalePrice"));
                // A zero rate would divide by zero, so the original price is set to 0.
                if (discountRate == 0){
                    map.put("SalePrice",StringUtil.parseMoneyEdit("0",MoneyDecimalDigits));
                }else{
                    map.put("SalePrice",DoubleUtil.getPriceStr(DoubleUtil.div(salePrice,DoubleUtil.div(discountRate, 100)), BaseActivity.MoneyDecimalDigits));
                }
                // Adds the discount amount per row. Example: SalePrice 90 at rate 90 gives 100,
                // and with count 2 the row adds (100 − 90) × 2 = 20.
                totalAmount += DoubleUtil.mul(Double.toString(DoubleUtil.sub(map.get("SalePrice").toString(),map.get("DiscountPrice").toString())),
                                                        map.get("SaleCount").toString());
            }else{
                map.remove("DiscountPrice");
                map.remove("DiscountRate");
            }
        }
        // Without discounting, the result is just otherAmt. Example: 20 of discount plus otherAmt
        // 5 returns 25.
        return DoubleUtil.add(Double.toString(totalAmount), otherAmt);
    }


    private void checkUserWarehousePerm()
    {
        JSONObject reqData = new  JSONObject();

        try {
            reqData.put("UserId",clientBusiUserUtil.getClientBusiUserId());
            if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                // A set, so each warehouse is sent once however many rows use it. Rows with an
                // empty WarehouseId are left out.
                Set<String> warehouseIdList = new HashSet<>();
                // With no rows, the view is refreshed and an empty WarehouseIds array is still
                // sent.
                if (listData.size() <= 0){
                    refreshProductView();
                }else{
                    for (Map<String, Object> single:listData){
                        String singleId = single.get("WarehouseId").toString();
                        if (StringUtil.isStringNotEmpty(singleId))
                            warehouseIdList.add(singleId);
                    }

                }
                Iterator iterator = warehouseIdList.iterator();
                JSONArray jsonArray = new JSONArray();
                while(iterator.hasNext()){
                    JSONObject item = new JSONObject();
                    item.put("WarehouseId", iterator.next());
                    jsonArray.put(item);
                }
                reqData.put("WarehouseIds",jsonArray);
            }else{
                reqData.put("WarehouseId",warehouseId);
            }

        }catch(JSONException e){
            // A JSON error is only logged, and the request is still sent with whatever was filled
            // in.
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance(this).request(response -> {
            onWarehousePermResult(response);
        },reqData, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);



    }

    private void onWarehousePermResult(JSONObject json) throws JSONException {
        boolean isHavePerm = false;
        // The shape of Data follows the mode: an array checked with hasAllPerm in multi-warehouse
        // mode, a single boolean otherwise.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            JSONArray jsonArray = json.getJSONArray("Data");
            isHavePerm = hasAllPerm(jsonArray);
        } else {
            isHavePerm = json.getBoolean("Data");
        }
        if (isHavePerm) {
            // The client's business user becomes the salesman only when they have permission for
            // every outbound warehouse. Otherwise the user is sent to a tip page to choose one by
            // hand.
            salesmanDropDown.setText(clientBusiUserUtil.getClientBusiUserId(), clientBusiUserUtil.getClientBusiUserName());
            salesmanId = clientBusiUserUtil.getClientBusiUserId();
        } else {
            TipActivity.launchActivity(this,
                    String.format("该客户【%s】关联的业务员【%s】无当前出库仓库权限，请做以下检查：",clientSpinner.getText(),clientBusiUserUtil.getClientBusiUserName()),
                    "1、仓库或客户是否选择正确；\n2、该业务员是否具备当前选择的出库仓库权限；",
                    "*请前往网页端“员工管理”菜单中检查",
                    "请选择经手人");
        }
    }

    //选中商品后显示的结果
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyProduct(ShowSelectedProductEvent event){
        isFromOrder = false;
        LogUtil.d("selectedProductJson",event.getSelectedProductJson());
        try {
            // The raw selection JSON is kept in lastSaleId and passed back when the product
            // selector is opened again from a scan.
            lastSaleId = event.getSelectedProductJson();
            // If translation throws, the previous listData stays in place.
            listData = SaleTranslateUtil.translateToList(lastSaleId,UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),isRetail?0:1,UserLoginInfo.getInstances().getIsOpenIO(),billData );
        }catch (Exception e){
            e.printStackTrace();
        }

        // The warehouse is overwritten only when the event carries one.
        if (StringUtil.isStringNotEmpty(event.getWarehouseId())){
            warehouseId = event.getWarehouseId();
            warehouseName = event.getWarehouseName();
        }
        try {
            if (StringUtil.isStringNotEmpty(orderId)) {
                // When converting an order, an empty selection closes the screen.
                if (listData.size() == 0) {
                    finish();
                    return;
                } else {
                    initDepositView();
                }
            } else {
                refreshProductView();
            }
            //检查仓库权限
            checkWarehousePerm(salesmanDropDown.getSelectValue());
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * POSTING runs on the poster's thread. This handler shows a dialog, so the event must be
     * posted from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void showProductDialog(ScanEvent event){
        ProductBean product = ProductBean.objectFromData(event.getProductInfo());

        ScanProductPresenter mPrensenter;
        SelectSingleProductBaseContract.View v = new SelectSingleProductSimpleDialog(this);
        // Opens the single-product dialog for the scanned product with quantity 1, carrying the
        // current client, warehouse, order and tax settings.
        mPrensenter = new ScanProductPresenter(v, ProductSelectLaunchUtil.putIntentDataToProductSelectBean(ProductSelectLaunchUtil.getSaleIntent(isRetail?0:1,clientNameView.getText().toString(),clientRank,warehouseName,
                warehouseId,billNo,branchId,UserLoginInfo.getInstances().getIsAllowNegativeInventory(),isDiscountEnabled,isCheckSalePrice ==1,
                UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),lastSaleId,itemsArray,orderId,billData==null?"":billData.toString(),UserLoginInfo.getInstances().getIsOpenIO(),
                UserLoginInfo.getInstances().getIsOpenSaleTaxRate(),UserLoginInfo.getInstances().getSaleTaxRate(),false)),
                product,1,event.getSnList(),event.isBarcode());
        mPrensenter.start();
        ((Dialog)v).show();
        // Lets the GrowingIO agent record the dialog that was just shown.
        if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) v);
        }
    }

    private static void onEmptyDialogClick(DialogInterface dialog, int which)
    {

    }
}
