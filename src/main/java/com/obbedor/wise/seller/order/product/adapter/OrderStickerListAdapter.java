/*
 * Shows sticker choices in a RecyclerView with one of them highlighted. Each row gets the
 * sticker's name, a fixed background picture, and the sticker's bitmap in a separate watermark
 * view. The row at selectedPosition shows its mask layout as the highlight. A tap records the
 * tapped position, tells the listener and redraws every row so the old highlight clears; it is
 * wired only if a listener was set before the row was bound. getSelectedPosition lets the caller
 * read the current choice.
 */
package com.obbedor.wise.seller.order.product.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.entity.StickerEntity;

import java.util.List;

public class OrderStickerListAdapter extends RecyclerView.Adapter<OrderStickerListAdapter.StickerViewHolder> {
    private List<StickerEntity> stickers;
    private OnItemClickListener itemClickListener;
    /**
     * Starts at 0, so the first sticker is highlighted before any tap.
     */
    private int selectedPosition = 0;
    /**
     * Used only to fetch the fixed background drawable.
     */
    private Context context;
    private String tag;

    public OrderStickerListAdapter(List<StickerEntity> stickers, Context context, String tag) {
        this.stickers = stickers;
        this.context = context;
        this.tag = tag;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        StickerViewHolder stickerViewHolder = new StickerViewHolder(view);

        return stickerViewHolder;
    }

    @Override
    public void onBindViewHolder(OrderStickerListAdapter.StickerViewHolder holder, int position) {
        StickerEntity stickerEntity = stickers.get(position);
        holder.nameView.setText(stickerEntity.getName());
        // Every row gets this same background; the sticker's own bitmap goes into watermarkView.
        holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.share_product_9_images_bottom_picture));
        holder.watermarkView.setImageBitmap(stickerEntity.getImageBitmap());
        // The listener is checked at bind time, so setting it later affects only rows bound
        // afterwards.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // Uses the holder's current layout position rather than the captured one,
                    // since the bound position can be stale after items move.
                    int position = holder.getLayoutPosition();
                    selectedPosition = position;
                    itemClickListener.onItemClick(view, position);
                    // A full refresh is needed so that both the previously selected row and the
                    // new one rebind their mask visibility.
                    notifyDataSetChanged();
                }
            });

        }

        // Both branches set visibility because recycled holders may still carry the mask from
        // another position.
        if (position == selectedPosition) {
            holder.maskLayout.setVisibility(View.VISIBLE);

        } else {
            holder.maskLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    /**
     * Looks up the row's views once per holder, so binding does no findViewById calls.
     */
    class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView nameView;
        private LinearLayout maskLayout;
        private ImageView watermarkView;
        private View itemView;

        private StickerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            nameView = itemView.findViewById(R.id.tv_name);
            maskLayout = itemView.findViewById(R.id.ll_mask);
            watermarkView = itemView.findViewById(R.id.iv_watermark);
            this.itemView = itemView;
        }
    }

    /**
     * Called with the tapped view and its layout position after selectedPosition has been updated,
     * but before the redraw.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
