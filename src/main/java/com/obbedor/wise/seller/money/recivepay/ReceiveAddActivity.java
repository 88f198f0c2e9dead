/*
 * Creates a receipt from a customer or a payment to a supplier, and shows, prints or voids a saved
 * one. The "is_pay" extra picks the side, and a "BusiId" extra switches from entry mode to detail
 * mode. Requests go out through the business helper objects, and every reply comes back in handle,
 * which dispatches on the action name to fill the form, the bill list or the save result. In entry
 * mode the screen keeps a running total (received plus discount) and the sum of the per-bill
 * write-off amounts in billArray, and shows their difference as the advance. Saving runs local
 * validation, an optional customer check, the save request, then a print-settings query that
 * either offers printing or closes with result 1.
 */
package com.obbedor.wise.seller.money.recivepay;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.ClearanceBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.money.clearance.SelectReceivePayListDataAdapter;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * 收付款单新增及详情
 */
public class ReceiveAddActivity extends BaseActivity implements View.OnClickListener, AsyncImageLoader.ImageCallback {
	/**
	 * Store picker. It is shown only for product type 1 when the user belongs to the system
	 * branch. It is clickable only in entry mode, and only when the launch extras do not lock it.
	 */
	private DropDownView storeView;
	/**
	 * Created in initFormViews. Their calls return nothing useful directly; each reply arrives
	 * later in handle under its action name.
	 */
	SaleAndStorageBusiness saleBusiness = null;
	FinanacialManagementBusiness financeBusiness = null;
	CommonBusiness commonBusiness = null;
	AutoCompleteTextView contactInput = null;
	/**
	 * A fresh helper is created for each photo upload in onActivityResult.
	 */
	SaleAndStorageBusiness photoBusiness = null;
	/**
	 * True for a supplier payment and false for a customer receipt. It is set from the is_pay
	 * extra, which defaults to false, and it decides labels, person-type codes, print types and
	 * which JSON keys are read from replies.
	 */
	private boolean isPayMode = true;
	Drawable drawable = null;
	/**
	 * Menu codes checked for the add/edit permission in onCreate. When the user lacks that
	 * permission for the current side, the contact field is made read-only.
	 */
	private String receiveMenuCode = "120101";
	private String payMenuCode = "120102";
	private TitleBarView titleBarView = null;

	private FormCanEditSpinner contactSpinner = null;
	private FormEditText shouldMoneyInput = null;
	private DropDownView accountView = null;
	private DropDownView handlerView = null;
	private DropDownView dateView = null;
	private FormEditText receiveMoneyInput = null;
	private FormEditText favorMoneyInput = null;
	private FormEditText billNoInput = null;
	/**
	 * Empty means no handler is chosen. The save validator treats the handler as required, so an
	 * empty value blocks saving.
	 */
	private String handlerUserId = "";
	/**
	 * Set from the default-account reply or from the account picker. It is cleared whenever the
	 * store changes, so an account from another branch is never kept.
	 */
	private String accountId = "";
	/**
	 * Raised by every edit of the contact text and lowered after an amount lookup. Leaving the
	 * field therefore queries the owed amount only when the user actually typed.
	 */
	private boolean contactTextChanged = false;
	/**
	 * The branch the bill belongs to. It drives the contact, account and handler lookups. It is
	 * sent with the save, and the user's own branch is used when it is empty.
	 */
	private String selectedBranchId = "";
	/**
	 * The detail record of a saved bill, enriched by setFormData with the keys the print preview
	 * reads. It stays null until the detail reply arrives, so the print buttons do nothing before
	 * then.
	 */
	private JSONObject detailJson = null;
	/**
	 * The id returned by a successful save (paymentid or receiveid). It is handed to the print
	 * preview when the user chooses to print right away.
	 */
	private String savedBusiId = "";
	/**
	 * Prevents a second save request while one is pending. It is set just before sending. It is
	 * cleared by any failed reply, by local write-off errors and by the print-settings reply.
	 */
	private boolean isSaving = false;
	private FormEditText totalAmtInput = null;// 合计金额控件
	 /**
	  * Bills being written off. Each is a JSONObject with busiid, nowoamt (outstanding) and
	  * thiswoamt (amount written off now). The whole array is replaced by the overdue query, the
	  * selection page, removals and the detail reply.
	  */
	 private JSONArray billArray = new JSONArray();
	 /**
	  * totalAmount is received plus discount, and clearedAmount is the sum of thiswoamt over
	  * billArray. The advance field shows their difference: 100 received plus 5 discount with 80
	  * cleared gives 25.
	  */
	 private double totalAmount = 0,clearedAmount = 0;// 合计金额
	 private String branchName = "";
	private ImageView photoImageView;
	private TextView photoDescView;
	private ContentPad contentPad;
	/**
	 * Both the gallery pick and the camera use request code 13 (PHOTORESOULT). onActivityResult
	 * tells them apart by whether a result intent came back.
	 */
	public static final int PHOTOHRAPH = 8;// 拍照
	public static final int PHOTOZOOM = 9; // 缩放
	public static final int PHOTORESOULT = 13;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	private View popupView;
	/**
	 * Set when an upload returns a URL, so the next imageLoaded callback writes that picture to
	 * the disk cache exactly once.
	 */
	private boolean isGetPhoto = false;
	/**
	 * URL of the uploaded bill photo, with empty meaning no photo. It is sent with the save and
	 * decides whether a tap on the photo area previews the image or opens the chooser.
	 */
	private String imageURL = "";
	private Uri photoUri = null;
	private Bitmap photo = null;
	private String busiId = "";
	/**
	 * Sent to the bill selection page on every launch and overwritten from its result, so the page
	 * reopens with the filter the user last chose.
	 */
	private boolean onlyOveral = true;  //选择单据时候只显示超期单据
	/**
	 * Becomes true after the first return from the selection page, which then receives it as
	 * HasComeBillSelectActivity.
	 */
	private boolean reloadFromSelectActivity = false;//是否已从选择单据页面返回
	private String businessUserId;
	private String createUserId;
	/**
	 * Comes from the AccountDate extra on the overdue-report route or from the selection page's
	 * result. It is passed back to that page on the next launch.
	 */
	private String accountDate;//结算日

	/**
	 * Remembers the write-off text typed for each bill id. Rebuilding the bill rows (after sorting
	 * or removal) then restores what the user entered instead of the default amount.
	 */
	private Map<String, String> wballMoneyMap = new HashMap<String, String>();
	/**
	 * Looks up a customer by name before a receipt is saved. It answers whether the branch and the
	 * assigned salesperson allow this user to save.
	 */
	private ClientBusiUserUtil clientBusiUserUtil = new ClientBusiUserUtil(this);

	/**
	 * Static, so it is shared by every instance of this screen. onCreate resets it to null.
	 */
	public static JSONObject clientInfo;

	
	/**
	 * Compresses the bitmap to JPEG at quality 70 and returns the bytes as Base64. Base64.DEFAULT
	 * inserts line breaks into the output, and the upload receives it in that form.
	 */
	public static String getBitmapStrBase64(Bitmap bit){
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        byte[] bytes=bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shake listener is created before the layout so that onResume can register it. It
        // posts to messageHandler, which is already set up as a field initialiser.
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
        setContentView(R.layout.receive_pay_add);
		isFromContact = getIntent().getBooleanExtra("IsFromContact",false);
		isPayMode = getIntent().getBooleanExtra("is_pay",false);

		// contactSpinner is bound here, ahead of bindFormViews, because the permission checks
		// below and applyPayLabels use it. bindFormViews must run before initFormViews, which
		// writes to the views it finds.
		contactSpinner = (FormCanEditSpinner) findViewById(R.id.contactId);
		contactSpinner.setContactSearch();

        // Each permission check applies only to its own side. A user may be able to edit payments
        // but not receipts, or the other way round.
        if(isPayMode &&
        		!BusiUtil.getPermByMenuId(
        				payMenuCode, BusiUtil.PERM_ADD_EDIT))
        {
			contactSpinner.setCanEdit(false);
        }
        
        if(!isPayMode &&
        		!BusiUtil.getPermByMenuId(
        				receiveMenuCode, BusiUtil.PERM_ADD_EDIT))
        {
			contactSpinner.setCanEdit(false);
        }

		bindFormViews();

		initFormViews();
		// Because the field is static, it is cleared on each new screen so that nothing a previous
		// instance left behind is read.
		clientInfo = null;
    }
	/**
	 * Read from the IsFromContact extra in onCreate. Only shakeAction uses it, to choose the help
	 * topic.
	 */
	private boolean isFromContact =false; //是否是从联系人详情跳转过来的

	/**
	 * 调节表单高度
	 */
	private void initRunningAccountLayout() {
	    // Marks the resizing root layout as having no product list and keeps the write-off total
	    // and advance fields visible. It records ll_bottom's current visibility as the state to
	    // restore, so it must run after initFormViews has decided whether that bar is shown.
	    ResizeRelativeLayout bal = (ResizeRelativeLayout) findViewById(R.id.rl_running_account_main);
	    bal.setHasProduct(false);
	    List<View> viewList=new ArrayList<View>();
	    viewList.add(findViewById(R.id.total_clearance));
	    viewList.add(findViewById(R.id.once_pre_store));
	    bal.setDoNotHideViewList(viewList);
	    bal.setViewNeedToHide(findViewById(R.id.ll_bottom));
	    bal.setViewNeedToHideVisibility(findViewById(R.id.ll_bottom).getVisibility());
    }
	/**
	 * 初始化表单内容
	 */
	private void initFormViews() {

        // Product type 2 never gets the timeout dialog. Other types get it when the login info's
        // deadline flag is set.
        if(2!= BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsDeadLine()){
            showTimeoutDialog();
        }

		saleBusiness = new SaleAndStorageBusiness(ReceiveAddActivity.this);
		commonBusiness = new CommonBusiness(ReceiveAddActivity.this);
		financeBusiness =  new FinanacialManagementBusiness(ReceiveAddActivity.this);

		storeView = (DropDownView) findViewById(R.id.stores);

        // Receipt texts are set first, and applyPayLabels overwrites them below in pay mode.
        titleBarView.setTitle("新增收款");

        DropDownView busi_date = (DropDownView) findViewById(R.id.busi_date);
        busi_date.setLabel("收款日期");
		FormEditText once_pre_store = (FormEditText) findViewById(R.id.once_pre_store);
		once_pre_store.setLabel("本次预收");
		isPayMode = getIntent().getBooleanExtra("is_pay",false);
		
		// Product type 2 has no photo attachment area, so the photo row, its title and the
		// separator line are removed.
		if(BusiUtil.getProductType() == 2)
		{
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
			findViewById(R.id.tv_image_remark).setVisibility(View.GONE);
			findViewById(R.id.line1).setVisibility(View.GONE);
		}
		
		if(isPayMode)
		{
			applyPayLabels();
		}
		
		if(getIntent().hasExtra("BusiId")){
			
			busiId = getIntent().getStringExtra("BusiId");
			// CanOperate defaults to true and PrintBills to false. A receipt may be printed when
			// either one allows it, while a payment needs CanOperate; both also need print
			// permission on the menu.
			boolean canOperate = true;//是否可以进行其他操作 如删除 修改等
			boolean isPrintEnable = false;
			if(getIntent().hasExtra("CanOperate"))
			{
				canOperate = getIntent().getBooleanExtra("CanOperate",true);
			}
			
			if(getIntent().hasExtra("PrintBills"))
			{
				isPrintEnable =  getIntent().getBooleanExtra("PrintBills",true);
			}
			
			if(isPayMode)
			{
				titleBarView.setTitle("付款单详细");
				if(canOperate && BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PRINT))
				{
					titleBarView.setBtnRightFirst(R.drawable.title_preview_btn, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							printPayPreview(v);
						}
					},"打印");
				}
			}
			else
			{
				titleBarView.setTitle("收款单详细");
				if((canOperate || isPrintEnable) && BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_PRINT))
				{
					titleBarView.setBtnRightFirst(R.drawable.title_preview_btn, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							printReceivePreview(v);
						}
					},"打印");
				}
			}
			
			// The reply is dispatched in handle to setFormData. The person type is 2 for payments
			// and 1 for receipts, the same coding the other finance requests here use.
			String busiId = getIntent().getStringExtra("BusiId");
			try {
				financeBusiness.queryReceiveAndPayDetail(busiId, isPayMode ? "2" : "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Voiding needs the server, so the delete row is hidden whenever the app is not in
			// online mode.
			if(!BusiUtil.isOnlinePattern()){
				findViewById(R.id.delete).setVisibility(View.GONE);
			}
		}else{
			titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onSaveClick(v);
				}
			},"保存");

			DropDownView busiDate = (DropDownView) findViewById(R.id.busi_date);
			busiDate.setText(CommonUtil.getNowDateStr());

			// canChangeStore shows an alert that closes the screen when the inherited state blocks
			// editing. Its return value is ignored here.
			canChangeStore();
			queryBillNo();

			contactInput = contactSpinner.getValueView();
			contactInput.setFocusableInTouchMode(true);

			// Every edit marks the contact as changed. onContactFocusChanged relies on this to
			// query the owed amount only after real typing.
			contactInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					contactTextChanged = true;
				}
			});
			//客户输入框移动
			contactInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					onContactFocusChanged(v, hasFocus);
				}
			});
			contactInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					onContactItemSelected(parent, view, position, id);
				}
			});

			// Launched from a contact page: the contact is preset and locked. The branch and
			// handler depend on the product type and on whether the contact is shared.
			if(getIntent().hasExtra("ContactName"))
			{
				// For product type 1 with a BranchId extra, system-branch users keep the contact's
				// branch only when IsNotShare is true, and otherwise use their own. Other users
				// always use their own branch. The handler is preset to the current user only when
				// the resulting branch is the user's own.
				if(getIntent().hasExtra("BranchId") && 1 == BusiUtil.getProductType())
				{
					if(UserLoginInfo.getInstances().getIsSysBranch())
					{
						selectedBranchId = getIntent().getStringExtra("BranchId");
						if(!getIntent().getBooleanExtra("IsNotShare", false))
						{
							selectedBranchId = UserLoginInfo.getInstances().getBranchId();
						}
					}
					else
					{
						selectedBranchId = UserLoginInfo.getInstances().getBranchId();
					}

				if(selectedBranchId.equals(UserLoginInfo.getInstances().getBranchId()))
				{
					String userName = UserLoginInfo.getInstances().getUserName();
					handlerUserId = UserLoginInfo.getInstances().getUserId();
					handlerView.setText(handlerUserId,userName);
				}
			}
			else
			{
				// Without a BranchId extra, or outside product type 1, the user's own branch is
				// used and the user becomes the handler.
				String userName = UserLoginInfo.getInstances().getUserName();
				handlerUserId = UserLoginInfo.getInstances().getUserId();
				handlerView.setText(handlerUserId,userName);
				selectedBranchId = UserLoginInfo.getInstances().getBranchId();
			}

				// setState(false,false) and setClickable(false) lock the preset contact so the
				// owed amount below keeps belonging to it.
				contactSpinner.setText(getIntent().getStringExtra("ContactId"),
						getIntent().getStringExtra("ContactName"));
				contactSpinner.setState(false,false);
				contactSpinner.setClickable(false);
				// The should-amount comes from the TotalAmt extra, or 0.00 when that extra is
				// absent.
				String totalAmt = "0.00";
				if(getIntent().hasExtra("TotalAmt"))
				{
					totalAmt = getIntent().getStringExtra("TotalAmt");
				}

                shouldMoneyInput.setText(totalAmt);
				// Setting the contact text above fired the watcher. Clearing the flag stops the
				// next blur from requesting the amount again.
				contactTextChanged = false;
				// Focus passes through the contact field and lands on the received amount. The
				// user starts typing the amount, and no focus-change lookup is left pending.
				contactInput.requestFocus();
		        contactInput.clearFocus();
		        receiveMoneyInput.requestFocus();
		        receiveMoneyInput.requestLayout();

				// IsFromAdd asks the server for the owed amount of the contact id in CSId. That
				// reply overwrites the TotalAmt value once it arrives.
				if(getIntent().getBooleanExtra("IsFromAdd",false))
				{
					queryReceiveAmount(getIntent().getStringExtra("CSId"),getIntent().getStringExtra("ContactName"));
				}
			}else{
				// New entry without a preset contact: the user's own branch, with the user as
				// handler.
				selectedBranchId = UserLoginInfo.getInstances().getBranchId();
				String userName = UserLoginInfo.getInstances().getUserName();
				handlerUserId = UserLoginInfo.getInstances().getUserId();
				handlerView.setText(handlerUserId,userName);
			}

			try {
				// The reply ACT_querySystemAllDefault presets the account through
				// applyDefaultAccount.
				saleBusiness.querySystemAllDefault(selectedBranchId,"1");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				
				// Suppliers are loaded for the selected branch, but customers for the user's own
				// branch. Both replies fill the contact suggestions through initSupplier or
				// initClient.
				if(isPayMode){
					saleBusiness.querySupplier(selectedBranchId);
				}else{
					String branchId = UserLoginInfo.getInstances().getBranchId();
					saleBusiness.queryCustomerList(branchId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		FormRemarkEditText remarkInput = (FormRemarkEditText) findViewById(R.id.remark);
        remarkInput.hideTopLine();

		findViewById(R.id.rl_more_info).setOnClickListener(this);
        findViewById(R.id.ll_expand_more).setOnClickListener(this);

        // The write-off section exists only when write-off is switched on in the login info. The
        // bottom totals bar is shown in entry mode only.
        if(UserLoginInfo.getInstances().getIsOpenWriteOff()){
            findViewById(R.id.add_bill_two).setOnClickListener(this);
            findViewById(R.id.ll_add_two_bill_right_arrow).setOnClickListener(this);
            findViewById(R.id.ll_write_off).setVisibility(View.VISIBLE);
            if(!getIntent().hasExtra("BusiId"))
                findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        }
        // Under product type 1, a new payment by a user outside the system branch gets neither the
        // write-off section nor the totals bar.
        if(1 == BusiUtil.getProductType() && !UserLoginInfo.getInstances().getIsSysBranch()
                && !getIntent().hasExtra("BusiId") && isPayMode){
            findViewById(R.id.ll_write_off).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        }

        /*
            收款,报表跳转过来
       */
        if(!isPayMode && getIntent().getBooleanExtra("IsFromOverdueActivity",false) && getIntent().hasExtra("ContactName")){
            // A receipt opened from the overdue report with a contact keeps the accounting date
            // for the selection page and requests that contact's bills at once. The reply
            // ACT_Clearance_QueryReceivePayList fills billArray with every bill fully written off.
            accountDate = getIntent().getStringExtra("AccountDate");

            try{
                ClearanceBusiness mClearanceBusiness = new ClearanceBusiness(ReceiveAddActivity.this);
                mClearanceBusiness.queryReceivePayList("", selectedBranchId,"1",getIntent().getStringExtra("ContactName"),"", "", "", "", "", "", "", true,1,Integer.MAX_VALUE,((DropDownView) findViewById(R.id.busi_date)).getText());

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        // For product type 1 the contact field is tied to the selected branch. System-branch users
        // see the store picker: read-only in detail mode, otherwise clickable, with the preset
        // branch's name fetched through ACT_Branch_QueryBranchById.
        if(1 == BusiUtil.getProductType()){
            boolean isOpenUpdate = getIntent().hasExtra("BusiId");
            if(UserLoginInfo.getInstances().getIsSysBranch())
            {
                storeView.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_store_line).setVisibility(View.VISIBLE);
                if(isOpenUpdate){
                    storeView.setState(false,false);
                    storeView.setArrawVisible(false);
                }else{
                    storeView.setOnClickListener(this);
                    if(StringUtil.isStringEmpty(selectedBranchId))
                    {
                        selectedBranchId = UserLoginInfo.getInstances().getBranchId();
                    }
                    try {
                        saleBusiness.queryBranchById(selectedBranchId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                //  这里是联系人详情页面跳转带参数到增加销售，不可修改门店,公共联系人和共享只能是默认门店，非共享可以是其它门店
                if((getIntent().getBooleanExtra("IsNotShare",false) && getIntent().hasExtra("ContactName"))||
                        (!isPayMode && getIntent().getBooleanExtra("IsFromOverdueActivity",false) && getIntent().hasExtra("ContactName"))||getIntent().getBooleanExtra("IsFromAdd",false))
                {
                    // Locks the store for a non-shared contact from a contact page, for the
                    // overdue-report route and for IsFromAdd. Removing the listener means the
                    // picker can no longer be opened, so the branch chosen above stays fixed.
                    storeView.setState(false,false);
                    storeView.setArrawVisible(false);
                    storeView.setOnClickListener(null);
                }
            }
            contactSpinner.setBranchId(selectedBranchId);
            contactSpinner.setIsSelectContact(true);
        }

		photoImageView = (ImageView) this.findViewById(R.id.aa_photo);
		photoDescView = (TextView)findViewById(R.id.tv_pic);

		// A tap previews or adds a photo. A long press offers re-upload or delete when a photo
		// exists.
		findViewById(R.id.rl_image_remark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                onPhotoClick(v);
            }
		});
		findViewById(R.id.rl_image_remark).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
                return onPhotoLongClick(v);
            }
		});
       
		initRunningAccountLayout();
		
	}
	
	private void printPayPreview(View v)
	{
		// Does nothing until the detail reply has set detailJson. It then sends the whole enriched
		// record to the preview with print type 8, the payment type also used by
		// querySettingForPrint.
		if(detailJson != null)
		{
			Intent intent = new Intent(ReceiveAddActivity.this,PrintPreviewActivity.class);
			intent.putExtra("classType", "ReceiveAddActivity");
			intent.putExtra("PrintData", detailJson.toString());
			intent.putExtra("IsPay", isPayMode);
			intent.putExtra("Type", "8");
			startActivity(intent);
		}
	}

	private void printReceivePreview(View v)
	{
		// Same as printPayPreview, but with print type 7, the receipt type.
		if(detailJson != null)
		{
			Intent intent = new Intent(ReceiveAddActivity.this,PrintPreviewActivity.class);
			intent.putExtra("classType", "ReceiveAddActivity");
			intent.putExtra("PrintData", detailJson.toString());
			intent.putExtra("IsPay", isPayMode);
			intent.putExtra("Type", "7");
			startActivity(intent);
		}
	}

	private void onSaveClick(View v) {
		// Receipts outside product type 2 go through the handler check and the customer lookup
		// first. Payments and product type 2 go straight to saveReceiveOrPay.
		if(BusiUtil.getProductType()!=2 && !isPayMode){
			validateBeforeSave();
		}else{
			saveReceiveOrPay();
		}
	}

	private void onContactFocusChanged(View v, boolean hasFocus) {
		// Only in entry mode, only on losing focus, and only after typing. The flag is cleared
		// before the query, so one edit triggers one lookup; the reply sets the should-amount in
		// handle.
		if(!hasFocus
				&& contactTextChanged && !getIntent().hasExtra("BusiId"))
		{
			contactTextChanged = false;
			String name = contactSpinner.getText();
			if(StringUtil.isStringNotEmpty(name))
			{
				String personType = isPayMode ? "2" : "1";
				try {
					financeBusiness.queryReceivePayReceiveAmt(contactSpinner.getSelectedId(),name,personType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void onContactItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// Writes the chosen suggestion into the field, places the cursor at its end and queries
		// the owed amount for the selected id. An empty suggestion skips the query.
		String text=parent.getItemAtPosition(position).toString();
		contactInput.setText(text);
        Selection.setSelection(contactInput.getText(), text.length());
        if(StringUtil.isStringNotEmpty(text))
        {
            queryReceiveAmount(contactSpinner.getSelectedId(),text);
        }
	}

	private void onPhotoClick(View v) {
		// Photos need online mode. In detail mode, or once an image has been uploaded, a tap opens
		// the full-size preview with download allowed; otherwise the gallery/camera chooser opens.
		if(!BusiUtil.isOnlinePattern())
		{
			AndroidUtil.showToastMessage(ReceiveAddActivity.this ,"当前为兼容模式，不支持该操作",0);
			return;
		}
		if(StringUtil.isStringNotEmpty(busiId) || StringUtil.isStringNotEmpty(imageURL)) //查看详情
		{
			Intent intent = new Intent(ReceiveAddActivity.this,PreviewImageActivity.class);
			intent.putExtra("ImageUrl", imageURL);
			intent.putExtra("CanDownload", true);
			startActivity(intent);
		}
		else
		{
			showContextPad(0);
		}

	}

	private boolean onPhotoLongClick(View v) {
		// Returns true in every case, so the long press is consumed and no tap follows it. The
		// manage menu appears only when a photo exists.
		if(StringUtil.isStringNotEmpty(imageURL)){
			showContextPad(1);
		}
		return true;
	}
	private void queryReceiveAmount(String contactId,String Name){
        // Person type 2 for payments and 1 for receipts. The reply is handled by the
        // queryReceivePayReceiveAmt branch of handle, and its failures are dropped silently.
        String personType = isPayMode ? "2" : "1";
        try {
            financeBusiness.queryReceivePayReceiveAmt(contactId,Name,personType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	private void validateBeforeSave() {
		// Checks the handler's displayed text before any network call. It then looks the customer
		// up by the typed name, and the answer continues in onClientInfoLoaded.
		if(StringUtil.isStringEmpty(handlerView.getText())){
			showToastMessage("请选择经手人");
			return ;
		}
		clientBusiUserUtil.queryClientInfoByName(contactSpinner.getText(),new ClientBusiUserUtil.ClientCallBack() {
			@Override
			public void onClientInfoCallBack(JSONObject clientInfo) throws JSONException {
				onClientInfoLoaded(clientInfo);
			}
		});
	}

	private void onClientInfoLoaded(JSONObject clientInfo) throws JSONException {
		// An unknown customer is saved as a new one after the helper is reset. A known customer
		// must pass the branch check, and is then saved if the user may see other people's
		// customers, the customer has no assigned user, or that user is the current one; otherwise
		// an alert blocks the save.
		if(!clientInfo.getJSONObject("Data").getBoolean("ClientIsExist")){
			clientBusiUserUtil.reset();
			saveReceiveOrPay();
			return;
		}
		
		clientBusiUserUtil.setData(clientInfo.getJSONObject("Data"));
		if(!clientBusiUserUtil.isBranchOK(selectedBranchId))
		{
			showToastMessage("该客户与其他门店客户重复，请修改");
			return;
		}
		
		if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient) || !clientBusiUserUtil.hasUser() || clientBusiUserUtil.isNowUser())
		{
			saveReceiveOrPay();
		}
		else 
		{
			alert("您暂无权限为该客户开单");
		}

	}

	public void showContextPad(int TypeId){
		// Builds a new pad on every call. Type 0 offers gallery, camera and cancel; any other type
		// offers re-upload, delete and cancel. The pad's view is added to the window on the UI
		// thread.
		contentPad = new ContentPad(ReceiveAddActivity.this);  
		
		if(TypeId==0){
			contentPad.addButton("从图库选择",  R.drawable.btn_select_photo,new View.OnClickListener() {

				public void onClick(View arg0) {
					pickPhotoFromGallery(arg0);
				}
			}, R.color.white);
			contentPad.addButton("拍照",  R.drawable.btn_select_photo,new View.OnClickListener() {

				public void onClick(View arg0) {
					takePhoto(arg0);
				}
			}, R.color.white);
			contentPad.addButton("取消",  R.drawable.btn_cancel, new View.OnClickListener() {
				public void onClick(View arg0) {
					hidePad(arg0);
				}
			}, R.color.text_color_two);
		}else{	
			contentPad.addButton("重新上传",  R.drawable.btn_select_photo,new View.OnClickListener() {

				public void onClick(View arg0) {
					reuploadPhoto(arg0);
				}
			}, R.color.text_color_six);
            contentPad.addButton("删除",  R.drawable.btn_select_photo,new View.OnClickListener() {

                public void onClick(View arg0) {
                    clearPhoto(arg0);
                }
            }, R.color.red);
			contentPad.addButton("取消",  R.drawable.btn_cancel, new View.OnClickListener() {
				public void onClick(View arg0) {
					cancelPadAction(arg0);
				}
			}, R.color.text_color_two);
		}
		
		popupView = contentPad.setup(); 
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	addPadToWindow();
            }  
        });
		contentPad.setOutsideTouchEnable(true);
	}
	
	
	private void pickPhotoFromGallery(View v)
	{
			contentPad.hidden();
			// ACTION_PICK on external images returns the chosen image as the result's data URI
			// under request code 13.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
			startActivityForResult(intent, PHOTORESOULT);
	}
	
	private void takePhoto(View v)
	{
		contentPad.hidden();
		 // From API 23 on, the camera permission must already be granted. The method only alerts
		 // and stops; it never requests the permission itself.
		 if (Build.VERSION.SDK_INT >= 23) {
	            int permissionCheck = PermissionChecker.checkSelfPermission(this,
	                Manifest.permission.CAMERA);
	            if (permissionCheck != PermissionChecker.PERMISSION_GRANTED) {
	                alert(getString(R.string.camera_user_error));
	                return;
	            }
	        }
		// 调用系统的拍照功能
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/temp.jpg")));
		// The camera writes to temp.jpg at the external storage root. onActivityResult reads that
		// file when RESULT_OK comes back without a result intent.
		startActivityForResult(intent, PHOTORESOULT);
	}
	
	private void hidePad(View v)
	{
		contentPad.hidden();
		
	}
	
	
	private void reuploadPhoto(View v)
	{
		// Swaps the manage pad for the chooser pad. The old imageURL stays until a new upload
		// returns a URL.
		contentPad.hidden();
		showContextPad(0);
	}
	
	private void clearPhoto(View v)
	{
		contentPad.hidden();
		// Forgetting the URL means the next save carries no image and the next tap opens the
		// chooser again.
		imageURL = "";
        photoImageView.setImageResource(R.drawable.order_add_photo_btn);
        photoDescView.setText("上传纸质单据");
        photoUri = null;
	}
	
	private void cancelPadAction(View v)
	{
		contentPad.hidden();
		
	}
    private void addPadToWindow(){
    	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	// Adds the pad as a full-width window anchored at the bottom.
    	WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(-1,-1,1000,8,1);
    	localLayoutParams.gravity = Gravity.BOTTOM;
    	localLayoutParams.width = -1;
    	View transView = (View)popupView.findViewById(R.id.contentpdpanel);
    	// Alpha 140 out of 255 leaves the panel background about 55 percent opaque.
    	transView.getBackground().setAlpha(140);
    	windowManager.addView(popupView, localLayoutParams);
    }

	/**
	 * 初始化页面上的表单内容；
	 */
	private void bindFormViews(){
		// Finds the form views into fields and wires the handler and account pickers. In entry
		// mode it also adds watchers to the received and discount fields that clean up the input
		// and recompute the totals on every change.
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		shouldMoneyInput = (FormEditText)findViewById(R.id.receive_should_money);
		totalAmtInput = (FormEditText)findViewById(R.id.total_amt);

		accountView = (DropDownView)findViewById(R.id.account);
		handlerView = (DropDownView)findViewById(R.id.receive_User);
		
		receiveMoneyInput = (FormEditText)findViewById(R.id.receive_money);
		// Negative amounts are accepted in both money fields. That is why the watchers below must
		// handle a '-' and a negative total is possible.
		receiveMoneyInput.setMoneyAllowNegtive(true);
		
		favorMoneyInput = (FormEditText)findViewById(R.id.receive_preferential_money);
		favorMoneyInput.setMoneyAllowNegtive(true);
		
		billNoInput = (FormEditText)findViewById(R.id.receive_No);
		
		dateView = (DropDownView)findViewById(R.id.busi_date);

		handlerView.setOnClickListener(this);
		accountView.setOnClickListener(this);

		/**
		 * 输入的额度进行小计计算
		 */
        if(!getIntent().hasExtra("BusiId"))
        {
            // beforeTextChanged stores the previous text so a rejected edit can be undone. A '+'
            // anywhere restores it. A '-' that fails the indexOf position check restores the old
            // text with the cursor at its end. A lone '-' typed into an empty field is left alone
            // without recomputing, and a lone '-' replacing earlier text empties the field.
            receiveMoneyInput.addOnTextChangeListener(new TextWatcher() {
                String text = "";

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.toString().contains("+")){
                        receiveMoneyInput.setText(text);
                        return;
                    } else if(s.toString().contains("-")){
                        if(s.toString().indexOf(45)==0){
                            if(s.toString().length()==1){
                                if(StringUtil.isStringEmpty(text)){
                                    return;
                                }
                                receiveMoneyInput.setText("");
                            }
                        }else{
                            receiveMoneyInput.setText(text);
                            receiveMoneyInput.getTxtValue().setSelection(text.length());
                            return;
                        }
                    }

                    // A leading '.' is dropped: '.' becomes empty and '.5' becomes '5'. The
                    // setText fires this watcher again, and that pass does the recalculation, so
                    // this one returns.
                    if(s.toString().contains(".") && s.toString().indexOf(".")==0){
                        if(s.toString().length()==1){
                            receiveMoneyInput.setText("");
                        }else{
                            receiveMoneyInput.setText(s.toString().substring(1,s.toString().length()));
                        }
                        return;
                    }

                    // A discount field holding only '-' is replaced by 0 before summing. That
                    // setText also runs the discount watcher.
                    if(favorMoneyInput.getText().contains("-") && favorMoneyInput.getText().length()==1){
                        favorMoneyInput.setText("0");
                    }
                    // Total = received + discount; 100 and -5 give 95. With 60 already written
                    // off, the advance field shows 35.0, because it prints the raw double, unlike
                    // the formatted total.
                    totalAmount = StringUtil.doubleStrToDouble(receiveMoneyInput.getText())+ StringUtil.doubleStrToDouble(favorMoneyInput.getText());
                    totalAmtInput.setText(StringUtil.doubleToString(totalAmount));
                    double nowOAmt = totalAmount-clearedAmount;
                    FormEditText once_pre_store = (FormEditText)findViewById(R.id.once_pre_store);
                    once_pre_store.setText(nowOAmt + "");
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    text = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            /**
             * 输入的额度进行小计计算
             */
            favorMoneyInput.addOnTextChangeListener(new TextWatcher() {
                // Mirrors the received-amount watcher, except that a leading '.' is not stripped
                // in the discount field.
                String text = "";

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.toString().contains("+")){
                        favorMoneyInput.setText(text);
                        return;
                    } else if(s.toString().contains("-")){
                        if(s.toString().indexOf(45)==0){
                            if(s.toString().length()==1){
                                if(StringUtil.isStringEmpty(text)){
                                    return;
                                }
                                favorMoneyInput.setText("");
                            }
                        }else{
                            favorMoneyInput.setText(text);
                            favorMoneyInput.getTxtValue().setSelection(text.length());
                            return;
                        }
                    }

                    if(receiveMoneyInput.getText().contains("-") && receiveMoneyInput.getText().length()==1){
                        receiveMoneyInput.setText("0");
                    }
                    totalAmount = StringUtil.doubleStrToDouble(receiveMoneyInput.getText())+ StringUtil.doubleStrToDouble(favorMoneyInput.getText());
                    totalAmtInput.setText(StringUtil.doubleToString(totalAmount));
                    double nowOAmt = totalAmount-clearedAmount;
                    FormEditText once_pre_store = (FormEditText)findViewById(R.id.once_pre_store);
                    once_pre_store.setText(nowOAmt + "");
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    text = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
	}
	
	private void applyPayLabels()
	{
		// Switches every visible text to the supplier side and sets the contact view type to 3
		// before any contact list is loaded.
		contactSpinner.setTextHint("请输入/选择供应商");
		titleBarView.setTitle("新增付款");
		contactSpinner.setLabel("供应商");
		contactSpinner.setViewType("3");
		
		shouldMoneyInput.setLabel("应付欠款");
		accountView.setLabel("付款账户");
		receiveMoneyInput.setLabel("本次实付");
		dateView.setLabel("付款日期");
		FormEditText once_pre_store = (FormEditText) findViewById(R.id.once_pre_store);
		once_pre_store.setLabel("本次预付");
		((TextView)findViewById(R.id.tv_select_title_two)).setText("选择应付单据");
	}

	/**
	 * 查询单据编号(根据单据类型)
	 */
	private void queryBillNo(){
		// Requests the next bill number for type 5 (payment) or 6 (receipt) under the user's
		// contact and set of books. The reply fills the bill number field through setBillNoByType.
		// The local busiId holds only this type code and leaves the field untouched.
		try {
			String busiId = "";
			if(isPayMode) busiId = "5";
			else busiId = "6";
			String busiContactId = UserLoginInfo.getInstances().getContactId();
			String nowSetBooksId = UserLoginInfo.getInstances().getSobId();
			commonBusiness.queryBillNoByType(busiId,busiContactId,nowSetBooksId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean canChangeStore()
	{
		
		// When the inherited state equals 2, the set of books may not be edited. The alert's
		// button closes the screen, and false is returned; in every other state the method returns
		// true.
		if(state == 2)
		{
			alert(getString(R.string.sob_can_not_edit),new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    closeOnSobLock(dialog, which);
                }
            });
			return false;
		}
		
		return true;
	}

    private void closeOnSobLock(DialogInterface dialog, int which) {
        finish();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Dispatches on request code: 0 store, 10 and 11 contact search, 13 photo, 3 handler, 2
		// account, 20 bill selection. Except for 13, a null result intent is ignored.
		if(requestCode == 0 && result!=null){
			// A non-shared contact from a contact page cannot move to another branch. Choosing a
			// different store only raises an alert, and nothing is applied.
			if(getIntent().hasExtra("ContactName") && getIntent().getBooleanExtra("IsNotShare",false)) //联系人详情过来
			{
				if(!selectedBranchId.equals(result.getStringExtra("SelectedId")))
				{
					alert("该" + (isPayMode ? "供应商" : "客户") + "不是共享" + (isPayMode ? "供应商" : "客户") + ",在所选门店中不存在");
				}
				
				return;
			}
			
			// A new branch invalidates the account and the handler. It also invalidates the
			// contact, unless the contact came from the launch extras.
			selectedBranchId = result.getStringExtra("SelectedId");
			branchName = result.getStringExtra("Name");

            storeView.setText(branchName,true);
		
			accountId = "";
			accountView.setText(accountId, "");
			
			handlerUserId = "";
			handlerView.setText(handlerUserId, "");
			
			if(!getIntent().hasExtra("ContactName"))//如果是联系人过来的参数则不需要重新设置联系人
			{
				contactSpinner.setText("", "");
				contactSpinner.setBranchId(selectedBranchId);
				contactSpinner.setIsSelectContact(true);
			}
			
			// Only system-branch users of product type 1 reload the contact list for the new
			// branch. In pay mode, write-off stays available only in the user's own branch.
			if(UserLoginInfo.getInstances().getIsSysBranch() && 1 == BusiUtil.getProductType())
			{
				try {
					
					if(isPayMode){
						saleBusiness.querySupplier(selectedBranchId);
					}else{
						saleBusiness.queryCustomerList(selectedBranchId);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(isPayMode)
				{
					if(selectedBranchId.equals(UserLoginInfo.getInstances().getBranchId()))
					{
						findViewById(R.id.ll_write_off).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.ll_write_off).setVisibility(View.GONE);
                        findViewById(R.id.ll_bottom).setVisibility(View.GONE);
					}
				}
			}
		}else if (10 == requestCode && result != null)
        {
        	// Result code 2 means the search button was pressed. After 100 ms the keyboard is
        	// brought back to the contact field, and nothing else changes.
        	if(resultCode == 2)//点击搜索按钮 界面跳转
        	{
        		if(result.getBooleanExtra("IsFromSearchButton",false))
        		{
        			contactSpinner.postDelayed(new Runnable() {
		     	        @Override
		     	        public void run() {  
		     	        	showContactKeyboardQuick();
		     	        }  
		     	    }, 100); 
        		}
        		
        		return;
        	}
        	
	            // The chosen contact is written while the field's focusability is switched off,
	            // then focusability is restored. Its owed amount is requested with person type 1
	            // under request 10; request 11 below uses 2.
	            if(result.hasExtra("RelateId")){
	            	contactInput.setFocusable(false);
	            	contactInput.setFocusableInTouchMode(false);
	                contactSpinner.setText(result.getStringExtra("RelateId"),result.getStringExtra("RelateName"));//客户名称
	                contactInput.setFocusableInTouchMode(true);
	            	contactInput.setFocusable(true);

                    if(StringUtil.isStringNotEmpty(contactSpinner.getSelectedId()))
                    {
                        try {
                            financeBusiness.queryReceivePayReceiveAmt(contactSpinner.getSelectedId(),result.getStringExtra("RelateName"),"1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

	            	if(result.getBooleanExtra("IsFromSearchButton",false))
	            	{
	            		contactSpinner.postDelayed(new Runnable() {
	            			@Override
	            			public void run() {  
	            				showContactKeyboard();
	            			}  
	            		}, 100);  
	            	}
	            }
	        }else if(requestCode == 13){
	        	
	        	if (result != null) {
	                // 得到图片的全路径
	                if (result.getData() == null) {
	                    return;
	                }
	                if(result.getData().toString().startsWith("content://"))
	                {
	                    photoUri = Uri.fromFile(new File(BusiUtil.getFilePathFromContentUri(result.getData(), getContentResolver())));
	                }
	                else
	                {
	                    photoUri = result.getData();
	                }
	            } else if(resultCode==RESULT_OK){
	            	// A null result with RESULT_OK is the camera case, and the photo is read from
	            	// temp.jpg.
	            	photoUri =  Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/temp.jpg"));
	            }
	        	
	        	if (photoUri != null) {
	                // Only looks for .jpg or .png, upper or lower case, anywhere in the URI
	                // string. A .jpeg or .webp file is refused with the format message.
	                if(!photoUri.toString().contains(".jpg") && !photoUri.toString().contains(".png") && !photoUri.toString().contains(".JPG") && !photoUri.toString().contains(".PNG"))
	                {
	                		AndroidUtil.showToastMessage(ReceiveAddActivity.this ,getString(R.string.picture_format_error),0);
	                    return;
	                }
	                try {
	                	File file = new File(photoUri.getPath());
	                	// Files above 6 * 1024 * 1024 = 6,291,456 bytes are refused. A failure to
	                	// read the size is only logged, and processing continues.
	                	if(file.length() > 6 * 1024 * 1024){
	                		AndroidUtil.showToastMessage(ReceiveAddActivity.this ,getString(R.string.picture_too_larger),1);
	                		return;
	                	}
	                }catch (Exception e) {
						e.printStackTrace();
					}
	                // Decoded as RGB_565, then sent as Base64 JPEG. The reply
	                // ACT_UploadProductPhotoLogo sets imageURL, and nothing is uploaded when
	                // decoding yields null.
	                photo = decodeImageUri(photoUri);

	                if(photo!=null){
	                	ByteArrayOutputStream stream = new ByteArrayOutputStream();  
	                	photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
	                	String base64 = getBitmapStrBase64(photo);
	                	FileUtil.saveBitmap(photo);
	                	photoBusiness = new SaleAndStorageBusiness(ReceiveAddActivity.this);
	                	try {
	                		photoBusiness.uploadProductPhoto(base64);
	                	} catch (JSONException e) {
	                		e.printStackTrace();
	                	}
	                }
	            }  
	        }else if(11 == requestCode && result != null)
	        {
	        	if(resultCode == 2)//点击搜索按钮 界面跳转
	        	{
	        		if(result.getBooleanExtra("IsFromSearchButton",false))
	        		{
	        			contactSpinner.postDelayed(new Runnable() {
			     	        @Override
			     	        public void run() {  
			     	        	showContactKeyboardQuick();
			     	        }  
			     	    }, 100); 
	        		}
	        		
	        		return;
	        	}
	        	
	        	 if(result.hasExtra("RelateId")){
	            	contactInput.setFocusable(false);
	            	contactInput.setFocusableInTouchMode(false);
	                contactSpinner.setText(result.getStringExtra("RelateId"),result.getStringExtra("RelateName"));//客户名称
	                contactInput.setFocusableInTouchMode(true);
	            	contactInput.setFocusable(true);

                     if(StringUtil.isStringNotEmpty(contactSpinner.getSelectedId()))
                        {
                            try {
                                financeBusiness.queryReceivePayReceiveAmt(contactSpinner.getSelectedId(),result.getStringExtra("RelateName"),"2");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
	            }
	            
	            if(result.getBooleanExtra("IsFromSearchButton",false))
        		{
	            	contactSpinner.postDelayed(new Runnable() {
	     	        @Override
	     	        public void run() {  
	     	        	showContactKeyboard();
	     	        }  
	     	    }, 100);  
        		}
	        }else if(3 == requestCode && result != null)
	        {
	        	// Handler picker result: the id and the display name are stored together.
	        	handlerUserId = result.getStringExtra("Id");
	        	handlerView.setText(handlerUserId,result.getStringExtra("Name"));
	        }
	        else if(2 == requestCode && result != null)
	        {
	        	// The account carries its branch. A different branch replaces selectedBranchId:
	        	// the handler becomes the current user when it is the user's own branch, and is
	        	// cleared otherwise.
	        	accountId = result.getStringExtra("Id");
				accountView.setText(accountId,result.getStringExtra("Name"));

				if(!selectedBranchId.equals(result.getStringExtra("BranchId")))
				{
					selectedBranchId = result.getStringExtra("BranchId");
					if(selectedBranchId.equals(UserLoginInfo.getInstances().getBranchId()))
					{
						String userName = UserLoginInfo.getInstances().getUserName();
						handlerUserId = UserLoginInfo.getInstances().getUserId();
						handlerView.setText(handlerUserId,userName);
					}
					else
					{
						handlerUserId = "";
						handlerView.setText(handlerUserId,"");
					}
					
					contactSpinner.setIsSelectContact(true);
				}
	        }else if(20 == requestCode && result != null){

                // The selection page's filter and accounting date are kept for its next launch.
                // Result code 1 means bills were chosen: billArray is replaced with the returned
                // list and the rows are rebuilt, keeping any thiswoamt the page sent back.
                onlyOveral = result .getBooleanExtra("IsOnlyShowOverdueBillRecord",true);
                accountDate = result.getStringExtra("AccountDate");
                reloadFromSelectActivity = true;
                if(1 == resultCode){//选择完单据返回

                    try {
                        billArray = new JSONArray(result.getStringExtra("BillList"));
                        refreshBillList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
	}

	private void showContactKeyboardQuick()
	{
		// Focuses the contact field, moves the cursor to the end and forces the keyboard open. It
		// then writes the text back and places the cursor at the end once more.
		contactSpinner.getValueView().requestFocus();
		Selection.setSelection(contactSpinner.getValueView().getText(),contactSpinner.getValueView().getText().toString().length());
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(contactSpinner.getValueView(),
				InputMethodManager.SHOW_FORCED);
		contactSpinner.setText(contactSpinner.getText());
        Selection.setSelection(contactSpinner.getValueView().getText(),contactSpinner.getText().length());
	}
	
	private void showContactKeyboard()
	{
		// Same as showContactKeyboardQuick, without writing the text back.
		contactSpinner.getValueView().requestFocus();
		Selection.setSelection(contactSpinner.getValueView().getText(),contactSpinner.getValueView().getText().toString().length());
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(contactSpinner.getValueView(),
				InputMethodManager.SHOW_FORCED);
	}

	
	private Bitmap decodeImageUri(Uri photoUri) {  
	    // Opens the URI through the content resolver and decodes it as RGB_565, two bytes per
	    // pixel, half of ARGB_8888. It returns null when the source cannot be opened, and
	    // decodeStream itself returns null for undecodable data. The finally block closes the
	    // stream on every path.
	    InputStream input = null;
	    try {  
	        input = getContentResolver().openInputStream(photoUri);  
            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();  
            bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;                  
            return BitmapFactory.decodeStream(input, null, bitmapFactoryOptions);
	    } catch (FileNotFoundException e) {  
	        e.printStackTrace();  
	        return null;
	    } finally {
	        if (input != null) {
	            try {
	                input.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	private void saveReceiveOrPay(){
		// Builds a rule list for Validator: store (product type 1 only), contact, account, amount
		// and handler are required, discount is optional. The first failing rule's message is
		// shown. With write-off on, each bill needs a numeric thiswoamt no larger than its
		// nowoamt, and the total written off may not exceed the total. Only then, and only if no
		// save is pending, is the request sent.
		try {
			// Holds the typed contact text, used only for the required check. The request sends
			// the selected id and the text separately.
			String contactId = contactSpinner.getText();

			String receiveMoney = receiveMoneyInput.getText();
			String preferentialMoney = favorMoneyInput.getText();
			JSONArray arr = new JSONArray();

			if(BusiUtil.getProductType()==1){
				arr.put(new JSONObject().put(Validator.Param_Tip, "门店").put(Validator.Param_MustInput, true)
                        .put(Validator.Param_Value, selectedBranchId).put(Validator.Param_FieldType, 2));

			}
			if(isPayMode){
				arr.put(new JSONObject().put(Validator.Param_Tip, "供应商").put(Validator.Param_MustInput, true).put(Validator.Param_Value, contactId).put(Validator.Param_FieldType, 3));
				arr.put(new JSONObject().put(Validator.Param_Tip, "付款账户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2));
				arr.put(new JSONObject().put(Validator.Param_Tip, "本次实付金额").put(Validator.Param_MustInput, true).put(Validator.Param_Value, receiveMoney).put(Validator.Param_Type, 10));
			}else{
				arr.put(new JSONObject().put(Validator.Param_Tip, "客户").put(Validator.Param_MustInput, true).put(Validator.Param_Value,contactId ).put(Validator.Param_FieldType, 2));
				arr.put(new JSONObject().put(Validator.Param_Tip, "收款账户").put(Validator.Param_MustInput, true).put(Validator.Param_Value, accountId).put(Validator.Param_FieldType, 2));
				// isPayMode is always false inside this branch, so the label is always the receipt
				// one.
				arr.put(new JSONObject().put(Validator.Param_Tip, isPayMode?"本次实付金额":"本次实收金额").put(Validator.Param_MustInput, true).put(Validator.Param_Value,receiveMoney ).put(Validator.Param_Type, 10));
			}
			arr.put(new JSONObject().put(Validator.Param_Tip, "优惠金额").put(Validator.Param_MustInput, false).put(Validator.Param_Value, preferentialMoney).put(Validator.Param_Type, 10));
			arr.put(new JSONObject().put(Validator.Param_Tip, "经手人").put(Validator.Param_MustInput, true).put(Validator.Param_Value, handlerUserId).put(Validator.Param_FieldType, 2));
			JSONObject validatorReuslt = Validator.validatorData(arr);
			if(!validatorReuslt.getBoolean(Validator.Param_CanExecute)){
				alert(validatorReuslt.getString(Validator.Param_ErrorMsg));
				return;
			}

            if(UserLoginInfo.getInstances().getIsOpenWriteOff()){
                int length = billArray.length();
                for (int i=0;i<length;i++)
                {
                    String money = "";
                    String wbMoney = "";
                    if(billArray.getJSONObject(i).has("thiswoamt")){
                        money = billArray.getJSONObject(i).getString("thiswoamt");
                        wbMoney = billArray.getJSONObject(i).getString("nowoamt");
                    }
                    if(StringUtil.isStringEmpty(money))
                    {
                        isSaving = false;
                        alert("本次核销不能为空");
                        return;
                    }
                    if(!StringUtil.isInputNumberAllowZero(money)){
                        isSaving = false;
                        alert("请输入正确的本次核销金额，如2.00或2，必须小于10亿（不含）");
                        return;
                    }
                    // Compared as numbers after trimming: 60 against an outstanding 50 is refused.
                    if(StringUtil.strToDouble(money.trim()) > StringUtil.strToDouble(wbMoney.trim()))
                    {
                        isSaving = false;
                        alert("本次核销金额不能大于未核销金额");
                        return;
                    }
                }

                // A total of 100 with bills written off at 60 and 50 gives 110 cleared, which is
                // refused. With no bills the check is skipped.
                if(clearedAmount>totalAmount && billArray.length() > 0){
                    alert("核销金额不能大于合计金额");
                    return;
                }
            }

            FormRemarkEditText remarkText = (FormRemarkEditText)findViewById(R.id.remark);
            String remark = remarkText.getText().toString();
            FormEditText shouldText = (FormEditText)findViewById(R.id.receive_should_money);
            String shouldMoney = shouldText.getText();

            String busiDate = dateView.getText();

            // A repeat tap while the request is pending does nothing. The flag drops on a failed
            // reply or after the print-settings reply.
            if(!isSaving)
			{
				isSaving = true;
                financeBusiness.saveReceiveOrPay(busiDate, handlerUserId, isPayMode ? "2" : "1",
                    contactSpinner.getSelectedId(), contactSpinner.getText(), shouldMoney,
                    receiveMoney, accountId, remark, preferentialMoney,
                    billNoInput.getText(),(StringUtil.isStringEmpty(selectedBranchId)?UserLoginInfo.getInstances().getBranchId():selectedBranchId),
                        clearedAmount + "", billArray, imageURL);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private void querySettingForPrint()
    {
        // Asks for the user's print settings for type 8 (payment) or 7 (receipt). The reply goes
        // to showPrintConfirm.
        try {
        	if(isPayMode)
			{
        		saleBusiness.getSettingByUserIdAndType("8");
			}
			else
			{
				saleBusiness.getSettingByUserIdAndType("7");
			}
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPrintConfirm(BusinessData bd) throws JSONException
    {
        // NowPrint defaults to 0 when HasData is false. Only a value of 1, together with print
        // permission on the current side's menu, offers to print; every other case closes the
        // screen with result 1.
        JSONObject settingData = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
        String printStatus = "0";
        if(settingData.getBoolean("HasData")){
            printStatus = settingData.getJSONObject("SettingData").getString("NowPrint");
        }

        if("1".equals(printStatus)
        		&& ((isPayMode && BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_PRINT))
					|| (!isPayMode && BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_PRINT)))
        		)
        {
        	confirm("立即打印该单据吗？", "确定", "取消",new DialogInterface.OnClickListener()
        	{
        		@Override
        		public void onClick(DialogInterface dialog, int which)
        		{
                    printAfterSave(dialog, which);
        		}
        	},new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
                    goBackAfterNoPrint(dialog, which);
				}
			});
        }
        else
        {
        	goBack();
        }
    }

    private void printAfterSave(DialogInterface dialog, int which) {
        // Opens the preview by the saved id, because detailJson is never loaded in entry mode. It
        // then closes this screen without setting a result.
        Intent intent = new Intent(ReceiveAddActivity.this,PrintPreviewActivity.class);
        intent.putExtra("classType", "ReceiveAddActivity");
        intent.putExtra("BusiId", savedBusiId);
		if(isPayMode)
		{
			intent.putExtra("Type", "8");
		}
		else
		{
			intent.putExtra("Type", "7");
		}
        intent.putExtra("IsPay", isPayMode);
        startActivity(intent);
        finish();
    }

    private void goBackAfterNoPrint(DialogInterface dialog, int which) {
        goBack();
    }
    public void goBack(){
		// Finishes with result code 1, both after declining to print and when printing is not
		// offered.
		setResult(1);
		finish();
	}

	@Override
	public void handle(Object object, MessageType messageType) {
		try {
			if (object instanceof BusinessData) {
				BusinessData bd = (BusinessData) object;
				if(bd.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if ("tenementBusiness.SaveReceivePayables".equals(bd.getActionName())) {
						AndroidUtil.showToastMessage(ReceiveAddActivity.this ,bd.getData().getString(BusinessData.RP_Message),1);

						// The new bill's id sits under paymentid for payments and receiveid for
						// receipts.
						if(isPayMode)
							savedBusiId = bd.getData().getJSONObject(BusinessData.PARAM_DATA).getString("paymentid");
						else
							savedBusiId = bd.getData().getJSONObject(BusinessData.PARAM_DATA).getString("receiveid");
						
						querySettingForPrint();
						
						// Makes the list screens reload once, so the new bill appears when the
						// user goes back.
						BaseListActivity.isRunReloadOnce = true;
						BaseTabListActivity.isRunReloadOnce = true;
						
					} else if ("tenementBusiness.detailReceivePay".equals(bd.getActionName())) {
						setFormData(bd);
				}        	else if ("tenementBusiness.queryReceivePayReceiveAmt".equals(bd.getActionName())) {
                        // An unknown contact gives 0. Otherwise the payables value is used if
                        // present, and the receivables value if not.
                        JSONObject result = bd.getData().getJSONObject("Data");
                        String amt = "0";
                        if(result.getBoolean("isexist")){
                            if(result.has("payables"))
                                amt = result.getString("payables");
                            else
                                amt= result.getString("receivables");
                        }
                        shouldMoneyInput.setText(amt);
                        contactTextChanged = false;
				}else if ("tenementBusiness.QueryReceivePayables".equals(bd.getActionName())) {
					// Takes the first row's payables or receivables, then moves focus from the
					// contact to the received amount.
					String totalAmt = bd.getData().getJSONObject("Data").getJSONArray("list").getJSONObject(0).getString(isPayMode ? "payables" : "receivables");
					shouldMoneyInput.setText(totalAmt);
					contactTextChanged = false;
					contactInput.clearFocus();
					receiveMoneyInput.requestFocus();
					receiveMoneyInput.requestLayout();
				} else if (CommonBusiness.ACT_QueryBillNoByType.equals(bd.getActionName())) {
					setBillNoByType(bd);
				} else if("tenementBusiness.removeReceivePay".equals(bd.getActionName())){
					// Hiding the delete row after a successful void stops the same bill from being
					// voided twice from this screen.
					AndroidUtil.showToastMessage(baseAct, bd.getData().getString(BusinessData.RP_Message), 1);
					BaseListActivity.isRunReloadOnce = true;
					findViewById(R.id.delete).setVisibility(View.GONE);
				} else if("ACT_querySystemAllDefault".equals(bd.getActionName())){
                    JSONObject acts = bd.getData().getJSONObject("Data");
                    applyDefaultAccount(acts);
                }else if (SaleAndStorageBusiness.ACT_QuerySupplier.equals(bd.getActionName())) {
					initSupplier(bd);
				}else if (SaleAndStorageBusiness.ACT_QueryCustomerList.equals(bd.getActionName())) {
					initClient(bd);
				}else if ("ACT_getSettingByUserIdAndType".equals(bd.getActionName())) 
                {
                	// 根据打印设置决定是否提示立即打印
					showPrintConfirm(bd);
					// isSaving is cleared only here, after the print choice has been offered, so
					// no second save can start in between.
					isSaving = false;
                }else if(ClearanceBusiness.ACT_Clearance_QueryReceivePayList.equals(bd.getActionName())){//获取核销列表返回

                    JSONObject result = bd.getData().getJSONObject("Data");
                    // When IsExist is false, billArray is left as it was. Otherwise every bill is
                    // set to be fully written off before the rows are built.
                    if(result.getBoolean("IsExist")){
                        billArray = result.getJSONArray("List");
                        recalcBillWriteOff();
                        refreshBillList();
                    }
                }else if ("ACT_UploadProductPhotoLogo".equals(bd.getActionName())) {
                    // A non-empty URL is loaded into the photo view through AsyncImageLoader, and
                    // isGetPhoto makes imageLoaded cache it. An empty URL restores the placeholder
                    // and hides the add_custom row and both separator lines.
                    imageURL = bd.getData().getJSONObject(BusinessData.PARAM_DATA).getString("ImageUrl");
                    if(StringUtil.isStringNotEmpty(imageURL))
                    {
                        isGetPhoto = true;
                        AsyncImageLoader.loadImageByPicasso(photoImageView, imageURL, R.drawable.no_photo, ReceiveAddActivity.this);
                        photoDescView.setText("查看详情");
                    }
                    else
                    {
                        photoImageView.setImageResource(R.drawable.no_photo);
                        photoDescView.setText("上传纸质单据");
                        findViewById(R.id.add_custom).setVisibility(View.GONE);
                        findViewById(R.id.line1).setVisibility(View.GONE);
                        findViewById(R.id.line2).setVisibility(View.GONE);
                    }
                }else if("ACT_Branch_QueryBranchById".equals(bd.getActionName()))
                {
                	branchName = bd.getData().getJSONObject(BusinessData.PARAM_DATA).getString("BranchName");
                	storeView.setText(selectedBranchId,branchName);
				}

				} else {
					isSaving = false;
					if ("tenementBusiness.queryReceivePayReceiveAmt".equals(bd.getActionName()))
						return;

					if("tenementBusiness.SaveReceivePayables".equals(bd.getActionName())){
						// Flag 1 shows the server's isupdateinitamt text. Pressing OK then removes
						// the bills whose busiid is listed in updateinitamtcsid, so the user can
						// save again without them.
						int isUpdateInitAmtFlag = BusiUtil.getValue(bd.getData().getJSONObject("Data"),"isupdateinitamtflag",0);//是否提示修改预收预付初始化单位只给回0和1
						if(isUpdateInitAmtFlag == 1){
							final String csId = bd.getData().getJSONObject("Data").getString("updateinitamtcsid");
							alert(bd.getData().getJSONObject("Data").getString("isupdateinitamt"), "确定", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									removeBillsContaining(csId,dialog,which);
								}
							});
							return;
						}

						int isSaveErrorTipFlag = BusiUtil.getValue(bd.getData().getJSONObject("Data"),"issaveerrortipflag",0);//是否提示保存错误只给回0和1
						// Flag 1 shows issaveerrortip as a toast and turns the date red. The added
						// watcher restores the normal colour as soon as the date text changes.
						if(isSaveErrorTipFlag == 1){
							AndroidUtil.showToastMessage(ReceiveAddActivity.this ,bd.getData().getJSONObject(BusinessData.PARAM_DATA).getString("issaveerrortip"),1);
							dateView.setTextColor(Color.RED);
							dateView.addTextChangedListener(new TextWatcher() {
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {

								}

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {

								}

								@Override
								public void afterTextChanged(Editable s) {
									dateView.setTextColor(Color.parseColor("#434350"));
								}
							});
						}else
							sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);


					}else{
						sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each comma-separated entry of csId is matched against the whole busiid, so csId can name
	 * several bills; for example, csId
	 * "a,b" drops the bills with busiid "a" and "b".
	 */
	private void  removeBillsContaining(String csId,DialogInterface dialog, int index){
		try {
			JSONArray tempArray = new JSONArray();
			for(int i=0;i<billArray.length();i++)
			{
				JSONObject bill = billArray.getJSONObject(i);
				// Padding both sides with commas stops an id from matching inside a longer one.
				// For csId "12,3", the bill "2" is kept.
				if(!("," + csId + ",").contains("," + bill.getString("busiid") + ","))
				{
					tempArray.put(bill);
				}
			}
			billArray = tempArray;
			// wballMoneyMap keeps entries for removed ids, but refreshBillList only reads entries
			// for ids still in the list.
			refreshBillList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private void recalcBillWriteOff() throws JSONException{
        // Sets every bill's write-off to its full outstanding amount (thiswoamt = nowoamt),
        // overwriting any earlier value.
        int length = billArray.length();
        for(int i=0;i<length;i++)
        {
            JSONObject bill = billArray.getJSONObject(i);
            billArray.getJSONObject(i).put("thiswoamt", bill.getString("nowoamt"));

        }
    }
    
	public void initClient(BusinessData bd) throws JSONException {
		// Turns the customer reply into rows of {id, name} for the contact suggestions. An empty
		// list yields an empty array.
		String[][] data = new String[bd.getData().getJSONArray(BusinessData.PARAM_DATA)
				.length()][2];
		JSONArray array = bd.getData().getJSONArray(BusinessData.PARAM_DATA);
		for (int i = 0; i < array.length(); i++) {
			String[] sub = new String[2];
			JSONObject customer = array.getJSONObject(i);
			sub[0] = customer.getString(SaleModifyDataAdapter.PARAM_ClientId);
			sub[1] = customer.getString(SaleModifyDataAdapter.PARAM_ClientName);
			data[i] = sub;
		}
		
		contactSpinner.setDataArray(data);
	}

	public void initSupplier(BusinessData bd) throws JSONException {
		// Same as initClient, but reads the supplier id and name keys.
		String[][] data = new String[bd.getData().getJSONArray(BusinessData.PARAM_DATA)
				.length()][2];
		JSONArray array = bd.getData().getJSONArray(BusinessData.PARAM_DATA);
		for (int i = 0; i < array.length(); i++) {
			String[] sub = new String[2];
			JSONObject customer = array.getJSONObject(i);
			sub[0] = customer.getString(PurchasedModifyDataAdapter.PARAM_SupplierId);
			sub[1] = customer.getString(PurchasedModifyDataAdapter.PARAM_SupplierName);
			data[i] = sub;
		}
		
		contactSpinner.setDataArray(data);
	}

	private void applyDefaultAccount(JSONObject bd) {
		try {
			// The first entry of DefaulstAccountList becomes the account, and an empty list leaves
			// the account unchanged.
			if (bd.has("DefaulstAccountList")) {//默认账户
				JSONArray array = bd.getJSONArray("DefaulstAccountList");
				if(array.length()>0){
					accountId = array.getJSONObject(0).getString("AccountId");
					accountView.setText(accountId,array.getJSONObject(0).getString("AccountName"));//默认账户

					contactSpinner.setIsSelectContact(true);

				}
			}

            // If no account is shown afterwards, the handler is cleared, unless this is product
            // type 1 and the selected branch is the user's own.
            if(StringUtil.isStringEmpty(accountView.getText())) {
                if(!selectedBranchId.equals(UserLoginInfo.getInstances().getBranchId()) || BusiUtil.getProductType() != 1)
                {
                    handlerUserId = "";
                    handlerView.setText(handlerUserId,"");
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setFormData(BusinessData bd) throws JSONException {
        // Copies the server's lowercase fields into the capitalised keys the print preview reads,
        // then fills and locks every field. The detail's write-off list is stored as HXList for
        // printing.
        detailJson = bd.getData().getJSONObject(BusinessData.PARAM_DATA)
                .getJSONObject("detail");
        detailJson.put("Name",
				BusiUtil.getValue(detailJson, isPayMode ? "suppliername"
						: "clientname"));
        detailJson.put("AccountName",
				BusiUtil.getValue(detailJson, "accountname"));
        detailJson.put("CurAmt", BusiUtil.getValue(detailJson, "payment"));
        detailJson.put("FavAmt", BusiUtil.getValue(detailJson, "favamt"));
        detailJson.put("BillNO", BusiUtil.getValue(detailJson, "businesscode"));
        detailJson.put("Remark", BusiUtil.getValue(detailJson, "detailremark"));
        detailJson.put("BusiUser", BusiUtil.getValue(detailJson, "businessusername"));
        detailJson.put("CreateUserName", BusiUtil.getValue(detailJson, "createusername"));
        detailJson.put("CreateDate", BusiUtil.getValue(detailJson, "createdatestring"));
        detailJson.put("WriteBack", BusiUtil.getValue(detailJson, "writeback"));
        detailJson.put("BusiDate", BusiUtil.getValue(detailJson, "businessdatestring"));
        detailJson.put("BranchName", BusiUtil.getValue(detailJson, "branchname"));
        detailJson.put("BranchId", BusiUtil.getValue(detailJson, "branchid"));
        detailJson.put("CreateUserId", BusiUtil.getValue(detailJson, "createuserid"));
		detailJson.put("BusiUserId", BusiUtil.getValue(detailJson, "businessuserid"));
		detailJson.put("HXList", bd.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONArray("BillDetail"));//核销
        detailJson.put("RemarkImage", BusiUtil.getValue(detailJson, "remarkimage"));
		String contactName = BusiUtil.getValue(detailJson, "Name");
		String accountName = BusiUtil.getValue(detailJson, "AccountName");
		String curAmt = BusiUtil.getValue(detailJson, "CurAmt");
		String favAmt = BusiUtil.getValue(detailJson, "FavAmt");
		String billNo = BusiUtil.getValue(detailJson, "BillNO");
		String remark = BusiUtil.getValue(detailJson, "Remark");
		String busiUser = BusiUtil.getValue(detailJson, "BusiUser");
		String createUser = BusiUtil.getValue(detailJson, "CreateUserName");
		String createDate = BusiUtil.getValue(detailJson, "CreateDate");
		// WriteBack is read from the launching intent, not from the detail record, and decides
		// whether delete is offered.
		String writeback = getIntent().getStringExtra("WriteBack");
        String busiDate = StringUtil.formatDateTimeStr(BusiUtil.getValue(detailJson, "BusiDate"));
        // Total = payment + favamt: 100 paid with 5 discount gives 105.
        totalAmount = StringUtil.add(StringUtil.strToDouble(curAmt),StringUtil.strToDouble(favAmt));
        imageURL = BusiUtil.getValue(detailJson, "RemarkImage");
		FormRemarkEditText remarkInput = (FormRemarkEditText) findViewById(R.id.remark);
		
		FormEditText createUserInput = (FormEditText) findViewById(R.id.createUser);
		FormEditText createDateInput = (FormEditText) findViewById(R.id.createDate);
		LinearLayout delete = (LinearLayout)findViewById(R.id.delete);
		// Shown with Double.toString, such as 105.0, unlike the formatted amounts below.
		totalAmtInput.setText(Double.toString(totalAmount));
		
		contactSpinner.setText(contactName);
		accountView.setText(accountName);
		receiveMoneyInput.setText(StringUtil.parseMoneySplitView(curAmt,MoneyDecimalDigits));
		favorMoneyInput.setText(StringUtil.parseMoneySplitView(favAmt,MoneyDecimalDigits));
		

		if(StringUtil.isStringNotEmpty(busiUser))
		{
			handlerView.setVisibility(View.VISIBLE);
			handlerView.setText(busiUser);
		}
		else
		{
			handlerView.setVisibility(View.GONE);
		}
		
		
		billNoInput.setText(billNo);
		remarkInput.setText(remark);
		createUserInput.setText(createUser);
		createDateInput.setText(StringUtil.formatDateTime(createDate));
        dateView.setText(busiDate);

        //是否显示图片
        if(StringUtil.isStringNotEmpty(imageURL))
        {
            AsyncImageLoader.loadImageByPicasso(photoImageView, imageURL, R.drawable.no_photo, ReceiveAddActivity.this);
            photoDescView.setText("查看详情");
        }
        else
        {
			findViewById(R.id.ll_image_remark).setVisibility(View.GONE);
			findViewById(R.id.tv_image_remark).setVisibility(View.GONE);
			findViewById(R.id.line1).setVisibility(View.GONE);
            photoDescView.setText("上传纸质单据");
        }

        createUserInput.setVisibility(View.VISIBLE);
        createDateInput.setVisibility(View.VISIBLE);
        boolean canOperate = getIntent().getBooleanExtra("CanOperate",true);
		// Delete appears only when the WriteBack extra is 0 and CanOperate allows it. The click
		// then still checks permissions in onClick.
		if(writeback.equals("0") && canOperate)
		{
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(this);
		}

		shouldMoneyInput.setVisibility(View.VISIBLE);
		shouldMoneyInput.setText( BusiUtil.getValue(detailJson, isPayMode ? "amtpayment"
						: "amtReceivables"));


		contactSpinner.setState(false,false);
		shouldMoneyInput.setState(false, false);
		dateView.setState(false,false);
		dateView.setArrawVisible(false);
		dateView.setClickable(false);
		contactSpinner.setClickable(false);
		contactSpinner.setFocusable(false);
		accountView.setState(false,false);
		accountView.setArrawVisible(false);
		accountView.setClickable(false);
		receiveMoneyInput.setState(false,false);
		favorMoneyInput.setState(false,false);
		billNoInput.setState(false,false);
        remarkInput.setCanEdit(false);
        createUserInput.setState(false, false);
        createDateInput.setState(false, false);
        handlerView.setState(false,false);
        handlerView.setClickable(false);
        handlerView.setArrawVisible(false);

		if(BusiUtil.getProductType() == 1)
		{
			// The branch comes from the record, so the store view and selectedBranchId match the
			// saved bill.
			branchName = detailJson.getString("BranchName");
			selectedBranchId = detailJson.getString("BranchId");
			storeView.setText(selectedBranchId,branchName);
		}

        billArray = bd.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONArray("BillDetail");//核销
        // A bill without write-off rows hides the whole write-off area. Otherwise the read-only
        // rows are drawn by showDetailBills.
        if(billArray.length() == 0){
            findViewById(R.id.ll_write_off).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        }else{
			findViewById(R.id.ll_clearance_detail).setVisibility(View.VISIBLE);
            showDetailBills(billArray);
        }
       

        // Both ids feed the void permission check in onClick.
        createUserId = detailJson.getString("CreateUserId");
        businessUserId = detailJson.getString("businessuserid");

	}

	public void setBillNoByType(BusinessData bd) throws JSONException {
		// Puts the BillNo from the reply into the bill number field, which stays editable in entry
		// mode.
		String billNO = bd.getData().getJSONObject("Data").getString("BillNo");
		FormEditText createUserInput = (FormEditText) findViewById(R.id.receive_No);
		createUserInput.setText(billNO);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Passes each click to VdsAgent first, then handles the form's clickable views by id. Each
		// picker receives the current selection and branch, and its result comes back in
		// onActivityResult under the request code given here.
		VdsAgent.onClick(this, v);
		int viewId = v.getId();
		if(viewId == R.id.stores) {
				Intent intent = new Intent();
				intent.putExtra("SelectedId",selectedBranchId);
				intent.putExtra("Name",branchName);
				intent.putExtra("ClassType", "com.obbedor.wise.seller.order.action.ClearanceAddActivity");
				intent.setAction(WiseActions.CommonSelect_Action);
				startActivityForResult(intent, 0);
		} else if(viewId == R.id.receive_User) {//选择经手人
				// The handler and account pickers both need a store in product type 1. The handler
				// picker preselects the current user when no handler is chosen yet.
				if(BusiUtil.getProductType() == 1 && StringUtil.isStringEmpty(selectedBranchId))
				{
					AndroidUtil.showToastMessage(BaseActivity.baseContext ,"请选择门店",1);
					return;
				}

				Intent intent = new Intent();

				intent.putExtra("SelectedId",StringUtil.isStringEmpty(handlerUserId) ? UserLoginInfo.getInstances().getUserId() : handlerUserId);
				intent.putExtra("ActionType", "3");
				intent.putExtra("SelectType", "1");
				intent.putExtra("BranchId", selectedBranchId);
				if(BusiUtil.getProductType() == 1){
					intent.putExtra("IsOnlyShowStoreAccount", true);
				}
				intent.putExtra("ClassType",WiseActions.SaleAdd_Action);
				intent.setAction(WiseActions.CommonHasHeadSelect_Action);
				startActivityForResult(intent, 3);
		} else if(viewId == R.id.account) {//选择账户

				if(BusiUtil.getProductType() == 1 && StringUtil.isStringEmpty(selectedBranchId))
				{
					AndroidUtil.showToastMessage(BaseActivity.baseContext ,"请选择门店",1);
					return;
				}

				Intent intent = new Intent();
				intent.putExtra("SelectedId", accountId);
				intent.putExtra("ActionType", "2");
				intent.putExtra("SelectType", "1");
				intent.putExtra("BranchId", selectedBranchId);
				intent.putExtra("ShowPayAccount",false);
				intent.putExtra("ClassType",WiseActions.SaleAdd_Action);
				intent.putExtra("IsOnlyShowStoreAccount", true);
				intent.setAction(WiseActions.CommonHasHeadSelect_Action);
				startActivityForResult(intent, 2);
		} else if(viewId == R.id.delete) {
				//权限控制处理
				if(BusiUtil.getWriteOffOtherBillPerm(createUserId, businessUserId)
						&& (isPayMode ?
						BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_WB)
						: BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_WB))
						)
				{
					// Voiding needs the other-bill permission for this bill's creator and handler,
					// the void permission for the current side, and LoginActivity.IsCanEditData.
					// Only then does a confirmation lead to confirmDeleteBill.
					if(!LoginActivity.IsCanEditData){
						AndroidUtil.showToastMessage(ReceiveAddActivity.this,getString(R.string.balance_sob_no_edit),0);
						return;
					}
					confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            confirmDeleteBill(dialog, which);
						}
					});
				}else
				{
					AndroidUtil.showToastMessage(ReceiveAddActivity.this,"您没有作废该单据的权限",0);
				}
		} else if(viewId == R.id.rl_more_info) {
                // rl_more_info and ll_expand_more hide each other, swapping the expander for the
                // full extra-info block and back.
                findViewById(R.id.ll_expand_more).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_more_info_all).setVisibility(View.GONE);
		} else if(viewId == R.id.ll_expand_more) {
                findViewById(R.id.ll_expand_more).setVisibility(View.GONE);
                findViewById(R.id.ll_more_info_all).setVisibility(View.VISIBLE);
		} else if(viewId == R.id.ll_add_two_bill_right_arrow || viewId == R.id.add_bill_two) {
                Intent intentFromAdd = new Intent();
                // Negative amounts are allowed, but a negative total cannot be applied to bills,
                // so the selection page does not open.
                if(totalAmount < 0){
                    alert("收款单为负值时，不能核销应收单据");
                    return;
                }
                intentFromAdd.setAction("com.obbedor.wise.seller.order.action.SelectReceivePayListActivity");
                DropDownView billDate = (DropDownView)findViewById(R.id.busi_date);
                intentFromAdd.putExtra("WODate", billDate.getText());
                if(!isPayMode){
                    intentFromAdd.putExtra("Type","1");
                    intentFromAdd.putExtra("ClientName",contactSpinner.getText() );
                    String cid = contactSpinner.getSelectedId();
                    // Falls back to the CSId extra when no contact id is selected, as when the
                    // contact was preset by name.
                    if(StringUtil.isStringEmpty(cid) && getIntent().hasExtra("CSId"))
                        cid = getIntent().getStringExtra("CSId");
                    intentFromAdd.putExtra("ClientId", cid);
                    intentFromAdd.putExtra("AccountDate", accountDate);
                    intentFromAdd.putExtra("IsOnlyShowOverdueBill",true);
                    intentFromAdd.putExtra("IsOnlyShowOverdueBillRecord",onlyOveral);
                    intentFromAdd.putExtra("HasComeBillSelectActivity",reloadFromSelectActivity);
                    intentFromAdd.putExtra("IsFromOverdueActivity",getIntent().getBooleanExtra("IsFromOverdueActivity",false));
                    if(StringUtil.isStringEmpty(contactSpinner.getText())){
                        AndroidUtil.showToastMessage(BaseActivity.baseContext ,"请输入/选择客户",1);
                        return;
                    }
                }else{
                    intentFromAdd.putExtra("Type","2");
                    intentFromAdd.putExtra("SupplierName",contactSpinner.getText() );
                    if(StringUtil.isStringEmpty(contactSpinner.getText())){
                        AndroidUtil.showToastMessage(BaseActivity.baseContext ,"请输入/选择供应商",1);
                        return;
                    }
                }
                // The current list travels with the request so the page shows what is already
                // chosen. The answer returns under request code 20.
                intentFromAdd.putExtra("BillList",billArray.toString());//应收应付单列表
                intentFromAdd.putExtra("BranchId",selectedBranchId);

                startActivityForResult(intentFromAdd, 20);
		}
	}
    private void confirmDeleteBill(DialogInterface dialog, int which) {
        // Checks the application's server reachability first, and shows a toast when offline. The
        // reply to removeReceivePay hides the delete row.
        boolean networkConnectionStatus = JoyinWiseApplication.isServer_can_connection();

        if(networkConnectionStatus){
            String busiId = getIntent().getStringExtra("BusiId");
            try {
                financeBusiness.removeReceivePay(isPayMode ? "2" : "1", busiId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            AndroidUtil.showToastMessage(BaseActivity.baseContext, "当前处于离线状态，不能作废该单据！", 1);
        }
    }

    //刷新单据列表
    private void refreshBillList() throws JSONException{
        // Rebuilds the write-off rows from billArray. It first locks contact and store once bills
        // exist, then sorts by date and inflates one row per bill, with a missing thiswoamt
        // defaulting to nowoamt. Each row's watcher is attached before its text is set, so setting
        // the text already writes the amount into billArray and recomputes the totals.
        toggleBillListVisibility();
        billArray = sortBillsByDate(billArray); //按单据日期排序
        LinearLayout lv=(LinearLayout)findViewById(R.id.listViewTwo);
        lv.removeAllViews();
        int length = billArray.length();
        for(int i=0;i<length;i++)
        {
            final View v = this.getLayoutInflater().inflate(R.layout.clearance_bill_list_item, null);
            JSONObject bill = billArray.getJSONObject(i);
            // Each bill is tagged with DetailType 2, the same value that showDetailBills treats as
            // a bill row.
            bill.put("DetailType","2");
            final String busiId = bill.getString(SelectReceivePayListDataAdapter.PARAM_BusiId);
            //判断是否是第一个显示的条目，第一个不显示上面的分割线
            if(i == 0){
                v.findViewById(R.id.top_line).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            TextView billNo = (TextView)v.findViewById(R.id.billNo);
            if(StringUtil.isStringEmpty(bill.getString("busino"))){  //单据编号为空的时候，显示业务类型名称
                billNo.setText(bill.getString("busitypestr"));
            }else{
                billNo.setText(bill.getString("busino"));
            }

            TextView nowOAmt=(TextView)v.findViewById(R.id.tv_nowoAmt);//未核销金额
            nowOAmt.setText(StringUtil.parseMoneyView(bill.getString("nowoamt"), MoneyDecimalDigits));

            if(!billArray.getJSONObject(i).has("thiswoamt"))
                billArray.getJSONObject(i).put("thiswoamt", bill.getString("nowoamt")); //上传数据的话还是上传本次核销，先走默认的未核销金额

            //输入框框输入金额额的时，计算每项单据核销总金额
            final int index = i;
            final EditText amountEdit = (EditText) v.findViewById(R.id.et_nowwoAmt);
            amountEdit.addTextChangedListener(new TextWatcher() {
                String text = "";
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Invalid text is reported and not stored, so billArray and the totals
                        // keep the last valid amount.
                        if(!StringUtil.isInputNumberAllowZero(amountEdit.getText().toString())){
                            AndroidUtil.showToastMessage(BaseActivity.baseContext ,"请输入正确的本次核销金额，如2.00或2，必须小于10亿（不含）",1);
                            return;
                        }

                        billArray.getJSONObject(index).put("thiswoamt", amountEdit.getText().toString());

                        // This local total hides the field of the same name. It sums thiswoamt
                        // over all bills (30 and 20.5 give 50.5) and becomes clearedAmount; the
                        // advance is the field totalAmount minus it.
                        double totalAmount = 0;
                        int length = billArray.length();
                        for(int i=0;i<length;i++)
                        {
                            JSONObject tempBill = billArray.getJSONObject(i);
                            if(tempBill.has("thiswoamt")){
                                totalAmount = StringUtil.add(totalAmount,StringUtil.strToDouble(tempBill.getString("thiswoamt")));
                            }
                        }
                        FormEditText total_clearance = (FormEditText)findViewById(R.id.total_clearance);
                        total_clearance.setText(totalAmount+"");
                        clearedAmount = totalAmount;

                        double nowOAmt = ReceiveAddActivity.this.totalAmount-clearedAmount;
                        FormEditText once_pre_store = (FormEditText)findViewById(R.id.once_pre_store);
                        once_pre_store.setText(nowOAmt + "");
                        // Stores the text by bill id so the next rebuild shows it again.
                        wballMoneyMap.put(busiId, s.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                    if(StringUtil.isStringNotEmpty(s.toString())){
                        text = s.toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            v.findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {//删除某个条目

                @Override
                public void onClick(View clickedView) {
                    confirm("确认移除该单据?", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeBillFromList(v,busiId,dialog,which);
                        }
                    });
                }
            });
            // A typed amount wins over the bill's stored thiswoamt when the row is filled.
            if (wballMoneyMap.containsKey(busiId))
            {
                amountEdit.setText(wballMoneyMap.get(busiId).toString());
            }else if(bill.has("thiswoamt")){
                amountEdit.setText(bill.getString("thiswoamt"));
            }
            lv.addView(v);
        }

    }

    private void removeBillFromList(View rootView,String busiId,DialogInterface dialog, int which) {
        // Setting 0 makes the row's watcher record 0 for this bill and recompute the totals. Only
        // then is the bill dropped from the map and from billArray, and the rows are rebuilt.
        try {
            EditText amountEdit = (EditText) rootView.findViewById(R.id.et_nowwoAmt);
            amountEdit.setText("0");

            wballMoneyMap.remove(busiId);
            removeBillById(2,busiId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showDetailBills(JSONArray billDetail) throws JSONException{
        // Read-only list for detail mode. Entries with detailtype 2 become rows showing the
        // original debt (woamt) and this write-off. Any other entry fills the total write-off and
        // advance summary fields instead, and the list header is hidden.
        LinearLayout lv=(LinearLayout)findViewById(R.id.listViewTwo);
        lv.removeAllViews();
        View billView = null;
        int length = billDetail.length();
        for(int i=0;i<length;i++)
        {
            billView = this.getLayoutInflater().inflate(R.layout.clearance_detail_bill_list_item, null);
            JSONObject bill2 = billDetail.getJSONObject(i);
            if(bill2.getInt("detailtype") == 2){
                if(i == 0){
                    billView.findViewById(R.id.top_line).setVisibility(View.GONE);
                }else{
                    billView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
                }

                TextView billNo=(TextView)billView.findViewById(R.id.billNo);
                if(StringUtil.isStringEmpty(bill2.getString("busino"))){  //单据编号为空的时候，显示业务类型名称
                    billNo.setText(bill2.getString("busitypestr"));
                }else{
                    billNo.setText(bill2.getString("busino"));
                }
                //原单欠款
                TextView wbAmt=(TextView)billView.findViewById(R.id.tv_woAmt);
                wbAmt.setText("原单欠款："  + StringUtil.parseMoneyView(bill2.getString("woamt"), MoneyDecimalDigits));

                TextView thiswoAmt=(TextView)billView.findViewById(R.id.tv_thiswoAmt);//本次核销
                thiswoAmt.setText("本次核销："  + StringUtil.parseMoneyView(bill2.getString("thiswoamt"), MoneyDecimalDigits));

                lv.addView(billView);
            }else{
                Log.d("showBillListTwoView",bill2.getString("thiswoamt"));
                ((FormEditText)findViewById(R.id.total_clearance_detail)).setText(bill2.getString("thiswoamt"));
                ((FormEditText)findViewById(R.id.once_pre_store_detail)).setText(bill2.getString("nowoamt"));
            }

        }

        lv.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_title).setVisibility(View.GONE);
    }

    /**
     * 排序（按单据日期升序）
     * @param data
     * @return
     * @throws JSONException
     */
    private JSONArray sortBillsByDate(JSONArray data) throws JSONException{
        // Copies the bills into a list, sorts it ascending by busidate and returns a new array.
        // Dates are compared as strings: string values directly, Long values after Long.toString.
        // Collections.sort is stable, so equal dates keep their order.
        JSONArray resultArr = new JSONArray();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < data.length(); i++) {
            list.add(data.getJSONObject(i));
        }
        Collections.sort(list, new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject jo1 = (JSONObject) o1;
                JSONObject jo2 = (JSONObject) o2;
                return compareBusiDate(jo1, jo2);
            }

            public int compareBusiDate(JSONObject o1, JSONObject o2) {
                String s2 = new String();
                String s1 = new String();
                try {
                    // The type of the first object's busidate decides how both values are read.
                    if(o1.get("busidate").getClass().toString().contains("String")){
                        s2 = o1.get("busidate").toString();
                        s1 = o2.get("busidate").toString();
                    }else{
                        s2 = Long.toString((Long) o1.get("busidate"));
                        s1 = Long.toString((Long) o2.get("busidate"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return (s2 .compareTo(s1));
            }
        });
        for (int i = 0; i < data.length(); i++) {
            resultArr.put(list.get(i));
        }
        return resultArr;
    }

    //显示清单
    private void toggleBillListVisibility() {
        // With bills, shows the list and locks the contact and, in product type 1, the store, so
        // the chosen bills stay with that contact and branch. This is skipped when the contact
        // came from the launch extras. Without bills, the list is hidden and the tip text is
        // cleared.
        if(billArray.length() > 0){
            findViewById(R.id.listViewTwo).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_first_line).setVisibility(View.VISIBLE);

			if(!getIntent().hasExtra("ContactName"))//如果是联系人过来的参数则不需要重新设置联系人
			{
                // The contact text is written back together with its selected id before the field
                // and its button are locked.
                contactSpinner.setText(contactSpinner.getText());
                contactSpinner.setText(contactSpinner.getSelectedId(), contactSpinner.getText());
                contactSpinner.setState(false,false);
                contactSpinner.setBtnVisibility(View.GONE);
                contactSpinner.setCanEdit(false);
                
                contactSpinner.setClickable(false);
				if(BusiUtil.getProductType() == 1)
				{
					storeView.setState(false,false);
					storeView.setArrawVisible(false);
					storeView.setOnClickListener(null);
				}
			}
        }else{
            findViewById(R.id.listViewTwo).setVisibility(View.GONE);
            findViewById(R.id.ll_first_line).setVisibility(View.GONE);
            TextView tvBillTwoTip = (TextView) findViewById(R.id.tv_bill_two_tip);
            tvBillTwoTip.setText("");

        }
    }

    //移除本地维护的单据列表中的元素
    private void removeBillById(int billType, String billId) throws JSONException {
        // Keeps every bill whose busiid differs from billId, then rebuilds the rows.
        JSONArray tempArray = new JSONArray();
        int length = billArray.length();
        for(int i=0;i<length;i++)
        {
            if(!billId.equals(billArray.getJSONObject(i).getString(SelectReceivePayListDataAdapter.PARAM_BusiId)))
                tempArray.put(billArray.getJSONObject(i));
        }
        billArray = tempArray;

        refreshBillList();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the shake listener on the accelerometer when the inherited sensorManager
		// exists. onStop unregisters it, so shakes are only handled between onResume and onStop.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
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
	 * Created as a field initialiser, before onCreate runs, so it exists when the sensor listener
	 * is built. Message 10 opens help unless BaseActivity.IsOpenHelpPage says a help page is
	 * already open.
	 */
	Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 10:
				if(!BaseActivity.IsOpenHelpPage)
				{
					shakeAction();
				}
				break;
			}
		}
	};
		
		public void shakeAction(){
			Intent intent = new Intent();
			intent.setClass(ReceiveAddActivity.this.baseContext, HelpPageActivity.class);
			// Chooses the help topic by side, launch origin and mode. Except in the
			// supplier-from-contact case, an empty module id ends the method without opening
			// anything.
			if(isPayMode && isFromContact)
			{
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Supplier_Pay_Add);
			}
			else if(isPayMode){
				if(getIntent().hasExtra("BusiId"))
				{
					if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Pay_Detail))return;
					intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Pay_Detail);
				}else{
					if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Pay_Add))return;
					intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Pay_Add);
				}
			}
			else if(isFromContact)
			{
				if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Client_Receive_Add))return;
				intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Client_Receive_Add);
			}
			else{
				if(getIntent().hasExtra("BusiId"))
				{
					if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Receive_Detail))return;
					intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Receive_Detail);
				}else{
					if(StringUtil.isStringEmpty(HelpCenterModuleIdConstant.Receive_Add))return;
					intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Receive_Add);
				}
			}
			startActivity(intent);
		}
    
    private boolean savePhotoToCache(String imageURL)
    {
    	String photoCacheName = "";
    	try {
    		photoCacheName = MD5.md5(imageURL) + imageURL.substring(imageURL.lastIndexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
		}
		File parentDicFile = new File(getProductPhotoCachePath());
		try
		{
    		if(!parentDicFile.exists())
    		{
    			parentDicFile.mkdirs();
    		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		final File photoFile = new File(getProductPhotoCachePath() + photoCacheName);
		
		if(photoFile.exists())
		{
			photoFile.delete();
		}
		
		boolean isNewFileCreated = false;
		try {
			isNewFileCreated = photoFile.createNewFile();
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		if(isNewFileCreated)
		{
            FileOutputStream fOut = null;
			try {
		        fOut = new FileOutputStream(photoFile);
			} catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            photo.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
            try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
            try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
    }

	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		// Callback from AsyncImageLoader. With a picture, the first load after an upload also
		// caches it to disk, and the drawable is shown and kept. Without a picture, the
		// placeholder is restored only when the inherited subclassType is ViewMerchandiseDetail.
		if(imageDrawable != null)
		{
			if(isGetPhoto)
			{
				isGetPhoto = false;
				photo = AndroidUtil.drawableToBitamp(imageDrawable);
				savePhotoToCache(imageURL);
			}

			drawable = imageDrawable;
		    imageView.setImageDrawable(imageDrawable);
		}
		else if(subclassType.equals("ViewMerchandiseDetail"))
		{
			photoImageView.setImageResource(R.drawable.no_photo);
            photoDescView.setText("上传纸质单据");
		}
		
	}


}
