/*
 * Lets a user record a receipt from a customer or a payment to a supplier, or view a saved one
 * read-only; the is_pay intent extra picks the mode and a BusiId extra picks view mode. onCreate
 * binds the form views and calls initView, which in view mode requests the saved record's detail
 * and in new mode requests a bill number, default account, contact list and, for chain stores, the
 * branch name. Server replies arrive in handle, which dispatches on the action name, while picker
 * screens answer through onActivityResult keyed by request code. Text watchers keep the amount
 * fields, the write-off bill list, totalAmount and clearedAmount in step, and saveBill validates
 * these before submitting once, guarded by isSaving.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.AutoCompleteTextView;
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
import com.obbedor.app.core.common.AsyncImageLoader.ImageCallback;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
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
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SelectReceivePayListDataAdapter;
import com.obbedor.wise.seller.business.ClearanceBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so onClick can serve the store, void, account, handler,
 * bill-selection and expand/collapse views, and ImageCallback so imageLoaded receives the remark
 * photo once the image loader has fetched it.
 */
public class ReceiveAddActivity extends BaseActivity implements OnClickListener, ImageCallback {
	SaleAndStorageBusiness saleBusiness = null;
	FinanacialManagementBusiness financeBusiness = null;
	CommonBusiness commonBusiness = null;
	AutoCompleteTextView contactValueView = null;
	/**
	 * Created afresh for each photo upload in onActivityResult; the upload reply comes back to
	 * handle under the action name ACT_UploadProductPhotoLogo.
	 */
	SaleAndStorageBusiness photoUploadBusiness = null;
	/**
	 * Holds the last non-null drawable passed to imageLoaded.
	 */
	Drawable photoDrawable = null;
	private ImageView photoView;
	private AsyncImageLoader imageLoader;
	private ImageView removePhotoView;
	/**
	 * Passed to the bill selection screen as AccountDate; filled from the AccountDate intent extra
	 * when opened from the overdue screen, and replaced by whatever that selection screen returns.
	 */
	private String accountDate;
	/**
	 * The photo source menu built by showContextPad; popupView is the view it returns, which is
	 * added straight to the window manager.
	 */
	private ContentPad popupPad;
	private View popupView;
	/**
	 * Set true when the menu is shown; only the cancel button sets it back to false.
	 */
	private boolean popupShowing;
	/**
	 * Becomes true inside the posted runnable, after WindowManager.addView has run.
	 */
	private boolean popupAttached;

	public static final int PHOTOHRAPH = 8;// 拍照
	public static final int PHOTOZOOM = 9; // 缩放

	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Menu codes checked in onCreate for add/edit permission; print and void permission checks use
	 * payMenuId and receiveMenuId instead.
	 */
	private String receiveMenuCode = "120101";
	private String payMenuCode = "120102";

	/**
	 * Request code shared by the gallery and camera intents; onActivityResult tells the two apart
	 * by whether an Intent came back.
	 */
	public static final int PHOTORESOULT = 13;// 结果

	private TitleBarView titleBarView = null;

	/**
	 * The field starts true, but onCreate overwrites it from the is_pay extra with a default of
	 * false, so an intent without that extra opens in receive mode.
	 */
	private boolean isPayMode = true;// true: 付款，false：收款

	/**
	 * In pay mode this lists suppliers and in receive mode customers; its selected id and text are
	 * what saveBill submits.
	 */
	private FormCanEditSpinner contactSpinner = null;// 客户/供应商单选控件
	private FormEditText shouldMoneyEdit = null;
	private DropDownView accountView = null;
	private DropDownView userView = null;
	private DropDownView busiDateView = null;
	private FormEditText receiveMoneyEdit = null;
	private FormEditText preferentialMoneyEdit = null;
	private FormEditText receiveNoEdit = null;

	/**
	 * An empty string means nothing chosen yet; saveBill's validator marks both the handler and
	 * the account as required, so an empty value blocks saving.
	 */
	private String operatorId = "";// 经手人id
	private String accountId = "";// 付款账户id

	/**
	 * Set by any text edit in the contact field and cleared once an owed-amount lookup starts or
	 * returns; the focus listener only looks up the owed amount when this is true.
	 */
	private boolean contactChanged = false;// 客户/供应商是否被修改过

	/**
	 * Empty until initView, the store picker or the account picker sets it; saveBill sends the
	 * login user's branch when it is still empty.
	 */
	private String branchId = "";// 门店id
	private String branchName = "";// 门店名称
	
	private DropDownView storesView;

	/**
	 * Only filled by setFormData in view mode, so the print buttons do nothing until the detail
	 * reply has arrived.
	 */
	private JSONObject detailData = null;// 收款单信息

	/**
	 * Taken from the save reply (paymentid in pay mode, receiveid in receive mode) and passed to
	 * the print preview as BusiId.
	 */
	private String savedBusiId = "";// 可打印的收款单ID

	/**
	 * Set true just before saveReceiveOrPay; set back to false on a failed reply, after the print
	 * setting reply, or when write-off checks fail, so a second tap on save is ignored while one
	 * is pending.
	 */
	private boolean isSaving = false;

	private FormEditText totalAmtEdit = null;
	/**
	 * Each entry is a bill JSON object from the selection screen or server; refreshBillList gives
	 * each one a ThisWoAmt that defaults to its NoWOAmt (unpaid amount).
	 */
	private JSONArray billList = new JSONArray();// 存放需核销的账单内容

	/**
	 * totalAmount is received money plus discount; clearedAmount is the sum of every bill's
	 * ThisWoAmt. The prepayment field shows total minus cleared, e.g. received 100 and discount 5
	 * give 105, and clearing 80 leaves 25.
	 */
	private double totalAmount = 0;// 收款合计金额
	private double clearedAmount = 0;// 核销的总金额

	/**
	 * Set after an upload reply gives a URL, so the next imageLoaded call caches the downloaded
	 * image once and then clears it.
	 */
	private boolean photoPending = false;
	/**
	 * Chooses the contact-specific help module in shakeAction.
	 */
	private boolean fromContact = false;
	/**
	 * Receives what == 10 from the shake listener built in onCreate and opens the help page unless
	 * IsOpenHelpPage says it is already open.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 10://摇一摇
				if (!IsOpenHelpPage)
					shakeAction();
				break;
			}
		}
	};
	/**
	 * Server URL of the remark photo; empty means no photo. saveBill submits it, and the photo tap
	 * opens a preview instead of the source menu once it is set.
	 */
	private String photoUrl = "";

	private Uri photoUri = null;

	private Bitmap photoBitmap = null;

	/**
	 * Static, so one value is shared by every instance; onCreate resets it to null on each launch.
	 */
	public static JSONObject clientInfo;

	/**
	 * Non-empty only in view mode, where tapping the photo previews it instead of offering a new
	 * picture.
	 */
	private String initialBusiId = ""; // 查看的单据ID

	/**
	 * Compresses to JPEG at quality 70 and Base64-encodes the bytes with the DEFAULT flag, which
	 * wraps lines every 76 characters; the result is the upload body for the remark photo.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);// 质量压缩，把压缩后的数据存放到bos中

		byte[] bytes = bos.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shake listener posts to uiHandler; it is registered with the accelerometer in
		// onResume and removed in onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(uiHandler);
		setContentView(R.layout.receive_pay_add);
		
		// Marks entry from a contact's page; it only affects which help module a shake opens.
		fromContact = getIntent().getBooleanExtra("IsFromContact", false);
		
		contactSpinner = (FormCanEditSpinner) findViewById(R.id.contactId);
		contactSpinner.setContactSearch();
		// Read here for the permission checks below; initView reads the same extra again.
		isPayMode = getIntent().getBooleanExtra("is_pay", false);
		
		// A missing add/edit permission on the pay or receive menu code makes the contact field
		// read-only in that mode.
		if(isPayMode && !BusiUtil.getPermByMenuId(payMenuCode, BusiUtil.PERM_ADD_EDIT)){
			contactSpinner.setCanEdit(false);
		}
		
		if(!isPayMode && !BusiUtil.getPermByMenuId(receiveMenuCode, BusiUtil.PERM_ADD_EDIT)){
			contactSpinner.setCanEdit(false);
		}
		
		// bindViews must run first because initView uses titleBarView, userView, the amount fields
		// and busiDateView that it looks up.
		bindViews();
		initView();
		

		clientInfo = null;
		
	}

	/**
	 * Sets up the form for one of two paths: with a BusiId extra it requests the saved record and
	 * shows print/void actions, otherwise it prepares a blank entry with defaults and contact
	 * lookups. The remaining steps (write-off section, store selector, photo tap) apply to both
	 * paths, with checks on BusiId where they differ.
	 */
	private void initView() {
		
		// For every product type except 2, an expired login shows the timeout dialog first.
		if (BusiUtil.getProductType() != 2) {
			if (UserLoginInfo.getInstances().getIsDeadLine()) {
				showTimeoutDialog();
			}
		}

		saleBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		financeBusiness = new FinanacialManagementBusiness(this);
		// Receive labels are set first; setPayLabels overwrites them further down in pay mode.
		titleBarView.setTitle("新增收款");
		DropDownView busiView = (DropDownView) findViewById(R.id.busi_date);
		busiView.setLabel("收款日期");
		FormEditText once = (FormEditText) findViewById(R.id.once_pre_store);
		once.setLabel("本次预收");
		isPayMode = getIntent().getBooleanExtra("is_pay", false);

		// Product type 2 hides the photo and remark block entirely.
		if (BusiUtil.getProductType() == 2) {
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
		}

		if (isPayMode) {
			setPayLabels();
		}

		if (this.getIntent().hasExtra("BusiId")) {// 如果是查询明细

			initialBusiId = this.getIntent().getStringExtra("BusiId");

			boolean canEdit = true;
			boolean canPrintBills = false;
			// CanOperate defaults to true and PrintBills to false, so a plain BusiId launch can
			// edit but has no separate print allowance.
			if (this.getIntent().hasExtra("CanOperate")) {
				canEdit = this.getIntent().getBooleanExtra("CanOperate", true);
			}

			if (this.getIntent().hasExtra("PrintBills")) {
				canPrintBills = this.getIntent().getBooleanExtra("PrintBills",
						true);
			}
			// Payments get a print button only when editable; receipts also get one when
			// PrintBills is set. Both need print permission, and both send Type 8 for payments or
			// 7 for receipts, the same codes querySetting uses.
			if (isPayMode) {
				titleBarView.setTitle("付款单详细");
				if (canEdit && BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PRINT)) {
					titleBarView.setBtnRightFirst(R.drawable.title_preview_btn,
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(detailData!=null){
										Intent print_intent = new Intent(ReceiveAddActivity.this, PrintPreviewActivity.class);
										print_intent.putExtra("classType",ReceiveAddActivity.class.getName());
										print_intent.putExtra("PrintData", detailData.toString());
										print_intent.putExtra("IsPay", isPayMode);
										print_intent.putExtra("Type", "8");
										startActivity(print_intent);
									}
								}
							}, "打印");
				}
			} else {
				titleBarView.setTitle("收款单详细");
				if ((canEdit || canPrintBills) && BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_PRINT)) {
					titleBarView.setBtnRightFirst(R.drawable.title_preview_btn,
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(detailData!=null){
										Intent print_intent = new Intent(ReceiveAddActivity.this, PrintPreviewActivity.class);
										print_intent.putExtra("classType", ReceiveAddActivity.class.getName());
										print_intent.putExtra("PrintData", detailData.toString());
										print_intent.putExtra("IsPay", isPayMode);
										print_intent.putExtra("Type", "7");
										startActivity(print_intent);
									}
								}
							}, "打印");
				}
			}

			String busi_id = this.getIntent().getStringExtra("BusiId");

			try {
				// Busi type "2" means payment and "1" receipt across these business calls; the
				// reply reaches handle as ACT_detailReceivePay and fills the form through
				// setFormData.
				financeBusiness
						.queryReceiveAndPayDetail(busi_id, isPayMode ? "2"
								: "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Voiding needs the server, so the void row is hidden when not in online mode.
			if (!BusiUtil.isOnlinePattern()) {
				findViewById(R.id.delete).setVisibility(View.GONE);
			}
		} else {// 如果是新增
			titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							saveBill();
						}
					}, "保存");
			// A local view with the same id as the busiDateView field; a new record defaults to
			// today's date.
			DropDownView busiDateView = (DropDownView) findViewById(R.id.busi_date);
			busiDateView.setText(CommonUtil.getNowDateStr());
			// 账套为封账状态时提示并关闭页面
			canChangeStore();
			// 获取编号
			queryBillNo();

			// contactValueView is assigned only on this new-record path.
			contactValueView = contactSpinner.getValueView();
			contactValueView.setFocusableInTouchMode(true);
			// Any text change marks the contact as edited so that leaving the field triggers an
			// owed-amount lookup.
			contactValueView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					contactChanged = true;
				}
			});

			contactValueView
					.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// The lookup runs on focus loss rather than per keystroke;
							// contactChanged is cleared before the request so repeated focus
							// changes do not repeat it.
							if (!hasFocus && contactChanged) {
								if (getIntent().hasExtra("BusiId")) {// 如果是查询明细，不查询欠款
								} else {
									contactChanged = false;
									String contactName = contactSpinner.getText();
									if (StringUtil.isStringNotEmpty(contactName)) {
										String busiType = isPayMode ? "2" : "1";
										try {
											financeBusiness
													.queryReceivePayReceiveAmt(
															contactSpinner
																	.getSelectedId(),
															contactName,
															busiType);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					});
			// 下拉选择框选中项的操作
			contactValueView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Choosing a suggestion writes it back, puts the caret at its end and fetches
					// the owed amount at once, without waiting for focus loss.
					String itemText = parent.getItemAtPosition(position)
							.toString();
					contactValueView.setText(itemText);
					Selection.setSelection(contactValueView.getText(),
							itemText.length());
					// 根据用户选择的客户/供应商获取相关应收/应付款金额
					if (StringUtil.isStringNotEmpty(itemText)) {
						String busiType = isPayMode ? "2" : "1";
						try {
							financeBusiness.queryReceivePayReceiveAmt(
									contactSpinner.getSelectedId(),
									itemText, busiType);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});

			// ContactName is present when the screen is opened for one specific contact; that
			// contact is then fixed and cannot be changed.
			if (this.getIntent().hasExtra("ContactName")) {
				// For chain stores (product type 1) a head branch uses the passed BranchId only
				// when IsNotShare is true, otherwise its own branch; a non-head branch always uses
				// its own. Example: a head branch opened with IsNotShare false ends with its own
				// branch id.
				if(this.getIntent().hasExtra("BranchId") && BusiUtil.getProductType()==1){
					//如果是总店
					if(UserLoginInfo.getInstances().getIsSysBranch()){
						branchId = this.getIntent().getStringExtra("BranchId");
						if(!this.getIntent().getBooleanExtra("IsNotShare", false)){
							//共享情况下，取自己门店的经手人
							branchId = UserLoginInfo.getInstances().getBranchId();
						}
					}else{
						branchId = UserLoginInfo.getInstances().getBranchId();
					}
					
					// The handler defaults to the logged-in user only when the chosen branch is
					// the user's own; for another branch it stays empty until picked.
					if(branchId.equals(UserLoginInfo.getInstances().getBranchId())){
						String creator = UserLoginInfo.getInstances().getUserName();
						operatorId = UserLoginInfo.getInstances().getUserId();
						userView.setText(operatorId, creator);
					}
				}else{
					String creator = UserLoginInfo.getInstances().getUserName();
					operatorId = UserLoginInfo.getInstances().getUserId();
					userView.setText(operatorId, creator);
					branchId = UserLoginInfo.getInstances().getBranchId();
				}
				
				contactSpinner.setText(this.getIntent().getStringExtra("ContactId"),this.getIntent().getStringExtra("ContactName"));
				contactSpinner.setState(false, false);
				contactSpinner.setClickable(false);
				// The owed amount comes from the TotalAmt extra and shows 0.00 when that extra is
				// absent.
				String totalAmt = "0.00";
				
				if(this.getIntent().hasExtra("TotalAmt")){
					totalAmt = this.getIntent().getStringExtra("TotalAmt");
				}
				
				shouldMoneyEdit.setText(totalAmt);
				// contactChanged is cleared before focus moves away, because setText above fired
				// the watcher and the focus loss would otherwise start a lookup that overwrites
				// the TotalAmt just shown.
				contactChanged = false;
				contactValueView.requestFocus();
				contactValueView.clearFocus();
				receiveMoneyEdit.requestFocus();
				receiveMoneyEdit.requestLayout();
			} else {
				// Without a fixed contact, the branch and handler default to the logged-in user's.
				branchId = UserLoginInfo.getInstances().getBranchId();
				// 经手人默认为当前登录用户
				String creator = UserLoginInfo.getInstances().getUserName();
				operatorId = UserLoginInfo.getInstances().getUserId();
				userView.setText(operatorId, creator);
			}

			try {
				// The reply, ACT_querySystemAllDefault, goes to applyDefaultAccount, which fills
				// the default account.
				saleBusiness.querySystemAllDefault(branchId, "1");// 开单
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try { // 客户/供应商模糊搜索数据
				// Suppliers are loaded for branchId; customers are loaded for the login branch in
				// chain mode and with an empty branch id otherwise. Replies fill the contact
				// dropdown through initSupplier or initClient.
				if (isPayMode) {// 付款
					saleBusiness.querySupplier(branchId);
				} else {// 收款
					String query_branchId = BusiUtil.getProductType() == 1 ? UserLoginInfo
							.getInstances().getBranchId() : "";
					saleBusiness.queryCustomerList(query_branchId,"0");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		((FormRemarkEditText) findViewById(R.id.remark)).hideTopLine();

		// The header row collapses the extra fields and ll_expand_more expands them; onClick swaps
		// the two views' visibility.
		findViewById(R.id.rl_more_info).setOnClickListener(this);
		findViewById(R.id.ll_expand_more).setOnClickListener(this);

		// With write-off turned on, the bill selection entry is wired up and shown, and the bottom
		// totals bar appears only for a new record; with it off, the bottom bar is hidden.
		if (UserLoginInfo.getInstances().getIsOpenWriteOff()) {
			findViewById(R.id.add_bill_two).setOnClickListener(this);
			findViewById(R.id.ll_add_two_bill_right_arrow).setOnClickListener(
					this);
			findViewById(R.id.ll_write_off).setVisibility(View.VISIBLE);
			if (!getIntent().hasExtra("BusiId")) {// 如果是新增收款单
				findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.ll_bottom).setVisibility(View.GONE);
		}
    	
		//如果是连锁，付款单，并且非总店，不显示核销相关信息
		if(BusiUtil.getProductType()==1 && !UserLoginInfo.getInstances().getIsSysBranch()
				&& !getIntent().hasExtra("BusiId")){
		// A non-head chain branch creating a payment gets no write-off section at all.
		if(isPayMode){
			findViewById(R.id.ll_write_off).setVisibility(View.GONE);
			findViewById(R.id.ll_bottom).setVisibility(View.GONE);
		}
		}    	

		// A receipt opened from the overdue screen for a contact pre-loads every bill of that
		// contact in one page of Integer.MAX_VALUE rows up to the business date; handle then fills
		// billList and sets every amount to its full unpaid value.
		if(!isPayMode && getIntent().getBooleanExtra("IsFromOverdueActivity", false)){
			if (this.getIntent().hasExtra("ContactName")) {
				accountDate = getIntent().getStringExtra("AccountDate");
				ClearanceBusiness clearBusiness;
				try {
					clearBusiness = new ClearanceBusiness(this);
					clearBusiness.queryReceivePayList("",branchId,"1", this.getIntent().getStringExtra("ContactName"), 
							"","","","","","","",true,1, Integer.MAX_VALUE,busiDateView.getText());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Only chain stores show the store selector, and only to a head-branch user; in view mode
		// it is locked, otherwise tapping it opens the picker and the branch name is requested for
		// display.
		if(BusiUtil.getProductType() == 1){
			boolean isForModify = getIntent().hasExtra("BusiId");
			//检测是否切换门店
			storesView = (DropDownView) findViewById(R.id.stores);
			if (UserLoginInfo.getInstances().getIsSysBranch()) {
				storesView.setVisibility(View.VISIBLE);
	    		findViewById(R.id.ll_store_line).setVisibility(View.VISIBLE);
	    		
	    		if(isForModify){
	    			storesView.setState(false,false);
	    			storesView.setArrawVisible(false);
	    		}else{
	    			storesView.setOnClickListener(this);
	    			if(StringUtil.isStringEmpty(branchId)){
	    				branchId = UserLoginInfo.getInstances().getBranchId();
	    			}
	    			
	    			try {
	    				saleBusiness.queryBranchById(branchId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
	    		
				// && binds tighter than ||, so the store is locked either for a non-shared fixed
				// contact or for a receipt from the overdue screen with a fixed contact.
				if(getIntent().getBooleanExtra("IsNotShare", false) && getIntent().hasExtra("ContactName") || 
						!isPayMode && getIntent().getBooleanExtra("IsFromOverdueActivity", false) && getIntent().hasExtra("ContactName")){
		    		storesView.setState(false,false);
	    			storesView.setArrawVisible(false);
	    			storesView.setOnClickListener(null);
				}
			}
			
			//设置下拉列表的BranchId
    		contactSpinner.setBranchId(branchId);
    		// Chain stores pass branchId to the contact dropdown so its suggestions come from that
    		// branch.
    		contactSpinner.setIsSelectContact(true);
		}

		//加载图片
		photoView = (ImageView) findViewById(R.id.aa_photo);
		removePhotoView = (ImageView) findViewById(R.id.im_close);
		// A new record without a photo opens the source menu; in every other case the tap opens a
		// full-screen preview of photoUrl with download allowed.
		photoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if(!StringUtil.isStringNotEmpty(initialBusiId) && !StringUtil.isStringNotEmpty(photoUrl)){
					showContextPad();
				}else{
					Intent intent = new Intent(ReceiveAddActivity.this, PreviewImageActivity.class);
					intent.putExtra("ImageUrl", photoUrl);
					intent.putExtra("CanDownload", true);
					startActivity(intent);
				}
			}
		});
		
		// Called last because it records ll_bottom's current visibility, which the write-off logic
		// above may have changed.
		setupBottomLayout();

	}
	
	/**
	 * Configures the resizing root layout to hide the bottom bar, except the total write-off and
	 * prepayment fields, when it resizes, and tells it the bar's visibility to restore afterwards.
	 */
	private void setupBottomLayout() {    	
		ResizeRelativeLayout ll = (ResizeRelativeLayout) findViewById(R.id.rl_running_account_main);
		ll.setHasProduct(false);
		List viewList = new ArrayList();
		viewList.add(findViewById(R.id.total_clearance));
		viewList.add(findViewById(R.id.once_pre_store));
		ll.setDoNotHideViewList(viewList);
		ll.setViewNeedToHide(findViewById(R.id.ll_bottom));
		ll.setViewNeedToHideVisibility(findViewById(R.id.ll_bottom).getVisibility());
    	
	}

	/**
	 * Builds the photo source menu: gallery, camera, a clear option when a photo exists, and
	 * cancel. The menu view is attached to the window manager as a full-width, non-focusable
	 * application panel at the bottom, and its panel background is set to alpha 140 out of 255.
	 */
	public void showContextPad() {
		popupPad = new ContentPad(this);
		popupPad.addButton("从图库选择", R.drawable.btn_select_photo,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupPad.hidden();
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								ReceiveAddActivity.IMAGE_UNSPECIFIED);
						// The gallery result returns a content or file Uri in the Intent data,
						// which onActivityResult turns into a file Uri.
						startActivityForResult(intent,
								ReceiveAddActivity.PHOTORESOULT);
					}
				}, R.color.white);
		popupPad.addButton("拍照", R.drawable.btn_select_photo,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupPad.hidden();
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes into temp.jpg on external storage, so the result
						// Intent may carry no data; onActivityResult then reads that same file
						// when the result is RESULT_OK.
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										"/temp.jpg")));
						startActivityForResult(intent, PHOTORESOULT);
					}
				}, R.color.white);
		// Clearing only empties photoUrl and restores the add-photo image; saveBill then submits
		// no photo.
		if(StringUtil.isStringNotEmpty(photoUrl)){
			popupPad.addButton("清除该图片", R.drawable.btn_select_photo,
					new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupPad.hidden();
					photoUrl = "";
					photoView.setImageResource(R.drawable.order_add_photo_btn);
				}
			}, R.color.white);
			
		}
		popupPad.addButton("取消", R.drawable.btn_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupPad.hidden();
				popupShowing = false;
			}
		}, R.color.text_color_two);
		popupView = popupPad.setup();

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				LayoutParams p = new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT,
						LayoutParams.TYPE_APPLICATION_PANEL,
						LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.RGBA_8888);
				p.gravity = Gravity.BOTTOM;
				p.width = LayoutParams.MATCH_PARENT;

				View v = popupView
						.findViewById(R.id.contentpdpanel);
				v.getBackground().setAlpha(140);
				
				// Adding a view through WindowManager needs the UI thread, hence the runOnUiThread
				// wrapper; popupAttached becomes true only after the add succeeds.
				wm.addView(popupView, p);
				
				ReceiveAddActivity.this.popupAttached = true;
			}
		});
		popupShowing = true;
		popupPad.setOutsideTouchEnable(true);

	}

	/**
	 * Looks up the form views once into fields and lets both amount fields accept negatives. Only
	 * a new record gets the live amount watchers; a viewed record's fields are read-only.
	 */
	private void bindViews() {
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		shouldMoneyEdit = (FormEditText) findViewById(R.id.receive_should_money);
		totalAmtEdit = (FormEditText) findViewById(R.id.total_amt);
		accountView = (DropDownView) findViewById(R.id.account);
		userView = (DropDownView) findViewById(R.id.receive_User);
		receiveMoneyEdit = (FormEditText) findViewById(R.id.receive_money);
		receiveMoneyEdit.setMoneyAllowNegtive(true);
		preferentialMoneyEdit = (FormEditText) findViewById(R.id.receive_preferential_money);
		preferentialMoneyEdit.setMoneyAllowNegtive(true);
		receiveNoEdit = (FormEditText) findViewById(R.id.receive_No);
		busiDateView = (DropDownView) findViewById(R.id.busi_date);

		userView.setOnClickListener(this);
		accountView.setOnClickListener(this);

		if (!getIntent().hasExtra("BusiId")) {// 如果是新增
			// 本次实收输入 实时操作
			receiveMoneyEdit.addOnTextChangeListener(new TextWatcher() {
				// Text before each change, so an invalid edit can be rolled back to it.
				String lastText = "";

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					lastText = s.toString();
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// '+' is never accepted; a '-' is accepted only as the first character.
					// Example: typing into "12" to get "1-2" restores "12" and puts the caret at
					// its end. A lone "-" stays when the field was empty, but replaces a non-empty
					// field by clearing it.
					if (s.toString().contains("+")) {
						receiveMoneyEdit.setText(lastText);
						return;
					}
					if (s.toString().contains("-")) {
						if (s.toString().indexOf('-') == 0) {
							if (s.toString().length() == 1) {
								if (StringUtil.isStringEmpty(lastText)) {
									return;
								} else {
									receiveMoneyEdit.setText("");
								}
							}
						} else {
							receiveMoneyEdit.setText(lastText);
							receiveMoneyEdit.getTxtValue().setSelection(
									lastText.length());
							return;
						}
					}

					// A leading dot is dropped: ".5" becomes "5", and a lone "." clears the field.
					// That setText re-enters this watcher, which then recalculates.
					if (s.toString().contains(".")
							&& s.toString().indexOf(".") == 0) {
						if (s.toString().length() == 1) {
							receiveMoneyEdit.setText("");
						} else {
							receiveMoneyEdit.setText(s.toString().substring(1,
									s.toString().length()));
						}
					} else {
						// A lone "-" in the discount field is replaced by "0" so the sum below
						// parses a number.
						if (preferentialMoneyEdit.getText().contains("-")
								&& preferentialMoneyEdit.getText().length() == 1) {
							preferentialMoneyEdit.setText("0");
						}

						// Example: received 100 and discount -10 give a total of 90; with 60
						// already cleared against bills, the prepayment field shows 30.0, since it
						// is written as a raw double string.
						totalAmount = StringUtil
								.doubleStrToDouble(receiveMoneyEdit.getText())
								+ StringUtil
										.doubleStrToDouble(preferentialMoneyEdit
												.getText());
						totalAmtEdit.setText(StringUtil
								.doubleToString(totalAmount));

						double onceStore = totalAmount - clearedAmount;
						FormEditText once = (FormEditText) findViewById(R.id.once_pre_store);
						once.setText(onceStore + "");
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// 优惠金额输入，实时操作
			preferentialMoneyEdit.addOnTextChangeListener(new TextWatcher() {
				// Same '+' and '-' rules as the received field, but without the leading-dot
				// handling; every accepted change recalculates the total and the prepayment.
				String lastText = "";

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					lastText = s.toString();
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					if (s.toString().contains("+")) {
						preferentialMoneyEdit.setText(lastText);
						return;
					}
					if (s.toString().contains("-")) {
						if (s.toString().indexOf('-') == 0) {
							if (s.toString().length() == 1) {
								if (StringUtil.isStringEmpty(lastText)) {
									return;
								} else {
									preferentialMoneyEdit.setText("");
								}
							}
						} else {
							preferentialMoneyEdit.setText(lastText);
							preferentialMoneyEdit.getTxtValue().setSelection(
									lastText.length());
							return;
						}
					}

					if (receiveMoneyEdit.getText().contains("-")
							&& receiveMoneyEdit.getText().length() == 1) {
						receiveMoneyEdit.setText("0");
					}

					totalAmount = StringUtil
							.doubleStrToDouble(receiveMoneyEdit.getText())
							+ StringUtil
									.doubleStrToDouble(preferentialMoneyEdit
											.getText());
					totalAmtEdit.setText(StringUtil
							.doubleToString(totalAmount));

					double onceStore = totalAmount - clearedAmount;
					FormEditText once = (FormEditText) findViewById(R.id.once_pre_store);
					once.setText(onceStore + "");

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
	}

	/**
	 * Replaces the receive wording with supplier and payment wording and sets the contact
	 * dropdown's view type to "3".
	 */
	private void setPayLabels() {// 付款页面的标签替换成付款
		contactSpinner.setTextHint("请输入/选择供应商");

		titleBarView.setTitle("新增付款");
		contactSpinner.setLabel("供应商");
		contactSpinner.setViewType("3");
		shouldMoneyEdit.setLabel("应付欠款");

		accountView.setLabel("付款账户");

		receiveMoneyEdit.setLabel("本次实付");

		DropDownView busiView = (DropDownView) findViewById(R.id.busi_date);
		busiView.setLabel("付款日期");

		FormEditText once = (FormEditText) findViewById(R.id.once_pre_store);
		once.setLabel("本次预付");

		TextView title_two = (TextView) findViewById(R.id.tv_select_title_two);
		title_two.setText("选择应付单据");

	}

	/**
	 * Asks for the next bill number, action "5" for payments and "6" for receipts, scoped to the
	 * login contact and account set; the reply goes to setBillNoByType.
	 */
	private void queryBillNo() {
		try {
			String action = isPayMode ? "5" : "6";
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			commonBusiness.queryBillNoByType(action, contactId, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the account set's state is 2 (closed), shows an alert that closes the screen on confirm
	 * and returns false; otherwise returns true.
	 */
	@Override
	public boolean canChangeStore(){
		boolean r = true;
		if (this.state == 2) {
			alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
			r = false;
		}
		return r;
	}

	/**
	 * Dispatches picker results by request code: 0 store, 10 and 11 contact, PHOTORESOULT photo, 3
	 * handler, 2 account, 20 write-off bills. Most branches ignore a null Intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && data != null){
    		// A fixed, non-shared contact only exists in its own branch, so picking another branch
    		// is refused with a message and branchId stays as it was.
    		if(this.getIntent().hasExtra("ContactName") && this.getIntent().getBooleanExtra("IsNotShare", false)){
    			if(!branchId.equals(data.getStringExtra("SelectedId"))){
    				alert("该"+(isPayMode ? "供应商" : "客户")+"不是共享"+(isPayMode ? "供应商" : "客户")+",在所选门店中不存在");
    			}
    		}else{
	        	// Accounts and handlers belong to a branch, so switching branch empties both and
	        	// forces the user to pick again.
	        	branchId = data.getStringExtra("SelectedId");
	        	branchName = data.getStringExtra("Name");
	        	storesView.setText(branchName,true);
	        			
	        	//清空经手人，付款账户
	        	accountId = "";
	        	accountView.setText(accountId, "");
	        	operatorId = "";
	        	userView.setText(operatorId, "");
		        
	        	//如果不是从单据往来账进过来的，清空客户
	        	if(!this.getIntent().hasExtra("ContactName")){
		        	contactSpinner.setText("", "");
		        	contactSpinner.setBranchId(branchId);
		        	//设置下拉列表的BranchId
		    		contactSpinner.setIsSelectContact(true);
	        	}
		        	
		    	//如果是连锁总店，重新加载供应商和客户
		    	if(UserLoginInfo.getInstances().getIsSysBranch() && BusiUtil.getProductType() == 1){
		    		try {
		    			if(isPayMode){
		    				saleBusiness.querySupplier(branchId);
		    			}else{
		    				saleBusiness.queryCustomerList(branchId,"0");
		    			}
		    		} catch (JSONException e) {
		    			e.printStackTrace();
		    		}

					if(isPayMode){//如果是付款
						if(branchId.equals(UserLoginInfo.getInstances().getBranchId())){
							findViewById(R.id.ll_write_off).setVisibility(View.VISIBLE);
						}else{
							findViewById(R.id.ll_write_off).setVisibility(View.GONE);
							findViewById(R.id.ll_bottom).setVisibility(View.GONE);
						}
					}
		    	}
    		}
        }else if(requestCode == 10 && data!=null){
			// Result code 2 asks to search again: after 100 ms the contact field regains focus,
			// the caret moves to the end, the keyboard is forced open and the field re-sets its
			// own text.
			if(resultCode==2){
				//重新搜索
				if(data.getBooleanExtra("IsFromSearchButton", false)){
					contactSpinner.postDelayed(new Runnable(){
						@Override
						public void run() {
							contactSpinner.getValueView().requestFocus();
							Selection.setSelection(contactSpinner.getValueView().getText(), contactSpinner.getValueView().getText().toString().length());
							InputMethodManager inputManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(contactSpinner.getValueView(),InputMethodManager.SHOW_FORCED); 

							contactSpinner.setText(contactSpinner.getText());
							Selection.setSelection(contactSpinner.getValueView().getText(), contactSpinner.getText().length());
						}
					},100);
				}
			}else{
				// A RelateId result sets the chosen contact and, when its id is non-empty, fetches
				// its owed amount; request 10 asks with busi type "1" (receipt), request 11 with
				// "2" (payment).
				if(data.hasExtra("RelateId")){
					contactValueView.setFocusable(false);
					contactValueView.setFocusableInTouchMode(false);
					contactSpinner.setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
					contactValueView.setFocusableInTouchMode(true);
					contactValueView.setFocusable(true);
					if(StringUtil.isStringNotEmpty(contactSpinner.getSelectedId())){
						try {
							financeBusiness.queryReceivePayReceiveAmt(contactSpinner.getSelectedId(), data.getStringExtra("RelateName"), "1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					//重新搜索
					if(data.getBooleanExtra("IsFromSearchButton", false)){
						contactSpinner.postDelayed(new Runnable(){
							@Override
							public void run() {
								contactSpinner.getValueView().requestFocus();
								Selection.setSelection(contactSpinner.getValueView().getText(), contactSpinner.getValueView().getText().toString().length());
								InputMethodManager inputManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(contactSpinner.getValueView(),InputMethodManager.SHOW_FORCED); 
							}
						},100);
					}
				}
			}
        }else if (requestCode == PHOTORESOULT) {
			if (data != null) {
				String path = data.getData().toString();
				if (path.startsWith("content://")) {
					String filePath = BusiUtil.getFilePathFromContentUri(data.getData(), getContentResolver());
					photoUri = Uri.fromFile(new File(filePath));
				} else {
					photoUri = data.getData();
				}
			} else {
				// No Intent means the camera path: RESULT_OK points at the temp.jpg the camera
				// wrote, anything else leaves photoUri null and nothing happens.
				photoUri = null;
				if (resultCode == RESULT_OK) {
					photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/temp.jpg"));
				}
			}

			if (photoUri != null) {
				String uriPath = photoUri.toString();
				// The format check is a substring test on the Uri text for .jpg or .png in either
				// case. Files over 10 * 1024 * 1024 = 10,485,760 bytes are refused with a toast;
				// an exception during the size check is ignored and decoding continues.
				if (uriPath.contains(".jpg") || uriPath.contains(".png") || uriPath.contains(".JPG") || uriPath.contains(".PNG")) {

					try {
						if (new File(photoUri.getPath()).length() > (10 * 1024 * 1024)) {
							AndroidUtil.showToastMessage(this, "图片上传失败（图片大小不能超过10M）", Toast.LENGTH_LONG);
							return;
						}
					} catch (Exception e) {

					}
					// A null bitmap (unreadable file) ends the step silently. Otherwise the image
					// is encoded at quality 70 by getBitmapStrBase64, saved locally and uploaded;
					// the reply sets photoUrl in handle.
					photoBitmap = decodeImage(photoUri);
					if (photoBitmap != null) {

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						photoBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);// 质量压缩，把压缩后的数据存放到baos中

						String imgStr = getBitmapStrBase64(photoBitmap);

						FileUtil.saveBitmap(photoBitmap);

						photoUploadBusiness = new SaleAndStorageBusiness(this); 
						try {
							photoUploadBusiness.uploadProductPhoto(imgStr);
						} catch (JSONException e) {
							e.printStackTrace(); 
						}

					}
				} else {
					AndroidUtil.showToastMessage(this, "暂不支持上传该格式的图片",
							Toast.LENGTH_SHORT);
				}

			}
		}else if (requestCode == 11){
			if (data != null) {
				if(resultCode==2){
					//重新搜索
					if(data.getBooleanExtra("IsFromSearchButton", false)){
						contactSpinner.postDelayed(new Runnable(){
							@Override
							public void run() {
								contactSpinner.getValueView().requestFocus();
								Selection.setSelection(contactSpinner.getValueView().getText(), contactSpinner.getValueView().getText().toString().length());
								InputMethodManager inputManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(contactSpinner.getValueView(),InputMethodManager.SHOW_FORCED); 

								contactSpinner.setText(contactSpinner.getText());
								Selection.setSelection(contactSpinner.getValueView().getText(), contactSpinner.getText().length());
							}
						},100);
					}
				}else{
					if(data.hasExtra("RelateId")){
						contactValueView.setFocusable(false);
						contactValueView.setFocusableInTouchMode(false);
						contactSpinner.setText(data.getStringExtra("RelateId"),data.getStringExtra("RelateName"));
						contactValueView.setFocusableInTouchMode(true);
						contactValueView.setFocusable(true);
						if(StringUtil.isStringNotEmpty(contactSpinner.getSelectedId())){
							try {
								financeBusiness.queryReceivePayReceiveAmt(contactSpinner.getSelectedId(), data.getStringExtra("RelateName"), "2");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// 重新搜索
					if (data.getBooleanExtra("IsFromSearchButton", false)) {
						contactSpinner.postDelayed(new Runnable() {
							@Override
							public void run() {
								contactSpinner.getValueView().requestFocus();
								Selection
										.setSelection(
												contactSpinner.getValueView().getText(),
												contactSpinner.getValueView().getText()
														.toString().length());
								InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(
										contactSpinner.getValueView(),
										InputMethodManager.SHOW_FORCED);
							}
						}, 100);
					}
				}
			}
		}else if (3 == requestCode && data != null) {
			// The handler picker returns Id and Name; only the id is kept for saving.
			operatorId = data.getStringExtra("Id");
			userView.setText(operatorId, data.getStringExtra("Name"));
		} else if (2 == requestCode && data != null) {
			accountId = data.getStringExtra("Id");
			accountView.setText(accountId, data.getStringExtra("Name"));
			
	    	// The chosen account may belong to another branch; then branchId follows it, and the
	    	// handler becomes the login user for the own branch or empty for any other.
	    	if(!branchId.equals(data.getStringExtra("BranchId"))){
	    		branchId = data.getStringExtra("BranchId");
	        	//添加不同门店经手人默认为空
	    		if(branchId.equals(UserLoginInfo.getInstances().getBranchId())){
		        	String managerName = UserLoginInfo.getInstances().getUserName();
		        	operatorId = UserLoginInfo.getInstances().getUserId();
		        	userView.setText(operatorId, managerName);// 默认当前登录用户
	    		}else{
	            	operatorId = "";
	            	userView.setText(operatorId, "");
	    		}
	        	contactSpinner.setIsSelectContact(true);
	    	}
		} else if (20 == requestCode && data != null) {
			// Remembers that the bill selection screen was visited and its overdue-only choice, so
			// the next launch reopens with the same filter; the bill list is replaced only when
			// the result code is 1.
			hasComeBillSelect = true;
			isOnlyOverdueRecord = data.getBooleanExtra("IsOnlyShowOverdueBillRecord",true);//默认只显示逾期信息的单据往来账
			accountDate = data.getStringExtra("AccountDate");
			if (1 == resultCode) {
				try {
					
					billList = new JSONArray(data.getStringExtra("BillList"));
					refreshBillList();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the full image at RGB_565, two bytes per pixel, with no downscaling; returns null
	 * when the Uri cannot be opened or the stream does not decode.
	 */
	private Bitmap decodeImage(Uri uri) {
		Bitmap resizeBitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		try {
			InputStream is = this.getContentResolver().openInputStream(uri);
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			resizeBitmap = BitmapFactory.decodeStream(is, null, opts);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return resizeBitmap;
	}

	/**
	 * Builds one validator rule per field: branch for chain stores, contact, account and received
	 * amount (all required), discount (optional) and handler (required); the Validator returns
	 * CanExecute and ErrorMsg. With write-off on, each bill's amount and the overall total are
	 * checked next, and only then is the record submitted.
	 */
	private void saveBill() {

		try {
			String customerName = contactSpinner.getText();
			String receiveMoneyStr = receiveMoneyEdit.getText();
			String preferentialMoneyStr = preferentialMoneyEdit.getText();

			JSONArray validateArray = new JSONArray();

			if(BusiUtil.getProductType() == 1){
				validateArray.put(new JSONObject().put(Validator.Param_Tip, "门店")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, branchId)
						.put(Validator.Param_FieldType, 2));
			}

			// Pay mode checks the supplier with field type 3, receive mode checks the customer
			// with field type 2; amounts use validator type 10.
			if (isPayMode){
			validateArray.put(new JSONObject().put(
					Validator.Param_Tip, "供应商")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, customerName)
					.put(Validator.Param_FieldType, 3));
			validateArray.put(new JSONObject().put(
					Validator.Param_Tip, "付款账户")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, accountId)
					.put(Validator.Param_FieldType, 2));
			validateArray.put(new JSONObject().put(
					Validator.Param_Tip, "本次实付金额")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, receiveMoneyStr)
					.put(Validator.Param_Type, 10));
			}else{
				validateArray.put(new JSONObject()
						.put(Validator.Param_Tip, "客户")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, customerName)
						.put(Validator.Param_FieldType, 2));
				validateArray.put(new JSONObject()
						.put(Validator.Param_Tip, "收款账户")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, accountId)
						.put(Validator.Param_FieldType, 2));
				validateArray.put(new JSONObject()
						.put(Validator.Param_Tip, isPayMode ? "本次实付金额" : "本次实收金额")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, receiveMoneyStr)
						.put(Validator.Param_Type, 10));
			}
			
			validateArray.put(new JSONObject().put(
					Validator.Param_Tip, "优惠金额")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, preferentialMoneyStr)
					.put(Validator.Param_Type, 10));
			validateArray.put(new JSONObject().put(
					Validator.Param_Tip, "经手人")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, operatorId)
					.put(Validator.Param_FieldType, 2));
			
			JSONObject validateResult = Validator
					.validatorData(validateArray);
			if (validateResult.getBoolean(Validator.Param_CanExecute) == false) {
				alert(validateResult.getString(Validator.Param_ErrorMsg));
				return;
			} else {
				//校验本次核销金额
				if(UserLoginInfo.getInstances().getIsOpenWriteOff()){
					// Each bill needs a non-empty ThisWoAmt that is a non-negative number below
					// one billion and not above its unpaid NoWOAmt. Example: a bill with 50 unpaid
					// and 60 entered is refused.
					int billSize = billList.length();
					for(int i = 0;i<billSize;i++){
						String thisWoAmt = "";
						String nowoAmt = "";
						
						if(billList.getJSONObject(i).has(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt)){
							thisWoAmt = billList.getJSONObject(i).getString(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt);
							nowoAmt = billList.getJSONObject(i).getString(SelectReceivePayListDataAdapter.PARAM_NoWOAmt);
						}
						if(StringUtil.isStringEmpty(thisWoAmt)){
							isSaving = false;
							alert("本次核销不能为空");
							return;
						}
						
						if(!StringUtil.isInputNumberAllowZero(thisWoAmt)){//不能为负数
							isSaving = false;
							alert("请输入正确的本次核销金额，如2.00或2，必须小于10亿（不含）");
							return;
						}
						if (StringUtil.strToDouble(thisWoAmt.trim()) > StringUtil.strToDouble(nowoAmt.trim())) {
							isSaving = false;
							alert("本次核销金额不能大于未核销金额");
							return;
						}
					}
					
					// Example: a total of 100 with 120 cleared across bills is refused; with no
					// bills the check is skipped.
					if(clearedAmount > totalAmount && billList.length() > 0){//如果核销金额大于合计金额
						alert("核销金额不能大于合计金额");
						return;
					}
				}
			}
			
			// 业务备注
			String bizRemark = ((FormRemarkEditText) findViewById(R.id.remark))
					.getText().toString();
			// 应收/应付款
			String justReceiveMoney = ((FormEditText) findViewById(R.id.receive_should_money))
					.getText();
			// 业务日期
			String busiDate = ((DropDownView) findViewById(R.id.busi_date))
					.getText();

			// The isSaving guard sends only one request until handle resets it; the cleared total
			// is sent as a plain double string.
			if (!isSaving) {
				isSaving = true;
				financeBusiness.saveReceiveOrPay(busiDate, operatorId,
						isPayMode ? "2" : "1", contactSpinner.getSelectedId(), contactSpinner.getText(), 
						justReceiveMoney, receiveMoneyStr, accountId, bizRemark, 
						preferentialMoneyStr, receiveNoEdit.getText(), StringUtil.isStringEmpty(branchId) ? UserLoginInfo
								.getInstances().getBranchId() : branchId,
						clearedAmount + "", billList, photoUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the user's print setting for type "8" (payment) or "7" (receipt); the reply goes to
	 * handlePrintSetting.
	 */
	private void querySetting() {
		try {
			if (isPayMode) {
				saleBusiness.getSettingByUserIdAndType("8");
			} else {
				saleBusiness.getSettingByUserIdAndType("7");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers to print right away only when the setting has data, its NowPrint is "1" and the user
	 * has print permission for the mode; every other case calls goBack. Confirming opens the
	 * preview for savedBusiId and closes this screen, declining calls goBack.
	 */
	private void handlePrintSetting(BusinessData busiData) throws JSONException {
		JSONObject data = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
		String nowPrint = "0";
		boolean hasData = data.getBoolean("HasData");
		if (hasData) {
			JSONObject setting_data = data.getJSONObject("SettingData");
			nowPrint = setting_data.getString("NowPrint");
		}
		if ("1".equals(nowPrint)) {
			boolean hasPerm = false;

			if (isPayMode) {
				hasPerm = BusiUtil.getPermByMenuId(payMenuId,BusiUtil.PERM_PRINT);
			} else {
				hasPerm = BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_PRINT);
			}
			if (hasPerm) {
				confirm("立即打印该单据吗？", "确定", "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent print_intent = new Intent(
										ReceiveAddActivity.this,
										PrintPreviewActivity.class);
								print_intent.putExtra("classType",
										ReceiveAddActivity.class.getName());
								print_intent.putExtra("BusiId", savedBusiId);
								if (isPayMode) {
									print_intent.putExtra("Type", "8");
								} else {
									print_intent.putExtra("Type", "7");
								}
								print_intent.putExtra("IsPay", isPayMode);
								startActivity(print_intent);

								finish();
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								goBack();
							}
						});
			} else {
				goBack();
			}
		} else {
			goBack();
		}

	}

	/**
	 * Sets result code 1 before closing so the calling screen receives it in its result callback.
	 */
	public void goBack() {
		this.setResult(1);
		finish();
	}

	/**
	 * Runs on every business reply. Successful replies are dispatched by action name to fill
	 * fields, lists or the bill list; failed ones reset isSaving and show the server message, with
	 * special handling for failed saves.
	 */
	@Override
	public void handle(Object obj, MessageType messageType) {
		try {
			if (obj instanceof BusinessData) {
				BusinessData busiData = (BusinessData) obj;
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					// 保存收付款
					if (FinanacialManagementBusiness.ACT_SaveReceivePayables
							.equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(this,
								busiData.getData().getString(
										BusinessData.RP_Message),
								Toast.LENGTH_LONG);

						if (isPayMode) {
							// The saved record's id comes back under paymentid for payments and
							// receiveid for receipts; it is what the print preview is given.
							savedBusiId = busiData.getData().getJSONObject(
									BusinessData.PARAM_DATA).getString(
									"paymentid");
						} else {
							savedBusiId = busiData.getData().getJSONObject(
									BusinessData.PARAM_DATA).getString(
									"receiveid");
						}

						querySetting();

						// 设置重新加载列表
						BaseListActivity.isRunReloadOnce = true;
						// Both list base classes are told to reload once, so the lists refresh
						// with the new record when the user returns.
						BaseTabListActivity.isRunReloadOnce = true;
					} else if (FinanacialManagementBusiness.ACT_detailReceivePay
							.equals(busiData.getActionName())) {
						setFormData(busiData);
					} else if (FinanacialManagementBusiness.ACT_queryReceivePayReceiveAmt
							.equals(busiData.getActionName())) {
						JSONObject json = busiData.getData().getJSONObject(
								"Data");
						// When the contact has no account (isexist false) the owed amount stays 0;
						// otherwise payables is preferred and receivables used when payables is
						// absent.
						boolean isexit = json.getBoolean("isexist");
						String owedAmount = "0";
						if (isexit) {
							if (json.has("payables")) {
								owedAmount = json.getString("payables");
							} else {
								owedAmount = json.getString("receivables");
							}
						}
						shouldMoneyEdit.setText(owedAmount);
						contactChanged = false;
					} else if (FinanacialManagementBusiness.ACT_QueryReceivePayables
							.equals(busiData.getActionName())) {//付款查询
						JSONObject json = busiData.getData().getJSONObject(
								"Data");
						String owedAmount = "0";
						// Reads the first list entry's payables in pay mode or receivables in
						// receive mode.
						owedAmount = json.getJSONArray("list").getJSONObject(0).getString(isPayMode?"payables":"receivables");
						shouldMoneyEdit.setText(owedAmount);
						contactChanged = false;
						contactValueView.clearFocus();
						receiveMoneyEdit.requestFocus();
						receiveMoneyEdit.requestLayout();
					} else if (CommonBusiness.ACT_QueryBillNoByType
							.equals(busiData.getActionName())) {
						setBillNoByType(busiData);
					} else if (FinanacialManagementBusiness.ACT_removeReceivePay
							.equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(baseAct, busiData
								.getData()
								.getString(BusinessData.RP_Message),
								Toast.LENGTH_LONG);
						BaseListActivity.isRunReloadOnce = true;
						// After a successful void the list is marked to reload and the void row is
						// hidden so it cannot be used twice.
						findViewById(R.id.delete).setVisibility(View.GONE);

					} else if ("ACT_querySystemAllDefault"
							.equals(busiData.getActionName())) {
						applyDefaultAccount(busiData.getData().getJSONObject(
								"Data"));
					} else if (SaleAndStorageBusiness.ACT_QuerySupplier
							.equals(busiData.getActionName())) {
						initSupplier(busiData);
					} else if (SaleAndStorageBusiness.ACT_QueryCustomerList
							.equals(busiData.getActionName())) {
						initClient(busiData);
					} else if ("ACT_getSettingByUserIdAndType"
							.equals(busiData.getActionName())) {
						handlePrintSetting(busiData);
						// Reached at the end of a successful save, after the print decision, so
						// the flag is released here.
						isSaving = false;
					} else if (ClearanceBusiness.ACT_Clearance_QueryReceivePayList.equals(busiData.getActionName())){
						JSONObject json = busiData.getData().getJSONObject("Data");
						boolean isExists = json.getBoolean("IsExist");
						if(isExists){
							//将所有单据匹配过去
							billList = json.getJSONArray("List");
							resetWriteOffAmounts();
							refreshBillList();
						}
					}else if("ACT_UploadProductPhotoLogo".equals(busiData.getActionName())){
						// A non-empty URL shows the image, arms photoPending for caching and shows
						// a remove button that clears the URL and Uri; an empty URL shows the
						// no-photo image and hides add_custom and the two lines.
						photoUrl = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getString("ImageUrl");
						if(StringUtil.isStringNotEmpty(photoUrl)){
							photoPending = true;
							AsyncImageLoader.loadImageByPicasso(photoView,photoUrl,R.drawable.no_photo,this);
							removePhotoView.setVisibility(View.VISIBLE);
							removePhotoView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									photoUrl = "";
									photoView.setImageResource(R.drawable.order_add_photo_btn);
									removePhotoView.setVisibility(View.GONE);
									photoUri = null;
								}
							});
						}else{
							photoView.setImageResource(R.drawable.no_photo);
							findViewById(R.id.add_custom).setVisibility(View.GONE);
							findViewById(R.id.line1).setVisibility(View.GONE);
							findViewById(R.id.line2).setVisibility(View.GONE);
						}
					}else if("ACT_Branch_QueryBranchById".equals(busiData.getActionName())){
						// Reply to queryBranchById from initView; shows the branch name in the
						// store field.
						branchName = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getString("BranchName");
						storesView.setText(branchId,branchName);
					}

				} else {
					// Any failed reply frees the save button; a failed owed-amount lookup shows no
					// message.
					isSaving = false;// 如果保存不成功，可继续进行提交
					if (!FinanacialManagementBusiness.ACT_queryReceivePayReceiveAmt
							.equals(busiData.getActionName())) {
						if (FinanacialManagementBusiness.ACT_SaveReceivePayables
								.equals(busiData.getActionName())) {
							// When a save fails with isupdateinitamtflag 1, the message is shown.
							// On confirm, bills whose busiid is one of the comma-separated ids in
							// the returned updateinitamtcsid are dropped, so the user can save again.
							if (BusiUtil.getValue(busiData.getData().getJSONObject("Data"), "isupdateinitamtflag", 0) == 1){
								// Ids are matched with commas on both sides so only whole ids
								// count. Example: with updateinitamtcsid "12,34", ",12,34,"
								// contains ",34," but not ",3,", so bill 34 is dropped and bill 3
								// kept.
								final String csIds = busiData.getData().getJSONObject("Data").getString("updateinitamtcsid");
								alert(busiData.getData().getJSONObject("Data")
										.getString("isupdateinitamt"),"确定",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										try {
											JSONArray newBillList = new JSONArray();
											
											for(int i = 0; i<billList.length();i++){
												JSONObject json = billList.getJSONObject(i);
												if(!("," + csIds + ",").contains("," + json.getString("busiid") + ",")){
													newBillList.put(json);
												}
											}
											
											billList = newBillList;
											refreshBillList();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}else if (BusiUtil.getValue(busiData.getData().getJSONObject("Data"), "issaveerrortipflag", 0) == 1){
								AndroidUtil.showToastMessage(this,busiData.getData()
										.getJSONObject(BusinessData.PARAM_DATA)
										.getString("issaveerrortip"),Toast.LENGTH_LONG);
								busiDateView.setTextColor(Color.RED);
								busiDateView.addTextChangedListener(new TextWatcher() {
									
									@Override
									public void onTextChanged(CharSequence arg0, int arg1, int arg2,
											int arg3) {
										
									}
									
									@Override
									public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
											int arg3) {
										
									}
									
									@Override
									public void afterTextChanged(Editable arg0) {
										busiDateView .setTextColor(Color.parseColor("#434350"));
									}
								});
							}else{
								sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
							}
						}else{
							sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Sets every bill's ThisWoAmt to its NoWOAmt; clearedAmount is not touched here but is
     * recalculated when refreshBillList fills each row's field.
     */
    private void resetWriteOffAmounts() throws JSONException{
    	for(int i = 0;i<billList.length();i++){
    		JSONObject json = billList.getJSONObject(i);
    		
    		billList.getJSONObject(i).put(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt, json.getString(SelectReceivePayListDataAdapter.PARAM_NoWOAmt));
    	}
    }

	/**
	 * Turns the customer reply into an n-by-2 String array of [id, name] rows for the contact
	 * dropdown; an empty reply gives a zero-row array.
	 */
	public void initClient(BusinessData data) throws JSONException {
		JSONArray clientListArray = data.getData().getJSONArray(
				BusinessData.PARAM_DATA);
		String[][] clientArray = (String[][]) Array.newInstance(String.class,
				new int[] { clientListArray.length(), 2 });

		for (int i = 0; i < clientListArray.length(); i++) {
			String[] client = new String[2];
			JSONObject clientObject = clientListArray.getJSONObject(i);
			client[0] = clientObject
					.getString(SaleModifyDataAdapter.PARAM_ClientId);
			client[1] = clientObject
					.getString(SaleModifyDataAdapter.PARAM_ClientName);
			clientArray[i] = client;
		}
		contactSpinner.setDataArray(clientArray);
	}

	/**
	 * Same shape as initClient, built from the supplier id and name keys.
	 */
	public void initSupplier(BusinessData data) throws JSONException {
		JSONArray supplierListArray = data.getData().getJSONArray(
				BusinessData.PARAM_DATA);
		String[][] supplierArray = (String[][]) Array.newInstance(String.class,
				new int[] { supplierListArray.length(), 2 });

		for (int i = 0; i < supplierListArray.length(); i++) {
			String[] supplier = new String[2];
			JSONObject supplierObject = supplierListArray.getJSONObject(i);
			supplier[0] = supplierObject
					.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
			supplier[1] = supplierObject
					.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
			supplierArray[i] = supplier;
		}
		contactSpinner.setDataArray(supplierArray);
	}

	/**
	 * Takes the first entry of DefaulstAccountList as the default account. When no account ends up
	 * chosen, the handler is cleared if the branch is not the user's own or the product type is
	 * not 1 (chain).
	 */
	private void applyDefaultAccount(JSONObject json) {
		try {
			// 设置默认
			if (json.has("DefaulstAccountList")) {
				JSONArray array = json.getJSONArray("DefaulstAccountList");
				if (array.length() > 0) {
					accountId = array.getJSONObject(0).getString("AccountId");
					accountView.setText(accountId, array.getJSONObject(0)
							.getString("AccountName"));
					contactSpinner.setIsSelectContact(true);
				}
			}
			if(StringUtil.isStringEmpty(accountView.getText())){//如果账户为空，且不是连锁或者子店铺，需要清空经手人
				if(!branchId.equals(UserLoginInfo.getInstances().getBranchId()) 
						|| BusiUtil.getProductType() != 1){//子店铺，清空经手人
	            	operatorId = "";
	            	userView.setText(operatorId, "");
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the read-only view of a saved record. It copies server keys into display keys such as
	 * Name, CurAmt and HXList on detailData, which the print button later sends, fills and locks
	 * every field, shows voiding when allowed, and shows the bill details or hides the write-off
	 * section when there are none. It also keeps the creator and handler ids for the void
	 * permission check.
	 */
	public void setFormData(BusinessData busiData) throws JSONException {
		detailData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA)
				.getJSONObject("detail");
		// 基本信息
		detailData.put("Name",  BusiUtil.getValue(detailData, isPayMode ? "suppliername" : "clientname"));
		detailData.put("AccountName",  BusiUtil.getValue(detailData, "accountname"));// 付款/收款账户
		detailData.put("CurAmt",  BusiUtil.getValue(detailData, "payment"));// 付款金额
		detailData.put("FavAmt",  BusiUtil.getValue(detailData, "favamt"));// 优惠金额
		detailData.put("BillNO",  BusiUtil.getValue(detailData, "businesscode"));// 单据号
		detailData.put("Remark",  BusiUtil.getValue(detailData, "detailremark"));// 业务备注
		detailData.put("BusiUser",  BusiUtil.getValue(detailData, "businessusername"));// 经手人
		detailData.put("CreateUserName",  BusiUtil.getValue(detailData, "createusername"));// 创建人
		detailData.put("CreateDate",  BusiUtil.getValue(detailData, "createdatestring"));// 创建日期
		detailData.put("WriteBack",  BusiUtil.getValue(detailData, "writeback"));// 作废标
																// 0未作废
		detailData.put("BusiDate",  BusiUtil.getValue(detailData, "businessdatestring"));// 业务日期
		detailData.put("BranchName",  BusiUtil.getValue(detailData, "branchname"));// 所属门店
		detailData.put("BranchId",  BusiUtil.getValue(detailData, "branchid"));
		detailData.put("CreateUserId",  BusiUtil.getValue(detailData, "createuserid"));
		detailData.put("BusiUserId",  BusiUtil.getValue(detailData, "businessuserid"));
		detailData.put("HXList",  busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONArray("BillDetail"));//核销列表
		detailData.put("RemarkImage",  BusiUtil.getValue(detailData, "remarkimage"));//图片

		// 客户/供应商 付款账户 付款金额 付款/收款单号 业务备注 经手人 创建人 创建时间
		String Name = BusiUtil.getValue(detailData, "Name");
		String AccountName = BusiUtil.getValue(detailData, "AccountName");// 付款/收款账户
		String CurAmt = BusiUtil.getValue(detailData, "CurAmt");// 付款金额
		String FavAmt = BusiUtil.getValue(detailData, "FavAmt");// 优惠金额
		String BillNO = BusiUtil.getValue(detailData, "BillNO");// 单据号
		String Remark = BusiUtil.getValue(detailData, "Remark");// 业务备注
		String BusiUser = BusiUtil.getValue(detailData, "BusiUser");// 经手人
		String CreateUserName = BusiUtil.getValue(detailData, "CreateUserName");// 创建人
		String CreateDate = BusiUtil.getValue(detailData, "CreateDate");// 创建日期

		// Void state comes from the WriteBack intent extra, not from the detail's writeback; "0"
		// together with CanOperate (default true) shows the void row.
		String WriteBack = getIntent().getStringExtra("WriteBack");
		String BusiDate = BusiUtil.getValue(detailData, "BusiDate");// 业务日期
		BusiDate = StringUtil.formatDateTimeStr(BusiDate);
		// Example: a payment of 100 with 5 discount gives 105, which Double.toString shows as
		// "105.0".
		totalAmount = StringUtil.add(StringUtil.strToDouble(CurAmt),
				StringUtil.strToDouble(FavAmt));
		photoUrl = BusiUtil.getValue(detailData, "RemarkImage");

		FormRemarkEditText remarkView = (FormRemarkEditText) findViewById(R.id.remark);// 业务备注
		FormEditText createUserView = (FormEditText) findViewById(R.id.createUser);// 创建人
		FormEditText createDateView = (FormEditText) findViewById(R.id.createDate);// 创建日期
		LinearLayout deleteLy = (LinearLayout) findViewById(R.id.delete);

		totalAmtEdit.setText(Double.toString(totalAmount));// 合计金额
		contactSpinner.setText(Name);
		accountView.setText(AccountName);
		receiveMoneyEdit.setText(StringUtil.parseMoneySplitView(CurAmt, MoneyDecimalDigits));
		preferentialMoneyEdit.setText(StringUtil.parseMoneySplitView(FavAmt, MoneyDecimalDigits));
		if (StringUtil.isStringNotEmpty(BusiUser)) {
			userView.setVisibility(View.VISIBLE);
			userView.setText(BusiUser);
		} else {
			userView.setVisibility(View.GONE);
		}
		receiveNoEdit.setText(BillNO);
		remarkView.setText(Remark);
		createUserView.setText(CreateUserName);
		createDateView.setText(StringUtil.formatDateTime(CreateDate));
		busiDateView.setText(BusiDate);
		
		imageLoader = new AsyncImageLoader(this, isHidePicture);
		if(StringUtil.isStringNotEmpty(photoUrl)){
			AsyncImageLoader.loadImageByPicasso(photoView,photoUrl,R.drawable.no_photo,this);
		}else{
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
		}
		
		createUserView.setVisibility(View.VISIBLE);
		createDateView.setVisibility(View.VISIBLE);
		boolean canEdit = getIntent().getBooleanExtra("CanOperate", true);

		// 是否能够作废
		if (WriteBack.equals("0") && canEdit) {
			deleteLy.setVisibility(View.VISIBLE);
			deleteLy.setOnClickListener(this);
		}

		shouldMoneyEdit.setVisibility(View.VISIBLE);
		// 付款时应付欠款 收款时应收欠款
		shouldMoneyEdit.setText(BusiUtil.getValue(detailData, isPayMode?"amtpayment":"amtReceivables"));

		contactSpinner.setState(false, false);
		shouldMoneyEdit.setState(false, false);

		busiDateView.setState(false, false);
		busiDateView.setArrawVisible(false);
		busiDateView.setClickable(false);

		contactSpinner.setClickable(false);
		contactSpinner.setFocusable(false);

		accountView.setState(false, false);
		accountView.setArrawVisible(false);
		accountView.setClickable(false);

		receiveMoneyEdit.setState(false, false);
		preferentialMoneyEdit.setState(false, false);
		receiveNoEdit.setState(false, false);

		remarkView.setCanEdit(false);

		createUserView.setState(false, false);
		createDateView.setState(false, false);

		userView.setState(false, false);
		userView.setClickable(false);
		userView.setArrawVisible(false);
		
		
		// Chain stores show the record's own branch in the store field.
		if(BusiUtil.getProductType() == 1){
			branchName = detailData.getString("BranchName");
			branchId = detailData.getString("BranchId");
			storesView.setText(branchId,branchName);
		}

		billList = busiData.getData().getJSONObject(BusinessData.PARAM_DATA)
				.getJSONArray("BillDetail");

		if (billList.length() == 0) {
			findViewById(R.id.ll_write_off).setVisibility(View.GONE);
			findViewById(R.id.ll_bottom).setVisibility(View.GONE);
		} else {
			showBillDetails(billList);
		}
		createUserId = detailData.getString("CreateUserId");
		businessUserId = detailData.getString("businessuserid");

	}

	private String createUserId;
	private String businessUserId;

	/**
	 * Fills the bill number field from the BillNo in the reply's Data object.
	 */
	public void setBillNoByType(BusinessData busiData) throws JSONException {
		String BillNo = busiData.getData().getJSONObject("Data")
				.getString("BillNo");
		FormEditText receiveNoEdit = (FormEditText) findViewById(R.id.receive_No);
		receiveNoEdit.setText(BillNo);
	}

	/**
	 * Opens the matching picker or action for the tapped view; picker results come back to
	 * onActivityResult with the request code given here.
	 */
	@Override
    public void onClick(View view) {
        switch (view.getId()) {
		case R.id.stores://如果选择门店
		{
			Intent intent = new Intent();
			intent.putExtra("SelectedId", branchId);
			intent.putExtra("Name", branchName);
			// Opens the common branch picker with the current branch preselected; the reply uses
			// request code 0.
			intent.putExtra("ClassType", "com.obbedor.wise.seller.order.action.ClearanceAddActivity");					
			intent.setAction(WiseActions.CommonSelect_Action);
			startActivityForResult(intent, 0);
		}
			break;
		case R.id.delete:
			// Voiding needs both the other-bill write-off permission for the record's creator and
			// handler and the write-back permission on the mode's menu. It is also refused when
			// the account set cannot be edited or the server cannot be reached.
			boolean has_wr_perm = BusiUtil.getWriteOffOtherBillPerm(createUserId, businessUserId) && 
					(isPayMode ? BusiUtil.getPermByMenuId(payMenuId,BusiUtil.PERM_WB) : BusiUtil.getPermByMenuId(receiveMenuId,BusiUtil.PERM_WB));
			
			if (has_wr_perm) {
				if(!LoginActivity.IsCanEditData){
					AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					return;
				}
				confirm("确定要作废这条单据么？",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if(JoyinWiseApplication.isServer_can_connection()){
									String busiId = getIntent().getStringExtra("BusiId");
									try {
										financeBusiness.removeReceivePay(isPayMode ? "2"
												: "1", busiId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else{
									AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，不能作废该单据！", Toast.LENGTH_LONG);
								}
						}
					});
			}else{
				AndroidUtil.showToastMessage(this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.account://付款账户
	    	// Chain stores must have a branch before an account can be picked; the picker shows
	    	// only that branch's store accounts and replies with request code 2.
	    	if(BusiUtil.getProductType() == 1  && StringUtil.isStringEmpty(branchId)){
	    		AndroidUtil.showToastMessage(baseContext, "请选择门店", Toast.LENGTH_LONG);
	    		return;
	    	}
			Intent intent = new Intent();
			intent.putExtra("SelectedId", accountId);
			intent.putExtra("ActionType", "2");// 查询账户
			intent.putExtra("SelectType", "1");// 单选弹出框
			intent.putExtra("BranchId", branchId);
			intent.putExtra("ShowPayAccount", false);
			intent.putExtra("ClassType", WiseActions.SaleAdd_Action);
			intent.putExtra("IsOnlyShowStoreAccount", true);
			intent.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(intent, 2);
			break;
		case R.id.add_bill_two:
		case R.id.ll_add_two_bill_right_arrow: {// 选择核销单据
			// A negative total (e.g. a negative received amount) cannot clear bills, so the
			// selection screen is not opened.
			if (totalAmount < 0) {
				alert("收款单为负值时，不能核销应收单据");
				return;
			}
			Intent left_intent = new Intent();
			left_intent.setAction("com.obbedor.wise.seller.order.action.SelectReceivePayListActivity");
			left_intent.putExtra("WODate",
					((DropDownView) findViewById(R.id.busi_date)).getText());
			if (!isPayMode) {
				left_intent.putExtra("Type", "1");//客户
				left_intent.putExtra("ClientName", contactSpinner.getText());
				String clientId = contactSpinner.getSelectedId();
				// When the dropdown has no selected id, the CSId intent extra supplies the
				// customer id.
				if(StringUtil.isStringEmpty(clientId) && getIntent().hasExtra("CSId")){
					clientId = getIntent().getStringExtra("CSId");
				}
				left_intent.putExtra("ClientId", clientId);
				left_intent.putExtra("AccountDate", accountDate);
				left_intent.putExtra("IsOnlyShowOverdueBill", true);//显示逾期标记
				
				left_intent.putExtra("IsOnlyShowOverdueBillRecord", isOnlyOverdueRecord);//是否只显示逾期记录，默认为是
				left_intent.putExtra("HasComeBillSelectActivity", hasComeBillSelect);
				left_intent.putExtra("IsFromOverdueActivity", getIntent().getBooleanExtra("IsFromOverdueActivity", false));
				if (StringUtil.isStringEmpty(contactSpinner.getText())) {
					AndroidUtil.showToastMessage(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
					return;
				}
			}else{
				left_intent.putExtra("Type", "2");//供应商
				left_intent.putExtra("SupplierName", contactSpinner.getText());
				if (StringUtil.isStringEmpty(contactSpinner.getText())) {
					AndroidUtil.showToastMessage(baseContext, "请输入/选择供应商",
							Toast.LENGTH_LONG);
					return;
				}
			}
			// The current bills and their amounts are sent along so the selection screen can show
			// them as already chosen; its reply uses request code 20.
			left_intent.putExtra("BillList", billList.toString());
			left_intent.putExtra("BranchId", branchId);
			startActivityForResult(left_intent, 20);
			}
			break;
		case R.id.ll_expand_more://更多按钮
			findViewById(R.id.ll_expand_more).setVisibility(View.GONE);
			findViewById(R.id.ll_more_info_all).setVisibility(View.VISIBLE);
			break;
		case R.id.rl_more_info://收起按钮
			findViewById(R.id.ll_expand_more).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_more_info_all).setVisibility(View.GONE);
			break;
		case R.id.receive_User: //经手人
        	if(BusiUtil.getProductType() == 1 && StringUtil.isStringEmpty(branchId)){
        		AndroidUtil.showToastMessage(baseContext, "请选择门店", Toast.LENGTH_LONG);
        		return;
        	}
			Intent user = new Intent();
			// The handler picker preselects the current handler, or the login user when none is
			// chosen; chain stores limit it to the branch.
			user.putExtra("SelectedId", StringUtil.isStringEmpty(operatorId) ? UserLoginInfo.getInstances().getUserId() : operatorId);
			user.putExtra("ActionType", "3");// 查询经手人
			user.putExtra("SelectType", "1");// 单选弹出框
			user.putExtra("BranchId", branchId);// 门店
        	if(BusiUtil.getProductType() == 1){
        		user.putExtra("IsOnlyShowStoreAccount", true);
        	}
			user.putExtra("ClassType", WiseActions.SaleAdd_Action);
			user.setAction(WiseActions.CommonHasHeadSelect_Action);
			startActivityForResult(user, 3);
			break;
        	
		default:
			break;
		}
	}

	private boolean hasComeBillSelect = false;
	private boolean isOnlyOverdueRecord = true;
	
	/**
	 * Rebuilds the editable bill rows from billList. It updates visibility and locking, sorts the
	 * bills by date, then inflates one row per bill whose field writes back into the bill at the
	 * same index. Sorting must happen before the rows are built, because each watcher captures
	 * that index.
	 */
	private void refreshBillList() throws JSONException{
		
		// 设置View的可见性以及是否可编辑
		updateBillListVisibility();

		// 根据单据日期进行排序
		billList = sortBillsByDate(billList);
		
		LinearLayout billListView = (LinearLayout) findViewById(R.id.listViewTwo);
		billListView.removeAllViews();

		int billCount = billList.length();
		for (int i = 0; i < billCount; i++) {
			final View v = getLayoutInflater().inflate(R.layout.clearance_bill_list_item,null);
			final JSONObject billItem = billList.getJSONObject(i);
			final int index = i;// 用于EditText的TextChange事件修改值
			// Marks the entry as a detail row so the write-off request can tell bill details from
			// other entries.
			billItem.put("DetailType", "2");// 方便在核销时，区分是否是明细数据
			final String busiId = billItem.getString(SelectReceivePayListDataAdapter.PARAM_BusiId);
			if (i == 0) {
				v.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			TextView busiNo = (TextView) v.findViewById(R.id.billNo);
			String busiNoStr = billItem.getString(SelectReceivePayListDataAdapter.PARAM_BusiNo);
			// Bills without a number show their type text instead.
			if (StringUtil.isStringEmpty(busiNoStr)) {
				busiNo.setText(billItem.getString(SelectReceivePayListDataAdapter.PARAM_BusiTypeStr));
			} else {
				busiNo.setText(billItem.getString(SelectReceivePayListDataAdapter.PARAM_BusiNo));
			}

			TextView noWoAmt = (TextView) v.findViewById(R.id.tv_nowoAmt);
			String noWoAmtStr = billItem.getString(SelectReceivePayListDataAdapter.PARAM_NoWOAmt);
			noWoAmt.setText(StringUtil.parseMoneyView(noWoAmtStr, MoneyDecimalDigits));
			
			// A bill without its own amount defaults to clearing the full unpaid amount.
			if(!billList.getJSONObject(i).has(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt)){//如果不存在，默认为未核销金额
				billList.getJSONObject(i).put(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt, billItem.getString(SelectReceivePayListDataAdapter.PARAM_NoWOAmt));
			}
			// 输入本次核销的值后，自动重新计算合计核销金额
			final EditText nowWoAmtEdit = (EditText) v.findViewById(R.id.et_nowwoAmt);
			nowWoAmtEdit.addTextChangedListener(new TextWatcher() {
				String lastText = "";

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					if (StringUtil.isStringNotEmpty(s.toString())) {
						lastText = s.toString();
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					try {
						// Invalid input only shows a toast; the bill keeps its last valid
						// ThisWoAmt and the totals are not changed.
						if(!StringUtil.isInputNumberAllowZero(nowWoAmtEdit.getText().toString())){
							AndroidUtil.showToastMessage(baseContext, "请输入正确的本次核销金额，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
						}else{
							billList.getJSONObject(index).put(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt, nowWoAmtEdit.getText().toString());// 保存本次修改
							
							
							// 重新计算合计值
							double totalAmt = 0.0;
							int listSize = billList.length();
							for (int i = 0; i < listSize; i++) {
								JSONObject json = billList.getJSONObject(i);
								if(json.has(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt)){
									totalAmt = StringUtil.add(totalAmt, StringUtil.strToDouble(json.getString(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt)));
								}
							}
							
							FormEditText amt = (FormEditText) findViewById(R.id.total_clearance);
							amt.setText(totalAmt + "");
							clearedAmount = totalAmt;
							
							double onceStore = totalAmount - clearedAmount;
							FormEditText once = (FormEditText) findViewById(R.id.once_pre_store);
							once.setText(onceStore + "");
							
							// The typed text is kept per bill id so a rebuild of the rows shows
							// what the user typed.
							clearanceAmountMap.put(busiId, s.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			v.findViewById(R.id.ll_delete).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							confirm("确认移除该单据?",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									try {
										((EditText) v.findViewById(R.id.et_nowwoAmt)).setText("0");
										clearanceAmountMap.remove(busiId);
										removeBill(2, busiId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					});
			// The watcher is already attached, so this setText recalculates the totals as each row
			// is filled; typed values in clearanceAmountMap take priority over the bill's stored
			// amount.
			if(clearanceAmountMap.containsKey(busiId)){
				nowWoAmtEdit.setText(clearanceAmountMap.get(busiId).toString());
			}else if(billItem.has(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt)){
				nowWoAmtEdit.setText(billItem.getString(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt));
			}
			
			billListView.addView(v);
		}
	}

	/**
	 * Keys are bill busiIds and values the last valid text typed for them; entries go away when a
	 * bill is removed through its delete button.
	 */
	private Map<String,String> clearanceAmountMap = new HashMap<String, String>();
	
	/**
	 * Read-only bill list for a saved record. Entries with detailtype 2 become rows showing the
	 * original debt and the amount cleared; any other entry holds the totals, whose thiswoamt
	 * fills the cleared total and whose nowoamt fills the prepayment field.
	 */
	private void showBillDetails(JSONArray billDetails) throws JSONException {
		LinearLayout billListView = (LinearLayout) findViewById(R.id.listViewTwo);
		billListView.removeAllViews();
		int cnt = billDetails.length();
		for (int i = 0; i < cnt; i++) {
			View v = getLayoutInflater().inflate(R.layout.clearance_detail_bill_list_item, null);
			JSONObject billItem = billDetails.getJSONObject(i);
			if(billItem.getInt("detailtype")==2){
				if (i == 0) {
					v.findViewById(R.id.top_line).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
				}
				TextView busiNo = (TextView) v.findViewById(R.id.billNo);
				String busiNoStr = billItem.getString(SelectReceivePayListDataAdapter.PARAM_BusiNo);
				if (StringUtil.isStringEmpty(busiNoStr)) {
					busiNo.setText(billItem.getString(SelectReceivePayListDataAdapter.PARAM_BusiTypeStr));
				} else {
					busiNo.setText(billItem.getString(SelectReceivePayListDataAdapter.PARAM_BusiNo));
				}
	
				TextView woAmt = (TextView) v.findViewById(R.id.tv_woAmt);
				String woAmtStr = billItem.getString(SelectReceivePayListDataAdapter.PARAM_WOAmt);
				woAmt.setText("原单欠款：" + StringUtil.parseMoneyView(woAmtStr, MoneyDecimalDigits));
				
				TextView thiswoAmt = (TextView) v.findViewById(R.id.tv_thiswoAmt);
				String thiswoAmtStr = billItem.getString(SelectReceivePayListDataAdapter.PARAM_ThisWoAmt);
				thiswoAmt.setText("本次核销：" + StringUtil.parseMoneyView(thiswoAmtStr, MoneyDecimalDigits));
				
				billListView.addView(v);
			}else{
				Log.d("showBillListTwoView", billItem.getString("thiswoamt"));
				FormEditText thiswoAmt = (FormEditText) findViewById(R.id.total_clearance);
				thiswoAmt.setText(billItem.getString("thiswoamt"));
				FormEditText once = (FormEditText) findViewById(R.id.once_pre_store);
				once.setText(billItem.getString("nowoamt"));
			}
		}
		
		billListView.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_title).setVisibility(View.GONE);
	}
	
	
	/**
	 * Returns a new array sorted by busidate. Values that are Strings are compared as text, other
	 * values are cast to Long and compared by their decimal text, both with String.compareTo. A
	 * JSONException leaves both strings empty, so the pair compares equal; the type check only
	 * looks at o1.
	 */
	private JSONArray sortBillsByDate(JSONArray billList) throws JSONException{
		JSONArray sortedBillList  = new JSONArray();
		
        List<JSONObject> billLists=new ArrayList<JSONObject>();
        for(int i=0;i<billList.length();i++){
            billLists.add(billList.getJSONObject(i));
        }
        
        Collections.sort(billLists, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return this.compareBusiDate(o1, o2);
            }

            private int compareBusiDate(JSONObject o1,JSONObject o2) {
                String busidate1=new String();
                String busidate2=new String();
                try {
                	if(o1.get("busidate").getClass().toString().contains("String")){
	                    busidate1=  o1.get("busidate").toString();
	                    busidate2= o2.get("busidate").toString();
                	}else{
	                    busidate1=  Long.toString((Long)o1.get("busidate"));
	                    busidate2=  Long.toString((Long)o2.get("busidate"));
                	}
                } catch (JSONException e) {}

                return busidate1.compareTo(busidate2);
            }
        });
        
        for(int i = 0;i < billList.length();i++){
        	sortedBillList.put(billLists.get(i));
        }
        
        return sortedBillList;
	}
	
	/**
	 * With bills present, shows the list and, unless the contact was fixed by the caller, locks
	 * the contact field and, for chain stores, the store selector so the bills stay tied to that
	 * contact and branch. With none, hides the list and clears the tip text.
	 */
	private void updateBillListVisibility()
	{
		if (billList.length() > 0) {
			findViewById(R.id.listViewTwo).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_first_line).setVisibility(View.VISIBLE);
			// 一旦选择了账单，禁用选择客户，并且是选择核销的模式
			if(!getIntent().hasExtra("ContactName")){
				contactSpinner.setText(contactSpinner.getText());
				contactSpinner.setText(contactSpinner.getSelectedId() , contactSpinner.getText());
				contactSpinner.setState(false, false);
				contactSpinner.setBtnVisibility(View.GONE);
				contactSpinner.setCanEdit(false);
				contactSpinner.setClickable(false);
				if(BusiUtil.getProductType() == 1){
	        		storesView.setState(false,false);
	    			storesView.setArrawVisible(false);
	    			storesView.setOnClickListener(null);
	        	}
			}
            
		} else {
			findViewById(R.id.listViewTwo).setVisibility(View.GONE);
			findViewById(R.id.ll_first_line).setVisibility(View.GONE);
			TextView tipView = (TextView) findViewById(R.id.tv_bill_two_tip);
			tipView.setText("");
		}
	}
	
	/**
	 * Keeps every bill whose busiId differs from id and rebuilds the rows; the type argument is
	 * not used in the filtering.
	 */
	private void removeBill(int type,String id) throws JSONException{
		JSONArray newBillList = new JSONArray();
		
		int listSize = billList.length();
		for (int i = 0; i < listSize; i++) {
			if(!id.equals(billList.getJSONObject(i).getString(SelectReceivePayListDataAdapter.PARAM_BusiId))){
				newBillList.put(billList.getJSONObject(i));
			}
		}
		
		billList = newBillList;
		
		refreshBillList();
			
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Shake detection listens only while the screen is in front: registered on the
        // accelerometer here and removed in onStop, both only when sensorManager is set.
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

	/**
	 * Picks the help module by mode and by origin (contact page, existing record or new record);
	 * when the chosen module id is empty, nothing opens.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if(isPayMode){
			if(fromContact){
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Pay_Add);
			}else if(getIntent().hasExtra("BusiId")){
				if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Pay_Detail))
					return;
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Pay_Detail);
			}else{
				if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Pay_Add))
					return;
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Pay_Add);
			}
		}else{//收款
			if(fromContact){
				if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Client_Receive_Add))
					return;
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Receive_Add);
			}else if(getIntent().hasExtra("BusiId")){
				if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Receive_Detail))
					return;
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Receive_Detail);
			}else{
				if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Receive_Add))
					return;
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Receive_Add);
			}
		}
			
		startActivity(intent);
	}

	//bitmap保存到本地
	private boolean saveCachedPhoto(String url){
		String cacheFileName = "";
		try{
			cacheFileName = MD5.md5(url) + url.substring(url.lastIndexOf("."));
		}catch(Exception e){
			e.printStackTrace();
		}
		File file = new File(getProductPhotoCachePath());
		try{
			if (!file.exists()) {
				file.mkdirs();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		file = new File(getProductPhotoCachePath()
				+ cacheFileName);
		if(file.exists())
			file.delete();
		boolean fileRes = false;
		try {
			fileRes = file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		if (fileRes) {
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
			try {
				outStream.flush();
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}

	/**
	 * Each loaded image is shown; only the first one after an upload is also cached, because
	 * photoPending is cleared here. A null drawable shows the no-photo image only when
	 * subclassType is ViewMerchandiseDetail.
	 */
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		if (imageDrawable != null) {
			if(photoPending){
				photoPending = false;
				//保存到本地
				photoBitmap = AndroidUtil.drawableToBitamp(imageDrawable);
				saveCachedPhoto(photoUrl);
			}
			photoDrawable = imageDrawable;
			imageView.setImageDrawable(imageDrawable);
		} else if (subclassType.equals("ViewMerchandiseDetail")) {
			photoView.setImageResource(R.drawable.no_photo);
		}
	}

}
