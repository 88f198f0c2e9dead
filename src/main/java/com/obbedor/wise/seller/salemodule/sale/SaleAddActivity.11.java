package com.obbedor.wise.seller.salemodule.sale;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.common.DialogShowContextPad;
import com.obbedor.wise.seller.activity.common.EditSendDialog;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.selected.ProductSelectedListActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.repository.AccountRepository;
import com.obbedor.wise.seller.repository.BranchRepository;
import com.obbedor.wise.seller.repository.WarehouseRepository;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen for creating a sale bill. A single click handler routes each control by view id to
 * its picker, dialog or toggle.
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {

    // 暂存商品数据
    public static List<Map<String, Object>> listData = new ArrayList<>();
    Timer timer;
    SaleAndStorageBusiness saleStorageBusiness;
    String branchId;// 机构id
    String branchName;
    boolean isEditMode;
    boolean isDataLoaded;
    AutoCompleteTextView clientNameView;
    CommonBusiness commonBusiness;
    private DropDownView salesmanDropDown;
    private FormEditText otherAmtEdit;
    private String dataType;
    private String accountId;// 结算账户id
    private String accountType;
    private String orderId;
    private String saleId;
    private boolean isDiscountByRate;
    private String salesmanId;
    private String warehouseId;// 仓库id
    private int currentMode;
    private boolean isDialogShowing;
    private boolean isEmployee;
    private double customerDeposit;
    private boolean isDeductDepositEnabled;
    private CommonSelectDialog selectDialog;
    private JSONObject warehouseData;
    private JSONObject branchData;
    private JSONObject accountData;
    private DialogShowContextPad contextPad;
    private ClientBusiUserUtil clientBusiUserUtil;
    private boolean isAllAccountQuery;
    private BillAddUploadImageUtil uploadImageUtil;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_product) {
            onAddProductClick();
        } else if (id == R.id.selected_product) {
            launchProductSelect(ProductSelectedListActivity.class);
        } else if (id == R.id.code_btn) {
            onScanClick();
        } else if (id == R.id.more_btn) {
            // One-way reveal: the extra fields are shown and the button is hidden. Nothing in this
            // handler hides them again.
            Button btn = (Button) findViewById(R.id.more_btn);
            LinearLayout moreLayout = (LinearLayout) findViewById(R.id.more_info);

            moreLayout.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);
        } else if (id == R.id.warehouse) {

            // Cleared before a picker opens, whether or not the warehouse list has to be queried
            // first.
            isDialogShowing = false;

            // 数据未加载时先查询，否则直接弹出选择框
            if (warehouseData.length() == 0 || BusiUtil.getProductType() == 1) {
                // When the product type is 1, the list is queried on every click even if it is
                // already cached. Otherwise it is queried only while nothing is cached.
                WarehouseRepository.queryWareHouseDropDownList(jsonObject -> showWarehouseDialog(jsonObject), branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0", "1");
            } else {
                try {
                    // An empty "Data" array shows a toast instead of an empty dialog. A missing
                    // "Data" key throws and is only logged, so no dialog appears.
                    if (warehouseData.getJSONArray("Data").length() == 0)
                        AndroidUtil.showToast("您无可选的仓库");
                    else {
                        selectDialog = new CommonSelectDialog(this, 1, 2, branchId, warehouseData,
                                new CommonSelectDialog.ICallBack() {
                                    public void setBranch(String branchId, String branchName) {
                                        SaleAddActivity.this.setBranch(branchId, branchName);
                                    }

                                    public void setAccount(String accountId, String accountName, String branchId) {
                                        SaleAddActivity.this.setAccount(accountId, accountName, branchId);
                                    }

                                    public void setWarehouse(String warehouseId, String warehouseName, String branchId) {
                                        SaleAddActivity.this.setWarehouse(warehouseId, warehouseName, branchId);
                                    }
                                });
                        // Preselects the current warehouse so the dialog opens on the existing
                        // choice.
                        selectDialog.setSelectId(warehouseId);
                        selectDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.branch) {

            // 数据未加载时先查询，否则直接弹出选择框
            if (branchData.length() == 0) {
                BranchRepository.queryBranchList(jsonObject -> showBranchDialog(jsonObject));
            } else {
                selectDialog = new CommonSelectDialog(this, 1, 3, branchId, branchData, new CommonSelectDialog.ICallBack() {
                    public void setBranch(String branchId, String branchName) {
                        SaleAddActivity.this.setBranch(branchId, branchName);
                    }

                    public void setAccount(String accountId, String accountName, String branchId) {
                        SaleAddActivity.this.setAccount(accountId, accountName, branchId);
                    }

                    public void setWarehouse(String warehouseId, String warehouseName, String branchId) {
                        SaleAddActivity.this.setWarehouse(warehouseId, warehouseName, branchId);
                    }
                });
                selectDialog.setSelectId(branchId);
                selectDialog.show();
            }
        } else if (id == R.id.account) {
            // 数据未加载时先查询，否则直接弹出选择框
            if (accountData.length() == 0) {
                // The flag is negated here, so an all-account query passes false for this
                // argument.
                AccountRepository.queryAccountDropDownList(jsonObject -> showAccountDialog(jsonObject), branchId, 1, Integer.MAX_VALUE, !isAllAccountQuery, false, false);
            } else {
                try {
                    // Same rule as warehouses: an empty "Data" array gives a toast, and a missing
                    // key is only logged.
                    if (accountData.getJSONArray("Data").length() == 0) {
                        AndroidUtil.showToast("您无可选的结算账户");
                    } else {
                        selectDialog = new CommonSelectDialog(this, 1, 1, branchId, accountData,
                                new CommonSelectDialog.ICallBack() {
                                    public void setBranch(String branchId, String branchName) {
                                        SaleAddActivity.this.setBranch(branchId, branchName);
                                    }

                                    public void setAccount(String accountId, String accountName, String branchId) {
                                        SaleAddActivity.this.setAccount(accountId, accountName, branchId);
                                    }

                                    public void setWarehouse(String warehouseId, String warehouseName, String branchId) {
                                        SaleAddActivity.this.setWarehouse(warehouseId, warehouseName, branchId);
                                    }
                                });
                        selectDialog.setSelectId(accountId);
                        selectDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.saleUser) {
            // When the util already holds a user, the salesman picker is never opened. A
            // permission check runs only if no salesman id is set yet.
            if (clientBusiUserUtil.hasUser()) {
                if (StringUtil.isStringEmpty(salesmanId)) {
                    checkUserWarehousePerm();
                }
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("SelectedId", salesmanDropDown.getSelectValue());
            intent.putExtra("ActionType", "3");
            intent.putExtra("SelectType", "1");
            intent.putExtra("BranchId", branchId);
            // With multiple warehouses enabled, the picker receives all bill warehouse ids instead
            // of the single header warehouse.
            intent.putExtra("WarehouseId", UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? getWarehouseIds() : warehouseId);
            intent.putExtra("IsEmployee", isEmployee);
            intent.putExtra("VerifyWarehousePerm", salesmanDropDown.getVerifyWarehousePerm());
            intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
            intent.putExtra("ShowLookOther", true);
            // Product type 2 opens a different selection screen with the same extras.
            if (2 == BusiUtil.getProductType()) {
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
            } else {
                intent.setAction(WiseActions.SelectOperaterList_Action);
            }
            // Request code 3 identifies this salesman result when it comes back.
            startActivityForResult(intent, 3);

            isDialogShowing = false;
        } else if (id == R.id.show_base_data) {
            showBaseInfo();
        } else if (id == R.id.ll_sale_type) {

            // Once products are on the bill, the sale type is locked and the click is silently
            // ignored. This does not apply when the bill comes from an order, meaning orderId is
            // non-empty.
            if (listData.size() > 0 && StringUtil.isStringEmpty(orderId))
                return;

            ArrayList<String> arrDialog = new ArrayList<String>();
            arrDialog.add("零售");
            arrDialog.add("批发");
            // Listeners map to options by position: retail first, then wholesale.
            contextPad = new DialogShowContextPad(this, getString(R.string.select_saleType_tip), arrDialog, new View.OnClickListener[]{clickedView -> onRetailSelected(clickedView), clickedView -> onWholesaleSelected(clickedView), null});
            contextPad.show();
        } else if (id == R.id.discount_btn) {
            final TextView discountType = (TextView) findViewById(R.id.discount_type_txt);
            final FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);

            ArrayList<String> arrDialog = new ArrayList<String>();
            arrDialog.add("折扣率(%)");
            arrDialog.add("折扣额(元)");

            // The first entry switches to a rate in percent and the second to a fixed amount in
            // yuan. Both edit the same discountRate field.
            contextPad = new DialogShowContextPad(this, getString(R.string.select_discount_type), arrDialog, new View.OnClickListener[]{clickedView -> switchToPercentDiscount(discountType, discountRate, clickedView), clickedView -> switchToMoneyDiscount(discountType, discountRate, clickedView), null});
            contextPad.show();
        } else if (id == R.id.send_msg_btn) {
            showSendDialog();
        } else if (id == R.id.remark_btn) {

            // The button's current label decides the action. "更多功能" offers upload plus remark,
            // "图片附件" goes straight to image upload, and any other label opens the remark dialog.
            if (((TextView) findViewById(R.id.remark_btn)).getText().toString().equals("更多功能")) {
                List<String> arrDialog = new ArrayList<String>();
                arrDialog.add("上传纸质单据");
                arrDialog.add("整单备注");

                contextPad = new DialogShowContextPad(this, "", arrDialog, new View.OnClickListener[]{clickedView -> onImageUploadClick(clickedView), clickedView -> showRemarkDialog(clickedView), null});
                contextPad.show();
            } else if (((TextView) findViewById(R.id.remark_btn)).getText().toString().equals("图片附件")) {
                uploadImageUtil.showContextPad(0);
            } else {
                final EditSendDialog dialog = new EditSendDialog(SaleAddActivity.this, true);

                // 点击整单备注弹窗中的取消
                dialog.getBtn_cancel_remark().setOnClickListener(clickedView -> {
                    onRemarkClear(dialog, clickedView);
                });

                dialog.getBtn_save_remark().setOnClickListener(clickedView -> {
                    onRemarkSaveAndShow(dialog, clickedView);
                });
                dialog.show();
            }
        } else if (id == R.id.ll_saleRemark) {
            final EditSendDialog dialog = new EditSendDialog(this, true);

            // Prefills the dialog with the remark already shown, so saving without edits keeps it
            // unchanged.
            dialog.getSaleRemark().setText(((TextView) findViewById(R.id.saleRemark)).getText().toString());

            // 点击整单备注弹窗中的取消
            dialog.getBtn_cancel_remark().setOnClickListener(clickedView -> {
                onRemarkClearAndHide(dialog, clickedView);
            });

            dialog.getBtn_save_remark().setOnClickListener(clickedView -> onRemarkSaveAndRefresh(dialog, clickedView));
            dialog.show();
        } else if (id == R.id.main_send_ll) {
            showSendDialog();
        } else if (id == R.id.deposit_image) {
            // Toggles deposit deduction. Turning it off also resets the amount to "0", so a hidden
            // field cannot keep a deduction.
            if (isDeductDepositEnabled) {
                ((ImageView) findViewById(R.id.deposit_image)).setImageResource(R.drawable.unable);
                findViewById(R.id.fet_deductDeposit).setVisibility(View.GONE);
                findViewById(R.id.fet_deductDeposit_line).setVisibility(View.GONE);
                ((FormEditText) findViewById(R.id.fet_deductDeposit)).setText("0");
                isDeductDepositEnabled = false;
            } else {
                ((ImageView) findViewById(R.id.deposit_image)).setImageResource(R.drawable.able);
                findViewById(R.id.fet_deductDeposit).setVisibility(View.VISIBLE);
                findViewById(R.id.fet_deductDeposit_line).setVisibility(View.VISIBLE);
                ((FormEditText) findViewById(R.id.fet_deductDeposit)).setText(StringUtil.doubleToStr(customerDeposit, MoneyDecimalDigits));
                isDeductDepositEnabled = true;
            }
        }
    }

}
