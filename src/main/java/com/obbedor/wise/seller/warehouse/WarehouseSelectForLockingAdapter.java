/*
 * Backs a ListView of warehouses whose lock state can be flipped by tapping an icon. The
 * constructor can interleave branch header rows into the given list, so the caller's list grows in
 * place. Each row is then classed by its position and warehouse id as a header, a warehouse row or
 * a bottom tip, and getView inflates the matching layout. Tapping a lock icon checks the global
 * edit permission, flips that warehouse's locked flag and asks the list to redraw.
 */
package com.obbedor.wise.seller.warehouse;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.wise.seller.activity.basedata.warehouse.Warehouse;
import com.obbedor.wise.seller.activity.basedata.warehouse.WarehouseBuilder;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.basedata.R;

import java.util.List;

public class WarehouseSelectForLockingAdapter extends BaseAdapter {
    private List<Warehouse> warehouses = null;
    private LayoutInflater inflater = null;
    private InventoryWarehouseListActivity activity;

    public WarehouseSelectForLockingAdapter(InventoryWarehouseListActivity activity, List<Warehouse> warehouses, boolean hasBranch) {
        this.warehouses = warehouses;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        if (hasBranch) {
            insertBranchHeaders();
        }
    }

    /**
     * Walks the list once and inserts a header, carrying only the branch name, before each
     * warehouse whose branch id differs from the one before it, so warehouses must already be
     * grouped by branch or a branch gets several headers. After add(i++, ...) the warehouse shifts
     * to i+1 and the loop's own increment steps past it; for branches A,A,B the list becomes
     * header A, A, A, header B, B.
     */
    private void insertBranchHeaders() {
        String preBranchId = "";
        for (int i = 0; i < warehouses.size(); i++) {
            Warehouse warehouse = warehouses.get(i);
            String branchId = warehouse.getBranchId();
            if (!preBranchId.equals(branchId)) {
                Warehouse header = new WarehouseBuilder().branchName(warehouse.getBranchName()).createWarehouse();
                warehouses.add(i++, header);
            }
            preBranchId = branchId;
        }
    }

    @Override
    public int getCount() {
        return warehouses.size();
    }

    @Override
    public Object getItem(int i) {
        return warehouses.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * 0：分店title，1：仓库，2：底提示
     */
    @Override
    public int getItemViewType(int position) {
        // The last position always reports the tip type, whatever element sits there; otherwise an
        // entry whose warehouse id is null or empty counts as a header.
        if (position == warehouses.size() - 1) return 2;
        if (TextUtils.isEmpty(((Warehouse) getItem(position)).getWarehouseId())) return 0;
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 3; //三种类型的item
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the tip row is made unclickable; header rows stay enabled.
        switch (getItemViewType(position)) {
            case 2:
                return false; //点击事件无效果
        }
        return super.isEnabled(position);
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        final Warehouse warehouse = warehouses.get(i);
        if (getItemViewType(i) == 2) {
            view = inflater.inflate(R.layout.list_bottom_tip, null);
        } else if (getItemViewType(i) == 1) {
            WarehouseViewHolder warehouseViewHolder;
            // Only warehouse rows reuse convertView; because getViewTypeCount declares three
            // types, ListView hands back a view of the same type, so the tag here is a holder.
            if (null == view) {
                warehouseViewHolder = new WarehouseViewHolder();
                view = inflater.inflate(R.layout.warehouse_select_item, null);
                warehouseViewHolder.warehouseText = view.findViewById(R.id.tv_warehouse);
                warehouseViewHolder.lockIcon = view.findViewById(R.id.iv_lock);
                view.setTag(warehouseViewHolder);
            } else
                warehouseViewHolder = (WarehouseViewHolder) view.getTag();
            warehouseViewHolder.warehouseText.setText(warehouse.getWarehouseName());
            warehouseViewHolder.lockIcon.setImageResource(warehouse.isLocked() ?
                    R.drawable.warehouse_locked : R.drawable.warehouse_unlocked);
            // The listener is rebound on every bind, so a recycled view toggles the warehouse it
            // now shows.
            warehouseViewHolder.lockIcon.setOnClickListener((v) -> toggleLock(warehouse, v));
        } else {
            view = inflater.inflate(R.layout.common_header, null);
            TextView headName = (TextView) view.findViewById(R.id.Head_Name);
            headName.setText(warehouse.getBranchName());
        }
        return view;
    }

    private void toggleLock(Warehouse warehouse, View view) {
        // Edit permission comes from a static flag on the login screen; without it the lock is
        // left unchanged and only a toast is shown.
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(activity, activity.getString(R.string.balance_sob_no_edit),
                    Toast.LENGTH_SHORT);
            return;
        }
        warehouse.setLocked(!warehouse.isLocked());
        // Redraws the rows so the icon picks up the new locked state.
        this.notifyDataSetChanged();
    }

    private class WarehouseViewHolder {
        private TextView warehouseText;
        private ImageView lockIcon;
    }

}
