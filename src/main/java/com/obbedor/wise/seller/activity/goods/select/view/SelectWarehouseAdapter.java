package com.obbedor.wise.seller.activity.goods.select.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.select.bean.WarehouseBean;

import java.util.List;

/**
 * Rows of the warehouse picker; the selected warehouse is marked and, with showLock, a locked
 * warehouse says so.
 */
public class SelectWarehouseAdapter extends BaseAdapter {
    private final Context context;
    private final List<WarehouseBean> list;
    private final boolean showLock;
    private WarehouseBean selected;

    public SelectWarehouseAdapter(Context context, List<WarehouseBean> list, WarehouseBean selected, boolean showLock) {
        this.context = context;
        this.list = list;
        this.selected = selected;
        this.showLock = showLock;
    }

    public void setSelectedBean(WarehouseBean selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.select_popup_list_item, parent, false);
        WarehouseBean bean = list.get(position);
        String name = bean.getWarehouseName();
        if (showLock && bean.getIsLocked() == 1) name = name + "（已锁定）";
        ((TextView) row.findViewById(R.id.item_name)).setText(name);
        row.findViewById(R.id.item_check).setVisibility(selected != null
                && selected.getWarehouseId().equalsIgnoreCase(bean.getWarehouseId()) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
