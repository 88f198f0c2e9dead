package com.obbedor.wise.seller.product;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.PinYin;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品信息新增修改
 */

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener, AsyncImageLoader.ImageCallback
{
    private TitleBarView titleBar;

    private DropDownView classDropDown;
    private DropDownView unitDropDown;
    private DropDownView barCodeDropDown;
    private DropDownView categoryDropDown;
    private DropDownView initStockView;
    private DropDownView initCostView;

    private ImageView photoView;
    private ImageView multiPropertyStateImage;

    private DropDownView firstPropertyDropDown;
    private DropDownView categoryView;
    private DropDownView brandView;
    private DropDownView customProperty2View;
    private DropDownView customProperty3View;


    private FormEditText productFormEdit;
    private FormEditText salePriceEdit;

    private TextView billNoTextView;

    private String baseInfoText;

    private EditText barCodeEditText;

    private Bitmap productBitmap;
    private String barCode;
    private String productId;

    private DropDownView specificationView;//商品规格

    private int pageMode;

    private String billNo;

    private Uri cropImageUri;

    private boolean hasChanged;

    private String classId;
    private String className;
    private String defaultBillNo;

    /**
     * Set when the barcode text changes and reset after each lookup.
     */
    private boolean isBarCodeChanged = false; //记录条码是否改变过

    /**
     * Static, so the value is shared by every instance of this activity.
     */
    public static boolean isAdd;

    private FormEditText nameEdit2;

    private boolean isCopyMode;

    SaleAndStorageBusiness saleAndStorageBusiness;


    private OrderProductSpecificationEntity specificationEntity;

    private String propertyValue2;
    private String propertyValue3;
    private String fourthPropertyId;
    private String fifthPropertyId;

    List<DropDownView> dropDownViews;

    private boolean multiUnit;


    private String mainUnitId;
    private String customPropertyName;

    private boolean hasNoUnit;

    private String unitName;

    /**
     * Static, shared across instances. Unit deletion replaces it with a new empty array.
     */
    public static JSONArray unitJSONArray;

    int currentTabIndex;

    int currentIndex;

    Handler handler;

    JSONArray classList;

    Drawable defaultDrawable;

    JSONArray warehouseStockWarnArray;//库存提醒json数组

    private boolean allStockWarnSame;

    JSONArray detailArray;

    JSONArray defaultInitStockArray;

    String imageUrl;

    int saveMode = 0;

    private void onSaveClick(View v)
    {
        // Mode 0 is a plain save.
        saveMode = 0;
        saveMerchandise();
    }

    // 条码输入框失去焦点时按条码查询商品
    private void onBarCodeFocusChange(View view, boolean hasFocus)
    {
        // Looks up the barcode only when focus leaves the field, the text changed since the last
        // lookup, and it differs from the last queried code. Name, spec and price must also be
        // empty, with a spec of "无" counting as empty, so a lookup never fills over user input.
        if (!hasFocus && StringUtil.isStringNotEmpty(barCodeEditText.getText().toString()) && isBarCodeChanged
                && StringUtil.isStringEmpty(nameEdit2.getText())
                && (StringUtil.isStringEmpty(productFormEdit.getText()) || productFormEdit.getText().equals("无"))
                && StringUtil.isStringEmpty(salePriceEdit.getText())
                && (StringUtil.isStringEmpty(baseInfoText) || !baseInfoText.equals(barCodeEditText.getText().toString())))
        {
            try
            {
                saleAndStorageBusiness.queryProductByBarcode(barCodeEditText.getText().toString());

                // The barcode is recorded and the change flag reset only after the query call
                // returns without throwing, so a failed call is retried on the next blur.
                baseInfoText = barCodeEditText.getText().toString();
                isBarCodeChanged = false;//查询后，重置状态
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void queryBillNo()
    {
        String contactId = UserLoginInfo.getInstances().getContactId();
        String sobId = UserLoginInfo.getInstances().getSobId();
        try
        {
            saleAndStorageBusiness.queryBillNoByType(
                    CommonBusiness.SetType_AddMerchandise, contactId, sobId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void initBusiNo(BusinessData busiData) throws JSONException
    {
        JSONObject busiObj = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
        billNo = busiObj.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        // In copy mode the shown number carries the class pinyin, while billNo keeps the raw
        // server value used as the template.
        if (isCopyMode)
        {
            billNoTextView.setText(buildBillNo(className));
        }
        else {
            billNoTextView.setText(billNo);
        }
    }

    // 初始化保存菜单
    private void initSaveMenu()
    {
        // Extra save options are shown only when the page was opened from product selection or is
        // not in add mode.
        if (!getIntent().getBooleanExtra("IsFromSelectProduct", false) && isAdd)
        {
            return;
        }
        List<View.OnClickListener> btnList = new LinkedList<View.OnClickListener>();
        btnList.add(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                titleBar.popupWindow.dismiss();
                // Mode 1 saves and starts a new product.
                saveMode = 1;
                saveMerchandise();
            }
        });

        btnList.add(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                titleBar.popupWindow.dismiss();
                saveMode = 2;
                // Copy mode is set before saving so initBusiNo shows a class-based bill number.
                isCopyMode = true;
                saveMerchandise();
            }
        });

        List<String> titleList = new LinkedList<String>();
        titleList.add("保存并新增");
        titleList.add("保存并复制新增");

        titleBar.setBtnRightThird(R.drawable.title_more_btn, btnList, titleList, "更多");
    }

    // 初始化下拉菜单控件
    private void initDropDownList()
    {
        // Order matches property slots 1–5 and request codes 0–4 in onActivityResult.
        dropDownViews = new ArrayList<DropDownView>();
        dropDownViews.add(firstPropertyDropDown);
        dropDownViews.add(categoryView);
        dropDownViews.add(brandView);
        dropDownViews.add(customProperty2View);
        dropDownViews.add(customProperty3View);

    }

    public void queryDetailPage()
    {
        try
        {
            // The product id may be empty. Only isRefByBills is skipped then, and the other
            // queries still run.
            productId = getIntent().getStringExtra("ProductId");
            saleAndStorageBusiness.queryMerchandiseById("", productId);
            if (!TextUtils.isEmpty(productId))
                saleAndStorageBusiness.isRefByBills(productId);
            saleAndStorageBusiness.getProductCountInEveryWarehouseByProductId(productId);
            saleAndStorageBusiness.isProductInWaitIOBill(productId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void getSOBState(BusinessData result) throws JSONException
    {
        JSONObject jsonObject = result.getData();
        state = jsonObject.getInt(BusinessData.PARAM_DATA);
    }

    private void queryPropertyList()
    {
        try
        {
            saleAndStorageBusiness.queryPropertyList();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void startPhotoZoom(Uri uri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        // The cropper writes to cropImageUri because return-data is false, so that field must be
        // set before this call. Output is a 1:1 square of 600x600, returned under request 10.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        startActivityForResult(intent, 10);
    }


    /**
     * Returns null when the query yields no row.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null,
                null);
        String filePath = null;
        if (cursor.moveToFirst())
        {
            int columnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        // Unit-page results are handled before the resultCode 7 early return. Deleting the unit
        // clears the name, the id and the shared unit array together.
        if (requestCode == 12 && resultCode == 2)
        {
            if (data.hasExtra("unitName"))
            {
                unitDropDown.setText(data.getStringExtra("unitName"));
                unitName = data.getStringExtra("unitName");
            }
            if (data.hasExtra("IsDelUnit"))
            {
                unitDropDown.setText("", "");
                mainUnitId = "";
                unitJSONArray = new JSONArray();
                unitName = "";
            }
        }

        // Returns before super.onActivityResult, as do the camera branch and the unit-precision
        // alerts below.
        if (resultCode == 7) {
            return;
        }

        if (requestCode == 8 && resultCode == RESULT_OK)
        {
            // The camera is expected to have written temp.jpg at the external storage root. That
            // file is passed to the cropper.
            File picture = new File(Environment.getExternalStorageDirectory()
                    + "/temp.jpg");
            startPhotoZoom(Uri.fromFile(picture));
            return;
        }
        else if (requestCode == 1000)
        {
            categoryDropDown.setFocusable(true);
            categoryDropDown.setFocusableInTouchMode(true);
            categoryDropDown.requestFocus();
            categoryDropDown.requestFocusFromTouch();

            fillUnitEntities();
            refreshPriceText();
        }
        else if (requestCode == 9)
        {
            if (data != null)
            {
                Uri selectImageUri = data.getData();
                startPhotoZoom(selectImageUri);
            }
        }
        else if (requestCode == 10 && resultCode == RESULT_OK)
        {
            if (cropImageUri != null)
            {
                productBitmap = decodeBitmapFromUri(cropImageUri);

                if (productBitmap != null)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    productBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    // The uploaded string comes from getBitmapStrBase64 on the decoded bitmap.
                    String photoStr_jpg = getBitmapStrBase64(productBitmap);

                    try
                    {
                        saleAndStorageBusiness.uploadProductPhoto(photoStr_jpg);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (requestCode == 11 && resultCode == 1)
        {
            classId = data.getStringExtra("ClassId");
            className = data.getStringExtra("ClassName");
            // Picking a class rebuilds the displayed bill number from the new class name.
            billNoTextView.setText(buildBillNo(className));

            classDropDown.setText(className,true);
            classDropDown.requestFocus();

        }
        else if (requestCode == 12 && resultCode == 1)
        {
            hasNoUnit = false;
            try
            {
                if (!isAddPage())
                {
                    // Editing an existing product: the first warehouse's initial stock is checked,
                    // using the edited detailArray when present and the loaded default otherwise.
                    // A non-integer quantity with a unit that is not decimal (IsDecimal missing
                    // counts as 1) raises an alert and the unit is not applied.
                    if (detailArray == null)
                    {
                        String qty = defaultInitStockArray.getJSONObject(0).get("InitStock").toString();
                        if (!CommonUtil.checkInt(qty))
                        {
                            if (data.getIntExtra("IsDecimal", 1) != 1)
                            {
                                String tip = getResources().getString(R.string.choose_unit_tip);
                                alert(tip);
                                return;
                            }
                        }

                    }
                    else
                    {
                        String qty = detailArray.getJSONObject(0).get("InitStock").toString();
                        if (!CommonUtil.checkInt(qty))
                        {
                            if (data.getIntExtra("IsDecimal", 1) != 1)
                            {
                                String tip = getResources().getString(R.string.choose_unit_tip);
                                alert(tip);
                                return;
                            }
                        }
                    }
                }
                else
                {
                    multiUnit = data.getBooleanExtra("IsMultiUnit", false);
                    TextView baseinfo = (TextView)findViewById(R.id.baseinfo);
                    TextView clean_antoinfo = (TextView)findViewById(R.id.clean_antoinfo);
                    baseinfo.setText("基本信息");
                    clean_antoinfo.setVisibility(View.GONE);
                    findViewById(R.id.barcode_top).setVisibility(View.GONE);
                    // Units must be loaded before the barcode is written into the first unit entry
                    // below.
                    loadUnitsFromIntent(data);

                    if (StringUtil.isStringNotEmpty(barCode))
                    {
                        barCodeDropDown.setText(barCode);
                        try
                        {
                            unitJSONArray.getJSONObject(0).put("BarCode", barCode);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
        }
        else if (resultCode == 222)
        {
            if (data != null)
            {
                String Barcode = data.getStringExtra("Barcode");
                barCodeEditText.setText(Barcode);

                // Scanned codes skip the focus and isBarCodeChanged checks but use the same
                // emptiness rules and the same guard against repeat lookups.
                if (StringUtil.isStringEmpty(nameEdit2.getText().toString())
                        && (StringUtil.isStringEmpty(productFormEdit.getText().toString())
                        || productFormEdit.getText().toString().equals("无"))
                        && StringUtil.isStringEmpty(salePriceEdit.getText().toString())
                        && (StringUtil.isStringEmpty(baseInfoText) || !baseInfoText.equals(barCodeEditText.getText().toString())))
                {
                    try
                    {
                        saleAndStorageBusiness.queryProductByBarcode(barCodeEditText.getText().toString());

                        baseInfoText = barCodeEditText.getText().toString();
                        isBarCodeChanged = false;//查询后，重置状态
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (requestCode == 13)
        {
            if (data != null)
            {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                barCodeEditText.setText(scanResult);

                if (StringUtil.isStringEmpty(nameEdit2.getText().toString())
                        && (StringUtil.isStringEmpty(productFormEdit.getText().toString())
                        || productFormEdit.getText().toString().equals("无"))
                        && StringUtil.isStringEmpty(salePriceEdit.getText().toString())
                        && (StringUtil.isStringEmpty(baseInfoText) || !baseInfoText.equals(barCodeEditText.getText().toString())))
                {
                    try
                    {
                        saleAndStorageBusiness.queryProductByBarcode(barCodeEditText.getText().toString());

                        baseInfoText = barCodeEditText.getText().toString();
                        isBarCodeChanged = false;//查询后，重置状态
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (requestCode == 0 && resultCode == 1)
        {
            String name = data.getStringExtra("Name");
            customPropertyName = data.getStringExtra("SelectedId");
            firstPropertyDropDown.setText(name,true);
            firstPropertyDropDown.setFocusable(true);
            firstPropertyDropDown.setFocusableInTouchMode(true);
            firstPropertyDropDown.requestFocus();
            firstPropertyDropDown.requestFocusFromTouch();
        }
        else if (requestCode == 1 && resultCode == 1)
        {
            String name = data.getStringExtra("Name");
            propertyValue2 = data.getStringExtra("SelectedId");
            categoryView.setText(name,true);
            categoryView.setFocusable(true);
            categoryView.setFocusableInTouchMode(true);
            categoryView.requestFocus();
            categoryView.requestFocusFromTouch();

        }
        else if (requestCode == 2 && resultCode == 1)
        {
            String name = data.getStringExtra("Name");
            propertyValue3 = data.getStringExtra("SelectedId");
            brandView.setText(name,true);
            brandView.setFocusable(true);
            brandView.setFocusableInTouchMode(true);
            brandView.requestFocus();
            brandView.requestFocusFromTouch();

        }
        else if (requestCode == 3 && resultCode == 1)
        {
            String name = data.getStringExtra("Name");
            fourthPropertyId = data.getStringExtra("SelectedId");
            customProperty2View.setText(name,true);
            customProperty2View.setFocusable(true);
            customProperty2View.setFocusableInTouchMode(true);
            customProperty2View.requestFocus();
            customProperty2View.requestFocusFromTouch();
        }
        else if (requestCode == 18 && resultCode == 1)
        {
            String specification = data.getStringExtra("ProductSpecification");
            String propertyValue1 = "";
            String propertyValue2 = "";
            String propertyValue3 = "";
            String propertyValue4 = "";
            String propertyValue5 = "";
            boolean isMulti = data.getBooleanExtra("IsMultiSpecification", false);
            if (isMulti)
            {
                customPropertyName = data.getStringExtra("SpecificationId1");
                // The local propertyValue2/3 shadow the fields. this.propertyValueN and the
                // *PropertyId fields hold selected ids, and the locals hold display names.
                this.propertyValue2 = data.getStringExtra("SpecificationId2");
                this.propertyValue3 = data.getStringExtra("SpecificationId3");
                fourthPropertyId = data.getStringExtra("SpecificationId4");
                fifthPropertyId = data.getStringExtra("SpecificationId5");
                propertyValue1 = data.getStringExtra("SpecificationName1");
                propertyValue2 = data.getStringExtra("SpecificationName2");
                propertyValue3 = data.getStringExtra("SpecificationName3");
                propertyValue4 = data.getStringExtra("SpecificationName4");
                propertyValue5 = data.getStringExtra("SpecificationName5");
            }
            // A structured entity is built when any id is set. Otherwise only the free-text
            // specification is kept.
            if (StringUtil.isStringNotEmpty(customPropertyName) || StringUtil.isStringNotEmpty(this.propertyValue2)
                    || StringUtil.isStringNotEmpty(this.propertyValue3)
                    || StringUtil.isStringNotEmpty(fourthPropertyId)
                    || StringUtil.isStringNotEmpty(fifthPropertyId))
            {
                specificationEntity = new OrderProductSpecificationEntity(specification,
                        customPropertyName, propertyValue1, this.propertyValue2, propertyValue2, this.propertyValue3, propertyValue3,
                        fourthPropertyId, propertyValue4, fifthPropertyId, propertyValue5);
            }
            else
            {
                specificationEntity = new OrderProductSpecificationEntity(data.getStringExtra("ProductSpecification"));
            }

            specificationView.setText(specificationEntity.toString());
        }
        else if (requestCode == 4 && resultCode == 1)
        {
            String name = data.getStringExtra("Name");
            fifthPropertyId = data.getStringExtra("SelectedId");
            customProperty3View.setText(name,true);
            customProperty3View.setFocusable(true);
            customProperty3View.setFocusableInTouchMode(true);
            customProperty3View.requestFocus();
            customProperty3View.requestFocusFromTouch();
        }

        else if (requestCode == 17 && resultCode == 1) {
            if (data.hasExtra("UnitJSONArray")) {
                try {
                    String unitListStr2 = data
                            .getStringExtra("UnitJSONArray");
                    // An empty string keeps the current unit array. The barcode text is refreshed
                    // either way.
                    if (StringUtil.isStringNotEmpty(unitListStr2))
                    {
                        unitJSONArray = new JSONArray(unitListStr2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            refreshBarCodeText();

            barCodeDropDown.setFocusable(true);
            barCodeDropDown.setFocusableInTouchMode(true);
            barCodeDropDown.requestFocus();
            barCodeDropDown.requestFocusFromTouch();

            // Cleared so a later unit selection does not copy this barcode into the unit array
            // again.
            barCode = "";
        }
        else if (requestCode == 15)
        {
            if (resultCode == 1)
            {
                try
                {
                    String snClassListStr = data.getStringExtra("SNWarehouseList");
                    classList = new JSONArray(snClassListStr);
                    fillInitStockBySn();
                    refreshInitStockView();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // Focus goes back to the SN entry whether or not a list came back.
            MenuView snManagerView = (MenuView)findViewById(R.id.sn_manage);
            snManagerView.setFocusable(true);
            snManagerView.setFocusableInTouchMode(true);
            snManagerView.requestFocus();
            snManagerView.requestFocusFromTouch();

        }
        else if (requestCode == 19 && resultCode == 1)
        {
            try
            {

                allStockWarnSame = data.getBooleanExtra("IsAllStockWarnSame", true);
                String warehouseStockArrayStr = data
                        .getStringExtra("WarehouseStockWarnArray");
                warehouseStockWarnArray = new JSONArray(warehouseStockArrayStr);

                refreshStockAlertView();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (requestCode == 16)
        {
            if (resultCode == 1)
            {
                try
                {
                    // Marked changed before parsing. The init-stock view is refreshed even when
                    // the page was cancelled.
                    hasChanged = true;

                    String fristInStockListStr = data.getStringExtra("WarehouseInitStockArray");
                    detailArray = new JSONArray(fristInStockListStr);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            refreshInitStockView();

            initCostView.setFocusable(true);
            initCostView.setFocusableInTouchMode(true);
            initCostView.requestFocus();
            initCostView.requestFocusFromTouch();

        }
        else if (requestCode == 900 && resultCode == 1) {
            String snCodeListStr = data.getStringExtra("SnList");
            try {
                JSONArray tmpArr = new JSONArray(snCodeListStr);


                int validSNCount = countValidSerials(tmpArr);

                // ProductCount and SNCount both get the counted leading run, while SnList stores
                // the whole returned array, including entries after the stop. classList must
                // already hold an entry at currentTabIndex.
                classList.getJSONObject(currentTabIndex).put("ProductCount", validSNCount);
                classList.getJSONObject(currentTabIndex).put("SnList", tmpArr);
                classList.getJSONObject(currentTabIndex).put("SNCount", validSNCount);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 2000 && 1001 == resultCode) {
            finish();
        }
        else if (requestCode == 2000 && 1002 == resultCode) {
            setupAddMode();
        }
        else if (requestCode == 2000 && 1003 == resultCode) {
            pageMode = 4;
            setupCopyMode();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * With a server bill number, the "_FL_" placeholder is replaced by the class name's pinyin, P.
     * Example: "SP_FL_001" becomes "SP_P_001". Without one, defaultBillNo is used and must not be
     * null.
     */
    private String buildBillNo(String className)
    {
        String pinyinName = PinYin.getFirstPinYin(className);
        String result = "";
        if (StringUtil.isStringNotEmpty(billNo))
        {
            result = billNo.replace("_FL_", "_" + pinyinName + "_");
        }
        else
        {
            // Only rebuilt when there are at least two underscores and the first is not at index
            // 0. Parts after the third are dropped: "A_B_C_D" becomes "A_P_C". Otherwise the
            // default is returned unchanged.
            if (defaultBillNo.indexOf("_") > 0
                    && defaultBillNo.indexOf("_") != defaultBillNo.lastIndexOf("_"))
            {
                String[] billNoArr = defaultBillNo.split("_");
                result = billNoArr[0] + "_" + pinyinName + "_" + billNoArr[2];
            }
            else
            {
                result = defaultBillNo;
            }
        }
        return result;
    }

    private Bitmap decodeBitmapFromUri(Uri uri)
    {
        Bitmap bitmap = null;
        try
        {
            InputStream stream = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream);
        }
        catch (FileNotFoundException e)
        {

            e.printStackTrace();
        }
        return bitmap;
    }

    // 统计序列号数量，遇到已删除或状态为1的序列号即停止
    private int countValidSerials(JSONArray array)
    {
        if (array == null || array.length() == 0)
            return 0;

        int count = 0;
        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                JSONObject sn = array.getJSONObject(i);
                if (sn.has("IsDel") && sn.getInt("IsDel") == 1)
                {
                    return count;
                }
                if (sn.has("SerialState") && sn.getInt("SerialState") == 1)
                {
                    return count;
                }
                count++;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return count;
    }

    private void updatePriceVisibility()
    {
        if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
        {
            findViewById(R.id.sale_price_ll).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.sale_price_ll).setVisibility(View.GONE);
        }

        if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
        {
            findViewById(R.id.pf_price_ll).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.pf_price_ll).setVisibility(View.GONE);
        }

        if (BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
        {
            findViewById(R.id.cost_price_ll).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.cost_price_ll).setVisibility(View.GONE);
            // Without purchase-price permission, the line under the price block goes as well.
            findViewById(R.id.all_price_line).setVisibility(View.GONE);
        }

        if (BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
        {
            findViewById(R.id.low_sale_price).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.low_sale_price).setVisibility(View.GONE);



        // The whole sale-price group is hidden only when none of retail, wholesale or minimum
        // price is permitted.
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) && !BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) && !BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)
                && !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
        {
            findViewById(R.id.sale_price_group_ll).setVisibility(View.GONE);
        }



        // A divider is hidden when the item below it is hidden, so no trailing line is left.
        if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) && !BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)
                && !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
        {
            findViewById(R.id.sale_price_line).setVisibility(View.GONE);
        }

        // 批发价可见且最低售价不可见时，不显示分割线
        if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice) && !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
        {
            findViewById(R.id.pf_price_line).setVisibility(View.GONE);
        }


    }

    //自定义图片缓存
    private boolean savePhotoToCache(String imgName)
    {
        String filename = "";
        try
        {
            // Cache name is the MD5 of the image name plus its extension from the last dot. If
            // that fails, filename stays empty.
            filename = MD5.md5(imgName) + imgName.substring(imgName.lastIndexOf("."));//图片名称
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        File dir = new File(getProductPhotoCachePath());
        try
        {
            if (!dir.exists()){
                dir.mkdirs();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        //保存图片的位置以及命名
        File file = new File(getProductPhotoCachePath() + filename);
        // Any older cached copy is removed so the new JPEG (quality 70) replaces it. productBitmap
        // must be non-null.
        if (file.exists())
            file.delete();

        boolean retValue;
        try
        {
            retValue = file.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        // When createNewFile reports false, nothing is written but true is still returned.
        if (retValue)
        {
            FileOutputStream out;
            try
            {
                out = new FileOutputStream(file);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return false;
            }
            productBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            try
            {
                out.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

}
