/*
 * Lets a seller turn one product image into a nine-tile timeline post with a caption. The product
 * image goes into a draggable preview, and an optional sticker can be laid over it. The tiles and
 * the editable caption are then sent to the WeChat timeline share screen. onCreate runs the init
 * steps in a fixed order, and two requests finish later. The short-link request fills in the link
 * and QR image, and the sticker request fills the sticker strip. The two check flags record which
 * optional parts the caption currently holds, and the toggle handlers edit the text by exact
 * substring replacement.
 */
package com.obbedor.wise.seller.order.product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BitmapUtil;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.ImageUtil;
import com.obbedor.app.core.common.ShareUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.views.DragOrDoomImageView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.adapter.OrderStickerListAdapter;
import com.obbedor.wise.seller.order.product.entity.StickerEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderShareProduct9ImagesToWeCommentActivity extends BaseActivity
{
    private DragOrDoomImageView previewImage;
    private EditText productInfoEdit;
    private ImageView watermarkImage;
    private ImageView qrImage;
    private OrderStickerListAdapter stickerAdapter;

    /**
     * Shared by reference with the sticker adapter. After processing, index 0 holds an empty entry
     * meaning "no sticker", so adapter positions are list indexes.
     */
    private List<StickerEntity> stickerList;
    /**
     * Rebuilt on every share and holds only the tiles whose files were written, in grid order.
     */
    private ArrayList<Uri> shareImageUris;
    /**
     * Null until the short-link request succeeds. The toggles search the caption for "\n" plus
     * this value, so its exact text matters.
     */
    private String productShortUrl; // 商品短链接
    private String productImageUrl;

    private String productName;
    private String productSpecification;
    private String propertyList;
    /**
     * Both flags start true to match the initial caption, which has the QR caption line and a slot
     * for the link. Each handler flips its flag only after rewriting the text.
     */
    private boolean addLinkChecked = true;
    private boolean addQrChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every init step looks up views in it.
        setContentView(R.layout.activity_share_product_9_images_to_we_comment);
        initView();
    }

    /**
     * initIntentData must run before initProductInfo, which builds the caption from the extras.
     * The short-link callback reads productInfoEdit and qrImage, which are only assigned by the
     * later steps here.
     */
    private void initView() {
        initIntentData();
        initTitleBar();
        initProductInfo();
        initClickListeners();
        findPreviewViews();
        loadStickerInfo();
    }

    private void initIntentData() {
        // These keys match the ones launchActivity puts on the intent.
        productName = getIntent().getStringExtra("ProductName");
        productSpecification = getIntent().getStringExtra("ProductSpecification");
        propertyList = getIntent().getStringExtra("PropertyList");
        productImageUrl = getIntent().getStringExtra("ProductImageUrl");

        // 获取商品短链接信息
        JSONObject objMain = new JSONObject();
        try {
            objMain.put("ProductUrl", getIntent().getStringExtra("ProductUrl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the full product URL. The response's Data object carries both the short link and
        // the QR image URL.
        AsyncRequestUtil.getInstance(this).request(APPUrl.URL_GetProductQRCodeImg, objMain, new SuccessCallBack() {
            @Override
            public void onSuccess(JSONObject objMain) throws JSONException {
                productShortUrl = objMain.getJSONObject("Data").getString("ProductShortUrl");
                // The request is sent before initProductInfo assigns productInfoEdit, hence the
                // null check. Once the field exists, the short link is appended to whatever text
                // is already there, unless the link option was turned off meanwhile.
                if (productInfoEdit != null && addLinkChecked) {
                    productInfoEdit.setText(String.format("%s%s", productInfoEdit.getText().toString(), productShortUrl));
                }

                // The QR image is loaded whatever addQrChecked is. Whether it shows is decided
                // only by the QR toggle's visibility changes.
                String QRCodeImageUrl = objMain.getJSONObject("Data").getString("QRCodeImageUrl");
                AsyncImageLoader.loadImageByPicasso(qrImage, QRCodeImageUrl, null, OrderShareProduct9ImagesToWeCommentActivity.this);
            }
        });
    }

    private void initTitleBar() {
        TitleBarView titleBarView = findViewById(R.id.titleBar);
        titleBarView.setTitle("推广主图（九宫切图）");
        // The share action needs WeChat. Without it, only a toast is shown.
        titleBarView.setBtnRightFive("推广", new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (!ShareUtil.isWXAvailable(OrderShareProduct9ImagesToWeCommentActivity.this)) {
                    showToastMessage("微信版本过低或者没有安装，需要升级或安装微信才能使用！");
                } else {
                    // The well view is hidden while fl_image is drawn into a bitmap, so it is left
                    // out of the capture. It is made visible again once the tiles are sent.
                    findViewById(R.id.well).setVisibility(View.GONE);
                    Bitmap bitmap = BitmapUtil.getBitmapFromView(findViewById(R.id.fl_image));
                    shareToWeChat(bitmap);
                    findViewById(R.id.well).setVisibility(View.VISIBLE);
                }
            }
        }, "推广");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initProductInfo() {
        productInfoEdit = findViewById(R.id.et_product_info);
        // Lets the caption box scroll inside a scrolling parent. While its text can scroll, the
        // parent is told not to intercept until the finger lifts. Returning false leaves normal
        // EditText touch handling in place.
        productInfoEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_product_info &&isTextScrollable(productInfoEdit)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }

            private boolean isTextScrollable(EditText editText) {
                int scrollY = editText.getScrollY();
                // Text layout height minus the visible content height. For example, layout 600,
                // view 300 and paddings 20 + 20 give 600 - 260 = 340.
                int maxScrollY = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
                // Short text gives a negative maximum, and with scrollY 0 this returns false. With
                // max 340, scrollY 0 returns true because 0 < 339, and any later scroll position
                // returns true through scrollY > 0.
                return maxScrollY != 0 && (scrollY > 0 || scrollY < maxScrollY -1);
            }
        });

        // The name, then the specification and property lines when non-empty, each on its own
        // line. Then come the QR caption line and a newline. The short link follows only if the
        // request has already returned. Otherwise the response handler appends it straight after
        // that trailing newline, which is why it adds no newline of its own.
        String sb = productName;
        if (StringUtil.isStringNotEmpty(productSpecification)) {
            sb += "\n" + productSpecification;
        }
        if (StringUtil.isStringNotEmpty(propertyList)) {
            sb += "\n" + propertyList;
        }
        sb += String.format("\n扫码进店看货\n%s", StringUtil.isStringNotEmpty(productShortUrl) ? productShortUrl : "");
        productInfoEdit.setText(sb);
    }

    private void initClickListeners() {
        // 链接点击监听
        ImageView addLinkIcon = (ImageView) findViewById(R.id.iv_add_link);
        findViewById(R.id.ll_add_link).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String productInfoText = productInfoEdit.getText().toString();
                // Turning the link off removes "\n" plus the link. This matches only if the user
                // has not edited that part of the text. Turning it on appends the link as a new
                // last line.
                if (addLinkChecked) {
                    addLinkIcon.setImageResource(R.drawable.class_uncheck);
                    productInfoText = productInfoText.replace("\n" + productShortUrl, "");
                } else {
                    addLinkIcon.setImageResource(R.drawable.wxbind_accout);
                    productInfoText += "\n" + productShortUrl;
                }
                productInfoEdit.setText(productInfoText);
                addLinkChecked = !addLinkChecked;
            }
        });

        // 二维码点击监听
        ImageView addQrIcon = (ImageView) findViewById(R.id.iv_add_qr_code);
        findViewById(R.id.ll_add_qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String productInfoText = productInfoEdit.getText().toString();
                // Turning QR off hides the QR image and removes only the caption line, so the link
                // stays. For example, "X\n<caption>\nURL" becomes "X\nURL".
                if (addQrChecked) {
                    addQrIcon.setImageResource(R.drawable.class_uncheck);
                    qrImage.setVisibility(View.GONE);
                    productInfoText = productInfoText.replace("\n扫码进店看货", "");
                } else {
                    productInfoText = appendQrText(productInfoText);
                }
                productInfoEdit.setText(productInfoText);
                addQrChecked = !addQrChecked;
            }

            // When the link is on, it is removed and re-added after the caption line, so the link
            // stays last. For example, "X\nURL" becomes "X\n<caption>\nURL". When the link is off,
            // only the caption line is appended.
            private String appendQrText(String productInfoText) {
                addQrIcon.setImageResource(R.drawable.wxbind_accout);
                qrImage.setVisibility(View.VISIBLE);
                if (addLinkChecked) {
                    productInfoText = productInfoText.replace("\n" + productShortUrl, "");
                    productInfoText = String.format("%s\n扫码进店看货\n%s", productInfoText, productShortUrl);
                } else {
                    productInfoText += "\n扫码进店看货";
                }
                return productInfoText;
            }
        });
    }

    private void findPreviewViews() {
        previewImage = (DragOrDoomImageView) findViewById(R.id.ddiv_preview);
        watermarkImage = (ImageView) findViewById(R.id.iv_watermark);
        qrImage = (ImageView) findViewById(R.id.iv_qr);
    }

    private void loadStickerInfo() {
        // The sticker array sits under Data.Data. The adapter is created over the list before any
        // sticker image is downloaded, and processStickerImages fills the images in afterwards.
        AsyncRequestUtil.getInstance(this).request(APPUrl.URL_GetShareStickerInfo, new JSONObject(), new SuccessCallBack() {
            @Override
            public void onSuccess(JSONObject objMain) throws JSONException {
                JSONArray array = objMain.getJSONObject("Data").getJSONArray("Data");
                stickerList = StickerEntity.turnJsonArrayToList(array);
                initStickerList();
                processStickerImages();
            }
        });
    }

    private void processStickerImages() {
        // Downloads run on a worker thread. A sticker whose download returns null keeps no bitmap.
        // Each other sticker ends up holding the image composited by putWatermarkToCoverage, sized
        // to the preview and placed by its direction.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 下载并设置每个贴图的图片
                for (StickerEntity sticker : stickerList) {
                    Bitmap imageBitmap = AsyncImageLoader.getBitmap(sticker.getImageUrl());
                    if (imageBitmap != null) {
                        sticker.setImageBitmap(imageBitmap);
                        imageBitmap = ImageUtil.putWatermarkToCoverage(
                                previewImage.getWidth(),
                                previewImage.getHeight(),
                                imageBitmap,
                                sticker.getDirection()
                        );
                        sticker.setImageBitmap(imageBitmap);
                    }
                }

                // 添加一个空贴图在第一位
                stickerList.add(0, new StickerEntity(null));

                // 使用图片全屏宽设置预览图
                int screenWidth = AndroidUtil.getScreenWidth(OrderShareProduct9ImagesToWeCommentActivity.this);
                // The product image is fetched at full screen width for the preview.
                final Bitmap productImage = AsyncImageLoader.getBitmap(productImageUrl, screenWidth);
                // View updates must run on the UI thread. The sticker strip appears only once the
                // stickers and the preview are ready.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewImage.setImage(productImage);

                        stickerAdapter.notifyDataSetChanged();
                        findViewById(R.id.ll_stickers).setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    private void initStickerList() {
        RecyclerView stickerListView = findViewById(R.id.rv_stickers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        stickerListView.setLayoutManager(layoutManager);
        stickerAdapter = new OrderStickerListAdapter(stickerList, this, productImageUrl);
        stickerAdapter.setOnItemClickListener(new OrderStickerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 is the empty entry and hides the overlay. Any other position shows
                // that sticker's composited bitmap, which may be null if its download failed.
                if (position == 0) {
                    watermarkImage.setVisibility(View.GONE);
                } else {
                    watermarkImage.setVisibility(View.VISIBLE);
                    watermarkImage.setImageBitmap(stickerList.get(position).getImageBitmap());
                }
            }
        });
        stickerListView.setAdapter(stickerAdapter);
    }

    private void shareToWeChat(Bitmap bitmap) {
        // 保存图片
        shareImageUris = new ArrayList<>();
        // The captured bitmap is cut into a 3×3 grid in reading order, with files named 1 to 9, so
        // the post reassembles the picture.
        saveImage(BitmapUtil.getBitmapTopLeft(bitmap), "1");
        saveImage(BitmapUtil.getBitmapTop(bitmap), "2");
        saveImage(BitmapUtil.getBitmapTopRight(bitmap), "3");
        saveImage(BitmapUtil.getBitmapCenterLeft(bitmap), "4");
        saveImage(BitmapUtil.getBitmapCenter(bitmap), "5");
        saveImage(BitmapUtil.getBitmapCenterRight(bitmap), "6");
        saveImage(BitmapUtil.getBitmapBottomLeft(bitmap), "7");
        saveImage(BitmapUtil.getBitmapBottom(bitmap), "8");
        saveImage(BitmapUtil.getBitmapBottomRight(bitmap), "9");
        // Any failed write leaves fewer than nine URIs, and then nothing is shared.
        if (shareImageUris.size() < 9) {
            showToastMessage("图片保存失败，无法推广");
            return;
        }

        // 调起微信分享
        Intent intent = new Intent();
        // Targets the timeline share screen directly with all nine image streams. The current
        // caption text goes in the "Kdescription" extra.
        ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareImageUris);
        intent.putExtra("Kdescription", productInfoEdit.getText().toString());
        startActivity(intent);
    }

    /**
     * Writes one tile as a JPEG at quality 90 in the product photo cache directory, creating the
     * directory first. A file with the same name from an earlier share is deleted and replaced.
     * Any exception is printed and the tile is skipped.
     */
    private void saveImage(Bitmap bitmap, String orderName) {
        File file = null;
        try {
            AsyncImageLoader.newDir(FileUtil.getProductPhotoCachePath());
            file = new File(FileUtil.getProductPhotoCachePath(), orderName + ".jpg");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The uri is added only when writing succeeded, so a complete list has nine entries
        // in grid order.
        shareImageUris.add(Uri.fromFile(file));
    }

    public static void launchActivity(
            Activity activity,
            String ProductUrl,
            String ProductName,
            String ProductSpecification,
            String PropertyList,
            String ProductImageUrl)
    {
        // With an empty image URL there is nothing to slice, so only a toast is shown. Otherwise
        // the five values are passed under the keys initIntentData reads.
        if (StringUtil.isStringEmpty(ProductImageUrl)) {
            AndroidUtil.showToast("该商品没有图片，您可以尝试推广链接");
        } else {
            Intent intent = new Intent(activity, OrderShareProduct9ImagesToWeCommentActivity.class);
            intent.putExtra("ProductUrl", ProductUrl);
            intent.putExtra("ProductName", ProductName);
            intent.putExtra("ProductSpecification", ProductSpecification);
            intent.putExtra("PropertyList", PropertyList);
            intent.putExtra("ProductImageUrl", ProductImageUrl);
            activity.startActivity(intent);
        }
    }
}
