/*
 * Screen for entering a purchase bill: a blank one, a copy of an existing bill when a BuyId extra
 * is given, or a conversion of a purchase order passed as BuyDetail JSON. Setup is chained through
 * server replies, which all come back to handle() and are routed by action name. onCreate asks for
 * the tax-rate and real-time stock settings, the stock reply calls querySOBState, and getSOBState
 * then builds the form through initTitleAndViews, which loads either the copied bill or the branch
 * defaults. Product rows live in the static listData as field maps; selection screens return them
 * through ShowSelectedProductEvent, scans add them through the continue-scan dialog, and
 * showListView, calculateMoney and calculate turn them into totals. Pressing finish validates in
 * saveService and repeats the state query, and getSOBState then calls saveBuyBill, whose success
 * reply ends in backReload.
 */
package com.obbedor.wise.seller.buymodule.buy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.common.EditSendDialog;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.activity.goods.select.bean.ProductBean;
import com.obbedor.wise.seller.activity.goods.select.event.ScanEvent;
import com.obbedor.wise.seller.activity.goods.select.event.ShowSelectedProductEvent;
import com.obbedor.wise.seller.activity.goods.select.list.ProductSelectActivity;
import com.obbedor.wise.seller.activity.goods.select.selected.ProductSelectedListActivity;
import com.obbedor.wise.seller.activity.goods.select.simple.SelectSingleProductSimpleDialog;
import com.obbedor.wise.seller.activity.goods.select.simple.base.SelectSingleProductBaseContract;
import com.obbedor.wise.seller.activity.goods.select.simple.scan.ScanProductPresenter;
import com.obbedor.wise.seller.activity.goods.select.util.BuyTanslateUtil;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.repository.AccountRepository;
import com.obbedor.wise.seller.repository.BranchRepository;
import com.obbedor.wise.seller.repository.WarehouseRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货单添加
 */
public class PurchasedAddActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in onCreate before the first request is sent. Its requests (tax rate, real-time
	 * stock, bill number, suppliers, defaults, saving) answer through handle(), which routes each
	 * reply by action name.
	 */
	SaleAndStorageBusiness saleStorageBusiness = null;
	/**
	 * Handles picking the paper-bill image. onActivityResult passes every result to it first, and
	 * the chosen path and name come back through setBillFile.
	 */
	private BillAddUploadImageUtil imageUploadUtil = new BillAddUploadImageUtil(this, 99, "1");    // 单据图片上传工具
	/**
	 * Path and name of the attached bill image. They are set by setBillFile or, for a copied bill,
	 * from BusiFilePath and BusiFileName, and both are sent with saveBuyBill. A non-empty path
	 * makes refreshImageView show the preview instead of the upload prompt.
	 */
	private String filePath;
	private String fileName;
	String tempText = "";
	/**
	 * isRunReLoadData is set only by the finish button. Once it is true, getSOBState treats every
	 * state reply as the save step instead of building the form.
	 */
	boolean isRunReLoadData = false,initialFlag = true;
	JSONObject tempJson = null;
	/**
	 * Text field inside supplierSpinner, taken in onCreate; its focus, click and item listeners
	 * are added in initTitleAndViews.
	 */
	AutoCompleteTextView supplierInput = null;
	private String activityTag = "PurchasedAddActivity";
	private CommonSelectDialog selectDialog;
	private DropDownView branchView;
	/**
	 * Menu id checked against PERM_ADD_EDIT in onCreate; without that permission the supplier
	 * spinner is made read-only.
	 */
	private String purchaseMenuId = "120102";
	private FormEditText shouldPayAmtView = null;  //应付金额
	private FormEditText otherAmtView = null;  //其他费用
	/**
	 * Static and shared. Add paths reset it to defaultPurchaseTaxRate, and order and tax-config
	 * replies overwrite it. findListItemIndex compares each row's TaxRate with it, so its value at
	 * the moment of a merge decides whether an existing row matches.
	 */
	public static String taxRateStr = "";
	private FormEditText realPayAmtView = null;  //实付金额
	private TextView buyAmtView = null;
	/**
	 * Set by calculateMoney: it holds the tax-inclusive total when buy tax is on, else the plain
	 * total. calculate and the other-fee watcher add the other fee to it.
	 */
	private String totalWithTaxStr = "";	//含税进货合计
	private boolean canEditSupplier = true;
	/**
	 * Tax and after-tax amount strings of the row last computed in addProductToList.
	 */
	private String taxAmtStr = "";
	private String afterTaxAmtStr = "";
	/**
	 * Pre-tax total of all rows, written by calculateMoney and sent as the bill's buy amount in
	 * saveBuyBill.
	 */
	private String buyAmtStr = "";
	private DropDownView warehouseView = null;
	/**
	 * Chosen settlement account id, filled from the defaults, a copied bill or setAccount.
	 */
	private String accountId = "";
	private DropDownView accountView = null;
	/**
	 * Handler user id. It starts as the logged-in user and is cleared when that user is deleted,
	 * locked or refused access to the chosen warehouse.
	 */
	private String buyUserId = "";
	private DropDownView buyUserView = null;
	private FormEditText billNoView = null;
	private FormCanEditSaleSpinner supplierSpinner = null;
	private boolean isChanged = false;
	private TitleBarView titleBar = null;
	private String branchName = "";
	/**
	 * BuyId extra of the bill being copied, empty for a new bill. After a successful save it is
	 * replaced by the id the server returns, which backReload and the print screen then use.
	 */
	private String buyId = "";
	/**
	 * Receives messages from the shake listener created in onCreate. Only what 10 opens help, and
	 * not while a help page is already open.
	 */
	Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10) {
				if (!BaseActivity.IsOpenHelpPage)
					shakeAction();
			}
		}
	};
	private String branchId = "";
	private String warehouseName = "";
	/**
	 * Rows of the bill, one map per product line, with keys such as ProductId, ProductUnit,
	 * BuyPrice, BuyCount, TaxRate, BuyAmt and SNList. Because it is static it outlives this
	 * activity, which is why the entry, exit and save paths clear it. onNotifyProduct replaces it
	 * with a new list.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private JSONArray buyDetailsArray;
    /**
     * Shared-preference key suffix. Prefixed with the contact id, it records whether the supplier
     * input guide has already been shown.
     */
    public static String IS_FIRST_HASINPUT_KEY_SUPPIER = "isFirstHasFocusForSupplier";
	/**
	 * Product from the latest scan, waiting in the continue-scan dialog. Unit switching and the
	 * serial editor write into it, and applyScannedProduct adds it to the rows and then sets it
	 * back to null.
	 */
	private JSONObject scannedProduct = null;
	/**
	 * The BranchId and IsShare extras, captured when the bill is opened with a given supplier.
	 * applyDefaultSettings uses them to decide whether that supplier may be kept.
	 */
	private String intentBranchId = "";
	private String shareFlag = "";

	/**
	 * Static entry point for adding one row map. A row with the same ProductId, ProductUnit,
	 * formatted BuyPrice and the current taxRateStr absorbs the new count and has its amounts
	 * recomputed; otherwise the given map itself is appended. Example at a default rate of 13: an
	 * existing row of 2 at 5.00 plus a BuyCount of 3 gives count 5, buyMoney 25, taxMoney 3.25 and
	 * after-tax 28.25 before formatting.
	 */
	public static void addProductInforToListData(Map<String, Object> productInfoMap) {
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}
		String price = productInfoMap.get("BuyPrice").toString();
		double buyCount = StringUtil.strToDouble((String) productInfoMap.get("BuyCount"));
		// An empty price is treated as 0.00 so it can still be compared and multiplied.
		if(StringUtil.isStringEmpty(price)) {
			price = "0.00";
		}

		int repeatPosition = findListItemIndex((String)productInfoMap.get("ProductId"), (String)productInfoMap.get("ProductUnit"), price);

		if (repeatPosition != -1) {
			//合并的是多电多序列号的商品 追加序列号
			Map<String, Object> repeatMap = listData.get(repeatPosition);
			double totalCount = StringUtil.strToDouble((String) repeatMap.get("BuyCount"));
			totalCount = StringUtil.add(totalCount, buyCount);
			repeatMap.put("BuyCount", StringUtil.doubleToStringForCount(totalCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
			double buyMoney = StringUtil.mul(totalCount, StringUtil.strToDouble(price));
            // The amounts of a merged row are recomputed with the default purchase rate, not with
            // the row's own TaxRate.
            taxRateStr = defaultPurchaseTaxRate;
			double taxMoney = StringUtil.mul(buyMoney,StringUtil.div(StringUtil.strToDouble(taxRateStr), 100d));
			repeatMap.put("TaxAmt", StringUtil.parseMoneyEdit(taxMoney+"",MoneyDecimalDigits));
			repeatMap.put("AfterTaxAmt", StringUtil.parseMoneyEdit((taxMoney+buyMoney)+"",MoneyDecimalDigits));
			repeatMap.put("BuyAmt", StringUtil.parseMoneyEdit(buyMoney+"",MoneyDecimalDigits));
			// Serials are appended only for rows whose SNManage is the string 1, and only when
			// both the row and the incoming map carry an SNList. The old array is extended in
			// place.
			if (repeatMap.get("SNManage").equals("1")) {
				if (repeatMap.containsKey("SNList") && productInfoMap.containsKey("SNList")) {
					JSONArray snList = (JSONArray) productInfoMap.get("SNList");
					JSONArray snListOld = (JSONArray) repeatMap.get("SNList");
					for (int i = 0; i < snList.length(); i++) {
						try {
							snListOld.put(snList.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			// The caller's map itself becomes the row, so later changes to that map show up in the
			// list.
			listData.add(productInfoMap);
		}

	}

	/**
	 * Linear search that returns the first row whose product id and unit match exactly and whose
	 * price and tax rate match after both sides go through parseMoneyEdit with MoneyDecimalDigits.
	 * It returns -1 when nothing matches or the list is empty. The rate compared is the static
	 * taxRateStr, not a parameter.
	 */
	private static int findListItemIndex(String productId, String unit, String price) {
		int result = -1;
		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> map = listData.get(i);
			if (productId.equals(map.get("ProductId"))
					&& unit.equals(map.get("ProductUnit"))
					&& StringUtil.parseMoneyEdit(price,MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "BuyPrice").toString(),MoneyDecimalDigits))
					&& StringUtil.parseMoneyEdit(taxRateStr,MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "TaxRate").toString(),MoneyDecimalDigits))) {
				return i;
			}
		}
		return result;
	}

	/**
	 * Order matters here. The sensor listener needs shakeHandler, and EventBus registration must
	 * come before any selection screen can post back. The form itself is built later, in
	 * initTitleAndViews after the state reply, so views such as warehouseView and shouldPayAmtView
	 * are still null when onCreate ends.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		EventBus.getDefault().register(this);
		setContentView(R.layout.purchased_save);
		supplierSpinner = (FormCanEditSaleSpinner) findViewById(R.id.supplierId);
		supplierSpinner.setBtnEnabled(true);
		supplierSpinner.setSaleContactSearch();
		supplierInput = supplierSpinner.getValueView();
		findViewById(R.id.selected_product).setOnClickListener(this);

		// Order conversion: the supplier is fixed from the order, and parseOrderDetails builds the
		// rows and turns them into selectedProductJson. The selected-product screen then opens at
		// once, so the user confirms what to receive.
		isFromOrder = getIntent().getBooleanExtra("IsFromOrder", false);
		if (isFromOrder) {
			try {
				orderDetail = new JSONObject(getIntent().getStringExtra("BuyDetail"));
				orderId = orderDetail.getString("BuyId");
				((TextView) findViewById(R.id.product_txt)).setText("待转商品");

				supplierSpinner.setText(orderDetail.getString(PurchasedModifyDataAdapter.PARAM_SupplierId),
						orderDetail.getString(PurchasedModifyDataAdapter.PARAM_SupplierName));
				parseOrderDetails();
				isOrderAdd = true;
				//获取订单的BranchId
				branchId = BusiUtil.getValue(orderDetail, "BranchId");
				branchName = BusiUtil.getValue(orderDetail, "BranchName");
				// performClick goes through onClick into launchProductSelect while
				// selectedProductJson still holds the order rows. listData is cleared right after,
				// because the rows now travel as JSON and return through onNotifyProduct.
				findViewById(R.id.selected_product).performClick();
				listData.clear();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The deadline dialog is skipped for product type 2.
		if(2 != BusiUtil.getProductType() ){
			if (UserLoginInfo.getInstances().getIsDeadLine())
				showTimeoutDialog();
		}

		if(!BusiUtil.getPermByMenuId(purchaseMenuId, BusiUtil.PERM_ADD_EDIT)) {
			supplierSpinner.setCanEdit(false);
		}

		saleStorageBusiness = new SaleAndStorageBusiness(this);
		bankAccountBusiness = new BankAccountBusiness(this);
		commonBusiness = new CommonBusiness(this);

		findViewById(R.id.ll_buyRemark).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				confirm("确定要关闭备注吗？", "确定", "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						((TextView) findViewById(R.id.buyRemark)).setText("");
						findViewById(R.id.ll_buyRemark).setVisibility(View.GONE);
						findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				return false;
			}
		});

		// Keeps the spinner's id in step with the typed text: each change looks the name up in the
		// loaded supplier array. While that array is null or empty, edits are ignored.
		supplierSpinner.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if(supplierSpinner.getDataArray() == null || supplierSpinner.getDataArray().length() <= 0 ) return;
				String newStr = s.toString();
				supplierSpinner.setRelateId(supplierSpinner.getSupplierIdBySupplierName(newStr));
				supplierSpinner.setRelateName(newStr);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Clears the per-product serial state left over from an earlier bill.
		snJSONArrayPerMerchandise = null;
		// Setup requests. The tax-rate reply sets isOpenPurchaseTaxRate and
		// defaultPurchaseTaxRate, and the real-time stock reply calls querySOBState, whose reply
		// leads to initTitleAndViews.
		getDefaultTaxRate();
		//获取实时库
		queryRealTimeIo();
		refreshImageView();
		UserLoginInfo.getInstances().queryUserWarehousePerm();
	}

	/**
	 * Rebuilds the paper-image area each time the attachment changes; product type 2 gets no
	 * upload at all. With a path, the row shows the image, opens a preview on tap and opens the
	 * context pad with option 1 on long press. Without one, taps open the pad with option 0. The
	 * listeners are set again on every call, replacing the earlier ones.
	 */
	private void refreshImageView() {
		//1-零售版，2-商贸版
		if (BusiUtil.getProductType() == 2) {
			findViewById(R.id.tv_upload_image).setVisibility(View.GONE);
			return;
		}
		final TextView tvUploadImg = (TextView) findViewById(R.id.tv_upload_image);
		tvUploadImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageUploadUtil.showContextPad(0);
			}
		});

		final TextView tvPic = (TextView) findViewById(R.id.tv_pic);
		final ImageView ivPhoto = (ImageView) findViewById(R.id.aa_photo);
		final View llImageRemark = findViewById(R.id.ll_image_remark);
		llImageRemark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previewing or picking is refused when the app is not in online mode.
				if (!BusiUtil.isOnlinePattern()) {
					AndroidUtil.showToast(getString(R.string.notOnline_pattern));
					return;
				}
				if(StringUtil.isStringNotEmpty(filePath)) {
					Intent intent = new Intent(PurchasedAddActivity.this, PreviewImageActivity.class);
					intent.putExtra("ImageUrl", filePath);
					intent.putExtra("CanDownload", true);
					startActivity(intent);
				}else{
					imageUploadUtil.showContextPad(0);
				}
			}
		});
		llImageRemark.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (StringUtil.isStringNotEmpty(filePath)) {
					imageUploadUtil.showContextPad(1);
				}
				// Returns true, so the long press is consumed even when there is no image.
				return true;
			}
		});

		// Removing the image clears the path and name, so the next save sends none, and restores
		// the upload prompt.
		imageUploadUtil.setOnCloseImageCallBack(() -> {
			filePath = "";
			fileName = "";
			ivPhoto.setImageResource(R.drawable.order_add_photo_btn);
			llImageRemark.setVisibility(View.GONE);
			tvPic.setText("上传纸质单据");
			tvUploadImg.setVisibility(View.VISIBLE);
			AndroidUtil.showToast("删除成功");
		});

		if (StringUtil.isStringNotEmpty(filePath)) {
			tvUploadImg.setVisibility(View.GONE);
			llImageRemark.setVisibility(View.VISIBLE);

			AsyncImageLoader.loadImageByPicasso(ivPhoto, filePath, R.drawable.no_photo, this);
			tvPic.setText("查看详情");
		} else {
			ivPhoto.setImageResource(R.drawable.no_photo);
			tvPic.setText("上传纸质单据");
		}
	}

	/**
	 * Asks for the IsOpenIO setting. Its reply in handle stores the value and then calls
	 * querySOBState, which starts the form build.
	 */
	private void queryRealTimeIo() {
		try {
			saleStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the form once the state check allows it. It clears any leftover rows, picks the title
	 * from the mode, and wires every listener and the amount watchers. It then requests the bill
	 * number and suppliers through initField and loads either the copied bill with queryBuyById or
	 * the defaults with querySystemAllDefault; those replies fill the fields through initFormData
	 * or applyDefaultSettings.
	 */
	private void initTitleAndViews() {
		listData.clear();
		otherAmtView = (FormEditText) findViewById(R.id.otherAmt);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		buyId = getIntent().getStringExtra("BuyId");
		if (isFromOrder) {
			titleBar.setTitle("新增订单转进货");
		} else {
			if (StringUtil.isStringEmpty(buyId)) {
				titleBar.setTitle("新增进货");
			} else {
				titleBar.setTitle("复制新增进货");
			}
		}

		findViewById(R.id.finish_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the next state reply as a save. saveService validates and, if everything
				// passes, repeats querySOBState so that getSOBState submits.
				isRunReLoadData = true;
				saveService();
			}
		});

		warehouseView = (DropDownView) findViewById(R.id.warehouse);
		warehouseView.setOnClickListener(this);

		if(BusiUtil.getProductType() == 2 ){
			warehouseView.setVisibility(View.GONE);
			findViewById(R.id.warehouse_bottom_line).setVisibility(View.GONE);
		}

		accountView = (DropDownView) findViewById(R.id.account);
		accountView.setOnClickListener(this);
		
		buyUserView = (DropDownView) findViewById(R.id.buyUser);
		buyUserView.setOnClickListener(this);
		buyUserId = UserLoginInfo.getInstances().getUserId();
		buyUserView.setText(buyUserId, UserLoginInfo.getInstances().getUserName());

		branchView = (DropDownView) findViewById(R.id.branch);
		// Only admins and system-branch users may change the branch; others see it without the
		// arrow and without a click handler.
		if(UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch()){
			branchView.setOnClickListener(this);
		}else{
			branchView.setArrawVisible(false);
		}

		findViewById(R.id.remark_btn).setOnClickListener(this);
		findViewById(R.id.ll_buyRemark).setOnClickListener(this);

		if(BusiUtil.getProductType() == 1){
			branchView.setVisibility(View.VISIBLE);
			supplierSpinner.showLine(true);
		}

		queryIsOpenSn();

		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit(false);
			}
		});

		((LinearLayout) findViewById(R.id.add_product)).setOnClickListener(this);
		buyAmtView = (TextView) findViewById(R.id.buyAmt);

		// Recomputes the amount due whenever the other fee changes. With purchase tax on, the base
		// is totalWithTaxStr; otherwise it is the shown buy amount after filterYJF. Example: a
		// base of 100.00 and an other fee of 5 give 105.00. The paid amount follows only while the
		// user has not edited it, and only if auto-complete is on and the sum is not negative.
		otherAmtView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String moneyAmt = "";
				if(BaseActivity.isOpenPurchaseTaxRate == 1){
					moneyAmt = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(totalWithTaxStr), StringUtil.strToDouble(otherAmtView.getText()))+"",MoneyDecimalDigits);
				}else{
					moneyAmt = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(StringUtil.filterYJF(buyAmtView.getText().toString())),
							StringUtil.strToDouble(otherAmtView.getText()))+"",MoneyDecimalDigits);
				}
				shouldPayAmtView.setText(moneyAmt);
				shouldPayAmtView.setIntBold();
				if(!realPayEditFlag) {
					if (UserLoginInfo.getInstances().getIsOpenAutoCompleteBuyReceiveAmt() && (StringUtil.strToDouble(moneyAmt) >= 0)) {
						realPayAmtView.setText(moneyAmt);
					} else {
						realPayAmtView.setText("");
					}
				}else {
					// A paid amount the user typed is written back unchanged instead of being
					// replaced.
					realPayAmtView.setText(realPayAmtView.getText());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		supplierInput.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// In product type 1, tapping the supplier input while no branch is set only shows
				// a hint.
				if(StringUtil.isStringEmpty(branchId) && BusiUtil.getProductType() == 1){
					Toast.makeText(PurchasedAddActivity.this, "请先选择门店",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// Choosing a suggestion copies its SupplierName into the input, puts the cursor at the end
		// and closes the keyboard.
		supplierInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				JSONObject supplierObj = (JSONObject) parent.getItemAtPosition(position);
				try {
					supplierInput.setText(supplierObj.getString("SupplierName"));
					Selection.setSelection(supplierInput.getText(), supplierObj.getString("SupplierName").length());
					AndroidUtil.hideSoftInput(PurchasedAddActivity.this, supplierInput);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Tapping the guide overlay removes it, gives the input back a text input type (the focus
		// listener had set TYPE_NULL) and opens the keyboard.
		findViewById(R.id.select_client_leader).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.select_client_leader).setVisibility(View.GONE);
				supplierInput.setInputType(InputType.TYPE_CLASS_TEXT);
				supplierInput.requestFocus();
				supplierInput.setFocusable(true);
				supplierInput.hasFocusable();
				((InputMethodManager)PurchasedAddActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(supplierInput, 0);
			}
		});

		// When the spinner reports more than 300 contacts, the first focus for each contact id
		// blocks typing and shows the guide. The preference is then set to false, so this happens
		// only once per contact.
		supplierInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(supplierSpinner.getIsOver300Contacts()){
					if(b) {
						boolean isFirst = (boolean) BusiUtil.getSharedPreferencesValue(PurchasedAddActivity.this,UserLoginInfo.getInstances().getContactId() + IS_FIRST_HASINPUT_KEY_SUPPIER,true);
						if(isFirst) {
							supplierInput.setInputType(InputType.TYPE_NULL);
							findViewById(R.id.select_client_leader).setVisibility(View.VISIBLE);
							BusiUtil.setSharedPreferencesValue(PurchasedAddActivity.this,UserLoginInfo.getInstances().getContactId() + IS_FIRST_HASINPUT_KEY_SUPPIER,false);
						}
					}
				}
			}
		});

		findViewById(R.id.ll_code_btn).setOnClickListener(this);
		// Requests the bill number and the supplier list for the current branchId; both replies
		// arrive in handle.
		initField();
		String userName = UserLoginInfo.getInstances().getUserName();
		buyUserView.setText(UserLoginInfo.getInstances().getUserId(), userName);
		findViewById(R.id.show_base_data).setOnClickListener(this);
		billNoView = (FormEditText)findViewById(R.id.BillNo);
		billNoView.setArrow();

		findViewById(R.id.ll_bill_no).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.base_info).setVisibility(View.GONE);
			}
		});

		shouldPayAmtView = (FormEditText)findViewById(R.id.purchased_shouldPayAmt);
		realPayAmtView = (FormEditText) findViewById(R.id.realPayAmt);
		// Tracks manual edits of the paid amount. A change counts only after the field has had
		// focus once, so values written by calculate before the user touches the field do not
		// freeze it. Neither flag is ever cleared, so after one edit the paid amount is no longer
		// auto-filled for the life of this activity.
		realPayAmtView.addOnTextChangeListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (realPayFocused)
					realPayEditFlag = true;
			}
		});

		realPayAmtView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View skuNameView, boolean b) {
				if(b) realPayFocused = true;
			}
		});
		otherAmtView = (FormEditText) findViewById(R.id.otherAmt);

		// A BuyId means a copy, except in order mode, where defaults are loaded instead. With no
		// BuyId, defaults come from the intent's BranchId when a supplier was passed in product
		// type 1, and from the user's branch otherwise.
		if(StringUtil.isStringNotEmpty(buyId)){
			if (isFromOrder) {
				try {
					saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					saleStorageBusiness.queryBuyById(buyId, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else {
			try {
				if(BusiUtil.getProductType() == 1 && getIntent().hasExtra("SupplierId")) {
					saleStorageBusiness.querySystemAllDefault(getIntent().getStringExtra("BranchId"));
				}else {
					saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Parks focus on et_empty so that none of the form's inputs starts focused.
		findViewById(R.id.et_empty).requestFocus();
		initResizeLayout();
	}

	/**
	 * Passes the rows and views to ResizeRelativeLayout: the account and paid-amount views are
	 * listed as views not to hide, and llBtn as the view to hide.
	 */
	private void initResizeLayout() {
		ResizeRelativeLayout rl_main = (ResizeRelativeLayout) findViewById(R.id.rl_main);
		rl_main.setListData(listData);
		List<View> list = new ArrayList<>();
		list.add(findViewById(R.id.account));
		list.add(findViewById(R.id.realPayAmt));
		rl_main.setDoNotHideViewList(list);
		rl_main.setViewNeedToHide(findViewById(R.id.llBtn));
	}

	/**
	 * Turns the order's BuyDetails into rows. Products whose ProductState is not 1 are dropped and
	 * flagged through hasStoppedProduct. Each row's count becomes its NoReturnCount, and rows with
	 * nothing left are not added. Tax is chosen by comparing the order's IsOpenTaxRate with the
	 * current isOpenPurchaseTaxRate. Example with tax on: price 10, NoReturnCount 3 and rate 13
	 * give BuyAmt 30, TaxAmt 3.9 and AfterTaxAmt 33.9.
	 */
	private void parseOrderDetails(){
		try {
			buyDetailsArray = orderDetail.getJSONArray("BuyDetails");
			String isOpenOrderTaxRate = "";
			if(orderDetail.has("IsOpenTaxRate")){
				isOpenOrderTaxRate = orderDetail.getString("IsOpenTaxRate");
			}
			for(int i=0;i<buyDetailsArray.length();i++) {
				JSONObject dataObj = buyDetailsArray.getJSONObject(i);
				if (1 != dataObj.getInt("ProductState")){
					hasStoppedProduct = true;
					continue;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				Iterator<String> keys = dataObj.keys();
				double noReturnCount = 0;
				while (keys.hasNext()) {
					String key = keys.next();
					// The key is matched case-insensitively, but the value is then read with the
					// exact key NoReturnCount.
					if (key.toLowerCase().equals("noreturncount")) {
						noReturnCount = StringUtil.strToDouble(dataObj.getString("NoReturnCount"));
					}
					map.put(key, StringUtil.objectToDoubleString(dataObj.get(key)));
				}
				// The order was priced with tax but purchase tax is now off, so tax becomes 0 and
				// the after-tax amount equals BuyAmt.
				if("1".equals(isOpenOrderTaxRate) && isOpenPurchaseTaxRate == 0){
					map.put(PurchasedModifyDataAdapter.PARAM_TaxRate, "0");
					map.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, "0");
					map.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, map.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
				}else if("0".equals(isOpenOrderTaxRate) && isOpenPurchaseTaxRate == 1 || isOpenPurchaseTaxRate == 1){
					if(dataObj.has("TaxRate")){
						taxRateStr = dataObj.getString("TaxRate");
					}
					Double taxRate = StringUtil.strToDouble(taxRateStr);
					Double price = StringUtil.strToDouble(map.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString());
					Double afterTaxAmt = price * noReturnCount;
					map.put(PurchasedModifyDataAdapter.PARAM_BuyAmt, afterTaxAmt );
					map.put(PurchasedModifyDataAdapter.PARAM_TaxRate, taxRateStr);
					map.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, afterTaxAmt*taxRate/100.0+"");
					map.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, StringUtil.add(afterTaxAmt*taxRate/100.0, afterTaxAmt)+"");
				}else{
					Double buyAmt = StringUtil.mul(noReturnCount, StringUtil.strToDouble(map.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString()));
					map.put(PurchasedModifyDataAdapter.PARAM_BuyAmt, buyAmt);
				}
				// BuyCount is stored as a Double too; readers use toString or String.valueOf.
				map.put(PurchasedModifyDataAdapter.PARAM_BuyCount, noReturnCount);
				//查看订单中的本次进货数量，添加到进货列表Map中
				if (noReturnCount > 0)
					listData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// selectedProductJson is what launchProductSelect hands to the selection screens.
		selectedProductJson = BuyTanslateUtil.translateToBeanList(listData);

	}

	/**
	 * Fills the header after the selection screen has returned the order rows through
	 * onNotifyProduct. Adding products is hidden, and the order number and current time are shown.
	 * Other fee, handler and remark come from orderDetail, each row's tax is recomputed from its
	 * BuyAmt, and the supplier is locked with setState(false,false). A JSONException from any
	 * getString skips the rest.
	 */
	private void fillOrderForm() {

		try {
			isOrderLoaded = true;
			findViewById(R.id.add_product_top_line).setVisibility(View.GONE);
			findViewById(R.id.add_product).setVisibility(View.GONE);
			findViewById(R.id.BillNo).setVisibility(View.VISIBLE);
			// The result is not kept. The call throws if BuyDetails is missing, which ends the
			// fill.
			orderDetail.getJSONArray("BuyDetails");
			String isOpenOrderTaxRate = "";
			if(orderDetail.has("IsOpenTaxRate")){
				isOpenOrderTaxRate = orderDetail.getString("IsOpenTaxRate");
			}
			warehouseView.setText(warehouseId, BusiUtil.getNowVersionStr(branchName,warehouseName));
			findViewById(R.id.Order_BillNo).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.Order_BillNo)).setText(orderDetail.getString("BuyNo"));

			supplierSpinner.setText(orderDetail.getString(PurchasedModifyDataAdapter.PARAM_SupplierName)
					);
			((DropDownView)findViewById(R.id.buyDate)).setText(CommonUtil.getNowTimeStr());
			((FormEditText)findViewById(R.id.otherAmt)).setText(orderDetail.getString(PurchasedModifyDataAdapter.PARAM_OtherFee));

			// The handler is kept only when both flags are 0. A deleted or locked handler is
			// cleared with a hint, and any other combination leaves the current handler.
			String isUserIsDel = orderDetail.getString("BuyUserIsDel");
			String buyUserState = orderDetail.getString("BuyUserState");
			if("0".equals(isUserIsDel) && "0".equals(buyUserState)) {
				buyUserId = orderDetail.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
				buyUserView.setText(buyUserId, orderDetail.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
			}else if(isUserIsDel.equals("1")){
				buyUserId = "";
				buyUserView.setText(buyUserId, "");
				AndroidUtil.showToastMessage(this,getString(R.string.busiuser_stop_tip),Toast.LENGTH_LONG);
			}else if(buyUserState.equals("1")){
				buyUserId = "";
				buyUserView.setText(buyUserId, "");
				AndroidUtil.showToastMessage(this,getString(R.string.busiuser_locked_tip),Toast.LENGTH_LONG);
			}

			if(StringUtil.isStringNotEmpty(orderDetail.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark))){
				((TextView) findViewById(R.id.buyRemark)).setText(orderDetail.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark));
				findViewById(R.id.ll_buyRemark).setVisibility(View.VISIBLE);
				findViewById(R.id.remark_btn).setVisibility(View.GONE);
			}

			for (int i = 0; i < listData.size(); i++) {
				Map<String, Object> map = listData.get(i);
				if ("1".equals(isOpenOrderTaxRate) && isOpenPurchaseTaxRate == 0) {
					map.put(PurchasedModifyDataAdapter.PARAM_TaxRate, "0");
					map.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, "0");
					map.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, map.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
				} else if ("0".equals(isOpenOrderTaxRate) && isOpenPurchaseTaxRate == 1 || isOpenPurchaseTaxRate == 1) {
					if(map.containsKey("TaxRate")){
						taxRateStr = map.get("TaxRate").toString();
					}
					Double afterTaxAmt = StringUtil.strToDouble(map.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
					Double taxRate = StringUtil.strToDouble(taxRateStr);
					map.put(PurchasedModifyDataAdapter.PARAM_BuyAmt, afterTaxAmt );
					map.put(PurchasedModifyDataAdapter.PARAM_TaxRate, taxRateStr);
					map.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, afterTaxAmt*taxRate/100.0+"");
					map.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, StringUtil.add(afterTaxAmt*taxRate/100.0, afterTaxAmt)+"");
				}
			}
			showListView();

			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(realPayAmtView.getWindowToken(), 0);
			supplierSpinner.setState(false,false);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the rows before opening the purchase list.
	 */
	private void openBuyList() {
		listData.clear();
		Intent i = new Intent();
		i.setAction(WiseActions.BuyList_Action);
		startActivity(i);
	}

	/**
	 * Every result goes to imageUploadUtil first. Request 29 with result 1 and a nounit extra
	 * reshows the scan dialog; 33/88 with no rows and 150/1 close the activity. Result 221 from
	 * any request rebuilds selectedProductJson from the rows without reading the intent. The
	 * remaining branches need an intent: 10/20 is a scan, 11 a supplier, 3 the handler and 21/1 a
	 * serial list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		imageUploadUtil.onActivityResult(requestCode, resultCode, intent, (path, name) -> setBillFile(path, name));
		if(requestCode == 29  && resultCode == 1 && intent.hasExtra("nounit")) {
			continueScanDialog.show();
			return;
		}
		if(requestCode == 33 &&  resultCode == 88 && listData.size() == 0){
			finish();
			return;
		}

		if(requestCode == 150 && resultCode == 1){
			finish();
			return;
		}

		if(resultCode == 221) {
			selectedProductJson = BuyTanslateUtil.translateToBeanList(listData);
			showListView();
			return;
		}

		if(intent!=null) {
			// Scan result, with ProInfo holding the product JSON. The dialog is created once and
			// reused, its four buttons are rebound on every scan, and the product is kept in
			// scannedProduct until it is applied.
			if(requestCode == 10 && resultCode == 20){
				String extraInfo = intent
						.getStringExtra("ProInfo");
				String barCode = intent.getStringExtra("BarCode");
				if(StringUtil.isStringNotEmpty(extraInfo)){
					if(continueScanDialog == null) {
						continueScanDialog = BusiContinueScanProductDialog.
								createDialog(this,"BusiContinueScanProductDialog");
						continueScanDialog.initAllViews(0,false,false);
					}
					continueScanDialog.setSnText();
					try {
						scannedProduct = new JSONObject(extraInfo);
						continueScanDialog.setAllTextForBuy(scannedProduct,barCode,"","",false);
					} catch (JSONException e) {
						e.printStackTrace();
					}

//					继续扫描
					((Button) continueScanDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(
							new View.OnClickListener(){
								public void onClick(View v) {
									continueScanProduct(v);
								}
							}
					);
//					完成
					((Button) continueScanDialog.findViewById(R.id.btn_done)).setOnClickListener(
							new View.OnClickListener(){
								public void onClick(View v) {
									dismissContinueScan(v);
								}
							}
					);

					((Button) continueScanDialog.findViewById(R.id.sn_btn)).setOnClickListener(
							new View.OnClickListener(){
								public void onClick(View v) {
									openSnEditor(v);
								}
							}
					);
					((ImageView) continueScanDialog.findViewById(R.id.btn_select_unit)).setOnClickListener(
							new View.OnClickListener(){
								public void onClick(View v) {
									onUnitSwitchClick(v);
								}
							}
					);

					continueScanDialog.show();
				}
			} else if (11 == requestCode) {
				// Result 2 means no supplier came back. If the search button started it, the input
				// is focused and the keyboard shown after 100 ms.
				if (resultCode == 2) {
					if (intent.getBooleanExtra("IsFromSearchButton",false)){
						//获取焦点，并显示软键盘
						supplierSpinner.postDelayed(new Runnable() {
							@Override
							public void run() {
								focusSupplierAndShowIme();
							}
						}, 100);
					}
					return;
				}

				// The input is made unfocusable while the chosen supplier is written and focusable
				// again afterwards, and every row gets PriceType 1.
				if(intent.hasExtra("RelateId")){
					supplierInput.setFocusable(false);
					supplierInput.setFocusableInTouchMode(false);
					supplierSpinner.setText(intent.getStringExtra("RelateId"),
							intent.getStringExtra("RelateName"));
					setPriceTypeToOne();
					supplierInput.setFocusableInTouchMode(true);
					supplierInput.setFocusable(true);
				}

				if (intent.getBooleanExtra("IsFromSearchButton",false)){
					//获取焦点
					supplierSpinner.postDelayed(new Runnable() {
						@Override
						public void run() {
							focusSupplierInput();
						}
					}, 100);
				}
			}else if(3 == requestCode) {
				// Handler picker, started from onClick with request 3.
				buyUserId  = intent.getStringExtra("Id");
				buyUserView.setText(buyUserId, intent.getStringExtra("Name"));
			}
			else if (requestCode == 21 && resultCode == 1 && intent.hasExtra("SNList")){
				String snListStr = intent.getStringExtra("SNList");
				JSONArray snArray = null;
				if (StringUtil.isStringNotEmpty(snListStr)) {
					try {
						snArray = new JSONArray(snListStr);
						scannedProduct.put("SNList", snArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (snArray == null || snArray.length() == 0) return;
				//更改数量
				continueScanDialog.setCount(snArray.length()+"");
			}
		}
	}

	/**
	 * Stores the picked image and redraws the image area.
	 */
	private void setBillFile(String filePath, String fileName) {
		this.filePath = filePath;
		this.fileName = fileName;

		refreshImageView();
	}

	/**
	 * Created on the first scan result in onActivityResult; the continue, done, serial and unit
	 * handlers below all use it.
	 */
	private BusiContinueScanProductDialog continueScanDialog = null;
	/**
	 * Commits the current scan and reopens the scanner with request 10, so the loop continues
	 * through onActivityResult. Nothing is added unless a warehouse is set and the dialog values
	 * pass validateScannedProduct.
	 */
	private void continueScanProduct(View v) {
		if(!checkWarehouseSelected()) {
			return;
		}
		if(!validateScannedProduct()){
			return;
		}
		applyScannedProduct();
		continueScanDialog.dismiss();
		snJSONArrayPerMerchandise = null;
		Intent i = new Intent(WiseActions.Scan_Action);
		i.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
		i.putExtra("class", "PurchasedAddActivity");
		i.putExtra("IsBusiContinuousScan",true);
		i.putExtra("WarehouseId",warehouseId);
		i.putExtra("WarehouseName",warehouseName);
		i.putExtra("BranchName",branchName);
		i.putExtra("ContactName",supplierSpinner.getText());
		i.putExtra("BranchId",UserLoginInfo.getInstances().getBranchId());
		i.putExtra("BillType",4);
		startActivityForResult(i, 10);
	}

	/**
	 * Runs the same check and commit as continueScanProduct, but without reopening the scanner.
	 */
	private void dismissContinueScan(View v) {
		if(!validateScannedProduct()){
			return;
		}
		applyScannedProduct();
		continueScanDialog.dismiss();
	}

	/**
	 * Opens the serial editor for the scanned product, passing its current SNList as a JSON string
	 * (empty if there is none) and Position -1. The answer returns as request 21.
	 */
	private void openSnEditor(View v) {
		Intent i = new Intent();
		String productId = BusiUtil.getValue(scannedProduct, "ProductId");
		i.putExtra("ClassType", "addPurchaseMerchandise");
		i.putExtra("ProductId", productId);
		i.putExtra("WarehouseId", warehouseId);
		i.putExtra("WarehouseName", warehouseName);
		i.putExtra("Position", -1);
		i.putExtra("BranchName", branchName);
		String merchandiseSn = "";
		try {
			if (scannedProduct.has("SNList"))
				merchandiseSn = scannedProduct.getJSONArray("SNList").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		i.putExtra("SnList", merchandiseSn);

		i.setAction(WiseActions.AddSn_Action);
		startActivityForResult(i, 21);
	}

	/**
	 * Moves the scan dialog to the unit that follows the one whose UnitId matches the current one
	 * (compared in lower case), wrapping from the last back to the first. Example: with units box,
	 * piece and pack, piece moves to pack and pack moves to box. The price comes from BuyPrice
	 * unless NearPrice is non-empty, and the ratio is 1 for the main unit.
	 */
	private void onUnitSwitchClick(View v) {
		JSONArray unitList = continueScanDialog.getUnitList();
		String mainUnitName = "";
		for (int i = 0; i < unitList.length(); i++) {
			try {
				if (unitList.getJSONObject(i).has("IsMainUnit") && unitList.getJSONObject(i).getString("IsMainUnit").equals("1"))
					mainUnitName = unitList.getJSONObject(i).getString("UnitName");
				if (continueScanDialog.getUnitId().toLowerCase().equals(unitList.getJSONObject(i).get("UnitId").toString().toLowerCase())) {
					JSONObject nextSelectedUnit = new JSONObject();
					//实现换算单位的切换
					if (i < unitList.length() - 1) {
						nextSelectedUnit = unitList.getJSONObject(i + 1);
					}else if (i == unitList.length() - 1) {
						nextSelectedUnit = unitList.getJSONObject(0);
					} else {
						nextSelectedUnit = unitList.getJSONObject(i - 1);
					}

					String nextUnitId = "",nextUnitName = "",nextIsDecimal = "",nextPrice = "";
					if (nextSelectedUnit.has("UnitId")) nextUnitId = nextSelectedUnit.getString("UnitId");
					if (nextSelectedUnit.has("UnitName")) nextUnitName = nextSelectedUnit.getString("UnitName");
					if (nextSelectedUnit.has("IsDecimal")) nextIsDecimal = nextSelectedUnit.getString("IsDecimal");
					if (nextSelectedUnit.has("BuyPrice")) nextPrice = nextSelectedUnit.getString("BuyPrice");
					String nextIsMain = "",nextUnitRatio = "1";
					if (nextSelectedUnit.has("IsMainUnit")) nextIsMain = nextSelectedUnit.getString("IsMainUnit");
					if (nextSelectedUnit.has("NearPrice")) {
						if (StringUtil.isStringNotEmpty(nextSelectedUnit.getString("NearPrice")))
							nextPrice = nextSelectedUnit.getString("NearPrice");
					}
					if (!"1".equals(nextIsMain))
						nextUnitRatio = nextSelectedUnit.getString("UnitRatio");

					//获取条形码
					String barCode = nextSelectedUnit.getString("BarCode");

					continueScanDialog.setSelectUnit(nextUnitId, nextIsMain, nextIsDecimal, nextUnitRatio, nextUnitName, mainUnitName);
					continueScanDialog.setPrice(nextPrice);
					continueScanDialog.setbarcode(barCode);

					// The main unit is written to the plain keys; any other unit goes to the cur
					// keys plus UnitId. addProductToList reads the cur keys only when IsMain is 0.
					try {
						if ("1".equals(nextIsMain)) {
							scannedProduct.put("UnitName", nextUnitName);
							scannedProduct.put("UnitId", nextUnitId);
							scannedProduct.put("IsDecimal", nextIsDecimal);
							scannedProduct.put("UnitRatio", nextUnitRatio);
							scannedProduct.put("IsMain", nextIsMain);
						} else {
							scannedProduct.put("curUnitName", nextUnitName);
							scannedProduct.put("curUnitId", nextUnitId);
							scannedProduct.put("IsDecimal", nextIsDecimal);
							scannedProduct.put("curUnitRatio", nextUnitRatio);
							scannedProduct.put("IsMain", nextIsMain);
							scannedProduct.put("UnitId", nextUnitId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Focuses the supplier input, forces the keyboard, writes the text back to itself and puts the
	 * cursor at its end.
	 */
	private void focusSupplierAndShowIme() {
		supplierSpinner.getValueView().requestFocus();

		Selection.setSelection(supplierSpinner.getValueView().getText(),
				supplierSpinner.getValueView().getText().toString().length());
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(supplierSpinner.getValueView(),
				InputMethodManager.SHOW_FORCED);
		supplierSpinner.setText(supplierSpinner.getText());

		Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getText().length());
	}

	/**
	 * Focuses the supplier input with the cursor at the end and forces the keyboard, without
	 * rewriting the text.
	 */
	private void focusSupplierInput() {
		supplierSpinner.getValueView().requestFocus();

		Selection.setSelection(supplierSpinner.getValueView().getText(),
				supplierSpinner.getText().toString().length());
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(supplierSpinner.getValueView(),
				InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Called after a supplier is chosen; sets every row's PriceType to 1.
	 */
	private void setPriceTypeToOne() {
		for (Map<String,Object> map : listData) {
			map.put("PriceType", "1");
		}
	}

	/**
	 * Adds the scanned product with the count and price currently shown in the dialog, redraws the
	 * list and clears scannedProduct, so a second tap cannot add it again.
	 */
	private void applyScannedProduct() {
		if(scannedProduct == null){
			return;
		}

		String price = continueScanDialog.getPrice();
		double count = StringUtil.strToDouble(continueScanDialog.getCount());
		addProductToList(scannedProduct,count,price);
		showListView();
		scannedProduct = null;
	}

	/**
	 * Checks the dialog's price, count and total through Validator, then requires a count above 0.
	 * When the product's IsDecimal is 0, the count must also be a whole number; for example, a
	 * count of 1.5 stops with a hint naming the unit. Each failure shows an alert and returns
	 * false.
	 */
	private boolean validateScannedProduct() {
		try{
			String count = continueScanDialog.getCount();
			JSONArray validateJson = new JSONArray();
			JSONObject price = new JSONObject().put(Validator.Param_Tip, "单价").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, continueScanDialog.getPrice()).
					put(Validator.Param_Type, 4);
			validateJson.put(price);
			JSONObject countObj = new JSONObject().put(Validator.Param_Tip, "数量").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, count).
					put(Validator.Param_Type, 16);
			validateJson.put(countObj);
			JSONObject totalObj = new JSONObject().put(Validator.Param_Tip, "总价").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, continueScanDialog.getTotalAmt()).
					put(Validator.Param_Type, 4);
			validateJson.put(totalObj);
			JSONObject methodResult = Validator.validatorData(validateJson);
			if (!methodResult.getBoolean(Validator.Param_CanExecute)) {
				alert(methodResult.getString(Validator.Param_ErrorMsg));
				return false;
			}

			if(StringUtil.strToDouble(count) <= 0) {
				alert("数量必须大于0。");
				return false;
			}

			String isDecimal = BusiUtil.getValue(scannedProduct, "IsDecimal");
			String unitName = BusiUtil.getValue(scannedProduct, "UnitName");
			if("0".equals(isDecimal)) {
				if(!CommonUtil.checkInt(continueScanDialog.getCount())) {
					alert("单位为 "+unitName+" 时，商品数量不能为小数。");
					return false;
				}
			}

		}catch(JSONException e){
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Sets the bill date to now with hours, minutes and seconds, then requests a new bill number
	 * and the supplier list. The replies go to initBuyNo and initSupplier.
	 */
	public void initField() {
		try {
			((DropDownView)findViewById(R.id.buyDate)).setText(CommonUtil.getNowTimeStr());
			((DropDownView)findViewById(R.id.buyDate)).setShowHMS(true);
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_Purchased,contactId,sobId);
			saleStorageBusiness.querySupplier(branchId);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The number is written both to the summary label and to the editable BillNo field that
	 * saveService reads.
	 */
	public void initBuyNo(BusinessData data) throws JSONException {
		JSONObject data1 = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		String NewBuyNo = data1.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
		((TextView)findViewById(R.id.billNo_txt)).setText(NewBuyNo);
		((FormEditText)findViewById(R.id.BillNo)).setText(NewBuyNo);
	}
	
	/**
	 * Once this array is loaded, the supplier watcher can resolve typed names to ids.
	 */
	public void initSupplier(BusinessData data) throws JSONException {
		JSONArray tempTable = data.getData().getJSONArray(BusinessData.PARAM_DATA);
		supplierSpinner.setDataArray(tempTable);
	}

	public void goBack() {
		listData.clear();
		finish();
	}
	
	/**
	 * Runs after a successful save. The rows are cleared and the list screens are told to reload
	 * once. If the user chose CloseSavedBuyActivity, the print setting is fetched and
	 * confirmPrintAfterSave decides; otherwise the finished screen opens with the new BuyId, the
	 * OrderId and the bill number, and this screen closes.
	 */
	public void backReload() {
		listData.clear();
		BaseListActivity.isRunReloadOnce = true;
		if((boolean) BusiUtil.getSharedPreferencesValue(this,
				UserLoginInfo.getInstances().getContactId() + "CloseSavedBuyActivity", false)) {
			try {
				saleStorageBusiness.getSettingByUserIdAndType("3");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			Intent intent = new Intent();
			intent.setClass(this, CommonFinishedActivity.class);
			intent.putExtra("BuyId", buyId);
			intent.putExtra("BusiType", 4);
			intent.putExtra("OrderId",orderId);
			intent.putExtra("BuyNo",((FormEditText)findViewById(R.id.BillNo)).getText());
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Offers printing only when the setting exists with NowPrint 1 and the user has print
	 * permission. Either answer, and the no-print case, closes the screen.
	 */
	private void confirmPrintAfterSave(BusinessData data) throws JSONException {
		JSONObject dataObj = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		String NowPrint = "0";
		if (dataObj.getBoolean("HasData")){
			dataObj = dataObj.getJSONObject("SettingData");
			NowPrint = dataObj.getString("NowPrint");
		}
		if ("1".equals(NowPrint) && BusiUtil.getPermByMenuId(buyMenuId,BusiUtil.PERM_PRINT)) {
			confirm("立即打印该单据吗？", "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(PurchasedAddActivity.this, PrintPreviewActivity.class);
					intent.putExtra("classType", "PurchasedDetailActivity");
					intent.putExtra("BusiId", buyId);
					intent.putExtra("Type", "3");
					startActivity(intent);
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});
		} else {
			finish();
		}
	}

	/**
	 * Guards against a second submit. It is set just before saveBuyBill and cleared only when the
	 * save or the print-setting request fails.
	 */
	private  boolean isSubmitting = false;
	/**
	 * Validates the form before saving. The Validator list covers bill number, supplier, warehouse
	 * (except in product type 2), date, account, other fee and handler. With serials on and
	 * IsOpenIO 0, each serial-managed row must have as many serials as its count, and a paid
	 * amount above the amount due needs confirmation. Passing all of this only calls
	 * querySOBState; the save itself happens in getSOBState.
	 */
	public void saveService() {
		try {
			String buyDate = ((DropDownView)findViewById(R.id.buyDate)).getText();
			String supplierId = ((FormCanEditSaleSpinner)findViewById(R.id.supplierId)).getText();
			String realPayAmt = realPayAmtView.getText().toString();
			String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
			String accountId = accountView.getSelectValue();
			JSONArray validateJson = new JSONArray();

			JSONObject billNoCheck = new JSONObject().put(Validator.Param_Tip, "进货编号").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, billNo).
					put(Validator.Param_FieldType, 4);
			validateJson.put(billNoCheck);

			JSONObject supplierobj = new JSONObject().put(Validator.Param_Tip, "供应商").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, supplierSpinner.getText());
			validateJson.put(supplierobj);

			if(2 != BusiUtil.getProductType()) {
				JSONObject warehouseCheck = new JSONObject().put(Validator.Param_Tip, "入库仓库").
						put(Validator.Param_MustInput, true).
						put(Validator.Param_Value, warehouseId).
						put(Validator.Param_FieldType, 2);
				validateJson.put(warehouseCheck);
			}

			JSONObject dateCheck = new JSONObject().put(Validator.Param_Tip, "进货日期").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, buyDate).
					put(Validator.Param_FieldType, 2);
			validateJson.put(dateCheck);
			JSONObject supplierCheck = new JSONObject().put(Validator.Param_Tip, "供应商").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, supplierId).
					put(Validator.Param_FieldType, 3);
			validateJson.put(supplierCheck);
			JSONObject accountCheck = new JSONObject().put(Validator.Param_Tip, "结算账户").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, accountId).
					put(Validator.Param_FieldType, 2);
			validateJson.put(accountCheck);
			JSONObject otherCheck = new JSONObject().put(Validator.Param_Tip, "其他费用").
					put(Validator.Param_MustInput, false).
					put(Validator.Param_Value, otherAmtView.getText()).
					put(Validator.Param_Type, 10);
			validateJson.put(otherCheck);
			JSONObject buyUserCheck = new JSONObject().put(Validator.Param_Tip, "经手人").
					put(Validator.Param_MustInput, true).
					put(Validator.Param_Value, buyUserView.getSelectValue()).
					put(Validator.Param_FieldType, 2);
			validateJson.put(buyUserCheck);
			JSONObject methodResult = Validator.validatorData(validateJson);
			if (!methodResult.getBoolean(Validator.Param_CanExecute)) {
				alert(methodResult.getString(Validator.Param_ErrorMsg));
				// When the handler is missing, the base-data panel is opened so that field can be
				// seen.
				if(methodResult.getString(Validator.Param_ErrorMsg).contains("经手人")) findViewById(R.id.show_base_data).performClick();
				return;
			}

			// Example: a row with BuyCount 3 but two serials, or a non-zero count with no SNList,
			// blocks the save with a message naming the product. BuyCount is read with
			// StringToInt.
			if(isOpenSn && IsOpenIO == 0) {
				int size = listData.size();
				for (int i = 0; i < size; i++) {
					if (StringUtil.StringToInt(listData.get(i).get(PurchasedModifyDataAdapter.PARAM_SNManage).toString()) != 0) {
						String productName = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ProductName).toString();
						boolean canSave = false;
						String buyCount = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_BuyCount).toString();
						JSONArray snJSONArray = null;
						if (listData.get(i).containsKey("SNList"))
							snJSONArray = new JSONArray(listData.get(i).get("SNList").toString());

						if (snJSONArray == null && StringUtil.StringToInt(buyCount) != 0) {
							canSave = false;
						} else if (snJSONArray != null && StringUtil.StringToInt(buyCount) != snJSONArray.length()) {
							canSave = false;
						} else {
							canSave = true;
						}
						if (!canSave) {
							AndroidUtil.showToastMessage(PurchasedAddActivity.this,"商品[" + productName + "]进货数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
							return;
						}
					}
				}
			}
			// Read from the field, so it already includes the other fee. The confirm dialog
			// continues only through its positive button.
			double shouldPayAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.purchased_shouldPayAmt)).getText().toString());
			if(StringUtil.strToDouble(realPayAmt) > shouldPayAmt){
				confirm(getString(R.string.real_amt_larger_buy), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						querySOBState();
					}
				});
			}else {
				querySOBState();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reply to querySOBState, with two roles. After the finish button, and if canChangeStore
	 * allows it, it collects the fields and calls saveBuyBill. Otherwise the state decides: 0
	 * builds the form only when canChangeStore() returns false, 2 and 3 show a message and leave,
	 * and any other value builds the form.
	 */
	public void getSOBState(BusinessData data) throws JSONException {
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if(isRunReLoadData) {
			if(canChangeStore(this,true)) {
				String buyDate = ((DropDownView) findViewById(R.id.buyDate)).getText();
				String buyUser = buyUserView.getSelectValue();
				String supplierId = ((FormCanEditSaleSpinner) findViewById(R.id.supplierId)).getText();
				String accountId = accountView.getSelectValue();
				String realPayAmt = realPayAmtView.getText().toString();
				String otherAmt = ((FormEditText) findViewById(R.id.otherAmt)).getText();
				String buyRemark = ((TextView) findViewById(R.id.buyRemark)).getText().toString();
				String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
				String purchased_shouldPayAmt = shouldPayAmtView.getText();
				String userId = UserLoginInfo.getInstances().getUserId();
				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				String rateAmt = ((FormEditText) findViewById(R.id.rateAmt)).getText();
				if (!isSubmitting) {
					// An amount due with no paid amount leaves a debt, so the user must confirm.
					// isSubmitting is checked again inside the dialog, because a repeated tap on
					// finish can open a second one.
					if (StringUtil.strToDouble(purchased_shouldPayAmt) > 0 && StringUtil.isStringEmpty(realPayAmt)) {
						confirm("未填写实付金额，本单产生欠款，是否确认保存？", "确认", "取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								if (!isSubmitting) {
									isSubmitting = true;
									try {
										saleStorageBusiness.saveBuyBill(orderId,warehouseId,accountId, purchased_shouldPayAmt, otherAmt, billNo, buyDate, supplierId, buyUser,
												userId, buyAmtStr,
												realPayAmt, buyRemark, contactId, sobId, listData,""
												, ""+IsOpenIO,isOpenPurchaseTaxRate,rateAmt,branchId,filePath,fileName);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									snJSONArrayPerMerchandise = null;
								} else {
									AndroidUtil.showToastMessage(PurchasedAddActivity.this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
								}
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
					}else {
						// isSubmitting is set before the request, so a second tap gets the
						// duplicate hint instead.
						isSubmitting = true;
						saleStorageBusiness.saveBuyBill(orderId,warehouseId,accountId, purchased_shouldPayAmt, otherAmt, billNo, buyDate, supplierId, buyUser,
								userId, buyAmtStr,
								realPayAmt, buyRemark, contactId, sobId, listData,""
								, ""+IsOpenIO,isOpenPurchaseTaxRate,rateAmt,branchId,filePath,fileName
						);
						snJSONArrayPerMerchandise = null;
					}
				} else {
					AndroidUtil.showToastMessage(PurchasedAddActivity.this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
				}
			}
		}else if(state == 0) {
			if(!canChangeStore()) {
				initTitleAndViews();
			}
		}else if(state == 2) {
			alert(getString(R.string.sob_can_not_edit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
		}else if(3 == state) {
			// Users with inventory permission may go straight to the inventory count list; others
			// can only close.
			if (BusiUtil.getInventoryPerm()) {
				confirm(getString(R.string.sob_lock_tip_unlock), "去解锁", "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setAction(WiseActions.InventoryCountsList_Action);
						startActivity(i);
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			} else {
				alert(getString(R.string.sob_lock_tip), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						BaseActivity.baseAct.finish();
					}
				});
			}
		}else {
			initTitleAndViews();
		}
	}

	/**
	 * Loads a bill to copy. Rows are copied without SNList, so serials never carry over, and
	 * stopped products are skipped and flagged. A bill saved with tax while tax is now off gets
	 * zero tax. A bill saved without tax while tax is now on gets the current taxRateStr on its
	 * BuyAmt; for example, BuyAmt 200 at 13 gives TaxAmt 26 and AfterTaxAmt 226. A locked
	 * warehouse prompts the user to unlock or leave.
	 */
	public void initFormData(BusinessData data) throws JSONException {
		JSONObject orderObj = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		JSONArray tempDetailLists = orderObj.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		String isOpenBillTaxRate = "";
		if(orderObj.has("IsOpenTaxRate")){
			isOpenBillTaxRate = orderObj.getString("IsOpenTaxRate");
		}
		if(orderObj.has("IsLocked") && orderObj.getString("IsLocked").equals("1")) {
			confirm(getString(R.string.warehouse_lock_mul_tip), "快速解锁", "知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						saleStorageBusiness.updateWarehouseLockState(warehouseId,warehouseName,false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		for (int i = 0; i < tempDetailLists.length(); i++) {
			JSONObject dataObj = tempDetailLists.getJSONObject(i);
			if (1 != dataObj.getInt("ProductState")){
				hasStoppedProduct = true;
				continue;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = dataObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if(key.equals("SNList")) continue;
				map.put(key, StringUtil.objectToDoubleString(dataObj.get(key)));
			}
			if("1".equals(isOpenBillTaxRate) && !UserLoginInfo.getInstances().getIsOpenBuyTaxRate()){
				map.put(PurchasedModifyDataAdapter.PARAM_TaxRate, "0");
				map.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, "0");
				map.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, map.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
			}else if("0".equals(isOpenBillTaxRate) && UserLoginInfo.getInstances().getIsOpenBuyTaxRate()){
				Double taxRate = StringUtil.strToDouble(taxRateStr);
				Double price = StringUtil.strToDouble(map.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
				map.put(PurchasedModifyDataAdapter.PARAM_TaxRate, taxRateStr);
				map.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, price*taxRate/100.0+"");
				map.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, StringUtil.add(price*taxRate/100.0, price)+"");
			}
			listData.add(map);
		}

		// Warehouse and branch come from the bill and override the defaults.
		warehouseId = orderObj.getString(PurchasedModifyDataAdapter.PARAM_WareHouseId);
		warehouseName = orderObj.getString(PurchasedModifyDataAdapter.PARAM_WarehouseName);
		branchId = orderObj.getString(PurchasedModifyDataAdapter.PARAM_BranchId);
		branchName = orderObj.getString(PurchasedModifyDataAdapter.Param_WarehouseBranchName);
		warehouseView.setText(warehouseId, BusiUtil.getNowVersionStr(branchName,warehouseName));
		branchView.setText(branchId,branchName);
		supplierSpinner.setWarehouseId(warehouseId);
		// A stopped supplier is not copied.
		if(orderObj.getString("SupplierIsStop").equals("1")){
			supplierSpinner.setText("");
			AndroidUtil.showToastMessage(this, getString(R.string.supplier_stop_tip1), Toast.LENGTH_SHORT);
		}else{
			supplierSpinner.setText(orderObj.getString(PurchasedModifyDataAdapter.PARAM_SupplierName));
		}

		// String comparison against LastBalanceDate: a date on or before it is blanked, so the
		// user must pick a new one.
		if(LoginActivity.LastBalanceDate.compareTo(orderObj.getString(PurchasedModifyDataAdapter.PARAM_BuyDate)) >= 0){
			((DropDownView)findViewById(R.id.buyDate)).setText("");
		}
		else
			((DropDownView)findViewById(R.id.buyDate)).setText(orderObj.getString(PurchasedModifyDataAdapter.PARAM_BuyDate));

		if (orderObj.has(PurchasedModifyDataAdapter.PARAM_OtherFee))
			((FormEditText)findViewById(R.id.otherAmt)).setText(orderObj.getString(PurchasedModifyDataAdapter.PARAM_OtherFee));

		// The account is copied only if it is not stopped.
		if("0".equals(BusiUtil.getValue(orderObj, "AccountIsStop"))){
			accountId = orderObj.getString(PurchasedModifyDataAdapter.PARAM_AccountId);
			accountView.setText(accountId,orderObj.getString(PurchasedModifyDataAdapter.PARAM_AccountName));
		}

		String isUserIsDel = orderObj.getString("BuyUserIsDel");
		String buyUserState = orderObj.getString("BuyUserState");
		if("0".equals(isUserIsDel) && "0".equals(buyUserState)) {
			buyUserId = orderObj.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
			buyUserView.setText(buyUserId, orderObj.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
		}else if(isUserIsDel.equals("1")){
			buyUserId = "";
			buyUserView.setText(buyUserId, "");
			AndroidUtil.showToastMessage(this,getString(R.string.busiuser_stop_tip),Toast.LENGTH_LONG);
		}else if(buyUserState.equals("1")){
			buyUserId = "";
			buyUserView.setText(buyUserId, "");
			AndroidUtil.showToastMessage(this,getString(R.string.busiuser_locked_tip),Toast.LENGTH_LONG);
		}

		if(StringUtil.isStringNotEmpty(orderObj.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark) )){
			((TextView) findViewById(R.id.buyRemark)).setText(orderObj.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark));
			findViewById(R.id.ll_buyRemark).setVisibility(View.VISIBLE);
			findViewById(R.id.remark_btn).setVisibility(View.GONE);
		}

		((FormEditText) findViewById(R.id.realPayAmt)).setText(orderObj.getString(PurchasedModifyDataAdapter.PARAM_RealPayAmt));
		showListView();
		selectedProductJson = BuyTanslateUtil.translateToBeanList(listData);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(realPayAmtView.getWindowToken(), 0);

		// The attachment is read last so that refreshImageView shows the copied bill's image.
		filePath = BusiUtil.getValue(orderObj, "BusiFilePath");
		fileName = BusiUtil.getValue(orderObj, "BusiFileName");
		refreshImageView();
	}
	
	/**
	 * Single callback for every request of this screen. Successful replies are routed by action
	 * name. A failed save or print-setting request frees isSubmitting, and every failure shows the
	 * server message in a dialog.
	 */
	@Override
	public void handle(Object data, MessageType type){
		try {
			if(data instanceof BusinessData) {
				BusinessData businessData = (BusinessData) data;
				if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(businessData.getActionName())) {
						getSOBState(businessData);
					} else if (SaleAndStorageBusiness.ACT_QuerySupplier
							.equals(businessData.getActionName())) {
						initSupplier(businessData);
					} else if (SaleAndStorageBusiness.ACT_QueryBillNoByType
							.equals(businessData.getActionName())) {
						initBuyNo(businessData);
					} else if ("ACT_WareHouse_UpdateWarehouseLockState".equals(businessData.getActionName())) {
						//更新锁定状态后，模拟一次仓库选择
						Map<String,Object> map = (Map<String, Object>) selectDialog.getListData().get(selectDialog.getRecPosition());
						map.put("IsLocked", this.lockAction ? "1" : "0");
						selectDialog.getListView().performItemClick(null, selectDialog.getRecPosition(), 0);
					} else if ("SaleAndStorageBusiness.saveBuyBill".equals(businessData.getActionName())) {
						JSONObject datajson = businessData.getData();
						String resultStr = datajson.getString(BusinessData.RP_Message);
						Toast.makeText(this, resultStr, Toast.LENGTH_LONG).show();
						if(resultStr.equals(getString(R.string.supplier_stop_tip1))){
							supplierSpinner.setText("");
						}
						// The new bill's id replaces buyId before backReload uses it.
						buyId = datajson.getString("Data");
						backReload();
						setResult(1);
					} else if ("ACT_Config_TaxRate_Buy".equals(businessData.getActionName())) {
						JSONObject datajson = businessData.getData();
						// ConfigValue 1 turns purchase tax on and takes the server's rate as both
						// the default and the current rate; any other value sets the default to 0.
						isOpenPurchaseTaxRate = datajson.getJSONObject("Data").getInt("ConfigValue");
						if (isOpenPurchaseTaxRate==1) {
							defaultPurchaseTaxRate = datajson.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultPurchaseTaxRate;
						} else {
							defaultPurchaseTaxRate = "0";
						}
					} else if("ACT_Config_Sn".equals(businessData.getActionName())){
						// Only 0 and 1 change isOpenSn; other values leave it as it was.
						int value = businessData.getData().getJSONObject("Data").getInt("ConfigValue");
						if(value == 0){
							isOpenSn = false;
						}else if(value == 1){
							isOpenSn = true;
						}

					} else if("SaleAndStorageBusiness.queryBuyById".equals(businessData.getActionName())){
						initFormData(businessData);
					} else if("ACT_querySystemAllDefault".equals(businessData.getActionName())){
						applyDefaultSettings(businessData.getData().getJSONObject("Data"));
					} else if("ACT_RealTime_IO".equals(businessData.getActionName())){
						JSONArray dataArr = businessData.getData().getJSONArray("Data");
						if (dataArr.length() > 0){
							int len = dataArr.length();
							for (int i = 0; i < len; i++){
								JSONObject jsonObject = dataArr.getJSONObject(i);
								// Only the IsOpenIO entry is kept. querySOBState then runs even if
								// the list is empty, which starts the state check and, through it,
								// the form build.
								if (jsonObject.getString("ConfigCode").equals("IsOpenIO")){
									IsOpenIO = jsonObject.getInt("ConfigValue");
								}
							}
						}
						querySOBState();
					} else if ("ACT_getSettingByUserIdAndType".equals(businessData.getActionName())) {
						confirmPrintAfterSave(businessData);
					} else if ("ACT_SaleOder_isUserHasWarehousePerm".equals(businessData.getActionName())) {
						// If the handler may not use the warehouse, the handler is cleared.
						if (!businessData.getData().getBoolean("Data")) {
							buyUserId = "";
							buyUserView.setText("", "");
						}
					}
				} else {
					if("SaleAndStorageBusiness.saveBuyBill".equals(businessData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(businessData.getActionName())) {
						isSubmitting = false;
					}
					sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the defaults. The branch falls back to the user's, then the first default warehouse
	 * sets warehouse and branch together; with no default warehouse, both warehouse fields are
	 * cleared. The supplier comes from the intent when one was passed, otherwise from the first
	 * default supplier. The account is filled only on the first call, so later branch changes keep
	 * the user's choice.
	 */
	private void applyDefaultSettings(JSONObject data) {
		try{
			if(StringUtil.isStringEmpty(branchId)) {
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
			}
			if(data.has("DefaulstWarehouseList")) {
				JSONArray warehouseArray = data.getJSONArray("DefaulstWarehouseList");
				if(warehouseArray.length() > 0) {
					warehouseId = warehouseArray.getJSONObject(0).getString("WarehouseId");
					warehouseName = warehouseArray.getJSONObject(0).getString("WarehouseName");
					branchName = warehouseArray.getJSONObject(0).getString("BranchName");
					branchId = warehouseArray.getJSONObject(0).getString("BranchId");
					warehouseView.setText(warehouseId, warehouseName);
					supplierSpinner.setWarehouseId(warehouseId);
					// In order mode, the handler's access to the new warehouse is checked; the
					// reply may clear the handler.
					if(isFromOrder) {
						buyUserId = buyUserView.getSelectValue();
						if (StringUtil.isStringNotEmpty(buyUserId)) {
							SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
							try {
								saleOrderBusiness.isUserHasWarehousePerm(buyUserId, warehouseId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}else{
					warehouseId = "";
					warehouseName = "";
					warehouseView.setText("");
				}
			}
			if(!isFromOrder) {
				if (getIntent().hasExtra("SupplierId")) {
					BaseTabListActivity.isRunReloadOnce = true;
					String supplierId = getIntent().getStringExtra("SupplierId");
					String supplierName = getIntent().getStringExtra("SupplierName");
					intentBranchId = getIntent().getStringExtra("BranchId");
					// IsShare counts as shared whether it is sent as true or as the string 1.
					shareFlag = getIntent().getBooleanExtra("IsShare", false) || "1".equals(getIntent().getStringExtra("IsShare")) ? "1" : "0";
					supplierSpinner.setText(supplierId, supplierName);
					// canEditSupplier stays true only in product type 1, and only for a
					// system-branch user or a shared supplier.
					if (BusiUtil.getProductType() != 1 || (BusiUtil.getProductType() == 1 && (!UserLoginInfo.getInstances().getIsSysBranch() && !shareFlag.equals("1")))) {
						canEditSupplier = false;
					}
					//门店版不共享的供应商所属门店与单据门店不同时，清空供应商
					if (BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(warehouseView.getText()) && !shareFlag.equals("1") && UserLoginInfo.getInstances().getIsSysBranch() && !branchId.equals(intentBranchId)) {
						supplierSpinner.setText("", "");
					}
				} else {
					supplierSpinner.setClickable(true);
					supplierInput.setFocusable(true);
					supplierInput.setFocusableInTouchMode(true);
					if (data.has("DefaulstSupplierList")) {
						JSONArray supplierArray = data.getJSONArray("DefaulstSupplierList");
						if (supplierArray.length() > 0) {
							supplierSpinner.setText(supplierArray.getJSONObject(0).getString("SupplierId"), supplierArray.getJSONObject(0).getString("SupplierName"));
						} else {
							supplierSpinner.setText("");
						}
					} else {
						supplierSpinner.setText("");
					}
				}
			}
			// isFirstDefaultLoad is cleared at the end of the call even when the data had no
			// account list.
			if(data.has("DefaulstAccountList") && isFirstDefaultLoad) {
				JSONArray accountArray = data.getJSONArray("DefaulstAccountList");
				if(accountArray.length() > 0) {
					accountId = accountArray.getJSONObject(0).getString("AccountId");
					accountView.setText(accountId, accountArray.getJSONObject(0).getString("AccountName"));
				}
			}
			if(BusiUtil.getProductType() == 1)
				branchView.setText(branchId, branchName);
			isFirstDefaultLoad = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stays true until a locked warehouse is picked. After that, the warehouse click no longer
	 * reuses the cached list and fetches it again.
	 */
	private boolean lockAction = true;

	/**
	 * Cached dropdown data, where an empty object means not fetched yet. showWarehouseDialog,
	 * showAccountDialog and showBranchDialog fill these caches, and onClick reuses them.
	 */
	private JSONObject warehouseListData = new JSONObject();

	private JSONObject accountListData = new JSONObject();

	private JSONObject branchListData = new JSONObject();

	/**
	 * True while the rows come from the order. It is passed to the selection screens and cleared
	 * by onNotifyProduct.
	 */
	private boolean isOrderAdd = false;

	/**
	 * 添加一个商品到进货单
	 * @param product 商品数据
	 * @param buyCount 进货数量
	 * @param buyPrice 进货单价
	 */
	private void addProductToList(JSONObject product, double buyCount, String buyPrice) {
		// A matching row (same product, current UnitId, formatted price and current taxRateStr)
		// gets the new count added, with its amounts recomputed at the default rate. Otherwise a
		// new row is built from the product's main-unit keys, or from its cur keys when IsMain is
		// 0. Example: count 2 at 12.5 with rate 13 gives BuyAmt 25, TaxAmt 3.25 and AfterTaxAmt
		// 28.25 before formatting. RefPrice keeps the product's own BuyPrice.
		if(listData == null) {
			listData = new ArrayList<Map<String,Object>>();
		}
		
		try {
			if(StringUtil.isStringEmpty(buyPrice)){
				buyPrice = "0.00";
			}
			int repeatPosition = findListItemIndex(product.getString("ProductId"),
					product.getString("UnitId"), buyPrice);

			if(repeatPosition != -1) {
				Map<String,Object> repeatMap = listData.get(repeatPosition);
				double totalCount = StringUtil.add(StringUtil.strToDouble(String.valueOf(repeatMap.get("BuyCount"))),buyCount);
				repeatMap.put("BuyCount", StringUtil.doubleToStringForCount(totalCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
				double buyMoney = StringUtil.mul(totalCount, StringUtil.strToDouble(buyPrice));
				taxRateStr = defaultPurchaseTaxRate;
				double taxMoney = StringUtil.mul(buyMoney,StringUtil.div(StringUtil.strToDouble(taxRateStr), 100d));
				taxAmtStr = StringUtil.parseMoneyEdit(taxMoney+"",MoneyDecimalDigits);
				repeatMap.put("TaxAmt", taxAmtStr);
				afterTaxAmtStr = StringUtil.parseMoneyEdit((taxMoney+buyMoney)+"",MoneyDecimalDigits);
				repeatMap.put("AfterTaxAmt", afterTaxAmtStr);
				repeatMap.put("BuyAmt", StringUtil.parseMoneyEdit(buyMoney+"",MoneyDecimalDigits));
				//多电多序列号商品合并单元格
				if (repeatMap.get("SNManage").equals("1")) {
					if(repeatMap.containsKey("SNList")) {
						JSONArray snList = product.getJSONArray("SNList");
						JSONArray snListOld = (JSONArray) repeatMap.get("SNList");
						for (int i = 0; i < snList.length(); i++) {
							snListOld.put(snList.get(i));
						}
					}
				}
					// The unit list is replaced only when the row already has a non-empty one.
					if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(repeatMap,"UnitList"))){
						repeatMap.put("UnitList",product.getJSONArray("UnitList"));
					}

			}else {
				Map<String,Object> productInfoMap = new HashMap<String,Object>();
				double buyMoney = StringUtil.mul(buyCount,StringUtil.strToDouble(buyPrice));
				int SNManage = product.getInt("SNManage");
				String ProductCode = product.getString("ProductCode");
				String ProductUnit = product.getString("UnitId");
				String ProductName = product.getString("ProductName");
				String ProductId = product.getString("ProductId");
				String LowerPrice = product.getString("LowerPrice");
				String productForm = product.getString("ProductForm");

				String BarCode = "";
				String UnitName = "";
				String UnitRatio = "";
				if("0".equals(BusiUtil.getValue(product,"IsMain"))) {
					//非主单位
					BarCode = product.getString("curBarCode");
					UnitName = product.getString("curUnitName");
					UnitRatio = product.getString("curUnitRatio");
					ProductUnit = product.getString("curUnitId");
				} else {
					//普通商品以及主单位
					BarCode = product.getString("BarCode");
					UnitName = product.getString("UnitName");
					UnitRatio = product.getString("UnitRatio");
				}
				String IsDecimal = product.getString("IsDecimal");
				String ContactId = UserLoginInfo.getInstances().getContactId();
				String SOBId = UserLoginInfo.getInstances().getSobId();
				String CurStoreCount = product.getString("CurStoreCount");
				taxRateStr = defaultPurchaseTaxRate;
				double taxMoney = StringUtil.mul(buyMoney,StringUtil.div(StringUtil.strToDouble(taxRateStr), 100d));
				taxAmtStr = StringUtil.parseMoneyEdit(taxMoney+"",MoneyDecimalDigits);
				afterTaxAmtStr = StringUtil.parseMoneyEdit((taxMoney+buyMoney)+"",MoneyDecimalDigits);

				productInfoMap.put("SNManage", SNManage+"");
				productInfoMap.put("TaxRate", taxRateStr);
				productInfoMap.put("TaxAmt", taxAmtStr);
				productInfoMap.put("AfterTaxAmt", afterTaxAmtStr);
				productInfoMap.put("ProductCode", ProductCode);
				productInfoMap.put("ProductUnit", ProductUnit);
				productInfoMap.put("BarCode", BarCode);
				productInfoMap.put("ProductName", ProductName);
				productInfoMap.put("ProductForm", productForm);
				productInfoMap.put("ProductUnitName", UnitName);
				productInfoMap.put("UnitRatio", UnitRatio);
				productInfoMap.put("ProductId", ProductId);
				productInfoMap.put("BuyAmt", StringUtil.parseMoneyEdit(buyMoney+"",MoneyDecimalDigits));
				productInfoMap.put("BuyPrice", StringUtil.parseMoneyEdit(buyPrice,MoneyDecimalDigits));
				productInfoMap.put("BuyCount", StringUtil.doubleToStringForCount(buyCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
				productInfoMap.put("ContactId", ContactId);
				productInfoMap.put("IsDecimal", IsDecimal);
				productInfoMap.put("CurStoreCount", CurStoreCount);
				productInfoMap.put("LowSalePrice", LowerPrice);
				productInfoMap.put("SOBId", SOBId);

				if (product.has("SNList"))
					productInfoMap.put("SNList", product.getJSONArray("SNList"));
				productInfoMap.put("RefPrice",BusiUtil.getValue(product, "BuyPrice"));
				if (product.has("UnitList") && StringUtil.isStringNotEmpty(product.getString("UnitList"))) {
					productInfoMap.put("UnitList", product.getJSONArray("UnitList"));
				}
				listData.add(productInfoMap);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the list when returning to this screen. A click on the account or handler sets
	 * skipRestartRefresh to false, which skips one redraw, and the skip then resets the flag.
	 */
	@Override
	protected void onRestart() {
		if(skipRestartRefresh) {
			showListView();
		}
		else
			skipRestartRefresh = true;
		super.onRestart();
	}
	
	BankAccountBusiness bankAccountBusiness = null;
	CommonBusiness commonBusiness = null;
	/**
	 * Paid-amount tracking flags; they are set by the listeners in initTitleAndViews.
	 */
	private boolean realPayEditFlag = false;
	private boolean realPayFocused = false;
	/**
	 * Undoes the EventBus registration made in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The reply, ACT_Config_TaxRate_Buy, sets isOpenPurchaseTaxRate and the default rate.
	 */
	public void getDefaultTaxRate() {
		try {
			saleStorageBusiness.queryBuyTaxRateIsOpenAndValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches between the empty and filled layouts and recomputes the totals. With rows, the
	 * warehouse row collapses to its name, the base data is folded and the branch can no longer be
	 * changed. With none, the add button returns, the branch becomes selectable again for admins
	 * and system-branch users, and the warehouse row shows only for a new bill outside product
	 * type 2. In copy mode, the stopped-product hint is shown once.
	 */
	public void showListView(){
		if (listData.size() > 0) {
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.add_product).setVisibility(View.GONE);
			findViewById(R.id.ll_supplier_top).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_product).setVisibility(View.VISIBLE);
			findViewById(R.id.warehouse_bottom_line).setVisibility(View.GONE);
			if(BusiUtil.getProductType() != 2) ((TextView)findViewById(R.id.warehouse_name)).setText(warehouseName);
			warehouseView.setVisibility(View.GONE);
			findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
			findViewById(R.id.base_info).setVisibility(View.GONE);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			//需要禁用门店选择
			branchView.setOnClickListener(null);
			branchView.setArrawVisible(false);
			calculateMoney();
		} else {
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			findViewById(R.id.selected_product).setVisibility(View.GONE);
			findViewById(R.id.add_product).setVisibility(View.VISIBLE);
			if(UserLoginInfo.getInstances().getIsAdmin()
					|| UserLoginInfo.getInstances().getIsSysBranch()){
				branchView.setOnClickListener(this);
				branchView.setArrawVisible(true);
			}
			if(StringUtil.isStringEmpty(buyId) && BusiUtil.getProductType() != 2){
				warehouseView.setVisibility(View.VISIBLE);
				findViewById(R.id.warehouse_bottom_line).setVisibility(View.VISIBLE);
			}else{
				warehouseView.setVisibility(View.GONE);
				findViewById(R.id.warehouse_bottom_line).setVisibility(View.GONE);
			}
			calculateMoney();
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		if(StringUtil.isStringNotEmpty(buyId) && hasStoppedProduct){
			hasStoppedProduct = false;
			AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_product_tip_bill), Toast.LENGTH_LONG);
		}

	}

	/**
	 * 计算单据总金额 
	 */
	public void calculateMoney() {
		// Sums every row: BuyAmt into the pre-tax total, BuyAmt plus BuyAmt times TaxRate / 100
		// into the tax-inclusive total, and BuyCount into the item count. Example: rows with
		// BuyAmt 100 at 13 and 50 at 0 give 150, 163 and a tax field of 13. The switch is the
		// user's getIsOpenBuyTaxRate; when it is off, the tax field is hidden and the
		// tax-inclusive total equals the pre-tax one.
		Double moneyAmount = 0.00;
		Double totalAmtWithTax = 0.00;
		Double buyCountAmount = 0.00;
		for(int i=0;i<listData.size();i++) {
			Map<String,Object> map = listData.get(i);
			String buyMoney = String.valueOf(map.get(PurchasedModifyDataAdapter.PARAM_BuyAmt));
			String taxRate = String.valueOf(map.get(PurchasedModifyDataAdapter.PARAM_TaxRate));
			totalAmtWithTax = StringUtil.add(totalAmtWithTax,StringUtil.add(StringUtil.strToDouble(buyMoney),StringUtil.strToDouble(buyMoney)*StringUtil.strToDouble(taxRate)/100d));
			double bs = StringUtil.strToDouble(String.valueOf(map.get(PurchasedModifyDataAdapter.PARAM_BuyCount)));
			moneyAmount = moneyAmount + StringUtil.strToDouble(buyMoney);
			buyCountAmount = DoubleUtil.add(buyCountAmount, bs);
		}
		buyAmtStr = StringUtil.parseMoneyEdit(moneyAmount+"",MoneyDecimalDigits);
	    ((TextView)findViewById(R.id.total_product_count)).setText("共"+
				StringUtil.formatCount(buyCountAmount,UserLoginInfo.getInstances().getCountDecimalDigits())+"件");
	    buyAmtView.setText(StringUtil.parseMoneyView(buyAmtStr,MoneyDecimalDigits));
	    if(UserLoginInfo.getInstances().getIsOpenBuyTaxRate()){
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.otherAmt)).setShowline(true);
			((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(totalAmtWithTax - moneyAmount +"",MoneyDecimalDigits));
			totalWithTaxStr = StringUtil.parseMoneyEdit(totalAmtWithTax+"",MoneyDecimalDigits);
		} else {
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			((FormEditText)findViewById(R.id.otherAmt)).setShowline(false);
			totalWithTaxStr = StringUtil.doubleToStr(moneyAmount,MoneyDecimalDigits);
			totalWithTaxStr = StringUtil.parseMoneyEdit(totalWithTaxStr,MoneyDecimalDigits);
		}
	    calculate();
	}
	
	/**
	 * The amount due is the tax-inclusive total plus the other fee, for example 163 + 5 = 168.
	 * Unless the user has edited it, the paid amount copies this value when auto-complete is on
	 * and is emptied otherwise.
	 */
	public void calculate() {
		String moneyAmt = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(totalWithTaxStr),StringUtil.strToDouble(otherAmtView.getText()))+"",MoneyDecimalDigits);
		shouldPayAmtView.setText(moneyAmt);
		shouldPayAmtView.setIntBold();
		if(!realPayEditFlag) {
			if(UserLoginInfo.getInstances().getIsOpenAutoCompleteBuyReceiveAmt() ){
				realPayAmtView.setText(moneyAmt);
			}else{
				realPayAmtView.setText("");
			}
		}else {
			//保留已手动输入的实付金额
			realPayAmtView.setText(realPayAmtView.getText());
		}
	}
	
	/**
	 * Back goes through the same exit confirmation as the title bar.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaves at once when there are no rows; otherwise it asks first. The confirming button either
	 * opens the purchase list, or clears the rows, flags the list screens to reload and closes.
	 */
	private void confirmExit(final boolean isFromClickFinish){
		if(listData.size() <= 0) {
			finish();
			listData.clear();
		}
		else{
			Dialog dialog = AndroidUtil.initSureDialog(0, this, "即将退出新增进货单，您的数据未保存，是否确认退出？", "继续结算", "确认退出", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			}, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
					snJSONArrayPerMerchandise = null;
					if(isFromClickFinish) {
						openBuyList();
					}
					else {
						listData.clear();
						BaseListActivity.isRunReloadOnce = true;
						finish();
					}
				}
			},false);
			dialog.show();
		}
	}
	
	boolean isOrderLoaded = false;
	private boolean skipRestartRefresh = true;

	private boolean hasStoppedProduct = false,isFirstDefaultLoad = true;

	private String warehouseId = "";
	/**
	 * Product type 2 needs no choice: the user's default warehouse is taken under the name 默认仓库.
	 * Other types must already have picked one; otherwise a hint is shown and false is returned.
	 */
	private boolean checkWarehouseSelected() {
		if (StringUtil.isStringNotEmpty(warehouseId)) {
			return true;
		}

		if(StringUtil.isStringEmpty(warehouseId)) {
			if(2 == BusiUtil.getProductType() ){
				warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
				warehouseName = "默认仓库";
				return true;
			}else{
				Toast.makeText(baseAct, "请先选择入库仓库", Toast.LENGTH_LONG)
						.show();
			}
		}

		return false;
	}

	/**
	 * Routes the screen's clicks. Adding or scanning needs a warehouse first, and adding resets
	 * the rate to the default before the selection screen opens. Warehouse, account and branch use
	 * a cached list when there is one and fetch it otherwise. show_base_data unfolds the base data
	 * and stops the warehouse row from reacting to taps.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.add_product) {
			if(!checkWarehouseSelected()) {
				return;
			}
			snJSONArrayPerMerchandise = null;
			taxRateStr = defaultPurchaseTaxRate;
			launchProductSelect(ProductSelectActivity.class);
			return;
		}

		if (view.getId() == R.id.ll_code_btn) {
			if(!checkWarehouseSelected()) {
				return;
			}
			snJSONArrayPerMerchandise = null;
			Intent i = new Intent(WiseActions.Scan_Action);
			i.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			i.putExtra("class", "PurchasedAddActivity");
			i.putExtra("IsBusiContinuousScan",true);
			i.putExtra("WarehouseId",warehouseId);
			i.putExtra("WarehouseName",warehouseName);
			i.putExtra("BranchName",branchName);
			i.putExtra("ContactName",supplierSpinner.getText());
			i.putExtra("BranchId",UserLoginInfo.getInstances().getBranchId());
			i.putExtra("BillType",4);
			startActivityForResult(i, 10);
		} else if (view.getId() == R.id.selected_product) {
			launchProductSelect(ProductSelectedListActivity.class);
		} else if (view.getId() == R.id.more_btn) {
			Button btnMore = (Button) findViewById(R.id.more_btn);
			((LinearLayout) findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			btnMore.setVisibility(View.GONE);
		} else if (view.getId() == R.id.warehouse) {
			// The cached warehouse list is reused only outside product type 1 and while no locked
			// warehouse has been picked; otherwise the branch's warehouses are fetched as a single
			// page.
			if (warehouseListData.length() != 0 && BusiUtil.getProductType() != 1 && lockAction) {
				try {
					if (warehouseListData.getJSONArray("Data").length() == 0) {
						AndroidUtil.showToast("您无可选的仓库");
						return;
					}
					selectDialog = new CommonSelectDialog(this, 4, 2, branchId, warehouseListData, new CommonSelectDialog.ICallBack() {
						@Override
						public void setBranch(String s, String s1) {
							PurchasedAddActivity.this.setBranch(s, s1);
						}

						@Override
						public void setAccount(String id, String name, String isStop) {
							PurchasedAddActivity.this.setAccount(id, name, isStop);
						}

						@Override
						public void setWarehouse(String id, String name, String isLocked) {
							PurchasedAddActivity.this.setWarehouse(id, name, isLocked);
						}
					});
					selectDialog.setSelectId(warehouseId);
					selectDialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				WarehouseRepository.queryWareHouseDropDownList(
						data -> showWarehouseDialog(data), branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0", "1");
			}

		} else if (view.getId() == R.id.account) {
			if (accountListData.length() == 0) {
				AccountRepository.queryAccountDropDownList(
						data -> showAccountDialog(data), UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE, false, false, false);
			} else {
				selectDialog = new CommonSelectDialog(this, 4, 1, UserLoginInfo.getInstances().getBranchId(), accountListData, new CommonSelectDialog.ICallBack() {
					@Override
					public void setBranch(String s, String s1) {
						PurchasedAddActivity.this.setBranch(s, s1);
					}

					@Override
					public void setAccount(String id, String name, String isStop) {
						PurchasedAddActivity.this.setAccount(id, name, isStop);
					}

					@Override
					public void setWarehouse(String id, String name, String isLocked) {
						PurchasedAddActivity.this.setWarehouse(id, name, isLocked);
					}
				});
				selectDialog.setSelectId(accountId);
				selectDialog.show();
			}
			// Skips the list redraw in the next onRestart.
			skipRestartRefresh = false;
		} else if (view.getId() == R.id.branch) {
			if (branchListData.length() == 0) {
				BranchRepository.queryBranchList(
						data -> showBranchDialog(data));
			} else {
				selectDialog = new CommonSelectDialog(this, 4, 3, branchId, branchListData, new CommonSelectDialog.ICallBack() {
					@Override
					public void setBranch(String s, String s1) {
						PurchasedAddActivity.this.setBranch(s, s1);
					}

					@Override
					public void setAccount(String id, String name, String isStop) {
						PurchasedAddActivity.this.setAccount(id, name, isStop);
					}

					@Override
					public void setWarehouse(String id, String name, String isLocked) {
						PurchasedAddActivity.this.setWarehouse(id, name, isLocked);
					}
				});
				selectDialog.setSelectId(branchId);
				selectDialog.show();
			}

		} else if (view.getId() == R.id.buyUser) {
			Intent intent = new Intent();
			// Preselects the current handler, or the user when there is none; the result returns
			// as request 3.
			intent.putExtra("SelectedId",
					StringUtil.isStringEmpty(buyUserId) ? UserLoginInfo.getInstances().getUserId() : buyUserId);
			intent.putExtra("ActionType", "3");
			intent.putExtra("SelectType", "1");
			intent.putExtra("ClassType", WiseActions.BuyAdd_Action);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			intent.putExtra("VerifyWarehousePerm", buyUserView.getVerifyWarehousePerm());
			intent.putExtra("WarehouseId", warehouseId);
			startActivityForResult(intent, 3);
			skipRestartRefresh = false;
		} else if (view.getId() == R.id.show_base_data) {
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			warehouseView.setDisable(false);
			warehouseView.setOnClickListener(null);
			billNoView.setState(false,false);
			billNoView.setVisibility(View.VISIBLE);
			findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		} else if (view.getId() == R.id.remark_btn) {
			final EditSendDialog dialog = new EditSendDialog(this, true);
			dialog.getBtn_cancel_remark().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView) findViewById(R.id.buyRemark)).setText("");
					dialog.dismiss();
				}
			});
			dialog.getBtn_save_remark().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StringUtil.isStringEmpty(dialog.getSaleRemark().getText())) {
						AndroidUtil.showToast("请输入备注信息");
						return;
					}

					findViewById(R.id.ll_buyRemark).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.buyRemark)).setText(dialog.getSaleRemark().getText());
					findViewById(R.id.remark_btn).setVisibility(View.GONE);
					dialog.dismiss();
				}
			});
			dialog.show();
		} else if (view.getId() == R.id.ll_buyRemark) {
			final EditSendDialog dialog = new EditSendDialog(this, true);
			dialog.getSaleRemark().setText(((TextView) findViewById(R.id.buyRemark)).getText().toString());
			dialog.getBtn_cancel_remark().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView) findViewById(R.id.buyRemark)).setText("");
					findViewById(R.id.ll_buyRemark).setVisibility(View.GONE);
					findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			});
			dialog.getBtn_save_remark().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StringUtil.isStringEmpty(dialog.getSaleRemark().getText())) {
						AndroidUtil.showToast("请输入备注信息");
						return;
					}

					((TextView) findViewById(R.id.buyRemark)).setText(dialog.getSaleRemark().getText());
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Stores the fetched list for reuse and opens the warehouse selector, or shows a hint when the
	 * list is empty.
	 */
	private void showWarehouseDialog(JSONObject data) throws JSONException {
		warehouseListData = data;
		if (warehouseListData.getJSONArray("Data").length() == 0) {
			AndroidUtil.showToast("您无可选的仓库");
			return;
		}
		selectDialog = new CommonSelectDialog(this, 4, 2, branchId, data, new CommonSelectDialog.ICallBack() {
			@Override
			public void setBranch(String s, String s1) {
				PurchasedAddActivity.this.setBranch(s, s1);
			}

			@Override
			public void setAccount(String id, String name, String isStop) {
				PurchasedAddActivity.this.setAccount(id, name, isStop);
			}

			@Override
			public void setWarehouse(String id, String name, String isLocked) {
				PurchasedAddActivity.this.setWarehouse(id, name, isLocked);
			}
		});
		selectDialog.setSelectId(warehouseId);
		selectDialog.show();
	}

	/**
	 * Stores the fetched accounts for reuse and opens the account selector on the current account.
	 */
	private void showAccountDialog(JSONObject data) {
		accountListData = data;
		selectDialog = new CommonSelectDialog(PurchasedAddActivity.this, 4, 1, UserLoginInfo.getInstances().getBranchId(), accountListData, new CommonSelectDialog.ICallBack() {
			@Override
			public void setBranch(String s, String s1) {
				PurchasedAddActivity.this.setBranch(s, s1);
			}

			@Override
			public void setAccount(String id, String name, String isStop) {
				PurchasedAddActivity.this.setAccount(id, name, isStop);
			}

			@Override
			public void setWarehouse(String id, String name, String isLocked) {
				PurchasedAddActivity.this.setWarehouse(id, name, isLocked);
			}
		});
		selectDialog.setSelectId(accountId);
		selectDialog.show();
	}

	/**
	 * Stores the fetched branches for reuse and opens the branch selector on the current branch.
	 */
	private void showBranchDialog(JSONObject data) {
		branchListData = data;
		selectDialog = new CommonSelectDialog(PurchasedAddActivity.this, 4, 3, branchId, branchListData, new CommonSelectDialog.ICallBack() {
			@Override
			public void setBranch(String s, String s1) {
				PurchasedAddActivity.this.setBranch(s, s1);
			}

			@Override
			public void setAccount(String id, String name, String isStop) {
				PurchasedAddActivity.this.setAccount(id, name, isStop);
			}

			@Override
			public void setWarehouse(String id, String name, String isLocked) {
				PurchasedAddActivity.this.setWarehouse(id, name, isLocked);
			}
		});
		selectDialog.setSelectId(branchId);
		selectDialog.show();
	}

	/**
	 * The isStop flag is not used here.
	 */
	public void setAccount(String id, String name, String isStop) {
		accountId = id;
		accountView.setText(accountId, name);
	}

	/**
	 * Called by the selector. A locked warehouse (isLocked 1) is not taken: the user may start an
	 * unlock, lockAction turns false, and the dialog keeps the previous choice; the unlock reply
	 * in handle then clicks the row again. An unlocked warehouse becomes the current one, and in
	 * order mode a change of warehouse rechecks the handler's access.
	 */
	public void setWarehouse(final String id, final String name, String isLocked) {
		if (isLocked.equals("1")) {
			//仓库处于锁定状态
			confirm("该仓库正在盘点，解锁后才能进行出入库类业务操作！", "快捷解锁", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						new SaleAndStorageBusiness(PurchasedAddActivity.this).updateWarehouseLockState(id,name,false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, null);
			lockAction = false;
			selectDialog.setSelectId(warehouseId);
		} else {
			String oldWarehouseId = warehouseView.getSelectValue();//记录未修改时的值
			warehouseId = id;
			warehouseView.setText(warehouseId, name);
			warehouseName = name;
			selectDialog.dismiss();
			supplierSpinner.setBranchId(branchId);
			buyUserId = buyUserView.getSelectValue();
			if(isFromOrder && !oldWarehouseId.equals(warehouseId) && StringUtil.isStringNotEmpty(buyUserId)){
				SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
				try {
					saleOrderBusiness.isUserHasWarehousePerm(buyUserId, warehouseId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only a real change of branch reloads that branch's warehouses, points the supplier spinner
	 * at it and requests the branch defaults again, which may replace the warehouse and supplier.
	 * The account stays, because the defaults fill it only once.
	 */
	public void setBranch(final String id, final String name) {
		String branchIdBak = branchView.getSelectValue();
		branchId = id;
		branchView.setText(branchId,name);
		branchName = name;
		supplierInput.setFocusable(true);
		supplierInput.setFocusableInTouchMode(true);
		supplierInput.setClickable(true);
		if(!branchIdBak.equals(branchId)) {
			try {
				saleStorageBusiness.queryWareHouseDropDownList("1", branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			supplierSpinner.setBranchId(branchId);
			supplierSpinner.setIsSelectContact(true);
			//更新默认的供应商
			try {
				saleStorageBusiness.querySystemAllDefault(branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * JSON form of the rows given to the selection screens. It is rebuilt from the rows after
	 * loading, or taken from the event when one brings new rows.
	 */
	private String selectedProductJson;
	/**
	 * Id of the order being converted, empty otherwise. A non-empty value makes onNotifyProduct
	 * fill the order header, and the id is sent with the save and to the finished screen.
	 */
	private String orderId = "";

	private void launchProductSelect(Class clz) {
		ProductSelectLaunchUtil.launchActivityForBuy(PurchasedAddActivity.this, clz, selectedProductJson, warehouseId, warehouseName, supplierSpinner.getText(), branchId, branchName, UserLoginInfo.getInstances().getBuyTaxRate(),UserLoginInfo.getInstances().getIsOpenBuyTaxRate(),orderId,isOrderAdd);
	}

	/**
	 * Set from the IsFromOrder extra; orderDetail stays an empty object unless it is true.
	 */
	private boolean isFromOrder = false;
	private JSONObject orderDetail = new JSONObject();

	/**
	 * The accelerometer listener is registered here and removed in onStop.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (sensorManager != null)
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Opens help for copying when buyId is set, and help for adding otherwise.
	 */
	public void shakeAction() {
		Intent startIntent = new Intent();
		startIntent.setClass(baseContext, HelpPageActivity.class);
		if(StringUtil.isStringNotEmpty(buyId)){
			startIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Buy_Copy);
		}else {
			startIntent.putExtra("ModuleId", HelpCenterModuleIdConstant.Buy_Add);
		}
		startActivity(startIntent);
	}

	/**
	 * Handles the selection result on the main thread. The rows are replaced by a new list built
	 * from the JSON; in order mode, an empty result closes the screen and any other result fills
	 * the header. A warehouse in the event overrides the current one, the list is redrawn, and the
	 * handler's access to the warehouse is checked.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNotifyProduct(ShowSelectedProductEvent event) {
		isOrderAdd = false;
		LogUtil.e("selectedProductJson",event.getSelectedProductJson());
		selectedProductJson = event.getSelectedProductJson();
		try {
			listData = BuyTanslateUtil.translateToList(selectedProductJson,
					UserLoginInfo.getInstances().getIsOpenIO(), orderDetail);
			if (StringUtil.isStringNotEmpty(orderId)) {
				if (listData.size() == 0) {
					finish();
					return;
				}
				fillOrderForm();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (StringUtil.isStringNotEmpty(event.getWarehouseId())){
			warehouseId = event.getWarehouseId();
			warehouseName = event.getWarehouseName();
		}
		showListView();
		if (StringUtil.isStringNotEmpty(warehouseId)) {
			SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
			try {
				saleOrderBusiness.isUserHasWarehousePerm(buyUserId, warehouseId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A scanned product opens the single-product dialog. The dialog is driven by a
	 * ScanProductPresenter built from the current rows, warehouse, supplier, branch and tax
	 * settings.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showProductDialog(ScanEvent scanEvent) {
		final ProductBean productBean = ProductBean.objectFromData(scanEvent.getProductInfo());
		Dialog dialog = new SelectSingleProductSimpleDialog(this);
		ScanProductPresenter presenter = new ScanProductPresenter(
				(SelectSingleProductBaseContract.View) dialog,
				ProductSelectLaunchUtil.putIntentDataToProductSelectBean(
						ProductSelectLaunchUtil.getBuyIntent(selectedProductJson,warehouseId,warehouseName,supplierSpinner.getText(),
								branchId,branchName,"",UserLoginInfo.getInstances().getIsOpenBuyTaxRate(),
								UserLoginInfo.getInstances().getBuyTaxRate())),
				productBean,
				1,
				scanEvent.getSnList(),
				scanEvent.isBarcode()
		);

		presenter.start();
		dialog.show();
	}

}
