/*
 * Builds a new purchase-return bill on one Android screen, from a linked purchase bill, a copied
 * return, scanned products or picked products. onCreate asks for the purchase tax setting and the
 * real-time stock setting. The stock reply triggers the period-state query, and getSOBState either
 * builds the form through initViews or closes the screen. Return lines live in the static listData
 * list of maps, which other classes also read; showListView and showProductList render it and
 * calculateMoney totals it. Saving runs saveService validation, asks for the period state again
 * with finishClicked set, and getSOBState then submits saveBuyReturn. Serial numbers picked for
 * lines are also kept per product in the inherited allSnMap cache.
 */
package com.obbedor.wise.seller.buymodule.buyreturn;

import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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
import com.obbedor.wise.seller.activity.goods.select.list.frombill.SelectBillProductActivity;
import com.obbedor.wise.seller.activity.goods.select.selected.ProductSelectedListActivity;
import com.obbedor.wise.seller.activity.goods.select.simple.SelectSingleProductSimpleDialog;
import com.obbedor.wise.seller.activity.goods.select.simple.base.SelectSingleProductBaseContract;
import com.obbedor.wise.seller.activity.goods.select.simple.scan.ScanProductPresenter;
import com.obbedor.wise.seller.activity.goods.select.util.BuyReturnTranslateUtil;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.ReturnedPurchasedDetailDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillAddUploadImageUtil;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.buymodule.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.repository.AccountRepository;
import com.obbedor.wise.seller.repository.BranchRepository;
import com.obbedor.wise.seller.repository.WarehouseRepository;
import com.obbedor.wise.seller.salemodule.sale.SaleAddActivity;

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

public class PurchasedReturnAddActivity extends BaseActivity implements View.OnClickListener {

	private String stockCountStr;
	/**
	 * Serial-number array returned by the picker for request code 22. showProductList gives it to
	 * the row at snButtonPosition. Opening or deleting a row clears it.
	 */
	private JSONArray selectedSnArray;
	/**
	 * Row index whose serial-number button was tapped last. startSnSelect reads it from the button
	 * tag so the picker result can be applied to that row.
	 */
	private int snButtonPosition;
	/**
	 * Created the first time a scan result arrives with request code 10 and reused afterwards. Its
	 * buttons are bound again for each result, so the handlers always use the current
	 * scanProductJson.
	 */
	private BusiContinueScanProductDialog continueScanDialog;
	private CommonSelectDialog commonSelectDialog;
	private DropDownView branchDropDown;
	/**
	 * JSON form of the return lines, built by BuyReturnTranslateUtil. It is handed to the product
	 * pickers so they open with the current lines, and ShowSelectedProductEvent replaces it.
	 */
	private String selectedProductJson;
	/**
	 * Last linked purchase-bill detail received through ShowSelectedProductEvent. It is kept
	 * across events, so a later event without a bill still rebuilds the lines from it.
	 */
	private JSONObject billDetailJson;

	/**
	 * saveService and getSOBState overwrite this from the supplier field's text right before
	 * validation and submission.
	 */
	public String supplierId = "";
	public boolean isSubmitProduct = false;
	private String returnImageUrl;
	private String returnImageName;
	/**
	 * Sends the asynchronous queries. Every reply comes back through handle(), which dispatches on
	 * the action name.
	 */
	SaleAndStorageBusiness saleStorageBusiness = null;
	JSONObject billJson = null;
	/**
	 * Set by the finish button. From then on getSOBState treats each period-state reply as a save
	 * request rather than as the first load, because nothing shown resets it.
	 */
	boolean finishClicked = false;
	/**
	 * Row views in the same order as listData, rebuilt by showProductList. A row's delete action
	 * removes its entry by the index captured when the row was drawn.
	 */
	List<View> productItemViews = null;
	String warehouseName = "";
	CommonBusiness commonBusiness = null;
	JSONObject scanResultData = null;
	private FormCanEditSaleSpinner supplierSpinner = null;
	AutoCompleteTextView supplierInput = null;
	/**
	 * Id of the saved return, taken from the save reply. It feeds the finished screen, print
	 * preview and the help-module choice in shakeAction.
	 */
	String savedReturnId = "";
	/**
	 * Gets messages from the sensor listener that onCreate builds. A message with what == 10 opens
	 * the help page unless the inherited IsOpenHelpPage flag is set.
	 */
	Handler shakeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if(msg.what == 10)
			{
				if(!IsOpenHelpPage)
				{
					shakeAction();
				}
			}
		}
	};

	private JSONArray snArrayCache = new JSONArray();
	private String logTag = "PurchasedReturnAddActivity";
	/**
	 * Menu id whose add/edit permission decides in onCreate whether the supplier field can be
	 * edited.
	 */
	private String permMenuId = "120102";
	private TitleBarView titleBarView = null;
	private FormEditText otherAmtInput = null;
	/**
	 * Tax-inclusive product total written by calculateMoney. When purchase tax is on, the
	 * other-fee watcher adds the fee to this value instead of to the displayed pre-tax total.
	 */
	private String totalWithTaxAmt = "";
	private String lastAfterTaxAmt = "";
	private String lastTaxAmt = "";
	/**
	 * Serial-number mode of the product handled last. Scanning, adding and row rendering all write
	 * it, so its value reflects whichever of them ran most recently.
	 */
	private int snManageType = 0;
	/**
	 * Formatted pre-tax product total from calculateMoney. getSOBState sends it, with currency
	 * symbols filtered out, as the product amount of the saved bill.
	 */
	private String productTotalAmt = "";

	private String noteText = "";


	/**
	 * Id of the linked purchase bill. It is static, so it outlives one activity instance. goBack,
	 * backReload and the exit dialog clear it, and onRestart compares it with oldBuyId to spot a
	 * newly chosen bill.
	 */
	public static String buyId;
	public static String oldBuyId = "";
	/**
	 * True while lines come from a linked purchase bill. The relate and bill-scan buttons set it;
	 * manual add, product scanning and copy mode clear it. While it is true, row edits carry
	 * BuyDetailId and a scanned bill number opens the bill's product picker.
	 */
	public static boolean relateBuy = true;
	/**
	 * Static list of return lines, one map per line. Keys include ProductId, ProductUnit,
	 * ReturnPrice, ReturnCount, ReturnAmt, TaxRate, TaxAmt, AfterTaxAmt, SNManage and SNList.
	 * Values may be strings, doubles or JSONArrays depending on which method added the line.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<>();

	private boolean awaitingSnResult = false;
	private String pendingBillNo = "";
	private boolean restartPending = false;
	/**
	 * "1" is the relate layout, "0" the manual layout, and loadBuyReturnDetail sets "2" for a
	 * copied return. type_img toggles only between "0" and "1". showListView restores the relate
	 * layout only in "1", and onNotifyProduct rebuilds from the bill only in "1".
	 */
	private String displayMode = "1";
	private ImageView typeImageView = null;


	private DropDownView warehouseDropDown = null;

	private String accountId = "";
	private DropDownView accountDropDown = null;
	/**
	 * Tax rate applied to new lines and used by findListIndex to match lines. It is refreshed from
	 * the inherited defaultPurchaseTaxRate whenever a line is added or merged.
	 */
	public static String taxRateStr = "";

	//经手人
	private String buyUserId = "";
	private DropDownView buyUserDropDown = null;
	private FormEditText billNoInput = null;
	private FormEditText buyNoInput = null;
	private String branchName = "";
	private String branchId = "";
	private String scannedBarcode = "";
	private String buyDate = "";
	/**
	 * onRestart reloads only while this is true. If it is false, onRestart sets it true so the
	 * next return does reload. The account and handler pickers set it false so that coming back
	 * from them does not reload.
	 */
	private boolean needReloadOnRestart = false;
	/**
	 * Blocks a second saveBuyReturn while one is pending. A failed save reply or print-setting
	 * reply resets it; a successful save leaves the screen, so it is not reset there.
	 */
	private boolean isSubmitting = false;

	/**
	 * Per-row return limits keyed by row index, refilled on each showProductList. The plus and
	 * minus buttons and the count watcher read them with the row's captured position.
	 */
	private Map<Integer, Double> noReturnCounts = new HashMap<>();
	private Map<Integer, Double> alreadyIOCounts = new HashMap<>();

	private double pendingAmount = 0.00;

	private String warehouseId = "";
	/**
	 * Makes the default account apply only on the first defaults reply. A later reply caused by a
	 * branch change then keeps the account the user chose.
	 */
	private boolean isFirstDefaultLoad = true;
	private JSONObject scanProductJson = null;
	private boolean canPlusCount = true;
	private boolean canMinusCount = true;
	/**
	 * Cached dropdown replies. They stay empty until the first query, and the warehouse, account
	 * and branch taps reuse them afterwards.
	 */
	private JSONObject warehouseListJson = new JSONObject();
	private JSONObject accountListJson = new JSONObject();
	private JSONObject branchListJson = new JSONObject();
	/**
	 * Set false when a locked warehouse is picked. That forces the next warehouse tap to query
	 * again, and the lock-state reply writes IsLocked as "0" while it is false.
	 */
	private boolean warehouseUnlockable = true;

	/**
	 * Merges a line map into listData, or appends it when findListIndex finds no line with the
	 * same product, unit, price and tax rate. The map must hold ReturnPrice, ReturnCount,
	 * ProductId and ProductUnit, and a matched line must hold SNManage. Example: a matched line
	 * with ReturnCount 2, plus 3 more at price 10 and a 13 percent default rate, gives count 5,
	 * ReturnAmt 50, TaxAmt 6.5 and AfterTaxAmt 56.5.
	 */
	public static void addProductInforToListData(Map<String,Object> infoMap)
	{
		if(listData == null)
			listData = new ArrayList<Map<String,Object>>();

		String price = infoMap.get("ReturnPrice").toString();
		double returnCount = StringUtil.strToDouble((String) infoMap.get("ReturnCount"));
		boolean isContain = false;
		String productId = (String) infoMap.get("ProductId");

		// Matching uses taxRateStr as it stands before the merge branch below overwrites it with
		// the default rate.
		int index = findListIndex(productId,(String) infoMap.get("ProductUnit"),price);

		if(index != -1)
		{
			isContain = true;
		}

		if(isContain)
		{
			Map<String,Object> map = listData.get(index);

			double existCount = StringUtil.strToDouble(map.get("ReturnCount").toString());
			double resultCount = StringUtil.add(existCount, returnCount);

			map.put("ReturnCount",StringUtil.doubleToStringForCount(resultCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
			double returnAmt = StringUtil.mul(resultCount,StringUtil.strToDouble(price));
			taxRateStr = defaultPurchaseTaxRate;
			double taxAmt = StringUtil.mul(returnAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
			String lastTaxAmt = StringUtil.parseMoneyEdit(taxAmt + "", MoneyDecimalDigits);
			map.put("TaxAmt", lastTaxAmt);

			String lastAfterTaxAmt = StringUtil.parseMoneyEdit((taxAmt + returnAmt) + "", MoneyDecimalDigits);
			map.put("AfterTaxAmt", lastAfterTaxAmt);
			map.put("ReturnAmt",StringUtil.parseMoneyEdit(returnAmt + "", MoneyDecimalDigits));
			// Serials merge only for lines whose SNManage is "1" and only when both maps carry
			// SNList. New serials are appended to the existing JSONArray object and then added to
			// the per-product cache.
			if (map.get("SNManage").toString().equals("1")) {
				if (map.containsKey("SNList")&&infoMap.containsKey("SNList")) {
					JSONArray snArray = (JSONArray)infoMap.get("SNList");
					JSONArray oldSnArray = (JSONArray)(map.get("SNList"));
					for (int i = 0;i < snArray.length() ; i++){
						try {
							oldSnArray.put(snArray.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					addSnToCache(productId,snArray);
				}
			}
		}else
		{
			listData.add(infoMap);
			if (infoMap.containsKey("SNList")) {
				addSnToCache(productId, (JSONArray) infoMap.get("SNList"));
			}
		}
	}

	/**
	 * Appends each serial object to the per-product list in allSnMap, creating the map and the
	 * list as needed. Duplicates are not checked. An empty array returns after the map exists, and
	 * entries that are not JSON objects are skipped after their stack trace is printed.
	 */
	private static void addSnToCache(String productId,JSONArray snList)
	{
		if (allSnMap == null) {
			allSnMap = new HashMap<>();
		}
		if (snList.length() == 0) {
			return;
		}
		if (allSnMap.containsKey(productId)) {
			List<JSONObject> list = allSnMap.get(productId);
			for(int i = 0; i < snList.length(); i++)
			{
				try {
					list.add(snList.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			allSnMap.put(productId, list);
		}else{
			List<JSONObject> list = new ArrayList<>();
			for (int i = 0; i < snList.length(); i++) {
				try {
					list.add(snList.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			allSnMap.put(productId, list);
		}
	}

	/**
	 * Linear scan that returns the first row index whose ProductId and ProductUnit equal the
	 * arguments and whose ReturnPrice and TaxRate, both formatted to MoneyDecimalDigits, equal the
	 * formatted price and taxRateStr. It returns -1 when nothing matches. Formatting both sides
	 * first lets differently written strings of the same amount match. unit must not be null.
	 */
	private static int findListIndex(String productId,String unit, String price)
	{
		for(int i = 0; i< listData.size(); i++)
		{
			Map<String,Object> map = listData.get(i);

			if(productId.equals(map.get("ProductId")))
			{
				if(unit.equals(map.get("ProductUnit")))
				{
					if(StringUtil.parseMoneyEdit(price,MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "ReturnPrice").toString(),MoneyDecimalDigits))
							&& StringUtil.parseMoneyEdit(taxRateStr,MoneyDecimalDigits).equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(map, "TaxRate").toString(),MoneyDecimalDigits)))
					{
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Registers for EventBus events, which onDestroy must undo, and creates the shake listener on
	 * shakeHandler. It then queries the tax setting and the real-time stock setting. Most views
	 * used by other methods are only found in initViews, which runs after the period-state reply,
	 * so fields such as branchDropDown are null until then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);

		//重力感应变量初始化
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.purchased_return_save);
		// Product type 2 hides the warehouse picker and skips the account-deadline dialog. Other
		// types show the dialog when the login reports the deadline.
		if (BusiUtil.getProductType() != 2) {
			if (UserLoginInfo.getInstances().getIsDeadLine())
			{
				showTimeoutDialog();
			}
		}else{
			findViewById(R.id.warehouse_spinner).setVisibility(View.GONE);
		}

		supplierSpinner = findViewById(R.id.supplierId);
		if(BusiUtil.getProductType() == 1)
		{
			supplierSpinner.showLine(true);
		}

		supplierSpinner.setBtnEnabled(true);
		supplierSpinner.setIsSelectContact(true);

		supplierInput = supplierSpinner.getValueView();

		// Without add/edit permission on permMenuId, the supplier field becomes read-only.
		if (!BusiUtil.getPermByMenuId(permMenuId, BusiUtil.PERM_ADD_EDIT)) {
			supplierSpinner.setCanEdit(false);
		}

		saleStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);

		// Long press on the remark box offers to drop the remark. Confirming clears the text and
		// swaps the box back for the add-remark button. Returning false leaves the long press
		// unconsumed, so the click handler on the same view can still run.
		findViewById(R.id.ll_returnRemark).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				confirm("确定要关闭备注吗？", "确定", "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((TextView)findViewById(R.id.returnRemark)).setText("");
						findViewById(R.id.ll_returnRemark).setVisibility(View.GONE);
						findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				return false;
			}
		});

		// Once a supplier list is loaded, each text change looks up the id for the typed name and
		// stores both as the spinner's relate id and name. Before the list arrives, typing changes
		// nothing here.
		supplierSpinner.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(supplierSpinner.getDataArray() != null && supplierSpinner.getDataArray().length() > 0 )
				{
					String supplierName = s.toString();

					String supplierId = supplierSpinner.getSupplierIdBySupplierName(supplierName);

					supplierSpinner.setRelateId(supplierId);
					supplierSpinner.setRelateName(supplierName);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// These two replies drive the start-up order. The stock-setting reply calls querySOBState,
		// and its reply builds the form.
		getDefaultTaxRate();
		loadRealTimeIo();
		refreshImageSection();

		UserLoginInfo.getInstances().queryUserWarehousePerm();
	}


	/**
	 * Shows the paper-bill photo area. Product type 2 hides the upload entry and binds nothing.
	 * Otherwise it binds click handlers and the close callback, then shows the thumbnail loaded
	 * with Picasso when returnImageUrl is set, or the placeholder with the upload caption. It is
	 * called again after a copy load and after each upload, and each call binds the handlers
	 * again.
	 */
	private void refreshImageSection() {
		if (BusiUtil.getProductType() == 2) {
			findViewById(R.id.tv_upload_image).setVisibility(View.GONE);
			return;
		}
		TextView uploadButton = (TextView) findViewById(R.id.tv_upload_image);
		uploadButton.setOnClickListener(this::onUploadImageClick);
		TextView photoLabel = (TextView) findViewById(R.id.tv_pic);
		ImageView photoImage = (ImageView) findViewById(R.id.aa_photo);
		View photoSection = findViewById(R.id.ll_image_remark);
		photoSection.setOnClickListener(this::onImageRemarkClick);
		photoSection.setOnLongClickListener(this::onImageRemarkLongClick);
		uploadImageUtil.setOnCloseImageCallBack(() -> clearUploadedImage(photoImage, photoSection, photoLabel, uploadButton));
		if (StringUtil.isStringNotEmpty(returnImageUrl)) {
			uploadButton.setVisibility(View.GONE);
			photoSection.setVisibility(View.VISIBLE);
			AsyncImageLoader.loadImageByPicasso(photoImage, returnImageUrl, Integer.valueOf(R.drawable.no_photo), this);
			photoLabel.setText("查看详情");
		} else {
			photoImage.setImageResource(R.drawable.no_photo);
			photoLabel.setText("上传纸质单据");
		}
	}

	private void onUploadImageClick(View v) {
		uploadImageUtil.showContextPad(0);
	}

	/**
	 * In offline mode it only shows a toast. With an image it opens the preview with download
	 * allowed; without one it opens the upload pad with argument 0.
	 */
	private void onImageRemarkClick(View v) {
		if (!BusiUtil.isOnlinePattern()) {
			AndroidUtil.showToast(this.getString(R.string.notOnline_pattern));
			return;
		}
		if (StringUtil.isStringNotEmpty(returnImageUrl)) {
			Intent goImageDetail = new Intent(this, PreviewImageActivity.class);
			goImageDetail.putExtra("ImageUrl", returnImageUrl);
			goImageDetail.putExtra("CanDownload", true);
			this.startActivity(goImageDetail);
		} else {
			uploadImageUtil.showContextPad(0);
		}
	}

	/**
	 * Opens the pad with argument 1 only when an image exists. It always consumes the long press,
	 * so the click handler does not also fire.
	 */
	private boolean onImageRemarkLongClick(View v) {
		if (StringUtil.isStringNotEmpty(returnImageUrl)) {
			uploadImageUtil.showContextPad(1);
		}
		return true;
	}

	/**
	 * Empties the image url and name, so a later save sends empty image fields, and returns the
	 * section to its upload state.
	 */
	private void clearUploadedImage(ImageView photoImage, View photoSection, TextView photoLabel, TextView uploadButton) {
		returnImageUrl = "";
		returnImageName = "";
		photoImage.setImageResource(R.drawable.order_add_photo_btn);
		photoSection.setVisibility(View.GONE);
		photoLabel.setText("上传纸质单据");
		uploadButton.setVisibility(View.VISIBLE);
		AndroidUtil.showToast("删除成功");
	}

	/**
	 * 查询默认进货税率
	 */
	public void getDefaultTaxRate()
	{
		try 
		{
			saleStorageBusiness.queryBuyTaxRateIsOpenAndValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply, ACT_RealTime_IO, stores IsOpenIO and then starts the period-state query that
	 * leads to initViews.
	 */
	private void loadRealTimeIo() {
		try {
			saleStorageBusiness.queryRealTimeIO();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created at field initialisation with this activity. onActivityResult forwards every result
	 * to it, and it reports an uploaded image through onImageUploaded.
	 */
	private BillAddUploadImageUtil uploadImageUtil = new BillAddUploadImageUtil(this, 99, "2");

	/**
	 * Builds the form after the period check allows it. It first clears the static listData so
	 * lines left by an earlier instance do not show, then binds listeners and asks for the
	 * serial-number setting, tax setting, suppliers, a new bill number and system defaults. When
	 * the intent has ReturnId, it switches to copy mode and loads BuyReturnDetail.
	 */
	private void initViews()
	{
		this.listData.clear();
		otherAmtInput = findViewById(R.id.otherAmt);
		titleBarView = findViewById(R.id.titleBar);
		titleBarView.setTitle("新增进货退货");
		titleBarView.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				confirmExit();
			}
		});

		findViewById(R.id.finish_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finishClicked = true;
				saveService();
			}
		});

		// Recomputes the should-return and actually-received amounts whenever the other fee
		// changes. With purchase tax on it adds the fee to totalWithTaxAmt, otherwise to the
		// displayed pre-tax total with currency symbols filtered out. Example: 113.00 with a fee
		// of 5 writes 118.00 into both fields. A hand-edited received amount is overwritten here.
		otherAmtInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String payedAmtStr = StringUtil.filterYJF(((TextView)findViewById(R.id.saleAmt)).getText().toString());

				double payedAmt = 0;

				if (BaseActivity.isOpenPurchaseTaxRate == 1) {
					payedAmt = StringUtil.strToDouble(totalWithTaxAmt) + StringUtil.strToDouble(otherAmtInput.getText());
				} else {
					payedAmt = StringUtil.strToDouble(payedAmtStr) + StringUtil.strToDouble(otherAmtInput.getText());
				}

				((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(StringUtil.parseMoneyEdit(payedAmt + "", MoneyDecimalDigits));
				((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setIntBold();
				((FormEditText)findViewById(R.id.realReceAmt)).setText(StringUtil.parseMoneyEdit(payedAmt + "", MoneyDecimalDigits));
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Tapping the supplier field only warns when no branch is chosen for product type 1. It
		// does not block input.
		supplierInput.setOnClickListener(v -> warnSelectBranch(v));
		supplierInput.setOnItemClickListener((a,v,p,l) -> onSupplierItemSelected(a, v, p, l));
		// Leader overlay shown by onSupplierFocusChange. Tapping it hides the overlay, restores
		// text input, focuses the field and opens the keyboard.
		findViewById(R.id.select_client_leader).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				findViewById(R.id.select_client_leader).setVisibility(View.GONE);
				supplierInput.setInputType(InputType.TYPE_CLASS_TEXT);
				supplierInput.requestFocus();
				supplierInput.setFocusable(true);
				supplierInput.hasFocusable();

				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(supplierInput, 0);
			}
		});
		supplierInput.setOnFocusChangeListener((v, hasFocus) -> onSupplierFocusChange(v, hasFocus));
		// The serial-number reply, ACT_Config_Sn, sets isOpenSn. Together with IsOpenIO being 0
		// and a line's SNManage, it decides whether serials are required for that line.
		queryIsOpenSn();
		queryBuyTaxRateIsOpenAndValue();
		((LinearLayout) findViewById(R.id.relation_sale)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.code_btn)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.add_product)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_add_product_code_btn)).setOnClickListener(this);
		initField();
		typeImageView = ((ImageView) findViewById(R.id.type_img));
		typeImageView.setOnClickListener(this);
		warehouseDropDown = ((DropDownView) findViewById(R.id.warehouse_spinner));
		warehouseDropDown.setOnClickListener(this);

		branchDropDown = (DropDownView) findViewById(R.id.branch);

		// Users who are neither admins nor in the system branch cannot change the branch. The
		// arrow is hidden and no click listener is bound.
		if(!UserLoginInfo.getInstances().getIsAdmin() && !UserLoginInfo.getInstances().getIsSysBranch())
		{
			branchDropDown.setArrawVisible(false);
		}else{
			branchDropDown.setOnClickListener(this);
		}

		if(BusiUtil.getProductType() == 1)
		{
			branchDropDown.setVisibility(View.VISIBLE);
		}

		accountDropDown = (DropDownView) findViewById(R.id.account);
		accountDropDown.setOnClickListener(this);
		findViewById(R.id.remark_btn).setOnClickListener(this);
		findViewById(R.id.ll_returnRemark).setOnClickListener(this);
		findViewById(R.id.selected_product).setOnClickListener(this);

		billNoInput = (FormEditText)findViewById(R.id.BillNo);
		buyNoInput = (FormEditText)findViewById(R.id.buyNo);
		billNoInput.setArrow();
		// Tapping the bill-number row collapses the extra base data and shows the expand entry
		// again.
		findViewById(R.id.ll_bill_no).setOnClickListener(v -> collapseBaseData(v));

		buyUserDropDown = (DropDownView)findViewById(R.id.buyUser);
		String userName = UserLoginInfo.getInstances().getUserName();

		// The handler defaults to the logged-in user until a linked bill, a copied return or the
		// picker replaces it.
		buyUserDropDown.setText(UserLoginInfo.getInstances().getUserId(), userName);
		buyUserDropDown.setOnClickListener(this);

		findViewById(R.id.show_base_data).setOnClickListener(this);

		// Copy mode. Lines and header come from the serialized BuyReturnDetail extra, relateBuy is
		// cleared, and the system-defaults reply is ignored in handle so it does not overwrite the
		// copied values.
		if(getIntent().hasExtra("ReturnId"))
		{
			titleBarView.setTitle("复制新增进货退货");
			relateBuy = false;
			if(getIntent().hasExtra("BuyReturnDetail"))
			{
				String buyReturnDetail = getIntent().getStringExtra("BuyReturnDetail");

				if(StringUtil.isStringNotEmpty(buyReturnDetail))
				{
					try {
						loadBuyReturnDetail(buyReturnDetail);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		initResizeLayout();
	}

	/**
	 * Shows a toast when no branch is chosen and the product type is 1. The toast is already shown
	 * by show(); the isRightClass check only decides whether it is also handed to VdsAgent.
	 */
	private void warnSelectBranch(View v) {
		if(StringUtil.isStringEmpty(branchId) && BusiUtil.getProductType() == 1)
		{
			Toast toast = Toast.makeText(this,"请先选择门店",Toast.LENGTH_LONG);
			toast.show();
			if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
				VdsAgent.showToast(toast);
			}
		}
	}

	/**
	 * Setting the chosen supplier's name fires the supplier text watcher, which resolves and
	 * stores the matching id.
	 */
	private void onSupplierItemSelected(AdapterView<?> parent, View view, int position, long id) {
		JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
		try {

			supplierSpinner.setText(jsonObject.getString("SupplierName"));

			AndroidUtil.hideSoftInput(this,supplierInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs once per contact. When the spinner reports more than 300 contacts and the per-contact
	 * preference is still true, focus disables typing, shows the leader overlay and stores false,
	 * so later focus events skip it.
	 */
	private void onSupplierFocusChange(View v, boolean hasFocus) {
		if (supplierSpinner.getIsOver300Contacts() && hasFocus && BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getContactId() + PurchasedAddActivity.IS_FIRST_HASINPUT_KEY_SUPPIER, true)) {
			supplierInput.setInputType(InputType.TYPE_NULL);
			findViewById(R.id.select_client_leader).setVisibility(View.VISIBLE);
			BusiUtil.setSharedPreferencesValue(this, UserLoginInfo.getInstances().getContactId() + PurchasedAddActivity.IS_FIRST_HASINPUT_KEY_SUPPIER, false);
		}
	}

	private void collapseBaseData(View view) {
		findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
		findViewById(R.id.base_four_info).setVisibility(View.GONE);
	}

	/**
	 * Gives the resizing layout the listData reference, the two amount views it must keep visible
	 * and the button bar it may hide.
	 */
	private void initResizeLayout() {
		ResizeRelativeLayout resizeRelativeLayout = findViewById(R.id.rl_main);
		resizeRelativeLayout.setListData(listData);
		List<View> viewList = new ArrayList<>();
		viewList.add(findViewById(R.id.shouldReturnAmt));
		viewList.add(findViewById(R.id.realReceAmt));
		resizeRelativeLayout.setDoNotHideViewList(viewList);
		resizeRelativeLayout.setViewNeedToHide(findViewById(R.id.llBtn));
	}

	/**
	 * Loads an existing return into the form as a new one. Stopped products (ProductState "0") are
	 * skipped with a toast, and each kept line loses its Id so it saves as a new line. Stopped
	 * warehouses, suppliers and accounts and deleted or locked handlers are blanked with a toast,
	 * so saveService makes the user pick again. When the supplier is stopped, the remark, account,
	 * handler and image are not restored.
	 */
	private void loadBuyReturnDetail(String buyReturnDetail) throws JSONException
	{
		//更改显示状态
		displayMode = "2";
		JSONObject buyJson = new JSONObject(buyReturnDetail);
		JSONArray details = buyJson.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		listData.clear();
		for(int i = 0; i < details.length(); i++) {
			JSONObject p = details.getJSONObject(i);

			Iterator<String> sIterator = p.keys();
			Map<String,Object> map = new HashMap<String, Object>();
			while(sIterator.hasNext())
			{
				String key = sIterator.next();
				map.put(key,p.get(key));
			}

			// Every key of the detail object is copied unchanged into the map, so the line keeps
			// the server's field names and value types.
			if (BusiUtil.getValueFromMap(map, "ProductState").equals("0")) {
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_product), Toast.LENGTH_LONG);
			}else{
				map.remove("Id");

				listData.add(map);
			}
		}

		// If every line was filtered out, the product-summary layout still shows, with the
		// warehouse name as its header.
		if (listData.size() <= 0) {
			findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
			findViewById(R.id.base_five).setVisibility(View.VISIBLE);
			findViewById(R.id.base_one).setVisibility(View.GONE);
			findViewById(R.id.base_three).setVisibility(View.GONE);
			findViewById(R.id.base_four_info).setVisibility(View.GONE);
			findViewById(R.id.base_data_title).setVisibility(View.GONE);
			findViewById(R.id.ll_supplier_top).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.warehouse_name)).setText(warehouseName);
		}

		showListView();
		branchId = BusiUtil.getValue(buyJson, "BranchId");
		supplierSpinner.setBranchId(branchId);

		branchName = BusiUtil.getValue(buyJson, "WarehouseBranchName");

		// A stopped warehouse also blanks branchId, so the supplier spinner below gets an empty
		// branch.
		if (!BusiUtil.getValue(buyJson, "WarehouseIsStop").equals("1")) {

			warehouseId = BusiUtil.getValue(buyJson,"WareHouseId");
			warehouseName = BusiUtil.getValue(buyJson,PurchasedModifyDataAdapter.PARAM_WarehouseName);
			warehouseDropDown.setText(warehouseId, BusiUtil.getNowVersionStr(BusiUtil.getValue(buyJson, "WarehouseBranchName"), warehouseName));
			((TextView)findViewById(R.id.warehouse_name)).setText(warehouseName);
		}else{
			warehouseName = "";
			warehouseId = "";
			branchId = "";
			warehouseDropDown.setText("","");
		}

		supplierSpinner.setBranchId(branchId);
		supplierSpinner.setWarehouseId(warehouseId);
		branchDropDown.setText(branchId, branchName);
		if(buyJson.has(PurchasedModifyDataAdapter.PARAM_OtherFee))
		{
			((FormEditText)findViewById(R.id.otherAmt)).setText(StringUtil.parseMoneyEdit(buyJson.getString(PurchasedModifyDataAdapter.PARAM_OtherFee),MoneyDecimalDigits));
		}

		((FormEditText)findViewById(R.id.buyNo)).setText(buyJson.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));

		String LastBalanceDate = LoginActivity.LastBalanceDate;
		String returnDate = buyJson.getString(PurchasedModifyDataAdapter.PARAM_ReturnDate);

		// Plain string comparison, so both dates must share one format. A return date on or before
		// the last balance date is left blank, and the required-date validation then makes the
		// user choose a new one.
		if(StringUtil.isStringNotEmpty(LastBalanceDate) && LastBalanceDate.compareTo(returnDate) >= 0)
		{
			((DropDownView)findViewById(R.id.returnDate)).setText("");
		}else
		{
			((DropDownView)findViewById(R.id.returnDate)).setText(returnDate);
		}

		if (!BusiUtil.getValue(buyJson,"SupplierIsStop").equals("1")) {

			supplierId = BusiUtil.getValue(buyJson,PurchasedModifyDataAdapter.PARAM_SupplierId);
			supplierSpinner.setText(supplierId, BusiUtil.getValue(buyJson, PurchasedModifyDataAdapter.PARAM_SupplierName));

			String remarkStr = BusiUtil.getValue(buyJson, "ReturnRemark");

			if(StringUtil.isStringNotEmpty(remarkStr))
			{
				findViewById(R.id.remark_btn).setVisibility(View.GONE);
				findViewById(R.id.ll_returnRemark).setVisibility(View.VISIBLE);
			}

			((TextView) findViewById(R.id.returnRemark)).setText(remarkStr);

			if (!BusiUtil.getValue(buyJson, "AccountIsStop").equals("1")) {
				accountId = BusiUtil.getValue(buyJson,PurchasedModifyDataAdapter.PARAM_AccountId);
				accountDropDown.setText(accountId, BusiUtil.getValue(buyJson, PurchasedModifyDataAdapter.PARAM_AccountName));
			}else{
				accountId = "";
				accountDropDown.setText("","");
				AndroidUtil.showToastMessage(this, BusiUtil.getValue(buyJson, PurchasedModifyDataAdapter.PARAM_AccountName) + "账户已停用，请重新选择账户", Toast.LENGTH_LONG);
			}

			// Deletion is checked before the locked state. Either case clears the handler, and
			// only a valid handler triggers the warehouse-permission check.
			if (buyJson.getString("ReturnUserDel").equals("1")) {
				buyUserId = "";
				buyUserDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, getString(R.string.busiuser_stop_tip), Toast.LENGTH_LONG);
			}else if(buyJson.getString("ReturnUserState").equals("1")){
				buyUserId = "";
				buyUserDropDown.setText("", "");
				AndroidUtil.showToastMessage(this, getString(R.string.busiuser_locked_tip), Toast.LENGTH_LONG);
			}else {
				buyUserId = buyJson.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
				buyUserDropDown.setText(buyUserId, buyJson.getString("ReturnUserName"));

				// Asynchronous check. The ACT_SaleOder_isUserHasWarehousePerm reply clears the
				// handler when the user lacks permission for the copied warehouse.
				SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
				saleOrderBusiness.isUserHasWarehousePerm(buyUserId,warehouseId);
			}

			// Rebuilt so the product pickers open with the copied lines already selected.
			selectedProductJson = BuyReturnTranslateUtil.translateToBeanList(listData);
			returnImageUrl = BusiUtil.getValue(buyJson, "BusiFilePath");
			returnImageName = BusiUtil.getValue(buyJson, "BusiFileName");
			refreshImageSection();
		}else{
			supplierId = "";
			supplierSpinner.setText("","");
			AndroidUtil.showToastMessage(this, BusiUtil.getValue(buyJson, PurchasedModifyDataAdapter.PARAM_SupplierName) + "供应商已停用，请重新选择供应商", Toast.LENGTH_LONG);
		}
	}

	
	/**
	 * Handles every picker result. The upload helper sees each result first, and a null intent
	 * ends handling after that. Result codes 221 and 222 are tested before any request code, so
	 * they win whatever request started the screen. The other branches are keyed by request code:
	 * 30 bill scan, 22 row serials, 10 product scan, 11 supplier, 3 handler, 21 scanned-product
	 * serials.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		uploadImageUtil.onActivityResult(requestCode, resultCode, intent, this::onImageUploaded);

		if(intent == null)
			return;

		//选择商品

		if(resultCode == 221)
		{
			// Result 221 means listData was already changed elsewhere. Only the JSON copy and the
			// layout are refreshed.
			selectedProductJson = BuyReturnTranslateUtil.translateToBeanList(listData);
			showListView();
		}else if(resultCode == 222)
		{
			scannedBarcode = intent.getStringExtra("Barcode");

			if(StringUtil.isStringNotEmpty(scannedBarcode))
			{
				try {
					// The QueryBuyIdByBuyNo reply sets buyId and oldBuyId and, while relateBuy is
					// true, opens that bill's product picker.
					saleStorageBusiness.queryBuyIdByBuyNo(scannedBarcode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if(requestCode == 30)
		{
			if(resultCode == RESULT_OK)
			{
				String barcode = intent.getStringExtra("SCAN_RESULT");
				scannedBarcode = barcode;
				if(StringUtil.isStringNotEmpty(scannedBarcode))
				{
					try {
						saleStorageBusiness.queryBuyIdByBuyNo(scannedBarcode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if(requestCode == 22 && resultCode == 2)
		{
			// Serials for the row at snButtonPosition. showProductList writes them into that row
			// and sets its count to the number of serials.
			String snList = intent.getStringExtra("SNList");
			try{
				selectedSnArray = new JSONArray(snList);
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
			showProductList();
		}
		else if(requestCode == 10 && resultCode == 20)
		{
			String productStr = intent.getStringExtra("ProInfo");
			String barcode = intent.getStringExtra("BarCode");

			if(StringUtil.isStringNotEmpty(productStr))
			{
				// The dialog is built once with initAllViews(0, false, false) and reused by later
				// scans.
				if(continueScanDialog == null)
				{
					continueScanDialog = BusiContinueScanProductDialog.createDialog(PurchasedReturnAddActivity.this,"PurchasedReturnAddActivity");
					continueScanDialog.initAllViews(0,false,false);
				}

				try{
					// The scanned product is held here until Done or Continue adds it through
					// addScannedProduct.
					scanProductJson = new JSONObject(productStr);

					continueScanDialog.setAllTextForBuy(scanProductJson,barcode,"","",false);

				}catch(JSONException e)
				{
					e.printStackTrace();
				}

				((Button)continueScanDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(v -> onContinueScanClick(v));

				((Button)continueScanDialog.findViewById(R.id.btn_done)).setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Done adds the product only after validateScanInput passes, and closes
						// the dialog only then, so a rejected input stays editable.
						if(validateScanInput())
						{
							addScannedProduct();

							continueScanDialog.dismiss();
						}
					}
				});

				((Button)continueScanDialog.findViewById(R.id.sn_btn)).setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent = new Intent();

						intent.setAction(WiseActions.SelectSn_Action);

						String curStoreCount = BusiUtil.getValue(scanProductJson, "CurStoreCount");
						String productId = BusiUtil.getValue(scanProductJson, "ProductId");
						intent.putExtra("CurStoreCount", curStoreCount);
						intent.putExtra("ProductId", productId);
						intent.putExtra("UnitName",BusiUtil.getValue(scanProductJson,SaleModifyDataAdapter.PARAM_UnitName));
						intent.putExtra("classType","addSaleScanProduct");
						intent.putExtra("WarehouseId", warehouseId);
						JSONArray otherSelect = filterSn(productId, null);
						if(otherSelect != null){
							intent.putExtra("OtherSelectedSn", otherSelect.toString());
						}
						if (scanProductJson.has("SNList"))
						{
							try
							{
								JSONArray selectedSNArray = scanProductJson.getJSONArray("SNList");
								if(selectedSNArray != null)
								{
									intent.putExtra("SNList",selectedSNArray.toString());
								}
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						startActivityForResult(intent, 21);
					}
				});

				((ImageView)continueScanDialog.findViewById(R.id.btn_select_unit)).setOnClickListener(new View.OnClickListener(){
					@Override
					@Instrumented
					public void onClick(View arg0) {
						VdsAgent.onClick(this, arg0);
						String mainUnitName = "";
						JSONArray unitData = continueScanDialog.getUnitList();
						for(int i = 0; i < unitData.length(); i++){
							try {
								if(unitData.getJSONObject(i).has("IsMainUnit")&&unitData.getJSONObject(i).getString("IsMainUnit").equals("1")){
									mainUnitName = unitData.getJSONObject(i).getString("UnitName");
								}
								if(continueScanDialog.getUnitId().toLowerCase().equals(unitData.getJSONObject(i).get("UnitId").toString().toLowerCase()))
								{
									JSONObject j = new JSONObject();
									if(i < unitData.length() - 1){
										j = unitData.getJSONObject(i+1);
									}else{
										if(i == unitData.length() - 1){
											j = unitData.getJSONObject(0);
										}else{
											j = unitData.getJSONObject(i-1);
										}
									}
									String UnitId = "";
									if(j.has("UnitId"))
										UnitId = j.getString("UnitId");

									String UnitName = "";
									if(j.has("UnitName"))
										UnitName = j.getString("UnitName");

									String IsDecimal = "";
									if(j.has("IsDecimal"))
										IsDecimal = j.getString("IsDecimal");

									String price = "";
									if(j.has("BuyPrice"))
										price = j.getString("BuyPrice");

									String IsMainUnit = "";
									if(j.has("IsMainUnit"))
										IsMainUnit = j.getString("IsMainUnit");

									// A non-empty NearPrice overrides BuyPrice as the dialog price
									// for the new unit.
									if (j.has("NearPrice") && StringUtil.isStringNotEmpty(j.getString("NearPrice"))) {
										price = j.getString("NearPrice");
									}

									String barcode = BusiUtil.getValue(j,"BarCode");

									// The main unit's ratio is always "1". Other units must carry
									// UnitRatio; if it is missing, the JSONException is caught
									// below and the dialog keeps the old unit.
									String UnitRatio = "";
									if(!"1".equals(IsMainUnit))
										UnitRatio = j.getString("UnitRatio");
									else
										UnitRatio = "1";

									continueScanDialog.setSelectUnit(UnitId, IsMainUnit, IsDecimal, UnitRatio, UnitName,mainUnitName);
									continueScanDialog.setPrice(price);
									continueScanDialog.setbarcode(barcode);
									
									//更新商品单位，避免显示错误
									try {
										// Non-main units go into the cur* keys, because
										// addProductInforToListData reads curUnitName,
										// curUnitRatio and curUnitId when IsMain is "0". UnitId is
										// also updated so findListIndex matches against the unit
										// that was really chosen.
										if(!"1".equals(IsMainUnit)){
											scanProductJson.put("curUnitName", UnitName);
											scanProductJson.put("curUnitId", UnitId);
											scanProductJson.put("IsDecimal", IsDecimal);
											scanProductJson.put("curUnitRatio", UnitRatio);
											scanProductJson.put("IsMain", IsMainUnit);
											scanProductJson.put("UnitId", UnitId);
										}else{
											scanProductJson.put("UnitName", UnitName);
											scanProductJson.put("UnitId", UnitId);
											scanProductJson.put("IsDecimal", IsDecimal);
											scanProductJson.put("UnitRatio", UnitRatio);
											scanProductJson.put("IsMain", IsMainUnit);
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}

									// Stops at the first unit whose id matches the current one,
									// case-insensitively.
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

				// show() displays the dialog. Each isRightClass check that follows only decides
				// whether the dialog is also handed to VdsAgent, and the shown flag stops later
				// checks once one has matched.
				continueScanDialog.show();
				boolean shown = false;
				if (VdsAgent.isRightClass("com/obbedor/app/core/views/BusiContinueScanProductDialog", "show", "()V", "android/app/Dialog")) {
					VdsAgent.showDialog((Dialog) continueScanDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/app/core/views/BusiContinueScanProductDialog", "show", "()V", "android/widget/Toast")) {
					VdsAgent.showToast((Toast) (Object) continueScanDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/app/core/views/BusiContinueScanProductDialog", "show", "()V", "android/app/TimePickerDialog")) {
					VdsAgent.showDialog((TimePickerDialog) (Object) continueScanDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/app/core/views/BusiContinueScanProductDialog", "show", "()V", "android/widget/PopupMenu")) {
					VdsAgent.showPopupMenu((PopupMenu) (Object) continueScanDialog);
				}
			}
		}
		else if(11 == requestCode)
		{
			// Request 11 with result 2 and IsFromSearchButton refocuses the supplier field after
			// 100 ms, opens the keyboard and puts the cursor at the end of the text.
			if(resultCode == 2)
			{
				if (intent.getBooleanExtra("IsFromSearchButton", false)) {
					supplierSpinner.postDelayed(new Runnable() {
						@Override
						public void run() {
							supplierSpinner.getValueView().requestFocus();
							Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getValueView().getText().toString().length());

							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.showSoftInput(supplierSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
							supplierSpinner.setText(supplierSpinner.getText());
							Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getText().length());
						}
					}, 100);
				}
			}
			else if(intent.hasExtra("RelateId"))
			{
				// Focus is switched off while the chosen supplier is written and switched on again
				// afterwards.
				supplierInput.setFocusable(false);
				supplierInput.setFocusableInTouchMode(false);

				((FormCanEditSaleSpinner)findViewById(R.id.supplierId)).setText(intent.getStringExtra("RelateId"), intent.getStringExtra("RelateName"));

				supplierInput.setFocusableInTouchMode(true);
				supplierInput.setFocusable(true);

				if (intent.getBooleanExtra("IsFromSearchButton", false)) {
					supplierSpinner.postDelayed(new Runnable() {
						@Override
						public void run() {
							supplierSpinner.getValueView().requestFocus();
							Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getText().length());
							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.showSoftInput(supplierSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
						}
					}, 100);
				}
			}
		}
		else if(3 == requestCode)
		{
			// Handler picker result. Any result code with a data intent replaces the handler id
			// and name.
			buyUserId = intent.getStringExtra("Id");
			buyUserDropDown.setText(buyUserId, intent.getStringExtra("Name"));
		}
		else if (requestCode == 21 && resultCode == 1 && intent!= null && intent.hasExtra("SNList"))
		{
			String snArraySring = intent.getStringExtra("SNList");
			JSONArray selectArray = null;
			if(StringUtil.isStringNotEmpty(snArraySring))
			{
				try
				{
					selectArray = new JSONArray(snArraySring);
					scanProductJson.put("SNList", selectArray);
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			if(selectArray == null || selectArray.length() == 0)
			{
				return;
			}
			continueScanDialog.setCount(selectArray.length() + "");
		}
	}

	/**
	 * Stores the uploaded image's url and name for the save and redraws the photo area.
	 */
	private void onImageUploaded(String url, String name) {
		returnImageUrl = url;
		returnImageName = name;
		refreshImageSection();
	}

	/**
	 * Continue requires a warehouse and valid input. It then adds the product, closes the dialog,
	 * resets the per-product serial data and opens the scanner again with request 10, so each
	 * result comes back to the dialog branch in onActivityResult.
	 */
	private void onContinueScanClick(View v) {
		if(checkWarehouseSelected())
		{
			if(validateScanInput())
			{
				addScannedProduct();
				continueScanDialog.dismiss();
				//重置多品商品序列号数据
				snJSONArrayPerMerchandise = null;
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint","请扫描商品 条形码/商品编号");
				intent.putExtra("class","PurchasedReturnAddActivity");
				intent.putExtra("IsBusiContinuousScan",true);
				intent.putExtra("WarehouseId",warehouseId);
				intent.putExtra("WarehouseName",warehouseName);
				intent.putExtra("BranchName",branchName);
				intent.putExtra("ContactName",supplierSpinner.getText());
				intent.putExtra("BranchId",UserLoginInfo.getInstances().getBranchId());
				intent.putExtra("BillType", 5);
				startActivityForResult(intent,10);
				relateBuy = false;
			}
		}
	}

	/**
	 * Checks the scan dialog input. Price, count and total must pass the Validator rules, the
	 * count must be above 0, and units with IsDecimal "0" must have a whole count. Example: count
	 * 1.5 for such a unit is rejected with a message. A JSONException while building the rules
	 * falls through to true.
	 */
	private boolean validateScanInput() {
		try{
			String countStr = continueScanDialog.getCount();
			JSONArray array = new JSONArray();
			array.put(
					new JSONObject().put(Validator.Param_Tip,"单价").put(Validator.Param_MustInput,true)
							.put(Validator.Param_Value,continueScanDialog.getPrice())
							.put(Validator.Param_Type,4)
			);

			array.put(
					new JSONObject().put(Validator.Param_Tip,"数量").put(Validator.Param_MustInput,true)
							.put(Validator.Param_Value,countStr)
							.put(Validator.Param_Type,16)
			);

			array.put(
					new JSONObject().put(Validator.Param_Tip,"总价").put(Validator.Param_MustInput,true)
							.put(Validator.Param_Value,continueScanDialog.getTotalAmt())
							.put(Validator.Param_Type,4)
			);

			JSONObject validatorMsg = Validator.validatorData(array);

			if(!validatorMsg.getBoolean(Validator.Param_CanExecute))
			{
				alert(validatorMsg.getString(Validator.Param_ErrorMsg));
				return false;
			}else
			{
				if(StringUtil.strToDouble(countStr) <= 0)
				{
					alert("数量必须大于0。");
					return false;
				}

				// IsDecimal and UnitName come from scanProductJson, which the unit button updates,
				// so the check follows the unit currently chosen.
				String isDecimal = BusiUtil.getValue(scanProductJson, "IsDecimal");
				String unitName = BusiUtil.getValue(scanProductJson, "UnitName");

				//整数
				if("0".equals(isDecimal))
				{
					if (!CommonUtil.checkInt(continueScanDialog.getCount()))
					{
						alert("单位为 " + unitName + " 时，商品数量不能为小数。");
						return false;
					}
				}
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Adds the held scan result at the dialog's price and count, then clears scanProductJson so a
	 * repeated call adds nothing until a new scan arrives.
	 */
	private void addScannedProduct() {
		if(scanProductJson != null)
		{
			String price = continueScanDialog.getPrice();
			double countDec = StringUtil.strToDouble(continueScanDialog.getCount());
			addProductInforToListData(scanProductJson, countDec, null, price);
			showListView();
			scanProductJson = null;
		}
	}

	/**
	 * Same per-product caching as addSnToCache, but null-safe, and it returns before creating the
	 * map when there are no serials.
	 */
	private void addSnListToCache(JSONArray snList,String productId){
		if (snList == null || snList.length() == 0) {
			return;
		}
		if (allSnMap == null) {
			allSnMap = new HashMap<>();
		}
		if (allSnMap.containsKey(productId)) {
			List<JSONObject> list = allSnMap.get(productId);
			for(int i = 0; i < snList.length(); i++)
			{
				try {
					list.add(snList.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			allSnMap.put(productId, list);
		}else{
			List<JSONObject> list = new ArrayList<>();
			for (int i = 0; i < snList.length(); i++) {
				try {
					list.add(snList.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			allSnMap.put(productId, list);
		}
	}

	/**
	 * Opens the purchase-bill list with the last scanned bill number and sets needReloadOnRestart,
	 * so onRestart loads the bill if buyId changed meanwhile.
	 */
	public void gotoSelectBuyListPage() {
		Intent intent = new Intent();

		intent.putExtra("classType", WiseActions.BuyReturnAdd_Action);
		intent.putExtra("PurchasedBarCode",scannedBarcode);

		intent.setAction(WiseActions.BuyList_Action);
		needReloadOnRestart = true;
		startActivity(intent);
	}

	/**
	 * Sets the return date to now, with hours, minutes and seconds shown. The three queries answer
	 * as ACT_QuerySupplier (initSupplier), ACT_QueryBillNoByType (initReturnNo) and
	 * ACT_querySystemAllDefault (applySystemDefaults).
	 */
	public void initField()
	{
		try 
		{
			((DropDownView)findViewById(R.id.returnDate)).setText(CommonUtil.getNowTimeStr());
			((DropDownView)findViewById(R.id.returnDate)).setShowHMS(true);

			String contactId = UserLoginInfo.getInstances().getContactId();
		    String sobId = UserLoginInfo.getInstances().getSobId();
		    
		    saleStorageBusiness.querySupplier();
			saleStorageBusiness.queryBillNoByType(CommonBusiness.SetType_BuyReturn, contactId, sobId);
			saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces listData with the linked bill's lines that can still be returned and fills the
	 * header from the bill. A line is kept only when NoReturnCount and its return limit are both
	 * above 0. The limit is AlreadyIOCount when present and non-empty, otherwise BuyCount. The
	 * preset count is the smaller of NoReturnCount and the limit minus AlreadyReturnCount.
	 */
	public void initListView(JSONObject returnJson) throws JSONException
	{
		LogUtil.d("1111111111", returnJson + "");

		JSONArray buyDetailJsonArray = returnJson.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);

		this.listData.clear();
		buyId = BusiUtil.getValue(returnJson, "BuyId");

		for(int i = 0; i < buyDetailJsonArray.length(); i++)
		{
			JSONObject p = buyDetailJsonArray.getJSONObject(i);
			
			// Example: BuyCount 10, AlreadyIOCount 8, AlreadyReturnCount 4 and NoReturnCount 6
			// give a maximum of 8 - 4 = 4, so ReturnCount is 4, NoReturnCount stays 6 and
			// AlreadyIOCount is stored as 8.
			double NoReturnCount = StringUtil.strToDouble(p.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());

			if(NoReturnCount > 0)
			{
				Map<String,Object> map = new HashMap<>();

				Iterator<String> it = p.keys();

				while(it.hasNext())
				{
					String key = it.next();
					// Every field is first copied as a string. The numeric keys below then
					// overwrite theirs with doubles, which later readers parse with strToDouble.
					map.put(key, p.getString(key));
				}

				map.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice, StringUtil.objectToDoubleString(p.get(PurchasedModifyDataAdapter.PARAM_BuyPrice)));

				double AlreadyReturnCount = StringUtil.strToDouble(p.getString("AlreadyReturnCount"));
				double BuyTotalRealIOCount = StringUtil.strToDouble(p.getString("BuyCount"));//退货上限取购买总数量，若即进即出，则退货上限取即进即出的数量
				if(p.has(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount) && StringUtil.isStringNotEmpty(p.getString(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount)))
					BuyTotalRealIOCount = StringUtil.strToDouble(p.getString(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount));

				if(NoReturnCount > 0 && BuyTotalRealIOCount > 0)
				{
					double maxReturnCount = BuyTotalRealIOCount - AlreadyReturnCount;

					if(NoReturnCount > maxReturnCount)
					{
						map.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount, maxReturnCount);
					}else
					{
						map.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount, NoReturnCount);
					}
					//退货的数量显示的是总未退货数量。
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_NoReturnCount, NoReturnCount);
					//新增已出库的数量。
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount, BuyTotalRealIOCount);

					// Example: BuyPrice 12.5 and ReturnCount 4 give ReturnAmt 50. A 13 percent
					// rate then gives TaxAmt 6.5 and AfterTaxAmt 56.5. These values are stored
					// unformatted.
					double returnAmt = StringUtil.strToDouble(p.get(PurchasedModifyDataAdapter.PARAM_BuyPrice).toString())
							*StringUtil.strToDouble(map.get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString());
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt, returnAmt);
					double taxRate = StringUtil.strToDouble(StringUtil.parseMoneyStrToDecimal(BusiUtil.getValue(p,PurchasedModifyDataAdapter.PARAM_TaxRate).toString()));
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate, taxRate);
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_Id, StringUtil.objectToDoubleString(p.get(PurchasedModifyDataAdapter.PARAM_Id)));
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_AfterTaxAmt, returnAmt + returnAmt * taxRate / 100);
					map.put(ReturnedPurchasedDetailDataAdapter.PARAM_TaxAmt, (returnAmt * taxRate / 100));
					//备注
					map.put("ReturnRemark", p.get("BuyRemark").toString());
					listData.add(map);
				}
			}
		}

		// Warns when the bill's real payment is below its payable amount. Any parse failure only
		// prints the exception.
		try{
			double payAmt = StringUtil.strToDouble(returnJson.getString(PurchasedModifyDataAdapter.PARAM_FAReceAmt));
			double realPayAmt = StringUtil.strToDouble(returnJson.getString(PurchasedModifyDataAdapter.PARAM_RealPayAmt));
			if(realPayAmt < payAmt)
			{
				AndroidUtil.showToastMessage(this, "当前关联进货单有欠款，请注意实退金额。", Toast.LENGTH_LONG);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		if(returnJson.has(PurchasedModifyDataAdapter.PARAM_OtherFee))
		{
			((FormEditText)findViewById(R.id.otherAmt)).setText(StringUtil.parseMoneyEdit(returnJson.getString(PurchasedModifyDataAdapter.PARAM_OtherFee),MoneyDecimalDigits));
		}

		((FormEditText)findViewById(R.id.buyNo)).setText(returnJson.getString(PurchasedModifyDataAdapter.PARAM_BuyNo));

		// With a stopped supplier, only the supplier is cleared. Account, handler, warehouse and
		// date stay unset and the layout is not refreshed, although the lines are already in
		// listData.
		if (!BusiUtil.getValue(returnJson,"SupplierIsStop").equals("1")) {

			supplierId = BusiUtil.getValue(returnJson,PurchasedModifyDataAdapter.PARAM_SupplierId);
			supplierSpinner.setText(returnJson.getString(PurchasedModifyDataAdapter.PARAM_SupplierName));
			supplierSpinner.setState(false, false);

			accountId = returnJson.getString(PurchasedModifyDataAdapter.PARAM_AccountId);
			accountDropDown.setText(accountId, returnJson.getString(PurchasedModifyDataAdapter.PARAM_AccountName));

			if("1".equals(returnJson.getString("BuyUserState")))
			{
				AndroidUtil.showToast(this.getResources().getString(R.string.busiuser_locked_tip));

				buyUserId = "";
				buyUserDropDown.setText("", "");
			}else if("1".equals(returnJson.getString("BuyUserIsDel")))
			{
				buyUserId = "";
				buyUserDropDown.setText("", "");

			}else{
				buyUserId = returnJson.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
				buyUserDropDown.setText(buyUserId, returnJson.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
			}
			// Kept for saveService, which rejects a return date earlier than this date.
			buyDate = returnJson.getString("BuyDate");
			warehouseId = returnJson.getString(PurchasedModifyDataAdapter.PARAM_WareHouseId);
			warehouseDropDown.setText(warehouseId, BusiUtil.getNowVersionStr(returnJson.getString(PurchasedModifyDataAdapter.PARAM_BranchName), returnJson.getString(PurchasedModifyDataAdapter.PARAM_WarehouseName)));


			supplierId = returnJson.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);

			showListView();
		}else{
			supplierId = "";
			supplierSpinner.setText("","");
			AndroidUtil.showToastMessage(this,BusiUtil.getValue(returnJson, PurchasedModifyDataAdapter.PARAM_SupplierName) + "供应商已停用，请重新选择供应商",Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Puts the server-issued return number into both the editable field and the label.
	 */
	public void initReturnNo(BusinessData data) throws JSONException
	{
		JSONObject json = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		String returnNo = json.getString(BusinessData.PARAM_BillNo);
		billNoInput.setText(returnNo);
		((TextView)findViewById(R.id.billNo_txt)).setText(returnNo);
	}
	
	/**
	 * Clears the static bill state and the lines before closing, so the next instance starts
	 * empty.
	 */
	public void goBack() {
		listData.clear();
		buyId = "";
		oldBuyId = "";
		finish();
	}

	/**
	 * Runs after a successful save. Unless the per-contact preference CloseSavedBuyReturnActivity
	 * is true, it opens the finished screen with the saved id, BusiType 6 and the bill number.
	 * Otherwise it clears the static state and serial cache, flags list screens to reload, and
	 * asks for the print setting, whose reply goes to handlePrintSetting.
	 */
	public void backReload() {
		listData.clear();
		if(!BusiUtil.getSharedPreferencesValue(this,UserLoginInfo.getInstances().getContactId() + "CloseSavedBuyReturnActivity",false))
		{
			Intent intent = new Intent();
			intent.setClass(this, CommonFinishedActivity.class);
			intent.putExtra("BuyId", savedReturnId);
			intent.putExtra("BusiType", 6);
			intent.putExtra("BuyNo", ((FormEditText)findViewById(R.id.BillNo)).getText());
			startActivity(intent);

			finish();
		}else
		{
			buyId = "";
			oldBuyId = "";

			allSnMap = null;

			BaseListActivity.isRunReloadOnce = true;

			try {
				saleStorageBusiness.getSettingByUserIdAndType("4");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Offers an immediate print only when the setting has NowPrint "1" and the user has print
	 * permission on buyReturnMenuId. Every path ends by closing the screen, after opening print
	 * preview when confirmed.
	 */
	private void handlePrintSetting(BusinessData data) throws JSONException {
		JSONObject rData = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		String nowPrint = "0";
		if (rData.getBoolean("HasData")) {
			nowPrint = rData.getJSONObject("SettingData").getString("NowPrint");
		}
		if ("1".equals(nowPrint)) {
			if(BusiUtil.getPermByMenuId(buyReturnMenuId,BusiUtil.PERM_PRINT))
			{
				confirm("立即打印该单据吗？", "确定", "取消", new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						Intent intent = new Intent(PurchasedReturnAddActivity.this, PrintPreviewActivity.class);
						intent.putExtra("classType", "PurchasedReturnDetailActivity");
						intent.putExtra("BusiId", savedReturnId);
						intent.putExtra("Type", "4");
						PurchasedReturnAddActivity.this.startActivity(intent);
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						finish();
					}
				});
			}else{
				finish();
			}
		}else{
			finish();
		}
	}

	/**
	 * 保存服务
	 */
	public void saveService()
	{
		try 
		{
			String returnNo = billNoInput.getText();
			String returnDate = ((DropDownView)findViewById(R.id.returnDate)).getText();
			String buyUserId = ((DropDownView)findViewById(R.id.buyUser)).getSelectValue();
			String realReturnAmtStr = ((FormEditText)findViewById(R.id.realReceAmt)).getText();
			String otherAmtStr = ((FormEditText)findViewById(R.id.otherAmt)).getText();
			supplierId = supplierSpinner.getText();
			
			if(StringUtil.isStringEmpty(supplierId))
			{
				AndroidUtil.showToastMessage(baseContext, "请输入/选择供应商",Toast.LENGTH_LONG);
				return;
			}

			if(StringUtil.isStringEmpty(buyUserId))
			{
				alert("请选择经手人");
				return;
			}

			String accountId = ((DropDownView)findViewById(R.id.account)).getSelectValue();

			if(StringUtil.isStringNotEmpty(buyDate) && StringUtil.isStringNotEmpty(returnDate))
			{
				// String comparison of the two dates. A result of at least 1 means the buy date
				// sorts after the return date.
				if( buyDate.compareTo(returnDate) >= 1)
				{
					alert("退货日期不能小于进货日期");
					return;
				}
			}
			
			JSONArray validateArray = new JSONArray();
			
			validateArray.put(
			 		new JSONObject().put(Validator.Param_Tip,"进货退货编号")
					.put(Validator.Param_MustInput,true)
					.put(Validator.Param_Value,returnNo)
					.put(Validator.Param_FieldType,4)
				);

			validateArray.put(
					new JSONObject().put(Validator.Param_Tip,"其他费用")
					.put(Validator.Param_MustInput,false)
					.put(Validator.Param_Value,otherAmtStr)
					.put(Validator.Param_Type,10)
				);
			
			validateArray.put(
			 		new JSONObject().put(Validator.Param_Tip,"退货日期")
					.put(Validator.Param_MustInput,true)
					.put(Validator.Param_Value,returnDate)
					.put(Validator.Param_FieldType,2)
				);
			
			validateArray.put(
			 		new JSONObject().put(Validator.Param_Tip,"结算账户")
					.put(Validator.Param_MustInput,true)
					.put(Validator.Param_Value,accountId)
					.put(Validator.Param_FieldType,2)
				);

			validateArray.put(
					new JSONObject().put(Validator.Param_Tip,"实退金额")
					.put(Validator.Param_MustInput,true)
					.put(Validator.Param_Value,realReturnAmtStr)
					.put(Validator.Param_Type,4)
				);
			
			JSONObject result = Validator.validatorData(validateArray);
			
			if(!result.getBoolean(Validator.Param_CanExecute))
			{
				alert(result.getString(Validator.Param_ErrorMsg));
				return;
			}
			else
			{
				int listSize = listData.size();
				
				for(int i = 0; i < listSize ; i++)
				{
					String amount = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString();
					String productName = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ProductName).toString();

					boolean isAmountOK = StringUtil.strToDouble(amount) != 0;

					if(!isAmountOK)
					{
						alert("商品["+productName + "]退货数量必须大于0！");
						return ;
					}
				}
			}

			// Serial lines must carry exactly as many serials as their whole-number count.
			// Example: count 3 with two serials stops the save with a message. SNList is reparsed
			// from toString, which works whether it is stored as a string or a JSONArray.
			if(isOpenSn && IsOpenIO == 0){
				int listSize = listData.size();
				for (int i = 0; i < listSize; i++) {
					if (StringUtil.StringToInt(listData.get(i).get(PurchasedModifyDataAdapter.PARAM_SNManage).toString()) != 0) {
						String productName = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ProductName).toString();
						String returnCount = listData.get(i).get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString();
						JSONArray snList = null;
						if (listData.get(i).containsKey("SNList")) {
							snList = new JSONArray(listData.get(i).get("SNList").toString());
						}
						boolean isAmountOK = true;
						if ((snList == null && StringUtil.StringToInt(returnCount) != 0) || (snList != null && StringUtil.StringToInt(returnCount)!=snList.length())) {
							isAmountOK = false;
						}
						if(!isAmountOK)
						{
							alert("商品["+productName + "]退货数量与序列号数量不一致，请维护序列号！");
							return ;
						}
					}
				}
			}

			double payReceAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).getText().toString());
			double actReceAmt = StringUtil.strToDouble(realReturnAmtStr);

			// A received amount above the should-return amount needs confirmation before the
			// period-state query. Otherwise the query starts at once.
			if(actReceAmt > payReceAmt)
			{
				confirm(getString(R.string.turnamt_larger), new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						querySOBState();
					}
				});
			}
			else
			{
				querySOBState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取期初状态
	 */
	public void getSOBState(BusinessData data) throws JSONException
	{
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if(finishClicked)
		{
			if(canChangeStore(this,true))
			{
				String returnNo = billNoInput.getText();
				String returnDate = ((DropDownView)findViewById(R.id.returnDate)).getText();
				String payedAmt = ((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).getText();
				String realReceAmtStr = ((FormEditText)findViewById(R.id.realReceAmt)).getText();
				String remark = ((TextView)findViewById(R.id.returnRemark)).getText().toString();
				String buyUserId = ((DropDownView)findViewById(R.id.buyUser)).getSelectValue();
				String accountId = ((DropDownView)findViewById(R.id.account)).getSelectValue();
				String otherFee = ((FormEditText)findViewById(R.id.otherAmt)).getText();
				supplierId = supplierSpinner.getText();
				String taxAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();

				// isSubmitting stays true until a failed reply resets it, so repeated taps while a
				// save is pending only show a toast.
				if(!isSubmitting)
				{
					isSubmitting = true;
					saleStorageBusiness.saveBuyReturn(IsOpenIO + "",otherFee,warehouseId, accountId, returnNo,
							buyId, returnDate,supplierId, buyUserId, StringUtil.filterYJF(productTotalAmt),
							payedAmt, realReceAmtStr,
							remark, listData,isOpenPurchaseTaxRate,taxAmt,returnImageUrl,returnImageName);
					perSelectedSerialIds = null;
					selectedSerialIdList = null;
				}else
				{
					AndroidUtil.showToastMessage(this,getResources().getString(R.string.same_submit_tip),Toast.LENGTH_LONG);
				}

			}
		}
		else if (state == 0)
		{
			if(!canChangeStore())
			{
				initViews();
			}
		}
		else if (state == 2)
		{
			alert(getString(R.string.sob_can_not_edit), new DialogInterface.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(DialogInterface dialog, int which) {
					VdsAgent.onClick(this, dialog, which);
					finish();
				}
			});
		}
		else if (3 == state)
		{
			if(BusiUtil.getInventoryPerm())
			{
				confirm(getString(R.string.sob_lock_tip_unlock), "去解锁", "取消", new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						Intent intent = new Intent();
						intent.setAction(WiseActions.InventoryCountsList_Action);
						startActivity(intent);
						finish();
					}
				},new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						finish();
					}
				});
			}else
			{
				alert(getString(R.string.sob_lock_tip), new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						baseAct.finish();
					}
				});
			}
		}
		else
		{
			initViews();
		}
	}

	/**
	 * Dispatches each asynchronous reply by action name, and only when the reply reports success.
	 * A failed save or print-setting reply resets isSubmitting, and every failure shows the server
	 * message as a dialog. A JSONException while reading a reply is only printed.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try
		{
			if(data instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData)data;
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName()))   ///获取期初状态
					{
						getSOBState(busiData);
					}
					else if(SaleAndStorageBusiness.ACT_QuerySupplier.equals(busiData.getActionName())) //查询供应商
					{
						initSupplier(busiData);
					}
					else if("SaleAndStorageBusiness.QueryBuyIdByBuyNo".equals(busiData.getActionName()))
					{
						// buyId and oldBuyId are set equal, so onRestart does not query the same
						// bill again.
						buyId = busiData.getData().getString("Data");

						oldBuyId = buyId;
						
						if(StringUtil.isStringEmpty(buyId))
						{
							AndroidUtil.showToastMessage(this, "未扫描到进货单", Toast.LENGTH_LONG);
						}else
						{
							if (buyId != null && relateBuy) {
								ProductSelectLaunchUtil.launchActivityForBillReturn(this, SelectBillProductActivity.class,
										String.valueOf(buyId), "", "", "", null,
										4, warehouseId,
										this.warehouseName);
							}
						}
					}
					else if("ACT_WareHouse_UpdateWarehouseLockState".equals(busiData.getActionName()))
					{
			            ((Map) commonSelectDialog.getListData().get(commonSelectDialog.getRecPosition())).put("IsLocked", (warehouseUnlockable ? "1":"0"));
			            commonSelectDialog.getListView().performItemClick(null, commonSelectDialog.getRecPosition(), 0);
					}
					else if("ACT_Config_TaxRate_Buy".equals(busiData.getActionName()))
					{
						JSONObject taxRateObject = busiData.getData();
						//赋值
						isOpenPurchaseTaxRate = taxRateObject.getJSONObject("Data").getInt("ConfigValue");
						// When purchase tax is off, the default rate becomes empty, and new lines
						// then compute their tax from that empty rate.
						if(isOpenPurchaseTaxRate == 1){
							defaultPurchaseTaxRate = taxRateObject.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultPurchaseTaxRate;
						}else{
							defaultPurchaseTaxRate = "";
						}
					}
					else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName()))
					{
						initReturnNo(busiData);
					}
					else if("ACT_BuyReturn_SaveBuyReturn".equals(busiData.getActionName()))
					{
						// On success the saved id is stored before backReload, which needs it for
						// the finished screen or the print preview.
						JSONObject rData = busiData.getData();

						Toast toast = Toast.makeText(this, rData.getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						toast.show();
						if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
							VdsAgent.showToast(toast);
						}
						savedReturnId = rData.getString("Data");
						backReload();
					}
					else if("ACT_Config_Sn".equals(busiData.getActionName()))
					{
						// Values other than 0 and 1 leave isOpenSn unchanged.
						int sn = busiData.getData().getJSONObject("Data").getInt("ConfigValue");
						if (sn == 0) {
							isOpenSn = false;
						}else if (sn == 1) {
							isOpenSn = true;
						}
					}
					else if("ACT_QueryMerchandiseByBarCode".equals(busiData.getActionName()))
					{
						scanResultData = busiData.getData();
						checkResultDataForScan(scanResultData);
					}
					else if("ACT_querySystemAllDefault".equals(busiData.getActionName()))
					{
						// In copy mode the defaults are ignored, so the copied warehouse, supplier
						// and account stay.
						if(getIntent().hasExtra("ReturnId"))
						{
							return;
						}
						
						JSONObject rData = busiData.getData().getJSONObject("Data");
						
						applySystemDefaults(rData);
					}
					else if("ACT_RealTime_IO".equals(busiData.getActionName())){
						JSONArray retData = busiData.getData().getJSONArray("Data");
						if(retData.length()>0)
						{ 
							int count = retData.length();
							for(int i = 0;i<count;i++){
								JSONObject map = retData.getJSONObject(i);
								if (map.getString("ConfigCode").equals("IsOpenIO")) {//系统配置（即进即出）
									IsOpenIO = map.getInt("ConfigValue");
								}
							}
						}
						querySOBState();
					} else if ("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
						handlePrintSetting(busiData);

					}else if("ACT_SaleOder_isUserHasWarehousePerm".equals(busiData.getActionName()))
					{
						handleUserWarehousePerm(busiData);
					}
				}
				else
				{
					if("ACT_BuyReturn_SaveBuyReturn".equals(busiData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(busiData.getActionName()))
					{
						isSubmitting = false;
					}

					String errorMsg = busiData.getData().getString(BusinessData.RP_Message);
					sendMessageToActivity(errorMsg, MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears the handler when the reply says the handler lacks permission for the warehouse.
	 */
	private void handleUserWarehousePerm(BusinessData busiData) throws JSONException {
		boolean isHasWarehousePerm = busiData.getData().getBoolean("Data");

		if(!isHasWarehousePerm)
		{
			buyUserId = "";
			buyUserDropDown.setText("", "");
		}
	}

	/**
	 * Applies the branch's defaults. The branch comes from the login when none is set. The first
	 * default warehouse replaces both warehouse and branch, or an empty list clears the warehouse.
	 * The supplier gets the first default or is cleared. The account is set only on the first
	 * reply. Because setBranch triggers this again, a branch change resets warehouse and supplier
	 * but keeps the chosen account.
	 */
	private void applySystemDefaults(JSONObject rData)
	{
		try
		{
			if(StringUtil.isStringEmpty(branchId))
			{
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
			}

			if (rData.has("DefaulstWarehouseList")) {
				JSONArray jsonDataWareHouse = rData.getJSONArray("DefaulstWarehouseList");
				if(jsonDataWareHouse.length()>0)
				{
					warehouseId = jsonDataWareHouse.getJSONObject(0).getString("WarehouseId");
					warehouseName = jsonDataWareHouse.getJSONObject(0).getString("WarehouseName");
					branchId = jsonDataWareHouse.getJSONObject(0).getString("BranchId");
					branchName = jsonDataWareHouse.getJSONObject(0).getString("BranchName");
					warehouseDropDown.setText(warehouseId, warehouseName);
					supplierSpinner.setWarehouseId(warehouseId);
					supplierSpinner.setBranchId(jsonDataWareHouse.getJSONObject(0).getString("BranchId"));
				}else
				{
					warehouseId = "";
					warehouseName = "";
					warehouseDropDown.setText("");
				}
			}

			supplierSpinner.setClickable(true);

			if(rData.has("DefaulstSupplierList"))
			{
				JSONArray jsonDataSupplier = rData.getJSONArray("DefaulstSupplierList");
				if(jsonDataSupplier.length() > 0)
				{
					supplierSpinner.setText(jsonDataSupplier.getJSONObject(0).getString("SupplierId"), jsonDataSupplier.getJSONObject(0).getString("SupplierName"));
				}else{
					supplierSpinner.setText("");
				}
			}else{
				supplierSpinner.setText("");
			}


			if (rData.has("DefaulstAccountList") && isFirstDefaultLoad) {
				JSONArray jsonDataAccount = rData.getJSONArray("DefaulstAccountList");
				if (jsonDataAccount.length() > 0) {
					accountId = jsonDataAccount.getJSONObject(0).getString("AccountId");

					accountDropDown.setText(accountId, jsonDataAccount.getJSONObject(0).getString("AccountName"));
				}
			}

			if(BusiUtil.getProductType() == 1)
			{
				branchDropDown.setText(branchId,branchName);
			}

			isFirstDefaultLoad = false;
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a barcode lookup. A found product whose line needs serials (serials on, SNManage not
	 * 0, IsOpenIO 0) opens the serial picker with request 21 and Position -1. Any other found
	 * product is added at count 1 and its buy price. No match shows a toast.
	 */
	public void checkResultDataForScan(JSONObject scanResultData)
	{
		try 
		{
			scanProductJson = scanResultData.getJSONObject(BusinessData.PARAM_DATA);
			if(scanResultData.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData"))
			{
				JSONObject scanResultJson = scanResultData.getJSONObject(BusinessData.PARAM_DATA);

				snManageType = scanResultJson.getInt("SNManage");

				//进货退货开启销售序列号且商品为序列号商品
				if(isOpenSn && snManageType != 0 && IsOpenIO == 0) {
					Intent intent = new Intent(WiseActions.SelectSn_Action);
					String productId = scanResultJson.getString("ProductId");
					intent.putExtra("ProductId", productId);
					intent.putExtra("snManage", snManageType);
					intent.putExtra("classType","addSale");
					intent.putExtra("WarehouseId", warehouseId);
					intent.putExtra("Position", -1);
					JSONArray otherSelect = filterSn(productId, null);
					if(otherSelect != null){
						intent.putExtra("OtherSelectedSn", otherSelect.toString());
					}
					startActivityForResult(intent, 21);
					awaitingSnResult = true;
				} else {
					addProductInforToListData(scanResultJson,1,null,"");
					showListView();
				}
			}
			else
			{
				AndroidUtil.showToastMessage(this, "未扫描到商品", Toast.LENGTH_LONG);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds a scanned or picked product as a line, or merges it into a matching line. Matching uses
	 * the product's UnitId and BuyPrice. A new line takes the cur* unit fields when IsMain is "0".
	 * Its price is the given price, else BuyPrice, else "0.00". Example: count 2 at price 8 with a
	 * 13 percent rate gives ReturnAmt 16, TaxAmt 2.08 and AfterTaxAmt 18.08. Any JSONException
	 * stops the method after printing.
	 */
	public void addProductInforToListData(JSONObject productJson,double returnCount,JSONArray snList,String price1)
	{
		if(listData == null)
			listData = new ArrayList<Map<String,Object>>();
		
		try
		{
			String productId = productJson.getString("ProductId");
			String buyPrice = productJson.getString("BuyPrice");
			boolean isContain = false;

			int index = findListIndex(productId,productJson.getString("UnitId"),buyPrice);

			if(index != -1)
			{
				isContain = true;
			}
			
			if(isContain)
			{
				Map<String,Object> map = listData.get(index);
				
				double existCount = StringUtil.strToDouble(map.get("ReturnCount").toString());
				double resultCount = StringUtil.add(existCount, returnCount);
				

				map.put("ReturnCount",StringUtil.doubleToStringForCount(resultCount,UserLoginInfo.getInstances().getCountDecimalDigits()));


				double returnAmt = StringUtil.mul(resultCount,StringUtil.strToDouble(buyPrice));
				taxRateStr = defaultPurchaseTaxRate;
				double taxAmt = StringUtil.mul(returnAmt,StringUtil.div(StringUtil.strToDouble(taxRateStr),100));
				lastTaxAmt = StringUtil.parseMoneyEdit(taxAmt + "", MoneyDecimalDigits);
				map.put("TaxAmt", lastTaxAmt);

				lastAfterTaxAmt = StringUtil.parseMoneyEdit((taxAmt + returnAmt) + "", MoneyDecimalDigits);
				map.put("AfterTaxAmt", lastAfterTaxAmt);

				map.put("ReturnAmt",StringUtil.parseMoneyEdit(returnAmt + "", MoneyDecimalDigits));
				// A merged serial line appends the product's SNList to the existing array and
				// caches the new serials. A line without SNList keeps only the new count.
				if (map.get("SNManage").toString().equals("1")) {
					if (map.containsKey("SNList")) {
						JSONArray snArray = (JSONArray)productJson.get("SNList");
						JSONArray oldSnArray = (JSONArray)(map.get("SNList"));
						for (int i = 0;i < snArray.length() ; i++){
							oldSnArray.put(snArray.get(i));
						}
						addSnToCache(productId,snArray);
					}
				}
			}else
			{
				Map<String,Object> infoMap = new HashMap<>();
				snManageType = productJson.getInt("SNManage");

				String productCode = productJson.getString("ProductCode");

				String isMainUnit = BusiUtil.getValue(productJson, "IsMain");
				String unitId = productJson.getString("UnitId");
				String unitName;
				String unitRatio;
				if ("0".equals(isMainUnit)) {
					unitName = productJson.getString("curUnitName");
					unitRatio = productJson.getString("curUnitRatio");
					unitId = productJson.getString("curUnitId");
				} else {
					unitName = productJson.getString("UnitName");
					unitRatio = productJson.getString("UnitRatio");
				}
				String productName = productJson.getString("ProductName");
				String price = StringUtil.isStringEmpty(price1) ? productJson.getString("BuyPrice") : price1;

				if(StringUtil.isStringEmpty(price))
				{
					price = "0.00";
				}

				String isDecimal = productJson.getString("IsDecimal");
				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				String actualStoreCount = productJson.getString("CurStoreCount");

				double originAmount = returnCount * StringUtil.strToDouble(price);

				taxRateStr = defaultPurchaseTaxRate;
				double taxAmt = StringUtil.strToDouble(taxRateStr) * originAmount / 100.0;
				lastTaxAmt = StringUtil.parseMoneyEdit(taxAmt + "", MoneyDecimalDigits);

				lastAfterTaxAmt = StringUtil.parseMoneyEdit((taxAmt + originAmount) + "", MoneyDecimalDigits);

				infoMap.put("UnitRatio", unitRatio);

				infoMap.put("SNManage", snManageType + "");
				infoMap.put("TaxRate", taxRateStr);
				infoMap.put("TaxAmt", lastTaxAmt);
				infoMap.put("AfterTaxAmt", lastAfterTaxAmt);

				infoMap.put("ProductCode", productCode);
				infoMap.put("ProductUnitName", unitName);
				infoMap.put("ProductUnit", unitId);
				infoMap.put("ProductName", productName);
				infoMap.put("ProductId", productId);

				infoMap.put("ReturnAmt", StringUtil.parseMoneyEdit(originAmount + "", MoneyDecimalDigits));
				infoMap.put("ReturnPrice", StringUtil.parseMoneyEdit(price,MoneyDecimalDigits));
				// The count is formatted with the money decimal digits, not the count digits.
				infoMap.put("ReturnCount", StringUtil.parseMoneyEdit(returnCount + "",MoneyDecimalDigits));

				infoMap.put("ContactId", contactId);
				infoMap.put("IsDecimal", isDecimal);
				infoMap.put("SOBId", sobId);
				infoMap.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
				infoMap.put("ReturnRemark", "");
				// An empty BuyId marks the line as added by hand rather than taken from a linked
				// bill.
				infoMap.put("BuyId", "");

				if (productJson.has("SNList"))
				{
					infoMap.put("SNList", productJson.getJSONArray("SNList"));

					addSnListToCache(productJson.getJSONArray("SNList"),productId);
				}
				infoMap.put("CurStoreCount",actualStoreCount);

				if(listData == null)
				{
					listData = new ArrayList<Map<String,Object>>();
				}
				listData.add(infoMap);
			}
			
			
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only when needReloadOnRestart is true. A linked bill whose id changed since the last
	 * load is queried again and the relate label changes; otherwise the layout refreshes from
	 * listData. When the flag is false, it is set true so the next return does reload.
	 */
	@Override
	protected void onRestart() {
		if (needReloadOnRestart) {

			if(relateBuy && !oldBuyId.equals(buyId))
			{
				try {
					if(StringUtil.isStringNotEmpty(buyId))
					{
						saleStorageBusiness.queryBuyById(buyId,"1");
						((TextView)findViewById(R.id.ll_relate_label)).setText("重新选择进货单");
						oldBuyId = buyId;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else
			{
				showListView();
			}

			restartPending = false;
		} else {
			needReloadOnRestart = true;
		}
		super.onRestart();
	}

	/**
	 * Pairs with the register call in onCreate, so a destroyed instance gets no further events.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * 初始化供应商列表
	 */
	public void initSupplier(BusinessData data) throws JSONException
	{
		JSONArray jsonData = data.getData().getJSONArray(BusinessData.PARAM_DATA);
		supplierSpinner.setDataArray(jsonData);
	}

	/**
	 * Switches the layout by whether lines exist. With lines, it shows the product summary,
	 * recomputes the totals, and locks branch and warehouse by removing the branch listener and
	 * hiding the warehouse picker. Without lines, it shows the add-product entry, restores the
	 * relate layout only in display mode "1", and re-enables the branch picker for admins and
	 * system-branch users. The keyboard is kept hidden in both cases.
	 */
	public void showListView() {
		if (listData.size() > 0) {
			findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
			findViewById(R.id.base_five).setVisibility(View.VISIBLE);
			findViewById(R.id.base_one).setVisibility(View.GONE);
			findViewById(R.id.base_three).setVisibility(View.GONE);
			findViewById(R.id.base_four_info).setVisibility(View.GONE);
			findViewById(R.id.add_product).setVisibility(View.GONE);
			findViewById(R.id.selected_product).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_base_four).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.base_data_title).setVisibility(View.GONE);
			findViewById(R.id.ll_supplier_top).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.warehouse_name)).setText(warehouseName);
			findViewById(R.id.warehouse_bottom_line).setVisibility(View.GONE);
			calculateMoney();

			branchDropDown.setOnClickListener(null);

			branchDropDown.setArrawVisible(false);
			
			warehouseDropDown.setVisibility(View.GONE);
		} else {
			if (displayMode.equals("1")) {
				findViewById(R.id.base_three).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_base_four).setVisibility(View.GONE);
				findViewById(R.id.base_five).setVisibility(View.GONE);
			}
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			findViewById(R.id.add_product).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_product).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txt_product_tip)).setText("");
			if(UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch())
			{
				branchDropDown.setOnClickListener(this);
				branchDropDown.setArrawVisible(true);
			}
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Redraws every line row from listData and binds its controls. Each row captures its list
	 * index as position, which the row click, delete, plus, minus and count watcher all use.
	 * Serial lines, with serials on and IsOpenIO 0, hide plus and minus, disable typing and show
	 * the serial button instead.
	 */
	private void showProductList(){
		LinearLayout listViewLayout = (LinearLayout)findViewById(R.id.listView);

		listViewLayout.removeAllViews();

		productItemViews = new ArrayList<View>();

		int listSize = listData.size();

		for(int i = 0; i < listSize ; i++)
		{
			final View view = getLayoutInflater().inflate(R.layout.return_add_product_item, null);

			productItemViews.add(view);

			final Map<String,Object> infoMap = listData.get(i);

			if(i == 0) {
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}

			String productForm  = "";
			if(infoMap.containsKey(SaleModifyDataAdapter.PARAM_ProductForm))
			{
				productForm = String.valueOf(infoMap.get(SaleModifyDataAdapter.PARAM_ProductForm)) ;
			}
			String articleNumberStr = "";
			if (infoMap.containsKey("PropertyList")){
				articleNumberStr = BusiUtil.formatPropertyList(infoMap.get("PropertyList").toString());
			}
			((TextView) view.findViewById(R.id.productName)).setText(String.valueOf(infoMap.get(SaleModifyDataAdapter.PARAM_ProductName)) +
					(StringUtil.isStringEmpty(productForm)==true ? "" : "/" + productForm) +
					(StringUtil.isStringEmpty(articleNumberStr) == true ? "" : "/" + articleNumberStr));
			final String productId = infoMap.get(SaleModifyDataAdapter.PARAM_ProductId).toString();

			TextView price = (TextView)view.findViewById(R.id.price);

			final ImageView shortBtn = (ImageView)view.findViewById(R.id.short_btn);
			final ImageView plusBtn = (ImageView)view.findViewById(R.id.plus_btn);

			final EditText amount = (EditText)view.findViewById(R.id.amount);

			// The limits are keyed by the row's current index, so the maps are rebuilt on every
			// redraw.
			noReturnCounts.put(i, StringUtil.strToDouble(BusiUtil.getValueFromMap(infoMap,ReturnedPurchasedDetailDataAdapter.PARAM_NoReturnCount)));
			alreadyIOCounts.put(i, StringUtil.strToDouble(BusiUtil.getValueFromMap(infoMap,ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount)));


			stockCountStr = StringUtil.getStockCount(BusiUtil.getValueFromMap(infoMap,ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount));


			final Button mustAddSnButton = (Button) view.findViewById(R.id.must_add_sn_btn);
			if (infoMap.containsKey("SNManage")) {
				// Rows without SNManage keep the value left by the previous row or by the last
				// add.
				snManageType = StringUtil.StringToInt(BusiUtil.getValueFromMap(infoMap,"SNManage"));
			}
			if (snManageType !=0 &&isOpenSn && IsOpenIO == 0) {
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				mustAddSnButton.setVisibility(View.VISIBLE);
				amount.setEnabled(false);
			}

			mustAddSnButton.setTag(i);
			final int position = i;
			mustAddSnButton.setOnClickListener(v -> startSnSelect(productId,infoMap,mustAddSnButton,v));
			price.setText(StringUtil.parseMoneySplitView(infoMap.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice) + "",MoneyDecimalDigits));

			String unitName = infoMap.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString();
			String countStr = StringUtil.getCountByUnit(StringUtil.objectToDoubleString(infoMap.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount)),infoMap.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
			((TextView)view.findViewById(R.id.count)).setText(countStr + unitName);
			amount.setText(countStr);
			if(relateBuy)
			{
				((TextView)view.findViewById(R.id.count)).setText(countStr + unitName);
			}
			LinearLayout listViewItem = (LinearLayout)view.findViewById(R.id.item_main);
			infoMap.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt).toString();
			// Runs only when stock is not moved in real time. After a serial pick, the row at
			// snButtonPosition gets the serials and a count equal to their number; example: four
			// serials give count 4 and ReturnAmt of 4 times the price. Every row in this pass then
			// writes its field's count and amount back into its map.
			if(!UserLoginInfo.getInstances().getIsOpenIO()){
				if(selectedSnArray != null){
					if(i == snButtonPosition){
						amount.setText(StringUtil.formatCount(StringUtil.strToDouble("" + selectedSnArray.length()), UserLoginInfo.getInstances().getCountDecimalDigits()));

						infoMap.put("SNList", selectedSnArray);

					}
					infoMap.put("ReturnCount", amount.getText().toString());
					calculateMoney();
					infoMap.put("ReturnAmt", StringUtil.doubleToString(StringUtil.mul(StringUtil.strToDouble(amount.getText().toString()), StringUtil.strToDouble(infoMap.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString()))));
					((TextView)view.findViewById(R.id.count)).setText(amount.getText().toString() + infoMap.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
				}else{
					// A row with stored serials sets selectedSnArray, so the following rows in the
					// same pass take the branch above.
					if(infoMap.containsKey("SNList")){
						JSONArray snArray = new JSONArray();
						try {
							snArray = new JSONArray(infoMap.get("SNList").toString());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (snArray.length() > 0) {
							selectedSnArray = snArray;
							if(i == snButtonPosition){
								amount.setText(StringUtil.formatCount(StringUtil.strToDouble("" + selectedSnArray.length()), UserLoginInfo.getInstances().getCountDecimalDigits()));

							}
							infoMap.put("ReturnCount", amount.getText().toString());
							calculateMoney();
							infoMap.put("ReturnAmt", StringUtil.doubleToString(StringUtil.strToDouble(amount.getText().toString()) * StringUtil.strToDouble(infoMap.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString())));
							((TextView)view.findViewById(R.id.count)).setText(amount.getText().toString() + infoMap.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
						}
					}
				}
			}
			// Opens the line editor with the line's data and position. needReloadOnRestart is set
			// so onRestart refreshes the layout when the editor returns.
			listViewItem.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent();
					intent.putExtra("ProductId", productId);
					intent.putExtra("WarehouseId",warehouseId);
					intent.putExtra("BranchName",branchName);
					intent.putExtra("WarehouseName",warehouseDropDown.getText());
					intent.putExtra("ReturnCount", infoMap.get(PurchasedModifyDataAdapter.PARAM_ReturnCount).toString());
					intent.putExtra("ReturnPrice", infoMap.get(PurchasedModifyDataAdapter.PARAM_ReturnPrice).toString());
					intent.putExtra("TaxRate", infoMap.get(PurchasedModifyDataAdapter.PARAM_TaxRate).toString());
					if (infoMap.containsKey(PurchasedModifyDataAdapter.PARAM_NoReturnCount)) {
						intent.putExtra("NoReturnCount", infoMap.get(PurchasedModifyDataAdapter.PARAM_NoReturnCount).toString());
					}
					if(infoMap.containsKey(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount) && StringUtil.isStringNotEmpty(infoMap.get(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount).toString()))
					{
						intent.putExtra("AlreadyIOCount",infoMap.get(ReturnedPurchasedDetailDataAdapter.PARAM_AlreadyIOCount).toString());

						intent.putExtra("AlreadyReturnCount",StringUtil.strToDouble(infoMap.get("AlreadyReturnCount").toString()).doubleValue());
					}

					intent.putExtra("TaxAmt", infoMap.get(PurchasedModifyDataAdapter.PARAM_TaxAmt).toString());
					intent.putExtra("UnitId", infoMap.get(PurchasedModifyDataAdapter.PARAM_ProductUnit).toString());
					intent.putExtra("UnitName", infoMap.get(PurchasedModifyDataAdapter.PARAM_ProductUnitName).toString());
					intent.putExtra("IsDecimal", infoMap.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString());
					intent.putExtra("UnitRatio", BusiUtil.getValueFromMap(infoMap,"UnitRatio"));

					intent.putExtra("ActionType", WiseActions.BuyReturnAdd_Action);
					if(infoMap.containsKey("ReturnRemark"))
					{
						intent.putExtra("ReturnRemark", infoMap.get("ReturnRemark").toString());
					}

					if(infoMap.containsKey("UnitList")) {
						intent.putExtra("UnitList", infoMap.get("UnitList").toString());
					}

					// BuyDetailId is sent only for lines from a linked bill.
					if (relateBuy) {
						intent.putExtra("BuyDetailId", infoMap.get(PurchasedModifyDataAdapter.PARAM_Id).toString());
					}
					intent.putExtra("Position",position);
					if (infoMap.containsKey("SNList")) {
						try {
							intent.putExtra("SNList",
									new JSONArray(infoMap.get("SNList").toString()).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					intent.putExtra("PriceType", StringUtil.replaceNullStr(BusiUtil.getValueFromMap(infoMap,"PriceType"),"1"));
					intent.putExtra("ContactName",supplierSpinner.getText());
					selectedSnArray = null;

					needReloadOnRestart = true;
					intent.setAction(WiseActions.BuyReturnProductEdit_Action);
					baseAct.startActivity(intent);
				}
			});

			final EditText countInput = amount;
			final View itemView = view;
			final Map<String,Object> listMap = infoMap;

			double noReturnCount = noReturnCounts.get(i).doubleValue();
			double alreadyIOCount = alreadyIOCounts.get(i).doubleValue();
			updateCountButtons(countInput,shortBtn,plusBtn,noReturnCount,alreadyIOCount);

			// Deleting a row first removes its serials from the shared cache when serials are on,
			// IsOpenIO is 0 and snManageType is non-zero. It then removes the view and the list
			// entry at the captured position and refreshes the layout.
			listViewItem.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					confirm("确定要删除选中的退货商品吗？", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							if(isOpenSn&& snManageType != 0)
							{
								if (IsOpenIO == 0) {
									removeSnFromCache(position);
								}

							}
							selectedSnArray = null;
							productItemViews.remove(position);
							listViewLayout.removeView(view);
							PurchasedReturnAddActivity.listData.remove(position);
							showListView();
						}
					});
					return true;
				}
			});

			shortBtn.setOnClickListener(v -> decreaseCount(countInput, shortBtn, plusBtn, position, itemView, listMap, v));
			plusBtn.setOnClickListener(v -> increaseCount(countInput, position, shortBtn, plusBtn, itemView, listMap, v) );
			// Checks each count edit. Decimals on whole-number units are cut to an integer, and an
			// empty field is ignored. An invalid number resets to 1, and a count above
			// NoReturnCount is clamped to it. Each of these setText calls runs the watcher again.
			// Example: with a limit of 5, typing 7 sets 5, and the re-run stores 5 with its amount
			// and updates the totals and buttons.
			countInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(s.toString().contains(".") && infoMap.get(PurchasedModifyDataAdapter.PARAM_IsDecimal).toString().equals("0"))
					{
						AndroidUtil.showToastMessage(baseAct, "单位为 " + infoMap.get(PurchasedModifyDataAdapter.PARAM_ProductUnitName).toString() + " 时，商品数量不能为小数", Toast.LENGTH_SHORT);
						countInput.setText(StringUtil.doubleStrToIntStr(s.toString()));
						Selection.setSelection(countInput.getText(), countInput.getText().length());
					}

					if(StringUtil.isStringEmpty(countInput.getText().toString()))
					{
						return;
					}

					if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(countInput.getText().toString()))
					{
						AndroidUtil.showToastMessage(PurchasedReturnAddActivity.this, getString(R.string.count_format_error_tip), Toast.LENGTH_LONG);
						countInput.setText("1");
						return;
					}

					if (StringUtil.strToDouble(countInput.getText().toString()) > noReturnCounts.get(position)) {
						countInput.setText(StringUtil.formatCount(noReturnCounts.get(position), UserLoginInfo.getInstances().getCountDecimalDigits()));
				    	return ;
					}
					else
					{
						listMap.put("ReturnCount", countInput.getText().toString());
						listMap.put("ReturnAmt", StringUtil.doubleToString(StringUtil.strToDouble(countInput.getText().toString()) * StringUtil.strToDouble(listMap.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnPrice).toString())));
						calculateMoney();
						updateCountButtons(countInput, shortBtn, plusBtn, noReturnCounts.get(position), alreadyIOCounts.get(position));
						((TextView) itemView.findViewById(R.id.count)).setText(countInput.getText() + listMap.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
					}
				}

				@Override
				public void afterTextChanged(Editable s){}
			});

			listViewLayout.addView(view);
		}
	}

	/**
	 * Opens the serial picker for a row with request 22. snButtonPosition records which row the
	 * result belongs to.
	 */
	private void startSnSelect(String productId,Map map,Button mustAddSnButton,View v) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.SelectSn_Action);
		intent.putExtra("ProductId", productId);
		intent.putExtra("classType","addBuyReturnforM");
		intent.putExtra("WarehouseId", warehouseId);
		intent.putExtra("SNList",BusiUtil.getValueFromMap(map,"SNList"));
		snButtonPosition = (Integer)mustAddSnButton.getTag();
		intent.putExtra("BuyDetailId", BusiUtil.getValueFromMap(map,SaleModifyDataAdapter.PARAM_Id));
		startActivityForResult(intent, 22);
	}

	/**
	 * Lowers the count by 1 only when it is above 1. Example: 3 becomes 2 and 1.5 becomes 0.5,
	 * while 1 stays. The setText fires the row's watcher, which stores the new count and amount
	 * before the buttons and totals update.
	 */
	private void decreaseCount(EditText countInput, ImageView shortBtn, ImageView plusBtn, int position, View itemView,Map listMap,View v) {
		String amount = countInput.getText().toString();
		if (StringUtil.strToDouble(amount) <= 1) {
			return;
		}

		try{
			if (StringUtil.isStringEmpty(amount)) {
				countInput.setText("0");
			} else {
				if (StringUtil.strToDouble(amount) > 1) {
					countInput.setText(StringUtil.formatCount(StringUtil.strToDouble(amount) - 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
				}
			}
		}catch(Exception e)
		{
			countInput.setText("0");
		}

		updateCountButtons(countInput,shortBtn,plusBtn,noReturnCounts.get(position),alreadyIOCounts.get(position));
		calculateMoney();
		((TextView)itemView.findViewById(R.id.count)).setText(countInput.getText().toString() + listMap.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
	}

	/**
	 * Raises the count by 1 unless either limit is already at or below it. Example: NoReturnCount
	 * 5, AlreadyIOCount 4 and a count of 4 block the increase. The row's watcher stores the new
	 * value as with the minus button.
	 */
	private void increaseCount(EditText countInput, int position, ImageView shortBtn, ImageView plusBtn, View itemView,Map listMap,View v) {
		String amount = countInput.getText().toString();
		if (noReturnCounts.get(position) <= StringUtil.strToDouble(amount) || alreadyIOCounts.get(position) <= StringUtil.strToDouble(amount)) {
			return;
		}

		try{
			if (StringUtil.isStringEmpty(amount)) {
				countInput.setText("1");
			} else {
				countInput.setText(StringUtil.formatCount(StringUtil.strToDouble(amount) + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
			}
		}catch(Exception e)
		{
			countInput.setText("1");
		}
		updateCountButtons(countInput,shortBtn,plusBtn,noReturnCounts.get(position),alreadyIOCounts.get(position));
		calculateMoney();
		((TextView)itemView.findViewById(R.id.count)).setText(countInput.getText().toString() + listMap.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
	}

	/**
	 * Removes a line's serials from the shared cache. SNList may be stored as a string or a
	 * JSONArray. Each SerialId found in the product's cached list is removed through
	 * SaleAddActivity.removeSnFromAllSnMap. Lines without SNList do nothing.
	 */
	private void removeSnFromCache(int position){
		Map infoMap = listData.get(position);
		String productId = infoMap.get("ProductId").toString();
		JSONArray snList = null;
		if (infoMap.containsKey("SNList")){
			if(infoMap.get("SNList")instanceof String)
			{
				try {
					snList = new JSONArray(infoMap.get("SNList").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				snList =  (JSONArray)infoMap.get("SNList");
			}
		}else {
			return;
		}

		if (snList == null) {
			return;
		}

		for(int i = 0; i < snList.length(); i++)
		{
			try {
				JSONObject snJsonObj = snList.getJSONObject(i);
				String serialId = snJsonObj.getString("SerialId");
				boolean isSelect = false;
				if (allSnMap != null && allSnMap.containsKey(productId)) {
					List<JSONObject> list = allSnMap.get(productId);
					for(int j = 0; j < list.size(); j++){
						if (list.get(j).getString("SerialId").equals(serialId)) {
							isSelect = true;
							break;
						}
					}
				}
				if (isSelect) {
					SaleAddActivity.removeSnFromAllSnMap(productId,serialId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
	/**
	 * Totals all lines: pre-tax amount, tax-inclusive amount (amount plus rate × amount / 100) and
	 * item count. It writes should-return and received amounts with the other fee added. Example:
	 * lines of 50 at 13 percent and 20 at 0 percent give 70 pre-tax, 76.5 with tax and 6.5 tax. A
	 * fee of 5 then makes 81.5 with tax on, or 75 with it off. The received amount is always reset
	 * to equal should-return.
	 */
	public void calculateMoney()
	{
		Double totalBuyAmt = 0.0;
		Double productCount = 0.0;
		Double returnAmtWithTaxAmt = 0.0;
		
		for (Map<String,Object> map : listData) 
		{
			double resultAmt = StringUtil.strToDouble(String.valueOf(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnAmt)));
			double taxRate = StringUtil.strToDouble(String.valueOf(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_TaxRate)));
			double n = StringUtil.strToDouble(String.valueOf(map.get(ReturnedPurchasedDetailDataAdapter.PARAM_ReturnCount)));
			totalBuyAmt += resultAmt;
			returnAmtWithTaxAmt += resultAmt + taxRate * resultAmt / 100;

			productCount = DoubleUtil.add(productCount.doubleValue(), n);
		}

		String otherAmt = ((FormEditText)findViewById(R.id.otherAmt)).getText();
		totalWithTaxAmt = StringUtil.parseMoneyEdit(returnAmtWithTaxAmt + "", MoneyDecimalDigits);
		//合计钱
		productTotalAmt = StringUtil.parseMoneyView(totalBuyAmt + "", MoneyDecimalDigits);
		((TextView)findViewById(R.id.total_product_count)).setText("共" + StringUtil.formatCount(productCount.doubleValue(), UserLoginInfo.getInstances().getCountDecimalDigits()) + "件");
		//带税
		if (isOpenPurchaseTaxRate == 1) {
			//应付金额
			String shouldPayAmtWithTax = StringUtil.parseMoneyEdit((returnAmtWithTaxAmt + StringUtil.strToDouble(otherAmt)) + "", MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(shouldPayAmtWithTax);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setIntBold();
			((FormEditText)findViewById(R.id.realReceAmt)).setText(shouldPayAmtWithTax);
			((TextView)findViewById(R.id.saleAmt)).setText(productTotalAmt);
			//价格税显示
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.otherAmt)).setShowline(true);
			((FormEditText)findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit("" + (returnAmtWithTaxAmt - totalBuyAmt), MoneyDecimalDigits));
		}else{
			((TextView)findViewById(R.id.saleAmt)).setText(StringUtil.parseMoneyView(totalBuyAmt + "", MoneyDecimalDigits));
			String shouldPayAmt = StringUtil.parseMoneyEdit((totalBuyAmt + StringUtil.strToDouble(otherAmt)) + "", MoneyDecimalDigits);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setText(shouldPayAmt);
			((FormEditText)findViewById(R.id.shouldReturnAmt_txt)).setIntBold();
			((FormEditText)findViewById(R.id.realReceAmt)).setText(shouldPayAmt);
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			((FormEditText)findViewById(R.id.otherAmt)).setShowline(false);
		}
	}

	/**
	 * Back is consumed and routed through the same exit confirmation as the title-bar back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With no lines the screen closes at once. Otherwise a dialog asks first, and confirming
	 * clears buyId, the serial cache and the preselected serials before closing.
	 */
	private void confirmExit()
	{
		if(listData.size() <= 0)
		{
			finish();
			listData.clear();
		}else {
			Dialog dialog = AndroidUtil.initSureDialog(0, PurchasedReturnAddActivity.this, "即将退出新增进货退货单，您的数据未保存，是否确认退出？", "继续结算", "确认退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					buyId = "";
					allSnMap = null;
					finish();
					perSelectedSerialIds = null;
				}
			}, false);

			dialog.show();
			if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
				VdsAgent.showDialog(dialog);
			}
		}
	}

	/**
	 * Product type 2 falls back to the login's default warehouse. Other types need a chosen
	 * warehouse and get a toast otherwise.
	 */
	private boolean checkWarehouseSelected() {
		if(StringUtil.isStringNotEmpty(warehouseId))
		{
			return true;
		}else
		{
			if(StringUtil.isStringEmpty(warehouseId))
			{
				if(2 == BusiUtil.getProductType())
				{
					warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
					warehouseName = "默认仓库";
					return true;
				}
				Toast toast = Toast.makeText(baseAct, "请先选择入库仓库", Toast.LENGTH_LONG);
				toast.show();
				if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
					VdsAgent.showToast(toast);
				}
				return false;
			}
		}

		return false;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Both bill-linking entries set relateBuy. The list page returns through onRestart; the
		// scanner returns through request 30.
		if (v.getId() == R.id.relation_sale) {
			gotoSelectBuyListPage();
			relateBuy = true;
		}
		
		else if(v.getId() == R.id.code_btn)
		{
			Intent intent = new Intent(WiseActions.Scan_Action);
			intent.putExtra("Searchkey",true);
			intent.putExtra("ScanHint","请扫描 单据编号");
			startActivityForResult(intent, 30);
			relateBuy = true;
		}
		else if(v.getId() == R.id.add_product)
		{
			if(checkWarehouseSelected())
			{
				// With purchase tax on, the rate is reset to the default before picking, so new
				// lines match and compute with it.
				if(isOpenPurchaseTaxRate == 1)
				{
					taxRateStr = defaultPurchaseTaxRate;
				}

				launchProductSelect(ProductSelectActivity.class);
				needReloadOnRestart = true;
				relateBuy = false;
			}
		}
		else if(v.getId() == R.id.selected_product)
		{
			launchProductSelect(ProductSelectedListActivity.class);
		}
		else if (v.getId() == R.id.ll_add_product_code_btn)
		{
			if (checkWarehouseSelected()) {
				//重置多品商品序列号数据
				snJSONArrayPerMerchandise = null;
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				intent.putExtra("class", "PurchasedReturnAddActivity");
				intent.putExtra("IsBusiContinuousScan", true);
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("WarehouseName", warehouseName);
				intent.putExtra("BranchName", branchName);
				intent.putExtra("ContactName", supplierSpinner.getText());
				intent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
				intent.putExtra("BillType", 5);
				startActivityForResult(intent, 10);
				relateBuy = false;
			}
		}
		else if(v.getId() == R.id.more_btn)
		{
			LinearLayout moreInfoLayout = (LinearLayout)findViewById(R.id.more_info);
			Button moreBtnLayout = (Button)findViewById(R.id.more_btn);
			
			moreInfoLayout.setVisibility(View.VISIBLE);
			moreBtnLayout.setVisibility(View.GONE);
		}
		else if(v.getId() == R.id.type_img)
		{
			// Toggles only between modes "0" and "1". A copied return in mode "2" ignores the tap.
			if("0".equals(displayMode))
			{
				displayMode = "1";
				
				findViewById(R.id.relate_tip).setVisibility(View.VISIBLE);
				typeImageView.setImageResource(R.drawable.able);
				findViewById(R.id.base_three).setVisibility(View.VISIBLE);

				findViewById(R.id.ll_base_four).setVisibility(View.GONE);
				
				findViewById(R.id.base_five).setVisibility(View.GONE);
			}else if("1".equals(displayMode))
			{
				displayMode = "0";
				
				findViewById(R.id.relate_tip).setVisibility(View.GONE);
				typeImageView.setImageResource(R.drawable.unable);
				findViewById(R.id.base_three).setVisibility(View.GONE);

				findViewById(R.id.ll_base_four).setVisibility(View.VISIBLE);
				
				findViewById(R.id.base_five).setVisibility(View.VISIBLE);
			}
		}
		else if(v.getId() == R.id.show_base_data)
		{
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			findViewById(R.id.base_four_info).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_base_four).setVisibility(View.VISIBLE);

			findViewById(R.id.base_data_title).setVisibility(View.GONE);

			warehouseDropDown.setDisable(false);
			warehouseDropDown.setOnClickListener(null);

			billNoInput.setState(false,false);

			billNoInput.setVisibility(View.VISIBLE);

			if(StringUtil.isStringNotEmpty(buyId))
			{
				buyNoInput.setVisibility(View.VISIBLE);
				buyNoInput.setState(false,false);
			}
		}
		else if(v.getId() == R.id.remark_btn)
		{
			final EditSendDialog dialog = new EditSendDialog(this,true);

			dialog.getBtn_cancel_remark().setOnClickListener((view) -> cancelNewRemark(dialog,view));

			dialog.getBtn_save_remark().setOnClickListener((view) -> saveNewRemark(dialog,view));

			dialog.show();
			boolean shown = false;
			if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V", "android/app/Dialog")) {
				VdsAgent.showDialog((Dialog) dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V", "android/widget/Toast")) {
				VdsAgent.showToast((Toast) (Object) dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V", "android/app/TimePickerDialog")) {
				VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V", "android/widget/PopupMenu")) {
				VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
			}
		}
		else if(v.getId() == R.id.ll_returnRemark)
		{
			final EditSendDialog dialog = new EditSendDialog(this,true);
			dialog.getSaleRemark().setText(((TextView)findViewById(R.id.returnRemark)).getText().toString());
			dialog.getBtn_cancel_remark().setOnClickListener((view) -> cancelEditedRemark(dialog,view));

			dialog.getBtn_save_remark().setOnClickListener((view) -> saveEditedRemark(dialog,view));

			dialog.show();
			boolean shown = false;
			if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V", "android/app/Dialog")) {
				VdsAgent.showDialog((Dialog) dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V", "android/widget/Toast")) {
				VdsAgent.showToast((Toast) (Object) dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V", "android/app/TimePickerDialog")) {
				VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/EditSendDialog", "show", "()V", "android/widget/PopupMenu")) {
				VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
			}
		}
		else if(v.getId() == R.id.warehouse_spinner)
		{

			// Queries the warehouses again when nothing is cached, for product type 1, or after a
			// locked warehouse was picked. Otherwise the cached list is reused, with a toast when
			// it is empty.
			if(warehouseListJson.length() == 0 || BusiUtil.getProductType() == 1 || !warehouseUnlockable){
				WarehouseRepository.queryWareHouseDropDownList(json -> showWarehouseDialog(json),branchId,1,Integer.MAX_VALUE,UserLoginInfo.getInstances().getUserId(),"0","1");
			}else{
				try {

					if(warehouseListJson.getJSONArray("Data").length() == 0)
					{
						AndroidUtil.showToast("您无可选的仓库");
						return;
					}

					commonSelectDialog = new CommonSelectDialog(this, 6, 2, branchId, warehouseListJson, new CommonSelectDialog.ICallBack() {
						@Override
						public void setBranch(String id, String name) {

							PurchasedReturnAddActivity.this.setBranch(id, name);
						}

						@Override
						public void setAccount(String id, String value, String name) {

							PurchasedReturnAddActivity.this.setAccount(id, value, name);
						}

						@Override
						public void setWarehouse(String id, String value, String name) {

							PurchasedReturnAddActivity.this.setWarehouse(id, value, name);
						}
					});
					commonSelectDialog.setSelectId(warehouseId);
					commonSelectDialog.show();
					boolean shown = false;
					if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/Dialog")) {
						VdsAgent.showDialog((Dialog) commonSelectDialog);
						shown = true;
					}
					if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/Toast")) {
						VdsAgent.showToast((Toast) (Object) commonSelectDialog);
						shown = true;
					}
					if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/TimePickerDialog")) {
						VdsAgent.showDialog((TimePickerDialog) (Object) commonSelectDialog);
						shown = true;
					}
					if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/PopupMenu")) {
						VdsAgent.showPopupMenu((PopupMenu) (Object) commonSelectDialog);
					}
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if(v.getId() == R.id.account)
		{
			// Accounts are queried once and then reused from the cache. Clearing
			// needReloadOnRestart keeps the next onRestart from reloading.
			if (accountListJson.length() == 0) {
				AccountRepository.queryAccountDropDownList(json -> showAccountDialog(json),UserLoginInfo.getInstances().getBranchId(),1,Integer.MAX_VALUE,false,false,false);
			}else{
				commonSelectDialog = new CommonSelectDialog(this, 6, 1, UserLoginInfo.getInstances().getBranchId(), accountListJson, new CommonSelectDialog.ICallBack() {
					@Override
					public void setBranch(String id, String name) {

						PurchasedReturnAddActivity.this.setBranch(id, name);
					}

					@Override
					public void setAccount(String id, String value, String name) {

						PurchasedReturnAddActivity.this.setAccount(id, value, name);
					}

					@Override
					public void setWarehouse(String id, String value, String name) {

						PurchasedReturnAddActivity.this.setWarehouse(id, value, name);
					}
				});
				commonSelectDialog.setSelectId(accountId);
				commonSelectDialog.show();
				boolean shown = false;
				if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/Dialog")) {
					VdsAgent.showDialog((Dialog) commonSelectDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/Toast")) {
					VdsAgent.showToast((Toast) (Object) commonSelectDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/TimePickerDialog")) {
					VdsAgent.showDialog((TimePickerDialog) (Object) commonSelectDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/PopupMenu")) {
					VdsAgent.showPopupMenu((PopupMenu) (Object) commonSelectDialog);
				}
			}
			needReloadOnRestart = false;
		}else if(v.getId() == R.id.branch)
		{
			if(branchListJson.length() == 0){
				BranchRepository.queryBranchList(json -> showBranchDialog(json));
			}else{

				commonSelectDialog = new CommonSelectDialog(this, 6, 3, branchId, branchListJson, new CommonSelectDialog.ICallBack() {
					@Override
					public void setBranch(String id, String name) {

						PurchasedReturnAddActivity.this.setBranch(id, name);
					}

					@Override
					public void setAccount(String id, String value, String name) {

						PurchasedReturnAddActivity.this.setAccount(id, value, name);
					}

					@Override
					public void setWarehouse(String id, String value, String name) {

						PurchasedReturnAddActivity.this.setWarehouse(id, value, name);
					}
				});
				commonSelectDialog.setSelectId(branchId);
				commonSelectDialog.show();
				boolean shown = false;
				if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/Dialog")) {
					VdsAgent.showDialog((Dialog) commonSelectDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/Toast")) {
					VdsAgent.showToast((Toast) (Object) commonSelectDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/TimePickerDialog")) {
					VdsAgent.showDialog((TimePickerDialog) (Object) commonSelectDialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/PopupMenu")) {
					VdsAgent.showPopupMenu((PopupMenu) (Object) commonSelectDialog);
				}
			}
		}else if(v.getId() == R.id.buyUser)
		{
			// Opens the handler picker with request 3, preselecting the current handler or the
			// logged-in user. Clearing needReloadOnRestart keeps the next onRestart from
			// reloading.
			Intent intent = new Intent();
			intent.putExtra("SelectedId",StringUtil.isStringEmpty(buyUserId) ? UserLoginInfo.getInstances().getUserId() : buyUserId);
			intent.putExtra("ActionType", "3");
			intent.putExtra("SelectType","1");
			intent.putExtra("ClassType", WiseActions.BuyAdd_Action);
			intent.putExtra("WarehouseId",warehouseId);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			intent.putExtra("VerifyWarehousePerm",buyUserDropDown.getVerifyWarehousePerm());
			startActivityForResult(intent, 3);
			needReloadOnRestart = false;
		}
	}

	/**
	 * Cancelling a new remark clears the text and leaves the add-remark button visible.
	 */
	private void cancelNewRemark(EditSendDialog dialog,View view) {
		((TextView)findViewById(R.id.returnRemark)).setText("");
		dialog.dismiss();
	}

	/**
	 * An empty remark is refused with a toast. Otherwise the remark box replaces the add button.
	 */
	private void saveNewRemark(EditSendDialog dialog, View view) {
		if (StringUtil.isStringEmpty(dialog.getSaleRemark().getText())) {
			AndroidUtil.showToast("请输入备注信息");
			return;
		}
		findViewById(R.id.ll_returnRemark).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.returnRemark)).setText(dialog.getSaleRemark().getText());
		findViewById(R.id.remark_btn).setVisibility(View.GONE);
		dialog.dismiss();
	}

	/**
	 * Cancelling an edit drops the remark entirely and brings back the add-remark button.
	 */
	private void cancelEditedRemark(EditSendDialog dialog, View view) {
		((TextView)findViewById(R.id.returnRemark)).setText("");
		findViewById(R.id.ll_returnRemark).setVisibility(View.GONE);
		findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
		dialog.dismiss();
	}

	private void saveEditedRemark(EditSendDialog dialog, View view) {
		if (StringUtil.isStringEmpty(dialog.getSaleRemark().getText())) {
			AndroidUtil.showToast("请输入备注信息");
			return;
		}
		((TextView) findViewById(R.id.returnRemark)).setText(dialog.getSaleRemark().getText());

		dialog.dismiss();
	}

	/**
	 * Caches the warehouse reply, then shows the select dialog preselected on the current
	 * warehouse, or a toast when the list is empty. All three dialog callbacks route to this
	 * activity's setters.
	 */
	private void showWarehouseDialog(JSONObject aa) throws JSONException {
		warehouseListJson = aa;
		if(warehouseListJson.getJSONArray("Data").length() == 0)
		{
			AndroidUtil.showToast("您无可选的仓库");
			return;
		}

		commonSelectDialog = new CommonSelectDialog(this, 6, 2, branchId, aa, new CommonSelectDialog.ICallBack() {
			@Override
			public void setBranch(String id, String name) {

				PurchasedReturnAddActivity.this.setBranch(id, name);
			}

			@Override
			public void setAccount(String id, String value, String name) {

				PurchasedReturnAddActivity.this.setAccount(id, value, name);
			}

			@Override
			public void setWarehouse(String id, String value, String name) {

				PurchasedReturnAddActivity.this.setWarehouse(id, value, name);
			}
		});
		commonSelectDialog.setSelectId(warehouseId);
		commonSelectDialog.show();
		boolean shown = false;
		if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/Dialog")) {
			VdsAgent.showDialog((Dialog) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/Toast")) {
			VdsAgent.showToast((Toast) (Object) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/TimePickerDialog")) {
			VdsAgent.showDialog((TimePickerDialog) (Object) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/PopupMenu")) {
			VdsAgent.showPopupMenu((PopupMenu) (Object) commonSelectDialog);
		}
	}

	/**
	 * Caches the account reply and shows the account select dialog preselected on the current
	 * account.
	 */
	private void showAccountDialog(JSONObject ac) {
		accountListJson = ac;
		commonSelectDialog = new CommonSelectDialog(this, 6, 1, UserLoginInfo.getInstances().getBranchId(), ac, new CommonSelectDialog.ICallBack() {
			@Override
			public void setBranch(String id, String name) {

				PurchasedReturnAddActivity.this.setBranch(id, name);
			}

			@Override
			public void setAccount(String id, String value, String name) {

				PurchasedReturnAddActivity.this.setAccount(id, value, name);
			}

			@Override
			public void setWarehouse(String id, String value, String name) {

				PurchasedReturnAddActivity.this.setWarehouse(id, value, name);
			}
		});
		commonSelectDialog.setSelectId(accountId);
		commonSelectDialog.show();
		boolean shown = false;
		if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/Dialog")) {
			VdsAgent.showDialog((Dialog) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/Toast")) {
			VdsAgent.showToast((Toast) (Object) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/TimePickerDialog")) {
			VdsAgent.showDialog((TimePickerDialog) (Object) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/PopupMenu")) {
			VdsAgent.showPopupMenu((PopupMenu) (Object) commonSelectDialog);
		}
	}

	/**
	 * Caches the branch reply and shows the branch select dialog preselected on the current
	 * branch.
	 */
	private void showBranchDialog(JSONObject ae) {
		branchListJson = ae;
		commonSelectDialog = new CommonSelectDialog(this, 6, 3, branchId, ae, new CommonSelectDialog.ICallBack() {
			@Override
			public void setBranch(String id, String name) {

				PurchasedReturnAddActivity.this.setBranch(id, name);
			}

			@Override
			public void setAccount(String id, String value, String name) {

				PurchasedReturnAddActivity.this.setAccount(id, value, name);
			}

			@Override
			public void setWarehouse(String id, String value, String name) {

				PurchasedReturnAddActivity.this.setWarehouse(id, value, name);
			}
		});
		commonSelectDialog.setSelectId(branchId);
		commonSelectDialog.show();
		boolean shown = false;
		if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/Dialog")) {
			VdsAgent.showDialog((Dialog) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/Toast")) {
			VdsAgent.showToast((Toast) (Object) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/app/TimePickerDialog")) {
			VdsAgent.showDialog((TimePickerDialog) (Object) commonSelectDialog);
			shown = true;
		}
		if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/common/CommonSelectDialog", "show", "()V", "android/widget/PopupMenu")) {
			VdsAgent.showPopupMenu((PopupMenu) (Object) commonSelectDialog);
		}
	}

	/**
	 * Opens the given product picker with the current lines, warehouse, supplier, branch, the
	 * login's buy-tax settings and the linked bill id.
	 */
	private void launchProductSelect(Class selectAction)
	{
		ProductSelectLaunchUtil.launchActivityForBuyReturn(this,selectAction,selectedProductJson,
				warehouseId,warehouseName,supplierSpinner.getText(),branchId, UserLoginInfo.getInstances().getIsOpenBuyTaxRate(), UserLoginInfo.getInstances().getBuyTaxRate(),
				buyId);
	}

	public void setAccount(String id, String value, String name) {
		accountId = id;
		accountDropDown.setText(accountId, value);
	}

	/**
	 * The dialog passes the lock flag as name. A locked warehouse ("1") offers quick unlocking,
	 * marks warehouseUnlockable false and keeps the previous selection. Any other value applies
	 * the warehouse and closes the dialog.
	 */
	public void setWarehouse(String id, final String value, String name) {
		if(name.equals("1")){
			confirm("该仓库正在盘点，解锁后才能进行出入库类业务操作！", "快捷解锁", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					unlockWarehouse(id, value, dialog, which);
				}
			},null);
			warehouseUnlockable = false;
			commonSelectDialog.setSelectId(warehouseId);
		}else{
			warehouseId = id;
			warehouseDropDown.setText(warehouseId, value);
			warehouseName = value;
			commonSelectDialog.dismiss();
			supplierSpinner.setBranchId(branchId);
		}
	}

	/**
	 * The unlock reply, ACT_WareHouse_UpdateWarehouseLockState, updates the dialog entry and
	 * selects it again.
	 */
	private void unlockWarehouse(String id, final String value, DialogInterface dialog, int which) {
		try {
			SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);
			saleAndStorageBusiness.updateWarehouseLockState(id, value, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The old branch is read from the dropdown before it is overwritten. Only an actual change
	 * queries the warehouses again, the customers for system-branch product type 1, and the
	 * defaults, and passes the branch to the supplier spinner.
	 */
	public void setBranch(String id, String name) {
		String branchIdOld = branchDropDown.getSelectValue();

		branchId = id;
		branchDropDown.setText(branchId, name);
		branchName = name;

		supplierInput.setFocusable(true);
	    supplierInput.setFocusableInTouchMode(true);
	    supplierInput.setClickable(true);

	    if(!branchIdOld.equals(branchId))
	    {
	    	//重新加载仓库列表
	    	try {
				saleStorageBusiness.queryWareHouseDropDownList("1", branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		    if(UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType())
		    {
		    	//重新加载客户列表
		    	try {
					saleStorageBusiness.queryCustomerList(branchId, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }

		    //重新加载供应商列表
	    	supplierSpinner.setBranchId(branchId);
			supplierSpinner.setIsSelectContact(true);
			
	    	//重新获取默认仓库、供应商
			try {
				saleStorageBusiness.querySystemAllDefault(branchId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}

	/**
	 * The shake listener is active only while in front and is removed in onStop. A shake posts
	 * message 10 to shakeHandler.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Focus goes to the bill-number field each time the screen returns to the front. The
		// listener is registered only when sensorManager exists.
		findViewById(R.id.BillNo).requestFocus();
		if(sensorManager != null)
		{
			sensorManager.registerListener(
					sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL
			);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(sensorManager != null)
		{
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Opens the help page for copying when a return has been saved, otherwise the page for adding.
	 */
	public void shakeAction()
	{
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);

		if(StringUtil.isStringNotEmpty(savedReturnId))
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyReturn_Copy);
		}else
		{
			intent.putExtra("ModuleId", HelpCenterModuleIdConstant.BuyReturn_Add);
		}

		startActivity(intent);
	}

	/**
	 * Minus is off at a count of 1 or less. Plus is on only when both remaining limits are at
	 * least 1. Example: NoReturnCount 5, AlreadyIOCount 4 and count 3 leave 2 and 1, so plus is
	 * on; at count 4 the stock limit leaves 0, so plus is off.
	 */
	private void updateCountButtons(EditText countInput, ImageView shortBtn, ImageView plusBtn, double noReturnCount,double alreadyIOCount) {
		double amount = StringUtil.strToDouble(countInput.getText().toString());
		if(amount <= 1)
		{
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			canMinusCount = false;
		}else
		{
			canMinusCount = true;
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}

		double restNoReturnCount = StringUtil.sub(noReturnCount, amount);
		double restAlreadyIOCount = StringUtil.sub(alreadyIOCount,amount);

		if(restNoReturnCount >= 1 && restAlreadyIOCount >= 1) {
			plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
			canPlusCount = true;
		}else {
			plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
			canPlusCount = false;
		}
	}

	/**
	 * Runs on the main thread after a picker posts its selection. In mode "1" it first rebuilds
	 * from the bill detail, then replaces the static listData with a new list built from the
	 * selected JSON. It takes the warehouse from the event when given and the branch from the kept
	 * bill detail.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNotifyProduct(ShowSelectedProductEvent event)
	{
		LogUtil.d("selectedProductJson", event.getSelectedProductJson());

		selectedProductJson = event.getSelectedProductJson();

		if(displayMode.equals("1")) {
			if(event.getBillDetail() != null)
			{
				billDetailJson = event.getBillDetail();
			}

			try {
				if(billDetailJson != null) {
					initListView(billDetailJson);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try{
			listData = BuyReturnTranslateUtil.translateToList(selectedProductJson,UserLoginInfo.getInstances().getIsOpenIO(),billDetailJson);

		}catch(Exception e)
		{
			e.printStackTrace();
		}

		if(StringUtil.isStringNotEmpty(event.getWarehouseId()))
		{
			warehouseId = event.getWarehouseId();
			warehouseName = event.getWarehouseName();
		}
		showListView();

		branchId = BusiUtil.getValue(billDetailJson,"BranchId");
		branchName = BusiUtil.getValue(billDetailJson,"BranchName");
		branchDropDown.setText(branchId, branchName);
	}

	/**
	 * Turns a scanned product event into a single-product dialog. A presenter built from the
	 * current return context handles the product and its serials.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showProductDialog(ScanEvent event){
		ProductBean productBean;
		productBean = ProductBean.objectFromData(event.getProductInfo());
		Dialog dialog = new SelectSingleProductSimpleDialog(this);

		ScanProductPresenter scanProductPresenter = new ScanProductPresenter((SelectSingleProductBaseContract.View) dialog,
				ProductSelectLaunchUtil.putIntentDataToProductSelectBean(ProductSelectLaunchUtil.getBuyReturnIntent(selectedProductJson,warehouseId,warehouseName,supplierSpinner.getText(),branchId, UserLoginInfo.getInstances().getIsOpenBuyTaxRate(), UserLoginInfo.getInstances().getBuyTaxRate(),
				buyId)),productBean,
				1,event.getSnList(),event.isBarcode());
		scanProductPresenter.start();
		dialog.show();
		if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
			VdsAgent.showDialog(dialog);
		}
	}
}
