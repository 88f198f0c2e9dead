/*
 * Shows the screen that follows saving a client, supplier, product or one of six bill kinds, and
 * turns its four buttons into next steps chosen by the "BusiType" intent extra. For bills,
 * onCreate sets the labels and asks the business layer for the saved bill. handle() then receives
 * each asynchronous reply, stores the bill JSON and its ids and states in fields, binds the click
 * handlers and requests the print settings, which may prompt an immediate print. The print, share,
 * audit and warehouse handlers read those shared fields, and for bills they are bound only after
 * the reply has arrived. For products, the fourth button runs a label-print path: a settings
 * reply, a count dialog, then a Bluetooth printer reached either through the LPAPI SDK or through
 * a PrinterInstance opened on a worker thread that reports status to printStatusHandler. Coming
 * back from a stock-in or stock-out screen re-queries the bill with isReturned set, so the fields
 * refresh without rebinding or prompting again.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.service.LabelPrintService;
import com.obbedor.app.core.views.ConfirmLabelPrintDialog;
import com.obbedor.app.core.views.NumberAddMinusInputView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.select.event.ShowSelectedProductEvent;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.BluetoothActivity;
import com.obbedor.wise.seller.activity.print.LabelPrintSettingActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.BuyOrderBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.labelprint.LabelPrintModel;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.printer.sdk.PrinterInstance;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members it does not declare itself (handle() dispatch, confirm, alert,
 * sendMessageToActivity, baseContext, baseAct, suffix, MoneyDecimalDigits, commonBusiness, TAG and
 * the *MenuId fields); these reach it through BaseActivity.
 */
public class CommonFinishedActivity extends BaseActivity {

    private TitleBarView titleBar;
    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private Button fourthButton;
    private TextView tipText;
    private String billId;
    private String billNo;
    /**
     * Holds the bill JSON from the query reply. It stays null until that reply arrives, and each
     * print handler checks it before building an intent. The overdue-receivable reply later writes
     * TotalReceiveAmt into it, so a print started after that reply carries the amount.
     */
    private JSONObject billData;
    /**
     * Filled together with deviceName by the default-print-device reply. When the reply says there
     * is no device, both become empty strings, and the print handlers then take their Bluetooth or
     * no-IP branches.
     */
    private String printIp;
    private String deviceName;
    private String writeBackState;
    /**
     * Only the value "4" changes anything: the print paths then open PrintPreviewAFActivity and
     * pass topTitle and bottomTitle as header and footer.
     */
    private String widthType = "";
    private String topTitle = "";
    private String bottomTitle = "";
    /**
     * The raw IsEnlargeFont setting, forwarded unchanged as the FontSizeEnlarge extra.
     */
    private String fontSizeEnlarge = "";
    private String clientId;
    private int accountType = 0;
    private SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);
    private SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
    private BuyOrderBusiness buyOrderBusiness = new BuyOrderBusiness(this);
    /**
     * Stays -1 until the sale reply sets it. sendSaleBill sends -1, 0 and 2 through the server
     * share check and opens sharing directly for any other value.
     */
    private int payOrderStatus = -1;
    private boolean canShare = false;
    private String ioId = "";
    /**
     * Stays -1 until a bill reply sets it. The warehouse handlers act only on 1 or 2 and show the
     * no-product toast for every other value.
     */
    private int ioState = -1;
    private String clientName = "";
    /**
     * Mirrors the no-prompt checkbox for this visit only. It starts false, so the first tap always
     * stores true under the preference key of the current flow.
     */
    private boolean isCloseSaved = false;//是否不再提示完成页面
    private int busiType = 0;//业务类型
    private boolean isMultiWarehouse = false;//是否多仓
    /**
     * The value the next audit tap sends. It starts at "1", and after each successful audit reply
     * handle() flips it and relabels the second button.
     */
    private String auditState = "1";//订单审核状态
    /**
     * Set just before the re-query that follows a stock-in or stock-out result. handle() then
     * refreshes the fields but skips rebinding and the print-settings request.
     */
    private boolean isReturned = false;//是否已从出入库页面返回
    private String productCount = ""; //商品库存

    /**
     * 标签打印
     **/
    public final static int LABEL_REQUEST_CODE = 1002;
    private ArrayList<LabelPrintModel> labelPrintModels = new ArrayList<LabelPrintModel>();
    private ArrayList<Boolean> labelPrintFields;
    /**
     * Copies requested in the label dialog. It is seeded from LABEL_COUNT_SETTING or from the
     * stock count, and checked against maxLabelCount on confirm.
     */
    private int labelPrintCount;
    /**
     * Replaced by the server label setting WidthType in applyLabelSettings and passed as printSize
     * or to the SDK connection.
     */
    private int labelPrintSize = 2;  //打印尺寸
    private int colorId = 2;  //打印颜色
    private int sizeId = 1; //打印浓度
    /**
     * The chosen label printer. When it is null, printLabelModels hands the whole job to the
     * Bluetooth screen instead of connecting from here.
     */
    private BluetoothDevice printDevice;
    private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    private ProgressDialog progressDialog = null;
    /**
     * Set only when the user chooses to keep sharing after the payment warning; openSendBill
     * forwards it as PayHasStopOrDelProduct.
     */
    private boolean payHasStopOrDelProduct;//商品里面是否有停用或者删除了的（对于点销售完成页面进行分享）
    /****标签打印 end*****/

    BluetoothDevice bondingDevice = null;

    /**
     * Passed to PrinterInstance.getPrinterInstance. For message 1 it re-posts itself every 50 ms
     * while bondingDevice reports bond state 11 (BluetoothDevice.BOND_BONDING), and it stops once
     * any other state is read.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An exception from reading the bond state is printed here instead of propagating into
            // the looper.
            try {
                if (1 == msg.what) {
                    LogUtil.w(TAG, "bondingDevice.getBondState()" + bondingDevice.getBondState());
                    switch (bondingDevice.getBondState()) {
                        case 11://绑定中，继续等待
                            CommonFinishedActivity.this.mHandler.sendEmptyMessageDelayed(1, 50L);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_finished);

        // Drives every branch below. Going by the titles each init method sets: 1–3 are sale
        // bills, 4–6 purchase bills, 7 a client, 8 a supplier and 9 a product. A missing extra
        // gives 0, which matches no branch.
        busiType = getIntent().getIntExtra("BusiType", 0);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // The Finish button and the back arrow both close the screen. For busiType 9 they first
        // set result 1001, the same code onKeyDown returns, so the caller gets one result however
        // the screen closes.
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (9 == busiType) {
                    setResult(1001);
                }

                finish();
            }
        }, "完成");

        titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (9 == busiType) {
                    setResult(1001);
                }

                finish();
            }
        });

        try {
            // Requested up front; the reply fills printIp and deviceName in handle(). Until it
            // arrives, printIp is still null.
            saleAndStorageBusiness.getDefaultPrintDeviceByUserId();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        firstButton = (Button) findViewById(R.id.btn1);
        secondButton = (Button) findViewById(R.id.btn2);
        thirdButton = (Button) findViewById(R.id.btn3);
        fourthButton = (Button) findViewById(R.id.btn4);
        tipText = (TextView) findViewById(R.id.tv_tip);

        // Types 1–3 share initSaleFinishButtons and 4–6 share initBuyFinishButtons; each of those
        // methods branches on busiType again internally.
        if (busiType == 1) {
            initSaleFinishButtons();
        } else if (busiType == 2) {
            initSaleFinishButtons();
        } else if (busiType == 3) {
            initSaleFinishButtons();
        } else if (busiType == 4) {
            initBuyFinishButtons();
        } else if (busiType == 5) {
            initBuyFinishButtons();
        } else if (busiType == 6) {
            initBuyFinishButtons();
        } else if (busiType == 7) {
            initClientFinishButtons();
        } else if (busiType == 8) {
            initSupplierFinishButtons();
        } else if (busiType == 9) {
            initProductFinishButtons();
        }
    }

    /**
     * @Description: 客户完成操作的按钮
     */
    private void initClientFinishButtons() {
        // isEditClient changes only the title and tip text. Edit and add get the same buttons.
        if (getIntent().getBooleanExtra("isEditClient", false)) {
            titleBar.setTitle("编辑客户");
            ((TextView) findViewById(R.id.tv_main_tip)).setText("编辑客户成功");
        } else {
            titleBar.setTitle("新增客户");
            ((TextView) findViewById(R.id.tv_main_tip)).setText("新增客户成功");
        }

        findViewById(R.id.tv_main_tip).setVisibility(View.VISIBLE);

        // The online-shop invitation appears only for product type 51 in online mode. Otherwise
        // the first button is removed, and the second one takes the blue primary style below.
        if (BusiUtil.getProductType() == 51 && BusiUtil.isOnlinePattern()) {
            firstButton.setText("发送网店和账号");

            firstButton.setOnClickListener(v -> {
                openInternetShopInvite(v);
            });
        } else {
            firstButton.setVisibility(View.GONE);
        }

        // NotShowAdd hides the continue-adding button. When that button is shown and the first is
        // gone, it is restyled white on blue so that one button stands out.
        if (getIntent().getBooleanExtra("NotShowAdd", false)) {
            secondButton.setVisibility(View.GONE);
        } else {
            if (firstButton.getVisibility() == View.GONE) {
                secondButton.setBackground(getResources().getDrawable(R.drawable.blue_circle_bg));
                secondButton.setTextColor(getResources().getColor(R.color.white));
            }

            secondButton.setText("继续新增");
            secondButton.setOnClickListener(v -> {
                continueAddCustomer(v);
            });
        }

        thirdButton.setText("新增销售");
        thirdButton.setOnClickListener(v -> {
            newSale(v);
        });

        // The receive-payment button is added only when the product type is not 51. Otherwise the
        // fourth button keeps whatever visibility the layout gives it.
        if (BusiUtil.getProductType() != 51) {
            fourthButton.setText("新增收款");
            fourthButton.setVisibility(View.VISIBLE);

            fourthButton.setOnClickListener(v -> {
                newReceive(v);
            });
        }

        // The same check_btn view is wired by every flow. Each flow uses its own toggle, which
        // writes a preference key with a flow-specific suffix.
        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleClientNoPrompt(v);
        });
    }

    //打开网店邀请（从新增客户）
    private void openInternetShopInvite(View v) {
        // Forwards the three UserLogin* extras from the caller unchanged.
        // InviteCustomOpenInternetShopDialog is started as an activity.
        Intent intent = new Intent();
        intent.putExtra("IsFromClient", true);
        intent.putExtra("UserLoginName", getIntent().getStringExtra("UserLoginName"));
        intent.putExtra("UserLoginPassword", getIntent().getStringExtra("UserLoginPassword"));
        intent.putExtra("UserLoginWX", getIntent().getStringExtra("UserLoginWX"));
        intent.setClass(this, InviteCustomOpenInternetShopDialog.class);
        startActivity(intent);
    }

    /**
     * @param v
     * @Description: 继续新增客户，进入客户新增页面
     * @returnType: void
     */
    private void continueAddCustomer(View v) {
        // is_custom true opens the shared client/supplier detail screen in client mode
        // (newSupplier passes false). This screen then finishes, so back from the new form does
        // not return here.
        Intent intent_to_goods = new Intent();
        intent_to_goods.putExtra("is_custom", true);
        intent_to_goods.setAction(WiseActions.CustomSupplierDetailActivity_Action);
        startActivity(intent_to_goods);
        finish();
    }

    /**
     * @param v
     * @Description: 新增销售，从完成界面进入销售页面
     * @returnType: void
     */
    private void newSale(View v) {

        // Requires add permission on the sale menu and pre-fills the new sale with the client
        // extras received here. IsShare is true only when ShareState is exactly "1", so "0" or "2"
        // starts an unshared sale.
        if (BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)) {
            Intent intent_to_goods = new Intent();
            intent_to_goods.putExtra("CustomId", getIntent().getStringExtra("CSId"));
            intent_to_goods.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
            intent_to_goods.putExtra("CustomName", getIntent().getStringExtra("CSName"));
            intent_to_goods.putExtra("ClientLink", getIntent().getStringExtra("ClientLink"));
            intent_to_goods.putExtra("ClientTel", getIntent().getStringExtra("ClientTel"));
            intent_to_goods.putExtra("ClientAddress", getIntent().getStringExtra("ClientAddress"));
            intent_to_goods.putExtra("ClientRank", getIntent().getStringExtra("ClientRank"));
            intent_to_goods.putExtra("IsShare", getIntent().getStringExtra("ShareState").equals("1"));
            intent_to_goods.setAction(WiseActions.SaleAdd_Action);
            startActivity(intent_to_goods);
        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_perm));
            return;

        }
    }

    /**
     * @param v
     * @Description: 新增收款，从完成界面进入收款页面
     * @returnType: void
     */
    private void newReceive(View v) {
        // Offline mode is checked before permission, so an offline user sees the offline toast
        // even without receive permission.
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToast(getResources().getString(R.string.notOnline_pattern));
            return;
        }


        if (BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_REC)) {
            Intent intent_to_pay = new Intent();
            intent_to_pay.setAction(WiseActions.ReceivePayAdd_Action);
            intent_to_pay.putExtra("is_pay", false);
            intent_to_pay.putExtra("ContactName", getIntent().getStringExtra("CSName"));
            intent_to_pay.putExtra("CSId", getIntent().getStringExtra("CSId"));
            intent_to_pay.putExtra("IsFromAdd", true);
            intent_to_pay.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
            intent_to_pay.putExtra("IsFromContact", true);
            // The inverse flag to newSale: IsNotShare is true only for ShareState "0". A value
            // such as "2" therefore gives IsShare false there and IsNotShare false here.
            intent_to_pay.putExtra("IsNotShare", getIntent().getStringExtra("ShareState").equals("0"));
            startActivity(intent_to_pay);
        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_perm));
            return;
        }
    }

    /**
     * @param v
     * @Description: 客户新增后勿提示
     * @returnType: void
     */
    private void toggleClientNoPrompt(View v) {
        // The key is the lowercased contact id plus a flow suffix; the product and supplier
        // toggles form it the same way. The bill-flow toggles use the contact id as returned, so
        // the two groups build their keys differently.
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId().toLowerCase() + "CloseSavedCustomActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId().toLowerCase() + "CloseSavedCustomActivity", false);
            isCloseSaved = false;
        }
    }

    /**
     * @Description: 商品完成操作的按钮
     */
    private void initProductFinishButtons() {
        // The product flow fills its buttons right away, with no server query, so its handlers are
        // bound here and not in handle().
        titleBar.setTitle("新增商品");
        firstButton.setText("继续新增");
        // btn4 is the same view as fourthButton. It is shown for every product because it carries
        // label printing.
        findViewById(R.id.btn4).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_main_tip).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_main_tip)).setText("新增商品成功");

        findViewById(R.id.tv_wish).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_wish)).setText("商品录入太麻烦？\n网页端可支持一键导入更多商品哦~");

        firstButton.setOnClickListener(v -> {
            continueAddProduct(v);
        });

        secondButton.setText("复制新增");
        secondButton.setOnClickListener(v -> {
            copyAddProduct(v);
        });

        //管理员或总部显示"新增进货"按钮
        if (UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch()) {
            thirdButton.setText("新增进货");
            thirdButton.setOnClickListener(v -> {
                newPurchaseIn(v);
            });
        } else {
            thirdButton.setVisibility(View.GONE);
        }

        /** 标签打印  **/
        fourthButton.setText("打印标签");
        // Label printing starts with a settings request. The count dialog opens only after that
        // reply reaches handle().
        fourthButton.setOnClickListener(v -> {
            printLabel(v);
        });

        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleProductNoPrompt(v);
        });
    }//end of initProductFinishButtons()

    /**
     * 继续新增商品：保存后进入新增界面
     */
    private void continueAddProduct(View v) {
        // Starts no screen itself: it returns 1002 to the caller and leaves the next step to it.
        // copyAddProduct returns 1003 and the close paths return 1001.
        setResult(1002);
        finish();
    }

    /**
     * 复制新增商品：保存后复制进入新增界面
     */
    private void copyAddProduct(View v) {
        setResult(1003);
        finish();
    }

    /**
     * 新增进货单 ：保存后进入新增界面
     */
    private void newPurchaseIn(View v) {
        // Passes the saved product id so the new purchase can start with it. Requires add
        // permission on the purchase menu.
        if (BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_ADD)) {
            Intent intent_to_finish = new Intent();
            intent_to_finish.setAction(WiseActions.BuyAdd_Action);
            intent_to_finish.putExtra("ProductId", getIntent().getStringExtra("ProductId"));
            startActivity(intent_to_finish);
        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_perm));
            return;
        }
    }

    //标签打印
    private void printLabel(View v) {
        // The progress dialog is created on each tap, before the request, because printLabelModels
        // and printStatusHandler use it later. The settings request (type "15") replies into
        // handle(), and for busiType 9 that reply applies the label settings and opens a dialog.
        progressDialog = new ProgressDialog(baseContext);

        try {
            saleAndStorageBusiness.getSettingByUserIdAndType("15");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //商品新增后勿提示
    private void toggleProductNoPrompt(View v) {

        // Same toggle pattern as the client one, with the CloseSavedProductActivity suffix on the
        // lowercased contact id.
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId().toLowerCase() + "CloseSavedProductActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId().toLowerCase() + "CloseSavedProductActivity", false);
            isCloseSaved = false;
        }
    }

    /**
     * @Description: 供货商完成操作的按钮
     */
    private void initSupplierFinishButtons() {
        // The supplier flow binds its handlers here right away, like the client and product flows.
        titleBar.setTitle("新增供应商");
        findViewById(R.id.tv_main_tip).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_main_tip)).setText("新增供应商成功");

        firstButton.setText("继续新增");
        firstButton.setOnClickListener(v -> {
            newSupplier(v);
        });

        // The purchase shortcut appears only for admins or headquarters users, the same rule the
        // product flow applies to its third button.
        if (UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch()) {
            secondButton.setText("新增进货");
            secondButton.setOnClickListener(v -> {
                newPurchaseForSupplier(v);
            });
        } else {
            secondButton.setVisibility(View.GONE);
        }

        thirdButton.setText("新增付款");

        thirdButton.setOnClickListener(v -> {
            newPayment(v);
        });

        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleSupplierNoPrompt(v);
        });
    }

    //继续新增供应商，进入供应商新增页面
    private void newSupplier(View v) {

        // is_custom false opens the shared detail screen in supplier mode, and this screen
        // finishes.
        Intent intent_to_goods = new Intent();
        intent_to_goods.putExtra("is_custom", false);
        intent_to_goods.setAction(WiseActions.CustomSupplierDetailActivity_Action);
        startActivity(intent_to_goods);
        finish();

    }//end of newSupplier()

    //新增供应商跳转进货单
    private void newPurchaseForSupplier(View v) {
        // Here the CS* extras describe the supplier just saved. IsShare follows ShareState "1", as
        // in newSale.
        if (BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_ADD)) {
            Intent intent_to_buy = new Intent();
            intent_to_buy.putExtra("SupplierId", getIntent().getStringExtra("CSId"));
            intent_to_buy.putExtra("SupplierName", getIntent().getStringExtra("CSName"));
            intent_to_buy.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
            intent_to_buy.putExtra("IsShare", getIntent().getStringExtra("ShareState").equals("1"));
            intent_to_buy.setAction(WiseActions.BuyAdd_Action);
            startActivity(intent_to_buy);
        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_perm));
            return;
        }
    }//end of newPurchaseForSupplier()

    //新增供应商跳转付款
    private void newPayment(View v) {

        // is_pay true marks a payment on the ReceivePayAdd screen that newReceive also uses with
        // false. Offline mode is checked before permission.
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToast(getResources().getString(R.string.notOnline_pattern));
            return;
        }
        if (BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PAY)) {

            Intent intent_to_pay = new Intent();
            intent_to_pay.setAction(WiseActions.ReceivePayAdd_Action);
            intent_to_pay.putExtra("is_pay", true);
            intent_to_pay.putExtra("ContactName", getIntent().getStringExtra("CSName"));
            intent_to_pay.putExtra("CSId", getIntent().getStringExtra("CSId"));
            intent_to_pay.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
            intent_to_pay.putExtra("IsFromContact", true);
            intent_to_pay.putExtra("IsFromAdd", true);
            intent_to_pay.putExtra("IsNotShare", getIntent().getStringExtra("ShareState").equals("0"));
            startActivity(intent_to_pay);
        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_perm));
            return;
        }
    }//end of newPayment()

    //供货商新增后勿提示
    private void toggleSupplierNoPrompt(View v) {

        // Supplier suffix on the lowercased contact id, in the same pattern as the client toggle.
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId().toLowerCase() + "CloseSavedSupplierActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId().toLowerCase() + "CloseSavedSupplierActivity", false);
            isCloseSaved = false;
        }
    }

    /**
     * @Description: 销售完成界面
     */
    private void initSaleFinishButtons() {
        // Only sets texts and visibility and reads SaleId/SaleNo. The click handlers are bound
        // later in handle(), once the bill query replies.
        if (busiType == 1) {
            titleBar.setTitle("新增销售单");
            billId = getIntent().getStringExtra("SaleId");
            billNo = getIntent().getStringExtra("SaleNo");

            tipText.setVisibility(View.VISIBLE);
            tipText.setText("新增销售（" + billNo + ")完成");
            if (UserLoginInfo.getInstances().getIsOpenIO())
                fourthButton.setVisibility(View.VISIBLE);

            // A bill made from an order (non-empty OrderId) hides the first button.
            if (StringUtil.isStringNotEmpty(BusiUtil.getValueFromIntent(getIntent(), "OrderId"))) {
                firstButton.setVisibility(View.GONE);
            }

            // The first-sale check is sent with an empty JSON body and only in online mode. Its
            // reply goes to showFirstSaleTip.
            JSONObject json = new JSONObject();
            if (BusiUtil.isOnlinePattern()) {
                AsyncRequestUtil.getInstance(this).request(r -> {
                            showFirstSaleTip(r);
                        }
                        , json, APPUrl.URL_IsTodayFirstSaleByUser);
            }
        } else if (busiType == 2) {
            titleBar.setTitle("新增销售订单");
            billId = getIntent().getStringExtra("SaleId");
            billNo = getIntent().getStringExtra("SaleNo");

            tipText.setVisibility(View.VISIBLE);
            tipText.setText("新增销售订单（" + billNo + ")完成");

            fourthButton.setVisibility(View.GONE);
            secondButton.setText("审核");

            // SaleType 2 also hides the first button; the default value 1 keeps it.
            if (getIntent().getIntExtra("SaleType", 1) == 2) {
                firstButton.setVisibility(View.GONE);
            }
        } else if (busiType == 3) {
            titleBar.setTitle("新增销售退货单");
            billId = getIntent().getStringExtra("SaleId");
            billNo = getIntent().getStringExtra("SaleNo");

            tipText.setVisibility(View.VISIBLE);
            tipText.setText("新增销售退货（" + billNo + ")完成");

            // With stock-in/out turned on, the return's fourth button is relabelled for stock-in,
            // and handle() later wires it to warehouseInSaleReturn.
            if (UserLoginInfo.getInstances().getIsOpenIO()) {
                fourthButton.setVisibility(View.VISIBLE);
                fourthButton.setText("入库");
            }
        }

        // Each reply arrives in handle() under its own action name. Until then this class has set
        // no listeners on the three bill buttons.
        try {
            if (busiType == 1) {
                saleAndStorageBusiness.querySaleById(billId, "", "");
            } else if (busiType == 2) {
                saleOrderBusiness.querySaleOrderById(billId, "", "");
            } else if (busiType == 3) {
                saleAndStorageBusiness.querySaleReturnById(billId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * IsFirstSale takes priority over the largest-sale check. If neither holds, the screen is left
     * unchanged. The id match ignores case: MaxSaleAmtId "AB12" matches billId "ab12". A reply
     * without Data throws JSONException back to the request callback.
     */
    private void showFirstSaleTip(JSONObject r) throws JSONException {

        if (r.getJSONObject("Data").getBoolean("IsFirstSale")) {
            tipText.setVisibility(View.VISIBLE);
            tipText.setText("今日完成第一单交易！（" + billNo + "）");

            findViewById(R.id.tv_main_tip).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_wish).setVisibility(View.VISIBLE);
        } else {
            if (r.getJSONObject("Data").getString("MaxSaleAmtId").toLowerCase().equals(billId.toLowerCase())) {
                tipText.setVisibility(View.VISIBLE);
                tipText.setText("本次交易是您今日最大一单！（" + billNo + "）");

                findViewById(R.id.tv_main_tip).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_wish).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @Description: 进货完成界面
     */
    private void initBuyFinishButtons() {
        // Mirrors initSaleFinishButtons for purchases: labels and visibility now, handlers later
        // from handle().
        if (busiType == 4) {
            titleBar.setTitle("新增进货单");
            billId = getIntent().getStringExtra("BuyId");
            billNo = getIntent().getStringExtra("BuyNo");

            tipText.setVisibility(View.VISIBLE);
            tipText.setText("新增进货（" + billNo + ")完成");
            if (UserLoginInfo.getInstances().getIsOpenIO()) {
                fourthButton.setVisibility(View.VISIBLE);
                fourthButton.setText("入库");
            }

            if (StringUtil.isStringNotEmpty(BusiUtil.getValueFromIntent(getIntent(), "OrderId"))) {
                firstButton.setVisibility(View.GONE);
            }

            if (BusiUtil.getProductType() == 2) {//该产品类型不显示分享
                secondButton.setVisibility(View.GONE);
            }
        } else if (busiType == 5) {
            titleBar.setTitle("新增进货订单");
            billId = getIntent().getStringExtra("BuyId");
            billNo = getIntent().getStringExtra("BuyNo");

            tipText.setVisibility(View.VISIBLE);
            tipText.setText("新增进货订单（" + billNo + ")完成");

            fourthButton.setVisibility(View.GONE);

            secondButton.setText("审核");
        } else if (busiType == 6) {
            titleBar.setTitle("新增进货退货单");
            billId = getIntent().getStringExtra("BuyId");
            billNo = getIntent().getStringExtra("BuyNo");

            tipText.setVisibility(View.VISIBLE);
            tipText.setText("新增进货退货（" + billNo + ")完成");

            // The purchase return keeps the layout text on its fourth button; handle() wires it to
            // warehouseOutBuyReturn.
            if (UserLoginInfo.getInstances().getIsOpenIO()) {
                fourthButton.setVisibility(View.VISIBLE);
            }
        }

        // The buy-order query uses a fresh BuyOrderBusiness instance. Its reply still comes back
        // to handle() as ACT_BuyOrder_QueryBuyOrderById.
        try {
            if (busiType == 4) {
                saleAndStorageBusiness.queryBuyById(billId, "");
            } else if (busiType == 5) {
                new BuyOrderBusiness(this).queryBuyOrderById(billId, "");
            } else if (busiType == 6) {
                saleAndStorageBusiness.queryBuyReturnById(billId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description: 点击绑定点击事件(点销售)
     */
    private void bindSaleButtons() {
        // Called from handle() after the sale reply, and skipped on the re-query that follows a
        // stock-out return.
        firstButton.setOnClickListener(v -> {
            newSaleAdd(v);
        });

        secondButton.setOnClickListener(v -> {
            sendSaleBill(v);
        });

        thirdButton.setOnClickListener(v -> {
            printSale(v);
        });

        fourthButton.setOnClickListener(v -> {
            warehouseOutSale(v);
        });

        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleSaleNoPrompt(v);
        });
    }

    /**
     * 新增销售，保存后进入新增界面
     */
    private void newSaleAdd(View v) {
        // Starts a blank sale and finishes, so back from the new sale does not land here.
        Intent intent_to_finish = new Intent();
        intent_to_finish.setAction(WiseActions.SaleAdd_Action);
        startActivity(intent_to_finish);
        finish();
    }

    /**
     * 分享给朋友
     */
    private void sendSaleBill(View v) {
        // The gates run in order: business can execute, send permission, login_flag, then payment
        // status. The first one that fails stops the method.
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_SEND_BILL)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if (LoginActivity.login_flag) {
            AndroidUtil.showToastMessage(this, getString(R.string.can_not_share_tip), Toast.LENGTH_LONG);
            return;
        }

        // Payment status -1, 0 or 2 goes to the server share check. That check is sent only when
        // canShare is set, the sale is not written back ("0"), the user may add sales and
        // canChangeStore() allows it; otherwise the tap does nothing. Any other status opens
        // SendBillActivity directly.
        if ((-1 == payOrderStatus) || (payOrderStatus == 2) || (payOrderStatus == 0)) {

            if (canShare && writeBackState.equals("0")//未核销
                    && BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD) && canChangeStore()) {

                try {
                    // The reply comes back as ACT_CheckSaleCanShare. handle() then warns, or shows
                    // the message as a dialog.
                    saleAndStorageBusiness.checkSaleCanShare(billId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else {
            openSendBill();
        }
    }

    /**
     * 打印
     */
    private void printSale(View v) {
        // With quick print on, a known printer IP goes straight to PrintImmediatelyActivity, and
        // without an IP the Bluetooth screen opens. Without quick print, widthType "4" picks the
        // AF preview with header and footer, and a known IP is passed to whichever preview opens.
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_PRINT)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        // Does nothing until the sale reply has set billData.
        if (billData != null) {
            String isMutiWarehouse = BusiUtil.getValue(billData, "IsMultiWarehouse");

            Intent intent;
            if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                if (StringUtil.isStringNotEmpty(printIp)) {
                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", deviceName);
                } else {
                    intent = new Intent(WiseActions.Bluetooth_Action);
                }
            } else {
                if (widthType.equals("4")) {
                    intent = new Intent(baseContext, PrintPreviewAFActivity.class);
                    intent.putExtra("header", topTitle);
                    intent.putExtra("footer", bottomTitle);
                } else {
                    intent = new Intent(baseContext, PrintPreviewActivity.class);
                }

                if (StringUtil.isStringNotEmpty(printIp)) {
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", deviceName);
                }
            }

            String strWarehouse = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_WarehouseName);

            // classType and Type tell the print screen how to read PrintData. Type values are 1
            // sale, 2 sale return, 3 purchase and 4 purchase return, with 9 and 10 for sale and
            // purchase orders, as applySettingData maps them.
            intent.putExtra("classType", "SaleDetailActivity");
            intent.putExtra("PrintData", billData.toString());
            intent.putExtra("IsMultiWarehouse", isMutiWarehouse);
            intent.putExtra("WarehouseName", strWarehouse);
            intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
            intent.putExtra("Type", "1");

            startActivity(intent);
        }
    }

    /**
     * 出库
     */
    private void warehouseOutSale(View v) {
        // Checks permission first, then ioState: for 1 or 2 it opens a screen for result with
        // request code 1, which onActivityResult pairs with result 12 to re-query the sale. An
        // empty ioId opens the out list filtered by this sale number; a set ioId opens that
        // document's detail with BusiType "3".
        if (!BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_WAREHOUSE_OUT)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if ((1 == ioState) || (2 == ioState)) {
            if (StringUtil.isStringEmpty(ioId)) {

                Intent wareHouseIntent = new Intent(WiseActions.IOOutList_Action);
                wareHouseIntent.putExtra("OrderSaleNo", billNo);
                wareHouseIntent.putExtra("isFromBillAdd", true);
                startActivityForResult(wareHouseIntent, 1);
            } else {
                //出库详情
                Intent intent = new Intent(WiseActions.IONotOutDetail_Action);
                intent.putExtra("IOId", ioId);
                intent.putExtra("isFromBillAdd", true);
                intent.putExtra("BusiType", "3");
                startActivityForResult(intent, 1);
            }
        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_product_can_io_tip));
        }
    }

    /**
     * @param v
     * @Description: 销售新增不在提醒
     * @returnType: void
     */
    private void toggleSaleNoPrompt(View v) {

        // The key uses the contact id as returned, without the lowercasing applied in the client,
        // product and supplier toggles.
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleActivity", false);
            isCloseSaved = false;
        }
    }


    /**
     * 绑定销售订单点击事件
     */
    private void bindSaleOrderButtons() {
        // No fourth-button handler, because initSaleFinishButtons hides that button for sale
        // orders.
        firstButton.setOnClickListener(v -> {
            newSaleOrder(v);
        });
        secondButton.setOnClickListener(v -> {
            auditSaleOrder(v);
        });
        thirdButton.setOnClickListener(v -> {
            printSaleOrder(v);
        });

        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleSaleOrderNoPrompt(v);
        });
    }

    private void newSaleOrder(View v) {
        // Starts a blank sale order by action string and finishes this screen.
        Intent saleOrderAddIntent = new Intent("com.obbedor.wise.seller.order.action.saleOrderAdd");
        startActivity(saleOrderAddIntent);
        finish();
    }

    /**
     * 审核销售订单
     */
    private void auditSaleOrder(View v) {
        // Checks run in order, and the first failing one shows its toast: the data edit lock, then
        // a multi-warehouse order while that feature is off, then the feature on while the server
        // is unreachable. Only after all three pass is the current auditState sent.
        boolean isConnection = JoyinWiseApplication.isServer_can_connection();//是否连接服务器为true

        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
        } else if (isMultiWarehouse && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
            AndroidUtil.showToastMessage(this, getString(R.string.close_mul_warehouse_tip1), Toast.LENGTH_LONG);
        } else if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && !isConnection) {
            AndroidUtil.showToastMessage(this, "开启多仓功能后，离线状态下不能审核销售订单", Toast.LENGTH_SHORT);
        } else {
            setAuditState(auditState);
        }
    }

    /**
     * Builds the same intent as printSale, with classType SaleOrderDetail and Type "9", and is
     * gated by the sale-order print permission.
     */
    private void printSaleOrder(View v) {
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_PRINT)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if (billData != null) {
            String isMutiWarehouse = BusiUtil.getValue(billData, "IsMultiWarehouse");

            Intent intent;
            if (UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
                if (StringUtil.isStringNotEmpty(printIp)) {
                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", deviceName);
                } else {
                    intent = new Intent(WiseActions.Bluetooth_Action);
                }
            } else {
                if (widthType.equals("4")) {
                    intent = new Intent(baseContext, PrintPreviewAFActivity.class);
                    intent.putExtra("header", topTitle);
                    intent.putExtra("footer", bottomTitle);
                } else {
                    intent = new Intent(baseContext, PrintPreviewActivity.class);
                }

                if (StringUtil.isStringNotEmpty(printIp)) {
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", deviceName);
                }
            }

            String strWarehouse = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_WarehouseName);
            intent.putExtra("classType", "SaleOrderDetail");
            intent.putExtra("PrintData", billData.toString());
            intent.putExtra("IsMultiWarehouse", isMutiWarehouse);
            intent.putExtra("WarehouseName", strWarehouse);
            intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
            intent.putExtra("Type", "9");

            startActivity(intent);
        }
    }

    /**
     * @param v
     * @Description: 销售订单新增不在提醒
     * @returnType: void
     */
    private void toggleSaleOrderNoPrompt(View v) {
        // Sale-order suffix on the contact id as returned.
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleOrderActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleOrderActivity", false);
            isCloseSaved = false;
        }
    }

    /**
     * 绑定销售退货点击事件
     */
    private void bindSaleReturnButtons() {
        // Bound once the sale-return reply arrives, and skipped on the re-query after a stock-in
        // return.
        firstButton.setOnClickListener(v -> {
            newSaleReturn(v);
        });
        secondButton.setOnClickListener(v -> {
            sendSaleReturnBill(v);
        });
        thirdButton.setOnClickListener(v -> {
            printSaleReturn(v);
        });
        fourthButton.setOnClickListener(v -> {
            warehouseInSaleReturn(v);
        });

        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleSaleReturnNoPrompt(v);
        });
    }

    /**
     * 新增销售退货单并且跳入新增销售退货单的页面
     */
    private void newSaleReturn(View v) {
        // Starts a blank sale return and finishes this screen.
        Intent returnIntent = new Intent();
        returnIntent.setAction(WiseActions.SaleReturnAdd_Action);
        startActivity(returnIntent);
        finish();
    }

    //分享销售退货
    private void sendSaleReturnBill(View v) {
        // Unlike sendSaleBill, there is no payment-status or server check. The return id, number
        // and client go straight to SendBillActivity.
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_SEND_BILL)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if (LoginActivity.login_flag) {
            AndroidUtil.showToastMessage(this, getString(R.string.can_not_share_tip), Toast.LENGTH_LONG);
            return;
        }

        // The return number travels as ReturnNo, the key sendBuyReturnBill also uses, while sale
        // shares use SaleNo.
        Intent intent = new Intent(baseAct, SendBillActivity.class);
        intent.putExtra("BusiId", billId);
        intent.putExtra("ClientName", clientName);
        intent.putExtra("ClientId", clientId);
        intent.putExtra("ReturnNo", billNo);
        intent.putExtra("classType", "SaleReturnDetailActivity");
        startActivity(intent);
    }

    //打印销售退货
    private void printSaleReturn(View v) {

        // Returns have no quick print: a preview always opens, the AF one when widthType is "4".
        // WarehouseName and FontSizeEnlarge are not passed.
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_PRINT)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if (billData != null) {
            if (billData == null)
                return;

            Intent intent = new Intent();
            if (widthType.equals("4")) {
                intent = new Intent(baseContext, PrintPreviewAFActivity.class);
                intent.putExtra("header", topTitle);
                intent.putExtra("footer", bottomTitle);
            } else {
                intent = new Intent(baseContext, PrintPreviewActivity.class);
            }

            if (StringUtil.isStringNotEmpty(printIp)) {
                intent.putExtra("PrintIP", printIp);
                intent.putExtra("DeviceName", deviceName);
            }

            String isMutiWarehouse = BusiUtil.getValue(billData, "IsMultiWarehouse");
            intent.putExtra("classType", "SaleReturnDetailActivity");
            intent.putExtra("PrintData", billData.toString());
            intent.putExtra("Type", "2");//表示类型：1销售、2销售退货、3进货、4进货退货
            intent.putExtra("IsMultiWarehouse", isMutiWarehouse);
            startActivity(intent);
        }
    }

    //入库
    private void warehouseInSaleReturn(View v) {

        // Uses request code 2, so a result of 12 re-queries the return through onActivityResult
        // when busiType is 3. The detail screen gets BusiType "4".
        if (!BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_WAREHOUSE_IN)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if ((1 == ioState) || (2 == ioState)) {
            if (StringUtil.isStringEmpty(ioId)) {
                //入库列表
                Intent wareHouseIntent = new Intent(WiseActions.IOInList_Action);
                wareHouseIntent.putExtra("SaleNo", billNo);
                wareHouseIntent.putExtra("isFromBillAdd", true);
                startActivityForResult(wareHouseIntent, 2);
            } else {
                Intent intent = new Intent(WiseActions.IONotInDetail_Action);
                intent.putExtra("IOId", ioId);
                intent.putExtra("isFromBillAdd", true);
                intent.putExtra("BusiType", "4");
                startActivityForResult(intent, 2);
            }
        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_product_can_io_in_tip));
        }
    }

    /**
     * @param v
     * @Description: 销售退货新增不在提醒
     * @returnType: void
     */
    private void toggleSaleReturnNoPrompt(View v) {
        // Sale-return suffix on the contact id as returned.
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleReturnActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedSaleReturnActivity", false);
            isCloseSaved = false;
        }
    }

    /**
     * 绑定进货订单点击事件
     */
    private void bindBuyOrderButtons() {
        // Buy orders get no fourth-button handler, since initBuyFinishButtons hides it for
        // busiType 5.
        firstButton.setOnClickListener(v -> {
            newPurchaseOrder(v);
        });
        secondButton.setOnClickListener(v -> {
            auditBuyOrder(v);
        });
        thirdButton.setOnClickListener(v -> {
            printBuyOrder(v);

        });

        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleBuyOrderNoPrompt(v);
        });
    }

    /**
     * 新增进货订单并且跳入进货订单的页面
     */
    private void newPurchaseOrder(View v) {
        Intent purchaseOrderIntent = new Intent();
        // Starts a blank purchase order by action string and finishes.
        purchaseOrderIntent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
        startActivity(purchaseOrderIntent);
        finish();
    }

    /**
     * 审核进货订单
     */
    private void auditBuyOrder(View v) {
        // The edit lock is checked first, then a stopped supplier (SupplierIsStop "1") blocks
        // auditing. This handler is bound only after the buy-order reply, so billData is set when
        // it runs.
        boolean isConnection = JoyinWiseApplication.isServer_can_connection();//是否连接服务器为true

        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
        } else if (BusiUtil.getValue(billData, "SupplierIsStop").equals("1")) {
            AndroidUtil.showToastMessage(this, getString(R.string.supplier_stop_tip), Toast.LENGTH_SHORT);
        } else {
            setAuditState(auditState);
        }
    }

    private void printBuyOrder(View v) {
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_PRINT)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        // Purchase-side prints always open the standard preview. Width, header, footer and printer
        // IP are not passed from this handler.
        if (billData != null) {
            Intent intent = new Intent(this, PrintPreviewActivity.class);
            intent.putExtra("classType", "PurchasedOrderDetail");
            intent.putExtra("PrintData", billData.toString());
            intent.putExtra("Type", "10");//表示类型：1销售、2销售退货、3进货、4进货退货
            startActivity(intent);
        }
    }

    /**
     * Buy-order suffix on the contact id as returned.
     */
    private void toggleBuyOrderNoPrompt(View v) {
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedBuyOrderActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedBuyOrderActivity", false);
            isCloseSaved = false;
        }
    }

    /**
     * 绑定进货点击事件
     */
    private void bindBuyButtons() {
        // Bound after the purchase reply, and skipped on the re-query after a stock-in return.
        firstButton.setOnClickListener(v -> {
            newPurchase(v);
        });
        secondButton.setOnClickListener(v -> {
            sendBuyBill(v);
        });
        thirdButton.setOnClickListener(v -> {
            printBuy(v);
        });
        fourthButton.setOnClickListener(v -> {
            warehouseInBuy(v);
        });

        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleBuyNoPrompt(v);
        });
    }

    /**
     * Starts a blank purchase and finishes this screen.
     */
    private void newPurchase(View v) {
        //跳转到新增进货单的页面
        Intent purchaseIntent = new Intent();
        purchaseIntent.setAction(WiseActions.BuyAdd_Action);
        startActivity(purchaseIntent);
        finish();
    }

    /**
     * ClientName and ClientId carry the supplier here, because the purchase reply stores the
     * supplier in those fields.
     */
    private void sendBuyBill(View v) {
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_SEND_BILL)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if (LoginActivity.login_flag) {
            AndroidUtil.showToastMessage(this, getString(R.string.can_not_share_tip), Toast.LENGTH_LONG);
            return;
        }

        Intent intent = new Intent(baseAct, SendBillActivity.class);
        intent.putExtra("BusiId", billId);
        intent.putExtra("ClientName", clientName);
        intent.putExtra("ClientId", clientId);
        intent.putExtra("BuyNo", billNo);
        intent.putExtra("classType", "PurchasedDetailActivity");
        startActivity(intent);
    }


    /**
     * Type "3" and classType PurchasedDetailActivity tell the preview to lay the data out as a
     * purchase.
     */
    private void printBuy(View v) {
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(buyMenuId, BusiUtil.PERM_PRINT)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if (billData != null) {
            Intent intent = new Intent(this, PrintPreviewActivity.class);
            intent.putExtra("classType", "PurchasedDetailActivity");
            intent.putExtra("PrintData", billData.toString());
            intent.putExtra("Type", "3");//表示类型：1销售、2销售退货、3进货、4进货退货
            startActivity(intent);
        }
    }

    /**
     * Uses request code 2, so a result of 12 re-queries the purchase when busiType is 4. The
     * purchase number travels under the SaleNo key to the in list, and the detail screen gets
     * BusiType "1".
     */
    private void warehouseInBuy(View v) {

        if (!BusiUtil.getPermByMenuId(inMenuId, BusiUtil.PERM_WAREHOUSE_IN)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if ((1 == ioState) || (2 == ioState)) {
            if (StringUtil.isStringEmpty(ioId)) {
                //入库列表
                Intent wareHouseIntent = new Intent(WiseActions.IOInList_Action);
                wareHouseIntent.putExtra("SaleNo", billNo);
                wareHouseIntent.putExtra("isFromBillAdd", true);
                startActivityForResult(wareHouseIntent, 2);
            } else {
                //入库详情
                Intent intent = new Intent(WiseActions.IONotInDetail_Action);
                intent.putExtra("IOId", ioId);
                intent.putExtra("BusiType", "1");
                intent.putExtra("isFromBillAdd", true);
                startActivityForResult(intent, 2);
            }
        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_product_can_io_in_tip));
        }
    }

    /**
     * Purchase suffix on the contact id as returned.
     */
    private void toggleBuyNoPrompt(View v) {
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedBuyActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedBuyActivity", false);
            isCloseSaved = false;
        }
    }

    /**
     * 绑定进货退货点击事件
     */
    private void bindBuyReturnButtons() {
        // Bound after the purchase-return reply, and skipped on the re-query after a stock-out
        // return.
        firstButton.setOnClickListener(v -> {
            newBuyReturn(v);
        });
        secondButton.setOnClickListener(v -> {
            sendBuyReturnBill(v);
        });
        thirdButton.setOnClickListener(v -> {
            printBuyReturn(v);
        });
        fourthButton.setOnClickListener(v -> {
            warehouseOutBuyReturn(v);
        });

        findViewById(R.id.check_btn).setOnClickListener(v -> {
            toggleBuyReturnNoPrompt(v);
        });
    }

    /**
     * Starts a blank purchase return and finishes this screen.
     */
    private void newBuyReturn(View v) {
        Intent buyReturnIntent = new Intent();
        buyReturnIntent.setAction(WiseActions.BuyReturnAdd_Action);
        startActivity(buyReturnIntent);
        finish();
    }

    /**
     * Same flow as sendSaleReturnBill, but gated by the purchase-return send permission and
     * passing the supplier as client.
     */
    private void sendBuyReturnBill(View v) {
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(buyReturnMenuId, BusiUtil.PERM_SEND_BILL)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if (LoginActivity.login_flag) {
            AndroidUtil.showToastMessage(this, getString(R.string.can_not_share_tip), Toast.LENGTH_LONG);
            return;
        }

        Intent intent = new Intent(baseAct, SendBillActivity.class);
        intent.putExtra("BusiId", billId);
        intent.putExtra("ClientName", clientName);
        intent.putExtra("ClientId", clientId);
        intent.putExtra("ReturnNo", billNo);
        intent.putExtra("classType", "PurchasedReturnDetailActivity");
        startActivity(intent);
    }

    /**
     * Standard preview with Type "4", gated by the purchase-return print permission.
     */
    private void printBuyReturn(View v) {
        if (!BusiUtil.getBusiCanExcu())
            return;

        if (!BusiUtil.getPermByMenuId(buyReturnMenuId, BusiUtil.PERM_PRINT)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if (billData != null) {
            if (billData == null)
                return;

            Intent intent = new Intent(this, PrintPreviewActivity.class);
            intent.putExtra("classType", "PurchasedReturnDetailActivity");
            intent.putExtra("PrintData", billData.toString());
            intent.putExtra("Type", "4");//表示类型：1销售、2销售退货、3进货、4进货退货
            startActivity(intent);
        }
    }

    /**
     * Uses request code 1, so a result of 12 re-queries the purchase return when busiType is 6.
     * The detail screen gets BusiType "2".
     */
    private void warehouseOutBuyReturn(View v) {

        if (!BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_WAREHOUSE_OUT)) {
            AndroidUtil.showToast(getString(R.string.no_perm));
            return;
        }

        if ((1 == ioState) || (2 == ioState)) {
            if (StringUtil.isStringEmpty(ioId)) {
                //出库列表
                Intent wareHouseIntent = new Intent(WiseActions.IOOutList_Action);
                wareHouseIntent.putExtra("OrderSaleNo", billNo);
                wareHouseIntent.putExtra("isFromBillAdd", true);
                startActivityForResult(wareHouseIntent, 1);
            } else {
                //出库详情
                Intent intent = new Intent(WiseActions.IONotOutDetail_Action);
                intent.putExtra("IOId", ioId);
                intent.putExtra("isFromBillAdd", true);
                intent.putExtra("BusiType", "2");
                startActivityForResult(intent, 1);
            }

        } else {
            AndroidUtil.showToast(getResources().getString(R.string.no_product_can_io_tip));
        }
    }

    /**
     * Purchase-return suffix on the contact id as returned.
     */
    private void toggleBuyReturnNoPrompt(View v) {
        if (!isCloseSaved) {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_check);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedBuyReturnActivity", true);
            isCloseSaved = true;
        } else {
            ((ImageView) findViewById(R.id.check_btn)).setImageResource(R.drawable.class_uncheck);
            BusiUtil.setSharedPreferencesValue(this,
                    UserLoginInfo.getInstances().getContactId() + "CloseSavedBuyReturnActivity", false);
            isCloseSaved = false;
        }
    }

    /**
     * One entry point for every business reply on this screen, dispatched by action name. Replies
     * whose IsSuccess is false take no branch and have no effect.
     */
    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData busiData = (BusinessData) data;
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) { //返回成功时

                    // getString requires AccountType and PayOrderStatus to be present in the sale
                    // reply; the other fields are read through BusiUtil.getValue.
                    if ("SaleAndStorageBusiness.ACT_Sale_QuerySaleById".equals(busiData.getActionName())) {
                        billData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        accountType = StringUtil.StringToInt(billData.getString("AccountType"));
                        writeBackState = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_WriteBack);
                        payOrderStatus = StringUtil.StringToInt(billData.getString("PayOrderStatus"));
                        clientId = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_ClientId);
                        billNo = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_SaleNo);
                        ioId = BusiUtil.getValue(billData, "IOId");
                        ioState = StringUtil.StringToInt(BusiUtil.getValue(billData, "IOState"));
                        clientName = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_ClientName);

                        // Skipped on the re-query after a stock-out return, so handlers are not
                        // rebound and the overdue and print-setting requests (with any
                        // immediate-print prompt) are not repeated; the fields above still
                        // refresh. The overdue query is sent only after billData is assigned,
                        // because its reply writes into billData.
                        if (!isReturned) {
                            bindSaleButtons();

                            /** 判断是否过期收款 **/
                            commonBusiness.queryIsOverdueByClientName(BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_ClientName));
                            saleAndStorageBusiness.getSettingByUserIdAndType("1");
                        }
                    } else if (CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(busiData.getActionName())) {
                        JSONObject resultObj = busiData.getData().getJSONObject("Data");
                        if (resultObj.has("ReceiveAmt")) {
                            String TotalReceiveAmt = resultObj.getString("ReceiveAmt");

                            billData.put(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, TotalReceiveAmt);
                        }
                    } else if ("ACT_SaleOrder_QuerySaleOrderById".equals(busiData.getActionName())) {
                        billData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        writeBackState = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_WriteBack);
                        clientId = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_ClientId);
                        billNo = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_SaleNo);
                        clientName = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_ClientName);

                        // IsMultiWarehouse 1 becomes true and any other value false;
                        // auditSaleOrder reads the flag. There is no isReturned guard here because
                        // sale orders open no stock screen.
                        int isMutiWarehouseInt = BusiUtil.getValue(billData, "IsMultiWarehouse", 0);
                        isMultiWarehouse = isMutiWarehouseInt != 1 ? false : true;

                        bindSaleOrderButtons();
                        saleAndStorageBusiness.getSettingByUserIdAndType("9");
                    } else if ("ACT_SaleReturn_QuerySaleReturnById".equals(busiData.getActionName())) {
                        billData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        writeBackState = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_WriteBack);
                        clientId = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_ClientId);
                        // Sale returns keep their number under ReturnNo, not under the sale-number
                        // key used above.
                        billNo = BusiUtil.getValue(billData, "ReturnNo");
                        ioId = BusiUtil.getValue(billData, "IOId");
                        ioState = StringUtil.StringToInt(BusiUtil.getValue(billData, "IOState"));
                        clientName = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_ClientName);

                        if (!isReturned) {
                            bindSaleReturnButtons();
                            saleAndStorageBusiness.getSettingByUserIdAndType("2");
                        }
                    } else if ("SaleAndStorageBusiness.queryBuyById".equals(busiData.getActionName())) {
                        billData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        writeBackState = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_WriteBack);
                        // The supplier id and name go into clientId and clientName, so the shared
                        // share handlers work for both directions.
                        clientId = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_SupplierId);
                        billNo = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_BuyNo);
                        clientName = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_SupplierName);
                        ioId = BusiUtil.getValue(billData, "IOId");
                        ioState = StringUtil.StringToInt(BusiUtil.getValue(billData, "IOState"));

                        if (!isReturned) {
                            bindBuyButtons();
                            saleAndStorageBusiness.getSettingByUserIdAndType("3");
                        }
                    } else if ("ACT_BuyReturn_QueryBuyReturnById".equals(busiData.getActionName())) {
                        billData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        writeBackState = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_WriteBack);
                        clientId = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_SupplierId);
                        billNo = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_ReturnNo);
                        clientName = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_SupplierName);
                        ioId = BusiUtil.getValue(billData, "IOId");
                        ioState = StringUtil.StringToInt(BusiUtil.getValue(billData, "IOState"));

                        if (!isReturned) {
                            bindBuyReturnButtons();
                            saleAndStorageBusiness.getSettingByUserIdAndType("4");
                        }
                    } else if ("ACT_BuyOrder_QueryBuyOrderById".equals(busiData.getActionName())) {
                        billData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
                        writeBackState = BusiUtil.getValue(billData, SaleModifyDataAdapter.PARAM_WriteBack);
                        clientId = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_SupplierId);
                        billNo = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_BuyNo);
                        clientName = BusiUtil.getValue(billData, PurchasedModifyDataAdapter.PARAM_SupplierName);
                        // ioState is not read for buy orders, which have no stock button.
                        ioId = BusiUtil.getValue(billData, "IOId");

                        bindBuyOrderButtons();
                        saleAndStorageBusiness.getSettingByUserIdAndType("10");
                    } else if ("ACT_CheckSaleCanShare".equals(busiData.getActionName())) {
                        String msg = busiData.getData().getString(BusinessData.RP_Message);

                        // A message containing the "cannot continue payment" phrase asks whether
                        // to share anyway. Continuing sets payHasStopOrDelProduct and opens
                        // SendBillActivity, and cancelling does nothing. The return skips the
                        // generic dialog below.
                        if (msg.contains("不能继续支付")) {
                            confirm(msg, "继续分享", "取消",
                                    (dialog, which) -> {
                                        confirmContinueShare(dialog, which);
                                    }, (dialog, which) -> {
                                        onNoOpClick(dialog, which);
                                    });
                            return;
                        }

                        msg = busiData.getData().getString(BusinessData.RP_Message);
                        if ("ACT_Sale_WriteBackSale".equals(busiData.getActionName()) && msg.contains("锁")) {
                            AndroidUtil.showToastMessage(this, msg, Toast.LENGTH_LONG);
                        } else {
                            // Other share-check messages are shown to the user as a dialog through
                            // sendMessageToActivity.
                            sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        }
                    } else if ("ACT_getDefaultPrintDeviceByUserId".equals(busiData.getActionName())) {
                        JSONObject jsonObj = busiData.getData().getJSONObject("Data");
                        // HasData false clears both values to empty strings rather than leaving
                        // them null.
                        if (jsonObj.getBoolean("HasData")) {
                            printIp = jsonObj.getString("PrintIP");
                            deviceName = jsonObj.getString("PrintName");
                        } else {
                            printIp = "";
                            deviceName = "";
                        }
                    } else if ("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
                        if (9 == busiType) {
                            JSONObject jsonObj = busiData.getData().getJSONObject("Data");

                            // optJSONObject gives null when SettingData is missing.
                            // applyLabelSettings catches the resulting exception and keeps its
                            // current values.
                            applyLabelSettings(jsonObj.optJSONObject("SettingData"));

                            // A user with saved label settings goes straight to the count dialog,
                            // seeded with the product's current stock. Otherwise a reminder offers
                            // the settings screen or direct printing.
                            if (UserLoginInfo.getInstances().checkUserIsSettingLabelPrint()) {
                                showLabelPrintDialog(getIntent().getStringExtra("CurStoreCount"));
                            } else {
                                showLabelPrintRemindDialog();
                            }
                        } else {
                            applySettingData(busiData);
                        }
                    } else if ("ACT__SaleOrder_SetSaleAuditState".equals(busiData.getActionName())) {
                        if (auditState == "1") {
                            auditState = "0";
                            secondButton.setText("反审核");
                        } else {
                            auditState = "1";
                            secondButton.setText("审核");
                        }
                    } else if ("ACT_BuyOrder_UpdateBuyOrderAuditState".equals(busiData.getActionName())) {
                        if (auditState == "1") {
                            auditState = "0";
                            secondButton.setText("反审核");
                        } else {
                            auditState = "1";
                            secondButton.setText("审核");
                        }
                    } else {
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * @Description: 确认后继续分享（销售点进行过支付，但是支付过程中有商品被删除或者停用的时候）
     */
    private void confirmContinueShare(DialogInterface dialog, int which) {
        // The flag stays true for the rest of this visit, so a later direct share from
        // sendSaleBill also forwards it.
        payHasStopOrDelProduct = true;
        openSendBill();
    }

    /**
     * Stores the receipt layout used by later print taps. Then, when NowPrint is "1" and the user
     * may print this bill type, it asks whether to print now. With HasData false, earlier values
     * stay in place.
     */
    private void applySettingData(BusinessData busiData) throws JSONException {
        JSONObject jsonObj = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);

        if (jsonObj.getBoolean("HasData")) {
            JSONObject jsonSetting = jsonObj.getJSONObject("SettingData");

            widthType = BusiUtil.getValue(jsonSetting, "WidthType");
            topTitle = BusiUtil.getValue(jsonSetting, "TopTitle");
            // Each %&&* marker becomes a line break before the text is passed as header or footer.
            topTitle = topTitle.replace("%&&*", "\n");
            bottomTitle = BusiUtil.getValue(jsonSetting, "BottomTitle");
            bottomTitle = bottomTitle.replace("%&&*", "\n");

            String nowPrint = jsonSetting.getString("NowPrint");
            // getString requires IsEnlargeFont to be present; the raw value is kept for the
            // FontSizeEnlarge extra.
            fontSizeEnlarge = jsonSetting.getString("IsEnlargeFont");
            String isEnlargeFont = BusiUtil.getValue(jsonSetting, "IsEnlargeFont");

            String perm = "";
            String classType = "";
            String typeValue = "";
            // Maps the bill type to the menu id checked for print permission and to the
            // classType/Type pair the print screens expect, matching the pairs the print handlers
            // use.
            if (busiType == 1) {
                perm = saleMenuId;
                classType = "SaleDetailActivity";
                typeValue = "1";
            } else if (busiType == 2) {
                perm = saleOrderMenuId;
                classType = "SaleOrderDetail";
                typeValue = "9";
            } else if (busiType == 3) {
                perm = saleReturnMenuId;
                classType = "SaleReturnDetailActivity";
                typeValue = "2";
            } else if (busiType == 4) {
                perm = buyMenuId;
                classType = "PurchasedDetailActivity";
                typeValue = "3";
            } else if (busiType == 5) {
                perm = buyOrderMenuId;
                classType = "PurchasedOrderDetail";
                typeValue = "10";
            } else if (busiType == 6) {
                perm = buyReturnMenuId;
                classType = "PurchasedReturnDetailActivity";
                typeValue = "4";
            }

            if ("1".equals(nowPrint) && BusiUtil.getPermByMenuId(perm, BusiUtil.PERM_PRINT)) {
                // Copied into new locals because a lambda can capture only effectively final
                // variables, and classType and typeValue are reassigned above.
                String classTypeName = classType;
                String typeValueName = typeValue;
                confirm("立即打印该单据吗？", "确定", "取消"
                        , (dialog, which) -> {
                            printAfterSaleConfirm(classTypeName, typeValueName, dialog, which);
                        }, (dialog, which) -> {
                            dismissDialog(dialog, which);
                        });
            }
        }
    }

    private void printAfterSaleConfirm(String classType, String typeValue, DialogInterface dialog, int which) {
        Intent intent;
        // Quick print applies here only to sales and sale orders (busiType 1 or 2). The other
        // types get a preview that honours widthType and printer IP, unlike the purchase print
        // buttons.
        if (UserLoginInfo.getInstances().getIsOpenQuickPrint() && (busiType == 1 || busiType == 2)) {
            if (StringUtil.isStringNotEmpty(printIp)) {
                intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                intent.putExtra("PrintIP", printIp);
                intent.putExtra("DeviceName", deviceName);
            } else {
                intent = new Intent(WiseActions.Bluetooth_Action);
            }
        } else {
            if (widthType.equals("4")) {
                intent = new Intent(baseContext, PrintPreviewAFActivity.class);

                intent.putExtra("header", topTitle);
                intent.putExtra("footer", bottomTitle);
            } else {
                intent = new Intent(baseContext, PrintPreviewActivity.class);
            }

            if (StringUtil.isStringNotEmpty(printIp)) {
                intent.putExtra("PrintIP", printIp);
                intent.putExtra("DeviceName", deviceName);
            }
        }

        // billData is set at this point, because settings are requested only from bill replies
        // after it is assigned.
        String isMutiWarehouse = BusiUtil.getValue(billData, "IsMultiWarehouse");
        intent.putExtra("PrintData", billData.toString());
        intent.putExtra("classType", classType);
        intent.putExtra("Type", typeValue);//表示类型：1销售、2销售退货、3进货、4进货退货
        intent.putExtra("IsMultiWarehouse", isMutiWarehouse);
        intent.putExtra("FontSizeEnlarge", fontSizeEnlarge);
        startActivity(intent);
    }

    /**
     * Positive-button handler for the immediate-print question's cancel choice: it closes the
     * dialog without printing.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onNoOpClick(DialogInterface dialog, int which) {
    }

    private void openSendBill() {
        // The sale-only share path, used both by the direct branch of sendSaleBill and after
        // confirmContinueShare.
        Intent intent = new Intent(baseAct, SendBillActivity.class);
        intent.putExtra("BusiId", billId);
        intent.putExtra("ClientName", clientName);
        intent.putExtra("PayHasStopOrDelProduct", payHasStopOrDelProduct);
        intent.putExtra("ClientId", clientId);
        intent.putExtra("SaleNo", billNo);
        intent.putExtra("classType", "SaleDetailActivity");
        startActivity(intent);
    }

    /**
     * 修改auditState审核状态
     *
     * @param auditState
     */
    private void setAuditState(String auditState) {
        // The parameter shadows the field with the same value. Only busiType 2 and 5 send
        // anything, each after an audit permission check, and the reply returns to handle() to
        // flip the state.
        if (busiType == 2) {
            if (!BusiUtil.getPermByMenuId(saleOrderMenuId, BusiUtil.PERM_AUDIT)) {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                return;
            } else {
                saleOrderBusiness.setSaleAuditState(billId, auditState, billNo);
            }
        } else if (busiType == 5) {
            if (!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_AUDIT)) {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                return;
            } else {
                buyOrderBusiness.setBuyAuditState(billId, auditState, billNo);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the product screen sets result 1001 and finishes, like the title buttons. super
        // still runs, so other types handle back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && 9 == busiType) {
            setResult(1001);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * @Description: 标签打印对话框
     */
    private void showLabelPrintDialog(String productCurrentCount) {
        // Builds the count dialog, seeds it with a starting count and prints on confirm. Called
        // from the settings reply, the direct-print choice and the return from the settings
        // screen.
        ConfirmLabelPrintDialog labelDialog = new ConfirmLabelPrintDialog(baseContext);

        LogUtil.w(TAG, "productCurrentCount:" + productCurrentCount);

        //打印数量设置的优先级 1、 LABEL_COUNT_SETTING 2、商品库存
        int labelCountSetting = PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0);
        // A positive LABEL_COUNT_SETTING wins. Otherwise the stock string is parsed and truncated:
        // "12.7" gives 12, "0" gives 0, "-3" gives 1, and a null or non-numeric value gives 1
        // through the catch.
        if (labelCountSetting > 0) {
            labelPrintCount = labelCountSetting;
        } else {
            try {
                double count = Double.parseDouble(productCurrentCount);
                labelPrintCount = (int) count;

                if (labelPrintCount < 0) {
                    labelPrintCount = 1;
                }
                LogUtil.i(TAG, "count=" + count);
            } catch (Exception e) {
                LogUtil.e(TAG, "强转异常:" + e.toString());
                labelPrintCount = 1;
            }
        }

        labelDialog.setPrintCount(labelPrintCount);
        // With a preset count, the input is capped at 1000 and going past it shows the
        // out-of-range toast. Without one, this method sets no maximum.
        if (PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0) > 0) {
            labelDialog.setMaxPrintSize(1000);//设置为1000张
            labelDialog.setOutRangeListener(new NumberAddMinusInputView.OnDataOutRangeListener() {
                @Override
                public void onDataOutRange() {
                    AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
                }
            });

        }

        labelDialog.setConfirmLabelPrintListener(new ConfirmLabelPrintDialog.ConfirmLabelPrintCallBack() {
            @Override
            public void doConfirm(ConfirmLabelPrintDialog dialog, NumberAddMinusInputView numberAddMinus) {
                try {
                    // The count is read again on confirm. Non-numeric input shows a prompt and
                    // leaves the dialog open, and a count above maxLabelCount (1000), e.g. 1500,
                    // shows the out-of-range toast and also leaves it open.
                    labelPrintCount = Integer.parseInt(numberAddMinus.getCount());
                } catch (Exception e) {
                    AndroidUtil.showToast("请输入打印份数");
                    return;
                }

                if (labelPrintCount > maxLabelCount) {
                    AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
                    return;
                }

                // The job is started before dismissal, so printLabelModels uses the count just
                // confirmed.
                printLabelModels();

                dialog.dismiss();

            }

            @Override
            public void doCancel(ConfirmLabelPrintDialog dialog) {
                dialog.dismiss();

            }
        });

        labelDialog.setCanceledOnTouchOutside(true);
        labelDialog.setIsShowMiddleContent(false);
        labelDialog.show();
    }

    /**
     * 应用设置界面的配置参数
     */
    private void applyLabelSettings(JSONObject jsonSetting) {
        try {
            // WidthType is applied first. A setting that has WidthType but lacks Field8 or Field9
            // updates the size and keeps the earlier density and colour.
            labelPrintSize = jsonSetting.getInt("WidthType");

            //设置值从0开始，加1后交给打印机
            sizeId = (jsonSetting.getInt("Field8") + 1);
            // Example: Field8 0 and Field9 1 give sizeId 1 and colorId 2.
            colorId = (jsonSetting.getInt("Field9") + 1);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }

    }

    /**
     * @Description: 打印标签打印
     */
    private void printLabelModels() {
        // Clears the list and adds one model, so a second tap does not append to the first job.
        labelPrintModels.clear();
        LabelPrintModel labelPrintModel = new LabelPrintModel();

        //设置四个打印选项的数据
        if (labelPrintFields != null && labelPrintFields.size() == 4) {
            labelPrintModel.setIsPrintName(labelPrintFields.get(0));
            labelPrintModel.setIsPrintForm(labelPrintFields.get(1));
            labelPrintModel.setIsPrintAttr(labelPrintFields.get(2));
            labelPrintModel.setIsPrintSalePrice(labelPrintFields.get(3));
        }

        // Product details come from the intent that opened this screen, not from a server query.
        labelPrintModel.setProductName(getIntent().getStringExtra("ProductName"));
        labelPrintModel.setProductCode(getIntent().getStringExtra("ProductCode"));//set型号
        labelPrintModel.setBarCodeStr(getIntent().getStringExtra("BarCode"));
        labelPrintModel.setProductForm(getIntent().getStringExtra("ProductForm")); //规格

        labelPrintModel.setProductProperty1(getIntent().getStringExtra("Property1"));
        labelPrintModel.setProductProperty2(getIntent().getStringExtra("Property2"));
        labelPrintModel.setProductProperty3(getIntent().getStringExtra("Property3"));
        labelPrintModel.setProductProperty4(getIntent().getStringExtra("Property4"));
        labelPrintModel.setProductProperty5(getIntent().getStringExtra("Property5"));

        // PropertyList is formatted with "," as the separator before it is stored as the attribute
        // text.
        labelPrintModel.setProductAttr(BusiUtil.formatPropertyList(getIntent().getStringExtra("PropertyList"), ","));

        // LABEL_PRINT_FIRST defaults to 1, so the barcode prints first unless the preference holds
        // another value.
        if (PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1) {
            //打印条码在先
            labelPrintModel.setPrintBarCodeFirst(true);
        } else {
            labelPrintModel.setPrintBarCodeFirst(false);
        }

        // The sale price is formatted to MoneyDecimalDigits places before it goes onto the label.
        labelPrintModel.setSalePrice(StringUtil.parseMoneyView(getIntent().getStringExtra("ProductSalePrice"), MoneyDecimalDigits));
        try {
            labelPrintModel.setProductCount(getIntent().getStringExtra("CurStoreCount"));
        } catch (Exception e) {
            LogUtil.e(TAG, "setProductCount()异常");
        }

        labelPrintModel.setProductUnitName(getIntent().getStringExtra("ProductUnitName"));
        // Holds the count confirmed in the dialog, already checked against maxLabelCount.
        labelPrintModel.setPrintCount(labelPrintCount);

        if (PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1) {
            //选项中是条码在先
            labelPrintModel.setPrintBarCodeFirst(true);
        } else {
            labelPrintModel.setPrintBarCodeFirst(false);
        }


        labelPrintModels.add(labelPrintModel);

        // The Bluetooth screen receives the models in a bundle together with colour, density and
        // size, so it can print once a device is chosen.
        if (printDevice == null) {   //没有打印设备，跳转去蓝牙绑定界面
            Intent intent = new Intent();
            intent.setAction(WiseActions.Bluetooth_Action);

            //以下为BluetoothActivity的参数设置
            Bundle bundle = new Bundle();
            intent.putExtra("printType", 1);
            bundle.putSerializable("printModelArrayList", labelPrintModels);
            intent.putExtra("BUNDLE_LABEL_PRINT", bundle);
            intent.putExtra("ColorId", colorId);
            intent.putExtra("SizeId", sizeId);
            intent.putExtra("printSize", labelPrintSize);

            startActivity(intent);
        } else {
            // This dialog stays up until printStatusHandler or the SDK branch below dismisses it.
            progressDialog.setMessage("正在连接打印机...");
            progressDialog.show();

            // The SDK path connects through BluetoothActivity.conectPrintDevice and reports
            // through printerCallback, so the progress dialog is closed right away. Other device
            // names go through connectPrinter, where printStatusHandler closes it.
            if (printDevice.getName().contains("B11") || printDevice.getName().contains("B50")) {
                //B11、B50型号使用打印SDK
                BluetoothActivity.conectPrintDevice(this, printDevice, labelPrintSize, colorId, sizeId, labelPrintModels,
                        printerCallback);

                progressDialog.dismiss();
            } else {
                connectPrinter(printDevice);
            }
        }

    }

    /**
     * Static, so connection state is shared by every instance of this screen. reportConnectFailure
     * and onDestroy reset it.
     */
    public static boolean isConnected;
    /**
     * Upper limit for a confirmed label count in showLabelPrintDialog.
     */
    private final int maxLabelCount = 1000;

    /**
     * Created once in connectPrinter and reused until reportConnectFailure discards it or
     * onDestroy closes its link.
     */
    private PrinterInstance printerInstance;
    /**
     * Created on the main thread, so status codes posted by PrinterConnectThread are handled
     * there. Each code listed below dismisses the progress dialog.
     */
    private Handler printStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 0 and 101 both count as connected.
                case 0://连接成功
                    isConnected = true;
                    progressDialog.dismiss();
                    break;
                case 101:
                    isConnected = true;
                    progressDialog.dismiss();
                    break;
                // -1 counts as a failure only when there is no instance or it is not connected;
                // otherwise only the dialog is dismissed.
                case -1:
                    if (printerInstance == null) {
                        reportConnectFailure();
                    } else if (!isConnected) {
                        reportConnectFailure();
                    }
                    progressDialog.dismiss();
                    break;
                case -2://连接失败
                    reportConnectFailure();
                    progressDialog.dismiss();
                    break;
                case -3://打印机开盖
                    AndroidUtil.showToast("打印机开盖!");
                    progressDialog.dismiss();
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * Runs the blocking openConnection off the UI thread. When not yet connected, it opens the
     * link, posts the status and prints only if the status is 0. When already connected, it posts
     * the status and prints without checking it.
     */
    private class PrinterConnectThread extends Thread {
        @Override
        public void run() {
            if (printerInstance == null) {
                AndroidUtil.showToast("");
                return;
            }
            if (!isConnected) {//打印机未连接时
                //连接打印机
                try {
                    // A thrown exception is logged and leaves isConnected false, and the status
                    // read below still goes to the handler.
                    isConnected = printerInstance.openConnection();
                } catch (Exception e) {
                    isConnected = false;
                    LogUtil.e(TAG, "openConnection异常：" + e.toString());
                }

                // Starts at -1 so the handler gets the failure code if no instance remains.
                int currentStatus = -1;
                if (printerInstance != null) {
                    currentStatus = printerInstance.getCurrentStatus();
                    printStatusHandler.sendEmptyMessage(currentStatus);
                    LogUtil.w(TAG, "打印机连接状态：" + currentStatus);
                } else {
                    LogUtil.e(TAG, "mLabelPrinterInstance为null");
                }
                // After the service intent is sent, the list is cleared so the next job starts
                // empty; printLabelModels also clears it.
                if (currentStatus == 0) {

                    AndroidUtil.showToast("执行打印服务");
                    //开启打印任务
                    startLabelPrintService(labelPrintModels);
                    labelPrintModels.clear();
                }
            } else {//打印机已经连接时
                // Reuses the open link and prints whatever status the printer reports.
                int currentStatus = printerInstance.getCurrentStatus();
                printStatusHandler.sendEmptyMessage(currentStatus);
                LogUtil.d(TAG, "打印机连接状态：" + currentStatus + "isConnected = " + isConnected);
                startLabelPrintService(labelPrintModels);
                labelPrintModels.clear();
            }
        }
    }

    private void connectPrinter(BluetoothDevice printDevice) {
        //连接打印机&启动打印
        if (printerInstance == null) {
            // Wiring mHandler into the instance lets its bond-state polling run on the main
            // thread.
            printerInstance = PrinterInstance.getPrinterInstance(printDevice, mHandler);
        }
        // A device in bond state 10 (BluetoothDevice.BOND_NONE) gets no connection attempt.
        if (printDevice.getBondState() != 10) {//不是未绑定状态
            new PrinterConnectThread().start();
        }
    }

    private void reportConnectFailure() {
        alert("设备连接失败！\n1.若打印设备被占用，请稍候再试\n"
                + "2.若打印设备未占用，请重启打印设备");
        // Drops the instance and the device, so the next print builds both again. With no
        // instance, only the alert is shown.
        if (printerInstance != null) {
            printerInstance.closeConnection();
            isConnected = false;
            printerInstance = null;
            printDevice = null;
            LogUtil.w(TAG, "closeConnection已执行");

        }
    }


    //开启服务
    private void startLabelPrintService(ArrayList<LabelPrintModel> labelPrintModels) {
        Intent intent = new Intent();
        intent.setAction("com.obbedor.wise.seller.order.action.Bluetooth_LabelPrint");
        // setClass makes the target explicit even though an action is also set.
        intent.setClass(baseContext, LabelPrintService.class);

        Bundle bundle = new Bundle();
        // Same bundle keys the Bluetooth screen receives, so LabelPrintService can read the models
        // the same way.
        bundle.putSerializable("printModelArrayList", labelPrintModels);
        intent.putExtra("BUNDLE_LABEL_PRINT", bundle);
        //不需要start activity
        startService(intent);
    }

    /**
     * @Description: 根据接口回调，显示连接成功toast信息
     */
    private void showConnectSuccess(IDzPrinter.PrinterAddress address) {
        AndroidUtil.showToastMessage(this, "连接成功", Toast.LENGTH_SHORT);
    }

    /**
     * @Description: 根据接口回调，显示连接失败toast信息
     */
    private void showConnectFailedToast() {
        AndroidUtil.showToastMessage(this, "连接失败", Toast.LENGTH_SHORT);
    }

    /**
     * Main-thread handler that carries LPAPI callbacks onto the UI thread before any toast is
     * shown.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Only the Connected, Connected2 and Disconnected states and Success/Failed progress produce a
     * toast. Discovery and progress info are ignored.
     */
    private final LPAPI.Callback printerCallback = new LPAPI.Callback() {
        @Override
        public void onStateChange(final IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
            // Connected and Connected2 fall through to the same success toast.
            switch (state) {
                case Connected:
                case Connected2:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConnectSuccess(address);
                        }
                    });
                    break;

                case Disconnected:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConnectFailedToast();
                        }
                    });
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
        }

        @Override
        public void onPrintProgress(final IDzPrinter.PrinterAddress address, Object userData, IDzPrinter.PrintProgress progress, Object addiInfo) {
            // Success and Failed post the static toast helpers, which show on baseAct.
            switch (progress) {
                case Success:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrintSuccess();
                        }
                    });
                    break;
                case Failed:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrintFailed();
                        }
                    });
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onProgressInfo(IDzPrinter.ProgressInfo info, Object data) {

        }
    };

    /**
     * Static, so it can be called without an instance; it uses the shared baseAct for the toast.
     */
    public static void onPrintFailed() {
        AndroidUtil.showToastMessage(baseAct, "打印失败", Toast.LENGTH_SHORT);
    }

    public static void onPrintSuccess() {
        AndroidUtil.showToastMessage(baseAct, "打印成功", Toast.LENGTH_SHORT);
    }

    public static void onPrintStart() {
        AndroidUtil.showToastMessage(baseAct, "正在打印......", Toast.LENGTH_SHORT);
    }

    /**
     * @Description: 直接打印，弹出打印份数对话框
     */
    private class PrintCountConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The direct-print choice in the reminder opens the count dialog with productCount as
            // the stock value and skips the settings screen.
            showLabelPrintDialog(productCount);

            dialog.dismiss();
        }

    }

    /**
     * @Description: 打开标签打印设置界面
     */
    private class OpenLabelSettingListener implements DialogInterface.OnClickListener {

        /**
         * Opens the label settings for result with LABEL_REQUEST_CODE. onActivityResult reopens
         * the count dialog when it returns RESULT_OK.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent setting = new Intent(BaseActivity.baseContext, LabelPrintSettingActivity.class);
            startActivityForResult(setting, LABEL_REQUEST_CODE);

            dialog.dismiss();
        }

    }

    /**
     * @Description: 标签打印提醒，是否设置标签打印的提醒框
     */
    private void showLabelPrintRemindDialog() {
        // The two listeners go to the settings screen or straight to the count dialog. Tapping
        // outside closes the reminder without either.
        Dialog remindDialog = AndroidUtil.initDialog(this, getResources().getString(R.string.labelPrintRemind), getResources().getString(R.string.labelPrintRemind_tig), "友情提示", "去设置",
                "直接打印", new OpenLabelSettingListener(), new PrintCountConfirmListener(), false, 1);
        remindDialog.setCanceledOnTouchOutside(true);
        remindDialog.show();
    }

    @Override
    public void onDestroy() {
        // Closes the PrinterInstance link and clears the shared static flag, so another instance
        // starts disconnected.
        if (printerInstance != null) {
            printerInstance.closeConnection();
            isConnected = false;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three cases: the label settings result, and result 12 from a stock-out (request 1) or
        // stock-in (request 2) screen.
        if (requestCode == LABEL_REQUEST_CODE) {   //修改标签打印信息的回调
            LogUtil.i(TAG, "收到打印设置页面回调");
            if (resultCode == RESULT_OK) {   //修改成功返回,读取填写的信息
                Bundle dataBundle = data.getBundleExtra("BUNDLE_LABEL_SETTING");

                // The four flags printLabelModels reads. colorId and sizeId are read again from
                // preferences under suffix, with the same defaults as the fields.
                labelPrintFields = (ArrayList<Boolean>) dataBundle.getSerializable("labelPrintField");
                colorId = PreferenceUtils.getInt(suffix + "colorId", 2);
                sizeId = PreferenceUtils.getInt(suffix + "sizeId", 1);

                showLabelPrintDialog(productCount);
            }
        } else if (requestCode == 1 && resultCode == 12) {
            try {
                isReturned = true;
                if (busiType == 1) {
                    saleAndStorageBusiness.querySaleById(billId, "", "");
                } else if (busiType == 6) {
                    saleAndStorageBusiness.queryBuyReturnById(billId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == 12) {
            // Stock-in results re-query purchases (type 4) and sale returns (type 3), with
            // isReturned set for the same reason.
            try {
                isReturned = true;
                if (busiType == 4) {
                    saleAndStorageBusiness.queryBuyById(billId, "");

                } else if (busiType == 3) {
                    saleAndStorageBusiness.querySaleReturnById(billId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyProduct(ShowSelectedProductEvent event) {
    }

    /**** 标签打印 end *******/
}
