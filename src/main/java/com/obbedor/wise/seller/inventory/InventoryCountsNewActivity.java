/*
 * Builds a stock-taking bill: a new one, an edit of a saved draft, or a copy of one. The user
 * picks a warehouse, adds products by scanning or from a selection list, enters the real counted
 * quantity for each, and saves the bill as final or as a draft. Product rows live in the public
 * static listData list of maps, so code outside this instance can add rows through
 * addProductInforToListData, and each exit path here clears the list. Requests go out through
 * SaleAndStorageBusiness and CommonBusiness, and handle() sorts BusinessData replies by action
 * name to fill the form, set the bill number, apply defaults, check serial numbers or finish the
 * save. Each row's overage and shortage come from comparing TakSaveCount with TakRealCount, and
 * refreshListState() rebuilds the screen after every change.
 */
package com.obbedor.wise.seller.inventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.obbedor.wise.seller.activity.goods.inventory.InventoryProductDialog;

/**
 * Acts as the click listener for the add-product, warehouse, detail-info and scan views that
 * initViews registers. Its onClick opens other screens with request codes 1 to 4, and
 * onActivityResult handles their results.
 */
public class InventoryCountsNewActivity extends BaseActivity implements View.OnClickListener {
    @SuppressWarnings("rawtypes")
	public   static List<Map<String,Object>> listData = new ArrayList<>();
    SaleAndStorageBusiness saleStorageBusiness = null;
    CommonBusiness commonBusiness = null;
    JSONObject extraData = null;
    private int takeState = 0;
    private TextView countTextView;
    private DropDownView warehouseView = null;
    private DropDownView takingDetailView = null;
    private LinearLayout scanInventoryLayout = null;
    private LinearLayout productListLayout = null;
    private String billNo = "";//盘点单号
    private String warehouseId = "";// 选择的仓库编号
    private String warehouseName = "";// 选择的仓库名称
    private String branchId = ""; // 选择部门id
    private String branchName = ""; //选择部门

    /**
     * Never changed in this class. It is only forwarded as the OweState extra when the product
     * selection list opens.
     */
    private int oweState = 0; // 传给选择商品页的缺货显示状态

    private InventoryProductDialog productDialog = null;
    /**
     * A product's decimal flag, where "1" allows fractional counts. bindProductDialog,
     * handleScanResult and openProductEdit overwrite it, and so does renderProductList for each
     * row, so after a render it holds the last row's flag. decreaseCount, increaseCount and
     * updateListData read it to choose integer or double arithmetic.
     */
    private String isDecimal = "0"; //当前商品是否为小数的标识
    private TitleBarView titleBar = null;
    /**
     * Read only inside onRestart, and only when ReShow is also true. When set, it relaunches the
     * scanner and is then reset to false.
     */
    public static boolean isSkipToScan = false; //是否再次跳出扫描

    private String takingDate = ""; //盘点时间
    private String remark = "";
    private String operatorName = ""; //经手人名称
    private String operatorId = ""; //经手人编号
    private String takBillId = ""; //盘点单id
    /**
     * "2" is the normal save and "1" the draft save, chosen by the save handlers. updateSaveType
     * may change "2" to "3" just before submitting.
     */
    private String saveType = "2";
    /**
     * True while the scanner or the product dialog is in use. shakeAction checks it so that a
     * shake does not open the help page over them.
     */
    private boolean isScanPending = false;//扫码或商品弹窗进行中

    /**
     * When onRestart finds it true and no scan reply is waiting, it refreshes the list and may
     * relaunch the scanner. It is then reset to false.
     */
    public static boolean ReShow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Field initializers run before onCreate, so handler already exists when it is passed to
        // the shake listener here. initViews must follow setContentView, because every
        // findViewById inside it needs the inflated layout.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.inventorycount_add);
        initViews();
    }

    @SuppressWarnings("unchecked")
	public static void addProductInforToListData(Map<String,Object> productinfoMap)
    {
        if(listData == null)
            listData = new ArrayList<>();

        double realcount = StringUtil.strToDouble((String) productinfoMap.get("TakRealCount"));
        int index = findProductIndex((String) productinfoMap.get("ProductId"),(String) productinfoMap.get("ProductUnit"));
        if(index != -1){
            Map<String, Object> existingRow = listData.get(index);
            existingRow.put("TakRealCount",StringUtil.doubleToStringForCount(realcount, UserLoginInfo.getInstances().getCountDecimalDigits()));

            if (existingRow.get("SNManage").equals("1") && existingRow.containsKey("SNList") && productinfoMap.containsKey("SNList")) {
                JSONArray curSnList = (JSONArray) productinfoMap.get("SNList"); //本次提交的SN数据
                JSONArray dbSnList = (JSONArray) existingRow.get("SNList"); //原来的SN数据
                existingRow.put("SNList",curSnList);
            }
        }else{
            listData.add(productinfoMap);
        }

    }

    /**
     * Linear scan over listData that returns the index of the first row whose ProductId and
     * ProductUnit both equal the arguments, or -1. For example, the same product in a different
     * unit does not match.
     */
    private static int findProductIndex(String productId,String productUnit){
        int index = -1;
        @SuppressWarnings("rawtypes")
        Map item = null;
        for(int i=0; i<listData.size();i++){
            item = listData.get(i);
            if(productId.equals(item.get("ProductId"))&&productUnit.equals(item.get("ProductUnit"))){
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Receives messages from the shake sensor listener. Only what == 10 is acted on, and only
     * while the help page is not already open, according to the base class flag IsOpenHelpPage.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) { //摇一摇打开帮助页
                if(!IsOpenHelpPage)
                    shakeAction();
            }
        }
    };
    /**
     * Guards saveService against a second submit while one is in flight. handle() resets it when
     * the save reply succeeds and whenever any reply reports failure.
     */
    private boolean isSubmitting = false;

    /**
     * Sets up views, then picks a mode from the intent. With no TakBillId the bill is new; with
     * one it is an edit, or a copy if IsCopy is present. A HasData intent supplies the warehouse
     * and branch directly. Queries for defaults, bill number, SN config and, for product type 2,
     * the account-set state are issued here, and handle() applies their replies.
     */
    private void initViews() {
        ((LinearLayout) this.findViewById(R.id.add_product_inventory)).setOnClickListener(this);

        // The deadline dialog is skipped for product type 2, which also hides the warehouse
        // selector just below.
        if (2 != BusiUtil.getProductType())
            if (UserLoginInfo.getInstances().getIsDeadLine()) {
                showTimeoutDialog();
            }
        if (2 == BusiUtil.getProductType()) { //该产品类型不显示仓库
            this.findViewById(R.id.warehouse).setVisibility(View.GONE);
        }
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        commonBusiness = new CommonBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // The save button is registered first and then hidden. refreshListState shows it again
        // only once listData has at least one row, so an empty bill cannot reach onSaveClicked.
        titleBar.setBtnRightFirst(R.drawable.title_save_btn, (v) -> onSaveClicked(v), "保存");
        titleBar.setBtnRightFirst(false);  //没有商品时隐藏
        titleBar.setBtnLeftOnClickListener((v) -> onBackClicked(v));
        warehouseView = (DropDownView) findViewById(R.id.warehouse);
        takingDetailView = (DropDownView) findViewById(R.id.taking_detail_info);
        takingDetailView.setHint("");
        scanInventoryLayout = (LinearLayout) findViewById(R.id.scan_inventory);
        productListLayout = (LinearLayout) findViewById(R.id.product_list);

        warehouseView.setOnClickListener(this);
        takingDetailView.setOnClickListener(this);
        scanInventoryLayout.setOnClickListener(this);

        // Both edit and copy modes pass the bill id under this key. Its presence is what sends the
        // flow into the draft-detail branch below.
        if (getIntent().hasExtra(InventoryCountListAdapter.PARAM_TakBillId)) { // 是否为编辑，编辑取得id
            takBillId = getIntent().getStringExtra(InventoryCountListAdapter.PARAM_TakBillId);
        }

        if (StringUtil.isStringEmpty(takBillId)) {
            titleBar.setTitle("新增盘点");
            // A HasData intent fills warehouse and branch itself further down, so the system
            // defaults are fetched only when it is absent. That keeps their reply from overwriting
            // an empty warehouse.
            if (!getIntent().getBooleanExtra("HasData", false)) {
                try {
                    saleStorageBusiness.querySystemAllDefaultForInventory(UserLoginInfo.getInstances().getBranchId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A new bill takes the current user as operator by default. In the HasData case this
            // may be cleared again below if the branch differs.
            queryBillNo();
            this.operatorId = UserLoginInfo.getInstances().getUserId();
            this.operatorName = UserLoginInfo.getInstances().getUserName();
        } else {
            // A copy loads the source bill's detail through takBillId but requests a fresh bill
            // number. initFormData keeps that number, and saveService later blanks takBillId so
            // the copy is saved as a new bill.
            if (getIntent().hasExtra("IsCopy")) {
                titleBar.setTitle("复制新增盘点");
                queryBillNo();
            } else {
                titleBar.setTitle("编辑盘点");
            }
            try {
                saleStorageBusiness.queryInventoryDraftDetail(takBillId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        initMoreMenu();
        queryIsOpenSn();
        titleBar.setBtnRightThird(false);

        // Product type 2 shows the scan-product area in place of the add-from-list button. It
        // queries the account-set state, which getSOBState acts on, and falls back to the user's
        // default warehouse when none is set yet.
        if (BusiUtil.getProductType() == 2) {
            this.findViewById(R.id.ll_scan_product).setVisibility(View.VISIBLE);
            this.findViewById(R.id.add_product_inventory).setVisibility(View.GONE);
            try {
                saleStorageBusiness.getSOBState(UserLoginInfo.getInstances().getSobId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (StringUtil.isStringEmpty(warehouseId)) {
                warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
            }
        } else {
            this.findViewById(R.id.ll_scan_product).setVisibility(View.GONE);
            this.findViewById(R.id.add_product_inventory).setVisibility(View.VISIBLE);
        }

        // The caller supplies warehouse and branch directly here. The operator is kept only when
        // the chosen branch equals the user's own branch, compared case-insensitively; otherwise
        // it is blanked and must be picked before saving.
        if (getIntent().getBooleanExtra("HasData", false)) {
            warehouseId = getIntent().getStringExtra("WarehouseId");
            warehouseName = getIntent().getStringExtra("WarehouseName");
            branchId = getIntent().getStringExtra("BranchId");
            branchName = getIntent().getStringExtra("BranchName");
            warehouseView.setText(warehouseId, BusiUtil.getNowVersionStr(branchName, warehouseName));
            refreshListState();
            if (branchId.toLowerCase().equals(UserLoginInfo.getInstances().getBranchId().toLowerCase())) {
                operatorId = UserLoginInfo.getInstances().getUserId();
                operatorName = UserLoginInfo.getInstances().getUserName();
            } else {
                operatorId = "";
                operatorName = "";
            }
        }
    }

    /**
     * An operator is required before saving. saveType is reset to "2" here, in case an earlier
     * draft attempt left "1", so updateSaveType can decide between "2" and "3".
     */
    private void onSaveClicked(View v) {
        if (StringUtil.isStringEmpty(operatorId)) {
            alert("请选择经手人");
            return;
        }
        saveType = "2";
        confirm(getString(R.string.sure_save_inventory), "确定", "取消", (d, w) -> saveAfterConfirm(d,w), (d, w) -> ignoreDialogCancel(d,w));
    }

    private static void ignoreDialogCancel(DialogInterface dialog, int which){

    }

    /**
     * For an existing bill id, which includes copies until saveService blanks it, the save waits
     * on a serial-number existence check. Its reply in handle() calls saveService only when
     * SnExist is 0. A new bill is submitted straight away.
     */
    private void saveAfterConfirm(DialogInterface dialog, int which) {
        if (StringUtil.isStringNotEmpty(takBillId)) {
            try {
                saleStorageBusiness.queryInventoryAllSnExist(listData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            saveService();
        }
    }

    private void onBackClicked(View v) {
        exitWithCheck(false);
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {

    }

    /**
     * Acts on the account-set state reply and stores it in the inherited state field. State 2
     * shows a message and closes the screen on OK. State 1 offers to open the count list or leave.
     * Any other value lets editing continue.
     */
    public void getSOBState(BusinessData data) throws JSONException {
        state = data.getData().getInt(BusinessData.PARAM_DATA);

        if (state == 2) {
            alert(getString(R.string.sob_can_not_edit), (d, w) -> exitActivity(d, w));
        } else if (1 == state) {
            confirm(getString(R.string.lock_sob_tip), "去锁定", "取消", (d, w) -> openListAfterConfirm(d,w), (d, w) -> exitOnCancel(d,w));
        }
    }

    /**
     * Used as the OK action of the state-2 alert. The shared rows are cleared before finishing so
     * they do not leak into the next bill.
     */
    private void exitActivity(DialogInterface d, int w) {
        listData.clear();
        finish();
    }

    /**
     * Opens the count list through its action string, then clears rows and finishes this screen.
     */
    private void openListAfterConfirm(DialogInterface d, int w) {
        Intent intent = new Intent();
        intent.setAction(WiseActions.InventoryCountsList_Action);
        startActivity(intent);
        listData.clear();
        finish();
    }

    private void exitOnCancel(DialogInterface dialog, int which) {
        listData.clear();
        finish();
    }

    /**
     * Leaves at once when there are no rows. Otherwise it asks for confirmation, since leaving
     * discards unsaved rows. clearList picks whether confirming opens the count list or simply
     * finishes; both back paths in this class pass false.
     */
    private void exitWithCheck(boolean clearList) {
        if (listData == null) {
            finish();
        } else if (listData.size() <= 0) {
            finish();
            listData.clear();
        } else {
            confirm("您的数据未保存，确定离开?", "确定", "取消", (d, w) -> exitAfterConfirm(clearList, d, w), (dialog, which) -> ignoreDialog(dialog, which));
        }
    }

    /**
     * With clearList true the rows are cleared and the count list opened, but this activity is not
     * finished. With false the rows are cleared and the activity finishes.
     */
    private void exitAfterConfirm(boolean clearList, DialogInterface d, int w) {
        if (clearList)
            clearAndOpenList();
        else {
            listData.clear();
            finish();
        }
    }

    private void clearAndOpenList() {
        listData.clear();
        Intent intent = new Intent();
        intent.setAction(WiseActions.InventoryCountsList_Action);
        startActivity(intent);
    }

    /**
     * The listener list and the label list are matched by index, so each new menu entry needs an
     * item added to both, in the same order.
     */
    private void initMoreMenu() {
        List<View.OnClickListener> list = new LinkedList<>();
        list.add((v) -> saveAsDraft(v));
        List<String> pop = new LinkedList<>();
        pop.add("保存为草稿");
        this.titleBar.setBtnRightThird(R.drawable.title_more_btn, list, pop, "更多");
    }

    /**
     * The draft save shares the operator check and the SN check of the normal save. Setting
     * saveType to "1" makes updateSaveType return early, so the bill stays a draft whatever its
     * overage or shortage.
     */
    private void saveAsDraft(View v) {
        if (StringUtil.isStringEmpty(operatorId)) {
            alert("请选择经手人");
            return;
        }
        this.titleBar.popupWindow.dismiss();
        saveType = "1";

        if (StringUtil.isStringNotEmpty(takBillId)) {
            try {
                saleStorageBusiness.queryInventoryAllSnExist(listData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            saveService();
        }
    }

    @Override
    protected void onRestart() {
        // A product lookup done on QueryInventoryProductActivity leaves its reply in the static
        // rpData. It is consumed only when HasData is true, and it is nulled afterwards so a later
        // restart does not add the same product twice.
        if (QueryInventoryProductActivity.rpData != null) {
            //扫描添加盘点回调
            try {
                if (QueryInventoryProductActivity.rpData.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData")) {
                    handleScanResult(QueryInventoryProductActivity.rpData);
                }
                QueryInventoryProductActivity.rpData = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(ReShow){
            if(isSkipToScan) {
                isSkipToScan = false;
                Intent it = new Intent(WiseActions.Scan_Action);
                it.putExtra("WarehouseId", warehouseId);
                int num = listData == null ? -1 : listData.size();
                it.putExtra("ProductNum", num);
                it.putExtra("IsAddInventory", true);
                it.putExtra("class","InventoryCountsNewActivity");
                startActivityForResult(it, 2);
            }
            ReShow = false;
            refreshListState();
        }
        super.onRestart();
    }

    /**
     * Turns a normal save ("2") into "3" when every row has zero overage and zero shortage. For
     * example, rows with Overage "0"/Shortage "0" and Overage "2"/Shortage "0" stop at the second
     * row and keep "2". Draft saves ("1") are left unchanged.
     */
    private void updateSaveType() {
        if (saveType.equals("1")) //草稿
            return;
        saveType = "3";
        if (listData != null && listData.size() != 0) {
            for (int i = 0; i < listData.size(); i++) {
                Map<String, Object> itemForInventory = listData.get(i);
                double overage = StringUtil.strToDouble(BusiUtil.getValueFromMap(itemForInventory, "Overage"));
                double shortage = StringUtil.strToDouble(BusiUtil.getValueFromMap(itemForInventory, "Shortage"));
                if (overage != 0 || shortage != 0) {
                    saveType = "2";
                    break;
                }
            }
        }
    }

    /**
     * The reply (CommonBusiness.ACT_QueryBillNoByType) is routed by handle() to setBillNoByType.
     * Until it arrives, billNo stays empty.
     */
    private void queryBillNo() {
        try {
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            commonBusiness.queryBillNoByType("7", contactId, sobId); // 盘点单据类型
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack() {
        finish();
    }

    /**
     * Sets the flag read by BaseListActivity, finishes, and clears the shared rows, matching what
     * handle() does after a successful save.
     */
    public void backReload() {
        BaseListActivity.isRunReloadOnce = true;
        finish();
        listData.clear();
    }

    /**
     * Submits the bill. An empty list only raises an alert. Otherwise it settles saveType,
     * defaults takingDate to the current time, and sends everything once; a repeat while
     * isSubmitting is true shows a toast. For a copy, takBillId is blanked here so the server
     * receives no existing id.
     */
    public void saveService() {
        if (listData == null || listData.size() == 0) {
            alert(getString(R.string.no_product_selected));
        } else {
            this.updateSaveType();
            try {
                if (StringUtil.isStringEmpty(takingDate)) {
                    takingDate = CommonUtil.getNowTimeStr();
                }
                if (!isSubmitting) {
                    isSubmitting = true;
                    if (getIntent().hasExtra("IsCopy")) {
                        takBillId = "";
                    }
                    // Parameter order matters to saveReserve. The reply arrives in handle() as
                    // ACT_StoreReserve_SaveReserve, which finishes the screen and clears the rows.
                    saleStorageBusiness.saveReserve
                            (takBillId
                                    , billNo
                                    , takingDate
                                    , saveType
                                    , operatorId
                                    , remark
                                    , warehouseId
                                    , listData
                                    , branchId);// 提交保存
                } else {
                    AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handle(Object data, MessageType msgType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData busiData = (BusinessData) data;

                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_StoreReserve_SaveReserve".equals(busiData.getActionName())) {// 保存
                        Toast.makeText(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG).show();
                        BaseListActivity.isRunReloadOnce = true;
                        finish();
                        listData.clear();
                        isSubmitting = false;
                    } else if ("ACT_queryInventoryAllSnExist".equals(busiData.getActionName())) {//查询是否已有序列号
                        JSONObject respData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        int snExist = respData.getInt("SnExist");
                        if (snExist == 0) {
                            saveService();
                        } else {
                            alert(respData.getString("SnExistListMessage") + "序列号已存在,请删除");
                        }
                    } else if ("ACT_QueryMerchandiseByBarCode".equals(busiData.getActionName())) {//条形码查询商品
                        handleScanResult(busiData.getData());
                    } else if ("ACT_StoreReserve_queryInventoryDraftDetail".equals(busiData.getActionName())) {
                        initFormData(busiData);
                        if (StringUtil.isStringNotEmpty(busiData.getData().getString(BusinessData.RP_Message)) && !getIntent().hasExtra("IsCopy")) {
                            sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        }
                    } else if (CommonBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName())) { // 单号
                        setBillNoByType(busiData);
                    } else if ("ACT_querySystemAllDefault".equals(busiData.getActionName())) {
                        applyDefaultWarehouse(busiData.getData().getJSONObject("Data"));
                    } else if ("ACT_Config_Sn".equals(busiData.getActionName())) {
                        JSONObject respData = busiData.getData().getJSONObject("Data");
                        int isopen = respData.getInt("ConfigValue");
                        if (isopen == 0)
                            isOpenSn = false;
                        else if (isopen == 1)
                            isOpenSn = true;
                    }else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
                        getSOBState(busiData);
                    }
                } else {
                    isSubmitting = false;
                    sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a saved bill into the form fields and listData. Rows are appended, not replaced. The
     * bill number is kept only when not copying. The operator is blanked when OperatorState is 1,
     * with a toast, or when OperatorWarehousePerm is 0; when those fields are missing they are
     * read as 0 and 1, which keeps the operator. Finally the warehouse label and the list are
     * refreshed.
     */
    public void initFormData(BusinessData bData) throws JSONException {
        if (listData == null)
            listData = new ArrayList<>();
        JSONObject data = bData.getData().getJSONObject(BusinessData.PARAM_DATA);
        JSONArray listProduct = data.getJSONArray("InvDetailList");

        if (!getIntent().hasExtra("IsCopy")) { // 复制不取编号
            billNo = BusiUtil.getValue(data, InventoryCountListAdapter.PARAM_TakBillNo);
        }
        warehouseName = BusiUtil.getValue(data, InventoryCountListAdapter.PARAM_WarehouseName);
        warehouseId = BusiUtil.getValue(data, "WarehouseId");
        branchId = BusiUtil.getValue(data, "BranchId");
        branchName = BusiUtil.getValue(data, "BranchName");
        takingDate = BusiUtil.getValue(data, InventoryCountListAdapter.PARAM_TakingDate);
        if (BusiUtil.getValue(data, "OperatorState", 0) == 1) {
            operatorId = "";
            operatorName = "";
            AndroidUtil.showToastMessage(this, getString(R.string.busiuser_lock_tip), Toast.LENGTH_LONG);
        } else if (BusiUtil.getValue(data, "OperatorWarehousePerm", 1) == 0) {
            operatorId = "";
            operatorName = "";
        } else {
            operatorId = BusiUtil.getValue(data, "OperatorId");
            operatorName = BusiUtil.getValue(data, "OperatorName");
        }
        remark = BusiUtil.getValue(data, "BillRemark");
        for (int i = 0; i < listProduct.length(); i++) {
            JSONObject productItem = listProduct.getJSONObject(i);
            Map<String, Object> inventoryCountItemData = new HashMap<>();
            // Copies every JSON field of the detail row into a plain map so the row can be edited
            // like locally added ones. Nested values such as SNList stay JSON objects.
            for (Iterator it = productItem.keys(); it.hasNext(); ) {
                // 获得key
                String key = (String) it.next();
                Object value = productItem.get(key);
                inventoryCountItemData.put(key, value);
            }
            String productState = BusiUtil.getValueFromMap(inventoryCountItemData, "ProductState");
            // Rows with ProductState "0" are dropped from the bill, and the toast is shown once
            // per dropped row.
            if (productState.equals("0")) {// 已停用商品
                AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_product), Toast.LENGTH_LONG);
                continue;
            }

            inventoryCountItemData.put("UnitRatio", "1");
            // For a serial-managed row each serial gets SerialType 3, and the stock count becomes
            // the number of serials. For example, 4 serials give TakSaveCount 4.
            if (BusiUtil.getValueFromMap(inventoryCountItemData, "SNManage").equals("1")) {
                JSONArray snList = (JSONArray) inventoryCountItemData.get("SNList");
                int count = snList.length();
                for (int j = 0; j < count; j++) {
                    JSONObject snObj = snList.getJSONObject(j);
                    snObj.put("SerialType", 3);
                }
                inventoryCountItemData.put("SNList", snList);
                inventoryCountItemData.put("TakSaveCount", snList.length());
            }

            // Copies and serial-managed rows restart with the real count equal to the stock count
            // and zero overage and shortage. A row with TakSaveCount 4 gets TakRealCount 4,
            // Overage 0 and Shortage 0.
            if (getIntent().hasExtra("IsCopy") || BusiUtil.getValueFromMap(inventoryCountItemData, "SNManage").equals("1")) {
                inventoryCountItemData.put("TakRealCount", inventoryCountItemData.get("TakSaveCount"));
                inventoryCountItemData.put("Overage", 0);
                inventoryCountItemData.put("Shortage", 0);
            }
            listData.add(inventoryCountItemData);
        }
        warehouseView.setText(warehouseId, warehouseName);

        refreshListState();
    }

    /**
     * Handles a barcode lookup reply. With serial numbers enabled and a serial-managed product, it
     * opens the product edit screen with Position -1 and IsNewProduct true. Otherwise it opens the
     * count dialog. When nothing matched, it shows a toast and reopens the scanner with request
     * code 2.
     */
    private void handleScanResult(JSONObject busiData) {
        try {
            boolean hasData = busiData.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData");
            if (hasData) {

                JSONObject productData = busiData.getJSONObject(BusinessData.PARAM_DATA);
                String productId = BusiUtil.getValue(productData, "ProductId");
                int snManage = productData.getInt("SNManage");
                // Both conditions are needed: the global SN setting from the ACT_Config_Sn reply
                // and a non-zero SNManage on the product. Any other combination takes the quick
                // dialog path.
                if (isOpenSn && 0 != snManage) { //是否启用SN和是否有SN

                    Intent intent = new Intent();
                    intent.putExtra("BarCode", BusiUtil.getValue(productData, "BarCode"));
                    intent.putExtra("ProductName", BusiUtil.getValue(productData, "ProductName"));
                    intent.putExtra("ProductForm", BusiUtil.getValue(productData, "ProductForm"));
                    intent.putExtra("PropertyList", BusiUtil.getValue(productData, "PropertyList"));
                    // For a new serial-managed product the real count starts equal to the current
                    // stock, so overage and shortage start at zero.
                    String realcount = BusiUtil.getValue(productData, "CurStoreCount");
                    intent.putExtra("TakRealCount", realcount);
                    intent.putExtra("TakSaveCount", realcount);//原存数
                    intent.putExtra("UnitName", BusiUtil.getValue(productData, "UnitName"));
                    intent.putExtra("ProductUnit", BusiUtil.getValue(productData, "UnitId"));
                    intent.putExtra("BarCode", BusiUtil.getValue(productData, "BarCode"));

                    intent.putExtra("Position", -1);
                    isDecimal = BusiUtil.getValue(productData, "IsDecimal");
                    intent.putExtra("IsDecimal", isDecimal);
                    intent.putExtra("IsNewProduct", true);
                    intent.putExtra("ProductId", productId);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("WarehouseName", warehouseName);
                    intent.putExtra("BranchName", branchName);
                    if (getIntent().hasExtra("IsCopy")) { // 复制不带编号
                        intent.putExtra("Iscopy", "");
                    }
                    if (productData.has("SNList")) { //Sn信息
                        intent.putExtra("SNList", productData.get("SNList").toString());
                    }
                    intent.putExtra("SNManage", BusiUtil.getValue(productData, "SNManage"));
                    intent.putExtra("ProductImg", BusiUtil.getValue(productData, "ProductImg"));
                    intent.setAction(WiseActions.InventoryProductEdit_Action);
                    startActivity(intent);
                } else {
                    showProductDialog(busiData);
                }

            } else {
                AndroidUtil.showToastMessage(this, "未扫描到商品", Toast.LENGTH_LONG);
                Intent it = new Intent(WiseActions.Scan_Action);
                int num = listData == null ? -1 : listData.size();
                it.putExtra("ProductNum", num);
                it.putExtra("IsAddInventory", true);
                it.putExtra("class","InventoryCountsNewActivity");
                it.putExtra("WarehouseId", warehouseId);
                startActivityForResult(it, 2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The dialog is created and initialised only once, then reused for each scanned product.
     * Binding happens before show() so the product's values are already filled in.
     */
    private void showProductDialog(JSONObject busiData) {
        if (null == productDialog) {
            productDialog = InventoryProductDialog.createDialog(this);
            productDialog.initAllViews();
        }

        bindProductDialog(busiData);
        isScanPending = true;
        productDialog.show();
    }

    /**
     * Fills the reused dialog with one product. IsMain "0" means a secondary unit: it shows
     * curBarCode and a ratio line, and marks the stock text as base unit. IsMain "1" shows BarCode
     * and hides the ratio views. Any other value leaves the bar code empty and the ratio views as
     * the previous product left them. The listeners are rebound each time so they capture this
     * product's JSON.
     */
    private void bindProductDialog(JSONObject busiData) {
        try {
            JSONObject productData = busiData.getJSONObject(BusinessData.PARAM_DATA); // 商品的实体bean
            String productName = BusiUtil.getValue(productData, "ProductName");
            String productForm = BusiUtil.getValue(productData, "ProductForm");
            String propertyList = BusiUtil.getValue(productData, "PropertyList");
            String productPropertyText = BusiUtil.formatPropertyList(propertyList);

            String storeCount = BusiUtil.getValue(productData, "CurStoreCount");
            String mainUnit = BusiUtil.getValue(productData, "MainUnitName");
            // Stock count joined with the main unit name. For example, "24" and "pcs" give
            // "24pcs", and a secondary unit appends the base-unit note.
            String countAboutUnit = storeCount + mainUnit;
            String barCode = "";

            String isMain = BusiUtil.getValue(productData, "IsMain");
            // The ratio line reads "1" + secondary unit + "=" + ratio + main unit, for example
            // "1box=12pcs" for a ratio of 12.
            if("0".equals(isMain)){  //辅助单位
                barCode = BusiUtil.getValue(productData, "curBarCode");
                String curUnitName = BusiUtil.getValue(productData, "curUnitName");
                String unitRatio = BusiUtil.getValue(productData,"curUnitRatio");
                productDialog.findViewById(R.id.ratio_info).setVisibility(View.VISIBLE);
                productDialog.findViewById(R.id.tips_ahout_count).setVisibility(View.VISIBLE);
                countAboutUnit += "(基本单位)";
                ((TextView) productDialog.findViewById(R.id.vice_unit_name)).setText(curUnitName);
                ((TextView) productDialog.findViewById(R.id.Unit_ratio)).
                        setText("1"+curUnitName+"="+unitRatio+mainUnit);
            }else if("1".equals(isMain)){ //主要单位
                barCode = BusiUtil.getValue(productData, "BarCode");
                productDialog.findViewById(R.id.ratio_info).setVisibility(View.GONE);
                productDialog.findViewById(R.id.tips_ahout_count).setVisibility(View.GONE);
            }
            ((TextView) productDialog.findViewById(R.id.barcode_text)).setText(barCode);
            isDecimal = BusiUtil.getValue(productData, "IsDecimal");
            String img = BusiUtil.getValue(productData, "ProductImg");
            productDialog.setAllText(productName, productForm, productPropertyText, countAboutUnit, storeCount, img, isDecimal);

            productDialog.getMinusCountLL().setOnClickListener((v) -> decreaseCount(v));
            productDialog.getPlusCountLL().setOnClickListener((v) -> increaseCount(v));
            productDialog.getSaveBtn().setOnClickListener((v) -> confirmProductCount(productData, v));
            productDialog.getCancelBtn().setOnClickListener((v) -> saveAndCloseProduct(productData, v));
            LinearLayout closeBtn = (LinearLayout) productDialog.findViewById(R.id.close_btn);
            closeBtn.setOnClickListener((v) -> closeProductDialog(v));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the dialog's count and subtracts one. An empty field counts as 0, so the result
     * becomes -1. Decimal products use double arithmetic and are formatted to the user's count
     * decimal digits; others use int arithmetic. increaseCount below mirrors this with +1.
     */
    private void decreaseCount(View v) {
        String count = productDialog.getRealCount();
        if ("1".equals(isDecimal)) { //允许输入小数
            double CountNow = 0;
            if (StringUtil.isStringNotEmpty(count)) {
                CountNow = StringUtil.strToDouble(count);
            }
            CountNow--;
            productDialog.setRealCount(StringUtil.doubleToStringForCount(CountNow, UserLoginInfo.getInstances().getCountDecimalDigits()));
        } else {
            int intCount = 0;
            if (StringUtil.isStringNotEmpty(count)) {
                intCount = StringUtil.StringToInt(count);
            }
            intCount--;
            productDialog.setRealCount(StringUtil.intToString(intCount));
        }
    }

    private void increaseCount(View v) {
        if ("1".equals(isDecimal)) { //允许输入小数
            double CountNow = 0;
            String count = productDialog.getRealCount();
            if (StringUtil.isStringNotEmpty(count)) {
                CountNow = StringUtil.strToDouble(count);
            }
            CountNow++;  //默认点击一次加一
            productDialog.setRealCount(StringUtil.doubleToStringForCount(CountNow, UserLoginInfo.getInstances().getCountDecimalDigits()));
        } else {
            int intCount = 0;
            String count = productDialog.getRealCount();
            if (StringUtil.isStringNotEmpty(count)) {
                intCount = StringUtil.StringToInt(count);
            }
            intCount++;
            productDialog.setRealCount(StringUtil.intToString(intCount));
        }
    }

    /**
     * Checks the count, records it through updateListData, closes the dialog, and goes straight
     * back to the scanner with request code 2 for the next product. A count with "." is rejected
     * for a non-decimal unit, for example "3.0" as well as "3.5". A JSONException while building
     * the check is printed and the save still goes ahead.
     */
    private void confirmProductCount(JSONObject productObj, View v) {
        String realCount = productDialog.getRealCount();
        if (!productDialog.isDecimal() && realCount.contains(".")) {//当不允许输入小数，但是输入了小数时
            AndroidUtil.showToastMessage(this, "单位为 " + productDialog.getUnitName() + " 时，不允许输入小数", Toast.LENGTH_LONG);
            return;
        }

        try {
            JSONArray checkObj = new JSONArray();
            checkObj.put(new JSONObject()
                    .put(Validator.Param_Tip, "实际数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, realCount)
                    .put(Validator.Param_Type, 17));
            JSONObject resultData = Validator.validatorData(checkObj);
            if (!resultData.getBoolean(Validator.Param_CanExecute)) {
                alert(resultData.getString(Validator.Param_ErrorMsg));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // updateListData ends with refreshListState, so the visible list is current before the
        // scanner opens.
        updateListData(realCount, productObj);
        productDialog.cancel();
        isScanPending = false;
        Intent it = new Intent(WiseActions.Scan_Action);
        it.putExtra("WarehouseId", warehouseId);
        it.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
        it.putExtra("IsAddInventory", true);
        it.putExtra("class","InventoryCountsNewActivity");
        int num = listData == null ? -1 : listData.size();
        it.putExtra("ProductNum", num);
        startActivityForResult(it, 2);
    }

    /**
     * Same checks and update as confirmProductCount, but it closes the dialog without reopening
     * the scanner.
     */
    private void saveAndCloseProduct(JSONObject productObj, View v) {
        String realCount = productDialog.getRealCount();
        if (!productDialog.isDecimal() && realCount.contains(".")) {//当不允许输入小数，但是输入了小数时
            AndroidUtil.showToastMessage(this, "单位为 " + productDialog.getUnitName() + " 时，不允许输入小数", Toast.LENGTH_LONG);
            return;
        }

        try {
            JSONArray checkObj = new JSONArray();
            checkObj.put(new JSONObject()
                    .put(Validator.Param_Tip, "实际数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, realCount)
                    .put(Validator.Param_Type, 17));
            JSONObject resultData = Validator.validatorData(checkObj);
            if (!resultData.getBoolean(Validator.Param_CanExecute)) {
                alert(resultData.getString(Validator.Param_ErrorMsg));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateListData(realCount, productObj);
        productDialog.cancel();
        isScanPending = false;
    }

    /**
     * Discards the entered count. listData is not touched, so the product is not added.
     */
    private void closeProductDialog(View v) {
        productDialog.cancel();
        isScanPending = false;
    }


    /**
     * 输入实盘数量后更新数据时，盘盈和盘亏的计算
     *
     * @param realCount 实盘数量
     * @param productObj 商品数据
     */
    private void updateListData(String realCount, JSONObject productObj) {
        // Matches on ProductId alone, unlike findProductIndex, which also compares the unit. An
        // existing row gets the new real count with overage and shortage recomputed from its
        // TakSaveCount. For example, real 12 against stock 10 gives Overage 2 and Shortage 0, and
        // real 3.5 against 5 on a decimal product gives Shortage 1.5. The isDecimal field chooses
        // the arithmetic.
        boolean isFound = false;
        int found = 0;
        String productId = BusiUtil.getValue(productObj, "ProductId");
        String saveCount = "";
        if (listData != null && listData.size() != 0) {
            for (int i = 0; i < listData.size(); i++) {
                found = 0;
                if (productId.equals(listData.get(i).get("ProductId").toString())) {
                    found = i;
                    isFound = true;
                    saveCount = BusiUtil.getValueFromMap(listData.get(found), "TakSaveCount");
                    if (isDecimal.equals("1")) {
                        double realCountDouble = StringUtil.strToDouble(realCount);
                        double saveCountDouble = StringUtil.strToDouble(saveCount);
                        double Overage = 0.0;
                        double Shortage = 0.0;
                        if (realCountDouble > saveCountDouble) {
                            Overage = realCountDouble - saveCountDouble;
                        } else if (realCountDouble < saveCountDouble) {
                            Shortage = saveCountDouble - realCountDouble;
                        }
                        listData.get(found).put("Overage", StringUtil.doubleToStringForCount(Overage, UserLoginInfo.getInstances().getCountDecimalDigits()));
                        listData.get(found).put("Shortage", StringUtil.doubleToStringForCount(Shortage, UserLoginInfo.getInstances().getCountDecimalDigits()));
                        listData.get(found).put("TakRealCount", realCount);
                    } else {
                        int realCountInt = StringUtil.StringToInt(realCount);
                        int saveCountInt = StringUtil.StringToInt(saveCount);
                        int overageInt = 0;
                        int shortageInt = 0;
                        if (realCountInt > saveCountInt) {
                            overageInt = realCountInt - saveCountInt;
                        } else if (realCountInt < saveCountInt) {
                            shortageInt = saveCountInt - realCountInt;
                        }
                        listData.get(found).put("Overage", StringUtil.intToString(overageInt));
                        listData.get(found).put("Shortage", StringUtil.intToString(shortageInt));
                        listData.get(found).put("TakRealCount", realCount);
                    }
                    break;
                }
            }
        }

        // No row for this product yet, so a full row is built from the lookup JSON. The unit comes
        // from MainUnitId, else ProductUnit, else UnitId, and the stock count from CurStoreCount,
        // with overage and shortage worked out as above.
        if (!isFound) {
            if (listData == null)
                listData = new ArrayList<>();
            @SuppressWarnings("rawtypes")
			Map<String, Object> inventoryCountItemData = new HashMap<>();
            // 解包，商品的选择部分数据
            inventoryCountItemData.put("ProductId", BusiUtil.getValue(productObj, "ProductId"));
            if (productObj.has("MainUnitId")) {
                inventoryCountItemData.put("ProductUnit", BusiUtil.getValue(productObj, "MainUnitId"));
            } else if (productObj.has("ProductUnit")) {
                inventoryCountItemData.put("ProductUnit", BusiUtil.getValue(productObj, "ProductUnit"));
            } else
                inventoryCountItemData.put("ProductUnit", BusiUtil.getValue(productObj, "UnitId"));//主单位
            inventoryCountItemData.put("TakRealCount", realCount);// 真实数量
            String takSaveCount = BusiUtil.getValue(productObj, "CurStoreCount");// 原存数
            inventoryCountItemData.put("TakSaveCount",
                    BusiUtil.getValue(productObj, "CurStoreCount"));
            //计算盈亏
            double overage = 0.0; // 盘盈
            double shortage = 0.0; // 盘亏
            if (isDecimal.equals("1")) {
                double realCountDouble = StringUtil.strToDouble(realCount);
                double saveCountDouble = StringUtil.strToDouble(takSaveCount);
                if (realCountDouble > saveCountDouble) {
                    overage = realCountDouble - saveCountDouble;
                } else if (realCountDouble < saveCountDouble) {
                    shortage = saveCountDouble - realCountDouble;
                }
                inventoryCountItemData.put("Overage",
                        StringUtil.doubleToStringForCount(overage, UserLoginInfo.getInstances().getCountDecimalDigits()));
                inventoryCountItemData.put("Shortage",
                        StringUtil.doubleToStringForCount(shortage, UserLoginInfo.getInstances().getCountDecimalDigits()));
            } else {
                int realCountInt = StringUtil.StringToInt(realCount);
                int saveCountInt = StringUtil.StringToInt(takSaveCount);
                int overageInt = 0;
                int shortageInt = 0;
                if (realCountInt > saveCountInt) {
                    overageInt = realCountInt - saveCountInt;
                } else if (realCountInt < saveCountInt) {
                    shortageInt = saveCountInt - realCountInt;
                }
                inventoryCountItemData.put("Overage", StringUtil.intToString(overageInt));
                inventoryCountItemData.put("Shortage", StringUtil.intToString(shortageInt));
            }

            // 解包，当前的商品基本信息
            inventoryCountItemData.put("ProductName",
                    BusiUtil.getValue(productObj, "ProductName"));
            inventoryCountItemData.put("UnitName", BusiUtil.getValue(productObj, "UnitName"));
            inventoryCountItemData.put("BarCode", BusiUtil.getValue(productObj, "BarCode"));
            inventoryCountItemData.put("ProductForm",
                    BusiUtil.getValue(productObj, "ProductForm"));
            inventoryCountItemData.put("PropertyList",
                    BusiUtil.getValue(productObj, "PropertyList"));
            inventoryCountItemData.put("SNManage",
                    BusiUtil.getValue(productObj, "SNManage"));
            inventoryCountItemData.put("ProductImg",
                    BusiUtil.getValue(productObj, "ProductImg"));
            inventoryCountItemData.put("IsDecimal", isDecimal);

            inventoryCountItemData.put("IsMain", BusiUtil.getValue(productObj, "IsMain"));
            inventoryCountItemData.put("curBarCode", BusiUtil.getValue(productObj, "curBarCode"));
            inventoryCountItemData.put("curUnitName", BusiUtil.getValue(productObj, "curUnitName"));
            inventoryCountItemData.put("curUnitRatio", BusiUtil.getValue(productObj, "curUnitRatio"));
            // Rows added here always carry UnitRatio "1", like rows loaded in initFormData.
            inventoryCountItemData.put("UnitRatio", "1");//选中商品的UnitRatio都是1
            inventoryCountItemData.put("curUnitId", BusiUtil.getValue(productObj, "curUnitId"));
            listData.add(inventoryCountItemData);

        }
        refreshListState();
    }


    /**
     * Applies system defaults. When no branch is set yet, the user's branch is used. The first
     * entry of the default warehouse list is taken only when no warehouse is chosen, so a
     * warehouse picked earlier or loaded from a draft is kept.
     */
    private void applyDefaultWarehouse(JSONObject corpAllInfo) {
        try {
            if (StringUtil.isStringEmpty(branchId)) {
                branchId = UserLoginInfo.getInstances().getBranchId();
                branchName = UserLoginInfo.getInstances().getBranchName();
            }

            if (corpAllInfo.has("DefaulstWarehouseList")) {
                JSONArray warehouseList = corpAllInfo.getJSONArray("DefaulstWarehouseList");
                if (warehouseList.length() > 0 && StringUtil.isStringEmpty(warehouseId)) {
                    warehouseId = warehouseList.getJSONObject(0).getString("WarehouseId");
                    warehouseName = warehouseList.getJSONObject(0).getString("WarehouseName");
                    warehouseView.setText(warehouseId, BusiUtil.getNowVersionStr(UserLoginInfo.getInstances().getBranchName(), warehouseName));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the inherited state becomes 1 when isLock() is true and 3 otherwise.
     */
    public void changeOBState(BusinessData data) throws JSONException {
        if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
            if (isLock()) {
                state = 1;
            } else {
                state = 3;
            }

        }
    }

    /**
     * Reply of queryBillNo. The number is shown later in the detail screen and sent with
     * saveReserve.
     */
    public void setBillNoByType(BusinessData data) throws JSONException {
        JSONObject billNoData = data.getData().getJSONObject("Data");
        billNo = billNoData.getString("BillNo");
    }

    /**
     * Switches between the empty state and the list state. With rows, it shows the count, hides
     * the warehouse selector, shows the detail entry and list, and enables the save and more
     * buttons. With none, it does the reverse and shows the guide. The warehouse can therefore be
     * changed only while the bill has no rows.
     */
    private void refreshListState() { // 显示已选商品列表
        countTextView = (TextView) this.findViewById(R.id.textView);
        if (listData.size() > 0) {
            if (listData.size() != 0) {
                String Text = "已选" + listData.size() + "种";
                countTextView.setText(Text);
            }
            warehouseView.setVisibility(View.GONE);
            takingDetailView.setVisibility(View.VISIBLE);
            productListLayout.setVisibility(View.VISIBLE);
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            renderProductList();
            this.findViewById(R.id.use_guide).setVisibility(View.GONE);
            titleBar.setBtnRightFirst(true);
            titleBar.setBtnRightThird(true);
        } else {
            countTextView.setText("");
            warehouseView.setVisibility(View.VISIBLE);
            takingDetailView.setVisibility(View.GONE);
            productListLayout.setVisibility(View.GONE);
            this.findViewById(R.id.use_guide).setVisibility(View.VISIBLE);
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            titleBar.setBtnRightFirst(false);
            titleBar.setBtnRightThird(false);
        }
    }

    /**
     * Rebuilds every row view from scratch. Before drawing, it recomputes Overage and Shortage for
     * each row from TakSaveCount and TakRealCount, so rows added or edited elsewhere show
     * consistent values. The overage and shortage blocks are hidden when zero and coloured green
     * or orange otherwise.
     */
    @SuppressWarnings("unchecked")
    private void renderProductList() {
        LinearLayout listView = (LinearLayout) this.findViewById(R.id.listView);
        listView.removeAllViews();
        String saveCount = "";
        String realCount = "";
        int listSize = listData.size();
        for (int i = 0; i < listSize; i++) {
            saveCount = BusiUtil.getValueFromMap(listData.get(i), "TakSaveCount");
            realCount = BusiUtil.getValueFromMap(listData.get(i), "TakRealCount");
            // This assigns the isDecimal field, so after the loop the field holds the last row's
            // flag. The local isDecimal declared further down shadows it for display.
            isDecimal = BusiUtil.getValueFromMap(listData.get(i), "IsDecimal");

            if (isDecimal.equals("1")) {
                double saveCountDouble = StringUtil.strToDouble(saveCount);
                double realCountDouble = StringUtil.strToDouble(realCount);
                double Overage = 0.0;
                double Shortage = 0.0;
                if (realCountDouble > saveCountDouble) {
                    Overage = realCountDouble - saveCountDouble;
                } else if (realCountDouble < saveCountDouble) {
                    Shortage = saveCountDouble - realCountDouble;
                }
                listData.get(i).put("Overage", StringUtil.doubleToStringForCount(Overage, UserLoginInfo.getInstances().getCountDecimalDigits()));
                listData.get(i).put("Shortage", StringUtil.doubleToStringForCount(Shortage, UserLoginInfo.getInstances().getCountDecimalDigits()));
                listData.get(i).put("TakRealCount", realCount);
            } else {
                int saveCountInt = StringUtil.StringToInt(saveCount);
                int realCountInt = StringUtil.StringToInt(realCount);
                int Overage = 0;
                int Shortage = 0;
                if (realCountInt > saveCountInt) {
                    Overage = realCountInt - saveCountInt;
                } else if (realCountInt < saveCountInt) {
                    Shortage = saveCountInt - realCountInt;
                }
                listData.get(i).put("Overage", StringUtil.intToString(Overage));
                listData.get(i).put("Shortage", StringUtil.intToString(Shortage));
                listData.get(i).put("TakRealCount", realCount);
            }

            View listItem = getLayoutInflater().inflate(
                    R.layout.inventory_product_list_item, null);
            Map<String, Object> listDataObj = listData.get(i);

            // The separator line is hidden above the first row only.
            if (i == 0)
                listItem.findViewById(R.id.top_line).setVisibility(View.GONE);
            else
                listItem.findViewById(R.id.top_line).setVisibility(View.VISIBLE);

            //标题（商品名-规格-属性）
            TextView productNameText = (TextView) listItem
                    .findViewById(R.id.productName);
            productNameText.setText(BusiUtil.getValueFromMap(listDataObj, "ProductName")); //标题
            LogUtil.d("1234567897", listDataObj + "");
            String ProductForm = "";
            String PropertyList = "";
            if (listDataObj.containsKey("ProductForm")) {
                ProductForm = listDataObj.get("ProductForm").toString();//规格
            }
            if (listDataObj.containsKey("PropertyList")) {
                PropertyList = BusiUtil.formatPropertyList(listDataObj.get("PropertyList").toString());//属性
            }
            // For product type 2 properties are left out of the title, which becomes name/form, or
            // just the name when form is empty.
            if (BusiUtil.getProductType() == 2) {
                PropertyList = "";
            }
            productNameText.setText(BusiUtil.getValueFromMap(listDataObj, "ProductName")
                    + (StringUtil.isStringEmpty(ProductForm) ? "" : ("/" + ProductForm))
                    + (StringUtil.isStringEmpty(PropertyList) ? "" : ("/" + PropertyList)));

            //之前的数量和真实数量
            TextView countInDbText = (TextView) listItem
                    .findViewById(R.id.count_in_db); //原存数量

            String isDecimal = BusiUtil.getValueFromMap(listDataObj, "IsDecimal");
            String unitName = BusiUtil.getValueFromMap(listDataObj, "UnitName");
            countInDbText.setText(StringUtil.getCountByUnit(
                    BusiUtil.getValueFromMap(listDataObj, "TakSaveCount"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits())
                    + unitName);

            TextView realCountText = (TextView) listItem
                    .findViewById(R.id.real_count);//实盘数量

            realCountText.setText(StringUtil.getCountByUnit(
                    BusiUtil.getValueFromMap(listDataObj, "TakRealCount"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits())
                    + unitName);

            // Reads back the values just written above as doubles, defaulting to 0 when missing,
            // so a zero value hides its block.
            double Overage = BusiUtil.getValueFromMap(listDataObj, "Overage", 0.00);
            TextView overageCountText = (TextView) listItem.findViewById(R.id.overage_count); //盘盈数量
            overageCountText.setText(StringUtil.getCountByUnit(Overage, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
            if (Overage != 0) {
                overageCountText.setTextColor(this.getResources().getColor(R.color.green));
            } else {
                listItem.findViewById(R.id.overage_count_ll).setVisibility(View.GONE);
            }

            double Shortage = BusiUtil.getValueFromMap(listDataObj, "Shortage", 0.00);
            TextView shortageCountText = (TextView) listItem.findViewById(R.id.shortage_count); //盘亏数量
            shortageCountText.setText(StringUtil.getCountByUnit(Shortage, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
            if (Shortage != 0) {
                shortageCountText.setTextColor(this.getResources().getColor(R.color.orange));
            } else {
                listItem.findViewById(R.id.shortage_count_ll).setVisibility(View.GONE);
            }

            // The row index is captured for the click handlers. After a deletion the whole list is
            // rebuilt, so indexes stay in step with listData.
            int position = i;
            listItem.findViewById(R.id.item_main).setOnClickListener((v) -> openProductEdit(listDataObj, position, v));
            listItem.findViewById(R.id.item_main).setOnLongClickListener((v) -> confirmDeleteProduct(position, v));

            listView.addView(listItem);
        }

    }

    /**
     * Opens the product edit screen with this row's fields, its list position and the bill id. It
     * is started without a result code, so any change made there does not come back through
     * onActivityResult. Copies pass the Iscopy extra, as handleScanResult does.
     */
    private void openProductEdit(Map<String, Object> listDataObj, int position, View v) {
        Intent intent = new Intent();
        isDecimal = BusiUtil.getValueFromMap(listDataObj, "IsDecimal");
        intent.putExtra("BarCode", BusiUtil.getValueFromMap(listDataObj, "BarCode"));
        intent.putExtra("ProductName",
                BusiUtil.getValueFromMap(listDataObj, "ProductName"));
        intent.putExtra("ProductForm",
                BusiUtil.getValueFromMap(listDataObj, "ProductForm"));
        intent.putExtra("SNManage",
                BusiUtil.getValueFromMap(listDataObj, "SNManage"));
        intent.putExtra("PropertyList",
                BusiUtil.getValueFromMap(listDataObj, "PropertyList"));
        intent.putExtra("TakRealCount",
                BusiUtil.getValueFromMap(listDataObj, "TakRealCount"));//实盘数
        intent.putExtra("TakSaveCount",
                BusiUtil.getValueFromMap(listDataObj, "TakSaveCount"));//原存数
        intent.putExtra("UnitName", BusiUtil.getValueFromMap(listDataObj, "UnitName"));
        intent.putExtra("Position", position);
        intent.putExtra("IsDecimal", isDecimal);
        intent.putExtra("ProductId", BusiUtil.getValueFromMap(listDataObj, "ProductId"));
        intent.putExtra("WarehouseId", warehouseId);
        intent.putExtra("WarehouseName", warehouseName);
        intent.putExtra("BranchName", branchName);
        if (listDataObj.containsKey("TakRemark")) {
            intent.putExtra("TakRemark", listDataObj.get("TakRemark").toString()); //盘点备注
        }
        if (listDataObj.containsKey("SNList")) { //Sn信息
            intent.putExtra("SNList", listDataObj.get("SNList").toString());
        }
        intent.putExtra("SNManage", BusiUtil.getValueFromMap(listDataObj, "SNManage"));
        intent.putExtra("ProductImg", BusiUtil.getValueFromMap(listDataObj, "ProductImg"));
        intent.putExtra("IsMain", BusiUtil.getValueFromMap(listDataObj, "IsMain"));  //主单位辅助单位
        intent.putExtra("curBarCode", BusiUtil.getValueFromMap(listDataObj, "curBarCode"));  //辅助单位条码
        intent.putExtra("curUnitName", BusiUtil.getValueFromMap(listDataObj, "curUnitName"));  //辅助单位名字
        intent.putExtra("curUnitRatio", BusiUtil.getValueFromMap(listDataObj, "curUnitRatio"));  //辅助单位单位比率
        intent.putExtra("curUnitId", BusiUtil.getValueFromMap(listDataObj, "curUnitId"));
        intent.putExtra("TakBillId", takBillId);
        if (getIntent().hasExtra("IsCopy")) {
            intent.putExtra("Iscopy", "");
        }
        intent.setAction(WiseActions.InventoryProductEdit_Action);
        startActivity(intent);
    }

    /**
     * Returning true consumes the long click so the row's normal click does not also fire.
     */
    private boolean confirmDeleteProduct(int position, View v) {
        confirm("确定要删除该商品么？", (d, w) -> deleteProduct(position, d, w));
        return true;
    }

    /**
     * Removes by the position captured at render time, then re-renders so the remaining rows get
     * new positions.
     */
    private void deleteProduct(int position, DialogInterface d, int w) {
        listData.remove(position);
        refreshListState();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != data) {
            // A 222 result with a barcode runs a new lookup whatever the request code was. Its
            // reply comes back through handle() as ACT_QueryMerchandiseByBarCode.
            if (resultCode == 222) { //返回上个页面重新扫描
                String Barcode = data.getStringExtra("Barcode");
                if (StringUtil.isStringNotEmpty(Barcode)) {
                    try {
                        saleStorageBusiness.queryMerchandiseByBarCode(Barcode, warehouseId, "1", "", "1", "1", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (1 == requestCode) {
                // The warehouse result sets the label to branch and warehouse name. Changing
                // branch blanks the operator unless the new branch is the user's own; this check
                // is exact and case-sensitive, unlike the one in initViews.
                warehouseId = data.getStringExtra("Id");
                branchName = data.getStringExtra("BranchName");
                warehouseName = data.getStringExtra("Name");
                warehouseView.setText(BusiUtil.getNowVersionStr(branchName, warehouseName), true);
                String branchIdRes = data.getStringExtra("BranchId");
                if (!(branchId.equals(branchIdRes))) {
                    branchId = data.getStringExtra("BranchId");
                    if (branchId.equals(UserLoginInfo.getInstances().getBranchId())) {
                        operatorId = UserLoginInfo.getInstances().getUserId();
                        operatorName = UserLoginInfo.getInstances().getUserName();
                    } else {
                        operatorId = "";
                        operatorName = "";
                    }
                }
            } else if (2 == requestCode) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                isScanPending = false;
                if (StringUtil.isStringNotEmpty(scanResult)) {
                    try {
                        saleStorageBusiness.queryMerchandiseByBarCode(scanResult, warehouseId, "1", "", "1", "1", "7");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (3 == requestCode) {
                operatorId = data.getStringExtra("OperatorId");
                operatorName = data.getStringExtra("OperatorName");
                takingDate = data.getStringExtra("BusiDate");
                remark = data.getStringExtra("Remark");
            }
        } else {
            if (4 == requestCode) {
                refreshListState();
            }
            if (2 == requestCode) {
                isScanPending = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.add_product_inventory == id) {//添加商品盘点 选择列表
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                Intent intent = new Intent();
                intent.setAction(WiseActions.MerchandiseInventorySelectList_Action);
                intent.putExtra("product_state", "1");
                intent.putExtra("OweState", oweState);
                intent.putExtra("WarehouseId", warehouseId);
                intent.putExtra("WarehouseName", warehouseName);
                intent.putExtra("BranchName", branchName);
                startActivityForResult(intent, 4);
            } else {
                AndroidUtil.showToastMessage(this, "请先选择仓库",
                        Toast.LENGTH_LONG);
            }
        } else if (R.id.warehouse == id) {//选择仓库
            Intent it = new Intent();
            it.putExtra("SelectedId", warehouseId);
            it.putExtra("ActionType", "1");
            it.putExtra("IsInventory", true);
            it.setAction(WiseActions.CommonHasHeadSelect_Action);
            startActivityForResult(it, 1);
        } else if (R.id.scan_inventory == id) { // 扫描添加商品
            if (StringUtil.isStringNotEmpty(warehouseId)) {
                Intent it = new Intent(WiseActions.Scan_Action);
                int num = listData == null ? -1 : listData.size();
                it.putExtra("ProductNum", num);
                it.putExtra("IsAddInventory", true);
                it.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                it.putExtra("WarehouseId", warehouseId);
                it.putExtra("class","InventoryCountsNewActivity");
                startActivityForResult(it, 2);
                isScanPending = true;
            } else {
                AndroidUtil.showToastMessage(this, "请先选择仓库", Toast.LENGTH_LONG);
            }
        } else if (R.id.taking_detail_info == id) { // 盘点详情
            Intent it = new Intent();
            it.setAction(WiseActions.InventoryInfoDetail_Action);
            it.putExtra("BusiDate", takingDate);
            it.putExtra("BusiNo", billNo);
            it.putExtra("WarehouseName", warehouseName);
            it.putExtra("WarehouseId", warehouseId);
            it.putExtra("BranchName", branchName);
            it.putExtra("OperatorId", operatorId);
            it.putExtra("OperatorName", operatorName);
            it.putExtra("Remark", remark);
            it.putExtra("BranchId", branchId);
            startActivityForResult(it, 3);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithCheck(false);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens the help page for this module on a shake, unless a scan or the count dialog is in
     * progress.
     */
    public void shakeAction() {
        if (!isScanPending) {
            Intent it = new Intent();
            it.setClass(baseContext, HelpPageActivity.class);
            it.putExtra("ModuleId", HelpCenterModuleIdConstant.Inventory_Add);
            startActivity(it);
        }
    }
}
