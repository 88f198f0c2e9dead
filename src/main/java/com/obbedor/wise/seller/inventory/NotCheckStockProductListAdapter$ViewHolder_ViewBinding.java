/*
 * Fills the adapter ViewHolder's five view fields from a row view and clears them again. The
 * constructor looks up each field by id in the source view, and unbind nulls all five. A binding
 * can be cleared only once.
 */
package com.obbedor.wise.seller.inventory;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obbedor.wise.seller.bill.R;

public class NotCheckStockProductListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NotCheckStockProductListAdapter.ViewHolder target;

  @UiThread
  public NotCheckStockProductListAdapter$ViewHolder_ViewBinding(NotCheckStockProductListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, if the id is missing or the view has the
    // wrong type.
    target.mIvProductImage = Utils.findRequiredViewAsType(source, R.id.iv_product_image, "field 'mIvProductImage'", ImageView.class);
    target.mIvSnLabel = Utils.findRequiredViewAsType(source, R.id.iv_sn_label, "field 'mIvSnLabel'", ImageView.class);
    target.mLlProductImage = Utils.findRequiredViewAsType(source, R.id.ll_product_image, "field 'mLlProductImage'", LinearLayout.class);
    target.mTvProductName = Utils.findRequiredViewAsType(source, R.id.tv_product_name, "field 'mTvProductName'", TextView.class);
    target.mTvStock = Utils.findRequiredViewAsType(source, R.id.tv_stock, "field 'mTvStock'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotCheckStockProductListAdapter.ViewHolder target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvProductImage = null;
    target.mIvSnLabel = null;
    target.mLlProductImage = null;
    target.mTvProductName = null;
    target.mTvStock = null;
  }
}
