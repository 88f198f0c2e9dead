package com.obbedor.wise.seller.salemodule.saleorder;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.wise.seller.activity.common.EditSendDialog;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.event.ScanEvent;
import com.obbedor.wise.seller.activity.goods.select.event.ShowSelectedProductEvent;
import com.obbedor.wise.seller.activity.goods.select.list.ProductSelectActivity;
import com.obbedor.wise.seller.activity.goods.select.simple.SelectSingleProductSimpleDialog;
import com.obbedor.wise.seller.activity.goods.select.simple.base.SelectSingleProductBaseContract;
import com.obbedor.wise.seller.activity.goods.select.simple.scan.ScanProductPresenter;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.activity.goods.select.util.SaleOrderTranslateUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建订单
 */
public class SaleOrderAdd extends BaseActivity implements View.OnClickListener {

    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private String accountId;
    private DropDownView accountView; // 结算账户
    // 分支ID
    private String branchId;
    private String branchName;
    private String sendDate;
    private String clientLink;
    private String clientTel;
    private String receAddress;
    private TextView linkManView;
    private TextView linkTelView;
    private TextView sendAddressView;
    private TextView sendDateView;
    private final String presetCode;
    private final String presetName;
    //获取客户、经手人等信息
    ClientBusiUserUtil clientBusiUserUtil;
    private String orderId;
    private SaleAndStorageBusiness saleAndStorageBusiness;
    private boolean isSubmitting;
    private DropDownView saleUserView; // 经手人
    private FormCanEditSaleSpinner clientSpinner;
    private boolean isRetail;
    private int priceCheckMode;
    private JSONObject currentProduct;
    private AutoCompleteTextView clientAutoComplete; // 客户名称
    private boolean isPrintEnabled;
    private String clientId;
    private boolean hasDeliveryInfo;
    private BusiContinueScanProductDialog continueScanDialog;
    private boolean isInitialized;
    private boolean isLoading;
    private boolean isFromCopy;
    private boolean isFromDraft;
    private boolean isScanMode;
    private List<String> selectedIds;
    private String payTypeId;
    private boolean isDeadlineWarned;
    //1单据修改 2单据复制
    private int editMode;
    Handler handler;
    private DropDownView branchDropDown; // 分支
    private String clientRank;
    private String imageUrl;
    private String imageKey;
    private boolean isDiscountDetailOpen;
    private String clientLink2;
    private String clientTel2;
    private String clientAddress;
    private String clientCreditLimit;
    //商品信息
    private JSONArray productArray;
    private String productIdText;
    //仓库ID，仓库名称
    private String warehouseId;
    private String warehouseName;
    private boolean isAdminSelected;
    private BillAddUploadImageUtil billImageUploadUtil;

    /**
     * The section is hidden before refreshRemarkButton, which reads its visibility.
     */
    private void clearSaleRemark(EditSendDialog editRemarkDialog, View v) {
        ((TextView) findViewById(R.id.saleRemark)).setText("");
        findViewById(R.id.ll_saleRemark).setVisibility(View.GONE);
        refreshRemarkButton();
        editRemarkDialog.dismiss();
    }

    private void saveSaleRemark(EditSendDialog editRemarkDialog, View v) {
        // Empty input keeps the dialog open. The ll_saleRemark visibility is not changed here.
        if (StringUtil.isStringEmpty(editRemarkDialog.getSaleRemark().getText())) {
            AndroidUtil.showToast("请输入备注信息");
            return;
        } else {
            ((TextView) findViewById(R.id.saleRemark)).setText(editRemarkDialog.getSaleRemark().getText());
            refreshRemarkButton();
        }
        editRemarkDialog.dismiss();
    }

    /**
     * The button names whichever section is still hidden. When both sections are visible, it is
     * hidden.
     */
    private void refreshRemarkButton() {
        if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE && findViewById(R.id.ll_image_remark).getVisibility() == View.VISIBLE) {
            findViewById(R.id.remark_btn).setVisibility(View.GONE);
        } else if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE){
            ((TextView)findViewById(R.id.remark_btn)).setText("图片附件");
            findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
        }else if (findViewById(R.id.ll_image_remark).getVisibility() == View.VISIBLE) {
            ((TextView)findViewById(R.id.remark_btn)).setText("整单备注");
            findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.remark_btn)).setText("更多功能");
            findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示送货单对话框
     */
    private void showSendDialog() {
        // Only the first isRightClass check that matches calls VdsAgent: the flag stops the later
        // checks, so the dialog is reported at most once. The PopupMenu check is last and never
        // sets the flag.
        int shown = 0;
        EditSendDialog editSendDialog = new EditSendDialog(SaleOrderAdd.this, false);
        // Today's date is written to the field, not only to the dialog, so it stays set even if
        // the dialog is closed without pressing save or cancel.
        if (StringUtil.isStringEmpty(sendDate)) {
            sendDate = CommonUtil.getNowDateStr();
        }
        editSendDialog.getSendDate().setText(sendDate);
        // Client defaults are used only when all three saved delivery fields are empty. If any one
        // is set, the saved values are shown as they are, even if some of them are empty.
        if (StringUtil.isStringEmpty(clientLink) && StringUtil.isStringEmpty(clientTel) && StringUtil.isStringEmpty(receAddress)) {
            editSendDialog.getSendLink().setText(clientLink2);
            editSendDialog.getSendTel().setText(clientTel2);
            editSendDialog.getSendRemark().setText(clientAddress);
        } else {
            editSendDialog.getSendLink().setText(clientLink);
            editSendDialog.getSendTel().setText(clientTel);
            editSendDialog.getSendRemark().setText(receAddress);
        }

        // clientCreditLimit is both fed to and read back from sync_to_client_info, so it holds
        // that control's selected value after confirmSendInfo.
        editSendDialog.getSync_to_client_info().setText(clientCreditLimit);

        editSendDialog.getBtn_cancel().setOnClickListener(v -> {
            clearSendInfo(editSendDialog, v);
        });
        editSendDialog.getBtn_save().setOnClickListener(v -> {
            confirmSendInfo(editSendDialog, v);
        });
        editSendDialog.show();
        if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V",
                "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) editSendDialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V",
                "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) editSendDialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V",
                "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) editSendDialog);
            shown = 1;
        }
        if (shown == 0 && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V",
                "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) editSendDialog);
        }
    }

    /**
     * 清除送货信息
     *
     * @param editSendDialog 送货单对话框
     * @param v              视图
     */
    private void clearSendInfo(EditSendDialog editSendDialog, View v) {
        sendDate = "";
        clientLink = "";
        clientTel = "";
        receAddress = "";
        sendDateView.setText(sendDate);
        linkManView.setText(clientLink);
        linkTelView.setText(clientTel);
        sendAddressView.setText(receAddress);
        findViewById(R.id.main_send_ll).setVisibility(View.GONE);
        findViewById(R.id.send_msg_btn).setVisibility(View.VISIBLE);
        editSendDialog.dismiss();
        hasDeliveryInfo = false;
    }

    /**
     * 确认送货信息
     *
     * @param editSendDialog 送货单对话框
     * @param v              视图
     */
    private void confirmSendInfo(EditSendDialog editSendDialog, View v) {
        findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
        sendDate = editSendDialog.getSendDate().getText();
        clientLink = editSendDialog.getSendLink().getText();
        clientTel = editSendDialog.getSendTel().getText();
        receAddress = editSendDialog.getSendRemark().getText().toString();
        clientCreditLimit = editSendDialog.getSync_to_client_info().getSelectValue();
        sendDateView.setText(sendDate);
        linkManView.setText(clientLink);
        linkTelView.setText(clientTel);
        sendAddressView.setText(receAddress);
        editSendDialog.dismiss();
        findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
        hasDeliveryInfo = true;
    }

    /**
     * this.branchId must be non-null, because equals is called on it. Choosing the same branch
     * again only refreshes the text and re-enables client input; handler, customer list and
     * defaults are reset only when the branch actually changes.
     */
    public void setBranch(String branchId, String branchName) {
        // Read before setText below, which overwrites the select value this comparison depends on.
        String oldBranchId = branchDropDown.getSelectValue();
        this.branchId = branchId;
        branchDropDown.setText(this.branchId, branchName);
        this.branchName = branchName;
        clientAutoComplete.setFocusable(true);
        clientAutoComplete.setFocusableInTouchMode(true);
        clientAutoComplete.setClickable(true);
        if (!oldBranchId.equals(this.branchId)) {
            // Leaving the user's own branch clears the handler. Returning to it makes the user the
            // handler again, with the "（员工）" suffix except for product type 2.
            if (!this.branchId.equals(UserLoginInfo.getInstances().getBranchId())) {
                saleUserView.setText("", "");
            } else {
                String userName = UserLoginInfo.getInstances().getUserName();
                if (2 != BusiUtil.getProductType()) {
                    saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName + "（" + "员工" + "）");
                } else {
                    saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName);
                }
            }
            // The customer list is reloaded only for system-branch users on product type 1.
            // querySystemAllDefault below runs on every branch change.
            if (UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()) {
                try {
                    saleAndStorageBusiness.queryCustomerList(this.branchId, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            clientSpinner.setBranchId(this.branchId);
            clientSpinner.setIsSelectContact(true);

            try {
                saleAndStorageBusiness.querySystemAllDefault(this.branchId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAccount(String accountId, String accountName, String sortId) {
        this.accountId = accountId;
        accountView.setText(this.accountId, accountName);
    }

    /**
     * showType 3: after the client check, the sale type is refreshed.
     */
    private void validateClientAndProceed() {
        // 若存在客户名称，则先校验客户信息
        if (isNormalProductType() && StringUtil.isStringNotEmpty(clientSpinner.getText())) {
            queryClientByName(clientSpinner.getText(), 3);
        } else {
            refreshSaleType();
        }
    }

    /**
     * isPrintEnabled is set at once, before the asynchronous client lookup finishes, and whatever
     * its result.
     */
    private void queryClientAndScan() {
        if (isNormalProductType()) {
            queryClientByName(clientSpinner.getText(), 2);
        } else {
            launchScan();
        }
        isPrintEnabled = true;
    }

    /**
     * Product type 2 skips every client lookup and goes straight to the next step.
     */
    private boolean isNormalProductType() {
        return BusiUtil.getProductType() != 2;
    }

    private void selectProductWithClient() {
        if (isNormalProductType()) {
            queryClientByName(clientSpinner.getText(), 1);
        } else {
            // 搜索商品
            launchProductSelect(ProductSelectActivity.class);
        }
    }

    /**
     * Registered in onResume but released in onStop, so the listener stays active while the
     * activity is paused but not yet stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //加速度感应器注册
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //释放加速度感应器
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * editMode 2 opens the copy help page, 1 the edit page, and any other value the add page.
     */
    public void sharkAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if (2 == editMode)
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Copy);
        else if (1 == editMode)
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Edit);
        else
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Add);
        startActivity(intent);
    }

    // 按客户名称查询客户信息，校验通过后按showType继续：1选择商品 2扫码 3保存
    private void queryClientByName(final String clientName, final int showType) {
        clientBusiUserUtil.queryClientInfoByName(clientName, new SuccessCallBack() {
            @Override
            public void onSuccess(JSONObject rfdJsonObject) throws JSONException {
                JSONObject data = rfdJsonObject.getJSONObject("Data");
                boolean clientIsExist = data.getBoolean("ClientIsExist");
                // A known client is stopped on a branch mismatch, or when the user may not see
                // other clients and the client's handler is someone else. Only the second case
                // resets the client data.
                if (clientIsExist) {
                    clientBusiUserUtil.setData(data);

                    //判断客户关联经手人所在分支是否与当前选择分支一致
                    if (!clientBusiUserUtil.isBranchOK(branchDropDown.getSelectValue())) {
                        showToastMessage(getString(R.string.client_repeat_tip));
                        return;
                    }

                    // 无查看他人客户权限，且客户关联的经手人不是当前用户时提示
                    if (!BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient) && clientBusiUserUtil.hasUser()) {
                        if (!clientBusiUserUtil.isNowUser()) {
                            alert(getString(R.string.no_perm_sale_tip));
                            clientBusiUserUtil.reset();
                            return;
                        }
                    }

                    refreshHandlerDisplay();
                    next();
                } else {
                    // An unknown client does not block: the next step runs first, and the client
                    // data is reset afterwards.
                    next();
                    clientBusiUserUtil.reset();
                }
            }

            private void next() {
                if (showType == 1) {
                    // 搜索商品
                    launchProductSelect(ProductSelectActivity.class);
                } else if (showType == 2) {
                    launchScan();
                } else if(showType == 3){
                    refreshSaleType();
                }
            }
        });
    }

    /**
     * A handler is required before a client; clicking show_base_data brings the base-data section
     * up so one can be picked. creator is the client name used for the lookup.
     */
    private void checkClientBeforeProceed(String creator, final int showType){
        if (StringUtil.isStringEmpty(this.saleUserView.getText())) {
            showToastMessage("请选择经手人");
            findViewById(R.id.show_base_data).performClick();
            return;
        }

        if(StringUtil.isStringEmpty(creator)){
            showToastMessage("请选择客户");
            return;
        }

        clientBusiUserUtil.queryClientInfoByName(creator, rfdJsonObject -> handleClientInfo(showType, rfdJsonObject));
    }

    /**
     * A new client needs add/edit permission on clientMenuId. For an existing client the outcome
     * depends on the LookOtherClient permission, whether the client has a handler, and whether
     * multi-warehouse is on.
     */
    private void handleClientInfo(int showType, JSONObject rfdJsonObject) throws JSONException {
        JSONObject data = rfdJsonObject.getJSONObject("Data");
        boolean clientIsExist = data.getBoolean("ClientIsExist");
        if (!clientIsExist) {
            if(!BusiUtil.getPermByMenuId(clientMenuId, BusiUtil.PERM_ADD_EDIT)){
                alert("对不起，您暂无新增客户的权限");
                return;
            }
            // 如果客户不存在，则清除资料
            clientBusiUserUtil.reset();
            saveByType(showType);
            return;
        }

        clientBusiUserUtil.setData(data);

        //判断客户关联经手人所在分支是否与当前选择分支一致
        if (!clientBusiUserUtil.isBranchOK(branchDropDown.getSelectValue())) {
            showToastMessage(getString(R.string.client_repeat_tip));
            return;
        }

        if (!BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)) {
            if (clientBusiUserUtil.hasUser()) {
                // 无查看他人客户权限，且客户关联的经手人不是当前用户时提示
                if (!clientBusiUserUtil.isNowUser()) {
                    alert(getString(R.string.no_perm_sale_tip));
                    // The handler display is refreshed even though saving is refused.
                    refreshHandlerDisplay();
                    return;
                }else{
                    refreshHandlerDisplay();
                    saveByType(showType);
                    return;
                }
            }else{
                clientBusiUserUtil.reset();
                saveByType(showType);
                return;
            }
        } else {
            if (clientBusiUserUtil.hasUser()) {
                if (!clientBusiUserUtil.isNowUser()) {
                    // With multiple warehouses, saving waits for the asynchronous
                    // warehouse-permission check on the client's handler. Control falls out of
                    // this method, and handleClientBusiUserPerm continues from there.
                    if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                        //多仓库:校验经手人仓库权限
                        JSONObject jsonObject = buildWarehousePermJson(clientBusiUserUtil.getClientBusiUserId());
                        AsyncRequestUtil.getInstance(this).request(permJsonObject -> handleClientBusiUserPerm(showType, permJsonObject), jsonObject, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                    }else{
                        // When the selected handler differs from the client's, saving happens only
                        // after the user confirms. resetAndProceed refreshes the handler display
                        // after the confirmation, not before.
                        if(!clientBusiUserUtil.isSameUser(saleUserView.getSelectValue())){
                            // 校验经手人
                            String msg = String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，不可更改", clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName());
                            confirm(msg, (dialog, id) -> resetAndProceed(showType, dialog, id));
                        }else{
                            saveByType(showType);
                        }
                        return;
                    }

                } else {
                    refreshHandlerDisplay();
                    saveByType(showType);
                    return;
                }
            }else{
                clientBusiUserUtil.reset();
                saveByType(showType);
                return;
            }

        }
    }

    /**
     * Here the handler display is refreshed before the alert or confirm, unlike the
     * single-warehouse path, which refreshes after confirmation.
     */
    private void handleClientBusiUserPerm(int showType, JSONObject rfdJsonObject) throws JSONException {
        JSONArray data2 = rfdJsonObject.getJSONArray("Data");
        // If any warehouse in the order lacks permission for the client's handler, the order
        // cannot be saved.
        if (!hasAllWarehousePerm(data2)) {
            refreshHandlerDisplay();
            String msg = String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，该员工无对应出库仓库权限，不可开单。", clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName());
            alert(msg);
            return;
        }
        if(!clientBusiUserUtil.isSameUser(this.saleUserView.getSelectValue())){
            refreshHandlerDisplay();
            // 校验经手人
            String msg = String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，不可更改", clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName());
            confirm(msg, (dialog, id) -> proceedAfterConfirm(showType, dialog, id));
        }else{
            saveByType(showType);
        }
    }

    private void proceedAfterConfirm(int showType, DialogInterface dialog, int id) {
        saveByType(showType);
    }

    private void resetAndProceed(int showType, DialogInterface dialog, int id) {
        refreshHandlerDisplay();
        saveByType(showType);
    }

    /**
     * Every row of listData must contain a non-null WarehouseId, because toString is called on it.
     * Empty ids are skipped, and duplicates collapse: rows in A, A, B send two ids. HashSet gives
     * no fixed order. An empty listData sends an empty WarehouseIds array.
     */
    private JSONObject buildWarehousePermJson(String userId){
        Set<String> set = new HashSet<String>();
        //去重仓库id放入Set集合
        for (Map<String, Object> map : listData) {
            String warehouseId =  map.get("WarehouseId").toString();//仓库id
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                set.add(warehouseId);
            }
        }
        Iterator<String> ids = set.iterator();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            while (ids.hasNext()) {
                array.put(new JSONObject().put("WarehouseId", ids.next()));
            }
            jsonObject.put("UserId", userId);
            jsonObject.put("WarehouseIds", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * An empty array counts as full permission. The loop stops at the first entry whose Perm is
     * false. A missing Perm key throws JSONException.
     */
    private boolean hasAllWarehousePerm(JSONArray jsonArray) throws JSONException {
        boolean hasPerm = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            if (!jsonArray.getJSONObject(i).getBoolean("Perm")) {
                return hasPerm;
            }
        }
        hasPerm = true;
        return hasPerm;
    }

    /**
     * type 1 gives payTypeId "0" with isDeadlineWarned false; type 2 gives "0" with true; type 3
     * gives "1" with false. Any other value leaves these fields unchanged, but saveService is
     * still called.
     */
    private void saveByType(int type){
        if (type == 1) {
            isSubmitting = true;
            isDeadlineWarned = false;
            payTypeId = "0";
        } else if (type == 2) {
            isDeadlineWarned = true;
            isSubmitting = true;
            payTypeId = "0";
        } else if (type == 3) {
            isSubmitting = true;
            isDeadlineWarned = false;
            payTypeId = "1";
        }
        saveService();
    }

    /**
     * listData is static, so it is shared by every instance and replaced wholesale on each
     * selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyProduct(ShowSelectedProductEvent event){
        LogUtil.d("selectedProductJson",event.getSelectedProductJson());
        try {
            this.productIdText = event.getSelectedProductJson();
            // The second flag is 1 when the order is not retail, 0 when it is.
            listData = SaleOrderTranslateUtil.translateToList(productIdText,UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),!isRetail?1:0,UserLoginInfo.getInstances().getIsOpenIO());
            if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {//开启多仓库
                isAdminSelected = true;
                String userId = saleUserView.getSelectValue();
                // With multiple warehouses, the newly selected products are checked against the
                // current handler's warehouse permissions.
                requestWarehousePerm(userId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        refreshLayout();
        // The warehouse is overwritten only when the event carries a non-empty id; otherwise the
        // previous one is kept.
        if(StringUtil.isStringNotEmpty(event.getWarehouseId())){
            this.warehouseId = event.getWarehouseId();
            this.warehouseName = event.getWarehouseName();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showProductDialog(ScanEvent event){
        final ProductBean productBean = ProductBean.objectFromData(event.getProductInfo());
        Dialog dialog = new SelectSingleProductSimpleDialog(this);
        // Same retail flag as in onNotifyProduct: 1 when not retail.
        ScanProductPresenter presenter = new ScanProductPresenter((SelectSingleProductBaseContract.View) dialog, ProductSelectLaunchUtil.putIntentDataToProductSelectBean(ProductSelectLaunchUtil.getSaleOrderIntent( !isRetail?1:0,clientAutoComplete.getText().toString(),clientRank,
                warehouseName,warehouseId,
                branchName,branchId, UserLoginInfo.getInstances().getIsAllowNegativeInventory(),
                isDiscountDetailOpen,priceCheckMode==1,
                UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),productIdText,productArray,"",
                UserLoginInfo.getInstances().getIsOpenIO(),
                UserLoginInfo.getInstances().getIsOpenSaleTaxRate(),
                UserLoginInfo.getInstances().getSaleTaxRate())),productBean,1, event.getSnList(), event.isBarcode());
        presenter.start();
        dialog.show();
        if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog(dialog);
        }
    }

    // 初始化纸质单据图片备注
    private void initImageRemark() {
        // Product type 2 has no image remark, so no listeners or upload callback are attached.
        if (BusiUtil.getProductType() == 2) {
            return;
        }
        TextView picTextView = (TextView) findViewById(R.id.tv_pic);
        ImageView photoView = (ImageView) findViewById(R.id.aa_photo);
        View imageRemarkLayout = findViewById(R.id.ll_image_remark);
        imageRemarkLayout.setOnClickListener(v -> onImageRemarkClick(v));
        imageRemarkLayout.setOnLongClickListener(v -> onImageRemarkLongClick(v));
        billImageUploadUtil.setOnCloseImageCallBack(() -> clearPhoto(photoView, imageRemarkLayout, picTextView));
        // Without an image the layout's visibility is left as it was; only the placeholder and
        // label are set.
        if (StringUtil.isStringNotEmpty(imageUrl)) {
            imageRemarkLayout.setVisibility(View.VISIBLE);
            AsyncImageLoader.loadImageByPicasso(photoView, imageUrl, Integer.valueOf(R.drawable.no_photo), this);
            picTextView.setText("查看详情");
            refreshRemarkButton();
        } else {
            photoView.setImageResource(R.drawable.no_photo);
            picTextView.setText("上传纸质单据");
        }
    }

    private void onImageRemarkClick(View v) {
        // Offline, a tap neither previews nor uploads.
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToast(getString(R.string.notOnline_pattern));
            return;
        }
        if (StringUtil.isStringNotEmpty(imageUrl)) {
            Intent intent = new Intent(this, PreviewImageActivity.class);
            intent.putExtra("ImageUrl", imageUrl);
            intent.putExtra("CanDownload", true);
            startActivity(intent);
        } else {
            billImageUploadUtil.showContextPad(0);
        }
    }

    /**
     * Long-press acts only when an image exists. It always returns true, consuming the event so
     * the click handler does not also fire.
     */
    private boolean onImageRemarkLongClick(View v) {
        if (StringUtil.isStringNotEmpty(imageUrl)) {
            billImageUploadUtil.showContextPad(1);
        }
        return true;
    }

    /**
     * The reset image here is order_add_photo_btn, not the no_photo placeholder used in
     * initImageRemark.
     */
    private void clearPhoto(ImageView photoView, View imageRemarkLayout, TextView picTextView) {
        imageUrl = "";
        imageKey = "";
        photoView.setImageResource(R.drawable.order_add_photo_btn);
        imageRemarkLayout.setVisibility(View.GONE);
        picTextView.setText("上传纸质单据");
        AndroidUtil.showToast("删除成功");
        refreshRemarkButton();
    }

}
