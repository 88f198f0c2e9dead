package com.obbedor.wise.seller.activity.goods.select.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.select.bean.BranchBean;

import java.util.List;

/**
 * Rows of the branch picker; the selected branch is marked.
 */
public class SelectBranchAdapter extends BaseAdapter {
    private final Context context;
    private final List<BranchBean> list;
    private BranchBean selected;

    public SelectBranchAdapter(Context context, List<BranchBean> list, BranchBean selected) {
        this.context = context;
        this.list = list;
        this.selected = selected;
    }

    public void setSelectedBean(BranchBean selected) {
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
        BranchBean bean = list.get(position);
        ((TextView) row.findViewById(R.id.item_name)).setText(bean.getBranchName());
        row.findViewById(R.id.item_check).setVisibility(selected != null
                && selected.getBranchId().equalsIgnoreCase(bean.getBranchId()) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
