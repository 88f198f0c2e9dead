/*
 * Lets the user pick a person from one of two paged lists, an employee tab and a shop-guide tab,
 * and hands the choice back to the caller. The IsEmployee extra picks the starting tab, and
 * onCreate builds the views and queries that tab. Results arrive through handle, which passes them
 * to the base class's addData. Tapping a tab button or swiping moves the ViewPager, whose listener
 * flips isEmployee and loads a tab not loaded before. The isEmployee flag is shared state that
 * chooses which list, key set, page index and load flag each method uses, and tapping a row
 * finishes with result code 3.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BankAccountListAdapter;
import com.obbedor.wise.seller.adapter.CommonHasHeadSelectListAdapter;
import com.obbedor.wise.seller.adapter.SelectOperatorListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;

public class SelectOperaterListActivity extends BaseTabListActivity implements
        View.OnClickListener {
	private ViewPager vPager;
	/**
	 * True means tab 0 (employee) and false means tab 1 (shop guide). It is changed by tab clicks
	 * and page swipes, and is returned to the caller with the selection.
	 */
	private boolean isEmployee = true;
	SaleAndStorageBusiness business = null;
	private ImageView employeeSelectIcon,shopGuideSelectIcon;
	private TitleBarView titleBar;
	/**
	 * Preset from the SelectedId extra so the adapter can mark the current choice, then
	 * overwritten with the tapped row's user id.
	 */
	private String selectedId = "";
	private String selectedName = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that overridden hooks which branch on isEmployee, such as
        // InitViewPager and getListDataAdapter, see the caller's tab if the base class calls them
        // during creation. A missing extra means the employee tab.
        isEmployee = getIntent().getBooleanExtra("IsEmployee",true);
        super.onCreate(savedInstanceState);
        initViews();
		query();
    }
    
    private void initViews(){
    	
    	employeeSelectIcon = (ImageView)findViewById(R.id.employee_select);
    	shopGuideSelectIcon = (ImageView)findViewById(R.id.shopguide_select);
    	// Must come after the two findViewById calls above, since it sets visibility on both
    	// icons.
    	updateTabStyle();
    	vPager = (ViewPager)findViewById(R.id.vPager);
    	
    	titleBar = (TitleBarView)findViewById(R.id.titleBar);
    	titleBar.setTitle("选择经手人");
    	
    	findViewById(R.id.employee_btn).setOnClickListener(this);
    	findViewById(R.id.shopguide_btn).setOnClickListener(this);
    	// Created here, before onCreate calls query, which sends its request through this object.
    	business = new SaleAndStorageBusiness(this); 
    }

	@Override
	public void InitViewPager() {
		
		// Starts on the page for the requested tab: 0 for employees, 1 for shop guides.
		if(isEmployee){
			curentTabIndex = 0;
		}else{
			curentTabIndex = 1;
		}

		// ViewPager对应的view列表
		vPager = (ViewPager) findViewById(R.id.vPager); 
		LayoutInflater mInflater = getLayoutInflater();

		// Two pages are built from the same layout, one per tab, in the index order used by
		// curentTabIndex.
		tabList.add(mInflater.inflate(R.layout.custom_supplier_inner_list, null));
		tabList.add(mInflater.inflate(R.layout.custom_supplier_inner_list, null));

		vPager.setAdapter(new TabPagerAdapter(tabList));
		vPager.setCurrentItem(curentTabIndex);

		// Swipes go through MyOnPageChangeListener, which keeps isEmployee, the tab style and lazy
		// loading in step with the visible page.
		vPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	private void updateTabStyle() {
		if(isEmployee){
			employeeSelectIcon.setVisibility(View.VISIBLE);
			shopGuideSelectIcon.setVisibility(View.GONE);
			((Button)findViewById(R.id.employee_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.shopguide_btn)).setTextColor(getResources().getColor(R.color.black));
		}else{
			employeeSelectIcon.setVisibility(View.GONE);
			shopGuideSelectIcon.setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.employee_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.shopguide_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}

    @Override
    public void reLoad() {
    	super.reLoad();
    }
    
    @Override
    public int getLayout() {
        return R.layout.select_operater_list;
    }

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		selectedId = getIntent().getStringExtra("SelectedId");
		// Both tabs use the same adapter type and differ only in the backing list. SelectedId is
		// passed so the preselected person can be marked.
		return isEmployee?new SelectOperatorListAdapter(this, listData_one,selectedId):new SelectOperatorListAdapter(this, listData_two,selectedId);
	}
	
	@Override
	public void initListItemKey(){
		// Only the current tab's key list is rebuilt; both branches add the same seven keys in the
		// same order.
		if(isEmployee){
			listItemKey_one.clear();
			listItemKey_one.add(CommonHasHeadSelectListAdapter.PARAM_BranchId);
			listItemKey_one.add(CommonHasHeadSelectListAdapter.PARAM_BranchName);
			listItemKey_one.add(CommonHasHeadSelectListAdapter.PARAM_WarehouseId);
			listItemKey_one.add(CommonHasHeadSelectListAdapter.PARAM_WarehouseName);	
			listItemKey_one.add(CommonHasHeadSelectListAdapter.PARAM_DefaultOption);
			listItemKey_one.add(CommonHasHeadSelectListAdapter.PARAM_UserId);
			listItemKey_one.add(CommonHasHeadSelectListAdapter.PARAM_UserName);
		}else{
			listItemKey_two.clear();
			listItemKey_two.add(CommonHasHeadSelectListAdapter.PARAM_BranchId);
			listItemKey_two.add(CommonHasHeadSelectListAdapter.PARAM_BranchName);
			listItemKey_two.add(CommonHasHeadSelectListAdapter.PARAM_WarehouseId);
			listItemKey_two.add(CommonHasHeadSelectListAdapter.PARAM_WarehouseName);	
			listItemKey_two.add(CommonHasHeadSelectListAdapter.PARAM_DefaultOption);
			listItemKey_two.add(CommonHasHeadSelectListAdapter.PARAM_UserId);
			listItemKey_two.add(CommonHasHeadSelectListAdapter.PARAM_UserName);
		}
	}

	@Override
	public void query() {
		try{
				String warehouseId = "";
				String branchId = "";
				// Missing extras fall back to an empty warehouse id and the logged-in user's
				// branch.
				if(getIntent().hasExtra("WarehouseId")){
					warehouseId = getIntent().getStringExtra("WarehouseId");
				}
				if(getIntent().hasExtra("BranchId")){
					branchId = getIntent().getStringExtra("BranchId");
				}
				else
				{
					branchId = UserLoginInfo.getInstances().getBranchId();
				}
				if(isEmployee){
					// The tab is marked loaded before the request, so a later swipe back to it
					// does not fetch it again.
					already_load_tab_one = true;
					boolean VerifyWarehousePerm = getIntent().getBooleanExtra("VerifyWarehousePerm",false);
					boolean showLookOther = getIntent().getBooleanExtra("ShowLookOther",false);
					// With ShowLookOther the request omits the final argument. Otherwise it
					// appends "1" or "0" depending on the look-other-bill permission.
					if(showLookOther)
						business.queryEmployee(warehouseId,"",curPageIndex_one, APPConstants.PageBigSize,branchId,"0",VerifyWarehousePerm,"");
					else
						business.queryEmployee(warehouseId, "",curPageIndex_one, APPConstants.PageBigSize,branchId,"0",VerifyWarehousePerm,"",BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBill)?"1":"0");
				}else{
					already_load_tab_two = true;
					// The shop-guide request never verifies warehouse permission, and it passes
					// "1" where the employee request passes an empty string.
					business.queryEmployee(warehouseId,"", curPageIndex_two, APPConstants.PageBigSize,branchId,"0",false,"1");
				}	
		}catch(JSONException e){
			e.printStackTrace();
		}

		// Reached even after a JSONException, so the base class's query step runs either way.
		super.query();
	}

	@Override
	public void handle(Object msgObj,MessageType msgType) 
	{
		try
		{
			if(msgObj instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData)msgObj;
				 if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
		          {
					 // Product type 1 passes the branch id key to addData; every other type passes
					 // an empty key.
					 if(1 == BusiUtil.getProductType()){
						 addData(busiData,BankAccountListAdapter.PARAM_BranchId);
					 }else{
					 	addData(busiData, "");
					 }
		          }
		          else
		          {	  	        
		        	String RequstState = busiData.getData().getString(BusinessData.RequstState);
		       		// A timeout asks whether to retry; any other failure shows the server's
		       		// message in a dialog.
		       		if(BusinessData.TimeOutCode.equals(RequstState)){
		          		confirm(getResources().getString(R.string.time_out_tip),"确定","取消",new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog,	int which) {
								VdsAgent.onClick(this, dialog, which);
								if(isEmployee){
									// Shows the current tab's list and hides its no-data view
									// before refreshing, so the refreshed rows are visible.
									mPullDownView_one.setVisibility(View.VISIBLE);
									llNoDataRoot_one.setVisibility(View.GONE);
								}else{
									mPullDownView_two.setVisibility(View.VISIBLE);
									llNoDataRoot_two.setVisibility(View.GONE);
								}
	       		       			onRefresh();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
							}
						});
		          	}else{
		          		sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
		          	}
		          }
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// Called for every message, BusinessData or not, including after a JSONException.
		super.handle(msgObj, msgType);
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch(v.getId()){
		case R.id.employee_btn:
			curentTabIndex = 0;
			isEmployee = true;
			updateTabStyle();
			// Changing to a different page also fires MyOnPageChangeListener.onPageSelected, which
			// loads the tab on its first visit.
			vPager.setCurrentItem(curentTabIndex);
			break;
		case R.id.shopguide_btn:
			curentTabIndex = 1;
			isEmployee = false;
			updateTabStyle();
			vPager.setCurrentItem(curentTabIndex);
			break;
		}
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		try
		{
			// Taps are ignored while a refresh is running.
			if(!getIsRefreshing())
			{
				if(isEmployee){
					// A position at or past the list size returns without choosing anything.
					if(position >= listData_one.size()) return;
					selectedId = listData_one.get(position).get(CommonHasHeadSelectListAdapter.PARAM_UserId).toString();
					selectedName = listData_one.get(position).get(CommonHasHeadSelectListAdapter.PARAM_UserName).toString();
				}else{
					if(position >= listData_two.size())
						return;
					selectedId = listData_two.get(position).get(CommonHasHeadSelectListAdapter.PARAM_UserId).toString();
					selectedName = listData_two.get(position).get(CommonHasHeadSelectListAdapter.PARAM_UserName).toString();
				}
				returnResult();
			}
		}catch(Exception e){
			return;
		}
		
	}

	private void returnResult() {
		Intent i = new Intent();
		i.putExtra("Id", selectedId);
		i.putExtra("Name", selectedName);
		i.putExtra("IsEmployee", isEmployee);
		// Result code 3 carries Id, Name and IsEmployee, so the caller also learns which tab the
		// person came from.
		setResult(3, i);
		finish();
	}
	
	/** Before the first load of a tab: no request is pending and its list (not the no-data image) shows. */
	@Override
	public void resetListState() {
		isloading = false;
		setNoData(false);
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageSelected(int position) {
			
			switch (position) {
				case 0:
					isEmployee = true;
					curentTabIndex = 0;
					// On the first visit to a tab, its loading and no-data state are cleared and
					// it is reloaded. Both load flags are then set, so neither tab reloads on
					// later swipes. For example, opening on tab 0 (loaded by query) and swiping to
					// tab 1 loads tab 1 exactly once.
					if(!already_load_tab_one)
					{
						resetListState();
						reLoad();
						already_load_tab_one = true;
						already_load_tab_two = true;
					}
					updateTabStyle();
					break;
				case 1:
					isEmployee = false;
					curentTabIndex = 1;
					if(!already_load_tab_two)
					{
						resetListState();
						reLoad();
						already_load_tab_one = true;
						already_load_tab_two = true;
					}
					updateTabStyle();
					break;
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

	}
}
