/*
 * Fills the branch picker: the row text is the branch name, and the branch id decides which row is
 * marked.
 */
package com.obbedor.wise.seller.activity.goods.select.view;

import android.content.Context;

import com.obbedor.wise.seller.activity.goods.select.bean.BranchBean;

import java.util.List;

/**
 * Rows of the branch picker; the selected branch is marked.
 */
public class SelectBranchAdapter extends SelectPopupAdapter<BranchBean> {

    public SelectBranchAdapter(Context context, List<BranchBean> list, BranchBean selected) {
        super(context, list, selected);
    }

    @Override
    String name(BranchBean bean) {
        return bean.getBranchName();
    }

    @Override
    String id(BranchBean bean) {
        // The base compares this id with the selected branch's id, ignoring case.
        return bean.getBranchId();
    }
}
