/*
 * Shows one inbound stock bill in three ViewPager pages: all detail rows, receiving bills already
 * made against it, and rows still waiting to be received. The user can pick waiting rows and start
 * receiving them. Choosing a page sets selectedTabType (1, 2 or 3), blanks that page and asks
 * IOBusiness for its data. The reply comes back through handle, where setDetailPageInfo copies the
 * header fields and rebuilds that page's rows. Page 3's row views sit in the static
 * ProductViewList in the same order as the static productListData, and hidden text views inside
 * each row hold its flags. Submitting collects the checked rows, checks counts and serial numbers,
 * may ask the server to confirm the bill state, then opens the add-inbound screen with the built
 * JSON.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header fields below (warehouse, branch, customer, business number and type, remark) are
 * filled from each successful detail reply in setDetailPageInfo. They are read later by
 * collectSubmitData and by the intents that open the serial-number and scan screens.
 */
public class IONotInDetailActivity extends BaseActivity {

	/**
	 * Bill id taken from the launching intent's "IOId" extra. It is sent with every detail query,
	 * with the submit payload and with the state check.
	 */
	private String ioId;
	private String tag = "IOInDetailActivity";
	
	IOBusiness ioBusiness = null;
	CommonBusiness commonBusiness = null;
	
	/**
	 * 1 means all rows (page 0), 2 means receiving bills already made (page 1), 3 means rows not
	 * yet received (page 2). The value is sent as a string to queryIOInDetail and also picks which
	 * branch of setDetailPageInfo runs. It starts at 3 to match curentTabIndex 2, so the screen
	 * opens on the not-received page.
	 */
	private int selectedTabType = 3;
	private TitleBarView titleBar = null;
	private LinearLayout headerLayout = null;
	private ImageView allSelectIcon;
	private ImageView inSelectIcon;
	private ImageView notInSelectIcon;
	private View menuView = null;
	AsyncImageLoader imageLoader = null;
	private BusiContinueScanProductDialog continueScanDialog = null;
	private JSONObject scanProductInfo = null;
	
	/**
	 * ViewPager
	 */
	private ViewPager viewPager;
	public List<View> tabList = new ArrayList<View>();
	/**
	 * Page the pager shows first in InitViewPager; onPageSelected keeps it in step through
	 * setCurrentTabIndex.
	 */
	public int curentTabIndex = 2;
	
	/**
	 * Built by collectSubmitData and kept here so the server's state-check reply, which arrives
	 * later in handle, can still pass it to startInAddPage.
	 */
	JSONObject submitParams = null;
	/**
	 * Stops startInAddPage from opening the add screen twice; onRestart clears it when the user
	 * comes back.
	 */
	boolean isSubmitting = false;
	/**
	 * "1" means the bill's warehouse is locked. It is read from IsLocked in setDetailPageInfo and
	 * set back to "0" after a successful unlock reply.
	 */
	private String warehouseLockState = "0";
	/** 商品数据 **/
	public static List<Map<String, Object>> productListData = new ArrayList<Map<String, Object>>();
	
	/**
	 * Number of page-3 rows whose is_open flag is "1". Row taps and toggleSelectAll change it, and
	 * when it equals ProductViewList.size() the select-all button switches to its deselect-all
	 * label. It is reset to 0 whenever page 3 is rebuilt, because every rebuilt row starts
	 * unchecked.
	 */
	private int checkedCount = 0;
	/**
	 * Page-3 row views in the same order as productListData, so index i in one list matches index
	 * i in the other; collectSubmitData depends on that pairing. Each fillProductTab call replaces
	 * it with a new list.
	 */
	public static List<View> ProductViewList = null;
	private Button selectAllButton = null;
	private String crId = "";
	private String crName = "";
	private String crType = "";
	private String warehouseName = "";
	private String  warehouseId = "";
	private String branchId = "";
	private String branchName = "";
	private String busiNo = "";
	private String busiType = "";
	private String remark = "";
	/**
	 * When true together with busiType 4, the serial button picks existing serial numbers instead
	 * of adding new ones.
	 */
	private boolean isSaleReturn = false;
	
	/**
	 * Whitelist of keys copied from each detail row into productListData. initListItemKey fills it
	 * once, and it must be filled before the first reply is handled, or the stored rows would
	 * carry no fields.
	 */
	public List<String> listItemKey = new ArrayList<String>();
	/**
	 * When true at onRestart, the current page is queried again, the selection count is cleared,
	 * and the flag is reset.
	 */
	public static boolean must_reload = false;
	
	/*
	 * @see
	 * com.obbedor.app.core.activity.BaseActivity#onCreate(android.os.Bundle
	 * )
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// messageHandler is a field initializer, so it already exists when the shake listener is
		// built here; onResume registers that listener.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		this.setContentView(R.layout.io_not_in_detail);
		initView();
	}

	private void initView() {
		// Without view permission the screen shows a toast and closes before any request is sent
		// or any view is bound.
		if (!BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this,this.getResources().getString(R.string.no_perm),1);
			this.finish();
			return;
		}
		
		SettingBusiness sb = new SettingBusiness(this);
		sb.querySysConfigValue("IsAllowOfflineIO");
		
		querySOBState();
		
		// The pager pages must exist before anything touches tabList, including the
		// refreshTabState call at the end of this method.
		InitViewPager();
		slidingMenu = initSlidingMenu(R.layout.io_in_detail_menu);
		menuView = slidingMenu.getMenu();
		// Must run before the first detail reply arrives, because setDetailPageInfo copies only
		// the keys in listItemKey.
		initListItemKey();
		
		// The loader must exist before any fill method runs, since every row loads its product
		// picture through it.
		imageLoader = new AsyncImageLoader(this,this.isHidePicture);
		
		// Read before the first query, which starts at the end of this method; ioBusiness below
		// must also exist by then.
		ioId = this.getIntent().getStringExtra("IOId");
		ioBusiness = new IOBusiness(this);
		commonBusiness = new CommonBusiness(this);
		headerLayout = (LinearLayout) this.findViewById(R.id.header);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		// The title, the menu button label and the detail label are all built from the description
		// BusiUtil returns for the intent's BusiType, followed by the character for bill.
		String ioDesc = BusiUtil.getIODesc("0", this.getIntent()
				.getStringExtra("BusiType"));
		titleBar.setTitle(ioDesc + "单");
		titleBar.setBtnRightFirst(R.drawable.title_info_btn,
				new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						slidingMenu.showMenu();
					}
				}, ioDesc + "单");

		TextView detailTitle = ((TextView) findViewById(R.id.detail_label));
		detailTitle.setText(ioDesc + "单详细");

		// Only one of these three indicator icons is visible at a time; every tab switch sets all
		// three.
		allSelectIcon  = (ImageView) findViewById(R.id.all_select);
		inSelectIcon = (ImageView) findViewById(R.id.in_select);
		notInSelectIcon = (ImageView) findViewById(R.id.not_in_select);

		Button allBtn = (Button) this.findViewById(R.id.all_btn);
		allBtn.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Each tab button sets the type, then blanks the page and starts its query through
				// refreshTabState, recolors the buttons, and finally moves the pager to page index
				// selectedTabType minus 1.
				selectedTabType = 1;
				allSelectIcon.setVisibility(View.VISIBLE);
				inSelectIcon.setVisibility(View.GONE);
				notInSelectIcon.setVisibility(View.GONE);
				refreshTabState();
				updateTabButtons();
				viewPager.setCurrentItem(0);
			}
		});

		Button inBtn = (Button) this.findViewById(R.id.in_btn);
		inBtn.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				selectedTabType = 2;
				allSelectIcon.setVisibility(View.GONE);
				notInSelectIcon.setVisibility(View.GONE);
				inSelectIcon.setVisibility(View.VISIBLE);
				refreshTabState();
				updateTabButtons();
				viewPager.setCurrentItem(1);
			}
		});

		Button notInBtn = (Button) this.findViewById(R.id.not_in_btn);
		notInBtn.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				selectedTabType = 3;
				// Page 3 is rebuilt from scratch, so the checked count starts again from zero.
				checkedCount = 0;
				allSelectIcon.setVisibility(View.GONE);
				notInSelectIcon.setVisibility(View.VISIBLE);
				inSelectIcon.setVisibility(View.GONE);
				refreshTabState();
				updateTabButtons();
				viewPager.setCurrentItem(2);
			}
		});

		// Loads page 3 first, to match the initial selectedTabType of 3.
		refreshTabState();
		updateTabButtons();
	}
	
	/**
	 * The three inflated pages are kept in tabList in a fixed order. Every fill and refresh method
	 * addresses them directly as index 0, 1 and 2, so this order must not change.
	 */
	public void InitViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mInflater = this.getLayoutInflater();

		tabList.add(mInflater.inflate(R.layout.io_in_detail_inner_one, null));
		tabList.add(mInflater.inflate(R.layout.io_in_detail_inner_two, null));
		tabList.add(mInflater.inflate(R.layout.io_in_detail_inner_three, null));

		viewPager.setAdapter(new TabPagerAdapter(tabList));
		viewPager.setCurrentItem(this.curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	public void setCurrentTabIndex(int index) {
		curentTabIndex = index;
	}
	
	/**
	 * Colors the button of selectedTabType with tab_select_line and the other two black. Any other
	 * type value leaves all colors unchanged.
	 */
	private void updateTabButtons() {
		if (1 == this.selectedTabType) {
			((Button) this.findViewById(R.id.all_btn)).setTextColor(this
					.getResources().getColor(R.color.tab_select_line));
			((Button) this.findViewById(R.id.in_btn)).setTextColor(this
					.getResources().getColor(R.color.black));
			((Button) this.findViewById(R.id.not_in_btn)).setTextColor(this
					.getResources().getColor(R.color.black));
		} else if (2 == this.selectedTabType) {
			((Button) this.findViewById(R.id.all_btn)).setTextColor(this
					.getResources().getColor(R.color.black));
			((Button) this.findViewById(R.id.in_btn)).setTextColor(this
					.getResources().getColor(R.color.tab_select_line));
			((Button) this.findViewById(R.id.not_in_btn)).setTextColor(this
					.getResources().getColor(R.color.black));
		} else if (3 == this.selectedTabType) {
			((Button) this.findViewById(R.id.all_btn)).setTextColor(this
					.getResources().getColor(R.color.black));
			((Button) this.findViewById(R.id.in_btn)).setTextColor(this
					.getResources().getColor(R.color.black));
			((Button) this.findViewById(R.id.not_in_btn)).setTextColor(this
					.getResources().getColor(R.color.tab_select_line));
		}
	}

	/**
	 * Hides the current page's scroll content and the llBtn bar, shows the no-data placeholder,
	 * then sends the query. setDetailPageInfo shows the content again only when the reply has
	 * rows, so a failed or empty reply leaves the placeholder on screen.
	 */
	private void refreshTabState() {
		if (1 == this.selectedTabType) {
			tabList.get(0).findViewById(R.id.sv_one)
					.setVisibility(View.GONE);
			tabList.get(0).findViewById(R.id.llNoDataRoot)
					.setVisibility(View.VISIBLE);
			this.findViewById(R.id.llBtn)
					.setVisibility(View.GONE);
		} else if (2 == this.selectedTabType) {
			tabList.get(1).findViewById(R.id.sv_two)
					.setVisibility(View.GONE);
			tabList.get(1).findViewById(R.id.llNoDataRoot)
					.setVisibility(View.VISIBLE);
			this.findViewById(R.id.llBtn)
					.setVisibility(View.GONE);
		} else if (3 == this.selectedTabType) {
			tabList.get(2).findViewById(R.id.sv_three)
					.setVisibility(View.GONE);
			tabList.get(2).findViewById(R.id.llNoDataRoot)
					.setVisibility(View.VISIBLE);
			this.findViewById(R.id.llBtn)
					.setVisibility(View.GONE);
		}
		this.queryDetail();
	}
			
	@Override
	protected void onRestart() {
		boolean isNeedQueryIoDetail = false;
		// Runs when the user returns from another screen, such as the add-inbound page. The submit
		// guard is cleared so a new submit can start.
		isSubmitting =false;
		// A pending reload sends a fresh query and clears the selection count before the reply
		// rebuilds the page.
		if(must_reload){
			queryDetail();
			this.checkedCount = 0;
			must_reload = false;
		}else {
			isNeedQueryIoDetail = true;
		}
		if (isNeedQueryIoDetail && 3 == selectedTabType) {
			
		}
		
		super.onRestart();
	}
	
	/**
	 * First asks for the serial-number setting, whose reply sets isOpenSn in handle, then asks for
	 * the detail of ioId filtered by the current tab type. A JSONException from either request is
	 * only logged, and the page keeps its placeholder.
	 */
	private void queryDetail() {
		try {
			queryIsOpenSn();
			ioBusiness.queryIOInDetail(selectedTabType + "",ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * [功能说明]:已入库
	 */
	private void fillInTab(JSONArray jsonArray){
		// Builds page 2. Each element of jsonArray is one receiving bill, shown as a card with its
		// number and one nested line per entry of its ProductList. setDetailPageInfo clears the
		// container before calling this.
		LinearLayout linearLayoutFive = (LinearLayout) tabList.get(1).findViewById(R.id.two);
		
		try {
			for (int i = 0, j = jsonArray.length(); i < j; i++) {
				final JSONObject jsonDetail = jsonArray.getJSONObject(i);
				final String detailIoId =jsonDetail.getString(IOInListDataAdapter.PARAM_IOId);
				final String detailBusiType = jsonDetail.getString(IOInListDataAdapter.PARAM_BusiType);
				View view = getLayoutInflater().inflate(
						R.layout.io_not_in_detail_io_in_item, null);
				// The void flow on long press runs only when WriteBack is "0".
				final String writeBack = jsonDetail.getString(IOInListDataAdapter.PARAM_WriteBack);
				view.findViewById(R.id.listView).setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						boolean handled = false;
						String strCreateUserId = BusiUtil.getValue(jsonDetail, "CreateUserId");
						String strBusiUserId = BusiUtil.getValue(jsonDetail, "BusiUserId");
						
						// Voiding needs a permission that depends on the bill's creator and
						// business user. Without it only a toast is shown, handled stays false,
						// and the long press is not consumed.
						if(!BusiUtil.getWriteOffOtherBillPerm(strCreateUserId, strBusiUserId)){
	            			AndroidUtil.showToastMessage(IONotInDetailActivity.this, "您没有作废该单据的权限", 0);
	            		}else{
	            			if("0".equals(writeBack)){
	    						// canChangeStore decides whether the confirm dialog opens. Either
	    						// way handled becomes true for a WriteBack of "0", so the long
	    						// press is consumed.
	    						if(canChangeStore()){
	    							IONotInDetailActivity.this.confirm("确定要作废这条单据么？",new DialogInterface.OnClickListener() {
	    		
	    								@Override
	    								@Instrumented
	    								public void onClick(DialogInterface dialog,int which) {
	    									VdsAgent.onClick(this, dialog, which);
	    									try {
	    										// The void reply reaches handle, which shows its
	    										// message and reloads the current page.
	    										ioBusiness.iOInWriteBack(detailIoId);
	    									} catch (JSONException e) {
	    										e.printStackTrace();
	    									}
	    								}
	    							});
	    						}
	    						handled = true;
	    					}
	            		}
						
						return handled;
					}
				});
				
				// A short tap opens the detail screen for that receiving bill, passing the bill's
				// id and business type.
				view.findViewById(R.id.listView).setOnClickListener(new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View view) {
						VdsAgent.onClick(this, view);
						Intent intent = new Intent();
						intent.putExtra(IOInListDataAdapter.PARAM_IOId, detailIoId);
						intent.putExtra(IOInListDataAdapter.PARAM_BusiType, detailBusiType);
						intent.setAction(WiseActions.IOInDetail_Action);
						baseAct.startActivity(intent);
					}
				});
				
				((TextView) view.findViewById(R.id.ioNo)).setText("入库单号："
						+ jsonDetail.getString(IOInListDataAdapter.PARAM_IONo));
				LinearLayout layoutInfo = (LinearLayout) view.findViewById(R.id.listView);
				JSONArray inJsonArray = jsonDetail.getJSONArray(IOInListDataAdapter.PARAM_ProductList);
				for (int m = 0, n = inJsonArray.length(); m < n; m++) {
					View inView = getLayoutInflater().inflate(R.layout.io_detail_merchandise_list_item_two, null);
					JSONObject productDetail = inJsonArray.getJSONObject(m);
					// The first product line in each card hides its top divider.
					if(m==0)
						inView.findViewById(R.id.top_line).setVisibility(View.GONE);
					
					ImageView productImage = (ImageView) inView.findViewById(R.id.product_image);
					final String value = BusiUtil.getValue(productDetail, "ProductImg");
					imageLoader.loadDrawableByPicasso(productImage, value, R.drawable.no_photo);
					productImage.setOnClickListener(new OnClickListener() {
						
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							showProductImage(value);
						}
					});
					// The serial icon shows only when SNManage exists and converts to a nonzero
					// integer; a missing key counts as not serial-managed.
					if (productDetail.has(IOInListDataAdapter.PARAM_SNManage)) {
						if (0 != StringUtil.StringToInt(productDetail.getString(
								IOInListDataAdapter.PARAM_SNManage)+"")) {
							inView.findViewById(R.id.sn_icon).setVisibility(
									View.VISIBLE);
						} else {
							inView.findViewById(R.id.sn_icon).setVisibility(
									View.GONE);
						}
					} else {
						inView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
					}
					
					TextView productName = (TextView) inView.findViewById(R.id.product_name);
					
					String strProductForm = "";
					if(productDetail.has(IOInListDataAdapter.PARAM_ProductForm)){
						strProductForm = productDetail.get(IOInListDataAdapter.PARAM_ProductForm).toString();
					}
					
					String strProductProperty = "";
					if(productDetail.has(IOInListDataAdapter.PARAM_PropertyList)){
						strProductProperty = BusiUtil.formatPropertyList(productDetail.get(IOInListDataAdapter.PARAM_PropertyList).toString());
					}
					
					// Product type 2 drops the property text, so the name shows at most name and
					// form.
					if(BusiUtil.getProductType() == 2){
						strProductProperty = "";
					}
					
					// Parts are joined with slashes and empty parts are skipped; for example, a
					// name of Shirt, a form of XL and no properties gives Shirt/XL.
					productName.setText(StringUtil.replaceNullStr(productDetail.get(IOInListDataAdapter.PARAM_ProductName).toString()) + 
							(StringUtil.isStringEmpty(strProductForm)?"":"/" + strProductForm) + 
							(StringUtil.isStringEmpty(strProductProperty)?"":"/" + strProductProperty));
					
					// IOCount is formatted using the line's IsDecimal flag and the user's
					// decimal-digit setting, then the unit name is appended.
					String IoYCount = StringUtil.getCountByUnit(productDetail.getString(IOInListDataAdapter.PARAM_IOCount),
							productDetail.getString(IOInListDataAdapter.PARAM_IsDecimal),UserLoginInfo.getInstances().getCountDecimalDigits());
					((TextView) inView.findViewById(R.id.IoYCount)).setText(IoYCount
							+ StringUtil.replaceNullStr(productDetail.getString(IOInListDataAdapter.PARAM_UnitName)));
					layoutInfo.addView(inView);
				}
				linearLayoutFive.addView(view);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * [功能说明]:商品未入库
	 */
	private void fillProductTab() {
		// Builds page 3 from productListData, one selectable, editable row per item, then binds
		// the select-all and submit buttons again. The caller empties the container and sets
		// checkedCount to 0 first.
		LinearLayout linearlayout = (LinearLayout) tabList.get(2).findViewById(R.id.three);
		ProductViewList = new LinkedList<View>();
		int size = productListData.size();
		for (int i = 0; i < size; i++) {
			final Map<String, Object> productDetail = productListData.get(i);
			View view = getLayoutInflater().inflate(R.layout.io_in_detail_merchandise_list_item_three, null);
			if(i == 0)
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			// SNManage is parsed as an integer; any nonzero value marks a serial-managed product,
			// and a missing key gives 0.
			int isSnProduct = productDetail.containsKey(IOInListDataAdapter.PARAM_SNManage)
					? StringUtil.StringToInt(productDetail.get(IOInListDataAdapter.PARAM_SNManage).toString()) : 0;
			if(productDetail.containsKey(IOInListDataAdapter.PARAM_SNManage)){
				if(isSnProduct != 0){
					view.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				}else {
					view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
				}
			}else{
				view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}
			Button mustAddSnBtn = (Button) view.findViewById(R.id.must_add_sn_btn);
			// Sale returns (busiType 4 with isSaleReturn) and busiType 7 pick from existing serial
			// numbers; every other type adds new ones.
			if((4 == StringUtil.StringToInt(busiType) && isSaleReturn) || 7 == StringUtil.StringToInt(busiType)){
				mustAddSnBtn.setText("选择序列号");
			}else {
				mustAddSnBtn.setText("新增序列号");
			}
			// When picking serial numbers, relateHasDetailIOId is sent as the detail id for
			// busiType 7, and busiDetailId for sale returns.
			final String relateHasDetailIOId = productDetail.get(IOInListDataAdapter.PARAM_RelateHasDetailIOId).toString();
			final String busiDetailId = productDetail.get(IOInListDataAdapter.PARAM_BusiDetailId).toString();

			// can_plus and can_short are hidden text views holding "1" or "0". The text watcher
			// sets them, and the plus and minus handlers act only while they read "1".
			final TextView canPlusBtn = (TextView) view.findViewById(R.id.can_plus);
			final TextView canShortBtn = (TextView) view.findViewById(R.id.can_short);
			
			((TextView) view.findViewById(R.id.detail_id)).setText(productDetail
					.get(IOInListDataAdapter.PARAM_Id).toString());

			// The row Id was just written into the hidden detail_id view; collectSubmitData reads
			// it back to find the matching map in productListData.
			TextView name = (TextView) view.findViewById(R.id.product_name);
			
			String strProductForm = "";
			if(productDetail.containsKey(IOInListDataAdapter.PARAM_ProductForm)){
				strProductForm = productDetail.get(IOInListDataAdapter.PARAM_ProductForm).toString();
			}
			
			String strProductProperty = "";
			if(productDetail.containsKey(IOInListDataAdapter.PARAM_PropertyList))
				strProductProperty = BusiUtil.formatPropertyList(productDetail.get(IOInListDataAdapter.PARAM_PropertyList).toString());
			
			if(BusiUtil.getProductType() == 2){
				strProductProperty = "";
			}
			
			final String productName = StringUtil.replaceNullStr(productDetail
					.get(IOInListDataAdapter.PARAM_ProductName).toString()) + 
					(StringUtil.isStringEmpty(strProductForm)?"":"/" + strProductForm) + 
					(StringUtil.isStringEmpty(strProductProperty)?"":"/" + strProductProperty);
					
			name.setText(productName);
			ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
			// The picture is loaded with no_photo as the fallback, and tapping it opens the full
			// image for the same value.
			final String value = BusiUtil.getValueFromMap(productDetail, "ProductImg");
			imageLoader.loadDrawableByPicasso(productImage, value, R.drawable.no_photo);
			productImage.setOnClickListener(new OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					showProductImage(value);
				}
			});

			// "0" means whole units only; the text watcher rejects a decimal point for such rows.
			final String isDecimal = productDetail.get(IOInListDataAdapter.PARAM_IsDecimal).toString();
			final String countStr = productDetail.get(IOInListDataAdapter.PARAM_IONCount).toString();
			// This is the not-yet-received count formatted for display. The same formatted text is
			// parsed into countStrD below and serves as the row's upper limit.
			String IoNCount = StringUtil.getCountByUnit(countStr,
					productDetail.get(IOInListDataAdapter.PARAM_IsDecimal).toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
			final String unitName = productDetail.get(
					IOInListDataAdapter.PARAM_UnitName).toString();
			((TextView) view.findViewById(R.id.IoNCount)).setText(IoNCount 
					+ unitName);
			
			//商品id
			final String productId = productDetail.get(IOInListDataAdapter.PARAM_ProductId).toString();
			// is_open is the row's checked flag, "1" or "0". The row click, toggleSelectAll and
			// collectSubmitData all read it.
			final TextView reviewBtn = (TextView)view.findViewById(R.id.is_open);
			ImageView checkIcon = (ImageView) view.findViewById(R.id.check_icon);
			final LinearLayout detailLayout = (LinearLayout)view.findViewById(R.id.more_info);
			final ImageView checkIconTmp = checkIcon; 
			// Tapping the row flips its flag, shows or hides the editing area, moves checkedCount
			// by one, and relabels select-all. For example, with 3 rows, checking the third makes
			// checkedCount 3 and the label becomes deselect-all.
			view.setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if("0".equals(reviewBtn.getText().toString())){
						detailLayout.setVisibility(View.VISIBLE);
						checkedCount ++;
						checkIconTmp.setImageResource(R.drawable.class_check);
						reviewBtn.setText("1");
					}else{
						detailLayout.setVisibility(View.GONE);
						checkIconTmp.setImageResource(R.drawable.class_uncheck);
						checkedCount --;
						reviewBtn.setText("0");
					}
					
					if(checkedCount == ProductViewList.size())
						selectAllButton.setText("全不选");
					else
						selectAllButton.setText("全选");
				}
			});
			
			final Button short_btn = (Button) view.findViewById(R.id.short_btn);
			final Button plus_btn = (Button) view.findViewById(R.id.plus_btn);
			final EditText amount = (EditText) view.findViewById(R.id.amount);
			final LinearLayout llCodeBtn = (LinearLayout)view.findViewById(R.id.io_in_detail_ll_code_btn);
			// Upper limit for the typed count, used by the text watcher, the scan button and the
			// serial screens.
			final double countStrD = StringUtil.strToDouble(IoNCount);
			
			// When serial numbers are enabled and the product is serial-managed, the count cannot
			// be typed or stepped: the plus and minus buttons are hidden and the field is
			// disabled.
			if (isOpenSn && isSnProduct != 0) {
				mustAddSnBtn.setVisibility(View.VISIBLE);
				// Only busiType 1 gets the scan-serial button.
				if(1 == StringUtil.StringToInt(busiType)){
					llCodeBtn.setVisibility(View.VISIBLE);
				}
				short_btn.setVisibility(View.GONE);
				plus_btn.setVisibility(View.GONE);
				amount.setEnabled(false);
				// The row index is passed as Position to both serial screens.
				final int position = i;
				mustAddSnBtn.setOnClickListener(new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent = new Intent();
						// The extra keys differ by branch: the select screen gets classType and
						// SNList, the add screen gets ClassType and SnList. Keep them exactly as
						// they are when editing.
						if(4 == StringUtil.StringToInt(busiType) && isSaleReturn){
							intent.setAction(WiseActions.SelectSn_Action);
							intent.putExtra("classType", "IOIn");
							intent.putExtra("BusiDetailId", busiDetailId);
							if(productDetail.containsKey("SNList")){
								intent.putExtra("SNList", productDetail.get("SNList").toString());
							}
						}else if(7 == StringUtil.StringToInt(busiType)){
							intent.setAction(WiseActions.SelectSn_Action);
							intent.putExtra("classType", "IOIn");
							intent.putExtra("BusiDetailId", relateHasDetailIOId);
							if(productDetail.containsKey("SNList")){
								intent.putExtra("SNList", productDetail.get("SNList").toString());
							}
						}else {
							intent.setAction(WiseActions.AddSn_Action);
							intent.putExtra("ClassType", "IOIn");
							if(productDetail.containsKey("SNList")){
								intent.putExtra("SnList", productDetail.get("SNList").toString());
							}
						}
						intent.putExtra("BusiType", busiType);
						intent.putExtra("ProductId", productId);
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("BranchName", branchName);
						intent.putExtra("WarehouseName", warehouseName);
						intent.putExtra("IONCount", countStrD+"");
						intent.putExtra("Position", position);
						baseContext.startActivity(intent);
					}
				});
				llCodeBtn.setOnClickListener(new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// When the typed count already equals the not-received count, for example
						// 3 and 3, no scan starts and an alert says the serial count is full.
						if(countStrD == StringUtil.strToDouble(amount.getText().toString())){
							IONotInDetailActivity.this.alert("序列号数量已满");
						}else{
							// The whole row map is sent as JSON in ProductObj, together with the
							// row's current stock and the limit.
							JSONObject productInfo = new JSONObject(productDetail);
							Intent intent = new Intent(WiseActions.PurchasedAddScanSerialNumber_Action);
							intent.putExtra("ClassType", "IOIn");
							intent.putExtra("ScanHint", "请扫描商品 序列号");
							if(productDetail.containsKey("SNList")){
								intent.putExtra("SnList", productDetail.get("SNList").toString());
							}
							intent.putExtra("IsScanSN", true);
							intent.putExtra("Position", position);
							intent.putExtra("IONCount", countStrD+"");
							intent.putExtra("ProductObj", productInfo.toString());
							intent.putExtra("CurStoreCount", productDetail.get(IOInListDataAdapter.PARAM_CurStoreCount).toString());
							intent.putExtra("ProductId", productId);
							intent.putExtra("WarehouseId", warehouseId);
							intent.putExtra("IsBusiContinuousScan", true);
							intent.putExtra("WarehouseId", warehouseId);
							baseContext.startActivity(intent);
						}
					}
				});
			}else{
				mustAddSnBtn.setVisibility(View.GONE);
				llCodeBtn.setVisibility(View.GONE);
				short_btn.setVisibility(View.VISIBLE);
				plus_btn.setVisibility(View.VISIBLE);
				amount.setEnabled(true);
				plus_btn.setOnClickListener(new OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						// Adds 1 only while can_plus reads "1". An empty field becomes 0, and a
						// parse failure also resets it to 0. For example, 2 becomes 3, and the
						// watcher then disables plus if 4 would pass the limit.
						if("1".equals(canPlusBtn.getText().toString())){
						String strCount = amount.getText().toString();
						if(StringUtil.isStringEmpty(strCount)){
							amount.setText("0");
            			}else{
            				double count = -1;
        					try {
        						count = StringUtil.add(StringUtil.strToDouble(strCount), 1.0);
        						strCount = StringUtil.parseCountView(count+"");
        						amount.setText(strCount);
							} catch (Exception e) {
								amount.setText("0");
							}
            			}
						
						}
					}
				});
				short_btn.setOnClickListener(new OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v1) {
						VdsAgent.onClick(this, v1);
						if("1".equals(canShortBtn.getText().toString())){
							String strCount = amount.getText().toString();
							if(StringUtil.isStringEmpty(strCount)){
								amount.setText("0");
							}else{
								double count = -1;
								try {
									count = Double.parseDouble(strCount);
									// Subtracts 1 only when the value is above 1, so 1 stays 1 and
									// 0.5 stays 0.5; for example, 3 becomes 2.
									if(count>1){
										count = StringUtil.sub(StringUtil.strToDouble(strCount), 1.0);
										strCount = StringUtil.parseCountView(count+"");
										amount.setText(strCount);
									}
								} catch (Exception e) {
									amount.setText("0");
								}
							}
						}
					}
				});
			}
			// Checks every edit of the count field. tmp holds the text from before the change so a
			// rejected decimal point can be undone.
			amount.addTextChangedListener(new TextWatcher() {
				String tmp = "";
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// For whole-unit rows, a typed decimal point restores the previous text, moves
					// the cursor to the end and shows a warning. The early return skips the button
					// updates.
					if(isDecimal.equals("0") && s.toString().contains(".")){
						amount.setText(StringUtil.formatCount(tmp,UserLoginInfo.getInstances().getCountDecimalDigits()));
						Selection.setSelection(amount.getText(), amount.getText().toString().length());
						AndroidUtil.showToastMessage(baseAct, "单位为 "+unitName+" 时，不允许输入小数",1);
						return;
					}else{
						plus_btn.setBackgroundResource(R.drawable.plus_btn_true);
						short_btn.setBackgroundResource(R.drawable.short_btn_true);
						canPlusBtn.setText("1");
						canShortBtn.setText("1");
						double tmpCount = StringUtil.strToDouble(amount.getText().toString());
						String inputCount = amount.getText().toString();
						// A value with more decimal places than the user's setting triggers an
						// alert, and the text is cut back to the allowed digits.
						if (StringUtil.isCountDecimalDigitsOverSetting(inputCount,UserLoginInfo.getInstances().getCountDecimalDigits())) {

							IONotInDetailActivity.this.alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							amount.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(inputCount, UserLoginInfo
									.getInstances().getCountDecimalDigits()));
							Selection.setSelection(amount.getText(), amount.getText().toString().length());
						}
							

						// Plus is disabled when the value equals the limit or when adding 1 would
						// pass it. With a limit of 5, the values 4.5 and 5 disable plus but 4 does
						// not. Minus is disabled at 1 or below.
						if(tmpCount == countStrD || (StringUtil.add(tmpCount, 1.0) > countStrD)){
							plus_btn.setBackgroundResource(R.drawable.plus_btn_false);
							canPlusBtn.setText("0");
						}
						if(tmpCount<=1){
							short_btn.setBackgroundResource(R.drawable.short_btn_false);
							canShortBtn.setText("0");
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					tmp = s.toString();
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			// Setting the text here runs the watcher above, which sets the starting button states.
			// Serial-managed rows of busiType 1 start at 0; all other rows start at the full
			// not-received count.
			if (isOpenSn && isSnProduct != 0 && 1 == StringUtil.StringToInt(busiType)) {
				amount.setText("0");
			}else {
				amount.setText(StringUtil.parseCountView(IoNCount));
			}
			
			linearlayout.addView(view);
			ProductViewList.add(view);
		}
		// Bound again on every rebuild; the button belongs to the page, not to a row.
		selectAllButton = (Button) tabList.get(2).findViewById(R.id.selectAllBtn);
		selectAllButton.setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				toggleSelectAll();
			}
		});
		Button ioInBtn = (Button) tabList.get(2).findViewById(R.id.ioInBtn);
		ioInBtn.setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				onIoInClick();
			}
		});
	}

	/**
	 * If every row is checked, all rows are unchecked and collapsed and the count becomes 0.
	 * Otherwise all rows are checked and expanded and the count becomes the row count; with 4 rows
	 * and 2 checked, one press checks all 4.
	 */
	private void toggleSelectAll() {
		if (checkedCount == ProductViewList.size()) {
			for (int i = 0, j = checkedCount; i < j; i++) {
				View view = (View) ProductViewList.get(i);
				((TextView) view.findViewById(R.id.is_open)).setText("0");
				((ImageView) view.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_uncheck);
				((LinearLayout) view.findViewById(R.id.more_info)).setVisibility(View.GONE);
			}
			checkedCount = 0;
			selectAllButton.setText("全选");
		} else {
			for (int i = 0, j = ProductViewList.size(); i < j; i++) {
				View view = (View) ProductViewList.get(i);
				((TextView) view.findViewById(R.id.is_open)).setText("1");
				((ImageView) view.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_check);
				((LinearLayout) view.findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			}
			checkedCount = ProductViewList.size();
			selectAllButton.setText("全不选");
		}
	}
	
	/**
	 * The checks run in this order: the account set can be edited, the user has warehouse-in
	 * permission, at least one row is checked, and the warehouse is not locked. Only when all pass
	 * are the rows collected.
	 */
	private void onIoInClick() {
		try {
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(IONotInDetailActivity.this,"当前为已结存账套，不可做任何改动",0);
			}else{
				if (!BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_WAREHOUSE_IN)) {
					AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm),1);
				} else {
					if(checkedCount==0){
						AndroidUtil.showToastMessage(this,"请选择入库商品。", 1);
					}else{
						//判断仓库是否被锁定
						if(warehouseLockState.equals("1")){
							// A locked warehouse offers a quick unlock or a dismissal that closes
							// this screen. The unlock reply in handle sets the state to "0" and
							// calls collectSubmitData, so the submit carries on without another
							// tap.
							this.confirm("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！",
									"快速解锁", "知道了", new DialogInterface.OnClickListener() {
										@Override
										@Instrumented
										public void onClick(DialogInterface dialog,int which) {
											VdsAgent.onClick(this, dialog, which);
											try {
												SaleAndStorageBusiness sb = new SaleAndStorageBusiness(IONotInDetailActivity.this);
												sb.updateWarehouseLockState(warehouseId, warehouseName,false);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										@Instrumented
										public void onClick(DialogInterface dialog,int which) {
											VdsAgent.onClick(this, dialog, which);
											IONotInDetailActivity.this.finish();
										}
									});
						}else{
							collectSubmitData();
						}
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the payload for the add-inbound screen from the header fields of the last detail
	 * reply plus one DetailList entry per checked row. The first row that fails a check shows a
	 * toast and returns without opening the screen.
	 */
	private void collectSubmitData() throws JSONException {
		submitParams = new JSONObject();
		submitParams.put(IOInListDataAdapter.PARAM_CRId, crId);
		submitParams.put(IOInListDataAdapter.PARAM_CRName, crName);
		submitParams.put(IOInListDataAdapter.PARAM_CRType, crType);
		submitParams.put(IOInListDataAdapter.PARAM_WarehouseId, warehouseId);
		submitParams.put(IOInListDataAdapter.PARAM_WarehouseName, warehouseName);
		submitParams.put(IOInListDataAdapter.PARAM_BranchId, branchId);
		submitParams.put(IOInListDataAdapter.PARAM_BranchName, branchName);
		submitParams.put(IOInListDataAdapter.PARAM_BusiNo, busiNo);
		submitParams.put(IOInListDataAdapter.PARAM_IOId, ioId);
		submitParams.put(IOInListDataAdapter.PARAM_BusiType, busiType);
		submitParams.put(IOInListDataAdapter.PARAM_IsSaleReturn, isSaleReturn);
		submitParams.put(IOInListDataAdapter.PARAM_IORemark, remark);
		
		String isOpen = "";
		String dId = "";// detailId
		String a = "";// amount
		String iProductName = "";
		JSONArray arrDetailList = new JSONArray();
		JSONObject jDetailList;
		// Index i addresses both ProductViewList and productListData, so the two lists must stay
		// in the same order.
		for (int i = 0, j = ProductViewList.size(); i < j; i++) {
			View view = (View) ProductViewList.get(i);
			isOpen = ((TextView) view.findViewById(R.id.is_open)).getText().toString();
			if("1".equals(isOpen)){
				dId = ((TextView) view.findViewById(R.id.detail_id)).getText().toString();
				a = ((EditText) view.findViewById(R.id.amount)).getText().toString();
				iProductName = ((TextView) view.findViewById(R.id.product_name)).getText().toString();
					// A checked row whose count reads as 0 blocks the submit.
					if(StringUtil.strToDouble(a) == 0){
						AndroidUtil.showToastMessage(IONotInDetailActivity.this,"商品["+iProductName+"]的入库数量必须大于0。",1);
						return;
					}
					// Whole-unit rows must hold an integer; for example, 2.5 is rejected.
					if(productListData.get(i).containsKey(IOInListDataAdapter.PARAM_IsDecimal)){
						if("0".equals(productListData.get(i).get(IOInListDataAdapter.PARAM_IsDecimal).toString())){
							if(StringUtil.isStringNotEmpty(a)){
								if(!CommonUtil.checkInt(a)){
		    						AndroidUtil.showToastMessage(IONotInDetailActivity.this,"商品["+iProductName+"]的入库数量必须输入整数。",1);
		    						return;
		    					}
							}
	    				}
					}
					int size = productListData.size();
					// Finds the map whose Id matches the row's detail_id and writes the typed
					// count into its IOCount. It then copies every entry into a new JSON object,
					// so the map itself also keeps the new IOCount.
					for (int i1 = 0; i1 < size; i1++) {
						Map<String, Object> productDetailMap = productListData.get(i1);
						if (dId.equals(productDetailMap.get(IOInListDataAdapter.PARAM_Id).toString())) {
							productDetailMap.put("IOCount", a);
							JSONObject jSon = new JSONObject();
							Set<String> key = productDetailMap.keySet();
							for (Iterator it = key.iterator(); it.hasNext();) {
								String s = (String) it.next();
								if("SNList".equals(s)&&productDetailMap.get(s) !=null &&
										StringUtil.isStringNotEmpty(productDetailMap.get(s).toString())){
									// SNList is kept in the map as JSON text. Parsing it here lets
									// the serial check below read it as an array. An empty
									// SNList is copied unchanged.
									jSon.put(s, new JSONArray(productDetailMap.get(s).toString()));
								}else{
									jSon.put(s, productDetailMap.get(s));
								}
							}
							arrDetailList.put(jSon);
						}
					}
					// Checks the entry just added, which is always the last one in the array.
					jDetailList = arrDetailList.getJSONObject(arrDetailList.length() - 1);
	
					// When serial numbers are enabled, a serial-managed row needs exactly as many
					// serials as its count: a count of 3 with 2 serials, or a nonzero count with
					// no SNList array, is rejected. An SNList that is not an array, such as the
					// copied empty text, counts as none. Other rows may not go above the
					// not-received count; for example, 6 against 5 is rejected.
					if (0 != StringUtil.StringToInt(jDetailList.getString(IOInListDataAdapter.PARAM_SNManage)+"") && isOpenSn) {
						String sIONCount = jDetailList
								.getString(IOInListDataAdapter.PARAM_ProductName);
						String sCount = jDetailList
								.getString(IOInListDataAdapter.PARAM_IOCount);
						JSONArray JSNList = null;
						boolean isIO = false;
						if(jDetailList.has("SNList")){
							JSNList = jDetailList.optJSONArray("SNList");
						}
						if(JSNList == null && 0 != StringUtil.StringToInt(sCount)){
							isIO = false;
						}else if (JSNList != null && StringUtil.StringToInt(sCount) != JSNList.length()) {
							isIO = false;
						}else {
							isIO =true;
						}
						if (!isIO) {
							AndroidUtil.showToastMessage(IONotInDetailActivity.this,
									"商品[" + sIONCount + "]入库数量与序列号数量不一致，请维护序列号！",
									1);
							return;
						}
					} else {
						String sIONCount = jDetailList
								.getString(IOInListDataAdapter.PARAM_ProductName);
						String IONCountD = jDetailList
								.getString(IOInListDataAdapter.PARAM_IONCount);
						if (StringUtil.strToDouble(a) > StringUtil.strToDouble(IONCountD)) {
							AndroidUtil.showToastMessage(IONotInDetailActivity.this,
									"商品[" + sIONCount + "]入库数量已大于未入库数量！",
									1);
							return;
						}
					}
				}
		}
		
		submitParams.put(IOInListDataAdapter.PARAM_DetailList, arrDetailList);
		boolean canIOIn = false;
		
		// The add screen opens at once in online mode, meaning login_flag is set or the per-user
		// online preference is true (its default), and also when the server cannot be reached.
		// Otherwise the server checks the bill state first, and handle continues the submit when
		// the reply arrives.
		if(LoginActivity.login_flag 
				|| BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,
						UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
			canIOIn = true;
		}else{
			if(!JoyinWiseApplication.isServer_can_connection()){
				canIOIn = true;
			}else{
				checkIoState(arrDetailList);
			}
		}
		if(canIOIn)
			startInAddPage(submitParams.toString());
	}
	
	/**
	 * [功能说明]:检查出入库单的状态
	 */
	private void checkIoState(JSONArray arr) {
		// Sends each entry's Id and IOCount. Nothing is sent when the server cannot be reached or
		// arr is null, so the submit then silently stops.
		if(JoyinWiseApplication.isServer_can_connection()){
			try {
				JSONArray arrDonePayment = new JSONArray();
				if (arr != null) {
					for (int i = 0; i < arr.length(); i++) {
						JSONObject objDonePayment = arr.getJSONObject(i);
						JSONObject obj = new JSONObject();
						obj.put("IODetailId",BusiUtil.getValue(objDonePayment,"Id"));
						obj.put("IOCount", BusiUtil.getValue(objDonePayment,IOInListDataAdapter.PARAM_IOCount));
						arrDonePayment.put(obj);
					}
					ioBusiness.checkIOState(ioId,0,arrDonePayment);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void startInAddPage(String ioInListData) {
		// The flag makes repeated calls open the screen only once, until onRestart clears it.
		if (!isSubmitting) {
			isSubmitting = true;
			Intent intent = new Intent();
			intent.setAction(WiseActions.IOInAdd_Action);
			intent.putExtra("IOObj", ioInListData);
			this.startActivity(intent);
		}
	}

	/**
	 * Builds page 1 from productListData as read-only rows, clearing the container first so a
	 * reload does not add duplicate rows.
	 */
	private void fillDetailTab() {
		LinearLayout linearlayout = (LinearLayout) tabList.get(0).findViewById(R.id.listView);
		linearlayout.removeAllViews();
		
		int size = productListData.size();
		for (int i = 0; i < size; i++) {
			View view = getLayoutInflater().inflate(
					R.layout.io_detail_merchandise_list_item_one, null);
			Map<String, Object> productDetail = productListData.get(i);
			if(i == 0)
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
			final String value = BusiUtil.getValueFromMap(productDetail, "ProductImg");
			this.imageLoader.loadDrawableByPicasso(productImage, value, R.drawable.no_photo);
			productImage.setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					showProductImage(value);
				}
			});
			if(productDetail.containsKey(IOInListDataAdapter.PARAM_SNManage)){
				if (0 != StringUtil.StringToInt(productDetail.get(IOInListDataAdapter.PARAM_SNManage) + "")) {
					view.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
				}
			}else{
				view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}
			
			TextView name = (TextView) view.findViewById(R.id.product_name);
			
			String strProductForm = productDetail.get(IOInListDataAdapter.PARAM_ProductForm).toString();
			String strProductProperty = BusiUtil.formatPropertyList(productDetail.get(IOInListDataAdapter.PARAM_PropertyList).toString());
			
			if(BusiUtil.getProductType() == 2){
				strProductProperty = "";
			}
			
			name.setText(productDetail.get(IOInListDataAdapter.PARAM_ProductName) +
					(StringUtil.isStringEmpty(strProductForm)?"":"/" + strProductForm) + 
					(StringUtil.isStringEmpty(strProductProperty)?"":"/" + strProductProperty));
			
			TextView state = (TextView) view.findViewById(R.id.state);
			((TextView) view.findViewById(R.id.state_label)).setText("入库状态：");
			
			String isDecimal = productDetail.get(IOInListDataAdapter.PARAM_IsDecimal).toString();
			
			// All three counts are formatted with the row's IsDecimal flag and the user's
			// decimal-digit setting.
			String IOYCount = StringUtil.getCountByUnit(productDetail.get(IOInListDataAdapter.PARAM_IOYCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			String IONCount = StringUtil.getCountByUnit(productDetail.get(IOInListDataAdapter.PARAM_IONCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			String ioCount = StringUtil.getCountByUnit(productDetail.get(IOInListDataAdapter.PARAM_IOCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
			((TextView) view.findViewById(R.id.IoCount)).setText(ioCount + StringUtil.replaceNullStr((String)productDetail.get(IOInListDataAdapter.PARAM_UnitName)));// 入库数量
			// The status shows only when something has been received. For example, 3 received with
			// 0 left shows fully received, 3 received with 2 left shows partly received, and 0
			// received hides the status row.
			if(0.0 != StringUtil.strToDouble(IOYCount)){
				//已入库显示入库状态
				view.findViewById(R.id.state_ll).setVisibility(View.VISIBLE);
				state.setVisibility(View.VISIBLE);
				if(StringUtil.strToDouble(IONCount) == 0){
					state.setText("全部入库");
				}else{
					state.setText("部分入库");
				}
			}else{
				//未入库不显示入库状态
				view.findViewById(R.id.state_ll).setVisibility(View.GONE);
				state.setVisibility(View.GONE);
			}
			if(0.0 != StringUtil.strToDouble(IOYCount)){
				//已入库--已入库数量
				view.findViewById(R.id.ll_IOYCount).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.IoYCount)).setText(IOYCount + StringUtil.replaceNullStr((String)productDetail.get(IOInListDataAdapter.PARAM_UnitName)));
			}if(productDetail.containsKey(IOInListDataAdapter.PARAM_IORemark)){
				// A row remark shows only when the key exists and the text is not empty.
				String remark = productDetail.get(IOInListDataAdapter.PARAM_IORemark).toString();
				if(StringUtil.isStringNotEmpty(remark)){
					view.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.remark)).setText(remark);
				}else{
					view.findViewById(R.id.remark_ll).setVisibility(View.GONE);
				}
			}
			linearlayout.addView(view);
		}
	}
	
	public void goBack(){
		this.finish();
	}
	
	public void backReload() {
		// Sets the shared list reload flag before closing, so the list screen can reload once.
		BaseListActivity.isRunReloadOnce = true;
		this.finish();
	}

	/**
	 * Handles every business reply by its action name. A failed reply of any action shows its
	 * message in a dialog, and a JSONException while reading a reply is only logged.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;

				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (IOBusiness.ACT_IO_IN_Detail.equals(busiData
							.getActionName())) {
						setDetailPageInfo(busiData);
					} else if (IOBusiness.ACT_IO_IN_WriteBack.equals(busiData
							.getActionName())) {
						this.sendMessageToActivity(busiData.getData()
								.getString(BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);

						// Reloads the current page so the voided bill shows its new state.
						queryDetail();
					}else if (IOBusiness.ACT_IO_CheckIOState.equals(busiData
							.getActionName())) {
						JSONObject data1 = busiData.getData().getJSONObject("Data");
						boolean isState = false;
						if(data1.has("IOState")){
							isState = data1.getBoolean("IOState");
						}
						// When IOState is true, the submit carries on with the saved submitParams;
						// when it is false or missing, the server message is shown.
						if(isState){
							startInAddPage(submitParams.toString());
						}else{
							AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message),1);
						}
					}else if("ACT_Config_Sn".equals(busiData.getActionName())){
						JSONObject dataObj = busiData.getData().getJSONObject("Data");
						// ConfigValue 0 turns serial handling off and 1 turns it on; any other
						// value leaves isOpenSn unchanged.
						int isSn = dataObj.getInt("ConfigValue");
						if(isSn == 0){
							isOpenSn = false;
						}else if(isSn == 1){
							isOpenSn = true;
						}
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
						state = busiData.getData().getInt(BusinessData.PARAM_DATA);
					}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(busiData.getActionName())){
						// The unlock succeeded, so the lock state is cleared and collection runs
						// again from the current rows.
						warehouseLockState = "0";
						collectSubmitData();
					}
				} else {
					this.sendMessageToActivity(busiData.getData().getString(
							BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the header fields from the reply, fills the header views, then rebuilds the page for
	 * the current selectedTabType. If CRId, CRName, CRType or IsSaleReturn is missing, the field
	 * keeps its earlier value.
	 */
	public void setDetailPageInfo(BusinessData busiData) throws JSONException {
		JSONObject ProductDetailData = busiData.getData().getJSONObject(
				BusinessData.PARAM_DATA);
		
		// The other header fields are read with getString, so a reply missing any of them throws,
		// the page stays blank and handle logs the exception.
		warehouseLockState = ProductDetailData.getString("IsLocked");
		warehouseId = ProductDetailData
				.getString(IOInListDataAdapter.PARAM_WarehouseId);
		warehouseName = ProductDetailData
				.getString(IOInListDataAdapter.PARAM_WarehouseName);
		branchId = ProductDetailData
				.getString(IOInListDataAdapter.PARAM_BranchId);
		branchName = ProductDetailData
				.getString(IOInListDataAdapter.PARAM_BranchName);
		busiNo = ProductDetailData.getString(IOInListDataAdapter.PARAM_BusiNo);
		remark = ProductDetailData.getString(IOInListDataAdapter.PARAM_IORemark);
		if (ProductDetailData.has(IOInListDataAdapter.PARAM_CRId))
			crId = ProductDetailData.getString(IOInListDataAdapter.PARAM_CRId);
		if (ProductDetailData.has(IOInListDataAdapter.PARAM_CRName))
			crName = ProductDetailData
					.getString(IOInListDataAdapter.PARAM_CRName);
		if (ProductDetailData.has(IOInListDataAdapter.PARAM_CRType))
			crType = ProductDetailData
					.getString(IOInListDataAdapter.PARAM_CRType);
		busiType = ProductDetailData
				.getString(IOInListDataAdapter.PARAM_BusiType);
		
		if(ProductDetailData.has(IOInListDataAdapter.PARAM_IsSaleReturn))
			isSaleReturn = ProductDetailData.getBoolean(IOInListDataAdapter.PARAM_IsSaleReturn);
		
		ProductDetailData.getInt(IOInListDataAdapter.PARAM_WriteBack);

		((SearchDropDownView) findViewById(R.id.io_in_warehouse))
				.setText(BusiUtil.getNowVersionStr(ProductDetailData
						.getString(IOInListDataAdapter.PARAM_BranchName), ProductDetailData
						.getString(IOInListDataAdapter.PARAM_WarehouseName)));
		((SearchDropDownView) findViewById(R.id.busiNo)).setText(busiNo);
		((SearchDropDownView) findViewById(R.id.io_user))
				.setText(ProductDetailData
						.getString(IOInListDataAdapter.PARAM_IOUserName));
		((SearchDropDownView) findViewById(R.id.io_date))
				.setText(ProductDetailData
						.getString(IOInListDataAdapter.PARAM_BusiDate));
		((SearchDropDownView) findViewById(R.id.create_user))
				.setText(ProductDetailData
						.getString(IOInListDataAdapter.PARAM_CreateUserName));
		((SearchDropDownView) findViewById(R.id.create_date))
				.setText(ProductDetailData
						.getString(IOInListDataAdapter.PARAM_CreateDate));
		((TextView) findViewById(R.id.remark)).setText(StringUtil
				.replaceNullStr(ProductDetailData
						.getString(IOInListDataAdapter.PARAM_IORemark)));
		JSONArray DetailList = ProductDetailData.getJSONArray(IOInListDataAdapter.PARAM_DetailList);
		// Pages 1 and 3 turn each row into a map holding only the listItemKey keys. Page 2 passes
		// the raw array straight to fillInTab.
		if (1 == this.selectedTabType) {
			if (DetailList.length() > 0) {
				productListData.clear();
				for (int i = 0, j = DetailList.length(); i < j; i++) {
					Map<String, Object> productDetailInfo = new HashMap<String, Object>();
					for (String key : listItemKey) {
						if (DetailList.getJSONObject(i).has(key)) {
							Object obj = DetailList.getJSONObject(i).get(key);
							// JSON null and the text "null" are both stored as an empty string;
							// for example, a null ProductForm leaves no form part in the displayed
							// name.
							if (obj == null || "null".equals(obj.toString())) {
								productDetailInfo.put(key, "");
							} else {
								productDetailInfo.put(key, obj);
							}
						}
					}
					productListData.add(productDetailInfo);
				}
				fillDetailTab();
				tabList.get(0).findViewById(R.id.sv_one)
						.setVisibility(View.VISIBLE);
				tabList.get(0).findViewById(R.id.llNoDataRoot)
						.setVisibility(View.GONE);
			} else {
				tabList.get(0).findViewById(R.id.sv_one)
						.setVisibility(View.GONE);
				tabList.get(0).findViewById(R.id.llNoDataRoot)
						.setVisibility(View.VISIBLE);
				this.findViewById(R.id.llBtn)
						.setVisibility(View.GONE);
			}
		} else if (2 == this.selectedTabType) {
			if (DetailList.length() > 0) {
				tabList.get(1).findViewById(R.id.llNoDataRoot)
						.setVisibility(View.GONE);
				tabList.get(1).findViewById(R.id.sv_two)
						.setVisibility(View.VISIBLE);
				((LinearLayout) tabList.get(1).findViewById(R.id.two))
						.removeAllViews();
				fillInTab(DetailList);
			} else {
				tabList.get(1).findViewById(R.id.llNoDataRoot)
						.setVisibility(View.VISIBLE);
				tabList.get(1).findViewById(R.id.sv_two)
						.setVisibility(View.GONE);
			}
		} else if (3 == this.selectedTabType) {
			if (DetailList.length() > 0) {
				productListData.clear();
				for (int i = 0, j = DetailList.length(); i < j; i++) {
					Map<String, Object> productDetailInfo = new HashMap<String, Object>();
					for (String key : listItemKey) {
						if (DetailList.getJSONObject(i).has(key)) {
							Object obj = DetailList.getJSONObject(i).get(key);
							if (obj == null || "null".equals(obj.toString())) {
								productDetailInfo.put(key, "");
							} else {
								productDetailInfo.put(key, obj);
							}
						}
					}
					productListData.add(productDetailInfo);
				}

				tabList.get(2).findViewById(R.id.llNoDataRoot)
						.setVisibility(View.GONE);
				tabList.get(2).findViewById(R.id.sv_three)
						.setVisibility(View.VISIBLE);
				((LinearLayout) tabList.get(2).findViewById(R.id.three))
						.removeAllViews();
				// Reset before the rebuild so the count matches the rows, which all start
				// unchecked.
				checkedCount = 0;
				fillProductTab();
				tabList.get(2).findViewById(R.id.bottom_menu)
						.setVisibility(View.VISIBLE);
			} else {
				tabList.get(2).findViewById(R.id.llNoDataRoot)
						.setVisibility(View.VISIBLE);
				tabList.get(2).findViewById(R.id.sv_three)
						.setVisibility(View.GONE);
				tabList.get(2).findViewById(R.id.bottom_menu)
						.setVisibility(View.GONE);
			}
		}
		// The label goes back to select-all because a reload leaves no row checked.
		if(selectAllButton != null){
			selectAllButton.setText("全选");
		}
	}
	
	/**
	 * Keys missing from this list are dropped from detail rows, so any field later read from
	 * productListData must be added here.
	 */
	public void initListItemKey() {
		listItemKey.add(IOInListDataAdapter.PARAM_ProductForm);
		listItemKey.add(IOInListDataAdapter.PARAM_IOYCount);
		listItemKey.add(IOInListDataAdapter.PARAM_IONCount);
		listItemKey.add(IOInListDataAdapter.PARAM_IsDecimal);
		listItemKey.add(IOInListDataAdapter.PARAM_IOCount);
		listItemKey.add(IOInListDataAdapter.PARAM_UnitName);
		listItemKey.add(IOInListDataAdapter.PARAM_UnitId);
		listItemKey.add(IOInListDataAdapter.PARAM_Id);
		listItemKey.add(IOInListDataAdapter.PARAM_ProductName);
		listItemKey.add(IOInListDataAdapter.PARAM_ProductImg);
		listItemKey.add(IOInListDataAdapter.PARAM_SNList);
		listItemKey.add(IOInListDataAdapter.PARAM_ProductId);
		listItemKey.add(IOInListDataAdapter.PARAM_BusiDetailId);
		listItemKey.add(IOInListDataAdapter.PARAM_IORemark);
		listItemKey.add(IOInListDataAdapter.PARAM_RelateHasDetailIOId);
		listItemKey.add(IOInListDataAdapter.PARAM_SNManage);
		listItemKey.add(IOInListDataAdapter.PARAM_PropertyList);
		listItemKey.add(IOInListDataAdapter.PARAM_CurStoreCount);
		listItemKey.add("PTId");
		listItemKey.add("PackageDetail");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open sliding menu, but the key is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null result intent is ignored. Request 12 with result 20 carries a scanned product,
		// request 1 a warehouse choice, and request 21 with result 1 the chosen serial numbers.
		if (null == intent)
			return;
		if (12 == requestCode && 20 == resultCode) {

			// 扫码返回商品信息
			String productInfoStr = intent.getStringExtra("ProInfo");

			// The dialog is created once and reused, and its buttons are bound again on each scan
			// result.
			if (continueScanDialog == null) {
				continueScanDialog = BusiContinueScanProductDialog
						.createDialog(this);
			}

			if (StringUtil.isStringNotEmpty(productInfoStr)) {
				try {
					// A result text that does not parse leaves the earlier scanProductInfo in
					// place.
					scanProductInfo = new JSONObject(productInfoStr);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			((Button) continueScanDialog.findViewById(R.id.btn_continue_scan))
					.setOnClickListener(new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							continueScanDialog.dismiss();
							// 继续扫码
							Intent intent = new Intent(WiseActions.Scan_Action);
							intent.putExtra("IsBusiContinuousScan", true);
							intent.putExtra("WarehouseId", warehouseId);
							// Scanning continues with the same request code 12, so each new result
							// returns to this branch.
							startActivityForResult(intent, 12);
						}
					});

			((Button) continueScanDialog.findViewById(R.id.btn_done)).setOnClickListener(
					new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							continueScanDialog.dismiss();
							// 本次扫码完毕
						}
					});

			((Button) continueScanDialog.findViewById(R.id.sn_btn)).setOnClickListener(
					new OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
						}
					});
			continueScanDialog.show();
		} else if (1 == requestCode) {//仓库选择
    		warehouseId = intent.getStringExtra("Id");
    		branchName = intent.getStringExtra("BranchName");

			// The branch id is replaced only when the chosen one differs.
			if (!branchId.equals(intent.getStringExtra("BranchId"))) {
				branchId = intent.getStringExtra("BranchId");
			}
		}else if(10 != requestCode &&
					21 == requestCode &&
					resultCode == 1 &&
					intent != null && intent.hasExtra("SNList")) {
    		String txtSNList = intent.getStringExtra("SNList");
    		JSONArray jaSN = null;
    		if(StringUtil.isStringNotEmpty(txtSNList)){
    			try {
    				jaSN = new JSONArray(txtSNList);
    				// The returned serial list is stored into scanProductInfo, and its size is
    				// shown as the dialog count; an empty list leaves the count unchanged.
    				scanProductInfo.put("SNList", jaSN);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		if(jaSN!=null && jaSN.length()!=0){
    			continueScanDialog.setCount(jaSN.length()+"");
    		}
		}
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		// Registering here and unregistering in onStop ties the accelerometer listener to the
		// visible screen; a null sensor manager skips both steps.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 取消监听
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Opens the help page for this module; the shake message in messageHandler calls it.
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId",HelpCenterModuleIdConstant.In_Not_Detail);
		this.startActivity(intent);
	}

	/**
	 * Message 10 is the shake signal. It opens the help page unless one is already open.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				if (!BaseActivity.IsOpenHelpPage)
					shakeAction();
				break;
			}
		}
	};
	
	/**
	 * Serves the three fixed views in tabList. instantiateItem attaches a view and returns the
	 * view itself as its key, isViewFromObject compares by identity, and destroyItem detaches the
	 * view again. No state is saved or restored.
	 */
	public class TabPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public TabPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
	
	/**
	 * A swipe keeps selectedTabType, curentTabIndex and the indicator icons in step with the page,
	 * then reloads it. Page 2 also clears checkedCount because the not-received rows are rebuilt.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
				case 0:
					selectedTabType = 1;
					setCurrentTabIndex(0);
					allSelectIcon.setVisibility(View.VISIBLE);
					inSelectIcon.setVisibility(View.GONE);
					notInSelectIcon.setVisibility(View.GONE);
					
					refreshTabState();
					updateTabButtons();
					break;
				case 1:
					selectedTabType = 2;
					setCurrentTabIndex(1);
					allSelectIcon.setVisibility(View.GONE);
					inSelectIcon.setVisibility(View.VISIBLE);
					notInSelectIcon.setVisibility(View.GONE);
					updateTabButtons();
					refreshTabState();
					break;
				case 2:
					selectedTabType = 3;
					checkedCount = 0;
					setCurrentTabIndex(2);
					allSelectIcon.setVisibility(View.GONE);
					inSelectIcon.setVisibility(View.GONE);
					notInSelectIcon.setVisibility(View.VISIBLE);
					updateTabButtons();
					refreshTabState();
					break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}
}
