package com.obbedor.wise.seller.salemodule.saleorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.util.SaleOrderTranslateUtil;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderAdd extends BaseActivity implements View.OnClickListener {

    /**
     * Shared by every instance of this screen and never cleared here; setFormData appends to it,
     * and addProductCount and the empty-bill check in applyDefaultData read it.
     */
    public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();

    private DropDownView accountView;
    private FormEditText otherAmtEdit;

    ClientBusiUserUtil clientBusiUserUtil;
    private TextView sendDateView,linkManView,linkTelView,sendAddressView;
    private JSONObject currentProduct; // 当前扫描的商品信息
    private boolean isDiscountByRate;
    private FormCanEditSaleSpinner clientSpinner;
    private String saleId,billNoText,productIdText,billStatus,branchId,clientRank,
            accountId,accountKey,printIp,printDeviceName,warehouseId,
            warehouseName,branchName,busiFileName,clientBusiUserId;

    private  String clientLink;

    private  String clientTel;

    private  String receAddress;

    private String clientLink2;

    private String clientTel2;

    private String sendDate;

    private boolean hasDeliveryInfo;

    private String clientAddress;

    private String printTemplateType, printHeader, printBottomTitle;
    private boolean isRetail,isDeadlineWarned,isEmployee,hasInvalidProduct, // 是否有非法商品
            hasDeletedProduct, // 是否有已删除的商品
            hasStopPt; // 是否有停用的促销活动
    private AutoCompleteTextView clientAutoComplete;
    private DropDownView saleUserView,branchDropDown;
    
    Handler handler;
    private SaleAndStorageBusiness saleAndStorageBusiness;
    private int editMode,saleType;
    private final String billDate;
    private BusiContinueScanProductDialog continueScanDialog;

    private List<String> selectedIds;

    /**
     * 处理打印设置信息
     * @throws JSONException
     */
    private void handlePrintSettings(BusinessData businessData) throws JSONException {
        JSONObject result = businessData.getData().getJSONObject(
                BusinessData.PARAM_DATA);
        boolean hasData = result.getBoolean("HasData");
        String status = "0";
        String enlarge = "0";

        if (hasData) {
            JSONObject jsonData = result.getJSONObject("SettingData");
            printTemplateType = BusiUtil.getValue(jsonData, "WidthType");
            printHeader = BusiUtil.getValue(jsonData, "TopTitle");
            // "%&&*" is the stored line separator for the multi-line header and footer.
            printHeader = printHeader.replace("%&&*", "\n");
            printBottomTitle = BusiUtil.getValue(jsonData, "BottomTitle");
            printBottomTitle = printBottomTitle.replace("%&&*", "\n");
            status = jsonData.getString("NowPrint");
            enlarge = BusiUtil.getValue(jsonData, "IsEnlargeFont");
        }

        if ("1".equals(status) && BusiUtil.getPermByMenuId(saleOrderMenuId,BusiUtil.PERM_PRINT)) {
            // The add screen is reopened with the saved id so the bill can be printed there, and
            // this instance closes.
            if (isDeadlineWarned) {
                Intent intent = new Intent();
                intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
                intent.putExtra("PrintLastBusi", true);
                intent.putExtra("LastSaleId", saleId);
                startActivity(intent);
                finish();
            } else {
                Intent intent = null;
                // Quick print goes straight to a device: a network printer when an IP is known,
                // otherwise Bluetooth. Without quick print, a preview opens first, and template
                // "4" uses the preview that takes a header and footer.
                if(UserLoginInfo.getInstances().getIsOpenQuickPrint()){
                    if (StringUtil.isStringNotEmpty(printIp)) {
                        intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                        intent.putExtra("PrintIP", printIp);
                        intent.putExtra("DeviceName", printDeviceName);
                    } else {
                        intent = new Intent(WiseActions.Bluetooth_Action);
                    }
                }else{
                    if (printTemplateType.equals("4")) {
                        intent = new Intent(this, PrintPreviewAFActivity.class);
                        intent.putExtra("header", printHeader);
                        intent.putExtra("footer", printBottomTitle);
                    } else {
                        intent = new Intent(this, PrintPreviewActivity.class);
                    }
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", printDeviceName);
                }
                intent.putExtra("classType", "SaleOrderDetail");
                intent.putExtra("BusiId", saleId);
                intent.putExtra("Type", "9");
                intent.putExtra("FontSizeEnlarge", enlarge);
                // This screen is not finished on this path; the result returns under request code
                // 90.
                startActivityForResult(intent, 90);
            }
        } else {
            if (isDeadlineWarned) {
                Intent intent = new Intent();
                intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");
                startActivity(intent);
            }

            finish();
        }

        // The warning applies only once, so the next save follows the normal path.
        isDeadlineWarned = false;
    }

    /**
     * Applies the server's default client, account and warehouse for a new bill, taking only the
     * first entry of each list. Any JSONException stops the remaining defaults and is only logged.
     */
    private void applyDefaultData(JSONObject params){
        try {
            clientSpinner.setClickable(true);
            clientAutoComplete.setFocusable(true);
            clientAutoComplete.setFocusableInTouchMode(true);
            clientSpinner.setBtnEnabled(true);
            if(params.has("DefaulstClientList")){
                JSONArray clientArrary = params
                        .getJSONArray("DefaulstClientList");
                if (clientArrary.length() > 0) {
                    JSONObject client = clientArrary.getJSONObject(0);
                    String clientId = BusiUtil.getValue(client, "ClientId");
                    String clientName = BusiUtil.getValue(client, "ClientName");
                    clientLink2 = BusiUtil.getValue(client, "ClientLink");
                    clientTel2 = BusiUtil.getValue(client, "ClientTel");
                    clientAddress = BusiUtil.getValue(client, "ClientAddress");
                    clientRank = BusiUtil.getValue(client, "ClientRank");
                    fillSendInfo(clientName,clientId,clientLink,clientTel,receAddress);
                    refreshHandlerDisplay();
                } else {
                    clientSpinner.setText("", "");
                }
            }else{
                clientSpinner.setText("", "");
            }
            // When the key is missing, the current account is left unchanged. An empty list, by
            // contrast, clears it.
            if(params.has("DefaulstAccountList")){
                JSONArray accountArrary = params
                        .getJSONArray("DefaulstAccountList");
                if (accountArrary.length() > 0) {
                    accountId = accountArrary.getJSONObject(0).getString(
                            "AccountId");
                    accountView.setText(accountId, accountArrary.getJSONObject(
                            0).getString("AccountName"));
                    // 账户名称为空时，使用默认账户
                    if (saleType == 2 &&
                            StringUtil.isStringEmpty(accountArrary.getJSONObject(0).getString("AccountName"))) {
                        accountId = accountArrary.getJSONObject(0).getString("DefaultAccountId");
                        accountView.setText(accountId, accountArrary.getJSONObject(0).getString("DefaultAccountName"));
                    }
                } else {
                    accountId = "";
                    accountView.setText(accountId, "");
                }
            }

            // The default warehouse is applied only when multi-warehouse is enabled.
            if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()&&params.has("DefaulstWarehouseList")&&
                    params.getJSONArray("DefaulstWarehouseList").length()>0){
                JSONArray warehouseArrary = params.getJSONArray("DefaulstWarehouseList");
                if(warehouseArrary.length()>0){
                    JSONObject warehouse = warehouseArrary.getJSONObject(0);
                    warehouseId = warehouse.getString("WarehouseId");
                    warehouseName = warehouse.getString("WarehouseName");
                }
            }


            // Retail or wholesale can follow the client only while the bill has no lines yet.
            if (listData.size() == 0) { // 空单据时，可根据客户判断是零售还是批发
                if (StringUtil.isStringNotEmpty(clientSpinner.getSelectedId())) {
                    try {
                        saleAndStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is suffixed with billStatus, so each status keeps its own retail/wholesale choice.
     * commit writes synchronously.
     */
    private void saveSaleTypePref() {
        SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
        sp.edit().putBoolean("saletypesavekey" + billStatus, isRetail).commit();
    }

    /**
     * Fills the form from a saved bill. Lines are appended to listData, so the list has to be
     * empty beforehand or lines from an earlier bill stay in it. getString throws when
     * "ClientIsStop" or "AccountName" is absent, and the JSONException ends the fill partway.
     */
    public void setFormData(JSONObject entityInfo) throws JSONException {
        JSONArray jsonArr = entityInfo.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
        String isOpenTaxRate="";
        if(entityInfo.has("IsOpenTaxRate")){
            isOpenTaxRate = entityInfo.getString("IsOpenTaxRate");
        }
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject product = jsonArr.getJSONObject(i);

            // 判断是否有非法商品
            if (1 != StringUtil.StringToInt(product.getString("ProductState"))
                    && StringUtil.isStringNotEmpty(product.getString("ProductState"))) { // 非启用
                if (StringUtil.isStringEmpty(product.getString("PTId"))) {
                    hasInvalidProduct = true;
                } else {
                    hasStopPt = true;
                }
                continue;
            }

            // 判断商品是否为删除状态
            if (product.has("ProductIsDel")
                    && 1 == StringUtil.StringToInt(product.getString("ProductIsDel"))) { // 删除状态
                hasDeletedProduct = true;
                continue;
            }

            Map<String, Object> dataItem = new HashMap<String, Object>();
            Iterator<String> ir = product.keys();
            while (ir.hasNext()) {
                String key = ir.next();
                // Copy mode skips the bill and line ids, so the saved lines are stored as new
                // records instead of overwriting the source bill.
                if (editMode == 2) { // 此模式下不复制明细的SaleId和Id
                    if ("SaleId".equals(key) || "Id".equals(key)) {
                        continue;
                    }
                }

                dataItem.put(key, product.get(key));
            }

            // Reconciles the tax mode saved on the bill with the current setting. Going from taxed
            // to untaxed zeroes the tax and makes the after-tax amount equal the sale amount.
            if("1".equals(isOpenTaxRate)&&0==isOpenSaleTaxRate){//单据含税而当前未开启含税时，税额按0处理，含税金额取销售金额
                dataItem.put(SaleModifyDataAdapter.PARAM_TaxRate,"0");
                dataItem.put(SaleModifyDataAdapter.PARAM_TaxAmt,"0");
                dataItem.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt,dataItem.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
            }else if("0".equals(isOpenTaxRate)&&1==isOpenSaleTaxRate){//单据不含税而当前已开启含税时，按0%设置
                Double rate = 0.0;
                Double taxAmt = StringUtil.strToDouble(dataItem.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
                dataItem.put(SaleModifyDataAdapter.PARAM_TaxRate,"0");
                dataItem.put(SaleModifyDataAdapter.PARAM_TaxAmt,(taxAmt * rate/100+""));
                dataItem.put(SaleModifyDataAdapter.PARAM_AfterTaxAmt,(taxAmt * rate/100+taxAmt+""));
            }
            listData.add(dataItem);
        }

        clientAutoComplete.setFocusable(true);
        clientAutoComplete.setFocusableInTouchMode(true);
        int billType = 0;
        if (entityInfo.has(SaleModifyDataAdapter.PARAM_BillType))
            billType = entityInfo.getInt(SaleModifyDataAdapter.PARAM_BillType);
        ((TextView)findViewById(R.id.sale_type_str)).setText(billType == 0 ? "零售" : "批发");
        ((TextView)findViewById(R.id.sale_type_str_detail)).setText(billType == 0 ? "零售" : "批发");

        // Only type 0 is retail; every other type counts as wholesale.
        if (billType == 0) {
            isRetail = true;
        } else {
            isRetail = false;
        }

        ((TextView) findViewById(R.id.saleAmt)).setText(BusiUtil.getValue(
                entityInfo, SaleModifyDataAdapter.PARAM_SaleAmt));
        //含税
        if(1==isOpenSaleTaxRate){
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
            ((FormEditText) findViewById(R.id.rateAmt)).setText(BusiUtil.getValue(
                    entityInfo, SaleModifyDataAdapter.PARAM_TaxAmt));
        }else{
            ((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
        }
        otherAmtEdit.setText(BusiUtil.getValue(entityInfo,
                SaleModifyDataAdapter.PARAM_OtherAmt));
        ((FormEditText) findViewById(R.id.sale_shouldPayAmt)).setText(BusiUtil
                .getValue(entityInfo, SaleModifyDataAdapter.PARAM_FAReceAmt));

        //不能选择小于期初余额方案当天的时间
        if(LoginActivity.LastBalanceDate.compareTo(BusiUtil.getValue(entityInfo, SaleModifyDataAdapter.PARAM_SaleDate))
                >= 0){
            ((DropDownView) findViewById(R.id.saleDate)).setText("");
        }else{
            ((DropDownView) findViewById(R.id.saleDate)).setText(BusiUtil.getValue(
                    entityInfo, SaleModifyDataAdapter.PARAM_SaleDate));
        }
        ((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);

        // 对业务员的判断
        String isSaleDel=BusiUtil.getValue(entityInfo,"SaleUserDel");
        String isSaleLocked=BusiUtil.getValue(entityInfo,"SaleUserState");
        String saleUser = BusiUtil.getValue(entityInfo,
                SaleModifyDataAdapter.PARAM_SaleUserName);
        clientBusiUserUtil.setClientData(entityInfo);
        // When the client has its own assigned user, that user's state and name replace the bill's
        // sale user.
        if(clientBusiUserUtil.hasUser()){
            isSaleDel = clientBusiUserUtil.isUserDel() ? "1":"0";
            isSaleLocked = clientBusiUserUtil.isUserLock() ? "1":"0";
            saleUser = clientBusiUserUtil.getClientBusiUserName();
        }
        billNoText = BusiUtil.getValue(entityInfo, "BusiFilePath");
        busiFileName = BusiUtil.getValue(entityInfo, "BusiFileName");
        branchId = BusiUtil.getValue(entityInfo, "BranchId");
        branchName = BusiUtil.getValue(entityInfo, "BranchName");
        branchDropDown.setText(branchId,branchName);
        final String isShared = BusiUtil.getValue(entityInfo, "ClientIsShared");
        // The sale user is kept only when it is neither deleted nor locked. If either flag holds a
        // value other than "0" or "1", nothing is cleared and no message is shown.
        if ("0".equals(isSaleDel) && "0".equals(isSaleLocked)) {
            clientBusiUserId = BusiUtil.getValue(entityInfo,
                    SaleModifyDataAdapter.PARAM_SaleUser);
            if(BusiUtil.getProductType() != 2){
                String type = BusiUtil.getValue(entityInfo, "SaleUserType");
                // An empty or "0" type means employee and "1" means shopping guide. Any other type
                // adds no suffix and leaves isEmployee as it was.
                if(StringUtil.isStringEmpty(type) || "0".equals(type)){
                    saleUser +="（员工）";
                    isEmployee = true;
                }else if("1".equals(type)){
                    saleUser +="（导购员）";
                    isEmployee = false;
                }
            }
            ((DropDownView) findViewById(R.id.saleUser)).setText(clientBusiUserId,
                    saleUser);

            //单据分支机构不是系统分支机构时，清空业务员
            if(saleType == 2 &&
                    BusiUtil.getProductType() == 1 &&
                   !BusiUtil.getValue(entityInfo, "BranchId").equals(UserLoginInfo.getInstances().getSysBranchId())){
                clientBusiUserId = "";
                saleUserView.setText("","");
            }
        } else {
            if (isSaleDel.equals("1")) {
                clientBusiUserId = "";
                saleUserView.setText("", "");
                AndroidUtil.showToastMessage(this, getString(R.string.busiuser_stop_tip), Toast.LENGTH_LONG);
            } else if (isSaleLocked.equals("1")) {
                clientBusiUserId = "";
                saleUserView.setText("", "");
                AndroidUtil.showToastMessage(this, getString(R.string.busiuser_locked_tip), Toast.LENGTH_LONG);
            }
        }
        // 客户查询逻辑处理begin
        String clientId = BusiUtil.getValue(entityInfo,
                SaleModifyDataAdapter.PARAM_ClientId);
        CustomBusiness customBusiness = new CustomBusiness(this);
        customBusiness.queryCustomDetail(clientId);
        // 客户所属分支机构
        String clientBranchId = BusiUtil.getValue(entityInfo, "ClientBranchId");
        // 是否为禁用状态
        final boolean isStop = entityInfo.getString("ClientIsStop").equals("1") ? true : false;

        // A stopped client is always cleared. Otherwise the client is shown in copy-less edit mode
        // (1), to admins, when it belongs to the bill's branch (case-insensitive), or when it is
        // shared.
        if(isStop){ // 处理客户状态为停用的逻辑
            clientSpinner.setText("", "");
            AndroidUtil.showToastMessage(this, getString(R.string.client_stop_tip), Toast.LENGTH_SHORT);
        }else if (editMode == 1 || UserLoginInfo.getInstances().getIsAdmin() ||
                clientBranchId.toLowerCase().equals(branchId.toLowerCase()) || isShared.equals("1")) {
            // 当前帐号为管理员、客户属于单据分支机构或客户为共享客户时可显示客户
            if(clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){//不可查看别人的客户
                clientSpinner.setText("", "");
                clientBusiUserUtil.reset();
                saleUser = "";
                if(UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(branchId.toLowerCase())) {
                    clientBusiUserId = UserLoginInfo.getInstances().getUserId();
                    saleUser = UserLoginInfo.getInstances().getUserName() + "（员工）";
                }else{
                    clientBusiUserId = "";
                }
                saleUserView.setText(clientBusiUserId,
                        saleUser);
            }else{
                clientSpinner.setText(clientId, BusiUtil.getValue(entityInfo,
                        SaleModifyDataAdapter.PARAM_ClientName));
            }
        } else {
            clientSpinner.setText("", "");
        }
        clientSpinner.setBranchId(branchId);
        // 客户查询逻辑处理end
        if(StringUtil.isStringNotEmpty(BusiUtil.getValue(entityInfo,
                SaleModifyDataAdapter.PARAM_SaleRemark))){
            findViewById(R.id.ll_saleRemark).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.saleRemark)).setText(BusiUtil.getValue(entityInfo,
                    SaleModifyDataAdapter.PARAM_SaleRemark));
        }
        refreshLayout();
        FormEditText formEditText = (FormEditText) findViewById(R.id.discountRate);
        final ImageView imgBtn = (ImageView) findViewById(R.id.discount_type_img);
        int discountType = entityInfo.has(SaleModifyDataAdapter.PARAM_DiscountType) ? entityInfo
                .getInt(SaleModifyDataAdapter.PARAM_DiscountType) : 0;
        if (discountType == 0) {// 折扣类型：按比例
            isDiscountByRate = true;
        } else {
            isDiscountByRate = false;
        }
        if (isDiscountByRate) {
            ((TextView)findViewById(R.id.discount_type_txt)).setText("%");
            formEditText.setText(BusiUtil.getValue(entityInfo,
                    SaleModifyDataAdapter.PARAM_DiscountRate));
        } else {
            ((TextView)findViewById(R.id.discount_type_txt)).setText("元");
            formEditText.setText(BusiUtil.getValue(entityInfo, SaleModifyDataAdapter.PARAM_DisAmt));
        }
        sendDate = BusiUtil.getValue(entityInfo, "ReceDate");
        clientLink = BusiUtil.getValue(entityInfo, "ClientLink");
        clientTel = BusiUtil.getValue(entityInfo, "ClientTel");
        receAddress = BusiUtil.getValue(entityInfo, "ReceAddress");

        //查询老单中的客户信息
        if(StringUtil.isStringEmpty(sendDate) && StringUtil.isStringEmpty(clientLink) && StringUtil.isStringEmpty(clientTel) && StringUtil.isStringEmpty(receAddress)){
            hasDeliveryInfo = false;
            findViewById(R.id.main_send_ll).setVisibility(View.GONE);

            String oldClientLink = BusiUtil.getValue(entityInfo, "OldClientLink");
            String oldClientTel = BusiUtil.getValue(entityInfo, "OldClientTel");
            String oldClientAddress = BusiUtil.getValue(entityInfo, "OldClientAddress");
            sendDateView.setText(CommonUtil.getNowDateStr());
            linkManView.setText(oldClientLink);
            linkTelView.setText(oldClientTel);
            sendAddressView.setText(oldClientAddress);
        }else{
            hasDeliveryInfo = true;
            findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
            sendDateView.setText(sendDate);
            linkManView.setText(clientLink);
            linkTelView.setText(clientTel);
            sendAddressView.setText(receAddress);
        }

        // Only mode 1 shows the bill number saved on the bill.
        if(editMode == 1){ // 刷新单据编号
            String billNo = BusiUtil.getValue(entityInfo, "SaleNo");
            ((TextView)(findViewById(R.id.billNo_txt))).setText(billNo);
            ((FormEditText)findViewById(R.id.BillNo)).setText(billNo);
        }

        // A stopped account is dropped and the user is asked to pick another one.
        if("1".equals(BusiUtil.getValue(entityInfo, "AccountIsStop"))){
            AndroidUtil.showToastMessage(this, entityInfo.getString("AccountName")+
                    getString(R.string.choose_account_again_tip), Toast.LENGTH_LONG);
            accountId = "";
            accountView.setText("", "");
        }else{
            accountId = BusiUtil.getValue(entityInfo, "AccountId");
            accountView.setText(accountId, entityInfo.getString("AccountName"));
            // 账户名称为空时，使用默认账户
            if (saleType == 2 &&
                    StringUtil.isStringEmpty(entityInfo.getString("AccountName"))) {
                accountId = BusiUtil.getValue(entityInfo,"DefaultAccountId");
                String accountName = BusiUtil.getValue(entityInfo,"DefaultAccountName");
                accountView.setText(accountId, accountName);
            }
        }

        refreshRemarkButton();

        // Must run after listData is filled, because it is built from the loaded lines.
        productIdText = SaleOrderTranslateUtil.translateToBeanList(listData);

        //设置订金金额
        String depositAmt = BusiUtil.getValue(entityInfo, "Deposit");
        // The deposit field is only filled for a positive amount and otherwise keeps its current
        // text.
        if(StringUtil.strToDouble(depositAmt) > 0){
            ((FormEditText)findViewById(R.id.fet_order_amt)).setText(depositAmt);
        }

        initPhotoView();
    }

    /**
     * A scan adds 1 to a matching line. currentProduct is cleared once it has been applied.
     */
    private void handleScannedProduct(JSONObject product) {
        try {
            currentProduct = product.getJSONObject(BusinessData.PARAM_DATA);
            boolean hasData = currentProduct.getBoolean("HasData");
            if (hasData) {
                String id = currentProduct.getString("ProductId");
                addProductCount(currentProduct,1,id); // 默认1
                currentProduct = null;
            } else {
                AndroidUtil.showToastMessage(SaleOrderAdd.this,"未扫描到商品",Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds count to the line whose ProductId and UnitId both match, so the same product in another
     * unit is not merged. When nothing matches, or the list is empty, no line is added and only
     * the layout refreshes.
     */
    private void addProductCount(JSONObject product, double count, String id) {
        if (null == listData || listData.size() == 0) {// 暂无商品
            refreshLayout();
            return;
        }

        boolean isAdded = false;
        String unitId = "";
        try{
            // If UnitId is missing, unitId stays "" and only lines with an empty ProductUnit can
            // match.
            unitId = product.getString("UnitId");
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        int size =listData.size();
        int j=0;
        for (int i =  0; i < size; i++) {
            String curId = listData.get(i).get("ProductId").toString();
            String curUnitId = listData.get(i).get("ProductUnit").toString();
            if (curId.equals(id)) {
                if(unitId.equals(curUnitId)){
                    isAdded = true;
                    j=i;
                    break;
                }
            }
        }

        if (isAdded) {// 若商品已存在
            Map<String,Object> dataItem = listData.get(j);
            String price = dataItem.get(SaleModifyDataAdapter.PARAM_SalePrice).toString();
            double productCount = StringUtil.strToDouble(dataItem.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            productCount = StringUtil.add(productCount, count);

            // The amount is recomputed from the whole new count, not incremented. For example,
            // price 2.5 with count 3 plus 1 gives count 4 and amount 10. The count is rounded to
            // the user's count digits and the amount to MoneyDecimalDigits.
            double countTotal = StringUtil.strToDouble(price) * productCount;

            listData.get(j).put(SaleModifyDataAdapter.PARAM_SaleCount, StringUtil
                    .doubleToStringForCount(productCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
            listData.get(j).put(SaleModifyDataAdapter.PARAM_SaleAmt, StringUtil.parseMoneyEdit(""+countTotal, BaseActivity.MoneyDecimalDigits));
        }
       
        refreshLayout();
    }
}
