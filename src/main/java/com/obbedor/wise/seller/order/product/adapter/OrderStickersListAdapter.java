/*
 * Shows sticker choices in a RecyclerView with one highlighted, like OrderStickerListAdapter but
 * simpler. Each row puts the sticker's bitmap straight into the main image view, with no shared
 * background and no Context. A tap stores the tapped layout position as selected and passes it to
 * the listener. It then redraws every row, so only the selected row shows its mask.
 */
package com.obbedor.wise.seller.order.product.adapter;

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

public class OrderStickersListAdapter extends RecyclerView.Adapter<OrderStickersListAdapter.StickerViewHolder> {
    private List<StickerEntity> stickers;
    private OnItemClickListener itemClickListener;
    /**
     * Starts at 0, so the first sticker is highlighted before any tap.
     */
    private int selectedPosition = 0;


    public OrderStickersListAdapter(List<StickerEntity> stickers) {
        this.stickers = stickers;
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
    public void onBindViewHolder(OrderStickersListAdapter.StickerViewHolder holder, int position) {
        StickerEntity stickerEntity = stickers.get(position);
        holder.nameView.setText(stickerEntity.getName());
        // The sticker bitmap fills the main image view here; there is no separate watermark view.
        holder.imageView.setImageBitmap(stickerEntity.getImageBitmap());
        // Without a listener set before binding, rows get no click handler, so the selection never
        // moves from 0.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // Reads the holder's current layout position, since the bound position can be
                    // stale once items move.
                    int position = holder.getLayoutPosition();
                    selectedPosition = position;
                    itemClickListener.onItemClick(view, position);
                    // Refreshes every row so that the old highlight clears and the new one
                    // appears.
                    notifyDataSetChanged();
                }
            });

        }

        // Both branches are needed because recycled holders can keep the mask state of an earlier
        // position.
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
     * Finds the row's views once when the holder is created, so each bind reuses them.
     */
    class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView nameView;
        private LinearLayout maskLayout;
        private View itemView;

        private StickerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            nameView = itemView.findViewById(R.id.tv_name);
            maskLayout = itemView.findViewById(R.id.ll_mask);
            this.itemView = itemView;
        }
    }

    /**
     * Receives the tapped view and its position after selectedPosition has already changed.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
