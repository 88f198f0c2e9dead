package com.obbedor.wise.seller.activity.goods.select.view;

import android.content.Context;

import com.obbedor.wise.seller.activity.goods.select.bean.WarehouseBean;

import java.util.List;

/**
 * Rows of the warehouse picker; the selected warehouse is marked and, with showLock, a locked
 * warehouse says so.
 */
public class SelectWarehouseAdapter extends SelectPopupAdapter<WarehouseBean> {
    private final boolean showLock;

    public SelectWarehouseAdapter(Context context, List<WarehouseBean> list, WarehouseBean selected, boolean showLock) {
        super(context, list, selected);
        this.showLock = showLock;
    }

    @Override
    String name(WarehouseBean bean) {
        String name = bean.getWarehouseName();
        return showLock && bean.getIsLocked() == 1 ? name + "（已锁定）" : name;
    }

    @Override
    String id(WarehouseBean bean) {
        return bean.getWarehouseId();
    }
}
