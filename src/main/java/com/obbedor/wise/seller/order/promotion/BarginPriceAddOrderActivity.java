/*
 * Builds and saves a promotion in new, edit or copy mode. A promotion is either a special-price
 * activity of products (activityType "1") or a package activity (any other type). Its rows live in
 * the public static listData, which refreshProductList or refreshPackageList redraw; a redraw with
 * at least one row enables saving. Server calls go through the business objects and their replies
 * return to handle(), which chains them: bill numbers, then the source detail when copying, then
 * the overlap check and the save. A scanned product passes through showScanDialog and the unit and
 * price results in currentProductJson before commitScannedProduct adds it.
 */
package com.obbedor.wise.seller.order.promotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DateTimePickerDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.order.MerchandiseSaleOrderSelectList;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAdd;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarginPriceAddOrderActivity extends BaseActivity implements OnClickListener {
	/**
	 * Rows of the activity being edited: product maps for type "1", and package maps holding PTId,
	 * PTCode, PTPrice and PTDetailList otherwise. It is public and static, so rows can be added or
	 * checked without an instance. initViews clears it each time the screen is created, and
	 * refreshPackageList replaces the list object itself, so references to the old list go stale.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private TitleBarView titleBar;
	private ImageView activityStateImg;
	private DropDownView messageView;
	private FinanacialManagementBusiness financeBusiness;
	private FormEditText nameEdit;
	private FormEditText numberEdit;
	private DropDownView beginDateView;
	private TextView otherDateView;
	private CommonBusiness commonBusiness;
	private SaleAndStorageBusiness saleStorageBusiness;
	private AsyncImageLoader imageLoader;
	/**
	 * Rebuilt on every showTimePickerDialog call; the field holds only the most recent picker.
	 */
	DateTimePickerDialog datePickerDialog = null;
	private String activityState = "1";// 1 是可用、0 是不可用

	private String periodType = "1";// 1 是两周 、2 是三周、3 是四周、4 是自定义

	private boolean isDefault = true;
	/**
	 * Description and image code, filled from the loaded detail or from the description screen's
	 * result (request 12, result 112); submit sends both and requires the description.
	 */
	private String activityRemark = "";
	private String activityImage = "";
	private String activityType = "";
	/**
	 * Ad flag kept as a string, "0" until the detail or the description screen supplies another
	 * value; passed unchanged to savePromotion.
	 */
	private String isAd = "0";
	/**
	 * Copy-mode package numbering: baseBillNo first holds the full package bill number from the
	 * second bill-number reply; handle() then keeps the full number in originalBillNo and cuts
	 * baseBillNo down to its three-digit sequence at characters 10 to 12.
	 */
	private String originalBillNo;
	private String baseBillNo;
	/**
	 * Sequence of the last package code generated while copying; the add button passes ptSequence
	 * + 1 so a newly added package continues the run.
	 */
	private int ptSequence;
	private boolean isCreateMode = true;
	private String editMode = "";// 1 新增模式 2 编辑模式 3 复制模式

	/**
	 * Receives messages from the sensor listener created in onCreate; message 10 opens help only
	 * when no help page is already open (IsOpenHelpPage).
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if (!IsOpenHelpPage) {
						shakeAction();
					}
					break;
			}
		}
	};
	/**
	 * Id of the activity being copied; its detail is queried only after both bill numbers have
	 * arrived in handle().
	 */
	private String sourceActivityId = "";
	/**
	 * Set after the activity number is shown in copy mode, so that the next QueryBillNoByType
	 * reply is read as the package base number instead of the activity number.
	 */
	private boolean isCopyBillNoPending = false;
	/**
	 * Built lazily on the first scan and then reused; it also receives the near-special-price
	 * reply and the unit and price chosen on other screens.
	 */
	private BusiContinueScanProductDialog scanDialog = null;
	/**
	 * Product being added from a scan. The unit picker (request 29) writes into it, and
	 * commitScannedProduct and addSerialProducts set it back to null after adding, so one scan
	 * cannot be added twice.
	 */
	private JSONObject currentProductJson = null;

	/**
	 * Method addProductInforToListData.
	 *
	 * @param productInfo Map<String,Object>
	 */
	public static void addProductInforToListData(Map<String, Object> productInfo) {

		// Appends productInfo unless a row with the same product, unit and price already exists,
		// in which case only the filtering toast is shown. A null listData is recreated first so
		// the lookup cannot fail on null.
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}

		// An empty price is compared as "0.00" during the lookup; the map is added with its own
		// value unchanged.
		String salePriceTmp = productInfo.get("SalePrice").toString();
		if (StringUtil.isStringEmpty(salePriceTmp)) {
			salePriceTmp = "0.00";
		}
		int index = findItemIndex((String) productInfo.get("ProductId"), (String) productInfo.get("ProductUnit"), salePriceTmp);
		if (index != -1) {
			AndroidUtil.showToastMessage(baseAct, "已为您自动过滤参与了同一时段内其他特价活动的同一单位商品", Toast.LENGTH_SHORT);
		} else {
			listData.add(productInfo);
		}
	}

	/**
	 * Reports whether productInfo duplicates some other row while ignoring the row at position, so
	 * an edited row can be checked without matching itself. On a duplicate it shows the filtering
	 * toast and returns true; listData is never changed, apart from being created when null.
	 */
	public static boolean isHasOldData(Map<String, Object> productInfo, int position) {
		//检查是否存在旧数据
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}

		String salePriceTmp = productInfo.get("SalePrice").toString();
		if (StringUtil.isStringEmpty(salePriceTmp)) {
			salePriceTmp = "0.00";
		}
		int index = findItemIndex((String) productInfo.get("ProductId"), (String) productInfo.get("ProductUnit"), salePriceTmp, position);
		if (index != -1) {
			AndroidUtil.showToastMessage(baseAct, "已为您自动过滤参与了同一时段内其他特价活动的同一单位商品", Toast.LENGTH_SHORT);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Linear scan for the first row matching itemId and unitId case-insensitively, with both
	 * prices passed through parseMoneyEdit with MoneyDecimalDigits so they compare in one format;
	 * the row at exceptPositon is skipped. Returns -1 when nothing matches. Passing -1 skips no
	 * row, because i never equals it.
	 */
	private static int findItemIndex(String itemId, String unitId, String price, int exceptPositon) {

		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> eMap = listData.get(i);
			if (i != exceptPositon) {
				String curProId = BusiUtil.getValueFromMap(eMap, "ProductId").toLowerCase();
				String curUnitId = BusiUtil.getValueFromMap(eMap, "ProductUnit").toLowerCase();
				// Rows carrying a PTId are package rows: their PTId stands in for the product id
				// and the unit is copied from the argument, so only the id and the price decide
				// the match.
				if (eMap.containsKey("PTId")) {
					curProId = eMap.get("PTId").toString().toLowerCase();
					curUnitId = unitId.toLowerCase();
				}
				if (itemId.toLowerCase().equals(curProId)
						&& unitId.toLowerCase().equals(curUnitId)
						&& StringUtil.parseMoneyEdit(price, MoneyDecimalDigits).equals(
						StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(eMap, "SalePrice"), MoneyDecimalDigits))) {
					return i;
				}

			}
		}
		return -1;
	}

	/**
	 * Same match rule as the overload above, but no row is excluded; used when a row is about to
	 * be added.
	 */
	private static int findItemIndex(String itemId, String unitId, String price) {

		for (int i = 0; i < listData.size(); i++) {
			Map<String, Object> eMap = listData.get(i);
			String curProId = BusiUtil.getValueFromMap(eMap, "ProductId").toLowerCase();
			String curUnitId = BusiUtil.getValueFromMap(eMap, "ProductUnit").toLowerCase();
			if (eMap.containsKey("PTId")) {
				curProId = eMap.get("PTId").toString().toLowerCase();
				curUnitId = unitId.toLowerCase();
			}
			if (itemId.toLowerCase().equals(curProId)
					&& unitId.toLowerCase().equals(curUnitId)
					&& StringUtil.parseMoneyEdit(price, MoneyDecimalDigits).equals(
					StringUtil.parseMoneyEdit(BusiUtil.getValueFromMap(eMap, "SalePrice"), MoneyDecimalDigits))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets up the screen and reads the mode from the Intent: no ActivityId means new, ActivityId
	 * alone means edit, and ActivityId with IsCope means copy. The needed queries are sent before
	 * initViews runs, and their replies are handled in handle().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener posts to messageHandler; onResume registers it on sensorManager and onStop
		// unregisters it.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);

		this.setContentView(R.layout.bargin_price_avtivity_order_add_xml);
		// Resets the static AddPTActivity.TcNo and OneNo when the screen opens; a successful save
		// resets them again.
		AddPTActivity.TcNo = 0;
		AddPTActivity.OneNo = "";
		commonBusiness = new CommonBusiness(this);
		financeBusiness = new FinanacialManagementBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setBtnLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving from the title bar always asks for confirmation first, with the same
				// prompt the Back key gets in onKeyDown.
				confirm("您的数据没有保存，确认离开？", "确认", "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		});
		if (getIntent().hasExtra("activityType")) {
			this.activityType = getIntent().getStringExtra("activityType");
		}
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		// Two weeks is highlighted by default, matching the initial periodType "1".
		findViewById(R.id.two_week).setBackground(getResources().getDrawable(R.drawable.order_check_date));
		// Only the special-price type shows the scan button and the product label. editMode starts
		// as "1" (new) for both types and is overwritten further down for edit or copy.
		if (activityType.equals("1")) {
			editMode = "1";
			titleBar.setTitle("新增特价活动");
			findViewById(R.id.code_btn).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.PtOrProduct)).setText("选择商品");
		} else {
			editMode = "1";
			titleBar.setTitle("新增套餐活动");
		}

		// For special-price activities, saving first asks the server which selected products
		// already take part in another activity in the chosen period; the
		// ACT_QueryCurrentActivityCount reply calls submit only when none of the listed rows
		// match. Package activities go straight to submit.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty list only shows a toast; nothing is sent to the server.
				if (listData.size() <= 0) {
					AndroidUtil.showToastMessage(BarginPriceAddOrderActivity.this, activityType.equals("2") ? "请选择套餐" : "请选择商品", Toast.LENGTH_SHORT);
				} else {
					if (activityType.equals("1")) {
						String productIds = "";

						// Builds a quoted, comma-separated id list: rows A and B give 'A','B' once
						// the trailing comma is cut.
						for (int i = 0; i < listData.size(); i++) {
							productIds += "'" + listData.get(i).get("ProductId").toString() + "',";
						}

						if (StringUtil.isStringNotEmpty(productIds)) {
							productIds = productIds.substring(0, productIds.length() - 1);
						}
						String beginDate = "";
						String endDate = "";
						Date startDate2 = null;
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						beginDate = ((DropDownView) findViewById(R.id.begin_date)).getText().toString();

						try {
							startDate2 = formatter.parse(beginDate);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						Calendar calendar2 = Calendar.getInstance();
						calendar2.setTime(startDate2);
						// Same end-date rule as submit: start plus 14, 21 or 28 days for periods 1
						// to 3, the custom text for 4, and empty for "0", when no period is
						// selected. Calendar rolls over month ends, so day 20 plus 14 in a 30-day
						// month gives day 4 of the next month.
						if (periodType.equals("1")) {
							calendar2.add(Calendar.DAY_OF_MONTH, 14);     //结束日期为两周后日
							endDate = formatter.format(calendar2.getTime());
						} else if (periodType.equals("2")) {
							calendar2.add(Calendar.DAY_OF_MONTH, 21);     //结束日期为三周后日
							endDate = formatter.format(calendar2.getTime());
						} else if (periodType.equals("3")) {
							calendar2.add(Calendar.DAY_OF_MONTH, 28);     //结束日期为四周后日
							endDate = formatter.format(calendar2.getTime());
						} else if (periodType.equals("4")) {
							endDate = ((TextView) findViewById(R.id.other_date)).getText().toString();
						}


						try {
							saleStorageBusiness.queryCurrentProductActivityCount(productIds, beginDate, endDate);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						submit();
					}
				}
			}
		}, "保存");
		// Saving stays disabled until a list refresh runs over at least one row.
		titleBar.setBtnRightFirst(false);
		// Edit mode loads the existing activity; the number comes from the detail, so no
		// bill-number query is sent.
		if (getIntent().hasExtra("ActivityId") && !getIntent().hasExtra("IsCope")) {
			isCreateMode = false;
			editMode = "2";
			if (activityType.equals("1")) {
				titleBar.setTitle("编辑特价活动");
			} else {
				titleBar.setTitle("编辑套餐活动");
			}
			financeBusiness = new FinanacialManagementBusiness(this);
			try {
				financeBusiness.queryPromotionDetail(getIntent().getStringExtra("ActivityId").toString(), activityType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Copy mode only stores the source id here; the detail is fetched after both bill numbers
		// arrive in handle().
		if (getIntent().hasExtra("ActivityId") && getIntent().hasExtra("IsCope")) {
			isCreateMode = false;
			editMode = "3";
			if (activityType.equals("1")) {
				titleBar.setTitle("复制新增特价活动");
			} else {
				titleBar.setTitle("复制新增套餐活动");
			}
			sourceActivityId = getIntent().getStringExtra("ActivityId");
		}
		try {
			// New and copy modes request a fresh activity number of the kind that matches the
			// activity type.
			if (!getIntent().hasExtra("ActivityId") || getIntent().hasExtra("IsCope"))
				commonBusiness.queryBillNoByType(activityType.equals("1") ? CommonBusiness.setType_BarginPrice : CommonBusiness.setType_PTActivity, UserLoginInfo.getInstances().getContactId(), UserLoginInfo.getInstances().getSobId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// initViews clears listData, so rows left over from an earlier screen are dropped; rows
		// from the detail reply are added in handle().
		initViews();
	}

	/**
	 * Dispatches server replies by action name. Replies whose RP_IsSuccess is false are ignored.
	 * Any exception, including a missing JSON key, ends the current branch where it is thrown and
	 * is only logged, so a branch can be left partly applied.
	 */
	@Override
	public void handle(Object busiData, MessageType messageType) {
		BusinessData data = null;
		try {
			if (busiData instanceof BusinessData) {
				data = (BusinessData) busiData;
				if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					// Detail of an existing activity, used in edit and copy modes. A copy keeps
					// the name, dates, remark, image and rows but not the number or the state, and
					// always starts enabled.
					if (FinanacialManagementBusiness.ACT_QueryProductActivityById.equals(data.getActionName())) {
						nameEdit.setText(data.getData().getJSONObject("Data").get("ActivityName").toString());
						isAd = data.getData().getJSONObject("Data").get("IsAD").toString();
						if (!editMode.equals("3")) {
							numberEdit.setText(data.getData().getJSONObject("Data").get("ActivityNo").toString());
							if (data.getData().getJSONObject("Data").get("ActivityState").toString().equals("0")) {
								activityStateImg.setImageResource(R.drawable.unable);
								activityState = "0";
							} else {
								activityStateImg.setImageResource(R.drawable.able);
								activityState = "1";
							}
						} else {
							activityStateImg.setImageResource(R.drawable.able);
							activityState = "1";
						}

						// The number field is locked in every mode; it comes from the detail or
						// from a bill-number reply.
						numberEdit.setState(false, false);

						// The loaded end date is shown as a custom date, so periodType becomes "4"
						// and the two-week default is un-highlighted.
						beginDateView.setText(data.getData().getJSONObject("Data").get("StartDate").toString());
						otherDateView.setText(data.getData().getJSONObject("Data").get("EndDate").toString());
						otherDateView.setBackground(getResources().getDrawable(R.drawable.order_check_date));
						findViewById(R.id.two_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
						periodType = "4";
						activityRemark = data.getData().getJSONObject("Data").get("ActivityRemark").toString();
						activityImage = data.getData().getJSONObject("Data").get("ActivityImage").toString();
						JSONArray productInfoList = data.getData().getJSONObject("Data").getJSONArray("BillDetails");
						if (activityType.equals("2")) {
							if (editMode.equals("3")) {
								// 复制模式下，套餐编号由新单号中的三位序号依次递增生成
								originalBillNo = baseBillNo;
								baseBillNo = baseBillNo.substring(10, 13);

							}
							for (int i = 0; i < productInfoList.length(); i++) {
								Map<String, Object> addEmp = new HashMap<String, Object>();
								if (editMode.equals("3")) {
									// Example: with "005" at characters 10 to 12 of
									// originalBillNo, row i gets ptSequence 5 + i formatted with
									// %03d, so three packages get 005, 006 and 007 in that slot
									// and ptSequence ends at 7.
									ptSequence = StringUtil.StringToInt(baseBillNo) + i;
									String replace = String.format("%03d", ptSequence);
									StringBuffer stringBuffer = new StringBuffer(originalBillNo);
									stringBuffer.replace(10, 13, replace);
									String codeNew = stringBuffer.toString();
									// Copies get an empty PTId and a new code, while edit keeps
									// the source PTId and PTCode.
									addEmp.put("PTId", "");
									addEmp.put("PTCode", codeNew);
								} else {
									addEmp.put("PTId", productInfoList.getJSONObject(i).get("PTId").toString());
									addEmp.put("PTCode", productInfoList.getJSONObject(i).get("PTCode").toString());
								}

								addEmp.put("PTName", productInfoList.getJSONObject(i).get("PTName").toString());
								addEmp.put("PTPrice", productInfoList.getJSONObject(i).get("SalePrice").toString());
								addEmp.put("PTState", productInfoList.getJSONObject(i).get("PTState").toString());
								addEmp.put("SalePrice", productInfoList.getJSONObject(i).get("SalePrice").toString());
								addEmp.put("IsRef", productInfoList.getJSONObject(i).get("IsRef").toString());
								// PTDetailList keeps the JSON value as it was read;
								// refreshPackageList later casts it to JSONArray.
								addEmp.put("PTDetailList", productInfoList.getJSONObject(i).get("PTDetailList"));
								listData.add(addEmp);
							}
							refreshPackageList();
						} else {

							// Maps the detail fields onto the keys that the product list and the
							// product edit intent read. IsDel and ProductState are kept so that
							// refreshProductList can hide deleted or disabled products.
							for (int i = 0; i < productInfoList.length(); i++) {
								Map<String, Object> addEmp = new HashMap<String, Object>();
								addEmp.put("ProductId", productInfoList.getJSONObject(i).get(SaleModifyDataAdapter.PARAM_ProductId).toString());
								addEmp.put("ProductForm", productInfoList.getJSONObject(i).get("ProductForm").toString());
								addEmp.put("ProductUnit", productInfoList.getJSONObject(i).get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());
								addEmp.put("ProductUnitName", productInfoList.getJSONObject(i).get("UnitName").toString());
								addEmp.put("IsDecimal", productInfoList.getJSONObject(i).get("IsDecimal1").toString());
								addEmp.put("ProductName", productInfoList.getJSONObject(i).get(SaleModifyDataAdapter.PARAM_ProductName).toString());
								addEmp.put("PropertyList", productInfoList.getJSONObject(i).get("PropertyList").toString());
								addEmp.put("SpecialPrice", productInfoList.getJSONObject(i).get("SpecialPrice").toString());
								addEmp.put("OldPrice", productInfoList.getJSONObject(i).get("OldPrice").toString());
								addEmp.put("ProductImg", productInfoList.getJSONObject(i).get("ProductImg"));
								addEmp.put("IsDel", productInfoList.getJSONObject(i).get("IsDel"));
								addEmp.put("ProductState", productInfoList.getJSONObject(i).get("ProductState"));
								listData.add(addEmp);
							}
							refreshProductList();
						}
					} else if (CommonBusiness.ACT_QueryBillNoByType.equals(data.getActionName())) {
						String newNo = data.getData().getJSONObject("Data").getString("BillNo");
						if (isCopyBillNoPending) {
							baseBillNo = newNo;
							this.financeBusiness.queryPromotionDetail(sourceActivityId, activityType);
							return;
						}
						numberEdit.setText(newNo);
						numberEdit.setState(false, false);
						if (editMode.equals("3")) {
							isCopyBillNoPending = true;
							commonBusiness.queryBillNoByType(
									CommonBusiness.setType_PT,
									UserLoginInfo.getInstances().getContactId(),
									UserLoginInfo.getInstances().getSobId());
							return;
						}
						return;
					} else if ("ACT_QueryCurrentActivityCount".equals(data.getActionName())) {
						JSONArray productList = data.getData().getJSONObject("Data").getJSONArray("ActivityProductList");
						String seletedProductName = "";
						boolean cansubmit = true;
						if (productList.length() <= 0) {
							submit();
						} else {
							for (int i = 0; i < productList.length(); i++) {
								String productId = productList.getJSONObject(i).get("ProductId").toString();
								String productUnitId = productList.getJSONObject(i).get("ProductUnit").toString();
								for (int j = 0; j < listData.size(); j++) {
									if (listData.get(j).get("ProductId").toString().toLowerCase().equals(productId.toLowerCase())
											&& listData.get(j).get("ProductUnit").toString().toLowerCase().equals(productUnitId.toLowerCase())) {
										listData.get(j).put("IsRed", "1");
										cansubmit = false;
										seletedProductName += "/" + listData.get(j).get("ProductName");
										AndroidUtil.showToastMessage(baseAct, "列表中标红商品参与了同一时段内的其他活动，请移除后再保存", Toast.LENGTH_SHORT);
										refreshProductList();
									}
								}
							}
							if (cansubmit) {
								submit();
							}
						}
					} else if (FinanacialManagementBusiness.ACT_SavePromotion.equals(data.getActionName())) {
						JSONObject _data = data.getData();
						String msg = _data.getString(BusinessData.RP_Message);
						JSONObject res = _data.getJSONObject("Data");
						if (res.getBoolean("ActivityNoReSet")) {
							AndroidUtil.showToastMessage(baseAct, "编号重复，系统已为您重新生成一个并保存成功", Toast.LENGTH_SHORT);
						} else {
							if (activityType.equals("1")) {
								if (editMode.equals("2")) {
									AndroidUtil.showToastMessage(BarginPriceAddOrderActivity.this, "更新特价活动成功", Toast.LENGTH_SHORT);
								} else {
									AndroidUtil.showToastMessage(BarginPriceAddOrderActivity.this, "新增特价活动成功", Toast.LENGTH_SHORT);
								}
							} else {
								if (editMode.equals("2")) {
									AndroidUtil.showToastMessage(BarginPriceAddOrderActivity.this, "更新套餐活动成功", Toast.LENGTH_SHORT);
								} else {
									AndroidUtil.showToastMessage(BarginPriceAddOrderActivity.this, "新增套餐活动成功", Toast.LENGTH_SHORT);
								}
							}
						}
						BaseTabListActivity.isRunReloadOnce = true;
						AddPTActivity.TcNo = 0;
						AddPTActivity.OneNo = "";
						finish();
					} else if ("ACT_QueryNearSpecialPriceByProductId".equals(data.getActionName())) {
						JSONObject result = data.getData().getJSONObject("Data");
						int position = result.getInt("Position");
						String curSpecialPrice = "";
						String curOldPrice = "";
						String productId = result.getString("ProductId");
						JSONArray unitList = result.getJSONArray("UnitList");

						for (int i = 0; i < unitList.length(); i++) {
							String unitId = unitList.getJSONObject(i).getString("UnitId");
							if (unitId.toLowerCase().equals(scanDialog.getUnitId().toLowerCase())) {
								curSpecialPrice = unitList.getJSONObject(i).getBoolean("HasNearSpecialPrice") ? unitList.getJSONObject(i).getString("NearSpecialPrice") : unitList.getJSONObject(i).getString("SalePrice");
								curOldPrice = unitList.getJSONObject(i).getString("SalePrice");
							}
						}
						scanDialog.setSpecialPrice(curSpecialPrice);
						scanDialog.setOldPrice(curOldPrice);
						return;
					}
				}
			}
		} catch (Exception e) {
			// Logged only; the user gets no message.
			LogUtil.d("123456", e + "");
		}
	}

	/**
	 * activityId is the ActivityId only in edit mode. It stays empty for new and copy, so the save
	 * creates a new activity.
	 */
	private void submit() {
		String startDate = ((DropDownView) findViewById(R.id.begin_date)).getText().toString();
		String imgCode = activityImage == null ? "" : activityImage;
		String remarks = activityRemark;
		String activityId = "";
		String endDate = "";
		// The id is sent only in edit mode, matching the checks in onCreate.
		if (getIntent().hasExtra("ActivityId") && !getIntent().hasExtra("IsCope"))
			activityId = getIntent().getStringExtra("ActivityId");
		String title = ((FormEditText) findViewById(R.id.name)).getText().toString();
		String number = ((FormEditText) findViewById(R.id.number)).getText().toString();

		Date startDate2 = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			startDate2 = formatter.parse(startDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Same end-date rule as the save button and the add button, worked out again from the
		// views at save time.
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(startDate2);
		if (periodType.equals("1")) {
			calendar2.add(Calendar.DAY_OF_MONTH, 14);     //结束日期为两周后日
			endDate = formatter.format(calendar2.getTime());
		} else if (periodType.equals("2")) {
			calendar2.add(Calendar.DAY_OF_MONTH, 21);     //结束日期为三周后日
			endDate = formatter.format(calendar2.getTime());
		} else if (periodType.equals("3")) {
			calendar2.add(Calendar.DAY_OF_MONTH, 28);     //结束日期为四周后日
			endDate = formatter.format(calendar2.getTime());
		} else if (periodType.equals("4")) {
			endDate = ((TextView) findViewById(R.id.other_date)).getText().toString();
		}

		// Name, description, start date and end date are all required; the first failure's message
		// is shown and nothing is saved. A JSONException while building the checks is only logged,
		// and the save goes on.
		try {
			JSONArray array = new JSONArray();
			array.put(new JSONObject().put(Validator.Param_Tip, activityType.equals("2") ? "套餐活动名称" : "特价活动名称")
					.put(Validator.Param_MustInput, true).put(Validator.Param_Value,
							title));
			array.put(new JSONObject().put(Validator.Param_Tip, "活动描述")
					.put(Validator.Param_MustInput, true).put(Validator.Param_Value,
							remarks));
			array.put(new JSONObject().put(Validator.Param_Tip, "开始日期")
					.put(Validator.Param_MustInput, true).put(Validator.Param_Value,
							startDate));
			array.put(new JSONObject().put(Validator.Param_Tip, "结束日期")
					.put(Validator.Param_MustInput, true).put(Validator.Param_Value,
							endDate));
			JSONObject validateRet = Validator.validatorData(array);
			if (!validateRet.getBoolean(Validator.Param_CanExecute)) {
				AndroidUtil.showToastMessage(BarginPriceAddOrderActivity.this,
						validateRet.getString(Validator.Param_ErrorMsg), Toast.LENGTH_SHORT);
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Checked again here because package saves reach submit directly and product saves reach
		// it from a server reply.
		if (listData.size() <= 0) {
			AndroidUtil.showToastMessage(BarginPriceAddOrderActivity.this, activityType.equals("2") ? "请选择套餐" : "请选择商品", Toast.LENGTH_SHORT);
		} else {
			financeBusiness = new FinanacialManagementBusiness(this);

			// A disabled activity asks once whether to enable it. "启用" saves with state "1" and
			// marks every package enabled; the other choice saves it disabled and leaves package
			// states unchanged.
			if (activityState.equals("0")) {
				// Copied into effectively final locals so the dialog callbacks can use them.
				String finalActivityId = activityId;
				String finalEnd = endDate;
				String finalImgCode = imgCode;
				confirm("当前活动是停用状态，是否启用该活动？", "启用", "继续停用", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activityState = "1";
						dialog.dismiss();
						if (activityType.equals("2")) {
							for (int i = 0; i < listData.size(); i++) {
								listData.get(i).put("PTState", "1");
							}
						}
						try {
							financeBusiness.savePromotion(finalActivityId, number, activityType, activityState, startDate, finalEnd, remarks, finalImgCode, isAd, StringUtil.mapListToJsonArray(listData), title);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							financeBusiness.savePromotion(finalActivityId, number, activityType, activityState, startDate, finalEnd, remarks, finalImgCode, isAd, StringUtil.mapListToJsonArray(listData), title);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				String finalActivityId = activityId;
				// Enabled package activities always send each package with PTState "1".
				if (activityType.equals("2")) {
					for (int i = 0; i < listData.size(); i++) {
						listData.get(i).put("PTState", "1");
					}
				}
				try {
					financeBusiness.savePromotion(finalActivityId, number, activityType, activityState, startDate, endDate, remarks, imgCode, isAd, StringUtil.mapListToJsonArray(listData), title);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Binds views and listeners, clears listData and sets the start date to
	 * CommonUtil.getNowDateStr(); the number, name and rows are filled later by query replies or
	 * other screens.
	 */
	private void initViews() {
		listData.clear();
		((LinearLayout) findViewById(R.id.add_product)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.code_btn)).setOnClickListener(this);
		activityStateImg = ((ImageView) findViewById(R.id.activity_state_img));
		activityStateImg.setOnClickListener(this);
		messageView = (DropDownView) findViewById(R.id.add_message);
		messageView.setOnClickListener(this);
		messageView.setHint("");
		nameEdit = (FormEditText) findViewById(R.id.name);
		numberEdit = ((FormEditText) findViewById(R.id.number));
		beginDateView = (DropDownView) findViewById(R.id.begin_date);
		otherDateView = ((TextView) findViewById(R.id.other_date));
		((TextView) findViewById(R.id.two_week)).setOnClickListener(this);
		((TextView) findViewById(R.id.three_week)).setOnClickListener(this);
		((TextView) findViewById(R.id.four_week)).setOnClickListener(this);
		((DropDownView) findViewById(R.id.begin_date)).setText(CommonUtil.getNowDateStr());
		((TextView) findViewById(R.id.other_date)).setOnClickListener(this);
		beginDateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePickerDialog("1");
			}
		});
	}

	/**
	 * Opens a date picker: dateType "1" edits the start date and any other value edits the custom
	 * end date. The picker starts from the custom end-date text when that holds a date, and from
	 * the current day otherwise.
	 */
	public void showTimePickerDialog(final String dateType) {
		final TextView otherDateText = (TextView) findViewById(R.id.other_date);

		String datestr = otherDateText.getText().toString();
		if (datestr == null || "".equals(datestr) || "其他时间".equals(datestr)) {
			Calendar c = Calendar.getInstance();
			datePickerDialog = new DateTimePickerDialog(BarginPriceAddOrderActivity.this,
					c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else {

			// Reads the text as yyyy-MM-dd with an optional time. The month is reduced by one
			// because Calendar months start at 0, so "03" becomes 2.
			String[] ds = datestr.split("-");
			int year = Integer.parseInt(ds[0]);
			int month = 1;
			if (ds.length >= 2)
				month = Integer.parseInt(ds[1]) - 1;
			String[] ts = (ds.length >= 3 ? ds[2] : "1").split(" ");
			Calendar c = Calendar.getInstance();
			int date = Integer.parseInt(ts[0]);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);
			if (ts.length >= 2) {
				String[] _ts = ts[1].split(":");
				if (_ts.length >= 1)
					hour = Integer.parseInt(_ts[0]);
				if (_ts.length >= 2)
					minute = Integer.parseInt(_ts[1]);
				if (_ts.length >= 3)
					second = Integer.parseInt(_ts[2]);
			}
			datePickerDialog = new DateTimePickerDialog(BarginPriceAddOrderActivity.this, year, month, date);
		}
		DateTimePickerDialog.OnDateTimeSetListener dateTimeSetListener = new DateTimePickerDialog.OnDateTimeSetListener() {
			@Override
			public void OnDateTimeSet(String dateStr) {

				// Dates compare as strings, which orders zero-padded yyyy-MM-dd values by date;
				// compareTo >= 1 means the picked start is later than the end. When the end text
				// is "其他时间", digits sort below those characters, so any start date is accepted.
				if (dateType.equals("1")) {
					if (dateStr.compareTo(otherDateText.getText().toString()) >= 1) {
						alert("活动开始日期不能大于活动结束日期");
					} else {
						beginDateView.setText(dateStr);
					}
				} else {
					// Picking a valid custom end switches periodType to "4" and un-highlights the
					// three fixed period buttons.
					if (beginDateView.getText().compareTo(dateStr) >= 1) {
						alert("活动开始日期不能大于活动结束日期");
					} else {
						otherDateText.setText(dateStr);
						otherDateText.setBackground(getResources().getDrawable(R.drawable.order_check_date));
						periodType = "4";
						findViewById(R.id.two_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
						findViewById(R.id.three_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
						findViewById(R.id.four_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					}
				}
			}
		};
		datePickerDialog.setOnDateTimeSetListener(dateTimeSetListener);
		datePickerDialog.show();
	}

	/**
	 * Redraws every row of listData and enables saving once there is a row. Rows flagged IsDel "1"
	 * or ProductState "0" are not drawn but stay in listData, so they still count in the total and
	 * are still sent with the save; the toast repeats for each such row.
	 */
	private void refreshProductList() {
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		LogUtil.d("123456799", listData + "");
		for (int i = 0; i < listData.size(); i++) {
			titleBar.setBtnRightFirst(true);
			View convertView = getLayoutInflater().inflate(R.layout
					.promotion_product_list_item, null);
			final Map<String, Object> eMap = listData.get(i);
			if (eMap.containsKey("IsDel") && eMap.get("IsDel").toString().equals("1")) {
				AndroidUtil.showToastMessage(this, "已过滤已删除商品", Toast.LENGTH_SHORT);
			} else if (eMap.containsKey("ProductState") && eMap.get("ProductState").toString().equals("0")) {
				AndroidUtil.showToastMessage(this, "已过滤已停用商品", Toast.LENGTH_SHORT);
			} else {
				if (eMap.containsKey("IsShelf") && eMap.get("IsShelf").toString().equals("0")) {
					convertView.findViewById(R.id.stop_img).setVisibility(View.VISIBLE);
					((ImageView) convertView.findViewById(R.id.stop_img)).setImageResource(R.drawable.bg_not_shelf);
				}
				// UnitList is removed from the row map itself, so it is not part of the array that
				// submit sends.
				if (eMap.containsKey("UnitList")) {
					eMap.remove("UnitList");
				}
				if (i == 0) {
					convertView.findViewById(R.id.top_line).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
				}
				TextView productName = (TextView) convertView.findViewById(R.id.product_name);

				productName.setMaxWidth((int) (AndroidUtil.getScreenWidth(this) * 0.75));
				ImageView iconImageView = (ImageView) convertView
						.findViewById(R.id.product_img);
				if (StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(eMap, "ProductImg"))) {
					imageLoader = new AsyncImageLoader(this, isHidePicture);
					imageLoader.loadDrawableByPicasso(iconImageView, eMap.get("ProductImg").toString(), R.drawable.no_photo);
				} else {
					iconImageView.setImageResource(R.drawable.no_photo);
				}
				(convertView.findViewById(R.id.count_ll)).setVisibility(View.GONE);
				(convertView.findViewById(R.id.bargin_price_ll)).setVisibility(View.VISIBLE);
				String proForm = "", proProperty = "";
				String price = "";
				((TextView) convertView.findViewById(R.id.price_lable)).setText("特价:");
				if (eMap.containsKey(SaleModifyDataAdapter.PARAM_ProductForm)) {
					proForm = String.valueOf(eMap.get(SaleModifyDataAdapter.PARAM_ProductForm));
				}
				if (eMap.containsKey("PropertyList")) {
					proProperty = String.valueOf(BusiUtil.formatPropertyList(eMap.get("PropertyList").toString()));
				}
				// Property text is hidden when BusiUtil.getProductType() returns 2.
				if (BusiUtil.getProductType() == 2) {
					proProperty = "";
				}
				if (eMap.containsKey("SpecialPrice")) {
					price = eMap.get("SpecialPrice").toString();
				}
				((TextView) convertView.findViewById(R.id.bargin_price)).
						setText(StringUtil.parseMoneySplitView(price, MoneyDecimalDigits));
				// Shown as name/form/properties with empty parts left out; for example, form
				// "500ml" and no properties give "Cola/500ml".
				productName.setText(String.valueOf(eMap
						.get(SaleModifyDataAdapter.PARAM_ProductName))
						+ (StringUtil.isStringEmpty(proForm) ? "" : "/" + proForm)
						+ (StringUtil.isStringEmpty(proProperty) ? "" : "/" + proProperty));

				TextView productPrice = (TextView) convertView
						.findViewById(R.id.product_price);
				if (eMap.containsKey("IsRed")) {
					productName.setTextColor(getResources().getColor(R.color.red));
				}
				productPrice.setText(StringUtil.parseMoneySplitView(eMap.get("OldPrice").toString(), MoneyDecimalDigits));

				final String productUnitNameTmp = BusiUtil.getValueFromMap(eMap, SaleModifyDataAdapter.PARAM_ProductUnitName);
				// position is the index in listData itself; it stays correct because hidden rows
				// are never removed from the list.
				final int position = i;
				(convertView.findViewById(R.id.item_main))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderProductEdit");
								intent.putExtra("ActionType", "com.obbedor.wise.seller.order.action.saleOrderAdd");
								intent.putExtra("ProductId", eMap.get(SaleModifyDataAdapter.PARAM_ProductId).toString());
								intent.putExtra("Position", position);
								intent.putExtra("SaleType", 4);
								intent.putExtra("ProductForm", eMap.get("ProductForm").toString());
								intent.putExtra("UnitId", eMap.get(SaleModifyDataAdapter.PARAM_ProductUnit).toString());

								intent.putExtra("UnitName", eMap.get(SaleModifyDataAdapter.PARAM_ProductUnitName).toString());
								intent.putExtra("classname", BarginPriceAddOrderActivity.class.getName());
								intent.putExtra("IsDecimal", eMap.get(SaleModifyDataAdapter.PARAM_IsDecimal).toString());
								intent.putExtra("ProductName", eMap.get(SaleModifyDataAdapter.PARAM_ProductName).toString());
								intent.putExtra("PropertyList", eMap.get("PropertyList").toString());
								intent.putExtra("SpecialPrice", eMap.get("SpecialPrice").toString());
								intent.putExtra("OldPrice", eMap.get("OldPrice").toString());
								intent.putExtra("SalePrice", eMap.get("OldPrice").toString());
								// Request 151; any result redraws the list in onActivityResult.
								startActivityForResult(intent, 151);
							}
						});

				(convertView.findViewById(R.id.item_main))
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								listData.size();
								confirm("确定要删除该商品吗么？",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												// Removes the row by the index captured when it was
												// drawn; the redraw rebuilds every listener with
												// fresh indexes.
												listData.remove(position);
												refreshProductList();
											}
										});
								return true;
							}
						});

				listView.addView(convertView);
			}
		}
		((TextView) findViewById(R.id.txt_product_tip))
				.setText("共选择了" + listData.size() + "种商品");
	}

	/**
	 * Unlike the product list, packages with any deleted or disabled detail product are dropped
	 * from listData itself. Kept rows go into listDataTmp, which replaces listData at the end, so
	 * the count and the save cover only the packages that are drawn.
	 */
	private void refreshPackageList() {
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		List<Map<String, Object>> listDataTmp = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < listData.size(); i++) {
			titleBar.setBtnRightFirst(true);
			View convertView = getLayoutInflater().inflate(R.layout
					.pt_add_list_item, null);
			final Map<String, Object> eMap = listData.get(i);

			JSONArray productList = (JSONArray) eMap.get("PTDetailList");
			boolean skip = false;
			for (int j = 0; j < productList.length(); j++) {
				try {
					if (productList.getJSONObject(j).has("IsDel") && productList.getJSONObject(j).get("IsDel").toString().equals("1")) {
						AndroidUtil.showToastMessage(this, "已过滤已删除套餐", Toast.LENGTH_SHORT);
						skip = true;
						break;
					} else if (productList.getJSONObject(j).has("ProductState") && productList.getJSONObject(j).get("ProductState").toString().equals("0")) {
						AndroidUtil.showToastMessage(this, "已过滤已停用套餐", Toast.LENGTH_SHORT);
						skip = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!skip) {
				listDataTmp.add(eMap);
				TextView PtName = (TextView) convertView.findViewById(R.id.PtName);
				TextView PtNo = (TextView) convertView.findViewById(R.id.PtNo);
				TextView PtPrice = (TextView) convertView.findViewById(R.id.PtPrice);
				PtName.setText(eMap.get("PTName").toString());
				PtNo.setText(eMap.get("PTCode").toString());
				PtPrice.setText(StringUtil.parseMoneyView(eMap.get("PTPrice").toString(), MoneyDecimalDigits));

				// Index into the filtered list; it is valid because listDataTmp becomes listData
				// before any click can run.
				final int position = listDataTmp.size() - 1;
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(BarginPriceAddOrderActivity.this, AddPTActivity.class);
						intent.putExtra("PTId", eMap.get("PTId").toString());
						intent.putExtra("position", position);
						intent.putExtra("ptname", eMap.get("PTName").toString());
						intent.putExtra("ptno", eMap.get("PTCode").toString());
						intent.putExtra("ptprice", eMap.get("PTPrice").toString());
						if (eMap.containsKey("IsRef")) {
							intent.putExtra("IsRef", eMap.get("IsRef").toString());
						}
						// Rebuilds the package's detail products as row maps, copying PTCount into
						// SaleCount and PTPrice into SalePrice, and hands them to AddPTActivity
						// through its static listData before starting it with request 12.
						JSONArray productList = (JSONArray) eMap.get("PTDetailList");
						List<Map<String, Object>> listDataTmp = new ArrayList<Map<String, Object>>();

						for (int i = 0; i < productList.length(); i++) {
							Map<String, Object> addEmp = new HashMap<String, Object>();
							try {
								addEmp.put("UnitName", productList.getJSONObject(i).get("UnitName"));
								addEmp.put("ProductUnitName", productList.getJSONObject(i).get("UnitName"));
								addEmp.put("ProductCode", productList.getJSONObject(i).get("ProductCode"));
								addEmp.put("ProductForm", productList.getJSONObject(i).get("ProductForm"));
								addEmp.put("ProductId", productList.getJSONObject(i).get("ProductId"));
								addEmp.put("SaleCount", productList.getJSONObject(i).get("PTCount"));
								addEmp.put("PTCount", productList.getJSONObject(i).get("PTCount"));
								addEmp.put("ProductNameForm", productList.getJSONObject(i).get("ProductNameForm"));
								addEmp.put("SalePrice", productList.getJSONObject(i).get("PTPrice"));
								addEmp.put("PTPrice", productList.getJSONObject(i).get("PTPrice"));
								addEmp.put("PropertyList", productList.getJSONObject(i).get("PropertyList"));
								addEmp.put("ProductName", productList.getJSONObject(i).get("ProductName"));
								addEmp.put("ProductUnit", productList.getJSONObject(i).get("ProductUnit"));
								addEmp.put("PTAmt", productList.getJSONObject(i).get("PTAmt"));
								addEmp.put("ProductImg", productList.getJSONObject(i).get("ProductImg"));
								addEmp.put("IsDecimal", productList.getJSONObject(i).get("IsDecimal1"));
								addEmp.put("IsDecimal1", productList.getJSONObject(i).get("IsDecimal1"));
								if (productList.getJSONObject(i).has("ProductState")) {
									addEmp.put("ProductState", productList.getJSONObject(i).get("ProductState"));
								}
								listDataTmp.add(addEmp);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						AddPTActivity.listData = listDataTmp;
						startActivityForResult(intent, 12);
					}
				});

				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						listData.size();
						// Packages with IsRef "1" cannot be removed; others are removed after
						// confirmation, and the list is redrawn.
						if (eMap.containsKey("IsRef") && eMap.get("IsRef").toString().equals("1")) {
							AndroidUtil.showToastMessage(BarginPriceAddOrderActivity.this, "该套餐已被业务单据引用，不可删除", Toast.LENGTH_SHORT);
						} else {
							confirm("确定要删除该套餐么？",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											listData.remove(position);
											refreshPackageList();
										}
									});
						}
						return true;
					}
				});

				listView.addView(convertView);
			}
		}
		listData = listDataTmp;
		((TextView) findViewById(R.id.txt_product_tip))
				.setText("共选择了" + listData.size() + "种套餐");
	}

	// 将扫描到的商品加入列表；已有同一商品时，特价活动只提示，否则累加数量
	private void addOrUpdateProduct(JSONObject productInfoEntry, double count, String price, double amt, String saleType) {
		// count and amt come from the caller: the dialog's count and total from
		// commitScannedProduct, or the SN count and the unit sale price from addSerialProducts.
		double addCount = count;
		double addsaleAmt = amt;
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}
		try {
			String salePriceTmp = price;
			if (StringUtil.isStringEmpty(price)) {
				salePriceTmp = "0.00";
			}
			String productId = productInfoEntry.getString("ProductId");
			// For a non-main unit (IsMain "0"), the unit chosen in the unit picker, stored as
			// curUnitId, identifies the row; otherwise UnitId does.
			String unitId = "0".equals(BusiUtil.getValue(productInfoEntry, "IsMain"))
					? productInfoEntry.getString("curUnitId") : productInfoEntry.getString("UnitId");

			int index = findItemIndex(productId, unitId, salePriceTmp);
			// Example for a type other than "1": an existing row with SaleCount "2" and a scan of
			// 3 at price 5.00 gives SaleCount 5 and SaleAmt 5 × 5.00 = 25, formatted to
			// MoneyDecimalDigits. Serial numbers are appended to the row's SNList when it manages
			// them.
			if (index != -1) {
				if (activityType.equals("1")) {
					AndroidUtil.showToastMessage(baseAct, "已为您自动过滤参与了同一时段内其他特价活动的同一单位商品", Toast.LENGTH_SHORT);
				} else {
					Map<String, Object> eMap = listData.get(index);

					double newCount = StringUtil.strToDouble((String) eMap.get("SaleCount"));
					newCount = StringUtil.add(newCount, addCount);

					eMap.put("SaleCount", StringUtil.doubleToStringForCount(
							newCount, UserLoginInfo.getInstances().getCountDecimalDigits()));

					eMap.put("SaleAmt", StringUtil.parseMoneyEdit(
							StringUtil.mul(newCount, StringUtil.strToDouble(salePriceTmp)) + "", MoneyDecimalDigits));

					if ("1".equals(String.valueOf(eMap.get("SNManage"))) && eMap.containsKey("SNList")) {
						JSONArray needAddSnList = productInfoEntry.getJSONArray("SNList");
						JSONArray oldSnList = (JSONArray) eMap.get("SNList");
						for (int j = 0; j < needAddSnList.length(); j++) {
							oldSnList.put(needAddSnList.get(j));
						}
					}
				}
			} else {
				// A new row copies product and unit fields from the scan; for a non-main unit the
				// cur* barcode, name and ratio replace the main-unit values.
				Map<String, Object> sMap = new HashMap<String, Object>();
				int snManage = productInfoEntry.getInt("SNManage");
				String itemCode = productInfoEntry.getString("ProductCode");
				String itemName = productInfoEntry.getString("ProductName");
				String lowSalePrice = productInfoEntry.getString("LowerPrice");

				StringUtil.strToDouble(lowSalePrice).doubleValue();
				String pfPrice = productInfoEntry.getString("PFPrice");
				String proForm = productInfoEntry.getString("ProductForm");
				String barCode;
				String unitRatio;
				String unitName;
				if ("0".equals(BusiUtil.getValue(productInfoEntry, "IsMain"))) {
					barCode = productInfoEntry.getString("curBarCode");
					unitName = productInfoEntry.getString("curUnitName");
					unitRatio = productInfoEntry.getString("curUnitRatio");
					unitId = productInfoEntry.getString("curUnitId");
				} else {
					barCode = productInfoEntry.getString("BarCode");
					unitName = productInfoEntry.getString("UnitName");
					unitRatio = productInfoEntry.getString("UnitRatio");
				}
				if (StringUtil.isStringEmpty(salePriceTmp)) {
					salePriceTmp = "0.00";
				}

				String isDecimal = productInfoEntry.getString("IsDecimal");

				String contactId = UserLoginInfo.getInstances().getContactId();
				String SOBId = UserLoginInfo.getInstances().getSobId();

				String curStoreCount = productInfoEntry.getString("CurStoreCount");

				double dPrice = StringUtil.strToDouble(salePriceTmp);

				sMap.put("SNManage", snManage);
				sMap.put("ProductCode", itemCode);

				sMap.put("ProductUnit", unitId);
				sMap.put("BarCode", barCode);
				sMap.put("PFPrice", pfPrice);

				sMap.put("ProductName", itemName);
				sMap.put("ProductForm", proForm);

				sMap.put("ProductUnitName", unitName);
				sMap.put("UnitRatio", unitRatio);
				sMap.put("ProductId", productId);
				if (StringUtil.isStringNotEmpty(saleType))
					sMap.put("PriceType", saleType);

				// SaleAmt and SpecialPrice are both formatted from amt, while OldPrice and
				// RefPrice keep the price exactly as given.
				sMap.put("SaleAmt", StringUtil.parseMoneyEdit(addsaleAmt + "", MoneyDecimalDigits));
				sMap.put("SalePrice", StringUtil.parseMoneyEdit(salePriceTmp, MoneyDecimalDigits));
				sMap.put("SaleCount", StringUtil.doubleToStringForCount(addCount, UserLoginInfo.getInstances().getCountDecimalDigits()));

				sMap.put("ContactId", contactId);
				sMap.put("IsDecimal", isDecimal);
				sMap.put("CurStoreCount", curStoreCount);

				sMap.put("LowSalePrice", lowSalePrice);
				sMap.put("SOBId", SOBId);
				sMap.put("RefPrice", salePriceTmp);

				sMap.put("PropertyList", productInfoEntry.get("PropertyList").toString());
				sMap.put("SpecialPrice", StringUtil.parseMoneyEdit(addsaleAmt + "", MoneyDecimalDigits));
				sMap.put("OldPrice", salePriceTmp);
				sMap.put("ProductImg", productInfoEntry.get("ProductImg"));
				// IsShelf defaults to "1", so only products explicitly marked off the shelf get
				// the badge in refreshProductList.
				sMap.put("IsShelf", productInfoEntry.has("IsShelf") ? productInfoEntry.get("IsShelf") : "1");
				listData.add(sMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the add, scan, status, period, custom-date and description taps registered in
	 * initViews.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_product:
				Intent intent = new Intent();
				// Product picking receives the current start and end dates, worked out with the
				// same rule as submit.
				if (activityType.equals("1")) {
					intent.setClass(BarginPriceAddOrderActivity.this, MerchandiseSaleOrderSelectList.class);
					intent.putExtra("IsBarginPriceActivity", true);

					String beginDate = "";
					String endDate = "";
					Date startDate2 = null;
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					beginDate = ((DropDownView) findViewById(R.id.begin_date)).getText().toString();

					try {
						startDate2 = formatter.parse(beginDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					Calendar calendar2 = Calendar.getInstance();
					calendar2.setTime(startDate2);
					if (periodType.equals("1")) {
						calendar2.add(Calendar.DAY_OF_MONTH, 14);     //结束日期为两周后日
						endDate = formatter.format(calendar2.getTime());
					} else if (periodType.equals("2")) {
						calendar2.add(Calendar.DAY_OF_MONTH, 21);     //结束日期为三周后日
						endDate = formatter.format(calendar2.getTime());
					} else if (periodType.equals("3")) {
						calendar2.add(Calendar.DAY_OF_MONTH, 28);     //结束日期为四周后日
						endDate = formatter.format(calendar2.getTime());
					} else if (periodType.equals("4")) {
						endDate = ((TextView) findViewById(R.id.other_date)).getText().toString();
					}

					intent.putExtra("StartDate", beginDate);
					intent.putExtra("EndDate", endDate);
				} else {
					// In copy mode a newly added package continues after the last generated
					// sequence.
					if (editMode.equals("3")) {
						intent.putExtra("PtCode", ptSequence + 1);
					}
					intent.setClass(BarginPriceAddOrderActivity.this, AddPTActivity.class);
				}
				// Request 4; the product list is redrawn for result 1, and for result 11 as well.
				startActivityForResult(intent, 4);
				break;
			case R.id.code_btn:
				startCodeScan();
				break;
			// Toggles between enabled "1" and disabled "0"; submit asks about re-enabling when the
			// state is "0".
			case R.id.activity_state_img:
				if (activityState.equals("1")) {
					activityStateImg.setImageResource(R.drawable.unable);
					activityState = "0";
				} else {
					activityStateImg.setImageResource(R.drawable.able);
					activityState = "1";
				}
				break;
			// Tapping the selected period again un-highlights it and sets periodType "0", which
			// leaves the end date empty so submit's required check fails. Selecting a period
			// un-highlights the others and resets the custom text to "其他时间".
			case R.id.two_week:
				if (!periodType.equals("1")) {
					findViewById(R.id.two_week).setBackground(getResources().getDrawable(R.drawable.order_check_date));
					findViewById(R.id.three_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					findViewById(R.id.four_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					findViewById(R.id.other_date).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					((TextView) findViewById(R.id.other_date)).setText("其他时间");
					periodType = "1";
				} else {
					findViewById(R.id.two_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					periodType = "0";
				}
				break;
			case R.id.three_week:
				if (!periodType.equals("2")) {
					findViewById(R.id.three_week).setBackground(getResources().getDrawable(R.drawable.order_check_date));
					findViewById(R.id.four_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					findViewById(R.id.other_date).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					findViewById(R.id.two_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					((TextView) findViewById(R.id.other_date)).setText("其他时间");
					periodType = "2";
				} else {
					findViewById(R.id.three_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					periodType = "0";
				}
				break;
			case R.id.four_week:
				if (!periodType.equals("3")) {
					findViewById(R.id.four_week).setBackground(getResources().getDrawable(R.drawable.order_check_date));
					findViewById(R.id.two_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					findViewById(R.id.three_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					findViewById(R.id.other_date).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					((TextView) findViewById(R.id.other_date)).setText("其他时间");
					periodType = "3";
				} else {
					findViewById(R.id.four_week).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					periodType = "0";
				}
				break;
			// When a custom date is already set, a tap clears it instead of reopening the picker.
			case R.id.other_date:
				if (!periodType.equals("4")) {
					showTimePickerDialog("2");
				} else {
					findViewById(R.id.other_date).setBackground(getResources().getDrawable(R.drawable.order_uncheck_date));
					periodType = "0";
					((TextView) findViewById(R.id.other_date)).setText("其他时间");
				}
				break;
			// Opens the description screen with the current values; its result comes back as
			// request 12, result 112.
			case R.id.add_message:
				Intent intent2 = new Intent();
				if (StringUtil.isStringNotEmpty(activityRemark)) {
					intent2.putExtra("promotionDescrible", activityRemark);
				}
				if (StringUtil.isStringNotEmpty(activityImage)) {
					intent2.putExtra("promotionImg", activityImage);
				}
				intent2.putExtra("IsAd", isAd);
				intent2.setClass(BarginPriceAddOrderActivity.this, AddPromotionMessage.class);
				startActivityForResult(intent2, 12);
				break;
		}
	}

	/**
	 * A nonzero IsOpenIO selects the warehouse scan action, and zero the no-warehouse scan. Both
	 * are continuous, use bill type 3 and return on request 12, with result 20 for one product or
	 * 21 for a serial-number selection.
	 */
	private void startCodeScan() {
		if (IsOpenIO != 0) {
			Intent intent = new Intent(WiseActions.Scan_Action);
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("BillType", 3);
			intent.putExtra("class", SaleOrderAdd.class.getName());
			intent.putExtra("IsBarginPrice", true);
			startActivityForResult(intent, 12);
		} else {
			Intent intent = new Intent(
					WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
			intent.putExtra("IsBusiContinuousScan", true);
			intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			intent.putExtra("IsNoWarehouseScan", true);
			intent.putExtra("WarehouseId", "");
			intent.putExtra("BillType", 3);
			intent.putExtra("IsBarginPrice", true);
			startActivityForResult(intent,
					12);
		}
	}

	/**
	 * Adds each product of a serial-number selection: count is the length of its SNList, and both
	 * price and amount are its SalePrice. The list is redrawn after every product.
	 */
	private void addSerialProducts(JSONArray serialProductList) throws JSONException {
		int selectedCount = serialProductList.length();
		for (int i = 0; i < selectedCount; i++) {
			currentProductJson = serialProductList.getJSONObject(i);

			int count = currentProductJson.getJSONArray("SNList").length();
			String originalPrice = currentProductJson.getString("SalePrice");
			double singleTotal = StringUtil.strToDouble(originalPrice);
			addOrUpdateProduct(currentProductJson, count, originalPrice, singleTotal, "");
			refreshProductList();
			currentProductJson = null;
		}
	}

	/**
	 * Shows the scanned product in the reused dialog and asks for its nearest special price; the
	 * reply fills the dialog's prices in handle().
	 */
	private void showScanDialog(Intent data) {
		String productJson = data.getStringExtra("ProInfo");
		String barCode = data.getStringExtra("BarCode");

		if (scanDialog == null) {
			scanDialog = BusiContinueScanProductDialog.createDialog(this);
			scanDialog.initAllViews(0, true, false);
			scanDialog.hideStockView();
			scanDialog.setOrder(true);
		}

		if (StringUtil.isStringNotEmpty(productJson)) {
			try {
				currentProductJson = new JSONObject(productJson);
				scanDialog.setAllTextForBuy(currentProductJson, barCode, "", "");
				saleStorageBusiness.queryNearSpecialPriceByProductId(
						currentProductJson.getString("ProductId"), 1);
				if (currentProductJson.getInt("SNManage") == 1) {
					scanDialog.showProductSNImage();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		((Button) scanDialog.findViewById(R.id.btn_continue_scan))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Listeners are replaced on every show. Continue commits the current
						// product and starts another scan on request 12; done only commits.
						commitScannedProduct();
						scanDialog.dismiss();

						if (IsOpenIO != 0) {
							Intent intent = new Intent(WiseActions.Scan_Action);
							intent.putExtra("IsBusiContinuousScan", true);
							intent.putExtra("WarehouseId", "");
							intent.putExtra("BillType", 3);
							startActivityForResult(intent, 12);
						} else {
							Intent intent = new Intent(
									WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
							intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
							intent.putExtra("IsBusiContinuousScan", true);
							intent.putExtra("IsNoWarehouseScan", true);
							intent.putExtra("WarehouseId", "");
							intent.putExtra("BillType", 3);
							startActivityForResult(intent,
									12);
						}
					}
				});

		((Button) scanDialog.findViewById(R.id.btn_done))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						commitScannedProduct();
						scanDialog.dismiss();
					}
				});
		scanDialog.show();
	}

	/**
	 * Adds the dialog's values for currentProductJson; does nothing when no product is pending,
	 * such as after a scan without product data.
	 */
	private void commitScannedProduct() {
		if (currentProductJson != null) {
			String price = scanDialog.getPrice();
			double count = StringUtil.strToDouble(scanDialog.getCount());
			double totalAmt = StringUtil.strToDouble(scanDialog.getTotalAmt());
			String priceType = scanDialog.getPriceType();
			addOrUpdateProduct(currentProductJson, count, price, totalAmt, priceType);
			refreshProductList();
			currentProductJson = null;
		}
	}

	/**
	 * Result code 11 is checked first and redraws the list whatever the request. Request 12 is
	 * shared by the description screen (112), single scans (20), serial selections (21) and
	 * package editing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 11) {
			if (activityType.equals("2")) {
				refreshPackageList();
			} else {
				refreshProductList();
			}
		} else if (requestCode == 151) {
			refreshProductList();
		} else if (requestCode == 4
				&& resultCode == 1) {
			refreshProductList();
		} else if (requestCode == 12 && resultCode == 112) {
			activityRemark = data.getStringExtra("promotionDescribe");
			activityImage = data.getStringExtra("promotionImg");
			isAd = data.getStringExtra("IsAD");
			messageView.setText(activityRemark);
		} else if (requestCode == 12
				&& resultCode == 20) {
			showScanDialog(data);
		} else if (requestCode == 12
				&& resultCode == 21) {

			try {
				String serialList = data.getStringExtra("HasSelectedProductBySerialList");
				if (StringUtil.isStringNotEmpty(serialList)) {
					JSONArray serialProductList = new JSONArray(serialList);
					addSerialProducts(serialProductList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (requestCode == 123 && resultCode == 3) {
			// Request 123 with result 3 carries a price chosen for the scan dialog.
			if (data.hasExtra("Price")) {
				scanDialog.setSelectId(data.getStringExtra("SeletcedId"));
				scanDialog.setOldPrice(data.getStringExtra("Price"));
			}
		} else if (requestCode == 29
				&& resultCode == 1) {
			// Request 29 returns a chosen unit. It is shown in scanDialog and written into
			// currentProductJson, under the cur* keys for a non-main unit or the plain keys for
			// the main unit, which are the keys addOrUpdateProduct reads.
			String UnitId = "", UnitName = "", IsDecimal = "",
					IsMainUnit = "", mainUnitName = "";
			if (data.hasExtra("UnitId")) {
				UnitId = data.getStringExtra("UnitId");
			}
			if (data.hasExtra("UnitName")) {
				UnitName = data.getStringExtra("UnitName");
			}
			if (data.hasExtra("IsDecimal")) {
				IsDecimal = data.getStringExtra("IsDecimal");
			}
			String buyPrice = "";
			if (data.hasExtra("BuyPrice")) {
				buyPrice = data.getStringExtra("BuyPrice");
			}
			if (data.hasExtra("IsMainUnit")) {
				IsMainUnit = data.getStringExtra("IsMainUnit");
			}
			if (data.hasExtra("mainUnitName")) {
				mainUnitName = data.getStringExtra("mainUnitName");
			}
			String mainPrice = "";
			if (data.hasExtra("NearPrice")) {
				mainPrice = data.getStringExtra("NearPrice");
			}
			// The main unit always has ratio "1"; other units take UnitRatio from the result.
			String UnitRatio = "1";
			if (!"1".equals(IsMainUnit))
				UnitRatio = data.getStringExtra("UnitRatio");
			scanDialog.show();
			scanDialog.setSelectUnit(UnitId, IsMainUnit, IsDecimal, UnitRatio, UnitName, mainUnitName);

			try {
				if (!"1".equals(IsMainUnit)) {
					currentProductJson.put("curUnitName", UnitName);
					currentProductJson.put("curUnitId", UnitId);
					currentProductJson.put("IsDecimal", IsDecimal);
					currentProductJson.put("curUnitRatio", UnitRatio);
					currentProductJson.put("IsMain", IsMainUnit);
					currentProductJson.put("UnitId", UnitId);
				} else {
					currentProductJson.put("UnitName", UnitName);
					currentProductJson.put("UnitId", UnitId);
					currentProductJson.put("IsDecimal", IsDecimal);
					currentProductJson.put("UnitRatio", UnitRatio);
					currentProductJson.put("IsMain", IsMainUnit);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always asks before leaving, matching the title bar's left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirm("您的数据没有保存，确认离开？", "确认", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering here stops shake detection while the screen is not visible; onResume
		// registers again.
		if (sensorManager != null) {// 注销监听器
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 加速传感器
		if (sensorManager != null) {// 注册监听器
			// Listens to the accelerometer at normal delay; its events reach messageHandler as
			// message 10.
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Opens help for the current type and mode: editMode "1" selects Add, "2" selects Edit, and
	 * any other value, such as copy "3", selects Copy.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		if (activityType.equals("1")) {
			if (editMode.equals("1")) {
				//新增模式
				intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_TJ_Add);
			} else if (editMode.equals("2")) {
				intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_TJ_Edit);
			} else {
				intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_TJ_Copy);
			}
		} else {
			if (editMode.equals("1")) {
				//新增模式
				intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_PT_Add);
			} else if (editMode.equals("2")) {
				intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_PT_Edit);
			} else {
				intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.ProductActivity_PT_Copy);
			}
		}
		this.startActivity(intent);
	}
}
