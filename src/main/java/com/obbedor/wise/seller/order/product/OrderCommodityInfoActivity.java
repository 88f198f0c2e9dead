/*
 * Runs one screen that adds, edits or shows a single product record, chosen by the Mode extra, and
 * keeps that record in one shared OrderCommodityInfoEntity. The mode picks the title-bar buttons
 * and the fragment to show, and the fragments read the shared entity through
 * getCommodityInfoEntity. Requests go out through SaleAndStorageBusiness and SalesProfitBusiness.
 * Their replies come back through handle, which picks a branch by action name, merges the data
 * into the entity and tells the current fragment to refresh. After a successful save, saveType
 * decides whether the screen closes, starts a blank record or keeps the values for a copy. A shake
 * reported through the handler opens a help page that fits the current mode.
 */
package com.obbedor.wise.seller.order.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.obbedor.app.core.views.SwitchView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.entity.OrderCommodityInfoEntity;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import com.obbedor.wise.seller.order.product.entity.RelativeProductEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.order.product.fragment.OrderCommodityBaseFragment;
import com.obbedor.wise.seller.order.product.fragment.OrderCommodityDetailFragment;
import com.obbedor.wise.seller.order.product.fragment.OrderCommodityEditFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCommodityInfoActivity extends BaseActivity {

    /**
     * Read by onSaveSuccess once a save succeeds. Value 2 also makes every finish button clear the
     * commodity id before saving, so a copied record is stored as a new row. The finish buttons
     * reset it to 0, the more-menu entries set it to 1 or 2, and the copy button sets it to 2.
     */
    private int saveType = 0;//保存类型 0：保存   1：保存并新增   2：保存并复制新增

    /**
     * Starts as the launch mode but is overwritten by each show*Fragment method, so it follows the
     * fragment on screen. A detail screen whose edit button was tapped reports 1 from then on, and
     * the copy-add screen also reports 1.
     */
    private int mode;//模式 0：新增   1：编辑   2：详细
    private String productId;

    private TitleBarView titleBar;

    private OrderCommodityEditFragment editFragment;
    private OrderCommodityDetailFragment detailFragment;
    private OrderCommodityBaseFragment currentFragment;

    /**
     * Receives messages from the sensor listener created in onCreate. A message whose what is 10
     * opens the help page, unless BaseActivity.IsOpenHelpPage says one is already open, so
     * repeated shakes do not stack help screens. Other values are ignored.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    if (!BaseActivity.IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
            }
        }
    };

    /**
     * The one record shared with the fragments and filled by the reply branches in handle. Only a
     * "save and add" result (saveType 1) replaces it with a fresh instance. The copy paths keep
     * its values and clear only the id.
     */
    private OrderCommodityInfoEntity commodityInfo = new OrderCommodityInfoEntity();

    /**
     * Menu key passed to BusiUtil.getPermByMenuId for the edit and initial-stock permission
     * checks.
     */
    private String menuId = "140101";

    /**
     * Defaults to true, so only a caller that passes CanOperate as false hides the edit button on
     * the detail screen.
     */
    private boolean canOperate = true;

    private SaleAndStorageBusiness business = new SaleAndStorageBusiness(this);

    /**
     * The three starters differ only in the Mode value (0 add, 1 edit, 2 detail). The add starter
     * sends no ProductId, so productId stays null in add mode.
     */
    public static void startActivityForAdd(Activity activity) {
        Intent intent = new Intent(activity, OrderCommodityInfoActivity.class);
        intent.putExtra("Mode", 0);
        activity.startActivity(intent);
    }

    public static void startActivityForDetail(Activity activity, String productId) {
        Intent intent = new Intent(activity, OrderCommodityInfoActivity.class);
        intent.putExtra("Mode", 2);
        intent.putExtra("ProductId", productId);
        activity.startActivity(intent);
    }

    public static void startActivityForEdit(Activity activity, String productId) {
        Intent intent = new Intent(activity, OrderCommodityInfoActivity.class);
        intent.putExtra("Mode", 1);
        intent.putExtra("ProductId", productId);
        activity.startActivity(intent);
    }

    /**
     * Writes nothing to outState and does not call super, so the framework saves no view or
     * fragment state. A recreated instance rebuilds everything from the intent in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_commodity_info);
        // The listener is given this activity's handler, so shake events come back as messages to
        // it. It is registered and removed in onResume and onStop.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        initParams();
        initViews();
    }

    private void initParams(){
        // A missing Mode extra falls back to 0, which opens the add screen.
        mode = getIntent().getIntExtra("Mode", 0);
        productId = getIntent().getStringExtra("ProductId");

        if(getIntent().hasExtra("CanOperate")) {
            canOperate = getIntent().getBooleanExtra("CanOperate", true);
        }
        // Only edit mode loads data here. The request is sent before initViews, and the reply
        // later reaches onProductInfoLoaded, which uses the editFragment that initFragment
        // creates.
        if (mode == 1) {
            queryCommodityInfo();
        }
    }
    /**
     * 初始化界面
     * */
    private void initViews(){
        initTitleBar();
        initFragment();
    }

    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // Add mode shows a save button plus the more menu with the two save-and-continue actions.
        if (mode == 0) {
            titleBar.setTitle("新增商品");

            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a "save and copy", onSaveSuccess keeps the form values. Clearing the
                    // id again here makes sure the next plain save still inserts a new record.
                    // Resetting saveType to 0 then makes a successful save close the screen.
                    if (saveType == 2) {
                        commodityInfo.setCommodityId("");//如果是复制新增，还是新增一笔数据
                    }
                    saveType = 0;
                    saveCommodity();
                }
            }, "保存");

            initMoreMenu();
        } else  if(mode == 2){
            titleBar.setTitle("商品详细");

            // The edit button needs both the add/edit permission for menuId and canOperate.
            if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && canOperate){
                titleBar.setBtnRightFirst(R.drawable.title_edit_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When LoginActivity.IsCanEditData is false, a toast is shown and the
                        // screen stays in detail mode with no changes.
                        if (!LoginActivity.IsCanEditData) {
                            AndroidUtil.showToastMessage(OrderCommodityInfoActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
                            return;
                        }

                        // Turns the detail screen into an edit screen in place: new title, copy
                        // button hidden, edit button replaced by save, more menu added. Stock
                        // spread data is then requested, and showEditFragment switches the
                        // fragment and sets mode to 1.
                        titleBar.setTitle("编辑商品");
                        titleBar.setBtnRightSecond(false);

                        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (saveType == 2) {
                                    commodityInfo.setCommodityId("");//如果是复制新增，还是新增一笔数据
                                }
                                saveType = 0;
                                saveCommodity();
                            }
                        }, "保存");

                        initMoreMenu();

                        try {
                            new SalesProfitBusiness(OrderCommodityInfoActivity.this).queryProductStockSpreadList(productId, "", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        showEditFragment();
                    }
                }, "编辑商品");
            }

            // The copy button checks only the add/edit permission. Unlike the edit button, it
            // ignores canOperate.
            if(BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")){

                titleBar.setBtnRightSecond(R.drawable.title_copy_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is still the source product's id at this point. So the
                        // related-product and description queries must run before the id is
                        // cleared below, or they would be sent with an empty id. Their replies
                        // fill the entity and refresh the edit fragment once it is current.
                        saveType = 2;
                        if (BusiUtil.isOnlinePattern()){
                            saleAndstorageBusiness.queryCommodityRelate(commodityInfo.getCommodityId());
                            saleAndstorageBusiness.queryCommodityDesc(productId);
                        }
                        commodityInfo.setCommodityId("");//复制新增，还是新增一笔数据
                        // The copy starts with the bills-reference flag off and no id, so it is
                        // treated as an unsaved new product.
                        commodityInfo.setRefByBills(false);
                        titleBar.setTitle("复制新增");

                        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (saveType == 2) {
                                    commodityInfo.setCommodityId("");//如果是复制新增，还是新增一笔数据
                                    commodityInfo.setRefByBills(false);
                                }
                                saveType = 0;
                                saveCommodity();
                            }
                        }, "完成");
                        initMoreMenu();
                        // The copy button is hidden so copy-add cannot be started again from the
                        // copy form. The fragment opened next gets the IsCopyAdd argument.
                        titleBar.setBtnRightSecond(false);
                        showCopyAddFragment();
                    }
                }, "复制新增");
            }

        } else if(mode == 1){
            // Edit mode gets a save button and the more menu, and the copy button is hidden.
            titleBar.setTitle("编辑商品");
            titleBar.setBtnRightSecond(false);
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saveType == 2) {
                        commodityInfo.setCommodityId("");//如果是复制新增，还是新增一笔数据
                    }
                    saveType = 0;
                    saveCommodity();
                }
            }, "保存");

            initMoreMenu();
        }
    }

    /**
     * The request is sent only when validation passes. The result arrives later through handle,
     * and a success ends in onSaveSuccess.
     */
    private void saveCommodity() {
        if (validateForm()) {
            business.addMerchandise(commodityInfo);
        }
    }

    /**
     * Builds a JSON array of rule objects and lets Validator.validatorData check them in one pass.
     * Name, number and main unit name are required. The price fields are added as optional type-4
     * checks only for single-unit products. After that come a barcode format check and a check
     * that blocks deactivation, each of which returns false on its own.
     */
    private boolean validateForm() {
        try {
            JSONArray ja = new JSONArray();
            JSONObject jo;
            jo = new JSONObject()
                    .put(Validator.Param_Tip, "商品名称")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, commodityInfo.getCommodityName());
            ja.put(jo);

            jo = new JSONObject()
                    .put(Validator.Param_Tip, "商品编号")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, commodityInfo.getCommodityNo());
            ja.put(jo);

            // getMainUnit must not be null here. A NullPointerException would not be caught by the
            // JSONException handler below.
            jo = new JSONObject()
                    .put(Validator.Param_Tip, "单位")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, commodityInfo.getMainUnit().getUnitName())
                    .put(Validator.Param_FieldType, 2);
            ja.put(jo);

            // Multi-unit products skip the main-unit price rules entirely, so their prices are not
            // checked here.
            if(!commodityInfo.isMultiUnit()){
                jo = new JSONObject()
                        .put(Validator.Param_Tip, "零售价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfo.getMainUnit().getLSPrice())
                        .put(Validator.Param_Type, 4);
                ja.put(jo);

                jo = new JSONObject()
                        .put(Validator.Param_Tip, "批发价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfo.getMainUnit().getPFPrice())
                        .put(Validator.Param_Type, 4);
                ja.put(jo);

                jo = new JSONObject()
                        .put(Validator.Param_Tip, "一级批发价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfo.getMainUnit().getPFPrice1())
                        .put(Validator.Param_Type, 4);
                ja.put(jo);

                jo = new JSONObject()
                        .put(Validator.Param_Tip, "二级批发价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfo.getMainUnit().getPFPrice2())
                        .put(Validator.Param_Type, 4);
                ja.put(jo);

                jo = new JSONObject()
                        .put(Validator.Param_Tip, "三级批发价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfo.getMainUnit().getPFPrice3())
                        .put(Validator.Param_Type, 4);
                ja.put(jo);

                jo = new JSONObject()
                        .put(Validator.Param_Tip, "最低销售价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfo.getMainUnit().getZDPrice())
                        .put(Validator.Param_Type, 4);
                ja.put(jo);

                jo = new JSONObject()
                        .put(Validator.Param_Tip, "参考进货价")
                        .put(Validator.Param_MustInput, false)
                        .put(Validator.Param_Value, commodityInfo.getMainUnit().getCKPrice())
                        .put(Validator.Param_Type, 4);
                ja.put(jo);
            }

            // The result object carries CanExecute and ErrorMsg. On failure the message is shown
            // in an alert, and the save is stopped.
            JSONObject jobj = Validator.validatorData(ja);
            if (!jobj.getBoolean(Validator.Param_CanExecute)) {
                alert(jobj.getString(Validator.Param_ErrorMsg));
                return false;
            }

            // An empty barcode is allowed. Only a non-empty barcode on a single-unit product must
            // pass StringUtil.isBarcodeFormat.
            if(!commodityInfo.isMultiUnit()
                    && StringUtil.isStringNotEmpty(commodityInfo.getMainUnit().getBarcode())
                    && !StringUtil.isBarcodeFormat(commodityInfo.getMainUnit().getBarcode())){
                alert("请输入正确的条形码，如：字母,数字,下划线,横线");
                return false;
            }

            // A product state of 0 cannot be saved while the inWaitIO flag is set. That flag is
            // filled from the isProductInWaitIOBill reply that queryCommodityInfo requests.
            if(commodityInfo.getProductState() == 0 && commodityInfo.isInWaitIO()){
                AndroidUtil.showToastMessage(this, "该商品存在未处理完成的待出入库\n单据，无法停用商品", Toast.LENGTH_LONG);
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Rebuilds the more menu each time a mode switch calls it. The two listener and name lists are
     * matched by index, so their order must stay in step: first "save and add" (saveType 1), then
     * "save and copy" (saveType 2). Each action closes the popup, changes the title and saves. The
     * title changes even when validation then fails.
     */
    private void initMoreMenu() {
        List<View.OnClickListener> menuActionList = new LinkedList<View.OnClickListener>();

        menuActionList.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleBar.popupWindow.dismiss();
                saveType = 1;
                titleBar.setTitle("新增商品");
                saveCommodity();
            }
        });

        menuActionList.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleBar.popupWindow.dismiss();
                saveType = 2;
                titleBar.setTitle("复制新增商品");
                saveCommodity();
            }
        });

        List<String> menuNameList = new LinkedList<String>();
        menuNameList.add("保存并新增");
        menuNameList.add("保存并复制新增");
        titleBar.setBtnRightThird(R.drawable.title_more_btn, menuActionList, menuNameList, "更多");
    }

    /**
     * Picks the first fragment from the launch mode. Any other mode value shows no fragment.
     */
    private void initFragment(){
        if(mode == 0){
            showAddFragment();
        } else if(mode == 1){
            showEditFragment();
        } else if(mode == 2){
            showDetailFragment();
        }
    }

    /**
     * Each show method makes a new fragment and sets mode to match it. editFragment always points
     * at the most recently created edit fragment.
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

    /**
     * Copy-add reuses the edit fragment with IsCopyAdd set. Mode becomes 1, so isEdit returns true
     * while copying.
     */
    private void showCopyAddFragment(){
        mode = 1;
        editFragment = new OrderCommodityEditFragment();
        Bundle params = new Bundle();
        params.putBoolean("IsCopyAdd", true);
        editFragment.setArguments(params);
        switchFragment(editFragment);
    }

    private void showDetailFragment(){
        mode = 2;
        detailFragment = new OrderCommodityDetailFragment();
        switchFragment(detailFragment);
    }

    /**
     * Hides the previous fragment instead of removing it, so earlier fragments stay in the
     * manager. Because the show methods always pass a new instance, the add branch is the one that
     * runs. The cast needs an OrderCommodityBaseFragment subclass, and commit applies the change
     * asynchronously.
     */
    private void switchFragment(Fragment fragment){
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        if (currentFragment != null){
            transaction.hide(currentFragment);
        }
        if(!fragment.isAdded()){
            transaction.add(R.id.fragment, fragment);
        } else {
            transaction.show(fragment);
        }
        currentFragment = (OrderCommodityBaseFragment) fragment;
        transaction.commit();
    }

    public int getSaveType() {
        return saveType;
    }

    /**
     * These flags read the current mode, not the launch mode. The copy-add form therefore reports
     * edit.
     */
    public boolean isDetail(){
        return mode == 2;
    }
    public boolean isAdd(){
        return mode == 0;
    }
    public boolean isEdit(){
        return mode == 1;
    }

    public int getMode(){
        return mode;
    }

    public OrderCommodityInfoEntity getCommodityInfoEntity(){
        return commodityInfo;
    }

    /**
     * Asks for the next bill number for a new product. The ACT_QueryBillNoByType reply is passed
     * to editFragment.handleQueryBillNoByType.
     */
    public void queryProductAfterThenQueryDefaultClass(){
        try {
            business.queryBillNoByType(CommonBusiness.SetType_AddMerchandise, UserLoginInfo.getInstances().getContactId(), UserLoginInfo.getInstances().getSobId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ACT_querySystemAllDefault reply for the user's branch is passed to
     * editFragment.handleOnQueryDefaultClassOnSuccess.
     */
    public void queryDefaultClass() {
        try {
            business.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends several independent requests for one product. Each reply fills its own part of
     * commodityInfo in a separate branch of handle. The bills-reference check is skipped for an
     * empty id, and the description is fetched only in online pattern.
     */
    public void queryCommodityInfo(){
        try {
            business.queryMerchandiseById("", productId);

            if(!TextUtils.isEmpty(productId)) {
                business.isRefByBills(productId);
            }

            if (BusiUtil.isOnlinePattern()){
                saleAndstorageBusiness.queryCommodityDesc(productId);
            }

            business.getProductCountInEveryWarehouseByProductId(productId);

            business.isProductInWaitIOBill(productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is sent as its decimal string, and the ACT_PRODUCT_BATCH_SHELF reply is passed to
     * detailFragment.
     */
    public void shelfCommodity(int isShelf){
        try {
            business.productBatchShelf(commodityInfo.getCommodityNo(),commodityInfo.getCommodityName(),commodityInfo.getCommodityId(),Integer.toString(isShelf));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Results that are not BusinessData are ignored. A successful reply is routed by action name.
     * A failed reply falls through to the error branch at the end. A JSONException while reading
     * any reply stops that reply's handling and is only printed.
     */
    @Override
    public void handle(Object result, MessageType messageType) {
        try {
            if (result instanceof BusinessData) {
                BusinessData rData = (BusinessData) result;
                if (rData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_SaleAndStorage_DetailProductSnList"
                            .equals(rData.getActionName())) {
                        JSONArray joa = rData.getData().getJSONArray(BusinessData.PARAM_DATA);
                        // Serial-number data is used only in edit mode. The switch is turned on
                        // when the product already has serial management (1), or when it has none
                        // (0) and the fragment's isCanOpenSn accepts the returned list.
                        if (isEdit()) {
                            boolean flag = false;
                            if (commodityInfo.getSnManage() == 1) {
                                flag = true;
                            } else if (commodityInfo.getSnManage() == 0) {
                                flag = editFragment.isCanOpenSn(joa);
                            }
                            if (flag) {
                                if (commodityInfo.getSnManage() == 0) {
                                    commodityInfo.setSnManage(1);
                                }
                                currentFragment.getView().findViewById(R.id.sv_sn).setVisibility(View.VISIBLE);
                                currentFragment.getView().findViewById(R.id.sn_msg).setVisibility(View.VISIBLE);
                                // The click on sv_sn happens while it is visible. Without the
                                // initial-stock permission, both views are hidden again right
                                // after the click.
                                currentFragment.getView().findViewById(R.id.sv_sn).performClick();
                                if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_STOCK)) {
                                    currentFragment.getView().findViewById(R.id.sv_sn).setVisibility(View.GONE);
                                    currentFragment.getView().findViewById(R.id.sn_msg).setVisibility(View.GONE);
                                }
                            }
                        }
                    } else if (SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(rData.getActionName())) {
                        JSONObject jsonObj = rData.getData()
                                .getJSONObject(BusinessData.PARAM_DATA);
                        editFragment.handleQueryBillNoByType(jsonObj);
                    } else if ("ACT_ifProductAsProductPackageMember".equals(rData.getActionName())) {

                        // This reply and the serial-number list above form a chain. If IsRelated
                        // is 1, a toast is shown and the switch is turned back off. Any other
                        // value requests the serial list, whose reply goes to the first branch.
                        int IsRelated = rData.getData().getJSONObject("Data").getInt("IsRelated");
                        if (IsRelated == 1) {
                            AndroidUtil.showToastMessage(this, "当前商品被商品套餐引用，不允许开启序列号", Toast.LENGTH_LONG);
                            SwitchView sw = (SwitchView)currentFragment.getView().findViewById(R.id.swv_sn);
                            sw.setSwitchState(false);
                        } else {
                            String branchId = UserLoginInfo.getInstances().getBranchId();
                            business.detailProductSn(productId, branchId);
                        }
                    } else if ("ACT_Product_QueryPropertyNameList "
                            .equals(rData.getActionName())) {

                    } else if ("ACT_RemoveMerchandise".equals(rData.getActionName())) {//删除成功

                    } else if ("ACT_QueryMerchandiseById".equals(rData
                            .getActionName())) {//详情

                        // Loads the full record into the entity and refreshes whichever fragment
                        // matches the mode.
                        onProductInfoLoaded(rData.getData().getJSONObject("Data"));

                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(rData
                            .getActionName())) {

                    } else if ("ACT_querySystemAllDefault".equals(rData.getActionName())) {
                        editFragment.handleOnQueryDefaultClassOnSuccess(rData.getData().getJSONObject("Data"));
                    } else if ("ACT_Product_QuerySnList".equals(rData
                            .getActionName())) {//查询序列号列表


                    }else if ("ACT_getProductCountInEveryWarehouseByProductId".equals(rData
                            .getActionName())) {
                        onProductCountLoaded();

                    } else if ("ACT_SaveMerchandise".equals(rData.getActionName())) {
                        onSaveSuccess(rData.getData().getString(BusinessData.RP_Message));
                    } else if ("ACT_Config_Sn".equals(rData.getActionName())) {

                    } else if ("ACT_UploadProductPhotoLogo".equals(rData
                            .getActionName())) {// 单张图片上传

                    } else if ("ACT_isRefByBills"
                            .equals(rData.getActionName())) {
                        // Stored on the entity. The copy paths reset this flag to false.
                        commodityInfo.setRefByBills(rData.getData().getBoolean(BusinessData.PARAM_DATA));
                    } else if ("ACT_isProductInWaitIOBill"
                            .equals(rData.getActionName())) {
                        // Read by validateForm to block deactivating a product that still has
                        // pending stock in/out bills.
                        commodityInfo.setInWaitIO(rData.getData().getBoolean(BusinessData.PARAM_DATA));
                    } else if (SalesProfitBusiness.ACT_QueryMerchandiseStockDetail
                            .equals(rData.getActionName())) {


                    }  else if ("ACT_PRODUCT_BATCH_SHELF"
                            .equals(rData.getActionName())) {
                        // Shelf results assume the detail fragment has been created, since
                        // detailFragment is the object called here.
                        detailFragment.handleShelfProduct(rData.getData());
                    } else if ("ACT_QUERY_COMMODITY_RELATE"
                            .equals(rData.getActionName())) {

                        // Keeps only related products that are on shelf, not deleted and active.
                        // An item with IsShelf "1", IsDel "0" and ProductState "1" is kept, while
                        // IsShelf "0" drops it. A missing key throws a JSONException, which ends
                        // handling of the whole reply.
                        ArrayList<RelativeProductEntity> rpes = new ArrayList<RelativeProductEntity>();
                        for (int i = 0; i < rData.getData().getJSONObject("Data").getJSONArray("RelateProductList").length(); i++) {
                            JSONObject jo = rData.getData().getJSONObject("Data").getJSONArray("RelateProductList").getJSONObject(i);
                            if(jo.getString("IsShelf").equals("0") || jo.getString("IsDel").equals("1") || jo.getString("ProductState").equals("0")){
                                continue;
                            }
                            RelativeProductEntity rpe = new RelativeProductEntity();
                            rpe.setData(jo);
                            rpes.add(rpe);
                        }
                        commodityInfo.setRelativeProductEntities(rpes);

                        // When the detail fragment is showing, the list is only stored on the
                        // entity. The edit fragment picks it up when it reads the entity.
                        if(currentFragment == editFragment){
                            editFragment.notifyRelativeDataChanged();
                        }
                    } else if (SaleAndStorageBusiness.ACT_QueryProductByBarcode
                            .equals(rData.getActionName())){

                        JSONObject data = rData.getData().getJSONObject("Data");
                        boolean isExist = data.getBoolean("IsExist");

                        // A barcode match pre-fills the form. The main unit is replaced by a new
                        // UnitEntity holding only the name and barcode, so any prices on the old
                        // unit are lost. The image is appended, so each matching lookup adds one
                        // more image.
                        if (isExist){
                            String ProductName = data.getString("ProductName");
                            String UnitName = data.getString("UnitName");
                            data.getString("BarCodeId");
                            String ProductForm = data.getString("ProductForm");
                            data.getString("SalePrice");
                            String ProductImg = data.getString("ProductImg");
                            String BarCode = data.getString("BarCode");

                            commodityInfo.setCommodityName(ProductName);

                            UnitEntity unitEntity = new UnitEntity();
                            unitEntity.setUnitName(UnitName);
                            commodityInfo.setMainUnit(unitEntity);

                            OrderProductSpecificationEntity spect = new OrderProductSpecificationEntity();
                            spect.setProductSpecification(ProductForm);
                            commodityInfo.setSpecificationInfo(spect);

                            OrderProductImageEntity opie = new OrderProductImageEntity();
                            opie.setImageUrl(ProductImg);
                            commodityInfo.getImages().add(opie);

                            commodityInfo.getMainUnit().setBarcode(BarCode);

                            editFragment.notifyUIDateChanged();
                        }
                    } else if ("ACT_QUERY_COMMODITY_DESCRIPTION"
                            .equals(rData.getActionName())) {
                        // The description is stored on the entity, and the edit fragment is told
                        // only when it is the current one.
                        String desc = BusiUtil.getValue(rData.getData().getJSONObject("Data"), "ProductDesc");
                        commodityInfo.setDesc(desc);

                        if(currentFragment == editFragment){
                            editFragment.notifyDescriptionDataChanged();
                        }
                    }
                } else {
                    // The online-pattern flag is read per user, keyed by the lower-cased user id
                    // plus APPConstants.IsOnlinePatternKey, and defaults to true.
                    boolean isOnlinePattern = BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,true);

                    // Only a failed save with this exact network-failure message, in online
                    // pattern and with login_flag false, offers the switch to compatibility mode.
                    // Confirming stores false under the same key and calls setTopView on the title
                    // bar. The return stops the generic error dialog from also appearing.
                    if(isOnlinePattern && !login_flag && "ACT_SaveMerchandise".equals(rData.getActionName())
                            && "网络连接失败，请检查网络设置!".equals(rData.getData().getString(BusinessData.RP_Message))){
                        confirm("当前为在线模式", "网络连接失败,请检查后重试!\n" +
                                "若您的网络存在问题,建议切换至兼容模式后保存至本地。", "切换至兼容模式", "关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AndroidUtil.showToastMessage(BaseActivity.baseContext, "已切换至兼容模式", Toast.LENGTH_LONG);
                                BusiUtil.setSharedPreferencesValue(BaseActivity.baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,false);
                                TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
                                titleBar.setTopView();
                            }
                        },null);
                        return;
                    }

                    // Failures of the buried-point record action are dropped without any message.
                    // Every other failure is shown in a dialog with the server message.
                    if (CommonBusiness.ACT_SaveBuriedPointRecord.equals(rData.getActionName())){
                        return;
                    }
                    sendMessageToActivity(rData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onProductCountLoaded(){
    }

    /**
     * Handles the three save types. Type 0 closes the screen and sets BaseListActivity's reload
     * flags. Type 1 starts a blank record in a new add fragment. Type 2 keeps the form values and
     * asks for a new bill number.
     */
    private void onSaveSuccess(String msg){
        AndroidUtil.showToastMessage(this, msg, Toast.LENGTH_LONG);
        if (saveType == 0) {
            this.finish();

            BaseListActivity.isRunReloadOnce = true;
            BaseListActivity.reloadAtCurPage=true;
        } else if (saveType == 1) {
            commodityInfo = new OrderCommodityInfoEntity();
            // Only the fragment and mode change here. The title was already set to the add title
            // by the more-menu action.
            showAddFragment();
        } else if (saveType == 2) {
            queryProductAfterThenQueryDefaultClass();

            // For a copy made from a stored product with id X, related products and the
            // description are fetched for X, and then the id is cleared. That way the next save
            // creates a new product. A record saved without an id skips these queries.
            if(StringUtil.isStringNotEmpty(commodityInfo.getCommodityId())){
                saleAndstorageBusiness.queryCommodityRelate(commodityInfo.getCommodityId());
                saleAndstorageBusiness.queryCommodityDesc(commodityInfo.getCommodityId());
                commodityInfo.setCommodityId("");//复制新增，还是新增一笔数据
            }
        }
    }

    /**
     * setData fills the entity from the reply. Detail mode hands the entity to detailFragment.
     * Edit mode refreshes editFragment, rebuilds the more menu and requests the stock spread. In
     * add mode the data is stored but no fragment is told.
     */
    private void onProductInfoLoaded(JSONObject data){
        commodityInfo.setData(data);
        if(mode == 2){
            detailFragment.setProductInfo(commodityInfo);
            detailFragment.setData();
        } else if(mode == 1){
            editFragment.setProductInfo(commodityInfo);
            editFragment.notifyUIDateChanged();
            initMoreMenu();

            try {
                new SalesProfitBusiness(this).queryProductStockSpreadList(productId, "", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a date-based object path from the oss_image_server_url resource by replacing #year,
     * #month and #day with today's values. The file name is a random UUID plus the local file's
     * extension, so "/sdcard/a.jpg" gives "/" + UUID + ".jpg".
     */
    public String uploadImage(String imagePath){
        LogUtil.e(TAG, "图片本地路径：" + imagePath);
        String folderUrl = getResources().getString(R.string.oss_image_server_url);
        folderUrl=folderUrl.replace("#year", DateUtil.getYearFromLongDate(System.currentTimeMillis()));
        folderUrl=folderUrl.replace("#month", DateUtil.getMonthFromLongDate(System.currentTimeMillis()));
        folderUrl=folderUrl.replace("#day", DateUtil.getDayFromLongDate(System.currentTimeMillis()));
        String fileName = "/"+ UUID.randomUUID().toString();//图片名称
        // The local path must contain a dot. Otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String extension=imagePath.substring(imagePath.lastIndexOf("."));
        fileName += extension;
        LogUtil.e(TAG, "图片网络路径：" + folderUrl + fileName);

        OSSUtil ossUtil = new OSSUtil();
        OssService mOssService = ossUtil.initOSS(baseContext.getResources().getString(R.string.http_oss_server)+"/OSS/oss_server",baseContext,APPConstants.endpoint,APPConstants.bucket);
        Handler handler = new Handler();
        String imageUrl = folderUrl + fileName;
        // The object key is the part of the URL from "image/" onward, so the built URL must
        // contain "image/" or substring(-1) throws.
        LogUtil.e(TAG,"Object Name is = " + imageUrl.substring(imageUrl.indexOf("image/")));
        // The upload runs asynchronously, and the URL is returned at once. A caller may therefore
        // hold the URL before the upload has finished.
        mOssService.asyncPutImage(imageUrl.substring(imageUrl.indexOf("image/")), imagePath, handler);
        return imageUrl;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listening stops while the screen is not visible, so shakes on other screens do not open
        // this page's help. The null check covers a missing sensor manager.
        if (sensorManager != null) {//取消监听
            sensorManager.unregisterListener(sensorEventListener);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {//注册监听
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    /**
     * 摇一摇事件
     */
    public void shakeAction() {
        // Chooses the help module from mode and saveType. Mode 0 always gives Product_Add. Mode 1
        // gives Product_Copy while saveType is 2 and Product_Edit otherwise, so copy-add changes
        // to Product_Edit once a plain save resets saveType. Mode 2 gives Product_Detail. Any
        // other mode starts the help page without a ModuleId.
        Intent intent = new Intent();
        intent.setClass(baseContext,HelpPageActivity.class);

        if (mode == 0){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Add);
        }else if (1 == mode && saveType != 2){
            intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Product_Edit);
        }else  if (2 == mode){
            intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Product_Detail);
        }else if(mode == 1 && saveType == 2){
            intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Product_Copy);
        }
        startActivity(intent);
    }

}
