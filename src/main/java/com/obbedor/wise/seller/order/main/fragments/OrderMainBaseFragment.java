package com.obbedor.wise.seller.order.main.fragments;

import com.obbedor.app.core.fragment.BaseFragment;

/**
 * Base of the order-plus home fragments (hosted by OrderMainActivity).
 */
public abstract class OrderMainBaseFragment extends BaseFragment {
}
