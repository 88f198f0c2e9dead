/*
 * Shows the income and expense project lists as two swipeable tabs, backed by the parallel "_one"
 * (income) and "_two" (expense) list state inherited from BaseTabListActivity, with the isIncome
 * flag choosing which set every call works on. Tab buttons and page swipes both end in
 * onPageSelected, which flips isIncome, resets the tab and reloads, so query() asks
 * FinanacialManagementBusiness for type "1" or "2". Results come back through handle(), which
 * appends pages, confirms deletions or offers a retry on timeout. Taps open the save screen for
 * editing, long presses confirm deletion, and shaking the device opens the help page.
 */
package com.obbedor.wise.seller.money.income;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.money.accountflow.RunningTypesListAdapter;

import java.util.Map;

import org.json.JSONException;

public class IncomeAndPayProjectListActivity extends BaseTabListActivity implements View.OnClickListener{
	FinanacialManagementBusiness financeBusiness = null;
	SaleAndStorageBusiness saleStorageBusiness = null;

	private ViewPager viewPager;
	private ImageView inSelectIcon,outSelectIcon;
	/**
	 * Menu id passed to BusiUtil for the view, add/edit and delete permission checks.
	 */
	private String menuId = "110102";
	/**
	 * True selects the income tab (index 0, type "1", "_one" state); false selects expense (index
	 * 1, type "2", "_two" state).
	 */
	private boolean isIncome = true;
	private String keyword = "";

	/**
	 * Receives messages from the shake listener; what 10 opens help unless a help page is already
	 * showing, so repeated shakes do not stack help screens.
	 */
	Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 10:
					if(!BaseActivity.IsOpenHelpPage){
						shakeAction();
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener must exist before onResume registers it with the sensor manager.
		sensorEventListener=new JoyinWiseSensorEventListener(messageHandler);
		initViews();
		// Loads the first page for whichever tab initViews selected from the "is_in" extra.
		query(); 
	}

	@Override
	public void onRestart(){
		super.onRestart();
	}
	
	private void initViews(){		
		if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW)) {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), 1);
			this.finish();
		}		
		financeBusiness = new FinanacialManagementBusiness(this);
		saleStorageBusiness = new SaleAndStorageBusiness(this);

		inSelectIcon = (ImageView)findViewById(R.id.in_select);
		outSelectIcon = (ImageView)findViewById(R.id.out_select);
		// Without the extra the activity opens on the income tab.
		if (this.getIntent().hasExtra("is_in")) {
			isIncome = this.getIntent().getBooleanExtra("is_in", true);
		}
		if (isIncome) {
			inSelectIcon.setVisibility(View.VISIBLE);
			outSelectIcon.setVisibility(View.GONE);
		} else {
			inSelectIcon.setVisibility(View.GONE);
			outSelectIcon.setVisibility(View.VISIBLE);
			// Only the expense start resets tab state, since the default state already matches the
			// income tab.
			resetTabState();
		}
		updateTabButtons();

		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);

		titleBarView.setTitle("收支项目管理");

		// The add button is only shown to users with add/edit permission.
		if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT))
			titleBarView.setBtnRightSecond(R.drawable.title_add_btn,
					v -> openAddPage(v),"新增项目");


        Button inBtn = (Button) findViewById(R.id.in_btn);
        inBtn.setOnClickListener(this);
        Button outBtn = (Button) findViewById(R.id.out_btn);
        outBtn.setOnClickListener(this);
	}

	private void openAddPage(View view){
        // Adding is blocked while LoginActivity marks data as not editable, even when the user has
        // permission.
        if(!LoginActivity.IsCanEditData) {
        	AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit),0);
        	return;
        }
        Intent intent = new Intent();
        intent.setAction(WiseActions.IncomeAndPayProjectSave_Action);
        // Tells the save screen whether the new project is income or expense.
        intent.putExtra("is_in",isIncome);
        startActivity(intent);
    }

	/**
	 * Runs the current tab index from isIncome before the pager is built, so setCurrentItem opens
	 * the matching page.
	 */
	@Override
	public void InitViewPager() {
		if (isIncome) {
			setCurrentTabIndex(0);
		} else {
			setCurrentTabIndex(1);
		}

		viewPager = (ViewPager)findViewById(R.id.vPager);
		LayoutInflater mLi = getLayoutInflater(); 
		// Both pages inflate the same layout; only the data list behind each one differs.
		View view=mLi.inflate(R.layout.running_type_inner_list, null);  
		tabList.add(view);	
		View viewS=mLi.inflate(R.layout.running_type_inner_list, null);  
		tabList.add(viewS);	
		TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(tabList);
		viewPager.setAdapter(tabPagerAdapter);
		viewPager.setCurrentItem(curentTabIndex);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/**
	 * 改变当前Tab
	 * @param newIndex
	 */
	public void setCurrentTabIndex(int newIndex){
		curentTabIndex = newIndex;
	}

	private void updateTabButtons() {
		if (isIncome) {
			Button inBtn = (Button)findViewById(R.id.in_btn);
			inBtn.setTextColor(getResources().getColor(R.color.tab_select_line));
			Button outBtn = (Button) findViewById(R.id.out_btn);
			outBtn.setTextColor(getResources().getColor(R.color.black));
		} else {
			Button inBtn = (Button)findViewById(R.id.in_btn);
			inBtn.setTextColor(getResources().getColor(R.color.black));
			Button outBtn = (Button) findViewById(R.id.out_btn);
			outBtn.setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}

	/**
	 * Clears the search keyword and tab state before reloading, so the newly selected tab starts
	 * from an empty first page.
	 */
	private void resetAndReload() {
		keyword = "";
		resetTabState();
		reLoad();
	}

	@Override
	public int getLayout() {
		return R.layout.running_type_list;
	}
	
	@Override
	public void reLoad() {
		super.reLoad();
	}
	
	@Override
	public void query() {
		try {
			if (isIncome) {
				// Type "1" asks for income projects and "2" for expense, each paged with its own
				// tab's page index.
				financeBusiness.queryProject("1",curPageIndex_one, APPConstants.PageMiddleSize);
			} else {
				financeBusiness.queryProject("2",curPageIndex_two, APPConstants.PageMiddleSize);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The base query runs after the request is sent, whether or not the request threw.
		super.query();
	}

	@Override
	public void handle(Object data,MessageType type) {
		try {
			if(data instanceof BusinessData){
				BusinessData busiData = (BusinessData)data;
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){			
					// Results are told apart by action name; a successful page query is appended
					// to the current tab's list.
					if("FinanacialManagementBusiness.ACT_Project_QueryProject".equals(busiData.getActionName())){
						addData(busiData,"");
					} else if("FinanacialManagementBusiness.ACT_Project_RemoveProject"
							.equals(busiData.getActionName())){
						AndroidUtil.showToastMessage(this, busiData.getData().getString(BusinessData.RP_Message),1);
						// After a delete succeeds the list is reloaded so the removed row
						// disappears.
						reLoad();
					}
				}else{
					// Only a timed-out list query offers a retry; other failures show the server
					// message.
					if("FinanacialManagementBusiness.ACT_Project_QueryProject".equals(busiData.getActionName())
							&&BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", (dialog, which) -> retryQuery(dialog, which),
								(dialog, which) -> ignoreDialog(dialog, which));
					}else{
						String msg = busiData.getData().getString(BusinessData.RP_Message);
						// Messages longer than 10 characters have the delete-failure prefix
						// stripped, leaving only the server's reason.
						if(msg.length()>10){
							msg = msg.replace("删除收支项目信息失败:", "");
						}
						sendMessageToActivity(msg,MessageType.SHOW_DIALOG);
					}
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancel handler for the timeout dialog; it leaves the list as it is.
	 */
	private static void ignoreDialog(DialogInterface dialog, int which) {}

	/**
	 * Shows the list again and hides the empty view before refreshing, so the retried query's
	 * results are visible.
	 */
	private void retryQuery(DialogInterface dialog, int which) {
		if (isIncome) {
			this.mPullDownView_one.setVisibility(View.VISIBLE);
			this.llNoDataRoot_one.setVisibility(View.GONE);
		} else {
			this.mPullDownView_two.setVisibility(View.VISIBLE);
			this.llNoDataRoot_two.setVisibility(View.GONE);
		}
		onRefresh();
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		if (isIncome) {
			return new RunningTypesListAdapter(this,listData_one);
		} else {
			return new RunningTypesListAdapter(this,listData_two);
		}
	}

	@Override
	public void initListItemKey() {
		if (isIncome) {
			listItemKey_one.add("IsSys");
			listItemKey_one.add(RunningTypesListAdapter.PARAM_StrIsSys);
			listItemKey_one.add("ProjectId");
			listItemKey_one.add("ProjectName");
			listItemKey_one.add(RunningTypesListAdapter.PARAM_ProjectType);
			listItemKey_one.add(RunningTypesListAdapter.PARAM_StrProjectType);
			listItemKey_one.add(RunningTypesListAdapter.PARAM_ProjectRemark);
		} else {
			listItemKey_two.add("IsSys");
			listItemKey_two.add(RunningTypesListAdapter.PARAM_StrIsSys);
			listItemKey_two.add("ProjectId");
			listItemKey_two.add("ProjectName");
			listItemKey_two.add(RunningTypesListAdapter.PARAM_ProjectType);
			listItemKey_two.add(RunningTypesListAdapter.PARAM_StrProjectType);
			listItemKey_two.add(RunningTypesListAdapter.PARAM_ProjectRemark);
		}
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		VdsAgent.onItemClick(this, arg0, v, position, id);
		// Taps during a refresh are ignored, since the list may be replaced under the position.
		if(getIsRefreshing())
			return;

		String isSys = "",projectId = "";
		if (isIncome) {
			// The bound check guards taps on rows beyond the loaded data, such as a footer row.
			if(position>=listData_one.size()) return;			
			isSys = String.valueOf(listData_one.get(position).get("IsSys"));
			projectId = String.valueOf(listData_one.get(position).get("ProjectId"));
		} else {
			if(position>=listData_two.size()) return;
			isSys = String.valueOf(listData_two.get(position).get("IsSys"));
			projectId = String.valueOf(listData_two.get(position).get("ProjectId"));
		}
		Intent intent = new Intent();
        intent.setAction(WiseActions.IncomeAndPayProjectSave_Action);
        // Passing "Id" opens the save screen in edit mode for that project; "IsSys" lets it treat
        // built-in types differently.
        intent.putExtra("Id", projectId);
        intent.putExtra("is_in",isIncome);
        intent.putExtra("IsSys", isSys);
        startActivity(intent);
	}

	/**
	 * Returns false only for "1", which marks a built-in type; "0" or the "null" that
	 * String.valueOf gives for a missing value both return true.
	 */
	public boolean canMOrD(String isSystem){
		return !"1".equals(isSystem);//系统内置账目类型不能删除，但可修改
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Returning true while refreshing consumes the long press so no click follows.
		if(getIsRefreshing())
			return true;

		// Without delete permission the long press is not handled.
		if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_DELETE))
			return false;
				
		if(!LoginActivity.IsCanEditData) {
			AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit),0);
			return false;
		}
		
		String isSys = "";
		if (isIncome) {
			if(position>=listData_one.size()) return false;
			isSys = String.valueOf(listData_one.get(position).get("IsSys"));
		} else {
			if(position>=listData_two.size()) return false;
			isSys = String.valueOf(listData_two.get(position).get("IsSys"));
		}
		
		// Built-in types show an alert and cannot be deleted.
		if(!canMOrD(isSys)){			
			alert("系统内置账目类型不能删除!");
			return false;
		}
		else{
			// The position is captured now, but the project id is read from the list only when the
			// user confirms.
			confirm("确定要删除该账目类型？", (dialog, which) -> removeProjectAt(position,dialog, which));
		}
		
		return true;
	}

	/**
	 * Sends the delete request for the current tab's row; the result arrives in handle() as the
	 * remove action.
	 */
	private void removeProjectAt(int position,DialogInterface dialog, int which) {
		try {
			if (isIncome) {
				String projectId = String.valueOf(listData_one.get(position).get("ProjectId"));
				financeBusiness.removeProject(projectId);
			} else {
				String projectId = String.valueOf(listData_two.get(position).get("ProjectId"));
				financeBusiness.removeProject(projectId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setNoData(boolean hasNoData) {
		
		if(hasNoData) {
			if (isIncome) {
				this.mPullDownView_one.setVisibility(View.GONE);
				this.llNoDataRoot_one.setVisibility(View.VISIBLE);
			} else {
				this.mPullDownView_two.setVisibility(View.GONE);
				this.llNoDataRoot_two.setVisibility(View.VISIBLE);
			}
		} else {
			if (isIncome) {
				this.mPullDownView_one.setVisibility(View.VISIBLE);
				this.llNoDataRoot_one.setVisibility(View.GONE);
			} else {
				this.mPullDownView_two.setVisibility(View.VISIBLE);
				this.llNoDataRoot_two.setVisibility(View.GONE);
			}
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		//页面滚动事件
		@Override
		public void onPageScrollStateChanged(int position) {
		}

		//页面滚动事件
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Fires for both swipes and setCurrentItem calls from the tab buttons, so the reload lives
		 * here.
		 */
		@Override
		public void onPageSelected(int position) {
			switch(position){ 
			case 0: 
				isIncome = true;
				setCurrentTabIndex(0);
				inSelectIcon.setVisibility(View.VISIBLE);
				outSelectIcon.setVisibility(View.GONE);
				resetAndReload();
				// Button colours are updated after the reload so they follow the new isIncome
				// value.
				updateTabButtons();
			break; 
			case 1:
				isIncome = false;
				setCurrentTabIndex(1);
				inSelectIcon.setVisibility(View.GONE);
				outSelectIcon.setVisibility(View.VISIBLE);
				resetAndReload();
				updateTabButtons();
			break; 
			default: 
			break;
			}
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// The button sets state and moves the pager; the reload comes from onPageSelected, which
		// ViewPager only calls when the page actually changes, so tapping the current tab does not
		// reload.
		if (v.getId() == R.id.in_btn) {
			curentTabIndex = 0;
			isIncome = true;
			inSelectIcon.setVisibility(View.VISIBLE);
			outSelectIcon.setVisibility(View.GONE);
			updateTabButtons();
			viewPager.setCurrentItem(curentTabIndex);
		} else if (v.getId() == R.id.out_btn){
			curentTabIndex = 1;
			isIncome = false;
			inSelectIcon.setVisibility(View.GONE);
			outSelectIcon.setVisibility(View.VISIBLE);
			updateTabButtons();
			viewPager.setCurrentItem(curentTabIndex);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The shake listener is registered only while the activity is in the foreground and a
		// sensor manager exists.
		if (sensorManager!=null) {
			sensorManager.registerListener(sensorEventListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);	
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering in onStop pairs with the registration in onResume, so shakes are not
		// detected while the screen is hidden.
		if (sensorManager!=null) {
			sensorManager.unregisterListener(sensorEventListener);
		}	
	}
	
	public void shakeAction() {		
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// The module id tells the help page which topic to show for this screen.
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.InComePay_Project_List);
		startActivity(intent);
	}
	
}
