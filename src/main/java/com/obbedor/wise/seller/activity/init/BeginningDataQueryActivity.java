/*
 * Menu screen for opening-balance setup: four entries share one click listener that maps the
 * clicked view's id to a WiseActions action and starts it. The shake listener is built around
 * shakeHandler and registered in onResume. On message 10, the handler opens the help page with the
 * Init_Home module.
 */
package com.obbedor.wise.seller.activity.init;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;

public class BeginningDataQueryActivity extends BaseActivity {
	private String tag  = "BeginningDataQueryActivity";
	
	/**
	 * Shared by all four entries. A click from any other id starts an intent with no action set.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener(){
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			Intent intent = new Intent();
			if(v.getId() == R.id.init_product)
				intent.setAction(WiseActions.InitProduct_Action);
			else if(v.getId() == R.id.init_client)
				intent.setAction(WiseActions.InitReceiveList_Action);
			else if(v.getId() == R.id.init_supplier)
				intent.setAction(WiseActions.InitPayList_Action);
			else if(v.getId() == R.id.init_account)
				intent.setAction(WiseActions.InitAccountList_Action);
			
			baseAct.startActivity(intent);
		} 
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// shakeHandler is a field initializer, so it already exists when onCreate passes it here.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.beginning_data_query);
		initViews();
	}
	
	private void initViews(){
		TitleBarView title = (TitleBarView)findViewById(R.id.titleBar);
		title.setTitle("期初信息");
		findViewById(R.id.init_product).setOnClickListener(itemClickListener);
		findViewById(R.id.init_client).setOnClickListener(itemClickListener);
		findViewById(R.id.init_supplier).setOnClickListener(itemClickListener);
		findViewById(R.id.init_account).setOnClickListener(itemClickListener);
	}
	
	/**注册摇一摇*/
	@Override
	protected void onResume() {
		super.onResume();
		 // sensorManager is inherited from the base class; when it is null, no shake listener is
		 // registered.
		 if(sensorManager!=null){					
			 sensorManager.registerListener(sensorEventListener,
					 sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					 SensorManager.SENSOR_DELAY_NORMAL);			
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager!=null){			
			// Unregistering in onStop stops shake callbacks once the screen is no longer visible.
			sensorManager.unregisterListener(sensorEventListener);	
		}
	}
	
	/**摇一摇响应事件*/
	Handler shakeHandler = new Handler(){  
		@Override  
		public void handleMessage(Message msg) {  
			super.handleMessage(msg);  
			switch(msg.what) 
			{    
			case 10:      	    	
			   // Only message code 10 can open help, and only while IsOpenHelpPage is false; other
			   // codes are ignored.
			   if(!IsOpenHelpPage){
				   shakeAction();      	       			 
			   }
			 break;      	            
		   }  
		}     	
	};  
	
	/**
	 * Starts HelpPageActivity with Init_Home as the ModuleId extra.
	 */
	public void shakeAction(){
   	 	Intent intent = new Intent();
        intent.setClass(baseContext,HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Init_Home);
        startActivity(intent);
   }
}
