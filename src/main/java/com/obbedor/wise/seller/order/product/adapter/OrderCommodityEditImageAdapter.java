/*
 * Feeds a list of product images being edited, where each entry is either a real image or an add
 * placeholder flagged by isAdd. getView inflates a fresh row on every call and binds it one of two
 * ways. A placeholder shows a camera button that asks the fragment to select a photo. A real image
 * shows its picture, a close button and a tap-to-preview. The overridden notifyDataSetChanged
 * keeps the list's shape: it removes one placeholder, flags a main image, and appends a
 * placeholder while fewer than 8 entries remain. The list is held by reference, so these edits
 * reach the caller's list too.
 */
package com.obbedor.wise.seller.order.product.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.OrderCommodityImagePreviewActivity;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;
import com.obbedor.wise.seller.order.product.fragment.OrderCommodityEditFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderCommodityEditImageAdapter extends BaseAdapter {


    /**
     * Cast from the Fragment passed in, so the constructor throws ClassCastException for any other
     * fragment type.
     */
    private OrderCommodityEditFragment fragment;
    private List<OrderProductImageEntity> productImages;
    private AsyncImageLoader imageLoader = null;

    public OrderCommodityEditImageAdapter(Fragment fragment, List<OrderProductImageEntity> productImages) {
        this.productImages = productImages;
        this.fragment = (OrderCommodityEditFragment) fragment;
        imageLoader = new AsyncImageLoader(fragment.getActivity(), BaseActivity.isHidePicture);
    }

    @Override
    public int getCount() {
        return productImages.size();
    }

    @Override
    public Object getItem(int i) {
        return productImages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // convertView is never reused; a new row is inflated on each call, and the bind methods
        // set every visibility they depend on.
        convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.view_order_product_image_item, null);
        OrderProductImageEntity productImage = productImages.get(position);
        if (productImage.isAdd()) {
            bindAddButton(convertView);
        } else {
            bindProductImage(convertView, productImage, position);
            bindCloseButton(convertView, position);
            // notifyDataSetChanged flags the first image as main when none is, so a nonempty list
            // always has at least one row with this label.
            convertView.findViewById(R.id.tv_main_picture).setVisibility(productImage.isMain() ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    private void bindCloseButton(View convertView, final int position) {
        ImageView close = convertView.findViewById(R.id.im_close);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Removes the entry at the position captured when this row was bound, then tells
                // the fragment the images changed.
                productImages.remove(position);
                fragment.notifyImageDataChanged();
            }
        });
    }

    private void bindAddButton(View convertView) {
        ImageView add = convertView.findViewById(R.id.iv_add);
        add.setVisibility(View.VISIBLE);
        add.setImageResource(R.drawable.order_product_camera);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                fragment.selectPhoto();
            }
        });
        // The placeholder row hides the close button, the main label and the product image,
        // leaving only the camera icon.
        convertView.findViewById(R.id.im_close).setVisibility(View.GONE);
        convertView.findViewById(R.id.tv_main_picture).setVisibility(View.GONE);
        convertView.findViewById(R.id.iv_product_image).setVisibility(View.GONE);
    }

    private void bindProductImage(View convertView, OrderProductImageEntity productImage, final int position) {
        ImageView iv = convertView.findViewById(R.id.iv_product_image);
        iv.setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.iv_add).setVisibility(View.GONE);
        // A nonempty local path is preferred over getImageUrl; either way no_photo is the fallback
        // drawable.
        if (StringUtil.isStringNotEmpty(productImage.getLocalUrl())) {
            imageLoader.loadDrawableByPicasso(iv, productImage.getLocalUrl(), R.drawable.no_photo);
        } else {
            imageLoader.loadDrawableByPicasso(iv, productImage.getImageUrl(), R.drawable.no_photo);
        }
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(fragment.getActivity(), OrderCommodityImagePreviewActivity.class);
                // Only real images go to the preview. When the placeholder is last, as
                // notifyDataSetChanged leaves it, position still points at the same image in this
                // filtered list.
                List<OrderProductImageEntity> list = new ArrayList<>();
                for (OrderProductImageEntity productImage : productImages) {
                    if (!productImage.isAdd())
                        list.add(productImage);
                }
                intent.putExtra("Location", position);
                // The entities must be Serializable for this extra to be written.
                intent.putExtra("Photos", (Serializable) list);
                // Started from the fragment, so the result comes back to that fragment under
                // PREVIEW_REQUEST_CODE.
                fragment.startActivityForResult(intent, OrderCommodityEditFragment.PREVIEW_REQUEST_CODE);
            }
        });

    }

    @Override
    public void notifyDataSetChanged() {
        // Only the first placeholder is removed; the loop breaks at once, so the index shift
        // caused by remove does not matter.
        for (int i = 0; i < productImages.size(); i++) {
            if (productImages.get(i).isAdd()) {
                productImages.remove(i);
                break;
            }
        }

        // An empty list gets no main flag and no placeholder. For example, 3 images plus a
        // placeholder become 3 images, the first flagged main if none was, plus a new placeholder,
        // for 4 entries.
        if (productImages.size() > 0) {
            boolean hasMainImage = false;
            for (OrderProductImageEntity imageEntity : productImages) {
                if (imageEntity.isMain()) {
                    hasMainImage = true;
                    break;
                }
            }
            if (!hasMainImage) {
                productImages.get(0).setMain(true);
            }

            // The size is counted after the placeholder was removed. So 7 images get a
            // placeholder, giving 8 entries, while 8 images get none and no add button shows.
            if (productImages.size() < 8) {
                productImages.add(new OrderProductImageEntity());
            }
        }
        super.notifyDataSetChanged();
    }
}
