/*
 * Shows the order app's system settings screen, where the toggles for Wi-Fi-only image loading,
 * hiding list pictures and shake-for-help flip an icon between able and unable and save the new
 * value to shared preferences under per-user keys. Clearing the local cache deletes the database
 * file and its journal. When online, it then starts a background update service whose progress a
 * Timer polls once per second. The Timer thread reports through syncHandler, which closes the
 * progress dialog when syncing ends or asks the user to log in again when the network is gone.
 * Messages posted to shakeHandler, which the sensor listener is given, can open the help page for
 * this screen.
 */
package com.obbedor.wise.seller.order.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.setting.UploadAllFileToOssForDebugActivity;
import com.obbedor.wise.seller.order.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc   : 订货加系统设置页
 */
public class OrderSystemSettingActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Preference key prefix; the stored key is this string plus suffix, so each suffix keeps its
	 * own value.
	 */
	public static final String PARAM_IsJustWifiLoadPicture = "IsJustWifiLoadPicture" ;
	
	private ImageView justWifiImage;
	//商品列表是否隐藏图片
	private ImageView hidePictureImage = null ;
	/**
	 * Uses the same key scheme as above, prefix plus suffix, and is written when the hide-pictures
	 * toggle is clicked.
	 */
	public static String PARAM_IsHideListProductPicture = "IsHideListProductPicture";
	private LinearLayout acceptNotificationLayout = null;
	/**
	 * Shown while the post-clear sync runs; it is dismissed by cleanProgressBartimerAndTask, by
	 * the Back key and before a new clear starts.
	 */
	private ProgressDialog progressDialog = null ;
    /**
     * Comma-joined login names of the users that share the current contact id and SOB id, built in
     * clearLocalData and passed to the relogin message and to clearLoginUsersInfo.
     */
    public String loginNames = "";
	/**
	 * Timer and task that poll sync state after a cache clear. Both are nulled on cleanup because
	 * a cancelled Timer cannot schedule again and a TimerTask can be scheduled only once, so the
	 * next clear must build new ones.
	 */
	Timer syncTimer ;
	TimerTask syncTimerTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// shakeHandler is a field initializer, which runs at construction before onCreate, so the
		// listener receives a non-null handler.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		setContentView(R.layout.activity_order_system_setting);
		
		initViews();
	}

	private void initViews() {
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("系统设置");

		justWifiImage = (ImageView) findViewById(R.id.just_wifi_state_img);
		justWifiImage.setOnClickListener(this);
		
		SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL,Context.MODE_PRIVATE);
		
		   // A missing key reads as true, so Wi-Fi-only loading starts out on for a suffix with no
		   // saved value.
		   if(sp.contains(OrderSystemSettingActivity.PARAM_IsJustWifiLoadPicture + suffix)){
				isJustWifi = sp.getBoolean(
						OrderSystemSettingActivity.PARAM_IsJustWifiLoadPicture + suffix, true);
			}else{
				isJustWifi = true ;
			}
		   
			if (isJustWifi) {
				justWifiImage.setImageResource(R.drawable.able);
			} else {
				justWifiImage.setImageResource(R.drawable.unable);
			}

			//设置 列表页 是否隐藏图片
			hidePictureImage = (ImageView)findViewById(R.id.hide_list_product_picture);
			hidePictureImage.setOnClickListener(this);
			// The icon takes whatever isHidePicture holds when the view is built.
			if(isHidePicture){
				hidePictureImage.setImageResource(R.drawable.able);
			}else{
				hidePictureImage.setImageResource(R.drawable.unable);
			}
			
			//消息接受设置
			acceptNotificationLayout = (LinearLayout)findViewById(R.id.accept_notification_ll);
			acceptNotificationLayout.setOnClickListener(this);
		
		ImageView shakeImage = (ImageView)findViewById(R.id.iv_shark_help);
		shakeImage.setOnClickListener(this);

		if(!isOpenedShakeHelp)
			shakeImage.setImageResource(R.drawable.unable);	
		else
			shakeImage.setImageResource(R.drawable.able);	
		
		LinearLayout cleanLayout = (LinearLayout)findViewById(R.id.clean_cache);
		cleanLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The confirm button in this dialog is the only path into clearLocalData.
				if(!LoginActivity.login_flag){//非演示帐号
					alert("    当您同步数据存在问题时，可以尝试此操作。清空本地缓存会导致本地尚未上传的数据丢失，请谨慎操作。清空数据缓存后，系统会在联网状态或重新登录后自行同步更新数据。",
							"确认清空",
							"确认清空",
							new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog,
										int which) {
									VdsAgent.onClick(this, dialog, which);
									clearLocalData();
								}
							}, false);
				}else{//是演示帐号
					AndroidUtil.showToastMessage(OrderSystemSettingActivity.this, "当前为演示帐号，不能清空数据", Toast.LENGTH_LONG);
				}
			}
		});

        cleanLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(OrderSystemSettingActivity.this,UploadAllFileToOssForDebugActivity.class);
                startActivity(intent);
                // Returning true consumes the long press, so the click handler does not run
                // when the finger lifts.
                return true;
            }
        });
	}

	/**
	 * Each toggle case flips its field, swaps the icon and writes the new value. For example, with
	 * Wi-Fi-only on, a click shows unable, sets false and commits false under the prefixed key.
	 * Shake state is saved with apply, which writes asynchronously, while the other two use
	 * commit, which writes before returning.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		SharedPreferences sp;
		switch (v.getId()) {
		case R.id.iv_shark_help:
			sp = getSharedPreferences(APPConstants.SharedPreferences_URL,Context.MODE_PRIVATE);
			ImageView iv = (ImageView) findViewById(R.id.iv_shark_help);

			if(isOpenedShakeHelp)
			{
				iv.setImageResource(R.drawable.unable);
				isOpenedShakeHelp = false;
				// The shake key is a fixed prefix plus the lower-cased user id, so ids that differ
				// only in case share one setting.
				sp.edit().putBoolean("OpenSharkHelp" + UserLoginInfo.getInstances().getUserId().toLowerCase(),
						isOpenedShakeHelp).apply();
			}
			else
			{
				iv.setImageResource(R.drawable.able);
				isOpenedShakeHelp = true;
				sp.edit().putBoolean("OpenSharkHelp" + UserLoginInfo.getInstances().getUserId().toLowerCase(),
						isOpenedShakeHelp).apply();
			}

			break;
		case R.id.just_wifi_state_img:
			sp = getSharedPreferences(APPConstants.SharedPreferences_URL,Context.MODE_PRIVATE);
			if (isJustWifi) {
				justWifiImage.setImageResource(R.drawable.unable);
				isJustWifi = false;
				
				sp.edit().putBoolean(PARAM_IsJustWifiLoadPicture + suffix, false).commit();
			} else {
				justWifiImage.setImageResource(R.drawable.able);
				isJustWifi = true;
				sp.edit().putBoolean(PARAM_IsJustWifiLoadPicture + suffix, true).commit();
			}
			break;
		// Opens whatever activity handles the push-settings action; nothing is stored here.
		case R.id.accept_notification_ll:
			Intent intent = new Intent();
			intent.setAction(WiseActions.AcceptPush_Action);
			startActivity(intent);
			break;
		case R.id.hide_list_product_picture:
			sp = getSharedPreferences(APPConstants.SharedPreferences_URL,Context.MODE_PRIVATE);
			if(isHidePicture){
				hidePictureImage.setImageResource(R.drawable.unable);
				isHidePicture = false ;
				
				sp.edit().putBoolean(PARAM_IsHideListProductPicture + suffix, false).commit();
			}else{
				hidePictureImage.setImageResource(R.drawable.able);
				isHidePicture = true;
				sp.edit().putBoolean(PARAM_IsHideListProductPicture + suffix, true).commit();
			}
			break;
		}
	}

	/**
	 * 清空本地所有数据
	 */
	private void clearLocalData() {

		// While the offline-upload flag is set, nothing is cleared and only a toast is shown, so a
		// clear does not start during an upload that the flag reports.
		if(APPConstants.isUpLoadingOffLineData == false){
			if (progressDialog != null)
				progressDialog.dismiss();
			// 定时轮询同步正在上传的状态
			if(syncTimer == null)
			syncTimer = new Timer();
			
			if(syncTimerTask == null)
			syncTimerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					// Runs on the Timer thread every second. It posts 1 once uploading has stopped
					// and the network is up, and posts 2 once uploading has stopped and the
					// network is down. It posts nothing while the upload flag stays true, so
					// polling continues.
					if (APPConstants.isUpLoadingOffLineData == false && true == checkNetworkState()) {// 结束
						msg.what = 1;
						syncHandler.sendMessage(msg);
					} else if (true != checkNetworkState()
							&& APPConstants.isUpLoadingOffLineData == false) {
						msg.what = 2;
						syncHandler.sendMessage(msg);
					}
				}
			};
			
			DBHelper.clearDB();
			String dbPath = DBHelper.getDbFilePath();
			File file = new File(dbPath);

            // Names are read before the database file is deleted below. For rows a and b the loop
            // yields "a,b" with no trailing comma, and an empty result leaves the string empty.
            String CurUserContactID = UserLoginInfo.getInstances().getContactId();
            String CurUserSobID = UserLoginInfo.getInstances().getSobId();

            loginNames = "";

            String sql = "select UserLoginName from CP_Sys_User where "
                    + "ContactId = '"+CurUserContactID+"' and SOBId='"+CurUserSobID+"'";
            try {
            JSONArray ja = DBHelper.queryJSONArray(sql,null);
                if(ja!=null && ja.length()>0){
                    for(int j=0,len=ja.length();j<len;j++){
                        JSONObject jb = ja.getJSONObject(j);
                        if(j!=len-1){
                            loginNames += jb.getString("UserLoginName")+",";
                        }else{
                            loginNames += jb.getString("UserLoginName");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

			// 清空订货加设置中的折扣选项
			resetDiscountTypeSetting() ;
			
			// Success needs both deletions. If either file is absent, its flag stays false, the
			// failure toast runs, and the dialog, timer and task are torn down.
			boolean isSucDB = false, isSucJour = false;
			if (file.exists() && file.isFile()) {
				isSucDB = file.delete();
			}
			// -journal也删掉
			File journaFile = new File(dbPath + "-journal");
			if (journaFile.exists() && journaFile.isFile()) {
				isSucJour = journaFile.delete();
			}
			if (isSucDB && isSucJour) {
				AndroidUtil.showToastMessage(this, "数据已清空",
						Toast.LENGTH_LONG);

				boolean isConnected = checkNetworkState();
				if (true == isConnected) {
					// In the online branch the dialog is indeterminate, the progress counter is
					// reset and the update service is started before polling begins. The first
					// poll runs 2000 ms after scheduling and then every 1000 ms.
					DBHelper.initDB();

					progressDialog = ProgressDialog.show(this, "请稍等...",
							"正在同步数据，请勿关闭软件...",
							true);

					DBHelper.hasOffLineData = true;

					synProgress = 0;

					// 启动更新数据的服务
					Intent intents = new Intent(baseContext,
							UpDateDataIntentService.class);
					baseContext.startService(intents);

					// 经过2秒启动timerTask，监听Handle结果
					if (null != syncTimer) {
						syncTimer.schedule(syncTimerTask, 2000, 1000);
					}
				} else {
					// Offline, no service is started; the relogin message carries the collected
					// loginNames instead.
					this.cleanProgressBartimerAndTask();// 结束
					sendMessageToActivity(loginNames, MessageType.ReLoginAlert);
				}
			} else {
				AndroidUtil.showToastMessage(this, "清空缓存失败",
						Toast.LENGTH_LONG);
				this.cleanProgressBartimerAndTask();
			}
		}else{
			AndroidUtil.showToastMessage(this, "正在同步数据，请稍后再试！",
					Toast.LENGTH_LONG);
		}
	}
	/**
	 * The handler is created on the main thread during construction, so it runs on the main looper
	 * and the Timer thread's messages reach UI code there. Message 1 ends the wait; message 2 also
	 * asks the user to log in again.
	 */
	Handler syncHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				cleanProgressBartimerAndTask();
			} else if (msg.what == 2) {
				//提示用户重新登录
				cleanProgressBartimerAndTask();

				CheckNetTask checkNet = new CheckNetTask();
				checkNet.execute("");// 调用 AsyncTask.execute()方法，注意这非当前线程，是子线程
				baseAct.alert("您当前处于离线状态，需要重新登录账号进行同步更新数据。",
						"温馨提示",
						"重新登录",
						new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog,
									int whichButton) {
								VdsAgent.onClick(this, dialog, whichButton);
								// The relogin button resets the stored override flag and update
								// time, clears saved data for the collected login names and for
								// the current login name, then logs out.
								AndroidUtil.saveOverrideDB(false);
								AndroidUtil.saveUpdateDBTime("");	
								baseAct.clearLoginUsersInfo(loginNames);
								baseAct.clearLoginSharedPreferences_URLInfo(UserLoginInfo.getInstances().getUserLoginName());
								baseAct.logout(true);
							}
						}, true);

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Can be called more than once: each step checks for null, and the fields are nulled so a
	 * later clear starts fresh.
	 */
	public void cleanProgressBartimerAndTask(){
		 if (progressDialog != null)
			 progressDialog.dismiss();
		 
		if(syncTimer != null){
			syncTimer.cancel();
			syncTimer = null;
		}

		if (syncTimerTask != null) {
			syncTimerTask.cancel();
			syncTimerTask = null;
		}
	}
	
	/**
	 * Only an existing key is reset to true; an absent key stays absent.
	 */
	private void resetDiscountTypeSetting(){
		SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL,Context.MODE_PRIVATE);
		if(sp.contains("discounttypesavekey" + suffix)){
			sp.edit().putBoolean("discounttypesavekey" + suffix, true).commit(); ;
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(sensorManager != null)
		{
			// Registration here is paired with the unregister in onStop.
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	@Override
	protected void onDestroy(){
		// Stops the timer before the activity goes away so the Timer thread stops posting to
		// syncHandler.
		cleanProgressBartimerAndTask();
		super.onDestroy();
	}

	/**
	 * Opens the help page with the module id for this settings screen.
	 */
	public void shakeAction()
	{
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Setting_System);
		startActivity(intent);
	}

	Handler shakeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what)
			{
				// Code 10 launches help unless IsOpenHelpPage is set; other codes are ignored.
				case 10:
					if( !IsOpenHelpPage ) {
						shakeAction();
					}
					break;
				default:
					break;
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the sync dialog and then falls through to default handling; the timer
		// itself is stopped in onDestroy.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (progressDialog != null)
				progressDialog.dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
