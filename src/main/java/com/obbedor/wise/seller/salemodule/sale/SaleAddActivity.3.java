package com.obbedor.wise.seller.salemodule.sale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.activity.goods.select.util.SaleTranslateUtil;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener {


    Handler handler;
    private DropDownView accountDropDown, branchDropDown, salesmanDropDown, warehouseDropDown;
    AutoCompleteTextView clientNameView;
    CommonBusiness commonBusiness;
    SaleAndStorageBusiness saleStorageBusiness;
    /**
     * The list is static, so every instance shares these product rows. It is cleared only by
     * goBack, backReload and openSaleList.
     */
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private CommonSelectDialog selectDialog;
    private FormEditText actualPayEdit, otherAmtEdit;
    private FormCanEditSaleSpinner clientSpinner;
    Timer timer;
    private boolean isLoaded;
    private boolean isLockChecked;
    private SharedPreferences payPreferences;
    private boolean isBarPay;
    private SelectPaymentPopup paymentPopup;
    private boolean isEmployee;
    private boolean isRetail;
    private boolean isDialogShowing;
    private BusiContinueScanProductDialog scanDialog;
    boolean stateFlag;
    String stateValue;
    private String extraText;
    private String typeValue;
    private String clientValue;
    private String saleId;
    private String accountId;
    private String accountType;
    private String warehouseId;
    private String warehouseName;
    private String salesmanId;
    private String receAddress;
    private String clientRank;
    private String orderId;

    private String busiFilePath;
    private String busiFileName;

    private BillAddUploadImageUtil uploadImageUtil;
    String branchId;
    private String branchName;
    private JSONObject requestParams;
    private JSONObject detailJson;
    private String lastSaleId;
    JSONObject saleDetailJson;

    private ClientBusiUserUtil clientBusiUserUtil;
    private String clientTel;
    private TextView clientLinkView;
    private TextView clientTelView;
    private TextView sendAddressView;
    private String clientLink;

    private SalePayBusiness salePayBusiness;

    private void onPaymentPopupClick(View view) {
        if (view.getId() == R.id.ll_qr) {
            if (!JoyinWiseApplication.isServer_can_connection()) {
                alert(getString(R.string.internet_error_mobile_payment));
                return;
            }
            isBarPay = false;
            // isBarPay is set before the query so later pay steps use the chosen method; the
            // remembered type is written below as 1 here.
            querySOBState();
            paymentPopup.dismiss();
            setBackgroundAlpha(1.0f);
            if (paymentPopup.getIsRemember()) {
                payPreferences.edit().putBoolean("HasPayRecore", true).commit();
                payPreferences.edit().putInt("PayRecordType", isBarPay ? 2 : 1).commit();
            }
        } else if (view.getId() == R.id.ll_bar) {
            if (!JoyinWiseApplication.isServer_can_connection()) {
                alert(getString(R.string.internet_error_mobile_payment));
                return;
            }
            isBarPay = true;
            querySOBState();
            paymentPopup.dismiss();
            setBackgroundAlpha(1.0f);
            if (paymentPopup.getIsRemember()) {
                payPreferences.edit().putBoolean("HasPayRecore", true).commit();
                payPreferences.edit().putInt("PayRecordType", isBarPay ? 2 : 1).commit();
            }

        } else if (view.getId() == R.id.iv_close) {
            paymentPopup.dismiss();
            setBackgroundAlpha(1.0f);
        } else if (view.getId() == R.id.ll_remember) {
            paymentPopup.rememberToggle();
        }
    }

    private void queryDefaultPrintDevice() {
        try {
            saleStorageBusiness.getDefaultPrintDeviceByUserId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This joins the distinct non-empty warehouse ids of all rows with commas, and every row must
     * carry a WarehouseId entry. Rows "A", "B", "A" give "A,B" or "B,A", since HashSet order is
     * unspecified. An empty list gives "".
     */
    private String getWarehouseIds() {
        String warehouseIds = "";
        Set<String> warehouseIdSet = new HashSet<String>();
        for (Map<String, Object> map : listData) {
            String warehouseId = map.get("WarehouseId").toString();
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                warehouseIdSet.add(map.get("WarehouseId").toString());//去重
            }
        }
        Iterator it = warehouseIdSet.iterator();
        while (it.hasNext()) {
            String curWarehouseId = (String) it.next();
            if (it.hasNext()) {
                warehouseIds += curWarehouseId + ",";
            } else {
                warehouseIds += curWarehouseId;
            }
        }
        return warehouseIds;
    }

    /**
     * The shared product list is cleared before opening the sale list so no rows carry over.
     */
    private void openSaleList() {
        //清空产品列表
        listData.clear();
        Intent intent = new Intent();
        intent.setAction(WiseActions.SaleList_Action);
        startActivity(intent);
    }

    /**
     * Every result goes to uploadImageUtil first, then through one first-match chain keyed on
     * requestCode and resultCode; later blocks can still run unless an early return fires.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        isDialogShowing = false;

        uploadImageUtil.onActivityResult(requestCode, resultCode, data, this::setPendingValues);

        // Result of scanning the payer's code. The field amount is converted by
        // parsePayAmountToIntStr before signing, and account type "1" maps to alipay while any
        // other value maps to wxpay.
        if (requestCode == 9 && resultCode == 999) {//扫码完成
            String authCode = data.getStringExtra("SCAN_RESULT");
            if (StringUtil.isStringNotEmpty(authCode)) {
                try {
                    isLoaded = true;
                    this.findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);
                    String orderAmount = StringUtil.parsePayAmountToIntStr(actualPayEdit.getText());
                    String type = "1".equals(accountType) ? "alipay" : "wxpay";
                    salePayBusiness.barCodeSign(JoyinWiseApplication.sale_pay_url, orderAmount, saleId, type, "1", authCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
                // An empty auth code counts as a failed payment, so backReload(false) opens the
                // sale detail with CanPay set.
                backReload(false);
            }
        } else if (requestCode == 44 && resultCode == 88) {
            if (listData.size() == 0) {
                finish();
            }
        } else if (requestCode == 90) {
            this.finish();
        } else if (resultCode == 1002) {// 刷新产品界面
            refreshProductView();
            return;
        } else if (9 == requestCode && 99 == resultCode) {
            int codeType = data.getIntExtra("CodeType", 0);
            if (2 == codeType) {
                Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
                intent.putExtra("AccountType", accountType);
                intent.putExtra("SaleId", saleId);
                startActivityForResult(intent, 9);
            } else if (1 == codeType) {// 展示二维码
                Intent intent = new Intent();
                intent.setAction(WiseActions.SalePayCode_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("AccountType", accountType);// 1:支付宝 //2:微信
                intent.putExtra("BusinessType", "1");
                intent.putExtra("Amount", actualPayEdit.getText());
                startActivityForResult(intent, 9);
            } else {
                boolean isSuccess = false;
                if (data.hasExtra("IsPaySuccess")) {
                    isSuccess = data.getBooleanExtra("IsPaySuccess", false);
                }
                if (isSuccess) {
                    try {
                        saleStorageBusiness.updateSalePayState(saleId, data.getStringExtra("TradeNo"), data.getStringExtra("TradeTime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AndroidUtil.showToastMessage(baseContext, "支付成功", 1);
                    // The pay method is remembered when the popup was never created or its
                    // remember option is on; 1 means QR code and 2 means bar code.
                    if ((paymentPopup != null && paymentPopup.getIsRemember()) || paymentPopup == null) {
                        payPreferences.edit().putBoolean("HasPayRecore", true).commit();
                        payPreferences.edit().putInt("PayRecordType", isBarPay ? 2 : 1).commit();
                    }
                } else {
                    AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
                }
                backReload(isSuccess);
            }
        }

        // These early returns skip everything below, including the data-dependent branches.
        if ((4 == requestCode && resultCode == 1) || (requestCode == 150 && resultCode != 1)) {
            refreshProductView();
            return;
        }

        if ((requestCode == 1000 && resultCode == 1)) {
            refreshProductView();
            return;
        }

        if (resultCode == 221) {
            lastSaleId = SaleTranslateUtil.translateToBeanList(listData);
            refreshProductView();
            return;
        }

        // Code 150 with result 1 closes the screen, while any other 150 result was already handled
        // above by refreshing.
        if (requestCode == 150 && resultCode == 1) {
            finish();
            timer.cancel();
        } else if (requestCode == 151) {
            if (resultCode == 2) {
                this.finish();
            } else {
                refreshProductView();
            }
        }

        // From here on, results that carry no Intent are ignored.
        if (data != null) {
            if (requestCode == 12 && resultCode == 21) {//返回选择完的序列号产品
                try {
                    String productListStr = data.getStringExtra("HasSelectedProductBySerialList");
                    if (StringUtil.isStringNotEmpty(productListStr)) {
                        addSerialProducts(new JSONArray(productListStr));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (10 == requestCode) {
                if (2 == resultCode) {
                    boolean isFromSearch = data.getBooleanExtra("IsFromSearchButton", false);//是否是搜索过来的
                    if (isFromSearch) {
                        // The focus call is posted 100 ms later instead of running inside this
                        // callback.
                        clientSpinner.postDelayed(this::focusClientAndSelect, 100);
                    }
                } else {
                    if (data.hasExtra("RelateId")) {
                        clientSpinner.setText(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
                        String clientName = clientSpinner.getText();
                        try {
                            commonBusiness.queryIsOverdueByClientName(clientName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        clientLink = data.getStringExtra("ClientLink");
                        clientTel = data.getStringExtra("ClientTel");
                        receAddress = data.getStringExtra("ReceAddress");
                        if (data.hasExtra("ClientRank")) {
                            clientRank = data.getStringExtra("ClientRank");
                        }
                        if (clientLinkView == null || clientTelView == null || sendAddressView == null) {
                            clientLinkView = (TextView) findViewById(R.id.link_man);
                            clientTelView = (TextView) findViewById(R.id.link_tel);
                            sendAddressView = (TextView) findViewById(R.id.send_address);
                        }

                        clientLinkView.setText(clientLink);
                        clientTelView.setText(clientTel);
                        sendAddressView.setText(receAddress);

                        boolean isFromSearch = data.getBooleanExtra("IsFromSearchButton", false);//是否是搜索过来的
                        if (isFromSearch) {
                            clientSpinner.postDelayed(this::focusClientInput, 100);
                        }

                        // The bound user is only verified when the client has one, that user isn't
                        // the current login, and multi-warehouse mode is off.
                        if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                            verifyRelatedUser();
                        }

                    }
                }
                // Product type 2 skips all client-bound-user handling, matching
                // checkWarehousePerm, which also returns early for type 2.
                if (BusiUtil.getProductType() != 2) {
                    clientBusiUserUtil.setData(data);
                    refreshSaleUser();
                    // Changing the client after products were added re-checks the bound user's
                    // warehouse permission against the existing rows.
                    if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && listData.size() > 0) {//如果添加商品完在更换客户，重新判断仓库权限
                        AsyncRequestUtil.getInstance(this).request(this::onUserWarehousePermResult, buildUserWarehouseParams(), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                    }
                }
                // The client's default sale type is only applied while the bill still has no
                // products.
                if (listData.size() == 0 && StringUtil.isStringNotEmpty(clientSpinner.getSelectedId())) {// 切换完客户后从销项类型中获取默认销项类型设置到销售单上
                    try {
                        saleStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (2 == requestCode) {// 选择了结算账户返回
                accountId = data.getStringExtra("Id");
                accountType = data.getStringExtra("AccountType");
                accountDropDown.setText(accountId, data.getStringExtra("Name"));

                // Account types "1" and "2" are the mobile pay accounts, and they recompute
                // deposit and received. Any other account makes the paid field editable again.
                if ("1".equals(accountType) || "2".equals(accountType)) {// 选择微信/支付宝账户
                    updateDepositAndReceived();
                } else {
                    actualPayEdit.setState(true, true);
                }
            } else if (1 == requestCode) {// 选择了仓库返回
                String oldWarehouseId = warehouseId;
                warehouseId = data.getStringExtra("Id");
            } else if (3 == requestCode) {// 销售员选择返回
                salesmanId = data.getStringExtra("Id");
                isEmployee = data.getBooleanExtra("IsEmployee", true);
                String salesManName = data.getStringExtra("Name");
                // The suffix marks non-employee salesmen, except under product type 2.
                if (2 != BusiUtil.getProductType() && !isEmployee) {
                    salesManName += "（导购员）";
                }
                salesmanDropDown.setText(salesmanId, salesManName);
            } else if (21 == requestCode && resultCode == 1) {
                // currentProduct must be non-null here. An empty or unparsable SN list returns
                // without changing the scan dialog count.
                if (data != null && data.hasExtra("SNList")) {
                    String snList = data.getStringExtra("SNList");
                    JSONArray dataDetailArr = null;
                    if (StringUtil.isStringNotEmpty(snList)) {
                        try {
                            dataDetailArr = new JSONArray(snList);
                            currentProduct.put("SNList", dataDetailArr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (dataDetailArr == null || dataDetailArr.length() == 0) {
                        return;
                    }
                    scanDialog.setCount(dataDetailArr.length() + "");
                }
            }
        }
    }

    private void setPendingValues(String busiFilePath, String busiFileName) {
        this.busiFilePath = busiFilePath;
        this.busiFileName = busiFileName;
        initPhotoView();
    }

    //定位到客户编辑框并将光标移至末尾
    private void focusClientAndSelect() {
        clientSpinner.getValueView().requestFocus();
        int pos = clientSpinner.getValueView().getText().toString().length();
        Selection.setSelection(clientSpinner.getValueView().getText(), pos);
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_IMPLICIT);
        clientSpinner.setText(clientSpinner.getText());
        pos = clientSpinner.getText().length();
        Selection.setSelection(clientSpinner.getValueView().getText(), pos);
    }

    //定位到客户编辑框
    private void focusClientInput() {
        clientSpinner.getValueView().requestFocus();
        int pos = clientSpinner.getText().length();
        Selection.setSelection(clientSpinner.getValueView().getText(), pos);
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A false "Data" means the chosen user lacks permission on the warehouses, so the salesman is
     * cleared.
     */
    private void onUserWarehousePermResult(JSONObject response) throws JSONException {
        boolean hasPerm = response.getBoolean("Data");
        if (!hasPerm) {
            showToastMessage(getString(R.string.relate_busi_user_tip));
            salesmanId = "";
            salesmanDropDown.setText(salesmanId, "");
        }
    }

    public void setAccount(String id, String name, String accountType) {
        this.accountId = id;
        this.accountType = accountType;
        accountDropDown.setText(accountId, name);
        if ("1".equals(accountType) || "2".equals(accountType)) {// 选择微信/支付宝账户
            updateDepositAndReceived();
        } else {
            actualPayEdit.setState(true, true);
        }
    }

    /**
     * isLock must be non-null. A locked warehouse ("1") is not applied; the dialog selection
     * reverts to the current warehouseId and an unlock is offered.
     */
    public void setWarehouse(String id, String name, String isLock) {
        if (isLock.equals("1")) {
            confirm("该仓库正在盘点，解锁后才能进行出入库类业务操作！", "快捷解锁", "取消", this::unlockWarehouseLock, null);
            isLockChecked = false;
            selectDialog.setSelectId(warehouseId);
            return;
        }
        String oldWarehouseId = warehouseId;
        warehouseId = id;
        warehouseDropDown.setText(warehouseId, name);
        warehouseName = name;
        selectDialog.dismiss();
        // Stock is re-queried for the new warehouse only when the bill comes from an order.
        if (StringUtil.isStringNotEmpty(orderId)) {
            try {
                detailJson.put("WarehouseId", warehouseId);
                saleStorageBusiness.queryProductStockByWarehouseId(detailJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        warehouseDropDown.setText(warehouseName, true);
        salesmanId = salesmanDropDown.getSelectValue();
        // The permission check runs only on an actual change, and oldWarehouseId must be non-null
        // for this equals call.
        if (!oldWarehouseId.equals(warehouseId)) {
            try {
                checkWarehousePerm(salesmanId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlocking needs add/edit permission on the inventory count menu and applies to the warehouse
     * that is still selected.
     */
    private void unlockWarehouseLock(DialogInterface dialog, int which) {
        try {
            boolean isSetPerm = BusiUtil.getPermByMenuId(BaseActivity.invMenuId, BusiUtil.PERM_ADD_EDIT);
            if (!isSetPerm) {
                alert("没有库存盘点的新增权限，无法快捷解锁！");
                return;
            }
            new SaleAndStorageBusiness(this).updateWarehouseLockState(warehouseId, warehouseName, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查销售人员的仓库使用权限
     */
    private void checkWarehousePerm(String operateUserId) throws JSONException {
        // The check is skipped unless an operator id and a client name are both present and the
        // salesman is an employee. An empty operator falls back to the client's bound user.
        if (BusiUtil.getProductType() == 2) return;
        if (clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(operateUserId)) {
            operateUserId = clientBusiUserUtil.getClientBusiUserId();
        }
        boolean canHttpCheck = !StringUtil.isStringEmpty(operateUserId) && !StringUtil.isStringEmpty(clientSpinner.getText());
        if (!canHttpCheck) {
            return;
        }
        if (!isEmployee) return;
        // In multi-warehouse mode every distinct warehouse on the product rows is checked, and a
        // bill with no products is not checked at all.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            //都统一从数据中获取仓库信息
            Set<String> warehouseIdSet = new HashSet<String>();
            if (listData.size() > 0) {
                for (Map<String, Object> map : listData) {
                    String warehouseIdStr = map.get("WarehouseId").toString();
                    if (StringUtil.isStringNotEmpty(warehouseIdStr))
                        warehouseIdSet.add(warehouseIdStr);//去重
                }
            } else {
                return;//产品为0的情况直接不检测。
            }

            Iterator it = warehouseIdSet.iterator();
            JSONArray warehouseIdStr = new JSONArray();
            while (it.hasNext()) {
                warehouseIdStr.put(new JSONObject().put("WarehouseId", it.next()));
            }
            if (warehouseIdStr.length() > 0) {
                if (StringUtil.isStringNotEmpty(operateUserId)) {
                    new SaleOrderBusiness(this).isUserHasWarehousePerm(operateUserId, warehouseIdStr);
                }
            }
        } else {
            // Without multi-warehouse mode only the header warehouse is checked, and the request
            // sends salesmanId.
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                new SaleOrderBusiness(this).isUserHasWarehousePerm(salesmanId, warehouseId);//未开启多仓库
            }
        }
    }

    /**
     * The client name field is made editable on every call, while all reloads happen only when the
     * branch actually changes.
     */
    public void setBranch(String key, String value) {
        String reloadBranchId = branchDropDown.getSelectValue();
        branchId = key;
        branchDropDown.setText(branchId, value);
        branchName = value;
        clientNameView.setFocusable(true);
        clientNameView.setFocusableInTouchMode(true);
        clientNameView.setClickable(true);

        if (!reloadBranchId.equals(branchId)) {//切换了门店

            try {
                String ownerId = UserLoginInfo.getInstances().getUserId();
                // Page 1 with a page size of Integer.MAX_VALUE loads every warehouse of the branch
                // in one request.
                saleStorageBusiness.queryWareHouseDropDownList("1", branchId, 1, Integer.MAX_VALUE, ownerId);// 选择门店后，加载对应的仓库信息
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType()) {
                try {
                    saleStorageBusiness.queryCustomerList(branchId, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            clientSpinner.setBranchId(branchId);//根据门店请求客户列表
            clientSpinner.setIsSelectContact(true);
            // 门店选择完后，重新加载门店对应的默认设置
            try {
                saleStorageBusiness.querySystemAllDefault(branchId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private JSONObject currentProduct;

    /**
     * Each serial product becomes one row whose quantity is its SN count. The price is SalePrice
     * for retail or PFPrice otherwise, defaulting to "0". A non-empty SpecialPrice overrides it
     * with flag "7"; for example, PFPrice "12.5" with SpecialPrice "10" gives 10.0 and flag "7".
     */
    private void addSerialProducts(JSONArray snProductList) throws JSONException {
        for (int index = 0, len = snProductList.length(); index < len; index++) {
            currentProduct = snProductList.getJSONObject(index);
            int count = currentProduct.getJSONArray("SNList").length();
            String salePriceTxt = "0";
            if (currentProduct.has(isRetail ? "SalePrice" : "PFPrice")) {
                salePriceTxt = currentProduct.getString(isRetail ? "SalePrice" : "PFPrice");
            }
            String specialPriceTxt = BusiUtil.getValue(currentProduct, "SpecialPrice");

            double salePriceNum = 0;
            String priceFlag = "";

            if (StringUtil.isStringNotEmpty(specialPriceTxt)) {
                priceFlag = "7";
                salePriceTxt = specialPriceTxt;
            }

            salePriceNum = StringUtil.strToDouble(salePriceTxt);
            addOrUpdateProduct(currentProduct, count, salePriceTxt, salePriceNum, priceFlag);
            refreshProductView();
            // currentProduct only points at the row being added during the loop and is cleared
            // after each row.
            currentProduct = null;
        }
    }


    public void initField() {
        try {
            ((DropDownView) this.findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView) this.findViewById(R.id.saleDate)).setShowHMS(true);
            ((TextView) this.findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());

            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();

            saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_Sale, contactId, sobId);

            // This local shadows the branchId field. Only product type 1 filters customers by the
            // login branch; other types pass an empty id.
            String branchId = "";
            if (1 == BusiUtil.getProductType()) {
                branchId = UserLoginInfo.getInstances().getBranchId();
            }
            saleStorageBusiness.queryCustomerList(branchId, "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initSaleNo(BusinessData data) throws JSONException {
        String inBillNo = data.getData().getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        ((TextView) this.findViewById(R.id.billNo_txt)).setText(inBillNo);
        ((FormEditText) this.findViewById(R.id.BillNo)).setText(inBillNo);

    }

    public void initClient(BusinessData data) throws JSONException {
        JSONArray ja = data.getData().getJSONArray(BusinessData.PARAM_DATA);
        clientSpinner.setDataArray(ja);
    }

    /**
     * The shared product list is cleared before leaving, so the next bill starts empty. timer must
     * be non-null.
     */
    public void goBack() {
        if (scanDialog != null) {
            scanDialog.dismiss();
        }
        listData.clear();
        finish();
        timer.cancel();
    }

    /**
     * This sets the list reload flag and then has three outcomes. A paid sale opens the finished
     * page unless that page is switched off. If it is switched off, the after-bill settings are
     * fetched. An unpaid sale opens its detail so it can still be paid.
     */
    public void backReload(boolean isSuccess) {
        listData.clear();
        BaseListActivity.isRunReloadOnce = true;
        // 未设置关闭开单完成页且支付成功时，进入完成页
        if (!BusiUtil.getSharedPreferencesValue(SaleAddActivity.this,
                UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleActivity", false) && isSuccess) {

            Intent intent = new Intent();
            intent.setClass(this, CommonFinishedActivity.class);
            intent.putExtra("SaleId", saleId);
            intent.putExtra("BusiType", 1);// 1 代表销售
            intent.putExtra("SaleNo", ((FormEditText) SaleAddActivity.this.findViewById(R.id.BillNo)).getText());
            intent.putExtra("OrderId", orderId);
            startActivity(intent);
            this.finish();
            timer.cancel();
        } else {
            if (isSuccess) {
                try {
                    saleStorageBusiness.getSettingByUserIdAndType("1");//查询开单结束之后的设置项
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (scanDialog != null) {
                    scanDialog.dismiss();
                }
                Intent intent = new Intent();
                intent.setAction(WiseActions.SaleDetail_Action);
                intent.putExtra("SaleId", saleId);
                intent.putExtra("CanPay", true);
                startActivity(intent);
                this.finish();
                timer.cancel();
            }
        }
    }

    /**
     * A package row (having both PTId and PackageDetail) is replaced by its detail rows, each
     * stamped with the package's warehouse. If PackageDetail fails to parse, only the detail rows
     * added before the error are kept. Other rows are copied as they are.
     */
    private JSONArray buildProductJsonArray() {
        JSONArray productArray = new JSONArray();
        for (Map<String, Object> product : SaleAddActivity.listData) {
            if (product.containsKey("PTId") && product.containsKey("PackageDetail")) {// 组合产品，拆分项转换为普通产品
                try {
                    JSONArray detailArray = new JSONArray(product.get("PackageDetail").toString());
                    for (int i = 0; i < detailArray.length(); i++) {
                        JSONObject detailProduct = detailArray.getJSONObject(i);
                        detailProduct.put("WarehouseId", BusiUtil.getValueFromMap(product, "WarehouseId"));// 组合产品拆分项的仓库设置为原组合产品的仓库
                        productArray.put(detailProduct);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }
            productArray.put(new JSONObject(product));
        }

        return productArray;
    }

}
