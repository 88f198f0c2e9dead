package com.obbedor.wise.seller.salemodule.sale;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.common.DialogShowContextPad;
import com.obbedor.wise.seller.activity.common.EditSendDialog;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.list.ProductSelectActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//销售业务
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {

    SaleAndStorageBusiness saleStorageBusiness;
    CommonBusiness commonBusiness;

    private JSONArray productArray;
    private TitleBarView titleBar;
    private String billNo,salesmanId;
    private FormEditText otherAmtEdit;
    private FormCanEditSaleSpinner clientSpinner;
    JSONObject saleDetailJson;
    private String warehouseId; // 结算账户和仓库
    private String accountId;
    private String accountType;
    private String afterTaxAmt;
    private boolean isDiscountByRate; //true 为按比例折扣，false 按金额折扣
    private int currentMode;
    String branchId;
    String branchName;
    AutoCompleteTextView clientNameView;
    private boolean isRetail = false; //售卖方式 false批发，true零售
    private int isCheckSalePrice;
    /**
     * Static, so the product list is shared by every instance of this activity and outlives any
     * single one.
     */
    public static List<Map<String,Object>> listData = new ArrayList<Map<String, Object>>();
    private boolean hasDiscount; //是否输入折扣了

    private ClientBusiUserUtil clientBusiUserUtil;

    boolean isEditMode;
    private String sendDate;
    private String clientLink;
    private String clientTel;
    private String receAddress;
    private TextView receDateView;
    private TextView clientLinkView;
    private TextView clientTelView;
    private TextView sendAddressView;
    private boolean hasSendInfo; //是否输入了发货信息
    private String orderId; //订单id
    private BillAddUploadImageUtil uploadImageUtil;
    private String clientLink2;
    private String branchText; //默认发货联系电话
    private String clientAddress; //送货地址
    private DialogShowContextPad contextPad;
    private String memberCardNo; //同步客户信息的内容
    private String clientId;

    boolean isShowWarehouse;
    private String clientRank; //客户资料的价格等级

    private boolean isDialogShowing;
    //已返回最近成交价的商品数
    private volatile int priceIndex = 0;

    private JSONObject warehouseData,branchData,accountData;

    private CommonSelectDialog selectDialog;


    /**
     * A response with an empty Data array only shows a toast and opens no dialog. A response
     * without Data throws JSONException to the caller.
     */
    private void showWarehouseDialog(JSONObject wareHouseData) throws JSONException {
        this.warehouseData = wareHouseData;
        if(warehouseData.getJSONArray("Data").length()==0){
            AndroidUtil.showToast("您无可选的仓库");
            return;
        }
        // Kept in selectDialog so the most recent selection dialog stays reachable.
        CommonSelectDialog dialog = selectDialog = new CommonSelectDialog(SaleAddActivity.this, 1, 2, branchId, wareHouseData, new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String branchId, String branchName) {
                SaleAddActivity.this.setBranch(branchId, branchName);
            }

            @Override
            public void setAccount(String id, String account,String interestRates) {
                SaleAddActivity.this.setAccount(id, account,interestRates);
            }

            @Override
            public void setWarehouse(String id, String warehouse,String warehouseType) {
                SaleAddActivity.this.setWarehouse(id, warehouse,warehouseType);
            }
        });
        // Preselects the current warehouse so the dialog opens on it.
        dialog.setSelectId(warehouseId);
        dialog.show();
        VdsAgent.showDialog(dialog);
    }

    /**
     * Unlike the warehouse and account dialogs, this one opens even when the list is empty.
     */
    private void showBranchDialog(JSONObject jsonBets) {
        this.branchData = jsonBets;
        CommonSelectDialog branchDialog =  selectDialog = new CommonSelectDialog(SaleAddActivity.this, 1, 3, branchId, jsonBets, new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String id, String branchName) {
                SaleAddActivity.this.setBranch(id, branchName);
            }

            @Override
            public void setAccount(String id, String account,String interestRates) {
                SaleAddActivity.this.setAccount(id, account,interestRates);
            }

            @Override
            public void setWarehouse(String id, String warehouse,String warehouseType) {
                SaleAddActivity.this.setWarehouse(id, warehouse,warehouseType);
            }
        });
        branchDialog.setSelectId(branchId);
        branchDialog.show();
        VdsAgent.showDialog(branchDialog);
    }

    private void showAccountDialog(JSONObject accountData) throws JSONException {
        this.accountData = accountData;
        if(accountData.getJSONArray("Data").length()==0){
            AndroidUtil.showToast("您无可选的结算账户");
            return;
        }
        CommonSelectDialog dialog = selectDialog = new CommonSelectDialog(SaleAddActivity.this, 1, 1, branchId, accountData, new CommonSelectDialog.ICallBack() {
            @Override
            public void setBranch(String branchId, String branchName) {
                SaleAddActivity.this.setBranch(branchId, branchName);
            }

            @Override
            public void setAccount(String accountId, String accountName,String accountType) {
                SaleAddActivity.this.setAccount(accountId, accountName,accountType);
            }

            @Override
            public void setWarehouse(String warehouseId, String warehouseName,String warehouseType) {
                SaleAddActivity.this.setWarehouse(warehouseId, warehouseName,warehouseType);
            }
        });
        dialog.setSelectId(accountId);
        dialog.show();
        VdsAgent.showDialog(dialog);
    }



    private void onRetailSelected(View view) {
        isRetail = true;
        reloadPrices();

        contextPad.dismiss();
        contextPad.dismiss();
    }

    private void onWholesaleSelected(View view) {
        isRetail = false;
        reloadPrices();

        contextPad.dismiss();
    }

    /**
     * A rate of 100 means no discount. The text is set again after the input mode changes, so the
     * field shows 100 in the new mode.
     */
    private void switchToPercentDiscount(TextView saleTypeView, FormEditText discountRateEdit, View view) {
        //切换为折扣
        saleTypeView.setText("%");
        isDiscountByRate = true;
        discountRateEdit.setText("100");
        discountRateEdit.setIsInputMoney(false);
        discountRateEdit.setText("100");
        // Totals are recalculated before the discount amount is refreshed, so the amount is taken
        // from the new totals.
        calculate();

        refreshDiscountAmt();
        contextPad.dismiss();
    }

    private void switchToMoneyDiscount(TextView saleTypeView, FormEditText discountAmtEdit, View view) {

        saleTypeView.setText("元");
        discountAmtEdit.setIsInputMoney(true);
        isDiscountByRate = false;
        // Money mode starts from a discount of 0.00 and clears hasDiscount; percent mode leaves
        // hasDiscount unchanged.
        discountAmtEdit.setText("0.00");

        hasDiscount = false;
        calculate();

        refreshDiscountAmt();
        contextPad.dismiss();
    }

    private void onImageUploadClick(View view) {
        uploadImageUtil.showContextPad(0);
        contextPad.dismiss();
    }

    //备注
    private void showRemarkDialog(View view){
        EditSendDialog dialog = new EditSendDialog(this,true);
        dialog.getBtn_cancel_remark().setOnClickListener(v -> onRemarkCancel( dialog,v));
        dialog.getBtn_save_remark().setOnClickListener(v -> onRemarkSave( dialog, v));
        dialog.show();
        VdsAgent.showDialog(dialog);
        contextPad.dismiss();
    }
    /*
     * 取消备注
     */
    private void onRemarkCancel(EditSendDialog dialog,View v){
        ((TextView)findViewById(R.id.saleRemark)).setText("");
        dialog.dismiss();

    }
    /*
     * 保存备注
     */
    private void onRemarkSave(EditSendDialog dialog,View v){
        // An empty remark shows a toast and keeps the dialog open.
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }
        findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        ((TextView)findViewById(R.id.remark_btn)).setText("图片附件");
        dialog.dismiss();
    }

    private void onRemarkClear(EditSendDialog dialog, View view) {
        ((TextView)findViewById(R.id.saleRemark)).setText("");
        dialog.dismiss();
    }

    private void onRemarkSaveAndShow(EditSendDialog dialog, View view) {
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }
        findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        findViewById(R.id.remark_btn).setVisibility(View.GONE);
        dialog.dismiss();
    }

    private void onRemarkClearAndHide(EditSendDialog dialog, View view) {
        ((TextView)findViewById(R.id.saleRemark)).setText("");
        findViewById(R.id.ll_saleRemark).setVisibility(View.GONE);
        refreshRemarkButton();
        dialog.dismiss();
    }

    private void onRemarkSaveAndRefresh(EditSendDialog dialog, View view) {
        if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
            AndroidUtil.showToast("请输入备注信息");
            return;
        }
        ((TextView)findViewById(R.id.saleRemark)).setText(dialog.getSaleRemark().getText());
        refreshRemarkButton();
        dialog.dismiss();
    }

    /**
     * 发货信息 弹窗
     */
    private void showSendDialog() {
        EditSendDialog dialog = new EditSendDialog(this,false);
        // Defaults to today the first time, and again after a cancel clears it.
        if(StringUtil.isStringEmpty(sendDate)) sendDate = CommonUtil.getNowDateStr();

        // Only when the contact, phone and address have all never been entered are the client's
        // default values used to fill the fields; otherwise the values entered last time are
        // shown.
        if(StringUtil.isStringEmpty(clientLink)&&
                StringUtil.isStringEmpty(clientTel)&&
                StringUtil.isStringEmpty(receAddress)){
            dialog.getSendLink().setText(clientLink2);
            dialog.getSendTel().setText(branchText);
            dialog.getSendRemark().setText(clientAddress);
        }else {
            dialog.getSendLink().setText(clientLink);
            dialog.getSendTel().setText(clientTel);
            dialog.getSendRemark().setText(receAddress);
        }
        dialog.getSendDate().setText(sendDate);

        dialog.getSync_to_client_info().setText(memberCardNo);

        dialog.getBtn_cancel().setOnClickListener(view -> onSendCancel(dialog,view));
        dialog.getBtn_save().setOnClickListener(view -> onSendSave(dialog,view));
        dialog.show();
        VdsAgent.showDialog(dialog);
        // The soft keyboard is requested after the dialog is shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput( clientNameView, 0);
    }

    /**
     * Cancel throws away all shipping info, including any saved earlier, and shows the add button
     * again.
     */
    private void onSendCancel(EditSendDialog dialog,View view){
        sendDate = "";
        clientLink = "";
        clientTel = "";
        receAddress = "";

        receDateView.setText(sendDate);
        clientLinkView.setText(clientLink);
        clientTelView.setText(clientTel);
        sendAddressView.setText(receAddress);

        findViewById(R.id.main_send_ll).setVisibility(View.GONE);
        findViewById(R.id.send_msg_btn).setVisibility(View.VISIBLE);
        dialog.dismiss();
        hasSendInfo = false;
    }

    /**
     * Nothing is checked before saving; empty fields are saved as they are and still mark
     * hasSendInfo true.
     */
    private void onSendSave(EditSendDialog dialog,View view){
        findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);

        sendDate=dialog.getSendDate().getText();
        clientLink=dialog.getSendLink().getText();
        clientTel=dialog.getSendTel().getText();
        receAddress=dialog.getSendRemark().getText().toString();
        // The client-sync choice from the dialog replaces memberCardNo, which fills that selector
        // the next time the dialog opens.
        memberCardNo=dialog.getSync_to_client_info().getSelectValue();

        receDateView.setText(sendDate);
        clientLinkView.setText(clientLink);
        clientTelView.setText(clientTel);
        sendAddressView.setText(receAddress);

        dialog.dismiss();

        findViewById(R.id.send_msg_btn).setVisibility(View.GONE);

        hasSendInfo = true;
    }

    /**
     * isRetailMode() depends on the product type and the current user, not on the isRetail field.
     * When it holds, the client is checked first, with step 3; adding products uses 1 and scanning
     * uses 2.
     */
    private void reloadPrices() {
        boolean isRetail = isRetailMode();
        if (isRetail)
            checkClientThenNext(clientSpinner.getText(), 3);
        else
            applySaleTypeAndPrices();
    }

    private void applySaleTypeAndPrices() {
        boolean isRetail = this.isRetail;
        if(isRetail){
            ((TextView)findViewById(R.id.sale_type_str)).setText("零售");
        }else{
            ((TextView)findViewById(R.id.sale_type_str)).setText("批发");
        }

        // The label above is updated even when the user lacks the price permission for the chosen
        // mode; in that case prices are left unchanged.
        if(!(isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) || (!isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)))){
            return;
        }

        // Last prices are requested again only when an order id is set; otherwise only the totals
        // are recalculated. With an empty listData no request is sent, so nothing is refreshed.
        if(StringUtil.isStringNotEmpty(orderId)){
            // Reset before the requests go out, because onNearPriceResponse compares this counter
            // with the list size.
            priceIndex = 0;
            for(Map map : listData){
                requestNearPrice(map,(object) -> onNearPriceResponse(map,object));
            }
        }else{
            calculate();
        }
    }

    /**
     * Each response is counted in priceIndex; products are recalculated and redrawn only once the
     * count reaches listData.size(), so a product whose request never gets a response holds back
     * the refresh for all of them.
     */
    private void onNearPriceResponse(Map map ,JSONObject object) throws JSONException {
        applyPriceLevels(map, object.getJSONArray("Data"));
        priceIndex++;
        //所有商品的价格都返回后再刷新
        if(listData.size()==priceIndex){
            recalculateProductPrices();
            refreshProductView();
        }
    }

    /**
     * Type 7 gives the special price, 6 the last price and 99 the client rank with its price. If a
     * type repeats, its last entry wins.
     */
    private void applyPriceLevels(Map<String, Object> product, JSONArray data) {
        int size = data.length();
        String nearPrice = "";
        String specicalPrice = "";
        String clientPrice = "";
        String clientRank = "";
        // 定义返回来的价格
        for(int i = 0; i < size; i++) {
            try {
                JSONObject json = data.getJSONObject(i);
                if(json.getInt("Type") == 7) {
                    specicalPrice = BusiUtil.getValue(json, "Price");
                } else if(json.getInt("Type") == 6) {
                    nearPrice = BusiUtil.getValue(json, "Price");
                } else if(json.getInt("Type") == 99) {
                    clientRank = BusiUtil.getValue(json, "ClientRank");
                    clientPrice = BusiUtil.getValue(json, "Price");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 设置各种价格到product中
        if(StringUtil.isStringNotEmpty(nearPrice))
            product.put("NearPrice", nearPrice);// 最近成交价
        else
            product.remove("NearPrice");
        if(StringUtil.isStringNotEmpty(specicalPrice))
            product.put("SpecialPrice", specicalPrice);// 特价
        else
            product.remove("SpecialPrice");
        // 按客户等级设置对应的批发价
        this.clientRank = clientRank;
        // An empty rank or "0" leaves the PFPrice keys as they are, and ranks other than 1 to 3
        // are ignored.
        if(StringUtil.isStringNotEmpty(clientRank) && !clientRank.equals("0")) {
            switch(clientRank) {
                case "1":
                    product.put("PFPrice1", clientPrice);
                    break;
                case "2":
                    product.put("PFPrice2", clientPrice);
                    break;
                case "3":
                    product.put("PFPrice3", clientPrice);
                    break;
            }
        }
    }

    /**
     * The request is still sent if building the JSON fails, with whatever fields were set before
     * the error.
     */
    private void requestNearPrice(Map<String, Object> m, SuccessCallBack callBack) {
        JSONObject object = new JSONObject();
        try {
            object.put("Type", "1");
            object.put("ProductUnit", m.get("ProductUnit"));
            object.put("ProductId", m.get("ProductId"));
            object.put("CSName", clientSpinner.getText());
            object.put("BranchId", branchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance(SaleAddActivity.this).request(callBack, object, APPUrl.URL_queryProductNearPrice);
    }

    /**
     * 添加商品
     */
    private void onAddProductClick() {
        if(!checkWarehouseSelected())
            return;

        if(isRetailMode())
            checkClientThenNext(clientSpinner.getText(), 1);
        else
            launchProductSelect(ProductSelectActivity.class);
    }

    private boolean isRetailMode() {
        return BusiUtil.getProductType() != 2 && !clientBusiUserUtil.isNowUser();
    }

    private void onScanClick() {
        if(checkWarehouseSelected()) {
            if(isRetailMode())
                checkClientThenNext(clientSpinner.getText(), 2);
            else
                startScanActivity();
        }

        // Set even when the warehouse check fails and no scan starts.
        isDialogShowing =true;
    }

    private void startScanActivity() {
        // IsOpenIO of 0 sends the scan to the no-warehouse sale scan. Both branches use request
        // code 12, so their results come back through the same path.
        boolean noWarehouse = IsOpenIO == 0;
        if(!noWarehouse){
            Intent intent = new Intent (WiseActions.Scan_Action);
            intent.putExtra("IsBusiContinuousScan",true);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("BillType",1);
            intent.putExtra("class","SaleAddActivity");
            // 0 means retail and 1 means wholesale, the same mapping as the isSaleType flag below.
            intent.putExtra("SaleType", isRetail?0:1);
            intent.putExtra("ContactName", clientSpinner.getText());
            intent.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
            intent.putExtra("ClientRank", clientRank);
            startActivityForResult(intent,12);
        }else{
            Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
            intent.putExtra("IsBusiContinuousScan",true);
            intent.putExtra("IsNoWarehouseScan",true);
            intent.putExtra("isSaleType",isRetail); //是否为零售 true为零售
            intent.putExtra("class","SaleAddActivity");
            intent.putExtra("IsCheckSalePrice", isCheckSalePrice);
            intent.putExtra("WarehouseId",warehouseId);
            intent.putExtra("IsSale",isRetail);
            intent.putExtra("BillType",1);
            intent.putExtra("SaleType", isRetail?0:1);
            intent.putExtra("ContactName", clientSpinner.getText());
            intent.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
            intent.putExtra("ClientRank", clientRank);
            startActivityForResult(intent, 12);
        }

    }
}
