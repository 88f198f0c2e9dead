/*
 * Shows a paged, searchable product list with a left navigation menu and a right filter menu, and
 * lets a long-pressed row be pinned, shelved, promoted, enabled, deleted or printed as a Bluetooth
 * label. Search text, scan and class-picker results, sort choices and filter controls all land in
 * fields such as SearchKey, classId, the four order strings and the label filters, and query()
 * reads them to send one list request. Responses come back asynchronously through handle(), which
 * appends rows or calls reLoad() after a change succeeds. A one-second timer keeps the sync badge,
 * online state and payment-expiry alerts current on the UI thread. Label printing runs from the
 * stock query through handle(), the confirm dialog, printLabel(), PrinterConnectThread and finally
 * LabelPrintService, sharing labelPrintModels, printerInstance and the static isConnected flag
 * along the way.
 */
package com.obbedor.wise.seller.activity.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.service.LabelPrintService;
import com.obbedor.app.core.views.ConfirmLabelPrintDialog;
import com.obbedor.app.core.views.NumberAddMinusInputView;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;
import com.obbedor.wise.seller.activity.basedata.ShelfProductActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.beta.view.BetaMainBottomBarView;
import com.obbedor.wise.seller.activity.print.LabelPrintSettingActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import com.obbedor.wise.seller.labelprint.LabelPrintModel;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintActivity;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.views.ContentPad;
import com.obbedor.wise.seller.views.MainBottomBarView;
import com.printer.sdk.PrinterInstance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BetaMerchandiseListActivity extends BaseListActivity {
	/**
	 * Request code for LabelPrintSettingActivity; onActivityResult matches it to read the chosen
	 * print fields and then opens the print-count dialog.
	 */
	public static final int LABEL_REQUEST_CODE = 1002;  //标签打印设置

	private TitleBarView titleBarView;
	private View contextPadView;
	private BluetoothDevice labelPrinterDevice; // 打印机设备

	private PrinterInstance printerInstance; // 打印机实例
	/**
	 * Static, so the connected state outlives this activity instance. PrinterConnectThread reads
	 * and writes it off the UI thread, printStatusHandler sets it true for status 0 or 101, and
	 * showPrinterConnectFailed and onDestroy reset it to false.
	 */
	public static boolean isConnected = false; // 打印机连接标志
	public TextView btn_sign;

	/**
	 * Filled from the settings screen's result bundle; printLabel applies it only when it holds
	 * exactly four flags, otherwise the model keeps its own defaults.
	 */
	private ArrayList<Boolean> labelPrintFields;            // 标签打印设置界面各字段的选中情况
	private SearchDropDownView productClassView;
	/**
	 * Row index of the last long-pressed item, set in showContextPad. printLabel and some pad
	 * actions read it later, so it must still point at the same row in listData when they run.
	 */
	private int selectedPosition;
	/**
	 * Sort directions copied from SelectRank in rankBy; query() uses the first non-empty one in
	 * the priority create date, name, code, sale price.
	 */
	private String productCodeOrder;
	private String productNameOrder;
	private String salePriceOrder;

	private ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>(); // 蓝牙设备集合
	BluetoothDevice bondingDevice = null; // 正在配对的设备
	private ProgressDialog progressDialog = null;
	/**
	 * Shared print queue: printLabel clears it and adds one model, and PrinterConnectThread passes
	 * it to LabelPrintService and then clears it.
	 */
	private ArrayList<LabelPrintModel> labelPrintModels = new ArrayList<LabelPrintModel>();

	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	public String billCodeSave ="";
	private String rankStates[];

	/**
	 * Selected product class id; empty means no class filter. Set from the class picker under
	 * request code 1 or 105 and emptied by resetFilters.
	 */
	private String classId = "";
	/**
	 * Period in milliseconds for refreshTask, so the menu status is refreshed once a second.
	 */
	private final int timerPeriod = 1000;
	/**
	 * Starts as desc so the first query sorts by CreateDate descending before the user picks any
	 * sort.
	 */
	private String createDateOrder = "desc";

	/**
	 * Copies to print per label; set in showConfirmLabelPrint, re-read from the dialog on confirm,
	 * then copied into the model by printLabel.
	 */
	private int labelPrintCount;
	/**
	 * Menu id used for the view, add/edit and delete permission checks in this screen.
	 */
	private String menuId = "140101";
	private String stockCount = "";           // 某个商品的库存数量
	public EditText et_key;
	/**
	 * labelFilter is rebuilt by query() from the three toggles below, each of which holds either
	 * its label text or an empty string.
	 */
	private String labelFilter = "";
	private String newLabelFilter = "";
	private String recommendLabelFilter = "";
	private String hotLabelFilter = "";

	/**
	 * Cancelled in onDestroy; a cancelled Timer cannot be rescheduled, so this screen schedules it
	 * only once.
	 */
	private Timer refreshTimer = new Timer();

	/**
	 * Timer tasks run on a background thread, so the task posts refreshMenuStatus to the UI thread
	 * because it changes views.
	 */
	private TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshMenuStatus();
				}
			});
		}
	};

	private View secondaryMenuView = null;
	private View menuView = null;
	/**
	 * Shared by the filter menu's finish row and its button so both re-run the list query with the
	 * current filters.
	 */
	private View.OnClickListener reloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reLoad();
		}
	};
	private ContentPad contextPad = null;
	/**
	 * True while the long-press pad window is attached; onKeyDown uses it to close the pad on a
	 * non-back key, and each pad action sets it back to false.
	 */
	private boolean contextPadShowing = false;

	/**
	 * Static search text read (trimmed) by query() and by getSearchKey(); onDestroy empties it so
	 * a new instance starts without a search.
	 */
	public static String SearchKey = "";
	/**
	 * Double-back-to-exit flag: set by the first back press and cleared by exitHandler 2000 ms
	 * later.
	 */
	private boolean exitPending = false;

	/**
	 * Any message clears exitPending; handleBackPress posts one delayed by 2000 ms, which gives
	 * the two-second window for the second press.
	 */
	Handler exitHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			exitPending = false;
		}
	};
	/**
	 * The sensor listener built in onCreate posts what == 10 when it detects a shake; the help
	 * page opens only if IsOpenHelpPage says none is open yet.
	 */
	Handler shakeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10://检测到摇晃
					if (!IsOpenHelpPage)
						shakeAction();
					break;
			}
		}
	};
	/**
	 * Passed to PrinterInstance.getPrinterInstance. On message 1 it re-posts itself every 50 ms
	 * while bondingDevice is still bonding and stops once the bond state changes; exceptions are
	 * only printed.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (1 == msg.what) {
					LogUtil.w("MerchandiseListActivity", "bondingDevice.getBondState()" + bondingDevice.getBondState());
					switch (bondingDevice.getBondState()) {
						case BluetoothDevice.BOND_BONDING://正在配对时继续等待
							mHandler.sendEmptyMessageDelayed(1, 50);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run before the timer's first tick and before handle() gets responses,
		// because it creates menuView and secondaryMenuView, which both reach into;
		// initBluetoothDevices then looks up the saved label printer.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		initViews();
		queryIsOpenSn();
		querySOBState();
		setImmersion();
		initBluetoothDevices();
	}

	/**
	 * Runs every second from refreshTask. While offline data is uploading it shows the sync
	 * indicator in the title bar and menu; otherwise it may show a payment-expiry alert, and
	 * isShowPayEndTip stops repeats within this instance.
	 */
	private void refreshMenuStatus() {
		handlePatternIcon();
		refreshSyncBadge();

		if (APPConstants.isUpLoadingOffLineData) {
			titleBarView.setSysDataView(true);
			//首页同步菜单图标更换
	 		menuView.findViewById(R.id.sliding_menu_sys_state).setVisibility(View.VISIBLE);
			flag = true;
		} else {
			titleBarView.setSysDataView(false);
	 		menuView.findViewById(R.id.sliding_menu_sys_state).setVisibility(View.GONE);
			if (flag) {
				flag = false;
			}

			// State 2 keys the shown flag by account-set id plus today's formatted date, so the
			// reminder can come back once per day.
			if(2 == payEndState)
			{	//到期前提示
				if(!isShowPayEndTip && !BusiUtil.getSharedPreferencesValue(this,"PayEndDate"+UserLoginInfo.getInstances().getSobId() + DateUtil.format(new Date()),false))
				{
					BusiUtil.setSharedPreferencesValue(this,"PayEndDate"+UserLoginInfo.getInstances().getSobId() + DateUtil.format(new Date()), true);
					isShowPayEndTip = true;
					alert("移动支付到期时间为："+payEndDate+" 。请在到期之前到网页端缴费，以免影响移动支付功能的使用。");
				}
			}
			else if(3 == payEndState)
			{	//到期提示
				// State 3 keys the flag by account-set id only, so this alert shows once per
				// account set on the device.
				if(!BusiUtil.getSharedPreferencesValue(this,"PayEndDate"+UserLoginInfo.getInstances().getSobId(),false) && !isShowPayEndTip)
				{
					BusiUtil.setSharedPreferencesValue(this,"PayEndDate"+UserLoginInfo.getInstances().getSobId(),true);
					isShowPayEndTip = true;
					alert("您的移动支付功能已经到期，不能继续使用。在网页端续费后才能重新使用该功能。");
				}
			}
		}
	}

	/**
	 * Updates the offline-record badge and last DB update time, and re-queries the account-set
	 * state on every call, that is once per timer tick.
	 */
	private void refreshSyncBadge() {
		int offLineDataCount = DBHelper.getOffLineDataCountExLogs();
		TextView data_num = (TextView) menuView.findViewById(R.id.data_num);
		data_num.setText(offLineDataCount + "");

		// Badge rules: hidden at 0 or below, small background for 1 to 9, wide background for 10
		// to 99, and text capped at 99+ from 100 up; for example 150 shows 99+ on the wide
		// background.
		if (offLineDataCount <= 0) {
			data_num.setVisibility(View.GONE);
		} else if (offLineDataCount > 0 && offLineDataCount < 10) {
			data_num.setVisibility(View.VISIBLE);
			data_num.setBackgroundResource(R.drawable.one_num_bg);
		} else if (offLineDataCount >= 10 && offLineDataCount < 100) {
			data_num.setVisibility(View.VISIBLE);
			data_num.setBackgroundResource(R.drawable.more_num_bg);
		} else {
			data_num.setVisibility(View.VISIBLE);
			data_num.setBackgroundResource(R.drawable.more_num_bg);
			data_num.setText("99+");
		}
		TextView success_time = (TextView) menuView.findViewById(R.id.success_time);
		success_time.setText(AndroidUtil.getUpdateDBTime());
		querySOBState();
	}

	/**
	 * Builds the whole screen: sliding menus, title-bar buttons and the more menu, search and sort
	 * controls, filter-menu buttons and the bottom bar, and starts the refresh timer.
	 */
	private void initViews() {
		// Uses the small page size, the same size query() sends to the server.
		nowPageSize = APPConstants.PageMinSize;
		if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(baseContext,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			this.finish();
		}

		slidingMenu = initSlidingMenu();
		menuView = slidingMenu.getMenu();
		secondaryMenuView = slidingMenu.getSecondaryMenu();
		initMenuViews();

		// Scheduled after initMenuViews so menuView exists on the first tick; with delay 0 the
		// first run is posted straight to the UI thread and executes after onCreate returns.
		refreshTimer.schedule(refreshTask, 0, timerPeriod);
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		// 顶部菜单按钮打开侧边菜单
		titleBarView.changeToFirstLevelMenu(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showMenu();
			}
		});

		//产品类型51，增加根据标签进行筛选
		if (BusiUtil.getProductType() == 51) {
			//新品、推荐、热销标签
			final ImageView labelNew = (ImageView) secondaryMenuView.findViewById(R.id.iv_label_new);
			final ImageView labelRecommend = (ImageView) secondaryMenuView.findViewById(R.id.iv_label_recommendation);
			final ImageView labelHot = (ImageView) secondaryMenuView.findViewById(R.id.iv_label_hot);
			// Each image toggles between its label text and empty and swaps its selected/normal
			// icon; the filter only takes effect at the next query().
			View.OnClickListener labelClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.iv_label_new:
							if (newLabelFilter.equals("新品")) {
								labelNew.setImageResource(R.drawable.order_product_label_new_n);
								newLabelFilter = "";
							} else {
								newLabelFilter = "新品";
								labelNew.setImageResource(R.drawable.order_product_label_new_s);
							}
							break;
						case R.id.iv_label_recommendation:
							if (recommendLabelFilter.equals("推荐")) {
								labelRecommend.setImageResource(R.drawable.order_product_label_recommendation_n);
								recommendLabelFilter = "";
							} else {
								recommendLabelFilter = "推荐";
								labelRecommend.setImageResource(R.drawable.order_product_label_recommendation_s);
							}
							break;
						case R.id.iv_label_hot:
							if (hotLabelFilter.equals("热销")) {
								hotLabelFilter = "";
								labelHot.setImageResource(R.drawable.order_product_label_hot_n);
							} else {
								hotLabelFilter = "热销";
								labelHot.setImageResource(R.drawable.order_product_label_hot_s);
							}
							break;
					}
				}
			};
			labelNew.setOnClickListener(labelClickListener);
			labelRecommend.setOnClickListener(labelClickListener);
			labelHot.setOnClickListener(labelClickListener);
			// The label row and the product-state filter are shown only for product type 51; other
			// types keep them as the layout defines them.
			secondaryMenuView.findViewById(R.id.ll_label).setVisibility(View.VISIBLE);
			//商品状态筛选
			secondaryMenuView.findViewById(R.id.sddv_product_state).setVisibility(View.VISIBLE);
		}

		// 商品分类
		productClassView = (SearchDropDownView) secondaryMenuView.findViewById(R.id.product_class);
		// Hidden here, though request 105 results still write the chosen class name into it.
		productClassView.setVisibility(View.GONE);

		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);

		progressDialog = new ProgressDialog(this);
		titleBarView.setTitle("商品列表");

		// The add button appears only with add/edit permission; openAddMerchandise applies further
		// checks on tap.
		if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)) {
			titleBarView.setBtnRightSecond(R.drawable.title_add_btn,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openAddMerchandise();
						}
					}, "新增商品");
		}

		// Clears the search and opens the class picker with request code 1, but
		// setBtnRightFirstIsShow(false) below hides this button, so the same action is reached
		// from the more menu.
		titleBarView.setBtnRightFirst(R.drawable.classes,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//清空搜索内容
						et_key.setText("");
						SearchKey = "";
						Intent intent = new Intent();
						intent.putExtra("ClassId", classId);
						intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
						intent.setAction(WiseActions.ProductClassList_Action);
						startActivityForResult(intent, 1);
					}
				}, "商品分类搜索");

		// Titles in moreTitles and the listeners here are matched by index. Both lists must be
		// filled in the same order and under the same conditions.
		List<android.view.View.OnClickListener> morelisteners = new LinkedList<View.OnClickListener>();

		//产品类型51且有编辑权限时，更多菜单增加批量上下架
		if (BusiUtil.getProductType() == 51
				&& BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")) {
			// Both shelf actions open ShelfProductActivity with request code 220, IsShelf 1 to
			// shelve and 0 to unshelve, and are refused with a toast in compatibility (non-online)
			// mode.
			morelisteners.add(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!BusiUtil.isOnlinePattern()) {
						AndroidUtil.showToastMessage(BetaMerchandiseListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
					} else {
						titleBarView.popupWindow.dismiss();
						//批量上架
						Intent intent = new Intent(BetaMerchandiseListActivity.this, ShelfProductActivity.class);
						intent.putExtra("IsShelf", "1");
						startActivityForResult(intent, 220);
					}
				}
			});
			morelisteners.add(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!BusiUtil.isOnlinePattern()) {
						AndroidUtil.showToastMessage(BetaMerchandiseListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
					} else {
						titleBarView.popupWindow.dismiss();
						//批量下架
						Intent intent = new Intent(BetaMerchandiseListActivity.this, ShelfProductActivity.class);
						intent.putExtra("IsShelf", "0");
						startActivityForResult(intent, 220);
					}
				}
			});
		}

		// Same action as the hidden first button; onActivityResult reads ClassId and reloads when
		// the picker returns result code 1.
		morelisteners.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleBarView.popupWindow.dismiss();
				//清空搜索内容
				et_key.setText("");
				SearchKey = "";
				Intent intent = new Intent();
				intent.putExtra("ClassId", classId);
				intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
				intent.setAction(WiseActions.ProductClassList_Action);
				startActivityForResult(intent, 1);
			}
		});
		// Clears focus and hides the keyboard before opening the right-hand filter menu so the
		// keyboard does not stay over it.
		morelisteners.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleBarView.popupWindow.dismiss();
				et_key.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
				slidingMenu.showSecondaryMenu();
			}
		});
		// Opens the multi-label print screen directly, without the single-row stock query used by
		// the context pad.
		morelisteners.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleBarView.popupWindow.dismiss();
				Intent intent = new Intent(BetaMerchandiseListActivity.this, MultiLabelPrintActivity.class);
				BetaMerchandiseListActivity.this.startActivity(intent);
			}
		});

		// Built under the same product-type and permission condition as the listeners, giving
		// shelve, unshelve, class, filter, print with the shelf items or class, filter, print
		// without them.
		List<String> moreTitles = new LinkedList<String>();

		if (BusiUtil.getProductType() == 51
				&& BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")) {
			moreTitles.add("上架");
			moreTitles.add("下架");
		}
		moreTitles.add("按分类查看");
		moreTitles.add("筛选");
		moreTitles.add("打印标签");

		titleBarView.setBtnRightThird(R.drawable.title_more_btn, morelisteners
				, moreTitles, "更多");

		titleBarView.setBtnRightFirstIsShow(false);

		// setAddStatesFromChildren lets the search row draw its children's pressed and focused
		// states.
		final LinearLayout searchLayout = (LinearLayout)findViewById(R.id.ll_search);
		searchLayout.setAddStatesFromChildren(true);
		et_key = (EditText) findViewById(R.id.search_key);
		// Product type 2 gets no hint set here, type 51 gets the shorter hint, and every other
		// type gets the full field list.
		if (2 != BusiUtil.getProductType() && BusiUtil.getProductType() != 51) {
			et_key.setHint("商品名称、编号、条形码、规格、备注");
		} else {
			if (BusiUtil.getProductType() == 51) {
				et_key.setHint("商品编号、名称、条形码");
			}
		}

		// Sort item 3 is always hidden, and item 2 also in compatibility mode.
		final SelectRank rankView = (SelectRank) findViewById(R.id.select_rank);
		rankView.setViewGone(3);
		//非在线模式时再隐藏一项
		if(!BusiUtil.isOnlinePattern())
		{
			rankView.setViewGone(2);
		}
		// getstate returns four directions indexed 0 create date, 1 code, 2 name, 3 sale price;
		// when more than one is non-empty, query() takes the first in its own priority order.
		rankView.setrank(new SelectRank.Rank() {
			@Override
			public void rankBy() {
				rankStates = rankView.getstate();
				createDateOrder = rankStates[0];
				productCodeOrder = rankStates[1];
				productNameOrder = rankStates[2];
				salePriceOrder = rankStates[3];
				reLoad();
			}
		});
		// Tapping the sort area swaps back to the search box and forces focus and the keyboard;
		// iv_rank below does the reverse.
		findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rankView.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
				et_key.setFocusableInTouchMode(true);
				et_key.requestFocus();
				//显示软键盘
				AndroidUtil.showSoftInputFromWindow(BetaMerchandiseListActivity.this);
			}
		});
		findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rankView.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);
				AndroidUtil.hideSoftInputFromWindow(BetaMerchandiseListActivity.this);
			}
		});
		// Emptying the text swaps the clear button for the scan button and empties SearchKey
		// without reloading, so the list keeps its last results until the next query.
		et_key.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if (StringUtil.isStringEmpty(et_key.getText().toString())) {
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
					findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
					SearchKey = "";
				} else {
					findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_bar).setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		// isSearching blocks repeat submits until handle() receives the list response, success or
		// failure, and clears it; returning false keeps the keyboard's default handling.
		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
						actionId == EditorInfo.IME_ACTION_GO)
						&& !isSearching) {
					SearchKey = et_key.getText().toString();
					reLoad();
					isSearching = true;
				}
				return false;
			}
		});
		// Clears both the box and SearchKey, then reloads from page one with no search text.
		findViewById(R.id.btn_clear_search).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_key.setText("");
				SearchKey = "";
				reLoad();

			}
		});
		// Starts the scanner with request code 0; the result comes back either as resultCode 222
		// with Barcode or RESULT_OK with SCAN_RESULT, and onActivityResult handles both.
		findViewById(R.id.btn_bar).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
				intent.putExtra("class", BetaMerchandiseListActivity.class.getName());
				intent.putExtra("Searchkey", true);
				startActivityForResult(intent, 0);

			}
		});

		// Tapping the finish row or its button applies the filters by reloading; the clear button
		// only resets the controls.
		LinearLayout ll = (LinearLayout) secondaryMenuView.findViewById(R.id.ll_finish_btn);
		ll.setOnClickListener(reloadClickListener);
		ll.setAddStatesFromChildren(true);//使按下图片时，文字颜色修改
		Button btn = (Button) secondaryMenuView.findViewById(R.id.finish_btn);
		btn.setOnClickListener(reloadClickListener);
		secondaryMenuView.findViewById(R.id.clear_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetFilters();
					}
				});
		// The other tabs finish this screen and return result code 1, 3, 4 or 5 to the caller; the
		// product tab does nothing because this is that screen.
		BetaMainBottomBarView bottomBarView = (BetaMainBottomBarView) findViewById(R.id.bottom_bar);
		bottomBarView.setMenuClickListener(new BetaMainBottomBarView.OnBottomButtonClickInterface() {
			@Override
			public void onSaleClick() {
				setResult(1);
				finish();
			}

			@Override
			public void onProductClick() {
			}

			@Override
			public void onBuyClick() {
				setResult(3);
				finish();
			}

			@Override
			public void onStockClick() {
				setResult(4);
				finish();
			}

			@Override
			public void onFundsClick() {
				setResult(5);
				finish();
			}
		});
		// The add-product link gets its listener only when gray release is on.
		if (BusiUtil.isGrayReleased()) {
			findViewById(R.id.tv_add_product).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openAddMerchandise();
				}
			});
		}
	}

	/**
	 * Does nothing unless getBusiCanExcu passes; a closed account set (IsCanEditData false) only
	 * shows a toast; type 51 opens the order commodity editor, other types MerchandiseSaveActivity
	 * in add mode.
	 */
	private void openAddMerchandise() {
		if (BusiUtil.getBusiCanExcu()) {
			if (!LoginActivity.IsCanEditData) {
				AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
			} else {
				if (BusiUtil.getProductType() == 51) {
					OrderCommodityInfoActivity.startActivityForAdd(this);
				} else {
					Intent intent = new Intent(BetaMerchandiseListActivity.this,
							MerchandiseSaveActivity.class);
					intent.putExtra("classType", "AddMerchandise");
					intent.putExtra("FromType", "NotFromAddProduct");
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Fills the left menu: user details, item listeners and account-set rows, then the
	 * online/compatibility indicator.
	 */
	private void initMenuViews() {
		bindUserInfo();
		initSlidingMenuItems();
		updateOnlineState();
	}

	/**
	 * Type 1 appends the branch in parentheses, as in name(branch). The account label reads demo
	 * for demo logins, trial for unpaid accounts outside type 2, and is hidden otherwise.
	 */
	private void bindUserInfo() {
		String userNameStr = UserLoginInfo.getInstances().getUserName();
		if (1 == BusiUtil.getProductType()) {
			userNameStr += "(" + UserLoginInfo.getInstances().getBranchName() + ")";
		}
		TextView tvUserName = (TextView) menuView.findViewById(R.id.sliding_username);
		tvUserName.setText(userNameStr);
		tvUserName = (TextView) menuView.findViewById(R.id.tv_contactName);
		tvUserName.setText(UserLoginInfo.getInstances().getContactName());
		tvUserName = (TextView) menuView.findViewById(R.id.tv_rank);
		tvUserName.setText(BusiUtil.getRankStr());
		setCompareIcon();
		TextView tv = (TextView) menuView.findViewById(R.id.account_type);
		if (UserLoginInfo.getInstances().getLoginFlag())//演示账户
		{
			tv.setText("演示账户");
		} else//普通账户
		{
			if (!UserLoginInfo.getInstances().getIsPay() && 2 != BusiUtil.getProductType()) {
				tv.setText("试用");
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any failure loading the logo bitmap is caught, leaving the menu logo as it was.
	 */
	@Override
	protected void setCompareIcon() {
		try {
			ImageView iconView = (ImageView) menuView.findViewById(R.id.logo);
			Bitmap bitmap = AndroidUtil.getIcon(this, this);
			iconView.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every menu item shares menuClickListener; the sign-in view is kept in btn_sign so its status
	 * can be refreshed.
	 */
	private void initSlidingMenuItems() {
		menuView.findViewById(R.id.main_sliding_menu_home).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_waring).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_base_data).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_invite).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_sys).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_service).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.main_sliding_menu_account).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.ll_change_online_state).setOnClickListener(menuClickListener);
		menuView.findViewById(R.id.iv_ad_area).setOnClickListener(menuClickListener);
		btn_sign = (TextView) menuView.findViewById(R.id.tv_sign);
		menuView.findViewById(R.id.main_sliding_menu_pyg).setOnClickListener(menuClickListener);
		btn_sign.setOnClickListener(menuClickListener);
		initSignStatus();
		showActivitySlideMenu();
		if(!BusiUtil.getSharedPreferencesValue(baseContext,
				UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true))
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
		}
		// This type-2 check overrides the online-pattern check just above, and the period block
		// below can hide the rows again when no period is known.
		if(BusiUtil.getProductType() == 2 && (LoginActivity.login_flag))
		{
			findViewById(R.id.cur_sob).setVisibility(View.GONE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
		}

		// With no curSob set, the period text starts the month after OnceBalanceTime, so a
		// December balance month shows January of the next year followed by the to-now suffix;
		// Calendar handles the year roll.
		final TextView curSobValue = (TextView) menuView.findViewById(R.id.cur_sob_value);
		SimpleDateFormat monthYearSdf = new SimpleDateFormat("yyyy-MM");
		String onceBalanceTime = LoginActivity.OnceBalanceTime;
		if (StringUtil.isStringEmpty(MainWithFragmentsActivity.curSob)) {
			if (StringUtil.isStringEmpty(onceBalanceTime)) {

				findViewById(R.id.ll_cur_sob).setVisibility(View.GONE);
				findViewById(R.id.cur_sob).setVisibility(View.GONE);
			} else {
				findViewById(R.id.ll_cur_sob).setVisibility(View.VISIBLE);
				findViewById(R.id.cur_sob).setVisibility(View.VISIBLE);
				try {
					// An unparsable OnceBalanceTime is only printed, leaving the period text
					// unchanged.
					Date date = monthYearSdf.parse(onceBalanceTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.add(Calendar.MONTH, 1);
					curSobValue.setText(monthYearSdf.format(calendar.getTime()) + "至今");
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else {
			curSobValue.setText(MainWithFragmentsActivity.curSob);
		}

		// Sends the visible period text to the account-set settings screen with request code 20
		// and marks the bottom bar as having started that screen.
		menuView.findViewById(R.id.cur_sob).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(WiseActions.SobSettingActivity_Action);
				intent.putExtra("curtimeStr", curSobValue.getText().toString());
				BetaMainBottomBarView bottomBarView = (BetaMainBottomBarView) findViewById(R.id.bottom_bar);
				bottomBarView.setHasStartedSobChangeActivity(true);
				startActivityForResult(intent, 20);
			}
		});
	}

	/**
	 * Reads the activity entry's visibility flag and JSON title from shared preferences; a JSON
	 * parse error skips the rest of the method, including the ad-area check.
	 */
	public void showActivitySlideMenu(){
		try {
   			boolean isShowActivitySlideMenu = BusiUtil.getSharedPreferencesValue(this, "IsShowActivitySlideMenu", false);
			if (isShowActivitySlideMenu) {
				menuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.VISIBLE);
				String activitJson = BusiUtil.getSharedPreferencesValue(this, "ActivitySlideMenuData");
				JSONObject data = new JSONObject(activitJson);
				TextView activeTitle = (TextView) menuView.findViewById(R.id.main_sliding_menu_invite_texttitle);
				activeTitle.setText(BusiUtil.getValue(data, "ActivityTitle"));
				boolean isShowedRedDot = BusiUtil.getSharedPreferencesValue(this,"IsShowedRedDotSlideMenuInvite" + suffix, false);
				if (isShowedRedDot) {
					menuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.VISIBLE);
				} else {
					menuView.findViewById(R.id.tips_red_dot_slide2).setVisibility(View.GONE);
				}
			} else {
				menuView.findViewById(R.id.main_sliding_menu_inviteLL).setVisibility(View.GONE);
			}
			if (StringUtil.isStringNotEmpty(adImageUrl)) {
	 			menuView.findViewById(R.id.rl_ad_area).setVisibility(View.VISIBLE);
			}
   		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Client pattern 1 hides the sync item. The indicator reads compatibility mode only when the
	 * per-user online key is false and login_flag is false; the key defaults to true, meaning
	 * online.
	 */
	private void updateOnlineState() {
		if (1 == BusiUtil.getClientPattern()) {
			menuView.findViewById(R.id.main_sliding_menu_sys).setVisibility(View.GONE);
		}
		if (login_flag) {
			menuView.findViewById(R.id.ll_change).setVisibility(View.INVISIBLE);
		}

		if(!BusiUtil.getSharedPreferencesValue(baseContext,
				UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true) && !login_flag)
		{
			//兼容模式
			((TextView)findViewById(R.id.tv_online_state_txt)).setText("兼容模式");
			((ImageView)findViewById(R.id.iv_online_state_icon)).setImageResource(R.drawable.offline_tip);
		}
		else
		{
			//在线模式
			((TextView)findViewById(R.id.tv_online_state_txt)).setText("在线模式");
			((ImageView)findViewById(R.id.iv_online_state_icon)).setImageResource(R.drawable.online_tip);
		}
	}

	/**
	 * Also stores the menu in slidingMenu; the caller reads the left and right panels from it.
	 */
	public SlidingMenu initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		// LEFT_RIGHT puts the navigation menu on the left and the filter menu on the right;
		// TOUCHMODE_MARGIN opens them only by dragging from the screen edge.
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(R.dimen.main_slidingmenu_offset);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.beta_main_sliding_menu);
		slidingMenu.setSecondaryMenu(R.layout.merchandise_list_menu);
		slidingMenu.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				//处理显示第二个菜单关闭菜单后，输入法遮挡
				AndroidUtil.hideSoftInputFromWindow(BetaMerchandiseListActivity.this);
			}
		});
		return slidingMenu;
	}

	/**
	 * Resets the filter controls and fields only; the list is not queried until the finish button
	 * is tapped.
	 */
	private void resetFilters() {
		SearchDropDownView tv_stop_product = (SearchDropDownView) secondaryMenuView.
				findViewById(R.id.product_stop_search);
		// The stop filter goes back to 0 rather than empty, while the serial and class filters are
		// emptied.
		tv_stop_product.setText("0");
		SearchDropDownView sn_state = (SearchDropDownView) secondaryMenuView
				.findViewById(R.id.serial_state);
		sn_state.setText("");
		productClassView.setText("");
		classId = "";

		//清空标签，恢复未选中状态
		if (BusiUtil.getProductType() == 51) {
			((ImageView) secondaryMenuView.findViewById(R.id.iv_label_new)).setImageResource(R.drawable.order_product_label_new_n);
			((ImageView) secondaryMenuView.findViewById(R.id.iv_label_recommendation)).setImageResource(R.drawable.order_product_label_recommendation_n);
			((ImageView) secondaryMenuView.findViewById(R.id.iv_label_hot)).setImageResource(R.drawable.order_product_label_hot_n);
			((SearchDropDownView) secondaryMenuView.findViewById(R.id.sddv_product_state)).setText("");
			labelFilter = "";
			newLabelFilter = "";
			recommendLabelFilter = "";
			hotLabelFilter = "";
		}
	}

	/**
	 * Handles results from the scanner, class picker, serial-state picker, label settings and
	 * filter pickers; requests 105 and 41 only set filter text without reloading.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode 222 is checked before any request code, so whichever request returns 222 is
		// treated as a scanned barcode and searched at once.
		if (resultCode == 222) {
			String Barcode = data.getStringExtra("Barcode");
			et_key.setText(Barcode);
			SearchKey = et_key.getText().toString();
			reLoad();
		} else if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				et_key.setText(contents);
				SearchKey = et_key.getText().toString();
				reLoad();
			}
		} else if (requestCode == 1) {
			if (resultCode == 1) {
				classId = data.getStringExtra("ClassId");
				reLoad();
			}
		} else if( requestCode == 101){
			if(data != null){
				if(data.hasExtra("Id")){
					SearchDropDownView sn_state = (SearchDropDownView) secondaryMenuView
							.findViewById(R.id.serial_state);
					sn_state.setText(data.getStringExtra("Id"),
							data.getStringExtra("Name"));
				}
			}
		}else if (requestCode == LABEL_REQUEST_CODE) {
			LogUtil.i("MerchandiseListActivity", "收到打印设置页面回调");
			if (resultCode == RESULT_OK) {
				// Reads the four field flags, then opens the print-count dialog using the
				// stockCount fetched before the settings screen opened.
				Bundle bundle = data.getBundleExtra("BUNDLE_LABEL_SETTING");
				labelPrintFields = (ArrayList<Boolean>) bundle.getSerializable("labelPrintField");
				showConfirmLabelPrint(stockCount);
			}
		} else if (requestCode == 105) {
			//分类筛选
			classId = data.getStringExtra("ClassId");
			String className = data.getStringExtra("ClassName");
			LogUtil.d("MerchandiseListActivity", "ClassId= " + classId);
			LogUtil.d("MerchandiseListActivity", "ClassName= " + className);
			productClassView.setText(data.getStringExtra("ClassName"));
		}else if(requestCode == 41&&resultCode == 1){
			//商品状态筛选
			SearchDropDownView productState=(SearchDropDownView)secondaryMenuView.findViewById(R.id.sddv_product_state);
			productState.setText(data.getStringExtra("Type"),data.getStringExtra("TypeStr"));
		}
	}

	/**
	 * Unless reloadAtCurPage is set, resets to page 1, installs a fresh adapter and empties
	 * listData before querying, so the new results are not appended to the old rows.
	 */
	@Override
	public void reLoad() {
		if (!reloadAtCurPage) {
			curPageIndex = 1;
			adapter = getListDataAdapter();
			listView.setAdapter(adapter);
			listData.clear();
			AndroidUtil.hideSoftInputFromWindow(this);

			query();
		} else {
			query();
		}
	}

	/**
	 * Collects the filters from the right menu and the sort and label fields, then sends one page
	 * request; the response returns to handle() as QueryMerchandiseList.
	 */
	@Override
	public void query() {
		((EditText) secondaryMenuView
				.findViewById(R.id.no)).getText().toString();
		((EditText) secondaryMenuView
				.findViewById(R.id.name)).getText().toString();
		((EditText) secondaryMenuView
				.findViewById(R.id.form)).getText().toString();
		((EditText) secondaryMenuView
				.findViewById(R.id.property)).getText().toString();
		SearchDropDownView tv_stop_product = (SearchDropDownView) secondaryMenuView
				.findViewById(R.id.product_stop_search);
		String isStop = tv_stop_product.getText();

		SearchDropDownView tv_sn_state = (SearchDropDownView) secondaryMenuView
				.findViewById(R.id.serial_state);
		String snState = tv_sn_state.getSelectValue();

		SearchDropDownView tv_product_state = (SearchDropDownView) secondaryMenuView
				.findViewById(R.id.sddv_product_state);
		String productStateValue = tv_product_state.getSelectValue();

		// The first non-empty direction wins in the order create date, name, code, sale price;
		// with all empty both strings stay empty.
		String orderCol = "";
		String orderType = "";

		if (StringUtil.isStringNotEmpty(createDateOrder)) {
			orderCol = "CreateDate";
			orderType = createDateOrder;
		} else if (StringUtil.isStringNotEmpty(productNameOrder)) {
			orderCol = "ProductName";
			orderType = productNameOrder;
		} else if (StringUtil.isStringNotEmpty(productCodeOrder)) {
			orderCol = "ProductCode";
			orderType = productCodeOrder;
		} else if (StringUtil.isStringNotEmpty(salePriceOrder)) {
			orderCol = "SalePrice";
			orderType = salePriceOrder;
		}

		// Joins the selected labels with a trailing comma each and then drops the last comma;
		// selecting new and hot builds "新品,热销," and trims it to "新品,热销". With none selected it
		// stays empty.
		labelFilter = (StringUtil.isStringEmpty(newLabelFilter) ? "" : (newLabelFilter + ",")) +
				(StringUtil.isStringEmpty(recommendLabelFilter) ? "" : (recommendLabelFilter + ",")) +
				(StringUtil.isStringEmpty(hotLabelFilter) ? "" : (hotLabelFilter + ","));
		if (StringUtil.isStringNotEmpty(labelFilter)) {
			labelFilter = labelFilter.substring(0, labelFilter.length() - 1);
		}

		try {
			// Asks for page curPageIndex with PageMinSize rows; a JSON error while building the
			// request is only printed.
			saleAndStorageBusiness.
					queryMerchandiseListToLabelPrint("1", isStop, snState, SearchKey.trim(), classId,
							curPageIndex, APPConstants.PageMinSize, orderCol, orderType, productStateValue, labelFilter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.beta_merchandise_list;
	}

	/**
	 * Stores the account-set state in the shared BaseActivity.state; the delete action later
	 * checks it for 3.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException {
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		querySOBState();
	}

	/**
	 * Callback for every business response. Success is dispatched by action name; on failure it
	 * clears isSearching and either offers a retry for a list timeout or shows the server message.
	 * JSON errors are logged and dropped.
	 */
	@Override
	public void handle(Object message, MessageType msgType) {
		try {
			if (message instanceof BusinessData) {
				BusinessData busiData = (BusinessData) message;
				boolean isSuccess = busiData.getData()
						.getBoolean(BusinessData.RP_IsSuccess);

				if (isSuccess) {
					String actionName = busiData.getActionName();

					if ("QueryMerchandiseList".equals(actionName)) {
						addData(busiData, "");
						LogUtil.d("MerchandiseListActivity", "Json--->" + busiData.getData().toString());
						isSearching = false;
						//关闭打开着的侧边菜单
						if (slidingMenu.isMenuShowing())
							slidingMenu.toggle();
					}
					else if ("ACT_RemoveMerchandise".equals(actionName)) {
						//删除成功刷新表单
						AndroidUtil.showToastMessage(this, busiData.getData().
								getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					} else if ("ACT_TopMerchandise".equals(actionName) || "ACT_CancleTopMerchandise".equals(actionName)) {
						AndroidUtil.showToastMessage(this, busiData.getData().
								getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						//刷新表单
						reLoad();
					} else if ("ACT_UpdateProductState".equals(actionName)) {
						//刷新表单
						AndroidUtil.showToastMessage(this, busiData.getData().
								getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					} else if ("ACT_Config_Sn".equals(actionName)) {
						JSONObject data = busiData.getData().getJSONObject("Data");
						// Only 0 and 1 change isOpenSn; any other value keeps the previous
						// setting, and the query runs either way.
						int configValue = data.getInt("ConfigValue");
						if (configValue == 0) {
							isOpenSn = false;
						} else if (configValue == 1) {
							isOpenSn = true;
						}
						if (!isOpenSn) {
							((SearchDropDownView) secondaryMenuView
									.findViewById(R.id.serial_state)).setVisibility(View.GONE);
						}
						query();
					} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(actionName)) {
						getSOBState(busiData);
					} else if (SalesProfitBusiness.ACT_InventoryStockDetail.equals(actionName)) {          //查商品最新库存
						// Keeps StockCount so the settings and direct-print paths can open the
						// count dialog later; whether the reminder shows depends on the user
						// having saved label settings.
						JSONObject data = busiData.getData().getJSONObject("Data");
						stockCount = data.getString("StockCount");

						//判断用户是否进入过标签打印设置页面，并点过保存
						if (UserLoginInfo.getInstances().checkUserIsSettingLabelPrint()) {
							showConfirmLabelPrint(stockCount);
						} else {
							showLabelPrintRemind();
						}
					} else if ("ACT_PRODUCT_BATCH_SHELF".equals(actionName)) {
						//回调提示框
						AndroidUtil.showToastMessage(this, busiData.getData()
								.getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						//刷新界面
						reLoad();
					}
				} else {
					isSearching = false;
					String actionName = busiData.getActionName();
					// Only a timed-out list query offers a retry, which shows the list again and
					// calls onRefresh; cancel leaves the screen as it is.
					boolean isTimeOut = ("QueryMerchandiseList".equals(actionName) && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState)));//请求超时
					if (isTimeOut) {
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								findViewById(R.id.ll_no_product).setVisibility(View.GONE);
								onRefresh();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
					} else {
						String responseMsg = busiData.getData().getString(BusinessData.RP_Message);
						// Failed removals whose message contains the lock character are shown as a
						// toast; every other failure goes to a dialog.
						if ("ACT_RemoveMerchandise".equals(actionName) && responseMsg.contains("锁")) {
							//账套锁定提示
							AndroidUtil.showToastMessage(this, responseMsg, Toast.LENGTH_LONG);
						} else {
							sendMessageToActivity(responseMsg, MessageType.SHOW_DIALOG);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtil.e("MerchandiseListActivity", "外层Json解析异常" + e.toString());
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new MerchandiseListAdapter(this, listData);
	}

	/**
	 * Lists the keys carried by each row map; onItemClick, showContextPad and printLabel read rows
	 * through these keys.
	 */
	@Override
	public void initListItemKey() {
		listItemKey.add(MerchandiseListAdapter.PARAM_CurCount);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductId);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductCode);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductName);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductUnit);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductUnitName);
		listItemKey.add(MerchandiseListAdapter.PARAM_CurStoreCount);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductCostPrice);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductSalePrice);
		listItemKey.add(MerchandiseListAdapter.PARAM_StoreWarnning);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductForm);
		listItemKey.add(MerchandiseListAdapter.PARAM_ClassName);
		listItemKey.add(MerchandiseListAdapter.PARAM_StrPropertyValue);
		listItemKey.add(MerchandiseListAdapter.PARAM_AvgCostPriceStr);
		listItemKey.add(MerchandiseListAdapter.PARAM_InitStockAmt);
		listItemKey.add(MerchandiseListAdapter.PARAM_InitStockCount);
		listItemKey.add(MerchandiseListAdapter.PARAM_LowStockCount);
		listItemKey.add(MerchandiseListAdapter.PARAM_HighStockCount);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductState);
		listItemKey.add(MerchandiseListAdapter.PARAM_PropertyList);
		listItemKey.add(MerchandiseListAdapter.PARAM_PropertyList1);
		listItemKey.add(MerchandiseListAdapter.PARAM_BarCode);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductRemark);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductImg);
		listItemKey.add(MerchandiseListAdapter.PARAM_SNManage);
		listItemKey.add(MerchandiseListAdapter.PARAM_IsSys);
		listItemKey.add(MerchandiseListAdapter.PARAM_Ext1);
		listItemKey.add(MerchandiseListAdapter.PARAM_PFPrice);
		listItemKey.add(MerchandiseListAdapter.PARAM_IsShelf);
		listItemKey.add(MerchandiseListAdapter.PARAM_ProductLabel);
	}

	/**
	 * Ignored while refreshing. Type 51 opens the commodity detail by product id; other types open
	 * the merchandise screen in view mode with the same id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if (!this.getIsRefreshing()) {
			if (position < listData.size()) {//防止数组越界
				String productId = listData.get(position)
						.get(MerchandiseListAdapter.PARAM_ProductId).toString();
				Intent intent = new Intent();

				if (BusiUtil.getProductType() == 51) {
					//跳转到商品详情
					OrderCommodityInfoActivity.startActivityForDetail(this, productId);
				} else {
					intent.setAction(WiseActions.AddMerchandise_Action);
					intent.putExtra("ProductId", productId);
					intent.putExtra("classType", "ViewMerchandiseDetail");
					intent.putExtra("FromType", "NotFromAddProduct");
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Opens the pad only when not refreshing, the row exists and the account set can be edited.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!this.getIsRefreshing()) {
			if (position < listData.size()) {//防止数组越界
				if (!LoginActivity.IsCanEditData) {
					AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				} else {
					String productExt1 = BusiUtil.getValueFromMap(listData.get(position), MerchandiseListAdapter.PARAM_Ext1);
					String productState = BusiUtil.getValueFromMap(listData.get(position), MerchandiseListAdapter.PARAM_ProductState);
					showContextPad(position, productExt1, productState);
				}
			}
		}
		// Always true so the long press is consumed and no click follows.
		return true;
	}

	/**
	 * Builds a fresh ContentPad each time and adds buttons by row state and product type, always
	 * ending with cancel, then shows its view as a window anchored to the bottom of the screen.
	 */
	public void showContextPad(final int position, String productExt1, String productState) {
		contextPad = new ContentPad(this);

		selectedPosition = position;
		if ("1".equals(productState)) {
			// Ext1 empty or 0 means not pinned, so the button pins; any other value offers unpin.
			// topFlag freezes this choice for the click listener.
			boolean notOnTop = StringUtil.isStringEmpty(productExt1) || "0".equals(productExt1);
			final boolean topFlag = notOnTop;
			String topButtonLabel = notOnTop ? "置顶" : "取消置顶";
			// Pin applies only to shelved, enabled rows here for every type; type 51 adds the same
			// button for unshelved enabled rows further down.
			if (listData.get(position).get("IsShelf").toString().equals("1")) {
				contextPad.addButton(topButtonLabel, R.drawable.btn_select_photo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (topFlag) {//置顶
								saleAndStorageBusiness.topMerchandise(listData.get(position).
										get(MerchandiseListAdapter.PARAM_ProductId).toString());
							} else {//取消置顶
								saleAndStorageBusiness.cancleTopMerchandise(listData.get(position).
										get(MerchandiseListAdapter.PARAM_ProductId).toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						contextPad.hidden();
						contextPadShowing = false;
					}
				}, R.color.white);
			}
		}

		if (BusiUtil.getProductType() == 51) {
			if (productState.equals("1")) {
				if (listData.get(position).get("IsShelf").toString().equals("1")) {
					contextPad.addButton("推广", R.drawable.btn_select_photo, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!BusiUtil.isOnlinePattern()) {
								AndroidUtil.showToastMessage(BetaMerchandiseListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
							} else {
								Intent intent = new Intent();
								intent.putExtra("ProductName", listData.get(position).get(MerchandiseListAdapter.PARAM_ProductName).toString());
								intent.putExtra("ImageUrl", listData.get(position).get(MerchandiseListAdapter.PARAM_ProductImg).toString());
								// The share link is built from the user's namespace, user id, app
								// id and the row's product id.
								intent.putExtra("ShareUrl",
										UserLoginInfo.getInstances().getNameSpace()
												+ "/UCenter-webapp/orderPlus/shop/login/init.htm?View=2&UserId=" + UserLoginInfo.getInstances().getUserId()
												+ "&AppId=" + BusiUtil.getAppId() + "&rqurl=/orderPlus/shop/product/detail.htm%3FProductId="
												+ listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());

								intent.setClass(BetaMerchandiseListActivity.this, InviteCustomOpenInternetShopDialog.class);
								startActivity(intent);
								contextPad.hidden();
								contextPadShowing = false;
							}
						}
					}, R.color.white);
				}
				if (BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")) {
					// The label and the flag sent both come from IsShelf: a shelved row (1) offers
					// unshelve and sends 0, any other row offers shelve and sends 1. Code, name
					// and id come from selectedPosition, which equals position here.
					contextPad.addButton((listData.get(position).get("IsShelf").toString().equals("1") ? "下架" : "上架"),
							R.drawable.btn_select_photo, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!BusiUtil.isOnlinePattern()) {
										AndroidUtil.showToastMessage(BetaMerchandiseListActivity.this, "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
									} else {
										try {
											saleAndStorageBusiness.productBatchShelf(listData.get(selectedPosition)
													.get("ProductCode").toString(), listData.get(selectedPosition)
													.get("ProductName").toString(), listData.get(selectedPosition)
													.get("ProductId").toString(), (listData.get(position).get("IsShelf").toString().equals("1") ? "0" : "1"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
										contextPad.hidden();
										contextPadShowing = false;
									}
								}

							}, R.color.white);
				}
				//未上架商品的置顶/取消置顶
				if (listData.get(position).get("IsShelf").toString().equals("0") && "1".equals(productState)) {
					boolean notOnTop = StringUtil.isStringEmpty(productExt1) || "0".equals(productExt1);
					final boolean topFlag = notOnTop;
					String topButtonLabel = notOnTop ? "置顶" : "取消置顶";
					contextPad.addButton(topButtonLabel, R.drawable.btn_select_photo, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (topFlag) {//置顶
									saleAndStorageBusiness.topMerchandise(listData.get(position).
											get(MerchandiseListAdapter.PARAM_ProductId).toString());
								} else {//取消置顶
									saleAndStorageBusiness.cancleTopMerchandise(listData.get(position).
											get(MerchandiseListAdapter.PARAM_ProductId).toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							contextPad.hidden();
							contextPadShowing = false;
						}
					}, R.color.white);
				}
			} else {
				// Disabled type-51 rows get only enable, followed by the shared delete and cancel
				// buttons.
				contextPad.addButton("启用", R.drawable.btn_select_photo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							saleAndStorageBusiness.updateProductState(listData.get(selectedPosition).
									get("ProductId").toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						contextPad.hidden();
						contextPadShowing = false;
					}
				}, R.color.white);
			}
		}

		// Starts the label flow by querying the row's current stock; the answer arrives in
		// handle() as the stock-detail action, and printLabel later uses selectedPosition set
		// above.
		if (BusiUtil.getProductType() != 51)
			contextPad.addButton("打印标签", R.drawable.btn_select_photo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SalesProfitBusiness salesProfitBusiness = new SalesProfitBusiness(BetaMerchandiseListActivity.this);
					try {// 根据所选商品id查询库存数
						salesProfitBusiness.queryMerchandiseStockDetail("", "",
								listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
						LogUtil.d("MerchandiseListActivity", "商品id：" + listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId).toString());
					} catch (Exception e) {
						LogUtil.e("MerchandiseListActivity", "queryMerchandiseStockDetail异常" + e.toString());
					}
				}
			}, R.color.white);

		// Type-51 shelved rows cannot be deleted in compatibility mode. After confirmation, state
		// 3 sends users with inventory permission to the inventory list, finishing this screen,
		// and alerts the rest; any other state sends the remove request with the state value.
		if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE))
			contextPad.addButton("删除", R.drawable.btn_select_delete,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (BusiUtil.getProductType() == 51 && !BusiUtil.isOnlinePattern() && listData.get(position).get("IsShelf").toString().equals("1")) {
								showToastMessage("当前为兼容模式，该功能暂不可用");
							} else {
								confirm("确定要删除选中的商品吗？", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										//判断启用账套状态，是否是盘点模式锁定
										if (3 == BaseActivity.state) {
											if (BusiUtil.getInventoryPerm()) {
												BetaMerchandiseListActivity.this.confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														Intent intent = new Intent();
														intent.setAction(WiseActions.InventoryCountsList_Action);
														startActivity(intent);
														finish();
													}
												}, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														return;
													}
												});
											} else {
												BetaMerchandiseListActivity.this.alert("当前账套为锁定状态，不能进行该操作");
											}
										} else {
											try {
												saleAndStorageBusiness.removeMerchandise("" + BaseActivity.state, listData.get(position).
														get(MerchandiseListAdapter.PARAM_ProductId).toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
								// The pad closes as soon as the confirm dialog opens, before the
								// user answers.
								contextPad.hidden();
								contextPadShowing = false;
							}
						}
					}
							

					, R.color.white);

		contextPad.addButton("取消", R.drawable.btn_cancel,

				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						contextPad.hidden();
						contextPadShowing = false;
					}
				}

						, R.color.text_color_two);

		contextPadView = contextPad.setup();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// FLAG_NOT_FOCUSABLE keeps key events going to the activity, which lets onKeyDown
				// close the pad; gravity BOTTOM anchors the full-width panel to the screen bottom.
				WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,//宽，高
						WindowManager.LayoutParams.FIRST_SUB_WINDOW,//子窗口
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,//不获取焦点
						PixelFormat.RGBA_8888);
				params.gravity = Gravity.BOTTOM;//
				params.width = WindowManager.LayoutParams.FILL_PARENT;
				// Alpha 140 of 255 makes the panel background partly transparent.
				contextPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
				windowManager.addView(contextPadView, params);
			}
		});
		// Set after the add is posted, so the flag is already true when the window is attached.
		contextPadShowing = true;
		contextPad.setOutsideTouchEnable(true);
	}

	/**
	 * Back closes an open sliding menu, otherwise it starts the double-press exit; any other key
	 * closes the pad if it is showing. Only keys handled here return true; all others return
	 * false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//手机的回键同时实现关闭菜单
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
			} else {
				handleBackPress();
			}

			result = true;
		} else if (contextPadShowing) {

			contextPad.hidden();
			contextPadShowing = false;

			result = true;
		}
		return result;
	}

	/**
	 * The first press toasts and arms a 2000 ms window; a second press within it marks the user
	 * logged out, clears the local database, goes to the home screen, finishes every tracked
	 * activity and ends the process.
	 */
	private void handleBackPress() {
		if (!exitPending) {
			exitPending = true;
			Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
			toast.show();
			exitHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			isLogin = false;
			saveContent("false", "hasLogin");
			// Runs before finishing the activities so the next launch starts with an empty local
			// database.
			DBHelper.clearDB();
			Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
			mHomeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(mHomeIntent);
			for (int i = 0; i < activityList.size(); i++) {
				activityList.get(i).finish();
			}
			//退出系统
			System.exit(0);
		}
	}

	/**
	 * Admin users leave without a transition animation.
	 */
	@Override
	public void finish() {
		super.finish();
		if (UserLoginInfo.getInstances().getIsAdmin())
			overridePendingTransition(0, 0);
	}

	/**
	 * Stops the timer so refreshTask no longer touches views, and closes any open printer
	 * connection, resetting the static flag so a later instance reconnects.
	 */
	@Override
	public void onDestroy() {
		SearchKey = "";
		refreshTimer.cancel();
		if (printerInstance != null) {
			printerInstance.closeConnection();
			isConnected = false;
		}
		super.onDestroy();
	}

	/**
	 * Swaps the list for the empty-state views and back.
	 */
	@Override
	public void setNoData(boolean isNoData) {
		if (isNoData) {
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
			findViewById(R.id.ll_no_product).setVisibility(View.VISIBLE);
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
			findViewById(R.id.ll_no_product).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shake listener is registered in onResume and unregistered in onStop, so shakes are
		// detected only while the screen is visible.
		if(sensorManager!=null)
			sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager!=null)
		    sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * Opens the help page for the product list module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
 		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_List);
		startActivity(intent);
	}

	/**
	 * 标签打印
	 */
	private void printLabel() {
		// Builds one LabelPrintModel from the row at selectedPosition. With a saved printer that
		// is still bonded it connects and prints in the background; otherwise it opens the
		// Bluetooth picker with the models in BUNDLE_LABEL_PRINT and printType 1.
		labelPrintModels.clear();
		LabelPrintModel model = new LabelPrintModel();
		if (labelPrintFields != null && labelPrintFields.size() == 4) {  // 4个key对应四个打印字段： 商品名称,规格,属性,零售价
			model.setIsPrintName(labelPrintFields.get(0));
			model.setIsPrintForm(labelPrintFields.get(1));
			model.setIsPrintAttr(labelPrintFields.get(2));
			model.setIsPrintSalePrice(labelPrintFields.get(3));
			LogUtil.d("MerchandiseListActivity", "fieldArrayList.get(0)：" + labelPrintFields.get(0));
			LogUtil.d("MerchandiseListActivity", "fieldArrayList.get(1)：" + labelPrintFields.get(1));
			LogUtil.d("MerchandiseListActivity", "fieldArrayList.get(2)：" + labelPrintFields.get(2));
			LogUtil.d("MerchandiseListActivity", "fieldArrayList.get(3)：" + labelPrintFields.get(3));
		}
		model.setProductName(listData.get(selectedPosition).get(MerchandiseListAdapter.PARAM_ProductName).toString());
		model.setProductCode(listData.get(selectedPosition).get(MerchandiseListAdapter.PARAM_ProductCode).toString());
		model.setBarCodeStr(listData.get(selectedPosition).get(MerchandiseListAdapter.PARAM_BarCode).toString());
		model.setProductForm(listData.get(selectedPosition).get(MerchandiseListAdapter.PARAM_ProductForm).toString());
		model.setProductAttr(BusiUtil.formatPropertyList(listData.get(selectedPosition).get(MerchandiseListAdapter.PARAM_PropertyList).toString(), ","));

		//设置是否优先打印条形码
		if (PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1) { // 默认为1，条码样式
			model.setPrintBarCodeFirst(true);
		} else {
			model.setPrintBarCodeFirst(false);
		}

		// Sale price is formatted to MoneyDecimalDigits decimals; a failure reading the stock
		// count is logged and leaves the model's count unset.
		model.setSalePrice(StringUtil.parseMoneyView(listData.get(selectedPosition).get(MerchandiseListAdapter.PARAM_ProductSalePrice).toString(), BaseActivity.MoneyDecimalDigits));
		try {
			model.setProductCount(listData.get(selectedPosition).get(MerchandiseListAdapter.PARAM_CurStoreCount).toString());
		} catch (Exception e) {
			LogUtil.e("MerchandiseListActivity", "setProductCount()异常");
		}
		model.setProductUnitName(listData.get(selectedPosition).get(MerchandiseListAdapter.PARAM_ProductUnitName).toString());
		model.setPrintCount(labelPrintCount);
		if (PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1) {
			model.setPrintBarCodeFirst(true);
		} else {
			model.setPrintBarCodeFirst(false);
		}
		labelPrintModels.add(model);
		// BOND_NONE means the saved printer is no longer paired, so the picker path is taken
		// instead.
		if (labelPrinterDevice != null && labelPrinterDevice.getBondState() != BluetoothDevice.BOND_NONE) {  // 已经绑定打印机
			progressDialog.setMessage("正在连接打印机...");
			progressDialog.show();
			connectPrinter(labelPrinterDevice);
		} else {         // 之前没有绑定过任何打印设备，需要先进行蓝牙连接
			Intent intent = new Intent();
			intent.setAction(WiseActions.Bluetooth_Action);
			Bundle args = new Bundle();
			intent.putExtra("printType", 1);
			args.putSerializable("printModelArrayList", labelPrintModels);
			intent.putExtra("BUNDLE_LABEL_PRINT", args);
			startActivity(intent);
		}
	}

	/**
	 * 提示用户去设置标签
	 */
	private void showLabelPrintRemind() {
		// Shown when the user has never saved label settings: one button opens the settings screen
		// under LABEL_REQUEST_CODE, the other prints directly with the current settings.
		Dialog confirmDialog = AndroidUtil.initDialog(this, getResources().getString(R.string.labelPrintRemind), getResources().getString(R.string.labelPrintRemind_tig), "友情提示",
				"去设置", "直接打印",
				new LabelSettingClickListener(), new DirectPrintClickListener(), false, 1);
		confirmDialog.setCanceledOnTouchOutside(true);
		confirmDialog.show();
	}

	/**
	 * 界面显示标签打印设置
	 *
	 * @param productCurrentCount 商品当前库存数
	 */
	private void showConfirmLabelPrint(String productCurrentCount) {
		final ConfirmLabelPrintDialog dialog = new ConfirmLabelPrintDialog(this);
		LogUtil.w("MerchandiseListActivity", "productCurrentCount:" + productCurrentCount);
		// A saved count above 0 wins; otherwise the stock count decides the number of copies.
		int labelCountSetting = PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0);
		if (labelCountSetting > 0) {
			this.labelPrintCount = labelCountSetting;
		} else {
			try {
				// The stock is truncated toward zero, so "12.7" gives 12, a negative stock gives
				// 1, a stock of 0 stays 0, and unparsable text gives 1.
				double count = Double.parseDouble(productCurrentCount);
				this.labelPrintCount = (int) count;
				if (labelPrintCount < 0) {
					labelPrintCount = 1;
				}
				LogUtil.i("MerchandiseListActivity", "count=" + count);
			} catch (Exception e) {
				LogUtil.e("MerchandiseListActivity", "强转异常:" + e.toString());
				this.labelPrintCount = 1;
			}
		}
		dialog.setPrintCount(labelPrintCount);
		// The 1000 input cap and its out-of-range toast are set only when a saved count exists.
		if (PreferenceUtils.getInt(suffix + "LABEL_COUNT_SETTING", 0) > 0) {
			dialog.setMaxPrintSize(1000);
			dialog.setOutRangeListener(new NumberAddMinusInputView.OnDataOutRangeListener() {
				@Override
				public void onDataOutRange() {
					AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
				}
			});
		}
		dialog.setConfirmLabelPrintListener(new ConfirmLabelPrintDialog.ConfirmLabelPrintCallBack() {
			@Override
			public void doConfirm(ConfirmLabelPrintDialog dialog, NumberAddMinusInputView numberAddMinusInputView) {
				try {
					// Re-reads the dialog's count; non-numeric input shows a prompt and keeps the
					// dialog open.
					labelPrintCount = Integer.parseInt(numberAddMinusInputView.getCount());
				} catch (Exception e) {
					AndroidUtil.showToast("请输入打印份数");
					return;
				}
				// Counts above 1000 are refused with a toast; otherwise it prints, then closes the
				// pad and the dialog.
				if (labelPrintCount > 1000) {
					AndroidUtil.showToast(getResources().getString(R.string.outOfRange));
				} else {
					printLabel();
					contextPad.hidden();
					contextPadShowing = false;
					dialog.dismiss();
				}
			}

			@Override
			public void doCancel(ConfirmLabelPrintDialog dialog) {
				dialog.dismiss();
				contextPad.hidden();
				contextPadShowing = false;
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.setIsShowMiddleContent(false);
		dialog.show();
	}

	/**
	 * Returns early on a device without Bluetooth, leaving labelPrinterDevice null so printLabel
	 * goes to the picker.
	 */
	private void initBluetoothDevices() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return;
		}
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
		bluetoothDevices.clear();
		for (BluetoothDevice device : devices) {
			if (!bluetoothDevices.contains(device)) {
				bluetoothDevices.add(device);
			}
		}
		LogUtil.d("MerchandiseListActivity", "bluetoothDeviceArrayList:" + bluetoothDevices.size());
		labelPrinterDevice = findSavedPrinter(bluetoothDevices);
	}

	/**
	 * 寻找默认保存在preference中的打印机
	 *
	 * @param bluetoothDevices 已配对的蓝牙设备
	 * @return 匹配的打印机，找不到时为null
	 */
	private BluetoothDevice findSavedPrinter(ArrayList<BluetoothDevice> bluetoothDevices) {
		// Compares the saved address with each bonded device's hardware address; an empty saved
		// address or no match gives null.
		String previousLabelPrinterAddress = PreferenceUtils.getString(suffix+"LabelPrintIpAddress", "");
		if (!TextUtils.isEmpty(previousLabelPrinterAddress)) { // 该变量不为空，说明之前连接过打印设备
			for (int i = 0; i < bluetoothDevices.size(); i++) {
				if (bluetoothDevices.get(i).getAddress().equals(previousLabelPrinterAddress)) {
					return bluetoothDevices.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Reuses an existing PrinterInstance and creates one with mHandler only when none exists.
	 */
	private void connectPrinter(BluetoothDevice device) {
		if (printerInstance == null) {
			printerInstance = PrinterInstance.getPrinterInstance(device, mHandler);
		}
		// The connect thread starts only while the device is bonded or bonding.
		if (device.getBondState() != BluetoothDevice.BOND_NONE) { // 已配对或正在配对
			new PrinterConnectThread().start();
		}
	}

	/**
	 * Created on the UI thread, so statuses posted by PrinterConnectThread are handled there;
	 * status 0 or 101 marks connected, -1 shows the failure alert only when not connected, and
	 * each listed status dismisses the progress dialog.
	 */
	private Handler printStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.i("MerchandiseListActivity", "msg.what:" + msg.what);
			switch (msg.what) {

				case 0: //打印机连接成功
				case 101:
					isConnected = true;
					progressDialog.dismiss();
					break;
				case -2:
					showPrinterConnectFailed();
					progressDialog.dismiss();
					break;
				case -1:
					if (printerInstance == null) {
						showPrinterConnectFailed();
					} else {
						if (!isConnected) {
							showPrinterConnectFailed();
						}
					}
					progressDialog.dismiss();
					break;
				case -3: // 打印机盖子未合上
					AndroidUtil.showToast("打印机开盖!");
					progressDialog.dismiss();
					break;
			}
		}
	};

	/**
	 * Runs off the UI thread because opening the Bluetooth connection blocks. When already
	 * connected it posts the status and prints at once; otherwise it opens the connection, posts
	 * the status, and prints only when the status is 0. Either way labelPrintModels is cleared
	 * after the service is started.
	 */
	private class PrinterConnectThread extends Thread {
		@Override
		public void run() {
			if (printerInstance != null) {
				if (isConnected) {//打印机连接成功
					int status = printerInstance.getCurrentStatus();
					printStatusHandler.sendEmptyMessage(status);
					LogUtil.d("MerchandiseListActivity", "打印机连接状态：" + status + "isConnected = " + isConnected);
					startLabelPrintService(labelPrintModels);
					labelPrintModels.clear();
				} else {
					try {
						// An exception while opening counts as not connected; the status read
						// below then goes to printStatusHandler.
						isConnected = printerInstance.openConnection();
					} catch (Exception e) {
						isConnected = false;
						LogUtil.e("MerchandiseListActivity", "openConnection异常：" + e.toString());
					}
					int status = -1;
					if (printerInstance != null) {
						status = printerInstance.getCurrentStatus();
						printStatusHandler.sendEmptyMessage(status); //根据状态返回值进行相应的处理
						LogUtil.w("MerchandiseListActivity", "打印机连接状态：" + status);
					} else {
						LogUtil.e("MerchandiseListActivity", "mLabelPrinterInstance为null");
					}
					// Only status 0 starts printing; other statuses are left to
					// printStatusHandler.
					if (status == 0) {
						AndroidUtil.showToast("执行打印服务");
						startLabelPrintService(labelPrintModels);
						labelPrintModels.clear();
					}
				}
			} else {
				AndroidUtil.showToast("");
			}
		}
	}

	/**
	 * Also drops printerInstance and labelPrinterDevice, so the next print goes through the
	 * Bluetooth picker instead of reusing this device.
	 */
	private void showPrinterConnectFailed() {
		alert("设备连接失败！\n1.若打印设备被占用，请稍候再试\n2.若打印设备未占用，请重启打印设备");
		if (printerInstance != null) {
			printerInstance.closeConnection();
			isConnected = false;
			printerInstance = null;
			labelPrinterDevice = null;
			LogUtil.w("MerchandiseListActivity", "closeConnection已执行");
		}
	}

	/**
	 * Passes the models to LabelPrintService in the BUNDLE_LABEL_PRINT bundle under
	 * printModelArrayList.
	 */
	private void startLabelPrintService(ArrayList<LabelPrintModel> printModels) {
		Intent intent = new Intent();
		intent.setAction("com.obbedor.wise.seller.order.action.Bluetooth_LabelPrint");
		intent.setClass(this, LabelPrintService.class);
		Bundle args = new Bundle();
		args.putSerializable("printModelArrayList", printModels);
		intent.putExtra("BUNDLE_LABEL_PRINT", args);
		startService(intent);
	}

	/**
	 * 标签打印设置界面
	 */
	private class LabelSettingClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The result comes back to onActivityResult under LABEL_REQUEST_CODE, which opens the
			// count dialog.
			Intent i = new Intent(BetaMerchandiseListActivity.this, LabelPrintSettingActivity.class);
			startActivityForResult(i, LABEL_REQUEST_CODE);
			dialog.dismiss();
		}
	}

	/**
	 * 直接打印
	 */
	private class DirectPrintClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Uses the stockCount from the last stock-detail response and whatever field settings
			// are in effect.
			showConfirmLabelPrint(stockCount);

			dialog.dismiss();
		}
	}

	/**
	 * Returns the static search text shared by every instance.
	 */
	public String getSearchKey() {
		return SearchKey;
	}
}
