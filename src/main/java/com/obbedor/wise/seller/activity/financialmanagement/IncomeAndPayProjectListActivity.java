/*
 * Lists income or expense projects in two swipeable tabs, using the paging and list state of
 * BaseTabListActivity. The field isIn picks the tab: income uses the "_one" lists and project type
 * "1", and expense uses the "_two" lists and type "2". The tab buttons and swiping move the
 * ViewPager, and onPageSelected then switches isIn, clears the list and reloads. handle adds query
 * pages, reloads after a delete, and offers a retry when a query times out. Tapping a row opens
 * the edit screen, and a long press deletes the row after several checks. Shaking the phone opens
 * the help page through the sensor listener and the handler.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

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
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.RunningTypesListAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;

public class IncomeAndPayProjectListActivity extends BaseTabListActivity implements View.OnClickListener{

	/**
	 * Menu id for the permission checks on view, add/edit and delete.
	 */
	private String permMenuId = "110102";//收支项目管理权限
	
	FinanacialManagementBusiness financeBusiness = null;//资金管理业务类
	SaleAndStorageBusiness saleStorageBusiness = null;//销售库存业务类
	
	private ImageView inSelectImage;
	private ImageView outSelectImage;
	
	/**
	 * true selects the income tab and false the expense tab. Most methods branch on it to choose
	 * the "_one" or "_two" fields, so it must be set before they run.
	 */
	private boolean isIn = true;
	private String keyword = "";

    private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener gets the handler below, so shake events arrive there as messages.
		super.sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initView();
		// Loads the first page of the tab selected in initView.
		query(); //请求第一页数据
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	private void initView() {
		// Without view permission, shows a toast and finishes the screen.
		if(!BusiUtil.getPermByMenuId(permMenuId,BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
		}

		financeBusiness = new FinanacialManagementBusiness(this);
		saleStorageBusiness = new SaleAndStorageBusiness(this);
		
		inSelectImage = (ImageView)findViewById(R.id.in_select);
		outSelectImage = (ImageView)findViewById(R.id.out_select);

		// A caller can open the screen on the expense tab by passing "is_in" as false; it defaults
		// to income.
		if(getIntent().hasExtra("is_in")){
			isIn = getIntent().getBooleanExtra("is_in", true);

		}
		if(isIn){
			inSelectImage.setVisibility(View.VISIBLE);
			outSelectImage.setVisibility(View.GONE);
		}else{
			inSelectImage.setVisibility(View.GONE);
			outSelectImage.setVisibility(View.VISIBLE);
			resetListData();
		}
		updateTabColors();
	    
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("收支项目管理");

		// The add button appears only with add/edit permission. Its click is also refused with a
		// toast while LoginActivity.IsCanEditData is false, meaning the current account set is
		// closed and cannot be changed.
		if(BusiUtil.getPermByMenuId(permMenuId,BusiUtil.PERM_ADD_EDIT)){
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
						VdsAgent.onClick(this, v);
						if(!LoginActivity.IsCanEditData){
							AndroidUtil.showToastMessage(IncomeAndPayProjectListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
						}
						else
						{
							Intent intent = new Intent();
							intent.setAction(WiseActions.IncomeAndPayProjectSave_Action);
							// Passes the current tab so the new project is created as income or
							// expense accordingly.
							intent.putExtra("is_in", isIn);
							startActivity(intent);
						}
				}
			}, "新增项目");
		}
		Button in = (Button)findViewById(R.id.in_btn);
		in.setOnClickListener(this);
		Button out = (Button)findViewById(R.id.out_btn);
		out.setOnClickListener(this);
	}

    @Override
    public void InitViewPager() {
        if (isIn) {
            setCurrentTabIndex(0);
        } else {
            setCurrentTabIndex(1);
        }

        viewPager = (ViewPager) findViewById(R.id.vPager);

        LayoutInflater mLi = this.getLayoutInflater();

        View item1 = mLi.inflate(R.layout.running_type_inner_list, null);
        View item2 = mLi.inflate(R.layout.running_type_inner_list, null);

        tabList.add(item1);
        tabList.add(item2);

        viewPager.setAdapter(new TabPagerAdapter(tabList));

        viewPager.setCurrentItem(curentTabIndex);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

	public void setCurrentTabIndex(int i) {
		this.curentTabIndex = i;
	}
	
	/**
	 * 更新标签颜色
	 **/
	private void	updateTabColors(){
		if(isIn){
			Button in = (Button)findViewById(R.id.in_btn);
			in.setTextColor(getResources().getColor(R.color.tab_select_line));
			Button out = (Button)findViewById(R.id.out_btn);
			out.setTextColor(getResources().getColor(R.color.black));
		}else{
			Button in = (Button)findViewById(R.id.in_btn);
			in.setTextColor(getResources().getColor(R.color.black));
			Button out = (Button)findViewById(R.id.out_btn);
			out.setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}
	
	/**
	 * Clears the keyword and the current tab's list, then reloads from the first page.
	 */
	private void resetAndReload(){
		keyword = "";
		resetListData();
		reLoad();
	}

	@Override
	public int getLayout() {
		return R.layout.running_type_list;
	}

	@Override
	public void reLoad(){
		super.reLoad();
	}

	/**
	 * Requests one page of size PageMiddleSize for the current tab: type "1" with page index one,
	 * or type "2" with page index two. A JSONException is only printed before super.query runs.
	 */
	@Override
	public void query() 
	{
		try {
			if(isIn)
				financeBusiness.queryProject("1",curPageIndex_one, APPConstants.PageMiddleSize);
			else
				financeBusiness.queryProject("2",curPageIndex_two, APPConstants.PageMiddleSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public void handle(Object data,MessageType type) {
		try {
			if (data instanceof BusinessData) {
				BusinessData bd = (BusinessData) data;
				if (bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (FinanacialManagementBusiness.ACT_Project_QueryProject.equals(bd.getActionName())) {
						addData(bd,"");
					}else if (FinanacialManagementBusiness.ACT_Project_RemoveProject.equals(bd.getActionName())) {
						AndroidUtil.showToastMessage(this,bd.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						reLoad();
					}
					return;
				}
				if(FinanacialManagementBusiness.ACT_Project_QueryProject.equals(bd.getActionName())&&
						BusinessData.TimeOutCode.equals(bd.getData().getString(BusinessData.RequstState))){
					confirm(getResources().getString(R.string.time_out_tip), "确定","取消", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface arg0, int arg1) {
							VdsAgent.onClick(this, arg0, arg1);
							if(isIn){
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
						public void onClick(DialogInterface arg0, int arg1) {
							VdsAgent.onClick(this, arg0, arg1);
						}
					});
				}else{
					String resultMsg = bd.getData().getString(BusinessData.RP_Message);
					// Strips the "failed to delete income/expense project info:" prefix only from
					// messages longer than 10 characters. A message of 10 characters or fewer is
					// shown whole.
					if(resultMsg.length()>10){
						resultMsg = resultMsg.replace("删除收支项目信息失败:","");
					}
					sendMessageToActivity(resultMsg,MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		ArrayAdapter<Map<String, Object>> adapter ;
		if(isIn){
			adapter =  new RunningTypesListAdapter(this, listData_one);
		}else{
			adapter = new RunningTypesListAdapter(this, listData_two);
		}
		return adapter;
	}

	@Override
	public void initListItemKey() {
		if(isIn){
			listItemKey_one.add(RunningTypesListAdapter.PARAM_IsSys);
			listItemKey_one.add(RunningTypesListAdapter.PARAM_StrIsSys);
			listItemKey_one.add(RunningTypesListAdapter.PARAM_ProjectId);
			listItemKey_one.add(RunningTypesListAdapter.PARAM_ProjectName);
			listItemKey_one.add(RunningTypesListAdapter.PARAM_ProjectType);
			listItemKey_one.add(RunningTypesListAdapter.PARAM_StrProjectType);
			listItemKey_one.add(RunningTypesListAdapter.PARAM_ProjectRemark);
		}else{
			listItemKey_two.add(RunningTypesListAdapter.PARAM_IsSys);
			listItemKey_two.add(RunningTypesListAdapter.PARAM_StrIsSys);
			listItemKey_two.add(RunningTypesListAdapter.PARAM_ProjectId);
			listItemKey_two.add(RunningTypesListAdapter.PARAM_ProjectName);
			listItemKey_two.add(RunningTypesListAdapter.PARAM_ProjectType);
			listItemKey_two.add(RunningTypesListAdapter.PARAM_StrProjectType);
			listItemKey_two.add(RunningTypesListAdapter.PARAM_ProjectRemark);
		}
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
		VdsAgent.onItemClick(this, arg0, arg1, pos, arg3);
		if(getIsRefreshing()) return ;
		String isSys = "";
		String projectId = "";
		if(isIn){
			if(pos >= listData_one.size()) return ;	
			isSys = String.valueOf(listData_one.get(pos).get(RunningTypesListAdapter.PARAM_IsSys));
			projectId = String.valueOf(listData_one.get(pos).get(RunningTypesListAdapter.PARAM_ProjectId));
		}else{
			if(pos >= listData_two.size()) return ;
			isSys = String.valueOf(listData_two.get(pos).get(RunningTypesListAdapter.PARAM_IsSys));
			projectId = String.valueOf(listData_two.get(pos).get(RunningTypesListAdapter.PARAM_ProjectId));
		}
		Intent intent = new Intent();
    	intent.setAction(WiseActions.IncomeAndPayProjectSave_Action);
    	intent.putExtra("Id", projectId);
    	intent.putExtra("is_in", isIn);
    	intent.putExtra("IsSys", isSys);
		startActivity(intent);
	}
	
	/**
	 * Only "1" marks a built-in project. Any other value, including "null", allows edit and
	 * delete.
	 */
	public boolean canMOrD(String isSys){
		return !"1".equals(isSys);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos,long arg3) {
		if(getIsRefreshing()) return true;
		if(!BusiUtil.getPermByMenuId(permMenuId,BusiUtil.PERM_DELETE)){
			return false;
		}
		else
		{
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(IncomeAndPayProjectListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
				return false;
			}
			else
			{
				String isSys = "";				
				if(isIn){
					if(pos >= listData_one.size()) return false;	
					isSys = String.valueOf(listData_one.get(pos).get(RunningTypesListAdapter.PARAM_IsSys));
				}else{
					if(pos >= listData_two.size()) return false;
					isSys = String.valueOf(listData_two.get(pos).get(RunningTypesListAdapter.PARAM_IsSys));
				}
				if(!canMOrD(isSys)){
					alert("系统内置账目类型不能删除!");
					return false;
				}
				confirm("确定要删除该账目类型？", new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface arg0, int arg1) {
						VdsAgent.onClick(this, arg0, arg1);
						try {
							String id = "";
							if(isIn){
								id = String.valueOf(listData_one.get(pos).get(RunningTypesListAdapter.PARAM_ProjectId));
							}else{
								id = String.valueOf(listData_two.get(pos).get(RunningTypesListAdapter.PARAM_ProjectId));
							}
							financeBusiness.removeProject(id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

		}
		return true;
	}

	@Override
	public void setNoData(boolean isNoData){
		if(isNoData){
			if(isIn){
				mPullDownView_one.setVisibility(View.GONE);
				llNoDataRoot_one.setVisibility(View.VISIBLE) ;
			}else{
				mPullDownView_two.setVisibility(View.GONE);
				llNoDataRoot_two.setVisibility(View.VISIBLE) ;
			}
		}else{
			if(isIn){
				mPullDownView_one.setVisibility(View.VISIBLE);
				llNoDataRoot_one.setVisibility(View.GONE) ;
			}else{
				mPullDownView_two.setVisibility(View.VISIBLE);
				llNoDataRoot_two.setVisibility(View.GONE) ;
			}
		}
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.in_btn :
			curentTabIndex = 0;
			isIn = true;
			inSelectImage.setVisibility(View.VISIBLE);
			outSelectImage.setVisibility(View.GONE);
			updateTabColors();
            viewPager.setCurrentItem(curentTabIndex);
			break;
		case R.id.out_btn :
			curentTabIndex = 1;
			isIn = false;
			inSelectImage.setVisibility(View.GONE);
			outSelectImage.setVisibility(View.VISIBLE);
			updateTabColors();
            viewPager.setCurrentItem(curentTabIndex);
			break;
		}
	}

	/**
     * tab页面切换监听
     *
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        /**
         * isIn is set before resetAndReload, so the query and the adapter target the newly
         * selected tab.
         */
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    isIn=true;
                    setCurrentTabIndex(0);
                    inSelectImage.setVisibility(View.VISIBLE);
                    outSelectImage.setVisibility(View.GONE);
                    resetAndReload();
                    updateTabColors();
                    break;
                case 1:
                    isIn=false;
                    setCurrentTabIndex(1);
                    inSelectImage.setVisibility(View.GONE);
                    outSelectImage.setVisibility(View.VISIBLE);
					resetAndReload();
                    updateTabColors();
                    break;

            }
        }

    }

	@Override
	protected void onResume() {
		super.onResume();
		// 为系统的加速度传感器注册监听器
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// 取消注册
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Message 10 comes from the shake listener. It opens help only when IsOpenHelpPage is false,
	 * so repeated shakes do not stack help pages.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 10: // 摇晃屏幕
					if (!IsOpenHelpPage) {
						shakeAction();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Opens the help page for the income and expense project list module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId",HelpCenterModuleIdConstant.InComePay_Project_List);
		startActivity(intent);
	}
}
