/*
 * Builds a screen for sharing a product's images, with an editable caption, to a messaging app's
 * timeline. A caller starts it through launchActivity, which passes the images as a JSON string
 * along with the name, specification, property text and product URL. onCreate reads these,
 * requests a short link and a QR code image from the server, and fills the caption and an image
 * grid. The imageUrls list and the caption text are shared state: the server callback and the two
 * toggle buttons both edit them, guided by the linkAdded and qrCodeAdded flags. The share button
 * sends whatever the list and caption hold at that moment.
 */
package com.obbedor.wise.seller.order.product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ShareUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.adapter.OrderShareProductImagesToWeCommentAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderShareProductImagesToWeCommentActivity extends BaseActivity {

    private GridView imageGridView;
    private EditText productInfoEditText;
    private OrderShareProductImagesToWeCommentAdapter imageAdapter;

    private String productName;
    private String productSpecification;
    private String propertyList;
    private String productShortUrl;
    private String qrCodeImageUrl;

    /**
     * Both flags start true, so the short link and the QR image are included by default once the
     * server reply arrives; each toggle click flips its flag after editing the text.
     */
    private boolean linkAdded = true;
    private boolean qrCodeAdded = true;

    /**
     * Holds the image URLs that are shown in the grid and shared. Every change to this list is
     * followed by notifyDataSetChanged on the adapter, and the QR image, when included, sits after
     * the product images.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_product_images_to_we_comment);
        initViews();
    }

    /**
     * 启动页面
     * @param context
     * @param jsonArray 商品图片数组
     * @param productName 商品名称
     * @param productSpecification 商品允许销售规格
     * @param propertyList 商品自定义属性字符串
     * @param productUrl copy链接
     */
    public static void launchActivity(Activity context, JSONArray jsonArray,
                                      String productName,
                                      String productSpecification,
                                      String propertyList,
                                      String productUrl) {
        // An empty or missing array stops here with a toast suggesting the link instead, so the
        // screen is never opened without product images.
        if (jsonArray == null || jsonArray.length() == 0) {
            AndroidUtil.showToast("该商品没有图片，您可以尝试推广链接");
            return;
        }
        Intent intent = new Intent(context, OrderShareProductImagesToWeCommentActivity.class);
        // The array travels as its string form and is parsed back in loadProductData, where each
        // element needs an ImageUrl field.
        intent.putExtra("ProductImageJsonArray", jsonArray.toString());
        intent.putExtra("ProductName", productName);
        intent.putExtra("ProductSpecification", productSpecification);
        intent.putExtra("PropertyList", propertyList);
        intent.putExtra("ProductUrl", productUrl);
        context.startActivity(intent);
    }

    /**
     * loadProductData runs first so the text and list fields hold the intent data before
     * setupProductInfo builds the caption and setupImageGrid hands imageUrls to the adapter.
     */
    private void initViews() {
        loadProductData();
        setupTitleBar();
        setupProductInfo();
        setupAddButtons();
        setupImageGrid();
    }

    private void setupTitleBar() {
        TitleBarView titleBarView = findViewById(R.id.titleBar);
        titleBarView.setTitle("推广多图");
        titleBarView.setBtnRightFive("推广", v -> {
            // ShareUtil checks that the target app is installed at a supported version; otherwise
            // only a toast is shown.
            if(!ShareUtil.isWXAvailable(this))
            {
                showToastMessage("微信版本过低或者没有安装，需要升级或安装微信才能使用！");
                return;
            }
            baseAct.sendMessageToActivity("正在打包图片", MessageType.SHOW_PROGRESS_BAR);
            // URL-to-URI conversion runs off the main thread while a progress bar is shown, and
            // the bar is closed after the share intent has been started.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Uri> imageUris = ShareUtil.getUrisForSharingToPYQ(imageUrls);
                    Intent intent1 = new Intent();
                    ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent1.setComponent(componentName);
                    intent1.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent1.setType("image/*");
                    intent1.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    intent1.putExtra("Kdescription", productInfoEditText.getText().toString());
                    startActivity(intent1);
                    baseAct.sendMessageToActivity("打包图片完毕", MessageType.CLOSE_PROGRESS_BAR);
                }
            }).start();
        }, "推广");

    }

    private void setupProductInfo() {
        productInfoEditText = findViewById(R.id.et_product_info);
        productInfoEditText.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Returning false keeps normal EditText handling. The listener only stops the
                // parent from taking drags while the text itself can scroll, and it releases the
                // parent on ACTION_UP.
                if ((view.getId() == R.id.et_product_info)) {
                    if (canScroll(productInfoEditText)) {
                        // Disallow the touch request for parent
                        // scroll view if the EditText can scroll
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                return false;
            }

            private boolean canScroll(EditText editText) {

                int scrollY = editText.getScrollY();
                // The scroll range is the text layout height minus the view's inner height.
                // Example: layout 500 and view 300 with paddings 20 and 20 give 500 - 260 = 240,
                // so at scrollY 0 the test 0 < 239 is true. When the text fits, the range is zero
                // or negative and the method returns false at scrollY 0.
                int scrollRangeY = editText.getLayout().getHeight() -
                        (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
                return (scrollRangeY != 0) && ((scrollY > 0) || (scrollY < (scrollRangeY - 1)));
            }
        });
        // The caption is the name, then the specification and the property text, each on a new
        // line when non-empty, then the scan line and the short URL. The short URL is normally
        // still null here, so the caption ends with a newline that the server callback fills.
        String productInfo = productName;
        if (StringUtil.isStringNotEmpty(productSpecification)) {
            productInfo += "\n" + productSpecification;
        }

        if (StringUtil.isStringNotEmpty(propertyList)) {
            productInfo += "\n" + propertyList;
        }

        productInfo = String.format("%s\n扫码进店看货\n%s", productInfo, StringUtil.isStringNotEmpty(productShortUrl) ? productShortUrl : "");
        productInfoEditText.setText(productInfo);

    }

    private void setupAddButtons() {
        ImageView linkIcon = findViewById(R.id.iv_add_link);
        findViewById(R.id.ll_add_link).setOnClickListener(view -> {
            String productInfo = productInfoEditText.getText().toString();
            if (linkAdded) {
                linkIcon.setImageResource(R.drawable.class_uncheck);
                // Removes the link together with its preceding newline; turning it back on appends
                // it at the end, so edits the user made elsewhere in the text survive.
                productInfo = productInfo.replace("\n" + productShortUrl, "");
            } else {
                linkIcon.setImageResource(R.drawable.wxbind_accout);
                productInfo = productInfo + "\n" + productShortUrl;
            }
            productInfoEditText.setText(productInfo);
            linkAdded = !linkAdded;
        });
        ImageView qrCodeIcon = findViewById(R.id.iv_add_qr_code);
        findViewById(R.id.ll_add_qr_code).setOnClickListener(view -> {
            String productInfo = productInfoEditText.getText().toString();
            if (qrCodeAdded) {
                qrCodeIcon.setImageResource(R.drawable.class_uncheck);
                // The QR code image is only ever appended after all product images, so its last
                // occurrence is removed. Nothing is removed if it was never added.
                int qrIndex = imageUrls.lastIndexOf(qrCodeImageUrl);
                if (qrIndex >= 0) {
                    imageUrls.remove(qrIndex);
                }
                productInfo = productInfo.replace("\n扫码进店看货", "");
            } else {
                qrCodeIcon.setImageResource(R.drawable.wxbind_accout);
                imageUrls.add(qrCodeImageUrl);
                // With the link on, it is stripped and re-added after the scan line so the link
                // stays last, matching the layout from setupProductInfo; with the link off, the
                // scan line just goes at the end.
                productInfo = linkAdded ? String.format("%s\n扫码进店看货\n%s", productInfo.replace("\n" + productShortUrl, ""), productShortUrl) : productInfo + "\n扫码进店看货";
            }
            productInfoEditText.setText(productInfo);
            imageAdapter.notifyDataSetChanged();
            qrCodeAdded = !qrCodeAdded;
        });
    }

    private void loadProductData() {
        Intent intent = getIntent();
        productName = intent.getStringExtra("ProductName");
        productSpecification = intent.getStringExtra("ProductSpecification");
        propertyList = intent.getStringExtra("PropertyList");
        try {
            // A parse failure is printed and skipped, leaving the URLs gathered before the failing
            // element in the list.
            JSONArray imageJsonArray = new JSONArray(intent.getStringExtra("ProductImageJsonArray"));
            for (int i = 0; i < imageJsonArray.length(); i++) {
                JSONObject image = imageJsonArray.getJSONObject(i);
                imageUrls.add(image.getString("ImageUrl"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("ProductUrl", intent.getStringExtra("ProductUrl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply's Data object supplies the short link and the QR image URL, which are stored
        // in fields that the toggles and the share button read later.
        AsyncRequestUtil.getInstance(this).request(APPUrl.URL_GetProductQRCodeImg, params, new SuccessCallBack() {
            @Override
            public void onSuccess(final JSONObject response) throws JSONException {
                productShortUrl = response.getJSONObject("Data").getString("ProductShortUrl");
                qrCodeImageUrl = response.getJSONObject("Data").getString("QRCodeImageUrl");
                // The text field is checked for null because this request starts before
                // setupProductInfo assigns it. The link is appended without a newline because the
                // caption already ends with one.
                if (productInfoEditText != null && linkAdded) {
                    productInfoEditText.setText(String.format("%s%s", productInfoEditText.getText().toString(), productShortUrl));
                }
                // The QR image is added only if the user has not turned it off before the reply
                // came.
                if (qrCodeAdded) {
                    imageUrls.add(qrCodeImageUrl);
                    imageAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    private void setupImageGrid() {
        imageGridView = findViewById(R.id.gv_image);
        // The adapter is given imageUrls, and list edits elsewhere call notifyDataSetChanged on it
        // afterwards.
        imageAdapter = new OrderShareProductImagesToWeCommentAdapter(this, imageUrls);
        imageGridView.setAdapter(imageAdapter);

    }

}
