/*
 * Base adapter for picker popups. Subclasses supply a bean's row text and id. Each row shows the
 * name and marks the row whose id matches the selected bean's id.
 */
package com.obbedor.wise.seller.activity.goods.select.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.util.List;

/**
 * Rows of a picker popup (select_popup_list_item): each bean's name, the selected one (same id, any case) marked.
 */
abstract class SelectPopupAdapter<T> extends BaseAdapter {
    private final Context context;
    private final List<T> list;
    /**
     * Not final: setSelectedBean replaces it, and rows change only on the next getView, for
     * example after notifyDataSetChanged.
     */
    private T selected;

    SelectPopupAdapter(Context context, List<T> list, T selected) {
        this.context = context;
        this.list = list;
        this.selected = selected;
    }

    /** The text of a bean's row. */
    abstract String name(T bean);

    /** The id that tells the selected bean. */
    abstract String id(T bean);

    public void setSelectedBean(T selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when there is one, and inflates the item layout only otherwise.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.select_popup_list_item, parent, false);
        T bean = list.get(position);
        ((TextView) row.findViewById(R.id.item_name)).setText(name(bean));
        // Case is ignored, so ids "AB12" and "ab12" mark the same row. INVISIBLE rather than GONE
        // keeps the mark's space, so names stay aligned.
        row.findViewById(R.id.item_check).setVisibility(selected != null
                && id(selected).equalsIgnoreCase(id(bean)) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
