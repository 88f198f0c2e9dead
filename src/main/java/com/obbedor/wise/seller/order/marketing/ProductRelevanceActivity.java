/*
 * Shows the seller's product list for managing related products: a searchable, sortable,
 * filterable page whose rows can each be opened, given related products, or picked in a batch mode
 * for bulk add or clear. Search, sort changes, scans, category picks and the sliding filter menu
 * update fields such as SearchKey, sortOrder, classId and the label strings, then call reLoad;
 * query turns those fields into one queryMerchandiseListForRelate request, but only once
 * needReload has been set. Replies come back through handle, which dispatches on the action name
 * to append rows, refresh after bulk changes, or decide from the offline product count whether to
 * load at once. Batch mode keeps chosen row indices in selectedPositions, alongside
 * ProductRelevanceAdapter's static isEdit and IsAllSelect flags, which this class sets and clears.
 * The product selector's reply in onActivityResult joins those rows with the picked products into
 * one addManyProductRelation call.
 */
package com.obbedor.wise.seller.order.marketing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.OrderProductSelectProductActivity;
import com.obbedor.wise.seller.order.product.entity.RelativeProductEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen built on BaseListActivity: it overrides getLayout, getListDataAdapter,
 * initListItemKey, query and handle, and uses the inherited listData, adapter, curPageIndex and
 * slidingMenu.
 */
public class ProductRelevanceActivity extends BaseListActivity {
	/**
	 * Row index passed to the last addRelateProduct call; static, so it is shared by every
	 * instance and outlives the activity.
	 */
	public static int position;
	private LinearLayout searchLayout;
	/**
	 * Search text that query sends after trimming; static, so onCreate resets it to drop a value
	 * left by an earlier visit. It is set only on an explicit search or scan, not on each
	 * keystroke, though emptying the box clears it at once.
	 */
	public static String SearchKey = "";
	public EditText et_key;
	public static String buyCount;
	private SelectRank selectRank;
	/**
	 * Last array from selectRank.getstate: index 0 is the create-date order, 1 the code order and
	 * 2 the name order, as copied in rankBy.
	 */
	private String[] rankState;
	private String sortName, sortCode;
	private Button editButton, allSelectButton, cancelButton;
	private IntelligenceReletedProductDialog relateDialog;
	private SearchDropDownView serialStateView;
	private SearchDropDownView productStateView;
	private SearchDropDownView relateCountView;
	public String billCodeSave = "";
	public String product_state = "";
	public List<Map<String, Object>> selectedDataList = new ArrayList<Map<String, Object>>();
	public TitleBarView tilteBar = null;
	public String showZero = "1";
	SaleAndStorageBusiness saleAndStorageBusiness = null;
    CommonBusiness commonBusiness = null;
    SettingBusiness settingBusiness = null;
	private SearchDropDownView stopSearchView;
	
	List<String> labelTitles = new LinkedList<String>();
	List<OnClickListener> menuClickListeners = new LinkedList<OnClickListener>();	
	/**
	 * Indices into listData of the rows picked in batch mode, in pick order. onItemClick keeps
	 * each index at most once and select all refills it with 0 to size-1. Indices stop matching
	 * rows once listData changes, so each successful bulk change clears it before reloading.
	 */
	ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	
	/**
	 * The non-empty default makes query sort by CreateDate; sortName and sortCode only take effect
	 * when the rank view returns an empty first element.
	 */
	private String sortOrder = "desc";
	private String classId = ""; 
	/**是否允许从服务器取数据标志*/
	private boolean needReload = false;
	/**
	 * Comma-joined label names, rebuilt by query from newLabel, recommendLabel and hotLabel on
	 * every request.
	 */
	private String labelFilter = "";
	/**
	 * Each label string is either empty or its own fixed label text; the menu icons toggle between
	 * the two.
	 */
	private String newLabel = "";
	private String recommendLabel = "";
	private String hotLabel = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Static state survives across instances, so the search text and the adapter's edit and
		// select-all flags are reset before any view is built.
		SearchKey = "";
		ProductRelevanceAdapter.isEdit = false;
		ProductRelevanceAdapter.IsAllSelect = false;
		
		final SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL,
				Context.MODE_PRIVATE);
		// The intro flag is keyed per contact id, so each logged-in user sees it once; the flag is
		// written only when the dialog button is pressed, and the guide screen then opens.
		boolean isShowTipOnce = sp.getBoolean(
				BaseActivity.suffix + UserLoginInfo.getInstances().getContactId() + "IsShowRelated", false);
		if (!isShowTipOnce) {
			alert("当某个商品关联了其他商品后，则在您的网店中该商品详情页底部会展示关联的商品，且客户购买了该商品，下完订单后也会将关联的商品推荐给客户，最大程度的增加关联商品曝光率，刺激消费，提升销售额（最多可关联8种商品）。",
					"关联商品介绍", "知道了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sp.edit().putBoolean(BaseActivity.suffix + UserLoginInfo.getInstances().getContactId()
											+ "IsShowRelated", true).commit();
							Intent intent = new Intent();
							intent.setClass(ProductRelevanceActivity.this,ReletedProductGiude.class);
							startActivity(intent);
							dialog.dismiss();
						}
					}, true);
		}
		
		// initViews must run first because it creates saleAndStorageBusiness, which the next lines
		// use.
		initViews();		
		// Offline, loading waits for the product-count reply in handle, which either shows the
		// large-list tip or sets needReload and loads; online, loading starts here.
		if (!BusiUtil.isOnlinePattern()) {
			try {
				// 单机版先查询商品总数，商品过多时提醒使用查询功能
				saleAndStorageBusiness.queryProductCount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			needReload = true;
			reLoad();
		}
		// Cleared so onRestart does not reload until the flag is set true again.
		isRunReloadOnce = false;
	}
	
	@Override
	public void onRestart() {
		// Reloads at most once per setting of isRunReloadOnce, and before the base restart runs.
		if (isRunReloadOnce) {
			reLoad();
			isRunReloadOnce = false;
		}
		super.onRestart();
	}
	
	private void initViews() {
		// Page size for the list; query also passes APPConstants.PageMinSize as the request page
		// size.
		nowPageSize = APPConstants.PageMinSize;
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		settingBusiness = new SettingBusiness(this);
		
		// Shown by the smart-relate title button until the contact's IsShowRelatedDialog flag is
		// set.
		relateDialog = IntelligenceReletedProductDialog.createDialog(this);
		initTitleBar();
		
		product_state  = "1";
		et_key = (EditText)findViewById(R.id.search_key);
		if (2 == BusiUtil.getProductType())
			et_key.setHint("商品名称、编号、条形码、规格、备注");
		searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		// Lets the search container draw its children's pressed and focused states.
		searchLayout.setAddStatesFromChildren(true);
		selectRank = (SelectRank) findViewById(R.id.select_rank);
		selectRank.setViewGone(3);
		
		if (!BusiUtil.isOnlinePattern()) {
			selectRank.setViewGone(2);
		}
		
		// Each sort change copies the rank state into the three sort fields, forces needReload and
		// reloads.
		selectRank.setrank(new SelectRank.Rank() {
			@Override
			public void rankBy() {
				rankState = selectRank.getstate();
				sortOrder = rankState[0];
				sortName = rankState[2];
				sortCode = rankState[1];
				needReload = true;
				reLoad();
			}
		});
		
		// Tapping the rank bar swaps to the search box and opens the keyboard; the iv_rank icon
		// below swaps back, hides the keyboard and reloads with the current sort.
		findViewById(R.id.ll_search_rank).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRank.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				et_key.setFocusable(true);
				et_key.setFocusableInTouchMode(true);
				et_key.requestFocus();
				AndroidUtil.showSoftInputFromWindow(ProductRelevanceActivity.this);				
			}
		});
		
		findViewById(R.id.iv_rank).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRank.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);							
				needReload = true;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
				reLoad();
			}
		});
		
		//处理输入监听
		et_key.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only emptying the box changes SearchKey here; typed text is applied when the
				// search key is pressed.
				if(StringUtil.isStringEmpty(et_key.getText().toString())){
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
					SearchKey = "";
				}
				else{
					findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		
		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// IME_ACTION_UNSPECIFIED equals IME_NULL, the id sent for a hardware Enter, so
				// that key also searches.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED||actionId == EditorInfo.IME_ACTION_GO) {
					
					// isSearching blocks repeat submits until handle clears it on a successful
					// list reply.
					if(!isSearching){
						isSearching = true;
						SearchKey = et_key.getText().toString();
						needReload = true;
						reLoad();
					}	
	        	}
				// Returning false lets the default editor action run as well.
				return false;
			}
		});
		
		findViewById(R.id.btn_clear_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reloads without setting needReload; query only sends a request when it is
				// already true.
				et_key.setText("");
				SearchKey = "";
				reLoad();
			}
		});
		
		findViewById(R.id.btn_bar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0; onActivityResult puts the scanned code in the search box and
				// reloads.
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");				
				intent.putExtra("Searchkey", true);
				startActivityForResult(intent, 0);
			}
		});
		setupMenu();
	}

    /**
     * Rebuilds the title bar and its listeners. It is called again after leaving batch mode, which
     * puts back the finishing left-button listener replaced during batch mode.
     */
    private void initTitleBar(){
    	editButton = (Button) findViewById(R.id.btnEdit);
    	allSelectButton = (Button) findViewById(R.id.btnAllSelect);
    	cancelButton = (Button) findViewById(R.id.btnCancel);
        findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
    	((Button)findViewById(R.id.btnSave)).setText("批量操作");
    	tilteBar = (TitleBarView) this.findViewById(R.id.titleBar);
        tilteBar.setTitle("关联商品");
        
        // Needs editButton and cancelButton assigned above; cancelButton is read inside.
        refreshEditColors();
        
        tilteBar.setBtnRightFirst(R.drawable.relete_product_titel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL,
						Context.MODE_PRIVATE);
				// Until this per-contact flag is set, the smart-relate dialog opens; once set,
				// system config 17 is saved as 1 and, on success,
				// LoginActivity.IsAutoProductRelate is set and the smart-relate screen opens.
				boolean isShowTip = sp.getBoolean(UserLoginInfo.getInstances().getContactId()+"IsShowRelatedDialog", false);
				if(!isShowTip){
					relateDialog.show();
				}else{
					JSONObject data = new JSONObject();
					try {
						data.put("ConfigCode", "17");
						data.put("ConfigValue", "1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					AsyncRequestUtil.getInstance(ProductRelevanceActivity.this).request(APPUrl.URL_SaveSysConfig, data, new SuccessCallBack() {
						@Override
						public void onSuccess(JSONObject data) {
							LoginActivity.IsAutoProductRelate = true;
							Intent intent = new Intent();
							intent.setClass(ProductRelevanceActivity.this,IntelligenceReletedProduct.class);
							startActivity(intent);
						}
					});
				}
			}
		},"智能关联");
        
        // Menu titles and listeners are paired by index, so both lists must stay in the same
        // order.
        List<String> mResMenu = new LinkedList<String>();
        mResMenu.add("按分类查看");
		mResMenu.add("筛选");

        List<OnClickListener> mOnClickMenu = new LinkedList<OnClickListener>();
        mOnClickMenu.add(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();
				intent.putExtra("ClassId", classId);
				intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
				intent.setAction(WiseActions.ProductClassList_Action);
				// Request code 2; the chosen ClassId comes back in onActivityResult and triggers a
				// reload.
				startActivityForResult(intent, 2);
				
				tilteBar.popupWindow.dismiss();
			}
		});
		mOnClickMenu.add(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				tilteBar.popupWindow.dismiss();
				// Opens the sliding filter menu built in setupMenu.
				slidingMenu.toggle();
			}
		});
		
        tilteBar.setBtnRightThird(R.drawable.title_more_btn, mOnClickMenu, mResMenu, "更多");    
        
        tilteBar.btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the inherited serial-number selections before leaving, as the back-key
				// path in onKeyDown also does for perSelectedSerialIds.
				perSelectedSerialIds = null;
    			snJSONArrayPerMerchandise = null;
				finish();
			}
		});
        
        findViewById(R.id.btnSave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL,
						MODE_PRIVATE);
				// First press shows the batch tip and enters batch mode only after it is
				// acknowledged; later presses enter at once. Both paths make the same switch:
				// adapter edit flag on, action bar shown, batch button hidden, title set to
				// cancel, left button leaving batch mode.
				boolean isShowTipOnce = sp.getBoolean(suffix + UserLoginInfo.getInstances().getContactId()
						+ "IsShowBatchEdit", false);
				if (!isShowTipOnce) {
					alert("批量操作支持批量修改和清空关联商品：\n批量修改关联商品会将之前的关联关系解除后部重新添加关联商品；\n批量清空关联商品会将选择的商品关联关系全部解除；",
									"温馨提示", "知道了",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											sp.edit().putBoolean(
															suffix+ UserLoginInfo.getInstances().getContactId()+ "IsShowBatchEdit", true)
													.commit();
											ProductRelevanceAdapter.isEdit = true;
							    			tilteBar.setBtnRightFirst(false);
							    			tilteBar.setTitle("取消");
							    			tilteBar.setTitleBackNo(false);
							    			adapter.notifyDataSetChanged();
											findViewById(R.id.ll_more_btn).setVisibility(View.VISIBLE);
											findViewById(R.id.btnSave).setVisibility(View.GONE);
											tilteBar.setBtnLeftOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													resetEditMode();
							    					adapter.notifyDataSetChanged();
							    					initTitleBar();
												}
											});
										}
									}, true);
				}else{
					ProductRelevanceAdapter.isEdit = true;
	    			adapter.notifyDataSetChanged();
					findViewById(R.id.ll_more_btn).setVisibility(View.VISIBLE);
					findViewById(R.id.btnSave).setVisibility(View.GONE);
					tilteBar.setBtnRightFirst(false);
	    			tilteBar.setTitle("取消");
	    			tilteBar.setTitleBackNo(false);
	    			tilteBar.setBtnLeftOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							resetEditMode();
	    					adapter.notifyDataSetChanged();
	    					initTitleBar();
						}
					});
				}
				
				// The three batch button listeners are reassigned on every press of the batch
				// button; each reads selectedPositions at click time.
				editButton.setOnClickListener(new OnClickListener() {							
					@Override
					public void onClick(View v) {
						// Batch edit opens the selector with an empty list and an emptied
						// relatedIds, so every picked product is sent as new when request 1
						// returns.
						if(selectedPositions.size()>0){							
							ArrayList<RelativeProductEntity> productList = new ArrayList<RelativeProductEntity>();
							relatedIds.clear();
							Intent intent = new Intent(ProductRelevanceActivity.this,OrderProductSelectProductActivity.class);
							intent.putExtra("ProductList",productList);
							startActivityForResult(intent,1);
						}
					}
				});
				
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(selectedPositions.size()>0){
							confirm("温馨提示", "确认清空选择商品的关联关系", "确认","取消",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,int which) {
									// Joins the selected rows' product ids: rows 0 and 2 with ids
									// A and C give ",A,C", and the substring drops the leading
									// comma to "A,C". The reply comes back to handle as
									// ACT_ClearProductRelation.
									String productIds = "";
									for (int index = 0; index < selectedPositions.size(); index++) {
										Map<String, Object> selectedMap = listData.get(selectedPositions.get(index));
				    					productIds += "," + selectedMap.get(ProductAddLabelAdapter.PARAM_ProductId);
									}
				    				if(!productIds.isEmpty()){
				    					productIds = productIds.substring(1,productIds.length());
				    				}
				    				saleAndStorageBusiness.clearManyProductRelation(productIds);
								}
							},new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,int arg1) {
									arg0.dismiss();
								}
							});
						}
					}
				});
				
				allSelectButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Select all leaves every row position in selectedPositions once; deselect
						// all empties it.
						if(ProductRelevanceAdapter.IsAllSelect){
							selectedPositions.clear();
							ProductRelevanceAdapter.IsAllSelect = false;
							adapter.notifyDataSetChanged();
							allSelectButton.setText("全选");
						}else{
							ProductRelevanceAdapter.IsAllSelect = true;
							selectedPositions.clear();
							for(int i=0;i<listData.size();i++){
								addRelatePosition(i);
							}
							adapter.notifyDataSetChanged();
							allSelectButton.setText("取消全选");
						}
						// Button colors follow whether any row is now selected.
						refreshEditColors();
					}
				});
			}
		});
    }
    
    /**
     * Edit and clear buttons look active only while at least one row is selected.
     */
    private void refreshEditColors() {
    	if (selectedPositions.size() > 0) {
    		((Button) findViewById(R.id.btnEdit)).setTextColor(getResources().getColor(R.color.text_color_six));
    		cancelButton.setTextColor(getResources().getColor(R.color.red));
    	} else {
    		((Button) findViewById(R.id.btnEdit)).setTextColor(getResources().getColor(R.color.text_color_four));
    		cancelButton.setTextColor(getResources().getColor(R.color.text_color_four));
    	}
    }
    
    /**
     * Leaves batch mode and drops all selections but does not redraw; callers follow with
     * notifyDataSetChanged or a reload, and initTitleBar to restore the title bar.
     */
    private void resetEditMode() {
    	ProductRelevanceAdapter.isEdit = false;
		ProductRelevanceAdapter.IsAllSelect = false;
		selectedPositions.clear();
		allSelectButton.setText("全选");
		tilteBar.setTitleBackNo(true);
    	findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_more_btn).setVisibility(View.GONE);
    }

	/**
	 * Builds the sliding filter menu. Label icons and drop-downs only change local state; nothing
	 * is requested until the finish button calls reLoad, and query then reads every filter.
	 */
	private void setupMenu(){
        slidingMenu = initSlidingMenu(R.layout.merchandise_list_menu);
        menuroot = this.slidingMenu.getMenu();
        
        final ImageView newLabelIcon = (ImageView) menuroot.findViewById(R.id.iv_label_new);
        final ImageView recommendIcon = (ImageView) menuroot.findViewById(R.id.iv_label_recommendation);
        final ImageView hotIcon = (ImageView) menuroot.findViewById(R.id.iv_label_hot);
        
        OnClickListener onTagClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each icon toggles its label between empty and its fixed text and swaps between
				// the selected and normal image.
				switch (v.getId()) {
				case R.id.iv_label_new:
					if(newLabel.equals("新品")){
						newLabelIcon.setImageResource(R.drawable.order_product_label_new_n);
						newLabel = "";
					}else{					
						newLabel = "新品";
						newLabelIcon.setImageResource(R.drawable.order_product_label_new_s);
					}
					break;
				case R.id.iv_label_recommendation:
					if(recommendLabel.equals("推荐")){
						recommendIcon.setImageResource(R.drawable.order_product_label_recommendation_n);
						recommendLabel = "";
					}else{
						recommendLabel = "推荐";
						recommendIcon.setImageResource(R.drawable.order_product_label_recommendation_s);
					}
					break;
				case R.id.iv_label_hot:
					if(hotLabel.equals("热销")){
						hotLabel = "";
						hotIcon.setImageResource(R.drawable.order_product_label_hot_n);
					}else{
						hotLabel = "热销";
						hotIcon.setImageResource(R.drawable.order_product_label_hot_s);
					}
					break;
				default:
					break;
				}
			}
		};

		newLabelIcon.setOnClickListener(onTagClickListener);
		recommendIcon.setOnClickListener(onTagClickListener);
		hotIcon.setOnClickListener(onTagClickListener);
		
		//显示标签
		menuroot.findViewById(R.id.ll_label).setVisibility(View.VISIBLE);
		//隐藏商品分类
		menuroot.findViewById(R.id.product_class).setVisibility(View.GONE);
		productStateView = (SearchDropDownView) menuroot.findViewById(R.id.sddv_product_state);
		productStateView.setVisibility(View.VISIBLE);
		
		relateCountView = (SearchDropDownView) menuroot.findViewById(R.id.relate_product_count);
		relateCountView.setVisibility(View.VISIBLE);
		
        stopSearchView = (SearchDropDownView)menuroot.findViewById(R.id.product_stop_search);
        
        serialStateView = (SearchDropDownView) menuroot.findViewById(R.id.serial_state);
		// The serial-number filter appears only for accounts with serial numbers turned on.
		if (UserLoginInfo.getInstances().getIsOpenSN()) {
			serialStateView.setVisibility(View.VISIBLE);
		} else {
			serialStateView.setVisibility(View.GONE);
		}
        
        menuroot.findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets labels and drop-downs without reloading; the stop filter goes to "0"
				// rather than empty.
				labelFilter = "";
				newLabelIcon.setImageResource(R.drawable.order_product_label_new_n);
				newLabel = "";
				recommendIcon.setImageResource(R.drawable.order_product_label_recommendation_n);
				recommendLabel = "";
				hotIcon.setImageResource(R.drawable.order_product_label_hot_n);
				hotLabel = "";
				
				serialStateView.setText("");
				stopSearchView.setText("0");				
				productStateView.setText("");
				relateCountView.setText("");
			}
		});
        
        menuroot.findViewById(R.id.finish_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies the filters; query sends only if needReload is already true.
				reLoad();
			}
		});
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Request 1 returns from the product selector opened by addRelateProduct or by the batch
    	// edit button.
    	if(requestCode == 1 && resultCode == 1){
			ArrayList<RelativeProductEntity> productList = (ArrayList<RelativeProductEntity>) intent.getSerializableExtra("ProductList");
			String productIds = "";
			for (RelativeProductEntity relativeProductEntity : productList) {
				// Ids already in relatedIds are skipped, so only new relations are sent.
				// relatedIds holds what the last addRelateProduct call collected for its row, and
				// is empty for a batch edit.
				if(!relatedIds.contains(relativeProductEntity.getProductId())){//去掉已经关联过的id
					// Example: picked A, B and C with relatedIds holding B gives ",A,C", trimmed
					// below to "A,C".
					productIds += "," + relativeProductEntity.getProductId();
				}				
			}
			if (!productIds.isEmpty()) {
				productIds = productIds.substring(1,productIds.length());
			}
			//关联在当前列表已经选择的所有的商品
			String selectProductIds = "";
			// The rows that receive the relations are those in selectedPositions, joined the same
			// way.
			for (int index = 0; index < selectedPositions.size(); index++) {
				Map<String, Object> selectedMap = listData.get(selectedPositions.get(index));
				selectProductIds += "," + selectedMap.get(ProductAddLabelAdapter.PARAM_ProductId);
			}
			if (!selectProductIds.isEmpty()) {
				selectProductIds = selectProductIds.substring(1,selectProductIds.length());
			}
			
			// The reply comes back to handle as ACT_AddProductRelation.
			saleAndStorageBusiness.addManyProductRelation(selectProductIds,productIds);
		}else if(requestCode == 333){
			// Request 333 finishes the screen whatever the result code.
			finish();
		}else if(requestCode == 41 && resultCode == 1){// 选择商品状态
			// Drop-down replies carry the value under Type and its display text under TypeStr.
			productStateView.setText(intent.getStringExtra("Type"),intent.getStringExtra("TypeStr"));
		}else if(requestCode == 46 && resultCode == 1){// 选择关联商品数量
			relateCountView.setText(intent.getStringExtra("Type"),intent.getStringExtra("TypeStr"));
		}else if(requestCode == 0 && resultCode == Activity.RESULT_OK){
			String scanResult = intent.getStringExtra("SCAN_RESULT");//扫描出来的号码
			et_key.setText(scanResult);
			SearchKey = et_key.getText().toString();
			needReload = true;
			reLoad();
		}else if(requestCode == 2 && resultCode == 1){//选择分类
			classId = intent.getStringExtra("ClassId");
			reLoad();
		}else if(requestCode == 101 && resultCode == 30){
			// Serial-state replies use request 101 with result code 30 and Id and Name extras.
			serialStateView.setText(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
		}
	}
	
	@Override
	public void query(){
		// Without needReload the call does nothing, not even the base query. needReload is only
		// ever set true in this class, so after the first load every reload sends a request.
		if(needReload){
			try {
				String sortBy = "";
				String sortType = "";
				// Only one sort is sent, the first non-empty of sortOrder, sortName and sortCode;
				// since sortOrder starts as "desc", CreateDate wins until the rank view returns an
				// empty first element.
				if(StringUtil.isStringNotEmpty(sortOrder)){
					sortBy = "CreateDate";
					sortType = sortOrder;
				}else if(StringUtil.isStringNotEmpty(sortName)){
					sortBy = "ProductName";
					sortType = sortName;
				}else if(StringUtil.isStringNotEmpty(sortCode)){
					sortBy = "ProductCode";
					sortType = sortCode;
				}
				// Example: with new and hot selected this gives "新品,热销," and the trim drops the
				// trailing comma to "新品,热销"; with none selected it stays empty.
				labelFilter = (StringUtil.isStringEmpty(newLabel)?"":newLabel + ",")
				+ (StringUtil.isStringEmpty(recommendLabel)?"":recommendLabel + ",")
				+ (StringUtil.isStringEmpty(hotLabel)?"":hotLabel + ",");
				if(StringUtil.isStringNotEmpty(labelFilter)){
					labelFilter = labelFilter.substring(0,labelFilter.length()-1);
				}
				// curPageIndex, from the base class, picks the page; SearchKey is trimmed so stray
				// spaces are not sent.
				saleAndStorageBusiness.queryMerchandiseListForRelate("1", stopSearchView.getText(),
						serialStateView.getSelectValue(), SearchKey.trim(), classId, curPageIndex,
						APPConstants.PageMinSize, sortBy, sortType,
						productStateView.getSelectValue(), labelFilter,"","",relateCountView.getSelectValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.query();
		}		
	}

	
	
	@Override
	public int getLayout() {
		return R.layout.merchandise_list;
	}

	@Override
	public void handle(Object msgObj, MessageType handlerType) {
		try{
			if(msgObj instanceof BusinessData){
				BusinessData busiData = (BusinessData) msgObj;				
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){			
					if("QueryMerchandiseList".equals(busiData.getActionName())){
						// Appends the page, then ends the search lock, moves focus to
						// request_focus, and closes the filter menu if open.
						addData(busiData, "");
						
						isSearching = false;
						findViewById(R.id.request_focus).requestFocus();
						
						if(this.slidingMenu.isMenuShowing())
							slidingMenu.toggle();	
					}else if ("ACT_ClearProductRelation".equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(this, "清空关联商品成功", Toast.LENGTH_SHORT);
						// After a bulk clear the old indices no longer match rows, so selection
						// and batch mode are reset before reloading.
						selectedPositions.clear();
						resetEditMode();
						reLoad();
						initTitleBar();
					}else if ("ACT_Bill_QueryProductCount".equals(busiData.getActionName())) {
						//单机商品过多时，提醒使用查询功能
						if(busiData.getData().getInt("Data") > APPConstants.maxProductCount){
							findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
							et_key.requestFocus();
							new Timer().schedule(new TimerTask() {
								public void run() {
									InputMethodManager inputManager =
											(InputMethodManager) et_key.getContext().
											getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.showSoftInput(et_key, 0);
								}
							},600);
							searchLayout.setVisibility(View.VISIBLE);
							selectRank.setVisibility(View.GONE);
						}else{
							needReload = true;
							reLoad();
						}
					}else if ("ACT_AddProductRelation".equals(busiData.getActionName())) {
						AndroidUtil.showToastMessage(this, "批量修改关联商品成功", Toast.LENGTH_SHORT);
						selectedPositions.clear();
						// Same reset as resetEditMode, plus each row's IsSelect is set to "0"
						// before the reload.
						ProductRelevanceAdapter.isEdit = false;
						ProductRelevanceAdapter.IsAllSelect = false;
						for(int i=0;i<listData.size();i++){
							listData.get(i).put("IsSelect", "0");
						}
						allSelectButton.setText("全选");
				    	findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_more_btn).setVisibility(View.GONE);
						reLoad();
						tilteBar.setTitleBackNo(true);
						initTitleBar();
					}
				}else{
					// Retry shows the list again and calls onRefresh; cancel leaves the screen as
					// it is.
					if("QueryMerchandiseList".equals(busiData.getActionName())
							&& BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
						
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialogInterface, int i) {
			                	mPullDownView.setVisibility(View.VISIBLE);
				        		llNoDataRoot.setVisibility(View.GONE);
				        		onRefresh();
			                }
			            }, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialogInterface, int i) {
			                	
			                }
			            });
					}else{				
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// In batch mode a tap toggles the row: a linear scan of selectedPositions finds it, and
		// the check icon is set on the tapped view directly. Otherwise the row's relation details
		// open by ProductId.
		Map<String, Object> currentMap = listData.get(position);
		if(ProductRelevanceAdapter.isEdit){
			boolean isSelected = false;
			for (int i = 0; i < selectedPositions.size(); i++) {
				// Integer.equals against the boxed int position compares values, not identity.
				if(selectedPositions.get(i).equals(position)){
					isSelected = true;
					ImageView chckBox = (ImageView) view.findViewById(R.id.iv_check);
			    	chckBox.setBackground(getResources().getDrawable(R.drawable.class_uncheck));
					// Passes i, the index in selectedPositions, not the row position.
					removeRelatePosition(i);
					break;
				}
			}
			if(!isSelected){
				ImageView chckBox = (ImageView) view.findViewById(R.id.iv_check);
	    		chckBox.setBackground(getResources().getDrawable(R.drawable.class_check));
				addRelatePosition(position);
	    	}
		}else{
			Intent intent = new Intent();
			intent.setClass(this, ProductReletedDetailActivity.class);
			intent.putExtra("ProductId",currentMap.get(ProductAddLabelAdapter.PARAM_ProductId).toString());
			startActivity(intent);			
		}
	}
	
	/**
	 * Fetches one product's related products, stores them in its row map as RelateProducts with
	 * HasShown true, then redraws the list; addRelateProduct later reads that array.
	 */
	public void requestSingleProductRelation(final Map<String, Object> productMap) {
		JSONObject data = new JSONObject();
		try {
			data.put("ProductId", productMap.get(ProductAddLabelAdapter.PARAM_ProductId).toString());
			AsyncRequestUtil.getInstance(this).request(APPUrl.URL_QUERY_COMMODITY_RELATE, data, new SuccessCallBack() {
				@Override
				public void onSuccess(JSONObject data) throws JSONException {
					JSONArray relatedArray = data.getJSONObject("Data").getJSONArray("RelateProductList");
					productMap.put("RelateProducts", relatedArray);
					productMap.put("HasShown", true);
					adapter.notifyDataSetChanged();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes one relation by id and then refetches that product's relations, so the row shows the
	 * updated list.
	 */
	public void clearProductRelation(final Map<String, Object> productMap, String relationId) {
		try {
			JSONObject data = new JSONObject();
			data.put("RelationId", relationId);
			AsyncRequestUtil.getInstance(this).request(APPUrl.URL_ClearProductRelation, data, new SuccessCallBack() {
				@Override
				public void onSuccess(JSONObject data) {
					requestSingleProductRelation(productMap);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// isOpenSn comes from the base class.
		return new ProductRelevanceAdapter(this, listData,isOpenSn);
	}

	@Override
	public void initListItemKey() {
		// Registers in the inherited listItemKey the field names for product rows; PARAM_ProductId
		// is the key read back by the row click, the batch buttons and onActivityResult.
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductId);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductCode);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductName);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductUnit);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductUnitName);		
		listItemKey.add(ProductAddLabelAdapter.PARAM_CurStoreCount);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductCostPrice);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductSalePrice);
		listItemKey.add(ProductAddLabelAdapter.PARAM_StoreWarnning);
		listItemKey.add(ProductAddLabelAdapter.PARAM_SN_MANAGE);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductForm);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ClassName);
		listItemKey.add(ProductAddLabelAdapter.PARAM_StrPropertyValue);
		listItemKey.add(ProductAddLabelAdapter.PARAM_AvgCostPriceStr);
		listItemKey.add(ProductAddLabelAdapter.PARAM_InitStockAmt);
		listItemKey.add(ProductAddLabelAdapter.PARAM_InitStockCount);
		listItemKey.add(ProductAddLabelAdapter.PARAM_IsDecimal);
		listItemKey.add(ProductAddLabelAdapter.PARAM_LowSalePrice);
		listItemKey.add(ProductAddLabelAdapter.PARAM_LowStockCount);
		listItemKey.add(ProductAddLabelAdapter.PARAM_HighStockCount);
		listItemKey.add(ProductAddLabelAdapter.PARAM_PropertyList);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductImg);
		listItemKey.add(ProductAddLabelAdapter.PARAM_BarCode);
		listItemKey.add(ProductAddLabelAdapter.PARAM_ProductRemark);
		listItemKey.add(ProductAddLabelAdapter.PARAM_LowerStock);
		listItemKey.add(ProductAddLabelAdapter.PARAM_HighStock);
		listItemKey.add("PFPrice");
		listItemKey.add("IsShelf");
		listItemKey.add("MaxPFPrice");
		listItemKey.add("MaxProductUnitName");
		listItemKey.add("ProductState");
		listItemKey.add("RelationProductCount");
		listItemKey.add("ProductLabel");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the menu open, back closes it. In edit mode back leaves edit mode and is consumed.
		// Otherwise the base class handles the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && this.slidingMenu.isMenuShowing()){
			this.slidingMenu.toggle();
		}else if(keyCode == KeyEvent.KEYCODE_BACK && ProductRelevanceAdapter.isEdit){
			resetEditMode();
			adapter.notifyDataSetChanged();
			initTitleBar();
		}else{		
			// Serial selections are dropped only for the back key, before the base class handles
			// it.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				perSelectedSerialIds = null;
			}
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void setNoData(boolean isNoData) {
		// When isNoData is true, the empty-state image replaces the list. The large-list tip is
		// hidden in both cases.
		if (isNoData) {
			llNoDataRoot.setImageResource(R.drawable.no_data_img);
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
		if (findViewById(R.id.large_tip) != null) {
			findViewById(R.id.large_tip).setVisibility(View.GONE);
		}
	}

	/**
	 * Filled by addRelateProduct and emptied by the batch edit button.
	 */
	private Set<String> relatedIds = new HashSet<String>();
	/**
	 * Opens the selector for one row with its current relations preloaded. The row must already
	 * hold the RelateProducts array stored by requestSingleProductRelation; its ids go into
	 * relatedIds so the reply adds only new ones.
	 */
	public void addRelateProduct(int position) {
		ProductRelevanceActivity.position = position; 
		relatedIds.clear();
		ArrayList<RelativeProductEntity> productList = new ArrayList<RelativeProductEntity>();
		String productId = listData.get(position).get("ProductId").toString();
		JSONArray array = (JSONArray) listData.get(position).get("RelateProducts");
		for (int j = 0; j < array.length(); j++) {
			JSONObject jo = null;
			try {
				jo = array.getJSONObject(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RelativeProductEntity entity = new RelativeProductEntity();
			entity.setData(jo);
			relatedIds.add(entity.getProductId());
			productList.add(entity);
		}
		Intent intent = new Intent(this,OrderProductSelectProductActivity.class);
		intent.putExtra("ProductList",productList);
		intent.putExtra("ProductId", productId);
		// Request 1, handled together with batch edits in onActivityResult.
		startActivityForResult(intent,1);
	}

	/**
	 * Appends without a duplicate check; onItemClick checks first and select all clears the list
	 * before refilling it.
	 */
	public void addRelatePosition(int position) {
		selectedPositions.add(position);
		refreshEditColors();
	}
	
	/**
	 * Takes an index into selectedPositions; remove(int) on this list removes by index, not by
	 * value.
	 */
	public void removeRelatePosition(int selectedIndex) {
		selectedPositions.remove(selectedIndex);
		refreshEditColors();
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller alter this screen's selection.
	 */
	public ArrayList<Integer> getPositionList() {
		return selectedPositions;
	}
}
