/*
 * Lets the user record a new income or expense entry, or view an existing one read-only and void
 * it. initView picks the mode from the launching intent. With an "Id" extra it checks permission,
 * queries the record and later fills a locked form in initFormData. Without one it fetches a bill
 * number and default account, lets the user pick account, handler and project through picker
 * activities, and submits in saveService. Every async business response comes back through
 * handle(), which routes it by action name. A photo can be picked or taken; onActivityResult
 * checks it, Base64-encodes it and uploads it, and imageLoaded caches the returned image. Shaking
 * the phone opens a help page through the handler.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the form's pickers and buttons, and ImageCallback so that
 * imageLoaded receives drawables from AsyncImageLoader.
 */
public class IncomeAndPaySaveActivity extends BaseActivity implements OnClickListener,AsyncImageLoader.ImageCallback{
    TitleBarView titleBar;
    /**
     * Created in initView; the replies to their requests are matched by action name in handle().
     */
    FinanacialManagementBusiness financeBusiness = null;
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    private ContentPad contentPad;
    /**
     * Set to true only once the pad view has been added to the window inside showContextPad's
     * runnable.
     */
    private boolean isPadAttached;
    /**
     * Set to true when the pad is built; only the Cancel button sets it back to false.
     */
    private boolean isPadShowing;
    private  View contentPadView;
    /**
     * Overwritten from the "is_in" extra and flipped by the type image in new mode. It drives the
     * labels, the validator tip, the help module and the "1"/"2" type code sent on save.
     */
    boolean isIncome = true;
    BankAccountBusiness bankAccountBusiness = null;
    /**
     * Stays empty until fillDefaultAccount or an account picker result sets it; it is sent with
     * the save and passed to the handler picker.
     */
    String branchId = "";
    /**
     * Holds the last non-null drawable delivered to imageLoaded.
     */
    Drawable drawable = null;
    /**
     * Menu id used for both the view (PERM_VIEW) and write-back (PERM_WB) permission checks.
     */
    private String menuId="110101";
    private DropDownView operateUserView=null;
    private DropDownView projectView = null;
    private DropDownView bankAccountView = null;
    /**
     * Empty means new-record mode and non-empty means detail mode; initView, the photo click,
     * writeBack and shakeAction all branch on it.
     */
    private String incomeId = "";
    private ImageView incomePayTypeImage;
    private ImageView photoImage;
    private ImageView closeImage;
    private AsyncImageLoader imageLoader;
    /**
     * The three request codes below are matched against requestCode in onActivityResult to tell
     * which picker returned.
     */
    public static int INTENT_TO_ACCOUNT = 100;
    public static int INTENT_TO_USER = 101;
    public static int INTENT_TO_PROJECT = 102;

    /**
     * Message 10 comes from the sensor listener built in onCreate; the help page opens only while
     * IsOpenHelpPage is false, so repeated shakes do not stack help screens.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 10:
                    if(!IsOpenHelpPage)
                        shakeAction();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener must exist before onResume registers it with the sensor manager.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);

        // The layout must be set before initView, which looks up every view by id.
        setContentView(R.layout.runningaccount_save);

        initView();
    }

    private void initView()
    {
        // The timeout dialog is shown only when the product type is not 2 and the login info
        // reports the deadline flag.
        if(2 != BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsDeadLine())
            showTimeoutDialog();

        // For product type 2 the image-remark rows are hidden in both modes.
        if(BusiUtil.getProductType() == 2)
        {
            findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
            findViewById(R.id.tv_image_remark).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }

        financeBusiness = new FinanacialManagementBusiness(this);
        bankAccountBusiness = new BankAccountBusiness(this);
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);

        closeImage = (ImageView) findViewById(R.id.im_close);

        titleBar = (TitleBarView)findViewById(R.id.titleBar);
        operateUserView = (DropDownView)findViewById(R.id.operate_user);
        bankAccountView = (DropDownView)findViewById(R.id.bank_account);
        projectView = (DropDownView)findViewById(R.id.projectName);

        // If the extra is absent, isIncome keeps its default of true.
        if(getIntent().hasExtra("is_in"))
        {
            isIncome = getIntent().getBooleanExtra("is_in",true);
        }

        if(getIntent().hasExtra("Id"))
        {
            incomeId = getIntent().getStringExtra("Id");
        }

        // Detail mode. Without view permission the screen shows a toast and finishes; the return
        // also skips the photo listener and setupLayout.
        if(StringUtil.isStringNotEmpty(incomeId))
        {
            if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW))
            {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
                finish();
                return;
            }
            // This title is provisional: initFormData later sets the type text from the record's
            // ProjectType, not from this flag.
            if(isIncome)
            {//收入
                titleBar.setTitle("收入详细");
            }
            else
            {//支出
                titleBar.setTitle("支出详细");
            }
            // The reply arrives in handle() under ACT_IncomeAndPay_QueryInComeAndPayById and is
            // passed to initFormData.
            try {
                financeBusiness.queryInComeAndPayById(incomeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // New mode. incomePayTypeImage must be assigned before updateTypeView runs, because
            // that method sets the image's resource and visibility.
            queryBillNo();
            incomePayTypeImage = (ImageView)findViewById(R.id.income_pay_type_img);
            incomePayTypeImage.setOnClickListener(this);
            updateTypeView();
            canChangeStore();
            // Only new mode gets the Save button, so detail mode has no path into saveService.
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveService();
                        }
                    }, "保存");

            // The reply, "ACT_querySystemAllDefault", goes to fillDefaultAccount, which presets
            // the account, branchId and the handler.
            try {
                saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            bankAccountView.setOnClickListener(this);
            operateUserView.setOnClickListener(this);
            projectView.setOnClickListener(this);
            findViewById(R.id.income_pay_type_img).setOnClickListener(this);
        }

        photoImage = ((ImageView)findViewById(R.id.aa_photo));

        // The photo cannot be used in compatibility (offline) mode. The selection pad opens only
        // when there is no record id and no image yet; in every other case the current image is
        // shown instead.
        photoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BusiUtil.isOnlinePattern()){
                    AndroidUtil.showToastMessage(IncomeAndPaySaveActivity.this, "当前为兼容模式，不支持该操作",Toast.LENGTH_SHORT);
                }else {
                    if(!StringUtil.isStringNotEmpty(incomeId) && !StringUtil.isStringNotEmpty(imageUrl)){
                        showContextPad();
                    }else {
                        showProductImage(imageUrl);
                    }
                }
            }
        });

        // Called after both mode branches and the photo listener have been set up, except in the
        // early-return path for no permission.
        setupLayout();
    }

    /**
     * Each call builds a new ContentPad with Gallery, Camera, an optional Clear and Cancel
     * buttons, then attaches its view directly to the WindowManager as a bottom panel.
     */
    public void showContextPad() {

        contentPad = new ContentPad(this);
        contentPad.addButton("从图库选择", R.drawable.btn_select_photo,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentPad.hidden();

                        // The gallery pick reuses PHOTORESOULT, so onActivityResult reads the
                        // chosen image from the returned intent's data URI.
                        Intent picture = new Intent(Intent.ACTION_PICK, null);
                        picture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                IMAGE_UNSPECIFIED);
                        startActivityForResult(picture,
                                PHOTORESOULT);
                    }
                }, R.color.white);

        contentPad.addButton("拍照", R.drawable.btn_select_photo,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        contentPad.hidden();
                        // On API 23 and later the camera permission is only checked, not
                        // requested: if it is missing, an alert points the user to system
                        // settings. Older versions grant it at install time.
                        if(Build.VERSION.SDK_INT>=23){
                            //验证是否许可权限
                            if(PermissionChecker.checkSelfPermission(IncomeAndPaySaveActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                                alert("获取相机权限失败，无法启动拍照\n" + "您可以在手机设置-应用权限管理中允许本应用获取相机权限");
                            }else{
                                takePhoto();
                            }

                        }else{
                            takePhoto();
                        }
                    }
                }, R.color.white);

        // The Clear button appears only when an image URL exists. Emptying imageUrl means the next
        // save sends no image.
        if(StringUtil.isStringNotEmpty(imageUrl))
        {
            contentPad.addButton("清除该图片", R.drawable.btn_select_photo,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contentPad.hidden();
                            imageUrl = "";
                            photoImage.setImageResource(R.drawable.order_add_photo_btn);
                        }
                    }, R.color.white);
        }
        contentPad.addButton("取消", R.drawable.btn_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentPad.hidden();
                isPadShowing = false;
            }
        }, R.color.text_color_two);

        // setup() must run before the runnable, which reads contentPadView.
        contentPadView = contentPad.setup();

        // When called from a click handler, which runs on the UI thread, runOnUiThread runs this
        // block at once, not later.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // The panel fills the width, sits at the bottom, cannot take focus and uses a
                // translucent pixel format. An alpha of 140 out of 255 makes the background about
                // 55% opaque.
                WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888
                );

                windowManagerParams.gravity = (Gravity.BOTTOM);
                windowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                contentPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
                windowManager.addView(contentPadView, windowManagerParams);
                isPadAttached = true;
            }
        });

        isPadShowing = true;
        contentPad.setOutsideTouchEnable(true);
    }

    /**
     * Holds the server URL of the uploaded image or the loaded record's RemarkImage. Empty means
     * no image; the value is sent as-is with saveService.
     */
    private String imageUrl = "";
    public static final String IMAGE_UNSPECIFIED = "image/*";

    public static final int PHOTOHRAPH = 8;// 拍照
    public static final int PHOTOZOOM = 9; // 缩放
    /**
     * PHOTORESOULT is the code used for the gallery, camera and crop requests, so onActivityResult
     * handles all three in one branch.
     */
    public static final int PHOTORESOULT = 10;// 结果


    /**
     * File URI of the image being uploaded. It is resolved in onActivityResult, used as the crop
     * output in startPhotoZoom, and reset by the close button.
     */
    private Uri photoUri = null;

    /**
     * Because EXTRA_OUTPUT is set, the camera writes to temp.jpg at the external storage root, and
     * the result intent may be null. onActivityResult then falls back to the same path when the
     * result is RESULT_OK.
     */
    private void takePhoto(){

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/temp.jpg")));
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Registers the amount field as a view the resizing root layout must not hide, and the amount
     * row as the view it may hide.
     */
    private void setupLayout(){

        ResizeRelativeLayout resizeRelativeLayout = (ResizeRelativeLayout) findViewById(R.id.rl_running_account_main);
        resizeRelativeLayout.setHasProduct(false);

        List<View> doNotHideList = new ArrayList<>();
        View amtView = findViewById(R.id.amt);
        doNotHideList.add(amtView);

        resizeRelativeLayout.setDoNotHideViewList(doNotHideList);

        View amountLayout = findViewById(R.id.amt_ll);
        resizeRelativeLayout.setViewNeedToHide(amountLayout);
    }

    /**
     * When the inherited state equals 2, an alert is shown whose button closes the screen, and
     * false is returned; otherwise it returns true.
     */
    @Override
    public boolean canChangeStore()
    {
        boolean canChang = true;
        if(state==2)
        {
            alert("当前账套为封账状态，不能使用该功能",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            canChang = false;
        }
        return canChang;
    }

    /**
     * Resets the date to today and clears the chosen project. The project picker is opened with
     * the IsIn flag, so a project chosen under the other type must not carry over.
     */
    private void updateTypeView()
    {
        DropDownView dateDdv = (DropDownView)findViewById(R.id.busiDate);
        dateDdv.setText(CommonUtil.getNowDateStr());
        projectId = "";
        projectName = "";
        projectView.setText("",true);
        FormEditText amount = (FormEditText)findViewById(R.id.amt);

        if(isIncome)
        {//收入
            titleBar.setTitle("新增收入");
            bankAccountView.setOnlyLabel("收入账户");
            incomePayTypeImage.setImageResource(R.drawable.in_project_icon);
            incomePayTypeImage.setVisibility(View.VISIBLE);
            amount.setLabel("收入金额");
        }else{//支出
            titleBar.setTitle("新增支出");
            bankAccountView.setOnlyLabel("支出账户");
            incomePayTypeImage.setImageResource(R.drawable.out_project_icon);
            incomePayTypeImage.setVisibility(View.VISIBLE);
            amount.setLabel("支出金额");
        }

    }

    /**
     * Asks for the next number of bill type "11". The reply under ACT_QueryBillNoByType fills the
     * number field through setBillNoByType.
     */
    private void queryBillNo(){
        try {
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            financeBusiness.queryBillNoByType("11", contactId,sobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws JSONException if Data or BillNo is missing; handle() catches and prints it.
     */
    public void setBillNoByType(BusinessData data) throws JSONException{
        JSONObject result = data.getData();
        String billNo = result.getJSONObject("Data").getString("BillNo");
        FormEditText capitalNo = (FormEditText)findViewById(R.id.capitalNo);
        capitalNo.setText(billNo);
    }

    public void goBack()
    {
        finish();
    }

    private boolean isSaving = false;
    /**
     * Reads the form, validates the project, the account, the handler and the amount through one
     * Validator call, then submits once. The result returns to handle() under
     * ACT_SaveIncomeAndPay.
     */
    public void saveService()
    {
        String capitalNo = "";
        String amount = "";
        String remark = "";
        String busiDate = "";
        // This local shadows the field and is used only for validation; the request sends the
        // projectId field set by the project picker.
        String projectName = "";
        String operateUserId = "";
        String bankAccountId = "";
        try {
            capitalNo = ((FormEditText)findViewById(R.id.capitalNo)).getText();
            amount = ((FormEditText)findViewById(R.id.amt)).getText();
            remark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
            busiDate = ((DropDownView)findViewById(R.id.busiDate)).getText();
            projectName = projectView.getText();
            operateUserId = operateUserView.getSelectValue();
            bankAccountId = bankAccountView.getSelectValue();

            JSONArray validatorArray = new JSONArray();
            validatorArray.put(new JSONObject().put(Validator.Param_Tip, "账目类型")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value,projectName)
                    .put(Validator.Param_FieldType, 2));

            if(isIncome)
            {
                validatorArray.put(new JSONObject().put(Validator.Param_Tip,"收入账户")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, bankAccountId)
                        .put(Validator.Param_FieldType, 2));
            }else{
                validatorArray.put(new JSONObject().put(Validator.Param_Tip,"支出账户")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, bankAccountId)
                        .put(Validator.Param_FieldType, 2));
            }

            validatorArray.put(new JSONObject().put(Validator.Param_Tip,"经手人")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, operateUserId)
                    .put(Validator.Param_FieldType, 2));

            validatorArray.put(new JSONObject().put(Validator.Param_Tip,"金额")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, amount)
                    .put(Validator.Param_Type, 10));

            JSONObject validatorResult = Validator.validatorData(validatorArray);

            // When CanExecute is false, the validator's ErrorMsg is shown and nothing is sent.
            if(!validatorResult.getBoolean(Validator.Param_CanExecute))
            {
                alert(validatorResult.getString(Validator.Param_ErrorMsg));
                return;
            }

            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            String loginUserId = UserLoginInfo.getInstances().getUserId();

            // Guards against double submission: taps while a save is pending are silently ignored.
            // handle() clears the flag on save success or on any failed reply.
            if(!isSaving)
            {
                isSaving = true;
                financeBusiness.saveIncomeAndPay(branchId,
                        capitalNo,
                        amount,
                        remark,
                        busiDate,
                        contactId,
                        sobId,
                        projectId,
                        loginUserId,
                        isIncome?"1":"2",
                        operateUserId,bankAccountId,imageUrl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a successful reply, dispatches on the action name. For any failed reply, whatever the
     * action, it clears isSaving and shows the server message in a dialog. JSON errors are caught
     * and printed.
     */
    @Override
    public void handle(Object caller, MessageType messageType) {
        try {
            if(caller instanceof BusinessData)
            {
                BusinessData data = (BusinessData)caller;

                if(data.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if(FinanacialManagementBusiness.ACT_SaveIncomeAndPay.equals(data.getActionName())){
                        AndroidUtil.showToastMessage(this,data.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
                        // Sets the static reload flag on BaseTabListActivity before closing, so
                        // the list screen can pick it up.
                        BaseTabListActivity.isRunReloadOnce = true;
                        isSaving = false;
                        goBack();
                    }else if("ACT_UploadProductPhotoLogo".equals(data.getActionName())){
                        imageUrl = data.getData().getJSONObject(BusinessData.PARAM_DATA).getString("ImageUrl");
                        if(StringUtil.isStringNotEmpty(imageUrl)){
                            isImageLoadPending = true;
                            imageLoader = new AsyncImageLoader(this,isHidePicture);
                            imageLoader.loadDrawableByPicasso(photoImage,imageUrl,null);
                            closeImage.setVisibility(View.VISIBLE);
                            closeImage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    imageUrl = "";
                                    photoImage.setImageResource(R.drawable.order_add_photo_btn);
                                    closeImage.setVisibility(View.GONE);
                                    photoUri =  null;
                                }
                            });
                        }else{
                            photoImage.setImageResource(R.drawable.no_photo);
                            findViewById(R.id.add_custom).setVisibility(View.GONE);
                            findViewById(R.id.line1).setVisibility(View.GONE);
                            findViewById(R.id.line2).setVisibility(View.GONE);
                        }
                    }
                    else if(FinanacialManagementBusiness.ACT_IncomeAndPay_QueryInComeAndPayById.equals(data.getActionName())){
                        initFormData(data);
                    }else if(FinanacialManagementBusiness.ACT_QueryBillNoByType.equals(data.getActionName())){
                        setBillNoByType(data);
                    }else if("ACT_querySystemAllDefault".equals(data.getActionName())){
                        fillDefaultAccount(data.getData().getJSONObject("Data"));
                    }
                    else if(FinanacialManagementBusiness.ACT_IncomeAndPay_WriteBack.equals(data.getActionName())){
                        AndroidUtil.showToastMessage(baseAct,data.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
                        BaseTabListActivity.isRunReloadOnce = true;
                        goBack();
                    }
                }else{
                    isSaving = false;
                    sendMessageToActivity(data.getData().getString(
                            BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both are read from the loaded record and passed to getWriteOffOtherBillPerm when the delete
     * button is pressed.
     */
    private String busiUserId;
    private String createUserId;
    /**
     * Fills and locks the form for an existing record. The fields read with getString are
     * required, and a missing one throws to handle(); the fields read with BusiUtil.getValue are
     * optional.
     */
    public void initFormData(BusinessData data) throws JSONException
    {
        JSONObject result = data.getData();
        JSONObject capitalInfo = result.getJSONObject(BusinessData.PARAM_DATA);
        int projectType = capitalInfo.getInt("ProjectType");
        String projectName = capitalInfo.getString("ProjectName");
        // Writes the accountName field rather than a local variable.
        accountName = capitalInfo.getString("AccountName");
        String operateUser = capitalInfo.getString("OperatorUserName");
        String busiDate = capitalInfo.getString("BusiDate");
        String capitalRemark = capitalInfo.getString("CapitalRemark");
        String capitalAmt = capitalInfo.getString("CapitalAmt");
        // The delete button later depends on this extra being "0".
        String writeBack = getIntent().getStringExtra("WriteBack");
        String capitalNo = BusiUtil.getValue(capitalInfo, "CapitalNo");
        String createDate = BusiUtil.getValue(capitalInfo, "CreateDate");
        String createUserName = BusiUtil.getValue(capitalInfo, "CreateUserName");
        imageUrl = BusiUtil.getValue(capitalInfo,"RemarkImage");

        TextView payCapitalTypeStr= (TextView) findViewById(R.id.income_pay_type_str);
        DropDownView busiDateDDV = (DropDownView)findViewById(R.id.busiDate);
        FormRemarkEditText remarkFRET = (FormRemarkEditText)findViewById(R.id.remark);
        FormEditText amountFET = (FormEditText)findViewById(R.id.income_pay_amt);
        FormEditText capitalFET = (FormEditText)findViewById(R.id.capitalNo);
        TextView payCapitalType = (TextView) findViewById(R.id.income_pay_type);
        FormEditText projectNameFET = (FormEditText)findViewById(R.id.projectName_detail);
        FormEditText createUserFET = (FormEditText)findViewById(R.id.createUser);
        FormEditText createDateFET= (FormEditText)findViewById(R.id.createDate);
        // Hidden through post(), so the change is applied after any work already queued for that
        // view on the UI thread.
        findViewById(R.id.amt_ll).post(new Runnable() {
            public void run() {
                findViewById(R.id.amt_ll).setVisibility(View.GONE);
            }
        });

        // Example: ProjectType 1 shows "收入" and the income labels; 2, or any other value, shows
        // the expense labels.
        if (projectType == 1) {
            payCapitalTypeStr.setText("收入");
            amountFET.setLabel("收入金额");
            bankAccountView.setOnlyLabel("收入账户");
        }else{
            payCapitalTypeStr.setText("支出");
            amountFET.setLabel("支出金额");
            bankAccountView.setOnlyLabel("支出账户");
        }

        projectNameFET.setText(projectName);
        bankAccountView.setText(accountName, false);
        operateUserView.setText(operateUser,false);
        busiDateDDV.setText(busiDate,false);
        remarkFRET.setText(capitalRemark);
        // The amount is formatted for display using the inherited MoneyDecimalDigits setting.
        amountFET.setText(StringUtil.parseMoneySplitView(capitalAmt,MoneyDecimalDigits));
        capitalFET.setText(capitalNo);
        createUserFET.setText(createUserName);
        createDateFET.setText(StringUtil.formatDateTime(createDate));

        imageLoader = new AsyncImageLoader(this,isHidePicture);
        // With an image URL the photo is loaded, falling back to no_photo; without one the
        // image-remark rows are hidden.
        if(StringUtil.isStringNotEmpty(imageUrl))
            AsyncImageLoader.loadImageByPicasso(photoImage,imageUrl,R.drawable.no_photo,this,false);
        else {
            findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
            findViewById(R.id.tv_image_remark).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }

        findViewById(R.id.create_info).setVisibility(View.VISIBLE);
        payCapitalTypeStr.setVisibility(View.VISIBLE);
        findViewById(R.id.income_pay_type_str_ll).setVisibility(View.VISIBLE);
        // Every input is set read-only and made non-clickable, so a viewed record cannot be
        // edited.
        projectView.setState(false,false);
        projectView.setClickable(false);
        bankAccountView.setState(false,false);
        bankAccountView.setClickable(false);
        findViewById(R.id.income_pay_type_img).setVisibility(View.GONE);
        operateUserView.setState(false, false);
        busiDateDDV.setState(false, false);
        busiDateDDV.setClickable(false);
        remarkFRET.setCanEdit(false);
        amountFET.setVisibility(View.VISIBLE);
        amountFET.setState(false, false);
        amountFET.setClickable(false);
        payCapitalType.setTextColor(getResources().getColor(R.color.detail_label));
        createUserFET.setState(false, false);
        createDateFET.setState(false, false);

        // If the caller sends no CanOperate extra, operating is allowed.
        boolean canOperate = true;
        if(getIntent().hasExtra("CanOperate"))
        {
            canOperate = getIntent().getBooleanExtra("CanOperate", true);
        }

        // The delete button appears only for a record not yet voided (WriteBack "0"), when
        // CanOperate allows it and the view permission holds. The write-back permission itself is
        // checked again on click.
        if(writeBack.equals("0") && canOperate && BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)){
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
            findViewById(R.id.delete).setOnClickListener(this);
        }

        capitalFET.setVisibility(View.VISIBLE);
        projectView.setVisibility(View.GONE);

        projectNameFET.setVisibility(View.VISIBLE);

        busiUserId = BusiUtil.getValue(capitalInfo,"BusiUserId");
        createUserId = BusiUtil.getValue(capitalInfo,"CreateUserId");
    }

    /**
     * The current account choice; accountId is passed back to the account picker as SelectedId.
     */
    private String accountId = "";
    private String accountName = "";
    /**
     * Takes the first entry of DefaulstAccountList as the account and branch, and presets the
     * handler to the logged-in user. If the key is missing or the list is empty, the fields stay
     * empty and the validator will then flag the account.
     */
    private void fillDefaultAccount(JSONObject info){
        try {
            if(info.has("DefaulstAccountList")){
                JSONArray list = info.getJSONArray("DefaulstAccountList");
                if(list.length() > 0){
                    accountId = list.getJSONObject(0).getString("AccountId");
                    accountName = list.getJSONObject(0).getString("AccountName");
                    branchId = list.getJSONObject(0).getString("BranchId");
                    bankAccountView.setText(accountId,accountName);

                    String userName = UserLoginInfo.getInstances().getUserName();
                    userId = UserLoginInfo.getInstances().getUserId();
                    operateUserView.setText(userId,userName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a 1:1 crop at 600×600 written to photoUri instead of being returned in the intent,
     * so photoUri must be set before the call. The result comes back under PHOTORESOULT.
     */
    public void startPhotoZoom(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true); // no face detection
        // 将剪切的图片保存到目标Uri中
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, PHOTORESOULT);
    }

    private Bitmap photoBitmap = null;

    /**
     * RGB_565 uses 2 bytes per pixel instead of 4. For example, a 4000×3000 photo takes about 24
     * MB rather than 48 MB. Returns null on IOException or when the stream cannot be decoded.
     */
    private Bitmap loadBitmap(Uri photoUri) {
        Bitmap img = null;
        try {
            InputStream is = IncomeAndPaySaveActivity.this.getContentResolver().openInputStream(photoUri);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            img = BitmapFactory.decodeStream(is, null, option);
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Compresses the image to JPEG at quality 70, then Base64-encodes it. Base64 grows the data by
     * 4/3, so 300 KB of JPEG becomes about 400 KB of text, with line breaks added because DEFAULT
     * is used.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bStream);
        byte[] bytes = bStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
    /**
     * The three picker branches need a non-null intent, and the project branch also needs
     * resultCode 1. The photo branch accepts a null intent for the camera case.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == INTENT_TO_ACCOUNT && intent !=null){
            accountId = intent.getStringExtra("Id");
            String name = intent.getStringExtra("Name");
            bankAccountView.setText(accountId,name);

            // When the picked account belongs to a different branch, the handler is reset. For
            // example, if the user's branch is B1 and the picked account is in B2, the handler is
            // cleared and must be picked again; picking back into B1 restores the logged-in user.
            if(!branchId.equals(intent.getStringExtra("BranchId"))){
                branchId = intent.getStringExtra("BranchId");

                if(branchId.equals(UserLoginInfo.getInstances().getBranchId())){
                    String userName = UserLoginInfo.getInstances().getUserName();
                    userId = UserLoginInfo.getInstances().getUserId();
                    operateUserView.setText(userId,userName);
                }else {

                    userId = "";
                    operateUserView.setText(userId,"");
                }
            }

        }else if(INTENT_TO_USER == requestCode && intent !=null){
            userId = intent.getStringExtra("Id");
            String userName = intent.getStringExtra("Name");
            operateUserView.setText(userId, userName);
        }else if(requestCode == INTENT_TO_PROJECT && resultCode == 1 && intent !=null){
            projectId = intent.getStringExtra("SelectedId");
            projectName = intent.getStringExtra("Name");
            projectView.setText(projectName,true);
        }
        else if (requestCode == PHOTORESOULT) {
            if (intent != null) {
                if (intent.getData() == null)
                    return;
                if (intent.getData().toString().startsWith("content://"))
                {
                    photoUri = Uri.fromFile(new File(BusiUtil.getFilePathFromContentUri(intent.getData(), getContentResolver())));
                }else{
                    photoUri = intent.getData();

                }
            } else {

                photoUri = null;
                if (resultCode == RESULT_OK)
                {
                    photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()  + "/temp.jpg"));
                }
            }

            if (photoUri != null) {

                // The check looks for a substring anywhere in the URI and only in these four
                // spellings. For example, "a.jpeg" and "a.Jpg" are rejected, while "a.jpg" passes.
                if(!photoUri.toString().contains(".jpg") && !photoUri.toString().contains(".png")
                        && !photoUri.toString().contains(".JPG") && !photoUri.toString().contains(".PNG"))
                {
                    AndroidUtil.showToastMessage(this,"暂不支持上传该格式的图片",Toast.LENGTH_SHORT);
                    return;
                }

                // The limit is 4 MiB (4,194,304 bytes) for one phone model string and 10 MiB
                // otherwise. If the size check throws, the exception is ignored and the upload
                // continues.
                try {
                    File imageFile = new File(photoUri.getPath());
                    if(AndroidUtil.getPhoneMode().equals("MI 2SC")){
                        if(imageFile.length() > 4 * 1024 * 1024){
                            AndroidUtil.showToastMessage(IncomeAndPaySaveActivity.this,"图片上传失败（图片大小不能超过4M）",Toast.LENGTH_LONG);
                            return;
                        }
                    }else{
                        if(imageFile.length() > 10 * 1024 * 1024){
                            AndroidUtil.showToastMessage(IncomeAndPaySaveActivity.this,"图片上传失败（图片大小不能超过10M）",Toast.LENGTH_LONG);
                            return;
                        }
                    }
                }catch (Exception e){
                }

                // The decoded bitmap is Base64-encoded, saved locally through FileUtil and
                // uploaded. The reply, "ACT_UploadProductPhotoLogo", sets imageUrl in handle().
                photoBitmap = loadBitmap(photoUri);
                if (photoBitmap != null) {

                    ByteArrayOutputStream out=new ByteArrayOutputStream();
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    String imagestring = getBitmapStrBase64(photoBitmap);
                    FileUtil.saveBitmap(photoBitmap);

                    try {
                        saleAndStorageBusiness.uploadProductPhoto(imagestring);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The chosen handler id. When it is empty, the handler picker is opened with the logged-in
     * user's id as SelectedId.
     */
    private String userId = "";
    private String projectId = "";
    private String projectName = "";
    /**
     * Each picker started here returns through onActivityResult under its matching request code.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.delete:
                // Voiding requires the write-back menu permission, a pass from
                // getWriteOffOtherBillPerm for the record's creator and business user, and
                // LoginActivity.IsCanEditData. Only after a confirm dialog does it send writeBack
                // for incomeId.
                if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_WB) && BusiUtil.getWriteOffOtherBillPerm(createUserId,busiUserId)){
                    if(!LoginActivity.IsCanEditData)
                    {
                        AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
                        return;
                    }

                    String confirm = "确定要作废这条单据么？";
                    confirm(confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        financeBusiness.writeBack(incomeId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }else{
                    AndroidUtil.showToastMessage(this,"您没有作废该单据的权限",Toast.LENGTH_SHORT);
                }
                break;
            case R.id.bank_account:
                Intent intentBank = new Intent();
                intentBank.putExtra("SelectedId",accountId);
                intentBank.putExtra("ActionType","2");
                intentBank.putExtra("SelectType","1");
                // An empty BranchId is passed when the login is a system branch; otherwise the
                // user's own branch is passed.
                intentBank.putExtra("BranchId",UserLoginInfo.getInstances().getIsSysBranch() ? "" : UserLoginInfo.getInstances().getBranchId());
                // 隐藏付款账号
                intentBank.putExtra("ShowPayAccount",false);
                intentBank.putExtra("ClassType", WiseActions.IncomeAndPaySave_Action);
                intentBank.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intentBank, INTENT_TO_ACCOUNT);
                break;

            case R.id.operate_user:
                // The account must be chosen first, because the handler list is filtered by the
                // branchId that the account choice sets.
                if(StringUtil.isStringEmpty(bankAccountView.getText())){
                    if(isIncome){
                        Toast.makeText(baseAct, "请先选择收入账户", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(baseAct, "请先选择支出账户", Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("SelectedId", StringUtil.isStringEmpty(userId) ? UserLoginInfo.getInstances().getUserId() : userId);
                intent.putExtra("ActionType","3");
                intent.putExtra("SelectType","1");
                intent.putExtra("BranchId",branchId);
                intent.putExtra("ClassType", WiseActions.IncomeAndPaySave_Action);
                intent.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(intent, INTENT_TO_USER);

                break;
            case R.id.projectName:
                Intent projectIntent = new Intent();
                projectIntent.putExtra("SelectedId", projectId);
                projectIntent.putExtra("Name",projectName);
                projectIntent.putExtra("IsIn",isIncome);
                projectIntent.putExtra("ClassType", WiseActions.IncomeAndPaySave_Action);
                projectIntent.setAction(WiseActions.CommonSelect_Action);
                startActivityForResult(projectIntent, INTENT_TO_PROJECT);
                break;
            // Flips between income and expense. updateTypeView then redraws the labels, resets the
            // date and clears the project.
            case R.id.income_pay_type_img:
                if(isIncome)
                {
                    incomePayTypeImage.setImageResource(R.drawable.out_project_icon);
                    isIncome = false;
                }else{
                    incomePayTypeImage.setImageResource(R.drawable.in_project_icon);
                    isIncome = true;
                }
                projectId = "";
                projectName = "";
                projectView.setText(projectName,true);
                updateTypeView();
                break;
            default:
                break;
        }
    }


    /**
     * The accelerometer listener is registered in onResume and removed in onStop, so shakes are
     * handled only while the screen is in front. sensorManager is inherited and may be null.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        if (sensorManager != null) {// 注销监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Picks one of four help modules: detail or add mode, crossed with income or expense.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if(StringUtil.isStringNotEmpty(incomeId))
        {//详细页面
            if(isIncome)
            {
                intent.putExtra("ModuleId",HelpCenterModuleIdConstant.InComePay_In_Detail);
            }else{
                intent.putExtra("ModuleId",HelpCenterModuleIdConstant.InComePay_Out_Detail);
            }
        }else{
            if(isIncome)
            {
                intent.putExtra("ModuleId",HelpCenterModuleIdConstant.InComePay_In_Add);
            }else{
                intent.putExtra("ModuleId",HelpCenterModuleIdConstant.InComePay_Out_Add);
            }
        }
        startActivity(intent);
    }

    /**
     * Writes photoBitmap as a JPEG (quality 70) into the product photo cache. The file name is the
     * MD5 of the URL plus its last extension, so "…/abc.png" becomes the md5 text plus ".png". An
     * existing file is deleted first, so the cache keeps the newest image.
     */
    private boolean saveImageToCache(String url){
        String localFileName = "";
        try {
            localFileName = MD5.md5(url)+url.substring(url.lastIndexOf("."));
        }catch (Exception e){
            e.printStackTrace();
        }

        File cacheDir = new File(getProductPhotoCachePath());
        try {
            if  (!cacheDir .exists())
            {
                cacheDir.mkdirs();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        File cacheFile = new File(getProductPhotoCachePath()+localFileName);
        if(cacheFile.exists()){
            cacheFile.delete();
        }

        // Returns false only when the file cannot be created or its stream cannot be opened or
        // closed. If createNewFile returns false, nothing is written but true is still returned.
        boolean mkFile = false;
        try {
            mkFile = cacheFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return  false;
        }
        if(mkFile) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(cacheFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                return false;
            }

            // photoBitmap must already be set; imageLoaded assigns it just before calling this
            // method.
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);

            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();

                return false;
            }
        }

        return true;
    }

    /**
     * Set only by a successful upload, so only the first drawable loaded after an upload is
     * written to the cache.
     */
    private boolean isImageLoadPending = false;
    /**
     * A non-null drawable is shown and remembered. A null one shows no_photo only when the
     * inherited subclassType is "ViewMerchandiseDetail"; otherwise the view is left unchanged.
     */
    @Override
    public void imageLoaded(final ImageView imageView, final Drawable imageDrawable,
                            String url) {

        if (imageDrawable != null) {
            if(isImageLoadPending){
                isImageLoadPending = false;
                photoBitmap = AndroidUtil.drawableToBitamp(imageDrawable);
                saveImageToCache(imageUrl);
            }
            drawable = imageDrawable;
            imageView.setImageDrawable(imageDrawable);
        }else{
            if(subclassType.equals("ViewMerchandiseDetail")){
                photoImage.setImageResource(R.drawable.no_photo);
            }
        }
    }
}
