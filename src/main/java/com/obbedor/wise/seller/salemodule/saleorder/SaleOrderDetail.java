/*
 * Shows one sale order fetched from the server and lets the user print it, copy it into a new
 * order, edit it, audit or reverse-audit it, turn it into a sale, close it, or attach a paper-bill
 * image. initViews sends several asynchronous requests, and each reply comes back through handle,
 * which routes it by action name to initFormData (order fields and product rows),
 * handleTurnSaleData (sales already made from this order), the print settings or the
 * account-period state. initFormData fills shared fields such as saleData, auditState, billState
 * and writeBack, and the click handlers read them later, so those handlers depend on the order
 * having loaded. After a close, an audit change or a return from an editor, the rows are cleared
 * and the order is queried again.
 */
package com.obbedor.wise.seller.salemodule.saleorder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillDetailUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one sale order. The activity is its own click listener for the load-more,
 * audit, turn-to-sale and close buttons, while the remaining views get lambda listeners.
 */
public class SaleOrderDetail extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the inflated product rows. It is emptied before every reload because
     * appendProductItems only ever adds views.
     */
    LinearLayout listLayout = null;

    /**
     * Number of product pages already appended. appendProductItems increments it before computing
     * its range, so 0 means no rows shown and every reload must reset it to 0.
     */
    int pageIndex = 0;

    /**
     * Order state string from saleData. '2' shows the completed icon, hides the action bar and
     * hides each row's status icon. On close, '1' produces a warning that untransferred quantity
     * remains, and '0' produces a plain confirmation.
     */
    String billState = "";

    /**
     * '0' means unaudited and '1' audited. toggleAuditState flips it right after a successful
     * audit call, and the following reload overwrites it with the server value.
     */
    String auditState = "";

    private SaleOrderBusiness saleOrderBusiness = null;
    private String isOpenTaxRate = "";
    /**
     * One map per order detail line, with every value passed through
     * StringUtil.objectToDoubleString. Each reload clears it before initFormData appends to it
     * again.
     */
    private List<Map<String, Object>> productDataList = new ArrayList<Map<String, Object>>();
    /**
     * Sales already created from this order, as returned by queryRelateSale. It is replaced by an
     * empty array before a reload re-queries it.
     */
    private JSONArray turnSaleArray = new JSONArray();
    private List<View> itemViews = null;


    private SaleAndStorageBusiness saleStorageBusiness;

    /**
     * Request code shared by the gallery pick, the camera capture and the upload util, so both
     * kinds of result reach the same upload handling in onActivityResult.
     */
    public static final int PHOTORESOULT = 13;// 结果

    /**
     * Number of product rows added per page, both on first load and on each load-more tap.
     */
    public static final int Page_Size = 15;

    public static final String IMAGE_UNSPECIFIED = "image/*";
    private ContentPad contentPad;
    private View contentPadView;
    private String saleId = "";
    private String saleNo = "";
    /**
     * 0 shows the sale type as retail and any other value as wholesale. shakeAction also adds a
     * help module id only when this is 1.
     */
    private int billType = 0;
    /**
     * Creator of the order. It feeds the close-permission check in onClick and the BusiInfo sent
     * with an image upload.
     */
    private String createUserId;
    private String branchId;
    /**
     * 此接口处理接收到的消息，在此处将是一些从别的线程获取信息
     */
    Handler messageHandler = new Handler() {
        // Message 10 is what the shake listener built in onCreate sends. It opens help only while
        // IsOpenHelpPage is false, so repeated shakes don't stack help pages.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                if (!IsOpenHelpPage)
                    shakeAction();
            }

        }
    };

    /**
     * Whole order JSON from the last load. It becomes the print payload and the SaleDetail extra
     * for the editors, and getSOBState adds the image path and name to it before a copy.
     */
    private JSONObject saleData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener must exist before onResume registers it with the accelerometer.
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
        setContentView(R.layout.sale_order_detail);

        initViews();
    }

    private void initViews() {

        // Without the extra, saleMode keeps its default of 1, the regular order mode. Any other
        // value falls to the online branch below, which changes the labels and saleTypeName.
        if (getIntent().hasExtra("SaleType")) {
            saleMode = getIntent().getIntExtra("SaleType", 1);
        }

        String title = "销售订单详细";
        if (saleMode == 1) {
            title = "销售订单详细";
            if (BusiUtil.getProductType() == 51) {
                title = "门店订单详细";
                ((TextView) findViewById(R.id.sale_product)).setText("门店订单商品");
            }
        } else {
            ((TextView) findViewById(R.id.sale_product)).setText("线上订单商品");
            title = "线上订单详细";
            saleTypeName = "线上";
        }
        // The title and labels are worked out first, but a user without view permission leaves the
        // screen here, before any request is sent.
        if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
            return;
        }

        // Starts as an empty object so the print menu and the click handlers never read null
        // before the order reply arrives.
        saleData = new JSONObject();
        listLayout = (LinearLayout) findViewById(R.id.listView);
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        listLayout.removeAllViews();
        itemViews = new ArrayList<View>();
        findViewById(R.id.load_more).setOnClickListener(this);

        // Its reply reaches handle while pendingCopy is still false, so the result is only stored
        // in state for the stocktaking check on the audit button.
        querySOBState();
        try {
            // Type '9' asks for the sale-order print settings. The reply sets the paper width
            // type, the font enlargement flag, and the header and footer used by the print menu.
            saleStorageBusiness.getSettingByUserIdAndType("9");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saleOrderBusiness = new SaleOrderBusiness(this);
        financeBusiness = new FinanacialManagementBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(title);

        // Screens opened with CanOperate false get no title menu, so no print or copy-new entries
        // appear there.
        if (getIntent().getBooleanExtra("CanOperate", true)) {
            initTitleMenu();
            if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB)) {
                findViewById(R.id.delete_sale).setVisibility(View.GONE);
            }

        }
        // Both queries go out back to back, and their replies return to handle as separate actions
        // in whatever order they arrive.
        saleId = getIntent().getStringExtra("SaleId");
        try {
            saleOrderBusiness.querySaleOrderById(saleId, "", "");
            saleOrderBusiness.queryRelateSale(saleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.audit_btn).setOnClickListener(this);
        findViewById(R.id.turn_sale).setOnClickListener(this);

        // The reply, ACT_getDefaultPrintDeviceByUserId, sets printIp and printDeviceName for the
        // print menu.
        loadDefaultPrintDevice();

        FormEditText sale_no = (FormEditText) findViewById(R.id.saleNo);

        // Tapping the sale number row copies the number currently shown in the form field.
        findViewById(R.id.ll_sale_no).setOnClickListener(view -> {
            copySaleNo(sale_no, view);
        });

    }

    /**
     * The success toast appears before the clipboard write. The copied text is whatever the
     * FormEditText holds at that moment.
     */
    private void copySaleNo(FormEditText faet_sale_no, View view) {
        AndroidUtil.showToast("复制单号成功");
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", faet_sale_no.getText());
        cmb.setPrimaryClip(clipData);

    }


    /**
     * Path of the attached paper-bill image. An empty value means none is attached, which switches
     * the remark area from preview to upload.
     */
    private String busiFilePath = "";
    private String busiFileName = "";

    /**
     * Called at the end of each initFormData and after every successful upload, so the label and
     * thumbnail always follow the current busiFilePath.
     */
    private void initImageRemark() {
        // 如果有纸质单据，显示查看详情
        TextView tv_pic = (TextView) findViewById(R.id.tv_pic);
        ImageView aa_photo = (ImageView) findViewById(R.id.aa_photo);
        if (StringUtil.isStringNotEmpty(busiFilePath)) {
            AsyncImageLoader.loadImageByPicasso(aa_photo, busiFilePath, R.drawable.no_photo, this);
            tv_pic.setText("查看详情");
        } else {
            tv_pic.setText("上传纸质单据");
        }
        //点击进入大图查看
        findViewById(R.id.rl_image_remark).setOnClickListener(v -> {
            onImageRemarkClick(v);
        });

        // 在线版才显示图片备注
        if (BusiUtil.getProductType() == 2 || !BusiUtil.isOnlinePattern()) {
            findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
        }


    }

    /**
     * The checks run in order: online mode, add permission, then whether the account period still
     * allows edits. The first one that fails shows its toast and stops the click.
     */
    private void onImageRemarkClick(View v) {
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToastMessage(SaleOrderDetail.this, getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
            return;
        }

        if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD)) {
            AndroidUtil.showToastMessage(SaleOrderDetail.this, getResources().getString(R.string.no_perm), Toast.LENGTH_SHORT);
            return;
        }

        if (!LoginActivity.IsCanEditData) {  //结存关帐
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return;
        }

        // With an image attached, the tap only opens a downloadable preview. The upload pad
        // appears only when there is no image yet.
        if (StringUtil.isStringNotEmpty(busiFilePath)) {
            Intent intent = new Intent(this, PreviewImageActivity.class);
            intent.putExtra("ImageUrl", busiFilePath);
            intent.putExtra("CanDownload", true);
            startActivity(intent);
        } else {
            // BusiInfo carries the order id, number, branch and creator so the upload util can
            // attach the file to this order.
            BusiInfo busiInfo = new BusiInfo(saleId, saleNo, BusiUtil.getValue(saleData, "BranchId"), createUserId);
            imageUploadUtil.setBusiInfo(busiInfo);
            imageUploadUtil.showContextPad();
        }

    }

    /**
     * Builds two parallel lists in which the label at index i belongs to the action at index i.
     * The more button is placed only if at least one entry was added.
     */
    private void initTitleMenu() {
        List<String> menuStrs = new LinkedList<String>();
        List<View.OnClickListener> menuActions = new LinkedList<View.OnClickListener>();

        boolean isShowMore = false;
        if (BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_PRINT)) {// 打印权限
            menuStrs.add("打印");
            menuActions.add(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Chooses the print target in three ways. With quick print on and a saved
                    // printer IP, it goes straight to immediate printing. With quick print on and
                    // no IP, it goes to the Bluetooth action. Otherwise it opens a preview screen,
                    // and the one that takes a header and footer is used when the paper width type
                    // is '4'.
                    if (saleData != null) {
                        titleBar.popupWindow.dismiss();
                        Intent intent;
                        if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                            if (StringUtil.isStringNotEmpty(printIp)) {
                                intent = new Intent(
                                        "com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                                intent.putExtra("PrintIP", printIp);
                                intent.putExtra("DeviceName", printDeviceName);
                                intent.putExtra("SaleOrderType", saleMode);
                            } else {
                                intent = new Intent(WiseActions.Bluetooth_Action);
                                intent.putExtra("SaleOrderType", saleMode);
                            }
                        } else {
                            // printWidthType stays empty until the settings reply arrives, so a
                            // tap before then uses the plain preview screen.
                            if (printWidthType.equals("4")) {
                                intent = new Intent(baseContext, PrintPreviewAFActivity.class);
                                intent.putExtra("header", printHeader);
                                intent.putExtra("footer", printFooter);
                            } else {
                                intent = new Intent(baseContext, PrintPreviewActivity.class);
                            }
                            if (StringUtil.isStringNotEmpty(printIp)) {
                                intent.putExtra("PrintIP", printIp);
                                intent.putExtra("DeviceName", printDeviceName);
                            }

                            intent.putExtra("SaleOrderType", saleMode);
                        }
                        // Every route gets the full order JSON, the warehouse name, print type '9'
                        // and the font enlargement flag, on top of the route-specific extras
                        // above.
                        String WarehouseName = BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_WarehouseName);
                        intent.putExtra("classType", "SaleOrderDetail");
                        intent.putExtra("PrintData", saleData.toString());
                        intent.putExtra("WarehouseName", WarehouseName);// 仓库名称
                        intent.putExtra("Type", "9");// 销售订单
                        intent.putExtra("FontSizeEnlarge", enlargeFont);
                        startActivity(intent);
                    }
                }
            });
            isShowMore = true;
        }

        // Copy-new is offered only in saleMode 1, never for online orders.
        if (BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD) && saleMode == 1) {
            menuStrs.add("复制新增");
            menuActions.add(view -> {
                onCopyNewClick(view);
            });
            isShowMore = true;
        }

        if (isShowMore) {
            titleBar.setBtnRightThird(R.drawable.title_more_btn, menuActions, menuStrs, "更多");
        }

    }


    /**
     * Copying doesn't start here. It sets pendingCopy and re-queries the account-period state, and
     * when the reply arrives handle sees the flag and calls getSOBState, which opens the editor.
     */
    private void onCopyNewClick(View o) {
        if (!LoginActivity.IsCanEditData) { //结存关帐
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return;
        }

        this.titleBar.popupWindow.dismiss();
        querySOBState();
        pendingCopy = true;
    }

    /**
     * Built with PHOTORESOULT and type '31'. onActivityResult passes every result to it, and
     * onImageRemarkClick opens its pad.
     */
    private BillDetailUploadImageUtil imageUploadUtil = new BillDetailUploadImageUtil(this, PHOTORESOULT, "31");//销售订单

    /**
     * Builds a three-button pad (gallery, camera, cancel). The window is attached on the UI
     * thread, and outside touches are then enabled on the pad.
     */
    public void showContextPad() {
        contentPad = new ContentPad(this);
        contentPad.addButton("从图库选择", R.drawable.btn_select_photo, view -> {
            onPickPhotoClick(view);
        }, R.color.white);
        contentPad.addButton("拍照", R.drawable.btn_select_photo, view -> {
            onTakePhotoClick(view);
        }, R.color.white);
        contentPad.addButton("取消", R.drawable.btn_cancel, view -> {
            onCancelPhotoClick(view);
        }, R.color.text_color_two);
        contentPadView = contentPad.setup();
        runOnUiThread(() -> {
            showContextPadWindow();
        });
        contentPad.setOutsideTouchEnable(true);
    }


    /**
     * The pick is limited to image MIME types, and the result returns under PHOTORESOULT.
     */
    private void onPickPhotoClick(View v) {
        contentPad.hidden();

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        startActivityForResult(intent, PHOTORESOULT);// 取图片
    }

    /**
     * The camera writes the picture to temp.jpg in the external storage root. The result also
     * returns under PHOTORESOULT.
     */
    private void onTakePhotoClick(View v) {
        contentPad.hidden();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定调用相机拍照后照片的储存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/temp.jpg")));

        startActivityForResult(intent, PHOTORESOULT);
    }

    private void onCancelPhotoClick(View v) {
        contentPad.hidden();
    }

    /**
     * Attaches the pad as its own application panel window, full width and anchored to the bottom.
     * FLAG_NOT_FOCUSABLE leaves key focus with the activity, and an alpha of 140 out of 255 makes
     * the panel background about 55% opaque.
     */
    private void showContextPadWindow() {
        // 获取WindowManager
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
        mLayoutParams.gravity = Gravity.BOTTOM;
        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        View pan = contentPadView.findViewById(R.id.contentpdpanel);
        pan.getBackground().setAlpha(140);
        mWindowManager.addView(contentPadView, mLayoutParams);
    }


    /**
     * An empty value means no default printer, which sends quick print to the Bluetooth action.
     * Only a reply with HasData true fills it.
     */
    private String printIp = "";
    private String printDeviceName;
    /**
     * Inserted into the multi-warehouse audit messages. initViews changes it to the online label
     * when saleMode is not 1.
     */
    private String saleTypeName = "销售";

    /**
     * Uses a separate business instance, but the reply still arrives through this activity's
     * handle.
     */
    private void loadDefaultPrintDevice() {
        SaleAndStorageBusiness saleStorageBusiness = new SaleAndStorageBusiness(SaleOrderDetail.this);
        try {
            saleStorageBusiness.getDefaultPrintDeviceByUserId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * A missing or empty related-sale array hides the whole related section. Otherwise the list is
     * rebuilt from scratch, and a JSON error only logs.
     */
    private void handleTurnSaleData(BusinessData busiData) {
        try {
            turnSaleArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
            if (turnSaleArray == null || turnSaleArray.length() == 0) {
                LinearLayout ll_turn_sale = (LinearLayout) findViewById(R.id.ll_turn_sale);
                ll_turn_sale.setVisibility(View.GONE);
                return;
            }
            showTurnSaleList();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the user has multi-warehouse on or the order was saved with IsMultiWarehouse 1.
     * Nothing resets it, so once set it stays true across reloads.
     */
    private boolean isMultiWarehouse = false;

    /**
     * Fills every form field from the order reply and then appends the first page of rows. Product
     * lines are added to productDataList without clearing it, so every caller that reloads clears
     * the list and resets pageIndex first, as handle and onActivityResult do. A JSON error escapes
     * to handle's catch.
     */
    public void initFormData(BusinessData date) throws JSONException {
        JSONObject busiData = date.getData();
        saleData = busiData.getJSONObject(BusinessData.PARAM_DATA);
        JSONArray productList = saleData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
        for (int i = 0; i < productList.length(); i++) {
            JSONObject product = productList.getJSONObject(i);
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = product.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                Object value = product.get(key);
                map.put(key, StringUtil.objectToDoubleString(value));

            }
            productDataList.add(map);
        }
        ((FormEditText) findViewById(R.id.saleNo)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_SaleNo));
        ((FormEditText) findViewById(R.id.client)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_ClientName));
        if (saleData.has(SaleModifyDataAdapter.PARAM_BillType)) {
            billType = saleData.getInt(SaleModifyDataAdapter.PARAM_BillType);
        }
        ((FormEditText) findViewById(R.id.sale_type)).setText((billType == 0) ? "零售" : "批发");

        clientRank = saleData.getString("ClientRank");
        try {
            ((FormEditText) findViewById(R.id.totalAmt)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_SaleAmt));
        } catch (Exception e) {
        }

        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || BusiUtil.getValue(saleData, "IsMultiWarehouse", 0) == 1) {
            isMultiWarehouse = true;
        }
        String Deposit = BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_Deposit);

        // The deposit section appears only when the deposit parses to a nonzero number. Unaudited
        // orders show a read-only copy of the amount, and audited ones show the tappable deposit
        // row.
        if (StringUtil.isStringNotEmpty(Deposit)
                && StringUtil.strToDouble(Deposit).doubleValue() != 0.0) {
            auditState = BusiUtil.getValue(saleData, "AuditState");
            if (auditState.equals("0")) {
                findViewById(R.id.rl_deposit).setVisibility(View.GONE);
                findViewById(R.id.tv_deposit_copy).setVisibility(View.VISIBLE);
                ((FormEditText) findViewById(R.id.tv_deposit_copy)).setText(StringUtil.parseMoneyView(Deposit,
                        MoneyDecimalDigits));
            } else {
                ((TextView) findViewById(R.id.tv_deposit)).setText(StringUtil.parseMoneyView(Deposit,
                        MoneyDecimalDigits));
                findViewById(R.id.tv_deposit_copy).setVisibility(View.GONE);
                findViewById(R.id.rl_deposit).setVisibility(View.VISIBLE);
            }
            JSONArray turnList = null;
            // The flow screen is wired only when TurnList exists. buildOrderFlowInfo reads the
            // same array again to build its bill list.
            if (saleData.has("TurnList") && saleData.getJSONArray("TurnList") != null) {
                turnList = saleData.getJSONArray("TurnList");
                SaleOrderDetailDepositActivity.OrderFlowInfo orderFlowInfo = buildOrderFlowInfo(saleData);
                findViewById(R.id.rl_deposit).setOnClickListener(v -> onDepositClick(orderFlowInfo, v));
            }

            // Runs even when turnList is null, in which case restDeposit is simply the full
            // deposit.
            calcRestDeposit(Deposit, turnList);
            if (saleData.has("AccountName")) {
                FormEditText accountName = (FormEditText) findViewById(R.id.fet_account);
                accountName.setVisibility(View.VISIBLE);
                accountName.setText(BusiUtil.getValue(saleData, "AccountName"));
            }
        } else {
            findViewById(R.id.fet_account).setVisibility(View.GONE);
        }

        if (saleData.has("IsOpenTaxRate")) {
            isOpenTaxRate = saleData.getString("IsOpenTaxRate");
        }

        busiFilePath = BusiUtil.getValue(saleData, "BusiFilePath");
        branchId = BusiUtil.getValue(saleData, "BranchId");
        saleNo = BusiUtil.getValue(saleData, "SaleNo");
        busiFileName = BusiUtil.getValue(saleData, "BusiFileName");


        // With no IsOpenTaxRate value, tax shows only for orders that still carry a nonzero
        // amount. With a value, tax is hidden only when the flag isn't '1' and the amount is zero.
        // For example, flag '0' with TaxAmt '12.5' stays visible.
        if (StringUtil.isStringEmpty(isOpenTaxRate)) {
            if (StringUtil.isStringNotEmpty(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_TaxAmt)) && StringUtil.strToDouble(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_TaxAmt)).doubleValue() != 0.0)  //非纳税 并且有纳税就显示（历史订单数据）
            {
                ((FormEditText) findViewById(R.id.taxAmt)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));
                ((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
            } else {
                ((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
            }
        } else {
            if (!"1".equals(isOpenTaxRate) &&
                    0d == StringUtil.strToDouble(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_TaxAmt)).doubleValue()) {
                ((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
            } else {
                ((FormEditText) findViewById(R.id.taxAmt)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));
                ((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);

            }
        }

        ((FormEditText) findViewById(R.id.taxAmt)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));
        String otherAmt = "";
        if (saleData.has(SaleModifyDataAdapter.PARAM_OtherAmt)) {
            otherAmt = saleData.getString(SaleModifyDataAdapter.PARAM_OtherAmt);
        }
        ((FormEditText) findViewById(R.id.otherFee)).setText(otherAmt);

        ((FormEditText) findViewById(R.id.fareceAmt)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_FAReceAmt));
        ((FormEditText) findViewById(R.id.busiDate)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_SaleDate).substring(0, 10));

        // Every product type except 2 gets a role suffix on the seller name: empty or '0'
        // SaleUserType is marked as staff and '1' as a shopping guide. Any other value leaves the
        // name bare.
        String saleUserName = BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_SaleUserName);
        String SaleUserType = BusiUtil.getValue(saleData, "SaleUserType");
        if (2 != BusiUtil.getProductType()) {
            if (StringUtil.isStringEmpty(SaleUserType) || "0".equals(SaleUserType)) {
                saleUserName = saleUserName + "（员工）";
            } else if ("1".equals(SaleUserType)) {
                saleUserName = saleUserName + "（导购员）";
            }

        }

        ((FormEditText) findViewById(R.id.operUser)).setText(saleUserName);
        ((FormEditText) findViewById(R.id.createUser)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_CreateUserName));
        ((FormEditText) findViewById(R.id.createDate)).setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_CreateDate));
        ((EditText) findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(BusiUtil
                .getValue(saleData, SaleModifyDataAdapter.PARAM_SaleRemark)));


        FormEditText discount = (FormEditText) findViewById(R.id.discount);

        // DiscountType 0 shows a percentage and any other value shows the discount amount as
        // money. A rate such as '100.00' parses to 100 and prints as '100%', while '85' prints
        // unchanged as '85%'.
        int discountType = saleData.has(SaleModifyDataAdapter.PARAM_DiscountType) ? saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType) : 0;
        if (discountType == 0) {
            double discountRate = StringUtil.strToDouble(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_DiscountRate));
            if (discountRate == 100) {
                discount.setText("100%");
            } else {
                discount.setText(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_DiscountRate) + "%");
            }
        } else {
            discount.setText(StringUtil.parseMoneySplitView(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_DisAmt),
                    MoneyDecimalDigits));
        }

        // '2' shows the completed icon. Outside product type 1 it also hides the close button, and
        // it hides the action bar below.
        billState = BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_BillState);
        if ("2".equals(billState)) {
            findViewById(R.id.all_sale_icon).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.all_sale_icon).setVisibility(View.GONE);
        }

        // '0' means the order is still open. Any other value hides the action bar and the close
        // button further down.
        writeBack = BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_WriteBack);

        // A closed order with no image hides the image area, because there is nothing to preview.
        if (writeBack.equals("1") && StringUtil.isStringEmpty(busiFilePath)) {
            findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
        }


        auditState = BusiUtil.getValue(saleData, "AuditState");

        // Rows are appended only after writeBack and billState are set, because each row's status
        // icon and untransferred line read them.
        appendProductItems();
        // For product type 1, the close button depends only on writeBack and the write-back
        // permission. Other types also need billState other than '2' and the CanOperate extra. The
        // block after this hides it anyway whenever the order is closed or read-only.
        if (BusiUtil.getProductType() == 1) {
            if (!"0".equals(writeBack) || !BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB)) {
                findViewById(R.id.delete_sale).setVisibility(View.GONE);
            } else {
                findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_sale).setOnClickListener(this);
            }
        } else { /* 单据状态为完成的情况下（即销售完成），删除按钮隐藏 */
            if ("0".equals(writeBack) && BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_WB) && !billState.equals("2") && getIntent().getBooleanExtra("CanOperate", true)) {
                findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_sale).setOnClickListener(this);
            } else {
                findViewById(R.id.delete_sale).setVisibility(View.GONE);
            }
        }

        // Button labels by state. Unaudited gives Edit and Audit. Audited with billState '0' gives
        // Reverse audit, hidden when HasNoPaySale is true, plus Turn to sale. '1' hides the left
        // button and keeps Turn to sale, and '2' hides the whole bar.
        if (!"0".equals(writeBack) || !getIntent().getBooleanExtra("CanOperate", true)) {
            findViewById(R.id.btn_ll).setVisibility(View.GONE);
            findViewById(R.id.delete_sale).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_ll).setVisibility(View.VISIBLE);
            Button audit_btn = (Button) findViewById(R.id.audit_btn);
            Button turn_sale = (Button) findViewById(R.id.turn_sale);
            audit_btn.setVisibility(View.VISIBLE);
            turn_sale.setVisibility(View.VISIBLE);

            // These labels decide what onClick does, because it branches on auditState rather than
            // on the button text.
            if ("0".equals(auditState)) {
                audit_btn.setText("编辑");
                turn_sale.setText("审核");
            } else {
                if ("0".equals(billState)) {
                    if (saleData.has("HasNoPaySale") && saleData.getBoolean("HasNoPaySale")) {
                        audit_btn.setVisibility(View.GONE);
                    } else {
                        audit_btn.setText("反审核");
                    }

                    turn_sale.setText("转销售");
                } else if ("1".equals(billState)) {
                    audit_btn.setVisibility(View.GONE);
                    turn_sale.setText("转销售");
                } else if ("2".equals(billState)) {
                    findViewById(R.id.btn_ll).setVisibility(View.GONE);
                }
            }
        }

        String receDate = BusiUtil.getValue(saleData, "ReceDate");
        String clientLink = BusiUtil.getValue(saleData, "ClientLink");
        String clientTel = BusiUtil.getValue(saleData, "ClientTel");
        String receAddress = BusiUtil.getValue(saleData, "ReceAddress");

        // The delivery block is hidden only when the date, contact, phone and address are all
        // empty. Otherwise each one shows, with replaceNullStr applied to all but the date.
        if (StringUtil.isStringEmpty(receDate) && StringUtil.isStringEmpty(clientLink)
                && StringUtil.isStringEmpty(clientTel) && StringUtil.isStringEmpty(receAddress)) {
            findViewById(R.id.send_ll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.send_ll).setVisibility(View.VISIBLE);

            TextView send_date = (TextView) findViewById(R.id.send_date);
            TextView link_man = (TextView) findViewById(R.id.link_man);
            TextView link_tel = (TextView) findViewById(R.id.link_tel);
            TextView send_address = (TextView) findViewById(R.id.send_address);
            send_date.setText(receDate);
            link_man.setText(StringUtil.replaceNullStr(clientLink));
            link_tel.setText(StringUtil.replaceNullStr(clientTel));
            send_address.setText(StringUtil.replaceNullStr(receAddress));


        }

        // The branch shows only for product type 1 in system-branch mode. In every case it is set
        // non-editable.
        DropDownView ll_branch = (DropDownView) findViewById(R.id.branch);
        if (1 == BusiUtil.getProductType()) {
            if (UserLoginInfo.getInstances().getIsSysBranch()) {
                ll_branch.setText(BusiUtil.getValue(saleData, "BranchName"), false);
                ll_branch.setVisibility(View.VISIBLE);
                ((FormEditText) findViewById(R.id.client)).setShowline(true);
            } else {
                ll_branch.setVisibility(View.GONE);
            }
        } else {
            ll_branch.setVisibility(View.GONE);
        }

        ll_branch.setState(false, false);

        // Both values feed the close-permission check in onClick.
        createUserId = BusiUtil.getValue(saleData, "CreateUserId");
        saleUser = BusiUtil.getValue(saleData, "SaleUser");


        // The rounding note shows when rounding is on or the order has a nonzero fraction amount,
        // except for online orders. An empty FractionAmt becomes '0' before it is formatted with
        // the price decimal digits.
        if ((UserLoginInfo.getInstances().getOddProcess() != 0 || BusiUtil.getValue(saleData, "FractionAmt", 0d) != 0d) && saleMode != 2) {
            String fareceAmt = BusiUtil.getValue(saleData, "FractionAmt");
            fareceAmt = StringUtil.isStringEmpty(fareceAmt) ? "0" : fareceAmt;
            fareceAmt = StringUtil.parseMoneyEdit(fareceAmt, UserLoginInfo.getInstances().getPriceDecimalDigits());
            ((FormEditText) findViewById(R.id.fareceAmt)).setSecondContent("已抹零" + fareceAmt);
        }


        initImageRemark();
    }




    /**
     * Hands the prebuilt flow info to the deposit screen. It was built once during initFormData,
     * not when the row is tapped.
     */
    private void onDepositClick(SaleOrderDetailDepositActivity.OrderFlowInfo data, View v) {
        Intent intent = new Intent(this, SaleOrderDetailDepositActivity.class);
        intent.putExtra("Data", data);
        startActivity(intent);
    }

    /**
     * Maps the order state as follows: unaudited and closed gives 2, audited and closed gives 1,
     * and any order with WriteBack 0 gives 3. For example, AuditState 1 with WriteBack 0 gives 3.
     * A missing WriteBack, AuditState, Deposit, SurplusDeposit or UpdateDate throws a
     * JSONException, which passes up through initFormData to handle.
     */
    private SaleOrderDetailDepositActivity.OrderFlowInfo buildOrderFlowInfo(JSONObject data) throws JSONException {
        List<SaleOrderDetailDepositActivity.OrderFlowInfo.BillInfoForOrderFlowInfo> billInfoList = new LinkedList<>();

        JSONArray turnList = data.getJSONArray("TurnList");

        for (int i = 0; i < turnList.length(); i++) {
            JSONObject json = turnList.getJSONObject(i);
            SaleOrderDetailDepositActivity.OrderFlowInfo.BillInfoForOrderFlowInfo item = new SaleOrderDetailDepositActivity.OrderFlowInfo.BillInfoForOrderFlowInfo(json);
            billInfoList.add(item);
        }

        int writeBack = data.getInt("WriteBack");
        int auditState = data.getInt("AuditState");
        int orderState;
        if (auditState == 0 && writeBack == 1) {
            orderState = 2;
        } else if (auditState == 1 && writeBack == 1) {
            orderState = 1;
        } else {
            orderState = 3;
        }

        return new SaleOrderDetailDepositActivity.OrderFlowInfo(
                data.getDouble("Deposit"), orderState,
                data.getString("SurplusDeposit"),
                DateUtil.parseTimeStrToDate(data.getString("UpdateDate")),
                billInfoList);
    }

    /**
     * Single entry point for every asynchronous reply, chosen by action name. A failed reply
     * clears pendingCopy, so a later account-state reply isn't taken for a copy request, and shows
     * the server message in a dialog.
     */
    @Override
    public void handle(Object data, MessageType outmsgType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData date = (BusinessData) data;
                JSONObject busiData = date.getData();
                if (busiData.getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_SaleOrder_QuerySaleOrderById".equals(date
                            .getActionName())) {
                        initFormData(date);
                    } else if ("ACT__SaleOrder_queryRelateSaleDetail".equals(date.getActionName())) {
                        handleTurnSaleData(date);
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(date.getActionName())) {
                        // The same action answers both the startup query and copy-new. pendingCopy
                        // tells them apart and is cleared after one use.
                        if (pendingCopy) {
                            getSOBState(date);
                            pendingCopy = false;
                        } else {
                            state = busiData.getInt(BusinessData.PARAM_DATA);
                        }
                    }  else if ("ACT_SaleOrder_WriteBackSaleOrder".equals(date.getActionName())) {
                        String message = busiData.getString(BusinessData.RP_Message);
                        // For product type 51, the server message has its order wording replaced
                        // with the store-order wording before it is shown.
                        AndroidUtil.showToastMessage(SaleOrderDetail.this, BusiUtil.getProductType() == 51 ? message.replace("销售订单", "门店订单") : message, Toast.LENGTH_LONG);
                        // Tells the list screen to reload once when it is shown again, so it
                        // reflects the closed order.
                        BaseListActivity.isRunReloadOnce = true;
                        findViewById(R.id.delete_sale).setVisibility(View.GONE);
                        findViewById(R.id.btn_ll).setVisibility(View.GONE);
                        // Resets paging and rows before re-querying, because initFormData appends
                        // to productDataList and listLayout.
                        pageIndex = 0;
                        productDataList.clear();
                        listLayout.removeAllViews();
                        saleOrderBusiness.querySaleOrderById(saleId, "", "");

                    } else if ("ACT__SaleOrder_SetSaleAuditState".equals(date.getActionName())) {
                        // Flips the local audit state and labels straight away. The reload then
                        // overwrites them with the server values.
                        toggleAuditState();
                        pageIndex = 0;
                        productDataList.clear();
                        listLayout.removeAllViews();
                        saleOrderBusiness.querySaleOrderById(saleId, "", ""); // 重新查询
                    } else if ("ACT_getDefaultPrintDeviceByUserId".equals(date.getActionName())) {
                        // 获取打印设备IP
                        JSONObject data1 = busiData.getJSONObject("Data");
                        // Without HasData, printIp becomes empty, so quick print falls back to
                        // Bluetooth. printDeviceName keeps its old value.
                        if (data1.getBoolean("HasData")) {
                            printIp = data1.getString("PrintIP");
                            printDeviceName = data1.getString("PrintName");
                        } else {
                            printIp = "";
                        }
                    } else if ("ACT_getSettingByUserIdAndType".equals(date.getActionName())) {
                        // 获取打印字体设置和纸张宽度
                        JSONObject data1 = busiData.getJSONObject("Data");

                        // Settings apply only when a non-empty WidthType exists. Otherwise the
                        // defaults stay in place: font '0', empty width type, header and footer.
                        if (data1.getBoolean("HasData") && data1.getJSONObject("SettingData").has("WidthType")
                                && StringUtil.isStringNotEmpty(data1.getJSONObject("SettingData").getString("WidthType"))) {
                            JSONObject set = data1.getJSONObject("SettingData");
                            enlargeFont = set.getString("IsEnlargeFont");
                            printWidthType = BusiUtil.getValue(set, "WidthType");
                            printHeader = BusiUtil.getValue(set, "TopTitle");
                            // The stored header and footer mark line breaks with a marker
                            // sequence, which is turned into real newlines for the preview screen.
                            printHeader = printHeader.replace("%&&*", "\n");
                            printFooter = BusiUtil.getValue(set, "BottomTitle");
                            printFooter = printFooter.replace("%&&*", "\n");
                        }
                    } else if ("ACT_INSERT_UPLOADIMAGE".equals(date.getActionName())) {
                        AndroidUtil.showToastMessage(SaleOrderDetail.this, "图片上传成功", Toast.LENGTH_LONG);
                    } else if ("FinanacialManagementBusiness.ACT_Capital_GetHasWarehousePerm".equals(date.getActionName())) {
                        openSaleDetailIfPermitted(busiData.getJSONObject("Data"));
                    }

                } else {
                    pendingCopy = false;
                    sendMessageToActivity(
                            busiData.getString(BusinessData.RP_Message),
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Shows the toast for the state being left and sets the same labels initFormData would for
     * billState '0'. It also asks the list screen to reload once.
     */
    private void toggleAuditState() {
        Button audit_btn = (Button) findViewById(R.id.audit_btn);
        Button turn_sale = (Button) findViewById(R.id.turn_sale);

        if ("0".equals(auditState)) {
            AndroidUtil.showToastMessage(SaleOrderDetail.this, "审核成功",
                    Toast.LENGTH_LONG);

            auditState = "1";
            audit_btn.setText("反审核");
            turn_sale.setText("转销售");
        } else {
            AndroidUtil.showToastMessage(SaleOrderDetail.this, "反审核成功", Toast.LENGTH_LONG);
            auditState = "0";
            audit_btn.setText("编辑");
            turn_sale.setText("审核");
        }

        BaseListActivity.isRunReloadOnce = true;
    }

    /**
     * Set by onCopyNewClick. The next successful account-state reply consumes it, and any failed
     * reply clears it.
     */
    private boolean pendingCopy = false;
    private String printHeader = "";
    private String printFooter = "";
    private String printWidthType = "";

    private String enlargeFont = "0";

    /**
     * Stores the account state and opens the order editor as Type 2 only when isCanDoBusi allows
     * it. The image path and name are written into saleData first so the copy keeps the
     * attachment.
     */
    public void getSOBState(BusinessData date) throws JSONException {
        state = date.getData().getInt(BusinessData.PARAM_DATA);

        if (isCanDoBusi()) {
            Intent intent = new Intent();
            intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");

            // Adds or overwrites keys in the shared saleData, so later print and edit calls also
            // see these values.
            saleData.put("BusiFilePath", busiFilePath);
            saleData.put("BusiFileName", busiFileName);

            intent.putExtra("SaleId", saleId);
            if (saleMode == 2) {
                intent.putExtra("SaleType", 2);
            }
            intent.putExtra("Type", 2);
            intent.putExtra("SaleDetail", saleData.toString());
            intent.putExtra("ClientRank", clientRank);
            startActivity(intent);
        }

    }


    /**
     * hasMore is computed by appendProductItems just before this is called, so the button hides
     * once the last page is shown.
     */
    private void updateLoadMoreVisibility() {
        if (hasMore) {
            findViewById(R.id.load_more).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.load_more).setVisibility(View.GONE);
        }
    }


    /**
     * Adds the next page of rows. With 40 lines, the first call shows rows 0 to 14 with more left,
     * the second shows 15 to 29, and the third sees 45 ≥ 40, shows 30 to 39 and hides load-more.
     * An empty list shows nothing and hides the button.
     */
    private void appendProductItems() {
        pageIndex++;
        int end = pageIndex * Page_Size;
        int totalCount = productDataList.size();
        int index;
        if (totalCount <= end) {
            hasMore = false;
            index = totalCount;
        } else {
            hasMore = true;
            index = end;
        }

        updateLoadMoreVisibility();

        // Each page starts where the previous one ended. Only row 0 of the whole list hides its
        // top divider.
        for (int i = (pageIndex - 1) * Page_Size; i < index; i++) {
            View billProductItem = getLayoutInflater().inflate(
                    R.layout.bill_product_list_item, null);
            itemViews.add(billProductItem);

            Map<String, Object> product = productDataList.get(i);
            if (i == 0) {
                billProductItem.findViewById(R.id.top_line).setVisibility(
                        View.GONE);
            } else {
                billProductItem.findViewById(R.id.top_line).setVisibility(
                        View.VISIBLE);
            }

            TextView productName = (TextView) billProductItem
                    .findViewById(R.id.productName);

            // Caps the name width at three quarters of the screen so the amounts beside it stay
            // visible.
            productName.setMaxWidth((int) ((AndroidUtil.getScreenWidth(SaleOrderDetail.this)) * 0.75));
            String typeName = "";
            String packageDetail = "";
            if (product.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
                typeName = String.valueOf(product.get(SaleModifyDataAdapter.PARAM_ProductForm));

            if (product.containsKey("PropertyList"))
                packageDetail = BusiUtil.formatPropertyList(product.get("PropertyList").toString());

            // The name is built as name/form/properties, and each suffix is added only when it
            // isn't empty. A line with a form but no property list shows just 'name/form'.
            productName
                    .setText(BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_ProductNameOld)
                            + (StringUtil.isStringEmpty(typeName) ? "" : "/" + typeName)
                            + (StringUtil.isStringEmpty(packageDetail) ? "" : "/" + packageDetail));

            TextView productId = (TextView) billProductItem
                    .findViewById(R.id.product_id);
            String productIDStr = BusiUtil.getValueFromMap(product,
                    SaleModifyDataAdapter.PARAM_ProductId);
            productId.setText(productIDStr);


            if (StringUtil
                    .isStringNotEmpty(BusiUtil.getValueFromMap(product, "SaleRemark")))
                billProductItem.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);

            //仓库的展示
            if (isMultiWarehouse) {
                // Lines without a warehouse name are labelled as reserved rather than left blank.
                TextView tv_product_warehouse = (TextView) billProductItem
                        .findViewById(R.id.tv_product_warehouse);
                String warehouseName = BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_WarehouseName);
                if (StringUtil.isStringEmpty(warehouseName)) {
                    warehouseName = "预订";
                }

                tv_product_warehouse.setText("出库仓库：" + warehouseName);
                tv_product_warehouse.setVisibility(View.VISIBLE);

                // Sets hasLockedWarehouse to '1' if any line in the whole list is locked. The
                // whole list is scanned again for each appended row.
                for (Map<String, Object> map : productDataList) {//判断是否有锁定商品
                    if (BusiUtil.getValueFromMap(map, "IsLocked").equals("1")) {
                        hasLockedWarehouse = "1";
                    }
                }

            }

            String totalAmt = StringUtil.parseMoneySplitView(
                    BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_SaleAmt), MoneyDecimalDigits);
            ((TextView) billProductItem.findViewById(R.id.totalAmt))
                    .setText(totalAmt);

            String price = StringUtil.parseMoneySplitView(
                    BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_SalePrice), MoneyDecimalDigits);
            ((TextView) billProductItem.findViewById(R.id.price)).setText(price);

            // The count is formatted by StringUtil.getCountByUnit, using the line's IsDecimal flag
            // and the user's count decimal digits.
            String saleCountStr = BusiUtil.getValueFromMap(product,
                    SaleModifyDataAdapter.PARAM_SaleCount);
            double saleCount = StringUtil.strToDouble(saleCountStr);
            String count = StringUtil.getCountByUnit(saleCount,
                    BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_IsDecimal),
                    UserLoginInfo.getInstances().getCountDecimalDigits());

            billProductItem.findViewById(R.id.no_io_ll).setVisibility(View.GONE);

            ((TextView) billProductItem.findViewById(R.id.tv_noReturnCount_tx))
                    .setText("未转销售数量：");
            String noReturnCount = BusiUtil.getValueFromMap(product,
                    SaleModifyDataAdapter.PARAM_NoReturnCount);

            double d_noReturnCount = StringUtil.strToDouble(noReturnCount);

            ImageView state_img = (ImageView) billProductItem.findViewById(R.id.state_img);

            // Status icon. With a sale count of 10, an untransferred 4 shows the partly turned
            // icon, 0 shows the fully turned icon, and 10 shows nothing. On a completed order
            // ('2') the icon is always hidden.
            if (d_noReturnCount > 0 && d_noReturnCount < saleCount && !"2".equals(billState)) {
                state_img.setImageResource(R.drawable.has_sale);
                state_img.setVisibility(View.VISIBLE);
            } else if (d_noReturnCount <= 0 && !"2".equals(billState)) {
                state_img.setImageResource(R.drawable.all_turn_sale);
                state_img.setVisibility(View.VISIBLE);
            } else {
                billProductItem.findViewById(R.id.state_img).setVisibility(View.GONE);
            }


            if (StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(product, "SNManage")) &&
                    "1".equals(BusiUtil.getValueFromMap(product, "SNManage")))
                billProductItem.findViewById(R.id.tv_sn).setVisibility(View.VISIBLE);

            // 包装产品
            final String PTId = BusiUtil.getValueFromMap(product, "PTId");
            TextView is_package_iv = (TextView) billProductItem.findViewById(R.id.is_package_state);

            if (StringUtil.isStringNotEmpty(PTId)) {
                is_package_iv.setVisibility(View.VISIBLE);
            } else {
                is_package_iv.setVisibility(View.GONE);
            }


            // On store product type 51, the package badge is reused to mark special-price lines
            // (PriceType '7') in green, even when the line has no PTId.
            if (BusiUtil.getProductType() == 51 && BusiUtil.getValueFromMap(product, "PriceType").equals("7")) {
                is_package_iv.setVisibility(View.VISIBLE);
                is_package_iv.setText("特价");
                is_package_iv.setBackgroundResource(R.drawable.green_bg);
            }

            ((TextView) billProductItem.findViewById(R.id.count)).setText(count + StringUtil.replaceNullStr(BusiUtil.getValueFromMap(product, "ProductUnitName")));
            // Copies passed to the click lambda together with the row's map and product id.
            final double d_noReturnCount1 = d_noReturnCount;
            final double finalSaleCount = saleCount;
            billProductItem.findViewById(R.id.item_main).setOnClickListener(v -> {
                openProductDetail(PTId, product, productIDStr, d_noReturnCount1, finalSaleCount, v);
            });

            // The untransferred line appears only on open orders with a positive remainder,
            // formatted with the same unit rules as the main count.
            if (writeBack.equals("0") && d_noReturnCount > 0) {
                View ll_noTurnSale = billProductItem.findViewById(R.id.ll_noTurnSale);
                ll_noTurnSale.setVisibility(View.VISIBLE);

                TextView tv_noTurnSaleCount = (TextView) billProductItem.findViewById(R.id.tv_noTurnSaleCount);
                tv_noTurnSaleCount.setText(StringUtil.getCountByUnit(BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_NoReturnCount),
                        BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_IsDecimal),
                        UserLoginInfo.getInstances().getCountDecimalDigits())
                        + StringUtil.replaceNullStr(BusiUtil.getValueFromMap(product, "ProductUnitName")));
            }
            listLayout.addView(billProductItem);
        }


    }

    /**
     * Lines without a PTId open the single-product detail by action. Lines with one open the
     * package editor in detail mode, with counts, prices and tax read from the row map. It starts
     * through baseAct, not this.
     */
    private void openProductDetail(String PTId, Map<String, Object> product, String productIDStr, double d_noReturnCount, double saleCount, View v) {
        Intent intent = new Intent();
        if (StringUtil.isStringEmpty(PTId)) {
            intent.putExtra("BillId", saleId);
            intent.putExtra("saleType", billType);
            intent.putExtra("BusiDetailId", BusiUtil.getValueFromMap(product, SaleModifyDataAdapter.PARAM_Id));
            intent.putExtra("ProductId", productIDStr);
            intent.putExtra("clientRank", clientRank);
            // An untransferred count that differs from the sale count means part of the line has
            // already been turned to sale.
            if (d_noReturnCount != saleCount) {
                intent.putExtra("HasReturn", true);
            }

            if (d_noReturnCount > 0) {
                intent.putExtra("HasNoTurn", true);
            }
            intent.putExtra("SaleRemark", product.get("SaleRemark").toString());
            intent.putExtra("IsOpenTaxRate", isOpenTaxRate);
            intent.putExtra("IsMultiWarehouse", isMultiWarehouse);
            intent.putExtra("AuditState", auditState);// 审核状态
            if (UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
                intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(product, "DiscountRate"));


            intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetailProduct");
            if (saleMode == 2) {
                intent.putExtra("SaleType", 2);
            } else {
                intent.putExtra("SaleType", 1);
            }
        } else {
            //多包装商品
            intent.setAction(WiseActions.saleProductPackageEdit_Action);
            if (d_noReturnCount != saleCount) {
                // Sends the quantity already turned to sale: a sale count of 10 with 4
                // untransferred sends 6.
                intent.putExtra("ReturnCount", (saleCount - d_noReturnCount));
                intent.putExtra("HasTurnSale", true);
            }

            if (d_noReturnCount > 0) {
                intent.putExtra("NoReturnCount", d_noReturnCount);
                intent.putExtra("HasNoTurnSale", true);
            }
            intent.putExtra("PTId", PTId);
            intent.putExtra("IsMultiWarehouse", isMultiWarehouse);
            if (isMultiWarehouse)
                intent.putExtra("WarehouseName", BusiUtil.getValueFromMap(product, "WarehouseName"));
            if (UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount())
                intent.putExtra("DiscountRate", BusiUtil.getValueFromMap(product, "DiscountRate"));

            intent.putExtra("AuditState", auditState);//审核状态
            // These reads call toString on the map values, so each of these keys must be present
            // in the line's JSON.
            intent.putExtra("SaleCount", product.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
            intent.putExtra("SalePrice", product.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
            intent.putExtra("SaleAmt", product.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
            intent.putExtra("TaxRate", product.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
            intent.putExtra("TaxAmt",product.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
            intent.putExtra("AfterTaxAmt", product.get(SaleModifyDataAdapter.PARAM_AfterTaxAmt).toString());
            intent.putExtra("ActionType", WiseActions.SaleAdd_Action);
            intent.putExtra("ProductName", product.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
            intent.putExtra("RefPrice", BusiUtil.getValueFromMap(product, "RefPrice"));

            intent.putExtra("IsOpenTaxRate", isOpenTaxRate);
            intent.putExtra("IsDetail", true);
            intent.putExtra("SaleRemark", product.get("SaleRemark").toString());
            if (saleMode == 2) {
                intent.putExtra("IsOnlineOrder", true);
            }
            intent.putExtra("PackageDetail", BusiUtil.getValueFromMap(product, "PackageDetail"));
        }

        baseAct.startActivity(intent);

    }


    /**
     * The local listLayout here is the related-sale container and hides the product field of the
     * same name.
     */
    private void showTurnSaleList() throws JSONException {
        LinearLayout ll_turn_sale = (LinearLayout) findViewById(R.id.ll_turn_sale);
        ll_turn_sale.setVisibility(View.VISIBLE);

        LinearLayout listLayout = (LinearLayout) findViewById(R.id.turn_sale_list_view);
        listLayout.removeAllViews();

        int length = turnSaleArray.length();
        for (int i = 0; i < length; i++) {
            View returnItem = getLayoutInflater().inflate(
                    R.layout.bill_return_product_list_item, null);
            JSONObject product = turnSaleArray.getJSONObject(i);
            if (i == 0) {
                returnItem.findViewById(R.id.top_line).setVisibility(
                        View.GONE);
            } else {
                returnItem.findViewById(R.id.top_line).setVisibility(
                        View.VISIBLE);
            }
            TextView productId = (TextView) returnItem
                    .findViewById(R.id.return_no);
            String SaleNo = BusiUtil.getValue(product, "SaleNo");
            final String SaleId = BusiUtil.getValue(product, "SaleId");
            final String WriteBack = BusiUtil.getValue(product, "WriteBack");
            productId.setText(SaleNo);
            ((TextView) returnItem.findViewById(R.id.return_date)).setText(StringUtil.formatDateTimeStr(BusiUtil.getValue(product, "SaleDate")));

            // Each related-sale row goes through checkWarehousePerm before anything opens.
            returnItem.findViewById(R.id.item_main).setOnClickListener(v -> {
                onTurnSaleItemClick(product, SaleId, SaleNo, WriteBack, v);
            });

            listLayout.addView(returnItem);
        }
    }

    private void onTurnSaleItemClick(JSONObject product, String SaleId, String SaleNo, String WriteBack, View v) {
        checkWarehousePerm(BusiUtil.getValue(product, "SaleUser"),
                BusiUtil.getValue(product, "CreateUserId"),
                BusiUtil.getValue(product, "BranchId"),
                SaleId, SaleNo, WriteBack);
    }


    private FinanacialManagementBusiness financeBusiness = null;

    /**
     * A two-step check. The local rule on seller, creator and branch runs first. If it passes, the
     * server is asked about warehouse permission with type '3', and the reply reaches
     * openSaleDetailIfPermitted through handle.
     */
    private void checkWarehousePerm(String saleUser, String createUserId, String branchId, String saleId, String saleNo, String writeBack) {
        //判断是否有权限查看该单据
        if (!BusiUtil.getLocalUserCanLookOtherBill(saleUser, createUserId, branchId)) {
            AndroidUtil.showToastMessage(this, getString(R.string.no_perm_see_bill),
                    Toast.LENGTH_LONG);
            return;
        }

        try {
            financeBusiness.getHasWarehousePerm("3", saleId, saleNo, writeBack);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the id, number and write-back state back from the server reply rather than from the
     * tapped row. It opens the sale with CanOperate false, or shows a toast when permission is
     * denied.
     */
    private void openSaleDetailIfPermitted(JSONObject date) throws JSONException {
        Intent intent = new Intent();
        String saleId = date.getString("BusiId");
        String saleNo = date.getString("BusiNo");
        String writeBack = date.getString("WriteBack");
        if (date.getBoolean("HasWarehousePerm")) {
            intent.setAction(WiseActions.SaleDetail_Action);
            intent.putExtra("SaleId", saleId);
            intent.putExtra("WriteBack", writeBack);
            intent.putExtra("SaleNo", saleNo);
            intent.putExtra("CanOperate", false);
            startActivity(intent);
            return;
        }
        AndroidUtil.showToastMessage(this, getString(R.string.no_perm_see_this_bill),
                Toast.LENGTH_LONG);
    }

    private boolean hasMore = false;

    private TitleBarView titleBar = null;

    private int saleMode = 1;

    private boolean isLoading = false;

    /**
     * Opens the editor as Type 1 with the current saleData and then finishes this screen, so this
     * activity doesn't process the editor's result.
     */
    private void editSaleOrder() {
        if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_ADD)) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.obbedor.wise.seller.order.action.saleOrderAdd");

            if (saleMode == 2) {
                intent.putExtra("SaleType", 2);
            }

            intent.putExtra("Type", 1);
            intent.putExtra("SaleDetail", saleData.toString());
            intent.putExtra("SaleId", saleId);

            intent.putExtra("ClientRank", clientRank);
            startActivityForResult(intent, 1);
            finish();
        }
    }

    private double restDeposit = 0;
    private String writeBack = "0";

    /**
     * The visibility check uses the current user's branch, not the order's. Turning to sale needs
     * add permission on the sales menu rather than the sale-order menu, and request code 1 makes
     * onActivityResult reload the order on return.
     */
    private void turnToSale() {
        String userBranchId = UserLoginInfo.getInstances().getBranchId();
        if (!BusiUtil.getLocalUserCanLookOtherBill(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_SaleUser), BusiUtil.getValue(saleData, "CreateUserId"), userBranchId)) {
            AndroidUtil.showToastMessage(this, getString(R.string.no_perm_see_bill), Toast.LENGTH_LONG);
            return;
        }


        if (BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)) {
            Intent intent = new Intent();
            intent.setAction(WiseActions.SaleAdd_Action);

            // Only a positive remaining deposit is passed on for the new sale to deduct.
            if (restDeposit > 0) {
                intent.putExtra("RestDeposit", restDeposit);
            }

            intent.putExtra("Type", 1);
            intent.putExtra("SaleDetail", saleData.toString());
            intent.putExtra("SaleOrderId", SaleOrderDetail.this.saleId);
            if (SaleOrderDetail.this.saleMode == 2) {
                intent.putExtra("SaleType", 2);
            }
            startActivityForResult(intent, 1);
        } else {
            AndroidUtil.showToastMessage(SaleOrderDetail.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
        }
    }

    /**
     * Remaining deposit is the deposit minus each DeductDeposit in the related list. For example,
     * 100 with deductions of 30 and 20 leaves 50. Entries with no or empty DeductDeposit are
     * skipped, and a bad entry only logs.
     */
    private void calcRestDeposit(String deposit, JSONArray turnList) {
        restDeposit = StringUtil.doubleStrToDouble(deposit);
        if (turnList != null) {
            for (int i = 0; i < turnList.length(); i++) {
                try {
                    JSONObject d = turnList.getJSONObject(i);
                    if (d.has("DeductDeposit") && StringUtil.isStringNotEmpty(d.get("DeductDeposit").toString())) {
                        restDeposit = StringUtil.sub(restDeposit, d.getDouble("DeductDeposit"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }
    }

    /**
     * '1' audits and '0' reverses the audit. The reply, ACT__SaleOrder_SetSaleAuditState, triggers
     * toggleAuditState and a reload.
     */
    private void auditSale(String audit) {
        if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_AUDIT)) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
        } else {
            String saleNo = BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_SaleNo);
            saleOrderBusiness.setSaleAuditState(saleId, audit, saleNo);
        }
    }

    private String saleUser = "";

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // Reveals the extra info section and hides the button that revealed it.
        if (id == R.id.more_btn) {
            Button more_btn = (Button) findViewById(R.id.more_btn);
            LinearLayout more_info = (LinearLayout) findViewById(R.id.more_info);
            more_info.setVisibility(View.VISIBLE);
            more_btn.setVisibility(View.GONE);
        } else if (id == R.id.delete_sale) {
            // Closing needs, in order: the close permission for this creator and seller, an
            // account period that allows edits, and isCanDoBusi.
            if(!BusiUtil.getWriteOffOtherBillPermForCloseOrder(createUserId,saleUser)){
                AndroidUtil.showToastMessage(this, "您没有关闭该单据的权限", Toast.LENGTH_SHORT);
                return ;
            }
            if (!LoginActivity.IsCanEditData) { //结存关帐
                AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
                return;
            }

            // When isCanDoBusi is false, the click ends here without a toast from this method.
            if (!isCanDoBusi())
                return;
            //关闭销售单
            if (writeBack.equals("1") || billState.equals("2")) {//如果已关闭
                AndroidUtil.showToastMessage(this, "当前单据已经关闭", Toast.LENGTH_LONG);
            } else if (billState.equals("1")) {
                confirm("当前订单存在未转销售的数量，" +
                        "确认要关闭订单吗？", (dialog, which) -> {
                    closeSaleWithUnturned(dialog,which);
                });

            } else {//0
                confirm("确认关闭这条单据么？", (dialog, which) -> {
                    closeSale(dialog,which);
                });

            }
        } else if (id == R.id.load_more) {
            appendProductItems();
        } else if (id == R.id.audit_btn) {
            // Under multi-warehouse, state 2 from the account-state query blocks both the edit and
            // the reverse-audit actions of this button.
            if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && state == 2) {
                alert("当前为盘点状态，不允许审核/反审核" + saleTypeName + "订单");
                return;
            }

            if (!LoginActivity.IsCanEditData) { //结存关帐
                AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
                return;
            }

            // Unaudited means this button is Edit. A multi-warehouse order with the feature off
            // gets a tip, but the editor still opens.
            if ("0".equals(auditState)) {
                if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && isMultiWarehouse) {
                    AndroidUtil.showToastMessage(this, getString(R.string.close_mul_warehouse_tip), Toast.LENGTH_SHORT);
                }
                editSaleOrder();
            } else {
                confirm("确定要反审核这条单据么？", "确定", "取消", (dialog, which) -> {
                    cancelAuditConfirm(dialog,which);
                }, null);
            }
        } else if (id == R.id.turn_sale) {
            // Audited means this button turns the order into a sale, unless the client is stopped.
            // Unaudited means it audits.
            if ("1".equals(auditState)) {
                LogUtil.d("1234567", "" + saleData);
                if (BusiUtil.getValue(saleData, "ClientIsStop").equals("1")) {
                    AndroidUtil.showToastMessage(this, getString(R.string.stop_client_turn_sale_tip), Toast.LENGTH_SHORT);
                } else {
                    if (!LoginActivity.IsCanEditData) { //结存关帐
                        AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
                        return;
                    }
                    turnToSale();
                }
            } else {

                // Under multi-warehouse, auditing needs a server connection. Without the feature
                // it proceeds offline.
                boolean server_can_connection = JoyinWiseApplication.isServer_can_connection();

                if (!LoginActivity.IsCanEditData) { //结存关帐
                    AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
                } else if (isMultiWarehouse && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                    AndroidUtil.showToastMessage(this, getString(R.string.close_mul_warehouse_tip1), Toast.LENGTH_LONG);
                } else if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && !server_can_connection) {
                    AndroidUtil.showToastMessage(this, "开启多仓功能后，离线状态下不能审核" + saleTypeName + "订单", Toast.LENGTH_SHORT);
                } else {
                    auditSale("1");
                }
            }
        }
    }

    /**
     * Sends the same close request as closeSale. Only the confirmation text differs, and the reply
     * arrives as ACT_SaleOrder_WriteBackSaleOrder.
     */
    private void closeSaleWithUnturned(DialogInterface dialog, int which) {
        try {
            saleOrderBusiness.writeBackSaleOrder(saleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes an order with no partial transfer. The reply hides the action bar and reloads the
     * order.
     */
    private void closeSale(DialogInterface dialog, int which) {
        try {
            saleOrderBusiness.writeBackSaleOrder(saleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void cancelAuditConfirm(DialogInterface dialog, int which) {
        auditSale("0");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to the upload util first, and it calls back only for a completed
        // upload.
        imageUploadUtil.onActivityResult(requestCode, resultCode, data, (filePath, fileName) -> {
            onBusiFileUploaded(filePath, fileName);
        });

        // Request code 1, or 120 with result 1, clears rows, paging and related sales, then runs
        // both queries again, like initViews does.
        if (1 == requestCode || (requestCode == 120 && resultCode == 1)) {
            productDataList.clear();
            pageIndex = 0;
            listLayout.removeAllViews();
            turnSaleArray = new JSONArray();

            try {
                saleOrderBusiness.querySaleOrderById(saleId, "", "");
                saleOrderBusiness.queryRelateSale(saleId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Keeps saleData and busiFilePath in step and refreshes the remark area to show the new image.
     */
    private void onBusiFileUploaded(String filePath, String fileName) {

        try {
            saleData.put("BusiFilePath", filePath);
            busiFilePath = filePath;
            initImageRemark();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private Uri imageUri = null;
    private Bitmap bitmap = null;

    /**
     * Compresses the bitmap as JPEG at quality 70 and encodes the bytes in Base64. Base64.DEFAULT
     * inserts line breaks into the output.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);// 压缩质量 70

        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The accelerometer drives the shake listener. It is registered in onResume and removed in
        // onStop, so shakes are ignored while the screen is stopped.
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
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
     * Opens help. A module id is attached only when billType is 1, and any other type opens help
     * without one.
     */
    public void shakeAction() {

        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if (billType == 1) {
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleOrder_Detail);
        }
        startActivity(intent);
    }

    private String hasLockedWarehouse = "0";
    private String clientRank = "0";

}
