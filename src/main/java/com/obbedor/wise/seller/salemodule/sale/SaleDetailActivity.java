/*
 * Shows one sales bill and the actions that can be taken on it. initViews checks the view
 * permission, then sends several async requests: store state, real-time stock-out config, default
 * printer and print settings. Every reply comes back through handle(), which branches on the
 * action name. The stock-out config reply is what first loads the bill, and that reply reaches
 * initFormData. initFormData caches the bill JSON in saleData, fills the form, pages the product
 * rows and draws the return list. It also decides whether the pay, close and delete controls are
 * shown. Later actions read the fields initFormData sets, such as saleData, payOrderStatus,
 * writeBack and the warehouse flags, so most of them expect the bill to have loaded first.
 */
package com.obbedor.wise.seller.salemodule.sale;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.FormEditCanRunText;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintEvent;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillDetailUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Sends the bill, warehouse, print-setting and stock requests; each reply comes back through
	 * handle(). It is created only after the view-permission check in initViews passes.
	 */
	SaleAndStorageBusiness saleBusiness = null;
	private CommonBusiness commonBusiness = null;
	/**
	 * Copied from the bill's IsOpenTaxRate only when that key exists. When it stays empty, the tax
	 * row is shown only if TaxAmt is non-zero. The value is also passed on to the product detail
	 * and package screens.
	 */
	String isOpenTaxRate = "";
	/**
	 * Holds one map per SaleDetails entry, with every value passed through objectToDoubleString.
	 * Rows are kept in the same order as the JSON array, which loadProductPage relies on when it
	 * writes back into saleData by index. It must be cleared before a reload, or rows would be
	 * appended twice.
	 */
	public List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	/**
	 * Holds one map per ReturnList entry. showReturnList draws all of them at once, with no
	 * paging.
	 */
	public List<Map<String,Object>> returnListData = new ArrayList<Map<String,Object>>();
	/**
	 * Set by loadProductPage to true when rows remain beyond the page just drawn. It controls
	 * whether the load_more button is visible.
	 */
	public boolean hasNext = false;
	private TitleBarView titleBar = null;
	/**
	 * Holds the inflated product row views in the order they were added; it is cleared together
	 * with the layout when the bill is reloaded.
	 */
	List<View> productViews = null;

	LinearLayout productListLayout = null;
	/**
	 * The bill JSON loaded for this screen instance.
	 */
	private JSONObject saleData;
	/**
	 * Stays empty until the stock-out config reply reads the "SaleId" extra. Every later bill, pay
	 * and close request uses this value.
	 */
	String saleId = "";
	/**
	 * Only 1 shows the wholesale label; any other value shows retail, and so does a missing
	 * BillType key, which leaves this at 0. Passed to the product detail screen as SaleType.
	 */
	int billType = 0;
	/**
	 * Read from the CanOperate extra, default true. When false, the delete/close button stays
	 * hidden in every branch that tests it, and the value is forwarded to the return detail
	 * screen.
	 */
	private boolean canOperate = true;
	private String saleNo = "";
	private String clientId = "";
	/**
	 * Set, and its field shown, only when the bill's DeductAmt is present and non-zero.
	 */
	private String deductAmt = "";
	private String writeOffAmt = "";
	/**
	 * A value of "4" makes printing open PrintPreviewAFActivity with the header and footer; any
	 * other value opens PrintPreviewActivity.
	 */
	private String printWidthType = "";
	/**
	 * Header and footer come from the print settings, with each "%&&*" marker turned into a line
	 * break.
	 */
	private String printHeader = "";
	private String printFooter = "";
	/**
	 * When non-empty, printing goes to the network print action with this IP and device name; when
	 * empty, printing falls back to the Bluetooth action.
	 */
	private String printIp = "";
	private String printDeviceName = "";
	private int extraCount = 0;
	/**
	 * Stays -1 until the bill loads. The stock-out menu shows a loading toast while it is -1,
	 * opens stock-out for 1 or 2, and says there is nothing to ship for any other value.
	 */
	private int ioState = -1; // 销售单出入库状态
	/**
	 * Stays -1 until the bill or a pay-state reply sets it. Several checks treat -1 and 0 as
	 * unpaid, 8 and 9 lead to the closed view, and 1 lets the delete button show as void.
	 */
	private int payOrderStatus = -1;
	/**
	 * A value of 0 skips the pay-state query and allows a direct write-back. Values 1 and 2 take
	 * the online-payment path in initFormData, which polls the pay state.
	 */
	private int accountType = 0;
	/**
	 * Taken from the CanPay extra; it gates the continue-pay button and the server check before
	 * sharing.
	 */
	private boolean canPay = false;
	private String onlineOrderId = "";
	/**
	 * Defaults to "0" and is replaced by the bill's WriteBack. A value of "1" hides the delete
	 * button, and also hides the image-remark row when no image is attached.
	 */
	private String writeBack = "0";

	private SalePayBusiness salePayBusiness = null;
	/**
	 * Runs netCheckTask after initFormData schedules it; onDestroy cancels it.
	 */
	Timer timer = new Timer();// 实例化Timer类
	/**
	 * Guards against scheduling netCheckTask twice, because Timer.schedule throws
	 * IllegalStateException for a task that is already scheduled, and initFormData runs again on
	 * every reload.
	 */
	private boolean netCheckScheduled = false;
	/**
	 * The IsEnlargeFont print setting, passed to the print screens as FontSizeEnlarge.
	 */
	private String fontSizeEnlarge = "0";

	private String warehouseId = "";
	private String warehouseName = "";
	/**
	 * A value of "1" means locked. In single-warehouse mode it comes from the bill's IsLocked. In
	 * multi-warehouse mode loadProductPage sets it to "1" when any row has IsLocked "1".
	 */
	private String warehouseLocked = "0";//仓库是否锁定
	/**
	 * True when any product row has WarehouseIsStop "1", or, in single-warehouse mode, when the
	 * bill itself has it; copy-to-new is then refused with an alert.
	 */
	private boolean hasStoppedWarehouse = false;

	/**
	 * 单据的客户等级
	 */
	private String clientRank = "0";
	
	/**
	 * The bill's IsRealTimeIO value, forwarded to the product detail screen as IsOpenIO.
	 */
	private int isRealTimeIOValue = 0;

	/**
	 * A comma-terminated list of stopped warehouse names, for example "A,B,". The copy-to-new
	 * alert strips the final comma.
	 */
	private String stoppedWarehouseNames = "";

	/**
	 * The bill's IOId. When non-empty, stock-out opens that pending stock-out record; otherwise it
	 * opens the stock-out list filtered by sale number.
	 */
	private  String ioId = null;

	/**
	 * Request code used by both photo intents; the matching result is handed to imageUploadUtil in
	 * onActivityResult.
	 */
	public static final int PHOTORESOULT = 13;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	private Uri imageUri = null;
	private Bitmap photoBitmap = null;
	private ContentPad contentPad;
	private View contentPadView;

	/**
	 * Number of pages already drawn; 0 means none, so the next loadProductPage call draws rows 0
	 * to 14.
	 */
	private int pageIndex = 0;
	public static final int Page_Size = 15;

	/**
	 * Receives every activity result first. setBusiInfo must be called before its pad is shown,
	 * and onImageRemarkClick does that on each tap.
	 */
	private BillDetailUploadImageUtil imageUploadUtil = new BillDetailUploadImageUtil(this, PHOTORESOULT, "3");

	/**
	 * True when the user's multi-warehouse setting is on or the bill's IsMultiWarehouse is 1. It
	 * hides the bill-level warehouse and shows a warehouse on each product row instead.
	 */
	private boolean isMultiWarehouse = false;

	/**
	 * Compresses the bitmap to JPEG at quality 70 in memory and returns it as Base64 text.
	 * Base64.DEFAULT wraps lines every 76 characters, so the text contains newlines.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		byte[] b = out.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sensor listener posts messages to handler; a message with what 10 opens the help
		// page, unless a help page is already open.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		setContentView(R.layout.sale_detail);
		initViews();
	}

	/**
	 * Runs from onCreate and again after the stock-out screen returns result 12, so it clears the
	 * product layout and rebuilds the title menu each time. The requests sent at the end arrive
	 * later in handle(), and the bill itself loads only after the stock-out config reply.
	 */
	private void initViews() {
		// finish() does not return from this method, so setup stops here explicitly.
		if(!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(SaleDetailActivity.this, this.getResources().getString(R.string.no_perm),1);
			finish();
			return;
		}

		// These extras decide whether the pay and share paths are offered, and which online order
		// this screen was opened for.
		canPay = getIntent().getBooleanExtra("CanPay",false);
		if(getIntent().hasExtra("OnlineOrderId")){
			onlineOrderId = getIntent().getStringExtra("OnlineOrderId");
		}
		productListLayout = (LinearLayout) findViewById(R.id.listView);
		productViews = new ArrayList<View>();
		// Needed because initViews can run again on a screen that already shows rows.
		productListLayout.removeAllViews();
		findViewById(R.id.load_more).setOnClickListener(this);

		// Without needSobCheck set, the reply only stores the store state; it does not open the
		// add screen.
		querySOBState();

		canOperate = getIntent().getBooleanExtra("CanOperate",true);

		saleBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(SaleDetailActivity.this);
		salePayBusiness = new SalePayBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("销售单详细");
		if(2 == BusiUtil.getProductType()){
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
		}
		// The delete button starts hidden unless the user has write-back permission and operation
		// is allowed; initFormData decides its final state.
		if(canOperate){
			setupTitleMenu(false);
			if (!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB)) {
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}


		// Captured by the click lambda below, so tapping the sale-number row copies whatever
		// number is shown at that moment.
		FormEditText noEdit = (FormEditText) findViewById(R.id.saleNo);
		noEdit.setPaddingRight();

		findViewById(R.id.ll_sale_no).setOnClickListener(v ->{
			AndroidUtil.showToast("复制单号成功");
			//获取剪贴板管理器：
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// 创建普通字符型ClipData
			ClipData mClipData = ClipData.newPlainText("Label", noEdit.getText());
			// 将ClipData内容放到系统剪贴板里。
			cm.setPrimaryClip(mClipData);
		});

		// The reply to this request is what sends querySaleById, so the bill load waits on it.
		checkRealTimeIO();
		loadDefaultPrintDevice();
		try {
			// Asks for print settings of type "1". printAfterPayFlag is still false here, so the
			// reply only stores the header, footer, width and font settings.
			saleBusiness.getSettingByUserIdAndType("1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the attached image's thumbnail with a "view details" label, or an "upload paper bill"
	 * label when there is no image. It runs after each bill load and after an upload. The row is
	 * hidden for product type 2 or when the app is not in online pattern.
	 */
	private void initImageRemark(){
		ImageView imageView = (ImageView) findViewById(R.id.aa_photo);
		TextView tvPic = (TextView) findViewById(R.id.tv_pic);
		if(StringUtil.isStringNotEmpty(busiFilePath)){
			AsyncImageLoader.loadImageByPicasso(imageView,busiFilePath,R.drawable.no_photo,this);
			tvPic.setText("查看详情");
		}else{
			tvPic.setText("上传纸质单据");
		}

		findViewById(R.id.rl_image_remark).setOnClickListener(this::onImageRemarkClick);

		if(BusiUtil.getProductType() == 2 || !BusiUtil.isOnlinePattern()){
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
		}
	}

	/**
	 * Checks, in order, online pattern, permission and editability. The add permission is required
	 * only when there is no image yet, so an existing image can be previewed without it. Then it
	 * opens the preview, or prepares BusiInfo and shows the upload pad.
	 */
	private void onImageRemarkClick(View view) {
		if (!BusiUtil.isOnlinePattern()) {
			AndroidUtil.showToastMessage(SaleDetailActivity.this, getResources().getString(R.string.notOnline_pattern), 0);
			return;
		}
		if (!BusiUtil.getPermByMenuId(BaseActivity.saleMenuId, BusiUtil.PERM_ADD)
				&& StringUtil.isStringEmpty(busiFilePath)) {
			AndroidUtil.showToastMessage(SaleDetailActivity.this, this.getResources().getString(R.string.no_perm), 0);
			return;
		}
		if (!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
			return;
		}
		if (StringUtil.isStringNotEmpty(busiFilePath)) {
			Intent intent = new Intent(this, PreviewImageActivity.class);
			intent.putExtra("ImageUrl", busiFilePath);
			intent.putExtra("CanDownload", true);
			startActivity(intent);
		} else {
			BusiInfo busiInfo = new BusiInfo(saleId, saleNo, BusiUtil.getValue(saleData, "BranchId"), createUserId);
			imageUploadUtil.setBusiInfo(busiInfo);
			imageUploadUtil.showContextPad();
		}
	}

	/**
	 * Builds two parallel lists where each label's index must match its listener's index.
	 * initViews calls it with false; the unpaid pay-state reply calls it with true, which drops
	 * the stock-out entry. For example, with stock-out enabled and product type not 2, false gives
	 * four entries and true gives three.
	 */
	private void setupTitleMenu(boolean isUnPayed) {
		List<OnClickListener> listeners = new LinkedList<OnClickListener>();
		List<String> strings = new LinkedList<String>();

		strings.add("打印");
		listeners.add(view -> {
			// The print action does nothing until saleData is loaded, and returns silently when
			// getBusiCanExcu is false.
			if(!BusiUtil.getBusiCanExcu())
				return;
			if(!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_PRINT)){
				AndroidUtil.showToast(getString(R.string.no_perm));
				return;
			}
			if(saleData!=null){
				titleBar.popupWindow.dismiss();
				Intent intent;
				String isMultiWarehouse = getJsonString(saleData,"IsMultiWarehouse");
				// Quick print sends an empty PrintData and posts the bill as a sticky event
				// instead. The preview path passes the whole bill JSON as text.
				if(UserLoginInfo.getInstances().getIsOpenQuickPrint()){
					if(StringUtil.isStringNotEmpty(printIp)){
						intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
						intent.putExtra("PrintIP", printIp);
						intent.putExtra("DeviceName", printDeviceName);
					}else{
						intent = new Intent(WiseActions.Bluetooth_Action);
					}
					intent.putExtra("PrintData","");
					// Posted as sticky so the print screen, which starts after this call, can
					// still receive the bill.
					EventBus.getDefault().postSticky(new PrintEvent(saleData));
				}else{
					if(printWidthType.equals("4")){
						intent = new Intent(baseContext,PrintPreviewAFActivity.class);
						intent.putExtra("header", printHeader);
						intent.putExtra("footer", printFooter);
					}else{
						intent = new Intent(baseContext,PrintPreviewActivity.class);
					}
					if(StringUtil.isStringNotEmpty(printIp)){
						intent.putExtra("PrintIP", printIp);
						intent.putExtra("DeviceName", printDeviceName);
					}
					intent.putExtra("PrintData",saleData.toString());
				}
				String warehouseName = getJsonString(saleData,SaleModifyDataAdapter.PARAM_WarehouseName);
				intent.putExtra("classType", "SaleDetailActivity");
				intent.putExtra("IsMultiWarehouse",isMultiWarehouse);
				intent.putExtra("WarehouseName",warehouseName);
				intent.putExtra("FontSizeEnlarge",fontSizeEnlarge);
				intent.putExtra("Type", "1");
				startActivity(intent);
				// From now on, each onRestart sets the reload flag, so the restart after that one
				// reloads the bill.
				hasPrinted = true;
			}
		});

		strings.add("发送");
		listeners.add(view -> {
			if(!BusiUtil.getBusiCanExcu())
				return;
			if(!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_SEND_BILL)){
				AndroidUtil.showToast(getString(R.string.no_perm));
				return;
			}
			if (LoginActivity.login_flag) {
				AndroidUtil.showToastMessage(this, getString(R.string.can_not_share_tip), 1);
				return;
			}
			titleBar.popupWindow.dismiss();
			// For pay status -1, 0 or 2, sharing first needs a server check, which runs only when
			// paying is allowed, writeBack is "0", the add permission is held and canChangeStore
			// passes; otherwise the tap does nothing. Any other status opens sharing directly.
			if (-1 == payOrderStatus || 2 == payOrderStatus || payOrderStatus ==0) {
				if (canPay && writeBack.equals("0") && BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD) && canChangeStore()) {
					try {
						saleBusiness.checkSaleCanShare(saleId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				openShareBill();
			}
		});

		// The stock-out entry appears only when stock-out is enabled, product type is not 2 and
		// the bill is not in the unpaid state.
		if(UserLoginInfo.getInstances().getIsOpenIO() &&  2 != BusiUtil.getProductType() && !isUnPayed){
			strings.add("出库");
			listeners.add(view -> {
				if(!BusiUtil.getPermByMenuId(outMenuId, BusiUtil.PERM_ADD)){
					AndroidUtil.showToast(getString(R.string.no_perm));
					return;
				}
				if(!LoginActivity.IsCanEditData){
					AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit),0);
					return;
				}
				titleBar.popupWindow.dismiss();
				if(-1 == ioState){
					AndroidUtil.showToast(getResources().getString(R.string.data_loading_tip));
				}else if(ioState == 1 || ioState == 2){
					Intent intent = new Intent();
					intent.putExtra("isFromBillAdd",true);
					if(StringUtil.isStringNotEmpty(ioId)){
						intent.setAction(WiseActions.IONotOutDetail_Action);
						intent.putExtra("IOId", ioId);
						intent.putExtra("BusiType", "3");
					}else{
						intent.putExtra("OrderSaleNo",saleNo);
						intent.setAction(WiseActions.IOOutList_Action);
					}
					// Request code 12: when the stock-out screen returns result 12,
					// onActivityResult clears the data and runs initViews again.
					startActivityForResult(intent, 12);
				}else{
					AndroidUtil.showToast(getResources().getString(R.string.no_product_can_io_tip));
				}
			});
		}
		strings.add("复制新增");
		listeners.add(view -> {
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this, getResources().getString(R.string.balance_sob_no_edit),0);
				return;
			}

			if(!BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)){
				AndroidUtil.showToast(getString(R.string.no_perm));
				return;
			}

			titleBar.popupWindow.dismiss();

			// Refused when any warehouse is stopped. Otherwise, a locked single warehouse (with
			// product type not 2) first offers a quick unlock. In every other case the store state
			// is requested with needSobCheck set, so the reply goes to getSOBState, which opens
			// the add screen.
			if(hasStoppedWarehouse){
				if(isMultiWarehouse){
					// The trailing comma is removed, turning "A,B," into "A,B". In multi-warehouse
					// mode, hasStoppedWarehouse is set only where a name is appended, so the
					// string is never empty here.
					alert("仓库"+stoppedWarehouseNames.substring(0,stoppedWarehouseNames.length() -1)+"已停用","知道了",null);
				}else {
					alert("仓库"+warehouseName+"已停用","知道了",null);
				}
			}else{
				if(warehouseLocked.equals("1") && !isMultiWarehouse&&2 != BusiUtil.getProductType()){
					confirm("原单据中的仓库"+warehouseName+"正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了",
							new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							try {
								// Clearing the flag makes the unlock reply repeat the store-state
								// check and carry on with copy-to-new, instead of the pay check.
								unlockThenCheckPay = false;
								saleBusiness.updateWarehouseLockState(warehouseId,warehouseName,false);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},null);
				}else{
					querySOBState();
					// The flag is read when the store-state reply arrives; it tells that reply to
					// open the add screen rather than just store the state.
					needSobCheck =true;
				}
			}
		});

		titleBar.setBtnRightThird(R.drawable.title_more_btn,listeners,strings,"更多");
	}

	/**
	 * Builds a three-button pad for gallery, camera and cancel; each button hides the pad first.
	 * The window is added on the UI thread.
	 */
	public void showContextPad() {
		contentPad = new ContentPad(this);
		contentPad.addButton("从图库选择", R.drawable.btn_select_photo,
				this::onPickFromGallery,R.color.white);
		contentPad.addButton("拍照", R.drawable.btn_select_photo,
				this::onTakePhoto,R.color.white);
		contentPad.addButton("取消", R.drawable.btn_cancel,
				this::onCancelPhoto,R.color.text_color_two);
		contentPadView = contentPad.setup();
		runOnUiThread(this::showContextPadWindow);
		contentPad.setOutsideTouchEnable(true);
	}

	private void onPickFromGallery(View view) {
		contentPad.hidden();
		Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
		// 设置文件类型
		intentFromGallery.setDataAndType(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		// Both photo intents use PHOTORESOULT, so imageUploadUtil receives either result in
		// onActivityResult.
		startActivityForResult(intentFromGallery, PHOTORESOULT);
	}

	private void onTakePhoto(View view) {
		contentPad.hidden();
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its full-size picture to temp.jpg at the root of external storage, not
		// into the returned intent.
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "/temp" + ".jpg")));
		startActivityForResult(intentFromCapture, PHOTORESOULT);
	}

	private void onCancelPhoto(View view) {
		contentPad.hidden();
	}

	/**
	 * Adds the pad as a full-screen panel anchored at the bottom. FLAG_NOT_FOCUSABLE stops it
	 * taking key focus, and an alpha of 140 out of 255 makes the pad background partly
	 * transparent.
	 */
	private void showContextPadWindow() {
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);
		params.gravity = Gravity.BOTTOM;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		View popupV = contentPadView.findViewById(R.id.contentpdpanel);
		popupV.getBackground().setAlpha(140);
		manager.addView(contentPadView, params);
	}

	/**
	 * Sends the bill id, client and number to the share screen. The client name is read from the
	 * displayed field. PayHasStopOrDelProduct is true only after the user chose to share despite
	 * the server warning.
	 */
	private void openShareBill() {
		Intent intent = new Intent(baseAct, SendBillActivity.class);
		String clientName = ((FormEditText) findViewById(R.id.client))
				.getText();
		intent.putExtra("BusiId", saleId);
		intent.putExtra("ClientName", clientName);
		intent.putExtra("PayHasStopOrDelProduct", payHasStopOrDelProduct);
		intent.putExtra("ClientId", clientId);
		intent.putExtra("SaleNo", saleNo);
		intent.putExtra("classType", "SaleDetailActivity");
		startActivity(intent);
	}

	/**
	 * The reply fills printIp and printDeviceName. If building the request throws, both stay
	 * empty, so printing uses the Bluetooth route.
	 */
	private void loadDefaultPrintDevice() {
		try {
			saleBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {

		}
	}

	/**
	 * Clears everything initFormData appends to, so a reload does not duplicate rows. pageIndex 0
	 * makes the next page start at row 0. The stopped-warehouse data is reset because initFormData
	 * only ever sets it or appends to it.
	 */
	private void resetBillData() {
		listData.clear();
		pageIndex = 0;
		productListLayout.removeAllViews();
		productViews.clear();
		returnListData.clear();
		findViewById(R.id.ll_returnSale).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.return_listView)).removeAllViews();
		stoppedWarehouseNames = "";
		hasStoppedWarehouse = false;
	}

	private boolean hasPrinted = false;
	@Override
	protected void onRestart() {
		// The flag is shared through BaseListActivity and consumed once here. When set, the bill
		// is cleared and requested again.
		if(BaseListActivity.isRunReloadOnce){
			BaseListActivity.isRunReloadOnce =false;
			resetBillData();
			try {
				saleBusiness.querySaleById(saleId,"","");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// After a print, the flag is set for the next restart rather than this one, because the
		// reload check above has already run.
		if(hasPrinted){
			BaseListActivity.isRunReloadOnce =true;
		}
		super.onRestart();
		querySOBState();
	}

	/**
	 * Only for online account types: it requests the pay state and marks saleData unpaid until the
	 * reply says otherwise. If sending the request throws, IsPay is left unchanged.
	 */
	private void refreshPayState() {
		if (salePayBusiness == null)
			salePayBusiness = new SalePayBusiness(this);

		if(accountType !=0){
			try {
				salePayBusiness.queryBillStateByBillId(JoyinWiseApplication.sale_pay_url, saleId);
				saleData.put("IsPay",false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the periodic network check that initFormData may have started.
		if (timer != null) {
			timer.cancel();// 退出计时器
		}
	}

	private boolean payHasStopOrDelProduct = false;
	/**
	 * Fills the screen from the QuerySaleById reply and caches the bill in saleData. Keys read
	 * with getString or getInt must exist, or a JSONException aborts the rest of the method;
	 * handle() catches it, leaving a partly filled screen. The keys read through getJsonString may
	 * be missing.
	 */
	public void initFormData(BusinessData data) throws JSONException {
		// 获得form data
		JSONObject responseData = data.getData();

		saleData = responseData.getJSONObject(BusinessData.PARAM_DATA);

		ioId = saleData.getString("IOId");
		accountType = StringUtil.StringToInt(saleData.getString("AccountType"));
		ioState = StringUtil.StringToInt(saleData.getString("IOState"));
		clientRank  = saleData.getString("ClientRank");
		payOrderStatus = StringUtil.StringToInt(saleData.getString("PayOrderStatus"));
		isRealTimeIOValue = saleData.getInt("IsRealTimeIO");
		String logisticCompany = saleData.getString("LogisticCompany");
		String logisticNo = saleData.getString("LogisticNo");
		String logisticAccountName = saleData.getString("LogisticAccountName");
		String freight = saleData.getString("Freight");
        JSONArray productListData = saleData.getJSONArray(SaleModifyDataAdapter.PARAM_SaleDetails);
		JSONArray returnList = saleData
				.getJSONArray(SaleModifyDataAdapter.PARAM_ReturnList);
		// Copies each product row into a map and records every stopped warehouse. The rows keep
		// the JSON order, which loadProductPage relies on when it writes back into SaleDetails by
		// index.
		for (int i = 0; i < productListData.length(); i++) {
			JSONObject obj = productListData.getJSONObject(i);
			Map<String,Object> map = new HashMap<String,Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				Object value = StringUtil.objectToDoubleString(obj.get(key));
				map.put(key, value);
			}
			if(BusiUtil.getValue(obj,"WarehouseIsStop").equals("1")){
				hasStoppedWarehouse = true;
				stoppedWarehouseNames = stoppedWarehouseNames.concat(BusiUtil.getValue(obj,"WarehouseName")+",");
			}
			listData.add(map);
		}

		//退货商品列表显示
		if(returnList!=null){
			for (int i = 0; i < returnList.length(); i++) {
				JSONObject obj = returnList.getJSONObject(i);
				Map<String,Object> map = new HashMap<String,Object>();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					Object value = StringUtil.objectToDoubleString(obj.get(key));
					map.put(key, value);
				}
				returnListData.add(map);
			}
		}

		if(StringUtil.isStringNotEmpty(getJsonString(saleData, SaleModifyDataAdapter.PARAM_DeductAmt)) && StringUtil.strToDouble(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_DeductAmt)) != 0){
			deductAmt = getJsonString(saleData, SaleModifyDataAdapter.PARAM_DeductAmt);
			FormEditText hxEdit = (FormEditText) findViewById(R.id.deductAmt);
			hxEdit.setVisibility(View.VISIBLE);
			hxEdit.setText(deductAmt);

			((FormEditText) findViewById(R.id.account)).setHeight(2);
		}

		// The write-off amount and its separator line appear only when HasWOAmt is present and
		// non-zero.
		if(StringUtil.isStringNotEmpty(getJsonString(saleData, SaleModifyDataAdapter.PARAM_HasWOAmt)) && StringUtil.strToDouble(BusiUtil.getValue(saleData, SaleModifyDataAdapter.PARAM_HasWOAmt)) != 0){
			writeOffAmt = getJsonString(saleData, SaleModifyDataAdapter.PARAM_HasWOAmt);
			FormEditText hxEdit = (FormEditText) findViewById(R.id.hx_amt);
			hxEdit.setVisibility(View.VISIBLE);
			findViewById(R.id.ll_hx_line).setVisibility(View.VISIBLE);

			hxEdit.setText(writeOffAmt);
		}
		ImageView tagImg = (ImageView) findViewById(R.id.internet_shop);

		// Product type 51 shows the online order number when the bill has an OnlineOrderId. Other
		// types show the sale order number, or, failing that, the lend number.
		if(BusiUtil.getProductType() == 51){
			if(StringUtil.isStringNotEmpty(getJsonString(saleData,"OnlineOrderId"))){
				tagImg.setVisibility(View.VISIBLE);
				findViewById(R.id.OrdersaleNo).setVisibility(View.VISIBLE);
				((FormEditText) findViewById(R.id.OrdersaleNo)).setText(getJsonString(saleData,"OnlineOrderNo"));
			}
		}else{
			if(StringUtil.isStringNotEmpty(getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleOrderNo))){
				findViewById(R.id.saleOrderNo).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.saleOrderNo)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleOrderNo));
			}else if(StringUtil.isStringNotEmpty(getJsonString(saleData,SaleModifyDataAdapter.PARAM_LENDNO))){
				findViewById(R.id.saleOrderNo).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.saleOrderNo)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_LENDNO));
			}
		}

		this.saleNo = getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleNo);
		((FormEditText) findViewById(R.id.saleNo)).setText(getJsonString(saleData,
				SaleModifyDataAdapter.PARAM_SaleNo));

		((FormEditCanRunText) findViewById(R.id.warehouse)).setText(getJsonString(saleData,
				SaleModifyDataAdapter.PARAM_WarehouseName));
		this.clientId = getJsonString(saleData, SaleModifyDataAdapter.PARAM_ClientId);
		((FormEditText) findViewById(R.id.client)).setText(getJsonString(saleData,
				SaleModifyDataAdapter.PARAM_ClientName));
		((TextView)findViewById(R.id.productSaleCount)).setText("合计数量："+StringUtil.formatCount(getJsonString(saleData,
				"ProductCount"),UserLoginInfo.getInstances().getCountDecimalDigits()));
		// The reply fills the accumulated-debt field and also stores the value into saleData as
		// TotalReceiveAmt.
		commonBusiness.queryIsOverdueByClientName(getJsonString(saleData, SaleModifyDataAdapter.PARAM_ClientName));

		if(saleData.has(SaleModifyDataAdapter.PARAM_BillType))
			billType = saleData.getInt(SaleModifyDataAdapter.PARAM_BillType);
		((FormEditText) findViewById(R.id.sale_type)).setText(billType == 1 ? "批发" : "零售");

		// In multi-warehouse mode the bill-level warehouse rows are hidden; each product row shows
		// its own warehouse instead.
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || BusiUtil.getValue(saleData, "IsMultiWarehouse", 0) == 1){
			isMultiWarehouse = true;
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			findViewById(R.id.ll_warehouse).setVisibility(View.GONE);
		}

		if(!isMultiWarehouse){
			warehouseLocked = saleData.getString("IsLocked");
			warehouseId = saleData.getString("WarehouseId");
			// The name is read back from the field filled a few lines above, so it matches what
			// the user sees.
			warehouseName = ((FormEditCanRunText) findViewById(R.id.warehouse)).getText().toString();
			hasStoppedWarehouse = BusiUtil.getValue(saleData, "WarehouseIsStop").equals("1");
		}

		if(saleData.has("IsOpenTaxRate"))
			isOpenTaxRate = saleData.getString("IsOpenTaxRate");

		// With no tax flag, tax shows only when TaxAmt is non-zero. With the flag, it shows when
		// the flag is "1" or TaxAmt is non-zero. For example, flag "0" with TaxAmt "0" hides it,
		// and flag "1" with TaxAmt "0" shows "0".
		if (StringUtil.isStringEmpty(isOpenTaxRate)) {
			if(StringUtil.isStringNotEmpty(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt)) && StringUtil.strToDouble(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt)) != 0){
				((FormEditText) findViewById(R.id.taxAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			}else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		} else {
			if("1".equals(isOpenTaxRate) || 0 != StringUtil.strToDouble(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt))) {
				((FormEditText) findViewById(R.id.taxAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.VISIBLE);
			} else {
				((FormEditText) findViewById(R.id.taxAmt)).setVisibility(View.GONE);
			}
		}

		busiFilePath = BusiUtil.getValue(saleData, "BusiFilePath");
		branchId = BusiUtil.getValue(saleData, "BranchId");
		busiFileName = BusiUtil.getValue(saleData, "BusiFileName");
		((FormEditText) findViewById(R.id.taxAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_TaxAmt));
		String otherAmt = "";
		if(saleData.has(SaleModifyDataAdapter.PARAM_OtherAmt))
			otherAmt = saleData.getString(SaleModifyDataAdapter.PARAM_OtherAmt);
		String redDiscount = "";
		if(saleData.has("RedPacket"))
			redDiscount = saleData.getString("RedPacket");
		if(StringUtil.strToDouble(redDiscount) > 0){
			((FormEditText) findViewById(R.id.red_discount)).setText(redDiscount);
			findViewById(R.id.red_discount).setVisibility(View.VISIBLE);
		}
		((FormEditText) findViewById(R.id.otherFee)).setText(otherAmt);
		((FormEditText) findViewById(R.id.fareceAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_FAReceAmt));
		((FormEditText) findViewById(R.id.realAmt)).setText(getJsonString(saleData, SaleModifyDataAdapter.PARAM_ReceAmt));
		((FormEditText) findViewById(R.id.busiDate)).setText(getJsonString(saleData,
				SaleModifyDataAdapter.PARAM_SaleDate).substring(0, 10));
		((FormEditText) findViewById(R.id.account)).setText(getJsonString(saleData,
				SaleModifyDataAdapter.PARAM_AccountName));

		String operUserName = getJsonString(saleData, SaleModifyDataAdapter.PARAM_SaleUserName);
		String saleUserType = getJsonString(saleData, "SaleUserType");
		// Except for product type 2, an empty or "0" SaleUserType marks the operator as staff and
		// "1" as a shopping guide.
		if(2 != BusiUtil.getProductType()){
			if(StringUtil.isStringEmpty(saleUserType) || "0".equals(saleUserType)){
				operUserName = operUserName + "（员工）";
			}else if("1".equals(saleUserType)){
				operUserName = operUserName + "（导购员）";
			}
		}

		if(1 == BusiUtil.getProductType()){
			findViewById(R.id.branch).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.client)).setShowline(true);
			((FormEditCanRunText) findViewById(R.id.branch)).setText(getJsonString(saleData,
					"BranchName"));
		}
		((FormEditText) findViewById(R.id.operUser)).setText(operUserName);
		((FormEditText) findViewById(R.id.createUser)).setText(getJsonString(saleData,
				SaleModifyDataAdapter.PARAM_CreateUserName));
		((FormEditText) findViewById(R.id.createDate)).setText(getJsonString(saleData,
				SaleModifyDataAdapter.PARAM_CreateDate));
		((EditText) findViewById(R.id.remark)).setText(StringUtil.replaceNullStr(getJsonString(saleData,
				SaleModifyDataAdapter.PARAM_SaleRemark)));

		FormEditText discountText = (FormEditText) findViewById(R.id.discount);
		int discountType = 0;
		if(saleData.has(SaleModifyDataAdapter.PARAM_DiscountType))
			discountType = saleData.getInt(SaleModifyDataAdapter.PARAM_DiscountType);
		// Discount type 0 shows the rate with a percent sign, and exactly 100 shows "100%". Any
		// other type shows the discount amount, formatted with the money decimal digits.
		if(discountType == 0){
			if(StringUtil.strToDouble(getJsonString(saleData,
					SaleModifyDataAdapter.PARAM_DiscountRate)) == 100.00){
				discountText.setText("100%");
			}else{
				discountText.setText(getJsonString(saleData,SaleModifyDataAdapter.PARAM_DiscountRate) + "%");
			}
		}else{
			discountText.setText(StringUtil.parseMoneySplitView(getJsonString(saleData,
					SaleModifyDataAdapter.PARAM_DisAmt),BaseActivity.MoneyDecimalDigits));
		}

		// A BillState of "2" shows the all-returned stamp on the bill, and loadProductPage then
		// hides the per-row return icons.
		billState = getJsonString(saleData, SaleModifyDataAdapter.PARAM_BillState);
		// BillState 为 2 时显示全部退货标记
		if("2".equals(billState)){
			findViewById(R.id.all_return_icon).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.all_return_icon).setVisibility(View.GONE);
		}

		// Draws only the first page; further pages are added by load_more.
		loadProductPage();
		if(returnListData!=null && returnListData.size()!=0){
			showReturnList();
		}

		writeBack = getJsonString(saleData,SaleModifyDataAdapter.PARAM_WriteBack);

		if(writeBack.equals("1") && StringUtil.isStringEmpty(busiFilePath))
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);

		// The delete button's visibility is set several times below, and the last rule that
		// applies wins. Next come the pay-state branches, then pay status 1 or a write-back, and
		// finally the canNotDel extra, which always hides it.
		if ("0".equals(writeBack) && !getIntent().hasExtra("ReceivePay") && canOperate && BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB)) {
			findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_sale).setOnClickListener(this);
		}else{
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}

		String receDate = BusiUtil.getValue(saleData,"ReceDate");
		String clientLink = BusiUtil.getValue(saleData,"ClientLink");
		String clientTel = BusiUtil.getValue(saleData,"ClientTel");
		String receAddress = BusiUtil.getValue(saleData,"ReceAddress");
		if(StringUtil.isStringEmpty(receDate)&&StringUtil.isStringEmpty(clientLink)&&
				StringUtil.isStringEmpty(clientTel)&&StringUtil.isStringEmpty(receAddress)){
			findViewById(R.id.send_ll).setVisibility(View.GONE);
		}else{
			if(StringUtil.isStringEmpty(clientLink)&&StringUtil.isStringEmpty(clientTel)&&StringUtil.isStringEmpty(receAddress)){
				findViewById(R.id.ll_link_info).setVisibility(View.GONE);
			}else{
				TextView link_man = (TextView)findViewById(R.id.link_man);
				TextView link_tel = (TextView)findViewById(R.id.link_tel);
				link_man.setText(StringUtil.replaceNullStr(clientLink));
				link_tel.setText(StringUtil.replaceNullStr(clientTel));
			}

			findViewById(R.id.send_ll).setVisibility(View.VISIBLE);
			TextView send_date =(TextView)findViewById(R.id.send_date);
			TextView send_address = (TextView)findViewById(R.id.send_address);
			send_date.setText(receDate);
			send_address.setText(StringUtil.replaceNullStr(receAddress));

			((FormEditText) findViewById(R.id.logistics_company)).setText(StringUtil.replaceNullStr(logisticCompany));
			((FormEditText) findViewById(R.id.logistics_account)).setText(StringUtil.replaceNullStr(logisticAccountName));
			((FormEditText) findViewById(R.id.ev_logistics_code)).setText(StringUtil.replaceNullStr(logisticNo));
			((FormEditText) findViewById(R.id.logistics_fee)).setText(StringUtil.replaceNullStr(freight));

			if ((StringUtil.isStringEmpty(logisticNo)) &&
					(StringUtil.isStringEmpty(logisticCompany)) && (StringUtil.isStringEmpty(freight)||freight.equals("0"))) {
				findViewById(R.id.ll_logistics).setVisibility(View.GONE);
			}
		}

		// Online account types 1 and 2 that are not closed enter this branch when the status is
		// unknown or the trade number or time is empty. The stale trade fields are dropped, the
		// pay state is requested, and delete stays hidden until the reply decides.
		if((accountType == 1 ||accountType == 2)
				&& (8 != payOrderStatus) && (9 != payOrderStatus)
				&& (-1 == payOrderStatus ||
				StringUtil.isStringEmpty(saleData.getString("TradeTime")) ||
				StringUtil.isStringEmpty(saleData.getString("TradeNo")))){
			saleData.remove("TradeTime");
			saleData.remove("TradeNo");
			refreshPayState();
			if(!netCheckScheduled){
				// Starts immediately and repeats every 500 ms until onDestroy cancels the timer.
				timer.schedule(netCheckTask, 0, 500);
				netCheckScheduled = true;
			}
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}else if(accountType != 1 && accountType != 2){
			if ("0".equals(writeBack) && !getIntent().hasExtra("ReceivePay") && canOperate && BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB)) {
				findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_sale).setOnClickListener(this);
			}else{
				findViewById(R.id.delete_sale).setVisibility(View.GONE);
			}
		}else if(8 != payOrderStatus && 9 != payOrderStatus){
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
			findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
			findViewById(R.id.ll_pay_info).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
			if(saleData.has("TradeNo")){
				saleData.put("TradeNo", saleData.getString("TradeNo"));
				((FormEditText) findViewById(R.id.payNo)).setText(saleData.getString("TradeNo"));
			}

			if(saleData.has("TradeTime")){
				saleData.put("TradeTime", saleData.getString("TradeTime"));
				((FormEditText) findViewById(R.id.payDate)).setText(saleData.getString("TradeTime"));
			}

			saleData.put("IsPay", true);
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}else{
			showClosedState();
		}

		// A paid bill (status 1) that has not been written back gets the delete button even if an
		// earlier branch hid it.
		if(1 == payOrderStatus && (!"1".equals(writeBack)) && canOperate){
			findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_sale).setOnClickListener(this);
		}else if("1".equals(writeBack)){
			findViewById(R.id.delete_sale).setVisibility(View.GONE);
		}

		if(getIntent().getBooleanExtra("canNotDel",false))
			findViewById(R.id.delete_sale).setVisibility(View.GONE);

		createUserId = saleData.getString("CreateUserId");
		saleUser = saleData.getString("SaleUser");
		// The "rounded off" note is added when odd-amount processing is on or the bill has a
		// non-zero FractionAmt. An empty FractionAmt displays as zero, formatted with the price
		// decimal digits.
		if(UserLoginInfo.getInstances().getOddProcess() != 0
				|| (BusiUtil.getValue(saleData, "FractionAmt", 0.0) != 0)){
			String fractionAmt = BusiUtil.getValue(saleData, "FractionAmt");
			String moneyValue = StringUtil.isStringEmpty(fractionAmt) ?
					DoubleUtil.getPriceStr(0.0,UserLoginInfo.getInstances().getPriceDecimalDigits()) : fractionAmt;
			((FormEditText)findViewById(R.id.fareceAmt)).setSecondContent("已抹零"+moneyValue);
		}

		initImageRemark();
	}

	/**
	 * 显示订单关闭状态的视图
	 */
	private void showClosedState() {
		// Used both for bills that load with status 8 or 9 and after a close succeeds, so it hides
		// every pay control as well as the delete button.
		findViewById(R.id.delete_sale).setVisibility(View.GONE);
		findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
		findViewById(R.id.ll_pay_info).setVisibility(View.GONE);
		findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
		findViewById(R.id.ll_close_info).setVisibility(View.VISIBLE);
		if(9 == payOrderStatus){
			findViewById(R.id.tv_close_tip).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_close_tip)).setText("24h未支付的销售单已自动关闭。");
		}else if(8 == payOrderStatus){
			findViewById(R.id.tv_close_tip).setVisibility(View.GONE);
		}
	}

	/**
	 * 检测是否启动实时出入库
	 */
	private void checkRealTimeIO() {
		try {
			saleBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获得json 中对应属性
	 */
	private String getJsonString(JSONObject json, String string) {
		// Returns "" when the key is absent or getString throws, so optional fields never abort
		// initFormData. An explicit JSON null comes back as the text "null".
		String value = "";
		if (json.has(string)) {
			try {
				value = json.getString(string);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	private String branchId;

	@Override
	public void handle(Object result, MessageType messageType) {
		try {
			if (result instanceof BusinessData) {
				BusinessData businessData = (BusinessData) result;
				boolean isSuccess = businessData.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				if (isSuccess) {
					if ("SaleAndStorageBusiness.ACT_Sale_QuerySaleById"
							.equals(businessData.getActionName())) {
						initFormData(businessData);
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())){
						if(needSobCheck){
							getSOBState(businessData);
							needSobCheck = false;
						}else{
							state = businessData.getData().getInt(
									BusinessData.PARAM_DATA);
						}

					}else if(SalePayBusiness.ACT_QueryBillStateByBillId.equals(businessData.getActionName())){
						JSONObject responseData = businessData.getData();
						JSONObject data = responseData.getJSONObject("Data");
						payOrderStatus = data.getInt("OrderStatus");

						// For any status other than -1 or 0, 8 and 9 show the closed view and the
						// rest show the trade details as paid. Only status 1 offers void, and only
						// when allowed.
						if(-1 != payOrderStatus && 0 != payOrderStatus){
							if((8 == payOrderStatus) || (9 == payOrderStatus)){
								//订单被关闭了
								showClosedState();
							}else{
								findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
								findViewById(R.id.ll_pay_info).setVisibility(View.VISIBLE);
								findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
								findViewById(R.id.tv_close_tip).setVisibility(View.GONE);
								if(data.has("TradeNo")){
									saleData.put("TradeNo", data.getString("TradeNo"));
									((FormEditText) findViewById(R.id.payNo)).setText(data.getString("TradeNo"));
								}

								if(data.has("TradeTime")){
									saleData.put("TradeTime", data.getString("TradeTime"));
									((FormEditText) findViewById(R.id.payDate)).setText(data.getString("TradeTime"));
								}

								saleData.put("IsPay", true);

								if(1 == payOrderStatus && canOperate && "0".equals(writeBack)){
									findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
									((TextView)findViewById(R.id.tv_delete)).setText("作废");
								}else{
									findViewById(R.id.delete_sale).setVisibility(View.GONE);
								}
							}
						}else{
							// An unpaid bill rebuilds the menu without stock-out. It shows the
							// pay-state row and, when allowed, continue-pay, the cut-off tip and a
							// close button.
							setupTitleMenu(true);

							findViewById(R.id.ll_pay_state).setVisibility(View.VISIBLE);
							findViewById(R.id.ll_pay_tip).setOnClickListener(this::onPayTipClick);
							((FormEditText) findViewById(R.id.saleNo)).setTopLineVisiable(true);
							if (canPay && writeBack.equals("0") && BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_ADD)) {
								findViewById(R.id.ll_con_pay).setVisibility(View.VISIBLE);
								findViewById(R.id.ll_con_pay).setOnClickListener(this::onContinuePayClick);
							}
							saleData.put("IsPay", false);
							if(data.has("CutOffTime")){
								findViewById(R.id.tv_close_tip).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.tv_close_tip)).setText("本单据将于"+data.getString("CutOffTime")+"自动关闭");
							}

							if(BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB) && canOperate){
								findViewById(R.id.delete_sale).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.tv_delete)).setText("关闭");
							}else{
								findViewById(R.id.delete_sale).setVisibility(View.GONE);
							}
						}
					}
					else if("ACT_CheckSaleCanPay".equals(businessData.getActionName())){
						// Opens the continue-pay screen with request code 5 only when the server
						// is reachable; onActivityResult reads its result code 100.
						if(JoyinWiseApplication.isServer_can_connection()){
							Intent intent = new Intent();
							intent.setAction(WiseActions.ContinuePayActivity_Action);
							intent.putExtra("SaleDetail",saleData.toString());
							startActivityForResult(intent,5);
						}else{
							alert("网络异常,无法继续支付该单据.");
						}
					} else if ("ACT_CheckSaleCanShare"
							.equals(businessData.getActionName())) {
						openShareBill();
					}
					else if(SalePayBusiness.ACT_CloseOrder.equals(businessData.getActionName())){
						// The pay side's close order succeeded, so the bill itself is closed next.
						// The ACT_Sale_CloseSale reply then sets status 8 and flags the list for
						// reload.
						saleBusiness.closeSale(saleId);
					}
					else if("ACT_Sale_CloseSale".equals(businessData.getActionName())){
						AndroidUtil.showToastMessage(baseContext, "订单关闭成功.", 1);
						payOrderStatus = 8;
						BaseListActivity.isRunReloadOnce =true;

						showClosedState();
					}
					else if(SalePayBusiness.ACT_QueryBillStateByBillIdForWriteBack.equals(businessData.getActionName())){
						JSONObject responseData = businessData.getData();
						JSONObject data = responseData.getJSONObject("Data");
						payOrderStatus = data.getInt("OrderStatus");
						// An unpaid status (-1, 0 or 2) asks to close the order on the pay side
						// first. Any other status records the trade details and shows the
						// paid-bill tip instead.
						if((-1 == payOrderStatus) || (0 == payOrderStatus) || (2 == payOrderStatus)){
							confirm(getString(R.string.close_bill_tip), new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									try {
										salePayBusiness.closeOrder(JoyinWiseApplication.sale_pay_url,saleId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							saleData.put("IsPay", false);
						}else{
							if(data.has("TradeNo"))
								saleData.put("TradeNo", data.getString("TradeNo"));
							if(data.has("TradeTime"))
								saleData.put("TradeTime", data.getString("TradeTime"));
							saleData.put("IsPay", true);
							AndroidUtil.showToastMessage(baseContext, getString(R.string.payed_bill_close_tip), 1);
						}

					}
					else if ("ACT_Sale_WriteBackSale" // 删除成功后的操作
							.equals(businessData.getActionName())) {
						AndroidUtil.showToastMessage(this, businessData.getData()
								.getString(BusinessData.RP_Message), 1);
						// 重新读取列表
						BaseListActivity.isRunReloadOnce = true;
						// Result 1 tells the opening screen that the bill was written back; the
						// shared flag makes the list reload once.
						this.setResult(1);
						findViewById(R.id.delete_sale).setVisibility(View.GONE);
					}
					//实时出入库启动检测
					else if("ACT_RealTime_IO".equals(businessData.getActionName())){
						JSONObject responseData = businessData.getData();
						JSONArray jsonArray = responseData.getJSONArray("Data");
						if(jsonArray.length() > 0){
							int length = jsonArray.length();
							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								// Only the IsOpenIO entry is read; the bill itself is loaded on
								// every success of this reply.
								if(jsonObject.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO  = jsonObject.getInt("ConfigValue");
								}
							}
						}
						saleId = getIntent()
								.getStringExtra("SaleId");
						//去详细表显示单据详细
						try {
							saleBusiness.querySaleById(saleId,"","");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if("ACT_getDefaultPrintDeviceByUserId".equals(businessData.getActionName())){
						JSONObject responseData = businessData.getData();
						JSONObject dataObj=responseData.getJSONObject("Data");
						// When HasData is false the printer fields are cleared, so printing uses
						// the Bluetooth route.
						if(dataObj.getBoolean("HasData")){
							printIp = dataObj.getString("PrintIP");
							printDeviceName = dataObj.getString("PrintName");
						}else{
							printIp = "";
							printDeviceName = "";
						}
					}else if("ACT_getSettingByUserIdAndType".equals(businessData.getActionName())){
						applyPrintSettings(businessData);
					}else if(CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(businessData.getActionName())
					){
						JSONObject responseData = businessData.getData();
						JSONObject data = responseData.getJSONObject("Data");
						String value = "";
						if(data.has("ReceiveAmt")){
							value = data.getString("ReceiveAmt");
							saleData.put(SaleModifyDataAdapter.PARAM_TotalReceiveAmt,value);
						}
						// A missing ReceiveAmt leaves value empty, which strToDouble treats like
						// zero here, so the debt row stays hidden.
						if(StringUtil.strToDouble(value) == 0){
							findViewById(R.id.accumulate_debt).setVisibility(View.GONE);
						}else{
							findViewById(R.id.accumulate_debt).setVisibility(View.VISIBLE);
							((FormEditText) findViewById(R.id.accumulate_debt)).setText(value);
							findViewById(R.id.ll_hx_line).setVisibility(View.VISIBLE);
						}
					} else if("ACT_WareHouse_UpdateWarehouseLockState".equals(businessData.getActionName())
							){
						// The same unlock reply continues either copy-to-new, by repeating the
						// store-state check, or continue-pay, by requesting the pay check,
						// depending on which dialog started the unlock.
						if(!unlockThenCheckPay){
							querySOBState();
							needSobCheck = true;
						}else
							saleBusiness.checkSaleCanPay(saleId);
					}
				} else {
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())){
						// Clearing the flag stops a later store-state reply from unexpectedly
						// opening the add screen.
						needSobCheck = false;
					}
					else if(SalePayBusiness.ACT_QueryBillStateByBillIdForWriteBack.equals(businessData.getActionName()))
					{
						AndroidUtil.showToastMessage(baseContext, getString(R.string.writeback_error_tip), 1);
					}else if("ACT_CheckSaleCanShare"
							.equals(businessData.getActionName())){
						String products = businessData.getData().getString(BusinessData.RP_Message);
						// The server message lists products that can no longer be paid; the user
						// may still choose to share, which sets PayHasStopOrDelProduct. Any other
						// message is shown in a dialog.
						if(products.contains("不能继续支付")){
							confirm(products, "继续分享", "取消", new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									payHasStopOrDelProduct = true;
									openShareBill();
								}
							},
									new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
								}
							});
						}else {
							String errmsg = businessData.getData().getString(BusinessData.RP_Message);
							if("ACT_Sale_WriteBackSale"
									.equals(businessData.getActionName()) && errmsg.contains("锁")){
								AndroidUtil.showToastMessage(this, errmsg, 1);
							}else{
								sendMessageToActivity(
										businessData.getData().getString(BusinessData.RP_Message),
										MessageType.SHOW_DIALOG);
							}

						}
					}
					else if("ACT_Sale_WriteBackSale".equals(businessData.getActionName())
							&& businessData.getData().getString(BusinessData.RP_Message).contains("锁")){
						AndroidUtil.showToastMessage(this, businessData.getData().getString(BusinessData.RP_Message), 1);
					}
					else if(!CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(businessData.getActionName())
							&& !SalePayBusiness.ACT_QueryBillStateByBillId.equals(businessData.getActionName())
							&& !"ACT_CheckSaleCanShare".equals(businessData.getActionName())){
						sendMessageToActivity(
								businessData.getData().getString(BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void onPayTipClick(View v){
		alert(getString(R.string.mobile_payment_tip));
	}

	/**
	 * Continue-pay first needs canChangeStore. With a locked warehouse, multi-warehouse bills only
	 * get an alert. Single-warehouse bills are offered a quick unlock, whose reply then requests
	 * the pay check.
	 */
	private void onContinuePayClick(View v){
		if(canChangeStore()){
			try {
				if(warehouseLocked.equals("1")){
					if(isMultiWarehouse){
						alert(getString(R.string.warehouse_lock_mul_tip),"知道了",null);
					}else{
						confirm("原单据中的仓库"+warehouseName+"正在盘点，请解锁该仓库后再进行此操作！", "快速解锁", "知道了",
								new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										try {
											unlockThenCheckPay = true;
											saleBusiness.updateWarehouseLockState(warehouseId,warehouseName,false);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								},null);
					}
					return;
				}else
					saleBusiness.checkSaleCanPay(saleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks what the unlock reply continues with: true goes to the pay check, false goes to the
	 * copy-to-new store check.
	 */
	private boolean unlockThenCheckPay = false;
	/**
	 * True only while copy-to-new waits for the store-state reply; both the success and failure
	 * branches reset it.
	 */
	private boolean needSobCheck = false;
	/**
	 * Stores the store state and, if canChangeStore passes, opens the add screen with the bill
	 * JSON. The image path and name are added first so the copy keeps them. For product type 51
	 * the JSON is re-parsed and SaleDetails is rebuilt into a new array before being sent.
	 */
	public void getSOBState(BusinessData businessData) throws JSONException{
		state = businessData.getData().getInt(
				BusinessData.PARAM_DATA);
		boolean chk = canChangeStore(SaleDetailActivity.this,false);
		if(chk){
			Intent intent = new Intent();
			intent.setAction(WiseActions.SaleAdd_Action);
			intent.putExtra("SaleId",saleId);
			saleData.put("BusiFilePath",busiFilePath);
			saleData.put("BusiFileName",busiFileName);
			if(51 == BusiUtil.getProductType()){
				JSONObject jsonObject = new JSONObject(saleData.toString());

				JSONArray saleDetails = saleData.getJSONArray("SaleDetails");
				JSONArray modifySaleDetails = new JSONArray();
				for (int i = 0; i < saleDetails.length(); i++) {
					JSONObject jsonObject1 = saleDetails.getJSONObject(i);
					modifySaleDetails.put(jsonObject1);
				}

				jsonObject.put("SaleDetails",modifySaleDetails);
				intent.putExtra("SaleDetail",jsonObject.toString());
			}else{
				intent.putExtra("SaleDetail",saleData.toString());
			}
			startActivity(intent);
		}
	}

	private void updateLoadMoreButton() {
		if (hasNext) {
			findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.load_more).setVisibility(View.GONE);
	}

	String billState = "";

	/**
	 * The creator and salesperson ids are checked in the write-off permission tests and passed
	 * into BusiInfo for image upload.
	 */
	private String createUserId;
	private String saleUser;
	
	/**
	 * Created on the thread that builds the activity, so shakeAction runs there; message 10 comes
	 * from the sensor listener.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 10){
				if(!BaseActivity.IsOpenHelpPage){
					shakeAction();
				}
			}
		}
	};
	TimerTask netCheckTask = new TimerTask() {// 装载一个需要被定期执行的任务
		@Override
		public void run() {
			// Each tick runs on the timer thread and posts to the UI thread to start a new
			// CheckNetTask.
			SaleDetailActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					new CheckNetTask().execute("");
				}
			});
		}
	};
	private boolean printAfterPay = false;
	private String busiFilePath = "";//图片路径
    private String busiFileName = "";//图片名称
	/**
	 * Set only after a successful payment result. It makes the next print-settings reply print at
	 * once when NowPrint is "1".
	 */
	private boolean printAfterPayFlag = false;
	/**
	 * Stores the print layout settings when HasData is true. After a payment it also starts
	 * immediate printing with request code 90, choosing the network route when printIp is set and
	 * Bluetooth otherwise.
	 */
	private void applyPrintSettings(BusinessData businessData)
			throws JSONException {
		JSONObject responseData = businessData.getData();
		JSONObject result = responseData.getJSONObject(BusinessData.PARAM_DATA);
		boolean hasData = result.getBoolean("HasData");
		String nowPrint = "0";
		if (hasData) {
			JSONObject settingData = result.getJSONObject("SettingData");
			printWidthType = BusiUtil.getValue(settingData, "WidthType");
			printHeader = BusiUtil.getValue(settingData, "TopTitle");
			printHeader = printHeader.replace("%&&*", "\n");
			printFooter = BusiUtil.getValue(settingData, "BottomTitle");
			printFooter = printFooter.replace("%&&*", "\n");
			nowPrint = settingData.getString("NowPrint");
			fontSizeEnlarge = settingData.getString("IsEnlargeFont");
		}

		if (printAfterPayFlag && "1".equals(nowPrint)) {
			Intent intent;
			if(StringUtil.isStringNotEmpty(printIp)){
				intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
				intent.putExtra("PrintIP", printIp);
				intent.putExtra("DeviceName", printDeviceName);
			}else{
				intent = new Intent(WiseActions.Bluetooth_Action);
			}
			intent.putExtra("classType", "SaleDetailActivity");
			intent.putExtra("BusiId", saleId);
			intent.putExtra("Type", "1");
			intent.putExtra("AccountType",accountType+"");
			startActivityForResult(intent, 90);
		}
	}

	/**
	 * Appends the next page of rows. For example, with 37 rows and 15 per page, the first call
	 * draws 0 to 14 with hasNext true, the second draws 15 to 29, and the third draws 30 to 36
	 * with hasNext false, which hides load_more.
	 */
	private void loadProductPage() {
		pageIndex = pageIndex + 1;
		int endIndex = pageIndex * Page_Size;
		int lastIndex;
		if (listData.size() <= endIndex)
		{
			//没有下一页了
			hasNext = false;
			lastIndex = listData.size();
		}
		else
		{
			hasNext = true;
			lastIndex = endIndex;
		}
		//刷新“加载更多”的显示状态
		updateLoadMoreButton();
		int startIndex = Page_Size * (pageIndex - 1);
		for (int i = startIndex; i < lastIndex; i++) {
			LayoutInflater inflater = this.getLayoutInflater();
			final View convertView = inflater.inflate(
					R.layout.bill_product_list_item, null);
			productViews.add(convertView);
			final Map<String, Object> dataMap = listData.get(i);

			// Only the very first row of the list has no top divider; the first row of a later
			// page keeps its divider.
			if (i == 0) {
				convertView.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			TextView productNameText = (TextView) convertView.findViewById(R.id.productName);
			// Caps the name at 75% of the screen width so the amount column stays visible.
			productNameText.setMaxWidth((int)(AndroidUtil.getScreenWidth(this) * 0.75));

			String productForm = "";
			if (dataMap.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)) {
				productForm = String.valueOf(dataMap.get(SaleModifyDataAdapter.PARAM_ProductForm));
			}

			String propertyListStr = "";
			if (dataMap.containsKey("PropertyList")) {
				propertyListStr = BusiUtil.formatPropertyList(dataMap.get("PropertyList").toString());
			}

			productNameText.setText(BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_ProductNameOld)
					+ (StringUtil.isStringEmpty(productForm) ? "" : "/"+productForm)
					+ (StringUtil.isStringEmpty(propertyListStr) ? "" : "/"+propertyListStr)
			);

			TextView productCodeText = (TextView) convertView.findViewById(R.id.product_id);
			final String productId = BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_ProductId);
			productCodeText.setText(productId);

			// When a row has no warehouse, the bill-level warehouse is shown and written into
			// SaleDetails entry i, so copy-to-new sends a warehouse for every row. This index
			// works because listData follows the SaleDetails order.
			if(isMultiWarehouse){
				TextView tv_warehouse = (TextView)convertView.findViewById(R.id.tv_product_warehouse);
				String productWarehouse = BusiUtil.getValueFromMap(dataMap, SaleModifyDataAdapter.PARAM_WarehouseName);
				if(StringUtil.isStringEmpty(productWarehouse)){
					tv_warehouse.setText(getJsonString(saleData,SaleModifyDataAdapter.PARAM_WarehouseName));
					try {
						saleData.getJSONArray("SaleDetails").getJSONObject(i).put("WarehouseName",getJsonString(saleData,SaleModifyDataAdapter.PARAM_WarehouseName));
						saleData.getJSONArray("SaleDetails").getJSONObject(i).put("WarehouseId",getJsonString(saleData,SaleModifyDataAdapter.PARAM_WarehouseId));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					tv_warehouse.setText("出库仓库："+productWarehouse);
				}
				tv_warehouse.setVisibility(View.VISIBLE);

				// Any locked row marks the whole bill locked, which makes copy-to-new and
				// continue-pay offer an unlock.
				for(Map<String,Object> objMap :listData){
					if(BusiUtil.getValueFromMap(objMap,"IsLocked").equals("1")){
						warehouseLocked = "1";
					}
				}
			}else{
				LinearLayout ll_state = (LinearLayout)convertView.findViewById(R.id.ll_io_state); //状态布局
				ll_state.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}

			TextView productAmtText = (TextView) convertView.findViewById(R.id.totalAmt);
			productAmtText.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_SaleAmt),MoneyDecimalDigits));
			TextView productComText = (TextView) convertView.findViewById(R.id.price);
			productComText.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_SalePrice),MoneyDecimalDigits));
			// 商品数量
			double count = StringUtil.strToDouble(BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_SaleCount));
			String saleCountStr = StringUtil
					.getCountByUnit(count, BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_IsDecimal),
							UserLoginInfo.getInstances().getCountDecimalDigits());

			double countNo = StringUtil.strToDouble(BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_IONCount));
			String countNoStr =StringUtil.getCountByUnit(countNo, BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_IsDecimal),
					UserLoginInfo.getInstances().getCountDecimalDigits());

			// An unpaid bill (-1 or 0) without LendId shows the count not yet shipped. A paid one
			// shows "not out" when nothing has shipped (for example count 5, not-out 5) and
			// "partly out" otherwise (count 5, not-out 2).
			if(countNo > 0 && StringUtil.isStringEmpty(getJsonString(saleData,"LendId")) && (-1 == payOrderStatus || payOrderStatus == 0)){
				convertView.findViewById(R.id.no_io_ll).setVisibility(View.VISIBLE);
				((TextView)convertView.findViewById(R.id.ionocount)).setText(countNoStr+StringUtil.replaceNullStr(BusiUtil.getValueFromMap(dataMap,"UnitName")));
			}else {
				convertView.findViewById(R.id.no_io_ll).setVisibility(View.GONE);
			}

			if(countNo > 0 && StringUtil.isStringEmpty(getJsonString(saleData,"LendId")) && (-1 != payOrderStatus && payOrderStatus != 0)){
				if(count == countNo){
					convertView.findViewById(R.id.tv_io_state).setVisibility(View.VISIBLE);
					((TextView)convertView.findViewById(R.id.tv_io_state)).setText(getResources().getString(R.string.not_io_out_tip));
				}else if(count != countNo){
					convertView.findViewById(R.id.tv_io_state).setVisibility(View.VISIBLE);
					((TextView)convertView.findViewById(R.id.tv_io_state)).setText(getResources().getString(R.string.has_io_out_tip));
				}
			}

			double noReturnCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_NoReturnCount));

			ImageView imageView = convertView.findViewById(R.id.state_img);
			// Row icons compare the remaining count with the sold count. For example, count 5 and
			// remaining 2 shows the partial-return icon, and remaining 0 shows the all-returned
			// icon. Both icons are skipped when the whole bill is marked returned.
			if( noReturnCount != 0 && noReturnCount < count && !"2".equals(billState)) {
				imageView.setImageResource(R.drawable.has_return_icon);
				imageView.setVisibility(View.VISIBLE);
			}else if(noReturnCount == 0 && !"2".equals(billState)){
				imageView.setImageResource(R.drawable.all_return_icon);
				imageView.setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.state_img).setVisibility(View.GONE);
			}
			((TextView) convertView.findViewById(R.id.count)).setText(saleCountStr+StringUtil.replaceNullStr(BusiUtil.getValueFromMap(dataMap,"UnitName")));

			// A non-empty PTId marks a package row, which shows the package tag and opens the
			// package editor instead of product detail.
			final String PTId = BusiUtil.getValueFromMap(dataMap,"PTId");

			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(dataMap,"SaleRemark")))
				convertView.findViewById(R.id.productRemark).setVisibility(View.VISIBLE);

			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(dataMap,"SNManage"))
					 && "1".equals(BusiUtil.getValueFromMap(dataMap,"SNManage"))){
				convertView.findViewById(R.id.tv_sn).setVisibility(View.VISIBLE);
			}

			if(StringUtil.isStringNotEmpty(PTId)){
				convertView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}

			// A special-price row (Ext3 "1" or PriceType "7") reuses the package tag with the
			// special-price text and a green background, overriding the package label.
			if(BusiUtil.getValueFromMap(dataMap,"Ext3").equals("1") || BusiUtil.getValueFromMap(dataMap,"PriceType").equals("7")){
				convertView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.is_package_state)).setText("特价");
				convertView.findViewById(R.id.is_package_state).setBackground(getResources().getDrawable(R.drawable.green_bg));
			}

			// Opens product detail or the package editor. HasReturn is sent when the remaining
			// count differs from the sold count; for a package, ReturnCount is the difference, for
			// example 5 - 2 = 3. The row must contain a SaleRemark key, since its value is read
			// with toString.
			convertView.findViewById(R.id.item_main).setOnClickListener(view -> {
				Intent intent = new Intent();
				if(StringUtil.isStringEmpty(PTId)){
					intent.putExtra("BillId",saleId);
					intent.putExtra("Type","1");
					intent.putExtra("SaleType", billType);
					intent.putExtra("BusiDetailId", BusiUtil.getValueFromMap(dataMap,SaleModifyDataAdapter.PARAM_Id));
					intent.putExtra("ProductId", productId);
					intent.putExtra("clientRank", clientRank);
					if(noReturnCount != count)
						intent.putExtra("HasReturn",true);
					intent.putExtra("IsOpenIO", isRealTimeIOValue);
					intent.putExtra("IsOpenTaxRate", isOpenTaxRate);
					intent.putExtra("IsMultiWarehouse",isMultiWarehouse);
					intent.putExtra("SaleRemark",dataMap.get("SaleRemark").toString());
					intent.setAction(WiseActions.SaleDetailProduct_Action );
				}else {
					intent.setAction(WiseActions.saleProductPackageEdit_Action);
					intent.putExtra("PTId",PTId);
					intent.putExtra("IsMultiWarehouse",isMultiWarehouse);
					intent.putExtra("SaleCount",dataMap.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
					intent.putExtra("SalePrice",dataMap.get(SaleModifyDataAdapter.PARAM_SalePrice).toString());
					intent.putExtra("SaleAmt",dataMap.get(SaleModifyDataAdapter.PARAM_SaleAmt).toString());
					intent.putExtra("TaxRate",dataMap.get(SaleModifyDataAdapter.PARAM_TaxRate).toString());
					intent.putExtra("TaxAmt",dataMap.get(SaleModifyDataAdapter.PARAM_TaxAmt).toString());
					intent.putExtra("AfterTaxAmt",dataMap.get(SaleModifyDataAdapter.PARAM_AfterTaxAmt).toString());
					intent.putExtra("ActionType", WiseActions.SaleAdd_Action);
					intent.putExtra("ProductName",dataMap.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
					intent.putExtra("RefPrice", BusiUtil.getValueFromMap(dataMap, "RefPrice"));
					intent.putExtra("IsOpenTaxRate",isOpenTaxRate);
					intent.putExtra("IsDetail",true);
					intent.putExtra("SaleRemark",dataMap.get("SaleRemark").toString());
					if(noReturnCount != count){
						intent.putExtra("HasReturn",true);
						intent.putExtra("ReturnCount",String.valueOf(count - noReturnCount));
					}

					if(UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()){
						intent.putExtra("DiscountRate",BusiUtil.getValueFromMap(dataMap,"DiscountRate"));
					}

					intent.putExtra("PackageDetail",BusiUtil.getValueFromMap(dataMap, "PackageDetail"));
				}
				baseAct.startActivity(intent);
			});

			productListLayout.addView(convertView);

		}
	}

	/**
	 * Redraws every return record at once and clears the layout first, so it can be called again
	 * safely.
	 */
	private void showReturnList(){
		findViewById(R.id.ll_returnSale).setVisibility(View.VISIBLE);
		LinearLayout returnListLayout = (LinearLayout) findViewById(R.id.return_listView);
		returnListLayout.removeAllViews();
		int size = returnListData.size();
		for(int i = 0; i < size; i++){
			LayoutInflater inflater = this.getLayoutInflater();
			View convertView = inflater.inflate(
					R.layout.bill_return_product_list_item, null);
			final Map<String, Object> returnData =returnListData.get(i);

			if (i == 0) {
				convertView.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			TextView returnNo = (TextView) convertView.findViewById(R.id.return_no);
			returnNo.setText(String.valueOf(returnData.get("ReturnNo")));
			TextView returnDate = (TextView) convertView.findViewById(R.id.return_date);
			returnDate.setText(StringUtil.formatDateTimeStr(String.valueOf(returnData.get("ReturnDate"))));

			convertView.findViewById(R.id.item_main).setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					String getReturnId = String.valueOf(returnData.get("ReturnId"));
					Intent intent = new Intent();
					intent.setAction(WiseActions.SaleReturnDetail_Action);
					intent.putExtra("ReturnId",getReturnId.toString());
					intent.putExtra("IsFromSaleDetail", true);
					intent.putExtra("CanOperate", canOperate);
					intent.putExtra("SaleNo", String.valueOf(returnData.get("SaleNo")));
					// Request code 120: result 1 from the return screen makes onActivityResult
					// clear and reload the bill.
					startActivityForResult(intent,120);
				}
			});
			returnListLayout.addView(convertView);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The upload helper sees every result first and acts only on its own request code, then
		// calls onImageUploaded.
		imageUploadUtil.onActivityResult(requestCode, resultCode, data, this::onImageUploaded);
		if ( requestCode ==12 &&  resultCode == 12 ) {
			resetBillData();
			initViews();
		}else if(requestCode == 120 && resultCode ==1 ){
			// Clears the product and return data before the reload, so the fresh reply is not
			// appended to old rows.
			listData.clear();
			pageIndex = 0;
			productListLayout.removeAllViews();
			productViews.clear();
			returnListData.clear();
			findViewById(R.id.ll_returnSale).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.return_listView)).removeAllViews();
			try {
				saleBusiness.querySaleById(saleId,"","");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(resultCode == 100 && 5 == requestCode) {//从收款界面的数据
			// Copies the payment screen's account and amount into both the form and saleData, so
			// later print and share use the new values.
			accountType = data.getIntExtra("AccountType", 0);
			String accountName = data.getStringExtra("AccountName");
			String accountId = data.getStringExtra("AccountId");
			String realPayAmt = data.getStringExtra("RealPayAmt");
			((FormEditText) findViewById(R.id.realAmt)).setText(realPayAmt);
			((FormEditText) findViewById(R.id.account)).setText(accountName);

			findViewById(R.id.ll_close_info).setVisibility(View.GONE);

			try {
				saleData.put("AccountName", accountName);
				saleData.put("AccountId",accountId);
				saleData.put("AccountType",accountType);
				saleData.put(SaleModifyDataAdapter.PARAM_ReceAmt, realPayAmt);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// After a successful payment, print settings of type "9" are requested with the flag
			// set, so applyPrintSettings can print at once.
			if(data.getBooleanExtra("IsPaySuccess",false)){
				try {
					printAfterPayFlag = true;
					saleBusiness.getSettingByUserIdAndType("9");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				findViewById(R.id.tv_close_tip).setVisibility(View.GONE);
			}

			// A cash-type account (type 0) is treated as paid at once: status 1, pay rows hidden
			// and the delete label set to void. Online accounts query the pay state instead.
			if(accountType == 0){
				payOrderStatus = 1;
				findViewById(R.id.ll_pay_state).setVisibility(View.GONE);
				findViewById(R.id.ll_con_pay).setVisibility(View.GONE);
				findViewById(R.id.ll_pay_info).setVisibility(View.GONE);
				((TextView) findViewById(R.id.tv_delete)).setText("作废");
			}else{
				refreshPayState();
			}
		}
	}

	/**
	 * Records the uploaded path in both saleData and busiFilePath, then refreshes the image row;
	 * the file name is not stored here.
	 */
	private void onImageUploaded(String filePath, String fileName) {
		try {
			saleData.put("BusiFilePath",filePath);
			busiFilePath = filePath;
			initImageRemark();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Forwards the click to the analytics agent first, then branches on the clicked view's id.
		VdsAgent.onClick(this, v);

		if(v.getId() == R.id.more_btn){
			Button b = (Button) findViewById(R.id.more_btn);
			((LinearLayout) findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			b.setVisibility(View.GONE);
		}else if(v.getId() == R.id.delete_sale){
			// Checks in order: online orders of product type 51 need online pattern, then the
			// write-off permission for this account type, then that data is editable.
			if(51 == BusiUtil.getProductType() && !BusiUtil.isOnlinePattern() && StringUtil.isStringNotEmpty(getJsonString(saleData,"OnlineOrderId"))){
				showToastMessage(getString(R.string.order_online_ont_online_tip));
				return;
			}
			if(!BusiUtil.getWriteOffOtherBillPermForWriteOffSale(createUserId,saleUser,accountType)){
				AndroidUtil.showToastMessage(this, getString(R.string.no_perm_writeback), 0);
				return;
			}
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), 0);
				return;
			}

			if(canChangeStore()){
				// With a known pay status or a cash-type account, the user confirms a direct
				// write-back. Otherwise the pay state is queried for write-back first, and that
				// reply decides between closing the order and showing the paid tip.
				if(-1 != payOrderStatus || accountType ==0 ){
					if (BusiUtil.getPermByMenuId(saleMenuId, BusiUtil.PERM_WB) && BusiUtil.getWriteOffOtherBillPerm(createUserId,saleUser)) {
						confirm(getString(R.string.writeback_bill_tip), new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								try {
									saleBusiness.writeBackSale(saleId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}else{
						AndroidUtil.showToastMessage(this, getString(R.string.no_perm_writeback), 0);
					}
				}else{
					if(JoyinWiseApplication.isServer_can_connection()){
						try {
							salePayBusiness.queryBillStateByBillIdForWriteBack(JoyinWiseApplication.sale_pay_url,saleId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						alert("网络异常,不能关闭该单据.");
					}
				}
			}
		}else if(v.getId() == R.id.load_more){
			loadProductPage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the accelerometer at normal rate while the screen is visible; onStop
		// unregisters it, so shakes in the background do not open help.
		if (sensorManager != null) { // 注册监听器
			sensorManager.registerListener(sensorEventListener, sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);// 第一个参数是Listener，第二个是所得传感器类型，第三个是采样频率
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
	 * Opens the help page for the sale-detail module; it is reached through handler message 10
	 * from a shake.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Sale_Detail);// 帮助中心
		startActivity(intent);
	}

}
