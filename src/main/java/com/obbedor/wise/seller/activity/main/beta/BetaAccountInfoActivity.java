/*
 * Account information screen for the logged-in contact: it fills labels from the UserLoginInfo
 * singleton, hides payment entries for product type 2, and wires clicks for purchase records,
 * payment, discounts, account switching, trade selection, points and logout. The company name is
 * edited in place: the pencil icon swaps the label for an EditText, and a click on the top area
 * (or finishing on the keyboard) sends the new name through SettingBusiness. When the login flag
 * is false and the user is an admin, the logo can be replaced: a bottom pad offers gallery or
 * camera, both feed the system crop activity, the cropped file is decoded, Base64-encoded and
 * uploaded, and a successful upload reported to handle() saves a round copy and reloads the icon.
 * Points are shown from a per-contact SharedPreferences cache first and then refreshed from the
 * server. Shaking the device, through the sensor listener registered in onResume and removed in
 * onStop, opens the help page for this module.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Selection;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.login.LoginRegisterActivity;
import com.obbedor.wise.seller.activity.login.LoginUserSelectActivity;
import com.obbedor.wise.seller.activity.login.SelectTradeActivity;
import com.obbedor.wise.seller.activity.pay.OrderListActivity;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.activity.setting.MyDiscount;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BetaAccountInfoActivity extends BaseActivity{
SettingBusiness settingBusiness = null;
SaleAndStorageBusiness saleAndStorageBusiness = null;

Context context;
private ImageView enterpriseIcon;
private View contentPadView;
/**
 * File URI the crop activity writes its output to; set once in initViews to crop.jpg under the
 * camera folder of external storage and read back when the crop result arrives.
 */
private Uri cropImageUri = null;
/**
 * Points text shown after "当前积分"; stays "0" until the cache or the server supplies a value.
 */
private String totalPoints = "0";
/**
 * True once contentPadView has been added to the WindowManager; later calls only make it visible
 * again, and onDestroy removes it, so it is added at most once.
 */
private boolean contentPadAttached = false;
private ContentPad contentPad = null;
/**
 * Tracks whether the pad is on screen so the back key hides it instead of finishing the activity.
 */
private boolean contentPadShowing = false;
 
 /* 请求识别码 */
 public static final int PHOTOHRAPH = 1;
 /**
  * Request codes for startActivityForResult: PHOTOHRAPH for the camera, PHOTOZOOM for the gallery
  * pick, PHOTORESOULT for the crop; onActivityResult routes on them.
  */
 public static final int PHOTOZOOM = 2; 
 public static final int PHOTORESOULT = 3;// 结果
 public static final String IMAGE_UNSPECIFIED = "image/*";
 /**
  * Last decoded cropped logo; set in onActivityResult before the upload and read by refreshLogo
  * when the upload succeeds, so the saved file shows the image that was uploaded.
  */
 Bitmap logoBitmap = null;
 @Override
 public void onCreate(Bundle savedInstanceState){
	 super.onCreate(savedInstanceState);
	 // Field initializers run before onCreate, so the handler below is already built when passed
	 // to the listener here.
	 sensorEventListener = new JoyinWiseSensorEventListener(handler);
	 setContentView(R.layout.beta_account_info);
	 context = this;
	 initViews();
 }
 
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			// Message code 10 opens the help page on a shake unless IsOpenHelpPage is true, so
			// shakes while help is open do nothing.
			case 10:
				if(!IsOpenHelpPage)
					shakeAction();
				break;
			}
		}
	};
 
 /**
  * Runs once from onCreate after setContentView; it creates both business helpers before any click
  * handler that uses settingBusiness can fire.
  */
 private void initViews(){
		settingBusiness = new SettingBusiness(this);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		((TitleBarView) findViewById(R.id.titleBar)).setTitle("账户信息");
		enterpriseIcon = ((ImageView) findViewById(R.id.enterprise_icon));
		if(2 == BusiUtil.getProductType()){
			// 该产品类型不显示到期日与缴费相关入口
			findViewById(R.id.end_timeLL).setVisibility(View.GONE);
			findViewById(R.id.buy_record).setVisibility(View.GONE);
			
			findViewById(R.id.buy_now).setVisibility(View.GONE);	
			
			findViewById(R.id.user_countTopLine).setVisibility(View.GONE);
			findViewById(R.id.buy_recordTopLine).setVisibility(View.GONE);
			findViewById(R.id.buy_nowTopLine).setVisibility(View.GONE);
		}

		// The logo becomes tappable only under this condition; otherwise the icon has no click
		// handler and the pad is never built.
		if(!UserLoginInfo.getInstances().getLoginFlag() 
				&& UserLoginInfo.getInstances().getIsAdmin()){
			bindIconClick();
		}
		
		Bitmap icon = AndroidUtil.getIcon(this,this);
		enterpriseIcon.setImageBitmap(icon);
		
		((TextView) findViewById(R.id.com_name)).setText(UserLoginInfo.getInstances().getContactName());
		((TextView) findViewById(R.id.end_time)).setText(UserLoginInfo.getInstances().getDeadLineDate());
		((TextView) findViewById(R.id.user_count)).setText(UserLoginInfo.getInstances().getAllowEmpCount());
		((TextView) findViewById(R.id.cur_account)).setText(UserLoginInfo.getInstances().getUserLoginName());
		
		findViewById(R.id.buy_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When LoginActivity.login_flag is false the order list opens; when it is true the
				// demo-account toast is shown.
				if(!LoginActivity.login_flag){
					Intent intent = new Intent();
					intent.setClass(baseAct, OrderListActivity.class);
					startActivity(intent);
				}else if(!LoginActivity.login_flag){
					Toast.makeText(baseAct, "对不起，您无权操作该功能", Toast.LENGTH_SHORT).show();
				}else if(LoginActivity.login_flag){
					Toast.makeText(baseAct, "当前为演示帐号，不能查看缴费记录", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		findViewById(R.id.buy_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!LoginActivity.login_flag){
					Intent intent = new Intent();
					intent.setClass(baseAct, ProductPayActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(baseAct, "当前为演示帐号，不能缴费", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Hides the switch-account row when LoginRegisterActivity.login_flag is set.
		if(LoginRegisterActivity.login_flag){
			findViewById(R.id.change_account).setVisibility(View.GONE);
		}
		
		findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout(false);
			}
		});
		
		findViewById(R.id.my_didcount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(baseAct, MyDiscount.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.change_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BetaAccountInfoActivity.this, LoginUserSelectActivity.class);
				startActivityForResult(intent,321);
			}
		});
		// Creates the camera folder on external storage if missing so the crop activity has a
		// directory for crop.jpg; the same URI is reused for every crop.
		File file =  new File(Environment.getExternalStorageDirectory().toString() +
				File.separator + "camera");
		if(!file.exists())
			file.mkdir();
		cropImageUri = Uri.fromFile(new File(file, "crop.jpg"));
		String tradeName = UserLoginInfo.getInstances().getTradeName();
		
		// An empty trade name shows the prompt "请选择" instead.
		if(StringUtil.isStringEmpty(tradeName)){
			tradeName = "请选择";
		}
		((TextView) findViewById(R.id.tv_trade_name)).setText(tradeName);
		findViewById(R.id.ll_select_trade).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 30 makes onActivityResult refresh the trade label from
				// UserLoginInfo.
				SelectTradeActivity.launchActivityForUpdateTrade(BetaAccountInfoActivity.this,30);
			}
		});
		
		((TextView) findViewById(R.id.tv_user_name)).setText(UserLoginInfo.getInstances().getUserName());
		((TextView) findViewById(R.id.tv_rank)).setText(BusiUtil.getRankStr());
		
		findViewById(R.id.ll_point).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline: show a toast, start CheckNetTask to probe the connection again, and
				// stay on this screen.
				if(!JoyinWiseApplication.isServer_can_connection()){
					AndroidUtil.showToastMessage(baseContext, "当前处于离线状态，该功能暂不可用！",Toast.LENGTH_LONG);
					new CheckNetTask().execute("");
					return;
				}
				Intent intent = new Intent();
				intent.setAction(WiseActions.Integral_Action);
				baseContext.startActivity(intent);
			}
		});
		// Cached points are stored per contact under "PointsKey_" plus the contact id, e.g.
		// contact id 42 gives "PointsKey_42"; the value is the data object from the last server
		// reply, so the label has a number before loadPointDetail returns. A malformed cache only
		// logs and leaves "0".
		if(BusiUtil.sharedPreferencesContainsKey(this,"PointsKey_"+UserLoginInfo.getInstances().getContactId())){
			try {
			JSONObject jsonObject = new JSONObject(BusiUtil.getSharedPreferencesValue(this, "PointsKey_"+UserLoginInfo.getInstances().getContactId()));
			totalPoints = jsonObject.getInt("TotalPoints") + "";
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		((TextView)findViewById(R.id.tv_point)).setText("当前积分"+totalPoints);
		// Runs after the cached value is shown, so a server reply overwrites both the label and
		// the cache.
		loadPointDetail();

		((TextView) findViewById(R.id.com_name)).setText(UserLoginInfo.getInstances().getContactName());
		((TextView) findViewById(R.id.tv_com_name)).setText(StringUtil.ellipsisString(UserLoginInfo.getInstances().getContactName(),15));
		findViewById(R.id.iv_change_company_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode: show the EditText in place of the shortened label, enable it, put the
				// cursor at the end and open the keyboard; the pencil stays hidden until the edit
				// is committed.
				EditText comEt = (EditText) BetaAccountInfoActivity.this.findViewById(R.id.com_name);
				comEt.setVisibility(View.VISIBLE);
				BetaAccountInfoActivity.this.findViewById(R.id.tv_com_name).setVisibility(View.GONE);
				comEt.setEnabled(true);
				comEt.requestFocus();
				Selection.setSelection(comEt.getText(), comEt.getText().toString().length());
				AndroidUtil.showSoftInputFromWindow(BetaAccountInfoActivity.this);
				BetaAccountInfoActivity.this.findViewById(R.id.iv_change_company_name).setVisibility(View.GONE);
				((TextView) BetaAccountInfoActivity
						.this.findViewById(R.id.tv_com_name)).setText(UserLoginInfo.getInstances().getContactName());
			}
		});
		((EditText) findViewById(R.id.com_name)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Finishing with the keyboard saves the name the same way as tapping the top area.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					findViewById(R.id.rl_top).performClick();
				}
				// Returning false lets the editor keep its default handling of the action.
				return false;
			}
		});
		findViewById(R.id.rl_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits only when the field is enabled, that is in edit mode; otherwise taps on
				// the top area do nothing.
				if(findViewById(R.id.com_name).isEnabled()){
					findViewById(R.id.com_name).setEnabled(false);
					findViewById(R.id.iv_change_company_name).setVisibility(View.VISIBLE);

					try {
						findViewById(R.id.com_name).setVisibility(View.GONE);
						findViewById(R.id.tv_com_name).setVisibility(View.VISIBLE);
						String con_name_str = ((EditText) findViewById(R.id.com_name)).getText().toString();
						if(!StringUtil.isStringEmpty(con_name_str)){ // 修改公司名
							// An empty entry skips the update, so the label keeps the name set
							// when editing began. The server call comes before the local change;
							// if UpdateContactName throws JSONException the singleton and label
							// keep the old name.
							settingBusiness.UpdateContactName(UserLoginInfo.getInstances().getContactId(),con_name_str);
							UserLoginInfo.getInstances().setContactName(con_name_str);
							((TextView) findViewById(R.id.tv_com_name)).setText(StringUtil.ellipsisString(UserLoginInfo.getInstances().getContactName(),15));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

 }

 /**
  * Posts an empty JSON body; on success it stores the reply's data object under the same
  * per-contact key initViews reads and shows its TotalPoints. Only a success callback is passed,
  * so the label changes only on success.
  */
 private void loadPointDetail(){
	 JSONObject jsonObject = new JSONObject();
	 AsyncRequestUtil.getInstance(this).request(APPUrl.URL_ContactPoint_queryPointDetail, jsonObject, new SuccessCallBack() {
		 @Override
		 public void onSuccess(JSONObject jsonObject) throws JSONException {
			 BusiUtil.setSharedPreferencesValue(BetaAccountInfoActivity.this,"PointsKey_"+UserLoginInfo.getInstances().getContactId(), jsonObject.getJSONObject(BusinessData.PARAM_DATA).toString());
			 totalPoints = jsonObject.getJSONObject(BusinessData.PARAM_DATA).getString("TotalPoints");
			 ((TextView)findViewById(R.id.tv_point)).setText("当前积分"+totalPoints);
		 }
	 });
 }
 private void bindIconClick(){
		enterpriseIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContextPad();
			}
		});
	}
 /**
  * Builds the pad with its three buttons once, keyed on contentPadView being null, then either
  * re-shows the attached view or adds it to the WindowManager the first time.
  */
 public void showContextPad(){
		if(contentPadView == null){
			contentPad = new ContentPad(this);
			
			contentPad.addButton("从相册选取", R.drawable.btn_select_photo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contentPad.hidden();
					contentPadShowing = false;
					// The gallery pick returns a content URI in the result data, which
					// onActivityResult hands to the crop step.
					Intent intent = new Intent(Intent.ACTION_PICK, null);  
	                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
	                        IMAGE_UNSPECIFIED);  
	                startActivityForResult(intent, PHOTOZOOM); 
				}
			},R.color.white);
			contentPad.addButton("用相机拍照", R.drawable.btn_select_photo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contentPad.hidden();
					contentPadShowing = false;
					Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to temp.jpg at the external storage root; onActivityResult
                    // rebuilds the same path rather than reading the result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(intent, PHOTOHRAPH);
				}
			},R.color.white);
			contentPad.addButton("取消", R.drawable.btn_cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contentPad.hidden();
					contentPadShowing = false;
				}
			},R.color.text_color_two);
			contentPadView = contentPad.setup();
	    	contentPad.setOutsideTouchEnable(true);
		}
		
		if(contentPadAttached){
			runOnUiThread(new Runnable() {
				public void run() {
					contentPadView.setVisibility(View.VISIBLE);
				}
			});
		}else{
			runOnUiThread(new Runnable() {
				public void run() {
					WindowManager wm = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					// A full-width application panel anchored to the bottom; FLAG_NOT_FOCUSABLE
					// keeps key events going to the activity, so onKeyDown can still close the pad
					// on back.
					WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.RGBA_8888);
					wmlp.gravity = Gravity.BOTTOM;
					
			        wmlp.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
			        
			        // Alpha 140 of the 0 to 255 range makes the panel background partly
			        // transparent.
			        contentPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
					wm.addView(contentPadView, wmlp);
					contentPadAttached = true;
				}
			});
		}
		
		// Set right after scheduling; called on the UI thread, runOnUiThread runs the Runnable at
		// once.
		contentPadShowing = true;
	}
 
	@Override
	public void handle(Object data, MessageType type) {
	    try {
	    // Only BusinessData replies are handled; a failed reply shows its RP_Message as a dialog,
	    // a successful one goes to actionResult. Malformed JSON is only logged.
	    if(data instanceof BusinessData){
	      BusinessData busiData = (BusinessData)data;
	      if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
	    	  actionResult(busiData);
	      }else{
	    	  sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
	      }
	    }
	    } catch (JSONException e) {
	e.printStackTrace();
	}
	}
	
	public void actionResult(BusinessData busiData){
		// Only the logo upload action triggers a refresh; other successful actions are ignored
		// here.
		if("SystemConfig.UploadContactLogo".equals(busiData.getActionName())){
			refreshLogo();
		}
	}
	
	/**
	 * Writes logoBitmap to the cache file through saveBitmap, then reloads the icon through
	 * AndroidUtil.getIcon; any exception is logged and the old icon stays.
	 */
	private void refreshLogo(){
		ByteArrayOutputStream baos = null;
		   try { 
			   saveBitmap(logoBitmap);
			   Bitmap icon = AndroidUtil.getIcon(this,this);
			   enterpriseIcon.setImageBitmap(icon);
		   } catch (Exception e) { 
			   e.printStackTrace();
		      } finally { 
		       try { 
		        if(baos!=null){
		        	baos.close(); 
		        }
		       } catch (Exception e) { 
				   e.printStackTrace();
		       } 
		      } 
	}
	
	@Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// The trade result is handled whatever the resultCode, so a cancelled selection still re-reads
	// the trade name.
	if(requestCode == 30){
		((TextView) findViewById(R.id.tv_trade_name)).setText(UserLoginInfo.getInstances().getTradeName());
	}
	 // The camera branch sits before the null-data check because the capture is read from
	 // temp.jpg, not from the intent.
	 if(requestCode==PHOTOHRAPH && resultCode == RESULT_OK){ 
		     // 设置文件保存路径这里放在跟目录下 
		     File picture = new File(Environment.getExternalStorageDirectory() 
		       + "/temp.jpg"); 
		     startPhotoZoom(Uri.fromFile(picture)); 
		    } 

		    if (data == null) 
		     return; 

		    // Gallery result: the picked URI goes straight to the crop step.
		    if (requestCode == PHOTOZOOM) { 
		     startPhotoZoom(data.getData()); 
		    } 

		    // Crop result: the image is read from cropImageUri, not from data, since
		    // startPhotoZoom asks for return-data false; this branch sits after the null-data
		    // check, so it runs only when the crop activity returns an intent.
		    if (requestCode == PHOTORESOULT && resultCode == RESULT_OK) { 
		    		 if (cropImageUri != null) {
		    			 logoBitmap = decodeUri(cropImageUri);
		    	            if (logoBitmap != null) { 
		    	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    	            	logoBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos); 
		    	            	// The upload is the Base64 of a fresh JPEG at quality 70 from
		    	            	// getBitmapStrBase64; a successful reply for the upload action is
		    	            	// what handle() turns into refreshLogo.
		    	            	String logo = getBitmapStrBase64(logoBitmap);
		    	            	try {
		    	            		settingBusiness.UpdateLogo(UserLoginInfo.getInstances().getContactId(),logo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
		    	            }
		    	        }
		    } 
		 super.onActivityResult(requestCode, resultCode, data); 
 }
 
 /**
  * Opens the URI through the ContentResolver and decodes it, closing the stream in finally;
  * returns null when the file cannot be opened or decoding fails.
  */
 private Bitmap decodeUri(Uri uri) { 
	 Bitmap bitmap = null;
	    try {  
	    	InputStream inputStream = getContentResolver().openInputStream(uri);
	    	try {
	    		bitmap = BitmapFactory.decodeStream(inputStream);  
	    	} finally {
	    		inputStream.close();
	    	}
	    } catch (IOException e) {  
	      e.printStackTrace();
	      
	    }  
  
 return bitmap; 
 } 
 

	/**
	 * Records the file name under the login name plus "_Circle_ContactLogo" in the app's
	 * SharedPreferences, e.g. login "shop1" gives key "shop1_Circle_ContactLogo" and file
	 * "shop1_Circle_LOGO.png", then replaces any existing file in getCachePath() with a round PNG
	 * of the bitmap; PNG ignores the quality argument 0, so the image is lossless.
	 */
	public void saveBitmap(Bitmap mutiLogo){
		SharedPreferences shared = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
		String fileName = UserLoginInfo.getInstances().getUserLoginName()+"_Circle_LOGO.png";
		shared.edit().putString(UserLoginInfo.getInstances().getUserLoginName()+"_Circle_ContactLogo", fileName).commit();
		File file = new File(getCachePath()+fileName);
		if(file.exists()){
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AndroidUtil.toRoundBitmap(mutiLogo).compress(Bitmap.CompressFormat.PNG, 0, fout);
		try {
			fout.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * JPEG at quality 70, then Base64 with DEFAULT flags, which inserts line breaks in the output.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap){
		ByteArrayOutputStream out = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);  
		byte[] imgByte = out.toByteArray();
		return Base64.encodeToString(imgByte, Base64.DEFAULT);
	}
	
	 /**
	  * Launches the crop activity for a 20:13 box scaled to 300 by 195; 300 / 20 = 15 and 15 × 13
	  * = 195, so the output keeps the ratio. The result is written to cropImageUri rather than
	  * returned in the intent, and arrives as PHOTORESOULT.
	  */
	 public void startPhotoZoom(Uri uri) { 
		 
	     Intent intent = new Intent("com.android.camera.action.CROP"); 
	     intent.setDataAndType(uri, "image/*"); 
	     // crop为true是设置在开启的intent中设置显示的view可以剪裁 
	     intent.putExtra("crop", "true"); 
	     
	     // aspectX aspectY 是宽高的比例
	     intent.putExtra("aspectX", 20); 
	     intent.putExtra("aspectY", 13);
	     
	     // outputX,outputY 是剪裁图片的宽高 
	     intent.putExtra("outputX", 300); 
	     intent.putExtra("outputY", 195);
	     intent.putExtra("noFaceDetection", true); // no face detection
	     intent.putExtra("return-data", false);
	     
	     intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
	     
	     startActivityForResult(intent, PHOTORESOULT);
	    }
 
 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it closes the logo pad if open, else finishes the activity;
		// other keys go to the base class.
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(contentPadShowing){
				contentPad.hidden();
				contentPadShowing = false;
			}else{
				finish();
			}
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		// sensorManager comes from the base class and is checked for null; shake detection is
		// active only between onResume and onStop.
		if(null != sensorManager) {
			sensorManager.registerListener(sensorEventListener,sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(null != sensorManager)
			sensorManager.unregisterListener(sensorEventListener);
	}

	@Override
	protected void onDestroy() {
		// A view added to the WindowManager outlives the activity unless removed, so it is
		// detached here before super.onDestroy.
		if(contentPadAttached){
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(contentPadView);
			contentPadAttached = false;
		}
		super.onDestroy();
	}

	/**
	 * Opens the help page on the Main_AccountInfo module; called from the handler on a shake.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Main_AccountInfo);
		startActivity(intent);
	}
}
