/*
 * Full-screen pager over the photos handed over by the image grid, opened at the Location index.
 * Every page view is inflated and given its image once in onCreate; the pager adapter only
 * attaches and detaches those cached views. Pressing set-main records the current page and
 * finishes, and the overridden finish turns that index into the result code returned to the
 * caller. Every other exit returns no main choice.
 */
package com.obbedor.wise.seller.product.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;

import java.util.ArrayList;
import java.util.List;

public class OrderCommodityImagePreviewActivity extends BaseActivity {

    private List<OrderProductImageEntity> photos;

    private ArrayList<View> pageViews = new ArrayList<>();
    private AsyncImageLoader imageLoader = new AsyncImageLoader(this, OrderCommodityImagePreviewActivity.isHidePicture);
    /**
     * Starting page; it defaults to 0 when the extra is missing.
     */
    private int location = 0;

    private ViewPager picturePager;
    /**
     * Stays -1 until set-main is pressed.
     */
    private int mainPosition = -1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_commodity_image_preview);
        picturePager = (ViewPager) findViewById(R.id.vp_picture);
        Intent intent = getIntent();
        location = intent.getIntExtra("Location", 0);
        picturePager.setOnClickListener(v -> {
            onPictureClick(v);
        });
        // The serializable list the grid sent; its order fixes the page indexes.
        photos = (List<OrderProductImageEntity>) getIntent().getSerializableExtra("Photos");
        LayoutInflater inflater = getLayoutInflater();
        for (OrderProductImageEntity photo : photos) {
            View pagerView = inflater.inflate(R.layout.item_order_commodity_image_preview, null);
            ImageView imageView = (ImageView) pagerView.findViewById(R.id.iv_picture);
            // A just-picked photo is shown from its local file, as the grid shows it.
            imageLoader.loadDrawableByPicasso(imageView, StringUtil.isStringNotEmpty(photo.getLocalUrl()) ? photo.getLocalUrl() : photo.getImageUrl(), R.drawable.no_photo);
            pageViews.add(pagerView);
        }
        TextView tvFinish = (TextView) findViewById(R.id.tv_finish);
        tvFinish.setOnClickListener(v -> {
            onFinishClick(v);
        });
        picturePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: on the second of three photos the button reads 保存（2/3）.
                tvFinish.setText("保存（" + (position + 1) + "/" + photos.size() + "）");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        PagerAdapter pa = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // The identity check works because instantiateItem returns the page view itself as
                // the key object.
                return arg0 == arg1;
            }

            // Removing and later re-adding the same cached view keeps each page's loaded image
            // when the user scrolls back.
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
        picturePager.setAdapter(pa);
        // Set after the adapter so that the index falls within its range.
        picturePager.setCurrentItem(location);

        findViewById(R.id.tv_set_main).setOnClickListener(view -> {
            onSetMainClick(view);
        });
    }

    private void onPictureClick(View v) {
        finish();
    }

    /**
     * Leaves mainPosition at -1, so the caller gets no main choice.
     */
    private void onFinishClick(View v) {
        finish();
    }

    private void onSetMainClick(View v) {
        AndroidUtil.showToastMessage(this, "设置主图成功", Toast.LENGTH_LONG);
        // the picture currently shown becomes the main one
        mainPosition = picturePager.getCurrentItem();
        // This goes through the overridden finish below, so this exit carries the index.
        finish();
    }

    @Override
    public void finish() {
        // -1 means no main was chosen, so the result code is left untouched. Otherwise the code
        // carries the page index, which matches the image's position in the grid; it comes with an
        // intent, since index 0 equals RESULT_CANCELED and a back-out returns none.
        if(mainPosition != -1){
            setResult(mainPosition, new Intent());
        }
        super.finish();

    }
}
