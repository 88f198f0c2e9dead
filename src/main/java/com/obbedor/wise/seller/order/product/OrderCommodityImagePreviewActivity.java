/*
 * Shows the photos from the "Photos" extra in a swipeable pager that opens at the "Location"
 * index. Every page view is inflated and loaded up front, one per photo in list order, and the
 * adapter hands these same instances to the pager. A page change updates currentLocation and the
 * counter text. The set-main button copies currentLocation into mainPictureIndex and closes, and
 * finish turns that index into the result code. Tapping the pager or the finish text closes
 * without choosing, so no result is set.
 */
package com.obbedor.wise.seller.order.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;

import java.util.ArrayList;
import java.util.List;

public class OrderCommodityImagePreviewActivity extends BaseActivity {
    private ViewPager pictureViewPager;
    private List<OrderProductImageEntity> photos;
    /**
     * Index i here is the page for photos.get(i). The adapter relies on this to map positions to
     * views.
     */
    private ArrayList<View> pageViews = new ArrayList<View>();
    private AsyncImageLoader imageLoader = new AsyncImageLoader(this,isHidePicture);
    /**
     * Index of the page on screen. It starts from the "Location" extra and is kept current by
     * onPageSelected.
     */
    private int currentLocation = 0;
    /**
     * -1 means no main picture was chosen. finish sets a result only when this has changed.
     */
    private int mainPictureIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_commodity_image_preview);

        pictureViewPager = (ViewPager) findViewById(R.id.vp_picture);
        // If the extra is absent, the pager opens on the first photo.
        currentLocation = getIntent().getIntExtra("Location",0);
        pictureViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        // The loop below dereferences this list, so the extra is required.
        photos = (List<OrderProductImageEntity>) getIntent().getSerializableExtra("Photos");

        LayoutInflater inflater = getLayoutInflater();

        for (OrderProductImageEntity photo : photos) {
            View view = inflater.inflate(R.layout.item_order_commodity_image_preview, null);
            ImageView pictureImage = (ImageView) view.findViewById(R.id.iv_picture);
            // A non-empty local path wins. For example, a photo whose local URL is "" loads from
            // its image URL, and a failed load shows no_photo.
            imageLoader.loadDrawableByPicasso(pictureImage, StringUtil.isStringNotEmpty(photo.getLocalUrl()) ? photo.getLocalUrl() : photo.getImageUrl(),
                    R.drawable.no_photo);
            pageViews.add(view);
        }
        final TextView finishText = (TextView)findViewById(R.id.tv_finish);
        finishText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        pictureViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                currentLocation = position;
                // The counter is 1-based: on index 2 of five photos it reads 3/5.
                finishText.setText("保存（" + (position + 1) + "/" + photos.size() + "）");
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Pages are matched by identity because instantiateItem returns the page view
                // itself as the key.
                return arg0 == arg1;
            }

            // The view is detached but kept in pageViews, so instantiateItem can add the same
            // instance back when the page returns.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageViews.get(position));
                return pageViews.get(position);
            }
        };

        // The adapter is attached before setCurrentItem, because the pager can only jump to a page
        // once it knows the page count.
        pictureViewPager.setAdapter(mPagerAdapter);
        pictureViewPager.setCurrentItem(currentLocation);

        findViewById(R.id.tv_set_main).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                AndroidUtil.showToastMessage(OrderCommodityImagePreviewActivity.this,"设置主图成功",Toast.LENGTH_LONG);
                // Recorded before finish so that the overridden finish can report it.
                mainPictureIndex = currentLocation;
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // The chosen main picture index is passed back as the result code
        if (mainPictureIndex != -1){
            // Index 0 gives result code 0, the same value as RESULT_CANCELED, so the code comes
            // with an intent: a back-out returns none.
            setResult(mainPictureIndex, new Intent());
        }
        super.finish();
    }
}
