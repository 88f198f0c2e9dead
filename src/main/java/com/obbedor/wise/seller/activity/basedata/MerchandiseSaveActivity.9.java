package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.OrderProductSpecificationActivity;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存商品信息
 */
public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,AsyncImageLoader.ImageCallback{
    //操作类型：查看详情
    private final static int VIEW = 3;

    private String menuId;
    public static JSONArray unitJSONArray = null;                   //单位组合
    private EditText barCodeEdit;                                   //商品条码
    private LinearLayout propertyLayout;                            //多属性管理
    private ImageView barcodeImageView;
    private DropDownView unitDropDown;                              //基本单位
    public static String PARAM_IsOpenProperty = "IsOpenProperty";   //缓存中打开多属性的本地key
    private ImageView photoImageView;
    private MenuView barcodeMenu;
    //多属性icon
    private ImageView multiPropertyIcon;
    private ImageView stopIcon;
    int pageMode;
    private DropDownView classDropDown;                             //商品分类
    private double pfPriceValue,lowPriceValue,purchasePrice;
    private String unitName,viceUnitName1,viceUnitName2,viceUnitName3;
    private String classId,className,brandId,brandText,mainUnitId,productCodeText;
    private int productState;                                       //启用状态
    private MenuView initStockMenu;
    private View rootView;
    private boolean isPropertyOpen;//多属性是否打开
    private Bitmap productBitmap;
    String imagePath;
    private String productId;
    private String lastBarCode;
    private boolean isMultiUnit;//是否为多单位商品
    List<DropDownView> dropDownViews;
    private String barCode;
    private int snManageState;
    private String propertyKeySuffix;
    private boolean isFirstImageLoad;
    public static boolean isAdd = false;
    private boolean hasEditedSn;
    private boolean hasPendingInbound;
    private boolean isClassSelected;
    JSONArray columnArray;
    private OrderProductSpecificationEntity specificationEntity;
    private int operationType; //操作类型
    JSONArray baseInitStockArray;
    JSONArray warehouseInitStockArray;
    JSONArray warehouseStockWarnArray;

    public static JSONArray propertyNameArray = null;
    //是否首次点击多属性开关
    private boolean isFirstClickProperty;
    private boolean allStockWarnSame;
    SaleAndStorageBusiness saleAndStorageBusiness;
    int currentIndex;

    @Override
    public void onDestroy() {
        // These arrays are static and outlive the activity. Clearing them keeps the next instance
        // from starting with this screen's units and serial data.
        unitJSONArray = null;
        snJSONArray = null;
        warehouseArray = null;
        super.onDestroy();
    }

    Drawable defaultImage;
    AsyncImageLoader imageLoader;

    @Override
    public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
        if (imageDrawable != null) {
            // Only the first successful load is turned into a bitmap and cached under imagePath.
            // Later loads just replace the shown drawable.
            if(isFirstImageLoad){
                isFirstImageLoad = false;
                productBitmap = AndroidUtil.drawableToBitamp(imageDrawable);
                saveProductPhotoToCache(imagePath);
            }
            defaultImage = imageDrawable;
            imageView.setImageDrawable(imageDrawable);
        }else{
            // A failed load shows the no_photo placeholder only in view mode. It is set on
            // photoImageView, not on the view passed in.
            if(subclassType.equals("ViewMerchandiseDetail"))
                photoImageView.setImageResource(R.drawable.no_photo);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
            case R.id.serial_no_stop_state_img://序列号管理开关
                // In edit mode the switch needs online mode; adding works in either mode.
                if(subclassType.equals("EditMerchandise")){
                    if(!BusiUtil.isOnlinePattern()){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,
                                "当前为兼容模式，不能进行该操作", 1);
                        return;
                    }
                }
                LinearLayout sn_manage_ll =  (LinearLayout) findViewById(R.id.sn_manage_ll);
                MenuView sn_manage = (MenuView) findViewById(R.id.sn_manage);
                if(snManageState == 0){
                    if (isMultiUnit) {
                        alert("商品开启了多单位，无法开启序列号");
                        return;
                    }
                    //当商品的单位支持小数时不能开启序列号
                    if(pageMode == 1){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,
                                "商品单位支持小数，无法开启序列号", 1);
                        return;
                    }
                    //判断是否有待处理的出入库单
                    if(hasPendingInbound){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,
                                "该商品存在未处理完成的待出入库单据，无法启用序列号", 1);
                        return;
                    }
                    //判断库存是否为整数
                    if(!areStocksIntegers()){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, "该商品当前库存不为整数，无法启用序列号", 1);
                        return;
                    }
                    //若需要开启序列号管理的商品已经属于某个套件，则不能开启
                    if(subclassType.equals("EditMerchandise")){
                        // In edit mode the switch is not flipped here; only the package membership
                        // request is sent, and snManageState stays 0 until something else changes
                        // it.
                        try {
                            saleAndStorageBusiness.ifProductAsProductPackageMember(productId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else
                    {
                        if(canEnableSerialNo((JSONArray) null))
                        {
                            snManageState = 1;
                            sn_manage_ll.setVisibility(View.VISIBLE);
                            sn_manage.setVisibility(View.VISIBLE);
                            barcodeImageView.setImageResource(R.drawable.able);
                            ((ImageView) findViewById(R.id.sn_icon)).setVisibility(View.VISIBLE);
                            sn_manage.setLabel("序列号管理");
                            initStockMenu.setLabel("期初库存");
                            // Opens the warehouse/serial screen at once, so serial entry starts as
                            // soon as the switch is turned on.
                            findViewById(R.id.sn_manage).performClick();
                        }
                    }
                    // This runs after both the edit and add paths. Without the init stock
                    // permission the serial entry row stays hidden even when serial management was
                    // just enabled.
                    if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_INIT_STOCK)){
                        sn_manage_ll.setVisibility(View.GONE);
                    }
                } else{
                    //如果该序列号商品已经被单据所引用，则不能取消
                    if(isClassSelected && hasEditedSn){
                        alert("该序列号商品已被业务单据引用，不允许关闭序列号");
                        return;
                    }
                    try{
                        if(subclassType.equals("EditMerchandise") && StringUtil.isStringNotEmpty(productId)){

                            saleAndStorageBusiness.querySnList(productId, "", "", "", "", "", -2, -10);
                        }
                        else{
                            sn_manage.setLabel("序列号管理");
                            initStockMenu.setLabel("期初库存");
                            snManageState = 0;
                            sn_manage_ll.setVisibility(View.GONE);
                            barcodeImageView.setImageResource(R.drawable.unable);
                            ((ImageView) findViewById(R.id.sn_icon)).setVisibility(View.GONE);
                            snJSONArray = null;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }break;
            case R.id.upload_image: // 上传图片
                // In view mode tapping the image shows it; otherwise it opens the picker pad.
                if("ViewMerchandiseDetail".equals(subclassType)){
                    showProductImage(imagePath);
                }else{
                    showContextPad();
                }
                break;
            case R.id.sv_specification:
                    Intent intent = new Intent(this,OrderProductSpecificationActivity.class);
                    // LaunchType is 2 in view mode and 1 otherwise.
                    intent.putExtra("LaunchType",operationType == VIEW ? 2 : 1);
                    intent.putExtra("SpecificationEntity",specificationEntity);
                    // Request codes used here: 11 class, 12 unit, 13 scan, 15 serial warehouse, 16
                    // init value, 18 specification, 19 stock warning. A new code must not repeat
                    // any of them.
                    startActivityForResult(intent, 18);
                break;
            case R.id.bar_code_btn://扫条形码
                Intent intent2 = new Intent(WiseActions.Scan_Action);
                intent2.putExtra("addProduct",true);
                intent2.putExtra("ScanHint", "请扫描商品 条形码");
                startActivityForResult(intent2, 13);
                break;
            case R.id.stop_state_img:
                if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_STOP)){
                    // productState 0 shows the unable icon and 1 the able icon. Turning it on is
                    // always allowed; turning it off while editing needs online mode.
                    if(productState==0){
                        productState = 1;
                        stopIcon.setImageResource(R.drawable.able);
                    }else{
                        if(subclassType.equals("EditMerchandise")){
                            if(!BusiUtil.isOnlinePattern()){
                                AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,
                                        "当前为兼容模式，不能进行该操作", 1);
                                return;
                            }
                        }
                        productState = 0;
                        stopIcon.setImageResource(R.drawable.unable);
                    }
                }else{
                    AndroidUtil.showToastMessage(baseContext,
                            "对不起,您无权进行该操作.", 1);
                }break;
                        case R.id.delete_merchandise:
                            // Deleting needs online mode and a confirmation; the current state
                            // goes along as a string.
                            if(!BusiUtil.isOnlinePattern()){
                                showToastMessage("当前为兼容模式，该功能暂不可用");
                                return;
                            }
                            else
                            {
                                confirm("确定要删除当前的商品吗？", new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog, int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        try {
                                            // The anonymous listener is passed to VdsAgent as
                                            // this, not the activity.
                                            saleAndStorageBusiness.removeMerchandise(state+"", productId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                        case R.id.multi_property_state_img://多属性开关设置
                            SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, 0);
                            // The first-click flag key combines the suffix with the user id, so
                            // each user sees the hint once. If the key is absent, the field's
                            // current value decides.
                            if(sp.contains("IsFirstClickProperty" + propertyKeySuffix + UserLoginInfo.getInstances().getUserId())){
                                isFirstClickProperty = sp.getBoolean("IsFirstClickProperty" + propertyKeySuffix+ UserLoginInfo.getInstances().getUserId(),false);
                            }
                            if(isFirstClickProperty){
                                String topStr = "友情提醒服装等行业，一件衣服具有多种颜色、尺码等属性组合，此类商品建议先录入一种属性组合并使用右上角【保存并复制新增】功能快速复制添加。";
                                alert(topStr);
                            }
                            isFirstClickProperty = false;
                            // This is written false on every click, so the hint never repeats for
                            // this key.
                            getSharedPreferences(APPConstants.SharedPreferences_URL, 0).edit()
                                    .putBoolean("IsFirstClickProperty" + propertyKeySuffix+ UserLoginInfo.getInstances().getUserId(), isFirstClickProperty).commit();

                            // The open state key uses only propertyKeySuffix, not the user id, so
                            // all users on the device share it.
                            SharedPreferences.Editor cacheValue = getSharedPreferences(APPConstants.SharedPreferences_URL, 0).edit();
                            if (isPropertyOpen) {
                                isPropertyOpen = false;
                                multiPropertyIcon.setImageResource(R.drawable.unable);
                                propertyLayout.setVisibility(View.GONE);
                                cacheValue.putBoolean(PARAM_IsOpenProperty + propertyKeySuffix, false);
                                cacheValue.commit();
                            } else {
                                // Opening needs at least one property name; closing is always
                                // allowed.
                                if(propertyNameArray == null || propertyNameArray.length() == 0){
                                    AndroidUtil.showToastMessage(this,"请先在网页端设置属性",1);
                                }else{
                                    multiPropertyIcon.setImageResource(R.drawable.able);
                                    isPropertyOpen = true;
                                    cacheValue.putBoolean(PARAM_IsOpenProperty + propertyKeySuffix, true);
                                    cacheValue.commit();
                                }

                            }
                            break;
                        case R.id.product_class://商品分类
                            intent = new Intent();
                            intent.putExtra("ClassId", classId);
                            intent.putExtra("ClassName", className);
                            intent.putExtra("ActionType",2);
                            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
                            intent.setAction(WiseActions.ProductClassList_Action);
                            startActivityForResult(intent, 11);
                            break;
                        case R.id.unit://单位选择
                            intent = new Intent();
                            intent.putExtra("IsMultiUnit",isMultiUnit);
                            intent.putExtra("MainUnitId",mainUnitId);
                            intent.putExtra("MainUnitName",unitName);
                            intent.putExtra("SNManage",snManageState);
                            // In multi-unit mode the vice unit ids come from brandId,
                            // productCodeText and brandText, and Time1 to Time3 from
                            // purchasePrice, pfPriceValue and lowPriceValue. The unit screen reads
                            // them under these keys.
                            if(isMultiUnit){
                                intent.putExtra("ViceUnit1Id", brandId);
                                intent.putExtra("ViceUnit2Id", productCodeText);
                                intent.putExtra("ViceUnit3Id", brandText);
                                intent.putExtra("ViceUnitName1",viceUnitName1);
                                intent.putExtra("ViceUnitName2",viceUnitName2);
                                intent.putExtra("ViceUnitName3",viceUnitName3);
                                intent.putExtra("Time1", purchasePrice);
                                intent.putExtra("Time2", pfPriceValue);
                                intent.putExtra("Time3", lowPriceValue);
                                if(subclassType.equals("ViewMerchandiseDetail"))
                                    intent.putExtra("IsShowDetail",true);
                            }
                            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
                            //商品已被单据引用时
                            if(hasEditedSn){
                                intent.putExtra("isReferenced",true);
                            }
                            intent.setAction(WiseActions.UnitSelectActivity_Action);
                            // The barcode text is captured before the unit screen opens.
                            this.barCode = barCodeEdit.getText().toString();
                            startActivityForResult(intent, 12);
                            break;
                        case R.id.manage_bar_code:
                            startBarCodeSave();
                            break;
                        case R.id.manage_price:
                            // isAdd is static, so it keeps the value of the last activity that set
                            // it. In add mode prices need at least one unit.
                            if(isAdd && unitJSONArray.length()<=0){
                                AndroidUtil.showToastMessage(this, "请先选择单位", 0);
                            }else{
                                showPriceManage();
                            }
                            break;
                        case R.id.sn_manage:
                            // state 3 means stocktaking here, which is unrelated to the VIEW
                            // constant that also equals 3.
                            if(subclassType.equals("EditMerchandise") && state == 3){
                                AndroidUtil.showToastMessage(this,"当前为盘点状态，不允许修改期初信息", 1);
                            }
                            else if(subclassType.equals("ViewMerchandiseDetail")){
                                intent = new Intent();
                                intent.setAction(WiseActions.ProductSnDetailList_Action);
                                intent.putExtra("ProductId", productId);
                                startActivity(intent);
                            }
                            else{
                                //如果该序列号商品已经被单据所引用，则不能补录
                                if(isClassSelected && hasEditedSn && subclassType.equals("EditMerchandise")){
                                    alert("该序列号商品被单据引用，无法补录/修改序列号\n若您的序列号有误，建议通过盘点功能修正。");
                                    return;
                                }
                                else
                                {
                                    intent = new Intent();
                                    intent.setAction(WiseActions.WarehouseSelectList_Action);
                                    intent.putExtra("ProductId",productId);
                                    intent.putExtra("IsReferenced", hasEditedSn);//当某个序列号商品被业务单据引用，则不可编辑序列号
                                    if(columnArray!=null && columnArray.length()>0)
                                        intent.putExtra("SNWarehouseList",columnArray.toString());
                                    intent.putExtra("UnitName",unitName);
                                    intent.putExtra("ClassType", subclassType);
                                    intent.putExtra("IsSNMerchandise", isClassSelected);
                                    //判断当前商品有无期初仓库信息
                                    if(warehouseInitStockArray!=null && warehouseInitStockArray.length()>0){
                                        intent.putExtra("WarehouseInitStockArray",warehouseInitStockArray.toString());
                                    }
                                    if(baseInitStockArray!=null && baseInitStockArray.length()>0)
                                        intent.putExtra("InitCount",baseInitStockArray.toString());
                                    startActivityForResult(intent, 15);
                                }
                            }
                            break;
                case R.id.init_value:
                    //未选择单位不可进行填写期初
                    if(operationType != VIEW && StringUtil.isStringEmpty(unitName)){
                        AndroidUtil.showToast("请先选择单位");
                        return;
                    }
                    if(subclassType.equals("EditMerchandise") && state == 3){
                        AndroidUtil.showToastMessage(this,"当前为盘点状态，不允许修改期初信息", 1);
                    }
                    else
                    {
                        intent = new Intent();
                        intent.setAction(WiseActions.InputInitialValue_Action);
                        intent.putExtra("classType", subclassType);
                        intent.putExtra("unitName", unitName);
                        intent.putExtra("IsDecimal",pageMode);
                        intent.putExtra("ClassType", subclassType);
                        intent.putExtra("snManageSelect",snManageState);
                        if(!subclassType.equals("ViewMerchandiseDetail")){
                            try {
                                // This passes lastBarCode as ProductId only when serial numbers
                                // are off and the first warehouse row has no WarehouseName.
                                // Otherwise the warehouse list and existing stock rows go along
                                // with the real productId.
                                if(snManageState==0 && warehouseInitStockArray!=null && warehouseInitStockArray.length()!=0 && !warehouseInitStockArray.getJSONObject(0).has("WarehouseName")
                                        && StringUtil.isStringNotEmpty(lastBarCode)){
                                    intent.putExtra("ProductId", lastBarCode);
                                }
                                else
                                {
                                    if(columnArray!=null && columnArray.length()>0)
                                        intent.putExtra("SNWarehouseList",columnArray.toString());

                                    if(warehouseInitStockArray!=null && warehouseInitStockArray.length()>0)
                                        intent.putExtra("WarehouseInitStockArray",warehouseInitStockArray.toString());
                                    intent.putExtra("ProductId", productId);
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else{
                            // This branch runs only in view mode, so in practice it adds just
                            // ProductId.
                            if(!subclassType.equals("ViewMerchandiseDetail") && warehouseInitStockArray!=null && warehouseInitStockArray.length()>0)
                                intent.putExtra("WarehouseInitStockArray",warehouseInitStockArray.toString());
                            intent.putExtra("ProductId", productId);
                        }
                        intent.putExtra("IsGuide",false);
                        startActivityForResult(intent, 16);
                    }
                    break;
                case R.id.stock_warn:
                    //未选择单位不可进行填写库存预警
                    if(operationType != VIEW && StringUtil.isStringEmpty(unitName)){
                        AndroidUtil.showToast("请先选择单位");
                        return;
                    }
                    intent = new Intent();
                    intent.setAction(WiseActions.StockWarnValue_Action);
                    intent.putExtra("classType", subclassType);
                    intent.putExtra("unitName", unitName);
                    intent.putExtra("IsDecimal",pageMode);
                    intent.putExtra("ClassType", subclassType);
                    intent.putExtra("IsGuide",false);
                    intent.putExtra("IsAllStockWarnSame",allStockWarnSame);
                    intent.putExtra("ProductId", productId);
                    // Existing warning rows are sent only outside view mode and only when there is
                    // at least one row.
                    if(warehouseStockWarnArray!=null && operationType!=VIEW && warehouseStockWarnArray.length()!=0)
                        intent.putExtra("WarehouseStockWarnArray",warehouseStockWarnArray.toString());
                    startActivityForResult(intent,19);
                    break;
        }

    }


        /**
         * Rows in warehouseInitStockArray take precedence; baseInitStockArray is read only when
         * the warehouse array is null, not when it is empty. If both are null, or a row lacks
         * InitStock or ProductCount (JSONException), the result is true.
         */
        private boolean areStocksIntegers() {
            try {
                if (warehouseInitStockArray != null) {
                    for (int i = 0; i < warehouseInitStockArray.length(); i++) {
                        JSONObject jsonObject =warehouseInitStockArray.getJSONObject(i);
                        double initStock = jsonObject.getDouble("InitStock");
                        double productCount = jsonObject.getDouble("ProductCount");

                        if (!isIntegerValue(initStock) || !isIntegerValue(productCount)) {
                            return false;
                        }
                    }
                } else if (baseInitStockArray != null) {
                    for (int i = 0; i < baseInitStockArray.length(); i++) {
                        JSONObject jsonObject = baseInitStockArray.getJSONObject(i);
                        double initStock = jsonObject.getDouble("InitStock");
                        double productCount =  jsonObject.getDouble("ProductCount");

                        if (!isIntegerValue(initStock) || !isIntegerValue(productCount)) {
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        private boolean isIntegerValue(double value) {
            // new BigDecimal(double) keeps the exact binary value with the smallest scale, so 3.0
            // becomes 3 and equals new BigDecimal(3), while 2.5 stays 2.5 and differs from 2. The
            // int cast clamps, so a whole value above 2147483647 is not counted as whole.
            BigDecimal bd = new BigDecimal(value);
            return bd.equals(new BigDecimal((int) value)); // 检查是否为整数
        }



    private void checkInventoryLock() {
        // state 3 is the locked-by-stocktaking state. Every choice in the dialogs below finishes
        // the screen, so nothing else can be done while the account set is locked.
        if(3 == state){
            // Users with the inventory permission are offered the stocktaking list to unlock;
            // others only get the notice.
            if(BusiUtil.getInventoryPerm()){
                DialogInterface.OnClickListener gotoListener = new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.InventoryCountsList_Action);
                        startActivity(intent);
                        finish();
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        finish();
                    }
                };
                confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。","去解锁","取消",gotoListener,cancelListener);
            }else{
                DialogInterface.OnClickListener sureListener = new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        baseAct.finish();
                    }
                };
                alert("当前账套为锁定状态，不能进行该操作",sureListener);
            }
        }
    }


    /**
     * 增加传感器事件
     */
    @Override
    protected void onResume() {
        super.onResume();
        //加速度传感器
        if (sensorManager != null) {
            //注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * 停止时解除传感器监听
     */
    @Override
    protected void onStop() {
        super.onStop();
        //解除注册
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

}
