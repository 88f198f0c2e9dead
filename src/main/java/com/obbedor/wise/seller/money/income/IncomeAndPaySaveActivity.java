/*
 * Lets a user record a new income or expense entry, or view and write back an existing one,
 * choosing the mode by whether an "Id" extra is present. In new-entry mode it requests a bill
 * number and the default account, and the user picks account, handler and project on selection
 * screens. Those screens report back through onActivityResult, and an optional photo is uploaded
 * as Base64 before the form is validated and submitted. In view mode it loads the record, fills
 * read-only fields and may offer a write-back button. Every server reply arrives in handle(),
 * which dispatches on the action name. Shaking the device sends a message through the handler that
 * opens the matching help page.
 */
package com.obbedor.wise.seller.money.income;

import android.Manifest;
import android.content.Context;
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
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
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
 * Acts as the click listener for the dropdowns, the type icon and the delete button. It is also
 * the AsyncImageLoader callback, so loaded remark images arrive in imageLoaded.
 */
public class IncomeAndPaySaveActivity extends BaseActivity implements
        View.OnClickListener, AsyncImageLoader.ImageCallback {
    TitleBarView titleBar = null;
    FinanacialManagementBusiness financialBusiness = null;
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    /**
     * Starts as income and is replaced by the "is_in" extra, then toggled by the type icon. It
     * decides the titles, labels, validation tips, the project list requested and the "1"/"2" type
     * code sent on save.
     */
    boolean isIncome = true;
    BankAccountBusiness bankAccountBusiness = null;
    /**
     * Stays empty until the default account or a chosen account supplies a branch. It is sent with
     * the save, passed to the handler selection screen, and compared on each account result to
     * decide whether the handler must be reset.
     */
    String branchId = "";
    Drawable drawable = null;
    /**
     * Request codes for the account, handler and project selection screens, told apart in
     * onActivityResult.
     */
    public static int INTENT_TO_ACCOUNT = 100;
    public static int INTENT_TO_USER = 101;
    public static int INTENT_TO_PROJECT = 102;
    private boolean contextPadAdded;
    private boolean contextPadShowing;
    private ContentPad contentPad;
    private View contentPadView;
    private ImageView incomePayTypeImage;
    private AsyncImageLoader imageLoader;
    private ImageView photoImage;
    private TextView photoTipText;
    private String imageUrl = "";
    /**
     * Local file URI of the picked or captured image. It is used for the format and size checks
     * and for decoding.
     */
    private Uri imageUri = null;
    private Bitmap bitmap = null;
    public static final int PHOTOHRAPH = 8;
    /**
     * One request code serves gallery, camera and crop results alike. onActivityResult therefore
     * tells them apart only by whether the returned intent carries data.
     */
    public static final int PHOTORESOULT = 10;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final int PHOTOZOOM = 9;
    /**
     * Menu id passed to every permission check here: view on open and on the delete button,
     * write-back on delete.
     */
    private String menuId = "110101";
    private DropDownView operateUserView = null;
    private DropDownView projectNameView = null;
    private DropDownView bankAccountView = null;
    /**
     * A non-empty value means view mode for an existing record. An empty value means a new entry.
     */
    private String billId = "";
    private String createUserId;
    /**
     * Receives messages posted by the shake sensor listener. Only what == 10 is acted on, and only
     * while no help page is already open, which keeps repeated shakes from stacking help screens.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==10){
                if(!BaseActivity.IsOpenHelpPage){
                    shakeAction();
                }
            }
        }
    };
    private String accountId = "";
    private String accountName = "";
    private String projectName = "";
    private String projectId = "";
    private String operateUserId = "";
    /**
     * Guards against double submission. It is set just before the save request and cleared by
     * handle() on a successful save or on any failed reply.
     */
    private boolean submitting = false;
    private String busiUserId;
    /**
     * Set when an upload reply brings back a non-empty URL, so that the next successful
     * imageLoaded caches the drawable locally. It is cleared there, so later loads do not write
     * the file again.
     */
    private boolean pendingImageSave = false;

    /**
     * 将Bitmap图片转换为Base64字符串
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        // Compresses at JPEG quality 70 into memory and encodes with Base64.DEFAULT, which wraps
        // lines every 76 characters. A null bitmap would throw here, so callers check first.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener must exist before onResume registers it. It wraps the handler so a detected
        // shake arrives as a message.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.runningaccount_save);
        initView();
    }

    /**
     * Builds the screen in one of two modes. View mode stops early if the user lacks view
     * permission. New-entry mode wires the pickers and the save button.
     */
    private void initView() {
        // The timeout dialog is considered only when the product type is not 2. For type 2 the
        // image remark section and its divider are hidden instead.
        if (2 != BusiUtil.getProductType()) {
            if (UserLoginInfo.getInstances().getIsDeadLine()) {
                showTimeoutDialog();
            }
        }
        if (BusiUtil.getProductType() == 2){
            findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
            findViewById(R.id.tv_image_remark).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }
        financialBusiness = new FinanacialManagementBusiness(this);
        bankAccountBusiness = new BankAccountBusiness(this);
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        operateUserView = (DropDownView) findViewById(R.id.operate_user);
        bankAccountView = (DropDownView) findViewById(R.id.bank_account);
        projectNameView = (DropDownView) findViewById(R.id.projectName);
        // Without the extra, the entry defaults to income.
        if (getIntent().hasExtra("is_in")) {
            isIncome = getIntent().getBooleanExtra("is_in", true);
        }
        if (getIntent().hasExtra("Id"))
            billId = getIntent().getStringExtra("Id");
        // View mode: without view permission the user gets a toast and the activity finishes. The
        // return skips the photo and layout setup below.
        if (StringUtil.isStringNotEmpty(billId)) {
            if (!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW)) {
                AndroidUtil.showToastMessage(this, getResources().getString(
                        R.string.no_perm), Toast.LENGTH_LONG);
                finish();
                return;
            }
            if (isIncome)
                titleBar.setTitle("收入详细");
            else
                titleBar.setTitle("支出详细");
            try {
                // The reply comes back asynchronously through handle() and is rendered by
                // initFormData. A JSONException here only logs, leaving the form empty.
                financialBusiness.queryInComeAndPayById(billId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The editable amount row is hidden in view mode. initFormData shows the amount in a
            // separate read-only field.
            findViewById(R.id.amt_ll).setVisibility(View.GONE);
        } else {
            queryBillNo();
            // The icon must be looked up before updateFormLabels, which sets its image and
            // visibility.
            incomePayTypeImage = (ImageView) findViewById(R.id.income_pay_type_img);
            incomePayTypeImage.setOnClickListener(this);
            updateFormLabels();
            // When the account set is locked (state 2), this shows an alert whose button finishes
            // the activity. Otherwise it does nothing here.
            canChangeStore();
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, (v) -> onSaveClick(v), "保存");
            try {
                // The reply ("ACT_querySystemAllDefault") is handled by applyDefaultAccount, which
                // pre-fills the account, branch and handler.
                saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            bankAccountView.setOnClickListener(this);
            operateUserView.setOnClickListener(this);
            projectNameView.setOnClickListener(this);
            findViewById(R.id.income_pay_type_img).setOnClickListener(this);
            findViewById(R.id.amt_ll).setVisibility(View.VISIBLE);
        }
        // The photo views are found after both branches because initFormData, the upload reply and
        // the image menus all use them.
        photoImage = (ImageView) findViewById(R.id.aa_photo);
        photoTipText = (TextView) findViewById(R.id.tv_pic);

        findViewById(R.id.rl_image_remark).setOnClickListener((v) -> onImageRemarkClick(v));
        findViewById(R.id.rl_image_remark).setOnLongClickListener((v) -> onImageRemarkLongClick(v));

        setupScrollLayout();
    }

    /**
     * The title bar save button goes straight to validation and submission.
     */
    private void onSaveClick(View v) {
        saveService();
    }

    /**
     * Image actions need online mode. With a bill or an uploaded image the click opens a
     * downloadable preview. Otherwise it opens the picker menu.
     */
    private void onImageRemarkClick(View v) {
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToastMessage(this, getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
            return;
        }
        if (StringUtil.isStringNotEmpty(billId) || StringUtil.isStringNotEmpty(imageUrl)) {
            Intent intent = new Intent(this, PreviewImageActivity.class);
            intent.putExtra("ImageUrl", imageUrl);
            intent.putExtra("CanDownload", true);
            startActivity(intent);
        } else {
            showContextPad(0);
        }
    }

    /**
     * Re-upload and delete are offered only once an image URL exists. Returning true consumes the
     * long press so the normal click does not also fire.
     */
    private boolean onImageRemarkLongClick(View v) {
        if (StringUtil.isStringNotEmpty(imageUrl))
            showContextPad(1);
        return true;
    }

    /**
     * Type 0 builds the gallery/camera/cancel picker and type 1 builds the re-upload/delete/cancel
     * menu. A new ContentPad is made on every call. Its view is produced by setup() before being
     * added as a window on the UI thread.
     */
    public void showContextPad(int type) {
        contentPad = new ContentPad(this);
        if (type == 0) {
            contentPad.addButton("从图库选择", R.drawable.btn_select_photo, (v) -> onPickFromGalleryClick(v), R.color.white);
            contentPad.addButton("拍照", R.drawable.btn_select_photo, (v) -> onTakePhotoClick(v), R.color.white);
            contentPad.addButton("取消", R.drawable.btn_cancel, (v) -> onCancelPadClick(v), R.color.text_color_two);
        } else if (type == 1) {
            contentPad.addButton("重新上传", R.drawable.btn_select_photo, (v) -> onReuploadImageClick(v), R.color.text_color_six);
            contentPad.addButton("删除", R.drawable.btn_select_photo, (v) -> onDeleteImageClick(v), R.color.red);
            contentPad.addButton("取消", R.drawable.btn_cancel, (v) -> onCancelImageMenuClick(v), R.color.text_color_two);
        }
        contentPadView = contentPad.setup();
        runOnUiThread(() -> showContentPadWindow());
        contextPadShowing = true;
        contentPad.setOutsideTouchEnable(true);
    }

    /**
     * Hides the menu and opens the system image picker. The chosen URI returns under PHOTORESOULT.
     */
    private void onPickFromGalleryClick(View v) {
        contentPad.hidden();
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * From Android M on, camera permission is checked at runtime. When it is missing, an alert is
     * shown and the camera is not opened.
     */
    private void onTakePhotoClick(View v) {
        contentPad.hidden();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int ret = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (ret != PackageManager.PERMISSION_GRANTED) {
                alert(getString(R.string.camera_user_error));
            }else{
                openCamera();
            }
        }else{
            openCamera();
        }
    }

    /**
     * Closes the picker menu without choosing a source.
     */
    private void onCancelPadClick(View v) {
        contentPad.hidden();
        contextPadShowing = false;
    }

    /**
     * Replaces the menu with the picker so the user can pick a new image, which goes through the
     * same upload path.
     */
    private void onReuploadImageClick(View v) {
        contentPad.hidden();
        showContextPad(0);
    }

    /**
     * Clears only the local URL and URI and restores the placeholder. A later save then sends an
     * empty imageUrl.
     */
    private void onDeleteImageClick(View v) {
        contentPad.hidden();
        imageUrl = "";
        photoImage.setImageResource(R.drawable.order_add_photo_btn);
        photoTipText.setText("上传纸质单据");
        imageUri = null;
    }

    /**
     * Closes the image management menu without changes.
     */
    private void onCancelImageMenuClick(View v) {
        contentPad.hidden();
        contextPadShowing = false;
    }

    /**
     * Adds the pad as a full-screen, non-focusable application panel anchored at the bottom. It is
     * added through WindowManager rather than into the layout.
     */
    private void showContentPadWindow() {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.FILL_PARENT;

        // An alpha of 140 out of 255 leaves the panel background about 55% opaque.
        contentPadView
                .findViewById(R.id.contentpdpanel).getBackground()
                .setAlpha(140);
        windowManager.addView(contentPadView, params);
        contextPadAdded = true;
    }

    /**
     * The camera writes to temp.jpg at the external storage root. When the result comes back with
     * no data, onActivityResult rebuilds the same path.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), "/temp.jpg")));
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Registers the amount field in the list the resizing layout is told not to hide, with the
     * product flag set off.
     */
    private void setupScrollLayout() {
        ResizeRelativeLayout contentContainer=
                (ResizeRelativeLayout) findViewById(R.id.rl_running_account_main);
        contentContainer.setHasProduct(false);
        List<View> doNotHide =new ArrayList<View>();
        doNotHide.add(findViewById(R.id.amt));
        contentContainer.setDoNotHideViewList(doNotHide);
    }

    /**
     * Returns false and shows a blocking alert when the inherited state is 2. Otherwise it returns
     * true.
     */
    @Override
    public boolean canChangeStore() {
        if(state==2) {
            alert(getString(R.string.sob_can_not_edit), (d, w) -> onSobEditDenied(d, w));
            return false;
        }
        return true;
    }

    /**
     * Dismissing the locked account set alert closes the screen.
     */
    private void onSobEditDenied(DialogInterface d, int w) {
        finish();
    }

    /**
     * Resets the date to today and clears the project. The project list is requested per type
     * (IsIn), so a project picked for the other type must not carry over. It then sets the titles,
     * labels and icon for the current type.
     */
    private void updateFormLabels() {
        ((DropDownView) findViewById(R.id.busiDate)).setText(CommonUtil.getNowDateStr());
        projectId = "";
        projectName = "";
        projectNameView.setText("", true);
        FormEditText amountView = (FormEditText) findViewById(R.id.amt);
        if (isIncome) {
            titleBar.setTitle("新增收入");
            bankAccountView.setOnlyLabel("收入账户");
            incomePayTypeImage.setImageResource(R.drawable.in_project_icon);
            incomePayTypeImage.setVisibility(View.VISIBLE);
            amountView.setLabel("收入金额");
        } else {
            titleBar.setTitle("新增支出");
            bankAccountView.setOnlyLabel("支出账户");
            incomePayTypeImage.setImageResource(R.drawable.out_project_icon);
            incomePayTypeImage.setVisibility(View.VISIBLE);
            amountView.setLabel("支出金额");
        }
    }

    /**
     * Requests the next bill number for type code "11" using the login contact and account set.
     * The reply is applied by setBillNoByType.
     */
    private void queryBillNo() {
        try {
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            financialBusiness.queryBillNoByType("11", contactId, sobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the reply JSON to hold Data.BillNo. A missing key throws JSONException, which
     * handle() catches, leaving the number field blank.
     */
    public void setBillNoByType(BusinessData data) throws JSONException {
        String billNo = data.getData().getJSONObject("Data")
                .getString("BillNo");
        ((FormEditText) findViewById(R.id.capitalNo)).setText(billNo);
    }

    /**
     * Leaves the screen.
     */
    public void goBack() {
        finish();
    }

    /**
     * Reads the form, validates the required fields, then submits once. The local projectName,
     * operateUserId and accountId shadow the fields and come from the views. projectId, branchId
     * and imageUrl are taken from the fields.
     */
    public void saveService() {
        try {
            String capitalNo = ((FormEditText) findViewById(R.id.capitalNo))
                    .getText();
            String amt = ((FormEditText) findViewById(R.id.amt)).getText();
            String remark = ((FormRemarkEditText) (findViewById(R.id.remark)))
                    .getText().toString();
            String busiDate = ((DropDownView) findViewById(R.id.busiDate))
                    .getText();

            String projectName = projectNameView.getText();
            String operateUserId = operateUserView.getSelectValue();
            String accountId = bankAccountView.getSelectValue();


            // Each JSONObject describes one check: tip text, required flag, value and field type.
            // The order here is the order of the rules passed to Validator.
            JSONArray array = new JSONArray();
            array.put(new JSONObject()
                    .put(Validator.Param_Tip, "账目类型")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, projectName)
                    .put(Validator.Param_FieldType, 2)
            );
            // The account tip follows the current type so the error message names the income or
            // the expense account.
            if (isIncome) {
                array.put(new JSONObject()
                        .put(Validator.Param_Tip, "收入账户")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, accountId)
                        .put(Validator.Param_FieldType, 2)
                );
            } else {
                array.put(new JSONObject()
                        .put(Validator.Param_Tip, "支出账户")
                        .put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, accountId)
                        .put(Validator.Param_FieldType, 2)
                );
            }
            array.put(new JSONObject()
                    .put(Validator.Param_Tip, "经手人")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, operateUserId)
                    .put(Validator.Param_FieldType, 2)
            );
            array.put(new JSONObject()
                    .put(Validator.Param_Tip, "金额")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, amt)
                    .put(Validator.Param_Type, 10));

            // Validator returns an object with a CanExecute flag and an error message. On failure
            // the message is shown in an alert and nothing is sent.
            JSONObject checkRet = Validator.validatorData(array);
            if (!checkRet.getBoolean(Validator.Param_CanExecute)) {
                this.alert(checkRet.getString(Validator.Param_ErrorMsg));
                return;
            }
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            String userId = UserLoginInfo.getInstances().getUserId();
            // A second tap while a save is in flight is ignored. handle() clears the flag on
            // success or failure.
            if(!submitting){
                submitting = true;
                // The type is sent as "1" for income and "2" for expense. imageUrl is empty when
                // no photo was uploaded or it was deleted.
                financialBusiness.saveIncomeAndPay(branchId, capitalNo, amt, remark,
                        busiDate, contactId, sobId, projectId, userId, isIncome ? "1" : "2",
                        operateUserId, accountId, imageUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every success branch is chosen by action name. Any failed reply, whatever the action, clears
     * submitting and shows the server message as a dialog. A JSONException anywhere in parsing is
     * only logged.
     */
    @Override
    public void handle(Object data, MessageType what) {
        // 处理请求返回的数据
        try {
            if (data instanceof BusinessData) {
                BusinessData busiData = (BusinessData) data;
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("tenementBusiness.SaveIncomeAndPay".equals(busiData.getActionName())) {
                        AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        // The shared reload flag is set before leaving, and submitting is cleared
                        // in case the screen stays alive.
                        BaseTabListActivity.isRunReloadOnce = true;
                        submitting = false;
                        goBack();
                    } else if ("ACT_UploadProductPhotoLogo".equals(busiData.getActionName())) {
                        imageUrl = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getString("ImageUrl");
                        findViewById(R.id.amt_ll).setVisibility(View.VISIBLE);
                        if (StringUtil.isStringNotEmpty(imageUrl)) {
                            // Must be set before the load starts so the imageLoaded callback knows
                            // to cache this image.
                            pendingImageSave = true;
                            imageLoader = new AsyncImageLoader(IncomeAndPaySaveActivity.this, false);
                            imageLoader.loadDrawableByPicasso(photoImage, imageUrl, null);
                            photoTipText.setText("查看详情");
                        } else {
                            photoImage.setImageResource(R.drawable.no_photo);
                            photoTipText.setText("上传纸质单据");
                            findViewById(R.id.add_custom).setVisibility(View.GONE);
                            findViewById(R.id.line1).setVisibility(View.GONE);
                            findViewById(R.id.line2).setVisibility(View.GONE);
                        }
                    } else if ("tenementBusiness.IncomeAndPay_QueryInComeAndPayById".equals(busiData.getActionName())) {
                        initFormData(busiData);
                    } else if ("tenementBusiness.QueryBillNoByType".equals(busiData.getActionName())) {
                        setBillNoByType(busiData);
                    } else if ("ACT_querySystemAllDefault".equals(busiData.getActionName())) {
                        applyDefaultAccount(busiData.getData().getJSONObject("Data"));
                    } else if ("tenementBusiness.ACT_IncomeAndPay_WriteBack".equals(busiData.getActionName())) {
                        // A successful write-back shows the server message, asks the list to
                        // reload and closes the screen.
                        AndroidUtil.showToastMessage(baseAct, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        BaseTabListActivity.isRunReloadOnce = true;
                        goBack();
                    }
                } else {
                    submitting = false;
                    sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the read-only detail view. Keys read with getString or getInt throw JSONException when
     * absent, aborting the fill. Optional keys go through BusiUtil.getValue.
     */
    public void initFormData(BusinessData busiData) throws JSONException {
        JSONObject objData = busiData.getData().getJSONObject(
                BusinessData.PARAM_DATA);
        int projectType = objData.getInt("ProjectType");
        String projectName = objData.getString("ProjectName");
        accountName = objData.getString("AccountName");
        String operateUserName = objData.getString("OperatorUserName");
        String busiDate = objData.getString("BusiDate");
        String capitalRemark = objData.getString("CapitalRemark");
        String capitalAmt = objData.getString("CapitalAmt");
        String writeBack = getIntent().getStringExtra("WriteBack");
        String capitalNo = BusiUtil.getValue(objData, "CapitalNo");

        String createDate = BusiUtil.getValue(objData, "CreateDate");
        String createUserName = BusiUtil.getValue(objData, "CreateUserName");

        imageUrl = BusiUtil.getValue(objData,"RemarkImage");

        TextView incomePayTypeStr = (TextView) findViewById(R.id.income_pay_type_str);
        DropDownView busiDateText = (DropDownView) findViewById(R.id.busiDate);

        FormRemarkEditText remarkText = (FormRemarkEditText) findViewById(R.id.remark);
        FormEditText amountText = (FormEditText) findViewById(R.id.income_pay_amt);

        FormEditText capitalNoText = (FormEditText) findViewById(R.id.capitalNo);
        TextView incomePayTypeText = (TextView) findViewById(R.id.income_pay_type);
        FormEditText projectNameText = (FormEditText) findViewById(R.id.projectName_detail);

        FormEditText createUser = (FormEditText) findViewById(R.id.createUser);
        FormEditText createDateText = (FormEditText) findViewById(R.id.createDate);

        // A ProjectType of 1 is shown as income, and any other value as expense. This matches the
        // "1"/"2" code sent on save.
        if (projectType == 1){
            incomePayTypeStr.setText("收入");
            amountText.setLabel("收入金额");
            bankAccountView.setOnlyLabel("收入账户");
        } else {
            incomePayTypeStr.setText("支出");
            amountText.setLabel("支出金额");
            bankAccountView.setOnlyLabel("支出账户");
        }
        projectNameText.setText(projectName);
        bankAccountView.setText(accountName, false);
        operateUserView.setText(operateUserName, false);
        busiDateText.setText(busiDate, false);
        remarkText.setText(capitalRemark);
        // The amount is formatted for display with the shared decimal-digit setting.
        amountText.setText(StringUtil.parseMoneySplitView(capitalAmt, BaseActivity.MoneyDecimalDigits));
        capitalNoText.setText(capitalNo);
        createUser.setText(createUserName);
        createDateText.setText(StringUtil.formatDateTime(createDate));

        imageLoader = new AsyncImageLoader(IncomeAndPaySaveActivity.this, false);

        // With an image, it loads through Picasso with no_photo as the fallback. Without one, the
        // whole image remark section and its divider are hidden.
        if (StringUtil.isStringNotEmpty(imageUrl)){
            AsyncImageLoader.loadImageByPicasso(photoImage,imageUrl,R.drawable.no_photo,this,false);
            photoTipText.setText("查看详情");
        } else {
            findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
            findViewById(R.id.tv_image_remark).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
            photoTipText.setText("上传纸质单据");
        }

        findViewById(R.id.create_info).setVisibility(View.VISIBLE);

        incomePayTypeStr.setVisibility(View.VISIBLE);
        findViewById(R.id.income_pay_type_str_ll).setVisibility(View.VISIBLE);
        // From here the form is locked: the dropdowns, date, remark and amount are set
        // non-editable and non-clickable. The type toggle icon is hidden.
        projectNameView.setState(false,false);
        projectNameView.setClickable(false);
        bankAccountView.setState(false,false);
        bankAccountView.setClickable(false);

        findViewById(R.id.income_pay_type_img).setVisibility(View.GONE);

        operateUserView.setState(false,false);

        busiDateText.setState(false,false);
        busiDateText.setClickable(false);

        remarkText.setCanEdit(false);

        amountText.setVisibility(View.VISIBLE);
        amountText.setState(false,false);
        amountText.setClickable(false);
        incomePayTypeText.setTextColor(getResources().getColor(R.color.detail_label));
        createUser.setState(false,false);
        createDateText.setState(false,false);

        // CanOperate defaults to true when the caller does not pass it.
        boolean canOperate = true;
        if(getIntent().hasExtra("CanOperate"))
            canOperate = getIntent().getBooleanExtra("CanOperate",true);

        // The write-back button appears only when the WriteBack extra is "0", CanOperate allows it
        // and the user has view permission. Write-back permission is checked again on click.
        if (writeBack.equals("0") && canOperate &&
                BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW)) {
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
            findViewById(R.id.delete).setOnClickListener(this);
        }
        capitalNoText.setVisibility(View.VISIBLE);
        projectNameView.setVisibility(View.GONE);
        projectNameText.setVisibility(View.VISIBLE);

        // The business user and creator ids are kept for the write-off permission check in
        // onClick.
        busiUserId = BusiUtil.getValue(objData,"BusiUserId");
        createUserId = BusiUtil.getValue(objData,"CreateUserId");
    }

    /**
     * Takes the first entry of DefaulstAccountList as the account and branch, and makes the
     * logged-in user the handler. A missing or empty list leaves all three unset, so the user must
     * pick them.
     */
    private void applyDefaultAccount(JSONObject defaultData) {
        try {
            if(defaultData.has("DefaulstAccountList")){
                JSONArray list = defaultData.getJSONArray("DefaulstAccountList");
                if(list.length() > 0){
                    accountId = list.getJSONObject(0).getString("AccountId");
                    accountName = list.getJSONObject(0).getString("AccountName");
                    branchId = list.getJSONObject(0).getString("BranchId");
                    bankAccountView.setText(accountId, accountName);
                    String userName = UserLoginInfo.getInstances().getUserName();
                    operateUserId = UserLoginInfo.getInstances().getUserId();
                    operateUserView.setText(operateUserId, userName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 裁剪图片方法实现
     */
    public void startPhotoZoom(Uri uri) {

        // Starts the system crop activity for a 1:1 crop at 600×600. The result is written to
        // imageUri rather than returned in the intent, and it comes back under PHOTORESOULT like
        // the other image sources.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, PHOTORESOULT);
    }


    /**
     * convert uri to bitmap
     */
    private Bitmap decodeImageUri(Uri photoUri) {
        // RGB_565 uses 2 bytes per pixel instead of 4. A 3000×4000 photo needs about 24,000,000
        // bytes instead of 48,000,000. It returns null when the stream cannot be opened or the
        // data does not decode.
        try (InputStream input = getContentResolver().openInputStream(photoUri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Dispatches results from the selection screens and image sources by request code. The
     * account, handler and project branches ignore a null intent.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == INTENT_TO_ACCOUNT && data != null) {
            this.accountId = data.getStringExtra("Id");
            String name = data.getStringExtra("Name");
            bankAccountView.setText(accountId,name);

            // When the chosen account's branch differs from the current one, the handler is reset
            // because handlers are listed per branch. If the new branch is the login branch, the
            // logged-in user becomes the handler. Otherwise the handler is cleared and must be
            // picked again.
            if (!branchId.equals(data.getStringExtra("BranchId"))) {
                branchId = data.getStringExtra("BranchId");
                if (branchId.equals(UserLoginInfo.getInstances().getBranchId())) {
                    String userName = UserLoginInfo.getInstances().getUserName();
                    operateUserId = UserLoginInfo.getInstances().getUserId();
                    operateUserView.setText(operateUserId, userName);
                } else {
                    operateUserId = "";
                    operateUserView.setText(operateUserId, "");
                }
            }
        } else if (INTENT_TO_USER == requestCode && data != null) {
            operateUserId = data.getStringExtra("Id");
            operateUserView.setText(operateUserId, data.getStringExtra("Name"));
        } else if (requestCode == INTENT_TO_PROJECT &&
                resultCode == 1 && data != null) {
            projectId = data.getStringExtra("SelectedId");
            projectName = data.getStringExtra("Name");
            projectNameView.setText(projectName, true);
        }else if (requestCode == PHOTORESOULT) {
            if (data != null) {
                if (data.getData() == null) return;
                if(data.getData().toString().startsWith("content://"))
                    imageUri = Uri.fromFile(new File(BusiUtil.getFilePathFromContentUri(data.getData(),getContentResolver())));
                else
                    imageUri = data.getData();
            }
            else if (resultCode == RESULT_OK){
                imageUri = Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory() + "/temp.jpg"));
            }
            if (imageUri != null){
                if (!imageUri.toString().contains(".jpg")
                        && !imageUri.toString().contains(".png")
                        && !imageUri.toString().contains(".JPG")
                        && !imageUri.toString().contains(".PNG")) {
                    AndroidUtil.showToastMessage(this,getString(R.string.picture_format_error),Toast.LENGTH_SHORT);
                    return;
                }

                // The limit is 4 MiB (4,194,304 bytes) when the reported phone model equals the
                // single string checked here, and 6 MiB (6,291,456 bytes) for every other model.
                // An exception while checking is logged and the image still goes on.
                try{
                    File toFile = new File(imageUri.getPath());
                    if(AndroidUtil.getPhoneMode().equals("MI 2SC")){
                        if (toFile.length() > 1024 * 1024 * 4) {
                            AndroidUtil.showToastMessage(this,getString(R.string.picture_larger_4),Toast.LENGTH_LONG);
                            return;
                        }
                    } else if (toFile.length() > 1024 * 1024 * 6) {
                        AndroidUtil.showToastMessage(this,getString(R.string.picture_too_larger),Toast.LENGTH_LONG);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After decoding, the image is Base64-encoded at quality 70, saved through
                // FileUtil and uploaded. The upload reply returns in handle() as
                // "ACT_UploadProductPhotoLogo".
                bitmap = decodeImageUri(imageUri);
                if (bitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

                    String imagePath = getBitmapStrBase64(bitmap);
                    FileUtil.saveBitmap(bitmap);
                    try {
                        saleAndStorageBusiness.uploadProductPhoto(imagePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Handles the type toggle, the three selection pickers and the write-back button by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Toggling the type clears the project and reapplies the labels, which also resets the
        // date to today.
        if (id == R.id.income_pay_type_img) {
            if (isIncome) {
                incomePayTypeImage
                        .setImageResource(R.drawable.out_project_icon);
                isIncome = false;
            } else {
                incomePayTypeImage
                        .setImageResource(R.drawable.in_project_icon);
                isIncome = true;
            }
            projectId = "";
            projectName = "";
            projectNameView.setText(projectName, true);
            updateFormLabels();
        } else if (id == R.id.bank_account) {
            Intent it = new Intent();
            it.putExtra("SelectedId", accountId);
            it.putExtra("ActionType", "2");
            it.putExtra("SelectType", "1");
            // Users outside the system branch only see their own branch's accounts. System branch
            // users pass an empty branch.
            it.putExtra("BranchId",!UserLoginInfo.getInstances().getIsSysBranch()?
                    UserLoginInfo.getInstances().getBranchId(): "");
            it.putExtra("ShowPayAccount", false);
            it.putExtra("ClassType", WiseActions.IncomeAndPaySave_Action);
            it.setAction(WiseActions.CommonHasHeadSelect_Action);
            startActivityForResult(it, INTENT_TO_ACCOUNT);
        } else if(id == R.id.operate_user){
            // The handler needs an account first because the handler list is filtered by the
            // account's branch.
            if (StringUtil.isStringEmpty(bankAccountView.getText())) {
                if (isIncome) {
                    Toast.makeText(baseAct, "请先选择收入账户", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(baseAct, "请先选择支出账户", Toast.LENGTH_LONG).show();
                }

            } else {
                Intent it = new Intent();
                // The picker preselects the logged-in user when no handler has been chosen yet.
                it.putExtra("SelectedId", StringUtil.isStringEmpty(operateUserId)?
                        UserLoginInfo.getInstances().getUserId():operateUserId);
                it.putExtra("ActionType", "3");
                it.putExtra("SelectType", "1");
                it.putExtra("BranchId", branchId);
                it.putExtra("ClassType", WiseActions.IncomeAndPaySave_Action);
                it.setAction(WiseActions.CommonHasHeadSelect_Action);
                startActivityForResult(it, INTENT_TO_USER);
            }
        }else if(id == R.id.projectName) {
            Intent intent = new Intent();
            intent.putExtra("SelectedId", projectId);
            intent.putExtra("Name", projectName);
            intent.putExtra("IsIn", isIncome);
            intent.putExtra("ClassType", WiseActions.IncomeAndPaySave_Action);
            intent.setAction(WiseActions.CommonSelect_Action);
            startActivityForResult(intent, INTENT_TO_PROJECT);

        } else if (id == R.id.delete) {
            // Write-back needs both the write-back menu permission and the permission to write off
            // this bill, which is judged from its creator and business user.
            if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_WB) || !BusiUtil.getWriteOffOtherBillPerm(createUserId,busiUserId)) {
                AndroidUtil.showToastMessage(this,getString(R.string.no_perm_writeback),Toast.LENGTH_SHORT);
                return;
            }

            // A global login flag can forbid edits to the account set even when permissions allow
            // them.
            if(!LoginActivity.IsCanEditData){
                AndroidUtil.showToastMessage(this,getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
                return;
            }

            // The request is sent only after the user confirms. The reply is handled in handle()
            // under the write-back action.
            confirm(getString(R.string.writeback_bill_tip),(d,w)-> writeBackBill(d,w));
        }
    }

    /**
     * Sends the write-back for the loaded bill. A JSONException is only logged.
     */
    private void writeBackBill(DialogInterface d,int w) {
        try {
            financialBusiness.writeBack(billId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The accelerometer listener is registered on resume and released in onStop, so shakes are
     * only detected while the screen is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 传感器
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 释放传感器
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Picks the help module from two facts: detail versus new entry (billId) and income versus
     * expense.
     */
    public void shakeAction(){
        Intent intent = new Intent();
        intent.setClass(baseContext,HelpPageActivity.class);
        if(StringUtil.isStringNotEmpty(billId)) {//详情页面
            if(isIncome)
                intent.putExtra("ModuleId", HelpCenterModuleIdConstant.InComePay_In_Detail);
            else
                intent.putExtra("ModuleId", HelpCenterModuleIdConstant.InComePay_Out_Detail);
        }else{
            if(isIncome)
                intent.putExtra("ModuleId", HelpCenterModuleIdConstant.InComePay_In_Add);
            else
                intent.putExtra("ModuleId", HelpCenterModuleIdConstant.InComePay_Out_Add);
        }
        startActivity(intent);
    }

    private boolean saveBitmapToCache(String imageUrl) {
        String imageName = "";
        try {
            imageName = MD5.md5(imageUrl) + imageUrl
                    .substring(imageUrl.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }

        File productPhotoPath = new File(getProductPhotoCachePath());

        try {
            if (!productPhotoPath.exists()) {
                productPhotoPath.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File imageFile = new File(getProductPhotoCachePath() + imageName);
        // An old file of the same name is removed so createNewFile can create a fresh one. If
        // creation reports false, nothing is written and the method still returns true.
        if (imageFile.exists()) {
            imageFile.delete();
        }

        try {
            boolean newFile = imageFile.createNewFile();
            if (newFile) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imageFile);
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                    return false;
                }
                // Writes at quality 70. Open, flush and close failures each return false.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);

                try {
                    fos.flush();
                } catch (IOException e) {

                    e.printStackTrace();
                    return false;
                }
                try {
                    fos.close();
                } catch (IOException e) {

                    e.printStackTrace();
                    return false;
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Called by AsyncImageLoader when a load ends. A successful first load after an upload
     * converts the drawable to a bitmap and caches it under the imageUrl field, not the parameter.
     * A failed load shows the placeholder only when subclassType is "ViewMerchandiseDetail".
     */
    @Override
    public void imageLoaded(ImageView imageView, Drawable drawable,
                            String imageUrl) {

        if (drawable != null) {
            if(pendingImageSave) {
                pendingImageSave = false;
                bitmap = AndroidUtil.drawableToBitamp(drawable);
                saveBitmapToCache(this.imageUrl);
            }
            this.drawable = drawable;
            imageView.setImageDrawable(drawable);
        } else {
            if (subclassType.equals("ViewMerchandiseDetail")) {
                photoImage.setImageResource(R.drawable.no_photo);
                photoTipText.setText("上传纸质单据");
            }
        }
    }
}
