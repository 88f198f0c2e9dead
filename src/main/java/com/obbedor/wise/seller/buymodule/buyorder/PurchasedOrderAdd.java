/*
 * Runs the purchase-order entry screen: it collects the supplier, branch, handler, date, bill
 * number, remark, attached image and product lines, keeps the totals up to date, and submits the
 * order through BuyOrderBusiness. Product lines are kept in the static listData list of
 * string-keyed maps, filled by barcode scans, by the product-selection screens (EventBus events
 * and result code 221), or by loading an existing order to copy or edit. Server replies arrive in
 * handle(), which dispatches on the action name. Loading and saving both start with
 * querySOBState(): its reply runs loadData() on first load, or sends the order once a save button
 * has set submitRequested.
 */
package com.obbedor.wise.seller.buymodule.buyorder;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
import com.obbedor.wise.seller.business.BuyOrderBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.buymodule.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.repository.BranchRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class PurchasedOrderAdd extends BaseActivity implements View.OnClickListener {

	String pendingText="";
	// Set from the ACT_QueryMerchandiseByBarCode reply just before checkResultDataForScan reads
	// it.
	JSONObject scanResult = null; //扫描条码请求返回的数据
	AutoCompleteTextView supplierInput = null;
	private FormCanEditSaleSpinner supplierSpinner = null;
	// Parallel to menuActions: the title at index i belongs to the action at index i, so both
	// lists must grow together; initListeners adds the one pair shown here.
	List<String> menuTitles = new LinkedList<String>();//存储菜单标题
	List<View.OnClickListener> menuActions = new LinkedList<View.OnClickListener>();//存储菜单单击事件行为实例
	private String pageTag = "PurchasedAddActivity";
	// Menu id checked for add/edit permission in onCreate; without it the supplier spinner is made
	// read-only.
	private String menuId = "120102";
	private BuyOrderBusiness buyOrderBusiness = null;
	private SaleAndStorageBusiness saleStorageBusiness = null;
	private String selectedProductJson;
	// Tells getSOBState why the SOB state reply arrived: false on first load (run loadData), true
	// after a save button (send the order).
	private boolean submitRequested = false;
	private FormEditText shouldPayAmt = null;
	private FormEditText otherAmtInput = null;
	// Shared tax rate, overwritten with defaultPurchaseTaxRate before each line is added or
	// merged; findListIndex also uses it as part of the match key, and initFormData uses it for
	// old orders that had no tax.
	public static String taxRateStr = "";//税率
	// Tax-inclusive grand total written by calculateMoney; starting at "0" makes calculate() show
	// just the other fee before any line exists.
	private String taxAmtTotal = "0"; //含税金额总计
	private String taxAmt = ""; //税额
	private String afterTaxAmt = ""; //税后金额
	private String buyAmtTotal = ""; //金额总计
	private TextView buyAmtView; //金额总计
	// Empty means no handler was picked in the picker or from a loaded order; the picker then
	// preselects the logged-in user.
	private String buyUserId="";//经手人Id
	private DropDownView buyUserView = null;
	private DropDownView branchView;
	private FormEditText billNoInput = null;
	private String imagePath;
	private String imageName;
	private BillAddUploadImageUtil imageUploadUtil = new BillAddUploadImageUtil(this, 99, "101");
	// Static, so it outlives a single screen; it is cleared in initFromIntent, goBack, backReload
	// and confirmExit so an old order's lines do not leak into the next one.
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();//存储商品信息的列表对象
    private boolean isDirty=false;
    private TitleBarView titleBar = null;
    private String buyId = "";
    // When true, onRestart redraws the product list; opening the handler picker sets it false so
    // the next restart skips one redraw and sets it back to true.
    private boolean skipRestoreRefresh = true;//判断onRestart是否要刷新数据
    // submitting is set when the add request goes out and cleared when that request or the
    // settings query fails; addFinished is set once the add succeeds. Either one blocks a second
    // submit in getSOBState.
    private boolean submitting = false;
    private boolean addFinished = false;
    // Set while loading an order whose details contain disabled products that were left out;
    // showListView shows the warning once and clears it.
    private boolean hasStopProduct = false;
    private boolean isEditOrder = false;
    private boolean isCopyOrEdit = false;

    // Built on the first scan result and reused for later scans; its buttons are rebound on each
    // result.
    private BusiContinueScanProductDialog continueScanDialog = null;
    // Product from the latest scan waiting for price, count and unit confirmation;
    // addScannedProduct nulls it after adding it to the list.
    private JSONObject pendingScanProduct = null;
    // 0 for a plain save, 1 after "保存并审核"; passed unchanged to addBuyOrder.
    private int saveMode = 0;
    // Chooses how the auto-print setting reply leaves the screen: relaunch this screen, or offer
    // print preview and finish.
    private boolean isFromPrintFlow=false;

    //switch branch
    private JSONObject branchListData = new JSONObject();
    private CommonSelectDialog branchSelectDialog;
    private String branchId="", branchName="";
    
	// Receives messages from the sensor listener built in onCreate; what == 10 opens the help page
	// unless one is already open.
	Handler flow = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 10){
				if(!IsOpenHelpPage)
					shakeAction();
			}
		}
	};

    // Adds a product map built elsewhere to listData, or merges it into a matching line. The map
    // must hold string BuyPrice, BuyCount, ProductId and ProductUnit; a matched line must hold
    // SNManage.
    public static void addProductInforToListData(Map<String, Object> map){
        if(listData == null){
            listData = new ArrayList<>();
        }
        String buyPrice = map.get("BuyPrice").toString();
        double buyCount = StringUtil.strToDouble((String) map.get("BuyCount"));
        if(StringUtil.isStringEmpty(buyPrice)){
            buyPrice = "0.00";
        }

        // The match uses the current taxRateStr, which is only reset to the default after the
        // lookup.
        int index = findListIndex((String) map.get("ProductId"),(String) map.get("ProductUnit"),buyPrice);

        if(index!=-1){
            Map product = listData.get(index);
            // Counts add up: an existing "2" plus an incoming 3 becomes 5, formatted to the user's
            // count decimals.
            double count = StringUtil.add(StringUtil.strToDouble((String) product.get("BuyCount")),buyCount);
            product.put("BuyCount",StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));
            double buyAmt = StringUtil.mul(count, StringUtil.strToDouble(buyPrice));
            taxRateStr=defaultPurchaseTaxRate;
            // Tax is recomputed on the whole merged line: 5 × 10.00 = 50.00 at rate 13 gives
            // TaxAmt 6.50 and AfterTaxAmt 56.50.
            double taxAmt = StringUtil.mul(buyAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
            product.put("TaxAmt",StringUtil.parseMoneyEdit(taxAmt+"",MoneyDecimalDigits));
            product.put("AfterTaxAmt",StringUtil.parseMoneyEdit((taxAmt+buyAmt)+"",MoneyDecimalDigits));

            product.put("BuyAmt",StringUtil.parseMoneyEdit(buyAmt+"",MoneyDecimalDigits));
            // Serial numbers of the incoming map are appended to the existing line's JSONArray, so
            // both numbers and counts accumulate.
            if(product.get("SNManage").equals("1")){
                if(product.containsKey("SNList")&&map.containsKey("SNList")){
                    JSONArray newList = (JSONArray) map.get("SNList");
                    JSONArray oldList = (JSONArray) product.get("SNList");
                    for(int i=0;i<newList.length();i++){
                        try {
                            oldList.put(newList.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }else{
            // No match: the caller's map itself becomes a new line, and later edits to that map
            // change the list.
            listData.add(map);
        }
    }

    // Returns the index of the first line with the same product id, unit, price and tax rate, or
    // -1. Price and rate are compared after both pass through parseMoneyEdit, so amounts written
    // differently (for example "10" and "10.00") can match.
    private static int findListIndex(String pid, String unitId, String buyPrice){
        int index=-1;
        for(int i=0;i<listData.size();i++){
            Map<String, Object> data = listData.get(i);
            if(pid.equals(data.get("ProductId"))
                    &&unitId.equals(data.get("ProductUnit"))&&StringUtil.parseMoneyEdit(buyPrice,MoneyDecimalDigits).
                    equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(data,"BuyPrice").toString(),MoneyDecimalDigits))
                    &&StringUtil.parseMoneyEdit(taxRateStr,MoneyDecimalDigits).
                    equals(StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(data,"TaxRate").toString(),MoneyDecimalDigits))){
                return i;
            }
        }
        return index;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener posts to the flow handler; onResume and onStop register and unregister it
		// with the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(flow);
		// Needed for the two @Subscribe methods that take product selections and scans; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		setContentView(R.layout.purchased_order_save);
		supplierSpinner = (FormCanEditSaleSpinner) findViewById(R.id.supplierId);
		supplierSpinner.setBtnEnabled(true);
		supplierSpinner.setSaleContactSearch();
		supplierInput = supplierSpinner.getValueView();

    	// For product types other than 2, an expired account is told so at once.
    	if((2!=BusiUtil.getProductType()&&UserLoginInfo.getInstances().getIsDeadLine())){
    		showTimeoutDialog();
    	}

        // This screen relaunches itself with PrintLastBusi and LastBuyId after a save (see the
        // settings reply in handle) to offer printing the order just saved.
        if (getIntent().hasExtra("PrintLastBusi")) {
            final String lastBuyId = getIntent().getStringExtra("LastBuyId");
            confirm("立即打印该单据吗？", "确定", "取消", (d, w) -> {
                Intent myIntent = new Intent(this, PrintPreviewActivity.class);
                myIntent.putExtra("BusiId", lastBuyId);
                myIntent.putExtra("classType", "PurchasedOrderDetail");
                myIntent.putExtra("Type", "10");
                startActivity(myIntent);
            }, null);
        }
        // Fetched again so the listeners below attach to the spinner's current text view.
        supplierInput = supplierSpinner.getValueView();
        // Picking a suggestion writes the supplier name into the spinner and hides the keyboard.
        supplierInput.setOnItemClickListener((parent, v, position, id)->{
            JSONObject json = (JSONObject) parent.getItemAtPosition(position);
            try {
                supplierSpinner.setText(json.getString("SupplierName"));
                AndroidUtil.hideSoftInput(this,supplierInput);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Dismisses the first-use overlay and makes the supplier field a normal text input with
        // the keyboard shown.
        this.findViewById(R.id.select_client_leader).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                findViewById(R.id.select_client_leader).setVisibility(View.GONE);
                supplierInput.setInputType(InputType.TYPE_CLASS_TEXT);
                supplierInput.requestFocus();
                supplierInput.setFocusable(true);
                supplierInput.hasFocusable();
                InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                m.showSoftInput(supplierInput,0);
            }
        });

        // With more than 300 contacts, the first focus per contact id blocks typing and shows the
        // overlay; the preference is then set false so this happens once.
        supplierInput.setOnFocusChangeListener((v, hasFocus) -> {
            if(supplierSpinner.getIsOver300Contacts()&&hasFocus
					&&(boolean) BusiUtil.getSharedPreferencesValue(PurchasedOrderAdd.this, UserLoginInfo.getInstances().getContactId() + PurchasedAddActivity.IS_FIRST_HASINPUT_KEY_SUPPIER, true)){
				supplierInput.setInputType(InputType.TYPE_NULL);
				findViewById(R.id.select_client_leader).setVisibility(View.VISIBLE);
				BusiUtil.setSharedPreferencesValue(PurchasedOrderAdd.this, UserLoginInfo.getInstances().getContactId() + PurchasedAddActivity.IS_FIRST_HASINPUT_KEY_SUPPIER, false);
			}
        });

        // While a supplier list is loaded, each edit maps the typed name to a supplier id and
        // stores both; with no list yet the edit is ignored.
        supplierSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (supplierSpinner.getDataArray() == null || supplierSpinner.getDataArray().length() <= 0) {
                    return;
                }
                String text = s.toString();
                supplierSpinner.setRelateId(supplierSpinner.getSupplierIdBySupplierName(text));
                supplierSpinner.setRelateName(text);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //没有权限时不能编辑供应商
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT))
			supplierSpinner.setCanEdit(false);
        // Starts from the user's own branch; initFormData or setBranch may replace it.
        branchId = UserLoginInfo.getInstances().getBranchId();
        branchName = UserLoginInfo.getInstances().getBranchName();

        buyOrderBusiness = new BuyOrderBusiness(this);
		saleStorageBusiness = new SaleAndStorageBusiness(this);

        // Long press asks to remove the remark: the text is cleared and the add-remark button
        // comes back.
        findViewById(R.id.ll_buyRemark).setOnLongClickListener(v->{
            confirm("确定要关闭备注吗？", "确定", "取消", (d, w) -> {
                ((TextView) findViewById(R.id.buyRemark)).setText("");
                findViewById(R.id.ll_buyRemark).setVisibility(View.GONE);
                findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
            }, (d, w) -> d.dismiss());

            // Returns false, so the long press is not consumed.
            return false;
        });
        // Reads whether purchase tax is on and its default rate; the reply sets
        // isOpenPurchaseTaxRate and defaultPurchaseTaxRate in handle.
        getDefaultTaxRate();
		// submitRequested is still false, so the reply runs loadData() unless the SOB state is 2.
		querySOBState();
        refreshImageSection();
        UserLoginInfo.getInstances().queryUserWarehousePerm();
	}

    // Draws the paper-receipt image area from imagePath and wires its listeners; called again
    // whenever the image changes. Product type 2 hides the area.
    private void refreshImageSection() {
        if (BusiUtil.getProductType() == 2) {
            findViewById(R.id.tv_upload_image).setVisibility(View.GONE);
            return;
        }

        TextView tv_upload_image = (TextView) findViewById(R.id.tv_upload_image);
        tv_upload_image.setOnClickListener(this::onUploadImageClick);

        TextView tv_pic = (TextView) findViewById(R.id.tv_pic);

        ImageView aa_photo = (ImageView) findViewById(R.id.aa_photo);

        View ll_image_remark = findViewById(R.id.ll_image_remark);
        ll_image_remark.setOnClickListener(this::onImageRemarkClick);
        ll_image_remark.setOnLongClickListener(this::onImageRemarkLongClick);
        // Removing the image through the upload helper clears the path and restores the empty
        // upload state.
        imageUploadUtil.setOnCloseImageCallBack(() -> resetImageSection(aa_photo, ll_image_remark, tv_pic, tv_upload_image));

        // An existing image hides the upload link, shows the thumbnail and changes the label to
        // "查看详情".
        if (StringUtil.isStringNotEmpty(imagePath)) {
            tv_upload_image.setVisibility(View.GONE);
            ll_image_remark.setVisibility(View.VISIBLE);
            AsyncImageLoader.loadImageByPicasso(aa_photo, imagePath, R.drawable.no_photo, this);
            tv_pic.setText("查看详情");
        } else {
            aa_photo.setImageResource(R.drawable.no_photo);
            tv_pic.setText("上传纸质单据");
        }
    }

    private void onUploadImageClick(View v) {
        imageUploadUtil.showContextPad(0);
    }

    // Offline mode only shows a toast; otherwise an existing image is previewed (downloadable) and
    // a missing one opens the upload pad.
    private void onImageRemarkClick(View view) {
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToast(getString(R.string.notOnline_pattern));
            return;
        }
        if (StringUtil.isStringNotEmpty(imagePath)) {
            Intent myIntent = new Intent(this, PreviewImageActivity.class);
            myIntent.putExtra("ImageUrl", imagePath);
            myIntent.putExtra("CanDownload", true);
            startActivity(myIntent);
        } else {
            imageUploadUtil.showContextPad(0);
        }
    }

    // Long press opens the pad in mode 1 only when an image exists; it always consumes the event.
    private boolean onImageRemarkLongClick(View v) {
        if (StringUtil.isStringNotEmpty(imagePath)) {
            imageUploadUtil.showContextPad(1);
        }
        return true;
    }

    // Forgets the image path and name, so the next save sends none, and restores the upload
    // controls.
    private void resetImageSection(ImageView aa_photo, View ll_image_remark, TextView tv_pic, TextView tv_upload_image) {
        imagePath = "";
        imageName = "";

        aa_photo.setImageResource(R.drawable.order_add_photo_btn);

        ll_image_remark.setVisibility(View.GONE);
        tv_pic.setText("上传纸质单据");
        tv_upload_image.setVisibility(View.VISIBLE);

        AndroidUtil.showToast("删除成功");
    }

    // Reads the order id and edit flag from the intent. For product type 1 it shows the branch
    // view; only a new order by an admin or system-branch user can switch branch.
    private void initFromIntent() {
		// Clears lines left by an earlier instance before this order is loaded.
		listData.clear();
        buyId = getIntent().getStringExtra("BuyId");
        isEditOrder = getIntent().getBooleanExtra("IsEditOrder", false);
        branchView = (DropDownView) findViewById(R.id.branch);
        if (BusiUtil.getProductType()==1) {
            // 多门店可以切换
            boolean isAdminOrSysBranch = UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch();
            if (StringUtil.isStringEmpty(buyId) && isAdminOrSysBranch) {
                branchView.setOnClickListener(this);//添加单据可以切换门店
            } else {
                branchView.setArrawVisible(false);
            }
            branchView.setVisibility(View.VISIBLE);
            branchView.setText(branchId, branchName);
            supplierSpinner.showLine(true);
            supplierSpinner.setIsSelectContact(true);
            supplierSpinner.setBranchId(branchId);
            // The supplier field stays unfocusable until applySupplierDefault or setBranch turns
            // focus back on.
            supplierInput.setFocusable(false);
            supplierInput.setFocusableInTouchMode(false);
        }

    }

    // Looks up the views used by the save and total code; must run before initListeners and
    // calculateMoney.
    private void initViews() {
    	titleBar = (TitleBarView)findViewById(R.id.titleBar);
		otherAmtInput = (FormEditText)findViewById(R.id.otherAmt);
		buyUserView = (DropDownView) findViewById(R.id.buyUser);

		billNoInput = (FormEditText) findViewById(R.id.BillNo);
		billNoInput.setArrow();
		// Tapping the bill-number row hides the base-info block and shows its summary row.
		this.findViewById(R.id.ll_bill_no).setOnClickListener(v->{
			findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
			findViewById(R.id.base_info).setVisibility(View.GONE);
		});
		shouldPayAmt = (FormEditText)findViewById(R.id.purchased_should_payamt);
			otherAmtInput = (FormEditText)findViewById(R.id.otherAmt);
			buyAmtView = (TextView)findViewById(R.id.buyAmt);

        findViewById(R.id.ll_buyRemark).setOnClickListener(this);
        findViewById(R.id.remark_btn).setOnClickListener(this);

		findViewById(R.id.selected_product).setOnClickListener(this);
    }

    // Sets the title from the mode: edit, new when there is no BuyId, else copy of an existing
    // order. Then wires the save buttons, menu action, click targets and the other-fee watcher.
    private void initListeners() {
    	if(isEditOrder){
			titleBar.setTitle("编辑进货订单");
			isCopyOrEdit=true;
		}else{
			if (StringUtil.isStringEmpty(buyId)) {
				titleBar.setTitle("新增进货订单");
			} else {
				titleBar.setTitle("复制新增进货订单");
				isCopyOrEdit=true;
			}
		}

        // Both save paths set submitRequested and call saveService, which checks the form and then
        // starts the SOB state query that leads to the send.
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            	submitRequested=true;
				isFromPrintFlow=false;
                saveService();
            }
        });

    	titleBar.setBtnLeftOnClickListener(v->{confirmExit();});
        menuTitles.add("保存并审核");
        // Save-and-audit needs the audit permission on the purchase-order menu, and sets saveMode
        // to 1 before the same save path.
        menuActions.add((View.OnClickListener) v->{
            if(!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_AUDIT))
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
            else{
                submitRequested = true;
                saveMode = 1;
				isFromPrintFlow=false;
                saveService();
            }
        });

        buyUserView.setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.ll_code_btn)).setOnClickListener(this);
        findViewById(R.id.show_base_data).setOnClickListener(this);

    	otherAmtInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Payable = base + other fee. Tax on: the tax-inclusive total; tax off: the shown
				// buy total. Example: 113.00 + 7 = 120.00.
				String shouldPay;
				if(isOpenPurchaseTaxRate == 1)
					shouldPay = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(taxAmtTotal),StringUtil.strToDouble(otherAmtInput.getText()))+"",MoneyDecimalDigits);
				else
					shouldPay = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(buyAmtView.getText().toString()),StringUtil.strToDouble(otherAmtInput.getText()))+"",MoneyDecimalDigits);
				shouldPayAmt.setText(shouldPay);
				shouldPayAmt.setIntBold();
	    	}   
		});  
		// The logged-in user is the default handler; buyUserId stays empty until the picker or a
		// loaded order sets it.
		String buyUserName = UserLoginInfo.getInstances().getUserName();
		buyUserView.setText(UserLoginInfo.getInstances().getUserId(),buyUserName);
	}

	// Runs after the first SOB state reply. Copy/edit loads the order; a new order gets date, bill
	// number and suppliers from initField plus the branch defaults.
	private void loadData() {
		initFromIntent();
		initViews();
        initListeners();
		if (StringUtil.isStringNotEmpty(buyId)) {
			try {
                // The order details arrive in handle as ACT_BuyOrder_QueryBuyOrderById and fill
                // the form in initFormData.
                buyOrderBusiness.queryBuyOrderById(buyId,"");
                // Copying needs a fresh bill number and date, so initField runs; editing keeps the
                // order's number and only loads suppliers.
                if(!isEditOrder) {
                    initField();
                }else{
                	saleStorageBusiness.querySupplier();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			initField();
			try{
			    saleStorageBusiness.querySystemAllDefault(branchId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}

		setupResizeLayout();
	}

	// Lets the root layout shrink when the keyboard opens and hide the button bar; it is handed
	// the listData list that exists at this moment.
	private void setupResizeLayout() {
		ResizeRelativeLayout resizeView = (ResizeRelativeLayout)findViewById(R.id.rl_main);//可以在键盘弹出时重设layout大小
		resizeView.setListData(listData);
		List<View> list = new ArrayList<View>();
		resizeView.setDoNotHideViewList(list);
		resizeView.setViewNeedToHide(findViewById(R.id.llBtn));
	}

    // The image helper sees every result first. The rest needs data: 221 returns from product
    // selection, request 10 is a scan, 11 the supplier picker and 3 the handler picker.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	imageUploadUtil.onActivityResult(requestCode, resultCode, data, this::setImage);
        if (data != null) 
        {
            if (resultCode == 221) {
				// Rebuilds the selection JSON from listData so the next product screen opens with
				// the current lines.
				selectedProductJson = BuyTanslateUtil.translateToBeanList(listData);
            	showListView();
			} else if (10 == requestCode) {
                String productInfo = data.getStringExtra("ProInfo");
                String barCode = data.getStringExtra("BarCode");
            	if(StringUtil.isStringNotEmpty(productInfo)){
					// The dialog is created once; later scans fill the same dialog with the new
					// product and barcode.
					if(continueScanDialog == null){
					    continueScanDialog = BusiContinueScanProductDialog.createDialog(this,"PurchasedOrderAdd");
                        continueScanDialog.initAllViews(0, false, false);
                    }
					try {
						pendingScanProduct = new JSONObject(productInfo);
						continueScanDialog.setAllTextForBuy(pendingScanProduct,barCode,"","",false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    // Listeners are set again on each scan so they act on the current
                    // pendingScanProduct.
                    continueScanDialog.findViewById(R.id.btn_continue_scan).setOnClickListener(v->onContinueScanClick(v));
                    continueScanDialog.findViewById(R.id.btn_done).setOnClickListener(v->onDoneScanClick(v));
                    continueScanDialog.findViewById(R.id.sn_btn).setOnClickListener(v->onSnClick(v));
                    continueScanDialog.findViewById(R.id.btn_select_unit).setOnClickListener(v->onSelectUnitClick(v)); //选择单位
					continueScanDialog.show();
				}
			}else if(11 == requestCode){
				// Result code 2 refocuses the supplier field if the picker was opened from its
				// search button; other results with RelateId set the chosen supplier.
				if (resultCode == 2) {
                    if (data.getBooleanExtra("IsFromSearchButton", false))
						supplierSpinner.postDelayed(()->focusSupplierWithSelection(), 100);
				}else if (data.hasExtra("RelateId")){
					String supplierId = ((FormCanEditSaleSpinner)findViewById(R.id.supplierId)).getSelectedId().toLowerCase();
					String relateId = data.getStringExtra("RelateId");
					// Comparing against the current id, lower-cased, marks the order as changed
					// when a different supplier is picked.
					if (!supplierId.equals(relateId))isCopyOrEdit = true;
					((FormCanEditSaleSpinner)findViewById(R.id.supplierId)).setText(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
                    if (data.getBooleanExtra("IsFromSearchButton", false))
						supplierSpinner.postDelayed(()->focusSupplierWithCursor(), 100);
                }
			}else if (3 == requestCode) {
				// The picked handler id is kept in buyUserId, so reopening the picker preselects
				// it.
				buyUserId = data.getStringExtra("Id");
				buyUserView.setText(buyUserId, data.getStringExtra("Name"));
			}

        }
    }



    // Callback from the upload helper with the stored image path and name; the image area is then
    // redrawn.
    private void setImage(String imagePath, String imageName) {
        this.imagePath = imagePath;
        this.imageName = imageName;
        refreshImageSection();
    }

    // Adds the confirmed product, clears the serial list for the next item, and opens the scanner
    // again with request code 10 so the loop goes on.
    private void onContinueScanClick(View v) {
        if(validateScanInput()){
            addScannedProduct();
            continueScanDialog.dismiss();
            snJSONArrayPerMerchandise = null;
            Intent myIntent = new Intent(WiseActions.Scan_Action);
            myIntent.putExtra("class", "PurchasedOrderAdd");
            myIntent.putExtra("IsBusiContinuousScan", true);
            myIntent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
            myIntent.putExtra("BillType", 6);
            myIntent.putExtra("ContactName", supplierSpinner.getText());

            startActivityForResult(myIntent, 10);
        }
    }

    // Same add as continue, but ends the scan loop.
    private void onDoneScanClick(View v) {
        if(validateScanInput()){
            addScannedProduct();
            continueScanDialog.dismiss();
        }
    }

    // Opens serial entry for the pending product with position -1 and any serials it already has,
    // under request code 21.
    private void onSnClick(View v) {
        Intent myintent=new Intent();
        String productId = BusiUtil.getValue(pendingScanProduct,"ProductId");
        myintent.putExtra("ClassType", "addPurchaseMerchandise");
        myintent.putExtra("ProductId", productId);
        myintent.putExtra("Position",-1);
        String snList = "";
        try {
            if(pendingScanProduct.has("SNList")){
                snList = pendingScanProduct.getJSONArray("SNList").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        myintent.putExtra("SnList", snList);
        myintent.setAction(WiseActions.AddSn_Action);
        startActivityForResult(myintent, 21);
    }

    // Switches the dialog to the next unit in the product's list, wrapping from the last to the
    // first. Example: units A (main), B, C with C selected go to A.
    private void onSelectUnitClick(View v) {
        JSONArray unitList = continueScanDialog.getUnitList();
        String mainUnitName = "";
        outterLoop:
        for (int i =0; i<unitList.length();i++) {
            try {
                // The main unit's name is taken from entries up to and including the current one,
                // since the loop stops there.
                if(unitList.getJSONObject(i).has("IsMainUnit")&&unitList.getJSONObject(i).getString("IsMainUnit").equals("1")){
                    mainUnitName = unitList.getJSONObject(i).getString("UnitName");
                }
                if (continueScanDialog.getUnitId().toLowerCase().equals(unitList.getJSONObject(i).get("UnitId").toString().toLowerCase())) {
                    JSONObject jsonObject = new JSONObject();
                    if (i < unitList.length() - 1) {
                        jsonObject = unitList.getJSONObject(i + 1);
                    } else if (i == unitList.length() - 1) {
                        jsonObject = unitList.getJSONObject(0);
                    } else {
                        jsonObject = unitList.getJSONObject(i - 1);
                    }
                    String unitId = "";
                    if(jsonObject.has("UnitId"))
                        unitId = jsonObject.getString("UnitId");
                    String unitName = "";
                    if(jsonObject.has("UnitName"))
                        unitName = jsonObject.getString("UnitName");
                    String isDecimal = "";
                    if(jsonObject.has("IsDecimal"))
                        isDecimal = jsonObject.getString("IsDecimal");
                    String price = "";
                    // The price shown is BuyPrice when Perm_JHPrice is granted, replaced by a
                    // non-empty NearPrice when menu 100201 may be viewed; otherwise it stays
                    // empty.
                    if (jsonObject.has("BuyPrice") && BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
                        price = jsonObject.getString("BuyPrice");
                    String isMainUnit = "";
                    if(jsonObject.has("IsMainUnit"))
                        isMainUnit = jsonObject.getString("IsMainUnit");
                    if(jsonObject.has("NearPrice") && StringUtil.isStringNotEmpty(jsonObject.getString("NearPrice")) && BusiUtil.getPermByMenuId("100201", BusiUtil.PERM_VIEW))
                        price = jsonObject.getString("NearPrice");
                    String barCode = jsonObject.getString("BarCode");
                    String unitRatio = "";
                    // The main unit's ratio is 1; other units read UnitRatio.
                    if(!"1".equals(isMainUnit))
                        unitRatio = jsonObject.getString("UnitRatio");
                    else
                        unitRatio="1";

                    continueScanDialog.setSelectUnit(unitId,isMainUnit,isDecimal,unitRatio,unitName,mainUnitName);
                    continueScanDialog.setPrice(price);
                    continueScanDialog.setbarcode(barCode);

                    try {
                        // A sub-unit goes into the cur* keys that addProductInforToListData reads
                        // when IsMain is "0"; the main unit overwrites the base UnitName and
                        // UnitRatio.
                        if(!"1".equals(isMainUnit)){
                            pendingScanProduct.put("curUnitName",unitName);
                            pendingScanProduct.put("curUnitId",unitId);
                            pendingScanProduct.put("IsDecimal",isDecimal);
                            pendingScanProduct.put("curUnitRatio",unitRatio);
                            pendingScanProduct.put("IsMain", isMainUnit);
                            pendingScanProduct.put("UnitId",unitId );
                        }else {
                            pendingScanProduct.put("UnitName", unitName);
                            pendingScanProduct.put("UnitId", unitId);
                            pendingScanProduct.put("IsDecimal",isDecimal);
                            pendingScanProduct.put("UnitRatio",unitRatio);
                            pendingScanProduct.put("IsMain", isMainUnit);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    break outterLoop;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    // Both helpers run 100 ms after the supplier picker returns: they focus the field, put the
    // caret at the end and force the keyboard. This one also writes the text back and moves the
    // caret to its end again.
    private void focusSupplierWithSelection() {
		supplierSpinner.getValueView().requestFocus();
		Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getValueView().getText().toString().length());
		InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		m.showSoftInput(supplierSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
		supplierSpinner.setText(supplierSpinner.getText());
		Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getText().length());
	}

	private void focusSupplierWithCursor() {
		supplierSpinner.getValueView().requestFocus();
		Selection.setSelection(supplierSpinner.getValueView().getText(), supplierSpinner.getText().toString().length());
		InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		m.showSoftInput(supplierSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
	}

    // Uses the dialog's price, price type and count; an empty price is then filled from BuyPrice
    // when Perm_JHPrice allows.
    private void addScannedProduct() {
        if(pendingScanProduct != null){
            String price = continueScanDialog.getPrice();
            String priceType = continueScanDialog.getPriceType();
            double count = StringUtil.strToDouble(continueScanDialog.getCount());
            addProductInforToListData(pendingScanProduct, count,false,price,priceType);
            showListView();
            pendingScanProduct = null;
        }
    }

    // Checks price, count and total with the shared validator, then needs count > 0 and a whole
    // number when the unit's IsDecimal is "0". Example: 1.5 of a unit with IsDecimal "0" is
    // refused.
    private boolean validateScanInput() {
        try {
            String count = continueScanDialog.getCount();
            JSONArray fieldInfo = new JSONArray();
            fieldInfo.put(new JSONObject().put(Validator.Param_Tip, "单价")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getPrice())
                    .put(Validator.Param_Type, 4));
            fieldInfo.put(new JSONObject().put(Validator.Param_Tip, "数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, count)
                    .put(Validator.Param_Type, 16));
            fieldInfo.put(new JSONObject().put(Validator.Param_Tip, "总价")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, continueScanDialog.getTotalAmt())
                    .put(Validator.Param_Type, 4));
            JSONObject validateResult = Validator.validatorData(fieldInfo);
            if(!validateResult.getBoolean(Validator.Param_CanExecute)){
                alert(validateResult.getString(Validator.Param_ErrorMsg));
                return false;
            }
            if(StringUtil.strToDouble(count)<=0){
                alert("数量必须大于0。");
                return false;
            }
            String isDecimal = BusiUtil.getValue(pendingScanProduct, "IsDecimal");
            String unitName = BusiUtil.getValue(pendingScanProduct, "UnitName");
            if("0".equals(isDecimal) && !CommonUtil.checkInt(continueScanDialog.getCount())){
                alert("单位为 "+unitName+" 时，商品数量不能为小数。");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    // Fills the defaults for a new or copied order: current date and time, a bill number of type
    // "24" for non-edits, and the branch's supplier list.
    public void initField(){
		try {
            ((DropDownView)findViewById(R.id.buyDate)).setText(CommonUtil.getNowTimeStr());
            ((DropDownView)findViewById(R.id.buyDate)).setShowHMS(true);
            String contactId = UserLoginInfo.getInstances().getContactId();
            String sobId = UserLoginInfo.getInstances().getSobId();
            if(!isEditOrder) {
                saleStorageBusiness.queryBillNoByType("24", contactId, sobId);
            }
            saleStorageBusiness.querySupplier(branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    // The number goes into both the read-only summary text and the bill-number field that
    // saveService reads.
    public void initBuyNo(BusinessData data)  throws JSONException    {           
        JSONObject temp = data.getData().getJSONObject(BusinessData.PARAM_DATA);
        String billNo = temp.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        ((TextView)findViewById(R.id.billNo_txt)).setText(billNo);
        ((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
    }
	
    // The supplier array drives suggestions and the name-to-id mapping in the spinner's text
    // watcher.
    public void initSupplier(BusinessData data)  throws JSONException    {           
        JSONObject temp = data.getData();
        JSONArray array = temp.getJSONArray(BusinessData.PARAM_DATA);
        supplierSpinner.setDataArray(array);
    }

    // Clears the shared lines before closing so the next screen starts empty.
    public void goBack(){
    	listData.clear();
    	finish();
    }
    
    //保存或者审核后刷新数据
    public void backReload(){
    	listData.clear();
    	// With the per-contact close-after-save preference on, the screen returns result 1 and
    	// reads the print setting (type "10") to decide how to leave. Otherwise it opens the
    	// finished page with the new order id and number.
    	if(BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getContactId()+"CloseSavedBuyOrderActivity",false)){
			setResult(1);
			try{
				saleStorageBusiness.getSettingByUserIdAndType("10");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
    		Intent myintent=new Intent();
    		myintent.setClass(this, CommonFinishedActivity.class);
			myintent.putExtra("BuyId", buyId);
			myintent.putExtra("BusiType", 5);
			myintent.putExtra("BuyNo", ((FormEditText) findViewById(R.id.BillNo)).getText());
    		startActivity(myintent);
    		finish();
		}
    }

    // Checks the handler, bill number, supplier, date and other fee. If they pass, it only asks
    // for the SOB state; the order is sent from getSOBState, so a failed check sends nothing.
    public void saveService() {
        try {
            String buyDate = ((DropDownView)findViewById(R.id.buyDate)).getText();
            String supplierName = ((FormCanEditSaleSpinner)findViewById(R.id.supplierId)).getText();
            String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
            // Checked before the validator so a cleared handler (deleted or locked user in a
            // loaded order) gets its own message.
            if(StringUtil.isStringEmpty(buyUserView.getSelectValue())){
                alert("请选择经手人");
                return;
            }
            JSONArray fieldInfo = new JSONArray();
            fieldInfo.put(new JSONObject().put(Validator.Param_Tip, "进货编号")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, billNo)
                    .put(Validator.Param_FieldType, 4));
            fieldInfo.put(new JSONObject().put(Validator.Param_Tip, "供应商")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, supplierSpinner.getText()));
            fieldInfo.put(new JSONObject().put(Validator.Param_Tip, "进货日期")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, buyDate)
                    .put(Validator.Param_FieldType, 2));
            fieldInfo.put(new JSONObject().put(Validator.Param_Tip, "供应商")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, supplierName)
                    .put(Validator.Param_FieldType, 3));
            fieldInfo.put(new JSONObject().put(Validator.Param_Tip, "其他费用")
                    .put(Validator.Param_MustInput, false)
                    .put(Validator.Param_Value, otherAmtInput.getText())
                    .put(Validator.Param_Type, 10));
            JSONObject validateResult = Validator.validatorData(fieldInfo);
            if(!validateResult.getBoolean(Validator.Param_CanExecute)){
                alert(validateResult.getString(Validator.Param_ErrorMsg));
                return;
            }
            querySOBState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stores the SOB state. State 2 blocks any change and closes the screen after the alert. Any
    // other state sends the order when a save was asked for, or else runs the first load.
    public void getSOBState(BusinessData data) throws JSONException {
		JSONObject dm = data.getData();
		state= dm.getInt(BusinessData.PARAM_DATA);
		if(state != 2){
			if(submitRequested){
				String buyDate = ((DropDownView)findViewById(R.id.buyDate)).getText();
				String buyUser = buyUserView.getSelectValue();
				String supplierId = ((FormCanEditSaleSpinner)findViewById(R.id.supplierId)).getText();
				String feeAmt = ((FormEditText)findViewById(R.id.otherAmt)).getText();
				String remark = ((TextView)findViewById(R.id.buyRemark)).getText().toString();
				String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
				String shouldPayAmt_Text = shouldPayAmt.getText();
				String userId = UserLoginInfo.getInstances().getUserId();
				String contactId = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				String taxAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();
				String buyAmt =  buyAmtView.getText().toString();
				// The flags stop a double tap or a later tap from creating a second order while
				// one is pending or already saved.
				if(submitting||addFinished)
					AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), 1);
				else {
					submitting = true;
					// The order id is passed only when editing, so a copied order is created as a
					// new one.
					buyOrderBusiness.addBuyOrder(isEditOrder?buyId:"", shouldPayAmt_Text, feeAmt, billNo, buyDate, supplierId, buyUser,
							userId, buyAmt, remark, contactId, sobId, listData, isOpenPurchaseTaxRate, taxAmt, saveMode,branchId, imagePath, imageName);
				}
			}else{
				loadData();
			}
		}else{
			alert(getString(R.string.sob_can_not_edit), (dialog, which) -> finish());
		}
	}
		
	// Fills the form from a loaded order. Disabled products are skipped, each value becomes a
	// string, and the tax fields are aligned with the current tax setting. The supplier, date and
	// handler are cleared when they are stopped, past the balance date, deleted or locked.
	public void initFormData(BusinessData data) throws JSONException {
        JSONObject dm = data.getData().getJSONObject(BusinessData.PARAM_DATA);
		JSONArray details = dm.getJSONArray(PurchasedModifyDataAdapter.PARAM_BuyDetails);
		String isOpenTaxRate = "";
		if(dm.has("IsOpenTaxRate"))
        	isOpenTaxRate = dm.getString("IsOpenTaxRate");  //老单据是否开启过税率
		for(int i=0;i<details.length();i++){
			JSONObject jo = details.getJSONObject(i);
			// Skipped lines are not shown; hasStopProduct makes showListView warn once.
			if(1 != jo.getInt("ProductState")){ //为停用商品时，也不加入列表，但要给出提示
				hasStopProduct = true;
				continue;
			}
			Map map = new HashMap<String, Object>();
			Iterator keys = jo.keys();
			String key = "";
			while (keys.hasNext()) {
				key = keys.next().toString();
				// Each value is turned into its string form, so later code can cast fields such as
				// BuyCount to String.
				map.put(key, StringUtil.objectToDoubleString(jo.get(key)));
			}
			//单据开启过税率，但当前设置未开启税率
			if("1".equals(isOpenTaxRate)&&isOpenPurchaseTaxRate==0) {
				// Tax now off: rate and tax become "0" and the after-tax amount equals BuyAmt.
				map.put(PurchasedModifyDataAdapter.PARAM_TaxRate, "0");
				map.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, "0");
				map.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, map.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
			//单据未开启税率，但当前设置开启税率
			}else if("0".equals(isOpenTaxRate)&&isOpenPurchaseTaxRate==1){
				// Tax now on for an old untaxed order: BuyAmt 200 at rate 13 gives TaxAmt 26.0 and
				// AfterTaxAmt 226.0.
				Double taxRate = StringUtil.strToDouble(taxRateStr);
				Double buyAmt = StringUtil.strToDouble(map.get(PurchasedModifyDataAdapter.PARAM_BuyAmt).toString());
				map.put(PurchasedModifyDataAdapter.PARAM_TaxRate, taxRateStr);
				map.put(PurchasedModifyDataAdapter.PARAM_TaxAmt, (buyAmt*taxRate/100)+"");
				map.put(PurchasedModifyDataAdapter.PARAM_AfterTaxAmt, StringUtil.add((buyAmt*taxRate/100),buyAmt)+"");
			}
			listData.add(map);
		}
		// A stopped supplier is blanked, so saveService asks for one again.
		if(dm.getString("SupplierIsStop").equals("1")) {
			supplierSpinner.setText("");
			AndroidUtil.showToastMessage(this, getString(R.string.supplier_stop_tip1), 0);
		}
		else
			supplierSpinner.setText(dm.getString(PurchasedModifyDataAdapter.PARAM_SupplierName));
		if(isEditOrder){
			String buyNo = dm.getString(PurchasedModifyDataAdapter.PARAM_BuyNo);
			((TextView)findViewById(R.id.billNo_txt)).setText(buyNo);
			((FormEditText) findViewById(R.id.BillNo)).setText(buyNo);
		}
		// Dates are compared as strings; an order dated on or before LastBalanceDate loses its
		// date and must get a new one.
		if(LoginActivity.LastBalanceDate.compareTo(dm.getString(PurchasedModifyDataAdapter.PARAM_BuyDate))>=0){
			((DropDownView)findViewById(R.id.buyDate)).setText("");
		}else {
			((DropDownView) findViewById(R.id.buyDate)).setText(dm.getString(PurchasedModifyDataAdapter.PARAM_BuyDate));
		}
		((DropDownView)findViewById(R.id.buyDate)).setShowHMS(true);
		((FormEditText)findViewById(R.id.otherAmt)).setText(dm.getString(PurchasedModifyDataAdapter.PARAM_OtherFee));
		String BuyUserIsDel = dm.getString("BuyUserIsDel");
		String BuyUserState = dm.getString("BuyUserState");
		if(BuyUserIsDel.equals("1")){
			buyUserId="";
			buyUserView.setText("","");
			AndroidUtil.showToastMessage(this, getString(R.string.busiuser_stop_tip), 1);
		}else if(BuyUserState.equals("1")){
			buyUserId="";
			buyUserView.setText("","");
			AndroidUtil.showToastMessage(this, getString(R.string.busiuser_locked_tip), 1);
		}else{
			buyUserId = dm.getString(PurchasedModifyDataAdapter.PARAM_BuyUser);
			buyUserView.setText(buyUserId, dm.getString(PurchasedModifyDataAdapter.PARAM_BuyUserName));
		}
        // The loaded order's branch replaces the user's default for the rest of the screen.
        branchId = BusiUtil.getValue(dm, PurchasedModifyDataAdapter.PARAM_BranchId);
        branchName = BusiUtil.getValue(dm, PurchasedModifyDataAdapter.PARAM_BranchName);
        branchView.setText(branchId,branchName);
        if(StringUtil.isStringNotEmpty(dm.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark))) {
            findViewById(R.id.ll_buyRemark).setVisibility(View.VISIBLE);
            findViewById(R.id.remark_btn).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buyRemark)).setText(dm.getString(PurchasedModifyDataAdapter.PARAM_BuyRemark));
        }
        showListView();
        // Keeps the product-selection JSON matching the loaded lines, so opening selection shows
        // them as chosen.
        selectedProductJson = BuyTanslateUtil.translateToBeanList(listData);
        imagePath = BusiUtil.getValue(dm, "BusiFilePath");
        imageName = BusiUtil.getValue(dm, "BusiFileName");
        refreshImageSection();
    }

	/**
	 * 业务处理回调方法
	 */
	@Override
	public void handle(Object data,MessageType messageType){
		// Handles every reply from the business objects. On success, the SOB state and supplier
		// checks are separate if statements; the other actions share one else-if chain.
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				if( busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
						getSOBState(busiData);
					}
					if(SaleAndStorageBusiness.ACT_QuerySupplier.equals(busiData.getActionName())){
						initSupplier(busiData);
					}
					if (SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName())) {
						initBuyNo(busiData);
					} else if ("ACT_BuyOrder_AddBuyOrder".equals(busiData.getActionName())) {
						// Set before the message is shown so no tap can submit again after a
						// successful save.
						addFinished = true;
						JSONObject dm=busiData.getData();
						String msg = dm.getString(BusinessData.RP_Message);
						if(msg.equals(getString(R.string.supplier_stop_tip1))){
							supplierSpinner.setText("");
						}
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						// The new order id from Data is used by the finished page and the print
						// flow.
						buyId = dm.getString("Data");
						backReload();
					} else if ("ACT_Config_TaxRate_Buy".equals(busiData.getActionName())) {
						JSONObject dm=busiData.getData();
						// ConfigValue 1 turns tax on and takes its rate. Otherwise the default
						// rate becomes "0", so lines added later get zero tax.
						isOpenPurchaseTaxRate = dm.getJSONObject("Data").getInt("ConfigValue");
						if(isOpenPurchaseTaxRate==1){
							defaultPurchaseTaxRate = dm.getJSONObject("Data").getString("TaxRate");
							taxRateStr=defaultPurchaseTaxRate;
						}else {
							defaultPurchaseTaxRate = "0";
						}
					} else if ("ACT_QueryMerchandiseByBarCode".equals(busiData.getActionName())) {
						scanResult = busiData.getData();
						checkResultDataForScan(scanResult);
					} else if ("ACT_BuyOrder_QueryBuyOrderById".equals(busiData.getActionName())) {
						initFormData(busiData);
					} else if ("ACT_querySystemAllDefault".equals(busiData.getActionName())) {
						JSONObject dm = busiData.getData().getJSONObject("Data");
						applySupplierDefault(dm);
					} else if ("ACT_getSettingByUserIdAndType".equals(busiData
							.getActionName())) {
						JSONObject dm = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
						boolean HasData = dm.getBoolean("HasData");

						// With no saved setting, NowPrint counts as "0" and the screen just
						// closes.
						String autoPrint = "0";
						if (HasData) {
							autoPrint = dm.getJSONObject(
									"SettingData").getString(
									"NowPrint");
						}
						// Auto print needs NowPrint "1" and print permission on the purchase-order
						// menu.
						if ("1".equals(autoPrint) && BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_PRINT)) {
							// When set, the screen restarts with PrintLastBusi and LastBuyId,
							// which makes onCreate offer printing; otherwise it asks here and
							// finishes either way.
							if(isFromPrintFlow){
								Intent intent = new Intent();
								intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
								intent.putExtra("PrintLastBusi",true);
								intent.putExtra("LastBuyId",buyId);
								startActivity(intent);
								finish();
							}else{
								confirm("立即打印该单据吗？", "确定", "取消", (dialog, which) -> {
									Intent myIntent = new Intent(this, PrintPreviewActivity.class);

									myIntent.putExtra("classType", "PurchasedOrderDetail");
									myIntent.putExtra("BusiId", buyId);
									myIntent.putExtra("Type", "10");//单据类型
									startActivity(myIntent);
									finish();
								}, (dialog, which) -> finish());
							}
						} else {
							if(isFromPrintFlow){
								Intent intent = new Intent();
								intent.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
								startActivity(intent);
							}
							finish();
						}
					}
				}else{
					// Failed add or settings queries clear submitting so the user can try again;
					// every failure shows the server message in a dialog.
					if("ACT_BuyOrder_AddBuyOrder".equals(busiData.getActionName())||"ACT_getSettingByUserIdAndType".equals(busiData.getActionName()))
						submitting = false;
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    // Runs on the branch-defaults reply: turns the supplier field back on and, if no supplier is
    // entered yet, fills in the first default supplier.
    private void applySupplierDefault(JSONObject dm) {
        try {
            supplierSpinner.setClickable(true);
            supplierInput.setFocusable(true);
            supplierInput.setFocusableInTouchMode(true);
            supplierSpinner.setBtnEnabled(true);
            if(StringUtil.isStringEmpty(supplierSpinner.getText())) {
                if (dm.has("DefaulstSupplierList")) {
                    JSONArray array = dm.getJSONArray("DefaulstSupplierList");
                    if (array.length() > 0) {
                        supplierSpinner.setText(
                                array.getJSONObject(0).getString("SupplierId"),
                                array.getJSONObject(0).getString("SupplierName"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // A hit adds one unit of the scanned product with an empty price (filled from BuyPrice when
    // Perm_JHPrice allows) and redraws; a miss shows a toast.
    public void checkResultDataForScan(JSONObject dm){
        try {
            if(dm.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData")){
                this.addProductInforToListData(dm.getJSONObject(BusinessData.PARAM_DATA), 1, false,"","");
				showListView();
			}else{
            	AndroidUtil.showToastMessage(this, "未扫描到商品", 1);
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	// Adds a scanned or confirmed product from JSON, or merges it into a line with the same
	// product, unit, price and tax rate. It also stores the last computed tax values in the taxAmt
	// and afterTaxAmt fields.
	public void addProductInforToListData(JSONObject json, double count,boolean hasSn,String priceStr,String priceType){
		try {
			String pid = json.getString("ProductId");
			// A price from the dialog wins; an empty one becomes BuyPrice when Perm_JHPrice is
			// granted, else stays empty and becomes "0.00" on a new line.
			String buyPrice = (StringUtil.isStringEmpty(priceStr) && BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))?json.getString("BuyPrice"):priceStr;
			String unitId = json.getString("UnitId");
			int index = findListIndex(pid, unitId, buyPrice);

			// A match adds the count, then recomputes amount and tax for the whole line, as in the
			// static version.
			if (index != -1) {
				Map map = listData.get(index);
				double buyCount = StringUtil.add(StringUtil.strToDouble((String) map.get("BuyCount")),count);
				map.put("BuyCount",StringUtil.doubleToStringForCount(buyCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
				double buyAmt = StringUtil.mul(buyCount, StringUtil.strToDouble(buyPrice));
				taxRateStr=defaultPurchaseTaxRate;
				double taxAmt_Double = StringUtil.mul(buyAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr), 100));
				taxAmt=StringUtil.parseMoneyEdit(taxAmt_Double+"",MoneyDecimalDigits);
				map.put("TaxAmt",taxAmt);
				afterTaxAmt=StringUtil.parseMoneyEdit((taxAmt_Double+buyAmt)+"",MoneyDecimalDigits);
				map.put("AfterTaxAmt",afterTaxAmt);
				map.put("BuyAmt",StringUtil.parseMoneyEdit(buyAmt+"",MoneyDecimalDigits));
				if(map.get("SNManage").toString().equals("1")&&map.containsKey("SNList")){
					JSONArray newList = (JSONArray) json.getJSONArray("SNList");
					JSONArray oldList = (JSONArray) map.get("SNList");
					for(int i=0;i<newList.length();i++){
						oldList.put(newList.get(i));
					}
				}
				// The stored unit list is replaced by the scanned one only when the line already
				// has one.
				if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map,"UnitList")))
					map.put("UnitList",json.getJSONArray("UnitList"));
			} else {
				Map map = new HashMap();
				int snManage = json.getInt("SNManage");
				String code = json.getString("ProductCode");
				String name = json.getString("ProductName");
				String unitName = "";
				String unitRatio = "";
				// IsMain "0" means onSelectUnitClick chose a sub-unit, so its name, ratio and id
				// come from the cur* keys.
				if("0".equals(BusiUtil.getValue(json,"IsMain"))){
					unitName = json.getString("curUnitName");
					unitRatio = json.getString("curUnitRatio");
					unitId = json.getString("curUnitId");
				}else{
					unitName = json.getString("UnitName");
					unitRatio = json.getString("UnitRatio");
				}
				String lastBuyPrice = "0.00";

				if (StringUtil.isStringNotEmpty(buyPrice)) {
					lastBuyPrice = buyPrice;
				}

				String isDecimal = json.getString("IsDecimal");
				String contactID = UserLoginInfo.getInstances().getContactId();
				String sobId = UserLoginInfo.getInstances().getSobId();
				String curStoreCount = json.getString("CurStoreCount");
				// Example for a new line: count 3 at price 12.50 gives BuyAmt 37.5; at rate 13 the
				// tax is 4.875 and the after-tax amount 42.375, both formatted with
				// MoneyDecimalDigits.
				double buyAmt_double = count * StringUtil.strToDouble(lastBuyPrice);
				taxRateStr=defaultPurchaseTaxRate;
				double taxAmt_double = StringUtil.strToDouble(taxRateStr)*buyAmt_double / 100;
				taxAmt=StringUtil.parseMoneyEdit(taxAmt_double+"",MoneyDecimalDigits);
				afterTaxAmt=StringUtil.parseMoneyEdit((StringUtil.add(taxAmt_double,buyAmt_double))+"",MoneyDecimalDigits);
				map.put("SNManage",snManage+"");
				map.put("TaxRate", taxRateStr);
				map.put("TaxAmt", taxAmt);
				map.put("AfterTaxAmt", afterTaxAmt);
				map.put("ProductCode",code);
				map.put("ProductUnitName",unitName);
				map.put("ProductUnit", unitId);
				map.put("UnitRatio",unitRatio);
				map.put("ProductName",name);
				map.put("ProductId",pid);
				map.put("BuyAmt", StringUtil.parseMoneyEdit("" + buyAmt_double, MoneyDecimalDigits));
				map.put("BuyPrice", StringUtil.parseMoneyEdit("" + lastBuyPrice, MoneyDecimalDigits));
				map.put("BuyCount",StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()));
				map.put("ContactId",contactID);
				map.put("IsDecimal",isDecimal);
				map.put("CurStoreCount",curStoreCount);
				map.put("SOBId",sobId);
				map.put("PriceType", priceType);
                if(json.has("UnitList")&&StringUtil.isStringNotEmpty(json.getString("UnitList")))
                    map.put("UnitList",json.getJSONArray("UnitList"));
                listData.add(map);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
    	// Redraws the list when returning from other screens, except once after the handler
    	// picker.
    	if(skipRestoreRefresh)
    		showListView();
    	else
    		skipRestoreRefresh = true;
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

    // The reply arrives in handle as ACT_Config_TaxRate_Buy.
    public void getDefaultTaxRate(){
        try {
            saleStorageBusiness.queryBuyTaxRateIsOpenAndValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	// Switches between the product summary (with totals) and the empty add-product prompt, and
	// recalculates in both cases so totals drop to zero when the list empties.
	public void showListView(){
		if(listData.size() > 0){
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_product).setVisibility(View.VISIBLE);
			findViewById(R.id.add_product).setVisibility(View.GONE);
			findViewById(R.id.ll_supplier_top).setVisibility(View.VISIBLE);
			// Keeps the keyboard closed when the list is redrawn.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			calculateMoney();
			((TextView)findViewById(R.id.txt_product_tip)).setText("已选"+listData.size() + "种");
			findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
			findViewById(R.id.base_info).setVisibility(View.GONE);
		}else{
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			findViewById(R.id.selected_product).setVisibility(View.GONE);
			findViewById(R.id.add_product).setVisibility(View.VISIBLE);
			calculateMoney();
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			((TextView)findViewById(R.id.txt_product_tip)).setText("");
		}
		// The disabled-product warning is shown for loaded orders only, and the flag is reset so
		// it appears once.
		if(StringUtil.isStringNotEmpty(buyId)&& hasStopProduct){
			hasStopProduct = false;
			AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_product_tip_bill), 1);
		}
	}
	
    public void calculateMoney(){
    	Double totalPrice = 0.0;
    	Double allTotalPrice=0.0;
    	double buyCount = 0.0;
    	for(int i=0;i<listData.size();i++){
    		Map<String,Object> product = listData.get(i);
    		String price = String.valueOf(product.get(PurchasedModifyDataAdapter.PARAM_BuyAmt));
    		String taxRate = String.valueOf(product.get(PurchasedModifyDataAdapter.PARAM_TaxRate));
    		double afterBuyAmt = StringUtil.add(StringUtil.strToDouble(price), StringUtil.strToDouble(price)*StringUtil.strToDouble(taxRate)/100);
    		allTotalPrice=StringUtil.add(allTotalPrice,afterBuyAmt);
			totalPrice =  totalPrice + StringUtil.strToDouble(price);
			String count = String.valueOf(product.get(PurchasedModifyDataAdapter.PARAM_BuyCount));
			buyCount = DoubleUtil.add(buyCount, StringUtil.strToDouble(count));
    	}
		taxAmtTotal=StringUtil.parseMoneyEdit(allTotalPrice+"",MoneyDecimalDigits);
		buyAmtTotal=StringUtil.parseMoneyEdit(totalPrice+"",MoneyDecimalDigits);
    	buyAmtView.setText(buyAmtTotal);
    	((TextView)findViewById(R.id.total_product_count)).setText("共"+StringUtil.formatCount(buyCount, UserLoginInfo.getInstances().getCountDecimalDigits())+"件");
		// The tax amount row is shown only when purchase tax is on; it holds the difference
		// between the two totals.
		if(1 == isOpenPurchaseTaxRate) {
            findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText)findViewById(R.id.otherAmt)).setShowline(true);
            ((FormEditText)findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit((allTotalPrice-totalPrice)+"",MoneyDecimalDigits));
        }else {
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			((FormEditText)findViewById(R.id.otherAmt)).setShowline(false);
		}
		calculate();
    }

	// Payable is the tax-inclusive total plus the other fee, e.g. 163.00 + 7 = 170.00; with tax
	// off and zero rates this equals the buy total plus the fee.
	public void calculate(){
		String sp = StringUtil.parseMoneyEdit(StringUtil.add(StringUtil.strToDouble(taxAmtTotal),StringUtil.strToDouble(otherAmtInput.getText()))+"",MoneyDecimalDigits);
		shouldPayAmt.setText(sp);
		shouldPayAmt.setIntBold();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back goes through the same exit check as the title-bar back button.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	confirmExit();
                return true;
            }
        return super.onKeyDown(keyCode, event);
    }

    // An empty order closes at once. Otherwise a dialog offers "继续结算" (stay) or "确认退出", which
    // clears the lines and tells the list screen to reload once.
    private void confirmExit() {
    	if(listData.size()<=0) {
    		finish();
			listData.clear();
		}else{
            String info = StringUtil.isStringEmpty(buyId)?"即将退出新增进货订单，您的数据未保存，是否确认退出？":"即将退出复制新增进货订单，您的数据未保存，是否确认退出？";
    		Dialog dlg = AndroidUtil.initSureDialog(0,this, info, "继续结算", "确认退出", (dialog, which) -> dialog.dismiss(), (dialog, which) -> {
				listData.clear();
				BaseListActivity.isRunReloadOnce=true;
                finish();
	        }, false);
    		dlg.show();
    	}
    }

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this,view);
        int id = view.getId();
		if(id==R.id.add_product){//添加商品
            // The default rate is reset before opening product selection so new lines start with
            // it.
            taxRateStr=defaultPurchaseTaxRate;
            launchProductSelect(ProductSelectActivity.class);
        } else if (id == R.id.selected_product) {//已选商品
            launchProductSelect(ProductSelectedListActivity.class);
        }else if(R.id.ll_code_btn==id){
            Intent myIntent = new Intent(WiseActions.Scan_Action);
            myIntent.putExtra("class", "PurchasedOrderAdd");
            myIntent.putExtra("IsBusiContinuousScan", true);
            myIntent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
            myIntent.putExtra("BillType", 6);
            myIntent.putExtra("ContactName", supplierSpinner.getText());
            startActivityForResult(myIntent, 10);
        }else if(R.id.more_btn==id){
            Button more = ((Button)findViewById(R.id.more_btn));
            ((LinearLayout)findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
            more.setVisibility(View.GONE);
        } else if(R.id.buyUser==id){
            // Opens the handler picker under request code 3, preselecting the current handler or
            // the logged-in user.
            Intent myIntent = new Intent();
            myIntent.putExtra("SelectedId", StringUtil.isStringEmpty(buyUserId)?UserLoginInfo.getInstances().getUserId():buyUserId);
            myIntent.putExtra("ActionType", "3");
            myIntent.putExtra("SelectType", "1");
            myIntent.putExtra("ClassType", WiseActions.BuyAdd_Action);
            myIntent.setAction(WiseActions.CommonHasHeadSelect_Action);
            myIntent.putExtra("VerifyWarehousePerm",buyUserView.getVerifyWarehousePerm());
            startActivityForResult(myIntent, 3);
            // Skips the list redraw when returning from the picker.
            skipRestoreRefresh = false;
        }else if(R.id.show_base_data==id){
			// Shows the base-info block with the bill-number field and hides its summary row.
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			billNoInput.setState(false,false);
			billNoInput.setVisibility(View.VISIBLE);
			findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		}else if(R.id.remark_btn==id){
			// Adds a remark: cancel clears it; save needs non-empty text, then shows the remark
			// row and hides the add button.
			EditSendDialog dialog = new EditSendDialog(this,true);
			dialog.getBtn_cancel_remark().setOnClickListener(v->{
				((TextView)findViewById(R.id.buyRemark)).setText("");
				dialog.dismiss();
			});

			dialog.getBtn_save_remark().setOnClickListener(v->{
				if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
					AndroidUtil.showToast("请输入备注信息");
					return;
				}
				findViewById(R.id.ll_buyRemark).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.buyRemark)).setText(dialog.getSaleRemark().getText());
				findViewById(R.id.remark_btn).setVisibility(View.GONE);
				dialog.dismiss();
			});
			dialog.show();
		}else if(R.id.branch==id){
			// The first tap fetches branches and caches them in showBranchDialog; later taps reuse
			// the cache.
			if (branchListData.length() == 0) {
				//branchData没有值 需要查询
				BranchRepository.queryBranchList(result -> showBranchDialog(result));
			} else {
				branchSelectDialog = new CommonSelectDialog(this, 5, 3, branchId, branchListData, new CommonSelectDialog.ICallBack() {
					@Override
					public void setBranch(String id, String name) {
						PurchasedOrderAdd.this.setBranch(id, name);
					}

					@Override
					public void setAccount(String id, String name, String balance) {
					}

					@Override
					public void setWarehouse(String id, String name, String code) {
					}
				});
				branchSelectDialog.setSelectId(branchId);
				branchSelectDialog.show();
			}
		}else if(R.id.ll_buyRemark==id){
			// Edits the existing remark: cancel removes it and brings back the add button; save
			// needs non-empty text.
			EditSendDialog dialog = new EditSendDialog(this,true);
			dialog.getSaleRemark().setText(((TextView)findViewById(R.id.buyRemark)).getText().toString());
			dialog.getBtn_cancel_remark().setOnClickListener(v->{
				((TextView)findViewById(R.id.buyRemark)).setText("");
				findViewById(R.id.ll_buyRemark).setVisibility(View.GONE);
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
				dialog.dismiss();
			});

			dialog.getBtn_save_remark().setOnClickListener(v->{
				if(StringUtil.isStringEmpty(dialog.getSaleRemark().getText())){
					AndroidUtil.showToast("请输入备注信息");
					return;
				}
				((TextView)findViewById(R.id.buyRemark)).setText(dialog.getSaleRemark().getText());
				dialog.dismiss();
			});
			dialog.show();
		}
	}

	//跳转商品选择页面
	private void launchProductSelect(Class clazz) {
		// Passes the current selection JSON, supplier, branch and the user's purchase tax setting
		// and rate to product selection.
		ProductSelectLaunchUtil.launchActivityForBuyOrder(this, clazz, selectedProductJson,
				"", "", supplierSpinner.getText(), branchId,"","",UserLoginInfo.getInstances().getIsOpenBuyTaxRate(),
				UserLoginInfo.getInstances().getBuyTaxRate());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shake detection only runs while the screen is visible; onStop removes the listener.
		if (sensorManager != null) {
			// 注册监听器
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			// 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	// 监听摇一摇事件
	public void shakeAction() {
		Intent myIntent = new Intent();				
		myIntent.setClass(baseContext, HelpPageActivity.class);
		// The help topic follows the mode: edit, new (no BuyId) or copy.
		if(isEditOrder)
			myIntent.putExtra("ModuleId",HelpCenterModuleIdConstant.BuyOrder_Edit);
		else if(StringUtil.isStringEmpty(buyId))
			myIntent.putExtra("ModuleId",HelpCenterModuleIdConstant.BuyOrder_Add);
		else
			myIntent.putExtra("ModuleId",HelpCenterModuleIdConstant.BuyOrder_Copy);
		startActivity(myIntent);		
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNotifyProduct(ShowSelectedProductEvent event) {
		LogUtil.d("selectedProductJson", event.getSelectedProductJson());
		// The selection screen posts the chosen products as JSON; listData becomes a new list
		// built from it and the view is redrawn.
		selectedProductJson = event.getSelectedProductJson();
		try {
			listData = BuyTanslateUtil.translateToList(selectedProductJson, UserLoginInfo.getInstances().getIsOpenIO(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		showListView();
	}

    // A scan event opens a single-product dialog whose presenter gets the same purchase-order
    // settings as the selection screen, plus the scanned serials and barcode flag.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showProductDialog(ScanEvent event) {//监听到扫码的商品信息后打开单个商品选择弹窗
        ProductBean productBean = ProductBean.objectFromData(event.getProductInfo());
        SelectSingleProductSimpleDialog dialog = new SelectSingleProductSimpleDialog(this);
        ScanProductPresenter scanProductPresenter = new ScanProductPresenter((SelectSingleProductBaseContract.View) dialog, ProductSelectLaunchUtil.putIntentDataToProductSelectBean(ProductSelectLaunchUtil.getBuyOrderIntent(selectedProductJson,"","",supplierSpinner.getText(),"","","",UserLoginInfo.getInstances().getIsOpenBuyTaxRate(),UserLoginInfo.getInstances().getBuyTaxRate())), productBean, 1, event.getSnList(), event.isBarcode());
        scanProductPresenter.start();
        dialog.show();
    }

	// Caches the fetched branch list and opens the branch dialog with the current branch selected.
	private void showBranchDialog(JSONObject dm ) {
		branchListData = dm;
		branchSelectDialog = new CommonSelectDialog(this, 5, 3, branchId, dm, new CommonSelectDialog.ICallBack() {
			@Override
			public void setBranch(String id, String name) {
				PurchasedOrderAdd.this.setBranch(id, name);
			}

			@Override
			public void setAccount(String id, String name, String balance) {
			}

			@Override
			public void setWarehouse(String id, String name, String code) {
			}
		});
		branchSelectDialog.setSelectId(branchId);
		branchSelectDialog.show();
	}

	// Applies a picked branch and turns supplier input back on. Only a real change re-queries
	// suppliers (for a system branch on product type 1) and the branch defaults.
	public void setBranch(String id, String name) {
		// The previous value is read before the view is updated, so the change check compares old
		// and new ids.
		String newBranch = branchView.getSelectValue();
		this.branchId = id;
		branchView.setText(branchId,name);
		this.branchName = name;
        supplierInput.setFocusable(true);
        supplierInput.setFocusableInTouchMode(true);
        supplierInput.setClickable(true);
		if(!newBranch.equals(branchId)) {
			//门店变更后重新查询供应商及默认值
			if(UserLoginInfo.getInstances().getIsSysBranch() && BusiUtil.getProductType() == 1) {
				try {
                    commonBusiness.querySupplier(branchId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            supplierSpinner.setBranchId(branchId);
            supplierSpinner.setIsSelectContact(true);
            try {
                saleStorageBusiness.querySystemAllDefault(branchId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}

}
