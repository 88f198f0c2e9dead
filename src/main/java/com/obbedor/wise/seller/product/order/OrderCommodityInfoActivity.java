/*
 * Hosts the add, edit and detail screens for one product. It switches between them with the
 * integer mode (0 add, 1 edit, 2 detail) and swaps in fragments that all read and write one shared
 * OrderCommodityInfoEntity. Requests go out through SaleAndStorageBusiness and other business
 * objects, and their replies come back through handle, which dispatches on the action name to fill
 * the entity or update the fragment on screen. Saving runs validateForm, including a serial-number
 * against stock check, then sends the entity. The reply reaches onSaveResult, whose behaviour
 * depends on the saveType set by whichever title-bar button was pressed, and a shake opens the
 * help page matching the current screen.
 */
package com.obbedor.wise.seller.product.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.oss.OSSUtil;
import com.obbedor.app.core.oss.OssService;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.SwitchView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderCommodityInfoEntity;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import com.obbedor.wise.seller.order.product.entity.RelativeProductEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public getters expose the shared entity, mode and saveType to other code, and handle receives
 * the business replies for every request sent from here.
 */
public class OrderCommodityInfoActivity extends BaseActivity {
    private String productId;
    private TitleBarView titleBar;
    private OrderCommodityEditFragment editFragment;
    private OrderCommodityDetailFragment detailFragment;
    private OrderCommodityBaseFragment currentFragment;
    /**
     * Current screen: 0 add, 1 edit, 2 detail. The show*Fragment methods overwrite it, so during a
     * copy flow it reads 1 even though the title says copy.
     */
    private int mode;
    private int saveType = 0; // 0 默认方式 1 新增 2 复制新增
    /**
     * Receives messages from the shake listener built in onCreate; only what == 10 is acted on,
     * and only while BaseActivity.IsOpenHelpPage is false.
     */
    Handler shakeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10)
            {
                if (!BaseActivity.IsOpenHelpPage)
                {
                    OrderCommodityInfoActivity.this.shakeAction();
                }
            }
        }
    };
    /**
     * Single entity shared by every fragment and every reply handler; it is replaced only after a
     * successful save-and-add-new, so the next form starts empty.
     */
    private OrderCommodityInfoEntity commodityInfoEntity = new OrderCommodityInfoEntity();
    /**
     * Menu id passed to the permission checks for edit and initial-stock rights.
     */
    private String menuId = "140101";
    private SaleAndStorageBusiness storageBusiness = new SaleAndStorageBusiness(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_commodity_info);
        // 注册传感器事件
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
        // Intent data must be read before initView, because setupTitleBar and loadFragmentByMode
        // both branch on mode and canOperate.
        readIntentData();
        initView();
    }

    /**
     * Defaults to true, so a caller that omits CanOperate keeps the edit button in detail mode,
     * subject to the permission check.
     */
    private boolean canOperate = true;

    private void readIntentData() {
        // A missing Mode defaults to 0, the add screen.
        mode = getIntent().getIntExtra("Mode",0);
        productId = getIntent().getStringExtra("ProductId");
        if(getIntent().hasExtra("CanOperate")){
            canOperate = getIntent().getBooleanExtra("CanOperate", true);
        }
        // Edit mode starts loading the product at once, before any view exists; the replies are
        // applied later in handle through applyProductData.
        if(mode == 1)
            queryCommodityInfo();
    }

    private void initView() {
        setupTitleBar();
        loadFragmentByMode();
    }

    /**
     * Title and right-hand buttons depend on mode; the buttons set here are replaced again by
     * onEditClick and onCopyAddClick when the detail screen changes flow.
     */
    private void setupTitleBar(){
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        if(mode == 0){
            titleBar.setTitle("新增商品");
            // Shows the timeout dialog when the account is past its deadline, unless
            // BusiUtil.getProductType() returns 2; the same check repeats on every entry into an
            // add or copy flow.
            if(UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2){
               showTimeoutDialog();
            }
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, this::onSaveClick,"保存");
            setupMoreButton();
        }
        else if(mode == 2){
            titleBar.setTitle("商品详细");
            // The edit button needs both the menu permission and the caller's CanOperate flag,
            // while the copy button below checks permission only.
            if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && canOperate){
                titleBar.setBtnRightFirst(R.drawable.title_edit_btn, this::onEditClick,"编辑商品");
            }
            if(BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")){
                titleBar.setBtnRightSecond(R.drawable.title_copy_btn, this::onCopyAddClick,"复制新增");
            }
        }
        else if(mode == 1){
            titleBar.setTitle("编辑商品");
            // Hides the second right button, so only save and the more menu are offered while
            // editing.
            titleBar.setBtnRightSecond(false);
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, this::onSaveEditClick,"保存");
            setupMoreButton();
        }
    }

    /**
     * If a copy flow left saveType at 2, the id is cleared so the server creates a new record.
     * Resetting saveType to 0 makes onSaveResult close the screen after success.
     */
    private void onSaveClick(View v){
        if(saveType == 2) {
            commodityInfoEntity.setCommodityId("");
        }
        saveType = 0;
        saveMerchandise();
    }

    private void onEditClick(View v){
        // When LoginActivity.IsCanEditData is false, only a toast is shown and the screen stays in
        // detail mode.
        if(!LoginActivity.IsCanEditData){
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return ;
        }
        titleBar.setTitle("编辑商品");
        titleBar.setBtnRightSecond(false);
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, this::onEditSaveClick,"保存");
        setupMoreButton();
        // The stock spread for this product is requested before the edit fragment appears.
        try {
            new SalesProfitBusiness(this).queryProductStockSpreadList(productId,"","");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // showEditFragment sets mode to 1, which checkSnStock and shakeAction read.
        showEditFragment();
    }

    private void onEditSaveClick(View v){
        if(saveType == 2) {
            commodityInfoEntity.setCommodityId("");
        }
        saveType = 0;
        saveMerchandise();
    }

    /**
     * Turns the detail screen into a form for a new product prefilled from the current one;
     * saveType 2 marks the copy until a save resets it.
     */
    private void onCopyAddClick(View v){
        saveType = 2;
        if(BusiUtil.isOnlinePattern()) {
            // The relate and description queries run before the id is cleared, because the relate
            // query uses the current commodity id.
            saleAndstorageBusiness.queryCommodityRelate(commodityInfoEntity.getCommodityId());
            saleAndstorageBusiness.queryCommodityDesc(productId);
        }
        // Clearing the id, both stock arrays and the bill-reference flag makes the save create a
        // new product with no stock history, and keeps checkSnStock off its bill-referenced
        // branch.
        commodityInfoEntity.setCommodityId("");
        commodityInfoEntity.setInitAndStockArray(null);
        commodityInfoEntity.setInitAndStockArrayForDetail(null);
        commodityInfoEntity.setRefByBills(false);
        titleBar.setTitle("复制新增");
        if(UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2){
            showTimeoutDialog();
        }
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, this::onCopySaveClick,"完成");
        setupMoreButton();
        // Hides the second right button so copy cannot be started again from inside the copy form.
        titleBar.setBtnRightSecond(false);
        // The copy fragment is the edit fragment with IsCopyAdd set, so mode becomes 1 while
        // saveType stays 2.
        showCopyFragment();
    }

    /**
     * Besides clearing the id, a copy also drops the bill-reference flag again before saving.
     */
    private void onCopySaveClick(View v){
        if(saveType == 2) {
            commodityInfoEntity.setCommodityId("");
            commodityInfoEntity.setRefByBills(false);
        }
        saveType = 0;
        saveMerchandise();
    }

    private void onSaveEditClick(View v){
        if(saveType == 2) {
            commodityInfoEntity.setCommodityId("");
        }
        saveType = 0;
        saveMerchandise();
    }

    /**
     * Sends the shared entity only when validation passes; the reply arrives in handle as
     * ACT_SaveMerchandise.
     */
    private void saveMerchandise(){
        if(validateForm()){
            storageBusiness.addMerchandise(commodityInfoEntity);
        }
    }

    /**
     * Builds one rule object per field and hands the list to Validator.validatorData. If the
     * validator passes, it then runs the barcode, serial-number and product-state checks in that
     * order, and returns false at the first failure after showing its message.
     */
    private boolean validateForm(){
        try{
            JSONArray array = new JSONArray();
            array.put(new JSONObject()
                .put(Validator.Param_Tip,"商品名称")
                .put(Validator.Param_MustInput,true)
                .put(Validator.Param_Value,commodityInfoEntity.getCommodityName()));
            array.put(new JSONObject()
                .put(Validator.Param_Tip,"商品编号")
                .put(Validator.Param_MustInput,true)
                .put(Validator.Param_Value,commodityInfoEntity.getCommodityNo()));
            // Reads getMainUnit() directly, so the entity must already hold a main unit when save
            // is pressed.
            array.put(new JSONObject()
                .put(Validator.Param_Tip,"单位")
                .put(Validator.Param_MustInput,true)
                .put(Validator.Param_Value, commodityInfoEntity.getMainUnit().getUnitName())
                .put(Validator.Param_FieldType, 2));
            // Price rules apply only to a single-unit product; with multiple units the main-unit
            // prices are not checked here. All seven prices are optional and carry type 4 for the
            // validator.
            if (!commodityInfoEntity.isMultiUnit()) {
                array.put(new JSONObject()
                        .put(Validator.Param_Tip, "零售价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfoEntity.getMainUnit().getLSPrice())
                        .put(Validator.Param_Type, 4));
                array.put(new JSONObject()
                        .put(Validator.Param_Tip, "批发价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfoEntity.getMainUnit().getPFPrice())
                        .put(Validator.Param_Type, 4));
                array.put(new JSONObject()
                        .put(Validator.Param_Tip, "一级批发价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfoEntity.getMainUnit().getPFPrice1())
                        .put(Validator.Param_Type, 4));
                array.put(new JSONObject()
                        .put(Validator.Param_Tip, "二级批发价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfoEntity.getMainUnit().getPFPrice2())
                        .put(Validator.Param_Type, 4));
                array.put(new JSONObject()
                        .put(Validator.Param_Tip, "三级批发价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfoEntity.getMainUnit().getPFPrice3())
                        .put(Validator.Param_Type, 4));
                array.put(new JSONObject()
                    .put(Validator.Param_Tip, "最低销售价")
                    .put(Validator.Param_MustInput, false)
                    .put(Validator.Param_Value, commodityInfoEntity.getMainUnit().getZDPrice())
                    .put(Validator.Param_Type, 4));

                array.put(new JSONObject()
                    .put(Validator.Param_Tip, "参考进货价")
                    .put(Validator.Param_MustInput, false)
                    .put(Validator.Param_Value, commodityInfoEntity.getMainUnit().getCKPrice())
                    .put(Validator.Param_Type, 4));
            }
            JSONObject result = Validator.validatorData(array);
            if(result.getBoolean(Validator.Param_CanExecute)){
                if (!commodityInfoEntity.isMultiUnit()) {
                    // An empty barcode is allowed; a non-empty one must pass
                    // StringUtil.isBarcodeFormat, and the alert lists letters, digits, underscore
                    // and hyphen as valid.
                    if (StringUtil.isStringNotEmpty(commodityInfoEntity.getMainUnit().getBarcode()) && !StringUtil.isBarcodeFormat(
                            commodityInfoEntity.getMainUnit().getBarcode())) {
                        alert("请输入正确的条形码，如：字母,数字,下划线,横线");
                        return false;
                    }
                }
                // Serial checks run only when isOpenSn is on and this product's SnManage is 1.
                if((isOpenSn && commodityInfoEntity.getSnManage() == 1) && !checkSnStock()) {
                    // The message depends on editFragment.isEditInitStock(): false gives the
                    // count-mismatch text, true asks for a serial number for every item.
                    if(!editFragment.isEditInitStock()){
                        AndroidUtil.showToastMessage(this, "库存数量与序列号数量不一致", Toast.LENGTH_LONG);
                    }else{
                        AndroidUtil.showToastMessage(this, "序列号启用后，每个商品都必须录入序列号，请录入相应序列号",
                            Toast.LENGTH_LONG);
                    }
                    return false;
                }
                // A product in state 0 that still sits in an unfinished pending in/out bill is
                // refused; the InWaitIO flag is filled by the isProductInWaitIOBill reply.
                if(commodityInfoEntity.getProductState() == 0 && commodityInfoEntity.isInWaitIO()) {
                    AndroidUtil.showToastMessage(this, "该商品存在未处理完成的待出入库\n单据，无法停用商品", Toast.LENGTH_LONG);
                    return false;
                }
            }else{
                alert(result.getString(Validator.Param_ErrorMsg));
                return false;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Checks that each warehouse's serial-number count matches its stock. A bill-referenced
     * product in edit mode is compared with current stock through checkSnStockForRef. A product
     * whose getProductIsRef() is false is compared with its entered initial stock, and any other
     * product with current stock by index lookup.
     */
    private boolean checkSnStock() throws JSONException {
        if(isEdit() && commodityInfoEntity.isRefByBills()) {
            return checkSnStockForRef();
        } else if(!commodityInfoEntity.getProductIsRef()) {
            // Both arrays must have the same length, and every warehouse needs an initial-stock
            // row whose InitStock equals SNCount. Example: warehouse W with SNCount 3 and
            // InitStock 2 fails, and InitStock is overwritten to 3 before returning false, so a
            // second save of unchanged data passes.
            if(commodityInfoEntity.getWarehouseArray() != null && commodityInfoEntity.getInitAndStockArray() != null) {
                int count = commodityInfoEntity.getWarehouseArray().length();
                if(count != commodityInfoEntity.getInitAndStockArray().length())
                    return false;
                for(int i = 0; i < count; i++) {
                    JSONObject warehouse = commodityInfoEntity.getWarehouseArray().getJSONObject(i);
                    int index = findInitStockIndex(warehouse.getString("WarehouseId"));
                    if(-1 == index) {
                        return false;
                    }
                    JSONObject initStock = commodityInfoEntity.getInitAndStockArray().getJSONObject(index);
                    if(initStock.getInt("InitStock") !=  warehouse.getInt("SNCount")) {
                        initStock.put("InitStock", warehouse.getInt("SNCount"));
                        return false;
                    }
                }
                return true;
            } else {
              // When either array is missing, the check passes only if the entity reports one of
              // them empty.
              return commodityInfoEntity.isWarehouseArrayEmpty() || commodityInfoEntity.isInitAndStockArrayEmpty();
            }
        } else {
            // Having more warehouses than current-stock rows fails at once. Each warehouse must
            // then find its row by WarehouseId, with StockCount equal to SNCount, and missing
            // arrays fail.
            if(commodityInfoEntity.getWarehouseArray() != null && commodityInfoEntity.getCurStockList() != null) {
                int count = commodityInfoEntity.getWarehouseArray().length();
                if(count > commodityInfoEntity.getCurStockList().length())
                    return false;
                for(int i = 0; i < count; i++) {
                    JSONObject warehouse = commodityInfoEntity.getWarehouseArray().getJSONObject(i);
                    int index = findWarehouseIndex(warehouse.getString("WarehouseId"));
                    if(-1 == index) {
                        return false;
                    }
                    JSONObject curStock = commodityInfoEntity.getCurStockList().getJSONObject(index);
                    if(curStock.getInt("StockCount") !=  warehouse.getInt("SNCount")) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Compares each current-stock row with every warehouse of the same WarehouseId; warehouses
     * without a stock row, and stock rows without a warehouse, are not checked. Example: stock W1
     * count 2 against warehouse W1 SNCount 2 passes, while SNCount 1 fails.
     */
    private boolean checkSnStockForRef() throws JSONException {
        if(commodityInfoEntity.getCurStockList() == null || commodityInfoEntity.getWarehouseArray() == null)
            return false;
        int curStockListLen = commodityInfoEntity.getCurStockList().length();
        for(int i = 0; i < curStockListLen; i++) {
            JSONObject stock = commodityInfoEntity.getCurStockList().getJSONObject(i);
            for(int j = 0; j < commodityInfoEntity.getWarehouseArray().length(); j++) {
                JSONObject warehouse = commodityInfoEntity.getWarehouseArray().getJSONObject(j);
                if(warehouse.getString("WarehouseId").equals(stock.getString("WarehouseId"))) {
                    if(warehouse.getInt("SNCount") != stock.getInt("StockCount")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * 绑定保存并新增、保存并复制新增事件到右边第三个按钮
     */
    private void setupMoreButton(){
        // Listeners and labels are matched by position: the first entry, save and add new, runs
        // onAddNewClick, and the second, save and copy new, runs onCopyNewClick.
        List<View.OnClickListener> itemsClick = new LinkedList<>();
        itemsClick.add(this::onAddNewClick);
        itemsClick.add(this::onCopyNewClick);

        List<String> items = new LinkedList<>();
        items.add("保存并新增");
        items.add("保存并复制新增");
        titleBar.setBtnRightThird(R.drawable.title_more_btn,itemsClick,items,"更多");
    }

    /**
     * saveType 1 makes onSaveResult swap in a fresh entity and an empty add form after success.
     * The title changes before validation, so it stays changed even when the save is refused.
     */
    private void onAddNewClick(View v){
        titleBar.popupWindow.dismiss();
        saveType = 1;
        titleBar.setTitle("新增商品");
        if(UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2){
           showTimeoutDialog();
        }
        saveMerchandise();
    }

    /**
     * saveType 2 keeps the entered data after success so it can be saved again as another product;
     * onSaveResult clears the id for that.
     */
    private void onCopyNewClick(View v){
        titleBar.popupWindow.dismiss();
        saveType = 2;
        titleBar.setTitle("复制新增商品");
        if(UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2){
           showTimeoutDialog();
        }
        saveMerchandise();
    }

    /**
     * Linear search by WarehouseId in the initial-stock array, returning -1 when absent; the array
     * must be non-null, which checkSnStock ensures before calling.
     */
    private int findInitStockIndex(String warehouseId) throws JSONException {
        int count = commodityInfoEntity.getInitAndStockArray().length();
        for(int i = 0; i < count; i++) {
            JSONObject o = commodityInfoEntity.getInitAndStockArray().getJSONObject(i);
            if(o.getString("WarehouseId").equals(warehouseId))
                return i;
        }
        return -1;
    }

    /**
     * Returns the index of the current-stock row with this WarehouseId, or -1; getCurStockList()
     * must be non-null, which checkSnStock checks first.
     */
    private int findWarehouseIndex(String warehouseId) throws JSONException {
        int count = commodityInfoEntity.getCurStockList().length();
        for(int i = 0; i < count; i++) {
            JSONObject o = commodityInfoEntity.getCurStockList().getJSONObject(i);
            if(o.getString("WarehouseId").equals(warehouseId))
                return i;
        }
        return -1;
    }

    /**
     * A mode other than 0, 1 or 2 loads no fragment.
     */
    private void loadFragmentByMode(){
        if(mode == 0)
            showAddFragment();
        else if(mode == 1)
            showEditFragment();
        else if(mode == 2)
            showDetailFragment();
    }

    /**
     * Each show method builds a new fragment and sets mode itself, so mode always matches the
     * fragment last switched in by these methods.
     */
    private void showAddFragment(){
        mode = 0;
        editFragment = new OrderCommodityEditFragment();
        switchFragment(editFragment);
    }

    private void showEditFragment(){
        mode = 1;
        editFragment = new OrderCommodityEditFragment();
        switchFragment(editFragment);
    }

    //复制新增商品
    private void showCopyFragment(){
        // IsCopyAdd in the arguments lets the edit fragment tell a copy from a plain edit;
        // arguments must be set before switchFragment adds the fragment.
        mode = 1;
        editFragment = new OrderCommodityEditFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsCopyAdd",true);
        editFragment.setArguments(bundle);
        switchFragment(editFragment);
    }

    private void showDetailFragment(){
        mode = 2;
        detailFragment = new OrderCommodityDetailFragment();
        switchFragment(detailFragment);

    }

    /**
     * Hides the current fragment instead of removing it, then adds the target the first time or
     * shows it if it is already added. The callers here always pass a new instance, so the add
     * branch runs and older fragments stay hidden in the container. The cast requires every target
     * to extend OrderCommodityBaseFragment.
     */
    private void switchFragment(Fragment targetFragment){
        FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        if(currentFragment != null){
            transaction.hide(currentFragment);
        }
        if(!targetFragment.isAdded()){
            transaction.add(R.id.fragment,targetFragment);
        }
        else{
            transaction.show(targetFragment);
        }
        currentFragment = (OrderCommodityBaseFragment)targetFragment;
        // commit is asynchronous, so the new fragment's view is not created by the time this
        // method returns.
        transaction.commit();
    }

    public int getSaveType() {
        return saveType;
    }

    public boolean isDetail(){
        return mode == 2;
    }

    public boolean isAdd(){
        return mode == 0;
    }

    public boolean isEdit(){
        return mode == 1;
    }

    public int getMode() { return mode; }

    /**
     * Returns the live entity, so changes made through it are exactly what saveMerchandise sends.
     */
    public OrderCommodityInfoEntity getCommodityInfoEntity() {
        return commodityInfoEntity;
    }

    /**
     * Requests the next bill number for a new product; the reply goes to
     * editFragment.handleQueryBillNoByType.
     */
    public void queryProductAfterThenQueryDefaultClass(){
        try {
            storageBusiness.queryBillNoByType(CommonBusiness.SetType_AddMerchandise,UserLoginInfo.getInstances().getContactId(),
                UserLoginInfo.getInstances().getSobId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ACT_querySystemAllDefault reply is passed to
     * editFragment.handleOnQueryDefaultClassOnSuccess.
     */
    public void queryDefaultClass(){
        try {
            storageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends all load requests at once. Replies arrive independently in handle, each filling one
     * part of the entity: product data, bill reference, description, current stock, waiting bills
     * and serial list. The bill-reference query needs a non-empty productId, and the description
     * loads only in online mode.
     */
    public void queryCommodityInfo(){
        try {
            storageBusiness.queryMerchandiseById("",productId);
            if(!TextUtils.isEmpty(productId))
                storageBusiness.isRefByBills(productId);
            if(BusiUtil.isOnlinePattern())
                saleAndstorageBusiness.queryCommodityDesc(productId);
            storageBusiness.getProductCountInEveryWarehouseByProductId(productId);
            storageBusiness.isProductInWaitIOBill(productId);
            storageBusiness.querySnList(productId,"","",UserLoginInfo.getInstances().getBranchId(),
                "","0", -2, -10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * isShelf is sent as text; the reply goes to detailFragment.handleShelfProduct, and only
     * showDetailFragment creates that fragment.
     */
    public void shelfCommodity(int isShelf){
        try {
            storageBusiness.productBatchShelf(commodityInfoEntity.getCommodityNo(), commodityInfoEntity.getCommodityName(), commodityInfoEntity.getCommodityId()
                    ,Integer.toString(isShelf));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes every business reply by action name. On success each branch updates the entity or the
     * current fragment. On failure, a save in online mode that returns the network-error message
     * offers a switch to compatible mode, buried-point records are ignored, and any other message
     * is shown as a dialog; JSON errors are only printed.
     */
    @Override
    public void handle(Object obj, MessageType type) {
        try {
            if (obj instanceof BusinessData) {
                BusinessData data = (BusinessData) obj;
                if (data.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if ("ACT_SaleAndStorage_DetailProductSnList".equals(data.getActionName())) {
                        JSONArray snArray = data.getData().getJSONArray(BusinessData.PARAM_DATA);
                        // Opens the serial section in edit mode when serial management is already
                        // on, or when it is off and editFragment.isCanOpenSn accepts the returned
                        // list, in which case it is switched on first. The section is shown and
                        // clicked programmatically, then hidden again for a user without the
                        // initial-stock permission.
                        if(isEdit() && (commodityInfoEntity.getSnManage() == 1 || (commodityInfoEntity.getSnManage() == 0 && editFragment.isCanOpenSn(snArray)))) {
                            if(commodityInfoEntity.getSnManage() == 0)
                                commodityInfoEntity.setSnManage(1);
                            currentFragment.getView().findViewById(R.id.sv_sn).setVisibility(View.VISIBLE);
                            currentFragment.getView().findViewById(R.id.sv_sn).performClick();
                            if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_STOCK)) {
                                currentFragment.getView().findViewById(R.id.sv_sn).setVisibility(View.GONE);
                            }
                        }

                    } else if (SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(data.getActionName())) {
                        editFragment.handleQueryBillNoByType(data.getData().getJSONObject(BusinessData.PARAM_DATA));
                    } else if ("ACT_ifProductAsProductPackageMember".equals(data.getActionName())) {
                        // IsRelated 1 means a product package uses this product, so the serial
                        // switch is turned back off. Otherwise detailProductSn is requested, and
                        // its reply reaches the serial-list branch above.
                        if (data.getData().getJSONObject("Data").getInt("IsRelated") == 1) {
                            AndroidUtil.showToastMessage(this, "当前商品被商品套餐引用，不允许开启序列号", Toast.LENGTH_LONG);
                            ((SwitchView)currentFragment.getView().findViewById(R.id.swv_sn)).setSwitchState(false);
                        } else {
                            //商品序列号详情
                            String branchId = UserLoginInfo.getInstances().getBranchId();
                            storageBusiness.detailProductSn(productId, branchId);
                        }
                    } else if("ACT_Product_QueryPropertyNameList ".equals(data.getActionName())) {
                    } else if("ACT_RemoveMerchandise".equals(data.getActionName())) {
                    } else if("ACT_QueryMerchandiseById".equals(data.getActionName())) {
                        applyProductData(data.getData().getJSONObject("Data"));
                    } else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())) {
                    } else if("ACT_querySystemAllDefault".equals(data.getActionName())) {
                        editFragment.handleOnQueryDefaultClassOnSuccess(data.getData().getJSONObject("Data"));
                    } else if("ACT_Product_QuerySnList".equals(data.getActionName())) {
                        // Any returned serial rows mark the entity as having serial numbers and
                        // label the selector as filled; an empty list labels it as none.
                        if(data.getData().getJSONArray("Data").length() > 0) {
                            ((SelectView)currentFragment.getView().findViewById(R.id.sv_sn)).setText("已填写");
                            commodityInfoEntity.setHasSn(true);
                        } else {
                            ((SelectView)currentFragment.getView().findViewById(R.id.sv_sn)).setText("无");
                            commodityInfoEntity.setHasSn(false);
                        }
                    } else if("ACT_getProductCountInEveryWarehouseByProductId".equals(data.getActionName())) {
                        onWarehouseCountReturned();
                    } else if("ACT_SaveMerchandise".equals(data.getActionName())) {
                        onSaveResult(data.getData().getString(BusinessData.RP_Message));
                    } else if("ACT_Config_Sn".equals(data.getActionName())) {
                        // 启用序列号设置
                    } else if("ACT_UploadProductPhotoLogo".equals(data.getActionName())) {
                    } else if("ACT_isRefByBills".equals(data.getActionName())) {
                        // Read later by checkSnStock to choose the bill-referenced branch while
                        // editing.
                        commodityInfoEntity.setRefByBills(data.getData().getBoolean(BusinessData.PARAM_DATA));
                    } else if("ACT_isProductInWaitIOBill".equals(data.getActionName())) {
                        commodityInfoEntity.setInWaitIO(data.getData().getBoolean(BusinessData.PARAM_DATA));
                    } else if(SalesProfitBusiness.ACT_QueryMerchandiseStockDetail.equals(data.getActionName())) {
                        // Stopped rows are removed right after storing, so the serial checks only
                        // see the remaining stock rows.
                        commodityInfoEntity.setCurStockList(data.getData().getJSONArray(BusinessData.PARAM_DATA));
                        filterStopStock();
                    } else if("ACT_PRODUCT_BATCH_SHELF".equals(data.getActionName())){
                        detailFragment.handleShelfProduct(data.getData());
                    }else if("ACT_QUERY_COMMODITY_RELATE".equals(data.getActionName())){
                        // Keeps a related product only when IsShelf is not '0', IsDel is not '1'
                        // and ProductState is not '0'. Example: a row with IsShelf '1', IsDel '0'
                        // and ProductState '1' is kept, while the same row with IsDel '1' is
                        // dropped.
                        ArrayList<RelativeProductEntity> relativeProductEntities = new ArrayList<>();
                        for(int i = 0; i < data.getData().getJSONObject("Data").getJSONArray("RelateProductList").length(); i++){
                            JSONObject jsonObject = data.getData().getJSONObject("Data").getJSONArray("RelateProductList").getJSONObject(i);
                            if(!jsonObject.getString("IsShelf").equals("0") &&
                                !jsonObject.getString("IsDel").equals("1") &&
                                !jsonObject.getString("ProductState").equals("0")){
                                RelativeProductEntity relativeProductEntity = new RelativeProductEntity();
                                relativeProductEntity.setData(jsonObject);
                                relativeProductEntities.add(relativeProductEntity);
                            }
                        }
                        commodityInfoEntity.setRelativeProductEntities(relativeProductEntities);
                        // The edit fragment is refreshed only if it is on screen; otherwise the
                        // list just waits in the entity.
                        if(currentFragment == editFragment)
                            editFragment.notifyRelativeDataChanged();
                    }else if(SaleAndStorageBusiness.ACT_QueryProductByBarcode.equals(data.getActionName())){
                        JSONObject jsonObject = data.getData().getJSONObject("Data");
                        // A barcode match prefills the form. It replaces the main unit with a new
                        // one holding only the unit name and barcode, replaces the specification
                        // and appends the image to the existing image list; the retail price is
                        // set on the unit after the UI refresh call.
                        if(jsonObject.getBoolean("IsExist")){
                            String productName = jsonObject.getString("ProductName");
                            String unitName = jsonObject.getString("UnitName");
                            jsonObject.getString("BarCodeId");
                            String productForm = jsonObject.getString("ProductForm");
                            String salePrice = jsonObject.getString("SalePrice");
                            String productImg = jsonObject.getString("ProductImg");
                            String barCode = jsonObject.getString("BarCode");
                            commodityInfoEntity.setCommodityName(productName);
                            UnitEntity unitEntity = new UnitEntity();
                            unitEntity.setUnitName(unitName);
                            commodityInfoEntity.setMainUnit(unitEntity);
                            OrderProductSpecificationEntity orderProductSpecificationEntity = new OrderProductSpecificationEntity();
                            orderProductSpecificationEntity.setProductSpecification(productForm);
                            commodityInfoEntity.setSpecificationInfo(orderProductSpecificationEntity);
                            OrderProductImageEntity orderProductImageEntity = new OrderProductImageEntity();
                            orderProductImageEntity.setImageUrl(productImg);
                            commodityInfoEntity.getImages().add(orderProductImageEntity);
                            commodityInfoEntity.getMainUnit().setBarcode(barCode);
                            editFragment.notifyUIDateChanged();
                            commodityInfoEntity.getMainUnit().setLSPrice(salePrice);
                        }
                    }else if("ACT_QUERY_COMMODITY_DESCRIPTION".equals(data.getActionName())){
                        // The description is stored in every mode but pushed to the screen only
                        // when the edit fragment is current.
                        String productDesc = BusiUtil.getValue(data.getData().getJSONObject("Data"),"ProductDesc");
                        commodityInfoEntity.setDesc(productDesc);
                        if(currentFragment == editFragment)
                            editFragment.notifyDescriptionDataChanged();
                    }
                } else {
                    // 定义返回消息处理
                    if(BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true)
                            && !login_flag && "ACT_SaveMerchandise".equals(data.getActionName())
                            && "网络连接失败，请检查网络设置!".equals(data.getData().getString(BusinessData.RP_Message))) {
                        confirm("当前为在线模式", "网络连接失败,请检查后重试!\n若您的网络存在问题,建议切换至兼容模式后保存至本地。", "切换至兼容模式", "关闭", this::onSwitchCompatibleMode, null);
                    } else if(CommonBusiness.ACT_SaveBuriedPointRecord.equals(data.getActionName())) {
                        // 埋点记录
                    } else
                        sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onSwitchCompatibleMode(DialogInterface dialog, int which) {
        // Stores compatible mode for this user under the same key that handle reads, then
        // refreshes the title bar's top view.
        AndroidUtil.showToastMessage(baseContext, "已切换至兼容模式", Toast.LENGTH_LONG);
        BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, false);
        TitleBarView topView = (TitleBarView) findViewById(R.id.titleBar);
        topView.setTopView();
    }

    /**
     * Rebuilds the current-stock list without rows whose IsStop is 1, and a missing IsStop counts
     * as 0. Example: rows A with IsStop 0, B with IsStop 1 and C without the field leave A and C.
     * A null list stays null.
     */
    private void filterStopStock() throws JSONException {
        JSONArray stockList = new JSONArray();
        if(commodityInfoEntity.getCurStockList() != null) {
            int count = commodityInfoEntity.getCurStockList().length();
            for (int i = 0; i < count; ++i) {
                JSONObject o = commodityInfoEntity.getCurStockList().getJSONObject(i);
                if(BusiUtil.getValue(o, "IsStop", 0) != 1) {
                    stockList.put(o);
                }
            }
            commodityInfoEntity.setCurStockList(stockList);
        }
    }
    //保存后的处理
    private void onSaveResult(String saveMessage) {
        // The server's message is shown as a toast in every case before saveType is checked.
        AndroidUtil.showToastMessage(this, saveMessage, Toast.LENGTH_LONG);
        if (saveType == 0) {
            // saveType 0 closes the screen and sets BaseListActivity.isRunReloadOnce and
            // reloadAtCurPage for the list that opened it.
            this.finish();
            BaseListActivity.isRunReloadOnce = true;
            BaseListActivity.reloadAtCurPage = true;
        } else if (saveType == 1) {
            commodityInfoEntity = new OrderCommodityInfoEntity();
            showAddFragment();
        } else if (saveType == 2) {
            // saveType 2 keeps the form data for another copy. A new bill number is requested,
            // related products and description reload from the saved id, and the id is then
            // cleared so the next save creates a new record. In edit mode the initial stock is
            // also cleared and the fragment refreshed.
            queryProductAfterThenQueryDefaultClass();
            if (StringUtil.isStringNotEmpty(commodityInfoEntity.getCommodityId())) {
                saleAndstorageBusiness.queryCommodityRelate(commodityInfoEntity.getCommodityId());
                saleAndstorageBusiness.queryCommodityDesc(commodityInfoEntity.getCommodityId());
                commodityInfoEntity.setCommodityId("");
            }
            if(mode == 1) {
                commodityInfoEntity.setInitAndStockArray(null);
                commodityInfoEntity.setInitAndStockArrayForDetail(null);
                editFragment.notifyInitStockDataChanged();
            }
        }
    }

    private void onWarehouseCountReturned() {
    }

    //查询商品明细后对界面赋值
    private void applyProductData(JSONObject data) {
        // setData fills the shared entity before either fragment is told, so both read the loaded
        // values.
        commodityInfoEntity.setData(data);

        if(mode == 2){
            detailFragment.setProductInfo(commodityInfoEntity);
            detailFragment.setData();
       } else if(mode == 1) {
            editFragment.setProductInfo(commodityInfoEntity);
            editFragment.notifyUIDateChanged();
            // In edit mode the more menu is bound again after the data loads, and the stock spread
            // list is requested as onEditClick does.
            setupMoreButton();
           try {
               new SalesProfitBusiness(this).queryProductStockSpreadList(productId,"","");
           } catch (JSONException e) {
               e.printStackTrace();
           }
       }
    }

    /**
     * 上传商品图片到OSS
     * @param imgPath 图片本地路径
     */
    public String uploadImage(String imgPath) {
        LogUtil.e(TAG, "图片本地路径：" + imgPath);
        String ossImageServerUrl = getResources().getString(R.string.oss_image_server_url);
        // #year, #month and #day in the configured URL become today's date parts. A random UUID
        // plus the local file's extension, taken from its last '.', is then appended: a .jpg file
        // yields a path ending in '/<uuid>.jpg'. imgPath must therefore contain a '.'.
        ossImageServerUrl = ossImageServerUrl.replace("#year", DateUtil.getYearFromLongDate(System.currentTimeMillis()))
                .replace("#month", DateUtil.getMonthFromLongDate(System.currentTimeMillis()))
                .replace("#day", DateUtil.getDayFromLongDate(System.currentTimeMillis())) ;
        UUID uuId = UUID.randomUUID();
        ossImageServerUrl += "/" + uuId.toString() + imgPath.substring(imgPath.lastIndexOf("."));
        LogUtil.e(TAG, "图片网络路径：" + ossImageServerUrl);
        OSSUtil util = new OSSUtil();
        String url = baseContext.getResources().getString(R.string.http_oss_server) + "/OSS/oss_server";
        OssService ossService = util.initOSS(url,baseContext,APPConstants.endpoint,APPConstants.bucket);
        // The object name is the URL from 'image/' onward, so the configured URL must contain
        // 'image/'.
        String objectName = ossImageServerUrl.substring(ossImageServerUrl.indexOf("image/"));
        LogUtil.e(TAG, "Object Name is = " + objectName);
        // The upload is asynchronous and the URL is returned at once, before the file is stored
        // remotely.
        ossService.asyncPutImage(objectName,imgPath,new Handler());
        return ossImageServerUrl;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onResume, so the listener only receives shake events
        // between onResume and onStop; both steps are skipped when sensorManager is null.
        if(sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(sensorManager != null)
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The body is empty and super is not called, so nothing is written to outState here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Picks the help module from mode and saveType. A copy flow runs in mode 1 with saveType 2, so
     * it gets the copy module rather than the edit module, and any other mode opens the help page
     * without a ModuleId.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if(mode == 0)
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Add);
        else if(1 == mode && saveType != 2)
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Edit);
        else if(2 == mode)
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Detail);
        else if(mode == 1 && saveType == 2)
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Copy);
        startActivity(intent);
    }
}
