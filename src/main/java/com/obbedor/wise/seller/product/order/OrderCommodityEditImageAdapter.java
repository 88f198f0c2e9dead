/*
 * Backs the product-image grid on the commodity edit page and works directly on the caller's list.
 * Rows with isAdd draw a camera tile that asks the fragment for a photo; every other row draws its
 * picture, a close button and a main badge. Closing or tapping a picture calls back into the edit
 * fragment, which must be the fragment passed in. notifyDataSetChanged rebuilds the tail of the
 * list before redrawing: it drops one add row, makes sure some image is main, and appends a new
 * default entity while there are fewer than eight entries.
 */
package com.obbedor.wise.seller.product.order;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;

import java.util.ArrayList;
import java.util.List;

public class OrderCommodityEditImageAdapter extends BaseAdapter {


    /**
     * This is the list object the caller passed, so removals and the entity appended in
     * notifyDataSetChanged change it for the caller too.
     */
    private List<OrderProductImageEntity> entities;

    private OrderCommodityEditFragment editFragment;


    private AsyncImageLoader imageLoader = null;

    public OrderCommodityEditImageAdapter(Fragment mFragment, List<OrderProductImageEntity> entities) {
        this.entities = entities;
        // The cast is unchecked, so any other Fragment type fails here with a ClassCastException.
        editFragment = (OrderCommodityEditFragment) mFragment;
        imageLoader = new AsyncImageLoader(mFragment.getActivity(), BaseActivity.isHidePicture);
    }


    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is never reused.
        View view = LayoutInflater.from(editFragment.getActivity()).inflate(R.layout.view_order_product_image_item, null);
        OrderProductImageEntity entity = entities.get(position);
        if (entity.isAdd()) {
            bindAddButton(view);
            return view;
        }
        bindImageItem(view, entity, position);
        bindCloseButton(view, position);
        if(entity.isMain()){
            view.findViewById(R.id.tv_main_picture).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_main_picture).setVisibility(View.GONE);
        }
        return view;
    }


    private void bindCloseButton(View view, int position) {
        ImageView imageView = (ImageView) view.findViewById(R.id.im_close);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(v -> {
            removeImage(position, v);
        });

    }

    /**
     * The adapter does not redraw here; the fragment is told through notifyImageDataChanged after
     * the entry is gone.
     */
    private void removeImage(int position, View view) {
        entities.remove(position);
        editFragment.notifyImageDataChanged();
    }

    private void bindAddButton(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_add);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.order_product_camera);
        imageView.setOnClickListener(v -> {
            onAddPhotoClick(v);
        });
        view.findViewById(R.id.im_close).setVisibility(View.GONE);
        view.findViewById(R.id.tv_main_picture).setVisibility(View.GONE);
        view.findViewById(R.id.iv_product_image).setVisibility(View.GONE);
    }

    private void onAddPhotoClick(View view) {
        editFragment.selectPhoto();
    }


    private void bindImageItem(View view, OrderProductImageEntity entity, int position) {
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_product_image);
        imageView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.iv_add).setVisibility(View.GONE);
        if (StringUtil.isStringNotEmpty(entity.getLocalUrl())) {
            imageLoader.loadDrawableByPicasso(imageView, entity.getLocalUrl(), R.drawable.no_photo);
        } else {
            imageLoader.loadDrawableByPicasso(imageView, entity.getImageUrl(), R.drawable.no_photo);
        }
        imageView.setOnClickListener(v -> {
            openPreview(position, v);
        });
    }

    private void openPreview(int position, View v) {
        // Add rows are left out of the preview list, and since the add row is appended last,
        // position still matches the picture's index in that list. Request code 12 comes back with
        // the chosen main index as its result code.
        Intent intent = new Intent(editFragment.getActivity(), OrderCommodityImagePreviewActivity.class);
        ArrayList<OrderProductImageEntity> defaultImages = new ArrayList<>();
        for (OrderProductImageEntity item : entities) {
            if (item.isAdd()) {
                continue;
            }
            defaultImages.add(item);
        }
        intent.putExtra("Location", position);
        intent.putExtra("Photos", defaultImages);
        editFragment.startActivityForResult(intent, 12);

    }

    @Override
    public void notifyDataSetChanged() {
        // Only the first add row is removed, and the rebuild below runs only when entries remain,
        // so an empty list gets no add tile.
        for(int i = 0; i < entities.size(); i++){
            OrderProductImageEntity item = entities.get(i);
            if(item.isAdd()){
                entities.remove(i);
                break;
            }
        }
        if(entities.size() > 0){
            boolean hasMain = false;
            for(OrderProductImageEntity item: entities){
                if(item.isMain()){
                    hasMain = true;
                    break;
                }
            }
            if(!hasMain){
                entities.get(0).setMain(true);
            }
            // Example: 3 images get a default entity appended, giving 4 rows; with 8 images
            // nothing is appended, so no add tile is shown.
            int maxSize = 8;
            if(entities.size() < maxSize){
                entities.add(new OrderProductImageEntity());
            }
        }

        super.notifyDataSetChanged();
    }
}
