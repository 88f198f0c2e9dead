/*
 * Backs a grid of share images with a plain list of URL strings. Each cell's position is its index
 * in that list, and the list is used directly, not copied. getView inflates a cell only when none
 * is recycled, then loads that position's URL into the cell's image view, with no_photo as the
 * fallback picture.
 */
package com.obbedor.wise.seller.order.product.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.wise.seller.order.R;

import java.util.List;

/**
 * Grid of the images that will be shared to the WeChat moments: one product image (or the QR code
 * image added last) per cell, loaded from its URL.
 */
public class OrderShareProductImagesToWeCommentAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference, so the grid follows changes the owner makes to this list once the adapter
     * is told the data changed.
     */
    private final List<String> imageUrls;
    private final AsyncImageLoader imageLoader;

    public OrderShareProductImagesToWeCommentAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
        // One loader per adapter, created with the isHidePicture flag as it stands at
        // construction.
        this.imageLoader = new AsyncImageLoader(context, BaseActivity.isHidePicture);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return imageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled cell when one is given and inflates only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_share_product_image, parent, false);
        }
        // Loads the image on every call, because a recycled cell may still show another position's
        // image.
        imageLoader.loadDrawableByPicasso((ImageView) convertView.findViewById(R.id.iv_product_image),
                imageUrls.get(position), R.drawable.no_photo);
        return convertView;
    }
}
