package com.obbedor.wise.seller.product;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import com.obbedor.wise.seller.product.order.OrderProductSpecificationActivity;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品添加、修改、查看详情及复制页面
 *
 */
public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,
        AsyncImageLoader.ImageCallback{

    // 属性开关在SharedPreferences中的键前缀
    public static String PARAM_IsOpenProperty = "IsOpenProperty";

    /**
     * Static, so this flag is shared by every instance of the page and keeps its value after the
     * page closes.
     */
    public static boolean isAdd = false;
    /**
     * Static and shared across instances; property switching can only be turned on when this holds
     * at least one entry.
     */
    public static JSONArray propertyNameArray;
    SaleAndStorageBusiness saleAndStorageBusiness;
    private boolean hasChanged;
    /**
     * Static and shared across instances; each element is one unit row holding that unit's prices
     * and bar code.
     */
    public static JSONArray unitJSONArray = null;// 商品价格信息
    /**
     * A value of 1 counts as a decimal unit, which blocks turning on serial number management.
     */
    int currentIndex = 0;// 记录当前是整数还是小数单位
    JSONArray detailArray = null,classList = null;// 仓库期初库存，序列号仓库列表
    JSONArray defaultInitStockArray = null;// 期初数量信息
    JSONArray warehouseStockWarnArray;// 预警值设置
    private DropDownView categoryDropDown,barCodeDropDown;
    private String classId,className, menuId,mainUnitId,unitName,viceUnitName1, viceUnitName2, viceUnitName3,barCode;
    private String productId,copiedProductId;// 商品ID,要复制商品ID（查询期初库）
    private String productForm, lowestPriceText, productNo,productKey;
    /**
     * 1 is shown with the enabled image and 0 with the disabled image.
     */
    private int productState;// 商品启用停用状态
    private OrderProductSpecificationEntity specificationEntity;// 商品规格实体
    private boolean multiUnit,isReferenced;// 商品是否是多单位商品，是否已经被引用
    AsyncImageLoader imageLoader;
    private double purchasePrice, wholesalePrice, lowestSalePrice;
    private LinearLayout propertyLayout;
    private int pageMode;//1:添加商品,2:修改商品,3:查看商品详情,4:复制商品
    int saveMode;
    String imageUrl;
    private ImageView serialNoStopStateImage, stopStateImage, multiPropertyStateImage;
    //标记商品是否是序列号商品
    private boolean isSnManaged;
    /**
     * 0 means serial number management is off and 1 means it is on.
     */
    private int snManageState;
    private EditText barCodeEditText;
    private boolean isPropertyOpen,isFirstPropertyClick,allStockWarnSame;//allStockWarnSame：商品在所有仓库中的同一预警值
    List<DropDownView> dropDownViews;
    private DropDownView specificationView;
    private DropDownView initCostView;
    private DropDownView initStockView;
    private boolean hasPendingIo;//标识是否存在已提交、但未审核的开单

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.upload_image) {
            // The detail view only shows the current image; every other mode opens the picker pad
            // instead.
            if ("ViewMerchandiseDetail".equals(subclassType)) {
                showProductImage(imageUrl);
            } else {
                showContextPad();
            }

        } else if (id == R.id.product_class) {
            Intent intent = new Intent();
            intent.putExtra("ClassId", classId);
            intent.putExtra("ClassName", className);
            intent.putExtra("ActionType", 2);
            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
            intent.putExtra("CanEdit", true);
            intent.setAction(WiseActions.ProductClassList_Action);
            // Request code 11 marks the class pick when its result returns, so it must stay
            // distinct from the other codes used on this page.
            startActivityForResult(intent, 11);
        } else if (id == R.id.unit) {
            Intent intent = new Intent();
            intent.putExtra("IsMultiUnit", multiUnit);
            intent.putExtra("MainUnitId", mainUnitId);
            intent.putExtra("MainUnitName", unitName);

            intent.putExtra("SNManage", snManageState);

            if (multiUnit) {
                // The values in productForm, lowestPriceText and productNo are sent to the unit
                // screen under the ViceUnit1Id to ViceUnit3Id keys, and purchasePrice,
                // wholesalePrice and lowestSalePrice under Time1 to Time3.
                intent.putExtra("ViceUnit1Id", productForm);
                intent.putExtra("ViceUnit2Id", lowestPriceText);
                intent.putExtra("ViceUnit3Id", productNo);

                intent.putExtra("ViceUnitName1", viceUnitName1);
                intent.putExtra("ViceUnitName2", viceUnitName2);
                intent.putExtra("ViceUnitName3", viceUnitName3);
                intent.putExtra("Time1", purchasePrice);
                intent.putExtra("Time2", wholesalePrice);
                intent.putExtra("Time3", lowestSalePrice);
                if (subclassType.equals("ViewMerchandiseDetail")) {
                    intent.putExtra("IsShowDetail", true);
                }
            }
            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);

            if (isReferenced) {
                intent.putExtra("isReferenced",true);
            }
            intent.setAction(WiseActions.UnitSelectActivity_Action);
            // The bar code typed so far is kept in barCode before the unit screen takes over.
            barCode = barCodeEditText.getText().toString();
            startActivityForResult(intent, 12);
        } else if (id == R.id.bar_code_btn) {
            Intent intent = new Intent(WiseActions.Scan_Action);
            intent.putExtra("addProduct",true);
            intent.putExtra("ScanHint","请扫描商品 条形码");
            startActivityForResult(intent,13);
        }
        else if(id == R.id.sv_specification){
            Intent intent = new Intent(this, OrderProductSpecificationActivity.class);
            // The specification screen opens with LaunchType 2 in view mode and 1 in every other
            // mode.
            intent.putExtra("LaunchType", pageMode == 3? 2:1);
            intent.putExtra("SpecificationEntity", specificationEntity);
            startActivityForResult(intent, 18);
        }
        else if (id == R.id.manage_price) {//填写价格
            //判断是否选择过单位
            if (isAdd && unitJSONArray.length() <= 0 && StringUtil.isStringEmpty(unitName)) {
                AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, "请先选择单位", Toast.LENGTH_SHORT);
                return;
            }

            openPriceActivity();
        } else if (id == R.id.manage_bar_code) {
            openBarCodeSave();
        } else if (id == R.id.stop_state_img) {//停用启用
            // The stop permission is checked before either direction of the toggle.
            if (!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_STOP)) {
                AndroidUtil.showToastMessage(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                return;
            }
            // Enabling is always allowed. Disabling during an edit also requires online mode.
            if (productState == 0) {
                productState = 1;
                stopStateImage.setImageResource(R.drawable.able);
            } else {
                if(subclassType.equals("EditMerchandise") && !BusiUtil.isOnlinePattern()){
                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_LONG);
                    return;
                }

                productState = 0;
                stopStateImage.setImageResource(R.drawable.unable);
            }
        } else if (id == R.id.stock_warn) {
            // A unit must be chosen first, except in view mode where nothing is entered.
            if(pageMode != 3 && StringUtil.isStringEmpty(unitName)){
                AndroidUtil.showToast(getResources().getString(R.string.select_unit_tip));
                return;
            }
            Intent intent = new Intent();
            intent.setAction(WiseActions.StockWarnValue_Action);
            intent.putExtra("classType", subclassType);
            intent.putExtra("unitName", unitName);
            intent.putExtra("IsDecimal",currentIndex);
            intent.putExtra("ClassType", subclassType);
            intent.putExtra("IsGuide", false);
            intent.putExtra("IsAllStockWarnSame",allStockWarnSame);
            intent.putExtra("ProductId", productId);

            // Preset warning values are only passed on outside view mode, and only when at least
            // one exists.
            if (warehouseStockWarnArray != null && (pageMode != 3) && warehouseStockWarnArray.length() != 0) {
                intent.putExtra("WarehouseStockWarnArray", warehouseStockWarnArray.toString());
            }
            startActivityForResult(intent, 19);

        } else if (id == R.id.init_value) {
            if(pageMode != 3 && StringUtil.isStringEmpty(unitName)){
                AndroidUtil.showToast(getResources().getString(R.string.select_unit_tip));
                return;
            }
            if (subclassType.equals("EditMerchandise")){			//账套锁定时修改商品不允许修改期初库存
                // State 3 is the locked account set, and while it holds, initial stock cannot be
                // changed during an edit.
                if(state == 3){
                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.init_message_edit),Toast.LENGTH_LONG);
                    return;
                }
            }
            Intent intent = new Intent();
            intent.setAction(WiseActions.InputInitialValue_Action);
            intent.putExtra("classType", subclassType);
            intent.putExtra("unitName", unitName);// 填期初库存需要传过去
            intent.putExtra("IsDecimal",currentIndex);
            intent.putExtra("ClassType", subclassType);
            intent.putExtra("snManageSelect",snManageState);

            if (!subclassType.equals("ViewMerchandiseDetail")) {
                try {
                    // In this case neither the warehouse list nor the current stock rows are sent,
                    // so the next screen reloads initial stock from the copied product.
                    if (snManageState == 0 && detailArray != null && detailArray.length() != 0 &&
                            !detailArray.getJSONObject(0).has("WarehouseName")
                            && StringUtil.isStringNotEmpty(copiedProductId)) {
                        // 如果之前是序列号商品，而后关闭序列号管理时要重新查询一下期初库存
                        intent.putExtra("ProductId" ,copiedProductId);
                    } else {
                        if(classList != null && classList.length() > 0) {
                            intent.putExtra("SNWarehouseList" ,classList.toString());
                        }
                        if (detailArray != null && detailArray.length() > 0) {
                            intent.putExtra("WarehouseInitStockArray", detailArray.toString());
                        }
                        intent.putExtra("ProductId", productId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if(!subclassType.equals("ViewMerchandiseDetail") && detailArray != null && detailArray.length() > 0) {
                    intent.putExtra("WarehouseInitStockArray", detailArray.toString());
                }

                intent.putExtra("ProductId", productId);
            }

            intent.putExtra("IsGuide", false);
            startActivityForResult(intent, 16);
        } else if (id == R.id.multi_property_state_img) {
            SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
            // The tip flag is keyed per product key and user id. If the key is absent, the field
            // keeps its current value.
            if (sp.contains("IsFirstClickProperty"+productKey+ UserLoginInfo.getInstances().getUserId())) {
                isFirstPropertyClick = sp.getBoolean("IsFirstClickProperty" + productKey + UserLoginInfo.getInstances().getUserId(),false);
            }
            if (isFirstPropertyClick) {//用户第一次点击属性
                alert(getResources().getString(R.string.cloth_product_tip));
            }
            // The flag is saved as false right after the check, so the tip appears at most once
            // per key and user.
            isFirstPropertyClick = false;
            sp.edit().putBoolean("IsFirstClickProperty" + productKey+ UserLoginInfo.getInstances().getUserId(), isFirstPropertyClick).commit();

            SharedPreferences.Editor editor = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE).edit();

            if (isPropertyOpen) {//点击后属性是开启的，就该为关闭
                isPropertyOpen = false;
                multiPropertyStateImage.setImageResource(R.drawable.unable);
                propertyLayout.setVisibility(View.GONE);
                editor.putBoolean(PARAM_IsOpenProperty + productKey, false);
                editor.commit();
            } else {//点击后属性是关闭的，就该开启
                // Turning properties on fails with a toast when no property names are loaded, and
                // the switch then stays off.
                if (propertyNameArray == null || propertyNameArray.length() == 0) {
                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, "请先在网页端设置属性", Toast.LENGTH_LONG);
                } else {
                    multiPropertyStateImage.setImageResource(R.drawable.able);
                    isPropertyOpen = true;
                    editor.putBoolean(PARAM_IsOpenProperty + productKey, true);
                    editor.commit();
                }

            }
        } else if (id == R.id.serial_no_stop_state_img) {//开启关闭序列号管理
            // Serial number switching during an edit requires online mode, in both directions.
            if(subclassType.equals("EditMerchandise") && !BusiUtil.isOnlinePattern()){
                AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_LONG);
                return;
            }
            LinearLayout snManageLab = (LinearLayout)findViewById(R.id.sn_manage_ll);
            MenuView snManage = (MenuView)findViewById(R.id.sn_manage);
            if (snManageState == 0) {
                // Multi-unit products only get an alert here; the state is never changed.
                if (multiUnit) {
                    alert(getResources().getString(R.string.open_sn_tip_mul));
                } else {
                    // The checks run in this order: decimal unit, pending unapproved documents,
                    // non-integer stock, and only then the package member check.
                    if(currentIndex == 1) {
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.open_sn_tip_decimal),Toast.LENGTH_LONG);
                        return;
                    }
                    if (hasPendingIo) {
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.open_sn_tip_wait_io), Toast.LENGTH_LONG);
                        return;
                    }
                    if(!hasIntegerStock()){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.open_sn_tip_stock_decimal), Toast.LENGTH_LONG);
                        return;
                    }
                    //判断套餐品的子商品不能开启序列号管理
                    if(subclassType.equals("EditMerchandise")) {//如果是修改商品
                        try {
                            // When editing, the switch is not flipped here; only the package
                            // member query is issued.
                            saleAndStorageBusiness.ifProductAsProductPackageMember(productId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else{//如果是添加商品
                        // When adding, the switch is turned on only if canSaveSn allows it. The
                        // serial number editor then opens at once through the simulated click.
                        boolean flag = canSaveSn(null);
                        if(flag){
                            snManageState = 1;
                            snManageLab.setVisibility(View.VISIBLE);
                            snManage.setVisibility(View.VISIBLE);
                            serialNoStopStateImage.setImageResource(R.drawable.able);
                            ((ImageView)findViewById(R.id.sn_icon)).setVisibility(View.VISIBLE);
                            snManage.setLabel("序列号管理");
                            initStockView.setLabelWithoutClearHint("期初库存");
                            findViewById(R.id.sn_manage).performClick();
                        }
                    }
                    // This runs after both the edit and add branches, and it hides the serial
                    // number label for users without the initial stock permission.
                    if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_STOCK)) {//如果没有期初库存的权限就不显示序列号管理相关内容
                        snManageLab.setVisibility(View.GONE);
                    }
                }
            } else {
                // A serial number product that is already referenced cannot have the feature
                // turned off.
                if (isSnManaged && isReferenced) {
                    alert(getResources().getString(R.string.close_sn_tip_used));
                } else {
                    try {
                        // 修改商品时查询该商品的序列号列表
                        if (subclassType.equals("EditMerchandise") && StringUtil.isStringNotEmpty(productId)) {
                            // When editing an existing product, only the serial number list query
                            // is issued here; the local state is left unchanged.
                            saleAndStorageBusiness.querySnList(productId,"","","","","",-2,-10);
                        } else {// 否则清除本地的序列号数据
                            snManage.setLabel("序列号管理");
                            initStockView.setLabelWithoutClearHint("期初库存");
                            snManageState = 0;
                            snManageLab.setVisibility(View.GONE);
                            serialNoStopStateImage.setImageResource(R.drawable.unable);
                            ((ImageView)findViewById(R.id.sn_icon)).setVisibility(View.GONE);
                            // When adding or copying, turning the feature off also drops the
                            // locally entered serial numbers.
                            snJSONArray = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (id == R.id.sn_manage) {
            if(subclassType.equals("EditMerchandise")){			//账套锁定时修改商品不允许修改期初库存
                if(state == 3){
                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.init_message_edit),Toast.LENGTH_LONG);
                    return;
                }
            }
            if(subclassType.equals("ViewMerchandiseDetail")){
                Intent intent = new Intent();
                intent.setAction(WiseActions.ProductSnDetailList_Action);
                intent.putExtra("ProductId" ,productId);
                startActivity(intent);
            } else {
                // Editing the serial numbers of a referenced product is refused only in edit mode.
                if (isSnManaged && isReferenced && subclassType.equals("EditMerchandise")) {
                    alert(getResources().getString(R.string.eidt_sn_tip_used));
                } else {
                    Intent intent = new Intent();
                    intent.setAction(WiseActions.WarehouseSelectList_Action);
                    intent.putExtra("ProductId" ,productId);
                    intent.putExtra("IsEditSN" ,true);
                    intent.putExtra("IsReferenced",isReferenced);
                    if(classList != null && classList.length() > 0) {
                        intent.putExtra("SNWarehouseList" ,classList.toString());
                    }
                    intent.putExtra("UnitName", unitName);
                    intent.putExtra("ClassType", subclassType);
                    intent.putExtra("IsSNMerchandise", isSnManaged);

                    if(detailArray != null && detailArray.length() > 0) {
                        intent.putExtra("WarehouseInitStockArray" ,detailArray.toString());
                    }
                    if(defaultInitStockArray != null && defaultInitStockArray.length() > 0) {
                        intent.putExtra("InitCount" ,defaultInitStockArray.toString());
                    }

                    startActivityForResult(intent, 15);
                }
            }
        } else if(id == R.id.delete_merchandise){//删除商品
            // Deletion requires online mode and a confirmation first.
            if(!BusiUtil.isOnlinePattern()){
                showToastMessage(getResources().getString(R.string.notOnline_pattern));
            } else {
                confirm(getResources().getString(R.string.delete_product_tip),
                        (dialog, which) -> deleteMerchandise(dialog, which));
            }
        }
    }

    private void deleteMerchandise(DialogInterface dialog, int which) {
        try {
            // The account set state is sent as a string along with the product id.
            saleAndStorageBusiness.removeMerchandise(state + "", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when any stock row has a non-integer InitStock or ProductCount. The warehouse
     * rows in detailArray are checked when present; defaultInitStockArray is used only when
     * detailArray is null. If both are null, or a row throws a JSON error, the result is true.
     */
    private boolean hasIntegerStock(){
        try {
            if (detailArray != null) {
                for (int i = 0; i < detailArray.length(); i++) {
                    JSONObject obj = detailArray.getJSONObject(i);
                    if (!isIntegerValue(obj.getDouble("InitStock")) || !isIntegerValue(obj.getDouble("ProductCount"))){
                        return false;
                    }
                }
            } else if (defaultInitStockArray != null) {
                for (int i = 0; i < defaultInitStockArray.length(); i++) {
                    JSONObject obj = defaultInitStockArray.getJSONObject(i);
                    if (!isIntegerValue(obj.getDouble("InitStock")) || !isIntegerValue(obj.getDouble("ProductCount"))){
                        return false;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * For example, 3.0 gives true and 2.5 gives false, since 2.5 is compared with 2. Values beyond
     * the int range give false because the cast saturates at Integer.MAX_VALUE.
     */
    private boolean isIntegerValue(double d){
        return new BigDecimal(d).equals(new BigDecimal((int)d));
    }

    /**
     * This only acts when state is 3. Users with the inventory permission may go unlock or cancel,
     * and either choice closes this page. Other users get an alert that closes baseAct.
     */
    private void confirmUnlock() {
        if(3 == state){
            if(BusiUtil.getInventoryPerm()){
                confirm(getResources().getString(R.string.sob_lock_tip_unlock),"去解锁","取消",(dialog, which) -> openInventoryCounts(dialog, which),(dialog, which) -> exitPage(dialog, which));
            } else {
                alert(getResources().getString(R.string.sob_lock_tip),(dialog, which) ->finishBaseActivity(dialog, which));
            }
        }
    }

    /**
     * 盘点管理
     */
    private void openInventoryCounts(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(WiseActions.InventoryCountsList_Action);
        startActivity(intent);
        // The page is closed after the inventory counts list opens.
        finish();
    }

    private void exitPage(DialogInterface dialog, int which){
        finish();
    }

    private static void finishBaseActivity(DialogInterface dialog, int which){
        baseAct.finish();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The accelerometer listener registered here is removed in onStop, so these two must stay
        // paired.
        if(sensorManager != null){
            // 注册监听器
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        if(sensorManager !=null){
            // 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * The help module follows pageMode; any other value opens help with no ModuleId.
     */
    public void sharkAction(){
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if(1 == pageMode){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Add);
        } else if(2 == pageMode){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Edit);
        } else if(3 == pageMode){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Detail);
        } else if(4 == pageMode){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Copy);
        }
        startActivity(intent);
    }

    private void focusAndShowKeyboard(FormEditText editText){
        editText.requestFocus();
        Editable editable = editText.getTxtValue().getText();
        Selection.setSelection(editable, editText.getTxtValue().length());//光标置于文本末端
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it open.
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only the first unit row feeds the shown price range. For example, SalePrice 10, PFPrice 8
     * and LowerPrice 6 give "6~10/" followed by the unit name, formatted to MoneyDecimalDigits,
     * and equal bounds give a single price.
     */
    private void refreshPriceText(){
        //如果为查看商品详情，并且未填写任何单位价格，不显示"已填写"
        if(pageMode == 3 && !hasAnyPrice()){
            categoryDropDown.setText(StringUtil.replaceNullStr(""));
            categoryDropDown.setDisable(false);
            categoryDropDown.setClickable(false);
        } else {
            categoryDropDown.setDisable(true);
            categoryDropDown.setClickable(true);

            double lowerPrice = 0.0f, higherPrice = 0.0f;
            if(unitJSONArray != null && unitJSONArray.length() > 0){
                try {
                    JSONObject obj = unitJSONArray.getJSONObject(0);
                    List<String> doubles = new LinkedList<>();
                    doubles.add(BusiUtil.getValue(obj, "SalePrice"));
                    doubles.add(BusiUtil.getValue(obj, "PFPrice"));
                    doubles.add(BusiUtil.getValue(obj, "LowerPrice"));
                    // 客户分级的价格，先比较最大最小值
                    if(BusiUtil.getProductType() == 0 && UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                        String clientPrice1 = StringUtil.getValueFromJSON(obj, "ClientPFPrice1");
                        String clientPrice2 = StringUtil.getValueFromJSON(obj, "ClientPFPrice2");
                        String clientPrice3 = StringUtil.getValueFromJSON(obj, "ClientPFPrice3");

                        doubles.add(clientPrice1);
                        doubles.add(clientPrice2);
                        doubles.add(clientPrice3);
                    }

                    lowerPrice = StringUtil.getMinData(doubles);
                    higherPrice = StringUtil.getMaxData(doubles);

                    String priceStr = "";
                    // When the first row is all zero, "已填写" is still shown outside view mode if
                    // any other row, or its BuyPrice, holds a price.
                    if(lowerPrice == 0 && higherPrice == 0){
                        if(pageMode != 3 && hasAnyPrice()){
                            priceStr = "已填写";
                        }
                    } else if(!BusiUtil.checkIsHasPricePerm()){
                        priceStr = "已填写";
                    } else {
                        // This local unitName hides the field of the same name and comes from the
                        // first row.
                        String unitName = obj.getString("UnitName");
                        if(lowerPrice == higherPrice){
                            priceStr = StringUtil.parseMoneyEdit(lowerPrice + "", MoneyDecimalDigits) + "/" + unitName;
                        } else {
                            priceStr = StringUtil.parseMoneyEdit(lowerPrice + "", MoneyDecimalDigits) + "~" +
                                    StringUtil.parseMoneyEdit(higherPrice + "", MoneyDecimalDigits)+ "/" + unitName;
                        }
                    }
                    categoryDropDown.setText(priceStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true if any unit row has a non-zero price. BuyPrice counts here even though it is
     * left out of the shown range. A row that throws a JSON error is skipped.
     */
    private boolean hasAnyPrice() {
        if(unitJSONArray != null){
            int length = unitJSONArray.length();
            for(int i=0; i<length; i++){
                try {
                    JSONObject obj = unitJSONArray.getJSONObject(i);
                    List<String> doubles = new LinkedList<>();
                    doubles.add(StringUtil.getValueFromJSON(obj, "SalePrice"));
                    doubles.add(StringUtil.getValueFromJSON(obj, "PFPrice"));
                    doubles.add(StringUtil.getValueFromJSON(obj, "LowerPrice"));
                    doubles.add(StringUtil.getValueFromJSON(obj, "BuyPrice"));

                    String clientPrice1 = "", clientPrice2 = "", clientPrice3 = "";

                    // 客户分级的价格
                    if(BusiUtil.getProductType() == 0 && UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                        clientPrice1 = StringUtil.getValueFromJSON(obj, "ClientPFPrice1");
                        clientPrice2 = StringUtil.getValueFromJSON(obj, "ClientPFPrice2");
                        clientPrice3 = StringUtil.getValueFromJSON(obj, "ClientPFPrice3");
                    }

                    doubles.add(clientPrice1);
                    doubles.add(clientPrice2);
                    doubles.add(clientPrice3);

                    if(!StringUtil.checkIsAllDataZero(doubles)){
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * The bar codes of all unit rows are joined in row order; a row without BarCode adds an empty
     * entry.
     */
    private void refreshBarCodeText(){
        String barCodeStr = "";
        if(unitJSONArray != null && unitJSONArray.length() > 0) {
            int length = unitJSONArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject obj = unitJSONArray.getJSONObject(i);
                    String barCode = "";
                    if (obj.has("BarCode")) {
                        barCode = obj.getString("BarCode");
                    }
                    barCodeStr = StringUtil.joinStr(barCodeStr, barCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (pageMode != 3) {
            barCodeDropDown.setDisable(true);
            barCodeDropDown.setClickable(true);
            barCodeDropDown.setText(barCodeStr);
        } else {
            //如果为查看商品详情，并且未填写任何条形码，则不可点击
            if (StringUtil.isStringEmpty(barCodeStr)) {
                barCodeStr = StringUtil.replaceNullStr(barCodeStr);
                barCodeDropDown.setDisable(false);
                barCodeDropDown.setClickable(false);
            }
            barCodeDropDown.setText(barCodeStr);
        }
    }
}
