package com.obbedor.wise.seller.salemodule.saleorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.util.SaleOrderTranslateUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for adding a sale order, editing one (editMode 1) or copying one into a new order
 * (editMode 2); the mode comes from the "SaleId" and "Type" intent extras.
 */
public class SaleOrderAdd extends BaseActivity implements
        View.OnClickListener {

    /**
     * Static, so it outlives this activity; it is cleared when the form is initialised and when
     * going back to the sale list, so rows from an earlier bill are not carried into the next one.
     */
    public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private String accountId;// 结算账户ID
    private DropDownView accountView;// 结算账户
    private boolean isTemporaryClient;
    private String sendDate;
    private String clientLink;
    private String clientTel;
    private String receAddress;
    private TextView linkManView;
    private TextView linkTelView;
    private TextView sendAddressView;
    private TextView sendDateView;
    private final String loginUserId;
    private final String stockCheckStr;
    ClientBusiUserUtil clientBusiUserUtil;
    private String accountKey;
    private SaleAndStorageBusiness saleAndStorageBusiness; // 销售操作
    private boolean isEditing;
    private DropDownView saleUserView;
    private FormCanEditSaleSpinner clientSpinner;
    private String sobId;
    private String afterTaxTotal;
    private String originalAmount;
    private String clientBusiUserId;
    private boolean isDiscountByRate;
    private boolean isRetail;
    private int priceCheckMode;// 售价检查方式
    private JSONObject currentProduct;// 连续扫码的商品
    private String saleId;
    private boolean isPrintEnabled;
    private String billStatus;
    private boolean hasDeliveryInfo;
    private BusiContinueScanProductDialog continueScanDialog;
    private List<String> selectedIds;
    private String billNo;
    private int editMode;// 1是正常编辑，2是复制新增
    Handler handler;
    private DropDownView branchDropDown;// 仓库门店下拉view
    private String orderTypeName;
    private String clientRank;// 客户等级
    private String imgPath;
    private String busiFileName;
    private double totalProductCount;
    private String productIdText;
    private boolean isAdminSelected;
    private BillAddUploadImageUtil billImageUploadUtil;// 上传图片工具类

    /**
     * With "SaleId", Type 1 keeps the id (edit) and Type 2 blanks it (copy as new); without it the
     * form starts a new bill from system defaults and saved preferences.
     */
    private void initFormData() {
        listData.clear();

        String saleUserName = UserLoginInfo.getInstances().getUserName();

        // Product type 2 shows the bare user name; every other type appends the "（员工）" suffix.
        if (2 != BusiUtil.getProductType()) {
            saleUserView.setText(UserLoginInfo.getInstances().getUserId(),
                    saleUserName + "（员工）");
        } else {
            saleUserView.setText(UserLoginInfo.getInstances().getUserId(),
                    saleUserName);
        }

        if (getIntent().hasExtra("SaleId")) {
            saleId = getIntent().getStringExtra("SaleId");
        }

        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);

        if (StringUtil.isStringNotEmpty(saleId)) {
            // A missing "Type" extra counts as 1, a normal edit; any other value sets neither mode
            // nor title, but the detail below is still loaded.
            int billCopyType = getIntent().getIntExtra("Type", 1);
            if (billCopyType == 1) {
                editMode = 1;
                titleBarView.setTitle("编辑" + orderTypeName+ "订单");
                try {
                    saleAndStorageBusiness.queryCustomerList(
                            UserLoginInfo.getInstances().getBranchId(), "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (billCopyType == 2) {
                editMode = 2;
                // Blanking saleId makes the copy save as a new bill while it still reuses the
                // "SaleDetail" loaded below.
                saleId = "";
                titleBarView.setTitle("复制新增" + orderTypeName + "订单");
                queryBillNoAndCustomerList();
            }
            if (getIntent().hasExtra("SaleDetail")) {
                String detail = getIntent().getStringExtra("SaleDetail");
                if (StringUtil.isStringNotEmpty(detail)) {
                    try {
                        // The form is filled before the warehouse permission request; admins
                        // request with clientBusiUserId instead of the login user id.
                        setFormData(new JSONObject(detail));
                        if (UserLoginInfo.getInstances()
                                .getIsOpenMultiWarehouse()) {
                            if (!UserLoginInfo.getInstances().getIsAdmin()) {
                                requestWarehousePerm(UserLoginInfo
                                        .getInstances().getUserId());
                            } else {
                                isAdminSelected = true;
                                requestWarehousePerm(clientBusiUserId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            titleBarView.setTitle("新增" + orderTypeName + "订单");
            selectedIds.add("保存并新增");
            try {
                saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances()
                        .getBranchId());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // billStatus becomes md5(userId + sobId), a per-user, per-account suffix for
            // preference keys; if hashing throws, the plain concatenation stays as the suffix.
            billStatus = UserLoginInfo.getInstances().getUserId()
                    + UserLoginInfo.getInstances().getSobId();
            try {
                billStatus = MD5.md5(billStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences share = getSharedPreferences(
                    APPConstants.SharedPreferences_URL, 0);
            // The discount mode is remembered per accountKey + billStatus; without a stored value
            // the current isDiscountByRate and field text stay as they are.
            if (share.contains(accountKey + billStatus)) {
                // 获取优惠类型
                isDiscountByRate = share.getBoolean(accountKey + billStatus,
                        true);
                ImageView discountImg = (ImageView) findViewById(R.id.discount_type_img);
                FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
                // In rate mode "100" means 100 percent, no discount; in amount mode "0.00" means
                // nothing taken off.
                if (isDiscountByRate) {
                    discountImg.setImageResource(R.drawable.icon_discount_rate);
                    discountRate.setText("100");
                } else {
                    discountImg.setImageResource(R.drawable.icon_discount_amt);
                    discountRate.setText("0.00");
                }
            }

            ((DropDownView) findViewById(R.id.saleDate)).setText(CommonUtil
                    .getNowTimeStr());
            ((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);
            ((TextView) findViewById(R.id.send_date)).setText(CommonUtil
                    .getNowDateStr());

            queryBillNoAndCustomerList();

            // 本地存储
            SharedPreferences sp = getSharedPreferences(
                    APPConstants.SharedPreferences_URL, 0);
            // Whether the delivery block is open is remembered per user and account; with no
            // stored key hasDeliveryInfo keeps its value.
            if (sp.contains("IsOpenSendKey" + billStatus)) {
                hasDeliveryInfo = sp.getBoolean("IsOpenSendKey" + billStatus,
                        false);
            }
        }

        findViewById(R.id.main_send_ll).setOnLongClickListener(view -> onMainSendLongClick(view));
    }

    private boolean onMainSendLongClick(View view) {
        confirm("确定要取消送货吗？", "确定", "取消",
                (dialogInterface, i) -> onCancelSendConfirmed(dialogInterface, i),
                (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        return false;
    }

    // 清空送货信息
    private void onCancelSendConfirmed(DialogInterface dialogInterface, int i) {
        findViewById(R.id.main_send_ll).setVisibility(View.GONE);
        findViewById(R.id.send_msg_btn).setVisibility(View.VISIBLE);
        sendDate = "";
        clientLink = "";
        clientTel = "";
        receAddress = "";
        sendDateView.setText("");
        linkManView.setText("");
        linkTelView.setText("");
        sendAddressView.setText("");
        hasDeliveryInfo = false;
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Type 1 only recalculates; type 2 validates the discount field, updates the sale amount and
     * the struck-through original total, then recalculates.
     */
    private TextWatcher createDiscountWatcher(final int type,
                                              final FormEditText formEditText) {
        TextWatcher watcher = new TextWatcher() {
            // Last accepted discount text, which ProductUtils uses to restore the field when new
            // input fails validation.
            String oldDiscountRate = "";
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                switch (type) {
                    case 1:
                        calculate();
                        break;

                    case 2:
                        FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
                        double rateValue = StringUtil
                                .strToDouble(discountRate.getText());
                        TextView saleAmt = (TextView) findViewById(R.id.saleAmt);
                        TextView total_product_count = (TextView) findViewById(R.id.total_product_count);
                        originalAmount = StringUtil.filterYJF(originalAmount);

                        if (isDiscountByRate) {
                            // Rates outside 0–100 reset the field to "100", no discount.
                            if (rateValue > 100 || rateValue < 0) {
                                discountRate.setText("100");
                                return;
                            }

                            if (!ProductUtils.validateAndAmendDiscountRate(
                                    (EditText) discountRate
                                            .findViewById(R.id.txtValue),
                                    s.toString(), oldDiscountRate))
                                return;

                            // Example: rate 85 and original 200 show 170.00, with 200.00 struck
                            // through; at exactly 100 the item count shows instead, with no
                            // strike.
                            if (rateValue != 100) {
                                saleAmt.setText(StringUtil.parseMoneyView(
                                        StringUtil.doubleToString(rateValue
                                                * StringUtil.strToDouble(originalAmount)
                                                / 100), MoneyDecimalDigits));
                                total_product_count.setText(StringUtil
                                        .parseMoneyView(originalAmount,MoneyDecimalDigits));
                                total_product_count.getPaint().setFlags(
                                        Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                saleAmt.setText(StringUtil.parseMoneyView(
                                        originalAmount,MoneyDecimalDigits));
                                total_product_count.setText("共" + totalProductCount
                                        + "件");
                                total_product_count.getPaint().setFlags(0);
                            }
                        } else {
                            // A discount amount above the original or below zero resets to "0.00"
                            // with a toast.
                            if (rateValue > StringUtil
                                    .strToDouble(originalAmount) || rateValue < 0) {
                                discountRate.setText("0.00");
                                showToastMessage(getString(R.string.discount_too_larger));
                                return;
                            }

                            // Example: original 200 and discount 30 show 170.00, with 200.00
                            // struck through; a zero discount shows the item count.
                            if (rateValue != 0) {
                                saleAmt.setText(StringUtil.parseMoneyView(
                                        StringUtil.doubleToString(StringUtil
                                                .sub(StringUtil
                                                                .strToDouble(originalAmount),
                                                        rateValue)), MoneyDecimalDigits));
                                total_product_count.setText(StringUtil
                                        .parseMoneyView(originalAmount,MoneyDecimalDigits));
                                total_product_count.getPaint().setFlags(
                                        Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                saleAmt.setText(StringUtil.parseMoneyView(
                                        originalAmount,MoneyDecimalDigits));
                                total_product_count.setText("共" + totalProductCount
                                        + "件");
                                total_product_count.getPaint().setFlags(0);
                            }
                        }
                        // Updated only after validation passes; each early return above keeps the
                        // previous accepted value.
                        oldDiscountRate = s.toString();
                        calculate();
                        calculateDiscountAmt();
                        break;

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int after,
                                          int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
        return watcher;
    }

    private void fillSendInfo(String state, String selectId, String clientLink,
                              String clientTel, String receAddress) {

        clientSpinner.setText(selectId, state);
        TextView linkManView = (TextView) findViewById(R.id.link_man);
        TextView linkTelView = (TextView) findViewById(R.id.link_tel);
        TextView sendAddressView = (TextView) findViewById(R.id.send_address);
        // For a temporary client the contact fields are filled only when all three are empty, so
        // typed details stay; for other clients they are always replaced.
        if (!isTemporaryClient ||
                (linkManView.getText().equals("") && linkTelView.getText()
                        .equals("") && sendAddressView.getText()
                        .equals(""))) {
            linkManView.setText(clientLink);
            linkTelView.setText(clientTel);
            sendAddressView.setText(receAddress);
        }
    }

    private void initBusiness() {
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        SettingBusiness settingBusiness = new SettingBusiness(this);
        settingBusiness.querySysConfigValue("IsCheckSalePrice");
        querySaleTaxRateIsOpenAndValue();
    }

    /**
     * Clears the shared product rows before opening the sale list.
     */
    private void goToSaleList() {
        // 单据返回清空数据
        listData.clear();
        Intent intent = new Intent();
        intent.setAction(WiseActions.SaleList_Action);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Printing is switched off for every result; only the continuous-scan path below turns it
        // back on.
        isPrintEnabled = false;
        // The image picker result is handled first, whatever the request code.
        billImageUploadUtil.onActivityResult(requestCode, resultCode, data, (path, fileName) -> {
            setSelectedLink(path, fileName);
        });

        // Request 90 finishes the screen, but the checks below still run for this result.
        if (requestCode == 90) {
            finish();
        }
        // Result 1002 refreshes the layout for any request code.
        if (resultCode == 1002) {
            refreshLayout();
            return;
        }
        if (4 == requestCode && resultCode == 1) {
            refreshLayout();
            return;
        }
        if (requestCode == 1000 && resultCode == 1) {
            refreshLayout();
            return;
        }
        // Result 221 rebuilds productIdText from the shared rows before refreshing.
        if (resultCode == 221) {
            productIdText = SaleOrderTranslateUtil.translateToBeanList(listData);
            refreshLayout();
            return;
        }
        if (requestCode == 2 && requestCode == 2) {
            if (data != null) {
                accountId = data.getStringExtra("Id");
                accountView.setText(accountId,
                        data.getStringExtra("Name"));
            }
        }
        // The branches below read extras, so a null intent ends handling here.
        if (data != null) {
            // Request 12 is the scanner started from the continuous-scan dialog: result 20 carries
            // one product, 21 a product list chosen by serial number.
            if (requestCode == 12 && resultCode == 20) {
                onScanContinueResult(data);
                return;
            }
            if (requestCode == 12 && resultCode == 21) {
                try {
                    String hasSelectedProductBySerialList = data.getStringExtra("HasSelectedProductBySerialList");
                    if (StringUtil.isStringNotEmpty(hasSelectedProductBySerialList))
                        loadProductList(new JSONArray(hasSelectedProductBySerialList));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return;
            }
            // Request 10 is client selection; IsTemporaryClient defaults to false when absent.
            if (10 == requestCode) {
                isTemporaryClient = data.getBooleanExtra("IsTemporaryClient", false);
                if (resultCode == 2) {
                    if(data.getBooleanExtra("IsFromSearchButton",false)) {
                        // Focus and keyboard are posted 100 ms later rather than shown at once.
                        clientSpinner.postDelayed(() -> {
                            focusClientInput();
                        }, 100);
                    }
                } else if (data.hasExtra("RelateId")) {
                    loadClientFromIntent(data);
                }
                // The client's sale type is queried only while the order has no product rows yet
                // and a client is selected.
                if (listData.size() == 0 && StringUtil.isStringNotEmpty(clientSpinner.getSelectedId()))
                {
                    try {
                        saleAndStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return;
            }
            if (3 == requestCode) {
                loadEmployeeFromIntent(data);
                return;
            }

        }
    }

    private void setSelectedLink(String imgPath, String busiFileName) {
        this.imgPath = imgPath;
        this.busiFileName = busiFileName;
        initPhotoView();
    }

    /**
     * Focuses the client input, puts the cursor at the end and forces the soft keyboard; the text
     * is then set again and the cursor moved to the end once more.
     */
    private void focusClientInput() {
        //软键盘弹出
        clientSpinner.getValueView().requestFocus();
        Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getValueView().getText().toString().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
        clientSpinner.setText(clientSpinner.getText());
        Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
    }

    /**
     * The scan dialog is created on first use and reused afterwards; its button listeners are set
     * again on every result, and the "BarCode" extra is passed to it as posAmt.
     */
    private void onScanContinueResult(Intent data) {
        isPrintEnabled = true;
        String proInfo = data.getStringExtra("ProInfo");
        String posAmt = data.getStringExtra("BarCode");

        if (continueScanDialog == null) {
            continueScanDialog = BusiContinueScanProductDialog
                    .createDialog(this,"SaleOrderAdd");
            continueScanDialog.initAllViews(priceCheckMode, false,false);
            continueScanDialog.hideStockView();
            continueScanDialog.setOrder(true);
        }

        if (StringUtil.isStringNotEmpty(proInfo)) {
            try {
                currentProduct = new JSONObject(proInfo);
                continueScanDialog.setAllText(currentProduct,
                        isRetail, posAmt, "",
                        clientRank, clientSpinner.getText());
                // A value of 1 in SNManage shows the serial-number image; a missing key throws
                // JSONException, which is caught, so the image stays hidden.
                if (1 == currentProduct.getInt("SNManage")) {
                    continueScanDialog.showProductSNImage();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Button continuteScanBtn = (Button) continueScanDialog
                .findViewById(R.id.btn_continue_scan);
        continuteScanBtn.setOnClickListener(view -> {
            onContinueScanClick(view);
        });
        Button doneBtn = (Button) continueScanDialog
                .findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(view -> {
            onDoneScanClick(view);
        });
        ImageView selectProductImg = (ImageView) continueScanDialog
                .findViewById(R.id.btn_select_unit);
        selectProductImg.setOnClickListener(view -> {
            selectNextUnit(view);
        });
        continueScanDialog.show();
    }

    /**
     * 继续连续扫码
     */
    private void onContinueScanClick(View v) {
        // Continue validates in continuous mode, adds the product, closes the dialog and reopens
        // the scanner with request 12, so the next product returns to onScanContinueResult.
        boolean isContinuous = true;
        if (validateProductInput(isContinuous)) {
            addCurrentProduct();
            continueScanDialog.dismiss();
            // IsOpenIO 0 uses the no-warehouse scan screen, which also takes the price-check mode;
            // SaleType is 0 for retail and 1 otherwise.
            if (IsOpenIO != 0) {
                Intent intent = new Intent(
                        WiseActions.Scan_Action);
                intent.putExtra("IsBusiContinuousScan", true);
                intent.putExtra("WarehouseId",
                        "");
                intent.putExtra("BillType", 3);
                intent.putExtra("SaleType", isRetail ? 0 : 1);
                intent.putExtra("ContactName",
                        clientSpinner.getText());
                intent.putExtra("BranchId",
                        branchDropDown.getSelectValue());
                intent.putExtra("ClientRank",
                        clientRank);
                startActivityForResult(intent, 12);
            } else {
                Intent intent = new Intent(
                        WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
                intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                intent.putExtra("IsBusiContinuousScan", true);
                intent.putExtra("IsNoWarehouseScan", true);
                intent.putExtra("isSaleType", isRetail);
                intent.putExtra("IsCheckSalePrice", priceCheckMode);
                intent.putExtra("WarehouseId", "");
                intent.putExtra("BillType", 3);
                intent.putExtra("SaleType", isRetail ? 0 : 1);
                intent.putExtra("BranchId",
                        branchDropDown.getSelectValue());
                intent.putExtra("ContactName",
                        clientSpinner.getText());
                intent.putExtra("ClientRank",
                        clientRank);
                startActivityForResult(intent, 12);
            }
        }
    }

    /**
     * 完成连续扫码
     */
    private void onDoneScanClick(View v) {
        // Done validates in non-continuous mode, adds the product and closes the dialog without
        // reopening the scanner.
        boolean isContinuous = false;
        if (validateProductInput(isContinuous)) {
            addCurrentProduct();
            continueScanDialog.dismiss();
        }
    }

}
