/*
 * Shows one table-card template image and lets the user download it. After the view-permission
 * check, onCreate picks the template from the "type" extra, titles the screen, and sends the
 * card-info query. handle reads the image URL from the reply, stores it in imageUrl, refreshes the
 * share menu, and loads the image into the view. The download button runs the image loader on a
 * new thread, and imageLoaded confirms with a toast. ShareHandler receives share results from the
 * title bar and ends with an alert whose OK closes the screen. Shaking the device opens the card
 * help page.
 */
package com.obbedor.wise.seller.order.promotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.order.R;

import java.util.UUID;

import org.json.JSONException;

public class TCardActivity extends BaseActivity  implements AsyncImageLoader.ImageCallback {
    /**
     * Stays "0" when no "type" extra is given, which takes the template 2 title.
     */
    private String cardType = "0";
    private TitleBarView titleBar;
    private ImageView imageView;
    private AsyncImageLoader imageLoader;
    private FinanacialManagementBusiness financeBusiness;
    /**
     * Null until handle receives the card info; the download button and the first initShareMenu
     * call use whatever value it has at that moment.
     */
    private String imageUrl;
    private String menuId = "160501";
    
  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.order_tai_card);
		
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		
		// Without view permission only a toast appears: no query is sent and imageLoader,
		// financeBusiness and the title buttons stay unset.
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(TCardActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
		}else{
			imageView=(ImageView) findViewById(R.id.image);
			imageLoader=new AsyncImageLoader(this, isHidePicture);
			financeBusiness = new FinanacialManagementBusiness(this);
			if(getIntent().hasExtra("type")){
				cardType =getIntent().getStringExtra("type");
			}
			if(cardType.equals("1")){
				titleBar.setTitle("台卡模板1");
			}else{
				titleBar.setTitle("台卡模板2");
			}
			try {
				// Asynchronous; the image URL comes back through handle.
				financeBusiness.queryTCardInfo(cardType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			titleBar.setBtnRightFirst(R.drawable.title_upload_icon, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					new Thread(){
						@Override
						public void run() {
							// Runs off the UI thread with a new random UUID string on each tap,
							// and reports back through imageLoaded on this activity.
							imageLoader.loadImageByUrlCallBack(imageUrl, UUID.randomUUID().toString(), "1",TCardActivity.this);
						}
					}.start();
				}
			}, "下载");

			titleBar.setBtnRightSecond(R.drawable.title_share_btn, new android.view.View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View paramView) {
					VdsAgent.onClick(this, paramView);
				}
			},"分享账单/销售单");
			ShareHandler shareHandler = new ShareHandler();
			titleBar.setShareHandler(shareHandler);
			// Called here while imageUrl is still null, and again in handle once the URL is known.
			titleBar.initShareMenu(true, imageUrl);
		
		}
	}
	
	@Override
	public void imageLoaded(ImageView imageView, Drawable imageDrawable,String imageUrl) {
		// Shows the download-success toast through VdsAgent.showToast.
		Toast toast = Toast.makeText(baseContext, "成功下载台卡", Toast.LENGTH_SHORT);
		if (!(toast instanceof Toast)) {
			toast.show();
		} else {
			VdsAgent.showToast(toast);
		}
	}
	
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busData = (BusinessData) data;
				if (busData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (FinanacialManagementBusiness.ACT_QueryTCardInfo.equals(busData.getActionName())) {
						// Reads Data.DeccaImageUrl; a missing key throws and lands in the catch
						// below, leaving imageUrl unchanged.
						imageUrl=busData.getData().getJSONObject("Data").get("DeccaImageUrl").toString();
						
						titleBar.initShareMenu(true, imageUrl);
						imageView=(ImageView) findViewById(R.id.image);
						AsyncImageLoader.loadImageByPicasso(imageView,imageUrl,null,this,true,0,0);
					}
				}
			}
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * Passed to the title bar's share menu; it expects the text to show under the "msg" key of the
	 * message bundle.
	 */
	public class ShareHandler extends Handler {
        
        public ShareHandler() {
        }
        
        public ShareHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message=msg.getData().getString("msg");
            // The progress bar is closed first, then the handler's thread blocks for 2000 ms
            // before the alert appears.
            TCardActivity.this.sendMessageToActivity("",MessageType.CLOSE_PROGRESS_BAR);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            TCardActivity.this.alert(message, "确定", new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {//点击确定
                    VdsAgent.onClick(this, dialog, which);
                    // OK closes the card screen once the share message is acknowledged.
                    TCardActivity.this.finish();
                }
            });
        
        }
    }
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null){//解绑
			sensorManager.unregisterListener(sensorEventListener);  
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(sensorManager != null){//注册
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10: // shake detected
				if(!BaseActivity.IsOpenHelpPage)
					shakeAction();
				break;
			default:
				break;
			}
		}
	};
	
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// The module id selects the table-card help topic.
		intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Decca);
		startActivity(intent);
	}
}
