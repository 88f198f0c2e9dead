/*
 * Lets the user edit a promotion's image, description and ad flag, then returns all three to the
 * caller with result code 112. Tapping the photo opens a bottom panel offering gallery, camera,
 * clear or cancel. A picked or captured image goes through the system crop screen into cropUri.
 * onActivityResult then decodes the crop, Base64-encodes it and uploads it through saleBusiness.
 * handle takes the returned ImageUrl, sets pendingSave and starts an async load, and imageLoaded
 * writes that one loaded image to the photo cache.
 */
package com.obbedor.wise.seller.order.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.views.ContentPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPromotionMessage extends BaseActivity implements
AsyncImageLoader.ImageCallback, View.OnClickListener {

	/*用于打开系统图库的数据类型*/
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: camera
     * capture, gallery pick, then crop.
     */
    public static final int PHOTOHRAPH = 8;//拍照
    public static final int PHOTOZOOM = 9; //从相册中选择
    public static final int PHOTORESOULT = 10;
    
    SaleAndStorageBusiness saleBusiness = null;
	ImageView photoView;
	Drawable imageDrawable = null;
	private String imageUrl;
	private View panelView;
	private ContentPad contentPad = null;
	/**
	 * Set true when the panel is shown and false only by its cancel button.
	 */
	private boolean padShowing = false;
	private boolean panelAdded = false;
	/**
	 * Set by handle after an upload returns a non-empty URL and cleared by imageLoaded, so only
	 * the first drawable loaded after each upload is cached.
	 */
	private boolean pendingSave = false;
	private AsyncImageLoader imageLoader;
	/**
	 * Holds the decoded crop at first, then the bitmap taken from the loaded drawable;
	 * saveBitmapToCache compresses whatever it holds.
	 */
	private Bitmap croppedBitmap = null;
	/**
	 * Fixed file camera/crop.jpg, so every crop overwrites the previous one.
	 */
	private Uri cropUri = null;
	private ImageView stateImage;
	/**
	 * Ad flag sent back to the caller; the icon toggle only ever stores "0" or "1".
	 */
	private String isAd = "0";  //0--不是，1--是
	
	public static String getBitmapStrBase64(Bitmap bitmap) {   
        ByteArrayOutputStream baos = new ByteArrayOutputStream();   
        // JPEG at quality 70; Base64.DEFAULT inserts line breaks into the encoded text.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);   
        byte[] bitmapBytes = baos.toByteArray();   
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.promotion_message);
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("活动信息");
		
		final FormRemarkEditText describeEdit = (FormRemarkEditText) findViewById(R.id.describe);
		
		saleBusiness = new SaleAndStorageBusiness(this);
		
		describeEdit.setTextHint("请填写活动描述，限500字符");
		describeEdit.setMaxLength(500);
		
		stateImage = (ImageView) this.findViewById(R.id.activity_state_img);
		photoView = (ImageView) findViewById(R.id.aa_photo);
		
		// mkdir creates only the last level, the camera folder under external storage, which the
		// crop output needs.
		File appDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "camera");
		if(!appDir.exists()){
			appDir.mkdir();
		}//应用文件夹完成
		
		cropUri = Uri.fromFile(new File(appDir,"crop.jpg"));
		
		// An existing image URL from the caller is loaded through the same loader and callback
		// that the upload path uses, and the related views are shown.
		if(getIntent().hasExtra("promotionImg")){
			imageUrl = getIntent().getStringExtra("promotionImg");
			imageLoader = new AsyncImageLoader(this, isHidePicture);
			imageDrawable = imageLoader.loadDrawable(photoView, imageUrl, this, false);
			photoView.setImageDrawable(imageDrawable);
			findViewById(R.id.add_custom).setVisibility(View.VISIBLE);
			findViewById(R.id.line1).setVisibility(View.VISIBLE);
			findViewById(R.id.line2).setVisibility(View.VISIBLE);
		}
		if(getIntent().hasExtra("promotionDescrible")){
			describeEdit.setText(getIntent().getStringExtra("promotionDescrible"));
		}
		if(getIntent().hasExtra("IsAd")){
			isAd = getIntent().getStringExtra("IsAd");
		}
		
		// Any value other than "0", including an unexpected one from the intent, shows the enabled
		// icon.
		if(isAd.equals("0"))
			stateImage.setImageDrawable(getResources().getDrawable(R.drawable.unable));
		else
			stateImage.setImageDrawable(getResources().getDrawable(R.drawable.able));
		
		titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Saving is refused while the description is empty; the image and ad flag are
				// optional.
				if(StringUtil.isStringEmpty(describeEdit.getText().toString())){
					AndroidUtil.showToastMessage(AddPromotionMessage.this, "请填写活动描述", Toast.LENGTH_SHORT);
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("promotionImg", imageUrl);
				intent.putExtra("promotionDescribe", describeEdit.getText().toString());
				intent.putExtra("IsAD", isAd);
				// imageUrl is null if no image was ever set, and "" if the user cleared it.
				setResult(112,intent);
				finish();
			}
		}, "保存");
		
		photoView.setOnClickListener(new View.OnClickListener(){

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				showContextPad();
			}
			
		});
		
		stateImage.setOnClickListener(new View.OnClickListener(){
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Flips between "1" and "0"; any other value becomes "1".
				if(isAd.equals("1")){
					stateImage.setImageDrawable(getResources().getDrawable(R.drawable.unable));
					isAd = "0";
				}else{
					stateImage.setImageDrawable(getResources().getDrawable(R.drawable.able));
					isAd = "1";
				}
			}
			
		});

	}
	
	 /**
	  * Asks the system crop activity for a square 1:1 crop scaled to 600x600.
	  */
	 public void startPhotoZoom(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        // return-data false makes the crop activity write to cropUri instead of returning the
        // bitmap in the intent, and onActivityResult reads it from there.
        intent.putExtra("return-data", false);
        //暂且不需要人脸识别
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        startActivityForResult(intent, PHOTORESOULT);
    }

	
	/**
	 * A new ContentPad is built on each call, so the clear option appears only when an image URL
	 * is set at that moment.
	 */
	public void showContextPad(){
		contentPad = new ContentPad(this);
		contentPad.addButton("从图库选择", R.drawable.btn_select_photo, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				contentPad.hidden();
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);   
				
				startActivityForResult(intent, PHOTOZOOM);
				
			}
		},R.color.white);
		contentPad.addButton("拍照", R.drawable.btn_select_photo, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				try {
					contentPad.hidden();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to temp.jpg at the storage root, and onActivityResult
					// reads the same path to start the crop.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/temp.jpg")));
					startActivityForResult(intent, PHOTOHRAPH);
				} catch (Exception e) { 
					AddPromotionMessage.this.alert("获取相机权限失败，无法启动扫描", "确定", new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							contentPad.hidden();
						}
						
					});
				}
				
			}
		},R.color.white);
		
		if(StringUtil.isStringNotEmpty(imageUrl)){
			contentPad.addButton("清除该图片", R.drawable.btn_select_photo, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					contentPad.hidden();
					// Only the URL and views are reset; the cached file and croppedBitmap stay as
					// they are.
					imageUrl = "";
					photoView.setImageResource(R.drawable.order_add_photo_btn);
					findViewById(R.id.add_custom).setVisibility(View.GONE);
					findViewById(R.id.line1).setVisibility(View.GONE);
					findViewById(R.id.line2).setVisibility(View.GONE);
				}
			},R.color.white);
		}
		
		contentPad.addButton("取消", R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				contentPad.hidden();
				padShowing = false;
			}
			
		},R.color.text_color_two);
		panelView = contentPad.setup();
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The panel is added straight to the window manager as an application panel over
				// the activity, rather than into the layout.
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// The panel is not focusable, so the activity keeps key focus.
				WindowManager.LayoutParams lp=new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
				// Gravity BOTTOM with full width and height makes the panel cover the screen, with
				// its buttons anchored at the bottom.
				lp.gravity = Gravity.BOTTOM;
				 lp.width =WindowManager.LayoutParams.MATCH_PARENT;
				 View v = panelView.findViewById(R.id.contentpdpanel);
				 // An alpha of 140 out of 255 leaves the panel background about 55 percent opaque.
				 v.getBackground().setAlpha(140);
				 
				wm.addView(panelView, lp);
				 panelAdded = true;
			}
		});
		
	
		padShowing = true;
		contentPad.setOutsideTouchEnable(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera results go on to crop only when RESULT_OK; for gallery results the intent data is
		// checked instead of the result code.
		if(requestCode == PHOTOHRAPH && resultCode == RESULT_OK){
			startPhotoZoom(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/temp.jpg")));
		}else if(requestCode == PHOTOZOOM){
			if(data!=null){
				startPhotoZoom(data.getData());
			}
		}else if(requestCode == PHOTORESOULT){
			if(resultCode==RESULT_OK){
				if(cropUri!=null){
					// decodeUri returns null when the crop file can't be opened or decoded, and in
					// that case nothing is uploaded.
					croppedBitmap = decodeUri(cropUri);
					if(croppedBitmap != null)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();   
						croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);   
						
						// The upload sends the Base64 JPEG text at quality 70.
						String base64Str = getBitmapStrBase64(croppedBitmap);
						
						// A file copy is saved only to measure its size against the limit.
						String uploadImagePath = FileUtil.saveBitmap(croppedBitmap);
						
						File uploadImage = new File(uploadImagePath);
						// 20 * 1024 * 1024 = 20,971,520 bytes; a larger saved file blocks the
						// upload and shows a toast.
						final long maxSize = 20*1024*1024;
						if(uploadImage.length() > maxSize)
						{
							AndroidUtil.showToastMessage(AddPromotionMessage.this, "裁剪后的图片需小于20M", Toast.LENGTH_LONG);
						}
						else
						{
							try
							{
								// handle picks up the reply by its action name,
								// ACT_UploadProductPhotoLogo.
								saleBusiness.uploadProductPhoto(base64Str);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	  /**
	   * Returns null on a missing file, on an I/O error, or when BitmapFactory cannot decode the
	   * stream; the stream is closed in finally.
	   */
	  private Bitmap decodeUri(Uri selectedImage) {
          Bitmap bitmap = null;
          try {
              InputStream in = getContentResolver()
                      .openInputStream(selectedImage);
              try {
                  bitmap = BitmapFactory.decodeStream(in);
              } finally {
                  if (in != null)
                      in.close();
              }
          } catch (FileNotFoundException e) {
              e.printStackTrace();
              bitmap = null;
          } catch (IOException e) {
              e.printStackTrace();
          }
          return bitmap;
      }
	@Override
	public void handle(Object busData, MessageType type)
	{
		try
		{
			// Only the photo-upload action is handled; other business data is ignored.
			if (busData instanceof BusinessData)
			{
				BusinessData businessData = (BusinessData) busData;
				if ("ACT_UploadProductPhotoLogo".equals(businessData.getActionName()))
				{
					JSONObject jsonObject = businessData.getData().getJSONObject(BusinessData.PARAM_DATA);
					imageUrl = jsonObject.getString("ImageUrl");
					// A non-empty URL becomes the current image and arms pendingSave; an empty one
					// shows the no-photo image and hides the related views.
					if (StringUtil.isStringNotEmpty(imageUrl))
					{
						pendingSave = true;
						imageLoader = new AsyncImageLoader(this, isHidePicture);
						imageDrawable = imageLoader.loadDrawable(photoView, imageUrl, this, false);
						if (imageDrawable != null)
							photoView.setImageDrawable(imageDrawable);
						
						findViewById(R.id.add_custom).setVisibility(View.VISIBLE);
						findViewById(R.id.line1).setVisibility(View.VISIBLE);
						findViewById(R.id.line2).setVisibility(View.VISIBLE);
					}
					else
					{
						photoView.setImageResource(R.drawable.no_photo);
						findViewById(R.id.add_custom).setVisibility(View.GONE);
						findViewById(R.id.line1).setVisibility(View.GONE);
						findViewById(R.id.line2).setVisibility(View.GONE);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// This activity-level listener only reports the click to VdsAgent; each real action has
		// its own listener.
		VdsAgent.onClick(this, v);
	}

	@Override
	public void imageLoaded(ImageView icon, Drawable imageDrawable,
			String imageUrl) {
		if (imageDrawable != null)
		{
			// The cache file is named from the field this.imageUrl, not from the callback's
			// imageUrl parameter.
			if(pendingSave)
			{
				pendingSave = false;
				croppedBitmap = AndroidUtil.drawableToBitamp(imageDrawable);
				this.saveBitmapToCache(this.imageUrl);
			}
			this.imageDrawable = imageDrawable;
			icon.setImageDrawable(imageDrawable);
		}
		else
		{
			// When no drawable is delivered, the no-photo image is shown only if
			// BaseActivity.subclassType is "ViewMerchandiseDetail".
			if (BaseActivity.subclassType.equals("ViewMerchandiseDetail"))
				photoView.setImageResource(R.drawable.no_photo);
		}
	}
	
	/**
	 * 保存图片至缓存目录
	 */
	private boolean saveBitmapToCache(String imageFileName)
	{
		String md5ImageFileName = "";
		try
		{
			// The name is the MD5 of the URL plus its extension, so ".../a.jpg" becomes md5hex +
			// ".jpg". With no '.', substring(-1) throws and the name stays empty.
			md5ImageFileName = MD5.md5(imageFileName) + imageFileName.substring(imageFileName.lastIndexOf("."));
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		File dirImage = new File(getProductPhotoCachePath());
		try
		{
			if(!dirImage.exists())
			    dirImage.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		File docCache = new File(getProductPhotoCachePath() + md5ImageFileName);
		FileOutputStream fos;
		//删除原图片
		if (docCache.exists())
		{
		    // An existing file is deleted first, so createNewFile can create it fresh and the new
		    // image replaces the old one.
		    docCache.delete();
		}
		try
		{
			if(docCache.createNewFile()){
				//输出图片到缓存目录
				fos = new FileOutputStream(docCache);
				// Writes croppedBitmap, which imageLoaded has just set from the loaded drawable,
				// as JPEG quality 70.
				croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				try
				{
					fos.flush();
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// Returns false only on an I/O error while creating, flushing or closing the
					// file.
					return false;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
