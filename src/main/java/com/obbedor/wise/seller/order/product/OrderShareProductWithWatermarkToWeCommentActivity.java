/*
 * Builds a promotional product picture with a chosen sticker watermark and an optional banner
 * holding the product name, the seller's contact details and a QR code, then sends that picture
 * with editable text to WeChat's timeline share screen. launchActivity packs the product fields
 * into the intent, which loadProductQrCode reads before starting an async request for the short
 * URL and QR image URL. loadStickers fetches the sticker list, and a background thread composes
 * each sticker over the product image. The title-bar button builds the final bitmap from the
 * selected sticker, writes it to the cache and starts the share intent. Two flags keep the text
 * and the banner in step with the two option toggles, and qrCodeBitmap and the sticker bitmaps are
 * filled in by worker threads without locking.
 */
package com.obbedor.wise.seller.order.product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.ImageUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.ShareUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.adapter.OrderStickersListAdapter;
import com.obbedor.wise.seller.order.product.entity.StickerEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderShareProductWithWatermarkToWeCommentActivity extends BaseActivity {

	private String productShortUrl;
	private String qrCodeImageUrl;
	private String productName;
	private String productImageUrl;
	private String productSpecification;
	private String propertyList;
	/**
	 * Stays null until the worker thread in loadProductQrCode finishes downloading; while null,
	 * addQrWatermark leaves the QR code off the banner.
	 */
	private Bitmap qrCodeBitmap;

	private EditText productInfoEditText;
	/**
	 * Null until the sticker request succeeds; once composing ends, index 0 holds the plain
	 * product image and each later entry holds the product with one sticker applied.
	 */
	private List<StickerEntity> stickers;
	private ImageView previewImageView;
	private OrderStickersListAdapter stickersAdapter;
	/**
	 * Tracks whether the short URL is shown in the text; both option handlers read it to decide
	 * what to strip or re-add.
	 */
	private boolean linkChecked = true;
	/**
	 * Tracks whether the scan prompt line is shown in the text, and also whether the QR banner is
	 * stacked under the shared image.
	 */
	private boolean qrCodeChecked = true;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_product_to_we_comment);
		initAll();
	}

	private void initAll() {
		// Must run first: besides the request, it copies the intent extras into the product fields
		// that initProductInfo and the banner drawing read.
		loadProductQrCode();
		initTitleBar();
		initProductInfo();
		initOptionButtons();
		initPreview();
		loadStickers();
	}

	private void loadProductQrCode() {
		productName = getIntent().getStringExtra("ProductName");
		productSpecification = getIntent().getStringExtra("ProductSpecification");
		propertyList = getIntent().getStringExtra("PropertyList");
		productImageUrl = getIntent().getStringExtra("ProductImageUrl");
		JSONObject jo = new JSONObject();
		try {
			jo.put("ProductUrl", getIntent().getStringExtra("ProductUrl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AsyncRequestUtil.getInstance(this).request(APPUrl.URL_GetProductQRCodeImg, jo, new SuccessCallBack() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				productShortUrl = json.getJSONObject("Data").getString("ProductShortUrl");
				qrCodeImageUrl = json.getJSONObject("Data").getString("QRCodeImageUrl");
				// The request usually returns after initProductInfo, whose text then ends with a
				// newline and an empty URL, so appending here puts the short URL on its own last
				// line.
				if (productInfoEditText != null && linkChecked) {
					productInfoEditText.setText(String.format("%s%s",
							productInfoEditText.getText().toString(), productShortUrl));
				}
				// The download runs off the main thread; if the user shares before it ends, the
				// banner is built without the QR code.
				new Thread(new Runnable() {
					@Override
					public void run() {
						qrCodeBitmap = AsyncImageLoader.getBitmap(qrCodeImageUrl);
					}
				}).start();
			}
		});
	}

	private void initTitleBar() {
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("推广主图");
		titleBar.setBtnRightFive("推广", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ShareUtil.isWXAvailable(OrderShareProductWithWatermarkToWeCommentActivity.this)) {
					showToastMessage("微信版本过低或者没有安装，需要升级或安装微信才能使用！");
				} else if (stickers == null || stickers.isEmpty() || stickersAdapter == null
						|| stickers.get(stickersAdapter.getSelectedPosition()).getImageBitmap() == null) {
					showToastMessage("图片正在加载，请稍候");
				} else {
					Bitmap imageBitmap;
					// With the QR option on, the selected image sits above a freshly generated
					// banner; otherwise the sticker image is shared as it is.
					if (qrCodeChecked) {
						Bitmap stickerBitmap = stickers.get(stickersAdapter.getSelectedPosition()).getImageBitmap();
						imageBitmap = ImageUtil.compositeTwoBitmapUpAndDown(stickerBitmap, createShareBitmap(), false);
					} else {
						imageBitmap = stickers.get(stickersAdapter.getSelectedPosition()).getImageBitmap();
					}
					shareToWeChat(imageBitmap);
				}
			}
		}, "推广");
	}

	/**
	 * Saves the bitmap as a PNG in the product photo cache and hands that file to the share screen
	 * along with the current text; if saving fails, a toast is shown and no intent is started.
	 */
	private void shareToWeChat(Bitmap imageBitmap) {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		File file = null;
		FileOutputStream out = null;
		try {
			// The file name is the MD5 of the image URL, so sharing the same product again
			// overwrites the earlier file. It goes in the app's own product photo cache, as
			// ShareUtil keeps the multi-image share's files.
			AsyncImageLoader.newDir(FileUtil.getProductPhotoCachePath());
			file = new File(FileUtil.getProductPhotoCachePath(), MD5.md5(productImageUrl));
			// The old file is deleted so that a smaller new image cannot leave stale bytes behind.
			if (file.exists()) {
				file.delete();
			}
			out = new FileOutputStream(file);
			// PNG is lossless, so Android ignores the quality value of 90.
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			showToastMessage("图片保存失败");
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		ArrayList<Uri> imageList = new ArrayList<>();
		imageList.add(Uri.fromFile(file));
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList);
		intent.putExtra("Kdescription", productInfoEditText.getText().toString());
		startActivity(intent);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initProductInfo() {
		productInfoEditText = (EditText) findViewById(R.id.et_product_info);
		// While the text can scroll, the parent is told not to intercept touches so that the
		// EditText scrolls inside its scrolling parent; ACTION_UP hands control back. Returning
		// false lets the EditText handle the touch as usual.
		productInfoEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (view.getId() == R.id.et_product_info) {
					if (canScrollText(productInfoEditText)) {
						view.getParent().requestDisallowInterceptTouchEvent(true);
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_UP:
								view.getParent().requestDisallowInterceptTouchEvent(false);
								break;
						}
					}
				}
				return false;
			}

			private boolean canScrollText(EditText editText){
				int scrollY = editText.getScrollY();
				// The range is the text layout height minus the visible content height. For
				// example, a layout of 500, a view of 300 and paddings of 20 and 20 give 500 - 260
				// = 240, so scrollTop 0 < 239 returns true; text shorter than the view gives a
				// negative range such as -50, and 0 > 0 and 0 < -51 are both false.
				int scrollRange = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
				int scrollTop = scrollY;
				int scrollBottom = scrollRange - 1;
				return scrollRange != 0 && (scrollTop > 0 || scrollTop < scrollBottom);
			}
		});
		// Name, specification and properties each take a line, then the scan prompt line and the
		// short URL. For example, name "A", an empty specification and properties "B" give
		// "A\nB\n<prompt>\n" while the URL is still unknown.
		String content = productName;
		if (StringUtil.isStringNotEmpty(productSpecification))
			content = String.format("%s\n%s", content, productSpecification);
		if (StringUtil.isStringNotEmpty(propertyList))
			content = String.format("%s\n%s", content, propertyList);
		content = String.format("%s\n扫码进店看货\n%s", content, StringUtil.isStringNotEmpty(productShortUrl) ? productShortUrl : "");
		productInfoEditText.setText(content);
	}

	private void initOptionButtons() {
		final ImageView linkImageView = (ImageView) findViewById(R.id.iv_add_link);
		findViewById(R.id.ll_add_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = productInfoEditText.getText().toString();
				String result;
				if (linkChecked) {
					linkImageView.setImageResource(R.drawable.class_uncheck);
					// String.replace removes every "\n"+URL occurrence, and the else branch
					// re-adds the URL at the very end.
					result = content.replace("\n" + productShortUrl, "");
				} else {
					linkImageView.setImageResource(R.drawable.wxbind_accout);
					result = content + "\n" + productShortUrl;
				}
				productInfoEditText.setText(result);
				linkChecked = !linkChecked;
			}
		});
		final ImageView qrCodeImageView = (ImageView) findViewById(R.id.iv_add_qr_code);
		findViewById(R.id.ll_add_qr_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = productInfoEditText.getText().toString();
				String result;
				if (qrCodeChecked) {
					qrCodeImageView.setImageResource(R.drawable.class_uncheck);
					result = content.replace("\n扫码进店看货", "");
				} else {
					qrCodeImageView.setImageResource(R.drawable.wxbind_accout);
					result = appendQrText(content);
				}
				productInfoEditText.setText(result);
				qrCodeChecked = !qrCodeChecked;
			}

			// With the link shown, the URL is removed and then placed after the prompt again, so
			// the prompt always comes before it: "A\nurl" becomes "A\n<prompt>\nurl".
			private String appendQrText(String content) {
				if (linkChecked) {
					content = content.replace("\n" + productShortUrl, "");
					return String.format("%s\n扫码进店看货\n%s", content, productShortUrl);
				} else {
					return content.concat("\n扫码进店看货");
				}
			}
		});
	}

	private void initPreview() {
		previewImageView = (ImageView) findViewById(R.id.iv_preview);
	}

	private void loadStickers() {
		AsyncRequestUtil.getInstance(this).request(APPUrl.URL_GetShareStickerInfo, new JSONObject(), new SuccessCallBack() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				// The sticker array sits in a "Data" object nested inside the top-level "Data"
				// object.
				JSONArray data = json.getJSONObject("Data").getJSONArray("Data");
				stickers = StickerEntity.turnJsonArrayToList(data);
				// The adapter must exist before composeStickerImages runs, because its UI-thread
				// step calls notifyDataSetChanged on it.
				initStickerList();
				composeStickerImages();
			}
		});
	}

	private void composeStickerImages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int screenWidth = AndroidUtil.getScreenWidth(OrderShareProductWithWatermarkToWeCommentActivity.this);
				// The product image is loaded at screen width; if it fails, the thread returns and
				// leaves every sticker bitmap null, so the sticker row stays hidden and sharing
				// keeps showing the loading toast.
				final Bitmap productBitmap = AsyncImageLoader.getBitmap(productImageUrl, screenWidth);
				if (productBitmap == null) {
					return;
				}
				for (StickerEntity sticker : stickers) {
					Bitmap stickerBitmap = AsyncImageLoader.getBitmap(sticker.getImageUrl());
					if (stickerBitmap != null) {
						sticker.setImageBitmap(applySticker(productBitmap, stickerBitmap, sticker.getDirection()));
					} else {
						// A sticker whose image cannot be loaded falls back to the plain product
						// image, so the share check never sees a null bitmap for it.
						sticker.setImageBitmap(productBitmap);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						previewImageView.setImageBitmap(productBitmap);
						// The plain entry is inserted on the UI thread only after the loop, so
						// position 0 of the list is the unwatermarked image and matches the
						// initial preview.
						stickers.add(0, new StickerEntity(productBitmap));
						stickersAdapter.notifyDataSetChanged();
						findViewById(R.id.ll_stickers).setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();
	}

	/**
	 * Directions 1 (top) and 2 (bottom) scale the sticker to the product's width, and any other
	 * value scales it to the product's height, placing it left for 3 and right otherwise. For
	 * example, a 1080-wide product and a 540-wide sticker give a scale of 2.0.
	 */
	private Bitmap applySticker(Bitmap productBitmap, Bitmap stickerBitmap, int direction) {
		Bitmap result;
		if (direction == 1 || direction == 2) {
			int origWidth = stickerBitmap.getWidth();
			float scale = productBitmap.getWidth() / (float) origWidth;
			stickerBitmap = ImageUtil.scaleWithGeometric(stickerBitmap, scale);
			if (direction == 1) {
				result = ImageUtil.createWatermarkTop(this, productBitmap, stickerBitmap, 0);
			} else {
				result = ImageUtil.createWatermarkBottom(this, productBitmap, stickerBitmap, 0);
			}
		} else {
			int origHeight = stickerBitmap.getHeight();
			float scale = productBitmap.getHeight() / (float) origHeight;
			stickerBitmap = ImageUtil.scaleWithGeometric(stickerBitmap, scale);
			if (direction == 3) {
				result = ImageUtil.createWatermarkLeft(this, productBitmap, stickerBitmap, 0);
			} else {
				result = ImageUtil.createWatermarkRight(this, productBitmap, stickerBitmap, 0);
			}
		}
		return result;
	}

	private void initStickerList() {
		RecyclerView stickerList = (RecyclerView) findViewById(R.id.rv_stickers);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.HORIZONTAL);
		stickerList.setLayoutManager(llm);
		stickersAdapter = new OrderStickersListAdapter(stickers);
		stickersAdapter.setOnItemClickListener(new OrderStickersListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				previewImageView.setImageBitmap(stickers.get(position).getImageBitmap());
			}
		});
		stickerList.setAdapter(stickersAdapter);
	}

	private Bitmap createShareBitmap() {
		// On a 1080-pixel screen the banner is 1080×432 and the name strip is 216 high; the name,
		// contact and QR layers are drawn in that order, each onto the previous result.
		double width = AndroidUtil.getScreenWidth(this);
		double height = width * 0.4;
		Bitmap waterBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
		waterBitmap.eraseColor(Color.parseColor("#FFFFFF"));

		double productNameHeight = width * 0.2;
		waterBitmap = createProductNameBanner(waterBitmap, width, productNameHeight);
		waterBitmap = drawContactInfo(waterBitmap, width, height);
		waterBitmap = addQrWatermark(waterBitmap, width);
		return waterBitmap;
	}

	private Bitmap addQrWatermark(Bitmap waterBitmap, double width) {
		if (qrCodeBitmap != null) {
			// On a 1080 screen, 1080 / 3.5 - 20 ≈ 288 pixels square, placed 10 pixels from the
			// top-right corner with the caption below it.
			double qrWidth = width / 3.5 - 20;
			double qrHeight = width / 3.5 - 20;
			Bitmap qrCodeWaterMark = ImageUtil.scaleWithWH(qrCodeBitmap, qrWidth, qrHeight);
			waterBitmap = ImageUtil.createWaterMaskRightTop(this, waterBitmap, qrCodeWaterMark, 10, 10);
			waterBitmap = ImageUtil.drawTextToRightBottom(this, waterBitmap,
					"扫码进店看看", 14, Color.parseColor("#000000"),
					10, 10);
		}
		return waterBitmap;
	}

	private Bitmap drawContactInfo(Bitmap waterBitmap, double width, double height) {
		// For a 432-high banner, y = 196, giving a 1050×196 panel with a 176-pixel square icon;
		// the name is drawn at offset 206 and the address at second offset 59.
		double y = height / 2 - 20;
		Bitmap bitmap = Bitmap.createBitmap((int)(width - 30), (int)y, Bitmap.Config.RGB_565);
		bitmap.eraseColor(Color.parseColor("#FFFFFF"));

		Bitmap iconWaterMark = ImageUtil.scaleWithWH(AndroidUtil.getIcon(this, this), y - 20, y - 20);
		bitmap = ImageUtil.createWaterMaskLeftTop(this, bitmap, iconWaterMark, 0, 0);
		bitmap = ImageUtil.drawTextToLeftTop(this, bitmap, UserLoginInfo.getInstances()
						.getContactName(), 14, Color.parseColor("#000000"),
				(int) (y + 10), 0);

		String address = UserLoginInfo.getInstances().getAddress();
		// Addresses over 36 characters become 34 characters plus "...", that is 37, and anything
		// over 18 then breaks after character 18: a 40-character address ends up as lines of 18
		// and 19.
		if (address.length() > 36) {
			address = address.substring(0, 34) + "...";
		}

		if (address.length() > 18)
			address = address.substring(0, 18) + "\n" + address.substring(18, address.length());

		bitmap = ImageUtil.drawTextToLeftTop(this, bitmap, address,
				10, Color.parseColor("#d6d6d6"),
				(int) (y + 10), (int) (y / 4 + 10));

		// Returns the merged banner, not the panel, so createShareBitmap keeps building on the
		// combined image.
		bitmap = ImageUtil.createWaterMaskLeftBottom(this, waterBitmap, bitmap, 10, 10);
		return bitmap;
	}

	private Bitmap createProductNameBanner(Bitmap waterBitmap, double width, double y) {
		String productInfo = ProductUtils.getProductNameWithSpecificationProperty(productName,
				productSpecification, propertyList);
		width = width - 20;
		// The same truncation as the address: at most 37 characters, split onto a second line
		// after 18.
		if (productInfo.length()>36){
			productInfo = productInfo.substring(0, 34)+"...";
		}
		Bitmap bitmap = Bitmap.createBitmap((int)width, (int)y, Bitmap.Config.RGB_565);
		bitmap.eraseColor(Color.parseColor("#FFFFFF"));
		bitmap = ImageUtil.drawTextToLeftTop(this, bitmap, productInfo.length()>18?
						productInfo.substring(0, 18)+"\n"+
								productInfo.substring(18, productInfo.length()):productInfo,
				14, Color.parseColor("#000000"), 10, 10);
		bitmap = ImageUtil.createWaterMaskBitmap(waterBitmap, bitmap, 10, 10);
		return bitmap;
	}

	/**
	 * Refuses to open the screen when the product has no image URL, since every sticker is
	 * composed over that image; the extra keys must match those read in loadProductQrCode.
	 */
	public static void launchActivity(Activity activity, String productUrl, String productName, String productSpecification, String productPropertyList, String imageUrl) {
		if (StringUtil.isStringEmpty(imageUrl)) {
			AndroidUtil.showToast("该商品没有图片，您可以尝试推广链接");
		} else {
			Intent intent = new Intent(activity, OrderShareProductWithWatermarkToWeCommentActivity.class);
			intent.putExtra("ProductUrl", productUrl);
			intent.putExtra("ProductName", productName);
			intent.putExtra("ProductSpecification", productSpecification);
			intent.putExtra("PropertyList", productPropertyList);
			intent.putExtra("ProductImageUrl", imageUrl);
			activity.startActivity(intent);
		}
	}

}
