package com.obbedor.wise.seller.salemodule.sale;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for entering a new sale. With a SaleId extra it opens as a copy of an existing sale; with a
 * SaleOrderId extra it skips both the defaults query and client validation on save.
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener
{
	private final String baseTitle;
	private DropDownView branch, saleUser, warehouse, account;
	private TextView clientTelView, receDateView;
	private TextView clientLinkView, sendAddressView;
	private FormEditText discountEdit, amountEdit, actualPayEdit, otherAmtEdit;
	private boolean isDiscountEditing;
	/**
	 * Static, so one list is shared by every instance of this screen; initViews clears it so
	 * products from an earlier form do not carry over.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private ClientBusiUserUtil clientBusiUserUtil;
	SaleAndStorageBusiness saleStorageBusiness;
	CommonBusiness commonBusiness;
	private JSONObject requestParams;
	private String menuId;
	private String customerCode;

	boolean hasSavedState;
	boolean isEditMode;
	private boolean isAmountCalculated;

	private boolean isDiscountByRate;
	private String clientKey;
	String branchId;

	String branchName;

	private boolean hasSendInfo;
	private String sendDate;
	private String clientLink;
	private String clientTel;
	private String receAddress;
	private String clientRank;
	private String salesmanId;
	private String clientId;
	private String accountType;
	private String dataType;
	private String clientName;
	private String saleId;
	JSONObject saleDetailJson;
	AutoCompleteTextView clientNameView;
	Timer timer;
	Dialog dialog;
	Handler handler;
	private TitleBarView titleBar;
	private double paidAmount;
	private FormCanEditSaleSpinner clientSpinner;

	private boolean isPhotoUploaded;
	private boolean isPhotoDeleted;
	private boolean isSaving;
	private SelectPaymentPopup paymentPopup;

	private void initViews()
	{
		listData.clear();
		// The client name is taken from SaleDetail before any view is bound; if the JSON fails to
		// parse, clientName keeps its previous value.
		if (getIntent().hasExtra("SaleDetail"))
		{
			try
			{
				String SaleDetail = getIntent().getStringExtra("SaleDetail");
				JSONObject oldSaleObj = new JSONObject(SaleDetail);
				clientName = oldSaleObj.getString("ClientName");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		if (getIntent().hasExtra("SaleId"))
			saleId = getIntent().getStringExtra("SaleId");
		findViewById(R.id.finish_btn).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					@Instrumented
					public void onClick(View v)
					{
						VdsAgent.onClick(this, v);
						// Only when the product type is not 2 and there is no sale order is the
						// typed client name checked before saving; otherwise the save runs
						// directly.
						if (BusiUtil.getProductType() != 2
								&& !getIntent().hasExtra("SaleOrderId"))
						{
							validateClientBeforeSave(clientSpinner.getText());
						}
						else
						{
							saveService();
						}
					}
				}
		);

		titleBar.setBtnLeftOnClickListener(v -> {onBackClick(v); });

		discountEdit = (FormEditText) findViewById(R.id.sale_shouldPayAmt);
		actualPayEdit = (FormEditText) findViewById(R.id.realPayAmt);

		actualPayEdit.setOnFocusChangeListener((v, hasFocus) -> {onRealPayFocusChanged(v, hasFocus); });
		warehouse = (DropDownView) findViewById(R.id.warehouse);
		warehouse.setOnClickListener(SaleAddActivity.this);

		branch = (DropDownView) findViewById(R.id.branch);

		// Only admins or system-branch users can change branch; everyone else sees the branch with
		// no arrow and no click handler.
		if (UserLoginInfo.getInstances().getIsAdmin()
				|| UserLoginInfo.getInstances().getIsSysBranch()) {
			branch.setOnClickListener(SaleAddActivity.this);
		} else {
			branch.setArrawVisible(false);
			branch.setOnClickListener(null);
		}
		account = (DropDownView) findViewById(R.id.account);
		account.initLabel(1.4f);
		account.setOnClickListener(SaleAddActivity.this);

		saleUser = (DropDownView) findViewById(R.id.saleUser);
		saleUser.setOnClickListener(this);
		findViewById(R.id.ll_saleRemark).setOnClickListener(SaleAddActivity.this);
		findViewById(R.id.main_send_ll).setOnClickListener(SaleAddActivity.this);
		findViewById(R.id.discount_btn).setOnClickListener(this);

		findViewById(R.id.send_msg_btn).setOnClickListener(this);
		findViewById(R.id.remark_btn).setOnClickListener(this);
		findViewById(R.id.ll_saleRemark).setOnLongClickListener(v -> onRemarkLongClick(v));
		clientSpinner.setOnClickListener(this);
		findViewById(R.id.code_btn).setOnClickListener(SaleAddActivity.this);

		amountEdit = (FormEditText) findViewById(R.id.BillNo);
		// 添加商品
		findViewById(R.id.add_product).setOnClickListener(SaleAddActivity.this);
		if (BusiUtil.getProductType() == 1)
			branch.setVisibility(View.VISIBLE);
		otherAmtEdit = (FormEditText)findViewById(R.id.otherAmt);
		otherAmtEdit.addTextChangedListener(
				new TextWatcher()
				{

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						calculate();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {}

					@Override
					public void afterTextChanged(Editable s) {}
				}
		);
		actualPayEdit.addTextChangedListener(
				new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						refreshDebt();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {}

					@Override
					public void afterTextChanged(Editable s)
					{
						// After the real-pay field has once gained focus, which sets
						// isPhotoDeleted, every later edit of it sets isPhotoUploaded.
						if (isPhotoDeleted) isPhotoUploaded = true;
					}
				}
		);
		final FormEditText discountRateView = (FormEditText) findViewById(R.id.discountRate);
		discountRateView.addTextChangedListener(new TextWatcher()
		{
			// Last accepted rate text, passed to the validator on the next edit; early returns
			// leave it unchanged.
			String lastText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				double rateNum = StringUtil.strToDouble(discountRateView.getText());
				final TextView saleAmt = (TextView) findViewById(R.id.saleAmt);
				final TextView totalProductCount = (TextView) findViewById(R.id.total_product_count);
				dataType = StringUtil.filterYJF(dataType);
				if (isDiscountByRate)
				{
					// Rate mode accepts 0 to 100. An out-of-range value is replaced with "100";
					// that setText fires this listener again, which then does the recalculation.
					if (rateNum > 100 || rateNum < 0) {
						discountRateView.setText("100");
						return;
					}

					if (!ProductUtils.validateAndAmendDiscountRate((EditText) discountRateView
							.findViewById(R.id.txtValue), s.toString(), this.lastText))
					{
						return;
					}

					// A rate of 100 means no discount, so the original total is not struck
					// through.
					if (rateNum != 100)
					{
						double sale = StringUtil
								.strToDouble(dataType);
						// Discounted amount = rate percent of the total, e.g. rate 85 on a total
						// of 200 gives 170.
						double saleAmtNum = rateNum * sale / 100;

						saleAmt.setText(StringUtil.parseMoneyView(StringUtil
								.doubleToString(saleAmtNum), MoneyDecimalDigits));
						totalProductCount
								.setText(StringUtil.parseMoneyView(dataType,
										MoneyDecimalDigits));
						totalProductCount.getPaint().setFlags(
								Paint.STRIKE_THRU_TEXT_FLAG); // 前为删除线
					} else
					{
						saleAmt.setText(StringUtil.parseMoneyView(dataType,
								MoneyDecimalDigits));
						// Without a discount this line shows the count text instead of the
						// crossed-out original total.
						totalProductCount.setText("共"
								+ StringUtil.formatCount(paidAmount, UserLoginInfo.getInstances().getCountDecimalDigits()) + "件");
						totalProductCount.getPaint().setFlags(0); // 消除删除线
					}
				} else
				{
					// Amount mode: the discount must lie between 0 and the total. Otherwise it
					// resets to "0.00", which re-enters this listener, and a toast is shown.
					if (rateNum > StringUtil.strToDouble(dataType) || rateNum < 0) {
						discountRateView.setText("0.00");
						showToastMessage(getString(R.string.discount_too_larger));
						return;
					}
					if (rateNum != 0)
					{
						double sale = StringUtil.strToDouble(dataType);
						// Discounted amount = total minus discount, e.g. 200 - 30 = 170.
						double saleAmtNum =   StringUtil.sub(sale, rateNum);
						saleAmt.setText(StringUtil.parseMoneyView(StringUtil
								.doubleToString(saleAmtNum), MoneyDecimalDigits));
						totalProductCount
								.setText(StringUtil.parseMoneyView(dataType,
										MoneyDecimalDigits));
						totalProductCount.getPaint().setFlags(
								Paint.STRIKE_THRU_TEXT_FLAG); // 前为删除线
					} else
					{
						saleAmt.setText(StringUtil.parseMoneyView(dataType,
								MoneyDecimalDigits));
						totalProductCount.setText("共"
								+ StringUtil.formatCount(paidAmount, UserLoginInfo.getInstances().getCountDecimalDigits())
								+ "件");
						totalProductCount.getPaint().setFlags(0); // 消除删除线
					}
				}
				// Saved only once the edit has passed every check above.
				this.lastText = s.toString();
				calculate();
				refreshDiscountAmt();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after)
			{
				// True between beforeTextChanged and afterTextChanged, so other code can tell a
				// discount edit is under way.
				isDiscountEditing = true;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				isDiscountEditing = false;
			}
		});

		initField();

		String salesmanName =UserLoginInfo.getInstances().getUserName();
		// Outside product type 2 the default salesman name gets an employee suffix.
		if(2!=BusiUtil.getProductType())
		{
			salesmanName += "（员工）";
			saleUser.setText(UserLoginInfo.getInstances()
					.getUserId(), salesmanName);
		}
		else
		{
			saleUser.setText(UserLoginInfo.getInstances()
					.getUserId(), salesmanName);
		}
		findViewById(R.id.show_base_data).setOnClickListener(this);

		findViewById(R.id.discount_type_img).setOnClickListener(this);
		findViewById(R.id.ll_sale_type).setOnClickListener(this);

		clientLinkView = (TextView) findViewById(R.id.link_man);
		clientTelView = (TextView) findViewById(R.id.link_tel);
		sendAddressView = (TextView) findViewById(R.id.send_address);
		receDateView = (TextView) findViewById(R.id.send_date);

		findViewById(R.id.deposit_image).setOnClickListener(this);
		// Product type 1 needs a branch before a client, so client input stays disabled and a tip
		// is shown until then.
		if(BusiUtil.getProductType()==1)
		{
			clientNameView.setClickable(false);
			clientNameView.setFocusableInTouchMode(false);
			clientSpinner.setClickable(false);
			clientSpinner.setTip("请先选择门店");
			clientSpinner.setShowTip(true);
			clientSpinner.showLine(true);
		}
		clientNameView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Marks the client name as edited. Focus loss consumes the flag so the overdue
				// check runs once per edit.
				isAmountCalculated = true;
			}
		});
		findViewById(R.id.select_client_leader).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					@Instrumented
					public void onClick(View v)
					{
						VdsAgent.onClick(this, v);
						findViewById(R.id.select_client_leader).setVisibility(View.GONE);
						// Input type 1 is TYPE_CLASS_TEXT, which brings back normal keyboard input
						// after onClientFocusChanged turned it off.
						clientNameView.setInputType(1);
						clientNameView.requestFocus();
						clientNameView.setFocusable(true);
						clientNameView.hasFocusable();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(clientNameView, 0);
					}
				}
		);
		clientNameView.setOnFocusChangeListener((v, hasFocus) -> {onClientFocusChanged(v, hasFocus); });
		clientNameView.setOnClickListener(v -> {warnSelectBranch(v); });
		clientNameView.setOnItemClickListener((parent, view, position, id) -> {onClientItemClick(parent, view, position, id); });

		// 送货信息 长按取消送货
		findViewById(R.id.main_send_ll).setOnLongClickListener(v -> onSendLongClick(v));

		// Copy mode: the form is prefilled from the SaleDetail JSON. Parse errors leave it empty.
		if (StringUtil.isStringNotEmpty(saleId))
		{// 要求复制的情况，加载复制的数据
			titleBar.setTitle("复制新增销售");
			if (getIntent().hasExtra("SaleDetail"))
			{
				String SaleDetail = getIntent().getStringExtra("SaleDetail");
				if (StringUtil.isStringNotEmpty(SaleDetail))
				{
					try
					{
						saleDetailJson = new JSONObject(SaleDetail);
						initFormData();

					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		} else if (!getIntent().hasExtra("SaleOrderId"))
		{
			titleBar.setTitle("新增销售");
			try
			{
				if (BusiUtil.getProductType() == 1 && getIntent().hasExtra("CustomId"))
				{
					String CustomId = getIntent().getStringExtra("BranchId");
					saleStorageBusiness.querySystemAllDefault(CustomId);
				} else
				{
					saleStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			// The preference key includes the MD5 of user id plus sob id; if hashing throws, the
			// unhashed concatenation is used.
			clientKey = UserLoginInfo.getInstances().getUserId()
					+ UserLoginInfo.getInstances().getSobId();
			try
			{
				clientKey = MD5.md5(clientKey);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			SharedPreferences settings = getSharedPreferences(
					APPConstants.SharedPreferences_URL, MODE_PRIVATE);

			settings = getSharedPreferences(APPConstants.SharedPreferences_URL,
					MODE_PRIVATE);
			FormEditText discountRateText = (FormEditText) findViewById(R.id.discountRate);
			discountRateText.initLabel(1.4f);

			// The discount mode is remembered per customerCode, clientKey and branchId. With no
			// stored value, isDiscountByRate stays false and the field is not preset.
			if (settings.contains(customerCode + clientKey+branchId))
			{
				isDiscountByRate = settings.getBoolean(customerCode + clientKey+branchId, true);
				ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
				if (isDiscountByRate)
				{
					discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
					discountRateText.setText("100");
				} else
				{
					discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
					discountRateText.setText("0.00");
				}
			}

			settings = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);

			// Whether the delivery block is open is stored per contact; with no stored value it
			// stays closed.
			if (settings.contains("IsOpenSendKey" + UserLoginInfo.getInstances().getContactId()))
			{
				hasSendInfo = settings.getBoolean("IsOpenSendKey"
						+ UserLoginInfo.getInstances().getContactId(), false);
			}

			if (hasSendInfo)
			{
				findViewById(R.id.main_send_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.send_msg_btn).setVisibility(View.GONE);
				((TextView) findViewById(R.id.send_date)).setText(CommonUtil
						.getNowDateStr());
			} else findViewById(R.id.main_send_ll).setVisibility(View.GONE);
		}

		sendAddressView.setMinLines(3);

		queryDefaultPrintDevice();

		// Moves focus to et_empty so that no input field holds focus once setup is done.
		findViewById(R.id.et_empty).requestFocus();

		amountEdit.setArrow();
		amountEdit.initLabel(1.5f);

		findViewById(R.id.ll_bill_no).setOnClickListener(v -> {hideBaseInfo(v); });

		initPhotoView();

	}
	private void onBackClick(View v)
	{ confirmExit(false); }


	private void onRealPayFocusChanged(View v, boolean hasFocus) { if (hasFocus) isPhotoDeleted = true; }
	/**
	 * Returns false, so the long press is not consumed and the view's click handler may still
	 * fire.
	 */
	private boolean onRemarkLongClick(View v)
	{ confirm("确定要关闭备注吗？","确定","取消", (d,w)-> clearRemark(d,w), (d,w)-> dismissRemarkDialog(d,w)); return false; }

	private void clearRemark(DialogInterface d, int w)
	{
		((TextView)findViewById(R.id.saleRemark)).setText("");
		findViewById(R.id.ll_saleRemark).setVisibility(View.GONE);

		refreshRemarkButton();
	}

	private static void dismissRemarkDialog(DialogInterface d, int w) {d.dismiss(); }

	private void onClientFocusChanged(View v, boolean hasFocus)
	{
		// Over 300 contacts, the first focus for each contact id shows a leader view and sets
		// input type 0 (TYPE_NULL) so no keyboard opens; the stored flag makes this happen only
		// once.
		if(clientSpinner.getIsOver300Contacts()
				&&hasFocus
				&& BusiUtil.getSharedPreferencesValue(SaleAddActivity.this, UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus", true))
		{
			clientNameView.setInputType(0);
			findViewById(R.id.select_client_leader).setVisibility(View.VISIBLE);
			BusiUtil.setSharedPreferencesValue(SaleAddActivity.this, UserLoginInfo.getInstances().getContactId()+"IsFirstHasFocus", false);
		}
		else if (!hasFocus)
		{ // 失去焦点
			// On focus loss the typed text is looked up as a client, and the overdue query runs
			// only if the text changed.
			queryClientOnChange(clientSpinner.getText());
			if(isAmountCalculated)
			{
				isAmountCalculated = false;
				String clientNameStr = clientSpinner.getText();
				if(StringUtil.isStringNotEmpty(clientNameStr))
				{
					try
					{
						commonBusiness.queryIsOverdueByClientName(clientNameStr);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	private void warnSelectBranch(View v)
	{

		if (StringUtil.isStringEmpty(branchId)
				&& BusiUtil.getProductType() == 1)
		{
			Toast toast = Toast.makeText(baseContext, getString(R.string.select_branch), Toast.LENGTH_LONG);
			toast.show();
			if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast"))
			{
				VdsAgent.showToast(toast);
			}
		}
	}
	private void onClientItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Suggestion items are JSONObjects; a missing ClientName aborts the rest of the selection.
		JSONObject     obj        = (JSONObject) parent.getItemAtPosition(position);
		try
		{
            String text = obj.getString("ClientName");
            clientNameView.setText(text);
            // Places the cursor after the inserted name.
            Selection.setSelection(clientNameView.getText(),text.length());

            clientLink = BusiUtil.getValue(obj, "ClientLink");
            clientTel = BusiUtil.getValue(obj, "ClientTel");
            receAddress = BusiUtil.getValue(obj, "ReceAddress");
            clientRank = BusiUtil.getValue(obj, "ClientRank");
            clientLinkView.setText(clientLink);
            clientTelView.setText(clientTel);
            sendAddressView.setText(receAddress);
            if (BusiUtil.getProductType() != 2)
            {
                // 设置关联业务员
                clientBusiUserUtil.setData(obj);
                refreshSaleUser();
                // The warehouse permission check runs only when the client has a related salesman
                // other than the current user and products are already listed.
                if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && listData.size() > 0)
                {
                    // 校验业务员的仓库权限
                    AsyncRequestUtil.getInstance(SaleAddActivity.this)
                            .request(result -> checkRelatedUser(result), buildUserWarehouseParams(), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
                }
            }
            // A client's default sale type is applied only while no products have been added.
            if (listData.size() == 0 && StringUtil.isStringNotEmpty(clientSpinner.getSelectedId()))
            {
                // 客户变更后，设置客户相关的销售类型默认值
                try
                {
                    saleStorageBusiness.querySaleTypeByClient(clientSpinner.getSelectedId());
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            AndroidUtil.hideSoftInput(baseAct, clientNameView);
        }catch(JSONException e){
            e.printStackTrace();
        }
	}
	// 客户选择变化时校验业务员的关联仓库
	private void checkRelatedUser(JSONObject result) throws JSONException
	{
		// If the related salesman lacks permission for the warehouse, the salesman is cleared and
		// must be chosen again.
		boolean hasRight  = result.getBoolean("Data");
		if (!hasRight)
		{
			showToastMessage(getString(R.string.relate_busi_user_tip));
			salesmanId = "";
			saleUser.setText(salesmanId,"");
		}
	}
	private boolean onSendLongClick(View v)
	{ confirm("确定要取消送货吗？","确定","取消", (d,w)-> clearSendInfo(d,w), (d,w)-> dismissSendDialog(d,w)); return false; }

	/**
	 * Clears both the stored delivery fields and their views, so a save after cancelling sends no
	 * delivery data.
	 */
	private void clearSendInfo(DialogInterface d, int w)
	{
		findViewById(R.id.main_send_ll).setVisibility(View.GONE);
		findViewById(R.id.send_msg_btn).setVisibility(View.VISIBLE);

		sendDate = "";
		clientLink = "";
		clientTel = "";
		receAddress = "";
		receDateView.setText("");
		clientLinkView.setText("");
		clientTelView.setText("");
		sendAddressView.setText("");
		hasSendInfo = false;
	}
	private static void dismissSendDialog(DialogInterface d, int w) {d.dismiss(); }

	private void hideBaseInfo(View v)
	{
	   		findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.GONE);
	}
	/**
	 * Recomputes debt whenever the actual payment changes.
	 */
	private void refreshDebt()
	{
		// 合计
		double total = StringUtil.strToDouble(discountEdit.getText());
		// 押金抵扣
		double deduction = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
		// 实收
		double received = StringUtil.strToDouble(actualPayEdit.getText());
		TextView debtThisTime = (TextView) findViewById(R.id.debt_this_time);
		TextView debtHistory = (TextView) findViewById(R.id.debt_history);
		// 历史欠款
		double historyDebit = StringUtil.strToDouble(branchName);
		// Debt this time = total - received - deposit deduction, e.g. 500 - 300 - 50 = 150; with
		// an earlier debt of 200 the running figure becomes 350. It goes negative when received
		// plus deduction exceed the total.
		double debitThisTime = total - received - deduction;
		debtThisTime.setText(StringUtil.parseMoneyView(debitThisTime + "", MoneyDecimalDigits));
		debtHistory.setText(StringUtil.parseMoneyView((historyDebit + debitThisTime ) + "", MoneyDecimalDigits));


	}

	private void showPaymentPopup()
	{
		// Closes any open dialog first so it does not stay above the payment popup.
		if(dialog != null)
		{
			dialog.dismiss();
		}
		paymentPopup = new SelectPaymentPopup(baseAct, v -> {onPaymentPopupClick(v); },
												accountType, actualPayEdit.getText());
		View mainView = findViewById(R.id.rl_main);
		paymentPopup.showAtLocation(mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		if (VdsAgent.isRightClass("com/obbedor/app/core/views/SelectPaymentPopup", "showAtLocation",
				"(Landroid/view/View;III)V", "android/widget/PopupWindow"))
		{
			VdsAgent.showAtLocation((PopupWindow) paymentPopup, mainView,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		}
		// Dims the window while the popup is showing.
		setBackgroundAlpha(0.5f);
	}
}
