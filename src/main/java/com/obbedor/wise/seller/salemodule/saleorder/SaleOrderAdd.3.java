package com.obbedor.wise.seller.salemodule.saleorder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderAdd extends BaseActivity implements View.OnClickListener {
    
    /**
     * Static, so it outlives this activity instance. It is cleared in goBack and in backReload,
     * and saveService and hasZeroPriceProduct read it.
     */
    public  static List<Map<String, Object>> listData =  new ArrayList<>();

    private AutoCompleteTextView clientAutoComplete;
    private DropDownView saleUserView;
    private DropDownView branchDropDown;
    private FormCanEditSaleSpinner clientSpinner;
    private FormEditText otherAmtEdit;

    private String receAddress;
    private String clientTel;
    private String clientLink;
    
	private String saleId;
	private String accountId;
    private String branchId;
	private String clientBusiUserId;
	private boolean isEmployee;//是否为员工（否则为导购员）
	private SaleAndStorageBusiness saleAndStorageBusiness;
	private int editMode;
	private int saleType;
	private String billNo;
	private String tempValue;
	private boolean isEditing;
	private Dialog dialog;
	private int priceCheckMode;
	private boolean isDeadlineWarned;

    private List<View.OnClickListener> clickListeners;

    private final String loginUserId;

    private boolean isRetail;
    private boolean isDiscountByRate;
    private String clientRank;
    private BusiContinueScanProductDialog continueScanDialog;
    private JSONObject currentProduct;
    private boolean allowEmptyOrder;	//if allow empty order

    Handler handler;
    private JSONArray clientRankArray;

    ClientBusiUserUtil clientBusiUserUtil;

    /*
    连续扫码选后一个单位
     */
    private void selectNextUnit(View v) {
        //保存当前商品，切换下一个单位
        JSONArray array = continueScanDialog.getUnitList();
        JSONObject unit  = null;	//下一个unit信息
        String unitId = "";			//下一个unitId
        String unitName = "";		//下一个单位名称
        String tempUnitName = "";	//基本单位名称
        String isDecimal = "";
        String isMain = "";
        String unitRatio="";		//转换率
        String price = "",lsPrice = "",pfPrice="";
        String priceType = "";
        String barcode;

        // Stays -1 when no unit id matches. The dialog and currentProduct are then left unchanged.
        int index = -1;	//当前所选单位的索引
        //获取当前所选单位的索引，以及基本单位名称
        for (int i = 0; i < array.length(); i++) {
            try {
                // The loop breaks at the current unit, so the base unit name is only picked up
                // from entries up to and including it. If the main unit comes later in the array,
                // tempUnitName stays empty.
                if (
                        array.getJSONObject(i).has("IsMainUnit"))//基本单位的key
                {
                    if (array.getJSONObject(i).getString("IsMainUnit").equals("1"))
                        tempUnitName = array.getJSONObject(i).getString("UnitName");
                }
                // Unit ids are compared without regard to case.
                if (continueScanDialog.getUnitId().toLowerCase().equals(array.getJSONObject(i).get("UnitId").toString().toLowerCase())) {
                    index = i;
                    JSONObject nextUnit = new JSONObject();
                    // Units are cycled with wrap-around. With 3 units, current index 0 moves to 1,
                    // and index 2 (the last) moves back to 0. The index always lies between 0 and
                    // length-1 here.
                    if (index < array.length() - 1) {
                        nextUnit = array.getJSONObject(index + 1);
                    } else if (index == array.length() - 1) {
                        nextUnit = array.getJSONObject(0);
                    } else {
                        nextUnit = array.getJSONObject(index - 1);
                    }
                    unit = nextUnit;
                    unitId = BusiUtil.getValue(unit, "UnitId");
                    unitName = BusiUtil.getValue(unit, "UnitName");
                    isDecimal = BusiUtil.getValue(unit, "IsDecimal");
                    isMain = "";
                    lsPrice = "";
                    pfPrice = "";
                    priceType = "";
                    //零售客户或有客户等级时取零售单价，否则取批发单价
                    if (isRetail || (!clientRank.equals("0") && StringUtil.isStringNotEmpty(clientRank))) {
                        if (unit.has("SalePrice") && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                            price = unit.getString("SalePrice");
                            priceType = StringUtil.isStringNotEmpty(clientRank) && !clientRank.equals("0") ? "99" : "1";
                        }

                    } else {
                        if (unit.has("NormalPFPrice") && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                            price = unit.getString("NormalPFPrice");
                            priceType = "2";
                        }
                    }

                    if (unit.has("IsMainUnit"))//基本单位标识
                        isMain = unit.getString("IsMainUnit");

                    // Price precedence is special price, then near price, then the retail or
                    // wholesale price chosen above. The special and near prices apply without the
                    // price permission checks. priceType becomes 7 or 3, and only a special price
                    // is copied into currentProduct.
                    if (unit.has("SpecialPrice") && StringUtil.isStringNotEmpty(unit.getString("SpecialPrice"))) {
                        price = unit.getString("SpecialPrice");
                        currentProduct.put("SpecialPrice", price);
                        priceType = "7";
                    } else if (unit.has("NearPrice") && StringUtil.isStringNotEmpty(unit.getString("NearPrice"))) {
                        price = unit.getString("NearPrice");
                        priceType = "3";
                    }

                    if (unit.has("LSPrice")&&BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                        lsPrice = unit.getString("LSPrice");

                    if (unit.has("NormalPFPrice")&&BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
                        pfPrice = unit.getString("NormalPFPrice");

                    // The main unit always has a ratio of 1. Other units read UnitRatio from their
                    // entry.
                    unitRatio = "1";
                    if (!"1".equals(isMain))
                        unitRatio = unit.getString("UnitRatio");
                    barcode = BusiUtil.getValue(unit, "BarCode");
                    continueScanDialog.setSelectUnit(unitId, isMain, isDecimal, unitRatio, unitName, tempUnitName);
                    continueScanDialog.setPrice(price);
                    continueScanDialog.setPriceType(priceType);
                    continueScanDialog.setbarcode(barcode);
                    currentProduct.put("LowerPrice", BusiUtil.getValue(unit, "LowerPrice"));
                    //保存切换后的单位信息
                    try {
                        // A non-main unit is stored in the cur* keys and leaves UnitName and
                        // UnitRatio untouched. Selecting the main unit writes the base keys
                        // instead. UnitId, IsDecimal and IsMain are overwritten in both cases.
                        if (!"1".equals(isMain)) {
                            currentProduct.put("curUnitName", unitName);
                            currentProduct.put("curUnitId", unitId);
                            currentProduct.put("IsDecimal", isDecimal);
                            currentProduct.put("curUnitRatio", unitRatio);
                            currentProduct.put("IsMain", isMain);
                            currentProduct.put("UnitId", unitId);
                        } else {
                            currentProduct.put("UnitName", unitName);
                            currentProduct.put("UnitId", unitId);
                            currentProduct.put("IsDecimal", isDecimal);
                            currentProduct.put("UnitRatio", unitRatio);
                            currentProduct.put("IsMain", isMain);
                        }
                        currentProduct.put("NormalPFPrice", pfPrice);
                        currentProduct.put("LSPrice", lsPrice);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    填充客户信息
     */
    private void loadClientFromIntent(Intent data) {
        // Turning focusability off and back on drops any focus the client field currently holds.
        clientAutoComplete.setFocusable(false);
        clientAutoComplete.setFocusableInTouchMode(false);
        clientAutoComplete.setFocusable(true);
        clientAutoComplete.setFocusableInTouchMode(true);

        String relateId = BusiUtil.getValueFromIntent(data,
                "RelateId");
        String relateName = BusiUtil.getValueFromIntent(data,
                "RelateName");
        clientLink = BusiUtil.getValueFromIntent(data,
                "ClientLink");
        clientTel = BusiUtil.getValueFromIntent(data,
                "ClientTel");
        receAddress = BusiUtil.getValueFromIntent(data,
                "ReceAddress");

        // Product type 2 skips handler linking entirely.
        if(BusiUtil.getProductType()!=2){
            clientBusiUserUtil.setData(data);
            if(clientBusiUserUtil.hasUser()){
                refreshHandlerDisplay();
            }
        }

        if(data.hasExtra("ClientRank"))
            clientRank = data.getStringExtra("ClientRank");
        fillSendInfo(relateName, relateId, clientLink, clientTel,
                receAddress);

        // Only when the client was chosen from the search button. Focus is deferred by 100 ms
        // instead of being requested immediately.
        if(data.getBooleanExtra("IsFromSearchButton",false)==true){
            clientSpinner.postDelayed(this::focusProductInput, 100);

        }
    }

    /**
     * 聚焦到客户输入框并弹出软键盘
     */
    private void focusProductInput(){
        clientSpinner.getValueView().requestFocus();
        Editable etext = clientSpinner.getValueView().getText();
        // Puts the caret at the end of the existing text.
        Selection.setSelection(etext, clientSpinner.getText().length());
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
    }

    /*
    填充经手人信息
     */
    private void loadEmployeeFromIntent(Intent data) {
        String clientBusiUserId = BusiUtil.getValueFromIntent(data, "Id");
        this.clientBusiUserId = clientBusiUserId;
        // Treated as an employee when the extra is missing.
        isEmployee = data.getBooleanExtra("IsEmployee", true);
        String busiUserName = BusiUtil.getValueFromIntent(data, "Name");//联系人名称
        // The role suffix is appended for every product type except 2.
        if(2 != BusiUtil.getProductType()){
            if (isEmployee) {
                busiUserName += "（员工）";
            } else {
                busiUserName += "（导购员）";
            }
        }

        saleUserView.setText(clientBusiUserId, busiUserName);
    }

    private void queryClientByName(String clientName){
        clientBusiUserUtil.queryClientInfoByName(clientName,data->{
            onClientQueried(data);
        });
    }
    private void onClientQueried(JSONObject data) throws JSONException {
        JSONObject ClientData = data.getJSONObject("Data");
        // An unknown client resets the linked handler. The handler display is then refreshed so it
        // falls back to the default.
        if(!ClientData.getBoolean("ClientIsExist")){
            clientBusiUserUtil.reset();
            refreshHandlerDisplay();
            return;
        }
        clientBusiUserUtil.setData(data.getJSONObject("Data"));
        // Data without a linked user is reset so that no partial user state remains.
        if(!clientBusiUserUtil.hasUser()){
            clientBusiUserUtil.reset();
        }
        refreshHandlerDisplay();
        //判断客户经手人在所选仓库有无权限
        if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()&&clientBusiUserUtil.hasUser()&&!clientBusiUserUtil.isNowUser()&&listData.size()>0) {
            AsyncRequestUtil.getInstance(this).request(isHasPermData -> {
                onWarehousePermChecked(isHasPermData);
            }, buildWarehousePermJson(clientBusiUserUtil.getClientBusiUserId()), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
        }
    }

    private void onWarehousePermChecked(JSONObject isHasPermData) throws JSONException {
        // Without permission, the linked handler is dropped from both the field and
        // clientBusiUserId.
        if(!isHasPermData.getBoolean("Data")){
            showToastMessage(getString(R.string.relate_busi_user_tip));
            clientBusiUserId="";
            saleUserView.setText(clientBusiUserId, "");
        }
    }

    /**
     * Order of checks: a linked user from another branch is cleared from the view, and a locked or
     * deleted user is unlinked. A remaining linked user fills the handler field. With no linked
     * user, the field is cleared when the login branch differs from branchId, and otherwise
     * defaults to the login user as an employee.
     */
    private void refreshHandlerDisplay(){
        //若是跨网点则清除关联的业务员
        if(clientBusiUserUtil.hasUser()&&!clientBusiUserUtil.getClientBranchId().toLowerCase().equals(branchDropDown.getSelectValue().toLowerCase())){
            clientBusiUserId = "";
            saleUserView.setText("", "");
        }else if(clientBusiUserUtil.isUserLock()||clientBusiUserUtil.isUserDel()){
            //若档案关联的业务员已删除或者锁定则不关联
            clientBusiUserUtil.setClientBusiUserId("");
        }

        //联系人名称
        if(StringUtil.isStringNotEmpty(clientBusiUserUtil.getClientBusiUserId())) {
            clientBusiUserId = clientBusiUserUtil.getClientBusiUserId();
            // User type "1" is shown as a guide (导购员). Every other type is shown as an employee.
            isEmployee = ! clientBusiUserUtil.getClientBusiUserType().equals("1");
            String userName = clientBusiUserUtil.getClientBusiUserName();
            if (isEmployee)
            {
                userName += "（员工）";
            }
            else
            {
                userName += "（导购员）";
            }
            saleUserView.setText(clientBusiUserId, userName);
        }else if(!UserLoginInfo.getInstances().getBranchId().toLowerCase().equals(branchId.toLowerCase())){
            clientBusiUserId="";
            saleUserView.setText("", "");
        }else {
            clientBusiUserId = UserLoginInfo.getInstances().getUserId();
            String owner = UserLoginInfo.getInstances().getUserName() + "（员工）";
            isEmployee = true;
            saleUserView.setText(clientBusiUserId, owner);
        }
    }

    private boolean validateProductInput(boolean isContinue){
        try {
            JSONArray jsa = new JSONArray();

            jsa.put(new JSONObject().put(Validator.Param_Tip, "单价").
                    put(Validator.Param_MustInput,true).
                    put(Validator.Param_Value,this.continueScanDialog.getPrice()).put(Validator.Param_Type, 4));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "数量").
                    put(Validator.Param_MustInput,true).
                    put(Validator.Param_Value, this.continueScanDialog.getCount()).put(Validator.Param_Type, 16));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "总价").
                    put(Validator.Param_MustInput,true).
                    put(Validator.Param_Value, this.continueScanDialog.getTotalAmt()).put(Validator.Param_Type, 4));

            JSONObject data = Validator.validatorData(jsa);
            if(!data.getBoolean(Validator.Param_CanExecute))
            {
                alert(data.getString(Validator.Param_ErrorMsg));
                return false;
            }
            //判断商品是否可以使用小数单位
            String isDecimal = BusiUtil.getValue(currentProduct,"IsDecimal");
            String unitName = BusiUtil.getValue(currentProduct,"UnitName");
            // A unit with IsDecimal "0" accepts only whole-number quantities.
            if("0".equals(isDecimal)&&!CommonUtil.checkInt(this.continueScanDialog.getCount()))
            {
                alert("单位为 "+unitName+" 时，商品数量不能为小数。");
                return false;
            }

            String lowerPrice = BusiUtil.getValue(currentProduct,"LowerPrice");
            // Only price check mode 1 enforces the lowest price. A lower price shows a
            // confirmation and returns false. On confirm, the product is added by
            // onLowPriceConfirmed instead of by the caller.
            if (priceCheckMode == 1) {
                double dMinPrice        = StringUtil.strToDouble(lowerPrice);
                double dSalePrice       = StringUtil.strToDouble(this.continueScanDialog.getPrice());

                if (dSalePrice < dMinPrice) {
                    confirm(getResources().getString(R.string.sale_price_too_low), "确定", "取消",
                            (di, which) -> onLowPriceConfirmed(isContinue, di, which),
                            (di, which) -> onLowPriceCancelled(di, which));
                    return false;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return true;
    }

    /*
    确认低于最低售价时，录入当前商品，需要时继续扫码
     */
    private void onLowPriceConfirmed(boolean isContinue, DialogInterface di, int which) {
        // The product is added before the dialog is dismissed. When isContinue is set, scanning
        // restarts under request code 12, with SaleType 0 for retail and 1 otherwise.
        addCurrentProduct();
        continueScanDialog.dismiss();
        if(isContinue){
            Intent intent = new Intent(WiseActions.Scan_Action);
            intent.putExtra("IsBusiContinuousScan",true);
            intent.putExtra("WarehouseId","");
            intent.putExtra("BillType",3);
            intent.putExtra("SaleType",isRetail ? 0 : 1);
            intent.putExtra("ContactName",clientSpinner.getText());
            startActivityForResult(intent, 12);
        }
    }

    /*
    取消时重新聚焦到单价输入框
     */
    private void onLowPriceCancelled(DialogInterface di, int which) {
        // Focus is requested both from touch and normally, so the price field is focused in touch
        // mode as well.
        continueScanDialog.findViewById(R.id.price).requestFocusFromTouch();
        continueScanDialog.findViewById(R.id.price).requestFocus();
    }

    /*
    将当前信息录入listData
     */
    private void addCurrentProduct(){
        // Does nothing without a current product. It is cleared after adding, so the same product
        // cannot be added twice.
        if(currentProduct!=null){
            String price = continueScanDialog.getPrice();
            double count = StringUtil.strToDouble(continueScanDialog.getCount());			//数量
            double totalPrice = StringUtil.strToDouble(continueScanDialog.getTotalAmt());// 总金额
            String priceType = continueScanDialog.getPriceType();
            //加入listData
            addProductToList(currentProduct, count, price, totalPrice,  priceType);

            refreshLayout();

            currentProduct=null;
        }
    }

    /**
     * 加载扫码列表
     * @param data
     * @throws JSONException
     */
    private void loadProductList(JSONArray data) throws JSONException{
        int size = data.length();
        for(int i=0;i<size;i++){
            currentProduct = data.getJSONObject(i);
            // Each serial number counts as one item. Price falls back to "0" when the product has
            // no SalePrice (retail) or PFPrice (wholesale) key. The total passed is the unit price
            // itself, not the price times the count.
            int count = currentProduct.getJSONArray("SNList").length();
            String price = "0";

            if(currentProduct.has(isRetail ? "SalePrice":"PFPrice"))
                price = currentProduct.getString(isRetail ? "SalePrice":"PFPrice");

            addProductToList(currentProduct,count,price,StringUtil.strToDouble(price).doubleValue(),"");
            refreshLayout();

            currentProduct = null;
        }

    }

    /**
     * 查询单号及客户列表
     */
    public void queryBillNoAndCustomerList() {
        try {
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            saleAndStorageBusiness.queryBillNoByType("25",contactId, sobId);
            saleAndStorageBusiness.queryCustomerList(branchId, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置销售单号
     *
     * @param businessData
     * @throws JSONException
     */
    public void setSaleNo(BusinessData businessData) throws JSONException {
        // The bill number is written both to the read-only text and to the editable field.
        org.json.JSONObject dataSet = businessData.getData();
        org.json.JSONObject pData = dataSet.getJSONObject(BusinessData.PARAM_DATA);
        String saleNo = pData.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        TextView billNoText = (TextView) findViewById(R.id.billNo_txt);
        billNoText.setText(saleNo);
        FormEditText saleNo_edit = (FormEditText) findViewById(R.id.BillNo);
        saleNo_edit.setText(saleNo);
    }

    /**
     * 设置客户列表
     *
     * @param businessData
     * @throws JSONException
     */
    public void setClientList(BusinessData businessData) throws JSONException {
        org.json.JSONObject dataSet = businessData.getData();
        JSONArray array = dataSet.getJSONArray(BusinessData.PARAM_DATA);
        clientSpinner.setDataArray(array);
    }


    /*
    * 返回方法
    * */
    public void goBack() {
        // The static list is cleared first so the next order starts empty.
        listData.clear();
        finish();
    }

    public void backReload() {
        // The flag is kept per contact id and defaults to false. False opens the finished screen
        // and closes this one. True keeps this screen open, clears the list, resets editMode (3
        // after a deadline warning, else 0) and reloads settings.
        if (!BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleOrderActivity", false)) {
            Intent intent = new Intent();
            intent.setClass(this, CommonFinishedActivity.class);
            intent.putExtra("SaleId", this.saleId);
            intent.putExtra("BusiType", 2);
            intent.putExtra("SaleType", this.saleType);
            intent.putExtra("SaleNo", ((FormEditText) findViewById(R.id.BillNo)).getText());
            startActivity(intent);
            finish();
        } else {
            setResult(1);
            listData.clear();
            if (this.isDeadlineWarned) {
                this.editMode = 3;
            } else {
                this.editMode = 0;
            }
            try {
                this.saleAndStorageBusiness.getSettingByUserIdAndType("9");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveService() {
        try {
            String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
            String saleDate = ((DropDownView) findViewById(R.id.saleDate)).getText();

            // An order with no products is rejected unless empty orders are allowed.
            if (listData.size() == 0 && !this.allowEmptyOrder) {
                alert("请选择商品");
                return;
            }
            double orderAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.fet_order_amt)).getText().toString());
            double shouldPayAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.sale_shouldPayAmt)).getText());
            JSONArray jsa = new JSONArray();
            jsa.put(new JSONObject().put(Validator.Param_Tip, "单号").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) billNo).put(Validator.Param_FieldType, Integer.valueOf(4)));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "客户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) this.clientSpinner.getText()));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "其他费用").put(Validator.Param_MustInput, false).put(Validator.Param_Value, (Object) this.otherAmtEdit.getText()).put(Validator.Param_Type, Integer.valueOf(10)));
            jsa.put(new JSONObject().put(Validator.Param_Tip, "业务时间").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) saleDate).put(Validator.Param_FieldType, Integer.valueOf(2)));
            // A settlement account is required only when the order amount is above zero.
            if (orderAmt > 0.0) {
                jsa.put(new JSONObject().put(Validator.Param_Tip, "结算账户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) this.accountId).put(Validator.Param_FieldType, Integer.valueOf(2)));
            }
            jsa.put(new JSONObject().put(Validator.Param_Tip, "经手人").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) this.saleUserView.getSelectValue()).put(Validator.Param_FieldType, Integer.valueOf(2)));
            String discountRate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
            // The validation type of the discount depends on whether it is entered as a rate.
            if (this.isDiscountByRate) {
                jsa.put(new JSONObject().put(Validator.Param_Tip, "整单折扣").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) discountRate).put(Validator.Param_Type, Integer.valueOf(15)));
            } else {
                jsa.put(new JSONObject().put(Validator.Param_Tip, "整单折扣").put(Validator.Param_MustInput, true).put(Validator.Param_Value, (Object) discountRate).put(Validator.Param_Type, Integer.valueOf(4)));
            }
            JSONObject data = Validator.validatorData(jsa);
            if (data.getBoolean(Validator.Param_CanExecute)) {
                // The order amount must not exceed the amount payable. 0 is View.VISIBLE, so the
                // check is skipped whenever the order amount field is not visible.
                if (shouldPayAmt >= orderAmt || findViewById(R.id.fet_order_amt).getVisibility() != 0) {
                    // Saving pauses here and resumes only through onZeroTipConfirm. Cancelling the
                    // dialog leaves the order unsaved.
                    if (hasZeroPriceProduct() && shouldShowZeroTip()) {
                        this.dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？", "下次不再提醒", "取消", "确定", false,
                                this::onZeroTipCancel, this::onZeroTipConfirm, this::onZeroTipToggle);

                        Dialog zeroTipDialog = this.dialog;
                        zeroTipDialog.show();
                        if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                            VdsAgent.showDialog((Dialog) zeroTipDialog);
                        }
                        return;
                    }
                    querySOBState();
                    return;
                }
                alert(getResources().getString(R.string.deposit_larger));
                return;
            }
            alert(data.getString(Validator.Param_ErrorMsg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onZeroTipCancel(View view) {
        dialog.dismiss();
    }

    private void onZeroTipConfirm(View view) {
        dialog.dismiss();
        querySOBState();
    }

    /*
    切换“下次不再提醒”
     */
    private void onZeroTipToggle(View view) {
        // Flips the stored flag, which is keyed by the lower-cased user id and defaults to showing
        // the tip.
        BusiUtil.setSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", !shouldShowZeroTip());
    }

    private boolean shouldShowZeroTip() {
        return BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", true);
    }

    private boolean hasZeroPriceProduct() {
        for (Map map : listData) {
            // An exact zero sale amount on any single line triggers the tip.
            if (StringUtil.strToDouble(map.get("SaleAmt").toString()).doubleValue() == 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * State 2 means the account set cannot be edited, and the activity finishes after the alert. A
     * sale being edited is submitted directly when negative stock is allowed or multi-warehouse is
     * off. Otherwise stock is queried first. Any other case reinitialises the form.
     */
    public void getSOBState(BusinessData businessData) throws JSONException {
        state = businessData.getData().getInt(BusinessData.PARAM_DATA);
        if (state != 2) {
            if (this.isEditing) {
                if (UserLoginInfo.getInstances().getIsAllowNegativeInventory() || !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                    submitSaleOrder();
                    return;
                }
                buildProductWarehouseList();
                this.saleAndStorageBusiness.queryProductListStock(this.clientRankArray);
                return;
            }
            initFormData();
            return;
        }
        alert(getResources().getString(R.string.sob_can_not_edit), (di, which) -> onSobLockedConfirmed(di, which));
    }

    private void onSobLockedConfirmed(DialogInterface di, int which) {
        finish();
    }

}
