package com.obbedor.wise.seller.salemodule.saleorder;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.StringUtil;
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
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Screen for creating a sale order. A single click handler dispatches product, client, branch,
 * account, discount, sale type and remark actions.
 */
public class SaleOrderAdd extends BaseActivity implements View.OnClickListener {

    private CommonSelectDialog selectDialog;
    private SaleAndStorageBusiness saleAndStorageBusiness;
    Handler handler;

    private String branchId;
    private String accountId;
    private String accountKey;
    private String billDate;
    private boolean hasInvalidProduct;
    private boolean hasDeletedProduct;
    private FormEditText otherAmtEdit;
    private JSONObject clientInfoJson;
    private JSONObject productJson;
    private DropDownView saleUserView;
    private final String saleId;
    private final String loginUserId;
    private boolean isRetail;
    private DialogShowContextPad contextPadDialog;
    private JSONObject currentProduct;
    private boolean isEditing;
    private boolean isPrintEnabled;
    ClientBusiUserUtil clientBusiUserUtil;
    private int priceCheckMode;
    private boolean isEmployee;
    private boolean allowEmptyOrder;
    private boolean isDiscountByRate;
    private BillAddUploadImageUtil billImageUploadUtil;

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to GrowingIO before the click is dispatched by view id.
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.add_product) {
            selectProductWithClient();
        } else if (id == R.id.code_btn) {
            queryClientAndScan();
        } else if (id == R.id.ll_selected_product) {
            launchProductSelect(ProductSelectedListActivity.class);
        } else if (id == R.id.more_btn) {
            Button moreBtn = (Button)findViewById(R.id.more_btn);
            LinearLayout moreLay = (LinearLayout)findViewById(R.id.more_info);
            // The extra section is only ever expanded here; hiding the button means it cannot be
            // collapsed again from this screen.
            moreLay.setVisibility(View.VISIBLE);
            moreBtn.setVisibility(View.GONE);
        } else if (id == R.id.saleUser) {
            selectOperator();
        } else if (id == R.id.show_base_data) {
            showBaseInfo();
        } else if (id == R.id.discount_btn) {
            final TextView discountTypeTxt = (TextView)findViewById(R.id.discount_type_txt);
            final FormEditText discountRate = (FormEditText)findViewById(R.id.discountRate);
            List<String> discountTypeList = new ArrayList<String>();
            discountTypeList.add("折扣率(%)");
            discountTypeList.add("折扣额(元)");
            // The listener array follows the order of discountTypeList. Its trailing slot is null,
            // so that entry has no handler.
            contextPadDialog = new DialogShowContextPad(SaleOrderAdd.this,getString(R.string.select_discount_type),discountTypeList,
                    new View.OnClickListener[]{
                            v1 -> setDiscountPercent(discountTypeTxt, discountRate, v1),
                            v12 -> setDiscountAmount(discountTypeTxt, discountRate, v12),
                            null
                    }
            );
            contextPadDialog.show();
        } else if (id == R.id.ll_sale_type) {
            List<String> saleTypeList = new ArrayList<String>();
            saleTypeList.add("零售");
            saleTypeList.add("批发");
            contextPadDialog = new DialogShowContextPad(SaleOrderAdd.this,getString(R.string.select_saleType_tip),saleTypeList,
                    new View.OnClickListener[]{
                            v13 -> selectRetailType(v13),
                            v13 -> selectWholesaleType(v13),
                            null
                    });
            contextPadDialog.show();
        } else if (id == R.id.branch) {
            // An empty clientInfoJson means the branch list has not been loaded yet.
            // showBranchSelect stores the result there, so later taps reuse it without querying
            // again.
            if(clientInfoJson.length() == 0){
                BranchRepository.queryBranchList(this::showBranchSelect);
            }else{
                selectDialog = new CommonSelectDialog(SaleOrderAdd.this,2,3,branchId,clientInfoJson,new CommonSelectDialog.ICallBack(){
                    @Override
                    public void setBranch(String id, String fullName) {
                        SaleOrderAdd.this.setBranch(id,fullName);
                    }

                    @Override
                    public void setAccount(String id, String fullName, String key) {
                        SaleOrderAdd.this.setAccount(id,fullName,key);
                    }

                    @Override
                    public void setWarehouse(String id, String fullName, String defaultStr) {

                    }
                });
                selectDialog.setSelectId(branchId);
                selectDialog.show();
            }
        } else if (id == R.id.account) {
            // An empty productJson means the account list has not been loaded yet.
            // showAccountSelect caches the result there for later taps.
            if(productJson.length() == 0){
                AccountRepository.queryAccountDropDownList(this::showAccountSelect,
                        branchId,1,Integer.MAX_VALUE,false,false,false);
            }else{
                selectDialog = new CommonSelectDialog(SaleOrderAdd.this,2,1,branchId,productJson,new CommonSelectDialog.ICallBack(){
                    @Override
                    public void setBranch(String id, String fullName) {
                        SaleOrderAdd.this.setBranch(id,fullName);
                    }

                    @Override
                    public void setAccount(String id, String fullName, String key) {
                        SaleOrderAdd.this.setAccount(id,fullName,key);
                    }

                    @Override
                    public void setWarehouse(String id, String fullName, String defaultStr) {

                    }
                });
                selectDialog.setSelectId(accountId);
                selectDialog.show();
            }
            // Printing is switched off on every tap of the account field, even if the dialog is
            // then closed without a choice.
            isPrintEnabled = false;
        } else if (id == R.id.send_msg_btn) {
            showSendDialog();
        } else if (id == R.id.remark_btn) {
            // The button's caption tells which remark action is currently offered
            if (((TextView) findViewById(R.id.remark_btn)).getText().toString().equals("更多功能")) {
                List<String> remarkList = new ArrayList<String>();
                remarkList.add("上传纸质单据");
                remarkList.add("整单备注");
                contextPadDialog = new DialogShowContextPad(SaleOrderAdd.this, "", remarkList,
                        new View.OnClickListener[]{
                                v12 -> {
                                    showPhotoPad(v12);
                                },
                                v15 -> {
                                    showRemarkDialog(v15);
                                },
                                null
                        });
                contextPadDialog.show();
            } else if (((TextView) findViewById(R.id.remark_btn)).getText().toString().equals("图片附件")) {
                billImageUploadUtil.showContextPad(0);
            } else {
                EditSendDialog dialog = new EditSendDialog(SaleOrderAdd.this, true);
                dialog.getBtn_cancel_remark().setOnClickListener(v14 -> {
                    clearRemarkText(dialog, v14);
                });
                dialog.getBtn_save_remark().setOnClickListener(v16 -> {
                    saveRemarkOnly(dialog, v16);
                });
                dialog.show();
            }
        } else if (id == R.id.ll_saleRemark) {
            EditSendDialog dialog = new EditSendDialog(SaleOrderAdd.this,true);
            // The dialog starts with the remark already shown, so saving it edits that text
            // instead of starting from empty.
            dialog.getSaleRemark().setText(((TextView)findViewById(R.id.saleRemark)).getText().toString());
            dialog.getBtn_cancel_remark().setOnClickListener(v17 -> {
                // Cancelling here clears the shown remark; it does not just close the dialog.
                clearSaleRemark(dialog,v17);
            });
            dialog.getBtn_save_remark().setOnClickListener(v18 -> {
                saveSaleRemark(dialog,v18);
            });
            dialog.show();
        } else if (id == R.id.main_send_ll) {
            showSendDialog();
        }
    }

    /**
     * Switches the discount to percentage mode and resets the rate to 100, then recomputes the
     * totals and the discount amount.
     */
    private void setDiscountPercent(TextView view, FormEditText text, View v1) {
        view.setText("%");
        isDiscountByRate = true;

        // The rate is written both before and after leaving money input, so the field holds 100
        // whichever input mode it was in before.
        text.setText("100");
        text.setIsInputMoney(false);
        text.setText("100");
        calculate();
        calculateDiscountAmt();

        contextPadDialog.dismiss();
    }

    /**
     * Switches the discount to money mode and resets the amount to 0.00, then recomputes as in
     * percentage mode.
     */
    private void setDiscountAmount(TextView view, FormEditText text, View v12) {
        view.setText("元");
        text.setIsInputMoney(true);

        isDiscountByRate = false;

        text.setText("0.00");
        calculate();
        calculateDiscountAmt();

        contextPadDialog.dismiss();
    }

    /**
     * The flag is updated before validateClientAndProceed is called, so that call runs with the
     * newly chosen type.
     */
    private void selectRetailType(View v13) {
        isRetail = true;
        validateClientAndProceed();
        contextPadDialog.dismiss();
    }

    private void selectWholesaleType(View v13) {
        isRetail = false;
        validateClientAndProceed();
        contextPadDialog.dismiss();
    }

    /**
     * Callback for the branch query. It keeps the result so that the next tap skips the query,
     * then opens the branch picker.
     */
    private void showBranchSelect(JSONObject object) {
        clientInfoJson = object;
        selectDialog = new CommonSelectDialog(SaleOrderAdd.this,2,3,branchId,clientInfoJson,new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String id, String fullName) {
                SaleOrderAdd.this.setBranch(id,fullName);
            }

            @Override
            public void setAccount(String id, String fullName, String key) {
                SaleOrderAdd.this.setAccount(id,fullName,key);
            }

            @Override
            public void setWarehouse(String id, String fullName, String defaultStr) {

            }
        });
        selectDialog.setSelectId(branchId);
        selectDialog.show();
    }

    /**
     * Callback for the account query. It caches the list in productJson and opens the account
     * picker with the current account preselected.
     */
    private void showAccountSelect(JSONObject object) {
        productJson = object;
        selectDialog = new CommonSelectDialog(SaleOrderAdd.this,2,1,branchId,productJson,new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String id, String fullName) {
                SaleOrderAdd.this.setBranch(id,fullName);
            }

            @Override
            public void setAccount(String id, String fullName, String key) {
                SaleOrderAdd.this.setAccount(id,fullName,key);
            }

            @Override
            public void setWarehouse(String id, String fullName, String defaultStr) {

            }
        });
        selectDialog.setSelectId(accountId);
        selectDialog.show();
    }

    private void showPhotoPad(View v12) {
        billImageUploadUtil.showContextPad(0);
        contextPadDialog.dismiss();
    }

    private void showRemarkDialog(View v15) {
        EditSendDialog dialog = new EditSendDialog(SaleOrderAdd.this,true);
        dialog.getBtn_cancel_remark().setOnClickListener(v1 -> {
            cancelRemarkDialog(dialog,v1);
        });
        dialog.getBtn_save_remark().setOnClickListener(v14 -> {
            saveRemarkAndShowAttach(dialog,v14);
        });
        dialog.show();
        contextPadDialog.dismiss();
    }

    private static void cancelRemarkDialog(EditSendDialog dialog, View v1) {
        dialog.dismiss();
    }

    private void saveRemarkAndShowAttach(EditSendDialog dialog, View v14) {
        // An empty remark is rejected with a toast and the dialog stays open.
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }

        findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        ((TextView)findViewById(R.id.remark_btn)).setText("图片附件");
        dialog.dismiss();
    }

    /**
     * Unlike cancelRemarkDialog, this cancel also blanks the saved remark text.
     */
    private void clearRemarkText(EditSendDialog dialog, View v14) {
        ((TextView)findViewById(R.id.saleRemark)).setText("");
        dialog.dismiss();
    }

    private void saveRemarkOnly(EditSendDialog dialog, View v16) {
        // An empty remark is rejected and the dialog stays open; saving a non-empty one hides the
        // remark button for good.
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }

        findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        findViewById(R.id.remark_btn).setVisibility(View.GONE);
        dialog.dismiss();
    }

}
